/*
 * Draws text from a fixed-width glyph strip image, one character cell at a time. For each cell it
 * clips to the cell and shifts the whole strip so that the wanted glyph lands in it. The plain and
 * clipped variants restore the caller's clip afterward, and the centered variants compute the
 * start x from getTextWidth.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {

    private Image image;

    private int charWidth, charHeight;
    private int spacing;

    public BitmapFont(Image fontImage, int charWidth, int charHeight, int spacing)
    {
        image = fontImage;

        this.charWidth = charWidth;
        this.charHeight = charHeight;
        this.spacing = spacing;
    }

    public int getCharHeight()
    {
        return charHeight;
    }

    public int getCharWidth()
    {
        return charWidth;
    }

    public void drawText(int x, int y, String text, Graphics g)
    {
        if(text.equals(""))
            return;

        int textLength = text.length();
        int cw = g.getClipWidth(), ch = g.getClipHeight();
        int cx = g.getClipX(), cy = g.getClipY();

        for(int i = 0; i < textLength; i++)
        {
            // Upper-casing first makes lowercase letters use the uppercase glyphs; subtracting 32
            // makes the space character glyph 0, so 'A' (65) is glyph 33.
            int charIndex = text.toUpperCase().charAt(i) - 32;

            g.setClip(x + i*charWidth, y, charWidth, charHeight);
            // Shifts the strip left by the glyph's offset: with charWidth 8, glyph 33 is drawn 264
            // pixels left of its cell, and the cell's clip shows only that glyph.
            int imgX = (-1 * (charIndex * charWidth)) + x + i*charWidth,
                imgY = y;

            g.drawImage(image, imgX, imgY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    public void drawTextClipped(int x, int y, String text,Graphics g, int cx, int cy, int cw, int ch)
    {
        if(text.equals(""))
            return;

        int textLength = text.length();
        int c_cw = g.getClipWidth(), c_ch = g.getClipHeight();
        int c_cx = g.getClipX(), c_cy = g.getClipY();

        for(int i = 0; i < textLength; i++)
        {
            int charIndex = text.toUpperCase().charAt(i) - 32;

            g.setClip(cx, cy, cw, ch);
            // Resetting to the outer rectangle and then intersecting keeps each cell inside both
            // its own bounds and the caller's.
            g.clipRect(x + i*charWidth, y, charWidth, charHeight);
            int imgX = (-1 * (charIndex * charWidth)) + x + i*charWidth,
                imgY = y;

            g.drawImage(image, imgX, imgY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(c_cx, c_cy, c_cw, c_ch);
    }

    public void drawCenteredClipped(int y, String text,int width, int x, Graphics g, int cx, int cy, int cw, int ch)
    {
        // Example: a width of 100 and a 5-character text at charWidth 8 (40 pixels) starts at x +
        // 30.
        drawTextClipped(x + (width - getTextWidth(text))/2, y, text, g, cx, cy, cw, ch);
    }

    public void drawCentered(int y, String text,int width, int x, Graphics g)
    {
        drawText(x + (width - getTextWidth(text))/2, y, text, g);
    }

    public int getTextWidth(String text)
    {
        return text.length()*charWidth;
    }
}
