/*
 * Reaches the title and checks that text 32 holds the version marker after its first character. It
 * opens the third title entry (state 6) and, after 60 frames, scans rows 18-201 for near-white
 * pixels, wanting more than 30 such rows. The right soft key then returns to the title (state 7)
 * with the first entry selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

// The About text carries the MIDlet's version, scrolls up, and back returns to the title.
public class AboutTest
{
  @Test
  public void scrollsTheTextWithTheVersion()
    throws Exception
  {
    Phone.toTitle();
    String about = ((String[])Phone.get("texts"))[32];
    assertTrue(about, about.indexOf("|\u7248\u672c\u53f71.0.0|") > 0);
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.SELECT);
    Phone.await("state", 6, 5000);
    // After 60 frames the text's top line is at 100: every one of its four lines is on screen.
    Phone.await("frame", 60, 10000);
    BufferedImage screen = Phone.screen();
    int textRows = 0;
    for (int y = 18; y < 202; y++)
    {
      boolean text = false;
      for (int x = 0; x < 176; x++) {
        // White text, smoothed at its edges: every channel above 0xB0.
        text |= (screen.getRGB(x, y) & 0xB0B0B0) == 0xB0B0B0;
      }
      textRows += text ? 1 : 0;
    }
    assertTrue("rows with text: " + textRows, textRows > 30);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await("state", 7, 5000);
    assertEquals(0, Phone.i("selection"));
  }
}
