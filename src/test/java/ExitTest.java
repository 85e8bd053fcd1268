import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 9: Exit on the title ends the MIDlet.
public class ExitTest
{
  @Test
  public void exitEndsTheMidlet()
    throws Exception
  {
    Phone.toTitle();
    Phone.press(Phone.DOWN, 4);
    Phone.press(Phone.SELECT);
    long end = System.currentTimeMillis() + 5000;
    while (MIDletBridge.getCurrentMIDlet() == Phone.midlet && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
    assertFalse(MIDletBridge.getCurrentMIDlet() == Phone.midlet);
  }
}
