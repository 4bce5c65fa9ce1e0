import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

    private static byte[] buffer;
    private boolean gameBegun = false;
    private Player[] soundLoop;
    public static int lastKeyState;
    public static int keyState;
    public static int[] cardIndexes = new int[16];
    private static int currentFont = -1;
    private static byte spaceWidth;
    private static int idleTimer = 0;
    private static Random RND;
    private static byte cursorImg = -1;
    private static byte cursorX;
    private static byte lastDrawn = -1;
    private static byte returnState;
    private static byte battleState;
    private static int repaintFlags;
    private static int elapsedMs;
    private static int delayTimer;
    private static int pauseTimer2;
    private static int stickTimePressed = -1;
    private static int bonusTimer;
    private static byte cardCount2;
    private static boolean hintShown;
    private static byte fx2Cursor;
    private static byte betMode;
    private static boolean flagged;
    private static boolean cancelled2;
    private static int bet;
    private static int hiScore;
    private static int animCounter;
    private static byte animStage;
    private static int delayTicks2;
    private static int comboCount;
    private static int ammo;
    private static byte blinkPhase;
    private static byte animFrame;
    private static byte betLevel;
    private static int bet2;
    private static int baseScore;
    private static int totalWon;
    private static int entityCount;
    private static int extraCount;
    private static int[] entityIds;
    private static int[] handSuits = new int[11];
    private static int[] handStood = new int[11];
    private static byte flags;
    private static boolean changed;
    private static int chips;
    private static int animPhase;
    private static int lastY;
    private static int dealerScore;
    private static int bonusPending;
    private static int[] coordBuffer;
    private static int[] cardRanks = new int[11];
    private static int[] cardHeld = new int[11];
    private static byte lastSelection;
    private static byte selectedOption;
    private static int storedValue;
    private static boolean dirty3;
    private static Animation animation;
    private static String currentMessage = "";
    public static boolean debugEnabled = false;
    private static String statusText;
    private static boolean effectChanged;
    private static int delayTicks;
    private static boolean dirty2;
    private static String[] choiceLabels = new String[3];
    private static byte bonusLevel;
    private static int[][] levelData;
    private static int difficulty;
    private static int levelIndex;
    private static byte demoMode;
    private static boolean introShown;
    private static int resultCode = -1;
    private static int animTime;
    public static boolean exitRequested;
    private static int cardsRemaining;
    private static boolean optionEnabled;
    private static boolean allowInput = true;
    private static boolean canDouble = false;
    private static int cameraX;
    private static byte playerHandCount;
    private static byte dealerSlotCount;
    private static boolean isBossFight;
    private static boolean blackjack;
    private static byte difficulty2 = (byte) 0x01;
    private static byte bossPhase;
    private static int attempts;
    private static int pendingChips;
    private static long frameStartTime;
    private static int frameDelta;
    private static boolean dirtyScreen;
    private static byte layout;

    /**
     * The coordBuffer hand wins when its total is at least entityCount. A win moves bet into chips
     * and a loss moves it into bet2. The old bet, chips and bet2 are first copied to hiScore,
     * delayTicks2 and comboCount, so drawStatusBar can count up from them. q true picks a
     * different loss effect and skips pickMessage.
     */
    private void settleBet(boolean q) {
        cancelled2 = true;
        hiScore = bet;
        delayTicks2 = chips;
        comboCount = bet2;
        changed = false;

        if(dealerScore >= entityCount)
        {
            if (dealerScore < 2000000)
                queueEffect(2, 0, true);
            else
                if(dealerScore > 3000000 || bet >= 100)
                    queueEffect(6, 0, true);

            statusText = getString(2490510);
            resultCode = 6;

            chips+= bet;
            animStage = 1;
            returnState = 6;
        }
        else if (dealerScore < entityCount) {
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

            bet2+= bet;
            animStage = 2;
            returnState = 7;
        }

         // Runs after any payment: it takes back the advances from tryPay (flags bit 2 for bet2,
         // bit 1 for chips) and rebalances betLevel against the threshold 100 + baseScore * 50 +
         // animTime. It runs when a total has left its range or an advance is still open.
         if (chips <= 0 || bet2 <= 0 || chips > 300 || bet2 > 100 + baseScore * 50 + animTime || flags != 0) {
            // undo the advances taken while paying
            if ((flags & 2) != 0) {
                // Undoes each bet2 advance with the same extraCount it was granted at, counting
                // down. The amounts match as long as baseScore and animTime have not changed since
                // tryPay.
                for (; extraCount > 0; extraCount--) {
                    bet2 -= 100 + (baseScore + extraCount) * 50 + animTime;
                }
            }
            if ((flags & 1) != 0) {
                // Each chips advance was a flat 300.
                for (; bonusPending > 0; bonusPending--) {
                    chips -= 300;
                }
            }
            flags = 0;
            if (chips <= 0) {
                changed = true;
            }
            if (demoMode == 0) {
                // Each step gives up one betLevel and adds a threshold computed after baseScore is
                // raised. The loop ends once betLevel reaches 0.
                while (bet2 < 0) {
                    if (betLevel > 0) {
                        betLevel--;
                        changed = true;
                        dirty2 = true;
                        if (betLevel <= 0) {
                            break;
                        }
                        baseScore++;
                        bet2 += 100 + baseScore * 50 + animTime;
                    }
                }
                // The reverse case: surplus bet2 buys betLevel back, up to the cap in column 13.
                // Example: baseScore 2, animTime 0 and bet2 450 pay 200, then 150, leaving bet2 at
                // 100 and betLevel two higher.
                while (bet2 > 100 + baseScore * 50 + animTime && betLevel < levelData[levelIndex][13]) {
                    betLevel++;
                    bet2 -= 100 + baseScore * 50 + animTime;
                    baseScore--;
                    if (blinkPhase < levelData[levelIndex][13]) {
                        changed = true;
                        dirty2 = true;
                    }
                }
            }
        }

         if(q==false)
            pickMessage();
        }

     private void startPause(int pause)
    {
        delayTimer = 3000;
        returnState = cursorX;
        cursorX = 0;
    }

      /**
       * Pays q from bet2 (i == 2) or from chips (i == 1). When the source is short, nothing is
       * paid. Instead an advance is added to that source, marked in flags, and false is returned
       * so the caller can try again. Example: baseScore 1 and animTime 0 make the first bet2
       * advance 100 + 2 * 50 = 200. A chips advance is always 300.
       */
      private boolean tryPay(int i, int q) {
        boolean success = true;

        if (i == 2) {
            if (q > bet2) {
                flags |= 2;
                extraCount++;
                // Each further advance is larger, because extraCount is already incremented.
                // settleBet undoes them in reverse order.
                bet2 += 100 + (baseScore + extraCount) * 50 + animTime;
                queueMessage(0, new StringBuffer().append(getString(2490491)).append("$").append(100 + (baseScore + extraCount) * 50 + animTime).append(".").toString(), -1);

                success = false;
            } else {
                bet += q;
                totalWon += q;
                bet2 -= q;
            }
        }
        if (i == 1) {
            if (q > chips) {
                flags |= 1;
                bonusPending++;
                chips += 300;
                queueMessage(0, getString(2490509), -1);
                success = false;
            } else {
                bet += q;
                animPhase += q;
                chips -= q;
            }
        }
         // The first successful payment of the round forces a redraw and sets flagged, which
         // changes the first bet button label.
         if (!flagged && success) {
            elapsedMs = 0;
            flagged = true;
        }
        if (success == false) {
            dirty2 = true;
        }
        return success;
    }

      /**
       * q true matches the exact amount. q false rounds down to whole millions, e.g. 8,750,000
       * becomes 8,000,000, so the fractional cases are reached only with q true. Any other value
       * returns "".
       */
      private String amountLabel(int amount, boolean q) {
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

        if (elapsedMs == repaintFlags && dirty2==false) {
            if(hintShown==false)
            drawMenuButton(8, 4, getString(2490440), selectedOption == 6);
        } else {
            if (difficulty == 2) {
                drawIconRow(coordBuffer, cardRanks, cardHeld, 85, 5);
            } else {
                drawIconRow(coordBuffer, cardRanks, cardHeld, 70, 5);
            }
            if(hintShown==false)
            drawMenuButton(8, 4, getString(2490440), selectedOption == 6);
        }
    }

    /**
     * Counts a won amount into chips or bet2 over several frames. ammo, delayTicks2 and comboCount
     * hold the amounts in progress; when they are zero, the live values are shown.
     */
    private void drawStatusBar() {
        // Nothing to redraw when no count is running, the layout is already drawn and the bet is
        // unchanged.
        if (animStage == 0 && elapsedMs == repaintFlags && hiScore == bet) {
            return;
        }
        int i = ammo == 0 ? bet : ammo;
        int j = delayTicks2 == 0 ? chips : delayTicks2;
        int k = comboCount == 0 ? bet2: comboCount;
        hiScore = i;
        int l = 15;
        // count the won amount over into the totals step by step
        if (animStage != 0 && ammo > 0) {
            // Every 25 ms this moves up to 15 into chips (animStage bit 1) or into bet2 (bit 2).
            // Example: 23 moves as 15, then 8. animStage 3 moves 10 at a time, half to each.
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
        if (ammo > 0) {
            ammo = i;
            delayTicks2 = j;
            comboCount = k;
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
        if (cursorX != 4 && layout != 2) {
            String t = "";
            String t2 = "";
            if (demoMode != 1 && cursorX == 15 && canDouble && (animStage & 2) != 0) {
                t2 = new StringBuffer().append(getString(2490368)).append(": $").append(j3).toString();
            }
            if (cursorX == 15 && canDouble && (animStage & 1) != 0) {
                t2 = new StringBuffer().append(getString(2490455)).append(": $").append(i3).toString();
            }
            t = new StringBuffer().append(getString(2490468)).append(": $").append(i).toString();
            int width = measureText(t);
            drawText(t2, 2, 1, 0);
            // Right-aligned in the 130 px wide bar with a 2 px margin.
            drawText(t, 130 - width - 2, 1, 0);
        } else {
            String t = new StringBuffer().append(getString(2490455)).append(": $").append(i3).toString();
            String t2 = "";
            int p0 = 3;
            if (demoMode == 1) {
                p0 = 2;
            } else {
                 t2 = new StringBuffer().append(getString(2490368)).append(": $").append(j3).toString();
            }
            int width = measureText(t);
            // Spreads the texts evenly: three gaps for two texts, two gaps when only one is shown.
            // Example: widths 40 and 50 give (130 - 90) / 3 = 13, so x = 13 and 66.
            int dist = (130 - (width + measureText(t2))) / p0;
            drawText(t, dist, 1, 0);
            drawText(t2, (dist << 1) + width, 1, 0);
        }
    }

    private void drawBetChoices() {
        if (elapsedMs != repaintFlags || lastSelection != selectedOption) {
            if (betMode == 1) {
                if (flagged == false) {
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
            drawIconRow(coordBuffer, cardRanks, cardHeld, 70, 5);
            lastSelection = selectedOption;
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
            q = getString(2621468 + (Math.abs(RND.nextInt()) % 0x19));
        } else {
            q = getString(2621494 + (Math.abs(RND.nextInt()) % 0x16));
        }
        String t;
        int p = 0;
        choiceLabels[0] = "";
        choiceLabels[1] = "";
        choiceLabels[2] = "";
        bonusLevel = 0;
        idleTimer = 0;
        for (p = 0; p < 3; p++) {
             t = nextToken(q);
            if (t != null) {
                choiceLabels[p] = t;
            }
            bonusLevel++;
        }
    }

     /**
      * Blinks blinkPhase between betLevel and animFrame, one step per 450 ms. From animStage 6 it
      * rests on betLevel without rearming the timer, and animStage 7 stops it.
      */
     private void advanceAnimation() {
        if(delayTimer!=0 || animStage==7)
        return;

        if(blinkPhase==betLevel)
        blinkPhase = animFrame;
        else
        blinkPhase=betLevel;

        if(animStage==6)
        blinkPhase=betLevel; else
        delayTimer = 450;

        animStage++;
        dirty2 = true;
    }

     private void drawSelection() {
        // Marker x is 26 * selectedOption - 15, e.g. 11 for option 1. y is 95 for difficulty 2,
        // otherwise 80.
        if(difficulty==2) setMarker(26*selectedOption-15, 95, false);
        else  setMarker(26*selectedOption-15, 80, false);
    }

    /**
     * repaintFlags bits: 1 scene, 4 score, 8 bet menu, 0x10 hand, 0x40 options.
     */
    private void renderFrame() {
        if ((repaintFlags & 1) != 0 || exitRequested) {
            drawScene();
        }
        if ((repaintFlags & 8) != 0) {
            buildBetMenu();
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
        // Storing repaintFlags in elapsedMs marks this layout as drawn. The draw methods compare
        // the two to skip unchanged parts, so setting elapsedMs to 0 forces a full redraw.
        elapsedMs = repaintFlags;

    }

    private void startLevel() {
        // 13 = scene, score and bet menu.
        repaintFlags = 13;
        queueMessage(0, getString(2490479), -1);
        queueEffect(0, 0, true);
        handleEvent(7);
        cursorX = 9;
        // Preselects the bet chosen last round, which handleBet saved in difficulty2.
        selectedOption = difficulty2;
    }

    private void initGame() {

        setCellWidth(11);
        clearQueuedMessages();
        resetIconStates(3, true);
        betLevel = blinkPhase;
        dealerSlotCount = 0;
        dealerScore = 0;
        // These five slots start at 1, and tickGame waits until cardRanks catch up with them.
        for (int i = 0; i < 5; i++) {
            cardHeld[i] = 1;
        }
        initDeck();
        repaintFlags = 21;
        elapsedMs = 0;
        delayTicks = 150;
        bonusTimer = 200;
        cardCount2 = 0;
        cursorX = 4;
        returnState = 11;
        selectedOption = 1;
        delayTimer = 0;
        flagged = false;
        isBossFight = false;
        blackjack = false;
        hintShown = false;
        allowInput = true;
    }

    private void tickGame() {
        elapsedMs = 0;
        if (delayTimer == 0) {
            stopCurrentTrack();
            clearQueuedMessages();
            if (bonusTimer == 200) {
                dirty2 = true;
            }
            // Deals one card every 200 ms of frameDelta until five are dealt.
            if (bonusTimer <= 0) {
                if (cardCount2 < 5) {
                    dealerSlotCount++;
                    coordBuffer[cardCount2] = dealCard();
                    cardCount2++;
                    bonusTimer = 200;
                    elapsedMs = 0;
                }
            } else {
                bonusTimer -= frameDelta;
            }
            if (dirty3) {
                dirty2 = true;
                dirty3 = false;
            }
            // Stays in this state until cardRanks equals cardHeld in all five slots. Then the
            // current state is saved in battleState and returnState takes over.
            for (int i = 0; i < 5; i++) {
                if (cardRanks[i] != cardHeld[i]) {
                    return;
                }
            }
            battleState = cursorX;
            cursorX = returnState;
        } else {
            // While delayTimer runs, only the animation advances.
            animation.update(false);
        }
    }

    private void finishHand() {
        hintShown=false;
        dealerScore = evaluateHandWithWild(coordBuffer);
        int i = 0;
        // Payout multipliers: 4,000,000 and 5,000,000 both pay 3. Totals not listed, including
        // anything below 2,000,000, pay nothing. Example: 3,000,000 with bet 10 pays 20 into
        // chips. The bet is cleared either way.
        switch (dealerScore) {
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
        queueMessage(1, new StringBuffer().append("_1").append(amountLabel(dealerScore, true)).toString(), 119);
        repaintFlags = 21;
        dirty2 = true;
        setIconStates(1);

        cancelled2 = false;
        cursorX = 13;
        delayTimer = 3000;
        cameraX = 500;
    }

    private void updateDealer() {
        // go on once a new key is pressed or the pause has run out
        if (((keyState & ~lastKeyState) != 0 || delayTimer <= 0) && cameraX <= 0) {
            clearQueuedMessages();
            // Lowers betLevel when (chips - 300) / animTime exceeds the cap minus blinkPhase.
            // Example: cap 10, chips 800 and animTime 100 give 5, so betLevel becomes 5. Negative
            // results clamp to 0.
            if (demoMode == 0 && (chips - 300) / animTime > levelData[levelIndex][13] - blinkPhase && blinkPhase > 0) {
                betLevel = (byte) (levelData[levelIndex][13] - (chips - 300) / animTime);
                animFrame = blinkPhase;
                delayTimer = 900;
                animStage = 0;
                if (betLevel < 0) {
                    betLevel = 0;
                }
                dirty2 = true;
                changed = false;
                queueEffect(0, 0, true);
                if (blinkPhase > betLevel && betLevel == 0) {
                    playTrack(3, true, 1);
                }
                cancelled2 = false;
                repaintFlags = 1;
                cursorX = 5;
                returnState = 8;
                return;
            }
            saveGame();
            // Below 10 chips the smallest bet cannot be placed, so the round loop ends here.
            if (chips < 10) {
                writeFlag();
                showNotice(3, 15);
                return;
            }
            cursorX = 8;
        }
    }

    private void drawHand() {
        if (elapsedMs != repaintFlags ) {
            drawIconRow(coordBuffer, cardRanks, cardHeld, 85,dealerSlotCount);
        }
    }

    private void renderScreen() {
        if ((repaintFlags & 1) != 0 || exitRequested) {
            drawScene();
        }
        if ((repaintFlags & 8) != 0) {
            buildBetMenu();
        }
        if ((repaintFlags & 4) != 0) {
            drawScore();
        }
        if ((repaintFlags & 16) != 0) {
            refreshCards();
        }
        if ((repaintFlags & 64) != 0) {
            buildActionMenu();
        }
        if ((repaintFlags & 32) != 0) {
            drawHands();
           currentMessage = "";
        }

        if (dirtyScreen||effectChanged==true) {
            drawQueuedMessages();
        }
        elapsedMs = repaintFlags;
    }

    private void startRound() {

        repaintFlags = 13;
        queueMessage(0, getString(2490479), -1);
        setCellWidth(4);
        queueEffect(0, 0, true);
        handleEvent(7);
        cursorX = 9;
        selectedOption = difficulty2;
    }

      private void handleBet(int i) {
        showMarker();
        // bossPhase is the highest bet option chips can cover: 40 allows 3, 20 allows 2, otherwise
        // only 1.
        if (chips >= 40) {
            bossPhase = 3;
        } else if (chips >= 20) {
            bossPhase = 2;
        } else {
            bossPhase = 1;
        }
        if (selectedOption > bossPhase) {
            selectedOption = bossPhase;
        }
        if ((keyState & ~lastKeyState) != 0) {
            boolean k = false;
            // The first mask steps back and the second steps forward, both wrapping between 1 and
            // bossPhase. The third mask confirms.
            if ((keyState & ~lastKeyState & 0x00080020) != 0) {
                if (selectedOption == 1)
                {
                    selectedOption = bossPhase;
                }
                else
                {

                    selectedOption--;
                }
            }
            if ((keyState & ~lastKeyState & 0x00100080) != 0) {
                if (selectedOption == bossPhase) {
                    selectedOption = 1;
                } else {
                    selectedOption++;
                }
            }
            if ((keyState & ~lastKeyState & 0x00400040) != 0) {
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
                difficulty2 = selectedOption;
                cursorX = (byte) i;
                dirty2 = true;
                repaintFlags &= ~8;
                elapsedMs = 0;
            }
        }

    }

    private void initBetting() {
        clearQueuedMessages();
        resetIconStates(3, true);
        betLevel = blinkPhase;
        playerHandCount = 0;
        dealerSlotCount = 0;
        entityCount = 0;
        dealerScore = 0;
        cardHeld[0] = 1;
        cardHeld[1] = 1;
        // Slot 0 of the entityIds hand stays 0 until resolveHand or a stand sets it to 1.
        handStood[0] = 0;
        handStood[1] = 1;
        // Reshuffles when fewer than 20 cards are left, holding for 2500 ms to show the notice.
        if (cardsRemaining < 20) {
            initDeck();
            queueMessage(0, getString(2490478), -1);
            delayTimer = 2500;
        } else {
            delayTimer = 0;
        }
        // 53 = scene, score, hand and bit 0x20.
        repaintFlags = 53;
        elapsedMs = 0;
        delayTicks = 250;
        bonusTimer = 300;
        cardCount2 = 0;
        cursorX = 4;
        returnState = 11;
        flagged = false;
        isBossFight = false;
        blackjack = false;
        introShown = false;
    }

   private void layoutHands() {
        int i = Math.max(playerHandCount, dealerSlotCount);
        if (i > 6) {
            // Shrinks card cells past six cards so the row fits in 130 px; e.g. seven cards give
            // (130 - 135) / 7 = 0.
            setCellWidth((130 - (15 * (i + 2))) / i);
        } else {
            setCellWidth(4);
        }
    }

    /**
     * Checks for 21 right after the deal. The coordBuffer hand is totalled in dealerScore and the
     * entityIds hand in entityCount. Both at 21 returns the bet to chips and holds for 10000 ms.
     * coordBuffer alone at 21 wins. entityIds alone at 21 reveals slot 0 and ends the round.
     */
    private void resolveHand() {
        repaintFlags = 101;
        entityCount = computeHandTotal(entityIds, handSuits, playerHandCount, true);
        dealerScore = computeHandTotal(coordBuffer, cardRanks, dealerSlotCount, false);
        queueMessage(0, new StringBuffer().append(getString(2490453)).append(dealerScore).append(".|").append(getString(2490454)).toString(), -1);
        if (dealerScore == 21) {
            dirty2 = true;
            if (entityCount == 21) {
                isBossFight = true;
                chips += bet;
                bet = 0;
                clearQueuedMessages();
                queueMessage(0, getString(2490448), 75);
                queueMessage(1, getString(2490447), 97);
                queueMessage(2, getString(2490449), -1);
                handStood[0] = 1;
                repaintFlags = 53;
                drawIconRow(entityIds, handSuits, handStood, 63, 1);
                cameraX = 320;
                delayTimer = 10000;
                cursorX = 7;
                return;
            }
            queueEffect(6, 0, true);
            winRound(2490447, -1);
            return;
        }
        if (entityCount == 21) {
            queueEffect(7, 0, true);
            handStood[0] = 1;
            drawIconRow(entityIds, handSuits, handStood, 63, 1);
            endRound(2490448, -1);
            delayTicks = 250;
            cursorX = 3;
            returnState = 7;
            dirty2 = true;
            repaintFlags |= 0x20;
            return;
        }
        entityCount = computeHandTotal(entityIds, handSuits, playerHandCount, true);
        cursorX = 12;
        selectedOption = 2;
    }

    private void handleTurn() {
        boolean acted = false;
        boolean keyMoved = false;
        repaintFlags = 0x65;
        showMarker();
        // After a card from state 3, the new total decides: 21 stands automatically and over 21
        // ends the round. With blackjack set after doubling, the menu is bypassed: from
        // battleState 0 one card is drawn, then from 3 the hand stands.
        if (battleState == 3) {
            dirty2 = true;
            battleState = 0;
            dealerScore = computeHandTotal(coordBuffer, cardRanks, dealerSlotCount, false);
            if (dealerScore == 21) {
                acted = true;
                selectedOption = 3;
            } else if (dealerScore > 21) {
                queueEffect(7, 0, true);
                endRound(2490445, -1);
                hideMarker();
            } else if (blackjack) {
                acted = true;
                selectedOption = 3;
            }
        } else if (battleState == 0 && blackjack) {
            acted = true;
            selectedOption = 2;
        }
        int maxOption = 1;
        // Doubling is offered only on the first two cards and when chips cover the bet. Otherwise
        // the menu wraps between 2 and 3.
        if (dealerSlotCount > 2 || chips < bet) {
            maxOption = 2;
            if (selectedOption == 1) {
                selectedOption = 2;
            }
        }
        if ((keyState & ~lastKeyState) != 0 && !acted) {
            keyMoved = true;
            if ((keyState& ~lastKeyState & 0x80020) != 0) {
                if (selectedOption == maxOption) {
                    selectedOption = 3;
                } else {
                    selectedOption--;
                }
            }
            if ((keyState & ~lastKeyState & 0x100080) != 0) {
                if (selectedOption == 3) {
                    selectedOption = (byte) maxOption;
                } else {
                    selectedOption++;
                }
            }
            if ((keyState & ~lastKeyState& 0x400040) != 0) {
                acted = true;
                dirty2 = true;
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
                        blackjack = true;
                        queueMessage(0, getString(2490444), -1);
                        queueEffect(6, 2000, true);
                        delayTimer = 2000;
                        cursorX = 0;
                        returnState = 0xc;
                    }
                    break;
                case 2:
                    // coordBuffer and cardHeld have 11 slots, so no card is drawn past that.
                    if (dealerSlotCount < 11 && dealerScore <= 21) {
                        coordBuffer[dealerSlotCount] = dealCard();
                        cardHeld[dealerSlotCount] = 1;
                        dealerSlotCount++;
                        layoutHands();
                        dealerScore = computeHandTotal(coordBuffer, cardRanks, dealerSlotCount, true);
                        if (dealerScore < 21 && !blackjack) {
                            queueMessage(0, new StringBuffer().append(getString(2490453)).append(dealerScore).append(".|").append(getString(2490454)).toString(), -1);
                        }
                        delayTicks = 250;
                        cursorX = 3;
                        returnState = 0xc;
                    }
                    break;
                case 3:
                    queueMessage(0, getString(2490450), -1);
                    // Standing reveals slot 0 of the entityIds hand and moves to state 0xd after
                    // the pause.
                    repaintFlags = 0x35;
                    delayTimer = 2000;
                    delayTicks = 250;
                    handStood[0] = 1;
                    // dirty3 makes tickGame flag a redraw on its next pass.
                    dirty3 = true;
                    cursorX = 3;
                    returnState = 0xd;
                    break;
            }
        }
    }

    /**
     * Waits for delayTimer. The entityIds hand draws while below 17, calls winRound when over 21,
     * and moves to state 0xe from 17 to 21.
     */
    private void handleBetPlacement() {
        if (delayTimer > 0) {
            return;
        }
        clearQueuedMessages();
        entityCount = computeHandTotal(entityIds, handSuits, playerHandCount, true);
        if (entityCount < 17) {
            entityIds[playerHandCount] = dealCard();
            handStood[playerHandCount] = 1;
            playerHandCount++;
            layoutHands();
            delayTicks = 250;
            pauseTimer2 = 1000;
            cursorX = 3;
            returnState = 0xd;
        } else if (entityCount > 21) {
            dirty2 = true;
            queueEffect(2, 0, true);
            winRound(2490446, -1);
        } else {
            cursorX = 0xe;
        }
    }

}
