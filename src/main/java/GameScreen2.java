/*
 * Runs a screen state machine over a fixed ten-entry stack of int state ids, and drives entering,
 * input, fixed-step updates, painting and a staged loading sequence for subclasses. Subclasses
 * supply the abstract hooks, and push, pop, replaceTop and popTo reach enterCurrent through
 * onTransition, which resets per-state timers and calls onEnter. update advances time in 40 ms
 * steps and fires key repeats, while paint rebuilds visible slots only after markDirty and a
 * change in item or icon state. Loading runs loadStep from 0 up to getLoadStepCount() - 1 in
 * order: the last first-stage step calls enter and the last second-stage step calls refresh.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public abstract class GameScreen2 {
    public static final int KEY_DOWN = 56;
    /**
     * Event type for auto-repeat: update generates it for onInput, and dispatchEvent stops early
     * on it.
     */
    public static final int KEY_REPEAT = 2;
    public static final int KEY_LEFT = 52;
    public static final int KEY_RIGHT = 54;
    public static final int KEY_UP = 50;
    public static final int STATE_MAIN_MENU = 2;
    public static final int STATE_EXIT = 3;
    /**
     * A press arms key repeat for its code in dispatchEvent.
     */
    public static final int KEY_PRESS = 0;
    /**
     * A command event's code is stored in pendingCommand and acted on by the next update.
     */
    public static final int KEY_COMMAND = 3;
    /**
     * Length of one fixed logic step, giving 25 steps per second.
     */
    private static final int FRAME_MS = 40;
    private static final int REPEAT_INTERVAL = 100;
    /**
     * The first repeat comes on the 13th step (500 - 13 * 40 = -20), and later ones every third
     * step (100 - 3 * 40 = -20).
     */
    private static final int REPEAT_INITIAL_DELAY = 500;
    /**
     * At most five steps run per update (200 ms), and any further backlog is dropped.
     */
    private static final int MAX_STEPS_PER_UPDATE = 5;
    /**
     * push does no bounds check, so more than ten nested states overflows the array, and save
     * always writes all ten entries.
     */
    private static final int STACK_DEPTH = 10;

    public abstract void drawState(int state);

    public abstract int stageStepCount(boolean first);
    public abstract void onStep(int state, int time, int step);
    public abstract void onLoadStep(boolean first, int index);
    public abstract void onInput(int state, int type, int param);
    public abstract void onEnter(int state, boolean back);
    public abstract void saveSettings();
    public abstract void onLayout();

    /**
     * -1 means no command is waiting; update consumes it once.
     */
    public int pendingCommand = -1;
    /**
     * Once set by getExtraCount it stays true, so the 360 image steps stay in the extra count.
     */
    private boolean hasImageSteps;
    public Entity[] items;
    public final int itemCount;
    public final int slotCount;
    public boolean initDone;

    public boolean active;

    private int repeatDelay;
    private int repeatKey;

    public boolean goingBack;

    /**
     * Total time fed to update, compared against steppedTime, the time already used by fixed
     * steps; save and load keep both.
     */
    private int frameTime;
    private int steppedTime;

    public boolean cheatsOn;
    /**
     * Number of valid stack entries; at 0, dispatchEvent, update and paint do nothing.
     */
    public int stackDepth;
    private final int[] stack;
    /**
     * Milliseconds since the current state was entered; enterCurrent resets it.
     */
    public int elapsed;

    /**
     * Icons last shown by rebuildIfDirty; needsRebuild compares these with primaryIcon and
     * secondaryIcon.
     */
    private int lastPrimary;
    private int lastSecondary;

    public int primaryIcon;
    public int secondaryIcon;

    /**
     * Set by markDirty and cleared by the next paint's rebuildIfDirty.
     */
    public boolean needsRedraw;

    /**
     * While false, enter empties the stack first; setNextMode clears it.
     */
    public boolean started;
    /**
     * Forces needsRebuild to true; after a rebuild it holds whether the current state has an item.
     */
    public boolean loaded;

    /**
     * Canvas size last seen by checkScreenSize; loadFirstStage sets lastWidth to -1 to force
     * onLayout.
     */
    public static int lastWidth;
    public static int lastHeight;
    public static int[] values;
    public static int[] soundIds;

    public static Random random = new Random();
    private byte[] saveData;
    private byte[] settingsData;
    /**
     * Set by destroy and reported once by update as STATE_EXIT.
     */
    private static boolean pendingExit;

    public static int defaultWidth = GameCanvas.canvasWidth();
    public static int defaultHeight = GameCanvas.canvasHeight();


    /**
     * Draws three nested one-pixel rectangles just outside the box, two white inside a black one;
     * a 20x20 box at 10,10 gets white edges at 9..30 and 8..31 and black at 7..32.
     */
    public static void drawFrame(Graphics g, int left, int top, int width, int height, int background) {
        g.setColor(0xFFFFFF);
        g.drawRect(left - 1, top - 1, width + 1, height + 1);
        g.drawRect(left - 2, top - 2, width + 3, height + 3);
        g.setColor(0x000000);
        g.drawRect(left - 3, top - 3, width + 5, height + 5);
    }

    /**
     * Returns null while Display2 is locked or no save bytes exist; each call wraps the same bytes
     * in a new stream, so reading starts at the beginning every time.
     */
    public final DataInputStream openSaveStream() {
        DataInputStream input = null;
        if (Display2.isLocked()) {
            return null;
        }
        if (saveData != null) {
            input = new DataInputStream(new ByteArrayInputStream(saveData));
        }
        return input;
    }

    public final DataInputStream openSettingsStream() {
        if (settingsData != null) {
            return new DataInputStream(new ByteArrayInputStream(settingsData));
        }
        return null;
    }

    public final boolean hasSaveData() {
        return saveData != null;
    }

    public final void setSettingsData(byte[] data) {
        settingsData = data;
    }

    public final void setSaveData(byte[] data) {
        saveData = data;
    }

    /**
     * Writes both byte arrays to their record stores, including whatever setSaveData and
     * setSettingsData last stored.
     */
    public final void persist() {
        GameCanvas.writeRecordStore("GAME_SAVE", saveData, 1);
        GameCanvas.writeRecordStore("GAME_SETS", settingsData, 1);
    }

    /**
     * items is sized firstCount + secondCount; the static values array is replaced by each
     * construction; stored save and settings bytes are read after initItems.
     */
    public GameScreen2(int firstCount, int secondCount, int slots, int[] initialEntries, int[] initialSlots, int valueCount, ShadowFont titleFont, ShadowFont textFont, ShadowFont focusFont, ShadowFont statusFont) {
        stack = new int[STACK_DEPTH];
        lastPrimary = -1;
        lastSecondary = -1;
        itemCount = firstCount + secondCount;
        slotCount = slots;
        values = new int[valueCount];

        ScreenDraw.setFonts(titleFont, textFont, focusFont, statusFont);
        initItems();

        saveData = GameCanvas.readRecordStore("GAME_SAVE");
        settingsData = GameCanvas.readRecordStore("GAME_SETS");
    }

    /**
     * Runs its body once until clearCache clears initDone; the shared static image array is only
     * created when absent.
     */
    public final void initItems() {
        if (!initDone) {
            initDone = true;
            if (ScreenDraw.images == null) {
                ScreenDraw.initImages(slotCount);
            }
            if (items == null) {
                items = new Entity[itemCount];
            }
        }
    }

    /**
     * Does nothing while the display is closing; when the stack is empty it seeds state 0
     * directly, without onTransition, so onEnter is not called here.
     */
    public final void enter() {
        if (Display2.isClosing()) {
            return;
        }

        markDirty();

        if (!started) {
            reset();
        }

        if (stackDepth == 0) {
            stackDepth = 1;
            stack[0] = 0;
            goingBack = false;
        }
    }

    /**
     * Needs a non-empty stack; it re-enters the current state, so onEnter runs again and slots may
     * be cleared.
     */
    public final void refresh() {
        GameCanvas.showSlot(9, 0);
        markDirty();
        enterCurrent();
    }

    public final boolean hasState() {
        return stackDepth > 0;
    }

    /**
     * Precondition: stackDepth > 0, or the array index is -1.
     */
    public final int currentState() {
        return stack[stackDepth - 1];
    }

    public final int getDepth() {
        return stackDepth;
    }

    public final void replaceTop(int state) {
        int prev = stack[stackDepth - 1];
        stack[stackDepth - 1] = state;
        onTransition(prev, state);
    }

    /**
     * Needs at least one entry already, since it reads the entry below the new top.
     */
    public final void push(int state) {
        stack[stackDepth++] = state;
        onTransition(stack[stackDepth - 2], state);
    }

    /**
     * Removing the last entry ends the session through destroy; otherwise the entry below is
     * re-entered with goingBack set.
     */
    public final void pop() {
        if (stackDepth <= 1) {
            stackDepth = 0;
            destroy();
        } else {
            goingBack = true;
            stackDepth--;
            onTransition(stack[stackDepth], stack[stackDepth - 1]);
        }
    }

    private final void destroy() {
        pendingExit = true;
        saveSettings();
        persist();
        GameSession.running = false;
    }

    private final void reset() {
        stackDepth = 0;
    }

    /**
     * State 0 pops everything and so ends the session. Otherwise entries are dropped until the one
     * below the top equals state: with [0,5,7,9], popTo(5) leaves depth 2 with 5 on top. If state
     * is absent, depth reaches 0 with no transition.
     */
    public final void popTo(int state) {
        int prev = stack[stackDepth - 1];
        if (state == 0) {
            stackDepth = 1;
            pop();
        } else {
            while (--stackDepth > 0) {
                if (stack[stackDepth - 1] == state) {
                    goingBack = true;
                    onTransition(prev, stack[stackDepth - 1]);
                    return;
                }
            }
        }
    }

    /**
     * Searches only below the top entry, so the current state itself is never matched.
     */
    public final boolean containsState(int state) {
        for (int i = stackDepth - 2; i >= 0;) {
            if (stack[i--] == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both arguments are ignored; clearing active pauses input and stepping, and it stays false if
     * the new top is outside the items range.
     */
    public final void onTransition(int oldIndex, int newIndex) {
        active = false;
        enterCurrent();
    }

    /**
     * Only states that index into items are entered. goingBack is read and cleared so the next
     * entry counts as forward, and any held-key repeat is cancelled.
     */
    private final synchronized void enterCurrent() {
        int state = currentState();
        if (state >= 0 && state < items.length) {
            active = true;
            elapsed = 0;
            boolean nav = goingBack;
            goingBack = false;
            repeatKey = 0;
            onEnter(state, nav);
            flush(false);
        }
    }

    /**
     * State 43 receives every event type, including repeats, before repeats are discarded; any
     * other event cancels repeat and a press re-arms it. onInput runs only while active.
     */
    public synchronized void dispatchEvent(int type, int code) {
        if (!hasState()) {
            return;
        }

        if (type == KEY_COMMAND) {
            pendingCommand = code;
        }

        if (currentState() == 43) {
            ScreenManager.keyPressed(code, type);
        }

        if (type == KEY_REPEAT) {
            return;
        }

        repeatDelay = 0;
        repeatKey = 0;

        if (type == KEY_PRESS) {
            repeatDelay = REPEAT_INITIAL_DELAY;
            repeatKey = code;
        }

        if (active && getDepth() > 0 && currentState() >= 0) {
            onInput(currentState(), type, code);
        }
    }

    /**
     * Returns STATE_EXIT after destroy, 1 for command 9, STATE_MAIN_MENU for command 13, and 0
     * otherwise; other commands are dropped.
     */
    public int update(int delta) {

        if (pendingExit) {
            pendingExit = false;
            return STATE_EXIT;
        }

        if (!hasState()) {
            return 0;
        }

        if (pendingCommand != -1) {
            int target = pendingCommand;
            pendingCommand = -1;
            if (target == 9) {
                return 1;
            }
            if (target == 13) {
                return STATE_MAIN_MENU;
            }
        }

        // Example: with no backlog, delta 100 runs steps at 40, 80 and 120, leaving steppedTime 20
        // ms ahead of frameTime.
        int steps = MAX_STEPS_PER_UPDATE;
        frameTime += delta;

        // Catch up in fixed steps; give up after a few and skip the remaining time
        while (steppedTime < frameTime && active && getDepth() > 0) {
            if (--steps < 0) {
                steppedTime = frameTime;
                break;
            }

            steppedTime += FRAME_MS;
            elapsed += FRAME_MS;

            if (repeatKey != 0) {
                repeatDelay -= FRAME_MS;
                if (repeatDelay <= 0) {
                    onInput(currentState(), KEY_REPEAT, repeatKey);
                    repeatDelay = REPEAT_INTERVAL;
                }
            }

            // The repeat may have emptied the stack.
            if (getDepth() > 0) {
                // onStep gets the accumulated frameTime as its time argument, not the time of this
                // step.
                onStep(currentState(), frameTime, FRAME_MS);
            }
        }

        return 0;
    }
    private void checkScreenSize() {
        if (GameCanvas.canvasWidth() != lastWidth || GameCanvas.canvasHeight() != lastHeight) {
            lastWidth = GameCanvas.canvasWidth();
            lastHeight = GameCanvas.canvasHeight();
            onLayout();
        }
    }

    /**
     * The size check runs before setTarget so that onLayout sees the new size; the static graphics
     * reference is cleared after drawing.
     */
    public void paint(Graphics g) {

        if (!hasState()) {
            return;
        }

        currentState();
        checkScreenSize();
        ScreenDraw.setTarget(g, lastWidth, lastHeight);
        rebuildIfDirty();
        drawState(currentState());
        ScreenDraw.graphics = null;
    }

    /**
     * Short-circuits when the stack is empty, so items is only indexed with a valid state.
     */
    public final boolean needsRebuild() {
        return getDepth() == 0 || items[currentState()] != null || loaded || primaryIcon != lastPrimary || secondaryIcon != lastSecondary;
    }

    public final void flush(boolean force) {
        if (force || needsRebuild()) {
            GameCanvas.clearSlots();
        }
    }

    public final void markDirty() {
        loaded = true;
        needsRedraw = true;
    }

    /**
     * State 43 is redrawn by ScreenManager and skips slot handling. Because loaded is set from the
     * item's presence, states with an item rebuild on every dirty paint.
     */
    private final void rebuildIfDirty() {

        if (needsRedraw) {
            needsRedraw = false;

            if (currentState() == 43) {
                ScreenManager.updateScreen();
                return;
            }

            if (!needsRebuild()) {
                return;
            }
            GameCanvas.clearSlots();

            Entity item = items[currentState()];
            if (item != null) {
                showCurrent();
            }

            if (primaryIcon >= 0) {
                GameCanvas.showSlot(primaryIcon, 0);
            }

            if (secondaryIcon >= 0) {
                GameCanvas.showSlot(secondaryIcon, 0);
            }

            loaded = item != null;
            lastPrimary = primaryIcon;
            lastSecondary = secondaryIcon;
        }
    }

    public void showCurrent() {
        Entity entity = items[currentState()];
        if (entity != null) {
            entity.show();
        }
    }

    public void setCheatsOn(boolean on) {
        this.cheatsOn = on;
    }

    public void save(DataOutputStream out) throws IOException {
        // Layout is 13 ints: depth, all 10 stack entries, frameTime, steppedTime.
        out.writeInt(stackDepth);

        // All ten entries are written, so the record is always 13 ints, or 52 bytes.
        for (int i = 0; i < STACK_DEPTH;) {
            out.writeInt(stack[i++]);
        }

        out.writeInt(frameTime);
        out.writeInt(steppedTime);
    }

    public void load(DataInputStream input, boolean restoreStack) throws IOException {
        if (restoreStack) {
            stackDepth = input.readInt();

            for (int i = 0; i < STACK_DEPTH;) {
                stack[i++] = input.readInt();
            }
        } else {
            // Skips the depth and ten stack ints so that frameTime and steppedTime are read from
            // their places.
            for (int i = 0; i < STACK_DEPTH + 1; i++) {
                input.readInt();
            }
        }

        frameTime = input.readInt();
        steppedTime = input.readInt();
    }

    /**
     * Calling getExtraCount can set hasImageSteps, which changes the count from then on.
     */
    public final int getLoadStepCount() {
        return getFirstCount() + getExtraCount() + ScreenManager.getSetupSteps();
    }

    /**
     * Example with first = 10 and extra = 365: step 12 becomes second-stage offset 2, and step 376
     * becomes setupScreen(1).
     */
    public final void loadStep(int step) {
        int first = getFirstCount();

        if (step < first) {
            loadFirstStage(step);
        } else {
            int offset = step - first;
            int extra = getExtraCount();
            if (offset < extra) {
                loadSecondStage(offset);
            } else {
                ScreenManager.setupScreen(offset - extra);
            }
        }
    }

    public final int getFirstCount() {
        // Seven fixed steps, then the subclass's own. stageStepCount(true) = 3 gives 10 steps, with
        // steps 7 to 9 passed on as ids 0 to 2.
        return 7 + stageStepCount(true);
    }

    public final void loadFirstStage(int step) {

        int originalStep = step;
        // Step 0 prepares items, forces a layout pass and reads the image id table once; steps 1
        // to 6 load images 0 to 5.
        if (step == 0) {
            initItems();

            lastWidth = -1;
            checkScreenSize();

            if (ScreenDraw.imageIds == null) {
                ScreenDraw.imageIds = readIntArray(458781);
            }
        } else if (--step < 6) {
            ScreenDraw.loadImage(step);
        } else {
            runLoadStep(true, step - 6);
        }

        // The last first-stage step enters the initial state.
        if (originalStep + 1 == getFirstCount()) {
            enter();
        }
    }

    private void runLoadStep(boolean first, int id) {
        onLoadStep(first, id);
    }

    public final int getExtraCount() {
        // Needs images with more than six entries; images[6] stands for whether the extra images
        // are present.
        if (ScreenDraw.images[6] != null && !hasImageSteps) {
            return stageStepCount(false);
        }
        // Image slots are missing: prepend 360 image-loading steps from now on
        hasImageSteps = true;
        return 360 + stageStepCount(false);
    }

    public final void loadSecondStage(int step) {
        if (Display2.isClosing()) {
            return;
        }

        int originalStep = step;

        // With image steps, offsets 0 to 359 load images 6 to 365, and offset 362 becomes subclass
        // step 2.
        if (hasImageSteps) {
            if (step >= 360) {
                step -= 360;
            } else {
                ScreenDraw.loadImage(6 + step);
                return;
            }
        }

        runLoadStep(false, step);

        // Only the last step refreshes, which enters the current state after loading.
        if (originalStep + 1 == getExtraCount()) {
            refresh();
        }
    }

    /**
     * The next initItems reallocates the images and items.
     */
    public void clearCache() {
        ScreenDraw.images = null;
        initDone = false;
        items = null;
    }

    /**
     * Keeps the six images loaded in the first stage; a null images[6] makes getExtraCount add the
     * image steps again.
     */
    public void clearExtraSlots() {
        if (ScreenDraw.images != null) {
            for (int i = 6; i < slotCount; i++) {
                ScreenDraw.images[i] = null;
            }
        }
    }

    /**
     * KEY_LEFT gives -1, KEY_RIGHT gives +1, and any other key 0.
     */
    public static final int leftRightDirection(int key) {
        switch (key) {
            case KEY_LEFT:
                return -1;
            case KEY_RIGHT:
                return 1;
        }
        return 0;
    }

    public static final int upDownDirection(int key) {
        switch (key) {
            case KEY_UP:
                return -1;
            case KEY_DOWN:
                return 1;
        }
        return 0;
    }

    /**
     * Ignores a missing table, an out-of-range index and entries of -1.
     */
    public static final void playSound(int index) {
        if (soundIds != null && index >= 0 && index < soundIds.length && soundIds[index] != -1) {
            GameCanvas.playSound(soundIds[index], 1);
        }
    }

    /**
     * Format: one skipped short, a signed short count, then that many ints; returns null on
     * IOException.
     */
    public static final int[] readIntArray(int id) {
        try {
            DataInputStream stream = GameCanvas.openStream(id);
            stream.readShort();
            short length = stream.readShort();
            int[] data = new int[length];
            for (int i = 0; i < data.length; i++) {
                data[i] = stream.readInt();
            }
            stream.close();
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Also hands mode to GameScreen through a static field.
     */
    public void setNextMode(int mode) {

        this.started = false;
        GameScreen.nextModeValue = mode;
    }
}
