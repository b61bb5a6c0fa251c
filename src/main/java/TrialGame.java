/*
 * Limits a trial by launch count and play time, showing one of three menu forms. The constructor
 * reads a link text, a seconds limit and a run limit, bumps a stored run counter and starts on
 * form 1 once runs exceed the limit. isAlive picks a form, getDelay builds forms lazily and feeds
 * commands to the shown one, and setDirection counts time while timing and switches to form 1 once
 * the limit passes. Without text 10 the class is unavailable and most methods return early.
 */
import javax.microedition.lcdui.Graphics;

public class TrialGame implements Actor, Runnable {
    private Entity currentForm;
    private Entity[] forms;
    private String link;
    /**
     * Index into forms: 1 once runs or time are used up, 2 after isAlive(4), otherwise 0.
     */
    private int state = 0;
    private int elapsedTime;
    /**
     * Milliseconds of allowed timed play; 0 means no time limit.
     */
    private int trialLimit;
    private boolean timing;
    /**
     * Stored as one byte, so the count wraps: 128 is read back as -128.
     */
    private int runCount;
    private int maxRuns;
    private boolean linkEnabled;
    private boolean available;
    private boolean expired;

    public TrialGame() {
        this.link = GameCanvas.getText(10);
        this.available = this.link != null;
        // The text "nolink" hides the link soft key while the class stays available.
        this.linkEnabled = !"nolink".equals(link);

        String seconds = GameCanvas.getText(11);
        if (seconds != null) {
            int secondsInt = Integer.parseInt(seconds);
            // Example: text "300" gives 300000 ms; non-numeric text makes parseInt throw.
            trialLimit = secondsInt * 1000;
        }

        String runs = GameCanvas.getText(12);
        if (runs != null) {
            maxRuns = Integer.parseInt(runs);
            // A run limit of 0 leaves the stored counter untouched.
            if (maxRuns != 0) {
                byte[] data = GameCanvas.readRecordStore("pc");
                if (data != null) {
                    runCount = data[0];
                } else {
                    data = new byte[1];
                }
                // With maxRuns 3, the fourth launch stores 4 and starts in state 1.
                data[0] = (byte) (++runCount);
                GameCanvas.writeRecordStore("pc", data, 1);
                if (runCount > maxRuns) {
                    state = 1;
                }
            }
        }
    }

    @Override
    public boolean isAlive(int param) {
        if (!available) {
            return false;
        }

        if (param == 2) {
            GameCanvas.setSaveAllowed(false);
            if (runCount > maxRuns) {
                state = 1;
            } else {
                state = 0;
            }
            return true;
        }

        if (param == 4) {
            timing = false;
            state = 2;
            return true;
        }

        return false;
    }

    @Override
    public int getDelay(int command) {
        if (!available) {
            return 2;
        }

        if (expired) {
            return 0;
        }

        int result = 0;

        if (forms == null) {
            update();
        }

        if (currentForm != null && currentForm == forms[state]) {
            int[] event = currentForm.update(command);
            if (event != null) {
                if (event[1] == 1) {
                    timing = true;
                    result = 4;
                } else if (event[1] == 24) {
                    GameMidlet.openUrl(link);
                    expired = true;
                } else if (event[1] == 5) {
                    timing = true;
                    result = 4;
                } else if (event[1] == 6) {
                    expired = true;
                }
            }
        } else {
            currentForm = forms[state];
            currentForm.show();
        }

        // A non-zero result drops the forms so the next call rebuilds them, starting from state 0.
        if (result != 0) {
            state = 0;
            GameCanvas.clearSlots();
            currentForm = null;
            forms = null;
        }

        // Expiry closes the app, ignores any exception, and makes later calls return 0.
        if (expired) {
            try {
                GameMidlet.getInstance().destroyApp(false);
            } catch (Exception ex) {
            }
        }

        return result;
    }

    @Override
    public void paint(Graphics g) {
        if (!available) {
            return;
        }

        if (currentForm != null) {
            currentForm.draw(g, 0, 0);
        }
    }

    @Override
    public void setPosition(int x, int y) {
        if (!available || expired) {
            return;
        }

        if (currentForm != null) {
            currentForm.keyPressed(x, y);
        }
    }

    @Override
    public void run() {
    }

    /**
     * Builds all three forms; the title shows the remaining runs as maxRuns - runCount + 1, so
     * with limit 3 the first run shows 3.
     */
    public void update() {
        String title = GameCanvas.getString(-2);
        String message;

        if (maxRuns > 0) {
            title = title + "\\n"
                    + GameCanvas.formatString(GameCanvas.getString(-2), new String[]{"" + (maxRuns - runCount + 1)});
            if (runCount > maxRuns) {
                message = GameCanvas.getString(-2);
            } else {
                message = GameCanvas.getString(-2);
            }
        } else {
            message = GameCanvas.getString(-2);
        }

        String trialMessage;
        String returnMessage;

        if (linkEnabled) {
            GameCanvas.putSlot(24, 401, null, 0);
            trialMessage = message + "\\n" + GameCanvas.getString(-2);
            returnMessage = GameCanvas.getString(-2);
        } else {
            returnMessage = GameCanvas.getString(-2);
            trialMessage = message + "\\n" + returnMessage;
        }

        forms = new Entity[3];
        int background = 0;
        String header = GameCanvas.getString(-2);

        forms[0] = GameMidlet.getInstance().createMenu();
        forms[0].setStyle(1, 2, background);
        forms[0].addTitle(header, null, 1);
        forms[0].addItem(1, 1, title, null, 0);
        forms[0].setSoftKey(1, 0);
        forms[0].setSize(GameCanvas.canvasWidth(), GameCanvas.canvasHeight());

        forms[1] = GameMidlet.getInstance().createMenu();
        forms[1].setStyle(1, 2, background);
        forms[1].addTitle(header, null, 1);
        forms[1].addItem(1, 1, trialMessage, null, 0);
        if (linkEnabled) {
            forms[1].setSoftKey(24, 0);
        }
        forms[1].setSoftKey(6, 1);
        forms[1].setSize(GameCanvas.canvasWidth(), GameCanvas.canvasHeight());

        forms[2] = GameMidlet.getInstance().createMenu();
        forms[2].setStyle(1, 2, background);
        forms[2].addTitle(header, null, 1);
        forms[2].addItem(1, 1, returnMessage, null, 0);
        if (linkEnabled) {
            forms[2].setSoftKey(24, 0);
        }
        // When runs are used up, form 2 offers only the expiring key 6 instead of the continuing
        // key 5.
        if (runCount > maxRuns) {
            forms[2].setSoftKey(6, 1);
        } else {
            forms[2].setSoftKey(5, 1);
        }
        forms[2].setSize(GameCanvas.canvasWidth(), GameCanvas.canvasHeight());
    }

    @Override
    public void setDirection(int delta) {
        // Counts only between a starting event and expiry; passing the limit shows form 1 and
        // sends 5 to the midlet.
        if (!timing) {
            return;
        }

        if (trialLimit != 0) {
            elapsedTime += delta;
            if (elapsedTime > trialLimit) {
                state = 1;
                timing = false;
                GameMidlet.getInstance().handleInput(5);
            }
        }
    }

    @Override
    public String getName() {
        if (!available) {
            return null;
        }
        return GameCanvas.getString(-2);
    }

    @Override
    public int getSize() {
        return available ? 4 : 2;
    }
}
