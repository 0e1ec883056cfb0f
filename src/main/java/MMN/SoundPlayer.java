/*
 * Plays sounds through one playback slot and reads the packed resource format those sounds and
 * other data come from, with helpers for random numbers, an integer square root and a string
 * table. openResource reads the entry table. seekEntry positions the stream at an entry and reads
 * its leading type byte into currentMime. readEntry and the read*Array methods then read the entry
 * body. reset must run before addEntry, because initSlots allocates the entry storage that
 * addEntry copies sound bytes into. The queue methods only record a request code in slotRequest,
 * and processQueue later carries it out on slot 0 and clears it.
 */
package MMN;

import SellaNia.cMIDlet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
  static GameCanvas2 view = null;
  static Display display = null;
  public static cMIDlet midlet = null;
  /**
   * Percentage applied to each slot volume in startSlot: slot volume 80 with maxVolume 50 sets
   * level 40.
   */
  static int maxVolume;
  static int entryCount;
  private static byte[][] entryData;
  private static int[] slotMimeTypes;
  private static Hashtable idToSlot;
  /**
   * One player per slot; every slot array has length 1 and every slot loop runs only i = 0.
   */
  static Player[] players = new Player[1];
  /**
   * Pending action codes consumed by processQueue: 0 none, 1 create, 2 start, 3 stop, 4 pause, 5
   * resume.
   */
  private static int[] slotRequest;
  private static int[] slotEntry;
  private static int[] slotPriority;
  /**
   * 0 no player, 1 prefetched or stopped, 2 started, 3 paused.
   */
  private static int[] slotState;
  private static int[] slotVolume;
  /**
   * A value of 0 makes startSlot loop the sound without end.
   */
  private static int[] slotLoops;
  static boolean enabled = false;
  private static byte[] readBuffer;
  static InputStream stream;
  private static String currentResource;
  static int numEntries;
  /**
   * entryOffsets[i] is where entry i starts, counted from the end of the header; entryOffsets[0]
   * is 0.
   */
  private static int[] entryOffsets;
  /**
   * 4 bytes for the entry count plus 4 per offset.
   */
  private static int headerSize;
  /**
   * Body length of each entry, excluding its type byte.
   */
  static int[] sizes;
  /**
   * Bytes consumed since the stream was opened; closeStream sets it to -1.
   */
  private static int readPos;
  static int currentMime;
  /**
   * Indexed by an entry's type byte.
   */
  static final String[] mimeTypes = new String[]{"?", "audio/x-wav", "audio/midi"};
  static Random random;
  static int stringCount;
  static byte[] stringData;
  /**
   * String i occupies stringData from stringOffsets[i] up to stringOffsets[i + 1].
   */
  static int[] stringOffsets;

  public SoundPlayer(cMIDlet app) {
    midlet = app;
  }

  /**
   * Creates the canvas and starts its thread on the first call only; later calls reuse it and call
   * showNotify.
   */
  public final void show() {
    if (display == null) {
      display = Display.getDisplay(midlet);
    }

    if (view == null) {
      view = new GameCanvas2();
      display.setCurrent(view);
      new Thread(view).start();
    } else {
      display.setCurrent(view);
      view.showNotify();
    }

  }

  public final void hide() {
    view.hideNotify();
  }

  public static final void setActive(boolean active) {
    if (view != null) {
      view.stop();
    }

    midlet.returnToLauncher(active);
  }

  static final void reset() {
    initSlots(32);
  }

  static final void addEntry(int id) {
    storeEntry(id);
  }

  static final void removeEntry(int id) {
    releaseEntry(id);
  }

  static final void playOnce(int id) {
    playEntry(id, 1);
  }

  /**
   * Does nothing while enabled is false. A count of 0 repeats the sound without end. The slot is
   * fully released before the new request is queued.
   */
  static final void playEntry(int id, int count) {
    if (enabled) {
      stopAll();
      queueSlot(0, id, count, 100, 0);
    }

  }

  public static final void stopAll() {
    queueStopAll();
    releaseSlot(0);
  }

  /**
   * count sizes the entry storage, not the slots, which stay at one. Any stored entries are
   * dropped, and the id map starts empty.
   */
  private static final void initSlots(int count) {
    if (players != null) {
      players = null;
    }

    players = new Player[1];
    if (slotRequest != null) {
      slotRequest = null;
    }

    slotRequest = new int[1];
    if (slotEntry != null) {
      slotEntry = null;
    }

    slotEntry = new int[1];
    if (slotPriority != null) {
      slotPriority = null;
    }

    slotPriority = new int[1];
    if (slotState != null) {
      slotState = null;
    }

    slotState = new int[1];
    if (slotVolume != null) {
      slotVolume = null;
    }

    slotVolume = new int[1];
    if (slotLoops != null) {
      slotLoops = null;
    }

    slotLoops = new int[1];
    entryCount = count;
    idToSlot = new Hashtable(entryCount);
    if (entryData != null) {
      entryData = null;
    }

    entryData = new byte[entryCount][];
    if (slotMimeTypes != null) {
      slotMimeTypes = null;
    }

    slotMimeTypes = new int[entryCount];
    maxVolume = 100;
  }

  /**
   * Takes the lowest free storage index. When all entryCount places are taken, the scan runs past
   * the array and throws. A resource must be open, since readEntry seeks in it. Storing an id
   * twice uses a second index, and the map keeps the later one.
   */
  private static final void storeEntry(int id) {
    int slot = 0;
    if (id < 0) {
      return;
    }

    for(; entryData[slot] != null; ++slot) {
      ;
    }

    entryData[slot] = readEntry(id);
    slotMimeTypes[slot] = currentMime;
    idToSlot.put(new Integer(id), new Integer(slot));
  }

  private static final void releaseEntry(int id) {
    if (id < 0) {
      return;
    }

    Integer key = new Integer(id);
    id = slotOf(id);
    idToSlot.remove(key);
    entryData[id] = null;
    System.gc();
  }

  private static int slotOf(int id) {
    return (Integer)idToSlot.get(new Integer(id));
  }

  private static final void queueSlot(int slot, int id, int loops, int volume, int priority) {
    if (id < 0) {
      return;
    }

    int entry = slotOf(id);
    // id is reused as a flag: 1 when the slot already holds a prefetched player for this entry, so
    // that player is kept for startSlot.
    id = slotEntry[slot] == entry && slotState[slot] == 1 ? 1 : 0;
    if (id == 0) {
      // A started slot is left unchanged when its priority is below the requested one or when it
      // already plays this entry.
      if (slotState[slot] == 2 && (slotPriority[slot] < priority || slotEntry[slot] == entry)) {
        return;
      }

      releaseSlot(slot);
    }

    // Request 2 makes processQueue call startSlot.
    slotRequest[slot] = 2;
    slotEntry[slot] = entry;
    slotPriority[slot] = priority;
    slotLoops[slot] = loops;
    slotVolume[slot] = volume;
    if (id == 0) {
      slotState[slot] = 0;
    }

  }

  static final void queueStop(int slot) {
    slotRequest[slot] = 3;
  }

  static final void queuePause(int slot) {
    if (slotState == null) {
      return;
    }

    if (slotState[slot] != 2) {
      return;
    }

    slotRequest[slot] = 4;
  }

  static final void queueResume(int slot) {
    if (slotState[slot] != 3) {
      return;
    }

    slotRequest[slot] = 5;
  }

  /**
   * Builds the player from the stored bytes, using the MIME type chosen by the entry's type byte.
   * The state becomes 1 only after realize and prefetch both succeed. Exceptions are swallowed and
   * leave the state as it was.
   */
  private static final void createSlotPlayer(int slot) {
    try {
      int entry = slotEntry[slot];
      players[slot] = Manager.createPlayer(new ByteArrayInputStream(entryData[entry]), mimeTypes[slotMimeTypes[entry]]);
      if (players[slot] == null) {
        return;
      }

      players[slot].realize();
      players[slot].prefetch();
      slotState[slot] = 1;
    } catch (Exception e) {
    }

  }

  private static void startSlot(int slot) {
    try {
      int entry = slotEntry[slot];
      // entry was read from slotEntry itself, so a new player is created only when the state is
      // not 1.
      if (slotEntry[slot] != entry || slotState[slot] != 1) {
        createSlotPlayer(slot);
      }

      // Loops of 0 become -1, which MMAPI treats as endless. The volume level is then slot volume
      // times maxVolume / 100.
      if (slotLoops[slot] == 0) {
        players[slot].setLoopCount(-1);
      } else {
        players[slot].setLoopCount(slotLoops[slot]);
      }

      ((VolumeControl)((Controllable)players[slot]).getControl("VolumeControl")).setLevel(slotVolume[slot] * maxVolume / 100);
      players[slot].start();
      slotState[slot] = 2;
    } catch (Exception e) {
    }

  }

  private static final void stopSlot(int slot) {
    if (players[slot] == null) {
      return;
    }

    try {
      players[slot].stop();
    } catch (Exception e) {
    }

    slotState[slot] = 1;
  }

  private static final void pauseSlot(int slot) {
    try {
      players[slot].stop();
    } catch (Exception e) {
    }

    slotState[slot] = 3;
  }

  private static final void resumeSlot(int slot) {
    try {
      players[slot].start();
      slotState[slot] = 2;
    } catch (Exception e) {
    }

  }

  /**
   * The request code is cleared after its action runs, even when that action failed inside its own
   * catch.
   */
  static final void processQueue() {
    if (slotRequest == null) {
      return;
    }

    for(int i = 0; i < 1; ++i) {
      try {
        if (slotRequest[i] != 0) {
          switch(slotRequest[i]) {
            case 1:
              createSlotPlayer(i);
              break;
            case 2:
              startSlot(i);
              break;
            case 3:
              stopSlot(i);
              break;
            case 4:
              pauseSlot(i);
              break;
            case 5:
              resumeSlot(i);
          }

          slotRequest[i] = 0;
        }
      } catch (Exception e) {
      }
    }

  }

  /**
   * If the slot is started and id was never stored, slotOf throws, and this method then reports
   * true.
   */
  static final boolean isSlotPlaying(int slot, int id) {
    try {
      if (id < 0) {
        return false;
      } else if (slotState[slot] != 2) {
        return false;
      } else if (slotEntry[slot] == slotOf(id)) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      return true;
    }
  }

  /**
   * Stops, frees and closes the player before dropping it, then resets both state and request to
   * 0.
   */
  private static final void releaseSlot(int slot) {
    try {
      if (players[slot] != null) {
        players[slot].stop();
        players[slot].deallocate();
        players[slot].close();
        players[slot] = null;
        System.gc();
      }

      slotState[slot] = 0;
      slotRequest[slot] = 0;
    } catch (Exception e) {
    }

  }

  static final void queueStopAll() {
    for(int i = 0; i < 1; ++i) {
      queueStop(i);
    }

  }

  /**
   * Entry layout: the type byte, which seekEntry consumes, then one byte that is read and ignored,
   * a 4-byte little-endian count, and count 2-byte little-endian values.
   */
  static final short[] readShortArray(int entryId) {
    int count = 0;
    short[] result = null;
    seekEntry(entryId);
    entryId = readByte();
    count = readInt();
    result = new short[count];

    for(entryId = 0; entryId < count; ++entryId) {
      result[entryId] = (short)readShort();
    }

    return result;
  }

  static final byte[] readByteArray(int entryId) {
    int count = 0;
    byte[] result = null;
    seekEntry(entryId);
    entryId = readByte();
    count = readInt();
    result = new byte[count];

    for(entryId = 0; entryId < count; ++entryId) {
      result[entryId] = (byte)readByte();
    }

    return result;
  }

  static final byte[][] readByteArrays(int entryId) {
    byte[][] result = null;
    int count = 0;
    seekEntry(entryId);
    entryId = readByte();
    count = readInt();
    result = new byte[count][];

    for(entryId = 0; entryId < count; ++entryId) {
      int length;
      // A zero length leaves that element null.
      if ((length = readInt()) != 0) {
        result[entryId] = new byte[length];

        for(int j = 0; j < length; ++j) {
          result[entryId][j] = (byte)readByte();
        }
      }
    }

    return result;
  }

  /**
   * Names are compared by reference, so only the same String object skips reopening. The header is
   * a 4-byte count followed by each entry's end offset. With offsets 0 and 10, entry 0 has size 9,
   * because one byte is its type.
   */
  static final boolean openResource(String name) {
    if (name == currentResource) {
      return true;
    } else {
      if (stream != null) {
        closeStream();
      }

      currentResource = name;

      try {
        // Loads through the class of String, so name is resolved as an absolute resource path or
        // relative to java.lang.
        stream = currentResource.getClass().getResourceAsStream(name);
      } catch (Exception e) {
      }

      if (stream == null) {
      }

      readPos = 0;
      numEntries = readInt();
      headerSize = 4;
      if (entryOffsets != null) {
        entryOffsets = null;
      }

      entryOffsets = new int[numEntries + 1];
      if (sizes != null) {
        sizes = null;
      }

      sizes = new int[numEntries];
      entryOffsets[0] = 0;

      for(int i = 0; i < numEntries; ++i) {
        entryOffsets[i + 1] = readInt();
        headerSize += 4;
        sizes[i] = entryOffsets[i + 1] - entryOffsets[i] - 1;
      }

      return true;
    }
  }

  static final void seekEntry(int entryId) {
    if (stream == null) {
    }

    // Absolute stream position of the entry's type byte.
    int target = entryOffsets[entryId] + headerSize;
    if (readPos == target) {
      // Already at the entry, so only the type byte is read.
      currentMime = readByte();
    } else {
      // Streams only go forward, so seeking backwards reopens the resource.
      if (readPos > target) {
        if (stream != null) {
          try {
            stream.close();
          } catch (Exception e) {
          }
        }

        stream = currentResource.getClass().getResourceAsStream(currentResource);
        readPos = 0;
      } else {
        // Going forward, only the distance from the current position is skipped.
        target -= readPos;
      }

      skipBytes(target);
      currentMime = readByte();
    }
  }

  /**
   * readPos advances by the bytes each read returns, which may be fewer than asked for; the
   * skip reads on until count bytes are past or the stream ends.
   */
  static final void skipBytes(int count) {
    try {
      if (readBuffer == null) {
        readBuffer = new byte[256];
      }

      int bytesRead = 0;
      while(count > 0 && (bytesRead = stream.read(readBuffer, 0, count > 256 ? 256 : count)) > 0) {
        readPos += bytesRead;
        count -= bytesRead;
      }
    } catch (Exception e) {
    }

  }

  static final void closeStream() {
    try {
      if (currentResource != null) {
        currentResource = null;
      }

      if (stream != null) {
        stream.close();
        stream = null;
      }

      // -1 never equals a computed target, so the next seek after a reopen skips from position 0.
      readPos = -1;
      System.gc();
    } catch (Exception e) {
    }

  }

  /**
   * End of stream yields 255 after masking, and an exception yields 0. readPos advances in both
   * cases.
   */
  static final int readByte() {
    int val = 0;
    try {
      val = stream.read();
      ++readPos;
    } catch (Exception e) {
    }
    return val & 255;
  }

  static final int read(byte[] buffer) {
    return read(buffer, 0, buffer.length);
  }

  /** Reads on until length bytes are in or the stream ends, since one read may return fewer. */
  static final int read(byte[] buffer, int offset, int length) {
    int bytesRead = 0;
    try {
      for(int n; bytesRead < length && (n = stream.read(buffer, offset + bytesRead, length - bytesRead)) > 0; bytesRead += n) {
      }
      readPos += bytesRead;
    } catch (Exception e) {
    }
    return bytesRead;
  }

  static final byte[] readEntry(int id) {
    byte[] data = null;

    try {
      if (id < 0 || id >= numEntries) {
        return null;
      }

      seekEntry(id);
      if (data != null) {
        data = null;
      }

      data = new byte[sizes[id]];
      read(data);
    } catch (Exception e) {
    }

    return data;
  }

  static final int readShort() {
    // Little-endian: bytes 0x34 then 0x12 give 0x1234.
    return readByte() | readByte() << 8;
  }

  private static final int readInt() {
    return readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
  }

  /**
   * For max above min the result lies in [min, max): min 2, max 5 and a random value of 7 give 2 +
   * 7 % 3 = 3. Equal bounds return max. random must be set before the first call.
   */
  static final int randomInt(int min, int max) {
    if (max != min) {
      int rand = random.nextInt();
      if (rand < 0) {
        rand *= -1;
      }
      rand = min + rand % (max - min);
      return rand;
    }
    return max;
  }

  /**
   * Draws until the result differs from except. With min 3, max 4 and except 3, the loop never
   * ends.
   */
  static final int randomIntExcept(int min, int max, int except) {
    int result;
    do {
      result = randomInt(min, max);
    } while (result == except);
    return result;
  }

  // Integer square root, one result bit at a time from bit 15 down.
  static final int isqrt(long number) {
    // For 10, bit 4 gives (0 + 4) << 2 = 16, which is too big. Bit 2 gives 4, leaving 6 with root
    // 2. Bit 1 gives 5, leaving 1 with root 3.
    long root = 0L;
    long bit = 32768L;
    long shift = 15L;
    do {
      long shifted = (root << 1) + bit << (int) shift--;
      if (number >= shifted) {
        root += bit;
        number -= shifted;
      }
      bit >>= 1;
    } while (bit > 0L);
    return (int) root;
  }

  /**
   * The entry holds a 4-byte count, count end offsets, then all the text. The stream is closed
   * afterwards, so the next openResource reads the header again.
   */
  static final void loadStrings(String name, int entryId) {
    openResource(name);
    seekEntry(entryId);
    stringCount = 0;
    stringOffsets = null;
    stringData = null;
    stringCount = readInt();
    if (stringOffsets != null) {
      stringOffsets = null;
    }

    stringOffsets = new int[stringCount + 1];

    for(int i = 1; i < stringCount + 1; ++i) {
      stringOffsets[i] = readInt();
    }

    if (stringData != null) {
      stringData = null;
    }

    stringData = new byte[stringOffsets[stringCount]];
    read(stringData);
    closeStream();
  }

  /**
   * An empty string gives null, as does any exception, for example an out-of-range id.
   */
  static final String getString(int id) {
    try {
      int len = stringOffsets[id + 1] - stringOffsets[id];
      if (len == 0) {
        return null;
      }

      int pos = stringOffsets[id];
      // A leading '@' marks a string that may be replaced by the following one.
      if (new String(stringData, pos, 1, "ISO-8859-1").compareTo("@") == 0) {
        // When that stat is 1, the next string is used instead; otherwise the '@' is dropped.
        if (GameCanvas2.villagers[0].stats[0] == 1) {
          return getString(id + 1);
        }

        --len;
        ++pos;
      }

      // On screen 20, each '|' byte (124) becomes a newline (10).
      if (GameCanvas2.screenId == 20) {
        // '|' stands for a line break on this screen.
        byte[] modifiedStr = new byte[len];

        for(id = 0; id < len; ++id) {
          if (stringData[pos + id] == 124) {
            modifiedStr[id] = 10;
          } else {
            modifiedStr[id] = stringData[pos + id];
          }
        }

        return new String(modifiedStr, 0, len, "ISO-8859-1");
      }

      return new String(stringData, pos, len, "ISO-8859-1");
    } catch (Exception e) {
      return null;
    }
  }
}
