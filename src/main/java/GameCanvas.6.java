import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends FullCanvas
  implements Runnable, GameTables, Callbacks, MediaTypes {

  static final byte[] flagTable = {1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  static final int[] frameIds;
  public static byte[][][] frameData;
  static boolean sceneFlag;
  static byte[] sceneBytes;
  static int sceneState;
  static int sceneStep;
  static int sceneTimer;
  static boolean menuFlag;
  static boolean redrawFlag;
  static int menuIndex;
  public static boolean[] optionFlags;
  static Random random;
  static Graphics graphics;
  static GameCanvas instance;
  public static int displayMode;
  public static long frameTime;
  public static int frameDelay;
  public static int frameCount;
  public static boolean suspended;
  static boolean dirty2;
  static boolean inputReady;
  static int[] effectX;
  static int[] effectY;
  static int[] effectFrame;
  static int bulletX;
  static int bulletY;
  static int bulletState;
  static int keysPrevHeld;
  static int holdFrames;
  static int focusRoll;
  static int idleFrames;
  static byte[] levelBytes;
  static int[] levelInts;
  static int mapWidth;
  static int mapHeight;
  static int mapPixelWidth;
  static int mapPixelHeight;
  static byte[] mapLayer;
  static byte[] mapData;
  static byte[] tileMap;
  static int scrollOffset;
  static int scrollLimit;
  static int[] sinTable;
  static String[][] stringTables;
  static int[] stats;
  static InputStream packStream;
  static int currentFile;
  static int nextEntryIndex;
  static int entryLength;
  static int currentPack;
  static int currentEntry;
  static int[] entryOffsets;
  static int[] particleX;
  static int[] mapTemp;
  static byte[] buffer;
  static byte[] fileBytes;
  static Sprite[] sprites;
  static boolean actorsReady;
  static int actorLimit;
  static byte[] actorBuffer;
  static byte actorType;
  static int actorHp;
  static byte actorAnim;
  static int actorDir;
  static int actorTimer;
  static int achievementBits;
  static int actorTarget;
  static byte[] actorPalette;
  static int[] armorValues;
  static int[] saveScoresB;
  static int[] counts;
  static int[] saveScoresD;
  static int[] bonuses;
  static int fadeStep;
  static int fadeTarget;
  static int fadeTimer;
  static boolean fadeDone;
  static SoundPlayer audioPlayer;
  static int configA;
  static int configB;
  static int configC;
  static int configD;
  static byte configE;
  public static int cameraOffsetX;
  static int mapCursor;
  public static int currentType;
  public static int bestRank;
  public static int currentWorld;
  public static SpriteSheet[] sprites2;

  static final void loadMap(int levelIndex) throws Exception {
    openPack(GameTables.levelPackIds[levelIndex]);
    tileMap = loadMapLayer(1);
    mapLayer = loadMapLayer(4);
    mapData = loadMapData(6);
    // Tiles are 24 pixels square, so a 40-tile-wide map is 960 pixels wide.
    mapPixelWidth = mapWidth * 24;
    mapPixelHeight = mapHeight * 24;
    closePack();
    // tiles stored as -1 become 0
    for (int i = 0; i < tileMap.length; i++) {
      if (tileMap[i] == -1) {
        tileMap[i] = 0;
      }
    }
    mapCursor = -1;
  }

  static final void releaseMap() {
    mapLayer = null;
    mapData = null;
    tileMap = null;
  }

  public static final int getTile(int x, int y) {
    // Anything outside the map, above its top included, reads as tile 20.
    if (x >= 0 && x < mapWidth && y < mapHeight) {
      if (y < 0) {
        return 20;
      }
      return tileMap[x + y * mapWidth];
    }
    return 20;
  }

  public static final void setTile(int x, int y, int tile) {
    // Writes outside the map are dropped.
    if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
      tileMap[x + y * mapWidth] = (byte) tile;
      return;
    }
  }

  static final void loadSinTable() throws Exception {
    openPack(12);
    seekEntry(0);
    sinTable = new int[256];
    for (int i = 0; i < 256; i++) {
      sinTable[i] = readStreamInt();
    }
    closePack();
  }

  // angle in degrees, table holds 256 steps per full turn
  public static final int sin(int angle) {
    for (; angle < 0; angle += 360) {}
    // Negative angles are brought up by whole turns first; 90 maps to index 64 and 359 to index
    // 255.
    return sinTable[angle % 360 * 256 / 360];
  }

  public static final int cos(int angle) {
    // 90 - angle may be negative, which sin handles.
    return sin(90 - angle);
  }

  public static final int randomRange(int min, int max) {
    if (max != min) {
      int value;
      if ((value = random.nextInt()) < 0) {
        value *= -1;
      }
      // For max > min the result is in [min, max), with max itself excluded; randomRange(-4, 4)
      // gives -4 to 3.
      return min + value % (max - min);
    }
    return max;
  }

  static final int nextRandom() {
    return random.nextInt();
  }

  // approximation of sqrt(dx * dx + dy * dy)
  public static final int approxDistance(int dx, int dy) {
    if (dx == 0 && dy == 0) {
      return 0;
    }
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    // This is max + 3/8 of min; for (30, 40) it gives 70 - 15 - 7 + 3 = 51, against a true length
    // of 50.
    int min = dx > dy ? dy : dx;
    return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
  }

  // maps a direction vector to one of seven sectors, 0 (up) to 6 (down)
  public static final int angleSector(int dx, int dy) {
    if (dx < 0) {
      dx = -dx;
    }
    if (dx == 0) {
      if (dy > 0) {
        return 6;
      }
      return 0;
    }
    if (dy == 0) {
      return 3;
    }
    int slope;
    // Slope is |dy| / |dx| in 1/256 steps; 90, 215 and 443 are ratios near 0.35, 0.84 and 1.73.
    // Left and right fold onto the same sectors, and a positive dy picks the higher number.
    if ((slope = (dy << 8) / dx) < 0) {
      slope = -slope;
    }
    if (slope <= 90) {
      return 3;
    }
    if (slope <= 215) {
      if (dy > 0) {
        return 4;
      }
      return 2;
    }
    if (slope <= 443) {
      if (dy > 0) {
        return 5;
      }
      return 1;
    }
    if (dy > 0) {
      return 6;
    }
    return 0;
  }

  static final void loadSpriteSheets(int[] ids) {
    // Sheets already loaded are kept. An exception ends the loop early, and closePack is then not
    // reached.
    try {
      int length = ids.length;
      openPack(1);
      for (int i = 0; i < length; i++) {
        if (null == sprites2[ids[i]]) {
          sprites2[ids[i]] = loadSpriteSheet(ids[i]);
        }
      }
      closePack();
      return;
    } catch (Exception e) {
      return;
    }
  }

  static final void freeSpriteSheets(int[] ids) {
    int length = ids.length;
    for (int i = 0; i < length; i++) {
      sprites2[ids[i]] = null;
    }
  }

  static final SpriteSheet loadSpriteSheet(int id) throws Exception {
    byte[] data;
    if ((data = readEntry(id)) == null) {
      return null;
    }
    SpriteSheet sheet = new SpriteSheet();
    sheet.load(data, 0);
    return sheet;
  }

  public static final SpriteSheet getSpriteSheet(int id) {
    // Valid ids are 0 to 25; any other id gives null.
    if (id < 26 && id >= 0) {
      return sprites2[id];
    }
    return null;
  }

  static final void loadStrings(int table) throws Exception {
    Object data = null;
    openPack(10);
    // The table number is also the entry index in pack 10. An empty entry gives null, and the
    // table is then left as it was.
    byte[] bytes = readEntry(table);
    closePack();
    parseStrings(table, bytes);
  }

  static final void unloadStrings(int table) {
    freeStrings(table);
  }

  // little-endian count, then per string a little-endian length and UTF-8 bytes
  static final void parseStrings(int table, byte[] data) {
    if (data == null) {
      return;
    }
    int pos = 0;
    // Strings of length zero leave a null entry. A string that fails to decode also stays null,
    // but pos still moves past its bytes, so later strings stay aligned.
    int count = (data[0] & 0xff) << 0 | (data[1] & 0xff) << 8;
    pos += 2;
    stringTables[table] = new String[count];
    for (int i = 0; i < count; i++) {
      int length = (data[pos] & 0xff) << 0 | (data[pos + 1] & 0xff) << 8;
      pos += 2;
      if (length > 0) {
        try {
          stringTables[table][i] = new String(data, pos, length, "UTF-8");
        } catch (Exception e) {}
        pos += length;
      }
    }
  }

  static final void freeStrings(int table) {
    stringTables[table] = null;
  }

  static final String getString(int table, int index) {
    return stringTables[table][index];
  }

  static final int writeByte(byte[] dst, int offset, int value) {
    dst[offset++] = (byte) value;
    return offset;
  }

  static final int writeShort(byte[] dst, int offset, short value) {
    dst[offset++] = (byte) (value & 0xff);
    dst[offset++] = (byte) (value >>> 8 & 0xff);
    return offset;
  }

  static final int writeInt(byte[] dst, int offset, int value) {
    dst[offset++] = (byte) (value & 0xff);
    dst[offset++] = (byte) (value >>> 8 & 0xff);
    dst[offset++] = (byte) (value >>> 16 & 0xff);
    dst[offset++] = (byte) (value >>> 24 & 0xff);
    return offset;
  }

  static final byte readByte(byte[] src, int offset) {
    return src[offset];
  }

  static final short readShort(byte[] src, int offset) {
    // The result is sign-extended: bytes FF FF read as -1.
    return (short) (src[offset++] & 0xff | (src[offset] & 0xff) << 8);
  }

  static final int readInt2(byte[] src, int offset) {
    return src[offset++] & 0xff | (src[offset++] & 0xff) << 8 | (src[offset++] & 0xff) << 16 | (src[offset] & 0xff) << 24;
  }

  static final void openPack(int pack) throws Exception {
    // Only the pack number is recorded here; the stream is opened on the first seekEntry.
    closePack();
    currentPack = pack;
  }

  static final void closePack() throws Exception {
    if (null != packStream) {
      packStream.close();
      packStream = null;
    }
    currentFile = -1;
    nextEntryIndex = 0;
    entryLength = 0;
    currentPack = -1;
    currentEntry = -1;
    entryOffsets = null;
  }

  // positions the stream at an entry of the open pack and returns its length
  static final int seekEntry(int index) throws Exception {
    byte[] header = {0, 0, 0, 0};
    int unusedOffset = 0;
    int unusedCount = 0;
    int unusedSize = 0;
    int unusedValue = 0;
    if (currentPack >= 0) {
      currentEntry = Callbacks.packEntryBase[currentPack] + index;
      short fileIndex = Callbacks.entryLocations[currentEntry * 2 + 0];
      short entryIndex = Callbacks.entryLocations[currentEntry * 2 + 1];
      if (fileIndex < 0) {
        return -1;
      }
      // A resource stream cannot seek backwards, so the file is reopened from its start when the
      // file changes or the wanted entry is at or before the current position.
      if (fileIndex != currentFile || entryIndex <= nextEntryIndex) {
        if (null != packStream) {
          packStream.close();
          packStream = null;
        }
        String path = new StringBuffer().append("/").append(Callbacks.resourceFiles[fileIndex]).toString();
        packStream = openResource(path);
        nextEntryIndex = 0;
        packStream.read(header, 0, 1);
        int entryCount = header[0] & 0xff;
        if (null == entryOffsets) {
          entryOffsets = new int[100];
        }
        entryOffsets[0] = 1 + entryCount * 4;
        for (int i = 0; i < entryCount; i++) {
          packStream.read(header);
          entryOffsets[i + 1] = (header[0] & 0xff) << 24 | (header[1] & 0xff) << 16 | (header[2] & 0xff) << 8
              | (header[3] & 0xff) << 0;
        }
      }
      // The skip is relative to the end of the entry last sought, so each entry must be read to
      // its end before the next seek; otherwise the stream sits short of where this assumes.
      int skip = entryOffsets[entryIndex] - entryOffsets[nextEntryIndex];
      packStream.skip(skip);
      int length = entryOffsets[entryIndex + 1] - entryOffsets[entryIndex];
      currentFile = fileIndex;
      // Entries of one file can be read in rising order without reopening; for example, entry 3
      // then entry 5 skips only entry 4.
      nextEntryIndex = entryIndex + 1;
      entryLength = length;
      return entryLength;
    }
    return -1;
  }

  static final byte[] readEntry(int index) throws Exception {
    Object result = null;
    seekEntry(index);
    if (entryLength <= 0) {
      return null;
    }
    byte[] data = new byte[entryLength];
    packStream.read(data);
    return data;
  }

  static final int readStreamByte() throws Exception {
    return packStream.read();
  }

  static final int readStreamShort() throws Exception {
    return readStreamByte() & 0xff | (readStreamByte() & 0xff) << 8;
  }

  static final int readStreamInt() throws Exception {
    return readStreamByte() & 0xff | (readStreamByte() & 0xff) << 8 | ((readStreamByte() & 0xff) << 16 | (readStreamByte() & 0xff) << 24);
  }

  static final boolean isActorDirBitSet(int bit) {
    if ((actorDir & 1 << bit) != 0) {
      return true;
    }
    return false;
  }

  static final boolean isReservedBitSet(int bit) {
    return false;
  }

  static final boolean isAchievementSet(int bit) {
    if ((achievementBits & 1 << bit) != 0) {
      return true;
    }
    return false;
  }

  static final void setAchievement(int bit) {
    achievementBits |= 1 << bit;
  }

  static final void markCurrentProgress() {
    markProgress(currentWorld, currentType);
  }

  // two bits per world from bit 4: low bit for stage 0, high bit for stage 7
  static final void markProgress(int world, int stage) {
    int unused = 0;
    if (0 == stage) {
      achievementBits |= 1 << 4 + world * 2;
      return;
    }
    if (8 == stage + 1) {
      achievementBits |= 1 << 4 + world * 2 + 1;
    }
  }

  static final boolean isLastStageDone(int world) {
    if ((achievementBits >> 4 + world * 2 & 3 & 2) != 0) {
      return true;
    }
    return false;
  }

  static final boolean isFirstStageDone(int world) {
    if ((achievementBits >> 4 + world * 2 & 3 & 1) != 0) {
      return true;
    }
    return false;
  }

  // resets progress and writes it to the record store
  static final void saveGame() {
    resetSaveState();
    storeSaveState();
    persistSave(true);
    currentType = 0;
    bestRank = 0;
    currentWorld = 0;
    clearInts(stats);
  }

  static final void fillBytes(byte[] buf, byte value) {
    for (int i = 0; i < buf.length; i++)
      buf[i] = value;
  }

  static final void clearBytes(byte[] buf) {
    fillBytes(buf, (byte) 0);
  }

  static final void fillInts(int[] values, int value) {
    for (int i = 0; i < values.length; i++)
      values[i] = value;
  }

  static final void clearInts(int[] values) {
    fillInts(values, 0);
  }

  static final void readBytesFrom(byte[] dst, byte[] src, int offset) {
    for (int i = 0; i < dst.length; i++)
      dst[i] = readByte(src, offset + i * 1);
  }

  static final void readInts(int[] dst, byte[] src, int offset) {
    for (int i = 0; i < dst.length; i++)
      dst[i] = readInt2(src, offset + i * 4);
  }

  static final void writeBytesTo(byte[] src, byte[] dst, int offset) {
    for (int i = 0; i < src.length; i++)
      writeByte(dst, offset + i * 1, src[i]);
  }

  static final void writeInts(int[] src, byte[] dst, int offset) {
    for (int i = 0; i < src.length; i++)
      writeInt(dst, offset + i * 4, src[i]);
  }

  static final void resetSaveState() {
    bestRank = 0;
    currentWorld = 0;
    actorType = 0;
    actorHp = 0;
    actorAnim = 0;
    actorDir = 0x01;
    actorTimer = 0x01;
    achievementBits = 0x01;
    actorTarget = 0;
    configA = 0;
    configB = 0;
    configC = 0;
    configD = 0;
    clearBytes(actorPalette);
    configE = 0;
    clearInts(armorValues);
    clearInts(saveScoresB);
    clearInts(counts);
    clearInts(saveScoresD);
    clearInts(bonuses);
    fadeStep = 0;
    fadeTarget = 0;
    fadeTimer = 0;
  }

  static final void loadSaveState() {
    // bestRank is capped at 7 however large the stored byte is.
    bestRank = Math.min(7, readByte(actorBuffer, 14));
    currentWorld = readByte(actorBuffer, 8);
    actorType = readByte(actorBuffer, 63);
    actorHp = readShort(actorBuffer, 65);
    actorAnim = readByte(actorBuffer, 66);
    actorDir = readShort(actorBuffer, 68);
    actorTimer = readShort(actorBuffer, 70);
    achievementBits = readShort(actorBuffer, 72);
    actorTarget = readShort(actorBuffer, 22);
    readBytesFrom(actorPalette, actorBuffer, 74);
    readInts(armorValues, actorBuffer, 82);
    readInts(saveScoresB, actorBuffer, 94);
    readInts(counts, actorBuffer, 106);
    readInts(saveScoresD, actorBuffer, 118);
    readInts(bonuses, actorBuffer, 130);
    fadeStep = readInt2(actorBuffer, 24);
    fadeTarget = readInt2(actorBuffer, 26);
    fadeTimer = readInt2(actorBuffer, 28);
  }

  static final void storeSaveState() {
    writeByte(actorBuffer, 14, bestRank);
    writeByte(actorBuffer, 8, currentWorld);
    writeByte(actorBuffer, 63, actorType);
    writeShort(actorBuffer, 65, (short) actorHp);
    writeByte(actorBuffer, 66, actorAnim);
    writeShort(actorBuffer, 68, (short) actorDir);
    writeShort(actorBuffer, 70, (short) actorTimer);
    writeShort(actorBuffer, 72, (short) achievementBits);
    writeShort(actorBuffer, 22, (short) actorTarget);
    writeBytesTo(actorPalette, actorBuffer, 74);
    writeInts(armorValues, actorBuffer, 82);
    writeInts(saveScoresB, actorBuffer, 94);
    writeInts(counts, actorBuffer, 106);
    writeInts(saveScoresD, actorBuffer, 118);
    writeInts(bonuses, actorBuffer, 130);
    // These offsets overlap by two bytes, so each write covers the upper half of the one before;
    // in this order every value's low byte stays intact, and getStat and setStat use only byte 0.
    writeInt(actorBuffer, 24, fadeStep);
    writeInt(actorBuffer, 26, fadeTarget);
    writeInt(actorBuffer, 28, fadeTimer);
  }

  static final int getStat(int which) {
    switch (which) {
      case 0:
        return extractByte(fadeTimer, 0);
      case 1:
        return extractByte(fadeStep, 0);
      case 2:
        return extractByte(fadeTarget, 0);
      default:
        return 0;
    }
  }

  static final int setStat(int which, int value) {
    switch (which) {
      case 0:
        fadeTimer = replaceByte(fadeTimer, 0, value);
        return fadeTimer;
      case 1:
        fadeStep = replaceByte(fadeStep, 0, value);
        return fadeStep;
      case 2:
        fadeTarget = replaceByte(fadeTarget, 0, value);
        return fadeTarget;
      default:
        return 0;
    }
  }

  static final int extractByte(int value, int index) {
    return (value >> index * 8) & 0xFF;
  }

  static final int replaceByte(int value, int index, int byteVal) {
    // The 0xFFFFFF mask also clears the top byte: replacing byte 0 of 0x12345678 with 0x9A gives
    // 0x0034569A.
    int mask = ~(0xFF << index * 8) & 0xFFFFFF;
    value &= mask;
    value |= (byteVal & 0xFF) << index * 8;
    return value;
  }

  public static final void persistSave(boolean doSave) {
    try {
      RecordStore recordStore = RecordStore.openRecordStore("/kodhx_cn.rms", true);
      // With no record yet, a load does nothing and actorBuffer keeps its contents. A save adds
      // the first record, which later calls address as record 1.
      if (recordStore.getNumRecords() <= 0) {
        if (doSave) {
          recordStore.addRecord(actorBuffer, 0, 180);
        } else {
          recordStore.closeRecordStore();
          return;
        }
      } else if (doSave) {
        recordStore.setRecord(1, actorBuffer, 0, 180);
      } else {
        recordStore.getRecord(1, actorBuffer, 0);
      }
      recordStore.closeRecordStore();
    } catch (Exception e) {
    }
  }

  // maps a key code to its input bit
  static final int keyCodeToMask(int keyCode) {
    switch (keyCode) {
      case -7:
        return 131072;
      case -6:
        return 262144;
      case -5:
        return 65536;
      case -4:
        return 8192;
      case -3:
        return 4096;
      case -2:
        return 32768;
      case -1:
        return 16384;
      case 2:
      case 56:
      case 66:
      case 98:
        return 256;
      case 6:
      case 52:
      case 70:
      case 102:
        return 16;
      case 7:
      case 53:
      case 71:
      case 103:
        return 32;
      case 8:
      case 54:
      case 72:
      case 104:
        return 64;
      case 10:
      case 35:
      case 74:
      case 106:
        return 1024;
      case 13:
      case 48:
      case 77:
      case 109:
        return 1;
      case 14:
      case 57:
      case 78:
      case 110:
        return 512;
      case 18:
      case 49:
      case 82:
      case 114:
        return 2;
      case 20:
      case 50:
      case 84:
      case 116:
        return 4;
      case 21:
      case 42:
      case 85:
      case 117:
        return 2048;
      case 22:
      case 55:
      case 86:
      case 118:
        return 128;
      case 25:
      case 51:
      case 89:
      case 121:
        return 8;
      default:
        return 0;
    }
  }

  /**
   * Call once per frame. bulletY holds keys pressed this frame, keysPrevHeld and bulletState keys
   * held, and focusRoll keys released this frame; idleFrames counts frames since the last press.
   */
  public static final void updateKeys() {
    if (bulletY != 0) {
      idleFrames = 0;
    }
    idleFrames++;
    // holdFrames goes back to -1 when the held set changes, and the increment below makes it 0 on
    // that frame if any key is still held.
    if (keysPrevHeld != bulletState) {
      holdFrames = -1;
    }
    if (keysPrevHeld != 0) {
      holdFrames++;
    }
    keysPrevHeld = bulletState;
    focusRoll = 0;
    bulletY = 0;
  }

  public static final void pressKeys(int keyMask) {
    bulletY |= keyMask;
    keysPrevHeld |= bulletY;
    bulletState |= bulletY;
  }

  public static final void releaseKeys(int keyMask) {
    focusRoll |= keyMask;
    bulletState &= ~focusRoll;
    keysPrevHeld &= ~focusRoll;
    bulletY &= ~focusRoll;
  }

  protected final void keyPressed(int keyCode) {
    pressKeys(keyCodeToMask(keyCode));
  }

  protected final void keyReleased(int keyCode) {
    releaseKeys(keyCodeToMask(keyCode));
  }

  public static final boolean isKeyHeld(int keyMask) {
    return (keysPrevHeld & keyMask) != 0;
  }

  public static final boolean isKeyPressed(int keyMask) {
    return (bulletY & keyMask) != 0;
  }

  public static final boolean anyKeyPressed() {
    return bulletY != 0;
  }

  public static final void clearKeys() {
    focusRoll = 0;
    bulletY = 0;
    keysPrevHeld = 0;
    bulletState = 0;
  }

  public static final void releaseKeysMask(int releaseMask) {
    focusRoll |= releaseMask;
    bulletState &= ~focusRoll;
    keysPrevHeld &= ~focusRoll;
    bulletY &= ~focusRoll;
  }

  public static final void drawParticles() {
    if (!isSceneB() && !isSceneA()) {
      return;
    }
    // Setup runs once; actorsReady must be cleared before another scene gets its own particles.
    // Scene A gets 4 sprite particles, scene B 20 line particles.
    if (!actorsReady) {
      if (isSceneA()) {
        actorLimit = 4;
      } else {
        actorLimit = 20;
      }
      for (int i = 0; i < actorLimit; i++) {
        if (isSceneA()) {
          if (sprites[i] == null) {
            sprites[i] = new Sprite();
            sprites[i].gameSpeed = 10234;
          }
          sprites[i].image = sprites2[23];
          sprites[i].setFlip(i & 1);
          // A random percentage scaled to the 320x240 screen, so x lies in 0 to 316.
          particleX[i] = randomRange(0, 100) * 320 / 100;
          mapTemp[i] = randomRange(0, 100) * 240 / 100;
          buffer[i] = (byte) randomRange(3, 10);
          fileBytes[i] = (byte) randomRange(-4, 4);
        } else {
          particleX[i] = i * 8;
          mapTemp[i] = randomRange(0, 100) * 240 / 100;
          buffer[i] = (byte) (10 + randomRange(0, 8));
          fileBytes[i] = (byte) (7 + randomRange(0, 6));
        }
      }
      actorsReady = true;
    }
    // -2368549 is 0xFFDBDBDB; setColor uses only the low 24 bits.
    graphics.setColor(-2368549);
    for (int i = 0; i < actorLimit; i++) {
      mapTemp[i] += buffer[i];
      if (isSceneA()) {
        particleX[i] -= fileBytes[i];
      } else if (bulletX > 0) {
        particleX[i] += fileBytes[i] < 0 ? -fileBytes[i] : fileBytes[i];
      } else {
        particleX[i] -= fileBytes[i] < 0 ? -fileBytes[i] : fileBytes[i];
      }
      // Positions wrap into 0..320 by 0..240; in scene A a particle that wraps gets a new speed
      // and flip.
      boolean wrap = false;
      while (mapTemp[i] < 0) {
        wrap = true;
        mapTemp[i] += 240;
      }
      while (mapTemp[i] > 240) {
        wrap = true;
        mapTemp[i] -= 240;
      }
      while (particleX[i] > 320) {
        wrap = true;
        particleX[i] -= 320;
      }
      while (particleX[i] < 0) {
        wrap = true;
        particleX[i] += 320;
      }
      if (isSceneA()) {
        if (wrap) {
          buffer[i] = (byte) randomRange(3, 10);
          fileBytes[i] = (byte) randomRange(-4, 4);
          sprites[i].setFlip(fileBytes[i] & 1);
        }
        sprites[i].draw(particleX[i], mapTemp[i], 0);
      } else {
        if (bulletX > 0) {
          graphics.drawLine(particleX[i], mapTemp[i], particleX[i] + 7, mapTemp[i] + 13);
        } else {
          graphics.drawLine(particleX[i], mapTemp[i], particleX[i] - 7, mapTemp[i] + 13);
        }
      }
    }
  }

  static final boolean isSceneA() {
    if (currentType == 2 || currentType == 3) {
      return true;
    }
    return false;
  }

  static final boolean isSceneB() {
    if (currentType == 5 || currentType == 6 || currentType == 7) {
      return true;
    } else {
      return false;
    }
  }

  static final void startShake() {
    dirty2 = true;
  }

  static final void updateShake() {
    if (!dirty2)
      return;

    inputReady = true;

    // bulletX counts toward zero by one each frame; at zero it is redrawn as 300 to 499 with a
    // random sign, so the direction holds for at least 300 frames.
    if (bulletX > 0) {
      bulletX--;
    } else if (bulletX < 0) {
      bulletX++;
    }
    while (bulletX == 0) {
      bulletX = GameCanvas.randomRange(300, 500);
      if (GameCanvas.nextRandom() < 0) {
        bulletX = -bulletX;
      }
    }
    if (effectX == null) {
      effectX = new int[10];
      effectY = new int[10];
      effectFrame = new int[10];
      for (int i = 0; i < 10; i++) {
        effectX[i] = -1;
        effectY[i] = -1;
        effectFrame[i] = 0;
      }
    }
    if (inputReady) {
      // About one frame in 31 tries to use a free slot; -1 marks a free slot.
      if (GameCanvas.nextRandom() % 31 == 0) {
        int idx = randomRange(0, 9);
        if (effectX[idx] == -1) {
          if (bulletX > 0) {
            // New effects start 320 to 639 pixels upwind of the camera.
            effectX[idx] = -(Math.abs(GameCanvas.nextRandom() % 320) + 320);
          } else {
            effectX[idx] = (Math.abs(GameCanvas.nextRandom() % 320) + 320);
          }
          effectX[idx] += cameraOffsetX;
          effectY[idx] = GameCanvas.randomRange(180, 240);
          effectFrame[idx] = frameIds[(Math.abs(GameCanvas.nextRandom() % frameIds.length))];
        }
      }
    }
    for (int i = 0; i < 10; i++) {
      if (effectY[i] != -1) {
        if (inputReady) {
          if (bulletX > 0) {
            effectX[i] += 2;
          } else {
            effectX[i] -= 2;
          }
        }
        // Effects move 2 pixels a frame downwind and are freed once they pass 640 pixels beyond
        // the camera.
        if ((bulletX > 0 && effectX[i] - cameraOffsetX > 640) ||
            (bulletX < 0 && effectX[i] - cameraOffsetX < -640)) {
          effectX[i] = -1;
          effectY[i] = -1;
        } else {
          sprites2[20 + 4].draw(graphics, effectFrame[i], 0, effectX[i] - cameraOffsetX, effectY[i], 0);
        }
      }
    }
  }

  public final String getStringEntry(int idx) {
    return mimeTypes[idx];
  }

  public final int getFlag(int idx) {
    return flagTable[idx];
  }

  static final void initEffects() {
    audioPlayer = new SoundPlayer(instance);
    try {
      audioPlayer.init(25);
    } catch (Exception e) {
    }
  }

  static final void playEffect(int channel, int sound) {
    // No sound plays until fadeDone is set; ids outside 0 to 24 are ignored.
    if (!fadeDone) {
      return;
    } else {
      if (sound >= 0 && sound < 25) {
        audioPlayer.queuePlay(channel, sound, spriteSpecs[sound][1], spriteSpecs[sound][2], spriteSpecs[sound][3]);
      }
    }
  }

  static final void playHit(int sound) {
    playEffect(1, sound);
  }

  static final void playJump(int sound) {
    playEffect(0, sound);
  }

}
