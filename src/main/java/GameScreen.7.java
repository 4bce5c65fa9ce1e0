import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen
  extends GameCanvas
  implements Runnable
{
  public static int status;
  private boolean started = false;
  private int pendingKey = -1;
  private Player[] players;
  // key state of the previous frame; keyState & ~lastKeyState gives the newly pressed keys
  public static int lastKeyState;
  public static int keyState;
  public static int ticks;
  public static int mode;
  public static int[] cardIndexes = new int[16];
  private static Image[] icons = { null, null };
  private static int counter = 0;
  private static byte menuCursor = -1;
  private static byte cursorX;
  private static byte lastDrawn = -1;
  private static byte returnState;
  private static byte battleState;
  private static int repaintFlags;
  private static int elapsedMs;
  private static int dealCount;
  private static int delayTimer;
  private static int pauseTimer2;
  private static int elapsedTicks;
  private static int lastIndex = -1;
  private static int bubbleMode;
  private static byte subState;
  private static byte blinkPhase;
  private static int[] entityIds;
  private static int[] handSuits = new int[11];
  private static int[] handStood = new int[11];
  private static boolean toggle;
  private static int chips;
  private static int[] coordBuffer;
  private static int[] cardRanks = new int[11];
  private static int[] cardHeld = new int[11];
  private static byte drawMode;
  private static byte selectedOption;
  private static int cellWidth;
  private static Menu effectRenderer;
  private static String message = "";
  public static boolean active = false;
  private static String statusText;
  private static Menu buttonSprite;
  private static boolean spriteChanged;
  private static byte buttonDirection = -1;
  private static byte effectType;
  private static int animationOffset;
  private static String[] buttonLabels = new String[3];
  private static int[] labelValues = new int[3];
  private static boolean effectChanged;
  private static String[] spareLabels = new String[3];
  private static int[][] levelData;
  private static int difficulty;
  private static int levelIndex;
  private static boolean decided;
  private static boolean fadeOut;
  private static boolean isInit;
  private static boolean isLoading;
  private static byte seMode;
  private static byte cardCount2;
  private static byte[] scoreBuffer = new byte[9];
  private static int[][] bestScores = new int[8][3];
  private static int[][] recordedScores = new int[8][3];
  private static int markerPosition;
  private static int frameRate = 1;
  private static int bonusPoints;
  private static int stepTime;
  private static boolean animating;
  private static boolean isDirty;
  private static String floatingText;
  private static int floatingTextY = -1;
  private static int floatingTextX = -1;
  private static boolean drawn;
  public static boolean exitRequested;
  private static String playerName;
  private static byte[] deck = new byte[52];
  private static boolean ready;
  private static byte menuMode;
  private static byte doorState;
  private static boolean messageOverflow;
  private static int amount;
  private static Image backBuffer;
  private static int activeIndex = -1;
  private static int[][] cardRarity;
  private static int cameraX;
  private static boolean locked;
  private static boolean busy;
  private static boolean canMove = true;
  private static boolean confirmed;
  public Graphics graphics;
  private static long animClock;
  private static long lastTime;
  private static int frameDelta;
  private static Font font = Font.getFont(32, 1, 0);
  private static boolean fullRedraw;
  private static byte layout;
  private static byte inputMode;
  
  private void showIntro()
  {
    repaintFlags = 0;
    effectChanged = true;
    setPhase(3, 16);
    drawScene();
    String string = getString(2490512);
    // Centres the text on the middle of the 130×130 screen.
    drawOutlinedText(string, 
      65 - 
      (font.stringWidth(string) >> 1) - 
      1, 
      
      65 - (font.getHeight() >> 1), 16776960, 16711680);
    
    releaseResources2();
    cameraX = 2000;
  }
  
  private void updateMenu2()
  {
    if (battleState != cursorX)
    {
      drawScene();
      drawOutlinedText(getString(2490409), 
        65 - 
        
        (font.stringWidth(getString(2490409)) >> 1) - 
        1, 
        
        65 - (font.getHeight() >> 1), 16776960, 16711680);
      battleState = cursorX;
      cameraX = 2000;
      // cameraX and delayTimer are set together: the first blocks any exit, and the second is the
      // longest the screen waits for a key.
      delayTimer = 10000;
      repaintFlags = -1;
      drawIcons(14, -1);
    }
    // The screen holds until a key is newly pressed or delayTimer expires, and cameraX must also
    // have run out. repaintFlags -1 marks that wait.
    if ((((keyState & ~lastKeyState) == 0) && (delayTimer > 0)) || (cameraX > 0))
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
    if ((fadeOut) || (isInit) || (isLoading))
    {
      // The message is built once and kept until leaving this state resets it to null.
      if (playerName == null)
      {
        playerName = "";
        if (fadeOut) {
          playerName = playerName + 
            getString(2490410) + 
            " " + 
            getString(2490411) + 
            " _1" + 
            getString(levelData[(levelIndex + 1)][21]) + 
            "!";
        }
        if (isInit) {
          playerName = playerName + 
            "_0# " + 
            
            getString(2490410) + 
            " " + 
            getString(2490413) + 
            " _1" + 
            getString(2490421) + 
            "!";
        }
        if (isLoading) {
          playerName = playerName + 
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
        drawMessageBox(playerName);
        repaintFlags = 0;
      }
      if (delayTimer < 0)
      {
        cameraX = 2000;
        delayTimer = 10000;
        repaintFlags = -2;
      }
      // Keys in these masks scroll the message instead of leaving the screen.
      if ((((keyState & ~lastKeyState) & 0xC0028) != 0) || 
        (((keyState & ~lastKeyState) & 0x300280) != 0))
      {
        handleRepeatKeys();
        effectChanged = true;
        
        drawScene();
        drawMessageBox(playerName);
        delayTimer = 10000;
        return;
      }
    }
    if ((((keyState & ~lastKeyState) != 0) || (delayTimer <= 0)) && (cameraX <= 0))
    {
      playerName = null;
      doorState = 0;
      effectChanged = true;
      showLevelMessage();
      selectedOption = -1;
      drawMode = 0;
      setPhase(3, 18);
    }
  }
  
  private void showLevelMessage()
  {
    drawScene();
    int i;
    if (scoreBuffer[levelIndex] == 1)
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
    int j = 130 - 
      i - 
      FontRenderer.glyphHeight(1, 9);
    fillPageStripes(2, i, 126, j);
    drawText(string, i, 124, j, 0);
    drawIcons(14, -1);
  }
  
  private void updateInput()
  {
    boolean bool = false;
    if (decided)
    {
      drawBlinkText();
      
      if ((keyState & ~lastKeyState) != 0)
      {
        canMove = true;
        
        writeFlag();
        
        releaseResources2();
        menuMode = 0;
        if (!confirmed)
        {
          setPhase(3, 3);
        }
        else
        {
          setPhase(2, 0);
        }
      }
      return;
    }
    if ((keyState & ~lastKeyState) != 0) {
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
        (keyState & ~lastKeyState & 0x240208) != 0))
      {
        bool = true;
        // Toggles between the two options 0 and 1.
        selectedOption = (byte)(selectedOption + 1 & 1);
      }
      else if (
        (
        (keyState & ~lastKeyState & 0x418040) != 0))
      {
        hideMarker();
        if (selectedOption == 0)
        {
          seMode = 1;
          cursorX = 8;
          saveGame();
          setPhase(3, 14);
        }
        else
        {
          saveScores(true, false);
          
          writeFlag();
          if (!decided)
          {
            releaseResources2();
            menuMode = 0;
            if (!confirmed)
            {
              setPhase(3, 3);
            }
            else
            {
              setPhase(2, 0);
            }
            return;
          }
        }
      }
    }
    if (bool)
    {
      effectChanged = true;
      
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
  
  private void finishTransition()
  {
    // Restores the saved state only once delayTimer has reached 0, and moves pauseTimer2 into
    // delayTimer.
    if (delayTimer != 0) {
      return;
    }
    battleState = cursorX;
    cursorX = returnState;
    delayTimer = pauseTimer2;
    pauseTimer2 = 0;
  }
  
  private void beginTransition2()
  {
    // The current repaintFlags is kept in dealCount before it is overwritten with 1.
    dealCount = repaintFlags;
    
    battleState = cursorX;
    cursorX = 1;
    
    repaintFlags = 1;
    clearQueuedMessages();
    hideMarker();
  }
  
  private void queueEffect(int paramInt, int paramInt2, boolean paramBoolean)
  {
    if (buttonSprite == null) {
      return;
    }
    // While cursorX is 1 and the idle bubble is showing, any non-zero effect is replaced by 7.
    if ((cursorX == 1) && (bubbleMode == 1) && (paramInt != 0))
    {
      paramInt = 7;
    }
    // A forced request, or one made when no timed effect is running, replaces the current effect
    // and its duration.
    if ((paramBoolean) || (animationOffset == 0) || ((buttonSprite.spriteState >= 3) && (buttonSprite.spriteState >= 5)))
    {
      effectType = (byte)paramInt;
      animationOffset = paramInt2;
    }
  }
  
  private void drawEffect(Graphics paramGraphics, boolean paramBoolean)
  {
    if ((buttonSprite == null) || (busy)) {
      return;
    }
    boolean bool = false;
    if (animationOffset > 0)
    {
      // When the timed effect runs out, it falls back to effect 0 and the sprite is redrawn even
      // if nothing else changed.
      animationOffset -= frameDelta;
      if (animationOffset <= 0)
      {
        animationOffset = 0;
        bool = true;
        effectType = 0;
      }
    }
    if ((buttonSprite == null) || ((!paramBoolean) && (!bool) && (buttonSprite.spriteState == effectType)))
    {
      spriteChanged = false;
    }
    else
    {
      buttonSprite.spriteState = (short)effectType;
      buttonSprite.draw(effectType, paramGraphics);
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
    if ((elapsedMs != repaintFlags) || (effectChanged) || (exitRequested))
    {
      fullRedraw = true;
      exitRequested = false;
      graphics.setClip(0, 0, 130, 130);
      graphics.drawImage(getImage(levelData[levelIndex][0]), 0, 0, 20);
      buttonDirection = (byte)(levelData[levelIndex][13] - blinkPhase);
      effectRenderer.draw(buttonDirection, graphics);
      drawEffect(graphics, true);
      elapsedMs = 0;
      message = "";
      updateHintState();
    }
    else
    {
      drawEffect(graphics, false);
    }
    if ((fullRedraw) && (blinkPhase == 0)) {
      drawCellMarkers();
    }
  }
  
  private void drawCellMarkers()
  {
    Graphics localGraphics = graphics;
    int i = 13;
    int j = 12;
    // Each marker is a 13×12 cell cut from image 37. The column comes from cardRarity[level][0],
    // and the cell is centred on the points (1,2) and (3,4).
    int k = cardRarity[levelIndex][1] - (i >> 1);
    int m = cardRarity[levelIndex][2] - (j >> 1);
    localGraphics.setClip(k, m, i, j);
    localGraphics.drawImage(getImage(37), k - cardRarity[levelIndex][0] * i, m, 20);
    k = cardRarity[levelIndex][3] - (i >> 1);
    m = cardRarity[levelIndex][4] - (j >> 1);
    localGraphics.setClip(k, m, i, j);
    localGraphics.drawImage(getImage(37), k - cardRarity[levelIndex][0] * i, m, 20);
  }
  
  private void drawIcon(int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean)
  {
    int i = rankOf(paramInt1);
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
    int m = suitOf(paramInt1) * 42 + j / 9 * 21;
    if (paramBoolean) {
      FontRenderer.drawGlyph(3, 6, paramInt2 + 2, paramInt3 + 2, 0, graphics);
    }
    graphics.setClip(paramInt2, paramInt3, 15, 21);
    graphics.drawImage(getImage(15), paramInt2 - k, paramInt3 - m, 20);
    if ((drawn) && (i == 0)) {
      FontRenderer.drawGlyph(1, 6, paramInt2 + 7 - (FontRenderer.glyphWidth(1, 6) >> 1), paramInt3 + 10 - (FontRenderer.glyphHeight(1, 6) >> 1), 0, graphics);
    }
  }
  
  private void drawEmptySlot(int paramInt1, int paramInt2)
  {
    FontRenderer.drawGlyph(3, 6, paramInt1 + 2, paramInt2 + 2, 0, graphics);
    FontRenderer.drawGlyph(3, 0, paramInt1, paramInt2, 0, graphics);
    graphics.setClip(0, 0, 130, 130);
  }
  
  private void drawIconRow(int[] paramArrayOfInt1, int[] paramArrayOfInt2, int[] paramArrayOfInt3, int paramInt1, int paramInt2)
  {
    if ((elapsedMs == repaintFlags) && (!effectChanged)) {
      return;
    }
    int i = cellWidth >> 1;
    for (int j = 0; j < paramInt2; j++)
    {
      // Only cells whose wanted state differs from the drawn state are redrawn, unless a full
      // redraw is under way. State 1 draws a face, 0 draws an empty slot, and any other value
      // draws nothing.
      if ((paramArrayOfInt2[j] != paramArrayOfInt3[j]) || (fullRedraw))
      {
        paramArrayOfInt2[j] = paramArrayOfInt3[j];
        if (paramArrayOfInt2[j] == 1) {
          drawIcon(paramArrayOfInt1[j], i, paramInt1, true);
        } else if (paramArrayOfInt2[j] == 0) {
          drawEmptySlot(i, paramInt1);
        }
      }
      // Cells start at half the cell width and advance by cellWidth plus the 15 px card width.
      i += cellWidth + 15;
    }
  }
  
  private void setCellWidth(int paramInt)
  {
    cellWidth = paramInt;
  }
  
  private void drawIconRows()
  {
    graphics.setClip(0, 0, 130, 130);
    drawIconRow(entityIds, handSuits, handStood, 62, 5);
    drawIconRow(coordBuffer, cardRanks, cardHeld, 87, 5);
  }
  
  private void setPage(int paramInt)
  {
    // The previous page must be released before the new one is retained, so only one stays loaded.
    // -1 means no page.
    if (activeIndex != -1) {
      release(activeIndex);
    }
    activeIndex = paramInt;
    retain(activeIndex);
    loadResources();
    backBuffer = getImage(activeIndex);
  }
  
  private void fillPageStripes(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    graphics.setClip(paramInt1, paramInt2, paramInt3, paramInt4);
    int i = paramInt2 + paramInt4;
    // The page image is drawn at every second row from the top of the clip down to its bottom.
    for (int j = paramInt2; j < i; j += 2) {
      graphics.drawImage(backBuffer, 0, j, 20);
    }
  }
  
  private void onSuspend() {}
  
  private void releasePage()
  {
    if (activeIndex != -1) {
      release(activeIndex);
      loadResources();
    }
    backBuffer = null;
  }
  
  private void updateHintState()
  {
    if (layout != 3) {
      return;
    }
    if (cursorX == 1)
    {
      drawIcons(-1, 10);
    }
    else if ((inputMode != 17) && (inputMode != 18)) {
      if (cursorX == 2) {
        drawIcons(8, -1);
      } else if (inputMode == 16) {
        drawIcons(14, -1);
      } else if (cursorX == 5) {
        drawIcons(14, -1);
      } else if (cursorX != -1) {
        drawIcons(16, 9);
      }
    }
  }
  
  private void drawSpeechBubble(String paramString, int paramInt)
  {
    // The check compares string identity, so only the exact same String object is skipped.
    if ((paramString == message) && (false == spriteChanged)) {
      return;
    }
    message = paramString;
    graphics.setClip(0, 0, 130, 130);
    int i = 0;
    // A negative y anchors the bubble to the level's speaker point and draws a tail. Otherwise the
    // bubble is centred horizontally at the given y.
    if (paramInt < 0)
    {
      i = 1;
      paramInt = levelData[levelIndex][11];
    }
    // Each line is 7 px high plus 2 px padding; width is the widest token plus 9.
    int j = 7 * (countSeparators(paramString) + 1) + 2;
    int k = maxTokenWidth(paramString) + 9;
    
    int bubbleY = paramInt - 2;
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
          bubbleX = (130 - k - 3);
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
      bubbleX = (130 - k >> 1);
    }
    graphics.setColor(0);
    graphics.fillRoundRect(bubbleX - 1, bubbleY - 1, k + 2, j + 2, 6, 6);
    graphics.setColor(16777215);
    graphics.fillRoundRect(bubbleX, bubbleY, k, j, 5, 5);
    setSpacing(0, 2, 7);
    drawTokens(paramString, bubbleX + (k >> 1), bubbleY + 1, 0);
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
  
  private void drawMenuButton(int paramInt1, int paramInt2, String paramString, boolean paramBoolean)
  {
    int i = FontRenderer.glyphHeight(5, 12);
    int j = FontRenderer.glyphWidth(5, 12);
    int k = 126 - 
      
      FontRenderer.glyphHeight(1, 16) - (i << 1) + paramInt2 / 3 * i - 0 + 3;
    // Buttons sit in a 3-column grid: index/3 gives the row and index%3 the column. The second row
    // is pushed down a further 2 px.
    int m = (130 - j * 3 - 2) / 2 + paramInt2 % 3 * (j + 1);
    if (paramInt2 >= 3) {
      k += 2;
    }
    int n;
    if (paramInt1 < 0)
    {
      n = 12;
    }
    else
    {
      if (paramBoolean)
      {
        setFloatingText(paramInt1, paramInt2, paramString);
        setMarker(m + FontRenderer.glyphWidth(5, 0) + 4, k + 3, false);
      }
      if (paramInt1 < 2) {
        n = 11;
      } else {
        n = 10;
      }
    }
    FontRenderer.drawGlyph(5, n, m, k, 0, graphics);
    drawCentered(paramString, m + (j >> 1), k + ((i - 7) >> 1), 0);
  }
  
  public void setMarker(int paramInt1, int paramInt2, boolean paramBoolean)
  {
    bonusPoints = paramInt1;
    stepTime = paramInt2;
    animating = paramBoolean;
  }
  
  public void showMarker()
  {
    isDirty = true;
  }
  
  public void hideMarker()
  {
    isDirty = false;
    
    floatingTextY = -1;
  }
  
  private void drawMarker(Graphics paramGraphics)
  {
    if (!isDirty) {
      return;
    }
    if (frameRate > 0)
    {
      // The step is masked to 127 so a long frame cannot jump far. The position bounces between 0
      // and 660, reversing at each end.
      markerPosition += (frameDelta & 0x7F);
      if (markerPosition >= 660)
      {
        markerPosition = 660;
        frameRate = -1;
      }
    }
    else
    {
      markerPosition -= (frameDelta & 0x7F);
      if (markerPosition <= 0)
      {
        markerPosition = 0;
        frameRate = 1;
      }
    }
    int i;
    int j;
    if (animating)
    {
      i = bonusPoints - 4;
      j = 11;
    }
    else
    {
      i = bonusPoints - 
        FontRenderer.glyphWidth(1, 5) - 4;
      
      j = 5;
    }
    // 660 maps to 8 px, so the marker sways from -4 to +4 px around its base x.
    FontRenderer.drawGlyph(1, j, i + 
      (markerPosition * 8 / 660 - 4), stepTime, 0, paramGraphics);
  }
  
  private void setFloatingText(int paramInt1, int paramInt2, String paramString)
  {
    floatingTextY = paramInt2;
    floatingTextX = paramInt1;
    floatingText = paramString;
  }
  
  private void drawFloatingText()
  {
    if (floatingTextY < 0) {
      return;
    }
    // Blinks once a second: for the first half the button is drawn as unselected (glyph 12).
    if (animClock % 1000L < 500L) {
      drawMenuButton(-1, floatingTextY, floatingText, true);
    } else {
      drawMenuButton(floatingTextX, floatingTextY, floatingText, true);
    }
  }
  
  private void drawQueuedMessages()
  {
    if (((cursorX == 2) || (layout != 3)) && (!busy)) {
      return;
    }
    for (int i = 0; i < buttonLabels.length; i++) {
      if (buttonLabels[i] != null) {
        drawSpeechBubble(buttonLabels[i], labelValues[i]);
      }
    }
  }
  
  private void clearQueuedMessages()
  {
    for (int i = 0; i < buttonLabels.length; i++) {
      buttonLabels[i] = null;
    }
  }
  
  private void queueMessage(int paramInt1, String paramString, int paramInt2)
  {
    buttonLabels[paramInt1] = paramString;
    labelValues[paramInt1] = paramInt2;
  }
  
  private void updateTimers()
  {
    elapsedTicks += frameDelta;
    lastIndex += frameDelta;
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
      if (lastIndex % 10000 < 2000)
      {
        bubbleMode = 1;
        if (lastIndex % 1000 < 500) {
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
  
  private void resetIconStates(int paramInt, boolean paramBoolean)
  {
    if ((paramInt & 0x2) != 0) {
      for (int i = 0; i < 5; i++)
      {
        // Bit 0x2 selects the upper row and bit 0x1 the lower row. With paramBoolean, the drawn
        // state is cleared too, so the row counts as already empty and is not repainted until the
        // next full redraw.
        handStood[i] = 0;
        if (paramBoolean) {
          handSuits[i] = 0;
        }
      }
    }
    if ((paramInt & 0x1) != 0) {
      for (int i = 0; i < 5; i++)
      {
        cardHeld[i] = 0;
        if (paramBoolean) {
          cardRanks[i] = 0;
        }
      }
    }
  }
  
  private void setIconStates(int paramInt)
  {
    if ((paramInt & 0x2) != 0) {
      for (int i = 0; i < 5; i++) {
        handStood[i] = 1;
      }
    }
    if ((paramInt & 0x1) != 0) {
      for (int i = 0; i < 5; i++) {
        cardHeld[i] = 1;
      }
    }
  }
  
  private void writeFlag()
  {
    // The flag block is written only while confirmed is false.
    if (!confirmed) {
      writeBlock(1, new byte[] { -1 }, 1);
    }
  }
  
  private void updateLevelProgress()
  {
    // The per-level counter stops at 2. The flags are computed before incrementing, so they see
    // the value from before this clear.
    if (scoreBuffer[levelIndex] < 2)
    {
      fadeOut = ((scoreBuffer[levelIndex] == 0) && (levelIndex + 1 < cardCount2));
      
      isInit = (scoreBuffer[0] == 0);
      if (levelIndex + 1 < cardCount2)
      {
        isLoading = ((levelIndex == cardCount2 >> 1) && (scoreBuffer[levelIndex] == 0));
        
        // Slot 8 of the 9-byte buffer holds the next level's entry 13.
        scoreBuffer[8] = ((byte)levelData[(levelIndex + 1)][13]);
      }
      scoreBuffer[levelIndex] = ((byte)(scoreBuffer[levelIndex] + 1));
    }
    writeBlock(3, scoreBuffer, 9);
  }
  
  public void saveScores(boolean paramBoolean1, boolean paramBoolean2)
  {
    byte[] arrayOfByte = new byte[192];
    int i = 0;
    
    // A new best is stored only when the current chips beat the old best for this level and
    // difficulty. The decided flag then makes updateInput show the blinking result screen instead
    // of the menu.
    if ((paramBoolean1) && (chips > bestScores[levelIndex][difficulty]))
    {
      bestScores[levelIndex][difficulty] = chips;
      decided = true;
    }
    if (paramBoolean2) {
      recordedScores[levelIndex][difficulty] = bestScores[levelIndex][difficulty];
    }
    // both tables are stored big-endian, interleaved per entry
    for (int j = 0; j < 8; j++) {
      for (int k = 0; k < 3; k++)
      {
        arrayOfByte[(i + 0)] = ((byte)(bestScores[j][k] >>> 24));
        arrayOfByte[(i + 1)] = ((byte)(bestScores[j][k] >>> 16));
        arrayOfByte[(i + 2)] = ((byte)(bestScores[j][k] >>> 8));
        arrayOfByte[(i + 3)] = ((byte)bestScores[j][k]);
        i += 4;
        arrayOfByte[(i + 0)] = ((byte)(recordedScores[j][k] >>> 24));
        arrayOfByte[(i + 1)] = ((byte)(recordedScores[j][k] >>> 16));
        arrayOfByte[(i + 2)] = ((byte)(recordedScores[j][k] >>> 8));
        arrayOfByte[(i + 3)] = ((byte)recordedScores[j][k]);
        i += 4;
      }
    }
    writeBlock(2, arrayOfByte, 192);
  }
  
  private void drawNumber(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int i = FontRenderer.glyphWidth(5, 0);
    int j = paramInt1;
    int k = 0;
    if (paramInt1 == 0) {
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
    if ((paramInt4 & 0x1) != 0) {
      paramInt2 -= (i * k >> 1);
    } else if ((paramInt4 & 0x8) != 0) {
      paramInt2 -= i * k;
    }
    int m = 1;
    for (int n = 0; n < k - 1; n++) {
      m *= 10;
    }
    int i1 = 0;
    for (int n = 0; n < k; n++)
    {
      int i2 = paramInt1 / m;
      paramInt1 %= m;
      m /= 10;
      // Leading zeros are skipped but their cell width is still advanced. The last digit (m
      // reaches 0) is always drawn, so 0 shows as "0". For example, 305 gives m=100 and draws 3,
      // 0, 5.
      if ((i2 != 0) || (i1 != 0) || (m == 0))
      {
        i1 = 1;
        FontRenderer.drawGlyph(5, i2, paramInt2, paramInt3, 0, graphics);
      }
      paramInt2 += i;
    }
  }
  
  private void drawText(String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int i = FontRenderer.glyphWidth(1, 13);
    
    int j = FontRenderer.glyphHeight(1, 13);
    setTabImage(0);
    messageOverflow = drawWrappedText(paramString, (130 - 
      paramInt2 >> 1) + 1, paramInt1 + j + 2, paramInt2 - 2, paramInt3 - (
      
      j << 1) - 4, doorState);
    // Glyph 13 is drawn at the top when doorState is above 0. Glyph 12 is drawn at the bottom only
    // when drawWrappedText returns false.
    if (doorState > 0) {
      FontRenderer.drawGlyph(1, 13, 65 - (i >> 1), paramInt1 + 1, 0, graphics);
    }
    if (!messageOverflow) {
      FontRenderer.drawGlyph(1, 12, 65 - (i >> 1), paramInt1 + paramInt3 - j - 1, 0, graphics);
    }
  }
  
  private void drawTitleText()
  {
    drawOutlinedText(statusText, 
      65 - (font.stringWidth(statusText) >> 1), 
      
      65 - (font.getHeight() >> 1), 16776960, 16711680);
  }
}
