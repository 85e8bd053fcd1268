/*
 * Runs the whole game on one canvas: the thread started by start() forces a paint roughly every
 * 100 ms, and paint reads input once, then dispatches on the static state number to advance and
 * draw the current screen, while setState handles the moves between screens by loading or dropping
 * title art, starting music and saving. Resource files are read through one shared stream whose
 * entry table sits in offsets. loadStep, loadStageStep and loadStoryStep each do one slice of work
 * per frame, driving the shared progress counter that the loading bars show. In play, updateLevel
 * spawns objects from level records into a fixed pool of 39 slots as the records enter the camera
 * view, and returns them when they leave. The tile map lives in a wrapping off-screen buffer that
 * updateView repaints only at its changing edges, and stats and stage progress are saved to one
 * record store record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static and shared across the callbacks; the only instance fields are
 * cheatKeys and arrowOffset. Key events only update keyState, which paint samples once per frame
 * through updateInput.
 */
public final class GameCanvas extends Canvas implements Runnable
{
  /**
   * Paint begins in state 1, which loads texts and sound data and then moves to state 0, where
   * sprites and animations load step by step.
   */
  public static int state = 1;
  public static int level;
  public static boolean showCurtain;
  /**
   * Frames painted since the last setState, which resets it to 0; paint adds 1 before dispatching,
   * so many screens do one-off setup when frame is 1.
   */
  public static int frame;
  public static boolean exitRequested;
  /**
   * Set while the canvas is hidden; run then stops asking for paints, and paint ignores any call
   * it still gets.
   */
  public static boolean paused;
  /**
   * Whip upgrade level, raised to at most 5 in the shop; while the shop is open its upper 16 bits
   * hold the edited value and its lower 16 bits the value on entry.
   */
  public static int whipPower;
  public static int mode;
  public static int continuesUsed;
  /**
   * Start time of the current play, pushed forward by showNotify and by leaving the pause menu so
   * that time spent away does not count; pauseStart holds when that time away began.
   */
  public static long timeBase;
  public static long pauseStart;
  public static boolean stageCleared;
  public static Image splashImage;
  public static SpriteSheet titleSheet;
  /**
   * Eight ints per intro frame: x and y for title sheet frames 0 and 1, then x and y for frame 2
   * and for its mirrored copy, with frame 3 drawn below each; the intro reads row frame - 41.
   */
  public static final int[] introLayout;
  public static SpriteSheet titleOverlay;
  public static SpriteSheet mapSheet;
  /**
   * Map marker x,y pairs, one pair per stage in stage order: 12 pairs for the 12 stageNames.
   */
  public static final int[] mapPoints;
  /**
   * Frame of the tip animation for each random tip 0 to 7; tip 5 draws two other frames instead.
   */
  public static final int[] tipFrames;
  public static final String[] stageNames;
  /**
   * Pushes the title arrows outward by 0 to 4 pixels, advanced once per title frame so they pulse.
   */
  private byte arrowOffset = 0;
  /**
   * Frames since the current text started; the dialog reveals one more line every 4 ticks.
   */
  public static int textTick;
  /**
   * Each entry is both a text index shown as a label and the action code that onMenuAction
   * switches on.
   */
  public static final int[] pauseMenu;
  /**
   * Action codes for the title screen's six labels, picked by selection; onMenuAction replaces the
   * code of selection 5 with action 5.
   */
  public static final int[] mainMenu;
  public static final int[] optionsMenu;
  /**
   * Index in the current text where drawing begins; drawParagraphOn leaves the start of the next
   * page in nextTextStart, or -1 once the text has ended.
   */
  public static int textStart;
  public static int nextTextStart;
  public static final Font smallFont;
  public static final Font menuFont;
  /**
   * Line height of smallFont, used to sit the soft key labels on the bottom edge.
   */
  public static final int fontHeight;
  /**
   * 0xFF00FF for selected labels and soft keys, 0x0000FF for outlines and 0xFFFFFF for plain
   * labels.
   */
  public static int highlightColor;
  public static int outlineColor;
  public static int textColor;
  /**
   * Cursor shared by every menu, the map and the shop; setState zeroes it unless the old or new
   * state is 3.
   */
  public static int selection;
  public static int blinkPhase;
  /**
   * Text on screen, or null when none. messageStyle picks the dialog layout: 0 a portrait with
   * text under it, 1 text near the top, 2 text near the bottom.
   */
  public static String message;
  public static int messageStyle;
  public static Image portrait;
  /**
   * keyMask gives 256 for the 7 key and 512 for the 9 key, so entering 7, 9, 7, 9 on the title
   * screen toggles cheatUnlocked.
   */
  public final int[] cheatKeys = new int[] {
    256, 512, 256, 512 };
  public static int cheatIndex;
  /**
   * Graphics of the paint call in progress; the draw helpers use it, so they only work inside
   * paint.
   */
  public static Graphics screen;
  /**
   * Blocks a nested paint while one is running.
   */
  public static boolean painting;
  /**
   * Index of the current (style, text) pair in dialogScript.
   */
  public static int dialogIndex;
  public static boolean dimBackground;
  public static boolean dimmed;
  /**
   * Screen that help and the overwrite prompt go back to; the title, map and pause screens set it.
   */
  public static int returnState;
  public static int helpPage;
  public static boolean confirmRestart;
  /**
   * Curtain band size 0 to 8 and its motion: -1 grows it by 2 a frame until it passes 8 and then
   * switches to 1, which shrinks it by 1 a frame; 0 keeps it at size 0.
   */
  public static int curtainSize;
  public static int curtainDirection;
  /**
   * Ten colours and widths of the gradient line drawBars draws; the widths sum to 88, so the line
   * drawn forward and back again spans 176 pixels, the screen width.
   */
  public static final int[] barColors;
  public static final int[] barWidths;
  public static Random random;
  /**
   * The one resource stream open at a time; setStream closes the previous stream before taking the
   * next.
   */
  public static DataInputStream input;
  /**
   * Percent counter shared by loadStep, loadStageStep and loadStoryStep and drawn as the loading
   * bars; each loader picks its next step from it, so it must be set back to 0 before a loader
   * starts.
   */
  public static int progress;
  /**
   * Index of the next entry in the current loading phase; readOffsets resets it along with
   * streamPos. Stage and story loading also keep a string table entry in it between steps.
   */
  public static int loadIndex;
  /**
   * How far past the entry table the current stream has been read, so a loader can skip from there
   * to a later entry's offset.
   */
  public static int streamPos;
  public static int entryCount;
  /**
   * End offset of each entry, measured from the first byte after the table; offsets[0] is 0, so
   * entry i spans offsets[i] up to offsets[i + 1].
   */
  public static int[] offsets;
  public static String[] texts;
  /**
   * Indexed by resource number: the first sharedCount entries load at start-up and stay, the rest
   * load per stage from /ib and /ab and are dropped by resetGameState.
   */
  public static Animation[] animations;
  public static Image[] images;
  public static SpriteSheet[] sheets;
  /**
   * For each stage, the entry of its map in /m.
   */
  public static byte[] stageMapIds;
  /**
   * Animation index for each object type; the HUD and loading screens also use fixed entries 0, 1,
   * 2 and 44.
   */
  public static byte[] animIds;
  public static byte[] typeData;
  /**
   * Per-type bits read by updateLevel: 0x10 makes the object the collider, and 0x4 also copies its
   * bounds back into its record.
   */
  public static byte[] typeFlags;
  public static int stageCount;
  public static int resourceCount;
  public static int sharedCount;
  /**
   * Bit r is set when the stage uses resource r; as an int, the mask can flag resources 0 to 31.
   */
  public static int[] stageResourceMasks;
  public static short[] lookupTable;
  public static short[] lookupTableX;
  public static short[] lookupTableY;
  /**
   * keyState follows key events as they arrive; updateInput copies it to keysHeld once per frame
   * and derives keysPressed, the bits new this frame, and keysDoubleTapped.
   */
  public static int keysHeld;
  public static int keysPressed;
  public static int keysDoubleTapped;
  public static int lastPressed;
  public static int pressTicks;
  public static int keyState;
  private static int[] comboBuffer;
  public static boolean backgroundOn;
  /**
   * One-shot request for a full tile redraw on the next updateLevel, which clears it.
   */
  public static boolean forceRedraw;
  /**
   * Tile columns and rows currently drawn into the wrapping buffer.
   */
  public static int tileLeft;
  public static int tileRight;
  public static int tileTop;
  public static int tileBottom;
  /**
   * Off-screen image of 192 by 224 pixels, 12 by 14 tiles, wider and taller than the 176 by 204
   * play view; it serves as the wrapping tile buffer in play and as a scratch screen on the
   * loading, map and ending screens.
   */
  public static int bufferWidth;
  public static int bufferHeight;
  public static Image buffer;
  public static Graphics bufferGraphics;
  /**
   * Map layers of the current stage: layer 1 sets the camera limits and record cells, layer 0 sets
   * the tile range drawn, and layers 2 and 3 are never drawn, layer 2 holding collision values.
   */
  public static int layerCount;
  public static int[] layerCols;
  public static int[] layerRows;
  public static int[] layerWidth;
  public static int[] layerHeight;
  public static byte[][] layerTiles;
  public static int[] layerTileColumns;
  public static int[] layerSheetIds;
  public static byte[][] layerImageData;
  public static Image[] layerImages;
  public static SpriteSheet[] layerSheets;
  /**
   * Set true while a stage loads, so layers draw from layerSheets.
   */
  public static boolean useSheets;
  public static int cameraX;
  public static int cameraY;
  /**
   * Camera rectangle as left, top, right and bottom in map pixels, 176 by 204.
   */
  public static short[] viewRect;
  /**
   * Fixed pool of 39 objects with the Hero in slot 0. nextObject and prevObject link the active
   * slots from firstActive and the free slots from firstFree, with -1 ending each list.
   */
  public static GameObject[] objects;
  public static int[] nextObject;
  public static int[] prevObject;
  public static int firstActive;
  public static int firstFree;
  /**
   * Links of the depth-sorted draw list that drawLevel builds each frame.
   */
  public static int[] drawNext;
  /**
   * Next slot to visit, saved before each object runs, so the update and draw loops carry on from
   * there whatever the current object does to its own links.
   */
  public static int iterNext;
  /**
   * Level records: recordData holds every record's words back to back and recordStart[i] gives its
   * first word, with word 1 its flags and words 6 to 9 its rectangle; recordObject[i] is the slot
   * spawned from it or -1, and recordMask[i] its cell mask.
   */
  public static int recordCount;
  public static short[] recordData;
  public static short[] recordStart;
  public static short[] recordObject;
  public static long[] recordMask;
  public static String[] dialogTexts;
  /**
   * Story entry to play after the stage; a negative value means none.
   */
  public static int storyId;
  /**
   * Pairs of bytes: message style, then an index into dialogTexts.
   */
  public static byte[] dialogScript;
  /**
   * Record that spawns the player, read after the other records.
   */
  public static int playerRecord;
  public static Hero hero;
  public static boolean cheatUnlocked;
  public static int tick;
  /**
   * The play view is drawn this many pixels down; 16 + 204 fills the 220-pixel screen.
   */
  public static int viewOffsetY;
  /**
   * savedRecordData is the checkpoint taken by snapshotObjects and restored on a continue;
   * initialRecordData is the stage as loaded, restored on a restart. Record data must fit in 1800
   * words.
   */
  public static short[] savedRecordData;
  public static short[] initialRecordData;
  /**
   * Text index of the banner and frames it has left; paint state 10 wipes it in.
   */
  public static int bannerText;
  public static int bannerTimer;
  /**
   * Screen shake: drawLevel flips the sign of shakeOffset each frame and stops after shakeCount
   * more frames.
   */
  public static boolean shaking;
  public static int shakeCount;
  public static int shakeOffset;
  /**
   * Point the camera centres on, in map pixels.
   */
  public static int focusX;
  public static int focusY;
  /**
   * Scene playing, or -1; sceneFrame stays -1 until startScene runs. Per scene, sceneLength is its
   * frame count, sceneActors its actor records and sceneData 8 bytes per script step for each
   * actor.
   */
  public static int scene;
  public static int sceneFrame;
  public static int sceneTicks;
  public static int sceneCount;
  public static short[] sceneLength;
  public static byte[] sceneActorCount;
  public static short[][] sceneActors;
  public static byte[][][] sceneData;
  /**
   * Record and object that triggered the scene; the trigger's word 0x400A selects the camera,
   * curtain and skip behaviour.
   */
  public static int sceneRecord;
  public static GameObject sceneTrigger;
  public static int activeCount;
  /**
   * Object whose collisions are being resolved; setCollider also selects its collision layer.
   */
  public static GameObject collider;
  /**
   * Stages selectable on the map, and the stage the continue entry opens the map on.
   */
  public static int unlockedStages;
  public static int savedStage;
  public static RecordStore recordStore;
  public static boolean vibrationOn;
  public static boolean soundOn;
  public static Player musicPlayer;
  public static int currentTrack;
  /**
   * MIDI data per track, cut from /sou.
   */
  public static byte[][] tracks;
  /**
   * Fields read from /l1 by loadInfo.
   */
  public static String serviceNumber;
  public static String[] contents;
  public static int[] counts;
  public static String[] infoTexts;
  public static String[] aboutTexts;
  public static String[] urls;
  public static boolean infoFlag;

  static
  {
    introLayout = new int[] { 6, -84, 24, 180, 300, 0, 300, 0, 6, -64, 24, 139, 300, 0, 300, 0, 6, 4, 24, 139, 300, 0, 300, 0,
      6, 24, 24, 89, 300, 0, 300, 0, 6, -2, 24, 80, 300, 0, 300, 0, 6, 4, 24, 100, 300, 0, 300, 0, 6, 4, 24,
      90, 45, 99, 127, 99, 6, 4, 24, 90, 45, 99, 127, 99 };
    mapPoints = new int[] { 43, 131, 88, 145, 115, 116, 94, 88, 71, 86, 53, 59, 79, 31, 99, 17, 110, 33, 119, 50, 131, 83,
      152, 63 };
    tipFrames = new int[] { 5, 24, 58, 75, 80, 24, 3, 68 };
    stageNames = new String[] { "\u6c99\u6f20\u5173\u5361\u4e00", "\u6c99\u6f20\u5173\u5361\u4e8c",
      "\u6c99\u6f20\u5173\u5361\u4e09", "\u57ce\u5e02\u5173\u5361\u4e00", "\u57ce\u5e02\u5173\u5361\u4e8c",
      "\u57ce\u5e02\u5173\u5361\u4e09", "\u68ee\u6797\u5173\u5361\u4e00", "\u68ee\u6797\u5173\u5361\u4e8c",
      "\u68ee\u6797\u5173\u5361\u4e09", "\u5c71\u6d1e\u5173\u5361\u4e00", "\u5c71\u6d1e\u5173\u5361\u4e8c",
      "\u5c71\u6d1e\u5173\u5361\u4e09" };
    textTick = 0;
    pauseMenu = new int[] { 8, 10, 11, 7, 2, 5 };
    mainMenu = new int[] { 0, 1, 2, 3, 4, 79, 5 };
    optionsMenu = new int[] { 7 };
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    fontHeight = smallFont.getHeight();
    highlightColor = 16711935;
    outlineColor = 255;
    textColor = 16777215;
    barColors = new int[] { 0, 2893585, 4472090, 6708007, 8944180, 10325052, 11772228, 13349964, 14271059, 16638816 };
    barWidths = new int[] { 20, 9, 5, 12, 5, 5, 6, 5, 4, 17 };
    lookupTable = new short[33];
    lookupTableX = new short[65];
    lookupTableY = new short[65];
    comboBuffer = new int[6];
    viewRect = new short[4];
    objects = new GameObject[39];
    nextObject = new int[39];
    prevObject = new int[39];
    drawNext = new int[39];
    // The Hero takes slot 0, and resetObjects puts slot 0 at the head of the free list, so the
    // player record that enterLevel spawns first lands in it.
    objects[0] = hero = new Hero();
    for (int i = 1; i < 39; i++)
    {
      objects[i] = new GameObject();
      objects[i].slot = i;
    }
    backgroundOn = true;
    // The loading screen draws into the buffer before any level exists.
    createBuffer();
    savedRecordData = new short[1800];
    initialRecordData = new short[1800];
    shaking = false;
    shakeCount = 0;
    // The shake alternates between +4 and -4 pixels.
    shakeOffset = 4;
    focusX = 88;
    focusY = 102;
    tracks = null;
  }

  public GameCanvas()
  {
    // Reads the /l1 info fields when the canvas is made.
    loadInfo();
  }

  public final void start()
  {
    // Full screen first, so paint gets the whole display; the new thread then starts the frame
    // loop in state 1.
    setFullScreenMode(true);
    progress = 0;
    new Thread(this).start();
  }

  // The first call only requests the exit; the second one ends the MIDlet.
  private static void exit()
  {
    if (!exitRequested)
    {
      exitRequested = true;
      return;
    }
    CMidlet.instance.notifyDestroyed();
  }

  public final void hideNotify()
  {
    // While hidden nothing is drawn and the music stops; frame 0 makes the current screen redo its
    // frame-1 setup when paint next runs.
    paused = true;
    frame = 0;
    pauseStart = System.currentTimeMillis();
    stopMusic();
    System.gc();
  }

  public final void showNotify()
  {
    paused = false;
    // Time spent hidden does not count towards timeBase.
    timeBase += System.currentTimeMillis() - pauseStart;
    // Play resumes into the pause menu rather than straight into the game.
    if (state == 10) {
      setState(11);
    }
    // Input starts from nothing after showing again: held keys, presses and double taps are all
    // cleared.
    clearInputs();
    System.gc();
  }

  public final void run()
  {
    long frameStart = System.currentTimeMillis();
    // About ten frames a second: each pass paints at once through serviceRepaints, then yields
    // until 100 ms have passed since frameStart.
    while (!exitRequested)
    {
      if (!paused)
      {
        repaint();
        serviceRepaints();
      }
      if (state == 9) {
        // During stage loading frameStart is moved 95 ms back, so only about 5 ms pass between
        // loading steps.
        frameStart = System.currentTimeMillis() + 5L - 100L;
      }
      // The second test ends the wait if the clock goes backwards.
      while ((System.currentTimeMillis() - frameStart < 100L) && (System.currentTimeMillis() >= frameStart)) {
        Thread.yield();
      }
      frameStart = System.currentTimeMillis();
    }
    // exitRequested is already set here, so this call ends the MIDlet.
    exit();
  }

  public static void setState(int newState)
  {
    // The intro and title (states 4 and 7) need the splash and three sheets; each is loaded only
    // if it is missing.
    if (newState != 4 && newState != 7)
    {
      // Going from the title, map or overwrite prompt into stage loading drops the title art;
      // otherwise, leaving the title or the prompt stops the music.
      if (state != 7 && state != 8 && state != 28 || newState != 9)
      {
        if (state == 7 || state == 28) {
          stopMusic();
        }
      }
      else
      {
        splashImage = null;
        titleSheet = null;
        titleOverlay = null;
        mapSheet = null;
      }
    }
    else
    {
      try
      {
        if (splashImage == null) {
          splashImage = Image.createImage("/splash.png");
        }
        if (titleSheet == null)
        {
          // setStream closes the stream of the previous sheet before each new file is read.
          setStream(new DataInputStream("".getClass().getResourceAsStream("/t1")));
          titleSheet = new SpriteSheet();
          titleSheet.load();
        }
        if (mapSheet == null)
        {
          setStream(new DataInputStream("".getClass().getResourceAsStream("/y")));
          mapSheet = new SpriteSheet();
          mapSheet.load();
        }
        if (titleOverlay == null)
        {
          setStream(new DataInputStream("".getClass().getResourceAsStream("/t2")));
          titleOverlay = new SpriteSheet();
          titleOverlay.load();
        }
        setStream(null);
      }
      catch (Exception ex) {}
    }
    // Music for the new state: play cycles through tracks 0 to 3 by level, the continue screen
    // uses track 4, the clear jingle track 5.
    if (newState == 10) {
      playMusic(level % 4);
    }
    if (newState == 24) {
      playMusic(4);
    }
    if (newState == 19) {
      playMusic(5);
    }
    frame = 0;
    // The menu cursor resets except on moves into or out of state 3.
    if (newState != 3 && state != 3) {
      selection = 0;
    }
    // Pausing from the continue screen is refused: state stays 24, though frame has already been
    // reset.
    if (state == 24 && newState == 11) {
      return;
    }
    // Entering the continue screen saves.
    if (newState == 24) {
      saveGame();
    }
    // Leaving the pause menu adds its duration to timeBase; entering it notes when it began.
    if (state == 11) {
      timeBase += System.currentTimeMillis() - pauseStart;
    }
    if (newState == 11) {
      pauseStart = System.currentTimeMillis();
    }
    state = newState;
    // Entering stage loading records the stage as the one to continue from and saves.
    if (state == 9)
    {
      savedStage = level;
      saveGame();
    }
  }

  public static boolean intersects(short[] first, short[] second)
  {
    // Rectangles are {left, top, right, bottom}. One with left equal to right never overlaps, and
    // edges that only touch do not count: {0,0,10,10} and {10,0,20,10} give false.
    return first[0] != first[2] && second[0] != second[2] && first[0] < second[2] && first[2] > second[0] && first[1] < second[3] && first[3] > second[1];
  }

  public static void union(short[] target, short[] other)
  {
    // Grows target to the bounding box of both; other is left as it is.
    target[0] = target[0] < other[0] ? target[0] : other[0];
    target[1] = target[1] < other[1] ? target[1] : other[1];
    target[2] = target[2] > other[2] ? target[2] : other[2];
    target[3] = target[3] > other[3] ? target[3] : other[3];
  }

  public static void offset(short[] rect, int dx, int dy)
  {
    // Moves both corners, so the size is kept.
    rect[0] += dx;
    rect[2] += dx;
    rect[1] += dy;
    rect[3] += dy;
  }

  public static boolean contains(short[] rect, int x, int y)
  {
    // Inclusive on all four edges, unlike intersects: {0,0,10,10} contains (10,10).
    return rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y;
  }

  // Approximate distance without a square root.
  public static int approxDistance(int dx, int dy)
  {
    // Adds both axes and takes back about 5/8 of the smaller one (1/2 + 1/4 - 1/8). For 30 and 40:
    // 70 - 15 - 7 + 3 = 51, against an exact 50.
    int absX = dx >= 0 ? dx : -dx;
    int absY = dy >= 0 ? dy : -dy;
    int smaller = absX > absY ? absY : absX;
    return absX + absY - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
  }

  // Steps along the line and fails on the first tile of type 10.
  public static boolean lineOfSight(int fromX, int fromY, int toX, int toY)
  {
    // Takes two samples per 16-pixel tile along the longer axis, at least one, in 8.8 fixed point.
    // From (0,0) to (64,0) there are 8 steps of 8 pixels testing x = 8 to 64, so the start point
    // is not tested and the end point is.
    int dx = toX - fromX;
    int dy = toY - fromY;
    int rawSteps;
    int steps = (rawSteps = Math.max(Math.abs(dx / 16), Math.abs(dy / 16)) << 1) < 1 ? 1 : rawSteps;
    int stepX = (dx << 8) / steps;
    int stepY = (dy << 8) / steps;
    int x = fromX << 8;
    int y = fromY << 8;
    for (int i = 0; i < steps; i++)
    {
      x += stepX;
      y += stepY;
      if (10 == GameObject.tileAt((x >> 8) / 16, (y >> 8) / 16)) {
        return false;
      }
    }
    return true;
  }

  private static void drawStatus(Graphics graphics)
  {
    // Animation entry 2 holds the HUD: frame 0 is the panel, and every number is drawn one digit
    // at a time as frame 1 + digit.
    Animation hud = animations[animIds[2]];
    hud.draw(0, 88, 110, false);
    // The hurt overlay, frame 12, shows on even values of hurtTimer, so it flashes.
    if (Hero.hurtTimer > 0 && Hero.hurtTimer % 2 == 0) {
      hud.draw(12, 88, 110, false);
    }
    int money = Hero.money;
    hud.draw(1 + money / 100, 143, 15, false);
    hud.draw(1 + money % 100 / 10, 151, 15, false);
    hud.draw(1 + money % 10, 159, 15, false);
    int items = Hero.itemCount;
    hud.draw(1 + items % 100 / 10, 144, 32, false);
    hud.draw(1 + items % 10, 152, 32, false);
    int specialItems = Hero.specialItemCount;
    hud.draw(1 + specialItems % 100 / 10, 144, 49, false);
    hud.draw(1 + specialItems % 10, 152, 49, false);
    // The life bars are cut to length with the clip, 28 + 8 per point - 1 pixels wide, so 3 points
    // show 51 pixels; frame 13 shows the limit and frame 18 the current life over it.
    graphics.setClip(0, 0, 28 + Hero.maxLife * 8 - 1, 20);
    hud.drawTo(graphics, 13, 88, 110, false);
    graphics.setClip(0, 0, 28 + hero.life * 8 - 1, 20);
    hud.drawTo(graphics, 18, 88, 110, false);
  }

  private static void resetTextTimer()
  {
    textTick = 0;
  }

  private static boolean drawParagraph(String text, int start, int x, int y, int anchor, int maxLines, int lineLength, boolean splitOnBar, int fontType)
  {
    return drawParagraphOn(screen, text, start, x, y, anchor, maxLines, lineLength, splitOnBar, fontType);
  }

  // Draws up to maxLines lines, split at '|' or every lineLength chars; returns true while above the screen.
  private static boolean drawParagraphOn(Graphics graphics, String text, int start, int x, int y, int anchor, int maxLines, int lineLength, boolean splitOnBar, int fontType)
  {
    // Text is white and clipped to the whole screen; fontType 0 picks menuFont, 1 smallFont, and
    // any other value keeps the font already set.
    graphics.setColor(255, 255, 255);
    if (fontType == 0) {
      graphics.setFont(menuFont);
    } else if (fontType == 1) {
      graphics.setFont(smallFont);
    }
    graphics.setClip(0, 0, 176, 220);
    int end = start;
    int length = text.length();
    for (; maxLines > 0; maxLines--)
    {
      if (splitOnBar) {
        for (; end < length && text.charAt(end) != '|'; end++) {}
      } else if ((end += lineLength) < length) {
        if (text.charAt(end) == ',') {
          end++;
        }
      } else {
        end = length;
      }
      // A line starting below the screen ends drawing and returns false, leaving nextTextStart
      // unchanged.
      if (y > 220) {
        return false;
      }
      // Lines above the top are passed over but not drawn, which lets scrolling text begin
      // off-screen.
      if (y >= 0) {
        drawSegment(graphics, text, start, end, x, y, anchor);
      }
      // Text ended, so -1 tells callers there is no next page. For "ab|cd" split on '|': "ab" at
      // y, "cd" at y + 18, then -1.
      if (end == length)
      {
        nextTextStart = -1;
        return y < 0;
      }
      // Lines are 18 pixels apart whatever the font.
      y += 18;
      // Steps over the '|' so the next line starts after it.
      if (splitOnBar) {
        end++;
      }
      start = end;
    }
    // maxLines used up: the next page begins here.
    nextTextStart = start;
    return y < 0;
  }

  private static int countLines(String text, int start, int lineLength, boolean splitOnBar)
  {
    // Same splitting as drawParagraphOn without a line limit: "ab|cd" gives 2, and an empty string
    // 1.
    int end = start;
    int length = text.length();
    int lines = 0;
    while (true)
    {
      if (splitOnBar) {
        for (; end < length && text.charAt(end) != '|'; end++) {}
      } else if ((end += lineLength) < length) {
        if (text.charAt(end) == ',') {
          end++;
        }
      } else {
        end = length;
      }
      lines++;
      if (end == length) {
        return lines;
      }
      if (splitOnBar) {
        end++;
      }
    }
  }

  /**
   * Draws the chars from start up to, but not including, end.
   */
  private static void drawSegment(Graphics graphics, String text, int start, int end, int x, int y, int anchor)
  {
    // TOP is added to the caller's horizontal anchor.
    graphics.drawSubstring(text, start, end - start, x, y, anchor | Graphics.TOP);
  }

  private static void drawOutlined(String text, int x, int y, int color, int outline, int anchor)
  {
    // An x of -1 centres the text across the 176-pixel screen in smallFont.
    if (x == -1) {
      x = (176 - smallFont.stringWidth(text)) / 2;
    }
    screen.setFont(smallFont);
    screen.setClip(0, 0, 176, 220);
    // A negative outline colour skips the four copies, shifted one pixel left, right, down and up,
    // that form the outline.
    if (outline >= 0)
    {
      screen.setColor(outline);
      screen.drawString(text, x + 1, y, anchor);
      screen.drawString(text, x - 1, y, anchor);
      screen.drawString(text, x, y + 1, anchor);
      screen.drawString(text, x, y - 1, anchor);
    }
    screen.setColor(color);
    screen.drawString(text, x, y, anchor);
  }

  private static void drawMenu(int[] items)
  {
    int count = items.length;
    for (int i = 0; i < count; i++)
    {
      // Rows are 18 apart, centred on the screen and moved two rows down, with y the bottom of the
      // text: for one item, (220 - 18) / 2 + 36 + 15 = 152.
      int y = (220 - count * 18) / 2 + (i + 2) * 18 + 15;
      String label = texts[items[i]];
      // Only the options list shows the sound setting after its label.
      if (items == optionsMenu) {
        label = label + " : " + texts[soundOn ? 22 : 24];
      }
      if (selection == i) {
        drawOutlined(label, 88, y, highlightColor, outlineColor, Graphics.BOTTOM | Graphics.HCENTER);
      } else {
        drawOutlined(label, 88, y, textColor, outlineColor, Graphics.BOTTOM | Graphics.HCENTER);
      }
    }
  }

  /**
   * The first argument is drawn at the right edge and the second at the left, both fontHeight
   * above the bottom.
   */
  private static void drawSoftKeys(String right, String left)
  {
    drawOutlined(left, 0, 220 - fontHeight, highlightColor, outlineColor, Graphics.TOP | Graphics.LEFT);
    drawOutlined(right, 176, 220 - fontHeight, highlightColor, outlineColor, Graphics.TOP | Graphics.RIGHT);
  }

  private static void drawOptionMenu(int[] items)
  {
    // Clears the screen to black, draws every label plain, then redraws the selected one in the
    // highlight colour over it.
    fillBand(screen, 0, 0, 220);
    blinkPhase = 2 - blinkPhase;
    String current = texts[items[selection]];
    String[] labels = new String[items.length];
    for (int i = 0; i < items.length; i++)
    {
      labels[i] = texts[items[i]];
      // Items 6 and 7 show the vibration and sound settings after their labels, texts[22] when set
      // and texts[24] when not.
      if (items[i] == 6) {
        labels[i] = labels[i] + " : " + texts[vibrationOn ? 22 : 24];
      }
      if (items[i] == 7) {
        labels[i] = labels[i] + " : " + texts[soundOn ? 22 : 24];
      }
    }
    if (items[selection] == 6) {
      current = current + " : " + texts[vibrationOn ? 22 : 24];
    }
    if (items[selection] == 7) {
      current = current + " : " + texts[soundOn ? 22 : 24];
    }
    for (int i = 0; i < items.length; i++) {
      // Rows start at y 37, 18 apart, one line of up to 23 chars each.
      drawParagraph(labels[i], 0, 88, 37 + 18 * i, Graphics.HCENTER, 1, 23, false, 1);
    }
    drawOutlined(current, 88, 37 + 18 * selection, highlightColor, outlineColor, Graphics.TOP | Graphics.HCENTER);
  }

  private static boolean moveSelection(int count)
  {
    // keyMask gives 1 up, 2 down, 4 left and 8 right, so 5 is up or left and 10 down or right; the
    // cursor wraps, and true means it moved.
    if (justPressed(5))
    {
      selection -= 1;
      if (selection < 0) {
        selection = count - 1;
      }
      return true;
    }
    if (justPressed(10))
    {
      selection += 1;
      if (selection >= count) {
        selection = 0;
      }
      return true;
    }
    return false;
  }

  private static void onMenuAction(int action)
  {
    // Selection 5 runs action 5, which leads to state 3 and the exit, whatever code the list holds
    // there.
    if (selection == 5) {
      action = 5;
    }
    // 20480 is fire (16384) or soft key 4096.
    if (justPressed(20480))
    {
      frame = -1;
      switch (action)
      {
      case 0: 
        level = 0;
        selection = 0;
        try
        {
          if (recordStore != null) {
            recordStore = RecordStore.openRecordStore("r", false);
          }
          // With no stored record, stage 0 starts directly. Otherwise state 28 asks before the
          // save is overwritten. The store is closed again first. Errors are only printed.
          int records = recordStore.getNumRecords();
          recordStore.closeRecordStore();
          if (records == 0)
          {
            setState(9);
            saveGame();
          }
          else
          {
            setState(28);
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
        // The overwrite prompt and help come back to the title.
        returnState = 7;
        return;
      case 1: 
        // Continue opens the map on the saved stage. setState resets selection, so it comes after.
        setState(8);
        selection = savedStage;
        return;
      case 2: 
        setState(22);
        return;
      case 3: 
        setState(6);
        return;
      case 4: 
        setState(18);
        return;
      case 5: 
        System.gc();
        setState(3);
        return;
      case 6: 
        vibrationOn = !vibrationOn;
        return;
      case 7: 
        soundOn = !soundOn;
        // Turning sound on from the title plays the track for level % 3; from the pause menu the
        // music waits until play resumes, since state 10 starts its own track.
        if (!soundOn)
        {
          stopMusic();
          return;
        }
        if (state == 11) {
          return;
        }
        playMusic(level % 3);
        return;
      case 8: 
        // Resume play.
        setState(10);
        return;
      case 10: 
        // Ask before quitting to the title.
        setState(27);
        return;
      case 11: 
        // State 12 asks first, then restarts the stage.
        confirmRestart = true;
        setState(12);
        return;
      case 79: 
        try
        {
          // Asks the platform to open a page; if that fails, nothing else happens.
          CMidlet.instance.platformRequest("http://games.example/menu.jsp?CL=G_MENU");
          return;
        }
        catch (ConnectionNotFoundException ex)
        {
          break;
        }
      default: 
        break;
      }
    }
  }

  private void drawDialog(int kind)
  {
    // Only kind 1 is drawn. Lines appear one per 4 textTick frames, capped at 4 lines, or 3 with a
    // portrait: at textTick 5, 5 / 4 + 1 = 2 lines show.
    if (kind == 1)
    {
      drawSoftKeys(texts[18], texts[25]);
      if (message != null)
      {
        textTick += 1;
        if (messageStyle == 1)
        {
          if (textTick >= 16) {
            textTick = 15;
          }
          drawParagraph(message, textStart, 38, 36, Graphics.LEFT, textTick / 4 + 1, 19, false, 0);
          // Four gradient lines frame the text box: at y 9 and 99 from x 15, and at y 103 and 193
          // from x -15.
          drawBars(9, 15);
          drawBars(99, 15);
          drawBars(103, -15);
          drawBars(193, -15);
          return;
        }
        if (messageStyle == 2)
        {
          if (textTick >= 16) {
            textTick = 15;
          }
          drawParagraph(message, textStart, 12, 130, Graphics.LEFT, textTick / 4 + 1, 19, false, 0);
          drawBars(9, 15);
          drawBars(99, 15);
          drawBars(103, -15);
          drawBars(193, -15);
          return;
        }
        if (messageStyle == 0)
        {
          screen.setClip(0, 0, 176, 220);
          drawBars(10, 0);
          // Style 0 puts a portrait between two gradient lines at the top, with the text centred
          // under it at y 176.
          drawBars(11 + portrait.getHeight(), 0);
          screen.drawImage(portrait, 88, 11, Graphics.TOP | Graphics.HCENTER);
          if (textTick >= 12) {
            textTick = 11;
          }
          drawParagraph(message, textStart, 88, 176, Graphics.HCENTER, textTick / 4 + 1, 23, false, 0);
        }
      }
    }
  }

  public final void paint(Graphics graphics)
  {
    // While paused, or with a paint already running, nothing is drawn this time.
    if (!painting && !paused)
    {
      painting = true;
      screen = graphics;
      frame += 1;
      // Input is sampled once per paint, so keysPressed holds a key for exactly one frame.
      updateInput();
      try
      {
        // Each state draws its screen, reads keys and may call setState; any exception just ends
        // the frame.
        switch (state)
        {
        // State 0: start-up loading, one loadStep per frame under a progress line at y 216.
        case 0: 
          if (progress < 100)
          {
            if (frame == 1)
            {
              // The logo is drawn once into the buffer on white and copied out each frame.
              Image logo = Image.createImage("/logo.png");
              fillBand(bufferGraphics, 16777215, 0, 220);
              bufferGraphics.drawImage(logo, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
            }
            graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            progress = loadStep();
            graphics.setColor(5592405);
            graphics.drawLine(0, 216, 176, 216);
            graphics.setColor(16776960);
            // The bar is 176 * progress / 100 pixels long: 88 at 50.
            graphics.drawLine(0, 216, 176 * progress / 100, 216);
            break;
          }
          releaseSprites();
          // The stage loader counts with progress too, so it starts again from 0.
          progress = 0;
          setState(4);
          break;
        // State 1: the first paint loads texts and sound data before the stepped loading.
        case 1: 
          initResources();
          loadSounds();
          setState(0);
          frame = 0;
          break;
        case 3: 
          // State 3 ends the game; exit needs two calls, and run makes the second once its loop
          // stops.
          exit();
          break;
        // State 4: the intro. The Hero starts at x 5, y 185 and walks 6 pixels a frame, in 8.8
        // fixed point (1280 / 256 = 5, 47360 / 256 = 185, 1536 / 256 = 6).
        case 4: 
          if (frame == 1)
          {
            playMusic(0);
            hero.posX = 1280;
            hero.posY = 47360;
            hero.speedX = 1536;
            hero.setAnimation(4);
          }
          if (frame < 15)
          {
            // Frames 1 to 14: the splash scrolls up 6 pixels a frame, reaching -84 at frame 14.
            graphics.drawImage(splashImage, 0, frame * -6, Graphics.TOP | Graphics.LEFT);
            break;
          }
          if (frame < 43)
          {
            // Frames 15 to 42: the Hero walks across the still splash, changing animation at frame
            // 41.
            if (frame == 41) {
              hero.setAnimation(2);
            }
            graphics.drawImage(splashImage, 0, -84, Graphics.TOP | Graphics.LEFT);
            hero.draw();
            hero.update();
            hero.posX += hero.speedX;
            break;
          }
          if (frame < 49)
          {
            graphics.drawImage(splashImage, 0, -84, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 176, 220);
            // Frames 43 to 48 build the title from introLayout row frame - 41; the frame 3 parts
            // sit 33 pixels below the frame 2 parts.
            titleSheet.draw(graphics, 1, introLayout[((frame - 41) * 8 + 2)], introLayout[((frame - 41) * 8 + 3)], 0);
            titleSheet.draw(graphics, 0, introLayout[((frame - 41) * 8)], introLayout[((frame - 41) * 8 + 1)], 0);
            titleSheet.draw(graphics, 2, introLayout[((frame - 41) * 8 + 4)], introLayout[((frame - 41) * 8 + 5)], 0);
            titleSheet.draw(graphics, 2, introLayout[((frame - 41) * 8 + 6)], introLayout[((frame - 41) * 8 + 7)], Sprite.TRANS_MIRROR);
            titleSheet.draw(graphics, 3, introLayout[((frame - 41) * 8 + 4)] - 4, introLayout[((frame - 41) * 8 + 5)] + 33, 0);
            titleSheet.draw(graphics, 3, introLayout[((frame - 41) * 8 + 6)] - 2, introLayout[((frame - 41) * 8 + 7)] + 33, Sprite.TRANS_MIRROR);
            hero.draw();
            break;
          }
          // Frame 49 moves on to the title.
          setState(7);
          break;
        // State 6: texts[32], which carries the version number, scrolls up 2 pixels a frame from
        // the bottom edge and starts again once its last line has passed the top; with 10 lines
        // that is at frame 200. Black bands cover the top and bottom 18 pixels.
        case 6: 
        {
          fillBand(graphics, 0, 0, 220);
          int lines = countLines(texts[32], 0, 23, true);
          drawParagraph(texts[32], 0, 88, 220 - frame * 2, Graphics.HCENTER, lines, 23, true, 1);
          if (frame * 2 - 220 >= lines * 18) {
            frame = 0;
          }
          fillBand(graphics, 0, 0, 18);
          fillBand(graphics, 0, 202, 18);
          drawSoftKeys(texts[21], texts[18]);
          if (justPressed(8192)) {
            setState(7);
          }
          break;
        }
        // State 7: the title. The Hero stands at x 143 (36608 / 256) and is updated and drawn each
        // frame around the splash.
        case 7: 
        {
          if (frame == 1)
          {
            playMusic(0);
            hero.type = 0;
            hero.facing = 0;
            hero.posX = 36608;
            hero.posY = 47360;
            hero.setAnimation(2);
          }
          showCurtain = false;
          // Cheat entry: the expected key advances cheatIndex and any other key resets it; the
          // fourth correct key toggles cheatUnlocked.
          if (justPressed(cheatKeys[cheatIndex]))
          {
            if (cheatIndex++ >= 3)
            {
              cheatUnlocked = !cheatUnlocked;
              cheatIndex = 0;
              frame = 0;
            }
          }
          else if (anyPressed()) {
            cheatIndex = 0;
          }
          graphics.setClip(0, 0, 176, 220);
          hero.update();
          hero.draw();
          graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          hero.draw();
          String[] labels = { "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9",
            "\u5173\u4e8e", "\u8bbe\u7f6e", "\u9000\u51fa" };
          graphics.setColor(255);
          graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
          // One label at a time, between pulsing arrows.
          graphics.drawString(labels[selection], 88, 217, Graphics.BOTTOM | Graphics.HCENTER);
          graphics.drawString("<", 44 - this.arrowOffset, 217, Graphics.BOTTOM | Graphics.LEFT);
          graphics.drawString(">", 132 + this.arrowOffset, 217, Graphics.BOTTOM | Graphics.RIGHT);
          graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
          graphics.setColor(16711680);
          graphics.drawString("\u786e\u5b9a", 0, 220, Graphics.BOTTOM | Graphics.LEFT);
          this.arrowOffset += 1;
          if (this.arrowOffset > 4) {
            this.arrowOffset = 0;
          }
          if (justPressed(5))
          {
            selection -= 1;
            // Entry 1, which opens the map, is skipped while only one stage is unlocked and the
            // cheat is off; the cursor stops at both ends rather than wrapping.
            if ((selection == 1) && (unlockedStages <= 1) && (!cheatUnlocked)) {
              selection = 0;
            }
            if (selection < 0) {
              selection = 0;
            }
          }
          else if (justPressed(10))
          {
            selection += 1;
            if ((selection == 1) && (unlockedStages <= 1) && (!cheatUnlocked)) {
              selection = 2;
            }
            if (selection >= labels.length) {
              selection = (labels.length - 1);
            }
          }
          // onMenuAction runs every frame but acts only on a confirm key.
          onMenuAction(mainMenu[selection]);
          returnState = 7;
          break;
        }
        // State 8: the stage map. Frame 1 draws the map and one marker per stage into the buffer;
        // later frames copy it and add the bouncing cursor.
        case 8: 
        {
          if (frame == 1)
          {
            graphics.setClip(0, 0, 176, 220);
            mapSheet.draw(bufferGraphics, 0, 0, 0, 0);
            mapSheet.draw(bufferGraphics, 1, 0, 110, 0);
            for (int i = 0; i < stageCount; i++) {
              mapSheet.draw(bufferGraphics, 4, mapPoints[(i * 2)] + 3, mapPoints[(i * 2 + 1)] + 18, 0);
            }
          }
          graphics.setClip(0, 0, 176, 220);
          graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
          int selectable = unlockedStages;
          int bounce;
          // frame % 4 of 0, 1, 2, 3 gives bounce 1, 2, 2, 1; at 2, sheet frame 5 is added under
          // the cursor and the cursor rises 3 pixels.
          if ((bounce = frame % 4) > 2) {
            bounce = 1;
          } else if (bounce > 1) {
            bounce = 2;
          } else {
            bounce++;
          }
          if (bounce == 2) {
            mapSheet.draw(graphics, 5, mapPoints[(selection * 2)] + 3, mapPoints[(selection * 2 + 1)] + 18, 0);
          }
          mapSheet.draw(graphics, bounce + 1, mapPoints[(selection * 2)] + 5, mapPoints[(selection * 2 + 1)] - (bounce > 1 ? 3 : 0) + 8, 0);
          drawParagraph(stageNames[selection], 0, 88, 192, Graphics.HCENTER, 1, 36, false, 1);
          // With the cheat every stage can be picked.
          if (cheatUnlocked) {
            selectable = stageCount;
          }
          drawSoftKeys(texts[21], texts[19]);
          moveSelection(selectable);
          if (justPressed(20480))
          {
            // Starts the chosen stage; help and the overwrite prompt would now return to the map.
            level = selection;
            selection = 0;
            setState(9);
            returnState = 8;
            saveGame();
            break;
          }
          if (justPressed(8192))
          {
            selection = 0;
            setState(7);
          }
          break;
        }
        // State 9: stage loading, one loadStageStep per frame.
        case 9: 
        {
          int loaded = loadStageStep(level);
          if (frame == 1)
          {
            // Frame 1 paints the loading screen once into the buffer, with a random tip 0 to 7.
            fillBand(bufferGraphics, 2700083, 0, 136);
            fillBand(bufferGraphics, 0, 136, 220);
            bufferGraphics.setClip(0, 0, 176, 220);
            animations[animIds[1]].drawTo(bufferGraphics, 0, 88, 110, false);
            int tip;
            if ((tip = randomInt(0, 7)) == 5)
            {
              Animation tipAnimation = animations[animIds[0]];
              tipAnimation.drawTo(bufferGraphics, 10, 58, 110, false);
              tipAnimation.drawTo(bufferGraphics, 24, 133, 80, false);
            }
            else
            {
              animations[animIds[0]].drawTo(bufferGraphics, tipFrames[tip], 88, 110, false);
            }
            // The tip picture is frame 42 + tip of entry 44 and the tip text is texts[70 + tip],
            // centred in two rows: one line at y 163, two from y 154.
            animations[animIds[44]].drawTo(bufferGraphics, 42 + tip, 88, 110, false);
            int lines = countLines(texts[(70 + tip)], 0, 10, false);
            drawParagraphOn(bufferGraphics, texts[(70 + tip)], 0, 88, 154 + 18 * (2 - lines) / 2, Graphics.HCENTER, lines, 10, false, 1);
          }
          graphics.setClip(0, 0, 176, 220);
          graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
          // loadStageStep stops at 100. The branch below bumps progress to 101, so the full bar
          // shows for one frame before play starts.
          if (loaded > 100)
          {
            // Play starts from the stage's initial records and the saved stats.
            progress = 0;
            setupLevel(1);
            enterLevel();
            resetTextTimer();
            clearInputs();
            setState(10);
            break;
          }
          // The bar is frame 1 of entry 1, revealed through a clip 176 * progress / 100 wide.
          graphics.setClip(0, 0, 176 * progress / 100, 220);
          animations[animIds[1]].drawTo(graphics, 1, 88, 110, false);
          if (progress == 100) {
            progress += 1;
          }
          break;
        }
        // State 10: play.
        case 10: 
        {
          // Taken before updateLevel, which may start or end a scene this frame.
          boolean inScene = scene >= 0;
          updateLevel();
          // The map and objects are drawn viewOffsetY pixels lower, and the origin is restored for
          // the HUD.
          graphics.translate(0, viewOffsetY);
          drawLevel(graphics);
          graphics.translate(0, -viewOffsetY);
          if ((dimmed) && (message == null)) {
            dimmed = false;
          }
          drawStatus(graphics);
          graphics.setClip(0, 0, 176, 220);
          graphics.setColor(0);
          // The banner wipes in: 58 pixels wide at timer 20 and above, 117 at 19, then full width
          // with its text.
          if (bannerTimer > 0)
          {
            if (bannerTimer >= 20) {
              graphics.fillRect(0, viewOffsetY, 58, 18);
            } else if (bannerTimer >= 19) {
              graphics.fillRect(0, viewOffsetY, 117, 18);
            } else {
              graphics.fillRect(0, viewOffsetY, 176, 18);
              drawParagraph(texts[bannerText], 0, 88, 18 + viewOffsetY, Graphics.HCENTER, 1, 23, false, 0);
            }
            bannerTimer -= 1;
          }
          if (showCurtain) {
            drawCurtain();
          }
          if (message != null)
          {
            // Unless mode is 2, dimBackground blacks out the top 44 pixels behind the message and
            // sets dimmed, which clears once the message is gone.
            if ((dimBackground) && (mode != 2))
            {
              fillBand(screen, 0, 0, 44);
              dimmed = true;
            }
            // Lines split on '|' are centred in two rows near the top: one line at y 11, two from
            // y 2.
            int lines = countLines(message, textStart, 36, true);
            drawParagraph(message, textStart, 88, 18 * (2 - lines) / 2 + 2, Graphics.HCENTER, lines, 36, true, 1);
            if ((inScene) && (justPressed(8192))) {
              // Soft key 8192 in a scene runs level updates without drawing until the message
              // clears.
              while (message != null) {
                updateLevel();
              }
            }
          }
          // A scene whose trigger has its scene mode (record word 10) at 0 can be skipped with
          // select or the 4096 soft key.
          if ((sceneTrigger != null) && (sceneTrigger.getVar((short)0x400A) == 0) && (inScene))
          {
            drawSoftKeys(texts[(message == null ? 18 : 25)], texts[27]);
            if (justPressed(20480)) {
              skipScene();
            }
          }
          // Outside scenes, soft key 8192 pauses and soft key 4096 opens the shop.
          if ((justPressed(8192)) && (!inScene))
          {
            stopMusic();
            setState(11);
            break;
          }
          if ((justPressed(4096)) && (!inScene))
          {
            setState(13);
            break;
          }
          // Stage done: drop the level and go to the clear jingle.
          if (stageCleared)
          {
            resetGameState();
            stageCleared = false;
            setState(19);
          }
          break;
        }
        // State 11: the pause menu, whose codes are 8 resume, 10 quit prompt, 11 restart, 7 sound,
        // 2 help and 5 exit; soft key 8192 also resumes.
        case 11: 
          drawOptionMenu(pauseMenu);
          drawSoftKeys(texts[21], texts[19]);
          moveSelection(pauseMenu.length);
          onMenuAction(pauseMenu[selection]);
          returnState = 11;
          if (justPressed(8192)) {
            setState(10);
          }
          break;
        // State 12: restart. While confirmRestart is set it asks; once it is cleared, the next
        // frame reloads the stage from its initial records.
        case 12: 
          if (confirmRestart)
          {
            fillBand(graphics, 0, 0, 220);
            drawParagraph(texts[12], 0, 88, 110, Graphics.HCENTER, 1, 36, false, 1);
            drawSoftKeys(texts[24], texts[22]);
            if (justPressed(4096))
            {
              confirmRestart = false;
              if (level == 8) {
                for (int i = 0; i < GameObject.stateFlags.length; i++) {
                  GameObject.stateFlags[i] = ((byte)(~0x40 & GameObject.stateFlags[i]));
                }
              }
              break;
            }
            if (justPressed(8192))
            {
              confirmRestart = false;
              setState(11);
            }
            break;
          }
          setupLevel(1);
          enterLevel();
          resetTextTimer();
          clearInputs();
          setState(10);
          break;
        // State 13: the shop.
        case 13: 
        {
          // The upper 16 bits hold the values being edited, the lower 16 bits the values before the shop.
          if (Hero.maxLife >> 16 <= 0)
          {
            // Money 200 becomes 200 + (200 << 16), with both halves 200; an upper half of 0 means
            // the values are not yet packed.
            Hero.maxLife += (Hero.maxLife << 16);
            Hero.money += (Hero.money << 16);
            Hero.itemCount += (Hero.itemCount << 16);
            Hero.specialItemCount += (Hero.specialItemCount << 16);
            whipPower += (whipPower << 16);
          }
          fillBand(graphics, 2700083, 0, 220);
          animations[animIds[1]].draw(2, 88, 110, false);
          drawSoftKeys(texts[21], texts[19]);
          Animation hud = animations[animIds[2]];
          hud.draw(31, 88, 20, false);
          // The money shown is the edited upper half.
          int money = Hero.money >> 16;
          hud.draw(1 + money / 100, 93, 20, false);
          hud.draw(1 + money % 100 / 10, 101, 20, false);
          hud.draw(1 + money % 10, 109, 20, false);
          drawParagraph("\u751f\u547d\u4e0a\u9650", 0, 76, 42, Graphics.RIGHT, 1, 4, false, 1);
          // Five empty life slots, one filled for each point above 3, so the limit 8 fills all
          // five.
          for (int i = 0; i < 5; i++) {
            hud.draw(30, 88 + (i << 3), 55, false);
          }
          for (int i = 0; i < (Hero.maxLife >> 16) - 3; i++) {
            hud.draw(29, 88 + (i << 3), 55, false);
          }
          drawParagraph("\u97ad\u5b50\u5a01\u529b", 0, 76, 77, Graphics.RIGHT, 1, 4, false, 1);
          // A stored whip level of 0 to 5 shows as 1 to 6.
          hud.draw(1 + ((whipPower >> 16) + 1) % 10, 101, 90, false);
          hud.draw(27, 88, 125, false);
          int items = Hero.itemCount >> 16;
          hud.draw(1 + items / 100, 93, 125, false);
          hud.draw(1 + items % 100 / 10, 101, 125, false);
          hud.draw(1 + items % 10, 109, 125, false);
          hud.draw(34, 88, 160, false);
          int specialItems = Hero.specialItemCount >> 16;
          hud.draw(1 + specialItems / 100, 93, 160, false);
          hud.draw(1 + specialItems % 100 / 10, 101, 160, false);
          hud.draw(1 + specialItems % 10, 109, 160, false);
          // The cursor arrow points at the life, whip, item and special item rows, at y 54, 89,
          // 124 and 159.
          hud.draw(32, 88 - (selection == 0 ? 6 : 2), 19 + selection * 35 + 35, false);
          if ((selection != 0 || (Hero.maxLife >> 16) - 3 < 5) && (selection != 1 || whipPower >> 16 < 5) || selection == 2 && Hero.itemCount >> 16 >= 50
              || selection == 3 && Hero.specialItemCount >> 16 >= 50) {
            hud.draw(32, 88 + (selection == 0 ? 38 : 28), 19 + selection * 35 + 35, true);
          }
          int change = 0;
          // Up and down move between the four rows with wrap, and left and right give a change of
          // -1 or +1.
          if (justPressed(1))
          {
            message = null;
            selection -= 1;
            if (selection < 0) {
              selection = 3;
            }
          }
          else if (justPressed(2))
          {
            message = null;
            selection += 1;
            if (selection >= 4) {
              selection = 0;
            }
          }
          else if (justPressed(4))
          {
            change = -1;
          }
          else if (justPressed(8))
          {
            change = 1;
          }
          // Soft key 8192 leaves keeping the lower halves, which undoes every change; both ways
          // out save.
          if (justPressed(8192))
          {
            message = null;
            Hero.maxLife &= 0xFFFF;
            Hero.money &= 0xFFFF;
            Hero.itemCount &= 0xFFFF;
            Hero.specialItemCount &= 0xFFFF;
            whipPower &= 0xFFFF;
            saveGame();
            setState(10);
          }
          else if (justPressed(4096))
          {
            // Soft key 4096 accepts the upper halves, and a raised life limit also refills life to
            // it.
            message = null;
            if (Hero.maxLife >> 16 > (Hero.maxLife & 0xFFFF)) {
              hero.life = (Hero.maxLife >> 16);
            }
            Hero.maxLife >>= 16;
            Hero.money >>= 16;
            Hero.itemCount >>= 16;
            Hero.specialItemCount >>= 16;
            whipPower >>= 16;
            saveGame();
            setState(10);
          }
          if (change != 0)
          {
            message = null;
            switch (selection)
            {
            case 0: 
              // Life limit goes up to 8 and never below its value on entry. Raising it from m
              // costs 5 * (m - 2), so 3 to 4 costs 5 and 4 to 5 costs 10; lowering refunds the
              // same amount.
              if (((Hero.maxLife >> 16) + change >= (Hero.maxLife & 0xFFFF)) && ((Hero.maxLife >> 16) + change <= 8)
                  && ((Hero.money >> 16) - change * 5 * ((Hero.maxLife >> 16) - 3 + 1) >= 0))
              {
                Hero.maxLife += change << 16;
                Hero.money -= change * 5 * ((Hero.maxLife >> 16) - (change > 0 ? 3 : 2)) << 16;
              }
              break;
            case 1: 
              // Whip goes up to 5 at 5 money a level, never below its entry value.
              if (((whipPower >> 16) + change >= (whipPower & 0xFFFF)) && ((whipPower >> 16) + change <= 5)
                  && ((Hero.money >> 16) - change * 5 >= 0))
              {
                whipPower += change << 16;
                Hero.money -= change * 5 << 16;
              }
              break;
            case 2: 
              // Items cost 5 each and special items 30 each; neither can drop below the count on
              // entry.
              if (((Hero.itemCount >> 16) + change >= (Hero.itemCount & 0xFFFF)) && ((Hero.money >> 16) - change * 5 >= 0))
              {
                Hero.itemCount += change << 16;
                Hero.money -= change * 5 << 16;
              }
              break;
            case 3: 
              if (((Hero.specialItemCount >> 16) + change >= (Hero.specialItemCount & 0xFFFF)) && ((Hero.money >> 16) - change * 30 >= 0))
              {
                Hero.specialItemCount += change << 16;
                Hero.money -= change * 30 << 16;
              }
              break;
            default: 
              break;
            }
          }
          if (message != null) {
            drawParagraph(message, 0, 88, 22, Graphics.HCENTER, 1, 5, false, 1);
          }
          break;
        }
        // State 16: the story dialog.
        case 16: 
          fillBand(graphics, 0, 0, 220);
          drawDialog(1);
          if (justPressed(20480))
          {
            // Confirm shows the next page of the same text while there is one.
            if (nextTextStart > 0)
            {
              textTick = 0;
              textStart = nextTextStart;
              break;
            }
            // Otherwise it takes the next (style, text) pair; after the last pair, confirm moves
            // on to the next stage.
            dialogIndex += 1;
            textStart = 0;
            int pos = dialogIndex * 2;
            if ((dialogIndex < dialogScript.length / 2) && (dialogScript[pos] >= 0))
            {
              textTick = 0;
              messageStyle = dialogScript[pos];
              byte textIndex = dialogScript[(pos + 1)];
              // A text index past the end of dialogTexts keeps the previous message.
              if ((dialogTexts != null) && (textIndex < dialogTexts.length)) {
                message = dialogTexts[textIndex];
              }
              break;
            }
            if (dialogIndex >= dialogScript.length / 2)
            {
              textTick = 0;
              nextStage();
            }
          }
          break;
        // State 17: loads the story one loadStoryStep per frame, then runs it as a dialog; with no
        // story the next stage follows at once.
        case 17: 
        {
          if (storyId < 0)
          {
            nextStage();
            break;
          }
          if (loadStoryStep(storyId) >= 100)
          {
            progress = 0;
            startDialog();
            setState(16);
            break;
          }
          fillBand(graphics, 0, 0, 220);
          graphics.setColor(5592405);
          graphics.drawLine(0, 198, 176, 198);
          graphics.setColor(16777215);
          graphics.drawLine(0, 198, 176 * progress / 100, 198);
          break;
        }
        // State 18: options, with a single sound entry.
        case 18: 
        {
          fillBand(graphics, 0, 0, 220);
          drawMenu(optionsMenu);
          drawSoftKeys(texts[21], texts[26]);
          moveSelection(1);
          if (justPressed(20480))
          {
            // The title music stops, or starts again, at once.
            soundOn = !soundOn;
            stopMusic();
            playMusic(0);
            break;
          }
          if (justPressed(8192)) {
            setState(7);
          }
          break;
        }
        case 19: 
          // The clear jingle started with this state; the story, if any, follows.
          setState(17);
          break;
        // State 22: three help pages turned with left and right, wrapping; back returns to
        // returnState.
        case 22: 
        {
          fillBand(graphics, 0, 0, 220);
          switch (helpPage)
          {
          case 0: 
            drawParagraph(texts[61], 0, 88, 11, Graphics.HCENTER, 14, 23, true, 1);
            break;
          case 1: 
            drawParagraph(texts[62], 0, 88, 11, Graphics.HCENTER, 14, 23, true, 1);
            break;
          case 2: 
            drawParagraph(texts[63], 0, 88, 11, Graphics.HCENTER, 14, 23, true, 1);
            break;
          default: 
            break;
          }
          drawParagraph("<" + (helpPage + 1) + " / 3" + ">", 0, 88, 204, Graphics.HCENTER, 1, 23, false, 1);
          drawSoftKeys(texts[21], texts[18]);
          if (justPressed(8192))
          {
            helpPage = 0;
            setState(returnState);
            break;
          }
          if (justPressed(4))
          {
            // (page + 2) % 3 steps back one page with wrap, so 0 goes to 2.
            helpPage = ((helpPage + 2) % 3);
            break;
          }
          if (justPressed(8)) {
            helpPage = ((helpPage + 1) % 3);
          }
          break;
        }
        // State 24: continue after losing. A continue costs 5 money and restores the last
        // checkpoint taken by snapshotObjects rather than the stage start.
        case 24: 
        {
          fillBand(graphics, 0, 0, 220);
          if (Hero.money - 5 >= 0)
          {
            int lines = countLines(texts[36], textStart, 7, true);
            drawParagraph(texts[36], 0, 88, 36, Graphics.HCENTER, lines, 24, true, 1);
            // In mode 1 the notice texts[42] replaces texts[40] from the fourth continue on.
            drawParagraph(texts[(mode == 1) && (continuesUsed + 1 >= 4) ? 42 : 40], 0, 88, 110, Graphics.HCENTER, 20, 20, false, 1);
            drawSoftKeys(texts[24], texts[22]);
            if (justPressed(20480))
            {
              Hero.money -= 5;
              continuesUsed += 1;
              setupLevel(0);
              if (level == 8) {
                for (int i = 0; i < GameObject.stateFlags.length; i++) {
                  GameObject.stateFlags[i] = ((byte)(~0x40 & GameObject.stateFlags[i]));
                }
              }
              enterLevel();
              resetTextTimer();
              clearInputs();
              setState(10);
              break;
            }
            // Declining drops the level and returns to the title.
            if (justPressed(8192))
            {
              resetGameState();
              releaseSprites();
              setState(7);
            }
            break;
          }
          // Without 5 money only the way back to the title is offered.
          int lines = countLines(texts[37], textStart, 7, true);
          drawParagraph(texts[37], 0, 88, 36, Graphics.HCENTER, lines, 24, true, 1);
          drawSoftKeys(texts[18], texts[22]);
          if (justPressed(20480))
          {
            resetGameState();
            releaseSprites();
            setState(7);
          }
          break;
        }
        // State 26: the ending picture, with its text blinking 4 frames on and 4 off; any key
        // returns to the title.
        case 26: 
          if (frame == 1)
          {
            drawEndingBackground();
            playMusic(0);
          }
          graphics.setClip(0, 0, 176, 220);
          graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
          if (frame % 8 >= 4) {
            drawParagraph(texts[43], 0, 88, 184, Graphics.HCENTER, 3, 28, false, 0);
          }
          if (anyPressed()) {
            setState(7);
          }
          break;
        // State 27: confirm quitting from the pause menu to the title.
        case 27: 
        {
          fillBand(graphics, 0, 0, 220);
          drawParagraph(texts[35], 0, 88, 92, Graphics.HCENTER, 1, 36, false, 1);
          drawSoftKeys(texts[24], texts[22]);
          if (justPressed(20480))
          {
            resetGameState();
            releaseSprites();
            setState(7);
            break;
          }
          if (justPressed(8192)) {
            setState(11);
          }
          break;
        }
        // State 28: confirm overwriting the save when starting a new game.
        case 28: 
        {
          fillBand(graphics, 0, 0, 220);
          drawParagraph(texts[78], 0, 88, 110, Graphics.HCENTER, 20, 23, false, 0);
          drawSoftKeys(texts[24], texts[22]);
          if (justPressed(20480))
          {
            try
            {
              // Deletes record 1 and starts from new-game values; the menu action has already set
              // stage 0.
              recordStore = RecordStore.openRecordStore("r", false);
              recordStore.deleteRecord(1);
              recordStore.closeRecordStore();
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
            }
            Hero.money = 200;
            Hero.maxLife = 3;
            Hero.itemCount = 0;
            Hero.specialItemCount = 0;
            whipPower = 0;
            unlockedStages = 1;
            savedStage = 0;
            setState(9);
            saveGame();
            break;
          }
          if (justPressed(8192)) {
            // Backing out returns to the screen that opened the prompt.
            setState(returnState);
          }
          break;
        }
        default: 
          break;
        }
      }
      catch (Exception ex) {}
      painting = false;
    }
  }

  private static void startDialog()
  {
    // Shows the first (style, text) pair; state 16 advances from there.
    messageStyle = dialogScript[0];
    if (dialogTexts != null) {
      message = dialogTexts[dialogScript[1]];
    }
    textTick = 0;
    dialogIndex = 0;
    textStart = 0;
  }

  private static void drawCurtain()
  {
    // The size changes before drawing, growing 2 a frame until past 8 and then shrinking 1 a
    // frame; at 0 the curtain stays only while a scene runs.
    if (curtainDirection == 1)
    {
      curtainSize -= 1;
      if (curtainSize < 0)
      {
        curtainSize = 0;
        showCurtain = scene >= 0;
      }
    }
    else if (curtainDirection == -1)
    {
      curtainSize += 2;
      if (curtainSize > 8) {
        curtainDirection = 1;
      }
    }
    else
    {
      curtainSize = 0;
    }
    // Band heights for size 0 to 8: top 44 to 111 and bottom 22 to 111, so at 8 the bands meet and
    // cover all 220 rows.
    int size = curtainSize > 8 ? 8 : curtainSize;
    int topHeight = 44 + size * 67 / 8;
    int bottomHeight = 22 + size * 89 / 8;
    screen.setClip(0, 0, 176, 220);
    screen.setColor(64, 0, 64);
    screen.fillRect(0, 0, 176, topHeight);
    screen.fillRect(0, 220 - bottomHeight, 176, bottomHeight);
    // Edge lines are drawn only while the bands are apart.
    if (size != 8)
    {
      screen.setColor(4276545);
      screen.drawRect(0, 0, 176, topHeight);
      screen.drawRect(1, 1, 175, topHeight - 1);
      screen.setColor(6974058);
      screen.drawRect(0, 220 - bottomHeight, 176, bottomHeight);
      screen.drawRect(1, 220 - bottomHeight - 1, 175, bottomHeight - 1);
    }
  }

  private static void fillBand(Graphics graphics, int color, int y, int height)
  {
    // The clip is left set to the band, so later drawing must set its own.
    graphics.setClip(0, y, 176, height);
    graphics.setColor(color);
    graphics.fillRect(0, y, 176, height);
  }

  private static void drawEndingBackground()
    throws Exception
  {
    // Draws the splash shifted 96 pixels up.
    if (splashImage != null) {
      bufferGraphics.drawImage(splashImage, 0, -96, Graphics.TOP | Graphics.LEFT);
    }
  }

  // Draws a gradient line out of the bar colours, forwards then backwards.
  private static void drawBars(int y, int x)
  {
    // The line is 176 pixels long from x, so x 15 runs to 190 and x -15 starts off-screen.
    int lineX = x;
    screen.setClip(0, 0, 176, 220);
    for (int i = 0; i < barColors.length; i++)
    {
      screen.setColor(barColors[i]);
      screen.drawLine(lineX, y, lineX + barWidths[i] - 1, y);
      lineX += barWidths[i];
    }
    for (int i = barColors.length - 1; i >= 0; i--)
    {
      screen.setColor(barColors[i]);
      screen.drawLine(lineX, y, lineX + barWidths[i] - 1, y);
      lineX += barWidths[i];
    }
  }

  public static int randomInt(int min, int max)
  {
    // Inclusive on both ends: randomInt(0, 7) takes a value modulo 8.
    return Math.abs(random.nextInt()) % (max - min + 1) + min;
  }

  private static void setStream(DataInputStream next)
    throws Exception
  {
    // offsets belong to the stream being closed, so they are dropped with it.
    if (input != null)
    {
      offsets = null;
      input.close();
    }
    input = next;
  }

  // Reads the entry table at the start of a resource file.
  private static void readOffsets()
    throws Exception
  {
    // Table format: a 16-bit count, then one 32-bit end offset per entry, so 3 entries take 2 + 12
    // bytes; streamPos and loadIndex restart so loaders count from the first entry.
    streamPos = 0;
    loadIndex = 0;
    entryCount = readShort();
    offsets = new int[entryCount + 1];
    offsets[0] = 0;
    for (int i = 1; i < entryCount + 1; i++) {
      offsets[i] = readInt();
    }
  }

  private static void skipBytes(long count)
    throws Exception
  {
    input.skip(count);
  }

  public static byte readByte()
    throws Exception
  {
    return input.readByte();
  }

  public static void readBytes(byte[] target)
    throws Exception
  {
    input.readFully(target);
  }

  public static short readShort()
    throws Exception
  {
    return input.readShort();
  }

  public static short makeShort(byte high, byte low)
  {
    // low is masked so a negative byte does not sign-extend into the high byte: 0x12 and 0xF0 give
    // 0x12F0.
    return (short)(high << 8 | low & 0xFF);
  }

  public static int readInt()
    throws Exception
  {
    return input.readInt();
  }

  private static int readIntAt(byte[] data, int pos)
  {
    // Big-endian, matching writeIntAt and the int order of DataInputStream.
    return (data[(pos++)] & 0xFF) << 24 | (data[(pos++)] & 0xFF) << 16 | (data[(pos++)] & 0xFF) << 8 | data[pos] & 0xFF;
  }

  private static void writeIntAt(byte[] data, int pos, int value)
  {
    data[(pos++)] = ((byte)(0xFF & value >> 24));
    data[(pos++)] = ((byte)(0xFF & value >> 16));
    data[(pos++)] = ((byte)(0xFF & value >> 8));
    data[pos] = ((byte)(0xFF & value));
  }

  private static String[] loadStrings(int entry)
    throws Exception
  {
    // An entry of /t is a 16-bit count, then that many UTF strings; opening /t closes any other
    // stream still open.
    setStream(new DataInputStream("".getClass().getResourceAsStream("/t")));
    readOffsets();
    skipBytes(offsets[entry]);
    short count = readShort();
    String[] result = new String[count];
    for (int i = 0; i < count; i++) {
      result[i] = input.readUTF();
    }
    setStream(null);
    return result;
  }

  private static void initResources()
    throws Exception
  {
    System.gc();
    random = new Random();
    System.gc();
    texts = loadStrings(0);
    System.gc();
    String version = CMidlet.instance.getAppProperty("MIDlet-Version");
    String about = texts[32];
    // Puts the MIDlet-Version property into texts[32] after a fixed label: the text keeps the bar
    // and the three label characters, inserts the version and resumes at the next bar.
    int start = about.indexOf("|\u7248\u672c\u53f7");
    int end = about.indexOf('|', start + 1);
    texts[32] = about.substring(0, start + 4) + version + about.substring(end);
    setStream(null);
    System.gc();
  }

  private static int loadStep()
  {
    try
    {
      // Frames 0 to 4 only advance the counter, so the logo shows before any reading.
      if (progress < 5)
      {
        progress += 1;
      }
      else if (progress < 7)
      {
        // /c holds the counts, a map id and a resource mask per stage, per-type animation, data
        // and flag bytes, then three tables of big-endian shorts.
        setStream(new DataInputStream("".getClass().getResourceAsStream("/c")));
        resourceCount = readByte();
        sharedCount = readByte();
        stageCount = readByte();
        stageMapIds = new byte[stageCount];
        stageResourceMasks = new int[stageCount];
        readBytes(stageMapIds);
        for (int i = 0; i < stageCount; i++) {
          stageResourceMasks[i] = readInt();
        }
        byte typeCount = readByte();
        animIds = new byte[typeCount];
        typeData = new byte[typeCount];
        typeFlags = new byte[typeCount];
        readBytes(animIds);
        readBytes(typeData);
        readBytes(typeFlags);
        for (int i = 0; i < 33; i++) {
          lookupTable[i] = makeShort(readByte(), readByte());
        }
        for (int i = 0; i < 65; i++) {
          lookupTableX[i] = makeShort(readByte(), readByte());
        }
        for (int i = 0; i < 65; i++) {
          lookupTableY[i] = makeShort(readByte(), readByte());
        }
        setStream(null);
        progress = 7;
      }
      else if (progress < 8)
      {
        // Save values are read before anything depends on them.
        loadGame();
        progress = 8;
      }
      else if (progress < 9)
      {
        images = new Image[resourceCount];
        sheets = new SpriteSheet[resourceCount];
        setStream(new DataInputStream("".getClass().getResourceAsStream("/ia")));
        progress = 9;
      }
      else if (progress < 10)
      {
        readOffsets();
        progress = 10;
      }
      else if (progress < 60)
      {
        // One sprite per frame. Adding (60 - progress) / remaining entries lands on 60 with the
        // last entry: with 3 entries from 10, 10 + 16 = 26, + 17 = 43, + 17 = 60.
        loadSprite(loadIndex, loadIndex);
        progress += (60 - progress) / (entryCount - loadIndex++);
      }
      else if (progress < 61)
      {
        setStream(null);
        progress = 61;
      }
      else if (progress < 62)
      {
        animations = new Animation[resourceCount];
        setStream(new DataInputStream("".getClass().getResourceAsStream("/aa")));
        progress = 62;
      }
      else if (progress < 63)
      {
        readOffsets();
        progress = 63;
      }
      else if (progress < 90)
      {
        // Same scheme for animations, up to 90.
        animations[loadIndex] = new Animation();
        animations[loadIndex].load();
        progress += (90 - progress) / (entryCount - loadIndex++);
      }
      else if (progress < 91)
      {
        setStream(null);
        progress = 91;
        loadIndex = 0;
      }
      else if (progress < 100)
      {
        releaseSprite(loadIndex, false);
        progress += (100 - progress) / (entryCount - loadIndex++);
      }
      System.gc();
    }
    catch (Exception ex) {}
    // An exception leaves progress where it was, so the same phase runs again on the next call.
    return progress;
  }

  private static int loadStageStep(int stage)
  {
    try
    {
      // Phases by progress: reset, stage sprites from /ib, stage animations from /ab, map layers
      // from /m, tile sheets from /l, records and scenes from /s, then dialog texts.
      if (progress < 1)
      {
        resetGameState();
        if (sharedCount == resourceCount) {
          progress = 33;
        }
        progress = 1;
      }
      else if (progress < 2)
      {
        setStream(new DataInputStream("".getClass().getResourceAsStream("/ib")));
        progress = 2;
      }
      else if (progress < 3)
      {
        readOffsets();
        progress = 3;
      }
      else if (progress < 20)
      {
        // Entry n of /ib is resource n + sharedCount and is read only when that bit of the stage's
        // mask is set, skipping unwanted entries via streamPos; with sharedCount 10, entry 2 is
        // resource 12 and needs bit 12.
        int resource = loadIndex + sharedCount;
        if ((stageResourceMasks[level] & 1 << resource) != 0)
        {
          skipBytes(offsets[loadIndex] - streamPos);
          loadSprite(resource, loadIndex);
          streamPos = offsets[(loadIndex + 1)];
        }
        progress += (20 - progress) / (entryCount - loadIndex++);
      }
      else if (progress < 21)
      {
        setStream(null);
        progress = 21;
      }
      else if (progress < 22)
      {
        setStream(new DataInputStream("".getClass().getResourceAsStream("/ab")));
        readOffsets();
        progress = 22;
      }
      else if (progress < 32)
      {
        int resource = loadIndex + sharedCount;
        if ((stageResourceMasks[level] & 1 << resource) != 0)
        {
          skipBytes(offsets[loadIndex] - streamPos);
          animations[resource] = new Animation();
          animations[resource].load();
          streamPos = offsets[(loadIndex + 1)];
        }
        progress += (32 - progress) / (entryCount - loadIndex++);
      }
      else if (progress < 33)
      {
        setStream(null);
        progress = 33;
      }
      else if (progress < 34)
      {
        // Seeks straight to this stage's map.
        setStream(new DataInputStream("".getClass().getResourceAsStream("/m")));
        readOffsets();
        skipBytes(offsets[stageMapIds[stage]]);
        progress = 34;
      }
      else if (progress < 35)
      {
        // Map header: one byte not used here, then the layer count.
        readByte();
        layerCount = readByte();
        layerCols = new int[layerCount];
        layerRows = new int[layerCount];
        layerWidth = new int[layerCount];
        layerHeight = new int[layerCount];
        layerTiles = new byte[layerCount][];
        layerTileColumns = new int[layerCount];
        layerSheetIds = new int[layerCount];
        progress = 35;
        loadIndex = 0;
      }
      else if (progress < 40)
      {
        // Per layer: its sheet entry, columns and rows, fields this loader skips, then one tile
        // byte per cell, row by row; sizes in pixels are 16 per tile.
        int layer = loadIndex;
        layerSheetIds[layer] = readByte();
        layerCols[layer] = readShort();
        layerRows[layer] = readShort();
        readByte();
        readByte();
        readByte();
        readShort();
        readShort();
        readByte();
        readShort();
        readShort();
        layerWidth[layer] = (layerCols[layer] * 16);
        layerHeight[layer] = (layerRows[layer] * 16);
        int size = layerCols[layer] * layerRows[layer];
        layerTiles[layer] = new byte[size];
        readBytes(layerTiles[layer]);
        progress += (40 - progress) / (layerCount - loadIndex++);
      }
      else if (progress < 41)
      {
        setStream(null);
        progress = 41;
      }
      else if (progress < 42)
      {
        // Layer 2 is never drawn; here -1 becomes 0 and 3 becomes 10.
        for (int i = 0; i < layerTiles[2].length; i++) {
          if (layerTiles[2][i] == -1) {
            layerTiles[2][i] = 0;
          } else if (layerTiles[2][i] == 3) {
            layerTiles[2][i] = 10;
          }
        }
        useSheets = true;
        if (useSheets)
        {
          layerSheets = new SpriteSheet[layerCount];
        }
        else
        {
          layerImageData = new byte[layerCount][];
          layerImages = new Image[layerCount];
        }
        progress = 42;
      }
      else if (progress < 43)
      {
        setStream(new DataInputStream("".getClass().getResourceAsStream("/l")));
        readOffsets();
        progress = 43;
      }
      else if (progress < 61)
      {
        int layer;
        // Layer 2 gets no sheet. A layer sharing its sheet id with an earlier layer reuses that
        // sheet instead of reading it again.
        if ((layer = loadIndex) != 2) {
          if (useSheets)
          {
            int first;
            if ((first = firstSameSheet(layer)) == layer)
            {
              int entry = layerSheetIds[layer];
              skipBytes(offsets[entry] - streamPos);
              layerSheets[layer] = new SpriteSheet();
              layerSheets[layer].load();
              streamPos = offsets[(entry + 1)];
            }
            else
            {
              layerSheets[layer] = layerSheets[first];
            }
          }
          else
          {
            int first;
            if ((first = firstSameSheet(layer)) == layer)
            {
              int entry = layerSheetIds[layer];
              skipBytes(offsets[entry] - streamPos);
              layerImageData[layer] = new byte[offsets[(entry + 1)] - offsets[entry]];
              readBytes(layerImageData[layer]);
              streamPos = offsets[(entry + 1)];
              System.gc();
            }
          }
        }
        progress += (61 - progress) / (layerCount - loadIndex++);
      }
      else if (progress < 62)
      {
        setStream(null);
        progress = 62;
        loadIndex = 0;
      }
      else if (progress < 65)
      {
        int layer;
        if ((layer = loadIndex) != 2) {
          if (useSheets)
          {
            // Sheets need no second pass; plain images are made from their bytes below.
          }
          else if (layerImageData[layer] != null)
          {
            layerImages[layer] = Image.createImage(layerImageData[layer], 0, layerImageData[layer].length);
            layerTileColumns[layer] = (layerImages[layer].getWidth() / 16);
            layerImageData[layer] = null;
          }
          else
          {
            int first = firstSameSheet(layer);
            layerImages[layer] = layerImages[first];
            layerTileColumns[layer] = layerTileColumns[first];
          }
        }
        progress += (65 - progress) / (layerCount - loadIndex++);
      }
      else if (progress < 66)
      {
        // The /s entry for this stage: a header, the records, the player record, the scenes, then
        // the string and story entries.
        setStream(new DataInputStream("".getClass().getResourceAsStream("/s")));
        readOffsets();
        skipBytes(offsets[stage]);
        progress = 66;
      }
      else if (progress < 70)
      {
        // Header: three values skipped, the record count, then the record data size in bytes.
        readInt();
        readShort();
        readShort();
        recordCount = readShort();
        recordStart = new short[recordCount];
        recordObject = new short[recordCount];
        recordMask = new long[recordCount];
        recordData = new short[readShort() / 2];
        progress = 70;
      }
      else if (progress < 77)
      {
        // Each record is a length byte plus 10 words: with a first byte of 2, the first record
        // fills words 0 to 11 and the next starts at 12.
        short byteOffset = 0;
        for (int i = 0; i < recordCount; i++)
        {
          int start = byteOffset / 2;
          recordStart[i] = ((short)start);
          int length = readByte() + 10;
          for (int j = 0; j < length; j++) {
            recordData[(start + j)] = readShort();
          }
          byteOffset += length * 2;
        }
        playerRecord = readShort();
        progress = 77;
      }
      else if (progress < 80)
      {
        // Each scene gives its length in frames and its actor count, then per actor a record index
        // and a step count with 8 bytes per step.
        sceneCount = readByte();
        sceneLength = new short[sceneCount];
        sceneActorCount = new byte[sceneCount];
        sceneActors = new short[sceneCount][];
        sceneData = new byte[sceneCount][][];
        for (int i = 0; i < sceneCount; i++)
        {
          sceneLength[i] = readShort();
          byte actors = readByte();
          sceneActorCount[i] = actors;
          sceneActors[i] = new short[actors];
          sceneData[i] = new byte[actors][];
          for (int j = 0; j < actors; j++)
          {
            sceneActors[i][j] = readShort();
            byte steps = readByte();
            sceneData[i][j] = new byte[steps * 8];
            readBytes(sceneData[i][j]);
          }
        }
        progress = 80;
      }
      else if (progress < 81)
      {
        progress = 81;
      }
      else if (progress < 82)
      {
        // loadIndex now holds the stage's string entry, negative for none.
        loadIndex = readByte();
        storyId = readByte();
        setStream(null);
        progress = 82;
      }
      else if (progress < 86)
      {
        if (loadIndex >= 0) {
          dialogTexts = loadStrings(loadIndex);
        }
        progress = 86;
      }
      else if (progress < 88)
      {
        // Keeps the records as loaded, for restarts.
        System.arraycopy(recordData, 0, initialRecordData, 0, recordData.length);
        progress = 88;
      }
      else if (progress < 100)
      {
        releaseSprites();
        progress = 100;
      }
      System.gc();
    }
    catch (Exception ex) {}
    return progress;
  }

  private static void releaseSprites()
  {
    for (int i = 0; i < resourceCount; i++) {
      releaseSprite(i, false);
    }
  }

  private static void resetGameState()
  {
    // Drops the level, scene and dialog data and every stage-only resource, index sharedCount and
    // up; shared resources stay.
    clearLayers();
    cameraX = 0;
    cameraY = 0;
    Hero.hurtTimer = 0;
    recordData = null;
    recordStart = null;
    recordObject = null;
    recordMask = null;
    sceneLength = null;
    sceneActorCount = null;
    sceneActors = null;
    sceneData = null;
    scene = -1;
    sceneFrame = -1;
    sceneRecord = -1;
    showCurtain = false;
    dialogTexts = null;
    message = null;
    dialogScript = null;
    portrait = null;
    SpriteSheet.cache = null;
    for (int i = resourceCount - 1; i >= 0; i--) {
      releaseSprite(i, true);
    }
    System.gc();
    releaseSprites();
  }

  private static void releaseSprite(int index, boolean dropStageData)
  {
    // Entries without an animation are skipped; only stage entries are dropped, and only when
    // asked.
    if (animations[index] == null) {
      return;
    }
    if (dropStageData && (index >= sharedCount))
    {
      animations[index] = null;
      sheets[index] = null;
      images[index] = null;
    }
  }

  private static int loadStoryStep(int id)
  {
    try
    {
      // Phases: drop the level, read the script from /st, load its texts, then report 100.
      if (progress < 1)
      {
        resetGameState();
        progress = 1;
      }
      else if (progress < 50)
      {
        setStream(new DataInputStream("".getClass().getResourceAsStream("/st")));
        readOffsets();
        skipBytes(offsets[id]);
        // Entry layout: a string table entry, a pair count, then two bytes per pair.
        loadIndex = readByte();
        dialogScript = new byte[readShort() << 1];
        readBytes(dialogScript);
        setStream(null);
        progress = 50;
      }
      else if (progress < 88)
      {
        dialogTexts = loadStrings(loadIndex);
        progress = 88;
      }
      else if (progress < 100)
      {
        progress = 100;
      }
    }
    catch (Exception ex) {}
    return progress;
  }

  private static void loadSprite(int index, int entry)
    throws Exception
  {
    // Each entry starts with a flag byte: nonzero means a sprite sheet follows in the stream, zero
    // means the rest of the entry is an encoded image, so a 500-byte entry gives 499 image bytes.
    if (readByte() != 0)
    {
      sheets[index] = new SpriteSheet();
      sheets[index].load();
      return;
    }
    byte[] data = new byte[offsets[(entry + 1)] - offsets[entry] - 1];
    readBytes(data);
    images[index] = Image.createImage(data, 0, data.length);
  }

  private static void clearInputs()
  {
    // Clears held, pressed and double-tap state along with the raw key state.
    keysHeld = 0;
    keysPressed = 0;
    keysDoubleTapped = 0;
    lastPressed = 0;
    pressTicks = 0;
    keyState = 0;
    for (int i = 0; i < 6; i++) {
      comboBuffer[i] = 0;
    }
  }

  // Keys newly pressed this frame; the same key pressed again within 4 frames counts as a double tap.
  private static void updateInput()
  {
    // A bit counts as pressed when it is down now and was not down at the last paint.
    keysPressed = ~keysHeld & keyState;
    keysHeld = keyState;
    pressTicks += 1;
    if (keysPressed != 0)
    {
      // A second press of the same mask counts while pressTicks is below 4: pressed on frame n and
      // again on n + 3 is a double tap, on n + 4 it is not. Clearing lastPressed makes a third
      // press start over.
      if ((lastPressed != 0) && (pressTicks < 4) && (lastPressed == keysPressed))
      {
        keysDoubleTapped = keysPressed;
        lastPressed = 0;
        return;
      }
      pressTicks = 0;
      keysDoubleTapped = 0;
      lastPressed = keysPressed;
      return;
    }
    // A double tap lasts a single frame.
    if (keysDoubleTapped != 0) {
      keysDoubleTapped = 0;
    }
  }

  public static boolean isDown(int mask)
  {
    return (keysHeld & mask) != 0;
  }

  private static boolean anyPressed()
  {
    return keysPressed != 0;
  }

  public static boolean justPressed(int mask)
  {
    return (keysPressed & mask) != 0;
  }

  public final void keyPressed(int keyCode)
  {
    keyState |= keyMask(keyCode);
  }

  public final void keyReleased(int keyCode)
  {
    keyState &= ~keyMask(keyCode);
  }

  private static int keyMask(int key)
  {
    // Masks: 1 up, 2 down, 4 left, 8 right, 16384 fire, 4096 and 8192 the soft keys, and single
    // bits for the other number keys, star and pound.
    switch (key)
    {
    case -11: 
    case -7: 
    case 22: 
      // Code -11 does nothing during play.
      if ((key == -11) && (state == 10)) {
        return 0;
      }
      return 8192;
    case -6: 
    case 21: 
      return 4096;
    case -5: 
    case 20: 
    case KEY_NUM5: 
      return 16384;
    case -4: 
    case 5: 
    case KEY_NUM6: 
      return 8;
    case -3: 
    case 2: 
    case KEY_NUM4: 
      return 4;
    case -2: 
    case 6: 
    case KEY_NUM8: 
      return 2;
    case -1: 
    case 1: 
    case KEY_NUM2: 
      return 1;
    case KEY_POUND: 
      return 2048;
    case KEY_STAR: 
      return 1024;
    case KEY_NUM0: 
      return 16;
    case KEY_NUM1: 
      return 32;
    case KEY_NUM3: 
      return 64;
    case KEY_NUM7: 
      return 256;
    case KEY_NUM9: 
      return 512;
    default: 
      return 0;
    }
  }

  private static void resetObjects()
  {
    // Puts all 39 slots on the free list in order with 0 first and empties the active list; slot
    // -1 marks each object as unused.
    activeCount = 0;
    for (int i = 0; i < 39; i++)
    {
      nextObject[i] = i + 1;
      prevObject[i] = i - 1;
      objects[i].slot = -1;
    }
    prevObject[0] = -1;
    nextObject[38] = -1;
    firstActive = -1;
    firstFree = 0;
  }

  private static void enterLevel()
  {
    GameObject.resetStatics();
    // The play view starts 16 pixels down, with no banner, hurt flash, message, scene or curtain.
    viewOffsetY = 16;
    bannerTimer = 0;
    Hero.hurtTimer = 0;
    stageCleared = false;
    message = null;
    scene = -1;
    sceneFrame = -1;
    sceneRecord = -1;
    sceneTrigger = null;
    showCurtain = false;
    curtainDirection = 0;
    // Each record loses any object link and gets its cell mask from its rectangle.
    for (int i = 0; i < recordCount; i++)
    {
      recordObject[i] = -1;
      getRecordRect(i, GameObject.tempRect);
      recordMask[i] = cellMask(GameObject.tempRect);
    }
    backgroundOn = true;
    // The player record is spawned first, so it takes slot 0, the Hero; the camera then snaps, the
    // tile buffer is drawn in full and one update runs so objects in view exist before the first
    // paint.
    spawnObject(playerRecord, true);
    hero.activate();
    updateCamera(false);
    updateView(cameraX, cameraY, true);
    tick = 0;
    updateLevel();
    System.gc();
  }

  public static void snapshotObjects()
  {
    // Checkpoint for continues: each active object first writes its kept flag bits (mask
    // 0x300000FF) through setVar, then the whole record array is copied.
    for (int i = firstActive; i >= 0; i = nextObject[i])
    {
      objects[i].clearFlags(0x80000002);
      objects[i].setVar((short)0x4001, objects[i].flags & 0x300000FF);
    }
    System.arraycopy(recordData, 0, savedRecordData, 0, recordData.length);
  }

  private static void setupLevel(int source)
  {
    // Source 0 restores the checkpoint for a continue; any other value restarts from the stage as
    // loaded, resets continues and the timer, rereads the saved stats and takes a new checkpoint.
    resetObjects();
    if (source == 0)
    {
      System.arraycopy(savedRecordData, 0, recordData, 0, recordData.length);
      return;
    }
    System.arraycopy(initialRecordData, 0, recordData, 0, recordData.length);
    continuesUsed = 0;
    timeBase = System.currentTimeMillis();
    try
    {
      loadGame();
    }
    catch (Exception ex) {}
    snapshotObjects();
  }

  private static void updateLevel()
  {
    tick += 1;
    // Records whose cells miss the view's cells are rejected before the exact rectangle test.
    long viewMask = cellMask(viewRect);
    for (int i = recordCount - 1; i >= 0; i--)
    {
      short recordFlags = recordData[1 + recordStart[i]];
      // Flag 4 keeps a record live wherever it is.
      boolean visible = (recordFlags & 4) == 4 || (recordMask[i] & viewMask) != 0L && intersects(viewRect, getRecordRect(i, GameObject.tempRect));
      short objectIndex = recordObject[i];
      if (visible)
      {
        // recordFlags is a short, so the int mask tests bit 3 and the sign bit 15; a visible
        // record with neither is left as it is.
        if ((recordFlags & 0x80000008) == 0) {
          continue;
        }
        GameObject spawned;
        if (objectIndex < 0 && (spawned = spawnObject(i, false)) != null) {
          spawned.activate();
        }
      }
      if (!visible)
      {
        GameObject removed;
        // Records out of view give their object back to the pool.
        if (objectIndex >= 0 && (removed = removeObject(objectIndex)) != null) {
          removed.onRelease();
        }
        // An off-screen record with both 0x10 and 2 set loses 2. Index 0x4001 is 0x4000 | 1, which
        // setRecordValue routes to the record's word 1, its flags.
        if ((recordFlags & 0x12) == 0x12) {
          setRecordValue(i, (short)0x4001, recordFlags & ~2);
        }
      }
    }
    boolean sceneRunning = sceneFrame >= 0 && scene >= 0;
    // Scene actors run their script in place of the usual update; other objects may become the
    // collider, may push their bounds into their record (type flag 4), and then run lateUpdate.
    for (int i = firstActive; i >= 0; i = iterNext)
    {
      iterNext = nextObject[i];
      GameObject obj = objects[i];
      obj.update();
      if (sceneRunning && obj.scriptSlot >= 0)
      {
        obj.scriptUpdate();
      }
      else
      {
        if ((typeFlags[obj.type] & 0x10) != 0) {
          setCollider(obj);
        }
        if (0 != (4 & typeFlags[obj.type]) && obj.recordIndex != -1)
        {
          setCollider(obj);
          // Words 6 to 9 become the collider's bounds in map pixels and the cell mask follows, so
          // the record moves with its object.
          int pos = recordStart[obj.recordIndex] + 6;
          recordData[(pos++)] = ((short)((collider.posX >> 8) + collider.bounds[0]));
          recordData[(pos++)] = ((short)((collider.posY >> 8) + collider.bounds[1]));
          recordData[(pos++)] = ((short)((collider.posX >> 8) + collider.bounds[2]));
          recordData[pos] = ((short)((collider.posY >> 8) + collider.bounds[3]));
          getRecordRect(collider.recordIndex, GameObject.tempRect);
          recordMask[collider.recordIndex] = cellMask(GameObject.tempRect);
        }
        obj.lateUpdate();
      }
    }
    if (scene >= 0)
    {
      if (sceneFrame < 0)
      {
        // A newly set scene is started here.
        startScene();
      }
      else
      {
        // sceneTicks grows 3 a frame; the scene ends once sceneFrame reaches sceneLength.
        sceneTicks += 3;
        sceneFrame += 1;
        if (sceneFrame >= sceneLength[scene])
        {
          endScene();
        }
        else
        {
          // A trigger word 0x400A of 2 leaves the focus to be set elsewhere; otherwise the camera
          // follows the trigger, smoothly while its script is on step 0 and snapped after.
          if (sceneTrigger.getVar((short)0x400A) == 2)
          {
            updateCamera(true);
          }
          else
          {
            focusX = sceneTrigger.posX >> 8;
            focusY = sceneTrigger.posY >> 8;
            if (sceneTrigger.scriptStep == 0) {
              updateCamera(true);
            } else {
              updateCamera(false);
            }
          }
          // While the trigger's action is 3, any key clears its animation and ends the scene
          // unless that key is down (mask 2).
          if ((sceneTrigger.action == 3) && (anyPressed()))
          {
            sceneTrigger.setAnimation(-1);
            if (!justPressed(2)) {
              endScene();
            }
          }
        }
      }
    }
    else
    {
      updateCamera(true);
    }
    updateView(cameraX, cameraY, forceRedraw);
    forceRedraw = false;
    // Collects garbage every 128 ticks.
    if ((tick & 0x7F) == 127) {
      System.gc();
    }
  }

  private static void nextStage()
  {
    level += 1;
    // Past the last stage, everything is unlocked, the saved stage returns to 0 and the ending
    // (state 26) shows.
    if (level == stageCount)
    {
      if (unlockedStages < stageCount) {
        unlockedStages = stageCount;
      }
      savedStage = 0;
      setState(26);
    }
    else
    {
      // Next stage: unlock it if needed and load it; either way the save is written below.
      savedStage = level;
      if (unlockedStages < level + 1) {
        unlockedStages = level + 1;
      }
      setState(9);
    }
    saveGame();
  }

  // Draws the map, then the visible objects sorted by depth.
  private static void drawLevel(Graphics graphics)
  {
    if (shaking)
    {
      // Shaking shifts the view by shakeOffset, flips its sign, and after drawing shifts by the
      // new value, which undoes the first shift: +4, then -4, leaves the origin as it was.
      graphics.translate(0, shakeOffset);
      shakeOffset = -shakeOffset;
    }
    drawMapView(graphics, cameraX, cameraY);
    // Insertion sort into drawNext by depth, lowest drawn first; objects with negative depth or
    // without the flag bits are left out, and a new object goes before any already listed with
    // equal depth.
    int head = -1;
    for (int i = firstActive; i >= 0; i = nextObject[i])
    {
      int depth;
      if (((depth = objects[i].depth) >= 0) && (objects[i].hasFlags(0x80000008)))
      {
        int next = head;
        int prev = -1;
        for (; next >= 0 && objects[next].depth < depth; next = drawNext[next]) {
          prev = next;
        }
        if (prev < 0) {
          head = i;
        } else {
          drawNext[prev] = i;
        }
        drawNext[i] = next;
      }
    }
    iterNext = head;
    while (iterNext >= 0)
    {
      objects[iterNext].draw();
      iterNext = drawNext[iterNext];
    }
    if (shaking)
    {
      graphics.translate(0, shakeOffset);
      // Stops after shakeCount more frames.
      if (shakeCount-- == 0) {
        shaking = false;
      }
    }
  }

  public static void setFocus(int x, int y)
  {
    focusX = x;
    focusY = y;
  }

  // Moves the camera towards the focus point, at most 30 pixels a frame when smooth.
  public static void updateCamera(boolean smooth)
  {
    // The target puts the focus 88 pixels from the left and 51 from the top, clamped inside layer
    // 1: with a 320-pixel-wide layer, x runs 0 to 143.
    int targetX;
    if ((targetX = focusX - 88) < 0) {
      targetX = 0;
    }
    if (targetX >= layerWidth[1] - 176) {
      targetX = layerWidth[1] - 176 - 1;
    }
    int targetY;
    if ((targetY = focusY - 51) < 0) {
      targetY = 0;
    }
    if (targetY >= layerHeight[1] - 204) {
      targetY = layerHeight[1] - 204 - 1;
    }
    if (smooth)
    {
      int dx = targetX - cameraX;
      int dy = targetY - cameraY;
      int absX = dx >= 0 ? dx : -dx;
      int absY = dy >= 0 ? dy : -dy;
      if (absX > absY)
      {
        // A smooth move caps the longer axis at 30, scales the other by the 8.8 slope, then goes
        // half way: dx 100, dy 50 gives slope 128, a step of 30 and 15, and a move of 15 and 7.
        if (absX > 30)
        {
          int slope = (dy << 8) / dx;
          dy = (dx = dx > 0 ? 30 : -30) * slope >> 8;
        }
      }
      else if (absX < absY && absY > 30)
      {
        int slope = (dx << 8) / dy;
        dx = (dy = dy > 0 ? 30 : -30) * slope >> 8;
      }
      cameraX += dx / 2;
      cameraY += dy / 2;
    }
    else
    {
      // A snap also resets the focus to match the camera, 88 right and 102 down.
      cameraX = targetX;
      cameraY = targetY;
      focusX = targetX + 88;
      focusY = targetY + 102;
    }
    viewRect[0] = ((short)cameraX);
    viewRect[1] = ((short)cameraY);
    viewRect[2] = ((short)(cameraX + 176));
    viewRect[3] = ((short)(cameraY + 204));
  }

  public static int findScene(int actorId)
  {
    // First scene that lists the record as an actor, or -1.
    for (int i = 0; i < sceneCount; i++) {
      for (int j = 0; j < sceneActorCount[i]; j++) {
        if (sceneActors[i][j] == actorId) {
          return i;
        }
      }
    }
    return -1;
  }

  private static void startScene()
  {
    // Only actors of the new scene keep a script slot; getObject spawns any actor not present, and
    // each runs its first step at once.
    for (int i = firstActive; i >= 0; i = nextObject[i]) {
      objects[i].scriptSlot = -1;
    }
    sceneFrame = 0;
    sceneTicks = 0;
    for (int i = 0; i < sceneActorCount[scene]; i++)
    {
      GameObject actor = getObject(sceneActors[scene][i]);
      actor.scriptSlot = i;
      actor.scriptStep = 0;
      actor.scriptUpdate();
    }
    message = null;
    // Trigger modes 0 and 3 bring the curtain down.
    if ((sceneTrigger.getVar((short)0x400A) == 0) || (sceneTrigger.getVar((short)0x400A) == 3)) {
      showCurtain = true;
    }
  }

  public static void endScene()
  {
    scene = -1;
    sceneFrame = -1;
    short objectIndex;
    // The trigger's script is finished. A Hero that took part is put back into play: action 46
    // becomes 1, actions 1 and 47 become 0 with the idle animation, 4 and 49 become 2, and 166
    // becomes 36.
    if ((objectIndex = recordObject[sceneRecord]) >= 0) {
      objects[objectIndex].finishScript(false);
    }
    sceneRecord = -1;
    sceneTrigger = null;
    showCurtain = false;
    message = null;
    if (hero.scriptSlot >= 0)
    {
      int action;
      if (((action = hero.action) == 1) || (action == 46) || (action == 47))
      {
        hero.setAction(action == 46 ? 1 : 0);
        hero.setAnimation(hero.idleAnimation);
        hero.refreshAction();
      }
      if ((action == 4) || (action == 49))
      {
        hero.setAction(2);
        hero.refreshAction();
      }
      if (action == 166)
      {
        hero.setAction(36);
        hero.refreshAction();
      }
      hero.flags &= 0x300000FF;
      hero.setFlags(0x42000000);
    }
  }

  private static void skipScene()
  {
    // Runs scene frames without drawing until endScene clears scene.
    while ((scene >= 0) && (sceneFrame >= 0)) {
      updateLevel();
    }
  }

  public static GameObject spawnObject(int record, boolean force)
  {
    short slot;
    // Takes the head of the free list; returns null when the pool is full or init refuses, which
    // leaves the slot free.
    if ((slot = (short)firstFree) < 0) {
      return null;
    }
    if (objects[slot].init(slot, record, force))
    {
      if (record >= 0) {
        recordObject[record] = slot;
      }
      firstFree = nextObject[slot];
      if (firstFree >= 0) {
        prevObject[firstFree] = -1;
      }
      // Pushed onto the front of the active list: with free list 3, 4 and active list 0, slot 3
      // becomes active ahead of 0, and 4 heads the free list.
      nextObject[slot] = firstActive;
      if (firstActive >= 0) {
        prevObject[firstActive] = slot;
      }
      firstActive = slot;
      activeCount += 1;
      return objects[slot];
    }
    return null;
  }

  public static GameObject removeObject(int objIndex)
  {
    int objId = objects[objIndex].recordIndex;
    // release may refuse, leaving the object active; otherwise it is unlinked, pushed onto the
    // free list, and its record no longer points at it.
    if (objects[objIndex].release())
    {
      if (objId >= 0) {
        recordObject[objId] = -1;
      }
      if (prevObject[objIndex] >= 0) {
        nextObject[prevObject[objIndex]] = nextObject[objIndex];
      } else {
        firstActive = nextObject[objIndex];
      }
      if (nextObject[objIndex] >= 0) {
        prevObject[nextObject[objIndex]] = prevObject[objIndex];
      }
      prevObject[objIndex] = -1;
      nextObject[objIndex] = firstFree;
      if (firstFree >= 0) {
        prevObject[firstFree] = objIndex;
      }
      firstFree = objIndex;
      activeCount -= 1;
      return objects[objIndex];
    }
    return null;
  }

  public static GameObject getObject(int record)
  {
    // Spawns the record's object if absent, forcing init.
    if (recordObject[record] < 0)
    {
      GameObject spawned = spawnObject(record, true);
      spawned.activate();
    }
    return objects[recordObject[record]];
  }

  public static short[] getRecordRect(int record, short[] rect)
  {
    System.arraycopy(recordData, recordStart[record] + 6, rect, 0, 4);
    return rect;
  }

  private static void setRecordValue(int record, short index, int value)
  {
    // Indexes with bit 0x4000 address a record word, so 0x4001 is word 1; other indexes address a
    // var of the record's object, which must exist.
    if ((index & 0x4000) != 0)
    {
      recordData[((index & 0xFF) + recordStart[record])] = ((short)value);
      return;
    }
    objects[recordObject[record]].vars[(index & 0xFF)] = ((short)value);
  }

  // One bit per 256-pixel cell that the rectangle touches.
  public static long cellMask(short[] rect)
  {
    // Cells are 256 by 256 pixels of layer 1, numbered row by row, so the map must fit in 64
    // cells. A 600 by 300 layer has 3 columns and 2 rows; a rectangle from (100, 50) to (300, 100)
    // touches cells 0 and 1, mask 3.
    long mask = 0L;
    int maxColumn = layerWidth[1] - 1 >> 8;
    int maxRow = layerHeight[1] - 1 >> 8;
    int right;
    if ((right = rect[2] >> 8) > maxColumn) {
      right = maxColumn;
    }
    int bottom;
    if ((bottom = rect[3] >> 8) > maxRow) {
      bottom = maxRow;
    }
    int row;
    if ((row = rect[1] >> 8) < 0) {
      row = 0;
    }
    int left;
    if ((left = rect[0] >> 8) < 0) {
      left = 0;
    }
    int shift = maxColumn + 1;
    long bit = 1L << row * shift;
    for (; row <= bottom; row++)
    {
      for (int column = left; column <= right; column++) {
        mask |= bit << column;
      }
      bit <<= shift;
    }
    return mask;
  }

  private static void createBuffer()
  {
    bufferWidth = 192;
    bufferHeight = 224;
    buffer = Image.createImage(bufferWidth, bufferHeight);
    bufferGraphics = buffer.getGraphics();
  }

  private static void clearLayers()
  {
    layerCols = null;
    layerRows = null;
    layerWidth = null;
    layerHeight = null;
    layerTiles = null;
    layerTileColumns = null;
    layerSheetIds = null;
    layerImageData = null;
    layerImages = null;
    layerSheets = null;
  }

  // Redraws the tile rows and columns that scrolled into the wrapping buffer.
  public static void updateView(int x, int y, boolean full)
  {
    int left;
    // The buffer keeps columns left to left + 11 and rows top to top + 13, filling its 12 by 14
    // tiles; full redraws them all.
    int right = (left = x / 16) + 11;
    int top;
    int bottom = (top = y / 16) + 12 + 1;
    if (full)
    {
      drawTiles(left, top, right, bottom);
      tileLeft = left;
      tileTop = top;
      tileRight = right;
      tileBottom = bottom;
    }
    // A scroll redraws only the new strip: columns 3 to 14 moving to 4 to 15 draw column 15.
    // Column strips use the new row range, row strips the new column range.
    if (tileLeft != left || tileRight != right)
    {
      int from;
      int to;
      if (tileLeft < left)
      {
        from = tileRight + 1;
        to = right;
      }
      else
      {
        from = left;
        to = tileLeft - 1;
      }
      drawTiles(from, top, to, bottom);
      tileLeft = left;
      tileRight = right;
    }
    if (tileTop != top || tileBottom != bottom)
    {
      int from;
      int to;
      if (tileTop < top)
      {
        from = tileBottom + 1;
        to = bottom;
      }
      else
      {
        from = top;
        to = tileTop - 1;
      }
      drawTiles(left, from, right, to);
      tileTop = top;
      tileBottom = bottom;
    }
  }

  private static void drawMapView(Graphics graphics, int x, int y)
  {
    // With the background off, the view is plain black.
    if (!backgroundOn)
    {
      graphics.setColor(0);
      graphics.setClip(0, 0, 176, 204);
      graphics.fillRect(0, 0, 176, 204);
      return;
    }
    // The view's left and top in the wrapping buffer; when its right or bottom edge wraps, the
    // view is copied in two or four pieces. x = 100 gives left 100 and right 84, so 92 pixels come
    // from 100 to 191 and 84 from 0 to 83.
    int left = x % bufferWidth;
    int top = y % bufferHeight;
    int right = (x + 176) % bufferWidth;
    int bottom = (y + 204) % bufferHeight;
    if (right > left)
    {
      if (bottom > top)
      {
        copyRegion(graphics, left, top, 176, 204, 0, 0);
        return;
      }
      copyRegion(graphics, left, top, 176, 204 - bottom, 0, 0);
      copyRegion(graphics, left, 0, 176, bottom, 0, 204 - bottom);
      return;
    }
    if (bottom > top)
    {
      copyRegion(graphics, left, top, 176 - right, 204, 0, 0);
      copyRegion(graphics, 0, top, right, 204, 176 - right, 0);
      return;
    }
    copyRegion(graphics, left, top, 176 - right, 204 - bottom, 0, 0);
    copyRegion(graphics, left, 0, 176 - right, bottom, 0, 204 - bottom);
    copyRegion(graphics, 0, top, right, 204 - bottom, 176 - right, 0);
    copyRegion(graphics, 0, 0, right, bottom, 176 - right, 204 - bottom);
  }

  private static void drawTiles(int left, int top, int right, int bottom)
  {
    // The range is clamped to the size of layer 0.
    if (left < 0) {
      left = 0;
    }
    if (top < 0) {
      top = 0;
    }
    if (right >= layerCols[0]) {
      right = layerCols[0] - 1;
    }
    if (bottom >= layerRows[0]) {
      bottom = layerRows[0] - 1;
    }
    // Buffer position is the tile position times 16, wrapped: with a 192-pixel buffer, column 13
    // goes to x 16.
    int bufferY = top * 16 % bufferHeight;
    for (int row = top; row <= bottom; row++)
    {
      int bufferX = left * 16 % bufferWidth;
      for (int column = left; column <= right; column++)
      {
        // Each cell is clipped to 16 by 16 and gets the layers in order, later over earlier,
        // skipping layers 2 and 3.
        bufferGraphics.setClip(bufferX, bufferY, 16, 16);
        for (int layer = 0; layer < layerCount; layer++) {
          if ((layer != 2) && (layer != 3))
          {
            int index = layerCols[layer] * row + column;
            int tile = layerTiles[layer][index] & 0xFF;
            int transform = 0;
            // Bit 0x80 asks for a mirrored tile, and frame 127 marks an empty cell.
            if ((tile & 0x80) != 0) {
              transform = Sprite.TRANS_MIRROR;
            }
            int tileFrame;
            if (((tileFrame = tile & 0x7F) != 127) && (useSheets)) {
              layerSheets[layer].draw(bufferGraphics, tileFrame, bufferX, bufferY, transform);
            }
          }
        }
        bufferX += 16;
        if (bufferX >= bufferWidth) {
          bufferX -= bufferWidth;
        }
      }
      bufferY += 16;
      if (bufferY >= bufferHeight) {
        bufferY -= bufferHeight;
      }
    }
  }

  private static void copyRegion(Graphics graphics, int sourceX, int sourceY, int width, int height, int targetX, int targetY)
  {
    // Clips to the target and offsets the whole buffer so the source point lands on the target
    // point.
    graphics.setClip(targetX, targetY, width, height);
    graphics.drawImage(buffer, targetX - sourceX, targetY - sourceY, Graphics.TOP | Graphics.LEFT);
  }

  public static void setCollider(GameObject obj)
  {
    collider = obj;
    GameObject.currentCollision = collider.collisionLayer;
  }

  public static int resolveCollision()
  {
    // The hit rectangle is the collider's rect 1, stretched down by its vertical speed in whole
    // pixels.
    GameObject.currentCollision = collider.collisionLayer;
    collider.getRect(1, GameObject.hitRect);
    GameObject.hitRect[3] += collider.speedY >> 8;
    GameObject.collide(null, GameObject.hitRect, true);
    if (GameObject.pushX != 0)
    {
      // After a horizontal push the low 8 bits of x are cleared so the object sits on a whole
      // pixel; types 25 and 10 keep their speed.
      collider.posX += GameObject.pushX;
      collider.posX &= ~0xFF;
      if (collider.type != 25 && collider.type != 10) {
        collider.speedX = 0;
      }
    }
    if (GameObject.pushY != 0)
    {
      collider.posY += GameObject.pushY + collider.speedY;
      if (collider.type != 25 && collider.type != 10) {
        collider.speedY = 0;
      }
    }
    collider.getRect(1, GameObject.hitRect);
    GameObject.settle(GameObject.hitRect, collider.collisionType());
    // The result is 0 in every case.
    return 0;
  }

  private static int firstSameSheet(int layer)
  {
    int i;
    // Lowest layer before this one with the same sheet id, or the layer itself.
    for (i = 0; (i < layer) && (layerSheetIds[i] != layerSheetIds[layer]); i++) {}
    return i;
  }

  // Writes or reads the 17-byte save record; reading falls back to new-game values.
  private static void accessRecord(boolean write)
  {
    if (!write)
    {
      // Reading starts from new-game values, so a missing record, or one that fails to read,
      // leaves those in place.
      Hero.money = 200;
      Hero.maxLife = 3;
      Hero.itemCount = 0;
      Hero.specialItemCount = 0;
      whipPower = 0;
      unlockedStages = 1;
      savedStage = 0;
    }
    try
    {
      recordStore = RecordStore.openRecordStore("r", true);
      RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
      if (write)
      {
        // Layout: byte 0 sound, 1 to 4 money, 5 life limit, 6 to 9 items, 10 to 13 special items,
        // 14 whip, 15 unlocked stages, 16 saved stage; single-byte fields keep only their low 8
        // bits.
        byte[] data = new byte[17];
        data[0] = soundOn ? (byte)1 : (byte)0;
        writeIntAt(data, 1, Hero.money);
        data[5] = ((byte)Hero.maxLife);
        writeIntAt(data, 6, Hero.itemCount);
        writeIntAt(data, 10, Hero.specialItemCount);
        data[14] = ((byte)whipPower);
        data[15] = ((byte)unlockedStages);
        data[16] = ((byte)savedStage);
        // The first record in the store is overwritten, or added when there is none.
        if (enumeration.hasNextElement()) {
          recordStore.setRecord(enumeration.nextRecordId(), data, 0, 17);
        } else {
          recordStore.addRecord(data, 0, 17);
        }
      }
      else if (enumeration.hasNextElement())
      {
        int recordId = enumeration.nextRecordId();
        byte[] data = recordStore.getRecord(recordId);
        soundOn = data[0] != 0;
        Hero.money = readIntAt(data, 1);
        Hero.maxLife = data[5];
        Hero.itemCount = readIntAt(data, 6);
        Hero.specialItemCount = readIntAt(data, 10);
        whipPower = data[14];
        unlockedStages = data[15];
        savedStage = data[16];
      }
      enumeration.destroy();
    }
    catch (Exception ex) {}
    // Closing is tried separately, so it runs after a failure too.
    try
    {
      if (recordStore != null) {
        recordStore.closeRecordStore();
      }
    }
    catch (Exception ex) {}
  }

  private static void saveGame()
  {
    accessRecord(true);
  }

  private static void loadGame()
    throws Exception
  {
    accessRecord(false);
  }

  private static void loadSounds()
  {
    try
    {
      // /sou is read whole, then split into one byte array per track at the table offsets.
      setStream(new DataInputStream("".getClass().getResourceAsStream("/sou")));
      readOffsets();
      byte[] allData = new byte[offsets[entryCount]];
      int[] soundOffsets = offsets;
      tracks = new byte[entryCount][];
      readBytes(allData);
      setStream(null);
      System.gc();
      for (int i = 0; i < entryCount; i++)
      {
        int length = soundOffsets[(i + 1)] - soundOffsets[i];
        tracks[i] = new byte[length];
        System.arraycopy(allData, soundOffsets[i], tracks[i], 0, length);
      }
      System.gc();
      currentTrack = -1;
    }
    catch (Exception ex) {}
  }

  public static void playMusic(int track)
  {
    if (!soundOn) {
      return;
    }
    if (track < 0) {
      return;
    }
    // The same track, still playing, is left alone. If it has stopped, the existing player
    // restarts.
    if ((musicPlayer != null) && (currentTrack == track))
    {
      if (musicPlayer.getState() == Player.STARTED) {
        return;
      }
    }
    else
    {
      stopMusic();
      currentTrack = track;
      // A new track closes the old player first; tracks 4, 5 and 6 play once and the rest loop
      // without end.
      ByteArrayInputStream stream = new ByteArrayInputStream(tracks[track], 0, tracks[track].length);
      try
      {
        musicPlayer = Manager.createPlayer(stream, "audio/midi");
        if ((track != 6) && (track != 5) && (track != 4)) {
          musicPlayer.setLoopCount(-1);
        }
        musicPlayer.realize();
      }
      catch (IOException ex) {}
      catch (MediaException ex) {}
    }
    try
    {
      // Starts the kept or new player.
      musicPlayer.start();
    }
    catch (Exception ex) {}
  }

  private static void stopMusic()
  {
    try
    {
      if (musicPlayer == null) {
        return;
      }
      // Stop, release, then close.
      if (musicPlayer.getState() == Player.STARTED) {
        musicPlayer.stop();
      }
      if (musicPlayer.getState() == Player.PREFETCHED) {
        musicPlayer.deallocate();
      }
      musicPlayer.close();
      // currentTrack -1 makes the next playMusic build a new player.
      currentTrack = -1;
      musicPlayer = null;
    }
    catch (Exception ex) {}
  }

  private void loadInfo()
  {
    // Fixed order in /l1: an encoded UTF string, then five count-prefixed lists (strings, ints,
    // strings, strings, strings) and a boolean; a failure part way leaves the later fields null.
    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/l1"));
    try
    {
      serviceNumber = decodeText(stream.readUTF());
      System.out.println("number=" + serviceNumber);
      int contentCount;
      contents = new String[contentCount = stream.readInt()];
      System.out.println("contents len =" + contentCount);
      for (int i = 0; i < contentCount; i++)
      {
        contents[i] = stream.readUTF();
        System.out.println("contents[" + i + "]=" + contents[i]);
      }
      int countCount;
      counts = new int[countCount = stream.readInt()];
      System.out.println("count len =" + countCount);
      for (int i = 0; i < countCount; i++)
      {
        counts[i] = stream.readInt();
        System.out.println("count[" + i + "]=" + counts[i]);
      }
      int textCount;
      infoTexts = new String[textCount = stream.readInt()];
      System.out.println("texts len =" + textCount);
      for (int i = 0; i < textCount; i++)
      {
        infoTexts[i] = stream.readUTF();
        System.out.println("texts[" + i + "]=" + infoTexts[i]);
      }
      int aboutCount;
      aboutTexts = new String[aboutCount = stream.readInt()];
      System.out.println("strAbout len =" + aboutCount);
      for (int i = 0; i < aboutCount; i++)
      {
        aboutTexts[i] = stream.readUTF();
        System.out.println("strAbout[" + i + "]=" + aboutTexts[i]);
      }
      int urlCount;
      urls = new String[urlCount = stream.readInt()];
      System.out.println("strUrl len =" + urlCount);
      for (int i = 0; i < urlCount; i++)
      {
        urls[i] = stream.readUTF();
        System.out.println("strUrl[" + i + "]=" + urls[i]);
      }
      infoFlag = stream.readBoolean();
      System.out.println("flag=" + infoFlag);
      stream.close();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  // Undoes the +7 byte shift of the stored text.
  private static String decodeText(String encoded)
  {
    // Uses the default character encoding both ways, and each byte wraps on subtraction.
    byte[] bytes = encoded.getBytes();
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] -= 7;
    }
    return new String(bytes);
  }
}
