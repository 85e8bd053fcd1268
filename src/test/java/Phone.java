import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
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

  // From the title, New game (over a save, if asked), and the scene that stage 1 starts with
  // skipped.
  static void newGame()
    throws Exception
  {
    press(SELECT);
    long end = System.currentTimeMillis() + 10000;
    while (i("state") != 10 && i("state") != 28 && System.currentTimeMillis() < end) {
      Thread.sleep(5);
    }
    if (i("state") == 28) {
      press(SOFT_LEFT);
    }
    await("state", 10, 10000);
    down(RIGHT);
    await("scene", 0, 5000);
    up(RIGHT);
    press(SELECT);
    await("scene", -1, 5000);
  }

  static void walkTo(int x)
    throws Exception
  {
    runTo(x, new int[0]);
  }

  // Holds left or right until the hero passes x, or stops for a second; jumps where it passes
  // each of jumps.
  static void runTo(int x, int[] jumps)
    throws Exception
  {
    int key = heroX() < x ? RIGHT : LEFT;
    down(key);
    long stall = System.currentTimeMillis() + 1000;
    int last = heroX();
    int jump = 0;
    while ((key == RIGHT ? heroX() < x : heroX() > x) && System.currentTimeMillis() < stall && i("state") == 10)
    {
      Thread.sleep(5);
      if (jump < jumps.length && (key == RIGHT ? heroX() >= jumps[jump] : heroX() <= jumps[jump]))
      {
        jump += 1;
        press(UP);
      }
      if (heroX() != last)
      {
        last = heroX();
        stall = System.currentTimeMillis() + 1000;
      }
    }
    up(key);
  }

  // Waits until the MIDlet has ended; true if it has.
  static boolean ended()
    throws Exception
  {
    long end = System.currentTimeMillis() + 5000;
    while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
    return MIDletBridge.getCurrentMIDlet() != midlet;
  }

  // The title's cheat: 7, 9, 7, 9.
  static void cheat()
    throws Exception
  {
    press(Canvas.KEY_NUM7);
    press(Canvas.KEY_NUM9);
    press(Canvas.KEY_NUM7);
    press(Canvas.KEY_NUM9);
  }

  // Faces the enemy of the type and whips until it is gone.
  static void killEnemy(int type)
    throws Exception
  {
    long end = System.currentTimeMillis() + 20000;
    Object enemy = object(type);
    while (object(type) != null && System.currentTimeMillis() < end)
    {
      press(of(enemy, "posX") < of(hero(), "posX") ? LEFT : RIGHT);
      press(SELECT);
    }
  }

  // Kills the stage's enemy, then runs over the pit and the wall into the exit.
  static void clearStage()
    throws Exception
  {
    killEnemy(5 + i("level") % 2);
    runTo(470, new int[] { 196, 340 });
    long end = System.currentTimeMillis() + 5000;
    while (i("state") == 10 && System.currentTimeMillis() < end) {
      Thread.sleep(5);
    }
  }

  // The first live object of the type, or null.
  static Object object(int type)
    throws Exception
  {
    Object[] objects = (Object[])get("objects");
    int[] next = (int[])get("nextObject");
    for (int slot = i("firstActive"); slot >= 0; slot = next[slot]) {
      if (((Integer)member(objects[slot], "type")).intValue() == type) {
        return objects[slot];
      }
    }
    return null;
  }

  static int of(Object target, String name)
    throws Exception
  {
    return ((Number)member(target, name)).intValue();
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
    return of(hero(), "posX") >> 8;
  }

  static int heroY()
    throws Exception
  {
    return of(hero(), "posY") >> 8;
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

  static void canvasCall(String method)
    throws Exception
  {
    Object canvas = canvas();
    canvas.getClass().getMethod(method, new Class[0]).invoke(canvas, new Object[0]);
  }

  static void down(int key)
    throws Exception
  {
    send("keyPressed", key);
  }

  static void up(int key)
    throws Exception
  {
    send("keyReleased", key);
  }

  // Calls the canvas's key handler and waits until a frame has seen the change, or a state's
  // clearInputs has dropped it, and that frame has ended.
  private static void send(String handler, int key)
    throws Exception
  {
    int before = i("keyState");
    Object canvas = canvas();
    canvas.getClass().getMethod(handler, new Class[] { int.class }).invoke(canvas, new Object[] { new Integer(key) });
    int after = i("keyState");
    int changed = before ^ after;
    long end = System.currentTimeMillis() + 5000;
    while ((i("keysHeld") & changed) != (after & changed) && (i("keyState") & changed) == (after & changed))
    {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("no frame saw the key");
      }
      Thread.sleep(5);
    }
    // The frame that saw it runs to its end before the test reads what it did.
    while (((Boolean)get("painting")).booleanValue() && System.currentTimeMillis() < end) {
      Thread.sleep(1);
    }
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
