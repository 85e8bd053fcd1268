/*
 * Walking to x 230 drops the hero into the pit and reaches the continue screen (state 24). Select
 * continues into play with 200 money, one continue used, the hero at x 24 with 3 lives and the
 * pickup in slot 7 back. From a second death the right soft key goes to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A death opens the continue screen; continuing costs 5 and restarts from the stage's
// start state; back, or too little money, returns to the title.
public class DeathTest
{
  private static void fallIntoThePit()
    throws Exception
  {
    Phone.walkTo(230);
    Phone.await("state", 24, 10000);
  }

  @Test
  public void continueOrNot()
    throws Exception
  {
    Phone.toTitle();
    Phone.newGame();
    fallIntoThePit();
    // The pickup on the way paid 5; the snapshot from the stage's start brings it back.
    assertEquals(205, Phone.i("Hero.money"));
    Phone.press(Phone.SELECT);
    Phone.await("state", 10, 5000);
    assertEquals(200, Phone.i("Hero.money"));
    assertEquals(1, Phone.i("continuesUsed"));
    assertEquals(24, Phone.heroX());
    assertEquals(3, Phone.of(Phone.hero(), "life"));
    assertTrue(Phone.object(7) != null);
    fallIntoThePit();
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await("state", 7, 5000);
    // A new game, all money spent in the shop, the pickup jumped over: no continue.
    Phone.newGame();
    // The shop (state 13) takes the whole 200.
    Phone.press(Phone.SOFT_LEFT);
    Phone.await("state", 13, 5000);
    Phone.press(Phone.UP);
    Phone.press(Phone.RIGHT, 6);
    Phone.press(Phone.UP);
    Phone.press(Phone.RIGHT, 4);
    Phone.press(Phone.SOFT_LEFT);
    Phone.await("state", 10, 5000);
    assertEquals(0, Phone.i("Hero.money"));
    // Jumping at x 60 skips the pickup, so money stays 0, and select on the continue screen leads
    // to the title instead of play.
    Phone.runTo(230, new int[] { 60 });
    Phone.await("state", 24, 10000);
    assertEquals(0, Phone.i("Hero.money"));
    Phone.press(Phone.SELECT);
    Phone.await("state", 7, 5000);
  }
}
