import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// A pickup adds money once; it does not come back.
public class PickupTest
{
  @Test
  public void pickupPaysOnce()
    throws Exception
  {
    Phone.toTitle();
    Phone.newGame();
    Phone.walkTo(100);
    assertEquals(205, Phone.i("Hero.money"));
    assertNull(Phone.object(7));
    // Its record (2) lost the spawn flag 8.
    short[] records = (short[])Phone.get("recordData");
    assertEquals(0, records[((short[])Phone.get("recordStart"))[2] + 1] & 8);
    Phone.walkTo(30);
    Phone.walkTo(100);
    assertEquals(205, Phone.i("Hero.money"));
  }
}
