/*
 * With no save, new game goes straight to stage index 0. Buying an item saves, and quitting from
 * pause (confirmed in state 27) reaches the title. New game now asks first (state 28). The right
 * soft key backs out; the left one starts afresh with 200 money and no item.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// New game plays stage 1 at once without a save; with one it asks before overwriting.
public class NewGameTest
{
  @Test
  public void asksBeforeOverwritingASave()
    throws Exception
  {
    Phone.toTitle();
    Phone.newGame();
    assertEquals(0, Phone.i("level"));
    // Buy an item, which saves, then quit to the title.
    Phone.press(Phone.SOFT_LEFT);
    Phone.await("state", 13, 5000);
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.SOFT_LEFT);
    Phone.await("state", 10, 5000);
    assertEquals(1, Phone.i("Hero.itemCount"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.SELECT);
    Phone.await("state", 27, 5000);
    Phone.press(Phone.SOFT_LEFT);
    Phone.await("state", 7, 5000);
    Phone.press(Phone.SELECT);
    Phone.await("state", 28, 5000);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await("state", 7, 5000);
    Phone.press(Phone.SELECT);
    Phone.await("state", 28, 5000);
    Phone.press(Phone.SOFT_LEFT);
    Phone.await("state", 10, 10000);
    assertEquals(0, Phone.i("level"));
    assertEquals(200, Phone.i("Hero.money"));
    assertEquals(0, Phone.i("Hero.itemCount"));
  }
}
