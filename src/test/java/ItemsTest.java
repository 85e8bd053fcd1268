/*
 * Buys an item and a special item in the shop, which leaves 165 of 200. Key 1 at full life keeps
 * the count at 1; after the enemy's touch it restores the third life. Key 3 spends the special
 * item on the enemy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Key 1 spends an item for a life, key 3 a special item against every enemy on screen.
public class ItemsTest
{
  @Test
  public void itemsHealAndSpecialItemsKill()
    throws Exception
  {
    Phone.toTitle();
    Phone.newGame();
    Phone.press(Phone.SOFT_LEFT);
    Phone.await("state", 13, 5000);
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.SOFT_LEFT);
    Phone.await("state", 10, 5000);
    assertEquals(165, Phone.i("Hero.money"));
    // An item does nothing at full life.
    Phone.press(Canvas.KEY_NUM1);
    assertEquals(1, Phone.i("Hero.itemCount"));
    long end = System.currentTimeMillis() + 15000;
    while (Phone.i("Hero.hurtTimer") == 0 && System.currentTimeMillis() < end) {
      Thread.sleep(5);
    }
    assertEquals(2, Phone.of(Phone.hero(), "life"));
    Phone.press(Canvas.KEY_NUM1);
    assertEquals(3, Phone.of(Phone.hero(), "life"));
    assertEquals(0, Phone.i("Hero.itemCount"));
    Phone.press(Canvas.KEY_NUM3);
    // Two frames are needed because the hit only lowers the enemy's life; the enemy's own next
    // update pays 10 and removes it.
    Phone.frames(2);
    assertEquals(0, Phone.i("Hero.specialItemCount"));
    assertNull(Phone.object(5));
    assertEquals(175, Phone.i("Hero.money"));
  }
}
