/*
 * Runs a state machine for input-driven steps, all through handleEvent, which takes a state number
 * and a mode and reads and writes the static fields declared below it. In mode 1 most states first
 * call refresh(). If clipBodies is null, the state wraps up: it ORs bits into stateFlags, may set
 * iconId and pendingFlagB, and usually passes -1 to setSkip. Otherwise it inspects eventType,
 * eventKey and eventSecondary, records keys as bits in usedMask, readMask or repaintMask, and may
 * pass another case number of the same switch to setSkip. Mode 0 resets the fields a state relies
 * on.
 */
package app.game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public class GameCanvas2 extends Canvas implements Runnable, PlayerListener {
	static Body bodyHead = null;
	/**
	 * Null or non-null is the test every mode-1 branch uses to choose between wrapping up and
	 * handling the current event; case 18 also reads the owner of element 0.
	 */
	static Body[] clipBodies;
	int frameCounter;

	// mode 1 handles the current event for the given state, mode 0 resets that state
	private final void handleEvent(int event, int mode, boolean call) {
		// Numbers without a case label, such as 5, 10 and 16, fall to default and do nothing in
		// either mode.
		switch (event) {
		case 0:
			if (mode == 1) {
				// Difficulty 3 goes to 22 and 56 goes to 21. Difficulty 5, and difficulty 4 with a
				// playerId outside 0 to 2, reach the levelIndex test below. Any other difficulty
				// returns without calling setSkip.
				switch (difficulty) {
				case 3:
					setSkip(22);
					return;

				case 4:
					// Players 0 and 1 take the same route: 1 when not running, 6 when ready,
					// otherwise 11.
					switch (playerId) {
					case 0:
						if (!isRunning) {
							setSkip(1);
							return;
						}

						if (ready) {
							setSkip(6);
							return;
						}

						setSkip(11);
						return;

					case 1:
						if (!isRunning) {
							setSkip(1);
							return;
						}

						if (ready) {
							setSkip(6);
							return;
						}

						setSkip(11);
						return;

					case 2:
						setSkip(23);
						return;

					default:
						break;
					}

					break;

				case 5:
					break;

				case 56:
					setSkip(21);
					return;

				default:
					return;
				}

				// Only levelIndex 12 leads to 19; every other level goes to 18.
				if (levelIndex == 12) {
					setSkip(19);
				} else {
					setSkip(18);
				}
			} else if (mode == 0) {
				// Unlike most states, this reset assigns stateFlags outright, dropping every bit
				// set earlier.
				resetCount = 0;
				stateFlags = 0;
			}

			return;

		case 1:
			if (mode == 1) {
				refresh();
				if (playerId == 1 && levelComplete) {
					// delayTimer is decremented only when it is exactly 2, so these paths can
					// lower it to 1 at most once. Later checks for delayTimer == 1 depend on that.
					if (delayTimer == 2) {
						--delayTimer;
					}

					stateFlags |= 329218;
					iconId = 65584;
					pendingFlagB = 65588;
				}

				if (clipBodies == null) {
					// Player 1 needs at least 2 counted bits and other players need at least 4;
					// below that threshold, extra flags and both icon values are set. Bit 2 is
					// added in every case.
					int count = countBits();
					if (playerId == 1) {
						if (count < 2) {
							if (hasSelection) {
								stateFlags |= 1;
							} else {
								stateFlags |= 32768;
							}

							stateFlags |= 263680;
							iconId = 65582;
							pendingFlagB = 65588;
							if (delayTimer == 2) {
								--delayTimer;
							}
						}
					} else if (count < 4) {
						if (hasSelection) {
							stateFlags |= 1;
						} else {
							stateFlags |= 32768;
						}

						stateFlags |= 1536;
						iconId = 65582;
						pendingFlagB = 65588;
					}

					stateFlags |= 2;
					setSkip(-1);
					return;
				}

				// The mask 120 covers bits 8, 16, 32 and 64. Player 1 shifts in a 1 at bit 0, so
				// three such events leave 0b111 = 7. Other players set bit eventKey instead, so
				// key 5 sets 32.
				if ((eventType & 120) != 0) {
					if (playerId == 1) {
						usedMask <<= 1;
						usedMask |= 1;
					} else {
						usedMask |= 1 << eventKey;
					}
				}

				if (eventType == 2) {
					if (eventKey == 0) {
						if (delayTimer == 2) {
							--delayTimer;
						}

						setSkip(3);
						return;
					}

					if (playerId != 2 && eventKey == 8) {
						applyPending();
						return;
					}

					// 1048575 sets bits 0 to 19 at once, so any key other than 0 and 8 fills the
					// mask in one step.
					usedMask |= 1048575;
					setSkip(2);
					return;
				}

				if (eventType == 128) {
					if (delayTimer == 2) {
						--delayTimer;
					}

					setSkip(4);
					return;
				}

				if (eventType == 1) {
					// For player 2 only the first type-1 event is kept. targetKey falls back to
					// eventSecondary when eventKey is 0, and isFocused records whether that key
					// equals defaultKey.
					if (playerId == 2) {
						if (!hasSelection) {
							hasSelection = true;
							targetKey = eventKey;
							if (targetKey == 0) {
								targetKey = eventSecondary;
							}

							isFocused = targetKey == defaultKey;
						}
					} else {
						hasSelection = true;
					}
				}
			} else if (mode == 0) {
				// Resets the selection and the key mask so the next pass through state 1 starts
				// empty.
				stateFlags |= 8192;
				hasSelection = false;
				usedMask = 0;
			}

			return;

		case 2:
			if (mode == 1) {
				refresh();
				if (clipBodies == null) {
					// Player 1 skips the count test entirely; player 2 with enough bits gets
					// 131072 instead.
					if (countBits() < 4 && playerId != 1) {
						stateFlags |= 1539;
						iconId = 65582;
						pendingFlagB = 65588;
					} else if (playerId == 2) {
						stateFlags |= 131072;
					}

					setSkip(-1);
					return;
				}

				if ((eventType & 120) != 0) {
					if (playerId == 1) {
						usedMask <<= 1;
						usedMask |= 1;
					} else {
						usedMask |= 1 << eventKey;
					}
				}

				if (eventType == 2) {
					if (eventKey == 0) {
						if (delayTimer == 2) {
							--delayTimer;
						}

						setSkip(3);
						return;
					}

					if (playerId != 2 && eventKey == 8) {
						// Key 8 sets bit 512 and iconId 65583 before applyPending. Player 1 gets
						// no bit 1024 and leaves pendingFlagB unchanged.
						stateFlags |= 512;
						iconId = 65583;
						if (playerId != 1) {
							stateFlags |= 1024;
							pendingFlagB = 65590;
						}

						applyPending();
						return;
					}

					usedMask |= 1048575;
				}
			}

			return;

		case 3:
			if (mode == 1) {
				refresh();
				if (clipBodies == null) {
					if (playerId == 1) {
						if (countBits() < 2) {
							stateFlags |= 263747;
							iconId = 65582;
							pendingFlagB = 65588;
						} else {
							stateFlags |= 66;
						}
					} else if (countBits() < 4) {
						iconId = 65582;
						pendingFlagB = 65588;
						stateFlags |= 1603;
					} else {
						stateFlags |= 66;
					}

					setSkip(-1);
					return;
				} else {
					if ((eventType & 120) != 0) {
						if (playerId == 1) {
							usedMask <<= 1;
							usedMask |= 1;
						} else {
							usedMask |= 1 << eventKey;
						}
					}

					if (eventType == 2) {
						// Key 0 is ignored here, while every other key except 8 fills usedMask as
						// in state 1.
						if (eventKey == 8) {
							stateFlags |= 1536;
							iconId = 65583;
							pendingFlagB = 65590;
							applyPending();
							return;
						}

						if (eventKey != 0) {
							usedMask |= 1048575;
						}
					}
				}
			}

			return;

		case 4:
			if (mode == 1) {
				refresh();
				if (clipBodies == null) {
					stateFlags |= 5699;
					iconId = 65581;
					pendingFlagB = 65587;
					setSkip(-1);
					return;
				}

				if (eventType == 2 && eventKey == 8) {
					stateFlags |= 1536;
					iconId = 65583;
					pendingFlagB = 65590;
					applyPending();
				}
			}

			return;

		case 6:
			if (mode == 1) {
				refresh();
				updateClip();
				if (clipBodies == null) {
					// 278528 is 262144 + 16384, so bit 16384 is added only when bit 262144 is
					// already set for player 1.
					if (playerId == 1 && (stateFlags & 262144) != 0) {
						stateFlags |= 278528;
					}

					// No recorded key, together with a timer already lowered to 1, selects the
					// 279040 flags and iconId 65584.
					if (usedMask == 0 && delayTimer == 1) {
						stateFlags |= 279040;
						iconId = 65584;
					}

					stateFlags |= 2;
					setSkip(-1);
					return;
				}

				if ((eventType & 120) != 0) {
					usedMask |= 1 << eventKey;
				}

				if (eventType == 2) {
					if (eventKey == 0) {
						if (delayTimer == 2) {
							--delayTimer;
						}

						setSkip(8);
						return;
					}

					if (eventKey == 8) {
						stateFlags |= 16;
						setSkip(-1);
						return;
					}

					if (playerId == 0) {
						if ((1 << eventKey & '\ufe00') != 0) {
							stateFlags |= 256;
						}
					} else if ((1 << eventKey & '\ufe00') != 0) {
						stateFlags |= 256;
					}

					stateFlags |= 128;
					setSkip(7);
					return;
				}

				if (eventType == 128 && eventKey == 0) {
					if (delayTimer == 2) {
						--delayTimer;
					}

					setSkip(9);
					return;
				}

				if (eventType == 1) {
					// Keys 0 and 8 in either order form a pair that, for players 0 and 1, focuses
					// at once and moves to 7.
					if (eventKey == 0 && eventSecondary == 8 || eventKey == 8 && eventSecondary == 0) {
						if (!hasSelection) {
							hasSelection = true;
							if (playerId == 0 || playerId == 1) {
								isFocused = true;
								stateFlags |= 16384;
								setSkip(7);
								return;
							}
						}
					} else if (!hasSelection) {
						usedMask = 0;
						hasSelection = true;
						targetKey = eventKey;
						if (targetKey == 0) {
							targetKey = eventSecondary;
						}
					}
				}
			} else if (mode == 0) {
				usedMask = 0;
				stateFlags |= 8192;
				hasSelection = false;
				// slotMasks holds four ints per bank, so bank 1 writes index 4. 65278 is 65535 -
				// 257, so every bit from 0 to 15 is set except 0 and 8.
				slotMasks[(bankIndex << 2) + 0] = 65278;
			}

			return;

		case 7:
			if (mode == 1) {
				refresh();
				updateClip();
				if (clipBodies == null) {
					if (isFocused && delayTimer == 1) {
						// -129 clears bit 128, which state 6 set before moving here.
						stateFlags &= -129;
						stateFlags |= 279042;
						iconId = 65584;
					}

					setSkip(-1);
					return;
				}

				if (eventType == 2) {
					if (eventKey == 0) {
						stateFlags &= -129;
						stateFlags |= 2;
						if (delayTimer == 2) {
							--delayTimer;
						}

						setSkip(8);
						return;
					}

					if (eventKey == 8) {
						stateFlags |= 16;
						setSkip(-1);
						return;
					}
				}
			}

			return;

		case 8:
			if (mode == 1) {
				refresh();
				if (clipBodies == null) {
					stateFlags |= 262210;
					setSkip(-1);
					return;
				}

				if (eventType == 2 && eventKey == 8) {
					stateFlags |= 16;
					setSkip(-1);
				}
			}

			return;

		case 9:
			if (mode == 1) {
				refresh();
				if (clipBodies == null) {
					stateFlags |= 267842;
					iconId = 65581;
					pendingFlagB = 65587;
					setSkip(-1);
					return;
				}

				if (eventType == 2 && eventKey == 8) {
					stateFlags |= 16;
					setSkip(-1);
				}
			}

			return;

		case 11:
			if (mode == 1) {
				refresh();
				updateClip();
				if (clipBodies == null) {
					if (playerId == 1 && (stateFlags & 262144) != 0) {
						stateFlags |= 278528;
					}

					// The parentheses mean the flags apply when the timer is 1 and either nothing
					// was selected or both key masks are still empty.
					if (delayTimer == 1 && (!hasSelection || usedMask == 0 && repaintMask == 0)) {
						stateFlags |= 279040;
						iconId = 65584;
					}

					stateFlags |= 2;
					setSkip(-1);
					return;
				}

				if ((eventType & 120) != 0) {
					usedMask |= 1 << eventKey;
				}

				if (eventType == 2) {
					// repaintMask records only type-2 keys, while usedMask records keys from the
					// 120 group.
					repaintMask |= 1 << eventKey;
					if (eventKey == 0) {
						if (delayTimer == 2) {
							--delayTimer;
						}

						setSkip(14);
						return;
					}

					if (eventKey == 8) {
						setSkip(13);
						return;
					}

					// Bit eventKey in slot 0 of the current bank decides between 12 and 17. After
					// the state-6 reset, any key from 1 to 7 or 9 to 15 is set there.
					if ((slotMasks[(bankIndex << 2) + 0] & 1 << eventKey) != 0) {
						stateFlags |= 8192;
						setSkip(12);
						return;
					}

					setSkip(17);
					return;
				}

				if (eventType == 128 && eventKey == 0) {
					if (delayTimer == 2) {
						--delayTimer;
					}

					setSkip(15);
					return;
				}

				if (eventType == 1 && !hasSelection) {
					usedMask = 0;
					hasSelection = true;
					targetKey = eventKey;
					if (targetKey == 0) {
						targetKey = eventSecondary;
					}

					// Slot 1 of the bank is checked instead of slot 0. A clear bit for targetKey
					// focuses the state, and for player 0, or when the timer is 1, the wrap-up
					// flags are set at once.
					isFocused = (slotMasks[(bankIndex << 2) + 1] & 1 << targetKey) == 0;
					if (isFocused) {
						if (delayTimer == 1 || playerId == 0) {
							stateFlags |= 279040;
							iconId = 65584;
							stateFlags |= 2;
						}
					}
				}
			} else if (mode == 0) {
				usedMask = 0;
				repaintMask = 0;
				hasSelection = false;
			}

			return;

		case 12:
			if (mode == 1) {
				refresh();
				updateClip();
				if (clipBodies == null) {
					if (isFocused) {
						if (delayTimer == 1) {
							stateFlags |= 279040;
							iconId = 65584;
						}

						stateFlags |= 2;
					}

					setSkip(-1);
					return;
				}

				if ((eventType & 120) != 0) {
					usedMask |= 1 << eventKey;
				}

				if (eventType == 2) {
					repaintMask |= 1 << eventKey;
					if (eventKey == 0) {
						if (delayTimer == 2) {
							--delayTimer;
						}

						setSkip(14);
						return;
					}

					if (eventKey == 8) {
						stateFlags |= 16;
						setSkip(-1);
						return;
					}
				}
			}

			return;

		case 13:
			if (mode == 1) {
				refresh();
				if (clipBodies == null) {
					Body body = bodyHead;

					// Walks the chain from bodyHead through next. The first active body other than
					// bulletSprite whose slot bit is set in slot 0 (or any active one while
					// focused) sets bit 16. Reaching the end of the chain sets bit 8.
					do {
						if (body == null) {
							stateFlags |= 8;
							setSkip(-1);
							return;
						}

						if (isActive(body) && body != bulletSprite && ((slotMasks[(bankIndex << 2) + 0] & 1 << body.slot) != 0 || isFocused)) {
							stateFlags |= 16;
							setSkip(-1);
							return;
						}

						body = body.next;
					} while (true);
				}

				if (eventType == 2 && eventKey == 0) {
					stateFlags |= 16;
					setSkip(-1);
				}
			} else if (mode == 0) {
				// Assigning 8192 replaces every earlier flag rather than adding to them.
				stateFlags = 8192;
			}

			return;

		case 14:
			if (mode == 1) {
				refresh();
				if (clipBodies == null) {
					stateFlags |= 262210;
					setSkip(-1);
					return;
				}

				if (eventType == 2) {
					if (eventKey == 8) {
						stateFlags |= 16;
						setSkip(-1);
						return;
					}

					if ((slotMasks[(bankIndex << 2) + 0] & 1 << eventKey) != 0) {
						stateFlags |= 8192;
					}
				}
			}

			return;

		case 15:
			if (mode == 1) {
				refresh();
				if (clipBodies == null) {
					stateFlags |= 267842;
					iconId = 65581;
					pendingFlagB = 65587;
					setSkip(-1);
					return;
				}

				// A key set in slot 0 only marks 8192 and stays in this state; key 8 ends the
				// state only when its own bit is clear there.
				if (eventType == 2 && (slotMasks[(bankIndex << 2) + 0] & 1 << eventKey) != 0) {
					stateFlags |= 8192;
				} else if (eventType == 2 && eventKey == 8) {
					stateFlags |= 16;
					setSkip(-1);
				}
			}

			return;

		case 17:
			if (mode == 1) {
				refresh();
				if (clipBodies == null) {
					stateFlags |= 2;
					setSkip(-1);
					return;
				}

				if ((eventType & 120) != 0) {
					usedMask |= 1 << eventKey;
				}

				if (eventType == 2) {
					if (eventKey == 0) {
						if (delayTimer == 2) {
							--delayTimer;
						}

						setSkip(14);
						return;
					}

					if (eventKey != 8) {
						stateFlags |= 8192;
						// Only player 1 returns to 12 for a key set in slot 0; other keys stay
						// here after marking 8192.
						if ((slotMasks[(bankIndex << 2) + 0] & 1 << eventKey) != 0 && playerId == 1) {
							setSkip(12);
							return;
						}

						return;
					}

					if ((slotMasks[(bankIndex << 2) + 0] & 1 << eventKey) != 0) {
						stateFlags |= 8;
					} else {
						stateFlags |= 16;
					}

					setSkip(-1);
				}
			}

			return;

		case 18:
			if (mode == 1) {
				refresh();
				if (clipBodies == null) {
					// countdown drops on every wrap-up pass of state 18. When it reaches 0 with
					// entries still pending, an iconId chosen by levelIndex is used.
					--countdown;
					int index;
					// Scans indices 1 to 15 for the first bit set in activeMask whose pageMenus
					// entry is not done; index 0 is never examined. Ending at 16 means none is
					// pending.
					for (index = 1; index < 16 && (((activeMask & 1 << index) == 0) || pageMenus[index].done); ++index) {
					}

					if (index == 16) {
						// Precedence reads as (levelIndex is neither 14 nor 2) or (serviceFlag and
						// not altFlag), and either way bit 8 is set.
						if (levelIndex != 14 && levelIndex != 2 || serviceFlag && !altFlag) {
							stateFlags |= 8;
						} else {
							stateFlags |= 512;
							iconId = 65577;
							stateFlags |= 16;
						}
					} else if (countdown == 0) {
						stateFlags |= 512;
						switch (levelIndex) {
						case 0:
							iconId = 65572;
							break;

						case 10:
							iconId = 65573;
							break;

						case 11:
							iconId = 65574;
							break;

						case 13:
							iconId = 65575;
							break;

						case 14:
							iconId = 65576;
							break;

						default:
							iconId = 65569;
							break;
						}

						stateFlags |= 16;
					} else {
						if (levelIndex == 2) {
							if (!serviceFlag || altFlag) {
								stateFlags |= 512;
								if (altFlag) {
									iconId = 65577;
								} else {
									iconId = 65571;
								}

								stateFlags |= 16;
							}
						}

						pendingRepaint = true;
					}

					setSkip(-1);
					return;
				} else {
					if (eventType == 2 && (activeMask & 1 << eventKey) != 0) {
						// Only a key whose bit is in activeMask counts. The owner of the first
						// clip body then picks which of the two flags is raised; they are read
						// when the state wraps up.
						if (levelIndex == 14 && clipBodies[0].owner == blockSprites[2] || levelIndex == 2 && clipBodies[0].owner != blockSprites[0] && clipBodies[0].owner != blockSprites[1]) {

							serviceFlag = true;
						} else {
							altFlag = true;
						}
					}

					if (eventType == 2 && eventKey == 0) {
						stateFlags |= 512;
						iconId = 65580;
						stateFlags |= 16;
						setSkip(-1);
						return;
					}

					if (eventType == 128 && eventKey == 0) {
						stateFlags |= 512;
						iconId = 65568;
						stateFlags |= 16;
						setSkip(-1);
						return;
					}

					// An excludeMask of 15 disables this check. Otherwise a type-1 event whose
					// keys are not both in the mask ends the state with iconId 65579.
					if (eventType == 1 && excludeMask != 15 && ((excludeMask & 1 << eventKey) == 0 || (excludeMask & 1 << eventSecondary) == 0)) {
						stateFlags |= 512;
						iconId = 65579;
						stateFlags |= 16;
						setSkip(-1);
						return;
					}
				}
			} else if (mode == 0) {
				serviceFlag = false;
				altFlag = false;
			}

			return;

		case 19:
			if (mode == 1) {
				refresh();
				if (clipBodies == null) {
					stateFlags |= 528;
					iconId = 65571;
					setSkip(-1);
					return;
				}

				if ((eventType & 120) != 0) {
					stateFlags |= 512;
					iconId = 65578;
					stateFlags |= 16;
					setSkip(-1);
					return;
				}

				if (eventType == 2) {
					if (eventKey == 0) {
						stateFlags |= 16;
						setSkip(-1);
						return;
					}

					setSkip(20);
					return;
				}

				if (eventType == 128 && eventKey == 0) {
					stateFlags |= 528;
					iconId = 65568;
					setSkip(-1);
				}
			} else if (mode == 0) {
				stateFlags = 0;
				stateFlags |= 8192;
			}

			return;

		case 20:
			if (mode == 1) {
				refresh();
				if (clipBodies == null) {
					// Only the pageMenus entries at 2, 3, 4, 6, 9, 10 and 11 are required; any
					// other index may still be pending.
					if (pageMenus[2].done && pageMenus[3].done && pageMenus[4].done && pageMenus[6].done && pageMenus[9].done && pageMenus[10].done && pageMenus[11].done) {
						stateFlags |= 8;
					}

					setSkip(-1);
					return;
				}

				if ((eventType & 120) != 0) {
					stateFlags |= 528;
					iconId = 65578;
					setSkip(-1);
				} else if (eventType == 2 && eventKey == 0) {
					stateFlags |= 16;
					setSkip(-1);
					return;
				}
			}

			return;

		case 21:
			if (mode == 1) {
				refresh();
				if (clipBodies == null) {
					if (pageMenus[3].done && (levelType != 1 || pageMenus[1].done)) {
						stateFlags |= 8;
					} else {
						stateFlags |= 16;
					}

					setSkip(-1);
					return;
				}

				if (levelType != 2 && eventType == 256) {
					stateFlags |= 16;
					setSkip(-1);
					return;
				}

				// The grouping means a type-1 event whose key is not 3 and arrives with nothing
				// selected ends the state. That holds for level type 1 only when the key is not 1,
				// and for any level type other than 1 or 2.
				if ((levelType == 1 && eventKey != 1 || levelType != 2 && levelType != 1) && (eventType == 1 && eventKey != 3 && !hasSelection)) {
					stateFlags |= 16;
					setSkip(-1);
					return;
				}

				if (levelType == 2 && !levelComplete) {
					levelComplete = false;
					stateFlags |= 16;
					setSkip(-1);
					return;
				}

				if (eventType == 2 && eventKey == 0) {
					stateFlags |= 16;
					setSkip(-1);
					return;
				}

				if (eventType == 128 && eventKey == 0) {
					stateFlags |= 16;
					setSkip(-1);
					return;
				}

				if (eventType == 1) {
					hasSelection = true;
				}
			} else if (mode == 0) {
				isFocused = false;
				hasSelection = false;
				stateFlags = 0;
				stateFlags |= 8192;
			}

			return;

		case 22:
			if (mode == 1) {
				refresh();
				if (clipBodies == null) {
					// phase counts type-120 events with key 0 (see below). Values 1 to 3 with dual
					// mode compare the y positions of bulletSprite and camera to choose the flags.
					if (phase >= 1 && phase < 4) {
						if (isDualMode) {
							// -2049 clears bit 2048.
							stateFlags &= -2049;
							if (bulletSprite.sprite.y > camera.sprite.y) {
								stateFlags |= 1546;
								iconId = 65593;
								pendingFlagB = 65598;
							} else if (bulletSprite.sprite.y < camera.sprite.y) {
								stateFlags |= 1544;
								iconId = 65593;
								pendingFlagB = 65598;
							} else {
								stateFlags |= 3618;
								iconId = 65595;
								pendingFlagB = 65600;
							}
						} else {
							stateFlags |= 2050;
						}
					} else {
						stateFlags |= 1546;
						iconId = 65596;
						pendingFlagB = 65601;
						stateFlags &= -2049;
					}

					setSkip(-1);
					return;
				}

				if ((eventType & 120) != 0 && eventKey == 0) {
					++phase;
				}
			} else if (mode == 0) {
				phase = 0;
				stateFlags |= 8192;
			}

			return;

		case 23:
			if (mode == 1) {
				refresh();
				if (isRunning) {
					if (clipBodies == null) {
						if (!isLocked) {
							stateFlags |= 16896;
							iconId = 65584;
						}

						stateFlags |= 2;
						setSkip(-1);
						return;
					}

					if (eventType == 2 && eventKey == 0) {
						stateFlags |= 64;
						setSkip(25);
						return;
					}

					if (eventType == 128 && eventKey == 0) {
						iconId = 65581;
						stateFlags |= 512;
						setSkip(25);
						return;
					}
				} else {
					if (clipBodies == null) {
						stateFlags |= 49666;
						iconId = 65584;
						setSkip(-1);
						return;
					}

					if (eventKey == 0) {
						if (eventType == 2 || eventType == 128) {
							iconId = 65582;
							stateFlags |= 1090;
							setSkip(-1);
							return;
						}
					}
				}

				if (eventType == 1) {
					// A zero eventKey falls back to eventSecondary, as in the other states.
					targetKey = eventKey == 0 ? eventSecondary : eventKey;
					if (isLocked || targetKey == defaultKey) {
						setSkip(24);
						return;
					}

					setSkip(25);
					return;
				}

				// Only key 9 in the locked state records anything; it sets readMask bit 512, which
				// state 24 tests.
				if (eventType != 2 || eventKey != 9 || !isLocked) {
					return;
				}

				readMask |= 1 << eventKey;
				needsFlush = true;
			} else if (mode == 0) {
				readMask = 0;
			}

			return;

		case 24:
			if (mode == 1) {
				refresh();
				if (clipBodies == null) {
					if (readMask == 0) {
						if (!isRunning) {
							int count = 0;

							// Counts the set bits among positions 0 to 16 of usedMask; 0b1011
							// counts 3, which is below 4 and keeps the warning flags.
							for (int index = 0; index <= 16; ++index) {
								count += usedMask >> index & 1;
							}

							if (count < 4) {
								stateFlags |= 16898;
								iconId = 65584;
								setSkip(-1);
								return;
							}

							// -17921 clears bits 16384, 1024 and 512, because 17920 is 16384 +
							// 1024 + 512.
							stateFlags &= -17921;
							stateFlags |= 2;
							setSkip(-1);
							return;
						}

						if (usedMask != 0 || isLocked) {
							stateFlags &= -17921;
						} else {
							stateFlags |= 16896;
							iconId = 65584;
						}

						stateFlags |= 2;
						setSkip(-1);
						return;
					}

					// Bit 9 stands for key 9; when unlocked it sets 8 and clears bit 2.
					if (((readMask >> 9) & 1) != 0) {
						if (isLocked) {
							needsFlush = true;
						} else {
							stateFlags |= 8;
							stateFlags &= -3;
						}
					} else {
						// Any read key other than 9 is checked only against defaultKey, and then
						// readMask is emptied.
						if (((readMask >> defaultKey) & 1) != 0) {
							stateFlags |= 131072;
						}

						readMask = 0;
						if (!isLocked) {
							stateFlags &= -3;
						}
					}

					stateFlags &= -17921;
					setSkip(-1);
					return;
				}

				if (eventType == 2 && eventKey == 0) {
					stateFlags |= 64;
					setSkip(25);
					return;
				}

				if (eventType == 2 && eventKey != 0) {
					readMask |= 1 << eventKey;
				} else if ((eventType & 120) != 0) {
					usedMask |= 1 << eventKey;
					stateFlags &= -17921;
				}
			} else if (mode == 0) {
				usedMask = 0;
				iconId = 65584;
				stateFlags |= 16898;
			}

			return;

		case 25:
			if (mode == 1) {
				refresh();
				if (clipBodies == null) {
					if (readMask == 0) {
						if (!isRunning) {
							int count = 0;

							for (int index = 0; index <= 16; ++index) {
								count += usedMask >> index & 1;
							}
						}

						stateFlags |= 2;
					} else if (((readMask >> 9) & 1) != 0) {
						needsFlush = true;
						stateFlags |= 2;
						// -1025 clears bit 1024 after key 9 was read.
						stateFlags &= -1025;
					} else {
						if (((readMask >> defaultKey) & 1) != 0 || !isRunning) {
							stateFlags |= 131072;
						}

						readMask = 0;
						stateFlags |= 2;
					}

					setSkip(-1);
					return;
				}

				if (eventType == 2 && eventKey != 0) {
					readMask |= 1 << eventKey;
				}
			} else if (mode == 0) {
				// Sets bit 16384 on entry; state 24 clears it through the -17921 mask.
				stateFlags |= 16384;
			}

			return;

		default:
			return;
		}
	}

	static Sprite currentSprite;
	/**
	 * Cases mostly add bits with OR. A few resets assign the whole value, and the masks -129,
	 * -2049, -3, -1025 and -17921 clear specific bits.
	 */
	static int stateFlags;
	static int phase;
	static int readMask;
	static boolean ready;
	/**
	 * Eight ints, indexed as bankIndex * 4 + n, so bankIndex 0 and 1 each get slots 0 to 3.
	 */
	static int[] slotMasks = new int[8];
	/**
	 * Either a bit per eventKey or, for player 1 in states 1 to 3, a run of low ones counting
	 * events.
	 */
	static int usedMask;
	static int repaintMask;
	static boolean serviceFlag;
	static boolean altFlag;
	static int eventType;
	/**
	 * eventKey is used as a shift amount; 1 << eventKey stays meaningful only for keys 0 to 31.
	 */
	static int eventKey;
	static int eventSecondary;
	static int stateCode;
	static byte difficulty;
	static int playerId;
	/**
	 * Read only as the values 1 and 2 here; decremented only from 2.
	 */
	static byte delayTimer;
	static boolean levelComplete;
	static byte defaultKey;
	static boolean needsFlush;
	static Body camera;
	static Body bulletSprite;
	static int iconId;
	static int pendingFlagB;
	static int resetCount;
	static int levelType;
	static int activeMask;
	static int excludeMask;
	static int levelIndex;
	static int countdown;
	static boolean pendingRepaint;
	static int bankIndex;
	static boolean isRunning;
	static boolean isFocused;
	static boolean hasSelection;
	static boolean isDualMode;
	static boolean isLocked;
	static int targetKey;
	static Body[] blockSprites = new Body[6];
	/**
	 * Sixteen entries, indexed by bit positions of activeMask and by fixed indices in state 20.
	 */
	static Body[] pageMenus = new Body[16];
}
