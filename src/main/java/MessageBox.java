/*
 * Draws a bordered box centered on the screen that shows the newest lines of a text log in a
 * bitmap font. appendText splits text into lines that fit the box width and unlocks scrolling, so
 * the next draw scrolls to the end. draw works in absolute screen coordinates and restores the
 * caller's translation and clip afterward.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class MessageBox {

    int width;
    int height;
    int screenWidth;
    int screenHeight;
    BitmapFont font;
    int visibleLines = 0;
    final int padding = 3;
    private ObjectList lines;
    private int scrollOffset = 0;
    private boolean scrollLocked = false;

    public MessageBox(int width, int height, int screenWidth, int screenHeight, BitmapFont f)
    {
        this.width = width;
        this.height = height;
        this.font = f;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        // Number of lines that fit: a height of 60 with 7-pixel glyphs and padding 3 gives 60/10 =
        // 6.
        this.visibleLines = height/(font.getCharHeight() + padding);
        lines = new ObjectList();
        lines.add("application error!");
        lines.add("--");
        lines.add("Please report the");
        lines.add("following error code");
        lines.add("to the service point");        
    }

    public void draw(Graphics g)
    {
        int x = (screenWidth - width) / 2, y = (screenHeight - height) / 2;
        
        // Store the current clip
        int cw = g.getClipWidth(), ch = g.getClipHeight();
        int cx = g.getClipX(), cy = g.getClipY();
        int translateX = g.getTranslateX(), translateY = g.getTranslateY();
        // Undoes the current translation so that x and y are screen positions.
        g.translate(translateX * -1, translateY * -1);
        g.setClip(x, y, screenWidth, screenHeight);

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        dg.fillPolygon(new int[]{x, x + width, x + width, x}, 0,
                       new int[]{y, y, y + height, y + height}, 0,
                       4,
                       0xAA165809);
        dg.setARGBColor(0xFF30871F);
        g.drawRect(x, y, width - 1, height - 1);

        int lineCount = lines.size();
        if(scrollLocked == false && lineCount > visibleLines)
            scrollOffset = lineCount - visibleLines;

        for(int i = scrollOffset; i < scrollOffset + visibleLines; i++)
        {
            if(i < lines.size())
            {
                String l = (String)lines.get(i);

                if(l != null)
                    font.drawTextClipped(x,
                                         y + ((i-scrollOffset) * (font.getCharHeight() + padding)),
                                         l,
                                         g,
                                         x, y, screenWidth - 10, screenHeight);
            }
        }

        // Restore the previous clip
        g.translate(translateX, translateY);
        g.setClip(cx, cy, cw, ch);
    }

    public void appendText(String text)
    {
        // Characters per line: a width of 100 with 6-pixel glyphs gives 16, so a 40-character text
        // becomes lines of 16, 16 and 8.
        int charWidth = width/font.getCharWidth();

        // Because this is a do-while, an empty text still adds one empty line.
        do{

            int tl = charWidth;
            if(tl > text.length())
                tl = text.length();

            String line = text.substring(0, tl);

            text = text.substring(tl, text.length());
            lines.add(line);
        }while(text.length() > 0);

        scrollLocked = false;
    }
}
