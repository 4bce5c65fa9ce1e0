import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
   /**
    * 1 means nothing is pending, 2 means retain or release changed something, 3 is set while
    * freeing and 4 while loading.
    */
   public static int loaderState;
   /**
    * One slot per global resource number; null until loaded.
    */
   private static Object[] data;
   /**
    * Bit 1 means retained and bit 2 means loaded; loading also sets bit 4.
    */
   private static byte[] states;
   /**
    * Entries 0-10 hold the resource count of each of 11 files. Entries 11-21 count each file's
    * retained but unloaded resources, and 22-32 its loaded but no longer retained ones.
    */
   private static int[] counters;
   private boolean started = false;
   private int currentTrack = -1;
   private Player[] players;
   // key state of the previous frame; keyState & ~heldKeys gives the newly pressed keys
   public static int heldKeys;
   public static int keyState;
   public static int queueReadIndex;
   public static int queueWriteIndex;
   public static int collected;
   public static int keyRepeatTimer;
   public static int[] keyQueue = new int[16];
   public static final byte[] charGlyphs = new byte[]{99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 50, 42, 54, 36, 99, 52, 43, 37, 38, 55, 45, 40, 44, 39, 41, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 47, 48, 99, 46, 99, 49, 51, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 99, 99, 99, 99, 99, 99, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 64, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 62, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 60, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 56, 99, 99, 59, 68, 65, 99, 99, 57, 99, 99, 99, 69, 67, 99, 99, 99, 60, 99, 99, 99, 66, 70, 63, 99, 99, 58, 99, 99, 71, 61, 99, 56, 99, 99, 99};
   private static FontRenderer renderer;
   private static Image[] fontImages = new Image[]{null, null};
   private static byte state = 0;
   // шрифт для строк после первой при переносе текста
   private static int fontID = -1;
   private static byte charSpacing;
   private static byte spaceWidth;
   private static byte lineHeight;
   private static int tokenEnd = 0;
   private static int tokenStart = 0;
   private static Random random;
   private static String opponentLabel;
   private static byte stepIndex = -1;
   private static boolean resumePending;
   private static boolean fromGameMenu;
   private static byte tablePhase;
   private static byte lastDrawn = -1;
   private static byte returnState;
   private static byte savedTablePhase;
   private static int repaintFlags;
   private static int drawnFlags;
   private static int savedRepaintFlags;
   private static int delayTimer;
   private static int pendingDelay;
   private static int elapsedTicks;
   private static int idleEffectTimer = -1;
   private static int bubbleMode;
   private static int dealTimer;
   private static byte cardsDealt;
   private static boolean opponentCalled;
   private static boolean choiceMade;
   private static byte firstToAct;
   private static byte actingSide;
   private static boolean firstActionDone;
   private static boolean cancelled2;
   private static int bet;
   private static int shownPot;
   private static int animCounter;
   private static byte animStage;
   private static int countingChips;
   private static int countingOpponentChips;
   private static int countingPot;
   private static byte stagesLeft;
   private static byte prevStagesLeft;
   private static byte newStagesLeft;
   private static int opponentChips;
   private static int opponentRebuys;
   private static int opponentInPot;
   private static int pendingOpponentBet;
   private static int opponentScore;
   private static int opponentTopUps;
   private static int[] opponentCards;
   private static int[] opponentShown = new int[11];
   private static int[] opponentFaceUp = new int[11];
   private static byte topUpFlags;
   private static boolean stageChanged;
   private static boolean roundOver;
   private static int chips;
   private static int playerInPot;
   private static int pendingPlayerBet;
   private static int playerScore;
   private static int playerTopUps;
   private static int[] playerCards;
   private static int[] playerShown = new int[11];
   private static int[] playerFaceUp = new int[11];
   private static byte lastSelectedOption;
   private static byte selectedOption;
   private static int cellWidth;
   private static boolean pendingRedraw;
   private static Menu stageSprite;
   private static Menu animation;
   private static String lastBubbleText = "";
   public static boolean debugEnabled = false;
   private static String statusText;
   private static Menu characterSprite;
   private static boolean spriteChanged;
   private static byte stageFrame = -1;
   private static byte effectType;
   private static int delayTicks;
   private static int effectTimer;
   private static String[] queuedMessages = new String[3];
   private static int[] messagePositions = new int[3];
   private static boolean forceRedraw;
   private static int rankIndex = -1;
   private static String[] choiceLabels = new String[3];
   private static byte choiceLabelCount;
   private static int[][] levelData;
   private static int gameType;
   private static int levelIndex;
   private static boolean newBestScore;
   private static boolean nextLevelUnlocked;
   private static boolean blackjackUnlocked;
   private static boolean videoPokerUnlocked;
   private static byte freePlay;
   private static byte levelCount;
   private static byte[] levelWins = new byte[9];
   private static int[][] bestScores = new int[8][3];
   private static int[][] recordedScores = new int[8][3];
   private static int markerPosition;
   private static int markerDirection = 1;
   private static int markerX;
   private static int markerY;
   private static boolean animating;
   private static boolean markerVisible;
   private static String selectedButtonText;
   private static int selectedButtonSlot = -1;
   private static int selectedButtonId = -1;
   private static boolean dealSoundPlayed;
   private static long timerStart = -1L;
   private static boolean hasStarted;
   private static int resultCode = -1;
   private static int loadingCardsShown = -1;
   private static int goalStep;
   private static boolean wildDeuces;
   public static boolean redrawPending;
   private static String unlockMessage;
   private static byte[] deck = new byte[52];	//Все карты
   private static int cardsRemaining;		//Сколько карт осталось в колоде
   private static byte lowRank;
   private static byte highRank;
   private static byte[] rankCounts = new byte[13]; // число карт каждого достоинства
   private static byte[] suitCounts = new byte[4]; // число карт каждой масти
   private static boolean strategyChosen;
   private static int decideMode;
   private static int foldChance;
   private static int stakeLimit;
   private static int raiseLimit;
   private static int actionCount;
   private static byte currentLevel = 1;
   private static byte prevCursor;
   private static byte loadingStep;
   private static int infoPage = -1;
   private static boolean cancelled;
   private static byte textScroll;
   private static boolean textFits;
   private static String helpText;
   private static String[] gameTypeLabels = new String[3];
   private static int unlockedGameTypes;
   private static Image stripeImage;
   private static int stripeImageId = -1;
   private static Menu menu;
   private static int[][] cellMarkers;
   private static boolean holdsNeedRedraw = true;
   private static boolean resultShown = false;
   private static int minWaitTimer;
   private static byte opponentCardCount;
   private static byte playerCardCount;
   private static boolean isPush;
   private static boolean doubled;
   private static byte lastBetOption = 1;
   private static byte maxBetOption;
   private byte[] loadingCards = new byte[5];
   private static String[] menuItems = new String[10];
   private static byte[] menuIds = new byte[10];
   private static byte menuCount;
   private static int selectedIndex = 0;
   private static int previousIndex;
   private static int savedMenuIndex = -1;
   private static int action;
   private static byte arrowOffset;
   private static byte slideDirection;
   private static int helpPage;
   private static int drawnHelpPage = -1;
   private static int helpTopLine = -1;
   private static int creditsOffset = -1;
   private static int pauseTimer;
   private static boolean menuRedraw = true;
   private static String versionText;
   private static boolean inGameHelp;
   public int cursorY = 0;
   private static boolean freeView;
   private static int confirmId;
   private static boolean panelPending = true;
   private static boolean isQuickGame;
   private static int cheatStep;// cheat code step counter
   private boolean soundAsked = false;
   private boolean skipFirstClick = true;
   public int ammoCount = 0;
   public boolean isActive = true;
   private boolean gameHelpRequested;
   private static boolean keepRunning = true;
   private static boolean appStarted;
   private static boolean soundEnabled;
   public Image bufferImage;
   public Graphics graphics;
   private static volatile boolean painting;
   private static long animClock;
   private static long frameStartTime;
   private static int frameDelta;
   public static int animTick;
   /**
    * FACE_MONOSPACE, STYLE_BOLD, SIZE_MEDIUM.
    */
   private static Font font = Font.getFont(32, 1, 0);
   private static boolean dirtyScreen;
   private static byte layout;
   private static byte prevMenu;
   public static byte returnMode;
   private static byte inputMode;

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
   private static int fileIndexOf(int resIndex) {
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
      loaderState = 1;
      data = new Object[58];
      states = new byte[58];
      counters = new int[33];
      // The file sizes sum to 58, matching the length of data and states, and must stay in step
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
      if ((states[resIndex] & 1) == 0) {
         states[resIndex] = (byte)(states[resIndex] | 1);
         int si = fileIndexOf(resIndex);
         if ((states[resIndex] & 2) == 0) {
            ++counters[si + 11];
         } else {
            --counters[si + 22];
         }

         if (loaderState == 1) {
            loaderState = 2;
         }
      }

   }

   /**
    * The mirror of retain: a loaded resource is queued for freeing, and an unloaded one drops its
    * pending load. Nothing actually changes until loadResources runs.
    */
   public static void release(int resIndex) {
      if ((states[resIndex] & 1) != 0) {
         states[resIndex] = (byte)(states[resIndex] & -2);
         int si = fileIndexOf(resIndex);
         if ((states[resIndex] & 2) != 0) {
            ++counters[si + 22];
         } else {
            --counters[si + 11];
         }

         if (loaderState == 1) {
            loaderState = 2;
         }
      }

   }

   /**
    * Frees memory before reading anything new. In both passes, resIndex visits some resources of
    * file varInt while format counts down the ones not visited, and resIndex += format then lands
    * on the next file's first resource.
    */
   public static void loadResources() {
      loaderState = 3;
      int resIndex = 0;

      int varInt;
      int format;
      for(varInt = 0; varInt < 11; ++varInt) {
         // Scans only while the file still has resources to free, and stops after the last one
         // rather than at the file end.
         for(format = counters[varInt]; counters[varInt + 22] > 0; --format) {
            // Loaded but not retained.
            if ((states[resIndex] & 3) == 2) {
               data[resIndex] = null;
               states[resIndex] = (byte)(states[resIndex] & -3);
               --counters[varInt + 22];
            }

            ++resIndex;
         }

         resIndex += format;
      }

      loaderState = 4;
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
                  if ((states[resIndex] & 3) != 1) {
                     is.skip(length);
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

                     states[resIndex] = (byte)(states[resIndex] | 4 | 2);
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

      loaderState = 1;
   }

   /**
    * Forgets the playing slot without stopping any player.
    */
   private void resetPlayback() {
      this.currentTrack = -1;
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
         // Does nothing unless soundEnabled is set and kind is non-negative. All failures are
         // swallowed.
         if (soundEnabled && kind >= 0) {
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
               this.currentTrack = kind;
               this.started = true;
            }
         }
      } catch (Exception e) {
      }

   }

   private void stopCurrentTrack() {
      try {
         if (this.currentTrack < 0) {
            return;
         }

         for(int i = 0; i < 8; ++i) {
            if (this.players[i] != null) {
               this.players[this.currentTrack].stop();
            }
         }

         this.currentTrack = -1;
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

      for(int i = 0; i < levelCount; ++i) {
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
      keyRepeatTimer = 0;
      if (state == 0) {
         collected = -1;
      }

      // The queue is full when advancing queueWriteIndex would meet queueReadIndex, so it holds at
      // most 15 events. On overflow, every queued event and the held-key state are dropped
      // together.
      if ((queueWriteIndex + 1 & 15) == queueReadIndex) {
         queueReadIndex = queueWriteIndex;
         keyState = 0;
         heldKeys = 0;
         collected = 0;
         keyRepeatTimer = 0;
      } else {
         // Only masks from 2 to 2^24-1 are queued, so keyToMask's 1 for unknown keys never enters,
         // and bit 31 stays free for the state.
         if (key > 1 && key < 16777216) {
            keyQueue[queueWriteIndex] = state << 31 | key;
            queueWriteIndex = queueWriteIndex + 1 & 15;
         }

      }
   }

   /**
    * Applies queued events to keyState and leaves the previous state in heldKeys.
    */
   public static void updateKeys(boolean noAuto) {
      int keyChanged = 0;
      int blocked = 0;
      int curAuto = 0;
      if (keyState != 0) {
         // While any key is held, keyRepeatTimer grows by frameDelta (at most 127) per call.
         // Reaching 400 fires one auto-repeat and restarts the count.
         keyRepeatTimer += Math.min(frameDelta, 127);
         if (keyRepeatTimer >= 400) {
            keyRepeatTimer = 0;
            curAuto = 1;
         }
      }

      // keyChanged collects the bits flipped during this call.
      while(queueReadIndex != queueWriteIndex && blocked == 0) {
         int curKeyOutcome = keyQueue[queueReadIndex] >>> 31;
         int curKey = keyQueue[queueReadIndex] & Integer.MAX_VALUE;
         // With noAuto set, every event takes the plain path, so the queue drains fully and only
         // the net result shows.
         if ((keyChanged & curKey) != 0 && !noAuto) {
            if (curKeyOutcome == 1) {
               if (((keyState ^ keyChanged) & curKey) == 0) {
                  keyChanged ^= curKey;
               }

               queueReadIndex = queueReadIndex + 1 & 15;
            } else {
               int i;
               for(i = queueReadIndex; i != queueWriteIndex; i = i + 1 & 15) {
                  if (keyQueue[i] == keyQueue[queueReadIndex]) {
                     break;
                  }
               }

               if (i != queueWriteIndex) {
                  queueReadIndex = queueReadIndex + 1 & 15;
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

            queueReadIndex = queueReadIndex + 1 & 15;
         }
      }

      heldKeys = keyState;
      keyState ^= keyChanged;
      if (curAuto != 0) {
         // Makes the previous state the complement of the current one, so every held bit differs
         // from it, as on a fresh press.
         heldKeys = ~keyState;
      }

   }

   /**
    * Leaves keyCode - 48 in collected, which is the digit value for '0' to '9'. Digits 0 to 9 map to
    * bits 1 to 10, and unknown codes give 1.
    */
   public static int keyToMask(int keyCode) {
      collected = keyCode - 48;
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
      // The position lives in the static tokenEnd and tokenStart, so only one string can be split
      // at a time, and callers must zero tokenEnd first. "a||b" yields "a", "", "b", then null. An
      // empty input yields one empty token, and a trailing '|' adds a final empty one.
      if (tokenEnd == 0) {
         tokenStart = 0;
      }

      if (tokenStart == -1) {
         return null;
      } else {
         boolean endlineFound = false;
         char[] arr = input.toCharArray();
         tokenEnd = tokenStart;

         while(tokenEnd < arr.length) {
            if (arr[tokenEnd] == 124) {
               endlineFound = true;
               break;
            }

            ++tokenEnd;
         }

         String s;
         if (endlineFound) {
            if (tokenEnd - tokenStart == 0) {
               s = "";
               tokenStart = tokenEnd + 1;
               ++tokenEnd;
            } else {
               s = input.substring(tokenStart, tokenEnd);
               tokenStart = tokenEnd + 1;
            }
         } else {
            s = input.substring(tokenStart, arr.length);
            // -1 marks the end, in tokenEnd too so that an empty input ends; calls return null
            // until tokenEnd is reset.
            tokenEnd = tokenStart = -1;
         }

         return s;
      }
   }

   private int maxTokenWidth(String input) {
      int margin = 0;
      tokenEnd = 0;

      while(true) {
         String token = this.nextToken(input);
         if (token == null) {
            return margin;
         }

         int tWidth = this.measureText(token);
         if (tWidth > margin) {
            margin = tWidth;
         }
      }
   }

   private int drawTokens(String input, int x, int y, int mode) {
      int cnt = 0;
      tokenEnd = 0;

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
      int maxWidth = this.measureText(text);
      this.drawText(text, x - (maxWidth >> 1), y, option);
      return maxWidth;
   }

   /**
    * Changes the FontRenderer image only when the index changes; every index other than 0 uses
    * fontImages[1].
    */
   private void selectFont(int idx) {
      if (fontID != idx) {
         fontID = idx;
         if (fontID == 0) {
            FontRenderer.setImage(2, fontImages[0]);
         } else {
            FontRenderer.setImage(2, fontImages[1]);
         }

      }
   }

    public void drawText(String text, int x, int y, int font) {
        int j = 0;
        int jj = 0;
        int d = 0;
        selectFont( font );
        byte[] to = text.getBytes();
        for (int i = 0; i < to.length; ++i) {
            // '_' followed by '1' or '2' switches to that font, and anything else switches to font
            // 0. Neither character is drawn.
            if (to[i] == 95) {
                ++i;
                if (i >= to.length) break;
                switch (to[i]) {
                case 49:
                    selectFont(1);
                    break;
                case 50:
                    selectFont(2);
                    break;
                default:
                    selectFont(0);
                    break;
                }
                continue;
            }
            // '|' moves back to x and down by lineHeight.
            if (to[i] == 124) {
                j = 0;
                jj += lineHeight;
                continue;
            }
            // The mask turns a signed byte into an index from 0 to 255.
            byte idx = charGlyphs[to[i] & 255];
            if (idx != 99) { // 99 - символ без изображения (пробел)
                FontRenderer.drawGlyph(2, idx, x + j, y + jj + d, 0, graphics);
                j += FontRenderer.glyphWidth(2, idx) + charSpacing;
            } else {
                // A glyph-less character advances by spaceWidth. drawWrappedText widens this to
                // justify lines.
                j += spaceWidth;
            }
        }
    }

    /**
     * This is the width of the text as one line. '_' and the character after it add no width, and
     * charSpacing is counted after every glyph including the last.
     */
    public int measureText(String text) {
        int j = 0;
        byte[] to = text.getBytes();
        for (int i = 0; i < to.length; ++i) {
            if (to[i] == 95) {
                ++i;
                continue;
            }
            byte idx = charGlyphs[to[i] & 255];
            if (idx != 99) {
                j += FontRenderer.glyphWidth(2, idx) + charSpacing;
            } else {
                j += spaceWidth;
            }
        }
        return j;
    }

    private void setSpacing(int symbols, int cursor, int heigth) {
        charSpacing = (byte)symbols;
        spaceWidth = (byte)cursor;
        lineHeight = (byte)heigth;
    }

    /**
     * The defaults are 0 extra pixels between glyphs, 2-pixel gaps and 7-pixel lines.
     */
    private void resetSpacing() {
        charSpacing = 0;
        spaceWidth = 2;
        lineHeight = 7;
    }

    /**
     * '|' acts as a space and '#' forces a line break. The first maxWrap lines are laid out but
     * not drawn. Drawn lines are justified to width w and move down 9 pixels each. Returns false
     * when the next line would not fit above y + h.
     */
    private boolean drawWrappedText(String text, int xpos, int y, int w, int h, int maxWrap) {
        int x = xpos;
        int y1 = y;
        int x2 = xpos + w;
        int y2 = y + h;
        int i;
        int nwords = 0;
        int[] words = null;
        int j;
        int width = 0;   //width of current line
        int nlines = 0;
        int nlgaps = 0;
        int lfont = 0;
        //Проверка на пустоту строки текста
        if (text.length() == 0) return true;
        byte []to = text.getBytes();
        // This counts an upper bound on the number of words. '#' adds 2 because it can end a word
        // and also adds its own break entry.
        for (i = to.length - 1; i >= 0; --i) //Считаем число слов
            if (to[i] == '|') {
                to[i] = ' ';
                ++nwords; 
            } else if (to[i] == ' ') {
                ++nwords;
            } else if (to[i] == '#') {
                nwords += 2;
            }
        if (to[to.length - 1] != ' ') ++nwords; //Коррекция на окончание текста без пробела
				
        text = new String(to);
        if (nwords == 0) return true;	 //Защита от пустой строки или строки из пробелов
				
        // на каждое слово: начало, конец, ширина
        words = new int[nwords * 3];
        //Разбиваем строку на слова
        boolean wstart = false;
        int wi = 0;
        nwords = 0;
        for (i = 0; i < to.length; ++i) {
            if ((to[i] == ' ') || (to[i] == '#')) {
                if (wstart) { //Если можем сохранить текущее слово
                    words[wi + 1] = i - 1;
                    wi += 3;
                    nwords++;
                    wstart = false;
                }
                //Если пропуск строки
                if (to[i] == '#') {
                    words[wi] = -1;
                    wi += 3;
                    nwords++;
                }
            } else {
                if (!wstart) {  //Начало слова
                    words[wi] = i;
                    wstart = true;
                }
            }
        }
								
        if (wstart) { //Конец последнего слова
            words[wi + 1] = to.length - 1;
            nwords++;
        }
        for (i = 0; i < nwords; i++) { // measure each word
            int wb = i * 3;
            if (words[wb] != -1) {
                j = words[wb];
                int wwidth = 0;
                while( j <= words[wb + 1] ) {
                    byte idx = charGlyphs[to[j] & 255];
                    // The bound check keeps the skip of the character after '_' from reaching past
                    // the end of the word.
                    if (to[j] == 95) { // '_' и следующий за ним символ не имеют ширины
                        if (j < words[wb + 1] ) j++;
                    } else {
                        if (idx != 99) {
                            wwidth += FontRenderer.glyphWidth(2, idx);
                        }
                    }
                    j++;
                }
                words[wb + 2] = wwidth;
            } else {
                words[wb + 2] = 0;
            }
        }
        String currentLine = "";
        lfont = 0;
        String testLine = null;
        int k = 0;
        width = 0;	

        for (i = 0; i < nwords; i++) { //by words
            int iw= i * 3;
            if (words[iw] == -1) { //Add skip line
                nlgaps++;	//Set word count for empty str (>1)
                // Setting width past w makes the next word overflow, which flushes the current
                // line.
                width = w + 1;
            }
            else {
                // Two pixels are reserved for each gap. Two 40-pixel words with w = 100 fit, since
                // 40 + 4 + 40 = 84.
                if (width + (k + 1) * 2 + words[iw + 2] < w) { //Если не вышли за границу с пробелом
                    width += words[iw + 2];
                    if (k > 0) testLine = currentLine + " " + text.substring(words[iw], words[iw + 1] + 1);
                    else testLine = text.substring(words[iw], words[iw + 1] + 1);
                    currentLine = testLine;
                    k++;
                }
                else {
                    // первые maxWrap строк пропускаются, остальные выводятся
                    if (nlines >= maxWrap) {
                        //Если в текущей строке одно слово и он не вошел в границы
                        if (k == 0) { //if k==0 its 1st word (always pass)
                            resetSpacing();
                            drawText(text.substring(words[iw], words[iw + 1] + 1), xpos, y, lfont);
                        } else {
                            int rdx = 2;
                            // Leftover space is shared among the k - 1 gaps, at least 2 pixels
                            // each. For w = 100, width = 80 and k = 3, each gap gets 10.
                            if (k > 1) rdx = (w - width) / (k - 1); //Разница между границей и строкой
                            if (rdx < 2) rdx = 2;

                            setSpacing(0, rdx , 7);
                            drawText(currentLine, xpos, y, lfont);
                            i--;
                        }
                        // Each '#' after the first adds another empty 9-pixel line.
                        for (; nlgaps > 1; --nlgaps) y +=9;	//Bonus delta line (if more than one skip #)
                        y +=9;
                        if (y + 7 >= y2 ) { //Не вышел ли за границы
                            //Не получается вывести больше строк
                            resetSpacing();
                            return false;
                        }
                    }
                    else i--;
                    nlgaps = 0; //Обнулить перенос строки при выходе за предел
                    width = 0;
                    k = 0;
                    ++nlines;
                    lfont = fontID;
                }
            }
        }

        // The last line is drawn with default spacing and is not justified.
        if (width > 0) { //Если после всех слов осталось одно не выведенное
            resetSpacing();
            drawText(currentLine, xpos, y, lfont);
        }
							
        return true;
    }

    private void loadFonts() {
        // This runs only while gradients[0] is null. Resource 3 stays open until FontRenderer.load
        // has read it.
        if (fontImages[0] == null) {
            retain(3);
            retain(33);
            loadResources();
            fontImages[0] = getImage(33);
            FontRenderer.load(getBytes(3), -1);
            release(33);
            release(3);
            retain(34);
            loadResources();
            fontImages[1] = getImage(34);
            resetSpacing();
        }
    }

    private void resetDeck() {
        cardsRemaining = 52;
        for (int i = cardsRemaining - 1; i >= 0; i--) {
            deck[i] = (byte) i;
        }
    }

    // Вытягивает случайную карту из оставшейся колоды
    private int drawCard() {
        // Drawing needs at least one card left, otherwise the modulo divides by zero. The last
        // remaining card moves into the drawn slot, so the remaining cards always fill deck[0] to
        // deck[cardsRemaining - 1].
        int index = Math.abs(random.nextInt()) % cardsRemaining;
        byte card = deck[index];
        if (index < cardsRemaining - 1) {
            deck[index] = deck[cardsRemaining - 1];
        }
        cardsRemaining--;
        return card;
    }

    // Карта кодируется как масть * 13 + достоинство
    private int rankOf(int card) {
        return card % 13;
    }

    private int suitOf(int card) {
        return card / 13;
    }

    /**
     * This sorts ascending by rank only. It swaps only on strictly greater ranks, so equal ranks
     * keep their order.
     */
    private void sortByRank(int[] hand) {
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            for (int i = 0; i < hand.length - 1; i++) {
                if (rankOf(hand[i]) - rankOf(hand[i + 1]) > 0) {
                    int tmp = hand[i];
                    hand[i] = hand[i + 1];
                    hand[i + 1] = tmp;
                    swapped = true;
                }
            }
        }
    }

    // Оценка руки из 5 карт: категория комбинации * 1000000 плюс старшинство внутри категории
    private int evaluateHand(int[] hand) {
        boolean flush = false;
        boolean straight = true;
        boolean four = false;
        int fourRank = 0;
        boolean three = false;
        int threeRank = 0;
        int pairs = 0;
        int[] pairRanks = {0, 0};
        lowRank = 100;
        highRank = 0;
        for (int i = 0; i < 13; i++) {
            rankCounts[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            suitCounts[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            int rank = rankOf(hand[i]);
            int suit = suitOf(hand[i]);
            rankCounts[rank]++;
            suitCounts[suit]++;
            if (rank < lowRank) {
                lowRank = (byte) rank;
            }
            if (rank > highRank) {
                highRank = (byte) rank;
            }
        }
        int lastRank = -1;
        for (int i = 0; i < 4; i++) {
            if (suitCounts[i] == 5) {
                flush = true;
            }
        }
        for (int rank = 0; rank < 13; rank++) {
            switch (rankCounts[rank]) {
                case 1:
                    // The first single rank starts the run. Any later single that is not next in
                    // line, or any repeated rank, clears straight.
                    if (lastRank == -1 && straight) {
                        lastRank = rank;
                        break;
                    }
                    if (rank == lastRank + 1) {
                        lastRank = rank;
                        break;
                    }
                    straight = false;
                    break;
                case 2:
                    straight = false;
                    pairRanks[pairs] = rank;
                    pairs++;
                    break;
                case 3:
                    straight = false;
                    three = true;
                    threeRank = rank;
                    break;
                case 4:
                    straight = false;
                    four = true;
                    fourRank = rank;
                    break;
                default:
                    break;
            }
        }
        // A straight flush topped by rank 12 outranks everything. Other results add a tie-break to
        // the category.
        if (straight && flush && highRank == 12) {
            return 9000000;
        }
        if (straight && flush) {
            return 8000000 + highRank;
        }
        if (four) {
            return 7000000 + fourRank;
        }
        if (three && pairs == 1) {
            return 6000000 + threeRank;
        }
        if (flush) {
            return 5000000 + encodeHand(hand);
        }
        if (straight) {
            return 4000000 + highRank;
        }
        if (three) {
            return 3000000 + threeRank;
        }
        if (pairs == 2) {
            if (pairRanks[0] > pairRanks[1]) {
                // The higher pair is weighted by 13, so any higher top pair wins. Pairs of ranks 7
                // and 3 give 2000000 + 91 + 3 = 2000094.
                return 2000000 + pairRanks[0] * 13 + pairRanks[1];
            }
            return 2000000 + pairRanks[1] * 13 + pairRanks[0];
        }
        if (pairs == 1) {
            return 1000000 + encodeHandExcluding(hand, pairRanks[0]);
        }
        return 0 + encodeHand(hand);
    }

    // Оценка руки, где карты младшего достоинства (0) считаются джокерами
    private int evaluateWildHand(int[] hand) {
        boolean flush = false;
        boolean straight = true;
        boolean five = false;
        boolean four = false;
        boolean three = false;
        int pairs = 0;
        int[] pairRanks = {0, 0};
        lowRank = 100;
        highRank = 0;
        for (int i = 0; i < 13; i++) {
            rankCounts[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            suitCounts[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            int rank = rankOf(hand[i]);
            int suit = suitOf(hand[i]);
            rankCounts[rank]++;
            if (rank > 0) {
                suitCounts[suit]++;
                if (rank < lowRank) {
                    lowRank = (byte) rank;
                }
                if (rank > highRank) {
                    highRank = (byte) rank;
                }
            }
        }
        int lastRank = -1;
        byte wilds = rankCounts[0];
        int gaps = 0;
        for (int rank = 1; rank < 13; rank++) {
            switch (rankCounts[rank]) {
                case 1:
                    if (lastRank == -1 && straight) {
                        lastRank = rank;
                        break;
                    }
                    if (rank == lastRank + 1) {
                        lastRank = rank;
                        break;
                    }
                    // пропуски в последовательности закрываются джокерами
                    gaps += rank - (lastRank + 1);
                    if (gaps > wilds) {
                        straight = false;
                        break;
                    }
                    lastRank = rank;
                    break;
                case 2:
                    straight = false;
                    pairRanks[pairs] = rank;
                    pairs++;
                    break;
                case 3:
                    straight = false;
                    three = true;
                    break;
                case 4:
                    straight = false;
                    four = true;
                    break;
                default:
                    break;
            }
        }
        for (int i = 0; i < 4; i++) {
            // The hand is a flush when the natural cards of one suit plus the wilds make five.
            if (suitCounts[i] == 5 || suitCounts[i] + wilds == 5) {
                flush = true;
            }
        }
        if (wilds > 0) {
            int groupSize = 1;
            if (four) {
                groupSize = 4;
            } else if (three) {
                groupSize = 3;
            } else if (pairs > 0) {
                groupSize = 2;
            }
            // The wilds join the largest group. Two pairs plus one wild become three of a kind,
            // using up one pair, and the remaining pair makes a full house.
            switch (groupSize + wilds) {
                case 3:
                    three = true;
                    if (pairs > 0) {
                        pairs--;
                    }
                    break;
                case 4:
                    four = true;
                    break;
                case 5:
                    five = true;
                    break;
                default:
                    break;
            }
        }
        if (straight && flush && highRank == 12 && wilds == 0) {
            return 9000000;
        }
        // Four wilds rank below a natural royal flush but above a wild royal flush. A wild royal
        // flush means high card 12 or a run starting at 8.
        if (wilds == 4) {
            return 8750000;
        }
        if (straight && flush && (highRank == 12 || lowRank == 8)) {
            return 8500000;
        }
        if (five) {
            return 8250000;
        }
        if (straight && flush) {
            return 8000000;
        }
        if (four) {
            return 7000000;
        }
        if (three && pairs == 1) {
            return 6000000;
        }
        if (flush) {
            return 5000000;
        }
        if (straight) {
            return 4000000;
        }
        if (three) {
            return 3000000;
        }
        if (pairs == 2) {
            return 2000000;
        }
        return 0;
    }

    // Индекс карты не той масти, если четыре карты одной масти
    private int findOffSuitCard(int[] hand) {
        for (int suit = 0; suit < 4; suit++) {
            if (suitCounts[suit] == 4) {
                for (int i = 0; i < 5; i++) {
                    if (suitOf(hand[i]) != suit) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    // Индексы трёх карт, не входящих в пару
    private int[] findNonPairCards(int[] hand) {
        int[] result = new int[3];
        int pairRank = -1;
        int count = 0;
        for (int rank = 0; rank < 13; rank++) {
            if (rankCounts[rank] == 2) {
                pairRank = rank;
                break;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (rankOf(hand[i]) != pairRank) {
                result[count] = i;
                count++;
            }
        }
        return result;
    }

    // Индексы двух карт, не входящих в тройку
    private int[] findNonTripCards(int[] hand) {
        int[] result = new int[2];
        int tripRank = -1;
        int count = 0;
        for (int rank = 0; rank < 13; rank++) {
            if (rankCounts[rank] == 3) {
                tripRank = rank;
                break;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (rankOf(hand[i]) != tripRank) {
                result[count] = i;
                count++;
            }
        }
        return result;
    }

    // Индекс младшей одиночной карты
    private int findSingleCard(int[] hand) {
        int singleRank = -1;
        for (int rank = 0; rank < 13; rank++) {
            if (rankCounts[rank] == 1) {
                singleRank = rank;
                break;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (rankOf(hand[i]) == singleRank) {
                return i;
            }
        }
        return 0;
    }

    // Индекс карты, мешающей собрать стрит из четырёх подряд идущих
    private int findStraightBreaker(int[] hand) {
        int start = -1;
        int last = -1;
        int run = 0;
        boolean gapUsed = false;
        boolean hasPair = false;
        int discardRank = -1;
        for (int rank = 0; rank < 13; rank++) {
            if (last == -1) {
                if (rankCounts[rank] > 0) {
                    if (rankCounts[rank] > 1) {
                        hasPair = true;
                        discardRank = rank;
                    }
                    start = rank;
                    last = rank;
                    run++;
                }
            } else if (rankCounts[rank] > 0) {
                if (rankCounts[rank] > 1) {
                    hasPair = true;
                    discardRank = rank;
                }
                if (rank == last + 1) {
                    last = rank;
                    run++;
                } else if (run == 1 && !gapUsed) {
                    discardRank = last;
                    gapUsed = true;
                    start = rank;
                    last = rank;
                } else {
                    if (run != 4) {
                        discardRank = -1;
                        break;
                    }
                    discardRank = rank;
                }
            }
        }
        if (discardRank != -1 || (hasPair && run == 4)) {
            // A discard is only chosen for a four-card run that touches neither rank 0 nor rank
            // 12.
            if (run == 4 && start != 0 && last != 12) {
                for (int i = 0; i < 5; i++) {
                    if (rankOf(hand[i]) == discardRank) {
                        return i;
                    }
                }
                return discardRank;
            }
            return -1;
        }
        return discardRank;
    }

    // Индекс карты для сброса при незавершённом стрите у края колоды или с разрывом
    private int findEdgeDiscard(int[] hand) {
        // If ranks 0 to 3 are all present, the first card above them is dropped, or else a
        // duplicate among them.
        if (rankCounts[0] != 0 && rankCounts[1] != 0 && rankCounts[2] != 0 && rankCounts[3] != 0) {
            for (int i = 0; i < 5; i++) {
                if (rankOf(hand[i]) > 3) {
                    return i;
                }
            }
            for (int rank = 0; rank < 4; rank++) {
                if (rankCounts[rank] > 1) {
                    for (int i = 0; i < 5; i++) {
                        if (rankOf(hand[i]) == rank) {
                            return i;
                        }
                    }
                }
            }
        } else if (rankCounts[9] != 0 && rankCounts[10] != 0 && rankCounts[11] != 0 && rankCounts[12] != 0) {
            for (int i = 0; i < 5; i++) {
                if (rankOf(hand[i]) < 9) {
                    return i;
                }
            }
            for (int rank = 9; rank < 13; rank++) {
                if (rankCounts[rank] > 1) {
                    for (int i = 0; i < 5; i++) {
                        if (rankOf(hand[i]) == rank) {
                            return i;
                        }
                    }
                }
            }
        } else {
            int firstRank = -1;
            int gaps = 0;
            int count = 0;
            boolean started = false;
            for (int rank = 0; rank < 13; rank++) {
                if (rankCounts[rank] > 0) {
                    if (!started) {
                        firstRank = rank;
                    }
                    count++;
                    started = true;
                } else if (started) {
                    gaps++;
                    // This gives up once more than one empty rank follows the first rank while
                    // fewer than four ranks have been seen.
                    if (gaps > 1 && count < 4) {
                        return -1;
                    }
                }
            }
            for (int i = 0; i < 5; i++) {
                if (rankOf(hand[i]) == firstRank) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void replaceCard(int[] hand, int index) {
        hand[index] = drawCard();
    }

    private void resetDecision(int round) {
        // Only round 9 clears decideMode, so the mode chosen in decideBet carries over through the
        // other rounds.
        if (round == 9) {
            decideMode = -1;
        }
        strategyChosen = false;
        raiseLimit = 0;
        actionCount = 0;
    }

    // Решение соперника: -1 - пас, 0 - уравнять, иначе размер повышения
    private int decideBet(int[] hand, int handValue, boolean active, int playerIndex, int invested, int toCall) {
        if (toCall < 0) {
            toCall = 0;
        }
        int maxRaises = levelData[levelIndex][17];
        int halfRaises = levelData[levelIndex][17] >> 1;
        if (maxRaises == 0) {
            maxRaises = 1;
        }
        // Both limits are forced to at least 1 so that the modulo operations below never divide by
        // zero.
        if (halfRaises == 0) {
            halfRaises = 1;
        }
        if (!strategyChosen) {
            int category = handValue - handValue % 1000000;
            // This is how far the hand category is from a flush (5). A one-pair hand gives 4 and a
            // royal flush gives 4.
            int distance = Math.abs(category / 1000000 - 5);
            int scale;
            if (handValue < 4000000) {
                scale = 16;
            } else {
                scale = 50;
            }
            // This stays within int because handValue is at most 9000000 and 9000000 * 50 is well
            // below 2^31. For two pairs worth 2000094 with scale 16, 32001504 / 9000000 gives 3,
            // so strength is 4.
            int strength = handValue * scale / 9000000 + 1;
            strategyChosen = true;
            if (decideMode == -1) {
                // Mode 1 is chosen with probability (levelData[levelIndex][15] + distance) / 60.
                // It stays fixed until round 9 resets decideMode to -1.
                decideMode = Math.abs(random.nextInt()) % 60 < levelData[levelIndex][15] + distance ? 1 : 0;
            }
            if (decideMode == 1) {
                if (category < 4000000) {
                    stakeLimit = (strength + halfRaises + Math.abs(random.nextInt()) % halfRaises + distance) * 20;
                    raiseLimit = maxRaises + 1;
                } else {
                    stakeLimit = (strength + halfRaises + Math.abs(random.nextInt()) % halfRaises - distance) * 20;
                    if (stakeLimit < 100) {
                        stakeLimit = 100;
                    }
                    raiseLimit = Math.abs(random.nextInt()) % maxRaises + 1;
                }
            } else {
                // This sets the total the opponent will put in before it stops raising. With
                // strength 4 and halfRaises 2 it is (4 + 2 + 0 or 1) * 20, so 120 or 140.
                stakeLimit = (strength + halfRaises + Math.abs(random.nextInt()) % halfRaises) * 20;
                raiseLimit = halfRaises + 1;
            }
            // The fold chance starts at 60, loses 4 per unit of levelData[levelIndex][16] and 8
            // per hand category, and never drops below 0.
            foldChance = 60 + levelData[levelIndex][16] * -4;
            foldChance -= category / 1000000 * 8;
            if (foldChance < 0) {
                foldChance = 0;
            }
        }
        // This picks a random raise between 10 and maxRaises * 12 - 1. The raise is snapped to a
        // fixed size at the end.
        int amount = Math.abs(random.nextInt()) % (maxRaises * 12);
        if (amount < 10) {
            amount = 10;
        }
        // A call of 100 or more folds with foldChance percent probability, and a call of 50 to 99
        // with half that.
        if (toCall >= 100) {
            if (Math.abs(random.nextInt()) % 100 < foldChance) {
                amount = -1;
            }
        } else if (toCall >= 50) {
            if (Math.abs(random.nextInt()) % 100 < foldChance >> 1) {
                amount = -1;
            }
            if (amount == -1 && toCall < Math.abs(random.nextInt()) % (bet - toCall)) {
                amount = 0;
            }
        }
        if (amount > 0) {
            // With nothing invested yet, a raise may turn into a check. When the check happens,
            // the fold chance doubles for later calls; facing a bet, the raise becomes a fold
            // instead.
            if (invested == 0 && Math.abs(random.nextInt()) % 100 < foldChance) {
                if (toCall == 0) {
                    foldChance *= 2;
                    amount = 0;
                } else {
                    amount = -1;
                }
            } else if (actionCount >= raiseLimit) {
                amount = 0;
            } else if (invested + toCall > stakeLimit) {
                amount = 0;
            }
        }
        actionCount++;
        if (amount > 0) {
            // Once raiseCount is above 1 every raise becomes a call.
            if (opponentTopUps > 1) {
                return 0;
            }
            if (amount < toCall) {
                amount += toCall;
            }
            // The raise is snapped to a fixed size. For amount 30 with toCall 20, 30 is kept and
            // it becomes 25.
            if (amount <= 15) {
                return 10;
            }
            if (amount <= 45) {
                return 25;
            }
            if (amount <= 90) {
                return 50;
            }
            return 100;
        }
        return amount;
    }

    private static final int SCREEN_WIDTH = 130;
    private static final int SCREEN_HEIGHT = 130;

    /**
     * Picks which cards to swap out of a hand and swaps them with replaceCard. Returns how many
     * cards were replaced, 0 meaning the hand is kept. The hand is sorted first, so the indices
     * found below refer to the sorted order.
     */
    private int applyCombo(int[] hand) {
        sortByRank(hand);
        int rankKey = this.evaluateHand(hand);
        // the millions part of the evaluation gives the hand's category
        int suitKey = rankKey - (rankKey % 1000000);

        switch (suitKey) {
            case 0:
            case 1000000: {
                int picked = 0;
                // The three single-card rescues are tried in order, and the first index found
                // wins. Each swaps exactly one card.
                int oDataIndex = this.findOffSuitCard(hand);
                if (oDataIndex != -1) {
                    replaceCard(hand, oDataIndex);
                    return 1;
                }
                int sIndex = this.findStraightBreaker(hand);
                if (sIndex != -1) {
                    replaceCard(hand, sIndex);
                    return 1;
                }

                int kIndex = this.findEdgeDiscard(hand);

                if (kIndex != -1) {
                    replaceCard(hand, kIndex);
                    return 1;
                }

                if (suitKey == 1000000) {
                    // pIndex must hold at least num entries, because up to three cards outside the
                    // pair are swapped.
                    int pIndex[] = this.findNonPairCards(hand);
                    int num = 3;
                    if (decideMode == 1) {
                        num = Math.abs(random.nextInt()) % 3;
                    }
                    int i = 0;
                    while (i < num) {
                        replaceCard(hand, pIndex[i]);
                        i++;
                    }
                    return num;
                }
                // CPU level 0 always tries this. Otherwise levelData column 15 is the chance out
                // of 10 of trying it. Every card whose rank is below 9 is replaced.
                if (decideMode == 0 || Math.abs(random.nextInt()) % 10 < levelData[levelIndex][15]) {
                    for (int i = 0; i < 5; i++) {
                        if (rankOf(hand[i]) < 9) {
                            picked++;
                            replaceCard(hand, i);
                        }
                    }
                }
                return picked;
            }
            case 2000000: {
                // The one card not in the two pairs is swapped.
                int i = this.findSingleCard(hand);
                replaceCard(hand, i);
                return 1;
            }
            case 3000000: {
                // Swaps the two cards that are not part of the triple.
                int pIndex[] = this.findNonTripCards(hand);
                replaceCard(hand, pIndex[0]);
                replaceCard(hand, pIndex[1]);
                return 2;
            }
            default:
                return 0;
        }
    }

    /**
     * Packs the ranks as base-13 digits, first card lowest. For example, ranks 2,0,5 give 2 + 0*13
     * + 5*169 = 847.
     */
    private int encodeHand(int hand[]) {
        int key = 0;
        int level = 1;
        for (int i = 0; i < hand.length; i++) {
            key += rankOf(hand[i]) * level;
            level = level * 13;
        }
        return key;
    }

    /**
     * Packs the other ranks as base-13 digits, then puts nExcept one digit above them so it weighs
     * most. It is added once however often it occurs. For example, ranks 3,7,3,1 with nExcept 3
     * give 7 + 1*13 + 3*169 = 527.
     */
    private int encodeHandExcluding(int hand[], int nExcept) {
        int key = 0;
        int level = 1;
        for (int i = 0; i < hand.length; i++) {
            if (rankOf(hand[i]) != nExcept) {
                key += rankOf(hand[i]) * level;
                level = level * 13;
            }
        }
        key += nExcept * level;
        return key;
    }

    /**
     * keepCards=false also drops the per-level images and the effect renderer. loadResources runs
     * last, so every release above takes effect together.
     */
    private void closePicker(boolean keepCards) {
        releaseResources();
        closeMenu();
        if (!keepCards) {
            unloadLevelArt();
        }
        loadResources();
    }

    private void unusedHook() {
    }

    private void releaseResources() {
    }

    private void unloadLevelArt() {
        if (levelData != null) {
            for (int i = 0; i < levelCount; i++) {
                release(levelData[i][0]);
            }
        }
        // The renderer is disposed before its resources are reloaded, and nulled so later checks
        // see it as gone.
        if (stageSprite != null) {
            stageSprite.dispose();
            stageSprite = null;
            loadResources();
        }
    }

    /**
     * kind is a bit set. Bit 1 builds the level-picker menu, and only if none exists. Bit 2 loads
     * image 29, the background drawn by drawPickerScreen.
     */
    private void showMenu(int kind) {
        if ((kind & 1) != 0 && menu == null) {
            // Resources 13 and 28 must be retained and loaded before the Menu that uses them is
            // built.
            retain(13);
            retain(28);
            loadResources();
            menu = new Menu(13, 28);
            menu.setPosition(64, 50);
            // Action index 2 + (level-1)*3, e.g. level 2 gives 5.
            menu.setAction(2 + (currentLevel - 1) * 3);
            menu.setLoop(false);
            menu.start();
        }
        if ((kind & 2) != 0) {
            retain(29);
            loadResources();
        }
    }

    private void closeMenu() {
        if (menu != null) {
            menu.dispose();
            menu = null;
        }
        // All three picker resources are released whether or not showMenu retained them.
        release(13);
        release(28);
        release(29);
        loadResources();
    }

    private void leavePicker() {
        stopCurrentTrack();
        stopCurrentTrack();
        playTrack(7, true, 1);
        release(40);
        loadResources();
        closePicker(false);
        setLayout(2, 0);
        hideMarker();
    }

    private void returnToPicker() {
        stopCurrentTrack();
        stopCurrentTrack();
        unloadLevelArt();
        releasePage();
        hideMarker();
        // The picker cursor returns to the level just played. inputMode 3 then rebuilds the picker
        // through loadPicker.
        currentLevel = (byte) (levelIndex + 1);
        inputMode = 3;
    }

    /**
     * Runs one setup step per tick, keyed on lastCursor, and draws lastCursor as the progress
     * digit. Step 1 jumps to 2, so the next call runs step 3. Step 6 returns before the increment
     * and hands over to battle mode 8.
     */
    private void loadFreeView() {
        switch (stepIndex) {
            case 1:
                levelIndex = (byte) (currentLevel - 1);
                enterFreeView();
                // The first level always counts as the next one to unlock. Any other level counts
                // only if it is unbeaten and the level before it is beaten.
                boolean showLockScore = true;
                if (levelIndex > 0) {
                    showLockScore = (levelWins[levelIndex] == 0
                            && levelWins[levelIndex - 1] > 0);
                }
                if (levelWins[levelIndex] > 0) {
                    prevStagesLeft = 0;
                } else if (showLockScore) {
                    prevStagesLeft = levelWins[8];
                } else {
                    prevStagesLeft = (byte) levelData[levelIndex][13];
                }
                // A negative delayTimer is never counted down by tick, which only decrements
                // positive values.
                delayTimer = -10;
                // Column 13 was stored minus one at load, and it is compared against here.
                if (prevStagesLeft < levelData[levelIndex][13]) {
                    queueMessage(0, getString(2490407), -1);
                } else {
                    queueMessage(0, getString(2490408), -1);
                }
                stepIndex = 2;
                break;
            case 3:
                loadLevelAssets(levelIndex, 6);
                break;
            case 6:
                stagesLeft = (byte) levelData[levelIndex][13];
                inputMode = 8;
                repaintFlags = 513;
                forceRedraw = true;
                savedRepaintFlags = 0;
                savedTablePhase = 3;
                return;
            default:
                break;
        }
        drawLoadingCards(stepIndex);
        stepIndex++;
    }

    /**
     * Builds the picker one step per call. Step 6 switches to mode 5 and resets loadingStep to 0,
     * and the increment below is skipped so the next run starts at step 0.
     */
    private void loadPicker() {
        animTick = 0;
        switch (loadingStep) {
            case 0:
                drawLoadingCards(0);
                break;
            case 1:
                drawLoadingCards(0);
                releaseBackdrop();
                releaseTableResources();
                hideMarker();
                loadCardArt();
                break;
            case 2:
                drawLoadingCards(1);
                retain(40);
                loadResources();
                break;
            case 3:
                drawLoadingCards(2);
                showMenu(1);
                break;
            case 4:
                drawLoadingCards(3);
                showMenu(2);
                break;
            case 5:
                drawLoadingCards(5);
                unusedHook();
                break;
            case 6:
                isQuickGame = false;
                action = -1;
                inputMode = 5;
                loadingStep = 0;
                arrowOffset = 0;
                drawPickerScreen();
                break;
            default:
                break;
        }
        if (inputMode != 5) {
            loadingStep++;
        }
    }

    private void handleCursorInput() {
        drawHint();
        // keyState & ~heldKeys keeps only keys newly pressed this tick, so holding a key does not
        // repeat.
        if ((keyState & ~heldKeys) != 0) {
            boolean moved = true;
            if ((keyState & ~heldKeys & 0xc0028) != 0) {
                prevCursor = currentLevel;
                currentLevel--;
                // currentLevel is clamped to 1..levelCount. Hitting either end counts as no move,
                // so no sound is played.
                if (currentLevel <= 0) {
                    moved = false;
                    currentLevel = 1;
                }
                if (prevCursor != currentLevel) {
                    // Uses the level after the decrement. Moving from 3 to 2 gives 3 + 2*3 = 9.
                    menu.setAction(3 + currentLevel * 3);
                    inputMode = 5;
                }
            } else if ((keyState & ~heldKeys & 0x300280) != 0) {
                prevCursor = currentLevel;
                currentLevel++;
                if (currentLevel > levelCount) {
                    moved = false;
                    currentLevel = levelCount;
                }
                if (prevCursor != currentLevel) {
                    // Uses the level after the increment. Moving from 2 to 3 gives 1 + 2*3 = 7.
                    menu.setAction(1 + (currentLevel - 1) * 3);
                    inputMode = 5;
                }
            } else if ((keyState & ~heldKeys & 0x408040) != 0) {
                // Selecting is allowed in freeView, on level 1, or when the previous level has a
                // best score. drawHint shows the lock text under the opposite condition.
                if (freeView || currentLevel == 1 || levelWins[currentLevel - 2] > 0) {
                    closeMenu();
                    if (!freeView) {
                        inputMode = 9;
                    } else {
                        stepIndex = 0;
                        inputMode = 7;
                    }
                    cancelled = false;
                    // prevCursor is reused as the cursor of the next menu, so it is reset to 0.
                    prevCursor = 0;
                    hideMarker();
                    return;
                }
            } else if ((keyState & ~heldKeys & 0x10000) != 0) {
                inputMode = 6;
                drawLoadingCards(0);
                return;
            } else {
                moved = false;
            }
            if (moved) {
                playTrack(7, true, 1);
            }
        } else {
            drawPickerPanel(currentLevel - 1);
        }
    }

    private void animatePicker() {
        menu.update(false);
        Menu.drawAll(null);
        if (menu.isFinished()) {
            inputMode = 4;
        }
        drawPickerScreen();
    }

    /**
     * Loads the chosen level's assets one step per call. loadingStep 0 only advances. After step 5
     * it enters mode 10.
     */
    private void loadLevelDetails() {
        levelIndex = (byte) (currentLevel - 1);
        switch (loadingStep) {
            case 1:
                setPage(levelData[levelIndex][19]);
                break;
            case 2:
                loadLevelAssets(levelIndex, 4);
                break;
            case 3:
                loadLevelAssets(levelIndex, 1);
                break;
            case 4:
                loadLevelAssets(levelIndex, 2);
                // Offset by SCREEN_WIDTH minus the image width, matching drawLevelDetails, which
                // draws the image right-aligned.
                stageSprite.setPosition(levelData[levelIndex][4]
                        + (SCREEN_WIDTH - getImage(levelData[levelIndex][0]).getWidth()), levelData[levelIndex][5]);
                break;
            default:
                break;
        }
        loadingStep++;
        if (loadingStep <= 5) {
            drawLoadingCards(loadingStep - 1);
            return;
        }
        loadingStep = 0;
        // An unbeaten level opens on message 0. A beaten one opens on message 2.
        if (levelWins[levelIndex] == 0) {
            infoPage = 0;
        } else {
            infoPage = 2;
        }
        inputMode = 10;
        drawLevelDetails();
        drawDetailsText();
        playTrack(3, true, 1);
    }

    private void handleDetailsInput() {
        if ((keyState & ~heldKeys) != 0) {
            // Scroll keys are consumed by handleRepeatKeys and only redraw. Any other new key
            // pages forward: 0 goes to 1, and 1 or 2 goes to the result menu.
            if (!handleRepeatKeys()) {
                if ((keyState & ~heldKeys & 0x10000) != 0) {
                    returnToPicker();
                    return;
                }
                switch (infoPage) {
                    case 0:
                        infoPage = 1;
                        break;
                    case 1:
                    case 2:
                        inputMode = 11;
                        return;
                    default:
                        break;
                }
            }
            drawLevelDetails();
            drawDetailsText();
        }
    }

    private void buildGameTypeMenu() {
        // unlockedGameTypes counts the selectable entries, from 1 to 3. Locked entries show string
        // 2490423. The cursor wraps only within the first unlockedGameTypes entries.
        boolean hasTitleCard = (levelWins[0] > 0);
        // Checks the level at index levelCount/2, e.g. index 4 when there are 8 levels.
        boolean hasComplete = (levelWins[levelCount >> 1] > 0);
        helpText = getString(2490443);
        infoPage = 2;
        gameTypeLabels[0] = getString(2490420);
        unlockedGameTypes = 1;
        if (hasTitleCard) {
            gameTypeLabels[1] = getString(2490421);
            unlockedGameTypes++;
        } else {
            gameTypeLabels[1] = getString(2490423);
        }
        if (hasComplete) {
            gameTypeLabels[2] = getString(2490422);
            unlockedGameTypes++;
        } else {
            gameTypeLabels[2] = getString(2490423);
        }
        drawLevelDetails();
        drawChoiceMenu();
        inputMode = 12;
    }

    private void handleGameTypeInput() {
        if ((keyState & ~heldKeys) != 0) {
            if ((keyState & ~heldKeys & 0x10000) != 0) {
                returnToPicker();
                return;
            } else if ((keyState & ~heldKeys & 0x300280) != 0) {
                prevCursor = (byte) ((prevCursor + 1) % unlockedGameTypes);
            } else if ((keyState & ~heldKeys & 0xc0028) != 0) {
                // Adding unlockedGameTypes-1 steps back without a negative remainder. With 3
                // entries, 0 becomes 2.
                prevCursor = (byte) ((prevCursor + (unlockedGameTypes - 1)) % unlockedGameTypes);
            } else if ((keyState & ~heldKeys & 0x408040) != 0) {
                stopCurrentTrack();
                stopCurrentTrack();
                // The chosen entry index becomes gameType. The cards stay loaded for the
                // next screen.
                gameType = prevCursor;
                closePicker(true);
                setLayout(3, 0);

                return;
            }
        }
        drawChoiceMenu();
    }

    /**
     * textScroll is the text scroll offset. It never drops below 0, and it only grows while
     * textFits is false. Any non-scroll key resets it to 0. Returns true when a scroll key
     * was handled.
     */
    private boolean handleRepeatKeys() {
        boolean changed = false;
        if ((keyState & ~heldKeys & 0xc0028) != 0) {
            changed = true;
            if (textScroll > 0) {
                textScroll--;
            }
        } else if ((keyState & ~heldKeys & 0x300280) != 0) {
            changed = true;
            if (!textFits) {
                textScroll++;
            }
        }
        if (!changed) {
            textScroll = 0;
        }
        return changed;
    }

    private void drawPickerPanel(int level) {
        // arrowOffset climbs for 5 steps of animTick>>2 and falls for 5. Shifted right by 2 it
        // makes the arrows bob.
        if (((animTick >> 2) % 10) < 5) {
            arrowOffset++;
        } else {
            arrowOffset--;
        }
        // Bottom panel is 28 px tall, or 35 px in freeView, to fit the extra title line. With 28 it
        // spans y 102..130 and text starts at 109.
        int panelHeight = 28;
        if (freeView) {
            panelHeight = panelHeight + 7;
        }
        graphics.setColor(0x1928CF);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.fillRect(0, 0, SCREEN_WIDTH, 2);
        graphics.fillRect(0, 0, 2, SCREEN_HEIGHT);
        graphics.fillRect(SCREEN_WIDTH - 2, 0, 2, SCREEN_HEIGHT);
        graphics.fillRect(0, SCREEN_HEIGHT - panelHeight, SCREEN_WIDTH, panelHeight);
        graphics.setColor(0x262857);
        graphics.fillRect(2, SCREEN_HEIGHT - panelHeight + 2, SCREEN_WIDTH - 4, panelHeight - 4);
        // Arrows show only where there is a neighbour: left past the first level, right before the
        // last.
        if (level > 0) {
            FontRenderer.drawGlyph(1, 4, 4 + (arrowOffset >> 2),
                    SCREEN_HEIGHT - (panelHeight >> 1) - (FontRenderer.glyphHeight(1, 4) >> 1),
                    0, graphics);
        }
        if (level < (levelCount - 1)) {
            FontRenderer.drawGlyph(1, 3,
                    SCREEN_WIDTH - FontRenderer.glyphWidth(1, 3) - 4 - (arrowOffset >> 2),
                    SCREEN_HEIGHT - (panelHeight >> 1) - (FontRenderer.glyphHeight(1, 4) >> 1),
                    0, graphics);
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (freeView) {
            drawTokens("_1" + getString(2490419) + "|_0"
                    + getString(2490417) + " : "
                    + getString(levelData[level][21]) + "|" + getString(2490418) + " : "
                    + getString(levelData[level][22]), SCREEN_WIDTH >> 1, (SCREEN_HEIGHT - panelHeight + 7),
                    0);
        } else {
            drawTokens(getString(2490417) + " : " + getString(levelData[level][21]) + "|"
                    + getString(2490418) + " : "
                    + getString(levelData[level][22]), SCREEN_WIDTH >> 1, (SCREEN_HEIGHT - panelHeight + 7),
                    0);
        }

        drawIcons(8, 10);
    }

    private void drawPickerScreen() {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(0xDEDEDE);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.drawImage(getImage(29), 0, 0,
                Graphics.LEFT | Graphics.TOP);
        Menu.drawAll(graphics);
        drawPickerPanel(currentLevel - 1);
    }

    private void drawHint() {
        if (!freeView && currentLevel != 1 && levelWins[currentLevel - 2] <= 0) {
            int halfText = measureText(getString(2490424));
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(0);
            // Black box 1 px larger than the white box inside it. Both are centred and as wide as
            // twice halfText.
            graphics.fillRoundRect(((SCREEN_WIDTH >> 1) - halfText - 1), 54, ((halfText << 1) + 2),
                    23, 6, 6);

            graphics.setColor(0xffffff);
            graphics.fillRoundRect(((SCREEN_WIDTH >> 1) - halfText), 55, ((halfText << 1)), 21, 5,
                    5);

            // Switches text style every half of a 660-unit animClock period.
            if (animClock % 660L < 330L) {
                drawCentered(getString(2490424), (SCREEN_WIDTH >> 1), 62,
                        0);
            } else {
                drawCentered(getString(2490424), (SCREEN_WIDTH >> 1), 62,
                        1);
            }

        }
    }

    private void drawLevelDetails() {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        Image image = getImage(levelData[currentLevel - 1][0]);

        // Right-aligned, so the left 33 px column stays free for the text centred on x=33.
        graphics.drawImage(image, (SCREEN_WIDTH - image.getWidth()),
                0, Graphics.LEFT | Graphics.TOP);

        stageSprite.draw(0, graphics);
        int ty = 2;
        drawCentered("_1" + getString(levelData[currentLevel - 1][21]),
                33, ty, 0);
        ty += 9;
        drawCentered("_1" + levelData[currentLevel - 1][14] + " " + getString(2490428),
                33, (ty), 0);
        ty += 9;
        drawCentered("_1" + getString(2490429),
                33, (2 + ty), 0);
        ty += 9;
        // Starts two icon widths left of 33, so the four icons are centred there. The first
        // levelData[..][18] icons are filled.
        int width = FontRenderer.glyphWidth(1, 6) << 1;

        for (int i = 0; i < 4; i++) {
            int id;
            if (i < levelData[currentLevel - 1][18]) {
                id = 6;
            } else {
                id = 7;
            }
            FontRenderer.drawGlyph(1, id, 33 - width + i * FontRenderer.glyphWidth(1, 6), ty, 0, graphics);
        }
        ty += 18;
        drawText("_1" + getString(2490430), spaceWidth, (ty), 0);
        // The widest of the three labels sets the value column, so the values line up.
        int langWidth = 0;
        ty += 9;
        for (int i = 0; i < 3; i++) {
            int langWidth2 = measureText(getString(2490425 + i) + " : ");
            if (langWidth < langWidth2) {
                langWidth = langWidth2;
            }
        }

        for (int i = 0; i < 3; i++) {
            drawText("_1" + getString(2490425 + i) + " : ",
                    spaceWidth, ty, 0);
            drawText("_1" + bestScores[currentLevel - 1][i] + "$",
                    (langWidth + (spaceWidth)), ty, 0);

            ty += 9;

        }
    }

    private void drawDetailsText() {
        int msg = 0;
        switch (infoPage) {
            case 0:
                msg = levelData[currentLevel - 1][23];
                break;
            case 1:
                msg = levelData[currentLevel - 1][24];
                break;
            case 2:
                msg = levelData[currentLevel - 1][27];
                break;
            default:
                break;
        }
        int panelTop = 88;
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        fillPageStripes(0, panelTop, SCREEN_WIDTH, SCREEN_HEIGHT - panelTop);
        drawTextBox(getString(msg), panelTop, SCREEN_WIDTH, SCREEN_HEIGHT - panelTop, 0);
        resetSpacing();
        drawIcons(14, 10);
    }

    private void drawChoiceMenu() {
        int maxW = 0;
        int by = 0;
        int ty = 87;
        // The stripe background is cleared only while still in mode 11, that is on the first draw
        // from buildGameTypeMenu. Later redraws paint over it.
        if (inputMode == 11) {
            fillPageStripes(0, (ty - 2), SCREEN_WIDTH,
                    (SCREEN_HEIGHT - (ty - 2)));
        }

        drawCentered(helpText, (SCREEN_WIDTH >> 1), ty, 0);
        ty += 9;
        for (int i = 0; i < 3; i++) {
            String string = gameTypeLabels[i];
            if (prevCursor == i) {
                if (animClock % 660L < 330L) {

                    string = "_1" + gameTypeLabels[i];
                }
                by = ty;
            }
            int width = drawCentered(string, (SCREEN_WIDTH >> 1), ty, 0);
            if (width > maxW) {
                maxW = width;
            }
            ty += 9;
        }
        // The marker goes at the left edge of the widest entry, on the highlighted row.
        setMarker(((SCREEN_WIDTH >> 1) - (maxW >> 1)), by, false);
        showMarker();
        drawIcons(8, 10);
    }

    /**
     * Resource 54 starts with a count byte. Then each card has a fixed 41-byte record of 4-byte
     * ints and unsigned bytes, in the order read below. Column 3 is never read and stays 0.
     */
    private void loadLevelData() {
        levelData = null;

        retain(54);
        loadResources();
        byte[] datas = getBytes(54);
        int offset = 0;
        levelCount = datas[offset++];
        levelData = new int[levelCount][29];
        for (int i = 0; i < levelCount; i++) {
            levelData[i][0] = readInt(datas, offset);
            offset += 4;
            levelData[i][1] = readInt(datas, offset);
            offset += 4;
            levelData[i][2] = readInt(datas, offset);
            offset += 4;
            levelData[i][4] = datas[offset++] & 0xff;
            levelData[i][5] = datas[offset++] & 0xff;
            levelData[i][6] = readInt(datas, offset);
            offset += 4;
            levelData[i][7] = readInt(datas, offset);
            offset += 4;
            levelData[i][8] = datas[offset++] & 0xff;
            levelData[i][9] = datas[offset++] & 0xff;
            levelData[i][10] = datas[offset++] & 0xff;
            levelData[i][11] = datas[offset++] & 0xff;
            levelData[i][12] = datas[offset++] & 0xff;
            levelData[i][13] = datas[offset++] & 0xff;
            levelData[i][13] = levelData[i][13] - 1;
            levelData[i][14] = datas[offset++] & 0xff;
            levelData[i][15] = datas[offset++] & 0xff;
            levelData[i][16] = datas[offset++] & 0xff;
            levelData[i][17] = datas[offset++] & 0xff;
            levelData[i][18] = datas[offset++] & 0xff;
            levelData[i][19] = readInt(datas, offset);
            offset += 4;
            levelData[i][20] = readInt(datas, offset);
            offset += 4;
            // Text ids for columns 21..27 start 4 apart. Card 1, for example, gets 2621441 and
            // 2621445 for columns 21 and 22.
            levelData[i][21] = 2621440 + i;
            levelData[i][22] = 2621444 + i;

            levelData[i][23] = 2621448 + i;
            levelData[i][24] = 2621452 + i;
            levelData[i][25] = 2621456 + i;
            levelData[i][26] = 2621460 + i;
            levelData[i][27] = 2621464 + i;
        }

        release(54);

        loadMarkerTable();
        if (hasSave(3)) {
            // levelWins holds one beaten flag per level at 0..7. Index 8 is read as a starting
            // value for a level about to unlock.
            levelWins = readRecord(3);

        } else {
            for (int i = 0; i < 8; i++) {
                levelWins[i] = 0;
            }
            levelWins[8] = (byte) levelData[0][13];
        }

        // Resource 2 is 8 levels x 3 entries of interleaved best and saved ints, 8 bytes per entry
        // and 192 bytes in all. These fixed-size tables assume at most 8 levels.
        if (hasSave(2)) {
            byte[] buf = readRecord(2);
            int ot = 0;
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 3; j++) {
                    bestScores[i][j] = readInt(buf, ot);
                    ot += 4;
                    recordedScores[i][j] = readInt(buf, ot);
                    ot += 4;
                }

            }
        } else {
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 3; j++) {
                    bestScores[i][j] = 0;
                    recordedScores[i][j] = 0;
                }
            }
        }

    }

    private void loadMarkerTable() {
        retain(55);
        loadResources();
        byte[] datas = getBytes(55);
        cellMarkers = new int[levelCount][5];
        for (int i = 0; i < levelCount; i++) {
            for (int j = 0; j < 5; j++) {
                // Five unsigned bytes per card, row by row.
                cellMarkers[i][j] = datas[i * 5 + j] & 0xff;
            }
        }
        release(55);
        loadResources();
    }

    private void tick() {
        // Both timers count down by frameDelta and stop at 0. Only positive values are touched, so
        // negative values stay as set.
        if (delayTimer > 0) {
            delayTimer -= frameDelta;
            if (delayTimer < 0) {
                delayTimer = 0;
            }
        }
        if (minWaitTimer > 0) {
            minWaitTimer -= frameDelta;
            if (minWaitTimer < 0) {
                minWaitTimer = 0;
            }
        }
        switch (inputMode) {
            case 0:
                newGame();
                break;
            case 1:
                loadGame();
                break;
            case 2:
                drawLoadingCards(0);
                inputMode = 13;
                break;
            case 3:
                loadPicker();
                break;
            case 4:
                handleCursorInput();
                break;
            case 5:
                animatePicker();
                break;
            case 6:
                leavePicker();
                break;
            case 7:
                loadFreeView();
                break;
            case 8:
                updateFreeView();
                drawDirty();
                break;
            case 9:
                loadLevelDetails();
                break;
            case 10:
                handleDetailsInput();
                break;
            case 11:
                buildGameTypeMenu();
                break;
            case 12:
                handleGameTypeInput();
                break;
            case 13:
                advanceLoadState();
                break;
            case 14:
                updateTable();
                break;
            case 15:
                showGameOver();
                break;
            case 16:
                // Waits for a new key press after minWaitTimer has run out. The key state is
                // cleared so that press does not reach the next screen.
                if ((keyState & ~heldKeys) != 0 && minWaitTimer <= 0) {
                    queueReadIndex = queueWriteIndex;
                    keyState = 0;
                    heldKeys = 0;
                    collected = 0;
                    keyRepeatTimer = 0;
                    setLayout(2, 0);
                }
                break;
            case 17:
                updateVictory();
                break;
            case 18:
                updatePlayOnMenu();
                break;
            default:
                break;
        }
    }

    private static final int DEAL_TIME = 2500;

    /**
     * Draws each part whose bit is set in repaintFlags: 1 scene, 2 and 4 icon row (5 or cardsDealt
     * icons), 16 options, 64 status bar, 128 bet choices, 1024 choice labels, 8 icon rows, 4096
     * icons. Later draws cover earlier ones. For example 69 = 1+4+64 and 705 = 1+64+128+512.
     */
    private void drawDirty() {
        if ((repaintFlags & 1) != 0 || redrawPending) {
            drawScene();
        }
        if ((repaintFlags & 2) != 0) {
            drawCardRow(playerCards, playerShown, playerFaceUp, 70, 5);
        }
        if ((repaintFlags & 4) != 0) {
            drawCardRow(playerCards, playerShown, playerFaceUp, 70, cardsDealt);
        }
        if ((repaintFlags & 16) != 0) {
            drawOptions();
        }
        if ((repaintFlags & 64) != 0) {
            drawStatusBar();
        }
        if ((repaintFlags & 128) != 0) {
            drawBetChoices();
        }
        if ((repaintFlags & 1024) != 0) {
            // Choice labels are clipped to 130x130 and centred on x 65. There is one row per
            // choiceLabelCount, 9 apart from y 79 (79, 88, 97).
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            int textY = 79;
            for (int i = 0; i < choiceLabelCount; i++) {
                if (choiceLabels[i] != null) {
                    drawCentered(choiceLabels[i], 65, textY, 0);
                }
                textY += 9;
            }
        }
        if ((repaintFlags & 8) != 0) {
            drawCardRows();
        }
        if ((repaintFlags & 4096) != 0) {
            drawIcons(-1, 10);
        }
        if (layout != 2 && dirtyScreen) {
            drawQueuedMessages();
        }
        if (tablePhase == 15 && resultShown) {
            drawStatusText();
        }
        // Keeps the set of bits just drawn. Code elsewhere zeroes frameDelta to clear this record.
        drawnFlags = repaintFlags;
    }

    /**
     * Copies opponentFaceUp into opponentShown, then playerFaceUp into playerShown, one slot per
     * call, returning after each copy so changes show one per frame. Once the first five slots of
     * both pairs match, it records the current state in savedTablePhase and moves to returnState.
     */
    private void checkRowsChanged() {
        // The scene bit is cleared so only the rows redraw while syncing.
        repaintFlags &= ~1;
        for (int i = 0; i < 5; i++) {
            if (opponentShown[i] != opponentFaceUp[i]) {
                drawnFlags = 0;
                opponentShown[i] = opponentFaceUp[i];
                return;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (playerShown[i] != playerFaceUp[i]) {
                drawnFlags = 0;
                playerShown[i] = playerFaceUp[i];
                return;
            }
        }
        savedTablePhase = tablePhase;
        tablePhase = returnState;
    }

    private void updatePokerDeal() {
        // While delayTimer is non-zero, only the intro track starts, once per intro through
        // dealSoundPlayed.
        if (delayTimer == 0) {
            clearQueuedMessages();
            // dealTimer equals 300 only right after a reset, i.e. the frame one more card was
            // revealed.
            if (dealTimer == 300) {
                forceRedraw = true;
            }
            // dealTimer counts down by frameDelta. Each time it runs out one more card is
            // revealed, up to 5, and the timer restarts at 300.
            if (dealTimer <= 0) {
                if (cardsDealt < 5) {
                    cardsDealt = (byte) (cardsDealt + 1);
                    dealTimer = 300;
                }
            } else {
                dealTimer = dealTimer - frameDelta;
            }
            if (pendingRedraw) {
                forceRedraw = true;
                pendingRedraw = false;
            }
            // The stage ends only when all of the first five playerShown match playerFaceUp.
            for (int i = 0; i < 5; i++) {
                if (playerShown[i] != playerFaceUp[i]) {
                    return;
                }
            }
            opponentScore = evaluateHand(opponentCards);
            // Below 1000000 and above 3000000 start different effects. Values in between start
            // neither.
            if (opponentScore < 1000000) {
                queueEffect(2, 2500, false);
            }
            if (opponentScore > 3000000) {
                queueEffect(1, 2000, false);
            }
            savedTablePhase = tablePhase;
            tablePhase = returnState;
        } else {
            animation.update(false);
            if (!dealSoundPlayed) {
                playTrack(1, true, 4);
                dealSoundPlayed = true;
            }
        }
    }

    private void startPokerHand() {
        // In demo mode opponentChips is refilled every round, so the top-up below never applies to
        // it.
        if (freePlay == 1) {
            opponentChips = 1000000;
        }
        // Both sides need at least 10 for the ante taken further down. A short side is topped up,
        // and the round restarts through state 0, going to returnState 8 after 1500.
        if (opponentChips < 10 || chips < 10) {
            topUpFlags = 0;
            if (opponentChips < 10) {
                topUpFlags = (byte) (topUpFlags | 4 | 2);
                opponentTopUps++;
                // opponentTopUps rises first so the amount and the message agree. With
                // opponentRebuys 0 and goalStep 0, the first top-up gives 150, the next 200.
                opponentChips = opponentChips + (100 + (opponentRebuys + opponentTopUps) * 50) + goalStep;
                queueMessage(0, getString(2490491) + "$" + (100 + ((opponentRebuys + opponentTopUps) * 50) + goalStep) + ".", -1);
            }
            if (chips < 10) {
                topUpFlags = (byte) (topUpFlags | 4 | 1);
                playerTopUps++;
                chips += 300;
                queueMessage(0, getString(2490509), -1);
            }
            repaintFlags = 69;
            drawnFlags = 0;
            delayTimer = 1500;
            returnState = 8;
            tablePhase = 0;
            return;
        }
        // Flags set by a top-up carry bit 4. They survive the next successful start with bit 4
        // cleared and are wiped on the start after that.
        if ((topUpFlags & 4) == 0) {
            topUpFlags = 0;
        }
        topUpFlags &= ~4;
        if (dealSoundPlayed) {
            dealSoundPlayed = false;
        }
        countingPot = 0;
        countingChips = 0;
        countingOpponentChips = 0;
        animStage = 0;
        bet = 20;
        newStagesLeft = stagesLeft;
        // Each side antes 10. opponentInPot and playerInPot both start at 10, matching those antes.
        opponentChips -= 10;
        opponentInPot = 10;
        pendingOpponentBet = -1;
        chips -= 10;
        playerInPot = 10;
        roundOver = false;
        hasStarted = false;
        setCellWidth(11);
        resetDeck();
        clearQueuedMessages();
        // Cards go to the two hands alternately, five each. Only slots 0..4 of the 11-slot arrays
        // are used here.
        for (int i = 0; i < 5; i++) {
            opponentCards[i] = drawCard();
            playerCards[i] = drawCard();
        }
        // firstToAct alternates between 1 and 2 every round, and actingSide follows it, so the
        // branch of updateBetting that acts first alternates.
        if (firstToAct == 2) {
            firstToAct = 1;
            actingSide = 1;
        } else {
            firstToAct = 2;
            actingSide = 2;
        }
        opponentCalled = false;
        choiceMade = false;
        turnCardsUp(1);
        queueEffect(0, 0, true);
        queueMessage(0, getString(2490480), -1);
        repaintFlags = 69;
        drawnFlags = 0;
        // State 4 runs for DEAL_TIME and then hands over to returnState 9.
        delayTimer = DEAL_TIME;
        delayTicks = 250;
        dealTimer = 300;
        cardsDealt = 0;
        tablePhase = 4;
        returnState = 9;
        firstActionDone = false;
    }

    private void updateBetting() {
        repaintFlags = 705;
        if (!choiceMade) {
            if (actingSide == 1) {
                if (opponentCalled) {
                    // keyState & ~heldKeys keeps only keys that are down now but were not held
                    // before, so each test below reacts once per press, not on every frame the key
                    // stays down.
                    if ((((keyState & (heldKeys ^ (-1))) != 0) || delayTimer == 0)) {
                        delayTimer = 0;
                        choiceMade = true;
                    }
                } else {
                    int result = 0;
                    boolean wasFlagged = firstActionDone;
                    int result2 = -1;
                    // This local shadows the static bet. It holds what this side still owes to
                    // match the other side: opponentInPot minus playerInPot. Both start at 10, so
                    // the first amount owed is 0.
                    int bet = opponentInPot - playerInPot;
                    boolean doubleDown = false;
                    boolean surrender = false;
                    showMarker();
                    if (pendingPlayerBet == 0) {
                        if ((((keyState & (heldKeys ^ (-1))) & 0x80020) != 0)) {
                            if (selectedOption == 1) {
                                selectedOption = 6;
                            } else {
                                selectedOption = (byte) (selectedOption - 1);
                            }
                        }
                        if ((((keyState & (heldKeys ^ (-1))) & 0x100080) != 0)) {
                            if (selectedOption == 6) {
                                selectedOption = 1;
                            } else {
                                selectedOption = (byte) (selectedOption + 1);
                            }
                        }
                        if ((((keyState & (heldKeys ^ (-1))) & 0x40008) != 0)) {
                            // Options 1..6 form two rows of three. Adding 9 or 3 mod 6 swaps rows
                            // (1↔4, 2↔5, 3↔6), and a result of 0 stands for option 6.
                            selectedOption = (byte) ((selectedOption + 9) % 6);
                            if (selectedOption == 0) {
                                selectedOption = 6;
                            }
                        }
                        if ((((keyState & (heldKeys ^ (-1))) & 0x200200) != 0)) {
                            // Same row swap as above, since +3 and +9 are equal mod 6.
                            selectedOption = (byte) ((selectedOption + 3) % 6);
                            if (selectedOption == 0) {
                                selectedOption = 6;
                            }
                        }
                        if ((((keyState & (heldKeys ^ (-1))) & 0x400040) != 0)) {
                            switch (selectedOption) {
                                case 1:
                                    doubleDown = true;
                                    break;
                                case 2:
                                    surrender = true;
                                    break;
                                case 3:
                                    result2 = 10;
                                    break;
                                case 4:
                                    result2 = 25;
                                    break;
                                case 5:
                                    result2 = 50;
                                    break;
                                case 6:
                                    result2 = 100;
                                    break;
                            }
                        }
                        if ((((keyState & (heldKeys ^ (-1))) & 0x400040) != 0)) {
                            drawnFlags &= ~128;
                        }
                        if (doubleDown) {
                            clearQueuedMessages();
                            // When firstToAct is 1 and this side has not acted yet, option 1
                            // hands play to the other side without paying. Otherwise it pays the
                            // amount owed.
                            if (firstToAct == 1 && !firstActionDone) {
                                queueMessage(0, getString(2490503) + getString(2490484), -1);
                                firstActionDone = true;
                                delayTimer = 1000;
                                actingSide = 2;
                                forceRedraw = true;
                            } else {
                                if (!tryPay(1, bet)) {
                                    // An unpaid call is kept as a negative pendingPlayerBet and an
                                    // unpaid raise as a positive one. The else branch below then
                                    // repeats the same payment when this method runs again with
                                    // pendingPlayerBet non-zero.
                                    pendingPlayerBet = -bet;
                                    startWait(1);
                                    return;
                                }
                                if (tablePhase == 10) {
                                    queueMessage(0, getString(2490506), -1);
                                } else {
                                    queueMessage(0, getString(2490507), -1);
                                }
                                delayTimer = 1000;
                                choiceMade = true;
                            }
                            playTrack(7, true, 1);
                        }
                        if (surrender) {
                            foldHand(1);
                        }
                        if (result2 != -1) {
                            if (result2 == 100) {
                                queueEffect(6, 2000, true);
                            }
                            if (!tryPay(1, result2 + bet)) {
                                pendingPlayerBet = result2;
                                startWait(1);
                                return;
                            }
                            result = 1;
                        }
                    } else {
                        // Resuming after startWait(1): a positive pendingPlayerBet repeats the
                        // raise plus the amount owed, otherwise the stored amount owed is paid.
                        // pendingPlayerBet is then cleared so this happens once.
                        if (pendingPlayerBet > 0) {
                            result2 = pendingPlayerBet;
                            tryPay(1, result2 + bet);
                            result = 1;
                        } else {
                            tryPay(1, -pendingPlayerBet);
                            if (tablePhase == 10) {
                                queueMessage(0, getString(2490506), -1);
                            } else {
                                queueMessage(0, getString(2490507), -1);
                            }
                            delayTimer = 1000;
                            choiceMade = true;
                            playTrack(7, true, 1);
                        }
                        pendingPlayerBet = 0;
                        forceRedraw = true;
                    }
                    if (result != 0) {
                        pendingPlayerBet = 0;
                        playTrack(7, true, 1);
                        if (wasFlagged) {
                            queueMessage(0, getString(2490505) + " $" + result2 + "." + getString(2490484), -1);
                        } else {
                            queueMessage(0, getString(2490504) + " $" + result2 + "." + getString(2490484), -1);
                        }
                        actingSide = 2;
                        delayTimer = 1500;
                    }
                }
            } else {
                hideMarker();
                if (delayTimer > 0) {
                    return;
                }
                forceRedraw = true;
                opponentScore = evaluateHand(opponentCards);
                int result = 0;
                if (pendingOpponentBet == -1) {
                    // pendingOpponentBet of -1 means nothing is pending. Otherwise it holds the
                    // decision whose payment was cut off by startWait(2); it is used once in place
                    // of decideBet and reset.
                    result = decideBet(opponentCards, opponentScore, tablePhase == 10, opponentChips, opponentInPot, playerInPot - opponentInPot);
                } else {
                    result = pendingOpponentBet;
                    pendingOpponentBet = -1;
                }
                // The weak and strong hand effects play only on a decision made before
                // firstActionDone is set this round.
                if (result != -1 && !firstActionDone) {
                    if (opponentScore < 1000000) {
                        queueEffect(2, 2500, false);
                    }
                    if (opponentScore > 3000000) {
                        queueEffect(1, 2000, false);
                    }
                }
                if (result == -1) {
                    foldHand(2);
                    queueEffect(2, 0, true);
                } else if (result > 0) {
                    int bet = result;
                    if (firstActionDone) {
                        queueMessage(0, getString(2490487) + " $" + bet + "." + getString(2490483), -1);
                    } else {
                        queueMessage(0, getString(2490486) + " $" + bet + "." + getString(2490483), -1);
                    }
                    if (playerInPot - opponentInPot > 0) {
                        bet += playerInPot - opponentInPot;
                    }
                    if (!tryPay(2, bet)) {
                        // Only the raise part is kept. The amount owed is added again on the
                        // resumed pass, so storing the full sum would count it twice.
                        pendingOpponentBet = bet - (playerInPot - opponentInPot);
                        startWait(2);
                        return;
                    }
                    actingSide = 1;
                } else if (!firstActionDone && firstToAct == 2) {
                    queueMessage(0, getString(2490485) + getString(2490483), -1);
                    firstActionDone = true;
                    actingSide = 1;
                } else {
                    int bet = 0;
                    if (playerInPot - opponentInPot > 0) {
                        bet = playerInPot - opponentInPot;
                    }
                    if (!tryPay(2, bet)) {
                        // 0 resumes through the result-0 path on the next pass.
                        pendingOpponentBet = 0;
                        startWait(2);
                        return;
                    } else {
                        if (tablePhase == 10) {
                            queueMessage(0, getString(2490488), -1);
                        } else {
                            queueMessage(0, getString(2490489), -1);
                        }
                        opponentCalled = true;
                        delayTimer = 2000;
                        actingSide = 1;
                    }
                }
            }
        }
        if (delayTimer > 0) {
            hideMarker();
            return;
        }
        // Runs only once the pause above has ended. tablePhase 10 then scores the combo before
        // moving to 11, where updateFinalBetting takes over.
        if (choiceMade && delayTimer == 0) {
            clearQueuedMessages();
            hideMarker();
            if (tablePhase == 10) {
                int result = applyCombo(opponentCards);
                if (result == 0) {
                    queueMessage(0, getString(2490497), -1);
                } else if (result == 1) {
                    queueMessage(0, getString(2490494), -1);
                } else {
                    queueMessage(0, getString(2490495) + result + getString(2490496), -1);
                }
                forceRedraw = true;
            }
            if (tablePhase == 10) {
                handleEvent(2);
            }
            tablePhase = 11;
            selectedOption = 1;
            opponentCalled = false;
            choiceMade = false;
        }
    }

    private void startFirstBetting() {
        firstActionDone = false;
        holdsNeedRedraw = true;
        selectedOption = 1;
        // On entry from savedTablePhase 4, firstToAct 2 shows a message and waits 2000, while
        // firstToAct 1 goes straight to state 10. savedTablePhase is cleared so this runs once.
        if (savedTablePhase == 4) {
            if (firstToAct == 2) {
                queueMessage(0, getString(2490481), -1);
                delayTimer = 2000;
            } else {
                queueMessage(0, getString(2490482), -1);
                tablePhase = 10;
            }
            savedTablePhase = 0;
        } else if (delayTimer == 0) {
            handleEvent(7);
            tablePhase = 10;
        }
        resetDecision(9);
    }

    private void startFinalBetting() {
        firstActionDone = false;
        choiceMade = false;
        selectedOption = 1;
        // Same as startFirstBetting for savedTablePhase 3, with state 13 and round 12.
        if (savedTablePhase == 3) {
            repaintFlags = 705;
            if (firstToAct == 2) {
                queueMessage(0, getString(2490481), -1);
                delayTimer = 2000;
            } else {
                queueMessage(0, getString(2490482), -1);
                tablePhase = 13;
            }
            savedTablePhase = 0;
        } else if (delayTimer == 0) {
            handleEvent(7);
            tablePhase = 13;
        }
        resetDecision(12);
    }

    private void updateFinalBetting() {
        updateBetting();
        // Only on the frame updateBetting moves to 11 are both hands sorted, which happens before
        // they are scored.
        if (tablePhase == 11) {
            sortByRank(playerCards);
            sortByRank(opponentCards);
            playerScore = evaluateHand(playerCards);
            opponentScore = evaluateHand(opponentCards);
            clearQueuedMessages();
            queueMessage(0, getString(2490475) + handRankName(opponentScore, false), 77);
            queueMessage(1, getString(2490476) + handRankName(playerScore, false), 102);
            repaintFlags = 73;
            turnCardsUp(3);
            cancelled2 = false;
            delayTimer = 1500;
            delayTicks = 250;
            tablePhase = 3;
            returnState = 14;
        }
    }

    private void toggleHold(int index) {
        if (playerFaceUp[index] == 1) {
            playerFaceUp[index] = 0;
        } else {
            playerFaceUp[index] = 1;
        }
        playTrack(2, true, 1);
        pendingRedraw = true;
        // Both branches enter state 3 and return to 11. Only the delay differs: 250 or 150 by
        // screenMode.
        if (gameType == 0) {
            delayTicks = 250;
            tablePhase = 3;
            returnState = 11;
        } else {
            delayTicks = 150;
            tablePhase = 3;
            returnState = 11;
        }
    }

    private void updateHolds() {
        if (gameType == 0) {
            repaintFlags = 81;
            if (!holdsNeedRedraw) {
                repaintFlags &= ~1;
            }
        } else {
            repaintFlags = 69;
            if (!holdsNeedRedraw) {
                repaintFlags &= ~1;
            }
        }
        // holdsNeedRedraw is cleared at the end of each call, so the scene and status or row bits
        // are drawn only on the first frame after entry.
        if (!holdsNeedRedraw) {
            if (gameType == 0) {
                repaintFlags &= ~64;
            } else {
                repaintFlags &= ~4;
            }
        }
        hideMarker();
        if (!choiceMade) {
            if (((keyState & (heldKeys ^ (-1))) != 0)) {
                if ((((keyState & (heldKeys ^ (-1))) & 0x100080) != 0)) {
                    if (selectedOption < 6) {
                        selectedOption = (byte) (selectedOption + 1);
                    } else {
                        selectedOption = 1;
                    }
                }
                if ((((keyState & (heldKeys ^ (-1))) & 0x80020) != 0)) {
                    if (selectedOption > 1) {
                        selectedOption = (byte) (selectedOption - 1);
                    } else {
                        selectedOption = 6;
                    }
                }
                if ((((keyState & (heldKeys ^ (-1))) & 0x200200) != 0)) {
                    // This mask jumps straight to option 6.
                    selectedOption = 6;
                }
                // From option 6, this mask goes back to option 3.
                if ((((keyState & (heldKeys ^ (-1))) & 0x40008) != 0 && selectedOption == 6)) {
                    selectedOption = 3;
                }
            }
            boolean goNext = false;
            if ((((keyState & (heldKeys ^ (-1))) & 0x400040) != 0)) {
                if (selectedOption != 6) {
                    // Options 1..5 toggle the hold on cards 0..4. Option 6 confirms.
                    toggleHold(selectedOption - 1);
                } else {
                    goNext = true;
                }
                forceRedraw = true;
            }
            if (goNext) {
                clearQueuedMessages();
                hideMarker();
                forceRedraw = true;
                choiceMade = true;
                delayTimer = 1000;
                playTrack(7, true, 1);
            } else {
                showMarker();
            }
        }
        if (choiceMade && delayTimer == 0) {
            forceRedraw = true;
            hideMarker();
            // Every card not held is dealt anew and marked held, so all five count as held
            // afterwards.
            for (int i = 0; i < 5; i++) {
                if (playerFaceUp[i] == 0) {
                    playerCards[i] = drawCard();
                    playerFaceUp[i] = 1;
                }
            }
            actingSide = firstToAct;
            if (gameType == 0) {
                delayTicks = 250;
                tablePhase = 3;
                returnState = 12;
            } else {
                delayTicks = 150;
                tablePhase = 3;
                returnState = 12;
            }
        }
        holdsNeedRedraw = false;
    }

    private void startPotCount() {
        clearQueuedMessages();
        forceRedraw = true;
        // The bet moves into countingPot and bet is zeroed so it is not counted twice.
        countingPot = bet;
        bet = 0;
        delayTimer = DEAL_TIME;
        minWaitTimer = 2000;
        playTrack(resultCode, true, 1);
    }

    private void updatePotCount() {
        // savedTablePhase 15 marks that entry work has run. startPotCount runs at entry only if
        // resultShown is already set.
        if (savedTablePhase != 15) {
            savedTablePhase = 15;
            if (resultShown) {
                startPotCount();
            }
        }
        repaintFlags = 65;
        // Waits for countingPot to run out plus either a new key press or delayTimer done. The
        // first such pass starts the transition, a later one leaves to returnState.
        if (((keyState & (heldKeys ^ (-1))) != 0 || delayTimer <= 0) && minWaitTimer <= 0) {
            if (cancelled2 && resultShown) {
                if (((keyState & (heldKeys ^ (-1))) != 0 || (delayTimer <= 0 && countingPot <= 0))) {
                    clearQueuedMessages();
                    countingPot = 0;
                    bet = 0;
                    tablePhase = returnState;
                    cancelled2 = false;
                    resultShown = false;
                    return;
                }
            } else {
                if (!resultShown) {
                    startPotCount();
                    resultShown = true;
                } else {
                    delayTimer = DEAL_TIME;
                }
                cancelled2 = true;
            }
        }
        if (cancelled2) {
            repaintFlags |= 1024;
        } else {
            repaintFlags |= 8;
        }
        if (resultShown) {
            forceRedraw = countingPot > 0 || shownPot != countingPot;
        }
    }

    private void settlePot() {
        // settleBet(false) runs only on entry from savedTablePhase 3. savedTablePhase then becomes
        // 14, so it runs once.
        if (savedTablePhase == 3) {
            settleBet(false);
            minWaitTimer = 2000;
            delayTimer = 2000;
            cancelled2 = false;
        }
        repaintFlags = 73;
        savedTablePhase = 14;
        if (((keyState & (heldKeys ^ (-1))) != 0 || delayTimer <= 0) && minWaitTimer <= 0) {
            clearQueuedMessages();
            tablePhase = 15;
        }
    }

    private void finishPokerHand() {
        repaintFlags = 1601;
        if (stageChanged) {
            // With no chips left the game ends here through setLayout(3, 15) before any message.
            if (chips <= 0) {
                repaintFlags = 0;
                clearSavedGame();
                setLayout(3, 15);
                return;
            }
            if (playerScore != opponentScore) {
                if (playerScore > opponentScore) {
                    queueMessage(0, getString(2490492), -1);
                } else {
                    queueMessage(0, getString(2490493), -1);
                }
                forceRedraw = true;
                // playerScore is set equal to opponentScore so the message is queued only once.
                playerScore = opponentScore;
                delayTimer = 2000;
                minWaitTimer = 2000;
            }
            repaintFlags &= ~1024;
        } else {
            delayTimer = 0;
        }
        if ((((keyState & (heldKeys ^ (-1))) != 0 || delayTimer <= 0) && minWaitTimer <= 0)) {
            forceRedraw = true;
            countingPot = 0;
            clearQueuedMessages();
            turnCardsDown(1, true);
            turnCardsDown(2, true);
            // If stageChanged, play goes to state 5 after 900. Otherwise the game is saved and the
            // next round starts in state 8.
            if (stageChanged) {
                stageChanged = false;
                queueEffect(0, 0, true);
                cancelled2 = false;
                // A track plays only if currentLevel rose above the level held at round start.
                // Which track depends on whether that level was 0.
                if (stagesLeft > newStagesLeft) {
                    if (newStagesLeft == 0) {
                        playTrack(3, true, 1);
                    } else {
                        playTrack(4, true, 1);
                    }
                }
                prevStagesLeft = stagesLeft;
                delayTimer = 900;
                repaintFlags = 1;
                tablePhase = 5;
                return;
            }
            saveGame();
            handleEvent(1);
            repaintFlags = 69;
            cardsDealt = 0;
            tablePhase = 8;
            drawnFlags = 0;
        }
    }

    private void updatePokerStage() {
        advanceAnimation();
        if (((keyState & (heldKeys ^ (-1))) != 0)) {
            if (stagesLeft != newStagesLeft) {
                forceRedraw = true;
            }
            stagesLeft = newStagesLeft;
            queueReadIndex = queueWriteIndex;
            // Key state is cleared so the same press is not seen again by the next state.
            keyState = 0;
            heldKeys = 0;
            collected = 0;
            keyRepeatTimer = 0;
            turnCardsDown(2, true);
            turnCardsDown(1, true);
            repaintFlags = 1;
            drawnFlags = 0;
            cardsDealt = 0;
            tablePhase = 8;
            // At level 0 the run ends through setLayout(3, 17). Otherwise progress is saved and
            // play continues in state 8.
            if (stagesLeft == 0) {
                if (effectType == 5) {
                    queueEffect(0, 0, true);
                }
                clearSavedGame();
                updateLevelProgress();
                setLayout(3, 17);
                return;
            }
            saveGame();
            saveBestScore();
        }
    }

    public void pauseGame() {
        stopCurrentTrack();
        stopCurrentTrack();
        if (gameType == 0) {
            repaintFlags = 65;
        } else {
            repaintFlags = 5;
        }
        forceRedraw = true;
        resumePending = true;
        setLayout(2, 4);
    }

    private void updateFreeView() {
        holdsNeedRedraw = true;
        repaintFlags |= 4096;
        // -10 marks a request to start a fresh 3000 wait.
        if (delayTimer == -10) {
            delayTimer = 3000;
        }
        if ((((keyState & (heldKeys ^ (-1))) & 0x9de2) != 0 && freeView)) {
            // Going down stops at prevStagesLeft. At that floor, with the level above 0, a message
            // shows instead.
            if (stagesLeft > prevStagesLeft) {
                stagesLeft = (byte) (stagesLeft - 1);
                drawnFlags = 0;
                // The track plays when the level drops to one below levelData[levelIndex][13], the
                // cap used below.
                if (stagesLeft == levelData[levelIndex][13] - 1) {
                    playTrack(3, false, 1);
                }
                queueReadIndex = queueWriteIndex;
                keyState = 0;
                heldKeys = 0;
                collected = 0;
                keyRepeatTimer = 0;
                clearQueuedMessages();
            } else if (stagesLeft > 0) {
                delayTimer = 3000;
                queueMessage(0, getString(2490408), -1);
            }
            return;
        }
        if ((((keyState & (heldKeys ^ (-1))) & 0x14) != 0 && freeView)) {
            clearQueuedMessages();
            stagesLeft = (byte) (stagesLeft + 1);
            // Going up is capped at levelData[levelIndex][13].
            if (stagesLeft > (byte) levelData[levelIndex][13]) {
                stagesLeft = (byte) levelData[levelIndex][13];
            }
        }
        if (freeView && queuedMessages[0] != null && delayTimer == 0) {
            clearQueuedMessages();
            drawnFlags = 0;
            return;
        }
        if ((((keyState & (heldKeys ^ (-1))) & 0x10000) != 0)) {
            updateKeys(true);
            if (freeView) {
                stopCurrentTrack();
                unloadLevelArt();
                returnToPicker();
                repaintFlags = 0;
                forceRedraw = false;
            } else {
                repaintFlags = savedRepaintFlags;
                if (fromGameMenu) {
                    tablePhase = 2;
                    fromGameMenu = false;
                    forceRedraw = false;
                    repaintFlags = 0;
                } else {
                    tablePhase = savedTablePhase;
                    redrawPending = true;
                }
            }
        }
    }

    private void foldHand(int menuState) {
        clearQueuedMessages();
        choiceLabels[0] = "";
        choiceLabels[1] = "";
        choiceLabels[2] = "";
        choiceLabelCount = 0;
        tokenEnd = 0;
        // menuState 2 sets opponentScore 0 and playerScore 1. Other menus set 1 and 0, so
        // finishPokerHand's comparison reports opposite results.
        if (menuState == 2) {
            queueMessage(0, getString(2490490), -1);
            choiceLabels[1] = getString(2490501);
            choiceLabels[2] = getString(2490502);
            opponentScore = 0;
            playerScore = 1;
        } else {
            queueMessage(0, getString(2490508), -1);
            choiceLabels[1] = "";
            choiceLabels[2] = "";
            String choices = getString(2490500);
            // Takes up to three labels from one string through nextToken. A null token leaves that
            // label as "".
            for (int i = 0; i < 3; i++) {
                String option = nextToken(choices);
                if (option != null) {
                    choiceLabels[i] = option;
                }
                choiceLabelCount = (byte) (choiceLabelCount + 1);
            }
            opponentScore = 1;
            playerScore = 0;
        }
        tablePhase = 15;
        settleBet(true);
        turnCardsDown(3, true);
        roundOver = true;
        choiceLabelCount = 3;
        delayTimer = 2000;
        resultShown = false;
        cancelled2 = true;
        repaintFlags = 65;
    }

    /**
     * The playerCards hand wins when its total is at least opponentScore. A win moves bet into
     * chips and a loss moves it into opponentChips. The old bet, chips and opponentChips are first
     * copied to shownPot, countingChips and countingOpponentChips, so drawStatusBar can count up
     * from them. q true picks a different loss effect and skips pickMessage.
     */
    private void settleBet(boolean q) {
        cancelled2 = true;
        shownPot = bet;
        countingChips = chips;
        countingOpponentChips = opponentChips;
        stageChanged = false;

        if(playerScore >= opponentScore)
        {
            if (playerScore < 2000000)
                queueEffect(2, 0, true);
            else
                if(playerScore > 3000000 || bet >= 100)
                    queueEffect(6, 0, true);

            statusText = getString(2490510);
            resultCode = 6;

            chips+= bet;
            animStage = 1;
            returnState = 6;
        }
        else if (playerScore < opponentScore) {
            if(q)
                queueEffect(7, 0, false);
            else
                if(bet>=100)
                    queueEffect(7, 0, true);
                else
                    if(bet<=60)
                        queueEffect(1, 0, true);

            statusText = getString(2490511);
            resultCode = 5;

            opponentChips+= bet;
            animStage = 2;
            returnState = 7;
        }

         // Runs after any payment: it takes back the advances from tryPay (topUpFlags bit 2 for
         // opponentChips, bit 1 for chips) and rebalances newStagesLeft against the threshold 100 +
         // opponentRebuys * 50 + goalStep. It runs when a total has left its range or an advance is
         // still open.
         if (chips <= 0 || opponentChips <= 0 || chips > 300 || opponentChips > 100 + opponentRebuys * 50 + goalStep || topUpFlags != 0) {
            // undo the advances taken while paying
            if ((topUpFlags & 2) != 0) {
                // Undoes each opponentChips advance with the same opponentTopUps it was granted at,
                // counting down. The amounts match as long as opponentRebuys and goalStep have not
                // changed since tryPay.
                for (; opponentTopUps > 0; opponentTopUps--) {
                    opponentChips -= 100 + (opponentRebuys + opponentTopUps) * 50 + goalStep;
                }
            }
            if ((topUpFlags & 1) != 0) {
                // Each chips advance was a flat 300.
                for (; playerTopUps > 0; playerTopUps--) {
                    chips -= 300;
                }
            }
            topUpFlags = 0;
            if (chips <= 0) {
                stageChanged = true;
            }
            if (freePlay == 0) {
                // Each step gives up one newStagesLeft and adds a threshold computed after
                // opponentRebuys is raised. The loop ends once newStagesLeft reaches 0.
                while (opponentChips < 0 && newStagesLeft > 0) {
                    if (newStagesLeft > 0) {
                        newStagesLeft--;
                        stageChanged = true;
                        forceRedraw = true;
                        if (newStagesLeft <= 0) {
                            break;
                        }
                        opponentRebuys++;
                        opponentChips += 100 + opponentRebuys * 50 + goalStep;
                    }
                }
                // The reverse case: surplus opponentChips buys newStagesLeft back, up to the cap in
                // column 13. Example: opponentRebuys 2, goalStep 0 and opponentChips 450 pay 200,
                // then 150, leaving opponentChips at 100 and newStagesLeft two higher.
                while (opponentChips > 100 + opponentRebuys * 50 + goalStep && newStagesLeft < levelData[levelIndex][13]) {
                    newStagesLeft++;
                    opponentChips -= 100 + opponentRebuys * 50 + goalStep;
                    opponentRebuys--;
                    if (stagesLeft < levelData[levelIndex][13]) {
                        stageChanged = true;
                        forceRedraw = true;
                    }
                }
            }
        }

         if(q==false)
            pickMessage();
        }

     private void startWait(int pause)
    {
        delayTimer = 3000;
        returnState = tablePhase;
        tablePhase = 0;
    }

      /**
       * Pays q from opponentChips (i == 2) or from chips (i == 1). When the source is short,
       * nothing is paid. Instead an advance is added to that source, marked in topUpFlags, and
       * false is returned so the caller can try again. Example: opponentRebuys 1 and goalStep 0
       * make the first opponentChips advance 100 + 2 * 50 = 200. A chips advance is always 300.
       */
      private boolean tryPay(int i, int q) {
        boolean success = true;

        if (i == 2) {
            if (q > opponentChips) {
                topUpFlags |= 2;
                opponentTopUps++;
                // Each further advance is larger, because opponentTopUps is already incremented.
                // settleBet undoes them in reverse order.
                opponentChips += 100 + (opponentRebuys + opponentTopUps) * 50 + goalStep;
                queueMessage(0, new StringBuffer().append(getString(2490491)).append("$").append(100 + (opponentRebuys + opponentTopUps) * 50 + goalStep).append(".").toString(), -1);

                success = false;
            } else {
                bet += q;
                opponentInPot += q;
                opponentChips -= q;
            }
        }
        if (i == 1) {
            if (q > chips) {
                topUpFlags |= 1;
                playerTopUps++;
                chips += 300;
                queueMessage(0, getString(2490509), -1);
                success = false;
            } else {
                bet += q;
                playerInPot += q;
                chips -= q;
            }
        }
         // The first successful payment of the round forces a redraw and sets firstActionDone,
         // which changes the first bet button label.
         if (!firstActionDone && success) {
            drawnFlags = 0;
            firstActionDone = true;
        }
        if (success == false) {
            forceRedraw = true;
        }
        return success;
    }

      /**
       * q true matches the exact amount. q false rounds down to whole millions, e.g. 8,750,000
       * becomes 8,000,000, so the fractional cases are reached only with q true. Any other value
       * returns "".
       */
      private String handRankName(int amount, boolean q) {
        int i = 0;
        if (q) {
            i = amount;
        } else {
            i = (amount / 1000000) * 1000000;
        }
        switch (i) {
        case 1000000:
            return getString(2490466);
        case 2000000:
            return getString(2490465);
        case 3000000:
            return getString(2490464);
        case 4000000:
            return getString(2490463);
        case 5000000:
            return getString(2490462);
        case 6000000:
            return getString(2490461);
        case 7000000:
            return getString(2490460);
        case 8000000:
            return getString(2490457);
            case 9000000:
            case 8500000:
                return getString(2490456);
            case 8250000:
                return getString(2490458);
            case 8750000:
                return getString(2490459);
            case 0:
                return getString(2490467);
        }
        return "";
    }

    private void drawOptions() {
        if (selectedOption != 6) {
           drawSelection();
        }

        if (drawnFlags == repaintFlags && forceRedraw==false) {
            if(choiceMade==false)
            drawMenuButton(8, 4, getString(2490440), selectedOption == 6);
        } else {
            if (gameType == 2) {
                drawCardRow(playerCards, playerShown, playerFaceUp, 85, 5);
            } else {
                drawCardRow(playerCards, playerShown, playerFaceUp, 70, 5);
            }
            if(choiceMade==false)
            drawMenuButton(8, 4, getString(2490440), selectedOption == 6);
        }
    }

    /**
     * Counts a won amount into chips or opponentChips over several frames. countingPot,
     * countingChips and countingOpponentChips hold the amounts in progress; when they are zero, the
     * live values are shown.
     */
    private void drawStatusBar() {
        // Nothing to redraw when no count is running, the layout is already drawn and the bet is
        // unchanged.
        if (animStage == 0 && drawnFlags == repaintFlags && shownPot == bet) {
            return;
        }
        int i = countingPot == 0 ? bet : countingPot;
        int j = countingChips == 0 ? chips : countingChips;
        int k = countingOpponentChips == 0 ? opponentChips: countingOpponentChips;
        shownPot = i;
        int l = 15;
        // count the won amount over into the totals step by step
        if (animStage != 0 && countingPot > 0) {
            // Every 25 ms this moves up to 15 into chips (animStage bit 1) or into opponentChips
            // (bit 2). Example: 23 moves as 15, then 8. animStage 3 moves 10 at a time, half to
            // each.
            animCounter -= frameDelta;
            if (animCounter<= 0) {
                animCounter = 25;
                if (animStage == 3) {
                    if (i >= 10) {
                        k += 5;
                        j += 5;
                        i-= 10;
                    } else {
                        k += i / 2;
                        j += i / 2;
                        i = 0;
                    }
                } else {
                    if ((animStage & 1) != 0) {
                        if (i >= l) {
                            j += l;
                            i-= l;
                        } else {
                            j += i;
                            i = 0;
                        }
                    }
                    if ((animStage & 2) != 0) {
                        if (i >= l) {
                            k += l;
                            i-= l;
                        } else {
                            k += i;
                            i = 0;
                        }
                    }
                }
            }

            if (i <= 0) {
                i = 0;
            }
        }
        if (countingPot > 0) {
            countingPot = i;
            countingChips = j;
            countingOpponentChips = k;
        }
        // Only the shown values are clamped at 0; the stored ones may stay negative.
        int i3 = j;
        if (i3 < 0) {
            i3 = 0;
        }
        int j3 = k;
        if (j3 < 0) {
            j3 = 0;
        }
        onSuspend();
        if (tablePhase != 4 && layout != 2) {
            String t = "";
            String t2 = "";
            if (freePlay != 1 && tablePhase == 15 && resultShown && (animStage & 2) != 0) {
                t2 = new StringBuffer().append(getString(2490368)).append(": $").append(j3).toString();
            }
            if (tablePhase == 15 && resultShown && (animStage & 1) != 0) {
                t2 = new StringBuffer().append(getString(2490455)).append(": $").append(i3).toString();
            }
            t = new StringBuffer().append(getString(2490468)).append(": $").append(i).toString();
            int width = measureText(t);
            drawText(t2, 2, 1, 0);
            // Right-aligned in the 130 px wide bar with a 2 px margin.
            drawText(t, SCREEN_WIDTH - width - 2, 1, 0);
        } else {
            String t = new StringBuffer().append(getString(2490455)).append(": $").append(i3).toString();
            String t2 = "";
            int p0 = 3;
            if (freePlay == 1) {
                p0 = 2;
            } else {
                 t2 = new StringBuffer().append(getString(2490368)).append(": $").append(j3).toString();
            }
            int width = measureText(t);
            // Spreads the texts evenly: three gaps for two texts, two gaps when only one is shown.
            // Example: widths 40 and 50 give (130 - 90) / 3 = 13, so x = 13 and 66.
            int dist = (SCREEN_WIDTH - (width + measureText(t2))) / p0;
            drawText(t, dist, 1, 0);
            drawText(t2, (dist << 1) + width, 1, 0);
        }
    }

    private void drawBetChoices() {
        if (drawnFlags != repaintFlags || lastSelectedOption != selectedOption) {
            if (actingSide == 1) {
                if (firstActionDone == false) {
                    drawMenuButton(0, 0, getString(2490434), selectedOption == 1);
                } else {
                    drawMenuButton(0, 0, getString(2490435), selectedOption == 1);
                }
                drawMenuButton(1, 1, getString(2490436), selectedOption == 2);
                drawMenuButton(2, 2, "$10", selectedOption == 3);
                drawMenuButton(6, 3, "$25", selectedOption == 4);
                drawMenuButton(7, 4, "$50", selectedOption == 5);
                drawMenuButton(8, 5, "$100", selectedOption == 6);
            }
            drawCardRow(playerCards, playerShown, playerFaceUp, 70, 5);
            lastSelectedOption = selectedOption;
        }
    }

       /**
        * Picks a random text from 25 win texts or 22 loss texts, depending on animStage bit 2, and
        * splits it into up to three choice labels. Missing tokens leave "".
        */
       private void pickMessage() {
        String q = "";
        // random text from the win or the loss range
        if ((animStage & 2) != 0) {
            q = getString(2621468 + (Math.abs(random.nextInt()) % 0x19));
        } else {
            q = getString(2621494 + (Math.abs(random.nextInt()) % 0x16));
        }
        String t;
        int p = 0;
        choiceLabels[0] = "";
        choiceLabels[1] = "";
        choiceLabels[2] = "";
        choiceLabelCount = 0;
        tokenEnd = 0;
        for (p = 0; p < 3; p++) {
             t = nextToken(q);
            if (t != null) {
                choiceLabels[p] = t;
            }
            choiceLabelCount++;
        }
    }

     /**
      * Blinks stagesLeft between newStagesLeft and prevStagesLeft, one step per 450 ms. From
      * animStage 6 it rests on newStagesLeft without rearming the timer, and animStage 7 stops it.
      */
     private void advanceAnimation() {
        if(delayTimer!=0 || animStage==7)
        return;

        if(stagesLeft==newStagesLeft)
        stagesLeft = prevStagesLeft;
        else
        stagesLeft=newStagesLeft;

        if(animStage==6)
        stagesLeft=newStagesLeft; else
        delayTimer = 450;

        animStage++;
        forceRedraw = true;
    }

     private void drawSelection() {
        // Marker x is 26 * selectedOption - 15, e.g. 11 for option 1. y is 95 for gameType 2,
        // otherwise 80.
        if(gameType==2) setMarker(26*selectedOption-15, 95, false);
        else  setMarker(26*selectedOption-15, 80, false);
    }

    /**
     * repaintFlags bits: 1 scene, 4 score, 8 bet menu, 0x10 hand, 0x40 options.
     */
    private void drawVideoTable() {
        if ((repaintFlags & 1) != 0 || redrawPending) {
            drawScene();
        }
        if ((repaintFlags & 8) != 0) {
            drawBetOptions();
        }

        if ((repaintFlags & 4) != 0) {
            drawScore();
        }
        if ((repaintFlags & 0x10) != 0) {
            drawHand();
        }
        if ((repaintFlags & 0x40) != 0) {
            drawOptions();
        }
        drawQueuedMessages();
        // Storing repaintFlags in drawnFlags marks this layout as drawn. The draw methods compare
        // the two to skip unchanged parts, so setting drawnFlags to 0 forces a full redraw.
        drawnFlags = repaintFlags;

    }

    private void startVideoRound() {
        // 13 = scene, score and bet menu.
        repaintFlags = 13;
        queueMessage(0, getString(2490479), -1);
        queueEffect(0, 0, true);
        handleEvent(7);
        tablePhase = 9;
        // Preselects the bet chosen last round, which handleBet saved in lastBetOption.
        selectedOption = lastBetOption;
    }

    private void startVideoDeal() {

        setCellWidth(11);
        clearQueuedMessages();
        turnCardsDown(3, true);
        newStagesLeft = stagesLeft;
        playerCardCount = 0;
        playerScore = 0;
        // These five slots start at 1, and updateVideoDeal waits until playerShown catch up with
        // them.
        for (int i = 0; i < 5; i++) {
            playerFaceUp[i] = 1;
        }
        resetDeck();
        repaintFlags = 21;
        drawnFlags = 0;
        delayTicks = 150;
        dealTimer = 200;
        cardsDealt = 0;
        tablePhase = 4;
        returnState = 11;
        selectedOption = 1;
        delayTimer = 0;
        firstActionDone = false;
        isPush = false;
        doubled = false;
        choiceMade = false;
        holdsNeedRedraw = true;
    }

    private void updateVideoDeal() {
        drawnFlags = 0;
        if (delayTimer == 0) {
            stopCurrentTrack();
            clearQueuedMessages();
            if (dealTimer == 200) {
                forceRedraw = true;
            }
            // Deals one card every 200 ms of frameDelta until five are dealt.
            if (dealTimer <= 0) {
                if (cardsDealt < 5) {
                    playerCardCount++;
                    playerCards[cardsDealt] = drawCard();
                    cardsDealt++;
                    dealTimer = 200;
                    drawnFlags = 0;
                }
            } else {
                dealTimer -= frameDelta;
            }
            if (pendingRedraw) {
                forceRedraw = true;
                pendingRedraw = false;
            }
            // Stays in this state until playerShown equals playerFaceUp in all five slots. Then the
            // current state is saved in savedTablePhase and returnState takes over.
            for (int i = 0; i < 5; i++) {
                if (playerShown[i] != playerFaceUp[i]) {
                    return;
                }
            }
            savedTablePhase = tablePhase;
            tablePhase = returnState;
        } else {
            // While delayTimer runs, only the animation advances.
            animation.update(false);
        }
    }

    private void finishHand() {
        choiceMade=false;
        playerScore = evaluateWildHand(playerCards);
        int i = 0;
        // Payout multipliers: 4,000,000 and 5,000,000 both pay 3. Totals not listed, including
        // anything below 2,000,000, pay nothing. Example: 3,000,000 with bet 10 pays 20 into
        // chips. The bet is cleared either way.
        switch (playerScore) {
            case 2000000:
                i = 1;
                break;
            case 3000000:
                i = 2;
                break;
            case 4000000:
            case 5000000:
                i = 3;
                break;
            case 6000000:
                i = 4;
                break;
            case 7000000:
                i = 5;
                break;
            case 8000000:
                i = 9;
                break;
            case 8250000:
                i = 15;
                break;
            case 8500000:
                i = 25;
                break;
            case 8750000:
                i = 150;
                break;
            case 9000000:
                i = 250;
                break;
        }
        clearQueuedMessages();
        if (i > 0) {
            queueMessage(0, new StringBuffer().append(getString(2490441)).append(i * bet).append("$.").toString(), -2);
            chips += bet * i;
        }
        bet = 0;
        queueMessage(1, new StringBuffer().append("_1").append(handRankName(playerScore, true)).toString(), 119);
        repaintFlags = 21;
        forceRedraw = true;
        turnCardsUp(1);

        cancelled2 = false;
        tablePhase = 13;
        delayTimer = 3000;
        minWaitTimer = 500;
    }

    private void endVideoRound() {
        // go on once a new key is pressed or the pause has run out
        if (((keyState & ~heldKeys) != 0 || delayTimer <= 0) && minWaitTimer <= 0) {
            clearQueuedMessages();
            // Lowers newStagesLeft when (chips - 300) / goalStep exceeds the cap minus stagesLeft.
            // Example: cap 10, chips 800 and goalStep 100 give 5, so newStagesLeft becomes 5.
            // Negative results clamp to 0.
            if (freePlay == 0 && (chips - 300) / goalStep > levelData[levelIndex][13] - stagesLeft && stagesLeft > 0) {
                newStagesLeft = (byte) (levelData[levelIndex][13] - (chips - 300) / goalStep);
                prevStagesLeft = stagesLeft;
                delayTimer = 900;
                animStage = 0;
                if (newStagesLeft < 0) {
                    newStagesLeft = 0;
                }
                forceRedraw = true;
                stageChanged = false;
                queueEffect(0, 0, true);
                if (stagesLeft > newStagesLeft && newStagesLeft == 0) {
                    playTrack(3, true, 1);
                }
                cancelled2 = false;
                repaintFlags = 1;
                tablePhase = 5;
                returnState = 8;
                return;
            }
            saveGame();
            // Below 10 chips the smallest bet cannot be placed, so the round loop ends here.
            if (chips < 10) {
                clearSavedGame();
                setLayout(3, 15);
                return;
            }
            tablePhase = 8;
        }
    }

    private void drawHand() {
        if (drawnFlags != repaintFlags ) {
            drawCardRow(playerCards, playerShown, playerFaceUp, 85,playerCardCount);
        }
    }

    private void drawBlackjackTable() {
        if ((repaintFlags & 1) != 0 || redrawPending) {
            drawScene();
        }
        if ((repaintFlags & 8) != 0) {
            drawBetOptions();
        }
        if ((repaintFlags & 4) != 0) {
            drawScore();
        }
        if ((repaintFlags & 16) != 0) {
            drawHandLabels();
        }
        if ((repaintFlags & 64) != 0) {
            drawActionOptions();
        }
        if ((repaintFlags & 32) != 0) {
            drawHands();
           lastBubbleText = "";
        }

        if (dirtyScreen||spriteChanged==true) {
            drawQueuedMessages();
        }
        drawnFlags = repaintFlags;
    }

    private void startRound() {

        repaintFlags = 13;
        queueMessage(0, getString(2490479), -1);
        setCellWidth(4);
        queueEffect(0, 0, true);
        handleEvent(7);
        tablePhase = 9;
        selectedOption = lastBetOption;
    }

      private void handleBet(int i) {
        showMarker();
        // maxBetOption is the highest bet option chips can cover: 40 allows 3, 20 allows 2,
        // otherwise only 1.
        if (chips >= 40) {
            maxBetOption = 3;
        } else if (chips >= 20) {
            maxBetOption = 2;
        } else {
            maxBetOption = 1;
        }
        if (selectedOption > maxBetOption) {
            selectedOption = maxBetOption;
        }
        if ((keyState & ~heldKeys) != 0) {
            boolean k = false;
            // The first mask steps back and the second steps forward, both wrapping between 1 and
            // maxBetOption. The third mask confirms.
            if ((keyState & ~heldKeys & 0x00080020) != 0) {
                if (selectedOption == 1)
                {
                    selectedOption = maxBetOption;
                }
                else
                {

                    selectedOption--;
                }
            }
            if ((keyState & ~heldKeys & 0x00100080) != 0) {
                if (selectedOption == maxBetOption) {
                    selectedOption = 1;
                } else {
                    selectedOption++;
                }
            }
            if ((keyState & ~heldKeys & 0x00400040) != 0) {
                k = true;
            }
            if (k) {
                hideMarker();
                switch (selectedOption) {
                    case 1:
                        chips -= 10;
                        bet = 10;
                        break;
                    case 2:
                        // Options 2 and 3 recheck chips and cancel the confirm if short.
                        if (chips >= 20) {
                            chips -= 20;
                            bet = 20;
                        } else {
                            k = false;
                        }
                        break;
                    case 3:
                        if (chips >= 40) {
                            chips -= 40;
                            bet = 40;
                        } else {
                            k = false;
                        }
                        break;
                }
            }
            if (k) {
                // Remembers the choice so the next round preselects it, and stops redrawing the
                // bet menu (bit 8).
                lastBetOption = selectedOption;
                tablePhase = (byte) i;
                forceRedraw = true;
                repaintFlags &= ~8;
                drawnFlags = 0;
            }
        }

    }

    private void startBlackjackDeal() {
        clearQueuedMessages();
        turnCardsDown(3, true);
        newStagesLeft = stagesLeft;
        opponentCardCount = 0;
        playerCardCount = 0;
        opponentScore = 0;
        playerScore = 0;
        playerFaceUp[0] = 1;
        playerFaceUp[1] = 1;
        // Slot 0 of the opponentCards hand stays 0 until resolveHand or a stand sets it to 1.
        opponentFaceUp[0] = 0;
        opponentFaceUp[1] = 1;
        // Reshuffles when fewer than 20 cards are left, holding for 2500 ms to show the notice.
        if (cardsRemaining < 20) {
            resetDeck();
            queueMessage(0, getString(2490478), -1);
            delayTimer = 2500;
        } else {
            delayTimer = 0;
        }
        // 53 = scene, score, hand and bit 0x20.
        repaintFlags = 53;
        drawnFlags = 0;
        delayTicks = 250;
        dealTimer = 300;
        cardsDealt = 0;
        tablePhase = 4;
        returnState = 11;
        firstActionDone = false;
        isPush = false;
        doubled = false;
        dealSoundPlayed = false;
    }

   private void layoutHands() {
        int i = Math.max(opponentCardCount, playerCardCount);
        if (i > 6) {
            // Shrinks card cells past six cards so the row fits in 130 px; e.g. seven cards give
            // (130 - 135) / 7 = 0.
            setCellWidth((SCREEN_WIDTH - (15 * (i + 2))) / i);
        } else {
            setCellWidth(4);
        }
    }

    /**
     * Checks for 21 right after the deal. The playerCards hand is totalled in playerScore and the
     * opponentCards hand in opponentScore. Both at 21 returns the bet to chips and holds for 10000
     * ms. playerCards alone at 21 wins. opponentCards alone at 21 reveals slot 0 and ends the
     * round.
     */
    private void resolveHand() {
        repaintFlags = 101;
        opponentScore = computeHandTotal(opponentCards, opponentShown, opponentCardCount, true);
        playerScore = computeHandTotal(playerCards, playerShown, playerCardCount, false);
        queueMessage(0, new StringBuffer().append(getString(2490453)).append(playerScore).append(".|").append(getString(2490454)).toString(), -1);
        if (playerScore == 21) {
            forceRedraw = true;
            if (opponentScore == 21) {
                isPush = true;
                chips += bet;
                bet = 0;
                clearQueuedMessages();
                queueMessage(0, getString(2490448), 75);
                queueMessage(1, getString(2490447), 97);
                queueMessage(2, getString(2490449), -1);
                opponentFaceUp[0] = 1;
                repaintFlags = 53;
                drawCardRow(opponentCards, opponentShown, opponentFaceUp, 63, 1);
                minWaitTimer = 320;
                delayTimer = 10000;
                tablePhase = 7;
                return;
            }
            queueEffect(6, 0, true);
            winRound(2490447, -1);
            return;
        }
        if (opponentScore == 21) {
            queueEffect(7, 0, true);
            opponentFaceUp[0] = 1;
            drawCardRow(opponentCards, opponentShown, opponentFaceUp, 63, 1);
            loseRound(2490448, -1);
            delayTicks = 250;
            tablePhase = 3;
            returnState = 7;
            forceRedraw = true;
            repaintFlags |= 0x20;
            return;
        }
        opponentScore = computeHandTotal(opponentCards, opponentShown, opponentCardCount, true);
        tablePhase = 12;
        selectedOption = 2;
    }

    private void handleTurn() {
        boolean acted = false;
        boolean keyMoved = false;
        repaintFlags = 0x65;
        showMarker();
        // After a card from state 3, the new total decides: 21 stands automatically and over 21
        // ends the round. With doubled set after doubling, the menu is bypassed: from
        // savedTablePhase 0 one card is drawn, then from 3 the hand stands.
        if (savedTablePhase == 3) {
            forceRedraw = true;
            savedTablePhase = 0;
            playerScore = computeHandTotal(playerCards, playerShown, playerCardCount, false);
            if (playerScore == 21) {
                acted = true;
                selectedOption = 3;
            } else if (playerScore > 21) {
                queueEffect(7, 0, true);
                loseRound(2490445, -1);
                hideMarker();
            } else if (doubled) {
                acted = true;
                selectedOption = 3;
            }
        } else if (savedTablePhase == 0 && doubled) {
            acted = true;
            selectedOption = 2;
        }
        int maxOption = 1;
        // Doubling is offered only on the first two cards and when chips cover the bet. Otherwise
        // the menu wraps between 2 and 3.
        if (playerCardCount > 2 || chips < bet) {
            maxOption = 2;
            if (selectedOption == 1) {
                selectedOption = 2;
            }
        }
        if ((keyState & ~heldKeys) != 0 && !acted) {
            keyMoved = true;
            if ((keyState& ~heldKeys & 0x80020) != 0) {
                if (selectedOption == maxOption) {
                    selectedOption = 3;
                } else {
                    selectedOption--;
                }
            }
            if ((keyState & ~heldKeys & 0x100080) != 0) {
                if (selectedOption == 3) {
                    selectedOption = (byte) maxOption;
                } else {
                    selectedOption++;
                }
            }
            if ((keyState & ~heldKeys& 0x400040) != 0) {
                acted = true;
                forceRedraw = true;
            }
        }
        if (acted) {
            hideMarker();
            if (keyMoved) {
                // The sound plays only for a choice made by key, not for forced moves.
                playTrack(7, true, 1);
            }
            switch (selectedOption) {
                case 1:
                    if (chips >= bet) {
                        chips -= bet;
                        // Doubling pays the same bet again; e.g. bet 20 costs 20 more and becomes
                        // 40.
                        bet <<= 1;
                        doubled = true;
                        queueMessage(0, getString(2490444), -1);
                        queueEffect(6, 2000, true);
                        delayTimer = 2000;
                        tablePhase = 0;
                        returnState = 0xc;
                    }
                    break;
                case 2:
                    // playerCards and playerFaceUp have 11 slots, so no card is drawn past that.
                    if (playerCardCount < 11 && playerScore <= 21) {
                        playerCards[playerCardCount] = drawCard();
                        playerFaceUp[playerCardCount] = 1;
                        playerCardCount++;
                        layoutHands();
                        playerScore = computeHandTotal(playerCards, playerShown, playerCardCount, true);
                        if (playerScore < 21 && !doubled) {
                            queueMessage(0, new StringBuffer().append(getString(2490453)).append(playerScore).append(".|").append(getString(2490454)).toString(), -1);
                        }
                        delayTicks = 250;
                        tablePhase = 3;
                        returnState = 0xc;
                    }
                    break;
                case 3:
                    queueMessage(0, getString(2490450), -1);
                    // Standing reveals slot 0 of the opponentCards hand and moves to state 0xd
                    // after the pause.
                    repaintFlags = 0x35;
                    delayTimer = 2000;
                    delayTicks = 250;
                    opponentFaceUp[0] = 1;
                    // pendingRedraw makes updateVideoDeal flag a redraw on its next pass.
                    pendingRedraw = true;
                    tablePhase = 3;
                    returnState = 0xd;
                    break;
            }
        }
    }

    /**
     * Waits for delayTimer. The opponentCards hand draws while below 17, calls winRound when over
     * 21, and moves to state 0xe from 17 to 21.
     */
    private void updateDealerTurn() {
        if (delayTimer > 0) {
            return;
        }
        clearQueuedMessages();
        opponentScore = computeHandTotal(opponentCards, opponentShown, opponentCardCount, true);
        if (opponentScore < 17) {
            opponentCards[opponentCardCount] = drawCard();
            opponentFaceUp[opponentCardCount] = 1;
            opponentCardCount++;
            layoutHands();
            delayTicks = 250;
            pendingDelay = 1000;
            tablePhase = 3;
            returnState = 0xd;
        } else if (opponentScore > 21) {
            forceRedraw = true;
            queueEffect(2, 0, true);
            winRound(2490446, -1);
        } else {
            tablePhase = 0xe;
        }
    }

    private void settleRound()
    {
        // The result compares only visible cards.
        opponentScore = computeHandTotal(opponentCards, opponentShown, opponentCardCount, false);
        playerScore = computeHandTotal(playerCards, playerShown, playerCardCount, false);
        if(playerScore > opponentScore)
        {
            queueEffect(2, 0, true);
            winRound(2490452, -1);
        } else
        if(playerScore < opponentScore)
        {
            queueEffect(1, 0, true);
            loseRound(2490451, -1);
        } else
        {
            // tie: the stake goes back to the player
            repaintFlags = 53;
            isPush = true;
            chips += bet;
            bet = 0;
            queueMessage(0, getString(2490449), -1);
            minWaitTimer = 320;
            delayTimer = 10000;
            tablePhase = 7;
            startRoundEnd();
        }
        drawnFlags = 0;
        forceRedraw = true;
    }

    private void resumeAfterPause()
    {
        // While the timer runs, the redraw request is kept for later rather than dropped.
        if(delayTimer > 0)
        {
            pendingRedraw = true;
            return;
        }
        if(pendingRedraw)
        {
            forceRedraw = true;
            pendingRedraw = false;
        }
        drawnFlags = 0;
        // Switches to nextState. The pending timer becomes the new state timer and is cleared so
        // it is not reused.
        savedTablePhase = tablePhase;
        tablePhase = returnState;
        delayTimer = pendingDelay;
        pendingDelay = 0;
    }

    private void startRoundEnd()
    {
        delayTimer = 10000;
        resultShown = false;
        tablePhase = 7;
    }

    private void endBlackjackRound()
    {
        if(!isPush)
        {
            if(!resultShown && ((keyState & ~heldKeys) != 0 || delayTimer <= 0))
            {
                playTrack(resultCode, true, 1);
                forceRedraw = true;
                clearQueuedMessages();
                repaintFlags = 1;
                drawScene();
                minWaitTimer = 320;
                delayTimer = 10000;
                resultShown = true;
            }
            if(resultShown && repaintFlags != 0)
            {
                playTrack(resultCode, true, 1);
                drawStatusText();
                repaintFlags = 0;
            }
        }
        if(savedTablePhase == 3)
        {
            savedTablePhase = tablePhase;
            delayTimer = 10000;
        }
        if(minWaitTimer <= 0)
            queueMessage(2, getString(2490477), 119);
        if(((keyState & ~heldKeys) != 0 || delayTimer == 0) && minWaitTimer <= 0)
        {
            clearQueuedMessages();
            queueReadIndex = queueWriteIndex;
            keyState = 0;
            heldKeys = 0;
            collected = 0;
            keyRepeatTimer = 0;
            // winnings above the starting 300 reached a new goal step
            if(freePlay == 0 && (chips - 300) / goalStep > levelData[levelIndex][13] - stagesLeft && stagesLeft > 0)
            {
                // Rounds left are recounted from total winnings rather than decremented, so one
                // big win can pass several steps. Example: 5 steps, a step of 50 and 410 chips
                // give 5 - 110 / 50 = 3. The clamp below keeps it at 0 or more.
                newStagesLeft = (byte)(levelData[levelIndex][13] - (chips - 300) / goalStep);
                prevStagesLeft = stagesLeft;
                delayTimer = 900;
                animStage = 0;
                if(newStagesLeft < 0)
                    newStagesLeft = 0;
                forceRedraw = true;
                stageChanged = false;
                queueEffect(0, 0, true);
                if(stagesLeft > newStagesLeft && newStagesLeft == 0)
                    playTrack(3, true, 1);
                cancelled2 = false;
                repaintFlags = 1;
                tablePhase = 5;
                returnState = 8;
                return;
            }
            saveGame();
            // Ten is the smallest bet offered, so below that no round can start and the game ends.
            if(chips < 10)
            {
                clearSavedGame();
                setLayout(3, 15);
                return;
            }
            tablePhase = 8;
        }
    }

    private void updateGoalStage()
    {
        advanceAnimation();
        advanceAnimation();
        if((keyState & ~heldKeys) != 0)
        {
            if(stagesLeft != newStagesLeft)
                forceRedraw = true;
            animStage = 0;
            stagesLeft = newStagesLeft;
            // Clearing every key field stops this press from also acting in the next state.
            queueReadIndex = queueWriteIndex;
            keyState = 0;
            heldKeys = 0;
            collected = 0;
            keyRepeatTimer = 0;
            // With no rounds left, the game is finished and records are updated instead of saving
            // the round.
            if(stagesLeft == 0)
            {
                if(effectType == 5)
                    queueEffect(0, 0, true);
                clearSavedGame();
                updateLevelProgress();
                repaintFlags = gameType == 2 ? 1 : 1;
                drawnFlags = 0;
                setLayout(3, 17);
                return;
            }
            saveGame();
            tablePhase = returnState;
        }
    }

    private void drawBetOptions()
    {
        if(drawnFlags != repaintFlags || lastSelectedOption != selectedOption)
        {
            if(selectedOption < 1 || selectedOption > 3)
                selectedOption = 1;
            drawMenuButton(3, 3, "$10", selectedOption == 1);
            // Higher bets are drawn only when the player can afford them.
            if(chips >= 20)
                drawMenuButton(4, 4, "$20", selectedOption == 2);
            if(chips >= 40)
                drawMenuButton(5, 5, "$40", selectedOption == 3);
            lastSelectedOption = selectedOption;
        }
    }

    private void drawActionOptions()
    {
        if(drawnFlags != repaintFlags || lastSelectedOption != selectedOption)
        {
            // The first option is offered only on the first two cards and only while chips cover
            // another stake.
            if(playerCardCount <= 2 && chips >= bet)
                drawMenuButton(0, 3, getString(2490438), selectedOption == 1);
            drawMenuButton(1, 4, getString(2490437), selectedOption == 2);
            drawMenuButton(2, 5, getString(2490439), selectedOption == 3);
            drawCardRow(playerCards, playerShown, playerFaceUp, 87, playerCardCount);
            drawCardRow(opponentCards, opponentShown, opponentFaceUp, 63, opponentCardCount);
            lastSelectedOption = selectedOption;
        }
    }

    private void drawScore()
    {
        if(!dirtyScreen)
            return;
        String goal = "---";
        int base = 300;
        if(gameType == 2)
            base = 300;
        if(stagesLeft > 0)
            goal = String.valueOf(base + (levelData[levelIndex][13] - stagesLeft + 1) * goalStep);
        onSuspend();
        String moneyText = new StringBuffer().append(getString(2490455)).append(": $").append(chips).toString();
        if(freePlay == 1)
        {
            drawCentered(moneyText, 65, 1, 0);
        } else
        {
            String goalText = new StringBuffer().append(getString(2490387)).append(": $").append(goal).toString();
            int moneyWidth = measureText(moneyText);
            // Splits the spare width of the 130-pixel bar evenly, one pixel less for the left
            // margin. Example: texts 50 and 40 wide leave 40, so the gap is 19.
            int gap = (SCREEN_WIDTH - (moneyWidth + measureText(goalText)) >> 1) - 1;
            drawText(moneyText, 1, 1, 0);
            drawText(goalText, 1 + moneyWidth + gap, 1, 0);
        }
    }

    private void drawHandLabels()
    {
        if(drawnFlags == repaintFlags)
            return;
        String playerLabel = getString(2490455);
        int playerWidth = measureText(playerLabel);
        int dealerWidth = measureText(opponentLabel);
        drawText(playerLabel, SCREEN_WIDTH - playerWidth - 1, 87, 0);
        drawText(opponentLabel, SCREEN_WIDTH - dealerWidth - 1, 63, 0);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawNumber(computeHandTotal(opponentCards, opponentShown, opponentCardCount, false), 129, 72, 8);
        drawNumber(computeHandTotal(playerCards, playerShown, playerCardCount, false), 129, 96, 8);
    }

    private void updateDealing()
    {
        drawnFlags = 0;
        if(delayTimer == 0)
        {
            stopCurrentTrack();
            clearQueuedMessages();
            if(dealTimer == 300)
                forceRedraw = true;
            if(dealTimer <= 0)
            {
                // the first four cards go alternately to the player and the dealer
                if(cardsDealt < 4)
                {
                    // Even deals go to the player and odd ones to the dealer. Deals 0 and 2 fill
                    // player slots 0 and 1, and deals 1 and 3 fill dealer slots 0 and 1. The count
                    // rises before the card is stored.
                    if((cardsDealt & 1) == 0)
                    {
                        playerCardCount++;
                        playerCards[cardsDealt >> 1] = drawCard();
                    } else
                    {
                        opponentCardCount++;
                        opponentCards[cardsDealt - 1 >> 1] = drawCard();
                    }
                    cardsDealt++;
                    // Each of the four deals waits until dealDelay, reduced by frameTime every
                    // frame, runs out again.
                    dealTimer = 300;
                    drawnFlags = 0;
                }
            } else
            {
                dealTimer -= frameDelta;
            }
            if(pendingRedraw)
            {
                forceRedraw = true;
                pendingRedraw = false;
            }
            // The state moves on only once the first two cards of both hands have finished
            // showing, that is, when each visible entry matches its shown copy.
            for(int i = 0; i < 2; i++)
                if(playerShown[i] != playerFaceUp[i])
                    return;

            for(int i = 0; i < 2; i++)
                if(opponentShown[i] != opponentFaceUp[i])
                    return;

            savedTablePhase = tablePhase;
            tablePhase = returnState;
        } else
        {
            // While stateTimer is nonzero, only the animation runs, and the deal sound plays once.
            animation.update(false);
            if(!dealSoundPlayed)
            {
                playTrack(1, true, 4);
                dealSoundPlayed = true;
            }
        }
    }

    private void drawHands()
    {
        if(drawnFlags != repaintFlags)
        {
            drawCardRow(playerCards, playerShown, playerFaceUp, 87, playerCardCount);
            drawCardRow(opponentCards, opponentShown, opponentFaceUp, 63, opponentCardCount);
        }
    }

    /**
     * Only cards whose visibility entry is 1 are counted, unless ignoreVisibility is set. A face
     * value of rank + 2 makes rank 0 a two and rank 7 a nine; ranks 8 to 11 all score 10.
     */
    private int computeHandTotal(int arrIds[], int cards[], int cardCountArr, boolean ignoreVisibility)
    {
        int aces = 0;
        int total = 0;
        for(int cardIdx = 0; cardIdx < cardCountArr; cardIdx++)
            if(cards[cardIdx] == 1 || ignoreVisibility)
            {
                // rank 12 is an ace, ranks below 8 count their face value
                int rank = rankOf(arrIds[cardIdx]);
                if(rank == 12)
                    aces++;
                else
                if(rank < 8)
                    total += rank + 2;
                else
                    total += 10;
            }

        // At most one ace counts 11, and only if the hand stays at 21 or below; otherwise every
        // ace counts 1. Example: 9 plus two aces gives 9 + 11 + 1 = 21, while 11 plus one ace
        // gives 12.
        if(aces > 0)
        {
            if(total + 11 > 21)
                total += aces;
            else
            if(total + 11 + (aces - 1) > 21)
                total += aces;
            else
                total += 11 + (aces - 1);
        }
        return total;
    }

    private void loseRound(int messageId, int value)
    {
        repaintFlags = 53;
        clearQueuedMessages();
        if(messageId != -1)
            queueMessage(0, getString(messageId), value);
        // A loss just clears the stake, while a win or a tie adds to chips.
        bet = 0;
        resultCode = 5;
        statusText = getString(2490511);
        startRoundEnd();
    }

    private void winRound(int messageId, int value)
    {
        repaintFlags = 53;
        clearQueuedMessages();
        if(messageId != -1)
            queueMessage(0, getString(messageId), value);
        // This message pays back the stake plus one and a half times it, truncated: a stake of 20
        // returns 50, and a stake of 15 returns 37. Every other win returns twice the stake.
        if(messageId == 2490447)
            chips += (bet << 1) + (bet >> 1);
        else
            chips += bet << 1;
        bet = 0;
        resultCode = 6;
        statusText = getString(2490510);
        startRoundEnd();
    }

    private void setupLevel()
    {
        // The amount each goal step adds grows with this level value. With d = 2 it is 100 in mode
        // 0, 100 in mode 1 and 200 in mode 2.
        int d = levelData[levelIndex][18] - 1;
        switch(gameType)
        {
        case 0:
            goalStep = d * 50;
            break;

        case 1:
            goalStep = 50 + d * 25;
            break;

        case 2:
            goalStep = 100 + d * 50;
            break;
        }
        newBestScore = false;
        nextLevelUnlocked = false;
        blackjackUnlocked = false;
        videoPokerUnlocked = false;
        savedMenuIndex = -1;
        previousIndex = 0;
    }

    private void newGame()
    {
        resumePending = false;
        repaintFlags = 0;
        tablePhase = 0;
        resetDeck();
        switch(gameType)
        {
        case 0:
            // All modes start at 300, the base from which endBlackjackRound and drawStatusBar
            // measure goals.
            chips = 300;
            opponentChips = 100;
            opponentRebuys = 0;
            stagesLeft = (byte)levelData[levelIndex][13];
            tablePhase = 8;
            firstToAct = 1;
            actingSide = 1;
            opponentCards = new int[5];
            playerCards = new int[5];
            break;

        case 1:
            chips = 300;
            opponentChips = 0;
            stagesLeft = (byte)levelData[levelIndex][13];
            tablePhase = 8;
            // Eleven slots hold the longest hand that can stay at 21: four aces, four twos and
            // three threes.
            opponentCards = new int[11];
            playerCards = new int[11];
            break;

        case 2:
            chips = 300;
            opponentChips = 0;
            stagesLeft = (byte)levelData[levelIndex][13];
            tablePhase = 8;
            playerCards = new int[5];
            break;
        }
        setupLevel();
        turnCardsDown(1, true);
        turnCardsDown(2, true);
        cardsDealt = 0;
        opponentTopUps = 0;
        countingOpponentChips = 0;
        freePlay = 0;
        selectedOption = lastSelectedOption = 1;
        initGameScreen();
    }

    private void loadGame()
    {
        releaseBackdrop();
        stopCurrentTrack();
        resumePending = false;
        repaintFlags = 0;
        tablePhase = 0;
        retain(40);
        loadResources();
        int i = 0;
        byte data[] = readRecord(1);
        // The first byte selects the layout. Single-byte fields come back as signed bytes, so they
        // must stay within -128..127.
        gameType = data[i++];
        resetDeck();
        switch(gameType)
        {
        case 0:
            levelIndex = data[i++];
            stagesLeft = data[i++];
            firstToAct = data[i++];
            freePlay = data[i++];
            opponentRebuys = data[i++];
            // Ints are stored low byte first, and each byte is masked with 0xff so a sign-extended
            // byte does not spill into the higher ones. The field order here must match saveGame
            // exactly for each mode.
            opponentChips = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8) + ((data[i++] & 0xff) << 16) + ((data[i++] & 0xff) << 24);
            chips = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8) + ((data[i++] & 0xff) << 16) + ((data[i++] & 0xff) << 24);
            tablePhase = 8;
            if(firstToAct == 1)
                actingSide = 1;
            else
                actingSide = 2;
            opponentCards = new int[5];
            playerCards = new int[5];
            break;

        case 1:
            levelIndex = data[i++];
            stagesLeft = data[i++];
            freePlay = data[i++];
            chips = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8) + ((data[i++] & 0xff) << 16) + ((data[i++] & 0xff) << 24);
            tablePhase = 8;
            opponentCards = new int[11];
            playerCards = new int[11];
            break;

        case 2:
            levelIndex = data[i++];
            stagesLeft = data[i++];
            freePlay = data[i++];
            chips = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8) + ((data[i++] & 0xff) << 16) + ((data[i++] & 0xff) << 24);
            tablePhase = 8;
            playerCards = new int[5];
            break;
        }
        setupLevel();
        turnCardsDown(1, true);
        turnCardsDown(2, true);
        currentLevel = (byte)(levelIndex + 1);
        cardsDealt = 0;
        opponentTopUps = 0;
        countingOpponentChips = 0;
        selectedOption = lastSelectedOption = 1;
        initGameScreen();
    }

    /**
     * Writes the lowest byte first, so 300 becomes 2C 01 00 00. This order must stay in step with
     * the readers in loadGame.
     */
    private void writeInt(ByteArrayOutputStream stream, int value)
    {
        try
        {
            stream.write(value & 0xff);
            stream.write(value >> 8 & 0xff);
            stream.write(value >> 16 & 0xff);
            stream.write(value >> 24 & 0xff);
        }
        catch(Exception e) { }
    }

    private void saveBestScore()
    {
        // The shared best in entry 8 keeps the lowest rounds-left value, and only levels whose own
        // entry is 0 update it.
        if(levelWins[levelIndex] == 0 && stagesLeft < levelWins[8])
        {
            levelWins[8] = stagesLeft;
            writeRecord(3, levelWins, 9);
        }
    }

    private void saveGame()
    {
        try
        {
            if(!isQuickGame)
            {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Layout: the mode, then for mode 0 the level, rounds left, bet mode, demo mode,
                // extra count, opponentChips and chips. Modes 1 and 2 keep only the level, rounds
                // left, demo mode and chips. write keeps only the low 8 bits of each single field.
                // Any exception is swallowed, so a failed save passes silently.
                stream.write(gameType);
                switch(gameType)
                {
                case 0:
                    stream.write(levelIndex);
                    stream.write(stagesLeft);
                    stream.write(firstToAct);
                    stream.write(freePlay);
                    stream.write(opponentRebuys);
                    writeInt(stream, opponentChips);
                    writeInt(stream, chips);
                    break;

                case 1:
                case 2:
                    stream.write(levelIndex);
                    stream.write(stagesLeft);
                    stream.write(freePlay);
                    writeInt(stream, chips);
                    break;
                }
                byte data[] = stream.toByteArray();
                writeRecord(1, data, data.length);
                stream = null;
                data = null;
            }
        }
        catch(Exception e) { }
    }

    private void initGameScreen()
    {
        // The generator is reseeded from the clock on every new or loaded game.
        random = new Random(System.currentTimeMillis());
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        handleEvent(1);
        inputMode = 2;
        clearQueuedMessages();
        hideMarker();
    }

    public void releaseTableResources()
    {
        stopCurrentTrack();
        stopCurrentTrack();
        unloadLevelArt();
        releasePage();

        // Disposing and nulling lets the loader build fresh ones next time.
        if(animation != null)
        {
            animation.dispose();
            animation = null;
        }
        if(characterSprite != null)
        {
            characterSprite.dispose();
            characterSprite = null;
        }

        FontRenderer.resetPage(5);

        release(35);
        release(1);
        release(40);
        release(15);
        release(37);
        loadResources();
        loadResources();
    }

    private void drawLoadingCards(int digitCount)
    {
        // Counts above 5 and repeats are ignored, since only five card slots exist.
        if(digitCount > 5 || loadingCardsShown == digitCount)
            return;
        // A first call or a count of 0 draws the frame and rolls five new cards in 0..51. A count
        // of -2 redraws the frame with the same cards and shows three at once.
        if(loadingCardsShown == -1 || digitCount == 0 || digitCount == -2)
        {
            if(digitCount != -2)
            {
                for(int j = 0; j < 5; j++)
                    loadingCards[j] = (byte)(Math.abs(random.nextInt()) % 52);

            } else
            {
                digitCount = 3;
            }
            loadingCardsShown = 0;
            wildDeuces = false;
            graphics.setColor(0);
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(0xffffff);
            graphics.drawRect(26, 53, 78, 24);
            graphics.drawString(getString(2490397), 65, 82, 17);
        }

        // Cards already shown are not redrawn. Each new one sits 15 pixels to the right of the
        // last, inside the box.
        while(loadingCardsShown < digitCount)
        {
            drawCardFace(loadingCards[loadingCardsShown], 28 + loadingCardsShown * 15, 55, false);
            loadingCardsShown++;
        }
    }

    private void advanceLoadState()
    {
        switch(stepIndex)
        {
        case -1:
        case 0:
        case 7:
        case 10:
            break;

        case 1:
            stageFrame = -1;
            resetDeck();
            // Mode 2 allocates no dealer hand, so the dealer gets no cards here.
            if(gameType != 2)
                for(int i = 0; i < 5; i++)
                    opponentCards[i] = drawCard();

            loadCardArt();
            break;

        case 2:
            loadLevelAssets(levelIndex, 1);
            break;

        case 3:
            loadLevelAssets(levelIndex, 2);
            break;

        case 4:
            loadLevelAssets(levelIndex, 4);
            break;

        case 5:
            loadLevelAssets(levelIndex, 8);
            loadLevelAssets(levelIndex, 16);
            break;

        case 6:
            retain(40);
            retain(1);
            loadResources();
            break;

        case 8:
            animation = new Menu(1, 15, false);
            animation.setAction(0);
            animation.setVisible(true);
            animation.setPosition(65, 92);
            break;

        case 9:
            if(FontRenderer.definitions[5] == null)
            {
                retain(12);
                loadResources();
                FontRenderer.load(getBytes(12), 35);
                release(12);
                loadResources();
            } else
            {
                loadResources();
            }
            break;

        case 11:
            setPage(levelData[levelIndex][19]);
            break;

        default:
            inputMode = 14;
            stepIndex = -2;
            opponentLabel = getString(levelData[levelIndex][21]);
            if(gameType == 0 && measureText(opponentLabel) >= 40)
                opponentLabel = getString(2490368);
            if(gameType == 2)
                wildDeuces = true;
            break;
        }
        // Each call performs one loading step. Progress shows half the step number, so every two
        // steps reveal one more card. The default step sets -2 so that this increment lands on -1,
        // which ends loading without drawing.
        stepIndex = (byte)(stepIndex + 1);
        if(stepIndex == -1)
            return;
        drawLoadingCards(stepIndex >> 1);
        return;
    }

    private void loadLevelAssets(int levelIdx, int assetType)
    {
        // The flags can be combined. 1 loads sprite resources, 2 builds or places the effect
        // renderer, 4 loads table resources and 8 sets up the button sprite. Existing renderers
        // are reused and only repositioned.
        if((assetType & 1) != 0 && stageSprite == null)
        {
            retain(levelData[levelIdx][1]);
            retain(levelData[levelIdx][2]);
            loadResources();
        }
        if((assetType & 2) != 0)
        {
            if(stageSprite == null)
                stageSprite = new Menu(levelData[levelIdx][1], levelData[levelIdx][2]);
            stageSprite.setVisible(true);
            stageSprite.setPosition(levelData[levelIdx][4], levelData[levelIdx][5]);
        }
        if((assetType & 4) != 0)
        {
            retain(37);
            loadResources();
            retain(levelData[levelIdx][0]);
            loadResources();
        }
        if((assetType & 8) != 0 && levelData[levelIdx][6] != 0 && characterSprite == null)
        {
            retain(levelData[levelIdx][6]);
            retain(levelData[levelIdx][7]);
            loadResources();
        }
        if((assetType & 8) != 0 && levelData[levelIdx][6] != 0)
        {
            if(characterSprite == null)
                characterSprite = new Menu(levelData[levelIdx][6], levelData[levelIdx][7]);
            characterSprite.setPosition(levelData[levelIdx][8], levelData[levelIdx][9]);
            characterSprite.setVisible(false);
        }
    }

    private void updateTable()
    {
        byte previousState = tablePhase;
        forceRedraw = false;
        // This is the set of keys newly pressed this frame. It is captured before the state
        // handlers can clear keyState.
        boolean flag = (keyState & ~heldKeys) != 0;
        // resumePending marks a return from the pause menu. The repaint flags and state saved when
        // the pause key was taken are restored here.
        if(resumePending)
        {
            // coming back from the pause menu
            hideMarker();
            resumePending = false;
            boolean wasInState1 = false;
            if(tablePhase == 1)
                wasInState1 = true;
            repaintFlags = savedRepaintFlags;
            tablePhase = savedTablePhase;
            if(wasInState1)
            {
                enterFreeView();
                forceRedraw = true;
            }
            redrawPending = true;
            forceRedraw = true;
            holdsNeedRedraw = true;
        }
        switch(gameType)
        {
        case 0:
            switch(tablePhase)
            {
            case 0:
                updateWait();
                break;

            case 1:
                updateFreeView();
                break;

            case 2:
                pauseGame();
                break;

            case 3:
                checkRowsChanged();
                break;

            case 4:
                updatePokerDeal();
                break;

            case 5:
                updatePokerStage();
                break;

            case 6:
            case 7:
                finishPokerHand();
                break;

            case 8:
                startPokerHand();
                break;

            case 9:
                startFirstBetting();
                break;

            case 10:
                updateBetting();
                break;

            case 11:
                updateHolds();
                break;

            case 12:
                startFinalBetting();
                break;

            case 13:
                updateFinalBetting();
                break;

            case 14:
                settlePot();
                break;

            case 15:
                updatePotCount();
                break;
            }
            drawDirty();
            drawFloatingText();
            break;

        case 1:
            switch(tablePhase)
            {
            case 0:
                updateWait();
                break;

            case 1:
                updateFreeView();
                break;

            case 2:
                pauseGame();
                break;

            case 3:
                resumeAfterPause();
                break;

            case 4:
                updateDealing();
                break;

            case 5:
                updateGoalStage();
                break;

            case 7:
                endBlackjackRound();
                break;

            case 8:
                startRound();
                break;

            case 9:
                handleBet(10);
                break;

            case 10:
                startBlackjackDeal();
                break;

            case 11:
                resolveHand();
                break;

            case 12:
                handleTurn();
                break;

            case 13:
                updateDealerTurn();
                break;

            case 14:
                settleRound();
                break;
            }
            drawBlackjackTable();
            drawFloatingText();
            break;

        case 2:
            switch(tablePhase)
            {
            case 0:
                updateWait();
                break;

            case 1:
                updateFreeView();
                break;

            case 2:
                pauseGame();
                break;

            case 3:
                checkRowsChanged();
                break;

            case 4:
                updateVideoDeal();
                break;

            case 5:
                updateGoalStage();
                break;

            case 8:
                startVideoRound();
                break;

            case 9:
                handleBet(10);
                break;

            case 10:
                startVideoDeal();
                break;

            case 11:
                updateHolds();
                break;

            case 12:
                finishHand();
                break;

            case 13:
                endVideoRound();
                break;
            }
            drawVideoTable();
            drawFloatingText();
            break;
        }
        // 0x8000 starts a transition except in state 1. 0x10000 pauses, saving the repaint flags
        // and current state so the resumePending branch above can restore them.
        if((keyState & ~heldKeys) != 0)
            if((keyState & ~heldKeys & 0x8000) != 0 && tablePhase != 1)
                enterFreeView();
            else
            if((keyState & ~heldKeys & 0x10000) != 0)
            {
                hideMarker();
                savedRepaintFlags = repaintFlags;
                savedTablePhase = tablePhase;
                tablePhase = 2;
            }
        // Idle time builds only while no new key is pressed and the screen is fully drawn. Any
        // input or pending repaint resets it and cancels effect types 3 to 5.
        if(!flag && repaintFlags == drawnFlags)
        {
            elapsedTicks += frameDelta;
            updateIdleEffects();
        } else
        {
            elapsedTicks = 0;
            bubbleMode = 0;
            if(idleEffectTimer != -1)
            {
                idleEffectTimer = -1;
                switch(effectType)
                {
                case 3:
                case 4:
                case 5:
                    queueEffect(0, 0, true);
                    break;
                }
            }
        }
    }

  
  private void showGameOver()
  {
    repaintFlags = 0;
    forceRedraw = true;
    setLayout(3, 16);
    drawScene();
    String string = getString(2490512);
    // Centres the text on the middle of the 130×130 screen.
    drawOutlinedText(string, 
      65 - 
      (font.stringWidth(string) >> 1) - 
      1, 
      
      65 - (font.getHeight() >> 1), 16776960, 16711680);
    
    releaseTableResources();
    minWaitTimer = 2000;
  }
  
  private void updateVictory()
  {
    if (savedTablePhase != tablePhase)
    {
      drawScene();
      drawOutlinedText(getString(2490409), 
        65 - 
        
        (font.stringWidth(getString(2490409)) >> 1) - 
        1, 
        
        65 - (font.getHeight() >> 1), 16776960, 16711680);
      savedTablePhase = tablePhase;
      minWaitTimer = 2000;
      // minWaitTimer and delayTimer are set together: the first blocks any exit, and the second is
      // the longest the screen waits for a key.
      delayTimer = 10000;
      repaintFlags = -1;
      drawIcons(14, -1);
    }
    // The screen holds until a key is newly pressed or delayTimer expires, and minWaitTimer must
    // also have run out. repaintFlags -1 marks that wait.
    if ((((keyState & ~heldKeys) == 0) && (delayTimer > 0)) || (minWaitTimer > 0))
    {
      if (repaintFlags == -1) {
        return;
      }
    }
    if (repaintFlags == -1)
    {
      drawScene();
      delayTimer = -1;
    }
    if ((nextLevelUnlocked) || (blackjackUnlocked) || (videoPokerUnlocked))
    {
      // The message is built once and kept until leaving this state resets it to null.
      if (unlockMessage == null)
      {
        unlockMessage = "";
        if (nextLevelUnlocked) {
          unlockMessage = unlockMessage + 
            getString(2490410) + 
            " " + 
            getString(2490411) + 
            " _1" + 
            getString(levelData[(levelIndex + 1)][21]) + 
            "!";
        }
        if (blackjackUnlocked) {
          unlockMessage = unlockMessage + 
            "_0# " + 
            
            getString(2490410) + 
            " " + 
            getString(2490413) + 
            " _1" + 
            getString(2490421) + 
            "!";
        }
        if (videoPokerUnlocked) {
          unlockMessage = unlockMessage + 
            "_0# " + 
            
            getString(2490410) + 
            " " + 
            getString(2490413) + 
            " _1" + 
            getString(2490422) + 
            "!";
        }
      }
      if (repaintFlags == -2)
      {
        drawMessageBox(unlockMessage);
        repaintFlags = 0;
      }
      if (delayTimer < 0)
      {
        minWaitTimer = 2000;
        delayTimer = 10000;
        repaintFlags = -2;
      }
      // Keys in these masks scroll the message instead of leaving the screen.
      if ((((keyState & ~heldKeys) & 0xC0028) != 0) || 
        (((keyState & ~heldKeys) & 0x300280) != 0))
      {
        handleRepeatKeys();
        forceRedraw = true;
        
        drawScene();
        drawMessageBox(unlockMessage);
        delayTimer = 10000;
        return;
      }
    }
    if ((((keyState & ~heldKeys) != 0) || (delayTimer <= 0)) && (minWaitTimer <= 0))
    {
      unlockMessage = null;
      textScroll = 0;
      forceRedraw = true;
      showLevelMessage();
      selectedOption = -1;
      lastSelectedOption = 0;
      setLayout(3, 18);
    }
  }
  
  private void showLevelMessage()
  {
    drawScene();
    int i;
    if (levelWins[levelIndex] == 1)
    {
      i = levelData[levelIndex][25];
    }
    else
    {
      i = levelData[levelIndex][26];
    }
    drawMessageBox(getString(i));
  }
  
  private void drawMessageBox(String string)
  {
    int i = 76;
    // The box runs from y=76 to the bottom of the 130 px screen, less the height of glyph 9.
    int j = SCREEN_HEIGHT - 
      i - 
      FontRenderer.glyphHeight(1, 9);
    fillPageStripes(2, i, 126, j);
    drawTextBox(string, i, 124, j, 0);
    drawIcons(14, -1);
  }
  
  private void updatePlayOnMenu()
  {
    boolean bool = false;
    if (newBestScore)
    {
      drawBlinkText();
      
      if ((keyState & ~heldKeys) != 0)
      {
        panelPending = true;
        
        clearSavedGame();
        
        releaseTableResources();
        loadingStep = 0;
        if (!isQuickGame)
        {
          setLayout(3, 3);
        }
        else
        {
          setLayout(2, 0);
        }
      }
      return;
    }
    if ((keyState & ~heldKeys) != 0) {
      // selectedOption -1 means the menu has not been shown yet. The first key press only reveals
      // it, with option 0 selected.
      if (selectedOption == -1)
      {
        if (handleRepeatKeys())
        {
          showLevelMessage();
          return;
        }
        selectedOption = 0;
        bool = true;
      }
      else if (
        (
        (keyState & ~heldKeys & 0x240208) != 0))
      {
        bool = true;
        // Toggles between the two options 0 and 1.
        selectedOption = (byte)(selectedOption + 1 & 1);
      }
      else if (
        (
        (keyState & ~heldKeys & 0x418040) != 0))
      {
        hideMarker();
        if (selectedOption == 0)
        {
          freePlay = 1;
          tablePhase = 8;
          saveGame();
          setLayout(3, 14);
        }
        else
        {
          saveScores(true, false);
          
          clearSavedGame();
          if (!newBestScore)
          {
            releaseTableResources();
            loadingStep = 0;
            if (!isQuickGame)
            {
              setLayout(3, 3);
            }
            else
            {
              setLayout(2, 0);
            }
            return;
          }
        }
      }
    }
    if (bool)
    {
      forceRedraw = true;
      
      drawScene();
      fillPageStripes(2, 69, 126, 
        
        61 - FontRenderer.glyphHeight(1, 9));
      int i = 76;
      drawCentered(
        getString(2490402), 
        65, i, 0);
      drawCentered(
        getString(2490403), 
        65, i + 7, 0);
      

      String string = getString(2490405);
      int j = measureText(string);
      drawCentered(string, 65, i + 21, 0);
      drawCentered(
        getString(2490406), 
        65, i + 35, 0);
      showMarker();
      setMarker(65 - (j >> 1), 
        i - 7 + 7 * (4 + (selectedOption << 1)), false);
      drawIcons(8, -1);
    }
  }
  
  private void updateWait()
  {
    // Restores the saved state only once delayTimer has reached 0, and moves pendingDelay into
    // delayTimer.
    if (delayTimer != 0) {
      return;
    }
    savedTablePhase = tablePhase;
    tablePhase = returnState;
    delayTimer = pendingDelay;
    pendingDelay = 0;
  }
  
  private void enterFreeView()
  {
    // The current repaintFlags is kept in savedRepaintFlags before it is overwritten with 1.
    savedRepaintFlags = repaintFlags;
    
    savedTablePhase = tablePhase;
    tablePhase = 1;
    
    repaintFlags = 1;
    clearQueuedMessages();
    hideMarker();
  }
  
  private void queueEffect(int effectId, int duration, boolean force)
  {
    if (characterSprite == null) {
      return;
    }
    // While tablePhase is 1 and the idle bubble is showing, any non-zero effect is replaced by 7.
    if ((tablePhase == 1) && (bubbleMode == 1) && (effectId != 0))
    {
      effectId = 7;
    }
    // A forced request, or one made when no timed effect is running, replaces the current effect
    // and its duration.
    if ((force) || (effectTimer == 0) || ((characterSprite.drawnAction >= 3) && (characterSprite.drawnAction >= 5)))
    {
      effectType = (byte)effectId;
      effectTimer = duration;
    }
  }
  
  private void drawEffect(Graphics g, boolean forceRedraw)
  {
    if ((characterSprite == null) || (freeView)) {
      return;
    }
    boolean bool = false;
    if (effectTimer > 0)
    {
      // When the timed effect runs out, it falls back to effect 0 and the sprite is redrawn even
      // if nothing else changed.
      effectTimer -= frameDelta;
      if (effectTimer <= 0)
      {
        effectTimer = 0;
        bool = true;
        effectType = 0;
      }
    }
    if ((characterSprite == null) || ((!forceRedraw) && (!bool) && (characterSprite.drawnAction == effectType)))
    {
      spriteChanged = false;
    }
    else
    {
      characterSprite.drawnAction = effectType;
      characterSprite.draw(effectType, g);
      // spriteChanged tells drawSpeechBubble to repaint, since the sprite may have drawn over the
      // bubble.
      spriteChanged = true;
    }
  }
  
  public void drawScene()
  {
    // A full redraw happens when the repaint state changed, an effect changed, or exit was
    // requested. It repaints the level background, the character and the effect, then clears the
    // cached bubble text.
    if ((drawnFlags != repaintFlags) || (forceRedraw) || (redrawPending))
    {
      dirtyScreen = true;
      redrawPending = false;
      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      graphics.drawImage(getImage(levelData[levelIndex][0]), 0, 0, 20);
      stageFrame = (byte)(levelData[levelIndex][13] - stagesLeft);
      stageSprite.draw(stageFrame, graphics);
      drawEffect(graphics, true);
      drawnFlags = 0;
      lastBubbleText = "";
      drawSoftKeys();
    }
    else
    {
      drawEffect(graphics, false);
    }
    if ((dirtyScreen) && (stagesLeft == 0)) {
      drawCellMarkers();
    }
  }
  
  private void drawCellMarkers()
  {
    int i = 13;
    int j = 12;
    // Each marker is a 13×12 cell cut from image 37. The column comes from cellMarkers[level][0],
    // and the cell is centred on the points (1,2) and (3,4).
    int k = cellMarkers[levelIndex][1] - (i >> 1);
    int m = cellMarkers[levelIndex][2] - (j >> 1);
    graphics.setClip(k, m, i, j);
    graphics.drawImage(getImage(37), k - cellMarkers[levelIndex][0] * i, m, 20);
    k = cellMarkers[levelIndex][3] - (i >> 1);
    m = cellMarkers[levelIndex][4] - (j >> 1);
    graphics.setClip(k, m, i, j);
    graphics.drawImage(getImage(37), k - cellMarkers[levelIndex][0] * i, m, 20);
  }
  
  private void drawCardFace(int card, int x, int y, boolean withShadow)
  {
    int i = rankOf(card);
    int j;
    if (i == 12) {
      j = 1;
    } else {
      j = i + 2;
    }
    int k = (j - 1) % 8 * 15;
    // The sheet has 8 columns of 15 px and rows of 21 px, with two rows per suit. Rank 12 maps to
    // column 1 and the others to rank+2. For example, rank 7 gives j=9, so column 0 of the suit's
    // second row, and rank 0 gives j=2, so x offset 15.
    int m = suitOf(card) * 42 + j / 9 * 21;
    if (withShadow) {
      FontRenderer.drawGlyph(3, 6, x + 2, y + 2, 0, graphics);
    }
    graphics.setClip(x, y, 15, 21);
    graphics.drawImage(getImage(15), x - k, y - m, 20);
    if ((wildDeuces) && (i == 0)) {
      FontRenderer.drawGlyph(1, 6, x + 7 - (FontRenderer.glyphWidth(1, 6) >> 1), y + 10 - (FontRenderer.glyphHeight(1, 6) >> 1), 0, graphics);
    }
  }
  
  private void drawCardBack(int x, int y)
  {
    FontRenderer.drawGlyph(3, 6, x + 2, y + 2, 0, graphics);
    FontRenderer.drawGlyph(3, 0, x, y, 0, graphics);
    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
  }
  
  private void drawCardRow(int[] cards, int[] drawnStates, int[] wantedStates, int y, int count)
  {
    if ((drawnFlags == repaintFlags) && (!forceRedraw)) {
      return;
    }
    int i = cellWidth >> 1;
    for (int j = 0; j < count; j++)
    {
      // Only cells whose wanted state differs from the drawn state are redrawn, unless a full
      // redraw is under way. State 1 draws a face, 0 draws an empty slot, and any other value
      // draws nothing.
      if ((drawnStates[j] != wantedStates[j]) || (dirtyScreen))
      {
        drawnStates[j] = wantedStates[j];
        if (drawnStates[j] == 1) {
          drawCardFace(cards[j], i, y, true);
        } else if (drawnStates[j] == 0) {
          drawCardBack(i, y);
        }
      }
      // Cells start at half the cell width and advance by cellWidth plus the 15 px card width.
      i += cellWidth + 15;
    }
  }
  
  private void setCellWidth(int width)
  {
    cellWidth = width;
  }
  
  private void drawCardRows()
  {
    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    drawCardRow(opponentCards, opponentShown, opponentFaceUp, 62, 5);
    drawCardRow(playerCards, playerShown, playerFaceUp, 87, 5);
  }
  
  private void setPage(int imageId)
  {
    // The previous page must be released before the new one is retained, so only one stays loaded.
    // -1 means no page.
    if (stripeImageId != -1) {
      release(stripeImageId);
    }
    stripeImageId = imageId;
    retain(stripeImageId);
    loadResources();
    stripeImage = getImage(stripeImageId);
  }
  
  private void fillPageStripes(int x, int y, int width, int height)
  {
    graphics.setClip(x, y, width, height);
    int i = y + height;
    // The page image is drawn at every second row from the top of the clip down to its bottom.
    for (int j = y; j < i; j += 2) {
      graphics.drawImage(stripeImage, 0, j, 20);
    }
  }
  
  private void onSuspend() {}
  
  private void releasePage()
  {
    if (stripeImageId != -1) {
      release(stripeImageId);
      loadResources();
    }
    stripeImage = null;
  }
  
  private void drawSoftKeys()
  {
    if (layout != 3) {
      return;
    }
    if (tablePhase == 1)
    {
      drawIcons(-1, 10);
    }
    else if ((inputMode != 17) && (inputMode != 18)) {
      if (tablePhase == 2) {
        drawIcons(8, -1);
      } else if (inputMode == 16) {
        drawIcons(14, -1);
      } else if (tablePhase == 5) {
        drawIcons(14, -1);
      } else if (tablePhase != -1) {
        drawIcons(16, 9);
      }
    }
  }
  
  private void drawSpeechBubble(String text, int y)
  {
    // The check compares string identity, so only the exact same String object is skipped.
    if ((text == lastBubbleText) && (false == spriteChanged)) {
      return;
    }
    lastBubbleText = text;
    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    int i = 0;
    // A negative y anchors the bubble to the level's speaker point and draws a tail. Otherwise the
    // bubble is centred horizontally at the given y.
    if (y < 0)
    {
      i = 1;
      y = levelData[levelIndex][11];
    }
    // Each line is 7 px high plus 2 px padding; width is the widest token plus 9.
    int j = 7 * (countSeparators(text) + 1) + 2;
    int k = maxTokenWidth(text) + 9;
    
    int bubbleY = y - 2;
    int bubbleX = 0;
    int m = FontRenderer.glyphWidth(1, 17);
    int n = levelData[levelIndex][10] - (m >> 1);
    if (i != 0)
    {
      switch (levelData[levelIndex][12])
      {
      case 0: 
        if (k < 65) {
          bubbleX = (65 - (k >> 2));
        } else {
          bubbleX = (SCREEN_WIDTH - k - 3);
        }
        // Shifts the bubble so the tail, anchored at n with width m, stays inside its edges with a
        // 3 px margin.
        if (bubbleX + k < n + m + 3) {
          bubbleX += n + m + 3 - (bubbleX + k);
        } else if (bubbleX > n - 3) {
          bubbleX -= bubbleX - (n - 3);
        }
        break;
      case 1: 
        bubbleX = levelData[levelIndex][10];
        bubbleY = (levelData[levelIndex][11] - (j >> 1));
        break;
      case 2: 
        bubbleX = (levelData[levelIndex][10] - k);
        bubbleY = (levelData[levelIndex][11] - (j >> 1));
        // A bubble placed left of the speaker is clamped so it never starts left of x=1.
        if (bubbleX <= 1) {
          bubbleX = 1;
        }
        break;
      }
    }
    else {
      bubbleX = (SCREEN_WIDTH - k >> 1);
    }
    graphics.setColor(0);
    graphics.fillRoundRect(bubbleX - 1, bubbleY - 1, k + 2, j + 2, 6, 6);
    graphics.setColor(16777215);
    graphics.fillRoundRect(bubbleX, bubbleY, k, j, 5, 5);
    setSpacing(0, 2, 7);
    drawTokens(text, bubbleX + (k >> 1), bubbleY + 1, 0);
    resetSpacing();
    if (i != 0) {
      switch (levelData[levelIndex][12])
      {
      case 0: 
        FontRenderer.drawGlyph(1, 17, n, bubbleY - FontRenderer.glyphHeight(1, 17), 0, graphics);
        break;
      case 1: 
        FontRenderer.drawGlyph(1, 18, bubbleX - FontRenderer.glyphWidth(1, 18), levelData[levelIndex][11] - (FontRenderer.glyphHeight(1, 19) >> 1), 0, graphics);
        break;
      case 2: 
        FontRenderer.drawGlyph(1, 19, bubbleX + k, levelData[levelIndex][11] - (FontRenderer.glyphHeight(1, 19) >> 1), 0, graphics);
        break;
      }
    }
  }
  
  private void drawMenuButton(int buttonId, int slot, String label, boolean selected)
  {
    int i = FontRenderer.glyphHeight(5, 12);
    int j = FontRenderer.glyphWidth(5, 12);
    int k = 126 - 
      
      FontRenderer.glyphHeight(1, 16) - (i << 1) + slot / 3 * i - 0 + 3;
    // Buttons sit in a 3-column grid: index/3 gives the row and index%3 the column. The second row
    // is pushed down a further 2 px.
    int m = (SCREEN_WIDTH - j * 3 - 2) / 2 + slot % 3 * (j + 1);
    if (slot >= 3) {
      k += 2;
    }
    int n;
    if (buttonId < 0)
    {
      n = 12;
    }
    else
    {
      if (selected)
      {
        setFloatingText(buttonId, slot, label);
        setMarker(m + FontRenderer.glyphWidth(5, 0) + 4, k + 3, false);
      }
      if (buttonId < 2) {
        n = 11;
      } else {
        n = 10;
      }
    }
    FontRenderer.drawGlyph(5, n, m, k, 0, graphics);
    drawCentered(label, m + (j >> 1), k + ((i - 7) >> 1), 0);
  }
  
  public void setMarker(int x, int y, boolean paramBoolean)
  {
    markerX = x;
    markerY = y;
    animating = paramBoolean;
  }
  
  public void showMarker()
  {
    markerVisible = true;
  }
  
  public void hideMarker()
  {
    markerVisible = false;
    
    selectedButtonSlot = -1;
  }
  
  private void drawMarker(Graphics g)
  {
    if (!markerVisible) {
      return;
    }
    if (markerDirection > 0)
    {
      // The step is masked to 127 so a long frame cannot jump far. The position bounces between 0
      // and 660, reversing at each end.
      markerPosition += (frameDelta & 0x7F);
      if (markerPosition >= 660)
      {
        markerPosition = 660;
        markerDirection = -1;
      }
    }
    else
    {
      markerPosition -= (frameDelta & 0x7F);
      if (markerPosition <= 0)
      {
        markerPosition = 0;
        markerDirection = 1;
      }
    }
    int i;
    int j;
    if (animating)
    {
      i = markerX - 4;
      j = 11;
    }
    else
    {
      i = markerX - 
        FontRenderer.glyphWidth(1, 5) - 4;
      
      j = 5;
    }
    // 660 maps to 8 px, so the marker sways from -4 to +4 px around its base x.
    FontRenderer.drawGlyph(1, j, i + 
      (markerPosition * 8 / 660 - 4), markerY, 0, g);
  }
  
  private void setFloatingText(int buttonId, int slot, String label)
  {
    selectedButtonSlot = slot;
    selectedButtonId = buttonId;
    selectedButtonText = label;
  }
  
  private void drawFloatingText()
  {
    if (selectedButtonSlot < 0) {
      return;
    }
    // Blinks once a second: for the first half the button is drawn as unselected (glyph 12).
    if (animClock % 1000L < 500L) {
      drawMenuButton(-1, selectedButtonSlot, selectedButtonText, true);
    } else {
      drawMenuButton(selectedButtonId, selectedButtonSlot, selectedButtonText, true);
    }
  }
  
  private void drawQueuedMessages()
  {
    if (((tablePhase == 2) || (layout != 3)) && (!freeView)) {
      return;
    }
    for (int i = 0; i < queuedMessages.length; i++) {
      if (queuedMessages[i] != null) {
        drawSpeechBubble(queuedMessages[i], messagePositions[i]);
      }
    }
  }
  
  private void clearQueuedMessages()
  {
    for (int i = 0; i < queuedMessages.length; i++) {
      queuedMessages[i] = null;
    }
  }
  
  private void queueMessage(int index, String text, int y)
  {
    queuedMessages[index] = text;
    messagePositions[index] = y;
  }
  
  private void updateIdleEffects()
  {
    elapsedTicks += frameDelta;
    idleEffectTimer += frameDelta;
    // Past 45000 the idle effect 5 is forced every frame. Between 20000 and 45000, for 2000 of
    // every 10000 units, it alternates effects 3 and 4 every 500 units; otherwise it returns to
    // effect 0.
    if (elapsedTicks > 45000)
    {
      bubbleMode = 1;
      queueEffect(5, 0, true);
    }
    else if (elapsedTicks > 20000)
    {
      if (idleEffectTimer % 10000 < 2000)
      {
        bubbleMode = 1;
        if (idleEffectTimer % 1000 < 500) {
          queueEffect(3, 0, true);
        } else {
          queueEffect(4, 0, true);
        }
      }
      else
      {
        bubbleMode = 0;
        queueEffect(0, 0, true);
      }
    }
  }
  
  private void turnCardsDown(int rowMask, boolean clearDrawn)
  {
    if ((rowMask & 0x2) != 0) {
      for (int i = 0; i < 5; i++)
      {
        // Bit 0x2 selects the upper row and bit 0x1 the lower row. With clearDrawn, the drawn
        // state is cleared too, so the row counts as already empty and is not repainted until the
        // next full redraw.
        opponentFaceUp[i] = 0;
        if (clearDrawn) {
          opponentShown[i] = 0;
        }
      }
    }
    if ((rowMask & 0x1) != 0) {
      for (int i = 0; i < 5; i++)
      {
        playerFaceUp[i] = 0;
        if (clearDrawn) {
          playerShown[i] = 0;
        }
      }
    }
  }
  
  private void turnCardsUp(int rowMask)
  {
    if ((rowMask & 0x2) != 0) {
      for (int i = 0; i < 5; i++) {
        opponentFaceUp[i] = 1;
      }
    }
    if ((rowMask & 0x1) != 0) {
      for (int i = 0; i < 5; i++) {
        playerFaceUp[i] = 1;
      }
    }
  }
  
  private void clearSavedGame()
  {
    // The flag block is written only while isQuickGame is false.
    if (!isQuickGame) {
      writeRecord(1, new byte[] { -1 }, 1);
    }
  }
  
  private void updateLevelProgress()
  {
    // The per-level counter stops at 2. The flags are computed before incrementing, so they see
    // the value from before this clear.
    if (levelWins[levelIndex] < 2)
    {
      nextLevelUnlocked = ((levelWins[levelIndex] == 0) && (levelIndex + 1 < levelCount));
      
      blackjackUnlocked = (levelWins[0] == 0);
      if (levelIndex + 1 < levelCount)
      {
        videoPokerUnlocked = ((levelIndex == levelCount >> 1) && (levelWins[levelIndex] == 0));
        
        // Slot 8 of the 9-byte buffer holds the next level's entry 13.
        levelWins[8] = ((byte)levelData[(levelIndex + 1)][13]);
      }
      levelWins[levelIndex] = ((byte)(levelWins[levelIndex] + 1));
    }
    writeRecord(3, levelWins, 9);
  }
  
  public void saveScores(boolean checkBest, boolean copyBest)
  {
    byte[] buffer = new byte[192];
    int i = 0;
    
    // A new best is stored only when the current chips beat the old best for this level and
    // gameType. The newBestScore flag then makes updatePlayOnMenu show the blinking result screen
    // instead of the menu.
    if ((checkBest) && (chips > bestScores[levelIndex][gameType]))
    {
      bestScores[levelIndex][gameType] = chips;
      newBestScore = true;
    }
    if (copyBest) {
      recordedScores[levelIndex][gameType] = bestScores[levelIndex][gameType];
    }
    // both tables are stored big-endian, interleaved per entry
    for (int j = 0; j < 8; j++) {
      for (int k = 0; k < 3; k++)
      {
        buffer[(i + 0)] = ((byte)(bestScores[j][k] >>> 24));
        buffer[(i + 1)] = ((byte)(bestScores[j][k] >>> 16));
        buffer[(i + 2)] = ((byte)(bestScores[j][k] >>> 8));
        buffer[(i + 3)] = ((byte)bestScores[j][k]);
        i += 4;
        buffer[(i + 0)] = ((byte)(recordedScores[j][k] >>> 24));
        buffer[(i + 1)] = ((byte)(recordedScores[j][k] >>> 16));
        buffer[(i + 2)] = ((byte)(recordedScores[j][k] >>> 8));
        buffer[(i + 3)] = ((byte)recordedScores[j][k]);
        i += 4;
      }
    }
    writeRecord(2, buffer, 192);
  }
  
  private void drawNumber(int value, int x, int y, int anchor)
  {
    int i = FontRenderer.glyphWidth(5, 0);
    int j = value;
    int k = 0;
    if (value == 0) {
      k = 1;
    }
    // Counts decimal digits. Zero is forced to one digit above, and a negative value gives zero
    // digits, so nothing is drawn.
    while (j > 0)
    {
      j /= 10;
      k++;
    }
    // Bit 0x1 centres the number on x and bit 0x8 right-aligns it; otherwise x is the left edge.
    if ((anchor & 0x1) != 0) {
      x -= (i * k >> 1);
    } else if ((anchor & 0x8) != 0) {
      x -= i * k;
    }
    int m = 1;
    for (int n = 0; n < k - 1; n++) {
      m *= 10;
    }
    int i1 = 0;
    for (int n = 0; n < k; n++)
    {
      int i2 = value / m;
      value %= m;
      m /= 10;
      // Leading zeros are skipped but their cell width is still advanced. The last digit (m
      // reaches 0) is always drawn, so 0 shows as "0". For example, 305 gives m=100 and draws 3,
      // 0, 5.
      if ((i2 != 0) || (i1 != 0) || (m == 0))
      {
        i1 = 1;
        FontRenderer.drawGlyph(5, i2, x, y, 0, graphics);
      }
      x += i;
    }
  }
  
  private void drawTextBox(String text, int y, int width, int height, int paramInt4)
  {
    int i = FontRenderer.glyphWidth(1, 13);
    
    int j = FontRenderer.glyphHeight(1, 13);
    selectFont(0);
    textFits = drawWrappedText(text, (SCREEN_WIDTH - 
      width >> 1) + 1, y + j + 2, width - 2, height - (
      
      j << 1) - 4, textScroll);
    // Glyph 13 is drawn at the top when textScroll is above 0. Glyph 12 is drawn at the bottom only
    // when drawWrappedText returns false.
    if (textScroll > 0) {
      FontRenderer.drawGlyph(1, 13, 65 - (i >> 1), y + 1, 0, graphics);
    }
    if (!textFits) {
      FontRenderer.drawGlyph(1, 12, 65 - (i >> 1), y + height - j - 1, 0, graphics);
    }
  }
  
  private void drawStatusText()
  {
    drawOutlinedText(statusText, 
      65 - (font.stringWidth(statusText) >> 1), 
      
      65 - (font.getHeight() >> 1), 16776960, 16711680);
  }

	// Draws icons in the bottom corners of the screen
	public void drawIcons(int leftIconId, int rightIconId)
	{
		// -1 means no icon. The icon sits one pixel above the bottom of the 130-pixel area.
		if (leftIconId != -1)
		{
			// Bottom-left icon slot
			FontRenderer.drawGlyph(1, leftIconId, 1, SCREEN_HEIGHT - FontRenderer.glyphHeight(1, leftIconId) - 1, 0, graphics);
		}
		if (rightIconId != -1)
		{
			// Bottom-right icon slot
			FontRenderer.drawGlyph(1, rightIconId, SCREEN_WIDTH - FontRenderer.glyphWidth(1, rightIconId) - 1, SCREEN_HEIGHT - FontRenderer.glyphHeight(1, rightIconId) - 1, 0, graphics);
		}
	}

	private void loadCardArt()
	{
		retain(1);
		retain(15);
		loadResources();
	}

	// Runs one step of the startup loading sequence
	private void loadMenuStep()
	{
		switch (stepIndex)
		{
			case 0:
				hideMarker();
				break;
			case 1:
				releaseTableResources();
				repaintFlags = 0;
				loadCardArt();
				break;
			case 2:
				release(37);
				loadResources();
				stepIndex = 2;
				break;
				
			case 3:
				menuRedraw = true;
				retain(14);
				loadResources();
				break;
				
			case 4:
				loadBackdrop();
				break;
				
			case 5:
				{
					// The font bytes are read before resource 14 is released, so this load must
					// stay ahead of the release.
					FontRenderer.load(getBytes(14), 36);
					release(14);
					buildMainMenu();
					freeView = false;
					if (savedMenuIndex != -1)
					{
						selectedIndex = savedMenuIndex;
						savedMenuIndex = -1;
						break;
					}
					selectedIndex = 1;
					break;
				}
				
			case 6: // last step
				currentLevel = 1;
				// This returns before drawLoadingCards, and the index goes back to 0 so the next
				// run starts at case 0.
				stepIndex = 0;
				if (soundAsked)
				{
					playTrack(0, true, 1);
				}
				queueReadIndex = queueWriteIndex;
				keyState = 0;
				heldKeys = 0;
				collected = 0;
				keyRepeatTimer = 0;
				setLayout(returnState, returnMode);
				return;

			default:
				break;
		}
		
		// Every step except the last runs drawLoadingCards and advances. At the initial -1 the
		// first call only hits the default case, loads step -1 and moves to 0.
		drawLoadingCards(stepIndex);
		stepIndex++;
	}
	private void openGameMenu()
	{
		menuRedraw = true;
		if (savedMenuIndex != -1)
		{
			selectedIndex = savedMenuIndex;
			savedMenuIndex = -1;
		} 
		else
		{
			selectedIndex = 0;
		}
		buildGameMenu();
		handleEvent(7);
		inputMode = 5;
	}
	private void showVersionScreen()
	{
		releaseInfoPages(false);
		hideMarker();
		retain(39);

		if (versionText == null)
		{
			// The version is read once and kept for the credits page.
			versionText = GloftSEPO.instance.getAppProperty("MIDlet-Version");
		}
		creditsOffset = -1;
		pauseTimer = 114;
		// Keeps the menu position so openGameMenu or startup step 5 can put it back.
		savedMenuIndex = selectedIndex;
		
		loadResources();
	}

	private void prepareGameHelp()
	{
		// inGameHelp keeps resource 15 and the current help page, and makes returnToMenu call
		// pauseGame instead of setLayout.
		inGameHelp = true;
		prepareHelp();
	}
	private void prepareHelp()
	{
		releaseInfoPages(false);
		hideMarker();
		loadCardArt();
		retain(41);
		loadResources();
		menuRedraw = true;
		savedMenuIndex = selectedIndex;
		selectedIndex = 0;
		drawnHelpPage = -1;

		if (!inGameHelp)
			helpPage = 0;
		helpTopLine = -1;
	}
	private void releaseInfoPages(boolean music)
	{
		if (!inGameHelp)
			release(15);

		release(39);
		release(41);
		loadResources();
	}
	private void updatePressKey()
	{
		drawCursorArrows();
		// keyState & ~heldKeys keeps only keys not already held, so a held key acts once.
		if ((keyState & ~heldKeys) != 0)
		{
			stopCurrentTrack();
			inputMode = 2;
			selectedIndex = 0;
		}
	}
	private void handleInput()
	{
		// A fixed key sequence unlocks every entry in levelWins
		if ((keyState & ~heldKeys) != 0)
		{
			if (cheatStep == 0 && (keyState & ~heldKeys & 4) != 0)
			{
				cheatStep++;
				return;
			}
			if (cheatStep == 1 && (keyState & ~heldKeys & 1024) != 0)
			{
				cheatStep++;
				return;
			}
			if (cheatStep == 2 && (keyState & ~heldKeys & 512) != 0)
			{
				cheatStep++;
				return;
			}
			if (cheatStep == 3 && (keyState & ~heldKeys & 32) != 0)
			{
				cheatStep++;
				// Raises entries 0 to 7 to at least 1; entry 8 is left as it is, but all 9 bytes
				// are saved.
				for (int field = 0; field < 8; field++)
				{
					if (levelWins[field] < 1)
					{
						levelWins[field] = 1;
					}
				}
				writeRecord(3, levelWins, 9);
				return;
			}
			// Any other new key, including one after the sequence is complete, starts the sequence
			// over.
			cheatStep = 0;
		}
		drawCursorArrows();
		menuRedraw = false;
		if (!soundAsked)
		{
			showConfirm(2490376);
			if (soundEnabled)
			{
				selectedIndex = 0;
			} 
			else
			{
				selectedIndex = 1;
			}
			previousIndex = selectedIndex;
			savedMenuIndex = -1;
		} 
		else
		{
			handleMenuKeys();
		}
	}
	private void drawBlinkText()
	{
		// The background and panel are drawn once; panelPending is set again when the screen is
		// left.
		if (panelPending)
		{
			panelPending = false;
			
			int val = 0;
			
			hideMarker();
			drawScene();
			fillPageStripes(val, 58, SCREEN_WIDTH - (val << 1), 21);
			
			drawIcons(14, -1);
		}
		
		// Switches style between 0 and 1 every 330 animClock units.
		drawCentered(getString(2490414), 65, 65, ((animClock % 660L) < 330L) ? 0 : 1);
	}
	
	private void drawMenu()
	{
		if (newBestScore)
		{
			drawBlinkText();
			if ((keyState & ~heldKeys) != 0)
			{
				panelPending = true;
				releaseTableResources();
				loadingStep = 0;
				setLayout(2, 0);
			}
			return;
		}
		if (previousIndex != selectedIndex)
		{
			isActive = false;
			drawCentered(menuItems[previousIndex], 65, cursorY, 0);
		}
		int lineHeightDouble = FontRenderer.glyphHeight(2, 0) << 1;
		int promptLines = 0;
		int maxWidth = 0;
		if (confirmId != 0)
		{
			promptLines = 2;
			
			String prompt = new StringBuffer().append(getString(confirmId)).append(" ?").toString();
			
			maxWidth = measureText(prompt);
		}
		// The box holds the items, an optional two-line prompt and one spare line split as half a
		// line above and below. Example: font height 8, three items and a prompt give 16 * (3 + 1
		// + 2) = 96, top = 17 and textTop = 26.
		int menuPx = lineHeightDouble * (menuCount + 1 + promptLines);
		int top = 65 - (menuPx >> 1);
		int textTop = top + (lineHeightDouble >> 1) + 1;
		// The frame and unselected items are only redrawn when a full redraw is flagged. Otherwise
		// only the selected item is refreshed, and both flags are cleared at the end.
		if ((menuRedraw || isActive))
		{
			for (int i = 0; i < menuCount; i++)
			{
				int w = measureText(menuItems[i]);
				if (w > maxWidth)
				{
					maxWidth = w;
				}
			}
			// Width is the widest text plus two icon widths plus 16. Example: text 90 and icon 8
			// give 122. It is capped at 127 so it stays inside the 130-pixel-wide drawing area.
			int box = maxWidth + ((FontRenderer.glyphWidth(1, 5) << 1) + 16);
			if (box >= SCREEN_WIDTH)
			{
				box = 127;
			}
			int left = 65 - (box >> 1);
			graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			graphics.setColor(0x10082);
			graphics.fillRoundRect(left, top, box, menuPx, 10, 10);
			graphics.setColor(0xffffff);
			graphics.drawRoundRect(left, top, box, menuPx, 10, 10);
		}
		drawIcons(8, -1);

		if (confirmId != 0)
		{
			String prompt = new StringBuffer().append(getString(confirmId)).append(" ?").toString();
			
			drawCentered(prompt, 65, textTop, 0);
			textTop += lineHeightDouble << 1;
		}
		for (int j = 0; j < menuCount; j++)
		{
			if (j == selectedIndex)
			{
				int w = measureText(menuItems[j]);
				// The selected item shows for the first half of each 1000-unit period and is
				// erased with the box colour for the rest.
				if ((animClock % 1000L) < 500L)
				{
					drawCentered(menuItems[j], 65, textTop, 0);
				} 
				else
				{
					graphics.setColor(0x10082);
					graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					graphics.fillRect(65 - (w >> 1), textTop, w + 1, lineHeightDouble);
				}
				
				setMarker(65 - (w >> 1) - 5 + 4, textTop, false);
				cursorY = textTop;
				showMarker();
			} 
			else if (menuRedraw || isActive)
			{
				drawCentered(menuItems[j], 65, textTop, 0);
			}
			textTop += lineHeightDouble;
		}
		
		isActive = false;
		menuRedraw = false;
		handleMenuKeys();
	}

	// Draws the current choice with sliding arrows on both sides
	private void drawCursorArrows()
	{
		isActive = true;
		updateSlide();
		drawBackdrop(2);
		int lineHeight = FontRenderer.glyphHeight(2, 0);
		int top = 91;
		int arrowWidth = FontRenderer.glyphWidth(1, 4);
		int arrowHeight = FontRenderer.glyphHeight(1, 4);
		int textWidth = 0;
		if (inputMode == 3)
		{
			textWidth = drawCentered(getString(2490377), 65, top, 0);
		} else if (soundAsked)
		{
			int menuTop = top + lineHeight + (lineHeight >> 1);
			if ((animTick % 20) < 10)
			{
				String prompt = new StringBuffer().append("_1").append(getString(2490378)).toString();
				
				drawCentered(prompt, 65, menuTop, 0);
			}
			if (soundAsked)
			{
				textWidth = drawCentered(menuItems[selectedIndex], 65, top, 0);
			}
		}
		if (soundAsked)
		{
			// The arrows sit half an arrow width beyond each side of the text plus arrowOffset, so
			// they sweep outward as it rises, and they are centred on the text line.
			FontRenderer.drawGlyph(1, 4, 65 - (textWidth >> 1) - (arrowWidth >> 1) - arrowWidth - arrowOffset, top + (lineHeight >> 1) - (arrowHeight >> 1), 0, graphics);
			FontRenderer.drawGlyph(1, 3, 65 + (textWidth >> 1) + (arrowWidth >> 1) + arrowOffset + 1, top + (lineHeight >> 1) - (arrowHeight >> 1), 0, graphics);
		}
		isActive = false;
	}
	private void drawCreditsPage()
	{
		// creditsOffset -1 means the page is not yet drawn. Setting it to 0 also gives the starting
		// row offset used by updateCreditsScroll.
		if (creditsOffset == -1)
		{
			drawMenuPanel();
			int id = 2555904;
			int y = 29;
			// Five lines at y 29 to 65; y ends at 74, the icon goes beside the last line and the
			// version line goes at 74.
			for (int i = 2555904; i <= 2555908; id++, y += 9, i++)
			{
				drawCentered(getString(id), 65, y, 0);
			}
			drawIconBox(25, y - 9);

			String looping = new StringBuffer().append(getString(2555909)).append(versionText).toString();
			
			drawCentered(looping, 65, y, 0);
		}
		delayTimer = -1;
		creditsOffset = 0;
		if ((keyState & ~heldKeys & 65536) != 0)
		{
			returnToMenu();
		}
		if ((keyState & ~heldKeys & 4227136) != 0)
		{
			inputMode = 1;
		}
	}
	// Draws a small round icon outlined in dark blue
	private void drawIconBox(int x, int y)
	{
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		graphics.setColor(0xff00009c);
		graphics.drawLine(x + 1, y - 1, x + 5, y - 1);
		graphics.drawLine(x + 1, y + 7, x + 5, y + 7);
		graphics.drawLine(x, y, x + 6, y);
		graphics.drawLine(x, y + 6, x + 6, y + 6);
		graphics.drawLine(x - 1, y + 1, x + 7, y + 1);
		graphics.drawLine(x - 1, y + 2, x + 7, y + 2);
		graphics.drawLine(x - 1, y + 3, x + 7, y + 3);
		graphics.drawLine(x - 1, y + 4, x + 7, y + 4);
		graphics.drawLine(x - 1, y + 5, x + 7, y + 5);
		graphics.setColor(0xffffffff);
		graphics.drawLine(x + 2, y, x + 4, y);
		graphics.drawLine(x + 2, y + 6, x + 4, y + 6);
		graphics.drawLine(x + 1, y + 1, x + 5, y + 1);
		graphics.drawLine(x + 1, y + 5, x + 5, y + 5);
		graphics.drawLine(x, y + 2, x + 6, y + 2);
		graphics.drawLine(x, y + 3, x + 6, y + 3);
		graphics.drawLine(x, y + 4, x + 6, y + 4);
		graphics.setColor(0xff00009c);
		graphics.drawLine(x + 2, y + 1, x + 4, y + 1);
		graphics.drawLine(x + 2, y + 5, x + 4, y + 5);
		graphics.drawLine(x + 1, y + 2, x + 1, y + 4);
		graphics.drawLine(x + 5, y + 2, x + 5, y + 4);
		graphics.drawLine(x + 3, y + 3, x + 5, y + 3);
	}

	private void returnToMenu()
	{
		releaseInfoPages(false);
		if (inGameHelp)
		{
			pauseGame();
			drawScene();
		} 
		else
		{
			setLayout(2, 0);
		}
		textScroll = 0;
		isActive = true;
		menuRedraw = true;
		// Clearing inGameHelp turns help page switching back on.
		inGameHelp = false;
	}

	/**
	 * Each page shows 11 lines for 5000 frameDelta units. Rows 2555910 to 2555964 make five pages.
	 * A new key sets delayTimer to 1 so the countdown below runs out and turns the page at once.
	 */
	private void updateCreditsScroll()
	{
		if ((keyState & ~heldKeys) != 0)
		{
			delayTimer = 1;
			if ((keyState & ~heldKeys & 65536) != 0)
			{
				returnToMenu();
				return;
			}
		}
		
		// On the first call delayTimer is still -1 from the credits page, so the first page is
		// drawn at once.
		if (delayTimer > 0)
		{
			delayTimer -= frameDelta;
			if (delayTimer <= 0)
			{
				delayTimer = 0;
				creditsOffset += 11;
				queueReadIndex = queueWriteIndex;
				keyState = 0;
				heldKeys = 0;
				collected = 0;
				keyRepeatTimer = 0;
			}
		}
		
		if (delayTimer > 0)
		{
			return;
		}
		delayTimer = 5000;
		
		int currRow = 2555910 + creditsOffset;
		if (currRow >= 2555965)
		{
			returnToMenu();
			return;
		}
		
		drawMenuPanel();
		drawCentered(new StringBuffer().append("_1").append(getString(2490372)).toString(), 65, 5, 0);
		
		int currRow2 = currRow;
		for (int currLine = 0; currLine < 11; currRow2++, currLine++)
		{
			if (currRow2 >= 2555965)
			{
				break;
			}
		
			// Rows sit 9 pixels apart from y 18, below the title at y 5.
			drawCentered(getString(currRow2), 65, (currLine + 2) * 9, 0);
		}
	}

	private void drawExampleHand(int id, int y)
	{
		int[] item = {0, 1, 2, 3, 4};

		switch (id)
		{
			case 2687001:
				item[0] = 8;
				item[1] = 9;
				item[2] = 10;
				item[3] = 11;
				item[4] = 12;
				break;
			case 2687002:
				item[0] = 29;
				item[1] = 30;
				item[2] = 31;
				item[3] = 32;
				item[4] = 33;
				break;
			case 2687003:
				item[0] = 10;
				item[1] = 23;
				item[2] = 36;
				item[3] = 49;
				item[4] = 13;
				break;
			case 2687004:
				item[0] = 11;
				item[1] = 37;
				item[2] = 24;
				item[3] = 29;
				item[4] = 3;
				break;
			case 2687005:
				item[0] = 27;
				item[1] = 29;
				item[2] = 32;
				item[3] = 37;
				item[4] = 38;
				break;
			case 2687006:
				item[0] = 4;
				item[1] = 31;
				item[2] = 19;
				item[3] = 20;
				item[4] = 47;
				break;
			case 2687007:
				item[0] = 5;
				item[1] = 31;
				item[2] = 18;
				item[3] = 19;
				item[4] = 48;
				break;
			case 2687008:
				item[0] = 10;
				item[1] = 36;
				item[2] = 16;
				item[3] = 42;
				item[4] = 40;
				break;
			case 2687009:
				item[0] = 12;
				item[1] = 38;
				item[2] = 43;
				item[3] = 2;
				item[4] = 34;
				break;
			default:
				break;
		}

		// Five icons 18 pixels apart at x 22, 40, 58, 76 and 94. Unlisted ids draw items 0 to 4.
		int x = 22;
		for (int i = 0; i < item.length; i++)
		{
			drawCardFace(item[i], x, y, false);
			x += 18;
		}
	}

	// Help pages: page 0 is the index, pages 1 to 6 show scrollable text
	private void updateHelpPages()
	{
		if ((keyState & ~heldKeys & 65536) != 0)
		{
			if (helpPage != 0 && !inGameHelp)
			{
				helpPage = 0;
				menuRedraw = true;
				isActive = true;
				helpTopLine = -1;
			} 
			else
			{
				returnToMenu();
			}
		} 
		else if (menuRedraw || (keyState & ~heldKeys) != 0)
		{
			menuRedraw = (keyState & ~heldKeys) != 0;
			int lineHeight = FontRenderer.glyphHeight(1, 9);
			int y = 18;
			int x = 5;
			int beginStr = 0;
			int endStr = 0;
			int lineHeight2 = 9;
			int itemHeight = lineHeight2;
			int puffer = -1;
			int scrollSize = 0;
			switch (helpPage)
			{
				case 0:
					beginStr = 2686976;
					endStr = 2686982;
					x = FontRenderer.glyphWidth(1, 5) + 10;
					lineHeight2 = 15;
					break;
				case 1:
					beginStr = 2686983;
					endStr = 2686994;
					break;
				case 2:
					beginStr = 2686995;
					endStr = 2686999;
					break;
				case 3:
					beginStr = 2687000;
					endStr = 2687009;
					// Help page 3 puts a 25-pixel icon row under each line.
					itemHeight += 25;
					break;
				case 4:
					beginStr = 2687010;
					endStr = 2687015;
					break;
				case 5:
					beginStr = 2687016;
					endStr = 2687017;
					break;
				case 6:
					beginStr = 2687018;
					endStr = 2687030;
					break;
				default:
					break;
			}
			int backIconWidth = FontRenderer.glyphWidth(1, 12);
			int backIconHeight = FontRenderer.glyphHeight(1, 12);
			if (helpTopLine == -1)
			{
				// -1 means start at the line after beginStr, which is the title drawn at the top.
				helpTopLine = beginStr + 1;
			} 
			
			// true when lines above the first visible one exist
			boolean drawBackButton = helpTopLine != beginStr + 1;
			// true when lines below the last visible one exist
			boolean formatA = false;
			// The index page is drawn only when it is first entered; other pages redraw whenever
			// this block runs.
			if (drawnHelpPage == helpPage && helpPage == 0)
			{

			} 
			else
			{
				drawnHelpPage = helpPage;
				
				if (helpPage != 0)
				{
					boolean muted = inGameHelp;
					inGameHelp = true;
					drawMenuPanel();
					inGameHelp = muted;
				}
				else
				{
					drawMenuPanel();
				}
				
				setSpacing(0, 4, lineHeight2);
				if (helpPage != 0)
				{
					if (helpPage == 1)
					{
						y += -5;
					} 
					else if (helpPage == 2)
					{
						y += -2;
					} 
					else if (helpPage == 3)
					{
						y += -4;
					} 
					else if (helpPage == 4)
					{
						y += -5;
					} 
					else if (helpPage == 5)
					{
						y += -5;
					} 
					else if (helpPage == 6)
					{
						y += -15;
					}
				}
				if (drawBackButton)
				{
					FontRenderer.drawGlyph(1, 13, 65 - (backIconWidth >> 1), y, 0, graphics);
				}
				y += (backIconHeight + 2);
				boolean formatReady = false;
				
				for (int lineId = helpTopLine; lineId <= endStr; lineId++)
				{
					// Stops at the band above the bottom icon, or after one wrapped block. It
					// draws the down icon and sets formatA so scrolling down is allowed.
					if (y <= 0 || y + itemHeight >= SCREEN_HEIGHT - lineHeight || formatReady) 
					{
						formatA = true;
						FontRenderer.drawGlyph(1, 12, 65 - (backIconWidth >> 1), SCREEN_HEIGHT - backIconHeight - 1, 0, graphics);
						break;
					}

					if (helpPage == 0)
					{
						drawText(getString(lineId), x, y, 0);
					} 
					else if (helpPage == 1)
					{
						drawCentered(getString(lineId), 65, y, 0);
					} 
					else if (helpPage == 3)
					{
						drawCentered(getString(lineId), 65, y, 0);
						y += lineHeight2;
						drawExampleHand(lineId, y);
						y += 25;
					} 
					else if (helpPage == 6)
					{
						String test = getString(lineId);
						drawText(test, x, y, 0);
						
						// Lines after the page title carry a right-aligned value
						if (lineId >= beginStr + 2 && lineId <= endStr) {
							// Example: lineId 2687020 gives hintId 2687031 and endStr 2687030
							// gives 2687041, so eleven value strings pair with the lines after the
							// title.
							int hintId = 2687031 + (lineId - 2687018 - 2);

							int hintWidth = measureText(getString(hintId));
							int hintX = SCREEN_WIDTH - hintWidth - 5;

							drawText(getString(hintId), hintX, y, 0);
						}
					} 
					else
					{
						textScroll = 0;
						drawTextBox(getString(lineId), y, 120, SCREEN_HEIGHT - y - lineHeight + 20, 0);
						formatReady = true;
					}
					if (helpPage != 3)
					{
						y += lineHeight2;
					}
				}
				
				resetSpacing();
				drawCentered(getString(beginStr), 65, 3, 0);
			}
			if (helpPage == 0)
			{
				// Same y as the drawing loop: 18, then the icon height plus 2, then 15 per row.
				setMarker(x, selectedIndex * lineHeight2 + 15 + 3 + backIconHeight + 2, false);
				showMarker();
				
				if ((keyState & ~heldKeys & 0x40008) != 0)
				{
					selectedIndex--;
					if (selectedIndex < 0)
					{
						// Six index entries wrap around, and entry i opens page i + 1.
						selectedIndex = 5;
					}
				} 
				else if ((keyState & ~heldKeys & 0x200200) != 0)
				{
					selectedIndex = (byte) ((selectedIndex + 1) % 6);
				} 
				else if ((keyState & ~heldKeys & 0x400040) != 0 || (keyState & ~heldKeys & 0x8000) != 0)
				{
					helpTopLine = -1;
					helpPage = (byte) (selectedIndex + 1);
				}
			} 
			else
			{
				hideMarker();
				
				if ((keyState & ~heldKeys & 0x200240) != 0 && formatA)
				{
					if (helpTopLine < endStr)
					{
						helpTopLine++;
					}
				}
				else if ((keyState & ~heldKeys & 0x40008) != 0 && drawBackButton && helpTopLine > beginStr + 1)
				{
					helpTopLine--;
				}
				if ((keyState & ~heldKeys) != 0)
				{
					handleRepeatKeys();
				}
			}
			// Page switching is off while inGameHelp is set.
			if (!inGameHelp)
			{
				if ((keyState & ~heldKeys & 0x80020) != 0)
				{
					textScroll = 0;
					helpTopLine = -1;
					if (helpPage > 0)
					{
						helpPage--;
					} 
					else 
					{
						// Going back from the index wraps to page 6; going forward from page 6
						// leaves the menu instead.
						helpPage = 6;
					}
				} 
				else if ((keyState & ~heldKeys & 0x100080) != 0)
				{
					nextHelpPage();
				}
			}
		}
	}

	private void nextHelpPage()
	{
		if (helpPage == 6)
		{
			returnToMenu();
			return;
		}
		helpTopLine = -1;
		textScroll = 0;
		// Page 6 has returned above, so the modulo never wraps to 0 here.
		helpPage = (helpPage + 1) % 7;
	}

	// Moves the arrow offset back and forth between 0 and 5
	private void updateSlide()
	{
		if (slideDirection == 0)
		{
			arrowOffset++;
			if (arrowOffset > 5)
			{
				arrowOffset = 5;
				slideDirection = 1;
			}
		} 
		else
		{
			arrowOffset--;
			if (arrowOffset < 0)
			{
				arrowOffset = 0;
				slideDirection = 0;
			}
		}
	}

	private boolean handleMenuKeys() {
		boolean moved = false;
		boolean pressed = false;
		if (savedMenuIndex != -1) {
			selectedIndex = savedMenuIndex;
			savedMenuIndex = -1;
		}
		previousIndex = selectedIndex;
		// only keys that went down since the last frame count
		if ((keyState & ~heldKeys) != 0) {
			pressed = true;
			if ((keyState & ~heldKeys & 0x300280) != 0) {
				moved = true;
				slideDirection = 1;
				selectedIndex++;
				if (selectedIndex >= menuCount) {
					selectedIndex = 0;
				}
			} else if ((keyState & ~heldKeys & 0xc0028) != 0) {
				moved = true;
				slideDirection = -1;
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = (byte) (menuCount - 1);
				}
			} else if ((keyState & ~heldKeys & 0x408040) != 0 || (keyState & ~heldKeys & 0x10000) != 0) {
				// In layout 5 this key acts as id 10 whatever item is highlighted.
				if (layout == 5 && (keyState & ~heldKeys & 0x10000) != 0) {
					action = 10;
				} else {
					action = menuIds[selectedIndex];
				}
				boolean refresh = true;
				switch (action) {
					case 0:
						{
							isQuickGame = true;
							closePicker(true);
							releaseBackdrop();
							// count the leading levels already won
							int lastActive;
							// Stops at the first level not won or at the last level; wins
							// {2,1,0,...} over 9 levels leave lastActive at 2, so the opponent is
							// drawn from levels 0 to 2.
							for (lastActive = 0; lastActive + 1 < levelCount && levelWins[lastActive] > 0; lastActive++) {}
							// One option each for a win on level 0 and on the middle level
							// (levelCount >> 1); gameType is drawn from 0 to that count.
							int options = 0;
							if (levelWins[0] > 0) {
								options++;
							}
							if (levelWins[levelCount >> 1] > 0) {
								options++;
							}
							levelIndex = Math.abs(random.nextInt()) % (lastActive + 1);
							gameType = Math.abs(random.nextInt()) % (options + 1);
							setLayout(3, 0);
							break;
						}
					case 1:
						isQuickGame = false;
						closePicker(true);
						if (hasSave(1)) {
							setLayout(3, 1);
							break;
						}
						savedMenuIndex = 1;
						loadingStep = 0;
						setLayout(3, 3);
						freeView = false;
						break;
					case 2:
						closePicker(true);
						loadingStep = 0;
						setLayout(3, 3);
						freeView = true;
						savedMenuIndex = 2;
						break;
					case 3:
						isActive = true;
						soundEnabled = !soundEnabled;
						// The click sound below plays only when the toggle turns sound on; refresh
						// stays false so the blink state is kept.
						pressed = soundEnabled;
						saveSoundSetting();
						refresh = false;
						if (soundEnabled) {
							resetPlayback();
							setMenuItemText(getString(2490379), 3);
						} else {
							stopCurrentTrack();
							stopCurrentTrack();
							setMenuItemText(getString(2490380), 3);
						}
						// Clears all key state so the press that toggled sound is not seen again
						// next frame.
						queueReadIndex = queueWriteIndex;
						keyState = 0;
						heldKeys = 0;
						collected = 0;
						keyRepeatTimer = 0;
						break;
					case 4:
						setLayout(6, 0);
						break;
					case 5:
						setLayout(7, 0);
						break;
					case 6:
						showConfirm(2490375);
						break;
					case 7:
						onConfirm(true);
						break;
					case 8:
						onConfirm(false);
						break;
					case 9:
						showConfirm(2490382);
						break;
					case 10:
						setLayout(3, 14);
						break;
					case 11:
						releaseTableResources();
						setLayout(2, 0);
						break;
					case 14:
						setLayout(3, 1);
						break;
					case 15:
						setLayout(3, returnMode);
						break;
					case 16:
						setLayout(3, returnMode);
						break;
					case 17:
						fromGameMenu = true;
						hideMarker();
						setLayout(3, 14);
						tablePhase = 1;
						break;
					case 18:
						saveScores(true, false);
						clearSavedGame();
						// When settling ends the game, the player goes back to the main menu
						// instead of the table.
						if (!newBestScore) {
							releaseTableResources();
							loadingStep = 0;
							setLayout(2, 0);
							break;
						}
						hideMarker();
						break;
					// Each of these ids picks a different page; the mapping is not in id order (27
					// opens page 4).
					case 22:
						helpPage = 1;
						setLayout(7, 2);
						break;
					case 23:
						helpPage = 2;
						setLayout(7, 2);
						break;
					case 24:
						helpPage = 3;
						setLayout(7, 2);
						break;
					case 25:
						helpPage = 5;
						setLayout(7, 2);
						break;
					case 26:
						helpPage = 6;
						setLayout(7, 2);
						break;
					case 27:
						helpPage = 4;
						setLayout(7, 2);
						break;
					default:
						break;
				}
				if (refresh) {
					ammoCount = 0;
					menuRedraw = true;
				}
			}
		}
		if (pressed && soundAsked) {
			if (skipFirstClick) {
				skipFirstClick = false;
			} else {
				playTrack(7, false, 1);
			}
		}
		return moved;
	}

	/**
	 * Updates every entry with this id; does nothing if the id is not shown.
	 */
	private void setMenuItemText(String text, int id) {
		for (int index = 0; index < menuCount; index++) {
			if (menuIds[index] == id) {
				menuItems[index] = text;
			}
		}
	}

	private void buildMainMenu() {
		menuCount = 0;
		addMenuItem(getString(2490369), 0);
		addMenuItem(getString(2490370), 1);
		addMenuItem(getString(2490374), 2);
		if (soundEnabled) {
			addMenuItem(getString(2490379), 3);
		} else {
			addMenuItem(getString(2490380), 3);
		}
		addMenuItem(getString(2490372), 4);
		addMenuItem(getString(2490373), 5);
		// The clear-data entry appears only when a save exists or seat 0 has chips.
		if (hasSave(1) || hasSave(3) || levelWins[0] != 0) {
			addMenuItem(getString(2490375), 6);
		}
		addMenuItem(getString(2490382), 9);
	}

	private void buildGameMenu() {
		menuCount = 0;
		addMenuItem(getString(2490371), 10);
		if (soundEnabled) {
			addMenuItem(getString(2490379), 3);
		} else {
			addMenuItem(getString(2490380), 3);
		}
		addMenuItem(getString(2490391), 22);
		switch (gameType) {
			case 0:
				addMenuItem(getString(2490392), 23);
				addMenuItem(getString(2490393), 24);
				break;
			case 1:
				addMenuItem(getString(2490394), 27);
				break;
			case 2:
				addMenuItem(getString(2490395), 25);
				addMenuItem(getString(2490396), 26);
				break;
			default:
				break;
		}
		addMenuItem(getString(2490386), 17);
		// Entry 11 is left out once case 0 of the menu input has set isQuickGame.
		if (!isQuickGame) {
			addMenuItem(getString(2490381), 11);
		}
		addMenuItem(getString(2490385), 18);
	}

	/**
	 * Capacity is 10 entries; the menus built here add at most 8, and an eleventh would overflow
	 * the arrays.
	 */
	private void addMenuItem(String text, int id) {
		menuItems[menuCount] = text;
		menuIds[menuCount] = (byte) id;
		menuCount++;
	}

	private void drawMenuPanel() {
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		graphics.setColor(0xffffff);
		graphics.drawRect(0, 0, 129, 129);
		graphics.setColor(0x383838);
		graphics.fillRect(1, 1, 128, 128);
		int titleId = 14;
		if (inGameHelp) {
			titleId = -1;
		}
		drawIcons(titleId, 10);
	}

	private void updateIdle() {}

	private void showConfirm(int messageId) {
		confirmId = messageId;
		newBestScore = false;
		// The caller's highlight is saved for restoring on "no"; the highlight starts on index 1,
		// the id 8 entry that answers no.
		helpPage = selectedIndex;
		selectedIndex = 1;
		previousIndex = selectedIndex;
		menuRedraw = true;
		handleEvent(7);
		menuCount = 0;
		addMenuItem(getString(2490405), 7);
		addMenuItem(getString(2490406), 8);
		drawIcons(8, -1);
		setLayout(2, 5);
	}

	private void onConfirm(boolean yes) {
		switch (confirmId) {
			case 2490375:
				if (yes) {
					byte[] data = new byte[1];
					// A first byte of -1 marks the slot as cleared for hasSave.
					data[0] = -1;
					writeRecord(1, data, 1);
					writeRecord(2, data, 1);
					writeRecord(3, data, 1);
					loadLevelData();
					selectedIndex = 0;
				}
				break;
			case 2490376:
				soundEnabled = yes;
				saveSoundSetting();
				soundAsked = true;
				setLayout(2, 3);
				playTrack(0, true, 1);
				break;
			case 2490382:
				if (yes) {
					// Clearing keepRunning ends the run loop; returning here skips rebuilding the
					// menu.
					keepRunning = false;
					return;
				}
				break;
			default:
				break;
		}
		// The sound prompt neither restores the old highlight nor returns to the main menu layout.
		if (!yes && confirmId != 2490376) {
			selectedIndex = helpPage;
		}
		buildMainMenu();
		if (confirmId != 2490376) {
			setLayout(2, 2);
		}
		confirmId = 0;
		hideMarker();
	}

	private void updateScreen() {
		switch (inputMode) {
			case 0:
				stepIndex = 0;
				loadingCardsShown = -1;
				returnState = 2;
				if (returnMode == 9) {
					returnMode = 3;
				} else {
					returnMode = 2;
				}
				inputMode = 1;
				break;
			case 1:
				loadMenuStep();
				break;
			case 2:
				handleInput();
				break;
			case 3:
				updatePressKey();
				break;
			case 4:
				openGameMenu();
				break;
			case 5:
				drawMenu();
				break;
			case 8:
				updateIdle();
				break;
			default:
				break;
		}
		// Music stops whenever the layout has left 2.
		if (layout != 2) {
			stopCurrentTrack();
			stopCurrentTrack();
		}
	}

	private void updateCredits() {
		switch (inputMode) {
			case 0:
				showVersionScreen();
				inputMode = 2;
				break;
			case 1:
				updateCreditsScroll();
				break;
			case 2:
				drawCreditsPage();
				break;
			default:
				break;
		}
	}

	public void runLoadStep() {
		switch (stepIndex) {
			case 0:
				hideMarker();
				break;
			case 1:
				if (gameHelpRequested) {
					prepareGameHelp();
					break;
				}
				prepareHelp();
				break;
			// Step 6 finishes: stepIndex is reset and the method returns without drawing or
			// advancing; steps 2 to 5 only draw progress.
			case 6:
				currentLevel = 1;
				stepIndex = 0;
				inputMode = 1;
				return;
			default:
				break;
		}
		drawLoadingCards(stepIndex);
		stepIndex++;
	}

	private void updateHelp() {
		switch (inputMode) {
			case 0:
				inputMode = 3;
				gameHelpRequested = false;
				break;
			case 1:
				updateHelpPages();
				break;
			case 2:
				inputMode = 3;
				gameHelpRequested = true;
				break;
			case 3:
				runLoadStep();
				break;
			default:
				break;
		}
	}

	private boolean hasSave(int record) {
		boolean found = false;
		try {
			String[] names = RecordStore.listRecordStores();
			if (names != null) {
				for (int index = 0; index < names.length; index++) {
					if (names[index].compareTo("GLPokerSave") == 0) {
						byte[] data = readRecord(record);
						// a first byte of -1 marks a cleared slot
						if (data != null && data[0] != -1) {
							found = true;
						}
					}
				}
			}
		} catch (Exception e) {}
		return found;
	}

	private boolean writeRecord(int record, byte[] data, int length) {
		try {
			RecordStore store = RecordStore.openRecordStore("GLPokerSave", true);
			// Record ids start at 1, so the store is padded with empty records until slot "record"
			// exists; writing slot 3 into an empty store adds three records first.
			while (store.getNumRecords() < record + 1) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(record, data, 0, length);
			store.closeRecordStore();
			store = null;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private byte[] readRecord(int record) {
		byte[] data = null;
		try {
			RecordStore store = RecordStore.openRecordStore("GLPokerSave", false);
			// Mirrors the padding in writeRecord: slot N exists only when the store holds at least
			// N+1 records; otherwise null is returned.
			if (record <= store.getNumRecords() - 1) {
				data = store.getRecord(record);
			}
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {}
		return data;
	}

	public GameScreen() {
		super(true);
		random = new Random();
		initTables();
		resetPlayback();
		setLayout(1, 0);
		Display.getDisplay(GloftSEPO.instance).setCurrent(this);
		new Thread(this).start();
	}

	public void onResume() {
		if (GloftSEPO.paused) {
			Display.getDisplay(GloftSEPO.instance).setCurrent(this);
		}
		// The 130x130 off-screen buffer is made once; paint copies it to the screen each frame.
		if (bufferImage == null) {
			bufferImage = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
			graphics = bufferImage.getGraphics();
			graphics.setFont(font);
		}

		GloftSEPO.paused = false;
		appStarted = true;
		// Clears the paint guard so the next paint runs.
		painting = false;
		forceRedraw = true;
		this.repaint();
	}

	public void run() {
		// The loop ends when the exit confirmation clears keepRunning, and then the app is
		// destroyed; while a paint is in progress it skips drawing.
		while (keepRunning && GloftSEPO.instance != null) {
			if (painting) {
				continue;
			}
			long startMillis = System.currentTimeMillis();
			if (!GloftSEPO.paused) {
				this.repaint();
				this.serviceRepaints();
			}
			try {
				// Targets about 66 ms per frame and sleeps at least 16 ms; a frame taking 20 ms
				// sleeps 46 ms, one taking 60 ms sleeps 16.
				long wait = 66L - (System.currentTimeMillis() - startMillis);
				if (wait < 16L) {
					wait = 16L;
				}
				Thread.sleep(wait);
			} catch (Exception e) {}
		}
		if (GloftSEPO.instance != null) {
			GloftSEPO.instance.destroyApp(true);
		}
	}

	// -----------CALLBACK METHODS------------------

	public void paint(Graphics g) {
		// painting keeps a paint from starting while another is running.
		if (painting || GloftSEPO.paused) {
			return;
		}
		painting = true;
		Menu.update();
		updateClock();
		updateFrame();
		g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawMarker(g);
		Menu.drawAll(null);
		Menu.drawAll(g);
		if ((keyState & 0x8000) != 0) {
			// These two keys are released after each frame, so they count as single-frame presses.
			queueKey(0x8000, 0);
		}

		if ((keyState & 0x10000) != 0) {
			queueKey(0x10000, 0);
		}

		painting = false;
	}

	private void updateFrame() {
		dirtyScreen = false;
		updateKeys(true);
		switch (layout) {
			case 1:
				updateIntro();
				break;
			case 3:
				tick();
				break;
			case 2:
				updateScreen();
				break;
			case 6:
				updateCredits();
				break;
			case 7:
				updateHelp();
				break;
			default:
		}
	}

	/**
	 * returnMode is reset to -1 here, so callers must set it after this call.
	 */
	public void setLayout(int newLayout, int mode) {
		prevMenu = layout;
		layout = (byte) newLayout;
		inputMode = (byte) mode;
		returnMode = -1;
	}

	private void updateIntro() {
		switch (inputMode) {
			case 0:
				// Loads and shows the splash, then waits 2500 ms of frame time, about 38 frames at
				// 66 ms, before going on.
				if (delayTimer == 0) {
					retain(31);
					loadResources();
					drawBackdrop(0);
					release(31);
					delayTimer = 2500;
				} else {
					delayTimer -= frameDelta;
					if (delayTimer <= 0) {
						delayTimer = 0;
						inputMode = 1;
					}
				}
				break;
			case 1:
				loadSoundSetting();
				inputMode = 2;
				stepIndex = 0;
				break;
			case 2:
				// Loading is spread over three frames so progress can be drawn between steps.
				switch (stepIndex) {
					case 0:
						retain(38);
						loadCardArt();
						break;
					case 1:
						loadLevelData();
						loadFonts();
						break;
					case 2:
						resetPlayback();
						prepareMidi();
						handleEvent(0);
						break;
					default:
						break;
				}
				if (stepIndex < 3) {
					drawLoadingCards(stepIndex);
					stepIndex++;
				} else {
					returnState = 2;
					returnMode = 2;
					loadMenuStep();
					savedMenuIndex = 0;
				}
				break;
			default:
				break;
		}
	}

	private void updateClock() {
		animTick++;
		frameStartTime = animClock;
		animClock = System.currentTimeMillis();
		// Milliseconds since the previous paint; the countdown timers subtract this.
		frameDelta = (int) (animClock - frameStartTime);
	}

	public void loadBackdrop() {
		// Does nothing if resource 30 is already loaded.
		if (data[30] != null) {
			return;
		}
		retain(30);
		loadResources();
	}

	private void releaseBackdrop() {
		release(30);
		loadResources();
	}

	private void drawBackdrop(int kind) {
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		switch (kind) {
			case 1:
			case 2:
				graphics.drawImage(getImage(30), 0, 0,
						Graphics.TOP | Graphics.LEFT);
				break;
			case 0:
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				graphics.drawImage(getImage(31), 65, 65, Graphics.HCENTER | Graphics.VCENTER);
				break;
			default:
				break;
		}
	}

	public void hideNotify() {
		// Keys are cleared on pause so a key held when the screen hid does not stay down after
		// resume.
		if (!GloftSEPO.paused) {
			GloftSEPO.paused = true;
			queueReadIndex = queueWriteIndex;
			keyState = 0;
			heldKeys = 0;
			collected = 0;
			keyRepeatTimer = 0;
			stopCurrentTrack();
			stopCurrentTrack();
			if (layout == 3 && inputMode == 14) {
				// In this table mode, a cursor position other than 1 (or other than 1 and 2 at
				// gameType 0) saves its state before the cursor is forced to 2.
				if (gameType == 0 && tablePhase != 1 && tablePhase != 2
						|| gameType == 1 && tablePhase != 1
						|| gameType == 2 && tablePhase != 1) {
					hideMarker();
					savedRepaintFlags = repaintFlags;
					savedTablePhase = tablePhase;
				}
				fromGameMenu = false;
				tablePhase = 2;
			}
		}
	}

	public void showNotify() {
		// Key state is cleared only once onResume has set appStarted.
		if (appStarted) {
			queueReadIndex = queueWriteIndex;
			keyState = 0;
			heldKeys = 0;
			collected = 0;
			keyRepeatTimer = 0;
			GloftSEPO.paused = false;
		}
	}

	public void keyPressed(int key) {
		queueKey(keyToMask(key), 1);
	}

	public void keyReleased(int key) {
		queueKey(keyToMask(key), 0);
	}

	private void loadSoundSetting() {
		if (hasSave(5)) {
			// A stored 1 means sound on; with no saved setting sound defaults to on.
			soundEnabled = readRecord(5)[0] != 0;
		} else {
			soundEnabled = true;
		}
	}

	private void saveSoundSetting() {
		byte[] data = new byte[1];
		data[0] = (byte) (soundEnabled ? 1 : 0);
		writeRecord(5, data, data.length);
	}

	private void drawOutlinedText(String text, int x, int y, int fillColor, int outlineColor) {
		graphics.setFont(font);
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		// The outline is four copies shifted by one pixel; the fill is drawn last so it sits on
		// top.
		graphics.setColor(outlineColor);
		graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(fillColor);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
