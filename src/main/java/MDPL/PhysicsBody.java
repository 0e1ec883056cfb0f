package MDPL;

/**
 * Physics body of a table object: position and motion in 14-bit fixed point (y grows upward),
 * the aim direction and the spin, lift and forces of a shot.
 */
class PhysicsBody {
    int x;
    int y;
    boolean settled;
    boolean removed;
    int category;
    Sprite sprite;
    int[] velocity = new int[2];
    int[] direction = new int[2];
    int[] state = new int[2];
    int speed;
    int spin;
    int lift;
    int liftStep;
    int forceX;
    int forceY;
    int probing;

    final boolean isMoving() {
        return speed != 0;
    }

    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
