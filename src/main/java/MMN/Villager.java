/*
 * Holds one game character per instance, with its stats, flags, fixed-point map position and
 * sprite state, while static fields keep the shared story state, message queue and status cues
 * that every character feeds. Stat changes go through changeStat, which clamps them to bounds from
 * the table loaded by loadTables and then calls onStatChange; that method queues messages, moves
 * other stats and advances story values through setVar and setFlag. Dialogue and per-frame NPC
 * reactions are decided by byte-coded conditions that evalCondition runs, and replies are queued
 * in messages for drawMessage and updateScreen to show. loadTables must run before any villager is
 * built, because the constructor sizes stats from statCount. loadConditions and loadScripts must
 * run before any condition or reaction is evaluated.
 */
package MMN;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static methods read the player as GameCanvas2.villagers[0] and other characters by their
 * index in that array. In the code here that index equals the villager's flags[6] id: tryEnroll
 * stores flags[6], isPartyFull uses the stored value as an index, and render and the reaction code
 * compare hoverIdx and nearestIdx with flags[6].
 */
public class Villager {
	/**
	 * Records the level last loaded and the path entry; the third byte stays 0.
	 */
	final void initCarried() {
		// A new array replaces any earlier record, so calling this again moves the stored level to
		// the one loaded now.
		this.carriedItem = new byte[3];
		this.carriedItem[0] = WorldRenderer.loadedLevel;
		this.carriedItem[1] = this.flags[14];
	}

	/**
	 * Active while flags[20] is 1. The exception is a villager holding an item from another level
	 * with stats[43] at 127 and flags[19] clear.
	 */
	final boolean isActive() {
		// carriedItem stays null until initCarried runs, which happens through tryEnroll or some
		// of the handleInteraction branches. Until then only flags[20] decides.
		return (this.flags[20] == 1)
				&& ((this.carriedItem == null) || (this.stats[43] != 127)
						|| (this.carriedItem[0] == WorldRenderer.loadedLevel) || (this.flags[19] == 1));
	}

	/**
	 * Bits 9 to 13 of a collision cell (the bits that 0xffffc1ff clears) hold the flags[6] id of
	 * whoever stands there. Five bits hold ids 0 to 31.
	 */
	final void setPosition(int newX, int newY) {
		// Positions are 8.8 fixed point, so the cell index uses the integer part of each axis. For
		// example, (0x0A80, 0x0300) is cell 10 + 3 * mapWidth.
		int oldCell = (this.position[0] >> 8) + (this.position[1] >> 8) * WorldRenderer.mapWidth;
		// The old cell is cleared before position changes, so a moved villager leaves no id
		// behind.
		WorldRenderer.collision[oldCell] &= 0xffffc1ff;
		this.position[0] = newX;
		this.position[1] = newY;
		// -255 is the off-map marker that updateMovement uses when a path ends. The old cell is
		// already cleared, and no new cell is marked.
		if (newX == -255) {
			return;
		}
		int newCell = (this.position[0] >> 8) + (this.position[1] >> 8) * WorldRenderer.mapWidth;
		WorldRenderer.collision[newCell] &= 0xffffc1ff;
		// A type-0 villager has id 0, so marking it only clears the bits.
		WorldRenderer.collision[newCell] |= (this.flags[6] & 0xff) << 9;
	}

	/**
	 * Runs as two passes. The false pass places and paints the body, records frameBounds and sets
	 * visible. The true pass paints selection poses or speech on top and returns at once for
	 * villagers the false pass found off screen, so the false pass must come first in a frame.
	 */
	final void render(Graphics graphics, boolean drawPass) {
		// 18 is the screen id that updateScreen requests when a level change is queued. Nothing is
		// drawn for villagers while it shows.
		if (GameCanvas2.screenId == 18) {
			return;
		}

		int[] cell = { 0, 0 };
		SpriteNode body = GameCanvas2.sprites[this.flags[5]];
		WorldRenderer.cellToScreen(this.position[0], this.position[1], cell);
		// actionData has a one-byte header and then five-byte rows, so the row for action flags[2]
		// starts at 1 + 5 * action, and byte 4 of the row is the overlay sequence, with 255
		// meaning none. For action 3 the row starts at 16 and the overlay byte is at 20.
		int frameIdx = 1 + (this.flags[2] & 0xff) * 5;
		int overlayIdx = WorldRenderer.actionData[(frameIdx + 4)] & 0xff;
		if (overlayIdx != 255) {
			// Both overlay nodes are built once and kept. sprite is built with body and an offset
			// of (0, -46), and overlaySprite with no node and no offset, so its place is set by
			// hand below.
			if (this.sprite == null) {
				this.sprite = new SpriteNode(GameCanvas2.icons[1], 0, -46, body);
			}

			if (this.overlaySprite == null) {
				this.overlaySprite = new SpriteNode(GameCanvas2.icons[1], 0, 0, null);
			}

			this.sprite.setSequence(overlayIdx);
			this.overlaySprite.setSequence(overlayIdx);
		} else {
			// Only sprite is dropped; overlaySprite is kept for the next time an overlay appears.
			this.sprite = null;
		}

		// The shift binds after the addition, so these are (cell + 0) << 8 and (cell + 12) << 8 in
		// 8.8 fixed point. A cell at (40, 60) puts body at (0x2800, 0x4800).
		body.x = cell[0] + 0 << 8;
		body.y = cell[1] + 12 << 8;
		// Sequence 67 is nudged 4 pixels down and either 7 pixels left (flipped) or 4 pixels
		// right; 1024 and 1792 are 4 and 7 in 8.8.
		if (body.sequence == 67) {
			if (body.transform != 0) {
				body.y += 1024;
				body.x -= 1792;
			} else {
				body.y += 1024;
				body.x += 1024;
			}
		}
		if (!drawPass) {
			// getBox values come back in 8.8 and are shifted to whole pixels before the on-screen
			// test.
			this.frameBounds = body.getBox();
			this.frameBounds[0] >>= 8;
			this.frameBounds[1] >>= 8;
			this.frameBounds[2] >>= 8;
			this.frameBounds[3] >>= 8;
			this.visible = false;
			// Only a villager whose box meets the play area starting at y 12 is painted and marked
			// visible, so off-screen villagers also skip their second-pass cues.
			if (WorldRenderer.rectOverlaps(this.frameBounds[0], this.frameBounds[1], this.frameBounds[2],
					this.frameBounds[3], 0, 12, 176, 188)) {
				this.visible = true;
				// Body sheets are shared by every villager of the same body type (the constructor
				// builds each node on GameCanvas2.bodySheets[index]), so this villager's palette
				// from flags[15] must be selected right before each paint.
				body.sheet.setPalette(this.flags[15]);
				body.paint(graphics);
				WorldRenderer.drawActorsFor(graphics, this);
				if (this.sprite != null) {
					// The cue shows only in stage 0 and only for the villager whose flags[6] id
					// equals WorldRenderer.nearestIdx.
					if ((GameCanvas2.stage == 0) && (WorldRenderer.nearestIdx == this.flags[6])) {
						graphics.setClip(0, 12, 176, 176);
						// Sequences below 63 are drawn inside the pose from animations[18]: frame
						// 1 of pose sequence 30 is drawn directly and overlaySprite is placed at
						// the pose box origin. Setting pose.sequence to -1 afterwards makes the
						// selected villager's second pass start that pose again from 29.
						if (this.sprite.sequence < 63) {
							WorldRenderer.placeCursor(body, body.transform == 0);
							SpriteNode pose = GameCanvas2.animations[18];
							pose.setSequence(30);
							pose.frame = 1;
							pose.sheet.drawFrameAt(graphics, 30, 1, pose.x >> 8, pose.y >> 8, pose.transform, 0, 0);
							int[] poseOut = pose.getBox();
							this.overlaySprite.x = poseOut[0];
							this.overlaySprite.y = poseOut[1];
							this.overlaySprite.paint(graphics);
							this.overlaySprite.advance();
							pose.sequence = -1;
						} else {
							this.sprite.paint(graphics);
							this.sprite.advance();
						}
					}
				}
			}
		} else {
			if (!this.visible) {
				return;
			}
			graphics.setClip(0, 12, 176, 176);
			// The first frame after a reset to -1 starts sequence 29 and draws no hand. Every
			// later frame sets poseSeq to 255 and draws the hand from animations[17] at the pose
			// box origin, and the pose switches to 30 once 29 finishes.
			if (this == selected) {
				SpriteNode pose = GameCanvas2.animations[18];
				int poseSeq = pose.sequence;
				if (poseSeq == -1) {
					pose.setSequence(29);
				}

				else if ((pose.isFinished()) && (poseSeq == 29)) {
					pose.setSequence(30);
					poseSeq = 255;
				} else {
					poseSeq = 255;
				}

				pose.paint(graphics);
				// A finished pose is painted again without advancing.
				if (!pose.isFinished()) {
					pose.advance();
				}

				if (poseSeq == 255) {
					int[] poseOut = pose.getBox();
					SpriteNode hand = GameCanvas2.animations[17];
					hand.x = poseOut[0];
					hand.y = poseOut[1];
					hand.paint(graphics);
					if (!hand.isFinished()) {
						hand.advance();
					}
				}
			} else if ((GameCanvas2.stage == 0) && (WorldRenderer.hoverIdx == this.flags[6])) {
				WorldRenderer.drawSpeech(graphics, body, true, false, true, this);
			} else {
				WorldRenderer.drawSpeech(graphics, body, false, false, false, this);
			}
		}
	}

	/**
	 * Indexed by stat id, with statCount entries. The player's values come from the table defaults
	 * and other villagers' from loadAttributes. stats[0] picks the body sheet and the owned-colour
	 * block, stats[1] is the string key drawn as the name, stats[35] holds money, stats[39] is the
	 * mood read by findRange, and stats[43] and stats[44] receive part frames and the current
	 * action.
	 */
	int[] stats;
	/**
	 * 21 bytes. Among the uses here: 2 is the action entry, 3 is the reacting mark, 4 and 7 hold
	 * the saved action and facing (-1 for none), 5 is the sprite slot, 6 is the id, 8 to 10 are
	 * hold, counter and cycle length, 11 is the sequence, 12 is the partner, 13 is the script
	 * entry, 14 is the path entry, 15 is the palette, 18 is the path step (-1 before starting) and
	 * 20 is active.
	 */
	byte[] flags;
	/**
	 * 8.8 fixed-point map coordinates: the bits above the low 8 give the cell and the low 8 the
	 * offset inside it. -255 marks a villager taken off the map.
	 */
	int[] position;
	/**
	 * Body box in whole pixels, recorded by the first render pass.
	 */
	int[] frameBounds;
	/**
	 * Null until initCarried runs; after that it holds the level, the path entry and a zero.
	 */
	byte[] carriedItem;
	/**
	 * Rolls this villager's attributes from script entry index in WorldRenderer.nodeData, then
	 * draws its three id subsets and its name key. With fresh false it re-rolls a villager already
	 * in play and keeps part of its current values.
	 */
	private final void loadAttributes(int index, boolean fresh) {
		int base = WorldRenderer.skipEntry(index, 0);
		this.stats[0] = WorldRenderer.nodeData[(base + 1)];
		int size = 7 + this.stats[0] * 2;
		int groups = WorldRenderer.nodeData[0] & 0xff;
		// The attribute id list follows a header of groups two-byte pairs, and its first byte is
		// the count. j starts at 1, so the list entry at j = 0 is never read here.
		int count = WorldRenderer.nodeData[(1 + groups * 2)] & 0xff;
		int ptr = WorldRenderer.skipEntry(index, 1);
		for (int j = 1; j < count; j++) {
			int attr = WorldRenderer.nodeData[(1 + groups * 2 + 1 + j)] & 0xff;
			int apply = 1;
			// On a re-roll, attributes 4 to 11 and those above 35 (except 41) keep their values.
			// Their encoded bytes are still consumed below so ptr stays aligned with the next
			// attribute.
			if (!fresh && (((attr >= 4) && (attr <= 11)) || (attr > 35))) {
				apply = 0;
			}

			if (attr == 41) {
				apply = 1;
			}

			// low two bits: 0 = fixed value, 1 = random range, 2 = pick one of a run
			int header = WorldRenderer.nodeData[(ptr++)] & 0xff;
			int kind = header & 0x3;
			if (kind == 0) {
				if (apply != 0) {
					this.stats[attr] = WorldRenderer.nodeData[ptr];
				}

				ptr++;
			} else if (kind == 1) {
				// The stored high bound is passed with one added.
				if (apply != 0) {
					this.stats[attr] = SoundPlayer.randomInt(WorldRenderer.nodeData[ptr],
							WorldRenderer.nodeData[(ptr + 1)] + 1);
				}

				ptr += 2;
			} else if (kind == 2) {
				// A kind-2 header keeps the run length in its upper six bits. Header 0x0E gives
				// kind 2 and run 3, so one of the next three bytes is chosen and ptr moves past
				// all three.
				int run = (header & 0xfc) >> 2;
				int pick = SoundPlayer.randomInt(0, run);
				// Counts the run down to zero; the value is taken when pick reaches 0, and ptr
				// steps once for each byte in the run.
				while (true) {
					int left = run;
					run = left - 1;
					if (left <= 0) {
						break;
					}

					if ((pick == 0) && (apply != 0)) {
						this.stats[attr] = WorldRenderer.nodeData[ptr];
					}

					ptr++;
					pick--;
				}
			}

			// The condition keeps stats 13 to 26 and 41. These scale by WorldRenderer.vars[17] as
			// a percentage and stay below the mode-3 bound: with vars[17] at 20 a rolled 50
			// becomes 60, and with a bound of 55 it is set to 54.
			if ((((attr >= 13) && (attr <= 33)) || (attr == 41))
					&& ((attr != 27) && (attr != 28) && (attr != 29) && (attr != 30) && (attr != 31) && (attr != 32)
							&& (attr != 33))) {
				this.stats[attr] = (this.stats[attr] * (WorldRenderer.vars[17] + 100) / 100);
				int cap = readAttribute(attr, 3);
				if (this.stats[attr] >= cap) {
					this.stats[attr] = (cap - 1);
				}
			}
		}

		// pickSubset reads its three lists one after another from the shared readCursor, starting
		// here, so the three calls must keep this order.
		readCursor = WorldRenderer.skipEntry(index, -1);
		this.targetIds = pickSubset(null);
		this.targetTmp = pickSubset(null);
		// orderTargets comes from the third list and leaves out the ids already drawn into
		// targetTmp.
		this.orderTargets = pickSubset(this.targetTmp);
		// A scripted villager (entry type 0 or above) gets name key 474 plus its type; an
		// unscripted one gets a random key from a range chosen by stats[0].
		int entry = WorldRenderer.getCharacter(index);
		if (entry >= 0) {
			this.stats[1] = (474 + entry);
		} else if (this.stats[0] == 0) {
			this.stats[1] = SoundPlayer.randomInt(402, 417);
		} else {
			this.stats[1] = SoundPlayer.randomInt(417, 429);
		}

		// A re-roll also clears mood, stat 42 and all 112 dialog flags.
		if (!fresh) {
			this.stats[39] = 0;
			this.stats[42] = 0;
			for (int k = 0; k < this.dialogFlags.length; k++)
				this.dialogFlags[k] = 0;
		}
	}

	static byte[] stateTable = null;
	static byte[] itemOrder = { 4, 0, 1, 2, 5, 6, 9, 11, 3, 28, 30, 31, 12, 7, 10, 14, 19, 16, 17, 8, 15, 13, 18, 29,
			20, 22, 23, 24, 27, 26, 25, 21, 32, 33, 34, 35, 36, 37, 38 };
	static byte[][] statGroups = { { 21 }, { 7, 10 }, { 0, 1 }, { 7, 10, 3 } };
	static byte[] itemKinds = { 0, 0, 0, 6, 0, 0, 0, 5, 5, 0, 5, 6, 5, 5, 5, 5, 5, 5, 5, 5, 2, 5, 2, 2, 1, 3, 3, 1, 6,
			5, 6, 6, 4, 4, 2, 2, 2, 2, 2 };
	static int[] pairCosts = { 0, 60, 70, 80, 90, 100, 110, 60, 0, 70, 80, 90, 100, 110, 70, 60, 0, 80, 70, 60, 80, 80,
			90, 100, 0, 60, 80, 90, 80, 80, 70, 60, 0, 70, 80, 100, 90, 60, 80, 60, 0, 60, 110, 90, 70, 110, 90, 60,
			0 };
	/**
	 * Per body sheet, the palette slot that the next placed villager uses. placeOnMap reads it and
	 * then increments it.
	 */
	static byte[] levelIds;
	static int markedLocation = -1;
	static byte[] trackedStats = { 13, 16, 17, 19, 20, 30 };
	/**
	 * Read position in WorldRenderer.nodeData shared by loadAttributes and pickSubset.
	 */
	static int readCursor;
	static byte lastEventTypeUnusedGuard;
	static int eventValue;
	static String bubbleText;
	/**
	 * Texts waiting to be shown. drawMessage only ever looks at element 0, and updateScreen asks
	 * for screen 17 while the queue is not empty.
	 */
	static Vector messages = new Vector<>();
	/**
	 * Screen and stage that updateScreen applies once no message, level change or hover dialogue
	 * is pending; it resets both to 0 afterwards.
	 */
	static int pendingScreen;
	static byte pendingMode;
	/**
	 * Receives twice the length of the last drawn text from drawText.
	 */
	static int scrollOffset = 0;
	static long tickerTime;
	static SpriteNode cueSprite;
	static SpriteNode cueIcon;
	static Image[] portraits = new Image[4];
	static byte prevItem;
	static byte prevItemPalette;
	static byte[] choiceOne = { 1, 3, 4 };
	static byte[] choiceTwo = { 1, 3, 6, 7, 8, 12 };
	static Image[] frames;
	static byte actionSeverity;
	static String dialogPrefix;
	static String hintB;
	static String currentText;
	/**
	 * Low byte is the banner type passed to setMessage, bit 8 marks a message as set, and bit 9 is
	 * added by one branch of handleInteraction.
	 */
	static int textFlags;
	static long textTime;
	/**
	 * Due times as absolute WorldRenderer.clock values, with 0 meaning off. updateEvents checks
	 * only the first five.
	 */
	static long[] eventTimers = new long[16];
	/**
	 * Both arrays have TOTAL_FLAGS entries. eventInit marks which indices unlockEvent may still
	 * act on.
	 */
	static byte[] eventFlags = new byte[39];
	static boolean[] eventInit = new boolean[39];
	// per stat: a one-entry header with the stat id, then {from, to, message[, second message]} rows
	static short[][] statMessages = { { 13 }, { 1, 1, 505 }, { 10, 10, 506 }, { 25, 25, 508 }, { 45, 45, 510, 756 },
			{ 60, 60, 512 }, { 85, 85, 514 }, { 16 }, { 1, 1, 516 }, { 10, 10, 517 }, { 25, 25, 519 },
			{ 35, 35, 521, 757 }, { 60, 60, 523 }, { 80, 80, 525 }, { 17 }, { 10, 10, 528 }, { 25, 25, 530 },
			{ 45, 45, 532 }, { 60, 60, 534 }, { 90, 90, 536 }, { 19 }, { 10, 10, 539 }, { 20, 20, 541 },
			{ 40, 40, 543 }, { 61, 61, 545 }, { 85, 85, 547 }, { 20 }, { 10, 10, 551 }, { 20, 20, 549 },
			{ 25, 25, 553 }, { 40, 40, 555 }, { 60, 60, 557 }, { 95, 95, 559 }, { 30 }, { 1, 1, 572 },
			{ 10, 10, 573 }, { 20, 20, 575 }, { 35, 35, 577, 759 }, { 45, 45, 579 }, { 70, 70, 581 },
			{ 95, 95, 583 } };
	static String dialogText;
	static byte dialogType;
	static byte[] itemIcons = { 12, 12, 12, 18, 1, 13, 1, 1, 1, 11, 8, 18, 1, 1, 8, 1, 1, 12, 1, 8, 1, 4, 11, 13, -1,
			10, 5, -1, 18, 15, 18, 18, 6, -1, 11, 11, 9, 11, 11 };
	/**
	 * Allocated only for the type-0 villager by initSlotState; addStatus, removeStatus and
	 * drawStatusCue use the player's copy.
	 */
	byte[] statusSlots;
	static byte cueStat;
	/**
	 * Filled when evalCondition runs with record true: the action ids of the conditions that held,
	 * in the order their evaluation finished.
	 */
	static short[] matchedActions = new short[16];
	static byte matchedCount;
	static byte[] scriptTable;
	static byte[] reactionData;
	public static byte lineCount;
	/**
	 * While true, updateScreen does not continue the hovered villager's dialogue through
	 * updateMoveGoal. updateScreen clears it whenever no message is queued.
	 */
	static boolean speechPending;
	/**
	 * Map point of the next path entry, allocated the first time the path starts and filled by
	 * entryToMap before each stepToward.
	 */
	int[] pathTarget;

	/**
	 * lastPos holds the move rotated through WorldRenderer.vecX and vecY and then normalized;
	 * lastDelta holds the raw move, normalized.
	 */
	int[] lastPos;
	int[] lastDelta;
	/**
	 * Set to 0 by moveBy whenever the player moves; drawStatusCue shows its bubble only once this
	 * reaches 1500.
	 */
	static long frameTime;
	/**
	 * One entry per stat, shared by all villagers and reset when a type-0 villager is built. -1
	 * means no cooldown, and applyThresholds acts on entries that equal 0.
	 */
	static long[] cooldowns;
	byte[] dialogFlags;
	boolean visible;
	/**
	 * Compared in updateReactions with the square of each reaction rule's radius.
	 */
	int nearDistSq;
	/**
	 * Highest value currently raised through updateMax, or -1.
	 */
	static int focusIndex = -1;
	/**
	 * Added to the action that moveBy asks for the player; refreshStats sets it to 6 while player
	 * stat 26 is at least 50.
	 */
	static int pendingAction = 0;
	static int lastAction = 0;
	/**
	 * Compared by identity in render's second pass to choose the pose-and-hand drawing.
	 */
	static Villager selected;
	SpriteNode sprite;
	SpriteNode overlaySprite;
	/**
	 * updateMovement returns at once for an inactive villager and for any villager whose partner
	 * is inactive.
	 */
	boolean inactive;
	int[] scratch = new int[2];
	/**
	 * Builds a villager. Arrays come first; then a type-0 villager takes table defaults, resets
	 * the shared cooldowns and gets status slots, while any other type not being restored rolls
	 * attributes from script entry entryId. Last come optional placement and a free sprite slot.
	 * When restoring, the flags and sprite slot are left for the caller and entry is used as
	 * passed. Any exception ends construction silently.
	 */
	Villager(int entry, int type, int entryId, boolean restoring, boolean placeNow) {
		try {
			this.frameBounds = new int[4];
			this.dialogFlags = new byte[112];
			this.flags = new byte[21];
			// -1 in flags[7] means no saved facing, which updateReactions and releaseSlot test.
			this.flags[7] = -1;
			this.stats = new int[statCount];
			this.lastPos = new int[2];
			this.lastDelta = new int[2];
			if (!restoring) {
				// -1 in flags[4] means no saved action and -1 in flags[18] means the path has not
				// started; flags[20] set to 1 makes the villager active.
				this.flags[4] = -1;
				this.flags[6] = (byte) type;
				this.flags[18] = -1;
				this.flags[20] = 1;
			}
			if (type == 0) {
				// cooldowns is static, so building a type-0 villager resets the timers shared by
				// all villagers.
				cooldowns = new long[statCount];
				for (int k = 0; k < statCount; k++)
					cooldowns[k] = -1L;
				for (int k = 0; k < statCount; k++) {
					// Mode 4 reads byte 5 of each stat record as the default. Money's default is
					// multiplied by 5, so a stored 10 starts the player with 50.
					this.stats[k] = readAttribute(k, 4);
					if (k == 35) {
						this.stats[k] *= 5;
					}
				}
				// The same reload values are used again by applyThresholds after each cooldown
				// fires.
				cooldowns[28] = 75L;
				cooldowns[25] = 60L;
				cooldowns[24] = 180L;
				cooldowns[22] = 70L;
				cooldowns[29] = 115L;
				cooldowns[26] = 120L;

				initSlotState();
			} else if (!restoring) {
				this.flags[13] = (byte) entryId;
				loadAttributes(entryId, true);
				// Body sheet entries are 7 + 2 * stats[0]; body 1 gives entry 9, and index below
				// turns it back into 1.
				entry = 7 + this.stats[0] * 2;
			}
			if (!restoring)
				this.flags[0] = (byte) entry;
			this.position = new int[2];
			this.position[0] = 0;
			this.position[1] = 0;
			int index = (entry - 7) / 2;
			if (!restoring) {
				if (placeNow)
					placeOnMap(entry, type, true);
				int k = 0;
				// Takes the first free slot in GameCanvas2.sprites, and slot 0 also gets a node in
				// effects[0]. If no slot is free, flags[5] keeps its initial 0.
				while (k < GameCanvas2.sprites.length) {
					if (GameCanvas2.sprites[k] == null) {
						this.flags[5] = (byte) k;
						GameCanvas2.sprites[k] = new SpriteNode(GameCanvas2.bodySheets[index], 0, 0, null);
						if (k == 0) {
							GameCanvas2.effects[0] = new SpriteNode(GameCanvas2.bodySheets[index], 0, 0, null);
						}
						return;
					}
					k++;
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * flags is read to clear the sprite slot before it is dropped, so this order must stay.
	 */
	final void release() {
		this.stats = null;
		GameCanvas2.sprites[this.flags[5]] = null;
		this.flags = null;
		this.position = null;
		this.lastPos = null;
		this.lastDelta = null;
		System.gc();
	}

	byte[] targetIds;
	byte[] targetTmp;
	byte[] orderTargets;
	static byte[] conditionData;
	/**
	 * GameCanvas2.buffer keeps 126 bytes per body type: 63 for column entries, then 63 for row
	 * entries. For body 1 and row 5 the byte is at 126 + 63 + 5 = 194. A negative column selects
	 * the row half, and both negative writes nothing.
	 */
	static final void setOwnedColour(int column, int row, int value) {
		int base = GameCanvas2.villagers[0].stats[0] * 126;
		if (column >= 0) {
			GameCanvas2.buffer[(base + column)] = (byte) value;
		} else if (row >= 0) {
			GameCanvas2.buffer[(base + 63 + row)] = (byte) value;
		}
	}

	/**
	 * A column other than -1 selects the column half, otherwise row is used. drawMessage treats a
	 * result of -1 as a colour not yet owned.
	 */
	static final int getOwnedColour(int column, int row) {
		int base = GameCanvas2.villagers[0].stats[0] * 126;
		if (column != -1) {
			return GameCanvas2.buffer[(base + column)];
		}

		return GameCanvas2.buffer[(base + 63 + row)];
	}

	/**
	 * Fills sheet.images[palette] for every frame row of this villager's body sheet. Each row gets
	 * either a base frame or a part frame built from frameGroups with the villager's item
	 * (frameIdx, 1-based, 0 for plain) and palette (frameArg). With loaded false for a non-player
	 * it instead copies part frames from a random villager of the same body into its current
	 * palette and returns early. The last step advances levelIds so the next villager gets another
	 * palette slot.
	 */
	final void placeOnMap(int entry, int type, boolean loaded) {
		// isSpecial holds on level 30 while vars[2] is from 8 to 19. It blanks parts 2 and 4 of
		// non-player villagers and lets base rows from botB on show.
		int isSpecial = (GameCanvas2.currentLevel == 30) && (WorldRenderer.vars[2] >= 8)
				&& (WorldRenderer.vars[2] <= 19) ? 1 : 0;
		int placed = 0;
		Villager self = this;

		int sheetIdx = (entry - 7) / 2;
		SpriteSheet sheet = GameCanvas2.bodySheets[sheetIdx];
		// Only a placement with loaded true stores this slot in flags[15], which render selects
		// before painting.
		byte palette = levelIds[sheetIdx];
		if (loaded) {
			this.flags[15] = palette;
		}
		if (sheet.images == null) {
			sheet.images = new Image[sheet.paletteCount][];
		}

		int[] frameIdx = new int[6];
		int[] frameArg = new int[6];

		for (int k = 0; k < 6; k++) {
			frameIdx[k] = -1;
		}
		if (type == 0) {
			frameIdx[4] = (this.stats[8] + 1);
			frameArg[4] = (this.stats[9] & 0xff);
			frameIdx[5] = (this.stats[4] + 1);
			frameArg[5] = (this.stats[5] & 0xff);
			frameIdx[3] = 1;
			// Part 3 uses the part-4 palette shifted by 40, wrapped to the palette count of
			// frameGroups[sheet][4]. With 30 palettes and stats[9] at 5 that is 45 % 30 = 15.
			frameArg[3] = ((this.stats[9] & 0xff) + 40) % GameCanvas2.frameGroups[sheetIdx][4].paletteCount;
			if (this.stats[6] != -1) {
				// dataTables keeps three bytes per item in stats[6]: part 2 frame, part 0 frame
				// and palette shift. The two frames are also kept in stats[43] and stats[44].
				byte part2Frame = GameCanvas2.dataTables[sheetIdx][this.stats[6] * 3 + 0];
				byte part0Frame = GameCanvas2.dataTables[sheetIdx][this.stats[6] * 3 + 1];
				byte paletteShift = GameCanvas2.dataTables[sheetIdx][this.stats[6] * 3 + 2];
				this.stats[43] = part2Frame;
				frameIdx[2] = (part2Frame + 1);
				frameArg[2] = (this.stats[7] & 0xff);
				this.stats[44] = part0Frame;
				frameIdx[0] = (part0Frame + 1);
				frameArg[0] = ((this.stats[7] & 0xff) + paletteShift);
				frameArg[0] %= GameCanvas2.frameGroups[sheetIdx][0].paletteCount;
			}
			// With no item, or on level 36, parts 0, 2 and 4 are drawn plain.
			if ((this.stats[6] == -1) || (GameCanvas2.currentLevel == 36)) {
				frameIdx[4] = (frameIdx[2] = frameIdx[0] = 0);
			}

			frameIdx[1] = frameIdx[0];
			frameArg[1] = (frameArg[0] & 0xff);
			// The last cols frames of the player's part-5 sheet are built in palette paletteCount
			// - 2 and kept in frames. For 40 frames and 5 per item, frameStart is (8 - 1) * 5 =
			// 35.
			SpriteSheet cursorSheet = GameCanvas2.frameGroups[0][5];
			byte cols = GameCanvas2.framesPerItem[0][5];
			int frameStart = (cursorSheet.frameCount / cols - 1) * cols;
			frames = new Image[cols];
			for (int k = frameStart; k < frameStart + cols; k++) {
				cursorSheet.buildImages(frameArg[5] & 0xff, k, k, -1, cursorSheet.paletteCount - 2);
				frames[(k - frameStart)] = cursorSheet.images[(cursorSheet.paletteCount - 2)][k];
			}
		} else {
			// A re-placement during a path restart: part rows point at a donor's frames in the
			// villager's own palette slot, and levelIds is not advanced.
			if (!loaded) {
				int[] taken = new int[6];
				for (int k = 0; k < 6; k++) {
					taken[k] = -1;
				}
				byte paletteNow = this.flags[15];
				int[] used = new int[6];
				for (int k = 0; k < sheet.frameCount; k++) {
					byte kind = GameCanvas2.frameKinds[sheetIdx][k];
					// Of kinds 0 to 5, only 2 and 4 pass this test.
					if ((kind > 0) && (kind != 0) && (kind != 1) && (kind != 3) && (kind != 5)) {
						// borrow the part from a random villager of the same body type
						while (taken[kind] == -1) {
							// Candidates need the same stats[0] and a non-zero flags[20], and must
							// pass a random roll of at most 10 on 0 to 100. The search repeats
							// until one is taken.
							for (int m = 1; m < GameCanvas2.villagers.length; m++) {
								self = GameCanvas2.villagers[m];
								if ((self != null) && (self.stats[0] == this.stats[0])
										&& ((self.flags[20] != 0) || (m == 0))
										&& (SoundPlayer.randomInt(0, 100) <= 10)) {
									taken[kind] = m;
									break;
								}
							}
						}
						// The donor's item for this kind picks the frame block, with stats[6] for
						// kind 2 and stats[8] for kind 4.
						int slot = -1;
						int show = 1;
						if (kind == 2) {
							slot = self.stats[6];
						} else if (kind == 5) {
							slot = self.stats[4];
							if (slot >= GameCanvas2.frameGroups[sheetIdx][5].frameCount
									/ GameCanvas2.framesPerItem[sheetIdx][5] - 2) {
								show = 0;
							}
						} else if (kind == 4) {
							slot = self.stats[8];
						}

						if (show != 0) {
							SpriteSheet src = GameCanvas2.frameGroups[sheetIdx][kind];
							// Frames for one item lie framesPerItem apart, and used counts the
							// rows of this kind seen so far. Item 2 with 4 frames per item and
							// used at 1 reads frame 9.
							int srcIdx = used[kind] + slot * GameCanvas2.framesPerItem[sheetIdx][kind];
							sheet.images[paletteNow][k] = src.images[0][srcIdx];
						}
						used[kind] += 1;
					}
				}

				return;
			}
			// Non-player placement: parts 2, 4 and 5 use the villager's own choices, and part 3
			// follows the player.
			Villager player = GameCanvas2.villagers[0];
			int hasNext = WorldRenderer.getCharacter(this.flags[13]) != -1 ? 1 : 0;
			frameIdx[2] = (this.stats[6] + 1);
			frameArg[2] = (this.stats[7] & 0xff);
			frameIdx[4] = (this.stats[8] + 1);
			frameArg[4] = (this.stats[9] & 0xff);
			frameIdx[5] = (this.stats[4] + 1);
			frameArg[5] = (this.stats[5] & 0xff);
			if (isSpecial != 0) {
				frameIdx[2] = 0;
				frameArg[2] = 0;
				frameIdx[4] = 0;
				frameArg[4] = 0;
			}
			// Body 0 always draws part-3 item 1, and other bodies copy the player's stats[10]; the
			// palette always follows the player's stats[11].
			if (this.stats[0] == 0) {
				frameIdx[3] = 1;
			} else {
				frameIdx[3] = (player.stats[10] + 1);
			}
			frameArg[3] = (player.stats[11] & 0xff);
			frameIdx[0] = 0;
			frameArg[0] = 0;
			frameIdx[1] = frameIdx[0];
			frameArg[1] = frameArg[0];
		}
		// pending counts the rows of each kind already filled, which gives the frame within an
		// item as used does above.
		int[] pending = new int[6];
		SpriteSheet topSheet = GameCanvas2.bodySheets[0];
		SpriteSheet botSheet = GameCanvas2.bodySheets[1];
		// Base rows of body 1 are shifted by topB - topA = -5 onto body 0 cell numbers, so body 1
		// row 70 is cell 65. Cells 64 to 112 are taken from body 0's sheet in palette 0, which
		// lets both bodies share them.
		int topA = 69;
		int topB = 64;
		int botA = 118;
		int botB = 113;
		if (sheet.images[palette] == null) {
			sheet.images[palette] = new Image[sheet.frameCount];
		}
		for (int row = 0; row < sheet.frameCount; row++) {
			byte kind = GameCanvas2.frameKinds[sheetIdx][row];
			boolean ready = (sheet.images != null) && (sheet.images[palette] != null)
					&& (sheet.images[palette][row] != null);
			if (kind == -1) {
				int cellIdx;
				if (sheetIdx == 0) {
					cellIdx = row;
				} else {
					cellIdx = row - topA + topB;
				}

				// Shared cells are built on body 0's sheet the first time any villager needs them.
				if ((cellIdx >= topB) && (cellIdx < botB)) {
					if (((topSheet.images == null) || (topSheet.images[0] == null)
							|| (topSheet.images[0][cellIdx] == null)))
						topSheet.buildImages(0, cellIdx, cellIdx, -1, 0);
					if ((sheetIdx == 1) && (topSheet.images[0][cellIdx] == null))
						;
					sheet.images[palette][row] = topSheet.images[0][cellIdx];
				} else {
					// Cells at or past botB are shown only when isSpecial; the others come from
					// this sheet's own palette 0.
					int show = 1;
					if (isSpecial != 0) {
						if (cellIdx >= botB) {
							show = 1;
						}
					} else if (cellIdx >= botB) {
						show = 0;
					}

					if (show != 0) {
						if ((sheet.images == null) || (sheet.images[0] == null) || (sheet.images[0][row] == null))
							sheet.buildImages(0, row, row, -1, 0);
						sheet.images[palette][row] = sheet.images[0][row];
					}
				}
			} else {
				// A plain part is built once in the sheet's last palette and shared by every
				// palette slot.
				if (frameIdx[kind] == 0) {
					int lastPalette = sheet.paletteCount - 1;
					boolean plainBuilt = (sheet.images != null) && (sheet.images[lastPalette] != null)
							&& (sheet.images[lastPalette][row] != null);
					if (!plainBuilt)
						sheet.buildImages(0, row, row, -1, lastPalette);
					if (sheet.images[palette] == null)
						sheet.images[palette] = new Image[sheet.frameCount];
					sheet.images[palette][row] = sheet.images[lastPalette][row];
				} else {
					SpriteSheet srcSheet = GameCanvas2.frameGroups[sheetIdx][kind];
					int srcBase = pending[kind];
					int srcPart = sheetIdx;
					int cellIdx = frameIdx[kind];
					boolean keepFrame = false;
					int frameNo = -1;
					// Part 5 choices run past this body's own items. Body 0 example: with 10
					// slots, slotCount is 9, flags[1] is 12 and lastSlot is 8. Choice 11 maps back
					// to own slot 8, choices 8 to 10 become 9 to 11 and map to body 1 items 1, 3
					// and 4 from choiceOne, and choices 0 to 7 stay. For other bodies the choices
					// past slotCount come from body 0 through choiceTwo.
					if (kind == 5) {
						int slotPrev = frameIdx[5] - 1;
						int slotCount = GameCanvas2.frameGroups[sheetIdx][5].frameCount
								/ GameCanvas2.framesPerItem[sheetIdx][5];
						if (this.stats[0] == 0) {
							slotCount--;
						}
						self.flags[1] = (byte) slotCount;
						boolean isFirst = this.stats[0] == 0;
						if (isFirst) {
							self.flags[1] += choiceOne.length;
						} else {
							self.flags[1] += choiceTwo.length;
						}
						int lastSlot;
						if (isFirst) {
							lastSlot = slotCount - 1;
						} else {
							lastSlot = self.flags[1] - 1;
						}
						if (slotPrev == self.flags[1] - 1) {
							keepFrame = true;
							if (!isFirst) {
								srcPart = 0;
								slotPrev = choiceTwo[(slotPrev - slotCount)];
							} else {
								slotPrev = lastSlot;
							}

						} else if ((slotPrev >= lastSlot) && (this.stats[0] == 0)) {
							slotPrev++;
						}

						if ((!keepFrame) && (slotPrev >= slotCount)) {
							int rel = slotPrev - slotCount;
							if (isFirst) {
								srcPart = 1;
								slotPrev = choiceOne[rel];
							} else {
								srcPart = 0;
								slotPrev = choiceTwo[rel];
							}
						}

						// From here part 5 reads from the source body chosen above, which can be
						// the other body.
						srcSheet = GameCanvas2.frameGroups[srcPart][kind];
						SpriteSheet otherSheet = GameCanvas2.bodySheets[srcPart];
						frameIdx[kind] = (slotPrev + 1);
					}
					// Frame = rows of this kind already filled + (item - 1) * framesPerItem of the
					// source body.
					int frameSlot = srcBase + (frameIdx[kind] - 1) * GameCanvas2.framesPerItem[srcPart][kind];
					// On screens 17 and 18 the part frame is rebuilt with this villager's palette
					// even when one exists already.
					if (((GameCanvas2.screenId == 17) || (GameCanvas2.screenId == 18)
							|| (srcSheet.images == null) || (srcSheet.images[0] == null)
							|| (srcSheet.images[0][frameSlot] == null)))
						srcSheet.buildImages(frameArg[kind], frameSlot, frameSlot, -1, 0);
					if (sheet.images[palette] == null) {
						sheet.images[palette] = new Image[sheet.frameCount];
					}
					sheet.images[palette][row] = srcSheet.images[0][frameSlot];
					pending[kind] += 1;
					// frameIdx is put back so the next row of a remapped kind-5 choice is remapped
					// from the same value.
					frameIdx[kind] = cellIdx;
				}
			}
		}
		// Advances the palette slot whenever the base pass runs.
		levelIds[sheetIdx]++;
	}

	/**
	 * With loaded false, reads two sets of six part sheets from resources 5 and 6 and drops their
	 * animation tables, then reads palettes from resource 7: entry 0 serves parts 0 to 4 of both
	 * sets, and entry 1 serves part 5. With loaded true, it only clears pixels and palettes on the
	 * sheets already loaded.
	 */
	static final void loadSprites(boolean loaded) {
		if (!loaded) {
			GameCanvas2.frameGroups = new SpriteSheet[2][];
		}
		for (int set = 0; set < 2; set++) {
			int base = 0;
			if (!loaded) {
				if (set == 0) {
					SoundPlayer.openResource("/MMN/5");
				} else {
					SoundPlayer.openResource("/MMN/6");
				}

				GameCanvas2.frameGroups[set] = new SpriteSheet[6];
			}
			for (int k = 0; k < 6; k++) {
				if (!loaded) {
					GameCanvas2.loadSheetAt(base + k, GameCanvas2.frameGroups[set], k, false, false, 1, false);
					SpriteSheet s = GameCanvas2.frameGroups[set][k];
					s.seqLengths = null;
					s.seqStarts = null;
					s.partCounts = null;
					s.partStarts = null;
					s.anchors = null;
					s.seqStarts = null;
					s.seqData = null;
					s.partData = null;
					System.gc();
				} else {
					GameCanvas2.frameGroups[set][k].clearPixels();
					GameCanvas2.frameGroups[set][k].releasePalettes();
				}
			}

			if (!loaded) {
				SoundPlayer.closeStream();
			}
		}

		if (!loaded) {
			SoundPlayer.openResource("/MMN/7");
			SpriteSheet first = GameCanvas2.frameGroups[0][0];
			// Palettes are read only while the first sheet reports exactly one palette.
			if (first.paletteCount == 1) {
				SoundPlayer.seekEntry(0);
				int count = SoundPlayer.readByte();
				first.paletteCount = count;
				first.palettes = new int[count][];
				byte[] colourBytes = new byte[16];

				int k = 0;
				while (k < count) {
					SoundPlayer.read(colourBytes, 0, 16);
					first.palettes[k] = new int[8];

					for (int j = 0; j < 8; j++) {
						// Each palette is eight 16-bit colours stored low byte first and converted
						// by WorldRenderer.rgb555ToArgb.
						first.palettes[k][j] = WorldRenderer.rgb555ToArgb(
								(colourBytes[(j * 2 + 0)] & 0xff) | (colourBytes[(j * 2 + 1)] & 0xff) << 8);
					}
					k++;
				}

				for (int body = 0; body < 2; body++)
					for (int part = 0; part < 6; part++)
						if (part != 5) {
							// Every sheet except part 5 gets the same palette array object, so a
							// change through one is seen by all.
							GameCanvas2.frameGroups[body][part].palettes = GameCanvas2.frameGroups[0][0].palettes;
							GameCanvas2.frameGroups[body][part].paletteCount = count;
						}

				SoundPlayer.seekEntry(1);
				int wideCount = SoundPlayer.readByte();
				SpriteSheet wide = GameCanvas2.frameGroups[0][5];
				wide.paletteCount = wideCount;
				wide.palettes = new int[wideCount][];

				int palette = 0;
				while (palette < wideCount) {
					SoundPlayer.read(colourBytes, 0, 16);
					wide.palettes[palette] = new int[8];

					for (int j = 0; j < 8; j++) {
						wide.palettes[palette][j] = WorldRenderer
								.rgb555ToArgb((colourBytes[(j * 2 + 0)] & 0xff) | (colourBytes[(j * 2 + 1)] & 0xff) << 8);
					}
					palette++;
				}

				for (int body = 0; body < 2; body++) {
					GameCanvas2.frameGroups[body][5].palettes = GameCanvas2.frameGroups[0][5].palettes;
					GameCanvas2.frameGroups[body][5].paletteCount = wideCount;
				}
			}
			SoundPlayer.closeStream();
		}
	}

	/**
	 * Adds delta and clamps. Money (35) stays from 0 to 1000000000, and lastSelection records the
	 * old amount. Other stats stay within readAttribute modes 2 and 3: with bounds 0 and 100, 95 +
	 * 10 gives 100 and onStatChange(stat, 95, 100).
	 */
	final void changeStat(int stat, int delta) {
		if (stat == 35) {
			int oldGold = this.stats[35];
			lastSelection = oldGold;
			this.stats[35] += delta;
			if (this.stats[35] < 0) {
				this.stats[35] = 0;
			}

			if (this.stats[35] > 1000000000) {
				this.stats[35] = 1000000000;
			}

			onStatChange(35, oldGold, this.stats[35]);
		} else {
			// onStatChange runs for these only when the value changed, except stat 39, which
			// always reports, even when clamping leaves it unchanged.
			int low = readAttribute(stat, 2);
			int high = readAttribute(stat, 3);
			int oldValue = this.stats[stat];
			this.stats[stat] += delta;
			if (this.stats[stat] < low) {
				this.stats[stat] = low;
			}

			if (this.stats[stat] > high) {
				this.stats[stat] = high;
			}

			if ((stat == 39) || (this.stats[stat] != oldValue))
				onStatChange(stat, oldValue, this.stats[stat]);
		}
	}

	/**
	 * Reads stat index's record in dataBlock. Mode 0 returns the two-byte value at offset 0, low
	 * byte first; modes 1 to 5 return the byte at offsets 2 to 6. Modes 2 and 3 are signed except
	 * for stats 36 to 38: byte 0xC8 gives -56 as a bound for stat 13 but 200 for stat 36. Mode 5
	 * is the range count that loadTables reads.
	 */
	static final int readAttribute(int index, int mode) {
		int off = dataOffsets[index];
		if (mode > 0) {
			if (mode == 1) {
				off += 2;
			} else if (mode == 2) {
				off += 3;
			} else if (mode == 3) {
				off += 4;
			} else if (mode == 4) {
				off += 5;
			} else if (mode == 5) {
				off += 6;
			}

			if ((mode != 2) && (mode != 3)) {
				return dataBlock[off] & 0xff;
			}

			return ((index != 36) && (index != 37) && (index != 38)) ? dataBlock[off] : dataBlock[off] & 0xff;
		}

		return (dataBlock[(off + 0)] & 0xff) | (dataBlock[(off + 1)] & 0xff) << 8;
	}

	/**
	 * Range rows are four bytes: a two-byte result key (low byte first), then signed low and high
	 * bounds. Returns the key of the first row whose inclusive bounds hold value, or -1 when none
	 * does.
	 */
	static final int findRange(int index, int value) {
		int count = readAttribute(index, 5);

		for (int k = 0; k < count; k++) {
			int at = dataOffsets[index] + 7 + k * 4;

			byte lo = dataBlock[(at + 2)];
			byte hi = dataBlock[(at + 3)];

			int result = (dataBlock[(at + 0)] & 0xff) | (dataBlock[(at + 1)] & 0xff) << 8;

			if ((value >= lo) && (value <= hi)) {
				return result;
			}

		}

		return -1;
	}

	/**
	 * Same scan as findRange, but writes the matching row's bounds and index into out. Nothing is
	 * written when no row matches, so callers must preset out.
	 */
	static final void findRangeEntry(int index, int value, int[] out) {
		int count = readAttribute(index, 5);
		for (int k = 0; k < count; k++) {
			int at = dataOffsets[index] + 7 + k * 4;
			byte lo = dataBlock[(at + 2)];
			byte hi = dataBlock[(at + 3)];
			int result = (dataBlock[(at + 0)] & 0xff) | (dataBlock[(at + 1)] & 0xff) << 8;
			if ((value >= lo) && (value <= hi)) {
				out[0] = dataBlock[(at + 2)];
				out[1] = dataBlock[(at + 3)];
				out[2] = k;
				return;
			}
		}
	}

	/**
	 * Takes the largest of stats 13, 19 and 30, with ties going to the earlier one, and sets
	 * dialogPrefix to the matching string. hintB becomes the mode-0 key of the first id in
	 * targetIds, so targetIds must hold at least one id.
	 */
	private final void chooseDialogText() {
		int best = 0;
		int[] candidates = { 13, 19, 30 };

		for (int k = 1; k < 3; k++) {
			if (this.stats[candidates[k]] > this.stats[candidates[best]]) {
				best = k;
			}
		}
		int chosen = candidates[best];

		if (chosen == 13)
			dialogPrefix = SoundPlayer.getString(843);
		else if (chosen == 19)
			dialogPrefix = SoundPlayer.getString(844);
		else {
			dialogPrefix = SoundPlayer.getString(845);
		}

		hintB = SoundPlayer.getString(readAttribute(this.targetIds[0] & 0xff, 0));
	}

	static int statCount;
	static byte[] dataBlock;
	static int[] dataOffsets;
	/**
	 * Each stat record has a seven-byte header whose byte 6 counts the four-byte range rows after
	 * it. With counts 2 and 0, the records start at 1, 16 and 23.
	 */
	static final void loadTables() {
		SoundPlayer.openResource("/MMN/4");
		dataBlock = SoundPlayer.readEntry(0);
		statCount = dataBlock[0];
		dataOffsets = new int[statCount];
		int offset = 1;
		for (int k = 0; k < statCount; k++) {
			dataOffsets[k] = offset;
			offset += dataBlock[(offset + 6)] * 4;
			offset += 7;
		}
	}

	static int[] enrolledIds = new int[25];

	private static final void setMessageKey(int key, int value) {
		setMessage(SoundPlayer.getString(key), value);
	}

	/**
	 * Drops one leading '~' and stamps textTime with the clock. Callers mostly pass type 2 when
	 * the player's stats[0] is 1 and 13 otherwise.
	 */
	static final void setMessage(String text, int value) {
		currentText = text;
		if (currentText.charAt(0) == '~') {
			currentText = currentText.substring(1, currentText.length());
		}
		textFlags = ((value & 0xff) | 0x100);
		textTime = WorldRenderer.clock;
	}

	static int lastSelection = -1;
	/**
	 * Key 883 is queued only while WorldRenderer.flags[11] is 0, and queuing it sets that flag.
	 */
	static final void queueMessageId(int key) {
		if (key == 883) {
			if (WorldRenderer.flags[11] != 0) {
				return;
			}
			WorldRenderer.flags[11] = 1;
		}
		addMessage(SoundPlayer.getString(key));
	}

	static int[] eventLog = new int[168];
	static int stepCounter;

	/**
	 * Sets time-of-day event flags from vars[2] on every unpaused call. Timers are checked only in
	 * stage 0 with no screen change pending: each of timers 0 to 4 whose due clock has passed runs
	 * its case and is cleared, unless that case keeps or re-arms it.
	 */
	static final void updateEvents(boolean paused) {
		long now = WorldRenderer.clock;
		Villager player = GameCanvas2.villagers[0];
		if (!paused) {
			byte hour = WorldRenderer.vars[2];
			// Flags 29, 9, 32 and 33 are 1 for values 8 to 21 and 0 for 22, 23 and 0 to 7.
			if (((hour >= 22) && (hour <= 23)) || ((hour >= 0) && (hour < 8))) {
				eventFlags[29] = 0;
				eventFlags[9] = 0;
				eventFlags[32] = 0;
				eventFlags[33] = 0;
			} else {
				eventFlags[29] = 1;
				eventFlags[9] = 1;
				eventFlags[32] = 1;
				eventFlags[33] = 1;
			}
			if ((hour >= 2) && (hour < 11)) {
				eventFlags[21] = 0;
			} else {
				eventFlags[21] = 1;
			}
			// The flags above are still updated when this returns.
			if ((GameCanvas2.stage != 0) || (GameCanvas2.nextScreen != -1)) {
				return;
			}
			for (int k = 0; k < 5; k++) {
				long due = eventTimers[k];
				if ((due > 0L) && (now >= due)) {
					int clear = 1;
					switch (k) {
					case 0:
						// On levels 0 to 2 and 5 timer 0 stays armed, so it fires on the first
						// call made on another level.
						if (((GameCanvas2.currentLevel >= 0) && (GameCanvas2.currentLevel <= 2))
								|| (GameCanvas2.currentLevel == 5)) {
							clear = 0;
							break;
						}
						// When vars[6] is 3 or vars[0] is 40 or more, timer 0 just clears with no
						// effect.
						if ((WorldRenderer.vars[6] != 3) && (WorldRenderer.vars[0] < 40)) {
							queueMessageId(498);
							queueMessageId(499);
							setVar(6, 1);
							eventFlags[0] = 0;
							eventFlags[1] = 0;
							clear = 0;
							eventTimers[0] = (WorldRenderer.clock + 4320000L);
						}
						break;
					case 1:
						setVar(1, 1);
						queueMessageId(847);
						queueMessageId(500);
						queueMessageId(501);
						queueMessageId(502);
						queueMessageId(503);
						queueMessageId(504);
						queueMessageId(754);
						queueMessageId(755);
						break;
					// Timer 3 is armed by checkTriggers; firing sets var 4 to 12, shows the banner
					// and queues level 0.
					case 3:
						setVar(4, 12);
						queueMessageId(652);
						actionSeverity = 5;
						if (GameCanvas2.villagers[0].stats[0] == 1) {
							setMessage(SoundPlayer.getString(647) + " " + SoundPlayer.getString(648) + " "
									+ SoundPlayer.getString(649), 2);
						} else {
							setMessage(SoundPlayer.getString(647) + " " + SoundPlayer.getString(648) + " "
									+ SoundPlayer.getString(649), 13);
						}
						WorldRenderer.vars[31] = 0;
						GameCanvas2.nextLevel = 0;
						break;
					// Timer 4 is armed when var 13 goes from 0 to 1. Firing clears var 13, zeroes
					// player stat 24 and queues level 26.
					case 4:
						queueMessageId(846);
						setVar(13, 0);
						GameCanvas2.villagers[0].changeStat(24, -GameCanvas2.villagers[0].stats[24]);
						GameCanvas2.nextLevel = 26;
						WorldRenderer.vars[31] = 0;
						break;
					// Timer 2 has no case here, so it clears with no effect when due.
					default:
						break;
					}
					if (clear != 0) {
						eventTimers[k] = 0L;
					}
				}
			}
		}
	}

	/**
	 * For non-player villagers, stat 40 becomes the mean of the player's stats listed in
	 * targetIds, averaged with this villager's mood: ids {13, 16} with player values 40 and 20 and
	 * mood 10 give (30 + 10) / 2 = 20. For the player only focusIndex and pendingAction are
	 * updated, from stats 22 and 26.
	 */
	final void refreshStats() {
		int isPlayer = this.flags[6] == 0 ? 1 : 0;
		Villager player = GameCanvas2.villagers[0];

		for (int k = 0; k < statCount; k++) {
			int cur = this.stats[k];
			int val = cur;
			if ((k == 40) && (isPlayer == 0)) {
				int sum = 0;
				for (int m = 0; m < this.targetIds.length; m++)
					sum += player.stats[this.targetIds[m]];
				val = (sum / this.targetIds.length + this.stats[39]) / 2;
			}
			if (isPlayer != 0) {
				if ((k == 22) && (isPlayer != 0)) {
					updateMax(cur <= 39, 71);
				}
				if (k == 26) {
					if (cur >= 50) {
						updateMax(true, 70);
						pendingAction = 6;
					} else {
						updateMax(false, 70);
						if (pendingAction == 6)
							pendingAction = 0;
					}
				}
			}
			this.stats[k] = val;
		}
	}

	/**
	 * Chooses the reply for villagers[index] from its script entry type and the story vars. Up to
	 * three lines are queued at the end, and with no line1 nothing more is said.
	 */
	static final void handleInteraction(int index) {
		Villager other = GameCanvas2.villagers[index];
		Villager player = GameCanvas2.villagers[0];
		int replyKey = -1;
		int kind = WorldRenderer.getCharacter(other.flags[13]);
		String line1 = null;
		String line2 = null;
		String line3 = null;

		int sat = other.stats[39];

		speechPending = true;
		// An unscripted villager in action 62, 66 or 69, or meeting condition 247, gets one fixed
		// line and nothing more.
		if (kind == -1) {
			if ((other.flags[2] == 66) || (other.flags[2] == 62)) {
				queueMessageId(623);
				return;
			}

			if (other.flags[2] == 69) {
				queueMessageId(632);
				speechPending = false;
				return;
			}

			if (evalCondition(247, other, false)) {
				queueMessageId(643);
				speechPending = false;
				return;
			}
		}

		// Opening lines for kinds 2 and 13 while vars[1] is 1 or 2; later branches may still
		// replace line1.
		if (WorldRenderer.vars[1] < 10) {
			if (((kind == 2) || (kind == 13)) && (WorldRenderer.vars[1] == 1))
				line1 = SoundPlayer.getString(598);
			else if (((kind == 2) || (kind == 13)) && (WorldRenderer.vars[1] == 2)) {
				line1 = SoundPlayer.getString(599);
			}
		}

		// Kind 1 moves the story from vars[0] 0 and then handles the vars[6] cycle that timer 0
		// drives: 1 asks for 100 money, and 0 only refuses.
		if (kind == 1) {
			if (WorldRenderer.vars[0] == 0) {
				setVar(0, 1);
				setVar(1, 10);
				line1 = SoundPlayer.getString(601);
				line2 = SoundPlayer.getString(602);
				setVar(6, 0);
				eventTimers[0] = (WorldRenderer.clock + 4320000L);
				if (GameCanvas2.villagers[0].stats[0] == 1) {
					setMessage(SoundPlayer.getString(606) + " " + SoundPlayer.getString(607), 2);
				} else {
					setMessage(SoundPlayer.getString(606) + " " + SoundPlayer.getString(607), 13);
				}
				actionSeverity = 5;
				eventFlags[5] = 1;
				eventFlags[4] = 1;
				eventFlags[12] = 1;
				eventFlags[26] = 1;
				eventFlags[25] = 1;
				eventFlags[33] = 1;
				speechPending = true;
			} else if (WorldRenderer.vars[6] == 1) {
				// Paying 100 re-arms timer 0 with its longer delay and, while vars[0] is 6 or
				// lower, raises it to 8.
				if (player.stats[35] >= 100) {
					line1 = SoundPlayer.getString(604);
					line2 = SoundPlayer.getString(605);

					player.changeStat(35, -100);
					eventTimers[0] = (WorldRenderer.clock + 10080000L);
					setVar(6, 0);

					if (WorldRenderer.vars[0] <= 6) {
						setVar(0, 8);
						if (GameCanvas2.villagers[0].stats[0] == 1) {
							setMessage(SoundPlayer.getString(617) + " " + SoundPlayer.getString(618) + " "
									+ SoundPlayer.getString(619), 2);
						} else {
							setMessage(SoundPlayer.getString(617) + " " + SoundPlayer.getString(618) + " "
									+ SoundPlayer.getString(619), 13);
						}
						textFlags |= 0x200;
					}
				} else {
					line1 = SoundPlayer.getString(603);
				}
			} else if (WorldRenderer.vars[6] == 0) {
				speechPending = false;
				queueMessageId(654);
			}
		} else if ((WorldRenderer.vars[0] == 3) && (kind == -1)) {
			setVar(0, 4);
			line1 = SoundPlayer.getString(608);
		} else if ((kind == 0) && (WorldRenderer.vars[0] > 0) && (WorldRenderer.vars[0] != 3)
				&& (WorldRenderer.vars[5] == 0)) {
			line1 = SoundPlayer.getString(609);
			line2 = SoundPlayer.getString(610);
			line3 = SoundPlayer.getString(611);
			if (WorldRenderer.vars[0] < 6) {
				setVar(0, 3);
			}
			speechPending = false;
		} else if (((kind != 2) && (kind != 13)) || (WorldRenderer.vars[1] <= 9)) {
			// This branch handles all kinds except 2 and 13, and those two as well while vars[1]
			// is 9 or lower. Kinds 2 and 13 from vars[1] 10 on fall to the vars[0] branches
			// further down.
			if ((kind == 4) && (other.flags[2] == 60) && (WorldRenderer.vars[3] < 2)) {
				line1 = SoundPlayer.getString(624);
			} else if ((kind == 4) && (other.flags[2] != 60) && (WorldRenderer.vars[3] == 0)) {
				line1 = SoundPlayer.getString(625);
				line2 = SoundPlayer.getString(630);
				if (tryEnroll(other) == -1) {
				}
				setVar(3, 1);
				other.stats[39] = 10;
				speechPending = false;
			} else if (kind == 6) {
				if (player.stats[16] < 35) {
					line1 = SoundPlayer.getString(650);
					line2 = SoundPlayer.getString(695);
				} else if (player.stats[35] < 10) {
					line1 = SoundPlayer.getString(656);
				} else if (evalCondition(28, other, false)) {
					queueMessageId(354);
				} else {
					line1 = SoundPlayer.getString(651);
					if (WorldRenderer.flags[5] == 0) {
						player.changeStat(35, -10);
						setFlag(5, 1);
					}
				}
			} else if (kind == 8) {
				if (evalCondition(272, other, false)) {
					setFlag(5, 1);
				} else {
					if (eventFlags[19] == 0)
						line1 = SoundPlayer.getString(653);
					else {
						line1 = SoundPlayer.getString(748);
						speechPending = true;
					}
					if (evalCondition(28, other, false))
						line2 = SoundPlayer.getString(354);
					else if ((WorldRenderer.vars[8] == 4) && (WorldRenderer.vars[7] == 14))
						speechPending = false;
				}
			} else if (((kind != 9) && (kind != 15)) || (GameCanvas2.currentLevel != 11)) {
				// The three nested tests send kinds 9 and 15, 10 and 16, and 3 and 14 on level 11
				// to their own else branches below. Every other case continues inside the
				// innermost block.
				if (((kind != 10) && (kind != 16)) || (GameCanvas2.currentLevel != 11)) {
					if (((kind != 3) && (kind != 14)) || (GameCanvas2.currentLevel != 11)) {
						if ((kind == 11) && (WorldRenderer.vars[0] == 26)) {
							line1 = SoundPlayer.getString(696);
							line2 = SoundPlayer.getString(697);
							setVar(0, 27);
							speechPending = true;
						} else if ((kind == 11) && (WorldRenderer.vars[0] == 27)) {
							line1 = SoundPlayer.getString(698);
							line2 = SoundPlayer.getString(699);
							setVar(0, 28);
							setMessage(SoundPlayer.getString(699), 11);
							actionSeverity = 0;
							speechPending = true;
						} else if ((kind == 11) && (WorldRenderer.vars[0] == 28)) {
							line1 = SoundPlayer.getString(700);
							line2 = SoundPlayer.getString(701);
							eventFlags[21] = 1;
							stateTable[21] = 1;
							setVar(0, 29);
							if (GameCanvas2.villagers[0].stats[0] == 1) {
								setMessage(SoundPlayer.getString(702), 2);
							} else {
								setMessage(SoundPlayer.getString(702), 13);
							}
							actionSeverity = 5;
						} else if ((kind == 11) && (WorldRenderer.vars[0] == 29)) {
							line1 = SoundPlayer.getString(703);
						} else if ((kind == 12) && (WorldRenderer.vars[0] == 29)) {
							if (player.stats[13] < 25) {
								line1 = SoundPlayer.getString(769);
								line2 = SoundPlayer.getString(770);
								speechPending = true;
							} else {
								line1 = SoundPlayer.getString(704);
								speechPending = false;
							}
						} else if (kind == 17) {
							// Kind 17 offers dialog 2 when vars[7] is 29 and
							// WorldRenderer.flags[9] is still 0; accepting it in onDialogChoice
							// sets flags[9] to 1.
							if (WorldRenderer.vars[7] == 29) {
								if (player.stats[16] >= 35) {
									if (WorldRenderer.flags[9] == 0) {
										setDialog(SoundPlayer.getString(705), 2);
									} else if (WorldRenderer.flags[9] == 2) {
										line1 = SoundPlayer.getString(707);
									} else
										line1 = SoundPlayer.getString(705);
								} else {
									line1 = SoundPlayer.getString(708);
								}
							} else if (WorldRenderer.vars[7] == 32) {
								if (player.stats[13] >= 45) {
									if (WorldRenderer.flags[9] == 0) {
										line1 = SoundPlayer.getString(709);
										line2 = SoundPlayer.getString(710);
										setFlag(9, 1);
									} else if (WorldRenderer.flags[9] == 2) {
										line1 = SoundPlayer.getString(707);
									} else {
										line1 = SoundPlayer.getString(710);
									}
								} else
									line1 = SoundPlayer.getString(711);
							}
						} else if (kind == 19) {
							// Kind 19 records its carried state on every talk, and vars[0] 42 asks
							// for 500 money before moving on to 43.
							other.initCarried();
							if (WorldRenderer.vars[0] == 41) {
								line1 = SoundPlayer.getString(712);
								line2 = SoundPlayer.getString(713);
								speechPending = false;
							} else if (WorldRenderer.vars[0] == 42) {
								if (player.stats[35] < 500) {
									queueMessageId(733);
									speechPending = true;
									return;
								}

								queueMessageId(714);
								player.changeStat(35, -500);
								setVar(0, 43);
								speechPending = true;
								return;
							}
						} else if ((kind != 20) && (kind != 21)) {
							// Kinds 20 and 21 skip this block and are handled by the vars[0]
							// checks after it.
							if (kind == 22) {
								if (player.stats[16] < 60) {
									queueMessageId(771);
									speechPending = true;
									return;
								}

								if (WorldRenderer.vars[0] == 45) {
									queueMessageId(722);
									queueMessageId(723);
									queueMessageId(724);
									speechPending = false;
									other.initCarried();
								} else if (WorldRenderer.vars[0] == 46) {
									if (player.stats[35] >= 500) {
										queueMessageId(726);
										player.changeStat(35, -500);
										setVar(0, 60);
										if (GameCanvas2.villagers[0].stats[0] == 1) {
											setMessage(SoundPlayer.getString(727), 2);
										} else {
											setMessage(SoundPlayer.getString(727), 13);
										}
										actionSeverity = 2;
										speechPending = true;
										return;
									}

									queueMessageId(725);
								}
							} else if (kind == 18) {
								// line1 is preset and then replaced. When dialog 1 is offered it
								// is set back to null, so no line is queued and speechPending
								// clears at the end.
								line1 = SoundPlayer.getString(731);
								if (WorldRenderer.flags[10] == 0) {
									if (player.stats[24] < 60) {
										if (WorldRenderer.vars[12] <= 0) {
											setDialog(SoundPlayer.getString(728), 1);
											line1 = null;
										}
									} else if (player.stats[24] < 80) {
										line1 = SoundPlayer.getString(729);
										speechPending = false;
									} else if (player.stats[24] < 90) {
										line1 = SoundPlayer.getString(730);
										speechPending = false;
									}
								}
							} else if ((kind == 3) || (kind == 14) || (kind == 9) || (kind == 15) || (kind == 10)
									|| (kind == 16)) {
								if (WorldRenderer.vars[0] < 20) {
									if ((WorldRenderer.vars[4] != 2) && (WorldRenderer.vars[4] != 3)) {
										if ((WorldRenderer.vars[4] == 4) && (WorldRenderer.flags[0] == 0)) {
											line1 = SoundPlayer.getString(635);
										} else if ((WorldRenderer.vars[4] == 4) && (WorldRenderer.flags[0] == 1)) {
											line1 = SoundPlayer.getString(640);
											setVar(4, 5);
											speechPending = false;
										} else if (WorldRenderer.vars[4] == 5) {
											if (evalCondition(85, other, false))
												line1 = SoundPlayer.getString(586);
											else {
												line1 = SoundPlayer.getString(915);
											}
											speechPending = false;
										}
									} else {
										line1 = SoundPlayer.getString(634);
										setVar(4, 3);
										speechPending = false;
									}
								} else if (WorldRenderer.vars[0] < 30) {
									if (WorldRenderer.vars[4] == 8) {
										setVar(4, 9);
										line1 = SoundPlayer.getString(642);
										if (evalCondition(247, other, false))
											line2 = SoundPlayer.getString(643);
										speechPending = false;
									} else if (evalCondition(247, other, false)) {
										queueMessageId(643);
										speechPending = false;
									}
								}
							}
						} else if (WorldRenderer.vars[0] == 43) {
							// Kinds 20 and 21 advance vars[0] through 43, 44 to 59, 60 and 61.
							queueMessageId(715);
							queueMessageId(716);
							speechPending = false;
							other.initCarried();
						} else if ((WorldRenderer.vars[0] >= 44) && (WorldRenderer.vars[0] < 60)) {
							queueMessageId(685);
							speechPending = true;
						} else {
							if (WorldRenderer.vars[0] == 60) {
								queueMessageId(717);
								queueMessageId(718);
								if (GameCanvas2.villagers[0].stats[0] == 1)
									setMessage(SoundPlayer.getString(718), 21);
								else {
									setMessage(SoundPlayer.getString(718), 20);
								}
								setVar(0, 61);
								eventFlags[24] = 1;
								stateTable[24] = 1;
								actionSeverity = 1;
								speechPending = true;
								return;
							}
							if ((WorldRenderer.vars[0] == 61) && (WorldRenderer.vars[7] != 24)) {
								queueMessageId(718);
							} else if (WorldRenderer.vars[0] == 61) {
								line1 = SoundPlayer.getString(720);
								player.stats[33] = 1;
								setVar(0, 62);
								int msgKey = 923;
								if (GameCanvas2.villagers[0].stats[0] == 1) {
									setMessage(SoundPlayer.getString(msgKey), 2);
								} else {
									setMessage(SoundPlayer.getString(msgKey), 13);
								}
								actionSeverity = -1;
							}
						}
					} else if (WorldRenderer.vars[11] != 1) {
						// Kinds 3 and 14 on level 11. While vars[11] is not 1 they may offer
						// dialog 3, which sets flags[9] when accepted.
						if (WorldRenderer.vars[7] == 11) {
							if (player.stats[30] >= 35) {
								if (WorldRenderer.flags[9] == 0) {
									setDialog(SoundPlayer.getString(921), 3);
								} else if (WorldRenderer.flags[9] == 2) {
									line1 = SoundPlayer.getString(707);
								} else {
									line1 = SoundPlayer.getString(705);
								}
							} else {
								line1 = SoundPlayer.getString(922);
							}
						}
					} else if ((WorldRenderer.vars[0] > 6) && (WorldRenderer.vars[0] < 10)) {
						line1 = SoundPlayer.getString(666);
						line2 = SoundPlayer.getString(622);
						setVar(0, 9);
					} else if (WorldRenderer.vars[0] == 11) {
						line1 = SoundPlayer.getString(631);
					} else if (WorldRenderer.flags[0] == 1) {
						line1 = SoundPlayer.getString(620);
						line2 = SoundPlayer.getString(621);
					} else if (WorldRenderer.flags[0] == 0) {
						line1 = SoundPlayer.getString(669);
						speechPending = false;
					} else if (WorldRenderer.vars[4] == 2) {
						line1 = SoundPlayer.getString(631);
					}
				} else if ((WorldRenderer.vars[0] > 6) && (WorldRenderer.vars[0] < 10)) {
					// Kinds 10 and 16 on level 11.
					line1 = SoundPlayer.getString(666);
					line2 = SoundPlayer.getString(622);
					setVar(0, 9);
				} else if (WorldRenderer.vars[4] == 2)
					line1 = SoundPlayer.getString(631);
				else if (WorldRenderer.flags[0] == 1) {
					line1 = SoundPlayer.getString(670);
					line2 = SoundPlayer.getString(671);
				} else if (WorldRenderer.flags[0] == 0) {
					line1 = SoundPlayer.getString(632);
					line2 = SoundPlayer.getString(669);
					speechPending = false;
				}
			} else if ((WorldRenderer.vars[0] > 6) && (WorldRenderer.vars[0] < 9)) {
				// Kinds 9 and 15 on level 11.
				line1 = SoundPlayer.getString(666);
				line2 = SoundPlayer.getString(622);
				setVar(0, 9);
			} else if (WorldRenderer.vars[4] == 2)
				line1 = SoundPlayer.getString(631);
			else if (WorldRenderer.flags[0] == 1) {
				line1 = SoundPlayer.getString(667);
				line3 = SoundPlayer.getString(668);
			} else if (WorldRenderer.flags[0] == 0) {
				SoundPlayer.getString(632);
				line1 = SoundPlayer.getString(669);
				speechPending = false;
			}
		} else if (WorldRenderer.vars[0] < 3) {
			// Kinds 2 and 13 once vars[1] is 10 or more, chosen by vars[0].
			line1 = SoundPlayer.getString(606);
			line2 = SoundPlayer.getString(607);
			tryEnroll(other);
		} else if ((WorldRenderer.vars[0] >= 7) && (WorldRenderer.vars[0] < 20)) {
			line1 = SoundPlayer.getString(617);
			line2 = SoundPlayer.getString(618);
			line3 = SoundPlayer.getString(619);
		} else if ((WorldRenderer.vars[0] == 23) && (WorldRenderer.vars[7] == 14)) {
			if (WorldRenderer.vars[8] < 4) {
				if (WorldRenderer.vars[8] == 3)
					queueMessageId(665);
				queueMessageId(660);
				speechPending = true;
				setVar(8, 1);
				return;
			}

			if (WorldRenderer.vars[8] == 4) {
				speechPending = true;
				queueMessageId(658);
				queueMessageId(659);
				if (GameCanvas2.villagers[0].stats[0] == 1) {
					setMessage(SoundPlayer.getString(658) + " " + SoundPlayer.getString(659), 2);
				} else {
					setMessage(SoundPlayer.getString(658) + " " + SoundPlayer.getString(659), 13);
				}
				setVar(0, 24);
			}
		} else {
			if (WorldRenderer.vars[0] == 24) {
				speechPending = true;
				queueMessageId(659);
				return;
			}
			if ((WorldRenderer.vars[0] == 40) && (WorldRenderer.vars[7] == 20)) {
				speechPending = true;
				queueMessageId(688);
				return;
			}
			if (WorldRenderer.vars[0] == 40) {
				queueMessageId(689);
				queueMessageId(690);
				queueMessageId(691);
				queueMessageId(692);
				if (GameCanvas2.villagers[0].stats[0] == 1)
					setMessage(SoundPlayer.getString(692), 2);
				else {
					setMessage(SoundPlayer.getString(692), 13);
				}
				setVar(0, 41);
				actionSeverity = 5;
				speechPending = true;
				return;
			}
			if (WorldRenderer.vars[0] == 60) {
				queueMessageId(693);
				queueMessageId(694);
				if (GameCanvas2.villagers[0].stats[0] == 1)
					setMessage(SoundPlayer.getString(694), 2);
				else {
					setMessage(SoundPlayer.getString(694), 13);
				}
				speechPending = true;
				return;
			}
		}

		// Unscripted villagers then add at most one condition-driven remark, chosen by conditions
		// 59, 253, 236, 64, 63, 20 and 252 in that order.
		if (kind == -1) {
			if ((kind == 7) && (evalCondition(15, other, false))) {
				queueMessageId(646);
			}
			if (evalCondition(59, other, false)) {
				queueMessageId(775);
			} else {
				if (evalCondition(253, other, false) && (!evalCondition(236, other, false))) {
					if (evalCondition(64, other, false))
						queueMessageId(773);
					else if (evalCondition(63, other, false) && !evalCondition(20, other, false))
						queueMessageId(774);
					else
						queueMessageId(645);
				} else if (evalCondition(252, other, false)) {
					queueMessageId(644);
				}
				speechPending = false;
			}

		}

		if (line1 != null) {
			addMessage(line1);
			if (line2 != null) {
				addMessage(line2);
			}

			if (line3 != null)
				addMessage(line3);
		} else {
			speechPending = false;
		}
	}

	/**
	 * Runs side effects that depend on the old and new value, then writes vars[index]. The stored
	 * value can differ from the one passed: for var 0, 44 becomes 45 when bankBalance is at least
	 * 2000, and for var 4, 7 becomes 8. msgType is the banner type, 2 for a player whose stats[0]
	 * is 1 and 13 otherwise.
	 */
	static final void setVar(int index, int value) {
		byte old = WorldRenderer.vars[index];
		int msgType = 13;
		if (GameCanvas2.villagers[0].stats[0] == 1) {
			msgType = 2;
		}
		switch (index) {
		case 0:
			if (value == 42) {
				queueMessageId(732);
				queueMessageId(733);
				setMessage(SoundPlayer.getString(733), 19);
				speechPending = true;
			} else if (value == 43) {
				setMessage(SoundPlayer.getString(734), msgType);
				actionSeverity = 6;
				eventFlags[31] = 1;
			} else if (value == 44) {
				if (WorldRenderer.bankBalance < 2000) {
					setMessage(SoundPlayer.getString(777) + SoundPlayer.getString(778), msgType);
					actionSeverity = 2;
				} else {
					value = 45;
					setMessage(SoundPlayer.getString(779), msgType);
					actionSeverity = 5;
				}
			} else if (value == 45) {
				setMessage(SoundPlayer.getString(735), msgType);
				actionSeverity = 5;
			}
			// Any rise of var 0 while GameCanvas2.menuMode is 1 marks a save as pending.
			if ((value > old) && (GameCanvas2.menuMode == 1)) {
				GameCanvas2.savePending = true;
			}
			break;
		case 1:
			if ((old == 1) && (value == 2)) {
				queueMessageId(613);
				break;
			}
			if ((old < 3) && (value == 3)) {
				eventFlags[1] = 1;
				eventFlags[0] = 1;
				queueMessageId(614);
				GameCanvas2.nextLevel = 0;
			}
			break;
		case 4:
			if ((value == 4) && (WorldRenderer.flags[0] == 0)) {
				queueMessageId(635);
				speechPending = true;
				break;
			}
			// Setting var 4 to 7 sets var 0 to 20 first, stores 8 in var 4, queues level 1 and
			// sets vars[31] to 1.
			if (value == 7) {
				setVar(0, 20);
				value = 8;
				queueMessageId(641);
				GameCanvas2.nextLevel = 1;
				setMessage(SoundPlayer.getString(672), msgType);
				actionSeverity = 0;
				WorldRenderer.vars[31] = 1;
			}
			break;
		case 5:
			if (value == 1) {
				queueMessageId(655);
			}
			break;
		case 6:
			if ((value == 0) && (old == 1)) {
				eventFlags[0] = 1;
				eventFlags[1] = 1;
			}
			break;
		case 11:
			if ((value > 0) && (old == 0) && (WorldRenderer.vars[0] == 8)) {
				setMessage(SoundPlayer.getString(674), msgType);
				actionSeverity = 6;
				eventFlags[11] = 1;
				stateTable[11] = 1;
			}
			break;
		case 13:
			if ((value == 1) && (old == 0)) {
				eventTimers[4] = (WorldRenderer.clock + 1440000L);
				queueMessageId(394);
				queueMessageId(901);
				GameCanvas2.nextLevel = 25;
				WorldRenderer.vars[31] = 1;
			}
			break;
		default:
			break;
		}
		WorldRenderer.vars[index] = (byte) value;
	}

	static final void setFlag(int index, int value) {
		// Same pattern as setVar, applied to WorldRenderer.flags.
		byte old = WorldRenderer.flags[index];
		switch (index) {
		case 0:
			// Outside levels 0, 9, 17 and 30, setting flag 0 stops all sound and plays sound 4,
			// and clearing it queues a stop on slot 0 while slot 0 plays sound 4.
			if ((GameCanvas2.currentLevel != 0) && (GameCanvas2.currentLevel != 9)
					&& (GameCanvas2.currentLevel != 17) && (GameCanvas2.currentLevel != 30)) {
				if (value == 1) {
					SoundPlayer.stopAll();
					SoundPlayer.playOnce(4);
					break;
				}
				if ((value == 0) && SoundPlayer.isSlotPlaying(0, 4)) {
					SoundPlayer.queueStop(0);
				}
			}
			break;
		case 2:
			if (value == 1) {
				queueMessageId(736);
			}
			break;
		case 5:
			// Flag 5 is copied into flag 4 and, when set, moves var 0 one step per call: from 21
			// to 22 or from 22 to 23.
			if (value == 1) {
				setFlag(4, 1);
				if (WorldRenderer.vars[0] == 21) {
					setVar(0, 22);
					break;
				}
				if (WorldRenderer.vars[0] == 22) {
					setVar(0, 23);
				}
				break;
			}
			setFlag(4, 0);
			break;
		case 12:
			if (value == 1) {
				queueMessageId(918);
			}
			break;
		default:
			break;
		}
		WorldRenderer.flags[index] = (byte) value;
	}

	static final int TOTAL_FLAGS = 39;
	/**
	 * Restores the start-of-game state: every event flag cleared and unlockable again, flag 1 set,
	 * the clock at 540000 with timer 1 due 333 later, the stat snapshot zeroed and player money at
	 * 50. villagers[0] must exist first.
	 */
	static final void resetState() {
		for (int k = 0; k < TOTAL_FLAGS; k++) {
			eventFlags[k] = 0;
			eventInit[k] = true;
		}

		eventFlags[1] = 1;

		WorldRenderer.clock = 540000L;
		eventTimers[1] = (WorldRenderer.clock + 333L);
		WorldRenderer.clockRate = 100L;
		WorldRenderer.lastMinute = -1;

		if (WorldRenderer.statSnapshot != null) {
			for (int k = 0; k < WorldRenderer.statSnapshot.length; k++) {
				WorldRenderer.statSnapshot[k] = 0;
			}
		}

		GameCanvas2.villagers[0].stats[35] = 50;
		actionSeverity = -1;
	}

	/**
	 * Acts only on shared cooldowns that equal exactly 0: each applies its fixed stat change
	 * through changeStat and reloads the value the constructor set. Nothing here counts the
	 * cooldowns down.
	 */
	final void applyThresholds() {
		for (int k = 0; k < statCount; k++)
			if (cooldowns[k] == 0L) {
				switch (k) {
				case 22:
					changeStat(22, -1);
					cooldowns[22] = 70L;
					break;
				case 24:
					changeStat(24, -1);
					cooldowns[24] = 180L;
					break;
				case 25:
					changeStat(25, 1);
					cooldowns[25] = 60L;
					break;
				case 26:
					changeStat(26, -10);
					cooldowns[26] = 120L;
					break;
				case 28:
					changeStat(28, 2);
					cooldowns[28] = 75L;
					break;
				case 29:
					// Stat 29 is not raised while the player's sprite plays sequence 56, but its
					// cooldown still reloads.
					if (GameCanvas2.sprites[0].sequence != 56) {
						changeStat(29, 6);
					}
					cooldowns[29] = 115L;
					break;
				default:
					break;
				}
			}
	}

	/**
	 * Runs after a stat has been clamped. If stat has a header in statMessages, it queues the
	 * messages for that header's rows and returns. The exception is stat 30, the last header: its
	 * rows reach the end of the table, so it continues to the per-stat rules below. Some of those
	 * rules change other stats and so run this method again through changeStat.
	 */
	private final void onStatChange(int stat, int oldValue, int newValue) {
		Villager player = GameCanvas2.villagers[0];
		int matchIndex = -1;
		int k = 0;
		while (k < statMessages.length) {
			if ((statMessages[k].length != 1) || (statMessages[k][0] != stat)) {
				k++;
				continue;
			}
			k++;
			for (; (k < statMessages.length) && (statMessages[k].length != 1); k++) {
				// A row fires when the new value reaches its from value and the old value was
				// below its to value. A rise of stat 16 from 30 to 40 fires {35, 35, 521, 757} and
				// queues both keys, while a fall from 40 to 36 fires nothing.
				if ((newValue >= statMessages[k][0]) && (oldValue < statMessages[k][1])) {
					queueMessageId(statMessages[k][2]);

					if (statMessages[k].length == 4)
						queueMessageId(statMessages[k][3]);
				}
			}
			break;
		}

		if (k != statMessages.length)
			return;
		int followUp = -1;
		if (stat == 22) {
			// A drop from above 37 to below 36 costs 2 of stat 17. Any other change that ends
			// below 40 costs 2 of stat 16.
			if ((newValue < 36) && (oldValue > 37)) {
				queueMessageId(675);
				player.changeStat(17, -2);
			} else if (newValue < 40) {
				player.changeStat(16, -2);
			}
		}
		if (stat == 24) {
			// Because of the else chain, the 80 message is queued only when the same change did
			// not also cross 50.
			if ((newValue >= 50) && (oldValue < 50)) {
				player.addStatus(13, 0, 799);
			} else if ((newValue >= 80) && (oldValue < 80)) {
				queueMessageId(355);
			} else if ((newValue < 50) && (oldValue >= 50)) {
				player.removeStatus(13);
			}
		}
		if (stat == 25) {
			// Crossing 50 upward adds status 22 and going below 50 removes it. The 85 message is
			// reached only from values already at 50 or more.
			if ((newValue >= 50) && (oldValue < 50)) {
				player.addStatus(22, 0, 800);
			} else if (newValue < 50) {
				player.removeStatus(22);
			} else if ((newValue >= 85) && (oldValue < 85)) {
				queueMessageId(562);
			}
		}

		if (stat == 28) {
			// Stat 28 adds status 34 from 35 up, removes it below 35, costs 3 of stat 30 on
			// crossing 55, and queues one message on crossing 70 or, failing that, 85.
			if ((newValue >= 35) && (oldValue < 35)) {
				player.addStatus(34, 0, 798);
			} else if (newValue < 35) {
				player.removeStatus(34);
			}
			if ((newValue >= 55) && (oldValue < 55)) {
				queueMessageId(758);
				player.changeStat(30, -3);
			}
			if ((newValue >= 70) && (oldValue < 70)) {
				queueMessageId(569);
			} else if ((newValue >= 85) && (oldValue < 85)) {
				queueMessageId(570);
			}
		}

		if (stat == 29) {
			// While the player's sprite is not in sequence 56, crossing 55 adds status 20. Every
			// later non-falling change at 55 or more again costs 1 of stat 16 and queues 676, and
			// a fall below 50 removes the status.
			boolean notMain = GameCanvas2.sprites[0].sequence != 56 ? true : false;
			if ((newValue >= 55) && (oldValue < 55) && (notMain)) {
				player.addStatus(20, 0, 801);
				player.changeStat(16, -1);
				queueMessageId(676);
			} else if ((newValue >= 55) && (newValue >= oldValue) && (notMain)) {
				player.changeStat(16, -1);
				queueMessageId(676);
			} else if (newValue < 50) {
				player.removeStatus(20);
			} else if ((newValue >= 75) && (oldValue < 75) && (notMain)) {
				queueMessageId(571);
			}
		}

		// First reaching 100 money while vars[0] is below 6 sets vars[0] to 6, vars[6] to 1 and
		// vars[3] to 3, and shows the banner.
		if ((stat == 35) && (newValue >= 100) && (oldValue < 100) && (WorldRenderer.vars[0] < 6)) {
			setVar(0, 6);
			setVar(6, 1);
			if (GameCanvas2.villagers[0].stats[0] == 1) {
				setMessageKey(612, 2);
			} else {
				setMessageKey(612, 13);
			}
			actionSeverity = 0;
			setVar(3, 3);
		}

		if (stat == 36) {
			if ((newValue == 1) && (oldValue == 0)) {
				queueMessageId(677);
			}

			// On level 14 with vars[8] at 1, each rise counts up flag 6. The first count sets
			// vars[8] to 4 and vars[0] to 24.
			if (newValue > oldValue) {
				if ((WorldRenderer.vars[8] == 1) && (GameCanvas2.currentLevel == 14)) {
					setFlag(6, WorldRenderer.flags[6] + 1);
					if (WorldRenderer.flags[6] == 1) {
						setVar(8, 4);
						queueMessageId(658);
						if (GameCanvas2.villagers[0].stats[0] == 1) {
							setMessage(SoundPlayer.getString(659), 2);
						} else {
							setMessage(SoundPlayer.getString(659), 13);
						}
						speechPending = true;
						setVar(0, 24);
					} else {
						queueMessageId(662);
						speechPending = true;
					}
				}
				if ((WorldRenderer.hoverIdx > 0) && (WorldRenderer
						.getCharacter(GameCanvas2.villagers[(WorldRenderer.hoverIdx)].flags[13]) == -1)) {
					queueMessageId(883);
				}
			}
			// Milestones of stat 36 raise vars[17], which loadAttributes uses to scale rolled
			// stats: 35 sets it to 40 and 40 sets it to 50.
			if ((newValue == 10) && (WorldRenderer.vars[17] < 10)) {
				queueMessageId(772);
				setVar(17, 10);
			} else if ((newValue == 20) && (WorldRenderer.vars[17] < 20)) {
				queueMessageId(772);
				setVar(17, 20);
			} else if ((newValue == 30) && (WorldRenderer.vars[17] < 30)) {
				queueMessageId(772);
				setVar(17, 30);
			} else if ((newValue == 35) && (WorldRenderer.vars[17] < 35)) {
				queueMessageId(772);
				setVar(17, 40);
			} else if ((newValue == 40) && (WorldRenderer.vars[17] < 40)) {
				queueMessageId(772);
				setVar(17, 50);
			}
		}

		if ((stat == 37) && (WorldRenderer.hoverIdx > 0) && (WorldRenderer
				.getCharacter(GameCanvas2.villagers[(WorldRenderer.hoverIdx)].flags[13]) == -1)) {
			queueMessageId(883);
		}
		// Stat 39 (mood) drives quest steps for this villager by entry type and by the bands
		// findRange returns.
		if (stat == 39) {
			int entryType = WorldRenderer.getCharacter(this.flags[13]);
			// The last two dialog choices select script entries whose first byte is the choice
			// kind. newestChoice must be at least 2.
			byte topic = GameCanvas2.talkChoices[GameCanvas2.newestChoice - 2];
			byte subject = GameCanvas2.talkChoices[GameCanvas2.newestChoice - 1];
			int cellA = WorldRenderer.findTableEntry(topic, -1);
			byte kindA = WorldRenderer.scriptData[(cellA + 0)];
			int cellB = WorldRenderer.findTableEntry(topic, subject);
			byte kindB = WorldRenderer.scriptData[(cellB + 0)];
			// refreshStats recomputes stat 40 before it is compared with stat 41 below.
			refreshStats();
			// For an unscripted villager, a mood drop while stat 40 is below stat 41 and stat 42
			// is set clears 42, adds one to player stat 38 and ends the handling.
			if ((newValue < oldValue) && (this.stats[40] < this.stats[41]) && (this.stats[42] > 0)
					&& (entryType == -1)) {
				queueMessageId(760);
				player.changeStat(38, 1);
				this.stats[42] = 0;
				return;
			}
			if (((kindA == 65) || (kindA == 66)) && (this.stats[42] == 0) && (this.stats[40] >= this.stats[41])
					&& (!evalCondition(11, this, false))) {
				queueMessageId(637);
			}
			if ((kindA == 67) && ((kindB == 78) || (kindB == 77)) && (this.stats[42] == 0)
					&& (this.stats[40] >= this.stats[41]) && (newValue >= oldValue)) {
				changeStat(42, this.stats[40]);
			}
			int rangeOld = findRange(39, oldValue);
			int rangeNew = findRange(39, newValue);
			// Range keys 285 to 289 are mood bands. Rising into band 287 or higher adds one to
			// player stat 36; falling from 287 or higher to below 287 takes one away.
			if (rangeNew > rangeOld) {
				int changed = 0;
				if ((rangeNew > rangeOld) && (rangeOld < 287) && (rangeNew > 286)) {
					player.changeStat(36, 1);
				}
				// Band 285 enrols scripted villagers not yet enrolled, and for types 3 and 14 also
				// sets var 4 to 1.
				if (rangeNew == 285) {
					if (!isEnrolled(this)) {
						if (entryType != -1) {
							tryEnroll(this);
						}
						if ((entryType == 3) || (entryType == 14)) {
							setVar(4, 1);
						}
					}
				}

				else if (rangeNew == 286) {
					int msgId = -1;
					if (entryType == 0) {
						queueMessageId(497);
						queueMessageId(638);
						setVar(5, 1);
						eventFlags[17] = 1;
						GameCanvas2.nextLevel = 17;
					} else if ((entryType == 4) && (WorldRenderer.vars[3] < 2)) {
						setVar(3, 2);
						queueMessageId(626);
						queueMessageId(627);
						speechPending = true;
						// statSnapshot 70 and 71 keep the money before and after the 100 reward.
						int goldBefore = player.stats[35];
						player.changeStat(35, 100);
						WorldRenderer.statSnapshot[70] = goldBefore;
						WorldRenderer.statSnapshot[71] = (goldBefore + 100);
					} else if ((WorldRenderer.vars[4] < 2)
							&& ((entryType == 3) || (entryType == 14) || (entryType == 9) || (entryType == 15)
									|| (entryType == 10) || (entryType == 16))) {
						queueMessageId(629);
						queueMessageId(639);
						setVar(4, 2);
						queueMessageId(776);
						if (GameCanvas2.villagers[0].stats[0] == 1) {
							setMessage(SoundPlayer.getString(663), 2);
						} else {
							setMessage(SoundPlayer.getString(663), 13);
						}
						actionSeverity = 0;
						GameCanvas2.nextLevel = 1;
					} else if (entryType == 8) {
						setFlag(4, 1);
						if (WorldRenderer.vars[0] == 24) {
							setVar(0, 25);
						}
						eventFlags[19] = 1;
						queueMessageId(664);
						speechPending = true;
					} else if (entryType == 11) {
						setVar(0, 26);
						queueMessageId(679);
						if (GameCanvas2.villagers[0].stats[0] == 1) {
							setMessage(SoundPlayer.getString(680), 2);
						} else {
							setMessage(SoundPlayer.getString(680), 13);
						}
						actionSeverity = 4;
						speechPending = true;
					} else if ((entryType == -1) && (WorldRenderer.vars[16] == 0)) {
						setVar(16, 1);
						queueMessageId(761);
						queueMessageId(762);
					}
					if (msgId >= 0) {
						queueMessageId(msgId);
					}
				} else if (rangeNew == 287) {
					if (entryType == 12) {
						setVar(0, 40);
						queueMessageId(681);
						queueMessageId(682);
						speechPending = true;
						if (GameCanvas2.villagers[0].stats[0] == 1) {
							setMessage(SoundPlayer.getString(683), 2);
						} else {
							setMessage(SoundPlayer.getString(683), 13);
						}
						actionSeverity = 2;
						eventFlags[20] = 1;
						stateTable[20] = 1;
					} else {
						if (entryType == 22) {
							setVar(0, 46);
							// Action 87 keeps the current facing: mode 1 when the sprite is
							// transformed, 0 otherwise.
							assignSlot(87, GameCanvas2.sprites[this.flags[5]].transform != 0 ? 1 : 0, -1);
							queueMessageId(684);
							setMessage(SoundPlayer.getString(684), 22);
							speechPending = true;
							return;
						}
						if (entryType == 19) {
							setVar(0, 42);
						}
					}

				} else if (rangeNew == 288) {
					addMessage(SoundPlayer.getString(593) + SoundPlayer.getString(this.stats[1]));
					if ((WorldRenderer.hoverIdx > 0) && (WorldRenderer
							.getCharacter(GameCanvas2.villagers[(WorldRenderer.hoverIdx)].flags[13]) == -1)) {
						queueMessageId(883);
					}
				} else if (rangeNew == 289) {
					addMessage(SoundPlayer.getString(657) + " " + SoundPlayer.getString(this.stats[1])
							+ SoundPlayer.getString(594));
				}
			} else if (rangeNew < rangeOld) {
				// Falling out of band 287 or above takes back the point of player stat 36 added on
				// the way up.
				if ((rangeOld >= 287) && (rangeNew < 287)) {
					player.changeStat(36, -1);
				}
				if ((rangeNew == 285) && (entryType == 0) && (WorldRenderer.vars[5] == 1)) {
					setVar(5, 0);
				}
			}
		}
		// Stat 42 first rising from 0 adds one to player stat 37 after the type-specific steps. A
		// type-1 villager returning to 0 re-arms timer 0 with its longer delay.
		if (stat == 42) {
			int entryType = WorldRenderer.getCharacter(this.flags[13]);
			if ((newValue > 0) && (oldValue == 0)) {
				if ((entryType == 3) || (entryType == 14) || (entryType == 9) || (entryType == 15)
						|| (entryType == 10) || (entryType == 16)) {
					if (WorldRenderer.vars[4] == 5) {
						setVar(4, 7);
					}
				} else if ((entryType == 20) || (entryType == 21)) {
					if (WorldRenderer.vars[0] < 44) {
						setVar(0, 44);
						queueMessageId(685);
						speechPending = true;
					}

				} else if (entryType == 1) {
					queueMessageId(686);
					setVar(6, 3);
				}

				player.changeStat(37, 1);
			} else if ((newValue == 0) && (oldValue > 0) && (entryType == 1)) {
				setVar(6, 0);
				eventTimers[0] = (WorldRenderer.clock + 10080000L);
				queueMessageId(687);
			}
		}
	}

	static final void checkTriggers(Villager other) {
		Villager player = GameCanvas2.villagers[0];
		// These are the last three dialog choices, oldest first; newestChoice must be at least 2.
		byte p2 = GameCanvas2.talkChoices[GameCanvas2.newestChoice - 2];
		byte p1 = GameCanvas2.talkChoices[GameCanvas2.newestChoice - 1];
		byte p0 = GameCanvas2.talkChoices[GameCanvas2.newestChoice];
		int kind = WorldRenderer.getCharacter(other.flags[13]);
		// {1, 1, 0} with at least one event raises the villager's stat 26 by 30 and moves var 4
		// from 3 to 4 for the quest kinds.
		if ((p2 == 1) && (p1 == 1) && (p0 == 0) && (GameCanvas2.eventCount > 0)) {
			other.changeStat(26, 30);
			speechPending = true;
			if (((kind == 3) || (kind == 14) || (kind == 9) || (kind == 15) || (kind == 10) || (kind == 16))
					&& (WorldRenderer.vars[4] == 3)) {
				setVar(4, 4);
			}
		}
		if ((p2 == 1) && (p1 == 0) && (p0 == 0)) {
			if ((GameCanvas2.eventCount > 0) && (WorldRenderer.vars[4] == 4) && (WorldRenderer.flags[0] == 1)
					&& ((kind == 3) || (kind == 14) || (kind == 9) || (kind == 15) || (kind == 10) || (kind == 16))) {
				setVar(4, 5);
				speechPending = true;
			}
			speechPending = true;
		}
		// {2, 2, -1} always queues 749. For the quest kinds with var 4 at 9 it also moves var 4 to
		// 11, var 0 to 22, and arms timer 3.
		if ((p2 == 2) && (p1 == 2) && (p0 == -1) && (GameCanvas2.eventCount > 0)) {
			if (((kind == 3) || (kind == 14) || (kind == 9) || (kind == 15) || (kind == 10) || (kind == 16))
					&& (WorldRenderer.vars[4] == 9)) {
				setVar(4, 11);
				setVar(0, 22);
				eventTimers[3] = (WorldRenderer.clock + 7000L);
				setVar(11, 0);
			}
			queueMessageId(749);
			speechPending = true;
		}

		// {2, 3, -1} with stat 42 set always clears 42, sets var 11 to 0 and adds one to player
		// stat 38. For the quest kinds with var 4 at 9 it also ends that quest step at once and
		// queues level 0.
		if ((p2 == 2) && (p1 == 3) && (p0 == -1) && (other.stats[42] > 0)) {
			if (((kind == 3) || (kind == 14) || (kind == 9) || (kind == 15) || (kind == 10) || (kind == 16))
					&& (WorldRenderer.vars[4] == 9)) {
				setVar(4, 12);
				queueMessageId(652);
				GameCanvas2.nextLevel = 0;
				actionSeverity = 5;
				if (GameCanvas2.villagers[0].stats[0] == 1) {
					setMessage(SoundPlayer.getString(647) + " " + SoundPlayer.getString(648) + " "
							+ SoundPlayer.getString(649), 2);
				} else {
					setMessage(SoundPlayer.getString(647) + " " + SoundPlayer.getString(648) + " "
							+ SoundPlayer.getString(649), 13);
				}
				setVar(0, 22);
				WorldRenderer.vars[31] = 0;
			}
			setVar(11, 0);
			other.changeStat(42, -other.stats[42]);
			player.changeStat(38, 1);
		}
		// When condition 236 holds, {1, 1} with events resets mood to 0; otherwise any choice
		// queues 737 while var 13 is 0.
		if ((p2 == 1) && (p1 == 1) && (GameCanvas2.eventCount > 0) && (evalCondition(236, other, false))) {
			other.changeStat(39, -other.stats[39]);
		} else if ((p2 >= 0) && (evalCondition(236, other, false)) && (WorldRenderer.vars[13] == 0)) {
			queueMessageId(737);
		}
		if ((kind == 8) && (p2 == 1) && (p1 == 1) && (p0 == 1) && (GameCanvas2.eventCount > 0)) {
			setFlag(4, 1);
			if (WorldRenderer.vars[0] == 24) {
				setVar(0, 25);
			}
			eventFlags[19] = 1;
			queueMessageId(664);
			speechPending = true;
		}
		// Kind 18 pays 300 for choice 4 or 500 for choice 3, and either sets flag 10.
		if ((kind == 18) && (GameCanvas2.eventCount > 0)) {
			if ((p2 == 1) && (p1 == 1) && (p0 == 4)) {
				player.changeStat(35, 300);
				setFlag(10, 1);
				speechPending = true;
			} else if ((p2 == 1) && (p1 == 1) && (p0 == 3)) {
				player.changeStat(35, 500);
				setFlag(10, 1);
				speechPending = true;
			}
		}
		if ((p2 == 1) && (p1 == 1) && (p0 == 5) && (GameCanvas2.eventCount > 0) && (WorldRenderer.vars[12] > 0)) {
			setVar(12, 0);
			other.changeStat(33, -1);
			queueMessageId(738);
			queueMessageId(739);
		}
		if ((p2 >= 0) && (GameCanvas2.eventCount < 1) && (evalCondition(58, other, false)) && (kind == 11)) {
			queueMessageId(740);
			queueMessageId(741);
			speechPending = true;
		}
	}

	/**
	 * Types 1 to 3 passed here match the cases handled by onDialogChoice.
	 */
	static final void setDialog(String text, int type) {
		dialogText = text;
		dialogType = (byte) type;
	}

	/**
	 * A declined choice does nothing. Choice 1 costs 10 money, which needs at least 10, and sets
	 * var 12 and flag 10. Choices 2 and 3 set flag 9 to 1, which handleInteraction and checkAccess
	 * read.
	 */
	static final void onDialogChoice(int choice, boolean accepted) {
		Villager player = GameCanvas2.villagers[0];
		switch (choice) {
		case 1:
			if (accepted) {
				if (player.stats[35] >= 10) {
					setVar(12, 1);
					player.changeStat(35, -10);
					queueMessageId(750);
					setFlag(10, 1);
				} else {
					queueMessageId(434);
				}
				speechPending = true;
			}
			break;
		case 2:
			if (accepted) {
				setFlag(9, 1);
				queueMessageId(706);
				speechPending = true;
			}
			break;
		case 3:
			if (accepted) {
				setFlag(9, 1);
				queueMessageId(763);
				queueMessageId(764);
				speechPending = true;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Acts at most once per index until resetState makes it unlockable again. Each case sets a
	 * fixed group of eventFlags, usually with the same stateTable entries, so stateTable must be
	 * allocated first.
	 */
	static final void unlockEvent(int index) {
		if (!eventInit[index]) {
			return;
		}
		eventInit[index] = false;
		Villager player = GameCanvas2.villagers[0];
		switch (index) {
		case 4:
			eventFlags[6] = 1;
			stateTable[6] = 1;
			if (eventFlags[7] == 0) {
				queueMessageId(751);
			}
			break;
		case 6:
			eventFlags[9] = 1;
			break;
		case 7:
			eventFlags[16] = 1;
			eventFlags[32] = 1;
			stateTable[32] = 1;
			eventFlags[33] = 1;
			stateTable[33] = 1;
			break;
		case 11:
			eventFlags[30] = 1;
			stateTable[30] = 1;
			queueMessageId(765);
			break;
		case 12:
			eventFlags[18] = 1;
			stateTable[18] = 1;
			eventFlags[13] = 1;
			eventFlags[7] = 1;
			stateTable[7] = 1;
			eventFlags[14] = 1;
			stateTable[26] = 1;
			eventFlags[26] = 1;
			break;
		case 18:
			stateTable[29] = 1;
			break;
		case 20:
			eventFlags[22] = 1;
			stateTable[22] = 1;
			eventFlags[37] = 1;
			stateTable[37] = 1;
			break;
		case 22:
			eventFlags[34] = 1;
			stateTable[34] = 1;
			eventFlags[23] = 1;
			stateTable[23] = 1;
			eventFlags[22] = 1;
			stateTable[22] = 1;
			break;
		case 24:
			eventFlags[27] = 1;
			break;
		case 30:
			eventFlags[28] = 1;
			stateTable[28] = 1;
			break;
		case 34:
			eventFlags[35] = 1;
			stateTable[35] = 1;
			break;
		default:
			break;
		}
	}

	static final void onLevelEntered(int level) {
		if (level == 30) {
			queueMessageId(742);
		}
		if (level == 30) {
			queueMessageId(743);
		}
	}

	/**
	 * vars[14] works as a one-shot signal: it is read here and always reset to 0.
	 */
	static final void checkQuestProgress() {
		Villager player = GameCanvas2.villagers[0];
		if ((WorldRenderer.vars[4] == 2) && (WorldRenderer.vars[0] < 11) && (WorldRenderer.vars[14] == 1)) {
			setVar(0, 11);
			actionSeverity = 5;
			if (GameCanvas2.villagers[0].stats[0] == 1) {
				setMessage(SoundPlayer.getString(744), 2);
			} else {
				setMessage(SoundPlayer.getString(744), 13);
			}
		}
		setVar(14, 0);
	}

	/**
	 * Nothing is shown before vars[0] reaches 30. From then on, the first call with bankBalance at
	 * 2000 or more while vars[0] is 44 moves it to 45; otherwise the balance is reported.
	 */
	static final void showMoney() {
		if (WorldRenderer.vars[0] >= 30) {
			Villager player = GameCanvas2.villagers[0];
			if ((WorldRenderer.bankBalance >= 2000) && (WorldRenderer.vars[0] == 44)) {
				addMessage(SoundPlayer.getString(766));
				setVar(0, 45);
			} else {
				addMessage(SoundPlayer.getString(919) + "$ " + WorldRenderer.bankBalance + " !");
			}
		}
	}

	/**
	 * Returns false and queues a refusal for target 18 while vars[1] is below 2, and for targets
	 * 57, 60 and 63 while flags[9] is 0 or 2. onDialogChoice sets flags[9] to 1.
	 */
	static final boolean checkAccess(int target) {
		if ((target == 18) && (WorldRenderer.vars[1] < 2)) {
			queueMessageId(504);
			return false;
		}
		if (target == 57) {
			if ((WorldRenderer.flags[9] == 0) || (WorldRenderer.flags[9] == 2)) {
				queueMessageId(745);
				return false;
			}
		} else if (target == 63) {
			if ((WorldRenderer.flags[9] == 0) || (WorldRenderer.flags[9] == 2)) {
				queueMessageId(767);
				return false;
			}
		} else if ((target == 60) && ((WorldRenderer.flags[9] == 0) || (WorldRenderer.flags[9] == 2))) {
			queueMessageId(768);
			return false;
		}
		return true;
	}

	// eight slots of five bytes: active, stat, level, shown, message offset
	private final void initSlotState() {
		// Only the active byte is cleared; the other bytes keep their values until addStatus
		// overwrites them.
		if (this.statusSlots == null) {
			this.statusSlots = new byte[40];
		}
		for (int k = 0; k < 8; k++) {
			this.statusSlots[k * 5 + 0] = 0;
		}
	}

	/**
	 * An active slot with the same stat and level means nothing to do. An active slot with the
	 * same stat but another level is reused, and the last such slot wins over an earlier free one;
	 * otherwise the first inactive slot is used. Byte 4 keeps the key minus 798, and drawStatusCue
	 * adds 798 back, so keys 670 to 925 survive the signed byte.
	 */
	private final void addStatus(int stat, int level, int messageKey) {
		int at = 0;
		int free = -1;
		for (int k = 0; k < 8; k++) {
			if (this.statusSlots[at + 0] == 1) {
				if (this.statusSlots[at + 1] == (byte) stat) {
					if (this.statusSlots[at + 2] == (byte) level) {
						return;
					}
					free = k;
				}
			} else if (free == -1) {
				free = k;
			}
			at += 5;
		}
		if (free == -1) {
			return;
		}
		int slot = free * 5;
		this.statusSlots[slot + 0] = 1;
		this.statusSlots[slot + 1] = (byte) stat;
		this.statusSlots[slot + 2] = (byte) level;
		this.statusSlots[slot + 3] = 1;
		this.statusSlots[slot + 4] = (byte) (messageKey - 798);
	}

	/**
	 * Clears the first slot whose stat byte matches, whether or not it is active, since inactive
	 * slots keep their old stat byte.
	 */
	private final void removeStatus(int stat) {
		int at = 0;
		for (int k = 0; k < 8; k++) {
			if (this.statusSlots[at + 1] == (byte) stat) {
				this.statusSlots[at + 0] = 0;
				return;
			}
			at += 5;
		}
	}

	/**
	 * Shows the active status slot with the highest index. Its message goes to showSpeech when no
	 * speech or message is queued. Once frameTime reaches 1500, which moveBy resets whenever the
	 * player moves, a bubble plays sequence 27 and then 28 above the player, with the stat's icon
	 * drawn inside during 28.
	 */
	static final void drawStatusCue(Graphics graphics) {
		graphics.setClip(0, 12, 176, 176);
		Villager player = GameCanvas2.villagers[0];
		if (cueSprite == null) {
			cueSprite = new SpriteNode(GameCanvas2.icons[1], 0, 0, null);
			cueIcon = new SpriteNode(GameCanvas2.icons[1], 0, 0, null);
			cueSprite.sequence = -1;
		}
		byte[] slots = player.statusSlots;
		int found = -1;
		int base = 0;
		for (int k = 7; k >= 0; k--) {
			base = k * 5;
			if (slots[base + 0] > 0) {
				found = k;
				break;
			}
		}
		if (found == -1) {
			return;
		}
		if ((WorldRenderer.speechQueue.size() <= 0) && (messages.size() == 0)) {
			WorldRenderer.showSpeech(SoundPlayer.getString(slots[base + 4] + 798), 0);
			cueStat = slots[base + 1];
		}
		// The loop stopped at found, so base already equals found * 5.
		int at = found * 5;
		if (frameTime >= 1500L) {
			if (cueSprite.sequence == -1) {
				cueSprite.setSequence(27);
			} else if ((cueSprite.sequence == 27) && cueSprite.isFinished()) {
				cueSprite.setSequence(28);
			}
			cueSprite.x = GameCanvas2.sprites[0].x + 1792;
			// 1792 is 7 pixels right, and -11776 + 2048 is 46 - 8 = 38 pixels up, in 8.8.
			cueSprite.y = GameCanvas2.sprites[0].y - 11776 + 2048;
			cueSprite.paint(graphics);
			if (!((cueSprite.sequence == 28) && cueSprite.isFinished())) {
				cueSprite.advance();
			}
			if (cueSprite.sequence == 28) {
				int[] out = cueSprite.getBox();
				cueIcon.x = out[0];
				cueIcon.y = out[1];
				cueIcon.setSequence(slots[at + 1]);
				cueIcon.paint(graphics);
				cueIcon.advance();
			}
		} else {
			cueSprite.sequence = -1;
			cueIcon.sequence = -1;
		}
	}

	/**
	 * Two-byte offsets, low byte first, start at byte 2 of conditionData; condition 3 reads bytes
	 * 8 and 9.
	 */
	private static final int conditionOffset(int index) {
		return conditionData[2 + index * 2 + 0] & 0xff | (conditionData[2 + index * 2 + 1] & 0xff) << 8;
	}

	static final void loadConditions() {
		conditionData = SoundPlayer.readEntry(4);
	}

	// low two bits select the source: 0 = target stat, 1 = player stat, 3 = world flag or variable
	private static final int readOperand(int operand, Villager target) {
		Villager player = GameCanvas2.villagers[0];
		int source = operand & 3;
		int index = operand >> 2;
		if (source == 0) {
			return target.stats[index];
		}
		if (source == 1) {
			return player.stats[index];
		}
		// Operand 0x35 reads player stat 13. For source 3, bit 2 picks flags (0) or vars (1) and
		// the index starts at bit 3, so 0x1F reads vars[3] and 0x1B reads flags[3]. Source 2
		// always gives 0.
		if (source == 3) {
			int slot = operand >> 3;
			if ((operand & 4) >> 2 == 0) {
				return WorldRenderer.flags[slot];
			}
			return WorldRenderer.vars[slot];
		}
		return 0;
	}

	/**
	 * With record set, matchedActions is cleared first and then collects every held condition's
	 * action id, nested ones included.
	 */
	static final boolean evalCondition(int index, Villager target, boolean record) {
		if (record) {
			for (int k = 0; k < 16; k++) {
				matchedActions[k] = -1;
			}
			matchedCount = 0;
		}
		return evalConditionAt(index, target, record, false);
	}

	/**
	 * Record layout: a header byte, a two-byte action id (low byte first) and count tests. Test 0
	 * checks one operand against signed bounds, tests 1 to 6 compare two operands, 7 nests another
	 * condition with an invert byte, 8 and 9 test time of day, and 10 looks for an id in target's
	 * targetIds. Every test runs, so nested conditions still record when the result is already
	 * settled.
	 */
	private static final boolean evalConditionAt(int index, Villager target, boolean record, boolean negate) {
		Villager player = GameCanvas2.villagers[0];
		int at = conditionOffset(index);
		boolean term = false;
		int header = conditionData[at + 0] & 0xff;
		// 0 = single test, 1 = all must hold, 2 = any may hold
		int combine = header & 3;
		// Header 0x19 gives combine 1 and three tests; bit 2 is not read.
		int count = header >> 3;
		if (count == 0) {
			count = 1;
		}
		int actionId = conditionData[at + 1 + 0] & 0xff | (conditionData[at + 1 + 1] & 0xff) << 8;
		at += 3;
		boolean result = false;
		if (combine == 1) {
			result = true;
		}
		for (int k = 0; k < count; k++) {
			int test = conditionData[at++] & 0xff;
			switch (test) {
			case 0: {
				int operand = conditionData[at++] & 0xff;
				byte lo = conditionData[at++];
				byte hi = conditionData[at++];
				int value = readOperand(operand, target);
				if ((value >= lo) && (value <= hi)) {
					term = true;
					break;
				}
				term = false;
				break;
			}
			case 7: {
				int invert = conditionData[at++] & 0xff;
				term = evalConditionAt(conditionData[at++] & 0xff | (conditionData[at++] & 0xff) << 8, target, record,
						invert == 1);
				break;
			}
			case 8:
				term = WorldRenderer.timeOfDay == 0;
				break;
			case 9:
				term = WorldRenderer.timeOfDay == 1;
				break;
			case 10:
				term = false;
				if (target != null) {
					int id = conditionData[at++] & 0xff;
					for (int m = 0; m < target.targetIds.length; m++) {
						if (target.targetIds[m] == id) {
							term = true;
							break;
						}
					}
				}
				break;
			default: {
				int left = readOperand(conditionData[at++] & 0xff, target);
				int right = readOperand(conditionData[at++] & 0xff, target);
				if (test == 1) {
					term = left > right;
					break;
				}
				if (test == 2) {
					term = left >= right;
					break;
				}
				if (test == 3) {
					term = left < right;
					break;
				}
				if (test == 4) {
					term = left <= right;
					break;
				}
				if (test == 5) {
					term = left != right;
					break;
				}
				if (test == 6) {
					term = left == right;
				}
				break;
			}
			}
			if (combine == 0) {
				result = term;
			} else if (combine == 1) {
				result = result && term;
			} else if (combine == 2) {
				result = result || term;
			}
		}
		// Negation comes before recording, so an inverted nested condition records its action when
		// its own tests fail.
		if (negate) {
			result = !result;
		}
		// Action id 65535 means no action to record.
		if (record && result && (actionId != 65535)) {
			matchedActions[matchedCount & 0xff] = (short) actionId;
			matchedCount++;
		}
		return result;
	}

	/**
	 * Script offsets are two bytes, low byte first, starting at byte 1 of scriptTable.
	 */
	static final int scriptOffset(int index) {
		return scriptTable[1 + index * 2 + 0] & 0xff | (scriptTable[1 + index * 2 + 1] & 0xff) << 8;
	}

	/**
	 * Starts one byte into the entry and passes steps records. Each parse starts 10 bytes past the
	 * current position, and the position parseScript returns is where the next record starts.
	 */
	static final int skipScript(int index, int steps) {
		int at = scriptOffset(index) + 1;
		for (int k = 0; k < steps; k++) {
			at = WorldRenderer.parseScript(null, scriptTable, at + 10, true, false);
		}
		return at;
	}

	/**
	 * Offsets start at byte 1 because byte 0 of reactionData is the rule count.
	 */
	private static final int reactionOffset(int index) {
		return reactionData[1 + index * 2 + 0] & 0xff | (reactionData[1 + index * 2 + 1] & 0xff) << 8;
	}

	static final void loadScripts() {
		scriptTable = SoundPlayer.readEntry(5);
		reactionData = SoundPlayer.readEntry(6);
	}

	private static final boolean canReact() {
		return (GameCanvas2.stage == 0) || (GameCanvas2.stage == 1) || (GameCanvas2.stage == 19)
				|| (GameCanvas2.stage == 6);
	}

	static final boolean isActiveState() {
		return (GameCanvas2.stage == 0) || (GameCanvas2.stage == 1) || (GameCanvas2.stage == 2)
				|| (GameCanvas2.stage == 5) || (GameCanvas2.stage == 19) || (GameCanvas2.stage == 6)
				|| (GameCanvas2.stage == 7) || (GameCanvas2.stage == 11) || (GameCanvas2.stage == 12);
	}

	/**
	 * Runs only in the stages canReact allows, and skips a type-22 villager in action 87. Rule
	 * layout: radius, level, two-byte condition, option count, then three-byte options made of a
	 * two-byte condition and a wanted action. The first option that holds switches the villager to
	 * its action, saving the old action and facing once, and turns it to face the player.
	 */
	static final void updateReactions() {
		if (!canReact()) {
			return;
		}
		for (int k = 1; k < GameCanvas2.villagers.length; k++) {
			Villager npc = GameCanvas2.villagers[k];
			if ((npc != null) && npc.visible && ((npc.flags[13] < 0)
					|| (WorldRenderer.getCharacter(npc.flags[13]) != 22) || (npc.flags[2] != 87))) {
				int rule;
				for (rule = 0; rule < (reactionData[0] & 0xff); rule++) {
					int at = reactionOffset(rule);
					int inRange = 0;
					// need is the low three bits of byte 1 of the villager's current actionData
					// row. A villager that is already reacting ignores it.
					int need = WorldRenderer.actionData[1 + npc.flags[2] * 5 + 1] & 7;
					if ((npc.flags[3] == 1) || (reactionData[at + 1] >= need)) {
						int radius = reactionData[at + 0] & 0xff;
						if (radius == 255) {
							inRange = 1;
						} else {
							// scaled is radius / 10 in 8.8. Radius 20 gives 512 and a limit of 512
							// * 512 >> 8 = 1024 for nearDistSq; radius 255 means any distance.
							int scaled = (radius << 8) / 10;
							inRange = npc.nearDistSq <= scaled * scaled >> 8 ? 1 : 0;
						}
					}
					if ((inRange != 0) && evalCondition(
							reactionData[at + 2] & 0xff | (reactionData[at + 3] & 0xff) << 8, npc, false)) {
						int optionCount = reactionData[at + 4] & 0xff;
						at += 5;
						int m = 0;
						while (m < optionCount) {
							if (!evalCondition(reactionData[at + 0] & 0xff | (reactionData[at + 1] & 0xff) << 8, npc,
									false)) {
								at += 3;
								m++;
								continue;
							}
							byte current = npc.flags[2];
							byte wanted = reactionData[at + 2];
							SpriteNode playerNode = GameCanvas2.sprites[0];
							SpriteNode npcNode = GameCanvas2.sprites[npc.flags[5]];
							if (wanted != current) {
								npc.flags[3] = 1;
								if (npc.flags[4] == -1) {
									npc.flags[4] = current;
									npc.flags[7] = (byte) npcNode.transform;
								}
								npc.assignSlot(wanted, -1, -1);
							}
							if (playerNode.x > npcNode.x) {
								npcNode.transform = 0;
							} else {
								npcNode.transform = 1;
							}
							break;
						}
						// An applied option also breaks the rule loop, leaving rule below the rule
						// count so no revert happens this frame.
						if (m != optionCount) {
							break;
						}
					}
				}
				// rule reaches the rule count only when no option was applied this frame. A reacting
				// NPC then returns to its saved action and facing.
				if ((rule == (reactionData[0] & 0xff)) && (npc.flags[3] == 1)) {
					if (npc.flags[7] != -1) {
						GameCanvas2.sprites[npc.flags[5]].transform = npc.flags[7];
						npc.flags[7] = -1;
					}
					npc.assignSlot(npc.flags[4], -1, -1);
					npc.flags[4] = -1;
					npc.flags[3] = 0;
					WorldRenderer.markCell(npc.flags[6] & 0xff);
				}
			}
		}
	}

	/**
	 * Fills the rectangle, draws a one-pixel border inside its edges, then a two-pixel shadow
	 * along the bottom and right, offset by 2.
	 */
	static final void drawPanel(Graphics graphics, int x, int y, int width, int height, int fill, int border,
			int shadow) {
		graphics.setColor(fill);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(border);
		graphics.fillRect(x, y, width, 1);
		graphics.fillRect(x, y + height - 1, width, 1);
		graphics.fillRect(x, y, 1, height);
		graphics.fillRect(x + width - 1, y, 1, height);
		graphics.setColor(shadow);
		graphics.fillRect(x + 2, y + height, width, 2);
		graphics.fillRect(x + width, y + 2, 2, height);
	}

	/**
	 * Draws five icons 11 pixels apart, then draws the next frame (icon + 1) over them as the
	 * fill. A negative mood fills 11 pixels plus 43 per 100 points, so -50 fills 32. A mood of 10
	 * or more fills one icon per band above the band of 10, up to five, then part of the next
	 * icon. Moods 0 to 9 show no fill.
	 */
	static final void drawMoodBar(Graphics graphics, Villager target, int x, int y) {
		graphics.setClip(0, 12, 176, 176);
		int icon = 65;
		if (target.stats[39] < 0) {
			icon = 63;
		} else if (target.stats[42] > 0) {
			icon = 67;
		}
		int mood = target.stats[39];
		int rangeZero = findRange(39, 0);
		int rangeTen = findRange(39, 10);
		int rangeNow = findRange(39, mood);
		for (int k = 0; k < 5; k++) {
			GameCanvas2.icons[1].drawFrameAt(graphics, icon, 0, x + 11 * k, y, 0, 0, 0);
		}
		if (mood < 0) {
			int low = 0;
			int high = 100;
			int clipX = x;
			int width = 43 * (Math.abs(mood) - low) / (high - low);
			width += 11;
			graphics.setClip(clipX, 12, width, 176);
			for (int k = 0; k < 5; k++) {
				GameCanvas2.icons[1].drawFrameAt(graphics, icon + 1, 0, x + 11 * k, y, 0, 0, 0);
			}
		} else if (mood >= 10) {
			int filled = rangeNow - rangeTen;
			if (filled > 4) {
				filled = 4;
			}
			int px = 0;
			for (int k = 0; k <= filled; k++) {
				px = x + 11 * k;
				GameCanvas2.icons[1].drawFrameAt(graphics, icon + 1, 0, px, y, 0, 0, 0);
			}
			if (filled < 4) {
				// Band keys are treated as consecutive, so the current key minus the key for mood
				// 0, plus one, is the row of the next band.
				int at = dataOffsets[39] + 7 + (rangeNow - rangeZero + 1) * 4;
				byte lo = dataBlock[at + 2];
				byte hi = dataBlock[at + 3];
				px += 11;
				int width = 30 * (mood - lo) / (4 * (hi - lo));
				if (width < 0) {
					width = 0;
				}
				graphics.setClip(px, 12, width, 176);
				GameCanvas2.icons[1].drawFrameAt(graphics, icon + 1, 0, px, y, 0, 0, 0);
			}
		}
	}

	/**
	 * With bubble false, draws the info bar for villagers[hoverIdx]: portrait frame 66 in its
	 * palette, the name and the mood bar. With bubble true, draws bubbleText in a panel with a
	 * blinking arrow. Everything shifts down by offsetY while the player is above y 152 and
	 * vars[0] is at least 1.
	 */
	static final void drawInfo(Graphics graphics, boolean bubble, int offsetY, boolean scrolling) {
		graphics.setClip(0, 12, 176, 176);
		int shifted = (GameCanvas2.sprites[0].y >> 8 < 152) && (WorldRenderer.vars[0] >= 1) ? 1 : 0;
		if (shifted != 0) {
			graphics.translate(0, offsetY);
		}
		if (!bubble) {
			drawPanel(graphics, 2, 13, 27, 27, 4891536, 0, 0);
			drawPanel(graphics, 28, 27, 145, 13, 3635849, 0, 0);
			Villager target = GameCanvas2.villagers[WorldRenderer.hoverIdx];
			byte spriteIdx = target.flags[5];
			GameCanvas2.sprites[spriteIdx].sheet.setPalette(target.flags[15]);
			GameCanvas2.sprites[spriteIdx].sheet.drawFrameAt(graphics, 66, 0, 15, 26, 0, 0, 0);
			String name = SoundPlayer.getString(target.stats[1]);
			graphics.setClip(32, 27, 83, 13);
			int textX = 32;
			if (scrolling && (tickerTime >= 1000L)) {
				target.chooseDialogText();
				String sep = SoundPlayer.getString(836);
				name = name + sep + dialogPrefix + sep + SoundPlayer.getString(837) + " " + hintB + sep;
				GameCanvas2.font.measureText(name);
				// After 1000 ticker units the name extends into a ticker that moves 32 pixels per
				// 1000 units; at tickerTime 3000 it has moved 64. It wraps every textWidth + 83
				// pixels and starts 83 pixels right, at the clip edge.
				int scroll = (int) ((tickerTime - 1000L) * 32L) / 1000;
				textX -= scroll % (SpriteSheet.textWidth + 83);
				textX += 83;
			}
			GameCanvas2.font.drawText(graphics, name, textX, 27, 20, 0);
			drawMoodBar(graphics, target, 116, 29);
			tickerTime += GameCanvas2.frameDelta;
		} else if (bubbleText != null) {
			drawPanel(graphics, 2, 39, 171, 59, 16777215, 0, 0);
			if (GameCanvas2.nextScreen == -1) {
				GameCanvas2.font.scrollText(graphics, 2, 39, 171, 59, 20, GameCanvas2.blinkTick - 20);
			} else {
				graphics.setClip(2, 39, 171, 50);
			}
			scrollOffset = drawText(graphics, bubbleText, scrollOffset, 41);
			GameCanvas2.font.resetScroll();
			graphics.setClip(0, 0, 176, 203);
			if ((GameCanvas2.blinkTick >= 4) && ((GameCanvas2.blinkTick - 4) % 4 < 2)) {
				GameCanvas2.animations[7].sheet.drawFrameAt(graphics, 31, 0, 167, 94, 0, 0, 0);
			}
		}
		if (shifted != 0) {
			graphics.translate(0, -offsetY);
		}
	}

	// message prefixes: '#' alert, '!' close, '%' reward, '~' speech bubble
	static final void drawMessage(Graphics graphics) {
		graphics.setClip(0, 12, 176, 176);
		// Only element 0 is drawn. This method replaces that element but never removes it.
		if (messages.size() > 0) {
			String text = (String) messages.elementAt(0);
			String title;
			int border;
			int fill;
			if (text.charAt(0) == '#') {
				speechPending = true;
				if (GameCanvas2.blinkTick == 0) {
					SoundPlayer.playOnce(2);
				}
				title = SoundPlayer.getString(841);
				text = text.substring(1, text.length());
				border = 16711680;
				fill = 0;
			} else {
				// '!' only asks for screen 8 and draws nothing.
				if (text.charAt(0) == '!') {
					GameCanvas2.nextScreen = 8;
					return;
				}
				if (text.charAt(0) == '%') {
					if (WorldRenderer.hoverIdx <= 0) {
						GameCanvas2.nextScreen = 8;
						return;
					}
					Villager target = GameCanvas2.villagers[WorldRenderer.hoverIdx];
					int score = target.stats[41];
					int row;
					// Reward rows are four ints: low and high bounds, money, and reward kind. The
					// first row whose bounds hold the score applies.
					for (row = 0; (row < GameCanvas2.menuLayout.length) && ((score < GameCanvas2.menuLayout[row + 0])
							|| (score > GameCanvas2.menuLayout[row + 1])); row += 4) {
					}
					String reward = text + SoundPlayer.getString(target.stats[1]) + SoundPlayer.getString(885);
					GameCanvas2.nextScreen = 8;
					// A positive money value is paid at once. Otherwise the reward kind draws a
					// new item: kind 1 for stats[6] and kind 2 for stats[8]. Each draw avoids the
					// current item and, within 32 tries, any item with an owned colour. prevItem
					// keeps the old item plus one, negated for kind 1, so item 3 gives -4 or 4. A
					// random palette step is recorded with setOwnedColour.
					int money = GameCanvas2.menuLayout[row + 2];
					if (money > 0) {
						reward = reward + Integer.toString(money) + " $";
						GameCanvas2.villagers[0].changeStat(35, money);
					} else {
						int rewardKind = GameCanvas2.menuLayout[row + 3];
						Villager player = GameCanvas2.villagers[0];
						int body = player.stats[0];
						int tries = 0;
						if (rewardKind == 1) {
							int current = player.stats[6];
							int choices = GameCanvas2.dataTables[body].length / 3;
							int pick;
							do {
								pick = SoundPlayer.randomIntExcept(0, choices, current);
							} while ((++tries < 32) && (getOwnedColour(pick, -1) != -1));
							prevItem = (byte) ((player.stats[6] + 1) * -1);
							prevItemPalette = (byte) player.stats[7];
							player.stats[6] = pick;
							player.stats[7] += SoundPlayer.randomInt(1, 255);
							player.stats[7] %= GameCanvas2.frameGroups[body][2].paletteCount;
							reward = reward + SoundPlayer.getString(882);
							setOwnedColour(pick, -1, (byte) player.stats[7]);
						} else if (rewardKind == 2) {
							int current = player.stats[8];
							int choices = GameCanvas2.frameGroups[body][4].frameCount / GameCanvas2.framesPerItem[body][4];
							int pick;
							do {
								pick = SoundPlayer.randomIntExcept(0, choices, current);
							} while ((++tries < 32) && (getOwnedColour(-1, pick) != -1));
							prevItem = (byte) (player.stats[8] + 1);
							prevItemPalette = (byte) player.stats[9];
							player.stats[8] = pick;
							player.stats[9] += SoundPlayer.randomInt(1, 255);
							player.stats[9] %= GameCanvas2.frameGroups[body][4].paletteCount;
							reward = reward + SoundPlayer.getString(882);
							setOwnedColour(-1, pick, (byte) player.stats[9]);
						}
						GameCanvas2.menuIndex = 0;
						GameCanvas2.nextScreen = 68;
					}
					// The composed reward text replaces element 0.
					messages.setElementAt(reward, 0);
					return;
				}
				// With no hovered villager, borrows the first active villager that carries an item
				// or has stats[43] at 0 or above, draws its info bar and then the bubble, and
				// restores hoverIdx afterwards.
				if (text.charAt(0) == '~') {
					Villager target = null;
					int savedHover = WorldRenderer.hoverIdx;
					if (WorldRenderer.hoverIdx == -1) {
						for (int k = 1; k < GameCanvas2.villagers.length; k++) {
							if ((GameCanvas2.villagers[k] != null)
									&& ((GameCanvas2.villagers[k].carriedItem != null)
											|| (GameCanvas2.villagers[k].stats[43] >= 0))
									&& (GameCanvas2.villagers[k].flags[20] == 1)) {
								target = GameCanvas2.villagers[k];
								WorldRenderer.hoverIdx = k;
								break;
							}
						}
					} else {
						target = GameCanvas2.villagers[WorldRenderer.hoverIdx];
					}
					if (target == null) {
						// No villager qualifies: menuIndex is set to 255 and nothing is drawn.
						GameCanvas2.menuIndex = 255;
						return;
					}
					graphics.setClip(0, 0, 176, 203);
					drawInfo(graphics, false, 76, false);
					bubbleText = wrapText(text.substring(1, text.length()), 153);
					drawInfo(graphics, true, 76, false);
					WorldRenderer.hoverIdx = savedHover;
					return;
				}
				title = SoundPlayer.getString(842);
				border = 0;
				fill = 11632793;
			}
			drawPanel(graphics, 2, 71, 168, 14, fill, border, border);
			GameCanvas2.font.drawText(graphics, title, 88, 71, 17, 0);
			drawPanel(graphics, 2, 83, 168, 61, -1, border, border);
			// Every other message, and '#' after its prefix is stripped, uses the titled panel
			// with text wrapped to 153 pixels.
			String wrapped = wrapText(text, 153);
			if (GameCanvas2.nextScreen == -1) {
				GameCanvas2.font.scrollText(graphics, 2, 83, 168, 61, 20, GameCanvas2.blinkTick - 20);
			} else {
				graphics.setClip(2, 83, 168, 52);
			}
			scrollOffset = drawText(graphics, wrapped, scrollOffset, 85);
			GameCanvas2.font.resetScroll();
			graphics.setClip(0, 0, 176, 203);
			if ((GameCanvas2.blinkTick >= 4) && ((GameCanvas2.blinkTick - 4) % 4 < 2)) {
				GameCanvas2.animations[7].sheet.drawFrameAt(graphics, 31, 0, 164, 140, 0, 0, 0);
			}
		}
	}

	/**
	 * offset is not read. The result, twice the text length, is what callers store in
	 * scrollOffset.
	 */
	private static final int drawText(Graphics graphics, String text, int offset, int y) {
		GameCanvas2.font.drawText(graphics, text, 85, y, 17, 1);
		return text.length() << 1;
	}

	/**
	 * Grows a prefix one character at a time, measures it, and on reaching maxWidth cuts a line
	 * and adds it to result; lineCount counts the lines produced. With "ab cd", if "ab c" reaches
	 * the width, the cut falls on the space at index 2 and the result is "ab\ncd".
	 */
	static final String wrapText(String text, int maxWidth) {
		int start = 0;
		int end = 1;
		String result = "";
		lineCount = 1;
		do {
			GameCanvas2.font.measureText(text.substring(start, end));
			// Once the prefix reaches maxWidth, the line breaks at the last space or newline
			// before end, or where it overflows when the line holds no space.
			if (SpriteSheet.textWidth >= maxWidth) {
				// Kept for a line with no space, which is then cut one character before the one
				// that reached the width.
				int over = end - 1;
				if (text.charAt(end) == ' ') {
					end--;
				}
				for (; (end > start) && (text.charAt(end) != ' ') && (text.charAt(end) != '\n'); end--) {
				}
				boolean broken = end == start;
				if (broken) {
					end = over;
				}
				result = result + text.substring(start, end) + "\n";
				lineCount++;
				// After a cut at a space, the space is dropped; after a forced cut no character is
				// skipped.
				start = broken ? end : end + 1;
				end = start + 1;
			} else {
				end++;
			}
		} while (end < text.length());
		return result + text.substring(start, text.length());
	}

	/**
	 * Returns -2 when target's flags[6] id is already listed, -3 when an unscripted villager would
	 * join nine unscripted members, -1 when all 25 slots are taken, and 1 on success. Slots below
	 * 1 count as free, so id 0 is never held.
	 */
	static final int tryEnroll(Villager target) {
		int id = target.flags[6] & 0xff;
		int isSpecial = WorldRenderer.getCharacter(target.flags[13]) != -1 ? 1 : 0;
		for (int k = 0; k < 25; k++) {
			if (enrolledIds[k] == id) {
				return -2;
			}
		}
		if ((isSpecial == 0) && isPartyFull()) {
			return -3;
		}
		int free = -1;
		for (int k = 0; k < 25; k++) {
			if (enrolledIds[k] < 1) {
				free = k;
				break;
			}
		}
		if (free == -1) {
			return -1;
		}
		enrolledIds[free] = id;
		target.initCarried();
		return 1;
	}

	/**
	 * Only enrolled villagers whose script entry gives no character type (-1) are counted, and
	 * nine or more is full.
	 */
	private static final boolean isPartyFull() {
		int count = 0;
		for (int k = 0; k < 25; k++) {
			if ((enrolledIds[k] > 0) && (WorldRenderer.getCharacter(GameCanvas2.villagers[enrolledIds[k]].flags[13]) == -1)) {
				count++;
			}
		}
		if (count >= 9) {
			return true;
		}
		return false;
	}

	private static final boolean isEnrolled(Villager target) {
		for (int k = 0; k < 25; k++) {
			if (enrolledIds[k] == (target.flags[6] & 0xff)) {
				return true;
			}
		}
		return false;
	}

	static final void addMessage(String text) {
		messages.addElement(text);
	}

	/**
	 * focusIndex keeps the highest value set. Clearing resets it to -1 only when the cleared value
	 * is the current one, and a lower value set earlier is not brought back.
	 */
	static final void updateMax(boolean set, int value) {
		if (set) {
			if (value > focusIndex) {
				focusIndex = value;
			}
		} else if (focusIndex == value) {
			focusIndex = -1;
		}
	}

	static byte lastEventType;
	/**
	 * Moves this villager forward by one step. Actions other than 4 and 6 cycle the sprite using
	 * the hold, counter and length in flags[8] to flags[10]. Actions 4 and 6 walk the path of
	 * WorldRenderer.entries through stepToward and update the collision grid through setPosition.
	 */
	final void updateMovement() {
		if (!isActiveState())
			return;
		if (this.inactive) {
			return;
		}
		SpriteNode node = GameCanvas2.sprites[(this.flags[5] & 0xff)];
		byte partner = this.flags[12];
		// A villager that is not reacting, but whose partner in flags[12] is, stays in sequence 0
		// until the partner stops.
		if (partner != 0) {
			Villager other = GameCanvas2.villagers[(partner)];
			if (other.inactive) {
				return;
			}

			if ((this.flags[3] != 1) && (other.flags[3] == 1)) {
				node.setSequence(0);
				return;
			}
		}

		int action = this.flags[11] & 0xff;
		if ((action != 4) && (action != 6)) {
			int counter = this.flags[9] & 0xff;
			int hold = this.flags[8] & 0xff;
			// The action starts when hold and counter are both 0 or when the counter reaches hold
			// - 1, and at flags[10] - 1 the counter wraps to 0. With hold 4 and length 12, the
			// action starts at count 3 and the count restarts after 11.
			if (((hold == 0) && (counter == 0)) || (counter == hold - 1)) {
				node.setSequence(action);
			} else {
				if (counter == (this.flags[10] & 0xff) - 1) {
					this.flags[9] = 0;
					return;
				}

				// Between starts, a finished animation drops back to sequence 0.
				if (node.isFinished()) {
					node.setSequence(0);
				}
			}
			this.flags[9]++;
		} else {
			// A walking villager that is hovered stops in sequence 0 and passes control to
			// WorldRenderer.steerActor with the player.
			if ((action != 6) && (WorldRenderer.hoverIdx == this.flags[6])) {
				node.setSequence(0);

				WorldRenderer.steerActor(this, GameCanvas2.villagers[0]);
				return;
			}

			short[] steps = WorldRenderer.entries[this.flags[14] & 0xff];
			// flags[18] of -1 means the path has not started. The first start only allocates
			// pathTarget. Later restarts, outside menus and for villagers not enrolled, re-roll
			// attributes and appearance.
			if (this.flags[18] == -1) {
				if (this.pathTarget == null)
					this.pathTarget = new int[2];
				else if (!isEnrolled(this) && !GameCanvas2.inMenu) {
					loadAttributes(this.flags[13], false);
					placeOnMap(7 + this.stats[0] * 2, this.flags[6], false);
				}

				this.flags[18] = (byte) steps[8];
				// The old cell's occupant bits must be cleared here. entryToMap overwrites
				// position, so the setPosition call after it can only clear the new cell.
				WorldRenderer.collision[(this.position[0] >> 8)
						+ (this.position[1] >> 8) * WorldRenderer.mapWidth] &= 0xffffc1ff;
				WorldRenderer.entryToMap(this.flags[14], this.position);
				setPosition(this.position[0], this.position[1]);
			}

			// The next path entry is found with key 97 from the current step in flags[18], and its
			// map point becomes the target.
			int nextAction = WorldRenderer.findEntry(97, this.flags[18]);
			WorldRenderer.entryToMap(nextAction, this.pathTarget);
			// stepToward moves position directly. The old position is put back so that setPosition
			// can clear the old cell and mark the new one.
			int saveX = this.position[0];
			int saveY = this.position[1];
			boolean arrived = stepToward(this.pathTarget);
			int moveX = this.position[0];
			int moveY = this.position[1];
			this.position[0] = saveX;
			this.position[1] = saveY;
			setPosition(moveX, moveY);
			if (arrived) {
				short[] nextSteps = WorldRenderer.entries[nextAction];
				// Byte 4 of the next entry decides what follows: -3 switches to action 0, -2
				// deactivates the villager and takes it off the map, and any other value becomes
				// the next step.
				short a = nextSteps[4];
				if (a == -3)
					assignSlot(0, -1, -1);
				else if (a == -2) {
					this.flags[20] = 0;
					setPosition(-255, -255);
				} else {
					this.flags[18] = (byte) nextSteps[4];
				}
			}
		}
	}

	/**
	 * Reads min count, max count, pool size and then the pool ids (up to 8) from nodeData at
	 * readCursor. Returns a random count of pool ids within the range, with no repeats and none
	 * from exclude, or null when the count is 0.
	 */
	private static final byte[] pickSubset(byte[] exclude) {
		byte[] pool = new byte[8];
		int minCount = WorldRenderer.nodeData[readCursor++] & 0xff;
		int maxCount = WorldRenderer.nodeData[readCursor++] & 0xff;
		int poolSize = WorldRenderer.nodeData[readCursor++] & 0xff;
		for (int k = 0; k < poolSize; k++) {
			pool[k] = WorldRenderer.nodeData[readCursor++];
		}

		if (exclude != null) {
			// avail counts the pool entries left once excluded ids are taken out; with pool {1, 2,
			// 3}, exclude {2} and max 3, max becomes 2.
			int avail = poolSize;
			for (int k = 0; k < exclude.length; k++) {
				for (int m = 0; m < poolSize; m++) {
					if (pool[m] == exclude[k]) {
						avail--;
					}
				}
			}
			if (maxCount > avail) {
				maxCount = avail;
			}
			if (minCount > maxCount) {
				minCount = maxCount;
			}
		}

		int count = SoundPlayer.randomInt(minCount, maxCount + 1);
		if (count > 0) {
			byte[] result = new byte[count];
			for (int k = 0; k < result.length; k++) {
				result[k] = -1;
				boolean again = false;
				while ((result[k] == -1) || (again)) {
					count = SoundPlayer.randomInt(0, poolSize);
					result[k] = pool[count];
					again = false;
					if (exclude != null) {
						for (int m = 0; m < exclude.length; m++) {
							if (result[k] == exclude[m]) {
								again = true;
								break;
							}

						}
					}
				}
				// The used pool slot becomes -1, so a later draw of it repeats and the same id is
				// never chosen twice.
				pool[count] = -1;
			}
			return result;
		}
		return null;
	}

	static final boolean isRepeatingAction(int action, boolean unused) {
		switch (action) {
		case 0:
		case 2:
		case 3:
		case 4:
		case 5:
		case 8:
		case 10:
		case 11:
		case 87:
		case 89:
		case 90:
		case 93:
		case 95:
		case 96:
			return false;
		case 1:
		case 6:
		case 7:
		case 9:
		case 12:
		case 13:
		case 88:
		case 91:
		case 92:
		case 94:
		case 97:
		case 98:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Moves by (dx, dy) per 1000 units of GameCanvas2.frameDelta, capped at 200 units per call: dx
	 * 512 with a delta of 50 moves 25. The player is first checked with WorldRenderer.pickActor at
	 * a point 10 pixels ahead. A blocked full move then slides along one axis if either axis is
	 * free.
	 */
	final void moveBy(int dx, int dy, int action, int facing) {
		SpriteNode node = GameCanvas2.sprites[(this.flags[5] & 0xff)];
		int isPlayer = node == GameCanvas2.sprites[0] ? 1 : 0;
		if (isPlayer != 0) {
			action += pendingAction;
		}
		if (action != -1) {
			node.setSequence(action);
		}
		if (facing != -1) {
			node.transform = facing;
		}

		int tick = (int) GameCanvas2.frameDelta;
		if (tick > 200) {
			tick = 200;
		}

		int newX = this.position[0] + dx * tick / 1000;
		int newY = this.position[1] + dy * tick / 1000;
		boolean blocked = false;
		if (isPlayer != 0) {
			int[] edge = { 0, 0 };
			WorldRenderer.cellToScreen(newX, newY, edge);
			// The check point shifts only in x: right for up or right moves, and left for down or
			// left moves. For a move up and left both shifts apply and cancel out.
			if ((dy < 0) || (dx > 0)) {
				edge[0] += 10;
			}
			if ((dy > 0) || (dx < 0)) {
				edge[0] -= 10;
			}
			if (WorldRenderer.pickActor(edge) == -1) {
				blocked = true;
			}
		}

		if (!blocked) {
			// Tries the full move first, then x alone, then y alone.
			if (!WorldRenderer.isAreaBlocked(newX, newY, 127)) {
				this.position[0] = newX;
				this.position[1] = newY;
			} else if (!WorldRenderer.isAreaBlocked(newX, this.position[1], 127)) {
				this.position[0] = newX;
			} else if (!WorldRenderer.isAreaBlocked(this.position[0], newY, 127)) {
				this.position[1] = newY;
			}
		}
		this.lastDelta[0] = dx;
		this.lastDelta[1] = dy;
		WorldRenderer.normalize(this.lastDelta);
		this.lastPos[0] = (dx * WorldRenderer.vecX[0] + dy * WorldRenderer.vecY[0] >> 8);

		this.lastPos[1] = (dx * WorldRenderer.vecX[1] + dy * WorldRenderer.vecY[1] >> 8);

		WorldRenderer.normalize(this.lastPos);
		// Restarts the wait that drawStatusCue needs before showing its bubble.
		if (isPlayer != 0)
			frameTime = 0L;
	}

	/**
	 * Chooses the next screen. Queued messages ask for screen 17. Otherwise a queued level asks
	 * for screen 18 and becomes currentLevel; failing that, the hovered villager's dialogue
	 * continues through updateMoveGoal when no speech or exit is pending; otherwise a
	 * pendingScreen is applied with pendingMode.
	 */
	static final void updateScreen(Graphics graphics) {
		if (messages.size() > 0) {
			GameCanvas2.nextScreen = 17;
		} else {
			if (GameCanvas2.nextLevel >= 0) {
				GameCanvas2.nextScreen = 18;
				GameCanvas2.animTime = 0;
				GameCanvas2.currentLevel = GameCanvas2.nextLevel;
				GameCanvas2.nextLevel = -1;
			} else if ((WorldRenderer.hoverIdx >= 0) && (!speechPending) && (!GameCanvas2.pendingExit))
				WorldRenderer.updateMoveGoal(graphics, true);
			else if (pendingScreen != 0) {
				GameCanvas2.setScreen(pendingScreen);
				GameCanvas2.stage = pendingMode;
				pendingMode = 0;
				GameCanvas2.blinkTick = 0;
				GameCanvas2.nextScreen = -1;
			}

			speechPending = false;
			pendingScreen = 0;
		}
	}

	/**
	 * Restores a saved facing if one is set and restarts the current action, then marks the
	 * villager's cell.
	 */
	final void releaseSlot() {
		SpriteNode node = GameCanvas2.sprites[(this.flags[5] & 0xff)];
		if (this.flags[7] != -1) {
			node.transform = this.flags[7];
		}
		assignSlot(this.flags[2], -1, -1);
		WorldRenderer.markCell(this.flags[6] & 0xff);
	}

	/**
	 * If a slot is selected, its script timer is stamped with the current clock before the
	 * selection is cleared. The player then returns to sequence 0 and screen 0.
	 */
	static final void resetGame() {
		if (WorldRenderer.selectedSlot != -1) {
			int slotIdx = WorldRenderer.findScript(WorldRenderer.readAction(WorldRenderer.selectedSlot, 5), -1);
			WorldRenderer.timers[slotIdx] = WorldRenderer.clock;
		}

		GameCanvas2.sprites[0].setSequence(0);
		WorldRenderer.selectedSlot = -1;
		WorldRenderer.dropMessage();
		GameCanvas2.nextScreen = 0;
		GameCanvas2.inputState[3] = 0;
		WorldRenderer.resetCaches();
	}

	/**
	 * Sets the action entry (negative becomes 0) in flags[2] and stats[44], and its sequence from
	 * byte 0 of the action row. With slotArg -1 the action starts now, the cycle is its own
	 * duration and the partner is cleared. Otherwise it pairs with action slotArg: holds come from
	 * the upper five bits of byte 1 of each row, and this action waits holdB ticks in sequence 0.
	 * Mode 0 or 1 forces the facing.
	 */
	final void assignSlot(int entry, int mode, int slotArg) {
		SpriteNode node = GameCanvas2.sprites[(this.flags[5] & 0xff)];

		node.sequence = -1;

		if (entry < 0) {
			entry = 0;
		}
		this.flags[2] = (byte) entry;
		this.stats[44] = entry;
		int base = 1 + entry * 5;
		int action = WorldRenderer.actionData[(base + 0)] & 0xff;
		this.flags[11] = (byte) action;
		if (slotArg == -1) {
			node.setSequence(action);

			this.flags[8] = 0;
			this.flags[9] = 0;
			this.flags[10] = (byte) node.getSequenceDuration(action);
			this.flags[12] = 0;
		} else {
			int holdA = (WorldRenderer.actionData[(base + 1)] & 0xff) >> 3;

			int other = 1 + slotArg * 5;
			int holdB = (WorldRenderer.actionData[(other + 1)] & 0xff) >> 3;
			int otherAction = WorldRenderer.actionData[(other + 0)] & 0xff;
			int durationA = node.getSequenceDuration(action);
			int durationB = node.getSequenceDuration(otherAction);

			// The cycle length covers whichever of the two actions ends later. For example, holdA
			// 0, durationA 8, holdB 4, durationB 6 gives max(4 + 8, 0 + 6) = 12.
			int total = holdB + durationA;
			if (holdA + durationB > total) {
				total = holdA + durationB;
			}

			if (holdB == 0) {
				node.setSequence(action);
			}

			else {
				node.setSequence(0);
			}
			this.flags[8] = (byte) holdB;
			this.flags[9] = 0;
			this.flags[10] = (byte) total;
		}
		if (mode == 0)
			node.transform = 0;
		else if (mode == 1) {
			node.transform = 1;
		}
	}

	/**
	 * Returns true and lands on target once it is within 32 units, an eighth of a cell. Otherwise
	 * it steps about 30 units along the unit direction, scaled to 256: 256 * 120 / 1000 = 30. The
	 * step may first be turned toward one of three probe cells.
	 */
	final boolean stepToward(int[] target) {
		int dx = target[0] - this.position[0];
		int dy = target[1] - this.position[1];
		int dist = SoundPlayer.isqrt(dx * dx + dy * dy);
		if (dist > 0) {
			dx = (dx << 8) / dist;
			dy = (dy << 8) / dist;
		}
		if (dist <= 32) {
			this.position[0] = target[0];
			this.position[1] = target[1];
			return true;
		}
		// three probes of five ints: cell x, cell y, walkable, distance from start, distance to target
		int[] probe = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		int nextX = this.position[0] + dx * 60 * 2 / 1000;
		int nextY = this.position[1] + dy * 60 * 2 / 1000;
		int cellX = nextX >> 8;
		int cellY = nextY >> 8;
		int curCellX = this.position[0] >> 8;
		int curCellY = this.position[1] >> 8;
		int stepCX = cellX - curCellX;
		int stepCY = cellY - curCellY;
		probe[0] = cellX;
		probe[1] = cellY;
		// For a diagonal step, the side probes are the two cells that share an edge with both the
		// current and the next cell. For a straight step they are the two cells beside the current
		// one: a step right probes the cells above and below.
		if ((stepCX != 0) && (stepCY != 0)) {
			probe[5] = (curCellX + stepCX);
			probe[6] = curCellY;
			probe[10] = curCellX;
			probe[11] = (curCellY + stepCY);
		} else {
			probe[5] = (curCellX - stepCY);
			probe[6] = (curCellY + stepCX);
			probe[10] = (curCellX + stepCY);
			probe[11] = (curCellY - stepCX);
		}
		for (int k = 0; k < 3; k++) {
			int base = k * 5;
			int px = (probe[(base + 0)] << 8) + 127;
			int py = (probe[(base + 1)] << 8) + 127;
			if (k == 0) {
				px = nextX;
				py = nextY;
			}
			int cellVal = WorldRenderer.cellAt(px, py);
			boolean blockedA = cellVal != 1;
			boolean blockedB = !WorldRenderer.isPassable(cellVal, px, py, this.flags[6], this == GameCanvas2.villagers[0]);
			boolean flagged = (blockedA) && (blockedB);
			probe[(base + 2)] = (flagged ? 1 : 0);
			probe[(base + 3)] = WorldRenderer.distanceSq(curCellX, curCellY, probe[(base + 0)], probe[(base + 1)]);
			probe[(base + 4)] = WorldRenderer.distanceSq(target[0] >> 8, target[1] >> 8, probe[(base + 0)],
					probe[(base + 1)]);
		}
		// A probe's byte 2 is 1 when cellAt is not 1 and isPassable is false. When the straight
		// probe is not marked so, the direction turns to the marked probe nearest the target, if
		// there is one.
		if (probe[2] != 1) {
			int bestK = -1;
			int bestDist = 100000;
			for (int k = 0; k < 3; k++) {
				int base = k * 5;
				if ((probe[(base + 2)] == 1) && (probe[(base + 4)] < bestDist)) {
					bestDist = probe[(base + 4)];
					bestK = k;
				}
			}
			if (bestK != -1) {
				int base = bestK * 5;
				int ddx = (probe[(base + 0)] - curCellX << 8);
				int ddy = (probe[(base + 1)] - curCellY << 8);
				int ddist = SoundPlayer.isqrt(ddx * ddx + ddy * ddy);
				dx = (ddx << 8) / ddist;
				dy = (ddy << 8) / ddist;
			}
		}
		this.position[0] += dx * 60 * 2 / 1000;
		this.position[1] += dy * 60 * 2 / 1000;

		WorldRenderer.alignActor(this, dx, dy, 6, 4);
		return false;
	}

}
