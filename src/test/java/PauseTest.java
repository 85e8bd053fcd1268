/*
 * Pauses (state 11) and resumes with select; hiding and showing the canvas brings the pause back.
 * From pause, help returns to pause and sound toggles. The quit confirmation (state 27) is
 * cancelled, and confirming restart (state 12) puts the hero back at x 24.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The pause menu: resume, help, sound, restart and quit (each asks), exit; hiding the game
// pauses it.
public class PauseTest
{
  @Test
  public void pauseMenuActs()
    throws Exception
  {
    Phone.toTitle();
    Phone.newGame();
    Phone.walkTo(100);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await("state", 11, 5000);
    Phone.press(Phone.SELECT);
    Phone.await("state", 10, 5000);
    // The phone hides the game and shows it again.
    Phone.canvasCall("hideNotify");
    Phone.canvasCall("showNotify");
    Phone.await("state", 11, 5000);
    Phone.press(Phone.DOWN, 4);
    Phone.press(Phone.SELECT);
    Phone.await("state", 22, 5000);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await("state", 11, 5000);
    boolean sound = ((Boolean)Phone.get("soundOn")).booleanValue();
    Phone.press(Phone.DOWN, 3);
    Phone.press(Phone.SELECT);
    assertEquals(!sound, ((Boolean)Phone.get("soundOn")).booleanValue());
    Phone.press(Phone.UP, 2);
    Phone.press(Phone.SELECT);
    Phone.await("state", 27, 5000);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await("state", 11, 5000);
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.SELECT);
    Phone.await("state", 12, 5000);
    Phone.press(Phone.SOFT_LEFT);
    Phone.await("state", 10, 5000);
    assertEquals(24, Phone.heroX());
    // The scene seen before the restart does not play again.
    Phone.walkTo(80);
    // resetStatics keeps seen scenes unless the stage is entered anew in state 9.
    assertEquals(-1, Phone.i("scene"));
    Phone.press(Phone.SOFT_RIGHT);
    // Up wraps to the last pause entry, exit.
    Phone.press(Phone.UP);
    Phone.press(Phone.SELECT);
    assertTrue(Phone.ended());
  }
}
