import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu and form widget: a header, item slots by index, two soft keys and a cursor. A key event
 * leaves one pending action that update hands out: {1, value} when an item fires, {0, code} for a
 * soft key. Style bit 1 centres the items horizontally and bit 2 vertically; flag 1 lets the
 * cursor wrap around and flag 4 draws a framed black box behind the widget.
 */
public class Entity {
    private static final int PAD = 4;
    private static final int GAP = 2;
    // Item kinds; -1 is an empty slot.
    private static final int TEXT = 1;
    private static final int OPTION = 2;
    private static final int RANGE = 3;
    // Wrapped lines per font, keyed by width and text. clearWrapCache drops them.
    private static Hashtable wrapCache = new Hashtable();

    private int type;
    private int style;
    private int flags;
    // Title, text and focus fonts; null takes ScreenDraw.fonts 2, 0 and 1.
    private ShadowFont[] fonts = new ShadowFont[3];
    private String title;
    private Image titleImage;
    private SpriteAnimation titleAnim;
    private int titleAnchor;
    private String[] titleLines;
    private int headHeight;
    private int[] softKeys = {-1, -1};

    private int[] kinds;
    private String[] texts;
    private Image[][] images;
    private SpriteAnimation[] anims;
    private int[] values;
    private int[] selections;
    private String[][] options;
    private Image[][] optionImages;
    private SpriteAnimation[] optionAnims;
    private int[] steps;
    private String[][] lines;
    private int[] itemY;
    private int[] itemHeight;
    private int[] shownState;
    private int contentHeight;

    private int x;
    private int y;
    private int width;
    private int height;
    private int laidWidth = -1;
    private int cursor;
    private int scroll;
    private int heldKey;
    private int[] pending;

    public Entity() {
    }

    /**
     * type 0 is a list whose cursor keys 2 and 8 move, type 1 a page that they scroll.
     */
    public void setStyle(int type, int itemCount, int style) {
        this.type = type;
        this.style = style;
        kinds = new int[itemCount];
        texts = new String[itemCount];
        images = new Image[itemCount][];
        anims = new SpriteAnimation[itemCount];
        values = new int[itemCount];
        selections = new int[itemCount];
        options = new String[itemCount][];
        optionImages = new Image[itemCount][];
        optionAnims = new SpriteAnimation[itemCount];
        steps = new int[itemCount];
        lines = new String[itemCount][];
        itemY = new int[itemCount];
        itemHeight = new int[itemCount];
        shownState = new int[itemCount];
        for (int i = itemCount; --i >= 0;)
            kinds[i] = -1;
        laidWidth = -1;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void addTitle(String text, Image img, int anchor) {
        title = text;
        titleImage = img;
        titleAnim = null;
        titleAnchor = anchor;
        laidWidth = -1;
    }

    public void addLabel(String text, SpriteAnimation anim, int anchor) {
        addTitle(text, null, anchor);
        titleAnim = anim;
    }

    public void setSoftKey(int code, int slot) {
        softKeys[slot] = code;
    }

    private void set(int i, int kind, String text, Image[] imgs, SpriteAnimation anim, int value) {
        kinds[i] = kind;
        texts[i] = text;
        images[i] = imgs;
        anims[i] = anim;
        values[i] = value;
        selections[i] = 0;
        options[i] = null;
        optionImages[i] = null;
        optionAnims[i] = null;
        shownState[i] = 0;
        laidWidth = -1;
    }

    /**
     * kind 0 is a selectable button, 1 static text or picture. imgs holds one image per visual
     * state: normal, focused, pressed.
     */
    public void addItem(int index, int kind, String text, Image[] imgs, int value) {
        set(index, kind, text, imgs, null, value);
    }

    /**
     * As addItem, with one sequence per visual state in anim.
     */
    public void addLabelItem(int index, int kind, String text, SpriteAnimation anim, int value) {
        set(index, kind, text, null, anim, value);
    }

    public void addChoice(int index, String text, Image[] imgs, String[] opts, Image[] optImgs, int value) {
        set(index, OPTION, text, imgs, null, value);
        options[index] = opts;
        optionImages[index] = optImgs;
    }

    /**
     * optAnim holds one sequence per option.
     */
    public void addAnimatedChoice(int index, String text, SpriteAnimation anim, String[] opts, SpriteAnimation optAnim, int value) {
        set(index, OPTION, text, null, anim, value);
        options[index] = opts;
        optionAnims[index] = optAnim;
        showOption(index);
    }

    /**
     * A range runs from 0 to count and is drawn as count cells.
     */
    public void addRange(int index, String text, Image[] imgs, int count, int initial, int value) {
        set(index, RANGE, text, imgs, null, value);
        steps[index] = count;
        selections[index] = initial;
    }

    public void addAnimatedRange(int index, String text, SpriteAnimation anim, int count, int initial, int value) {
        addRange(index, text, null, count, initial, value);
        anims[index] = anim;
    }

    public int getSelection(int index) {
        return selections[index];
    }

    public void setSelection(int index, int value) {
        selections[index] = value;
        showOption(index);
    }

    public void resetItem(int index) {
        set(index, -1, null, null, null, 0);
    }

    public void setFonts(ShadowFont titleFont, ShadowFont textFont, ShadowFont focusFont) {
        fonts = new ShadowFont[] {titleFont, textFont, focusFont};
        laidWidth = -1;
    }

    private ShadowFont font(int i) {
        return fonts[i] != null ? fonts[i] : ScreenDraw.fonts[i == 0 ? 2 : i - 1];
    }

    private int lineHeight() {
        return MathUtil.max(font(1).getLineHeight(), font(2).getLineHeight());
    }

    // Selectable items are drawn in the focus font too, so they wrap in the wider of the two.
    private ShadowFont wrapFont(int i) {
        ShadowFont f = font(1);
        if (kinds[i] != TEXT && texts[i] != null && font(2).measureWidth(texts[i]) > f.measureWidth(texts[i]))
            f = font(2);
        return f;
    }

    private boolean selectable(int i) {
        return kinds[i] >= 0 && kinds[i] != TEXT;
    }

    public int measureWidth(int maxWidth) {
        int big = 0x7fff;
        int w = MathUtil.max(widest(wrapText(title, font(0), big), font(0)), titleImage != null ? titleImage.getWidth() : titleAnim != null ? titleAnim.getWidth() : 0);
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] < 0)
                continue;
            int pw = size(images[i], anims[i], true);
            int iw = widest(wrapText(texts[i], wrapFont(i), big), wrapFont(i));
            iw += pw + (pw > 0 && iw > 0 ? GAP : 0);
            if (kinds[i] == OPTION)
                iw = MathUtil.max(iw, 2 * (font(2).measureWidth("<") + GAP) + MathUtil.max(size(optionImages[i], optionAnims[i], true), MathUtil.max(widest(options[i], font(1)), widest(options[i], font(2)))));
            else if (kinds[i] == RANGE)
                iw = MathUtil.max(iw, steps[i] * (lineHeight() / 2 + GAP));
            w = MathUtil.max(w, iw);
        }
        return MathUtil.min(maxWidth, w + 2 * PAD);
    }

    public int measureHeight(int width, int maxHeight) {
        return MathUtil.min(maxHeight, lay(width));
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        layout();
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        setSize(w, h);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The header and one line of items.
     */
    public int getMinHeight() {
        ready();
        return 2 * PAD + headHeight + lineHeight();
    }

    public void layout() {
        lay(width);
        scrollTo(scroll);
    }

    private void ready() {
        if (laidWidth != width)
            layout();
    }

    /**
     * Wraps the texts to width w and places the items one under the other. Returns the whole
     * height.
     */
    private int lay(int w) {
        laidWidth = w;
        int cw = w - 2 * PAD;
        int lh = lineHeight();
        titleLines = wrapText(title, font(0), cw);
        headHeight = titleLines.length * font(0).getLineHeight() + (titleImage != null ? titleImage.getHeight() : titleAnim != null ? titleAnim.getHeight() : 0);
        if (headHeight > 0)
            headHeight += 2 * GAP;
        int top = 0;
        for (int i = 0; i < kinds.length; i++) {
            int h = 0;
            if (kinds[i] >= 0) {
                int pw = size(images[i], anims[i], true);
                lines[i] = wrapText(texts[i], wrapFont(i), pw > 0 ? cw - pw - GAP : cw);
                h = lines[i].length * lh;
                if (kinds[i] == OPTION)
                    h += MathUtil.max(lh, size(optionImages[i], optionAnims[i], false));
                else if (kinds[i] == RANGE)
                    h += lh;
                h = MathUtil.max(h, size(images[i], anims[i], false));
                if (top > 0)
                    top += GAP;
            }
            itemY[i] = top;
            itemHeight[i] = h;
            top += h;
        }
        contentHeight = top;
        return 2 * PAD + headHeight + top;
    }

    private static int widest(String[] ls, ShadowFont f) {
        int w = 0;
        for (int i = ls == null ? 0 : ls.length; --i >= 0;)
            w = MathUtil.max(w, f.measureWidth(ls[i]));
        return w;
    }

    // The largest width (or height) among the images and the animation.
    private static int size(Image[] imgs, SpriteAnimation anim, boolean wide) {
        int s = anim == null ? 0 : wide ? anim.getWidth() : anim.getHeight();
        for (int i = imgs == null ? 0 : imgs.length; --i >= 0;)
            if (imgs[i] != null)
                s = MathUtil.max(s, wide ? imgs[i].getWidth() : imgs[i].getHeight());
        return s;
    }

    public void setCursor(int index) {
        cursor = index;
        fixCursor();
        reveal();
    }

    public int getCursor() {
        return cursor;
    }

    // Moves the cursor onto the first selectable item from it on, if there is one.
    private void fixCursor() {
        for (int k = 0, n = kinds.length; k < n; k++)
            if (selectable((cursor + k) % n)) {
                cursor = (cursor + k) % n;
                return;
            }
    }

    private int viewHeight() {
        return height - 2 * PAD - headHeight;
    }

    private void scrollTo(int s) {
        ready();
        scroll = MathUtil.max(0, MathUtil.min(s, contentHeight - viewHeight()));
    }

    private void reveal() {
        ready();
        // The item's top wins over its bottom when it is taller than the view.
        scrollTo(MathUtil.min(itemY[cursor], MathUtil.max(scroll, itemY[cursor] + itemHeight[cursor] - viewHeight())));
    }

    /**
     * Puts the soft keys on the canvas (slot 0 on the left, 1 on the right) and starts afresh.
     */
    public void show() {
        for (int s = 0; s < 2; s++)
            if (softKeys[s] >= 0)
                GameCanvas.showSlot(softKeys[s], s + 1);
        pending = null;
        heldKey = 0;
        scroll = 0;
        layout();
        fixCursor();
        reveal();
    }

    /**
     * Advances the animations and returns the pending action, or null.
     */
    public int[] update(int dt) {
        if (titleAnim != null)
            titleAnim.advance(dt);
        for (int i = kinds.length; --i >= 0;) {
            if (kinds[i] >= 0 && anims[i] != null) {
                int s = state(i);
                if (s != shownState[i]) {
                    shownState[i] = s;
                    setAnimState(anims[i], s);
                }
                anims[i].advance(dt);
            }
            if (optionAnims[i] != null)
                optionAnims[i].advance(dt);
        }
        int[] action = pending;
        pending = null;
        return action;
    }

    // A state without a sequence of its own falls back to the one below it.
    private static void setAnimState(SpriteAnimation anim, int s) {
        for (s = MathUtil.min(s, anim.getSequenceCount() - 1); s > 0; s--) {
            anim.setSequence(s, -1, true);
            try {
                anim.getFrameCount();
                return;
            } catch (NullPointerException e) {
            }
        }
        anim.setSequence(0, -1, true);
    }

    private void showOption(int i) {
        if (optionAnims[i] != null)
            optionAnims[i].setSequence(selections[i], -1, true);
    }

    // 0 normal, 1 focused, 2 pressed (5 or 4 held), 3 pressed right (6 held).
    private int state(int i) {
        if (i != cursor || !selectable(i))
            return 0;
        return heldKey == GameScreen2.KEY_RIGHT ? 3 : heldKey == GameCanvas.KEY_NUM5 || heldKey == GameScreen2.KEY_LEFT ? 2 : 1;
    }

    /**
     * event 0 press, 1 release, 2 repeat, 3 soft-key command with code the slot id.
     */
    public void keyPressed(int code, int event) {
        if (event == GameScreen2.KEY_COMMAND) {
            // Select (soft key 0) chooses the focused item as 5 does.
            pending = code == 0 && cursor < kinds.length && selectable(cursor) ? new int[] {1, values[cursor]} : new int[] {0, code};
            return;
        }
        int key = GameCanvas.mapKeyCode(code);
        if (event == 1) {
            heldKey = 0;
        } else if (key == GameScreen2.KEY_UP || key == GameScreen2.KEY_DOWN) {
            int d = key == GameScreen2.KEY_UP ? -1 : 1;
            int next = type == 0 ? nextItem(d) : -1;
            if (next >= 0) {
                cursor = next;
                reveal();
            } else {
                scrollTo(scroll + d * lineHeight());
            }
        } else if (key == GameScreen2.KEY_LEFT || key == GameScreen2.KEY_RIGHT) {
            if (event == GameScreen2.KEY_PRESS)
                heldKey = key;
            change(key == GameScreen2.KEY_RIGHT ? 1 : -1);
        } else if (key == GameCanvas.KEY_NUM5 && event == GameScreen2.KEY_PRESS) {
            heldKey = key;
            if (kinds[cursor] == OPTION)
                change(1);
            else if (selectable(cursor))
                pending = new int[] {1, values[cursor]};
        }
    }

    private int nextItem(int d) {
        int n = kinds.length;
        for (int i = cursor + d, k = n; --k > 0; i += d) {
            if (i < 0 || i >= n) {
                if ((flags & 1) == 0)
                    return -1;
                i = (i + n) % n;
            }
            if (selectable(i))
                return i;
        }
        return -1;
    }

    // Options cycle, ranges stop at their ends. A change fires the item.
    private void change(int d) {
        int selection = selections[cursor];
        if (kinds[cursor] == OPTION)
            selection = (selection + d + options[cursor].length) % options[cursor].length;
        else if (kinds[cursor] == RANGE)
            selection = MathUtil.max(0, MathUtil.min(steps[cursor], selection + d));
        if (selection != selections[cursor]) {
            setSelection(cursor, selection);
            pending = new int[] {1, values[cursor]};
        }
    }

    public void draw(Graphics g) {
        draw(g, x, y);
    }

    public void draw(Graphics g, int dx, int dy) {
        ready();
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        if ((flags & 4) != 0) {
            g.setColor(0);
            g.fillRect(dx, dy, width, height);
            GameScreen2.drawFrame(g, dx, dy, width, height, 0);
        }
        g.clipRect(dx, dy, width, height);
        int left = dx + PAD;
        int w = width - 2 * PAD;
        int top = dy + PAD;
        int pw = titleImage != null ? titleImage.getWidth() : titleAnim != null ? titleAnim.getWidth() : 0;
        top = drawPicture(g, titleImage, titleAnim, alignX(left, w, pw, titleAnchor), top);
        drawLines(g, titleLines, font(0), left, w, top, titleAnchor, font(0).getLineHeight());
        top = dy + PAD + headHeight;
        int view = viewHeight();
        int oy = top - scroll;
        if ((style & 2) != 0 && contentHeight < view)
            oy = top + (view - contentHeight) / 2;
        g.clipRect(dx, top, width, view);
        for (int i = 0; i < kinds.length; i++)
            if (kinds[i] >= 0)
                drawItem(g, i, left, oy + itemY[i], w);
        g.setClip(cx, cy, cw, ch);
    }

    private void drawItem(Graphics g, int i, int left, int iy, int w) {
        int st = state(i);
        ShadowFont f = font(st > 0 ? 2 : 1);
        int lh = lineHeight();
        Image pic = pick(images[i], st);
        int pw = size(images[i], anims[i], true);
        if (st > 0 && pic == null && anims[i] == null) {
            g.setColor(0);
            g.drawRect(left - 2, iy - 1, w + 3, itemHeight[i] + 1);
            g.setColor(0xffffff);
            g.drawRect(left - 1, iy, w + 1, itemHeight[i] - 1);
        }
        int tx = left;
        int tw = w;
        // A picture with text sits on the left of it, a picture alone is aligned as the text is.
        if (lines[i].length == 0) {
            drawPicture(g, pic, anims[i], alignX(left, w, pw, style), iy);
        } else if (pw > 0) {
            drawPicture(g, pic, anims[i], left, iy);
            tx += pw + GAP;
            tw -= pw + GAP;
        }
        int ty = drawLines(g, lines[i], f, tx, tw, iy, style, lh);
        int selection = selections[i];
        if (kinds[i] == OPTION) {
            Image optionImage = optionImages[i] == null ? null : optionImages[i][selection];
            if (optionImage != null || optionAnims[i] != null)
                drawPicture(g, optionImage, optionAnims[i], alignX(left, w, size(optionImages[i], optionAnims[i], true), style), ty);
            else
                drawLines(g, new String[] {options[i][selection]}, f, left, w, ty, style, lh);
            f.drawText(g, "<", left, ty, Graphics.TOP | Graphics.LEFT);
            f.drawText(g, ">", left + w, ty, Graphics.TOP | Graphics.RIGHT);
        } else if (kinds[i] == RANGE) {
            int cell = lh / 2;
            int bx = alignX(left, w, steps[i] * (cell + GAP) - GAP, style);
            for (int c = 0; c < steps[i]; c++, bx += cell + GAP) {
                g.setColor(0x808080);
                g.drawRect(bx, ty + 2, cell - 1, lh - 5);
                if (c < selection) {
                    g.setColor(0xffffff);
                    g.fillRect(bx + 1, ty + 3, cell - 2, lh - 6);
                }
            }
        }
    }

    // The image for a state, or the nearest one below it.
    private static Image pick(Image[] imgs, int s) {
        if (imgs == null)
            return null;
        for (s = MathUtil.min(s, imgs.length - 1); s > 0 && imgs[s] == null; s--)
            ;
        return imgs[s];
    }

    // Draws at top-left (px, py) and returns the y below the picture.
    private static int drawPicture(Graphics g, Image img, SpriteAnimation anim, int px, int py) {
        if (img != null) {
            g.drawImage(img, px, py, Graphics.TOP | Graphics.LEFT);
            return py + img.getHeight();
        }
        if (anim != null) {
            anim.draw(g, px + anim.getOffsetX(), py + anim.getOffsetY());
            return py + anim.getHeight();
        }
        return py;
    }

    private static int drawLines(Graphics g, String[] ls, ShadowFont f, int left, int w, int top, int anchor, int lh) {
        for (int i = 0; i < ls.length; i++, top += lh)
            f.drawText(g, ls[i], alignX(left, w, f.measureWidth(ls[i]), anchor), top, Graphics.TOP | Graphics.LEFT);
        return top;
    }

    // Anchor bit 1 (HCENTER) centres, 8 (RIGHT) right-aligns, anything else is left.
    private static int alignX(int left, int w, int itemW, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0)
            return left + (w - itemW) / 2;
        if ((anchor & Graphics.RIGHT) != 0)
            return left + w - itemW;
        return left;
    }

    /**
     * Releases its animations and drops its images; the texts stay.
     */
    public void release() {
        if (titleAnim != null)
            titleAnim.release();
        for (int i = kinds.length; --i >= 0;) {
            if (anims[i] != null)
                anims[i].release();
            if (optionAnims[i] != null)
                optionAnims[i].release();
            anims[i] = null;
            optionAnims[i] = null;
            images[i] = null;
            optionImages[i] = null;
        }
        titleAnim = null;
        titleImage = null;
        laidWidth = -1;
    }

    public static void clearWrapCache() {
        wrapCache.clear();
    }

    /**
     * Breaks text into lines no wider than width: at each two-character marker backslash-n, then
     * at the last space that fits, or inside a word too long for a line.
     */
    public static String[] wrapText(String text, ShadowFont font, int width) {
        if (text == null)
            return new String[0];
        Hashtable cache = (Hashtable)wrapCache.get(font);
        if (cache == null) {
            cache = new Hashtable();
            wrapCache.put(font, cache);
        }
        String key = width + ":" + text;
        String[] result = (String[])cache.get(key);
        if (result == null) {
            Vector v = new Vector();
            for (int start = 0, end = 0; end >= 0; start = end + 2) {
                end = text.indexOf("\\n", start);
                String rest = end < 0 ? text.substring(start) : text.substring(start, end);
                while (rest.length() > 1 && font.measureWidth(rest) > width) {
                    int cut = 1;
                    while (font.measureWidth(rest.substring(0, cut + 1)) <= width)
                        cut++;
                    int space = rest.lastIndexOf(' ', cut);
                    if (space > 0)
                        cut = space;
                    v.addElement(rest.substring(0, cut));
                    rest = rest.substring(cut).trim();
                }
                v.addElement(rest);
            }
            result = new String[v.size()];
            v.copyInto(result);
            if (cache.size() > 64)
                cache.clear();
            cache.put(key, result);
        }
        return result;
    }

    /**
     * Fills the area top to bottom from c1 to c2 in bands of bandHeight pixels.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int bandHeight) {
        for (int i = 0; i < h; i += bandHeight) {
            int c = 0;
            for (int s = 0; s <= 16; s += 8)
                c |= ((c1 >> s & 255) + ((c2 >> s & 255) - (c1 >> s & 255)) * i / h) << s;
            g.setColor(c);
            g.fillRect(x, y + i, w, MathUtil.min(bandHeight, h - i));
        }
    }
}
