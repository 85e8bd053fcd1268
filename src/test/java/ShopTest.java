import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The shop's prices and bounds; back restores the old values, confirm keeps them.
public class ShopTest
{
  private static void assertEditing(int maxLife, int whip, int items, int specials, int money)
    throws Exception
  {
    assertEquals(maxLife, Phone.i("Hero.maxLife") >> 16);
    assertEquals(whip, Phone.i("whipPower") >> 16);
    assertEquals(items, Phone.i("Hero.itemCount") >> 16);
    assertEquals(specials, Phone.i("Hero.specialItemCount") >> 16);
    assertEquals(money, Phone.i("Hero.money") >> 16);
  }

  @Test
  public void pricesBoundsBackAndConfirm()
    throws Exception
  {
    Phone.toTitle();
    Phone.newGame();
    Phone.press(Phone.SOFT_LEFT);
    Phone.await("state", 13, 5000);
    // Life cap: 3 to 4 costs 5, 4 to 5 costs 10; lowering refunds; never below the entry value.
    Phone.press(Phone.RIGHT, 2);
    assertEditing(5, 0, 0, 0, 185);
    Phone.press(Phone.LEFT, 3);
    assertEditing(3, 0, 0, 0, 200);
    // Whip power: 5 a step, at most 5.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.RIGHT, 6);
    assertEditing(3, 5, 0, 0, 175);
    // Items 5, special items 30, never past the money.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.RIGHT, 6);
    assertEditing(3, 5, 1, 5, 20);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await("state", 10, 5000);
    assertEquals(3, Phone.i("Hero.maxLife"));
    assertEquals(0, Phone.i("whipPower"));
    assertEquals(0, Phone.i("Hero.itemCount"));
    assertEquals(0, Phone.i("Hero.specialItemCount"));
    assertEquals(200, Phone.i("Hero.money"));
    Phone.press(Phone.SOFT_LEFT);
    Phone.await("state", 13, 5000);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.SOFT_LEFT);
    Phone.await("state", 10, 5000);
    assertEquals(4, Phone.i("Hero.maxLife"));
    assertEquals(4, Phone.of(Phone.hero(), "life"));
    assertEquals(1, Phone.i("whipPower"));
    assertEquals(190, Phone.i("Hero.money"));
  }
}
