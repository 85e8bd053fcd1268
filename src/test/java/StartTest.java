import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Loading screen, intro, title.
public class StartTest
{
  @Test
  public void loadsThenPlaysTheIntroThenShowsTheTitle()
    throws Exception
  {
    Phone.start();
    boolean loading = false;
    boolean intro = false;
    long end = System.currentTimeMillis() + 30000;
    while (Phone.i("state") != 7 && System.currentTimeMillis() < end)
    {
      loading |= Phone.i("state") == 0 && Phone.i("progress") > 0;
      intro |= Phone.i("state") == 4;
      Thread.sleep(5);
    }
    assertEquals(7, Phone.i("state"));
    assertTrue(loading);
    assertTrue(intro);
    assertEquals(12, Phone.i("stageCount"));
    assertTrue(Phone.get("splashImage") != null);
  }
}
