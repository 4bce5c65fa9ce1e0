import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen
        extends GameCanvas
        implements Runnable {
    private static final int CAM_W = 130;
    private static final int CAM_H = 130;

    public static int sharedValue;
    private boolean activeFlag = false;
    private int currentTrack = -1;
    private Player[] players;
    public static int heldKeys;
    public static int keyState;
    public static int currentScore;
    public static int award;
    public static int fireKeys;
    public static int collected;
    public static int[] sharedValues = new int[16];
    private static int savedIndex = -1;
    private static byte cellWidth;
    private static int auxCounter = 0;
    private static int auxTotal = 0;
    private static Random rng;
    private static byte lastCursor = -1;
    private static boolean optionEnabled;
    private static boolean soundEnabled;
    private static byte selectedSlot = -1;
    private static byte battleState;
    private static int repaintFlags;
    private static int panelState;
    private static int dealCount;
    private static int delayTimer;
    private static byte blinkPhase;
    private static byte animFrame;
    private static int scrollX;
    private static int scrollY;
    private static int scrollLimit;
    private static int[] tempValues;
    private static boolean pendingFlag;
    private static int[] slotValues = new int[11];
    private static int slotCount;
    private static Menu effectRenderer;
    private static Menu secondarySprite;
    private static String statusText;
    private static Menu overlaySprite;
    private static boolean dirty2;
    private static int selectedItem = -1;
    private static String[] menuItems = new String[3];
    private static byte subMode;
    private static int[][] levelData;
    private static int difficulty;
    private static int levelIndex;
    private static byte cardCount;
    private static byte[] bestScores2 = new byte[9];
    private static int[][] bestScores = new int[8][3];
    private static int[][] savedScores = new int[8][3];
    private static int markerX;
    private static boolean paused;
    private static int lastKey = -1;
    private static boolean holdFlag;
    public static boolean running;
    private static int cpuLevel;
    private static byte currentLevel = 1;
    private static byte prevCursor;
    private static byte menuMode;
    private static int focusIndex = -1;
    private static boolean cancelled;
    private static byte doorState;
    private static boolean messageOverflow;
    private static String helpText;
    private static String[] menuItems2 = new String[3];
    private static int elapsedTime;
    private static Menu menu;
    private static int[][] cardRarity;
    private static int cameraX;
    private static int cursorIndex = -1;
    private static int attempts;
    private static byte ammoType;
    public int cursorY = 0;
    private static boolean busy;
    private static boolean confirmed;
    public Image bufferImage;
    public Graphics graphics;
    private static long animClock;
    private static long lastTime;
    private static int frameDelta;
    public static int elapsedMs;
    private static byte inputMode;

    /**
     * Picks which cards to swap out of a hand and swaps them with dealCardInto. Returns how many
     * cards were replaced, 0 meaning the hand is kept. The hand is sorted first, so the indices
     * found below refer to the sorted order.
     */
    private int applyCombo(int[] hand) {
        sortHand(hand);
        int rankKey = this.evaluateHand(hand);
        // the millions part of the evaluation gives the hand's category
        int suitKey = rankKey - (rankKey % 1000000);

        switch (suitKey) {
            case 0:
            case 1000000: {
                int picked = 0;
                // The three single-card rescues are tried in order, and the first index found
                // wins. Each swaps exactly one card.
                int oDataIndex = this.findOddCard(hand);
                if (oDataIndex != -1) {
                    dealCardInto(hand, oDataIndex);
                    return 1;
                }
                int sIndex = this.findStraightIndex(hand);
                if (sIndex != -1) {
                    dealCardInto(hand, sIndex);
                    return 1;
                }

                int kIndex = this.findKicker(hand);

                if (kIndex != -1) {
                    dealCardInto(hand, kIndex);
                    return 1;
                }

                if (suitKey == 1000000) {
                    // pIndex must hold at least num entries, because up to three cards outside the
                    // pair are swapped.
                    int pIndex[] = this.indicesExceptPair(hand);
                    int num = 3;
                    if (cpuLevel == 1) {
                        num = Math.abs(rng.nextInt()) % 3;
                    }
                    int i = 0;
                    while (i < num) {
                        dealCardInto(hand, pIndex[i]);
                        i++;
                    }
                    return num;
                }
                // CPU level 0 always tries this. Otherwise levelData column 15 is the chance out
                // of 10 of trying it. Every card whose rank is below 9 is replaced.
                if (cpuLevel == 0 || Math.abs(rng.nextInt()) % 10 < levelData[levelIndex][15]) {
                    for (int i = 0; i < 5; i++) {
                        if (rankOf(hand[i]) < 9) {
                            picked++;
                            dealCardInto(hand, i);
                        }
                    }
                }
                return picked;
            }
            case 2000000: {
                // The one card not in the two pairs is swapped.
                int i = this.indexOfSingle(hand);
                dealCardInto(hand, i);
                return 1;
            }
            case 3000000: {
                // Swaps the two cards that are not part of the triple.
                int pIndex[] = this.indicesExceptTriple(hand);
                dealCardInto(hand, pIndex[0]);
                dealCardInto(hand, pIndex[1]);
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
    private void leaveGame(boolean keepCards) {
        releaseResources();
        closeMenu();
        if (!keepCards) {
            unloadCards();
        }
        loadResources();
    }

    private void unusedHook() {
    }

    private void releaseResources() {
    }

    private void unloadCards() {
        if (levelData != null) {
            for (int i = 0; i < cardCount; i++) {
                release(levelData[i][0]);
            }
        }
        // The renderer is disposed before its resources are reloaded, and nulled so later checks
        // see it as gone.
        if (effectRenderer != null) {
            effectRenderer.dispose();
            effectRenderer = null;
            loadResources();
        }
    }

    /**
     * kind is a bit set. Bit 1 builds the level-picker menu, and only if none exists. Bit 2 loads
     * image 29, the background drawn by drawFullScreen.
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

    private void startGame() {
        stopCurrentTrack();
        stopCurrentTrack();
        playTrack(7, true, 1);
        release(40);
        loadResources();
        leaveGame(false);
        startTransition(2, 0);
        hideMarker();
    }

    private void endTurn() {
        stopCurrentTrack();
        stopCurrentTrack();
        unloadCards();
        releasePage();
        hideMarker();
        // The picker cursor returns to the level just played. inputMode 3 then rebuilds the picker
        // through runState.
        currentLevel = (byte) (levelIndex + 1);
        inputMode = 3;
    }

    /**
     * Runs one setup step per tick, keyed on lastCursor, and draws lastCursor as the progress
     * digit. Step 1 jumps to 2, so the next call runs step 3. Step 6 returns before the increment
     * and hands over to battle mode 8.
     */
    private void advanceMenuStep() {
        switch (lastCursor) {
            case 1:
                levelIndex = (byte) (currentLevel - 1);
                beginTransition2();
                // The first level always counts as the next one to unlock. Any other level counts
                // only if it is unbeaten and the level before it is beaten.
                boolean showLockScore = true;
                if (levelIndex > 0) {
                    showLockScore = (bestScores2[levelIndex] == 0
                            && bestScores2[levelIndex - 1] > 0);
                }
                if (bestScores2[levelIndex] > 0) {
                    animFrame = 0;
                } else if (showLockScore) {
                    animFrame = bestScores2[8];
                } else {
                    animFrame = (byte) levelData[levelIndex][13];
                }
                // A negative delayTimer is never counted down by tick, which only decrements
                // positive values.
                delayTimer = -10;
                // Column 13 was stored minus one at load, and it is compared against here.
                if (animFrame < levelData[levelIndex][13]) {
                    queueMessage(0, getString(2490407), -1);
                } else {
                    queueMessage(0, getString(2490408), -1);
                }
                lastCursor = 2;
                break;
            case 3:
                loadLevelAssets(levelIndex, 6);
                break;
            case 6:
                blinkPhase = (byte) levelData[levelIndex][13];
                inputMode = 8;
                repaintFlags = 513;
                dirty2 = true;
                dealCount = 0;
                battleState = 3;
                return;
            default:
                break;
        }
        drawLockDigits(lastCursor);
        lastCursor++;
    }

    /**
     * Builds the picker one step per call. Step 6 switches to mode 5 and resets menuMode to 0, and
     * the increment below is skipped so the next run starts at step 0.
     */
    private void runState() {
        elapsedMs = 0;
        switch (menuMode) {
            case 0:
                drawLockDigits(0);
                break;
            case 1:
                drawLockDigits(0);
                resetPending();
                releaseResources2();
                hideMarker();
                setupIntro();
                break;
            case 2:
                drawLockDigits(1);
                retain(40);
                loadResources();
                break;
            case 3:
                drawLockDigits(2);
                showMenu(1);
                break;
            case 4:
                drawLockDigits(3);
                showMenu(2);
                break;
            case 5:
                drawLockDigits(5);
                unusedHook();
                break;
            case 6:
                confirmed = false;
                attempts = -1;
                inputMode = 5;
                menuMode = 0;
                ammoType = 0;
                drawFullScreen();
                break;
            default:
                break;
        }
        if (inputMode != 5) {
            menuMode++;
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
                // currentLevel is clamped to 1..cardCount. Hitting either end counts as no move,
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
                if (currentLevel > cardCount) {
                    moved = false;
                    currentLevel = cardCount;
                }
                if (prevCursor != currentLevel) {
                    // Uses the level after the increment. Moving from 2 to 3 gives 1 + 2*3 = 7.
                    menu.setAction(1 + (currentLevel - 1) * 3);
                    inputMode = 5;
                }
            } else if ((keyState & ~heldKeys & 0x408040) != 0) {
                // Selecting is allowed when busy, on level 1, or when the previous level has a
                // best score. drawHint shows the lock text under the opposite condition.
                if (busy || currentLevel == 1 || bestScores2[currentLevel - 2] > 0) {
                    closeMenu();
                    if (!busy) {
                        inputMode = 9;
                    } else {
                        lastCursor = 0;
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
                drawLockDigits(0);
                return;
            } else {
                moved = false;
            }
            if (moved) {
                playTrack(7, true, 1);
            }
        } else {
            drawCardPanel(currentLevel - 1);
        }
    }

    private void finishTransition2() {
        menu.update(false);
        Menu.drawAll(null);
        if (menu.isFinished()) {
            inputMode = 4;
        }
        drawFullScreen();
    }

    /**
     * Loads the chosen level's assets one step per call. menuMode 0 only advances. After step 5 it
     * enters mode 10.
     */
    private void finishCardIntro() {
        levelIndex = (byte) (currentLevel - 1);
        switch (menuMode) {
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
                // Offset by CAM_W minus the image width, matching drawCardDetails, which draws the
                // image right-aligned.
                effectRenderer.setPosition(levelData[levelIndex][4]
                        + (CAM_W - getImage(levelData[levelIndex][0]).getWidth()), levelData[levelIndex][5]);
                break;
            default:
                break;
        }
        menuMode++;
        if (menuMode <= 5) {
            drawLockDigits(menuMode - 1);
            return;
        }
        menuMode = 0;
        // An unbeaten level opens on message 0. A beaten one opens on message 2.
        if (bestScores2[levelIndex] == 0) {
            focusIndex = 0;
        } else {
            focusIndex = 2;
        }
        inputMode = 10;
        drawCardDetails();
        drawActionPanel();
        playTrack(3, true, 1);
    }

    private void handleCardMenuInput() {
        if ((keyState & ~heldKeys) != 0) {
            // Scroll keys are consumed by handleRepeatKeys and only redraw. Any other new key
            // pages forward: 0 goes to 1, and 1 or 2 goes to the result menu.
            if (!handleRepeatKeys()) {
                if ((keyState & ~heldKeys & 0x10000) != 0) {
                    endTurn();
                    return;
                }
                switch (focusIndex) {
                    case 0:
                        focusIndex = 1;
                        break;
                    case 1:
                    case 2:
                        inputMode = 11;
                        return;
                    default:
                        break;
                }
            }
            drawCardDetails();
            drawActionPanel();
        }
    }

    private void buildResultMenu() {
        // elapsedTime counts the selectable entries, from 1 to 3. Locked entries show string
        // 2490423. The cursor wraps only within the first elapsedTime entries.
        boolean hasTitleCard = (bestScores2[0] > 0);
        // Checks the level at index cardCount/2, e.g. index 4 when there are 8 levels.
        boolean hasComplete = (bestScores2[cardCount >> 1] > 0);
        helpText = getString(2490443);
        focusIndex = 2;
        menuItems2[0] = getString(2490420);
        elapsedTime = 1;
        if (hasTitleCard) {
            menuItems2[1] = getString(2490421);
            elapsedTime++;
        } else {
            menuItems2[1] = getString(2490423);
        }
        if (hasComplete) {
            menuItems2[2] = getString(2490422);
            elapsedTime++;
        } else {
            menuItems2[2] = getString(2490423);
        }
        drawCardDetails();
        drawChoiceMenu();
        inputMode = 12;
    }

    private void handleMenuInput() {
        if ((keyState & ~heldKeys) != 0) {
            if ((keyState & ~heldKeys & 0x10000) != 0) {
                endTurn();
                return;
            } else if ((keyState & ~heldKeys & 0x300280) != 0) {
                prevCursor = (byte) ((prevCursor + 1) % elapsedTime);
            } else if ((keyState & ~heldKeys & 0xc0028) != 0) {
                // Adding elapsedTime-1 steps back without a negative remainder. With 3 entries, 0
                // becomes 2.
                prevCursor = (byte) ((prevCursor + (elapsedTime - 1)) % elapsedTime);
            } else if ((keyState & ~heldKeys & 0x408040) != 0) {
                stopCurrentTrack();
                stopCurrentTrack();
                // The chosen entry index becomes the difficulty. The cards stay loaded for the
                // next screen.
                difficulty = (byte) (0 + prevCursor);
                leaveGame(true);
                startTransition(3, 0);

                return;
            }
        }
        drawChoiceMenu();
    }

    /**
     * doorState is the text scroll offset. It never drops below 0, and it only grows while
     * messageOverflow is false. Any non-scroll key resets it to 0. Returns true when a scroll key
     * was handled.
     */
    private boolean handleRepeatKeys() {
        boolean changed = false;
        if ((keyState & ~heldKeys & 0xc0028) != 0) {
            changed = true;
            if (doorState > 0) {
                doorState--;
            }
        } else if ((keyState & ~heldKeys & 0x300280) != 0) {
            changed = true;
            if (!messageOverflow) {
                doorState++;
            }
        }
        if (!changed) {
            doorState = 0;
        }
        return changed;
    }

    private void drawCardPanel(int level) {
        // ammoType climbs for 5 steps of elapsedMs>>2 and falls for 5. Shifted right by 2 it makes
        // the arrows bob.
        if (((elapsedMs >> 2) % 10) < 5) {
            ammoType++;
        } else {
            ammoType--;
        }
        // Bottom panel is 28 px tall, or 35 px when busy, to fit the extra title line. With 28 it
        // spans y 102..130 and text starts at 109.
        int panelHeight = 28;
        if (busy) {
            panelHeight = panelHeight + 7;
        }
        graphics.setColor(0x1928CF);
        graphics.setClip(0, 0, CAM_W, CAM_H);
        graphics.fillRect(0, 0, CAM_W, 2);
        graphics.fillRect(0, 0, 2, CAM_H);
        graphics.fillRect(CAM_W - 2, 0, 2, CAM_H);
        graphics.fillRect(0, CAM_H - panelHeight, CAM_W, panelHeight);
        graphics.setColor(0x262857);
        graphics.fillRect(2, CAM_H - panelHeight + 2, CAM_W - 4, panelHeight - 4);
        // Arrows show only where there is a neighbour: left past the first level, right before the
        // last.
        if (level > 0) {
            FontRenderer.drawFrame(1, 4, 4 + (ammoType >> 2),
                    CAM_H - (panelHeight >> 1) - (FontRenderer.frameHeight(1, 4) >> 1),
                    0, graphics);
        }
        if (level < (cardCount - 1)) {
            FontRenderer.drawFrame(1, 3,
                    CAM_W - FontRenderer.frameWidth(1, 3) - 4 - (ammoType >> 2),
                    CAM_H - (panelHeight >> 1) - (FontRenderer.frameHeight(1, 4) >> 1),
                    0, graphics);
        }
        graphics.setClip(0, 0, CAM_W, CAM_H);
        if (busy) {
            drawTokens("_1" + getString(2490419) + "|_0"
                    + getString(2490417) + " : "
                    + getString(levelData[level][21]) + "|" + getString(2490418) + " : "
                    + getString(levelData[level][22]), CAM_W >> 1, (CAM_H - panelHeight + 7),
                    0);
        } else {
            drawTokens(getString(2490417) + " : " + getString(levelData[level][21]) + "|"
                    + getString(2490418) + " : "
                    + getString(levelData[level][22]), CAM_W >> 1, (CAM_H - panelHeight + 7),
                    0);
        }

        drawIcons(8, 10);
    }

    private void drawFullScreen() {
        graphics.setClip(0, 0, CAM_W, CAM_H);
        graphics.setColor(0xDEDEDE);
        graphics.fillRect(0, 0, CAM_W, CAM_H);
        graphics.drawImage(getImage(29), 0, 0,
                Graphics.LEFT | Graphics.TOP);
        Menu.drawAll(graphics);
        drawCardPanel(currentLevel - 1);
    }

    private void drawHint() {
        if (!busy && currentLevel != 1 && bestScores2[currentLevel - 2] <= 0) {
            int halfText = measureText(getString(2490424));
            graphics.setClip(0, 0, CAM_W, CAM_H);
            graphics.setColor(0);
            // Black box 1 px larger than the white box inside it. Both are centred and as wide as
            // twice halfText.
            graphics.fillRoundRect(((CAM_W >> 1) - halfText - 1), 54, ((halfText << 1) + 2),
                    23, 6, 6);

            graphics.setColor(0xffffff);
            graphics.fillRoundRect(((CAM_W >> 1) - halfText), 55, ((halfText << 1)), 21, 5,
                    5);

            // Switches text style every half of a 660-unit animClock period.
            if (animClock % 660L < 330L) {
                drawCentered(getString(2490424), (CAM_W >> 1), 62,
                        0);
            } else {
                drawCentered(getString(2490424), (CAM_W >> 1), 62,
                        1);
            }

        }
    }

    private void drawCardDetails() {
        graphics.setClip(0, 0, CAM_W, CAM_H);
        Image image = getImage(levelData[currentLevel - 1][0]);

        // Right-aligned, so the left 33 px column stays free for the text centred on x=33.
        graphics.drawImage(image, (CAM_W - image.getWidth()),
                0, Graphics.LEFT | Graphics.TOP);

        effectRenderer.draw(0, graphics);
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
        int width = FontRenderer.frameWidth(1, 6) << 1;

        for (int i = 0; i < 4; i++) {
            int id;
            if (i < levelData[currentLevel - 1][18]) {
                id = 6;
            } else {
                id = 7;
            }
            FontRenderer.drawFrame(1, id, 33 - width + i * FontRenderer.frameWidth(1, 6), ty, 0, graphics);
        }
        ty += 18;
        drawText("_1" + getString(2490430), cellWidth, (ty), 0);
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
                    cellWidth, ty, 0);
            drawText("_1" + bestScores[currentLevel - 1][i] + "$",
                    (langWidth + (cellWidth)), ty, 0);

            ty += 9;

        }
    }

    private void drawActionPanel() {
        int msg = 0;
        switch (focusIndex) {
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
        graphics.setClip(0, 0, CAM_W, CAM_H);
        fillPageStripes(0, panelTop, CAM_W, CAM_H - panelTop);
        drawTextBox(getString(msg), panelTop, CAM_W, CAM_H - panelTop, 0);
        resetSpacing();
        drawIcons(14, 10);
    }

    private void drawChoiceMenu() {
        int maxW = 0;
        int by = 0;
        int ty = 87;
        // The stripe background is cleared only while still in mode 11, that is on the first draw
        // from buildResultMenu. Later redraws paint over it.
        if (inputMode == 11) {
            fillPageStripes(0, (ty - 2), CAM_W,
                    (CAM_H - (ty - 2)));
        }

        drawCentered(helpText, (CAM_W >> 1), ty, 0);
        ty += 9;
        for (int i = 0; i < 3; i++) {
            String string = menuItems2[i];
            if (prevCursor == i) {
                if (animClock % 660L < 330L) {

                    string = "_1" + menuItems2[i];
                }
                by = ty;
            }
            int width = drawCentered(string, (CAM_W >> 1), ty, 0);
            if (width > maxW) {
                maxW = width;
            }
            ty += 9;
        }
        // The marker goes at the left edge of the widest entry, on the highlighted row.
        setMarker(((CAM_W >> 1) - (maxW >> 1)), by, false);
        showMarker();
        drawIcons(8, 10);
    }

    /**
     * Resource 54 starts with a count byte. Then each card has a fixed 41-byte record of 4-byte
     * ints and unsigned bytes, in the order read below. Column 3 is never read and stays 0.
     */
    private void loadCardData() {
        levelData = null;

        retain(54);
        loadResources();
        byte[] datas = getBytes(54);
        int offset = 0;
        cardCount = datas[offset++];
        levelData = new int[cardCount][29];
        for (int i = 0; i < cardCount; i++) {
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

        loadCardRarity();
        if (hasResource(3)) {
            // bestScores2 holds one beaten flag per level at 0..7. Index 8 is read as a starting
            // value for a level about to unlock.
            bestScores2 = readResource(3);

        } else {
            for (int i = 0; i < 8; i++) {
                bestScores2[i] = 0;
            }
            bestScores2[8] = (byte) levelData[0][13];
        }

        // Resource 2 is 8 levels x 3 entries of interleaved best and saved ints, 8 bytes per entry
        // and 192 bytes in all. These fixed-size tables assume at most 8 levels.
        if (hasResource(2)) {
            byte[] buf = readResource(2);
            int ot = 0;
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 3; j++) {
                    bestScores[i][j] = readInt(buf, ot);
                    ot += 4;
                    savedScores[i][j] = readInt(buf, ot);
                    ot += 4;
                }

            }
        } else {
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 3; j++) {
                    bestScores[i][j] = 0;
                    savedScores[i][j] = 0;
                }
            }
        }

    }

    private void loadCardRarity() {
        retain(55);
        loadResources();
        byte[] datas = getBytes(55);
        cardRarity = new int[cardCount][5];
        for (int i = 0; i < cardCount; i++) {
            for (int j = 0; j < 5; j++) {
                // Five unsigned bytes per card, row by row.
                cardRarity[i][j] = datas[i * 5 + j] & 0xff;
            }
        }
        release(37);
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
        if (cameraX > 0) {
            cameraX -= frameDelta;
            if (cameraX < 0) {
                cameraX = 0;
            }
        }
        switch (inputMode) {
            case 0:
                advanceLoadState();
                break;
            case 1:
                updateIntro();
                break;
            case 2:
                drawLockDigits(0);
                inputMode = 13;
                break;
            case 3:
                runState();
                break;
            case 4:
                handleCursorInput();
                break;
            case 5:
                finishTransition2();
                break;
            case 6:
                startGame();
                break;
            case 7:
                advanceMenuStep();
                break;
            case 8:
                updateBattle();
                drawDirty();
                break;
            case 9:
                finishCardIntro();
                break;
            case 10:
                handleCardMenuInput();
                break;
            case 11:
                buildResultMenu();
                break;
            case 12:
                handleMenuInput();
                break;
            case 13:
                updateMainMenu();
                break;
            case 14:
                updateGameplay();
                break;
            case 15:
                showIntro();
                break;
            case 16:
                // Waits for a new key press after cameraX has run out. The key state is cleared so
                // that press does not reach the next screen.
                if ((keyState & ~heldKeys) != 0 && cameraX <= 0) {
                    currentScore = award;
                    keyState = 0;
                    heldKeys = 0;
                    fireKeys = 0;
                    collected = 0;
                    startTransition(2, 0);
                }
                break;
            case 17:
                updateReplay();
                break;
            case 18:
                updateInput();
                break;
            default:
                break;
        }
    }

}
