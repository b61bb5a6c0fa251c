import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * A windowless phone: starts BattleMidlet in MicroEmulator as org.microemu.app.Headless does, with
 * the JAD's properties plus the given ones, and runs GameMidlet.run's loop body one frame at a time
 * on the test's thread, so that a failure surfaces instead of being swallowed by the loop.
 */
public class Phone {
    static BattleMidlet midlet;
    static GameCanvas canvas;
    static Graphics screen;
    // Where a ship does not fit, the player walks the selection at random (or turns it) and tries again.
    static java.util.Random walk = new java.util.Random(3);

    /** Boots once per JVM; a later call reboots the game on the same phone. */
    static void boot(String extraJad) throws Exception {
        if (midlet != null) {
            reboot();
            return;
        }
        File jad = File.createTempFile("phone", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Naval Battle,,BattleMidlet\nMIDlet-Name: Naval Battle\nMIDlet-Vendor: test\n"
            + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n" + extraJad);
        w.close();
        // With a game thread already set, resumeGame starts none: frame() runs the loop instead.
        GameMidlet.gameThread = new Thread();
        final DisplayComponent dc = new NoUiDisplayComponent();
        final InputMethod im = new J2SEInputMethod();
        final FontManager fm = new J2SEFontManager();
        final DeviceDisplay[] dd = new DeviceDisplay[1];
        EmulatorContext ctx = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd[0]; }
            public FontManager getDeviceFontManager() { return fm; }
            public java.io.InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        dd[0] = new J2SEDeviceDisplay(ctx);
        Common emulator = new Common(ctx);
        emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
            "--appclassloader", "system", "--propertiesjad", jad.getPath(), "BattleMidlet"})),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        for (int i = 0; i < 1000 && (GameMidlet.getInstance() == null || !GameMidlet.getInstance().started); i++)
            Thread.sleep(10);
        midlet = (BattleMidlet) GameMidlet.getInstance();
        canvas = (GameCanvas) get(GameCanvas.class, null, "instance");
        screen = Image.createImage(240, 320).getGraphics();
        set(GameMidlet.class, midlet, "frameTimes", new int[8]);
        midlet.initTiming();
        seed();
        GameCanvas.initialize();
        midlet.handleInput(2);
    }

    /** The same random draws on every run. */
    static void seed() throws Exception {
        GameScreen2.random = new java.util.Random(7);
        walk = new java.util.Random(3);
        set(MathUtil.class, null, "seed", new Integer(7));
    }

    /** A fresh start of the game on the same phone, with its memory wiped. */
    static void reboot() throws Exception {
        String[] stores = {"GAME_SAVE", "GAME_SETS", "settings", "pc"};
        for (int i = 0; i < stores.length; i++)
            GameCanvas.writeRecordStore(stores[i], null, 1);
        set(GameCanvas.class, null, "stateHandler", null);
        set(GameScreen2.class, null, "pendingExit", Boolean.FALSE);
        GameCanvas.applyVolumeLevel(0);
        TileMap.currentNode = -1;
        Game.matchRunning = false;
        midlet.destroyed = false;
        seed();
        GameCanvas.initialize();
        set(BattleMidlet.class, midlet, "flow", null);
        set(BattleMidlet.class, midlet, "scene", null);
        midlet.handleInput(2);
    }

    static Object get(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Class c, Object o, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    /** One pass of GameMidlet.run's loop with a frame of dt ms, its paint included. */
    static void frame(int dt) throws Exception {
        if (!((Boolean) get(GameMidlet.class, null, "timeReset")).booleanValue())
            GameCanvas.getStateHandler().setDirection(dt);
        set(GameMidlet.class, null, "timeReset", Boolean.FALSE);
        GameCanvas.flushInput();
        midlet.updateGame(dt);
        // As repaintNow's paint: the game, then its soft keys.
        set(GameCanvas.class, null, "painting", Boolean.TRUE);
        canvas.paint(screen);
        set(GameCanvas.class, null, "painting", Boolean.FALSE);
    }

    static void frames(int n, int dt) throws Exception {
        for (int i = 0; i < n; i++)
            frame(dt);
    }

    /** Runs frames until the menu flow rests on node; false after max frames. */
    static boolean until(int node, int max) throws Exception {
        for (int i = 0; i < max; i++) {
            if (TileMap.currentNode == node && ((Integer) get(TileMap.class, flow(), "pendingIndex")).intValue() == -1)
                return true;
            frame(40);
        }
        return false;
    }

    /** Presses and releases a key, a frame each: '0'..'9' = 48..57, -6/-7 soft keys. */
    static void key(int code) throws Exception {
        canvas.keyPressed(code);
        frame(40);
        canvas.keyReleased(code);
        frame(40);
    }

    static void keys(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++)
            key(codes[i]);
    }

    static TileMap flow() throws Exception {
        return (TileMap) get(BattleMidlet.class, midlet, "flow");
    }

    static TitleScreen scene() throws Exception {
        return (TitleScreen) get(BattleMidlet.class, midlet, "scene");
    }

    static GameScreen session() throws Exception {
        return (GameScreen) get(TitleScreen.class, scene(), "session");
    }

    /** The menu or form the flow shows. */
    static Entity menu() throws Exception {
        return (Entity) get(TileMap.class, flow(), "activeItem");
    }

    /** The widget that takes the keys: the flow's menu, the wager dialog or the game's panel. */
    static Entity widget() throws Exception {
        if (menu() != null)
            return menu();
        if (state() == 43)
            return ((Entity[]) get(ScreenManager.class, null, "screens"))[((Integer) get(ScreenManager.class, null, "currentScreen")).intValue()];
        return session().items[state()];
    }

    /** Moves the widget's cursor to item and fires it. */
    static void choose(int item) throws Exception {
        for (int i = 0; i < 12 && widget().getCursor() != item; i++)
            key(widget().getCursor() < item ? 56 : 50);
        key(53);
    }

    /** The game screen's state, -1 with none. */
    static int state() throws Exception {
        GameScreen s = session();
        return s.hasState() ? s.currentState() : -1;
    }

    /** Boots to the main menu past the intro. */
    static void toMenu(String extraJad) throws Exception {
        boot(extraJad);
        if (!until(20, 300))
            throw new AssertionError("no intro, at node " + TileMap.currentNode);
        key(-7);
        key(53);
        if (!until(0, 300))
            throw new AssertionError("no main menu, at node " + TileMap.currentNode);
    }

    /**
     * Plays the humans' part until the game screen reaches state stop: confirms messages,
     * hand-overs and briefings, places the fleet and fires at the cells of the
     * other side's ships. False after max steps.
     */
    static boolean play(int stop, int max) throws Exception {
        for (int i = 0; i < max; i++) {
            int st = state();
            if (st == stop)
                return true;
            int me = Game.getCurrentPlayer();
            if (st == 6) {
                int n = Game.unitCountPerPlayer[me];
                key(53);
                if (Game.unitCountPerPlayer[me] == n)
                    key(new int[] {49, 50, 52, 54, 56}[walk.nextInt(5)]);
            } else if (",13,15,24,27,31,32,37,42,46,".indexOf("," + st + ",") >= 0) {
                key(53);
            } else if (ready()) {
                int[] c = target(1 - me);
                byte[] sel = Game.unitData[me];
                key(sel[0] < c[0] ? 54 : sel[0] > c[0] ? 52 : sel[1] < c[1] ? 56 : sel[1] > c[1] ? 50 : 53);
            } else {
                frame(40);
            }
        }
        return false;
    }

    /** In a battle, the player on the phone may act. */
    static boolean ready() throws Exception {
        return state() == 5 && Game.hasActionsLeft() && Game.getCurrentPlayer() == Game.activePlayer && !Game.hasPendingCommands()
            && !Display2.isEffectRunning() && !Display2.isAnimating(true);
    }

    /** One step of play (see play). */
    static void step() throws Exception {
        play(-9, 1);
    }

    /** The first cell of side's ships not yet fired at. */
    static int[] target(int side) {
        for (int u = 0; u < Game.unitCountPerPlayer[side]; u++) {
            int[] ship = Game.units[side][u];
            for (int s = 0; s < Game.unitTypes[ship[2]][1]; s++) {
                int x = ship[0] + (ship[3] == 0 ? s : 0);
                int y = ship[1] + (ship[3] == 1 ? s : 0);
                if (!Game.isMarked(x, y, side))
                    return new int[] {x, y};
            }
        }
        return new int[] {0, 0};
    }
}
