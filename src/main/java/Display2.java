import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The start-up thread, the clock, and the game view GameScreen draws through: the battle board,
 * the campaign map, banners, the panels with their title bars, and the int[]-backed lists.
 */
public class Display2 extends Thread {
	/**
	 * Campaign terrain [y][x] from resource 458753: below 5 open water (1 to 4 shallows), 5 to 8
	 * coast corners with land in the quarter facing the island, 9 to 12 coast edges with land on
	 * the bottom, left, top or right half, 13 land.
	 */
	public static byte[][] terrain;
	/**
	 * Unit class 0 to 14 to the ScreenDraw.images slot of its portrait.
	 */
	public static final int[] unitIcons = { 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53 };
	/**
	 * View clock in ms; GameScreen adds each step to it.
	 */
	public static int clock;
	/**
	 * [0], [1] scroll offset in pixels, [2], [3] its target, [4] speed per step in 1/8192 (8192
	 * jumps). GameScreen sets 8192 when the other side starts acting.
	 */
	public static int[] camera = { 0, 0, 0, 0, 8192 };
	/**
	 * The campaign status-line marquee: width of its text and of the room it has. GameScreen scrolls
	 * it with tickerScroll when the text is wider.
	 */
	public static int tickerWidth;
	public static int tickerRoom;
	// Marks the cursor until the player first confirms on the board.
	public static boolean hintVisible;

	// Land part of coast pieces 5 to 13 in half cells: x0, y0, x1, y1 one hex digit each.
	private static final int[] LAND_PARTS = { 0x1122, 0x0112, 0x1021, 0x0011, 0x0122, 0x0012, 0x0021, 0x1022, 0x0022 };
	private static final int[] box = new int[4];
	private static final int[] command = new int[3];
	// Per effect: kind, x, y, start, length, side, unit. An effect past its length is free.
	private static final int[][] effects = new int[8][7];
	private static int busyUntil;
	private static int bannerEnd;
	private static int noteEnd;
	private static int fundsTime;
	private static int refreshTime;
	private static int selectTime;
	private static int lastCursor = -1;
	private static String banner;
	private static String note;
	private static String ticker;
	private static boolean overlay;
	private static int cell;
	private static int originX;
	private static int originY;
	private static int areaW;
	private static int areaH;

	private final GameMidlet midlet;

	public Display2(GameMidlet midlet) {
		this.midlet = midlet;
	}

	public void run() {
		midlet.attach();
		try {
			midlet.resumeGame();
		} catch (Exception ex) {
		}
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static long nowMillis() {
		return System.currentTimeMillis();
	}

	// Nothing sets these; every caller works only while they answer false.
	public static boolean isLocked() { return false; }
	public static boolean isClosing() { return false; }
	public static boolean isDisabled() { return false; }
	public static boolean isExpired() { return false; }
	public static boolean isBusy() { return false; }
	public static boolean isLoadingDisabled() { return false; }

	// ---- state --------------------------------------------------------------------------------

	public static void releaseView() {
		resetView();
	}

	public static void resetView() {
		clearMatch();
		overlay = false;
		note = null;
		ticker = null;
	}

	public static void clearMatch() {
		for (int i = 0; i < effects.length; i++)
			effects[i][4] = 0;
		busyUntil = clock;
		banner = null;
	}

	public static void prepareMatch() {
		clearMatch();
		hintVisible = true;
	}

	public static void setupMap() {
		MathUtil.fill(camera, 0);
		camera[4] = 8192;
	}

	public static void restoreView() {
		clearMatch();
		centreCamera();
	}

	public static void resetMap() {
		resetView();
		camera[4] = 8192;
	}

	public static void refreshMap() {
		ticker = null;
		fundsTime = clock + 1000;
	}

	/**
	 * Layout or screen changed: the marquee is measured again. The campaign terrain is loaded here
	 * on the first call, which the first layout makes before any campaign starts.
	 */
	public static void invalidate() {
		if (terrain == null) {
			byte[] data = GameCanvas.getResourceBytes(458753);
			terrain = new byte[20][20];
			for (int y = 0; y < 20; y++)
				System.arraycopy(data, y * 20, terrain[y], 0, 20);
		}
		ticker = null;
	}

	public static void setOverlay(boolean on) {
		overlay = on;
	}

	public static void onFundsChanged() {
		fundsTime = clock + 1000;
	}

	// The action allowances changed: the shots flash.
	public static void refresh() {
		refreshTime = clock + 600;
	}

	// The special-action list opened: the selection blinks and the camera jumps onto it.
	public static void previewSelection() {
		selectTime = clock + 1000;
		camera[4] = 8192;
	}

	public static void startRound() {
		showBanner(sideName(Game.getCurrentPlayer()), 1000);
		camera[4] = 8192;
	}

	public static void showBanner(String text, int ms) {
		banner = text;
		bannerEnd = clock + ms;
	}

	// Shows text in the campaign status line until the cursor moves, or for ms when ms >= 0.
	public static void showText(String text, int ms) {
		note = text;
		noteEnd = ms < 0 ? Integer.MAX_VALUE : clock + ms;
	}

	public static int getMessageHeight() {
		return 2 * ScreenDraw.getFontHeight(0) + 8;
	}

	// ---- per step -----------------------------------------------------------------------------

	public static boolean isEffectRunning() {
		return clock < busyUntil;
	}

	// True while the camera moves and, with banners, while a banner shows.
	public static boolean isAnimating(boolean banners) {
		return camera[0] != camera[2] || camera[1] != camera[3] || banners && banner != null;
	}

	public static void updateBanner() {
		if (banner != null && clock >= bannerEnd)
			banner = null;
		if (note != null && clock >= noteEnd)
			note = null;
	}

	// Keeps the campaign status line on what the cursor is over, or on the text showText gave.
	public static void updateStatusLine() {
		if (!Game.isOnCampaignMap())
			return;
		int x = BattleState.cursorPos[0];
		int y = BattleState.cursorPos[1];
		if ((x << 8 | y) != lastCursor) {
			if (lastCursor >= 0)
				note = null;
			lastCursor = x << 8 | y;
		}
		String text = note;
		if (text == null) {
			int site = BattleState.findSiteIndex(x, y);
			int side = BattleState.findFleetIndex(0, x, y) != -1 ? 0 : 1;
			int fleet = BattleState.findFleetIndex(side, x, y);
			if (site != -1)
				text = GameScreen.localStrings[191 + site];
			else if (fleet != -1 && (BattleState.fleetData[side][fleet][9] & 1) != 0)
				text = GameScreen.localStrings[176 + BattleState.fleetStats[side][fleet][0]];
		}
		if (text == null ? ticker != null : !text.equals(ticker)) {
			ticker = text;
			tickerWidth = text == null ? 0 : ScreenDraw.getStringWidth(text, 0);
			tickerRoom = GameCanvas.canvasWidth() / 2 - 4;
			MathUtil.initState(GameScreen.tickerScroll, tickerRoom, tickerWidth);
		}
	}

	// Moves the camera towards the campaign cursor or the battle selection; with neither it settles.
	public static void updateCamera() {
		int cols = 20;
		int rows = 20;
		int x;
		int y;
		if (Game.isOnCampaignMap()) {
			x = BattleState.cursorPos[0];
			y = BattleState.cursorPos[1];
		} else if (Game.matchRunning && Game.mapWidth > 0) {
			cols = Game.mapWidth;
			rows = Game.mapHeight;
			x = Game.unitData[Game.getCurrentPlayer()][0];
			y = Game.unitData[Game.getCurrentPlayer()][1];
		} else {
			camera[0] = camera[2];
			camera[1] = camera[3];
			return;
		}
		fit(cols, rows);
		camera[2] = MathUtil.max(0, MathUtil.min(cols * cell - areaW, x * cell + (cell - areaW >> 1)));
		camera[3] = MathUtil.max(0, MathUtil.min(rows * cell - areaH, y * cell + (cell - areaH >> 1)));
		for (int i = 0; i < 2; i++) {
			int d = camera[i + 2] - camera[i];
			int step = d * camera[4] >> 13;
			camera[i] += step != 0 ? step : d > 0 ? 1 : d < 0 ? -1 : 0;
		}
		camera[4] = 2048;
	}

	public static void centreCamera() {
		camera[4] = 8192;
		updateCamera();
	}

	/**
	 * Shows one applied Game command. Shots, hits, misses, sinkings, sweeps and own placements
	 * start an effect, and the command queue waits while it runs.
	 */
	public static void showEvent(int event) {
		Game.decodeCommand(command, event);
		int x = command[1] >> 6;
		int y = command[1] & 0x3f;
		int side = Game.getCurrentPlayer();
		switch (command[0]) {
		case 268435456:
			addEffect(1, x, y, 400, 0, 0);
			break;
		case 301989888:
			addEffect(0, x, y, 250, 0, 0);
			break;
		case 150994944:
			addEffect(3, x, y, 250, 0, 0);
			break;
		case 352321536:
			addEffect(4, 0, 0, 600, 0, 0);
			break;
		case 285212672:
			addEffect(2, 0, 0, 800, 1 - side, command[2]);
			break;
		case 100663296:
			if (side == Game.activePlayer && Game.playerHuman[side])
				addEffect(5, 0, 0, 300, side, Game.unitCountPerPlayer[side] - 1);
			break;
		default:
			break;
		}
	}

	private static void addEffect(int kind, int x, int y, int ms, int side, int unit) {
		int[] e = effects[0];
		for (int i = 1; i < effects.length; i++)
			if (effects[i][3] + effects[i][4] < e[3] + e[4])
				e = effects[i];
		e[0] = kind;
		e[1] = x;
		e[2] = y;
		e[3] = clock;
		e[4] = ms;
		e[5] = side;
		e[6] = unit;
		busyUntil = MathUtil.max(busyUntil, clock + ms);
	}

	// ---- drawing ------------------------------------------------------------------------------

	private static int barHeight() {
		return ScreenDraw.getFontHeight(0) + 4;
	}

	// Sizes a cols x rows grid to the room between the top bar and the soft keys; what does not fit
	// scrolls with the camera.
	private static void fit(int cols, int rows) {
		areaW = GameCanvas.canvasWidth();
		areaH = GameCanvas.canvasHeight() - barHeight() - GameCanvas.getLineHeight();
		cell = MathUtil.max(8, MathUtil.min(areaW / cols, areaH / rows));
		originX = cols * cell < areaW ? areaW - cols * cell >> 1 : -camera[0];
		originY = barHeight() + (rows * cell < areaH ? areaH - rows * cell >> 1 : -camera[1]);
	}

	private static String sideName(int side) {
		String[] strings = GameScreen.localStrings;
		if (strings == null)
			return null;
		return Game.gameMode == 1 || Game.gameMode == 2 ? strings[176 + Game.getFleetClass(side)] : strings[14 + side];
	}

	private static boolean blink(int ms) {
		return (clock / ms & 1) == 0;
	}

	private static void drawTopBar(Graphics g) {
		g.setColor(0x102040);
		g.fillRect(0, 0, ScreenDraw.screenWidth, barHeight());
	}

	public static void drawBackground() {
		Graphics g = ScreenDraw.graphics;
		ScreenDraw.fillBackground(0x1C6EA8, 0x0A2A4A);
		g.setColor(0x5A9AD0);
		for (int y = 16; y < ScreenDraw.screenHeight; y += 24)
			for (int x = (clock / 40 + y) % 32 - 32; x < ScreenDraw.screenWidth; x += 32)
				g.drawArc(x, y, 12, 6, 0, 180);
		drawBanner(g);
	}

	/**
	 * The board the current side looks at: its own while placing, the opponent's while firing. Own
	 * ships show to the side holding the phone, sunk and spotted ones to all.
	 */
	public static void drawBoard() {
		Graphics g = ScreenDraw.graphics;
		int layer = Game.viewLayer;
		boolean placing = (layer & 1) != 0;
		int side = placing ? layer >> 1 : 1 - (layer >> 1);
		int cur = Game.getCurrentPlayer();
		fit(Game.mapWidth, Game.mapHeight);
		g.setColor(0x0A3D6B);
		g.fillRect(0, 0, ScreenDraw.screenWidth, ScreenDraw.screenHeight);
		for (int y = 0; y < Game.mapHeight; y++) {
			for (int x = 0; x < Game.mapWidth; x++) {
				int t = Game.tileValue(x, y, layer, true);
				int px = originX + x * cell;
				int py = originY + y * cell;
				g.setColor(t == 0 ? 0x1C6EA8 : t == 1 ? 0xC8B070 : 0x707070);
				g.fillRect(px, py, cell - 1, cell - 1);
				if (Game.isVisible(x, y, side)) {
					g.setColor(0x4A7A30);
					g.fillRect(px + cell / 4, py + cell / 4, cell / 2, cell / 2);
				}
			}
		}
		boolean own = side == Game.activePlayer && Game.playerHuman[side];
		for (int i = 0; i < Game.unitCountPerPlayer[side]; i++) {
			int[] u = Game.units[side][i];
			boolean sunk = (u[4] & 0x30) != 0;
			if (sunk || own || (u[4] & 0x80) != 0) {
				g.setColor(sunk ? 0x503838 : 0xA0A8B0);
				drawUnit(g, u, 2, sunk || own);
			}
		}
		for (int y = 0; y < Game.mapHeight; y++) {
			for (int x = 0; x < Game.mapWidth; x++) {
				if (Game.isMarked(x, y, side)) {
					int px = originX + x * cell;
					int py = originY + y * cell;
					if ((Game.findUnitAt(x, y, side) & 1) != 0) {
						g.setColor(0xFF4000);
						g.fillArc(px + cell / 4, py + cell / 4, cell / 2, cell / 2, 0, 360);
					} else {
						g.setColor(0xFFFFFF);
						g.drawArc(px + cell / 3, py + cell / 3, cell / 3, cell / 3, 0, 360);
					}
				}
			}
		}
		byte[] d = Game.unitData[cur];
		if (d[2] > 0 && (!placing || Game.playerHuman[cur]) && (clock >= selectTime || blink(150))) {
			g.setColor(!placing ? 0xFFE000 : Game.canPlaceUnit(d[0], d[1], 0) ? 0x40FF40 : 0xFF4040);
			for (int i = 0; i < d[2]; i++) {
				int x = d[0] + d[8 + 2 * i];
				int y = d[1] + d[9 + 2 * i];
				if (Game.inBounds(x, y))
					g.drawRect(originX + x * cell + 1, originY + y * cell + 1, cell - 4, cell - 4);
			}
			int px = originX + d[0] * cell;
			int py = originY + d[1] * cell;
			g.setColor(0xFFFFFF);
			if (blink(250))
				g.drawRect(px - 1, py - 1, cell, cell);
			if (hintVisible && Game.playerHuman[cur]) {
				int r = cell / 2 + clock / 50 % (cell / 2 + 1);
				g.drawArc(px + cell / 2 - r, py + cell / 2 - r, 2 * r, 2 * r, 0, 360);
			}
		}
		drawEffects(g);
		drawTopBar(g);
		String name = sideName(cur);
		if (name != null)
			ScreenDraw.drawString(name, 2, 2, 0);
		int sw = ScreenDraw.screenWidth;
		int r = barHeight() - 8;
		g.setColor(clock < refreshTime && blink(100) ? 0xFFFFFF : 0xFFD000);
		for (int i = Game.playerStats[(cur << 1) + 1] - Game.playerStats[cur << 1]; i > 0; i--)
			g.fillArc(sw - i * (r + 3), 4, r, r, 0, 360);
		if (Game.specialEnabled) {
			int charge = MathUtil.min(Game.specialCharge[cur], 60);
			g.setColor(0xFFFFFF);
			g.drawRect(sw * 2 / 5, 3, sw / 5, r + 1);
			g.setColor(charge == 60 && blink(200) ? 0xFFFFFF : 0x40C0FF);
			g.fillRect(sw * 2 / 5 + 1, 4, (sw / 5 - 1) * charge / 60, r);
		}
		drawBanner(g);
	}

	private static void drawUnit(Graphics g, int[] u, int inset, boolean fill) {
		int len = Game.unitTypes[u[2]][1] * cell;
		int w = (u[3] == 0 ? len : cell) - 2 * inset;
		int h = (u[3] == 0 ? cell : len) - 2 * inset;
		int x = originX + u[0] * cell + inset;
		int y = originY + u[1] * cell + inset;
		if (fill)
			g.fillRoundRect(x, y, w, h, cell / 2, cell / 2);
		else
			g.drawRoundRect(x, y, w, h, cell / 2, cell / 2);
	}

	private static void drawEffects(Graphics g) {
		for (int i = 0; i < effects.length; i++) {
			int[] e = effects[i];
			int t = clock - e[3];
			if (t >= e[4])
				continue;
			int px = originX + e[1] * cell;
			int py = originY + e[2] * cell;
			int r = cell * t / e[4];
			switch (e[0]) {
			case 0: // splash ring widening from the cell
				g.setColor(0xFFFFFF);
				g.drawArc(px + (cell - r >> 1), py + (cell - r >> 1), r, r, 0, 360);
				break;
			case 1: // fireball growing, then shrinking
				r = r < cell / 2 ? 2 * r : 2 * (cell - r);
				g.setColor(blink(80) ? 0xFFE040 : 0xFF4000);
				g.fillArc(px + (cell - r >> 1), py + (cell - r >> 1), r, r, 0, 360);
				break;
			case 2: // the sunk unit flashes
				if (blink(100)) {
					g.setColor(0xFF2000);
					drawUnit(g, Game.units[e[5]][e[6]], 0, true);
				}
				break;
			case 3: // sights closing in on the target
				r = cell - r;
				g.setColor(0xFFFF00);
				g.drawRect(px - r, py - r, cell + 2 * r - 1, cell + 2 * r - 1);
				break;
			case 4: // sweep line across the board
				px = originX + Game.mapWidth * cell * t / e[4];
				g.setColor(0x40FF80);
				g.drawLine(px, originY, px, originY + Game.mapHeight * cell);
				break;
			default: // outline widening around a placed unit
				g.setColor(0xFFFFFF);
				drawUnit(g, Game.units[e[5]][e[6]], -(r >> 2), false);
				break;
			}
		}
	}

	// Half brightness under fog.
	private static int shade(int color, boolean seen) {
		return seen ? color : color >> 1 & 0x7F7F7F;
	}

	/**
	 * Terrain and fog, sites (own, enemy, free; size by type), hazards, reefs, drifting units,
	 * beacons, fleets (enemy ones once seen, moving while moveDelay runs), the cursor and the status
	 * line with funds, moves left and the marquee.
	 */
	public static void drawCampaignMap() {
		Graphics g = ScreenDraw.graphics;
		int sw = ScreenDraw.screenWidth;
		fit(20, 20);
		// The map dims under the battle dialogs only; back on the map (screen 16) it shows plain.
		boolean dim = overlay && GameScreen.instance.currentState() != 16;
		g.setColor(0);
		g.fillRect(0, 0, sw, ScreenDraw.screenHeight);
		for (int y = 0; y < 20; y++) {
			for (int x = 0; x < 20; x++) {
				int t = terrain[y][x];
				int px = originX + x * cell;
				int py = originY + y * cell;
				boolean seen = BattleState.isRevealed(x, y);
				g.setColor(shade(t > 0 && t < 5 ? 0x3A8AC0 : 0x1C6EA8, seen));
				g.fillRect(px, py, cell, cell);
				if (t >= 5) {
					int p = LAND_PARTS[t - 5];
					int x0 = (p >> 12) * cell >> 1;
					int y0 = (p >> 8 & 15) * cell >> 1;
					g.setColor(shade(0xC8B070, seen));
					g.fillRect(px + x0, py + y0, ((p >> 4 & 15) * cell >> 1) - x0, ((p & 15) * cell >> 1) - y0);
				}
			}
		}
		for (int i = 1; i <= 14; i++) {
			byte[] s = BattleState.siteTable[i];
			int size = cell * (s[2] + 2) / 5;
			int px = originX + s[0] * cell + (cell - size >> 1);
			int py = originY + s[1] * cell + (cell - size >> 1);
			g.setColor(shade(s[3] == 2 ? 0x40C0FF : s[3] == 1 ? 0xE04040 : 0xE0E0E0, BattleState.isRevealed(s[0], s[1])));
			g.fillRect(px, py, size, size);
			g.setColor(0);
			g.drawRect(px, py, size - 1, size - 1);
		}
		for (int i = 0; i < 5; i++) {
			byte[] o = BattleState.mapObjects[i];
			if ((o[2] & 32) != 0 && BattleState.isRevealed(o[0], o[1])) {
				int cx = originX + o[0] * cell + cell / 2;
				int cy = originY + o[1] * cell + cell / 2;
				int r = cell / 2 - 1;
				g.setColor(0xFF9020);
				g.fillTriangle(cx - r, cy, cx + r, cy, cx, cy - r);
				g.fillTriangle(cx - r, cy, cx + r, cy, cx, cy + r);
			}
		}
		for (int i = 0; i < 6; i++) {
			byte[] s = BattleState.supportUnits[i];
			if (BattleState.isRevealed(s[1], s[2])) {
				g.setColor(s[0] == 0 ? 0x8A6A40 : 0x909090);
				for (int j = 1; j <= 3; j++)
					g.fillRect(originX + s[1] * cell + j * cell / 4 - 1, originY + s[2] * cell + (j & 1) * cell / 3 + cell / 4, 3, 3);
			}
		}
		for (int i = 0; i < 4; i++) {
			byte[] u = BattleState.playerUnits[i];
			if (BattleState.inBounds(u[1], u[2]) && BattleState.isRevealed(u[1], u[2])) {
				g.setColor(0xFFFFFF);
				g.drawArc(originX + u[1] * cell + (u[3] * cell * BattleState.flashTimer >> 13) + 1,
						originY + u[2] * cell + (u[4] * cell * BattleState.flashTimer >> 13) + 1, cell - 3, cell - 3, clock / 4 % 360, 270);
			}
		}
		for (int i = 0; i < 8; i++) {
			byte[] b = BattleState.guardPosts[i];
			if (b[3] == 1) {
				int px = originX + b[0] * cell + cell / 2;
				int py = originY + b[1] * cell;
				g.setColor(0xFFE000);
				g.drawLine(px, py + 1, px, py + cell - 2);
				g.fillTriangle(px, py + 1, px + cell / 3, py + cell / 4, px, py + cell / 2);
			}
		}
		for (int side = 0; side < 2; side++) {
			for (int i = 0; i < BattleState.fleetCounts[side]; i++) {
				byte[] f = BattleState.fleetData[side][i];
				if (side == 1 && (f[9] & 1) == 0)
					continue;
				int px = originX + f[0] * cell + (f[6] * cell * BattleState.moveDelay >> 13);
				int py = originY + f[1] * cell + (f[7] * cell * BattleState.moveDelay >> 13);
				g.setColor(side == 1 ? 0xE04040 : BattleState.fleetStats[0][i][7] > 0 ? 0x40C0FF : 0x2070A0);
				g.fillRoundRect(px + 1, py + cell / 2, cell - 2, cell / 2 - 1, cell / 3, cell / 3);
				g.setColor(0xF0F0F0);
				g.fillTriangle(px + cell / 2, py + 1, px + cell / 2, py + cell / 2, px + cell - 3, py + cell / 2);
				if (side == 1 && BattleState.fleetStats[1][i][5] != 0) {
					g.setColor(0xFFE000);
					g.drawArc(px, py, cell - 1, cell - 1, 0, 360);
				}
				if (side == 0 && i == BattleState.selectedIndex) {
					g.setColor(0xFFFFFF);
					g.drawRect(px, py, cell - 1, cell - 1);
				}
			}
		}
		if (dim) {
			g.setColor(0);
			for (int y = barHeight(); y < ScreenDraw.screenHeight; y += 2)
				g.drawLine(0, y, sw, y);
		} else if (blink(250)) {
			g.setColor(0xFFFF00);
			g.drawRect(originX + BattleState.cursorPos[0] * cell, originY + BattleState.cursorPos[1] * cell, cell - 1, cell - 1);
			g.drawRect(originX + BattleState.cursorPos[0] * cell + 1, originY + BattleState.cursorPos[1] * cell + 1, cell - 3, cell - 3);
		}
		drawTopBar(g);
		int r = barHeight() - 6;
		g.setColor(clock < fundsTime && blink(100) ? 0xFFFFFF : 0xFFD000);
		g.fillArc(2, 3, r, r, 0, 360);
		ScreenDraw.drawString(Integer.toString(BattleState.getAvailableFunds()), r + 4, 2, 0);
		g.setColor(BattleState.activeSide == 0 ? 0x40C0FF : 0xE04040);
		g.fillTriangle(sw / 3, 3, sw / 3, r + 3, sw / 3 + r, r + 3);
		ScreenDraw.drawString(Integer.toString(BattleState.movesLeft), sw / 3 + r + 2, 2, 0);
		if (ticker != null && !dim && ScreenDraw.clipIfVisible(sw / 2 + 2, 0, tickerRoom, barHeight())) {
			ScreenDraw.drawString(ticker, sw / 2 + 2 - MathUtil.currentValue(GameScreen.tickerScroll), 2, 0);
			ScreenDraw.popClip();
		}
		drawBanner(g);
	}

	private static void drawBanner(Graphics g) {
		if (banner == null)
			return;
		int w = ScreenDraw.screenWidth * 3 / 4;
		int lh = ScreenDraw.getFontHeight(0);
		String[] lines = ScreenDraw.wrapText(banner, w - 8, 0);
		prepareFrame(w, lines.length * lh + 8, Graphics.HCENTER | Graphics.VCENTER, 0);
		drawFrame();
		for (int i = 0; i < lines.length; i++)
			ScreenDraw.drawString(lines[i], box[ScreenDraw.BX] + w / 2, box[ScreenDraw.BY] + 4 + i * lh, 0, Graphics.HCENTER);
	}

	/**
	 * Lays out a w x h box on the screen with ScreenDraw.layoutRect (anchor flags, margin from the
	 * edge when not centred) for drawFrame.
	 */
	public static void prepareFrame(int w, int h, int anchor, int margin) {
		ScreenDraw.layoutRect(box, 0, 0, w, h, margin, anchor);
	}

	public static void drawFrame() {
		ScreenDraw.fillRectWithBorder(box[ScreenDraw.BX], box[ScreenDraw.BY], box[ScreenDraw.BW], box[ScreenDraw.BH], 0, 0, 0);
	}

	/**
	 * Draws the window of a screen centred: its title bar (the title scrolls with titleBuffer when
	 * wider), the dialog, then the panel with the screen's list over it, unrolled from the top by
	 * progress / max.
	 */
	public static void drawPanel(int screen, String title, int progress, int max) {
		Graphics g = ScreenDraw.graphics;
		Entity panel = GameScreen.instance.items[screen];
		Entity dialog = GameScreen.instance.dialog;
		int[] list = GameScreen.screenLists[screen];
		int th = title != null ? ScreenDraw.getFontHeight(2) + 4 : 0;
		int dh = dialog != null ? dialog.getHeight() : 0;
		int ph = panel.getHeight();
		if (list != null)
			ph = MathUtil.max(ph, list[8] > 0 ? list[8] : MathUtil.min(list[13], list[7] / list[15]) * list[15]);
		int w = MathUtil.max(panel.getWidth(), dialog != null ? dialog.getWidth() : 0);
		prepareFrame(w, th + dh + ph, Graphics.HCENTER | Graphics.VCENTER, 8);
		int x = box[ScreenDraw.BX];
		int y = box[ScreenDraw.BY];
		if (!ScreenDraw.clipIfVisible(x - 3, y - 3, w + 6, (th + dh + ph) * MathUtil.min(progress, max) / max + 6))
			return;
		drawFrame();
		if (title != null) {
			g.setColor(0x204880);
			g.fillRect(x, y, w, th);
			int tw = ScreenDraw.getStringWidth(title, 2);
			if (ScreenDraw.clipIfVisible(x, y, w, th)) {
				if (tw > w - 11)
					ScreenDraw.drawString(title, x + 5 - MathUtil.currentValue(GameScreen.titleBuffer), y + 2, 2);
				else
					ScreenDraw.drawString(title, x + w / 2, y + 2, 2, Graphics.HCENTER);
				ScreenDraw.popClip();
			}
		}
		if (dialog != null)
			dialog.draw(g, x, y + th);
		panel.draw(g, x, y + th + dh);
		if (list != null)
			drawList(g, list, x, y + th + dh, w, ph);
		ScreenDraw.popClip();
	}

	// ---- lists --------------------------------------------------------------------------------

	/**
	 * A list of cells in an int[]: [0] columns (the type), [1] gap between cells (the style),
	 * [2] selected cell or -1, [3] cells set, [4] image slot of the cursor (0 none), [5] time since
	 * the screen opened (cells show one by one; GameScreen clears it), [6] width, [7] full height,
	 * [8] height, [9] first line shown, [13] lines shown, [15] line height; from [16] a value and
	 * an image slot per cell. In one-column lists a value's low bits name a ship type, shown with
	 * its length and price, and 0x100 marks it bought.
	 */
	public static int[] createList(int type, int style) {
		int[] list = new int[16 + 2 * 32];
		list[0] = type;
		list[1] = style;
		list[2] = -1;
		list[15] = ScreenDraw.getFontHeight(0) + 4 + style;
		return list;
	}

	public static void setListRow(int[] list, int row, int value, int icon) {
		list[16 + 2 * row] = value;
		list[17 + 2 * row] = icon;
		list[3] = MathUtil.max(list[3], row + 1);
		Image img = icon >= 0 ? ScreenDraw.images[icon] : null;
		if (img != null)
			list[15] = MathUtil.max(list[15], img.getHeight() + 4 + list[1]);
		list[7] = (list[3] + list[0] - 1) / list[0] * list[15];
	}

	public static void selectListRow(int[] list, int row) {
		list[2] = row;
		int line = row / list[0];
		if (line < list[9])
			list[9] = line;
		else if (list[13] > 0 && line >= list[9] + list[13])
			list[9] = line - list[13] + 1;
	}

	public static void setListSize(int[] list, int w, int h) {
		Image arrow = ScreenDraw.images[4];
		list[6] = w;
		list[8] = h;
		list[13] = list[7] <= h ? (list[3] + list[0] - 1) / list[0]
				: MathUtil.max(1, (h - (arrow != null ? arrow.getHeight() + 2 : 0)) / list[15]);
	}

	// Keys 2 and 8 move the selection a line, 4 and 6 a cell in lists of several columns.
	public static void listKey(int[] list, int code, int type) {
		if (list[2] < 0 || type != GameScreen2.KEY_PRESS && type != GameScreen2.KEY_REPEAT)
			return;
		int key = GameCanvas.mapKeyCode(code);
		int step = key == GameScreen2.KEY_UP ? -list[0] : key == GameScreen2.KEY_DOWN ? list[0] : list[0] == 1 ? 0 : key == GameScreen2.KEY_LEFT ? -1 : key == GameScreen2.KEY_RIGHT ? 1 : 0;
		if (step != 0 && list[2] + step >= 0 && list[2] + step < list[3])
			selectListRow(list, list[2] + step);
	}

	public static void updateList(int[] list, int dt) {
		list[5] += dt;
	}

	// The value of the selected cell; -1, which has the bought bit set, when none is selected.
	public static int getListValue(int[] list) {
		return list[2] < 0 ? -1 : list[16 + 2 * list[2]];
	}

	private static void drawList(Graphics g, int[] list, int x, int y, int w, int h) {
		int cols = list[0];
		int rh = list[15];
		int cw = w / cols;
		int first = list[9] * cols;
		int lines = list[13] > 0 ? list[13] : (list[3] + cols - 1) / cols;
		for (int i = first; i < list[3] && i < first + lines * cols && list[5] >= (i - first) * 60; i++) {
			int cx = x + (i % cols) * cw;
			int cy = y + (i / cols - list[9]) * rh;
			int value = list[16 + 2 * i];
			Image img = list[17 + 2 * i] >= 0 ? ScreenDraw.images[list[17 + 2 * i]] : null;
			if (i == list[2]) {
				g.setColor(0x305080);
				g.fillRect(cx + 1, cy + 1, cw - 2, rh - 2);
				if (list[4] > 0 && ScreenDraw.images[list[4]] != null)
					g.drawImage(ScreenDraw.images[list[4]], cx + cw / 2, cy + rh / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			int ix = cx + list[1] / 2 + 2;
			if (img != null) {
				g.drawImage(img, cols == 1 ? ix : cx + cw / 2, cy + rh / 2, (cols == 1 ? Graphics.LEFT : Graphics.HCENTER) | Graphics.VCENTER);
				ix += img.getWidth() + 4;
			}
			int ship = value & 15;
			if (cols == 1 && ship > 0 && ship < 5) {
				int size = MathUtil.max(3, rh / 3);
				g.setColor((value & 0x100) != 0 ? 0x707070 : 0xA0A8B0);
				for (int j = 0; j < Game.unitTypes[ship][1]; j++)
					g.fillRect(ix + j * (size + 1), cy + (rh - size) / 2, size, size);
				if ((value & 0x100) == 0) {
					ScreenDraw.drawString(Integer.toString(BattleState.upgradeCosts[ship]), cx + cw - 4, cy + rh / 2, 0, Graphics.RIGHT | Graphics.VCENTER);
				} else {
					g.setColor(0x40FF40);
					g.drawLine(cx + cw - 4 - size, cy + rh / 2, cx + cw - 4 - size / 2, cy + rh / 2 + size / 2);
					g.drawLine(cx + cw - 4 - size / 2, cy + rh / 2 + size / 2, cx + cw - 4, cy + rh / 2 - size / 2);
				}
			}
		}
		Image arrow = ScreenDraw.images[4];
		if (arrow != null) {
			if (list[9] > 0)
				g.drawImage(arrow, x + w - 2, y, Graphics.RIGHT | Graphics.TOP);
			if (first + lines * cols < list[3])
				g.drawImage(arrow, x + w - 2, y + h, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}
}
