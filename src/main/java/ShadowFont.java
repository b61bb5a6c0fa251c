import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps an LCDUI Font and reserves 2 extra pixels of width and height when a shadow color is
 * given. A color of -1 means no shadow.
 */
public class ShadowFont
{

    private Font font;
    private int color;
    private int shadowColor;
    private boolean hasShadow;

    public ShadowFont(Image image, DataInputStream datainputstream, Font baseFont, int textColor, int shadow)
        throws IOException
    {
        font = baseFont;
        color = textColor;
        shadowColor = shadow;
        hasShadow = shadow != -1;
    }

    public final int measureWidth(String s)
    {
        return font.stringWidth(s) + (hasShadow ? 2 : 0);
    }

    public int charWidth(char c)
    {
        return font.charWidth(c);
    }

    public int getShadowOffset()
    {
        return hasShadow ? 2 : 0;
    }

    public final int getLineHeight()
    {
        return font.getHeight() + (hasShadow ? 2 : 0);
    }

    /**
     * With a shadow, text moves one pixel inward from the anchored edge and its shadow is drawn
     * one pixel right of and below it. Text is always drawn 2 pixels lower, and the caller's color
     * is restored afterwards.
     */
    public void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        g.setFont(font);
        int oldColor = g.getColor();
        if (hasShadow)
        {
            if ((anchor & Graphics.LEFT) != 0)
                x++;
            else
            if ((anchor & Graphics.RIGHT) != 0)
                x--;
            if ((anchor & Graphics.TOP) != 0)
                y++;
            else
            if ((anchor & Graphics.BOTTOM) != 0)
                y--;
            g.setColor(shadowColor);
            g.drawString(text, x + 1, y + 3, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y + 2, anchor);
        g.setColor(oldColor);
    }
}
