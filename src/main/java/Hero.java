/**
 * The player's object, always slot 0. Walks with left and right, jumps with up, whips with select,
 * spends an item (key 1) for a life and a special item (key 3) against every enemy on screen.
 */
public final class Hero extends GameObject
{
  public static int money;
  public static int maxLife;
  public static int itemCount;
  public static int specialItemCount;
  /**
   * Frames left of the blink after a hit; no enemy hurts meanwhile.
   */
  public static int hurtTimer;
  public int life;
  public int idleAnimation;
  /**
   * Frames left of whip animation 5; when this reaches 0, refreshAction restores the action's
   * animation.
   */
  private int whipFrames;

  // Full life, and the camera starts on the hero.
  public final void activate()
  {
    life = maxLife;
    GameCanvas.setFocus(posX >> 8, posY >> 8);
  }

  public final void update()
  {
    super.update();
    // On the intro and the title only the animation runs; a scene actor takes no input.
    if (GameCanvas.state == 4 || GameCanvas.state == 7) {
      return;
    }
    // Counts down before the actor check, so the blink also runs out during a scene.
    if (hurtTimer > 0) {
      hurtTimer -= 1;
    }
    if (isActor()) {
      return;
    }
    if (whipFrames > 0 && --whipFrames == 0) {
      refreshAction();
    }
    if (action != 4)
    {
      int move = GameCanvas.isDown(4) ? -1 : GameCanvas.isDown(8) ? 1 : 0;
      // 1024 is 4 px a frame.
      speedX = move * 1024;
      if (move != 0) {
        facing = move < 0 ? 1 : 0;
      }
      // Only standing and walking switch between each other; air and hurt keep their action.
      if (action < 2 && action != (move == 0 ? 0 : 1))
      {
        setAction(move == 0 ? 0 : 1);
        refreshAction();
      }
      if (GameCanvas.justPressed(1) && action < 2)
      {
        // Gravity is added before the first move, so without a collision the moves are 8, 7 ... 1
        // px up: a 36 px rise.
        speedY = -2304;
        setAction(2);
        refreshAction();
      }
    }
    // The whip also works in the air or while hurt.
    if (GameCanvas.justPressed(16384))
    {
      whipFrames = 3;
      setAnimation(5);
      hitEnemies(getRect(2, hitRect), GameCanvas.whipPower + 1);
    }
    if (GameCanvas.justPressed(32) && itemCount > 0 && life < maxLife)
    {
      itemCount -= 1;
      life += 1;
    }
    if (GameCanvas.justPressed(64) && specialItemCount > 0)
    {
      specialItemCount -= 1;
      hitEnemies(GameCanvas.viewRect, 100);
    }
    GameCanvas.setFocus(posX >> 8, posY >> 8);
    // The body's top below layer 2's height means a fall out of the map, which kills.
    if ((posY >> 8) + bounds[1] > GameCanvas.layerHeight[2])
    {
      life = 0;
      GameCanvas.setState(24);
    }
  }

  // Enemies whose body meets rect lose power life.
  private static void hitEnemies(short[] rect, int power)
  {
    // Walks the active list until a negative next index. A hit only lowers life; the enemy pays
    // and leaves in its own next update.
    for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextObject[i])
    {
      GameObject obj = GameCanvas.objects[i];
      if (GameCanvas.typeData[obj.type] == 1 && collide(obj, rect, false)) {
        obj.vars[0] -= power;
      }
    }
  }

  // An enemy's touch, outside scenes, costs a life and knocks the hero back towards dir (-1 left,
  // 1 right).
  final void hurt(int dir)
  {
    if (hurtTimer > 0 || life <= 0 || isActor()) {
      return;
    }
    life -= 1;
    hurtTimer = 12;
    GameCanvas.shaking = true;
    GameCanvas.shakeCount = 4;
    if (life <= 0)
    {
      GameCanvas.setState(24);
      return;
    }
    setAction(4);
    refreshAction();
    // Knockback is 3 px a frame sideways and 4 px a frame up. Action 4 counts as in the air, so
    // settle ends it on landing.
    speedX = dir * 768;
    speedY = -1024;
  }
}
