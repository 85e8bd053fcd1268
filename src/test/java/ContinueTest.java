/*
 * Clears the first stage and pages away the story so stage 1 is saved. It then quits through the
 * pause menu's second entry and confirms. On the title Continue is entry 1; the map opens on stage
 * 1, and right moves the cursor to 0. Backing out and reopening puts the cursor on stage 1 again,
 * and select loads it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Continue opens the map on the saved stage; the cursor moves among open stages; select
// loads that stage; back returns to the title.
public class ContinueTest
{
  @Test
  public void mapOpensOnTheSavedStage()
    throws Exception
  {
    Phone.toTitle();
    Phone.newGame();
    Phone.clearStage();
    Phone.await("state", 16, 10000);
    while (Phone.i("state") == 16) {
      Phone.press(Phone.SELECT);
    }
    Phone.await("state", 10, 10000);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.SELECT);
    Phone.press(Phone.SOFT_LEFT);
    Phone.await("state", 7, 5000);
    Phone.press(Phone.DOWN);
    assertEquals(1, Phone.i("selection"));
    Phone.press(Phone.SELECT);
    Phone.await("state", 8, 5000);
    assertEquals(1, Phone.i("selection"));
    Phone.press(Phone.RIGHT);
    assertEquals(0, Phone.i("selection"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await("state", 7, 5000);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.SELECT);
    Phone.await("state", 8, 5000);
    Phone.press(Phone.SELECT);
    Phone.await("state", 10, 10000);
    assertEquals(1, Phone.i("level"));
  }
}
