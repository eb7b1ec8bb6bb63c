import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
  public static int[] crcTable;
  public static int crc;
  public static int pngWritePos;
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
   * Holds one chunk body. Block sizes in encodePng are capped so header plus data stay within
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
  public static Player player;
  public static boolean soundPlaying = false;
  public static Font smallSystemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static int fontIndex;
  public static int lastColor = -1;
  public static Graphics offscreenGraphics = null;
  public static int screenWidth = 220;
  public static int viewWidth;
  public static int viewHeight;
  public static int keyState;
  public static int keyCode;
  public static int lastKey;
  public static int pointerX;
  public static int pointerY;
  public static int repeatCount;
  public static int[] softKeys = new int[4];
  public static byte[] levelData;
  public static short[] resourceIndex;
  public static boolean needsRepaint;
  public static boolean running;
  public static byte gameMode;
  public static boolean loaded;
  public static int frameTime;
  public static DataInputStream resourceStream;
  public static String[] texts = new String[319];
  public static boolean[] itemFlags = new boolean[110];
  public static boolean[] eventFlags = new boolean[20];
  public static Graphics graphics;
  public static ByteArrayOutputStream byteOutput;
  public static DataOutputStream dataOutput;
  public static ByteArrayInputStream byteInput;
  public static DataInputStream dataInput;
  public static boolean musicOn;
  public static boolean soundOn;
  public static boolean vibrationOn;
  public static GameHost midlet;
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
  public static int[] flags = new int[5];
  public static int[] menuItems = new int[8];
  public static int cursor;
  public static int enemyCount;
  public static int pauseTimer;
  public static int cameraX;
  public static int cameraY;
  public static String[] menuLabels;
  public static int hudWidth;
  public static int dialogY;
  public static int[] entryIds = new int[150];
  public static String[] entryTitles = new String[150];
  public static String[] entryTexts = new String[150];
  public static boolean textWrapped;
  public static int textX;
  public static int textY;
  public static int textHeight;
  public static int lineHeight;
  public static int scrollMax;
  public static int pageIndex;
  public static int selectedLine;
  public static int firstLine;
  public static int visibleLines;
  public static int loadProgress;
  public static int loadTotal;
  public static int loadStep;
  public static int loadTimer;
  public static byte[] levelBytes;
  public static boolean isGameOver;
  public static int particleCount;
  public static int[] popupQueue;
  public static int dayOffset;
  public static int nightOffset;
  public static int betAmount;
  public static int lastX;
  public static int lastY;
  public static int menuState;
  public static int pendingAction;
  public static int selectionIndex;
  public static int cursorTick;
  public static byte[] mapData;
  public static int mapWidth;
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
  public static int fadeStep;
  public static short[] gradientColors;
  public static boolean fading;
  public static int messageX;
  public static int messageY;
  public static int messageTimer;
  public static int messageColor;
  public static int messageId;
  public static int tutorialTimer;
  public static int hintTimer;
  public static boolean hintShown;
  public static int statusTimer;
  public static boolean statusVisible;
  public static int remainingMoney;
  public static int checkpointX;
  public static int checkpointY;
  public static int difficultyLevel;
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
    // pngWritePos is the shared write position in imageData; i advances inside the body.
    for (int i = 0; i < len; pngWritePos++) {
      imageData[pngWritePos] = b[i++];
    }
  }

  private static void appendInt(int i) {
    imageData[pngWritePos++] = (byte) (i >>> 24);
    imageData[pngWritePos++] = (byte) (i >>> 16);
    imageData[pngWritePos++] = (byte) (i >>> 8);
    imageData[pngWritePos++] = (byte) i;
  }

  // Appends a PNG chunk of the given type, taking its data from chunkData.
  private static void writeChunk(byte[] chunkType, int len) {
    // The CRC starts at all ones and is inverted at the end. It covers type and data but not the
    // length field, as PNG requires.
    crc = 0xFFFFFFFF;

    appendInt(len);
    appendBytes(chunkType, 4);
    appendBytes(chunkData, len);

    updateCrc(chunkType, 4);
    updateCrc(chunkData, len);

    appendInt(~crc);
  }

  // Encodes the raw pixels at offset as a PNG file at the start of imageData
  // (stored deflate blocks); returns the offset after the consumed pixels.
  private static int encodePng(int offset) throws Exception {
    pngWritePos = 0;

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
    int pngWidth = imageRotated ? imageHeight : imageWidth;
    int pngHeight = imageRotated ? imageWidth : imageHeight;

    writeInt(0, pngWidth);
    writeInt(4, pngHeight);

    // Bit depth 8, colour type 6 (RGBA) for imageFormat 255, otherwise 3 (indexed through
    // palettes[imageFormat]). Compression, filter and interlace are all 0.
    chunkData[8] = 8;
    hasAlpha = (imageFormat == 255);
    chunkData[9] = (byte) (hasAlpha ? 6 : 3);

    chunkData[10] = 0;
    chunkData[11] = 0;

    chunkData[12] = 0;
    writeChunk(IHDR_TYPE, 13);

    if (imageFormat != 255) {
      // RGB565 palette entries expanded to RGB888
      for (int pal = 1; pal < palettes[imageFormat].length; pal++) {
        short s;

        int r = ((s = palettes[imageFormat][pal]) >> 11) & 0x1F;
        // The top bits are repeated into the low ones: a 5-bit 31 becomes (31 << 3) + (31 >> 2) =
        // 255, and 16 becomes 132. Index 0 is skipped, so its colour bytes are left over from the
        // IHDR width.
        chunkData[pal * 3] = (byte) ((r << 3) + (r >> 2));

        int g = (s >> 5) & 0x3F;
        chunkData[pal * 3 + 1] = (byte) ((g << 2) + (g >> 4));

        int b = s & 0x1F;
        chunkData[pal * 3 + 2] = (byte) ((b << 3) + (b >> 2));
      }

      writeChunk(PLTE_TYPE, palettes[imageFormat].length * 3 + 3);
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
    int positionsLeft = (pngWidth + 1) * pngHeight;

    int scanPosition = 0;
    // A do-while, so a zero-height image still emits one empty final stored block.
    do {
      int blockSize = positionsLeft;

      // For RGBA, blockSize counts row positions, each emitting either 4 pixel bytes or one
      // filter byte, so 1015 positions fill at most 4060 bytes. With the 5-byte block header that
      // fits in the 4096-byte chunkData, as do 4087 + 5 palette bytes.
      if ((imageFormat == 255) && blockSize > 1015)
        blockSize = 1015;
      else if (blockSize > 4087)
        blockSize = 4087;

      positionsLeft -= blockSize;

      if (imageFormat == 255) {
        int stagedBytes = 0;
        for (int bk = 0; bk < blockSize; stagedBytes++) {
          // pixelAlpha stays 0 at a row start, so that position writes filter type 0 (None);
          // elsewhere it carries the fourth source byte.
          int pixelAlpha = 0;

          // the first byte of each row is the filter type
          if ((scanPosition % (pngWidth + 1)) != 0) {
            int pixelBlue = imageData[offset++];
            int pixelGreen = imageData[offset++];
            int pixelRed = imageData[offset++];
            pixelAlpha = imageData[offset++];

            if (pixelAlpha < 0) pixelAlpha += 256;

            if (pixelRed < 0) pixelRed += 256;

            if (pixelGreen < 0) pixelGreen += 256;

            if (pixelBlue < 0) pixelBlue += 256;

            // Source pixels are stored B, G, R, A and PNG colour type 6 wants R, G, B, A, so the
            // first three bytes go out reversed.
            chunkData[stagedBytes + 5] = (byte) pixelRed;
            sumA += pixelRed;
            sumB += sumA;
            sumA %= 65521;
            sumB %= 65521;
            stagedBytes++;

            chunkData[stagedBytes + 5] = (byte) pixelGreen;
            sumA += pixelGreen;
            sumB += sumA;
            sumA %= 65521;
            sumB %= 65521;
            stagedBytes++;

            chunkData[stagedBytes + 5] = (byte) pixelBlue;
            sumA += pixelBlue;
            sumB += sumA;
            sumA %= 65521;
            sumB %= 65521;
            stagedBytes++;
          }
          scanPosition++;
          bk++;

          chunkData[stagedBytes + 5] = (byte) pixelAlpha;
          if (pixelAlpha < 0) pixelAlpha += 256;
          sumA += pixelAlpha;
          sumB += sumA;
          sumA %= 65521;
          sumB %= 65521;
        }
        // From here blockSize is the number of bytes actually staged, which is what the block
        // header must carry.
        blockSize = stagedBytes;
      }
      else {
        for (int bk = 0; bk < blockSize; bk++) {
          int c = 0;
          if (scanPosition % (pngWidth + 1) != 0) {
            c = imageData[offset++];
          }
          scanPosition++;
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
      if (positionsLeft == 0) {
        chunkData[0] = 1;
      } else
        chunkData[0] = 0;

      // LEN and NLEN are little-endian, unlike PNG integers. For example, blockSize = 4087 gives
      // F7 0F and NLEN 08 F0.
      chunkData[1] = (byte) (blockSize & 0xFF);
      chunkData[2] = (byte) (blockSize >>> 8 & 0xFF);

      chunkData[3] = (byte) (0xFFFF - blockSize & 0xFF);
      chunkData[4] = (byte) (0xFFFF - blockSize >>> 8 & 0xFF);

      writeChunk(IDAT_TYPE, blockSize + 5);
    } while (positionsLeft > 0);

    // The Adler-32 of the uncompressed filtered bytes is written big-endian, as zlib requires, and
    // sent as a separate 4-byte IDAT.
    writeInt(0, (sumB << 16) + sumA);

    writeChunk(IDAT_TYPE, 4);

    writeChunk(IEND_TYPE, 0);

    pngLength = pngWritePos;
    return offset;
  }

  private static void loadPalettes() {
    if (palettesLoaded)
      return;
    try {
      openResource("p", 0L);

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

  private static Image createImage(byte[] png, int pngOffset, int pngSize) {
    return Image.createImage(png, pngOffset, pngSize);
  }

  /**
   * Records offset as pixelOffset, the place later transforms write back to.
   */
  private static void savePixels(int offset, int pixelBytes) {
    pixelOffset = offset;
    for (int i = 0; i < pixelBytes; i++)
      pixelCopy[i] = imageData[i + offset];
  }

  // Writes the saved pixels back mirrored horizontally and/or vertically.
  private static void copyPixelsMirrored(boolean flipX, boolean flipY) {
    imageRotated = false;

    int destStep = 1;
    int rowStep = 0;

    int destPos = pixelOffset + pixelDataOffset;
    int srcPos = pixelDataOffset;

    if (flipX) {
      destStep = -1;
      // With a width of 3 and mirroring only in X, writes go 2, 1, 0 and leave destPos at -1;
      // rowStep = 6 then moves it to 5, the last pixel of row two. With alpha every step is
      // scaled by 4.
      destPos += (hasAlpha ? (imageWidth - 1) * 4 : (imageWidth - 1));
      if (!flipY) rowStep = imageWidth * 2;
    }

    if (flipY) {
      destPos += (hasAlpha ? imageWidth * (imageHeight - 1) * 4 : imageWidth * (imageHeight - 1));
      if (!flipX)
        rowStep = -imageWidth * 2;
    }

    for (int r = 0; r < imageHeight; r++) {
      for (int c = 0; c < imageWidth; c++) {
        imageData[destPos] = pixelCopy[srcPos];

        if (hasAlpha) {
          imageData[destPos + 1] = pixelCopy[srcPos + 1];
          imageData[destPos + 2] = pixelCopy[srcPos + 2];
          imageData[destPos + 3] = pixelCopy[srcPos + 3];

          destPos += destStep * 4;

          srcPos += 4;
        } else {
          destPos += destStep;
          srcPos++;
        }

      }
      destPos += (hasAlpha ? rowStep * 4 : rowStep);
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
    // then 1, 4, then 2, 5, with rowStep = -5 moving destPos from 6 back to 1.
    int destStep = imageHeight;
    int rowStep = -imageWidth * imageHeight + 1;

    int destPos = pixelOffset + pixelDataOffset;
    int srcPos = pixelDataOffset;
    if (flipX && flipY) {
      destStep = -imageHeight;
      rowStep = imageHeight * imageWidth - 1;
      destPos += hasAlpha ? (imageWidth * imageHeight - 1) * 4 : imageWidth * imageHeight - 1;
    } else if (flipX) {
      rowStep = -imageHeight * imageWidth - 1;
      destPos += hasAlpha ? (imageHeight - 1) * 4 : imageHeight - 1;
    } else if (flipY) {
      rowStep = imageHeight * imageWidth + 1;
      destStep = -imageHeight;
      destPos += hasAlpha ? imageHeight * (imageWidth - 1) * 4 : imageHeight * (imageWidth - 1);
    }

    for (int r = 0; r < imageHeight; r++) {
      for (int c = 0; c < imageWidth; c++) {
        imageData[destPos] = pixelCopy[srcPos];

        if (hasAlpha) {
          imageData[destPos + 1] = pixelCopy[srcPos + 1];
          imageData[destPos + 2] = pixelCopy[srcPos + 2];
          imageData[destPos + 3] = pixelCopy[srcPos + 3];

          destPos += destStep * 4;
          srcPos += 4;
        } else {
          destPos += destStep;
          srcPos++;
        }

      }
      destPos += (hasAlpha ? rowStep * 4 : rowStep);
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
        copyPixelsMirrored(true, true);
        break;
      case 3:
        copyPixelsRotated(false, true);
        break;
      case 4:
        copyPixelsMirrored(true, false);
        break;
      case 5:
        copyPixelsMirrored(false, true);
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

    encodePng(pixelOffset);
  }

  // Transformed copies follow the base sprite; their list ends with 15.
  private static int spriteIndex(int spriteNumber, int trans) {
    int spriteSlot = resourceIndex[46 + spriteNumber];

    if (trans != 0) {
      int current;
      do {
        // A match at k returns k + 1, the slot holding that copy. Scanning also stops at the 15
        // marker.
        if ((current = spriteTransforms[spriteSlot]) == 15) {
          return spriteSlot;
        }
        spriteSlot++;
      } while (current != trans);
      return spriteSlot;
    }

    return spriteSlot;
  }

  private static int spriteHeight(int spriteNumber) {
    return sprites[spriteIndex(spriteNumber, 0)].getHeight();
  }

  private static int spriteWidth(int spriteNumber) {
    return sprites[spriteIndex(spriteNumber, 0)].getWidth();
  }

  private static void loadSprites(int spriteGroup) {
    int spriteSlot = resourceIndex[37 + spriteGroup];

    loadPalettes();

    // The group counts as loaded once its first slot is filled. Slots for group i run from
    // resourceIndex[37 + i] up to resourceIndex[38 + i], and unloadSprites clears them so a later
    // call reads again.
    if (sprites[spriteSlot] != null) {
      return;
    }
    try {
      openResource("g" + spriteGroup, 0L);

      for (; spriteSlot < resourceIndex[37 + (spriteGroup + 1)]; spriteSlot = readSprite(spriteSlot)) {
        tickLoadingScreen(2, spriteSlot);
      }
      closeResource();
    } catch (Exception e) {
    }
  }

  private static void unloadSprites(int spriteGroup) {
    for (int spriteSlot = resourceIndex[37 + spriteGroup]; spriteSlot < resourceIndex[37 + (spriteGroup + 1)]; spriteSlot++)
      sprites[spriteSlot] = null;
  }

  // Reads one sprite and its transformed copies; returns the next free slot.
  private static int readSprite(int spriteSlot) {
    try {
      imageWidth = resourceStream.readUnsignedShort();
      imageHeight = resourceStream.readUnsignedShort();
      imageFormat = resourceStream.readUnsignedByte();

      int length = (imageFormat == 255 ? imageWidth * 4 : imageWidth) * imageHeight;
      int start;
      // Raw pixels are read into the tail of imageData while the PNG is built from index 0 of the
      // same array, so the read offset must stay ahead of pngWritePos. For example, 16x16 RGBA
      // gives length 1024 and start 17724.
      readFully(start = 18749 - length - 1, length, imageData);
      imageRotated = false;
      // pixelCopy keeps the untouched pixels, because writing the PNG into imageData can overwrite
      // them. Every transformed copy is rebuilt from this copy.
      savePixels(start, length);

      encodePng(start);

      sprites[spriteSlot] = createImage(imageData, 0, pngLength);

      // Only the low 4 bits give the number of transformed copies, 0..15.
      int copyCount = resourceStream.readByte() & 0xF;
      if (copyCount > 0) {
        int[] transforms = new int[copyCount];

        for (int i = 0; i < copyCount; i++) {
          transforms[i] = resourceStream.readByte();
        }

        // Copy i goes to sprites[spriteSlot + 1] while its code is stored in
        // spriteTransforms[spriteSlot], one slot behind the image. The 15 marker follows the last
        // code, and a sprite with no copies gets no marker.
        for (int i = 0; i < copyCount; i++, spriteSlot++) {
          int trans = transforms[i];
          applyTransform(trans);
          sprites[spriteSlot + 1] = createImage(imageData, 0, pngLength);
          spriteTransforms[spriteSlot] = trans;
        }

        spriteTransforms[spriteSlot] = 15;
      }

    } catch (Exception e) {
    }

    // This is the slot after the base and its copies: base 40 with 3 copies returns 44.
    return spriteSlot + 1;
  }

  private static void drawSprite(int spriteNumber, int x, int y, int anchor, int trans) {
    int width = spriteWidth(spriteNumber);
    int height = spriteHeight(spriteNumber);

    // These are the codes applyTransform builds with copyPixelsRotated, so the image's width and
    // height are swapped and the anchor must use the swapped size.
    if (trans == 1 || trans == 3 || trans == 6 || trans == 7) {
      int tmp = width;
      width = height;
      height = tmp;
    }

    int drawX = x - anchorX(anchor, width);
    int drawY = y - anchorY(anchor, height);

    int offset = spriteIndex(spriteNumber, trans);
    // Anchor 0 means TOP | LEFT in MIDP. The anchor offset has already been applied to drawX and
    // drawY.
    graphics.drawImage(sprites[offset], drawX, drawY, 0);
  }
    public static boolean gameActive;
    public static boolean needsFullRedraw;
    public static boolean paintingLoadingScreen;
    public static int lastKeyPressTime;
    public static int frameStampCount;
    public static int averageDelta;
    public static boolean autoKeyOnHide;
    public static boolean autoKeyDisabled;

    public static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int textColor;
    public static int lastFontIndex = -1;
    public static int lastFontFrame = -1;
    public static Graphics cachedGraphics = null;
    public static boolean accumulatedTimePaused;
    public static boolean repaintRequested = false;
    public static boolean frameDone;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 220;
    public static int clipHeight = 176;
    public static int blinkToggleTime;
    public static boolean firstFrame;
    public static GameScreen instance;
    public static final byte[] ihdrType = "IHDR".getBytes();
    public static final byte[] idatChunkType = "IDAT".getBytes();
    public static int tick;
    public static int dialogAnswer;
    public static final byte[] endChunkType = "IEND".getBytes();
    public static boolean soundTablesReady = false;
    public static int[] frameStamps = new int[4];
    public static byte defaultVolume;
    public static Player musicPlayer;
    public static int currentSoundIndex;
    public static boolean[] soundGroupLoaded;
    public static byte[][] soundData;
    public static VolumeControl volumeControl;
    public static String[] labels = new String[319];
    public static boolean[] keysDown = new boolean[110];
    public static int keyQueueCount = 0;
    public static int[] keyQueue = new int[20];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static boolean appHidden;
    public static Object keyLock = new Object();
    public static byte[] saveData;
    public static boolean soundEnabled = false;
    public static int realTime;
    public static int previousClock;
    public static byte[] soundTypes;
    public static short[] menuRecords;
    public static int[] resourceOffsets;
    public static int accumulatedTime;
    public static int deltaTime;
    public static int clock;
    public static boolean blinkPhase;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String str, Object obj) {
        }
    };
    public static int clockBase;
    public static int frameNumber;
    public static byte[] inflateBuffer = new byte[4096];
    public static byte[] dataBuffer2 = new byte[18749];
    public static byte[] dataBuffer = new byte[18749];
    public static boolean keyActivity;
    public static boolean nameEntryActive;
    public static int cursorX;
    public static boolean isDirty2;
    public static boolean showLoadingBox;
    public static int loadingDots;
    public static boolean loadingInProgress;
    public static int boardSize2;

    public final void hideNotify() {
        if (autoKeyOnHide && !autoKeyDisabled) {
            // resourceIndex[17] holds a queue index, so subtracting the 50 that keyPressed adds
            // gives back a raw key code.
            instance.keyPressed(resourceIndex[17] - 50);
        }
        // Hiding stops sound, and a running game drops back to the menu.
        needsFullRedraw = true;
        stopSound();
        if (gameActive) {
            openPauseMenu();
        }
        appHidden = true;
    }

    public final void showNotify() {
        // Queued events and held flags are cleared, so keys pressed while hidden do not stay down.
        resetKeys();
        needsFullRedraw = true;
        firstFrame = true;
        if (autoKeyOnHide && !autoKeyDisabled) {
            instance.keyPressed(resourceIndex[17] - 50);
        }
        appHidden = false;
    }

    private static void startTimer() {
        // All times are int milliseconds relative to this base.
        clockBase = (int) System.currentTimeMillis();
        clock = 0;
        realTime = 0;
        previousClock = 0;
        resetTimer();
    }

    private static void resetTimer() {
        frameNumber = 0;
        frameStampCount = 0;
        deltaTime = 0;
        accumulatedTime = 0;
        accumulatedTimePaused = false;
        // The smoothed clock restarts from real elapsed time, with the four-sample window emptied.
        clock = ((int) System.currentTimeMillis()) - clockBase;
        for (int i = 0; i < 4; i++) {
            frameStamps[i] = 0;
        }
        blinkPhase = true;
        blinkToggleTime = 0;
    }

    private static void updateTimer() {
        frameNumber++;
        previousClock = clock;
        realTime = ((int) System.currentTimeMillis()) - clockBase;
        int clockDrift = realTime - previousClock;
        // keep the last four frame timestamps to average the frame length
        for (int i = 0; i < 3; i++) {
            frameStamps[i] = frameStamps[i + 1];
        }
        frameStamps[3] = realTime;
        if (frameStampCount < 4) {
            frameStampCount++;
        }
        if (frameStampCount > 1) {
            // With frameStampCount samples in the window, the oldest is frameStamps[4 - frameStampCount], so
            // this is the mean frame gap. Stamps 100, 133, 166 and 200 with frameStampCount 4 give (200
            // - 100) / 3 = 33.
            averageDelta = (realTime - frameStamps[4 - frameStampCount]) / (frameStampCount - 1);
        } else {
            averageDelta = 0;
        }
        deltaTime = clock;
        clock += averageDelta;
        // pull the smoothed clock a quarter of the way towards real time
        clock += (realTime - clock) >> 2;
        deltaTime = clock - deltaTime;
        // clockDrift is real time minus the smoothed clock before this step. A gap of more than a
        // second either way, as after a pause, counts as a fixed 10 ms step instead of a jump.
        if (clockDrift < -1000 || clockDrift > 1000) {
            deltaTime = 10;
        }
        if (deltaTime < 0) {
            deltaTime = 0;
        }
        // accumulatedTime grows only while a game runs and accumulatedTimePaused is false.
        if (gameActive && !accumulatedTimePaused) {
            accumulatedTime += deltaTime;
        }
        // blinkPhase flips every 300 ms of smoothed clock, giving a blink phase.
        if (clock - blinkToggleTime > 300) {
            blinkPhase = !blinkPhase;
            blinkToggleTime = clock;
        }
    }

    private static void loadOptions() {
        saveData = readRecord("ropt");
        // Options must be exactly 9 bytes. Anything else is replaced by defaults with bytes 0 and
        // 1 set, the switches read by playSoundEffect and vibrate.
        if (saveData == null || saveData.length != 9) {
            saveData = new byte[9];
            for (byte b = 0; b < 9; b++) {
                saveData[b] = 0;
            }
            saveData[0] = 1;
            saveData[1] = 1;
            saveData[2] = 0;
        }
        // Stored byte 2 moves to defaultVolume. Slot 2, which playMedia and playTone pass to
        // setVolume, starts at 0.
        defaultVolume = saveData[2];
        saveData[2] = 0;
    }

    private static void saveOptions() {
        writeRecord("ropt", saveData);
    }

    private static void loadResourceTables() {
        try {
            // "i" holds 12 type bytes, 626 shorts and then 28 ints, read in this order. An
            // IOException leaves the rest unfilled.
            openResource("i", 0L);
            soundTypes = new byte[12];
            readFully(0, 12, soundTypes);
            resourceIndex = new short[626];
            for (int i = 0; i < 626; i += 1) {
                resourceIndex[i] = resourceStream.readShort();
            }
            resourceOffsets = new int[28];
            for (int i = 0; i < 28; i += 1) {
                resourceOffsets[i] = resourceStream.readInt();
            }
            closeResource();
        } catch (IOException ignored) {
        }
    }

    private static void renderFrame() {
        // Precedence is loading screen, then name entry, then menu, then game.
        if (paintingLoadingScreen) {
            if (!showLoadingBox) {
                drawLoadingScreen();
                return;
            }
            String text = labels[19];
            // One to three dots, cycling with each frame drawn.
            for (int i = 0; i < (1 + loadingDots % 3); i++) {
                text = new StringBuffer().append(text).append('.').toString();
            }
            loadingDots++;
            // The width is measured with three dots, so the box keeps its size as the dots cycle.
            // A quarter is added as margin.
            int textWidth = measureText(FONT_SMALL_BOLD, new StringBuffer().append(labels[19]).append("...").toString());
            int width = textWidth + (textWidth >> 2);
            int smallBoldFontHeight = smallBoldFont.getHeight();
            // The box is centred on 110, 88, the middle of the 220 by 176 screen, and starts one
            // font height above it.
            int startY = (88 - (smallBoldFontHeight >> 1)) - smallBoldFontHeight;
            // A black copy drawn first, one pixel left and two down, acts as a shadow.
            graphics.setColor(0);
            graphics.fillRect(110 - (width >> 1) - 1, startY + 2, width, smallBoldFontHeight << 1);
            graphics.setColor(7446955);
            graphics.fillRect(110 - (width >> 1), startY, width, smallBoldFontHeight << 1);
            graphics.setColor(COLOR_WHITE);
            graphics.drawRect(110 - (width >> 1), startY, width, smallBoldFontHeight << 1);
            graphics.setColor(COLOR_WHITE);
            // Anchor 36 is BOTTOM | LEFT, so x is centred by hand.
            drawOutlinedString(FONT_SMALL_BOLD, text, 110 - (measureText(FONT_SMALL_BOLD, new StringBuffer().append(labels[19]).append("...").toString()) >> 1), 88, 36);
            showLoadingBox = false;
            return;
        }
        if (nameEntryActive) {
            drawNameEntry();
            return;
        }
        if (!gameActive) {
            paintMenu();
            return;
        }
        refreshView();
    }

    private static void tickLoadingScreen(int source, int position) {
        if (!loadingInProgress) {
            return;
        }
        // With loadingInProgress set, the timer and tick advance between resource reads.
        updateTimer();
        stepLoadingAnim();
        needsFullRedraw = true;
    }

    private static void requestLoadingScreen() {
        showLoadingBox = true;
        // showLoadingBox makes the next loading paint draw the dotted box once.
        paintLoadingFrame();
    }

    private static byte[] readRecord(String recordName) {
        byte[] recordBytes = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, false);
            // Only record 1 is used. A missing store or any error gives null.
            recordBytes = recordStore.getRecord(1);
        } catch (Exception ignored) {
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
        return recordBytes;
    }

    private static boolean writeRecord(String recordName, byte[] data) {
        boolean success = true;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            // An empty store gets its first record, which becomes id 1. Later saves overwrite it.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ignored) {
            // Any failure, including null data, returns false. The store is still closed below.
            success = false;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
        return success;
    }

    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ignored) {
            }
            resourceStream = null;
        }
    }

    private static void openResource(String resourceName, long offset) {
        try {
            tickLoadingScreen(4, (int) offset);
            // Only one resource stream is open at a time.
            closeResource();
            DataInputStream dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(resourceName).toString()));
            // skip may skip fewer bytes than asked, so it repeats until the offset is consumed.
            while (offset > 0) {
                offset -= dataInputStream.skip(offset);
            }
            resourceStream = dataInputStream;
        } catch (Exception ignored) {
        }
    }

    private static void readFully(int offset, int length, byte[] buffer) throws IOException {
        // read may return fewer bytes than asked, so it repeats.
        while (length > 0) {
            int bytesRead = resourceStream.read(buffer, offset, length);
            offset += bytesRead;
            length -= bytesRead;
        }
    }

    private static void skipFully(long amount) throws IOException {
        while (amount > 0) {
            amount -= resourceStream.skip(amount);
        }
    }

    private static byte[] loadBytes(int fileNumber, int offset, int size, byte[] data) {
        // A passed buffer is reused when big enough and may be longer than size. Only its first
        // size bytes are filled. Index 3 reads "/b3".
        if (data == null || data.length < size) {
            data = new byte[size];
        }
        try {
            openResource(new StringBuffer("b").append(fileNumber).toString(), offset);
            readFully(0, size, data);
            closeResource();
        } catch (IOException ignored) {
        }
        return data;
    }

    private static short[] loadShorts(int fileNumber, int offset, int byteCount, short[] data) {
        // byteCount is in bytes, so byteCount 10 reads 5 shorts.
        if (data == null || data.length < byteCount >> 1) {
            data = new short[byteCount >> 1];
        }
        try {
            openResource(new StringBuffer("b").append(fileNumber).toString(), offset);
            int shortIndex = 0;
            while (shortIndex < (byteCount >> 1)) {
                data[shortIndex] = resourceStream.readShort();
                shortIndex++;
            }
            closeResource();
        } catch (Exception ignored) {
        }
        return data;
    }

    private static void vibrate(int time) {
        if (saveData[1] != 0) {
            GameHost.platform.vibrate(time);
        }
    }

    private static void clearStrings(int labelGroup) {
        // resourceIndex[32 + n] and [33 + n] bound label group n, with the end exclusive.
        for (int i = resourceIndex[32 + labelGroup]; i < resourceIndex[32 + (labelGroup + 1)]; i++) {
            labels[i] = null;
        }
    }

    private static void loadStrings(int labelGroup) {
        // A group counts as loaded when its first label is non-null.
        if (labels[resourceIndex[32 + labelGroup]] != null) {
            return;
        }
        try {
            openResource("l", resourceOffsets[labelGroup]);
            for (int stringIndex = resourceIndex[32 + labelGroup]; stringIndex < resourceIndex[32 + (labelGroup + 1)]; stringIndex++) {
                labels[stringIndex] = resourceStream.readUTF();
            }
            closeResource();
        } catch (Exception ignored) {
        }
    }

    private static String replacePlaceholder(String str, String replacement, int index) {
        int placeholderIndex = str.indexOf(new StringBuffer("%").append(index).toString());
        if (placeholderIndex == -1) {
            return str;
        }
        // Exactly two characters are replaced, so index must be a single digit. "Score %0" with
        // "12" and 0 gives "Score 12". Only the first occurrence changes.
        return new StringBuffer().append(str.substring(0, placeholderIndex)).append(replacement).append(str.substring(placeholderIndex + 2, str.length())).toString();
    }

    private static void resetKeys() {
        keyQueueCount = 0;
        for (int i = 0; i < 110; i++) {
            keysDown[i] = false;
        }
    }

    public final void keyPressed(int rawKeyCode) {
        // lastKeyPressTime keeps the time of the last press. Threads waiting on keyLock are woken.
        lastKeyPressTime = (int) System.currentTimeMillis();
        synchronized (keyLock) {
            keyLock.notifyAll();
        }
        // key codes are queued shifted by 50 so negative codes fit the table
        int buttonIndex = rawKeyCode + 50;
        if ((buttonIndex >= 110) | (rawKeyCode < -50)) {
            return;
        }
        keyActivity = true;
        // The queue has 20 slots but is cleared once 19 events wait, so events not yet processed
        // are dropped.
        if (keyQueueCount >= 19) {
            resetKeys();
        }
        keyQueue[keyQueueCount] = buttonIndex;
        keyQueuePressed[keyQueueCount] = true;
        keyQueueCount++;
    }

    public final void keyReleased(int rawKeyCode) {
        int buttonIndex = rawKeyCode + 50;
        if ((buttonIndex >= 110) | (rawKeyCode < -50)) {
            return;
        }
        keyActivity = true;
        if (keyQueueCount >= 19) {
            resetKeys();
        }
        keyQueue[keyQueueCount] = buttonIndex;
        keyQueuePressed[keyQueueCount] = false;
        keyQueueCount++;
    }

    private static void processKeys() {
        for (int i = 0; i < keyQueueCount; i++) {
            int keyCode = keyQueue[i];
            if (keyQueuePressed[i]) {
                // A held flag stays set until the matching release is processed, and isKeyDown
                // reads it.
                keysDown[keyCode] = true;
                if (nameEntryActive) {
                    handleNameEntryKey(keyCode);
                } else if (!gameActive) {
                    handleMenuKey(keyCode);
                } else {
                    handleGameKey(keyCode);
                }
            } else if (keysDown[keyCode]) {
                keysDown[keyCode] = false;
            }
        }
        keyQueueCount = 0;
    }

    // values of 65536 and above hold a count in the high half and a table offset in the low half
    private static boolean isKeyDown(int keyCode) {
        if (keyCode < 65536) {
            return keysDown[keyCode];
        }
        for (int i = 0; i < keyCode >> 16; i++) {
            if (keysDown[resourceIndex[(65535 & keyCode) + i]]) {
                return true;
            }
        }
        return false;
    }

    private static boolean keyMatches(int queuedKey, int keySpec) {
        // Same encoding as isKeyDown: (2 << 16) | 40 checks resourceIndex[40] and [41].
        if (keySpec < 65536) {
            return queuedKey == keySpec;
        }
        for (int i = 0; i < keySpec >> 16; i++) {
            if (resourceIndex[(65535 & keySpec) + i] == queuedKey) {
                return true;
            }
        }
        return false;
    }

    private static int digitFromKey(int keyCode) {
        // Queue indexes 98 to 107 come from raw codes 48 to 57, the MIDP number keys 0 to 9.
        int digit = keyCode - 98;
        if (digit >= 0 && digit <= 9) {
            return digit;
        }
        return -1;
    }

    private void repaintAndWait() {
        frameDone = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        // Each paint may bring a new Graphics, so the cached font choice is forgotten.
        lastFontIndex = -1;
        // Only paints requested through repaintAndWait draw. System repaints leave the screen as
        // it was.
        if (!repaintRequested) {
            return;
        }
        repaintRequested = false;
        graphics = g;
        renderFrame();
        frameDone = true;
    }

    private static void paintLoadingFrame() {
        // If the previous request has not been painted yet, no second one is made.
        if (!frameDone) {
            return;
        }
        firstFrame = false;
        paintingLoadingScreen = true;
        instance.repaintAndWait();
        // Busy-waits with yield until paint sets frameDone. While paintingLoadingScreen is set, that paint
        // draws the loading screen.
        do {
            try {
                Thread.yield();
            } catch (Exception ignored) {
            }
        } while (!frameDone);
        paintingLoadingScreen = false;
        needsFullRedraw = true;
    }

    private static void releaseSound(int soundGroup) {
        // Nothing to release before the sound tables exist.
        if (!soundTablesReady) {
            return;
        }
        stopIfPlaying(soundGroup);
        if (soundGroupLoaded[soundGroup]) {
            int soundStart = resourceIndex[451 + soundGroup];
            int soundEnd = soundStart + resourceIndex[449 + soundGroup];
            for (int j = soundStart; j < soundEnd; j++) {
                switch (soundTypes[j]) {
                    case 1:
                    case 4:
                        soundData[resourceIndex[453 + j]] = null;
                        break;
                }
            }
            soundGroupLoaded[soundGroup] = false;
        }
    }

    private static void setVolume(int volume) {
        if (musicPlayer == null) {
            return;
        }
        // Maps a 0 to 64 volume onto the 0 to 100 player range: 32 gives 50 and 64 gives 100.
        // Values outside are clamped.
        int mappedVol = (volume * 100) >> 6;
        if (mappedVol > 100) {
            mappedVol = 100;
        } else if (mappedVol < 0) {
            mappedVol = 0;
        }
        volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
        volumeControl.setLevel(mappedVol);
    }

    private static void resetSound() {
        musicPlayer = null;
        currentSoundIndex = -1;
        soundGroupLoaded = new boolean[2];
        soundData = new byte[11][];
        for (int i = 0; i < 2; i++) {
            soundGroupLoaded[i] = false;
        }
        soundTablesReady = true;
    }

    private static void prepareSound(int soundGroup) {
        // Sound tables are created on first use. soundTablesReady being true means they exist.
        if (!soundTablesReady) {
            resetSound();
        }
        if (soundGroupLoaded[soundGroup]) {
            return;
        }
        // Group layout: resourceIndex[451 + g] is the first entry, [449 + g] the entry count and
        // [453 + j] the soundData slot of entry j. resourceOffsets[4 + first] is the group's offset in
        // "s" and resourceOffsets[16 + j] the byte size of entry j.
        int groupStart = resourceIndex[451 + soundGroup];
        int groupEnd = groupStart + resourceIndex[449 + soundGroup];
        int offset = resourceOffsets[4 + groupStart];
        try {
            openResource("s", offset);
            for (int j = groupStart; j < groupEnd; j++) {
                tickLoadingScreen(3, j);
                byte soundType = soundTypes[j];
                int soundSize = resourceOffsets[16 + j];
                // Entries of a group sit back to back in "s", so other types are skipped to keep
                // later reads aligned. Types 1, 4 and 11 are MIDI, AMR and tone data.
                if (soundType != 1 && soundType != 4 && soundType != 11) {
                    skipFully(soundSize);
                } else {
                    int dataIndex = resourceIndex[453 + j];
                    if (soundData[dataIndex] == null) {
                        soundData[dataIndex] = new byte[soundSize];
                        readFully(0, soundSize, soundData[dataIndex]);
                    }
                }
            }
            // The group is marked loaded only after every entry was read or skipped. An exception
            // leaves it unloaded.
            soundGroupLoaded[soundGroup] = true;
        } catch (Exception ignored) {
        }
        closeResource();
    }

    private static void playMedia(int mediaIndex, String mediaType, int loopMode) {
        stopSound();
        try {
            musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[mediaIndex]), mediaType);
            musicPlayer.prefetch();
            musicPlayer.addPlayerListener(playerListener);
            // setVolume reads musicPlayer, so it must follow the assignment above.
            setVolume(saveData[2]);
            // loopMode 1 keeps the player's single play and 0 becomes -1, looping forever. Any
            // other value is passed as the loop count.
            if (loopMode != 1) {
                if (loopMode == 0) {
                    loopMode = -1;
                }
                musicPlayer.setLoopCount(loopMode);
            }
            musicPlayer.start();
        } catch (Exception ignored) {
        }
    }

    private static void playTone(int toneIndex) {
        stopSound();
        try {
            musicPlayer = Manager.createPlayer("device://tone");
            // The player must be realized before ToneControl can be obtained.
            musicPlayer.realize();
            ToneControl toneControl = (ToneControl) musicPlayer.getControl("ToneControl");
            toneControl.setSequence(soundData[toneIndex]);
            setVolume(saveData[2]);
            musicPlayer.start();
        } catch (Exception ignored) {
        }
    }

    private static void stopIfCurrent(int soundEntry) {
        if (soundEntry == currentSoundIndex) {
            stopSound();
        }
    }

    private static void playSoundEffect(int sfxIndex, int loopMode) {
        byte soundType = soundTypes[sfxIndex];
        // Option byte 0 being off, or an entry type of 0, plays nothing.
        if (saveData[0] == 0 || soundType == 0) {
            return;
        }
        stopSound();
        int dataIndex = resourceIndex[453 + sfxIndex];
        switch (soundType) {
            case 1:
                playMedia(dataIndex, "audio/midi", loopMode);
                break;
            case 4:
                playMedia(dataIndex, "audio/amr", loopMode);
                break;
            case 11:
                playTone(dataIndex);
                break;
        }
        // currentSoundIndex holds the entry index, which stopIfPlaying and stopIfCurrent compare
        // against.
        currentSoundIndex = sfxIndex;
    }

    private static void stopIfPlaying(int soundGroup) {
        if (!soundGroupLoaded[soundGroup]) {
            return;
        }
        int soundStart = resourceIndex[451 + soundGroup];
        int soundEnd = soundStart + resourceIndex[449 + soundGroup];
        // Stops only when the playing entry lies inside this group's range.
        if (soundStart <= currentSoundIndex && soundEnd > currentSoundIndex) {
            stopSound();
        }
    }

    private static void stopSound() {
        if (currentSoundIndex == -1 || !soundTablesReady) {
            return;
        }
        try {
            musicPlayer.stop();
            musicPlayer.close();
        } catch (Exception ignored) {
        }
        musicPlayer = null;
        currentSoundIndex = -1;
    }

    private static int measureText(int textFont, String text) {
        return getFont(textFont).stringWidth(text);
    }

    private static int getFontHeight(int fontFlags) {
        // The low 7 bits pick the font. Higher bits such as 512 and 1024 are drawing options.
        // Unknown keys give -1.
        switch (fontFlags & 127) {
            case 0:
                return smallBoldFont.getHeight();
            case 1:
                return plainFont.getHeight();
            case 2:
                return boldFont.getHeight();
            case 16:
                return smallFont.getHeight();
            default:
                return -1;
        }
    }

    private static void setClipRect(int left, int top, int width, int height) {
        clipX = left;
        clipY = top;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // the font is set again only when the target, the frame or the font changes
    private static void setFontFor(Graphics target, int fontKey) {
        fontKey = fontKey & 127;
        boolean sameGraphics = cachedGraphics == target;
        // frameNumber counts updateTimer steps, so each new frame also forces one setFont.
        boolean sameFrame = lastFontFrame == frameNumber;
        boolean sameFont = lastFontIndex == fontKey;
        if (sameGraphics && sameFrame && sameFont) {
            return;
        }
        cachedGraphics = target;
        lastFontFrame = frameNumber;
        lastFontIndex = fontKey;
        target.setFont(getFont(fontKey));
    }

    private static Font getFont(int fontKey) {
        switch (fontKey & 127) {
            case 0:
                return smallBoldFont;
            case 1:
                return plainFont;
            case 2:
                return boldFont;
            case 16:
                return smallFont;
            default:
                return null;
        }
    }

    private static int anchorX(int align, int width) {
        // Bits follow MIDP anchors, 1 HCENTER and 8 RIGHT. The result is the offset to subtract,
        // so width 40 centred gives 20.
        if ((align & Graphics.HCENTER) != 0) {
            return width >> 1;
        }
        if ((align & Graphics.RIGHT) != 0) {
            return width;
        }
        return 0;
    }

    private static int anchorY(int align, int height) {
        // Bits follow MIDP anchors, 2 VCENTER and 32 BOTTOM.
        if ((align & Graphics.VCENTER) != 0) {
            return height >> 1;
        }
        if ((align & Graphics.BOTTOM) != 0) {
            return height;
        }
        return 0;
    }

    // bit 512 adds a drop shadow, bit 1024 a full outline in the text color
    private static void drawOutlinedString(int fontFlags, String text, int x, int y, int anchor) {
        setFontFor(graphics, fontFlags & 127);
        int color = graphics.getColor();
        // Shadow and outline use textColor and are drawn first. The main text gets the caller's
        // colour back and lands on top.
        graphics.setColor(textColor);
        if ((fontFlags & 512) != 0) {
            graphics.drawString(text, x - 1, y + 1, anchor);
        }
        if ((fontFlags & 1024) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int temp = x1;
            x1 = x2;
            x2 = temp;
        }
        // Covers x1 up to x2 - 1. Equal ends draw nothing.
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        if (y2 < y1) {
            int temp = y2;
            y2 = y1;
            y1 = temp;
            int temp2 = x2;
            x2 = x1;
            x1 = temp2;
        }
        if (y3 < y2) {
            int temp = y3;
            y3 = y2;
            y2 = temp;
            int temp2 = x3;
            x3 = x2;
            x2 = temp2;
        }
        // After these three swaps y1 <= y2 <= y3.
        if (y2 < y1) {
            int temp = y2;
            y2 = y1;
            y1 = temp;
            int temp2 = x2;
            x2 = x1;
            x1 = temp2;
        }
        // Skips triangles wholly above the top or below 176, the screen height.
        if (y3 < 0 || y1 > 176) {
            return;
        }
        int dy12 = y2 - y1;
        int dy13 = y3 - y1;
        int dy23 = y3 - y2;
        // edge slopes in 8-bit fixed point
        int slope12 = 0;
        int slope13 = 0;
        int slope23 = 0;
        if (dy12 != 0) {
            // An x rise of 20 over 8 rows gives (20 << 8) / 8 = 640, which is 2.5 pixels per row.
            slope12 = ((x2 - x1) << 8) / dy12;
        }
        if (dy13 != 0) {
            slope13 = ((x3 - x1) << 8) / dy13;
        }
        if (dy23 != 0) {
            slope23 = ((x3 - x2) << 8) / dy23;
        }
        int x12 = 0;
        int x13 = 0;
        for (int i = y1; i < y2; i++) {
            drawHLine(x1 + (x12 >> 8), i, x1 + (x13 >> 8));
            x12 += slope12;
            x13 += slope13;
        }
        int x23 = 0;
        // The long edge x13 carries on from the upper half. Row y3 itself is not drawn.
        for (int i = y2; i < y3; i++) {
            drawHLine(x2 + (x23 >> 8), i, x1 + (x13 >> 8));
            x23 += slope23;
            x13 += slope13;
        }
    }
    public static int[] intBuffer;
    public static int animTick;
    public static int animPhase;
    public static int frameDelay;
    public static Font releasePlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int cameraX2;
    public static ByteArrayOutputStream recordBuffer;
    public static DataOutputStream recordWriter;
    public static ByteArrayInputStream recordBytesIn;
    public static DataInputStream recordReader;
    public static boolean skipLayoutLoadingBox;
    public static Thread gameThread;
    public static int healthPoints;
    public static int bulletCount;
    public static int stateParam;
    public static int stateStep;
    public static int stateLimit;
    public static int stateMode;
    public static int stateCounter;
    public static int scoreGroup;
    public static int[] scoreValues;
    public static String[] scoreNames;
    public static int linesPerPage;
    public static int lineCount;
    public static int layoutPageCount;
    public static int layoutMaxScroll;
    public static int[] lineAnchors = new int[150];
    public static String[] lineTexts = new String[150];
    public static String[] lineValues = new String[150];
    public static boolean layoutReady;
    public static int textBoxX;
    public static int textBoxY;
    public static int textBoxWidth;
    public static int textBoxHeight;
    public static int widestLineWidth;
    public static int fontType;
    public static int layoutWidth;
    public static int lastLayoutFont;
    public static int lastLayoutWidth;
    public static int lastLayoutHeight;
    public static String lastLayoutText;
    public static String enteredName;
    public static int nameMaxLength;
    public static int lastDigitKey;
    public static int lastKeyTime;
    public static int letterIndex;
    public static byte[] keyLetterStarts;
    public static byte[] keyLetters;
    public static boolean nameDone;
    public static boolean nameEdited;
    public static Random random;
    public static int[] popups;
    public static int nextPopupSlot;
    public static String popupText;
    public static int popupIndex;
    public static int[] particles;
    public static int nextParticleSlot;
    public static int particleDuration;
    public static int now;
    public static int frameDelta;

    /*
     * scoreValues holds five columns of ten rows (score, rank, level, time, variant),
     * scoreNames two columns (name, extra text).
     */
    private static int insertRecord(int group, String name, int score, int level, int variant, String extraText) {
        boolean replaced = false;
        // Reloads when another group is cached or nothing has been loaded yet.
        if (scoreGroup != group || scoreValues == null) {
            GameScreen.loadRecords(group);
        }
        int slot = 0;
        while (slot < 10) {
            if (score <= scoreValues[slot]) {
                ++slot;
                continue;
            }
            // Variant 0 entries may repeat. Rows from slot down shift one place, and row 9 drops
            // off.
            if (variant == 0) {
                int i = 8;
                while (i >= slot) {
                    int s = 0;
                    while (s < 5) {
                        scoreValues[i + 1 + 10 * s] = scoreValues[i + 10 * s];
                        ++s;
                    }
                    s = 0;
                    while (s < 2) {
                        scoreNames[i + 1 + 10 * s] = scoreNames[i + 10 * s];
                        ++s;
                    }
                    --i;
                }
            } else {
                // A nonzero variant keeps at most one row. If several rows match, the last one
                // found is used.
                int existingSlot = -1;
                for (int k = 0; k < 10; ++k) {
                    if (scoreValues[k + 40] != variant) continue;
                    existingSlot = k;
                }
                if (existingSlot == -1) {
                    int i = 8;
                    while (i >= slot) {
                        int s = 0;
                        while (s < 5) {
                            scoreValues[i + 1 + 10 * s] = scoreValues[i + 10 * s];
                            ++s;
                        }
                        s = 0;
                        while (s < 2) {
                            scoreNames[i + 1 + 10 * s] = scoreNames[i + 10 * s];
                            ++s;
                        }
                        --i;
                    }
                } else {
                    // The variant's existing row already ranks at or above this place, so the new
                    // score is dropped. If it sits exactly at slot, it is overwritten in place.
                    if (existingSlot < slot) break;
                    // Shifting only down to existingSlot overwrites the variant's old row instead
                    // of dropping row 9.
                    if (existingSlot > slot) {
                        int i = existingSlot - 1;
                        while (i >= slot) {
                            int s = 0;
                            while (s < 5) {
                                scoreValues[i + 1 + 10 * s] = scoreValues[i + 10 * s];
                                ++s;
                            }
                            s = 0;
                            while (s < 2) {
                                scoreNames[i + 1 + 10 * s] = scoreNames[i + 10 * s];
                                ++s;
                            }
                            --i;
                        }
                    }
                }
            }
            scoreValues[slot] = score;
            // Provisional value, because the rank pass below recomputes every rank.
            scoreValues[slot + 10] = slot;
            scoreValues[slot + 20] = level;
            scoreValues[slot + 30] = (int)(System.currentTimeMillis() / 1000L);
            scoreValues[slot + 40] = variant;
            scoreNames[slot] = name;
            scoreNames[slot + 10] = extraText == null ? "" : extraText;
            replaced = true;
            break;
        }
        if (!replaced) {
            return -1;
        }
        int rank = 1;
        int lastScore = -1;
        int row = 0;
        while (row < 10) {
            // Equal scores share a rank only when the later row has a nonzero variant. Otherwise
            // the rank is row+1, so scores 500, 500 (variant 3) and 400 get ranks 1, 1 and 3.
            if (scoreValues[row] == lastScore && scoreValues[row + 40] != 0) {
                scoreValues[row + 10] = rank;
            } else {
                rank = row + 1;
                scoreValues[row + 10] = rank;
                lastScore = scoreValues[row];
            }
            ++row;
        }
        GameScreen.saveRecords();
        return slot;
    }

    /**
     * Returns true when a stored record exists, even if reading it failed partway; in that case
     * the remaining entries keep their earlier values. When no record exists, defaults are written
     * and saved, and the method returns false.
     */
    private static boolean loadRecords(int group) {
        byte[] data;
        if (scoreValues == null) {
            scoreValues = new int[50];
            scoreNames = new String[20];
        }
        scoreGroup = group;
        // The key "420" plus the group number must match the key used by saveRecords.
        data = GameScreen.readRecord(new StringBuffer().append("420").append(scoreGroup).toString());
        if (data != null) {
            try {
                recordBytesIn = new ByteArrayInputStream(data);
                recordReader = new DataInputStream(recordBytesIn);
                int i = 0;
                // Read order (50 ints, then 20 strings) must mirror saveRecords.
                while (i < scoreValues.length) {
                    scoreValues[i] = recordReader.readInt();
                    ++i;
                }
                i = 0;
                while (i < scoreNames.length) {
                    scoreNames[i] = recordReader.readUTF();
                    ++i;
                }
                recordBytesIn = null;
                recordReader = null;
            }
            catch (Exception exception) {}
            return true;
        }
        GameScreen.createDefaultRecords(group);
        return false;
    }

    private static boolean saveRecords() {
        boolean wrote = false;
        // A negative group means no table has been loaded to save.
        if (scoreGroup < 0) {
            return false;
        }
        try {
            byte[] data;
            recordBuffer = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(recordBuffer);
            int i = 0;
            while (i < scoreValues.length) {
                recordWriter.writeInt(scoreValues[i]);
                ++i;
            }
            i = 0;
            while (i < scoreNames.length) {
                recordWriter.writeUTF(scoreNames[i]);
                ++i;
            }
            data = recordBuffer.toByteArray();
            recordBuffer = null;
            recordWriter = null;
            // Returns the result of writeRecord. Any exception while serialising returns false and
            // writes nothing.
            wrote = GameScreen.writeRecord(new StringBuffer().append("420").append(scoreGroup).toString(), data);
        }
        catch (Exception exception) {
            return wrote;
        }
        return wrote;
    }

    /**
     * Rebuilds defaults for group 0 only. The previous group number is restored afterwards, but
     * the in-memory tables hold group 0's defaults.
     */
    private static void resetRecords() {
        int savedGroup = scoreGroup;
        int group = 0;
        while (group < 1) {
            GameScreen.createDefaultRecords(group);
            ++group;
        }
        scoreGroup = savedGroup;
    }

    /**
     * Default rows get ranks 1 to 10, scores from defaultHighScore, variant 0 and the current
     * time in seconds. The stored record for the group is overwritten.
     */
    private static void createDefaultRecords(int group) {
        if (scoreValues == null) {
            scoreValues = new int[50];
            scoreNames = new String[20];
        }
        scoreGroup = group;
        int i = 0;
        while (i < 10) {
            scoreValues[i + 10] = i + 1;
            scoreValues[i] = GameScreen.defaultHighScore(i);
            scoreValues[i + 20] = GameScreen.getDefaultLevel();
            scoreNames[i] = GameScreen.getDefaultName();
            scoreValues[i + 40] = 0;
            scoreValues[i + 30] = (int)(System.currentTimeMillis() / 1000L);
            scoreNames[i + 10] = "";
            ++i;
        }
        GameScreen.saveRecords();
    }

    private static String recordsToText(int group) {
        if (scoreGroup != group) {
            GameScreen.loadRecords(group);
        }
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < 10) {
            sb.append('\u0014');
            sb.append(scoreValues[i + 10]);
            sb.append(' ');
            sb.append(scoreNames[i]);
            sb.append('\u0015');
            sb.append(scoreValues[i]);
            ++i;
        }
        return sb.toString();
    }

    /*
     * Splits text into lines that fit areaWidth. '\u0014', '\u0016' and '\u0015' switch the
     * line style; a '\u0015' inside a '\u0014' line separates a label from its value.
     */
    private static void layoutText(int fontType, String text, int areaWidth, int areaHeight, boolean rememberLayout) {
        int styleCode;
        if (rememberLayout) {
            lastLayoutFont = fontType;
            lastLayoutText = text;
            lastLayoutWidth = areaWidth;
            lastLayoutHeight = areaHeight;
        }
        int i = 0;
        int lineStart = -1;
        int lastSpace = -1;
        int lineAnchor = 17;
        int k = 0;
        while (k < 150) {
            GameScreen.lineTexts[k] = null;
            GameScreen.lineValues[k] = null;
            ++k;
        }
        System.gc();
        GameScreen.layoutWidth = areaWidth;
        GameScreen.linesPerPage = areaHeight / GameScreen.getFontHeight(fontType);
        // At least one line per page, so the page count loop below terminates.
        if (GameScreen.linesPerPage < 1) {
            GameScreen.linesPerPage = 1;
        }
        GameScreen.lineCount = 0;
        String labelText = null;
        int labelEnd = -1;
        boolean hasNonTagChar = false;
        int lastLoadingTime = (int)System.currentTimeMillis();
        GameScreen.layoutReady = false;
        while (i < text.length()) {
            // Unless both skipLayoutLoadingBox and gameActive are set, a long layout requests the loading
            // screen at most every 250 ms.
            if ((!GameScreen.skipLayoutLoadingBox || !GameScreen.gameActive && GameScreen.skipLayoutLoadingBox) && (int)(System.currentTimeMillis() - lastLoadingTime) > 250) {
                GameScreen.requestLoadingScreen();
                lastLoadingTime = (int)System.currentTimeMillis();
            }
            boolean shouldFlush = false;
            boolean removeLastChar = false;
            int breakPos = i;
            styleCode = -1;
            char c = text.charAt(i);
            if (c == '\n') {
                shouldFlush = true;
            } else if (c == '\u0014') {
                shouldFlush = true;
                styleCode = 20;
            } else if (c == '\u0016') {
                shouldFlush = true;
                styleCode = 17;
            } else if (c == '\u0015') {
                if (lineAnchor == 20 && labelEnd < 0) {
                    labelText = text.substring(lineStart + 1, i);
                    labelEnd = i;
                    shouldFlush = false;
                    c = ' ';
                } else {
                    shouldFlush = true;
                    styleCode = 24;
                }
            } else {
                hasNonTagChar = true;
            }
            // Tags before any visible character only set the style of the coming line. They are
            // skipped and produce no empty line.
            if (!hasNonTagChar && styleCode != -1) {
                lineAnchor = styleCode;
                shouldFlush = false;
                styleCode = -1;
                ++lineStart;
            } else if (!shouldFlush && GameScreen.measureText(fontType, text.substring(lineStart + 1, i + 1)) >= GameScreen.layoutWidth) {
                shouldFlush = true;
                if (labelEnd >= 0) {
                    breakPos = labelEnd;
                    labelEnd = -1;
                    styleCode = 24;
                } else if (lastSpace != -1) {
                    breakPos = lastSpace;
                } else {
                    breakPos = i - 1;
                    removeLastChar = true;
                }
            }
            if (c == ' ') {
                lastSpace = i;
            }
            // The last character always flushes the remaining text.
            if (!shouldFlush && i == text.length() - 1) {
                shouldFlush = true;
                breakPos = text.length();
            }
            if (shouldFlush) {
                if (labelEnd >= 0) {
                    GameScreen.lineTexts[GameScreen.lineCount] = labelText;
                    GameScreen.lineValues[GameScreen.lineCount] = text.substring(labelEnd + 1, breakPos);
                    // -65535 marks a label/value line for drawLines.
                    GameScreen.lineAnchors[GameScreen.lineCount] = -65535;
                    labelEnd = -1;
                } else {
                    GameScreen.lineTexts[GameScreen.lineCount] = text.substring(lineStart + 1, breakPos);
                    GameScreen.lineAnchors[GameScreen.lineCount] = lineAnchor;
                }
                // Scanning resumes right after breakPos, so a newline or a breaking space belongs
                // to neither line.
                lineStart = i = breakPos;
                // With no space, the previous character is left off this line and opens the next
                // one.
                if (removeLastChar) {
                    --lineStart;
                }
                ++GameScreen.lineCount;
                lastSpace = -1;
                hasNonTagChar = false;
                if (styleCode != -1) {
                    lineAnchor = styleCode;
                }
                int lineWidth;
                if ((lineWidth = GameScreen.measureText(fontType, GameScreen.lineTexts[GameScreen.lineCount - 1])) > GameScreen.widestLineWidth) {
                    GameScreen.widestLineWidth = lineWidth;
                }
            }
            ++i;
        }
        GameScreen.layoutPageCount = 0;
        // Pages round up, so 7 lines at 3 per page give layoutPageCount 3.
        while (GameScreen.layoutPageCount * GameScreen.linesPerPage < GameScreen.lineCount) {
            ++GameScreen.layoutPageCount;
        }
        // Negative when all lines fit on one page.
        GameScreen.layoutMaxScroll = GameScreen.lineCount - GameScreen.linesPerPage;
        GameScreen.layoutReady = true;
        GameScreen.showLoadingBox = false;
        System.gc();
    }

    /**
     * Draws one page starting at startLine, and nothing until a layout has finished. Style bit 1
     * moves x to the middle of the area and bit 8 to its right edge: 17 has bit 1, 24 has bit 8,
     * 20 has neither.
     */
    private static void drawLines(int fontType, int x, int y, int startLine) {
        if (!GameScreen.layoutReady) {
            return;
        }
        int i = startLine;
        while (i < startLine + GameScreen.linesPerPage && i < GameScreen.lineCount) {
            // Indexes outside the 150-entry tables are skipped.
            if (i < 0 || i >= 150) {
                ++i;
                continue;
            }
            int drawAnchor = GameScreen.lineAnchors[i];
            int lineX = x;
            boolean hasValuePart = false;
            if (drawAnchor == -65535) {
                drawAnchor = 20;
                hasValuePart = true;
            }
            if ((drawAnchor & Graphics.HCENTER) != 0) {
                lineX = x + (GameScreen.layoutWidth >> 1);
            }
            if ((drawAnchor & Graphics.RIGHT) != 0) {
                lineX = x + GameScreen.layoutWidth;
            }
            GameScreen.drawOutlinedString(fontType, GameScreen.lineTexts[i], lineX, y, drawAnchor);
            if (hasValuePart) {
                // The value part is drawn at the far edge in style 24.
                GameScreen.drawOutlinedString(fontType, GameScreen.lineValues[i], lineX + GameScreen.layoutWidth, y, 24);
            }
            y += GameScreen.getFontHeight(fontType);
            ++i;
        }
    }

    /**
     * Text is laid out inside the box minus a margin on each side. In fitFlags, bits 4 and 8
     * together centre vertically, 4 alone aligns to the bottom and 8 alone to the top, each
     * shrinking the box to the text. Bits 1 and 2 shrink the width toward the widest line. The
     * margins are added back at the end, so textBoxX, textBoxY, textBoxWidth and textBoxHeight
     * describe the whole box. scrollLine, the first shown line, restarts at 0.
     */
    private static void layoutBox(int fontType, String text, int x, int y, int width, int height, int marginX, int marginY, int fitFlags, boolean rememberLayout) {
        // Reset so the widest line is measured afresh.
        GameScreen.widestLineWidth = 0;
        GameScreen.layoutText(fontType, text, width - (marginX << 1), height - (marginY << 1), rememberLayout);
        GameScreen.textBoxX = x + marginX;
        GameScreen.textBoxY = y + marginY;
        GameScreen.textBoxWidth = width - (marginX << 1);
        GameScreen.textBoxHeight = height - (marginY << 1);
        GameScreen.layoutTextX = GameScreen.textBoxX;
        GameScreen.layoutTextY = GameScreen.textBoxY;
        int textHeight;
        // Text shorter than the area starts half the spare height lower.
        if ((textHeight = GameScreen.lineCount * GameScreen.getFontHeight(fontType)) < GameScreen.textBoxHeight) {
            GameScreen.layoutTextY = GameScreen.layoutTextY + (GameScreen.textBoxHeight >> 1) - (textHeight >> 1);
        }
        if (fitFlags != 0) {
            // Vertical fitting only applies when the text fits on one page.
            if (GameScreen.layoutPageCount == 1) {
                int spareHeight = height - (marginY << 1) - textHeight;
                if ((fitFlags & 4) != 0 && (fitFlags & 8) != 0) {
                    GameScreen.textBoxY += spareHeight >> 1;
                    GameScreen.textBoxHeight -= spareHeight;
                } else if ((fitFlags & 4) != 0) {
                    GameScreen.layoutTextY = GameScreen.textBoxY + GameScreen.textBoxHeight - textHeight;
                    GameScreen.textBoxY = GameScreen.layoutTextY;
                    GameScreen.textBoxHeight = textHeight;
                } else if ((fitFlags & 8) != 0) {
                    GameScreen.layoutTextY = GameScreen.textBoxY;
                    GameScreen.textBoxHeight = textHeight;
                }
            }
            // For example, an inner width of 180 with a widest line of 120 leaves 60. With bits 1
            // and 2, textBoxX moves 30 and the width becomes 120; with only one bit, the width
            // shrinks by 30.
            int spareWidth = width - (marginX << 1) - GameScreen.widestLineWidth;
            if ((fitFlags & 1) != 0 && (fitFlags & 2) != 0) {
                GameScreen.textBoxX += spareWidth >> 1;
                GameScreen.textBoxWidth -= spareWidth;
            } else if ((fitFlags & 1) != 0) {
                GameScreen.textBoxX += spareWidth >> 1;
                GameScreen.textBoxWidth -= spareWidth >> 1;
            } else if ((fitFlags & 2) != 0) {
                GameScreen.textBoxWidth -= spareWidth >> 1;
            }
        }
        GameScreen.textBoxX -= marginX;
        GameScreen.textBoxY -= marginY;
        GameScreen.textBoxWidth += marginX << 1;
        GameScreen.textBoxHeight += marginY << 1;
        GameScreen.fontType = fontType;
        GameScreen.scrollLine = 0;
    }

    /**
     * Direction 2 scrolls one line down and 4 one line up, within 0 to layoutMaxScroll. Returns false
     * when the move hit a limit and was undone.
     */
    private static boolean scrollByLine(int direction) {
        if (direction == 2 && ++GameScreen.scrollLine > GameScreen.layoutMaxScroll) {
            GameScreen.scrollLine = GameScreen.layoutMaxScroll;
            return false;
        }
        if (direction == 4 && --GameScreen.scrollLine < 0) {
            GameScreen.scrollLine = 0;
            return false;
        }
        return true;
    }

    private static boolean scrollByPage(int direction) {
        // Direction 1 pages forward and 3 pages back by linesPerPage. With 10 lines at 4 per page,
        // the start goes 0, 4, 8, and 12 is refused.
        if (direction == 1 && (GameScreen.scrollLine += GameScreen.linesPerPage) > GameScreen.layoutMaxScroll + GameScreen.linesPerPage - 1) {
            GameScreen.scrollLine -= GameScreen.linesPerPage;
            return false;
        }
        if (direction == 3 && (GameScreen.scrollLine -= GameScreen.linesPerPage) < 0) {
            GameScreen.scrollLine += GameScreen.linesPerPage;
            return false;
        }
        return true;
    }

    private static void beginNameEdit() {
        // Only the first edit after enterName clears the preset text, so typing replaces a
        // suggested name while later edits extend it.
        if (!GameScreen.nameEdited) {
            GameScreen.nameEdited = true;
            enteredName = "";
        }
    }

    /**
     * Modal: runs its own frame loop until the finish key or until the game thread stops.
     * gameActive is cleared meanwhile and restored afterwards. maxLen caps the name length.
     */
    private static String enterName(String promptText, String presetName, int small, int maxLen) {
        // Letters for digit d run from keyLetters[keyLetterStarts[d]] up to keyLetterStarts[d+1], which
        // is why 11 offsets serve 10 digits.
        keyLetters = GameScreen.loadBytes(0, 0, 51, null);
        keyLetterStarts = GameScreen.loadBytes(0, 51, 11, null);
        GameScreen.nameMaxLength = maxLen;
        if (presetName == null) {
            enteredName = "";
        } else {
            GameScreen.enteredName = presetName;
        }
        letterIndex = 0;
        nameEntryActive = true;
        nameDone = false;
        GameScreen.lastDigitKey = -1;
        GameScreen.lastKeyTime = GameScreen.clock;
        boolean wasGameActive = GameScreen.gameActive;
        gameActive = false;
        GameScreen.resetKeys();
        GameScreen.firstFrame = true;
        GameScreen.needsFullRedraw = true;
        nameEdited = false;
        while (!nameDone && gameThread != null) {
            // While appHidden is set, the loop sleeps in 100 ms steps.
            while (appHidden) {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception exception) {}
                if (gameThread == null) break;
            }
            GameScreen.updateTimer();
            GameScreen.processKeys();
            if (gameThread == null) break;
            GameScreen.instance.repaintAndWait();
            // Waits until the frame reports done. Clearing keyActivity on each pass keeps the wait
            // going while a repaint sets it again.
            do {
                GameScreen.keyActivity = false;
                try {
                    Thread.yield();
                }
                catch (Exception exception) {}
            } while (!frameDone || keyActivity);
            firstFrame = false;
        }
        keyLetters = null;
        GameScreen.keyLetterStarts = null;
        nameEntryActive = false;
        gameActive = wasGameActive;
        return enteredName;
    }

    private static void handleNameEntryKey(int keyCode) {
        // Ends the pending multi-tap, so the next press of the same digit appends a letter.
        if (GameScreen.keyMatches(keyCode, 46)) {
            GameScreen.lastDigitKey = -1;
            return;
        }
        int digit = GameScreen.digitFromKey(keyCode);
        if (digit != -1) {
            GameScreen.beginNameEdit();
            // Pressing the same key again within a second cycles through its letters.
            if (GameScreen.lastDigitKey == digit && GameScreen.clock - GameScreen.lastKeyTime < 1000) {
                // Wraps to the key's first letter after its last one.
                if (++GameScreen.letterIndex == GameScreen.keyLetterStarts[digit + 1] - GameScreen.keyLetterStarts[digit]) {
                    GameScreen.letterIndex = 0;
                }
                // The new letter replaces the one shown for the previous press.
                if (GameScreen.enteredName.length() > 0) {
                    GameScreen.enteredName = GameScreen.enteredName.substring(0, GameScreen.enteredName.length() - 1);
                }
                GameScreen.enteredName = new StringBuffer().append(GameScreen.enteredName).append((char)keyLetters[GameScreen.keyLetterStarts[digit] + GameScreen.letterIndex]).toString();
            } else if (GameScreen.lastDigitKey != digit || GameScreen.clock - GameScreen.lastKeyTime >= 1000) {
                GameScreen.letterIndex = 0;
                // At maxLen, a new letter overwrites the last one instead of growing the name.
                if (GameScreen.enteredName.length() == GameScreen.nameMaxLength) {
                    GameScreen.enteredName = GameScreen.enteredName.substring(0, GameScreen.enteredName.length() - 1);
                }
                GameScreen.enteredName = new StringBuffer().append(GameScreen.enteredName).append((char)keyLetters[GameScreen.keyLetterStarts[digit] + GameScreen.letterIndex]).toString();
            }
            GameScreen.lastKeyTime = GameScreen.clock;
            GameScreen.lastDigitKey = digit;
            return;
        }
        if (GameScreen.keyMatches(keyCode, 196625)) {
            nameDone = true;
            return;
        }
        if (GameScreen.keyMatches(keyCode, 131102)) {
            GameScreen.beginNameEdit();
            if (GameScreen.enteredName.length() > 0) {
                GameScreen.enteredName = GameScreen.enteredName.substring(0, GameScreen.enteredName.length() - 1);
                GameScreen.letterIndex = 0;
                blinkPhase = true;
            }
            // Backspace also ends any pending multi-tap.
            GameScreen.lastKeyTime = GameScreen.clock;
            GameScreen.lastDigitKey = -1;
        }
    }

    private static int absoluteValue(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    private static int randomNonNegative() {
        if (random == null) {
            random = new Random();
        }
        return GameScreen.absoluteValue(random.nextInt());
    }

    private static void releasePopups() {
        GameScreen.popups = null;
        GameScreen.popupText = null;
        GameScreen.popupIndex = -1;
    }

    private static void initPopups() {
        GameScreen.nextPopupSlot = 0;
        if (popups == null) {
            GameScreen.popups = new int[48];
        }
        int i = 0;
        while (i < 12) {
            // Expiry 0 hides every slot.
            GameScreen.popups[i * 4 + 3] = 0;
            ++i;
        }
        GameScreen.popupText = null;
        GameScreen.popupIndex = -1;
    }

    private static void releasePopupTexts() {
        GameScreen.popups = null;
    }

    /**
     * popups holds 12 slots of 4 ints: x, y, value and expiry (now + 900). Writes go round
     * a ring, overwriting the oldest slot.
     */
    private static void addPopup(int x, int y, int value) {
        GameScreen.popups[GameScreen.nextPopupSlot * 4] = x;
        GameScreen.popups[GameScreen.nextPopupSlot * 4 + 1] = y;
        GameScreen.popups[GameScreen.nextPopupSlot * 4 + 2] = value;
        GameScreen.popups[GameScreen.nextPopupSlot * 4 + 3] = GameScreen.now + 900;
        ++GameScreen.nextPopupSlot;
        if (GameScreen.nextPopupSlot == 12) {
            GameScreen.nextPopupSlot = 0;
        }
    }

    private static void showPopup(int x, int y, int value, String text) {
        // Taken before addPopup advances nextPopupSlot. Only this slot is drawn with text.
        GameScreen.popupIndex = GameScreen.nextPopupSlot;
        GameScreen.addPopup(x, y, value);
        GameScreen.popupText = text;
    }

    private static void drawPopups() {
        int i = 0;
        while (i < 12) {
            if (GameScreen.popups[i * 4 + 3] > GameScreen.now) {
                int px = GameScreen.popups[i * 4];
                // Rises 22 pixels over 900 ms: offset 0 at spawn, -11 with 450 ms left and -22 at
                // expiry.
                int py = GameScreen.popups[i * 4 + 1] - 22 + 22 * (GameScreen.popups[i * 4 + 3] - GameScreen.now) / 900;
                GameScreen.drawNumber(GameScreen.popups[i * 4 + 2], px, py, 60, 3, 70);
                if (i == GameScreen.popupIndex) {
                    textColor = 6048540;
                    GameScreen.graphics.setColor(16372232);
                    py -= 6;
                    GameScreen.drawOutlinedString(FONT_SMALL_BOLD_OUTLINED, GameScreen.popupText, px, py, 33);
                }
            }
            ++i;
        }
    }

    // Newton iteration for the square root of value in 8.8 fixed point.
    private static int fixedSqrt(int value) {
        int s = value;
        while (true) {
            // Guards the division. Value 0 still ends with 0.
            if (s == 0) {
                s = 1;
            }
            // The shift applies to the whole sum, so this is (s + (value<<8)/s) / 2. Value 256
            // (1.0) returns 256. value<<8 stays within int only for value below 8388608.
            int nextS = s + (value << 8) / s >> 1;
            // Stops once a step changes the result by less than one whole 8.8 unit.
            if (s - nextS < 256 && nextS - s < 256) {
                return nextS;
            }
            s = nextS;
        }
    }

    private static void releaseParticles() {
        particles = null;
    }

    /**
     * particles holds 40 slots of 7 ints: x, y, x speed, y speed, arc style, expiry time (-1 when
     * free) and style (-1 for arc particles).
     */
    private static void initParticles() {
        if (GameScreen.particles == null) {
            GameScreen.particles = new int[280];
        }
        GameScreen.resetParticles();
    }

    private static void freeParticles() {
        GameScreen.particles = null;
    }

    private static void resetParticles() {
        nextParticleSlot = 0;
        int i = 0;
        while (i < 40) {
            GameScreen.particles[7 * i + 5] = -1;
            ++i;
        }
    }

    private static void spawnParticle(int sourceX, int sourceY, int velocityX, int velocityY, int durationMs, int firstSpriteId) {
        int index = GameScreen.nextParticleSlot;
        // Maps a screen point to particle space around 110,77, at 262144 units per 19 pixels. For
        // example, sourceX 129 gives 262144 and 110 gives 0. The product fits in an int only while
        // the offset is at most 8191 pixels either way.
        int worldX = (sourceX - 110) * 262144 / 19;
        int worldY = (sourceY - 77) * 262144 / 19;
        GameScreen.particles[7 * index] = worldX;
        GameScreen.particles[7 * index + 1] = worldY;
        GameScreen.particles[7 * index + 5] = GameScreen.now + durationMs;
        GameScreen.particles[7 * index + 2] = velocityX;
        GameScreen.particles[7 * index + 3] = velocityY;
        GameScreen.particles[7 * index + 6] = firstSpriteId;
        // The 40 slots form a ring, so when all are live the oldest one is overwritten.
        ++GameScreen.nextParticleSlot;
        if (GameScreen.nextParticleSlot >= 40) {
            GameScreen.nextParticleSlot = 0;
        }
        GameScreen.particleDuration = durationMs;
    }

    private static void spawnArcParticle(int startX, int startY, int endX, int endY, int durationMs, int particleColor) {
        int index = GameScreen.nextParticleSlot;
        int startWorldX = (startX - 110) * 262144 / 19;
        int startWorldY = (startY - 77) * 262144 / 19;
        int endWorldX = (endX - 110) * 262144 / 19;
        int endWorldY = (endY - 77) * 262144 / 19;
        GameScreen.particles[7 * index] = startWorldX;
        GameScreen.particles[7 * index + 1] = startWorldY;
        GameScreen.particles[7 * index + 5] = GameScreen.now + durationMs;
        int velocityX = (endWorldX - startWorldX) / durationMs;
        // Arc particles gain 5 vertical speed per time unit, so y(T) = y0 + vy*T + 5*T*T/2.
        // Choosing vy = dy/T - 5*T/2 makes the particle reach the target exactly when it expires.
        // durationMs must not be zero.
        int velocityY = (endWorldY - startWorldY) / durationMs - 5 * durationMs / 2;
        GameScreen.particles[7 * index + 2] = velocityX;
        GameScreen.particles[7 * index + 3] = velocityY;
        GameScreen.particles[7 * index + 4] = particleColor;
        GameScreen.particles[7 * index + 6] = -1;
        ++GameScreen.nextParticleSlot;
        if (GameScreen.nextParticleSlot >= 40) {
            GameScreen.nextParticleSlot = 0;
        }
        GameScreen.particleDuration = durationMs;
    }

    private static void updateParticles() {
        int i = 0;
        while (i < 40) {
            // A slot with expiry -1 is free. A slot still moves once on the frame it expires, and
            // is freed afterwards.
            if (GameScreen.particles[7 * i + 5] != -1) {
                GameScreen.particles[7 * i] = GameScreen.particles[7 * i] + GameScreen.frameDelta * GameScreen.particles[7 * i + 2];
                if (GameScreen.particles[7 * i + 6] >= 0) {
                    // Position moves by the old speed times frameDelta plus half the acceleration
                    // times frameDelta squared, then the speed is updated. Particles with style >=
                    // 0 accelerate by 1, and arc particles (slot 6 is -1) accelerate by 5.
                    GameScreen.particles[7 * i + 1] = GameScreen.particles[7 * i + 1] + GameScreen.frameDelta * GameScreen.particles[7 * i + 3] + (GameScreen.frameDelta * GameScreen.frameDelta >> 1);
                    GameScreen.particles[7 * i + 3] = GameScreen.particles[7 * i + 3] + GameScreen.frameDelta;
                } else {
                    GameScreen.particles[7 * i + 1] = GameScreen.particles[7 * i + 1] + GameScreen.frameDelta * GameScreen.particles[7 * i + 3] + (5 * GameScreen.frameDelta * GameScreen.frameDelta >> 1);
                    GameScreen.particles[7 * i + 3] = GameScreen.particles[7 * i + 3] + GameScreen.frameDelta * 5;
                }
                if (GameScreen.now > GameScreen.particles[7 * i + 5]) {
                    GameScreen.particles[7 * i + 5] = -1;
                }
            }
            ++i;
        }
    }
    public static int stepCounter;
    public static int spareCounter;
    public static int levelDeadline;
    public static int mapStartTime;
    public static int mapScrollStart;
    public static int mapScroll;
    public static int level;
    public static int mapFirstSpriteX;
    public static int mapSecondSpriteX;
    public static int mapWorld;
    public static int mapLevelSlot;
    public static int mapScrollSpeed;
    public static int mapScrollAccel;
    public static int burstFlag;
    public static int levelNumber;

    // Each particle takes 7 ints: x and y in fixed point, color at 4, expiry time at 5 (-1 = unused),
    // sprite id at 6 (negative = plain dot).
    private static void drawParticles() {
        // This walks all 40 slots of 7 ints each, so particles must hold at least 280 entries.
        for (int index = 0; index < 40; index++) {
            if (particles[7 * index + 5] != -1) {
                // Fixed point maps to pixels around (110, 77) by * 19 >> 18, so 138000 becomes 10.
                // A coordinate beyond about 113 million overflows the multiplication.
                int px = 110 + (particles[7 * index] * 19 >> 18);
                int py = 77 + (particles[7 * index + 1] * 19 >> 18);
                graphics.setColor(particles[7 * index + 4]);
                // Dots shrink as expiry nears: 3 pixels, then 2 once under half of particleDuration
                // remains, then 1 under a quarter.
                int remaining = particles[7 * index + 5] - now;
                if (particles[7 * index + 6] >= 0) {
                    // This cycles through 12 frames every 2000 ticks of now, starting at the
                    // stored sprite id.
                    drawSprite(particles[7 * index + 6] + 12 * (now % 2000) / 2000, px, py, 3, 0);
                } else if (remaining < particleDuration >> 2) {
                    graphics.fillRect(px, py, 1, 1);
                } else if (remaining < particleDuration >> 1) {
                    graphics.fillRect(px, py, 2, 2);
                } else {
                    graphics.fillRect(px, py, 3, 3);
                }
            }
        }
    }

    private static void releaseLevelRatings() {
        levelRatings = null;
    }

    /**
     * The 48-byte array is reused when present and zeroed. The levelNumber > 1 paths index
     * levelRatings[levelNumber - 2], so they need this after releaseLevelRatings or
     * freeLevelRatings has nulled it.
     */
    private static void resetLevelRatings() {
        if (levelRatings == null) {
            levelRatings = new byte[48];
        }

        for (int index = 0; index < 48; index++) {
            levelRatings[index] = 0;
        }

        progressMapEndTime = 0;
    }

    private static void freeLevelRatings() {
        levelRatings = null;
    }

    private static int levelCellX(int slot) {
        // Slots sit in a 4-column grid centered on x = 110. The grid height is 173, or, when 175 -
        // getFontHeight(1024) - 5 is smaller, that value less half its excess over 124. The width
        // is three quarters of the height, at least 112, with 4-pixel margins. If
        // getFontHeight(1024) is 10, the height is 142 and the width 106 is raised to 112. Cells
        // are then 26 wide, with slot 0 centered at 71 and slot 3 at 149.
        return 110 - (((173 > 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 ? 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - 124) / 2 : 173) * 3 / 4
                > 214 ? 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5
                : (173 > 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 ? 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - 124) / 2 : 173) * 3 / 4)
                < 112 ? 112
                : (173 > 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 ? 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - 124) / 2 : 173) * 3 / 4
                > 214 ? 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5
                : (173 > 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 ? 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - 124) / 2 : 173) * 3 / 4) / 2
                + 4 + slot % 4 * (((((173 > 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 ? 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - 124) / 2
                : 173) * 3 / 4 > 214 ? 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5
                : (173 > 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 ? 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - 124) / 2 : 173) * 3 / 4)
                < 112 ? 112
                : (173 > 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 ? 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - 124) / 2 : 173) * 3 / 4
                > 214 ? 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5
                : (173 > 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 ? 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - 124) / 2 : 173) * 3 / 4) - 8)
                / 4) + (((((173 > 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 ? 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - 124) / 2 : 173) * 3
                / 4 > 214 ? 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5
                : (173 > 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 ? 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - 124) / 2 : 173) * 3 / 4)
                < 112 ? 112
                : (173 > 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 ? 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - 124) / 2 : 173) * 3 / 4
                > 214 ? 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5
                : (173 > 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 ? 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - 124) / 2 : 173) * 3 / 4) - 8)
                / 4 >> 1);
    }

    private static int levelCellY(int slot) {
        // The row is slot / 4, with rows 32 pixels apart, starting 98 above the grid bottom. The
        // grid bottom is the grid height plus half the free space above it, less 4. Within a row,
        // y is getFontHeight(0) plus half of what is left of 32.
        return (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED)
                - (173 > 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 ? 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - 124) / 2 : 173) >> 1) - 4
                + (173 > 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 ? 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - 124) / 2 : 173) - 96 - 2
                + slot / 4 * 32 + getFontHeight(FONT_SMALL_BOLD) + (32 - getFontHeight(FONT_SMALL_BOLD) >> 1);
    }

    private static void updateProgressMap() {
        if (mapScrollStart != -1 && now >= mapScrollStart) {
            // mapScrollSpeed acts as scroll speed and never drops below 256, so a run of negative
            // mapScrollAccel still reaches its end.
            mapScrollSpeed += frameDelta * mapScrollAccel;
            if (mapScrollSpeed < 256) {
                mapScrollSpeed = 256;
            }

            int step = frameDelta * mapScrollSpeed;
            if (mapMode == 1) {
                mapScroll -= step;
                int scrolled = mapScroll * 19 >> 17;
                // Returning to the first panel, the scroll slows within 220 pixels of zero, holds
                // speed within 440, and stops at 0.
                if (scrolled < 220) {
                    mapScrollAccel = -1;
                } else if (scrolled < 440) {
                    mapScrollAccel = 0;
                }

                if (scrolled <= 0) {
                    mapScroll = 0;
                    mapScrollStart = -1;
                }
            } else {
                mapScroll += step;
                int scrolled = mapScroll * 19 >> 17;
                int target = 220 * (mapWorld + 1);
                // The scroll slows over the last half panel (110 pixels) before the target.
                if (target - scrolled < 110) {
                    mapScrollAccel = -1;
                    if (scrolled >= target) {
                        // snap to the target panel (inverse of the * 19 >> 17 scaling, rounded up so
                        // the scaled-back scroll is the target itself)
                        mapScroll = (target * 131072 + 18) / 19;
                        mapScrollStart = -1;
                        progressMapEndTime = now + 2000;
                        // Moving mapStartTime 2400 back puts now past both the 1800 message window
                        // and the 2200 to 2350 burst window, so arrival shows the sprite steadily
                        // without replaying either.
                        mapStartTime = now - 2400;
                    }
                }
            }
        }

        if (mapMode != 1 && levelNumber > 1 && now >= mapStartTime + 1800 && levelFailed == 1) {
            levelFailed = 0;
        }

        // This runs on every update inside the 150-tick window, so each such frame spawns a full
        // burst.
        if (mapMode != 1 && levelNumber > 1 && now >= mapStartTime + 1800 + 400 && now <= mapStartTime + 1800 + 400 + 150) {
            int originX = levelCellX(mapLevelSlot);
            int originY = levelCellY(mapLevelSlot);
            levelFailed = 0;
            // A levelRatings value of 0 gives 20 particles, 1 gives 12, and anything else 6.
            int count = 6;
            if (levelRatings[levelNumber - 2] == 1) {
                count = 12;
            } else if (levelRatings[levelNumber - 2] == 0) {
                count = 20;
            }

            for (int index = 0; index < count; index++) {
                // radius is at least 80, so the modulo below never divides by zero. dy is half the
                // other leg, which flattens the burst into an ellipse.
                int radius = 80 + randomNonNegative() % 60;
                int dx = randomNonNegative() % radius;
                int dy = fixedSqrt(radius * radius - dx * dx) >> 1;
                int vx = dx << 3;
                // Bits 1 and 0 pick the horizontal and vertical sign, covering all four quadrants.
                int signs = randomNonNegative();
                if ((signs & 2) == 0) {
                    vx = -vx;
                }

                if ((signs & 1) == 0) {
                    dy = -dy;
                }

                spawnParticle(originX, originY, vx, dy, 3000, 8);
            }
        }

        updateParticles();
    }

    private static void drawProgressMap() {
        int scroll = mapScroll * 19 >> 17;
        // A return scroll draws all four panels 220 apart. A forward scroll draws only the current
        // and next panels, and after arrival the next one is drawn centered.
        if (mapMode == 1 && now >= mapScrollStart && mapScrollStart != -1) {
            drawTiles(-scroll);

            for (int panel = 0; panel < 4; panel++) {
                drawMapPage(panel, 110 - scroll + panel * 220);
            }

            drawHorizon(-scroll);
        } else if (mapMode == 2 && now >= mapScrollStart) {
            if (mapScrollStart != -1) {
                drawTiles(-scroll);
                drawHorizon(-scroll);
                drawMapPage(mapWorld, 110 - scroll + mapWorld * 220);
                drawMapPage(mapWorld + 1, 110 - scroll + (mapWorld + 1) * 220);
                drawEarnedRating(scroll);
            } else {
                drawTiles(-scroll);
                drawHorizon(-scroll);
                drawMapPage(mapWorld + 1, 110);
                drawEarnedRating(scroll);
            }
        } else {
            drawTiles(-scroll);
            drawHorizon(-scroll);
            drawMapPage(mapWorld, 110);
            drawEarnedRating(scroll);
        }

        // foreground sprites move slightly faster than the scroll (parallax)
        int firstX = mapFirstSpriteX - scroll;
        // Each sprite is shifted by an eighth of its distance from center; at x = 190 that adds
        // 10.
        int firstShift = (firstX - 110) / 8;
        drawSprite(324, firstX + firstShift, 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) + 1, 33, 0);
        int secondX = mapSecondSpriteX - scroll;
        int secondShift = (secondX - 110) / 8;
        drawSprite(325, secondX + secondShift, 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) + 1, 33, 0);
        drawSprite(325, secondX + secondShift + 36 + 1, 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) + 1, 33, 0);
        if (levelNumber > 1 && now < mapStartTime + 1800) {
            boolean visible = true;
            // The message blinks 200 on and 200 off for the first 800 ticks after mapStartTime, then
            // stays until 1800.
            if (now < mapStartTime + 800) {
                visible = (now - mapStartTime) % 400 < 200;
            }

            if (visible) {
                String message;
                if (levelRatings[levelNumber - 2] == 0) {
                    message = labels[143];
                } else if (levelRatings[levelNumber - 2] == 1) {
                    message = labels[142];
                } else {
                    message = labels[141];
                }

                int textWidth = measureText(1025, message);
                int textHeight = getFontHeight(1025);
                int frameY = levelCellY(4);
                // The height is rounded up to even so the half used for centering is exact.
                if (textHeight % 2 == 1) {
                    textHeight++;
                }

                // With text 80 by 12, the frame is 100 by 18.
                drawPanel(110, frameY, textWidth * 5 >> 2, textHeight * 6 >> 2);
                graphics.setColor(1289471);
                textColor = 17370;
                drawOutlinedString(1025, message, 110, levelCellY(4) - (textHeight >> 1), 17);
            }
        }

        drawSoftKeys(32, 35);
    }

    private static void drawEarnedRating(int scroll) {
        if (levelNumber < 2) {
            return;
        }

        // The rating sprite and particles appear only 1800 ticks after mapStartTime and blink
        // until 2200.
        if (now < mapStartTime + 1800) {
            return;
        }

        drawParticles();
        boolean visible = true;
        if (now < mapStartTime + 1800 + 400) {
            visible = now % 400 < 200;
        }

        if (visible) {
            int cellX = levelCellX(mapLevelSlot);
            int cellY = levelCellY(mapLevelSlot);
            int spriteX = cellX + (mapWorld * 220 - scroll);
            drawSprite(321 + levelRatings[levelNumber - 2], spriteX, cellY, 3, 0);
        }
    }

    private static void drawHorizon(int offset) {
        // The ground sits 10 below the grid bottom (159 when getFontHeight(1024) is 10), clamped
        // to 136 through 174 - getFontHeight(1024).
        int groundY = (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED)
                - (173 > 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 ? 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - 124) / 2 : 173) >> 1) - 4
                + (173 > 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 ? 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5 - 124) / 2 : 173) + 6 + 4;
        if (groundY > 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 1) {
            groundY = 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 1;
        }

        if (groundY < 136) {
            groundY = 136;
        }

        fillGradientVertical(0, groundY, 220, 176 - groundY, 13994805, 16494159, 8);
        graphics.setColor(10172930);
        graphics.drawLine(0, groundY, 220, groundY);
        graphics.setColor(13994805);
        // perspective lines fanning out from the screen center
        for (int lineX = offset; lineX < 220; lineX += 24) {
            // Each line leans out by half its distance from x = 110, so the fan widens downward.
            graphics.drawLine(lineX, groundY + 1, lineX + (lineX - 110 >> 1), 176);
        }

        int gap = 2;
        // Gaps double (2, 4, 8, ...), so lines crowd near the horizon; the last one may land at or
        // past y = 176.
        while (groundY < 176) {
            groundY += gap;
            drawHLine(0, groundY, 220);
            gap *= 2;
        }
    }

    private static final int COLOR_WHITE = 0xFFFFFF;
    private static final int COLOR_BORDER = 0x03ADEA;
    private static final int COLOR_SLOT_NORMAL = 0xA9FFAE;
    private static final int COLOR_SLOT_HIGHLIGHT = 0xEBFFAE;
    private static final int COLOR_SLOT_LABEL = 0x000000;

    private static final int FONT_SMALL_BOLD = 0;
    private static final int FONT_SMALL_BOLD_OUTLINED = 1024;

    private static final int ANIM_DURATION = 1400;
    private static final int ANIM_CYCLE = 400;

    public static int[] tableData;
    public static int statusValue;
    public static int auxValue;
    public static int gExtride2;
    public static int runTick;
    public static int mapMode;
    public static int numberLabels;
    public static int engineSubstate;

    // Draws one page of the progress map centred on x: shadowed frame, title, 3x4 slot grid and
    // side sprites.
    private static void drawMapPage(int page, int x) {
        // The cull uses a fixed half-width of 110 against a 220-wide screen, not the computed
        // panelWidth, so the whole panel is skipped only once it is completely off either side.
        if(x - 110 > 220) return;
        if(x + 110 < 0) return;

        int availableHeight = 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 5;
        // Short screens shrink the panel to midway between availableHeight and 124. For example, a
        // font height of 15 gives availableHeight 155, so the height is 155 - 31/2 = 140.
        int panelHeight = 173 > availableHeight ? availableHeight - (availableHeight - 124) / 2 : 173;
        // The width is 3/4 of the height, floored at 112. A height of 140 gives 105, which is then
        // raised to 112.
        int panelWidth = panelHeight * 3 / 4 > 214 ? availableHeight : panelHeight * 3 / 4;
        if (panelWidth < 112) {
            panelWidth = 112;
        }
        int panelLeft = x - (panelWidth >> 1);
        // The shift binds looser than the minus, so this centres the panel in the area above the
        // bold text line and then lifts it 4.
        int panelTop = (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - panelHeight >> 1) - 4;

        // Shadow layers behind the panel
        for(int offset = 3; offset > 0; offset--) {
            graphics.setColor(COLOR_WHITE);
            graphics.fillRect(panelLeft + (2 * offset), panelTop + (2 * offset), panelWidth, panelHeight);
            graphics.setColor(COLOR_BORDER);
            graphics.drawRect(panelLeft + (2 * offset), panelTop + (2 * offset), panelWidth, panelHeight);

            graphics.setColor(COLOR_BORDER);
            graphics.drawRect(panelLeft + (2 * offset), panelTop + (2 * offset) - 3, panelWidth, 2);
        }

        // 96 is the grid height: 3 rows of 32.
        int gridY = panelTop + panelHeight - 96 - 2;
        int boxY = gridY - getFontHeight(FONT_SMALL_BOLD_OUTLINED);

        // Panel background: vertical gradient down to boxY
        fillGradientVertical(panelLeft, panelTop, panelWidth, boxY - panelTop, 16776959, 16756220, 0x08);

        // Solid band from boxY to the bottom of the panel
        graphics.fillRect(panelLeft, boxY, panelWidth, panelTop + panelHeight - boxY);

        // Panel border
        graphics.setColor(COLOR_BORDER);
        graphics.drawRect(panelLeft, panelTop, panelWidth, panelHeight);

        // Thin strip along the top edge
        graphics.setColor(COLOR_BORDER);
        graphics.drawRect(panelLeft + 1, panelTop - 1, panelWidth, 2);

        // Page title
        graphics.setColor(636662);
        textColor = 16719863;
        drawOutlinedString(FONT_SMALL_BOLD_OUTLINED, labels[42 + page].toUpperCase(), x, gridY - 4, 33);

        // === Slot blinking logic ===
        int slot = 0;
        int highlightSlot;
        int blinkActive; // 0: off, 1: on

        // Once mapStartTime + 1800 is reached, the highlight moves on to slot levelNumber - 1, and
        // it shows only while mapScrollStart is -1.
        if (now >= mapStartTime + 1800) {
            highlightSlot = levelNumber - 1;
            blinkActive = 0;

            if (mapScrollStart == -1) {
                blinkActive = 1; // Always on if mapScrollStart == -1

                // Blink window after the delay
                int animStart = mapStartTime + 1800 + ANIM_CYCLE + 200;
                // The window starts at mapStartTime + 2400 and lasts 1400, which is 3.5 blink cycles.
                // mapMode 1 keeps the highlight steady instead.
                if (mapMode != 1 && now >= animStart && now < animStart + ANIM_DURATION) {
                    // On for the first 200 of every 400, off for the rest
                    blinkActive = ((now - animStart) % 400 < 200) ? 1 : 0;
                }
            }
        } else {
            // Before the delay: highlight stays on
            blinkActive = 1;
            highlightSlot = levelNumber - 2;
        }

        // === Rendering of slots (3 rows x 4 columns) ===
        for(int i = 0; i < 3; ++i) {
            int slotX = panelLeft + 4;

            for(int j = 0; j < 4; ++j) {
                // The global slot index is page * 12 + slot, because each page holds 12 slots.
                if(page * 12 + slot == highlightSlot && blinkActive != 0) {
                    graphics.setColor(COLOR_SLOT_HIGHLIGHT); // Blink ON
                } else {
                    graphics.setColor(COLOR_SLOT_NORMAL); // Blink OFF
                }

                // Draw slot
                graphics.fillRect(slotX + 2, gridY + 14, (panelWidth - 4 - 4) / 4 - 2, 18);

                // Slot label
                graphics.setColor(COLOR_SLOT_LABEL);
                // Labels are indexed by the slot within the page, so every page shows the same 12
                // labels.
                drawOutlinedString(FONT_SMALL_BOLD, labels[156 + slot], slotX + ((panelWidth - 4 - 4) / 4 >> 1), gridY, 17);

                // Icon from levelRatings for the slots before the current one
                if (page * 12 + slot < levelNumber - 2) {
                    int iconX = slotX + ((panelWidth - 4 - 4) / 4 >> 1);
                    int iconY = gridY + getFontHeight(FONT_SMALL_BOLD) + (32 - getFontHeight(FONT_SMALL_BOLD) >> 1);
                    drawSprite(
                            321 + levelRatings[page * 12 + slot],
                            iconX,
                            iconY,
                            3,
                            0
                    );
                }

                slotX += (panelWidth - 4 - 4) / 4;
                slot++;
            }

            gridY += 32;
        }

        // === Decorative sprites on both sides ===
        drawSprite(
                21,
                panelLeft + 4,
                panelTop + 4,
                20,
                0
        );

        drawSprite(
                21,
                x + (panelWidth >> 1) - 4,
                panelTop + 4,
                24,
                0
        );

    }
	public static int displayMode;
	public static int displayState;
	public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
	public static final byte[] IEND_CHUNK = "IEND".getBytes();
	public static short[][] shortTables;
	public static byte[] readBuffer = new byte[4096];
	public static int readLength;
	public static Image[] images = new Image[423];
	public static int loadedCount;
	public static boolean musicPlaying = false;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int screen;
	public static int nextScreen = -1;
	public static int lastScreen = -1;
	public static boolean screenChanged;
	public static int lastFrameTime;
	public static int[] softKeyValues = new int[4];
	public static int[] keyCodes;
	public static boolean keyPressedFlag;
	public static boolean keyReleasedFlag;
	public static boolean keyRepeatFlag;
	public static int heldKeys;
	public static String[] strings = new String[319];
	public static int[] keyTimes = new int[20];
	public static boolean[] keyLatched = new boolean[20];
	public static int keyQueueSize = 0;
	public static boolean initialized = false;
	public static boolean interrupted;
	public static boolean suspended;
	public static boolean needsReset;
	public static boolean exitRequested;
	public static int menuIndex;
	public static boolean menuChanged;
	public static int menuCount;
	public static int[] menuValues = new int[5];
	public static int[] menuPositions = new int[8];
	public static int menuTop;
	public static int menuLeft;
	public static int menuWidth;
	public static int menuHeight;
	public static int menuScroll;
	public static int[] menuLayout;
	public static int lastPage;
	public static String[] textLines = new String[150];
	public static int layoutTextX;
	public static int layoutTextY;
	public static int textIndex;
	public static int scrollLine;
	public static int scrollTarget;
	public static int animTime;
	public static int animStep;
	public static int totalScore;
	public static int bestScore;
	public static int coins;
	public static int progressMapEndTime;
	public static int stageStartTime;
	public static int nextStageTime;
	public static int stageEndMode;
	public static int stageBackground;
	public static int stageBanner;
	public static int levelWorld;
	public static int levelIndexInWorld;
	public static int stageEndStep;
	public static int stageEndActive;
	public static int levelFailed;
	public static byte[] levelRatings;
	public static int pictureTimeout;
	public static int pictureImage;
	public static int timerDuration;
	public static int timerElapsed;
	public static int gameStep;
	public static int previousSlot;
	public static int activeSlot;
	public static int heldItem;
	public static boolean selectionLocked;
	public static int selectionTime;
	public static int waiterAnimTime;
	public static int selectionDelay;
	public static int waiterIdleStep;
	public static int cameraTarget;
	public static int waiterTargetNode;
	public static boolean focusing;
	public static short[] cameraPoints;
	public static int noSlot;
	public static int[] slotTypes;
	public static int[] slotVariants;
	public static short[] slotTable;
	public static boolean[] flashingSlots;
	public static int[] slotValues;
	public static int cursorColumn;
	public static int cursorRow;
	public static int cursorMoveTime;
	public static int noItem;
	public static int[] pairKinds;
	public static int[] pairValues;
	public static int[] pairExtras;
	public static int[] holderItems;
	public static int[] holderStarts;
	public static int[] holderEnds;
	public static int[] holderProgress;
	public static int[] holderExtras;
	public static int[] workerItems;
	public static int[] workerStarts;
	public static int[] workerStates;
	public static int[] workerProgress;
	public static int[] workerExtras;
	public static int[] deviceItems;
	public static int[] deviceStarts;
	public static int[] deviceStates;
	public static int[] deviceProgress;
	public static int[] deviceExtras;
	public static int[] deviceLevels;
	public static boolean bonusActive;
	public static int eventId;
	public static int eventStep;
	public static boolean eventDone;
	public static int comboItem;
	public static int lastItem;
	public static int waiterSpeedLevel;
	public static int[] customerTypes;
	public static int[] customerStates;
	public static int[] customerProgress;
	public static int[] customerStartTimes;
	public static int[] customerEndTimes;
	public static int[] customerMarks;
	public static int[] customerTips;
	public static short[] customerTable;
	public static int hintEndTime;
	public static int hintId;
	public static int tutorialStep;
	public static boolean tutorialMode;
	public static int gameScore;
	public static short[] scoreTable;
	public static int currentTime;

	private static void startProgressMap(int mode) {
		progressMapEndTime = -1;
		mapStartTime = now;
		// Ratings start at level 2, so level 2 is world 0 index 0 and level 14 is world 1 index 0.
		mapWorld = (levelNumber - 2) / 12;
		mapLevelSlot = (levelNumber - 2) % 12;
		mapScrollSpeed = 0;
		// mapWorld is multiplied before the division, so for world 1 this is 220*131072/19 =
		// 1517675, and world 0 gives 0.
		mapScroll = mapWorld * 220 * 131072 / 19;
		if (mode == 1) {
			mapScrollStart = now;
			mapScroll = 4553027;
			mapScrollAccel = 1;
			mapFirstSpriteX = 207;
			mapSecondSpriteX = 660;
			levelFailed = 0;
		} else if (mode == 2) {
			// Past level 48, mode 2 is handled like mode 0 and is recorded as mode 0 in
			// mapMode.
			if (levelNumber > 48) {
				mode = 0;
				mapScrollStart = -1;
				progressMapEndTime = now + 5000;
			} else {
				// The map scroll begins 4200 ms from now.
				mapScrollStart = now + 1800 + 400 + 2000;
				mapScrollAccel = 1;
			}
		} else {
			mapScrollStart = -1;
			progressMapEndTime = now + 5000;
		}
		if (mapWorld == 0) {
			mapFirstSpriteX = 207;
		} else {
			mapFirstSpriteX = 233;
		}
		if (mapWorld < 3) {
			mapSecondSpriteX = 647;
		} else {
			mapSecondSpriteX = 641;
		}
		mapMode = mode;
		// rate the finished level by its score
		if (levelNumber > 1 && mode != 1) {
			if (gameScore <= 0) {
				levelRatings[levelNumber - 2] = 0;
				levelFailed = 1;
				return;
			}
			if (gameScore <= 100) {
				levelRatings[levelNumber - 2] = 1;
				return;
			}
			levelRatings[levelNumber - 2] = 2;
		}
	}

	private static void finishProgressMap() {
		progressMapEndTime = now;
	}

	private static void handleProgressMapInput(int key) {
		if (keyMatches(key, 196616)) {
			finishProgressMap();
		}
		// Scrolling is guarded so that scrollLine stays within 0 to layoutMaxScroll.
		if (isKeyDown(131072) && scrollLine > 0) {
			scrollByLine(4);
		}
		if (isKeyDown(131074) && scrollLine < layoutMaxScroll) {
			scrollByLine(2);
		}
	}

	private static void drawTiles(int offsetX) {
		for (int y = 0; y < 176; y += 19) {
			for (int x = offsetX; x < 220; x += 19) {
				// offsetX may be negative. Tiles starting more than 19 pixels left of the screen
				// are skipped but still iterated over.
				if (x + 19 >= 0) {
					drawSprite(20, x, y, 20, 0);
				}
			}
		}
	}

	private static void resetPicture() {
		pictureTimeout = 0;
	}

	private static void closePicture() {
		unloadSprites(7);
	}

	private static void updatePicture() {
		if (pictureTimeout != -1 && now >= pictureTimeout) {
			advancePicture();
		}
	}

	private static void drawPictureScreen() {
		for (int y = 0; y < 176; y += 19) {
			for (int x = 0; x < 220; x += 19) {
				drawSprite(20, x, y, 20, 0);
			}
		}
		graphics.setColor(0);
		// Each layout value here is built from the same expression. The text box height is the
		// space left under the 104-pixel image (less 112) rounded down to whole lines of
		// getFontHeight(0), plus 4. For example, with metrics 20 and 13 that is 43/13*13+4 = 43, so
		// the panel top is 77 - 73 = 4.
		graphics.fillRect(43,
				(175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED)) / 2 - (104 + ((175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 104 - 4 - 2 - 2) / getFontHeight(FONT_SMALL_BOLD) * getFontHeight(FONT_SMALL_BOLD) + 4)) / 2 - 2,
				134, 108);
		// Anchor 17 is HCENTER|TOP, so the image is centred on x 110, inside the 134-wide backdrop
		// that spans 43 to 177.
		drawSprite(pictureImage, 110, (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED)) / 2 - (104 + ((175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 104 - 4 - 2 - 2) / getFontHeight(FONT_SMALL_BOLD) * getFontHeight(FONT_SMALL_BOLD) + 4)) / 2, 17,
				0);
		graphics.setColor(16777200);
		graphics.fillRect(6,
				(175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED)) / 2 - (104 + ((175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 104 - 4 - 2 - 2) / getFontHeight(FONT_SMALL_BOLD) * getFontHeight(FONT_SMALL_BOLD) + 4)) / 2 + 104
				+ 1, 208, (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 104 - 4 - 2 - 2) / getFontHeight(FONT_SMALL_BOLD) * getFontHeight(FONT_SMALL_BOLD) + 4);
		graphics.setColor(0);
		graphics.drawRect(6,
				(175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED)) / 2 - (104 + ((175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 104 - 4 - 2 - 2) / getFontHeight(FONT_SMALL_BOLD) * getFontHeight(FONT_SMALL_BOLD) + 4)) / 2 + 104
				+ 1, 207, (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 104 - 4 - 2 - 2) / getFontHeight(FONT_SMALL_BOLD) * getFontHeight(FONT_SMALL_BOLD) + 4);
		graphics.setColor(0);
		drawLines(fontType, layoutTextX, layoutTextY, scrollLine);
		drawSoftKeys(32, 35);
		// The arrows are drawn only when the text has more than one page.
		if (scrollLine > 0 || scrollLine < layoutMaxScroll) {
			drawScrollArrows(scrollLine > 0, scrollLine < layoutMaxScroll);
		}
	}

	private static void openPicture() {
		loadSprites(7);
		String text;
		// A timeout of -1 means the picture never advances on its own.
		if (levelNumber <= 1) {
			pictureTimeout = -1;
			text = labels[37];
			pictureImage = 400;
		} else {
			pictureTimeout = now + 3000;
			text = labels[312];
			pictureImage = 401;
		}
		// The text box geometry must match drawPictureScreen, or the laid-out lines will not fit the box
		// that is drawn.
		layoutBox(FONT_SMALL_BOLD, text, 6,
				(175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED)) / 2 - (104 + ((175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 104 - 4 - 2 - 2) / getFontHeight(FONT_SMALL_BOLD) * getFontHeight(FONT_SMALL_BOLD) + 4)) / 2 + 104
				+ 1, 208, (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 104 - 4 - 2 - 2) / getFontHeight(FONT_SMALL_BOLD) * getFontHeight(FONT_SMALL_BOLD) + 4, 2, 2, 15, true);
	}

	private static void advancePicture() {
		if (pictureImage == 401) {
			pictureImage = 402;
			pictureTimeout = -1;
			return;
		}
		// The 401 image steps once to 402 and then waits for input. Any other image sets the
		// timeout to now, so the next updatePicture call fires advancePicture again.
		pictureTimeout = now;
	}

	private static void handlePictureInput(int key) {
		if (keyMatches(key, 196616)) {
			advancePicture();
		}
		if (isKeyDown(131072) && scrollLine > 0) {
			scrollByLine(4);
		}
		if (isKeyDown(131074) && scrollLine < layoutMaxScroll) {
			scrollByLine(2);
		}
	}

	private static void startLevelTimer(int duration) {
		levelTimeLimit = duration;
		levelTimeElapsed = 0;
		// A new timer starts stopped, and elapsed time only accumulates while timerRunning is
		// true.
		timerRunning = false;
	}

	private static void advanceLevelTimer() {
		if (timerRunning) {
			levelTimeElapsed += frameDelta;
		}
	}

	// brings value into the range [0, range)
	private static int wrap(int value, int range) {
		// range must be positive or this never ends. Cost grows with |value| / range. For example,
		// wrap(-1, 5) is 4 and wrap(5, 5) is 0.
		for (; value < 0; value += range) {}
		for (; value >= range; value -= range) {}
		return value;
	}

	private static void loadWaypoints() {
		waypoints = loadShorts(0, 4014, 140, null);
	}

	private static void selectSlot(int slot) {
		activeSlot = slot;
		heldItem = noItem;
		waiterFrame = 180;
		selectionTime = 0;
		waiterAnimTime = now + 5000;
		waiterMoving = false;
		// focusSlot replaces several values set just above. It sets selectionTime to now and
		// waiterMoving to true (false for type 8). Because waiterMoving is still false and
		// activeSlot already holds slot when it calls currentSlot(), previousSlot ends up equal to
		// slot.
		focusSlot(slot);
		waiterNode = waiterTargetNode;
		// The waiter snaps straight to the node instead of walking. Waypoints are stored as x,y
		// pairs at index waiterTargetNode*2 and scaled by 262144/19, so a coordinate of 19 becomes
		// 262144. Stored values above 8191 would overflow an int here.
		waiterX = waypoints[waiterTargetNode << 1] * 262144 / 19;
		waiterY = waypoints[(waiterTargetNode << 1) + 1] * 262144 / 19;
		carryingSupply = false;
		waiterIdleStep = 0;
	}

	private static int currentSlot() {
		// While the waiter is moving, no slot counts as current.
		if (!waiterMoving) {
			return activeSlot;
		}
		return noneIndex;
	}

	private static boolean isHoldingItem() {
		return heldItem != noItem;
	}

	private static boolean isIdle() {
		// This is idle only after more than 5000 ms since the last selection, with nothing held,
		// no supply carried, and no walk in progress.
		return now - selectionTime > 5000 && heldItem == noItem && !carryingSupply && currentSlot() != noneIndex;
	}

	private static void initSlots() {
		noneIndex = -1;
		slotKinds = new int[18];
		slotKindIndex = new int[18];
		flashingSlots = new boolean[18];
		slotPreviousLevel = new int[18];
		for (int slot = 0; slot < 18; slot++) {
			clearSlot(slot);
		}
		slotTable = loadShorts(0, 3094, 280, null);
	}

	/**
	 * A free slot has type -1. Duplicates are allowed, and findSlot returns the first match. The
	 * result is -1 when all 18 slots are used.
	 */
	private static int addSlot(int type, int variant) {
		for (int slot = 0; slot < 18; slot++) {
			if (slotKinds[slot] == -1) {
				clearSlot(slot);
				slotKinds[slot] = type;
				slotKindIndex[slot] = variant;
				return slot;
			}
		}
		return -1;
	}

	private static void clearSlot(int slot) {
		slotKinds[slot] = -1;
		slotKindIndex[slot] = -1;
		flashingSlots[slot] = false;
		slotPreviousLevel[slot] = -1;
	}

	private static int findSlot(int type, int variant) {
		for (int slot = 0; slot < 18; slot++) {
			if (slotKinds[slot] == type && slotKindIndex[slot] == variant) {
				return slot;
			}
		}
		return noneIndex;
	}

	// slot table rows hold 7 entries: type, variant, then five stats
	private static int slotStat(int type, int variant, int stat) {
		// The result is -1 when no row matches or stat is outside 0 to 4. Stat 0 is in
		// thousandths, so a stored 3 is returned as 3000.
		for (int row = 0; row < slotTable.length; row += 7) {
			if (slotTable[row] == type && slotTable[row + 1] == variant) {
				switch (stat) {
					case 0:
						return slotTable[row + 2] * 1000;
					case 1:
						return slotTable[row + 3];
					case 2:
						return slotTable[row + 4];
					case 3:
						return slotTable[row + 5];
					case 4:
						return slotTable[row + 6];
					default:
						return -1;
				}
			}
		}
		return -1;
	}

	private static void resetCursor() {
		// This puts the cursor in the centre of the 5 by 5 grid. moveCursor wraps at the edges, so
		// column 4 plus 1 becomes 0.
		cursorColumn = 2;
		cursorRow = 2;
		cursorMoveTime = 0;
	}

	private static void moveCursor(int dx, int dy) {
		cursorColumn += dx;
		cursorColumn = wrap(cursorColumn, 5);
		cursorRow += dy;
		cursorRow = wrap(cursorRow, 5);
		cursorMoveTime = now;
	}

	private static int slotAtCursor() {
		for (int slot = 0; slot < 18; slot++) {
			if (cursorColumn == getSlotColumn(slot) && cursorRow == getSlotRow(slot)) {
				return slot;
			}
		}
		return noneIndex;
	}

	/**
	 * Each item has two parts stored at index item*2 and item*2+1, so 50 items fill 100 entries. An
	 * item is free when the kind of part 0 is -1.
	 */
	private static void initItems() {
		noItem = -1;
		itemBase = new int[100];
		itemTopping = new int[100];
		itemFinish = new int[100];
		for (int itemIndex = 0; itemIndex < 50; itemIndex++) {
			clearItem(itemIndex);
		}
	}

	private static int addItem(int kind) {
		for (int itemIndex = 0; itemIndex < 50; itemIndex++) {
			if (itemBase[itemIndex * 2] == -1) {
				clearItem(itemIndex);
				itemBase[itemIndex * 2] = kind;
				return itemIndex;
			}
		}
		return -1;
	}

	private static void clearItem(int itemIndex) {
		for (int part = 0; part < 2; part++) {
			itemBase[itemIndex * 2 + part] = -1;
			itemTopping[itemIndex * 2 + part] = -1;
			itemFinish[itemIndex * 2 + part] = -1;
		}
	}

	private static boolean itemsEqual(int first, int second) {
		for (int part = 0; part < 2; part++) {
			if (itemBase[first * 2 + part] != itemBase[second * 2 + part] || itemTopping[first * 2 + part] != itemTopping[second * 2 + part]
					|| itemFinish[first * 2 + part] != itemFinish[second * 2 + part]) {
				return false;
			}
		}
		return true;
	}

	private static int itemPartCount(int itemIndex) {
		int count = 0;
		for (int part = 0; part < 2; part++) {
			if (itemBase[itemIndex * 2 + part] != -1) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The first part of source overwrites the second part of target. The second part of source is
	 * dropped. Copying must come before clearing, and a target equal to source ends up cleared.
	 */
	private static void mergeItems(int target, int source) {
		itemBase[target * 2 + 1] = itemBase[source * 2];
		itemTopping[target * 2 + 1] = itemTopping[source * 2];
		itemFinish[target * 2 + 1] = itemFinish[source * 2];
		clearItem(source);
	}

	private static void initPrepStations() {
		prepLevel = new int[3];
		preparedItem = new int[3];
		prepItem = new int[3];
		prepStart = new int[3];
		prepEnd = new int[3];
		for (int station = 0; station < 3; station++) {
			clearPrepStation(station);
		}
	}

	private static int setPrepStation(int station, int upgradeLevel) {
		// clearPrepStation leaves prepStart and prepEnd as they were.
		clearPrepStation(station);
		prepLevel[station] = upgradeLevel;
		return station;
	}

	private static void clearPrepStation(int station) {
		prepLevel[station] = -1;
		preparedItem[station] = noItem;
		prepItem[station] = noItem;
	}

	private static void initToppingStations() {
		toppingLevel = new int[3];
		toppingItem = new int[3];
		toppingType = new int[3];
		toppingStart = new int[3];
		toppingEnd = new int[3];
		for (int station = 0; station < 3; station++) {
			clearToppingStation(station);
		}
	}

	private static int setToppingStation(int station, int upgradeLevel) {
		clearToppingStation(station);
		toppingLevel[station] = upgradeLevel;
		return station;
	}

	private static void clearToppingStation(int station) {
		toppingLevel[station] = -1;
		toppingItem[station] = noItem;
		toppingType[station] = -1;
	}

	private static void initFinishStations() {
		finishLevel = new int[2];
		finishItem = new int[2];
		finishType = new int[4];
		finishStart = new int[2];
		finishEnd = new int[2];
		for (int station = 0; station < 2; station++) {
			clearFinishStation(station);
		}
	}

	private static int setFinishStation(int station, int upgradeLevel) {
		clearFinishStation(station);
		finishLevel[station] = upgradeLevel;
		return station;
	}

	private static void clearFinishStation(int station) {
		finishLevel[station] = -1;
		finishItem[station] = noItem;
		finishType[station] = -1;
	}

	/**
	 * A level of -1 gives 1, level 0 gives 2, and level 1 gives 3.
	 */
	private static int finishChoiceCount(int station) {
		if (finishUpgrade[station] == -1) {
			return 1;
		}
		return 2 + finishUpgrade[station];
	}

	private static void initFinishUpgrades() {
		finishUpgrade = new int[2];
		for (int station = 0; station < 2; station++) {
			clearFinishUpgrade(station);
		}
	}

	private static int setFinishUpgrade(int station, int upgrade) {
		finishUpgrade[station] = upgrade;
		return station;
	}

	private static void clearFinishUpgrade(int station) {
		finishUpgrade[station] = -1;
	}

	private static void resetSpecial() {
		specialActive = false;
	}

	private static int clearSpecial() {
		specialActive = false;
		return 0;
	}

	private static void resetSupply() {
		supplyLevel = -1;
		supplyCount = 0;
	}

	private static int setSupply(int upgradeLevel) {
		supplyLevel = upgradeLevel;
		supplyCount = 0;
		supplyPending = false;
		return 0;
	}

	private static void clearSupply() {
		supplyLevel = -1;
	}

	private static void resetHandover() {
		handedTime = 0;
		handedItem = noItem;
	}

	private static int clearHandover() {
		handedTime = 0;
		handedItem = noItem;
		return 0;
	}

	private static void resetStoredItem() {
		shelfItem = noItem;
	}

	private static boolean hasStoredItem() {
		return shelfItem != noItem;
	}

	private static int clearStoredItem() {
		shelfItem = noItem;
		return 0;
	}

	private static void resetWaiterSpeedLevel() {
		waiterSpeedLevel = 0;
	}

	private static int setWaiterSpeedLevel(int value) {
		waiterSpeedLevel = value;
		return 0;
	}

	private static void clearWaiterSpeedLevel() {
		waiterSpeedLevel = 0;
	}

	private static int activeCustomerCount() {
		int count = 0;
		for (int customer = 0; customer < 4; customer++) {
			if (customerState[customer] != 0) {
				count++;
			}
		}
		return count;
	}

	// fades from 255 down to 0 as the time moves from the start to the end time
	private static int customerAlpha(int customer, int time) {
		// During the first 22 tutorial steps, customers stay fully opaque.
		if (tutorialActive && tutorialStep <= 21) {
			return 255;
		}
		int alpha;
		// The shift binds looser than the subtraction, so elapsed time is scaled by 256 before
		// dividing. For example, start 0, end 10000 and time 2500 give 64, so alpha is 191. Equal
		// start and end times divide by zero. Elapsed times above 8388607 ms overflow.
		if ((alpha = 255 - (time - customerStartTimes[customer] << 8) / (customerEndTimes[customer] - customerStartTimes[customer])) < 0) {
			alpha = 0;
		}
		if (alpha > 255) {
			alpha = 255;
		}
		return alpha;
	}

	private static void initCustomers() {
		customerTypes = new int[4];
		customerState = new int[4];
		customerOrderTimes = new int[4];
		customerEndTimes = new int[4];
		customerOrders = new int[4];
		customerTips = new int[4];
		customerStartTimes = new int[4];
		customerTable = loadShorts(0, 3374, 640, null);
		for (int customer = 0; customer < 4; customer++) {
			clearCustomer(customer);
		}
	}

	private static int addCustomer(int type) {
		for (int customer = 0; customer < 4; customer++) {
			// The state is left at 0 here, so this index counts as free until something else sets
			// its state.
			if (customerState[customer] == 0) {
				clearCustomer(customer);
				customerTypes[customer] = type;
				customerStartTimes[customer] = now;
				// Customer table rows are 8 shorts wide. The patience is entry 0 times entry 2
				// seconds, so entries 4 and 3 give 12000 ms. The result is -1 when all 4 customers
				// are active.
				customerEndTimes[customer] = now + customerTable[customerTypes[customer] << 3] * (1000 * customerTable[(customerTypes[customer] << 3) + 2]);
				return customer;
			}
		}
		return -1;
	}

	private static void clearCustomer(int customer) {
		customerTypes[customer] = -1;
		customerState[customer] = 0;
		customerOrderTimes[customer] = 0;
		customerEndTimes[customer] = 0;
		customerOrders[customer] = noItem;
		customerTips[customer] = 0;
	}

	private static void moveCustomer(int target, int source) {
		customerTypes[target] = customerTypes[source];
		customerState[target] = customerState[source];
		customerOrderTimes[target] = customerOrderTimes[source];
		customerEndTimes[target] = customerEndTimes[source];
		customerOrders[target] = customerOrders[source];
		customerTips[target] = customerTips[source];
		customerStartTimes[target] = customerStartTimes[source];
		clearCustomer(source);
	}

	private static void extendCustomer(int customer, int steps) {
		if (customerState[customer] >= 4) {
			return;
		}
		// Each step shifts the window later by entry 2 seconds. The start never moves past now,
		// and the end is capped at 5 steps from now, so an entry 2 of 3 gives a cap of 15000 ms.
		// States of 4 and above are left unchanged.
		int extra = 1000 * customerTable[(customerTypes[customer] << 3) + 2] * steps;
		customerStartTimes[customer] += extra;
		if (customerStartTimes[customer] > now) {
			customerStartTimes[customer] = now;
		}
		customerEndTimes[customer] += extra;
		int limit = 5 * (1000 * customerTable[(customerTypes[customer] << 3) + 2]);
		if (customerEndTimes[customer] - now > limit) {
			customerEndTimes[customer] = now + limit;
		}
	}

	/**
	 * The order matters. initSlots and initItems set noneIndex and noItem before anything compares
	 * against them. initCustomers and initFinishUpgrades allocate what resetGame clears.
	 * loadWaypoints must run before resetGame because selectSlot reads waypoints.
	 */
	private static void initGame() {
		gameStep = 0;
		initSlots();
		initItems();
		initPrepStations();
		initToppingStations();
		initFinishStations();
		resetSpecial();
		resetHandover();
		resetSupply();
		initCustomers();
		resetCursor();
		resetStoredItem();
		loadWaypoints();
		resetWaiterSpeedLevel();
		initFinishUpgrades();
		resetGame();
	}

	private static void resetGame() {
		for (int slot = 0; slot < 18; slot++) {
			clearSlot(slot);
		}
		for (int itemIndex = 0; itemIndex < 50; itemIndex++) {
			clearItem(itemIndex);
		}
		for (int station = 0; station < 3; station++) {
			clearPrepStation(station);
		}
		for (int station = 0; station < 3; station++) {
			clearToppingStation(station);
		}
		for (int customer = 0; customer < 4; customer++) {
			clearCustomer(customer);
		}
		for (int station = 0; station < 2; station++) {
			clearFinishStation(station);
			clearFinishUpgrade(station);
		}
		clearWaiterSpeedLevel();
		clearSupply();
		// clearHandover returns 0, so this adds a type 5 slot with variant 0. Since every slot was
		// just cleared, addSlot hands back slot 0.
		selectSlot(addSlot(5, clearHandover()));
		setWaiterSpeedLevel(0);
		addOrUpgradeSlot(1, 0);
		addOrUpgradeSlot(2, 0);
		gameStep = 0;
	}

	// points the waiter at the given slot according to its type
	private static void focusSlot(int slot) {
		previousSlot = currentSlot();
		activeSlot = slot;
		selectionTime = now;
		waiterIdleStep = 0;
		waiterMoving = true;
		int type = slotKinds[slot];
		int variant = slotKindIndex[slot];
		// Type 8 clears waiterMoving at once. Unlisted types keep moving to the old waiterTargetNode.
		switch (type) {
			case 0:
				waiterTargetNode = 11 + variant;
				return;
			case 1:
				if (variant == 0) {
					waiterTargetNode = 2;
				} else if (variant == 1) {
					waiterTargetNode = 1;
				} else {
					waiterTargetNode = 3;
				}
				return;
			case 2:
				if (variant == 0) {
					waiterTargetNode = 9;
				} else if (variant == 1) {
					waiterTargetNode = 10;
				} else {
					waiterTargetNode = 8;
				}
				return;
			case 3:
				{
					int shift = 0;
					if (variant == 0) {
						shift = 1;
					}
					// Variant 0 maps to node 6, and every other variant maps to node 7.
					waiterTargetNode = 7 - shift;
					return;
				}
			case 4:
				waiterTargetNode = 4;
				return;
			case 5:
				waiterTargetNode = 5;
				return;
			case 6:
				waiterTargetNode = 0;
				return;
			case 8:
				waiterMoving = false;
				break;
			default:
				break;
		}
	}

	private static int walkSpeed() {
		if (waiterSpeedLevel <= 0) {
			return 1000;
		}
		// A stored 5 gives 500. With no matching row, slotStat returns -1 and this yields 0.
		return slotStat(8, waiterSpeedLevel, 0) / 10;
	}

	private static void resetMessageBox() {
		messageCloseTime = 0;
		messageType = -1;
	}

	private static void updateMessageBox() {
		// A negative end time keeps the message. resetMessageBox's 0 clears it on the next update.
		if (messageCloseTime >= 0 && now >= messageCloseTime) {
			messageType = -1;
		}
	}
	public static int mainState;
	public static int subState;
	public static final byte[] PNG_PLTE = "PLTE".getBytes();
	public static final byte[] PNG_IEND = "IEND".getBytes();
	public static int pendingIndex = -1;
	public static boolean repaintNeeded;
	public static String[] messages = new String[150];
	public static int revealTime;
	public static int elapsedTime;
	public static int tableLeft;
	public static int tableTop;
	public static int tableRight;
	public static int tableBottom;
	public static int dealerIndex;
	public static int turnIndex;
	public static int round;
	public static int phase;
	public static boolean roundOver;
	public static int slotCount;
	public static int emptySlot;
	public static int[] slotLanes;
	public static boolean[] slotFlashing;
	public static int[] revealedCards;
	public static int cursorMode;
	public static int noCard;
	public static int[] topCards;
	public static int[] topPlayed;
	public static int[] topPlayTimes;
	public static int[] bottomCards;
	public static int[] bottomPlayed;
	public static int[] bottomMoods;
	public static int[] bottomShowTimes;
	public static int[] bottomHideTimes;
	public static int centerCount;
	public static int centerIndex;
	public static int centerOffset;
	public static int centerTimer;
	public static int centerState;
	public static int[] laneEffects;
	public static int[] laneStates;
	public static int[] laneTimes;
	public static int[] laneCards;
	public static short[] effectTable;
	public static int markerOffset;
	public static int firstSparkleFrame;
	public static int secondSparkleFrame;
	public static boolean topMarkerDrawn;
	public static boolean bottomMarkerDrawn;
	public static int tableStyle;
	public static int leftPanelSprite;
	public static int rightPanelSprite;
	public static int rightLabelSprite;
	public static int bottomPanelSprite;
	public static int shelfBaseSprite;
	public static int tableSprite;
	public static int tileSprite;
	public static int markerSprite;
	public static int prepBaseSprite;
	public static int blinkCounter;
	public static boolean hideMarkers;
	public static boolean markersLocked;
	public static int noticeTime;
	public static int idleTicks;

	private static void drawBoard() {
		int compassY = 166;
		if (sceneId == 0) {
			drawSceneZeroSky();
			compassY = 142;
		} else if (sceneId == 1) {
			drawSceneOneSky();
		} else if (sceneId == 2) {
			drawSceneTwoSky();
		} else {
			drawSceneThreeSky();
		}

		int floorEdgeX = 66;
		int indentStep = 5;
		int tileStepX = spriteWidth(tileSprite);
		int tileStepY = spriteHeight(tileSprite);
		if (sceneId == 3) {
			indentStep = 3;
		}
		if (sceneId == 1) {
			floorEdgeX = 17 + tileStepX;
		}
		// left side of the floor, drawn row by row with a growing indent
		int floorRowY;
		// Rows run from y = 52 to below 154, and each row's start moves right by indentStep (5, or
		// 3 in scene 3).
		for (floorRowY = 52; floorRowY < 154; floorRowY += tileStepY) {
			for (int tileX = floorEdgeX; tileX >= 0; tileX -= tileStepX) {
				drawSprite(tileSprite, tileX, floorRowY, 24, 0);
			}
			floorEdgeX += indentStep;
		}
		// right side of the floor, drawn back upwards
		int rightX = floorEdgeX - indentStep;
		int topY = 52 + spriteHeight(tileSprite);
		for (; floorRowY >= topY; floorRowY -= tileStepY) {
			for (int tileX = rightX; tileX < 220; tileX += tileStepX) {
				drawSprite(tileSprite, tileX, floorRowY, 36, 0);
			}
			rightX -= indentStep;
		}
		drawSprite(tableSprite, 70, 52, 20, 0);
		drawCursorMarker(true, false);
		drawCursorMarker(true, true);
		if (sceneId == 0) {
			drawSceneZeroBackdrop();
		} else if (sceneId == 1) {
			drawSceneOneBackdrop();
		} else if (sceneId == 2) {
			drawSceneTwoBackdrop();
		} else {
			drawSceneThreeBackdrop();
		}

		drawSprite(rightPanelSprite, 155, 45, 20, 0);
		drawSupplyStation();
		if (sceneId == 2) {
			drawSprite(90, 155 + spriteWidth(rightPanelSprite) + 1, 45 + spriteHeight(rightPanelSprite), 40, 0);
			drawSprite(sceneEdgeImage, 161, 77, 20, 0);
		} else if (sceneId == 3) {
			drawSprite(90, 155 + spriteWidth(rightPanelSprite) - 2, 45 + spriteHeight(rightPanelSprite), 40, 0);
			drawSprite(sceneEdgeImage, 160, 77, 20, 0);
		} else {
			drawSprite(90, 155 + spriteWidth(rightPanelSprite), 45 + spriteHeight(rightPanelSprite), 40, 0);
			drawSprite(sceneEdgeImage, 165, 77, 20, 0);
		}

		drawPrepStations();
		if (sceneId == 2) {
			drawSprite(leftPanelSprite, 48, 45, 20, 0);
		} else {
			drawSprite(leftPanelSprite, 45, 45, 20, 0);
		}

		drawSpecialStation();

		// the shelf goes on top when the waiter overlaps it
		boolean shelfOnTop = false;
		int waiterScreenX;
		// waiterX is fixed point: waiterX * 19 >> 18 moves 19 px per 1 << 18, so 262144 gives 19.
		// The multiply overflows int once waiterX is beyond about 113 million.
		if ((waiterScreenX = 110 + (waiterX * 19 >> 18)) + 17 >= 109 && waiterScreenX < 109 + spriteWidth(shelfBaseSprite)
				&& 77 + (waiterY * 19 >> 18) + 50 < 77 + (spriteHeight(shelfBaseSprite) >> 1)) {
			shelfOnTop = true;
		}
		boolean handoverOnTop = false;
		if (waiterTargetNode == 5 && !waiterMoving) {
			handoverOnTop = true;
		}
		// With the waiter standing at node 5, the handover and finish stations move after the
		// waiter so they paint on top. Otherwise they sit underneath.
		if (!handoverOnTop) {
			drawHandover();
			drawFinishStations();
		}
		if (!shelfOnTop) {
			drawShelf();
		}
		drawWaiter();
		if (handoverOnTop) {
			drawHandover();
			drawFinishStations();
		}
		if (shelfOnTop) {
			drawShelf();
		}
		drawSprite(bottomPanelSprite, 59, 119, 20, 0);

		drawToppingStations();
		// Skipped when a station or customer already drew the cursor highlight during this
		// paint. This keeps the corners from being painted twice.
		if (!topMarkerDrawn) {
			boolean skip = false;
			int slot;
			// A type-0 slot whose customer is active gets no fallback highlight here.
			if ((slot = slotAtCursor()) != noneIndex && slotKinds[slot] == 0 && isCustomerActive(slotKindIndex[slot])) {
				skip = true;
			}
			if (!skip) {
				drawCursorMarker(false, false);
				drawCursorTop();
			}
		}

		if (!bottomMarkerDrawn) {
			drawCursorMarker(false, true);
			drawCursorBottom();
		}

		if (!tutorialActive) {
			boolean showNotice = false;
			// A negative goalReachedTime disables the notice. Otherwise it lasts 3000 ms.
			if (goalReachedTime >= 0 && now < goalReachedTime + 3000) {
				showNotice = true;
			}
			if (levelTimeElapsed >= levelTimeLimit) {
				int slideOffset = 0;
				// During the first second after closing time the clock slides out: the offset goes
				// from 0 to -28.
				if (levelTimeLimit - levelTimeElapsed > -1000) {
					drawLevelClock(compassY, (levelTimeLimit - levelTimeElapsed) * 29 / 1000);
				} else if (!showNotice) {
					int boxHeight = getFontHeight(FONT_SMALL_BOLD_OUTLINED) + 4;
					// Between 1 and 2 s after closing time, slideOffset falls from boxHeight to 0,
					// so the box slides down from just above the screen. After that it rests at
					// y = 0.
					if (levelTimeLimit - levelTimeElapsed > -2000) {
						slideOffset = (2000 + (levelTimeLimit - levelTimeElapsed)) * boxHeight / 1000;
					}
					int wd = measureText(FONT_SMALL_BOLD_OUTLINED, labels[64]);
					int labelX = 110 - (wd >> 1);
					int labelY = 2 - slideOffset;
					graphics.setColor(16767557);
					graphics.fillRect(labelX - 3, -slideOffset, wd + 6, boxHeight);
					graphics.setColor(8388608);
					graphics.drawRect(labelX - 3, -slideOffset, wd + 6, boxHeight - 1);
					textColor = 16764960;
					graphics.setColor(8388608);
					drawOutlinedString(FONT_SMALL_BOLD_OUTLINED, labels[64], labelX, labelY, 20);
				}
			} else {
				int offset = 0;
				if (levelTimeElapsed < 1000) {
					// The clock slides in over the first second. At 500 ms the offset is -14500
					// / 1000 = -14.
					offset = -((1000 - levelTimeElapsed) * 29) / 1000;
				}
				drawLevelClock(compassY, offset);
			}
			if (showNotice) {
				int firstLineWidth = measureText(FONT_SMALL_BOLD_OUTLINED, labels[315]);
				int secondLineWidth = measureText(FONT_SMALL_BOLD_OUTLINED, labels[316]);
				int wd = firstLineWidth >= secondLineWidth ? firstLineWidth : secondLineWidth;
				int noticeHeight = 2 * getFontHeight(FONT_SMALL_BOLD_OUTLINED);
				// The frame is 5/4 of the wider line, so 80 px text gives 100 px, and it is two
				// font lines tall.
				drawPanel(110, noticeHeight >> 1, wd * 5 / 4, noticeHeight);
				textColor = 16776192;
				graphics.setColor(1014754);
				drawOutlinedString(FONT_SMALL_BOLD_OUTLINED, labels[315], 110, 0, 17);
				drawOutlinedString(FONT_SMALL_BOLD_OUTLINED, labels[316], 110, getFontHeight(FONT_SMALL_BOLD_OUTLINED), 17);
				wd = measureText(FONT_SMALL_BOLD_OUTLINED, labels[316]);
				drawSprite(120, 110 - wd / 2 - 4, getFontHeight(FONT_SMALL_BOLD), 24, 0);
				drawSprite(120, 110 + wd / 2 + 4, getFontHeight(FONT_SMALL_BOLD), 20, 0);
			}
		}
	}

	private static void drawCursorMarker(boolean backPass, boolean lowerCorners) {
		if (tutorialActive && tutorialTextShown) return;

		// Cell origin. For row 2 and column 1 this is x = 40 + 8 + 1 + 28 = 77 and y = 78.
		// row*col/2 truncates.
		int x = 40 + cursorRow * 4 + cursorRow * cursorColumn / 2 + cursorColumn * 28;
		int y = 40 + cursorRow * 19;

		/* figure out the size of the box we will use for highlighting */
		int markerSize = (cursorColumn < 1 || cursorColumn > 3) ? 2
				: ((1 == cursorRow || 3 == cursorRow || 0 == cursorRow) ? 1
						: (2 == cursorRow ? (2 == cursorColumn ? 2 - (backPass ? 1 : 0) : 1) : 2));
		// The back pass draws only size-1 markers and the other pass the rest. drawBoard calls both
		// passes at different layers, so each cell gets its marker once.
		if (backPass && markerSize != 1) return;
		if (!backPass && markerSize == 1) return;
		int slot = slotAtCursor();
		int cursorSlotType = -1;
		if (slot >= 0)
			cursorSlotType = slotKinds[slot];
		if (cursorSlotType == 2 || cursorSlotType == 4 || cursorSlotType == 3) {
			return;
		}
		int markerDy = (markerSize == 2 ? 2 : 12);

		if (!lowerCorners) {
			// No unselected marker is drawn at row 1, column 4.
			if (cursorRow != 1 || cursorColumn != 4) {
				if (markerSize == 1) {
					drawSprite(markerSprite, x - markerOffset, y + markerDy - markerOffset, 20, 0);
					drawSprite(markerSprite + 1, x + markerOffset + 30, y + markerDy - markerOffset, 24, 0);
				} else {
					drawSprite(140, x - markerOffset, y + markerDy - markerOffset, 20, 0);
					drawSprite(141, x + markerOffset + 30, y + markerDy - markerOffset, 24, 0);
				}
			}
			return;
		}
		// the lower edge belongs to the next row
		int lowerX = 40 + (cursorRow + 1) * 4 + (cursorRow + 1) * cursorColumn / 2 + cursorColumn * 28;
		int lowerY = 40 + (cursorRow + 1) * 19;
		if (markerSize == 1) {
			drawSprite(markerSprite + 2, lowerX - markerOffset - 1, lowerY + markerDy + markerOffset, 36, 0);
			drawSprite(markerSprite + 3, lowerX + markerOffset + 30, lowerY + markerDy + markerOffset, 40, 0);
			return;
		}
		drawSprite(142, lowerX - markerOffset, lowerY + markerDy + markerOffset, 36, 0);
		drawSprite(143, lowerX + markerOffset + 30, lowerY + markerDy + markerOffset, 40, 0);
	}

	private static void drawCursorTop() {
		if (tutorialActive && tutorialTextShown) return;

		drawCursorTopCorners(true);
	}

	private static void drawCursorTopCorners(boolean withSelector) {
		if (tutorialActive && tutorialTextShown) return;

		drawSprite(136, 40 + cursorRow * 4 + cursorRow * cursorColumn / 2 + cursorColumn * 28 - markerOffset,
				40 + cursorRow * 19 - markerOffset, 20, 0);
		// The right corner uses the next column's origin, and drawCursorBottom uses the next row's
		// origin for the bottom corners.
		drawSprite(137, 40 + cursorRow * 4 + cursorRow * (cursorColumn + 1) / 2 + (cursorColumn + 1) * 28 + markerOffset,
				40 + cursorRow * 19 - markerOffset, 24, 0);
		if (withSelector) {
			drawSelector();
		}
		topMarkerDrawn = true;
	}

	private static void drawCursorBottom() {
		if (tutorialActive && tutorialTextShown) return;

		drawSprite(138, 40 + (cursorRow + 1) * 4 + (cursorRow + 1) * cursorColumn / 2 + cursorColumn * 28 - markerOffset,
				40 + (cursorRow + 1) * 19 + markerOffset, 36, 0);
		drawSprite(139, 40 + (cursorRow + 1) * 4 + (cursorRow + 1) * (cursorColumn + 1) / 2 + (cursorColumn + 1) * 28 + markerOffset,
				40 + (cursorRow + 1) * 19 + markerOffset, 40, 0);
		bottomMarkerDrawn = true;
	}

	private static void drawSelector() {
		if (tutorialActive && tutorialTextShown) return;

		int selectorDx = 12;
		int selectorDy = 8;
		// Column 0 shifts the selector by (6, -4) instead of (12, 8).
		if (0 == cursorColumn) {
			selectorDx -= 6;
			selectorDy -= 12;
		}
		drawSprite(125, 40 + cursorRow * 4 + cursorRow * cursorColumn / 2 + cursorColumn * 28 + selectorDx,
				40 + cursorRow * 19 + selectorDy, 40, 0);
	}

	/**
	 * Returns true while the slot should be visible and false during a blink gap. A non-flashing
	 * slot is always visible. In the first second there are two gaps (250–500 and 750–1000 ms), in
	 * the second second four shorter ones, and in the third it toggles every 100 ms. Calling this
	 * has side effects once 3000 ms is reached.
	 */
	private static boolean isSlotVisible(int slotNumber) {
		if (!flashingSlots[slotNumber]) return true;

		int flashTime = levelTimeElapsed;
		if (frameDelta > 150 && levelTimeElapsed < 2000) {
			return (sceneFrameCount % 2 == 0);
		}

		if (flashTime < 1000) {
			return ((flashTime > 250 && flashTime < 500) ||
					(flashTime > 750 && flashTime < 1000));
		}

		if (levelTimeElapsed < 2000) {
			flashTime = flashTime - 1000;
			return ((flashTime > 125 && flashTime < 250) ||
					(flashTime > 375 && flashTime < 500) ||
					(flashTime > 625 && flashTime < 750) ||
					(flashTime > 875 && flashTime < 1000));
		}

		if (levelTimeElapsed < 3000) {
			return (levelTimeElapsed / 100 % 2 == 1);
		}

		// Clearing the flag here makes the burst below spawn only once per slot, and later calls
		// return true straight away.
		flashingSlots[slotNumber] = false;

		// Same cell formula as the marker code, with getSlotRow in the row place and getSlotColumn
		// in the column place, plus 14 and 9.
		flashTime = 40 + getSlotRow(slotNumber) * 4 + getSlotRow(slotNumber) * getSlotColumn(slotNumber) / 2 + getSlotColumn(slotNumber) * 28 + 14;
		int burstY = 40 + getSlotRow(slotNumber) * 19 + 9;

		for (int particleIndex = 0; particleIndex < 10; particleIndex++) {
			/* radius between 80 and 139 */
			int burstRadius = 80 + randomNonNegative() % 60;
			int legX = randomNonNegative() % burstRadius;
			// burstVy is half of the other leg of a right triangle with hypotenuse burstRadius. For
			// example, radius 100 and legX 60 give sqrt(6400) = 80, halved to 40, and burstVx =
			// 480.
			int legYSquared = burstRadius * burstRadius - legX * legX;
			int burstVy = fixedSqrt(legYSquared) >> 1;
			int burstVx = legX << 3;
			// Two independent random bits pick the signs, so all four quadrants occur.
			int bits = randomNonNegative();
			if ((bits & 2) == 0) {
				burstVx = -burstVx;
			}
			if ((bits & 1) == 0) {
				burstVy = -burstVy;
			}
			spawnParticle(flashTime, burstY, burstVx, burstVy, 3000, 8);
		}

		return true;
	}

	/* method isSlotHidden()
	 *  check if the slot is hidden in a blink gap
	 * @return true if is hidden
	 *         false if otherwise
	 */
	private static boolean isSlotHidden(int slotNumber) {
		// The short-circuit means isSlotVisible, which can end the flash and spawn particles, only
		// runs for flashing slots with no previous level.
		if (slotPreviousLevel[slotNumber] == -1
				&& flashingSlots[slotNumber]
				&& !isSlotVisible(slotNumber)) return true;

		return false;
	}

	private static boolean isShowingOldLevel(int slotNumber) {
		if (!flashingSlots[slotNumber]) return false;

		if (slotPreviousLevel[slotNumber] == -1) return false;

		if (isSlotVisible(slotNumber)) return false;

		return true;
	}

	private static void drawPrepStations() {
		// The first pass draws every station. The second pass adds sparkles, prepared items and
		// markers so they lie above all stations.
		for (int prepIndex = 0; prepIndex < 3; ++prepIndex) {
			int slot = findSlot(1, prepIndex);
			if (slot == noneIndex) continue;
			if (isSlotHidden(slot)) continue;
			int shownLevel;
			if (isShowingOldLevel(slot)) {
				shownLevel = slotPreviousLevel[slot];
			} else {
				shownLevel = prepLevel[prepIndex];
			}

			int prepX = 72;
			// Station x is 99 for index 0, 72 for index 1 and 126 for index 2.
			if (prepIndex == 0) {
				prepX += 27;
			} else if (prepIndex == 2) {
				prepX += 54;
			}
			int stationIcon = slotStat(1, shownLevel, 4);

			drawSprite(prepBaseSprite, prepX + 1, 63, 36, 0);
			drawSprite(prepBaseSprite + 1, prepX + 7, 72, 36, 0);
			drawSprite(stationIcon, prepX, 72, 36, 0);

			if (isPrepBusy(prepIndex)) {
				drawProgressBar(prepX + 4, 25, prepProgress(prepIndex));
			}
		}

		for (int prepIndex = 0; prepIndex < 3; ++prepIndex) {
			int slot = findSlot(1, prepIndex);
			if (slot == noneIndex) continue;
			if (isSlotHidden(slot)) continue;
			int cx = 72;
			if (prepIndex == 0) {
				cx += 27;
			} else if (prepIndex == 2) {
				cx += 54;
			}

			if (slot == slotAtCursor()) {
				if (firstSparkleFrame < 12) {
					drawSprite(8 + firstSparkleFrame, cx + 3, 27, 3, 0);
				}
				if (secondSparkleFrame < 12) {
					drawSprite(8 + secondSparkleFrame, cx + 27, 46, 3, 0);
				}
				drawCursorTop();
			}

			if (preparedItem[prepIndex] != noItem) {
				// the prepared item slides in during its first half second
				if (now >= prepEnd[prepIndex] && now < prepEnd[prepIndex] + 500) {
					// Over 500 ms, dy goes from -8 to 0 and dx from -2 to 0. At 250 ms they are -4
					// and -1.
					int dy = -8 + 8 * (now - prepEnd[prepIndex]) / 500;
					int dx = -2 + 2 * (now - prepEnd[prepIndex]) / 500;
					drawItem(preparedItem[prepIndex], cx + 16 + dx, 57 + dy, false, -1, false);
					drawSprite(74 + prepLevel[prepIndex], cx + 3, 32, 20, 0);
				} else {
					drawItem(preparedItem[prepIndex], cx + 16, 57, false, -1, false);
				}
			}

			if (isQueued(slot)) {
				drawSprite(118, cx + 13 + 2 + 1, 42, 3, 0);
			}

			if (slot == slotAtCursor()) drawCursorBottom();
		}
	}

	/* method drawToppingStations()
	 *  draw the topping stations
	 */
	private static void drawToppingStations() {
		for (int toppingIndex = 0; toppingIndex < 3; ++toppingIndex) {
			int slot = findSlot(2, toppingIndex);
			if (slot == noneIndex) continue;
			if (isSlotHidden(slot)) continue;
			int shownLevel;
			if (isShowingOldLevel(slot)) {
				shownLevel = slotPreviousLevel[slot];
			} else {
				shownLevel = toppingLevel[toppingIndex];
			}
			int cx = 86;
			// Station x is 117 for index 0, 86 for index 1 and 148 for index 2.
			if (toppingIndex == 0) {
				cx += 31;
			} else if (toppingIndex == 2) {
				cx += 62;
			}
			int stationIcon = slotStat(2, shownLevel, 4);
			drawSprite(stationIcon, cx, 120, 20, 0);
			if (slot == slotAtCursor()) {
				if (toppingItem[toppingIndex] == noItem) {
					if (firstSparkleFrame < 12) {
						drawSprite(8 + firstSparkleFrame, cx + 4, 128, 3, 0);
					}
					if (secondSparkleFrame < 12) {
						drawSprite(8 + secondSparkleFrame, cx + 21, 134, 3, 0);
					}
				}
				drawCursorTop();
			}
			if (toppingItem[toppingIndex] != noItem) {
				drawItem(toppingItem[toppingIndex], cx + 16, 136, false, -1, false);
			}

			if (isToppingActive(toppingIndex)) {
				drawProgressBar(cx + 7, 137, toppingProgress(toppingIndex));
			}
			if (isToppingActive(toppingIndex) || toppingItem[toppingIndex] != noItem && now - toppingEnd[toppingIndex] < 500) {
				int toppingKind = toppingType[toppingIndex];
				int x = cx + spriteWidth(stationIcon) - 1;
				int y = 120 + spriteHeight(stationIcon) * 2 / 3;
				int sinceShow = now - toppingStart[toppingIndex];
				int sinceHide = now - toppingEnd[toppingIndex];
				// bubble grows when shown, shrinks when hidden, and idles in between
				int bubbleFrame;
				// Frames 0..4 while growing and 5..1 while shrinking. When idle it alternates
				// frames 5 and 6 every 200 ms.
				if (sinceShow >= 0 && sinceShow < 500) {
					bubbleFrame = sinceShow / 100;
				} else if (sinceHide >= 0 && sinceHide < 500) {
					bubbleFrame = (500 - sinceHide) / 100;
				} else {
					bubbleFrame = 5 + (sinceShow + 100) % 400 / 200;
				}
				drawSprite(96 + bubbleFrame, x, y, 40, 0);
				// The topping sprite appears only after the bubble is fully grown and while the hide
				// time is not yet past. It alternates two frames every 200 ms.
				if (sinceShow > 500 && sinceHide <= 0) {
					drawSprite(103 + 2 * toppingKind + sinceShow % 400 / 200, x - 17, y - 18, 17, 0);
				}
			}

			if (isQueued(slot)) {
				drawSprite(118, cx + 16 + 2, 124, 3, 0);
			}
			if (slot == slotAtCursor()) drawCursorBottom();
		}
	}

	private static void drawCustomers() {
		int cursorCustomer = -1;
		for (int customerIndex = 3; customerIndex >= 0; --customerIndex) {
			int slot = findSlot(0, customerIndex);
			if (slot == noneIndex) continue;
			drawCustomer(customerIndex, slot);
			if (isCustomerActive(customerIndex)) {
				if (slot == slotAtCursor()) {
					cursorCustomer = customerIndex;
				} else {
					drawCustomerTable(customerIndex, false);
				}
			}
		}

		// the customer under the cursor is drawn last so it stays on top
		if (cursorCustomer >= 0) drawCustomerTable(cursorCustomer, true);

		if (cursorColumn == 1 && cursorRow > 0) {
			drawSelector();
		}
	}

	/* method isCustomerActive()
	 *  check if the customer is in an active state
	 */
	private static boolean isCustomerActive(int customerIndex) {
		int stateValue = customerState[customerIndex];

		// Customer states 2, 5 and 6 count as inactive.
		return (stateValue != 5
				&& stateValue != 6
				&& stateValue != 2);
	}

	private static void drawCustomer(int customerIndex, int customerSlot) {
		if (customerState[customerIndex] == 0) return;

		// Customers map to rows 5 - customerIndex, so customer 3 is row 2 at x = 48, y = 78, and
		// customer 0 is row 5.
		int x = 40 + (5 - customerIndex) * 4;
		int y = 40 + (5 - customerIndex) * 19;

		if (customerState[customerIndex] != 5 && customerState[customerIndex] != 6) {
			drawCustomerSprite(customerIndex, x - 8, y - 12);
		}

		if (customerSlot == slotAtCursor()) {
			drawCursorTopCorners(!isCustomerActive(customerIndex));
		}

		if (customerState[customerIndex] != 6) {
			int x0 = 40 + (5 - customerIndex - 1) * 4;
			int y0 = 40 + (5 - customerIndex - 1) * 19;
			int dishY = y0 + (40 + (5 - customerIndex) * 19 - y0 >> 1);
			int dishX = x0 + (40 + (5 - customerIndex - 1) * 4 + (5 - customerIndex - 1) / 2 + 28 - x0 >> 1);
			// In state 4 the order shows until 1000 ms before customerEndTimes, and sprite 124
			// replaces it after that.
			if (customerState[customerIndex] == 4) {
				if (customerEndTimes[customerIndex] - now > 1000) {
					drawItem(customerOrders[customerIndex], dishX + 4, dishY + 11, false, -1, false);
				} else {
					drawSprite(124, dishX + 4, dishY, 3, 0);
				}
				if (isQueued(customerSlot)) {
					drawSprite(118, dishX, dishY, 20, 0);
				}
			} else if (customerState[customerIndex] == 5) {
				drawSprite(115, dishX + 4, dishY, 3, 0);
				if (isQueued(customerSlot)) {
					drawSprite(118, dishX, dishY, 20, 0);
				}
			}
		}

		if (customerSlot == slotAtCursor()) {
			drawCursorBottom();
		}
	}

	/* method drawCustomerSprite()
	 *  draw the icon of a customer
	 */
	private static void drawCustomerSprite(int customerIndex, int x, int y) {
		// customerTable holds 8 shorts per customer type, and the icon sits in field 7. A value of
		// -1 means the type has no icon.
		int customerSprite = customerTable[(customerTypes[customerIndex] << 3) + 7];
		if (-1 == customerSprite) {
			// look for the next customer type that has an icon, skipping 24..27
			int fallbackType = customerTypes[customerIndex];

			while (customerTable[(fallbackType << 3) + 7] == -1
					|| (fallbackType >= 24 && fallbackType <= 27)) {
				// The search wraps from 39 back to 0. At least one type in 0..39 outside 24..27
				// must have an icon, or this loop never ends.
				if (++fallbackType > 39) fallbackType = 0;
			}

			customerSprite = customerTable[(fallbackType << 3) + 7];
		}

		// States below 4 with a fade value under 24 use the icon two frames on, and state 2 uses
		// the next frame.
		if (customerAlpha(customerIndex, now) < 24 && customerState[customerIndex] < 4) {
			customerSprite += 2;
		} else if (2 == customerState[customerIndex]) {
			++customerSprite;
		}

		int iy = y - spriteHeight(customerSprite) / 2;
		x = x - spriteWidth(customerSprite);
		if (x < 0) x = 0;
		if (customerTypes[customerIndex] >= 24 && customerTypes[customerIndex] <= 27) {
			// these customer types bob up and down over a 4 second cycle
			int bobTime = now % 4000;
			int bobOffset;
			if (bobTime > 2000) {
				// This is a triangle wave of ±3 px: +3 at time 0, -3 at 2000 ms, and back to +3 at
				// 4000 ms.
				bobOffset = -3 + (bobTime - 2000) * 3 / 1000;
			} else {
				bobOffset = -3 + (2000 - bobTime) * 3 / 1000;
			}

			if (bobOffset > 3) bobOffset = 3;
			if (bobOffset < -3) bobOffset = -3;
			iy = iy + bobOffset;
		}
		drawSprite(customerSprite, x, iy, 20, 0);
	}
    public static int extraValue2;
    public static int fillValue1;

    /** PNG palette chunk type */
    public static final byte[] paletteChunkType = "PLTE".getBytes();
    public static boolean fullRedraw;
    public static int levelTimeLimit;
    public static int levelTimeElapsed;
    public static int fallbackValue;

    public static boolean carryingSupply;

    public static int waiterArrivedFrame;
    public static short[] waypoints;
    public static int noneIndex;
    public static int[] slotPreviousLevel;
    public static int blankId;
    public static int[] itemWidths;

    public static int[] slotCounts;

    public static int[] cardIcons;
    public static int[] altSlotItems;
    public static int[] flashStart;
    public static int[] hitTime;
    public static boolean hasBadge;
    public static int extraCount;
    public static int activeItemId;
    public static int supplyCount;
    public static int cursorCol;
    public static int frameCounter2;
    public static boolean bonusFlag;
    public static int comboTick;
    public static int shelfItem;
    public static int[] effectCounts;
    public static int[] customerOrderTimes;
    public static int[] effectStarts;
    public static int[] customerOrders;
    public static int bonusCount2;

    public static int comboCount2;
    public static boolean dirtyFlag;
    public static boolean bottomDrawn;
    public static int backIcon;
    public static int dialogType;

    private static void drawCustomerTable(int customerIndex, boolean large) {
        // A table is drawn when its customer's state is 3, or when its state is 1 and 800 ms have
        // passed since its start.
        if (customerState[customerIndex] == 3 || customerState[customerIndex] == 1 && now > customerStartTimes[customerIndex] + 800) {

            int counter2 = 1;
            int spacing = 4;
            int rowStep = 19;
            // With counter2 = 1, every offset is 4 - customerIndex, so a higher customerIndex sits
            // further up and left. It is also raised 3 px per customerIndex below.
            int x0 = 40 + (6 - counter2 - customerIndex - 1) * spacing;
            int y0 = 40 + (6 - counter2 - customerIndex - 1) * rowStep;
            int cellRightX = 40 + (6 - counter2 - customerIndex - 1) * spacing + (6 - counter2 - customerIndex - 1) / 2 + 20 + 8;
            int midX = x0 + (cellRightX - x0 >> 1);
            int midY = y0 + (rowStep >> 1);
            int baseY = midY - customerIndex * 3;
            int patience = customerAlpha(customerIndex, now);
            boolean showCurtain = true;

            // flicker when about to run out
            if (patience < 24) {
                // Below alpha 24 the curtain shows only in the upper half of each 512 ms period,
                // which gives a flicker.
                showCurtain = now % 512 > 256;
            }

            int slot = findSlot(0, customerIndex);
            int selectorX;
            int selectorY;
            int tableSpriteId;
            int queueMarkX;
            int queueMarkY;
            if (large) {
                selectorX = midX - 10;
                selectorY = baseY - 17;
                tableSpriteId = 176;
                drawSprite(176, midX, baseY, 3, 0);
                if (showCurtain) {
                    // The curtain height scales from 45 px at alpha 0 down to 0 px at alpha 255.
                    drawCurtain(midX, baseY + 23, 46 * (255 - patience) >> 8, 177);
                }

                queueMarkX = midX + 29 - 4;
                queueMarkY = baseY - 23 + 4;
                midX = midX + 6;

            } else {
                selectorX = midX - 6;
                selectorY = baseY - 12;
                tableSpriteId = 174;
                drawSprite(174, midX, baseY, 3, 0);
                if (showCurtain) {
                    drawCurtain(midX, baseY + 16, 32 * (255 - patience) >> 8, 175);
                }

                queueMarkX = midX + 20;
                queueMarkY = baseY - 16;
                midX = midX + 4;

            }

            setClipRect(0, 0, 220, 176);

            if (customerState[customerIndex] == 3) {
                drawItem(customerOrders[customerIndex], midX, baseY + spriteHeight(tableSpriteId) * 5 / 16, large,
                        customerOrderTimes[customerIndex], false);
            } else if (customerState[customerIndex] == 1) {
                if (large) {
                    drawSprite(179, midX, baseY, 3, 0);
                } else {
                    drawSprite(178, midX, baseY, 3, 0);
                }
            }

            if (slot == slotAtCursor()) {
                drawSprite(125, selectorX, selectorY, 40, 0);
                topMarkerDrawn = true;
            }

            if (isQueued(slot)) {
                drawSprite(118, queueMarkX, queueMarkY, 24, 0);
            }
        }
    }

    private static void drawItem(int item, int cx, int baseY, boolean large, int revealStart, boolean onTray) {
        // In animated mode (revealStart >= 0) each layer appears 1000 ms after the previous one,
        // starting at revealStart + 1000. A negative revealStart shows everything at once.
        int nextRevealTime = revealStart + 1000;
        if (onTray) {
            drawSprite(117, cx, baseY + 2, 33, 0);
        }

        // Each item owns two entries, at item*2 and item*2 + 1. A -1 part ends the stack early.
        for (int partIndex = 0; partIndex < 2; partIndex++) {
            int partBase = itemBase[item * 2 + partIndex];
            if (partBase == -1) {
                break;
            }

            int layerSprite = partIndex == 0 ? large ? 222 : 223 :
                    partIndex == 1 ? large ? 223 : 224 : 224 + partIndex;
            layerSprite += partBase * 15;

            // check whether the animation shows the topping yet
            int partTopping = itemTopping[item * 2 + partIndex];
            if ((revealStart < 0 || now > nextRevealTime) && partTopping != -1) {
                layerSprite += (partTopping+1) * 3;
            }
            nextRevealTime += 1000;

            if (layerSprite == 222 + 16) {
                layerSprite = 24;
            } else if (layerSprite == 222 + 22) {
                layerSprite = 25;
            } else if (layerSprite == 222) {
                layerSprite = 22;
            } else if (layerSprite == 222 + 3) {
                layerSprite = 23;
            }
            drawSprite(layerSprite, cx, baseY, 33, 0);
            int partFinish = itemFinish[item * 2 + partIndex];
            if (partFinish != -1) {
                if (revealStart < 0 || now > nextRevealTime) {
                    int finishBase = large ? 303 : 299;
                    int finishSprite = finishBase + partFinish;

                    if (finishSprite == 300 + 3) {
                        finishSprite = 26;
                    }

                    drawSprite(finishSprite, cx, baseY - spriteHeight(layerSprite) * 2 / 3, 33, 0);
                }
                nextRevealTime += 1000;
            }

            // Each layer is stacked upward by half the height of the sprite just drawn.
            baseY -= spriteHeight(layerSprite) >> 1;
            // In animated mode the stack stops at the first layer whose time has not come, so
            // later layers stay hidden.
            if (!(revealStart < 0) && now < nextRevealTime) {
                break;
            }
        }
    }

    private static void drawSpecialStation() {
        int specialSlot = findSlot(6, 0);
        if (specialSlot == noneIndex || isSlotHidden(specialSlot)) {
            return;
        }
        if (specialSlot == slotAtCursor()) {
            drawCursorTop();

        }
        int baseX = 48;
        int initY = 31;
        drawSprite(91, baseX, initY, 20, 0);
        if (specialActive) {
            int specialFrame = 92 + now % 800 / 200;
            drawSprite(specialFrame, baseX + 4, initY + 9, 20, 0);
        }
        if (isQueued(specialSlot)) {
            drawSprite(118, baseX + 11, initY + 6, 3, 0);
        }
        if (specialSlot == slotAtCursor()) {
            if (firstSparkleFrame < 12) {
                drawSprite(8 + firstSparkleFrame, baseX + 2, initY + 5, 3, 0);
            }
            if (secondSparkleFrame < 12) {
                drawSprite(8 + secondSparkleFrame, baseX + 15, initY + 17, 3, 0);
            }
        }
    }

    private static void drawSupplyStation() {
        int supplySlot = findSlot(4, 0);
        if (supplySlot == noneIndex || isSlotHidden(supplySlot)) {
            return;
        }
        int shownLevel = isShowingOldLevel(supplySlot) ? slotPreviousLevel[supplySlot] : supplyLevel;
        int stationIcon = slotStat(4, shownLevel, 4);
        int baseX = 158;
        int initY = 35;
        drawSprite(stationIcon, baseX, initY, 20, 0);
        if (supplyPending) {
            drawProgressBar(baseX - 1, initY - 4, supplyProgress());
        }
        if (supplySlot == slotAtCursor()) {
            if (firstSparkleFrame < 12) {
                drawSprite(8 + firstSparkleFrame, baseX + 2, initY + 2, 3, 0);
            }
            if (secondSparkleFrame < 12) {
                drawSprite(8 + secondSparkleFrame, baseX + 15, initY + 10, 3, 0);
            }

            drawCursorTop();

        }
        if (supplyCount > 0) {
            int elapsed = now - supplyEnd;
            // After 2200 ms the items sit in a fixed zigzag two per row: even indices step 11 px
            // left, and odd ones return to baseX + 11 one row (6 px) lower.
            if (elapsed >= 2200) {
                int cx = baseX + 8;
                int cy = initY + 13;
                for (int unitIndex = 0; unitIndex < supplyCount; unitIndex++) {
                    drawSprite(116, cx, cy, 20, 0);
                    if ((unitIndex & 1) == 0) {
                        cx -= 11;
                    } else {
                        cx = baseX + 11;
                        cy += 6;
                    }
                }
            } else {
                int overlaySprite = 83 + supplyLevel;
                int overlayX = baseX + spriteWidth(stationIcon);
                int drawY = initY + 4;
                drawSprite(overlaySprite, overlayX, drawY, 24, 0);

                // From 1000 to 2200 ms a new item appears every 300 ms. Only the newest one is
                // still moving.
                if (elapsed > 1000) {
                    elapsed -= 1000;
                    int unitInterval = 300;
                    int unitCount = 1 + elapsed / unitInterval;
                    int unitX = baseX + 8;
                    // Here rowStartX holds the x the zigzag returns to and unitY holds the y
                    // coordinate.
                    int rowStartX = baseX + 11;
                    int unitY = initY + 13;

                    for (int idx = 0; idx < unitCount; idx++) {
                        // the last one moves from the start point to its target position
                        if (idx == unitCount - 1) {
                            elapsed = elapsed % unitInterval;
                            // The newest item moves linearly from (baseX + 2, 45) to its zigzag
                            // spot over its 300 ms.
                            unitX = baseX + 2 + (unitX - (baseX + 2)) * elapsed / unitInterval;
                            unitY = 35 + 10 + (unitY - (35 + 10)) * elapsed / unitInterval;
                        }
                        drawSprite(116, unitX, unitY, 20, 0);
                        if ((idx & 1) == 0) {
                            unitX -= 11;
                        } else {
                            unitX = rowStartX;
                            unitY += 6;
                        }
                    }
                }
            }
        }
        if (isQueued(supplySlot)) {
            drawSprite(118, baseX + 11, initY + 4, 3, 0);
        }
        if (supplySlot == slotAtCursor()) {
            drawCursorBottom();
        }
    }

    private static void drawShelf() {
        int baseX = 117;
        int y = 72;
        drawSprite(shelfBaseSprite, baseX - 8, y + 5, 20, 0);
        // Position (2, 2) marks its cell before the empty-slot check, so the marker shows even
        // when the slot has no entry.
        if (cursorRow == 2 && cursorColumn == 2) {
            drawCursorMarker(false, false);
            drawCursorTop();
        }
        int shelfSlot = findSlot(7, 0);
        if (shelfSlot == noneIndex || isSlotHidden(shelfSlot)) {
            return;
        }
        drawSprite(122, baseX - 2, y, 20, 0);
        if (hasStoredItem()) {
            drawItem(shelfItem, baseX + 9, y + 12, false, -1, false);
        }
        if (isQueued(shelfSlot)) {
            drawSprite(118, baseX + 10, y + 4, 3, 0);
        }
        if (shelfSlot == slotAtCursor()) {
            if (firstSparkleFrame < 12) {
                drawSprite(8 + firstSparkleFrame, baseX, y + 2, 3, 0);
            }
            if (secondSparkleFrame < 12) {
                drawSprite(8 + secondSparkleFrame, baseX + 16, y + 8, 3, 0);
            }

        }
    }

    private static void drawFinishStations() {
        for (int finishIndex = 0; finishIndex < 2; finishIndex++) {
            int slot = findSlot(3, finishIndex);
            if (slot == noneIndex || isSlotHidden(slot)) {
                continue;
            }
            int x = 175;
            int y = 99;
            if (finishIndex == 0) {
                x -= 7;
                y -= 22;
            }
            int shownLevel = isShowingOldLevel(slot) ? slotPreviousLevel[slot] : finishLevel[finishIndex];
            int stationIcon = slotStat(3, shownLevel, 4);
            drawSprite(stationIcon, x, y, 20, 0);

            if (slot == slotAtCursor()) {
                if (finishItem[finishIndex] == noItem) {
                    if (firstSparkleFrame < 12) {
                        drawSprite(8 + firstSparkleFrame, x + 4, y + 3, 3, 0);
                    }
                    if (secondSparkleFrame < 12) {
                        drawSprite(8 + secondSparkleFrame, x + 23, y + 19, 3, 0);
                    }

                }

                drawCursorTop();
            }
            if (finishItem[finishIndex] != noItem) {
                drawItem(finishItem[finishIndex], x + 12, y + 14, false, -1, false);
            }
            if (isFinishActive(finishIndex)) {
                drawProgressBar(x + 3, y + 17, finishProgress(finishIndex));
            }
            if (isFinishActive(finishIndex) || finishItem[finishIndex] != noItem && now - finishEnd[finishIndex] < 400) {
                x += spriteWidth(stationIcon) / 2;
                y -= spriteHeight(stationIcon) / 2 - 2;
                int sinceStart = now - finishStart[finishIndex];
                int sinceEnd = now - finishEnd[finishIndex];

                int bubbleFrame;
                // The frame rises 0, 1 during the 400 ms after finishStart and falls 1, 0 during
                // the 400 ms after finishEnd. Otherwise it loops frames 2 and 3 every 200 ms.
                if (sinceStart >= 0 && sinceStart < 400) {
                    bubbleFrame = sinceStart / 200;
                } else if (sinceEnd >= 0 && sinceEnd < 400) {
                    bubbleFrame = (400 - sinceEnd) / 200;
                } else {
                    bubbleFrame = 2 + sinceStart % 400 / 200;
                }
                drawSprite(111 + bubbleFrame, x, y, 17, 0);

            }
            if (isQueued(slot)) {
                x += 13;
                y += 11;
                drawSprite(118, x + 2, y - 4, 3, 0);
            }
            if (slot == slotAtCursor()) {
                drawCursorBottom();
            }
        }
    }

    private static void drawWaiter() {
        // The offset scales by 19/262144, so 131072 gives 9 px.
        int baseX = 110 + (waiterX * 19 >> 18);
        int baseY = 77 + (waiterY * 19 >> 18);
        if (cursorRow < 4 && cursorColumn >= 1) {
            int rowTop = 40 + cursorRow * 19;
            // The cursor markers are redrawn when the bar of the cursor row overlaps this sprite, so
            // they stay on top. The top marker is skipped if a station or customer already set
            // topMarkerDrawn.
            if (rowTop < baseY + 25) {
                if (!topMarkerDrawn) {
                    drawCursorMarker(false, false);
                    drawCursorTop();
                }
                int rowBottom = rowTop + 19;
                if (rowBottom < baseY + 25 && !bottomMarkerDrawn) {
                    drawCursorMarker(false, true);
                    drawCursorBottom();
                }
            }
        }

        int waiterSprite = waiterFrame;
        // For these sprite ranges the supply unit or item is drawn behind the waiter sprite. For
        // all others it is drawn after the sprite, in front.
        boolean itemBehind = waiterSprite >= 190 && waiterSprite <= 193 || waiterSprite >= 198 && waiterSprite <= 201;
        int x = baseX + 8 - (spriteWidth(waiterSprite) >> 1);
        int offsetX;
        int offsetY;

        if (waiterSprite >= 198 && waiterSprite <= 201) {
            offsetX = 15;
            offsetY = 15;
        } else if (waiterSprite >= 194 && waiterSprite <= 197) {
            offsetX = 14;
            offsetY = 16;
        } else {
            offsetX = -2;
            offsetY = 16;
        }

        if (carryingSupply) {
            if (offsetX < 0) {
                offsetX += 2;
            } else {
                offsetX -= 2;
            }
            if (itemBehind) {
                drawSprite(116, x + offsetX, baseY + offsetY, 33, 0);
            }
            // 180 maps to 189. Every other sprite uses the variant 16 ids higher.
            if (waiterSprite == 180) {
                waiterSprite = 189;
            } else {
                waiterSprite += 16;
            }
            drawSprite(waiterSprite, x, baseY, 20, 0);

            if (!itemBehind) {
                drawSprite(116, x + offsetX, baseY + offsetY, 33, 0);
            }
        } else {
            if (heldItem != noItem) {
                if (itemBehind) {
                    drawItem(heldItem, x + offsetX, baseY + offsetY, false, -1, true);

                }

                if (waiterSprite == 180) {
                    waiterSprite = 189;

                } else {
                    waiterSprite = waiterSprite + 16;

                }
                drawSprite(waiterSprite, x, baseY, 20, 0);

                if (!itemBehind) {
                    drawItem(heldItem, x + offsetX, baseY + offsetY, false, -1, true);
                }
            } else {

                drawSprite(waiterSprite, x, baseY, 20, 0);

            }
        }

    }

    private static void drawHandover() {
        if (now >= handedTime && now < handedTime + 1000) {
            int elapsedTime = now - handedTime;
            int x = 110 + waypoints[10];
            int y = 77 + waypoints[11];
            int hatchX = 193 + 3;
            int waiterPose = waiterArrivedFrame;
            if (waiterPose >= 198 && waiterPose <= 201) {
                x = x + 15;
                y += 15;
                hatchX -= 10;
            } else {
                x -= 2;
                y += 16;
                hatchX += 6;
            }
            int hatchY = 64;
            int dropHeight = hatchY - y;
            int yPos = elapsedTime * dropHeight / 1000;
            // parabolic arc
            int arcOffset = elapsedTime * elapsedTime - elapsedTime * 1000 / 2;
            yPos += arcOffset / 2000;
            int xPos = (hatchX - x) * elapsedTime / 1000;
            // Drawing stops once the item passes 20 px below row 64.
            if (yPos <= 64 - y + 20) {
                // start clipping
                setClipRect(0, 0, 220, 77);
                if (handedItem != noItem) {
                    drawItem(handedItem, x + xPos, y + yPos, false, -1, false);
                } else {
                    drawSprite(116, x + xPos, y + yPos, 3, 0);
                }
                // stop clipping
                setClipRect(0, 0, 220, 176);
                drawSprite(89, 165, 77, 36, 0);
            }
        }
        int handoverSlot = findSlot(5, 0);
        if (isQueued(handoverSlot)) {
            drawSprite(118, 178, 61, 3, 0);
        }
        if (handoverSlot == slotAtCursor()) {
            if (firstSparkleFrame < 12) {
                drawSprite(8 + firstSparkleFrame, 168, 61, 3, 0);
            }
            if (secondSparkleFrame < 12) {
                drawSprite(8 + secondSparkleFrame, 183, 65, 3, 0);
            }
        }
    }

    private static void drawProgressBar(int x, int y, int progress) {
        drawSprite(123, x, y, 20, 0);
        graphics.setColor(0x9FF4DE);
        // A progress of 256 fills all 17 px and 128 fills 8 px.
        graphics.fillRect(x + 1, y + 1, 17 * progress >> 8, 2);
    }

    private static void fillGradientVertical(int x, int y, int width, int height, int startRgb, int endRgb, int steps) {
        if (height <= 0) {
            return;
        }
        if (steps <= 0) {
            steps = 1;
        }
        if (steps > height) {
            steps = height;
        }
        // Each band gets the truncated height and the last band takes the remainder. Example:
        // height 10 with 3 steps gives bands of 3, 3 and 4.
        int bandHeight = height / steps;
        int weightStep = 256 / steps;

        int currentY = y;
        int blendWeight = 0;
        // Only steps - 1 bands are blended. The final band is always exactly endRgb, so with one
        // step the whole area is endRgb.
        for (int i = 0; i < steps - 1; i++) {
            // Red and blue are blended together in one multiply: each channel is at most 255 and
            // the weight at most 256, so neither product spills into the other's bits. Green is
            // blended on its own. Example: 0xFF0000 to 0x0000FF at weight 128 gives 0x7F807F80,
            // which masks to 0x7F007F00 and shifts to 0x7F007F.
            int s = (startRgb & 0xFF00FF) * (256 - blendWeight) + (endRgb & 0xFF00FF) * blendWeight & 0xFF00FF00
                    | ((startRgb & 0xFF00) * (256 - blendWeight) + (endRgb & 0xFF00) * blendWeight & 0xFF0000);
            // For a start red of 0xFF at weight 0 the sum reaches the sign bit, so the shift fills
            // the top byte. setColor(int) uses only the low 24 bits.
            int mixRgb = s >> 8;
            graphics.setColor(mixRgb);
            graphics.fillRect(x, currentY, width, bandHeight);
            currentY += bandHeight;
            blendWeight += weightStep;
        }
        graphics.setColor(endRgb);
        graphics.fillRect(x, currentY, width, y + height - currentY);
    }

    private static void fillGradientHorizontal(int x, int y, int width, int height, int startRgb, int endRgb, int steps) {
        if (width <= 0) {
            return;
        }
        if (steps <= 0) {
            steps = 1;
        }
        if (steps > width) {
            steps = width;
        }
        // Same split as the vertical gradient, across the width. The last band absorbs the
        // remainder and is drawn in endRgb.
        int stepW = width / steps;
        int mixStep = 256 / steps;

        int currentX = x;
        int mixWeight = 0;
        int mixRgb;
        for (int i = 0; i < steps - 1; i++) {
            int s = (startRgb & 0xFF00FF) * (256 - mixWeight) + (endRgb & 0xFF00FF) * mixWeight & 0xFF00FF00
                    | ((startRgb & 0xFF00) * (256 - mixWeight) + (endRgb & 0xFF00) * mixWeight & 0xFF0000);
            mixRgb = s >> 8;
            graphics.setColor(mixRgb);
            graphics.fillRect(currentX, y, stepW, height);
            currentX += stepW;
            mixWeight += mixStep;
        }
        graphics.setColor(endRgb);
        graphics.fillRect(currentX, y, x + width - currentX, height);

    }

    private static void fillShadedRect(int x, int y, int w, int h, int startRgb, int endRgb, int steps) {
        if (h <= 0) {
            return;
        }
        if (w <= 0) {
            return;
        }
        if (steps <= 0) {
            steps = 1;
        }
        if (steps > h) {
            steps = h;
        }

        // Bands step along the diagonal, which spans twice the side length, so each band advances
        // by 2*h/steps. Steps is capped by h only, not by w.
        int stepH = 2 * h / steps;
        int stepW = 2 * w / steps;
        int mixStep = 256 / steps;

        int mixWeight = 0;
        int currentY = y;
        int currentX = x;

        // Every band after the first is a triangle anchored at the bottom-right corner, so each
        // later band paints over part of the earlier ones. The clip keeps these oversized
        // triangles inside the rectangle.
        setClipRect(x, y, w, h);

        graphics.setColor(startRgb);
        fillTriangle(x, y, x + stepW + 1, y, x, y + stepH + 1);

        mixWeight += mixStep;
        currentX += stepW;
        currentY += stepH;
        int mixRgb;
        int s;
        // The two corner triangles are drawn outside this loop, so it runs steps - 2 times. With
        // one or two steps only the corners are drawn.
        for (int i = 0; i < steps - 2; i++) {
            s = (startRgb & 0xFF00FF) * (256 - mixWeight) + (endRgb & 0xFF00FF) * mixWeight & 0xFF00FF00
                    | ((startRgb & 0xFF00) * (256 - mixWeight) + (endRgb & 0xFF00) * mixWeight & 0xFF0000);
            mixRgb = s >> 8;
            graphics.setColor(mixRgb);
            int x0 = x + w;
            int y0 = y - h * (x + w - currentX) / w;
            int x1 = x - w * (y + h - currentY) / h;
            int y1 = y + h;
            fillTriangle(x0, y0, x1, y1, x + w, y + h);

            currentX += stepW;
            currentY += stepH;
            mixWeight += mixStep;
        }

        graphics.setColor(endRgb);
        fillTriangle(currentX, y + h, x + w, currentY, x + w, y + h);

        // The clip is restored to the full 220x176 screen, the same as after every other clipped
        // draw in this class.
        setClipRect(0, 0, 220, 176);
    }

    private static int digitsWidth(int value, int spriteBase) {
        int width = 0;
        // The do-while makes 0 count as one digit. value must be non-negative, because value % 10
        // is used as a sprite offset.
        do {
            width = width + spriteWidth(spriteBase + value % 10);
        } while ((value /= 10) > 0);
        return width;
    }

    private static void drawNumber(int value, int x, int y, int spriteBase, int anchor, int extra) {
        int width = digitsWidth(value, spriteBase);
        if (extra >= 0) {
            width = width + spriteWidth(extra);
        }
        // Digits are drawn right to left with anchor 24 (top, right), so x is first moved to the
        // right edge. Horizontal-centre anchors (33, 3, 17) move by half the width, left anchors
        // (36, 6, 20) by the full width, and right anchors need no move.
        if (anchor == 33 || anchor == 3 || anchor == 17) {
            x += width >> 1;
        } else if (anchor == 36 || anchor == 6 || anchor == 20) {
            x += width;
        }

        // Bottom anchors move up by the full digit height, vertical-centre anchors by half. The
        // height is taken from the sprite at spriteBase.
        if (anchor == 33 || anchor == 36 || anchor == 40) {
            y -= spriteHeight(spriteBase);
        } else if (anchor == 3 || anchor == 6 || anchor == 10) {
            y -= spriteHeight(spriteBase) >> 1;
        }

        // draw leftwards, starting from the lowest digit
        do {
            int idx = spriteBase + value % 10;
            drawSprite(idx, x, y, 24, 0);
            x -= spriteWidth(idx);
        } while ((value /= 10) > 0);

        // The extra sprite sits to the left of the highest digit, and its width was already
        // included in the anchor shift.
        if (extra >= 0) {
            drawSprite(extra, x, y, 24, 0);
        }

    }

    /**
     * Draws the clock hand rotated by levelTimeElapsed / levelTimeLimit.
     */
    private static void drawLevelClock(int x, int y) {
        drawSprite(313, x, y, 20, 0);

        // The elapsed ratio becomes degrees, and a zero limit gives 0 to avoid dividing by zero.
        // Adding 8 rounds to the nearest 15-degree sprite step. Example: 1 of 4 gives 90, then 98
        // / 15 = 6, so the degree is 90 - 90 = 0.
        int elapsedAngle = levelTimeLimit == 0 ? 0 : levelTimeElapsed * 360 / levelTimeLimit;
        int offset = 15;
        int degree = elapsedAngle + 8;
        int angleSteps = degree / offset;
        degree = 90 - angleSteps * offset;
        if (degree < 0) {
            degree += 360;
        }
        int handSprite = -1;
        int transform = 0;

        if (degree > 270) {
            transform = 1;
        } else if (degree >= 180) {
            transform = 2;
        } else if (degree > 90) {
            transform = 3;
        }
        if (degree == 90 || degree == 270) {
            handSprite = 320;
        } else {
            // Inside each quadrant, the angle modulo 90 picks one of six pre-drawn pointer
            // sprites, and the quadrant picks the transform. 90 and 270 share their own sprite.
            int id = degree % 90;
            switch (id) {
                case 0:
                    handSprite = 314;
                    break;
                case 15:
                    handSprite = 315;
                    break;
                case 30:
                    handSprite = 316;
                    break;
                case 45:
                    handSprite = 317;
                    break;
                case 60:
                    handSprite = 318;
                    break;
                case 75:
                    handSprite = 319;
                    break;
            }
        }
        if (degree != 0 && degree < 270) {
            if (degree >= 180) {
                y += 7;
                x -= 7;
            } else if (degree > 90) {
                x -= 7;
            }
        } else {
            y += 7;
        }

        drawSprite(handSprite, x + 14 - 1, y + 6, 20, transform);

    }

    private static void drawCurtain(int x, int y, int h, int spriteId) {
        // Only the h rows above y are visible. With the sprite anchored at 33 (bottom, centre) on
        // y, the curtain shows just its lowest h pixels.
        setClipRect(0, y - h, 220, h);
        drawSprite(spriteId, x, y, 33, 0);
        setClipRect(0, 0, 220, 176);
    }


    private static void closeDialog() {

        dialogType = -1;
    }
    public static int[] widths;
    public static int animationTick2;
    public static int stackDepth;
    public static int frameCounter = 0;
    public static boolean idleFlag;
    public static boolean hasRewardFlag2;
    public static int[] effectSlots = new int[8];
    public static int blinkStart;
    public static int blinkEnd;
    public static int maxSlot;
    public static int[] entryStack = new int[150];
    public static boolean hasRewardFlag3;
    public static int animationTick3;
    public static boolean timerRunning;
    public static int ammoCount;
    public static int[] slotKinds;
    public static int[] slotKindIndex;
    public static int[] cardValues;
    public static int[] lanePositionsA;
    public static int[] lanePositionsB;
    public static int[] lanePositionsC;
    public static int[] lanePositionsD;
    public static int[] opponentStates;
    public static int[] opponentFrames;
    public static int[] opponentEndTimes;
    public static int[] patternParams;
    public static int bonusCount;
    public static int bonusCount3;
    public static int bonusCount4;
    public static int dialogCell;
    public static int dialogSlot;
    public static int dialogStartTime;
    public static int dialogCellCount;
    public static int dialogX;
    public static int dialogRowHeight;
    public static int dialogDeadline;
    public static boolean tutorialActive;
    public static boolean tutorialCompleted;
    public static boolean isWaitingStep;
    public static int stepDeadline;
    public static int nextHintTime;
    public static int stepTargetSlot;
    public static boolean tutorialTextShown;
    public static int stepStartTime;
    public static int coinsD;
    public static int bonusAccumulated;
    public static int tipsTotal;
    public static int goalReachedTime;
    public static int spawnsLeft;
    public static int spawnIndex;
    public static int levelStartTime;
    public static boolean levelTimeUp;
    public static int nextHintTick;
    public static short[] levelTable;
    public static int dialogCount;

    private static void showDialog(int dialogKind, int choiceSlot) {
        dialogType = dialogKind;
        dialogCell = 0;
        dialogSlot = choiceSlot;
        dialogStartTime = now;
        if (dialogKind == 4) {
            layoutBox(FONT_SMALL_BOLD_OUTLINED, labels[318], 0, 0, 220, 176, 13, 13, 15, true);
            // Kinds 4 to 7 are timed messages. Kinds 1 to 3 set the deadline to -1 and close on a
            // confirm key.
            dialogDeadline = now + 3000;
        } else if (dialogKind == 7) {
            layoutBox(FONT_SMALL_BOLD_OUTLINED, labels[63], 0, 0, 220, 176, 13, 13, 15, true);
            dialogDeadline = now + 3000;
        } else if (dialogKind == 5) {
            layoutBox(FONT_SMALL_BOLD_OUTLINED, labels[317], 0, 0, 220, 176, 13, 13, 15, true);
            dialogDeadline = now + 2500;
        } else if (dialogKind == 6) {
            String label;
            if (lives > 2) {
                // For lives 4 the placeholder gets "3". At 2 or below, labels[139] is used
                // instead.
                label = replacePlaceholder(labels[138], "" + (lives - 1), 1);
            } else {
                label = labels[139];
            }
            layoutBox(FONT_SMALL_BOLD_OUTLINED, label, 0, 0, 220, 176, 13, 13, 15, true);
            dialogDeadline = now + 2500;
        } else if (dialogKind == 3) {
            int finishStation = slotKindIndex[dialogSlot];
            int choiceCount = finishChoiceCount(finishStation);
            // The row has one cell per choice plus the no-entry cell. It is centred for up
            // to 5 cells: 3 cells put dialogX at 100, and more than 5 would start the row left of
            // 84.
            dialogCellCount = choiceCount + 1;
            // centre the row of 16-pixel cells inside the dialog box
            dialogX = ((5 - dialogCellCount) * 16 >> 1) + 84;
            dialogRowHeight = 18;
            dialogDeadline = -1;
        } else {
            dialogCellCount = 5;
            dialogX = 84;
            dialogRowHeight = 16;
            dialogDeadline = -1;
        }
    }

    private static boolean checkDialogTimeout() {
        if (now > dialogDeadline) {
            // Kind 5 opens a follow-up message instead of closing: kind 6 when lives is over 1,
            // otherwise kind 7.
            if (dialogType == 5) {
                if (lives > 1) {
                    showDialog(6, 0);
                } else {
                    showDialog(7, 0);
                }
                return false;
            } else {
                dialogType = -1;
                return true;
            }
        }
        return false;
    }

    private static void drawPanel(int cx, int cy, int width, int height) {
        // snap the inner size to the 9-pixel border tiles
        width = 9 * ((width - 9 - 9 + 9 - 1) / 9);
        height = 9 * ((height - 9 - 9 + 9 - 1) / 9);
        width += 18;
        height += 18;
        int boxX = cx - (width >> 1);
        int boxY = cy - (height >> 1);
        graphics.setColor(16645586);
        graphics.fillRect(4 + boxX, 4 + boxY, width - 8, height - 8);
        for (int x = boxX + 9; x < (boxX + width) - 9; x += 9) {
            drawSprite(286, x, boxY, 20, 0);
            drawSprite(287, x, height + boxY, 36, 0);
        }
        for (int y = boxY + 9; y < (boxY + height) - 9; y += 9) {
            drawSprite(288, boxX, y, 20, 0);
            drawSprite(289, boxX + width, y, 24, 0);
        }
        drawSprite(282, boxX, boxY, 20, 0);
        drawSprite(283, boxX + width, boxY, 24, 0);
        drawSprite(284, boxX, boxY + height, 36, 0);
        drawSprite(285, boxX + width, boxY + height, 40, 0);
    }

    private static void drawDialog() {
        // -1 (or 0) means no dialog is shown.
        if (dialogType <= 0) {
            return;
        }
        if (dialogType >= 4) {
            drawPanel(textBoxX + (textBoxWidth >> 1), textBoxY + (textBoxHeight >> 1), textBoxWidth, textBoxHeight);
            graphics.setColor(299230);
            textColor = 16776846;
            drawLines(fontType, layoutTextX, layoutTextY, scrollLine);
        } else {
            int centerX = 124;
            int centerY = 86;
            int boxWidth = 90;
            int boxHeight = 36;
            drawPanel(centerX, centerY, boxWidth, boxHeight);
            int cellX = 0;
            int firstCellX = 0;
            int cellStep = 0;
            if (dialogType == 1) {
                // Kinds 1 and 2 use the default 5-cell layout from x 84: four glyphs starting at
                // 290 (or 294 for kind 2), then sprite 298.
                cellStep = 16;
                cellX = 84;
                firstCellX = 84;
                for (int i = 0; i < dialogCellCount - 1; i++) {
                    int cw = spriteWidth(290 + i);
                    // Centres each glyph in its 16-pixel cell, so a 10-pixel glyph shifts right by
                    // 3.
                    int dx = (16 - cw) / 2;
                    drawSprite(290 + i, cellX + dx, centerY, 6, 0);
                    cellX += cellStep;
                }
                int cw = spriteWidth(298);
                int dx = (16 - cw) / 2;
                drawSprite(298, cellX + dx, centerY, 6, 0);
            } else if (dialogType == 2) {
                cellStep = 16;
                cellX = 84;
                firstCellX = 84;
                for (int i = 0; i < dialogCellCount - 1; i++) {
                    int cw = spriteWidth(294 + i);
                    int dx = (16 - cw) / 2;
                    drawSprite(294 + i, cellX + dx, centerY, 6, 0);
                    cellX += cellStep;
                }
                int cw = spriteWidth(298);
                int dx = (16 - cw) / 2;
                drawSprite(298, cellX + dx, centerY, 6, 0);
            } else if (dialogType == 3) {
                cellStep = 16;
                cellX = 84 + (((5 - dialogCellCount) * 16) >> 1);
                firstCellX = cellX;
                for (int i = 0; i < dialogCellCount - 1; i++) {
                    int glyphId = 303;
                    if (i == 0) {
                        glyphId = 26;
                    }
                    int cw;
                    int dx;
                    if (i == 0) {
                        cw = spriteWidth(glyphId);
                        dx = (16 - cw) / 2;
                        drawSprite(glyphId, cellX + dx, centerY, 6, 0);
                    } else {
                        // After the first cell (sprite 26) the sprites continue at 303 + i, so
                        // cell 1 uses 304.
                        cw = spriteWidth(glyphId + i);
                        dx = (16 - cw) / 2;
                        drawSprite(glyphId + i, cellX + dx, centerY, 6, 0);
                    }
                    cellX += cellStep;
                }
                int cw = spriteWidth(298);
                int dx = (16 - cw) / 2;
                drawSprite(298, cellX + dx, centerY, 6, 0);
            } else {
                return;
            }
            // highlight the selected cell
            graphics.setColor(33023);
            // firstCellX holds the x of the first cell. drawRect covers width + 1 pixels, so the inner
            // rectangle outlines exactly the cell and the outer one sits a pixel outside it.
            int sx = firstCellX + dialogCell * cellStep;
            int sy = centerY - (dialogRowHeight >> 1);
            graphics.drawRect(sx, sy, -1 + cellStep, -1 + dialogRowHeight);
            graphics.setColor(128);
            graphics.drawRect(sx - 1, sy - 1, 1 + cellStep, 1 + dialogRowHeight);
        }
    }

    private static void handleDialogKey(int key) {
        if (dialogType <= 0) {
            return;
        }
        // Message kinds 4 and up take no keys here.
        if (dialogType >= 4) {
            return;
        }
        // previous cell
        if (keyMatches(key, 131076)) {
            // Wraps at both ends over all dialogCellCount cells, including the no-entry cell.
            if (--dialogCell < 0) {
                dialogCell = dialogCellCount - 1;
            }
        }
        // next cell
        if (keyMatches(key, 131078)) {
            if (++dialogCell >= dialogCellCount) {
                dialogCell = 0;
            }
        }
        // confirm, ignored within 200 ms of the last confirm
        if (keyMatches(key, 131083)) {
            // dialogStartTime is also set when the dialog opens, so confirms in its first 200 ms
            // are dropped as well.
            if (now < dialogStartTime + 200) {
                return;
            }
            dialogStartTime = now;
            boolean close = confirmDialog();
            // A false result keeps the dialog open on the same cell.
            if (close) {
                dialogType = -1;
            }
        }
    }

    private static boolean confirmDialog() {
        // While the tutorial runs (tutorialActive true), only the choice that the current step asks for
        // is accepted. Returning false keeps the dialog open.
        if (tutorialActive && !isExpectedChoice()) {
            return false;
        }
        int oldStackSize = getQueueSize();
        if (dialogType == 1) {
            // The last cell (index dialogCellCount - 1) is drawn with sprite 298 and makes no entry.
            if (dialogCell != dialogCellCount - 1) {
                enqueue(dialogSlot, dialogCell);
            }
        } else if (dialogType == 2) {
            if (dialogCell != dialogCellCount - 1) {
                enqueue(dialogSlot, dialogCell);
            }
        } else if (dialogType == 3) {
            if (dialogCell != dialogCellCount - 1) {
                enqueue(dialogSlot, dialogCell);
            }
        }
        // Only a push that takes the queue from empty to non-empty activates a slot, using the
        // kind of entry 0. Later pushes just queue.
        if (oldStackSize == 0 && getQueueSize() > 0) {
            focusSlot(getQueuedObject(0));
        }
        if (tutorialActive) {
            advanceTutorial();
        }
        return true;
    }

    private static void resetTutorial() {
        // 26 is past every step, and tutorialActive is false, so advanceTutorial returns without acting.
        tutorialStep = 26;
        tutorialActive = false;
        tutorialCompleted = false;
        tutorialTextShown = true;
        stepDeadline = -1;
        nextHintTime = 0;
        stepTargetSlot = -1;
    }

    private static void startTutorial() {
        tutorialStep = 0;
        tutorialActive = true;
        tutorialCompleted = false;
        showStepText();
        stepDeadline = now + 3000;
        nextHintTime = 0;
        stepTargetSlot = -1;
        stepStartTime = now;
    }

    private static void advanceTutorial() {
        if (!tutorialActive) {
            return;
        }
        tutorialStep++;
        stepStartTime = now;
        // Steps run from 0 to 24, and leaving step 24 ends the tutorial. Only reaching 25 writes
        // saveData, saves and starts a level. Going past 25, possible when tutorialStep was
        // already 25 or more, only sets timerRunning.
        if (tutorialStep > 24) {
            tutorialActive = false;
            tutorialCompleted = true;
            if (tutorialStep == 25) {
                playSoundEffect(11, 1);
                saveData[5] = 0;
                saveData[6] = 1;
                saveOptions();
                initLevel();
                beginScene(1);
            } else if (tutorialStep > 25) {
                timerRunning = true;
            }
        } else {
            showStepText();
            stepDeadline = -1;
            stepTargetSlot = findSlot(getStepSlotKind(), 0);
            // These steps advance once shouldHoldStep turns false. Steps 7, 8, 14 and 24 advance
            // on a 3000 ms timer instead.
            isWaitingStep = tutorialStep == 3 || tutorialStep == 11 || tutorialStep == 17 ||
                    tutorialStep == 6 || tutorialStep == 22 || tutorialStep == 23 ||
                    tutorialStep == 20;
            if (tutorialStep == 7 || tutorialStep == 8 || tutorialStep == 14 || tutorialStep == 24) {
                stepDeadline = now + 3000;
            }
        }
    }

    private static void updateTutorial() {
        if (tutorialActive) {
            // tutorialTextShown is set whenever a step text is laid out. Until it is cleared, no step
            // advances.
            if (tutorialTextShown) {
                return;
            }
            if (isWaitingStep && !shouldHoldStep()) {
                advanceTutorial();
            }
            if (stepDeadline >= 0 && now > stepDeadline) {
                advanceTutorial();
            }
            if ((tutorialStep == 1 || tutorialStep == 15) &&
                    isStepSlotKind(slotAtCursor())) {
                advanceTutorial();
            }
            // Together with the check in drawTutorial, the hint stays hidden for 500 ms after each
            // reset and then shows for about 500 ms, so it blinks on a 1000 ms cycle.
            if (now > nextHintTime + 500) {
                nextHintTime = now + 500;
            }
        }
    }

    private static void drawTutorial() {
        if (tutorialTextShown) {
            drawPanel(textBoxX + (textBoxWidth >> 1), textBoxY + (textBoxHeight >> 1), textBoxWidth, textBoxHeight);
            graphics.setColor(344972);
            drawLines(fontType, layoutTextX, layoutTextY, scrollLine);
        }
        drawSprite(126, 217, 173, 40, 0);

        if (isHintStep() && !tutorialTextShown && now > nextHintTime) {
            if (stepTargetSlot != noneIndex) {
                int hintColumn = getSlotColumn(stepTargetSlot);
                int hintRow = getSlotRow(stepTargetSlot);
                // Column 1, row 2 gives hx 106, hy 78. The clamp below keeps an 18-pixel tile
                // within x 220.
                int hx = 40 + (hintRow << 2) + hintRow * (hintColumn + 1) / 2 + ((hintColumn + 1) * 28);
                int hy = 40 + hintRow * 19;
                if (hx + 18 > 220) {
                    hx = 202;
                }
                drawSprite(128, hx, hy, 36, 0);
            }
        }
        if (tutorialTextShown) {
            drawScrollArrows(scrollLine > 0, scrollLine < layoutMaxScroll);
            drawSoftKeys(34, -1);
        }
    }

    private static void showStepText() {
        // tutorialStep 0 to 24 selects labels 85 to 109.
        String label = labels[85 + tutorialStep];
        // The box height is 175 minus font 1024's height minus 2, e.g. 159 for a 14-pixel font.
        layoutBox(FONT_SMALL_BOLD, label, 0, 2, 220, 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 2, 13, 11, 15, true);
        tutorialTextShown = true;
    }

    private static boolean needsTutorialCustomer() {
        return tutorialStep == 5 && activeCustomerCount() == 0;
    }

    private static boolean isFirstOrFifteenStep() {
        return tutorialStep == 1 || tutorialStep == 15;
    }

    private static boolean isExpectedChoice() {
        // The accepted choice per checkpoint step: cell 0 at step 2, cell 3 at step 10, cell 2 at
        // step 16.
        if (tutorialStep == 2) {
            return dialogCell == 0;
        }
        if (tutorialStep == 10) {
            return dialogCell == 3;
        }
        if (tutorialStep == 16) {
            return dialogCell == 2;
        }
        return false;
    }

    private static boolean shouldHoldStep() {
        // true keeps the step waiting. Steps 22 and 23 have no case here, so they pass on the
        // first update that reaches this check.
        switch (tutorialStep) {
            case 3:
            case 11:
                if (prepLevel[0] != -1 && preparedItem[0] == -1) {
                    return true;
                }
                break;
            case 6:
                if (customerState[0] != 3) {
                    return true;
                }
                break;
            case 17:
                if (toppingLevel[0] == -1) {
                    return true;
                }
                if (toppingItem[0] == -1) {
                    return true;
                }
                if (now < toppingEnd[0]) {
                    return true;
                }
                break;
            case 20:
                if (customerState[0] != 5) {
                    return true;
                }
                break;
            case 24:
                if (customerState[0] != 0) {
                    return true;
                }
                break;
        }
        return false;
    }

    private static int getStepSlotKind() {
        // Steps that match no range here, such as 0 and above 24, give noneIndex.
        if ((tutorialStep >= 1 && tutorialStep <= 4) ||
                (tutorialStep >= 10 && tutorialStep <= 14)) {
            return 1;
        }
        if ((tutorialStep >= 5 && tutorialStep <= 8) ||
                (tutorialStep >= 19 && tutorialStep <= 24)) {
            return 0;
        }
        if (tutorialStep == 9) {
            return 5;
        }
        if (tutorialStep >= 15 && tutorialStep <= 18) {
            return 2;
        }
        return noneIndex;
    }

    private static boolean isHintStep() {
        return tutorialStep == 1 || tutorialStep == 5 ||
                tutorialStep == 9 || tutorialStep == 10 ||
                tutorialStep == 15 || tutorialStep == 19 ||
                tutorialStep > 24;
    }

    private static boolean isStepSlotKind(int slotIndex) {
        if (slotIndex == noneIndex) {
            return getStepSlotKind() == -1;
        }
        int entryCategory = slotKinds[slotIndex];
        int targetCategory = getStepSlotKind();
        if (targetCategory == -1) {
            return true;
        }
        return entryCategory == targetCategory;
    }

    private static boolean isStepThirteen() {
        return tutorialStep == 13;
    }

    private static void startStep(int step, int index) {
        // A call for an earlier step than the current one is ignored, while the current step
        // restarts with a 6000 ms deadline.
        if (tutorialStep <= step) {
            timerRunning = false;
            tutorialStep = step;
            stepTargetSlot = index;
            tutorialActive = true;
            stepDeadline = now + 6000;
            String label = labels[85 + tutorialStep];
            layoutBox(FONT_SMALL_BOLD, label, 0, 0, 220, 88, 2, 2, 8, true);
        }
    }

    private static boolean isTutorialDone() {
        return tutorialActive && tutorialStep > 24;
    }

    private static void resetLevelCounters() {
        nextSpawnTime = 0;
        spawnsLeft = 0;
        spawnIndex = 0;
        levelStartMoney = 0;
    }

    private static void initLevel() {
        for (int i = 0; i < 18; i++) {
            // Only slots of kind 0 are reset.
            if (slotKinds[i] == 0) {
                clearSlot(i);
            }
        }
        for (int i = 0; i < 4; i++) {
            clearCustomer(i);
        }
        for (int i = 0; i < 50; i++) {
            clearItem(i);
        }
        for (int i = 0; i < 3; i++) {
            preparedItem[i] = noItem;
            prepItem[i] = noItem;
        }
        for (int i = 0; i < 3; i++) {
            toppingItem[i] = noItem;
            toppingType[i] = -1;
        }
        for (int i = 0; i < 2; i++) {
            finishType[i] = -1;
            finishItem[i] = noItem;
        }
        supplyCount = 0;
        specialActive = false;
        shelfItem = noItem;
        supplyPending = false;
        carryingSupply = false;
        heldItem = noItem;
        // money carries over between levels except into level 1. levelStartMoney records it at
        // level start.
        if (levelNumber == 1) {
            money = 0;
        }
        levelStartMoney = money;
        walkoutTotal = 0;
        incomeTotal = 0;
        wasteTotal = 0;
        tipsTotal = 0;
        goalReachedTime = -1;
        levelTimeUp = false;
        nextHintTick = 0;
        // levelConfig has four shorts per level, with level counted from 1. Offset 0 is the level
        // timer in seconds and offset 3 is the level's record count.
        spawnsLeft = levelConfig[4 * (levelNumber - 1) + 3];
        spawnIndex = 0;
        for (int i = 1; i < levelNumber; i++) {
            spawnIndex += levelConfig[4 * (i - 1) + 3];
        }
        levelStartTime = now;
        // spawnIndex is the sum of the per-level counts of all earlier levels, so it indexes the
        // two-short records that start at 192, reading the second short as seconds. With earlier
        // counts 2 and 3, level 3 reads levelConfig[203].
        nextSpawnTime = levelStartTime + 1000 * levelConfig[192 + 2 * spawnIndex + 1];
        if (findSlot(4, 0) != noneIndex) {
            startSupply();
        }
        // The timer takes milliseconds, hence seconds times 1000.
        startLevelTimer(levelConfig[4 * (levelNumber - 1)] * 1000);
        if (!tutorialActive) {
            timerRunning = true;
        }
        cursorMoveTime = now + 1000;
    }

    private static void chargeLeftoverItems() {
        if (shelfItem != noItem) {
            int storedValue = itemValue(shelfItem);
            wasteTotal += storedValue;
            money -= storedValue;
            // Floors at zero while wasteTotal still takes the full amount: money 5 with value 8
            // gives money 0 and +8 in wasteTotal.
            if (money < 0) {
                money = 0;
            }
        }
        int i = 0;
        while (i < 18) {
            int kindIndex = slotKindIndex[i];
            int leftoverItem = noItem;
            // Kinds 1, 2 and 3 read their own station array at the slot's kind index. Other kinds
            // add nothing.
            if (slotKinds[i] == 1) {
                leftoverItem = preparedItem[kindIndex];
            } else if (slotKinds[i] == 2) {
                leftoverItem = toppingItem[kindIndex];
            } else if (slotKinds[i] == 3) {
                leftoverItem = finishItem[kindIndex];
            }
            if (leftoverItem != noItem) {
                int leftoverValue = itemValue(leftoverItem);
                wasteTotal += leftoverValue;
                money -= leftoverValue;
                if (money < 0) {
                    money = 0;
                }
            }
            i++;
        }
    }

    private static boolean canAdvance() {
        // Waits 3000 ms past goalReachedTime. With the -1 that initLevel sets, this passes once now
        // reaches 2999.
        if (now < goalReachedTime + 3000) {
            return false;
        }

        return !tutorialActive && activeCustomerCount() == 0
                && (levelTimeElapsed >= levelTimeLimit || spawnsLeft <= 0 && goalReachedTime > 0);
    }

    private static int getScoreTotal() {
        // For example 30 + 50 - 10 - 25 = 45. Nothing floors the result, so it can go negative.
        return incomeTotal + tipsTotal - walkoutTotal - wasteTotal;
    }
    public static int stepIndex;
    public static boolean isAutoPlay;
    public static int[] finishUpgrade;
    public static int storeReleaseTime;
    public static int[] effectIds;
    public static int[] effectEnds;
    public static int[] effectParams;
    public static int colorTop;
    public static int helpId;
    public static int colorLight;
    public static int backId;
    public static int cardBackId;
    public static int nextSpawnTime;
    public static short[] levelConfig;

    private static void updateLevel() {
        advanceLevelTimer();
        if (tutorialActive && !tutorialTextShown) {
            updateTutorial();
        } else if (!levelTimeUp && levelTimeElapsed >= levelTimeLimit) {
            levelTimeUp = true;
        }
        // Loop bounds 3, 3 and 2 match the per-type limits in addOrUpgradeSlot for types 1, 2 and 3.
        // A value of -1 marks an unused station.
        for (int i = 0; i < 3; i++) {
            if (prepLevel[i] != -1 && isPrepBusy(i)) {
                updatePrep(i);
            }
        }
        for (int i = 0; i < 3; i++) {
            if (toppingLevel[i] != -1 && isToppingActive(i)) {
                updateTopping(i);
            }
        }
        for (int i = 0; i < 2; i++) {
            if (finishLevel[i] != -1 && isFinishActive(i)) {
                updateFinish(i);
            }
        }
        updateSupply();
        updateSpecial();
        updateHandover();
        for (int i = 0; i < 4; i++) {
            if (customerState[i] != 0) {
                updateCustomer(i);
            }
        }
        if (tutorialActive) {
            if (needsTutorialCustomer()) {
                spawnNextCustomer();
            }
        } else if (activeCustomerCount() < levelConfig[4 * (levelNumber - 1) + 2] && levelTimeElapsed < levelTimeLimit && now > nextSpawnTime) {
            spawnNextCustomer();
        }
        if (getQueueSize() > 0 && waiterMoving) {
            int slot = getQueuedObject(0);
            if (slotKinds[slot] == 1 && (slotKindIndex[slot] & 1) == 0 && getQueuedAction(0) >= 0) {
                int stationIndex = slotKindIndex[slot];
                // Multiplies before dividing to keep precision: a value of 1 gives 262144 / 19 =
                // 13797, and 19 gives exactly 262144. Values of 8192 or more overflow int, since
                // 8192 * 262144 = 2^31.
                int targetX = waypoints[4 + stationIndex] * 262144 / 19;
                int targetY = waypoints[5] * 262144 / 19;
                int distance = targetX - waiterX;
                // The early start needs an exact match on y, with waiterX strictly left of the
                // target by less than 372520. The head entry is not removed on this path.
                if (waiterY == targetY && distance > 0 && distance < 372520) {
                    startPrep(stationIndex, getQueuedAction(0));
                }
            }
        }
        if (getQueueSize() > 0 && !waiterMoving) {
            int slot = getQueuedObject(0);
            // A value of -2 skips the action, but the entry is still removed below.
            if (getQueuedAction(0) != -2) {
                switch (slotKinds[slot]) {
                    case 0:
                        attendCustomer(slot);
                        break;
                    case 1: {
                        int stationIndex = slotKindIndex[slot];
                        // A value of -3 lifts the station item into heldItem and leaves noItem
                        // behind, unless an item is already held or a supply unit is carried.
                        if (getQueuedAction(0) == -3) {
                            if (!isHoldingItem() && !carryingSupply) {
                                heldItem = preparedItem[stationIndex];
                                preparedItem[stationIndex] = noItem;
                            }
                            break;
                        }
                        startPrep(stationIndex, getQueuedAction(0));
                        break;
                    }
                    case 2: {
                        int stationIndex = slotKindIndex[slot];
                        if (isToppingActive(stationIndex)) {
                            break;
                        }
                        // For a non-negative value with an item held, an occupied cell takes the
                        // item only when tryCombine holds; an empty cell takes heldItem, which is
                        // then cleared.
                        if (getQueuedAction(0) >= 0) {
                            if (isHoldingItem()) {
                                if (toppingItem[stationIndex] != noItem) {
                                    if (tryCombine(toppingItem[stationIndex], heldItem)) {
                                        startTopping(stationIndex, toppingItem[stationIndex], getQueuedAction(0));
                                        heldItem = noItem;
                                    }
                                    break;
                                }
                                startTopping(stationIndex, heldItem, getQueuedAction(0));
                                heldItem = noItem;
                                break;
                            }
                            if (toppingItem[stationIndex] != noItem) {
                                startTopping(stationIndex, toppingItem[stationIndex], getQueuedAction(0));
                            }
                            break;
                        }
                        // A negative value does one of three things: drops heldItem into an empty
                        // cell, consumes it on a combine, or picks up the cell's item.
                        if (isHoldingItem()) {
                            if (toppingItem[stationIndex] != noItem) {
                                if (tryCombine(toppingItem[stationIndex], heldItem)) {
                                    heldItem = noItem;
                                }
                                break;
                            }
                            toppingItem[stationIndex] = heldItem;
                            heldItem = noItem;
                            break;
                        }
                        if (!carryingSupply) {
                            heldItem = toppingItem[stationIndex];
                            toppingItem[stationIndex] = noItem;
                        }
                        break;
                    }
                    case 3: {
                        int stationIndex = slotKindIndex[slot];
                        if (isFinishActive(stationIndex)) {
                            break;
                        }
                        if (getQueuedAction(0) >= 0) {
                            if (isHoldingItem()) {
                                if (finishItem[stationIndex] != noItem) {
                                    if (tryCombine(finishItem[stationIndex], heldItem)) {
                                        startFinish(stationIndex, finishItem[stationIndex], getQueuedAction(0));
                                        heldItem = noItem;
                                    }
                                    break;
                                }
                                startFinish(stationIndex, heldItem, getQueuedAction(0));
                                heldItem = noItem;
                                break;
                            }
                            startFinish(stationIndex, heldItem, getQueuedAction(0));
                            break;
                        }
                        if (isHoldingItem()) {
                            if (finishItem[stationIndex] != noItem) {
                                if (tryCombine(finishItem[stationIndex], heldItem)) {
                                    heldItem = noItem;
                                }
                                break;
                            }
                            finishItem[stationIndex] = heldItem;
                            heldItem = noItem;
                            break;
                        }
                        if (!carryingSupply) {
                            heldItem = finishItem[stationIndex];
                            finishItem[stationIndex] = noItem;
                        }
                        break;
                    }
                    case 4:
                        // carryingSupply guards the decrement, so supplyCount drops once per
                        // request. startSupply runs whenever the count is 0.
                        if (!isHoldingItem() && !carryingSupply) {
                            carryingSupply = true;
                            supplyCount--;
                        }
                        if (supplyCount == 0) {
                            startSupply();
                        }
                        break;
                    case 5:
                        if (isHoldingItem()) {
                            handedItem = heldItem;
                            heldItem = noItem;
                            handedTime = now;
                            break;
                        }
                        if (carryingSupply) {
                            carryingSupply = false;
                            handedTime = now;
                        }
                        break;
                    case 6:
                        startSpecial();
                        break;
                    case 7:
                        if (isHoldingItem() && !hasStoredItem()) {
                            shelfItem = heldItem;
                            heldItem = noItem;
                            storeReleaseTime = now + slotStat(7, 0, 0);
                            break;
                        }
                        // Taking the reserved item back is allowed only after storeReleaseTime, which
                        // was set when the item was stored.
                        if (!isHoldingItem() && hasStoredItem() && !carryingSupply && now > storeReleaseTime) {
                            heldItem = shelfItem;
                            shelfItem = noItem;
                        }
                        break;
                    default:
                        break;
                }
            }
            // The head entry is removed every frame this branch runs, even when its value is -2 or
            // a case breaks early, so each queued tap is handled at most once.
            removeQueued(0);
            // Kind-6 slots are not activated on reaching the head. handleSlotClick applies the
            // same rule to a newly queued head.
            if (getQueueSize() > 0 && slotKinds[getQueuedObject(0)] != 6) {
                focusSlot(getQueuedObject(0));
            }
            if (tutorialActive && !shouldHoldStep()) {
                advanceTutorial();
            }
        }
        if (now > nextHintTick) {
            nextHintTick = now + 200;
        }
    }

    private static void attendCustomer(int slot) {
        int unit = slotKindIndex[slot];
        // customer table rows hold 8 values per customer type
        switch (customerState[unit]) {
            case 1:
                if (carryingSupply) {
                    carryingSupply = false;
                    extendCustomer(unit, customerTable[(customerTypes[unit] << 3) + 4]);
                } else {
                    customerState[unit] = 2;
                    // Column 1 counts in thousands: a value of 3 sets the deadline 3000 after now.
                    customerOrderTimes[unit] = now + 1000 * customerTable[(customerTypes[unit] << 3) + 1];
                    extendCustomer(unit, 1);
                }
                return;
            case 2:
                if (carryingSupply) {
                    carryingSupply = false;
                    extendCustomer(unit, customerTable[(customerTypes[unit] << 3) + 4]);
                }
                return;
            case 3:
                if (isHoldingItem()) {
                    if (itemsEqual(customerOrders[unit], heldItem)) {
                        // Uses integer division: fade 120 gives 1 + 2 = 3, and with column 3 of 10
                        // the reward is 30.
                        int reward = (1 + customerAlpha(unit, now) / 50) * customerTable[(customerTypes[unit] << 3) + 3];
                        // Stores the order's value plus the reward. State 5 recovers the reward by
                        // subtracting itemValue for the same item again, so that value must
                        // not change in between.
                        customerTips[unit] = itemValue(customerOrders[unit]) + reward;
                        clearItem(heldItem);
                        heldItem = noItem;
                        customerState[unit] = 4;
                        customerEndTimes[unit] = now + 2000;
                        return;
                    }
                } else if (carryingSupply) {
                    carryingSupply = false;
                    extendCustomer(unit, customerTable[(customerTypes[unit] << 3) + 4]);
                }
                return;
            case 4:
                return;
            case 5:
                if (!tutorialActive) {
                    money += customerTips[unit];
                    int baseValue = itemValue(customerOrders[unit]);
                    int extra = customerTips[unit] - baseValue;
                    tipsTotal += extra;
                    incomeTotal += baseValue;
                    // Popup centre for customer unit. With unit = 0, left 56 and top 116 give
                    // centerY 125 and centerX 71; with unit = 3 they give 68 and 58. The
                    // subtraction binds before >> 1.
                    int left = 40 + (5 - unit - 1) * 4;
                    int top = 40 + (5 - unit - 1) * 19;
                    int centerY = top + (40 + (5 - unit) * 19 - top >> 1);
                    int centerX = left + (40 + (5 - unit - 1) * 4 + (5 - unit - 1) / 2 + 28 - left >> 1);
                    if (extra >= 5) {
                        showPopup(centerX, centerY, baseValue + extra, labels[140]);
                    } else {
                        addPopup(centerX, centerY, baseValue + extra);
                    }
                }
                clearItem(customerOrders[unit]);
                customerOrders[unit] = noItem;
                customerState[unit] = 6;
                customerEndTimes[unit] = now;
                // A goalReachedTime of -1 means the threshold in column 1 of the level row has not
                // been met yet. It is set, and the sound played, only once.
                if (goalReachedTime == -1 && getScoreTotal() >= levelConfig[4 * (levelNumber - 1) + 1]) {
                    goalReachedTime = now;
                    playSoundEffect(2, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Advances one customer through its states. Customers in 1 and 2 wait; 2 turns into 3 at
     * customerOrderTimes and gets an order; 4 turns into 5 at customerEndTimes; 6 is removed 700
     * after customerEndTimes. States 1 to 3 also expire to 6 once the fade reaches 0. State 0 marks
     * an empty customer, and updateLevel never passes one in.
     */
    private static void updateCustomer(int unit) {
        // While this holds, customers below state 4 have their end time pushed on by each frame's
        // delta, so their deadline does not approach.
        if (isTutorialDone() && customerState[unit] < 4) {
            customerEndTimes[unit] += frameDelta;
        }
        if (customerState[unit] == 4) {
            if (now > customerEndTimes[unit]) {
                customerState[unit] = 5;
            }
            return;
        }
        if (customerState[unit] == 6) {
            if (now < customerEndTimes[unit] + 700) {
                return;
            }
            int next;
            int entry;
            // A finished customer is compacted away only when no later customer blocks it. The
            // scan stops early at a later customer that is in state 4 or 5, or whose kind-0 slot
            // exists and passes isQueued; this customer then stays in state 6 until a later frame.
            for (next = unit + 1; next < 4 && (((entry = findSlot(0, next)) == -1 || !isQueued(entry)) && (customerState[next] != 4 && customerState[next] != 5)); next++) {}
            if (next != 4) {
                return;
            }
            clearCustomer(unit);
            int target = unit;
            // Later non-empty customers are copied down in order, so occupied ones stay packed
            // from index 0. For example, after clearing customer 0 with customers 1 and 3 active,
            // customer 1 moves to 0 and customer 3 moves to 1.
            for (int i = unit + 1; i < 4; i++) {
                if (customerState[i] != 0) {
                    moveCustomer(target, i);
                    target++;
                }
            }
            // After the shift, kind-0 slots that point at a customer with a negative type are
            // released.
            for (int i = 0; i < 18; i++) {
                if (slotKinds[i] == 0 && customerTypes[slotKindIndex[i]] < 0) {
                    clearSlot(i);
                }
            }
            return;
        }
        if (customerState[unit] == 2 && now > customerOrderTimes[unit]) {
            customerState[unit] = 3;
            int orderItem = -1;
            if (tutorialActive) {
                orderItem = addItem(3);
                itemTopping[orderItem * 2] = 2;
            } else if (hasStoredItem() && randomNonNegative() % 4 == 0 && (levelNumber > 10 || itemBase[shelfItem * 2 + 1] == -1)) {
                orderItem = addItem(itemBase[shelfItem * 2]);
                for (int i = 0; i < 2; i++) {
                    itemBase[orderItem * 2 + i] = itemBase[shelfItem * 2 + i];
                    itemTopping[orderItem * 2 + i] = itemTopping[shelfItem * 2 + i];
                    itemFinish[orderItem * 2 + i] = itemFinish[shelfItem * 2 + i];
                }
                if (itemTopping[orderItem * 2] == -1) {
                    itemTopping[orderItem * 2] = randomNonNegative() % 4;
                }
            }
            if (orderItem == -1) {
                // Column 5 sets the layer count: a value of 4 gives 2 to 4 layers. A column 5 of 1
                // divides by zero.
                int layers = 2 + randomNonNegative() % (customerTable[(customerTypes[unit] << 3) + 5] - 1);
                int baseKind = randomNonNegative() % 4;
                int firstKind = randomNonNegative() % 4;
                orderItem = addItem(baseKind);
                itemTopping[orderItem * 2] = firstKind;
                if (layers >= 4) {
                    itemBase[orderItem * 2 + 1] = randomNonNegative() % 4;
                    itemTopping[orderItem * 2 + 1] = randomNonNegative() % 4;
                }
                // The colour range is 1 unless finishUpgrade[0] is set, in which case it is
                // finishUpgrade[0] + 2; for example, 1 gives colours 0 to 2. Only 3- and 5-layer
                // orders get a colour.
                if (findSlot(3, 0) >= 0) {
                    int range = 1;
                    if (finishUpgrade[0] != -1) {
                        range = 1 + (finishUpgrade[0] + 1);
                    }
                    int color = randomNonNegative() % range;
                    if (layers == 3) {
                        itemFinish[orderItem * 2] = color;
                    } else if (layers == 5) {
                        itemFinish[orderItem * 2 + 1] = color;
                    }
                }
            }
            if (orderItem >= 0) {
                // Only state-3 customers own an order, which is why only they release it on
                // expiry below.
                customerOrders[unit] = orderItem;
            }
        }
        int fade = customerAlpha(unit, now);
        int previousFade;
        // Fires step 25 once, on the frame where fade drops from above 64 to between 25 and 64.
        // Since previousFade is above 64, the first clause reduces to fade > 24, so a one-frame
        // drop straight to 24 or below skips the step.
        if (((previousFade = customerAlpha(unit, now - frameDelta)) <= 24 || fade > 24) && previousFade > 64 && fade <= 64) {
            startStep(25, findSlot(0, unit));
        }
        // An expired customer costs its value: the value is taken from money, floored at 0, and
        // added to walkoutTotal.
        if ((customerState[unit] == 3 || customerState[unit] == 2 || customerState[unit] == 1) && fade <= 0) {
            money -= lostCustomerCost(unit);
            if (money < 0) {
                money = 0;
            }
            walkoutTotal += lostCustomerCost(unit);
            if (customerState[unit] == 3) {
                clearItem(customerOrders[unit]);
            }
            customerState[unit] = 6;
        }
    }

    /**
     * Spawns the next entry from the pairs at levelConfig[192 + 2k], each holding a type and a
     * delay in thousands. Each level row holds 4 values at 4 * (levelNumber - 1), so levelNumber must be 1
     * to 48 to stay before index 192.
     */
    private static void spawnNextCustomer() {
        short entryType = levelConfig[192 + 2 * spawnIndex];
        int unit = addCustomer(entryType);
        customerState[unit] = 1;
        addSlot(0, unit);
        spawnsLeft--;
        spawnIndex++;
        nextSpawnTime = now;
        // Every column-3 spawns, counted down by spawnsLeft, spawnIndex is rewound by column 3
        // and 20000 is added to the wait. With column 3 of 4 and spawnsLeft starting at 8,
        // indexes 0 to 3 repeat. A column 3 of 0 throws ArithmeticException.
        if (spawnsLeft % levelConfig[4 * (levelNumber - 1) + 3] == 0) {
            spawnIndex -= levelConfig[4 * (levelNumber - 1) + 3];
            nextSpawnTime += 20000;
        }
        // The delay is read from the pair that will spawn next, after any rewind.
        nextSpawnTime += 1000 * levelConfig[192 + 2 * spawnIndex + 1];
        for (int i = 0; i < 4; i++) {
            // Types 28-31 and 32-35 step every other live customer (not in state 4 or 5) by +1 or -1,
            // depending on bit 2 or bit 4 of column 6.
            if (i != unit && customerState[i] != 0 && customerState[i] != 4 && customerState[i] != 5) {
                if (entryType >= 28 && entryType <= 31) {
                    extendCustomer(i, (customerTable[(customerTypes[i] << 3) + 6] & 2) != 0 ? 1 : -1);
                } else if (entryType >= 32 && entryType <= 35) {
                    extendCustomer(i, (customerTable[(customerTypes[i] << 3) + 6] & 4) != 0 ? 1 : -1);
                }
            }
        }
    }

    /**
     * Returns 50, or 75 when the second half of the item at unit * 2 is not noItem. The loop only
     * visits i = 1.
     */
    private static int lostCustomerCost(int unit) {
        int value = 50;
        for (int i = 1; i < 2; i++) {
            if (itemBase[unit * 2 + i] != noItem) {
                value += 25;
            }
        }
        return value;
    }

    /**
     * Turns a tap into queue entries: a negative code for a specific action, or the bare slot when
     * no code was pushed. A plain break falls through to the generic held-item or supply push; break
     * handled skips it.
     */
    private static void handleSlotClick(int slot) {
        cursorMoveTime = now;
        if (tutorialActive && getStepSlotKind() == -1 && !shouldHoldStep()) {
            advanceTutorial();
            return;
        }
        if (tutorialActive) {
            if (shouldHoldStep()) {
                return;
            }
            if (!isStepSlotKind(slot)) {
                return;
            }
            if (waiterMoving || getQueueSize() > 0) {
                return;
            }
            if (isFirstOrFifteenStep()) {
                advanceTutorial();
            }
        }
        if (slot == noneIndex) {
            return;
        }
        int heldItem = predictHeldItem();
        int queueSizeBefore = getQueueSize();
        // emptyHanded means nothing is held and no supply is carried. Only then can a -3 pick-up
        // or a kind-4 -7 be pushed.
        boolean emptyHanded = heldItem == noItem && !predictCarryingSupply();
        handled: {
            switch (slotKinds[slot]) {
                case 0: {
                    int unit = slotKindIndex[slot];
                    int state = customerState[unit];
                    if (state == 3) {
                        if (heldItem != noItem) {
                            if (itemsEqual(heldItem, customerOrders[unit])) {
                                enqueue(slot, -4);
                            }
                            break;
                        }
                        if (predictCarryingSupply()) {
                            enqueue(slot, -6);
                        }
                        break;
                    }
                    if (state == 1) {
                        if (predictCarryingSupply()) {
                            enqueue(slot, -6);
                            break;
                        }
                        enqueue(slot, -9);
                        break;
                    }
                    if (state == 5) {
                        enqueue(slot, -8);
                        break;
                    }
                    if (state == 2) {
                        if (predictCarryingSupply()) {
                            enqueue(slot, -6);
                        }
                        break;
                    }
                    // States 4 and 6 skip the generic push below; every other state reaches it.
                    if (state != 4 && state != 6) {
                        break;
                    }
                    break handled;
                }
                case 1: {
                    int stationIndex = slotKindIndex[slot];
                    if (emptyHanded && preparedItem[stationIndex] != noItem) {
                        enqueue(slot, -3);
                        break handled;
                    }
                    if (prepItem[stationIndex] == noItem && preparedItem[stationIndex] == noItem) {
                        showDialog(1, slot);
                        return;
                    }
                    break handled;
                }
                case 2: {
                    int stationIndex = slotKindIndex[slot];
                    if (emptyHanded && toppingItem[stationIndex] != noItem && !isToppingActive(stationIndex)) {
                        enqueue(slot, -3);
                        break handled;
                    }
                    if (heldItem != noItem) {
                        if (toppingItem[stationIndex] != noItem) {
                            if (canCombine(toppingItem[stationIndex], heldItem)) {
                                // Checks the last filled half of the held item: with two parts,
                                // item 3 reads itemTopping[7]. A -1 there opens dialog 2 instead
                                // of queuing.
                                if (itemTopping[heldItem * 2 + itemPartCount(heldItem) - 1] == -1) {
                                    showDialog(2, slot);
                                    return;
                                }
                                enqueue(slot, -5);
                            }
                        } else {
                            if (itemTopping[heldItem * 2 + itemPartCount(heldItem) - 1] == -1) {
                                showDialog(2, slot);
                                return;
                            }
                            enqueue(slot, -4);
                        }
                    }
                    break handled;
                }
                case 3: {
                    int stationIndex = slotKindIndex[slot];
                    if (emptyHanded && finishItem[stationIndex] != noItem && !isFinishActive(stationIndex)) {
                        enqueue(slot, -3);
                        break handled;
                    }
                    if (heldItem != noItem) {
                        if (finishItem[stationIndex] != noItem) {
                            if (canCombine(finishItem[stationIndex], heldItem)) {
                                if (itemFinish[heldItem * 2 + itemPartCount(heldItem) - 1] == -1) {
                                    showDialog(3, slot);
                                    return;
                                }
                                enqueue(slot, -5);
                            }
                        } else {
                            if (itemFinish[heldItem * 2 + itemPartCount(heldItem) - 1] == -1) {
                                showDialog(3, slot);
                                return;
                            }
                            enqueue(slot, -4);
                        }
                    }
                    break handled;
                }
                case 4:
                    if (emptyHanded && predictSupplyLeft() > 0) {
                        enqueue(slot, -7);
                    }
                    break handled;
                case 5:
                    break;
                case 6:
                    if (!specialActive) {
                        enqueue(slot, -10);
                    }
                    break handled;
                case 7:
                    if (heldItem == noItem && predictItemStored()) {
                        enqueue(slot, -3);
                        break handled;
                    }
                    if (heldItem != noItem) {
                        if (predictItemStored()) {
                            if (canCombine(shelfItem, heldItem)) {
                                enqueue(slot, -5);
                            }
                        } else {
                            enqueue(slot, -4);
                        }
                    }
                    break handled;
                default:
                    break handled;
            }
            if (heldItem != noItem) {
                enqueue(slot, -4);
            } else if (predictCarryingSupply()) {
                enqueue(slot, -6);
            }
        }
        // If no entry was pushed, the bare slot is queued, so an accepted tap always adds one
        // entry.
        if (queueSizeBefore == getQueueSize()) {
            enqueueObject(slot);
        }
        // Only a tap that starts an empty queue activates its head here. Otherwise updateLevel
        // activates heads as entries are removed.
        if (queueSizeBefore == 0 && getQueueSize() > 0 && slotKinds[getQueuedObject(0)] != 6) {
            focusSlot(getQueuedObject(0));
        }
    }

    /**
     * With upgradeLevel 0, allocates a new slot of the type if fewer than the limit exist among
     * the 18. Type 8 with a non-zero upgradeLevel sets waiterSpeedLevel. Otherwise upgrades one
     * slot from upgradeLevel - 1 to upgradeLevel, keeping the old level in slotPreviousLevel
     * except for type 9. Returns noneIndex when nothing changed.
     */
    private static int addOrUpgradeSlot(int type, int upgradeLevel) {
        int limit;
        switch (type) {
            case 1:
                limit = 3;
                break;
            case 2:
                limit = 3;
                break;
            case 3:
                limit = 2;
                break;
            case 4:
                limit = 1;
                break;
            case 6:
                limit = 1;
                break;
            case 7:
                limit = 1;
                break;
            case 8:
                limit = 1;
                break;
            case 9:
                limit = 2;
                break;
            default:
                return noneIndex;
        }
        int count = 0;
        for (int i = 0; i < 18; i++) {
            if (slotKinds[i] == type) {
                count++;
            }
        }
        if (upgradeLevel == 0) {
            int result = noneIndex;
            if (count < limit) {
                int entry;
                switch (type) {
                    case 1:
                        entry = setPrepStation(count, upgradeLevel);
                        break;
                    case 2:
                        entry = setToppingStation(count, upgradeLevel);
                        break;
                    case 3:
                        entry = setFinishStation(count, upgradeLevel);
                        break;
                    case 4:
                        entry = setSupply(upgradeLevel);
                        break;
                    case 6:
                        entry = clearSpecial();
                        break;
                    case 7:
                        entry = clearStoredItem();
                        break;
                    case 9:
                        entry = setFinishUpgrade(count, upgradeLevel);
                        break;
                    default:
                        return noneIndex;
                }
                result = addSlot(type, entry);
            }
            return result;
        }
        if (type == 8) {
            waiterSpeedLevel = upgradeLevel;
            return noneIndex;
        }
        for (int i = 0; i < 18; i++) {
            if (slotKinds[i] == type) {
                int stationIndex = slotKindIndex[i];
                switch (type) {
                    case 1:
                        // Upgrades go one level at a time: level 3 matches only a slot at 2, and
                        // the first match wins.
                        if (prepLevel[stationIndex] == upgradeLevel - 1) {
                            slotPreviousLevel[i] = prepLevel[stationIndex];
                            prepLevel[stationIndex] = upgradeLevel;
                            return i;
                        }
                        break;
                    case 2:
                        if (toppingLevel[stationIndex] == upgradeLevel - 1) {
                            slotPreviousLevel[i] = toppingLevel[stationIndex];
                            toppingLevel[stationIndex] = upgradeLevel;
                            return i;
                        }
                        break;
                    case 3:
                        if (finishLevel[stationIndex] == upgradeLevel - 1) {
                            slotPreviousLevel[i] = finishLevel[stationIndex];
                            finishLevel[stationIndex] = upgradeLevel;
                            return i;
                        }
                        break;
                    case 4:
                        if (supplyLevel == upgradeLevel - 1) {
                            slotPreviousLevel[i] = supplyLevel;
                            supplyLevel = upgradeLevel;
                            return i;
                        }
                        break;
                    case 9:
                        if (finishUpgrade[stationIndex] == upgradeLevel - 1) {
                            finishUpgrade[stationIndex] = upgradeLevel;
                            return i;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return noneIndex;
    }
   public static int[] workInts;
   public static int decodePos;
   public static int decodeLength;
   public static final byte[] IEND_TAG = "IEND".getBytes();
   public static final byte[] IDAT_TAG = "IDAT".getBytes();
   public static byte[] pngBuffer = new byte[4096];
   public static Font autoFnt = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   public static int textOutline;
   public static int gIdx = -1;
   public static int gameState;
   public static int nextState;
   public static int stateTimer;
   public static boolean[] lBits = new boolean[110];
   public static Graphics g;
   public static boolean needRepaint = false;
   public static boolean redrawPending;
   public static boolean vibrationEnabled;
   public static boolean gameStarted;
   public static int[] levelScores;
   public static int day;
   public static int descMaxScroll;
   public static String[] strPool = new String[150];
   public static boolean levelEnded;
   public static int menuCursor;
   public static int descStart;
   public static int descCount;
   public static int descTextId;
   public static int descScroll;
   public static String messageText;
   public static int[] lineBreaks;
   public static int money;
   public static int waiterFrame;
   public static int idleStep;
   public static int waiterX;
   public static int waiterY;
   public static int waiterNode;
   public static int targetNode;
   public static boolean waiterMoving;
   public static int arrivedFrame;
   public static short[] layoutData;
   public static int[] slotType;
   public static int[] slotIndex;
   /**
    * Each item owns two parts at index item*2 and item*2+1. A value of -1 marks an empty base,
    * topping or finish.
    */
   public static int[] itemBase;
   public static int[] itemTopping;
   public static int[] itemFinish;
   public static int[] prepLevel;
   public static int[] preparedItem;
   public static int[] prepItem;
   public static int[] prepStart;
   public static int[] prepEnd;
   public static int[] toppingLevel;
   public static int[] toppingItem;
   public static int[] toppingType;
   public static int[] toppingStart;
   public static int[] toppingEnd;
   public static int[] finishLevel;
   public static int[] finishItem;
   public static int[] finishType;
   public static int[] finishStart;
   public static int[] finishEnd;
   public static int[] stationUpgrade;
   public static boolean specialActive;
   public static int specialEnd;
   public static int supplyLevel;
   public static int supply;
   public static int supplyStart;
   public static int supplyEnd;
   public static boolean supplyPending;
   public static int handedTime;
   public static int handedItem;
   public static int[] customerKind;
   public static int[] customerState;
   public static int ordersTaken;
   public static int ordersServed;
   public static int ordersLost;
   public static int customersServed;
   public static int customersLost;
   public static int tipsEarned;
   public static int bestCombo;
   public static int currentCombo;
   public static int dayGoal;
   public static int dayTime;
   public static int dayLength;
   public static int dayStart;
   public static int statusFlags;
   public static int wasteTotal;
   public static int quietUntil;
   public static int shopCursor;
   public static int shopCount;
   public static boolean shopSuspended;
   public static int[] shopEntries;
   public static int purchaseTime;
   public static int shopRefreshAt;
   public static int shownMoney;
   public static int slideStart;
   public static int previousCursor;

   private static boolean canCombine(int first, int second) {
      if (first != noItem && second != noItem) {
         // Only the first item's topping and finish are checked, and both items must have exactly
         // one part.
         return itemPartCount(first) == 1 && itemPartCount(second) == 1 && itemTopping[first * 2] != -1 && itemFinish[first * 2] == -1;
      }
      return false;
   }

   private static boolean tryCombine(int first, int second) {
      if (canCombine(first, second)) {
         mergeItems(first, second);
         return true;
      }
      return false;
   }

   private static void placeItem(int target, int source) {
      mergeItems(target, source);
   }

   private static void startPrep(int station, int source) {
      if (prepItem[station] != noItem) {
         return;
      }
      int item = addItem(source);
      prepItem[station] = item;
      prepStart[station] = now;
      prepEnd[station] = now + slotStat(1, prepLevel[station], 0);
   }

   private static boolean isPrepBusy(int station) {
      return prepItem[station] != noItem;
   }

   // progress scaled to 0..256
   private static int prepProgress(int station) {
      return (now - prepStart[station] << 8) / (prepEnd[station] - prepStart[station]);
   }

   private static void updatePrep(int station) {
      if (!isPrepBusy(station)) {
         return;
      }
      if (now > prepEnd[station]) {
         // A finished item waits in prep while a take of the earlier prepared item is queued.
         // Otherwise the earlier one is discarded as waste so this one can take its place.
         if (preparedItem[station] != noItem) {
            if (isPrepTakeQueued(station)) {
               return;
            }
            discardPrepared(station);
         }
         preparedItem[station] = prepItem[station];
         prepItem[station] = noItem;
      }
   }

   private static void discardPrepared(int station) {
      int item;
      if ((item = preparedItem[station]) != noItem) {
         int value = itemValue(item);
         // Waste always counts the full value, even when money is clamped at zero.
         wasteTotal += value;
         money -= value;
         if (money < 0) {
            money = 0;
         }
         clearItem(item);
         preparedItem[station] = noItem;
      }
   }

   private static void startTopping(int station, int item, int type) {
      // An item already on the station is kept, so a new topping goes onto it.
      if (toppingItem[station] == noItem) {
         toppingItem[station] = item;
      }
      toppingType[station] = type;
      toppingStart[station] = now;
      toppingEnd[station] = now + slotStat(2, toppingLevel[station], 0);
   }

   private static boolean isToppingActive(int station) {
      return toppingType[station] != -1;
   }

   // progress scaled to 0..256
   private static int toppingProgress(int station) {
      return (now - toppingStart[station] << 8) / (toppingEnd[station] - toppingStart[station]);
   }

   private static void updateTopping(int station) {
      if (!isToppingActive(station)) {
         return;
      }
      if (toppingItem[station] == noItem) {
         return;
      }
      // The topping is written onto the item's last part 500 ms before the timer ends, and then
      // rewritten every frame until the timer ends.
      if (now > toppingEnd[station] - 500) {
         itemTopping[toppingItem[station] * 2 + itemPartCount(toppingItem[station]) - 1] = toppingType[station];
      }
      // Particles start only 250 ms in and are held back until quietUntil has passed.
      if (now > toppingStart[station] + 250 && now > quietUntil) {
         int x = 86;
         if (station == 0) {
            x += 31;
         } else if (station == 2) {
            x += 62;
         }
         x += 16;
         int targetX = x - 16 + randomNonNegative() % 32;
         int color = 0;
         switch (toppingType[station]) {
            case 0:
               color = 13545456;
               break;
            case 1:
               color = 7611904;
               break;
            case 2:
               color = 16723758;
               break;
            case 3:
               color = 16710131;
               break;
            default:
               break;
         }
         spawnArcParticle(x, 115, targetX, 132, 500, color);
      }
      if (now > toppingEnd[station]) {
         toppingType[station] = -1;
      }
   }

   private static void startFinish(int station, int item, int type) {
      if (finishItem[station] == noItem) {
         finishItem[station] = item;
      }
      finishType[station] = type;
      finishStart[station] = now;
      finishEnd[station] = now + slotStat(3, finishLevel[station], 0);
   }

   private static boolean isFinishActive(int station) {
      return finishType[station] != -1;
   }

   // progress scaled to 0..256
   private static int finishProgress(int station) {
      return (now - finishStart[station] << 8) / (finishEnd[station] - finishStart[station]);
   }

   private static void updateFinish(int station) {
      if (!isFinishActive(station)) {
         return;
      }
      if (finishItem[station] == noItem) {
         return;
      }
      // The finish is applied during the last 700 ms. Particles are only spawned before that
      // point.
      if (now > finishEnd[station] - 700) {
         itemFinish[finishItem[station] * 2 + itemPartCount(finishItem[station]) - 1] = finishType[station];
      } else if (now > quietUntil) {
         int baseX = 175;
         int baseY = 99;
         // Station 0's finish particles sit 22 px higher and 7 px further left.
         if (station == 0) {
            baseY -= 22;
            baseX -= 7;
         }
         int targetX = baseX + 13;
         int targetY = baseY + 5;
         int startX = baseX + (9 + randomNonNegative() % 13);
         int startY = baseY + randomNonNegative() % 11;
         int firstColor = COLOR_WHITE;
         int secondColor = COLOR_WHITE;
         switch (finishType[station]) {
            case 0:
               firstColor = 16763904;
               secondColor = 16596992;
               break;
            case 1:
               firstColor = 16674129;
               secondColor = 16702810;
               break;
            case 2:
               firstColor = 14821139;
               secondColor = 14821139;
               break;
            case 3:
               firstColor = 16776166;
               secondColor = 2105376;
               break;
            default:
               break;
         }
         spawnArcParticle(startX, startY, targetX, targetY, 700, (randomNonNegative() & 1) == 0 ? firstColor : secondColor);
      }
      if (now > finishEnd[station]) {
         finishType[station] = -1;
      }
   }

   private static void startSupply() {
      supplyStart = now;
      supplyEnd = now + slotStat(4, supplyLevel, 0);
      supplyPending = true;
   }

   // progress scaled to 0..256
   private static int supplyProgress() {
      return (now - supplyStart << 8) / (supplyEnd - supplyStart);
   }

   private static void updateSupply() {
      // Adds 4 supply once per started supply run. supplyPending prevents adding it again.
      if (supplyPending && now > supplyEnd) {
         supplyCount += 4;
         supplyPending = false;
      }
   }

   private static void startSpecial() {
      // A second call while a special is active is ignored and does not extend specialEnd.
      if (!specialActive) {
         specialActive = true;
         specialEnd = now + slotStat(6, 0, 0);
         for (int customer = 0; customer < 4; customer++) {
            // Customers in states 0, 4 and 5 are skipped.
            if (customerState[customer] != 0 && customerState[customer] != 4 && customerState[customer] != 5) {
               int extendSteps = 0;
               // customerTable holds 8 shorts per customer kind. Bit 0 of entry 6 picks the
               // reaction variant.
               if ((customerTable[(customerTypes[customer] << 3) + 6] & 1) != 0) {
                  extendSteps = 1;
               }
               extendCustomer(customer, extendSteps);
            }
         }
      }
   }

   private static void updateSpecial() {
      if (specialActive && now > specialEnd) {
         specialActive = false;
      }
   }

   private static void updateHandover() {
      // A handed item that is still there after 1000 ms is charged as waste.
      if (handedItem != noItem && now > handedTime + 1000) {
         int value = itemValue(handedItem);
         wasteTotal += value;
         money -= value;
         if (money < 0) {
            money = 0;
         }
         clearItem(handedItem);
         handedItem = noItem;
      }
   }

   /**
    * Each base and each topping is worth 15, and a finish is worth 12 + 5 * its type. One part
    * with a base, a topping and finish type 2 is 15 + 15 + 22 = 52.
    */
   private static int itemValue(int item) {
      int value = 0;
      for (int part = 0; part < 2; part++) {
         if (itemBase[item * 2 + part] != -1) {
            value += 15;
         }
         if (itemTopping[item * 2 + part] != -1) {
            value += 15;
         }
         if (itemFinish[item * 2 + part] != -1) {
            value += 12 + 5 * itemFinish[item * 2 + part];
         }
      }
      return value;
   }

   private static void updateWaiter() {
      int timerDue = 0;
      if (now > waiterAnimTime) {
         timerDue = 1;
      }
      // timerDue is taken before waiterAnimTime is pushed forward below, so the walk cycle further
      // down still sees that the timer was due this frame.
      if (timerDue != 0 && isIdle()) {
         waiterAnimTime = now + 200;
         if (++waiterIdleStep >= 40) {
            waiterIdleStep = 0;
         }
         // Entries 30 to 69 of waypoints are 40 idle-frame offsets, stepped every 200 ms while
         // the waiter is idle.
         waiterFrame = 180 + waypoints[30 + waiterIdleStep];
      }
      if (!isIdle() && !waiterMoving) {
         waiterFrame = 180;
      }
      if (waiterMoving) {
         int node = waiterNode;
         int remaining = frameDelta * walkSpeed();
         int nodeDiff = waiterTargetNode - waiterNode;
         int backwards = 0;
         // Chooses the shorter way round the 15-node loop. From node 2 to node 12 the difference
         // is 10, so the waiter walks backwards 2, 1, 0, 14, 13, 12 (5 hops instead of 10).
         if (nodeDiff >= 8 || nodeDiff < 0 && nodeDiff > -8) {
            backwards = 1;
         }
         int dx = 0;
         int dy = 0;
         // walk along the 15-node path loop, positions are fixed-point
         while (remaining > 0) {
            // The first 30 waypoints entries are x,y pairs for the 15 nodes. Multiplying by 13797
            // puts them in the same fixed-point units as waiterX and waiterY.
            int nodeX = waypoints[node << 1] * 13797;
            int nodeY = waypoints[(node << 1) + 1] * 13797;
            dx = nodeX - waiterX;
            dy = nodeY - waiterY;
            int distance;
            // On a straight horizontal or vertical leg the single delta is exact, so the
            // approximation is skipped. The sign is dropped just below.
            if (dx == 0) {
               distance = dy;
            } else if (dy == 0) {
               distance = dx;
            } else {
               distance = approxDistance(waiterX, waiterY, nodeX, nodeY);
            }
            if (distance < 0) {
               distance = -distance;
            }
            // A zero distance means the waiter already stands on this node. It falls through to
            // advance to the next node, which also keeps the divisions below away from zero.
            if (distance != 0 && remaining <= distance) {
               // Both delta and distance are shifted by the same amount, so the ratio stays the
               // same while remaining * delta still fits in an int. Larger distances get the
               // larger shift.
               if (distance >= 262144) {
                  waiterX += remaining * (dx >> 14) / (distance >> 14);
                  waiterY += remaining * (dy >> 14) / (distance >> 14);
               } else if (distance >= 16384) {
                  waiterX += remaining * (dx >> 10) / (distance >> 10);
                  waiterY += remaining * (dy >> 10) / (distance >> 10);
               } else {
                  waiterX += remaining * dx / distance;
                  waiterY += remaining * dy / distance;
               }
               remaining = 0;
               continue;
            }
            // Reaching a node spends that much of the step, and any leftover carries on toward the
            // following node in the same frame.
            waiterX = nodeX;
            waiterY = nodeY;
            remaining -= distance;
            if (node != waiterTargetNode) {
               if (backwards != 0) {
                  if (--node < 0) {
                     node = 14;
                  }
                  continue;
               }
               if (++node == 15) {
                  node = 0;
               }
               continue;
            }
            waiterArrivedFrame = waiterFrame;
            waiterMoving = false;
            remaining = 0;
         }
         waiterNode = node;
         if (waiterMoving) {
            int firstFrame = 180;
            int lastFrame = 180;
            if (dy > 0) {
               firstFrame = 202;
               lastFrame = 205;
            } else if (dy < 0) {
               firstFrame = 198;
               lastFrame = 201;
            } else if (dx > 0) {
               firstFrame = 194;
               lastFrame = 197;
            } else if (dx < 0) {
               firstFrame = 190;
               lastFrame = 193;
            }
            // While the direction is unchanged the frame cycles within its four-frame range. A new
            // direction restarts at that range's first frame.
            if (waiterFrame >= firstFrame && waiterFrame <= lastFrame) {
               if (timerDue != 0) {
                  if (++waiterFrame > lastFrame) {
                     waiterFrame = firstFrame;
                  }
                  waiterAnimTime = now + 100;
               }
               return;
            }
            waiterFrame = firstFrame;
            waiterAnimTime = now + 100;
         }
         return;
      }
   }

   // approximate Euclidean distance without a square root
   private static int approxDistance(int x1, int y1, int x2, int y2) {
      int deltaX = x2 > x1 ? x2 - x1 : x1 - x2;
      int deltaY = y2 > y1 ? y2 - y1 : y1 - y2;
      int minDelta = deltaX < deltaY ? deltaX : deltaY;
      int maxDelta = deltaX < deltaY ? deltaY : deltaX;
      int result = minDelta * 441 + maxDelta * 1007;
      if (maxDelta < minDelta << 4) {
         result -= maxDelta * 40;
      }
      return result >> 10;
   }

   private static void releaseShop() {
      shopEntries = null;
   }

   private static void openShop() {
      if (shopEntries == null) {
         shopEntries = new int[60];
      }
      shopCursor = 0;
      shopCount = 0;
      shopSuspended = true;
   }

   private static void closeShop() {
      shopEntries = null;
   }

   // entries are triples: type, level, station number (or -1)
   private static void buildShopList() {
      shopCount = 0;
      for (int type = 0; type < 18; type++) {
         if (type != 9 && type != 3) {
            for (int itemLevel = 0; itemLevel < 4; itemLevel++) {
               if (isShopItemAvailable(type, itemLevel) && slotStat(type, itemLevel, 1) > 0) {
                  shopEntries[3 * shopCount] = type;
                  shopEntries[3 * shopCount + 1] = itemLevel;
                  shopEntries[3 * shopCount + 2] = -1;
                  shopCount++;
               }
            }
         }
      }
      int stationNumber = 0;
      for (int slot = 0; slot < 18; slot++) {
         // Stations are counted in slot order, and that count becomes the number shown in the
         // station's name.
         if (slotKinds[slot] == 3) {
            int station = slotKindIndex[slot];
            // A station at upgrade 2 offers finish-level upgrades up to level 2. Below upgrade 2
            // it offers the next upgrade.
            if (finishUpgrade[station] == 2) {
               if (finishLevel[station] < 2) {
                  shopEntries[3 * shopCount] = 3;
                  shopEntries[3 * shopCount + 1] = finishLevel[station] + 1;
                  shopEntries[3 * shopCount + 2] = stationNumber;
                  shopCount++;
               }
            } else {
               shopEntries[3 * shopCount] = 9;
               shopEntries[3 * shopCount + 1] = finishUpgrade[station] + 1;
               shopEntries[3 * shopCount + 2] = stationNumber;
               shopCount++;
            }
            stationNumber++;
         }
      }
      // With fewer than two stations, a new station is offered at level 0.
      if (stationNumber < 2) {
         shopEntries[3 * shopCount] = 3;
         shopEntries[3 * shopCount + 1] = 0;
         shopEntries[3 * shopCount + 2] = stationNumber;
         shopCount++;
      }
   }

   private static void updateShop() {
      if (shownMoney > money) {
         int step;
         // The shown money counts down at least 11 per frame and never by a multiple of 10. A gap
         // of 500 with a 50 ms frame steps by 25, while a gap of 100 steps by 11.
         if ((step = (shownMoney - money) * frameDelta / 1000) < 11) {
            step = 11;
         }
         if (step % 10 == 0) {
            step++;
         }
         int next;
         if ((next = shownMoney - step) < money) {
            next = money;
         }
         shownMoney = next;
      }
      if (shopRefreshAt > 0 && now > shopRefreshAt) {
         buildShopList();
         if (shopCursor >= shopCount) {
            shopCursor = 0;
         }
         shopRefreshAt = -1;
         moveShopCursor(0);
         // Setting slideStart 500 ms in the past means no slide animation plays after a refresh.
         slideStart = now - 500;
      }
      // purchaseTime is -1 when no purchase banner is showing. A banner lasts 2000 ms.
      if (purchaseTime > 0 && now > purchaseTime + 2000) {
         purchaseTime = -1;
      }
   }

   private static void drawShop() {
      // While suspended, nothing is drawn, and shopEntries is not read.
      if (shopSuspended) {
         return;
      }
      int price = slotStat(shopEntries[3 * shopCursor], shopEntries[3 * shopCursor + 1], 1);
      for (int y = 0; y < 176; y += 19) {
         for (int x = 0; x < 220; x += 19) {
            drawSprite(20, x, y, 20, 0);
         }
      }
      fillGradientVertical(62, getFontHeight(FONT_SMALL_BOLD) + 7, 96, 58, 9117710, 14549508, 8);
      drawSprite(32, 57, getFontHeight(FONT_SMALL_BOLD), 20, 0);
      drawSprite(31, 56, getFontHeight(FONT_SMALL_BOLD) + 12, 20, 0);
      drawSprite(33, 163, getFontHeight(FONT_SMALL_BOLD) + 12, 24, 0);
      drawSprite(34, 57, getFontHeight(FONT_SMALL_BOLD) + 12 + 52, 20, 0);
      if (now >= slideStart && now < slideStart + 500) {
         int slideRight = 0;
         // Picks the slide direction from the previous and current cursor, including the wrap
         // between index 0 and the others.
         if (shopCursor != 0 && previousCursor > shopCursor || shopCursor == 0 && previousCursor == 1 || previousCursor == 0 && shopCursor != 1) {
            slideRight = 1;
         }
         int offset = 96 * (now - slideStart) / 500;
         if (slideRight != 0) {
            drawShopIcon(previousCursor, 110 + offset);
         } else {
            drawShopIcon(previousCursor, 110 - offset);
         }
         int remaining = 96 - offset;
         if (slideRight != 0) {
            drawShopIcon(shopCursor, 110 - remaining);
         } else {
            drawShopIcon(shopCursor, 110 + remaining);
         }
      } else {
         drawShopIcon(shopCursor, 110);
         // The price tag is hidden while the purchase banner is playing.
         if (purchaseTime == -1 || now <= purchaseTime) {
            int priceWidth = digitsWidth(price, 39);
            priceWidth += 6;
            int tagY = getFontHeight(FONT_SMALL_BOLD) + 73 - 6;
            tagY -= 12;
            drawSprite(35, 124, tagY, 20, 0);
            int priceX = 141 - (priceWidth >> 1);
            int priceY = tagY + 6 - 3;
            priceX += 6;
            drawNumber(price, priceX, priceY, 39, 20, -1);
         }
      }
      if (purchaseTime != -1 && now > purchaseTime) {
         int height = 50;
         setClipRect(0, getFontHeight(FONT_SMALL_BOLD) + 73 - 6 - 50, 220, 50);
         // The banner grows over 300 ms, holds until 1700 ms, and then shrinks over 300 ms. At 150
         // ms its height is 25.
         if (now < purchaseTime + 300) {
            height = 50 * (now - purchaseTime) / 300;
         } else if (now > purchaseTime + 1700) {
            height = 50 * (300 - (now - purchaseTime - 1700)) / 300;
         }
         if (height - 20 > 0) {
            graphics.setColor(0);
            graphics.fillRect(76, getFontHeight(FONT_SMALL_BOLD) + 73 - 6 - height + 20, 69, height - 20);
            graphics.setColor(15062992);
            graphics.fillRect(77, getFontHeight(FONT_SMALL_BOLD) + 73 - 6 - height + 20, 67, height - 20 - 1);
         }
         if (height - 20 > 2) {
            graphics.setColor(15326422);
            graphics.drawLine(78, getFontHeight(FONT_SMALL_BOLD) + 73 - 6 - height + 20, 78, getFontHeight(FONT_SMALL_BOLD) + 73 - 6 - 2);
         }
         drawSprite(30, 110, getFontHeight(FONT_SMALL_BOLD) + 73 - 6 - height, 17, 0);
         graphics.setColor(3516207);
         int textY = getFontHeight(FONT_SMALL_BOLD) + 58 - height + 33;
         drawOutlinedString(FONT_SMALL_BOLD, labels[133], 110, textY, 17);
         setClipRect(0, 0, 220, 176);
      }
      graphics.setColor(16766736);
      textColor = 0;
      // The item name slides up out of view during the first 250 ms and back down during the next
      // 250 ms.
      if (now >= slideStart && now < slideStart + 250) {
         int elapsed = now - slideStart;
         int lift = 2 * getFontHeight(512) * elapsed / 250;
         drawOutlinedString(512, shopItemName(), 110, -lift, 17);
      } else if (now >= slideStart && now < slideStart + 500) {
         int elapsed = now - slideStart - 250;
         int lift = 2 * getFontHeight(512) * (250 - elapsed) / 250;
         drawOutlinedString(512, shopItemName(), 110, -lift, 17);
      } else {
         drawOutlinedString(512, shopItemName(), 110, 0, 17);
      }
      textColor = 10083839;
      graphics.setColor(5279601);
      // The width is measured with "1000" rather than the live amount, so the line does not shift
      // while the shown money counts down.
      int moneyWidth = measureText(FONT_SMALL_BOLD_OUTLINED, replacePlaceholder(labels[134], "1000", 1));
      drawOutlinedString(FONT_SMALL_BOLD_OUTLINED, replacePlaceholder(labels[134], new StringBuffer().append(shownMoney).toString(), 1), 110 - (moneyWidth >> 1), getFontHeight(FONT_SMALL_BOLD) + 73, 20);
      drawShopArrows();
      int boxTop = getFontHeight(FONT_SMALL_BOLD) * 2 + 2;
      fillGradientVertical(6, boxTop + 73, 207, 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - (boxTop + 73) - 2, 9117710, 14549508, 8);
      graphics.setColor(16767264);
      graphics.drawRect(6, boxTop + 73 - 1, 207, 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - (boxTop + 73) - 1);
      graphics.setColor(COLOR_WHITE);
      if (now < slideStart || now >= slideStart + 500) {
         drawLines(fontType, layoutTextX, layoutTextY, scrollLine);
      }
      // The buy soft key is offered only when the price is affordable.
      drawSoftKeys(132, price <= money ? 131 : -1);
      softKeysDirty = false;
      if (scrollLine > 0 || scrollLine < layoutMaxScroll) {
         drawScrollArrows(scrollLine > 0, scrollLine < layoutMaxScroll);
      }
   }

   private static String shopItemName() {
      int type = shopEntries[3 * shopCursor];
      int itemLevel = shopEntries[3 * shopCursor + 1];
      String name = labels[slotStat(type, itemLevel, 2)];
      if (type != 3 && type != 9) {
         return name;
      }
      int stationNumber = shopEntries[3 * shopCursor + 2];
      // For station entries, the name is substituted into labels[49] as parameter 1 and the
      // station number plus one as parameter 2.
      String withName = replacePlaceholder(labels[49], name, 1);
      return replacePlaceholder(withName, new StringBuffer().append(stationNumber + 1).toString(), 2);
   }
    public static final byte[] transparencyChunkType = "tRNS".getBytes();
    public static int inflateBufferLen;
    public static boolean musicEnabled = false;
    public static int hintIndex = -1;
    public static int mode = 0;
    public static int dx;
    public static boolean musicStarted;
    public static int keyQueueIndex = 0;
    public static ByteArrayOutputStream os;
    public static DataOutputStream dos;
    public static ByteArrayInputStream bais;
    public static DataInputStream dis;
    public static int[] timers = new int[5];
    public static int keyQueueLength;
    public static int marginX;
    public static int marginY;
    public static int marginWidth;
    public static int marginHeight;
    public static int boardHeight;
    public static int scrollLimit;
    public static int dialogWidth;
    public static int dialogHeight;
    public static boolean[] cardFlipped;
    public static int colorHighlight;
    public static int colorEdge;
    public static int enemySpeed;
    public static int highlightX1;
    public static int highlightY1;
    public static int highlightX2;
    public static int highlightY2;
    public static int highlightWidth;
    public static int rowCount;
    public static boolean isLevelDone;
    public static int actionStartTime;
    public static int actionEndTime;
    public static int shownBonus;
    public static int selectionChangeTime;
    public static int previousRow;
    public static int meterWidth;
    public static int lifeLostTime;
    public static int sceneState;
    public static int levelTickCounter;
    public static boolean isSessionReady;

    private static void drawShopIcon(int row, int x) {
        int y = getFontHeight(FONT_SMALL_BOLD) + 36 + 2;

        setClipRect(62, y - 29, 96, 58);

        // Get basic slot data
        int entryLevel = shopEntries[3 * row + 1];
        int type;
        int iconId = slotStat(type = shopEntries[3 * row], entryLevel, 4);

        // Handle different slot types with different layouts
        int adjustX = 0, adjustY = 0;

        int secondSpriteX = 0, secondSpriteY = 0;

        boolean hasSpriteOverlay = true;

        switch (type) {
            case 1:
                adjustX = 3;
                adjustY = 6;
                secondSpriteX = 27;
                secondSpriteY = 25;
                break;
            case 2:
                adjustX = 4;
                adjustY = 8;
                secondSpriteX = 21;
                secondSpriteY = 14;
                break;
            case 3:
                adjustX = 4;
                adjustY = 3;
                secondSpriteX = 23;
                secondSpriteY = 19;
                if (entryLevel == 0) {
                    drawSprite(234, x - 26, y + 9, 3, 0);
                    drawSprite(235, x - 26, y, 3, 0);
                    drawSprite(26, x - 26, y - 8, 3, 0);
                    // This shifts the main icon right to make room for the three sprites drawn at
                    // its left.
                    x += 10;
                }
                break;
            case 4:
                adjustX = 2;
                adjustY = 2;
                secondSpriteX = 15;
                secondSpriteY = 10;
                drawSprite(116, x + 9 - 1, y, 20, 0);
                break;
            case 6:
                adjustX = 2;
                adjustY = 5;
                secondSpriteX = 15;
                secondSpriteY = 17;
                break;
            case 7:
                adjustX = 2;
                adjustY = 2;
                secondSpriteX = 18;
                secondSpriteY = 8;
                break;
            case 8:
                adjustX = 36;
                adjustY = 26;

                // Type 8 has no second overlay; the -1 is checked before drawing.
                secondSpriteX = secondSpriteY = -1;
                break;
            case 9:
                drawSprite(234, x, y + 9, 3, 0);
                drawSprite(235, x, y, 3, 0);
                y -= 8;

                hasSpriteOverlay = false;
                break;
        }

        // Draw main slot sprite
        drawSprite(iconId, x, y, 3, 0);

        if (type == 6) {
            // Cycles through sprites 92 to 95, one step every 200 ms.
            drawSprite(92 + now % 800 / 200, x - 9 + 4, y - 10 + 9, 20, 0);
        }

        // Draw selection animations if needed
        if (hasSpriteOverlay) {
            // First animation frame
            int firstX = x - spriteWidth(iconId) / 2 + adjustX;
            int firstY = y - spriteHeight(iconId) / 2 + adjustY;
            int anim1Frame;
            // The value runs from 0 to 23 over a 4000 ms cycle, so frames 8 to 19 show only during
            // the first 2000 ms. For example, now = 1000 gives frame index 6, which is sprite 14.
            if ((anim1Frame = 12 * (now % 4000) / 2000) < 12) {
                drawSprite(8 + anim1Frame, firstX, firstY, 3, 0);
            }

            // Second animation frame
            int secondX = x - spriteWidth(iconId) / 2 + secondSpriteX;
            int secondY = y - spriteHeight(iconId) / 2 + secondSpriteY;
            int anim2Frame;
            // Offset by 1500 ms from the first overlay. A negative secondSpriteX, as set for type
            // 8, suppresses this overlay.
            if ((anim2Frame = 12 * ((now + 1500) % 4000) / 2000) < 12 && secondSpriteX >= 0) {
                drawSprite(8 + anim2Frame, secondX, secondY, 3, 0);
            }
        }

        // Reset clip
        setClipRect(0, 0, 220, 176);
    }

    private static void drawShopArrows() {
        // The arrows are shown only when there is something to switch to, matching handleShopKey,
        // which moves the selection only if shopCount > 1.
        if (shopCount <= 1) {
            return;
        }

        int arrowCenterY = getFontHeight(FONT_SMALL_BOLD) + 36;

        int arrowTop = arrowCenterY - 13;
        int arrowBottom = arrowTop + 26;

        // Draw left arrow
        graphics.setColor(0);
        // Black shadow one pixel left of and below the coloured arrow. Each arrow is 26 px tall
        // and centred on arrowCenterY.
        fillTriangle(48, arrowTop + 1, 35, arrowCenterY + 1, 48, arrowBottom + 1);

        graphics.setColor(540784);
        fillTriangle(49, arrowTop, 36, arrowCenterY, 49, arrowBottom);

        // Draw right arrow
        graphics.setColor(0);
        fillTriangle(170, arrowTop + 1, 183, arrowCenterY + 1, 170, arrowBottom + 1);

        graphics.setColor(540784);
        fillTriangle(171, arrowTop, 184, arrowCenterY, 171, arrowBottom);
    }

    private static void enterShop() {
        closeDialog();
        buildShopList();
        shopCursor = 0;
        previousCursor = 0;
        shownMoney = money;
        slideStart = 0;

        // With no rows the level is done at once. Otherwise moveShopCursor(0) refreshes the
        // description without moving.
        if (shopCount <= 0) {
            shopSuspended = true;
            return;
        }

        shopSuspended = false;
        purchaseTime = -1;
        shopRefreshAt = -1;

        moveShopCursor(0);
    }

    private static boolean isShopItemAvailable(int type, int upgradeLevel) {
        switch (type) {
            case 1:
                for (int i = 0; i < 3; i++) {
                    // Level 0 fits an empty station (-1). Any other level must be exactly one above
                    // a station's current value, so upgrades go one step at a time.
                    if (upgradeLevel == 0 && prepLevel[i] == -1 || (upgradeLevel == prepLevel[i] + 1)) {
                        return true;
                    }
                }
                break;

            case 2:
                for (int i = 0; i < 3; i++) {
                    if (upgradeLevel == 0 && toppingLevel[i] == -1 || (upgradeLevel == toppingLevel[i] + 1)) {
                        return true;
                    }
                }
                break;

            case 3:
                for (int i = 0; i < 2; i++) {
                    if (upgradeLevel == 0 && finishLevel[i] == -1 || (upgradeLevel == finishLevel[i] + 1)) {
                        return true;
                    }
                }
                break;

            case 4:
                if (upgradeLevel == 0 && supplyLevel == -1 || (upgradeLevel == supplyLevel + 1)) {
                    return true;
                }
                break;

            case 9:
                for (int i = 0; i < 2; i++) {
                    // A finish upgrade counts only if a type 3 slot exists at the same index.
                    if (findSlot(3, i) != noneIndex && (upgradeLevel == 0 && finishUpgrade[i] == -1 || (upgradeLevel == finishUpgrade[i] + 1))) {
                        return true;
                    }
                }
                break;

            case 6:
                // Types 6 and 7 are available only while no entry of that type exists.
                if (findSlot(6, 0) == noneIndex) {
                    return true;
                }
                break;
            case 7:
                if (findSlot(7, 0) == noneIndex) {
                    return true;
                }
                break;
            case 8:
                // Type 8 must be bought in order, one level above waiterSpeedLevel.
                if (upgradeLevel == waiterSpeedLevel + 1) {
                    return true;
                }
                break;
        }

        return false;
    }

    private static void moveShopCursor(int delta) {
        slideStart = now;
        previousCursor = shopCursor;
        shopCursor += delta;

        // Wrap selection
        if (shopCursor < 0) {
            shopCursor = shopCount - 1;
        }

        if (shopCursor >= shopCount) {
            shopCursor = 0;
        }

        // Update description text
        int descLabel = slotStat(shopEntries[shopCursor * 3], shopEntries[3 * shopCursor + 1], 3);

        String infoText = replacePlaceholder(replacePlaceholder(labels[137], "", 1), labels[descLabel], 2);

        // Centres a box of whole text lines between the upper panel and the bottom bar. For
        // example, with both font heights 12: the gap runs from 99 to 161, which fits 5 lines, so
        // the box is 68 high at y 96.
        layoutBox(FONT_SMALL_BOLD, infoText, 6, getFontHeight(FONT_SMALL_BOLD) + 73 + 2 + getFontHeight(FONT_SMALL_BOLD) + (175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 2 - (getFontHeight(FONT_SMALL_BOLD) + 73 + 2 + getFontHeight(FONT_SMALL_BOLD))) / 2 - (getFontHeight(FONT_SMALL_BOLD) * ((175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 2 - (getFontHeight(FONT_SMALL_BOLD) + 73 + 2 + getFontHeight(FONT_SMALL_BOLD))) / getFontHeight(FONT_SMALL_BOLD)) + 8) / 2, 207, getFontHeight(FONT_SMALL_BOLD) * ((175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 2 - (getFontHeight(FONT_SMALL_BOLD) + 73 + 2 + getFontHeight(FONT_SMALL_BOLD))) / getFontHeight(FONT_SMALL_BOLD)) + 8, 4, 4, 0xf, true);
    }

    private static void buySelected(boolean skipCost) {
        // Ignored while the previous purchase animation, which lasts 2000 ms, is still running.
        if (purchaseTime != -1) {
            return;
        }

        // Check requirements
        int type = shopEntries[3 * shopCursor];

        int param = shopEntries[3 * shopCursor + 1];

        int requiredAmount = slotStat(type, param, 1);

        // When skipCost is true the cost check is bypassed and nothing is deducted.
        if (requiredAmount <= money || skipCost) {
            if (!skipCost) {
                money -= requiredAmount;
            }

            if (type == 9) {
                int slotIndex = shopEntries[3 * shopCursor + 2];
                finishUpgrade[slotIndex] = param;
            } else if (type == 3 && param > 0) {
                int slotId = shopEntries[3 * shopCursor + 2];

                // The slot of this station keeps the old level in slotPreviousLevel before
                // finishLevel is overwritten.
                for (int i = 0; i < 18; i++) {
                    if (slotKinds[i] == 3 && slotKindIndex[i] == slotId) {
                        slotPreviousLevel[i] = finishLevel[slotId];
                        flashingSlots[i] = true;
                        break;
                    }
                }

                finishLevel[slotId] = param;
            } else {
                int foundSlot = addOrUpgradeSlot(type, param);
                if (foundSlot != noneIndex) {
                    flashingSlots[foundSlot] = true;
                }
            }

            playSoundEffect(1, 1);
            purchaseTime = now;
            shopRefreshAt = now + 2000;
        }

        if (shopCount <= 0) {
            shopSuspended = true;
        }
    }

    private static void handleShopKey(int keyCode) {
        if (keyMatches(keyCode, 44)) {
            shopSuspended = true;
        }

        if (keyMatches(keyCode, 43)) {
            buySelected(false);
        }

        if (isKeyDown(131076) && shopCount > 1) {
            moveShopCursor(-1);
        }

        if (isKeyDown(131078) && shopCount > 1) {
            moveShopCursor(1);
        }

        // Scrolling is bounded to the range 0 to layoutMaxScroll.
        if (isKeyDown(131072) && scrollLine > 0) {
            scrollByLine(4);
        }

        if (isKeyDown(131074) && scrollLine < layoutMaxScroll) {
            scrollByLine(2);
        }
    }

    private static void resetHud() {
        lifeLostTime = -1;
        meterWidth = 0;
    }

    private static void updateMeter() {
        // levelConfig has four shorts per level, and levelNumber is 1-based. Entry 1 is the divisor
        // that maps the score onto the meter, so it must not be zero.
        int targetWidth = 71 * getScoreTotal() / levelConfig[4 * (levelNumber - 1) + 1];

        // Capped so the fill never exceeds the meter graphic.
        if (targetWidth > 73) {
            targetWidth = 73;
        }

        int moveDelta = 0;

        if (meterWidth < targetWidth) {
            // Eases by a quarter of the remaining gap, at least one pixel per tick. For example,
            // from 0 toward 40 it moves 10, then 7, then 5.
            moveDelta = targetWidth - meterWidth >> 2;

            if (moveDelta == 0) {
                moveDelta = 1;
            }
        }

        if (meterWidth > targetWidth) {
            moveDelta = targetWidth - meterWidth >> 2;

            if (moveDelta == 0) {
                moveDelta = -1;
            }
        }

        meterWidth += moveDelta;

        if (meterWidth < 0) {
            meterWidth = 0;
        }

        // 3000 ms of flicker plus 1000 ms of falling, after which the indicator animation ends.
        if (now > lifeLostTime + 3000 + 1000) {
            lifeLostTime = -1;
        }
    }

    private static void markLifeLost() {
        lifeLostTime = now;
    }

    private static void paintHud() {
        for (int i = 0; i < 220; i += 26) {
            drawSprite(127, i, 176, 36, 0);
        }

        graphics.setColor(9906217);
        graphics.drawLine(0, 153, 220, 153);

        // Draw meter
        if (!tutorialActive) {
            drawSprite(310, 73, 164, 20, 0);

            // meter background segments
            for (int i = 79; i < 140; i += 6) {
                drawSprite(311, i, 164, 20, 0);
            }

            drawSprite(312, 146, 164, 24, 0);

            // clip the foreground to the current meter width
            setClipRect(73, 164, meterWidth, 9);

            drawSprite(307, 73, 164, 20, 0);

            // meter foreground segments
            for (int i = 79; i < 140; i += 6) {
                drawSprite(308, i, 164, 20, 0);
            }

            drawSprite(309, 146, 164, 24, 0);
        }

        setClipRect(0, 0, 220, 176);

        // Draw score
        if (!tutorialActive) {
            int score = getScoreTotal();

            // Negative totals display as 0.
            if (score < 0) {
                score = 0;
            }

            drawSprite(59, 4, 176, 36, 0);
            drawNumber(score, 15, 175, 49, 36, -1);
        }

        drawSprite(126, 217, 173, 40, 0);

        // Draw indicators
        if (!tutorialActive) {
            int lifeIconX = 164;

            // Four indicators, 11 px apart from x 164. The first 4 - lives of them use
            // sprite 121.
            for (int i = 0; i < 4; i++) {
                int lifeSprite = 119;

                if (i < 4 - lives) {
                    lifeSprite = 121;
                }

                // Animate the indicator that was just lost
                if (i == 4 - lives && lifeLostTime != -1 && now > lifeLostTime) {
                    if (now >= lifeLostTime + 3000) {
                        int fallTime = now - (lifeLostTime + 3000);
                        // Falling arc of the lost indicator, with t ms since the flicker ended: y
                        // = (t*t - 474t) / 2000, so it rises first and then drops. For example, t
                        // = 237 gives -28 and t = 1000 gives 263. x moves left 110 px per second.
                        int fallY = 2 * fallTime * 13 - fallTime * 500 + fallTime * fallTime;
                        fallY /= 2000;

                        int fallX = -110 * fallTime / 1000;

                        drawSprite(121, lifeIconX, 174, 40, 0);
                        drawSprite(119, lifeIconX + fallX, 174 + fallY, 40, 0);
                    } else {
                        // Flicker
                        if (now > lifeLostTime + 250 && now % 500 < 250) {
                            lifeSprite = 121;
                        }

                        drawSprite(lifeSprite, lifeIconX, 174, 40, 0);
                    }
                } else {
                    drawSprite(lifeSprite, lifeIconX, 174, 40, 0);
                }

                lifeIconX += 11;
            }
        }
    }

    private static void initLevelData() {
        releaseShop();

        levelConfig = loadShorts(0, 62, 3032, null);

        initGame();

        releasePopups();

        releaseParticles();

        releaseLevelRatings();

        releaseQueue();
    }

    private static void initGameState() {
        resetMessageBox();

        resetPicture();

        openShop();

        resetScene();

        resetHud();

        initPopups();

        initParticles();

        resetCursor();

        closeDialog();

        resetLevelRatings();

        resetLevelCounters();

        resetQueue();

        resetTutorial();
    }

    private static void freeGameData() {
        closePicture();

        closeShop();

        releasePopupTexts();

        freeParticles();

        freeLevelRatings();

        freeQueue();
    }

    private static void loadNewGame() {
        isSessionReady = false;

        gameScore = 0;
        levelNumber = 1;
        lives = 4;
        sceneState = 0;

        resetLoadingAnim();

        initMenuState();

        // saveData is a byte array, so a stored level above 127 reads back as negative and takes
        // the reset path below.
        levelNumber = saveData[4];

        // A level below 1 means there is no usable progress, so saveData[4], [5] and [8] are set
        // to 1 and play starts at level 1.
        if (levelNumber < 1) {
            saveData[4] = 1;
            saveData[5] = 1;
            saveData[8] = 1;
            levelNumber = 1;
        }

        initLevelData();
    }

    private static void saveGame(int savedLevel, int savedScore, int savedLives) {
        // The flag is cleared first and set again only after writeRecord returns. If saving
        // throws, no save is marked valid.
        saveData[7] = 0;

        try {
            recordBuffer = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(recordBuffer);

            // Write basic game state
            recordWriter.writeInt(savedLevel);
            recordWriter.writeInt(savedScore);
            recordWriter.writeInt(money);
            recordWriter.writeByte(savedLives);

            // Write slot states
            for (int i = 0; i < 3; i++) {
                recordWriter.writeByte(prepLevel[i]);
            }

            for (int i = 0; i < 3; i++) {
                recordWriter.writeByte(toppingLevel[i]);
            }

            for (int i = 0; i < 2; i++) {
                recordWriter.writeByte(finishLevel[i]);
                recordWriter.writeByte(finishUpgrade[i]);
            }

            recordWriter.writeByte(supplyLevel);

            // Writes 1 when a slot of this type exists and 0 when findSlot returns -1.
            recordWriter.writeByte(1 - (findSlot(6, 0) == -1 ? 1 : 0));

            recordWriter.writeByte(1 - (findSlot(7, 0) == -1 ? 1 : 0));

            recordWriter.writeByte(waiterSpeedLevel);

            // Save the record
            byte[] data = recordBuffer.toByteArray();

            recordBuffer = null;
            recordWriter = null;

            writeRecord("savegame", data);
            saveData[7] = 1;

            saveData[4] = (byte) savedLevel;

            saveOptions(); // Save options
        } catch (Exception e) {
        }

        updateSavedGameEntries();
    }

    private static void restoreSavedGame() {
        // Progress is reset first, so a missing or unreadable record leaves a fresh game.
        resetProgress();

        if (saveData[7] == 1) {
            // Try to read the saved game data
            byte[] recordData = readRecord("savegame");

            if (recordData == null) {
                return;
            }

            try {
                recordBytesIn = new ByteArrayInputStream(recordData);
                recordReader = new DataInputStream(recordBytesIn);

                // Read basic game state
                levelNumber = recordReader.readInt();
                gameScore = recordReader.readInt();
                money = recordReader.readInt();
                lives = recordReader.readByte();

                // All 18 slots are cleared before the saved ones are allocated again. Slots of
                // types 5 and 8 are always recreated, whatever the record holds.
                for (int i = 0; i < 18; i++) {
                    clearSlot(i);
                }

                addSlot(5, clearHandover());

                // Restore slot states
                for (int i = 0; i < 3; i++) {
                    byte savedPrep = recordReader.readByte();

                    if (savedPrep >= 0) {
                        addSlot(1, setPrepStation(i, savedPrep));
                    }
                }

                for (int i = 0; i < 3; i++) {
                    byte savedTopping = recordReader.readByte();
                    if (savedTopping >= 0) {
                        addSlot(2, setToppingStation(i, savedTopping));
                    }
                }

                for (int i = 0; i < 2; i++) {
                    byte savedFinish = recordReader.readByte();

                    if (savedFinish >= 0) {
                        addSlot(3, setFinishStation(i, savedFinish));
                    }

                    byte savedUpgrade = recordReader.readByte();

                    if (savedUpgrade >= 0) {
                        addSlot(9, setFinishUpgrade(i, savedUpgrade));
                    }
                }

                byte savedSupply = recordReader.readByte();

                if (savedSupply >= 0) {
                    addSlot(4, setSupply(savedSupply));
                }

                if (recordReader.readByte() == 1) {
                    addSlot(6, clearSpecial());
                }

                if (recordReader.readByte() == 1) {
                    addSlot(7, clearStoredItem());
                }

                addSlot(8, setWaiterSpeedLevel(recordReader.readByte()));

                recordBytesIn = null;
                recordReader = null;
            } catch (Exception e) {
            }
            return;
        }
    }

    private static void clearSave() {
        saveData[7] = 0;
        updateSavedGameEntries();
        saveOptions();
    }

    private static void startLevel() {
        now = 0;
        levelTickCounter = 0;
        gameEnded = false;
        needsFullRedraw = true;
        loadSprites(2);
        loadStrings(3);

        prepareSound(1);

        initGameState();

        // Levels 2 to 48 pick a scene in blocks of 12, so level 13 gives scene 1 and level 48
        // gives scene 3. Level 1 or any level outside that range restarts from scratch.
        if (levelNumber > 1 && levelNumber <= 48) {
            setScene((levelNumber - 1) / 12);
            beginScene(5);
        } else {
            setScene(0);
            resetProgress();
            beginScene(7);
        }
    }

    private static void endGame() {
        // The score must be submitted before resetProgress zeroes gameScore.
        submitHighScore(gameScore);

        resetProgress();

        gameEnded = true;
    }

    private static void resetProgress() {
        gameScore = 0;
        levelNumber = 1;
        lives = 4;
        sceneState = 0;

        resetGame();
    }

    private static void unloadGame() {
        if (saveData[6] == 1) {
            saveData[5] = 0;
        }

        releaseSound(1);

        clearStrings(3);

        // All sprite groups from 2 to 7 are unloaded before returning to the menu.
        unloadSprites(2);
        unloadSprites(7);
        unloadSprites(4);
        unloadSprites(5);
        unloadSprites(6);
        unloadSprites(3);

        freeGameData();
    }

    private static void quitGame() {
        gameEnded = true;
        sceneState = 0;
    }

    private static void handleGameKey(int keyCode) {
        // In state 10 every key goes to handleShopKey before the generic key 43 check. There, key 43
        // buys the selected row instead of returning to the menu.
        if (sceneState == 10) {
            handleShopKey(keyCode);
            return;
        }

        if (keyMatches(keyCode, 43)) {
            openPauseMenu();
            return;
        }

        if (sceneState == 1) {
            if (tutorialActive && tutorialTextShown && !isTutorialDone()) {
                if (keyMatches(keyCode, 196616)) {
                    if (scrollLine < layoutMaxScroll) {
                        scrollByPage(1);
                    } else if (stepDeadline != -1) {
                        advanceTutorial();
                    } else {
                        tutorialTextShown = false;
                    }

                    resetKeys();
                }

                if (keyMatches(keyCode, 131072) && scrollLine > 0) {
                    scrollByLine(4);
                }

                if (keyMatches(keyCode, 131074) && scrollLine < layoutMaxScroll) {
                    scrollByLine(2);
                }
            } else if (isTutorialDone() && keyMatches(keyCode, 262166)) {
                advanceTutorial();
            } else if (dialogType >= 0) {
                handleDialogKey(keyCode);
            } else {
                // While at this tutorial step, only key 131072 is accepted; any other key is
                // dropped.
                if (isStepThirteen()) {
                    if (!keyMatches(keyCode, 131072)) {
                        return;
                    }

                    advanceTutorial();
                }

                if (keyMatches(keyCode, 131076)) {
                    moveCursor(-1, 0);
                } else if (keyMatches(keyCode, 131078)) {
                    moveCursor(1, 0);
                } else if (keyMatches(keyCode, 131072)) {
                    moveCursor(0, -1);
                } else if (keyMatches(keyCode, 131074)) {
                    moveCursor(0, 1);
                } else if (keyMatches(keyCode, 99)) {
                    moveCursor(-1, -1);
                } else if (keyMatches(keyCode, 101)) {
                    moveCursor(1, -1);
                } else if (keyMatches(keyCode, 105)) {
                    moveCursor(-1, 1);
                } else if (keyMatches(keyCode, 107)) {
                    moveCursor(1, 1);
                } else if (keyMatches(keyCode, 131083)) {
                    handleSlotClick(slotAtCursor());
                }
            }

            return;
        }

        if (sceneState == 7) {
            handlePictureInput(keyCode);
            return;
        }

        if (sceneState == 6) {
            handleProgressMapInput(keyCode);
            return;
        }

        if (sceneState == 5 || sceneState == 3 || sceneState == 9) {
            handleMessageKey(keyCode);
        }
    }

  public static int[] intData;
  public static int keyMask;
  public static int keyRepeat;
  public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
  public static byte[] ioBuffer = new byte[4096];
  public static byte[] packedData = new byte[18749];
  public static int packedOffset;
  public static int spriteCount;
  public static int outlineColor;
  public static int pendingKey = -1;
  public static int viewX = 0;
  public static int viewY = 0;
  public static int lastTick;
  public static int fpsTimer;
  public static int screenX;
  public static int screenY;
  public static int soundIndex;
  public static short[] stateShorts;
  public static boolean loadingArtReady;
  public static boolean minimalFrame;
  public static GameHost host;
  public static int confirmEntry;
  public static boolean gameRequested;
  public static boolean confirmShown;
  public static int[] menuStack = new int[5];
  public static int menuDepth;
  public static int menuTitle;
  public static int menuBottom;
  public static int highlightY;
  public static int pageSize;
  public static int lineSpacing;
  public static int textTop;
  public static int textBottom;
  public static int textLeft;
  public static int textRight;
  public static boolean nameChanged;
  public static int timeLimit;
  public static int gameTime;
  public static int dialogState;
  public static int startTick2;
  public static int dialogNo;
  public static int dialogTimer;
  public static int dialogLines;
  public static int dialogLine;
  public static int boardY;
  public static int destroyedBlocks;
  public static int remainingKeys;
  public static int levelStartMoney;
  public static boolean transitionDone;
  public static int cameraTargetX;
  public static int cameraTargetY;
  public static int scrollTick;
  public static boolean gameEnded;
  public static int lives;
  public static int stateClock;
  public static int loadTickTime;
  public static int loadingTick;
  public static int loadingAnimStart;
  public static int scoreScroll;
  public static boolean titleMusicStarted;
  public static int nameBoxWidth;
  public static String savedName;
  public static boolean scoreEntered;
  public static int fadeStart;
  public static int fadeMid;
  public static int fadeEnd;
  public static int fadeColorA;
  public static int fadeColorB;
  public static int fadeNextTime;
  public static int fadeTargetA;
  public static int fadeTargetB;

  /**
   * Advances the scene machine by one frame; returns false once gameEnded, when no time is consumed
   * and nothing updates.
   */
  private static boolean onFrame() {
    if (gameEnded) {
      return false;
    }

    frameDelta = deltaTime;
    // The frame delta is capped at 200 ms so a long stall moves now on by at most 200 per
    // frame, and timed scenes cannot skip several steps at once.
    if (frameDelta > 200) {
      frameDelta = 200;
    }
    now += frameDelta;

    minimalFrame = true;

    switch (sceneState) {
      case 0x00:
        beginScene(0x07);
        break;
      case 0x01:
        updateLevel();
        updateWaiter();
        updateParticles();
        updateMeter();
        if (canAdvance()) {
          chargeLeftoverItems();
          // levelConfig holds four shorts per level, so level 3 reads entries 8 to 11; entry 1 is
          // the goal the score total must reach to clear the level.
          if (getScoreTotal() >= levelConfig[4 * (levelNumber - 1) + 1]) {
            beginScene(0x03);
            break;
          }
          beginScene(0x09);
        }
        break;
      case 0x03:
        if (checkDialogTimeout()) {
          if (messageType == -1) showMessage(0, 1);
          updateMessageBox();
          if (messageCloseTime != -1 && now >= messageCloseTime || messageType == -1) {
            levelNumber++;
            byte reachedChapter;
            // Records the highest chapter reached, twelve levels per chapter: reaching level 13
            // gives (13 - 1) / 12 + 1 = 2. It is written only when it grows.
            if ((reachedChapter = (byte) ((levelNumber - 1) / 12 + 1)) > saveData[8]) {
              saveData[8] = reachedChapter;
              saveOptions();
            }
            beginScene(0x06);
          }
        }
        break;
      case 0x05:
        updateMessageBox();
        if (messageCloseTime != -1 && now >= messageCloseTime || messageType == -1) {
          if (levelNumber > 1) beginScene(0x0a);
          else {
            beginScene(0x01);
            initLevel();
            if (levelNumber == 1 && 1 == saveData[5] && !tutorialCompleted) startTutorial();
          }
        }
        break;
      case 0x06:
        updateProgressMap();
        if (progressMapEndTime != -1 && now >= progressMapEndTime) {
          if (levelNumber > 48) beginScene(0x07);
          else beginScene(0x05);
        }
        break;
      case 0x07:
        updatePicture();
        if (pictureTimeout != -1 && now >= pictureTimeout) {
          if (levelNumber > 48) beginScene(0x0b);
          else beginScene(0x06);
        }
        break;
      case 0x09:
        if (checkDialogTimeout()) {
          if (messageType == -1) {
            // With one life left the last-life dialog is shown; the life itself is taken only
            // after the dialog ends.
            if (lives <= 1) showMessage(0, 4);
            else showMessage(0, 2);
          }
          updateMessageBox();
          if (messageCloseTime != -1 && now >= messageCloseTime || messageType == -1) {
            // Losing the last life goes to scene 0x02, which clears the save.
            if (--lives <= 0) beginScene(0x02);
            else beginScene(0x05);
          }
        }
        break;
      case 0x0a:
        updateShop();
        if (shopSuspended) {
          saveGame(levelNumber, gameScore, lives);
          initLevel();
          beginScene(0x01);
          needsFullRedraw = true;
        }
        break;
      default:
        break;
    }
    return true;
  }

  /**
   * Runs the entry work for a scene and only then stores its id, so that work still sees the
   * previous sceneState.
   */
  private static void beginScene(int id) {
    switch (id) {
      case 0x01:
        if (!tutorialActive) timerRunning = true;
        break;
      case 0x02:
        clearSave();
        endGame();
        break;
      case 0x03:
        showDialog(4, -1);
        // Folds the level's earnings into the score; at or past level 48 there is no next level
        // to save, so the save is cleared.
        gameScore += money - levelStartMoney;
        if (levelNumber >= 48) clearSave();
        else saveGame(levelNumber + 1, gameScore, lives);
        break;
      case 0x05:
        // Levels 1, 13, 25 and 37 start a chapter and load chapter data 0 to 3.
        if (((levelNumber - 1) % 12) == 0) setScene((levelNumber - 1) / 12);
        if (levelNumber != saveData[4]) {
          saveData[4] = (byte) levelNumber;
          saveOptions();
        }
        showMessage(levelConfig[(4 * (levelNumber - 1)) + 1], 0);
        // Entry 0 of the level row is the time allowed in seconds, turned into milliseconds here.
        startLevelTimer(levelConfig[(4 * (levelNumber - 1)) + 0] * 1000);
        break;
      case 0x06:
        if (levelNumber == 1) startProgressMap(1);
        else if (((levelNumber - 1) % 12) == 0) startProgressMap(2);
        else startProgressMap(0);

        break;
      case 0x07:
        openPicture();
        break;
      case 0x09:
        showDialog(5, -1);
        money = levelStartMoney;
        // Saves with one life fewer, matching the decrement that scene 0x09 makes when its dialog
        // ends.
        saveGame(levelNumber, gameScore, lives - 1);
        markLifeLost();
        break;
      case 0x0A:
        enterShop();
        break;
      case 0x0B:
        endGame();
        break;
      default:
        break;
    }
    sceneState = id;
  }

  private static void refreshView() {
    drawGameScreen();
  }

  private static void resetLoadingAnim() {
    loadTickTime = 0;
    loadingTick = 0;
    loadingAnimStart = -1;
  }

  private static void stepLoadingAnim() {
    // Also advances when clock is behind loadTickTime, so a clock that went backwards cannot
    // stall the counter; otherwise it advances every 400 ms.
    if (loadTickTime > clock || clock - loadTickTime > 400) {
      loadingTick++;
      paintLoadingFrame();
      loadTickTime = clock;
    }
  }

  private static void drawLoadingScreen() {
    if (loadingArtReady) {
      for (int y = 0; y < 176; y += 19) {
        for (int x = 0; x < 220; x += 19) {
          drawSprite(20, x, y, 20, 0);
        }
      }
    } else {
      graphics.setColor(0x71a1ab);
      graphics.fillRect(0, 0, 220, 176);
    }
    String text = labels[19];
    // Appends one to three dots, cycling with loadingTick.
    for (int j = loadingTick % 3, i = 0; i <= j; i++) {
      text = (text + '.');
    }
    graphics.setColor(0x2a5988);
    drawOutlinedString(FONT_SMALL_BOLD, text, 6, 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED), 20);
    if (!loadingArtReady || !isSessionReady) return;
    if (loadingAnimStart == -1) {
      loadingAnimStart = loadingTick;
    }
    // seven-step dish animation while loading
    int step = (loadingTick - loadingAnimStart) % 7;
    // addItem and clearItem are paired so the item borrowed for the animation is always
    // returned.
    int loadingDish = addItem(0);
    if (step > 0) itemTopping[loadingDish * 2] = 0;
    if (step > 1) itemBase[loadingDish * 2 + 1] = 1;
    if (step > 2) itemTopping[loadingDish * 2 + 1] = 1;
    if (step > 0x03) itemFinish[loadingDish * 2 + 1] = 0;
    // On the seventh step the dish is not drawn, giving a short blink before the cycle restarts.
    if (step != 0x06) {
      drawItem(loadingDish, 110, 0x58, true, -1, false);
    }
    clearItem(loadingDish);
  }

  private static void initMenuState() {
    scoreScroll = 0;
    titleMusicStarted = false;
    isSessionReady = false;

    nameBoxWidth = measureText(FONT_SMALL_BOLD, "w");
    // Ten widths of "w" serve as the width of the name entry box.
    nameBoxWidth *= 10;
  }

  private static void startSession() {
    updateSavedGameEntries();
    isSessionReady = true;
    scoreEntered = false;
  }

  private static void updateSavedGameEntries() {
    if (saveData[7] == 1) {
      resourceIndex[0x214] = 0;
      resourceIndex[0x217] |= 0x0001;
    } else {
      resourceIndex[0x214] = 2;
      resourceIndex[0x217] &= ~0x0001;
    }
  }

  private static String getConfirmText(int id) {
    if (id == 1) return labels[62];
    return null;
  }

  private static void startNewGame(int levelNo, int score) {
    clearSave();
    resetProgress();
    levelNumber = levelNo;
    gameScore = score;
    money = score;
    lives = 4;
    gameRequested = true;
  }

  private static void handleMenuAction(int action) {
    if (action == 1) {
      stopIfCurrent(0);
      titleMusicStarted = false;
      if (saveData[5] != 1) {
        // For each of the four chapter entries, actions 20 to 23, the short is 0 once that chapter
        // has been reached and 1 otherwise.
        for (int i = 0; i < 4; i++) resourceIndex[0x212 + (i + 20) * 4 + 2] = (short) (1 - (saveData[8] > i ? 1 : 0));

        openMenu(9);
      } else startNewGame(1, 0);
    }
    if (action == 19) {
      saveData[5] = 1;
      startNewGame(1, 0);
    }
    // Actions 20 to 23 start at levels 1, 13, 25 and 37. The starting score is the level's goal
    // times 9 times the chapter index, so action 20 starts at 0 and action 21 at nine times the
    // level 13 goal.
    if (action >= 20 && action <= 23) startNewGame(1 + 12 * (action - 20), (levelConfig[(4 * (1 + 12 * (action - 20) - 1)) + 1] * 9 * (action - 20)));
    if (action == 0) {
      stopIfCurrent(0);
      titleMusicStarted = false;
      restoreSavedGame();
      gameRequested = true;
    }
    if (action == 12) {
      gameRequested = true;
      quitGame();
    }
    if (action == 11) {
      stopIfCurrent(0);
      titleMusicStarted = false;
      gameRequested = true;
    }
  }

  private static void startSplash() {
    if (!titleMusicStarted && saveData[0] == 1) {
      playSoundEffect(0, 0);
      titleMusicStarted = true;
    }
    // Splash phases: fadeStart is 2000 ms from now, fadeMid 4000 ms and fadeEnd 9000 ms.
    fadeStart = clock;
    fadeMid = clock;
    fadeEnd = clock;
    fadeStart += 2000;
    fadeMid += 2000;
    fadeEnd += 2000;
    fadeMid += 2000;
    fadeEnd += 2000;
    fadeEnd += 3000;
    fadeColorA = 4226703;
    fadeColorB = 14668;
    fadeTargetA = 321499;
    fadeTargetB = 297602;
    fadeNextTime = clock + 250;
  }

  private static void drawSplash() {
    if (clock >= fadeMid) {
      fillShadedRect(0, 0, 220, 176, fadeColorA, fadeColorB, 12);
      drawSprite(0x1d, 110, 88, 3, 0);
      // Twelve frames per 2000 ms. At clock % 2000 = 1000 the five tiles show frames 6, 8, 10, 0
      // and 2, each two frames behind the one before.
      int firstFrame = 12 * (clock % 2000) / 2000;
      drawSprite(firstFrame + 8, 70, 94, 3, 0);
      int secondFrame = (firstFrame + 2) % 12;
      drawSprite(secondFrame + 8, 55, 135, 3, 0);
      int thirdFrame = (secondFrame + 2) % 12;
      drawSprite(thirdFrame + 8, 170, 110, 3, 0);
      int fourthFrame = (thirdFrame + 2) % 12;
      drawSprite(fourthFrame + 8, 107, 128, 3, 0);
      int fifthFrame = (fourthFrame + 2) % 12;
      drawSprite(fifthFrame + 8, 142, 113, 3, 0);
      return;
    }
    fillShadedRect(0, 0, 220, 176, fadeColorA, fadeColorB, 12);
    if (clock >= fadeStart) {
      drawSprite(0x1c, 110, 88, 3, 0);
      return;
    } else {
      drawSprite(0x1b, 110, 88, 3, 0);
      return;
    }
  }

  private static void updateSplash() {
    boolean finished = clock >= fadeEnd;
    if (clock >= fadeMid) {
      // The phase is switched only while the target still holds the previous phase's value, so
      // each switch happens once even though this runs every frame.
      if (fadeTargetA == 14737408) {
        fadeColorA = fadeTargetA;
        fadeColorB = fadeTargetB;
        fadeTargetA = 16776960;
        fadeTargetB = 15626496;
        fadeNextTime = clock + 250;
      }
    } else if (clock >= fadeStart) {
      if (fadeTargetA == 321499) {
        fadeColorA = fadeTargetA;
        fadeColorB = fadeTargetB;
        fadeTargetA = 14737408;
        fadeTargetB = 11571200;
        fadeNextTime = clock + 250;
      }
    }
    // Red and blue are blended together under the 0xff00ff mask and green on its own; the weights
    // 56 and 200 add to 256, so shifting right by 8 gives an exact mix. A blue channel going from
    // 0 to 255 becomes 255 * 56 >> 8 = 55 after one step.
    if (clock > fadeNextTime) {
      // blend 56/256 of the target colour into the current one
      fadeColorA = ((fadeTargetA & 0xff00ff) * 56 + (fadeColorA & 0xff00ff) * 200 & 0xff00ff00 | (fadeTargetA & 0xff00) * 56 + (fadeColorA & 0xff00) * 200 & 0xff0000) >> 8;
      fadeColorB = ((fadeTargetB & 0xff00ff) * 56 + (fadeColorB & 0xff00ff) * 200 & 0xff00ff00 | (fadeTargetB & 0xff00) * 56 + (fadeColorB & 0xff00) * 200 & 0xff0000) >> 8;
      // At most one blend step every 250 ms.
      fadeNextTime = clock + 250;
    }
    // After fadeEnd a key press is simulated on every call to leave the splash.
    if (finished) instance.keyPressed(resourceIndex[17] - 50);
  }

  private static boolean drawBackdrop() {
    for (int i = 0; i < 176; i += 19) {
      for (int j = 0; j < 220; j += 19) {
        drawSprite(20, j, i, 20, 0);
      }
    }
    if (!isSessionReady) return false;
    // Only screens 3, 5, 6, 7 and 8 get the framed panel; every other screen gets the outdoor
    // backdrop and a false return.
    if (isSessionReady &&
      menuStack[menuDepth] != 8 &&
      menuStack[menuDepth] != 6 &&
      menuStack[menuDepth] != 7 &&
      menuStack[menuDepth] != 5 &&
      menuStack[menuDepth] != 3) {
      drawSprite(0, 110, 1, 17, 0);
      for (int x = 32; x >= 0; x -= 26) {
        drawSprite(7, x, 63, 40, 0);
      }
      for (int x = 188; x < 220; x += 26) {
        drawSprite(7, x, 63, 36, 0);
      }
      graphics.setColor(0xfffe5a);
      graphics.fillRect(0, 63, 220, 93);
        if (!confirmShown) {
            graphics.setColor(COLOR_WHITE);
            // The height works out to one font height; the band covers the highlighted row.
            graphics.fillRect(0, highlightY, 220, highlightY + getFontHeight(FONT_SMALL_BOLD) - highlightY);
        }
      for (int x = 0; x < 220; x += 26) {
        drawSprite(6, x, 174, 36, 0);
      }
      // Five cloud frames per second; each cloud is one frame ahead of the one before, wrapping
      // within 1 to 5.
      int cloudFrame = (clock % 1000) * 5 / 1000;
      int firstCloud;
      drawSprite(firstCloud = 1 + cloudFrame, 53, 10, 33, 0);
      int secondCloud;
      drawSprite(secondCloud = 1 + (cloudFrame + 1) % 5, 67, 12, 33, 0);
      int thirdCloud;
      drawSprite(thirdCloud = 1 + (cloudFrame + 2) % 5, 153, 16, 33, 0);
      int fourthCloud;
      drawSprite(fourthCloud = 1 + (cloudFrame + 3) % 5, 169, 8, 33, 0);
        if (!confirmShown) {
            graphics.setColor(COLOR_WHITE);
            graphics.fillRect(0, highlightY, 220, highlightY + getFontHeight(FONT_SMALL_BOLD) - highlightY);
        }
      return false;
    }
    // The panel stops 4 pixels above the bottom text line.
    int panelBottom = 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 4;
    for (int inset = 2; inset > 0; inset--) {
      graphics.setColor(COLOR_WHITE);
      graphics.fillRect(2 + 2 * inset, 4 + 2 * inset, 216, panelBottom - 4);
      graphics.setColor(COLOR_BORDER);
      graphics.drawRect(2 + 2 * inset, 4 + 2 * inset, 215, panelBottom - 4);
    }

    fillGradientVertical(2, 4, 216, 60, COLOR_WHITE, 11459583, 8);
    graphics.setColor(0xaedbff);
    graphics.fillRect(2, 64, 216, panelBottom - 64);
    graphics.setColor(COLOR_BORDER);
    graphics.drawRect(2, 4, 215, panelBottom - 4);
    drawSprite(0x15, 8, 8, 20, 0);
    drawSprite(0x15, 0xd4, 8, 24, 0);
    return true;
  }

  private static void drawTitleText() {
    boolean hasFrame = drawBackdrop();
    // The title is drawn only over the framed panel.
    if (!confirmShown && hasFrame) {
      String title = labels[menuTitle];
      if (menuStack[menuDepth] == 0 || menuStack[menuDepth] == 3) {
        title = labels[46];
      }
      graphics.setColor(0xffee66);
      textColor = 0x303030;
      drawOutlinedString(1025, title, 110, 11, 17);
    }
  }

  private static void onOptionToggled(int optionIndex) {
      if (optionIndex == 5 && saveData[5] == 0 && tutorialActive) {
          tutorialActive = false;
          initLevel();
          beginScene(1);
      }

      if (optionIndex == 0) {
          if (saveData[0] == 0) {
              titleMusicStarted = false;
          } else if (!titleMusicStarted) {
              playSoundEffect(0, 0);
              titleMusicStarted = true;
          }
      }
  }

  private static void drawScoreScreen(int screen) {
      if (screen == 5) {
          graphics.setColor(0x084070);
          drawLines(FONT_SMALL_BOLD, 6, 64, scoreScroll);
          // The down arrow shows while lines remain below the current page.
          drawScrollArrows(scoreScroll > 0, scoreScroll + linesPerPage < lineCount);
          drawSoftKeys(-1, scoreEntered ? 35 : 6);

      }
  }

  private static void handleScoresKey(int keyCode, int currentScreen) {
      if (currentScreen == 5) {
          if (keyMatches(keyCode, 43)) {
              scoreEntered = false;
              activateItem(13, 1);
          } else if (keyMatches(keyCode, 131087)) {
              // scoreScroll stays within 0 and layoutMaxScroll.
              if (++scoreScroll > layoutMaxScroll) {
                  scoreScroll = layoutMaxScroll;
              }
          } else if (keyMatches(keyCode, 131085)) {
              if (--scoreScroll < 0) {
                  scoreScroll = 0;
              }
          }
      }
  }

  private static void startTitleMusic(int newScreen) {
      if (newScreen == 0 && !titleMusicStarted && (saveData[0] == 1)) {
          playSoundEffect(0, 0);
          titleMusicStarted = true;
      }
  }

  private static void showHighScores(int enteredScreen) {
      if (enteredScreen == 5) {
          loadRecords(0);
          scoreScroll = 0;
          layoutText(
                  FONT_SMALL_BOLD,
                  buildHighScoreText(),
                  220 - 6 - 6,
                  175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 4 - 64,
                  true
          );
      }
  }

  private static String getDefaultName() {
    return "Jill";
  }

  private static int getDefaultLevel() {
    return 0;
  }

  /**
   * Default scores for ranks 0 to 9, highest first; other ranks give 0.
   */
  private static int defaultHighScore(int rank) {
    switch (rank) {
      case 0:
        return 20000;
      case 1:
        return 15000;
      case 2:
        return 10000;
      case 3:
        return 5000;
      case 4:
        return 4000;
      case 5:
        return 3000;
      case 6:
        return 2500;
      case 7:
        return 2000;
      case 8:
        return 1500;
      case 9:
        return 1000;
      default:
        return 0;
    }
  }

  private static String buildHighScoreText() {
    StringBuffer buf = new StringBuffer();
    int i = 0;
    for (; i < 10; i++) {
      String rowText = labels[48];
      // scoreValues holds the ten scores in 0 to 9 and a second value per row in 10 to 19.
      rowText = replacePlaceholder(rowText, scoreValues[i + 10] + "", 1);
      rowText = replacePlaceholder(rowText, scoreNames[i], 2);
      rowText = replacePlaceholder(rowText, scoreValues[i] + "", 3);
      buf.append(rowText);
    }

    return buf.toString();
  }

  /**
   * Returns an empty name when the record is missing or cannot be read; errors are dropped.
   */
  private static String loadHighScoreName() {
    String storedName = "";
    byte[] rec;
    if ((rec = readRecord("hsname")) != null) {
      try {
        recordBytesIn = new ByteArrayInputStream(rec);
        recordReader = new DataInputStream(recordBytesIn);
        storedName = recordReader.readUTF();
        recordBytesIn = null;
        recordReader = null;
      } catch (Exception ex) {
      }
    }
    return storedName;
  }

  private static void saveHighScoreName(String name) {
    try {
      recordBuffer = new ByteArrayOutputStream();
      recordWriter = new DataOutputStream(recordBuffer);
      recordWriter.writeUTF(name);
      byte[] data = recordBuffer.toByteArray();
      recordBuffer = null;
      recordWriter = null;
      writeRecord("hsname", data);
    } catch (Exception ex) {
    }
  }

  private static void submitHighScore(int score) {
    loadRecords(0);
    scoreEntered = false;
    // Only a score above the tenth entry gets a place; the typed name becomes the default next
    // time.
    if (score > scoreValues[9]) {
      savedName = loadHighScoreName();
      String result = enterName(labels[28], savedName, 32, 8);
      insertRecord(0, result, score, 0, 0, null);
      saveHighScoreName(result);
      setQueuedScreen(5);
      scoreEntered = true;
      saveRecords();
    }
  }

  private static void drawNameEntry() {
    for (int y = 0; y < 176; y += 19) {
      for (int x = 0; x < 220; x += 19) {
        drawSprite(20, x, y, 20, 0);
      }
    }
    int boxWidth = nameBoxWidth;

    int x = 220 / 2 - (boxWidth >> 1) + 3;
    // The box is kept at most 218 pixels wide, with the text then starting 3 pixels in.
    if (boxWidth > 220 - 2) {
      boxWidth = 220 - 2;
      x = 3;
    }

    int lineHeight = getFontHeight(FONT_SMALL_BOLD);
    int boxX = 220 / 2 - (boxWidth >> 1);

    graphics.setColor(0x084070);
    drawOutlinedString(FONT_SMALL_BOLD, labels[28], 220 / 2, 11, 17);

    int boxY = 11 + lineHeight + (lineHeight >> 3);
    // The box never starts above y = 78, whatever the font height.
    if (boxY < 78) {
      boxY = 78;
    }

    // Centres the text line in the 20-pixel-high box.
    int nameY = boxY + 10 - (lineHeight >> 1);

    graphics.setColor(0xffff77);
    graphics.fillRect(boxX, boxY, boxWidth - 1, 20);
    graphics.setColor(0x484840);
    graphics.drawRect(boxX, boxY, boxWidth - 1, 20);

    graphics.setColor(0x084070);
    drawOutlinedString(FONT_SMALL_BOLD, enteredName, x, nameY, 20);

    // underline the next free slot, or the last typed character while it is still fresh
    String nameStr = enteredName;
    int nameLen = nameStr.length();
    int charWidth;
    // With fewer than eight characters, the underline marks the next free slot when the name is
    // empty or no key came for a second. Otherwise it marks the last character, so a full name
    // always underlines its last character.
    if (nameLen < 8
        && (nameLen <= 0 || clock - lastKeyTime > 1000)) {
      charWidth = measureText(FONT_SMALL_BOLD, "_");
    } else {
      charWidth = measureText(FONT_SMALL_BOLD, nameStr.substring(nameLen - 1, nameLen));
      nameStr = nameStr.substring(0, nameLen - 1);
    }
    int lineX = x + measureText(FONT_SMALL_BOLD, nameStr);
    int lineY = nameY + lineHeight;
    graphics.drawLine(lineX, lineY, lineX + charWidth, lineY);

    drawSoftKeys(33, 31);
  }

  public GameScreen() {
    // Passing false keeps key events delivered to the keyPressed methods.
    super(false);
  }

  public GameScreen(GameHost gameHost) {
    super(false);
    host = gameHost;
    instance = this;
    setFullScreenMode(true);
    // The thread is created here but started elsewhere.
    gameThread = new Thread(this);
  }
   public static int chunkLength;
   public static int chunkCrc;
   public static int readOffset;
   public static boolean imagesReady = false;
   public static int loadIndex = 0;
   public static int loadCount = 0;
   public static int tickCount;
   public static boolean softKeysDirty;
   public static boolean repaintPending;
   public static int textMaxScroll;
   public static int[] textLineStarts = new int[150];
   public static int textScroll;
   public static int[] levelValues;
   public static int posX;
   public static int posY;
   public static int destX;
   public static int destY;
   public static int moveSpeed;
   public static int moveDir;
   public static int walkFrame;
   public static int walkTimer;
   public static int idleTimer;
   public static int actionTimer;
   public static int actionTarget;
   public static int actionObject;
   public static int actionStep;
   public static int currentState;
   public static boolean startsEnabled;
   public static int selectedObject;
   public static int hoverObject;
   public static int cursorObject;
   public static int[] objectVariants;
   public static int defaultState;
   public static int[] firstTypeStates;
   public static int[] secondTypeStates;
   public static int[] thirdTypeStates;
   public static int baseCount;
   public static int specialState;
   public static int messageCloseTime;
   public static int messageType;
   public static int[] queuedObjects;
   public static int[] queuedActions;
   public static int queueSize;
   public static int swayOffset;
   public static int animPhaseShifted;
   public static boolean selectionDrawn;
   public static boolean hintDrawn;
   public static int sceneId;
   public static int sceneBackgroundImage;
   public static int sceneWallImage;
   public static int sceneEdgeImage;
   public static int sceneFloorImage;
   public static int sceneDoorImage;
   public static int sceneDecorImage;
   public static int sceneWindowImage;
   public static int sceneExtraImage;
   public static int sceneOverlayImage;
   public static int sceneFrameCount;
   public static int pendingScene;
   public static int sceneTransition;
   public static int walkoutTotal;
   public static int incomeTotal;
   public static int lossTotal;
   public static int rating;
   public static int sceneStartTick;

   private static void showMessage(int levelGoal, int type) {
      // -1 keeps the message open until a key closes it, and drawMessage shows soft keys and
      // scroll arrows only in that case.
      messageCloseTime = -1;
      messageType = type;
      int bottom = 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED);
      int top = 22;
      int left = 35;
      int right = 214;
      int lineSpacing = 11;
      String message = "";
      int levelSound;
      int resultSound;
      // Levels fall in bands of twelve (1 to 12, 13 to 24, 25 to 36, 37 and up), and each band
      // picks its own sounds and background.
      if(levelNumber > 36) {
         levelSound = 8;
         resultSound = 4;
      } else if(levelNumber > 24) {
         levelSound = 9;
         resultSound = 5;
      } else if(levelNumber > 12) {
         levelSound = 10;
         resultSound = 6;
      } else {
         levelSound = 7;
         resultSound = 3;
      }

      if(type == 0) {
         String goalText = replacePlaceholder(labels[314], String.valueOf(levelGoal), 1);
         // Level must be 1 to 48: the name, win and loss title tables start at 168, 216 and 264,
         // and level 48 reaches 311, just below labels 312 to 314.
         String levelName = labels[168 + levelNumber - 1];
         lineSpacing = 15;
         message = replacePlaceholder(replacePlaceholder(labels[41], goalText, 1), levelName, 2);
         // The level intro uses the full width, and the top per band clears that chapter's
         // background art.
         left = 0;
         right = 220;
         if(levelNumber > 36) {
            top = 72;
            bottom = 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED);
         } else if(levelNumber > 24) {
            top = 68;
            bottom = 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED);
         } else if(levelNumber > 12) {
            top = 47;
            bottom = 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED);
         } else {
            top = 55;
            bottom = 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED);
         }

         playSoundEffect(levelSound, 1);
      } else if(type == 1) {
         // Balance is tips plus income minus waste and walk-outs. It is filled in after the four
         // totals and before the score, matching numbers 1 to 6.
         int balance = tipsTotal + incomeTotal - wasteTotal - walkoutTotal;
         String title = labels[216 + levelNumber - 1];
         String stats = replacePlaceholder(labels[38], String.valueOf(walkoutTotal), 1);
         stats = replacePlaceholder(stats, String.valueOf(incomeTotal), 2);
         stats = replacePlaceholder(stats, String.valueOf(wasteTotal), 3);
         stats = replacePlaceholder(stats, String.valueOf(tipsTotal), 4);
         stats = replacePlaceholder(stats, String.valueOf(balance), 5);
         stats = replacePlaceholder(stats, String.valueOf(gameScore), 6);
         message = replacePlaceholder(replacePlaceholder(labels[39], title, 1), stats, 2);
         playSoundEffect(resultSound, 1);
      } else if(type == 2) {
         String title = labels[264 + levelNumber - 1];
         int balance = tipsTotal + incomeTotal - wasteTotal - walkoutTotal;
         String stats = replacePlaceholder(labels[38], String.valueOf(walkoutTotal), 1);
         stats = replacePlaceholder(stats, String.valueOf(incomeTotal), 2);
         stats = replacePlaceholder(stats, String.valueOf(wasteTotal), 3);
         stats = replacePlaceholder(stats, String.valueOf(tipsTotal), 4);
         stats = replacePlaceholder(stats, String.valueOf(balance), 5);
         stats = replacePlaceholder(stats, String.valueOf(gameScore), 6);
         message = replacePlaceholder(replacePlaceholder(labels[39], title, 1), stats, 2);
         playSoundEffect(resultSound, 1);
      } else if(type == 3) {
         message = labels[312];
      } else if(type == 4) {
         message = labels[313];
      }

      layoutBox(FONT_SMALL_BOLD, message, left, top, right - left, bottom - top, 6, 5, lineSpacing, true);
   }

   private static void drawChapterOneBackground() {
      graphics.setColor(9830185);
      graphics.fillRect(0, 0, 220, 74);
      fillGradientVertical(0, 74, 220, 102, 9830185, 14415931, 24);
      graphics.setColor(6881244);
      graphics.fillRect(0, 0, 220, 4);
      graphics.setColor(2537522);
      graphics.drawLine(0, 4, 220, 4);
      drawSprite(134, 0, 0, 20, 0);
      drawSprite(135, 73, 0, 20, 0);
      graphics.setColor(808375);
      // Titles repeat every twelve levels, so levels 1, 13, 25 and 37 share labels[144].
      String title = labels[144 + (levelNumber - 1) % 12];
      int x = 146;
      int width = measureText(FONT_SMALL_BOLD, title);
      // keep the centred title inside the right screen edge
      if(146 + (width >> 1) > 218) {
         x = 220 - (width >> 1) - 2;
      }

      drawOutlinedString(FONT_SMALL_BOLD, title, x, 24, 17);
   }

   private static void drawChapterTwoBackground() {
      graphics.setColor(11926064);
      graphics.fillRect(0, 0, 220, 176);
      fillGradientVertical(0, 48, 220, 128, 11926064, 14415931, 24);
      drawSprite(132, 220, 0, 24, 0);
      graphics.setColor(808375);
      drawOutlinedString(FONT_SMALL_BOLD, labels[144 + (levelNumber - 1) % 12], 6, 24, 20);
   }

   private static void drawChapterThreeBackground() {
      fillGradientVertical(0, 0, 220, 176, 12254767, 5826304, 24);
      drawSprite(131, 220, 0, 24, 0);
      graphics.setColor(808375);
      drawOutlinedString(FONT_SMALL_BOLD, labels[144 + (levelNumber - 1) % 12], 6, 12, 20);
   }

   private static void drawChapterFourBackground() {
      graphics.setColor(13434676);
      graphics.fillRect(0, 0, 220, 72);
      fillGradientVertical(0, 72, 220, 104, 13434676, 8577285, 24);
      drawSprite(133, 0, 0, 20, 0);
      graphics.setColor(808375);
      String title = labels[144 + (levelNumber - 1) % 12];
      int x = 157;
      int width = measureText(FONT_SMALL_BOLD, title);
      // Same rule as chapter one, centred at 157 instead.
      if(157 + (width >> 1) > 218) {
         x = 220 - (width >> 1) - 2;
      }

      drawOutlinedString(FONT_SMALL_BOLD, title, x, 18, 17);
   }

   private static void drawNotebookBackground() {
      graphics.setColor(15463419);
      graphics.fillRect(0, 0, 220, 176);
      graphics.setColor(11587578);

      // Ruled lines start 3 pixels above the text top and repeat every font line down to the soft
      // key strip.
      for(int y = textBoxY + 5 - 2; y < 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED); y += getFontHeight(FONT_SMALL_BOLD)) {
         graphics.drawLine(0, y, 220, y);
      }

      graphics.setColor(16761024);
      graphics.drawLine(29, 0, 29, 176);

      // Binding images go up from the soft key strip in 29 pixel steps and stop above y 29.
      for(int y = 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED); y > 29; y -= 29) {
         drawSprite(129, 0, y, 36, 0);
      }

      drawSprite(130, 113, 13, 3, 0);
   }

   private static void drawMessage() {
      boolean waitingForKey = messageCloseTime == -1;

      if(messageType == 0) {
         if(levelNumber > 36) {
            drawChapterFourBackground();
         } else if(levelNumber > 24) {
            drawChapterThreeBackground();
         } else if(levelNumber > 12) {
            drawChapterTwoBackground();
         } else {
            drawChapterOneBackground();
         }
      } else {
         drawNotebookBackground();
      }

      graphics.setColor(808375);
      drawLines(fontType, layoutTextX, layoutTextY, scrollLine);
      if(waitingForKey) {
         drawSoftKeys(32, 35);
         drawScrollArrows(scrollLine > 0, scrollLine < layoutMaxScroll);
      }
   }

   private static void handleMessageKey(int keyState) {
      // Keys are ignored once the close time is reached or when no message is shown. Setting the
      // close time to now is what ends a message.
      if(messageCloseTime != -1 && now >= messageCloseTime || messageType == -1) {
         return;
      }

      // Scroll keys are checked first and return, so a press matching both a scroll mask and the
      // close mask only scrolls.
      if(keyMatches(keyState, 131072)) {
         scrollByLine(4);
         return;
      }

      if(keyMatches(keyState, 131074)) {
         scrollByLine(2);
         return;
      }

      if(keyMatches(keyState, 196616)) {
         messageCloseTime = now;
      }
   }

   private static void releaseQueue() {
      queuedObjects = null;
      queuedActions = null;
   }

   private static void resetQueue() {
      // Arrays are allocated once and kept across resets; only the size is cleared.
      if(queuedObjects == null) {
         queuedObjects = new int[20];
      }

      if(queuedActions == null) {
         queuedActions = new int[20];
      }

      queueSize = 0;
   }

   private static void freeQueue() {
      queuedObjects = null;
      queuedActions = null;
   }

   private static int getQueueSize() {
      return queueSize;
   }

   private static int getQueuedObject(int index) {
      return queuedObjects[index];
   }

   private static int getQueuedAction(int index) {
      return queuedActions[index];
   }

   private static void enqueueObject(int object) {
      // Action -2 marks a plain object entry with no action.
      enqueue(object, -2);
   }

   // the queue holds at most 20 object/action pairs
   private static void enqueue(int object, int action) {
      // Entries past 20 are silently dropped.
      if(queueSize >= 20) {
         return;
      }

      queuedObjects[queueSize] = object;
      queuedActions[queueSize] = action;
      queueSize++;
   }

   private static void removeQueued(int index) {
      // Shifts later entries down so queue order is kept, which the last-index searches depend on.
      for(int i = index; i < 19; i++) {
         queuedObjects[i] = queuedObjects[i + 1];
         queuedActions[i] = queuedActions[i + 1];
      }

      queueSize--;
   }

   private static int findLastTakeIndex() {
      // Searches from the newest entry back and gives -1 when the queue is empty or holds no take.
      for(int i = queueSize - 1; i >= 0; i--) {
         int object = getQueuedObject(i);
         switch(slotKinds[object]) {
         case 1:
         case 2:
         case 3:
            if(getQueuedAction(i) == -3) {
               return i;
            }
            break;
         case 7:
            if(getQueuedAction(i) == -3) {
               return i;
            }
            break;
         default:
            break;
         }
      }

      return -1;
   }

   private static int findLastReleaseIndex() {
      for(int i = queueSize - 1; i >= 0; i--) {
         int object = getQueuedObject(i);
         switch(slotKinds[object]) {
         case 0:
            if(getQueuedAction(i) == -4) {
               return i;
            }
            break;
         case 5:
            if(getQueuedAction(i) == -4) {
               return i;
            }
            break;
         case 2:
         case 3:
            if(getQueuedAction(i) == -4 || getQueuedAction(i) == -5 || getQueuedAction(i) >= 0) {
               return i;
            }
            break;
         case 7:
            if(getQueuedAction(i) != -4 && getQueuedAction(i) != -5) {
               break;
            }
            return i;
         default:
            break;
         }
      }

      return -1;
   }

   private static int predictHeldItem() {
      // A release queued after the last take wins and gives noItem. A take with no later
      // release maps its object's type to an item array indexed by its variant. An empty or
      // action-free queue keeps the held item.
      int takeIndex = findLastTakeIndex();
      int releaseIndex = findLastReleaseIndex();
      if(takeIndex != -1) {
         if(releaseIndex > takeIndex) {
            // Only object types 1, 2, 3 and 7 reach this switch, because those are the only types
            // findLastTakeIndex returns.
            return noItem;
         }

         int object = getQueuedObject(takeIndex);
         switch(slotKinds[object]) {
         case 1:
            return preparedItem[slotKindIndex[object]];
         case 2:
            return toppingItem[slotKindIndex[object]];
         case 3:
            return finishItem[slotKindIndex[object]];
         case 7:
            return shelfItem;
         default:
            break;
         }
      } else if(releaseIndex == -1 && heldItem != noItem) {
         return heldItem;
      }

      return noItem;
   }

   private static boolean predictCarryingSupply() {
      // Replays the queue in order, so a later entry overrides an earlier one. Type 4 with action
      // -7 turns it on, and types 0 and 5 with action -6 turn it off.
      boolean active = carryingSupply;

      for(int i = 0; i < queueSize; i++) {
         int object = getQueuedObject(i);
         if(slotKinds[object] == 4 && getQueuedAction(i) == -7) {
            active = true;
         }

         if(active && slotKinds[object] == 0 && getQueuedAction(i) == -6) {
            active = false;
         }

         if(active && slotKinds[object] == 5 && getQueuedAction(i) == -6) {
            active = false;
         }
      }

      return active;
   }

   private static int predictSupplyLeft() {
      // Every type 4 entry with action -7 lowers the count once, duplicates included.
      int remaining = supplyCount;

      for(int i = 0; i < queueSize; i++) {
         if(slotKinds[getQueuedObject(i)] == 4 && getQueuedAction(i) == -7) {
            remaining--;
         }
      }

      return remaining;
   }

   private static boolean predictItemStored() {
      // Starts as set when shelfItem differs from noItem. The last type 7 entry
      // decides after that: -3 clears it, and -4 or -5 sets it.
      boolean result = shelfItem != noItem;

      for(int i = 0; i < queueSize; i++) {
         if(slotKinds[getQueuedObject(i)] == 7) {
            if(getQueuedAction(i) == -3) {
               result = false;
            } else if(getQueuedAction(i) == -4 || getQueuedAction(i) == -5) {
               result = true;
            }
         }
      }

      return result;
   }

   private static boolean isPrepTakeQueued(int variant) {
      for(int i = 0; i < queueSize; i++) {
         int object = getQueuedObject(i);
         // Only type 1 objects taken with action -3 count here.
         if(slotKinds[object] == 1 && slotKindIndex[object] == variant && getQueuedAction(i) == -3) {
            return true;
         }
      }

      return false;
   }

   private static boolean isQueued(int object) {
      for(int i = 0; i < queueSize; i++) {
         if(queuedObjects[i] == object) {
            return true;
         }
      }

      return false;
   }

   private static void resetScene() {
      sceneFrameCount = 0;
      sceneId = -1;
   }

   private static void setScene(int scene) {
      boolean changed = false;
      // Only a real scene change restarts the scene tick and reloads images. When sceneId is -1
      // after resetScene, nothing is unloaded.
      if(sceneId != scene) {
         changed = true;
         sceneStartTick = tickCount;
         if(sceneId >= 0) {
            // All four scene image groups are released before the new group loads, so two scenes'
            // images are never kept together.
            unloadSprites(3);
            unloadSprites(6);
            unloadSprites(4);
            unloadSprites(5);
            System.gc();
         }
      }

      sceneId = scene;
      // Scene to image group: 0 uses group 3, 1 uses group 6, 2 uses group 5, 3 uses group 4. Any
      // other scene id keeps the previous image fields.
      switch(scene) {
      case 0:
         leftPanelSprite = 326;
         bottomPanelSprite = 327;
         rightPanelSprite = 328;
         sceneEdgeImage = 329;
         shelfBaseSprite = 330;
         tableSprite = 332;
         tileSprite = 331;
         markerSprite = 335;
         prepBaseSprite = 333;
         if(changed) {
            loadSprites(3);
         }
         return;
      case 1:
         leftPanelSprite = 382;
         bottomPanelSprite = 383;
         rightPanelSprite = 384;
         sceneEdgeImage = 385;
         shelfBaseSprite = 386;
         tableSprite = 388;
         tileSprite = 387;
         markerSprite = 394;
         prepBaseSprite = 398;
         if(changed) {
            loadSprites(6);
         }
         return;
      case 2:
         leftPanelSprite = 364;
         bottomPanelSprite = 365;
         rightPanelSprite = 366;
         sceneEdgeImage = 367;
         shelfBaseSprite = 368;
         tableSprite = 370;
         tileSprite = 369;
         markerSprite = 376;
         prepBaseSprite = 380;
         if(changed) {
            loadSprites(5);
         }
         return;
      case 3:
         leftPanelSprite = 347;
         bottomPanelSprite = 348;
         rightPanelSprite = 349;
         sceneEdgeImage = 350;
         shelfBaseSprite = 351;
         tableSprite = 353;
         tileSprite = 352;
         markerSprite = 358;
         prepBaseSprite = 362;
         if(changed) {
            loadSprites(4);
         }
         break;
      default:
         break;
      }
   }

   private static void drawGameScreen() {
      sceneFrameCount++;
      // sceneState 0 draws nothing here; only the soft key refresh below can run.
      if(sceneState != 0) {
         if(sceneState == 10) {
            drawShop();
         } else if(sceneState == 7) {
            drawPictureScreen();
         } else if(sceneState == 6) {
            drawProgressMap();
         } else if(messageType != -1) {
            drawMessage();
         } else {
            // Marker-drawn flags are reset every frame before the scene draws them.
            bottomMarkerDrawn = false;
            topMarkerDrawn = false;
            markerOffset = 0;
            int elapsed = now - cursorMoveTime;
            // after ten seconds the sway swings between -1 and 1
            if(elapsed >= 10000) {
               // Each half of the 1400 ms cycle splits into two 350 ms steps, so the sway runs -1,
               // 0, 1, 0; e.g. elapsed 10700 gives cycle 1000 and sway 1, elapsed 11100 gives
               // cycle 300 and sway -1.
               int cycle = elapsed % 1400;
               if(cycle >= 700) {
                  markerOffset = 1 - cycle % 700 * 2 / 700;
               } else {
                  markerOffset = cycle * 2 / 700 - 1;
               }
            }

            // Steps 0 to 23 over a 4000 ms loop, about 167 ms per step; now 3000 gives frame 18,
            // and the shifted frame (18 + 6) % 24 = 0 runs a quarter loop ahead.
            firstSparkleFrame = 12 * (now % 4000) / 2000;
            secondSparkleFrame = (firstSparkleFrame + 6) % 24;
            drawBoard();
            drawCustomers();
            drawParticles();
            if(sceneId == 0) {
               // Drawn after the characters so it covers them along the bottom strip of scene 0.
               drawSprite(342, 0, 154, 36, 0);
            }

            drawSideMargins();
            drawPopups();
            paintHud();
            // The dialog is hidden only while the tutorial text box covers the scene.
            if(!tutorialActive || !tutorialTextShown) {
               drawDialog();
            }

            if(tutorialActive) {
               drawTutorial();
            }

            // The scene redraw already covers the soft key area, so a pending soft key refresh is
            // dropped here.
            softKeysDirty = false;
         }
      }

      if(softKeysDirty) {
         softKeysDirty = false;
         drawSoftKeys(-1, 35);
      }
   }

   private static int getSlotColumn(int object) {
      switch(slotKinds[object]) {
      // Types -1, 8, 9 and unknown types have no cell and return -1.
      case -1:
         return -1;
      case 0:
         return 0;
      case 1:
         if(slotKindIndex[object] == 0) {
            return 2;
         }
         if(slotKindIndex[object] == 1) {
            return 1;
         }
         return 3;
      case 2:
         if(slotKindIndex[object] == 0) {
            return 2;
         }
         if(slotKindIndex[object] == 1) {
            return 1;
         }
         return 3;
      case 3:
         return 4;
      case 4:
         return 4;
      case 5:
         return 4;
      case 6:
         return 0;
      case 7:
         return 2;
      case 8:
      case 9:
         return -1;
      default:
         return -1;
      }
   }

   private static int getSlotRow(int object) {
      switch(slotKinds[object]) {
      case -1:
         return -1;
      case 0:
         // The row counts down with variant: variant 0 gives row 4.
         return 5 - slotKindIndex[object] - 1;
      case 1:
         return 0;
      case 2:
         return 4;
      case 3:
         return 2 + slotKindIndex[object];
      case 4:
         return 0;
      case 5:
         return 1;
      case 6:
         return 0;
      case 7:
         return 2;
      case 8:
      case 9:
         return -1;
      default:
         return -1;
      }
   }

   private static void drawSideMargins() {
      // The scene spans from x 165 to the right end of its edge image, and scenes 2 and 3 trim 4
      // and 5 pixels. Whatever is left of 220 is filled as matching gradients on both sides.
      int sceneRight = 165 + spriteWidth(sceneEdgeImage);
      if(sceneId == 2) {
         sceneRight -= 4;
      }

      if(sceneId == 3) {
         sceneRight -= 5;
      }

      int margin = 220 - sceneRight;
      if(margin > 0) {
         fillGradientHorizontal(sceneRight, 0, margin, 176, 11534304, 1866838, margin);
         fillGradientHorizontal(0, 0, margin, 176, 1866838, 11534304, margin);
         // For example, a 24 pixel margin gives 6 pixel bands redrawn at the inner edge of each
         // side.
         int edge = margin / 8 * 2;
         fillGradientHorizontal(sceneRight, 0, edge, 176, 11534304, 1866838, margin);
         fillGradientHorizontal(margin - edge, 0, edge, 176, 1866838, 11534304, margin);
      }
   }

   private static void drawSceneZeroSky() {
      graphics.setColor(8764612);
      graphics.fillRect(0, 0, 220, 154);
   }

   private static void drawSceneZeroBackdrop() {
      fillGradientHorizontal(179, 0, 47, 119, 8764612, 7973553, 8);
      graphics.setColor(7908018);
      graphics.drawLine(173, 0, 173, 52);
      for(int x = 173; x >= 0; x -= 27) {
         drawSprite(341, x, 52, 40, 0);
      }

      drawSprite(340, 13, 12, 20, 0);
      int x = 15;
      // Each tile steps 17 pixels down and 4 pixels right, forming a slanted edge.
      for(int y = 52; y < 157; y += 17) {
         drawSprite(339, x, y, 20, 0);
         x += 4;
      }

      drawSprite(343, 45, 21, 36, 0);
      drawSprite(345, 90, 10, 6, 0);
      drawSprite(345, 117, 14, 6, 0);
      drawSprite(346, 177, 21, 20, 0);
      drawSprite(344, 28, 8, 33, 0);
   }

   private static void drawSceneOneSky() {
      fillGradientVertical(0, 0, 220, 20, 6086635, 13301240, 8);
      // One pixel of drift per 240 ms, so a full 418 pixel pass takes 100320 ms; e.g. now
      // 24000 gives x = 100. The product stays below about 42 million, so it fits an int.
      int period = 240 * 418;
      // clouds drift across a 418 pixel wide strip
      int x = 418 * (now % period) / period;
      drawSprite(393, x % 418, 9, 40, 0);
      // Each cloud sits at a fixed gap from the one before, and the modulo wraps it back to the
      // left once it passes 418.
      x += 44;
      drawSprite(393, x % 418, 11, 40, 0);
      x += 88;
      drawSprite(393, x % 418, 9, 40, 0);
      x += 66;
      drawSprite(393, x % 418, 7, 40, 0);
      x += 88;
      drawSprite(393, x % 418, 9, 40, 0);
   }

   private static void drawSceneOneBackdrop() {
      drawSprite(390, 13, 52, 36, 0);
      for(int x = 43; x < 220; x += 25) {
         drawSprite(391, x, 52, 36, 0);
      }

      for(int x = 13; x >= 0; x -= 30) {
         drawSprite(392, x, 52, 40, 0);
      }

      int x = 15;
      for(int y = 52; y < 157; y += 17) {
         drawSprite(389, x, y, 20, 0);
         x += 4;
      }
   }

   private static void drawSceneTwoSky() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 220, 52);
      for(int x = 0; x < 220; x += 19) {
         drawSprite(373, x, 6, 36, 0);
      }

      drawSprite(375, 110, 19, 40, 0);
      drawSprite(375, 110, 19, 24, 5);
      drawSprite(375, 110, 19, 36, 4);
      drawSprite(375, 110, 19, 20, 2);
      drawSprite(374, 110, 19, 33, 0);
   }

   private static void drawSceneTwoBackdrop() {
      drawSprite(371, 41, 56, 36, 0);
      for(int x = 59; x < 220; x += 29) {
         drawSprite(372, x, 56, 36, 0);
      }
   }

   private static void drawSceneThreeSky() {
      fillGradientVertical(0, 0, 220, 52, 0, 262325, 24);
      // Starting at a negative x lets the first tile show only partly, so the left edge is
      // covered.
      for(int x = -25; x < 220; x += 60) {
         drawSprite(356, x, 48, 36, 0);
      }

      for(int x = -42; x < 220; x += 60) {
         drawSprite(357, x, 8, 36, 0);
      }
   }

   private static void drawSceneThreeBackdrop() {
      drawSprite(354, 35, 56, 36, 0);
      for(int x = 47; x < 220; x += 8) {
         drawSprite(355, x, 56, 36, 0);
      }
   }
  /** Screen shown on top of the main menu the next time the menu opens after a game; -1 none. */
  public static int queuedScreen = -1;
  /** The splash runs between start-up and the main menu. */
  public static boolean splashActive;
  /** Index of the selected row among the shown entries of a list screen. */
  public static int menuSelection;

  /**
   * The game thread: loading behind the loading screen, the splash, then one frame per pass
   * (frame clock, keys, menu or scene update, paint) until gameThread is cleared.
   */
  public final void run() {
    startTimer();
    loadOptions();
    loadResourceTables();
    loadStrings(0);
    // paintLoadingFrame draws only after a first paint has finished.
    repaintAndWait();
    while (!frameDone) {
      Thread.yield();
    }
    loadingInProgress = true;
    loadSprites(0);
    loadSprites(1);
    loadingArtReady = true;
    loadStrings(1);
    loadStrings(2);
    prepareSound(0);
    loadNewGame();
    loadingInProgress = false;
    startSession();
    splashActive = true;
    startSplash();
    while (gameThread != null) {
      while (appHidden) {
        try {
          Thread.sleep(100L);
        } catch (Exception exception) {
        }
        if (gameThread == null) break;
      }
      updateTimer();
      processKeys();
      if (gameThread == null) break;
      // A menu action asked for the game; only a fresh session starts a level.
      if (gameRequested) {
        gameRequested = false;
        gameActive = true;
        if (sceneState == 0 && !gameEnded) {
          loadingInProgress = true;
          startLevel();
          loadingInProgress = false;
        }
      }
      if (gameActive) {
        if (!onFrame()) {
          // The game is over, complete or quit: free its data and go back to the main menu.
          // scoreEntered stays as submitHighScore left it (screen 5's soft key after name entry).
          gameActive = false;
          gameEnded = false;
          unloadGame();
          updateSavedGameEntries();
          menuDepth = 0;
          enterScreen(0);
          if (queuedScreen >= 0) {
            openMenu(queuedScreen);
            queuedScreen = -1;
          }
        }
      } else if (splashActive) {
        updateSplash();
      }
      // About 50 frames a second leave the phone (and the emulator) time for everything else.
      try {
        Thread.sleep(20L);
      } catch (Exception exception) {
      }
      instance.repaintAndWait();
      do {
        keyActivity = false;
        try {
          Thread.yield();
        } catch (Exception exception) {
        }
      } while (!frameDone || keyActivity);
      firstFrame = false;
    }
    stopSound();
    host.destroyApp(true);
    host.notifyDestroyed();
  }

  /**
   * Menu table in "i" (the 626 shorts): shorts 465 + s and 466 + s bound the entry ids of screen
   * s (absolute indexes into 480..501), short 502 + s is its title label and 516 + s its text
   * label (-1 none). Entry e holds four shorts at 0x212 + e * 4: label, flags (bit 0: ask
   * getConfirmText(e) first), state (0 shown, 1 locked, 2 hidden) and target (a screen to open,
   * -1 handleMenuAction(e), -2 back, -3 exit, -10 - k toggle option byte saveData[k]).
   */
  private static int entryField(int entry, int field) {
    return resourceIndex[0x212 + entry * 4 + field];
  }

  /** Entry ids of the current screen that are not hidden, in order; returns their count. */
  private static int shownEntries(int[] ids) {
    int screen = menuStack[menuDepth];
    int count = 0;
    for (int i = resourceIndex[465 + screen]; i < resourceIndex[466 + screen]; i++) {
      if (entryField(resourceIndex[i], 2) != 2) {
        ids[count++] = resourceIndex[i];
      }
    }
    return count;
  }

  /** Makes screen the current one, resetting its selection and calling its enter hooks. */
  private static void enterScreen(int screen) {
    menuStack[menuDepth] = screen;
    confirmShown = false;
    menuSelection = 0;
    menuTop = 0;
    menuTitle = resourceIndex[502 + screen];
    if (resourceIndex[516 + screen] >= 0) {
      layoutText(FONT_SMALL_BOLD, labels[resourceIndex[516 + screen]], 220 - 6 - 6, 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) - 4 - 64, true);
      scrollLine = 0;
    }
    startTitleMusic(screen);
    showHighScores(screen);
  }

  private static void openMenu(int screen) {
    if (menuDepth < menuStack.length - 1) menuDepth++;
    enterScreen(screen);
  }

  private static void setQueuedScreen(int screen) {
    queuedScreen = screen;
  }

  /** A key in a game opens the pause menu over it, keeping every level structure. */
  private static void openPauseMenu() {
    gameActive = false;
    menuDepth = 0;
    enterScreen(2);
  }

  /** Performs menu entry entry as if chosen; confirmed 1 skips its question. */
  private static void activateItem(int entry, int confirmed) {
    if (confirmed == 0 && (entryField(entry, 1) & 1) != 0 && getConfirmText(entry) != null) {
      confirmEntry = entry;
      confirmShown = true;
      layoutBox(FONT_SMALL_BOLD, getConfirmText(entry), 10, 40, 200, 96, 6, 6, 12, false);
      return;
    }
    confirmShown = false;
    int target = entryField(entry, 3);
    if (target >= 0) {
      openMenu(target);
    } else if (target == -1) {
      handleMenuAction(entry);
    } else if (target == -2) {
      if (menuDepth > 0) {
        menuDepth--;
        enterScreen(menuStack[menuDepth]);
      }
    } else if (target == -3) {
      gameThread = null;
    } else {
      int option = -10 - target;
      saveData[option] = (byte) (1 - saveData[option]);
      saveOptions();
      // onOptionToggled only marks the menu music as stopped when the sound goes off.
      if (option == 0 && saveData[0] == 0) stopSound();
      onOptionToggled(option);
    }
  }

  private static void handleMenuKey(int keyCode) {
    if (splashActive) {
      splashActive = false;
      menuDepth = 0;
      enterScreen(0);
      return;
    }
    int screen = menuStack[menuDepth];
    if (confirmShown) {
      if (keyMatches(keyCode, 196616) || keyMatches(keyCode, 131083)) {
        activateItem(confirmEntry, 1);
      } else if (keyMatches(keyCode, 43)) {
        confirmShown = false;
      }
      return;
    }
    if (screen == 5) {
      handleScoresKey(keyCode, screen);
      return;
    }
    int[] ids = new int[24];
    int count = shownEntries(ids);
    if (count == 0) {
      // A text screen scrolls, and the right soft key goes back.
      if (keyMatches(keyCode, 131072)) {
        scrollByLine(4);
      } else if (keyMatches(keyCode, 131074)) {
        scrollByLine(2);
      } else if (keyMatches(keyCode, 43)) {
        activateItem(13, 1);
      }
      return;
    }
    if (keyMatches(keyCode, 131072)) {
      menuSelection = (menuSelection + count - 1) % count;
    } else if (keyMatches(keyCode, 131074)) {
      menuSelection = (menuSelection + 1) % count;
    } else if (keyMatches(keyCode, 196616) || keyMatches(keyCode, 131083)) {
      if (entryField(ids[menuSelection], 2) == 0) {
        activateItem(ids[menuSelection], 0);
      }
    } else if (keyMatches(keyCode, 43)) {
      if (screen == 2) {
        activateItem(11, 1);
      } else if (menuDepth > 0) {
        activateItem(13, 1);
      }
    }
  }

  private static void paintMenu() {
    if (!isSessionReady) {
      drawLoadingScreen();
      return;
    }
    if (splashActive) {
      drawSplash();
      return;
    }
    int screen = menuStack[menuDepth];
    int[] ids = new int[24];
    int count = shownEntries(ids);
    // Rows fill the band between y 63 and 156, scrolled so the selected row stays in view.
    int rowHeight = getFontHeight(FONT_SMALL_BOLD) + 2;
    int rows = 93 / rowHeight;
    if (menuSelection < menuTop) menuTop = menuSelection;
    if (menuSelection >= menuTop + rows) menuTop = menuSelection - rows + 1;
    menuBottom = Math.min(count, menuTop + rows);
    int y = 63 + (93 - (menuBottom - menuTop) * rowHeight) / 2;
    highlightY = y + (menuSelection - menuTop) * rowHeight + 1;
    drawTitleText();
    for (int i = menuTop; i < menuBottom; i++) {
      int label = entryField(ids[i], 0);
      int target = entryField(ids[i], 3);
      if (target <= -10 && saveData[-10 - target] != 0) label++;
      graphics.setColor(entryField(ids[i], 2) == 1 ? 0x909090 : 0x084070);
      textColor = COLOR_WHITE;
      drawOutlinedString(FONT_SMALL_BOLD, labels[label], 110, y + 1, 17);
      y += rowHeight;
    }
    if (count > 0) {
      drawScrollArrows(menuTop > 0, menuBottom < count);
    } else if (resourceIndex[516 + screen] >= 0) {
      graphics.setColor(0x084070);
      drawLines(FONT_SMALL_BOLD, 6, 64, scrollLine);
      drawScrollArrows(scrollLine > 0, scrollLine < layoutMaxScroll);
    }
    drawScoreScreen(screen);
    if (confirmShown) {
      graphics.setColor(COLOR_WHITE);
      graphics.fillRect(textBoxX, textBoxY, textBoxWidth, textBoxHeight);
      graphics.setColor(COLOR_BORDER);
      graphics.drawRect(textBoxX, textBoxY, textBoxWidth - 1, textBoxHeight - 1);
      graphics.setColor(0x084070);
      drawLines(fontType, layoutTextX, layoutTextY, scrollLine);
      drawSoftKeys(18, 20);
    } else if (screen != 5) {
      drawSoftKeys(count > 0 ? 17 : -1, menuDepth > 0 || screen == 2 ? 6 : -1);
    }
  }

  /**
   * Draws the soft-key labels in the bottom strip: the left one at the left edge, the right one
   * at the right edge; -1 leaves that side empty.
   */
  private static void drawSoftKeys(int left, int right) {
    int y = 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED);
    graphics.setColor(COLOR_WHITE);
    textColor = 0x303030;
    if (left >= 0) drawOutlinedString(FONT_SMALL_BOLD_OUTLINED, labels[left], 6, y, 20);
    if (right >= 0) drawOutlinedString(FONT_SMALL_BOLD_OUTLINED, labels[right], 214, y, 24);
  }

  /** Up and down arrows in the middle of the soft-key strip, each only while its flag is set. */
  private static void drawScrollArrows(boolean canScrollUp, boolean canScrollDown) {
    int top = 175 - getFontHeight(FONT_SMALL_BOLD_OUTLINED) + 2;
    for (int shade = 1; shade >= 0; shade--) {
      graphics.setColor(shade == 1 ? 0 : 540784);
      if (canScrollUp) fillTriangle(98 + shade, top + 8 + shade, 108 + shade, top + 8 + shade, 103 + shade, top + shade);
      if (canScrollDown) fillTriangle(112 + shade, top + shade, 122 + shade, top + shade, 117 + shade, top + 8 + shade);
    }
  }
}
