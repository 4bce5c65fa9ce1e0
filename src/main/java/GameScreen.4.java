import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// This file is one excerpt of the GameScreen class. It holds the per-frame update and draw
// logic for several game states, along with the field declarations they share. Members used
// here but declared in other excerpts:
//   public static String getString(int index)
//   public void playTrack(int track, boolean loop, int volume)
//   private void stopCurrentTrack()
//   private String nextToken(String text)
//   public int drawCentered(String text, int x, int y, int width)
//   private void initDeck()
//   private int evaluateHand(int[] cards)
//   private int applyCombo(int[] cards)
//   private void resetRound(int round)
//   private void unloadCards()
//   private void endTurn()
//   private void settleBet(boolean win)
//   private void startPause(int mode)
//   private void drawOptions()
//   private void drawStatusBar()
//   private void drawBetChoices()
//   private void animateDeath()
//   private void saveBestScore()
//   private void saveGame()
//   private void setCellWidth(int width)
//   private void drawIconRows()
//   public void drawScene()
//   public void showMarker()
//   public void advanceAnimation()
//   private void drawQueuedMessages()
//   private void clearQueuedMessages()
//   private void resetIconStates(int slot, boolean state)
//   private void setIconStates(int state)
//   private void writeFlag()
//   private void updateLevelProgress()
//   private void drawTitleText()
//   private void handleEvent(int event)
//   public static void updateKeys(boolean pressed)
//   public void drawIcons(int x, int y)
//   public void setState(int state, int time)
//   int dealCard()
//   queueMessage(int kind, String text, int delay)
//   queueEffect(int kind, int amount, boolean flag)
//   boolean tryPay(int side, int amount)
//   int decideBet(int[] cards, int total, boolean doubled, int bet, int won, int room)
//   String amountLabel(int amount, boolean signed)
//   sortHand(int[] cards)
//   drawIconRow(int[] ranks, int[] held, int[] suits, int x, int y)
public final class GameScreen extends GameCanvas implements Runnable {
    private static final int DEAL_TIME = 2500;

    private static byte[] data;
    private boolean running = false;
    private Player[] players;
    public static int heldKeys;
    public static int keyState;
    public static int currentScore;
    public static int award;
    public static int collected;
    public static int fireKeys;
    private static int selectedItem = -1;
    private static byte subState;
    private static int idleTicks = 0;
    private static byte inputDirection = -1;
    private static boolean dirty;
    private static boolean decided;
    private static byte cursorX;
    private static byte returnState;
    private static byte battleState;
    private static int repaintFlags;
    private static int frameDelta;
    private static int dealCount;
    private static int delayTimer;
    private static int frameCounter;
    private static int bonusTimer;
    private static byte cardCount2;
    private static boolean musicOn;
    private static boolean hintShown;
    private static byte difficulty3;
    private static byte betMode;
    private static boolean flagged;
    private static boolean cancelled2;
    private static int bet;
    private static int hiScore;
    private static int counter;
    private static byte animStage;
    private static int roundTicks;
    private static int comboCount;
    private static int ammo;
    private static byte currentLevel;
    private static byte animFrame;
    private static byte betLevel;
    private static int bet2;
    private static int baseScore;
    private static int totalWon;
    private static int focusIndex2;
    private static int entityCount;
    private static int extraCount;
    private static int[] entityIds;
    private static int[] handSuits = new int[11];
    private static int[] handStood = new int[11];
    private static byte flags;
    private static boolean changed;
    private static boolean roundOver;
    private static int chips;
    private static int animPhase;
    private static int lastY;
    private static int dealerScore;
    private static int bonusPending;
    private static int[] coordBuffer;
    private static int[] cardRanks = new int[11];
    private static int[] cardHeld = new int[11];
    private static byte selectedOption;
    private static int cellWidth;
    private static boolean dirty3;
    private static Menu animation;
    public static boolean debugEnabled = false;
    private static byte lastCursor = -1;
    private static byte effectType;
    private static int delayTicks;
    private static int elapsedTicks;
    private static String[] buttonLabels = new String[3];
    private static boolean dirty2;
    private static int lastSelection = -1;
    private static String[] choiceLabels = new String[3];
    private static byte bonusLevel;
    private static int[][] levelData;
    private static int screenMode;
    private static int levelIndex;
    private static byte demoMode;
    private static boolean introShown;
    private static boolean hasStarted;
    private static int resultCode = -1;
    private static int animTime;
    public static boolean exitRequested;
    private static boolean optionFlag;
    private static int loopCount;
    private static boolean allowInput = true;
    private static boolean canDouble = false;
    private static int delayTicks2;
    private static boolean ready;
    public int cursorY = 0;
    private static boolean busy;
    private static int offset;
    public Graphics graphics;
    private static long frameStartTime;
    private static int elapsedMs;
    private static boolean dirtyScreen;
    private static byte layout;

    /**
     * Draws each part whose bit is set in repaintFlags: 1 scene, 2 and 4 icon row (5 or cardCount2
     * icons), 16 options, 64 status bar, 128 bet choices, 1024 choice labels, 8 icon rows, 4096
     * icons. Later draws cover earlier ones. For example 69 = 1+4+64 and 705 = 1+64+128+512.
     */
    private void drawDirty() {
        if ((repaintFlags & 1) != 0 || exitRequested) {
            drawScene();
        }
        if ((repaintFlags & 2) != 0) {
            drawIconRow(coordBuffer, cardRanks, cardHeld, 70, 5);
        }
        if ((repaintFlags & 4) != 0) {
            drawIconRow(coordBuffer, cardRanks, cardHeld, 70, cardCount2);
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
            // bonusLevel, 9 apart from y 79 (79, 88, 97).
            graphics.setClip(0, 0, 130, 130);
            int textY = 79;
            for (int i = 0; i < bonusLevel; i++) {
                if (choiceLabels[i] != null) {
                    drawCentered(choiceLabels[i], 65, textY, 0);
                }
                textY += 9;
            }
        }
        if ((repaintFlags & 8) != 0) {
            drawIconRows();
        }
        if ((repaintFlags & 4096) != 0) {
            drawIcons(-1, 10);
        }
        if (layout != 2 && dirtyScreen) {
            drawQueuedMessages();
        }
        if (cursorX == 15 && canDouble) {
            drawTitleText();
        }
        // Keeps the set of bits just drawn. Code elsewhere zeroes frameDelta to clear this record.
        frameDelta = repaintFlags;
    }

    /**
     * Copies handStood into handSuits, then cardHeld into cardRanks, one slot per call, returning
     * after each copy so changes show one per frame. Once the first five slots of both pairs
     * match, it records the current state in battleState and moves to returnState.
     */
    private void checkRowsChanged() {
        // The scene bit is cleared so only the rows redraw while syncing.
        repaintFlags &= ~1;
        for (int i = 0; i < 5; i++) {
            if (handSuits[i] != handStood[i]) {
                frameDelta = 0;
                handSuits[i] = handStood[i];
                return;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (cardRanks[i] != cardHeld[i]) {
                frameDelta = 0;
                cardRanks[i] = cardHeld[i];
                return;
            }
        }
        battleState = cursorX;
        cursorX = returnState;
    }

    private void updateStage() {
        // While delayTimer is non-zero, only the intro track starts, once per intro through
        // introShown.
        if (delayTimer == 0) {
            clearQueuedMessages();
            // bonusTimer equals 300 only right after a reset, i.e. the frame one more card was
            // revealed.
            if (bonusTimer == 300) {
                dirty2 = true;
            }
            // bonusTimer counts down by elapsedMs. Each time it runs out one more card is
            // revealed, up to 5, and the timer restarts at 300.
            if (bonusTimer <= 0) {
                if (cardCount2 < 5) {
                    cardCount2 = (byte) (cardCount2 + 1);
                    bonusTimer = 300;
                }
            } else {
                bonusTimer = bonusTimer - elapsedMs;
            }
            if (dirty3) {
                dirty2 = true;
                dirty3 = false;
            }
            // The stage ends only when all of the first five cardRanks match cardHeld.
            for (int i = 0; i < 5; i++) {
                if (cardRanks[i] != cardHeld[i]) {
                    return;
                }
            }
            entityCount = evaluateHand(entityIds);
            // Below 1000000 and above 3000000 start different effects. Values in between start
            // neither.
            if (entityCount < 1000000) {
                queueEffect(2, 2500, false);
            }
            if (entityCount > 3000000) {
                queueEffect(1, 2000, false);
            }
            battleState = cursorX;
            cursorX = returnState;
        } else {
            animation.setActive(false);
            if (!introShown) {
                playTrack(1, true, 4);
                introShown = true;
            }
        }
    }

    private void startNewGame() {
        // In demo mode bet2 is refilled every round, so the top-up below never applies to it.
        if (demoMode == 1) {
            bet2 = 1000000;
        }
        // Both sides need at least 10 for the ante taken further down. A short side is topped up,
        // and the round restarts through state 0, going to returnState 8 after 1500.
        if (bet2 < 10 || chips < 10) {
            flags = 0;
            if (bet2 < 10) {
                flags = (byte) (flags | 4 | 2);
                extraCount++;
                // extraCount rises first so the amount and the message agree. With baseScore 0 and
                // animTime 0, the first top-up gives 150, the next 200.
                bet2 = bet2 + (100 + (baseScore + extraCount) * 50) + animTime;
                queueMessage(0, getString(2490491) + "$" + (100 + ((baseScore + extraCount) * 50) + animTime) + ".", -1);
            }
            if (chips < 10) {
                flags = (byte) (flags | 4 | 1);
                bonusPending++;
                chips += 300;
                queueMessage(0, getString(2490509), -1);
            }
            repaintFlags = 69;
            frameDelta = 0;
            delayTimer = 1500;
            returnState = 8;
            cursorX = 0;
            return;
        }
        // Flags set by a top-up carry bit 4. They survive the next successful start with bit 4
        // cleared and are wiped on the start after that.
        if ((flags & 4) == 0) {
            flags = 0;
        }
        flags &= ~4;
        if (introShown) {
            introShown = false;
        }
        ammo = 0;
        roundTicks = 0;
        comboCount = 0;
        animStage = 0;
        bet = 20;
        betLevel = currentLevel;
        // Each side antes 10. totalWon and animPhase both start at 10, matching those antes.
        bet2 -= 10;
        totalWon = 10;
        focusIndex2 = -1;
        chips -= 10;
        animPhase = 10;
        roundOver = false;
        hasStarted = false;
        setCellWidth(11);
        initDeck();
        clearQueuedMessages();
        // Cards go to the two hands alternately, five each. Only slots 0..4 of the 11-slot arrays
        // are used here.
        for (int i = 0; i < 5; i++) {
            entityIds[i] = dealCard();
            coordBuffer[i] = dealCard();
        }
        // difficulty3 alternates between 1 and 2 every round, and betMode follows it, so the
        // branch of updateGameplay that acts first alternates.
        if (difficulty3 == 2) {
            difficulty3 = 1;
            betMode = 1;
        } else {
            difficulty3 = 2;
            betMode = 2;
        }
        musicOn = false;
        hintShown = false;
        setIconStates(1);
        queueEffect(0, 0, true);
        queueMessage(0, getString(2490480), -1);
        repaintFlags = 69;
        frameDelta = 0;
        // State 4 runs for DEAL_TIME and then hands over to returnState 9.
        delayTimer = DEAL_TIME;
        delayTicks = 250;
        bonusTimer = 300;
        cardCount2 = 0;
        cursorX = 4;
        returnState = 9;
        flagged = false;
    }

    private void updateGameplay() {
        repaintFlags = 705;
        if (!hintShown) {
            if (betMode == 1) {
                if (musicOn) {
                    // keyState & ~heldKeys keeps only keys that are down now but were not held
                    // before, so each test below reacts once per press, not on every frame the key
                    // stays down.
                    if ((((keyState & (heldKeys ^ (-1))) != 0) || delayTimer == 0)) {
                        delayTimer = 0;
                        hintShown = true;
                    }
                } else {
                    int result = 0;
                    boolean wasFlagged = flagged;
                    int result2 = -1;
                    // This local shadows the static bet. It holds what this side still owes to
                    // match the other side: totalWon minus animPhase. Both start at 10, so the
                    // first amount owed is 0.
                    int bet = totalWon - animPhase;
                    boolean doubleDown = false;
                    boolean surrender = false;
                    showMarker();
                    if (lastY == 0) {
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
                            frameDelta &= ~128;
                        }
                        if (doubleDown) {
                            clearQueuedMessages();
                            // When difficulty3 is 1 and this side has not acted yet, option 1
                            // hands play to the other side without paying. Otherwise it pays the
                            // amount owed.
                            if (difficulty3 == 1 && !flagged) {
                                queueMessage(0, getString(2490503) + getString(2490484), -1);
                                flagged = true;
                                delayTimer = 1000;
                                betMode = 2;
                                dirty2 = true;
                            } else {
                                if (!tryPay(1, bet)) {
                                    // An unpaid call is kept as a negative lastY and an unpaid
                                    // raise as a positive one. The else branch below then repeats
                                    // the same payment when this method runs again with lastY
                                    // non-zero.
                                    lastY = -bet;
                                    startPause(1);
                                    return;
                                }
                                if (cursorX == 10) {
                                    queueMessage(0, getString(2490506), -1);
                                } else {
                                    queueMessage(0, getString(2490507), -1);
                                }
                                delayTimer = 1000;
                                hintShown = true;
                            }
                            playTrack(7, true, 1);
                        }
                        if (surrender) {
                            setupMenu(1);
                        }
                        if (result2 != -1) {
                            if (result2 == 100) {
                                queueEffect(6, 2000, true);
                            }
                            if (!tryPay(1, result2 + bet)) {
                                lastY = result2;
                                startPause(1);
                                return;
                            }
                            result = 1;
                        }
                    } else {
                        // Resuming after startPause(1): a positive lastY repeats the raise plus
                        // the amount owed, otherwise the stored amount owed is paid. lastY is then
                        // cleared so this happens once.
                        if (lastY > 0) {
                            result2 = lastY;
                            tryPay(1, result2 + bet);
                            result = 1;
                        } else {
                            tryPay(1, -lastY);
                            if (cursorX == 10) {
                                queueMessage(0, getString(2490506), -1);
                            } else {
                                queueMessage(0, getString(2490507), -1);
                            }
                            delayTimer = 1000;
                            hintShown = true;
                            playTrack(7, true, 1);
                        }
                        lastY = 0;
                        dirty2 = true;
                    }
                    if (result != 0) {
                        lastY = 0;
                        playTrack(7, true, 1);
                        if (wasFlagged) {
                            queueMessage(0, getString(2490505) + " $" + result2 + "." + getString(2490484), -1);
                        } else {
                            queueMessage(0, getString(2490504) + " $" + result2 + "." + getString(2490484), -1);
                        }
                        betMode = 2;
                        delayTimer = 1500;
                    }
                }
            } else {
                advanceAnimation();
                if (delayTimer > 0) {
                    return;
                }
                dirty2 = true;
                entityCount = evaluateHand(entityIds);
                int result = 0;
                if (focusIndex2 == -1) {
                    // focusIndex2 of -1 means nothing is pending. Otherwise it holds the decision
                    // whose payment was cut off by startPause(2); it is used once in place of
                    // decideBet and reset.
                    result = decideBet(entityIds, entityCount, cursorX == 10, bet2, totalWon, animPhase - totalWon);
                } else {
                    result = focusIndex2;
                    focusIndex2 = -1;
                }
                // The weak and strong hand effects play only on a decision made before flagged is
                // set this round.
                if (result != -1 && !flagged) {
                    if (entityCount < 1000000) {
                        queueEffect(2, 2500, false);
                    }
                    if (entityCount > 3000000) {
                        queueEffect(1, 2000, false);
                    }
                }
                if (result == -1) {
                    setupMenu(2);
                    queueEffect(2, 0, true);
                } else if (result > 0) {
                    int bet = result;
                    if (flagged) {
                        queueMessage(0, getString(2490487) + " $" + bet + "." + getString(2490483), -1);
                    } else {
                        queueMessage(0, getString(2490486) + " $" + bet + "." + getString(2490483), -1);
                    }
                    if (animPhase - totalWon > 0) {
                        bet += animPhase - totalWon;
                    }
                    if (!tryPay(2, bet)) {
                        // Only the raise part is kept. The amount owed is added again on the
                        // resumed pass, so storing the full sum would count it twice.
                        focusIndex2 = bet - (animPhase - totalWon);
                        startPause(2);
                        return;
                    }
                    betMode = 1;
                } else if (!flagged && difficulty3 == 2) {
                    queueMessage(0, getString(2490485) + getString(2490483), -1);
                    flagged = true;
                    betMode = 1;
                } else {
                    int bet = 0;
                    if (animPhase - totalWon > 0) {
                        bet = animPhase - totalWon;
                    }
                    if (!tryPay(2, bet)) {
                        // 0 resumes through the result-0 path on the next pass.
                        focusIndex2 = 0;
                        startPause(2);
                        return;
                    } else {
                        if (cursorX == 10) {
                            queueMessage(0, getString(2490488), -1);
                        } else {
                            queueMessage(0, getString(2490489), -1);
                        }
                        musicOn = true;
                        delayTimer = 2000;
                        betMode = 1;
                    }
                }
            }
        }
        if (delayTimer > 0) {
            advanceAnimation();
            return;
        }
        // Runs only once the pause above has ended. cursorX 10 then scores the combo before moving
        // to 11, where updateResult takes over.
        if (hintShown && delayTimer == 0) {
            clearQueuedMessages();
            advanceAnimation();
            if (cursorX == 10) {
                int result = applyCombo(entityIds);
                if (result == 0) {
                    queueMessage(0, getString(2490497), -1);
                } else if (result == 1) {
                    queueMessage(0, getString(2490494), -1);
                } else {
                    queueMessage(0, getString(2490495) + result + getString(2490496), -1);
                }
                dirty2 = true;
            }
            if (cursorX == 10) {
                handleEvent(2);
            }
            cursorX = 11;
            selectedOption = 1;
            musicOn = false;
            hintShown = false;
        }
    }

    private void handleEndA() {
        flagged = false;
        allowInput = true;
        selectedOption = 1;
        // On entry from battleState 4, difficulty3 2 shows a message and waits 2000, while
        // difficulty3 1 goes straight to state 10. battleState is cleared so this runs once.
        if (battleState == 4) {
            if (difficulty3 == 2) {
                queueMessage(0, getString(2490481), -1);
                delayTimer = 2000;
            } else {
                queueMessage(0, getString(2490482), -1);
                cursorX = 10;
            }
            battleState = 0;
        } else if (delayTimer == 0) {
            handleEvent(7);
            cursorX = 10;
        }
        resetRound(9);
    }

    private void handleEndB() {
        flagged = false;
        hintShown = false;
        selectedOption = 1;
        // Same as handleEndA for battleState 3, with state 13 and round 12.
        if (battleState == 3) {
            repaintFlags = 705;
            if (difficulty3 == 2) {
                queueMessage(0, getString(2490481), -1);
                delayTimer = 2000;
            } else {
                queueMessage(0, getString(2490482), -1);
                cursorX = 13;
            }
            battleState = 0;
        } else if (delayTimer == 0) {
            handleEvent(7);
            cursorX = 13;
        }
        resetRound(12);
    }

    private void updateResult() {
        updateGameplay();
        // Only on the frame updateGameplay moves to 11 are both hands sorted, which happens before
        // they are scored.
        if (cursorX == 11) {
            sortHand(coordBuffer);
            sortHand(entityIds);
            dealerScore = evaluateHand(coordBuffer);
            entityCount = evaluateHand(entityIds);
            clearQueuedMessages();
            queueMessage(0, getString(2490475) + amountLabel(entityCount, false), 77);
            queueMessage(1, getString(2490476) + amountLabel(dealerScore, false), 102);
            repaintFlags = 73;
            setIconStates(3);
            cancelled2 = false;
            delayTimer = 1500;
            delayTicks = 250;
            cursorX = 3;
            returnState = 14;
        }
    }

    private void toggleOption(int index) {
        if (cardHeld[index] == 1) {
            cardHeld[index] = 0;
        } else {
            cardHeld[index] = 1;
        }
        playTrack(2, true, 1);
        dirty3 = true;
        // Both branches enter state 3 and return to 11. Only the delay differs: 250 or 150 by
        // screenMode.
        if (screenMode == 0) {
            delayTicks = 250;
            cursorX = 3;
            returnState = 11;
        } else {
            delayTicks = 150;
            cursorX = 3;
            returnState = 11;
        }
    }

    private void updateMenu() {
        if (screenMode == 0) {
            repaintFlags = 81;
            if (!allowInput) {
                repaintFlags &= ~1;
            }
        } else {
            repaintFlags = 69;
            if (!allowInput) {
                repaintFlags &= ~1;
            }
        }
        // allowInput is cleared at the end of each call, so the scene and status or row bits are
        // drawn only on the first frame after entry.
        if (!allowInput) {
            if (screenMode == 0) {
                repaintFlags &= ~64;
            } else {
                repaintFlags &= ~4;
            }
        }
        advanceAnimation();
        if (!hintShown) {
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
                    toggleOption(selectedOption - 1);
                } else {
                    goNext = true;
                }
                dirty2 = true;
            }
            if (goNext) {
                clearQueuedMessages();
                advanceAnimation();
                dirty2 = true;
                hintShown = true;
                delayTimer = 1000;
                playTrack(7, true, 1);
            } else {
                showMarker();
            }
        }
        if (hintShown && delayTimer == 0) {
            dirty2 = true;
            advanceAnimation();
            // Every card not held is dealt anew and marked held, so all five count as held
            // afterwards.
            for (int i = 0; i < 5; i++) {
                if (cardHeld[i] == 0) {
                    coordBuffer[i] = dealCard();
                    cardHeld[i] = 1;
                }
            }
            betMode = difficulty3;
            if (screenMode == 0) {
                delayTicks = 250;
                cursorX = 3;
                returnState = 12;
            } else {
                delayTicks = 150;
                cursorX = 3;
                returnState = 12;
            }
        }
        allowInput = false;
    }

    private void beginTransition() {
        clearQueuedMessages();
        dirty2 = true;
        // The bet moves into ammo and bet is zeroed so it is not counted twice.
        ammo = bet;
        bet = 0;
        delayTimer = DEAL_TIME;
        delayTicks2 = 2000;
        playTrack(resultCode, true, 1);
    }

    private void updateTransition() {
        // battleState 15 marks that entry work has run. beginTransition runs at entry only if
        // canDouble is already set.
        if (battleState != 15) {
            battleState = 15;
            if (canDouble) {
                beginTransition();
            }
        }
        repaintFlags = 65;
        // Waits for delayTicks2 to run out plus either a new key press or delayTimer done. The
        // first such pass starts the transition, a later one leaves to returnState.
        if (((keyState & (heldKeys ^ (-1))) != 0 || delayTimer <= 0) && delayTicks2 <= 0) {
            if (cancelled2 && canDouble) {
                if (((keyState & (heldKeys ^ (-1))) != 0 || (delayTimer <= 0 && ammo <= 0))) {
                    clearQueuedMessages();
                    ammo = 0;
                    bet = 0;
                    cursorX = returnState;
                    cancelled2 = false;
                    canDouble = false;
                    return;
                }
            } else {
                if (!canDouble) {
                    beginTransition();
                    canDouble = true;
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
        if (canDouble) {
            dirty2 = ammo > 0 || hiScore != ammo;
        }
    }

    private void enterPause() {
        // settleBet(false) runs only on entry from battleState 3. battleState then becomes 14, so
        // it runs once.
        if (battleState == 3) {
            settleBet(false);
            delayTicks2 = 2000;
            delayTimer = 2000;
            cancelled2 = false;
        }
        repaintFlags = 73;
        battleState = 14;
        if (((keyState & (heldKeys ^ (-1))) != 0 || delayTimer <= 0) && delayTicks2 <= 0) {
            clearQueuedMessages();
            cursorX = 15;
        }
    }

    private void updateGameOver() {
        repaintFlags = 1601;
        if (changed) {
            // With no chips left the game ends here through setState(3, 15) before any message.
            if (chips <= 0) {
                repaintFlags = 0;
                writeFlag();
                setState(3, 15);
                return;
            }
            if (dealerScore != entityCount) {
                if (dealerScore > entityCount) {
                    queueMessage(0, getString(2490492), -1);
                } else {
                    queueMessage(0, getString(2490493), -1);
                }
                dirty2 = true;
                // dealerScore is set equal to entityCount so the message is queued only once.
                dealerScore = entityCount;
                delayTimer = 2000;
                delayTicks2 = 2000;
            }
            repaintFlags &= ~1024;
        } else {
            delayTimer = 0;
        }
        if ((((keyState & (heldKeys ^ (-1))) != 0 || delayTimer <= 0) && delayTicks2 <= 0)) {
            dirty2 = true;
            ammo = 0;
            clearQueuedMessages();
            resetIconStates(1, true);
            resetIconStates(2, true);
            // If changed, play goes to state 5 after 900. Otherwise the game is saved and the next
            // round starts in state 8.
            if (changed) {
                changed = false;
                queueEffect(0, 0, true);
                cancelled2 = false;
                // A track plays only if currentLevel rose above the level held at round start.
                // Which track depends on whether that level was 0.
                if (currentLevel > betLevel) {
                    if (betLevel == 0) {
                        playTrack(3, true, 1);
                    } else {
                        playTrack(4, true, 1);
                    }
                }
                animFrame = currentLevel;
                delayTimer = 900;
                repaintFlags = 1;
                cursorX = 5;
                return;
            }
            saveGame();
            handleEvent(1);
            repaintFlags = 69;
            cardCount2 = 0;
            cursorX = 8;
            frameDelta = 0;
        }
    }

    private void updateDeath() {
        animateDeath();
        if (((keyState & (heldKeys ^ (-1))) != 0)) {
            if (currentLevel != betLevel) {
                dirty2 = true;
            }
            currentLevel = betLevel;
            currentScore = award;
            // Key state is cleared so the same press is not seen again by the next state.
            keyState = 0;
            heldKeys = 0;
            collected = 0;
            fireKeys = 0;
            resetIconStates(2, true);
            resetIconStates(1, true);
            repaintFlags = 1;
            frameDelta = 0;
            cardCount2 = 0;
            cursorX = 8;
            // At level 0 the run ends through setState(3, 17). Otherwise progress is saved and
            // play continues in state 8.
            if (currentLevel == 0) {
                if (effectType == 5) {
                    queueEffect(0, 0, true);
                }
                writeFlag();
                updateLevelProgress();
                setState(3, 17);
                return;
            }
            saveGame();
            saveBestScore();
        }
    }

    public void requestRestart() {
        stopCurrentTrack();
        stopCurrentTrack();
        if (screenMode == 0) {
            repaintFlags = 65;
        } else {
            repaintFlags = 5;
        }
        dirty2 = true;
        dirty = true;
        setState(2, 4);
    }

    private void updatePlaying() {
        allowInput = true;
        repaintFlags |= 4096;
        // -10 marks a request to start a fresh 3000 wait.
        if (delayTimer == -10) {
            delayTimer = 3000;
        }
        if ((((keyState & (heldKeys ^ (-1))) & 0x9de2) != 0 && busy)) {
            // Going down stops at animFrame. At that floor, with the level above 0, a message
            // shows instead.
            if (currentLevel > animFrame) {
                currentLevel = (byte) (currentLevel - 1);
                frameDelta = 0;
                // The track plays when the level drops to one below levelData[levelIndex][13], the
                // cap used below.
                if (currentLevel == levelData[levelIndex][13] - 1) {
                    playTrack(3, false, 1);
                }
                currentScore = award;
                keyState = 0;
                heldKeys = 0;
                collected = 0;
                fireKeys = 0;
                clearQueuedMessages();
            } else if (currentLevel > 0) {
                delayTimer = 3000;
                queueMessage(0, getString(2490408), -1);
            }
            return;
        }
        if ((((keyState & (heldKeys ^ (-1))) & 0x14) != 0 && busy)) {
            clearQueuedMessages();
            currentLevel = (byte) (currentLevel + 1);
            // Going up is capped at levelData[levelIndex][13].
            if (currentLevel > (byte) levelData[levelIndex][13]) {
                currentLevel = (byte) levelData[levelIndex][13];
            }
        }
        if (busy && buttonLabels[0] != null && delayTimer == 0) {
            clearQueuedMessages();
            frameDelta = 0;
            return;
        }
        if ((((keyState & (heldKeys ^ (-1))) & 0x10000) != 0)) {
            updateKeys(true);
            if (busy) {
                stopCurrentTrack();
                unloadCards();
                endTurn();
                repaintFlags = 0;
                dirty2 = false;
            } else {
                repaintFlags = dealCount;
                if (decided) {
                    cursorX = 2;
                    decided = false;
                    dirty2 = false;
                    repaintFlags = 0;
                } else {
                    cursorX = battleState;
                    exitRequested = true;
                }
            }
        }
    }

    private void setupMenu(int menuState) {
        clearQueuedMessages();
        choiceLabels[0] = "";
        choiceLabels[1] = "";
        choiceLabels[2] = "";
        bonusLevel = 0;
        idleTicks = 0;
        // menuState 2 sets entityCount 0 and dealerScore 1. Other menus set 1 and 0, so
        // updateGameOver's comparison reports opposite results.
        if (menuState == 2) {
            queueMessage(0, getString(2490490), -1);
            choiceLabels[1] = getString(2490501);
            choiceLabels[2] = getString(2490502);
            entityCount = 0;
            dealerScore = 1;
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
                bonusLevel = (byte) (bonusLevel + 1);
            }
            entityCount = 1;
            dealerScore = 0;
        }
        cursorX = 15;
        settleBet(true);
        resetIconStates(3, true);
        roundOver = true;
        choiceLabels[0] = "";
        bonusLevel = 3;
        delayTimer = 2000;
        canDouble = false;
        cancelled2 = true;
        repaintFlags = 65;
    }
}
