/*
 * On start it records itself in instance, makes a new GameCanvas current on the display and starts
 * that canvas; pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: shows one GameCanvas and starts its loop.
 */
public final class CMidlet extends MIDlet
{
  public static CMidlet instance;

  protected void startApp()
  {
    instance = this;
    GameCanvas canvas = new GameCanvas();
    Display.getDisplay(this).setCurrent(canvas);
    canvas.start();
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }
}
