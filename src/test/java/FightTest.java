/*
 * Polls hurtTimer every 5 ms for up to 15 s until the walking enemy touches the hero. It then
 * expects the shake and 2 of 3 lives. After the whip kills slot 5, money is 210: the start's 200
 * plus the enemy's 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// An enemy's touch costs a life, blinks the HUD and shakes; the whip kills it for money.
public class FightTest
{
  @Test
  public void touchHurtsAndTheWhipKills()
    throws Exception
  {
    Phone.toTitle();
    Phone.newGame();
    // The enemy (type 5) walks left into the hero.
    long end = System.currentTimeMillis() + 15000;
    while (Phone.i("Hero.hurtTimer") == 0 && System.currentTimeMillis() < end) {
      Thread.sleep(5);
    }
    assertTrue(((Boolean)Phone.get("shaking")).booleanValue());
    assertTrue(Phone.i("Hero.hurtTimer") > 0);
    assertEquals(2, Phone.of(Phone.hero(), "life"));
    Phone.killEnemy(5);
    assertNull(Phone.object(5));
    assertEquals(210, Phone.i("Hero.money"));
  }
}
