package BRBO;

import static BRBO.BrainCanvas.*;

/**
 * The twelve mini-games, states 14 + world * 3 + mode, named by strings[0..11]. Each one runs on
 * the round: the tips (unless saveData[443] skips them), the countdown, then one question after
 * another until the timer ends, when the result is kept and the next queued state runs.
 * pendingView is the step: 0 tips, 1 countdown, 2 a new question, 3 the question waits for its
 * answer, 4 the answer's feedback, 5 time is up.
 */
public final class ScreenActions {
   /**
    * What scores in the question shown: the index of a choice (a cell, a row, a cup, a side) or,
    * in state 17, the number to type.
    */
   public static int answer;
   /** Whether the last answer scored, for drawFeedback. */
   public static boolean lastCorrect;
   /** Positions 0..11 of the clock's three choices: hour at 2 * i, minute at 2 * i + 1. */
   static final int[] clockChoices = new int[6];
   /** Characters of the operators in states 17 and 18. */
   static final String[] operators = new String[]{"+", "-", "x"};

   /**
    * The round around each game: phase 0 starts it, phase 1 runs the tips, the countdown, the
    * timer, the feedback and the end; the game's own code follows it in views 2 and 3.
    */
   static final void playRound(int phase) {
      if (phase == 0) {
         vars = new int[128];
         // Grids of tiles and sequences; buildPuzzle uses cells 52 to 67 as scratch space.
         rawInts = new int[72];
         BrainCanvas.startRound();
         cursorPos = -1;
         pauseMode = 0;
         BrainCanvas.showTipOrSkip(1, 0);
      }

      if (phase == 1) {
         switch(pendingView) {
         case 0:
            BrainCanvas.tickScreen();
            if ((keyPressedFlags | keyRepeatFlags) != 0) {
               BrainCanvas.hideMessage();
               BrainCanvas.setSoftKeys(-5, -1);
               pendingView = 1;
            }
            break;
         case 1:
            // Soft key 2 pauses the countdown; the timer is frozen, so a hidden screen does not.
            pauseMode = 1;
            BrainCanvas.updateRound();
            if (BrainCanvas.updateCountdown()) {
               pauseMode = 2;
               pendingView = 2;
            }
            break;
         case 5:
            if (BrainCanvas.waitForKey()) {
               BrainCanvas.hasPending();
            }
            break;
         default:
            BrainCanvas.updateRound();
            if (BrainCanvas.updatePhase()) {
               // Kept at once: past the trial's minute of play the run loop ends on the next frame.
               BrainCanvas.saveRoundResult();
               pauseMode = 0;
               idleTime = 0;
               pendingView = 5;
            } else if (pendingView == 3) {
               // '#' scores a wrong answer and shows it, '*' a right one and keeps the question.
               BrainCanvas.handleCheatKeys(3);
               if (pendingView == 4) {
                  lastCorrect = false;
               }
            } else if (pendingView == 4 && BrainCanvas.waitForKey()) {
               pendingView = 2;
            }
         }
      }

      if (phase == 3) {
         pauseMode = 0;
      }

   }

   /** The question is on screen: its answer timer starts and keys answer it from the next frame. */
   static final void ask() {
      answerTime = 0;
      cursorPos = -1;
      vars[0] = 0;
      pendingView = 3;
   }

   /** Shows the feedback of an answer that registerAnswer (or isSelected) has scored. */
   static final void answered(boolean correct) {
      lastCorrect = correct;
      pendingView = 4;
   }

   static final void score(boolean correct) {
      BrainCanvas.registerAnswer(correct);
      answered(correct);
   }

   /** Moves the cursor over count choices (orientation 0 left-right, 1 up-down); select scores. */
   static final void choose(int orientation, int count) {
      BrainCanvas.handleMenuInput(orientation, count);
      if ((keyPressedFlags & 0x40020) != 0) {
         answered(BrainCanvas.isSelected(answer));
      }
   }

   /** A cursor over a grid of side size: left and right step through the cells, up and down rows. */
   static final void chooseCell(int size) {
      BrainCanvas.handleMenuInput(0, size * size);
      if ((keyPressedFlags & 0x4004) != 0) {
         cursorPos = (cursorPos + size * size - size) % (size * size);
      } else if ((keyPressedFlags & 0x20100) != 0) {
         cursorPos = (cursorPos + size) % (size * size);
      }
      if ((keyPressedFlags & 0x40020) != 0) {
         answered(BrainCanvas.isSelected(answer));
      }
   }

   /**
    * Phase 2 under the board: the world's screen, the game's name, the timer and the level.
    * Returns whether the board shows.
    */
   static final boolean drawRound() {
      if (pendingView == 0 && gameMode == 0) {
         // The daily test shows the game's description on the whole screen.
         BrainCanvas.drawTips(false);
         return false;
      }
      BrainCanvas.drawHeader(graphics, strings[0 + queue[queueHead] - 14]);
      BrainCanvas.drawTimeLeft();
      BrainCanvas.drawHud();
      return pendingView >= 3;
   }

   /** Phase 2 over the board: the tips, the countdown, the feedback or the end of the time. */
   static final void drawOverlay() {
      switch(pendingView) {
      case 0:
         if (gameMode != 0) {
            BrainCanvas.drawTips(false);
         }
         break;
      case 1:
         BrainCanvas.drawCountdown(countdown);
         break;
      case 4:
         BrainCanvas.drawFeedback(lastCorrect);
         break;
      case 5:
         BrainCanvas.drawCenteredMessage();
         break;
      default:
         break;
      }
   }

   static final void drawCursor(int x, int y, int w, int h) {
      graphics.setColor(BrainCanvas.blendColor(16089387, 16777215));
      graphics.drawRect(x, y, w, h);
      graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
   }

   /** A grid of TILES' tiles, cells 20 px apart; the cursor frames cell cursorPos when shown. */
   static final void drawTiles(int base, int x, int y, boolean cursorShown) {
      for(int cell = 0; cell < vars[102] * vars[102]; ++cell) {
         int cellX = x + cell % vars[102] * 20;
         int cellY = y + cell / vars[102] * 20;
         sprites[0].drawFrame(graphics, BrainCanvas.colorOf(rawInts[base + cell]) * 6 + BrainCanvas.shapeOf(rawInts[base + cell]), cellX + 10, cellY + 10, 0, 0, 0);
         if (cursorShown && cell == cursorPos) {
            drawCursor(cellX, cellY, 19, 19);
         }
      }
   }

   /**
    * A sum of two operands for states 17 and 18: operands at vars[base] and vars[base + 1],
    * operator at vars[base + 2]. Returns its value.
    */
   static final int makeSum(int base) {
      // Additions below fill 34, subtractions too from 34, products too from 68.
      vars[base + 2] = BrainCanvas.randomRange(0, fillLevel / 34);
      if (vars[base + 2] == 2) {
         vars[base] = BrainCanvas.randomRange(2, 9);
         vars[base + 1] = BrainCanvas.randomRange(2, 9);
         return vars[base] * vars[base + 1];
      }
      vars[base] = BrainCanvas.randomRange(1, 9 + fillLevel / 2);
      vars[base + 1] = BrainCanvas.randomRange(1, 9 + fillLevel / 2);
      if (vars[base + 2] == 1) {
         if (vars[base] < vars[base + 1]) {
            BrainCanvas.swapEntries(vars, base, base + 1);
         }
         return vars[base] - vars[base + 1];
      }
      return vars[base] + vars[base + 1];
   }

   static final String sumText(int base) {
      return vars[base] + " " + operators[vars[base + 2]] + " " + vars[base + 1];
   }

   /**
    * BALANCE: two or three balances, each weighing one object against up to three of lighter
    * kinds; choose the heaviest kind from the row below. vars[1] is the object set and
    * vars[12 + k] the frame of kind k (drawn as vars[12 + k] + vars[1] * 4); balance b holds kind
    * vars[60 + b] alone against vars[40 + b] objects, whose kinds vars[30 + b] packs as drawStack
    * reads them (kind + 1 in three bits each, from bit 6 down), and vars[56 + b] is 1 when the
    * heavy side is on the right. drawStack takes vars[46] and vars[51..55].
    */
   public static final void handleState14(int phase) {
      playRound(phase);
      if (phase == 1 && pendingView == 2) {
         vars[1] = fillLevel / 34;
         vars[10] = fillLevel < 50 ? 3 : 4;
         BrainCanvas.shuffleIndices(4);
         for(int kind = 0; kind < 4; ++kind) {
            vars[12 + kind] = shuffleBuf[kind];
         }
         // ranks[r] is the kind of weight rank r, the heaviest last.
         BrainCanvas.shuffleIndices(vars[10]);
         int[] ranks = new int[4];
         System.arraycopy(shuffleBuf, 0, ranks, 0, vars[10]);
         answer = ranks[vars[10] - 1];
         // Balance b weighs rank r + 1 against rank r and any ranks up to r, r = shuffleBuf[b], so
         // their order tells nothing.
         BrainCanvas.shuffleIndices(vars[10] - 1);
         for(int b = 0; b < vars[10] - 1; ++b) {
            vars[40 + b] = BrainCanvas.randomRange(1, 1 + fillLevel / 34);
            vars[30 + b] = 0;
            for(int i = 0; i < vars[40 + b]; ++i) {
               vars[30 + b] |= ranks[i == 0 ? shuffleBuf[b] : BrainCanvas.randomRange(0, shuffleBuf[b])] + 1 << 6 - 3 * i;
            }
            vars[56 + b] = BrainCanvas.randomRange(0, 1);
            vars[60 + b] = ranks[shuffleBuf[b] + 1];
         }
         ask();
      } else if (phase == 1 && pendingView == 3) {
         choose(0, vars[10]);
      }

      if (phase == 2) {
         if (drawRound()) {
            for(int b = 0; b < vars[10] - 1; ++b) {
               int y = 62 + b * 48;
               // The heavy side sits 6 px low.
               int tilt = vars[56 + b] == 1 ? 6 : -6;
               graphics.setColor(0);
               graphics.fillTriangle(88, y, 82, y + 10, 94, y + 10);
               graphics.drawLine(48, y - tilt, 128, y + tilt);
               graphics.drawLine(28, y - tilt, 68, y - tilt);
               graphics.drawLine(108, y + tilt, 148, y + tilt);
               for(int side = 0; side < 2; ++side) {
                  boolean heavy = side == vars[56 + b];
                  vars[53] = heavy ? 1 : vars[40 + b];
                  vars[54] = side == 0 ? 48 : 128;
                  vars[55] = side == 0 ? y - tilt : y + tilt;
                  vars[46] = heavy ? vars[60 + b] + 1 << 6 : vars[30 + b];
                  BrainCanvas.drawStack(6);
               }
            }
            for(int kind = 0; kind < vars[10]; ++kind) {
               int x = 88 + (2 * kind - vars[10] + 1) * 18;
               sprites[0].drawFrame(graphics, vars[12 + kind] + vars[1] * 4, x, 200, 0, 0, 0);
               if (kind == cursorPos) {
                  drawCursor(x - 16, 186, 31, 29);
               }
            }
         }
         drawOverlay();
      }

   }

   /**
    * MYSTERY: a picture under a grid of 16 covers that open one by one in shuffled order; choose
    * which of three pictures it is. vars[2 + i] is the frame and vars[6 + i] the palette of
    * choice i, vars[5] and vars[9] those of the picture, vars[12 + c] the order of the covers and
    * vars[1] the milliseconds a cover takes.
    */
   public static final void handleState15(int phase) {
      playRound(phase);
      if (phase == 1 && pendingView == 2) {
         BrainCanvas.shuffleIndices(6);
         for(int i = 0; i < 3; ++i) {
            vars[2 + i] = shuffleBuf[i];
            vars[6 + i] = BrainCanvas.randomRange(0, 4);
         }
         answer = BrainCanvas.randomRange(0, 2);
         vars[5] = vars[2 + answer];
         vars[9] = vars[6 + answer];
         BrainCanvas.shuffleIndices(16);
         for(int c = 0; c < 16; ++c) {
            vars[12 + c] = shuffleBuf[c];
         }
         vars[1] = 300 + fillLevel * 4;
         ask();
      } else if (phase == 1 && pendingView == 3) {
         vars[0] = (int)(vars[0] + frameDelta);
         choose(0, 3);
      }

      if (phase == 2) {
         if (drawRound()) {
            BrainCanvas.drawPanel(48, 36, 80, 80);
            sprites[0].setPalette(vars[9]);
            sprites[0].drawFrame(graphics, vars[5], 88, 76, 0, 0, 0);
            graphics.setColor(frameColor);
            // The covers open one by one while the question waits, and all at once when it is
            // answered.
            int open = pendingView == 3 ? vars[0] / vars[1] : 16;
            for(int c = open; c < 16; ++c) {
               graphics.fillRect(56 + vars[12 + c] % 4 * 16, 44 + vars[12 + c] / 4 * 16, 16, 16);
            }
            for(int i = 0; i < 3; ++i) {
               sprites[0].setPalette(vars[6 + i]);
               sprites[0].drawFrame(graphics, vars[2 + i], 44 + i * 44, 140, 0, 0, 0);
               if (i == cursorPos) {
                  drawCursor(44 + i * 44 - 20, 120, 39, 39);
               }
            }
         }
         drawOverlay();
      }

   }

   /**
    * PRINT_PRESS: a stamp above, and the prints below; choose the one it makes, which is its
    * mirror image. vars[1] is the stamp's frame, vars[10] the number of prints and vars[2 + i]
    * the flips of print i.
    */
   public static final void handleState16(int phase) {
      playRound(phase);
      if (phase == 1 && pendingView == 2) {
         vars[1] = BrainCanvas.randomRange(0, 7);
         vars[10] = fillLevel < 50 ? 3 : 4;
         answer = BrainCanvas.randomRange(0, vars[10] - 1);
         // The right print is the stamp mirrored left to right (flip 1); the others show it as it
         // is (0), upside down (2) or turned round (3).
         BrainCanvas.shuffleIndices(3);
         int next = 0;
         for(int i = 0; i < vars[10]; ++i) {
            if (i == answer) {
               vars[2 + i] = 1;
            } else {
               vars[2 + i] = shuffleBuf[next] == 0 ? 0 : shuffleBuf[next] + 1;
               ++next;
            }
         }
         ask();
      } else if (phase == 1 && pendingView == 3) {
         choose(0, vars[10]);
      }

      if (phase == 2) {
         if (drawRound()) {
            BrainCanvas.drawPanel(58, 32, 60, 60);
            sprites[0].setPalette(0);
            sprites[0].drawFrame(graphics, vars[1], 88, 62, 0, 0, 0);
            sprites[0].setPalette(1);
            for(int i = 0; i < vars[10]; ++i) {
               int x = 88 + (2 * i - vars[10] + 1) * 21;
               BrainCanvas.drawPanel(x - 19, 116, 38, 38);
               sprites[0].drawFrame(graphics, vars[1], x, 135, vars[2 + i], 0, 0);
               if (i == cursorPos) {
                  drawCursor(x - 21, 114, 41, 41);
               }
            }
         }
         drawOverlay();
      }

   }

   /**
    * A sum to work out; the result is typed with the digit keys and is checked as soon as it has
    * as many digits as the answer. vars[2..4] hold the sum and vars[5] the digits typed.
    */
   public static final void handleState17(int phase) {
      playRound(phase);
      if (phase == 1 && pendingView == 2) {
         answer = makeSum(2);
         BrainCanvas.rememberDigit(0);
         vars[5] = 0;
         ask();
      } else if (phase == 1 && pendingView == 3 && BrainCanvas.readKeyDigit(1000) >= 0) {
         ++vars[5];
         if (vars[5] >= ("" + answer).length()) {
            score(typedNumber == answer);
         }
      }

      if (phase == 2) {
         if (drawRound()) {
            BrainCanvas.drawPanel(8, 60, 160, 90);
            images[2].setPalette(1);
            images[2].drawString(graphics, sumText(2) + " =", 88, 80, 17);
            images[2].setPalette(3);
            images[2].drawString(graphics, vars[5] > 0 ? "" + typedNumber : "?", 88, 115, 17);
         }
         drawOverlay();
      }

   }

   /**
    * Two sums, left and right; left or right picks the greater one. The bar below counts the
    * right and wrong answers. vars[2..4] hold the left sum and vars[6..8] the right one.
    */
   public static final void handleState18(int phase) {
      playRound(phase);
      if (phase == 1 && pendingView == 2) {
         int left = makeSum(2);
         int right;
         do {
            right = makeSum(6);
         } while(right == left);
         answer = right > left ? 1 : 0;
         ask();
      } else if (phase == 1 && pendingView == 3) {
         if ((keyPressedFlags & 0x8010) != 0) {
            score(answer == 0);
         } else if ((keyPressedFlags & 0x10040) != 0) {
            score(answer == 1);
         }
      }

      if (phase == 2) {
         if (drawRound()) {
            BrainCanvas.drawPanel(4, 70, 82, 50);
            BrainCanvas.drawPanel(90, 70, 82, 50);
            images[3].setPalette(1);
            images[3].drawString(graphics, sumText(2), 45, 90, 17);
            images[3].drawString(graphics, sumText(6), 131, 90, 17);
            BrainCanvas.drawScoreBar(0, 170, correctCount, wrongCount, true);
         }
         drawOverlay();
      }

   }

   /**
    * CLOCK: a clock face and three times below; choose the time it shows, vars[1] and vars[2].
    * Hour and minute are positions 0..11, the minute one counting fives.
    */
   public static final void handleState19(int phase) {
      playRound(phase);
      if (phase == 1 && pendingView == 2) {
         int hour = BrainCanvas.randomRange(0, 11);
         // Up to fill 33 only the quarters are shown.
         int minute = fillLevel < 34 ? BrainCanvas.randomRange(0, 3) * 3 : BrainCanvas.randomRange(0, 11);
         answer = BrainCanvas.randomRange(0, 2);
         vars[1] = hour;
         vars[2] = minute;
         // The wrong times swap the hands, or move one of them.
         int[] wrong = new int[]{minute, hour, (hour + 1) % 12, minute, hour, (minute + 6) % 12};
         // Swapped hands show the same time when they point the same way; that one is left out.
         int next = hour == minute ? 2 : 0;
         for(int i = 0; i < 3; ++i) {
            if (i == answer) {
               clockChoices[2 * i] = hour;
               clockChoices[2 * i + 1] = minute;
               continue;
            }
            clockChoices[2 * i] = wrong[next];
            clockChoices[2 * i + 1] = wrong[next + 1];
            next += 2;
         }
         ask();
      } else if (phase == 1 && pendingView == 3) {
         choose(0, 3);
      }

      if (phase == 2) {
         if (drawRound()) {
            BrainCanvas.drawClock(88, 85, vars[1], vars[2], fillLevel);
            images[3].setPalette(1);
            for(int i = 0; i < 3; ++i) {
               int minutes = clockChoices[2 * i + 1] * 5;
               BrainCanvas.drawPanel(8 + i * 54, 150, 52, 24);
               images[3].drawString(graphics, (clockChoices[2 * i] == 0 ? 12 : clockChoices[2 * i]) + ":" + (minutes < 10 ? "0" : "") + minutes, 34 + i * 54, 156, 17);
               if (i == cursorPos) {
                  drawCursor(7 + i * 54, 149, 53, 25);
               }
            }
         }
         drawOverlay();
      }

   }

   /**
    * TRAVELLING: a traveller on a grid and the steps of his trip as arrows; choose the cell where
    * he ends. vars[2] is the starting cell, vars[3] the number of steps, vars[10 + s] step s
    * (0 up, 1 down, 2 right, 3 left: the frames of images[5]'s arrows) and vars[4] the side of
    * the grid.
    */
   public static final void handleState20(int phase) {
      playRound(phase);
      if (phase == 1 && pendingView == 2) {
         vars[4] = fillLevel < 50 ? 3 : 4;
         vars[2] = BrainCanvas.randomRange(0, vars[4] * vars[4] - 1);
         vars[3] = 2 + fillLevel / 20;
         answer = vars[2];
         for(int s = 0; s < vars[3]; ++s) {
            int step;
            int to;
            // A step that would leave the grid is drawn again.
            do {
               step = BrainCanvas.randomRange(0, 3);
               to = answer + (step == 0 ? -vars[4] : step == 1 ? vars[4] : step == 2 ? 1 : -1);
            } while(to < 0 || to >= vars[4] * vars[4] || step >= 2 && to / vars[4] != answer / vars[4]);
            vars[10 + s] = step;
            answer = to;
         }
         ask();
      } else if (phase == 1 && pendingView == 3) {
         chooseCell(vars[4]);
      }

      if (phase == 2) {
         if (drawRound()) {
            BrainCanvas.drawPanel(4, 26, 168, 28);
            for(int s = 0; s < vars[3]; ++s) {
               images[5].drawFrame(graphics, vars[10 + s], 88 + (2 * s - vars[3] + 1) * 9, 40, 0, 0, 0);
            }
            int x = 88 - vars[4] * 12;
            int y = 122 - vars[4] * 12;
            BrainCanvas.drawPanel(x - 4, y - 4, vars[4] * 24 + 8, vars[4] * 24 + 8);
            graphics.setColor(0);
            for(int line = 0; line <= vars[4]; ++line) {
               graphics.drawLine(x + line * 24, y, x + line * 24, y + vars[4] * 24);
               graphics.drawLine(x, y + line * 24, x + vars[4] * 24, y + line * 24);
            }
            sprites[0].setPalette(0);
            sprites[0].drawFrame(graphics, 0, x + vars[2] % vars[4] * 24 + 12, y + vars[2] / vars[4] * 24 + 12, 0, 0, 0);
            if (pendingView == 4) {
               sprites[0].setPalette(1);
               sprites[0].drawFrame(graphics, 0, x + answer % vars[4] * 24 + 12, y + answer / vars[4] * 24 + 12, 0, 0, 0);
            }
            if (cursorPos >= 0) {
               drawCursor(x + cursorPos % vars[4] * 24, y + cursorPos / vars[4] * 24, 24, 24);
            }
         }
         drawOverlay();
      }

   }

   /**
    * HOCUSPOCUS: a ball goes under one of three cups, the cups swap places, and the cup that
    * hides it is chosen once they stop. vars[1] is the time a swap takes, vars[3] the number of
    * swaps, vars[4] the ball's colour, and swap s exchanges places vars[10 + 2s] and vars[11 + 2s].
    * The ball shows for the first second; answers are taken from the end of the last swap.
    */
   public static final void handleState21(int phase) {
      playRound(phase);
      if (phase == 1 && pendingView == 2) {
         vars[1] = 600 - fillLevel * 4;
         vars[3] = 2 + fillLevel / 15;
         vars[4] = BrainCanvas.randomRange(0, 4);
         vars[2] = BrainCanvas.randomRange(0, 2);
         answer = vars[2];
         for(int s = 0; s < vars[3]; ++s) {
            BrainCanvas.shuffleIndices(3);
            vars[10 + 2 * s] = shuffleBuf[0];
            vars[11 + 2 * s] = shuffleBuf[1];
            if (answer == shuffleBuf[0]) {
               answer = shuffleBuf[1];
            } else if (answer == shuffleBuf[1]) {
               answer = shuffleBuf[0];
            }
         }
         ask();
         answerTime = -1;
      } else if (phase == 1 && pendingView == 3) {
         vars[0] = (int)(vars[0] + frameDelta);
         if (vars[0] >= 1000 + vars[3] * vars[1]) {
            if (answerTime < 0) {
               answerTime = 0;
            }
            choose(0, 3);
         }
      }

      if (phase == 2) {
         if (drawRound()) {
            sprites[0].setPalette(0);
            sprites[0].drawFrame(graphics, 1, 88, 80, 0, 0, 0);
            int swap = pendingView != 3 ? vars[3] : vars[0] < 1000 ? -1 : (vars[0] - 1000) / vars[1];
            for(int place = 0; place < 3; ++place) {
               int x = 44 + place * 44;
               int y = 140;
               if (swap >= 0 && swap < vars[3] && (place == vars[10 + 2 * swap] || place == vars[11 + 2 * swap])) {
                  // The two cups cross over in an arc, one above the other.
                  int other = place == vars[10 + 2 * swap] ? vars[11 + 2 * swap] : vars[10 + 2 * swap];
                  int t = vars[0] - 1000 - swap * vars[1];
                  x += (other - place) * 44 * t / vars[1];
                  y += (place < other ? -1 : 1) * 20 * t * (vars[1] - t) / (vars[1] * vars[1] / 4);
               }
               // The ball's cup stands raised before the swaps; after the answer the chosen one and
               // the ball's are.
               boolean raised = swap < 0 && place == vars[2] || pendingView == 4 && (place == cursorPos || place == answer);
               if (raised && place == (swap < 0 ? vars[2] : answer)) {
                  sprites[1].setPalette(vars[4]);
                  sprites[1].drawFrame(graphics, 0, x, y + 10, 0, 0, 0);
               }
               sprites[0].drawFrame(graphics, 0, x, raised ? y - 20 : y, 0, 0, 0);
               if (place == cursorPos && pendingView == 3) {
                  drawCursor(x - 20, y - 22, 39, 44);
               }
            }
         }
         drawOverlay();
      }

   }

   /**
    * ORDER: a row of tiles shows for a while, then three rows; choose the one in the same order.
    * The row is rawInts[0..7] and its two scrambled copies rawInts[8..15] and [16..23]; row r
    * shows the copy at vars[40 + r]. vars[1] is the level for buildSequence, vars[10] the number
    * of tiles, vars[32] the swaps in a copy, vars[33] the columns the three rows are turned by
    * (levelBands' last column), vars[30] the height of the highlighted row and vars[2] how long
    * the row shows.
    */
   public static final void handleState22(int phase) {
      playRound(phase);
      if (phase == 1 && pendingView == 2) {
         vars[1] = fillLevel;
         int band = 0;
         while(band < levelBands.length - 1 && levelBands[band + 1][0] <= fillLevel + 1) {
            ++band;
         }
         vars[10] = levelBands[band][1];
         vars[32] = levelBands[band][2];
         vars[33] = levelBands[band][3];
         BrainCanvas.buildSequence(rawInts, 0);
         BrainCanvas.scrambleSequence(rawInts, 0, 8, 16);
         BrainCanvas.shuffleIndices(3);
         for(int row = 0; row < 3; ++row) {
            vars[40 + row] = shuffleBuf[row] * 8;
            if (shuffleBuf[row] == 0) {
               answer = row;
            }
         }
         vars[2] = 1000 + vars[10] * 300;
         ask();
         answerTime = -1;
      } else if (phase == 1 && pendingView == 3) {
         vars[0] = (int)(vars[0] + frameDelta);
         if (vars[0] >= vars[2]) {
            if (answerTime < 0) {
               answerTime = 0;
            }
            choose(1, 3);
         }
      }

      if (phase == 2) {
         if (drawRound()) {
            if (pendingView == 3 && vars[0] < vars[2]) {
               vars[30] = -1;
               BrainCanvas.drawPanel(4, 90, 168, 40);
               BrainCanvas.drawSequenceRow(28, 110, rawInts, 0, 0);
            } else {
               vars[30] = 70 + (cursorPos < 0 ? 0 : cursorPos) * 45;
               for(int row = 0; row < 3; ++row) {
                  BrainCanvas.drawPanel(4, 50 + row * 45, 168, 40);
                  BrainCanvas.drawSequenceRow(28, 70 + row * 45, rawInts, vars[40 + row], vars[33]);
               }
               if (cursorPos >= 0) {
                  drawCursor(3, 49 + cursorPos * 45, 169, 41);
               }
            }
         }
         drawOverlay();
      }

   }

   /**
    * LEASTGREATEST: a row of numbers on coloured counters; choose the least, or the greatest, as
    * the sign above asks. vars[1] is 0 for the least and 1 for the greatest, vars[10] the count
    * and vars[12 + i] the numbers.
    */
   public static final void handleState23(int phase) {
      playRound(phase);
      if (phase == 1 && pendingView == 2) {
         vars[1] = BrainCanvas.randomRange(0, 1);
         vars[10] = 3 + fillLevel / 25;
         answer = 0;
         for(int i = 0; i < vars[10]; ++i) {
            boolean taken;
            do {
               vars[12 + i] = BrainCanvas.randomRange(1, 9 + fillLevel);
               taken = false;
               for(int j = 0; j < i; ++j) {
                  taken |= vars[12 + j] == vars[12 + i];
               }
            } while(taken);
            if (vars[1] == 0 ? vars[12 + i] < vars[12 + answer] : vars[12 + i] > vars[12 + answer]) {
               answer = i;
            }
         }
         ask();
      } else if (phase == 1 && pendingView == 3) {
         choose(0, vars[10]);
      }

      if (phase == 2) {
         if (drawRound()) {
            BrainCanvas.drawPanel(58, 30, 60, 40);
            sprites[1].setPalette(vars[1]);
            sprites[1].drawFrame(graphics, vars[1], 88, 50, 0, 0, 0);
            images[3].setPalette(1);
            for(int i = 0; i < vars[10]; ++i) {
               int x = 88 + (2 * i - vars[10] + 1) * 14;
               int y = i % 2 == 0 ? 105 : 135;
               sprites[0].setPalette(i % 8);
               sprites[0].drawFrame(graphics, 0, x, y, 0, 0, 0);
               images[3].drawNumber(graphics, vars[12 + i], x, y, 3);
               if (i == cursorPos) {
                  drawCursor(x - 14, y - 14, 27, 27);
               }
            }
         }
         drawOverlay();
      }

   }

   /**
    * TILES: two grids of tiles from COMMON_DATA's rows, the right one with one tile changed;
    * choose that tile on the right grid. The grids are rawInts[0..15] and [16..31], and
    * mutateTile leaves the changed cell in vars[113].
    */
   public static final void handleState24(int phase) {
      playRound(phase);
      if (phase == 1 && pendingView == 2) {
         BrainCanvas.buildPuzzle(rawInts, 0, fillLevel);
         System.arraycopy(rawInts, 0, rawInts, 16, vars[102] * vars[102]);
         BrainCanvas.mutateTile(rawInts, 16, vars[102]);
         answer = vars[113];
         ask();
      } else if (phase == 1 && pendingView == 3) {
         chooseCell(vars[102]);
      }

      if (phase == 2) {
         if (drawRound()) {
            int y = 110 - vars[102] * 10;
            BrainCanvas.drawPanel(2, y - 6, 172, vars[102] * 20 + 12);
            drawTiles(0, 44 - vars[102] * 10, y, false);
            drawTiles(16, 132 - vars[102] * 10, y, true);
         }
         drawOverlay();
      }

   }

   /**
    * SHAPE_REFLECTION: a grid of shapes above and two grids below; choose the one that is its
    * mirror image. The grid is rawInts[0..15], its mirror image [16..31] and makeVariant's other
    * grid [32..47]; vars[102] is the side and vars[40 + i] the grid shown in place i.
    */
   public static final void handleState25(int phase) {
      playRound(phase);
      if (phase == 1 && pendingView == 2) {
         BrainCanvas.buildPuzzle(rawInts, 0, fillLevel);
         BrainCanvas.transformGrid(rawInts, 0, 16, vars[102], 1);
         BrainCanvas.makeVariant(rawInts, 16, 32, 0, vars[102], fillLevel);
         answer = BrainCanvas.randomRange(0, 1);
         vars[40 + answer] = 16;
         vars[41 - answer] = 32;
         ask();
      } else if (phase == 1 && pendingView == 3) {
         choose(0, 2);
      }

      if (phase == 2) {
         if (drawRound()) {
            int half = vars[102] * 11 / 2;
            BrainCanvas.drawPanel(88 - half - 8, 30, 2 * half + 16, 2 * half + 16);
            BrainCanvas.drawGrid(rawInts, 0, 88 - half + 5, 38 + 5);
            for(int i = 0; i < 2; ++i) {
               int x = 44 + i * 88;
               BrainCanvas.drawPanel(x - half - 8, 90, 2 * half + 16, 2 * half + 16);
               BrainCanvas.drawGrid(rawInts, vars[40 + i], x - half + 5, 98 + 5);
               if (i == cursorPos) {
                  drawCursor(x - half - 9, 89, 2 * half + 17, 2 * half + 17);
               }
            }
         }
         drawOverlay();
      }

   }
}
