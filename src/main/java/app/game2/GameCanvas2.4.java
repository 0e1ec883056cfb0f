/*
 * Searches for an aim route for the camera body across a pool of path nodes and scores the routes
 * it finds. rebuildNodes or selectTarget puts root nodes into range 0 of levelData. runPhases then
 * steps a phase machine that alternates two steps: dispatchQueue extends every node of one range
 * from each eligible body into a new range, and processRange extends a range's nodes from the
 * camera. Extensions are either straight lines (advanceSimple) or single bounces (expandRoute).
 * Every chain that ends at the camera becomes an action scored by computeGain and scoreAction; the
 * best is kept in bestSleep and bestSlot for prepareTarget. Values use 14 fractional bits, so
 * 16384 stands for 1.0.
 */
package app.game2;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public class GameCanvas2 extends Canvas
implements Runnable, PlayerListener {

	private static Object[] pool;
	private static int[] sortKeys;
	private static int listenerState = 0;
	private static DataInputStream dataStream = null;
	static int[] indexList = null;
	static int segmentCount;
	static int maxValue;
	static int flags;
	static int[] activeMask = new int[8];
	static int currentIndex;
	static int fontIndex;
	static int screenMode;
	int[] localMask = new int[8];
	int localValue;
	static int startIndex;
	static int phase;
	static int subCount;
	/**
	 * Filled by loadTuning; the row is picked by layerRefs[bankIndex]. Column 6 is the minimum
	 * gain, columns 2 and 5 feed jitterSpeed, and column 11 is the aim jitter range.
	 */
	static int[] table;
	/**
	 * First and last node index of each search range. For ranges 1 to 4, a first index of 0 marks
	 * the range empty, since index 0 is where the seeding methods put their first root.
	 */
	static int[][] ranges = new int[5][2];
	static boolean ready;
	static boolean enabled;
	static Body cursor;
	static int yieldCount;
	static int bestSleep;
	static int bestSlot;
	/**
	 * Node pool in which each entry holds body, position, velocity, predecessor entry and gain
	 * info. itemX is the next free entry, and entries are reused without clearing, so only indices
	 * below itemX are live.
	 */
	static Object[][] levelData = new Object[60][5];
	static int itemX;
	static int activeState;
	/**
	 * Up to 8 actions, each stored as a triple of node index, gain and multiplier; actionCount
	 * counts the triples in use.
	 */
	static int[] actions = new int[24];
	static int actionCount;
	static boolean forceUpdate;
	static int levelCount;
	/**
	 * Bit mask of bodies that dispatchQueue has ruled out for the rest of the current sweep, one
	 * bit per body in Body.headBody order.
	 */
	static int depth = 0;
	static byte speedLevel;
	static boolean auxFlag;
	static byte auxByte;
	static int elapsed;
	static int mode;
	static byte defaultKey;
	static boolean bonusFlag;
	static boolean finishedFlag;
	static int[] cameraPos = newVector(0, 0);
	static int lastSpeed;
	static int[] startPoint = newVector(0, 0);
	static Body camera;
	static int timerA;
	static int bankIndex;
	static int[] layerRefs = new int[2];
	static Random random;


	// 9 rows of 14 tuning values; most are fixed point with 14 fractional bits
	private static final void loadTuning() {
		// Columns 0 to 6 and 11 are 4-byte percentages converted to fixed point, so 50 becomes (50
		// << 14) / 100 = 8192. Columns 7 to 10 are 4-byte whole numbers shifted up, and columns 12
		// and 13 are single unsigned bytes, so each row uses 50 bytes.
		int idx = 0;
		byte[] raw = loadBytes(16);
		table = new int[126];
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 14; j++) {
				if (j <= 6 || j == 11) {
					table[i * 14 + j] = (readInt32(raw, idx) << 14) / 100;
					idx += 4;
				} else if (j <= 10) {
					table[i * 14 + j] = readInt32(raw, idx) << 14;
					idx += 4;
				} else {
					table[i * 14 + j] = raw[idx++] & 0xFF;
				}
			}
		}
		raw = null;
		// Rebuilding after the load also resets itemX to 0 and range 0.
		rebuildNodes();
	}

	/**
	 * Writes entry itemX and returns its index. Position and velocity are copied into the entry's
	 * own arrays, so callers may reuse a scratch array; null means zero. Nothing is bounds checked
	 * here, so callers test itemX against 58 or 60 first.
	 */
	private static final int addNode(final Body body, final int[] pos, final int[] vel, final int[] personality, final Object[] cameFrom) {
		final Object[] entry = levelData[itemX];
		entry[0] = body;
		if (entry[1] == null) {entry[1] = new int[2];}
		if (pos != null) {copyVector((int[]) entry[1], pos);} else {setVector((int[]) entry[1], 0, 0);}
		if (entry[2] == null) {entry[2] = new int[2];}
		if (vel != null) {copyVector((int[]) entry[2], vel);} else {setVector((int[]) entry[2], 0, 0);}
		entry[4] = personality;
		entry[3] = cameFrom;
		return itemX++;
	}

	/**
	 * Only the node index is recorded here; scoreAction fills the gain and multiplier slots.
	 */
	private static final int addAction(final int nodeRef) {
		actions[actionCount * 3 + 0] = nodeRef;
		return actionCount++;
	}

	/**
	 * Returns a node's gain and caches [gain, accumulated length, third value] in node[4]. It
	 * recurses along the predecessor chain until it reaches a root, whose node[4] is already the
	 * personality array, which ends the recursion.
	 */
	private static final int computeGain(final Object[] node) {
		if (node[4] != null) {return ((int[]) node[4])[0];}

		final int[] result = new int[4];
		// The result is stored before recursing, so the entry keeps gain info even when an early
		// return leaves the gain at zero.
		node[4] = result;

		final Object[] prev = (Object[]) node[3];
		result[0] = computeGain(prev);

		if (result[0] == 0) {
			result[0] = 0;
			return 0;
		}

		final int[] prevInfo = (int[]) prev[4];
		// Defaults to 1.0, so a predecessor with zero velocity, such as a root, adds no turn cost.
		int dotMul = 16384;
		int[] bounceCtx = null;
		int[] prevVel = null;

		final Body currentBody = (Body) node[0];
		final int[] currentVel = cloneVector((int[]) node[2]);
		final Body prevBody = (Body) prev[0];
		prevVel = cloneVector((int[]) prev[2]);

		result[1] = vectorLength(currentVel);
		result[2] = prevInfo[2];

		normalizeVector(currentVel);
		normalizeVector(prevVel);

		if (prevBody.type == 8) {
			// After a type-8 body, the third value is divided by 0.5, which doubles it (1638
			// becomes 3276), and the gain is kept.
			result[2] = (int) (((long) prevInfo[2] << 28) / 8192L >> 14);
		} else if (prevBody.type == 1) {

			if (prevVel[0] != 0 || prevVel[1] != 0) {
				// Both directions are normalized, so this is the cosine of the turn angle.
				dotMul = dotProduct(currentVel, prevVel);
			}

			// A turn of 90 degrees or more ends the route. Otherwise the third value is divided by
			// the cosine and the gain is multiplied by it, so a cosine of 8192 (60 degrees)
			// doubles the third value and halves the gain.
			if (dotMul <= 0) {
				result[0] = 0;
				return 0;
			} else {
				result[2] = (int) (((long) result[2] << 28) / dotMul >> 14);
				result[0] = (int) ((long) prevInfo[0] * dotMul >> 14);
			}
		}

		result[2] = Body.limit(result[2], result[1]);
		result[1] += prevInfo[1];

		// Once the third value passes 2.0, the node stays in the pool but scores zero.
		if (result[2] > 32768) {
			result[0] = 0;
		}

		node[4] = result;
		return result[0];
	}

	/**
	 * Takes the cached gain and rejects it below column 6. It then links consecutive bodies along
	 * the chain and applies penalties for a type-8 body, for total speed and for chain length.
	 * Finally it multiplies in a factor driven by flags.
	 */
	private final int scoreAction(final int slotIndex) {
		int node = slotIndex * 3;
		final Object[] slot = levelData[actions[node + 0]];
		// Starting from the predecessor's body makes the first link pair the action's node with
		// the node before it.
		Body lastBody = (Body) ((Object[]) slot[3])[0];
		Body currentBody = (Body) slot[0];

		actions[node + 1] = computeGain(slot);
		if (actions[node + 1] == 0) {
			actions[node + 2] = 0;
			return 0;
		} else if (actions[node + 1] < table[layerRefs[bankIndex] * 14 + 6]) {
			actions[node + 2] = 0;
			return 0;
		}

		Object[] cursor2 = null;
		int bonus = 0;
		int steps = -1;
		int speedSum = 0;

		cursor2 = levelData[actions[node + 0]];
		timerA = 0;
		// Walks from the action node back to the root. At the end, steps is the number of links
		// (nodes minus one), and speedSum totals the velocity lengths.
		while (cursor2 != null) {
			speedSum += vectorLength((int[]) cursor2[2]);
			steps++;
			currentBody = (Body) cursor2[0];
			if (currentBody.type == 8) {bonus = 1;}
			if (lastBody != null && currentBody != null) {
				// A body that is not type 1 is linked to the current anchor, and the anchor
				// carries over to the next node; a type-1 body becomes the new anchor.
				if (currentBody.type != 1) {
					linkBodies(lastBody, currentBody);
					currentBody = lastBody;
				} else {
					linkBodies(currentBody, lastBody);
				}
			}
			lastBody = currentBody;
			cursor2 = (Object[]) cursor2[3];
		}

		refreshFlags();

		actions[node + 2] = 16384;

		// Flag 8 gives ×4 and skips every other rule. Otherwise each set condition halves or
		// quarters 1.0: for example, flags 0x2042 give 4096, and 0x10 without 0x20 rejects the
		// action.
		if ((flags & 8) != 0) {
			actions[node + 2] <<= 2;
		} else {
			if ((flags & 0x40) != 0) {
				actions[node + 2] >>= 1;
			}

            // The multiplier halves when bit 0x2000 is clear, except in mode 2, where bit 0x20000
            // also prevents the halving.
            if ((flags & 0x2000) == 0 && mode != 2) {
				actions[node + 2] >>= 1;
			} else if ((flags & 0x2000) == 0 && (flags & 0x20000) == 0 && mode == 2) {
				actions[node + 2] >>= 1;

			}

			if ((flags & 0x40000) != 0 || (flags & 0x4000) != 0) {
				actions[node + 2] >>= 1;
			}
			if ((flags & 2) != 0) {
				actions[node + 2] >>= 1;
			}
			if ((flags & 0x20) != 0) {
				actions[node + 2] >>= 2;
			} else if ((flags & 0x10) != 0) {
				actions[node + 2] = 0;
				return 0;
			}
		}

		if (bonus != 0) {
			actions[node + 1] = (int) (actions[node + 1] * 8192L >> 14);
		}

		if (speedSum > 0) {
			// Scales the gain by 1 - speedSum / 28835840, so a speedSum of 14417920 gives the
			// factor 8192 and halves the gain.
			actions[node + 1] = (int) ((long) actions[node + 1] * (16384 - (int) (((long) speedSum << 28) / 28835840L >> 14)) >> 14);
		}

		if (steps > 1) {
			// 4398046511104 is 2 to the 42, so the factor is 16384 / (steps - 1). Three links
			// halve the gain, and two links leave it unchanged.
			actions[node + 1] = (int) ((long) actions[node + 1] * (int) (4398046511104L / (steps - 1 << 14) >> 14) >> 14);
		}

		int result = actions[node + 1];
		// Applies the multiplier slot; the result is zero whenever either the gain or the
		// multiplier is zero.
		for (int i = 2; i < 3; i++) {
			result = (int) (((long) result * actions[node + i]) >> 14);
		}
		return result;
	}

	/**
	 * Turns action slotIndex into the aim: startPoint gets a direction, lastSpeed gets a speed,
	 * and cameraPos and finishedFlag are reset.
	 */
	private static final void prepareTarget(final int slotIndex) {
		final Object[] slot = levelData[actions[slotIndex * 3 + 0]];
		int[] pathData = (int[]) slot[4];

		// With bonusFlag set, the aim goes from the camera to the predecessor's body; a node
		// without a predecessor falls back to its own velocity.
		if (bonusFlag) {
			final Object[] prev = (Object[]) slot[3];
			if (prev != null) {
				Body prevBody = (Body) prev[0];
				setVector(startPoint, prevBody.x - camera.x, prevBody.y - camera.y);
			} else {
				copyVector(startPoint, (int[]) slot[2]);
			}
		} else {
			copyVector(startPoint, (int[]) slot[2]);
		}
		int range = table[layerRefs[bankIndex] * 14 + 11];
		if (range != 0) {
			// The offset lies between 2 - range and range: for range 3, the modulus 5 yields 0 to
			// 4, giving offsets from -1 to 3.
			int removeCount = (random.nextInt() & 0xFFFFFF) % ((range << 1) - 1);
			removeCount = range - removeCount;
			offsetVector(startPoint, removeCount);
		}

		// pathData is the node's cached gain info, so its third value drives the speed.
		lastSpeed = jitterSpeed(pathData[2]);

		setVector(cameraPos, 0, 0);
		finishedFlag = false;
	}

	/**
	 * Rolls Body.randomRoll for the sprite at its position and velocity, and counts 1016 or more
	 * out of 1024 as a pass. probing is set only while rolling.
	 */
	private static final boolean rollHit(final Body body) {
		body.sprite.probing = 1;
		int roll;
		// A vertical speed above 27 << 16 is checked as two half steps. The second half is rolled
		// from the midpoint only if the first passes, and doubling the velocity back loses its
		// lowest bit.
		if (Math.abs(body.sprite.velocity[1]) > 27 << 16) {
			setVector(body.sprite.velocity, body.sprite.velocity[0] >> 1, body.sprite.velocity[1] >> 1);
			roll = Body.randomRoll(Body.rollSeed, 1024, false, true, false);
			if (roll >= 1016) {
				body.sprite.setPosition(body.sprite.x + body.sprite.velocity[0], body.sprite.y + body.sprite.velocity[1]);
				roll = Body.randomRoll(Body.rollSeed, 1024, false, true, false);
				body.sprite.setPosition(body.x, body.y);
			}
			setVector(body.sprite.velocity, body.sprite.velocity[0] << 1, body.sprite.velocity[1] << 1);
		} else {
			roll = Body.randomRoll(Body.rollSeed, 1024, false, true, false);
		}
		body.sprite.probing = 0;
		if (roll >= 1016) {return true;}
		return false;
	}

	// tries a route that bounces off each of the four field borders
	private final void expandRoute(final Body body, final Object[] startNode) {
		body.sprite.x = body.x;
		body.sprite.y = body.y;
		body.sprite.velocity[0] = 0;
		body.sprite.velocity[1] = 0;

		final int[] startPos = (int[]) startNode[1];
		// The field spans x from 299008 to 1601536 and y from -3076096 to -266240; a target
		// outside it gets no bounce routes.
		if (startPos[0] < 299008 || startPos[0] > 1601536 || startPos[1] < -3076096 || startPos[1] > -266240) {return;}

		int slotA;
		final int[] hit = new int[2];
		for (int side = 0; side < 4; side++) {
			// Each bounce adds two nodes, so the loop stops two entries short of the 60-entry
			// pool.
			if (itemX >= 58) {
				body.sprite.velocity[0] = 0;
				body.sprite.velocity[1] = 0;
				return;
			} else {
				body.sprite.setPosition(body.x, body.y);
			}

			// Finds the bounce point by the mirror rule, splitting offA in the ratio of the body's
			// distance to the wall and the total distance. For example, a body 100000 from the
			// left wall and a target 300000 from it put the hit a quarter of the way along offA.
			switch (side) {
				case 0:
					int offA = startPos[1] - body.sprite.y;
					int offB = 299008 - body.sprite.x;
					int span = offB + 299008 - startPos[0];
					hit[0] = 299008;
					hit[1] = body.sprite.y + (int) (((long) offA * (int) (((long) offB << 28) / span >> 14)) >> 14);
					break;
				case 1:
					offA = startPos[0] - body.sprite.x;
					offB = -266240 - body.sprite.y;
					span = offB - 266240 - startPos[1];
					hit[0] = body.sprite.x + (int) (((long) offA * (int) (((long) offB << 28) / span >> 14)) >> 14);
					hit[1] = -266240;
					break;
				case 2:
					offA = startPos[1] - body.sprite.y;
					offB = 1601536 - body.sprite.x;
					span = offB + 1601536 - startPos[0];
					hit[0] = 1601536;
					hit[1] = body.sprite.y + (int) (((long) offA * (int) (((long) offB << 28) / span >> 14)) >> 14);
					break;
				case 3:
					offA = startPos[0] - body.sprite.x;
					offB = -3076096 - body.sprite.y;
					span = offB + (-3076096 - startPos[1]);
					hit[0] = body.sprite.x + (int) (((long) offA * (int) (((long) offB << 28) / span >> 14)) >> 14);
					hit[1] = -3076096;
					break;
			}

			// Hits in these bands of the side walls, and outside x 393216 to 1523712 on the top
			// and bottom walls, are not used.
			if ((side == 0 || side == 2) && (hit[1] > -393216 || hit[1] < -1556480 && hit[1] > -1835008 || hit[1] < -2998272)) {
				setVector(body.sprite.velocity, 0, 0);
				continue;
			}
			if ((side == 1 || side == 3) && (hit[0] < 393216 || hit[0] > 1523712)) {
				setVector(body.sprite.velocity, 0, 0);
				continue;
			}
			if (hit[0] < 299008 || hit[0] > 1601536 || hit[1] < -3076096 || hit[1] > -266240) {
				setVector(body.sprite.velocity, 0, 0);
				continue;
			}

			// Both legs, body to wall and wall to target, must pass rollHit before any node is
			// added.
			setVector(body.sprite.velocity, hit[0] - body.sprite.x, hit[1] - body.sprite.y);
			if (hit[0] <= 245760 || hit[0] >= 1654784 || hit[1] <= -3129344 || hit[1] >= -212992 || !rollHit(body)) {continue;}
			body.sprite.setPosition(hit[0], hit[1]);
			setVector(body.sprite.velocity, startPos[0] - hit[0], startPos[1] - hit[1]);
			if (!rollHit(body)) {continue;}
			body.sprite.setPosition(hit[0], hit[1]);
			setVector(body.sprite.velocity, startPos[0] - hit[0], startPos[1] - hit[1]);
			// The bounce node uses Body.idleBody, which processRange skips, so bounce nodes are
			// never extended.
			slotA = addNode(Body.idleBody, hit, body.sprite.velocity, null, startNode);
			body.sprite.setPosition(body.x, body.y);
			setVector(body.sprite.velocity, hit[0] - body.sprite.x, hit[1] - body.sprite.y);

			final int slotB = addNode(body, null, body.sprite.velocity, null, levelData[slotA]);
			// For the camera, the chain becomes an action; a zero score removes the action and
			// both nodes again.
			if (body == camera && actionCount < 8) {
				int adr = addAction(slotB);
				int currentSleep = scoreAction(adr);
				if (currentSleep == 0) {
					actionCount--;
					itemX -= 2;
				} else if (bestSleep < currentSleep) {
					bestSleep = currentSleep;
					bestSlot = adr;
				}
				continue;
			}

			// For any other body, the node's position becomes the body's position plus its
			// normalized direction scaled by -106496, and both nodes are dropped if that point is
			// outside the field.
			final int[] adr = (int[]) levelData[slotB][1];
			setVector(body.sprite.velocity, hit[0] - body.sprite.x, hit[1] - body.sprite.y);
			body.sprite.x = body.x;
			body.sprite.y = body.y;
			copyVector(adr, body.sprite.velocity);
			normalizeVector(adr);
			scaleVector(adr, -106496);
			setVector(adr, body.sprite.x + adr[0], body.sprite.y + adr[1]);

			if (adr[0] < 299008 || adr[0] > 1601536 || adr[1] < -3076096 || adr[1] > -266240) {
				itemX -= 2;
			}
		}

		body.sprite.x = body.x;
		body.sprite.y = body.y;
		setVector(body.sprite.velocity, 0, 0);
	}

	/**
	 * Works like expandRoute, but for the direct line from the body to the node's position, and
	 * adds one node.
	 */
	private final void advanceSimple(final Body body, final Object[] startNode) {
		body.sprite.x = body.x;
		body.sprite.y = body.y;
		body.sprite.velocity[0] = 0;
		body.sprite.velocity[1] = 0;

		int slotA;
		final int[] startPos = (int[]) startNode[1];
		setVector(body.sprite.velocity, startPos[0] - body.sprite.x, startPos[1] - body.sprite.y);
		if (rollHit(body)) {
			slotA = addNode(body, null, body.sprite.velocity, null, startNode);

			if (body == camera) {
				final int adr = addAction(slotA);
				int currentSleep = scoreAction(adr);
				if (currentSleep == 0) {
					actionCount--;
					itemX--;
				} else if (bestSleep < currentSleep) {
					bestSleep = currentSleep;
					bestSlot = adr;
				}
			} else {
				final int[] adr = (int[]) levelData[slotA][1];
				adr[0] = body.sprite.velocity[0];
				adr[1] = body.sprite.velocity[1];
				normalizeVector(adr);
				scaleVector(adr, -106496);
				adr[0] = body.sprite.x + adr[0];
				adr[1] = body.sprite.y + adr[1];

				if (adr[0] < 299008 || adr[0] > 1601536 || adr[1] < -3076096 || adr[1] > -266240) {
					itemX--;
				}
			}
		}

		body.sprite.velocity[0] = 0;
		body.sprite.velocity[1] = 0;
	}

	/**
	 * Returns factor × column 2 plus column 5 × a random fraction in steps of 1/1024, capped at
	 * 1.0, with a negative sum becoming 819. With factor 1638, column 2 at 16384 and column 5 at
	 * 1638, the result lies between 1638 and 3274.
	 */
	private static final int jitterSpeed(final int factor) {
		int p = (int) (((long) factor * table[layerRefs[bankIndex] * 14 + 2]) >> 14);
		int q = (int) (((long) table[layerRefs[bankIndex] * 14 + 5]) * (((random.nextInt() & 1023) << 14) >> 10) >> 14);
		p += q;
		if (p < 0) {
			p = 819;
		} else if (p > 16384) {
			p = 16384;
		}
		return p;
	}

	/**
	 * Adds one root per body, all sharing one personality array. computeGain only reads that
	 * array, because roots return their cached gain of 16384 at once.
	 */
	private static final void rebuildNodes() {
		final int[] personality = new int[]{16384, 0, 1638, 16384};
		int lastEntity = 0;

		itemX = 0;

		Body body = Body.firstBody;
		while (body != null) {
			lastEntity = addNode(body, body.position, null, personality, null);
			body = body.next;
		}
		ranges[0][0] = 0;
		ranges[0][1] = lastEntity;
	}

	/**
	 * Adds five roots for the body with index targetId: its position and points 52 * 1024 away on
	 * each side. Reusing pos works because addNode copies it. If no body matches, range 0 is [0,
	 * 0] and itemX stays 0.
	 */
	private static final void selectTarget(final int targetId) {
		final int[] personality = new int[]{16384, 0, 1638, 16384};
		int lastEntity = 0;

		itemX = 0;

		cursor = Body.headBody;
		while (cursor != null) {
			if (cursor.index == targetId) {
				final int[] pos = newVector(cursor.x, cursor.y);

				lastEntity = addNode(cursor, pos, null, personality, null);

				pos[0] = cursor.x + 52 * 1024;
				pos[1] = cursor.y;
				lastEntity = addNode(cursor, pos, null, personality, null);

				pos[0] = cursor.x - 52 * 1024;
				pos[1] = cursor.y;
				lastEntity = addNode(cursor, pos, null, personality, null);

				pos[0] = cursor.x;
				pos[1] = cursor.y + 52 * 1024;
				lastEntity = addNode(cursor, pos, null, personality, null);

				pos[0] = cursor.x;
				pos[1] = cursor.y - 52 * 1024;
				lastEntity = addNode(cursor, pos, null, personality, null);

				break;
			}
			cursor = cursor.next;
		}
		ranges[0][0] = 0;
		ranges[0][1] = lastEntity;
	}


	/**
	 * Extends each node of the range from the camera, skipping bounce nodes and type-1 bodies
	 * whose bit is clear in the bank's second mask word. It stops once the pool or the action list
	 * is full, and an empty range only advances the phase.
	 */
	private final void processRange(final int rangeIdx, final boolean expanded) {
		if (ranges[rangeIdx][0] != 0) {
			for (int i = ranges[rangeIdx][0]; i <= ranges[rangeIdx][1]; i++) {
				if (itemX >= 60 || actionCount >= 8) {break;}
				final Object[] slot = levelData[i];
				final Body body = (Body) slot[0];

				if (body.type == 1) {
					if ((activeMask[(bankIndex << 2) + 1] & 1 << body.index) == 0) {continue;}
				}

				if ((Body) slot[0] == Body.idleBody) {continue;}
				if (expanded) {
					expandRoute(camera, slot);
				} else {
					advanceSimple(camera, slot);
				}
			}
		}
		phase++;
		subCount = 0;
	}

	/**
	 * Handles one node of range newRangeIdx per call, with subCount as the offset. Each eligible
	 * body is extended toward that node, and the new nodes fill range oldRangeIdx, whose start is
	 * recorded on the first call.
	 */
	private final void dispatchQueue(final int oldRangeIdx, final int newRangeIdx, final boolean expanded) {
		if (subCount == 0) {
			ranges[oldRangeIdx][0] = itemX;
		}

		final int item = subCount + ranges[newRangeIdx][0];
		// Range 0 is exempt from the empty test because its first node sits at index 0.
		if (ranges[newRangeIdx][0] != 0 || newRangeIdx == 0) {
			int propagated = 1;
			final Object[] slot = levelData[item];
			cursor = Body.headBody;

			while (cursor != null) {
				// Body k in the list gets bit k, starting at bit 1.
				propagated <<= 1;
				int currentIndex = cursor.index;
				// Skips frozen bodies, bodies already marked in depth, the node's own body and,
				// when seeding from roots, body index 0, unless forceUpdate is set.
				if ((cursor.frozen
						|| (propagated & depth) != 0
				|| (cursor == slot[0])
				|| (newRangeIdx == 0 && currentIndex == 0))
				&& !forceUpdate) {
					cursor = cursor.next;
					continue;
				}

				switch (mode) {
					case 0:
					case 1:
						Body body = (Body) slot[0];
						if (body.type == 1) {
							int slot2 = body.index;
							// Setting the bit in depth rules the body out for every remaining node
							// of this sweep, not only this one.
							if (currentIndex == 0 && (activeMask[(bankIndex << 2) + 1] & 1 << slot2) != 0) {
								depth |= propagated;
								cursor = cursor.next;
								continue;
							}
						}
						if (newRangeIdx == 0 && (activeMask[(bankIndex << 2) + 0] & 1 << (currentIndex)) == 0) {
							depth |= propagated;
							cursor = cursor.next;
							continue;
						}
						break;
					case 2:
						body = (Body) slot[0];
						if (body.type == 1) {
							int slot3 = body.index;
							// In mode 2, body index 0 only extends type-1 nodes whose index equals
							// defaultKey.
							if (currentIndex == 0 && slot3 != defaultKey) {
								cursor = cursor.next;
								continue;
							}
						}
						break;
				}

				if (itemX >= 60 || actionCount >= 8) {
					break;
				}

				if (expanded) {
					expandRoute(cursor, slot);
				} else {
					advanceSimple(cursor, slot);
				}
				cursor = cursor.next;
			}
		}

		// After the last node, the new range is closed: it becomes [0, 0] if no node was added and
		// otherwise ends at itemX - 1. depth is cleared for the next sweep.
		if (item >= ranges[newRangeIdx][1]) {
			if (ranges[oldRangeIdx][0] == itemX) {
				ranges[oldRangeIdx][0] = 0;
				ranges[oldRangeIdx][1] = 0;
			} else {
				ranges[oldRangeIdx][1] = itemX - 1;
			}
			phase++;
			subCount = 0;
			depth = 0;
		} else {
			subCount++;
		}
	}

	// runs up to budget steps of the route search, advancing through its phases
	private final void runPhases(int budget) {
		// The phases run roots to range 1 (straight, then bounced), roots to range 2, range 1 to
		// range 3, and range 1 to range 4; phases that need ready or enabled are skipped when
		// those are false.
		int steps = 0;
		while (steps < budget) {
			int stepped = 0;
			switch (phase) {
				case 0:
					dispatchQueue(1, 0, false);
					stepped++;
					break;
				case 1:
					processRange(1, false);
					stepped++;
					break;
				case 2:
					if (ready) {
						processRange(1, true);
						stepped++;
					}
					break;
				case 3:
					if (ready) {
						dispatchQueue(2, 0, true);
						stepped++;
					}
					break;
				case 4:
					if (ready) {
						processRange(2, false);
						stepped++;
					}
					break;
				case 5:
					if (enabled) {
						dispatchQueue(3, 1, false);
						stepped++;
					}
					break;
				case 6:
					if (enabled) {
						processRange(3, false);
						stepped++;
					}
					break;
				case 7:
					if (enabled && ready) {
						processRange(3, true);
						stepped++;
					}
					break;
				case 8:
					if (enabled && ready) {
						dispatchQueue(4, 1, true);
						stepped++;
					}
					break;
				case 9:
					if (enabled && ready) {
						processRange(4, false);
						stepped++;
					}
					break;
			}
			steps += stepped;
			// Reaching phase 9 ends the call and moves phase to 10, after which each call only
			// increments phase and returns.
			if (phase >= 9) {
				steps = budget;
				phase++;
			}
			// A skipped phase uses none of the budget, so the loop moves straight on.
			if (stepped == 0) {
				phase++;
			}
		}
	}

	/**
	 * Places the camera at the body of entry levelCount in range 1 and steps it along the entry's
	 * reversed direction, 212992 per step, until Body.stepBody returns false. levelCount becomes
	 * -1 when range 1 is empty or used up.
	 */
	private static final void walkPath() {
		Object[] slot;
		Body body;
		int[] path = null;

		int idx = ranges[1][0];
		if (idx == 0) {levelCount = -1;return;}

		// In mode 2, only entries whose body index equals defaultKey are replayed.
		if (mode == 2) {
			slot = levelData[idx + levelCount];
			body = (Body) slot[0];
			if ((idx + levelCount) > ranges[1][1]) {
				levelCount = -1;
			}
			if (body == null || body.index != defaultKey || levelCount == -1) {return;}
		} else {
			if ((idx + levelCount) > ranges[1][1]) {
				levelCount = -1;
				return;
			}
			slot = levelData[idx + levelCount];
			body = (Body) slot[0];
		}

		path = cloneVector((int[]) slot[2]);
		normalizeVector(path);
		scaleVector(path, -212992);

		camera.place(body.x, body.y);
		while (path != null) {
			if (levelCount == -1) {break;}

			camera.x += path[0];
			camera.y += path[1];

			// leaving the field moves on to the next entry
			if (-camera.y <= 266240 || -camera.y >= 3076096 || camera.x <= 299008 || camera.x >= 1601536) {
				levelCount++;
				path = null;
				walkPath();
			}

			if (!Body.stepBody(camera)) {break;}
		}
		path = null;
		return;
	}

}
