import javax.microedition.lcdui.Graphics;

/**
 * Fixed-capacity stack of animations drawn bottom to top, each raised by its own height plus the
 * heights of those below it.
 */
public class SpriteStack {

    private Animation[] sprites;
    /**
     * Heights above 127 wrap negative when stored here.
     */
    private byte[] offsets;

    private int totalOffset;
    private int count;

    public SpriteStack(int capacity)
    {
        sprites = new Animation[capacity];
        offsets = new byte[capacity];
        totalOffset = 0;
        count = 0;
    }

    /**
     * Call this after source heights change; push only records the height at push time.
     */
    public void updateOffsets()
    {
        totalOffset = 0;
        
        for(int i = 0; i < count; i++)
        {           
            offsets[i] = (byte)sprites[i].getSource().getHeight();
            totalOffset += offsets[i];
        }
    }

    public void drawStacked(int x, int y, Graphics g)
    {
        // Accumulated offset
        int aOffset = 0;

        // Each sprite gets offset from the tiles offset by all previous
        // sprites' offsets
        // Meaning: (in example) a 15 block high stack will be rendered
        // starting 15 pixels above the middle of the affected tile
        for(int i = 0; i < count; i++)
        {
            // Add this sprites offset
            aOffset += offsets[i];
            // The sprite's own height is added before it is drawn: heights 10 and 5 draw at y-10
            // and y-15.
            sprites[i].draw(x, y - aOffset, g);
        }
    }

    /**
     * The top numShifted sprites are moved by xo and by yo-zo. A value of 0 moves none; count or
     * more moves all.
     */
    public void drawStackedShifted(int x, int y, int xo, int yo, int zo,
                                   Graphics g, int numShifted)
    {
        // Accumulated offset
        int aOffset = 0;

        // Each sprite gets offset from the tiles offset by all previous
        // sprites' offsets
        // Meaning: (in example) a 15 block high stack will be rendered
        // starting 15 pixels above the middle of the affected tile
        for(int i = 0; i < count; i++)
        {
            // Add this sprites offset
            aOffset += offsets[i];

            // Only render sprites which are < numShifted from the top
            if(i >= (count - numShifted))
                sprites[i].draw(x + xo, y - aOffset + yo - zo, g);
            else
                sprites[i].draw(x, y - aOffset, g);
        }
    }

    public void drawTopRows(int x, int y, Graphics g, int numRows)
    {
        // Accumulated offset
        int aOffset = 0;

        // Offsets still add up from the bottom, so the rows drawn keep their stacked positions.
        for(int i = 0; i < count; i++)
        {
            // Add this sprites offset
            aOffset += offsets[i];

            if(i >= count - numRows)
                sprites[i].draw(x, y - aOffset, g);
        }

    }

    public int getTotalOffset() {
        return totalOffset;
    }

    /**
     * Returns the backing array; slots from size() up are null.
     */
    public Animation[] getSprites()
    {
        return sprites;
    }

    public Animation peekTop()
    {
        if(count > 0)
            return sprites[count - 1];
        else
            return null;
    }

    public void push(Animation sprite)
    {
        // TODO: Array max check!
        sprites[count] = sprite;
        offsets[count] = (byte)sprite.getSource().getHeight();
        totalOffset += offsets[count];
        count++;
    }

    public Animation pop()
    {
        // An empty stack gives null.
        if(count - 1 < 0)
            return null;

        if(sprites[count-1] != null)
        {
            Animation tmp = sprites[count-1];
            totalOffset -= offsets[count-1];
            sprites[count-1] = null;
            offsets[count-1] = 0;
            count--;
            return tmp;
        }

        return null;
    }

    public int size()
    {
        return count;
    }

}
