import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame kept as pixels and drawn tinted, flipped and scaled. The frame is drawn into a mutable
 * image through getGraphics (configure) or taken from one image (configureImage). The tinted
 * image is built from its pixels at the next draw after a change and kept until the next change.
 * It is drawn as an RGB image, not with drawRGB, which MicroEmulator draws without its alpha.
 */
public class OffscreenBuffer
{

    // Mutable images have no alpha: the buffer is filled with this colour, which draws as nothing.
    private static final int KEY = 0xff00ff;
    private Image buffer;
    private Graphics graphics;
    private Image source;
    private int originX;
    private int originY;
    private int flags;
    private int color = 0xff808080;
    private int blend;
    private int scaleX = 1024;
    private int scaleY = 1024;
    private Image output;
    private boolean dirty = true;

    /**
     * Makes the content a blank w x h image with the origin (ox, oy). True when the content was
     * cleared, so the caller must draw it again: force, a new size, or an image as content before.
     */
    public boolean configure(int w, int h, int ox, int oy, boolean force)
    {
        boolean resize = buffer == null || buffer.getWidth() != w || buffer.getHeight() != h;
        boolean changed = force || resize || source != null;
        if(resize)
        {
            buffer = Image.createImage(w, h);
            graphics = buffer.getGraphics();
        }
        if(changed)
        {
            graphics.setColor(KEY);
            graphics.fillRect(0, 0, w, h);
            source = null;
            flags = 0;
            dirty = true;
        }
        originX = ox;
        originY = oy;
        return changed;
    }

    public void create(int w, int h, int ox, int oy, boolean force)
    {
        configure(w, h, ox, oy, force);
    }

    /**
     * Makes image, with the origin (ox, oy), the content. True when it changed. Flags are cleared,
     * and set flags count as a change so that the caller sets them again.
     */
    public boolean configureImage(Image image, int ox, int oy)
    {
        boolean changed = image != source || ox != originX || oy != originY || flags != 0;
        source = image;
        originX = ox;
        originY = oy;
        flags = 0;
        dirty |= changed;
        return changed;
    }

    /**
     * The graphics of the blank content that configure made.
     */
    public Graphics getGraphics()
    {
        dirty = true;
        return graphics;
    }

    /**
     * 1 flips the content horizontally, 2 vertically.
     */
    public void setFlags(int flags)
    {
        dirty |= this.flags != flags;
        this.flags = flags;
    }

    public int getColor()
    {
        return color;
    }

    /**
     * ARGB tint: each channel is multiplied by colour / 0x80 and alpha by alpha / 0xff, so
     * 0xff808080 leaves the content as it is.
     */
    public void setColor(int color)
    {
        dirty |= this.color != color;
        this.color = color;
    }

    public int getBlend()
    {
        return blend;
    }

    /**
     * Blend mode; only 0, the multiply of setColor, exists.
     */
    public void setBlend(int blend)
    {
        dirty |= this.blend != blend;
        this.blend = blend;
    }

    /**
     * Scale in 1/1024 across and down.
     */
    public void setScale(int sx, int sy)
    {
        dirty |= scaleX != sx || scaleY != sy;
        scaleX = sx;
        scaleY = sy;
    }

    /**
     * Draws the content with its origin at (x, y), into target when it is given and into g
     * otherwise. k is not used (the game passes 0).
     */
    public void draw(Graphics g, Image target, int k, int x, int y)
    {
        if(dirty)
            build();
        if(target != null)
            g = target.getGraphics();
        g.drawImage(output, x - (originX * scaleX >> 10), y - (originY * scaleY >> 10), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sets the tint back to the opaque colour rgb and frees the built image until the next draw.
     */
    public void clear(int rgb)
    {
        color = 0xff000000 | rgb;
        output = null;
        dirty = true;
    }

    /**
     * The content as it draws, as an immutable image (Animator.load).
     */
    Image toImage()
    {
        if(dirty)
            build();
        return output;
    }

    private void build()
    {
        Image image = source != null ? source : buffer;
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        int width = w * scaleX >> 10;
        int height = h * scaleY >> 10;
        int[] pixels = new int[width * height];
        int a = color >>> 24;
        int r = color >> 16 & 0xff;
        int gr = color >> 8 & 0xff;
        int b = color & 0xff;
        for(int y = 0; y < height; y++)
        {
            int sy = (y << 10) / scaleY;
            if((flags & 2) != 0)
                sy = h - 1 - sy;
            for(int x = 0; x < width; x++)
            {
                int sx = (x << 10) / scaleX;
                if((flags & 1) != 0)
                    sx = w - 1 - sx;
                int p = rgb[sy * w + sx];
                if(source == null && (p & 0xffffff) == KEY)
                    p = 0;
                pixels[y * width + x] = (p >>> 24) * a / 255 << 24 | Math.min(255, (p >> 16 & 0xff) * r >> 7) << 16
                        | Math.min(255, (p >> 8 & 0xff) * gr >> 7) << 8 | Math.min(255, (p & 0xff) * b >> 7);
            }
        }
        output = Image.createRGBImage(pixels, width, height, true);
        dirty = false;
    }
}
