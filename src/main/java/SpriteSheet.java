/*
 * Loads frame regions and a PNG from the resource stream and draws single frames. Unmirrored
 * frames come straight from the sheet image through drawRegion. Mirrored ones are cut once into
 * their own images, kept in the static cache by sheet and frame, and reused. draw replaces the
 * clip with the frame's own rectangle, while drawClipped keeps the caller's clip.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames cut from one image. Layout: a short frame count, per frame its region as short x, y,
 * width and height, then an int length and that many bytes of PNG.
 */
public final class SpriteSheet
{
  /**
   * Mirrored frames, each made once: sheet to Image[] by frame. resetGameState drops it.
   */
  public static Hashtable cache;
  private Image image;
  // x, y, width, height per frame.
  short[] regions;

  public final void load()
    throws Exception
  {
    regions = new short[GameCanvas.readShort() * 4];
    for (int i = 0; i < regions.length; i++) {
      regions[i] = GameCanvas.readShort();
    }
    byte[] data = new byte[GameCanvas.readInt()];
    GameCanvas.readBytes(data);
    image = Image.createImage(data, 0, data.length);
  }

  // Draws the frame with its top-left at x, y, clipped to itself; transform: none or mirrored.
  public final void draw(Graphics graphics, int frame, int x, int y, int transform)
  {
    graphics.setClip(x, y, regions[frame * 4 + 2], regions[frame * 4 + 3]);
    drawClipped(graphics, frame, x, y, transform);
  }

  // The same within the caller's clip.
  final void drawClipped(Graphics graphics, int frame, int x, int y, int transform)
  {
    int pos = frame * 4;
    if (transform == Sprite.TRANS_NONE)
    {
      graphics.drawRegion(image, regions[pos], regions[pos + 1], regions[pos + 2], regions[pos + 3], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
      return;
    }
    if (cache == null) {
      cache = new Hashtable();
    }
    // The key is the instance itself, since SpriteSheet keeps Object's equals and hashCode.
    Image[] mirrored = (Image[])cache.get(this);
    if (mirrored == null)
    {
      mirrored = new Image[regions.length / 4];
      cache.put(this, mirrored);
    }
    if (mirrored[frame] == null) {
      // Any transform other than none is cut and cached this way.
      mirrored[frame] = Image.createImage(image, regions[pos], regions[pos + 1], regions[pos + 2], regions[pos + 3], transform);
    }
    graphics.drawImage(mirrored[frame], x, y, Graphics.TOP | Graphics.LEFT);
  }
}
