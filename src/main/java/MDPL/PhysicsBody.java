package MDPL;

/**
 * Physics body of a table object: position and motion in 14-bit fixed point (y grows upward),
 * the aim direction and the spin, lift and forces of a shot.
 *
 * A rolling ball moves by velocity each step; speed is its length shifted up by
 * Body.SPEED_SHIFT and direction its unit vector. Before the first step of a shot the velocity
 * holds the spin applyImpulse gave (follow or draw along the aim); the first step keeps it in
 * state, taken on at the ball's first contact with another ball, and fades it as the ball rolls.
 * spin is side spin, pushing the ball along a cushion it meets. While lift lasts the ball flies
 * over the other balls, lift falling by an eighth of liftStep each step.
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

    // at rest, with no spin or lift left
    final void stop() {
        settled = true;
        speed = 0;
        velocity[0] = 0;
        velocity[1] = 0;
        state[0] = 0;
        state[1] = 0;
        spin = 0;
        lift = 0;
        liftStep = 0;
        forceX = 0;
        forceY = 0;
    }

    // the shot begins: speed along direction; the aim line's prediction takes no spin or lift
    final void launch(boolean predict) {
        if (predict) {
            state[0] = 0;
            state[1] = 0;
            spin = 0;
            lift = 0;
        } else {
            state[0] = velocity[0] >> Body.SPEED_SHIFT;
            state[1] = velocity[1] >> Body.SPEED_SHIFT;
        }
        velocity[0] = (int) ((long) direction[0] * speed >> 14 + Body.SPEED_SHIFT);
        velocity[1] = (int) ((long) direction[1] * speed >> 14 + Body.SPEED_SHIFT);
        settled = false;
    }

    // follow or draw: the spin left becomes motion
    final void takeSpin() {
        velocity[0] += state[0];
        velocity[1] += state[1];
        state[0] = 0;
        state[1] = 0;
    }

    // speed and direction after the velocity changed
    final void update(boolean predict) {
        int length = Body.length(velocity[0], velocity[1]);
        speed = length << Body.SPEED_SHIFT;
        if (length != 0) {
            direction[0] = (int) (((long) velocity[0] << 14) / length);
            direction[1] = (int) (((long) velocity[1] << 14) / length);
        }
        if (!predict) {
            settled = false;
        }
    }

    // the end of a step: friction, the spin fading, the ball coming down
    final void roll() {
        int length = Body.length(velocity[0], velocity[1]);
        if (length <= Body.FRICTION) {
            stop();
            return;
        }
        velocity[0] = (int) ((long) velocity[0] * (length - Body.FRICTION) / length);
        velocity[1] = (int) ((long) velocity[1] * (length - Body.FRICTION) / length);
        state[0] -= state[0] >> 5;
        state[1] -= state[1] >> 5;
        if (lift > 0) {
            lift -= (liftStep >> 3) + 1;
            if (lift < 0) {
                lift = 0;
            }
        }
        update(false);
    }
}
