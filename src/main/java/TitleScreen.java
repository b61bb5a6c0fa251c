/*
 * Runs the title side of the game as a Scene: the caller passes numeric state ids into tick,
 * drawNode, enterNode, keyEvent and the menu-building callbacks, and each one branches on that id.
 * State 20 plays an intro slideshow over four scrolling parallax layers. State 26 hands update,
 * paint and keys to a GameScreen session, and the dialog states go to the Actor returned by
 * GameCanvas.getStateHandler. Menus are filled through addButton, addChoice and addRange, which
 * drop items that isMenuEnabled rejects. Resources load in staged groups through getGroupSteps and
 * loadGroupStep and are released in unloadGroup; group 4 must build images, captions and introMenu
 * before state 20 is entered or drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleScreen implements Scene {
    /**
     * When true, loading step 0 of group 4 copies the source image into an OffscreenBuffer and
     * drops the Image; unloading group 4 then drops the buffer too.
     */
    private static boolean useBuffer = true;
    private Image[] images;
    private String[] captions;
    private Listener controller;
    private GameScreen session;
    private Image sourceImage;
    /**
     * Intro countdown in ms: 3000 from the constructor, 5000 on entering state 20. It only
     * decreases once introPhase reaches 10, and tick returns -2 as soon as it goes below zero.
     */
    private int introTimer;
    private OffscreenBuffer buffer;
    private Image background;
    private Image overlay;
    private Image progressFill;
    private Image progressFrame;
    private Entity menu;
    private int currentState;
    /**
     * Set by refresh while the display is unlocked and consumed by the next tick, which checks it
     * against input 26 to leave a running session.
     */
    private boolean resumePending;
    /**
     * Track id last started by updateSoundMode; -1 means none, so the next menu state restarts its
     * music.
     */
    private int lastSoundId;
    private int selectedIndex;
    // key sequence that unlocks the cheat
    private static final int[] cheatCode = new int[]{55, 56, 54, 51, 50, 50, 52, 51, 50, 56};
    private boolean cheatDone;
    /**
     * Ring buffer of the last cheatCode.length keys, allocated on the first key recorded in state
     * 0.
     */
    private int[] cheatInput;
    /**
     * Count of keys recorded so far; modulo cheatCode.length it gives the next write slot in
     * cheatInput.
     */
    private int cheatPos;
    private Entity cheatNotice;
    /**
     * Remaining ms for the cheat notice; tick counts it down and releases the notice when it
     * reaches zero.
     */
    private int hintTimer;
    private boolean savePending;
    private boolean soundOn;
    /**
     * True when the state handler reports size 4 or a dialog ends with delay 4; formatLabel then
     * swaps the first type-3 label for string -2.
     */
    private boolean isFreeVersion;
    private Actor dialog;
    /**
     * True only while state 26 is entered; while false, every tick calls GameMidlet.markTimeReset.
     */
    private boolean busy;
    /**
     * Read from dialog.isAlive(2) at group 3 step 0; takesFirstLink returns it for link 33.
     */
    private boolean canContinue;
    /**
     * Set by prepare so that the first tick afterwards returns 0 without doing any other work.
     */
    private boolean skipNextKey;
    private ShadowFont emptyLabel;
    private ShadowFont titleLabel;
    private ShadowFont menuLabel;
    private ShadowFont statusLabel;
    private ShadowFont helpLabel;
    private boolean menuLoaded;
    /**
     * Set on entering state 4 or 10 and flushed to the "settings" record the next time state 0 is
     * entered.
     */
    private boolean saveSettingsPending;
    /**
     * Intro slide number from 1 upward; values below 10 draw frames and captions, 10 or more show
     * only the background.
     */
    private int introPhase;
    /**
     * True while the caption slides (drawSlideFrame), false while a frame is held (drawHeldFrame
     * plus introMenu).
     */
    private boolean animating;
    private boolean frameHeld;
    /**
     * Horizontal slide distance in pixels: 0 to imgW brings the caption to the centre, imgW to
     * 2*imgW carries it off.
     */
    private int scrollX;
    /**
     * Ms left before the held frame advances; reset to 10000 whenever it expires.
     */
    private int frameTimer;
    private int animTimer;
    private boolean layer3Idle;
    private boolean layer2Idle;
    private boolean layer1Idle;
    private boolean layer2bIdle;
    /**
     * The layer offsets and accumulators are static, so the parallax keeps its position across
     * TitleScreen instances and re-entries to the intro.
     */
    private static int layer3X;
    private static int layer2X;
    private static int layer1X;
    private static int layer2bX;
    private static int accum50;
    private static int accum200;
    private static int accum300;
    private static int accum100;
    /**
     * Text box shown under held intro frames; built in loadImages type 14, so it is null until
     * that step has run.
     */
    private Entity introMenu;

    /**
     * Builds the title font and the session, reads the free-version flag from the state handler
     * and restores the saved volume. Images and menus are not loaded here but through
     * loadGroupStep.
     */
    public TitleScreen(Listener listener, ShadowFont menuFont, ShadowFont statusFont, ShadowFont helpFont) {
        this.introTimer = 3000;
        this.isFreeVersion = false;
        this.lastSoundId = -1;
        this.selectedIndex = -1;
        this.controller = listener;
        try {
            Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            // If this load throws IOException, titleLabel stays null and the session below is
            // still created with it.
            Image fontImage = GameCanvas.getImage(-1);
            this.titleLabel = new ShadowFont(fontImage, (DataInputStream)null, titleFont, 16777215, 0);
        } catch (IOException ignoredFont) {
        }

        // When the state handler reports size 4, null data is written to both game records before
        // the session is created.
        if (GameCanvas.getStateHandler().getSize() == 4) {
            GameCanvas.writeRecordStore("GAME_SAVE", (byte[])null, 1);
            GameCanvas.writeRecordStore("GAME_SETS", (byte[])null, 1);
        }

        this.session = new GameScreen(menuFont, this.titleLabel, helpFont, statusFont);
        this.helpLabel = helpFont;
        this.menuLabel = menuFont;
        this.statusLabel = statusFont;
        this.savePending = false;
        this.soundOn = false;
        this.dialog = GameCanvas.getStateHandler();
        this.isFreeVersion = this.dialog.getSize() == 4;

        try {
            // A font with no image, colour 0 and -1; attach gives it to items 7 and 8 in phase 1.
            this.emptyLabel = new ShadowFont((Image)null, (DataInputStream)null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (IOException ignoredLabel) {
        }

        this.introPhase = 1;
        this.lastSoundId = -1;
        // Restores the volume from byte 1 of the "settings" record if it exists.
        this.loadSettings();
    }

    /**
     * Releasing the entity and nulling the field lets drawItem stop drawing the notice in state 0.
     */
    private void disposeCheatNotice() {
        if (this.cheatNotice != null) {
            this.cheatNotice.release();
            this.cheatNotice = null;
        }

    }

    /**
     * Centres a box three quarters of the canvas wide and three quarters high less one text line.
     * Example for 240x320 with a 20-pixel line: w = 180, h = 320-80-20 = 220, x = (240-180)>>1 =
     * 30, y = (320-220)>>1 = 50, shown for 2000 ms.
     */
    private void buildCheatNotice() {
        int w = GameCanvas.canvasWidth() - (GameCanvas.canvasWidth() >> 2);
        int h = GameCanvas.canvasHeight() - (GameCanvas.canvasHeight() >> 2) - GameCanvas.getLineHeight();
        int x = GameCanvas.canvasWidth() - w >> 1;
        int y = GameCanvas.canvasHeight() - h >> 1;
        this.hintTimer = 2000;
        this.cheatNotice = new Entity();
        this.cheatNotice.setStyle(1, 1, 3);
        this.cheatNotice.addItem(0, 1, GameCanvas.getString(18), (Image[])null, -1);
        this.cheatNotice.setSoftKey(1, 0);
        this.cheatNotice.setFlags(4);
        this.cheatNotice.setBounds(x, y, w, h);
    }

    /**
     * Resetting lastSoundId makes the next enterNode restart the menu track after the display
     * comes back.
     */
    public void refresh() {
        Object ignored = null;
        if (!Display2.isLocked()) {
            this.resumePending = true;
            this.lastSoundId = -1;
        }

    }

    /**
     * Advances the scene for state input by dt ms. Returns 0 when a key is being skipped, -1 to
     * stay, and -2, -3, 8 or 10 when the state ends; the caller decides what those codes lead to.
     */
    public int tick(int input, int dt) {
        if (!this.busy) {
            GameMidlet.markTimeReset();
        }

        if (this.skipNextKey) {
            this.skipNextKey = false;
            return 0;
        } else {
            if (this.resumePending) {
                this.resumePending = false;
                // On the first tick after a refresh in state 26, session states 5, 6, 8, 16 and 43
                // fire event 10 and leave with 8; any other state only clears one GameScreen flag,
                // chosen by Game.isSinglePlayer.
                if (input == 26) {
                    int sceneId = this.session.currentState();
                    if (sceneId == 5 || sceneId == 6 || sceneId == 8 || sceneId == 16 || sceneId == 43) {
                        this.controller.onEvent(10);
                        return 8;
                    }

                    if (Game.isSinglePlayer()) {
                        GameScreen.menuRefreshed = false;
                    } else {
                        GameScreen.skipIntro = false;
                    }
                }
            }

            switch (input) {
                case 17: {
                    // GameScreen2.values 0 and 1 belong to state 17 and values 2 and 3 to state 18.
                    // attach reads them back into the same items.
                    int first = this.menu.getSelection(1);
                    int second = this.menu.getSelection(2);
                    GameScreen2.values[0] = first;
                    GameScreen2.values[1] = second;
                    break;
                }
                case 18: {
                    int first = this.menu.getSelection(1);
                    int second = this.menu.getSelection(2);
                    GameScreen2.values[2] = first;
                    GameScreen2.values[3] = second;
                    break;
                }
                case 19:
                    return -2;
                case 20: {
                    // Frame size clamped to the canvas, then centred; these bounds place every
                    // caption box in this case.
                    int imgW = this.images[10].getWidth();
                    int imgH = this.images[10].getHeight();
                    if (imgW > GameCanvas.canvasWidth()) {
                        imgW = GameCanvas.canvasWidth();
                    }

                    if (imgH > GameCanvas.canvasHeight()) {
                        imgH = GameCanvas.canvasHeight();
                    }

                    int imgX = GameCanvas.canvasWidth() - imgW >> 1;
                    int imgY = GameCanvas.canvasHeight() - imgH >> 1;
                    this.introMenu.update(dt);
                    // Each parallax layer has its own millisecond accumulator and moves one pixel
                    // per period: 50 ms for layer3X, 200 for layer2X, 300 for layer1X and 100 for
                    // layer2bX. The layer's idle flag records that the previous tick produced no step.
                    accum50 += dt;
                    accum200 += dt;
                    accum300 += dt;
                    accum100 += dt;
                    // Layers 3 and 2b handle a backlog differently from layers 2 and 1. Example
                    // for layer 3 after an idle tick, accum50 = 130: steps = 2, layer3X rises by 1
                    // and 100 is subtracted, leaving 30. Without the idle flag it would rise by 2
                    // and accum50 would drop to 0, losing the 30.
                    int steps = accum50 / 50;
                    if (steps > 0) {
                        if (this.layer3Idle) {
                            ++layer3X;
                            accum50 -= steps * 50;
                        } else {
                            layer3X += steps;
                            accum50 = 0;
                        }

                        this.layer3Idle = false;
                    } else {
                        this.layer3Idle = true;
                    }

                    // After an idle tick only one period is taken off. Example: accum200 = 450
                    // gives layer2X + 1 and accum200 = 250, so the next tick steps again.
                    // Otherwise all whole periods are applied and the remainder is kept.
                    steps = accum200 / 200;
                    if (steps > 0) {
                        if (this.layer2Idle) {
                            ++layer2X;
                            accum200 -= 200;
                        } else {
                            layer2X += steps;
                            accum200 -= steps * 200;
                        }

                        this.layer2Idle = false;
                    } else {
                        this.layer2Idle = true;
                    }

                    steps = accum300 / 300;
                    if (steps > 0) {
                        if (this.layer1Idle) {
                            ++layer1X;
                            accum300 -= 300;
                        } else {
                            layer1X += steps;
                            accum300 -= steps * 300;
                        }

                        this.layer1Idle = false;
                    } else {
                        this.layer1Idle = true;
                    }

                    steps = accum100 / 100;
                    if (steps > 0) {
                        if (this.layer2bIdle) {
                            ++layer2bX;
                            accum100 -= steps * 100;
                        } else {
                            layer2bX += steps;
                            accum100 = 0;
                        }

                        this.layer2bIdle = false;
                    } else {
                        this.layer2bIdle = true;
                    }

                    // Each wrap value must equal the offset of the third copy drawn in
                    // drawSlideFrame and drawHeldFrame (+240, +298, +272, +301). Changing one
                    // without the other shows a seam.
                    if (layer1X >= 240) {
                        layer1X -= 240;
                    }

                    if (layer2X >= 298) {
                        layer2X -= 298;
                    }

                    if (layer2bX >= 272) {
                        layer2bX -= 272;
                    }

                    if (layer3X >= 301) {
                        layer3X -= 301;
                    }

                    if (this.animating) {
                        this.frameHeld = false;
                        if (this.scrollX < imgW) {
                            // The slide runs in fixed point scaled by 8192 through
                            // MathUtil.approach, with 512 and one sixteenth of imgW as the further
                            // arguments. The target is imgW until the caption is centred and
                            // 2*imgW after that; fixedToInt returns pixels.
                            this.scrollX = MathUtil.fixedToInt(MathUtil.approach(8192 * this.scrollX, 8192 * imgW, 512, 8192 * imgW >> 4));
                        } else {
                            this.scrollX = MathUtil.fixedToInt(MathUtil.approach(8192 * this.scrollX, 8192 * (imgW * 2), 512, 8192 * imgW >> 4));
                        }

                        this.animTimer = 200;
                    }

                    // At scrollX == imgW the caption is centred. The phase's caption text is put
                    // into introMenu, which is bounded to the lower half: with imgY 60 and imgH
                    // 200, y = (60+200)>>1 = 130 and height 100. The slide then pauses.
                    if (this.scrollX == imgW) {
                        if (this.animating) {
                            this.introMenu.addItem(0, 1, this.captions[this.introPhase], (Image[])null, 0);
                            this.introMenu.setBounds(imgX, imgY + imgH >> 1, imgW, imgH >> 1);
                        }

                        this.animating = false;
                    }

                    // A completed second half moves on to the next phase and restarts the slide
                    // from 0.
                    if (this.scrollX == imgW * 2) {
                        Log.log("Change intro state!");
                        this.scrollX = 0;
                        ++this.introPhase;
                    }

                    // Phases 3, 5 and 9 are held frames. Their caption fills the whole frame in 3
                    // and 9 and the lower half in 5, and scrollX is reset so the next slide starts
                    // fresh.
                    if (this.introPhase == 3 || this.introPhase == 5 || this.introPhase == 9) {
                        if (this.animating) {
                            this.introMenu.addItem(0, 1, this.captions[this.introPhase], (Image[])null, 0);
                            if (this.introPhase == 3 || this.introPhase == 9) {
                                this.introMenu.setBounds(imgX, imgY, imgW, imgH);
                            } else {
                                this.introMenu.setBounds(imgX, imgY + imgH >> 1, imgW, imgH >> 1);
                            }
                        }

                        this.animating = false;
                        this.scrollX = 0;
                        this.frameHeld = true;
                    }

                    // frameTimer counts down only while no slide runs, so a held frame lasts 10000
                    // ms of held time.
                    if (!this.animating) {
                        this.frameTimer -= dt;
                        this.animTimer -= dt;
                    }

                    // From phase 10 on, only the background shows; clearing slots every tick
                    // removes the intro soft keys.
                    if (this.introPhase >= 10) {
                        GameCanvas.clearSlots();
                        this.introTimer -= dt;
                    }

                    if (this.introTimer < 0) {
                        return -2;
                    }

                    // Runs when the held time expires or after keyEvent sets frameTimer to 0 and
                    // the next tick makes it negative. Phases 3, 4, 5, 7 and 9 stay held; any
                    // other phase starts a slide, and 6 and 8 start at imgW+1 so only the exit
                    // half runs. A held frame then moves to the next phase: 4 and 7 begin sliding
                    // from 0, while 5, 6 and 8 replace the introMenu text.
                    if (this.frameTimer < 0) {
                        this.animTimer = 200;
                        if (!this.animating) {
                            Log.log("--No animation running!");
                            if (this.introPhase != 3 && this.introPhase != 4 && this.introPhase != 5 && this.introPhase != 7 && this.introPhase != 9) {
                                if (this.introPhase == 6 || this.introPhase == 8) {
                                    this.scrollX = imgW + 1;
                                    this.frameHeld = false;
                                }

                                this.animating = true;
                            } else {
                                this.frameHeld = true;
                                this.scrollX = 0;
                            }
                        }

                        if (this.frameHeld) {
                            ++this.introPhase;
                            if (this.introPhase == 4 || this.introPhase == 7) {
                                this.animating = true;
                                this.scrollX = 0;
                            } else if (this.introPhase == 5 || this.introPhase == 6 || this.introPhase == 8) {
                                this.introMenu.addItem(0, 1, this.captions[this.introPhase], (Image[])null, 0);
                                this.introMenu.setBounds(imgX, imgY + imgH >> 1, imgW, imgH >> 1);
                            }
                        }

                        this.frameTimer = 10000;
                    }
                    break;
                }
                case 23:
                case 24:
                case 25:
                case 27:
                case 28: {
                    // A nonzero delay from the dialog ends the state. Input 25 returns -3 and the
                    // other dialog states return -2, after the free-version flag has been
                    // refreshed from the delay.
                    int delay = this.dialog.getDelay(dt);
                    if (delay != 0) {
                        this.isFreeVersion = delay == 4;
                        if (input == 25) {
                            return -3;
                        }

                        return -2;
                    }
                    break;
                }
                // This case always returns, so the cheat-notice hint timer below does not run in
                // state 26.
                case 26: {
                    // Session result 1 fires events 10 and 11 and returns 8. STATE_MAIN_MENU maps
                    // to -2 and STATE_EXIT to 10; anything else keeps the scene running.
                    int result = this.session.update(dt);
                    if (result == 1) {
                        this.controller.onEvent(10);
                        this.controller.onEvent(11);
                        return 8;
                    }

                    if (result == GameScreen2.STATE_MAIN_MENU) {
                        return -2;
                    }

                    if (result == GameScreen2.STATE_EXIT) {
                        return 10;
                    }

                    return -1;
                }
                default:
                    break;
            }

            // The cheat notice built on a cheat match stays for 2000 ms and is then released.
            if (this.hintTimer > 0) {
                this.hintTimer -= dt;
                if (this.hintTimer <= 0) {
                    this.disposeCheatNotice();
                }
            }

            return -1;
        }
    }

    /**
     * Clears to black first, because frames smaller than the canvas leave the rest uncovered.
     */
    private void drawIntro(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.canvasWidth(), GameCanvas.canvasHeight());
        if (this.introPhase < 10) {
            if (this.animating) {
                this.drawSlideFrame(g, this.introPhase);
            } else {
                this.drawHeldFrame(g, this.introPhase);
                this.introMenu.draw(g);
            }
        } else {
            g.drawImage(this.background, GameCanvas.canvasWidth() >> 1, GameCanvas.canvasHeight() >> 1, 3);
        }

    }

    /**
     * Draws the frame image centred, a one-pixel border outside it on any side where it is smaller
     * than the canvas, then clips to the frame. Each parallax layer is drawn three times:
     * left-anchored at its offset, right-anchored at the same offset to fill the gap on the left,
     * and left-anchored one wrap width further.
     */
    private void drawSlideFrame(Graphics g, int phase) {
        int cw = GameCanvas.canvasWidth();
        int ch = GameCanvas.canvasHeight();
        g.drawImage(this.images[10], cw >> 1, ch >> 1, 3);
        int aw = this.images[10].getWidth();
        int ah = this.images[10].getHeight();
        g.setColor(14800675);
        int ax = cw - aw >> 1;
        int ay = ch - ah >> 1;
        int top;
        if (ah < ch) {
            g.fillRect(ax - 2, ay - 2, aw + 3, 1);
            g.fillRect(ax - 2, ay + ah + 1, aw + 3, 1);
        }

        if (aw < cw) {
            g.fillRect(ax - 2, ay - 2, 1, ah + 3);
            g.fillRect(ax + aw + 1, ay - 2, 1, ah + 4);
        }

        g.clipRect(ax, ay, aw, ah);
        top = ch - ah >> 1;

        // Anchors follow MIDP Graphics: 36 is BOTTOM|LEFT and 40 BOTTOM|RIGHT, 6 and 10 are
        // VCENTER with LEFT or RIGHT, and 20 and 24 are TOP with LEFT or RIGHT.
        g.drawImage(this.images[13], this.layer1X, top + 4 * ah / 5, 36);
        g.drawImage(this.images[13], this.layer1X, top + 4 * ah / 5, 40);
        g.drawImage(this.images[13], this.layer1X + 240, top + 4 * ah / 5, 36);

        // Shift binds looser than addition, so this y is (top + ah) >> 1, not top + (ah >> 1).
        g.drawImage(this.images[12], this.layer2X, top + ah >> 1, 6);
        g.drawImage(this.images[12], this.layer2X, top + ah >> 1, 10);
        g.drawImage(this.images[12], this.layer2X + 298, top + ah >> 1, 6);

        g.drawImage(this.images[14], this.layer2bX, top + 6 * ah / 7, 6);
        g.drawImage(this.images[14], this.layer2bX, top + 6 * ah / 7, 10);
        g.drawImage(this.images[14], this.layer2bX + 272, top + 6 * ah / 7, 6);

        g.drawImage(this.images[11], this.layer3X, top, 20);
        g.drawImage(this.images[11], this.layer3X, top, 24);
        g.drawImage(this.images[11], this.layer3X + 301, top, 20);

        // Caption images per phase: 0 for 1, 1 for 2, 2 for 4 to 6 and 3 for 7 and 8.
        Image caption = null;
        switch(phase) {
        case 1:
            caption = this.images[0];
            break;
        case 2:
            caption = this.images[1];
            break;
        case 4:
            caption = this.images[2];
            break;
        case 5:
            caption = this.images[2];
            break;
        case 6:
            caption = this.images[2];
            break;
        case 7:
            caption = this.images[3];
            break;
        case 8:
            caption = this.images[3];
            break;
        case 9:
        default:
            break;
        }

        if (phase < 9) {
            // Bottom-centre anchored at x = 1.5*cw - scrollX. With cw = imgW = 240, scrollX 0 puts
            // it at 360, off screen right; 240 centres it at 120; 480 moves it to -120, off screen
            // left. y is 7/16 of the height (140 on a 320 canvas) but never less than the caption
            // height, so the caption's top stays on screen.
            g.drawImage(caption, cw + cw / 2 - this.scrollX, MathUtil.max(7 * ch / 16, caption.getHeight()), 33);
        }

    }

    /**
     * Same frame, border and parallax as drawSlideFrame, with the caption fixed at the centre
     * instead of sliding. Phase 9 draws no caption and instead places six images at eighths of the
     * frame width and sixteenths of its height.
     */
    private void drawHeldFrame(Graphics g, int phase) {
        int cw = GameCanvas.canvasWidth();
        int ch = GameCanvas.canvasHeight();
        g.drawImage(this.images[10], cw >> 1, ch >> 1, 3);
        int aw = this.images[10].getWidth();
        int ah = this.images[10].getHeight();
        g.setColor(14800675);
        int ax = cw - aw >> 1;
        int ay = ch - ah >> 1;
        int top;
        if (ah < ch) {
            g.fillRect(ax - 2, ay - 2, aw + 3, 1);
            g.fillRect(ax - 2, ay + ah + 1, aw + 3, 1);
        }

        if (aw < cw) {
            g.fillRect(ax - 2, ay - 2, 1, ah + 3);
            g.fillRect(ax + aw + 1, ay - 2, 1, ah + 4);
        }

        g.clipRect(ax, ay, aw, ah);
        top = ch - ah >> 1;
        int cx = cw - aw >> 1;

        g.drawImage(this.images[13], this.layer1X, top + 4 * ah / 5, 36);
        g.drawImage(this.images[13], this.layer1X, top + 4 * ah / 5, 40);
        g.drawImage(this.images[13], this.layer1X + 240, top + 4 * ah / 5, 36);

        g.drawImage(this.images[12], this.layer2X, top + ah >> 1, 6);
        g.drawImage(this.images[12], this.layer2X, top + ah >> 1, 10);
        g.drawImage(this.images[12], this.layer2X + 298, top + ah >> 1, 6);

        g.drawImage(this.images[14], this.layer2bX, top + 6 * ah / 7, 6);
        g.drawImage(this.images[14], this.layer2bX, top + 6 * ah / 7, 10);
        g.drawImage(this.images[14], this.layer2bX + 272, top + 6 * ah / 7, 6);

        g.drawImage(this.images[11], this.layer3X, top, 20);
        g.drawImage(this.images[11], this.layer3X, top, 24);
        g.drawImage(this.images[11], this.layer3X + 301, top, 20);

        Image caption = null;
        switch(phase) {
        case 1:
            caption = this.images[0];
            break;
        case 2:
            caption = this.images[1];
            break;
        case 4:
            caption = this.images[2];
            break;
        case 5:
            caption = this.images[2];
            break;
        case 6:
            caption = this.images[2];
            break;
        case 7:
            caption = this.images[3];
            break;
        case 8:
            caption = this.images[3];
            break;
        case 9:
            // Positions are relative to the frame's top-left corner: with aw 240 and ah 160,
            // images[4] is centred 90 pixels right and 30 down.
            g.drawImage(this.images[4], cx + 3 * aw / 8, top + 3 * ah / 16, 3);
            g.drawImage(this.images[5], cx + 6 * aw / 8, top + 5 * ah / 16, 3);
            g.drawImage(this.images[6], cx + 2 * aw / 8, top + 5 * ah / 16, 3);
            g.drawImage(this.images[7], cx + 6 * aw / 8, top + 11 * ah / 16, 3);
            g.drawImage(this.images[8], cx + 2 * aw / 8, top + 11 * ah / 16, 3);
            g.drawImage(this.images[9], cx + 5 * aw / 8, top + 13 * ah / 16, 3);
        }

        if (phase != 3 && phase != 9) {
            g.drawImage(caption, cw / 2, MathUtil.max(7 * ch / 16, caption.getHeight()), 33);
        }

    }

    /**
     * Paints the state given by id. Dialog states draw the tiled or black background under the
     * Actor, and state 26 shows a half-filled progress bar instead of the session while the
     * session is saving.
     */
    public void drawNode(int id, Graphics g) {
        switch(id) {
        case 20:
            this.drawIntro(g);
            break;
        case 23:
        case 24:
        case 25:
        case 27:
        case 28:
            this.drawBackground(g, id);
            this.dialog.paint(g);
            break;
        case 26:
            if (this.session.saving) {
                this.paintProgress(g, 50);
            } else {
                this.session.paint(g);
            }
            break;
        }

    }

    /**
     * Runs the entry work for the new state, then sets the music and stores the menu entity that
     * tick and onLink later read selections from. Case 4 falls through into case 10, so it fires
     * event 0 and then also pauses the session and marks settings for saving.
     */
    public void enterNode(int previousState, int state, Entity entity) {
        switch(state) {
        case 0:
            if (this.saveSettingsPending) {
                this.saveSettings();
                this.saveSettingsPending = false;
            }

            this.busy = false;
            break;
        default:
            break;
        case 4:
            this.controller.onEvent(0);
        case 10:
            this.session.onPause();
            this.saveSettingsPending = true;
            this.busy = false;
            break;
        case 20:
            // Re-entering the intro restarts the slide from scrollX 0 for the current introPhase
            // with a 5000 ms final countdown; introMenu must already exist.
            this.introTimer = 5000;
            this.animating = true;
            this.frameHeld = false;
            this.scrollX = 0;
            this.frameTimer = 10000;
            this.animTimer = 200;
            this.introMenu.show();
            break;
        case 26:
            this.busy = true;
        }

        this.updateSoundMode(state);
        this.menu = entity;
        this.currentState = state;
    }

    private void markMenuLoaded() {
        this.menuLoaded = true;
    }

    private void clearMenuLoaded() {
        this.menuLoaded = false;
    }

    /**
     * Routes a key by state. dismiss is true for a NUM5 press or for a command whose slot priority
     * is 0.
     */
    public void keyEvent(int id, int code, int type) {
        int key = GameCanvas.mapKeyCode(code);
        boolean dismiss = type == GameScreen2.KEY_PRESS && key == GameCanvas.KEY_NUM5 || type == GameScreen2.KEY_COMMAND && GameCanvas.getSlotPriority(code) == 0;
        switch(id) {
        case 0:
            // Keys are recorded for the cheat only on presses, and only while text 16 exists.
            if (type == GameScreen2.KEY_PRESS && GameCanvas.getText(16) != null) {
                if (this.cheatInput == null) {
                    this.cheatInput = new int[cheatCode.length];
                }

                this.cheatInput[this.cheatPos % cheatCode.length] = key;

                // compare the last keys pressed, oldest first, against the code
                boolean mismatch = false;
                // Example with length 10 and cheatPos 12: the key goes to slot 2, and the check
                // reads slots 3 to 9 and then 0 to 2. Slots never written hold 0, which matches no
                // entry of cheatCode, so fewer than ten keys cannot match.
                for(int i = 0; i < cheatCode.length && !mismatch; ++i) {
                    if (this.cheatInput[(this.cheatPos + i + 1) % cheatCode.length] != cheatCode[i]) {
                        mismatch = true;
                    }
                }

                if (!mismatch) {
                    this.cheatDone = true;
                    this.session.setCheatsOn(this.cheatDone);
                    this.buildCheatNotice();
                }

                ++this.cheatPos;
            }
            break;
        case 8:
        case 23:
        case 24:
        case 25:
        case 27:
        case 28:
            this.dialog.setPosition(code, type);
            break;
        case 19:
            if (dismiss) {
                this.introTimer = 0;
            }
            break;
        case 20:
            this.introMenu.keyPressed(code, type);
            // Command 12 is the soft key set on introMenu at position 0. Before phase 10 it
            // expires the held frame; afterwards it zeroes the final countdown, and tick exits
            // once the next dt makes it negative.
            if (dismiss || type == GameScreen2.KEY_COMMAND && code == 12) {
                if (this.introPhase < 10) {
                    this.frameTimer = 0;
                } else {
                    this.introTimer = 0;
                }
            }

            // Command 14, the other introMenu soft key, jumps to the background phase and leaves
            // the 5000 ms countdown to finish.
            if (type == GameScreen2.KEY_COMMAND && code == 14) {
                this.introPhase = 10;
                this.animating = false;
                this.frameTimer = 10000;
                GameCanvas.clearSlots();
            }
            break;
        case 21:
        case 22:
        case 26:
            this.session.dispatchEvent(type, code);
            break;
        default:
            break;
        }

    }

    /**
     * Answers per link id; 35 and 36 ask the dialog about slots 3 and 5, and unlisted ids give
     * false.
     */
    public boolean takesFirstLink(int id) {
        switch(id) {
        case 32:
            return false;
        case 33:
            return this.canContinue;
        case 34:
            return true;
        case 35:
            return this.dialog.isAlive(3);
        case 36:
            return this.dialog.isAlive(5);
        case 37:
            return false;
        case 38:
            return false;
        default:
            return false;
        }
    }

    /**
     * The cheat notice is overlaid only on state 0, the state whose keys can trigger it.
     */
    public void drawItem(int id, Graphics g, Entity entity) {
        this.drawBackground(g, id);
        entity.draw(g);
        if (id == 0 && this.cheatNotice != null) {
            this.cheatNotice.draw(g);
        }

    }

    /**
     * States 0, 2, 4, 9, 10, 17 and 18 tile the overlay image across the middle of a black screen;
     * every other state gets plain black.
     */
    private void drawBackground(Graphics g, int id) {
        switch(id) {
        case 0:
        case 2:
        case 4:
        case 9:
        case 10:
        case 17:
        case 18:
            int tileW = this.overlay.getWidth();
            int tileH = this.overlay.getHeight();
            int gh = GameCanvas.canvasHeight();
            int gw = GameCanvas.canvasWidth();
            g.setColor(0);
            g.fillRect(0, 0, gw, gh);
            int tileX = 0;
            int drawY = gh - tileH >> 1;

            // Tiles start at x 0 and repeat until the width is covered; gw 240 with tileW 100
            // draws at 0, 100 and 200, the last one cut off by the screen edge.
            int remaining = gw;
            while (remaining > 0) {
                g.drawImage(this.overlay, tileX, drawY, 0);
                remaining -= tileW;
                tileX += tileW;
            }

            // When the overlay is shorter than the screen, a band of one-pixel lines every two
            // pixels covers its top sixteenth, and another its bottom sixteenth.
            if (tileH < gh) {
                int lx = 0;
                int bandH = tileH >> 4;
                int bandEnd = bandH + drawY;

                // Example with tileH 160 on a 320-high screen: drawY starts at 80 and bandH is 10,
                // so black lines go at 80 to 88. The loop leaves drawY at 90, and 90 + 140 = 230
                // starts the bottom band at 230 to 238, the last sixteenth of the overlay.
                for(; drawY < bandEnd; drawY += 2) {
                    g.fillRect(lx, drawY, gw, 1);
                }

                int drawY2 = drawY + (tileH - (tileH >> 3));
                int bandEnd2 = bandH + drawY2;

                for(; drawY2 < bandEnd2; drawY2 += 2) {
                    g.fillRect(lx, drawY2, gw, 1);
                }
            }
            break;
        default:
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.canvasWidth(), GameCanvas.canvasHeight());
        }

    }

    /**
     * Acts on the menu link chosen in the current state, reading selections from the entity stored
     * by enterNode.
     */
    public void onLink(int state, int link) {
        int sub;
        int top;
        switch(link) {
        case 4:
        case 18:
            sub = this.menu.getSelection(1);
            top = this.menu.getSelection(2);
            GameScreen2.values[0] = sub;
            GameScreen2.values[1] = top;
            // Links 4 and 18 store selections 1 and 2 in values 0 and 1 before choosing mode 1;
            // link 21 uses values 2 and 3 with mode 3, the same pairs tick and attach use for
            // states 17 and 18.
            this.session.setNextMode(1);
            break;
        case 5:
            this.session.setNextMode(-1);
            break;
        case 6:
            Log.log("Campaign mode");
            this.session.setNextMode(2);
            break;
        case 7:
        case 30:
        case 34:
            this.session.saveSettings();
            this.session.persist();
            // These exit links save settings and the session before flagging the midlet as
            // destroyed.
            GameMidlet.getInstance().destroyed = true;
            break;
        case 11:
            this.session.onStart();
            break;
        case 12:
        case 13:
        case 25:
        case 26:
            // Link 26 reads menu item 1; the other volume links read item 2.
            sub = link == 26 ? 1 : 2;
            top = this.menu.getSelection(sub);
            // The new level is applied at once and sound 65540 is played so the player hears it.
            GameCanvas.applyVolumeLevel(top);
            GameCanvas.playSound(65540, 1);
            break;
        case 14:
        case 16:
        case 27:
        case 28:
        case 31:
            this.abandonGame();
            break;
        case 15:
        case 29:
            // Item 5 or item 4 holds the AI-moves setting, the same items attach fills for states 4
            // and 10. A value of 0 shows the computer's moves (Game.showHints).
            if (link == 29) {
                top = this.menu.getSelection(5);
            } else {
                top = this.menu.getSelection(4);
            }
            GameScreen2.values[4] = top;
            Game.showHints = GameScreen2.values[4] == 0;
            this.session.saveSettings();
            break;
        case 17:
            this.session.leaveMatch();
            break;
        case 21:
            sub = this.menu.getSelection(1);
            top = this.menu.getSelection(2);
            GameScreen2.values[2] = sub;
            GameScreen2.values[3] = top;
            this.session.setNextMode(3);
            break;
        case 32:
            // Links 32 and 33 switch sound on or off through setSound.
            this.setSound(true);
            break;
        case 33:
            this.setSound(false);
            break;
        default:
            break;
        }

    }

    /**
     * Most labels come straight from GameCanvas.getString(id); only the offset-0 label of types 3,
     * 11 and 0 is replaced.
     */
    public String formatLabel(int type, int id, int offset) {
        if (type == 3) {
            if (offset == 0 && this.isFreeVersion) {
                id = -2;
            }
        } else if (type == 11) {
            if (offset == 0) {
                return GameCanvas.getString(36);
            }
        } else if (type == 0 && offset == 0) {
            return this.dialog.getName();
        }

        return GameCanvas.getString(id);
    }

    /**
     * Fills a menu entity at phase 1 (fonts for items 7 and 8) or phase 2 (current selections);
     * phase 0 does nothing.
     */
    public void attach(int id, Entity entity, int phase) {
        int volume;
        if (phase != 0) {
            if (phase == 1) {
                switch(id) {
                case 7:
                case 8:
                    entity.setFonts((ShadowFont)null, this.emptyLabel, this.emptyLabel);
                    entity.layout();
                }
            } else if (phase == 2) {
                // The volume goes into item 1 for state 4 and item 2 for state 10, the same items
                // onLink's volume links read.
                volume = GameCanvas.getVolume();
                switch(id) {
                case 4:
                    entity.setSelection(1, volume);
                    entity.setSelection(5, GameScreen2.values[4]);
                    break;
                case 10:
                    Log.log("ProcessMenu: STATE_PAUSE_MENU");
                    entity.setSelection(2, volume);
                    entity.setSelection(4, GameScreen2.values[4]);
                    break;
                case 17:
                    entity.setSelection(1, GameScreen2.values[0]);
                    entity.setSelection(2, GameScreen2.values[1]);
                    break;
                case 18:
                    entity.setSelection(1, GameScreen2.values[2]);
                    entity.setSelection(2, GameScreen2.values[3]);
                }
            }
        }

    }

    /**
     * States 8 and 9 are the only ones reported as not recorded.
     */
    public boolean recordsHistory(int id) {
        return id != 8 && id != 9;
    }

    public boolean keepsLoaded(int group, int otherGroup) {
        Object ignored = null;
        // Movement is allowed only while the display is unlocked, with otherGroup 1 and group 0 or 2.
        return Display2.isLocked() ? false : (otherGroup == 1 ? group == 0 || group == 2 : false);
    }

    /**
     * Number of loading steps for each group; unlisted groups need none.
     */
    public int getGroupSteps(int group) {
        switch(group) {
        case 0:
            // group 0 costs nothing while loaded.
            return this.menuLoaded ? 0 : 1;
        case 1:
        default:
            return 0;
        case 2:
            return this.session.getLoadStepCount();
        case 3:
            return 6;
        case 4:
            return 20;
        }
    }

    /**
     * Runs one loading step of a group. Group 3 works only at offsets 0 and 1, and group 4 needs
     * offset 2 to run before the other image offsets because loadImages type 0 allocates the
     * arrays.
     */
    public void loadGroupStep(int id, int offset) {
        switch(id) {
        case 0:
            if (!this.menuLoaded) {
                this.markMenuLoaded();
            }
            break;
        default:
            break;
        case 2:
            this.session.loadStep(offset);
            break;
        case 3:
            if (offset == 0) {
                // Offset 0 decides canContinue; offset 1 then refreshes the dialog only if it can
                // continue, and loads both progress-bar images.
                this.canContinue = this.dialog.isAlive(2);
            } else if (offset == 1) {
                if (this.canContinue) {
                    this.dialog.update();
                }

                this.progressFill = GameCanvas.getImage(327683);
                this.progressFrame = GameCanvas.getImage(327684);
            }
            break;
        case 4:
            if (offset == 0) {
                this.sourceImage = GameCanvas.getImage(65537);
                if (useBuffer) {
                    this.buffer = new OffscreenBuffer();
                    int w = this.sourceImage.getWidth();
                    int h = this.sourceImage.getHeight();
                    // The buffer takes the source image's size and half of it, drawn top-left
                    // (anchor 20); the Image is then dropped and only the buffer is kept.
                    this.buffer.create(w, h, w >> 1, h >> 1, true);
                    this.buffer.getGraphics().drawImage(this.sourceImage, 0, 0, 20);
                    this.buffer.clear(8421504);
                    this.sourceImage = null;
                }
            } else if (offset == 1) {
                this.loadBackground();
            } else {
                if (offset == 3) {
                    // Offset 3 clears the entity wrap cache and loads the overlay used by
                    // drawBackground, alongside images[1].
                    Entity.clearWrapCache();
                    this.overlay = GameCanvas.getImage(65547);
                }

                // Offsets 2 to 16 map to loadImages types 0 to 14; higher offsets reach its
                // default and load nothing.
                this.loadImages(offset - 2);
            }
        }

    }

    public void unloadGroup(int group, int nextGroup) {
        switch(group) {
        case 0:
            this.clearMenuLoaded();
            break;
        case 4:
            // Releases the intro images and the offscreen copy; loadGroupStep must load them again
            // before the intro draws.
            this.sourceImage = null;
            if (useBuffer) {
                this.buffer = null;
            }

            this.background = null;
            this.clearResources();
        }

    }

    /**
     * States 21, 22, 25 and 30 each report 100 loading steps; every other state needs none.
     */
    public int getNodeSteps(int id) {
        switch(id) {
        case 21:
        case 22:
        case 25:
        case 30:
            return 100;
        default:
            return 0;
        }
    }

    /**
     * No state gets a finish weight; the value is 0 for every id.
     */
    public int getFinishWeight(int id) {
        return 0;
    }

    public void setLoading(int id, boolean loading) {
        if (loading) {
            // Starting a load stops the player and clears lastSoundId so the next state restarts
            // its music; finishing it restarts timing.
            GameCanvas.stopPlayer();
            this.lastSoundId = -1;
        } else {
            GameMidlet.getInstance().initTiming();
        }

    }

    /**
     * Only step 1 of states 21, 22 and 25 does work: it queries dialog slot 4, ignoring the
     * result, and then updates the dialog.
     */
    public void loadNodeStep(int id, int number) {
        switch(id) {
        default:
            break;
        case 21:
        case 22:
        case 25:
            if (number == 1) {
                this.dialog.isAlive(4);
                this.dialog.update();
            }
        }

    }

    /**
     * Loads the background only once; later calls keep the existing image until unloadGroup clears
     * it.
     */
    private void loadBackground() {
        if (this.background == null) {
            this.background = GameCanvas.getImage(65536);
        }

    }

    /**
     * Loads one intro image, and a caption for types 1 to 9, into arrays indexed by type; type 0
     * creates the arrays, so it must come first. Captions 0 and 10 are never set.
     */
    private void loadImages(int type) {
        switch(type) {
        case 0:
            this.images = new Image[15];
            this.captions = new String[11];
            this.images[type] = GameCanvas.getImage(262167);
            break;
        case 1:
            this.images[type] = GameCanvas.getImage(262168);
            this.captions[type] = GameCanvas.getString(249);
            break;
        case 2:
            this.images[type] = GameCanvas.getImage(262169);
            this.captions[type] = GameCanvas.getString(250);
            break;
        case 3:
            this.images[type] = GameCanvas.getImage(262170);
            this.captions[type] = GameCanvas.getString(251);
            break;
        case 4:
            this.images[type] = GameCanvas.getImage(262172);
            this.captions[type] = GameCanvas.getString(252);
            break;
        case 5:
            this.images[type] = GameCanvas.getImage(262173);
            this.captions[type] = GameCanvas.getString(253);
            break;
        case 6:
            this.images[type] = GameCanvas.getImage(262174);
            this.captions[type] = GameCanvas.getString(254);
            break;
        case 7:
            this.images[type] = GameCanvas.getImage(262175);
            this.captions[type] = GameCanvas.getString(255);
            break;
        case 8:
            this.images[type] = GameCanvas.getImage(262176);
            this.captions[type] = GameCanvas.getString(256);
            break;
        case 9:
            this.images[type] = GameCanvas.getImage(262177);
            this.captions[type] = GameCanvas.getString(257);
            break;
        case 10:
            this.images[type] = GameCanvas.getImage(262178);
            break;
        case 11:
            this.images[type] = GameCanvas.getImage(262179);
            break;
        case 12:
            this.images[type] = GameCanvas.getImage(327680);
            break;
        case 13:
            this.images[type] = GameCanvas.getImage(327681);
            break;
        case 14:
            this.images[type] = GameCanvas.getImage(327682);
            // The intro box gets soft keys 14 and 12, which keyEvent handles in state 20, and
            // starts with caption 1 at the canvas middle. Its height is half the frame when the
            // frame is shorter than the canvas: ch 320 and imgH 200 give top 160 and height 100.
            // It reads images[10], so type 10 must load before type 14.
            this.introMenu = new Entity();
            this.introMenu.setStyle(1, 1, 3);
            this.introMenu.setSoftKey(14, 1);
            this.introMenu.setSoftKey(12, 0);
            this.introMenu.setFonts(this.helpLabel, this.helpLabel, this.helpLabel);
            this.introMenu.addItem(0, 1, this.captions[1], (Image[])null, 0);
            int cy = GameCanvas.canvasHeight() >> 1;
            int imgW = this.images[10].getWidth();
            int imgH = this.images[10].getHeight();
            if (imgW > GameCanvas.canvasWidth()) {
                imgW = GameCanvas.canvasWidth();
            }

            if (imgH < GameCanvas.canvasHeight()) {
                cy = imgH >> 1;
            }

            int cx = GameCanvas.canvasWidth() - imgW >> 1;
            int top = GameCanvas.canvasHeight() >> 1;
            this.introMenu.setBounds(cx, top, imgW, cy);
            break;
        default:
            break;
        }

    }

    /**
     * Leaving any node needs no work here; every id returns at once.
     */
    public void leaveNode(int id, int nextId) {
        switch(id) {
        default:
            return;
        }
    }

    /**
     * Turning sound on restores level 3 only if it was muted, and keeps any other level; turning
     * it off sets 0.
     */
    private void setSound(boolean on) {
        int volume = GameCanvas.getVolume();
        if (on) {
            if (volume == 0) {
                volume = 3;
            }
        } else {
            volume = 0;
        }

        GameCanvas.applyVolumeLevel(volume);
    }

    /**
     * Picks the music for a state: the menu states share track 65539, state 26 leaves the sound as
     * it is, and every other state stops the player. Nothing happens once Display2 reports expiry.
     */
    private void updateSoundMode(int state) {
        Object ignored = null;
        if (Display2.isExpired()) {
        } else {
            int soundId = -1;
            switch(state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 15:
            case 16:
            case 20:
                soundId = 65539;
                break;
            default:
                break;
            // State 26 keeps whatever is playing and leaves lastSoundId as it is.
            case 26:
                return;
            }

            // States with no music stop the player. A menu track restarts only when it differs
            // from lastSoundId, and lastSoundId -1 forces a restart.
            if (soundId == -1) {
                GameCanvas.stopPlayer();
            } else if (soundId != this.lastSoundId) {
                GameCanvas.playSound(soundId, -1);
            }

            this.lastSoundId = soundId;
        }
    }

    /**
     * The record is four bytes with the volume in byte 1; loadSettings reads the same byte back.
     */
    private void saveSettings() {
        byte[] data = new byte[4];
        data[1] = (byte)GameCanvas.getVolume();
        GameCanvas.writeRecordStore("settings", data, 1);
    }

    private void loadSettings() {
        byte[] data = GameCanvas.readRecordStore("settings");
        if (data != null) {
            GameCanvas.applyVolumeLevel(data[1]);
        }

    }

    /**
     * Drops the session's settings, save and settings data, marks no match running, persists that
     * state and fires event 0.
     */
    private void abandonGame() {
        this.session.resetSettings();
        this.session.setSaveData((byte[])null);
        this.session.setSettingsData((byte[])null);
        Game.matchRunning = false;
        this.session.persist();
        this.controller.onEvent(0);
    }

    /**
     * Replaces the session and clears caches; skipNextKey makes the first tick afterwards return
     * 0.
     */
    public void prepare() {
        this.recreateSession();
        GameCanvas.clearCaches();
        this.skipNextKey = true;
    }

    private void recreateSession() {
        Object ignored = null;
        if (Display2.isExpired()) {
        } else {
            // A new session is built only when one already exists, after the old one is paused and
            // its extra slots cleared.
            if (this.session != null) {
                this.session.onPause();
                this.session.clearExtraSlots();
                // Font order must match the constructor: menu, title, help, status (menuFont,
                // titleLabel, helpFont, statusFont there).
                this.session = new GameScreen(this.menuLabel, this.titleLabel, this.helpLabel, this.statusLabel);
            }

        }
    }

    /**
     * Decides whether menu item id appears in state. State 0 shows item 0 only when the dialog has
     * a name, and item 2 only when the session has save data. State 10 shows item 5 only for
     * session states 4 to 8, 15 and 27, and item 4 only with no active trial and next mode other
     * than 3.
     */
    private boolean isMenuEnabled(int state, int id) {
        switch(state) {
        case 0:
            if (id == 9) {
                return false;
            }

            if (id == 1) {
                return false;
            }

            if (id == 8) {
                return false;
            }

            if (id == 0) {
                return this.dialog.getName() != null;
            }

            if (id == 12) {
                return false;
            }

            if (id == 6) {
                return false;
            }

            if (id == 5) {
                return true;
            }

            if (id == 2) {
                if (this.session.hasSaveData()) {
                    return true;
                }

                return false;
            }
            break;
        case 4:
            if (id == 0) {
                return false;
            }

            if (id == 1) {
                return true;
            }

            if (id == 2) {
                return false;
            }

            if (id == 4) {
                return false;
            }

            if (id == 3) {
                return false;
            }

            if (id == 5) {
                return true;
            }

            if (id == 6) {
                return true;
            }
            break;
        case 10:
            if (id == 1) {
                return false;
            }

            if (id == 2) {
                return true;
            }

            if (id == 3) {
                return false;
            }

            if (id == 7) {
                return false;
            }

            if (id == 5) {
                return this.session.currentState() > 3 && this.session.currentState() < 9 || this.session.currentState() == 15 || this.session.currentState() == 27;
            }

            if (id == 4) {
                return !Game.isTrialActive() && GameScreen.nextModeValue != 3;
            }
            break;
        default:
            break;
        }

        // Ids not listed for a state are enabled.
        return true;
    }

    /**
     * Styles are applied only while Display2 is not expired.
     */
    public void setStyle(int id, Entity entity, int type, int itemCount, int style) {
        Object ignored = null;
        if (Display2.isExpired()) {
        } else {
            entity.setStyle(type, itemCount, style);
        }
    }

    public void addLabel(int id, Entity entity, String text, SpriteAnimation animation, int anchor) {
        // An animation takes precedence: the text is passed only when there is no animation.
        entity.addLabel(animation == null ? text : null, animation, anchor);
    }

    public void addImage(int id, Entity entity, String text, Image image, int anchor) {
        // As with labels, an image replaces the title text rather than being shown with it.
        entity.addTitle(image == null ? text : null, image, anchor);
    }

    public void setSoftKey(int id, Entity entity, int softKey, int position) {
        entity.setSoftKey(softKey, position);
    }

    /**
     * Items that isMenuEnabled rejects are never added. An animation selects an animated label
     * item; otherwise the text is added with its images.
     */
    public void addButton(int id, Entity entity, int slot, int kind, String text, SpriteAnimation animation, Image[] images, int target) {
        Object ignored = null;
        if (Display2.isExpired()) {
        } else {
            if (this.isMenuEnabled(id, slot)) {
                if (animation != null) {
                    entity.addLabelItem(slot, kind, text, animation, target);
                } else {
                    entity.addItem(slot, kind, text, images, target);
                }
            }

        }
    }

    /**
     * The animated choice is used when either the choice or its options has an animation; icons
     * and option images are passed only to the static form.
     */
    public void addChoice(int id, Entity entity, int slot, String text, SpriteAnimation animation, Image[] icons, String[] options, SpriteAnimation optionAnimation, Image[] optionImages, int target) {
        if (this.isMenuEnabled(id, slot)) {
            if (animation == null && optionAnimation == null) {
                entity.addChoice(slot, text, icons, options, optionImages, target);
            } else {
                entity.addAnimatedChoice(slot, text, animation, options, optionAnimation, target);
            }
        }

    }

    /**
     * Disabled slots are skipped; an animation selects the animated range, otherwise the images
     * are used.
     */
    public void addRange(int id, Entity entity, int slot, String text, SpriteAnimation animation, Image[] images, int count, int initial, int target) {
        if (this.isMenuEnabled(id, slot)) {
            if (animation != null) {
                entity.addAnimatedRange(slot, text, animation, count, initial, target);
            } else {
                entity.addRange(slot, text, images, count, initial, target);
            }
        }

    }

    public void setFlags(int id, Entity entity, int flags) {
        entity.setFlags(flags);
    }

    /**
     * The same state ids drawBackground tiles; bind centres them by their measured width.
     */
    private static boolean isCenteredLayout(int id) {
        switch(id) {
        case 0:
        case 2:
        case 4:
        case 9:
        case 10:
        case 17:
        case 18:
            return true;
        default:
            return false;
        }
    }

    /**
     * Centred states are narrowed to their measured width; all but state 0 are also measured in
     * height, leaving one line of room, and centred vertically. Example: screenW 240, measured w
     * 180, h 200 on a 320 screen gives x 30, y 60. Other states fill the screen from the top.
     */
    public void bind(int id, Entity entity) {
        int screenW = GameCanvas.canvasWidth();
        int screenH = GameCanvas.canvasHeight();
        int w = screenW;
        int h = screenH;
        int y = 0;
        if (isCenteredLayout(id)) {
            w = entity.measureWidth(screenW);
        }

        switch(id) {
        case 2:
        case 4:
        case 9:
        case 10:
        case 17:
        case 18:
            h = entity.measureHeight(w, screenH - GameCanvas.getLineHeight());
            y = screenH - h >> 1;
            break;
        default:
            break;
        }

        entity.setBounds(screenW - w >> 1, y, w, h);
    }

    /**
     * Indexes 7, 8, 19 and 20 report no item; every other index reports one.
     */
    public boolean hasItem(int index) {
        switch(index) {
        case 7:
        case 8:
        case 19:
        case 20:
            return false;
        default:
            return true;
        }
    }

    /**
     * Nulls both intro arrays, so loadImages type 0 must run again before the intro draws.
     */
    private final void clearResources() {
        this.images = null;
        this.captions = null;
    }

    /**
     * Clears to black, then centres the frame top-left anchored: a 120-pixel frame on a 240-wide
     * screen sits at x 60, and the fill starts at 62.
     */
    public void paintProgress(Graphics g, int percent) {
        int cw = GameCanvas.canvasWidth();
        int ch = GameCanvas.canvasHeight();
        g.setColor(0);
        g.fillRect(0, 0, cw, ch);
        if (this.progressFrame == null) {
            return;
        }
        int lw = this.progressFill.getWidth();
        int lh = this.progressFill.getHeight();
        int ly = ch - this.progressFrame.getHeight() >> 1;
        int lx = cw - this.progressFrame.getWidth() >> 1;
        g.drawImage(this.progressFrame, lx, ly, 20);
        int topMargin = 2;
        int leftMargin = 2;
        lx += leftMargin;
        ly += topMargin;
        // The fill is clipped to percent of its width; with a 100-pixel fill and 50 percent, 50
        // pixels show. It is placed 2 pixels in from the frame's top-left corner. Until startup step 1
        // has loaded progressFill and then progressFrame, only the black fill is drawn.
        g.setClip(lx, ly, lw * percent / 100, lh);
        g.drawImage(this.progressFill, lx, ly, 20);
    }
}
