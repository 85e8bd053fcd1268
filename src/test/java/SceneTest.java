import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A trigger's touch starts its scene: curtain, the hero moved by script, dialog, a shake,
// a banner; back runs on past a message; a step waits for a key; the scene plays once; select
// skips it.
public class SceneTest
{
  @Test
  public void sceneRunsWaitsAndSkips()
    throws Exception
  {
    Phone.toTitle();
    Phone.press(Phone.SELECT);
    Phone.await("state", 10, 10000);
    Phone.down(Phone.RIGHT);
    Phone.await("scene", 0, 5000);
    Phone.up(Phone.RIGHT);
    assertTrue(((Boolean)Phone.get("showCurtain")).booleanValue());
    int x = Phone.heroX();
    Phone.await("sceneFrame", 6, 5000);
    assertTrue(Phone.heroX() > x);
    Phone.await("sceneFrame", 7, 5000);
    String[] texts = (String[])Phone.get("dialogTexts");
    assertEquals(texts[0], Phone.get("message"));
    assertTrue(((Boolean)Phone.get("shaking")).booleanValue());
    // Back runs the scene until the message is gone: the next step's curtain and the banner.
    Phone.press(Phone.SOFT_RIGHT);
    assertTrue(Phone.i("sceneFrame") >= 16);
    assertEquals(texts[1], Phone.get("message"));
    assertTrue(Phone.i("bannerTimer") > 0);
    assertTrue(Phone.i("curtainSize") > 0);
    // The trigger's last step waits for a key; down does not end it.
    Phone.await("sceneFrame", 27, 5000);
    assertEquals(3, Phone.of(Phone.get("sceneTrigger"), "action"));
    Phone.press(Phone.DOWN);
    assertEquals(0, Phone.i("scene"));
    Phone.press(Phone.LEFT);
    assertEquals(-1, Phone.i("scene"));
    assertNull(Phone.get("message"));
    // Played once: walking over the trigger again starts nothing.
    Phone.walkTo(20);
    Phone.walkTo(80);
    assertEquals(-1, Phone.i("scene"));
    // A new game plays it again, and select skips it.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.SELECT);
    Phone.press(Phone.SOFT_LEFT);
    Phone.await("state", 7, 5000);
    Phone.newGame();
    assertEquals(-1, Phone.i("sceneFrame"));
  }
}
