package BRBO;

import static BRBO.BrainCanvas.*;

/**
 * The twelve mini-games, states 14 + world * 3 + mode, named by strings[0..11]. For now each one
 * only runs the round: the countdown, then the timer, and when the timer ends the result is kept
 * and the next queued state runs.
 */
public final class ScreenActions {

   static final void playRound(int phase) {
      if (phase == 0) {
         BrainCanvas.startRound();
      }

      if (phase == 1) {
         // startRound freezes the timer until the countdown has run out.
         if (timerFrozen) {
            BrainCanvas.updateCountdown();
         } else if (BrainCanvas.updatePhase()) {
            BrainCanvas.saveRoundResult();
            BrainCanvas.hasPending();
         }
      }

      if (phase == 2) {
         BrainCanvas.drawHeader(graphics, strings[0 + queue[queueHead] - 14]);
         BrainCanvas.drawLives();
         if (timerFrozen) {
            BrainCanvas.drawCountdown(countdown);
         }
      }

   }

   public static final void handleState14(int phase) {
      playRound(phase);
   }

   public static final void handleState15(int phase) {
      playRound(phase);
   }

   public static final void handleState16(int phase) {
      playRound(phase);
   }

   public static final void handleState17(int phase) {
      playRound(phase);
   }

   public static final void handleState18(int phase) {
      playRound(phase);
   }

   public static final void handleState19(int phase) {
      playRound(phase);
   }

   public static final void handleState20(int phase) {
      playRound(phase);
   }

   public static final void handleState21(int phase) {
      playRound(phase);
   }

   public static final void handleState22(int phase) {
      playRound(phase);
   }

   public static final void handleState23(int phase) {
      playRound(phase);
   }

   public static final void handleState24(int phase) {
      playRound(phase);
   }

   public static final void handleState25(int phase) {
      playRound(phase);
   }
}
