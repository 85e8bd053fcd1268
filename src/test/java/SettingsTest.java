import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

// Sound on and off; the title music starts and stops at once.
public class SettingsTest
{
  @Test
  public void soundStartsAndStopsTheMusic()
    throws Exception
  {
    Phone.toTitle();
    Phone.press(Phone.DOWN, 3);
    Phone.press(Phone.SELECT);
    Phone.await("state", 18, 5000);
    // A new phone has no save, and with it sound is off.
    assertFalse(((Boolean)Phone.get("soundOn")).booleanValue());
    Phone.press(Phone.SELECT);
    assertTrue(((Boolean)Phone.get("soundOn")).booleanValue());
    assertEquals(Player.STARTED, ((Player)Phone.get("musicPlayer")).getState());
    assertEquals(0, Phone.i("currentTrack"));
    Phone.press(Canvas.KEY_NUM5);
    assertFalse(((Boolean)Phone.get("soundOn")).booleanValue());
    assertNull(Phone.get("musicPlayer"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await("state", 7, 5000);
  }
}
