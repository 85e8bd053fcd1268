/*
 * Types 7, 9, down, 7, 9 on the title; this does not unlock, since the down breaks the sequence,
 * but Phone.cheat does. Down then stops on Continue (entry 1), and on the map (state 8) left wraps
 * from stage 0 to 11. After a second cheat Continue is closed again, so down skips to entry 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// 7-9-7-9 on the title opens Continue and every stage; again closes them.
public class CheatTest
{
  @Test
  public void togglesContinueAndEveryStage()
    throws Exception
  {
    Phone.toTitle();
    Phone.press(Canvas.KEY_NUM7);
    Phone.press(Canvas.KEY_NUM9);
    Phone.press(Phone.DOWN);
    Phone.press(Canvas.KEY_NUM7);
    Phone.press(Canvas.KEY_NUM9);
    assertFalse(((Boolean)Phone.get("cheatUnlocked")).booleanValue());
    Phone.press(Phone.UP, 2);
    Phone.cheat();
    assertTrue(((Boolean)Phone.get("cheatUnlocked")).booleanValue());
    Phone.press(Phone.DOWN);
    assertEquals(1, Phone.i("selection"));
    Phone.press(Phone.SELECT);
    Phone.await("state", 8, 5000);
    Phone.press(Phone.LEFT);
    assertEquals(11, Phone.i("selection"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await("state", 7, 5000);
    Phone.cheat();
    assertFalse(((Boolean)Phone.get("cheatUnlocked")).booleanValue());
    Phone.press(Phone.DOWN);
    assertEquals(2, Phone.i("selection"));
  }
}
