import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The title list moves without wrapping and skips Continue while one stage is open.
public class TitleMenuTest
{
  @Test
  public void movesAndSkipsContinue()
    throws Exception
  {
    Phone.toTitle();
    assertEquals(0, Phone.i("selection"));
    Phone.press(Phone.DOWN);
    assertEquals(2, Phone.i("selection"));
    Phone.press(Phone.RIGHT, 5);
    assertEquals(5, Phone.i("selection"));
    Phone.press(Phone.UP, 3);
    assertEquals(2, Phone.i("selection"));
    Phone.press(Phone.LEFT);
    assertEquals(0, Phone.i("selection"));
    Phone.press(Phone.UP);
    assertEquals(0, Phone.i("selection"));
  }
}
