/*
 * Loops through an ActorSprite's frames at its frame delay and draws the current frame at a given
 * position; a single-image sprite always shows that image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoopAnimation extends Animation{

    protected FrameSource source;
    protected boolean finished = false;

    public LoopAnimation(ActorSprite source)
    {
        super();

        this.source = source;
    }

    public FrameSource getSource()
    {
        return source;
    }

    public void draw(int x, int y, Graphics g)
    {
        g.drawImage(getCurrentImage(), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void update()
    {
        // Same timing as DirectionalAnimation: delay 0 changes the frame on each call, delay d
        // every d+1 calls, wrapping after the last frame.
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
        return ((ActorSprite)source).getFrame(frameIndex);

    }

}
