import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable
{
	private boolean started = false;
	private int currentTrack = -1;
	private Player[] players;
	public static int heldKeys;
	public static int keyState;
	public static int currentScore;
	public static int initialScore;
	public static int collected;
	public static int fireKeys;
	public static int[] values = new int[16];
	private static FontRenderer renderer;
	private static int lastIndex = -1;
	private static Random random;
	private static byte stepIndex = -1;
	private static byte inputDirection = -1;
	private static byte returnState;
	private static int repaintFlags;
	private static int delayTimer;
	private static int starTimer;
	private static boolean flagged;
	private static int counter;
	private static byte mode;
	private static int localLoadIndex;
	private static int[] table;
	private static int timer;
	private static int frameCount;
	private static byte lastDrawn = -1;
	private static String[] choiceLabels = new String[3];
	private static boolean doubled;
	private static byte lastKey;
	private static byte[] bestScores2 = new byte[9];
	private static int frameRate = 1;
	private static int rounds;
	private static int cooldown;
	private static int lastBonusRound;
	private static byte currentLevel = 1;
	private static byte menuMode;
	private static byte textScroll;
	private static String[] menuItems = new String[10];
	private static byte menuCount;
	private static int selectedIndex = 0;
	private static int combo;
	private static int pendingKey = -1;
	private static byte ammoType;
	private static byte slideDirection;
	private static int mapOffset;
	private static int fireCount = -1;
	private static int selectedMenu = -1;
	private static int lastMenu = -1;
	private static int pauseTimer;
	private static boolean isBlinking = true;
	private static String lastString;
	private static boolean isMuted;
	public int cursorY = 0;
	private static boolean isLoading;
	private static int pendingChips;
	private static boolean canMove = true;
	private static int cheatStep;// cheat code step counter
	private boolean isDead = false;
	public boolean isActive = true;
	private static boolean firstTimeUser;
	public Graphics offscreenGraphics;
	private static long animClock;
	private static long lastFrameTime;
	private static int frameDelta;
	public static int animTick;
	public static byte returnSubState;
	private static byte selectedTab;

	// Draws icons in the bottom corners of the screen
	public void drawIcons(int leftIconId, int rightIconId)
	{
		// -1 means no icon. The icon sits one pixel above the bottom of the 130-pixel area.
		if (leftIconId != -1)
		{
			// Bottom-left icon slot
			FontRenderer.drawBox(1, leftIconId, 1, 130 - FontRenderer.getFontHeight(1, leftIconId) - 1, 0, offscreenGraphics);
		}
		if (rightIconId != -1)
		{
			// Bottom-right icon slot
			FontRenderer.drawBox(1, rightIconId, 130 - FontRenderer.getFontWidth(1, rightIconId) - 1, 130 - FontRenderer.getFontHeight(1, rightIconId) - 1, 0, offscreenGraphics);
		}
	}

	private void setupIntro()
	{
		retain(1);
		retain(15);
		loadResources();
	}

	// Runs one step of the startup loading sequence
	private void stepState()
	{
		switch (stepIndex)
		{
			case 0:
				hideMarker();
				break;
			case 1:
				releaseResources2();
				repaintFlags = 0;
				setupIntro();
				break;
			case 2:
				release(37);
				loadResources();
				stepIndex = 2;
				break;
				
			case 3:
				isBlinking = true;
				retain(14);
				loadResources();
				break;
				
			case 4:
				showAbout();
				break;
				
			case 5:
				{
					FontRenderer current = renderer;
					// The font bytes are read before resource 14 is released, so this load must
					// stay ahead of the release.
					FontRenderer.load(getBytes(14), 36);
					release(14);
					prepareMenu();
					isLoading = false;
					if (pendingKey != -1)
					{
						selectedIndex = pendingKey;
						pendingKey = -1;
						break;
					}
					selectedIndex = 1;
					break;
				}
				
			case 6: // last step
				currentLevel = 1;
				// This returns before loadStep, and the index goes back to 0 so the next run
				// starts at case 0.
				stepIndex = 0;
				if (isDead)
				{
					playTrack(0, true, 1);
				}
				currentScore = initialScore;
				keyState = 0;
				heldKeys = 0;
				collected = 0;
				fireKeys = 0;
				changeState(returnState, returnSubState);
				return;

			default:
				break;
		}
		
		// Every step except the last runs loadStep and advances. At the initial -1 the first call
		// only hits the default case, loads step -1 and moves to 0.
		loadStep(stepIndex);
		stepIndex++;
	}
	private void enterMainMenu()
	{
		isBlinking = true;
		if (pendingKey != -1)
		{
			selectedIndex = pendingKey;
			pendingKey = -1;
		} 
		else
		{
			selectedIndex = 0;
		}
		resetCursor();
		handleEvent(7);
		selectedTab = 5;
	}
	private void showVersionScreen()
	{
		clearMenus(false);
		hideMarker();
		retain(39);

		if (lastString == null)
		{
			// The version is read once and kept for the credits page.
			lastString = AppHolder.midlet.getAppProperty("MIDlet-Version");
		}
		lastMenu = -1;
		pauseTimer = 114;
		// Keeps the menu position so enterMainMenu or startup step 5 can put it back.
		pendingKey = selectedIndex;
		
		loadResources();
	}

	private void restartGame()
	{
		// isMuted keeps resource 15 and the current help page, and makes returnToMenu call
		// requestRestart instead of changeState.
		isMuted = true;
		resetToMenu();
	}
	private void resetToMenu()
	{
		clearMenus(false);
		hideMarker();
		setupIntro();
		retain(41);
		loadResources();
		isBlinking = true;
		pendingKey = selectedIndex;
		selectedIndex = 0;
		fireCount = -1;

		if (!isMuted)
			mapOffset = 0;
		selectedMenu = -1;
	}
	private void clearMenus(boolean music)
	{
		if (!isMuted)
			release(15);

		release(39);
		release(41);
		loadResources();
	}
	private void handleSelection()
	{
		drawCursorArrows();
		// keyState & ~heldKeys keeps only keys not already held, so a held key acts once.
		if ((keyState & ~heldKeys) != 0)
		{
			stopCurrentTrack();
			selectedTab = 2;
			selectedIndex = 0;
		}
	}
	private void handleInput()
	{
		// A fixed key sequence unlocks every entry in bestScores2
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
					if (bestScores2[field] < 1)
					{
						bestScores2[field] = 1;
					}
				}
				saveRecord(3, bestScores2, 9);
				return;
			}
			// Any other new key, including one after the sequence is complete, starts the sequence
			// over.
			cheatStep = 0;
		}
		drawCursorArrows();
		isBlinking = false;
		if (!isDead)
		{
			showText(2490376);
			if (firstTimeUser)
			{
				selectedIndex = 0;
			} 
			else
			{
				selectedIndex = 1;
			}
			combo = selectedIndex;
			pendingKey = -1;
		} 
		else
		{
			renderFrame();
		}
	}
	private void drawBlinkText()
	{
		// The background and panel are drawn once; canMove is set again when the screen is left.
		if (canMove)
		{
			canMove = false;
			
			int val = 0;
			
			hideMarker();
			drawScene();
			drawPanel(val, 58, 130 - (val << 1), 21);
			
			drawIcons(14, -1);
		}
		
		// Switches style between 0 and 1 every 330 animClock units.
		drawStyledText(getString(2490414), 65, 65, ((animClock % 660L) < 330L) ? 0 : 1);
	}
	
	private void drawMenu()
	{
		if (doubled)
		{
			drawBlinkText();
			if ((keyState & ~heldKeys) != 0)
			{
				canMove = true;
				releaseResources2();
				menuMode = 0;
				changeState(2, 0);
			}
			return;
		}
		if (combo != selectedIndex)
		{
			isActive = false;
			drawCentered(menuItems[combo], 65, cursorY, 0);
		}
		int lineHeightDouble = FontRenderer.getFontHeight(2, 0) << 1;
		int promptLines = 0;
		int maxWidth = 0;
		if (pendingChips != 0)
		{
			promptLines = 2;
			
			String prompt = new StringBuffer().append(getString(pendingChips)).append(" ?").toString();
			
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
		if ((isBlinking || isActive))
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
			int box = maxWidth + ((FontRenderer.getFontWidth(1, 5) << 1) + 16);
			if (box >= 130)
			{
				box = 127;
			}
			int left = 65 - (box >> 1);
			offscreenGraphics.setClip(0, 0, 130, 130);
			offscreenGraphics.setColor(0x10082);
			offscreenGraphics.fillRoundRect(left, top, box, menuPx, 10, 10);
			offscreenGraphics.setColor(0xffffff);
			offscreenGraphics.drawRoundRect(left, top, box, menuPx, 10, 10);
		}
		drawIcons(8, -1);

		if (pendingChips != 0)
		{
			String prompt = new StringBuffer().append(getString(pendingChips)).append(" ?").toString();
			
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
					offscreenGraphics.setColor(0x10082);
					offscreenGraphics.setClip(0, 0, 130, 130);
					offscreenGraphics.fillRect(65 - (w >> 1), textTop, w + 1, lineHeightDouble);
				}
				
				setMarker(65 - (w >> 1) - 5 + 4, textTop, false);
				cursorY = textTop;
				showMarker();
			} 
			else if (isBlinking || isActive)
			{
				drawCentered(menuItems[j], 65, textTop, 0);
			}
			textTop += lineHeightDouble;
		}
		
		isActive = false;
		isBlinking = false;
		renderFrame();
	}

	// Draws the current choice with sliding arrows on both sides
	private void drawCursorArrows()
	{
		isActive = true;
		updateSlide();
		drawLockDigits(2);
		int lineHeight = FontRenderer.getFontHeight(2, 0);
		int top = 91;
		int arrowWidth = FontRenderer.getFontWidth(1, 4);
		int arrowHeight = FontRenderer.getFontHeight(1, 4);
		int cardWidth = 0;
		if (selectedTab == 3)
		{
			cardWidth = drawCentered(getString(2490377), 65, top, 0);
		} else if (isDead)
		{
			int menuTop = top + lineHeight + (lineHeight >> 1);
			int cardTop = top;
			if ((animTick % 20) < 10)
			{
				String book = new StringBuffer().append("_1").append(getString(2490378)).toString();
				
				drawCentered(book, 65, menuTop, 0);
			}
			if (isDead)
			{
				cardWidth = drawCentered(menuItems[selectedIndex], 65, cardTop, 0);
			}
			top = cardTop;
		}
		if (isDead)
		{
			// The arrows sit half an arrow width beyond each side of the text plus ammoType, so
			// they sweep outward as it rises, and they are centred on the text line.
			FontRenderer.drawBox(1, 4, 65 - (cardWidth >> 1) - (arrowWidth >> 1) - arrowWidth - ammoType, top + (lineHeight >> 1) - (arrowHeight >> 1), 0, offscreenGraphics);
			FontRenderer.drawBox(1, 3, 65 + (cardWidth >> 1) + (arrowWidth >> 1) + ammoType + 1, top + (lineHeight >> 1) - (arrowHeight >> 1), 0, offscreenGraphics);
		}
		isActive = false;
	}
	private void drawCreditsPage()
	{
		// lastMenu -1 means the page is not yet drawn. Setting it to 0 also gives the starting row
		// offset used by updateCreditsScroll.
		if (lastMenu == -1)
		{
			clearText();
			int id = 2555904;
			int y = 29;
			// Five lines at y 29 to 65; y ends at 74, the icon goes beside the last line and the
			// version line goes at 74.
			for (int i = 2555904; i <= 2555908; id++, y += 9, i++)
			{
				drawCentered(getString(id), 65, y, 0);
			}
			drawIconBox(25, y - 9);

			String looping = new StringBuffer().append(getString(2555909)).append(lastString).toString();
			
			drawCentered(looping, 65, y, 0);
		}
		delayTimer = -1;
		lastMenu = 0;
		if ((keyState & ~heldKeys & 65536) != 0)
		{
			returnToMenu();
		}
		if ((keyState & ~heldKeys & 4227136) != 0)
		{
			selectedTab = 1;
		}
	}
	// Draws a small round icon outlined in dark blue
	private void drawIconBox(int x, int y)
	{
		offscreenGraphics.setClip(0, 0, 130, 130);
		offscreenGraphics.setColor(0xff00009c);
		offscreenGraphics.drawLine(x + 1, y - 1, x + 5, y - 1);
		offscreenGraphics.drawLine(x + 1, y + 7, x + 5, y + 7);
		offscreenGraphics.drawLine(x, y, x + 6, y);
		offscreenGraphics.drawLine(x, y + 6, x + 6, y + 6);
		offscreenGraphics.drawLine(x - 1, y + 1, x + 7, y + 1);
		offscreenGraphics.drawLine(x - 1, y + 2, x + 7, y + 2);
		offscreenGraphics.drawLine(x - 1, y + 3, x + 7, y + 3);
		offscreenGraphics.drawLine(x - 1, y + 4, x + 7, y + 4);
		offscreenGraphics.drawLine(x - 1, y + 5, x + 7, y + 5);
		offscreenGraphics.setColor(0xffffffff);
		offscreenGraphics.drawLine(x + 2, y, x + 4, y);
		offscreenGraphics.drawLine(x + 2, y + 6, x + 4, y + 6);
		offscreenGraphics.drawLine(x + 1, y + 1, x + 5, y + 1);
		offscreenGraphics.drawLine(x + 1, y + 5, x + 5, y + 5);
		offscreenGraphics.drawLine(x, y + 2, x + 6, y + 2);
		offscreenGraphics.drawLine(x, y + 3, x + 6, y + 3);
		offscreenGraphics.drawLine(x, y + 4, x + 6, y + 4);
		offscreenGraphics.setColor(0xff00009c);
		offscreenGraphics.drawLine(x + 2, y + 1, x + 4, y + 1);
		offscreenGraphics.drawLine(x + 2, y + 5, x + 4, y + 5);
		offscreenGraphics.drawLine(x + 1, y + 2, x + 1, y + 4);
		offscreenGraphics.drawLine(x + 5, y + 2, x + 5, y + 4);
		offscreenGraphics.drawLine(x + 3, y + 3, x + 5, y + 3);
	}

	private void returnToMenu()
	{
		clearMenus(false);
		if (isMuted)
		{
			requestRestart();
			drawScene();
		} 
		else
		{
			changeState(2, 0);
		}
		textScroll = 0;
		isActive = true;
		isBlinking = true;
		// Clearing isMuted turns help page switching back on.
		isMuted = false;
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
				lastMenu += 11;
				currentScore = initialScore;
				keyState = 0;
				heldKeys = 0;
				collected = 0;
				fireKeys = 0;
			}
		}
		
		if (delayTimer > 0)
		{
			return;
		}
		delayTimer = 5000;
		
		int currRow = 2555910 + lastMenu;
		if (currRow >= 2555965)
		{
			returnToMenu();
			return;
		}
		
		clearText();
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

	private void drawIconRow(int id, int y)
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
			drawItemIcon(item[i], x, y, false);
			x += 18;
		}
	}

	// Help pages: page 0 is the index, pages 1 to 6 show scrollable text
	private void updateOptionsMenu()
	{
		if ((keyState & ~heldKeys & 65536) != 0)
		{
			if (mapOffset != 0 && !isMuted)
			{
				mapOffset = 0;
				isBlinking = true;
				isActive = true;
				selectedMenu = -1;
			} 
			else
			{
				returnToMenu();
			}
		} 
		else if (isBlinking || (keyState & ~heldKeys) != 0)
		{
			isBlinking = (keyState & ~heldKeys) != 0;
			int lineHeight = FontRenderer.getFontHeight(1, 9);
			int y = 18;
			int x = 5;
			int beginStr = 0;
			int endStr = 0;
			int lineHeight2 = 9;
			int itemHeight = lineHeight2;
			int puffer = -1;
			int scrollSize = 0;
			switch (mapOffset)
			{
				case 0:
					beginStr = 2686976;
					endStr = 2686982;
					x = FontRenderer.getFontWidth(1, 5) + 10;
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
			int backIconWidth = FontRenderer.getFontWidth(1, 12);
			int backIconHeight = FontRenderer.getFontHeight(1, 12);
			if (selectedMenu == -1)
			{
				// -1 means start at the line after beginStr, which is the title drawn at the top.
				selectedMenu = beginStr + 1;
			} 
			
			// true when lines above the first visible one exist
			boolean drawBackButton = selectedMenu != beginStr + 1;
			// true when lines below the last visible one exist
			boolean formatA = false;
			// The index page is drawn only when it is first entered; other pages redraw whenever
			// this block runs.
			if (fireCount == mapOffset && mapOffset == 0)
			{

			} 
			else
			{
				fireCount = mapOffset;
				
				if (mapOffset != 0)
				{
					boolean muted = isMuted;
					isMuted = true;
					clearText();
					isMuted = muted;
				}
				else
				{
					clearText();
				}
				
				setSpacing(0, 4, lineHeight2);
				if (mapOffset != 0)
				{
					if (mapOffset == 1)
					{
						y += -5;
					} 
					else if (mapOffset == 2)
					{
						y += -2;
					} 
					else if (mapOffset == 3)
					{
						y += -4;
					} 
					else if (mapOffset == 4)
					{
						y += -5;
					} 
					else if (mapOffset == 5)
					{
						y += -5;
					} 
					else if (mapOffset == 6)
					{
						y += -15;
					}
				}
				if (drawBackButton)
				{
					FontRenderer.drawBox(1, 13, 65 - (backIconWidth >> 1), y, 0, offscreenGraphics);
				}
				y += (backIconHeight + 2);
				boolean formatReady = false;
				
				for (int lineId = selectedMenu; lineId <= endStr; lineId++)
				{
					// Stops at the band above the bottom icon, or after one wrapped block. It
					// draws the down icon and sets formatA so scrolling down is allowed.
					if (y <= 0 || y + itemHeight >= 130 - lineHeight || formatReady) 
					{
						formatA = true;
						FontRenderer.drawBox(1, 12, 65 - (backIconWidth >> 1), 130 - backIconHeight - 1, 0, offscreenGraphics);
						break;
					}

					if (mapOffset == 0)
					{
						drawText(getString(lineId), x, y, 0);
					} 
					else if (mapOffset == 1)
					{
						drawCentered(getString(lineId), 65, y, 0);
					} 
					else if (mapOffset == 3)
					{
						drawCentered(getString(lineId), 65, y, 0);
						y += lineHeight2;
						drawIconRow(lineId, y);
						y += 25;
					} 
					else if (mapOffset == 6)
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
							int hintX = 130 - hintWidth - 5;

							drawText(getString(hintId), hintX, y, 0);
						}
					} 
					else
					{
						textScroll = 0;
						drawWrapped(getString(lineId), y, 120, 130 - y - lineHeight + 20, 0);
						formatReady = true;
					}
					if (mapOffset != 3)
					{
						y += lineHeight2;
					}
				}
				
				resetSpacing();
				drawCentered(getString(beginStr), 65, 3, 0);
			}
			if (mapOffset == 0)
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
					selectedMenu = -1;
					mapOffset = (byte) (selectedIndex + 1);
				}
			} 
			else
			{
				hideMarker();
				
				if ((keyState & ~heldKeys & 0x200240) != 0 && formatA)
				{
					if (selectedMenu < endStr)
					{
						selectedMenu++;
					}
				}
				else if ((keyState & ~heldKeys & 0x40008) != 0 && drawBackButton && selectedMenu > beginStr + 1)
				{
					selectedMenu--;
				}
				if ((keyState & ~heldKeys) != 0)
				{
					handleRepeatKeys();
				}
			}
			// Page switching is off while isMuted is set.
			if (!isMuted)
			{
				if ((keyState & ~heldKeys & 0x80020) != 0)
				{
					textScroll = 0;
					selectedMenu = -1;
					if (mapOffset > 0)
					{
						mapOffset--;
					} 
					else 
					{
						// Going back from the index wraps to page 6; going forward from page 6
						// leaves the menu instead.
						mapOffset = 6;
					}
				} 
				else if ((keyState & ~heldKeys & 0x100080) != 0)
				{
					advanceSubState();
				}
			}
		}
	}

	private void advanceSubState()
	{
		if (mapOffset == 6)
		{
			returnToMenu();
			return;
		}
		selectedMenu = -1;
		textScroll = 0;
		// Page 6 has returned above, so the modulo never wraps to 0 here.
		mapOffset = (mapOffset + 1) % 7;
	}

	// Moves the arrow offset back and forth between 0 and 5
	private void updateSlide()
	{
		if (slideDirection == 0)
		{
			ammoType++;
			if (ammoType > 5)
			{
				ammoType = 5;
				slideDirection = 1;
			}
		} 
		else
		{
			ammoType--;
			if (ammoType < 0)
			{
				ammoType = 0;
				slideDirection = 0;
			}
		}
	}
}
