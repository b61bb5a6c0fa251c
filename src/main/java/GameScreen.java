/*
 * Runs the game's screen stack: onEnter builds the panel, the optional dialog and any list for a
 * screen id when it is shown or returned to, onInput routes keys by the screen on top, and onStep
 * runs the per-update work. That work drains queued match events, drives campaign navigation into
 * battles, shows queued messages and plays the one pending sound. State is shared through static
 * fields (screenLists, localStrings, the map arrays, pendingSound) and through the static Game and
 * BattleState data. Settings (the values array plus BattleState) and match snapshots are written
 * with DataOutputStream in a fixed field order that loadSettings and loadSnapshot read back in the
 * same order. Maps are read from resource bytes into two layers of tiles and links, and
 * loadMapWithVariant also hands per-cell kinds to Game.loadMap.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class GameScreen extends GameScreen2 {

	public static final byte[] tierCodes = new byte[] { 7, 10, 12 };
	/**
	 * Each row is a five-slot stat array as passed to Game.setUnitCounts(side, stats). Slot 0 stays
	 * 0 and slots 1 to 4 hold the four values, as in the stats array built in updateNavigation.
	 */
	public static final int[][] fleetPresets = { { 0, 1, 1, 1, 0 }, { 0, 1, 1, 1, 1 },
			{ 0, 2, 2, 1, 1 }, { 0, 1, 0, 0, 1 }, { 0, 0, 1, 0, 0 } };
	/**
	 * With five rows these are 3 and 4, so startTutorial gives side 0 the row {0, 1, 0, 0, 1} and
	 * side 1 the row {0, 0, 1, 0, 0}.
	 */
	private final static int midShapeIndex = fleetPresets.length - 2;
	private final static int lastShapeIndex = fleetPresets.length - 1;

	/**
	 * Parallel to slotIcons, with nine slots each. Type 0 leaves pendingLevel at -1, and types 10
	 * and 128 also call Game.performSelected() in selectSlot.
	 */
	public static final int[] slotTypes = { 0, 22, 23, 57, 24, 5, 4, 10, 128 };
	/**
	 * Twenty-two resource ids, so a map index must be 0 to 21. loadMap and loadMapWithVariant pass
	 * mapIds[map] to GameCanvas.getResourceBytes before their try block, so an index past the end
	 * throws out of the call instead of being caught.
	 */
	private static final int[] mapIds = { 327697, 327698, 327699, 327700, 393216, 393217,
			393218, 393219, 393220, 393221, 393222, 393223, 393224, 393225, 393226,
			393227, 393228, 393229, 393230, 393231, 393232, 393233, };
	/**
	 * Indexed by an event kind (event & 0xf) or by BattleState.lastOutcome, so only 0 to 3 are
	 * valid. BattleState.lastOutcome == 4 is handled before indexing.
	 */
	private static final int[][] textKeyRows = { { 299, 303, 311, 307 },
			{ 300, 304, 312, 308 }, { 301, 305, 313, 309 }, { 302, 306, 314, 310 }, };
	/**
	 * Thirteen text keys. Screen 41 reads entry 3 + briefingLine on page 0 and 8 + briefingLine on
	 * page 1, onInput reads 5 + briefingPage for the next page, and onStep reads introPage - 1.
	 */
	private static final int[] textKeys = { 258, 259, 260, 261, 262, 263, 264, 265,
			266, 267, 268, 269, 270, };
	/**
	 * Each row holds a title key, a text key and a follow-up key for one mission stage. Screen 37
	 * reads columns 0 and 1, screen 38 column 1, and screens 36 and 46 column 2.
	 */
	public static final int[][] stageTextKeys = { { 121, 278, 285 }, { 121, 279, 286 },
			{ 121, 280, 287 }, { 121, 281, 288 }, { 121, 282, 289 }, { 121, 283, -1 }, };
	public static GameScreen instance;
	/**
	 * Indexed [layer][row][col]. A layer filled with -1 holds no tiles, as chosen by mapVariant.
	 */
	public static int[][][] mapTiles;
	public static int mapHeight;
	public static int mapWidth;
	/**
	 * Indexed [layer][row][col][pair], at twice the tile resolution in both directions, so a 10 by
	 * 10 map has 20 by 20 link cells of two ints.
	 */
	public static int[][][][] mapLinks;
	/**
	 * -1 fills both layers, 0 only layer 0 and 1 only layer 1. Set by loadMapWithVariant, read by
	 * loadMap and stored in snapshots.
	 */
	public static int mapVariant;
	/**
	 * Set by onLayout from the screen size and used as the default panel size in layoutPanel and
	 * layoutCurrent.
	 */
	public static int panelWidth;
	public static int panelMaxHeight;
	/**
	 * Filled by loadStrings and set back to null by clearCache. Most text in onEnter and the
	 * message queue indexes into it, so it must be loaded before any match screen is entered.
	 */
	public static String[] localStrings;
	/**
	 * Toggled by the cheat key on code 48; while set, finishAction refills Game.specialCharge for
	 * the new active player to 60.
	 */
	public static boolean unlimitedSpecial;
	public static int cheatPressCount;
	/**
	 * Bit 0x10 marks that pendingSound was raised since the last onStep; onStep clears the bit
	 * after it plays the sound.
	 */
	public static int pendingFlags;
	public static int pendingSound;
	/**
	 * Holds the icon number of the last selected slot, or -1 for none. It is stored in and
	 * restored from snapshots.
	 */
	public static int pendingLevel;
	/**
	 * One list state array per screen id, or null when the screen has no list. Created by
	 * initScreen; slots 2, 4, 5, 7, 13 and 15 are read or written in this class.
	 */
	public static int[][] screenLists;
	/**
	 * Icon numbers into ScreenDraw.images for the nine action slots; selectSlot also copies the
	 * value into pendingLevel.
	 */
	public static final int[] slotIcons = { 6, 13, 13, 9, 12, 8, 7, 10, 11 };
	public static final int[] levelCodes = { -1, 9, 12, 8, 7 };
	/**
	 * Screen that screen 1 is replaced with after its confirm has been handled.
	 */
	private int nextMode;
	private String[] screenTitles;
	/**
	 * The three animation state arrays are built with the same parameters in the constructor and
	 * advanced by step at the end of every onStep.
	 */
	public static int[] titleBuffer;
	public static int[] pulseBuffer;
	public static int[] tickerScroll;
	/**
	 * Added to only while screen 5 is being stepped; saved and restored with the snapshot.
	 */
	private int elapsedTicks;
	/**
	 * Set when screen 4 starts a match. drawState draws the board or background for screens 3 and
	 * up only while it is true.
	 */
	public boolean gameStarted;
	/**
	 * Set by prepareSession and cleared by clearCache, so the next first loading pass prepares the
	 * session again.
	 */
	private boolean sessionPrepared;
	/**
	 * Passed as the confirmOnly argument when hint panels for screen 24 are built.
	 */
	private boolean showHint;
	/**
	 * Set after a snapshot resume from screen 0 and consumed by the next onEnter, which may
	 * redirect the stack instead of building the screen.
	 */
	private boolean resumeRedirect;
	/**
	 * Set by restoreSavedScreen; drawState invalidates the display once and clears it.
	 */
	private boolean screenChanged;
	/**
	 * Screen ids captured by resumeScreen and replayed through onTransition by restoreSavedScreen;
	 * -1 when nothing is pending.
	 */
	private int savedFromScreen;
	private int savedToScreen;
	/**
	 * Header and second page of a message split on "###"; screen 13's confirm shows pendingPage
	 * with pendingHeader.
	 */
	private String pendingHeader;
	private String pendingPage;
	/**
	 * -1 before the tutorial's first event. advanceTutorial raises it one step at a time, shows
	 * text for steps 0 to 5 and leaves the tutorial when it reaches 6.
	 */
	private int tutorialStep;
	/**
	 * Set once the tutorial has charged the special weapon, which gates the step-3 advance in
	 * advanceTutorial.
	 */
	private boolean specialUnlocked;
	/**
	 * True while a tutorial prompt waits for effects and animation to end. It blocks match input
	 * on screen 5 in the tutorial and defers pushing screen 13.
	 */
	private boolean awaitingPrompt;
	/**
	 * Screen 13 was wanted but deferred; onStep pushes it once the campaign move delay or the
	 * tutorial wait is over.
	 */
	private boolean promptPending;
	/**
	 * messagePending waits for effects to end before screen 31 is pushed; reminderPending records
	 * that screen 31 should be pushed at that point.
	 */
	private boolean messagePending;
	private boolean reminderPending;
	/**
	 * At most one message is queued at a time; queueMessage ignores new keys until onStep has
	 * shown this one and set it back to null.
	 */
	private String queuedMessage;
	private int queuedMessageKey;
	/**
	 * Counts consecutive charge events with Game.specialCharge[0] at 60 or more; any lower charge
	 * resets it to 0.
	 */
	private int chargedRounds;
	/**
	 * True only while flushPersistence is inside persist().
	 */
	public boolean saving;
	/**
	 * Set when a snapshot is resumed from screen 0 so the next entry to screen 13 runs
	 * checkStatus.
	 */
	private boolean recheckStatus;
	public static boolean soundMuted;
	/**
	 * Index into mapIds for the current map; saved in snapshots and used by startSession to load
	 * the map.
	 */
	public static int mapIndex;
	public ShadowFont textFont;
	public ShadowFont focusFont;
	public ShadowFont titleFont;
	public ShadowFont statusFont;
	/**
	 * Lets screen 16 skip restarting its music when it is returned to while the music is already
	 * playing.
	 */
	public static boolean mapMusicPlaying;
	/**
	 * Chooses which text branch screens 28 to 31 use: set by the event that occurs at turnPhase 1
	 * in messagePendingFor and cleared by the other.
	 */
	public static boolean menuRefreshed;
	public static final int[] iconIds = { 71, 72, 73 };
	public static final int[] pairIds = { 25, 26 };
	/**
	 * Read by onStep while screen 0 is on top: -1 resumes a snapshot, 2 opens the campaign map,
	 * other values start a match.
	 */
	public static int nextModeValue;
	/**
	 * Fifteen text keys indexed by fleet class 0 to 14.
	 */
	public static final int[] classNameKeys = { 291, 292, 293, 294, 295, 296, 297,
			290, 290, 290, 290, 290, 298, 290, 290, };
	/**
	 * Optional second entity laid out above the panel; onEnter sets it to null before each screen
	 * is built.
	 */
	public Entity dialog;
	/**
	 * Picks the style argument in the four-argument createPanel and, for screen 24, the font
	 * choice in setPanelFonts.
	 */
	public static boolean showingHelp;
	/**
	 * Set in mode 3 after a resume and cleared when a match starts or the screen starts.
	 */
	public static boolean skipIntro;

	/**
	 * Keeps the four fonts here as well as passing them to GameScreen2, and publishes the instance
	 * in GameScreen.instance for static callers.
	 */
	public GameScreen(ShadowFont titleFont, ShadowFont textFont, ShadowFont focusFont, ShadowFont statusFont) {
		super(3, 0x2c, 16 * 22 + 15, null, null, 0x15, titleFont, textFont, focusFont, statusFont);
		// Settings are loaded before any fields are set. This works only because loadSettings touches
		// just values and BattleState.
		loadSettings();
		this.titleFont = titleFont;
		this.textFont = textFont;
		this.statusFont = statusFont;
		this.focusFont = focusFont;
		GameScreen.instance = this;
		// One entry per screen id, 0 to 46. resetListClocks and clearExtraSlots assume the same
		// count.
		GameScreen.screenLists = new int[47][];
		// The three animation states use the same parameters and are reset by layoutCurrent and
		// onInput.
		GameScreen.pulseBuffer = MathUtil.createState(2000, 1000, 66);
		GameScreen.tickerScroll = MathUtil.createState(2000, 1000, 66);
		this.screenTitles = new String[47];
		GameScreen.titleBuffer = MathUtil.createState(2000, 1000, 66);
		// -1 means no sound is pending; setPendingSound only raises it from here.
		GameScreen.pendingSound = -1;
	}

	/**
	 * Runs on the first loading pass. BattleState.alertLevel is set to 4 when screen 4 starts a
	 * match in mode 2, so a value of 4 with no save data means that match has no snapshot to
	 * resume.
	 */
	private final void prepareSession() {
		registerCommands();
		// Game.matchRunning is set first because returnToMenu in mode 2 without a running match
		// only pops to screen 0 and would skip BattleState.finishBattle and the settings save.
		if (BattleState.alertLevel == 4 && !hasSaveData()) {
			Game.gameMode = 2;
			Game.matchRunning = true;
			returnToMenu(false);
		}
		sessionPrepared = true;
	}

	/**
	 * Commands 1004 to 1007 are the ids that onInput and onStep check: 1004 on screen 9, 1005 on
	 * screen 23, and 1006 and 1007 on screen 16.
	 */
	private final void registerCommands() {
		GameCanvas.removeSlot(1004);
		GameCanvas.putSlot(1004, 82, null, 2);
		GameCanvas.removeSlot(1005);
		GameCanvas.putSlot(1005, 83, null, 0);
		GameCanvas.removeSlot(1006);
		GameCanvas.putSlot(1006, 84, null, 0);
		GameCanvas.removeSlot(1007);
		GameCanvas.putSlot(1007, 85, null, 0);
	}

	/**
	 * The first pass has two steps and the second four; onLoadStep only acts on index 0 and 1 of
	 * each.
	 */
	public final int stageStepCount(boolean first) {
		return first ? 2 : 4;
	}

	/**
	 * First pass: index 0 prepares the session once and index 1 loads the strings once. Second
	 * pass: index 1 reads the sound id table when it is missing. Other indexes do nothing.
	 */
	public final void onLoadStep(boolean first, int index) {
		if (first) {
			if (index == 0 && !sessionPrepared) {
				prepareSession();
			} else if (index == 1 && GameScreen.localStrings == null) {
				loadStrings();
			}
		} else {
			if (index == 0) {
			} else if (index == 1 && soundIds == null) {
				soundIds = readIntArray(458782);
			}
		}
	}

	private final void loadStrings() {
		// While Display2 is locked nothing is loaded and localStrings stays null, so a later call
		// can still load it.
		if (Display2.isLocked())
			return;
		if (GameScreen.localStrings == null) {
			GameScreen.localStrings = lookupStrings(readIntArray(458779));
		}
	}

	/**
	 * Panels for screens 0 to 2 survive; those for 3 to 46 are dropped together with titles and
	 * lists, and the game, solver and ScreenManager state is released.
	 */
	public final void clearExtraSlots() {
		super.clearExtraSlots();
		if (screenTitles != null) {
			MathUtil.clearArray(screenTitles);
		}
		if (GameScreen.screenLists != null) {
			MathUtil.clearArray(GameScreen.screenLists);
		}
		if (items != null) {
			for (int i = 3; i < 47; i++) {
				items[i] = null;
			}
		}
		GameCanvas.stopPlayer();
		soundIds = null;
		Display2.releaseView();
		Game.reset();
		BoardSolver.release();
		ScreenManager.reset();
	}

	/**
	 * Clearing both makes the next first loading pass run prepareSession and loadStrings again.
	 */
	public final void clearCache() {
		super.clearCache();
		GameScreen.localStrings = null;
		sessionPrepared = false;
	}

	/**
	 * Rebuilds screen index. With back true, most cases only reset state and keep the existing
	 * panel.
	 */
	public final void onEnter(int index, boolean back) {
		// Runs once, on the first entry to screen 13 after a resume.
		if (recheckStatus && index == 13) {
			recheckStatus = false;
			checkStatus(true);
		}
		// After a resume, any screen above 7 except 27 drops back to screen 6 if it is on the
		// stack, otherwise to 5, and versus mode also pushes the handover screen 15. When either
		// happens the rest of onEnter is skipped, so the screen passed in is not built.
		if (resumeRedirect) {
			resumeRedirect = false;
			boolean handled = false;
			if (index > 7) {
				if (index != 27) {
					if (containsState(6)) {
						popTo(6);
					} else {
						popTo(5);
					}
					handled = true;
				}
			}
			if (Game.isVersusMode()) {
				push(15);
				handled = true;
			}
			if (handled)
				return;
		}
		// Each screen starts with no dialog and reset list clocks.
		primaryIcon = -1;
		secondaryIcon = -1;
		needsRedraw = true;
		Entity panel = null;
		dialog = null;
		resetListClocks();

		switch (index) {
		case 0:
			savedToScreen = -1;
			savedFromScreen = -1;
			Display2.resetView();
			break;
		case 1:
			if (!back) {
				dialog = null;
				panel = new Entity();
				panel.setStyle(1, 1, 1);
				setPanelTitle(index, panel, GameCanvas.getString(19));
				panel.setSoftKey(2, 0);
				panel.setSoftKey(7, 1);
				int textKey = 78;
				// values[5] holds the mode of the stored snapshot, so a stored mode 2 game gets
				// text 79 and other modes 78.
				if (values[5] == 2) {
					textKey = 79;
				}
				panel.addItem(0, 1, GameCanvas.getString(textKey), (Image[]) null, 0);
			}
			break;
		// Starts a new match. Settings are saved before resetSession clears the game, the tutorial
		// skips flushPersistence, and startSession loads mapIndex, which must already be chosen.
		case 4:
			mapMusicPlaying = false;
			skipIntro = false;
			GameCanvas.stopPlayer();
			if (!back) {
				if (Game.gameMode == 2) {
					BattleState.alertLevel = 4;
				}
				unlimitedSpecial = false;
				cheatPressCount = 0;
				saveSettings();
				if (!Game.isTutorial()) {
					flushPersistence();
				}
				gameStarted = true;
				resetSession();
				Display2.prepareMatch();
				Game.queueMatchStart();
				startSession();
				Display2.updateCamera();
				Display2.centreCamera();
				elapsedTicks = 0;
				// Screen 4 replaces itself with the match screen 5, so it does not stay on the
				// stack; versus mode then adds handover screen 15 on top.
				replaceTop(5);
				if (Game.isVersusMode()) {
					push(15);
				}
			}
			break;
		case 5:
			// The secondary icon appears on screen 5 only after a match has started.
			if (gameStarted) {
				secondaryIcon = 9;
			}
			break;
		case 6:
			primaryIcon = 1;
			secondaryIcon = 9;
			loaded = true;
			// The message depends on flag (side * 2 + 1) of Game.flags for the side
			// Game.getCurrentPlayer() returns.
			if (!back && Game.unitCountPerPlayer[Game.getCurrentPlayer()] == 0) {
				String message;
				if (Game.flags[(Game.getCurrentPlayer() << 1) + 1]) {
					message = localStrings[8];
				} else {
					message = localStrings[9];
				}
				Display2.showBanner(message, 2000);
			}
			// Shows the overview screen 27 once per player; screen 27 sets Game.overviewShown for
			// that player.
			if (!Game.overviewShown[Game.getCurrentPlayer()] && !Game.isTutorial()) {
				Display2.resetView();
				push(27);
			}
			break;
		case 7:
			dialog = null;
			if (!back) {
				panel = createPanel(7, 0, localStrings[21], 9, 0, 5);
				// Example: slot 3 has type 57 and label localStrings[28]; it is listed only when
				// Game.isActionAllowed allows 57 and Game.lastAction for the current player is not
				// 57.
				int firstSlot = -1;
				int slotCount = 0;
				// A slot is listed when Game.isActionAllowed allows its type and that type is not
				// the one already in Game.lastAction. Type 0 is always listed when allowed. A
				// single entry is picked at once.
				for (int slot = 0; slot < 9; slot++) {
					if (Game.isActionAllowed(Game.getCurrentPlayer(), slotTypes[slot])
							&& (Game.lastAction[Game.getCurrentPlayer()] != slotTypes[slot] || slotTypes[slot] == 0)) {
						if (slotIcons[slot] != -1) {
							int icon = slotIcons[slot];
							Image[] images = { ScreenDraw.images[icon], ScreenDraw.images[icon], ScreenDraw.images[icon] };
							panel.addItem(slot, 0, localStrings[25 + slot], images, slot);
						} else {
							panel.addItem(slot, 0, localStrings[25 + slot], (Image[]) null, slot);
						}
						if (slotCount == 0) {
							firstSlot = slot;
						}
						slotCount++;
					}
				}
				// With one choice, screen 7 is popped before selectSlot, so the selection runs
				// from the screen below.
				if (slotCount == 1) {
					pop();
					selectSlot(firstSlot);
				}
				Display2.previewSelection();
			}
			break;
		case 9:
			if (!back) {
				dialog = null;
				String title = localStrings[10];
				String text = "";
				// Mode 3 picks text 109 or 110 by Game.findWinner() and always raises sound 8.
				if (Game.gameMode == 3) {
					setPendingSound(8);
					if (Game.findWinner() == 0) {
						text = GameCanvas.getString(109);
					} else {
						text = GameCanvas.getString(110);
					}
				} else if (Game.findWinner() == 0) {
					// The findWinner() == 0 branch uses title 98 and sound 8; the other branch
					// uses title 101 and sound 7. "\\n" appends a literal backslash and n.
					title = GameCanvas.getString(98);
					if (Game.gameMode == 2) {
						if (BattleState.playerScore != 0) {
							text = new StringBuffer().append(GameCanvas.formatString(localStrings[11], new String[] { Integer.toString(BattleState.playerScore) })).append("\\n").toString();
						} else if (BattleState.capturedSite != -1) {
							title = localStrings[44];
							text = new StringBuffer().append(GameCanvas.formatString(localStrings[46], new String[] { Integer.toString(BattleState.captureReward) })).append("\\n").toString();
						}
						if (!Game.flags[3]) {
							text = new StringBuffer().append(text).append(GameCanvas.getString(104)).toString();
						} else {
							text = new StringBuffer().append(text).append(GameCanvas.getString(103)).toString();
						}
					} else if (!Game.flags[3]) {
						text = GameCanvas.getString(104);
					} else {
						text = localStrings[12];
					}
					setPendingSound(8);
				} else {
					title = GameCanvas.getString(101);
					String lossText;
					if (!Game.flags[1]) {
						lossText = GameCanvas.getString(106);
					} else {
						lossText = localStrings[13];
					}
					text = lossText;
					setPendingSound(7);
				}
				panel = createPanel(index, 1, title, 1, 1, 1004);
				panel.addItem(0, 1, text, (Image[]) null, 0);
				// On the campaign map the overlay is turned on so the result panel is drawn over
				// it.
				if (Game.isOnCampaignMap()) {
					Display2.setOverlay(true);
				}
			}
			break;
		case 10:
			if (!back) {
				dialog = null;
				panel = createPanel(index, 1, localStrings[84], 10, -1, 5);
				String[] args = new String[1];
				int row = 0;
				for (int side = 0; side < 2; side++) {
					// Modes 1 and 2 label each side by fleet class through localStrings[176 +
					// class]; other modes use localStrings[14 + side]. Each side adds four rows,
					// so row runs from 0 to 7.
					if (Game.gameMode != 2 && Game.gameMode != 1) {
						panel.addItem(row++, 1, localStrings[14 + side], (Image[]) null, 0);
					} else {
						int unitClass = Game.getFleetClass(side);
						panel.addItem(row++, 1, localStrings[176 + unitClass], (Image[]) null, 0);
					}
					// Read here as five entries per side: entry 0 of the own side and entry 3 of
					// the other. Example: side 1 reads Game.stats[5] and Game.stats[3].
					int ownOffset = side * 5;
					int otherOffset = (1 - side) * 5;
					args[0] = Integer.toString(Game.stats[0 + ownOffset]);
					panel.addItem(row++, 1, GameCanvas.formatString(localStrings[85], args), (Image[]) null, 0);
					args[0] = Integer.toString(Game.stats[3 + otherOffset]);
					String format = localStrings[87];
					if (!Game.flags[(side << 1) + 0]) {
						format = localStrings[88];
					}
					panel.addItem(row++, 1, GameCanvas.formatString(format, args), (Image[]) null, 0);
					args[0] = new StringBuffer().append(Game.winPercent(side)).append("%").toString();
					panel.addItem(row++, 1, GameCanvas.formatString(localStrings[86], args), (Image[]) null, 0);
				}
			}
			break;
		// Handover screen: shows the name for Game.activePlayer and raises sound 1.
		case 15:
			if (!back) {
				dialog = null;
				panel = new Entity();
				panel.setStyle(1, 1, 3);
				setPanelTitle(index, panel, GameCanvas.getString(80));
				panel.setSoftKey(1, 0);
				panel.addItem(0, 1, localStrings[14 + Game.activePlayer], (Image[]) null, 0);
				setPendingSound(1);
				skipIntro = false;
			}
			break;
		case 16:
			// Music restarts unless the screen is returned to while it is already playing.
			if (!back || !mapMusicPlaying) {
				GameCanvas.stopPlayer();
				GameCanvas.playSound(65541, -1);
				mapMusicPlaying = true;
			}
			primaryIcon = -1;
			secondaryIcon = 9;
			Display2.invalidate();
			// The phase checks run in sequence, so if one call moves BattleState.phase on, a later
			// check in this same entry can also run.
			if (BattleState.phase == 0) {
				BattleState.initBoard();
			}
			if (BattleState.phase == 1 && BattleState.introPage == 1) {
				BattleState.sendReinforcement();
			}
			if (BattleState.phase == 2) {
				BattleState.cursorPos[0] = 1;
				BattleState.cursorPos[1] = 17;
				BattleState.updateTarget();
				BattleState.commitTarget();
				push(37);
			}
			if (BattleState.phase == 3) {
				BattleState.updateHighlight();
			}
			if (!back) {
				Display2.resetMap();
				Display2.refreshMap();
				if (BattleState.alertLevel == 0) {
					BattleState.selectedIndex = -1;
				}
				Display2.setOverlay(false);
			}
			// Every entry to screen 16 drops reserved upgrade funds, so an upgrade dialog left
			// without finishUpgrades spends nothing.
			BattleState.setReservedFunds(0);
			break;
		case 17:
			if (!back) {
				// Option 2 (screen 17's third item) is left out at alert level 2. onStep maps the
				// choices: 0 counts a skirmish and starts the match on screen 4, 1 goes to screen
				// 35, 2 undoes the move and returns to 16.
				boolean noRetreat = false;
				byte column = BattleState.cursorPos[0];
				byte row = BattleState.cursorPos[1];
				boolean siteAvailable = BattleState.findSiteIndex(column, row) != -1 && !BattleState.isContested(column, row);
				String title;
				String format;
				// Text comes from localStrings at alert level 2 and from GameCanvas strings 142
				// and 143 when a free site is at the cursor; both formats receive the two sides'
				// unit counts.
				if (BattleState.alertLevel == 2) {
					noRetreat = true;
					title = localStrings[41];
					if (siteAvailable) {
						format = localStrings[43];
					} else {
						format = localStrings[42];
					}
				} else if (siteAvailable) {
					title = GameCanvas.getString(142);
					format = GameCanvas.getString(143);
				} else {
					title = localStrings[39];
					format = localStrings[40];
				}
				String text = GameCanvas.formatString(format, new String[] { Integer.toString(Game.getUnitCount(0)),
						Integer.toString(Game.getUnitCount(1)) });
				dialog = new Entity();
				dialog.setStyle(1, 1, 3);
				int unitClass = Game.getFleetClass(1);
				Image[] images = { ScreenDraw.images[Display2.unitIcons[unitClass]] };
				dialog.addItem(0, 1, text, images, 0);
				dialog.layout();
				panel = new Entity();
				panel.setStyle(0, 3, 3);
				setPanelTitle(index, panel, title);
				panel.setSoftKey(0, 0);
				panel.addItem(0, 0, GameCanvas.getString(358), (Image[]) null, 0);
				panel.addItem(1, 0, GameCanvas.getString(359), (Image[]) null, 1);
				// With noRetreat the panel has only choices 0 and 1.
				if (!noRetreat) {
					panel.addItem(2, 0, GameCanvas.getString(360), (Image[]) null, 2);
				}
				panel.layout();
				Display2.setOverlay(true);
			}
			break;
		case 18:
			if (!back) {
				String title = null;
				String text;
				// An open gate gives text 271 with no title and sound 8; otherwise localStrings 52
				// and 53 with sound 7.
				if (BattleState.isGateOpen()) {
					text = GameCanvas.getString(271);
				} else {
					text = localStrings[53];
					title = localStrings[52];
				}
				dialog = null;
				panel = createPanel(index, title, text, true);
				if (BattleState.isGateOpen()) {
					setPendingSound(8);
					break;
				}
				setPendingSound(7);
			}
			break;
		case 19:
			dialog = null;
			// The body is row entry 3, a blank-line pair, then entry 2, with entry 0 as the title.
			if (BattleState.lastOutcome != -1) {
				if (BattleState.lastOutcome == 4) {
					openHomeScreen();
					break;
				}
				String text = new StringBuffer().append(GameCanvas.getString(textKeyRows[BattleState.lastOutcome][3])).append("\\n\\n")
						.append(GameCanvas.getString(textKeyRows[BattleState.lastOutcome][2])).toString();
				panel = createPanel(index, GameCanvas.getString(textKeyRows[BattleState.lastOutcome][0]), text, true);
				break;
			}
			openHomeScreen();
			break;
		// Screen 21 is never kept: entering it forward replaces it with the site panel 34.
		case 21:
			if (!back) {
				replaceTop(34);
			}
			break;
		case 23: {
			// Six ships in total is the limit; tryUpgrade calls finishUpgrades when the sum
			// reaches it.
			boolean upgradeBlocked = MathUtil.sum(BattleState.shipCounts) == 6;
			String title = localStrings[176 + BattleState.lastFleetKind];
			int icon = Display2.unitIcons[BattleState.lastFleetKind];
			Image[] images = { ScreenDraw.images[icon], ScreenDraw.images[icon], ScreenDraw.images[icon] };
			dialog = new Entity();
			dialog.setStyle(1, 1, 3);
			dialog.layout();
			dialog.addItem(0, 1, GameCanvas.getString(classNameKeys[BattleState.lastFleetKind]), images, 0);
			if (!back) {
				int confirmKey = -1;
				int backKey;
				// Confirm key 1005 is offered only for an own fleet with room left. Otherwise bit
				// 4 marks the dialog as view-only, so onInput finishes it on confirm, and mode 9
				// also sets BattleState.cannotAct.
				if (!upgradeBlocked && BattleState.fleetDialogMode != 9) {
					confirmKey = 1005;
					backKey = 5;
					BattleState.cannotAct = false;
				} else {
					backKey = 5;
					if (BattleState.fleetDialogMode == 9) {
						BattleState.cannotAct = true;
					} else {
						BattleState.cannotAct = false;
					}
					BattleState.fleetDialogMode |= 4;
				}
				// initScreen builds the list for the current screen id, so screen 23 must already
				// be on top.
				initScreen(1, 6, title, confirmKey, backKey);
				if (!upgradeBlocked && !BattleState.cannotAct) {
					screenLists[index][4] = 19;
					Display2.selectListRow(screenLists[index], 0);
				}
				int itemIndex = 0;
				int[] shipIcons = { -1, 21, 26, 30, 35 };
				// Stats run 4 down to 1, with BattleState.maxShipsPerKind[stat] entries each. The first
				// BattleState.shipCounts[stat] entries get 0x100. Example:
				// BattleState.maxShipsPerKind[2] = 3 and BattleState.shipCounts[2] = 1 give 0x102, 2, 2.
				for (int stat = 4; stat >= 1; stat--) {
					int remaining = BattleState.shipCounts[stat];
					for (int level = 0; level < BattleState.maxShipsPerKind[stat]; level++) {
						int item = stat;
						int current = remaining;
						remaining = current - 1;
						if (current > 0) {
							item |= 0x100;
						}
						Display2.setListRow(screenLists[index], itemIndex, item, MathUtil.max(shipIcons[stat], ScreenDraw.getFontHeight(1)));
						itemIndex++;
					}
				}
			}
			break;
		}
		case 27: {
			// The dialog above the list is rebuilt even when returning, because onEnter set dialog
			// to null first.
			int unitClass = Game.getFleetClass(Game.getCurrentPlayer());
			int[] counts = Game.unitCounts[Game.getCurrentPlayer()];
			Game.overviewShown[Game.getCurrentPlayer()] = true;
			boolean layerHasMap = Game.flags[(Game.getCurrentPlayer() << 1) + 1];
			String title;
			if (layerHasMap) {
				title = localStrings[176 + unitClass];
			} else {
				title = localStrings[20];
			}
			Image[] images = { ScreenDraw.images[Display2.unitIcons[unitClass]] };
			dialog = new Entity();
			dialog.setStyle(1, 1, 3);
			dialog.layout();
			String text = Game.gameMode == 2 ? GameCanvas.getString(classNameKeys[unitClass]) : null;
			dialog.addItem(0, 1, text, images, 0);
			initScreen(6, 6, title, 1, -1);
			int itemIndex = 0;
			int[] shipIcons = { -1, 21, 26, 30, 35 };
			for (int stat = 4; stat >= 1; stat--) {
				// Ship rows are listed from stat 4 down to 1. Without flag (side * 2 + 1) every
				// row uses icon 38 instead of the ship icon.
				for (int n = 0; n < counts[stat]; n++) {
					int icon = layerHasMap ? shipIcons[stat] : 38;
					Display2.setListRow(screenLists[index], itemIndex++, stat, icon);
				}
			}
			break;
		}
		case 28:
		case 29:
		case 30:
		case 31:
			dialog = null;
			if (!back) {
				panel = new Entity();
				panel.setStyle(1, 2, 3);
				// variant is 0, 1 or 2 and picks one of three texts per class in the last two
				// branches.
				int variant = randomInt(3);
				panel.setSoftKey(1, 0);
				String text = null;
				int unitClass;
				// Campaign map: classes 7, 8, 9, 11 and 12 have fixed texts 171 to 175; any other
				// class uses 166 + class - 1, so class 3 gives localStrings[168].
				if (Game.isOnCampaignMap()) {
					unitClass = BattleState.beatenFleetType;
					int textIndex;
					if (unitClass == 7) {
						textIndex = 171;
					} else if (unitClass == 8) {
						textIndex = 172;
					} else if (unitClass == 9) {
						textIndex = 173;
					} else if (unitClass == 11) {
						textIndex = 174;
					} else if (unitClass == 12) {
						textIndex = 175;
					} else {
						textIndex = 166 + (unitClass - 1);
					}
					text = localStrings[textIndex];
				} else if (menuRefreshed) {
					// Example: class 5 gives localStrings[93], class 11 gives 89 + 9 =
					// localStrings[98]. Classes outside 1 to 9, 11 and 12 leave text null.
					unitClass = Game.getFleetClass(1);
					if (unitClass > 0 && unitClass < 10 || unitClass == 11 || unitClass == 12) {
						int textIndex;
						if (unitClass > 10) {
							textIndex = 89 + (unitClass - 2);
						} else {
							textIndex = 89 + (unitClass - 1);
						}
						text = localStrings[textIndex];
					}
				} else if (Game.getCurrentPlayer() == 0) {
					// Example: class 11 becomes class index 10, so the text is localStrings[133 +
					// 27 + variant], one of 160 to 162.
					unitClass = Game.getFleetClass(Game.getOpponent());
					if (unitClass > 0 && unitClass < 10 || unitClass == 11 || unitClass == 12) {
						int classIndex = unitClass > 10 ? unitClass - 1 : unitClass;
						text = localStrings[133 + (3 * classIndex - 3) + variant];
					}
				} else {
					unitClass = Game.getFleetClass(Game.getCurrentPlayer());
					if (unitClass > 0 && unitClass < 10 || unitClass == 11 || unitClass == 12) {
						int classIndex = unitClass > 10 ? unitClass - 1 : unitClass;
						text = localStrings[100 + (3 * classIndex - 3) + variant];
					}
				}
				panel.addItem(0, 1, null, new Image[] { ScreenDraw.images[Display2.unitIcons[unitClass]], ScreenDraw.images[Display2.unitIcons[unitClass]],
						ScreenDraw.images[Display2.unitIcons[unitClass]] }, 0);
				panel.addItem(1, 1, text, (Image[]) null, 0);
			}
			break;
		case 32:
			dialog = null;
			if (!back) {
				// Shows BattleState.lostShipCount with title 208; onInput clears the count and the
				// lost flag on confirm.
				String text = GameCanvas.formatString(GameCanvas.getString(352), new String[] { Integer.toString(BattleState.lostShipCount) });
				panel = new Entity();
				panel.setStyle(1, 1, 3);
				setPanelTitle(index, panel, GameCanvas.getString(208));
				panel.setSoftKey(1, 0);
				panel.addItem(0, 1, text, (Image[]) null, 0);
			}
			break;
		case 33: {
			// Reward by site size: 2 gives 200, 1 gives 100 and any other size 50. Site state 1
			// uses text 349, 0 uses 350 and others 348.
			int site = BattleState.findSiteIndex(BattleState.cursorPos[0], BattleState.cursorPos[1]);
			byte size = BattleState.siteTable[site][2];
			int reward;
			if (size == 2) {
				reward = 200;
			} else if (size == 1) {
				reward = 100;
			} else {
				reward = 50;
			}
			String rewardText = new StringBuffer().append(GameCanvas.getString(351)).append(" ")
					.append(GameCanvas.formatString(GameCanvas.getString(139), new String[] { Integer.toString(reward) })).toString();
			String stateText;
			if (BattleState.siteTable[site][3] == 1) {
				stateText = GameCanvas.getString(349);
			} else if (BattleState.siteTable[site][3] == 0) {
				stateText = GameCanvas.getString(350);
			} else {
				stateText = GameCanvas.getString(348);
			}
			dialog = new Entity();
			dialog.setStyle(1, 3, 3);
			Image[] images = { ScreenDraw.images[69], ScreenDraw.images[69], ScreenDraw.images[69] };
			dialog.addItem(0, 1, null, images, 0);
			dialog.addItem(1, 1, stateText, (Image[]) null, 0);
			dialog.addItem(2, 1, rewardText, (Image[]) null, 0);
			dialog.layout();
			// The dialog is rebuilt on every entry, but the three-choice panel only when entering
			// forward.
			if (!back) {
				String title = localStrings[191 + site];
				panel = new Entity();
				panel.setStyle(0, 3, 3);
				setPanelTitle(index, panel, title);
				panel.setSoftKey(0, 0);
				panel.addItem(0, 0, GameCanvas.getString(21), (Image[]) null, 0);
				panel.addItem(1, 0, GameCanvas.getString(363), (Image[]) null, 1);
				panel.addItem(2, 0, GameCanvas.getString(364), (Image[]) null, 2);
				panel.layout();
			}
			break;
		}
		case 34:
			dialog = null;
			if (!back) {
				// Same texts as screen 33 in a single panel with only a close key.
				int site = BattleState.findSiteIndex(BattleState.cursorPos[0], BattleState.cursorPos[1]);
				String title = localStrings[191 + site];
				byte size = BattleState.siteTable[site][2];
				int reward;
				if (size == 2) {
					reward = 200;
				} else if (size == 1) {
					reward = 100;
				} else {
					reward = 50;
				}
				String rewardText = new StringBuffer().append(GameCanvas.getString(351)).append(" ")
						.append(GameCanvas.formatString(GameCanvas.getString(139), new String[] { Integer.toString(reward) })).toString();
				String stateText;
				if (BattleState.siteTable[site][3] == 1) {
					stateText = GameCanvas.getString(349);
				} else if (BattleState.siteTable[site][3] == 0) {
					stateText = GameCanvas.getString(350);
				} else {
					stateText = GameCanvas.getString(348);
				}
				panel = new Entity();
				panel.setStyle(1, 3, 3);
				setPanelTitle(index, panel, title);
				panel.setSoftKey(5, 1);
				panel.addItem(0, 1, null, new Image[] { ScreenDraw.images[69] }, 0);
				panel.addItem(1, 1, stateText, (Image[]) null, 0);
				panel.addItem(2, 1, rewardText, (Image[]) null, 0);
			}
			break;
		case 35:
			dialog = null;
			if (!back) {
				mapMusicPlaying = false;
				GameCanvas.stopPlayer();
				// The battle is resolved at once; a result[0] above -1 takes the first branch,
				// with result[0] shown in its text and result[1] in the other branch's text.
				int[] result = BattleState.runBattle();
				String prefix = "";
				String title;
				String text;
				if (result[0] > -1) {
					title = GameCanvas.getString(98);
					if (Game.gameMode == 2) {
						if (BattleState.playerScore != 0) {
							prefix = new StringBuffer().append(prefix)
									.append(GameCanvas.formatString(localStrings[11], new String[] { Integer.toString(BattleState.playerScore) }))
									.append("\\n").toString();
						} else if (BattleState.capturedSite != -1) {
							title = localStrings[44];
							prefix = new StringBuffer().append(prefix)
									.append(GameCanvas.formatString(localStrings[46], new String[] { Integer.toString(BattleState.captureReward) }))
									.append("\\n").toString();
						}
						if (Game.flags[1]) {
							text = new StringBuffer().append(prefix)
									.append(GameCanvas.formatString(GameCanvas.getString(352), new String[] { Integer.toString(result[0]) }))
									.toString();
						} else {
							text = new StringBuffer().append(prefix)
									.append(GameCanvas.formatString(GameCanvas.getString(107), new String[] { Integer.toString(result[0]) }))
									.toString();
						}
					} else if (!Game.flags[3]) {
						text = GameCanvas.getString(104);
					} else {
						text = localStrings[12];
					}
					setPendingSound(8);
				} else {
					// Without flag 1 the text reports BattleState.playerScore; with it, result[1]
					// is shown with text 353 or 108 depending on flag 3.
					title = GameCanvas.getString(101);
					if (!Game.flags[1]) {
						String base = GameCanvas.getString(106);
						text = new StringBuffer().append(base).append("\\n")
								.append(GameCanvas.formatString(GameCanvas.getString(353), new String[] { Integer.toString(BattleState.playerScore) })).toString();
					} else {
						String base = localStrings[13];
						if (Game.flags[3]) {
							text = new StringBuffer().append(base).append("\\n")
									.append(GameCanvas.formatString(GameCanvas.getString(353), new String[] { Integer.toString(result[1]) }))
									.toString();
						} else {
							text = new StringBuffer().append(base).append("\\n")
									.append(GameCanvas.formatString(GameCanvas.getString(108), new String[] { Integer.toString(result[1]) }))
									.toString();
						}
					}
					setPendingSound(7);
				}
				panel = new Entity();
				panel.setStyle(1, 1, 3);
				setPanelTitle(index, panel, title);
				panel.setSoftKey(1, 0);
				panel.addItem(0, 1, text, (Image[]) null, 0);
			}
			break;
		case 36:
			dialog = null;
			if (!back) {
				// stage 0 here means BattleState.missionIndex is 1.
				int stage = BattleState.missionIndex - 1;
				String text = "";
				if (stage == 0) {
					text = GameCanvas.getString(284);
				} else {
					// Follow-ups run newest stage first. Example: BattleState.missionIndex = 3
					// appends rows 1 and then 0. The separator is a literal backslash and n pair,
					// not a newline character.
					for (int i = stage; i > 0; i--) {
						text = new StringBuffer().append(text).append(GameCanvas.getString(stageTextKeys[i - 1][2])).toString();
						if (i > 1) {
							text = new StringBuffer().append(text).append("\\n\\n").toString();
						}
					}
				}
				panel = new Entity();
				panel.setStyle(1, 1, 3);
				setPanelTitle(index, panel, GameCanvas.getString(354));
				panel.setSoftKey(5, 1);
				panel.addItem(0, 1, text, (Image[]) null, 0);
			}
			break;
		case 37:
			dialog = null;
			if (!back) {
				// BattleState.getMissionIndex() must be 1 to 6 here; case 46 needs 2 to 7.
				int stage = BattleState.getMissionIndex() - 1;
				String title = GameCanvas.getString(stageTextKeys[stage][0]);
				String text = GameCanvas.getString(stageTextKeys[stage][1]);
				panel = new Entity();
				panel.setStyle(1, 1, 3);
				setPanelTitle(index, panel, title);
				panel.setSoftKey(1, 0);
				panel.addItem(0, 1, text, (Image[]) null, 0);
			}
			break;
		// The dialog holds the current stage text; onStep maps choice 0 to screen 36 and choice 1
		// to screen 40.
		case 38: {
			String title = GameCanvas.getString(119);
			String text = GameCanvas.getString(stageTextKeys[BattleState.missionIndex - 1][1]);
			dialog = new Entity();
			dialog.setStyle(1, 1, 3);
			dialog.addItem(0, 1, text, (Image[]) null, 0);
			dialog.layout();
			if (!back) {
				panel = new Entity();
				panel.setStyle(0, 2, 3);
				setPanelTitle(index, panel, title);
				panel.setSoftKey(0, 0);
				panel.setSoftKey(5, 1);
				panel.addItem(0, 0, GameCanvas.getString(354), (Image[]) null, 0);
				panel.addItem(1, 0, GameCanvas.getString(356), (Image[]) null, 1);
				panel.layout();
			}
			break;
		}
		case 40:
			dialog = null;
			if (!back) {
				// Example: lastHeight 320 gives 10 list lines.
				int confirmKey = -1;
				initScreen(12, 0, BattleState.stageProgress == 0 ? GameCanvas.getString(355) : "", confirmKey, 5);
				// lastHeight >> 5 divides a non-negative lastHeight by 32.
				setListLines(lastHeight >> 5);
			}
			break;
		case 41:
			if (!back) {
				panel = new Entity();
				panel.setStyle(1, 2, 3);
				panel.setSoftKey(1, 0);
				String text = null;
				// Example: page 1 with briefingLine 2 reads textKeys[10], which is 268, and shows
				// the class 2 icon.
				int page = BattleState.briefingPage;
				int unitClass = -1;
				if (page == 0) {
					text = GameCanvas.getString(textKeys[3 + BattleState.briefingLine]);
					if (BattleState.briefingLine != 1) {
						unitClass = 6;
					}
				} else if (page == 1) {
					text = GameCanvas.getString(textKeys[8 + BattleState.briefingLine]);
					if (BattleState.briefingLine == 1) {
						unitClass = 1;
					} else if (BattleState.briefingLine == 2) {
						unitClass = 2;
					} else if (BattleState.briefingLine > 2) {
						unitClass = 6;
					}
				}
				if (unitClass > -1) {
					panel.addItem(0, 1, null, new Image[] { ScreenDraw.images[Display2.unitIcons[unitClass]] }, 0);
				} else if (unitClass > -1) {
					panel.addItem(0, 1, new StringBuffer().append(localStrings[176 + unitClass]).append(":\\n").toString(),
							(Image[]) null, 0);
				}
				panel.addItem(1, 1, text, (Image[]) null, 0);
			}
			break;
		case 42:
			dialog = null;
			if (!back) {
				// Entering this screen saves settings and persists before the new day's income is
				// shown.
				saveSettings();
				persist();
				String text = new StringBuffer().append(GameCanvas.getString(-2)).append(" ")
						.append(GameCanvas.formatString(GameCanvas.getString(139), new String[] { Integer.toString(BattleState.calcSiteIncome()) })).toString();
				String title = GameCanvas.formatString(localStrings[4], new String[] { Integer.toString(BattleState.dayNumber) });
				panel = new Entity();
				panel.setStyle(1, 1, 3);
				setPanelTitle(index, panel, title);
				panel.setSoftKey(1, 0);
				panel.addItem(0, 1, text, (Image[]) null, 0);
			}
			break;
		case 43:
			// onStep pops screen 43 when ScreenManager.update returns 1.
			ScreenManager.start(new int[] { 2000, 1000, 500, 200 });
			break;
		case 44:
			if (!back) {
				byte column = BattleState.cursorPos[0];
				byte row = BattleState.cursorPos[1];
				// kind = objectFlags & 0xf must be 0 to 3 to index textKeyRows.
				int objectFlags = BattleState.findMapObject(column, row, 32);
				String title;
				String text;
				// The cell (8, 12) in mission 6 is also special in updateNavigation and
				// processQueuedActions.
				if (BattleState.missionIndex == 6 && column == 8 && row == 12) {
					title = GameCanvas.getString(361);
					text = GameCanvas.getString(362);
				} else {
					int kind = objectFlags & 0xf;
					title = GameCanvas.getString(textKeyRows[kind][0]);
					text = GameCanvas.getString(textKeyRows[kind][1]);
				}
				int confirmKey = 2;
				int backKey = 7;
				dialog = null;
				panel = createPanel(index, 1, title, 1, confirmKey, backKey);
				panel.addItem(0, 1, text, (Image[]) null, 0);
				Display2.showText(text, -1);
			}
			break;
		case 45:
			dialog = null;
			if (!back) {
				String title;
				// The title changes when the animation screen 43 is somewhere on the stack.
				if (containsState(43)) {
					title = GameCanvas.getString(364);
				} else {
					title = localStrings[54];
				}
				String text = localStrings[55];
				panel = new Entity();
				panel.setStyle(1, 1, 3);
				setPanelTitle(index, panel, title);
				panel.setSoftKey(5, 1);
				panel.addItem(0, 1, text, (Image[]) null, 0);
			}
			break;
		case 46:
			dialog = null;
			if (!back) {
				int stage = BattleState.getMissionIndex() - 2;
				String title = GameCanvas.getString(120);
				String text = GameCanvas.getString(stageTextKeys[stage][2]);
				panel = new Entity();
				panel.setStyle(1, 1, 3);
				panel.setSoftKey(1, 0);
				if (text != null && !text.equals("")) {
					setPanelTitle(index, panel, title);
					panel.addItem(0, 1, text, (Image[]) null, 0);
					break;
				}
				panel.addItem(0, 1, title, (Image[]) null, 0);
			}
			break;
		default:
			break;
		}

		// Only a rebuilt panel replaces items[index]. With back true the old panel stays.
		if (panel != null) {
			items[index] = panel;
			setPanelFonts(panel, index);
		}
		if (dialog != null)
			dialog.setFonts(ScreenDraw.fonts[2], ScreenDraw.fonts[0], ScreenDraw.fonts[1]);
		layoutCurrent();
		GameMidlet.getInstance().initTiming();
	}

	/**
	 * Only screens outside the lists below get fonts 2, 0 and 1; the listed screens, and 24 only
	 * while showingHelp, keep the panel's own fonts.
	 */
	private void setPanelFonts(Entity panel, int index) {
		if (hasTitleBar(index)) {
			if (index == 37 || index == 46 || index == 42) {
			} else if (index == 32 || index == 9 || index == 18) {
			} else {
				if (index == 35 || index == 45 || index == 31) {
				} else if (index == 1 || index == 15 || (index == 24 && showingHelp)) {
				} else if (index == 40) {
				} else {
					panel.setFonts(ScreenDraw.fonts[2], ScreenDraw.fonts[0], ScreenDraw.fonts[1]);
				}
			}
		}
	}

	/**
	 * Key codes: 53 confirms, 49 rotates or cycles fleets, 42 opens menus and 48 is the cheat key.
	 * Commands arrive with type KEY_COMMAND and their id in subId.
	 */
	public final void onInput(int id, int type, int subId) {
		boolean pressed = type == KEY_PRESS;
		boolean repeated = type == KEY_REPEAT;
		boolean command = type == KEY_COMMAND;
		int code = GameCanvas.mapKeyCode(subId);
		// Commands 0, 1, 2 and 4 count as confirm as well as a press of code 53.
		boolean confirm = pressed && code == 53 || command
				&& (subId == 1 || subId == 0 || subId == 4 || subId == 2);
		int dx = leftRightDirection(code);
		int dy = upDownDirection(code);
		boolean firePressed = GameCanvas.mapKeyCode(subId) == 53;

		// Command 9 only stops the music.
		if (command) {
			if (subId == 9) {
				GameCanvas.stopPlayer();
				return;
			}
			// Commands 13 and 5 are back. On screen 23 back still commits reserved funds through
			// finishUpgrades, screen 0 saves first, and screen 43 ignores back.
			if (subId == 13 || subId == 5) {
				if (id == 23) {
					finishUpgrades();
				} else if (id == 38) {
					pop();
				} else if (id != 43) {
					if (id == 0) {
						saveSettings();
						flushPersistence();
					}
					pop();
				}
				return;
			}
		}

		if (cheatsOn) {
			// On the campaign map the key adds 1000 funds; in a match it toggles unlimitedSpecial
			// only at phase index 1.
			if (pressed && code == 48) {
				if (Game.isOnCampaignMap()) {
					BattleState.addFunds(1000);
				} else if (Game.matchRunning) {
					if (Game.getPhaseIndex() == 1) {
						unlimitedSpecial = !unlimitedSpecial;
						if (unlimitedSpecial && Game.specialEnabled) {
							Game.specialCharge[Game.activePlayer] = 60;
						}
					}
					// Five presses of code 48 in a row while Game.turnPhase is above 0 set entry 4
					// of each Game.units row to 96. Any other code restarts the count.
					if (Game.turnPhase > 0 && ++cheatPressCount == 5) {
						for (int i = 0; i < Game.unitCountPerPlayer[Game.getOpponent()]; i++) {
							Game.units[Game.getOpponent()][i][4] = 96;
						}
					}
				}
			} else if (code != 48) {
				cheatPressCount = 0;
			}
		}

		// Handling depends on the screen on top, which can differ from id, the screen the key
		// arrived for.
		switch (currentState()) {
		case 1:
			if (confirm) {
				System.out.println(" key code " + " with ok action " + " key ");
				// Game.gameMode is kept across loadSnapshot, saveSettings and persist.
				int mode = Game.gameMode;
				// The snapshot is loaded partially (false) only to end its match through
				// returnToMenu; the save data is then cleared either way, so this prompt appears
				// once per snapshot.
				if (loadSnapshot(false)) {
					Game.matchRunning = true;
					returnToMenu(false);
				}
				setSaveData(null);
				values[5] = -1;
				saveSettings();
				persist();
				Game.gameMode = mode;
				replaceTop(nextMode);
				return;
			}
			if (command && subId == 7) {
				pop();
				return;
			}
			// falls through to the battle input handling
		case 5:
			// Input applies only when Game.getCurrentPlayer() equals Game.activePlayer and
			// Game.replaying is false. In a tutorial, the prompt must also not be awaited.
			if ((!Game.isTutorial() || !awaitingPrompt) && (pressed || repeated) && Game.hasActionsLeft()
					&& Game.getCurrentPlayer() == Game.activePlayer && !Game.replaying) {
				// Without a direction, 49 rotates, confirm acts and 42 opens the special menu; a
				// direction moves the selection.
				if (dx == 0 && dy == 0) {
					if (code == 49) {
						Game.rotateSelected();
					} else if (confirm) {
						handleKey(id, true, dx, dy);
					} else if (code == 42) {
						openSpecialMenu();
					}
				} else {
					handleKey(id, false, dx, dy);
				}
				// When no action is selected any more, slot 0 is selected again.
				if (Game.lastAction[Game.getCurrentPlayer()] == -1)
					selectSlot(0);
			}
			break;
		case 6:
			// Placement screen: same keys as screen 5 but without the special menu and the
			// tutorial check.
			if (Game.getCurrentPlayer() == Game.activePlayer) {
				if (confirm) {
					handleKey(id, true, dx, dy);
					break;
				}
				if (pressed | repeated) {
					if (dx == 0 && dy == 0) {
						if (code == 49) {
							Game.rotateSelected();
						}
						break;
					}
					handleKey(id, false, dx, dy);
				}
			}
			break;
		case 9:
			if (confirm) {
				openHomeScreen();
				break;
			}
			// Command 1004 opens the statistics screen 10 over the results.
			if (command && subId == 1004) {
				push(10);
			}
			break;
		case 10:
			if (!confirm && (!command || subId != 5)) {
				break;
			}
			pop();
			break;
		case 13:
			dialog = null;
			// A message with a second page shows that page first; the flag is set only when the
			// last page is closed.
			if (confirm && pendingPage != null) {
				showDialog(pendingHeader, pendingPage);
				break;
			}
			if (!confirm && (!command || subId != 14)) {
				break;
			}
			// Setting the message's flag makes queueMessage skip that key from now on; the flag is
			// saved with the settings.
			setFlag(queuedMessageKey);
			saveSettings();
			// In the tutorial, command 14 leaves the tutorial instead of closing the message.
			if (Game.isTutorial() && subId == 14) {
				returnToMenu(true);
				break;
			}
			pop();
			break;
		case 14:
			// Confirm or command 2 closes the screen and returns to the menu; command 7 only
			// closes it.
			if (!confirm && (!command || subId != 2)) {
				if (command && subId == 7) {
					pop();
				}
				break;
			}
			pop();
			returnToMenu(true);
			break;
		case 15:
			if (confirm) {
				GameCanvas.stopPlayer();
				pop();
				// Before the first turn phase the placement banner is shown instead of starting a
				// round.
				if (Game.turnPhase == 0) {
					String message = Game.flags[(Game.getCurrentPlayer() << 1) + 1] ? GameScreen.localStrings[8]
							: GameScreen.localStrings[9];
					Display2.showBanner(message, 2000);
					break;
				}
				Display2.startRound();
			}
			break;
		case 16:
			// Campaign keys only work at alert level 0, in phase 3 and on side 0's turn.
			if (BattleState.alertLevel == 0 && BattleState.phase == 3 && BattleState.activeSide == 0) {
				// The ticker scroll restarts on each key when the ticker text is wider than its
				// room.
				if (Display2.tickerWidth > Display2.tickerRoom) {
					MathUtil.initState(GameScreen.tickerScroll, Display2.tickerRoom, Display2.tickerWidth);
				}
				if (confirm) {
					handleKey(id, confirm, dx, dy);
					break;
				}
				if (!pressed && !repeated) {
					// Command 1006 opens the fleet dialog only when the target fleet has bit 0 of
					// entry 9 set; command 1007 opens screen 33 with an own fleet at the cursor,
					// otherwise 34.
					if (command && subId == 1006) {
						if (BattleState.targetSide > -1 && BattleState.targetIndex > -1 && (BattleState.fleetData[BattleState.targetSide][BattleState.targetIndex][9] & 1) != 0) {
							openFleetDialog();
						}
						break;
					}
					if (command && subId == 1007) {
						boolean occupied = BattleState.findFleetIndex(0, BattleState.cursorPos[0], BattleState.cursorPos[1]) != -1;
						if (occupied) {
							push(33);
							break;
						}
						push(34);
					}
					break;
				}
				// 49 selects the next fleet, 55 skips the current one and 42 opens the mission
				// menu 38.
				if (code == 49) {
					BattleState.selectNextFleet();
					break;
				}
				if (code == 55) {
					BattleState.skipFleet();
					break;
				}
				if (code == 42) {
					push(38);
					break;
				}
				if (dx == 0 && dy == 0) {
					break;
				}
				handleKey(id, confirm, dx, dy);
			}
			break;
		case 18:
			if (confirm) {
				// Setting phase 0 makes the next entry to screen 16 call BattleState.initBoard.
				BattleState.phase = 0;
				popTo(0);
			}
			break;
		case 19:
			if (confirm) {
				popTo(16);
			}
			break;
		case 23: {
			// Bit 4 marks a view-only dialog, where confirm just closes it.
			if ((BattleState.fleetDialogMode & 4) != 0) {
				if (confirm) {
					finishUpgrades();
				}
				break;
			}
			if (!confirm && (!command || subId != 1005)) {
				break;
			}
			// Rows with 0x100 are ships already owned, so only the others can be upgraded.
			int item = Display2.getListValue(GameScreen.screenLists[id]);
			if ((item & 0x100) == 0) {
				tryUpgrade(item);
			}
			break;
		}
		case 24:
			dialog = null;
			if (confirm) {
				// Intro pages 1 to 3 advance the page; after page 3 phase 2 begins.
				if (BattleState.phase == 1) {
					if (BattleState.introPage < 3) {
						BattleState.introPage++;
					} else {
						BattleState.phase = 2;
					}
				}
				// A pending briefing before mission 6 advances the mission and shows screen 46; at
				// mission 6 it opens the gate instead.
				if (BattleState.phase == 3 && BattleState.briefingPending) {
					if (BattleState.getMissionIndex() < 6) {
						BattleState.briefingPending = false;
						BattleState.advanceMission();
						BattleState.objectiveMet = false;
						replaceTop(46);
						break;
					}
					BattleState.briefingPending = false;
					BattleState.gateOpened = true;
					break;
				}
				pop();
			}
			break;
		case 27:
			if (confirm) {
				pop();
				String message = Game.flags[(Game.getCurrentPlayer() << 1) + 1] ? GameScreen.localStrings[8]
						: GameScreen.localStrings[9];
				Display2.showBanner(message, 2000);
			}
			break;
		case 29:
		case 31:
			if (confirm) {
				BattleState.eventActive = false;
				if (Game.isOnCampaignMap()) {
					openHomeScreen();
					break;
				}
				pop();
			}
			break;
		case 32:
			if (confirm) {
				BattleState.shipLostFlag = false;
				BattleState.lostShipCount = 0;
				pop();
			}
			break;
		case 34:
			if (!confirm && (!command || subId != 1)) {
				break;
			}
			pop();
			break;
		case 35:
			if (!confirm && (!command || subId != 1)) {
				break;
			}
			openHomeScreen();
			break;
		case 36:
			// Screen 36 also closes on a press of code 42.
			if (pressed && code == 42 || confirm || command && subId == 5) {
				pop();
			}
			break;
		case 37:
			if (!confirm && (!command || subId != 1)) {
				break;
			}
			BattleState.phase = 3;
			pop();
			break;
		case 40:
			if (!confirm && (!command || subId != 5)) {
				break;
			}
			pop();
			break;
		case 41:
			if (!confirm && (!command || subId != 1)) {
				break;
			}
			// Page 0 ends after BattleState.briefingLine reaches 2 and page 1 after it reaches 4. The
			// next page then shows on screen 24.
			if (BattleState.briefingPage == 0 && BattleState.briefingLine == 2 || BattleState.briefingPage == 1 && BattleState.briefingLine == 4) {
				BattleState.briefingPage++;
				String text = GameCanvas.getString(textKeys[5 + BattleState.briefingPage]);
				items[24] = createPanel(24, null, text, true);
				replaceTop(24);
				break;
			}
			BattleState.briefingLine++;
			replaceTop(41);
			break;
		case 42:
			if (confirm) {
				pop();
			}
			break;
		case 44:
			// Confirm starts the skirmish on screen 4, or with cheats resolves it at once on
			// screen 35; command 7 undoes the move.
			if (command && subId == 2 || confirm) {
				if (cheatsOn) {
					replaceTop(35);
					break;
				}
				BattleState.skirmishCount++;
				replaceTop(4);
				break;
			}
			if (command && subId == 7) {
				BattleState.alertLevel = 0;
				BattleState.undoMove();
				popTo(16);
			}
			break;
		case 45:
			if (confirm) {
				pop();
			}
			break;
		case 46:
			if (!confirm && (!command || subId != 1)) {
				break;
			}
			replaceTop(37);
			break;
		default:
			break;
		}

		// The key is then also passed to the panel and list of screen id, even when the handling
		// above changed the stack.
		Entity current = items[id];
		if (current != null)
			current.keyPressed(subId, type);
		if (GameScreen.screenLists[id] != null)
			Display2.listKey(GameScreen.screenLists[id], subId, type);
	}

	/**
	 * Game keys for screens 5, 6 and 16; nothing happens while Display2 is locked.
	 */
	private final void handleKey(int id, boolean confirm, int dx, int dy) {
		if (Display2.isLocked()) {
			return;
		}

		switch (id) {
		// Confirm runs the selected action only when no commands are queued and no effect is
		// running; a direction moves the selection.
		case 5:
			if (confirm) {
				GameScreen.soundMuted = false;
				Display2.hintVisible = false;
				if (!Game.hasPendingCommands() && !Display2.isEffectRunning()) {
					Game.performSelected();
				}
				break;
			}
			Game.moveSelected(dx, dy);
			break;
		case 6:
			// A successful placement closes the placement screen.
			if (confirm) {
				Display2.hintVisible = false;
				if (Game.tryPlaceSelected()) {
					pop();
				}
				break;
			}
			Game.moveSelected(dx, dy);
			break;
		case 16:
			// Keys are ignored while a move or flash is in progress.
			if (BattleState.moveDelay == 0 && BattleState.flashTimer == 0) {
				if (confirm) {
					// Confirm toggles: with a fleet selected it deselects; otherwise it selects
					// the own fleet at the cursor.
					if (BattleState.selectedIndex != -1) {
						BattleState.selectedIndex = -1;
						BattleState.updateHighlight();
						break;
					}
					int unit = BattleState.findFleetIndex(0, BattleState.cursorPos[0], BattleState.cursorPos[1]);
					if (unit > -1) {
						// A fleet is selectable only while entry 7 of its BattleState.fleetStats
						// row is above 0.
						BattleState.selectedIndex = BattleState.fleetStats[0][unit][7] > 0 ? unit : -1;
					} else {
						BattleState.selectedIndex = -1;
					}
					BattleState.updateTarget();
					BattleState.updateHighlight();
					// With nothing selected, a map object on a tile whose kind is not 15 shows
					// hint texts 49 and 50, and a site with index above 0 opens screen 21.
					if (BattleState.selectedIndex == -1) {
						if (BattleState.findMapObject(BattleState.cursorPos[0], BattleState.cursorPos[1], 32) != -1
								&& BattleState.tileGrid[BattleState.cursorPos[1]][BattleState.cursorPos[0]][0] != 15) {
							int textIndex = 49;
							showHint = true;
							showingHelp = true;
							items[24] = createPanel(24, localStrings[textIndex], localStrings[textIndex + 1], showHint);
							push(24);
						}
						if (BattleState.findSiteIndex(BattleState.cursorPos[0], BattleState.cursorPos[1]) > 0) {
							push(21);
						}
					}
					break;
				}
				// Only a move of a selected fleet on side 0's turn with moves left goes on.
				if (BattleState.activeSide == 0 && BattleState.movesLeft > 0 && BattleState.moveCursor(dx, dy) && BattleState.selectedIndex != -1) {
					// queueMessage keeps only the first key while one is queued, so this order
					// sets priority: 14 wins over 11, 12, 10, 15 and 16.
					if (BattleState.hasNearbyTarget(14)) {
						queueMessage(14);
					}
					if (BattleState.hasNearbyTarget(11)) {
						queueMessage(11);
					}
					if (BattleState.hasNearbyTarget(12)) {
						queueMessage(12);
					}
					if (BattleState.hasNearbyTarget(10)) {
						queueMessage(10);
					}
					if (BattleState.hasNearbyTarget(15)) {
						queueMessage(15);
					}
					if (BattleState.hasNearbyTarget(16)) {
						queueMessage(16);
					}
					// Stepping onto a map object raises alert level 1, which updateNavigation then
					// turns into a battle.
					if (BattleState.findMapObject(BattleState.cursorPos[0], BattleState.cursorPos[1], 32) != -1) {
						BattleState.alertLevel = 1;
						break;
					}
					// A selected fleet with entry 7 at 0 or below leaves reselectPending set, and
					// onStep picks the next ready fleet.
					if (BattleState.alertLevel != 1 && BattleState.movesLeft > 0 && BattleState.fleetStats[0][BattleState.selectedIndex][7] <= 0) {
						BattleState.reselectPending = true;
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing while an effect or animation runs. Special off shows text 22, not ready shows
	 * 23, and ready opens the action list 7.
	 */
	private final void openSpecialMenu() {
		if (!Display2.isEffectRunning() && !Display2.isAnimating(true)) {
			String text = null;
			if (!Game.specialEnabled) {
				text = localStrings[22];
			} else if (Game.isSpecialReady()) {
				push(7);
			} else {
				text = GameScreen.localStrings[23];
			}

			if (text != null) {
				showingHelp = true;
				showHint = true;
				items[24] = createPanel(24, null, text, showHint);
				push(24);
			}
		}
	}

	/**
	 * Ignored while Display2 is locked. Otherwise the panel of screen id is updated first, then
	 * per-screen work runs, then the animation buffers and the pending sound.
	 */
	public final void onStep(int id, int time, int step) {
		if (Display2.isLocked()) {
			return;
		}
		Entity panel = items[id];
		if (panel != null) {
			// An array with 1 in entry 0 means an item was chosen, and entry 1 holds the chosen
			// item's id.
			int[] selection = panel.update(step);
			if (selection != null && selection[0] == 1) {
				int choice = selection[1];
				// The choice is handled by the screen on top, not by id.
				switch (currentState()) {
				case 7:
					if (choice == -1) {
						break;
					}
					pop();
					selectSlot(choice);
					break;
				// Screens 17, 28 and 30 share the three battle choices built on screen 17.
				case 17:
				case 28:
				case 30:
					switch (choice) {
					case 0:
						BattleState.skirmishCount++;
						replaceTop(4);
						break;
					case 1:
						replaceTop(35);
						break;
					case 2:
						BattleState.alertLevel = 0;
						BattleState.undoMove();
						popTo(16);
						break;
					default:
						break;
					}
					break;
				// Choice 0 closes the site screen and clears BattleState.reinforcePending, 1 opens
				// the fleet dialog and 2 starts the animation screen 43.
				case 33:
					switch (choice) {
					case 0:
						BattleState.reinforcePending = false;
						pop();
						break;
					case 1:
						openFleetDialog();
						break;
					case 2:
						push(43);
						break;
					default:
						break;
					}
					break;
				case 38:
					switch (choice) {
					case 0:
						push(36);
						break;
					case 1:
						push(40);
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}
		}
		if (id == 43) {
			if (ScreenManager.update(step) == 1) {
				pop();
			}
		} else if (id == 16 && BattleState.phase >= 3) {
			// Chooses the campaign command for the primary icon: 1007 with a highlighted item,
			// 1006 for a target fleet with bit 0 of entry 9, else -1. markDirty runs only when the
			// icon changes.
			if (BattleState.activeSide == 0) {
				if (BattleState.highlightIndex > 0) {
					if (primaryIcon != 1007) {
						primaryIcon = 1007;
						markDirty();
					}
				} else if (BattleState.targetIndex != -1 && (BattleState.fleetData[BattleState.targetSide][BattleState.targetIndex][9] & 1) != 0) {
					if (primaryIcon != 1006) {
						primaryIcon = 1006;
						markDirty();
					}
				} else if (primaryIcon != -1) {
					primaryIcon = -1;
					markDirty();
				}
			} else if (primaryIcon != -1) {
				primaryIcon = -1;
				markDirty();
			}
		} else if (id == 0) {
			// -1 means resume the stored snapshot. Otherwise a stored save opens screen 1, mode 2
			// opens screen 16, and any other mode starts a match from the choices in values.
			if (nextModeValue == -1) {
				recheckStatus = true;
				resumeScreen(true);
				resumeRedirect = true;
				restoreSavedScreen();
				return;
			}
			if (super.hasSaveData()) {
				replaceTop(1);
			} else if (nextModeValue == 2) {
				Game.gameMode = nextModeValue;
				replaceTop(16);
			} else {
				Game.gameMode = nextModeValue;
				// Mode 3 reads fleet size and special weapons from values[2] and values[3]; other
				// modes from values[0] and values[1].
				int fleetSize;
				if (Game.gameMode == 3) {
					fleetSize = values[2];
					int specialWeapons = values[3];
					// Redraws second until it differs, so both sides get different random classes
					// from 1 to 5.
					int first = 1 + randomInt(5);
					int second;
					for (second = first; second == first; second = 1 + randomInt(5)) {
					}
					Game.setFleetClass(0, first);
					Game.setFleetClass(1, second);
					Game.specialEnabled = specialWeapons == 1;
				} else {
					fleetSize = values[0];
					int specialWeapons = values[1];
					Game.setFleetClass(0, 0);
					Game.setFleetClass(1, 1 + randomInt(5));
					Game.specialEnabled = specialWeapons == 1;
				}
				// The fleetSize row is given to both sides, and it also picks the map: fleetSize 0
				// uses 11, fleetSize 2 uses 12, and others use 10.
				int[] stats = fleetPresets[fleetSize];
				// Example: values[0] = 2 gives row {0, 2, 2, 1, 1} to both sides, map 12 and
				// BoardSolver.level 2.
				Game.setUnitCounts(0, stats);
				Game.setUnitCounts(1, stats);
				if (fleetSize == 0) {
					mapIndex = 11;
				} else if (fleetSize == 2) {
					mapIndex = 12;
				} else {
					mapIndex = 10;
				}
				loadMapWithVariant(mapIndex, -1);
				BoardSolver.level = fleetSize;
				replaceTop(4);
			}
		}

		// Per-update work for screens 3 and up, except 14. step is added to the elapsed counters.
		if (id >= 3 && id != 14) {
			boolean redraw = true;
			boolean runQueue = true;
			if (Constants.isDebug()) {
				redraw = true;
			}
			if (redraw) {
				Display2.isEffectRunning();
				Display2.clock += step;
				Display2.updateStatusLine();
			}
			Display2.updateCamera();
			if (redraw) {
				Display2.updateBanner();
			}
			if (id == 5) {
				elapsedTicks += step;
			}

			// In phase 1, reinforcements move until BattleState.reinforceRow passes 17, then the
			// intro page text opens on screen 24. The id check stops this from running again while
			// screen 24 is on top.
			if (BattleState.phase == 1 && id != 24 && BattleState.moveDelay == 0) {
				if (BattleState.reinforceRow <= 17) {
					BattleState.sendReinforcement();
				} else {
					showHint = true;
					String message = GameCanvas.getString(textKeys[BattleState.introPage - 1]);
					showingHelp = false;
					items[24] = createPanel(24, null, message, showHint);
					push(24);
				}
			}

			// Campaign work runs every step for any screen 3 and up except 14, with some parts
			// only for screen 16.
			if (Game.isOnCampaignMap()) {
				if (id == 16 && BattleState.moveDelay != 0) {
					BattleState.updateMoveDelay(step);
				}
				if (id == 16 && BattleState.flashTimer != 0) {
					BattleState.updateFlash(step);
				}
				BattleState.sequenceNumber++;
				// Keeps BattleState.sequenceNumber in 0 to 50.
				if (BattleState.sequenceNumber > 50) {
					BattleState.sequenceNumber = 0;
				}
				// A prompt deferred by showDialog during a move is pushed here once the move delay
				// is over.
				if (id == 16) {
					if (BattleState.moveDelay == 0 && promptPending) {
						promptPending = false;
						push(13);
					}
					if (BattleState.shipLostFlag) {
						if (BattleState.activeSide == 0) {
							if (BattleState.moveDelay == 0 && BattleState.flashTimer == 0)
								push(32);
						} else {
							push(32);
						}
					}
					updateNavigation();
					if (BattleState.reinforcePending && BattleState.moveDelay == 0) {
						push(33);
						BattleState.reinforcePending = false;
					}
					if (BattleState.reselectPending && BattleState.moveDelay == 0) {
						BattleState.selectNextReadyFleet();
					}
					// Messages 9 and 1 are offered every step in phase 3; queueMessage drops them
					// once their flag is set or while another message is queued.
					if (BattleState.phase == 3) {
						queueMessage(9);
						queueMessage(1);
					}
				}
			} else if (awaitingPrompt) {
				// Outside the campaign, a waiting tutorial prompt is pushed once effects and
				// animation end.
				if (!Display2.isEffectRunning() && !Display2.isAnimating(true)) {
					awaitingPrompt = false;
					if (promptPending) {
						promptPending = false;
						push(13);
					}
				}
			} else if (messagePending) {
				// Likewise, a pending reminder opens screen 31 once effects end.
				if (!Display2.isEffectRunning() && !Display2.isAnimating(true)) {
					messagePending = false;
					if (reminderPending) {
						reminderPending = false;
						push(31);
					}
				}
			} else if (runQueue) {
				// Events are drained only when no tutorial prompt or reminder is waiting.
				processQueuedActions();
			}

			if (GameScreen.screenLists[id] != null)
				Display2.updateList(GameScreen.screenLists[id], step);

			// The text before "###" becomes the header; without the marker the header is null.
			// Example: "A###B###C" gives header A, and showDialog shows B with C as the next page.
			if (queuedMessage != null) {
				String prompt = null;
				int split = queuedMessage.indexOf("###");
				if (split != -1) {
					prompt = queuedMessage.substring(0, split);
					queuedMessage = queuedMessage.substring(split + "###".length());
				}

				showDialog(prompt, queuedMessage);

				queuedMessage = null;
			}
		}

		// The three animation states advance on every step, whatever the screen.
		MathUtil.advance(GameScreen.titleBuffer, step);
		MathUtil.advance(GameScreen.pulseBuffer, step);
		MathUtil.advance(GameScreen.tickerScroll, step);
		// The state is consumed even when soundIds is null; in that case playSound is not called.
		if (GameScreen.pendingSound != -1 && (GameScreen.pendingFlags & 0x10) != 0) {
			if (soundIds != null) {
				playSound(GameScreen.pendingSound);
			}
			GameScreen.pendingSound = -1;
			GameScreen.pendingFlags &= ~0x10;
		}
	}

	/**
	 * Waits for any move delay. Builds a battle when alert level is 1 or 2 and screen 17 is not on
	 * top; otherwise runs the phase 3 mission and turn logic.
	 */
	private final void updateNavigation() {
		if (BattleState.moveDelay != 0)
			return;
		// Phase 2 shows the stage intro screen 37 once the map is on top.
		if (BattleState.phase == 2 && currentState() == 16) {
			push(37);
		} else if (BattleState.alertLevel != 2 && BattleState.alertLevel != 1 || currentState() == 17) {
			// Phase 3 without income or with the gate open ends the campaign on screen 18.
			if (BattleState.phase == 3) {
				if (!BattleState.noIncome() && !BattleState.isGateOpen()) {
					if (BattleState.briefingPending) {
						push(41);
					} else if (BattleState.objectiveMet) {
						// Stages 3, 5 and 6 need a briefing before they advance; other stages
						// advance at once unless an event is active.
						int stage = BattleState.getMissionIndex();
						if (stage != 3 && stage != 5 && stage != 6) {
							if (!BattleState.eventActive) {
								BattleState.advanceMission();
								BattleState.objectiveMet = false;
								push(46);
							}
						} else {
							BattleState.briefingPending = true;
						}
					} else if (BattleState.getMissionIndex() == 4 && BattleState.stageProgress == 5) {
						// Stage 4 also advances when BattleState.stageProgress reaches 5.
						BattleState.advanceMission();
						BattleState.objectiveMet = false;
						push(46);
					} else if (BattleState.movesLeft <= 0 && currentState() != 17) {
						// With no moves left the turn ends; on side 1's turn the computer moves
						// its fleets.
						endCampaignTurn();
					} else if (BattleState.activeSide == 1 && BattleState.movesLeft > 0) {
						BattleState.moveComputerFleets();
					}
				} else {
					replaceTop(18);
				}
				// Messages 4 and 5 remind of pending skirmishes and battles while side 0 still has
				// moves.
				if ((BattleState.skirmishCount > 0 || BattleState.battleCount > 0) && BattleState.activeSide == 0 && BattleState.movesLeft > 0) {
					queueMessage(4);
					if (BattleState.skirmishCount + BattleState.battleCount > 1) {
						queueMessage(5);
					}
				}
			}
		} else {
			// The battle cell is stored in BattleState.selectedTile, and its map and terrain row
			// are chosen below.
			byte column = BattleState.cursorPos[0];
			byte row = BattleState.cursorPos[1];
			BattleState.selectedTile[0] = column;
			BattleState.selectedTile[1] = row;
			int terrain = 7;
			byte enemyClass = -1;
			int objectFlags = BattleState.findMapObject(column, row, 32);
			// A free site loads its own map. terrain starts at 6 and some sites change it, for
			// example site 1 loads map 5 with terrain 5 and site 3 loads map 13 with terrain 6.
			if (BattleState.findSiteIndex(column, row) != -1 && !BattleState.isContested(column, row)) {
				int variant;
				// Variant 1 (layer 1 only) is used when BattleState.findFleetIndex(0, column, row)
				// finds something on this cell. Otherwise variant 0 is used.
				if (BattleState.findFleetIndex(0, column, row) != -1) {
					variant = 1;
				} else {
					variant = 0;
				}
				terrain = 6;
				mapIndex = 0;
				switch (BattleState.findSiteIndex(column, row)) {
				case 1:
					mapIndex = 5;
					terrain = 5;
					break;
				case 2:
					mapIndex = 2;
					terrain = 7;
					break;
				case 3:
					mapIndex = 13;
					break;
				case 4:
					mapIndex = 14;
					break;
				case 5:
					mapIndex = 15;
					break;
				case 6:
					mapIndex = 3;
					terrain = 5;
					break;
				case 7:
					mapIndex = 4;
					break;
				case 8:
					mapIndex = 17;
					terrain = 7;
					break;
				case 9:
					mapIndex = 20;
					terrain = 5;
					break;
				case 10:
					mapIndex = 0;
					terrain = 7;
					break;
				case 11:
					mapIndex = 18;
					break;
				case 12:
					mapIndex = 19;
					break;
				case 13:
					mapIndex = 16;
					terrain = 7;
					break;
				case 14:
					mapIndex = 1;
					break;
				default:
					mapIndex = 10;
					break;
				}
				loadMapWithVariant(mapIndex, variant);
				loadMapWithVariant(mapIndex, variant);
			} else if (objectFlags != -1 && !BattleState.isContested(column, row)) {
				// Map object kind 1 loads map 21, kind 4 loads map 12, and other kinds one of maps
				// 6 to 9 at random.
				terrain = objectFlags & 0xf;
				if (terrain == 1) {
					mapIndex = 21;
				} else if (terrain == 4) {
					mapIndex = 12;
				} else {
					mapIndex = 6;
					mapIndex += randomInt(4);
				}
				loadMapWithVariant(mapIndex, -1);
			} else {
				// Open cells with terrain above 0 use a random map 6 to 9, others map 10.
				if (Display2.terrain[row][column] > 0) {
					mapIndex = 6;
					mapIndex += randomInt(4);
				} else {
					mapIndex = 10;
				}
				loadMapWithVariant(mapIndex, -1);
			}

			// One stats array is reused for both sides; Game.setUnitCounts receives it each time.
			int[] stats = new int[5];
			for (int side = 0; side < 2; side++) {
				int unit = BattleState.findFleetIndex(side, column, row);
				if (unit == -1) {
					// An empty side takes its four stats from the terrain row
					// BattleState.spawnTable[terrain]; slot 0 of stats stays 0.
					stats[1] = BattleState.spawnTable[terrain][0];
					stats[2] = BattleState.spawnTable[terrain][1];
					stats[3] = BattleState.spawnTable[terrain][2];
					stats[4] = BattleState.spawnTable[terrain][3];
					int site = BattleState.findSiteIndex(column, row);
					// Side 1's class comes from the site state (1 gives 13, 0 gives 10), the saved
					// fleet at mission 6 cell (8, 12) gives 12, and other cells give 13.
					if (side == 1) {
						BoardSolver.level = BattleState.spawnTable[terrain][4];
						if (site != -1) {
							if (BattleState.siteTable[site][3] == 1) {
								enemyClass = 13;
							} else if (BattleState.siteTable[site][3] == 0) {
								enemyClass = 10;
							}
						} else if (BattleState.missionIndex == 6 && column == 8 && row == 12) {
							enemyClass = 12;
							stats[1] = BattleState.savedFleet[0];
							stats[2] = BattleState.savedFleet[1];
							stats[3] = BattleState.savedFleet[2];
							stats[4] = BattleState.savedFleet[3];
						} else {
							enemyClass = 13;
						}
						Game.setFleetClass(side, enemyClass);
					} else {
						Game.setFleetClass(side, 0);
					}
					Game.setUnitCounts(side, stats);
				} else {
					// A fleet on the cell brings its own ship counts from entries 2 to 5, side 1
					// also its solver level from entry 14, and its class from fleetStats entry 0.
					stats[1] = BattleState.fleetData[side][unit][2];
					stats[2] = BattleState.fleetData[side][unit][3];
					stats[3] = BattleState.fleetData[side][unit][4];
					stats[4] = BattleState.fleetData[side][unit][5];
					if (side == 1) {
						BoardSolver.level = BattleState.fleetData[side][unit][14];
						enemyClass = BattleState.fleetStats[side][unit][0];
					}
					byte unitClass = BattleState.fleetStats[side][unit][0];
					Game.setUnitCounts(side, stats);
					Game.setFleetClass(side, unitClass);
				}
			}

			// Campaign battles always have the special weapon enabled.
			Game.specialEnabled = true;
			if (BattleState.findMapObject(column, row, 32) != -1) {
				push(44);
			} else {
				push(17);
			}
		}
	}

	/**
	 * A negative slot clears the selection. Example: slot 7 has type 10, so pendingLevel becomes
	 * 10 and the action runs at once.
	 */
	private final void selectSlot(int slot) {
		if (slot < 0) {
			Game.selectAction(-1);
			pendingLevel = -1;
		} else {
			int type = slotTypes[slot];
			int level = slotIcons[slot];
			if (type != 0) {
				pendingLevel = level;
			} else {
				pendingLevel = -1;
			}

			Game.selectAction(type);
			if (type == 10 || type == 128) {
				Game.performSelected();
			}
		}
	}

	/**
	 * Runs match events one at a time. The loop stops once an effect starts, a message is queued
	 * or screen 5 is no longer on top, so each event is shown before the next one runs.
	 */
	private final void processQueuedActions() {
		if (Display2.isClosing()) {
			return;
		}
		// Each event is applied to the game, handled here, then shown by Display2.
		while (Game.hasPendingCommands() && !Display2.isEffectRunning() && queuedMessage == null && currentState() == 5) {
			// Read before the event runs. If Game.replaying switches off during it,
			// Game.markPosition() runs and draining stops.
			boolean stopAfter = Game.isVersusMode() && Game.replaying;
			int event = Game.popCommand();
			boolean tutorial = Game.isTutorial();
			Game.applyCommand(event, true);
			handleEvent(event);
			Display2.showEvent(event);
			// In mode 2, battles away from sites and map objects, or at the mission 6 cell (8,
			// 12), can bring up remarks.
			if (Game.gameMode == 2) {
				byte column = BattleState.cursorPos[0];
				byte row = BattleState.cursorPos[1];
				int objectFlags = BattleState.findMapObject(column, row, 32);
				if (BattleState.missionIndex == 6 && column == 8 && row == 12) {
					messagePendingFor(event);
				} else if (BattleState.findSiteIndex(column, row) == -1 && objectFlags == -1) {
					messagePendingFor(event);
				}
			}

			if (tutorial) {
				advanceTutorial(event);
			}

			if (stopAfter && !Game.replaying) {
				Game.markPosition();
				return;
			}
		}

		// A new command step only runs when nothing is queued and no effect is running.
		if (!Display2.isEffectRunning() && !Game.hasPendingCommands()) {
			Game.runCommandStep();
		}
	}

	/**
	 * Reacts to one match event: turn starts, action results, charge updates and the match end.
	 */
	private final void handleEvent(int event) {
		// the top byte holds the event type, the rest its parameters
		int type = event & ~0xffffff;
		// Example: an event with low 24 bits 0x003005 has param 3 and value 5.
		int param = (event & 0xfff000) >> 12;
		int value = (event & 0xfff) >> 0;
		switch (type) {
		// Starts the tutorial the first time a match begins, since startTutorial sets flag 0.
		case 33554432:
			if (this.isFlagSet(0) == 0) {
				this.startTutorial(true);
			}

			this.chargedRounds = 0;
			break;
		// A new turn: param 0 opens the placement screen 6 for a human, otherwise the camera is
		// set. A computer side places its fleet at random or evaluates moves.
		case 67108864:
			GameScreen.pendingLevel = -1;
			boolean noneUsed = Game.getActionsUsed() == 0;
			if (Game.turnPhase > 0 && noneUsed) {
				Display2.startRound();
			}

			this.checkStatus(false);
			if (Game.isCurrentHuman()) {
				if (Game.isVersusMode()) {
					// In versus mode, when the current player is not the one at the device,
					// finishAction hands over after the screen change.
					if (param == 0) {
						this.push(6);
						if (Game.getCurrentPlayer() != Game.activePlayer) {
							this.finishAction();
						}
					} else if (!Game.replaying) {
						Display2.camera[4] = 8192;
						if (Game.getCurrentPlayer() != Game.activePlayer) {
							this.finishAction();
						}
					}
				} else if (param == 0) {
					this.push(6);
				} else {
					Display2.camera[4] = 8192;
				}
			} else if (param == 0) {
				BoardSolver.placeFleetRandomly();
			} else {
				BoardSolver.evaluateMoves();
				Display2.camera[4] = 8192;
			}
			break;
		// value 0 raises sound 2 and others sound 3; value 128 also queues message 8.
		case 150994944:
			boolean plainAction = value == 0;
			this.selectSlot(-1);
			if (plainAction) {
				setPendingSound(2);
			} else {
				setPendingSound(3);
			}

			if (value == 128) {
				this.queueMessage(8);
			}
			break;
		case 100663296:
			if (Game.isCurrentHuman()) {
				setPendingSound(0);
			}
			break;
		case 50331648:
			if (Game.isVersusMode() || !Game.specialEnabled) {
				return;
			}

			if (Game.specialCharge[0] < 60) {
				this.chargedRounds = 0;
				return;
			}

			// Message 7 follows four events in a row where Game.specialCharge[0] is at least 60.
			++this.chargedRounds;
			if (this.chargedRounds < 4) {
				return;
			}

			this.queueMessage(7);
			return;
		case 352321536:
			this.selectSlot(0);
			break;
		// Ends the match; outside the tutorial the results screen 9 replaces the top.
		case 536870912:
			boolean tutorial = Game.isTutorial();
			this.returnToMenu(tutorial);
			if (!tutorial) {
				this.replaceTop(9);
			}
			break;
		default:
		}
	}

	/**
	 * Queues message 2 when the special weapon is charged outside modes 3 and 4, and 3 or 6 when a
	 * stored rank no longer equals Game.computeRank.
	 */
	private final void checkStatus(boolean afterMessage) {
		if (Game.turnPhase > 0) {
			if (Game.gameMode != 4 && Game.gameMode != 3 && Game.specialEnabled && Game.specialCharge[0] >= 60) {
				this.queueMessage(2);
			}

			if (!Game.isVersusMode()) {
				if (Game.isCurrentHuman()) {
					if (Game.turnPhase > 1 && Game.playerStats[4] > 0 && Game.computeRank(0) != Game.playerStats[4]) {
						this.queueMessage(3);
					}
				} else if (Game.playerStats[5] > 0 && Game.computeRank(1) != Game.playerStats[5]) {
					this.queueMessage(6);
				}
			}
		}
	}

	/**
	 * Hands the device to the other player and shows the handover screen 15.
	 */
	private final void finishAction() {
		// A marked position is rewound to first, and the stack drops back to screen 5; at phase
		// index 1 the position is marked instead.
		if (Game.markPos != -1) {
			Game.rewindToMark();
			if (this.currentState() != 5) {
				this.popTo(5);
			}
		} else if (Game.getPhaseIndex() == 1) {
			Game.markPosition();
		}

		// The active player switches before cheats refill Game.specialCharge, so the refill goes
		// to the new player.
		Game.toggleActivePlayer();
		Display2.refresh();
		if (cheatsOn) {
			if (GameScreen.unlimitedSpecial && Game.specialEnabled) {
				Game.specialCharge[Game.activePlayer] = 60;
			}

			GameScreen.cheatPressCount = 0;
		}

		this.push(15);
	}

	public final void onLayout() {
		// Example: lastWidth = 240 gives panelWidth 192.
		panelWidth = lastWidth * 80 / 100;
		panelMaxHeight = lastHeight - 70;
		Display2.invalidate();
		if (this.getDepth() > 0) {
			this.layoutCurrent();
		}
	}

	/**
	 * Draws the background for the screen, then the panel with its title and reveal time.
	 */
	public final void drawState(int screen) {
		Entity panel = items[screen];
		if (this.screenChanged) {
			Display2.invalidate();
			this.screenChanged = false;
		}

		ScreenDraw.resetClip();
		boolean drawBackground = true;
		// Screen 43 draws its own background and the ScreenManager animation.
		if (screen == 43) {
			if (Game.isOnCampaignMap()) {
				Display2.drawCampaignMap();
			} else {
				ScreenDraw.fillBackground(13434828, 10092441);
			}

			ScreenManager.render(ScreenDraw.graphics);
		}

		// Screens 3 and up other than 15 draw the campaign map, the board or the plain background;
		// lower screens and 15 draw the background.
		if (drawBackground && screen != 43) {
			if (screen >= 3 && screen != 15) {
				if (Game.isOnCampaignMap()) {
					Display2.drawCampaignMap();
				} else if (Game.matchRunning && gameStarted) {
					Display2.drawBoard();
				} else if (gameStarted) {
					Display2.drawBackground();
				}
			} else {
				Display2.drawBackground();
			}
		}

		// The panel is drawn with elapsed out of 512, matching getVisibleHeight.
		if (panel != null) {
			ScreenDraw.resetClip();
			Display2.drawPanel(screen, screenTitles[screen], elapsed, 512);
		}
	}

	/**
	 * Defaults: fleet size row 1 for modes other than 3 (values[0]) and for mode 3 (values[2]),
	 * special weapons off, and all message flags cleared.
	 */
	public final void resetSettings() {
		MathUtil.fill(values, 0);
		values[0] = 1;
		values[1] = 0;
		values[2] = 1;
		values[3] = 0;
		values[4] = 0;
		BattleState.resetState();
	}

	public final void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			// The write order must match loadSettings: every values slot, then BattleState's data.
			// Changing values.length makes older saved data read into the wrong slots.
			for (int i = 0; i < values.length; ++i) {
				out.writeInt(values[i]);
			}

			BattleState.save(out);
			super.setSettingsData(bytes.toByteArray());
		} catch (Exception ex) {
		}
	}

	public final void loadSettings() {
		// Defaults come first, so slots that are never read keep their default values.
		this.resetSettings();

		try {
			DataInputStream in = this.openSettingsStream();
			if (in == null) {
				return;
			}

			// An exception while reading leaves slots already read with their stored values and
			// the rest at defaults.
			for (int i = 0; i < values.length; ++i) {
				values[i] = in.readInt();
			}

			BattleState.load(in);
		} catch (Exception ex) {
		}
	}

	/**
	 * Loads and starts the stored match. restore replays the saved screen transition at once.
	 */
	private final void resumeScreen(boolean restore) {
		skipIntro = false;
		int screen = this.currentState();
		boolean failed = false;
		// The snapshot is reset, loaded and started in that order. It is then cleared with
		// setSaveData(null) and values[5] = -1 and persisted, so each snapshot resumes at most
		// once.
		this.resetSession();
		if (this.loadSnapshot(true)) {
			Display2.prepareMatch();
			this.startSession();
			savedFromScreen = screen;
			savedToScreen = this.currentState();
			if (Game.gameMode == 3) {
				skipIntro = true;
			}

			if (restore) {
				this.restoreSavedScreen();
			}
		} else {
			failed = true;
		}

		setSaveData(null);
		values[5] = -1;
		this.saveSettings();
		this.flushPersistence();
		// A failed load drops the stack back to screen 0.
		if (failed) {
			this.popTo(0);
		}

		// Mode 3 marks skipIntro when the stack ends on screen 5 or 6.
		if (this.currentState() == 5 || this.currentState() == 6) {
			if (Game.gameMode == 3) {
				skipIntro = true;
			}
		}
	}

	/**
	 * Replays the screen change captured by resumeScreen through onTransition, then clears it.
	 */
	private final void restoreSavedScreen() {
		super.onTransition(savedFromScreen, savedToScreen);
		this.screenChanged = true;
		Display2.invalidate();
		Display2.restoreView();
		savedFromScreen = -1;
		savedToScreen = -1;
	}

	/**
	 * Ends the running match. reopen also leaves its screens: the tutorial resumes the game it
	 * interrupted, other modes save and go home.
	 */
	public final void returnToMenu(boolean reopen) {
		// In mode 2 without Game.matchRunning, this only goes to screen 0.
		if (Game.gameMode == 2 && !Game.matchRunning) {
			this.popTo(0);
			return;
		}
		if (cheatsOn) {
			GameScreen.cheatPressCount = 0;
		}

		Game.matchRunning = false;
		Display2.resetMap();
		GameScreen.pendingSound = -1;
		if (Game.isTutorial()) {
			awaitingPrompt = false;
			promptPending = false;
		}

		// Mode 2 ends the campaign battle and refreshes the map when the session is prepared and a
		// match screen is on top.
		boolean saveSettings = false;
		if (Game.gameMode == 2) {
			saveSettings = true;
			BattleState.finishBattle();
			if (sessionPrepared && this.currentState() >= 3) {
				Display2.refreshMap();
			}
		}

		// Outside the tutorial the snapshot is discarded. The tutorial keeps it, because
		// startTutorial saved the interrupted game there.
		if (!Game.isTutorial()) {
			this.setSaveData(null);
			values[5] = -1;
		}

		if (saveSettings) {
			this.saveSettings();
		}

		// In the tutorial with a stored snapshot, the interrupted game is resumed and the resume
		// redirect is cancelled; without one the tutorial screen is popped.
		if (reopen) {
			if (Game.isTutorial()) {
				if (this.hasSaveData()) {
					this.resumeScreen(false);
					resumeRedirect = false;
				} else {
					this.persist();
					this.pop();
				}
			} else {
				this.saveSettings();
				this.persist();
				this.openHomeScreen();
			}
		}
	}

	/**
	 * In mode 2, results screens 9 and 35 go to the remark screen 31 while an event is active,
	 * otherwise to 19, and 31 goes to 19; other screens return to the map 16. Other modes return
	 * to screen 0.
	 */
	private final void openHomeScreen() {
		GameCanvas.stopPlayer();
		if (Game.gameMode == 2) {
			switch (this.currentState()) {
			case 9:
			case 35:
				if (BattleState.eventActive) {
					this.replaceTop(31);
				} else {
					this.replaceTop(19);
				}
				break;
			case 31:
				this.replaceTop(19);
				break;
			default:
				this.popTo(16);
			}
		} else {
			this.popTo(0);
		}
	}

	/**
	 * Clears message, tutorial and sound state before Game.newGame.
	 */
	private final void resetSession() {
		pendingHeader = null;
		pendingPage = null;
		tutorialStep = -1;
		queuedMessage = null;
		queuedMessageKey = 0;
		GameScreen.pendingLevel = -1;
		GameScreen.pendingSound = -1;
		GameScreen.pendingFlags = 0;
		Game.newGame();
		Display2.clearMatch();
	}

	/**
	 * Loads mapIndex with the current mapVariant, so the variant must be set beforehand by
	 * loadMapWithVariant or loadSnapshot.
	 */
	private final void startSession() {
		loadMap(mapIndex);
		BoardSolver.allocate();
		Display2.setupMap();
		Game.matchRunning = true;
		this.resetListClocks();
	}

	/**
	 * force is not read.
	 */
	public final void saveSnapshot(boolean force) {
		if (Game.isTutorial()) {
			return;
		}

		if (!Game.matchRunning) {
			setSaveData(null);
			values[5] = -1;
		} else {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				// The field order here must match loadSnapshot exactly. values[5] records
				// Game.gameMode for the stored game, and -1 means no snapshot. Tutorial games
				// (Game.isTutorial()) are never stored.
				super.save(out);
				Game.save(out);
				out.writeInt(GameScreen.mapIndex);
				out.writeInt(GameScreen.mapVariant);
				out.writeBoolean(gameStarted);
				out.writeInt(elapsedTicks);
				out.writeInt(GameScreen.pendingLevel);
				super.setSaveData(bytes.toByteArray());
				values[5] = Game.gameMode;
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * full is passed to GameScreen2's load. Any exception returns false; fields read before it
	 * keep their new values.
	 */
	public final boolean loadSnapshot(boolean full) {
		try {
			DataInputStream in = openSaveStream();
			super.load(in, full);
			Game.load(in);
			mapIndex = in.readInt();
			GameScreen.mapVariant = in.readInt();
			gameStarted = in.readBoolean();
			elapsedTicks = in.readInt();
			GameScreen.pendingLevel = in.readInt();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * After BattleState.endTurn, only a new side 0 turn queues messages, moves friendly units and
	 * shows the new-day screen.
	 */
	private final void endCampaignTurn() {
		BattleState.endTurn();
		if (BattleState.activeSide == 0) {
			// Message 4 at 1500 funds or more comes first, so it takes the queue slot ahead of 13.
			if (BattleState.getAvailableFunds() >= 1500) {
				this.queueMessage(4);
			}
			BattleState.moveFriendlyUnits();
			this.queueMessage(13);

			if (BattleState.hasNearbyTarget(16)) {
				this.queueMessage(16);
			}
			if (BattleState.hasNearbyTarget(11)) {
				this.queueMessage(11);
			}
			if (BattleState.hasNearbyTarget(12)) {
				this.queueMessage(12);
			}
			// BattleState.dayNumber is shown in screen 42's title.
			BattleState.dayNumber++;
			this.push(42);
		}
	}

	/**
	 * Reads a map resource into mapTiles and mapLinks using the stored mapVariant, without calling
	 * Game.loadMap. A negative map does nothing.
	 */
	private static final void loadMap(int map) {
		Log.log("Restore map!");
		if (map >= 0) {
			byte[] data = GameCanvas.getResourceBytes(mapIds[map]);

			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				// Format: width and height, then width * height tile ints, then (2 * height) * (2
				// * width) pairs of link ints.
				int width = in.readInt();
				int height = in.readInt();
				int linkWidth = width * 2;
				int linkHeight = height * 2;
				mapTiles = new int[2][height][width];
				mapHeight = height;
				mapWidth = width;

				for (int row = 0; row < height; ++row) {
					for (int col = 0; col < width; ++col) {
						int raw = in.readInt();
						int tile = raw;
						// Raw 1 to 31 maps to raw - 16 and 32 or more to raw - 19; 0 and negatives
						// stay. Example: 20 gives 4 and 40 gives 21.
						if (raw < 32 && raw > 0) {
							tile = raw + 0 - 16;
						} else if (raw >= 32) {
							tile = raw + 13 - 32;
						}

						// An unknown variant value leaves both layers at 0.
						if (mapVariant == -1) {
							mapTiles[0][row][col] = tile;
							mapTiles[1][row][col] = tile;
						} else if (mapVariant == 0) {
							mapTiles[0][row][col] = tile;
							mapTiles[1][row][col] = -1;
						} else if (mapVariant == 1) {
							mapTiles[1][row][col] = tile;
							mapTiles[0][row][col] = -1;
						}
					}
				}

				// An exception during reading leaves the arrays partly filled.
				mapLinks = new int[2][linkHeight][linkWidth][2];

				for (int row = 0; row < linkHeight; ++row) {
					for (int col = 0; col < linkWidth; ++col) {
						int first = in.readInt();
						int second = in.readInt();
						if (mapVariant == -1) {
							mapLinks[0][row][col][0] = first;
							mapLinks[0][row][col][1] = second;
							mapLinks[1][row][col][0] = first;
							mapLinks[1][row][col][1] = second;
						} else if (mapVariant == 0) {
							mapLinks[0][row][col][0] = first;
							mapLinks[0][row][col][1] = second;
							mapLinks[1][row][col][0] = -1;
							mapLinks[1][row][col][1] = -1;
						} else if (mapVariant == 1) {
							mapLinks[1][row][col][0] = first;
							mapLinks[1][row][col][1] = second;
							mapLinks[0][row][col][0] = -1;
							mapLinks[0][row][col][1] = -1;
						}
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Loads a map and passes per-cell kinds to Game.loadMap; returns false only when reading
	 * throws. map must be 0 to 21 or negative.
	 */
	private static final boolean loadMapWithVariant(int map, int variant) {
		if (map >= 0) {
			byte[] data = GameCanvas.getResourceBytes(mapIds[map]);

			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				int width = in.readInt();
				int height = in.readInt();
				int linkWidth = width * 2;
				int linkHeight = height * 2;
				// Entries 0 and 1 of bounds stay 0; 2 to 5 hold width and height twice.
				int[] bounds = new int[6];
				bounds[2] = width;
				bounds[3] = height;
				bounds[4] = width;
				bounds[5] = height;
				int[][][] kinds = new int[2][height][width];
				mapTiles = new int[2][height][width];
				mapHeight = height;
				mapWidth = width;
				mapVariant = variant;

				for (int row = 0; row < height; ++row) {
					for (int col = 0; col < width; ++col) {
						int raw = in.readInt();
						// Kind 1 marks raw values 1 to 31 and kind 2 values of 32 or more; others
						// are kind 0.
						int kind = 0;
						int tile = raw;
						if (raw < 32 && raw > 0) {
							kind = 1;
							tile = raw + 0 - 16;
						} else if (raw >= 32) {
							kind = 2;
							tile = raw + 13 - 32;
						}

						if (variant == -1) {
							kinds[0][row][col] = kind;
							kinds[1][row][col] = kind;
							mapTiles[0][row][col] = tile;
							mapTiles[1][row][col] = tile;
						} else if (variant == 0) {
							kinds[0][row][col] = kind;
							mapTiles[0][row][col] = tile;
							kinds[1][row][col] = 0;
							mapTiles[1][row][col] = -1;
						} else if (variant == 1) {
							kinds[1][row][col] = kind;
							mapTiles[1][row][col] = tile;
							kinds[0][row][col] = 0;
							mapTiles[0][row][col] = -1;
						}
					}
				}

				// The link layout and variant handling match loadMap.
				mapLinks = new int[2][linkHeight][linkWidth][2];

				for (int row = 0; row < linkHeight; ++row) {
					for (int col = 0; col < linkWidth; ++col) {
						int first = in.readInt();
						int second = in.readInt();
						if (variant == -1) {
							mapLinks[0][row][col][0] = first;
							mapLinks[0][row][col][1] = second;
							mapLinks[1][row][col][0] = first;
							mapLinks[1][row][col][1] = second;
						} else if (variant == 0) {
							mapLinks[0][row][col][0] = first;
							mapLinks[0][row][col][1] = second;
							mapLinks[1][row][col][0] = -1;
							mapLinks[1][row][col][1] = -1;
						} else if (variant == 1) {
							mapLinks[1][row][col][0] = first;
							mapLinks[1][row][col][1] = second;
							mapLinks[0][row][col][0] = -1;
							mapLinks[0][row][col][1] = -1;
						}
					}
				}

				// The two flags tell Game.loadMap which layers hold data, matching the variant
				// filled above.
				if (variant == -1) {
					Game.loadMap(bounds, kinds[0], kinds[1], true, true);
				} else if (variant == 0) {
					Game.loadMap(bounds, kinds[0], kinds[1], false, true);
				} else if (variant == 1) {
					Game.loadMap(bounds, kinds[0], kinds[1], true, false);
				}

				return true;
			} catch (Exception ex) {
				return false;
			}
		}
		// negative ids stand for empty arenas of a fixed size
		int width;
		int height;
		// Negative maps are empty arenas: -13 is 12 by 12, -2 is 7 by 7 and any other negative 10
		// by 10. mapTiles and mapLinks keep their old contents.
		if (map == -13) {
			width = 12;
			height = 12;
		} else if (map == -2) {
			width = 7;
			height = 7;
		} else {
			width = 10;
			height = 10;
		}
		int[] bounds = new int[6];
		bounds[2] = width;
		bounds[3] = height;
		bounds[4] = width;
		bounds[5] = height;
		int[][] kinds = new int[height][width];
		mapVariant = variant;
		for (int row = 0; row < height; row++) {
			MathUtil.fill(kinds[row], 0);
		}
		// The same kinds array is given for both layers.
		Game.loadMap(bounds, kinds, kinds, true, true);
		return true;
	}

	/**
	 * Returns a height by width grid of fill with count random blocks of kind 1 or 2. count 0
	 * returns plain fill and skips the division by count.
	 */
	public static final int[][] generateTiles(int width, int height, int fill,
			int count, int[] bounds) {
		int[][] tiles = new int[height][width];
		for (int row = 0; row < height; ++row) {
			MathUtil.fill(tiles[row], fill);
		}

		// The first block starts at a random cell; later ones move down by height / count rows and
		// get a new random column.
		int left = randomInt(width);
		int top = randomInt(height);
		// With more than one block, at most one block grows to 3 wide and at most one to 3 tall.
		int extraWidth = count == 1 ? 0 : 1;
		int extraHeight = count == 1 ? 0 : 1;

		for (int n = 0; n < count; ++n) {
			int kind = randomBool() ? 1 : 2;
			int blockWidth = 2;
			int blockHeight = 2;
			if (randomBool()) {
				if (randomBool()) {
					if (extraWidth > 0) {
						--extraWidth;
						++blockWidth;
					}
				} else if (extraHeight > 0) {
					--extraHeight;
					++blockHeight;
				}
			}

			// Blocks are shifted back so they end inside the grid.
			if (left + blockWidth > width) {
				left -= left + blockWidth - width;
			}

			if (top + blockHeight > height) {
				top -= top + blockHeight - height;
			}

			for (int dy = 0; dy < blockHeight; ++dy) {
				for (int dx = 0; dx < blockWidth; ++dx) {
					tiles[top + dy][left + dx] = kind;
				}
			}

			// Example: height 5 and count 2 move top by 2 rows each time, wrapping around.
			top = (top + height / count) % height;
			left = randomInt(width);
		}

		// bounds gets width and height in entries 2 to 5, as loadMapWithVariant does.
		if (bounds != null) {
			bounds[2] = width;
			bounds[3] = height;
			bounds[4] = width;
			bounds[5] = height;
		}

		return tiles;
	}

	/**
	 * Builds a random map for Game.loadMap. side 0 or 1 gives the other layer an all-1 grid and
	 * marks only that side's layer as holding data.
	 */
	public static final void generateMap(int width, int height, int count, int side) {
		int[] bounds = new int[6];
		int[][] tiles = generateTiles(width, height, 0, count, bounds);
		// Example: startTutorial passes count 0 and side -1, so both layers share one plain 5 by 5
		// grid of 0.
		if (side >= 0 && side < 2) {
			int[][] blocked = generateTiles(width, height, 1, 0, bounds);
			if (side == 0) {
				Game.loadMap(bounds, blocked, tiles, false, true);
			} else {
				Game.loadMap(bounds, tiles, blocked, true, false);
			}
		} else {
			Game.loadMap(bounds, tiles, tiles, true, true);
		}
	}

	/**
	 * Opens the upgrade dialog 23 for the fleet at the cursor. Counts and reserved funds start at
	 * 0 and are then copied from the fleet.
	 */
	private final void openFleetDialog() {
		if (Display2.isClosing())
			return;
		MathUtil.fill(BattleState.shipCounts, 0);
		BattleState.setReservedFunds(0);
		// Own fleets get mode 1 and allow upgrades; enemy fleets get mode 9 and deselect. With
		// neither, nothing opens.
		int target = 23;

		if (BattleState.findFleetIndex(0, BattleState.cursorPos[0], BattleState.cursorPos[1]) != -1) {
			BattleState.fleetDialogMode = 1;
			int unit = BattleState.findFleetIndex(0, BattleState.cursorPos[0], BattleState.cursorPos[1]);
			for (int stat = 1; stat <= 4; stat++) {
				// Unit entries 2 to 5 become BattleState.shipCounts[1] to
				// BattleState.shipCounts[4]. BattleState.fleetDialogMode is 1 for side 0 and 9 for
				// side 1.
				BattleState.shipCounts[stat] = BattleState.fleetData[0][unit][(stat - 1) + 2];
			}
			BattleState.lastFleetKind = BattleState.fleetStats[0][unit][0];
		} else {
			if (BattleState.findFleetIndex(1, BattleState.cursorPos[0], BattleState.cursorPos[1]) == -1) {
				return;
			}
			int unit = BattleState.findFleetIndex(1, BattleState.cursorPos[0], BattleState.cursorPos[1]);
			for (int stat = 1; stat <= 4; stat++) {
				BattleState.shipCounts[stat] = BattleState.fleetData[1][unit][(stat - 1) + 2];
			}
			BattleState.lastFleetKind = BattleState.fleetStats[1][unit][0];

			BattleState.fleetDialogMode = 9;
			BattleState.selectedIndex = -1;
		}

		// From screen 33 the dialog replaces it; from the map 16 it is pushed.
		if (currentState() != 16) {
			replaceTop(target);
		} else {
			push(target);
		}
	}

	/**
	 * item & 15 is the stat; the 0x100 bit is not part of it.
	 */
	private final void tryUpgrade(int item) {
		int stat = item & 15;
		// A stat already at BattleState.maxShipsPerKind does nothing.
		if (BattleState.shipCounts[stat] < BattleState.maxShipsPerKind[stat]) {
			if (BattleState.upgradeCosts[stat] > BattleState.getAvailableFunds()) {
				this.push(45);
			} else {
				// The cost is reserved rather than paid; finishUpgrades pays the reserved total
				// when the dialog closes.
				++BattleState.shipCounts[stat];
				BattleState.setReservedFunds(BattleState.reservedFunds + BattleState.upgradeCosts[stat]);
				int[] shipIcons = new int[] { -1, 21, 26, 30, 35 };
				Display2.setListRow(GameScreen.screenLists[23], GameScreen.screenLists[23][2], item | 256,
						MathUtil.max(shipIcons[stat], ScreenDraw.getFontHeight(1)));
			}
		}

		// Reaching six ships closes the dialog at once.
		if (MathUtil.sum(BattleState.shipCounts) == 6) {
			this.finishUpgrades();
		}
	}

	/**
	 * Pays reserved funds and writes the counts to the fleet when anything was bought; the dialog
	 * is popped either way.
	 */
	private final void finishUpgrades() {
		if (BattleState.reservedFunds > 0) {
			BattleState.addFunds(0 - BattleState.reservedFunds);
			BattleState.setReservedFunds(0);
			// Bit 1 of the mode updates the fleet at the cursor; without it a new fleet is added
			// at the cursor.
			if ((BattleState.fleetDialogMode & 1) != 0) {
				BattleState.setFleetShipCounts(0, BattleState.findFleetIndex(0, BattleState.cursorPos[0], BattleState.cursorPos[1]), BattleState.shipCounts[1],
						BattleState.shipCounts[2], BattleState.shipCounts[3], BattleState.shipCounts[4]);
			} else {
				BattleState.addFleet(BattleState.cursorPos[0],
						BattleState.cursorPos[1], 0, BattleState.shipCounts[1], BattleState.shipCounts[2], BattleState.shipCounts[3],
						BattleState.shipCounts[4], 0, 1, 0);
			}
		}

		this.pop();
	}

	// one bit per message id, stored from settings slot 6 on
	private final int isFlagSet(int flag) {
		// flag >> 3 picks the int and flag & 7 the bit, so only the low 8 bits of each slot are
		// used. Example: flag 13 is bit 5 of values[7]. resetSettings zeroes these slots along with
		// the rest of values.
		return (values[6 + (flag >> 3)] & 1 << (flag & 7)) != 0 ? 1 : 0;
	}

	/**
	 * Same mapping as isFlagSet; example: flag 13 sets bit 5 of values[7].
	 */
	private final void setFlag(int flag) {
		values[6 + (flag >> 3)] |= 1 << (flag & 7);
	}

	/**
	 * Needs active set, an empty queue and the key's flag unset, so the first key offered wins.
	 */
	private final void queueMessage(int key) {
		if (active && queuedMessage == null && this.isFlagSet(key) == 0) {
			// Example: key 1 reads localStrings[68] and key 16 reads localStrings[83].
			queuedMessage = GameScreen.localStrings[68 + key - 1];
			queuedMessageKey = key;
		}
	}

	/**
	 * Arranges the remark screen 31. Nothing happens while Display2 is locked.
	 */
	private final void scheduleRemark() {
		if (Display2.isLocked()) {
			return;
		}
		reminderPending = false;
		// With screen 31 on top and a message pending, it is closed and marked to open again after
		// the effects.
		if (currentState() == 31) {
			if (messagePending) {
				reminderPending = true;
				pop();
			}
		} else if (messagePending) {
			reminderPending = true;
		} else {
			push(31);
		}
	}

	/**
	 * Reacts to the two event types in mode 2 battles; the second only at turnPhase 1, and the
	 * flag menuRefreshed records which of the two occurred.
	 */
	private final void messagePendingFor(int event) {
		switch (event & ~0xffffff) {
		case 285212672:
			messagePending = true;
			menuRefreshed = false;
			this.scheduleRemark();
			break;
		case 50331648:
			if (Game.turnPhase == 1) {
				messagePending = true;
				menuRefreshed = true;
				this.scheduleRemark();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows text on the message screen 13, with header as its title.
	 */
	private final void showDialog(String header, String text) {
		pendingHeader = null;
		pendingPage = null;
		showingHelp = false;
		promptPending = false;
		// pendingPage keeps the second page. Confirming screen 13 while it is set calls
		// showDialog again with the same header.
		int split = text.indexOf("###");
		if (split != -1) {
			pendingHeader = header;
			pendingPage = text.substring(split + "###".length());
			text = text.substring(0, split);
		}

		// The panel is built and stored in items[13] before the stack decides whether to show it
		// now or later.
		Entity panel = this.createPanel(13, null, text, true);
		this.screenTitles[13] = header;

		if (Game.isTutorial()) {
			panel.setSoftKey(14, 1);
		}

		items[13] = panel;
		// With screen 13 already on top, a waiting tutorial prompt closes it for later; otherwise
		// the panel is laid out again and elapsed 0 restarts its reveal.
		if (this.currentState() == 13) {
			if (awaitingPrompt) {
				promptPending = true;
				pop();
			} else {
				this.layoutCurrent();
				items[13].show();
				elapsed = 0;
			}
		} else if (!awaitingPrompt && (!Game.isOnCampaignMap() || BattleState.moveDelay <= 0)) {
			// Otherwise screen 13 is pushed unless a tutorial prompt waits or the campaign is
			// moving; then onStep pushes it later.
			push(13);
		} else {
			promptPending = true;
		}
	}

	/**
	 * Switches to the tutorial match in mode 4.
	 */
	private final void startTutorial(boolean save) {
		if (save) {
			// The running game is saved first, so returnToMenu can resume it after the tutorial.
			saveSnapshot(false);
		}

		if (this.isFlagSet(0) == 0) {
			this.setFlag(0);
			this.saveSettings();
		}

		// The tutorial uses preset rows 3 and 4, no special weapon and an empty 5 by 5 map.
		Game.gameMode = 4;
		Game.specialEnabled = false;
		Game.setUnitCounts(0, fleetPresets[midShapeIndex]);
		Game.setUnitCounts(1, fleetPresets[lastShapeIndex]);

		generateMap(5, 5, 0, -1);
		specialUnlocked = false;
		awaitingPrompt = false;
		promptPending = false;
		tutorialStep = -1;

		// On match screens the stack drops to screen 5 if it is there, then screen 4 replaces the
		// top; from lower screens 4 is pushed.
		if (this.currentState() >= 3) {
			if (this.containsState(5)) {
				this.popTo(5);
			}

			this.replaceTop(4);
		} else {
			push(4);
		}
	}

	/**
	 * Steps the tutorial on match events; each change in the step shows its text once.
	 */
	private final void advanceTutorial(int event) {
		if (Display2.isClosing())
			return;

		int type = event & ~0xffffff;
		int param = (event & 0xfff000) >> 12;
		int previousStep = tutorialStep;
		switch (type) {
		case 33554432:
			++tutorialStep;
			break;
		case 67108864:
			// A turn event advances at step 0, at step 1 with param 1, and at step 3 with param 1
			// once the special is unlocked.
			if (tutorialStep == 0 || tutorialStep == 1 && param == 1
					|| tutorialStep == 3 && param == 1 && specialUnlocked) {
				++tutorialStep;
			}
			break;
		case 268435456:
		case 301989888: {
			boolean changed = false;
			if (tutorialStep == 2 && Game.isCurrentHuman()) {
				++tutorialStep;
				changed = true;
			}

			// The first event of type 268435456 charges the special weapon to 60 once.
			if (!specialUnlocked && type == 268435456) {
				Game.specialEnabled = true;
				Game.specialCharge[0] = 60;
				specialUnlocked = true;
				changed = true;
			}
			break;
		}
		case 285212672:
			++tutorialStep;
			break;
		default:
			break;
		}

		if (tutorialStep != previousStep) {
			awaitingPrompt = true;
			if (tutorialStep < 6) {
				// Example: step 2 shows header localStrings[60] with text localStrings[61].
				int textIndex = 56 + (tutorialStep << 1);
				this.showDialog(GameScreen.localStrings[textIndex],
						GameScreen.localStrings[textIndex + 1]);
			} else {
				this.returnToMenu(true);
			}
		}
	}

	/**
	 * On a screen with a title bar the title goes into screenTitles, and an empty title is stored
	 * as null.
	 */
	public final void setPanelTitle(int screen, Entity panel, String title) {
		boolean hasTitle = title != null && title.length() > 0;
		if (screen >= 0 && hasTitleBar(screen)) {
			this.screenTitles[screen] = hasTitle ? title : null;
		} else if (hasTitle) {
			panel.setFlags(5);
			panel.addTitle(title, (Image) null, 0x3);
		}
	}

	/**
	 * Panel height plus one text line when the screen shows a title; 0 when the screen has no
	 * panel.
	 */
	public final int getPanelHeight() {
		int screen = currentState();
		int extra = 0;
		if (items[screen] == null) {
			return 0;
		}
		// The extra line is for the title drawn by drawState.
		if (hasTitleBar(screen) && this.screenTitles[screen] != null) {
			return items[screen].getHeight() + ScreenDraw.textFontHeight + extra;
		}
		return items[screen].getHeight() + extra;
	}

	public final int getVisibleHeight() {
		int height = this.getPanelHeight();
		if (elapsed < 512) {
			// elapsed counts in 512ths. Example: 256 shows half the height.
			height = height * elapsed / 512;
		}

		return height;
	}

	public static final boolean hasTitleBar(int screen) {
		// Always true, so the no-title branches in setPanelTitle and layoutPanel never run.
		return true;
	}

	/**
	 * Builds a panel without items; layout runs before the title is set.
	 */
	public final Entity createPanel(int screen, int panelType, String title, int rows,
			int firstKey, int secondKey) {
		Entity panel = new Entity();
		// Screen 9 uses 1 as the third style argument, others 0.
		if (screen == 9) {
			panel.setStyle(panelType, rows, 1);
		} else {
			panel.setStyle(panelType, rows, 0);
		}

		// Soft keys are set for values of -1 and up, so callers pass a value below -1 to leave a
		// key unset.
		if (firstKey >= -1) {
			panel.setSoftKey(firstKey, 0);
		}

		if (secondKey >= -1) {
			panel.setSoftKey(secondKey, 1);
		}

		panel.layout();
		this.setPanelTitle(screen, panel, title);
		this.setPanelFonts(panel, screen);
		return panel;
	}

	/**
	 * Builds a one-item text panel; confirmOnly puts key 1 at position 0, otherwise key 5 goes at
	 * position 1.
	 */
	public final Entity createPanel(int screen, String title, String text, boolean confirmOnly) {
		Entity panel = new Entity();
		// Help panels use 1 as the third style argument, others 0.
		if (showingHelp) {
			panel.setStyle(1, 1, 1);
		} else {
			panel.setStyle(1, 1, 0);
		}
		this.setPanelTitle(screen, panel, title);
		if (confirmOnly) {
			panel.setSoftKey(1, 0);
		} else {
			panel.setSoftKey(5, 1);
		}

		panel.addItem(0, 1, text, (Image[]) null, 0);
		this.setPanelFonts(panel, screen);
		return panel;
	}

	/**
	 * Builds the panel and list for the screen on top, not for a passed index, so that screen must
	 * be current.
	 */
	public final void initScreen(int listType, int listStyle, String title, int firstKey,
			int secondKey) {
		int screen = currentState();
		Entity panel = new Entity();
		panel.setStyle(1, 1, 0);
		this.setPanelTitle(screen, panel, title);
		panel.setSoftKey(firstKey, 0);
		panel.setSoftKey(secondKey, 1);
		items[screen] = panel;
		GameScreen.screenLists[screen] = Display2.createList(listType, listStyle);
		this.setPanelFonts(panel, screen);
	}

	/**
	 * Writes the line count into slot 13 of the current screen's list.
	 */
	public final void setListLines(int value) {
		int screen = currentState();
		GameScreen.screenLists[screen][13] = value;
	}

	/**
	 * Resets slot 5 of every list, for all 47 screen ids.
	 */
	private final void resetListClocks() {
		for (int i = 0; i < 47; ++i) {
			if (GameScreen.screenLists[i] != null) {
				GameScreen.screenLists[i][5] = 0;
			}
		}
	}

	/**
	 * Sizes the panel of the screen on top and restarts the title scroll and pulse states.
	 */
	private final void layoutCurrent() {
		int screen = currentState();
		Entity panel = items[screen];
		if (panel != null) {
			// Screens 13 and 26 take the full width; the min and max leave the height at half the
			// screen minus one line.
			if (screen != 26 && screen != 13) {
				if (GameScreen.screenLists[screen] != null) {
					int titleHeight = 0;
					if (hasTitleBar(screen) && this.screenTitles[screen] != null) {
						titleHeight += ScreenDraw.getFontHeight(2);
					}

					// Screens 23 and 27 stack the dialog above the list: the list gets the
					// remaining height up to its own length, but no less than slot 15 plus an
					// image height and 2.
					if (screen != 23 && screen != 27) {
						this.layoutPanel(panel, 0, 0);
					} else {
						// dialog must be set for these screens, as onEnter cases 23 and 27 do.
						int dialogHeight = dialog.measureHeight(panelWidth, panelMaxHeight);
						int listHeight = MathUtil.max(MathUtil.min(panelMaxHeight - dialogHeight - titleHeight, GameScreen.screenLists[screen][7]),
								GameScreen.screenLists[screen][15] + ScreenDraw.images[4].getHeight() + 2);
						dialog.setSize(panelWidth, dialogHeight);
						dialog.show();
						panel.setSize(panelWidth, listHeight);
						Display2.setListSize(GameScreen.screenLists[screen], panelWidth, listHeight);
						if (GameScreen.screenLists[screen][2] >= 0) {
							Display2.selectListRow(GameScreen.screenLists[screen],
									GameScreen.screenLists[screen][2]);
						}
					}
				} else {
					this.layoutPanel(panel, 0, 0);
				}
			} else {
				// Example: lastHeight 320 with a line height of 16 gives 144.
				int height = MathUtil.min((lastHeight >> 1) - GameCanvas.getLineHeight(), MathUtil.max((lastHeight >> 1) - GameCanvas.getLineHeight(), Display2.getMessageHeight()));
				this.layoutPanel(panel, lastWidth, height);
			}
		}

		// The title scroll uses the panel width minus 11 against the title's pixel width.
		if (this.screenTitles[screen] != null) {
			MathUtil.initState(GameScreen.titleBuffer, panel.getWidth() - 11, ScreenDraw.getStringWidth(this.screenTitles[screen], 2));
		}

		MathUtil.setIdle(GameScreen.pulseBuffer);
	}

	public final void layoutPanel(Entity panel, int width, int height) {
		if (panel != null) {
			int offset = 0;
			int titleHeight = 0;
			if (hasTitleBar(this.currentState()) && this.screenTitles[this.currentState()] != null) {
				titleHeight = ScreenDraw.getFontHeight(2);
			}

			// width 0 means the default position at panelWidth and panelMaxHeight. A title bar lifts the panel
			// 16 pixels.
			if (width == 0) {
				width = panelWidth;
				height = panelMaxHeight + offset;
			}

			if (hasTitleBar(this.currentState())) {
				height -= 16;
			}

			// With a dialog, the dialog is measured first and the panel gets the rest plus the
			// title height, but never less than its minimum height.
			if (dialog != null) {
				int dialogHeight = dialog.measureHeight(width, height);
				int panelHeight = panel.measureHeight(width, height - dialogHeight + titleHeight);
				dialog.setSize(width, dialogHeight);
				dialog.show();
				panel.setSize(width, MathUtil.max(panelHeight, panel.getMinHeight()));
			} else {
				panel.setSize(width, panel.measureHeight(width, height));
			}
		}
	}

	/**
	 * Masking the sign bit keeps the result in 0 to bound - 1; bound must be above 0.
	 */
	public static final int randomInt(int bound) {
		return ((random.nextInt() & Integer.MAX_VALUE) % bound);
	}

	/**
	 * Example: range 3 gives randomInt(7) - 3, one of -3 to 3.
	 */
	public static final int randomOffset(int range) {
		return range <= 0 ? 0 : randomInt(range << 1 | 1) - range;
	}

	/**
	 * True or false with equal odds.
	 */
	public static final boolean randomBool() {
		return randomInt(2) != 0;
	}

	/**
	 * Entries of -1 stay null in the result.
	 */
	public static final String[] lookupStrings(int[] ids) {
		String[] result = new String[ids.length];

		for (int i = 0; i < result.length; i++) {
			if (ids[i] != -1) {
				result[i] = GameCanvas.getString(ids[i]);
			}
		}

		return result;
	}

	public static final void setPendingSound(int state) {
		// The pending state only ever rises. For example, 7 followed by 8 ends at 8, while 8
		// followed by 7 stays 8. onStep applies it once at the end of an update and resets it
		// to -1.
		if (state > GameScreen.pendingSound) {
			GameScreen.pendingSound = state;
			pendingFlags |= 0x10;
		}
	}

	/**
	 * Clearing the redirect stops the next onEnter from reshaping the stack after the match ends.
	 */
	public void leaveMatch() {
		resumeRedirect = false;
		this.returnToMenu(true);
	}

	public void onPause() {
		// A snapshot is kept only while Game.matchRunning is set. Settings are always saved.
		if (Game.matchRunning) {
			Log.log("Saving game state!");
			this.saveSnapshot(false);
		}

		this.saveSettings();
		this.flushPersistence();
	}

	/**
	 * mapMusicPlaying is cleared first, so screen 16 always restarts its music here.
	 */
	public void onStart() {
		mapMusicPlaying = false;
		skipIntro = false;
		started = true;
		if (this.currentState() == 16) {
			if (!mapMusicPlaying) {
				GameCanvas.stopPlayer();
				GameCanvas.playSound(65541, -1);
				mapMusicPlaying = true;
			}
			primaryIcon = -1;
			secondaryIcon = 9;
		}

		markDirty();
		Display2.invalidate();
	}

	private final void flushPersistence() {
		// Slots 1 and 3 are remembered and shown again after persist(). saving is true only during
		// that call.
		int firstSlot = GameCanvas.getSlot(1);
		int thirdSlot = GameCanvas.getSlot(3);
		GameCanvas.clearSlots();
		saving = true;
		GameCanvas.repaintNow();
		persist();
		saving = false;
		if (firstSlot != -1) {
			GameCanvas.showSlot(firstSlot, 1);
		}

		if (thirdSlot != -1) {
			GameCanvas.showSlot(thirdSlot, 3);
		}
	}

}
