/*
 * Runs a pooled ship as a state machine in update. State 8 takes the ship off the shared target
 * lists, counts a kill for a ship of another team and returns it to idlePool. State 9 drifts and
 * may fire at its hunter on a 5000 ms cycle. The other states move the ship, stop it at edges, aim
 * at the locked target or sweep the aim, and choose a facing. onHit gathers contacts and keeps the
 * nearest Soldier as lockTarget, and fire lands a hit on a random roll.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Idle ships wait in idlePool, and active ships are also held in the inherited pool. reset and spawn
 * move an instance between the two.
 */
public final class Ship extends Unit {

    private static int poolCapacity = 40;
    private static int poolGrowth = 1;
    private static LinkedRing idlePool = new LinkedRing(new Ship(), poolCapacity, poolGrowth);
    public boolean sweepsAim;
    public boolean isActive;
    public int hitChance;
    public Soldier hunter;
    public boolean isAiming;
    public short startX;
    public short startY;
    public boolean blinking;
    public boolean explodes;
    public int currentAnimation;
    private boolean hasShot;
    private boolean hasTarget;
    private boolean lockedOn;
    private Soldier lockTarget;
    private long idleTime;
    private long reloadTime;
    public long fireInterval;
    private boolean sweepingUp;
    private int sweepMs;
    private short sweepAngle;
    /**
     * Passed to setAnimationFull only for ships spawned in game mode 2 that are not top-down.
     */
    private static short[][] gunSprites = {{512, 768}, {513, 769}};

    public final LinkNode newInstance() {
        return new Ship();
    }

    /**
     * Puts the ship into state 8 and idlePool and clears all targeting, aiming and sweep state.
     * Passing true also removes it from the inherited pool, which restart does;
     * SpriteList.clearItems with callReset passes false.
     */
    public final void reset(boolean removeFromList) {
        super.reset(false);
        state = 8;
        if (removeFromList) {
            pool.remove(this);
        }
        idlePool.addLast(this);
        releaseAnimation();
        hunter = null;
        lockTarget = null;
        isActive = false;
        isAiming = false;
        hasShot = false;
        hasTarget = false;
        lockedOn = false;
        idleTime = 0;
        reloadTime = 0;
        fireInterval = 0;
        sweepingUp = false;
        sweepMs = 0;
        sweepAngle = 0;
        collidable = false;
        layer = 0;
        // Clears the aiming flag that configure sets to 1.
        bounds[0][0] = 0;
        drifting = false;
    }

    public final void restart() {
        reset(true);
    }

    private Ship() {
    }

    /**
     * An animIdx of -1 skips all animation setup and only sets the state and flags.
     */
    public static final Ship spawn(int animIdx) {
        boolean topDown = false;
        Ship sprite = (Ship) idlePool.removeLast();
        pool.add(sprite);
        if (animIdx != -1) {
            sprite.frameIndex = (byte) animIdx;
            sprite.seqIndex = 1;
            short[] cfg;
            // seqIndex 1 selects row 1 of levelSprites. The top-down flag sits 8 entries past the
            // cfg[0] entries, so with cfg[0] = 3 it is cfg[11].
            topDown = (cfg = GameCanvas.levelSprites[sprite.seqIndex][sprite.frameIndex])[2
                    + cfg[0] + 6] == 1;
            animIdx = -1;
            short[][] gun = null;
            GameCanvas.transparentIndex = -1;
            // Only game mode 2 picks an animation: 4 for top-down ships, otherwise 9 with
            // gunSprites and transparentIndex 3. Other modes pass -1.
            if (GameCanvas.gameMode == 2) {
                if (topDown) {
                    animIdx = 4;
                } else {
                    animIdx = 9;
                    gun = gunSprites;
                    GameCanvas.transparentIndex = 3;
                }
            }
            sprite.setAnimationFull(sequences, 0, (byte) animIdx, gun);
            // transparentIndex is a shared static, so it is put back to -1 right after the call
            // that used it.
            GameCanvas.transparentIndex = -1;
        }
        sprite.state = 0;
        sprite.isShip = true;
        sprite.collidable = true;
        return sprite;
    }

    public final void setTeam(int team) {
        super.setTeam(team);
    }

    public final void anchor() {
        // spawn already read the same config flag as topDown and picked the animation from it.
    }

    /**
     * Clears both the ship and soldier markers and sets team to -1, so the unit counts as neither
     * kind.
     */
    public final void resetFlags() {
        isShip = false;
        isSoldier = false;
        team = -1;
        collidable = false;
    }

    public final boolean update(long deltaTime) {
        int i;
        int sectorSize;
        switch (state) {
            // State 1 comes from activate and only moves on to 8; the removal itself happens on
            // the next update.
            case 1:
                state = 8;
                return true;
            case 8:
                // In squad mode 2 a ship with no hunter is dropped from Soldier.enemies, while one
                // with a hunter releases it instead.
                if (Soldier.squadMode == 2) {
                    if (hunter == null) {
                        Soldier.enemies.remove(this);
                    } else {
                        // Only a hunter that still has this ship as its target claims the next;
                        // one that already claimed another when it hit keeps that one.
                        if (hunter.guardTarget == this) {
                            hunter.findNearestTarget();
                        }
                        hunter = null;
                    }
                }
                GameCanvas.targetShips.remove(this);
                GameCanvas.visibleOthers.remove(this);
                // A kill is counted as light or medium by power, but only for a ship whose
                // team differs from the player's.
                if (GameCanvas.player.team != team && isShip) {
                    if (power == 0) {
                        GameCanvas.lightKills++;
                    } else {
                        GameCanvas.mediumKills++;
                    }
                }
                // A unitType of -1 is not counted.
                if (unitType != -1) {
                    Unit.collisionCounts[unitType]++;
                }
                // restart returns the ship to idlePool. The instance must not be used after this.
                restart();
                return true;
            case 9:
                // A drifting ship moves and stops at an edge, and its position is then copied from
                // offsetX and offsetY, as in the default state.
                if (drifting) {
                    super.update(deltaTime);
                    if (speed > 0 && bounceEdges()) {
                        speed = 0;
                    }
                    posX = offsetX;
                    posY = offsetY;
                }
                state = 0;
                checkBounds();
                // State was just set to 0, so 9 here means checkBounds set it. In that state the
                // ship fires at hunter every 5000 ms.
                if (state == 9 && hunter != null) {
                    // idleTime is cleared in the default state, so the 5000 ms count starts over
                    // whenever the ship leaves state 9.
                    idleTime += deltaTime;
                    if (idleTime >= 5000) {
                        idleTime = 0;
                        lockTarget = hunter;
                        fire();
                    }
                }
                return true;
            default: {
                super.update(deltaTime);
                if (speed > 0) {
                    if (bounceEdges()) {
                        speed = 0;
                        // When a ship of the squad type reaches an edge, its hunter looks for a
                        // new target and is released.
                        if (unitType == GameCanvas.squadType && hunter != null) {
                            hunter.findNearestTarget();
                            hunter = null;
                        }
                    }
                    posX = offsetX;
                    posY = offsetY;
                }
                // State 2 is set by fire and lasts until the animation stops reporting visible.
                // Row 0 is then shown again.
                if (state == 2) {
                    if (!animation.isVisible()) {
                        state = 0;
                        animation.setRow(0);
                    }

                }
                boolean isVisible = isOnScreen();
                if (idleTime != 0) {
                    idleTime = 0;
                }
                if (isVisible) {
                    idleAngle = angle;
                    // onHit sets hasTarget, and it is cleared at the end of each update, so it
                    // covers only contacts since the previous update. A contact restarts the sweep
                    // at 0, rising, and aims straight at lockTarget.
                    if (hasTarget) {
                        sweepingUp = true;
                        sweepAngle = 0;
                        sweepMs = 0;
                        // The y difference is taken as own minus target, so a target above the
                        // ship gives a positive value.
                        idleAngle = (short) GameCanvas.angleOf(lockTarget.offsetX - offsetX, offsetY - lockTarget.offsetY);
                        // Shots come only after configure has set isAiming, and only once
                        // reloadTime has gathered fireInterval ms.
                        if (isAiming) {
                            reloadTime += deltaTime;
                            if (reloadTime >= fireInterval) {
                                fire();
                                reloadTime = 0;
                            }
                        }

                    } else {
                        // With no contact this update the lock lapses, so the next onHit locks
                        // afresh and the sweep may resume.
                        lockedOn = false;
                    }
                    // sweep the aim back and forth over 0..180 degrees
                    if (sweepsAim && !lockedOn) {
                        if (reloadTime != 0) {
                            reloadTime = 0;
                        }
                        sweepMs += deltaTime;
                        // The sweep moves 60 degrees per second and keeps the leftover ms. For
                        // example, 40 ms gives a step of 2 and leaves 40 - 33 = 7 ms for the next
                        // update.
                        int sweepStep = sweepMs * 60 / 1000;
                        sweepMs -= (short) (sweepStep * 1000 / 60);
                        if (sweepingUp) {
                            sweepAngle += sweepStep;
                            if (sweepAngle >= 180) {
                                sweepingUp = false;
                                sweepAngle = 180;
                            }
                        } else {
                            sweepAngle -= sweepStep;
                            if (sweepAngle <= 0) {
                                sweepingUp = true;
                                sweepAngle = 0;
                            }
                        }
                        idleAngle = sweepAngle;
                    }
                    // Picks the first of sizeY sectors whose upper bound covers the angle. With
                    // sizeY 8, 100 degrees falls in sector 2, whose bound is 112. Angles past the
                    // last bound wrap to sector 0.
                    sectorSize = 360 / sizeY;
                    for (i = 0; i <= sizeY; i++) {
                        if (idleAngle <= i * sectorSize + sectorSize / 2) {
                            // The facing is the sector times sizeX / sizeY, so with sizeX 16 and
                            // sizeY 8, sector 2 gives facing 4.
                            setFacing((byte) (i % sizeY * (sizeX / sizeY)));
                            break;
                        }
                    }
                } else {
                    // Off screen the ship drops its reload progress and runs checkBounds unless it
                    // is mid-shot. If that leaves state 9 the ship stays in it; any other state,
                    // including 2, becomes 0.
                    animation.setRow(0);
                    if (reloadTime != 0) {
                        reloadTime = 0;
                    }
                    if (state != 2) {
                        checkBounds();
                    }
                    if (state == 9) {
                        return true;
                    }
                    state = 0;
                }
                if (hasTarget) {
                    hasTarget = false;
                }
                return true;
            }
        }
    }

    public final void draw(Graphics g) {
        // A shot is drawn with its trajectory in the single draw call after fire, and hasShot is
        // then cleared.
        if (hasShot) {
            super.draw(g);
            drawTrajectory(g);
            hasShot = false;
            return;
        }
        // Ships in state 8 are waiting for removal and are not drawn.
        if (state != 8) {
            super.draw(g);
        }
    }

    /**
     * Turns on timed firing. bounds[0] holds the enable flag at index 0, a team value at 1, the
     * two arcs at 2 and 3, and the minimum and maximum range at 4 and 5.
     */
    public final void configure(long interval, short arcBelow, short arcAbove, short minRange, short maxRange) {
        isAiming = true;
        fireInterval = interval;
        bounds[0][0] = 1;
        bounds[0][2] = arcBelow;
        bounds[0][3] = arcAbove;
        bounds[0][4] = minRange;
        bounds[0][5] = maxRange;
        // Team 0 stores 3 and team 1 stores 2. Any other team leaves the value unchanged.
        switch (team) {
            case 0:
                bounds[0][1] = 3;
                return;
            case 1:
                bounds[0][1] = 2;
                break;
        }
    }

    /**
     * target must be a Soldier, or the cast throws. The first contact after a lapse locks on.
     * Later contacts replace lockTarget only when strictly nearer by squared distance, so a
     * contact at (3, 4) from the ship (25) replaces a lock at (6, 8) (100).
     */
    public final void onHit(Unit target) {
        hasTarget = true;
        if (!lockedOn) {
            lockedOn = true;
            lockTarget = (Soldier) target;
            return;
        }
        if (lockTarget != target) {
            int dx2 = target.offsetX - offsetX;
            int dy2 = target.offsetY - offsetY;
            int dist2 = dx2 * dx2 + dy2 * dy2;
            int dx1 = lockTarget.offsetX - offsetX;
            int dy1 = lockTarget.offsetY - offsetY;
            if (dist2 < dx1 * dx1 + dy1 * dy1) {
                lockTarget = (Soldier) target;
            }
        }
    }

    private void fire() {
        target = lockTarget;
        animation.setRow(1);
        animation.restart();
        hasShot = true;
        state = 2;
        // Masking the sign bit keeps the roll in 0..100, and it hits when roll <= hitChance, so
        // hitChance 50 hits on 51 of the 101 rolls.
        if ((Unit.random.nextInt() & 0x7FFFFFFF) % 101 <= hitChance) {
            lockTarget.takeHit(true, power);
        }
    }

    /**
     * Stops the ship and makes it non-collidable, then leaves removal to the next two updates
     * through states 1 and 8.
     */
    public final void activate() {
        collidable = false;
        state = 1;
        speed = 0;
        isActive = true;
    }
}
