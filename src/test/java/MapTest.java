/*
 * Runs right, jumping at x 196 over the pit, to x 288 on the ground under the platform. The jump's
 * 36 px rise passes the platform from below, and the hero lands standing on its top. The walk then
 * drops back to the ground and is stopped by the wall.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The map collision play rests on: a platform holds from above only, a solid wall stops a walk.
public class MapTest
{
  @Test
  public void platformsHoldFromAboveAndWallsStop()
    throws Exception
  {
    Phone.toTitle();
    Phone.newGame();
    // Over the pit (columns 13-14), then under the platform (x 256-320, top 192).
    Phone.runTo(288, new int[] { 196 });
    assertEquals(224, Phone.heroY());
    Phone.press(Phone.UP);
    Phone.frames(25);
    assertEquals(192, Phone.heroY());
    assertEquals(0, Phone.of(Phone.hero(), "action"));
    // Off its end, down to the ground, and into the wall at x 368.
    Phone.walkTo(400);
    assertEquals(224, Phone.heroY());
    assertEquals(362, Phone.heroX());
  }
}
