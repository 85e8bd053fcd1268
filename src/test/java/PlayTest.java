import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The hero walks, jumps and lands; the camera follows.
public class PlayTest
{
  @Test
  public void walksJumpsAndTheCameraFollows()
    throws Exception
  {
    Phone.toTitle();
    Phone.newGame();
    assertEquals(0, Phone.i("level"));
    assertEquals(224, Phone.heroY());
    int camera = Phone.i("cameraX");
    Phone.walkTo(150);
    assertTrue(Phone.heroX() >= 150);
    Phone.frames(5);
    assertTrue(Phone.i("cameraX") > camera);
    Phone.press(Phone.UP);
    Phone.frames(3);
    assertTrue(Phone.heroY() < 224);
    Phone.frames(20);
    assertEquals(224, Phone.heroY());
    assertEquals(0, Phone.of(Phone.hero(), "action"));
  }
}
