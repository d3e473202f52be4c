/*
 * Models a pooled combat unit: obtain takes a Soldier from unitPool and registers it in Unit.pool,
 * update drives it through a numbered state machine each frame, and reset or release clears it and
 * puts it back in the pool. Movement runs through moveTowardTarget. It steers toward destination,
 * which may be a spawn point, a guard target, a group leader or an escape waypoint, by issuing
 * turn actions through performAction. performAction also handles shots, evasion, stopping and
 * speed changes. Statics shared by all units hold the follow group of at most three attachedUnits,
 * the three shot slots with their sprites, the per-slot watch counts and squadMode, which changes
 * how units hunt and follow. updateSlots and renderSlots are static and advance and draw the shot
 * slots apart from any unit, and resetStatics clears all of this shared state.
 */
import javax.microedition.lcdui.Graphics;

public final class Soldier extends Unit {

	/**
	 * Length of unitWatchCounts, the counters that watch increments, unregisterSlots decrements
	 * and the waiting state 11 reads through watchedSlot.
	 */
	private static final int MAX_UNITS = 10;
	/**
	 * Size of the shared follow group; attachTo refuses new members once attachedCount reaches it,
	 * counted across all soldiers.
	 */
	private static final int MAX_GROUP_SIZE = 3;
	/**
	 * Number of shot slots; performAction 15 takes the first free one, and updateSlots and
	 * renderSlots walk them in index order.
	 */
	private static final int SLOT_MAX = 3;
	private static int poolCapacity = 10;
	private static int poolGrowth = 1;
	/**
	 * Recycled units live here: obtain removes from the end and reset appends, so the most
	 * recently reset unit is the next one handed out.
	 */
	private static LinkedRing unitPool = new LinkedRing(new Soldier(), poolCapacity, poolGrowth);
	/**
	 * Angle from this unit toward its steering point, recomputed on each moveTowardTarget;
	 * adjustAttachedSpeeds compares it with the current angle.
	 */
	public int aimAngle;
	/**
	 * The follow target held while an attached unit breaks off to chase; once the chase ends the
	 * unit rejoins it through attachTo and it is cleared.
	 */
	private Unit savedTarget;
	/**
	 * When set, assignRole makes every unit that gets a role a commanded follower of the player.
	 */
	public static boolean dirty;
	/**
	 * Bounds of the retreat zone checked by updateEdgeState; entering it in gameMode 3 sends the
	 * unit into state 5.
	 */
	public static short minX = 0;
	public static short maxX = 120;
	public static short minY = 500;
	public static short maxY = 750;
	/**
	 * Edge of the retreat zone a unit must leave by to count as gone (0 left, 1 top, 2 right, 3
	 * bottom). It also sets where state 7 puts the unit back.
	 */
	public static int spawnSide = 0;
	/**
	 * -1 turns the range check off; otherwise an attached, non-commanded unit detaches when its
	 * squared distance from its guard target or spawn point exceeds this value squared.
	 */
	public static int maxChaseRange = -1;
	/**
	 * 0 sends units home, 1 keeps a fixed offset to the guard target, 2 hunts the guard target and
	 * hands it on when a unit dies or runs dry.
	 */
	public static int squadMode;
	/**
	 * Unclaimed enemies. findNearestTarget removes the one it picks and assignNearest puts one
	 * back when no unit can take it.
	 */
	public static SpriteList enemies;
	/**
	 * Enables the retreat-zone handling in updateEdgeState.
	 */
	public boolean engaged;
	/**
	 * Set by setTimer; while true the unit loses energy over time and dies when it runs out.
	 */
	private boolean timed;
	public boolean autoFace;
	public boolean autoAim;
	/**
	 * Enables updateBounce, which turns the unit away from the field edges.
	 */
	public boolean bounces;
	public boolean slowing;
	public boolean reviveQueued;
	/**
	 * Falls by 2 per second while timed; state 7 refills it from maxEnergy.
	 */
	public int energy;
	public int maxEnergy;
	public boolean savedBounce;
	/**
	 * Milliseconds not yet turned into energy loss; updateEnergy keeps the remainder so short
	 * frames still add up.
	 */
	private long energyTick;
	/**
	 * Speed before action 18 set it to zero; it is restored when state 4 ends.
	 */
	private short savedSpeed;
	/**
	 * Milliseconds since the last action 18. It stops growing once it reaches 2000, which is also
	 * the threshold that action tests.
	 */
	private long rageTimer;
	/**
	 * Set for roles 3 to 5; two hits while invisible and not trapped start the escape route in
	 * takeHit.
	 */
	public boolean invisible;
	public boolean trapped;
	/**
	 * Escape route built by takeHit, nearest first; waypointIndex is the entry being headed for,
	 * or -1 when there is no route.
	 */
	private Ship[] waypoint;
	private int waypointIndex;
	/**
	 * Hits counted toward trapping; stallTimer clears it every 3800 ms.
	 */
	private short hitCount;
	private int stallTimer;
	/**
	 * Milliseconds spent in state 10 so far, compared with delayLimit.
	 */
	private long delay;
	private long delayLimit;
	/**
	 * A positive value makes state 11 wait this many milliseconds instead of watching a slot.
	 */
	public long spawnDelay = -1L;
	/**
	 * Index into unitWatchCounts that state 11 waits on; -1 means no slot is watched.
	 */
	public int watchedSlot = -1;
	/**
	 * A busy unit is skipped as a target by action 20 and is set while it dies, dodges or is held.
	 */
	public boolean busy;
	public int[] spawnPoint = new int[2];
	public Unit guardTarget;
	/**
	 * Chooses the death presentation: 0 overlays attackAnim, 1 plays the main animation, 2 plays
	 * it with the five combo effects.
	 */
	public int attackStyle;
	public int health = 100;
	public int maxHealth = 100;
	public int topSpeed = 100;
	/**
	 * The speed updateSpeed settles toward when not accelerating; retreat, grouping and action 25
	 * change it, and baseSpeed is the value it returns to.
	 */
	public int cruiseSpeed = 70;
	public int turnRate = 60;
	public int savedTurnRate;
	/**
	 * Percent chance, rolled every 10 seconds, that an idle unit fires a shot slot; action 15 sets
	 * it to 0 once bullets run out.
	 */
	public int callChance;
	public Unit targetUnit;
	/**
	 * True while an edge turn or the retreat zone owns the unit's heading; movement steering and
	 * bounceEdges are skipped then.
	 */
	public boolean dodging;
	/**
	 * 0 straight, 1 turning with angle increasing, 2 with angle decreasing; updateTurnAnimation
	 * shows row 2 for 1 and row 1 for 2.
	 */
	public byte turnDirection;
	public byte prevTurnDirection;
	public int turnTimer;
	/**
	 * Heat added by each shot (11 per shot, capped at 240) and drained at 14 per second by
	 * updateRecoil.
	 */
	public int cooldown;
	public int bulletsLeft;
	private int startBullets;
	public int role;
	/**
	 * Set on a soldier while an attached unit follows it, so updateEdgeState knows to release its
	 * followers.
	 */
	public boolean pursued;
	public boolean hasCommand;
	private long aiTimer;
	/**
	 * 4 holds fire in fireWhileAttached until cooldown is back at 0; any other value allows
	 * firing.
	 */
	private int fireState;
	private int blinkPeriod = 250;
	/**
	 * Action 20 can only fire while this is 0. It grows by dt on every call and wraps to 0 at
	 * blinkPeriod, which spaces shots apart.
	 */
	private long blinkTimer;
	private long blinkFlashTimer = 0L;
	/**
	 * Radius of the ring the unit circles around its destination; moveTowardTarget turns it into
	 * the overShoot and underShoot distances.
	 */
	private int approachRadius = 50;
	/**
	 * Milliseconds an unattached unit waits before it re-aims; a chase start resets it to 0.
	 */
	private int idleTime;
	/**
	 * -1 when unused; during a chase it holds a distance the unit must first gain before it turns
	 * toward the target, unless it already faces it.
	 */
	private int turnBudget = -1;
	/**
	 * Offset from the target kept in squad mode 1, recorded by setTarget.
	 */
	private int offsetX2;
	private int offsetY2;
	/**
	 * Speed recorded by setTarget in squad mode 1; attachTo and clearFollowers restore it.
	 */
	private short savedPower;
	/**
	 * 0 copies the target's motion exactly through tryFollowTarget, 1 steers toward the offset
	 * point until within 2 units of it.
	 */
	private byte offsetMode;
	/**
	 * Marks the commanding unit that findCommander returns; its followers are released when it
	 * dies.
	 */
	public boolean commandable;
	public int defaultGroup;
	public boolean dodges;
	public boolean patrols;
	public boolean playerControlled;
	/**
	 * Weapon sprite shown during state 2; without it the body's row 3 is used as the attack pose.
	 */
	private Sprite primaryAnim;
	/**
	 * Milliseconds since the last blink toggle during flashing; blinkOn hides the body on
	 * alternate 100 ms periods.
	 */
	private int blinkCount;
	private boolean blinkOn;
	public short baseSpeed;
	/**
	 * Milliseconds since the last evade (action 17), capped at 2000 by updateTimers.
	 */
	private long cooldownTimer;
	/**
	 * Set when cooldown hits 240; for the next 900 ms no shots fire and cooldown does not drain.
	 */
	public boolean recoiling;
	/**
	 * Set by actions 16 and 20 and cleared at the end of each updateRecoil, so a player who fired
	 * skips one frame of cooldown drain.
	 */
	public boolean justHit;
	private long recoilSubTimer;
	/**
	 * Turn action (1 or 2) chosen when an edge turn starts and repeated each frame of it.
	 */
	private int turnPhase = -1;
	/**
	 * Leftover milliseconds of turning not yet worth a whole degree.
	 */
	private short turnAccum;
	/**
	 * Animation currently overlaid on the body, always one of hitAnim, deathAnim or attackAnim; it
	 * owns nothing itself.
	 */
	private Sprite activeAnim;
	private Sprite hitAnim;
	private Sprite deathAnim;
	private Sprite attackAnim;
	/**
	 * Static, so every combo unit shares the same five effect sprites.
	 */
	private static Sprite[] comboAnims; // effects for the combo death animation
	/**
	 * Index of the last combo effect started; -1 before the first and again after the animation
	 * ends.
	 */
	private static int comboStage = -1;
	/**
	 * Milliseconds since the current death or hit animation started; draw uses it to hide the body
	 * after 250 ms for attackStyle 0.
	 */
	private int actionTimer;
	/**
	 * Milliseconds of the current flashing period; flashing ends at 2000.
	 */
	private long blinkDuration;
	/**
	 * Set by updateBounce before each turnStep call so turnStep checks whether the heading has
	 * reached turnTarget.
	 */
	private boolean turnPending;
	private int turnTarget;
	/**
	 * Number of shot slots with a non-zero status; updateSlots and renderSlots stop early once
	 * they have seen that many.
	 */
	private static int activeCount;
	// sprite slot state
	private static int[][] slotState = new int[SLOT_MAX][5]; // [i][0]=status, [1]=col, [2]=row, [3]=px, [4]=py
	/**
	 * Sprite played while a slot has status 1; when it ends the slot moves to status 2 and
	 * altFrameSlots takes over.
	 */
	public static Sprite[] frameSlots = new Sprite[SLOT_MAX];
	public static Sprite[] altFrameSlots = new Sprite[SLOT_MAX];
	/**
	 * Milliseconds since the last shot slot was used, capped at 1000; only the player must wait
	 * the full second between shots.
	 */
	private int reloadTimer;
	/**
	 * True while this unit is in attachedUnits and follows targetUnit.
	 */
	private boolean attached;
	/**
	 * True while the unit races for a chase target; steering and range checks differ then.
	 */
	private boolean chasing;
	/**
	 * Marks a freshly assigned hunting target; cleared once the unit comes within twice its
	 * turning distance of it.
	 */
	public boolean targetSet;
	/**
	 * attachedUnits[0..attachedCount-1] holds the group in join order; detach moves later members
	 * down so the order, and each member's distance band, stays compact.
	 */
	private static int attachedCount;
	private static Soldier[] attachedUnits = new Soldier[MAX_GROUP_SIZE];
	/**
	 * Point the unit steers for; it is refreshed from targetUnit on each moveTowardTarget while
	 * there is a target.
	 */
	private int[] destination = new int[2];
	/**
	 * Speed change per second applied by updateSpeed.
	 */
	private int accelRate = 25;
	/**
	 * While true updateSpeed raises speed toward topSpeed instead of cruiseSpeed; it clears itself
	 * once topSpeed is reached.
	 */
	private boolean accelerating;
	/**
	 * Set by action 25; once speed has come down to the reduced cruiseSpeed, cruiseSpeed goes back
	 * to baseSpeed.
	 */
	private boolean resetSpeedPending;
	/**
	 * Milliseconds not yet turned into a whole speed step.
	 */
	private int accelAccum;
	private boolean comboActive;
	/**
	 * Milliseconds spent in state 11 counted against spawnDelay.
	 */
	private long waitTimer;
	private int watchIndex = -1; // unit slot this unit is counted in
	/**
	 * True while a hit animation plays over the body; the unit stays non-collidable until it ends.
	 */
	private boolean hitReacting;
	/**
	 * While true the body blinks for 2000 ms.
	 */
	public boolean flashing;
	/**
	 * Lets the attack pose without a weapon sprite last one extra update before state 0 returns.
	 */
	private boolean idleTick;
	private static int[] unitWatchCounts = new int[MAX_UNITS]; // how many units are counted in each slot

	/**
	 * Creates a fresh unit; the constructor is private, so instances come only from here or
	 * through obtain.
	 */
	public final LinkNode newInstance() {
		return new Soldier();
	}

	/**
	 * Clears a unit for reuse and puts it back in unitPool. Passing true also takes it out of
	 * Unit.pool; release passes true.
	 */
	public final void reset(boolean unlink) {
		super.reset(false);
		// State 8 means removed, so an update that still reaches this unit does no game work
		// beyond the removal path.
		super.state = 8;
		// The unit's group entry is set to null in place without lowering attachedCount; the group
		// loops skip null entries.
		for (int i = 0; i < attachedCount; i++) {
			if (attachedUnits[i] != null) {
				if (attachedUnits[i] == this)
					attachedUnits[i] = null;
			}
		}
		if (unlink) {
			Unit.pool.remove(this);
		}
		// The unit goes back to the pool before its fields are cleared; only unregisterSlots reads
		// one of them (watchIndex) in between.
		unitPool.addLast(this);
		unregisterSlots();
		super.collidable = false;
		super.collisionGroup = 0;
		super.bounds[0][0] = 0;
		super.drifting = false;
		savedTurnRate = 0;
		trapped = false;
		invisible = false;
		guardTarget = null;
		callChance = 0;
		targetUnit = null;
		dodging = false;
		turnDirection = 0;
		prevTurnDirection = 0;
		turnTimer = 0;
		cooldown = 0;
		slowing = false;
		waypoint = null;
		waypointIndex = -1;
		hitCount = 0;
		stallTimer = 0;
		delay = 0L;
		delayLimit = 0L;
		aiTimer = 0L;
		role = 0;
		pursued = false;
		hasCommand = false;
		idleTime = 0;
		turnBudget = -1;
		offsetX2 = 0;
		offsetY2 = 0;
		savedPower = 0;
		offsetMode = 0;
		commandable = false;
		savedBounce = false;
		energyTick = 0L;
		cooldownTimer = 0L;
		rageTimer = 0L;
		recoiling = false;
		justHit = false;
		recoilSubTimer = 0L;
		turnPhase = -1;
		turnAccum = 0;
		actionTimer = 0;
		blinkDuration = 0L;
		turnPending = false;
		turnTarget = 0;
		reloadTimer = 0;
		attached = false;
		chasing = false;
		targetSet = false;
		accelerating = false;
		resetSpeedPending = false;
		accelAccum = 0;
		waitTimer = 0L;
		watchIndex = -1;
		hitReacting = false;
		flashing = false;
		idleTick = false;
		// recycle all anim refs
		if (primaryAnim != null) {
			primaryAnim.recycle();
			primaryAnim = null;
		}
		if (attackAnim != null) {
			attackAnim.recycle();
			attackAnim = null;
		}
		if (hitAnim != null) {
			hitAnim.recycle();
			hitAnim = null;
		}
		if (deathAnim != null) {
			deathAnim.recycle();
			deathAnim = null;
		}
		if (activeAnim != null) {
			activeAnim = null; // shares references above, just null it
		}
		releaseAnimation();
		busy = false;
		// comboAnims is static, so resetting a combo unit recycles and nulls the shared entries
		// for every unit until loadAnims creates them again.
		if (comboActive) {
			for (int i = 0; i < comboAnims.length; i++) {
				comboAnims[i].recycle();
				comboAnims[i] = null;
			}
		}
		comboActive = false;
	}

	public final void release() {
		this.reset(true);
	}

	private Soldier() {
	}

	/*************************************************************************
	 * Clears the shared slot, group and counter state.
	 *************************************************************************/
	public static final void resetStatics() {
		// After this the slot sprites are gone; performAction 15 restarts frameSlots entries, so
		// they must be filled again before the next shot.
		squadMode = 0;
		dirty = false;
		for (int i = 0; i < SLOT_MAX; i++) {
			slotState[i][0] = 0;
			if (frameSlots[i] != null) {
				frameSlots[i].recycle();
				frameSlots[i] = null;
			}
			if (altFrameSlots[i] != null) {
				altFrameSlots[i].recycle();
				altFrameSlots[i] = null;
			}
		}
		activeCount = 0;
		attachedCount = 0;
		for (int i = 0; i < MAX_GROUP_SIZE; i++) {
			attachedUnits[i] = null;
		}
		for (int i = 0; i < MAX_UNITS; i++) {
			unitWatchCounts[i] = 0;
		}
	}

	/*************************************************************************
	 * Takes a unit from the pool and makes it active.
	 *************************************************************************/
	public static final Soldier obtain(int role) {
		Soldier spr = (Soldier) unitPool.removeLast();
		Unit.pool.add(spr);
		if (role != -1) {
			spr.frameIndex = (byte) role;
			spr.seqIndex = 0;
			// A reused unit keeps its animation object, so setAnimation only runs for a unit that
			// never had one.
			if (spr.animation == null) {
				spr.setAnimation(Unit.sequences, 0);
			}
		}
		spr.state = 0;
		// isSoldier marks the sprite as a Soldier for the casts elsewhere in this class.
		spr.isSoldier = true;
		spr.collidable = true;
		return spr;
	}

	/**
	 * A combo unit always gets collisionGroup 3 whatever its team; otherwise the group follows the
	 * team.
	 */
	public final void setTeam(int team) {
		super.setTeam(team);
		if (this.comboActive) {
			super.collisionGroup = 3;
			return;
		}
		// frameIndex 0 keeps its pose. Team 0 uses pose 1, team 1 uses pose 2, and other teams
		// leave the pose unchanged.
		if (frameIndex != 0) {
			// Team 0 gives collisionGroup 1 and team 1 gives 2; the return and the break end the
			// method alike.
			switch (team) {
				case 0: {
					super.collisionGroup = 1;
					return;
				}
				case 1: {
					super.collisionGroup = 2;
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Only true changes collisionGroup; false clears the flag but leaves the group as it is until
	 * the next setTeam.
	 */
	public final void setComboActive(boolean isDeva) {
		if (isDeva) {
			super.collisionGroup = 3;
			comboActive = isDeva;
			return;
		}
		comboActive = false;
	}

	/**
	 * false leaves the layer as it was.
	 */
	public final void setHighLayer(boolean high) {
		if (high) {
			super.layer = 3;
		}
	}

	/*************************************************************************
	 * tryIdle - makes the unit collidable again once no hit, blink or dodge is
	 * running
	 *************************************************************************/
	private void tryIdle() {
		if (!flashing) {
			if (!hitReacting) {
				if (!dodging) {
					// Only the idle (0) and firing (2) states make the unit collidable again.
					if (super.state == 0 || super.state == 2) {
						super.collidable = true;
						busy = false;
					}
				}
			}
		}
	}

	/*************************************************************************
	 * updateEdgeState - handles entering and leaving the retreat zone
	 *************************************************************************/
	private void updateEdgeState() {
		// The unit is inside the zone when offsetX lies in minX..maxX and offsetY in minY..maxY,
		// bounds included.
		if (super.offsetX >= minX && super.offsetX <= maxX && super.offsetY >= minY
				&& super.offsetY <= maxY) {
			// Entering the zone starts the retreat unless the unit is already retreating (5, 6 or
			// 7) or evading (3), and only in gameMode 3.
			if (super.state != 5 && super.state != 6 && super.state != 7 && super.state != 3
					&& GameCanvas.gameMode == 3) {
				if (dodging) {
					// An edge turn in progress had raised turnRate, so the saved rate is put back
					// before the retreat takes over the dodging flag.
					turnRate = savedTurnRate;
				}
				super.state = 5;
				// The retreat runs at a third of base speed in integer steps; baseSpeed 90 gives
				// 90 * 33 / 100 = 29.
				cruiseSpeed = baseSpeed * 33 / 100;
				accelerating = false;
				resetSpeedPending = false;
				super.collidable = false;
				busy = true;
				savedBounce = bounces;
				dodging = true;
				bounces = false;
				// Every soldier following this one is detached and goes back to its own home
				// target.
				if (pursued) {
					int count = GameCanvas.allSprites.count();
					GameCanvas.allSprites.resetCursor();
					for (int i = 1; i <= count; i++) {
						Unit sprite = GameCanvas.allSprites.next();
						if (sprite.isSoldier) {
							Soldier soldier = (Soldier) sprite;
							if (this == soldier.targetUnit) {
								// units chasing this one let go
								soldier.detach();
							}
						}
					}
					pursued = false;
				}
			}
		} else {
			// A retreating unit outside the zone left it either through its spawnSide edge, which
			// ends the run in state 7, or through another side, which cancels the retreat.
			if (super.state == 5) {
				boolean outside = true;
				switch (spawnSide) {
					case 0: // left edge
						// With spawnSide 0 the unit counts as gone only when offsetX < minX;
						// leaving through the top, right or bottom returns it to state 0 at base
						// speed.
						if (super.offsetX >= minX)
							outside = false;
						break;
					case 1: // top edge
						if (super.offsetY >= minY)
							outside = false;
						break;
					case 2: // right edge
						if (super.offsetX <= maxX)
							outside = false;
						break;
					case 3: // bottom edge
						if (super.offsetY <= maxY)
							outside = false;
						break;
					default:
						break;
				}
				if (outside) {
					super.state = 7;
					return;
				}
				cruiseSpeed = baseSpeed;
				super.state = 0;
				super.collidable = true;
				busy = false;
				dodging = false;
				bounces = savedBounce;
				return;
			}
			// State 6 covers a unit placed back inside the zone by state 7; once it drives out, it
			// becomes active and the commanded units join it.
			if (super.state == 6) {
				super.state = 0;
				super.collidable = true;
				busy = false;
				dodging = false;
				bounces = savedBounce;
				int count = GameCanvas.allSprites.count();
				GameCanvas.allSprites.resetCursor();
				for (int i = 1; i <= count; i++) {
					Unit sprite = GameCanvas.allSprites.next();
					if (sprite != null && sprite.isSoldier) {
						Soldier soldier = (Soldier) sprite;
						if (soldier.hasCommand) {
							if (soldier.state != 11) {
								if (soldier != this) {
									soldier.attachTo(this);
								}
							}
						}
					}
				}
				// cooldownTimer is forced to 2000 so that action 17 passes its own 2000 ms check
				// and the queued evade starts at once.
				if (reviveQueued) {
					reviveQueued = false;
					cooldownTimer = 2000L;
					triggerAction(17);
				}
			}
		}
	}

	/*************************************************************************
	 * updateSpeed - linear acceleration toward the target speed
	 *************************************************************************/
	private void updateSpeed(long dt) {
		accelAccum = (int) (accelAccum + dt);
		int step = accelRate * accelAccum / 1000;
		accelAccum = (int) (accelAccum - step * 1000 / accelRate);
		int ceiling = this.cruiseSpeed;
		if (this.accelerating) {
			ceiling = this.topSpeed;
		}
		// At or below the ceiling the unit speeds up without passing it; above it, the unit slows
		// toward cruiseSpeed and stops at it.
		if (super.speed <= ceiling) {
			super.speed += step;
			if (super.speed > ceiling) {
				super.speed = (short) ceiling;
			}
		} else if (super.speed >= this.cruiseSpeed) {
			super.speed -= step;
			if (super.speed < this.cruiseSpeed) {
				super.speed = (short) this.cruiseSpeed;
			}
		}
		if (resetSpeedPending) {
			if (super.speed <= this.cruiseSpeed) {
				resetSpeedPending = false;
				this.cruiseSpeed = baseSpeed;
			}
		}
		// Acceleration is a one-shot burst: once topSpeed is reached the ceiling falls back to
		// cruiseSpeed and the unit slows again.
		if (this.accelerating && super.speed >= this.topSpeed) {
			accelerating = false;
		}
	}

	/*************************************************************************
	 * updateTimers - ticks cooldownTimer, rageTimer, reloadTimer
	 *************************************************************************/
	private void updateTimers(long dt) {
		// Each timer stops growing at the value its action waits for, so it cannot overflow
		// however long the unit waits.
		if (cooldownTimer < 2000L) {
			cooldownTimer += dt;
		}
		if (rageTimer < 2000L) {
			rageTimer += dt;
		}
		if (reloadTimer < 1000) {
			reloadTimer = (int) (reloadTimer + dt);
		}
	}

	/*************************************************************************
	 * updateRecoil - fire cooldown and its recovery
	 *************************************************************************/
	private void updateRecoil(long dt) {
		// The player skips the drain on frames after firing; any other unit drains every frame.
		if (GameCanvas.player != this || !justHit) {
			if (recoiling) {
				recoilSubTimer += dt;
				// After 900 ms of recoil firing is allowed again, but cooldown itself has not
				// dropped yet.
				if (recoilSubTimer >= 900L) {
					recoilSubTimer = 0L;
					recoiling = false;
				}
			} else if (cooldown > 0) {
				recoilSubTimer += dt;
				// Cooldown drains 14 per second with the remainder carried over: 100 ms gives 14 *
				// 100 / 1000 = 1 point and keeps 100 - 71 = 29 ms. A full 240 takes about 17
				// seconds.
				int drained = (int) (14L * recoilSubTimer / 1000L);
				recoilSubTimer -= (long) (short) (drained * 1000 / 14);
				cooldown -= drained;
				if (cooldown <= 0) {
					cooldown = 0;
					recoilSubTimer = 0L;
				}
			}
		}
		// A shot fired during this frame's moveTowardTarget sets justHit after this point, so it
		// is only seen on the next frame.
		justHit = false;
	}

	/*************************************************************************
	 * updateBounce - turns the unit away from the field edges
	 *************************************************************************/
	private void updateBounce(long dt) {
		// bounce stays true when no left or right edge turn ran; step stays true when no top or
		// bottom turn ran either. Only then does an edge turn in progress end.
		boolean bounce = true;
		boolean step = true;
		// The left-edge turn to 0 is skipped in the top-left corner while a turn to 270 is already
		// under way, so two edges do not swap targets every frame.
		if (super.offsetX <= 0 + GameCanvas.borderMargin
				&& (super.offsetY > 0 + GameCanvas.borderMargin || turnTarget != 270)) {
			bounce = false;
			turnPending = true;
			turnTarget = 0;
			// Vertical edges pass xAxis true, which flips the turn direction turnStep picks from
			// the velocity.
			turnStep(dt, true);
		} else if (super.offsetX >= GameCanvas.levelWidth - GameCanvas.borderMargin
				&& (super.offsetY > 0 + GameCanvas.borderMargin || turnTarget != 270)
				&& (super.offsetY < GameCanvas.levelHeight - GameCanvas.borderMargin || turnTarget != 90)) {
			bounce = false;
			turnPending = true;
			turnTarget = 180;
			turnStep(dt, true);
		}
		if (bounce) {
			// Top edge turns toward 270 and bottom edge toward 90, since the vertical axis of
			// angles points up the screen.
			if (super.offsetY <= 0 + GameCanvas.borderMargin) {
				step = false;
				turnPending = true;
				turnTarget = 270;
				turnStep(dt, false);
			} else if (super.offsetY >= GameCanvas.levelHeight - GameCanvas.borderMargin) {
				step = false;
				turnPending = true;
				turnTarget = 90;
				turnStep(dt, false);
			}
		}
		if (bounce) {
			if (step) {
				// Clear of every edge: the dodge ends, collisions may resume and the normal turn
				// rate returns.
				if (dodging) {
					dodging = false;
					tryIdle();
					turnRate = savedTurnRate;
				}
			}
		}
	}

	/*************************************************************************
	 * Picks the facing frame that matches the current angle.
	 *************************************************************************/
	private void updateAim() {
		// sizeY is the number of facing directions; sizeX / sizeY spreads them across the columns,
		// so with sizeX 16 and sizeY 8 sector 2 shows column 4.
		int sector = 360 / super.sizeY;
		for (int i = 0; i <= super.sizeY; i++) {
			// Sector i covers angles up to i*sector + sector/2. With sizeY 8 the sector is 45, so
			// angle 100 picks i = 2 (limit 112). Angles above the last limit wrap to sector 0.
			if (super.angle <= i * sector + (sector / 2)) {
				// i % sizeY maps the final pass (i == sizeY, angles near 360) back to column 0.
				byte facing = (byte) (i % super.sizeY * (super.sizeX / super.sizeY));
				setFacing(facing);
				if (primaryAnim != null) {
					primaryAnim.setColumn(facing);
				}
				return;
			}
		}
	}

	/*************************************************************************
	 * Shows the animation row that matches the turn direction.
	 *************************************************************************/
	private void updateTurnAnimation() {
		int row = 0;
		switch (turnDirection) {
			case 1:
				row = 2;
				break;
			case 2:
				row = 1;
				break;
			default:
				break;
		}
		animation.setRow(row);
	}

	/*************************************************************************
	 * Drains energy over time; the unit dies when it runs out.
	 *************************************************************************/
	private void updateEnergy(long dt) {
		// Energy reaching 0 kills the unit on the following call; until then the drain continues.
		if (energy <= 0) {
			die();
			return;
		}
		energyTick += dt;
		// Each 500 ms removes one point: 300 ms gives 0 and keeps 300, a further 300 ms gives 1
		// and keeps 600 - 500 = 100.
		int drained = (int) (2L * energyTick / 1000L);
		energyTick -= (long) (short) (drained * 1000 / 2);
		energy -= drained;
	}

	/*************************************************************************
	 * Per-frame update of the unit.
	 *************************************************************************/
	public final boolean update(long dt) {
		boolean canMove = true;
		// States that end the frame early or must be set up before the common update: 1 dying, 8
		// removed, 9 held, 10 delayed, 11 waiting.
		switch (super.state) {
			case 1:
				switch (attackStyle) {
					// Style 0 plays attackAnim over the body; when it finishes the unit moves to
					// state 8 and is removed on the next update.
					case 0: {
						actionTimer = (int) (actionTimer + dt);
						activeAnim.update(dt);
						if (!activeAnim.isVisible()) {
							activeAnim = null;
							actionTimer = 0;
							super.state = 8;
						}
						break;
					}
					case 1: {
						animation.update(dt);
						if (!animation.isVisible()) {
							super.state = 8;
						}
						break;
					}
					case 2: {
						actionTimer = (int) (actionTimer + dt);
						animation.update(dt);
						int frame = animation.step;
						// Effects start at frames 4 to 7; frame 5 starts two at once. comboStage
						// keeps each one from starting twice, and the loop below only updates the
						// ones already started.
						if (frame >= 4 && comboStage < 0) {
							comboAnims[0].restart();
							comboStage++;
						}
						if (frame >= 5 && comboStage < 2) {
							comboAnims[1].restart();
							comboStage++;
							comboAnims[2].restart();
							comboStage++;
						}
						if (frame >= 6 && comboStage < 3) {
							comboAnims[3].restart();
							comboStage++;
						}
						if (frame >= 7 && comboStage < 4) {
							comboAnims[4].restart();
							comboStage++;
						}
						for (int i = 0; i <= comboStage; i++) {
							if (comboAnims[i].isVisible()) {
								comboAnims[i].update(dt);
							}
						}
						if (!animation.isVisible()) {
							comboStage = -1;
							super.state = 8;
							actionTimer = 0;
						}
						break;
					}
					default:
						break;
				}
				return true;
			case 8:
				// Deaths of units not on the player's team count as kills, split by power: 0
				// counts as light and any other value as heavy.
				if (GameCanvas.player.team != super.team) {
					if (power == 0) {
						GameCanvas.lightKills++;
					} else {
						GameCanvas.heavyKills++;
					}
				}
				GameCanvas.visibleSprites.remove(this);
				if (super.unitType != -1) {
					Unit.collisionCounts[super.unitType]++;
				}
				// The watch count is given back before removal; the later reset finds watchIndex
				// already at -1 and does nothing more.
				unregisterSlots();
				// In gameMode 1 other units come back through respawn instead of returning to the
				// pool; the player is always released.
				if (GameCanvas.gameMode == 1 && GameCanvas.player != this) {
					respawn();
				} else {
					release();
				}
				return true;
			case 9:
				// A drifting held unit still moves, then state is set to 0 so checkBounds can
				// decide afresh whether it is still held.
				if (super.drifting) {
					super.update(dt);
					if (!dodging) {
						bounceEdges();
					}
					super.posX = super.offsetX;
					super.posY = super.offsetY;
				}
				super.state = 0;
				checkBounds();
				// Only a unit that checkBounds left in state 9 and that has a role gets the held
				// movement.
				if (super.state == 9 && role != 0) {
					updateHeld(dt);
				}
				return true;
			case 10:
				// Waits out delayLimit milliseconds invisible; resume then restores collisions and
				// targeting for units with a role.
				if (delay < delayLimit) {
					delay += dt;
					return true;
				}
				delay = 0L;
				if (role != 0) {
					resume();
				}
				super.state = super.savedState;
				if (isOnScreen()) {
					// snap to the nearest screen edge
					int left = super.offsetX + GameCanvas.scrollX;
					int right = 132 - GameCanvas.scrollX - super.offsetX;
					int top = super.offsetY + GameCanvas.scrollY;
					int bottom = 176 - GameCanvas.scrollY - super.offsetY;
					if ((left < right ? left : right) < (top < bottom ? top : bottom)) {
						if (left < right) {
							super.offsetX = (short) -GameCanvas.scrollX;
							super.angle = 0;
						} else {
							super.offsetX = (short) (132 - GameCanvas.scrollX);
							super.angle = 180;
						}
					} else if (top < bottom) {
						super.offsetY = (short) -GameCanvas.scrollY;
						super.angle = 270;
					} else {
						super.offsetY = (short) (176 - GameCanvas.scrollY);
						super.angle = 90;
					}
					super.posX = super.offsetX;
					super.posY = super.offsetY;
				}
				break;
			case 11: {
				boolean ready = false;
				// A positive spawnDelay, in ms, takes precedence. Otherwise the unit waits until no
				// unit is counted in watchedSlot.
				if (spawnDelay > 0L) {
					waitTimer += dt;
					if (waitTimer >= spawnDelay) {
						ready = true;
					}
				} else if (watchedSlot != -1 && unitWatchCounts[watchedSlot] <= 0) {
					ready = true;
				}
				if (!ready) {
					return true;
				}
				// delayLimit 0 makes the next update leave state 10 at once through the normal
				// resume path.
				super.state = 10;
				delayLimit = 0L;
				break;
			}
			default:
				break;
		}
		// The hit animation runs alongside any state; when it ends tryIdle may make the unit
		// collidable again.
		if (hitReacting) {
			actionTimer = (int) (actionTimer + dt);
			activeAnim.update(dt);
			if (!activeAnim.isVisible()) {
				hitReacting = false;
				activeAnim = null;
				actionTimer = 0;
				tryIdle();
			}
		}
		if (flashing) {
			// The body toggles every 100 ms, so 2000 ms of flashing gives about 20 toggles.
			blinkCount = (int) (blinkCount + dt);
			if (blinkCount >= 100) {
				blinkCount = 0;
				blinkOn = !blinkOn;
			}
			blinkDuration += dt;
			if (blinkDuration >= 2000L) {
				flashing = false;
				blinkDuration = 0L;
				tryIdle();
			}
		} else {
			blinkCount = 0;
			blinkOn = false;
		}
		super.update(dt);
		if (!dodging) {
			bounceEdges();
		}
		if (engaged) {
			updateEdgeState();
		}
		if (slowing && super.speed > 0) {
			updateSpeed(dt);
		}
		if (bounces && super.state != 3) {
			updateBounce(dt);
		}
		// Commanded units and squad mode 2 skip checkBounds, so they are never put into the held
		// state here.
		if (!hasCommand && squadMode != 2) {
			checkBounds();
		}
		// A held unit stops here each frame, non-collidable, before timers, firing or steering.
		if (super.state == 9) {
			if (super.collidable) {
				super.collidable = false;
			}
			return true;
		}
		if (!super.collidable) {
			tryIdle();
		}
		if (timed) {
			updateEnergy(dt);
			// A timed unit that has just run out of energy skips the rest of the frame; die has
			// already put it into state 1.
			if (energy <= 0) {
				return true;
			}
		}
		updateTimers(dt);
		updateRecoil(dt);
		// Units with role 0 and units in an edge turn or retreat do not steer toward a
		// destination.
		if (dodging || role == 0) {
			canMove = false;
		}
		if (canMove) {
			moveTowardTarget(dt);
		}
		if (autoFace && super.state != 3 && super.state != 4 && super.state != 2) {
			updateTurnAnimation();
		}
		if (autoAim) {
			updateAim();
		}
		// States started by actions end when their animation finishes: 2 attack, 3 evade and 4
		// stop. 5 keeps turning toward the exit edge, and 7 restarts the retreat cycle.
		switch (super.state) {
			case 2:
				if (primaryAnim != null) {
					primaryAnim.update(dt);
					if (!primaryAnim.isVisible()) {
						// The player's controls, locked while the action plays, are given back
						// here.
						super.state = 0;
						if (this == GameCanvas.player) {
							GameCanvas.controlsLocked = false;
						}
					}
					break;
				}
				// without a weapon sprite the attack pose lasts one extra frame
				if (idleTick) {
					idleTick = false;
					super.state = 0;
					if (this == GameCanvas.player) {
						GameCanvas.controlsLocked = false;
					}
					break;
				}
				idleTick = true;
				break;
			case 3:
				if (!animation.isVisible()) {
					super.state = 0;
					if (this == GameCanvas.player) {
						GameCanvas.controlsLocked = false;
					}
					tryIdle();
				}
				break;
			case 4:
				if (!animation.isVisible()) {
					super.state = 0;
					if (this == GameCanvas.player) {
						GameCanvas.controlsLocked = false;
					}
					tryIdle();
					// The speed that action 18 set to zero is restored only when its animation
					// ends.
					super.speed = savedSpeed;
				}
				break;
			case 5: {
				// The heading points out through the spawnSide edge: side 0 (left) gives 180 and
				// side 1 (top) gives 90.
				int heading = 0;
				switch (spawnSide) {
					case 0:
						heading = 180;
						break;
					case 1:
						heading = 90;
						break;
					case 2:
						heading = 0;
						break;
					case 3:
						heading = 270;
						break;
					default:
						break;
				}
				turnTowards(heading, dt);
				break;
			}
			case 7:
				// Once the objective is shown a finished retreat ends the level; otherwise the
				// unit re-enters the zone in state 6.
				if (GameCanvas.objectiveShown) {
					GameCanvas.levelComplete();
					return true;
				}
				super.state = 6;
				energy = maxEnergy;
				energyTick = 0L;
				setAmmo(startBullets);
				cruiseSpeed = baseSpeed;
				accelerating = true;
				turnDirection = 0;
				switch (spawnSide) {
					case 0:
						// The unit reappears 32 units inside its edge, centred along it and
						// heading inward. With spawnSide 0, minX 0, minY 500 and maxY 750 it is
						// placed at (32, 625) facing 0.
						super.offsetX = (short) (minX + 32);
						super.offsetY = (short) ((maxY - minY) / 2 + minY);
						super.angle = 0;
						break;
					case 1:
						super.offsetX = (short) ((maxX - minX) / 2 + minX);
						super.offsetY = (short) (minY + 32);
						super.angle = 270;
						break;
					case 2:
						super.offsetX = (short) (maxX - 32);
						super.offsetY = (short) ((maxY - minY) / 2 + minY);
						super.angle = 180;
						break;
					case 3:
						super.offsetX = (short) ((maxX - minX) / 2 + minX);
						super.offsetY = (short) (maxY - 32);
						super.angle = 90;
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		// posX and posY are the drawn position and are copied from offsetX and offsetY once
		// movement and state changes are done.
		super.posX = super.offsetX;
		super.posY = super.offsetY;
		return true;
	}

	/**
	 * While flashing, the body is hidden during every other 100 ms period; the hit overlay is
	 * drawn on top either way.
	 */
	private void paintBody(Graphics g, int x, int y) {
		if (flashing) {
			if (!blinkOn) {
				super.drawAt(g, x, y);
			}
		} else {
			super.drawAt(g, x, y);
		}
		if (hitReacting) {
			activeAnim.paint(g, x, y);
		}
	}

	public final void draw(Graphics g) {
		// Waiting (11) and delayed (10) units are not drawn at all.
		if (super.state != 10 && super.state != 11) {
			// Screen position is world position plus the view origin and the scroll offset;
			// renderSlots uses the same sum.
			int x = GameCanvas.viewX + super.posX + GameCanvas.scrollX;
			int y = GameCanvas.viewY + super.posY + GameCanvas.scrollY;
			if (super.state == 1) {
				// Style 0 shows the body only for the first 250 ms of its death overlay; style 1
				// shows the body alone.
				switch (attackStyle) {
					case 0:
						if (actionTimer < 250) {
							super.drawAt(g, x, y);
						}
						activeAnim.paint(g, x, y);
						return;
					case 1:
						super.drawAt(g, x, y);
						return;
					case 2: {
						super.drawAt(g, x, y);
						int frame = animation.step;
						// Each combo effect is drawn at a fixed offset from the body, and only
						// after its start frame has been reached.
						if (frame >= 7 && comboAnims[4].isVisible()) {
							comboAnims[4].paint(g, x + 11 - 62, y + 14 - 17);
						}
						if (frame >= 6 && comboAnims[3].isVisible()) {
							comboAnims[3].paint(g, x + 11 - 38, y + 14 - 17);
						}
						if (frame >= 5 && comboAnims[2].isVisible()) {
							comboAnims[2].paint(g, x + 11 - 12, y + 14 - 16);
							comboAnims[1].paint(g, x + 11 + 39, y + 14 - 18);
						}
						if (frame >= 4 && comboAnims[0].isVisible()) {
							comboAnims[0].paint(g, x + 11 + 13, y + 14 - 16);
							return;
						}
						break;
					}
					default:
						return;
				}
			} else if (super.state == 2) {
				// During an attack the trajectory is drawn under the body and the weapon sprite on
				// top.
				drawTrajectory(g);
				paintBody(g, x, y);
				if (primaryAnim != null) {
					primaryAnim.paint(g, x, y);
					return;
				}
			} else {
				// State 7 is never drawn and state 8 is removed this frame, so neither shows the
				// body.
				if (super.state == 7) {
					return;
				}
				if (super.state != 8) {
					paintBody(g, x, y);
				}
			}
		}
	}

	/*************************************************************************
	 * respawn - puts a dead unit back in play at a random spot
	 *************************************************************************/
	private void respawn() {
		// The respawned unit starts at full health and ammo, collidable, heading up and to the
		// right at cruise speed with an acceleration burst.
		busy = false;
		super.collidable = true;
		super.angle = 45;
		super.speed = (short) cruiseSpeed;
		super.velX = super.speed;
		super.velY = (short) -super.speed;
		accelerating = true;
		health = maxHealth;
		setAmmo(startBullets);
		// Masking with 0x7fffffff makes the random value non-negative before %, so startX and
		// spawnX fall in borderMargin..levelWidth - borderMargin.
		int startX = GameCanvas.borderMargin + (Unit.random.nextInt() & 0x7fffffff)
				% (GameCanvas.levelWidth - GameCanvas.borderMargin - GameCanvas.borderMargin + 1);
		int spawnX = GameCanvas.borderMargin + (Unit.random.nextInt() & 0x7fffffff)
				% (GameCanvas.levelWidth - GameCanvas.borderMargin - GameCanvas.borderMargin + 1);
		// spawnY covers only the upper half of the playable height. With levelHeight 400 and
		// borderMargin 20 it falls in 20..200.
		int spawnY = GameCanvas.borderMargin + (Unit.random.nextInt() & 0x7fffffff)
				% ((GameCanvas.levelHeight - 2 * GameCanvas.borderMargin) / 2 + GameCanvas.borderMargin - GameCanvas.borderMargin + 1);
		// The unit enters at the top row (y 0) and steers toward the random spawn point, which
		// setSpawnPoint also makes its destination.
		setOffset(startX, 0);
		setSpawnPoint(spawnX, spawnY);
		super.posX = super.offsetX;
		super.posY = super.offsetY;
		super.state = 0;
	}

	/*************************************************************************
	 * updateHeld - movement while held; a unit that drifts too far is put
	 * back at its guard or spawn point
	 *************************************************************************/
	public final void updateHeld(long dt) {
		// Being held ends any chase, so the unit is also detached and heads home.
		if (chasing) {
			cancelChase();
		}
		if (attached) {
			super.update(dt);
			moveTowardTarget(dt);
		} else {
			if (targetUnit != null) {
				destination[0] = targetUnit.offsetX;
				destination[1] = targetUnit.offsetY;
			}
			int dx = destination[0] - super.offsetX;
			int dy = destination[1] - super.offsetY;
			// 625 is 25 squared: an unattached held unit 25 or more units from its destination is
			// put back at its guard target or spawn point and waits 2000 ms in state 10.
			if (dx * dx + dy * dy >= 625) {
				if (guardTarget != null) {
					super.offsetX = guardTarget.offsetX;
					super.offsetY = guardTarget.offsetY;
				} else {
					super.offsetX = (short) spawnPoint[0];
					super.offsetY = (short) spawnPoint[1];
				}
				super.state = 10;
				delayLimit = 2000L;
			}
		}
		super.posX = super.offsetX;
		super.posY = super.offsetY;
	}

	/**
	 * Sets the role and its defaults. Roles 1 and 2 roll calls to fire; 2 to 5 slow smoothly; 3 to
	 * 5 follow the player invisibly and may evade.
	 */
	public final void assignRole(int role) {
		if (dirty) {
			// This runs before the new role is stored, so attachTo applies its role-1 rules using
			// the previous role.
			hasCommand = true;
			attachTo(GameCanvas.player);
		}
		this.role = role;
		switch (this.role) {
			case 1:
				callChance = 20;
				return;
			case 2:
				callChance = 8;
				slowing = true;
				return;
			case 3:
			case 4:
			case 5:
				slowing = true;
				hasCommand = true;
				attachTo(GameCanvas.player);
				// guardTarget takes targetUnit as it stands after attachTo: the player if the unit
				// joined the group, its earlier target otherwise.
				guardTarget = targetUnit;
				invisible = true;
				break;
			default:
				break;
		}
	}

	/*************************************************************************
	 * Rolls a dodge chance that depends on the role.
	 *************************************************************************/
	public final void rollEvade() {
		// A unit already evading does not roll again.
		if (super.state != 3) {
			int evadeChance = -1;
			switch (role) {
				case 3:
					evadeChance = 40;
					break;
				case 4:
					evadeChance = 60;
					break;
				case 5:
					evadeChance = 75;
					break;
				default:
					break;
			}
			if (evadeChance != -1) {
				// The roll is 0..100, so role 3 evades on 41 of 101 rolls. Action 17 still does
				// nothing unless 2000 ms have passed since the last evade.
				int roll = (Unit.random.nextInt() & 0x7fffffff) % 101;
				if (roll <= evadeChance) {
					triggerAction(17);
				}
			}
		}
	}

	/**
	 * squadMode is shared, so this changes hunting and following for every unit at once.
	 */
	public static final void setSquadMode(int squadMode) {
		Soldier.squadMode = squadMode;
	}

	/*************************************************************************
	 * Joins the group that follows the given target, if there is room.
	 *************************************************************************/
	public final void attachTo(Unit target) {
		// A unit joins only when not already chasing or attached, not dying or removed, not the
		// player, and the group has room.
		if (!chasing && !attached && attachedCount < MAX_GROUP_SIZE && super.state != 1
				&& super.state != 8 && this != GameCanvas.player && target != null) {
			// Role-1 units and other units never share the group: a non-role-1 unit evicts every
			// role-1 member, while a role-1 unit is refused if any other kind is present.
			boolean canJoin = true;
			if (role != 1) {
				// Backwards, since detach moves the later members down a slot.
				for (int i2 = attachedCount - 1; i2 >= 0; i2--) {
					if (attachedUnits[i2] != null) {
						if (attachedUnits[i2].role == 1) {
							attachedUnits[i2].detach();
						}
					}
				}
			} else {
				for (int i2 = 0; i2 < attachedCount; i2++) {
					if (attachedUnits[i2] != null) {
						if (attachedUnits[i2].role != 1) {
							canJoin = false;
							break;
						}
					}
				}
			}
			// The count is checked again after evictions, so a full group of others still refuses
			// a role-1 unit.
			if (attachedCount >= MAX_GROUP_SIZE) {
				canJoin = false;
			}
			if (canJoin) {
				attachedUnits[attachedCount] = this;
				attachedCount++;
				attached = true;
				// Group members circle tighter (radius 20) than free units (50).
				approachRadius = 20;
				targetUnit = target;
				destination[0] = target.offsetX;
				destination[1] = target.offsetY;
				// isSoldier marks a sprite as a Soldier, and every cast to Soldier in this
				// class is guarded by it.
				if (targetUnit.isSoldier) {
					((Soldier) targetUnit).pursued = true;
				}
				// In squad mode 1 a joining unit goes back to the speed recorded when it took its
				// guard target.
				if (squadMode == 1) {
					super.speed = savedPower;
				}
			}
		}
	}

	/*************************************************************************
	 * Detach the unit from its target and reset its speed.
	 *************************************************************************/
	private void detach() {
		// A unit not in the group skips straight to re-targeting, so detach can also be used to
		// send any unit home.
		if (attached) {
			cruiseSpeed = baseSpeed;
			attached = false;
			int i = indexOf(this);
			if (i >= 0) {
				// Later members move down one place, so with members [A, B, C] detaching A leaves
				// [B, C] and B takes the 50-unit band.
				for (int k = i; k < attachedCount - 1; k++) {
					attachedUnits[k] = attachedUnits[k + 1];
				}
				attachedCount--;
				attachedUnits[attachedCount] = null;
			}
			if (targetUnit != null) {
				if (targetUnit.isSoldier) {
					((Soldier) targetUnit).pursued = false;
				}
			}
		}
		// Runs even for a unit that was not attached, and also resets the idle wait, the fire
		// spacing and the fire hold.
		resetTarget();
		idleTime = 0;
		blinkPeriod = 250;
		fireState = 0;
	}

	/*************************************************************************
	 * Points the unit back at its guard target or its spawn point.
	 *************************************************************************/
	private void resetTarget() {
		targetUnit = null;
		// A commanded unit, or one without a guard target, always heads back to its spawn point.
		// Otherwise squad mode 0 goes home, 1 follows the guard at the stored offset and 2 goes
		// straight for the guard target.
		if (guardTarget != null && !hasCommand) {
			switch (squadMode) {
				case 0:
					approachRadius = 50;
					destination[0] = spawnPoint[0];
					destination[1] = spawnPoint[1];
					break;

				case 1:
					approachRadius = 50;
					targetUnit = guardTarget;
					destination[0] = guardTarget.offsetX + offsetX2;
					destination[1] = guardTarget.offsetY + offsetY2;
					// The unit first steers to the offset point; moveTowardTarget switches
					// offsetMode to 0 once it is within 2 units.
					offsetMode = 1;
					break;

				case 2:
					approachRadius = 50;
					targetUnit = guardTarget;
					destination[0] = guardTarget.offsetX;
					destination[1] = guardTarget.offsetY;
					targetSet = true;
					break;

				default:
					break;
			}
		} else {
			approachRadius = 50;
			destination[0] = spawnPoint[0];
			destination[1] = spawnPoint[1];
		}

	}

	/**
	 * Linear search of the live part of the group; -1 when the unit is not a member.
	 */
	public static final int indexOf(Soldier soldier) {
		for (int i = 0; i < attachedCount; i++) {
			if (attachedUnits[i] == soldier) {
				return i;
			}
		}
		return -1;
	}

	/*************************************************************************
	 * Adjust the speed of the attached units so they keep their distance.
	 *************************************************************************/
	public static final void adjustAttachedSpeeds() {
		// Taken from the first qualifying member's target and used for all, since members of one
		// group normally share a target.
		int targetState = 0;
		for (int i2 = 0; i2 < attachedCount; i2++) {
			if (attachedUnits[i2] != null) {
				if (attachedUnits[i2].role != 1) {
					if (!attachedUnits[i2].chasing) {
						if (attachedUnits[i2].targetUnit != null) {
							if (!attachedUnits[i2].trapped) {
								// Each member keeps its own distance band, 10 either side of 50,
								// 100 or 150 for indices 0, 1 and 2. Distances are compared
								// squared, so member 1 at dx 30, dy 40 has 2500 < 80 * 80 and
								// counts as too close.
								int bandCentre = 50 + i2 * 50;
								int dx = attachedUnits[i2].targetUnit.offsetX
										- attachedUnits[i2].offsetX;
								int dy = attachedUnits[i2].targetUnit.offsetY
										- attachedUnits[i2].offsetY;
								int distSq = dx * dx + dy * dy;
								if (targetState == 0) {
									targetState = attachedUnits[i2].targetUnit.state;
								}
								// While the target is stopped (state 4), members inside their
								// band's inner edge speed up and all others slow down.
								if (targetState == 4) {
									if (distSq <= (bandCentre - 10) * (bandCentre - 10)) {
										attachedUnits[i2].cruiseSpeed = attachedUnits[i2].baseSpeed
												+ 20;
									} else {
										attachedUnits[i2].cruiseSpeed = attachedUnits[i2].baseSpeed
												- 20;
									}
								} else if (distSq < (bandCentre - 10) * (bandCentre - 10)) {
									int aimDiff = attachedUnits[i2].aimAngle
											- attachedUnits[i2].angle;
									int absDiff = aimDiff <= 0 ? -aimDiff : aimDiff;
									if (absDiff >= 360) {
										absDiff -= 360;
									}
									// A member that is too close speeds up when it faces 45 or
									// more degrees away from its aim point, and slows when it is
									// heading almost straight at it.
									if (absDiff >= 45) {
										attachedUnits[i2].cruiseSpeed = attachedUnits[i2].baseSpeed
												+ 20;
									} else {
										attachedUnits[i2].cruiseSpeed = attachedUnits[i2].baseSpeed
												- 20;
									}
								} else if (distSq > (bandCentre + 10) * (bandCentre + 10)) {
									attachedUnits[i2].cruiseSpeed = attachedUnits[i2].baseSpeed
											+ 20;
								} else {
									// Inside its band a member matches the target's cruise speed;
									// the cast relies on the target being a soldier.
									attachedUnits[i2].cruiseSpeed = ((Soldier) attachedUnits[i2].targetUnit).cruiseSpeed;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The destination moves with the spawn point, so a unit given a new spawn point also heads
	 * there straight away.
	 */
	public final void setSpawnPoint(int spawnPointX, int spawnPointY) {
		spawnPoint[0] = spawnPointX;
		spawnPoint[1] = spawnPointY;
		destination[0] = spawnPointX;
		destination[1] = spawnPointY;
	}

	/*************************************************************************
	 * Takes the nearest free enemy of another team as guard target.
	 *************************************************************************/
	public final void findNearestTarget() {
		// All hunting state is cleared first, so a unit that finds nothing falls back to its spawn
		// point.
		guardTarget = null;
		targetUnit = null;
		chasing = false;
		Unit nearest = null;
		int nearestDist = -1;
		if (enemies != null) {
			// A unit without bullets takes no enemy.
			if (bulletsLeft > 0) {
				int count = enemies.count();
				enemies.resetCursor();
				short huntedType = GameCanvas.squadType;
				Unit candidate;
				for (int i = 1; i <= count; i++) {
					candidate = enemies.next();
					int dx = candidate.offsetX - super.offsetX;
					int dy = candidate.offsetY - super.offsetY;
					// Distances stay squared throughout; only their order matters.
					int dist = dx * dx + dy * dy;
					// huntedType -1 accepts any enemy; any other value only accepts enemies whose
					// unitType equals it.
					if (huntedType == -1 || candidate.unitType == huntedType) {
						if (candidate.team != super.team) {
							if (dist < nearestDist || nearestDist == -1) {
								nearest = candidate;
								nearestDist = dist;
							}
						}
					}
				}
			}
		}
		if (nearest != null) {
			// Removing the enemy from the list and setting hunter claims it, so no other unit
			// picks the same one.
			enemies.remove(nearest);
			// setTarget records the enemy as guardTarget and, unless the unit is attached, also as
			// the target to steer for.
			this.setTarget(nearest);
			targetSet = true;
			((Ship) nearest).hunter = this;
		} else {
			approachRadius = 50;
			destination[0] = spawnPoint[0];
			destination[1] = spawnPoint[1];
		}
	}

	/*************************************************************************
	 * Hands the target to the nearest free unit of another team; without one
	 * it goes back to the enemy list.
	 *************************************************************************/
	private static final void assignNearest(Unit target) {
		// Candidates must be soldiers of another team with bullets, free of any guard target,
		// chase or command, and not dying, removed, delayed or waiting.
		int listSize = GameCanvas.allSprites.count();
		int nearestDist = -1;
		Soldier nearest = null;
		GameCanvas.allSprites.resetCursor();
		for (int i = 1; i <= listSize; i++) {
			Unit candidate = GameCanvas.allSprites.next();
			if (candidate.isSoldier) {
				if ((candidate.team != target.team)
						&& (((Soldier) candidate).bulletsLeft > 0)
						&& (((Soldier) candidate).guardTarget == null)
						&& (!((Soldier) candidate).chasing)
						&& (!((Soldier) candidate).hasCommand)
						&& (candidate.state != 8)
						&& (candidate.state != 1)
						&& (candidate.state != 10)
						&& (candidate.state != 11)) {
					int dx = candidate.offsetX - target.offsetX;
					int dy = candidate.offsetY - target.offsetY;
					int distSq = dx * dx + dy * dy;
					if (distSq < nearestDist || nearestDist == -1) {
						nearest = (Soldier) candidate;
						nearestDist = distSq;
					}
				}
			}
		}
		if (nearest != null) {
			nearest.setTarget(target);
			nearest.targetSet = true;
			((Ship) target).hunter = nearest;
		} else {
			// With no unit able to take it, the target goes back to the unclaimed list and loses
			// its hunter.
			enemies.add(target);
			((Ship) target).hunter = null;
		}
	}

	/*************************************************************************
	 * Finds the commanding unit of the given team.
	 *************************************************************************/
	public static final Soldier findCommander(int team) {
		// Returns the first commandable soldier of the team in list order, or null when there is
		// none.
		Unit sprite = GameCanvas.allSprites.first();
		for (; sprite != null; sprite = GameCanvas.allSprites.next()) {
			if ((sprite.isSoldier) && (sprite.team == team)) {
				Soldier soldier = (Soldier) sprite;
				if (soldier.commandable) {
					return soldier;
				}
			}
		}
		return null;
	}

	/*************************************************************************
	 * Releases every unit of the same team that follows the given leader.
	 *************************************************************************/
	public static final void clearFollowers(Soldier leader) {
		// Followers of the same team drop their target and return to the speed recorded in
		// savedPower.
		Unit sprite = GameCanvas.allSprites.first();
		for (; sprite != null; sprite = GameCanvas.allSprites.next()) {
			Soldier follower;
			if (sprite.isSoldier && sprite.team == leader.team
					&& (follower = (Soldier) sprite).targetUnit == leader) {
				follower.targetUnit = null;
				follower.speed = follower.savedPower;
			}
		}
		// Clearing followers also resets the shared squadMode to 0 for every unit.
		Soldier.setSquadMode(0);
	}

	/**
	 * guardTarget is always replaced. An attached unit keeps following its leader, and only a free
	 * unit starts steering for the new target; unit must not be null in that case.
	 */
	public final void setTarget(Unit unit) {
		guardTarget = unit;
		if (!attached) {
			targetUnit = guardTarget;
			destination[0] = targetUnit.offsetX;
			destination[1] = targetUnit.offsetY;
			// In squad mode 1 the current offset and speed are recorded; offsetMode 0 makes
			// tryFollowTarget keep that offset exactly.
			if (squadMode == 1) {
				offsetX2 = super.offsetX - targetUnit.offsetX;
				offsetY2 = super.offsetY - targetUnit.offsetY;
				offsetMode = 0;
				savedPower = super.speed;
			}
		}
	}

	/*************************************************************************
	 * Steers the unit toward its destination and handles fleeing, chasing and
	 * shooting.
	 *************************************************************************/
	private void moveTowardTarget(long dt) {
		if (invisible && !trapped) {
			// hitCount is cleared every 3800 ms of stall time, so hits counted before a reset no
			// longer count toward trapping.
			stallTimer = (int) (stallTimer + dt);
			if (stallTimer >= 3800) {
				stallTimer = 0;
				hitCount = 0;
			}
		}
		if (squadMode == 1) {
			// In squad mode 1 a unit keeping its offset (offsetMode 0) copies the target's motion
			// and skips all steering below.
			if (tryFollowTarget(dt)) {
				return;
			}
		}
		if (targetUnit != null) {
			// The destination follows a moving target each frame.
			destination[0] = targetUnit.offsetX;
			destination[1] = targetUnit.offsetY;
		}
		int offX = destination[0] - super.offsetX;
		int offY = destination[1] - super.offsetY;
		boolean hasOffset = false;
		// The offset is only added for a free unit in squad mode 1 that is still steering toward
		// its offset point.
		if (!attached && targetUnit != null) {
			if (squadMode == 1) {
				if (offsetMode == 1) {
					hasOffset = true;
					offX += offsetX2;
					offY += offsetY2;
				}
			}
		}
		// Distances in this method are squared, so thresholds are squares: 625 is 25, 1024 is 32,
		// 40000 is 200 and 9 is 3.
		int distance = offX * offX + offY * offY;
		if (trapped) {
			int dx = guardTarget == null ? 0 : guardTarget.offsetX - super.offsetX;
			int dy = guardTarget == null ? 0 : guardTarget.offsetY - super.offsetY;
			int dist2 = dx * dx + dy * dy;
			// The trap holds while the guard target, if any, is within this squared range and
			// either waypoints remain or the unit is more than 25 units (625) from its
			// destination. Otherwise the trap ends and the unit goes back to its guard target.
			if (dist2 <= 1385447424 && (distance > 625 || waypointIndex != -1)) {
				if (waypointIndex != -1) {
					// Within 32 units of the current waypoint the unit slows to 35 and moves on.
					// After the last one it speeds up to 46 and runs for the far corner.
					if (distance <= 1024) {
						cruiseSpeed = 35;
						waypointIndex++;
						if (waypointIndex >= waypoint.length) {
							waypointIndex = -1;
							waypoint = null;
							cruiseSpeed = 46;
							headForFarCorner();
						} else {
							destination[0] = waypoint[waypointIndex].offsetX;
							destination[1] = waypoint[waypointIndex].offsetY;
						}
					} else if (waypointIndex > 0) {
						dx = waypoint[waypointIndex - 1].offsetX
								- super.offsetX;
						dy = waypoint[waypointIndex - 1].offsetY
								- super.offsetY;
						int distToPrev = dx * dx + dy * dy;
						if (distToPrev > 1024) {
							cruiseSpeed = 46;
						}
					}
				}
			} else {
				// The escape ends and the unit goes back to steering for its guard target; the
				// distance is taken again from the current destination.
				trapped = false;
				waypoint = null;
				waypointIndex = -1;
				targetUnit = guardTarget;
				offX = destination[0] - super.offsetX;
				offY = destination[1] - super.offsetY;
				distance = offX * offX + offY * offY;
			}
		}
		if (attached && !hasCommand && !chasing) {
			int r = -1;
			if (maxChaseRange != -1) {
				int rx;
				int ry;
				if (guardTarget != null) {
					rx = guardTarget.offsetX - super.offsetX;
					ry = guardTarget.offsetY - super.offsetY;
				} else {
					rx = spawnPoint[0] - super.offsetX;
					ry = spawnPoint[1] - super.offsetY;
				}
				r = rx * rx + ry * ry;
			}
			// An attached unit drops out when it is more than 200 units from what it follows, or,
			// with maxChaseRange set, too far from its guard target or home.
			if (distance > 40000 || maxChaseRange != -1 && r > maxChaseRange * maxChaseRange) {
				detach();
				offX = destination[0] - super.offsetX;
				offY = destination[1] - super.offsetY;
				distance = offX * offX + offY * offY;
			}
		}
		if (hasOffset) {
			// Within 2 units of the offset point the unit switches to copying the target's motion
			// exactly on later frames.
			if (distance <= 4) {
				offsetMode = 0;
			}
		}
		if (!chasing && !hasCommand && super.state != 9) {
			Unit chaseTarget = null;
			// u is a distance derived from speed and turn rate that stands for how much room the
			// unit needs to turn. Speed 70 with turnRate 60 gives 12600000 / 188940 = 66.
			int u = super.speed * 180 * 1000 / (turnRate * 3149);
			if (!attached) {
				// An unattached unit waits 2000 ms of idleTime before it re-aims. Only squadMode
				// 2 then chases its guard target directly.
				if (idleTime < 2000) {
					idleTime = (int) (idleTime + dt);
				} else {
					if (targetSet) {
						// Once within 2u of the freshly set target the flag clears, and later idle
						// periods may start chases.
						int clearRange = 2 * u;
						if (distance < clearRange * clearRange) {
							targetSet = false;
						}
					} else if (guardTarget != null) {
						if (squadMode == 2) {
							chaseTarget = guardTarget;
							idleTime = 0;
						}
					}
				}
			}
			if (chaseTarget != null) {
				// redirect to new target, save old if attached
				chasing = true;
				if (attached) {
					savedTarget = targetUnit;
				}
				targetUnit = chaseTarget;
				destination[0] = targetUnit.offsetX;
				destination[1] = targetUnit.offsetY;
				offX = destination[0] - super.offsetX;
				offY = destination[1] - super.offsetY;
				distance = offX * offX + offY * offY;
				approachRadius = 0;
				if (turnRate != 0) {
					turnBudget = u;
				} else {
					turnBudget = 0;
				}
			}
		}
		// The vertical offset is negated because screen y grows downward, so angle 90 points up
		// the screen.
		aimAngle = GameCanvas.angleOf(offX, -offY);
		// The unit heads straight for the destination when farther than overShoot, straight away
		// when nearer than underShoot, and sideways in between. With approachRadius 50 that is a
		// ring from 22 to 27 units.
		int overShoot = (approachRadius + 5) * 16 / 32;
		int underShoot = (approachRadius - 5) * 16 / 32;
		int angle = 0;
		if (!chasing && !hasOffset && !trapped) {
			turnBudget = -1;
		} else {
			// Chasing, offset-seeking and escaping units use zero ring radii and always head
			// straight for the point.
			overShoot = 0;
			underShoot = 0;
			int angleDiff = aimAngle - super.angle;
			if (angleDiff > 0) {
				angle = angleDiff;
			} else {
				angle = -angleDiff;
			}
			if (angle >= 360) {
				angle -= 360;
			}
			boolean facingTarget = false;
			if (angle <= 22) {
				facingTarget = true;
			}
			if (turnBudget != -1) {
				// The turn is held off until the unit faces within 22 degrees or is at least 2 *
				// turnBudget away. Until then it flies straight, which keeps it from spinning in
				// place near the target.
				if (facingTarget || distance >= 4 * turnBudget * turnBudget) {
					turnBudget = -1;
				}
			}
		}
		if (turnBudget == -1) {
			// An attached unit whose leader has stopped (state 4) keeps its current heading
			// instead of circling.
			if (attached && !chasing && targetUnit != null && targetUnit.state == 4) {
				turnTowards(super.angle, dt);
			} else {
				if (distance >= overShoot * overShoot) {
					angle = aimAngle;
				} else if (distance <= underShoot * underShoot) {
					angle = aimAngle + 180;
					if (angle >= 360) {
						angle -= 360;
					}
				} else {
					angle = aimAngle + 90;
					if (angle >= 360) {
						angle -= 360;
					}
				}
				if (angle != -1) {
					turnTowards(angle, dt);
				}
			}
		}
		if (chasing) {
			// A chase target that has been removed is replaced by the nearest free enemy.
			if (targetUnit.state == 8) {
				findNearestTarget();
				return;
			}
			if (distance <= 9) {
				// Within 3 units the chase ends. On 9 of 101 rolls with bullets left the unit
				// spends one, hits the target if it stands in the same tile cell, and fires a shot
				// slot.
				int r = (Unit.random.nextInt() & 0x7fffffff) % 101;
				if (r <= 8 && bulletsLeft > 0) {
					bulletsLeft--;
					int[] slot = GameCanvas.tileCoords(super.offsetX, super.offsetY);
					boolean hit = tryHitSlot((Ship) targetUnit, slot[0], slot[1]);
					if (hit && targetUnit == guardTarget) {
						findNearestTarget();
					}
					triggerAction(15);
					// In squad mode 2 a unit that has just used its last bullet hands its guard
					// target to another unit.
					if (squadMode == 2 && guardTarget != null && bulletsLeft <= 0) {
						assignNearest(guardTarget);
					}
				}
				chasing = false;
				boolean wasAttached = attached;
				detach();
				// A unit that broke off from the group to chase rejoins what it followed before.
				if (wasAttached && savedTarget != null) {
					attachTo(savedTarget);
					savedTarget = null;
					return;
				}
			}
		} else if (super.state != 9) {
			if (callChance > 0) {
				// Every 10 seconds the unit rolls 0..100 against callChance; callChance 20 fires
				// on 21 of 101 rolls.
				if (aiTimer >= 10000L) {
					aiTimer = 0L;
					int r = (Unit.random.nextInt() & 0x7fffffff) % 101;
					if (r <= callChance) {
						triggerAction(15);
						if (squadMode == 2) {
							if (guardTarget != null) {
								if (bulletsLeft <= 0) {
									assignNearest(guardTarget);
								}
							}
						}
					}
				} else {
					aiTimer += dt;
				}
			}
			boolean onScreen = isOnScreen();
			// Attached units that are on screen and not escaping keep trying to fire each frame;
			// action 20 spaces the shots.
			if (attached && onScreen && !trapped) {
				fireWhileAttached(dt);
			}
		}
	}

	/*************************************************************************
	 * Keeps the stored offset to the target while not attached.
	 *************************************************************************/
	private boolean tryFollowTarget(long dt) {
		if (!attached) {
			if (targetUnit != null) {
				if (offsetMode == 0) {
					// Speed, angle and both positions are copied from the target plus the stored
					// offset, so the pair moves as one body.
					super.speed = targetUnit.speed;
					super.angle = targetUnit.angle;
					super.offsetX = (short) (targetUnit.offsetX + offsetX2);
					super.offsetY = (short) (targetUnit.offsetY + offsetY2);
					super.posX = (short) (targetUnit.posX + offsetX2);
					super.posY = (short) (targetUnit.posY + offsetY2);
					turnTowards(super.angle, dt);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Ends a chase and sends the unit back to its guard target or home through detach.
	 */
	private void cancelChase() {
		chasing = false;
		detach();
	}

	/*************************************************************************
	 * Fires while attached unless the cooldown is holding fire.
	 *************************************************************************/
	private void fireWhileAttached(long dt) {
		// Fire is held from the moment recoil starts until cooldown is fully drained, which
		// outlasts the 900 ms recoil. A full 240 takes about 17 seconds.
		if (recoiling && fireState == 0) {
			fireState = 4;
		} else if (cooldown == 0 && fireState == 4) {
			fireState = 0;
		}
		if (fireState != 4) {
			performAction(20, dt);
		}
	}

	/*************************************************************************
	 * Turns the unit one step toward the given angle.
	 *************************************************************************/
	private void turnTowards(int targetAngle, long dt) {
		// Picks the shorter way round. diff 30 turns with action 1 (angle up); diff -200 also uses
		// action 1, going up past 360. Gaps of one degree or less need no turn.
		int action = -1;
		int diff = targetAngle - super.angle;
		int gap = diff <= 0 ? -diff : diff;
		if (gap > 1) {
			if (gap < 180) {
				if (diff < 0) {
					action = 2;
				} else {
					action = 1;
				}
			} else if (diff < 0) {
				action = 1;
			} else {
				action = 2;
			}
		}
		// turnDirection is cleared before the action so updateFacingTimer can compare the new
		// direction with the previous one.
		saveFacing();
		if (action != -1) {
			performAction(action, dt);
		}
		updateFacingTimer(dt);
	}

	/**
	 * startBullets is what respawn and state 7 refill the unit with.
	 */
	public final void setAmmo(int count) {
		this.bulletsLeft = count;
		this.startBullets = count;
	}

	/*************************************************************************
	 * Advances the shot slots and resolves their impacts.
	 *************************************************************************/
	public static final void updateSlots(long dt) {
		// Slot status 0 is free, 1 shows frameSlots, 2 shows altFrameSlots; entries [3] and [4]
		// hold the world position drawn by renderSlots.
		if (activeCount > 0) {
			int seen = 0;
			SpriteList markerList = GameCanvas.targetShips;
			Unit marker = null;
			int markerCount = markerList.count();
			for (int i2 = 0; i2 < SLOT_MAX; i2++) {
				int status = slotState[i2][0];
				if (status == 1) {
					frameSlots[i2].update(dt);
					if (!frameSlots[i2].isVisible()) {
						// When the status 1 sprite ends, the slot moves to status 2 and checks
						// each target ship for one standing in the slot's cell, stopping at the
						// first it activates.
						altFrameSlots[i2].restart();
						slotState[i2][0] = 2;
						boolean hit = false;
						markerList.resetCursor();
						for (int j2 = 1; j2 <= markerCount && !hit; j2++) {
							Ship ship = (Ship) markerList.next();
							marker = ship;
							hit = tryHitSlot(ship, slotState[i2][1], slotState[i2][2]);
						}
						if (!hit) {
							// With no hit, the second sprite is centred in the 16-pixel cell:
							// column 3 gives 3 * 16 + 8 = 56.
							slotState[i2][3] = slotState[i2][1] * 16 + 8;
							slotState[i2][4] = slotState[i2][2] * 16 + 8;
						} else {
							slotState[i2][3] = marker.posX;
							slotState[i2][4] = marker.posY;
						}
						GameCanvas.remapTile(slotState[i2][1], slotState[i2][2]);
					}
				} else if (status == 2) {
					altFrameSlots[i2].update(dt);
					if (!altFrameSlots[i2].isVisible() && !altFrameSlots[i2].isVisible()) {
						slotState[i2][0] = 0;
						activeCount--;
						// status still holds the value read before the slot was freed, so the
						// seen++ below cancels this and a freed slot is not counted.
						seen--;
					}
				}
				// Only the slots in use are counted, so the loop ends after the last one.
				if (status != 0) {
					seen++;
				}
				if (seen >= activeCount) {
					return;
				}
			}

		}
	}

	/*************************************************************************
	 * @return true if the ship is not yet active and stands in cell (col, row);
	 * the ship is then activated
	 *************************************************************************/
	private static final boolean tryHitSlot(Ship ship, int col, int row) {
		// An already active ship never counts as a hit, so each ship can be activated only once.
		boolean hit = false;
		int[] slot;
		if (!ship.isActive
				&& (slot = GameCanvas.tileCoords(ship.posX, ship.posY))[0] == col
				&& slot[1] == row) {
			ship.activate();
			hit = true;
		}
		return hit;
	}

	/*************************************************************************
	 * renderSlots - draws the active shot slots
	 *************************************************************************/
	public static final void renderSlots(Graphics g) {
		// Stops once it has drawn activeCount slots, the same early exit updateSlots uses.
		if (activeCount > 0) {
			int i = 0;
			for (int j = 0; j < SLOT_MAX; j++) {
				if (slotState[j][0] != 0) {
					int sx = GameCanvas.viewX + slotState[j][3] + GameCanvas.scrollX;
					int sy = GameCanvas.viewY + slotState[j][4] + GameCanvas.scrollY;
					int state = slotState[j][0];
					if (state == 1) {
						frameSlots[j].paint(g, sx, sy);
					} else if (state == 2) {
						altFrameSlots[j].paint(g, sx, sy);
					}
					i++;
					if (i >= activeCount) {
						return;
					}
				}
			}
		}
	}

	/*************************************************************************
	 * setRect - sets the collision rect
	 *************************************************************************/
	public final void setRect(short left, short top, short right, short bottom) {
		// reset sets bounds[0][0] back to 0.
		super.bounds[0][0] = 1;
		super.bounds[0][2] = left;
		super.bounds[0][3] = top;
		super.bounds[0][4] = right;
		super.bounds[0][5] = bottom;
		super.bounds[0][1] = 1;
	}

	/*************************************************************************
	 * onHit - called when this unit collides with another
	 *************************************************************************/
	public final void onHit(Unit other) {
		// A collision asks this unit to follow the other one; every attachTo condition still
		// applies.
		attachTo(other);
	}

	/*************************************************************************
	 * setTimer - sets or clears the unit's energy drain
	 *************************************************************************/
	public final void setTimer(int timer) {
		// -1 turns the drain off and zeroes energy; any other value starts full at that amount.
		if (timer == -1) {
			timed = false;
			this.energy = 0;
			this.maxEnergy = 0;
		} else {
			timed = true;
			this.energy = timer;
			this.maxEnergy = timer;
		}
	}

	/*************************************************************************
	 * Puts the unit into the waiting state.
	 *************************************************************************/
	public final void hold() {
		// The unit leaves the group and waits in state 11, invisible and non-collidable, until its
		// spawnDelay or watched slot lets it go.
		super.state = 11;
		super.collidable = false;
		busy = true;
		detach();
	}

	/*************************************************************************
	 * Brings the unit back into play after its delay.
	 *************************************************************************/
	private void resume() {
		super.collidable = true;
		busy = false;
		// Commanded units rejoin the player. In squad mode 2 the others claim a new enemy.
		if (hasCommand) {
			attachTo(GameCanvas.player);
		} else {
			if (squadMode == 2) {
				findNearestTarget();
			}
		}
	}

	/*************************************************************************
	 * watch - counts this unit in the given slot
	 *************************************************************************/
	public final void watch(int slot) {
		// Slots are numbered from 1 here and stored from 0; 0 or below means no slot.
		slot--;
		if (slot >= 0) {
			watchIndex = slot;
			unitWatchCounts[slot]++;
		}
	}

	/*************************************************************************
	 * unregisterSlots - takes the unit's count back from its slot, once
	 *************************************************************************/
	private void unregisterSlots() {
		// watchIndex goes back to -1, so a second call changes nothing.
		if (watchIndex != -1) {
			unitWatchCounts[watchIndex]--;
			watchIndex = -1;
		}
	}

	/*************************************************************************
	 * setWeapon - creates or clears the unit's weapon sprite
	 *************************************************************************/
	public final void setWeapon(int weapon) {
		// -1 removes the weapon, so attacks then use the body's own row 3 pose.
		if (weapon == -1) {
			if (this.primaryAnim != null) {
				this.primaryAnim.recycle();
				this.primaryAnim = null;
			}
		} else {
			this.primaryAnim = Sprite.createSprite(weapon);
		}
	}

	/*************************************************************************
	 * turnStep - one turn step away from a field edge
	 *************************************************************************/
	private void turnStep(long dt, boolean xAxis) {
		// On the first frame of an edge turn the unit becomes non-collidable and turns at 150. The
		// direction depends on whether velX and velY have opposite signs, and xAxis flips it.
		if (!dodging) {
			super.collidable = false;
			busy = true;
			dodging = true;
			savedTurnRate = turnRate;
			turnRate = 150;
			turnPhase = 1; // default turn direction
			if (super.velX < 0 && super.velY > 0 || super.velX > 0 && super.velY < 0) {
				turnPhase = 2; // reversed turn
			}
			if (xAxis) {
				if (turnPhase == 2) {
					turnPhase = 1;
				} else {
					turnPhase = 2;
				}
			}
		}
		short oldAngle = super.angle;
		saveFacing();
		performAction(turnPhase, dt);
		// updateBounce sets turnPending before every call, so this check runs on each frame of the
		// turn.
		if (turnPending) {
			turnPending = false;
			int targetCur = super.angle;
			int targetFar = turnTarget + 10;
			int targetNear = turnTarget - 10;
			// Headings near 0 and 360 are unwrapped before the comparison. For turnTarget 0 the
			// window is -10..10, and angle 355 becomes -5, which lies inside it.
			if (targetFar > 360 && targetCur < targetNear) {
				targetCur += 360;
			} else if (targetNear < 0 && targetCur > targetFar) {
				targetCur -= 360;
			}
			// stop turning once the heading is within 10 degrees of the target
			if (targetCur < targetFar && targetCur > targetNear) {
				// The step just taken is undone and the turn pose cleared; updateBounce then sees
				// the unit move away from the edge.
				super.angle = oldAngle;
				turnDirection = 0;
			}
		}
		updateFacingTimer(dt);
	}

	/*************************************************************************
	 * Creates the death and hit animations.
	 *************************************************************************/
	public final void loadAnims() {
		// Combo effects are static and created for attackStyle 2; attackStyle 0 gets its own death
		// overlay.
		if (attackStyle == 2) {
			comboAnims = new Sprite[5];
			for (int i = 0; i < comboAnims.length; i++) {
				comboAnims[i] = Sprite.createSprite(3);
				comboAnims[i].setRow(0);
			}
		}
		if (attackStyle == 0) {
			attackAnim = Sprite.createSprite(3);
		}
		// A busy unit gets no hit or death overlays.
		if (!busy) {
			hitAnim = Sprite.createSprite(1);
			deathAnim = Sprite.createSprite(5);
		}
	}

	/*************************************************************************
	 * die - starts the death animation and hands over the unit's duties
	 *************************************************************************/
	public final void die() {
		// The state 1 check makes a second call do nothing while the death plays.
		if (super.state != 1) {
			super.collidable = false;
			busy = true;
			super.speed = 0;
			super.state = 1;
			// In squad mode 2 the dying unit's enemy goes to the nearest free unit or back to the
			// list.
			if (guardTarget != null) {
				if (squadMode == 2) {
					assignNearest(guardTarget);
				}
			}
			if (attached) {
				if (targetUnit != null) {
					// Commanded soldiers try to join what this unit followed. This runs before
					// detach, so this unit still holds a group slot while they try.
					int count = GameCanvas.allSprites.count();
					GameCanvas.allSprites.resetCursor();
					for (int i = 1; i <= count; i++) {
						Unit sprite = GameCanvas.allSprites.next();
						if (sprite != null && sprite.isSoldier && sprite != this) {
							Soldier soldier = (Soldier) sprite;
							if (soldier.hasCommand) {
								if (soldier.state != 11) {
									soldier.attachTo(targetUnit);
								}
							}
						}
					}
				}
				detach();
			}
			// A dying commander releases its followers, which also resets squadMode to 0 for
			// everyone.
			if (commandable) {
				clearFollowers(this);
			}
			if (this == GameCanvas.player) {
				GameCanvas.controlsLocked = true;
			}
			switch (attackStyle) {
				case 0:
					activeAnim = attackAnim;
					activeAnim.setRow(0);
					activeAnim.restart();
					break;
				case 1:
					// Styles 1 and 2 play frame index 1 of the body animation, which update
					// watches to finish the death.
					animation.setFrameIndex(1);
					animation.restart();
					break;
				case 2:
					animation.setFrameIndex(1);
					animation.restart();
					break;
				default:
					break;
			}
		}
	}

	/*************************************************************************
	 * takeHit - applies damage; repeated hits make a fleeing unit run
	 *************************************************************************/
	public final void takeHit(boolean feedback, int damage) {
		// A removed unit ignores hits. Any other hit marks the unit busy and takes damage straight
		// from health.
		if (super.state != 8) {
			busy = true;
			// Damage comes out of health; the unit dies at 0 or below.
			health -= damage;
			if (health <= 0) {
				die();
				return;
			}
			// The feedback flag picks which of the two overlay sprites plays; neither ends the hit
			// reaction before its animation finishes.
			if (feedback) {
				activeAnim = hitAnim;
			} else {
				activeAnim = deathAnim;
			}
			activeAnim.setRow(0);
			activeAnim.restart();
			hitReacting = true;
			if (invisible) {
				if (!trapped) {
					// Only hits while invisible and not already escaping count; the second one
					// starts the escape.
					hitCount++;
					if (hitCount >= 2) {
						trapped = true;
						hitCount = 0;
						stallTimer = 0;
						// The escape runs at 46 and drops the current target, so steering follows
						// the waypoints instead.
						cruiseSpeed = 46;
						targetUnit = null;
						// The escape route visits every entry of targetShips, nearest first. With
						// none, the unit heads straight for the far corner.
						int shipCount = GameCanvas.targetShips.count();
						if (shipCount > 0) {
							waypointIndex = 0;
							waypoint = new Ship[shipCount];
						} else {
							waypointIndex = -1;
							waypoint = null;
							headForFarCorner();
						}
						GameCanvas.targetShips.resetCursor();
						// With no ships this loop does not run.
						for (int i = 1; i <= shipCount; i++) {
							Unit sprite = GameCanvas.targetShips.next();
							waypoint[i - 1] = (Ship) sprite;
						}
						// sort by distance for the escape route
						if (shipCount > 0) {
							if (shipCount > 1) {
								sortWaypoints(waypoint, 1, 1, true);
							}
							// The route starts at the nearest ship.
							destination[0] = waypoint[waypointIndex].offsetX;
							destination[1] = waypoint[waypointIndex].offsetY;
						}
					}
				}
			}
		}
	}

	/*************************************************************************
	 * sortWaypoints - sorts waypoint array by distance
	 *************************************************************************/
	private void sortWaypoints(Ship[] arr, int left, int right, boolean ascending) {
		// A recursive insertion sort: left is the entry compared with its predecessor and right is
		// the furthest entry placed so far. left 0 or no swap moves on to right + 1.
		if (left == 0) {
			sortWaypoints(arr, right + 1, right + 1, ascending);
			return;
		}
		if (left >= arr.length) {
			return;
		}
		int dx1 = arr[left].offsetX - super.offsetX;
		int dy1 = arr[left].offsetY - super.offsetY;
		int dist1 = dx1 * dx1 + dy1 * dy1;
		int dx2 = arr[left - 1].offsetX - super.offsetX;
		int dy2 = arr[left - 1].offsetY - super.offsetY;
		int dist2 = dx2 * dx2 + dy2 * dy2;
		// Starting at (1, 1), distances [50, 10, 30] swap to [10, 50, 30], go on to (2, 2), swap
		// to [10, 30, 50], find 30 not below 10, and stop at (3, 3).
		if (ascending && dist1 < dist2 || (!ascending && dist1 > dist2)) {
			Ship tmp = arr[left - 1];
			arr[left - 1] = arr[left];
			arr[left] = tmp;
			sortWaypoints(arr, left - 1, right, ascending);
		} else {
			sortWaypoints(arr, right + 1, right + 1, ascending);
		}
	}

	/*************************************************************************
	 * headForFarCorner - heads for the far corner of the field
	 *************************************************************************/
	private void headForFarCorner() {
		// Aims for the opposite corner, borderMargin from its edges: a unit in the right half
		// heads left, one in the lower half heads up.
		if (super.offsetX > GameCanvas.levelWidth / 2) {
			destination[0] = GameCanvas.borderMargin;
		} else {
			destination[0] = GameCanvas.levelWidth - GameCanvas.borderMargin;
		}
		if (super.offsetY > GameCanvas.levelHeight / 2) {
			destination[1] = GameCanvas.borderMargin;
		} else {
			destination[1] = GameCanvas.levelHeight - GameCanvas.borderMargin;
		}
	}

	/**
	 * Remembers the current turn direction and clears it before a new turn action sets it again.
	 */
	public final void saveFacing() {
		prevTurnDirection = turnDirection;
		turnDirection = 0;
	}

	/*************************************************************************
	 * Keeps the previous turn direction for a short while to avoid flicker.
	 *************************************************************************/
	public final void updateFacingTimer(long dt) {
		// A direction change is held back for 400 ms. If prev is 1 and the new value is 2 at 150
		// ms, 1 stays shown; after 400 ms the timer resets.
		turnTimer += (int) dt;
		if (prevTurnDirection != turnDirection) {
			if (turnTimer < 400) {
				turnDirection = prevTurnDirection;
				return;
			}
			turnTimer = 0;
			// A switch straight from one turn direction to the other shows the straight pose (0)
			// for one frame.
			if (turnDirection != 0 && prevTurnDirection != 0) {
				turnDirection = 0;
			}
		}
	}

	/**
	 * Runs an action with no elapsed time, so turns do not move and action 20 does not advance its
	 * spacing timer.
	 */
	public final void triggerAction(int action) {
		performAction(action, 0L);
	}

	/*************************************************************************
	 * performAction - executes a soldier action by type
	 *************************************************************************/
	public final void performAction(int action, long dt) {
		boolean turned = false;
		switch (action) {
			case 1: {
				// Turning saves up milliseconds like updateSpeed. At 60 degrees per second a 30 ms
				// frame turns 1 degree and keeps 30 - 16 = 14 ms.
				turnAccum = (short) (turnAccum + dt);
				int turnSpeed = turnRate * turnAccum / 1000;
				turnAccum -= (short) (turnSpeed * 1000 / turnRate);
				super.angle += turnSpeed;
				turned = true;
				turnDirection = 1;
				break;
			}

			case 2: {
				turnAccum = (short) (turnAccum + dt);
				int turnSpeed = turnRate * turnAccum / 1000;
				turnAccum -= (short) (turnSpeed * 1000 / turnRate);
				super.angle -= turnSpeed;
				turned = true;
				turnDirection = 2;
				break;
			}

			case 15:
				// Firing a slot also restarts the 10-second call timer.
				aiTimer = 0L;
				if (this.bulletsLeft > 0) {
					// Only the player must wait 1000 ms between shots. The timer resets even when
					// no slot is free, and then no bullet is spent.
					if (GameCanvas.player != this || reloadTimer >= 1000) {
						reloadTimer = 0;
						int iSlot = -1;
						for (int i = 0; i < SLOT_MAX; i++) {
							if (slotState[i][0] == 0) {
								iSlot = i;
								break;
							}
						}
						// The slot starts at the unit's drawn position and records its tile cell,
						// which updateSlots later tests against target ships.
						if (iSlot != -1) {
							GameCanvas.selectedSlot = iSlot;
							this.bulletsLeft--;
							activeCount++;
							frameSlots[iSlot].restart();
							slotState[iSlot][3] = super.posX;
							slotState[iSlot][4] = super.posY;
							slotState[iSlot][0] = 1;
							int[] slot = GameCanvas.tileCoords(super.posX, super.posY);
							slotState[iSlot][1] = slot[0];
							slotState[iSlot][2] = slot[1];
						}
						if (callChance > 0) {
							if (bulletsLeft == 0) {
								callChance = 0;
							}
						}
					}
				}
				break;

			case 16:
				// Action 16 falls through into 20; both set justHit and take the same fire path.
				justHit = true;
			case 20: {
				boolean fires = true;
				justHit = true;
				// Only a call made while blinkTimer is 0 can fire. With dt 50 and blinkPeriod 250
				// the timer runs 50, 100, 150, 200 and wraps to 0 on the fifth call, so the unit
				// fires every sixth call (300 ms).
				if (blinkTimer == 0L) {
					if (recoiling) {
						blinkFlashTimer += dt;
						if (blinkFlashTimer >= blinkPeriod) {
							blinkFlashTimer = 0L;
						}
						fires = false;
					} else {
						// Each shot adds 11 heat. 21 shots reach 231; the 22nd would make 242, so
						// it is capped at 240, does not fire and starts recoil.
						cooldown += 11;
						if (cooldown >= 240) {
							fires = false;
							cooldown = 240;
							recoilSubTimer = 0L;
							recoiling = true;
						}
					}
				} else {
					fires = false;
				}
				blinkTimer += dt;
				if (blinkTimer >= blinkPeriod) {
					blinkTimer = 0L;
				}
				if (fires) {
					target = null;
					if (primaryAnim != null) {
						primaryAnim.restart();
					} else {
						animation.setRow(3);
						animation.stop();
					}
					super.state = 2;
					// extra holds the squared distance of the best target found so far, -1 for
					// none; canSee updates it so the nearest visible soldier wins.
					super.extra = -1;
					SpriteList obList = GameCanvas.allSprites;
					int spriteCount = obList.count();
					obList.resetCursor();
					// sampleStep is minus a third of the animation width. The three sample points for a
					// combo unit are otherX - sampleStep, otherX and otherX + sampleStep.
					int sampleStep = -animation.bounds[2] / 3;
					for (int l7 = 1; l7 <= spriteCount; l7++) {
						Unit sprite = obList.next();
						if (!sprite.isSoldier) {
							continue;
						}
						Soldier soldier = (Soldier) sprite;
						short otherX = soldier.posX;
						short otherY = soldier.posY;
						// Busy soldiers and teammates are never targeted.
						if (!soldier.busy && soldier.team != super.team) {
							if (soldier.comboActive) {
								// a combo unit is checked at three points across its width
								int sampleX = otherX - sampleStep;
								for (int k4 = 0; k4 < 3 && target != soldier; k4++) {
									if (canSee(sampleX, otherY)) {
										target = soldier;
									}
									sampleX += sampleStep;
								}
							} else if (canSee(otherX, otherY)) {
								target = soldier;
							}
						}
					}
					if (target != null) {
						// The roll is 0..100. Role 0 keeps hitChance equal to the roll, so it always hits
						// unless the target evades, and then it never hits. Role 1 hits on 70 or
						// less (71 of 101), or 50 or less against an evading target.
						int roll = (Unit.random.nextInt() & 0x7fffffff) % 101;
						int hitChance = roll;
						switch (role) {
							case 1:
								hitChance = 70;
								break;
							case 2:
								hitChance = 80;
								break;
							case 3:
							case 4:
							case 5:
								hitChance = 90;
								break;
							default:
								break;
						}
						// rollEvade may switch the target to state 3 (evade), and the check right
						// after reads that state, so these two lines must stay in this order.
						target.rollEvade();
						if (target.state == 3) {
							hitChance -= 20;
						}
						if (roll <= hitChance) {
							target.takeHit(false, power);
						}
					}
				}
				break;
			}

			case 17:
				// Evasion needs 2000 ms since the last one; it plays row 4 in state 3 without
				// collisions until the animation ends.
				if (cooldownTimer >= 2000L) {
					cooldownTimer = 0L;
					if (this == GameCanvas.player) {
						GameCanvas.controlsLocked = true;
					}
					animation.setRow(4);
					animation.restart();
					super.state = 3;
					super.collidable = false;
				}
				break;

			case 18:
				// The stop action needs 2000 ms since the last one; it parks the unit at speed 0
				// in state 4 and cancels any acceleration burst.
				if (rageTimer >= 2000L) {
					rageTimer = 0L;
					if (this == GameCanvas.player) {
						GameCanvas.controlsLocked = true;
					}
					animation.setRow(5);
					animation.restart();
					super.state = 4;
					super.collidable = false;
					busy = true;
					savedSpeed = super.speed;
					super.speed = 0;
					accelerating = false;
					accelAccum = 0;
				}
				break;

			case 19:
				accelerating = true;
				break;

			case 25:
				// Slows the unit to 15; updateSpeed puts cruiseSpeed back to baseSpeed once speed
				// has come down that far.
				cruiseSpeed = 15;
				resetSpeedPending = true;
				break;

			default:
				break;
		}
		if (turned) {
			// Brings the angle into 0..359 from either side: -3 becomes -3 % 360 = -3, then 357,
			// then 357 % 360 = 357.
			super.angle %= 360;
			super.angle += 360;
			super.angle %= 360;
		}
	}

	/**
	 * Checks whether the point lies within 20 degrees of the facing and is
	 * closer than the best match so far.
	 */
	private boolean canSee(int x, int y) {
		// The point must be within 20 degrees of the facing, bounds included, and nearer than any
		// earlier match in the same shot.
		boolean nearer = false;
		int dx = x - super.posX;
		int dy = y - super.posY;
		int distance = dx * dx + dy * dy;
		int tempAngle = GameCanvas.angleOf(dx, -dy);
		int viewAngleLeft = super.angle + 20;
		int viewAngleRight = super.angle - 20;
		// Handles the 0/360 wrap: facing 350 gives the window 330..370, so a point at angle 5 is
		// moved to 365 and falls inside.
		if (viewAngleLeft > 360 && tempAngle < viewAngleRight) {
			tempAngle += 360;
		} else if (viewAngleRight < 0 && tempAngle > viewAngleLeft) {
			tempAngle -= 360;
		}
		if ((distance < super.extra || super.extra == -1)
				&& tempAngle >= viewAngleRight && tempAngle <= viewAngleLeft) {
			super.extra = distance;
			nearer = true;
		}
		return nearer;
	}

}
