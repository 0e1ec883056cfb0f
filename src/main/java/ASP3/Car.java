/*
 * Holds the state and per-frame behaviour of the moving units on the track: the player (kind 0),
 * rival (1), traffic (2), chaser (3), pickups (4), roadblock (6) and shadow (7). Most are placed
 * by lap, tileIndex and tileFrac (1024 per tile) plus a sideways offset. The kind-specific update
 * methods steer and set speeds, then usually call integrate, which saves the prev fields, blends
 * speed, moves sideways and along the track through advanceTrack, handles jumps and refreshes the
 * edge flags. tryCollide and processTrackEvents sweep between the prev and current positions and
 * react through setAction, whose timers updateRecovery runs down; projectOnScreen then fills
 * screenX, screenY and scale for render, which dispatches on kind. Static fields hold shared
 * state: the player's effect queue, sparks and wobble, the sprite sheets, lateralBias and the fuel
 * table indexed by slot.
 */
package ASP3;

final class Car {
    // flags and kind
    int kind;
    boolean active;
    /**
     * A small state value read differently per kind: chaser 1 and 2, rival 0 to 3, roadblock 0 to
     * 2, traffic 0 to 2, panel 0 to 3; reset leaves it at -1.
     */
    int phase;
    int slot;
    /**
     * Twelve tuning shorts: [0] divides the lateral approach in integrate and [1] the lateral
     * decay, [6 + lane] and [6 - lane] are the left and right half widths for lean -2..2 (indices
     * 4 to 8), [9] is the length along the track, and [10] and [11] pick flag sprites.
     */
    short[] shape;
    int ticks;
    int accel;
    int drag;
    /**
     * Target speed per stage, four entries: reset uses [1], the player uses [stage], and the
     * chaser takes the player's [2] as its cap.
     */
    int[] speeds;
    /**
     * Ascending speed limits that updatePlayer walks to move the static gear up and down.
     */
    int[] thresholds;
    boolean flying;
    /**
     * Player speed stage from 0 to 3, used as the index into speeds; stages 2 and 3 are entered
     * through startHop and cost energy.
     */
    int stage;
    /**
     * Forward speed; integrate turns it into stepSize = (speed * dt >> 12) / 40 track units, so
     * speed 40960 over dt 4096 moves exactly one tile (1024).
     */
    int speed;
    int targetSpeed;
    /**
     * Change in speed from the last blend in integrate, or the drag loss when targetSpeed is 0;
     * updatePlayer compares speed with speed - speedChange to raise a dirty flag.
     */
    int speedChange;
    int stepSize;
    /**
     * Reused per kind: for the player it scales steering input, lean thresholds and lateral decay;
     * moveTowardOffset sets it to dx >> 6; pickups store their spawn tile and later the track gap
     * at pickup.
     */
    int steer;
    // position
    int lateralSpeed;
    /**
     * Lean or sprite selector: the player leans -2..2, other driving units get -1, 0 or 1 from
     * setAction and updateRecovery, and pickups hold 10 + spawnKind as their image.
     */
    int lane;
    int prevLane;
    /**
     * Track position: after advanceTrack tileIndex is in 0..tileCount-1 and tileFrac in 0..1023,
     * with whole laps in lap; the prev fields hold the position saved at the start of the frame's
     * move.
     */
    int tileIndex;
    int prevTile;
    /**
     * Sideways position, with leftEdge and rightEdge (symmetric about 0) bounding the open road.
     */
    int offset;
    int prevOffset;
    int tileFrac;
    int prevTileFrac;
    /**
     * Height above the road, 0 meaning grounded. Setting it to 1 marks a unit as launched so
     * integrate starts applying climb.
     */
    int airHeight;
    int peakAir;
    int lap;
    int prevLap;
    int screenX;
    int screenY;
    int screenBaseY;
    int scale;
    /**
     * Reused per kind: driving units hold the tileSlopes value of their tile, a pickup holds its
     * sideways gap to the player at pickup, the roadblock in phase 2 holds its distance ahead of
     * the player, and the panel uses it as an arrival flag.
     */
    int angle;
    /**
     * Reused per kind: pickup effect chosen at spawn, traffic lane offset, the player's spriteData
     * set for drawParts (0 or 1), and the shadow's dust group.
     */
    int itemKind;
    /**
     * Vertical speed shifted left by 12; integrate adds (climb >> 12) scaled by dt to airHeight
     * and takes gravity off it each frame.
     */
    int climb;
    boolean landed;
    /**
     * 0 when the body lies within leftEdge..rightEdge, 1 when one side pokes out, 2 when the whole
     * body is past an edge; edgeSide says which edge, 1 left and 2 right.
     */
    int edgeFlag;
    int edgeSide;
    /**
     * Set by setAction and when a pickup is collected. While true, integrate does not change speed
     * or lateralSpeed; updateRecovery clears it when the reaction ends.
     */
    boolean attached;
    /**
     * Reaction time left after setAction: 1638 for a bounce, 12288 for a wreck; drawWreck picks
     * poses from it.
     */
    int actionTimer;
    /**
     * Wrecked or passive: track events are skipped, the update methods only coast, and
     * updateRecovery handles slowing and respawn. The panel reuses it as a one-frame blink.
     */
    boolean ghost;
    /**
     * Per-kind timer: the pickup slide of 1228, the chaser's side-offset hold of 2048, and the
     * panel's moves over 4096.
     */
    int countdown;
    // static rendering and effect state
    static byte[][] spriteData;
    /**
     * Vertical jitter added to the player's drawn y, re-rolled by tickWobble.
     */
    static int wobble;
    static int wobbleTimer;
    /**
     * Player timer set to 3276 when key 2 switches to stage 0 or when standing still in a moving
     * stage; above 2048 it keeps sparks emitting, and while positive drawCar adds part 16.
     */
    static int boostTime;
    /**
     * Counts down from 1638 after an item with a break effect is hit; drawCar plays
     * crashSpriteIndex and crashFrame while it is positive, shifted sideways by crashOffset.
     */
    static int hitFlash;
    static int crashSpriteIndex;
    static int crashFrame;
    static int crashOffset;
    /**
     * Half of the player's speed above 261688, removed from the speed used for movement.
     */
    static int excessSpeed;
    static int gear;
    /**
     * One effect animation slot for the player: queueType -1 means empty, queueCount runs up to
     * queueLimit, queueLoop wraps it, and a lower queuePriority number wins in enqueue.
     */
    static int queueType;
    static int queueCount;
    static int queueLimit;
    static boolean queueLoop;
    static int queuePriority;
    /**
     * Lean-2 pose sprite (11 or 13) or -1 for none; while set, poseTimer runs and drawCar adds
     * part 16.
     */
    static int pendingSprite;
    static int poseTimer;
    /**
     * Indexed by slot: [0] is current fuel and [1] the refill value. Rival and chaser read it; row
     * 7 is the chaser's.
     */
    static int[][] fuel;
    static SpriteSheet badgeSprites = null;
    static SpriteSheet carSprites = null;
    static SpriteSheet flagSprites = null;
    static SpriteSheet chaserSprites = null;
    static SpriteSheet shadowSprites = null;
    static SpriteSheet effectSprites = null;
    static SpriteSheet exhaustSprites = null;
    static SpriteSheet skidSprites = null;
    static SpriteSheet dustSprites = null;
    static SpriteSheet panelSprites = null;
    /**
     * Sideways drift from the player's last curve step; collision and bounce checks add it to the
     * player's lateralSpeed, and it is zeroed when the player stops.
     */
    static int lateralBias;
    static int renderLateral;
    static int dustTimer;
    static int smokeTimer;
    static int hopTimer;
    /**
     * Five-entry ring of spark particles: each timer counts down from its sparkMaxTimers value,
     * sparkCursor is the next entry to overwrite, and sparkDelay spaces new sparks 409 apart.
     */
    static int[] sparkTimers = new int[5];
    static int[] sparkMaxTimers = new int[5];
    static int[] sparkX = new int[5];
    static int[] sparkY = new int[5];
    static int sparkDelay;
    static int sparkCursor;

    static {
        sparkDelay = 0;
        sparkCursor = 0;
    }

    /**
     * kind passes through a byte cast, so values outside -128..127 wrap. Only speeds is allocated
     * here; shape and thresholds stay null until copyFrom supplies them, and tryCollide, integrate
     * and the edge checks read shape.
     */
    Car(int kind) {
        this.kind = (byte) kind;
        this.speeds = new int[4];
        this.flying = false;
    }

    /**
     * reset runs first, so its targetSpeed comes from this unit's own speeds before they are
     * overwritten. The arrays are freshly allocated and copied element by element, so the two
     * units never share them; other needs at least 12 shape entries and 4 speeds.
     */
    final void copyFrom(Car other) {
        reset(0, 0, 0, 0);
        this.flying = other.flying;
        this.drag = other.drag;
        this.accel = other.accel;
        for (int i = 0; i < 4; i++) {
            this.speeds[i] = other.speeds[i];
        }
        this.thresholds = new int[other.thresholds.length];
        for (int i = 0; i < other.thresholds.length; i++) {
            this.thresholds[i] = other.thresholds[i];
        }
        this.shape = new short[12];
        for (int i = 0; i < 12; i++) {
            this.shape[i] = other.shape[i];
        }
        this.steer = other.steer;
        this.ticks = other.ticks;
    }

    /**
     * An attached pickup rides on the player, starting where it was hit and sliding onto the
     * middle of the player's length as countdown runs from 1228 to 0, then goes inactive. A loose
     * pickup stands still and is dropped once more than one tile behind the player.
     */
    final void updatePickup(int dt) {
        if (!this.active) {
            return;
        }
        if (this.attached) {
            Car player = GameScreen.player;
            this.offset = player.offset;
            // Half of the player's length (shape[9]) puts the pickup at the player's middle;
            // advanceTrack below brings tileFrac back into range.
            this.tileFrac = player.tileFrac + (player.shape[9] >> 1);
            this.tileIndex = player.tileIndex;
            this.lap = player.lap;
            if (this.countdown > 0) {
                this.countdown -= dt;
                if (this.countdown < 0) {
                    this.countdown = 0;
                }
                // angle * countdown / 1228 shrinks to 0 as the slide ends: with angle 300 and
                // countdown 614 the pickup sits 150 to the side of the player's offset.
                this.offset -= (this.angle * this.countdown) / 1228;
                advanceTrack(-((this.steer * this.countdown) / 1228));
            } else {
                this.active = false;
                this.ghost = false;
            }
        } else {
            // Copying the current position into the prev fields gives a loose pickup a zero-length
            // sweep in tryCollide.
            this.prevTileFrac = this.tileFrac;
            this.prevTile = this.tileIndex;
            this.prevOffset = this.offset;
            this.prevLap = this.lap;
            this.lateralSpeed = 0;
            if (gapTo(GameScreen.player) < -1024) {
                this.active = false;
            }
        }
    }

    private final void drawPickup(int x, int y, int scale) {
        // lane holds 10 + spawnKind here, so it selects the pickup's image.
        GameScreen.drawScaled(this.lane, scale, x, y, 0);
    }

    /**
     * Tests this unit against the player using the track span and sideways span covered between
     * the prev and current positions, and on contact applies the response for its kind; returns
     * true on contact. An attached unit, a finished race or a height difference over 100 means no
     * contact.
     */
    final boolean tryCollide() {
        if (this.attached) {
            return false;
        }
        Car player = GameScreen.player;
        if (GameScreen.raceOver) {
            return false;
        }
        if (Math.abs(this.airHeight - player.airHeight) > 100) {
            return false;
        }
        short widthLeft;
        short widthRight;
        short depth;
        // Pickups use a fixed box 150 to each side and 200 long; other kinds take the half widths
        // for their lean from shape.
        if (this.kind == 4) {
            widthLeft = 150;
            widthRight = widthLeft;
            depth = 200;
        } else {
            widthLeft = this.shape[6 + this.lane];
            widthRight = this.shape[6 - this.lane];
            depth = this.shape[9];
        }
        short playerWidthLeft = player.shape[6 + player.lane];
        short playerWidthRight = player.shape[6 - player.lane];
        short playerDepth = player.shape[9];
        int gap = gapTo(player);
        int prevGap = prevGapTo(player);
        int nearGap;
        int farGap;
        // Along the track this unit spans nearGap to farGap relative to the player's start: the
        // smaller and larger of the previous and current gaps, plus its own depth. The player
        // spans 0 to playerDepth, and contact needs the two ranges to overlap.
        if (prevGap > gap) {
            nearGap = gap;
            farGap = prevGap + depth;
        } else {
            nearGap = prevGap;
            farGap = gap + depth;
        }
        if (playerDepth < nearGap || farGap < 0) {
            return false;
        }
        int left = this.offset - widthLeft;
        int right = this.offset + widthRight;
        int playerLeft;
        int playerRight;
        // Only the player's sideways span is widened to cover its move from prevOffset; this
        // unit's side span uses its current offset alone.
        if (player.offset < player.prevOffset) {
            playerLeft = player.offset - playerWidthLeft;
            playerRight = player.prevOffset + playerWidthRight;
        } else {
            playerLeft = player.prevOffset - playerWidthLeft;
            playerRight = player.offset + playerWidthRight;
        }
        if (playerRight < left || right < playerLeft) {
            return false;
        }
        // The roadblock only reports contact here; updateRoadblock decides the outcome.
        if (this.kind == 6) {
            return true;
        }
        if (this.kind == 4) {
            this.attached = true;
            // itemKind picks the effect: 0 clears progress, 1 and 2 add energy, 3 and 4 add the
            // coin amounts from eventCoins[11] and eventCoins[8].
            switch (this.itemKind) {
                case 0:
                    if (GameScreen.progress > 0) {
                        GameScreen.progress = 0;
                        GameScreen.dirtyFlags |= 2;
                    }
                    break;
                case 1:
                    // energy is capped at 4096; case 1 adds 1024 and case 2 fills it.
                    if (GameScreen.energy < 4096) {
                        GameScreen.energy += 1024;
                        if (GameScreen.energy > 4096) {
                            GameScreen.energy = 4096;
                        }
                        GameScreen.queueEffect(16, false);
                        GameScreen.dirtyFlags |= 0x80000;
                    }
                    break;
                case 2:
                    if (GameScreen.energy < 4096) {
                        GameScreen.energy = 4096;
                        GameScreen.dirtyFlags |= 0x80000;
                    }
                    break;
                case 3:
                    GameScreen.coins += GameScreen.eventCoins[11];
                    GameScreen.scoreBuckets[13] += GameScreen.eventCoins[11];
                    GameScreen.dirtyFlags |= 0x40;
                    GameScreen.queueEffect(11, GameScreen.fourthPanel.active);
                    break;
                case 4:
                    GameScreen.coins += GameScreen.eventCoins[8];
                    GameScreen.scoreBuckets[13] += GameScreen.eventCoins[8];
                    GameScreen.dirtyFlags |= 0x40;
                    GameScreen.queueEffect(8, GameScreen.fourthPanel.active);
                    break;
                default:
                    break;
            }
            // countdown 1228, with angle and steer holding the side and track gaps, lets
            // updatePickup slide the pickup from where it was hit onto the player.
            this.countdown = 1228;
            this.angle = player.offset - this.offset;
            this.steer = -gapTo(player);
            return true;
        }
        // A negative targetSpeed marks oncoming traffic, set in spawnTraffic; touching it wrecks
        // the player outright.
        if (this.targetSpeed < 0) {
            player.setAction(0);
            return true;
        }
        int myMove = this.offset - this.prevOffset;
        int myStep = this.stepSize;
        int otherMove = player.offset - player.prevOffset;
        int otherStep = player.stepSize;
        // dx and ds compare sideways and forward movement this frame, and their squares split the
        // push into shares of 4096. With dx 3 and ds 4, lenSq is 25, lateralShare 1474 and
        // forwardShare 2621.
        int dx = myMove - otherMove;
        int ds = myStep - otherStep;
        // For the chaser the push is purely sideways and at least 1 in size, pointing away from
        // the player: a chaser that was to the player's right gets a negative dx and is pushed
        // further right.
        if (this.kind == 3) {
            ds = 0;
            dx = Math.abs(dx);
            if (dx == 0) {
                dx = 1;
            }
            if (this.prevOffset > player.prevOffset) {
                dx = -dx;
            }
        }
        int lenSq = dx * dx + ds * ds;
        // Two units moving exactly alike give lenSq 0; forcing ds to 1 makes the contact count as
        // fully forward.
        if (lenSq == 0) {
            ds = 1;
            lenSq = 1;
        }
        int lateralShare = (dx * dx << 12) / lenSq;
        int forwardShare = (ds * ds << 12) / lenSq;
        // The sideways push is the relative lateral speed, with lateralBias counted in the
        // player's, times lateralShare and then halved, with a floor of 500.
        int lateralPush = (Math.abs(this.lateralSpeed - (player.lateralSpeed + lateralBias)) * lateralShare >> 12) * 2048 >> 12;
        if (lateralPush < 500) {
            lateralPush = 500;
        }
        if (dx < 0) {
            lateralPush = -lateralPush;
        }
        // The forward push is relative speed times forwardShare, at least 11377 whenever ds is
        // nonzero; after the sign is applied only the negative side is capped, at -79644.
        int speedPush = (Math.abs(this.speed - player.speed) * forwardShare >> 12) * 4096 >> 12;
        if (ds != 0 && speedPush < 11377) {
            speedPush = 11377;
        }
        if (ds < 0) {
            speedPush = -speedPush;
        }
        if (speedPush < -79644) {
            speedPush = -79644;
        }
        this.lateralSpeed -= lateralPush;
        player.lateralSpeed += lateralPush;
        this.speed -= speedPush;
        player.speed += speedPush;
        // When the push speeds this unit up but the player is still faster, this unit is set 22755
        // above the player.
        if (speedPush < 0 && player.speed > this.speed) {
            this.speed = player.speed + 22755;
        }
        boolean pushedSide = false;
        // Mostly forward contact (forwardShare above a quarter) is resolved along the track. A
        // unit that was ahead is set playerDepth ahead; one that passed from behind is put back
        // level. Mostly sideways contact instead places it just beside the player, on the side it
        // came from.
        if (forwardShare > 1024) {
            if (this.offset + widthRight > player.offset - playerWidthLeft && this.offset - widthLeft < player.offset + playerWidthRight) {
                if (prevGap > 0 && gap < playerDepth) {
                    advanceTrack(playerDepth - gap);
                } else if (prevGap < 0 && gap > 0) {
                    advanceTrack(-gap);
                }
            }
        } else if (gap >= 0 && gap <= playerDepth) {
            if (this.prevOffset < player.prevOffset) {
                this.offset = player.offset - playerWidthLeft - widthRight;
            } else {
                this.offset = player.offset + playerWidthRight + widthLeft;
            }
            pushedSide = true;
        }
        // Contact drains fuel: 3, or 6 and 9 when the player is in stage 2 or 3. Only rival and
        // chaser units actually lose it, through consumeFuel.
        if (player.stage == 2) {
            consumeFuel(6);
        } else if (player.stage == 3) {
            consumeFuel(9);
        } else {
            consumeFuel(3);
        }
        // With fuel gone the unit wrecks. Otherwise side contact gives it action 2 when it is left
        // of the player and 1 when right, forward contact gives action 3, and the player gets
        // action 1 or 2, forcing its lateralSpeed to at least 50 away from the unit.
        int fuelLevel = getFuelLevel();
        if (this.offset < player.offset) {
            if (fuelLevel <= 0) {
                setAction(0);
            } else if (pushedSide) {
                setAction(2);
            } else {
                setAction(3);
            }
            player.setAction(1);
        } else {
            if (fuelLevel <= 0) {
                setAction(0);
            } else if (pushedSide) {
                setAction(1);
            } else {
                setAction(3);
            }
            player.setAction(2);
        }
        return true;
    }

    /**
     * Runs the events of every tile entered since the last move, from the one after prevTile up to
     * tileIndex, wrapping at tileCount. Only kind 0 runs the opcodes other than ramps.
     */
    final void processTrackEvents() {
        int next;
        if (GameScreen.raceOver || this.ghost) {
            return;
        }
        // The side span is taken once, from the position after the move, and compared with the
        // obstacles of every crossed tile.
        short widthLeft = this.shape[6 + this.lane];
        short widthRight = this.shape[6 - this.lane];
        int left = this.offset - widthLeft;
        int right = this.offset + widthRight;
        for (int tile = this.prevTile; tile != this.tileIndex; tile = next) {
            next = (tile + 1) % GameScreen.tileCount;
            short tag = GameScreen.tileTags[next];
            // The top four bits of the tag select the event and the low bits carry its argument;
            // masking with the int 0xf000 keeps the result positive even for tags above 0x7fff.
            int opcode = tag & 0xf000;
            // A ramp lifts a grounded unit with a climb of the low 12 bits, scaled down linearly
            // below speed 227555. A value of 100 at speed 113777 gives climb 50 << 12.
            if (opcode == 28672 && this.airHeight == 0) {
                int value = tag & 0xfff;
                if (this.speed < 227555) {
                    this.climb = (value * this.speed) / 227555;
                    this.climb = this.climb << 12;
                } else {
                    this.climb = value << 12;
                }
                this.airHeight = 1;
            }
            if (this.kind == 0) {
                // A tile whose segmentTypes low byte is 208 wrecks the player when it is partly or
                // fully off the road there.
                if ((GameScreen.segmentTypes[next] & 255) == 208 && this.edgeFlag != 0) {
                    setAction(0);
                }
                if (opcode == 12288) {
                    short[] pattern = GameScreen.wallPatterns[tag & 2047];
                    if (pattern == null) {
                        // This returns from the whole method, so later tiles and the wall check
                        // below are skipped this frame. The return for a zero bar width does the
                        // same.
                        return;
                    }
                    // Bit 0x800 mirrors the pattern about the centre: a span 100..300 becomes
                    // -300..-100.
                    int mirror = tag & 0x800;
                    int len = pattern.length;
                    for (int j = 0; j < len; j += 2) {
                        int low = pattern[j];
                        int high = pattern[j + 1];
                        if (mirror != 0) {
                            int t = low;
                            low = -high;
                            high = -t;
                        }
                        int overlapLeft = high - left;
                        int overlapRight = right - low;
                        // Overlaps under 100 on one side count as grazing: the unit is put just
                        // clear on that side and bounced. Deeper overlaps are head-on: the unit is
                        // moved back and wrecked, and when the wall is on the current tile (next
                        // equal to tileIndex) the move sets tileFrac to 0.
                        if (overlapLeft > 0 && overlapRight > 0) {
                            if (overlapLeft < 100) {
                                this.offset = high + widthLeft;
                                // prevOffset is moved too, so the next sideways sweep starts from
                                // the new spot.
                                this.prevOffset = this.offset;
                                setAction(1);
                            } else if (overlapRight < 100) {
                                this.offset = low - widthRight;
                                this.prevOffset = this.offset;
                                setAction(2);
                            } else {
                                advanceTrack(-this.tileFrac + ((this.tileIndex - next) << 10));
                                setAction(0);
                            }
                        }
                    }
                } else if (opcode == 4096) {
                    // Items are bars barWidths[itemType] wide centred on itemOffsets[itemIndex].
                    int itemIndex = tag & 2047;
                    short itemX = GameScreen.itemOffsets[itemIndex];
                    int itemType = GameScreen.itemTypes[itemIndex] & 255;
                    int barWidth = GameScreen.barWidths[itemType];
                    if (barWidth != 0) {
                        int barLeft = itemX - (barWidth >> 1);
                        int barRight = itemX + (barWidth >> 1);
                        int overlapLeft = barRight - left;
                        int overlapRight = right - barLeft;
                        if (overlapLeft > 0 && overlapRight > 0) {
                            // Items with a break effect only play a hit effect at the item's
                            // screen offset; the unit is not moved.
                            if (GameScreen.breakEffects[itemType] != null) {
                                crashSpriteIndex = GameScreen.breakEffects[itemType][0];
                                crashFrame = GameScreen.breakEffects[itemType][1];
                                hitFlash = 1638;
                                crashOffset = ((itemX - this.offset) * GameScreen.cameraDistance) / 640;
                                GameScreen.triggerEvent(6);
                                GameScreen.startShake(1638, 0, 1, 2);
                            } else if (overlapLeft < 100) {
                                this.offset = barRight + widthLeft;
                                this.prevOffset = this.offset;
                                setAction(1);
                            } else if (overlapRight < 100) {
                                this.offset = barLeft - widthRight;
                                this.prevOffset = this.offset;
                                setAction(2);
                            } else {
                                advanceTrack(-this.tileFrac + ((this.tileIndex - next) << 10));
                                setAction(0);
                            }
                        }
                    } else {
                        return;
                    }
                } else if (opcode == 16384) {
                    int spawnIndex = tag & 2047;
                    short spawnX = GameScreen.itemOffsets[spawnIndex];
                    int spawnKind = GameScreen.itemTypes[spawnIndex] & 255;
                    // A spawn goes 20 tiles ahead. Past lastLap it is made only if that
                    // spot does not wrap into the next lap.
                    if (this.lap < GameScreen.lastLap || (next + 20 < GameScreen.tileCount)) {
                        // The first of the two pickup slots that is not active is reused; with
                        // both busy the spawn is dropped.
                        for (int bank = 0; bank < 2; bank++) {
                            Car pickup = GameScreen.pickups[bank];
                            if (!pickup.active) {
                                pickup.active = true;
                                pickup.attached = false;
                                // Twenty tiles past the tag tile, wrapping into the next lap: with
                                // tileCount 100 and next 90, tileIndex becomes 10 and lap goes up
                                // by one.
                                pickup.tileIndex = next + 20;
                                pickup.lap = this.lap;
                                if (pickup.tileIndex >= GameScreen.tileCount) {
                                    pickup.tileIndex -= GameScreen.tileCount;
                                    pickup.lap++;
                                }
                                pickup.tileFrac = 0;
                                pickup.offset = spawnX;
                                pickup.airHeight = GameScreen.pickupHeights[spawnKind];
                                pickup.prevTile = pickup.tileIndex;
                                pickup.prevTileFrac = pickup.tileFrac;
                                pickup.prevOffset = pickup.offset;
                                pickup.prevLap = pickup.lap;
                                pickup.lane = 10 + spawnKind;
                                pickup.itemKind = GameScreen.pickupEffects[spawnKind][1];
                                // steer keeps the tile of the spawn tag.
                                pickup.steer = next;
                                break;
                            }
                        }
                    }
                } else if (opcode == 32768) {
                    // A grounded player gets action 4: ghost for 12288 without being thrown up.
                    if (this.airHeight == 0) {
                        setAction(4);
                    }
                } else if (opcode == 20480) {
                    if (this.lap == 2 && GameScreen.gameMode != 1 && GameScreen.gameMode != 3) {
                        GameScreen.triggerEvent(5);
                    }
                } else if (opcode == 24576) {
                    // Fades start only up to lastLap, with the low 12 bits as the argument.
                    if (this.lap <= GameScreen.lastLap) {
                        GameScreen.startFade(tag & 4095);
                    }
                } else if (opcode == 36864) {
                    int mapArg = tag & 4095;
                    if (mapArg == 4095) {
                        GameScreen.trafficZone = false;
                    } else {
                        GameScreen.trafficZone = true;
                        // trafficInterval becomes the traffic spawn interval read in
                        // updateTraffic; 4095 switches spawning off.
                        GameScreen.trafficInterval = mapArg * 1000;
                    }
                    // trafficOn follows trafficZone unless the mode's pursuer is active: the rival
                    // in mode 1, the chaser otherwise.
                    if (GameScreen.gameMode == 1) {
                        if (!GameScreen.rival.active) {
                            GameScreen.trafficOn = GameScreen.trafficZone;
                        }
                    } else if (!GameScreen.chaser.active) {
                        GameScreen.trafficOn = GameScreen.trafficZone;
                    }
                }
            }
        }
        if (!this.ghost && this.edgeFlag != 0) {
            // The low bits of objectFlags mark walls: 1 left, 2 right, 3 both. A player scraping a
            // walled edge is put back just inside it and bounced; an attached other unit past a
            // wall, or fully off the road, loses all its fuel and wrecks.
            int flags = GameScreen.objectFlags[this.tileIndex] & 3;
            boolean leftWall = flags == 3 || flags == 1;
            boolean rightWall = flags == 3 || flags == 2;
            if (this.kind == 0) {
                if (this.edgeSide == 1 && leftWall) {
                    this.offset = leftEdge() + widthLeft;
                    setAction(1);
                }
                if (this.edgeSide == 2 && rightWall) {
                    this.offset = rightEdge() - widthRight;
                    setAction(2);
                }
            } else if (this.attached && ((this.edgeFlag == 1 && this.edgeSide == 1 && leftWall) || (this.edgeFlag == 1 && this.edgeSide == 2 && rightWall) || this.edgeFlag == 2)) {
                consumeFuel(getFuelLevel());
                setAction(0);
            }
        }
    }

    /**
     * Starts a reaction and marks the unit attached. Actions 1 and 2 bounce for 1638: the player's
     * lateralSpeed is forced to at least 50 toward positive or negative offset, net of
     * lateralBias, with an effect and shake, while other units get lane -1 or 1. Action 0 wrecks
     * and action 4 ghosts, both for 12288; other values only set 1638. Non-player reactions are
     * passed to onUnitHit.
     */
    private final void setAction(int action) {
        this.attached = true;
        this.ghost = false;
        if (action == 1) {
            if (this.kind == 0) {
                if (this.lateralSpeed + lateralBias < 50) {
                    this.lateralSpeed = 50 - lateralBias;
                }
                enqueue(4, 819, false, 10);
                GameScreen.startShake(1638, 1, 0, 2);
            } else {
                this.lane = -1;
            }
            this.actionTimer = 1638;
        } else if (action == 2) {
            if (this.kind == 0) {
                if (this.lateralSpeed + lateralBias > -50) {
                    this.lateralSpeed = -50 - lateralBias;
                }
                enqueue(5, 819, false, 10);
                GameScreen.startShake(1638, 1, 0, 2);
            } else {
                this.lane = 1;
            }
            this.actionTimer = 1638;
        } else if (action == 0) {
            this.ghost = true;
            this.actionTimer = 12288;
            // A wreck drifts across the centre: lateralSpeed is -2 * offset per 12288 of dt, so
            // offset 600 gives -400, which at that speed would carry it to -600 over the full
            // timer.
            this.lateralSpeed = ((-(this.offset << 1)) << 12) / this.actionTimer;
            if (this.airHeight == 0) {
                // A grounded unit is also thrown up with climb from DataReader.randomInt(600,
                // 1000), shifted into climb's << 12 scale.
                this.climb = DataReader.randomInt(600, 1000) << 12;
                this.airHeight = 1;
            }
            if (this.kind == 0) {
                this.stage = 1;
                GameScreen.fadeTimer = 6144;
                hopTimer = 0;
                GameScreen.startShake(1638, 0, 1, 4);
            } else {
                GameScreen.gainWreckEnergy();
                GameScreen.startShake(2457, DataReader.randomInt(-1, 2), DataReader.randomInt(-1, 2), 4);
            }
        } else if (action == 4) {
            this.ghost = true;
            this.actionTimer = 12288;
        } else {
            this.actionTimer = 1638;
        }
        if (this.kind != 0) {
            GameScreen.onUnitHit(this, action);
        }
    }

    /**
     * Puts the chaser 1500 behind the player at the player's speed, unless dotFlag is set, the
     * player is a ghost or the chaser is already active. Fuel row 7 becomes 50 * chaserFuelFactor
     * >> 7, so a factor of 128 gives 50; raceClock restarts and traffic stops outside mode 1.
     */
    static final void startChaser() {
        if (!GameScreen.dotFlag && !GameScreen.player.ghost) {
            Car chaser = GameScreen.chaser;
            Car lead = GameScreen.player;
            if (!chaser.active) {
                chaser.reset(lead.lap, lead.tileIndex, lead.tileFrac, -1500);
                chaser.active = true;
                chaser.offset = 0;
                chaser.slot = 7;
                chaser.speed = lead.speed;
                chaser.targetSpeed = lead.speed;
                fuel[7][1] = 50 * GameScreen.chaserFuelFactor >> 7;
                fuel[7][0] = fuel[7][1];
                chaser.phase = 2;
                GameScreen.raceClock = 0;
                if (GameScreen.gameMode != 1) {
                    GameScreen.trafficOn = false;
                }
            }
        }
    }

    /**
     * Outside mode 1 traffic resumes according to trafficZone.
     */
    static final void stopChaser() {
        GameScreen.chaser.active = false;
        if (GameScreen.gameMode != 1) {
            GameScreen.trafficOn = GameScreen.trafficZone;
        }
    }

    /**
     * Chases the player in two phases: phase 2 holds a set gap at a speed capped by the player's
     * speeds[2], aiming 400 toward the centre from the player, and phase 1 runs alongside. When
     * the player is within 150 along the track, no faster than 79644 and within 500 sideways or
     * fully off the road, GameScreen.initLevel is called.
     */
    final void updateChaser(int dt) {
        if (!this.active) {
            return;
        }
        if (GameScreen.raceOver) {
            this.targetSpeed = GameScreen.player.speed;
            this.speed = this.targetSpeed;
            this.lateralSpeed = 0;
            this.lane = 0;
            integrate(dt, 0, false);
            return;
        }
        if (this.ghost) {
            integrate(dt, 0, false);
            return;
        }
        GameScreen.raceClock += dt;
        Car lead = GameScreen.player;
        Car rival = GameScreen.rival;
        int targetGap = 0;
        int aimX = 0;
        int leadX = lead.offset;
        int leadSpeed = lead.speed;
        int speedCap = lead.speeds[2];
        int rivalNear = 0;
        // rivalNear is set when an active, intact rival is within 2000 of the player along the
        // track.
        if (rival.active && !rival.ghost && Math.abs(rival.gapTo(lead)) < 2000) {
            rivalNear = 1;
        }
        boolean leadGhost = lead.ghost;
        boolean leadOffRoad = lead.edgeFlag == 2;
        boolean leadSlow = lead.speed <= 79644;
        boolean sideFar = Math.abs(this.offset - lead.offset) > 500;
        boolean gapFar = Math.abs(gapTo(lead)) > 150;
        // While the player is wrecked the chaser matches its speed, keeps 500 to its own side of
        // it, and shrinks the track gap by min(2dt, 4096)/4096 per frame: with dt 1024 a gap of
        // 1000 becomes 500.
        if (leadGhost) {
            this.targetSpeed = lead.speed;
            this.speed = this.targetSpeed;
            if (this.offset < leadX) {
                leadX -= 500;
            } else {
                leadX += 500;
            }
            integrate(dt, moveTowardOffset(leadX), false);
            int headingGap = gapTo(lead);
            int dist = Math.min(Math.max(dt << 1, 0), 4096);
            int restGap = (((0 - headingGap) * dist) >> 12) + headingGap;
            copyStateFrom(lead, restGap);
            return;
        }
        if ((sideFar && !leadOffRoad) || gapFar || !leadSlow) {
            switch (this.phase) {
                case 1: {
                    // For a countdown of 2048 after a phase change or bounce it aims 500 beside
                    // the player, then straight at it.
                    if (this.countdown >= 0) {
                        this.countdown -= dt;
                        if (this.offset > leadX) {
                            aimX = leadX + 500;
                        } else {
                            aimX = leadX - 500;
                        }
                    } else {
                        aimX = leadX;
                    }
                    int toward = moveTowardOffset(aimX);
                    if (!this.attached) {
                        // At or below the cap it takes the player's speed and, after moving,
                        // copies the player's tileIndex, tileFrac and stepSize, holding it level;
                        // above the cap it runs at the cap and falls back.
                        if (leadSpeed <= speedCap) {
                            this.speed = leadSpeed;
                            this.targetSpeed = this.speed;
                            integrate(dt, toward, false);
                            this.tileIndex = lead.tileIndex;
                            this.tileFrac = lead.tileFrac;
                            this.stepSize = lead.stepSize;
                        } else {
                            this.speed = speedCap;
                            this.targetSpeed = this.speed;
                            integrate(dt, toward, false);
                        }
                    } else {
                        this.countdown = 2048;
                        integrate(dt, toward, false);
                    }
                    // Phase 2 takes over when the rival is near or the chaser has dropped behind
                    // the player.
                    if (rivalNear != 0 || gapTo(lead) < 0) {
                        this.phase = 2;
                    }
                    break;
                }
                case 2: {
                    // targetGap -220 sits behind the player when the chaser is within 300 sideways
                    // or the rival is near; otherwise 10 puts it just ahead.
                    if (rivalNear == 0) {
                        int offDiff = Math.abs(this.offset - leadX);
                        if (offDiff < 300) {
                            targetGap = -220;
                        } else {
                            targetGap = 10;
                        }
                    } else {
                        targetGap = -220;
                    }
                    int playerGap = positionDistance(this.lap, this.tileIndex, this.tileFrac, lead.prevLap, lead.prevTile, lead.prevTileFrac);
                    if (!this.attached) {
                        this.speed = leadSpeed;
                        if (playerGap > -220) {
                            // Speed is set so playerGap moves toward targetGap: each 220 units
                            // of difference adds or removes 22755. At targetGap -220 and
                            // playerGap 0, the chaser runs 22755 slower than the player.
                            this.speed += ((targetGap - playerGap) * 22755) / 220;
                        } else {
                            this.speed += 22755;
                        }
                        if (this.speed > speedCap) {
                            this.speed = speedCap;
                        }
                        this.targetSpeed = this.speed;
                    }
                    // The aim is 400 toward the centre from the player's offset.
                    if (leadX < 0) {
                        aimX = leadX + 400;
                    } else {
                        aimX = leadX - 400;
                    }
                    integrate(dt, moveTowardOffset(aimX), false);
                    int gap = gapTo(lead);
                    // Having got ahead with a positive target while still 200 or more to the side,
                    // it is pulled back level with the player and phase 1 starts.
                    if (gap >= 0 && targetGap >= 0 && Math.abs(this.offset - leadX) >= 200) {
                        advanceTrack(-gap);
                        this.countdown = 2048;
                        this.phase = 1;
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
        // Reached only when the catch conditions above all hold, and the level restarts.
        GameScreen.initLevel();
    }

    private final void drawChaser(int x, int y, int scale) {
        if (this.ghost) {
            drawWreck(x, y);
        } else {
            // Sprite entry 2 + 2 * lane covers lean -1..1; no marker is drawn after the race.
            chaserSprites.drawEntry(GameScreen.graphics, 2 + (this.lane << 1), 0, x, y, 0);
            if (!GameScreen.raceOver) {
                drawMarker(x, y, scale);
            }
        }
    }

    /**
     * Starts the panel at (-20, -20) in phase 1, so it slides in over countdown 4096, and sets
     * lockTimer to 16384; an active panel is left alone.
     */
    static final void initIntro() {
        Car intro = GameScreen.fourthPanel;
        if (!intro.active) {
            intro.active = true;
            intro.phase = 1;
            intro.offset = -20;
            intro.tileFrac = -20;
            intro.prevOffset = intro.offset;
            intro.prevTileFrac = intro.tileFrac;
            intro.airHeight = 0;
            intro.countdown = 4096;
            intro.ghost = true;
            intro.slot = 0;
            GameScreen.lockTimer = 16384;
        }
    }

    static final void endIntro() {
        GameScreen.fourthPanel.active = false;
        GameScreen.dirtyFlags |= 0x400;
    }

    /**
     * The panel's offset and tileFrac are screen x and y, not track values. It hovers near centerX
     * while no curve tile is within 7 tiles ahead of the player, moves to (-20, -20) during
     * curves, and leaves for good when the race ends. airHeight mirrors bit 0x800 of flagBits,
     * raising dirty flag 0x200 when the bit clears and 0x400 when it returns.
     */
    final void updatePanel(int dt) {
        if (!this.active || GameScreen.dotFlag) {
            return;
        }
        if (GameScreen.raceOver) {
            if (this.phase != 2) {
                this.phase = 2;
                this.prevOffset = this.offset;
                this.prevTileFrac = this.tileFrac;
                this.countdown = 4096;
                this.angle = 0;
                GameScreen.dirtyFlags |= 0x400;
            }
        } else if ((GameScreen.flagBits & 0x800L) == 0L) {
            if (this.airHeight == 0) {
                GameScreen.dirtyFlags |= 0x200;
                this.airHeight = 1;
            }
        } else if (this.airHeight == 1) {
            GameScreen.dirtyFlags |= 0x400;
            this.airHeight = 0;
        }
        boolean curve = false;
        for (int i = 0; !curve && i < 7; i++) {
            int tile = (GameScreen.player.tileIndex + i) % GameScreen.tileCount;
            // A tile counts when both bits 0x40 and 0x80 of its segmentTypes are set.
            if ((GameScreen.segmentTypes[tile] & 192) == 192) {
                curve = true;
                break;
            }
        }
        if (this.countdown > 0) {
            this.countdown -= dt;
            if (this.countdown < 0) {
                this.countdown = 0;
            }
        }
        // centerX lies between the middles of path entries 2 and 3, weighted by darkness out of
        // 1024.
        int baseX = GameScreen.pathSteps[2] + (GameScreen.pathLengths[2] >> 1);
        // With entry 2 at step 40 and length 20 (middle 50), entry 3's middle at 100 and darkness
        // 512, centerX is 75.
        int centerX = baseX + (((GameScreen.pathSteps[3] + (GameScreen.pathLengths[3] >> 1)) - baseX) * GameScreen.darkness >> 10);

        switch (this.phase) {
            case 0:
                if (curve) {
                    this.phase = 3;
                    this.prevOffset = this.offset;
                    this.prevTileFrac = this.tileFrac;
                    this.countdown = 4096;
                    this.angle = 0;
                    break;
                }
                // tileIndex serves as a phase counter here, advancing by dt / 4 and wrapped to
                // 0..16383; offset sways around centerX by 10 times the product of two sinTable
                // lookups and y around 46 by 10 times one, each factor shifted down by 12.
                this.tileIndex += dt >> 2;
                this.tileIndex &= 16383;
                this.offset = centerX + (10 * (DataReader.sinTable[(512 - (this.tileIndex >> 2)) & 2047] * DataReader.sinTable[(this.tileIndex >> 1) & 2047] >> 12) >> 12);
                this.tileFrac = 46 + (10 * DataReader.sinTable[(512 - (this.tileIndex >> 1)) & 2047] >> 12);
                break;
            case 1:
                // Phases 1 to 3 blend from the saved prev position to their target by countdown /
                // 4096: at countdown 1024 a quarter of the way remains.
                this.offset = centerX + (((this.prevOffset - centerX) * this.countdown) / 4096);
                this.tileFrac = 46 + (((this.prevTileFrac - 46) * this.countdown) / 4096);
                if (this.countdown == 0) {
                    // tileIndex 0 restarts the sway from its first phase; angle goes to 1 on
                    // arrival and back to 0 when the panel leaves.
                    this.tileIndex = 0;
                    this.angle = 1;
                    this.phase = 0;
                }
                break;
            case 2:
                this.offset = -20 + (((this.prevOffset - (-20)) * this.countdown) / 4096);
                this.tileFrac = -20 + (((this.prevTileFrac - (-20)) * this.countdown) / 4096);
                if (this.countdown <= 0) {
                    endIntro();
                }
                break;
            case 3:
                this.offset = -20 + (((this.prevOffset - (-20)) * this.countdown) / 4096);
                this.tileFrac = -20 + (((this.prevTileFrac - (-20)) * this.countdown) / 4096);
                if (!curve) {
                    this.prevOffset = this.offset;
                    this.prevTileFrac = this.tileFrac;
                    this.countdown = 4096;
                    this.phase = 1;
                }
                break;
            default:
                break;
        }
        // slot counts down as a blink timer: when it runs out, ghost is true for that frame and
        // drawPanel adds group 2, then a new delay from DataReader.randomInt(4096, 32768) starts.
        this.slot -= dt;
        this.ghost = false;
        if (this.slot <= 0) {
            this.ghost = true;
            this.slot = DataReader.randomInt(4096, 32768);
        }
    }

    final void drawPanel() {
        panelSprites.drawEntry(GameScreen.graphics, 0, GameScreen.blinkCounter & 1, this.offset, this.tileFrac, 0);
        if (this.ghost) {
            panelSprites.drawGroup(GameScreen.graphics, 2, this.offset, this.tileFrac, 0);
        }
    }

    /**
     * Draws image 0 shifted by twice the offset at the current scale, then shadow group 0, then
     * dust group itemKind timed by countdown over 2457.
     */
    private final void drawShadow(int x, int y, int scale) {
        GameScreen.drawScaled(0, 4096, x + -((this.offset << 1) * scale >> 12), y, 0);
        shadowSprites.drawGroup(GameScreen.graphics, 0, x, y, 0);
        drawClamped(dustSprites, this.itemKind, x, y, 0, this.countdown, 2457);
    }

    /**
     * Projects the unit through board row i: depth, x and y are interpolated by tileFrac (>> 12),
     * then divided by depth with the screen centre at x 88 and the horizon at horizonY. scale is
     * 4096 at depth 640 and 2048 at depth 1280. A depth of 0 or less leaves the screen fields
     * unchanged and returns false.
     */
    final boolean projectOnScreen(int i) {
        int depth = ((GameScreen.boardDz[i] * this.tileFrac) >> 12) + GameScreen.boardZ[i];
        if (depth <= 0) {
            return false;
        }
        int x = ((GameScreen.boardDx[i] * this.tileFrac) >> 12) + this.offset + GameScreen.boardX[i];
        int y = ((GameScreen.boardDy[i] * this.tileFrac) >> 12) + GameScreen.boardY[i];
        int projectedX = 88 + ((x * GameScreen.cameraDistance) / depth);
        int groundY = GameScreen.horizonY - ((y * GameScreen.cameraDistance) / depth);
        int projectedY;
        if (this.airHeight == 0) {
            projectedY = groundY;
        } else {
            // A raised unit is projected at its lifted y, while screenBaseY keeps the ground point
            // for renderGround.
            int airY = y + this.airHeight;
            projectedY = GameScreen.horizonY - ((airY * GameScreen.cameraDistance) / depth);
        }
        int projectedScale = 2621440 / depth;
        this.screenX = projectedX;
        this.screenY = projectedY;
        this.screenBaseY = groundY;
        this.scale = projectedScale;
        return true;
    }

    /**
     * Dispatches on kind; kind 5 and any other value draw nothing.
     */
    final void render() {
        switch (this.kind) {
            case 0:
                drawCar(this.screenX, this.screenY);
                return;
            case 1:
                drawRival(this.screenX, this.screenY, this.scale);
                return;
            case 2:
                drawTraffic(this.screenX, this.screenY, this.scale);
                return;
            case 3:
                drawChaser(this.screenX, this.screenY, this.scale);
                return;
            case 4:
                drawPickup(this.screenX, this.screenY, this.scale);
                return;
            case 6:
                drawRoadblock(this.screenX, this.screenY, this.scale);
                return;
            case 7:
                drawShadow(this.screenX, this.screenY, this.scale);
                return;
            default:
                return;
        }
    }

    /**
     * Draws four wheel animations at offsets scaled by scale, with frames staggered from
     * blinkCounter so neighbouring wheels are out of step.
     */
    private static final void drawTireSprites(int scale, int x, int y, int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        effectSprites.drawEntry(GameScreen.graphics, 9, GameScreen.blinkCounter % 3, x - ((ax * scale) >> 12), y - ((ay * scale) >> 12), 0);
        effectSprites.drawEntry(GameScreen.graphics, 10, GameScreen.blinkCounter % 4, x - ((bx * scale) >> 12), y - ((by * scale) >> 12), 0);
        effectSprites.drawEntry(GameScreen.graphics, 10, (GameScreen.blinkCounter + 2) % 4, x - ((cx * scale) >> 12), y - ((cy * scale) >> 12), 0);
        effectSprites.drawEntry(GameScreen.graphics, 9, (GameScreen.blinkCounter + 1) % 3, x - ((dx * scale) >> 12), y - ((dy * scale) >> 12), 0);
    }

    /**
     * Maps value in 0..max onto the entries of the group: with 5 entries and max 2457, value 1000
     * shows entry 2. At value max or above it holds the last entry and returns true.
     */
    static final boolean drawClamped(SpriteSheet sheet, int index, int x, int y, int pass, int value, int max) {
        boolean finished = false;
        int frames = sheet.getEntryCount(index);
        int frame = (value * frames) / max;
        if (frame > frames - 1) {
            frame = frames - 1;
            finished = true;
        }
        sheet.drawEntry(GameScreen.graphics, index, frame, x, y, 0);
        return finished;
    }

    /**
     * Points at this unit or badges a rival. From 300 behind to 1000 ahead, an off-screen unit
     * gets an edge arrow at y 156; for any gap over -300 a rival that is not clipped gets a badge
     * 32 above, scaled. Units 300 or more behind get a small down-pointing triangle at the bottom,
     * its x squeezed by 8192 / scale when scale exceeds 8192. The colour (0xFF0000 for rivals,
     * 0x0000FF otherwise) is set before the dotFlag check.
     */
    private final void drawMarker(int x, int y, int scale) {
        int gap = gapTo(GameScreen.player);
        if (this.kind == 1) {
            GameScreen.graphics.setColor(16711680);
        } else {
            GameScreen.graphics.setColor(255);
        }
        if (GameScreen.dotFlag) {
            return;
        }
        if (gap > -300) {
            boolean clipped = false;
            if (gap < 1000) {
                if (x >= 176) {
                    clipped = true;
                    GameScreen.fillTriangle(164, 162, 164, 150, 176, 156);
                } else if (x <= 0) {
                    clipped = true;
                    x = 12;
                    y = 156;
                    GameScreen.fillTriangle(12, 162, 12, 150, 0, 156);
                }
            }
            if (!clipped && this.kind == 1) {
                int group;
                int frame;
                if (GameScreen.gameMode != 3 && GameScreen.gameMode != 1) {
                    group = this.slot;
                    // The badge group is slot, one further on when slot equals barLimit; modes 1
                    // and 3 use fixed groups 12 and 13.
                    if (GameScreen.barLimit == this.slot) {
                        group++;
                    }
                    frame = GameScreen.blinkCounter % badgeSprites.getEntryCount(group);
                } else {
                    group = this.slot == 0 ? 12 : 13;
                    frame = 0;
                }
                badgeSprites.drawEntry(GameScreen.graphics, group, frame, x, y + ((-32 * scale) >> 12), 0);
            }
            return;
        }
        if (scale > 8192) {
            x = (x << 13) / scale;
        }
        GameScreen.fillTriangle(x, 196, x + 6, 190, x - 6, 190);
    }

    // Draws what sits on the road under the unit, at its unlifted screen position.
    final void renderGround() {
        if (this.kind == 0) {
            if (!this.ghost) {
                // Skid group 0 when flying, otherwise 4 + lane, 2 to 6 for lean -2..2.
                skidSprites.drawGroup(GameScreen.graphics, this.flying ? 0 : 4 + this.lane, this.screenX, this.screenBaseY, 0);
            }
        } else if (this.kind == 4) {
            GameScreen.drawScaled(5, this.scale, this.screenX, this.screenY, 0);
        }
    }

    /**
     * Takes the slot only when it is empty or the queued effect has a larger priority number;
     * equal numbers keep the current one, so a landing at 10 cannot displace the crash effect
     * queued at 1.
     */
    private static final void enqueue(int type, int limit, boolean loop, int priority) {
        if (queueType == -1 || queuePriority > priority) {
            queueType = type;
            queueCount = 0;
            queueLimit = limit;
            queueLoop = loop;
            queuePriority = priority;
        }
    }

    private static final void drawQueued(int baseX, int baseY) {
        if (queueType >= 0) {
            drawClamped(effectSprites, queueType, baseX, baseY, 0, queueCount, queueLimit);
        }
    }

    /**
     * Looping effects wrap by queueLimit; others clear once queueCount passes queueLimit.
     */
    private static final void advanceQueue(int dt) {
        if (queueType >= 0) {
            queueCount += dt;
            if (queueCount > queueLimit) {
                if (queueLoop) {
                    queueCount -= queueLimit;
                } else {
                    clearQueue();
                }
            }
        }
    }

    /**
     * Priority 100 is above every priority passed to enqueue in this class.
     */
    static final void clearQueue() {
        queueType = -1;
        queueCount = 0;
        queuePriority = 100;
    }

    /**
     * Chooses a pose from how much of the 12288 wreck timer is left and which side of the centre
     * the unit is on. When not flying, the span from 10752 down to 6144 shows effect animation 0
     * or 2 over its 4608 length (half way at 8448); above and below it pose sprites are drawn with
     * the shape[11] flag.
     */
    private final void drawWreck(int x, int y) {
        boolean drawn = true;
        short flagIndex = -1;
        int pose;
        if (this.flying) {
            if (this.actionTimer > 10240) {
                pose = 0;
                if (this.offset > 0) {
                    pose = 4;
                }
            } else if (this.actionTimer > 5120) {
                pose = 4;
                if (this.offset > 0) {
                    pose = 0;
                }
            } else {
                pose = 7;
            }
        } else if (this.actionTimer > 10752) {
            flagIndex = this.shape[11];
            if (this.offset < 0) {
                pose = 4;
            } else {
                pose = 0;
            }
        } else if (this.actionTimer > 6144) {
            pose = 2;
            if (this.offset < 0) {
                pose = 0;
            }
            drawn = false;
        } else {
            flagIndex = this.shape[11];
            if (this.offset < 0) {
                pose = 6;
            } else {
                pose = 7;
            }
        }
        if (drawn) {
            if (this.kind == 0) {
                if (this.flying) {
                    carSprites.drawEntry(GameScreen.graphics, pose, 0, x, y, 0);
                } else {
                    drawCarLayers(x, y, pose, flagIndex);
                }
            } else if (this.kind == 3) {
                chaserSprites.drawEntry(GameScreen.graphics, pose, 0, x, y, 0);
            } else {
                // Other kinds use image 1, mirrored with bit 2 for poses 6 and 7 and bit 1 for
                // poses 6 and 0.
                int mirror = 0;
                if (!this.flying) {
                    if (pose == 6 || pose == 7) {
                        mirror |= 2;
                    }
                    if (pose == 6 || pose == 0) {
                        mirror |= 1;
                    }
                }
                GameScreen.drawScaled(1, 4096, x, y, mirror);
            }
        } else {
            drawClamped(effectSprites, pose, x, y, 0, 10752 - this.actionTimer, 4608);
        }
    }

    /**
     * Copies only other's lap, tile and fraction, then moves amount along; offset and the prev
     * fields keep their old values.
     */
    final void copyStateFrom(Car other, int amount) {
        this.tileIndex = other.tileIndex;
        this.tileFrac = other.tileFrac;
        this.lap = other.lap;
        advanceTrack(amount);
    }

    /**
     * Only rival and chaser kinds have fuel; every other kind reports 100, so fuel never wrecks
     * them in tryCollide.
     */
    final int getFuelLevel() {
        if (this.kind == 1 || this.kind == 3) {
            return fuel[this.slot][0];
        }
        return 100;
    }

    /**
     * The chaser loses fuel only while its actionTimer is 0 or less; levels stop at 0.
     */
    private final void consumeFuel(int amount) {
        if (this.kind == 1 || (this.kind == 3 && this.actionTimer <= 0)) {
            fuel[this.slot][0] -= amount;
            if (fuel[this.slot][0] < 0) {
                fuel[this.slot][0] = 0;
            }
        }
    }

    final void refillFuel() {
        fuel[this.slot][0] = fuel[this.slot][1];
    }

    /**
     * Clamps the target inside the open road less shape[6], sets steer to dx >> 6 (dx 640 gives
     * 10) and returns dx, which callers pass to integrate as the lateral target.
     */
    private final int moveTowardOffset(int targetOffset) {
        int halfWidth = this.shape[6];
        int left = leftEdge() + halfWidth;
        int right = rightEdge() - halfWidth;
        if (targetOffset < left) {
            targetOffset = left;
        } else if (targetOffset > right) {
            targetOffset = right;
        }
        int dx = targetOffset - this.offset;
        this.steer = dx >> 6;
        return dx;
    }

    /**
     * Modes 0, 2, 3 and 4 start rival 4608 ahead of the player in the last slot. Mode 1 sets
     * up one slot with 130 fuel and leaves the unit inactive.
     */
    static final void setupSlots() {
        Car rival = GameScreen.rival;
        int mode = GameScreen.gameMode;
        if (mode != 0 && mode != 2 && mode != 3 && mode != 4) {
            if (mode == 1) {
                GameScreen.slotCount = 1;
                rival.active = false;
                rival.slot = 0;
                fuel[0][1] = 130;
                fuel[0][0] = 130;
                rival.refillFuel();
                return;
            }
            return;
        }
        rival.reset(GameScreen.player.lap, GameScreen.player.tileIndex, GameScreen.player.tileFrac, 4608);
        rival.slot = GameScreen.slotCount - 1;
        rival.active = true;
        rival.offset = 0;
        rival.phase = 0;
        rival.speed = 0;
        rival.refillFuel();
        if (mode == 3) {
            // Mode 3 then sets fuel row 0 to 20, after the rival has already been refilled from
            // its own slot.
            fuel[0][1] = 20;
            fuel[0][0] = fuel[0][1];
        }
    }

    /**
     * Moves the rival to another slot: forward places it 1000 behind the player's previous
     * position in phase 3, backward 9216 ahead in phase 0, both at the player's speed with
     * refilled fuel. A wreck steps back a slot, or on slot 0 stays there and is placed as forward.
     * Only modes 0, 2, 3 and 4 act.
     */
    private final void changeSlot(boolean backward, boolean wrecked) {
        if (GameScreen.gameMode == 0 || GameScreen.gameMode == 2 || GameScreen.gameMode == 3 || GameScreen.gameMode == 4) {
            if (wrecked) {
                if (GameScreen.gameMode == 2) {
                    // In mode 2 a wrecked slot is removed: its fuel row is rotated to the end and
                    // slotCount drops. With no slots left the unit goes inactive.
                    int[] saved = fuel[this.slot];
                    // With rows A B C D and slot 1 removed, the rows become A C D B and slotCount
                    // 3; slot then drops to 0 below.
                    for (int i = this.slot + 1; i < GameScreen.slotCount; i++) {
                        fuel[i - 1] = fuel[i];
                    }
                    fuel[GameScreen.slotCount - 1] = saved;
                    GameScreen.slotCount--;
                    if (GameScreen.slotCount == 0) {
                        this.active = false;
                        return;
                    }
                }
                if (this.slot != 0) {
                    backward = true;
                    this.slot--;
                } else {
                    backward = false;
                }
            } else {
                this.slot += backward ? -1 : 1;
            }
            reset(GameScreen.player.prevLap, GameScreen.player.prevTile, GameScreen.player.prevTileFrac, backward ? 9216 : -1000);
            if (backward) {
                this.phase = 0;
            } else {
                this.phase = 3;
            }
            this.offset = 0;
            this.active = true;
            this.speed = GameScreen.player.speed;
            refillFuel();
            return;
        }
        if (GameScreen.gameMode == 1) {
        }
    }

    /**
     * Moves an offset 1500 toward and across the centre: 800 becomes -700 and 0 becomes 1500.
     */
    private final int shiftOffset(int offset) {
        int step = offset > 0 ? -500 : 500;
        return offset + (step * 3);
    }

    /**
     * Keeps the rival around the player: it aims at the player's line, 1500 across it when behind,
     * or between the player and nearby traffic. The gap to the player's previous position sets the
     * phase and triggers slot changes, and speed is blended toward cruise.
     */
    final void updateRival(int dt) {
        int aimX;
        if (!this.active) {
            return;
        }
        if (GameScreen.raceOver) {
            this.targetSpeed = GameScreen.player.speed;
            this.speed = this.targetSpeed;
            this.lateralSpeed = 0;
            integrate(dt, 0, false);
            this.lane = 0;
            return;
        }
        if (this.ghost) {
            integrate(dt, 0, false);
            return;
        }
        Car player = GameScreen.player;
        int playerX = player.offset;
        int trafficX = GameScreen.traffic.offset;
        int gap = positionDistance(this.lap, this.tileIndex, this.tileFrac, player.prevLap, player.prevTile, player.prevTileFrac);
        // cruise is the player's speeds[1] scaled by (28 - slot / 2) / 32: 7/8 at slot 0, 13/16 at
        // slot 4.
        int cruise = (player.speeds[1] * (28 - (this.slot >> 1))) >> 5;
        if (GameScreen.traffic.active && Math.abs(trafficX - this.offset) < 500) {
            boolean close = Math.abs(playerX - trafficX) < 1000;
            int midX = (playerX + trafficX) >> 1;
            if (close) {
                midX = shiftOffset(midX);
            }
            aimX = midX;
        } else if (gap < 0) {
            aimX = shiftOffset(playerX);
        } else {
            aimX = playerX;
        }
        // More than 9716 ahead, the last slot slows to cruise / 16 in phase 2 and other slots move
        // forward a slot. Between -1500 and -1000 none of the branches fires and the phase is
        // kept.
        if (gap > 9716) {
            if (this.slot == GameScreen.slotCount - 1) {
                this.phase = 2;
                cruise >>= 4;
            } else {
                changeSlot(false, false);
            }
        } else if (gap > 2048) {
            this.phase = 0;
        } else if (gap > -1000) {
            this.phase = 1;
        } else if (gap < -1500) {
            this.phase = 3;
            // Slot 0 has no slot behind it, so it matches the player's speed instead.
            if (this.slot == 0) {
                cruise = player.speed;
            } else {
                changeSlot(true, false);
                // changeSlot has put it 9216 ahead, its prev fields with it, so the gap is
                // measured again.
                gap = prevGapTo(player);
            }
        }
        if (!this.attached) {
            // In mode 3 a slot-0 rival that falls behind is snapped to the player's previous
            // position at the player's speed.
            if (this.slot == 0 && gap < 0 && GameScreen.gameMode == 3) {
                this.targetSpeed = player.speed;
                this.speed = this.targetSpeed;
                this.tileFrac = player.prevTileFrac;
                this.tileIndex = player.prevTile;
                this.lap = player.prevLap;
            }
            // offset decays toward 0 by three quarters per 4096 of dt: with dt 1024 and offset 400
            // it moves by -75.
            this.offset += (dt * ((-this.offset * 12) >> 4)) >> 12;
            // targetSpeed is set to cruise even after the mode 3 snap, so integrate blends from
            // the player's speed toward cruise.
            this.targetSpeed = cruise;
        }
        integrate(dt, moveTowardOffset(aimX), false);
    }

    private final void drawRival(int x, int y, int scale) {
        if (this.ghost) {
            drawWreck(x, y);
            // Hit effect 19 plays over the first 819 of the 12288 wreck timer.
            if (this.actionTimer > 11469) {
                drawClamped(effectSprites, 19, x, y, 0, 12288 - this.actionTimer, 819);
            }
            return;
        }

        // Image 0 when upright and 1 when leaning, mirrored when lane is 0 or more.
        GameScreen.drawScaled((this.lane == 0 ? 0 : 1), scale, x, y, (this.lane < 0 ? 0 : 1));
        if (GameScreen.raceOver || this.slot < 0) {
            return;
        }

        drawMarker(x, y, scale);
    }

    static final void spawnRoadblock() {
        Car roadblock = GameScreen.roadblock;
        if (roadblock.active) {
            return;
        }
        // The roadblock is placed 20 tiles ahead (20480), in the leftmost or rightmost open lane
        // chosen at random. Nothing spawns if no lane is open.
        roadblock.copyStateFrom(GameScreen.player, 20480);
        // Bits 2-3 and 4-5 count closed lanes on each side: with laneCount 4, one closed on the
        // left and none on the right, lane 1 or lane 3 is used. The unit's position has already
        // moved even when nothing spawns.
        int left = (GameScreen.objectFlags[roadblock.tileIndex] >> 2) & 3;
        int right = (GameScreen.objectFlags[roadblock.tileIndex] >> 4) & 3;
        if (left + right >= GameScreen.laneCount) {
            return;
        }
        int lane = DataReader.randomInt(0, 2) == 0 ? left : (GameScreen.laneCount - right) - 1;
        roadblock.offset = GameScreen.firstLaneOffset + (GameScreen.laneWidth * lane);
        roadblock.active = true;
        roadblock.prevOffset = roadblock.offset;
        roadblock.prevTileFrac = roadblock.tileFrac;
        roadblock.prevTile = roadblock.tileIndex;
        roadblock.prevLap = roadblock.lap;
        roadblock.phase = 0;
    }

    /**
     * Phase 0 waits for contact: a player in stage 3 or above knocks it away (phase 2), while any
     * lower stage wrecks the player and leaves it in phase 1, which updateRecovery checks to
     * restart the level. It is removed once the player has passed it.
     */
    final void updateRoadblock(int dt) {
        if (this.active) {
            Car player = GameScreen.player;
            if (this.phase == 0) {
                if (tryCollide()) {
                    if (player.stage >= 3) {
                        this.phase = 2;
                        this.angle = 100;
                        this.actionTimer = 2867;
                        return;
                    } else {
                        player.setAction(0);
                        this.phase = 1;
                        return;
                    }
                }
                if (gapTo(player) < 0) {
                    this.active = false;
                }
                return;
            }
            if (this.phase == 2) {
                if (this.actionTimer > 0) {
                    this.actionTimer -= dt;
                }
                // In phase 2 it rides angle units ahead of the player while easing toward 200
                // beyond the edge on its side by dt / 4096 per frame; angle falls 200 per 4096 of
                // dt, so from 100 it takes about 22528 of dt to pass -1000.
                copyStateFrom(player, this.angle);
                if (this.offset > 0) {
                    int rightEdge = rightEdge() + 200;
                    int dist = Math.min(Math.max(dt, 0), 4096);
                    this.offset = (((rightEdge - this.offset) * dist) >> 12) + this.offset;
                } else {
                    int leftEdge = leftEdge() - 200;
                    int dist = Math.min(Math.max(dt, 0), 4096);
                    this.offset = this.offset + (((leftEdge - this.offset) * dist) >> 12);
                }
                this.angle -= (dt * 200) >> 12;
                if (this.angle < -1000) {
                    this.active = false;
                }
            }
        }
    }

    /**
     * Phase 0 draws image 4 with four wheels; phase 2 draws the thrown sprite for its side, frame
     * 0 while the 2867 timer runs, with effect 19 over that time; phase 1 draws nothing.
     */
    private final void drawRoadblock(int x, int y, int scale) {
        if (this.phase == 0) {
            GameScreen.drawScaled(4, scale, x, y, 0);
            drawTireSprites(scale, x, y, -3, 38, -1, 38, 4, 37, 8, 36);
            return;
        }
        if (this.phase == 2) {
            effectSprites.drawEntry(GameScreen.graphics, this.offset > 0 ? 0 : 2, this.actionTimer > 0 ? 0 : 1, x, y, 0);
            if (this.actionTimer > 0) {
                drawClamped(effectSprites, 19, x, y, 0, 2867 - this.actionTimer, 2867);
            }
        }
    }

    /**
     * Places the unit carGap along the track from the given position at offset 200, with prev
     * fields matching the new position, stage 1 and zero speed. For the player it also resets
     * wobble and sets slot 2, which keeps drawCar's flash hidden until the next tile trigger.
     */
    final void reset(int lap, int tileIdx, int tileFrac, int carGap) {
        this.offset = 200;
        this.prevOffset = this.offset;
        this.lap = lap;
        this.tileIndex = tileIdx;
        this.tileFrac = tileFrac;
        advanceTrack(carGap);
        this.prevLap = this.lap;
        this.prevTileFrac = this.tileFrac;
        this.prevTile = this.tileIndex;
        this.lateralSpeed = 0;
        this.speedChange = 0;
        this.stepSize = 0;
        this.airHeight = 0;
        this.climb = 0;
        this.angle = 0;
        this.itemKind = 0;
        this.stage = 1;
        this.targetSpeed = this.speeds[this.stage];
        this.speed = 0;
        this.attached = false;
        this.actionTimer = 0;
        this.ghost = false;
        this.lane = 0;
        this.prevLane = this.lane;
        if (this.kind == 0) {
            wobble = 0;
            wobbleTimer = 1228;
            this.slot = 2;
        }
        this.phase = -1;
        this.edgeFlag = 0;
    }

    /**
     * Afterwards speeds and shape are null, so any method that reads them throws
     * NullPointerException; System.gc only requests a collection.
     */
    final void releaseArrays() {
        this.speeds = null;
        this.shape = null;
        System.gc();
    }

    /**
     * Player step: reads keys into a steering target and stage, runs hops on energy, sets
     * targetSpeed from stage and road edges, calls integrate, then derives lean, landing shakes,
     * gear, smoke, dust, poses and sparks from the result. After the race it only coasts to a stop
     * and plays a finishing pose.
     */
    final void updatePlayer(int dt) {
        this.prevLane = this.lane;
        advanceQueue(dt);
        if (hitFlash > 0) {
            hitFlash -= dt;
        }
        if (GameScreen.raceOver) {
            this.lateralSpeed = 0;
            hopTimer = 0;
            // Once the race is over, the player coasts down at 113777 per 4096 of dt and then
            // only poses.
            this.speed -= (113777 * dt) >> 12;
            if (this.speed < 0) {
                this.speed = 0;
            }
            this.targetSpeed = this.speed;
            integrate(dt, 0, false);
            poseTimer += dt;
            if (!this.ghost) {
                // Flying, and modes 2 and 3 up to lastLap, finish upright; otherwise above speed
                // 68266 the player leans to -1 when offset is positive and 1 otherwise after 1228,
                // then one step further every 819, up to lean 2.
                if (this.flying || (this.lap <= GameScreen.lastLap && (GameScreen.gameMode == 2 || GameScreen.gameMode == 3))) {
                    this.stage = 0;
                    pendingSprite = -1;
                    this.lane = 0;
                    clearSparks();
                } else {
                    this.stage = 1;
                    if (this.speed > 68266) {
                        if (this.lane == 0) {
                            if (poseTimer > 1228) {
                                this.lane = this.offset > 0 ? -1 : 1;
                                poseTimer = 0;
                            }
                            pendingSprite = -1;
                        } else if (poseTimer > 819) {
                            poseTimer = 0;
                            if (this.lane < 0) {
                                if (this.lane > -2) {
                                    this.lane--;
                                }
                            } else if (this.lane > 0 && this.lane < 2) {
                                this.lane++;
                            }
                            pendingSprite = this.lane < 0 ? 11 : 13;
                        }
                        if (this.airHeight == 0) {
                            updateSparks(dt, 2048, 1, this.lane != 0 || boostTime > 2048);
                        }
                    } else {
                        clearSparks();
                        pendingSprite = -1;
                    }
                }
            }
            GameScreen.dirtyFlags |= 0x10000;
            return;
        }
        boolean grounded = this.airHeight == 0;
        // Steering target: 0 on the ground unless a key is held; in the air lateralSpeed keeps
        // growing by 1/16 per 4096 of dt.
        int target = grounded ? 0 : this.lateralSpeed + ((this.lateralSpeed >> 4) * dt >> 12);
        byte boostKey = GameScreen.keyState[5];
        byte boostKeyAlt = GameScreen.keyState[1];
        // keyState value 1 counts as a press and any positive value as held; keys 5 and 1 both
        // count for the hop input.
        boolean boostPressed = boostKey == 1 || boostKeyAlt == 1;
        boolean boostReleased = boostKey < 0 || boostKeyAlt < 0;
        boolean boostHeld = boostKey > 0 || boostKeyAlt > 0;
        if (!this.ghost) {
            // Keys 3 and 4 steer toward -steer and +steer.
            if (GameScreen.keyState[3] > 0) {
                target = -this.steer;
            } else if (GameScreen.keyState[4] > 0) {
                target = this.steer;
            }
            // Key 2 forces stage 0 and boostTime 3276, and ends any hop from stage 2 or 3.
            if (GameScreen.keyState[2] > 0) {
                if (this.stage != 0) {
                    boostTime = 3276;
                    if (this.stage > 1) {
                        hopTimer = 0;
                    }
                    this.stage = 0;
                    GameScreen.fadeTimer = 6144;
                }
            } else if (!boostHeld || GameScreen.energy < 1024) {
                if (hopTimer <= 0) {
                    this.stage = 1;
                }
            } else if (boostPressed) {
                if (this.stage >= 2) {
                    if (this.stage == 2) {
                        startHop(3);
                    }
                } else {
                    startHop(2);
                }
            } else if (boostHeld && this.stage == 2 && hopTimer < 12288) {
                startHop(3);
            }
        }
        // When hopTimer ends, holding with 1024 energy renews it for another 20480 at that cost;
        // otherwise stage drops to 1.
        if (hopTimer > 0) {
            hopTimer -= dt;
            if (hopTimer <= 0) {
                if (boostHeld && GameScreen.energy >= 1024) {
                    hopTimer = 20480;
                    GameScreen.energy -= 1024;
                    GameScreen.dirtyFlags |= 0x80000;
                } else {
                    this.stage = 1;
                    GameScreen.fadeTimer = 6144;
                }
            }
        }
        if (!grounded) {
            this.targetSpeed = this.speed;
        } else {
            this.targetSpeed = this.speeds[this.stage];
        }
        // Off the road, on the ground and not in stage 0: hop stages keep 3/4 of their target,
        // partial edge contact limits it to 136533 and full to 56888.
        if (this.edgeFlag != 0 && this.stage != 0 && grounded) {
            if (this.stage >= 2) {
                this.targetSpeed = (this.targetSpeed * 3) >> 2;
            } else if (this.edgeFlag == 1) {
                this.targetSpeed = 136533;
            } else {
                this.targetSpeed = 56888;
            }
        }
        // Standing still in a moving stage restarts boostTime; in stage 0 it is cancelled below
        // speed 56888.
        if (this.stage > 0 && this.speed == 0) {
            boostTime = 3276;
        }
        if (boostTime > 0) {
            boostTime -= dt;
            if (this.stage < 1 && this.speed < 56888) {
                boostTime = 0;
            }
        }
        renderLateral = target;
        // Only a grounded, intact player follows road curves.
        integrate(dt, target, grounded && !this.ghost);
        if (this.prevLap != this.lap) {
            GameScreen.dirtyFlags |= 8;
        }
        boolean groundedNow = this.airHeight == 0;
        if (this.speed > 0 && groundedNow) {
            // Edge scraping queues effect 17 fully off the road, or 15 and 16 for the left and
            // right side.
            if (this.edgeFlag == 2) {
                enqueue(17, 2048, false, 10);
            } else if (this.edgeFlag == 1) {
                enqueue(this.edgeSide == 1 ? 15 : 16, 2048, false, 10);
            }
        }
        if (this.stage == 0 || this.speed == 0) {
            this.lane = 0;
        } else {
            int lat = this.lateralSpeed;
            // Lean follows lateralSpeed with hysteresis scaled by steer: with steer 1024, lean 1
            // starts at 200 and holds down to 150, lean 2 starts at 800 and holds down to 700;
            // below these the lean steps one toward 0 each frame.
            int start1 = (this.steer * 200) >> 10;
            int start2 = (this.steer * 800) >> 10;
            int hold1 = (this.steer * 150) >> 10;
            int hold2 = (this.steer * 700) >> 10;
            if (lat <= -start2 || (lat <= -hold2 && this.prevLane == -2)) {
                this.lane = -2;
            } else if (lat >= start2 || (lat >= hold2 && this.prevLane == 2)) {
                this.lane = 2;
            } else if (lat <= -start1 || (lat <= -hold1 && this.prevLane == -1)) {
                this.lane = -1;
            } else if (lat >= start1 || (lat >= hold1 && this.prevLane == 1)) {
                this.lane = 1;
            } else if (this.lane > 0) {
                this.lane--;
            } else if (this.lane < 0) {
                this.lane++;
            }
        }
        if (this.landed) {
            if (this.ghost) {
                if (this.airHeight == 0) {
                    enqueue(20, 6144, false, 0);
                } else {
                    enqueue(19, 2457, false, 1);
                }
            } else {
                // The landing shake grows with peakAir up to 300: peakAir 150 gives fall 2048, a
                // shake of 1638 and strength 3.
                int fall = (this.peakAir << 12) / 300;
                if (fall > 4096) {
                    fall = 4096;
                }
                GameScreen.startShake(819 + (1638 * fall >> 12), 0, 1, 6 * fall >> 12);
                GameScreen.triggerEvent(3);
                enqueue(8, 2048, false, 10);
            }
        }
        // Dirty flag 0x10000 is raised when speed / 2048 differs from (speed - speedChange) /
        // 2048.
        if (((this.speed << 1) >> 12) != ((this.speed - this.speedChange) << 1 >> 12)) {
            GameScreen.dirtyFlags |= 0x10000;
        }
        if (this.offset >= GameScreen.roadHalfWidth + GameScreen.roadMargin) {
            this.offset = GameScreen.roadHalfWidth + GameScreen.roadMargin;
        } else if (this.offset <= -(GameScreen.roadHalfWidth + GameScreen.roadMargin)) {
            this.offset = -(GameScreen.roadHalfWidth + GameScreen.roadMargin);
        }
        // Gear rises while speed is above thresholds[gear] and falls while below thresholds[gear -
        // 1]; these loops stop at length - 1 going up and at 1 going down. With thresholds 0, 100,
        // 200, 300 and speed 250, gear 1 climbs to 3.
        while (gear < this.thresholds.length - 1 && this.speed > this.thresholds[gear]) {
            gear++;
        }
        while (gear > 1 && this.speed < this.thresholds[gear - 1]) {
            gear--;
        }
        if (this.speed > 0) {
            // Above 227555 smoke events fire once per 4096 of dt: event 1 above 341333, event 0
            // otherwise.
            if (this.speed > 227555) {
                smokeTimer -= dt;
                if (smokeTimer < 0) {
                    smokeTimer += 1 << 12;
                    GameScreen.triggerEvent(this.speed > 341333 ? 1 : 0);
                }
            }
            int roadX = this.offset + GameScreen.roadHalfWidth;
            int laneIndex;
            // Negative roadX subtracts one more, so positions left of the road never map to lane
            // 0.
            if (roadX < 0) {
                laneIndex = (roadX / GameScreen.laneWidth) - 1;
            } else {
                laneIndex = roadX / GameScreen.laneWidth;
            }
            // forwardLaneMask lists lanes from its highest bit down, so lane 0 is bit laneCount
            // - 1. Dust rises on lanes whose bit is clear.
            if (laneIndex < GameScreen.laneCount && laneIndex >= 0 && (((GameScreen.forwardLaneMask >> ((GameScreen.laneCount - laneIndex) - 1)) & 1) == 0)) {
                dustTimer -= dt;
                if (dustTimer < 0) {
                    dustTimer += 1 << 12;
                    GameScreen.triggerEvent(2);
                }
            }
            tickWobble(dt);
        }
        if (!this.flying) {
            if (groundedNow) {
                // Entering lean 2 sets its pose sprite and resets poseTimer; leaving it clears the
                // pose and fires event 4 if it was held for over 4096.
                if (this.prevLane != this.lane || this.landed) {
                    if (Math.abs(this.lane) == 2) {
                        pendingSprite = this.lane < 0 ? 11 : 13;
                        poseTimer = 0;
                    } else if (Math.abs(this.prevLane) == 2) {
                        pendingSprite = -1;
                        if (poseTimer > 4096) {
                            GameScreen.triggerEvent(4);
                        }
                    }
                    if (this.prevLane == 0) {
                        clearSparks();
                    }
                }
            } else if (pendingSprite >= 0) {
                pendingSprite = -1;
            }
        }
        if (pendingSprite >= 0) {
            poseTimer += dt;
        }
        if (groundedNow) {
            updateSparks(dt, 2048, 1, this.lane != 0 || boostTime > 2048);
        } else {
            clearSparks();
        }
    }

    private final void startHop(int stage) {
        this.stage = stage;
        GameScreen.fadeTimer = 6144;
        if (this.stage == 2) {
            GameScreen.roadWidthOffset = 250;
            GameScreen.startShake(6144, 0, 1, 2);
        } else {
            GameScreen.roadWidthOffset = 150;
            GameScreen.startShake(6144, 0, 1, 3);
        }
        hopTimer = 20480;
        GameScreen.energy -= 1024;
        GameScreen.dirtyFlags |= 0x80000;
    }

    /**
     * wobble re-rolls every 1228 when upright, every 819 at lean 1 and every 409 at lean 2. Adding
     * to wobbleTimer, rather than setting it, keeps the rhythm.
     */
    final void tickWobble(int dt) {
        wobbleTimer -= dt;
        if (wobbleTimer <= 0) {
            wobble = DataReader.randomInt(-1, 2);
            if (this.lane == 0) {
                wobbleTimer += 1228;
            } else if (Math.abs(this.lane) == 1) {
                wobbleTimer += 819;
            } else {
                wobbleTimer += 409;
            }
        }
    }

    private final void drawCar(int x, int y) {
        if (GameScreen.dotFlag) {
            GameScreen.sprites[14].drawGroup(GameScreen.graphics, this.offset < 0 ? 2 : 1, x, y, 0);
        }
        if (hitFlash > 0) {
            drawClamped(GameScreen.sprites[crashSpriteIndex], crashFrame, x + crashOffset, y, 0, 1638 - hitFlash, 1638);
        }
        int floatY = y + wobble;
        if (this.ghost) {
            drawWreck(x, floatY);
        } else {
            if (this.airHeight == 0 && (boostTime > 0 || pendingSprite >= 0)) {
                drawParts(16, 0);
            }
            if (this.flying) {
                // itemKind picks the spriteData set for drawParts: 1 when airborne or in the first
                // 4096 of a hop. The drawParts(16, 0) call above used last frame's value.
                this.itemKind = 0;
                int sprite = 2;
                if (this.stage == 0) {
                    sprite = 5;
                } else if (this.airHeight != 0) {
                    this.itemKind = 1;
                    sprite = 6;
                } else if (this.lane != 0) {
                    sprite += this.lane;
                } else if (20480 - hopTimer < 4096) {
                    this.itemKind = 1;
                    sprite = 6;
                }
                carSprites.drawEntry(GameScreen.graphics, sprite, this.speed > 0 ? GameScreen.blinkCounter & 1 : 0, x, floatY, 0);
            } else {
                int sprite;
                int flagIndex;
                if (this.lane == 0) {
                    sprite = this.stage == 0 ? 5 : 2;
                    flagIndex = -1;
                } else {
                    // Lean sprites are 2 + lane (0 to 4); leans of 1 take flag shape[10], leans of
                    // 2 take shape[11].
                    sprite = 2 + this.lane;
                    if ((this.lane & 1) == 1) {
                        flagIndex = this.shape[10];
                    } else {
                        flagIndex = this.shape[11];
                    }
                }
                drawCarLayers(x, floatY, sprite, flagIndex);
                if (this.lane == 0 && this.stage > 0) {
                    // Entering a tile whose index is a multiple of 4 on curve tiles, or of 8
                    // elsewhere, sets slot 0; entry 8 then shows frames 0 and 1 over two draws
                    // until slot reaches 2.
                    if (this.tileIndex != this.prevTile) {
                        int group = (GameScreen.segmentTypes[this.tileIndex] & 192) == 192 ? this.tileIndex & 3 : this.tileIndex & 7;
                        if (group == 0) {
                            this.slot = 0;
                        }
                    }
                    if (this.slot < 2) {
                        carSprites.drawEntry(GameScreen.graphics, 8, this.slot, x, floatY, 0);
                        this.slot++;
                    }
                }
            }
            // Part bits: 32 in mode 3, 8 for sparks on the ground, 2 for exhaust in stages 2 and
            // 3.
            int parts = 0;
            if (GameScreen.gameMode == 3) {
                parts |= 32;
            }
            if (this.airHeight == 0) {
                parts |= 8;
            }
            if (this.stage > 1) {
                parts |= 2;
            }
            drawParts(parts, wobble);
        }
        // The queued effect shows only in the air or in stages 0 and 1, shifted 17 per lean step.
        if (this.airHeight != 0 || this.stage <= 1) {
            drawQueued(x - this.lane * 17, floatY);
        }
        if (!GameScreen.bossActive && !GameScreen.dotFlag) {
            GameScreen.drawEffects(x, floatY - 30);
        }
    }

    /**
     * Draws the flag sprite at part 0 of the car frame's group, moved by that part's width or
     * height when its flip flags are set, then the car over it; the frame alternates with
     * blinkCounter except when stopped.
     */
    private final void drawCarLayers(int x, int y, int sprite, int flagIndex) {
        int frame = GameScreen.blinkCounter & 1;
        if (this.speed == 0) {
            frame = 0;
        }
        if (flagIndex >= 0) {
            int group = carSprites.getEntryGroup(sprite, frame);
            int flags = carSprites.getPartFlags(group, 0);
            int dx = x + carSprites.getPartDx(group, 0);
            if ((flags & 1) != 0) {
                dx += carSprites.getPartWidth(group, 0);
            }
            int dy = y + carSprites.getPartDy(group, 0);
            if ((flags & 2) != 0) {
                dy += carSprites.getPartHeight(group, 0);
            }
            flagSprites.drawEntry(GameScreen.graphics, flagIndex, frame, dx, dy, flags);
        }
        carSprites.drawEntry(GameScreen.graphics, sprite, frame, x, y, 0);
    }

    final void clearSparks() {
        for (int i = 0; i < 5; i++) {
            sparkTimers[i] = 0;
        }
        sparkDelay = 0;
        sparkCursor = 0;
    }

    /**
     * All spark timers fall by dt; while emit holds, a spark with the given life takes the next
     * ring entry every 409 of dt at screenX jittered within spread, so a sixth spark overwrites
     * the oldest.
     */
    final void updateSparks(int dt, int life, int spread, boolean emit) {
        for (int i = 0; i < 5; i++) {
            if (sparkTimers[i] > 0) {
                sparkTimers[i] -= dt;
            }
        }
        if (emit) {
            if (sparkDelay > 0) {
                sparkDelay -= dt;
            }
            if (sparkDelay <= 0) {
                sparkTimers[sparkCursor] = life;
                sparkMaxTimers[sparkCursor] = life;
                sparkDelay = 409;
                sparkX[sparkCursor] = this.screenX + DataReader.randomInt(-spread, spread + 1);
                sparkY[sparkCursor] = this.screenY;
                sparkCursor = (sparkCursor + 1) % 5;
            }
        }
    }

    /**
     * Walks the triples of the chosen spriteData row; each header is masked with flags, so a part
     * draws only what both allow: 0x08 sparks, 0x02 exhaust (frame 1 in stage 3), 0x10 four
     * slanted 50-pixel lines, 0x20 effect 21, and bit 0x80 mirrors.
     */
    private final void drawParts(int flags, int wobbleY) {
        byte[] data = (this.itemKind == 0 ? spriteData[this.lane + 2] : spriteData[5]);
        if (data == null) {
            return;
        }

        int idx = 0;
        int len = data.length;
        while (idx < len) {
            int dx = data[idx++];
            int dy = data[idx++] + wobbleY;
            int header = data[idx++];
            boolean mirrored = (header & 0x80) != 0;
            int parts = header & flags;
            if ((parts & 0x08) != 0) {
                for (int i = 0; i < 5; ++i) {
                    if (sparkTimers[i] > 0) {
                        int denom = sparkMaxTimers[i];
                        // progress runs 0..4096 over a spark's life; the spark falls 30 pixels and
                        // grows from scale 2048 to 5120, so half way it is 15 down at 3584.
                        int progress = ((denom - sparkTimers[i]) << 12) / denom;
                        int sx = sparkX[i] + dx;
                        int sy = sparkY[i] + dy + ((progress * 30) >> 12);
                        int scale = 2048 + ((progress * 3072) >> 12);
                        GameScreen.drawScaled(6, scale, sx, sy, 0);
                    }
                }
            }
            if ((parts & 0x02) != 0) {
                int frame = 0;
                if (this.stage == 3) frame++;
                exhaustSprites.drawEntry(GameScreen.graphics, frame, GameScreen.blinkCounter & 1, screenX + dx, screenY + dy, mirrored ? 1 : 0);
            }
            if ((parts & 0x10) != 0) {
                // The slant, in sixteenths, depends on lightD and the part's dx.
                int slant = (GameScreen.lightD * 2 + 17 * dx) >> 4;
                GameScreen.graphics.setColor(GameScreen.colorPanelEdge);
                int sx = screenX + dx;
                int ey = screenY + dy;
                for (int w = -2; w < 2; ++w) {
                    GameScreen.graphics.drawLine(sx + w, ey, sx + w + slant, ey + 50);
                }
            }
            if ((parts & 0x20) != 0) {
                effectSprites.drawEntry(GameScreen.graphics, 21, GameScreen.blinkCounter & 1, screenX + dx, screenY + dy, mirrored ? 1 : 0);
            }
        }
    }

    // Picks a lane from the mask that lies inside the road's open lanes; -1 when none fits.
    private static final int pickLane(int mask, int count, int tile) {
        byte lanes = GameScreen.laneCount;
        int leftBlocked = GameScreen.objectFlags[tile] >> 2 & 3;
        int rightBlocked = GameScreen.objectFlags[tile] >> 4 & 3;
        for (int i = 0; i < lanes; i++) {
            // Lanes are read from the mask's highest bit down. count drops on each mask lane, and
            // the first unblocked lane from that point on is returned: with mask 0110, four lanes
            // and count 2, that is lane 2.
            if ((mask >> lanes - i - 1 & 1) == 1) {
                count--;
            }
            if (count <= 0 && i > leftBlocked - 1 && i < lanes - rightBlocked) {
                return i;
            }
        }
        // If the walk finds nothing, the first unblocked mask lane is used.
        for (int i = 0; i < GameScreen.laneCount; i++) {
            if ((mask >> lanes - i - 1 & 1) == 1 && i > leftBlocked - 1 && i < lanes - rightBlocked) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves a traffic car without integrate: it records the prev fields, eases speed toward
     * targetSpeed by 34133 per 4096 of dt, steers lateralSpeed toward its lane or off the road,
     * and steps along the track. It is dropped outside -5620..15860 of the player; while inactive,
     * a timer spawns new traffic when trafficOn is set.
     */
    final void updateTraffic(int dt) {
        if (this.active) {
            this.prevOffset = this.offset;
            this.prevTile = this.tileIndex;
            this.prevTileFrac = this.tileFrac;
            this.prevLap = this.lap;
            // A 0x8000 tag five tiles ahead sends it off the road (phase 2); being hit (attached)
            // sets phase 1.
            if ((GameScreen.tileTags[(this.tileIndex + 5) % GameScreen.tileCount] & 0xf000) == 32768) {
                this.phase = 2;
            }
            if (this.attached) {
                this.phase = 1;
            } else {
                if (this.speed != this.targetSpeed) {
                    int step = 34133 * dt >> 12;
                    if (this.speed < this.targetSpeed) {
                        this.speed += step;
                        if (this.speed > this.targetSpeed) {
                            this.speed = this.targetSpeed;
                        }
                    } else {
                        this.speed -= step;
                        if (this.speed < this.targetSpeed) {
                            this.speed = this.targetSpeed;
                        }
                    }
                }
                int toTarget;
                if (this.phase != 0) {
                    int flags = GameScreen.objectFlags[this.tileIndex] & 3;
                    int goal;
                    // It leaves on the side away from the player: toward a walled edge it stops 50
                    // inside it, otherwise it goes 200 past it.
                    if (GameScreen.player.offset - this.offset < 0) {
                        if (flags == 3 || flags == 2) {
                            goal = rightEdge() - this.shape[6] - 50;
                        } else {
                            goal = rightEdge() + 200;
                        }
                    } else if (flags == 3 || flags == 1) {
                        goal = leftEdge() + this.shape[6] + 50;
                    } else {
                        goal = leftEdge() - 200;
                    }
                    // targetSpeed moves 79644 toward 0 on each call, not scaled by dt.
                    if (this.targetSpeed < 0) {
                        this.targetSpeed += 79644;
                        if (this.targetSpeed > 0) {
                            this.targetSpeed = 0;
                        }
                    } else if (this.targetSpeed > 0) {
                        this.targetSpeed -= 79644;
                        if (this.targetSpeed < 0) {
                            this.targetSpeed = 0;
                        }
                    }
                    toTarget = goal - this.offset;
                } else {
                    // itemKind holds the lane offset chosen at spawn
                    toTarget = this.itemKind - this.offset;
                }
                // lateralSpeed closes on toTarget by min(4dt, 4096)/4096 each frame, so dt of 1024
                // or more sets it outright.
                this.lateralSpeed += Math.min(Math.max(dt << 2, 0), 4096) * (toTarget - this.lateralSpeed) >> 12;
            }
            this.offset += this.lateralSpeed * dt >> 12;
            this.stepSize = (this.speed * dt >> 12) / 40;
            advanceTrack(this.stepSize);
            int gap = gapTo(GameScreen.player);
            if (gap < -5620 || gap > 15860) {
                this.active = false;
            }
        } else if (GameScreen.trafficOn) {
            GameScreen.spawnTimer -= dt;
            if (GameScreen.spawnTimer <= 0) {
                // The interval comes from trafficInterval, which the 0x9000 track tag sets.
                GameScreen.spawnTimer = GameScreen.trafficInterval;
                // Oncoming when DataReader.randomInt(0, 100) is below 20; the second flag is set
                // when the player is faster than a quarter of its speeds[1].
                spawnTraffic(DataReader.randomInt(0, 100) < 20, GameScreen.player.speed > GameScreen.player.speeds[1] >> 2);
            }
        }
    }

    /**
     * Places new traffic 10240 ahead of the player, or 1000 behind for same-direction traffic
     * while the player is slow. pick sets both lane rank and speed, 147911 less pick / laneCount
     * of 45511: with two lanes pick 1 gives 125156 and pick 2 gives 102400. Oncoming cars get
     * minus an eighth of that. With no open lane it stays inactive.
     */
    private final void spawnTraffic(boolean oncoming, boolean playerMoving) {
        if (GameScreen.raceOver) {
            return;
        }
        this.lateralSpeed = 0;
        this.speedChange = 0;
        this.stepSize = 0;
        this.airHeight = 0;
        this.attached = false;
        this.actionTimer = 0;
        this.ghost = false;
        int gap = !oncoming && !playerMoving ? -1000 : 10240;
        copyStateFrom(GameScreen.player, gap);
        this.prevTileFrac = this.tileFrac;
        this.prevTile = this.tileIndex;
        this.prevOffset = this.offset;
        this.prevLap = this.lap;
        int laneCount;
        int laneMask;
        if (oncoming) {
            laneCount = GameScreen.laneCount - GameScreen.forwardLaneCount;
            laneMask = ~GameScreen.forwardLaneMask;
        } else {
            laneCount = GameScreen.forwardLaneCount;
            laneMask = GameScreen.forwardLaneMask;
        }
        int pick = DataReader.randomInt(1, laneCount + 1);
        this.speed = 147911 - pick * 45511 / laneCount;
        if (oncoming) {
            this.speed = -(this.speed >> 3);
        }
        this.targetSpeed = this.speed;
        int laneIndex = pickLane(laneMask, pick, this.tileIndex);
        if (laneIndex < 0) {
            return;
        }
        this.offset = GameScreen.firstLaneOffset + GameScreen.laneWidth * laneIndex;
        // itemKind keeps the lane offset that phase 0 steers back to.
        this.itemKind = this.offset;
        this.lateralSpeed = 0;
        this.phase = 0;
        this.active = true;
    }

    private final void drawTraffic(int x, int y, int scale) {
        if (this.targetSpeed < 0) {
            GameScreen.drawScaled(3, scale, x, y, 0);
        } else {
            GameScreen.drawScaled(2, scale, x, y, 0);
        }
    }

    // Signed track gap to `other`: negative when this car is behind,
    // 1024 units per tile.
    final int gapTo(Car other) {
        return positionDistance(this.lap, this.tileIndex, this.tileFrac, other.lap, other.tileIndex, other.tileFrac);
    }

    /**
     * Same as gapTo on the prev fields, comparing both units at the start of the frame's move.
     */
    private final int prevGapTo(Car other) {
        return positionDistance(this.prevLap, this.prevTile, this.prevTileFrac, other.prevLap, other.prevTile, other.prevTileFrac);
    }

    private static final int positionDistance(int lapA, int tileA, int fracA, int lapB, int tileB, int fracB) {
        // Lap and tile differences are counted in tiles and shifted by 10, so one tile is 1024
        // units; the fractions then adjust the result. With tileCount 100, lap 1 tile 2 frac 100
        // against lap 1 tile 1 frac 900 gives 1024 + 100 - 900 = 224.
        return (((lapA - lapB) * GameScreen.tileCount + (tileA - tileB)) << 10) + fracA - fracB;
    }

    /**
     * Keeps tileFrac in 0..1023 and tileIndex in 0..tileCount-1, carrying whole tiles into
     * tileIndex and wraps into lap. Both loops repeat, so any amount works, even several tiles at
     * once.
     */
    final void advanceTrack(int amount) {
        this.tileFrac += amount;
        while (this.tileFrac >= 1024) {
            // Only forward tile crossings by kind 0 add the tile's tileCurves and tileSlopes to
            // the heading and position sums. Stepping back does not subtract them.
            if (this.kind == 0) {
                GameScreen.carHeadingBase += GameScreen.tileCurves[this.tileIndex];
                GameScreen.carPosBase += GameScreen.tileSlopes[this.tileIndex];
            }
            this.tileFrac -= 1024;
            this.tileIndex++;
            if (this.tileIndex == GameScreen.tileCount) {
                this.lap++;
                this.tileIndex = 0;
            }
        }
        // Stepping back past tile 0 wraps to the last tile and takes a lap off.
        while (this.tileFrac < 0) {
            this.tileFrac += 1024;
            this.tileIndex--;
            if (this.tileIndex < 0) {
                this.tileIndex = GameScreen.tileCount - 1;
                this.lap--;
            }
        }
    }

    /**
     * Shared motion step. It first saves the prev fields that tryCollide and processTrackEvents
     * sweep from, then, unless attached, blends speed and lateralSpeed; it applies curve drift
     * when followCurve is set, moves offset, advances stepSize along the track, runs the jump and
     * landing logic and refreshes the edge flags.
     */
    private final void integrate(int dt, int targetLateral, boolean followCurve) {
        this.prevOffset = this.offset;
        this.prevTileFrac = this.tileFrac;
        this.prevTile = this.tileIndex;
        this.prevLap = this.lap;
        if (!this.attached) {
            // With targetSpeed 0 the unit loses drag per 4096 of dt and stops at 0.
            if (this.targetSpeed == 0) {
                this.speedChange = -((this.drag * dt) >> 12);
                this.speed += this.speedChange;
                if (this.speed < 0) {
                    this.speed = 0;
                }
            } else {
                this.speedChange = this.speed;
                // Otherwise speed closes on targetSpeed by accel * dt / 4096 of the gap, capped at
                // the whole gap: accel 4096 and dt 1024 close a quarter. Another 2000 per 4096 of
                // dt is added after the blend, so speed settles slightly above the target.
                int blend = Math.min(Math.max((dt * this.accel) >> 12, 0), 4096);
                this.speed += (((this.targetSpeed - this.speed) * blend) >> 12);
                this.speedChange = this.speed - this.speedChange;
                this.speed += (dt * 2000) >> 12;
            }
            if (this.speed == 0) {
                this.lateralSpeed = 0;
                if (this.kind == 0) {
                    lateralBias = 0;
                }
            } else if (targetLateral == 0) {
                // With no lateral target, lateralSpeed decays by dt * steer / shape[1], snapping
                // to 0 when the step would overshoot.
                int decay = (dt * this.steer) / this.shape[1];
                if (Math.abs(decay) >= Math.abs(this.lateralSpeed)) {
                    this.lateralSpeed = 0;
                } else if (this.lateralSpeed < 0) {
                    this.lateralSpeed += decay;
                } else if (this.lateralSpeed > 0) {
                    this.lateralSpeed -= decay;
                }
            } else {
                // With a target it closes by dt / shape[0] of the difference, by at least one unit
                // toward the target's sign, and twice as fast in the air.
                int delta = (dt * (targetLateral - this.lateralSpeed)) / this.shape[0];
                if (this.lateralSpeed != targetLateral && delta == 0) {
                    delta = targetLateral >= 0 ? 1 : -1;
                }
                if (this.airHeight != 0) {
                    delta <<= 1;
                }
                this.lateralSpeed += delta;
            }
        }
        int currentSpeed = this.speed;
        if (this.kind == 0) {
            if (currentSpeed > 261688) {
                // Speed 300000 is 38312 over, so excessSpeed is 19156 and the effective speed
                // 280844.
                excessSpeed = (currentSpeed - 261688) - ((currentSpeed - 261688) >> 1);
            } else {
                excessSpeed = 0;
            }
        }
        // excessSpeed is static and subtracted for every kind, so other units use the player's
        // last value.
        int effectiveSpeed = currentSpeed - excessSpeed;
        if (followCurve) {
            // tileCurves is the tile's bend. The drift grows with speed relative to 91022 and is
            // stored in lateralBias, which collisions and bounces add to lateralSpeed.
            int curve = (GameScreen.tileCurves[this.tileIndex] << 12) / 91;
            // At speed 91022 and tileCurves 91, curve is 4096 and drift is 1100 per 4096 of dt.
            int drift = ((1100 * ((effectiveSpeed << 12) / 91022)) >> 12) * curve >> 12;
            this.offset += (drift * dt) >> 12;
            lateralBias = drift;
        }
        if (this.airHeight == 0) {
            this.offset += (this.lateralSpeed * dt) >> 12;
        } else {
            // In the air sideways motion counts half.
            this.offset += ((this.lateralSpeed >> 1) * dt) >> 12;
        }
        // Speed 102400 over dt 4096 gives stepSize 2560, two and a half tiles.
        this.stepSize = ((effectiveSpeed * dt) >> 12) / 40;
        int prevSlope = GameScreen.tileSlopes[this.tileIndex];
        advanceTrack(this.stepSize);
        this.angle = GameScreen.tileSlopes[this.tileIndex];
        this.landed = false;
        if (this.airHeight == 0) {
            // A drop in slope of more than 22 from the old tile to the new one launches a grounded
            // unit.
            if (prevSlope - this.angle > 22) {
                // On launch, climb comes from the old slope and the distance moved per dt.
                // airHeight starts at one frame of that rise, less the new slope's drop under
                // tileFrac.
                this.climb = (DataReader.sinTable[(512 - prevSlope) & 2047] * this.stepSize) / dt;
                this.airHeight = (this.climb >> 12) * dt >> 12;
                this.airHeight -= (DataReader.sinTable[(512 - this.angle) & 2047] * this.tileFrac) >> 12;
                this.peakAir = this.airHeight;
            }
        } else {
            this.airHeight += (this.climb >> 12) * dt >> 12;
            this.airHeight -= (DataReader.sinTable[(512 - this.angle) & 2047] * this.stepSize) >> 12;
            if (this.airHeight > this.peakAir) {
                this.peakAir = this.airHeight;
            }
            // Gravity takes dt*2200 off climb each frame, and airHeight gains climb>>12 scaled by
            // dt.
            this.climb -= dt * 2200;
            if (this.airHeight <= 0) {
                // landed is true only in the frame of touchdown, since it is cleared above on
                // every call.
                this.landed = true;
                // A landing with climb below -4915200 bounces. A moving ghost keeps a quarter of
                // that speed upward; other units keep a third, but only on flat ground (angle 0).
                // Softer or sloped landings stick.
                if (this.ghost && this.speed > 0 && this.climb < -4915200) {
                    this.climb = -this.climb / 4;
                    this.airHeight = 1;
                } else if (this.climb >= -4915200 || this.angle != 0) {
                    this.climb = 0;
                    this.airHeight = 0;
                } else {
                    this.climb = -(this.climb / 3);
                    this.airHeight = 1;
                }
            }
        }
        updateEdgeFlags();
    }

    /**
     * Bits 2-3 of objectFlags count closed lanes on the left (bits 4-5 on the right), and each
     * moves the edge in by laneWidth. With roadHalfWidth 1000, laneWidth 500 and one closed
     * lane, the left edge is -500.
     */
    private final int leftEdge() {
        int flags = (GameScreen.objectFlags[this.tileIndex] >> 2) & 3;
        return (-GameScreen.roadHalfWidth) + (GameScreen.laneWidth * flags);
    }

    /**
     * Mirrors leftEdge, with bits 4-5 counting closed lanes on the right.
     */
    private final int rightEdge() {
        int flags = (GameScreen.objectFlags[this.tileIndex] >> 4) & 3;
        return GameScreen.roadHalfWidth - (GameScreen.laneWidth * flags);
    }

    /**
     * Compares the body span for the current lean with leftEdge and rightEdge; when it crosses
     * both, the right side's values are the ones kept.
     */
    private final void updateEdgeFlags() {
        this.edgeFlag = 0;
        int left = this.offset - this.shape[6 + this.lane];
        int right = this.offset + this.shape[6 - this.lane];
        int leftLimit = leftEdge();
        if (left < leftLimit) {
            this.edgeSide = 1;
            if (right < leftLimit) {
                this.edgeFlag = 2;
            } else {
                this.edgeFlag = 1;
            }
        }
        int rightLimit = rightEdge();
        if (right > rightLimit) {
            this.edgeSide = 2;
            if (left > rightLimit) {
                this.edgeFlag = 2;
            } else {
                this.edgeFlag = 1;
            }
        }
    }

    /**
     * Runs down the reaction timer. A wrecked player slows by min(1.5 dt, 4096)/4096 per frame
     * and, once nearly still, settled and on the ground, restarts the level or moves to state 44.
     * Other wrecked units are held below the player's speed * 7/8 less 5688 and, once a tile
     * behind, are restored: the rival changes slot as wrecked and the chaser stops. After a
     * bounce, attached clears when the timer ends.
     */
    final void updateRecovery(int dt) {
        if (this.ghost) {
            if (this.actionTimer > dt) {
                this.actionTimer -= dt;
            } else {
                this.actionTimer = 0;
            }
            if (this.kind == 0) {
                int factor = Math.min(Math.max((dt * 3) >> 1, 0), 4096);
                this.speed += ((0 - this.speed) * factor) >> 12;
                this.lateralSpeed += ((0 - this.lateralSpeed) * factor) >> 12;
                // Once nearly stopped, settled and landed, a live chaser or an active phase-1
                // roadblock restarts the level; otherwise state 44 follows after a delay.
                if (this.speed < 11377 && Math.abs(this.lateralSpeed) < 50 && this.airHeight == 0 && this.actionTimer == 0 && !GameScreen.raceOver) {
                    if ((GameScreen.chaser.active && !GameScreen.chaser.ghost) || (GameScreen.roadblock.active && GameScreen.roadblock.phase == 1)) {
                        GameScreen.initLevel();
                    } else {
                        GameScreen.resultTimer = 819;
                        GameScreen.setStateWithDelay(44, 40);
                    }
                }
                return;
            }
            if (GameScreen.raceOver) {
                return;
            }
            // With the player at 102400 the cap is 89600 - 5688 = 83912, so a wrecked unit drops
            // behind.
            int max = (GameScreen.player.speed * 28 >> 5) - 5688;
            if (max < this.speed) {
                this.speed = max;
            }
            if (this.speed <= 0) {
                this.speed = 0;
                this.lateralSpeed = 0;
            }
            if (gapTo(GameScreen.player) < -1024) {
                this.attached = false;
                this.ghost = false;
                if (this.kind == 1) {
                    changeSlot(true, true);
                } else if (this.kind == 3) {
                    stopChaser();
                }
            }
            return;
        }
        if (this.actionTimer > 0) {
            this.actionTimer -= dt;
            if (this.actionTimer <= 0) {
                this.attached = false;
                if (this.kind != 0) {
                    this.lane = 0;
                }
            }
        }
    }
}
