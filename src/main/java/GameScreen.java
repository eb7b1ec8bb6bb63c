import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
  public static int[] crcTable;
  public static int crc;
  public static int idx;
  public static int pngLength;
  public static boolean hasAlpha;
  public static final byte[] IHDR_TYPE = "IHDR".getBytes();
  public static final byte[] PLTE_TYPE = "PLTE".getBytes();
  public static final byte[] tRNS_TYPE = "tRNS".getBytes();
  public static final byte[] IEND_TYPE = "IEND".getBytes();
  public static final byte[] IDAT_TYPE = "IDAT".getBytes();
  public static short[][] palettes;
  public static boolean palettesLoaded = false;
  /**
   * Holds one chunk body. Block sizes in initImage are capped so header plus data stay within
   * these 4096 bytes.
   */
  public static byte[] chunkData = new byte[4096];
  public static byte[] imageData = new byte[18749];
  public static int imageFormat;
  public static boolean imageRotated;
  public static int imageWidth;
  public static int imageHeight;
  public static byte[] pixelCopy = new byte[18749];
  public static int pixelOffset;
  public static Image[] sprites = new Image[423];
  public static int[] spriteTransforms = new int[423];
  public static int pixelDataOffset;
  public static boolean[] groupFlags;
  public static int loadCounter;
  public static byte[][] midi;
  public static PlayerListener playerListener = new PlayerListener() {
    public final void playerUpdate(Player player, String event, Object eventData) {}
  };
  public static Player player;
  public static VolumeControl volumeControl;
  public static boolean soundPlaying = false;
  /**
   * MIDP constants: face 64 is proportional and 0 is system; style 1 is bold and 0 is plain; size
   * 8 is small, 16 is large and 0 is medium.
   */
  public static Font smallBoldFont = Font.getFont(64, 1, 8);
  public static Font plainFont = Font.getFont(64, 0, 0);
  public static Font boldFont = Font.getFont(64, 1, 16);
  public static Font smallSystemFont = Font.getFont(0, 0, 8);
  public static int fontIndex;
  public static int lastFontIndex = -1;
  public static int lastColor = -1;
  public static Graphics offscreenGraphics = null;
  public static int clipX = 0;
  public static int clipY = 0;
  public static int screenWidth = 220;
  public static int screenHeight = 176;
  public static int viewX;
  public static int viewY;
  public static int viewWidth;
  public static int viewHeight;
  public static boolean paused;
  public static int keyState;
  public static boolean keyHeld;
  public static int keyCode;
  public static int lastKey;
  public static int pointerX;
  public static int pointerY;
  public static int repeatCount;
  public static int[] softKeys = new int[4];
  public static byte[] saveData;
  public static byte[] levelData;
  public static short[] resourceIndex;
  public static int[] drawOrder;
  public static boolean needsRepaint;
  public static boolean running;
  public static byte gameMode;
  public static boolean loaded;
  public static int frameTime;
  public static DataInputStream resourceStream;
  public static String[] texts = new String[319];
  public static int[] keyQueue = new int[20];
  public static boolean[] itemFlags = new boolean[110];
  public static boolean[] eventFlags = new boolean[20];
  public static int currentStage = 0;
  public static boolean isDirty;
  public static Graphics graphics;
  public static boolean autoKeyDisabled = false;
  public static boolean autoKeyOnHide;
  public static ByteArrayOutputStream byteOutput;
  public static DataOutputStream dataOutput;
  public static ByteArrayInputStream byteInput;
  public static DataInputStream dataInput;
  public static boolean gameActive;
  public static boolean isDownHeld;
  public static boolean musicOn;
  public static boolean soundOn;
  public static boolean vibrationOn;
  public static boolean hasRewardFlag;
  public static GameMidlet midlet;
  public static Thread gameThread;
  public static GameScreen instance;
  public static int sleepTime;
  public static Object lock = new Object();
  public static boolean quitRequested;
  public static boolean pauseRequested;
  public static boolean resumeRequested;
  public static boolean menuOpen;
  public static boolean dialogOpen;
  public static boolean confirmOpen;
  public static int dialogId;
  public static String dialogText;
  public static int[] counters = new int[5];
  public static int[] flags = new int[5];
  public static int[] menuItems = new int[8];
  public static int cursor;
  public static int enemyCount;
  public static int frameTick;
  public static int highlightY;
  public static int pauseTimer;
  public static int dragOffset;
  public static int cameraX;
  public static int cameraY;
  public static int animationTick;
  public static int boardWidth;
  public static int boardX;
  public static int baseY;
  public static int fontType;
  public static int[] menuValues;
  public static String[] menuLabels;
  public static int hudWidth;
  public static int pageCount;
  public static int dialogX;
  public static int dialogY;
  public static int[] entryIds = new int[150];
  public static String[] entryTitles = new String[150];
  public static String[] entryTexts = new String[150];
  public static boolean textWrapped;
  public static int textX;
  public static int textY;
  public static int textWidth;
  public static int textHeight;
  public static int lineCount;
  public static int lineHeight;
  public static int scrollOffset;
  public static int scrollMax;
  public static int pageIndex;
  public static int selectedLine;
  public static int firstLine;
  public static int visibleLines;
  public static int textColor;
  public static String currentText;
  public static String enteredName;
  public static boolean isAssetsLoaded;
  public static int loadProgress;
  public static int loadTotal;
  public static int loadStep;
  public static int loadTimer;
  public static byte[] decodeBuffer;
  public static byte[] levelBytes;
  public static boolean isGameOver;
  public static boolean isRoundOver;
  public static Random random;
  public static int[] particles;
  public static int particleCount;
  public static String playerName;
  public static int popupIndex;
  public static int[] popupQueue;
  public static int sceneHeight;
  public static int anchorY;
  public static int dayOffset;
  public static int nightOffset;
  public static int betAmount;
  public static int lastX;
  public static int lastY;
  public static int menuState;
  public static int pendingAction;
  public static int animFrame;
  public static int selectionIndex;
  public static int cursorColumn;
  public static int cursorRow;
  public static int cursorTick;
  public static byte[] mapData;
  public static int mapWidth;
  public static int mapHeight;
  public static int mapX;
  public static int mapY;
  public static boolean mapLoaded;
  public static int tileWidth;
  public static int tileHeight;
  public static int tileCols;
  public static int tileRows;
  public static boolean scrolling;
  public static int playerX;
  public static int playerY;
  public static int playerDx;
  public static int playerDy;
  public static int playerState;
  public static int playerFrame;
  public static int playerLives;
  public static int playerScore;
  public static boolean playerHit;
  public static int hitTimer;
  public static short[] frameData;
  public static int frameCount;
  public static int[] objectX;
  public static int[] objectY;
  public static short[] objectTypes;
  public static boolean[] objectActive;
  public static int[] objectStates;
  public static int objectCount;
  public static int activeCount;
  public static int spawnTimer;
  public static int spawnDelay;
  public static int[] enemyX;
  public static int[] enemyY;
  public static int[] enemyDx;
  public static int[] enemyDy;
  public static int[] enemyType;
  public static int[] enemyState;
  public static int[] enemyTimer;
  public static int[] enemyFrame;
  public static int[] enemyHealth;
  public static int[] bulletX;
  public static int[] bulletY;
  public static int[] bulletDx;
  public static int[] bulletDy;
  public static int[] bulletType;
  public static int[] effectX;
  public static int[] effectY;
  public static int[] effectType;
  public static int[] effectTimer;
  public static int[] effectFrame;
  public static boolean waveActive;
  public static int waveNumber;
  public static int waveTimer;
  public static int waveCount;
  public static int killCount;
  public static int comboCount;
  public static boolean comboActive;
  public static int comboTimer;
  public static int bonusTotal;
  public static int bonusTimer;
  public static int scoreDisplay;
  public static int highScore;
  public static int[] starX;
  public static int[] starY;
  public static int[] starSpeed;
  public static int[] debrisX;
  public static int[] debrisY;
  public static int[] debrisDx;
  public static int[] debrisDy;
  public static short[] starColors;
  public static int starCount;
  public static int debrisCount;
  public static int[] pathX;
  public static int[] pathY;
  public static int pathLength;
  public static int pathIndex;
  public static int pathTimer;
  public static int pathStep;
  public static boolean shieldOn;
  public static boolean turboOn;
  public static int shieldTimer;
  public static int turboTimer;
  public static int energy;
  public static int maxEnergy;
  public static int fuel;
  public static int maxFuel;
  public static int ammo;
  public static int maxAmmo;
  public static int weaponLevel;
  public static int weaponType;
  public static int fireTimer;
  public static int fireDelay;
  public static int reloadTimer;
  public static int targetX;
  public static int targetY;
  public static int targetIndex;
  public static int lockTimer;
  public static int aimX;
  public static int aimY;
  public static int aimSpeed;
  public static boolean targetLocked;
  public static boolean autoFire;
  public static boolean firePressed;
  public static int stageNumber;
  public static int stageTimer;
  public static int stageGoal;
  public static boolean stageCleared;
  public static int timeLeft;
  public static int timeBonus;
  public static int distance;
  public static int speed;
  public static int maxSpeed;
  public static int acceleration;
  public static int scrollSpeed;
  public static int scrollX;
  public static int scrollY;
  public static int backgroundY;
  public static boolean shaking;
  public static int shakeTimer;
  public static int shakeX;
  public static int shakeY;
  public static int flashTimer;
  public static boolean flashOn;
  public static int[] colorTable;
  public static int fadeStart;
  public static int fadeMid;
  public static int fadeEnd;
  public static int fadeColorA;
  public static int fadeColorB;
  public static int fadeTargetB;
  public static int fadeStep;
  public static short[] gradientColors;
  public static boolean fading;
  public static int messageX;
  public static int messageY;
  public static int messageTimer;
  public static int messageColor;
  public static int messageId;
  public static int tutorialStep;
  public static int tutorialTimer;
  public static int hintTimer;
  public static int nextHintTick;
  public static int hintIndex;
  public static boolean hintShown;
  public static int statusTimer;
  public static String statusText;
  public static boolean statusVisible;
  public static int remainingMoney;
  public static int checkpointX;
  public static int checkpointY;
  public static boolean allDone;
  public static int difficultyLevel;
  public static int selectedSlot;
  public static int tickCounter;
  public static int accentColorA;
  public static int accentColorB;

  /**
   * The table is for the reflected CRC-32 polynomial used by PNG.
   */
  private static void initCrcTable() {
    crcTable = new int[256];
    for (int j = 0; j < 256; j++) {
      int c = j;
      for (int k = 0; k < 8; k++) {
        if ((c & 0x1) != 0)
          c = 0xEDB88320 ^ (c >>> 1);
        else {
          c >>>= 1;
        }
      }
      crcTable[j] = c;
    }
  }

  /**
   * Folds len bytes into the static crc, which callers must reset first. The table is built on
   * first use.
   */
  private static void updateCrc(byte[] b, int len) {
    if (crcTable == null) {
      initCrcTable();
    }
    for (int i = 0; i < len; i++) {
      // Masking with 0xFF turns the signed byte into a table index 0..255.
      crc = crcTable[(crc ^ b[i]) & 0xFF] ^ (crc >>> 8);
    }
  }

  private static void writeInt(int offset, int i) {
    chunkData[offset] = (byte) (i >>> 24);
    chunkData[offset + 1] = (byte) ((i >>> 16) & 0xFF);
    chunkData[offset + 2] = (byte) ((i >>> 8) & 0xFF);
    chunkData[offset + 3] = (byte) (i & 0xFF);
  }

  private static void appendBytes(byte[] b, int len) {
    // idx is the shared write position in imageData; i advances inside the body.
    for (int i = 0; i < len; idx++) {
      imageData[idx] = b[i++];
    }
  }

  private static void appendInt(int i) {
    imageData[idx++] = (byte) (i >>> 24);
    imageData[idx++] = (byte) (i >>> 16);
    imageData[idx++] = (byte) (i >>> 8);
    imageData[idx++] = (byte) i;
  }

  // Appends a PNG chunk of the given type, taking its data from chunkData.
  private static void writeChunk(byte[] b, int len) {
    // The CRC starts at all ones and is inverted at the end. It covers type and data but not the
    // length field, as PNG requires.
    crc = 0xFFFFFFFF;

    appendInt(len);
    appendBytes(b, 4);
    appendBytes(chunkData, len);

    updateCrc(b, 4);
    updateCrc(chunkData, len);

    appendInt(~crc);
  }

  // Encodes the raw pixels at offset as a PNG file at the start of imageData
  // (stored deflate blocks); returns the offset after the consumed pixels.
  private static int initImage(int offset) throws Exception {
    idx = 0;

    appendBytes(new byte[] {
                  (byte)0x89,
                  'P',
                  'N',
                  'G',
                  '\r',
                  '\n',
                  (byte)0x1a,
                  '\n',
                }, 8);

    // A rotated copy swaps the PNG's width and height, while imageWidth and imageHeight keep the
    // source size.
    int w_ = imageRotated ? imageHeight : imageWidth;
    int h_ = imageRotated ? imageWidth : imageHeight;
    int format = imageFormat;

    writeInt(0, w_);
    writeInt(4, h_);

    // Bit depth 8, colour type 6 (RGBA) for format 255, otherwise 3 (indexed through
    // palettes[format]). Compression, filter and interlace are all 0.
    chunkData[8] = 8;
    hasAlpha = (format == 255);
    chunkData[9] = (byte) (hasAlpha ? 6 : 3);

    chunkData[10] = 0;
    chunkData[11] = 0;

    chunkData[12] = 0;
    writeChunk(IHDR_TYPE, 13);

    if (format != 255) {
      // RGB565 palette entries expanded to RGB888
      for (int pal = 1; pal < palettes[format].length; pal++) {
        short s;

        int r = ((s = palettes[format][pal]) >> 11) & 0x1F;
        // The top bits are repeated into the low ones: a 5-bit 31 becomes (31 << 3) + (31 >> 2) =
        // 255, and 16 becomes 132. Index 0 is skipped, so its colour bytes are left over from the
        // IHDR width.
        chunkData[pal * 3] = (byte) ((r << 3) + (r >> 2));

        int g = (s >> 5) & 0x3F;
        chunkData[pal * 3 + 1] = (byte) ((g << 2) + (g >> 4));

        int b = s & 0x1F;
        chunkData[pal * 3 + 2] = (byte) ((b << 3) + (b >> 2));
      }

      writeChunk(PLTE_TYPE, palettes[format].length * 3 + 3);
      // The single alpha byte is chunkData[0], still the top byte of the width and always 0 for an
      // unsigned-short width. So palette index 0 is fully transparent and the other indices stay
      // opaque.
      writeChunk(tRNS_TYPE, 1);
    }

    pixelDataOffset = offset - pixelOffset;

    // zlib header
    chunkData[0] = 120;
    // This is 0xDA as a signed byte. 0x78DA = 30938 = 31 * 998, which passes the zlib header
    // check. The header goes out as its own IDAT chunk, since decoders join all IDAT data.
    chunkData[1] = -38;

    writeChunk(IDAT_TYPE, 2);

    // Adler-32 sums
    int sumA = 1;
    int sumB = 0;

    // One filter byte precedes each row, so a 10x4 image has (10 + 1) * 4 = 44 positions to send.
    // For RGBA this counts positions, not bytes.
    int as = (w_ + 1) * h_;

    int j = 0;
    // A do-while, so a zero-height image still emits one empty final stored block.
    do {
      int k = as;

      // For RGBA, k counts row positions, each emitting either 4 pixel bytes or one filter byte,
      // so 1015 positions fill at most 4060 bytes. With the 5-byte block header that fits in the
      // 4096-byte chunkData, as do 4087 + 5 palette bytes.
      if ((format == 255) && k > 1015)
        k = 1015;
      else if (k > 4087)
        k = 4087;

      as -= k;

      if (format == 255) {
        int index = 0;
        for (int bk = 0; bk < k; index++) {
          // byte1 stays 0 at a row start, so that position writes filter type 0 (None); elsewhere
          // it carries the fourth source byte.
          int byte1 = 0;

          // the first byte of each row is the filter type
          if ((j % (w_ + 1)) != 0) {
            int byte2 = imageData[offset++];
            int byte3 = imageData[offset++];
            int byte4 = imageData[offset++];
            byte1 = imageData[offset++];

            if (byte1 < 0) byte1 += 256;

            if (byte4 < 0) byte4 += 256;

            if (byte3 < 0) byte3 += 256;

            if (byte2 < 0) byte2 += 256;

            // Source pixels are stored B, G, R, A and PNG colour type 6 wants R, G, B, A, so the
            // first three bytes go out reversed.
            chunkData[index + 5] = (byte) byte4;
            sumA += byte4;
            sumB += sumA;
            sumA %= 65521;
            sumB %= 65521;
            index++;

            chunkData[index + 5] = (byte) byte3;
            sumA += byte3;
            sumB += sumA;
            sumA %= 65521;
            sumB %= 65521;
            index++;

            chunkData[index + 5] = (byte) byte2;
            sumA += byte2;
            sumB += sumA;
            sumA %= 65521;
            sumB %= 65521;
            index++;
          }
          j++;
          bk++;

          chunkData[index + 5] = (byte) byte1;
          if (byte1 < 0) byte1 += 256;
          sumA += byte1;
          sumB += sumA;
          sumA %= 65521;
          sumB %= 65521;
        }
        // From here k is the number of bytes actually staged, which is what the block header must
        // carry.
        k = index;
      }
      else {
        for (int bk = 0; bk < k; bk++) {
          int c = 0;
          if (j % (w_ + 1) != 0) {
            c = imageData[offset++];
          }
          j++;
          chunkData[bk + 5] = (byte) c;
          if (c < 0)
            c &= 0xFF;
          sumA += c;
          sumB += sumA;
          sumA %= 65521;
          sumB %= 65521;
        }

      }

      // stored block header: final flag, length and its complement
      if (as == 0) {
        chunkData[0] = 1;
      } else
        chunkData[0] = 0;

      // LEN and NLEN are little-endian, unlike PNG integers. For example, k = 4087 gives F7 0F and
      // NLEN 08 F0.
      chunkData[1] = (byte) (k & 0xFF);
      chunkData[2] = (byte) (k >>> 8 & 0xFF);

      chunkData[3] = (byte) (0xFFFF - k & 0xFF);
      chunkData[4] = (byte) (0xFFFF - k >>> 8 & 0xFF);

      writeChunk(IDAT_TYPE, k + 5);
    } while (as > 0);

    // The Adler-32 of the uncompressed filtered bytes is written big-endian, as zlib requires, and
    // sent as a separate 4-byte IDAT.
    writeInt(0, (sumB << 16) + sumA);

    writeChunk(IDAT_TYPE, 4);

    writeChunk(IEND_TYPE, 0);

    pngLength = idx;
    return offset;
  }

  private static void initResources() {
    if (palettesLoaded)
      return;
    try {
      openStream("p", 0L);

      int count = resourceStream.readByte();
      if (count < 0) count += 256;

      palettes = new short[count][];
      for (int i = 0; i < count; i++) {
        int colors = resourceStream.readByte();
        if (colors < 0) colors += 256;

        palettes[i] = new short[colors];
        // Entry 0 is not stored in the stream and stays 0, so a palette of count colours reads
        // count - 1 shorts.
        for (int j = 1; j < colors; j++) {
          palettes[i][j] = resourceStream.readShort();
        }
      }
      // This is set only after every palette is read, so a failed read is retried on the next
      // call.
      palettesLoaded = true;
    } catch (Exception e) {
    }
  }

  private static Image createImage(byte[] png, int i, int ss) {
    return Image.createImage(png, i, ss);
  }

  /**
   * Records offset as pixelOffset, the place later transforms write back to.
   */
  private static void copyPixelsDown(int offset, int pos) {
    pixelOffset = offset;
    for (int i = 0; i < pos; i++)
      pixelCopy[i] = imageData[i + offset];
  }

  // Writes the saved pixels back mirrored horizontally and/or vertically.
  private static void copyPixels(boolean flipX, boolean flipY) {
    imageRotated = false;

    int flip = 1;
    int j = 0;

    int i = pixelOffset + pixelDataOffset;
    int srcPos = pixelDataOffset;

    if (flipX) {
      flip = -1;
      // With a width of 3 and mirroring only in X, writes go 2, 1, 0 and leave i at -1; j = 6 then
      // moves it to 5, the last pixel of row two. With alpha every step is scaled by 4.
      i += (hasAlpha ? (imageWidth - 1) * 4 : (imageWidth - 1));
      if (!flipY) j = imageWidth * 2;
    }

    if (flipY) {
      i += (hasAlpha ? imageWidth * (imageHeight - 1) * 4 : imageWidth * (imageHeight - 1));
      if (!flipX)
        j = -imageWidth * 2;
    }

    for (int r = 0; r < imageHeight; r++) {
      for (int c = 0; c < imageWidth; c++) {
        imageData[i] = pixelCopy[srcPos];

        if (hasAlpha) {
          imageData[i + 1] = pixelCopy[srcPos + 1];
          imageData[i + 2] = pixelCopy[srcPos + 2];
          imageData[i + 3] = pixelCopy[srcPos + 3];

          i += flip * 4;

          srcPos += 4;
        } else {
          i += flip;
          srcPos++;
        }

      }
      i += (hasAlpha ? j * 4 : j);
    }
  }

  // Writes the saved pixels back transposed (rotated), optionally mirrored.
  private static void copyPixelsRotated(boolean flipX, boolean flipY) {
    imageRotated = true;
    imageData[pixelOffset] = pixelCopy[2];
    imageData[pixelOffset + 1] = pixelCopy[3];
    imageData[pixelOffset + 2] = pixelCopy[0];
    imageData[pixelOffset + 3] = pixelCopy[1];
    // Destination rows are imageHeight wide, so each source pixel steps one destination row down,
    // and source (r, c) lands at c * imageHeight + r. With no flips and w=2, h=3, writes go 0, 3,
    // then 1, 4, then 2, 5, with j = -5 moving i from 6 back to 1.
    int flip = imageHeight;
    int j = -imageWidth * imageHeight + 1;

    int i = pixelOffset + pixelDataOffset;
    int srcPos = pixelDataOffset;
    if (flipX && flipY) {
      flip = -imageHeight;
      j = imageHeight * imageWidth - 1;
      i += hasAlpha ? (imageWidth * imageHeight - 1) * 4 : imageWidth * imageHeight - 1;
    } else if (flipX) {
      j = -imageHeight * imageWidth - 1;
      i += hasAlpha ? (imageHeight - 1) * 4 : imageHeight - 1;
    } else if (flipY) {
      j = imageHeight * imageWidth + 1;
      flip = -imageHeight;
      i += hasAlpha ? imageHeight * (imageWidth - 1) * 4 : imageHeight * (imageWidth - 1);
    }

    for (int r = 0; r < imageHeight; r++) {
      for (int c = 0; c < imageWidth; c++) {
        imageData[i] = pixelCopy[srcPos];

        if (hasAlpha) {
          imageData[i + 1] = pixelCopy[srcPos + 1];
          imageData[i + 2] = pixelCopy[srcPos + 2];
          imageData[i + 3] = pixelCopy[srcPos + 3];

          i += flip * 4;
          srcPos += 4;
        } else {
          i += flip;
          srcPos++;
        }

      }
      i += (hasAlpha ? j * 4 : j);
    }
  }

  private static void applyTransform(int trans) throws Exception {
    for (int i = 0; i < pixelDataOffset; i++) {
      imageData[i + pixelOffset] = pixelCopy[i];
    }

    // Codes 2, 4 and 5 only mirror; codes 1, 3, 6 and 7 transpose and so swap width and height.
    switch (trans) {
      case 1:
        copyPixelsRotated(true, false);
        break;
      case 2:
        copyPixels(true, true);
        break;
      case 3:
        copyPixelsRotated(false, true);
        break;
      case 4:
        copyPixels(true, false);
        break;
      case 5:
        copyPixels(false, true);
        break;
      case 6:
        copyPixelsRotated(false, false);
        break;
      case 7:
        copyPixelsRotated(true, true);
        break;
      default:
        break;
    }

    initImage(pixelOffset);
  }

  // Transformed copies follow the base sprite; their list ends with 15.
  private static int spriteIndex(int i, int trans) {
    int offset = resourceIndex[46 + i];

    if (trans != 0) {
      int current;
      do {
        // A match at k returns k + 1, the slot holding that copy. Scanning also stops at the 15
        // marker.
        if ((current = spriteTransforms[offset]) == 15) {
          return offset;
        }
        offset++;
      } while (current != trans);
      return offset;
    }

    return offset;
  }

  private static int spriteHeight(int i) {
    int offset = spriteIndex(i, 0);
    return sprites[offset].getHeight();
  }

  private static int spriteWidth(int i) {
    int offset = spriteIndex(i, 0);
    return sprites[offset].getWidth();
  }

  private static void loadSprites(int i) {
    int offset = resourceIndex[37 + i];

    initResources();

    // The group counts as loaded once its first slot is filled. Slots for group i run from
    // resourceIndex[37 + i] up to resourceIndex[38 + i], and unloadSprites clears them so a later
    // call reads again.
    if (sprites[offset] != null) {
      return;
    }
    try {
      openStream("g" + i, 0L);

      for (; offset < resourceIndex[37 + (i + 1)]; offset = format(offset)) {
        updateLoading(2, offset);
      }
      closeStream();
    } catch (Exception e) {
    }
  }

  private static void unloadSprites(int i) {
    for (int offset = resourceIndex[37 + i]; offset < resourceIndex[37 + (i + 1)]; offset++)
      sprites[offset] = null;
  }

  // Reads one sprite and its transformed copies; returns the next free slot.
  private static int format(int offset) {
    try {
      imageWidth = resourceStream.readUnsignedShort();
      imageHeight = resourceStream.readUnsignedShort();
      imageFormat = resourceStream.readUnsignedByte();

      int length = (imageFormat == 255 ? imageWidth * 4 : imageWidth) * imageHeight;
      int start;
      // Raw pixels are read into the tail of imageData while the PNG is built from index 0 of the
      // same array, so the read offset must stay ahead of idx. For example, 16x16 RGBA gives
      // length 1024 and start 17724.
      readBlock(start = 18749 - length - 1, length, imageData);
      imageRotated = false;
      // pixelCopy keeps the untouched pixels, because writing the PNG into imageData can overwrite
      // them. Every transformed copy is rebuilt from this copy.
      copyPixelsDown(start, length);

      initImage(start);

      sprites[offset] = createImage(imageData, 0, pngLength);

      byte v = resourceStream.readByte();

      // Only the low 4 bits give the number of transformed copies, 0..15.
      int size = (v &= 0xF);
      if (size > 0) {
        int[] transforms = new int[size];

        for (int i = 0; i < size; i++) {
          transforms[i] = resourceStream.readByte();
        }

        // Copy i goes to sprites[offset + 1] while its code is stored in spriteTransforms[offset],
        // one slot behind the image. The 15 marker follows the last code, and a sprite with no
        // copies gets no marker.
        for (int i = 0; i < size; i++, offset++) {
          int trans = transforms[i];
          applyTransform(trans);
          sprites[offset + 1] = createImage(imageData, 0, pngLength);
          spriteTransforms[offset] = trans;
        }

        spriteTransforms[offset] = 15;
      }

    } catch (Exception e) {
    }

    // This is the slot after the base and its copies: base 40 with 3 copies returns 44.
    return offset + 1;
  }

  private static void drawSprite(int i, int x, int y, int anchor, int trans) {
    int width = spriteWidth(i);
    int height = spriteHeight(i);

    // These are the codes applyTransform builds with copyPixelsRotated, so the image's width and
    // height are swapped and the anchor must use the swapped size.
    if (trans == 1 || trans == 3 || trans == 6 || trans == 7) {
      int tmp = width;
      width = height;
      height = tmp;
    }

    int drawX = x - anchorOffsetX(anchor, width);
    int drawY = y - anchorOffsetY(anchor, height);

    int offset = spriteIndex(i, trans);
    // Anchor 0 means TOP | LEFT in MIDP. The anchor offset has already been applied to drawX and
    // drawY.
    graphics.drawImage(sprites[offset], drawX, drawY, 0);
  }
}
