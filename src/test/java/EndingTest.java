/*
 * With the cheat, opens the map through Continue, wraps left to the last stage (index 11) and
 * clears it. The ending is state 26, all 12 stages stay open, the saved stage goes back to 0, and
 * right leaves it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The last stage cleared shows the ending; any key returns to the title; every stage is
// open.
public class EndingTest
{
  @Test
  public void lastStageEndsTheGame()
    throws Exception
  {
    Phone.toTitle();
    Phone.cheat();
    Phone.press(Phone.DOWN);
    Phone.press(Phone.SELECT);
    Phone.await("state", 8, 5000);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.SELECT);
    Phone.await("state", 10, 10000);
    assertEquals(11, Phone.i("level"));
    Phone.clearStage();
    Phone.await("state", 26, 10000);
    assertEquals(12, Phone.i("unlockedStages"));
    assertEquals(0, Phone.i("savedStage"));
    Phone.press(Phone.RIGHT);
    Phone.await("state", 7, 5000);
  }
}
