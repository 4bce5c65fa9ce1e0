import java.io.ByteArrayOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable
{

    private static byte[] rawData;
    private boolean soundOn = false;
    private int playingSound = -1;
    private Player[] players;
    public static int heldKeys;
    public static int keyState;
    public static int keyRepeatTimer;
    public static int keyRepeatDelay;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int[] cardIndexes = new int[16];
    private static int currentFont = -1;
    private static byte viewMode;
    private static Random random;
    private static String bannerText;
    private static byte battleState = -1;
    private static boolean dirty;
    private static byte gameState;
    private static byte inputDirection = -1;
    private static byte nextState;
    private static byte returnState;
    private static int repaintFlags;
    private static int drawnFlags;
    private static int pausedRepaintFlags;
    private static int stateTimer;
    private static int pendingTimer;
    private static int elapsedTicks;
    private static int lastIndex = -1;
    private static int idleCounter;
    private static int dealDelay;
    private static byte dealtCards;
    private static byte betMode;
    private static byte animStage;
    private static boolean actionTaken;
    private static int stake;
    private static int tickCount;
    private static byte menuIndex;
    private static int scrollOffset;
    private static int roundCount;
    private static byte roundsLeft;
    private static byte previousRoundsLeft;
    private static byte newRoundsLeft;
    private static int bet2;
    private static int extraCount;
    private static int dealerTotal;
    private static int turnCount;
    private static int[] dealerCards;
    private static int[] dealerVisible = new int[11];
    private static int[] dealerShownVisible = new int[11];
    private static boolean levelUpShown;
    private static boolean levelLoaded;
    private static int chips;
    private static int bonusValue;
    private static int playerTotal;
    private static int[] playerCards;
    private static int[] playerVisible = new int[11];
    private static int[] playerShownVisible = new int[11];
    private static byte lastSelectedOption;
    private static byte selectedOption;
    private static boolean pendingRedraw;
    private static Menu effectRenderer;
    private static Menu animation;
    private static String statusText;
    private static Menu buttonSprite;
    private static byte pendingKey = -1;
    private static byte effectType;
    private static int pauseTimer;
    private static boolean needsRedraw;
    private static byte overlayMode;
    private static int[][] levelData;
    private static int gameMode;
    private static int levelIndex;
    private static boolean insuranceTaken;
    private static boolean doubledDown;
    private static boolean splitTaken;
    private static boolean surrenderTaken;
    private static byte demoMode;
    private static byte blinkPhase;
    private static byte[] levelRecords = new byte[9];
    private static int[][] scoreTable = new int[8][3];
    private static int animTime;
    private static boolean introShown;
    private static boolean dealSoundPlayed;
    private static int resultSound = -1;
    private static int lastShownFrame = -1;
    private static int targetStep;
    private static boolean loadComplete;
    public static boolean repaintAll;
    private static boolean paused;
    private static int introTimer;
    private static byte currentLevel = 1;
    private static int hintTimer;
    private static boolean redrawHud = true;
    private static boolean resultShown = false;
    private static int resultDelay;
    private static byte dealerCardCount;
    private static byte playerCardCount;
    private static boolean pushed;
    private static boolean bonusRound;
    private byte[] loadingCards = new byte[5];
    private static int streak;
    private static int cooldown = -1;
    private static int animOffset;
    public int cursorY = 0;
    private static boolean saveDisabled;
    public Graphics graphics;
    private static long lastFrameTime;
    private static int frameTime;
    private static boolean statusVisible;
    private static byte inputMode;

    private void settleRound()
    {
        // The result compares only visible cards.
        dealerTotal = computeHandTotal(dealerCards, dealerVisible, dealerCardCount, false);
        playerTotal = computeHandTotal(playerCards, playerVisible, playerCardCount, false);
        if(playerTotal > dealerTotal)
        {
            queueEffect(2, 0, true);
            winRound(2490452, -1);
        } else
        if(playerTotal < dealerTotal)
        {
            queueEffect(1, 0, true);
            endRound(2490451, -1);
        } else
        {
            // tie: the stake goes back to the player
            repaintFlags = 53;
            pushed = true;
            chips += stake;
            stake = 0;
            queueMessage(0, getString(2490449), -1);
            resultDelay = 320;
            stateTimer = 10000;
            gameState = 7;
            resetTimers();
        }
        drawnFlags = 0;
        needsRedraw = true;
    }

    private void resumeAfterPause()
    {
        // While the timer runs, the redraw request is kept for later rather than dropped.
        if(stateTimer > 0)
        {
            pendingRedraw = true;
            return;
        }
        if(pendingRedraw)
        {
            needsRedraw = true;
            pendingRedraw = false;
        }
        drawnFlags = 0;
        // Switches to nextState. The pending timer becomes the new state timer and is cleared so
        // it is not reused.
        returnState = gameState;
        gameState = nextState;
        stateTimer = pendingTimer;
        pendingTimer = 0;
    }

    private void resetTimers()
    {
        stateTimer = 10000;
        resultShown = false;
        gameState = 7;
    }

    private void updatePlay()
    {
        if(!pushed)
        {
            if(!resultShown && ((keyState & ~heldKeys) != 0 || stateTimer <= 0))
            {
                playSound(resultSound, true, 1);
                needsRedraw = true;
                writeFlag();
                repaintFlags = 1;
                showResult();
                resultDelay = 320;
                stateTimer = 10000;
                resultShown = true;
            }
            if(resultShown && repaintFlags != 0)
            {
                playSound(resultSound, true, 1);
                drawResult();
                repaintFlags = 0;
            }
        }
        if(returnState == 3)
        {
            returnState = gameState;
            stateTimer = 10000;
        }
        if(resultDelay <= 0)
            queueMessage(2, getString(2490477), 119);
        if(((keyState & ~heldKeys) != 0 || stateTimer == 0) && resultDelay <= 0)
        {
            writeFlag();
            keyRepeatTimer = keyRepeatDelay;
            keyState = 0;
            heldKeys = 0;
            pressedKeys = 0;
            releasedKeys = 0;
            // winnings above the starting 300 reached a new goal step
            if(demoMode == 0 && (chips - 300) / targetStep > levelData[levelIndex][13] - roundsLeft && roundsLeft > 0)
            {
                // Rounds left are recounted from total winnings rather than decremented, so one
                // big win can pass several steps. Example: 5 steps, a step of 50 and 410 chips
                // give 5 - 110 / 50 = 3. The clamp below keeps it at 0 or more.
                newRoundsLeft = (byte)(levelData[levelIndex][13] - (chips - 300) / targetStep);
                previousRoundsLeft = roundsLeft;
                stateTimer = 900;
                menuIndex = 0;
                if(newRoundsLeft < 0)
                    newRoundsLeft = 0;
                needsRedraw = true;
                levelUpShown = false;
                queueEffect(0, 0, true);
                if(roundsLeft > newRoundsLeft && newRoundsLeft == 0)
                    playSound(3, true, 1);
                actionTaken = false;
                repaintFlags = 1;
                gameState = 5;
                nextState = 8;
                return;
            }
            saveGame();
            // Ten is the smallest bet offered, so below that no round can start and the game ends.
            if(chips < 10)
            {
                finishGame();
                changeScreen(3, 15);
                return;
            }
            gameState = 8;
        }
    }

    private void applyBet()
    {
        tickAnimation();
        tickAnimation();
        if((keyState & ~heldKeys) != 0)
        {
            if(roundsLeft != newRoundsLeft)
                needsRedraw = true;
            menuIndex = 0;
            roundsLeft = newRoundsLeft;
            // Clearing every key field stops this press from also acting in the next state.
            keyRepeatTimer = keyRepeatDelay;
            keyState = 0;
            heldKeys = 0;
            pressedKeys = 0;
            releasedKeys = 0;
            // With no rounds left, the game is finished and records are updated instead of saving
            // the round.
            if(roundsLeft == 0)
            {
                if(effectType == 5)
                    queueEffect(0, 0, true);
                finishGame();
                updateRecords();
                repaintFlags = gameMode == 2 ? 1 : 1;
                drawnFlags = 0;
                changeScreen(3, 17);
                return;
            }
            saveGame();
            gameState = nextState;
        }
    }

    private void drawBetOptions()
    {
        if(drawnFlags != repaintFlags || lastSelectedOption != selectedOption)
        {
            if(selectedOption < 1 || selectedOption > 3)
                selectedOption = 1;
            drawOption(3, 3, "$10", selectedOption == 1);
            // Higher bets are drawn only when the player can afford them.
            if(chips >= 20)
                drawOption(4, 4, "$20", selectedOption == 2);
            if(chips >= 40)
                drawOption(5, 5, "$40", selectedOption == 3);
            lastSelectedOption = selectedOption;
        }
    }

    private void drawActionOptions()
    {
        if(drawnFlags != repaintFlags || lastSelectedOption != selectedOption)
        {
            // The first option is offered only on the first two cards and only while chips cover
            // another stake.
            if(playerCardCount <= 2 && chips >= stake)
                drawOption(0, 3, getString(2490438), selectedOption == 1);
            drawOption(1, 4, getString(2490437), selectedOption == 2);
            drawOption(2, 5, getString(2490439), selectedOption == 3);
            drawHand(playerCards, playerVisible, playerShownVisible, 87, playerCardCount);
            drawHand(dealerCards, dealerVisible, dealerShownVisible, 63, dealerCardCount);
            lastSelectedOption = selectedOption;
        }
    }

    private void drawStatusBar()
    {
        if(!statusVisible)
            return;
        String goal = "---";
        int base = 300;
        if(gameMode == 2)
            base = 300;
        if(roundsLeft > 0)
            goal = String.valueOf(base + (levelData[levelIndex][13] - roundsLeft + 1) * targetStep);
        clearStatusBar();
        String moneyText = new StringBuffer().append(getString(2490455)).append(": $").append(chips).toString();
        if(demoMode == 1)
        {
            drawTextCentered(moneyText, 65, 1, 0);
        } else
        {
            String goalText = new StringBuffer().append(getString(2490387)).append(": $").append(goal).toString();
            int moneyWidth = measureText(moneyText);
            // Splits the spare width of the 130-pixel bar evenly, one pixel less for the left
            // margin. Example: texts 50 and 40 wide leave 40, so the gap is 19.
            int gap = (130 - (moneyWidth + measureText(goalText)) >> 1) - 1;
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
        int dealerWidth = measureText(bannerText);
        drawText(playerLabel, 130 - playerWidth - 1, 87, 0);
        drawText(bannerText, 130 - dealerWidth - 1, 63, 0);
        graphics.setClip(0, 0, 130, 130);
        drawNumber(computeHandTotal(dealerCards, dealerVisible, dealerCardCount, false), 129, 72, 8);
        drawNumber(computeHandTotal(playerCards, playerVisible, playerCardCount, false), 129, 96, 8);
    }

    private void updateDealing()
    {
        drawnFlags = 0;
        if(stateTimer == 0)
        {
            stopCurrentTrack();
            writeFlag();
            if(dealDelay == 300)
                needsRedraw = true;
            if(dealDelay <= 0)
            {
                // the first four cards go alternately to the player and the dealer
                if(dealtCards < 4)
                {
                    // Even deals go to the player and odd ones to the dealer. Deals 0 and 2 fill
                    // player slots 0 and 1, and deals 1 and 3 fill dealer slots 0 and 1. The count
                    // rises before the card is stored.
                    if((dealtCards & 1) == 0)
                    {
                        playerCardCount++;
                        playerCards[dealtCards >> 1] = dealCard();
                    } else
                    {
                        dealerCardCount++;
                        dealerCards[dealtCards - 1 >> 1] = dealCard();
                    }
                    dealtCards++;
                    // Each of the four deals waits until dealDelay, reduced by frameTime every
                    // frame, runs out again.
                    dealDelay = 300;
                    drawnFlags = 0;
                }
            } else
            {
                dealDelay -= frameTime;
            }
            if(pendingRedraw)
            {
                needsRedraw = true;
                pendingRedraw = false;
            }
            // The state moves on only once the first two cards of both hands have finished
            // showing, that is, when each visible entry matches its shown copy.
            for(int i = 0; i < 2; i++)
                if(playerVisible[i] != playerShownVisible[i])
                    return;

            for(int i = 0; i < 2; i++)
                if(dealerVisible[i] != dealerShownVisible[i])
                    return;

            returnState = gameState;
            gameState = nextState;
        } else
        {
            // While stateTimer is nonzero, only the animation runs, and the deal sound plays once.
            animation.animate(false);
            if(!dealSoundPlayed)
            {
                playSound(1, true, 4);
                dealSoundPlayed = true;
            }
        }
    }

    private void drawHands()
    {
        if(drawnFlags != repaintFlags)
        {
            drawHand(playerCards, playerVisible, playerShownVisible, 87, playerCardCount);
            drawHand(dealerCards, dealerVisible, dealerShownVisible, 63, dealerCardCount);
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

    private void endRound(int messageId, int value)
    {
        repaintFlags = 53;
        writeFlag();
        if(messageId != -1)
            queueMessage(0, getString(messageId), value);
        // A loss just clears the stake, while a win or a tie adds to chips.
        stake = 0;
        resultSound = 5;
        statusText = getString(2490511);
        resetTimers();
    }

    private void winRound(int messageId, int value)
    {
        repaintFlags = 53;
        writeFlag();
        if(messageId != -1)
            queueMessage(0, getString(messageId), value);
        // This message pays back the stake plus one and a half times it, truncated: a stake of 20
        // returns 50, and a stake of 15 returns 37. Every other win returns twice the stake.
        if(messageId == 2490447)
            chips += (stake << 1) + (stake >> 1);
        else
            chips += stake << 1;
        stake = 0;
        resultSound = 6;
        statusText = getString(2490510);
        resetTimers();
    }

    private void setupLevel()
    {
        // The amount each goal step adds grows with this level value. With d = 2 it is 100 in mode
        // 0, 100 in mode 1 and 200 in mode 2.
        int d = levelData[levelIndex][18] - 1;
        switch(gameMode)
        {
        case 0:
            targetStep = d * 50;
            break;

        case 1:
            targetStep = 50 + d * 25;
            break;

        case 2:
            targetStep = 100 + d * 50;
            break;
        }
        insuranceTaken = false;
        doubledDown = false;
        splitTaken = false;
        surrenderTaken = false;
        cooldown = -1;
        streak = 0;
    }

    private void newGame()
    {
        dirty = false;
        repaintFlags = 0;
        gameState = 0;
        initDeck();
        switch(gameMode)
        {
        case 0:
            // All modes start at 300, the base from which updatePlay and drawStatusBar measure
            // goals.
            chips = 300;
            bet2 = 100;
            extraCount = 0;
            roundsLeft = (byte)levelData[levelIndex][13];
            gameState = 8;
            betMode = 1;
            animStage = 1;
            dealerCards = new int[5];
            playerCards = new int[5];
            break;

        case 1:
            chips = 300;
            bet2 = 0;
            roundsLeft = (byte)levelData[levelIndex][13];
            gameState = 8;
            // Eleven slots hold the longest hand that can stay at 21: four aces, four twos and
            // three threes.
            dealerCards = new int[11];
            playerCards = new int[11];
            break;

        case 2:
            chips = 300;
            bet2 = 0;
            roundsLeft = (byte)levelData[levelIndex][13];
            gameState = 8;
            playerCards = new int[5];
            break;
        }
        setupLevel();
        resetIconStates(1, true);
        resetIconStates(2, true);
        dealtCards = 0;
        turnCount = 0;
        roundCount = 0;
        demoMode = 0;
        selectedOption = lastSelectedOption = 1;
        initGameScreen();
    }

    private void loadGame()
    {
        releasePage();
        stopCurrentTrack();
        dirty = false;
        repaintFlags = 0;
        gameState = 0;
        retain(40);
        loadResources();
        int i = 0;
        byte data[] = readRecord(1);
        // The first byte selects the layout. Single-byte fields come back as signed bytes, so they
        // must stay within -128..127.
        gameMode = data[i++];
        initDeck();
        switch(gameMode)
        {
        case 0:
            levelIndex = data[i++];
            roundsLeft = data[i++];
            betMode = data[i++];
            demoMode = data[i++];
            extraCount = data[i++];
            // Ints are stored low byte first, and each byte is masked with 0xff so a sign-extended
            // byte does not spill into the higher ones. The field order here must match saveGame
            // exactly for each mode.
            bet2 = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8) + ((data[i++] & 0xff) << 16) + ((data[i++] & 0xff) << 24);
            chips = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8) + ((data[i++] & 0xff) << 16) + ((data[i++] & 0xff) << 24);
            gameState = 8;
            if(betMode == 1)
                animStage = 1;
            else
                animStage = 2;
            dealerCards = new int[5];
            playerCards = new int[5];
            break;

        case 1:
            levelIndex = data[i++];
            roundsLeft = data[i++];
            demoMode = data[i++];
            chips = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8) + ((data[i++] & 0xff) << 16) + ((data[i++] & 0xff) << 24);
            gameState = 8;
            dealerCards = new int[11];
            playerCards = new int[11];
            break;

        case 2:
            levelIndex = data[i++];
            roundsLeft = data[i++];
            demoMode = data[i++];
            chips = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8) + ((data[i++] & 0xff) << 16) + ((data[i++] & 0xff) << 24);
            gameState = 8;
            playerCards = new int[5];
            break;
        }
        setupLevel();
        resetIconStates(1, true);
        resetIconStates(2, true);
        currentLevel = (byte)(levelIndex + 1);
        dealtCards = 0;
        turnCount = 0;
        roundCount = 0;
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
        if(levelRecords[levelIndex] == 0 && roundsLeft < levelRecords[8])
        {
            levelRecords[8] = roundsLeft;
            writeRecord(3, levelRecords, 9);
        }
    }

    private void saveGame()
    {
        try
        {
            if(!saveDisabled)
            {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Layout: the mode, then for mode 0 the level, rounds left, bet mode, demo mode,
                // extra count, bet2 and chips. Modes 1 and 2 keep only the level, rounds left,
                // demo mode and chips. write keeps only the low 8 bits of each single field. Any
                // exception is swallowed, so a failed save passes silently.
                stream.write(gameMode);
                switch(gameMode)
                {
                case 0:
                    stream.write(levelIndex);
                    stream.write(roundsLeft);
                    stream.write(betMode);
                    stream.write(demoMode);
                    stream.write(extraCount);
                    writeInt(stream, bet2);
                    writeInt(stream, chips);
                    break;

                case 1:
                case 2:
                    stream.write(levelIndex);
                    stream.write(roundsLeft);
                    stream.write(demoMode);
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
        graphics.setClip(0, 0, 130, 130);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 130, 130);
        handleEvent(1);
        inputMode = 2;
        writeFlag();
        hideMarker();
    }

    public void releaseResources2()
    {
        stopCurrentTrack();
        stopCurrentTrack();
        unloadCards();
        releaseImages();

        // Disposing and nulling lets the loader build fresh ones next time.
        if(animation != null)
        {
            animation.dispose();
            animation = null;
        }
        if(buttonSprite != null)
        {
            buttonSprite.dispose();
            buttonSprite = null;
        }

        PageCache.resetPage(5);

        release(35);
        release(1);
        release(40);
        release(15);
        release(37);
        loadResources();
        loadResources();
    }

    private void drawLockDigits(int digitCount)
    {
        // Counts above 5 and repeats are ignored, since only five card slots exist.
        if(digitCount > 5 || lastShownFrame == digitCount)
            return;
        // A first call or a count of 0 draws the frame and rolls five new cards in 0..51. A count
        // of -2 redraws the frame with the same cards and shows three at once.
        if(lastShownFrame == -1 || digitCount == 0 || digitCount == -2)
        {
            if(digitCount != -2)
            {
                for(int j = 0; j < 5; j++)
                    loadingCards[j] = (byte)(Math.abs(random.nextInt()) % 52);

            } else
            {
                digitCount = 3;
            }
            lastShownFrame = 0;
            loadComplete = false;
            graphics.setColor(0);
            graphics.setClip(0, 0, 130, 130);
            graphics.fillRect(0, 0, 130, 130);
            graphics.setColor(0xffffff);
            graphics.drawRect(26, 53, 78, 24);
            graphics.drawString(getString(2490397), 65, 82, 17);
        }

        // Cards already shown are not redrawn. Each new one sits 15 pixels to the right of the
        // last, inside the box.
        while(lastShownFrame < digitCount)
        {
            drawCard(loadingCards[lastShownFrame], 28 + lastShownFrame * 15, 55, false);
            lastShownFrame++;
        }
    }

    private void advanceLoadState()
    {
        switch(battleState)
        {
        case -1:
        case 0:
        case 7:
        case 10:
            break;

        case 1:
            pendingKey = -1;
            initDeck();
            // Mode 2 allocates no dealer hand, so the dealer gets no cards here.
            if(gameMode != 2)
                for(int i = 0; i < 5; i++)
                    dealerCards[i] = dealCard();

            setupIntro();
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
            animation.setSelection(0);
            animation.setVisible(true);
            animation.setPosition(65, 92);
            break;

        case 9:
            if(PageCache.pages[5] == null)
            {
                retain(12);
                loadResources();
                PageCache.loadPage(getBytes(12), 35);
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
            battleState = -2;
            bannerText = getString(levelData[levelIndex][21]);
            if(gameMode == 0 && measureText(bannerText) >= 40)
                bannerText = getString(2490368);
            if(gameMode == 2)
                loadComplete = true;
            break;
        }
        // Each call performs one loading step. Progress shows half the step number, so every two
        // steps reveal one more card. The default step sets -2 so that this increment lands on -1,
        // which ends loading without drawing.
        battleState = (byte)(battleState + 1);
        if(battleState == -1)
            return;
        drawLockDigits(battleState >> 1);
        return;
    }

    private void loadLevelAssets(int levelIdx, int assetType)
    {
        // The flags can be combined. 1 loads sprite resources, 2 builds or places the effect
        // renderer, 4 loads table resources and 8 sets up the button sprite. Existing renderers
        // are reused and only repositioned.
        if((assetType & 1) != 0 && effectRenderer == null)
        {
            retain(levelData[levelIdx][1]);
            retain(levelData[levelIdx][2]);
            loadResources();
        }
        if((assetType & 2) != 0)
        {
            if(effectRenderer == null)
                effectRenderer = new Menu(levelData[levelIdx][1], levelData[levelIdx][2]);
            effectRenderer.setVisible(true);
            effectRenderer.setPosition(levelData[levelIdx][4], levelData[levelIdx][5]);
        }
        if((assetType & 4) != 0)
        {
            retain(37);
            loadResources();
            retain(levelData[levelIdx][0]);
            loadResources();
        }
        if((assetType & 8) != 0 && levelData[levelIdx][6] != 0 && buttonSprite == null)
        {
            retain(levelData[levelIdx][6]);
            retain(levelData[levelIdx][7]);
            loadResources();
        }
        if((assetType & 8) != 0 && levelData[levelIdx][6] != 0)
        {
            if(buttonSprite == null)
                buttonSprite = new Menu(levelData[levelIdx][6], levelData[levelIdx][7]);
            buttonSprite.setPosition(levelData[levelIdx][8], levelData[levelIdx][9]);
            buttonSprite.setVisible(false);
        }
    }

    private void updateFrame()
    {
        byte previousState = gameState;
        needsRedraw = false;
        // This is the set of keys newly pressed this frame. It is captured before the state
        // handlers can clear keyState.
        boolean flag = (keyState & ~heldKeys) != 0;
        // dirty marks a return from the pause menu. The repaint flags and state saved when the
        // pause key was taken are restored here.
        if(dirty)
        {
            // coming back from the pause menu
            hideMarker();
            dirty = false;
            boolean wasInState1 = false;
            if(gameState == 1)
                wasInState1 = true;
            repaintFlags = pausedRepaintFlags;
            gameState = returnState;
            if(wasInState1)
            {
                beginTransition2();
                needsRedraw = true;
            }
            repaintAll = true;
            needsRedraw = true;
            redrawHud = true;
        }
        switch(gameMode)
        {
        case 0:
            switch(gameState)
            {
            case 0:
                finishTransition();
                break;

            case 1:
                updatePlaying();
                break;

            case 2:
                requestRestart();
                break;

            case 3:
                checkRowsChanged();
                break;

            case 4:
                updateStage();
                break;

            case 5:
                updateDeath();
                break;

            case 6:
            case 7:
                updateGameOver();
                break;

            case 8:
                startNewGame();
                break;

            case 9:
                handleEndA();
                break;

            case 10:
                updateGameplay();
                break;

            case 11:
                updateMenu();
                break;

            case 12:
                handleEndB();
                break;

            case 13:
                updateResult();
                break;

            case 14:
                enterPause();
                break;

            case 15:
                updateTransition();
                break;
            }
            renderTable();
            drawFloatingText();
            break;

        case 1:
            switch(gameState)
            {
            case 0:
                finishTransition();
                break;

            case 1:
                updatePlaying();
                break;

            case 2:
                requestRestart();
                break;

            case 3:
                resumeAfterPause();
                break;

            case 4:
                updateDealing();
                break;

            case 5:
                applyBet();
                break;

            case 7:
                updatePlay();
                break;

            case 8:
                startRound();
                break;

            case 9:
                handleBet(10);
                break;

            case 10:
                initBetting();
                break;

            case 11:
                resolveHand();
                break;

            case 12:
                handleTurn();
                break;

            case 13:
                handleBetPlacement();
                break;

            case 14:
                settleRound();
                break;
            }
            renderScreen();
            drawFloatingText();
            break;

        case 2:
            switch(gameState)
            {
            case 0:
                finishTransition();
                break;

            case 1:
                updatePlaying();
                break;

            case 2:
                requestRestart();
                break;

            case 3:
                checkRowsChanged();
                break;

            case 4:
                tickGame();
                break;

            case 5:
                applyBet();
                break;

            case 8:
                startLevel();
                break;

            case 9:
                handleBet(10);
                break;

            case 10:
                initGame();
                break;

            case 11:
                updateMenu();
                break;

            case 12:
                finishHand();
                break;

            case 13:
                updateDealer();
                break;
            }
            renderFrame();
            drawFloatingText();
            break;
        }
        // 0x8000 starts a transition except in state 1. 0x10000 pauses, saving the repaint flags
        // and current state so the dirty branch above can restore them.
        if((keyState & ~heldKeys) != 0)
            if((keyState & ~heldKeys & 0x8000) != 0 && gameState != 1)
                beginTransition2();
            else
            if((keyState & ~heldKeys & 0x10000) != 0)
            {
                hideMarker();
                pausedRepaintFlags = repaintFlags;
                returnState = gameState;
                gameState = 2;
            }
        // Idle time builds only while no new key is pressed and the screen is fully drawn. Any
        // input or pending repaint resets it and cancels effect types 3 to 5.
        if(!flag && repaintFlags == drawnFlags)
        {
            elapsedTicks += frameTime;
            updateIdle();
        } else
        {
            elapsedTicks = 0;
            idleCounter = 0;
            if(lastIndex != -1)
            {
                lastIndex = -1;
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
}
