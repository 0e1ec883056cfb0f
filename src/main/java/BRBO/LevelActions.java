/*
 * Runs the menu, setup and result screens of the program, each as a static handler called with a
 * phase: 0 prepares the screen, 1 reads keys and advances, 2 draws into the shared graphics, and 3
 * releases or resets what the screen used. Handlers keep their working state in BrainCanvas
 * statics such as vars, menuText, pendingView, cursor and the key flags. They pass choices to one
 * another through fields here: pendingView and entryMode open the profile editor at a chosen part,
 * lastAction brings settings back to a list, pendingCommand carries the help panel's answer, and
 * menuActive marks screens opened from the in-game options. Screens move on by queueing screen
 * numbers with queueAction or queueFront and calling hasPending, and the twelve game screens are
 * numbered 14 + worldIndex * 3 + lastMode. Best scores, unlocks, the profile and up to eight
 * history records are read and written at fixed offsets of the save data.
 */
package BRBO;

import SellaNia.cMIDlet;

import static BRBO.BrainCanvas.*;

/**
 * Every member is static, so a screen's state survives between its phase calls only in these
 * fields and in BrainCanvas's statics. Several screens create arrays in phase 0 and set them to
 * null again in phase 3.
 */
public final class LevelActions {
   /**
    * Set to true by selectionScreen each time an arrow key changes its world, mode or focused row.
    * No code in this class sets it back to false.
    */
   public static boolean selectionChanged;
   /**
    * Screen number taken from nextQueued at the start of loadingScreen. Phase 3 of loadingScreen
    * and resetScreen use it to decide whether the overlays are rebuilt or dropped, and resetScreen
    * frees the loaded objects when it is 28.
    */
   public static int currentScreen;
   /**
    * Only loadingScreen phase 3 and mainScreen write it. Comparing it with worldIndex is how
    * loadingScreen and resetScreen detect that the world has changed.
    */
   public static int overlayWorld;
   /**
    * The view a screen runs this tick, taken from pendingView at the start of phase 1.
    */
   public static int currentView;
   /**
    * Language of the loaded strings: file 35 + language. Start-up loads file 36.
    */
   public static int language = 1;
   /**
    * The newest history record's average, shown on the main menu.
    */
   public static int latestAverage;
   /**
    * Set until mainScreen has shown the greeting once.
    */
   public static boolean statusPending = true;
   /**
    * Hides the soft-key corners of the in-game option panel.
    */
   public static boolean arrowsHidden;
   /**
    * Read in pairs by loadingScreen: entry 2 * worldIndex becomes highlightColor and the entry
    * after it becomes frameColor. For example, world 1 uses 10303048 and 16619433.
    */
   public static int[] colorPalette = new int[]{18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210};
   /**
    * Tick counter for resetScreen. Phase 0 sets it to 0, and phase 1 increments it on every call.
    */
   public static int idleTicks;
   /**
    * Progress through the cheat key sequence, kept as a bit pattern that goes 0, 1, 3, 7 as each
    * key is accepted. It returns to 0 only when the sequence completes, so other keys pressed in
    * between do not reset it.
    */
   static int cheatStep;
   /**
    * When cheatStep reaches this value (cheatBits[4]), cheatsEnabled is toggled.
    */
   static int cheatCode = 15;
   /**
    * Key mask for each step of the cheat sequence. The loop in mainScreen starts at step 1, so
    * entry 0 is never read, and the keys must come in the order of masks 2, 8, 64 and 512.
    */
   static int[] cheatMasks = new int[]{2, 2, 8, 64, 512};
   /**
    * The cheatStep value after each step. Step n is accepted when cheatStep & cheatBits[n] equals
    * cheatBits[n - 1]. At cheatStep 3, step 3 sees 3 & 7 = 3 and moves on to 7, while step 1 sees
    * 3 & 1 = 1, which is not 0, and is refused.
    */
   static int[] cheatBits = new int[]{0, 1, 3, 7, 15};
   /**
    * Frames left to show the cheat on/off text. It is set to 10 when cheatsEnabled is toggled.
    */
   static int cheatCountdown = 0;
   /**
    * Row whose label mainScreen, optionsScreen and settingsScreen draw as the fixed text instead
    * of its own; -1 means no row. The back soft key in optionsScreen and in settingsScreen sets it
    * back to -1.
    */
   public static int selectedItem = -1;
   /**
    * True from optionsScreen phase 0 until its phase 3. selectionScreen and codeEntryScreen read
    * it to draw over the game board instead of the standalone background, and selectionScreen
    * ignores arrow keys while it is set.
    */
   public static boolean menuActive;
   public static int nextHelp;
   /**
    * Seven labels built in optionsScreen phase 0 and set to null in its phase 3. When drawn, rows
    * 3 and 4 get an on or off string appended.
    */
   public static String[] optionLabels;
   /**
    * Four x, y pairs where gameScreen draws the legend in view 5: line i uses entries 2i and 2i +
    * 1. The marks form two columns at x 25 and 100 and two rows at y 181 and 196.
    */
   static final int[] legendPoints = new int[]{25, 181, 100, 181, 25, 196, 100, 196};
   /**
    * Pixel offset that versionScreen passes to drawTextBox. It grows while the box reports more
    * text and goes back to 0 once the box reports none.
    */
   public static int scrollOffset;
   /**
    * Built once from the MIDlet-Version application property, with a trailing bar. versionScreen
    * puts it in place of the x.x.x found in string 144.
    */
   public static final String versionText = BrainMidlet.midlet.getAppProperty("MIDlet-Version") + "|";
   public static int[] chartColors = new int[]{44530, 11067896, 15539236, 16754572, 16750848, 16776405, 3979384, 12448438, 0};
   /**
    * Five particles created in statsScreen phase 0. They are updated and drawn only while
    * vars[15], the animated gain of the average, is above 0.
    */
   public static FontTable[] particles;
   /**
    * Frames since a particle last respawned. statsScreen requires it to be above 4 before a
    * finished particle is reused.
    */
   public static int framesSinceSpawn;
   /**
    * Milliseconds summed from frameDelta while soundPromptScreen is in stage 0.
    */
   public static int splashElapsed;
   /**
    * 0 while soundPromptScreen shows its timed text, and 1 once the two-row choice is up.
    */
   public static int splashStage;
   /**
    * Row confirmed in soundPromptScreen: 0 for the first row, 1 for the second. titleScreen turns
    * sound off when it is 1.
    */
   public static int splashChoice;
   /**
    * String indexes for the prompt title and its two rows, set by initTitle and drawn by
    * soundPromptScreen stage 1.
    */
   public static int splashTextA;
   public static int splashTextB;
   public static int splashTextC;
   /**
    * selectionScreen state: [0] is the world 0 to 3, [1] the mode 0 to 2, [2] the scroll offset of
    * the description, [3] the focused row (0 for world, 1 for mode) and [4] the measured width of
    * the focused label.
    */
   public static int[] menuState;
   /**
    * 28 labels: world names at 0 to 3, mode names at 4 + 3 * world + mode, and descriptions at 16
    * + 3 * world + mode, taken from strings 0 to 11 and 127 to 138. World 2, mode 1 gives the mode
    * name at 11 and the description at 23.
    */
   public static String[] itemLabels;
   /**
    * codeEntryScreen state. Slots 0, 1 and 3 mean the same as in menuState, and slot 4 holds the
    * measured width plus 14 pixels.
    */
   public static int[] lastMenu;
   /**
    * World names at 0 to 3, then the twelve mode names at 4 + 3 * world + mode.
    */
   public static String[] digitLabels;
   /**
    * Answer left by helpScreen: 2 for soft key 2, 1 for any other soft key. helpScreen clears it
    * in phase 0, and mainScreen, optionsScreen and settingsScreen each set it back to 0 after
    * acting on it.
    */
   public static int pendingCommand;
   /**
    * Index of the string drawn in the help panel; helpScreen phase 0 sets it to 175.
    */
   public static int helpIndex;
   /**
    * Name being edited in dateEntryScreen. It is created on first use and emptied and refilled
    * from the stored name each time view 0 runs. Characters are added only while its length is
    * below 6.
    */
   public static StringBuffer codeBuffer;
   /**
    * When it is 0 or more, each confirmed part of dateEntryScreen returns with lastAction 4
    * instead of moving on to the next part. Phase 3 of dateEntryScreen sets it back to -1.
    */
   public static int entryMode = -1;
   /**
    * 36 characters laid out by dateEntryScreen as 4 rows of 9. Row r, column c is entry r * 9 + c,
    * so row 3, column 0 is entry 27, the digit 1.
    */
   public static final String[] digitChars = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
   public static final byte[] monthDays = new byte[]{31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

   /**
    * Prepares the resources of the queued screen in four phases. Phase 0 fills the BrainCanvas
    * lists (overlayData, imageData, objectData, spriteData and the sound arrays) for
    * currentScreen. Phase 1 calls loadNextResource once per tick, phase 2 draws the loading view,
    * and phase 3 applies the overlay palettes and calls Sprite.collectGarbage.
    */
   public static final void loadingScreen(int phase) {
      if (phase == 0) {
         // The number returned by nextQueued is kept in currentScreen, because phase 3 and
         // resetScreen must test the same screen later.
         currentScreen = BrainCanvas.nextQueued();
         // Overlays are rebuilt only for screen 5, for screens 7 to 11, or when the world differs
         // from the one they were last built for. overlayWorld holds that worldIndex and is set in
         // phase 3. Phase 3 and resetScreen repeat this test and must stay in step with it.
         if (currentScreen == 5 || overlayWorld != worldIndex || currentScreen >= 7 && currentScreen <= 11) {
            // In the world branch, each of overlays 13, 14 and 15 gets the mask 1 << (worldIndex +
            // 1), because + binds tighter than <<; world 2 gives 8. Nothing is set when worldIndex
            // is 5 or more.
            if (currentScreen != 5 && (currentScreen < 7 || currentScreen > 11)) {
               if (worldIndex < 5) {
                  int worldMask = 1 << worldIndex + 1;
                  overlayCount = 3;
                  overlayData = new int[]{13, worldMask, 14, worldMask, 15, worldMask};
                  highlightColor = colorPalette[worldIndex << 1];
                  frameColor = colorPalette[(worldIndex << 1) + 1];
               }
            } else if (currentScreen == 7) {
               overlayCount = 3;
               overlayData = new int[]{13, 2, 14, 1, 15, 1};
               highlightColor = 5328205;
               frameColor = 6858447;
            } else {
               overlayCount = 3;
               overlayData = new int[]{13, 2, 14, 31, 15, 1};
               highlightColor = 16089387;
               frameColor = 6858447;
            }
         }

         // Each case describes its resources as counts plus flat arrays: spriteData and imageData
         // hold spriteCount or imageCount pairs, objectData holds objectCount ids, and soundIds
         // and soundPriorities are parallel arrays of soundCount entries. Cases that do not assign
         // preloadAll keep its earlier value.
         switch(currentScreen) {
         case 2:
            imageCount = 9;
            imageData = new int[]{1, 1, 2, 31, 3, 15, 4, 63, 5, 1, 6, 3, 9, 1, 10, 1, -1, 0};
            objectCount = 3;
            objectData = new int[]{36, 11, 45};
            break;
         case 3:
            spriteCount = 1;
            spriteData = new int[]{0, 1};
            preloadAll = false;
            break;
         case 4:
            spriteCount = 1;
            spriteData = new int[]{41, 1};
            soundCount = 1;
            soundIds = new int[soundCount];
            soundPriorities = new int[soundCount];
            soundIds[0] = 19;
            soundPriorities[0] = 0;
            preloadAll = false;
            break;
         case 5:
            spriteCount = 2;
            spriteData = new int[]{16, 1, 17, 31};
            soundCount = 4;
            soundIds = new int[soundCount];
            soundPriorities = new int[soundCount];
            soundIds[0] = 19;
            soundPriorities[0] = 3;
            soundIds[1] = 20;
            soundPriorities[1] = 0;
            soundIds[2] = 21;
            soundPriorities[2] = 1;
            soundIds[3] = 22;
            soundPriorities[3] = 2;
            break;
         case 7:
            spriteCount = 2;
            spriteData = new int[]{16, 1, 17, 31};
            soundCount = 2;
            soundIds = new int[soundCount];
            soundPriorities = new int[soundCount];
            soundIds[0] = 20;
            soundPriorities[0] = 0;
            soundIds[1] = 21;
            soundPriorities[1] = 1;
            break;
         case 8:
            spriteCount = 2;
            spriteData = new int[]{16, 1, 17, 31};
            soundCount = 2;
            soundIds = new int[soundCount];
            soundPriorities = new int[soundCount];
            soundIds[0] = 20;
            soundPriorities[0] = 0;
            soundIds[1] = 21;
            soundPriorities[1] = 1;
            break;
         case 9:
            spriteCount = 2;
            spriteData = new int[]{16, 1, 17, 31};
            soundCount = 2;
            soundIds = new int[soundCount];
            soundPriorities = new int[soundCount];
            soundIds[0] = 20;
            soundPriorities[0] = 0;
            soundIds[1] = 21;
            soundPriorities[1] = 1;
            break;
         case 12:
            spriteCount = 2;
            spriteData = new int[]{42, 1, 43, 3};
            soundCount = 5;
            soundIds = new int[soundCount];
            soundPriorities = new int[soundCount];
            soundIds[0] = 55;
            soundPriorities[0] = 1;
            soundIds[1] = 56;
            soundPriorities[1] = 2;
            soundIds[2] = 57;
            soundPriorities[2] = 3;
            soundIds[3] = 58;
            soundPriorities[3] = 4;
            soundIds[4] = 59;
            soundPriorities[4] = 5;
            break;
         case 13:
            spriteCount = 3;
            spriteData = new int[]{16, 1, 7, 1, 8, 1};
            soundCount = 8;
            soundIds = new int[soundCount];
            soundPriorities = new int[soundCount];
            soundIds = new int[soundCount];
            soundPriorities = new int[soundCount];
            soundIds[0] = 20;
            soundPriorities[0] = 0;
            soundIds[1] = 21;
            soundPriorities[1] = 1;
            soundIds[2] = 55;
            soundPriorities[2] = 1;
            soundIds[3] = 68;
            soundPriorities[3] = 4;
            soundIds[4] = 69;
            soundPriorities[4] = 4;
            soundIds[5] = 70;
            soundPriorities[5] = 4;
            soundIds[6] = 71;
            soundPriorities[6] = 4;
            soundIds[7] = 72;
            soundPriorities[7] = 4;
            break;
         case 14:
            spriteCount = 1;
            spriteData = new int[]{29, 1};
            break;
         case 15:
            spriteCount = 1;
            spriteData = new int[]{31, 31};
            break;
         case 16:
            spriteCount = 1;
            spriteData = new int[]{34, 3};
            break;
         case 17:
         case 18:
            break;
         case 19:
            spriteCount = 1;
            spriteData = new int[]{23, 1};
            break;
         case 20:
            spriteCount = 1;
            spriteData = new int[]{30, 3};
            break;
         case 21:
            spriteCount = 2;
            spriteData = new int[]{27, 1, 28, 31};
            break;
         case 22:
            spriteCount = 1;
            spriteData = new int[]{33, 15};
            break;
         case 23:
            spriteCount = 2;
            spriteData = new int[]{25, 255, 26, 15};
            break;
         case 24:
            spriteCount = 1;
            spriteData = new int[]{24, 1};
            break;
         case 25:
            spriteCount = 1;
            spriteData = new int[]{32, 31};
            break;
         case 28:
            objectCount = 1;
            // Byte 20 of the save is the language that settingsScreen writes, so this loads object
            // 35 + language.
            objectData = new int[]{35 + BrainCanvas.readByte(20)};
            preloadAll = false;
            break;
         case 29:
            preloadAll = false;
            break;
         case 50:
            preloadAll = false;
            break;
         default:
            preloadAll = false;
            break;
         }

         // Screens 14 to 25 are the twelve game screens, numbered 14 + worldIndex * 3 + lastMode.
         // All of them get this 14-entry sound list, applied after the switch.
         if (currentScreen >= 14 && currentScreen <= 25) {
            soundCount = 14;
            soundIds = new int[soundCount];
            soundPriorities = new int[soundCount];
            soundIds[0] = 46;
            soundPriorities[0] = 7;
            soundIds[1] = 47;
            soundPriorities[1] = 6;
            soundIds[2] = 48;
            soundPriorities[2] = 8;
            soundIds[3] = 49;
            soundPriorities[3] = 4;
            soundIds[4] = 50;
            soundPriorities[4] = 5;
            soundIds[5] = 51;
            soundPriorities[5] = 2;
            soundIds[6] = 52;
            soundPriorities[6] = 2;
            soundIds[7] = 53;
            soundPriorities[7] = 1;
            soundIds[8] = 60;
            soundPriorities[8] = 1;
            soundIds[9] = 61;
            soundPriorities[9] = 1;
            soundIds[10] = 62;
            soundPriorities[10] = 1;
            soundIds[11] = 63;
            soundPriorities[11] = 0;
            soundIds[12] = 64;
            soundPriorities[12] = 0;
            soundIds[13] = 73;
            soundPriorities[13] = 1;
         }
      }

      // Phase 1 runs on every tick. hasPending is called only on a tick where loadNextResource
      // returns true.
      if (phase == 1 && BrainCanvas.loadNextResource()) {
         BrainCanvas.hasPending();
      }

      if (phase == 2) {
         BrainCanvas.setSoftKeys(-5, -5);
         BrainCanvas.drawLoading(graphics);
      }

      if (phase == 3) {
         // This is the same test as in phase 0. overlayWorld is updated only below, so both phases
         // take the same branch as long as worldIndex does not change in between.
         if (currentScreen == 5 || overlayWorld != worldIndex || currentScreen >= 7 && currentScreen <= 11) {
            if (currentScreen != 5 && (currentScreen < 7 || currentScreen > 11)) {
               if (worldIndex < 5) {
                  // The world branch uses palette worldIndex + 1 on all three overlays, the same
                  // bit number as the mask chosen in phase 0.
                  overlays[0].setPalette(worldIndex + 1);
                  overlays[2].setPalette(worldIndex + 1);
                  overlays[1].setPalette(worldIndex + 1);
               }
            } else {
               overlays[0].setPalette(1);
               overlays[1].setPalette(0);
               if (currentScreen == 7) {
                  // On screens 5 and 8 to 11, overlay 2 keeps whatever palette it already had.
                  overlays[2].setPalette(0);
               }
            }

            // Recorded only after the palettes are applied, so the next load compares against the
            // world that has just been set up.
            overlayWorld = worldIndex;
         }

         Sprite.collectGarbage();
      }

   }

   /**
    * Teardown run between screens. Phase 0 drops the overlays when loadingScreen will rebuild
    * them. Phase 1 moves on at the sixth tick, since idleTicks++ >= 5 is first true when idleTicks
    * is 5.
    */
   public static final void resetScreen(int phase) {
      if (phase == 0) {
         BrainCanvas.resetAll();
         // The same world test as loadingScreen, but without screens 7 to 11.
         if (currentScreen == 5 || overlayWorld != worldIndex) {
            // The loop accepts a null overlays array and null slots, and clears each overlay's
            // moduleImages before the array is dropped.
            for(int index = 0; overlays != null && index < overlays.length; ++index) {
               if (overlays[index] != null) {
                  overlays[index].moduleImages = null;
               }
            }

            overlays = null;
            overlayData = null;
         }

         // On screen 28, objects held only the strings file listed in loadingScreen case 28, so it
         // is released here.
         if (currentScreen == 28) {
            objects = null;
         }

         Sprite.collectGarbage();
         // Phase 1 counts from this 0, so every teardown waits the same six ticks.
         idleTicks = 0;
      }

      if (phase == 1 && idleTicks++ >= 5) {
         BrainCanvas.hasPending();
      }

   }

   /**
    * Sets the prompt texts 145 to 147 and queues screens 50 and 4. With splashTextA at 145,
    * soundPromptScreen ends after its 4000 ms wait without showing the two-row prompt.
    */
   public static final void initTitle(int phase) {
      if (phase == 0) {
         splashTextA = 145;
         splashTextB = 146;
         splashTextC = 147;
         BrainCanvas.queueAction(50, true);
         BrainCanvas.queueAction(4, true);
         BrainCanvas.hasPending();
      }

   }

   /**
    * Shows frame 0 of sprites[0] on black, centred at 88, 110 on the 176 by 220 screen. It then
    * queues screen 2.
    */
   public static final void splashScreen(int phase) {
      if (phase == 0) {
         vars = new int[1];
         vars[0] = 0;
         graphics.setClip(0, 0, 176, 220);
      }

      if (phase == 1) {
         ++vars[0];
         // vars[0] counts update ticks, so the test first holds on the 69th tick.
         if (vars[0] > 68) {
            BrainCanvas.queueAction(2, true);
            BrainCanvas.hasPending();
         }
      }

      if (phase == 2) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 220);
         graphics.setClip(0, 0, 176, 220);
         sprites[0].drawFrame(graphics, 0, 88, 110, 0, 0, 0);
      }

   }

   /**
    * Applies the sound choice from the prompt, starts sound 0, and on the first key press stops
    * the sound and queues screen 5.
    */
   public static final void titleScreen(int phase) {
      if (phase == 0) {
         // splashChoice 1 comes from soundPromptScreen and turns sound off here.
         if (splashChoice == 1) {
            soundOn = false;
         }

         graphics.setClip(0, 0, 176, 220);
         images[1].setPalette(3);
         BrainCanvas.playSound(0);
         if (soundOn) {
            frameDelayOffset = System.currentTimeMillis();
         }
      }

      // keyPressedFlags | keyRepeatFlags is nonzero for any new or repeating key. This class uses
      // the same test for its "any key" checks.
      if (phase == 1 && (keyPressedFlags | keyRepeatFlags) != 0) {
         BrainCanvas.stopSound();
         BrainCanvas.queueAction(5, true);
         BrainCanvas.hasPending();
      }

      if (phase == 2) {
         graphics.setClip(0, 0, 176, 220);
         sprites[0].drawFrame(graphics, 0, 88, 110, 0, 0, 0);
         BrainCanvas.drawPrompt(images[1], 88, 206, 17);
      }

   }

   /**
    * Main menu as a state machine on pendingView: views 0, 2, 4 and 6 fill menuText and move to
    * the next odd view, which reads input. Views 2 to 7 walk from world to mode to level and then
    * queue the game. View 8 shows a greeting once, and view 9 sends an incomplete profile to the
    * editor. Phase 2 draws according to currentView.
    */
   public static final void mainScreen(int phase) {
      if (phase == 0) {
         vars = new int[3];
         menuText = new String[12];
         // The profile is complete only when the name at offset 7 is not empty, byte 13 is not 2
         // and the year at 14 is not 1900. dateEntryScreen shows these two values as choice 0 and
         // as the year 1980.
         if (BrainCanvas.readName(7).length() != 0 && BrainCanvas.readByte(13) != 2 && BrainCanvas.readShortLE(14) != 1900) {
            pendingView = 0;
            // worldIndex and overlayWorld get the same value 5. loadingScreen therefore sees no
            // world change and skips the worldIndex < 5 branch.
            worldIndex = 5;
            overlayWorld = 5;
         } else {
            pendingView = 9;
         }

         BrainCanvas.refreshDate();
         BrainCanvas.playSound(0);
         if (soundOn) {
            frameDelayOffset = System.currentTimeMillis();
         }

         BrainCanvas.setSoftKeys(-5, -3);
      }

      if (phase == 1) {
         // currentView takes pendingView once at the top. A view chosen during this tick therefore
         // runs on the next one, and phase 2 still draws the view that ran.
         currentView = pendingView;
         BrainCanvas.tickScreen();
         BrainCanvas.pollSoftKeys();
         switch(currentView) {
         case 0:
            BrainCanvas.setSoftKeys(-5, -3);
            // Record n is stored at 391 + n * 5 with the average in its fifth byte, and
            // saveData[436] is the number of records. With 3 records this reads saveData[410].
            latestAverage = saveData[391 + saveData[436] * 5 + 4];
            BrainCanvas.setMoveState(0, 8, 0, 2047);
            menuText[4] = strings[12];
            menuText[5] = strings[13];
            menuText[6] = strings[14];
            menuText[7] = strings[21];
            menuText[8] = strings[15];
            menuText[9] = strings[16];
            menuText[10] = strings[20];
            menuText[11] = strings[174];
            // menuText[2] holds the placeholder that view 4 shows for locked modes.
            menuText[2] = strings[200];
            // vars[0] is the first item shown in the three-row scrolling list under the two tiles.
            // It starts at item 2.
            vars[0] = 2;
            BrainCanvas.hideMessage();
            // When languageScreen or dateEntryScreen left lastAction at 3 or 4, settings (screen
            // 11) is put back in front to reopen its language or profile list, and the greeting
            // check is skipped.
            if (lastAction != 3 && lastAction != 4) {
               // The greeting in view 8 is shown at most once per run, and only while
               // saveData[443] is 0. settingsScreen shows that byte as an on or off row.
               if (statusPending && saveData[443] == 0) {
                  pendingView = 8;
                  menuText[3] = BrainCanvas.pickGreeting();
                  vars[1] = 0;
                  statusPending = false;
               } else {
                  pendingView = 1;
               }
            } else {
               BrainCanvas.queueFront(11);
            }
            break;
         case 1: {
            // Key sequence that toggles the cheat mode
            if ((keyPressedFlags | keyRepeatFlags) != 0) {
               for(int step = 1; step <= 4; ++step) {
                  if (((keyPressedFlags | keyRepeatFlags) & cheatMasks[step]) != 0 && (cheatStep & cheatBits[step]) == cheatBits[step - 1]) {
                     cheatStep = cheatBits[step];
                     if (cheatStep == cheatCode) {
                        cheatsEnabled = !cheatsEnabled;
                        // Each toggle writes 4095 at offset 441 and 15 into bytes 444 to 447. 4095
                        // sets all twelve mode bits that are read as readShortLE(441) >>
                        // worldIndex * 3 & 7.
                        BrainCanvas.setShort(441, 4095);

                        for(int world = 0; world < 4; ++world) {
                           BrainCanvas.setByte(444 + world, 15);
                        }

                        cheatStep = 0;
                        // The on or off text is then drawn for 10 frames, moving from y 220 up to
                        // 211 as cheatCountdown falls from 10 to 1.
                        cheatCountdown = 10;
                     }
                  }
               }
            }

            // choice is read from cursor before handleMoveInput runs below.
            int choice = cursor;
            // An answer from screen 27 is consumed first. A 2 with row 7 highlighted clears bit 0
            // of flags, and any answer restores the soft keys.
            if (pendingCommand > 0) {
               if (pendingCommand == 2 && choice == 7) {
                  flags &= -2;
               }

               pendingCommand = 0;
               BrainCanvas.setSoftKeys(-5, -3);
            } else if (BrainCanvas.handleMoveInput() || pressedSoftKey == 2) {
               BrainCanvas.playSound(3);
               // Row 0 starts the timed test over every world. randomizeSelection adds 1 to
               // worldIndex before using it, which is why it is set to -1 here.
               if (choice == 0) {
                  gameMode = 0;
                  worldIndex = -1;
                  BrainCanvas.startPhase(1, 60);
                  BrainCanvas.queueAction(6, false);
                  BrainCanvas.hasPending();
               } else if (choice == 1) {
                  selectedItem = 1;
               } else if (choice == 2) {
                  selectedItem = 2;
               } else if (choice == 4) {
                  BrainCanvas.queueFront(11);
               } else if (choice == 5) {
                  BrainCanvas.queueFront(10);
               } else if (choice == 6) {
                  BrainCanvas.queueFront(9);
               } else if (choice == 3) {
                  selectedItem = 3;
               } else if (choice == 7) {
                  BrainCanvas.queueFront(27);
               }
            }
            break;
         }
         case 2:
            BrainCanvas.setMoveState(2, 5, 0, 255);
            menuText[4] = strings[46];
            menuText[5] = strings[47];
            menuText[6] = strings[48];
            menuText[7] = strings[49];
            menuText[8] = strings[58];
            BrainCanvas.showMessage(0, strings[57]);
            BrainCanvas.setSoftKeys(-2, -3);
            pendingView = 3;
            break;
         case 3:
            if (BrainCanvas.handleMoveInput() || pressedSoftKey == 2) {
               BrainCanvas.playSound(3);
               int choice = cursor;
               if (choice == 4) {
                  // & 0xffff keeps the random value non-negative, so % 4 gives a world from 0 to
                  // 3.
                  worldIndex = (BrainCanvas.random.nextInt() & '\uffff') % 4;
                  // Each world owns three bits of the short at 441, one per mode; world 2 reads
                  // bits 6 to 8.
                  int unlocked = BrainCanvas.readShortLE(441) >> worldIndex * 3 & 7;

                  // Keeps drawing random modes until it gets one whose bit is set in unlocked.
                  do {
                     lastMode = (BrainCanvas.random.nextInt() & '\uffff') % 3;
                  } while((unlocked & 1 << lastMode) == 0);

                  menuText[1] = strings[58];
                  // vars[2] records the random route, so back from view 7 returns to the world
                  // list instead of the mode list.
                  vars[2] = 1;
                  pendingView = 6;
               } else {
                  worldIndex = choice;
                  vars[2] = 0;
                  pendingView = 4;
               }

               // menuText[0] keeps the world name for the tile in views 4 and 5, because
               // menuText[4] onward is reused for list rows.
               menuText[0] = menuText[4 + worldIndex];
            } else if (pressedSoftKey == 1) {
               pendingView = 0;
            }
            break;
         case 4: {
            // Locked modes keep the menuText[2] placeholder, and unlocked ones get
            // strings[worldIndex * 3 + mode]; world 1, mode 2 uses strings[5]. Message 56 is shown
            // only when all three modes are unlocked, and 140 otherwise.
            int unlocked = BrainCanvas.readShortLE(441) >> worldIndex * 3 & 7;
            BrainCanvas.setMoveState(0, 3, 0, unlocked);
            menuText[4] = menuText[2];
            menuText[5] = menuText[2];
            menuText[6] = menuText[2];
            if ((unlocked & 1) != 0) {
               menuText[4] = strings[worldIndex * 3 + 0];
            }

            if ((unlocked & 2) != 0) {
               menuText[5] = strings[worldIndex * 3 + 0 + 1];
            }

            if ((unlocked & 4) != 0) {
               menuText[6] = strings[worldIndex * 3 + 0 + 2];
            }

            BrainCanvas.showMessage(0, strings[(unlocked & 7) == 7 ? 56 : 140]);
            BrainCanvas.setSoftKeys(-2, -3);
            pendingView = 5;
            break;
         }
         case 5:
            if (BrainCanvas.handleMoveInput() || pressedSoftKey == 2) {
               BrainCanvas.playSound(3);
               // menuText[1] keeps the mode name, which is drawn above the level list in views 6
               // and 7.
               lastMode = cursor;
               menuText[1] = menuText[4 + lastMode];
               pendingView = 6;
            } else if (pressedSoftKey == 1) {
               pendingView = 2;
            }
            break;
         case 6:
            BrainCanvas.setMoveState(0, 3, 0, 255);
            menuText[4] = strings[59];
            menuText[5] = strings[60];
            menuText[6] = strings[61];
            BrainCanvas.hideMessage();
            BrainCanvas.setSoftKeys(-2, -3);
            pendingView = 7;
            break;
         case 7:
            if (BrainCanvas.handleMoveInput() || pressedSoftKey == 2) {
               BrainCanvas.startPhase(1, 90);
               levelIndex = cursor;
               // The game screen is 14 + worldIndex * 3 + lastMode, so world 2, mode 1 queues
               // screen 21, followed by screens 12 and 5.
               BrainCanvas.queueAction(14 + worldIndex * 3 + lastMode, true);
               BrainCanvas.queueAction(12, true);
               BrainCanvas.queueAction(5, true);
               BrainCanvas.hasPending();
            } else if (pressedSoftKey == 1) {
               if (vars[2] == 1) {
                  pendingView = 2;
               } else {
                  pendingView = 4;
               }
            }
            break;
         case 8:
            // vars[1] makes showMessage run once for the greeting; after that the view only waits
            // for a key.
            if (vars[1] == 0) {
               BrainCanvas.showMessage(0, menuText[3]);
               ++vars[1];
            }

            if ((keyPressedFlags | keyRepeatFlags) != 0) {
               BrainCanvas.hideMessage();
               pendingView = 1;
            }
            break;
         case 9:
            // Queues the editor (30) and this screen again. The view set below stays in
            // pendingView, because dateEntryScreen keeps it when entryMode is -2: 0 for a missing
            // name, 2 when byte 13 is 2, and 4 when the year is 1900.
            BrainCanvas.queueAction(30, false);
            BrainCanvas.queueAction(5, false);
            BrainCanvas.hasPending();
            if (BrainCanvas.readName(7).length() == 0) {
               pendingView = 0;
            } else if (BrainCanvas.readByte(13) == 2) {
               pendingView = 2;
            } else if (BrainCanvas.readShortLE(14) == 1900) {
               pendingView = 4;
            }

            entryMode = -2;
            break;
         case 10:
            BrainCanvas.queueFront(11);
            pendingView = 3;
            break;
         default:
            break;
         }
      }

      // Nothing is drawn while lastAction is positive or during view 9, the tick that hands over
      // to the editor.
      if (phase == 2 && lastAction <= 0 && currentView != 9) {
         int count = cursorLimit;
         int selected = cursor;
         // Frame 11 of sprites[0] is the background for language 1, and frame 0 for every other
         // language; the other menu screens make the same choice.
         sprites[0].drawFrame(graphics, language == 1 ? 11 : 0, 0, 0, 0, 0, 0);
         // The overlay is clipped to rows 34 to 219 of the screen.
         graphics.setClip(0, 34, 176, 186);
         overlays[0].drawFrame(graphics, 0, 88, 110, 0, 0, 0);
         graphics.setClip(0, 0, 176, 220);
         int dateY = 25;
         images[1].setPalette(3);
         images[1].drawString(graphics, dateText, 174, dateY, 24);
         switch(currentView) {
         // Views 0, 1 and 8 share the main layout: item 0 and item 1 as 150 by 32 tiles at y 49
         // and 101, then three 9-pixel rows from y 153 for items 2 and above.
         case 0:
         case 1:
         case 8: {
            images[3].setPalette(3);
            images[5].setPalette(0);
            int left = 13;
            int top = 49;
            // The selected tile gets a solid fill, a frame 2 pixels outside it and a down arrow.
            // Other tiles draw frame 0 of sprites[1] inside a thin frame.
            if (selected == 0) {
               graphics.setColor(BrainCanvas.blendColor(16089387, 16777215));
               graphics.fillRect(left, top, 150, 32);
               graphics.setColor(0);
               graphics.drawRect(left - 2, top - 2, 153, 35);
               BrainCanvas.drawArrow(images[5], 1, 88, top + 32 + 3, 0, 1, 8);
            } else {
               sprites[1].setPalette(0);
               sprites[1].drawFrame(graphics, 0, 88, top, 0, 0, 0);
               graphics.setColor(0);
               graphics.drawRect(left, top, 150, 32);
            }

            // Label positions depend on the language: language 5 moves the text 4 pixels down and
            // language 1 moves it 2 pixels left.
            if (language == 5) {
               images[3].drawString(graphics, menuText[4], 75, top + 7 + 4, 0);
            } else if (language == 1) {
               images[3].drawString(graphics, menuText[4], 73, top + 7, 0);
            } else {
               images[3].drawString(graphics, menuText[4], 75, top + 7, 0);
            }

            top += 52;
            if (selected == 1) {
               graphics.setColor(BrainCanvas.blendColor(16089387, 16777215));
               graphics.fillRect(left, top, 150, 32);
               graphics.setColor(0);
               graphics.drawRect(left - 2, top - 2, 153, 35);
               BrainCanvas.drawArrow(images[5], 0, 88, top - 3, 0, -1, 8);
               BrainCanvas.drawArrow(images[5], 1, 88, top + 32 + 3, 0, 1, 8);
            } else {
               sprites[1].setPalette(0);
               sprites[1].drawFrame(graphics, 0, 88, top, 0, 0, 0);
               graphics.setColor(0);
               graphics.drawRect(left, top, 150, 32);
            }

            int labelOffset = 0;
            if (selectedItem == 1) {
               images[3].drawString(graphics, "Bloqu\u00e9", labelOffset + 88 + 44 - 26 + 1, top + 11, 24);
            } else if (language == 5) {
               images[3].drawString(graphics, menuText[5], labelOffset + 88 + 44 - 26 + 1, top + 11 - 4, 24);
            } else if (language == 4) {
               images[3].drawString(graphics, menuText[5], labelOffset + 88 + 44 - 26 + 1 - 16, top + 11, 24);
            } else {
               images[3].drawString(graphics, menuText[5], labelOffset + 88 + 44 - 26 + 1, top + 11, 24);
            }

            sprites[0].drawFrame(graphics, 4, 133, top + 16, 0, 0, 0);
            BrainCanvas.drawPercentBar(44, 69, latestAverage);
            // Keeps the selected item inside the three visible rows. Selecting item 5 while
            // vars[0] is 2 moves the window to start at 3, and moving above the window moves its
            // start to the selected item. Items 0 and 1 leave the window unchanged.
            if (selected >= 2) {
               if (selected >= vars[0] + 3) {
                  vars[0] = selected - 3 + 1;
               } else if (selected < vars[0]) {
                  vars[0] = selected;
               }
            }

            top += 52;

            // Rows are 13 pixels apart. A selected row is filled, and other rows show a clipped
            // piece of overlays[1].
            for(int row = vars[0]; row < vars[0] + 3; ++row) {
               if (selected >= 2 && row == selected) {
                  graphics.setColor(BrainCanvas.blendColor(16089387, 16777215));
                  graphics.fillRect(left, top, 150, 9);
                  graphics.setColor(0);
                  graphics.drawRect(left - 2, top - 2, 153, 12);
               } else {
                  graphics.setClip(left, top, 150, 9);
                  overlays[1].setPalette(0);
                  overlays[1].drawFrame(graphics, 0, 88, top, 0, 0, 0);
                  graphics.setClip(0, 0, 176, 220);
                  graphics.setColor(0);
                  graphics.drawRect(left, top, 150, 9);
               }

               images[3].setPalette(3);
               int rowOffset = 0;
               if (selectedItem == row) {
                  images[3].drawString(graphics, "Bloqu\u00e9", 88, top + 0 + 0 + rowOffset, 17);
               } else {
                  images[3].drawString(graphics, menuText[4 + row], 88, top + 0 + 0 + rowOffset, 17);
               }

               top += 13;
            }

            // Up and down arrows are drawn only while the selection is inside the list. The down
            // arrow is left out on the last item, and both y values are measured back from top
            // after the loop.
            if (selected == vars[0]) {
               BrainCanvas.drawArrow(images[5], 0, 88, top - 39 - 3, 0, -1, 8);
               if (selected < count - 1) {
                  BrainCanvas.drawArrow(images[5], 1, 88, top - 4 + 3, 0, 1, 8);
               }
            } else if (selected > vars[0]) {
               BrainCanvas.drawArrow(images[5], 0, 88, top - 39 - 3, 0, -1, 8);
               if (selected < count - 1) {
                  BrainCanvas.drawArrow(images[5], 1, 88, top - 4 + 3 - 1, 0, 1, 8);
               }
            }
            break;
         }
         // Views 2 and 3 lay the worlds out in two columns, with item 0 at x 48 and item 1 at x
         // 128. A new row starts 44 pixels lower after each right-hand item, so four worlds end at
         // y 132, where the last item is drawn as a full-width strip.
         case 2:
         case 3: {
            images[3].setPalette(3);
            images[5].setPalette(0);
            int halfWidth = 30;
            int lastHeight = 16;
            int top = 44;

            for(int item = 0; item < count - 1; ++item) {
               int rightColumn = (item & 1) != 0 ? 1 : 0;
               int centerX;
               if (rightColumn != 0) {
                  centerX = 88 + halfWidth + 10;
               } else {
                  centerX = 88 - halfWidth - 10;
               }

               if (item == selected) {
                  graphics.setColor(BrainCanvas.blendColor(16089387, 16777215));
                  graphics.fillRect(centerX - halfWidth, top, 60, 32);
                  graphics.setColor(0);
                  graphics.drawRect(centerX - halfWidth - 2, top - 2, 63, 35);
                  BrainCanvas.drawArrow(images[5], 1, centerX, top + 32 + 3, 0, 1, 8);
                  // Tiles in the top row (items 0 and 1) get no up arrow. The side arrow points
                  // toward the other column.
                  if (item >= 2) {
                     BrainCanvas.drawArrow(images[5], 0, centerX, top - 3, 0, -1, 8);
                  }

                  if (rightColumn != 0) {
                     BrainCanvas.drawArrow(images[5], 3, centerX - halfWidth - 3, top + lastHeight, -1, 0, 8);
                  } else {
                     BrainCanvas.drawArrow(images[5], 2, centerX + halfWidth + 3, top + lastHeight, 1, 0, 8);
                  }
               } else {
                  // Unselected world tiles use palette item + 1, the same numbering that
                  // loadingScreen uses for the world overlays.
                  sprites[1].setPalette(item + 1);
                  sprites[1].drawFrame(graphics, 2, centerX, top, 0, 0, 0);
                  graphics.setColor(0);
                  graphics.drawRect(centerX - halfWidth, top, 59, 31);
               }

               images[3].drawString(graphics, menuText[4 + item], centerX, top + 11 + 0, 17);
               if (rightColumn != 0) {
                  top += 44;
               }
            }

            if (selected == count - 1) {
               graphics.setColor(BrainCanvas.blendColor(16089387, 16777215));
               graphics.fillRect(43, top, 90, lastHeight);
               graphics.setColor(0);
               graphics.drawRect(41, top - 2, 93, lastHeight + 3);
               BrainCanvas.drawArrow(images[5], 0, 88, top - 3, 0, -1, 8);
            } else {
               graphics.setClip(0, top, 176, lastHeight);
               sprites[1].setPalette(0);
               sprites[1].drawFrame(graphics, 1, 88, top, 0, 0, 0);
               graphics.setClip(0, 0, 176, 220);
               graphics.setColor(0);
               graphics.drawRect(43, top, 89, lastHeight - 1);
            }

            // The last label is centred in the 16-pixel strip: (16 - 9) >> 1 = 3.
            images[3].drawString(graphics, menuText[4 + count - 1], 88, top + (lastHeight - 9 >> 1), 17);
            break;
         }
         case 4:
         case 5: {
            // Views 4 and 5 draw the world tile on the left and the three modes on the right,
            // centred at x 124, with rows at y 59, 86 and 113.
            int unlocked = BrainCanvas.readShortLE(441) >> worldIndex * 3 & 7;
            images[3].setPalette(3);
            images[5].setPalette(0);
            int top = 74;
            sprites[1].setPalette(1 + worldIndex);
            sprites[1].drawFrame(graphics, 2, 34, top, 0, 0, 0);
            graphics.setColor(0);
            graphics.drawRect(4, top, 60, 32);
            images[3].drawString(graphics, menuText[0], 34, top + 11, 17);
            int centerX = 124;
            top -= 15;
            overlays[1].setPalette(1 + worldIndex);

            for(int row = 0; row < count; ++row) {
               if (row == selected) {
                  graphics.setColor(BrainCanvas.blendColor(16089387, 16777215));
                  graphics.fillRect(centerX - 52, top, 104, 9);
                  graphics.setColor(0);
                  graphics.drawRect(centerX - 52 - 2, top - 2, 107, 12);
               } else {
                  graphics.setClip(centerX - 52, top, 104, 9);
                  overlays[1].drawFrame(graphics, 0, centerX, top, 0, 0, 0);
                  graphics.setClip(0, 0, 176, 220);
                  graphics.setColor(0);
                  graphics.drawRect(centerX - 52, top, 104, 9);
               }

               images[3].drawString(graphics, menuText[4 + row], centerX - 52 + 2, top + 0 + 0, 20);
               top += 27;
            }

            int arrowY = 52;
            if (selected > 0) {
               BrainCanvas.drawArrow(images[5], 0, centerX, arrowY, 0, -1, 8);
            }

            // The down arrow appears only if the next mode is unlocked. With unlocked 3 and mode 1
            // selected, 1 << 2 = 4 is not set, so no arrow is drawn.
            if (selected < count - 1 && (unlocked & 1 << selected + 1) != 0) {
               arrowY += 77;
               BrainCanvas.drawArrow(images[5], 1, centerX, arrowY, 0, 1, 8);
            }
            break;
         }
         case 6:
         case 7: {
            images[3].drawString(graphics, menuText[1], 88, 44, 17);
            images[3].setPalette(3);
            images[1].setPalette(3);
            images[5].setPalette(0);
            int left = 12;
            // The rows are centred in the 167 pixels below y 53. Three 32-pixel rows with 5-pixel
            // gaps take 106 pixels, so top becomes 53 + 30 = 83.
            int top = 53 + (167 - count * 32 - (count - 1) * 5 >> 1);
            if (selected > 0) {
               BrainCanvas.drawArrow(images[5], 0, 88, top - 5, 0, -1, 8);
            }

            if (selected < count - 1) {
               BrainCanvas.drawArrow(images[5], 1, 88, top + count * 32 + (count - 1) * 5 + 5, 0, 1, 8);
            }

            for(int level = 0; level < count; ++level) {
               if (level == selected) {
                  graphics.setColor(BrainCanvas.blendColor(16089387, 16777215));
                  graphics.fillRect(left, top, 60, 32);
               } else {
                  sprites[1].drawFrame(graphics, 2, left + 30, top, 0, 0, 0);
               }

               sprites[1].drawFrame(graphics, 3, left + 60 + 1 + 15, top, 0, 0, 0);
               sprites[1].drawFrame(graphics, 2, 176 - left - 30, top, 0, 0, 0);
               images[3].drawString(graphics, menuText[4 + level], left + 5, top + 11, 20);
               // Best score and tier share slot worldIndex * 9 + lastMode * 3 + level, the slot
               // that progressScreen writes: an int at 247 + 4 * slot and a byte at 452 + slot.
               // World 1, mode 0, level 2 is slot 11, read at offsets 291 and 463.
               int best = BrainCanvas.getInt(247 + (worldIndex * 3 * 3 + lastMode * 3 + level) * 4);
               byte tier = BrainCanvas.readByte(452 + (worldIndex * 3 * 3 + lastMode * 3 + level));
               images[3].drawNumber(graphics, best, 176 - left - 5, top + 11, 24);
               // A badge frame 5 + gradeFor(best) is drawn once the level has any score or tier.
               if (best > 0 || tier > 0) {
                  sprites[0].drawFrame(graphics, 5 + BrainCanvas.gradeFor(best), left + 60 + 1 + 15, top + 16, 0, 0, 0);
               }

               graphics.setColor(0);
               if (level == selected) {
                  graphics.drawRect(left - 2, top - 2, 155, 35);
               } else {
                  graphics.drawRect(left, top, 152, 32);
               }

               top += 37;
            }
            break;
         }
         default: {
            // Layout for any other view: rows 14 pixels apart, centred on y 110, with a filled bar
            // behind the selected row.
            int itemY = 110 - 7 * count;
            graphics.setColor(65280);
            graphics.fillRect(0, itemY + (7 * selected << 1) - 1, 176, 10);

            for(int row = 0; row < count; ++row) {
               images[1].drawString(graphics, menuText[4 + row], 88, itemY, 17);
               itemY += 14;
            }
            break;
         }
         }

         overlays[1].setPalette(1);
         BrainCanvas.drawOverlayTransition();
         if (cheatCountdown > 0) {
            images[3].setPalette(2);
            images[3].drawString(graphics, cheatsEnabled ? "cheat is on" : "cheat is off", 88, 220 - (10 - cheatCountdown), 3);
            --cheatCountdown;
         }

         BrainCanvas.drawCornerArrows();
      }

   }

   /**
    * In-game option panel with seven rows. Back (pressedSoftKey 1) closes it, and results from the
    * help screen arrive through pendingCommand.
    */
   public static final void optionsScreen(int phase) {
      // The panel has seven rows (setMoveState count 7). Its labels are rebuilt on each opening
      // and set to null in phase 3.
      if (phase == 0) {
         BrainCanvas.stopSound();
         BrainCanvas.setMoveState(0, 7, 0, 255);
         optionLabels = new String[7];
         optionLabels[0] = strings[17];
         optionLabels[1] = strings[19];
         optionLabels[2] = strings[18];
         optionLabels[3] = strings[26];
         optionLabels[4] = strings[25];
         optionLabels[5] = strings[20];
         optionLabels[6] = strings[174];
         menuActive = true;
      }

      if (phase == 1) {
         BrainCanvas.setSoftKeys(-2, -3);
         BrainCanvas.pollSoftKeys();
         int closeMenu = 0;
         // Back closes the panel and clears selectedItem, but the rest of this tick's input is
         // still handled before closing.
         if (pressedSoftKey == 1) {
            closeMenu = 1;
            selectedItem = -1;
         }

         int choice = cursor;
         // An answer from screen 27 arrives here. With a 2, row 1 calls hasPending, row 6 clears
         // bit 0 of flags, and row 2 empties the queue and queues screen 5. The answer is cleared
         // whatever its value.
         if (pendingCommand > 0) {
            if (pendingCommand == 2) {
               if (choice == 1) {
                  BrainCanvas.hasPending();
               } else if (choice == 6) {
                  flags &= -2;
               } else if (choice == 2) {
                  BrainCanvas.resetQueue();
                  BrainCanvas.queueAction(5, true);
                  BrainCanvas.hasPending();
               }

               BrainCanvas.setSoftKeys(-5, -5);
            }

            pendingCommand = 0;
         } else if (BrainCanvas.handleMoveInput() || pressedSoftKey == 2) {
            if (choice == 0) {
               // Row 0 resumes play. phaseElapsed / 1000 is subtracted from phaseLength, and sound
               // 13 plays only when more than 15 remain, though the panel closes either way. With
               // phaseLength 60 and phaseElapsed 50000, 10 remain and no sound plays.
               if (phaseLength - phaseElapsed / 1000 > 15) {
                  menuActive = false;
                  BrainCanvas.playSound(13);
               }

               closeMenu = 1;
            } else if (choice == 2) {
               // menuActive is false only for the playSound(13) call. It is set back to true
               // before the next screen is queued, so screens opened from here still see the panel
               // as open.
               menuActive = false;
               BrainCanvas.playSound(13);
               menuActive = true;
               nextHelp = 2;
               BrainCanvas.queueFront(27);
            } else if (choice == 1) {
               selectedItem = 1;
            } else if (choice == 3) {
               // When sound is turned on, any current sound is stopped before sound 13 plays.
               soundOn = !soundOn;
               if (!soundOn) {
                  BrainCanvas.stopSound();
               } else {
                  menuActive = false;
                  BrainCanvas.stopSound();
                  BrainCanvas.playSound(13);
                  menuActive = true;
               }
            } else if (choice == 4) {
               selectedItem = 4;
            } else if (choice == 5) {
               menuActive = false;
               BrainCanvas.playSound(13);
               menuActive = true;
               BrainCanvas.queueFront(9);
            } else if (choice == 6) {
               menuActive = false;
               BrainCanvas.playSound(13);
               menuActive = true;
               BrainCanvas.queueFront(27);
            }
         }

         if (closeMenu != 0) {
            // Closing runs after all other handling of this tick and sets the soft keys to -5 and
            // -1.
            BrainCanvas.setSoftKeys(-5, -1);
            BrainCanvas.closeState();
         }
      }

      if (phase == 2) {
         // Drawing is skipped when screen 5 is next in the queue.
         if (BrainCanvas.nextQueued() == 5) {
            return;
         }

         // The header names the running game. The 32-slot ring holds it one slot after queueHead,
         // and game screen 14 + w * 3 + m minus 14 is the index of that mode's name in strings, so
         // screen 21 shows strings[7].
         BrainCanvas.drawHeader(graphics, strings[0 + queue[(queueHead + 1) % 32] - 14]);
         BrainCanvas.drawTimeLeft();
         BrainCanvas.drawHud();
         BrainCanvas.drawBoard();
         BrainCanvas.drawPanel(27, 34, 122, 152);
         if (!arrowsHidden) {
            BrainCanvas.drawCornerArrows();
         }

         int selected = cursor;
         if (selected > 0) {
            BrainCanvas.drawArrow(images[5], 0, 88, 55, 0, -1, 8);
         }

         if (selected < 6) {
            BrainCanvas.drawArrow(images[5], 1, 88, 166, 0, 1, 8);
         }

         images[3].setPalette(3);

         // Seven rows, 15 pixels apart from y 60. Rows 3 and 4 append the on or off string for
         // sound and vibration.
         for(int row = 0; row < 7; ++row) {
            if (row == selected) {
               graphics.setColor(0);
               graphics.drawRect(34, 58 + 15 * row, 107, 14);
               graphics.setColor(BrainCanvas.blendColor(16089387, 16777215));
            } else {
               graphics.setColor(12632256);
            }

            graphics.fillRect(36, 15 * row + 60, 104, 11);
            if (selectedItem == row) {
               images[3].drawString(graphics, "Bloqu\u00e9", 88, 15 * row + 61 - 0, 17);
            } else if (row == 3) {
               images[3].drawString(graphics, optionLabels[0 + row] + strings[soundOn ? 27 : 28], 88, 15 * row + 61 - 0, 17);
            } else if (row == 4) {
               images[3].drawString(graphics, optionLabels[0 + row] + strings[vibrateOn ? 27 : 28], 88, 15 * row + 61 - 0, 17);
            } else {
               images[3].drawString(graphics, optionLabels[0 + row], 88, 15 * row + 61 - 0, 17);
            }
         }
      }

      if (phase == 3) {
         optionLabels = null;
         menuActive = false;
      }

   }

   public static final void randomizeSelection(int phase) {
      if (phase == 0) {
         // The daily test plays the worlds in turn from 0, mainScreen having set -1, and ends
         // after world 3.
         ++worldIndex;
         // Each world gets a random mode from 0 to 2, kept non-negative by & 0xffff.
         lastMode = (BrainCanvas.random.nextInt() & '\uffff') % 3;
         // Queues the game screen for this world and mode, then screen 13 after the last world, or
         // screen 6 again for the next world.
         BrainCanvas.queueAction(14 + worldIndex * 3 + lastMode, true);
         if (worldIndex == 3) {
            BrainCanvas.queueAction(13, true);
         } else {
            BrainCanvas.queueAction(6, true);
         }
      }

      if (phase == 1) {
         BrainCanvas.hasPending();
      }

   }

   /**
    * History chart with six views. Views 0 to 3 plot one world's line, view 4 plots the average
    * stored in each record, and view 5 plots the four world lines with a legend. Left and right
    * cycle the views, and the title is measured again each time so its side arrows frame it.
    */
   public static final void gameScreen(int phase) {
      if (phase == 0) {
         // When screen 5 is next, the chart opens as a subview with soft keys -2 and -5 and its
         // own highlight colour. Otherwise it uses -5 and -3, and soft key 2 queues screen 5.
         if (BrainCanvas.nextQueued() == 5) {
            highlightColor = 5328205;
            BrainCanvas.setSoftKeys(-2, -5);
         } else {
            highlightColor = 1079149;
            BrainCanvas.setSoftKeys(-5, -3);
         }

         frameColor = 6858447;
         vars = new int[8];
         menuText = new String[12];
         currentView = 5;
         pendingView = 5;
         menuText[0] = strings[46];
         menuText[1] = strings[47];
         menuText[2] = strings[48];
         menuText[3] = strings[49];
         menuText[4] = strings[233];
         menuText[5] = strings[234];
         images[3].setPalette(3);
         // vars[4] holds the title width. Phase 2 places the two arrows half this width either
         // side of x 88.
         images[3].measureString(menuText[0 + currentView]);
         vars[4] = Sprite.textWidth;
         // vars[7] enables drawing; back sets it to 0 before closing.
         vars[7] = 1;
         BrainCanvas.showMessage(0, strings[139]);
      }

      if (phase == 1) {
         currentView = pendingView;
         BrainCanvas.tickScreen();
         BrainCanvas.pollSoftKeys();
         if ((keyPressedFlags | keyRepeatFlags) != 0) {
            // While a message is up, a key only hides it and nothing else runs this tick.
            if (!BrainCanvas.isIdle()) {
               BrainCanvas.hideMessage();
               return;
            }

            int sound = 2;
            if ((keyPressedFlags & 32784) != 0) {
               sound = 1;
               // Adding 6 before % 6 keeps the result non-negative, so going back from view 0
               // gives view 5.
               pendingView = (currentView - 1 + 6) % 6;
            } else if ((keyPressedFlags & 65600) != 0) {
               sound = 1;
               pendingView = (currentView + 1) % 6;
            } else if (BrainCanvas.pollSoftKeys()) {
               sound = -1;
               if (BrainCanvas.nextQueued() == 5 && pressedSoftKey == 1) {
                  vars[7] = 0;
                  pendingView = 0;
                  BrainCanvas.closeState();
               } else if (BrainCanvas.nextQueued() != 5 && pressedSoftKey == 2) {
                  BrainCanvas.queueAction(5, true);
                  BrainCanvas.hasPending();
               }
            }

            // sound -1 means a soft key was handled and nothing plays. When another screen is
            // next, the sound number played is one lower.
            if (sound != -1) {
               if (BrainCanvas.nextQueued() == 5) {
                  BrainCanvas.playSound(sound);
               } else {
                  BrainCanvas.playSound(sound - 1);
               }
            }

            images[3].setPalette(3);
            images[3].measureString(menuText[0 + pendingView]);
            vars[4] = Sprite.textWidth;
         }
      }

      if (phase == 2 && vars[7] == 1) {
         int originX = 0;
         int originY = 0;
         BrainCanvas.drawHeader(graphics, strings[14]);
         int titleY = 25;
         images[3].setPalette(3);
         images[3].drawString(graphics, menuText[0 + pendingView], 88, titleY, 17);
         images[5].setPalette(0);
         BrainCanvas.drawArrow(images[5], 3, 88 - vars[4] / 2 - 2, titleY + 4, -1, 0, 8);
         BrainCanvas.drawArrow(images[5], 2, 88 + vars[4] / 2 + 2, titleY + 4, 1, 0, 8);
         BrainCanvas.drawGraph(22, 161, 133, 97, true, true, 7, 5, 10, 10, true, 1, 2, language == 2 ? "Z" : "T", language == 2 ? "P" : "PCT");
         // vars[5] to vars[6] is the range of lines to plot: only currentView, or 0 to 3 in view
         // 5.
         vars[5] = vars[6] = currentView;
         if (currentView == 5) {
            vars[5] = 0;
            vars[6] = 3;
         }

         // baseOffset -2 cancels the +2 below, so a value v maps to y = 158 - v * 90 * 220 / 204 /
         // 100, with integer division from left to right. v 50 gives 158 - 48 = 110, and v 100
         // gives 158 - 97 = 61.
         int baseOffset = -2;

         for(int line = vars[5]; line <= vars[6]; ++line) {
            graphics.setColor(chartColors[line << 1]);
            // saveData[396 + line] is field line of record 1, the oldest record kept. Its dot at x
            // 20 is drawn only when at least one record exists.
            vars[1] = 158 - (baseOffset + saveData[396 + line] + 2) * 90 * 220 / 204 / 100;
            if (saveData[436] >= 1) {
               graphics.fillArc(20, vars[1], 6, 6, 0, 360);
            }

            vars[2] = 20;
            vars[3] = vars[1];

            // Record p is plotted at x 20 + (p - 1) * 19 and joined to the previous dot, so with
            // eight records the last dot is at x 153. The +3 on both ends puts the line at the
            // vertical centre of the 6-pixel dots.
            for(int point = 2; point <= saveData[436]; ++point) {
               vars[1] = 158 - (baseOffset + saveData[391 + 5 * point + line] + 2) * 90 * 220 / 204 / 100;
               vars[0] = 20 + (point - 1) * 19;
               graphics.drawLine(vars[0], vars[1] + 3, vars[2], vars[3] + 3);
               graphics.fillArc(vars[0], vars[1], 6, 6, 0, 360);
               vars[2] = vars[0];
               vars[3] = vars[1];
            }

            if (currentView == 5) {
               // Each legend entry is a small cross at its legendPoints pair, with the world name
               // 7 pixels to its right.
               graphics.fillRect(legendPoints[line - vars[5] << 1] - 1, legendPoints[(line - vars[5] << 1) + 1] - 1, 3, 3);
               graphics.fillRect(legendPoints[line - vars[5] << 1] - 3, legendPoints[(line - vars[5] << 1) + 1], 7, 1);
               images[1].setPalette(1);
               images[1].drawString(graphics, menuText[0 + line - vars[5]], legendPoints[line - vars[5] << 1] + 7, legendPoints[(line - vars[5] << 1) + 1] + 1, 6);
            }

            // In single-line views, the newest record's value plus 1 is drawn in a box above the
            // last dot. vars[2] and vars[3] still hold that dot after the loop.
            if (saveData[436] >= 1 && currentView < 5) {
               int labelX = vars[2] - 10;
               int labelY = vars[3] - 3 - 7 - 5;
               graphics.setClip(labelX, labelY, 21, 11);
               graphics.setColor(16764827);
               graphics.fillRect(labelX, labelY + 1, 21, 9);
               graphics.setColor(0);
               graphics.drawRect(labelX, labelY, 20, 10);
               images[1].drawNumber(graphics, saveData[391 + 5 * saveData[436] + line] + 1, labelX + 10 + 1, labelY + 2, 17);
               graphics.setClip(0, 0, 176, 220);
            }
         }

         BrainCanvas.drawOverlayTransition();
         BrainCanvas.drawCornerArrows();
      }

      if (phase == 3) {
         // Restores the colours that phase 0 replaced.
         highlightColor = 16089387;
         frameColor = 6858447;
      }

   }

   /**
    * Shows string 144 with versionText in place of x.x.x and scrolls it in a box until back is
    * pressed.
    */
   public static final void versionScreen(int phase) {
      if (phase == 0) {
         BrainCanvas.setSoftKeys(-2, -5);
         menuText[0] = strings[144];
         int placeholder = menuText[0].indexOf("x.x.x");
         scrollOffset = 0;
         // The five-character placeholder is cut out, and versionText goes between the two
         // remaining parts.
         menuText[0] = menuText[0].substring(0, placeholder) + versionText + menuText[0].substring(placeholder + 5, menuText[0].length());
      }

      if (phase == 1) {
         BrainCanvas.pollSoftKeys();
         if (pressedSoftKey == 1) {
            pendingView = 0;
            BrainCanvas.closeState();
         }
      }

      if (phase == 2) {
         sprites[0].drawFrame(graphics, language == 1 ? 11 : 0, 0, 0, 0, 0, 0);
         graphics.setClip(0, 34, 176, 186);
         overlays[0].drawFrame(graphics, 0, 88, 110, 0, 0, 0);
         graphics.setClip(0, 0, 176, 220);
         int dateY = 25;
         images[1].setPalette(3);
         images[1].drawString(graphics, dateText, 174, dateY, 24);
         images[1].setPalette(1);
         // drawTextBox returns a positive value while text remains beyond scrollOffset. The offset
         // then grows by 2 per frame, or 6 while a key in mask 262176 is held, and falls to 0 when
         // the box returns 0 or less, which starts the text over.
         if (images[1].drawTextBox(graphics, menuText[0], 88, 121, 176, 161, scrollOffset, true) > 0) {
            scrollOffset += 2;
            if (((keyPressedFlags | keyRepeatFlags) & 262176) != 0) {
               scrollOffset += 4;
            }
         } else {
            scrollOffset = 0;
         }

         BrainCanvas.drawCornerArrows();
      }

   }

   /**
    * Settings with three lists: views 0 and 1 show the main rows, 2 and 3 the languages, and 4 and
    * 5 the profile, while view 6 hands over to the profile editor. As in mainScreen, each even
    * view fills menuText and moves to the odd view that reads input.
    */
   public static final void settingsScreen(int phase) {
      if (phase == 0) {
         vars = new int[3];
         menuText = new String[12];
         pendingView = 0;
      }

      if (phase == 1) {
         currentView = pendingView;
         BrainCanvas.tickScreen();
         BrainCanvas.pollSoftKeys();
         switch(currentView) {
         case 0:
            BrainCanvas.setMoveState(0, 6, 0, 255);
            menuText[4] = strings[26] + strings[soundOn ? 27 : 28];
            menuText[5] = strings[25] + strings[vibrateOn ? 27 : 28];
            menuText[6] = strings[29] + strings[saveData[443] == 0 ? 27 : 28];
            menuText[7] = strings[30];
            menuText[8] = strings[32];
            menuText[9] = strings[39];
            menuText[0] = strings[15];
            BrainCanvas.showMessage(0, strings[145]);
            BrainCanvas.setSoftKeys(-2, -3);
            // lastAction 3 from languageScreen reopens the language list, and 4 from
            // dateEntryScreen reopens the profile list. It is reset to 0 so the jump happens only
            // once.
            if (lastAction == 3) {
               pendingView = 2;
               lastAction = 0;
            } else if (lastAction == 4) {
               pendingView = 4;
               lastAction = 0;
            } else {
               pendingView = 1;
            }
            break;
         case 1: {
            // Back clears selectedItem and closes, but the rest of the view still runs this tick.
            if (pressedSoftKey == 1) {
               pendingView = 0;
               selectedItem = -1;
               BrainCanvas.closeState();
            }

            int choice = cursor;
            if (pendingCommand > 0) {
               BrainCanvas.setSoftKeys(-2, -3);
               // Confirming row 5 in help calls resetSave(false).
               if (pendingCommand == 2 && choice == 5) {
                  BrainCanvas.resetSave(false);
               }

               pendingCommand = 0;
            }

            if (BrainCanvas.handleMoveInput() || pressedSoftKey == 2) {
               // Row 0 toggles sound immediately and rewrites its own label. Rows 1 to 5 only
               // record themselves in selectedItem.
               if (choice == 0) {
                  soundOn = !soundOn;
                  if (soundOn) {
                     BrainCanvas.playSound(0);
                  } else {
                     BrainCanvas.stopSound();
                  }

                  menuText[4] = strings[26] + strings[soundOn ? 27 : 28];
               } else if (choice == 1) {
                  selectedItem = 1;
               } else if (choice == 2) {
                  selectedItem = 2;
               } else if (choice == 3) {
                  selectedItem = 3;
                  BrainCanvas.playSound(3);
               } else if (choice == 4) {
                  selectedItem = 4;
               } else if (choice == 5) {
                  selectedItem = 5;
               }
            }

            // The help message follows the highlighted row. showMessage is called only when
            // statusText differs, not on every tick.
            if (choice == 0) {
               if (!statusText.equals(strings[145])) {
                  BrainCanvas.showMessage(0, strings[145]);
               }
            } else if (choice == 2) {
               if (!statusText.equals(strings[41])) {
                  BrainCanvas.showMessage(0, strings[41]);
               }
            } else if (choice == 3) {
               if (!statusText.equals(strings[42])) {
                  BrainCanvas.showMessage(0, strings[42]);
               }
            } else if (choice == 4) {
               if (!statusText.equals(strings[43])) {
                  BrainCanvas.showMessage(0, strings[43]);
               }
            } else if (choice == 5) {
               if (!statusText.equals(strings[44])) {
                  BrainCanvas.showMessage(0, strings[44]);
               }
            } else if (choice == 1 && !statusText.equals(strings[40])) {
               BrainCanvas.showMessage(0, strings[40]);
            }
            break;
         }
         case 2:
            BrainCanvas.setMoveState(0, 6, 0, 255);
            menuText[4] = strings[33];
            menuText[5] = strings[34];
            menuText[6] = strings[35];
            menuText[7] = strings[36];
            menuText[8] = strings[38];
            menuText[9] = strings[37];
            menuText[0] = strings[32];
            BrainCanvas.showMessage(0, strings[43]);
            BrainCanvas.setSoftKeys(-2, -3);
            pendingView = 3;
            break;
         case 3:
            if (pressedSoftKey == 1) {
               pendingView = 0;
            }

            if (BrainCanvas.handleMoveInput() || pressedSoftKey == 2) {
               int choice = cursor;
               // A language is applied only when it changes. Byte 20 must be written before screen
               // 28 is queued, because loadingScreen reads it to pick the language file.
               if (language != 0 + choice) {
                  language = 0 + choice;
                  BrainCanvas.setByte(20, language);
                  // After byte 20 is written, loadSave(true) runs and the queue is emptied, so
                  // screen 28 loads the strings file for the new language.
                  BrainCanvas.loadSave(true);
                  BrainCanvas.resetQueue();
                  BrainCanvas.queueAction(28, true);
                  BrainCanvas.hasPending();
               }
            }
            break;
         case 4: {
            BrainCanvas.setMoveState(0, 3, 0, 255);
            menuText[4] = strings[208];
            menuText[5] = strings[213];
            menuText[6] = strings[214];
            menuText[7] = strings[210];
            // Each profile row's stored value goes in menuText[8 + row] and is drawn under its
            // label: the name, the byte 13 choice as string 206 or 207, and the date as
            // day/month/year.
            menuText[8] = BrainCanvas.readName(7);
            menuText[9] = BrainCanvas.readByte(13) == 0 ? strings[206] : strings[207];
            short year = BrainCanvas.readShortLE(14);
            byte day = BrainCanvas.readByte(16);
            byte month = BrainCanvas.readByte(17);
            menuText[10] = day + "/" + month + "/" + year;
            menuText[0] = strings[31];
            BrainCanvas.showMessage(0, strings[42]);
            BrainCanvas.setSoftKeys(-2, -3);
            pendingView = 5;
            break;
         }
         case 5:
            if (pressedSoftKey == 1) {
               pendingView = 0;
            }

            if (BrainCanvas.handleMoveInput() || pressedSoftKey == 2) {
               BrainCanvas.playSound(3);
               // cursor 0, 1 or 2 becomes entryMode 0, 2 or 4, the view dateEntryScreen opens
               // first: the name, the byte 13 choice or the date.
               entryMode = cursor * 2;
               pendingView = 6;
            }
            break;
         case 6:
            // Empties the queue, then queues the editor (30) followed by screen 5.
            BrainCanvas.resetQueue();
            BrainCanvas.queueAction(30, false);
            BrainCanvas.queueAction(5, false);
            BrainCanvas.hasPending();
            break;
         default:
            break;
         }
      }

      // Setup views change pendingView in the same tick they run, so only the input views 1, 3 and
      // 5 are drawn; view 6 never is.
      if (phase == 2 && currentView == pendingView && currentView != 6) {
         sprites[0].drawFrame(graphics, language == 1 ? 11 : 0, 0, 0, 0, 0, 0);
         graphics.setClip(0, 34, 176, 186);
         overlays[0].drawFrame(graphics, 0, 88, 110, 0, 0, 0);
         graphics.setClip(0, 0, 176, 220);
         int dateY = 25;
         images[1].setPalette(3);
         images[1].drawString(graphics, dateText, 174, dateY, 24);
         images[3].setPalette(3);
         images[5].setPalette(0);
         int top = 74;
         sprites[1].setPalette(0);
         sprites[1].drawFrame(graphics, 2, 34, top, 0, 0, 0);
         images[3].drawString(graphics, menuText[0], 35, top + 11 + 4, 3);
         graphics.setColor(0);
         graphics.drawRect(4, top, 60, 32);
         top -= 24;
         if (cursor > 0) {
            BrainCanvas.drawArrow(images[5], 0, 124, top - 1, 0, -1, 8);
         }

         overlays[1].setPalette(0);

         // Rows are 18 pixels apart. In the profile lists each label is followed 9 pixels lower by
         // its value, so rows there are 27 pixels apart.
         for(int row = 0; row < cursorLimit; ++row) {
            if (row == cursor) {
               graphics.setColor(BrainCanvas.blendColor(16089387, 16777215));
               graphics.fillRect(72, top, 104, 9);
               graphics.setColor(0);
               graphics.drawRect(70, top - 2, 107, 12);
            } else {
               graphics.setClip(72, top, 104, 9);
               overlays[1].drawFrame(graphics, 0, 124, top, 0, 0, 0);
               graphics.setClip(0, 0, 176, 220);
               graphics.setColor(0);
               graphics.drawRect(72, top, 104, 9);
            }

            if (selectedItem == row) {
               images[3].drawString(graphics, "Bloqu\u00e9", 74, top + 0 + 0, 20);
            } else {
               images[3].drawString(graphics, menuText[4 + row], 74, top + 0 + 0, 20);
            }

            if (currentView == 4 || currentView == 5) {
               top += 9;
               images[1].setPalette(1);
               images[1].drawString(graphics, menuText[8 + row], 173, top + 3, 24);
            }

            top += 18;
         }

         if (cursor < cursorLimit - 1) {
            top -= 9;
            BrainCanvas.drawArrow(images[5], 1, 124, top + 2, 0, 1, 8);
         }

         overlays[1].setPalette(1);
         BrainCanvas.drawOverlayTransition();
         BrainCanvas.drawCornerArrows();
      }

   }

   /**
    * Result screen after a game. It counts up the score, shows the grade and plays its sound, then
    * moves on to awards and a tip. vars[0] and vars[6] sum frameDelta, vars[2] is the displayed
    * score, vars[3] its step and vars[5] the sound stage.
    */
   public static final void progressScreen(int phase) {
      if (phase == 0) {
         vars = new int[7];
         vars[0] = 0;
         vars[2] = 0;
         vars[3] = 1;
         // A negative score is clamped to 0 before it is shown or saved.
         if (score < 0) {
            score = 0;
         }

         vars[1] = 0;
         if (correctCount + wrongCount > 0) {
            // Percent correct with integer division: 7 correct and 3 wrong give 70. With no
            // answers it stays 0.
            vars[1] = 100 * correctCount / (correctCount + wrongCount);
         }

         images[2].measureString(strings[66]);
         vars[4] = Sprite.textWidth;
         pendingView = 0;
         vars[5] = 0;
         vars[6] = 0;
         // The best score and tier are overwritten when the new score is at least the stored one,
         // so a tie also replaces the tier. World 1, mode 2, level 0 is slot 15, stored at offsets
         // 307 and 467.
         if (score >= BrainCanvas.getInt(247 + 4 * (worldIndex * 3 * 3 + lastMode * 3 + levelIndex))) {
            BrainCanvas.setInt(247 + 4 * (worldIndex * 3 * 3 + lastMode * 3 + levelIndex), score);
            BrainCanvas.setByte(452 + (worldIndex * 3 * 3 + lastMode * 3 + levelIndex), grade);
            BrainCanvas.loadSave(true);
         }
      }

      if (phase == 1) {
         currentView = pendingView;
         BrainCanvas.tickScreen();
         switch(currentView) {
         case 0:
            // View 0 waits until more than 2000 ms have been summed.
            vars[0] = (int)(vars[0] + frameDelta);
            if (vars[0] > 2000) {
               vars[0] = 0;
               pendingView = 1;
            }
            break;
         case 1:
            // The displayed score grows by 1, 2, 3 and so on. It passes 100 after 14 ticks (105,
            // clamped to the score), and a key jumps straight to the final score.
            vars[2] += vars[3];
            ++vars[3];
            if (vars[2] >= score || (keyPressedFlags | keyRepeatFlags) != 0) {
               vars[2] = score;
               pendingView = 2;
               BrainCanvas.playSound(0);
            }
            break;
         case 2:
            // vars[5] steps from 0 to 1 to 2. Sound 1 plays at once, and after 1000 ms a grade
            // sound plays: 4 for grades 0 and 1, 3 for 2 and 3, 2 for 4 and 5, and none otherwise.
            if (vars[5] == 0) {
               BrainCanvas.playSound(1);
               vars[5] = 1;
            } else if (vars[5] == 1) {
               vars[6] = (int)(vars[6] + frameDelta);
               if (vars[6] >= 1000 && vars[5] == 1) {
                  vars[5] = 2;
                  switch(grade) {
                  case 0:
                  case 1:
                     BrainCanvas.playSound(4);
                     break;
                  case 2:
                  case 3:
                     BrainCanvas.playSound(3);
                     break;
                  case 4:
                  case 5:
                     BrainCanvas.playSound(2);
                     break;
                  default:
                     break;
                  }
               }
            }

            // vars[0] was reset when view 0 ended and view 1 leaves it alone, so this 2000 ms
            // counts from the start of view 2.
            vars[0] = (int)(vars[0] + frameDelta);
            if (vars[0] > 2000) {
               vars[0] = 0;
               pendingView = 3;
            }
            break;
         case 3:
            // showMessage(1, null) is called once, after which the view waits for screenState to
            // be 3.
            if (vars[0] == 0) {
               BrainCanvas.showMessage(1, null);
               ++vars[0];
            } else if (screenState == 3) {
               pendingView = 4;
            }
            break;
         case 4:
            if ((keyPressedFlags | keyRepeatFlags) != 0) {
               // When updateAwards returns true, view 6 is shown first. Otherwise, a 1 at
               // saveData[443] ends the screen without view 7's message.
               if (BrainCanvas.updateAwards()) {
                  pendingView = 6;
               } else if (saveData[443] == 1) {
                  BrainCanvas.hasPending();
               } else {
                  pendingView = 7;
               }
            }
            break;
         case 5:
            if ((keyPressedFlags | keyRepeatFlags) != 0) {
               BrainCanvas.hasPending();
            }
            break;
         case 6:
            if ((keyPressedFlags | keyRepeatFlags) != 0) {
               pendingView = 7;
            }
            break;
         case 7:
            // Shows tip string tipIndex + 1 from its first page; view 5 then waits for a key
            // before calling hasPending.
            BrainCanvas.showMessage(0, strings[tipIndex + 1]);
            tipPage = 0;
            pendingView = 5;
            break;
         default:
            break;
         }
      }

      if (phase == 2) {
         if (currentView <= 4) {
            BrainCanvas.drawHeader(graphics, strings[23]);
            int panelY = 36;
            int panelHeight = 49;
            graphics.setColor(frameColor);
            graphics.fillRect(0, panelY, 176, panelHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, panelY + 1, 176, 1);
            graphics.fillRect(0, panelY + panelHeight - 2, 176, 1);
            images[1].setPalette(0);
            images[1].drawString(graphics, strings[63], 40, panelY + 7, 0);
            images[1].drawString(graphics, strings[64], 40, panelY + 21, 0);
            images[1].drawString(graphics, strings[65], 40, panelY + 35, 0);
            images[3].setPalette(3);
            images[3].drawNumber(graphics, correctCount, 132, panelY + 7, 24);
            images[3].drawNumber(graphics, wrongCount, 132, panelY + 21, 24);
            images[3].drawNumber(graphics, vars[1], 132, panelY + 35, 24);
            images[3].drawString(graphics, "%", 133, panelY + 35, 0);
            // The score block starts 15 pixels below the 49-pixel panel, at y 100.
            int scoreY = panelY + (panelHeight + 15);
            if (currentView >= 1) {
               images[2].setPalette(1);
               images[2].drawString(graphics, strings[66], 44, scoreY, 17);
               images[2].setPalette(2);
               images[2].drawNumber(graphics, vars[2], 44, scoreY + 17 + 8, 17);
               graphics.setColor(highlightColor);
               // The underline is as wide as string 66 measured in phase 0 and is centred on x 44.
               graphics.fillRect(44 - (vars[4] >> 1), scoreY + 17 + 4, vars[4], 1);
            }

            if (currentView >= 2) {
               // Tier 0 draws frame 1. Higher tiers draw frame grade - 1 of sprites[0] on top.
               if (grade == 0) {
                  sprites[1].setPalette(1);
                  sprites[1].drawFrame(graphics, 1, 132, scoreY + 17 + 4, 0, 0, 0);
               } else {
                  sprites[1].setPalette(0);
                  sprites[1].drawFrame(graphics, 0, 132, scoreY + 17 + 4, 0, 0, 0);
                  sprites[0].drawFrame(graphics, grade - 1, 132, scoreY + 17 + 4, 0, 0, 0);
               }
            }
         } else if (currentView != 5 && currentView != 7) {
            if (currentView == 6) {
               BrainCanvas.drawHeader(graphics, strings[199]);
               BrainCanvas.drawAwards();
            }
         } else {
            BrainCanvas.drawHeader(graphics, strings[24]);
            BrainCanvas.drawTips(true);
         }

         BrainCanvas.drawOverlayTransition();
         if (currentView >= 3) {
            images[1].setPalette(1);
            BrainCanvas.drawPrompt(images[1], 88, 175, 33);
         }
      }

      if (phase == 3) {
         // All four selection indexes go back to -1 when the result screen ends.
         gameMode = -1;
         worldIndex = -1;
         lastMode = -1;
         levelIndex = -1;
         BrainCanvas.hideMessage();
      }

   }

   /**
    * Result of the timed test over all worlds. The four score bars grow along with a counted
    * total, and the four values and their average are stored as a new history record. The new
    * average is then animated against the previous one, with particles while it rises.
    */
   public static final void statsScreen(int phase) {
      if (phase == 0) {
         vars = new int[41];
         menuText = new String[4];
         vars[0] = 0;
         vars[1] = 1;
         pendingView = 0;
         vars[2] = 0;
         vars[3] = 0;
         vars[4] = 0;

         // vars[4] becomes the largest saved world score, at least 1000, and vars[9] the points
         // per pixel. A best of 2500 gives 25, so no bar is more than 100 pixels high, and at 1000
         // or less the scale is fixed at 10.
         for(int world = 0; world < 4; ++world) {
            if (vars[4] < savedScores[world]) {
               vars[4] = savedScores[world];
            }
         }

         if (vars[4] > 1000) {
            vars[9] = vars[4] / 100;
         } else {
            vars[4] = 1000;
            vars[9] = 10;
         }

         menuText[0] = strings[50];
         menuText[1] = strings[51];
         menuText[2] = strings[52];
         menuText[3] = strings[53];
         // Keep at most eight history entries, dropping the oldest
         if (saveData[436] < 8) {
            ++saveData[436];
         } else {
            // Record 1 is bytes 396 to 400. Copying 35 bytes from 401 moves records 2 to 8 down by
            // one, and the new record then overwrites slot 8.
            System.arraycopy(saveData, 401, saveData, 396, 35);
         }

         // Record n is at 391 + n * 5. Slot 0 (bytes 391 to 394) holds this run's four world
         // values, which are copied into the new record.
         saveData[391 + saveData[436] * 5 + 0] = saveData[391];
         saveData[391 + saveData[436] * 5 + 1] = saveData[392];
         saveData[391 + saveData[436] * 5 + 2] = saveData[393];
         saveData[391 + saveData[436] * 5 + 3] = saveData[394];
         saveData[391 + saveData[436] * 5 + 4] = 0;
         vars[17] = 0;
         vars[18] = 0;

         for(int world = 0; world < 4; ++world) {
            vars[18] += saveData[391 + world];
            vars[17] += savedScores[world];
         }

         vars[16] = 0;
         // The average is the integer mean of the four values: 60, 70, 80 and 95 sum to 305 and
         // give 76.
         saveData[391 + saveData[436] * 5 + 4] = (byte)(vars[18] / 4);
         vars[10] = 0;
         // vars[13] ends as the new average and vars[14] as the average of the record before it,
         // or 0 when this is the first record.
         vars[14] = vars[13] = saveData[391 + saveData[436] * 5 + 4];
         if (saveData[436] > 1) {
            vars[14] = saveData[391 + (saveData[436] - 1) * 5 + 4];
         } else {
            vars[14] = 0;
         }

         particles = new FontTable[5];
         vars[39] = 0;

         // Five particles are built from index % 4 and index, and each animation slot of
         // sprites[1] is reset.
         for(int index = 0; index < 5; ++index) {
            sprites[1].setAnimSlot(index, 0, true);
            particles[index] = new FontTable(index % 4, index);
         }
      }

      if (phase == 1) {
         currentView = pendingView;
         switch(currentView) {
         case 0:
            // Bars and total grow together: vars[0] is the shared bar height in points and
            // vars[16] the counted total, which adds vars[17] * vars[1] / vars[4] per tick. The
            // view ends when the total is reached, the bars reach vars[4] or a key is pressed, and
            // both then jump to their end values.
            vars[0] += vars[1];
            ++vars[1];
            vars[16] += vars[17] * vars[1] / vars[4];
            if (vars[16] < vars[17] && vars[0] < vars[4] && (keyPressedFlags | keyRepeatFlags) == 0) {
               break;
            }

            vars[16] = vars[17];
            vars[0] = vars[4];
            pendingView = 1;
            BrainCanvas.playSound(2);
            break;
         case 1:
            if ((keyPressedFlags | keyRepeatFlags) != 0) {
               if (BrainCanvas.updateAwards()) {
                  pendingView = 2;
                  break;
               }

               pendingView = 3;
            }
            break;
         case 2:
            if ((keyPressedFlags | keyRepeatFlags) != 0) {
               pendingView = 3;
            }
            break;
         case 3:
            // View 3 waits 11 ticks, or for a key, before the gain animation starts. phaseElapsed
            // is reused as that animation's clock.
            if (vars[10] <= 10 && (keyPressedFlags | keyRepeatFlags) == 0) {
               ++vars[10];
               break;
            }

            pendingView = 4;
            phaseElapsed = 0;
            vars[10] = 0;
            break;
         case 4:
            // vars[15] moves linearly from 0 to the change in average over 3000 ms, so a rise of
            // 12 shows 6 after 1500 ms. Reaching the value or pressing a key ends the view.
            if (vars[14] + vars[15] != vars[13] && (keyPressedFlags | keyRepeatFlags) == 0) {
               ++vars[10];
               vars[15] = (vars[13] - vars[14]) * phaseElapsed / 3000;
               phaseElapsed = (int)(phaseElapsed + frameDelta);
               if (phaseElapsed > 3000) {
                  phaseElapsed = 3000;
               }
               break;
            }

            vars[15] = vars[13] - vars[14];
            pendingView = 5;
            vars[10] = 0;
            break;
         case 5:
            BrainCanvas.tickScreen();
            if (vars[10] == 0) {
               // The sound follows the new average in bands of 20: 45 gives band 2 and sound 5.
               // Values of 0 or less stay in band 0, and values above 100 in band 4.
               int band = (vars[13] - 1) / 20;
               if (band < 0) {
                  band = 0;
               } else if (band > 4) {
                  band = 4;
               }

               BrainCanvas.playSound(3 + band);
               vars[11] = BrainCanvas.commentIndex(vars[14], vars[13]);
               BrainCanvas.showMessage(0, strings[vars[11]]);
               // statusKind grades the change: up by more than 10 is 1, up by 1 to 10 is 2, down
               // by more than 5 is 5, down by 1 to 5 is 4, and no change is 3.
               if (vars[13] - vars[14] > 10) {
                  statusKind = 1;
               } else if (vars[13] - vars[14] > 0) {
                  statusKind = 2;
               } else if (vars[14] - vars[13] > 5) {
                  statusKind = 5;
               } else if (vars[14] - vars[13] > 0) {
                  statusKind = 4;
               } else {
                  statusKind = 3;
               }

               ++vars[10];
            }

            if ((keyPressedFlags | keyRepeatFlags) != 0) {
               // The save is written before screen 7 is queued.
               BrainCanvas.loadSave(true);
               BrainCanvas.queueAction(7, false);
               BrainCanvas.hasPending();
            }
            break;
         default:
            break;
         }
      }

      if (phase == 2) {
         BrainCanvas.drawHeader(graphics, strings[68]);
         if (currentView <= 1) {
            BrainCanvas.drawGraph(20, 179, 143, 1000 / vars[9], false, true, 0, 5, 10, 25, false, -1, 1, "", "");

            for(int world = 0; world < 4; ++world) {
               // Each bar shows the smaller of vars[0] and its own score, so all bars grow
               // together and each stops at its score. Bar x is 25 + 35 * world and the base is at
               // y 180.
               vars[5] = vars[0] > savedScores[world] ? savedScores[world] : vars[0];
               graphics.setColor(chartColors[world << 1]);
               vars[8] = vars[5] / vars[9];
               vars[6] = 25 + 35 * world;
               vars[7] = 180 - vars[8];
               graphics.fillRect(vars[6], vars[7], 25, vars[8]);
               graphics.setColor(0);
               graphics.drawRect(vars[6], vars[7], 25, vars[8]);
               graphics.setColor(chartColors[(world << 1) + 1]);
               graphics.fillRect(vars[6], vars[7] - 7 - 2 - 3, 25, 9);
               graphics.setColor(0);
               graphics.drawRect(vars[6], vars[7] - 7 - 2 - 3, 25, 9);
               images[1].setPalette(1);
               images[1].drawNumber(graphics, vars[5], vars[6] + 12, vars[7] - 1, 33);
               int labelY = 183;
               images[1].setPalette(1);
               images[1].drawString(graphics, menuText[world], vars[6] + 12 + 1, labelY, 17);
            }

            images[1].setPalette(1);
            BrainCanvas.drawPrompt(images[1], 88, 219, 33);
            images[3].setPalette(3);
            images[3].drawString(graphics, strings[22], 75, 31, 17);
            images[3].setPalette(2);
            images[3].drawNumber(graphics, vars[16], 172, 31, 9);
         } else if (currentView != 3 && currentView != 4 && currentView != 5) {
            if (currentView == 2) {
               BrainCanvas.drawHeader(graphics, strings[199]);
               BrainCanvas.drawAwards();
               images[1].setPalette(1);
               BrainCanvas.drawPrompt(images[1], 88, 199, 17);
            }
         } else {
            graphics.setColor(13816530);
            graphics.fillRect(0, 55, 176, 110);
            graphics.setColor(16359737);
            graphics.fillRect(0, 57, 176, 12);
            graphics.setColor(14642688);
            graphics.drawLine(0, 55, 176, 55);
            graphics.drawLine(0, 165, 176, 165);
            graphics.setColor(-1);
            graphics.drawLine(0, 56, 176, 56);
            graphics.drawLine(0, 164, 176, 164);
            images[1].setPalette(1);
            images[1].drawString(graphics, strings[69], 88, 63, 3);
            if (currentView >= 3) {
               BrainCanvas.drawPercentBar(44, 110, vars[14]);
            }

            if (currentView >= 4) {
               // When the average did not rise, the new value uses drawPercentBar. Otherwise the
               // bar is drawn from images[0] frames, with frame 3 + percent / 10 as the fill.
               if (vars[14] >= vars[13]) {
                  BrainCanvas.drawPercentBar(132, 110, vars[14] + vars[15]);
               } else {
                  int barX = 132;
                  int textY = 107;
                  int percent = vars[14] + vars[15];
                  images[0].drawFrame(graphics, 0, barX, 110, 0, 0, 0);
                  images[0].drawFrame(graphics, 3 + percent / 10, barX, 110, 0, 0, 0);
                  images[3].setPalette(1);
                  sprites[2].drawString(graphics, "" + (percent > 0 ? percent + 1 : 0) + "%", barX, textY, 17);
               }
            }

            if (currentView >= 5) {
               BrainCanvas.drawOverlayTransition();
            }

            // In view 3 the icon blinks: it is drawn only when vars[10] is a multiple of 3.
            if (currentView != 3 || vars[10] % 3 == 0) {
               images[5].setPalette(0);
               images[5].drawFrame(graphics, 2, 88, 110, 0, 0, 0);
            }

            images[1].setPalette(1);
            BrainCanvas.drawPrompt(images[1], 88, 165, 33);
            if (vars[15] > 0) {
               // New spawn coordinates are drawn every frame but are used only when a particle
               // respawns.
               int spawnX = ((BrainCanvas.random.nextInt() & Integer.MAX_VALUE) % 1801 + 0 >> 2) + 150 + 1;
               int spawnY = ((BrainCanvas.random.nextInt() & Integer.MAX_VALUE) % 65 + 0 >> 1) + 32 + 1;
               ++framesSinceSpawn;

               for(int index = 0; index < 5; ++index) {
                  // A finished particle respawns only after more than 4 frames since the last
                  // spawn.
                  if (particles[index].finished && framesSinceSpawn > 4) {
                     // One spawn in four passes true as the last argument.
                     particles[index].spawn(spawnX, spawnY, (BrainCanvas.random.nextInt() & Integer.MAX_VALUE) % 4 + 0 == 0);
                     framesSinceSpawn = 0;
                  }

                  particles[index].update();
               }

               graphics.setClip(0, 0, 176, 220);
               // Every seventh frame the five animation slots of sprites[1] are reset.
               if (++vars[39] > 6) {
                  vars[39] = 0;
                  int randomFrame = (BrainCanvas.random.nextInt() & Integer.MAX_VALUE) % 11 + 0;

                  for(int index = 0; index < 5; ++index) {
                     sprites[1].setAnimSlot(index, 0, true);
                  }
               }

               for(int index = 0; index < 5; ++index) {
                  particles[index].draw(graphics);
               }
            }
         }
      }

      if (phase == 3) {
         gameMode = -1;
         worldIndex = -1;
         lastMode = -1;
         levelIndex = -1;
         BrainCanvas.hideMessage();
      }

   }

   /**
    * Two-stage prompt. strings[143] is shown until splashElapsed, which sums frameDelta, passes
    * 4000. Then a two-row choice follows: vars[0] is the highlighted row, and confirming stores it
    * in splashChoice.
    */
   public static final void soundPromptScreen(int phase) {
      if (phase == 0) {
         vars = new int[1];
         splashChoice = 0;
         vars[0] = 0;
         splashElapsed = 0;
         splashStage = 0;
      }

      if (phase == 1) {
         if (splashStage == 0) {
            splashElapsed = (int)(splashElapsed + frameDelta);
            if (splashElapsed > 4000) {
               if (splashTextA == 145) {
                  // When splashTextA is 145 (as initTitle sets it), the choice comes from
                  // cMIDlet.soundOn and the prompt is skipped.
                  splashChoice = cMIDlet.soundOn ? 0 : 1;
                  BrainCanvas.hasPending();
                  return;
               }

               splashStage = 1;
               Sprite.linesCached = false;
               BrainCanvas.setSoftKeys(-5, -3);
            }
         } else if ((keyPressedFlags & 8192) == 0 && (keyPressedFlags & 262176) == 0) {
            if ((keyPressedFlags & 131328) != 0 || (keyPressedFlags & 16388) != 0) {
               vars[0] = (vars[0] + 1) % 2;
            }
         } else {
            if (vars[0] == 1) {
               splashChoice = 1;
            } else {
               splashChoice = 0;
            }

            BrainCanvas.hasPending();
         }
      }

      if (phase == 2) {
         graphics.setClip(0, 0, 176, 220);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 220);
         if (splashStage == 0) {
            int bandY = 66;
            graphics.setColor(16750848);
            // Stage 0 draws a band from y 66 to 154, 88 pixels high, with string 143 wrapped
            // inside it.
            graphics.fillRect(0, bandY, 176, 220 - 2 * bandY);
            graphics.setColor(0);
            graphics.drawLine(0, bandY + 1, 176, bandY + 1);
            graphics.drawLine(0, 220 - bandY - 2, 176, 220 - bandY - 2);
            images[1].setPalette(1);
            images[1].drawTextBox(graphics, strings[143], 88, 110, 154, 220 - 2 * bandY, 0, true);
         } else {
            int bandY = 82;
            graphics.setColor(16750848);
            graphics.fillRect(0, bandY, 176, 55);
            graphics.setColor(0);
            graphics.drawLine(0, bandY + 1, 176, bandY + 1);
            graphics.drawLine(0, bandY + 55 - 2, 176, bandY + 55 - 2);
            images[1].setPalette(1);
            bandY += 7;
            images[1].drawTextBox(graphics, strings[splashTextA], 88, bandY + 7, 176, 50, 0, true);
            bandY += 21;
            graphics.setColor(6710886);
            // The highlight bar sits 1 pixel above the first row, or 9 below it for the second
            // row, matching the 10-pixel row step.
            int highlightOffset = -1;
            if (vars[0] == 1) {
               highlightOffset = 9;
            }

            graphics.fillRect(0, bandY + highlightOffset, 176, 9);
            images[1].setPalette(3);
            images[1].drawString(graphics, strings[splashTextB], 88, bandY, 17);
            bandY += 10;
            images[1].drawString(graphics, strings[splashTextC], 88, bandY, 17);
            BrainCanvas.drawCornerArrows();
         }
      }

      if (phase == 3) {
         BrainCanvas.setSoftKeys(-5, -5);
      }

   }

   /**
    * Runs once the language file queued by settingsScreen is loaded. With lastAction 3, mainScreen
    * puts settings back in front, and settings reopens its language list.
    */
   public static final void languageScreen(int phase) {
      if (phase == 0) {
         lastAction = 3;
         BrainCanvas.queueAction(5, true);
         BrainCanvas.hasPending();
      }

   }

   /**
    * Browser of world and mode descriptions: one row picks the world, the other the mode, and the
    * description below scrolls by itself. From the options panel it starts on the running world
    * and mode, draws over the board and ignores arrow keys. Otherwise it starts at world 0, mode
    * 0.
    */
   public static final void selectionScreen(int phase) {
      if (phase == 0) {
         itemLabels = new String[28];
         menuState = new int[5];
         BrainCanvas.setSoftKeys(-2, -5);
         if (!menuActive) {
            menuState[1] = 0;
            menuState[0] = 0;
         } else {
            menuState[0] = worldIndex;
            menuState[1] = lastMode;
         }

         itemLabels[0] = strings[46];
         itemLabels[1] = strings[47];
         itemLabels[2] = strings[48];
         itemLabels[3] = strings[49];

         for(int index = 0; index < 12; ++index) {
            itemLabels[4 + index] = strings[0 + index];
            itemLabels[16 + index] = strings[127 + index];
         }

         images[3].setPalette(4);
         images[3].measureString(itemLabels[0 + menuState[0]]);
         menuState[4] = Sprite.textWidth;
      }

      if (phase == 1) {
         BrainCanvas.pollSoftKeys();
         if ((keyPressedFlags | keyRepeatFlags) != 0 && !menuActive) {
            Sprite.linesCached = false;
            int sound = 2;
            // On the world row, left and right cycle the world from 0 to 3 and reset the mode to
            // 0; on the mode row they cycle the mode from 0 to 2. Any change restarts the
            // description scroll.
            if ((keyPressedFlags & 32784) != 0) {
               sound = 1;
               if (menuState[3] == 0) {
                  menuState[1] = 0;
                  if (--menuState[0] < 0) {
                     menuState[0] = 3;
                  }
               } else if (--menuState[1] < 0) {
                  menuState[1] = 2;
               }

               menuState[2] = 0;
               selectionChanged = true;
            } else if ((keyPressedFlags & 65600) != 0) {
               sound = 1;
               if (menuState[3] == 0) {
                  menuState[1] = 0;
                  if (++menuState[0] >= 4) {
                     menuState[0] = 0;
                  }
               } else if (++menuState[1] >= 3) {
                  menuState[1] = 0;
               }

               menuState[2] = 0;
               selectionChanged = true;
            } else if ((keyPressedFlags & 16388) != 0) {
               sound = 1;
               if (--menuState[3] < 0) {
                  menuState[3] = 1;
               }

               selectionChanged = true;
            } else if ((keyPressedFlags & 131328) != 0) {
               sound = 1;
               if (++menuState[3] >= 2) {
                  menuState[3] = 0;
               }

               selectionChanged = true;
            }

            // A sound plays only when no soft key was pressed.
            if (pressedSoftKey == 0) {
               BrainCanvas.playSound(sound);
            }

            images[3].setPalette(4);
            // The focused label is measured again so phase 2 can place its left arrow by the new
            // width.
            if (menuState[3] == 0) {
               images[3].measureString(itemLabels[0 + menuState[0]]);
            } else {
               images[3].measureString(itemLabels[4 + 3 * menuState[0] + menuState[1]]);
            }

            menuState[4] = Sprite.textWidth;
         }

         // Back always closes; only the standalone screen also sets pendingView to 0 for the
         // screen it returns to.
         if (pressedSoftKey == 1) {
            if (!menuActive) {
               pendingView = 0;
            }

            BrainCanvas.closeState();
            BrainCanvas.setSoftKeys(-5, -3);
         }
      }

      if (phase == 2) {
         int originX = 0;
         int originY = 0;
         if (menuActive) {
            // Over the options panel, the header is read from the ring slot two after queueHead
            // and mapped with -14 to a mode name, as optionsScreen does with the slot one ahead.
            BrainCanvas.drawHeader(graphics, strings[0 + queue[(queueHead + 2) % 32] - 14]);
            BrainCanvas.drawTimeLeft();
            BrainCanvas.drawHud();
            BrainCanvas.drawBoard();
            BrainCanvas.drawPanel(27, 34, 122, 152);
         } else {
            // Standalone, the header is drawn with these colours, and the default highlight and
            // frame colours are restored after the two rows.
            highlightColor = 5328205;
            frameColor = 6858447;
            BrainCanvas.drawHeader(graphics, strings[20]);
         }

         int lineY = 17;
         int reserved;
         if (!menuActive) {
            if (menuState[3] == 0) {
               images[3].setPalette(3);
            } else {
               images[3].setPalette(4);
            }

            images[3].drawString(graphics, itemLabels[0 + menuState[0]], 154, lineY, 24);
            images[5].setPalette(0);
            if (menuState[3] == 0) {
               BrainCanvas.drawArrow(images[5], 3, 154 - menuState[4] - 2, lineY + 4, -1, 0, 8);
               BrainCanvas.drawArrow(images[5], 2, 156, lineY + 4, 1, 0, 8);
            }

            images[3].setPalette(1);
            images[3].drawString(graphics, strings[55], 22, lineY, 20);
            lineY += 13;
            if (menuState[3] == 1) {
               images[3].setPalette(3);
            } else {
               images[3].setPalette(4);
            }

            images[3].drawString(graphics, itemLabels[4 + 3 * menuState[0] + menuState[1]], 154, lineY, 24);
            if (menuState[3] == 1) {
               BrainCanvas.drawArrow(images[5], 3, 154 - menuState[4] - 3, lineY + 4, -1, 0, 8);
               BrainCanvas.drawArrow(images[5], 2, 156, lineY + 4, 1, 0, 8);
            }

            images[3].setPalette(1);
            images[3].drawString(graphics, strings[54], 22, lineY, 20);
            reserved = 0;
            highlightColor = 16089387;
            frameColor = 6858447;
         } else {
            lineY += 13;
            reserved = 50;
         }

         images[1].setPalette(1);
         lineY += 13;
         // Standalone, the box is centred at y 131 below the two rows and is 158 by 177. Over the
         // board it is centred at y 110 and is 134 by 127. menuState[2] advances by one per frame
         // while text remains.
         if (images[1].drawTextBox(graphics, itemLabels[16 + 3 * menuState[0] + menuState[1]], 88, 110 + (menuActive ? 0 : (lineY - reserved) / 2), menuActive ? 134 : 158, 220 - reserved - lineY, menuState[2], true) > 0) {
            ++menuState[2];
         } else {
            menuState[2] = 0;
         }

         BrainCanvas.drawCornerArrows();
      }

      if (phase == 3) {
         itemLabels = null;
         menuState = null;
      }

   }

   /**
    * Best-score browser: the world and mode rows work as in selectionScreen, and a table lists the
    * stored best score for each of the three levels of the chosen world and mode. Unlike
    * selectionScreen, it handles arrow keys even over the options panel.
    */
   public static final void codeEntryScreen(int phase) {
      if (phase == 0) {
         digitLabels = new String[16];
         lastMenu = new int[12];
         BrainCanvas.setSoftKeys(-2, -5);
         BrainCanvas.showMessage(0, strings[57]);
         lastMenu[1] = 0;
         lastMenu[0] = 0;
         digitLabels[0] = strings[46];
         digitLabels[1] = strings[47];
         digitLabels[2] = strings[48];
         digitLabels[3] = strings[49];

         for(int index = 0; index < 12; ++index) {
            digitLabels[4 + index] = strings[0 + index];
         }

         images[3].setPalette(4);
         images[3].measureString(digitLabels[0 + lastMenu[0]]);
         lastMenu[4] = Sprite.textWidth + 14;
      }

      if (phase == 1) {
         // tickScreen runs only when the screen is not over the options panel.
         if (!menuActive) {
            BrainCanvas.tickScreen();
         }

         BrainCanvas.pollSoftKeys();
         if (pressedSoftKey == 1) {
            if (!menuActive) {
               pendingView = 0;
            }

            BrainCanvas.closeState();
         }

         if ((keyPressedFlags | keyRepeatFlags) != 0) {
            int sound = 2;
            if ((keyPressedFlags & 32784) != 0) {
               sound = 1;
               if (lastMenu[3] == 0) {
                  lastMenu[1] = 0;
                  if (--lastMenu[0] < 0) {
                     lastMenu[0] = 3;
                  }
               } else if (--lastMenu[1] < 0) {
                  lastMenu[1] = 2;
               }
            } else if ((keyPressedFlags & 65600) != 0) {
               sound = 1;
               if (lastMenu[3] == 0) {
                  lastMenu[1] = 0;
                  if (++lastMenu[0] >= 4) {
                     lastMenu[0] = 0;
                  }
               } else if (++lastMenu[1] >= 3) {
                  lastMenu[1] = 0;
               }
            } else if ((keyPressedFlags & 16388) != 0) {
               sound = 1;
               if (--lastMenu[3] < 0) {
                  lastMenu[3] = 1;
               }
            } else if ((keyPressedFlags & 131328) != 0) {
               sound = 1;
               if (++lastMenu[3] >= 2) {
                  lastMenu[3] = 0;
               }
            }

            if (sound != -1 && pressedSoftKey == 0) {
               BrainCanvas.playSound(sound);
            }

            // Message 57 goes with the world row and 56 with the mode row.
            if (lastMenu[3] == 0) {
               images[3].measureString(digitLabels[0 + lastMenu[0]]);
               BrainCanvas.showMessage(0, strings[57]);
            } else {
               images[3].measureString(digitLabels[4 + 3 * lastMenu[0] + lastMenu[1]]);
               BrainCanvas.showMessage(0, strings[56]);
            }

            lastMenu[4] = Sprite.textWidth + 14;
         }
      }

      if (phase == 2) {
         int originX = 0;
         if (menuActive) {
            BrainCanvas.drawPanel(27, 34, 122, 152);
         } else {
            sprites[0].drawFrame(graphics, language == 1 ? 11 : 0, 0, 0, 0, 0, 0);
            graphics.setClip(0, 34, 176, 186);
            overlays[0].drawFrame(graphics, 0, 88, 110, 0, 0, 0);
            graphics.setClip(0, 0, 176, 220);
            int dateY = 25;
            images[1].setPalette(3);
            images[1].drawString(graphics, dateText, 174, dateY, 24);
         }

         int lineY = 43;
         if (lastMenu[3] == 0) {
            images[3].setPalette(3);
         } else {
            images[3].setPalette(4);
         }

         images[3].drawString(graphics, digitLabels[0 + lastMenu[0]], 88, lineY, 17);
         images[5].setPalette(0);
         if (lastMenu[3] == 0) {
            BrainCanvas.drawArrow(images[5], 3, 88 - lastMenu[4] / 2 - 2, lineY + 4, -1, 0, 8);
            BrainCanvas.drawArrow(images[5], 2, 88 + lastMenu[4] / 2 + 2, lineY + 4, 1, 0, 8);
         }

         if (lastMenu[3] == 1) {
            images[3].setPalette(3);
         } else {
            images[3].setPalette(4);
         }

         lineY += 13;
         images[3].drawString(graphics, digitLabels[4 + 3 * lastMenu[0] + lastMenu[1]], 88, lineY, 17);
         if (lastMenu[3] == 1) {
            BrainCanvas.drawArrow(images[5], 3, 88 - lastMenu[4] / 2 - 2, lineY + 4, -1, 0, 8);
            BrainCanvas.drawArrow(images[5], 2, 88 + lastMenu[4] / 2 + 2, lineY + 4, 1, 0, 8);
         }

         lineY += 18;
         images[3].setPalette(1);
         images[3].drawString(graphics, strings[21], 88, lineY, 17);
         lineY += 9;
         // The table is centred in the space left below the header lines. With lineY 83 it starts
         // at 106, and row * 27 / 2 gives row offsets of 0, 13 and 27.
         int tableY = lineY + (220 - lineY - 45 - 45) / 2;
         images[3].setPalette(3);

         for(int row = 0; row < 3; ++row) {
            images[3].drawString(graphics, strings[59 + row], 29, tableY + row * 9 * 3 / 2, 20);
         }

         images[3].setPalette(1);

         for(int row = 0; row < 3; ++row) {
            // Slot (world * 3 + mode) * 3 + level is the same slot as worldIndex * 9 + lastMode *
            // 3 + level in mainScreen, read at 247 + 4 * slot.
            images[3].drawNumber(graphics, BrainCanvas.getInt(247 + ((lastMenu[0] * 3 + lastMenu[1]) * 3 + row) * 4), 147, tableY + row * 9 * 3 / 2, 24);
         }

         if (!menuActive) {
            overlays[1].setPalette(1);
            BrainCanvas.drawOverlayTransition();
         }

         BrainCanvas.drawCornerArrows();
      }

      if (phase == 3) {
         digitLabels = null;
         lastMenu = null;
      }

   }

   /**
    * Profile editor in three parts: views 0 and 1 type a name on a letter grid, 2 and 3 choose the
    * value of byte 13, and 4 and 5 edit a date digit by digit. During first-run setup the parts
    * follow one another, and when opened from settings a single part is edited before returning.
    */
   public static final void dateEntryScreen(int phase) {
      if (phase == 0) {
         menuText = new String[3];
         vars = new int[13];
         // entryMode 0, 2 or 4 opens that view, -2 keeps the view mainScreen left in pendingView,
         // and any other value starts at the name.
         if (entryMode >= 0) {
            pendingView = entryMode;
         } else if (entryMode != -2) {
            pendingView = 0;
         }

         BrainCanvas.refreshDate();
      }

      if (phase == 1) {
         BrainCanvas.pollSoftKeys();
         BrainCanvas.tickScreen();
         currentView = pendingView;
         switch(currentView) {
         case 0:
            BrainCanvas.showMessage(0, strings[202]);
            // The buffer is reused between visits and refilled from the stored name, so vars[2]
            // starts at the stored length.
            if (codeBuffer == null) {
               codeBuffer = new StringBuffer(BrainCanvas.readName(7));
            } else {
               codeBuffer.delete(0, codeBuffer.length());
               codeBuffer.append(BrainCanvas.readName(7));
            }

            vars[0] = 0;
            vars[1] = 0;
            vars[2] = codeBuffer.length();
            // The left soft key gets -2 only when editing from settings, and the right soft key
            // gets -3 only while the name is not empty; otherwise each gets -5.
            BrainCanvas.setSoftKeys(entryMode >= 0 ? -2 : -5, vars[2] == 0 ? -5 : -3);
            vars[12] = 0;
            menuText[0] = strings[201];
            menuText[1] = strings[148];
            menuText[2] = strings[203];
            pendingView = 1;
            break;
         case 1:
            // Saving happens on soft key 2 with a name that is not empty, or when the done button
            // has set vars[12].
            if (pressedSoftKey == 2 && vars[2] > 0 || vars[12] == 1) {
               BrainCanvas.writeName(7, codeBuffer.toString());
               if (entryMode >= 0) {
                  lastAction = 4;
                  BrainCanvas.hasPending();
               } else {
                  pendingView = 2;
               }
            } else if (pressedSoftKey == 1 && entryMode >= 0) {
               lastAction = 4;
               BrainCanvas.hasPending();
            }

            if ((keyPressedFlags & 16388) != 0) {
               if (--vars[0] < 0) {
                  vars[0] = 0;
               }
            } else if ((keyPressedFlags & 131328) != 0) {
               // Moving down past row 3 stops on button row 4. Arriving there selects column 1,
               // the button on the right, while pressing down again on row 4 keeps the column.
               if (++vars[0] >= 4) {
                  if (vars[0] == 4) {
                     vars[1] = 1;
                  }

                  vars[0] = 4;
               }
            } else if ((keyPressedFlags & 32784) != 0) {
               if (--vars[1] < 0) {
                  vars[1] = 0;
               }
            } else if ((keyPressedFlags & 65600) != 0) {
               // Columns run from 0 to 8 in the grid and from 0 to 1 on the button row.
               int lastColumn = vars[0] >= 4 ? 1 : 8;
               if (++vars[1] > lastColumn) {
                  vars[1] = lastColumn;
               }
            } else if ((keyPressedFlags & 262176) != 0) {
               // Select types digitChars[row * 9 + column] while fewer than six characters are
               // held. On the button row, column 0 deletes the last character and column 1 sets
               // vars[12] so the name is saved on the next tick; both need a name that is not
               // empty.
               if (vars[0] < 4) {
                  if (vars[2] < 6) {
                     codeBuffer.append(digitChars[vars[0] * 9 + vars[1]]);
                     ++vars[2];
                  }
               } else if (vars[2] > 0) {
                  if (vars[1] == 0) {
                     --vars[2];
                     codeBuffer.deleteCharAt(vars[2]);
                  } else {
                     vars[12] = 1;
                  }
               }

               BrainCanvas.setSoftKeys(entryMode >= 0 ? -2 : -5, vars[2] == 0 ? -5 : -3);
            }
            break;
         case 2:
            BrainCanvas.showMessage(0, strings[211]);
            BrainCanvas.setSoftKeys(-2, -3);
            menuText[0] = strings[206];
            menuText[1] = strings[207];
            // A stored value of 2 is shown as the first choice.
            vars[0] = BrainCanvas.readByte(13) == 2 ? 0 : BrainCanvas.readByte(13);
            pendingView = 3;
            break;
         case 3:
            // Confirming with soft key 2 or a key in 262176 writes byte 13. Back returns when
            // entryMode is above 0, and otherwise goes back to the name view.
            if (pressedSoftKey != 2 && (keyPressedFlags & 262176) == 0) {
               if (pressedSoftKey == 1) {
                  if (entryMode > 0) {
                     lastAction = 4;
                     BrainCanvas.hasPending();
                  } else {
                     pendingView = 0;
                  }
               }
            } else {
               BrainCanvas.setByte(13, vars[0]);
               if (entryMode >= 0) {
                  lastAction = 4;
                  BrainCanvas.hasPending();
               } else {
                  pendingView = 4;
               }
            }

            if ((keyPressedFlags & 16388) == 0 && (keyPressedFlags & 32784) == 0 && (keyPressedFlags & 131328) == 0 && (keyPressedFlags & 65600) == 0) {
               break;
            }

            // Any arrow key flips the choice between 0 and 1.
            vars[0] = vars[0] + 1 & 1;
            break;
         case 4: {
            BrainCanvas.showMessage(0, strings[209]);
            BrainCanvas.setSoftKeys(-2, -3);
            menuText[0] = strings[209];
            short year = BrainCanvas.readShortLE(14);
            // A year of 1900 is shown as 1980.
            if (year == 1900) {
               year = 1980;
            }

            // The date digits go to vars[3..10] as MM DD YYYY, the order clampDate checks: 1980
            // gives 1, 9, 8, 0 in vars[7..10]. vars[11] is the cursor (0 to 7) over
            // vars[3 + cursor].
            vars[7] = year / 1000;
            vars[8] = year / 100 % 10;
            vars[9] = year / 10 % 10;
            vars[10] = year % 10;
            byte day = BrainCanvas.readByte(16);
            vars[5] = day / 10;
            vars[6] = day % 10;
            byte month = BrainCanvas.readByte(17);
            vars[3] = month / 10;
            vars[4] = month % 10;
            vars[11] = 0;
            pendingView = 5;
            break;
         }
         case 5:
            // Confirms with soft key 2, or with the key in 262144 on the last digit. The digits
            // are rebuilt into year, day and month and written, and hasPending follows whether or
            // not the editor came from settings.
            if (pressedSoftKey != 2 && (vars[11] != 7 || (keyPressedFlags & 262144) == 0)) {
               if (pressedSoftKey == 1) {
                  if (entryMode > 0) {
                     lastAction = 4;
                     BrainCanvas.hasPending();
                  } else {
                     pendingView = 2;
                  }
               }
            } else {
               int year = vars[7] * 1000 + vars[8] * 100 + vars[9] * 10 + vars[10];
               int day = vars[5] * 10 + vars[6];
               int month = vars[3] * 10 + vars[4];
               BrainCanvas.setShort(14, year);
               BrainCanvas.setByte(16, day);
               BrainCanvas.setByte(17, month);
               if (entryMode >= 0) {
                  lastAction = 4;
               }

               BrainCanvas.hasPending();
            }

            if ((keyPressedFlags | keyRepeatFlags) != 0) {
               // Keys in 16384 and 131072, pressed or repeating, change the digit. Otherwise 32768
               // moves left, 65536 or 262144 moves right, and a key in 1023 replaces the digit
               // with readKeyDigit(9) and moves right. The cursor stays within 0 to 7.
               if ((keyPressedFlags & 16384) == 0 && (keyRepeatFlags & 16384) == 0 && (keyPressedFlags & 131072) == 0 && (keyRepeatFlags & 131072) == 0) {
                  if ((keyPressedFlags & 32768) != 0) {
                     if (--vars[11] < 0) {
                        vars[11] = 0;
                     }
                     break;
                  }

                  if ((keyPressedFlags & 65536) == 0 && (keyPressedFlags & 262144) == 0) {
                     if ((keyPressedFlags & 1023) != 0) {
                        BrainCanvas.rememberDigit(vars[3 + vars[11]]);
                        vars[3 + vars[11]] = BrainCanvas.readKeyDigit(9);
                        BrainCanvas.clampDate(vars[11]);
                        if (++vars[11] > 7) {
                           vars[11] = 7;
                        }
                     }
                     break;
                  }

                  if (++vars[11] > 7) {
                     vars[11] = 7;
                  }
                  break;
               }

               int step;
               if ((keyPressedFlags & 16384) == 0 && (keyRepeatFlags & 16384) == 0) {
                  step = -1;
               } else {
                  step = 1;
               }

               // The digit wraps within 0 to 9: 9 + 1 gives 0, and 0 - 1 gives 9 because 10 is
               // added before % 10.
               vars[3 + vars[11]] = (vars[3 + vars[11]] + step + 10) % 10;
               BrainCanvas.clampDate(vars[11]);
            }
            break;
         default:
            break;
         }
      }

      if (phase == 2) {
         sprites[0].drawFrame(graphics, language == 1 ? 11 : 0, 0, 0, 0, 0, 0);
         graphics.setClip(0, 34, 176, 186);
         overlays[0].drawFrame(graphics, 0, 88, 110, 0, 0, 0);
         graphics.setClip(0, 0, 176, 220);
         int dateY = 25;
         images[1].setPalette(3);
         images[1].drawString(graphics, dateText, 174, dateY, 24);
         switch(currentView) {
         case 0:
         case 1: {
            int top = 54;
            images[3].setPalette(1);
            images[3].drawString(graphics, menuText[0], 88, top, 17);
            top += 13;
            graphics.setClip(59, top, 58, 13);
            graphics.setColor(3165023);
            graphics.drawRect(59, top, 57, 12);
            graphics.setColor(10470638);
            graphics.fillRect(60, top + 1, 56, 11);
            images[3].drawString(graphics, codeBuffer.toString(), 88, top + 2, 17);
            top += 33;
            graphics.setClip(16, top, 145, 54);
            graphics.setColor(10066346);
            graphics.drawRect(16, top, 144, 53);
            graphics.setColor(16777164);
            graphics.fillRect(17, top + 1, 143, 52);
            top += 5;
            images[1].setPalette(1);
            int charIndex = 0;

            // The 36 characters are drawn in order, 11 pixels apart from x 44, with the selected
            // cell filled behind its character.
            for(int row = 0; row < 4; ++row) {
               int charX = 44;

               for(int column = 0; column < 9; ++column) {
                  if (row == vars[0] && column == vars[1]) {
                     graphics.setClip(charX - 3 - 2, top, 11, 9);
                     graphics.setColor(10066346);
                     graphics.fillRect(charX - 3 - 2, top, 11, 9);
                  } else {
                     graphics.setClip(0, 0, 176, 220);
                  }

                  images[1].drawString(graphics, digitChars[charIndex++], charX, top + 1, 17);
                  charX += 11;
               }

               top += 9;
            }

            if (vars[0] >= 4) {
               int labelLength = menuText[1].length();
               // The button highlight is centred on x 52 or 124, where the two labels are drawn,
               // and its width comes from the length of menuText[1] at 7 pixels per character.
               int highlightX = 88 - 7 * labelLength / 2 - 2 + (vars[1] == 0 ? -36 : 36);
               graphics.setClip(highlightX, top, 7 * labelLength + 4, 9);
               graphics.setColor(10066346);
               graphics.fillRect(highlightX, top, 7 * labelLength + 4, 9);
            }

            graphics.setClip(0, 0, 176, 220);
            images[1].drawString(graphics, menuText[1], 52, top + 1, 17);
            images[1].drawString(graphics, menuText[2], 124, top + 1, 17);
            break;
         }
         case 2:
         case 3:
            images[3].setPalette(1);
            images[3].drawString(graphics, menuText[0], 84, 103, 40);
            images[3].drawString(graphics, menuText[1], 84, 107, 24);
            graphics.setColor(10066346);
            graphics.drawRect(92, 94, 8, 8);
            graphics.drawRect(92, 107, 8, 8);
            graphics.setColor(16777164);
            graphics.fillRect(93, 95, 7, 7);
            graphics.fillRect(93, 108, 7, 7);
            // The mark is drawn in the box at y 95 for choice 0, and in the box at y 108 for
            // choice 1.
            if (vars[0] == 0) {
               images[7].drawFrame(graphics, 2, 93, 95, 0, 0, 0);
               break;
            }

            images[7].drawFrame(graphics, 2, 93, 108, 0, 0, 0);
            break;
         case 4:
         case 5: {
            images[3].setPalette(1);
            images[3].drawString(graphics, menuText[0], 88, 85, 3);
            images[1].setPalette(1);
            int digitX = 33;
            int digitY = 114;
            int digit = 0;

            for(int slot = 0; slot < 10; ++slot) {
               // Slots 2 and 5 hold the separators, giving MM/DD/YYYY across 10 slots of 11 px
               // each.
               if (slot != 2 && slot != 5) {
                  graphics.setColor(10066346);
                  graphics.drawRect(digitX - 3 - 2, digitY, 10, 10);
                  // digit counts only digit slots, so it matches the cursor in vars[11] and
                  // indexes vars[3 + digit].
                  if (digit == vars[11]) {
                     graphics.setColor(10066346);
                  } else {
                     graphics.setColor(16777164);
                  }

                  graphics.fillRect(digitX - 3 - 2 + 1, digitY + 1, 9, 9);
                  images[3].drawNumber(graphics, vars[3 + digit++], digitX, digitY + 1, 17);
                  if (digit - 1 == vars[11]) {
                     BrainCanvas.drawArrow(images[7], 5, digitX, digitY - 6, 0, -1, 8);
                     BrainCanvas.drawArrow(images[7], 4, digitX, digitY + 9 + 7, 0, 1, 8);
                  }
               } else {
                  images[3].drawString(graphics, "/", digitX, digitY + 1, 17);
               }

               digitX += 11;
            }
            break;
         }
         default:
            break;
         }

         overlays[1].setPalette(1);
         BrainCanvas.drawOverlayTransition();
         BrainCanvas.drawCornerArrows();
      }

      if (phase == 3) {
         // Leaving the editor saves and sets entryMode back to -1.
         BrainCanvas.loadSave(true);
         entryMode = -1;
      }

   }

   /**
    * Panel drawn over the screen behind it. Either soft key closes it and leaves 2 or 1 in
    * pendingCommand for the screen behind to act on.
    */
   public static final void helpScreen(int phase) {
      if (phase == 0) {
         // pendingCommand is cleared on entry, so it holds an answer only after a soft key closes
         // this panel.
         pendingCommand = 0;
         helpIndex = 175;
         BrainCanvas.setSoftKeys(-2, -3);
      }

      if (phase == 1) {
         BrainCanvas.pollSoftKeys();
         if (pressedSoftKey != 0) {
            pendingCommand = 1;
            if (pressedSoftKey == 2) {
               pendingCommand = 2;
            }

            BrainCanvas.closeState();
         }
      }

      if (phase == 2) {
         // Draw the screen underneath the help panel
         int savedHead = queueHead;
         queueHead = (queueHead + 1) % 32;
         BrainCanvas.dispatchScreen(2);
         // queueHead is moved one slot only for the dispatchScreen(2) call and restored right
         // after, so the rest of the program sees the queue unchanged.
         queueHead = savedHead;
         BrainCanvas.drawPanel(27, 34, 122, 152);
         images[3].setPalette(3);
         images[3].drawTextBox(graphics, strings[helpIndex], 88, 84, 106, 133, 0, true);
         images[1].setPalette(1);
         images[1].drawString(graphics, strings[146], 30, 176, 20);
         images[1].drawString(graphics, strings[147], 146, 176, 24);
         BrainCanvas.drawCornerArrows();
      }

   }
}
