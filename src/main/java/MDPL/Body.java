package MDPL;

/**
 * Table object: a ball, pocket, cushion, the cue or a display-only object, linked through next.
 * The canvas's list holds the table's bodies, numbered from 16, then the balls 0 to 15. kind: 1
 * ball, 2 pocket, 8, 16, 32 and 64 cushions, 128 and 256 others. Positions are 14-bit fixed point. The statics are the
 * world the physics steps; contacts reach GameCanvas2.onCollision(hitter, target).
 *
 * A pocket is a point that takes a ball whose centre comes within 8 pixels of it. A cushion is a
 * line through its point that no ball centre passes within one radius of: 8 a left (vertical)
 * cushion, 16 a right one, 32 the top (horizontal) one and 64 the bottom one. A step moves every
 * rolling ball by its velocity, contact by contact in the order they happen, then friction slows
 * it; a ball slower than the friction comes to rest and is settled. A contact reaches the canvas
 * as (ball, pocket or cushion), or for two balls as (the ball struck, the ball that ran into it).
 */
class Body {
    /**
     * One ball radius, 3.25 pixels; two radii (106496) apart two balls touch.
     */
    static final int RADIUS = 53248;
    static final int POCKET_RADIUS = 131072;
    /**
     * Speed lost by a rolling ball in each step.
     */
    static final int FRICTION = 300;
    /**
     * speed is the length of the velocity a step, shifted up by SPEED_SHIFT; full power (275 <<
     * 14) moves about 4.3 pixels a step.
     */
    static final int SPEED_SHIFT = 6;
    static final int FULL_STEP = 4505600 >> SPEED_SHIFT;

    /**
     * The list the physics steps, the AI's roots and its probes walk (the canvas's list: the
     * table's bodies, then the balls), and head, its first ball, from which the AI's walks over
     * the balls start; rebuildList takes them from the canvas.
     */
    static Body world;
    static Body head;
    static Body rollSeed;
    /**
     * The cushion the AI's bounce nodes stand for; no list holds it.
     */
    static Body bounceCushion = new Body(8, null);
    /**
     * The first contact of the last step simulate stopped on, null when none: the pocket or
     * cushion, or the ball struck, and that ball's physics (hitBody, null for the others).
     */
    static Body lastHit;
    static PhysicsBody hitBody;
    /**
     * 1 while a body is still moving after simulate returned, so it is called again.
     */
    static int again;

    private static Body[] balls = new Body[16];
    private static Body[] obstacles = new Body[16];
    private static int ballCount;
    private static int obstacleCount;

    Body next;
    int number;
    int kind;
    boolean removed;
    boolean settled;
    Sprite sprite;
    PhysicsBody physics;
    Body owner;
    Body target;
    int x;
    int y;
    int[] position = new int[2];
    boolean active;
    boolean moving;
    int tileX;
    int tileY;
    int direction;
    int state;
    int[] offsetA = new int[2];
    int[] offsetB = new int[2];
    int moveCount;

    Body(int kind, Sprite sprite) {
        this.kind = kind;
        this.sprite = sprite;
    }

    // back in play and at rest, the physics too
    final void reset() {
        removed = false;
        settled = true;
        owner = null;
        if (physics != null) {
            physics.removed = false;
            physics.stop();
            physics.setPosition(x, y);
        }
    }

    final void settle() {
        settled = true;
    }

    final void syncWith(PhysicsBody body) {
        setPosition(body.x, body.y);
    }

    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        position[0] = x;
        position[1] = y;
    }

    final void move(int dx, int dy) {
        setPosition(x + dx, y + dy);
    }

    // a push that sets the ball rolling
    final void applyVelocity(int vx, int vy) {
        if (physics != null) {
            physics.velocity[0] += vx;
            physics.velocity[1] += vy;
            physics.settled = false;
            physics.speed = length(physics.velocity[0], physics.velocity[1]) << SPEED_SHIFT;
        }
    }

    // the sprite put where the body stands on the table
    final void refresh() {
        sprite.setPosition(GameCanvas2.tableX + (x >> 14), GameCanvas2.tableY - (y >> 14));
    }

    /**
     * Steps the world up to budget times; returns the budget left, negative when it ran out with a
     * body still moving. It also returns after a step with a contact (lastHit), and when all
     * bodies have come to rest (again 0). predict steps only for the aim line: no friction, no
     * spin, no onCollision, and it stops right at the first contact with the velocities after
     * it.
     */
    static final int simulate(Body world, int budget, boolean predict) {
        collect(world);
        lastHit = null;
        hitBody = null;
        while (budget > 0) {
            budget--;
            if (!step(predict)) {
                again = 0;
                return budget;
            }
            again = 1;
            if (lastHit != null) {
                return budget;
            }
        }
        again = 1;
        return -1;
    }

    // every physics body back on its table object and at rest, as before a shot
    static final void prepare() {
        rebuildList();
        for (Body body = world; body != null; body = body.next) {
            if (body.physics != null) {
                body.physics.setPosition(body.x, body.y);
                body.physics.removed = body.removed;
                body.physics.stop();
            }
        }
        lastHit = null;
        hitBody = null;
    }

    /**
     * Rolls the probing bodies along their velocity from their position and gives how far they
     * get before touching something, 0 to range; range when the way is clear. cushions, balls and
     * pockets choose what stops them; the other balls stand at their table places.
     */
    static final int randomRoll(Body list, int range, boolean cushions, boolean balls, boolean pockets) {
        int best = 16384;
        for (Body probe = list; probe != null; probe = probe.next) {
            PhysicsBody p = probe.physics;
            if (p == null || p.probing == 0) {
                continue;
            }
            for (Body other = list; other != null; other = other.next) {
                if (other == probe || other.removed) {
                    continue;
                }
                int t = -1;
                if (other.kind == 1 && other.physics != null) {
                    if (balls) {
                        t = touchTime(p.x - other.x, p.y - other.y, p.velocity[0], p.velocity[1], RADIUS << 1);
                    }
                } else if (other.kind == 2) {
                    if (pockets) {
                        t = touchTime(p.x - other.x, p.y - other.y, p.velocity[0], p.velocity[1], POCKET_RADIUS);
                    }
                } else if (cushions) {
                    t = cushionTime(other, p.x, p.y, p.velocity[0], p.velocity[1]);
                }
                if (t >= 0 && t < best) {
                    best = t;
                }
            }
        }
        return (int) ((long) best * range >> 14);
    }

    /**
     * The speed (14-bit fraction of full power) a ball must leave with to still have value after
     * rolling length; above 2.0 the shot cannot be made.
     */
    static final int limit(int value, int length) {
        long extra = ((long) (FRICTION << 1) * length << 28) / ((long) FULL_STEP * FULL_STEP);
        return (int) sqrt((long) value * value + extra);
    }

    /**
     * True when the body, at its table place, overlaps a ball in play.
     */
    static final boolean stepBody(Body body) {
        for (Body other = world; other != null; other = other.next) {
            if (other != body && other.kind == 1 && !other.removed && other.physics != null
                    && length(body.x - other.x, body.y - other.y) < RADIUS << 1) {
                return true;
            }
        }
        return false;
    }

    // the world is the canvas's body list; head its first ball
    static final void rebuildList() {
        world = GameCanvas2.headerBody;
        rollSeed = world;
        head = null;
        for (Body body = world; body != null; body = body.next) {
            if (head == null && body.kind == 1) {
                head = body;
            }
            body.position[0] = body.x;
            body.position[1] = body.y;
        }
    }

    /**
     * Returns best unless a shorter path from body to target is found: the distance the ball
     * rolls along its direction from its table place before it touches target, when target is
     * the first ball in its way. It walks the canvas's list itself: world is made only once the aim
     * line is drawn or a shot played.
     */
    static final int pathLength(int best, PhysicsBody body, Body target) {
        Body self = null;
        for (Body b = GameCanvas2.headerBody; b != null; b = b.next) {
            if (b.physics == body) {
                self = b;
            }
        }
        if (self == null) {
            return best;
        }
        // 512 pixels, past any ball on the table
        int vx = body.direction[0] << 9;
        int vy = body.direction[1] << 9;
        int first = -1;
        Body firstBody = null;
        for (Body b = GameCanvas2.headerBody; b != null; b = b.next) {
            if (b == self || b.kind != 1 || b.removed || b.physics == null) {
                continue;
            }
            int t = touchTime(self.x - b.x, self.y - b.y, vx, vy, RADIUS << 1);
            if (t >= 0 && (first < 0 || t < first)) {
                first = t;
                firstBody = b;
            }
        }
        if (firstBody != target) {
            return best;
        }
        int distance = (int) ((long) first << 9);
        return distance < best ? distance : best;
    }

    static final void clearAll() {
        prepare();
        again = 0;
    }

    // the balls and obstacles of the list, for the steps of one simulate call
    private static final void collect(Body list) {
        ballCount = 0;
        obstacleCount = 0;
        for (Body body = list; body != null; body = body.next) {
            if (body.kind == 1 && body.physics != null) {
                if (ballCount < balls.length) {
                    balls[ballCount++] = body;
                }
            } else if ((body.kind & (2 | 8 | 16 | 32 | 64)) != 0 && obstacleCount < obstacles.length) {
                obstacles[obstacleCount++] = body;
            }
        }
    }

    /**
     * One step; false when no ball moves. A ball that was just given a speed (applyImpulse)
     * starts here: the velocity it was given is its spin, passed on at its first ball contact.
     */
    private static final boolean step(boolean predict) {
        boolean moving = false;
        for (int i = 0; i < ballCount; i++) {
            PhysicsBody p = balls[i].physics;
            if (p.removed) {
                continue;
            }
            if (p.settled && p.speed != 0) {
                p.launch(predict);
                balls[i].settled = predict && balls[i].settled;
            }
            if (!p.settled) {
                moving = true;
            }
        }
        if (!moving) {
            return false;
        }
        // the rest of the step, 16384 for the whole; each pass moves to the next contact
        int left = 16384;
        for (int pass = 0; pass < 16 && left > 0; pass++) {
            int first = left + 1;
            Body hitter = null;
            Body other = null;
            for (int i = 0; i < ballCount; i++) {
                PhysicsBody p = balls[i].physics;
                if (p.removed || p.settled) {
                    continue;
                }
                for (int j = 0; j < obstacleCount; j++) {
                    Body o = obstacles[j];
                    int t = o.kind == 2
                            ? touchTime(p.x - o.x, p.y - o.y, p.velocity[0], p.velocity[1], POCKET_RADIUS)
                            : cushionTime(o, p.x, p.y, p.velocity[0], p.velocity[1]);
                    if (t >= 0 && t < first) {
                        first = t;
                        hitter = balls[i];
                        other = o;
                    }
                }
                if (p.lift > 0) {
                    continue;
                }
                for (int j = 0; j < ballCount; j++) {
                    PhysicsBody q = balls[j].physics;
                    if (j == i || q.removed || q.lift > 0 || (!q.settled && j < i)) {
                        continue;
                    }
                    int t = touchTime(p.x - q.x, p.y - q.y, p.velocity[0] - q.velocity[0], p.velocity[1] - q.velocity[1],
                            RADIUS << 1);
                    if (t >= 0 && t < first) {
                        first = t;
                        hitter = balls[i];
                        other = balls[j];
                    }
                }
            }
            if (hitter == null) {
                first = left;
            }
            for (int i = 0; i < ballCount; i++) {
                PhysicsBody p = balls[i].physics;
                if (!p.removed && !p.settled) {
                    p.x += (int) ((long) p.velocity[0] * first >> 14);
                    p.y += (int) ((long) p.velocity[1] * first >> 14);
                }
            }
            left -= first;
            if (hitter == null) {
                break;
            }
            if (other.kind == 1) {
                // other is the ball struck, by the one that runs into it
                if (!other.physics.settled && approach(other.physics, hitter.physics) > approach(hitter.physics, other.physics)) {
                    Body swap = hitter;
                    hitter = other;
                    other = swap;
                }
                collide(hitter.physics, other.physics, predict);
                // both table objects now wait for their balls to rest again
                hitter.settled = predict && hitter.settled;
                other.settled = predict && other.settled;
                if (!predict) {
                    // a contact of two balls reaches the canvas as the struck one's
                    GameCanvas2.onCollision(other, hitter);
                }
            } else if (other.kind == 2) {
                hitter.owner = other;
                hitter.physics.setPosition(other.x, other.y);
                hitter.physics.removed = true;
                hitter.physics.stop();
            } else {
                bounce(hitter.physics, other.kind);
            }
            if (lastHit == null) {
                lastHit = other;
                hitBody = other.physics;
            }
            if (predict) {
                return true;
            }
            if (other.kind != 1) {
                GameCanvas2.onCollision(hitter, other);
            }
        }
        if (!predict) {
            for (int i = 0; i < ballCount; i++) {
                PhysicsBody p = balls[i].physics;
                if (!p.removed && !p.settled) {
                    p.roll();
                }
            }
        }
        return true;
    }

    // how fast a runs toward b, along the line between them
    private static final long approach(PhysicsBody a, PhysicsBody b) {
        return (long) a.velocity[0] * (b.x - a.x) + (long) a.velocity[1] * (b.y - a.y);
    }

    /**
     * Two balls of equal weight touching: they swap the parts of their velocities along the line
     * between them, losing a sixteenth. A ball with spin takes it on at its first contact.
     */
    private static final void collide(PhysicsBody a, PhysicsBody b, boolean predict) {
        long nx = b.x - a.x;
        long ny = b.y - a.y;
        long distanceSq = nx * nx + ny * ny;
        if (distanceSq == 0) {
            return;
        }
        long relative = (a.velocity[0] - b.velocity[0]) * nx + (a.velocity[1] - b.velocity[1]) * ny;
        if (relative > 0) {
            // 31 / 32 = (1 + 15 / 16) / 2
            int dx = (int) (relative * 31 / 32 * nx / distanceSq);
            int dy = (int) (relative * 31 / 32 * ny / distanceSq);
            a.velocity[0] -= dx;
            a.velocity[1] -= dy;
            b.velocity[0] += dx;
            b.velocity[1] += dy;
        }
        a.takeSpin();
        b.takeSpin();
        a.update(predict);
        b.update(predict);
    }

    /**
     * Off a cushion: the part across it turns back at four fifths; side spin pushes the part
     * along it and is half used up.
     */
    private static final void bounce(PhysicsBody p, int kind) {
        int across = (kind & (8 | 16)) != 0 ? 0 : 1;
        int along = 1 - across;
        int in = Math.abs(p.velocity[across]);
        p.velocity[across] = (kind & (8 | 64)) != 0 ? in * 4 / 5 : -in * 4 / 5;
        p.velocity[along] += (int) ((long) in * p.spin >> 15);
        p.spin >>= 1;
        p.update(false);
    }

    /**
     * When a ball at offset (dx, dy) from another, moving by (vx, vy) relative to it in a whole
     * step, first comes within distance: 0 to 16384 of the step, or -1 when it does not this step
     * or moves away. Worked in 1/256 pixels.
     */
    static final int touchTime(int dx, int dy, int vx, int vy, int distance) {
        long px = dx >> 6;
        long py = dy >> 6;
        long wx = vx >> 6;
        long wy = vy >> 6;
        long d = distance >> 6;
        long b = px * wx + py * wy;
        if (b >= 0) {
            return -1;
        }
        long c = px * px + py * py - d * d;
        if (c <= 0) {
            return 0;
        }
        long a = wx * wx + wy * wy;
        long disc = b * b - a * c;
        if (a == 0 || disc < 0) {
            return -1;
        }
        long t = ((-b - sqrt(disc)) << 14) / a;
        return t > 16384 ? -1 : (int) t;
    }

    /**
     * When a ball at (x, y) moving by (vx, vy) a step reaches the cushion, as touchTime does.
     */
    private static final int cushionTime(Body cushion, int x, int y, int vx, int vy) {
        int gap;
        int v;
        switch (cushion.kind) {
            case 8:
                gap = x - (cushion.x + RADIUS);
                v = -vx;
                break;
            case 16:
                gap = cushion.x - RADIUS - x;
                v = vx;
                break;
            case 32:
                gap = cushion.y - RADIUS - y;
                v = vy;
                break;
            case 64:
                gap = y - (cushion.y + RADIUS);
                v = -vy;
                break;
            default:
                return -1;
        }
        if (v <= 0) {
            return -1;
        }
        if (gap <= 0) {
            return 0;
        }
        long t = ((long) gap << 14) / v;
        return t > 16384 ? -1 : (int) t;
    }

    static final int length(int x, int y) {
        return (int) sqrt((long) x * x + (long) y * y);
    }

    static final long sqrt(long value) {
        if (value <= 0) {
            return 0;
        }
        long root = value;
        long next = (root + 1) >> 1;
        while (next < root) {
            root = next;
            next = (root + value / root) >> 1;
        }
        return root;
    }
}
