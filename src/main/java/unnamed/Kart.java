/*
 * Simulates one rider moving along a tile route and draws it, using fixed-point coordinates with
 * 24-pixel tiles. While the state is 1 to 4 the kart is glued to route tile segments: speed
 * follows the slope, and stepAlongRoute walks that distance across joined tiles. States 5 to 9 fly
 * under gravity, and a swept test against tile segments puts the kart back on the route. The
 * caller polls isReady until it returns true, calls launch, and then calls update and draw once
 * per frame. After that, release frees every resource and leaves the object unusable. Shared state
 * such as tileCoord, state, cooldown and the combo fields links the physics, the item checks and
 * the animation choice within each update.
 */
package unnamed;

import com.nttdocomo.ui.Graphics;

import java.util.Vector;

/**
 * SPAWN_DATA and DEFAULTS come from the implemented interfaces. Each SPAWN_DATA row is read as
 * type, start x, start y, end x, end y of a segment in pixels inside one tile.
 */
public final class Kart implements GameUtil, SpawnTable, ParamDefaults, DelayTable {
	private GameScreen game;
	private StageController stage;
	private int playerId;
	private int variant;
	/**
	 * Column and row of the route tile the kart is riding; stepAlongRoute and crash read the
	 * segment from it.
	 */
	private int[] tileCoord;
	// positions, velocities and speed are fixed-point values with 12 fractional bits
	private long[] position;
	private long[] prevPosition;
	private long[] velocity;
	/**
	 * Speed along the route in fixed point: 45056 (11 px per frame) is the boost threshold and
	 * 53248 (13) the cruise target.
	 */
	private long speed;
	/**
	 * Y where the kart last left the route; update uses it to measure how far the kart has fallen.
	 */
	private long fallStartY;
	/**
	 * Reset to 0 at each update: 1 while boosting, 2 when the 0x10000 key is pressed in state 1.
	 */
	private int jumpState;
	private int state;
	/**
	 * Reset to 0 at each update; 1, 2 or 3 names the trick being performed while airborne in state
	 * 8 or 9.
	 */
	private int actionPhase;
	/**
	 * Vertical drawing offset in fixed point that makes the kart dip and recover after a hard
	 * landing.
	 */
	private int offsetY;
	private int bounce;
	private int bounceState;
	/**
	 * Frames left in hit recovery, set to 8. While above zero, input is ignored and speed and
	 * velocity are damped.
	 */
	private int cooldown;
	/**
	 * Three-frame guard so one item contact is not handled again on the next frames.
	 */
	private int hitCooldown;
	private int wait;
	/**
	 * Consecutive route frames with speed above 53248; draw adds airTime % 2 to shake the sprite
	 * one pixel.
	 */
	private int airTime;
	private int score;
	/**
	 * Trick points earned in the air. Each trick input adds to this, and the next input frame in
	 * state 8 or 9 moves it into combo.
	 */
	private int pendingBonus;
	private int combo;
	private int comboDisplay;
	private int comboTimer;
	private int hitCount;
	private boolean finished;
	private boolean boosting;
	private boolean flag;
	private boolean resetPending;
	private boolean reachedGoal;
	private boolean accelerating;
	private boolean active;
	private boolean perfect;
	private boolean showCombo;
	private ImageResource bodySprite;
	private ImageResource[] frames;
	private AnimationPlayer mainMotion;
	private AnimationPlayer[] subMotions;
	private AnimationPlayer[] flashMotions;
	/**
	 * Progress through the stepwise loading in isReady: 0 to 5 are load steps and 6 means ready.
	 */
	private int initStep;

	public Kart(GameScreen gameScreen, StageController stageController, int playerId, int variant) {
		game = gameScreen;
		stage = stageController;
		this.playerId = playerId;
		this.variant = variant;
		tileCoord = new int[2];
		position = new long[2];
		prevPosition = new long[2];
		velocity = new long[2];
		mainMotion = null;
		subMotions = null;
		flashMotions = null;
		initStep = 0;
		reset();
	}

	/**
	 * Zeroes the motion, timers, score and flags. The motion state, variant, tileCoord and loaded
	 * resources are left as they are.
	 */
	public final void reset() {
		prevPosition[1] = position[1] = velocity[1] = velocity[0] = prevPosition[0] = position[0] = 0;
		offsetY = 0;
		bounceState = 0;
		speed = 0;
		fallStartY = 0;
		cooldown = 0;
		hitCooldown = 0;
		wait = 0;
		airTime = 0;
		score = 0;
		pendingBonus = 0;
		combo = 0;
		comboDisplay = 0;
		comboTimer = 0;
		hitCount = 0;
		finished = false;
		boosting = false;
		flag = false;
		resetPending = false;
		reachedGoal = false;
		accelerating = false;
		active = false;
		perfect = false;
		showCombo = false;
	}

	/**
	 * Performs at most one loading step per call so loading can be spread over frames. Images are
	 * requested first, then their readiness is polled until getSize() returns 1, then the
	 * animation players are built and advanced. Returns true only once step 6 is reached.
	 */
	public final boolean isReady() {
		ResourceLoader resourceLoader = game.getResources();
		switch (initStep) {
			case 0:
				bodySprite = resourceLoader.loadImage("c", variant, 0);
				initStep++;
				break;
			case 1:
				// Stays on this step, and keeps returning false, until the body image reports size
				// 1.
				if (bodySprite.getSize() == 1) {
					initStep++;
				}
				break;
			case 2:
				frames = new ImageResource[5];
				for (int loop = 0; loop < 5; loop++) {
					frames[loop] = resourceLoader.loadImage("e", loop, 0);
				}
				initStep++;
				break;
			case 3:
				for (int loop = 0; loop < 5; loop++) {
					if (frames[loop].getSize() != 1) {
						return false;
					}
				}
				initStep++;
				break;
			case 4:
				mainMotion = new AnimationPlayer(game, "cg0", "cs0", 37);
				subMotions = new AnimationPlayer[5];
				for (int loop = 0; loop < 5; loop++) {
					subMotions[loop] = new AnimationPlayer(game, new StringBuffer().append("eg").append(loop).toString(),
							new StringBuffer().append("es").append(loop).toString(), DEFAULTS[loop]);
				}
				flashMotions = new AnimationPlayer[2];
				for (int loop = 0; loop < 2; loop++) {
					// Both flash players share the assets and defaults of the fifth sub-motion, so
					// two landing flashes can play at once.
					flashMotions[loop] = new AnimationPlayer(game, "eg4", "es4", DEFAULTS[4]);
				}
				initStep++;
				break;
			case 5:
				boolean flag = true;
				// Every player is advanced on each call, even after one has failed, so all of them
				// keep loading in parallel.
				if (!mainMotion.advanceLoad()) {
					flag = false;
				}
				for (int loop = 0; loop < 5; loop++) {
					if (!subMotions[loop].advanceLoad()) {
						flag = false;
					}
				}
				for (int loop = 0; loop < 2; loop++) {
					if (!flashMotions[loop].advanceLoad()) {
						flag = false;
					}
				}
				if (flag) {
					initStep++;
				}
				break;
			case 6:
				return true;
		}
		return false;
	}

	/**
	 * Each array slot is released before the array is dropped. Stage, game and the position arrays
	 * are also cleared, so no other method may be called afterwards.
	 */
	public final void release() {
		if (flashMotions != null) {
			for (int loop = 0; loop < flashMotions.length; loop++) {
				if (flashMotions[loop] != null) {
					flashMotions[loop].release();
					flashMotions[loop] = null;
				}
			}
			flashMotions = null;
		}
		if (subMotions != null) {
			for (int loop = 0; loop < subMotions.length; loop++) {
				if (subMotions[loop] != null) {
					subMotions[loop].release();
					subMotions[loop] = null;
				}
			}
			subMotions = null;
		}
		if (mainMotion != null) {
			mainMotion.release();
			mainMotion = null;
		}
		if (frames != null) {
			for (int loop = 0; loop < frames.length; loop++) {
				if (frames[loop] != null) {
					frames[loop].release();
					frames[loop] = null;
				}
			}
			frames = null;
		}
		if (bodySprite != null) {
			bodySprite.release();
			bodySprite = null;
		}
		position = null;
		prevPosition = null;
		velocity = null;
		stage = null;
		game = null;
	}

	public final void setPosition(long x, long y) {
		position[0] = x;
		position[1] = y;
	}

	public final long getX() {
		return position[0];
	}

	public final long getY() {
		return position[1];
	}

	public final long getSpeed() {
		return speed;
	}

	public final int getState() {
		return state;
	}

	public final int getWait() {
		return wait;
	}

	public final int getScore() {
		return score;
	}

	public final int getHitCount() {
		return hitCount;
	}

	public final boolean isFinished() {
		return finished;
	}

	public final boolean isGoalReached() {
		return reachedGoal;
	}

	public final boolean isBoosting() {
		return boosting;
	}

	/**
	 * True only during the update in which a trick phase was set, since update clears actionPhase
	 * at its start.
	 */
	public final boolean hasAction() {
		if (actionPhase != 0) {
			return true;
		}
		return false;
	}

	public final void setAccelerating(boolean afterFlag) {
		accelerating = afterFlag;
	}

	public final void setActive(boolean afterFlag) {
		active = afterFlag;
	}

	public final boolean isActive() {
		return active;
	}

	public final boolean isPastEnd() {
		StageLoader placedActor = stage.getMap();
		StageMap level = placedActor.getStage();
		// x>>12 gives pixels, and /24 gives the tile column. The kart is past the end once that
		// column reaches the finish column.
		if ((position[0] >> 12) / 24 >= level.getLastColumn()) {
			return true;
		}
		return false;
	}

	/**
	 * Requires isReady to have returned true, because it resets the animation players. The start
	 * speed 40960 equals 10 px per frame.
	 */
	public final void launch(boolean afterFlag) {
		mainMotion.reset();
		for (int loop = 0; loop < subMotions.length; loop++) {
			subMotions[loop].reset();
		}
		for (int loop = 0; loop < flashMotions.length; loop++) {
			flashMotions[loop].reset();
		}
		speed = 40960;
		if (afterFlag) {
			// Starts airborne: velocity (10, -14) px per frame sends the kart up and forward.
			state = 8;
			velocity[0] = 40960;
			velocity[1] = -57344;
		} else {
			// Starts on the route: the tile under the current position becomes the tile to ride.
			tileCoord = Drawing.toTileIndex(position[0], position[1]);
			state = 1;
		}
	}

	/**
	 * Queues scheduler events only for player 0, and only while active.
	 */
	private void notifyEvent(int event) {
		if (playerId == 0 && active) {
			game.getScheduler().queueSlot(event);
		}
	}

	/**
	 * Clears the queued slots for player 0 even when not active.
	 */
	private void stopEvent() {
		if (playerId == 0) {
			game.getScheduler().clearSlots();
		}
	}

	private void vibrate() {
		if (playerId == 0 && active) {
			game.popStates(300);
		}
	}

	/**
	 * Runs one frame. It handles input and boost, then moves the kart according to its state,
	 * tests it against items, picks animation tracks and steps every animation player.
	 * prevPosition must be saved first, because both the route stepping and the swept collision
	 * start from it.
	 */
	public final void update(int keyInput) {
		prevPosition[0] = position[0];
		prevPosition[1] = position[1];
		jumpState = 0;
		actionPhase = 0;
		// Boost can be toggled only while on the route or falling, not in states 3, 4, 8 or 9 and
		// not past the finish column. Boost needs at least 11 px per frame of speed.
		if (state != 8 && state != 9 && state != 3 && state != 4 && !isPastEnd()) {
			if ((keyInput & 0x40000) != 0) {
				if (!boosting && speed >= 45056) {
					boosting = true;
					flag = true;
				}
			} else if ((keyInput & 0x10000) != 0) {
				boosting = false;
				flag = false;
			}
		}
		// While cooldown is running all per-state input below is skipped.
		if (cooldown == 0)
			switch (state) {
				case 1:
					// Mask 0x120000 is true if either bit 0x100000 or bit 0x20000 is pressed.
					if ((keyInput & 0x120000) != 0) {
						crash();
					} else if ((keyInput & 0x10000) != 0) {
						jumpState = 2;
						notifyEvent(13);
					}
					break;
				case 2:
					if ((keyInput & 0x120000) != 0) {
						crash();
					} else if ((keyInput & 0x90000) != 0) {
						state = 10;
					}
					break;
				case 3:
					if ((keyInput & 0x120000) != 0) crash();
					break;
				case 4:
					if ((keyInput & 0x120000) != 0) crash();
					break;
				case 8:
				case 9:
					// actionPhase was cleared at the start of update, so this branch holds
					// whenever the main motion is still playing a track that does not repeat
					// forever. In that case the running trick track sets the phase again and all
					// input is ignored.
					if (actionPhase == 0 && !mainMotion.isAtEnd() && !mainMotion.isRepeatForever()) {
						switch (mainMotion.getCurrentTrack()) {
							case 29:
								if (mainMotion.isReversed()) actionPhase = 3;
								else
									actionPhase = 2;
								break;
							case 30:
								actionPhase = 1;
								break;
						}
						break;
					}
					if (pendingBonus > 0) {
						// Once the trick animation has finished, banked trick points join the
						// combo, and the combo number is shown for 10 frames.
						combo += pendingBonus;
						comboDisplay = combo;
						comboTimer = 10;
						pendingBonus = 0;
					}
					if ((keyInput & 0x80000) != 0) {
						// Player 0 marks a perfect finish when it performs this input in state 9
						// past the finish column.
						if (playerId == 0 && state == 9 && isPastEnd()) perfect = true;
						state = 6;
					} else if ((keyInput & 0x20000) != 0) {
						actionPhase = 1;
						if (playerId == 0 && active) pendingBonus += 150;
						notifyEvent(16);
					} else if ((keyInput & 0x10000) != 0) {
						actionPhase = 2;
						if (playerId == 0 && active) pendingBonus += 300;
						notifyEvent(16);
					} else if ((keyInput & 0x40000) != 0) {
						actionPhase = 3;
						if (playerId == 0 && active) pendingBonus += 300;
						notifyEvent(16);
					}
					break;
				default:
					break;
			}
		// Boost cancels itself as soon as speed drops below 11 px per frame.
		if (boosting) {
			if (speed < 45056) {
				boosting = false;
				flag = false;
			} else {
				jumpState = 1;
			}
		}
		// Set by bouncing off an item from above: the kart is thrown up at 17 px per frame forward
		// and 14 up.
		if (resetPending) {
			boosting = true;
			state = 7;
			speed = 69632;
			velocity[0] = speed;
			velocity[1] = -57344;
			offsetY = 0;
			bounceState = 0;
			fallStartY = prevPosition[1];
			notifyEvent(15);
			resetPending = false;
		}
		// A kart in state 2 that is recovering from a hit drops off the route through state 10.
		if (cooldown > 0 && state == 2) {
			state = 10;
		}
		StageLoader placedActor = stage.getMap();
		StageMap level = placedActor.getStage();
		ByteGrid byteGrid = level.getRouteGrid();
		switch (state) {
			case 1:
			case 2:
			case 3:
			case 4: {
				int[] tileData = SPAWN_DATA[byteGrid.get(tileCoord[0], tileCoord[1])];
				// Tile direction vector scaled to fixed point; its length lets speed be split into
				// x and y parts.
				long deltaX = tileData[3] - tileData[1] << 12;
				long deltaY = tileData[4] - tileData[2] << 12;
				long tileLength = Drawing.sqrtFixed(deltaX * deltaX + deltaY * deltaY);
				if (accelerating) {
					if (cooldown > 0) {
						// During hit recovery speed loses 10% of its excess over 7 px per frame
						// each frame and never goes below it.
						speed -= (speed - 28672) * 10 / 100;
						if (speed < 28672) {
							speed = 28672;
						}
					} else if (state == 1) {
						long targetSpeed = 53248;
						long minSpeed = 45056;
						// acceleration follows the slope of the current tile
						long accelLimit = (deltaY << 12) / tileLength;
						if (accelLimit < 0) accelLimit /= 8;
						accelLimit -= 64;
						switch (jumpState) {
							case 1:
								accelLimit += 2048;
								targetSpeed += 8192;
								break;
							case 2:
								accelLimit -= 4096;
								minSpeed -= 16384;
								break;
							default:
								break;
						}
						// Worked example on a flat tile at speed 40960: the half-gap to 53248 is
						// 6144, which exceeds -64, so speed drops to 40896. It is then under
						// 45056, so 10% of that gap (416) is added, ending at 41312.
						long speedInterpolation = (targetSpeed - speed) * 50 / 100;
						if (speedInterpolation > accelLimit) {
							speed += accelLimit;
						} else if (speedInterpolation == 0) {
							// When the gap is under 2 units, the halving yields zero and speed
							// snaps to the target instead.
							speed = targetSpeed;
						} else {
							speed += speedInterpolation;
						}
						if (speed < minSpeed) {
							speedInterpolation = (minSpeed - speed) * 10 / 100;
							if (speedInterpolation == 0) {
								speed = minSpeed;
							} else {
								speed += speedInterpolation;
							}
						}
						if (speed < 28672) {
							speed = 28672;
						}
						// Reports the boost start once, on the first route frame after boosting
						// began.
						if (flag) {
							flag = false;
							notifyEvent(14);
						}
					}
				}
				stepAlongRoute(prevPosition, tileCoord, tileData, deltaX, deltaY, tileLength, speed, position);
				if (bounceState == 1) {
					// Bounce phase 1 moves offsetY 80% of the way to bounce pixels. It snaps once
					// the whole-pixel part reaches bounce - 1, then phase 2 decays it by 20% per
					// frame back to zero.
					int step = ((bounce << 12) - offsetY) * 80 / 100;
					if (offsetY >> 12 == bounce - 1) {
						offsetY = bounce << 12;
						bounceState = 2;
					} else {
						offsetY = offsetY + step;
					}
				} else if (bounceState == 2) {
					int step = offsetY * 20 / 100;
					if (offsetY >> 12 == 0) {
						offsetY = 0;
						bounceState = 0;
					} else {
						offsetY = offsetY - step;
					}
				}
				if (cooldown > 0) {
					--cooldown;
				}
				if (wait > 0) {
					--wait;
				}
				if (perfect) {
					perfect = false;
				}
				break;
			}
			case 5:
			case 6:
			case 7:
			case 8:
			case 9: {
				// Gravity adds 1.5 px per frame each frame. The fall-speed cap depends on hit
				// recovery, state and trick phase.
				velocity[1] = velocity[1] + 6144;
				if (cooldown > 0) {
					if (velocity[1] > 65536) {
						velocity[1] = 65536;
					}
				} else if (state == 8 || state == 9) {
					if (actionPhase == 1) {
						// The caps are about 6.4 px per frame for trick 1, 14.4 for tricks 2 and 3
						// and 12 otherwise.
						if (velocity[1] > 26214) {
							velocity[1] = 26214;
						}
					} else if (actionPhase == 2 || actionPhase == 3) {
						if (velocity[1] > 58982) {
							velocity[1] = 58982;
						}
					} else if (velocity[1] > 49152) {
						velocity[1] = 49152;
					}
				} else if (state == 7 && velocity[1] >= 0) {
					if (velocity[1] > 52428) {
						velocity[1] = 52428;
					}
				} else if (velocity[1] > 65536) {
					velocity[1] = 65536;
				}
				// Horizontal speed falls by 0.125 px per frame each frame (0.25 during recovery),
				// but never below 5.25.
				if (accelerating) {
					if (cooldown > 0) {
						velocity[0] -= 512;
						velocity[1] += 3072;
					}
					if (state != 8 && state != 9) {
						velocity[0] -= 512;
					}
					if (velocity[0] < 21504) {
						velocity[0] = 21504;
					}
				}
				int previous = state;
				// basePos is where the kart would land with no collision this frame.
				long[] basePos = new long[2];
				basePos[0] = prevPosition[0] + velocity[0];
				basePos[1] = prevPosition[1] + velocity[1];
				long[] hitPoint = null;
				// -1 means no hit yet; after that it holds the smallest squared distance from
				// prevPosition to a hit.
				long negInf = -1;
				int[] previousPos = Drawing.toTileIndex(prevPosition[0], prevPosition[1]);
				int[] endTile = Drawing.toTileIndex(basePos[0], basePos[1]);
				int[] itemPos = new int[2];
				int dirY = endTile[1] - previousPos[1];
				// find the nearest tile edge crossed by this frame's movement
				for (int dy = 0; dy <= Math.abs(dirY); ++dy) {
					// Scans the columns from the start tile toward the end tile in every row the
					// move passes through.
					for (int dx = 0; dx <= endTile[0] - previousPos[0]; ++dx) {
						int[] tileIdx = new int[2];
						tileIdx[0] = previousPos[0] + dx;
						if (dirY < 0) {
							tileIdx[1] = previousPos[1] - dy;
						} else {
							tileIdx[1] = previousPos[1] + dy;
						}
						int tile = byteGrid.get(tileIdx[0], tileIdx[1]);
						// Empty cells (0 or less) and goal cells (100) have no segment to land on.
						if (tile <= 0 || tile == 100) continue;
						if (stage.computeOffset(prevPosition, tileIdx) <= 0) continue;
						int[] tileInfo = SPAWN_DATA[tile];
						// During hit recovery, type-2 tiles cannot be landed on.
						if (cooldown > 0 && tileInfo[0] == 2) continue;
						// The tile segment is moved to world fixed point by adding the tile origin
						// (index times 24 px) and shifting by 12.
						boolean check = Drawing.segmentsIntersect(tileInfo[1] + tileIdx[0] * 24 << 12,
								tileInfo[2] + tileIdx[1] * 24 << 12,
								tileInfo[3] + tileIdx[0] * 24 << 12,
								tileInfo[4] + tileIdx[1] * 24 << 12, prevPosition[0], prevPosition[1], basePos[0],
								basePos[1]);
						if (!check) continue;
						long[] intersection = Drawing.lineIntersection(
								tileInfo[1] + tileIdx[0] * 24 << 12,
								tileInfo[2] + tileIdx[1] * 24 << 12,
								tileInfo[3] + tileIdx[0] * 24 << 12,
								tileInfo[4] + tileIdx[1] * 24 << 12, prevPosition[0], prevPosition[1], basePos[0],
								basePos[1]);
						long hitDx = intersection[0] - prevPosition[0];
						long hitDy = intersection[1] - prevPosition[1];
						long hitDistance = hitDx * hitDx + hitDy * hitDy;
						// Keeps only the closest crossing, so the first segment reached along the
						// move wins.
						if (negInf >= 0L && hitDistance >= negInf) continue;
						hitPoint = intersection;
						negInf = hitDistance;
						itemPos[0] = tileIdx[0];
						itemPos[1] = tileIdx[1];
					}
				}
				if (hitPoint != null) {
					int[] itemTile = SPAWN_DATA[byteGrid.get(itemPos[0], itemPos[1])];
					long itemDX = itemTile[3] - itemTile[1] << 12;
					long itemDY = itemTile[4] - itemTile[2] << 12;
					long itemLength = Drawing.sqrtFixed(itemDX * itemDX + itemDY * itemDY);
					long moveLength = Drawing.sqrtFixed((basePos[0] - prevPosition[0]) * (basePos[0] - prevPosition[0]) +
							(basePos[1] - prevPosition[1]) * (basePos[1] - prevPosition[1]));
					// Travel left after the hit, clamped at zero, carries on along the landed
					// tile.
					long remaining = moveLength - Drawing.sqrtFixed(negInf);
					if (remaining < 0) {
						remaining = 0;
					}
					if (itemDY == 0) {
						// On a flat landing tile only the horizontal part of the leftover counts;
						// for example a move of 12 px with 6 px of it horizontal keeps half the
						// leftover.
						remaining = (basePos[0] - prevPosition[0]) * remaining / moveLength;
					}
					position[0] = hitPoint[0];
					position[1] = hitPoint[1];
					stepAlongRoute(hitPoint, itemPos, itemTile, itemDX, itemDY, itemLength, remaining, position);
				}
				if (hitPoint == null) {
					wait = 0;
					position[0] = basePos[0];
					position[1] = basePos[1];
				} else {
					// A perfect landing doubles the combo, and the pre-doubling value is shown
					// next to a 2 marker.
					if (perfect && active) {
						comboDisplay = combo;
						comboTimer = 1;
						showCombo = true;
						combo <<= 1;
						stopEvent();
						notifyEvent(17);
					} else if (velocity[1] > 0 && (state == 1 || state == 3 || state == 4)) {
						bounce = (int) ((velocity[1] * 10) / 65536);
						offsetY += ((bounce << 12) - offsetY) * 60 / 100;
						bounceState = 1;
						if (cooldown > 0) {
							wait = 4;
							notifyEvent(22);
							vibrate();
						}
						for (int loop = 0; loop < 2; loop++) {
							// Uses the first flash player that has finished, so at most two
							// flashes play together.
							if (flashMotions[loop].isAtEnd()) {
								flashMotions[loop].setPosition(position[0], position[1]);
								flashMotions[loop].setTrack(1, 1, false, false);
								break;
							}
						}
						// Landing past the end while a trick from state 9 is still running counts
						// as a hit and starts the 8-frame recovery.
						if (isPastEnd() && previous == 9 && actionPhase != 0) {
							mainMotion.setTrack(32, 1, false, true);
							cooldown = 8;
							stopEvent();
							notifyEvent(22);
						}
					}
					// Any landing banks the combo into the score and drops unbanked trick points.
					if (combo > 0) {
						score += combo;
						combo = 0;
						pendingBonus = 0;
					}
				}
				break;
			}
			case 10: {
				int[] tileData = SPAWN_DATA[byteGrid.get(tileCoord[0], tileCoord[1])];
				long deltaX = tileData[3] - tileData[1] << 12;
				long deltaY = tileData[4] - tileData[2] << 12;
				long tileLength = Drawing.sqrtFixed(deltaX * deltaX + deltaY * deltaY);
				// Leaving the route keeps the tile's horizontal speed and falls 3 px per frame,
				// plus the absolute vertical part for this first frame.
				velocity[0] = deltaX * speed / tileLength;
				velocity[1] = 12288;
				position[0] = prevPosition[0] + velocity[0];
				position[1] = prevPosition[1] + Math.abs(deltaY * speed / tileLength) + velocity[1];
				state = 5;
				fallStartY = prevPosition[1];
				if (cooldown == 0) {
					mainMotion.playTrack(27, false);
				}
				break;
			}
		}
		if (state == 1 || state == 2 || state == 3 || state == 4) {
			if (speed > 53248) {
				++airTime;
			} else {
				airTime = 0;
			}
		} else {
			airTime = 0;
		}
		if (comboTimer > 0) {
			--comboTimer;
		} else {
			comboDisplay = 0;
			showCombo = false;
		}
		// Standing on a goal cell (100) marks the goal as reached; the flag is never cleared here.
		int[] searchTile = Drawing.toTileIndex(position[0], position[1]);
		int tileValue = byteGrid.get(searchTile[0], searchTile[1]);
		if (tileValue == 100) {
			reachedGoal = true;
		}
		long[] pos = position;
		if (hitCooldown > 0) {
			--hitCooldown;
		}
		placedActor = stage.getMap();
		level = placedActor.getStage();

		Vector list = level.getEffects().getItems();
		for (int index = 0; index < list.size(); index++) {
			Actor entity = (Actor) list.elementAt(index);
			// Distances are in pixels from a point 15 px above the kart; contact is when the
			// squared distance is below (20 + delay) squared.
			long adx = (pos[0] >> 12) - (entity.getX());
			long rdx = adx * adx;
			long ady = (pos[1] >> 12) + -15 - entity.getY();
			long rdy = ady * ady;
			long distSq = rdx + rdy;
			int reach = 20 + entity.getDelay();
			if (distSq >= reach * reach) continue;
			switch (entity.getKind()) {
				case 0:
				case 1:
					// Kinds 0 and 1 only act when not recovering, not inside the 3-frame guard,
					// and when addKey accepts this player.
					if (cooldown == 0 && hitCooldown == 0 && entity.addKey(playerId)) {
						// Coming from above the item throws the kart up on the next update; any
						// other contact is a hit with 8 frames of recovery.
						if (prevPosition[1] < entity.getY() << 12) {
							resetPending = true;
							hitCooldown = 3;
						} else {
							mainMotion.setTrack(32, 1, false, true);
							subMotions[4].setTrack(0, 1, false, false);
							cooldown = 8;
							boosting = false;
							hitCooldown = 3;
							notifyEvent(21);
							vibrate();
						}
						flag = false;
					}
					break;
				case 2:
					// Kinds 2 and 3 only count for player 0.
					if (playerId == 0 && entity.addKey(playerId)) {
						++hitCount;
						notifyEvent(19);
					}
					break;
				case 3:
					if (playerId == 0 && entity.addKey(playerId)) {
						finished = true;
						notifyEvent(20);
					}
					break;
			}
		}
		if (cooldown <= 0) {
			StageLoader loader = stage.getMap();
			StageMap layout = loader.getStage();
			ByteGrid tileGrid = layout.getRouteGrid();
			switch (state) {
				case 1:
				case 3:
				case 4:
					// After a perfect landing, variant 0 picks a celebration track by doubled
					// combo: 5500 or more, 3500 or more, or less.
					if (perfect) {
						if (variant == 0) {
							if (5500 <= comboDisplay << 1) {
								mainMotion.playTrack(35, false);
							} else if (3500 <= comboDisplay << 1) {
								mainMotion.playTrack(36, false);
							} else {
								mainMotion.playTrack(34, false);
							}
						} else {
							mainMotion.playTrack(34, false);
						}
					} else if (jumpState == 2) {
						mainMotion.playTrack(31, false);
					} else {
						playSteerMotion(tileGrid, tileCoord);
					}
					break;
				case 2:
					mainMotion.playTrack(26, false);
					break;
				case 5: {
					long fallDistance = 0;
					// The state test here always holds inside case 5. A fall of more than 286720
					// (70 px) switches to the fall track.
					if (fallStartY > 0 && (state == 5 || state == 6 || state == 7 || state == 8 || state == 9)) {
						fallDistance = position[1] - fallStartY;
					}
					if (fallDistance > 286720) {
						mainMotion.playTrack(27, false);
					}
					break;
				}
				case 6:
					mainMotion.playTrack(27, false);
					break;
				case 7:
				case 8:
				case 9:
					if (actionPhase == 1) {
						mainMotion.setTrack(30, 1, false, false);
					} else if (actionPhase == 2) {
						mainMotion.setTrack(29, 1, false, false);
					} else if (actionPhase == 3) {
						mainMotion.setTrack(29, 1, true, false);
					} else {
						mainMotion.playTrack(28, false);
					}
					break;
			}
		}
		mainMotion.stepFrame();
		// During recovery only the fifth sub-motion runs, as a hit overlay.
		if (cooldown > 0) {
			subMotions[4].stepFrame();
		} else {
			StageLoader loader = stage.getMap();
			StageMap layout = loader.getStage();
			ByteGrid tileGrid = layout.getRouteGrid();
			switch (state) {
				case 1:
				case 3:
				case 4:
					if (perfect) {
						subMotions[4].stop();
					} else if (jumpState == 2) {
						subMotions[2].playTrack(0, false);
						subMotions[2].stepFrame();
					} else {
						int[] tileData = SPAWN_DATA[tileGrid.get(tileCoord[0], tileCoord[1])];
						int deltaX = tileData[3] - tileData[1];
						int deltaY = tileData[4] - tileData[2];
						int speedLevel = 0;
						if (speed >= 53248) {
							speedLevel = 2;
						} else if (speed >= 45056) {
							speedLevel = 1;
						}
						// Each tile slope maps to an effect track: speedLevel 0 to 2 is added to a
						// base of 2, 5 or 8. A slope that is not listed leaves the current track
						// as it is.
						int slope = (deltaY << 12) / deltaX;
						if (slope == 0) {
							subMotions[4].playTrack(speedLevel + 2, false);
						} else if (slope == 1024) {
							subMotions[4].playTrack(speedLevel + 2, false);
						} else if (slope == 2048) {
							subMotions[4].playTrack(speedLevel + 2, false);
						} else if (slope == 3072) {
							subMotions[4].playTrack(speedLevel + 2, false);
						} else if (slope == 4096) {
							subMotions[4].playTrack(speedLevel + 5, false);
						} else if (slope == 2730) {
							subMotions[4].playTrack(speedLevel + 5, false);
						} else if (slope == 8192) {
							subMotions[4].playTrack(speedLevel + 5, false);
						} else if (slope == -1024) {
							subMotions[4].playTrack(speedLevel + 2, false);
						} else if (slope == -2048) {
							subMotions[4].playTrack(speedLevel + 2, false);
						} else if (slope == -3072) {
							subMotions[4].playTrack(speedLevel + 2, false);
						} else if (slope == -4096) {
							subMotions[4].playTrack(speedLevel + 2, false);
						} else if (slope == -2730) {
							subMotions[4].playTrack(speedLevel + 8, false);
						} else if (slope == -8192) {
							subMotions[4].playTrack(speedLevel + 8, false);
						}
						subMotions[4].stepFrame();
					}
					break;
				case 2:
					subMotions[0].playTrack(0, false);
					subMotions[0].stepFrame();
					break;
				case 7:
					subMotions[3].playTrack(0, false);
					subMotions[3].stepFrame();
					break;
				case 8:
				case 9:
					if (active) {
						if (actionPhase == 1) {
							subMotions[1].setTrack(1, 1, false, false);
							subMotions[1].stepFrame();
						} else if (actionPhase == 2) {
							subMotions[1].setTrack(0, 1, true, false);
							subMotions[1].stepFrame();
						} else if (actionPhase == 3) {
							subMotions[1].setTrack(0, 1, false, false);
							subMotions[1].stepFrame();
						}
					}
					break;
			}
		}
		for (int loop = 0; loop < 2; ++loop) {
			flashMotions[loop].stepFrame();
		}
	}

	/**
	 * Leaves the route upward. The vertical velocity depends on the tile state: -16 px per frame
	 * from state 3 and -18 from state 4, giving states 8 and 9, and -14 otherwise, giving state 6.
	 * Horizontal speed follows the tile, with 17 px per frame cut to 15.
	 */
	private void crash() {
		StageLoader placedActor = stage.getMap();
		StageMap level = placedActor.getStage();
		ByteGrid byteGrid = level.getRouteGrid();
		int[] tileData = SPAWN_DATA[byteGrid.get(tileCoord[0], tileCoord[1])];
		long deltaX = tileData[3] - tileData[1] << 12;
		long deltaY = tileData[4] - tileData[2] << 12;
		long tileLength = Drawing.sqrtFixed(deltaX * deltaX + deltaY * deltaY);
		if (speed == 69632) {
			speed = 61440;
		}
		velocity[0] = deltaX * speed / tileLength;
		if (state == 3) {
			velocity[1] = -65536;
			state = 8;
			notifyEvent(12);
		} else if (state == 4) {
			velocity[1] = -73728;
			state = 9;
			notifyEvent(12);
		} else {
			velocity[1] = -57344;
			state = 6;
			notifyEvent(12);
		}
		// Lifts the start point by 2 px before the next airborne step.
		prevPosition[1] -= 8192;
		offsetY = 0;
		bounceState = 0;
		fallStartY = prevPosition[1];
	}

	/**
	 * Picks a main track from the tile slope (dy << 12) / dx, using a second set 13 higher at 11
	 * px per frame or more. For example a tile with dx 24 and dy 12 gives 2048 and track 2, or 15
	 * when fast.
	 */
	private void playSteerMotion(ByteGrid byteGrid, int[] tile) {
		int[] tileData = SPAWN_DATA[byteGrid.get(tile[0], tile[1])];
		int deltaX = tileData[3] - tileData[1];
		int deltaY = tileData[4] - tileData[2];
		int trackBase = 0;
		if (speed >= 45056) {
			trackBase = 13;
		}

		int slope = (deltaY << 12) / deltaX;
		if (slope == 0) {
			mainMotion.playTrack(trackBase + 0, false);
		} else if (slope == 1024) {
			mainMotion.playTrack(trackBase + 1, false);
		} else if (slope == 2048) {
			mainMotion.playTrack(trackBase + 2, false);
		} else if (slope == 3072) {
			mainMotion.playTrack(trackBase + 3, false);
		} else if (slope == 4096) {
			mainMotion.playTrack(trackBase + 4, false);
		} else if (slope == 2730) {
			mainMotion.playTrack(trackBase + 5, false);
		} else if (slope == 8192) {
			mainMotion.playTrack(trackBase + 6, false);
		} else if (slope == -1024) {
			mainMotion.playTrack(trackBase + 7, false);
		} else if (slope == -2048) {
			mainMotion.playTrack(trackBase + 8, false);
		} else if (slope == -3072) {
			mainMotion.playTrack(trackBase + 9, false);
		} else if (slope == -4096) {
			mainMotion.playTrack(trackBase + 10, false);
		} else if (slope == -2730) {
			mainMotion.playTrack(trackBase + 11, false);
		} else if (slope == -8192) {
			mainMotion.playTrack(trackBase + 12, false);
		}
	}

	/**
	 * Moves travel units from origin along the tile's segment and writes the result to out.
	 * searchDx and distance are the tile vector and length its length. The leftover spills onto
	 * the next joined tile, repeating while the leftover is longer than that tile. It sets
	 * tileCoord and state from the final tile type, or leaves the route into state 5 when no tile
	 * follows or a fast crest is reached.
	 */
	private void stepAlongRoute(long[] origin, int[] tile, int[] tileData, long searchDx, long distance, long length,
								long travel, long[] out) {
		while (true) {
			StageLoader placedActor = stage.getMap();
			StageMap level = placedActor.getStage();
			ByteGrid byteGrid = level.getRouteGrid();
			// The tile vector scaled by travel/length gives this step's x and y parts.
			long searchStepX = searchDx * travel / length;
			long searchStepY = distance * travel / length;
			long endDx = (tileData[3] + tile[0] * 24 << 12) - origin[0];
			long endDy = (tileData[4] + tile[1] * 24 << 12) - origin[1];
			long endRemaining = Drawing.sqrtFixed(endDx * endDx + endDy * endDy);
			// If the distance to the tile's end is at least the travel, the kart stays on this
			// tile.
			if (endRemaining >= travel) {
				// the movement ends on the current tile
				out[0] = origin[0] + searchStepX;
				out[1] = Drawing.interpolateX(tileData[1] + tile[0] * 24 << 12, tileData[2] + tile[1] * 24 << 12,
						tileData[3] + tile[0] * 24 << 12, tileData[4] + tile[1] * 24 << 12,
						out[0]);
				tileCoord[0] = tile[0];
				tileCoord[1] = tile[1];
				// Tile types map to states: 2 to 2, 4 to 3, 3 to 4, and 5 triggers a stage sprite
				// and becomes state 10 below 13 px per frame.
				if (tileData[0] == 2) {
					state = 2;
				} else if (tileData[0] == 4) {
					state = 3;
				} else if (tileData[0] == 3) {
					state = 4;
				} else if (tileData[0] == 5) {
					stage.startSprite(tile[0], tile[1]);
					notifyEvent(18);
					if (speed < 53248) {
						state = 10;
					} else {
						state = 1;
					}
				} else {
					state = 1;
				}
				return;
			}
			StageLoader loader = stage.getMap();
			StageMap layout = loader.getStage();
			ByteGrid tileGrid = layout.getRouteGrid();
			int[] currentData = SPAWN_DATA[tileGrid.get(tile[0], tile[1])];
			// look for a neighbouring tile whose start joins the end of the current one
			int[] nextTile = null;
			search:
			for (int row = -1; row < 2; row++) {
				// Only the same column or the next one, and the rows above, level with and below,
				// are tried. The first tile whose start meets this tile's end in pixels is taken.
				for (int col = 0; col < 2; col++) {
					int tileType = tileGrid.get(tile[0] + col, tile[1] + row);
					if (tileType > 0 && tileType != 100) {
						int[] candidate = SPAWN_DATA[tileType];
						if (currentData[3] + tile[0] * 24 == candidate[1] + (tile[0] + col) * 24 &&
								currentData[4] + tile[1] * 24 ==
										candidate[2] + (tile[1] + row) * 24) {
							int[] tileCoords = new int[2];
							tileCoords[0] = tile[0] + col;
							tileCoords[1] = tile[1] + row;
							nextTile = tileCoords;
							break search;
						}
					}
				}
			}
			if (nextTile == null) {
				// No tile follows: out's y before the move is kept as the fall start, and the kart
				// flies on with the tile's velocity.
				fallStartY = out[1];
				out[0] = origin[0] + searchStepX;
				out[1] = origin[1] + searchStepY;
				if (tileData[0] == 2) {
					mainMotion.playTrack(27, false);
				} else if (cooldown == 0) {
					playSteerMotion(byteGrid, tile);
				}
				state = 5;
				velocity[0] = searchDx * speed / length;
				velocity[1] = distance * speed / length;
				return;
			}
			int[] nextData = SPAWN_DATA[byteGrid.get(nextTile[0], nextTile[1])];
			long nextDx = nextData[3] - nextData[1] << 12;
			long nextDy = nextData[4] - nextData[2] << 12;
			long nextLength = Drawing.sqrtFixed(nextDx * nextDx + nextDy * nextDy);
			long leftover = travel - endRemaining;
			// The leftover overshoots the next tile too, so the loop repeats from that tile's
			// start with the leftover.
			if (leftover > nextLength) {
				long[] tmp = {nextData[1] + nextTile[0] * 24 << 12, nextData[2] + nextTile[1] * 24 << 12};
				travel = leftover;
				length = nextLength;
				distance = nextDy;
				searchDx = nextDx;
				tileData = nextData;
				tile = nextTile;
				origin = tmp;
				continue;
			}
			long nextStepX = nextDx * leftover / nextLength;
			if (nextData[0] != 2 && nextData[0] != 4 && nextData[0] != 3) {
				// Cross product of the two tile vectors. A flat tile followed by a downhill one
				// gives a negative value, so above 11 px per frame the kart flies off the crest.
				if (distance * nextDx - searchDx * nextDy < 0 && speed > 45056) {
					fallStartY = out[1];
					out[0] = origin[0] + searchStepX;
					out[1] = origin[1] + searchStepY;
					if (tileData[0] == 2) {
						mainMotion.playTrack(27, false);
					} else if (cooldown == 0) {
						playSteerMotion(byteGrid, tile);
					}
					state = 5;
					velocity[0] = searchDx * speed / length;
					velocity[1] = distance * speed / length;
					return;
				}
				out[0] = (nextData[1] + nextTile[0] * 24 << 12) + nextStepX;
				out[1] = Drawing.interpolateX(nextData[1] + nextTile[0] * 24 << 12, nextData[2] + nextTile[1] * 24 << 12,
						nextData[3] + nextTile[0] * 24 << 12, nextData[4] + nextTile[1] * 24 << 12, out[0]);
				tileCoord[0] = nextTile[0];
				tileCoord[1] = nextTile[1];
				if (nextData[0] == 2) {
					state = 2;
				} else if (nextData[0] == 4) {
					state = 3;
				} else if (nextData[0] == 3) {
					state = 4;
				} else if (nextData[0] == 5) {
					stage.startSprite(nextTile[0], nextTile[1]);
					notifyEvent(18);
					if (speed < 53248) {
						state = 10;
					} else {
						state = 1;
					}
				} else {
					state = 1;
				}
			} else {
				// Types 2, 3 and 4 always take the kart on, whatever the speed or angle.
				out[0] = (nextData[1] + nextTile[0] * 24 << 12) + nextStepX;
				out[1] = Drawing.interpolateX(nextData[1] + nextTile[0] * 24 << 12, nextData[2] + nextTile[1] * 24 << 12,
						nextData[3] + nextTile[0] * 24 << 12, nextData[4] + nextTile[1] * 24 << 12, out[0]);
				tileCoord[0] = nextTile[0];
				tileCoord[1] = nextTile[1];
				if (nextData[0] == 2) {
					state = 2;
				} else if (nextData[0] == 4) {
					state = 3;
				} else if (nextData[0] == 3) {
					state = 4;
				}
			}
			return;
		}
	}

	public final void draw(Graphics graphics, Painter painter, Camera camera) {
		// Pixel position minus the camera's pixel position plus its margin and offset. The landing
		// dip and the fast-ride shake are added in.
		int screenX = (int) ((position[0] >> 12) - (camera.getX() >> 12) + camera.getMargin());
		int screenY = (int) ((position[1] >> 12) - (camera.getY() >> 12) + camera.getOffset() +
				(offsetY >> 12) + airTime % 2);
		if (cooldown == 0)
			if (state == 7) {
				subMotions[3].drawAt(graphics, painter, frames[3], screenX, screenY);
			}
		mainMotion.drawAt(graphics, painter, bodySprite, screenX, screenY);
		if (cooldown > 0) {
			subMotions[4].drawAt(graphics, painter, frames[4], screenX, screenY);
		} else {
			switch (state) {
				case 1:
				case 3:
				case 4:
					if (jumpState == 2) {
						subMotions[2].drawAt(graphics, painter, frames[2], screenX, screenY);
					} else {
						subMotions[4].drawAt(graphics, painter, frames[4], screenX, screenY);
					}
					break;
				case 2:
					subMotions[0].drawAt(graphics, painter, frames[0], screenX, screenY);
					break;
				case 8:
				case 9:
					if (actionPhase != 0) {
						subMotions[1].drawAt(graphics, painter, frames[1], screenX, screenY);
					}
					break;
			}
		}
		for (int loop = 0; loop < 2; ++loop) {
			// Flashes are drawn through the camera at the positions stored when they started, not
			// at the kart.
			flashMotions[loop].draw(graphics, painter, frames[4], camera);
		}
		drawEffects(graphics, painter, camera);
	}

	/**
	 * Draws the combo figure over the kart.
	 */
	public final void drawEffects(Graphics graphics, Painter g, Camera camera) {
		int screenX = (int) ((position[0] >> 12) - (camera.getX() >> 12) + camera.getMargin());
		int screenY = (int) ((position[1] >> 12) - (camera.getY() >> 12) + camera.getOffset() +
				(offsetY >> 12));
		// On a perfect landing the combo is drawn 57 px up, with an image from the game data and a
		// digit 2 below it.
		if (showCombo) {
			Drawing.drawNumber(graphics, g, game, bodySprite, 32, comboDisplay, 0, screenX, screenY - 57, 5);
			GameData player = game.getGameData();
			g.drawImageFlipped(graphics, bodySprite.image, player.getMapByte(33, 0),
					player.getMapByte(33, 1), player.getMapByte(33, 2),
					player.getMapByte(33, 3), 0, screenX - 1, screenY - 45, 3);
			Drawing.drawNumber(graphics, g, game, bodySprite, 32, 2, 0, screenX + 1, screenY - 45, 1);
		} else if (comboDisplay > 0) {
			Drawing.drawNumber(graphics, g, game, bodySprite, 32, comboDisplay, 0, screenX,
					screenY - 45 + comboTimer, 5);
		}
	}
}
