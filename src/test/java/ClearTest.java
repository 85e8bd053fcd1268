/*
 * Starts a new game with sound on and clears the first stage. In the story (state 16) track 5
 * plays and text 0 shows. After 15 text ticks the next page starts at 76; select turns to it, that
 * page ends the text (-1), and select moves to text 1. The last select loads stage index 1, with
 * two stages open and stage 1 saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The exit plays the clear jingle, then the stage's story, paged with select, then the
// next stage loads, unlocked and saved.
public class ClearTest
{
  @Test
  public void clearStoryNextStage()
    throws Exception
  {
    Phone.toTitle();
    Phone.newGame();
    Phone.set("soundOn", Boolean.TRUE);
    Phone.clearStage();
    Phone.await("state", 16, 10000);
    assertEquals(5, Phone.i("currentTrack"));
    String[] texts = (String[])Phone.get("dialogTexts");
    assertEquals(texts[0], Phone.get("message"));
    // The long first text pages: four lines of 19 characters a page.
    Phone.await("textTick", 15, 5000);
    assertEquals(76, Phone.i("nextTextStart"));
    Phone.press(Phone.SELECT);
    assertEquals(76, Phone.i("textStart"));
    Phone.await("textTick", 15, 5000);
    assertEquals(-1, Phone.i("nextTextStart"));
    Phone.press(Phone.SELECT);
    assertEquals(texts[1], Phone.get("message"));
    Phone.press(Phone.SELECT);
    Phone.await("state", 10, 10000);
    assertEquals(1, Phone.i("level"));
    assertEquals(2, Phone.i("unlockedStages"));
    assertEquals(1, Phone.i("savedStage"));
    assertTrue(Phone.object(6) != null);
  }
}
