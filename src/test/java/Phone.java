import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test harness: runs the game's MIDlet in MicroEmulator without a window (in-memory record
 * store), presses keys through the canvas and reads the game's statics through the MIDlet's own
 * class loader, the one that serves its resources.
 */
final class Phone
{
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int SELECT = -5;
  static final int SOFT_LEFT = -6;
  static final int SOFT_RIGHT = -7;
  static MIDlet midlet;

  // Starts the MIDlet, or starts it again in the same phone, which keeps its record store.
  static void start()
    throws Exception
  {
    if (MIDletBridge.getMicroEmulator() == null) {
      Headless.main(new String[] { "--appclasspath", "target/classes", "CMidlet", "--propertiesjad", "game.jad" });
    } else {
      ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }
    midlet = MIDletBridge.getCurrentMIDlet();
  }

  // Starts and waits for the title screen.
  static void toTitle()
    throws Exception
  {
    start();
    await("state", 7, 30000);
  }

  static Class type(String name)
    throws Exception
  {
    return midlet.getClass().getClassLoader().loadClass(name);
  }

  private static Field field(String name)
    throws Exception
  {
    int dot = name.indexOf('.');
    Field field = type(dot < 0 ? "GameCanvas" : name.substring(0, dot)).getField(name.substring(dot + 1));
    field.setAccessible(true);
    return field;
  }

  // A static of GameCanvas, or of another class as "Hero.money".
  static Object get(String name)
    throws Exception
  {
    return field(name).get(null);
  }

  static int i(String name)
    throws Exception
  {
    return ((Number)get(name)).intValue();
  }

  static void set(String name, Object value)
    throws Exception
  {
    field(name).set(null, value);
  }

  static Object member(Object target, String name)
    throws Exception
  {
    return target.getClass().getField(name).get(target);
  }

  static Object hero()
    throws Exception
  {
    return get("hero");
  }

  static int heroX()
    throws Exception
  {
    return ((Integer)member(hero(), "posX")).intValue() >> 8;
  }

  static void await(String name, int value, long millis)
    throws Exception
  {
    long end = System.currentTimeMillis() + millis;
    while (i(name) != value)
    {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError(name + " is " + i(name) + ", not " + value);
      }
      Thread.sleep(10);
    }
  }

  private static Object canvas()
  {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
  }

  static void down(int key)
    throws Exception
  {
    Object canvas = canvas();
    canvas.getClass().getMethod("keyPressed", new Class[] { int.class }).invoke(canvas, new Object[] { new Integer(key) });
    awaitHeld(true);
  }

  static void up(int key)
    throws Exception
  {
    Object canvas = canvas();
    canvas.getClass().getMethod("keyReleased", new Class[] { int.class }).invoke(canvas, new Object[] { new Integer(key) });
    awaitHeld(false);
  }

  // Holds the key until a frame has seen it, then lets go until a frame has seen that.
  static void press(int key)
    throws Exception
  {
    down(key);
    up(key);
  }

  static void press(int key, int times)
    throws Exception
  {
    for (int n = 0; n < times; n++) {
      press(key);
    }
  }

  private static void awaitHeld(boolean held)
    throws Exception
  {
    long end = System.currentTimeMillis() + 5000;
    while (i("keysHeld") != 0 != held)
    {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("no frame saw the key");
      }
      Thread.sleep(5);
    }
  }

  // What the phone's screen shows now.
  static BufferedImage screen()
  {
    return (BufferedImage)((J2SEMutableImage)DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
  }

  // Waits for n more frames of play.
  static void frames(int n)
    throws Exception
  {
    int end = i("tick") + n;
    long limit = System.currentTimeMillis() + n * 300 + 5000;
    while (i("tick") < end && System.currentTimeMillis() < limit) {
      Thread.sleep(10);
    }
  }
}
