import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// What was last saved survives closing and reopening the MIDlet.
public class SaveTest
{
  @Test
  public void savedValuesSurviveARestart()
    throws Exception
  {
    Phone.toTitle();
    Phone.newGame();
    // Sound on in the pause menu, then the shop's confirm saves everything.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.DOWN, 3);
    Phone.press(Phone.SELECT);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await("state", 10, 5000);
    Phone.press(Phone.SOFT_LEFT);
    Phone.await("state", 13, 5000);
    for (int row = 0; row < 4; row++)
    {
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.DOWN);
    }
    Phone.press(Phone.SOFT_LEFT);
    Phone.await("state", 10, 5000);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.UP);
    Phone.press(Phone.SELECT);
    assertTrue(Phone.ended());
    Phone.toTitle();
    assertTrue(((Boolean)Phone.get("soundOn")).booleanValue());
    assertEquals(155, Phone.i("Hero.money"));
    assertEquals(4, Phone.i("Hero.maxLife"));
    assertEquals(1, Phone.i("whipPower"));
    assertEquals(1, Phone.i("Hero.itemCount"));
    assertEquals(1, Phone.i("Hero.specialItemCount"));
    assertEquals(1, Phone.i("unlockedStages"));
    assertEquals(0, Phone.i("savedStage"));
  }
}
