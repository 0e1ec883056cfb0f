package BRBO;

import javax.microedition.lcdui.Graphics;

/**
 * One burst of sparks on the results screen (statsScreen). Positions and speeds are in quarter
 * pixels, so a spawn at x 151..601 bursts between x 37 and 150. The burst's centre shows the
 * animation in slot index of sprites[1].
 */
public final class FontTable {
   static final int SPARKS = 8;
   static final int LIFE = 20;
   public boolean finished = true;
   int color;
   int slot;
   int originX;
   int originY;
   int age;
   int[] sparkX = new int[SPARKS];
   int[] sparkY = new int[SPARKS];
   int[] speedX = new int[SPARKS];
   int[] speedY = new int[SPARKS];

   /**
    * colour picks a world's chart colour (0 to 3), and index the animation slot.
    */
   public FontTable(int colour, int index) {
      color = LevelActions.chartColors[colour << 1];
      slot = index;
   }

   /**
    * A large burst throws its sparks twice as fast.
    */
   public final void spawn(int x, int y, boolean large) {
      int speed = large ? 16 : 8;
      originX = x;
      originY = y;

      for(int spark = 0; spark < SPARKS; ++spark) {
         int angle = spark * 360 / SPARKS;
         sparkX[spark] = x;
         sparkY[spark] = y;
         speedX[spark] = speed * BrainCanvas.sinCos(1, angle) >> 10;
         speedY[spark] = speed * BrainCanvas.sinCos(0, angle) >> 10;
      }

      age = 0;
      finished = false;
   }

   public final void update() {
      if (!finished) {
         for(int spark = 0; spark < SPARKS; ++spark) {
            sparkX[spark] += speedX[spark];
            sparkY[spark] += speedY[spark];
            // gravity
            ++speedY[spark];
         }

         if (++age >= LIFE) {
            finished = true;
         }
      }

   }

   public final void draw(Graphics g) {
      if (!finished) {
         BrainCanvas.sprites[1].drawAnimFrame(g, slot, originX >> 2, originY >> 2, 0, 0, 0);
         g.setColor(color);

         for(int spark = 0; spark < SPARKS; ++spark) {
            g.fillRect((sparkX[spark] >> 2) - 1, (sparkY[spark] >> 2) - 1, 2, 2);
         }
      }

   }
}
