/*
 * Animates a DirectionalSprite by cycling frames within the block for the current direction and
 * drawing the matching frame. Direction starts at 1; it can be changed, given a new default, or
 * reset to that default. The active flag is only stored and reported.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectionalAnimation extends Animation {

    protected FrameSource source;
    protected int direction;
    protected int defaultDirection;
    protected boolean active;

    public DirectionalAnimation(DirectionalSprite source)
    {
        super();

        this.source = source;
        direction = 1;
        defaultDirection = 1;
        
        active = false;
    }

    public FrameSource getSource() {
        return source;
    }

    public void draw(int x, int y, Graphics g)
    {
        g.drawImage(getCurrentImage(), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void update()
    {
        // With delay d the frame advances on every (d+1)th call, so delay 2 with 3 frames per
        // direction shows each frame for 3 updates and then wraps from frame 2 to 0.
        int breakOn = source.getFrameDelay();

        if(tickCounter < breakOn)
        {
            tickCounter++;
        }else
        {
            tickCounter = 0;
            if(frameIndex < source.getFrameCount() - 1)
            {
                frameIndex++;
            }else
                frameIndex = 0;
        }
    }

    public Image getCurrentImage()
    {
        // The constructor accepts only a DirectionalSprite, so this cast holds for the source
        // given there.
        return ((DirectionalSprite)source).getDirectionFrame(frameIndex, direction);
        
    }

    public void setDirection(int direction)
    {
        this.direction = direction;
    }

    public void setDefaultDirection(int direction)
    {
        this.defaultDirection = direction;
        this.direction = defaultDirection;
    }

    public void resetDirection()
    {
        this.direction = defaultDirection;
    }

    public int getDirection()
    {
        return direction;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }
}
