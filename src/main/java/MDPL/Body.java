package MDPL;

/**
 * Table object: a ball, pocket, cushion, the cue or a display-only object, linked through next.
 * Balls are numbered 0 to 15 and come first in the list. kind: 1 ball, 2 pocket, 8, 16, 32 and
 * 64 cushions, 128 and 256 others. Positions are 14-bit fixed point. The statics are the
 * world the physics steps; contacts reach GameCanvas2.onCollision(hitter, target).
 */
class Body {
    static Body world;
    static Body head;
    static Body idleBody;
    static Body lastHit;
    static PhysicsBody hitBody;
    static int again;
    static int rollSeed;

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
    int[] position;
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

    final void reset() {
    }

    final void settle() {
        settled = true;
    }

    final void syncWith(PhysicsBody body) {
        x = body.x;
        y = body.y;
    }

    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    final void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    final void applyVelocity(int vx, int vy) {
    }

    final void refresh() {
    }

    /**
     * Steps the world within budget; returns the budget left, negative when it ran out.
     */
    static final int simulate(Body world, int budget, boolean record) {
        return budget;
    }

    static final void prepare() {
    }

    static final int randomRoll(int seed, int range, boolean first, boolean second, boolean third) {
        return 0;
    }

    static final int limit(int value, int length) {
        return value;
    }

    static final boolean stepBody(Body body) {
        return false;
    }

    static final void rebuildList() {
    }

    /**
     * Returns best unless a shorter path from body to target is found.
     */
    static final int pathLength(int best, PhysicsBody body, Body target) {
        return best;
    }

    static final void clearAll() {
    }
}
