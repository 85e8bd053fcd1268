/*
 * Down four times reaches the fifth title entry; selecting it must end the MIDlet without any
 * wait.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Exit on the title ends the MIDlet.
public class ExitTest
{
  @Test
  public void exitEndsTheMidlet()
    throws Exception
  {
    Phone.toTitle();
    Phone.press(Phone.DOWN, 4);
    Phone.press(Phone.SELECT);
    assertTrue(Phone.ended());
  }
}
