import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
   /**
    * 1 means nothing is pending, 2 means retain or release changed something, 3 is set while
    * freeing and 4 while loading.
    */
   public static int gameMode;
   /**
    * One slot per global resource number; null until loaded.
    */
   private static Object[] data;
   /**
    * Bit 1 means retained and bit 2 means loaded; loading also sets bit 4.
    */
   private static byte[] flags;
   /**
    * Entries 0-10 hold the resource count of each of 11 files. Entries 11-21 count each file's
    * retained but unloaded resources, and 22-32 its loaded but no longer retained ones.
    */
   private static int[] counters;
   private boolean started = false;
   private int pendingKey = -1;
   private Player[] players;
   public static int curWordWrapWith;
   public static int keyState;
   public static int idx1;
   public static int idx0;
   public static int elapsed;
   public static int keyActions;
   public static int[] cmds = new int[16];
   public static final byte[] _keycodes = new byte[]{99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 50, 42, 54, 36, 99, 52, 43, 37, 38, 55, 45, 40, 44, 39, 41, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 47, 48, 99, 46, 99, 49, 51, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 99, 99, 99, 99, 99, 99, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 64, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 62, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 60, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 56, 99, 99, 59, 68, 65, 99, 99, 57, 99, 99, 99, 69, 67, 99, 99, 99, 60, 99, 99, 99, 66, 70, 63, 99, 99, 58, 99, 99, 71, 61, 99, 56, 99, 99, 99};
   private static ImageFont bitmapFont;
   private static Image[] icons = new Image[]{null, null};
   private static byte state = 0;
   private static int fontID = -1;
   private static byte subState;
   private static byte prevSubState;
   private static byte lineHeight;
   private static int ls3 = 0;
   private static int cTimes = 0;
   private static Random rand;
   private static String message;
   private static byte pendingState = -1;
   private static boolean paused;
   private static boolean menuOpen;
   private static byte menuState;
   private static byte dialogState = -1;
   private static byte dialogType;
   private static byte dialogResult;
   private static int stateTimer;
   private static int menuIndex;
   private static int menuCount;
   private static int scrollY;
   private static int scrollX;
   private static int selection;
   private static int lastSelection = -1;
   private static int offsetX;
   private static int offsetY;
   private static byte animState;
   private static boolean textVisible;
   private static boolean textDone;
   private static byte textColor;
   private static byte textStyle;
   private static boolean blinkOn;
   private static boolean redraw;
   private static int tickCount;
   private static int delayCounter;
   private static int frameCounter;
   private static byte blinkState;
   private static int animTimer;
   private static int animFrame;
   private static int blinkTimer;
   private static byte direction;
   private static byte column;
   private static byte row;
   private static int textX;
   private static int textY;
   private static int textWidth;
   private static int textHeight;
   private static int pageIndex;
   private static int pageCount;
   private static int[] values;
   private static int[] columnX = new int[11];
   private static int[] columnY = new int[11];
   private static byte pageState;
   private static boolean pageDone;
   private static boolean boxVisible;
   private static int boxX;
   private static int boxY;
   private static int boxWidth;
   private static int boxHeight;
   private static int lineCount;
   private static int[] items;
   private static int[] pileX = new int[11];
   private static int[] pileY = new int[11];
   private static byte boxStyle;
   private static byte boxState;
   private static int waitCounter;
   private static boolean waiting;
   private static Menu mainMenu;
   private static Menu subMenu;
   private static String inputText = "";
   public static boolean exitRequested = false;
   private static String titleText;
   private static Menu dialogMenu;
   private static boolean itemSelected;
   private static byte selectedItem = -1;
   private static byte itemCount;
   private static int scoreValue;
   private static int bestScore;
   private static String[] menuItems = new String[3];
   private static int[] menuValues = new int[3];
   private static boolean scoreChanged;
   private static int rankIndex = -1;
   private static String[] menuLabels = new String[3];
   private static byte difficulty;
   private static int[][] levelData;
   private static int levelCount;
   private static int levelIndex;
   private static boolean levelDone;
   private static boolean levelFailed;
   private static boolean levelLoaded;
   private static boolean gameOver;
   private static byte levelState;
   private static byte cardCount;
   private static byte[] options = new byte[9];
   private static int[][] slots = new int[8][3];
   private static int[][] savedSlots = new int[8][3];
   private static int roundCount;
   private static int speed = 1;
   private static int bonusValue;
   private static int stepCount;
   private static boolean moving;
   private static boolean moveDone;
   private static String hintText;
   private static int firstPick = -1;
   private static int secondPick = -1;
   private static boolean timerRunning;
   private static long timerStart = -1L;
   private static boolean hasPending;
   private static int pendingIndex = -1;
   private static int pendingValue = -1;
   private static int matchCount;
   private static boolean matched;
   public static boolean soundSupported;
   private static String statusText;
   private static byte[] deck = new byte[52];
   private static int deckPos;
   private static byte suit;
   private static byte rank;
   private static byte[] rankCounts = new byte[13];
   private static byte[] suitCounts = new byte[4];
   private static boolean dealt;
   private static int cursorX;
   private static int cursorY;
   private static int targetX;
   private static int targetY;
   private static int moveCounter;
   private static byte currentLevel = 1;
   private static byte moveDirection;
   private static byte moveState;
   private static int hintIndex = -1;
   private static boolean hintShown;
   private static byte hintState;
   private static boolean messageShown;
   private static String dialogText;
   private static String[] dialogLines = new String[3];
   private static int messageTimer;
   private static Image background;
   private static int imageId = -1;
   private static Menu popupMenu;
   private static int[][] table;
   private static boolean firstRun = true;
   private static boolean saved = false;
   private static int saveSlot;
   private static byte slotState;
   private static byte slotCount;
   private static boolean slotUsed;
   private static boolean optionChanged;
   private static byte volume = 1;
   private static byte optionIndex;
   private byte[] keyBuffer = new byte[5];
   private static String[] entryNames = new String[10];
   private static byte[] entryValues = new byte[10];
   private static byte entryCount;
   private static int fadeLevel = 0;
   private static int fadeStep;
   private static int nextState = -1;
   private static int prevState;
   private static byte fadeState;
   private static byte fadeTarget;
   private static int timeLeft;
   private static int lastKey = -1;
   private static int heldKey = -1;
   private static int repeatKey = -1;
   private static int repeatTimer;
   private static boolean vibration = true;
   private static String versionText;
   private static boolean loaded;
   public int pauseTimer = 0;
   private static boolean resumed;
   private static int shakeTimer;
   private static boolean needsRepaint = true;
   private static boolean shaking;
   private static int shakeOffset;
   private boolean suspended = false;
   private boolean visible = true;
   public int paintCount = 0;
   public boolean active = true;
   private boolean initialized;
   private static boolean firstPaint = true;
   private static boolean soundLoaded;
   private static boolean firstTimeUser;
   public Image bufferImage;
   public Graphics bufferGraphics;
   private static volatile boolean running;
   private static long lastTime;
   private static long startTime;
   private static int frameNum;
   public static int displayMode;
   /**
    * FACE_MONOSPACE, STYLE_BOLD, SIZE_MEDIUM.
    */
   private static Font font = Font.getFont(32, 1, 0);
   private static boolean fontReady;
   private static byte loadStep;
   private static byte loadState;
   public static byte language;
   private static byte screenId;

   public static byte[] getBytes(int index) {
      return (byte[])data[index];
   }

   public static Image getImage(int index) {
      return (Image)data[index];
   }

   public static String getString(int index) {
      // The upper 16 bits select the resource and the lower 16 the entry, so (9 << 16) | 5 reads
      // entry 5 of resource 9.
      return ((String[])data[index >>> 16])[index & '\uffff'];
   }

   /**
    * Subtracts each file's count until the index goes negative. With the sizes 1 and 14 first, 0
    * is file 0, 1 to 14 are file 1, and 15 is file 2.
    */
   private static int getSIndex(int resIndex) {
      int i = -1;

      do {
         ++i;
         resIndex -= counters[i];
      } while(resIndex >= 0);

      return i;
   }

   /**
    * Big-endian groups of 7 bits, with the high bit set on every byte but the last: 0x81 0x00
    * gives 128. On a read error, the value decoded so far is returned.
    */
   private static int readVariableUInt(DataInputStream is) {
      int value = 0;

      try {
         while(true) {
            int b = is.readByte();
            value = value << 7 | b & 127;
            if (b >= 0) {
               return value;
            }
         }
      } catch (Exception e) {
         return value;
      }
   }

   /**
    * Byte count of that encoding: 0 to 127 take 1 byte, 128 takes 2.
    */
   private static int getVariableUIntSize(int value) {
      int size = 0;

      do {
         ++size;
         value >>>= 7;
      } while(value > 0);

      return size;
   }

   /**
    * Writes big-endian and returns 4, so callers can add the result to their write position.
    */
   private static int putInt(byte[] buf, int pos, int i) {
      buf[pos++] = (byte)(i >>> 24);
      buf[pos++] = (byte)(i >>> 16);
      buf[pos++] = (byte)(i >>> 8);
      buf[pos] = (byte)i;
      return 4;
   }

   public static void initTables() {
      gameMode = 1;
      data = new Object[58];
      flags = new byte[58];
      counters = new int[33];
      // The file sizes sum to 58, matching the length of data and flags, and must stay in step
      // with them.
      counters[0] = 1;
      counters[1] = 14;
      counters[2] = 1;
      counters[3] = 3;
      counters[4] = 3;
      counters[5] = 3;
      counters[6] = 3;
      counters[7] = 4;
      counters[8] = 6;
      counters[9] = 18;
      counters[10] = 2;
   }

   /**
    * Only the first retain of an unretained resource counts. If the resource is unloaded it
    * becomes a pending load; if it is still loaded, its pending free is cancelled.
    */
   public static void retain(int resIndex) {
      if ((flags[resIndex] & 1) == 0) {
         flags[resIndex] = (byte)(flags[resIndex] | 1);
         int si = getSIndex(resIndex);
         if ((flags[resIndex] & 2) == 0) {
            ++counters[si + 11];
         } else {
            --counters[si + 22];
         }

         if (gameMode == 1) {
            gameMode = 2;
         }
      }

   }

   /**
    * The mirror of retain: a loaded resource is queued for freeing, and an unloaded one drops its
    * pending load. Nothing actually changes until loadResources runs.
    */
   public static void release(int resIndex) {
      if ((flags[resIndex] & 1) != 0) {
         flags[resIndex] = (byte)(flags[resIndex] & -2);
         int si = getSIndex(resIndex);
         if ((flags[resIndex] & 2) != 0) {
            ++counters[si + 22];
         } else {
            --counters[si + 11];
         }

         if (gameMode == 1) {
            gameMode = 2;
         }
      }

   }

   /**
    * Frees memory before reading anything new. In both passes, resIndex visits some resources of
    * file varInt while format counts down the ones not visited, and resIndex += format then lands
    * on the next file's first resource.
    */
   public static void loadResources() {
      gameMode = 3;
      int resIndex = 0;

      int varInt;
      int format;
      for(varInt = 0; varInt < 11; ++varInt) {
         // Scans only while the file still has resources to free, and stops after the last one
         // rather than at the file end.
         for(format = counters[varInt]; counters[varInt + 22] > 0; --format) {
            // Loaded but not retained.
            if ((flags[resIndex] & 3) == 2) {
               data[resIndex] = null;
               flags[resIndex] = (byte)(flags[resIndex] & -3);
               --counters[varInt + 22];
            }

            ++resIndex;
         }

         resIndex += format;
      }

      gameMode = 4;
      resIndex = 0;

      for(varInt = 0; varInt < 11; ++varInt) {
         format = counters[varInt];
         if (counters[varInt + 11] > 0) {
            // Any read error silently abandons the rest of this file. Its pending count stays
            // above zero, so the next call tries again.
            try {
               // Each file is named "/" plus its number, such as "/9", and is opened only when it
               // has pending loads.
               DataInputStream is = new DataInputStream(new Object().getClass().getResourceAsStream("/" + String.valueOf(varInt)));

               // Records appear in resource order as a varint length followed by the payload, so
               // unneeded ones are skipped by length. Reading stops after the last pending load.
               while(counters[varInt + 11] > 0) {
                  int length = readVariableUInt(is);
                  // Skips resources that are unretained or already loaded.
                  if ((flags[resIndex] & 3) != 1) {
                     is.skip((long)length);
                  } else {
                     // The record length includes the type byte, so the payload is one byte
                     // shorter.
                     int dataLength = length - 1;
                     int type = is.readUnsignedByte();
                     switch(type) {
                     case 3:
                        // Type 3 is a varint count, then each string as a varint byte length and
                        // bytes decoded with the platform default charset.
                        int strNum = readVariableUInt(is);
                        String[] strings = new String[strNum];

                        for(int i = 0; i < strings.length; ++i) {
                           int subLength = readVariableUInt(is);
                           byte[] subByte = new byte[subLength];
                           is.read(subByte);
                           strings[i] = new String(subByte);
                           subByte = null;
                        }

                        data[resIndex] = strings;
                        strings = null;
                        break;
                     case 5:
                        // Rebuilds a PNG file from the packed image: signature, IHDR, optional PLTE and tRNS, IDAT, IEND.
                        int dataPalettes = readVariableUInt(is);
                        // The first varint is added to the buffer size to make room for the bytes
                        // this rebuild writes but the record does not store, such as chunk
                        // lengths, types and the widened palette. If it is too small, the writes
                        // overflow and the exception ends loading of the whole file.
                        int dataImage = dataLength - getVariableUIntSize(dataPalettes);
                        byte[] imageBuf = new byte[dataImage + dataPalettes];
                        int ip = 0;
                        // Every PNG chunk is length, type, data and CRC. No CRC is computed here:
                        // each is either read from the record with readInt or is a fixed constant,
                        // so the packed data must already carry them.
                        ip += putInt(imageBuf, ip, -1991225785);
                        ip += putInt(imageBuf, ip, 218765834);
                        // IHDR data is always 13 bytes: width, height, bit depth, colour type,
                        // then zero bytes for compression, filter and interlace.
                        ip += putInt(imageBuf, ip, 13);
                        ip += putInt(imageBuf, ip, 1229472850);
                        int icw = readVariableUInt(is);
                        dataImage -= getVariableUIntSize(icw);
                        ip += putInt(imageBuf, ip, icw);
                        icw = readVariableUInt(is);
                        dataImage -= getVariableUIntSize(icw);
                        ip += putInt(imageBuf, ip, icw);
                        int imageType = is.readUnsignedByte();
                        --dataImage;
                        // The high nibble is the bit depth's power of two; for example, 3 gives
                        // depth 8.
                        imageBuf[ip++] = (byte)(1 << (imageType >>> 4));
                        int bitDepth = imageType & 3;
                        // Colour type 0 (greyscale) when the low two bits are zero, otherwise 3
                        // (indexed).
                        imageBuf[ip++] = (byte)(bitDepth == 0 ? 0 : 3);
                        imageBuf[ip++] = 0;
                        imageBuf[ip++] = 0;
                        imageBuf[ip++] = 0;
                        ip += putInt(imageBuf, ip, is.readInt());
                        dataImage -= 4;
                        int index;
                        if (bitDepth == 2) {
                           // The entry count is a single byte, so 0 stands for 256 entries, which
                           // is 768 palette bytes.
                           index = is.readUnsignedByte() * 3;
                           --dataImage;
                           if (index == 0) {
                              index = 768;
                           }

                           ip += putInt(imageBuf, ip, index);
                           ip += putInt(imageBuf, ip, 1347179589);

                           // Palette entries are packed as 4-bit RGB.
                           while(index > 0) {
                              // Each entry is 16 bits with one nibble per channel, widened by
                              // n*255/15, so 8 becomes 136 and 15 becomes 255. index counts bytes,
                              // hence the step of 3 per entry.
                              int color = is.readUnsignedShort();
                              dataImage -= 2;
                              imageBuf[ip++] = (byte)(((color & '\uff00') >>> 8) * 255 / 15);
                              imageBuf[ip++] = (byte)(((color & 240) >>> 4) * 255 / 15);
                              imageBuf[ip++] = (byte)(((color & 15) >>> 0) * 255 / 15);
                              index -= 3;
                           }

                           ip += putInt(imageBuf, ip, is.readInt());
                           dataImage -= 4;
                        }

                        if ((imageType & 4) != 0) {
                           // A one-byte tRNS chunk. The byte passed over by ++ip is still 0 from
                           // the array's zero fill, which makes palette entry 0 fully transparent.
                           ip += putInt(imageBuf, ip, 1);
                           ip += putInt(imageBuf, ip, 1951551059);
                           ++ip;
                           ip += putInt(imageBuf, ip, 1088870502);
                        }

                        // What remains of the record is the IDAT data followed by its 4-byte CRC.
                        int idat = dataImage - 4;
                        ip += putInt(imageBuf, ip, idat);
                        ip += putInt(imageBuf, ip, 1229209940);
                        ip += is.read(imageBuf, ip, idat);
                        dataImage -= idat;
                        ip += putInt(imageBuf, ip, is.readInt());
                        dataImage -= 4;
                        ip += putInt(imageBuf, ip, 0);
                        ip += putInt(imageBuf, ip, 1229278788);
                        ip += putInt(imageBuf, ip, -1371381630);
                        // ip is the real PNG length and can be smaller than the buffer.
                        data[resIndex] = Image.createImage(imageBuf, 0, ip);
                        imageBuf = null;
                        break;
                     default:
                        byte[] b = new byte[dataLength];
                        is.read(b);
                        data[resIndex] = b;
                        b = null;
                     }

                     flags[resIndex] = (byte)(flags[resIndex] | 4 | 2);
                     --counters[varInt + 11];
                     // Yields once per resource so other threads can run during a long load.
                     Thread.yield();
                  }

                  ++resIndex;
                  --format;
               }

               is.close();
               is = null;
            } catch (Exception e) {
            }
         }

         resIndex += format;
      }

      gameMode = 1;
   }

   /**
    * Forgets the playing slot without stopping any player.
    */
   private void resetPlayback() {
      this.pendingKey = -1;
      this.started = false;
   }

   private void handleEvent(int note) {
   }

   /**
    * Loads every track, then builds one player per slot. Calling realize and prefetch here moves
    * that work out of start().
    */
   private void prepareMidi() {
      try {
         this.players = new Player[8];
         this.preloadAll();

         for(int kind = 0; kind < 8; ++kind) {
            // Slots whose resource is absent or unloaded keep a null player.
            int resourceId = this.getSlotResource(kind);
            if (resourceId != -1 && data[resourceId] != null) {
               this.players[kind] = this.createPlayer(resourceId);
               if (this.players[kind] != null) {
                  this.players[kind].realize();
                  this.players[kind].prefetch();
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void playTrack(int kind, boolean isBGM, int delay) {
      try {
         // Does nothing unless firstTimeUser is set and kind is non-negative. All failures are
         // swallowed.
         if (firstTimeUser && kind >= 0) {
            this.stopCurrentTrack();
            // When the track bytes are loaded, the slot's player is closed and rebuilt, so each
            // play starts from a new player.
            if (getBytes(this.getSlotResource(kind)) != null) {
               if (this.players[kind] != null) {
                  this.players[kind].stop();
                  this.players[kind].close();
                  this.players[kind] = null;
               }

               if (this.players[kind] == null) {
                  this.players[kind] = this.createPlayer(this.getSlotResource(kind));
               }
            }

            if (this.players[kind] != null) {
               this.players[kind].start();
               // Remembers the playing slot for stopCurrentTrack; -1 means none.
               this.pendingKey = kind;
               this.started = true;
            }
         }
      } catch (Exception e) {
      }

   }

   private void stopCurrentTrack() {
      try {
         if (this.pendingKey < 0) {
            return;
         }

         for(int i = 0; i < 8; ++i) {
            if (this.players[i] != null) {
               this.players[this.pendingKey].stop();
            }
         }

         this.pendingKey = -1;
         this.started = false;
      } catch (Exception e) {
      }

   }

   /**
    * Returns null if the bytes are missing or no MIDI player can be built.
    */
   private Player createPlayer(int resourceId) {
      Player player = null;

      try {
         ByteArrayInputStream is = new ByteArrayInputStream(getBytes(resourceId));
         if (is != null) {
            player = Manager.createPlayer(is, "audio/midi");
            is.close();
            is = null;
         }
      } catch (Exception e) {
      }

      return player;
   }

   private void preloadAll() {
      retain(51);
      retain(42);
      retain(50);

      for(int i = 0; i < cardCount; ++i) {
         // Column 20 holds a level's track resource; values of 0 or below are skipped.
         if (levelData[i][20] > 0) {
            retain(levelData[i][20]);
         }
      }

      retain(52);
      retain(48);
      retain(53);
      retain(49);
      // retain only marks resources; this call does the loading.
      loadResources();
   }

   private int getSlotResource(int kind) {
      int resourceId = -1;
      switch(kind) {
      case 0:
         resourceId = 51;
         break;
      case 1:
         resourceId = 50;
         break;
      case 2:
         resourceId = 42;
         break;
      case 3:
         // Every lookup of slot 3, including the one in prepareMidi, releases resource 52; its
         // data is dropped by the next loadResources pass.
         release(52);
         // currentLevel is 1-based.
         resourceId = levelData[currentLevel - 1][20];
         break;
      case 4:
         resourceId = 52;
         break;
      case 5:
         resourceId = 48;
         break;
      case 6:
         resourceId = 53;
         break;
      case 7:
         resourceId = 49;
      }

      return resourceId;
   }

   // Queues a key mask with its pressed (0) or released (1) state in a 16-entry ring buffer.
   public static void queueKey(int key, int state) {
      keyActions = 0;
      if (state == 0) {
         elapsed = -1;
      }

      // The queue is full when advancing idx0 would meet idx1, so it holds at most 15 events. On
      // overflow, every queued event and the held-key state are dropped together.
      if ((idx0 + 1 & 15) == idx1) {
         idx1 = idx0;
         keyState = 0;
         curWordWrapWith = 0;
         elapsed = 0;
         keyActions = 0;
      } else {
         // Only masks from 2 to 2^24-1 are queued, so keyToMask's 1 for unknown keys never enters,
         // and bit 31 stays free for the state.
         if (key > 1 && key < 16777216) {
            cmds[idx0] = state << 31 | key;
            idx0 = idx0 + 1 & 15;
         }

      }
   }

   /**
    * Applies queued events to keyState and leaves the previous state in curWordWrapWith.
    */
   public static void updateKeys(boolean noAuto) {
      int keyChanged = 0;
      int blocked = 0;
      int curAuto = 0;
      if (keyState != 0) {
         // While any key is held, keyActions grows by frameNum (at most 127) per call. Reaching
         // 400 fires one auto-repeat and restarts the count.
         keyActions += Math.min(frameNum, 127);
         if (keyActions >= 400) {
            keyActions = 0;
            curAuto = 1;
         }
      }

      // keyChanged collects the bits flipped during this call.
      while(idx1 != idx0 && blocked == 0) {
         int curKeyOutcome = cmds[idx1] >>> 31;
         int curKey = cmds[idx1] & Integer.MAX_VALUE;
         // With noAuto set, every event takes the plain path, so the queue drains fully and only
         // the net result shows.
         if ((keyChanged & curKey) != 0 && !noAuto) {
            if (curKeyOutcome == 1) {
               if (((keyState ^ keyChanged) & curKey) == 0) {
                  keyChanged ^= curKey;
               }

               idx1 = idx1 + 1 & 15;
            } else {
               int i;
               for(i = idx1; i != idx0; i = i + 1 & 15) {
                  if (cmds[i] == cmds[idx1]) {
                     break;
                  }
               }

               if (i != idx0) {
                  idx1 = idx1 + 1 & 15;
               } else {
                  blocked = 1;
               }
            }
         } else {
            // An event flips its bit only when the pending state (keyState ^ keyChanged) differs
            // from its target: set for a top bit of 1, clear for 0. Repeated identical events
            // therefore change nothing.
            if (((keyState ^ keyChanged) & curKey) != (curKeyOutcome == 1 ? curKey : 0)) {
               keyChanged ^= curKey;
            }

            idx1 = idx1 + 1 & 15;
         }
      }

      curWordWrapWith = keyState;
      keyState ^= keyChanged;
      if (curAuto != 0) {
         // Makes the previous state the complement of the current one, so every held bit differs
         // from it, as on a fresh press.
         curWordWrapWith = ~keyState;
      }

   }

   /**
    * Leaves keyCode - 48 in elapsed, which is the digit value for '0' to '9'. Digits 0 to 9 map to
    * bits 1 to 10, and unknown codes give 1.
    */
   public static int keyToMask(int keyCode) {
      elapsed = keyCode - 48;
      switch(keyCode) {
      case -62:
         return 1048576;
      case -61:
         return 524288;
      case -60:
         return 2097152;
      case -59:
         return 262144;
      case -26:
         return 4194304;
      case -4:
         return 65536;
      case -1:
         return 32768;
      case 35:
         return 2048;
      case 42:
         return 4096;
      case 48:
         return 2;
      case 49:
         return 4;
      case 50:
         return 8;
      case 51:
         return 16;
      case 52:
         return 32;
      case 53:
         return 64;
      case 54:
         return 128;
      case 55:
         return 256;
      case 56:
         return 512;
      case 57:
         return 1024;
      default:
         return 1;
      }
   }

   /**
    * Little-endian: the bytes 0x34 0x12 give 0x1234.
    */
   public static int readUnsignedShortLE(byte[] b, int pos) {
      return ((b[pos++] & 255) << 0) + ((b[pos++] & 255) << 8);
   }

   /**
    * Big-endian; a first byte of 0x80 or more gives a negative result.
    */
   public static int readInt(byte[] b, int pos) {
      return ((b[pos++] & 255) << 24) + ((b[pos++] & 255) << 16) + ((b[pos++] & 255) << 8) + ((b[pos++] & 255) << 0);
   }

   /**
    * Counts '|' bytes; nextToken yields this count plus one tokens.
    */
   private int countSeparators(String input) {
      int count = 0;
      byte[] arr = input.getBytes();

      for(int i = 0; i < arr.length; ++i) {
         if (arr[i] == 124) {
            ++count;
         }
      }

      return count;
   }

   // Returns the next '|'-separated token of the input, or null once all tokens have been read.
   private String nextToken(String input) {
      // The position lives in the static ls3 and cTimes, so only one string can be split at a
      // time, and callers must zero ls3 first. "a||b" yields "a", "", "b", then null. An empty
      // input yields one empty token, and a trailing '|' adds a final empty one.
      if (ls3 == 0) {
         cTimes = 0;
      }

      if (cTimes == -1) {
         return null;
      } else {
         boolean endlineFound = false;
         byte[] arr = input.getBytes();
         ls3 = cTimes;

         while(ls3 < arr.length) {
            if (arr[ls3] == 124) {
               endlineFound = true;
               break;
            }

            ++ls3;
         }

         String s;
         if (endlineFound) {
            if (ls3 - cTimes == 0) {
               s = "";
               cTimes = ls3 + 1;
               ++ls3;
            } else {
               s = input.substring(cTimes, ls3);
               cTimes = ls3 + 1;
            }
         } else {
            s = input.substring(cTimes, arr.length);
            // -1 marks the end; calls return null until ls3 is reset.
            cTimes = -1;
         }

         return s;
      }
   }

   private int maxTokenWidth(String input) {
      int margin = 0;
      ls3 = 0;

      while(true) {
         String token = this.nextToken(input);
         if (token == null) {
            return margin;
         }

         int tWidth = this.stringWidth(token);
         if (tWidth > margin) {
            margin = tWidth;
         }
      }
   }

   private int drawTokens(String input, int x, int y, int mode) {
      int cnt = 0;
      ls3 = 0;

      while(true) {
         String token = this.nextToken(input);
         if (token == null) {
            return cnt;
         }

         this.drawCentered(token, x, y, mode);
         // Only the first line uses the caller's mode; later lines use the current fontID.
         mode = fontID;
         y += lineHeight;
         ++cnt;
      }
   }

   /**
    * x is the centre: text 40 wide at x 120 starts at 100.
    */
   public int drawCentered(String text, int x, int y, int option) {
      int maxWidth = this.stringWidth(text);
      this.drawText(text, x - (maxWidth >> 1), y, option);
      return maxWidth;
   }

   /**
    * Changes the ImageFont image only when the index changes; every index other than 0 uses
    * icons[1].
    */
   private void setTabImage(int idx) {
      if (fontID != idx) {
         fontID = idx;
         if (fontID == 0) {
            ImageFont.setImage(2, icons[0]);
         } else {
            ImageFont.setImage(2, icons[1]);
         }

      }
   }
}
