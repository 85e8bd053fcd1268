/**
 * A live object made from a stage record. Record words: 0 type, 1 flags, 2-3 position in px,
 * 4 animation, 5 facing, 6-9 spawn rectangle in px, then extras by kind: an enemy's life and
 * money, a pickup's money, a scene trigger's scene mode. The kind is GameCanvas.typeData[type]:
 * 0 hero, 1 enemy, 2 pickup, 3 exit, 4 scene trigger.
 */
public class GameObject
{
  /**
   * The layer whose tile types the map collision reads.
   */
  public static int currentCollision;
  /**
   * Scratch rects shared by all objects. update and Hero fill hitRect, while collide reads the
   * other body into tempRect so the caller's rect is not overwritten.
   */
  public static short[] hitRect = new short[4];
  public static short[] tempRect = new short[4];
  /**
   * The push out of the map that collide found, in 1/256 px.
   */
  public static int pushX;
  public static int pushY;
  /**
   * Per record of the stage: bit 1 marks a scene that has played.
   */
  public static byte[] stateFlags = new byte[64];
  /**
   * Index in GameCanvas's object slots; leave passes it to removeObject.
   */
  public int slot;
  public int recordIndex = -1;
  public int type;
  public int depth;
  // Positions and speeds are in 1/256 px.
  public int posX;
  public int posY;
  public int speedX;
  public int speedY;
  /**
   * Body offsets in px from the position: left, top, right, bottom.
   */
  public short[] bounds = new short[4];
  public int collisionLayer = 2;
  /**
   * Low byte of record word 1. leave clears bit 8, and onRelease writes the result back into the
   * record.
   */
  public int flags;
  /**
   * 0 stands, 1 walks, 2 is in the air, 4 is hurt; settle counts 2 and 4 as off the ground.
   */
  public int action;
  /**
   * Which actor list of GameCanvas.sceneData[scene] this object plays, or -1 for none; scriptStep
   * counts its 8-byte steps.
   */
  public int scriptSlot = -1;
  public int scriptStep;
  /**
   * vars[0] is an enemy's life.
   */
  public short[] vars = new short[1];
  // 0 faces right, 1 faces left (drawn mirrored).
  public int facing;
  /**
   * -1 draws nothing and stops stepping; stepFrames counts frames spent in the current script
   * step.
   */
  private int sequence = -1;
  private int sequenceFrame;
  private int stepFrames;

  public static void resetStatics()
  {
    pushX = 0;
    pushY = 0;
    currentCollision = 2;
    // Seen scenes stay for a restart or a continue; a new stage (entered in state 9) clears them.
    if (GameCanvas.state == 9) {
      stateFlags = new byte[64];
    }
  }

  public boolean init(int slot, int record, boolean force)
  {
    // A trigger whose scene has played stays away unless a scene asks for it.
    if (!force && (stateFlags[record] & 1) != 0) {
      return false;
    }
    short[] data = GameCanvas.recordData;
    int start = GameCanvas.recordStart[record];
    this.slot = slot;
    recordIndex = record;
    type = data[start];
    flags = data[start + 1] & 0xFF;
    posX = data[start + 2] << 8;
    posY = data[start + 3] << 8;
    facing = data[start + 5];
    for (int i = 0; i < 4; i++) {
      // Word 6+i minus x (even i) or y (odd i). Position 100,200 with rect 92,180,108,200 gives
      // offsets -8,-20,8,0.
      bounds[i] = (short)(data[start + 6 + i] - data[start + 2 + (i & 1)]);
    }
    speedX = 0;
    speedY = 0;
    action = 0;
    scriptSlot = -1;
    stepFrames = 0;
    depth = type == 0 ? 2 : 1;
    // Cleared first so setAnimation always restarts at frame 0, even when the record's animation
    // equals the old sequence.
    sequence = -1;
    setAnimation(data[start + 4]);
    return true;
  }

  public void activate()
  {
    if (GameCanvas.typeData[type] == 1)
    {
      vars[0] = (short)getVar((short)0x400A);
      // Record word 10 is its life. It starts walking 2 px a frame the way it faces.
      speedX = facing == 0 ? 512 : -512;
    }
  }

  // Steps the animation, then acts by kind; scene actors only animate.
  public void update()
  {
    // Sequences loop: the frame after the last one is 0.
    if (sequence >= 0 && ++sequenceFrame >= animation().sequences[sequence].length) {
      sequenceFrame = 0;
    }
    if (isActor()) {
      return;
    }
    Hero hero = GameCanvas.hero;
    getRect(1, hitRect);
    // touched is found before the switch, and every kind reads it.
    boolean touched = collide(hero, hitRect, false);
    switch (GameCanvas.typeData[type])
    {
    case 1: 
      if (vars[0] <= 0)
      {
        Hero.money += getVar((short)0x400B);
        leave();
        return;
      }
      // Walks; turns where a wall stopped it or where the ground ends ahead.
      int ahead = (posX >> 8) + (facing == 0 ? bounds[2] : bounds[0] - 1);
      // Only a standing enemy (action 0) checks for an edge, so one in the air does not turn.
      if (speedX == 0 || action == 0 && tileAt(ahead >> 4, hitRect[3] >> 4) == 0)
      {
        facing = 1 - facing;
        speedX = facing == 0 ? 512 : -512;
      }
      if (touched) {
        // Knocks the hero away from the enemy: -1 when the hero is to its left.
        hero.hurt(hero.posX < posX ? -1 : 1);
      }
      break;
    case 2: 
      if (touched)
      {
        Hero.money += getVar((short)0x400A);
        leave();
      }
      break;
    case 3: 
      if (touched) {
        GameCanvas.stageCleared = true;
      }
      break;
    case 4: 
      // A scene starts only when none is running and this record's scene has not played.
      if (touched && GameCanvas.scene < 0 && (stateFlags[recordIndex] & 1) == 0)
      {
        GameCanvas.scene = GameCanvas.findScene(recordIndex);
        GameCanvas.sceneTrigger = this;
        GameCanvas.sceneRecord = recordIndex;
      }
      break;
    default: 
      break;
    }
  }

  // Its record stops spawning and the object goes.
  private void leave()
  {
    // Cleared before removal so that onRelease saves the cleared bit into the record.
    clearFlags(8);
    if (GameCanvas.removeObject(slot) != null) {
      onRelease();
    }
  }

  // Moves objects that meet the map: gravity, then GameCanvas.resolveCollision.
  public void lateUpdate()
  {
    // Only types with bit 0x10 in typeFlags move.
    if ((GameCanvas.typeFlags[type] & 0x10) == 0) {
      return;
    }
    posX += speedX;
    // Gravity adds 1 px a frame each frame, up to 12 px a frame. It is added before
    // resolveCollision so the collision sees this frame's fall; posY moves only after it.
    if (speedY < 3072) {
      speedY += 256;
    }
    GameCanvas.resolveCollision();
    posY += speedY;
  }

  // Plays this actor's steps of the running scene, 8 bytes each: frames, action, animation, speed
  // x and y in px a frame, dialog text (-1 none), effects (1 shake, 2 curtain, 4 banner), banner
  // text.
  public void scriptUpdate()
  {
    byte[] steps = GameCanvas.sceneData[GameCanvas.scene][scriptSlot];
    int pos = scriptStep * 8;
    // Past the last step the actor stands still until finishScript.
    if (pos >= steps.length)
    {
      speedX = 0;
      speedY = 0;
      return;
    }
    // A step's settings apply on its first frame only.
    if (stepFrames == 0)
    {
      setAction(steps[pos + 1]);
      setAnimation(steps[pos + 2]);
      speedX = steps[pos + 3] << 8;
      speedY = steps[pos + 4] << 8;
      // A purely vertical step keeps the old facing.
      if (speedX != 0) {
        facing = speedX < 0 ? 1 : 0;
      }
      if (steps[pos + 5] >= 0)
      {
        GameCanvas.message = GameCanvas.dialogTexts[steps[pos + 5]];
        GameCanvas.textStart = 0;
      }
      if ((steps[pos + 6] & 1) != 0)
      {
        GameCanvas.shaking = true;
        GameCanvas.shakeCount = 6;
      }
      if ((steps[pos + 6] & 2) != 0)
      {
        GameCanvas.showCurtain = true;
        GameCanvas.curtainDirection = -1;
      }
      if ((steps[pos + 6] & 4) != 0)
      {
        GameCanvas.bannerText = steps[pos + 7];
        GameCanvas.bannerTimer = 40;
      }
    }
    posX += speedX;
    posY += speedY;
    // steps[pos] is a signed byte. 10 runs ten frames, while 0 or a negative count ends after one
    // frame.
    if (++stepFrames >= steps[pos])
    {
      // Only a step that set a text clears it.
      if (steps[pos + 5] >= 0) {
        GameCanvas.message = null;
      }
      stepFrames = 0;
      scriptStep += 1;
    }
  }

  // Ends this object's part in a scene; unless kept, a trigger's scene never plays again.
  public void finishScript(boolean keep)
  {
    scriptSlot = -1;
    stepFrames = 0;
    speedX = 0;
    speedY = 0;
    setAction(0);
    // Record word 4, the spawn animation, comes back.
    setAnimation(getVar((short)0x4004));
    if (!keep) {
      stateFlags[recordIndex] |= 1;
    }
  }

  final boolean isActor()
  {
    return GameCanvas.sceneFrame >= 0 && scriptSlot >= 0;
  }

  public void draw()
  {
    if (sequence >= 0) {
      // Screen position is the world px minus the camera; facing 1 draws mirrored.
      animation().draw(animation().sequences[sequence][sequenceFrame], (posX >> 8) - GameCanvas.cameraX, (posY >> 8) - GameCanvas.cameraY, facing != 0);
    }
  }

  private Animation animation()
  {
    return GameCanvas.animations[GameCanvas.animIds[type]];
  }

  // A scene actor keeps its slot while the scene runs.
  public boolean release()
  {
    return !isActor();
  }

  // The record keeps the object's flags, so a taken pickup or a dead enemy stays away.
  public void onRelease()
  {
    setVar((short)0x4001, flags & 0xFF);
  }

  // 0x4000 | n is record word n, else vars[n].
  public int getVar(short index)
  {
    // Only the low byte selects: 0x400A reads word 10 of this object's record.
    if ((index & 0x4000) != 0) {
      return GameCanvas.recordData[GameCanvas.recordStart[recordIndex] + (index & 0xFF)];
    }
    return vars[index & 0xFF];
  }

  public void setVar(short index, int value)
  {
    if ((index & 0x4000) != 0)
    {
      // Writes go into GameCanvas.recordData, so they outlast the object and are seen when the
      // record spawns again.
      GameCanvas.recordData[GameCanvas.recordStart[recordIndex] + (index & 0xFF)] = (short)value;
      return;
    }
    vars[index & 0xFF] = (short)value;
  }

  public void setFlags(int mask)
  {
    flags |= mask;
  }

  public void clearFlags(int mask)
  {
    flags &= ~mask;
  }

  public boolean hasFlags(int mask)
  {
    return (flags & mask) != 0;
  }

  // Kind 1 is the body, kind 2 the whip's reach in front of it; both in px.
  public short[] getRect(int kind, short[] rect)
  {
    int x = posX >> 8;
    int y = posY >> 8;
    rect[0] = (short)(x + bounds[0]);
    rect[1] = (short)(y + bounds[1]);
    rect[2] = (short)(x + bounds[2]);
    rect[3] = (short)(y + bounds[3]);
    // Facing right at x 100 with offsets -8 and 8, the body spans 92-108 and the whip 108-140.
    if (kind == 2)
    {
      if (facing == 0)
      {
        rect[0] = rect[2];
        rect[2] += 32;
      }
      else
      {
        rect[2] = rect[0];
        rect[0] -= 32;
      }
    }
    return rect;
  }

  // The kind: heroes and enemies (0 and 1) stand and fall.
  public int collisionType()
  {
    return GameCanvas.typeData[type];
  }

  public void setAnimation(int index)
  {
    // Passing the same index keeps the current frame, so calling this every frame does not restart
    // the loop.
    if (index != sequence)
    {
      sequence = index;
      sequenceFrame = 0;
    }
  }

  public void setAction(int newAction)
  {
    action = newAction;
  }

  /**
   * With tiles, finds the push out of the map for GameCanvas.collider, whose rect is stretched down
   * by its fall: the first ground row it falls onto (type 10 solid, or 1, a platform, when the body
   * was above it) gives pushY, and solid tiles beside the body give pushX. With another object,
   * tells whether rect meets its body.
   */
  public static boolean collide(GameObject other, short[] rect, boolean tiles)
  {
    pushX = 0;
    pushY = 0;
    if (tiles)
    {
      // Columns the body covers; the right edge is exclusive, hence rect[2] - 1.
      int left = rect[0] >> 4;
      int right = rect[2] - 1 >> 4;
      // The body's bottom in px before this frame's fall.
      int bottom = rect[3] - (GameCanvas.collider.speedY >> 8);
      // Only rows whose top is at or below the body's bottom before the fall count.
      for (int row = bottom + 15 >> 4; row << 4 < rect[3] && pushY == 0; row++) {
        for (int column = left; column <= right; column++)
        {
          int tile = tileAt(column, row);
          if (tile == 10 || tile == 1) {
            // Lifts the bottom onto the row's top. Bottom 220 before a fall of 8 px gives rect[3]
            // 228 and first row 14 (px 224), so pushY is -4 px.
            pushY = (row << 4) - rect[3] << 8;
          }
        }
      }
      boolean leftSolid = false;
      boolean rightSolid = false;
      // Side walls count only on rows the body covered before the fall.
      for (int row = rect[1] >> 4; row <= bottom - 1 >> 4; row++)
      {
        leftSolid |= tileAt(left, row) == 10;
        rightSolid |= tileAt(right, row) == 10;
      }
      if (rightSolid && !leftSolid) {
        // Right edge 370 lies in column 23, so pushX moves it 2 px left to 368. With both sides
        // solid, or neither, there is no push.
        pushX = (right << 4) - rect[2] << 8;
      } else if (leftSolid && !rightSolid) {
        pushX = (left + 1 << 4) - rect[0] << 8;
      }
    }
    // When an object is given, the tile pushes found above still stay in the statics.
    if (other == null) {
      return pushX != 0 || pushY != 0;
    }
    return GameCanvas.intersects(rect, other.getRect(1, tempRect));
  }

  // After the move: a hero or enemy that stands on ground leaves the air, one without it falls.
  public static void settle(short[] rect, int type)
  {
    GameObject obj = GameCanvas.collider;
    if (type > 1) {
      return;
    }
    boolean ground = false;
    // Ground counts only with no vertical speed and the bottom on a row boundary; rect[3] >> 4 is
    // then the row just below the feet.
    if (obj.speedY == 0 && (rect[3] & 15) == 0) {
      for (int column = rect[0] >> 4; column <= rect[2] - 1 >> 4; column++)
      {
        int tile = tileAt(column, rect[3] >> 4);
        ground |= tile == 10 || tile == 1;
      }
    }
    // Acts only on a mismatch. On ground while in the air or hurt, it lands to 0, so a hurt hero
    // recovers on landing. Off ground while standing or walking, it falls to 2.
    if (ground == (obj.action == 2 || obj.action == 4))
    {
      obj.setAction(ground ? 0 : 2);
      obj.refreshAction();
    }
  }

  // The map's sides are solid; above and below it is empty.
  public static int tileAt(int column, int row)
  {
    int columns = GameCanvas.layerCols[currentCollision];
    if (column < 0 || column >= columns) {
      return 10;
    }
    if (row < 0 || row >= GameCanvas.layerRows[currentCollision]) {
      return 0;
    }
    // Tiles are stored row by row, with columns tiles per row.
    return GameCanvas.layerTiles[currentCollision][row * columns + column];
  }

  // Animation sequence n serves action n, and the hurt action 4 shows sequence 3.
  public void refreshAction()
  {
    setAnimation(action == 4 ? 3 : action);
  }
}
