import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenDraw
{
    public static ShadowFont fonts[];
    public static int textFontHeight;
    public static int titleFontHeight;

    public static Image images[];
    public static int imageIds[];
    
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;

    //layoutRect() box offsets: {x, y, width, height}
    public static final int BX = 0;
    public static final int BY = 1;
    public static final int BW = 2;
    public static final int BH = 3;
    
    private static int clipDepth;
    /**
     * Holds at most 10 nested clips. Deeper nesting, or a popClip() without a matching push,
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final int clipStack[][] = new int[10][4];
    
    public static final int colors[] =      //color palette
    {
        0x00FF0000, /*RED*/
        0x0000FF00, /*GREEN*/
        0x000000FF, /*BLUE*/
        0x00FFFF00, /*YELLOW*/
        0x00FF00FF, /*PURPLE*/
        0x0000FFFF, /*CYAN*/
        0x00C00000, /*DKRED*/
        0x0000C000, /*DKGREEN*/
        0x000000C0, /*DKBLUE*/
        0x00C0C000, /*DKYELLOW*/
        0x00C000C0, /*DKPURPLE*/
        0x0000C0C0  /*DKCYAN*/
    };
    
    
    public static final void setFonts(ShadowFont titleFont, ShadowFont textFont, ShadowFont focusFont, ShadowFont statusFont)
    {
        // Index order used by every id argument: 0 text, 1 focus, 2 title, 3 status.
        fonts = new ShadowFont[] { textFont, focusFont, titleFont, statusFont };
    }

    /**
     * setFonts() must run first, since the heights are read from fonts[]. If max is 0 or less,
     * images keeps its previous value.
     */
    public static final void initImages(int max)
    {
        titleFontHeight = getFontHeight(2);
        textFontHeight = getFontHeight(0);

        if(max > 0)
            images = new Image[max];
    }

    public static final void loadImage(int id)
    {
        // Loads each image once. A negative id in imageIds means no image is loaded.
        if(images[id] == null && imageIds[id] >= 0)
            images[id] = GameCanvas.getImage(imageIds[id]);
    }

    //Set Graphics object for rendering. Also resets clipping rectangle.
    public static final void setTarget(Graphics graphics, int width, int height)
    {
        ScreenDraw.graphics = graphics;
        screenWidth = width;
        screenHeight = height;
        // Saved clips are discarded whenever the target changes.
        clipDepth = 0;
        resetClip();
    }
    
    
    //Clip Helpers----------------------------------------------------------------------------------------
    public static final void resetClip()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }                                   //Reset clipping rect to entire screen

    public static final void pushClip()
    {
        int top = clipDepth++;

        clipStack[top][0] = graphics.getClipX();
        clipStack[top][1] = graphics.getClipY();
        clipStack[top][2] = graphics.getClipWidth();
        clipStack[top][3] = graphics.getClipHeight();
    }                                   //Save current clip to memory

    public static final void popClip()
    {
        int top = --clipDepth;

        graphics.setClip(clipStack[top][0], clipStack[top][1], clipStack[top][2], clipStack[top][3]);
    }                                   //Restore clip saved by previous call to pushClip()

    public static final boolean setClipRect(int x, int y, int width, int height)
    {
        //Clip to screen before passing to Graphics.setClip().
        if(x < 0) { width += x; x = 0; }
        if(y < 0) { height += y; y = 0; }

        if(x + width > screenWidth)
            width = screenWidth - x;
        if(y + height > screenHeight)
            height = screenHeight - y;

        graphics.setClip(x, y, width, height);
        // setClip is called even when the trimmed size is zero or negative.
        return (width > 0 && height > 0);
    }                                   //Set new clip and return false if nothing is visible in it

    public static final boolean clipIfVisible(int x, int y, int width, int height)
    {
        //Shrink rectangle to the current clip. If anything is left, save the current clip with
        //pushClip() and clip to the rectangle; the caller must call popClip() when this returns true.
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // Each axis trims the rectangle to the current clip. With clip x=0, width=100 and a
        // rectangle at x=30, width=100: deltaX is -30, the room left becomes 70, and the width is
        // cut from 100 to 70.
        int deltaX = graphics.getClipX() - x;

        if(deltaX > 0)
        {
            x += deltaX;
            width -= deltaX;
            
            if(width <= 0)
                return false;
        }
        else
        {
            // A rectangle that starts right of the clip has less clip width left to it. If it
            // starts past the clip's right edge, this goes negative and the width test below
            // returns false.
            clipWidth += deltaX;
        }

        int deltaY = graphics.getClipY() - y;

        if(deltaY > 0)
        {
            y += deltaY;
            height -= deltaY;

            if(height <= 0)
                return false;
        }
        else
        {
            clipHeight += deltaY;
        }

        deltaX = width - clipWidth;

        if(deltaX > 0)
        {
            width -= deltaX;

            if(width <= 0)
                return false;
        }

        deltaY = height - clipHeight;

        if(deltaY > 0)
        {
            height -= deltaY;

            if(height <= 0)
                return false;
        }

        // The current clip is saved only when true is returned, so exactly one popClip() is owed
        // per true result.
        pushClip();
        graphics.setClip(x, y, width, height);
        return true;
    }


    //Font Helpers----------------------------------------------------------------------------------------
    public static final int getFontHeight(int id)
    {
        return fonts[id].getLineHeight();
    }
    
    public static final int getStringWidth(String text, int id)
    {
        return fonts[id].measureWidth(text);
    }

    public static final String[] wrapText(String text, int width, int id)
    {
        return Entity.wrapText(text, fonts[id], width);
    }                                   //Returns new String[] containing text broken into lines
    

    public static final void drawString(String text, int x, int y, int id, int align)
    {
        // VCENTER is turned into a shift of half the line height before it is removed from the
        // flags. With a 12 tall line, y moves up 6.
        if((align & Graphics.VCENTER) != 0)
        {
            align &= ~Graphics.VCENTER;
            y -= getFontHeight(id) / 2;
        }

        align = toAnchorFlags(align);

        fonts[id].drawText(graphics, text, x, y, align);
    }
                    
    public static final void drawString(String text, int x, int y, int id)
    {
        drawString(text, x, y, id, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawBoxedString(String text, int x, int y, int id, int align, int orientation)  
    {
        int width = getStringWidth(text, id);
        int height = getFontHeight(id);

        // Writes the shared layoutBox, so its previous contents are lost.
        layoutRect(layoutBox, x, y, width, height, 0, orientation);
        drawString(text, layoutBox[BX], layoutBox[BY], id, align);
    }

    
    //Layout Helpers----------------------------------------------------------------------------------------
    //Position rect on screen using <orientation> flags; result goes to <box>.
    public static int layoutBox[] = new int[4];

    public static final void layoutRect(int box[], int x, int y, int width, int height,
    										int spacing, int orientation)
    {
        box[BW] = width;
        box[BH] = height;
            
        // x and y are offsets added to the screen-relative position. spacing is a margin from the
        // edge and is ignored when centering. HCENTER wins over RIGHT. With screenWidth 240 and
        // width 100, centering adds 70, and RIGHT with spacing 4 adds 136.
        int slack = screenWidth - width;
            
        if((orientation & Graphics.HCENTER) != 0)
            x += slack / 2;                                   //center horizontally
        else if((orientation & Graphics.RIGHT) != 0)
            x += slack - spacing;
        else
            x += spacing;

        slack = screenHeight - height;

        if((orientation & Graphics.VCENTER) != 0)
            y += slack / 2;                                   //center vertically
        else if((orientation & Graphics.BOTTOM) != 0)
            y += slack - spacing;
        else
            y += spacing;

        box[BX] = x;                            //Top left coordinate
        box[BY] = y;
    }   
    
    public static final void scaleRect(int box[], int scale)
    {                                   //Scale <box> around center by <scale/8192>
        // 0x2000 (8192) is scale 1.0. A width of 100 at scale 4096 becomes 50, and x moves right
        // by 25.
        int sw = (box[BW] * scale) / 0x2000;
        int sh = (box[BH] * scale) / 0x2000;
        
        box[BX] += (box[BW] - sw) / 2;      //move down-right by half of width & height to center after scaling
        box[BY] += (box[BH] - sh) / 2;
        
        box[BW] = sw;
        box[BH] = sh;
    }



    //Drawing Helpers----------------------------------------------------------------------------------------
    public static final void fillBackground(int primary, int secondary)
    {
        Entity.fillGradient(graphics, 0, 0, screenWidth, screenHeight, primary, secondary, 4);
    }

    public static final void drawImage(int id, int x, int y)              //No alignment, top-left corner coords
    {
        Image image = images[id];

        if(image != null)
            graphics.drawImage(image, x, y, 0);
    }


    public static final void drawImageCell(int id, int cellWidth, int cellHeight, int cellNum, int x, int y)
    {
        // Cells wholly off screen are rejected before any clip work.
        if(images[id] != null && (x + cellWidth >= 0 && y + cellHeight >= 0) && (x < screenWidth && y < screenHeight))
        {
            Image image = images[id];
            int rows = image.getHeight() / cellHeight;
            // Cells are numbered down each column first. With a 64 tall image and cellHeight 16
            // there are 4 rows, so cell 6 is column 1, row 2 and the image is drawn shifted up by
            // 32.
            int col = cellNum / rows;
            int row = cellNum - (col * rows);

            if(clipIfVisible(x, y, cellWidth, cellHeight))
            {
                if(image != null)
                    graphics.drawImage(image, x - (col * cellWidth), y - (row * cellHeight), 0);
                popClip();
            }
        }
    }                                   //No alignment, top-left corner coords

    public static final void tileImage(int id, int x, int y, int width, int height)      //Draw tiled <image>. Clip to <width> x <height> and draw starting at <x,y>.
    {
        Image image = images[id];

        if(width <= 0 || height <= 0)
            return;

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int heightLeft = height;
        int rowY = y;

        pushClip();
        // setClip replaces the current clip rather than intersecting with it. Only whole tiles are
        // drawn, and the clip cuts off the last partial row and column.
        graphics.setClip(x, y, width, height);

        while(heightLeft > 0)
        {
            int widthLeft = width;
            int colX = x;
            
            while(widthLeft > 0)
            {
                graphics.drawImage(image, colX, rowY, 0);
                widthLeft -= imageWidth;
                colX += imageWidth;
            }
            
            heightLeft -= imageHeight;
            rowY += imageHeight;
        }

        popClip();
    }


    public static final void tileImageInRect(int area[], 
                                             int id, 
                                             int x, 
                                             int y, 
                                             int tileWidth, 
                                             int tileHeight)     //Draw tiled image in <area>, starting coordinates of <x, y>
    {
        // This push is matched by the final popClip(). Each inner clipIfVisible() intersects with
        // it, so cells outside the area are skipped.
        if(!clipIfVisible(area[BX], area[BY], area[BW], area[BH]))        //Return if <area> to draw isn't visible
            return;

        Image image = images[id];
        int cellY = area[BY];
        int height = area[BH];

        while(height > 0)
        {
            int currentHeight = MathUtil.min(height, tileHeight);

            int cellX = area[BX];
            int width = area[BW];

            while(width > 0)
            {
                int currentWidth = MathUtil.min(width, tileWidth);

                if(clipIfVisible(cellX, cellY, currentWidth, currentHeight))
                {
                    // Shifting by (x, y) puts the same image point at every cell's top-left, so
                    // each cell repeats that part of the image.
                    graphics.drawImage(image, cellX -x, cellY - y, 0);
                    popClip();
                }

                width -= currentWidth;
                cellX  += currentWidth;
            }

            height -= currentHeight;
            cellY   += currentHeight;
        }

        popClip();
    }


    public static final void drawTiledImageRow(int id, int topHeight, int bandHeight, int bottomHeight)
    {
        tileImageHorizontally(0, screenHeight >> 1, id, topHeight, bandHeight, bottomHeight);
    }                                   //Draw Tiled Image in a horizontal row from edge-to-edge

    public static final void tileImageHorizontally(int offset,
                                                    int y,
                                                    int id,
                                                    int topHeight,
                                                    int bandHeight,
                                                    int bottomHeight)     //Draw row of <image> starting <offset> from left edge
    {
        Image image = images[id];
        int width = image.getWidth();
        // The starting x is the offset's remainder within one image width, moved one width to the
        // left.
        int x = MathUtil.mod(offset, width) - width;

        //Draw <image> to fill horizontal and vertical screen space at <y> line and above
        while(x < screenWidth)
        {
            //Draw image at <y>, then <topHeight> tall strips above and <bottomHeight> tall strips below
            if(clipIfVisible(x, y, width, bandHeight))
            {
                // The main band shows the image rows from topHeight to topHeight + bandHeight,
                // drawn at y.
                graphics.drawImage(image, x, y - topHeight, 0);
                popClip();
            }

            int stripY = y;

            // topHeight must be positive, or this loop never ends. The strips above repeat the
            // image's first topHeight rows.
            while(stripY > 0)
            {
                stripY -= topHeight;
                
                if(clipIfVisible(x, stripY, width, topHeight))
                {
                    graphics.drawImage(image, x, stripY, 0);
                    popClip();
                }
            }

            stripY = (y + bandHeight);

            // bottomHeight must be positive, or this loop never ends. The strips below show the
            // image from row topHeight + bandHeight down.
            while(stripY < screenHeight)
            {
                if(clipIfVisible(x, stripY, width, bottomHeight))
                {
                    graphics.drawImage(image, x, stripY - (topHeight + bandHeight), 0);
                    popClip();
                }

                stripY += bottomHeight;
            }

            x += width;
        }
    }


    public static final void drawImageAligned(int id, int x, int y, int align, int orientation)
    {
        // Uses a spacing of 0, so the result sits flush with the screen edge unless it is
        // centered.
        drawImageAnchored(images[id], x, y, 0, align, orientation);
    }                                   //Draw <image> with <x, y> coordinates relative to <align>

    public static final void drawImageAnchored(Image image, int x, int y, int spacing, int align, int orientation)
    {
        
        int width = image.getWidth();
        int height = image.getHeight();

        layoutRect(layoutBox, x, y, width, height, spacing, orientation);

        align = toAnchorFlags(align);
        // The anchor is applied to the laid-out point, not to the original x and y.
        graphics.drawImage(image, layoutBox[BX], layoutBox[BY], align);
    }

                                        //Default to LEFT and TOP where no horizontal or vertical anchor is given
    private static final int toAnchorFlags(int flags)
    {
        // Fills in LEFT and TOP so the anchor always has one horizontal and one vertical flag. A
        // value of 0 becomes TOP|LEFT.
        if((flags & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0)
            flags |= Graphics.LEFT;

        if((flags & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER | Graphics.BASELINE)) == 0)
            flags |= Graphics.TOP;

        return flags;
    }                                   



    public static final void fillRectWithColor(int area[], int color)       //Fill <area> with <color>
    {
        graphics.setColor(color);
        graphics.fillRect(area[BX], area[BY], area[BW], area[BH]);
    }

        
    public static final void fillRect(int x, int y, int width, int height, int color)  //Fill rect with given color
    {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public static final void fillRectWithBorder(int x, int y, int width, int height, int fillColor, int borderColor1, int borderColor2)
    {                                           //Fills rect with black and draws a frame around it; color arguments are unused
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        GameScreen2.drawFrame(graphics, x, y, width, height, 0);
    }
                                        //Shrink <box> by <value/level> when below level and frame it; at full level also draw <track>
    public static final void drawScrollBar(Entity track, int box[], int value, int level)
    {
        boolean partialFill = value < level;

        // box is changed in place. level must be non-zero whenever value is below it.
        if(partialFill)
            scaleRect(box, (value * 0x2000) / level);         //Scale by value/level out of 8192

        if(box[BW] > 1 && box[BH] > 1)
            fillRectWithBorder(box[BX], box[BY], box[BW], box[BH], 0xB2B74E, 0x9EA876, 0xC0C233);

        if(!partialFill)
            track.draw(graphics, box[BX], box[BY]);
    }
}
