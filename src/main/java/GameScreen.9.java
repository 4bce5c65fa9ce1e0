import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

	public static int gameState;
	private static Object[] resources;
	private boolean started = false;
	private int pendingKey = -1;
	private Player[] players;
	public static int heldKeys;
	public static int keyState;
	public static int currentScore;
	public static int award;
	public static int collected;
	public static int fireKeys;
	private static int pendingState = -1;
	private static int loadProgress = 0;
	private static Random random;
	private static byte stepIndex = -1;
	private static boolean dirty;
	private static boolean hintShown2;
	private static byte cursorX;
	private static byte returnState;
	private static byte battleState;
	private static int repaintFlags;
	private static int dealCount;
	private static int delayTimer;
	private static int bonusTimer;
	private static boolean flagged;
	private static int animCounter;
	private static byte blinkPhase;
	private static int entityCount;
	private static int[] entityIds;
	private static int dealerScore;
	private static byte inputDirection = -1;
	private static boolean dirty2;
	private static int difficulty;
	private static int dealerIndex;
	private static boolean gameInProgress;
	private static byte seatCount;
	private static byte[] seatChips = new byte[9];
	private static int currentLevel = 1;
	private static int cardsRemaining;
	private static int lastShownFrame = -1;
	private static int pageIndex;
	private static int roundIndex;
	private static int stakeLevel;
	private static byte loadStage = 1;
	private static byte scrollOffset;
	private static String[] menuItems = new String[10];
	private static byte[] menuIds = new byte[10];
	private static byte menuCount;
	private static int selectedIndex = 0;
	private static int previousIndex;
	private static int pendingIndex = -1;
	private static int action;
	private static byte slideDirection;
	private static int savedSelection;
	private static int pauseTimer;
	private static boolean isBlinking = true;
	private static boolean isMuted;
	private static boolean busy;
	private static int confirmId;
	private static boolean confirmed;
	private boolean isDead = false;
	private boolean canJump = true;
	public int ammoCount = 0;
	public boolean isActive = true;
	private boolean isLocked;
	private static boolean isGrounded = true;
	private static boolean isHidden;
	private static boolean firstTimeUser;
	public Image logo;
	public Graphics graphics;
	private static volatile boolean threadRunning;
	private static long animClock;
	private static long frameStartTime;
	private static int frameDelta;
	public static int animTick;
	private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static boolean dirtyScreen;
	private static byte layout;
	private static byte prevMenu;
	public static byte selectedTab;
	private static byte inputMode;

	private boolean handleMenuInput() {
		boolean moved = false;
		boolean pressed = false;
		if (pendingIndex != -1) {
			selectedIndex = pendingIndex;
			pendingIndex = -1;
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
							confirmed = true;
							resetTable(true);
							showBackdrop();
							// count the leading seats that still hold chips
							int lastActive;
							// Stops at the first seat without chips or at the last seat; chips
							// {5,3,0,...} over 9 seats leave lastActive at 2, so the dealer is
							// drawn from seats 0 to 2.
							for (lastActive = 0; lastActive + 1 < seatCount && seatChips[lastActive] > 0; lastActive++) {}
							// One option each for chips on seat 0 and on the middle seat
							// (seatCount >> 1); difficulty is drawn from 0 to that count.
							int options = 0;
							if (seatChips[0] > 0) {
								options++;
							}
							if (seatChips[seatCount >> 1] > 0) {
								options++;
							}
							dealerIndex = Math.abs(random.nextInt()) % (lastActive + 1);
							difficulty = Math.abs(random.nextInt()) % (options + 1);
							setLayout(3, 0);
							break;
						}
					case 1:
						confirmed = false;
						resetTable(true);
						if (hasSave(1)) {
							setLayout(3, 1);
							break;
						}
						pendingIndex = 1;
						scrollOffset = 0;
						setLayout(3, 3);
						busy = false;
						break;
					case 2:
						resetTable(true);
						scrollOffset = 0;
						setLayout(3, 3);
						busy = true;
						pendingIndex = 2;
						break;
					case 3:
						isActive = true;
						firstTimeUser = !firstTimeUser;
						// The click sound below plays only when the toggle turns sound on; refresh
						// stays false so the blink state is kept.
						pressed = firstTimeUser;
						saveSoundSetting();
						refresh = false;
						if (firstTimeUser) {
							resetPlayback();
							setMenuItemText(getText(2490379), 3);
						} else {
							stopCurrentTrack();
							stopCurrentTrack();
							setMenuItemText(getText(2490380), 3);
						}
						// Clears all key state so the press that toggled sound is not seen again
						// next frame.
						currentScore = award;
						keyState = 0;
						heldKeys = 0;
						collected = 0;
						fireKeys = 0;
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
						resetGame();
						setLayout(2, 0);
						break;
					case 14:
						setLayout(3, 1);
						break;
					case 15:
						setLayout(3, selectedTab);
						break;
					case 16:
						setLayout(3, selectedTab);
						break;
					case 17:
						hintShown2 = true;
						hideMarker();
						setLayout(3, 14);
						cursorX = 1;
						break;
					case 18:
						finishHand(true, false);
						settleHand();
						// When settling ends the game, the player goes back to the main menu
						// instead of the table.
						if (!gameInProgress) {
							resetGame();
							scrollOffset = 0;
							setLayout(2, 0);
							break;
						}
						hideMarker();
						break;
					// Each of these ids picks a different page; the mapping is not in id order (27
					// opens page 4).
					case 22:
						savedSelection = 1;
						setLayout(7, 2);
						break;
					case 23:
						savedSelection = 2;
						setLayout(7, 2);
						break;
					case 24:
						savedSelection = 3;
						setLayout(7, 2);
						break;
					case 25:
						savedSelection = 5;
						setLayout(7, 2);
						break;
					case 26:
						savedSelection = 6;
						setLayout(7, 2);
						break;
					case 27:
						savedSelection = 4;
						setLayout(7, 2);
						break;
					default:
						break;
				}
				if (refresh) {
					ammoCount = 0;
					isBlinking = true;
				}
			}
		}
		if (pressed && isDead) {
			if (canJump) {
				canJump = false;
			} else {
				playSound(7, false, 1);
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
		addMenuItem(getText(2490369), 0);
		addMenuItem(getText(2490370), 1);
		addMenuItem(getText(2490374), 2);
		if (firstTimeUser) {
			addMenuItem(getText(2490379), 3);
		} else {
			addMenuItem(getText(2490380), 3);
		}
		addMenuItem(getText(2490372), 4);
		addMenuItem(getText(2490373), 5);
		// The clear-data entry appears only when a save exists or seat 0 has chips.
		if (hasSave(1) || hasSave(3) || seatChips[0] != 0) {
			addMenuItem(getText(2490375), 6);
		}
		addMenuItem(getText(2490382), 9);
	}

	private void buildGameMenu() {
		menuCount = 0;
		addMenuItem(getText(2490371), 10);
		if (firstTimeUser) {
			addMenuItem(getText(2490379), 3);
		} else {
			addMenuItem(getText(2490380), 3);
		}
		addMenuItem(getText(2490391), 22);
		switch (difficulty) {
			case 0:
				addMenuItem(getText(2490392), 23);
				addMenuItem(getText(2490393), 24);
				break;
			case 1:
				addMenuItem(getText(2490394), 27);
				break;
			case 2:
				addMenuItem(getText(2490395), 25);
				addMenuItem(getText(2490396), 26);
				break;
			default:
				break;
		}
		addMenuItem(getText(2490386), 17);
		// Entry 11 is left out once case 0 of the menu input has set confirmed.
		if (!confirmed) {
			addMenuItem(getText(2490381), 11);
		}
		addMenuItem(getText(2490385), 18);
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
		graphics.setClip(0, 0, 130, 130);
		graphics.setColor(0xffffff);
		graphics.drawRect(0, 0, 129, 129);
		graphics.setColor(0x383838);
		graphics.fillRect(1, 1, 128, 128);
		int titleId = 14;
		if (isMuted) {
			titleId = -1;
		}
		openMenu(titleId, 10);
	}

	private void updateIdle() {}

	private void showConfirm(int messageId) {
		confirmId = messageId;
		gameInProgress = false;
		// The caller's highlight is saved for restoring on "no"; the highlight starts on index 1,
		// the id 8 entry that answers no.
		savedSelection = selectedIndex;
		selectedIndex = 1;
		previousIndex = selectedIndex;
		isBlinking = true;
		handleEvent(7);
		menuCount = 0;
		addMenuItem(getText(2490405), 7);
		addMenuItem(getText(2490406), 8);
		openMenu(8, -1);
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
					loadCardData();
					selectedIndex = 0;
				}
				break;
			case 2490376:
				firstTimeUser = yes;
				saveSoundSetting();
				isDead = true;
				setLayout(2, 3);
				playSound(0, true, 1);
				break;
			case 2490382:
				if (yes) {
					// Clearing isGrounded ends the run loop; returning here skips rebuilding the
					// menu.
					isGrounded = false;
					return;
				}
				break;
			default:
				break;
		}
		// The sound prompt neither restores the old highlight nor returns to the main menu layout.
		if (!yes && confirmId != 2490376) {
			selectedIndex = savedSelection;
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
				lastShownFrame = -1;
				returnState = 2;
				if (selectedTab == 9) {
					selectedTab = 3;
				} else {
					selectedTab = 2;
				}
				inputMode = 1;
				break;
			case 1:
				stepState();
				break;
			case 2:
				updateDeal();
				break;
			case 3:
				updateBetting();
				break;
			case 4:
				updateShowdown();
				break;
			case 5:
				updateResult();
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

	private void drawLayout() {
		switch (inputMode) {
			case 0:
				initOptions();
				inputMode = 2;
				break;
			case 1:
				updateOptions();
				break;
			case 2:
				updateOptionsPage();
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
				if (isLocked) {
					restoreStep();
					break;
				}
				prepareStep();
				break;
			// Step 6 finishes: stepIndex is reset and the method returns without drawing or
			// advancing; steps 2 to 5 only draw progress.
			case 6:
				loadStage = 1;
				stepIndex = 0;
				inputMode = 1;
				return;
			default:
				break;
		}
		drawLockDigits(stepIndex);
		stepIndex++;
	}

	private void updatePhase() {
		switch (inputMode) {
			case 0:
				inputMode = 3;
				isLocked = false;
				break;
			case 1:
				updateInstructions();
				break;
			case 2:
				inputMode = 3;
				isLocked = true;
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
		Display.getDisplay(AppHolder.instance).setCurrent(this);
		new Thread(this).start();
	}

	public void onResume() {
		if (AppHolder.paused) {
			Display.getDisplay(AppHolder.instance).setCurrent(this);
		}
		// The 130x130 off-screen buffer is made once; paint copies it to the screen each frame.
		if (logo == null) {
			logo = Image.createImage(130, 130);
			graphics = logo.getGraphics();
			graphics.setFont(font);
		}

		AppHolder.paused = false;
		isHidden = true;
		// Clears the paint guard so the next paint runs.
		threadRunning = false;
		dirty2 = true;
		this.repaint();
	}

	public void run() {
		// The loop ends when the exit confirmation clears isGrounded, and then the app is
		// destroyed; while a paint is in progress it skips drawing.
		while (isGrounded && AppHolder.instance != null) {
			if (threadRunning) {
				continue;
			}
			long startMillis = System.currentTimeMillis();
			if (!AppHolder.paused) {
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
		if (AppHolder.instance != null) {
			AppHolder.instance.destroyApp(true);
		}
	}

	// -----------CALLBACK METHODS------------------

	public void paint(Graphics g) {
		// threadRunning keeps a paint from starting while another is running.
		if (threadRunning || AppHolder.paused) {
			return;
		}
		threadRunning = true;
		Menu.update();
		updateClock();
		updateFrame();
		g.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawMarker(g);
		Menu.draw(null);
		Menu.draw(g);
		if ((keyState & 0x8000) != 0) {
			// These two keys are released after each frame, so they count as single-frame presses.
			queueKey(0x8000, 0);
		}

		if ((keyState & 0x10000) != 0) {
			queueKey(0x10000, 0);
		}

		threadRunning = false;
	}

	private void updateFrame() {
		dirtyScreen = false;
		updateKeys(true);
		switch (layout) {
			case 1:
				updateIntro();
				break;
			case 3:
				updateTimers();
				break;
			case 2:
				updateScreen();
				break;
			case 6:
				drawLayout();
				break;
			case 7:
				updatePhase();
				break;
			default:
		}
	}

	/**
	 * selectedTab is reset to -1 here, so callers must set it after this call.
	 */
	public void setLayout(int newLayout, int mode) {
		prevMenu = layout;
		layout = (byte) newLayout;
		inputMode = (byte) mode;
		selectedTab = -1;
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
						setupIntro();
						break;
					case 1:
						loadCardData();
						loadImages();
						break;
					case 2:
						resetPlayback();
						setupBoard();
						handleEvent(0);
						break;
					default:
						break;
				}
				if (stepIndex < 3) {
					drawLockDigits(stepIndex);
					stepIndex++;
				} else {
					returnState = 2;
					selectedTab = 2;
					stepState();
					pendingIndex = 0;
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

	public void showStartup() {
		// Does nothing if resource 30 is already loaded.
		if (resources[30] != null) {
			return;
		}
		retain(30);
		loadResources();
	}

	private void showBackdrop() {
		release(30);
		loadResources();
	}

	private void drawBackdrop(int kind) {
		graphics.setClip(0, 0, 130, 130);
		switch (kind) {
			case 1:
			case 2:
				graphics.drawImage(getImage(30), 0, 0,
						Graphics.TOP | Graphics.LEFT);
				break;
			case 0:
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 130, 130);
				graphics.drawImage(getImage(31), 65, 65, Graphics.HCENTER | Graphics.VCENTER);
				break;
			default:
				break;
		}
	}

	public void hideNotify() {
		// Keys are cleared on pause so a key held when the screen hid does not stay down after
		// resume.
		if (!AppHolder.paused) {
			AppHolder.paused = true;
			currentScore = award;
			keyState = 0;
			heldKeys = 0;
			collected = 0;
			fireKeys = 0;
			stopCurrentTrack();
			stopCurrentTrack();
			if (layout == 3 && inputMode == 14) {
				// In this table mode, a cursor position other than 1 (or other than 1 and 2 at
				// difficulty 0) saves its state before the cursor is forced to 2.
				if (difficulty == 0 && cursorX != 1 && cursorX != 2
						|| difficulty == 1 && cursorX != 1
						|| difficulty == 2 && cursorX != 1) {
					hideMarker();
					dealCount = repaintFlags;
					battleState = cursorX;
				}
				hintShown2 = false;
				cursorX = 2;
			}
		}
	}

	public void showNotify() {
		// Key state is cleared only once onResume has set isHidden.
		if (isHidden) {
			currentScore = award;
			keyState = 0;
			heldKeys = 0;
			collected = 0;
			fireKeys = 0;
			AppHolder.paused = false;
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
			firstTimeUser = readRecord(5)[0] != 0;
		} else {
			firstTimeUser = true;
		}
	}

	private void saveSoundSetting() {
		byte[] data = new byte[1];
		data[0] = (byte) (firstTimeUser ? 1 : 0);
		writeRecord(5, data, data.length);
	}

	private void drawOutlinedText(String text, int x, int y, int fillColor, int outlineColor) {
		graphics.setFont(font);
		graphics.setClip(0, 0, 130, 130);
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
