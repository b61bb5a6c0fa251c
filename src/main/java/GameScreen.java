import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class GameScreen extends w {

	public static final byte[] tierCodes = new byte[] { 7, 10, 12 };
	/**
	 * Each row is a five-slot stat array as passed to o.a(side, stats). Slot 0 stays 0 and slots 1
	 * to 4 hold the four values, as in the stats array built in updateNavigation.
	 */
	public static final int[][] shapeTable = { { 0, 1, 1, 1, 0 }, { 0, 1, 1, 1, 1 },
			{ 0, 2, 2, 1, 1 }, { 0, 1, 0, 0, 1 }, { 0, 0, 1, 0, 0 } };
	/**
	 * With five rows these are 3 and 4. They follow the table if rows are added.
	 */
	private final static int midShapeIndex = shapeTable.length - 2;
	private final static int lastShapeIndex = shapeTable.length - 1;

	/**
	 * Parallel to slotLevels, with nine slots each. Type 0 leaves pendingLevel at -1, and types 10
	 * and 128 also call o.d_4() in selectSlot.
	 */
	public static final int[] slotTypes = { 0, 22, 23, 57, 24, 5, 4, 10, 128 };
	/**
	 * Indexed by mapIndex, 0 to 21.
	 */
	private static final int[] mapIds = { 327697, 327698, 327699, 327700, 393216, 393217,
			393218, 393219, 393220, 393221, 393222, 393223, 393224, 393225, 393226,
			393227, 393228, 393229, 393230, 393231, 393232, 393233, };
	/**
	 * Indexed by an event kind (event & 0xf) or by f.v_2, so only 0 to 3 are valid. f.v_2 == 4 is
	 * handled before indexing.
	 */
	private static final int[][] textKeyRows = { { 299, 303, 311, 307 },
			{ 300, 304, 312, 308 }, { 301, 305, 313, 309 }, { 302, 306, 314, 310 }, };
	private static final int[] textKeys = { 258, 259, 260, 261, 262, 263, 264, 265,
			266, 267, 268, 269, 270, };
	/**
	 * Column 0 is a title key, column 1 the stage text and column 2 the follow-up text. The last
	 * row's -1 has no follow-up.
	 */
	public static final int[][] stageTextKeys = { { 121, 278, 285 }, { 121, 279, 286 },
			{ 121, 280, 287 }, { 121, 281, 288 }, { 121, 282, 289 }, { 121, 283, -1 }, };
	public static GameScreen instance;
	public static int[][][] mapTiles;
	public static int mapHeight;
	public static int mapWidth;
	public static int[][][][] mapLinks;
	public static int mapVariant;
	public static int panelX;
	public static int panelY;
	public static String[] localStrings;
	public static boolean toggleFlag;
	public static int repeatCount;
	public static int pendingFlags;
	public static int pendingState;
	public static int pendingLevel;
	public static int[][] screenSettings;
	public static final int[] slotLevels = { 6, 13, 13, 9, 12, 8, 7, 10, 11 };
	public static final int[] levelCodes = { -1, 9, 12, 8, 7 };
	private int nextMode;
	private String[] screenTitles;
	public static int[] titleBuffer;
	public static int[] pulseBuffer;
	public static int[] scoreBuffer;
	private int elapsedTicks;
	public boolean gameStarted;
	private boolean introShown;
	private boolean showHint;
	private boolean pendingExit2;
	private boolean screenChanged;
	private int savedFromScreen;
	private int savedToScreen;
	private String pendingHeader;
	private String pendingFooter;
	private int tutorialStep;
	private boolean tutorialSeen;
	private boolean awaitingPrompt;
	private boolean promptPending;
	private boolean messagePending;
	private boolean reminderPending;
	private String queuedMessage;
	private int queuedMessageKey;
	private int lowStatTicks;
	public boolean saving;
	private boolean pendingBack;
	public static boolean soundMuted;
	public static int mapIndex;
	public c leftKey;
	public c upKey;
	public c rightKey;
	public c downKey;
	public static boolean mapTipShown;
	public static boolean menuRefreshed;
	public static final int[] iconIds = { 71, 72, 73 };
	public static final int[] pairIds = { 25, 26 };
	public static int nextModeValue;
	/**
	 * Indexed by unit class 0 to 14.
	 */
	public static final int[] classNameKeys = { 291, 292, 293, 294, 295, 296, 297,
			290, 290, 290, 290, 290, 298, 290, 290, };
	public j dialog;
	public static boolean showingHelp;
	public static boolean skipIntro;

	public GameScreen(c rightKey, c leftKey, c upKey, c downKey) {
		super(3, 0x2c, 16 * 22 + 15, null, null, 0x15, rightKey, leftKey, upKey, downKey);
		// Settings are loaded before any fields are set. This works only because loadGame touches
		// just a_5 and f.
		loadGame();
		this.rightKey = rightKey;
		this.leftKey = leftKey;
		this.downKey = downKey;
		this.upKey = upKey;
		GameScreen.instance = this;
		// One entry per screen id, 0 to 46. clearScreenFlags and clearExtraSlots assume the same
		// count.
		GameScreen.screenSettings = new int[47][];
		GameScreen.pulseBuffer = g.a(2000, 1000, 66);
		GameScreen.scoreBuffer = g.a(2000, 1000, 66);
		this.screenTitles = new String[47];
		GameScreen.titleBuffer = g.a(2000, 1000, 66);
		GameScreen.pendingState = -1;
	}

	private final void showIntro() {
		registerCommands();
		if (f.alertLevel == 4 && !hasSaveData()) {
			o.d = 2;
			o.c_2 = true;
			returnToMenu(false);
		}
		introShown = true;
	}

	private final void registerCommands() {
		r.b_4(1004);
		r.putSlot(1004, 82, null, 2);
		r.b_4(1005);
		r.putSlot(1005, 83, null, 0);
		r.b_4(1006);
		r.putSlot(1006, 84, null, 0);
		r.b_4(1007);
		r.putSlot(1007, 85, null, 0);
	}

	public final int computeCount(boolean left) {
		return left ? 2 : 4;
	}

	public final void onItemChanged(boolean left, int index) {
		if (left) {
			if (index == 0 && !introShown) {
				showIntro();
			} else if (index == 1 && GameScreen.localStrings == null) {
				loadStrings();
			}
		} else {
			if (index == 0) {
			} else if (index == 1 && j_3 == null) {
				j_3 = lookupString(458782);
			}
		}
	}

	private final void loadStrings() {
		if (v._a1())
			return;
		if (GameScreen.localStrings == null) {
			GameScreen.localStrings = lookupStrings(lookupString(458779));
		}
	}

	public final void clearExtraSlots() {
		super.clearExtraSlots();
		if (screenTitles == null) {
			g.a(screenTitles);
		}
		if (GameScreen.screenSettings == null) {
			g.a((Object[]) GameScreen.screenSettings);
		}
		if (a_4 != null) {
			// Screens 0 to 2 keep their panels; the rest are dropped.
			for (int i = 3; i < 47; i++) {
				a_4[i] = null;
			}
		}
		r.stopPlayer();
		j_3 = null;
		v.C();
		o.f();
		p.c();
		d.c();
	}

	public final void clearCache() {
		super.clearCache();
		GameScreen.localStrings = null;
		introShown = false;
	}

	/**
	 * Rebuilds screen index. With left true, most cases only reset state and keep the existing
	 * panel.
	 */
	public final void handleKey(int index, boolean left) {
		if (pendingBack && index == 13) {
			pendingBack = false;
			checkStatus(true);
		}
		// Set after a resume, this redirects the first key. Indexes above 7 other than 27 go to
		// screen 6 if it has save data, else to 5.
		if (pendingExit2) {
			pendingExit2 = false;
			boolean handled = false;
			if (index > 7) {
				if (index != 27) {
					if (hasSaveData(6)) {
						onEnter(6);
					} else {
						onEnter(5);
					}
					handled = true;
				}
			}
			if (o.m()) {
				advanceDay(15);
				handled = true;
			}
			if (handled)
				return;
		}
		// Each screen starts with no dialog and cleared list flags.
		x_2 = -1;
		I = -1;
		A = true;
		j panel = null;
		dialog = null;
		clearScreenFlags();

		switch (index) {
		case 0:
			savedToScreen = -1;
			savedFromScreen = -1;
			v.c_2();
			break;
		case 1:
			if (!left) {
				dialog = null;
				panel = new j();
				panel.a(1, 1, 1);
				addMessage(index, panel, r.getString(19));
				panel.d(2, 0);
				panel.d(7, 1);
				int textKey = 78;
				if (a_5[5] == 2) {
					textKey = 79;
				}
				panel.a(0, 1, r.getString(textKey), (Image[]) null, 0);
			}
			break;
		case 4:
			mapTipShown = false;
			skipIntro = false;
			r.stopPlayer();
			if (!left) {
				if (o.d == 2) {
					f.alertLevel = 4;
				}
				toggleFlag = false;
				repeatCount = 0;
				onDestroy();
				if (!o.g_4()) {
					flushPersistence();
				}
				gameStarted = true;
				resetSession();
				v.n();
				o.k();
				startSession();
				v.s();
				v.j();
				elapsedTicks = 0;
				o(5);
				if (o.m()) {
					advanceDay(15);
				}
			}
			break;
		case 5:
			if (gameStarted) {
				I = 9;
			}
			break;
		case 6:
			x_2 = 1;
			I = 9;
			j_4 = true;
			// The message depends on flag (side * 2 + 1) of o.b_5 for the side o.h_2() returns.
			if (!left && o.f_3[o.h_2()] == 0) {
				String message;
				if (o.b_5[(o.h_2() << 1) + 1]) {
					message = localStrings[8];
				} else {
					message = localStrings[9];
				}
				v.a(message, 2000);
			}
			if (!o.a_6[o.h_2()] && !o.g_4()) {
				v.c_2();
				advanceDay(27);
			}
			break;
		case 7:
			dialog = null;
			if (!left) {
				panel = createPanel(7, 0, localStrings[21], 9, 0, 5);
				int firstSlot = -1;
				int slotCount = 0;
				// A slot is listed when o.c_2 allows its type and that type is not the one already
				// in o.h_2. Type 0 is always listed when allowed. A single entry is picked at
				// once.
				for (int slot = 0; slot < 9; slot++) {
					if (o.c_2(o.h_2(), slotTypes[slot])
							&& (o.h_2[o.h_2()] != slotTypes[slot] || slotTypes[slot] == 0)) {
						if (slotLevels[slot] != -1) {
							int icon = slotLevels[slot];
							Image[] images = { x.a_3[icon], x.a_3[icon], x.a_3[icon] };
							panel.a(slot, 0, localStrings[25 + slot], images, slot);
						} else {
							panel.a(slot, 0, localStrings[25 + slot], (Image[]) null, slot);
						}
						if (slotCount == 0) {
							firstSlot = slot;
						}
						slotCount++;
					}
				}
				if (slotCount == 1) {
					advanceTutorial();
					selectSlot(firstSlot);
				}
				v.a();
			}
			break;
		case 9:
			if (!left) {
				dialog = null;
				String title = localStrings[10];
				String text;
				if (o.d == 3) {
					setPendingState(8);
					if (o.b() == 0) {
						text = r.getString(109);
					} else {
						text = r.getString(110);
					}
				} else if (o.b() == 0) {
					title = r.getString(98);
					if (o.d == 2) {
						if (f.r != 0) {
							r.a(localStrings[11], new String[] { Integer.toString(f.r) });
						} else if (f.u != -1) {
							title = localStrings[44];
							r.a(localStrings[46], new String[] { Integer.toString(f.a_8) });
						}
						if (!o.b_5[3]) {
							text = r.getString(104);
						} else {
							text = r.getString(103);
						}
					} else if (!o.b_5[3]) {
						text = r.getString(104);
					} else {
						text = localStrings[12];
					}
					setPendingState(8);
				} else {
					title = r.getString(101);
					String lossText;
					if (!o.b_5[1]) {
						lossText = r.getString(106);
					} else {
						lossText = localStrings[13];
					}
					text = lossText;
					setPendingState(7);
				}
				panel = createPanel(index, 1, title, 1, 1, 1004);
				panel.a(0, 1, text, (Image[]) null, 0);
				if (o.h_4()) {
					v.a(true);
				}
			}
			break;
		case 10:
			if (!left) {
				dialog = null;
				panel = createPanel(index, 1, localStrings[84], 10, -1, 5);
				String[] args = new String[1];
				int row = 0;
				for (int side = 0; side < 2; side++) {
					if (o.d != 2 && o.d != 1) {
						panel.a(row++, 1, localStrings[14 + side], (Image[]) null, 0);
					} else {
						int unitClass = o.c(side);
						panel.a(row++, 1, localStrings[176 + unitClass], (Image[]) null, 0);
					}
					// Read here as five entries per side: entry 0 of the own side and entry 3 of
					// the other. Example: side 1 reads o.b_6[5] and o.b_6[3].
					int ownOffset = side * 5;
					int otherOffset = (1 - side) * 5;
					args[0] = Integer.toString(o.b_6[0 + ownOffset]);
					panel.a(row++, 1, r.a(localStrings[85], args), (Image[]) null, 0);
					args[0] = Integer.toString(o.b_6[3 + otherOffset]);
					String format = localStrings[87];
					if (!o.b_5[(side << 1) + 0]) {
						format = localStrings[88];
					}
					panel.a(row++, 1, r.a(format, args), (Image[]) null, 0);
					args[0] = new StringBuffer().append(o.a(side)).append("%").toString();
					panel.a(row++, 1, r.a(localStrings[86], args), (Image[]) null, 0);
				}
			}
			break;
		case 15:
			if (!left) {
				dialog = null;
				panel = new j();
				panel.a(1, 1, 3);
				addMessage(index, panel, r.getString(80));
				panel.d(1, 0);
				panel.a(0, 1, localStrings[14 + o.k], (Image[]) null, 0);
				setPendingState(1);
				skipIntro = false;
			}
			break;
		case 16:
			if (!left || !mapTipShown) {
				r.stopPlayer();
				r.playSound(65541, -1);
				mapTipShown = true;
			}
			x_2 = -1;
			I = 9;
			v.D();
			if (f.phase == 0) {
				f.j();
			}
			if (f.phase == 1 && f.i_2 == 1) {
				f.r();
			}
			if (f.phase == 2) {
				f.cursorPos[0] = 1;
				f.cursorPos[1] = 17;
				f.t();
				f.o();
				advanceDay(37);
			}
			if (f.phase == 3) {
				f.b();
			}
			if (!left) {
				v.b_3();
				v.f();
				if (f.alertLevel == 0) {
					f.h = -1;
				}
				v.a(false);
			}
			f.e(0);
			break;
		case 17:
			if (!left) {
				boolean noRetreat = false;
				byte column = f.cursorPos[0];
				byte row = f.cursorPos[1];
				boolean siteAvailable = f.f(column, row) != -1 && !f.a(column, row);
				String title;
				String format;
				if (f.alertLevel == 2) {
					noRetreat = true;
					title = localStrings[41];
					if (siteAvailable) {
						format = localStrings[43];
					} else {
						format = localStrings[42];
					}
				} else if (siteAvailable) {
					title = r.getString(142);
					format = r.getString(143);
				} else {
					title = localStrings[39];
					format = localStrings[40];
				}
				String text = r.a(format, new String[] { Integer.toString(o.d(0)),
						Integer.toString(o.d(1)) });
				dialog = new j();
				dialog.a(1, 1, 3);
				int unitClass = o.c(1);
				Image[] images = { x.a_3[v.L[unitClass]] };
				dialog.a(0, 1, text, images, 0);
				dialog.a();
				panel = new j();
				panel.a(0, 3, 3);
				addMessage(index, panel, title);
				panel.d(0, 0);
				panel.a(0, 0, r.getString(358), (Image[]) null, 0);
				panel.a(1, 0, r.getString(359), (Image[]) null, 1);
				if (!noRetreat) {
					panel.a(2, 0, r.getString(360), (Image[]) null, 2);
				}
				panel.a();
				v.a(true);
			}
			break;
		case 18:
			if (!left) {
				String title = null;
				String text;
				if (f.b_7()) {
					text = r.getString(271);
				} else {
					text = localStrings[53];
					title = localStrings[52];
				}
				dialog = null;
				panel = createPanel(index, title, text, true);
				if (f.b_7()) {
					setPendingState(8);
					break;
				}
				setPendingState(7);
			}
			break;
		case 19:
			dialog = null;
			if (f.v_2 != -1) {
				if (f.v_2 == 4) {
					openHomeScreen();
					break;
				}
				String text = new StringBuffer().append(r.getString(textKeyRows[f.v_2][3])).append("\\n\\n")
						.append(r.getString(textKeyRows[f.v_2][2])).toString();
				panel = createPanel(index, r.getString(textKeyRows[f.v_2][0]), text, true);
				break;
			}
			openHomeScreen();
			break;
		case 21:
			if (!left) {
				o(34);
			}
			break;
		case 23: {
			boolean upgradeBlocked = g.a(f.b) == 6;
			String title = localStrings[176 + f.a_5];
			int icon = v.L[f.a_5];
			Image[] images = { x.a_3[icon], x.a_3[icon], x.a_3[icon] };
			dialog = new j();
			dialog.a(1, 1, 3);
			dialog.a();
			dialog.a(0, 1, r.getString(classNameKeys[f.a_5]), images, 0);
			if (!left) {
				int confirmKey = -1;
				int backKey;
				if (!upgradeBlocked && f.o_2 != 9) {
					confirmKey = 1005;
					backKey = 5;
					f.b_7 = false;
				} else {
					backKey = 5;
					if (f.o_2 == 9) {
						f.b_7 = true;
					} else {
						f.b_7 = false;
					}
					f.o_2 |= 4;
				}
				initScreen(1, 6, title, confirmKey, backKey);
				if (!upgradeBlocked && !f.b_7) {
					screenSettings[index][4] = 19;
					v.e(screenSettings[index], 0);
				}
				int itemIndex = 0;
				int[] costIcons = { -1, 21, 26, 30, 35 };
				// Stats run 4 down to 1, with f.a[stat] entries each. The first f.b[stat] entries
				// get 0x100. Example: f.a[2] = 3 and f.b[2] = 1 give 0x102, 2, 2.
				for (int stat = 4; stat >= 1; stat--) {
					int remaining = f.b[stat];
					for (int level = 0; level < f.a[stat]; level++) {
						int item = stat;
						int current = remaining;
						remaining = current - 1;
						if (current > 0) {
							item |= 0x100;
						}
						v.a(screenSettings[index], itemIndex, item, g.e(costIcons[stat], x.b_3(1)));
						itemIndex++;
					}
				}
			}
			break;
		}
		case 27: {
			int unitClass = o.c(o.h_2());
			int[] counts = o.c_7[o.h_2()];
			o.a_6[o.h_2()] = true;
			boolean won = o.b_5[(o.h_2() << 1) + 1];
			String title;
			if (won) {
				title = localStrings[176 + unitClass];
			} else {
				title = localStrings[20];
			}
			Image[] images = { x.a_3[v.L[unitClass]] };
			dialog = new j();
			dialog.a(1, 1, 3);
			dialog.a();
			String text = o.d == 2 ? r.getString(classNameKeys[unitClass]) : null;
			dialog.a(0, 1, text, images, 0);
			initScreen(6, 6, title, 1, -1);
			int itemIndex = 0;
			int[] costIcons = { -1, 21, 26, 30, 35 };
			for (int stat = 4; stat >= 1; stat--) {
				for (int n = 0; n < counts[stat]; n++) {
					int icon = won ? costIcons[stat] : 38;
					v.a(screenSettings[index], itemIndex++, stat, icon);
				}
			}
			break;
		}
		case 28:
		case 29:
		case 30:
		case 31:
			dialog = null;
			if (!left) {
				panel = new j();
				panel.a(1, 2, 3);
				int variant = randomInt(3);
				panel.d(1, 0);
				String text = null;
				int unitClass;
				if (o.h_4()) {
					unitClass = f.A;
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
						// Example: class 3 uses localStrings[168].
						textIndex = 166 + (unitClass - 1);
					}
					text = localStrings[textIndex];
				} else if (menuRefreshed) {
					unitClass = o.c(1);
					if (unitClass > 0 && unitClass < 10 || unitClass == 11 || unitClass == 12) {
						int textIndex;
						// Class 10 has no entry, so 11 and 12 shift down one. Example: class 11
						// uses 98 and class 9 uses 97.
						if (unitClass > 10) {
							textIndex = 89 + (unitClass - 2);
						} else {
							textIndex = 89 + (unitClass - 1);
						}
						text = localStrings[textIndex];
					}
				} else if (o.h_2() == 0) {
					unitClass = o.c(o.e_4());
					if (unitClass > 0 && unitClass < 10 || unitClass == 11 || unitClass == 12) {
						// Example: class 11 gives classIndex 10 and localStrings[127 + variant]
						// below.
						int classIndex = unitClass > 10 ? unitClass - 1 : unitClass;
						text = localStrings[133 + (3 * classIndex - 3) + variant];
					}
				} else {
					unitClass = o.c(o.h_2());
					if (unitClass > 0 && unitClass < 10 || unitClass == 11 || unitClass == 12) {
						int classIndex = unitClass > 10 ? unitClass - 1 : unitClass;
						text = localStrings[100 + (3 * classIndex - 3) + variant];
					}
				}
				panel.a(0, 1, null, new Image[] { x.a_3[v.L[unitClass]], x.a_3[v.L[unitClass]],
						x.a_3[v.L[unitClass]] }, 0);
				panel.a(1, 1, text, (Image[]) null, 0);
			}
			break;
		case 32:
			dialog = null;
			if (!left) {
				String text = r.a(r.getString(352), new String[] { Integer.toString(f.E) });
				panel = new j();
				panel.a(1, 1, 3);
				addMessage(index, panel, r.getString(208));
				panel.d(1, 0);
				panel.a(0, 1, text, (Image[]) null, 0);
			}
			break;
		case 33: {
			int site = f.f(f.cursorPos[0], f.cursorPos[1]);
			byte size = f.e_4[site][2];
			int reward;
			// Size 2 earns 200, size 1 earns 100, and any other size 50.
			if (size == 2) {
				reward = 200;
			} else if (size == 1) {
				reward = 100;
			} else {
				reward = 50;
			}
			String rewardText = new StringBuffer().append(r.getString(351)).append(" ")
					.append(r.a(r.getString(139), new String[] { Integer.toString(reward) })).toString();
			String stateText;
			if (f.e_4[site][3] == 1) {
				stateText = r.getString(349);
			} else if (f.e_4[site][3] == 0) {
				stateText = r.getString(350);
			} else {
				stateText = r.getString(348);
			}
			dialog = new j();
			dialog.a(1, 3, 3);
			Image[] images = { x.a_3[69], x.a_3[69], x.a_3[69] };
			dialog.a(0, 1, null, images, 0);
			dialog.a(1, 1, stateText, (Image[]) null, 0);
			dialog.a(2, 1, rewardText, (Image[]) null, 0);
			dialog.a();
			if (!left) {
				String title = localStrings[191 + site];
				panel = new j();
				panel.a(0, 3, 3);
				addMessage(index, panel, title);
				panel.d(0, 0);
				panel.a(0, 0, r.getString(21), (Image[]) null, 0);
				panel.a(1, 0, r.getString(363), (Image[]) null, 1);
				panel.a(2, 0, r.getString(364), (Image[]) null, 2);
				panel.a();
			}
			break;
		}
		case 34:
			dialog = null;
			if (!left) {
				int site = f.f(f.cursorPos[0], f.cursorPos[1]);
				String title = localStrings[191 + site];
				byte size = f.e_4[site][2];
				int reward;
				if (size == 2) {
					reward = 200;
				} else if (size == 1) {
					reward = 100;
				} else {
					reward = 50;
				}
				String rewardText = new StringBuffer().append(r.getString(351)).append(" ")
						.append(r.a(r.getString(139), new String[] { Integer.toString(reward) })).toString();
				String stateText;
				if (f.e_4[site][3] == 1) {
					stateText = r.getString(349);
				} else if (f.e_4[site][3] == 0) {
					stateText = r.getString(350);
				} else {
					stateText = r.getString(348);
				}
				panel = new j();
				panel.a(1, 3, 3);
				addMessage(index, panel, title);
				panel.d(5, 1);
				panel.a(0, 1, null, new Image[] { x.a_3[69] }, 0);
				panel.a(1, 1, stateText, (Image[]) null, 0);
				panel.a(2, 1, rewardText, (Image[]) null, 0);
			}
			break;
		case 35:
			dialog = null;
			if (!left) {
				mapTipShown = false;
				r.stopPlayer();
				int[] result = f.a_11();
				String prefix = "";
				String title;
				String text;
				if (result[0] > -1) {
					title = r.getString(98);
					if (o.d == 2) {
						if (f.r != 0) {
							prefix = new StringBuffer().append(prefix)
									.append(r.a(localStrings[11], new String[] { Integer.toString(f.r) }))
									.append("\\n").toString();
						} else if (f.u != -1) {
							title = localStrings[44];
							prefix = new StringBuffer().append(prefix)
									.append(r.a(localStrings[46], new String[] { Integer.toString(f.a_8) }))
									.append("\\n").toString();
						}
						if (o.b_5[1]) {
							text = new StringBuffer().append(prefix)
									.append(r.a(r.getString(352), new String[] { Integer.toString(result[0]) }))
									.toString();
						} else {
							text = new StringBuffer().append(prefix)
									.append(r.a(r.getString(107), new String[] { Integer.toString(result[0]) }))
									.toString();
						}
					} else if (!o.b_5[3]) {
						text = r.getString(104);
					} else {
						text = localStrings[12];
					}
					setPendingState(8);
				} else {
					title = r.getString(101);
					if (!o.b_5[1]) {
						String base = r.getString(106);
						text = new StringBuffer().append(base).append("\\n")
								.append(r.a(r.getString(353), new String[] { Integer.toString(f.r) })).toString();
					} else {
						String base = localStrings[13];
						if (o.b_5[3]) {
							text = new StringBuffer().append(base).append("\\n")
									.append(r.a(r.getString(353), new String[] { Integer.toString(result[1]) }))
									.toString();
						} else {
							text = new StringBuffer().append(base).append("\\n")
									.append(r.a(r.getString(108), new String[] { Integer.toString(result[1]) }))
									.toString();
						}
					}
					setPendingState(7);
				}
				panel = new j();
				panel.a(1, 1, 3);
				addMessage(index, panel, title);
				panel.d(1, 0);
				panel.a(0, 1, text, (Image[]) null, 0);
			}
			break;
		case 36:
			dialog = null;
			if (!left) {
				int stage = f.D - 1;
				String text = "";
				if (stage == 0) {
					text = r.getString(284);
				} else {
					// Follow-ups run newest stage first. Example: f.D = 3 appends rows 1 and then
					// 0. The separator is a literal backslash and n pair, not a newline character.
					for (int i = stage; i > 0; i--) {
						text = new StringBuffer().append(text).append(r.getString(stageTextKeys[i - 1][2])).toString();
						if (i > 1) {
							text = new StringBuffer().append(text).append("\\n\\n").toString();
						}
					}
				}
				panel = new j();
				panel.a(1, 1, 3);
				addMessage(index, panel, r.getString(354));
				panel.d(5, 1);
				panel.a(0, 1, text, (Image[]) null, 0);
			}
			break;
		case 37:
			dialog = null;
			if (!left) {
				// f.a_9() must be 1 to 6 here; case 46 needs 2 to 7.
				int stage = f.a_9() - 1;
				String title = r.getString(stageTextKeys[stage][0]);
				String text = r.getString(stageTextKeys[stage][1]);
				panel = new j();
				panel.a(1, 1, 3);
				addMessage(index, panel, title);
				panel.d(1, 0);
				panel.a(0, 1, text, (Image[]) null, 0);
			}
			break;
		case 38: {
			String title = r.getString(119);
			String text = r.getString(stageTextKeys[f.D - 1][1]);
			dialog = new j();
			dialog.a(1, 1, 3);
			dialog.a(0, 1, text, (Image[]) null, 0);
			dialog.a();
			if (!left) {
				panel = new j();
				panel.a(0, 2, 3);
				addMessage(index, panel, title);
				panel.d(0, 0);
				panel.d(5, 1);
				panel.a(0, 0, r.getString(354), (Image[]) null, 0);
				panel.a(1, 0, r.getString(356), (Image[]) null, 1);
				panel.a();
			}
			break;
		}
		case 40:
			dialog = null;
			if (!left) {
				int confirmKey = -1;
				initScreen(12, 0, f.y == 0 ? r.getString(355) : "", confirmKey, 5);
				// i_2 >> 5 divides a non-negative i_2 by 32.
				setScreenSlot(i_2 >> 5);
			}
			break;
		case 41:
			if (!left) {
				panel = new j();
				panel.a(1, 2, 3);
				panel.d(1, 0);
				String text = null;
				int page = f.G;
				int unitClass = -1;
				if (page == 0) {
					text = r.getString(textKeys[3 + f.k]);
					if (f.k != 1) {
						unitClass = 6;
					}
				} else if (page == 1) {
					text = r.getString(textKeys[8 + f.k]);
					if (f.k == 1) {
						unitClass = 1;
					} else if (f.k == 2) {
						unitClass = 2;
					} else if (f.k > 2) {
						unitClass = 6;
					}
				}
				if (unitClass > -1) {
					panel.a(0, 1, null, new Image[] { x.a_3[v.L[unitClass]] }, 0);
				} else if (unitClass > -1) {
					panel.a(0, 1, new StringBuffer().append(localStrings[176 + unitClass]).append(":\\n").toString(),
							(Image[]) null, 0);
				}
				panel.a(1, 1, text, (Image[]) null, 0);
			}
			break;
		case 42:
			dialog = null;
			if (!left) {
				onDestroy();
				k();
				String text = new StringBuffer().append(r.getString(-2)).append(" ")
						.append(r.a(r.getString(139), new String[] { Integer.toString(f.b_8()) })).toString();
				String title = r.a(localStrings[4], new String[] { Integer.toString(f.B) });
				panel = new j();
				panel.a(1, 1, 3);
				addMessage(index, panel, title);
				panel.d(1, 0);
				panel.a(0, 1, text, (Image[]) null, 0);
			}
			break;
		case 43:
			d.b(new int[] { 2000, 1000, 500, 200 });
			break;
		case 44:
			if (!left) {
				byte column = f.cursorPos[0];
				byte row = f.cursorPos[1];
				int event = f.b_4(column, row, 32);
				String title;
				String text;
				if (f.D == 6 && column == 8 && row == 12) {
					title = r.getString(361);
					text = r.getString(362);
				} else {
					// kind must be 0 to 3 to index textKeyRows.
					int kind = event & 0xf;
					title = r.getString(textKeyRows[kind][0]);
					text = r.getString(textKeyRows[kind][1]);
				}
				int confirmKey = 2;
				int backKey = 7;
				dialog = null;
				panel = createPanel(index, 1, title, 1, confirmKey, backKey);
				panel.a(0, 1, text, (Image[]) null, 0);
				v.b(text, -1);
			}
			break;
		case 45:
			dialog = null;
			if (!left) {
				String title;
				if (hasSaveData(43)) {
					title = r.getString(364);
				} else {
					title = localStrings[54];
				}
				String text = localStrings[55];
				panel = new j();
				panel.a(1, 1, 3);
				addMessage(index, panel, title);
				panel.d(5, 1);
				panel.a(0, 1, text, (Image[]) null, 0);
			}
			break;
		case 46:
			dialog = null;
			if (!left) {
				int stage = f.a_9() - 2;
				String title = r.getString(120);
				String text = r.getString(stageTextKeys[stage][2]);
				panel = new j();
				panel.a(1, 1, 3);
				panel.d(1, 0);
				// An empty follow-up shows the title as the body with no header.
				if (text != null && !text.equals("")) {
					addMessage(index, panel, title);
					panel.a(0, 1, text, (Image[]) null, 0);
					break;
				}
				panel.a(0, 1, title, (Image[]) null, 0);
			}
			break;
		default:
			break;
		}

		// Only a rebuilt panel replaces a_4[index]. With left true the old panel stays.
		if (panel != null) {
			a_4[index] = panel;
			addSoftKeys(panel, index);
		}
		if (dialog != null)
			dialog.b(x.a[2], x.a[0], x.a[1]);
		layoutCurrent();
		e.a().g();
	}

	private void addSoftKeys(j dialog, int index) {
		// hasTitleBar is always true. Screens listed in the empty branches get no extra call.
		if (hasTitleBar(index)) {
			if (index == 37 || index == 46 || index == 42) {
			} else if (index == 32 || index == 9 || index == 18) {
			} else {
				if (index == 35 || index == 45 || index == 31) {
				} else if (index == 1 || index == 15 || (index == 24 && showingHelp)) {
				} else if (index == 40) {
				} else {
					dialog.b(x.a[2], x.a[0], x.a[1]);
				}
			}
		}
	}

	public final void onTransitionAt(int id, int body, int subId) {
		boolean pressed = body == 0;
		boolean repeated = body == 2;
		boolean command = body == 3;
		int code = r.b(subId);
		// Code 53 on press counts as confirm, as do commands 0, 1, 2 and 4.
		boolean confirm = pressed && code == 53 || command
				&& (subId == 1 || subId == 0 || subId == 4 || subId == 2);
		int dx = a(code);
		int dy = e(code);
		boolean firePressed = r.b(subId) == 53;

		if (command) {
			if (subId == 9) {
				r.stopPlayer();
				return;
			}
			// Commands 13 and 5 act as back. Screen 0 also saves settings first.
			if (subId == 13 || subId == 5) {
				if (id == 23) {
					undoPlacement();
				} else if (id == 38) {
					advanceTutorial();
				} else if (id != 43) {
					if (id == 0) {
						onDestroy();
						flushPersistence();
					}
					advanceTutorial();
				}
				return;
			}
		}

		if (h) {
			if (pressed && code == 48) {
				if (o.h_4()) {
					f.d(1000);
				} else if (o.c_2) {
					if (o.g_3() == 1) {
						toggleFlag = !toggleFlag;
						if (toggleFlag && o.d_3) {
							o.j_3[o.k] = 60;
						}
					}
					// Five presses of code 48 in a row while o.j is above 0 set entry 4 of each
					// o.a_8 row to 96. Any other code restarts the count.
					if (o.j > 0 && ++repeatCount == 5) {
						for (int i = 0; i < o.f_3[o.e_4()]; i++) {
							o.a_8[o.e_4()][i][4] = 96;
						}
					}
				}
			} else if (code != 48) {
				repeatCount = 0;
			}
		}

		switch (b_4()) {
		case 1:
			if (confirm) {
				System.out.println(" key code " + " with ok action " + " key ");
				// o.d is kept across loadSnapshot, onDestroy and k.
				int mode = o.d;
				if (loadSnapshot(false)) {
					o.c_2 = true;
					returnToMenu(false);
				}
				b(null);
				a_5[5] = -1;
				onDestroy();
				k();
				o.d = mode;
				o(nextMode);
				return;
			}
			if (command && subId == 7) {
				advanceTutorial();
				return;
			}
			// falls through to the battle input handling
		case 5:
			// Input applies only when o.h_2() equals o.k and o.a_4 is false. In a tutorial, the
			// prompt must also not be awaited.
			if ((!o.g_4() || !awaitingPrompt) && (pressed || repeated) && o.j_3()
					&& o.h_2() == o.k && !o.a_4) {
				if (dx == 0 && dy == 0) {
					if (code == 49) {
						o.l();
					} else if (confirm) {
						handleKey(id, true, dx, dy);
					} else if (code == 42) {
						queueMessage2();
					}
				} else {
					handleKey(id, false, dx, dy);
				}
				if (o.h_2[o.h_2()] == -1)
					selectSlot(0);
			}
			break;
		case 6:
			if (o.h_2() == o.k) {
				if (confirm) {
					handleKey(id, true, dx, dy);
					break;
				}
				if (pressed | repeated) {
					if (dx == 0 && dy == 0) {
						if (code == 49) {
							o.l();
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
			if (command && subId == 1004) {
				advanceDay(10);
			}
			break;
		case 10:
			if (!confirm && (!command || subId != 5)) {
				break;
			}
			advanceTutorial();
			break;
		case 13:
			dialog = null;
			if (confirm && pendingFooter != null) {
				showDialog(pendingHeader, pendingFooter);
				break;
			}
			if (!confirm && (!command || subId != 14)) {
				break;
			}
			setFlag(queuedMessageKey);
			onDestroy();
			if (o.g_4() && subId == 14) {
				returnToMenu(true);
				break;
			}
			advanceTutorial();
			break;
		case 14:
			if (!confirm && (!command || subId != 2)) {
				if (command && subId == 7) {
					advanceTutorial();
				}
				break;
			}
			advanceTutorial();
			returnToMenu(true);
			break;
		case 15:
			if (confirm) {
				r.stopPlayer();
				advanceTutorial();
				if (o.j == 0) {
					String tk = o.b_5[(o.h_2() << 1) + 1] ? GameScreen.localStrings[8]
							: GameScreen.localStrings[9];
					v.a(tk, 2000);
					break;
				}
				v.B();
			}
			break;
		case 16:
			if (f.alertLevel == 0 && f.phase == 3 && f.activeSide == 0) {
				if (v.t_2 > v.b_8) {
					g.b(GameScreen.scoreBuffer, v.b_8, v.t_2);
				}
				if (confirm) {
					handleKey(id, confirm, dx, dy);
					break;
				}
				if (!pressed && !repeated) {
					if (command && subId == 1006) {
						if (f.z > -1 && f.j > -1 && (f.b_3[f.z][f.j][9] & 1) != 0) {
							enterStage();
						}
						break;
					}
					if (command && subId == 1007) {
						boolean occupied = f.c(0, f.cursorPos[0], f.cursorPos[1]) != -1;
						if (occupied) {
							advanceDay(33);
							break;
						}
						advanceDay(34);
					}
					break;
				}
				if (code == 49) {
					f.m();
					break;
				}
				if (code == 55) {
					f.f();
					break;
				}
				if (code == 42) {
					advanceDay(38);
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
				f.phase = 0;
				onEnter(0);
			}
			break;
		case 19:
			if (confirm) {
				onEnter(16);
			}
			break;
		case 23: {
			if ((f.o_2 & 4) != 0) {
				if (confirm) {
					undoPlacement();
				}
				break;
			}
			if (!confirm && (!command || subId != 1005)) {
				break;
			}
			// Entries with 0x100 set are already bought and are ignored.
			int item = v.a_9(GameScreen.screenSettings[id]);
			if ((item & 0x100) == 0) {
				tryUpgrade(item);
			}
			break;
		}
		case 24:
			dialog = null;
			if (confirm) {
				if (f.phase == 1) {
					if (f.i_2 < 3) {
						f.i_2++;
					} else {
						f.phase = 2;
					}
				}
				if (f.phase == 3 && f.j_3) {
					if (f.a_9() < 6) {
						f.j_3 = false;
						f.i();
						f.c_7 = false;
						o(46);
						break;
					}
					f.j_3 = false;
					f.d_5 = true;
					break;
				}
				advanceTutorial();
			}
			break;
		case 27:
			if (confirm) {
				advanceTutorial();
				String tk = o.b_5[(o.h_2() << 1) + 1] ? GameScreen.localStrings[8]
						: GameScreen.localStrings[9];
				v.a(tk, 2000);
			}
			break;
		case 29:
		case 31:
			if (confirm) {
				f.i_3 = false;
				if (o.h_4()) {
					openHomeScreen();
					break;
				}
				advanceTutorial();
			}
			break;
		case 32:
			if (confirm) {
				f.h_2 = false;
				f.E = 0;
				advanceTutorial();
			}
			break;
		case 34:
			if (!confirm && (!command || subId != 1)) {
				break;
			}
			advanceTutorial();
			break;
		case 35:
			if (!confirm && (!command || subId != 1)) {
				break;
			}
			openHomeScreen();
			break;
		case 36:
			if (pressed && code == 42 || confirm || command && subId == 5) {
				advanceTutorial();
			}
			break;
		case 37:
			if (!confirm && (!command || subId != 1)) {
				break;
			}
			f.phase = 3;
			advanceTutorial();
			break;
		case 40:
			if (!confirm && (!command || subId != 5)) {
				break;
			}
			advanceTutorial();
			break;
		case 41:
			if (!confirm && (!command || subId != 1)) {
				break;
			}
			// Page 0 ends after k reaches 2 and page 1 after k reaches 4. The next page then shows
			// on screen 24.
			if (f.G == 0 && f.k == 2 || f.G == 1 && f.k == 4) {
				f.G++;
				String text = r.getString(textKeys[5 + f.G]);
				a_4[24] = createPanel(24, null, text, true);
				o(24);
				break;
			}
			f.k++;
			o(41);
			break;
		case 42:
			if (confirm) {
				advanceTutorial();
			}
			break;
		case 44:
			if (command && subId == 2 || confirm) {
				if (h) {
					o(35);
					break;
				}
				f.b_5++;
				o(4);
				break;
			}
			if (command && subId == 7) {
				f.alertLevel = 0;
				f.k();
				onEnter(16);
			}
			break;
		case 45:
			if (confirm) {
				advanceTutorial();
			}
			break;
		case 46:
			if (!confirm && (!command || subId != 1)) {
				break;
			}
			o(37);
			break;
		default:
			break;
		}

		// The panel and list for id see every event after the screen logic above.
		j current = a_4[id];
		if (current != null)
			current.a(subId, body);
		if (GameScreen.screenSettings[id] != null)
			v.a(GameScreen.screenSettings[id], subId, body);
	}

	private final void handleKey(int id, boolean left, int dx, int dy) {
		if (v._a1()) {
			return;
		}

		switch (id) {
		case 5:
			if (left) {
				GameScreen.soundMuted = false;
				v.d_5 = false;
				if (!o.a() && !v.b()) {
					o.d_4();
				}
				break;
			}
			o.d(dx, dy);
			break;
		case 6:
			if (left) {
				v.d_5 = false;
				if (o.k_2()) {
					advanceTutorial();
				}
				break;
			}
			o.d(dx, dy);
			break;
		case 16:
			if (f.m_4 == 0 && f.q == 0) {
				if (left) {
					if (f.h != -1) {
						f.h = -1;
						f.b();
						break;
					}
					int unit = f.c(0, f.cursorPos[0], f.cursorPos[1]);
					if (unit > -1) {
						// The unit is selected only if its entry 7 is above 0.
						f.h = f.c_4[0][unit][7] > 0 ? unit : -1;
					} else {
						f.h = -1;
					}
					f.t();
					f.b();
					if (f.h == -1) {
						if (f.b_4(f.cursorPos[0], f.cursorPos[1], 32) != -1
								&& f.a_6[f.cursorPos[1]][f.cursorPos[0]][0] != 15) {
							int textIndex = 49;
							showHint = true;
							showingHelp = true;
							a_4[24] = createPanel(24, localStrings[textIndex], localStrings[textIndex + 1], showHint);
							advanceDay(24);
						}
						if (f.f(f.cursorPos[0], f.cursorPos[1]) > 0) {
							advanceDay(21);
						}
					}
					break;
				}
				if (f.activeSide == 0 && f.H > 0 && f.e(dx, dy) && f.h != -1) {
					// Only the first message still allowed here gets queued, because queueMessage
					// ignores calls while one waits. The order 14, 11, 12, 10, 15, 16 therefore
					// sets priority.
					if (f.a_12(14)) {
						queueMessage(14);
					}
					if (f.a_12(11)) {
						queueMessage(11);
					}
					if (f.a_12(12)) {
						queueMessage(12);
					}
					if (f.a_12(10)) {
						queueMessage(10);
					}
					if (f.a_12(15)) {
						queueMessage(15);
					}
					if (f.a_12(16)) {
						queueMessage(16);
					}
					if (f.b_4(f.cursorPos[0], f.cursorPos[1], 32) != -1) {
						f.alertLevel = 1;
						break;
					}
					if (f.alertLevel != 1 && f.H > 0 && f.c_4[0][f.h][7] <= 0) {
						f.a_7 = true;
					}
				}
			}
			break;
		default:
			break;
		}
	}

	private final void queueMessage2() {
		if (!v.b() && !v.a_5(true)) {
			String text = null;
			if (!o.d_3) {
				text = localStrings[22];
			} else if (o.f_4()) {
				advanceDay(7);
			} else {
				text = GameScreen.localStrings[23];
			}

			if (text != null) {
				showingHelp = true;
				showHint = true;
				a_4[24] = createPanel(24, null, text, showHint);
				advanceDay(24);
			}
		}
	}

	public final void onItemEvent(int id, int code, int index) {
		if (v._a1()) {
			return;
		}
		j panel = a_4[id];
		if (panel != null) {
			int[] selection = panel.a(index);
			// selection[0] == 1 marks a chosen item, and selection[1] holds its value.
			if (selection != null && selection[0] == 1) {
				int choice = selection[1];
				switch (b_4()) {
				case 7:
					if (choice == -1) {
						break;
					}
					advanceTutorial();
					selectSlot(choice);
					break;
				case 17:
				case 28:
				case 30:
					switch (choice) {
					case 0:
						f.b_5++;
						o(4);
						break;
					case 1:
						o(35);
						break;
					case 2:
						f.alertLevel = 0;
						f.k();
						onEnter(16);
						break;
					default:
						break;
					}
					break;
				case 33:
					switch (choice) {
					case 0:
						f.g_2 = false;
						advanceTutorial();
						break;
					case 1:
						enterStage();
						break;
					case 2:
						advanceDay(43);
						break;
					default:
						break;
					}
					break;
				case 38:
					switch (choice) {
					case 0:
						advanceDay(36);
						break;
					case 1:
						advanceDay(40);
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
			if (d.a_3(index) == 1) {
				advanceTutorial();
			}
		} else if (id == 16 && f.phase >= 3) {
			if (f.activeSide == 0) {
				if (f.l > 0) {
					if (x_2 != 1007) {
						x_2 = 1007;
						C();
					}
				} else if (f.j != -1 && (f.b_3[f.z][f.j][9] & 1) != 0) {
					if (x_2 != 1006) {
						x_2 = 1006;
						C();
					}
				} else if (x_2 != -1) {
					x_2 = -1;
					C();
				}
			} else if (x_2 != -1) {
				x_2 = -1;
				C();
			}
		} else if (id == 0) {
			// -1 means resume the stored snapshot. Otherwise a stored save opens screen 1, mode 2
			// opens screen 16, and any other mode starts a match from the choices in a_5.
			if (nextModeValue == -1) {
				pendingBack = true;
				resumeScreen(true);
				pendingExit2 = true;
				restoreSavedScreen();
				return;
			}
			if (super.hasSaveData()) {
				o(1);
			} else if (nextModeValue == 2) {
				o.d = nextModeValue;
				o(16);
			} else {
				o.d = nextModeValue;
				int shape;
				if (o.d == 3) {
					shape = a_5[2];
					int humanControl = a_5[3];
					// The loop redraws until second differs from first, so the two sides get
					// distinct values from 1 to 5.
					int first = 1 + randomInt(5);
					int second;
					for (second = first; second == first; second = 1 + randomInt(5)) {
					}
					o.a(0, first);
					o.a(1, second);
					o.d_3 = humanControl == 1;
				} else {
					shape = a_5[0];
					int humanControl = a_5[1];
					o.a(0, 0);
					o.a(1, 1 + randomInt(5));
					o.d_3 = humanControl == 1;
				}
				// The shape row is given to both sides, and it also picks the map: shape 0 uses
				// 11, shape 2 uses 12, and others use 10.
				int[] stats = shapeTable[shape];
				o.a(0, stats);
				o.a(1, stats);
				if (shape == 0) {
					mapIndex = 11;
				} else if (shape == 2) {
					mapIndex = 12;
				} else {
					mapIndex = 10;
				}
				loadMapWithVariant(mapIndex, -1);
				p.i = shape;
				o(4);
			}
		}

		// Per-update work for screens 3 and up, except 14. index is added to the elapsed counters.
		if (id >= 3 && id != 14) {
			boolean redraw = true;
			boolean runQueue = true;
			if (y.a()) {
				redraw = true;
			}
			if (redraw) {
				v.b();
				v.w += index;
				v.G();
			}
			v.s();
			if (redraw) {
				v.d();
			}
			if (id == 5) {
				elapsedTicks += index;
			}

			if (f.phase == 1 && id != 24 && f.m_4 == 0) {
				if (f.x <= 17) {
					f.r();
				} else {
					showHint = true;
					String message = r.getString(textKeys[f.i_2 - 1]);
					showingHelp = false;
					a_4[24] = createPanel(24, null, message, showHint);
					advanceDay(24);
				}
			}

			if (o.h_4()) {
				if (id == 16 && f.m_4 != 0) {
					f.b(index);
				}
				if (id == 16 && f.q != 0) {
					f.a_10(index);
				}
				f.g_3++;
				// Keeps f.g_3 in 0 to 50.
				if (f.g_3 > 50) {
					f.g_3 = 0;
				}
				if (id == 16) {
					if (f.m_4 == 0 && promptPending) {
						promptPending = false;
						advanceDay(13);
					}
					if (f.h_2) {
						if (f.activeSide == 0) {
							if (f.m_4 == 0 && f.q == 0)
								advanceDay(32);
						} else {
							advanceDay(32);
						}
					}
					updateNavigation();
					if (f.g_2 && f.m_4 == 0) {
						advanceDay(33);
						f.g_2 = false;
					}
					if (f.a_7 && f.m_4 == 0) {
						f.s();
					}
					if (f.phase == 3) {
						queueMessage(9);
						queueMessage(1);
					}
				}
			} else if (awaitingPrompt) {
				if (!v.b() && !v.a_5(true)) {
					awaitingPrompt = false;
					if (promptPending) {
						promptPending = false;
						advanceDay(13);
					}
				}
			} else if (messagePending) {
				if (!v.b() && !v.a_5(true)) {
					messagePending = false;
					if (reminderPending) {
						reminderPending = false;
						advanceDay(31);
					}
				}
			} else if (runQueue) {
				processQueuedActions();
			}

			if (GameScreen.screenSettings[id] != null)
				v.d(GameScreen.screenSettings[id], index);

			if (queuedMessage != null) {
				String prompt = null;
				// Text before the first "###" becomes the dialog header. showDialog then splits
				// the rest at a second "###" into a page shown now and a follow-up shown on
				// confirm. Example: "A###B###C" gives header A, page B and follow-up C.
				int split = queuedMessage.indexOf("###");
				if (split != -1) {
					prompt = queuedMessage.substring(0, split);
					queuedMessage = queuedMessage.substring(split + "###".length());
				}

				showDialog(prompt, queuedMessage);

				queuedMessage = null;
			}
		}

		g.c(GameScreen.titleBuffer, index);
		g.c(GameScreen.pulseBuffer, index);
		g.c(GameScreen.scoreBuffer, index);
		// The state is consumed even when j_3 is null; in that case k is not called.
		if (GameScreen.pendingState != -1 && (GameScreen.pendingFlags & 0x10) != 0) {
			if (j_3 != null) {
				k(GameScreen.pendingState);
			}
			GameScreen.pendingState = -1;
			GameScreen.pendingFlags &= ~0x10;
		}
	}

	private final void updateNavigation() {
		if (f.m_4 != 0)
			return;
		if (f.phase == 2 && b_4() == 16) {
			advanceDay(37);
		} else if (f.alertLevel != 2 && f.alertLevel != 1 || b_4() == 17) {
			if (f.phase == 3) {
				if (!f.a_8() && !f.b_7()) {
					if (f.j_3) {
						advanceDay(41);
					} else if (f.c_7) {
						int stage = f.a_9();
						if (stage != 3 && stage != 5 && stage != 6) {
							if (!f.i_3) {
								f.i();
								f.c_7 = false;
								advanceDay(46);
							}
						} else {
							f.j_3 = true;
						}
					} else if (f.a_9() == 4 && f.y == 5) {
						f.i();
						f.c_7 = false;
						advanceDay(46);
					} else if (f.H <= 0 && b_4() != 17) {
						advanceTutorialDay();
					} else if (f.activeSide == 1 && f.H > 0) {
						f.d();
					}
				} else {
					o(18);
				}
				if ((f.b_5 > 0 || f.p > 0) && f.activeSide == 0 && f.H > 0) {
					queueMessage(4);
					if (f.b_5 + f.p > 1) {
						queueMessage(5);
					}
				}
			}
		} else {
			byte column = f.cursorPos[0];
			byte row = f.cursorPos[1];
			f.d_6[0] = column;
			f.d_6[1] = row;
			int terrain = 7;
			byte enemyClass = -1;
			int event = f.b_4(column, row, 32);
			if (f.f(column, row) != -1 && !f.a(column, row)) {
				int variant;
				// Variant 1 (layer 1 only) is used when f.c(0, column, row) finds something on
				// this cell. Otherwise variant 0 is used.
				if (f.c(0, column, row) != -1) {
					variant = 1;
				} else {
					variant = 0;
				}
				terrain = 6;
				mapIndex = 0;
				switch (f.f(column, row)) {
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
			} else if (event != -1 && !f.a(column, row)) {
				terrain = event & 0xf;
				if (terrain == 1) {
					mapIndex = 21;
				} else if (terrain == 4) {
					mapIndex = 12;
				} else {
					// mapIndex becomes 6 to 9.
					mapIndex = 6;
					mapIndex += randomInt(4);
				}
				loadMapWithVariant(mapIndex, -1);
			} else {
				if (v.b_3[row][column] > 0) {
					mapIndex = 6;
					mapIndex += randomInt(4);
				} else {
					mapIndex = 10;
				}
				loadMapWithVariant(mapIndex, -1);
			}

			int[] stats = new int[5];
			for (int side = 0; side < 2; side++) {
				int unit = f.c(side, column, row);
				if (unit == -1) {
					// An empty side takes its four stats from the terrain row f.a_4[terrain]; slot
					// 0 of stats stays 0.
					stats[1] = f.a_4[terrain][0];
					stats[2] = f.a_4[terrain][1];
					stats[3] = f.a_4[terrain][2];
					stats[4] = f.a_4[terrain][3];
					int site = f.f(column, row);
					if (side == 1) {
						p.i = f.a_4[terrain][4];
						if (site != -1) {
							if (f.e_4[site][3] == 1) {
								enemyClass = 13;
							} else if (f.e_4[site][3] == 0) {
								enemyClass = 10;
							}
						} else if (f.D == 6 && column == 8 && row == 12) {
							enemyClass = 12;
							stats[1] = f.e_6[0];
							stats[2] = f.e_6[1];
							stats[3] = f.e_6[2];
							stats[4] = f.e_6[3];
						} else {
							enemyClass = 13;
						}
						o.a(side, enemyClass);
					} else {
						o.a(side, 0);
					}
					o.a(side, stats);
				} else {
					stats[1] = f.b_3[side][unit][2];
					stats[2] = f.b_3[side][unit][3];
					stats[3] = f.b_3[side][unit][4];
					stats[4] = f.b_3[side][unit][5];
					if (side == 1) {
						p.i = f.b_3[side][unit][14];
						enemyClass = f.c_4[side][unit][0];
					}
					byte unitClass = f.c_4[side][unit][0];
					o.a(side, stats);
					o.a(side, unitClass);
				}
			}

			o.d_3 = true;
			if (f.b_4(column, row, 32) != -1) {
				advanceDay(44);
			} else {
				advanceDay(17);
			}
		}
	}

	private final void selectSlot(int slot) {
		if (slot < 0) {
			o.a_8(-1);
			pendingLevel = -1;
		} else {
			int type = slotTypes[slot];
			int level = slotLevels[slot];
			if (type != 0) {
				pendingLevel = level;
			} else {
				pendingLevel = -1;
			}

			o.a_8(type);
			if (type == 10 || type == 128) {
				o.d_4();
			}
		}
	}

	private final void processQueuedActions() {
		if (v._a0()) {
			return;
		}
		while (o.a() && !v.b() && queuedMessage == null && b_4() == 5) {
			// Read before the event runs. If o.a_4 switches off during it, o.c() runs and draining
			// stops.
			boolean stopAfter = o.m() && o.a_4;
			int event = o.d();
			boolean tutorial = o.g_4();
			o.a(event, true);
			handleEvent(event);
			v.b(event);
			if (o.d == 2) {
				byte column = f.cursorPos[0];
				byte row = f.cursorPos[1];
				int siteEvent = f.b_4(column, row, 32);
				if (f.D == 6 && column == 8 && row == 12) {
					messagePendingFor(event);
				} else if (f.f(column, row) == -1 && siteEvent == -1) {
					messagePendingFor(event);
				}
			}

			if (tutorial) {
				advanceTutorial(event);
			}

			if (stopAfter && !o.a_4) {
				o.c();
				return;
			}
		}

		if (!v.b() && !o.a()) {
			o.e_3();
		}
	}

	private final void handleEvent(int event) {
		// the top byte holds the event type, the rest its parameters
		int type = event & ~0xffffff;
		int param = (event & 0xfff000) >> 12;
		int value = (event & 0xfff) >> 0;
		switch (type) {
		case 33554432:
			if (this.isFlagSet(0) == 0) {
				this.startNewGame(true);
			}

			this.lowStatTicks = 0;
			break;
		case 67108864:
			GameScreen.pendingLevel = -1;
			boolean finished = o.i_4() == 0;
			if (o.j > 0 && finished) {
				v.B();
			}

			this.checkStatus(false);
			if (o.l_2()) {
				if (o.m()) {
					if (param == 0) {
						this.advanceDay(6);
						if (o.h_2() != o.k) {
							this.finishAction();
						}
					} else if (!o.a_4) {
						v.t[4] = 8192;
						if (o.h_2() != o.k) {
							this.finishAction();
						}
					}
				} else if (param == 0) {
					this.advanceDay(6);
				} else {
					v.t[4] = 8192;
				}
			} else if (param == 0) {
				p.e();
			} else {
				p.b();
				v.t[4] = 8192;
			}
			break;
		case 150994944:
			boolean cleared = value == 0;
			this.selectSlot(-1);
			if (cleared) {
				setPendingState(2);
			} else {
				setPendingState(3);
			}

			if (value == 128) {
				this.queueMessage(8);
			}
			break;
		case 100663296:
			if (o.l_2()) {
				setPendingState(0);
			}
			break;
		case 50331648:
			if (o.m() || !o.d_3) {
				return;
			}

			if (o.j_3[0] < 60) {
				this.lowStatTicks = 0;
				return;
			}

			// Message 7 follows four events in a row where o.j_3[0] is at least 60.
			++this.lowStatTicks;
			if (this.lowStatTicks < 4) {
				return;
			}

			this.queueMessage(7);
			return;
		case 352321536:
			this.selectSlot(0);
			break;
		case 536870912:
			boolean tutorial = o.g_4();
			this.returnToMenu(tutorial);
			if (!tutorial) {
				this.o(9);
			}
			break;
		default:
		}
	}

	private final void checkStatus(boolean afterMessage) {
		if (o.j > 0) {
			if (o.d != 4 && o.d != 3 && o.d_3 && o.j_3[0] >= 60) {
				this.queueMessage(2);
			}

			if (!o.m()) {
				if (o.l_2()) {
					if (o.j > 1 && o.d_5[4] > 0 && o.a_9(0) != o.d_5[4]) {
						this.queueMessage(3);
					}
				} else if (o.d_5[5] > 0 && o.a_9(1) != o.d_5[5]) {
					this.queueMessage(6);
				}
			}
		}
	}

	private final void finishAction() {
		if (o.a_3 != -1) {
			o.d_3();
			if (this.b_4() != 5) {
				this.onEnter(5);
			}
		} else if (o.g_3() == 1) {
			o.c();
		}

		o.j();
		v.i();
		if (h) {
			if (GameScreen.toggleFlag && o.d_3) {
				o.j_3[o.k] = 60;
			}

			GameScreen.repeatCount = 0;
		}

		this.advanceDay(15);
	}

	public final void onLayout() {
		// Example: y_3 = 240 gives panelX 192.
		panelX = y_3 * 80 / 100;
		panelY = i_2 - 70;
		v.D();
		if (this.getScaledHeight() > 0) {
			this.layoutCurrent();
		}
	}

	public final void setScreenTitle(int screen) {
		j panel = a_4[screen];
		if (this.screenChanged) {
			v.D();
			this.screenChanged = false;
		}

		x.c();
		int unusedFlag = 1;
		boolean drawBackground = true;
		if (screen == 43) {
			if (o.h_4()) {
				v.x();
			} else {
				x.a(13434828, 10092441);
			}

			d.a(x.a_6);
		}

		if (drawBackground && screen != 43) {
			if (screen >= 3 && screen != 15) {
				if (o.h_4()) {
					v.x();
				} else if (o.c_2 && gameStarted) {
					v.r();
				} else if (gameStarted) {
					v.o();
				}
			} else {
				v.o();
			}
		}

		if (panel != null) {
			x.c();
			v.a(screen, screenTitles[screen], c_2, 512);
		}
	}

	public final void resetSettings() {
		g.a(a_5, 0);
		a_5[0] = 1;
		a_5[1] = 0;
		a_5[2] = 1;
		a_5[3] = 0;
		a_5[4] = 0;
		f.v();
	}

	public final void onDestroy() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			// The write order must match loadGame: every a_5 slot, then f's data. Changing
			// a_5.length makes older saved data read into the wrong slots.
			for (int i = 0; i < a_5.length; ++i) {
				out.writeInt(a_5[i]);
			}

			f.a(out);
			super.a(bytes.toByteArray());
		} catch (Exception ex) {
		}
	}

	public final void loadGame() {
		// Defaults go in first, so missing data, or a read that throws part way, leaves defaults
		// in every slot not yet read.
		this.resetSettings();

		try {
			DataInputStream in = this.a();
			if (in == null) {
				return;
			}

			for (int i = 0; i < a_5.length; ++i) {
				a_5[i] = in.readInt();
			}

			f.a(in);
		} catch (Exception ex) {
		}
	}

	private final void resumeScreen(boolean restore) {
		skipIntro = false;
		int screen = this.b_4();
		boolean failed = false;
		// The snapshot is reset, loaded and started in that order. It is then cleared with b(null)
		// and a_5[5] = -1 and persisted, so each snapshot resumes at most once.
		this.resetSession();
		if (this.loadSnapshot(true)) {
			v.n();
			this.startSession();
			savedFromScreen = screen;
			savedToScreen = this.b_4();
			if (o.d == 3) {
				skipIntro = true;
			}

			if (restore) {
				this.restoreSavedScreen();
			}
		} else {
			failed = true;
		}

		b(null);
		a_5[5] = -1;
		this.onDestroy();
		this.flushPersistence();
		if (failed) {
			this.onEnter(0);
		}

		if (this.b_4() == 5 || this.b_4() == 6) {
			if (o.d == 3) {
				skipIntro = true;
			}
		}
	}

	private final void restoreSavedScreen() {
		super.b(savedFromScreen, savedToScreen);
		this.screenChanged = true;
		v.D();
		v.g();
		savedFromScreen = -1;
		savedToScreen = -1;
	}

	public final void returnToMenu(boolean reopen) {
		// In mode 2 without o.c_2, this only goes to screen 0.
		if (o.d == 2 && !o.c_2) {
			this.onEnter(0);
			return;
		}
		if (h) {
			GameScreen.repeatCount = 0;
		}

		o.c_2 = false;
		v.b_3();
		GameScreen.pendingState = -1;
		if (o.g_4()) {
			awaitingPrompt = false;
			promptPending = false;
		}

		boolean saveSettings = false;
		if (o.d == 2) {
			saveSettings = true;
			f.p();
			if (introShown && this.b_4() >= 3) {
				v.f();
			}
		}

		if (!o.g_4()) {
			this.b(null);
			a_5[5] = -1;
		}

		if (saveSettings) {
			this.onDestroy();
		}

		if (reopen) {
			if (o.g_4()) {
				if (this.hasSaveData()) {
					this.resumeScreen(false);
					pendingExit2 = false;
				} else {
					this.k();
					this.advanceTutorial();
				}
			} else {
				this.onDestroy();
				this.k();
				this.openHomeScreen();
			}
		}
	}

	private final void openHomeScreen() {
		r.stopPlayer();
		if (o.d == 2) {
			switch (this.b_4()) {
			case 9:
			case 35:
				if (f.i_3) {
					this.o(31);
				} else {
					this.o(19);
				}
				break;
			case 31:
				this.o(19);
				break;
			default:
				this.onEnter(16);
			}
		} else {
			this.onEnter(0);
		}
	}

	private final void resetSession() {
		pendingHeader = null;
		pendingFooter = null;
		tutorialStep = -1;
		queuedMessage = null;
		queuedMessageKey = 0;
		GameScreen.pendingLevel = -1;
		GameScreen.pendingState = -1;
		GameScreen.pendingFlags = 0;
		o.a_3();
		v.h();
	}

	private final void startSession() {
		loadMap(mapIndex);
		p.d();
		v.p();
		o.c_2 = true;
		this.clearScreenFlags();
	}

	public final void saveSnapshot(boolean force) {
		if (o.g_4()) {
			return;
		}

		if (!o.c_2) {
			b(null);
			a_5[5] = -1;
		} else {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				// The field order here must match loadSnapshot exactly. a_5[5] records o.d for the
				// stored game, and -1 means no snapshot. Tutorial games (o.g_4()) are never
				// stored.
				super.a(out);
				o.a(out);
				out.writeInt(GameScreen.mapIndex);
				out.writeInt(GameScreen.mapVariant);
				out.writeBoolean(gameStarted);
				out.writeInt(elapsedTicks);
				out.writeInt(GameScreen.pendingLevel);
				super.b(bytes.toByteArray());
				a_5[5] = o.d;
			} catch (Exception ex) {
			}
		}
	}

	public final boolean loadSnapshot(boolean full) {
		try {
			DataInputStream in = b();
			// Any exception returns false, but fields read before the failure keep their new
			// values.
			super.a(in, full);
			o.a(in);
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

	private final void advanceTutorialDay() {
		f.a();
		if (f.activeSide == 0) {
			// Only the first of these messages queues. Message 4 takes priority over 13.
			if (f.c() >= 1500) {
				this.queueMessage(4);
			}
			f.h();
			this.queueMessage(13);

			if (f.a_12(16)) {
				this.queueMessage(16);
			}
			if (f.a_12(11)) {
				this.queueMessage(11);
			}
			if (f.a_12(12)) {
				this.queueMessage(12);
			}
			// f.B is shown in screen 42's title.
			f.B++;
			this.advanceDay(42);
		}
	}

	private static final void loadMap(int map) {
		i.a("Restore map!");
		if (map >= 0) {
			byte[] data = r.a_7(mapIds[map]);

			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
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
						// Tile decoding: raw 1 to 31 becomes raw - 16, and raw 32 and up becomes
						// raw - 19. Example: 20 becomes 4 and 40 becomes 21. Zero and negative
						// values pass through unchanged.
						if (raw < 32 && raw > 0) {
							tile = raw + 0 - 16;
						} else if (raw >= 32) {
							tile = raw + 13 - 32;
						}

						// This uses whatever mapVariant already holds, unlike loadMapWithVariant,
						// which sets it. -1 fills both layers; 0 or 1 fills only that layer and
						// puts -1 in the other.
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

				// The link grid has twice the tile grid's width and height, with two ints per
				// cell. Example: a 10x8 map reads 80 tile ints and then 20x16x2 = 640 link ints.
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

	private static final boolean loadMapWithVariant(int map, int variant) {
		if (map >= 0) {
			byte[] data = r.a_7(mapIds[map]);

			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				int width = in.readInt();
				int height = in.readInt();
				int linkWidth = width * 2;
				int linkHeight = height * 2;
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
						// kind is 1 for raw 1 to 31, 2 for raw 32 and up, and 0 otherwise. An
						// unused layer's kinds stay 0.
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

				// The two flags tell o.a which layers hold data, matching the variant filled
				// above.
				if (variant == -1) {
					o.a(bounds, kinds[0], kinds[1], true, true);
				} else if (variant == 0) {
					o.a(bounds, kinds[0], kinds[1], false, true);
				} else if (variant == 1) {
					o.a(bounds, kinds[0], kinds[1], true, false);
				}

				return true;
			} catch (Exception ex) {
				// On failure, mapTiles and the map size may already be replaced by the partly read
				// map.
				return false;
			}
		}
		// negative ids stand for empty arenas of a fixed size
		int width;
		int height;
		// These arenas share one all-zero kinds grid for both layers. -13 is 12x12, -2 is 7x7, and
		// any other negative id is 10x10.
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
			g.a(kinds[row], 0);
		}
		o.a(bounds, kinds, kinds, true, true);
		return true;
	}

	public static final int[][] generateTiles(int width, int height, int fill,
			int count, int[] bounds) {
		int[][] tiles = new int[height][width];
		for (int row = 0; row < height; ++row) {
			g.a(tiles[row], fill);
		}

		int left = randomInt(width);
		int top = randomInt(height);
		// When count is above 1, at most one block grows to 3 wide and at most one to 3 tall.
		// Width and height must cover the widest block, or the shift below gives a negative start.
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

			if (left + blockWidth > width) {
				// This slides the block back inside the grid. Example: width 5, left 4 and block
				// width 3 give left 2.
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

			// Each block starts height / count rows below the last one, wrapping around. count 0
			// never reaches this division.
			top = (top + height / count) % height;
			left = randomInt(width);
		}

		if (bounds != null) {
			bounds[2] = width;
			bounds[3] = height;
			bounds[4] = width;
			bounds[5] = height;
		}

		return tiles;
	}

	public static final void generateMap(int width, int height, int count, int side) {
		int[] bounds = new int[6];
		int[][] tiles = generateTiles(width, height, 0, count, bounds);
		// Side 0 or 1 gives that side's other layer a grid fully set to 1 with no blocks. Any
		// other side shares one grid on both layers.
		if (side >= 0 && side < 2) {
			int[][] blocked = generateTiles(width, height, 1, 0, bounds);
			if (side == 0) {
				o.a(bounds, blocked, tiles, false, true);
			} else {
				o.a(bounds, tiles, blocked, true, false);
			}
		} else {
			o.a(bounds, tiles, tiles, true, true);
		}
	}

	private final void enterStage() {
		if (v._a0())
			return;
		g.a(f.b, 0);
		f.e(0);
		int target = 23;

		if (f.c(0, f.cursorPos[0], f.cursorPos[1]) != -1) {
			f.o_2 = 1;
			int unit = f.c(0, f.cursorPos[0], f.cursorPos[1]);
			for (int stat = 1; stat <= 4; stat++) {
				// Unit entries 2 to 5 become f.b[1] to f.b[4]. f.o_2 is 1 for side 0 and 9 for
				// side 1.
				f.b[stat] = f.b_3[0][unit][(stat - 1) + 2];
			}
			f.a_5 = f.c_4[0][unit][0];
		} else {
			if (f.c(1, f.cursorPos[0], f.cursorPos[1]) == -1) {
				return;
			}
			int unit = f.c(1, f.cursorPos[0], f.cursorPos[1]);
			for (int stat = 1; stat <= 4; stat++) {
				f.b[stat] = f.b_3[1][unit][(stat - 1) + 2];
			}
			f.a_5 = f.c_4[1][unit][0];

			f.o_2 = 9;
			f.h = -1;
		}

		if (b_4() != 16) {
			o(target);
		} else {
			advanceDay(target);
		}
	}

	private final void tryUpgrade(int item) {
		// The low four bits hold the stat. Without funds, screen 45 opens instead.
		int stat = item & 15;
		if (f.b[stat] < f.a[stat]) {
			if (f.a_3[stat] > f.c()) {
				this.advanceDay(45);
			} else {
				++f.b[stat];
				f.e(f.C + f.a_3[stat]);
				int[] costIcons = new int[] { -1, 21, 26, 30, 35 };
				v.a(GameScreen.screenSettings[23], GameScreen.screenSettings[23][2], item | 256,
						g.e(costIcons[stat], x.b_3(1)));
			}
		}

		if (g.a(f.b) == 6) {
			this.undoPlacement();
		}
	}

	private final void undoPlacement() {
		if (f.C > 0) {
			f.d(0 - f.C);
			f.e(0);
			if ((f.o_2 & 1) != 0) {
				f.a(0, f.c(0, f.cursorPos[0], f.cursorPos[1]), f.b[1],
						f.b[2], f.b[3], f.b[4]);
			} else {
				f.a(f.cursorPos[0],
						f.cursorPos[1], 0, f.b[1], f.b[2], f.b[3],
						f.b[4], 0, 1, 0);
			}
		}

		this.advanceTutorial();
	}

	// one bit per message id, stored from settings slot 6 on
	private final int isFlagSet(int flag) {
		// flag >> 3 picks the int and flag & 7 the bit, so only the low 8 bits of each slot are
		// used. Example: flag 13 is bit 5 of a_5[7]. resetSettings zeroes these slots along with
		// the rest of a_5.
		return (a_5[6 + (flag >> 3)] & 1 << (flag & 7)) != 0 ? 1 : 0;
	}

	private final void setFlag(int flag) {
		a_5[6 + (flag >> 3)] |= 1 << (flag & 7);
	}

	private final void queueMessage(int key) {
		// Only one message can wait at a time, and only while its flag is unset. The flag is set
		// when screen 13 is dismissed, so each message appears once per saved settings. Key 1 maps
		// to localStrings[68].
		if (e_2 && queuedMessage == null && this.isFlagSet(key) == 0) {
			queuedMessage = GameScreen.localStrings[68 + key - 1];
			queuedMessageKey = key;
		}
	}

	private final void onEnter2() {
		if (v._a1()) {
			return;
		}
		reminderPending = false;
		if (b_4() == 31) {
			if (messagePending) {
				reminderPending = true;
				advanceTutorial();
			}
		} else if (messagePending) {
			reminderPending = true;
		} else {
			advanceDay(31);
		}
	}

	private final void messagePendingFor(int event) {
		switch (event & ~0xffffff) {
		case 285212672:
			messagePending = true;
			menuRefreshed = false;
			this.onEnter2();
		case 50331648:
			if (o.j == 1) {
				messagePending = true;
				menuRefreshed = true;
				this.onEnter2();
			}
			break;
		default:
			break;
		}
	}

	private final void showDialog(String header, String text) {
		pendingHeader = null;
		pendingFooter = null;
		showingHelp = false;
		promptPending = false;
		// pendingFooter keeps the second page. Confirming screen 13 while it is set calls
		// showDialog again with the same header.
		int split = text.indexOf("###");
		if (split != -1) {
			pendingHeader = header;
			pendingFooter = text.substring(split + "###".length());
			text = text.substring(0, split);
		}

		j panel = this.createPanel(13, null, text, true);
		this.screenTitles[13] = header;

		if (o.g_4()) {
			panel.d(14, 1);
		}

		a_4[13] = panel;
		if (this.b_4() == 13) {
			if (awaitingPrompt) {
				promptPending = true;
				advanceTutorial();
			} else {
				this.layoutCurrent();
				a_4[13].b();
				c_2 = 0;
			}
		} else if (!awaitingPrompt && (!o.h_4() || f.m_4 <= 0)) {
			advanceDay(13);
		} else {
			promptPending = true;
		}
	}

	private final void startNewGame(boolean save) {
		if (save) {
			saveSnapshot(false);
		}

		// Flag 0 marks the tutorial as started. handleEvent starts it only while the flag is
		// unset.
		if (this.isFlagSet(0) == 0) {
			this.setFlag(0);
			this.onDestroy();
		}

		o.d = 4;
		o.d_3 = false;
		// Tutorial mode 4 runs on an empty 5x5 map, with the last two shape rows.
		o.a(0, shapeTable[midShapeIndex]);
		o.a(1, shapeTable[lastShapeIndex]);

		generateMap(5, 5, 0, -1);
		tutorialSeen = false;
		awaitingPrompt = false;
		promptPending = false;
		tutorialStep = -1;

		if (this.b_4() >= 3) {
			if (this.hasSaveData(5)) {
				this.onEnter(5);
			}

			this.o(4);
		} else {
			advanceDay(4);
		}
	}

	private final void advanceTutorial(int event) {
		if (v._a0())
			return;

		// Same split as handleEvent. 268435456 is 0x10000000, 301989888 is 0x12000000 and
		// 285212672 is 0x11000000.
		int type = event & ~0xffffff;
		int param = (event & 0xfff000) >> 12;
		int previousStep = tutorialStep;
		switch (type) {
		case 33554432:
			++tutorialStep;
			break;
		case 67108864:
			if (tutorialStep == 0 || tutorialStep == 1 && param == 1
					|| tutorialStep == 3 && param == 1 && tutorialSeen) {
				++tutorialStep;
			}
			break;
		case 268435456:
		case 301989888: {
			boolean changed = false;
			if (tutorialStep == 2 && o.l_2()) {
				++tutorialStep;
				changed = true;
			}

			if (!tutorialSeen && type == 268435456) {
				o.d_3 = true;
				o.j_3[0] = 60;
				tutorialSeen = true;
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
				// Each tutorial step uses a header and body pair. Step 2, for example, shows
				// localStrings[60] over localStrings[61]. Once the step reaches 6, the tutorial
				// ends by returning to the menu.
				int textIndex = 56 + (tutorialStep << 1);
				this.showDialog(GameScreen.localStrings[textIndex],
						GameScreen.localStrings[textIndex + 1]);
			} else {
				this.returnToMenu(true);
			}
		}
	}

	public final void addMessage(int screen, j panel, String title) {
		boolean hasTitle = title != null && title.length() > 0;
		if (screen >= 0 && hasTitleBar(screen)) {
			this.screenTitles[screen] = hasTitle ? title : null;
		} else if (hasTitle) {
			panel.d(5);
			panel.a(title, (Image) null, 0x3);
		}
	}

	public final int getScaledHeight2() {
		int screen = b_4();
		int extra = 0;
		if (a_4[screen] == null) {
			return 0;
		}
		if (hasTitleBar(screen) && this.screenTitles[screen] != null) {
			return a_4[screen].b_3() + x.a_5 + extra;
		}
		return a_4[screen].b_3() + extra;
	}

	public final int getVisibleHeight() {
		int height = this.getScaledHeight2();
		if (c_2 < 512) {
			// c_2 counts in 512ths. Example: 256 shows half the height.
			height = height * c_2 / 512;
		}

		return height;
	}

	public static final boolean hasTitleBar(int screen) {
		// Always true, so the no-title branches in addMessage and addSoftKeys never run.
		return true;
	}

	public final j createPanel(int screen, int columns, String title, int rows,
			int firstKey, int secondKey) {
		j panel = new j();
		if (screen == 9) {
			panel.a(columns, rows, 1);
		} else {
			panel.a(columns, rows, 0);
		}

		// A key below -1 leaves that soft slot unset; -1 itself is still set.
		if (firstKey >= -1) {
			panel.d(firstKey, 0);
		}

		if (secondKey >= -1) {
			panel.d(secondKey, 1);
		}

		panel.a();
		this.addMessage(screen, panel, title);
		this.addSoftKeys(panel, screen);
		return panel;
	}

	public final j createPanel(int screen, String title, String text, boolean confirmOnly) {
		j panel = new j();
		if (showingHelp) {
			panel.a(1, 1, 1);
		} else {
			panel.a(1, 1, 0);
		}
		this.addMessage(screen, panel, title);
		if (confirmOnly) {
			panel.d(1, 0);
		} else {
			panel.d(5, 1);
		}

		panel.a(0, 1, text, (Image[]) null, 0);
		this.addSoftKeys(panel, screen);
		return panel;
	}

	public final void initScreen(int listType, int listStyle, String title, int firstKey,
			int secondKey) {
		int screen = b_4();
		j panel = new j();
		panel.a(1, 1, 0);
		this.addMessage(screen, panel, title);
		panel.d(firstKey, 0);
		panel.d(secondKey, 1);
		a_4[screen] = panel;
		GameScreen.screenSettings[screen] = v.a_7(listType, listStyle);
		this.addSoftKeys(panel, screen);
	}

	public final void setScreenSlot(int value) {
		int screen = b_4();
		GameScreen.screenSettings[screen][13] = value;
	}

	private final void clearScreenFlags() {
		for (int i = 0; i < 47; ++i) {
			if (GameScreen.screenSettings[i] != null) {
				GameScreen.screenSettings[i][5] = 0;
			}
		}
	}

	private final void layoutCurrent() {
		int screen = b_4();
		j panel = a_4[screen];
		if (panel != null) {
			// Screens 26 and 13 are centred vertically. Screens 23 and 27 stack their dialog above
			// the list.
			if (screen != 26 && screen != 13) {
				if (GameScreen.screenSettings[screen] != null) {
					int titleHeight = 0;
					if (hasTitleBar(screen) && this.screenTitles[screen] != null) {
						titleHeight += x.b_3(2);
					}

					if (screen != 23 && screen != 27) {
						this.addSoftKeys(panel, 0, 0);
					} else {
						int top = dialog.a_3(panelX, panelY);
						int listTop = g.e(g.a(panelY - top - titleHeight, GameScreen.screenSettings[screen][7]),
								GameScreen.screenSettings[screen][15] + x.a_3[4].getHeight() + 2);
						dialog.b(panelX, top);
						dialog.b();
						panel.b(panelX, listTop);
						v.b(GameScreen.screenSettings[screen], panelX, listTop);
						if (GameScreen.screenSettings[screen][2] >= 0) {
							v.e(GameScreen.screenSettings[screen],
									GameScreen.screenSettings[screen][2]);
						}
					}
				} else {
					this.addSoftKeys(panel, 0, 0);
				}
			} else {
				int top = g.a((i_2 >> 1) - r.a(), g.e((i_2 >> 1) - r.a(), v.c()));
				this.addSoftKeys(panel, y_3, top);
			}
		}

		if (this.screenTitles[screen] != null) {
			g.b(GameScreen.titleBuffer, panel.a_4() - 11, x.a(this.screenTitles[screen], 2));
		}

		g.a_3(GameScreen.pulseBuffer);
	}

	public final void addSoftKeys(j panel, int left, int top) {
		if (panel != null) {
			int offset = 0;
			int titleHeight = 0;
			if (hasTitleBar(this.b_4()) && this.screenTitles[this.b_4()] != null) {
				titleHeight = x.b_3(2);
			}

			// left 0 means the default position at panelX and panelY. A title bar lifts the panel
			// 16 pixels.
			if (left == 0) {
				left = panelX;
				top = panelY + offset;
			}

			if (hasTitleBar(this.b_4())) {
				top -= 16;
			}

			if (dialog != null) {
				int dialogTop = dialog.a_3(left, top);
				int panelTop = panel.a_3(left, top - dialogTop + titleHeight);
				dialog.b(left, dialogTop);
				dialog.b();
				panel.b(left, g.e(panelTop, panel.d_4()));
			} else {
				panel.b(left, panel.a_3(left, top));
			}
		}
	}

	public static final int randomInt(int bound) {
		// Masking the sign bit keeps the result in 0 to bound - 1, since nextInt can be negative.
		// A bound of 0 throws ArithmeticException.
		return ((a.nextInt() & Integer.MAX_VALUE) % bound);
	}

	public static final int randomOffset(int range) {
		// Example: range 3 draws randomInt(7) - 3, which is -3 to 3.
		return range <= 0 ? 0 : randomInt(range << 1 | 1) - range;
	}

	public static final boolean randomBool() {
		return randomInt(2) != 0;
	}

	public static final String[] lookupStrings(int[] ids) {
		String[] result = new String[ids.length];

		for (int i = 0; i < result.length; i++) {
			// -1 ids leave null entries.
			if (ids[i] != -1) {
				result[i] = r.getString(ids[i]);
			}
		}

		return result;
	}

	public static final void setPendingState(int state) {
		// The pending state only ever rises. For example, 7 followed by 8 ends at 8, while 8
		// followed by 7 stays 8. onItemEvent applies it once at the end of an update and resets it
		// to -1.
		if (state > GameScreen.pendingState) {
			GameScreen.pendingState = state;
			pendingFlags |= 0x10;
		}
	}

	public void onResume() {
		pendingExit2 = false;
		this.returnToMenu(true);
	}

	public void onPause() {
		// A snapshot is kept only while o.c_2 is set. Settings are always saved.
		if (o.c_2) {
			i.a("Saving game state!");
			this.saveSnapshot(false);
		}

		this.onDestroy();
		this.flushPersistence();
	}

	public void onStart() {
		mapTipShown = false;
		skipIntro = false;
		y_2 = true;
		if (this.b_4() == 16) {
			if (!mapTipShown) {
				r.stopPlayer();
				r.playSound(65541, -1);
				mapTipShown = true;
			}
			x_2 = -1;
			I = 9;
		}

		C();
		v.D();
	}

	private final void flushPersistence() {
		// Slots 1 and 3 are remembered and shown again after k(). saving is true only during that
		// call.
		int firstSlot = r.getSlot(1);
		int thirdSlot = r.getSlot(3);
		r.k();
		saving = true;
		r.a_8();
		k();
		saving = false;
		if (firstSlot != -1) {
			r.showSlot(firstSlot, 1);
		}

		if (thirdSlot != -1) {
			r.showSlot(thirdSlot, 3);
		}
	}

}
