/*
 * The second title entry opens help (state 22). Pages run 0 to 2 and wrap both ways, and leaving
 * with the right soft key sets the page back to 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Three help pages turned with left and right; back returns to the title.
public class HelpTest
{
  @Test
  public void turnsPagesAndGoesBack()
    throws Exception
  {
    Phone.toTitle();
    Phone.press(Phone.DOWN);
    Phone.press(Phone.SELECT);
    Phone.await("state", 22, 5000);
    Phone.press(Phone.RIGHT, 2);
    assertEquals(2, Phone.i("helpPage"));
    Phone.press(Phone.RIGHT);
    assertEquals(0, Phone.i("helpPage"));
    Phone.press(Phone.LEFT);
    assertEquals(2, Phone.i("helpPage"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await("state", 7, 5000);
    assertEquals(0, Phone.i("helpPage"));
  }
}
