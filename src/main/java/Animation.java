/*
 * Reads an animation's frame table and its sequences from the resource stream, then draws one
 * frame relative to a draw point. A frame is either a region of the SpriteSheet at
 * GameCanvas.sheets[resource] or, when that slot is null, the whole image at
 * GameCanvas.images[resource]. load must run before either draw call. Callers step through a
 * sequence and pass its entry as the frame index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames placed around a draw point, and sequences of them. Layout: a byte resource (the index in
 * GameCanvas.sheets or GameCanvas.images), a byte frame count, per frame a byte sheet frame and
 * signed byte dx, dy of its top-left from the draw point, then a byte sequence count and per
 * sequence a byte length and that many frame indices, one per game frame.
 */
public final class Animation
{
  private int resource;
  private byte[] frames;
  byte[][] sequences;

  public final void load()
    throws Exception
  {
    resource = GameCanvas.readByte();
    // Three bytes per frame (sheet frame, dx, dy), so drawTo finds a frame at frame * 3.
    frames = new byte[GameCanvas.readByte() * 3];
    GameCanvas.readBytes(frames);
    sequences = new byte[GameCanvas.readByte()][];
    for (int i = 0; i < sequences.length; i++)
    {
      sequences[i] = new byte[GameCanvas.readByte()];
      GameCanvas.readBytes(sequences[i]);
    }
  }

  // Draws on the whole screen, whatever the clip was.
  public final void draw(int frame, int x, int y, boolean flip)
  {
    GameCanvas.screen.setClip(0, 0, 176, 220);
    drawTo(GameCanvas.screen, frame, x, y, flip);
  }

  // Keeps the caller's clip; flip mirrors the frame about x.
  public final void drawTo(Graphics graphics, int frame, int x, int y, boolean flip)
  {
    int pos = frame * 3;
    int dx = frames[pos + 1];
    int top = y + frames[pos + 2];
    SpriteSheet sheet = GameCanvas.sheets[resource];
    if (sheet == null)
    {
      Image image = GameCanvas.images[resource];
      graphics.drawImage(image, flip ? x - dx - image.getWidth() : x + dx, top, Graphics.TOP | Graphics.LEFT);
      return;
    }
    int sheetFrame = frames[pos];
    // Flipping keeps the frame's span symmetric about x. With x 50, dx 2 and width 10 it covers
    // 52-62 unflipped and 38-48 flipped.
    int left = flip ? x - dx - sheet.regions[sheetFrame * 4 + 2] : x + dx;
    sheet.drawClipped(graphics, sheetFrame, left, top, flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
  }
}
