/*
 * Base for frame arrays that share one frame delay.
 */
import javax.microedition.lcdui.Image;

public abstract class ImageSequence {

    protected Image[] frames;
    protected int frameDelay;

    public ImageSequence(Image[] frames, int frameDelay)
    {
        this.frames = frames;
        this.frameDelay = frameDelay;
    }

    public int getFrameDelay()
    {
        return frameDelay;
    }

    public void releaseFrames()
    {
        // Nulls the slots of the array the constructor stored, not a copy, so every holder of that
        // array sees them emptied.
        for(int i = 0; i < frames.length; i++)
        {
            frames[i] = null;
        }
    }
}
