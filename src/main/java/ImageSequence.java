import javax.microedition.lcdui.Image;

public abstract class ImageSequence {

    protected Image[] frames;
    protected int frameCount;

    public ImageSequence(Image[] frames, int frameCount)
    {
        this.frames = frames;
        this.frameCount = frameCount;
    }

    public int getFrameCount()
    {
        return frameCount;
    }

    public void releaseFrames()
    {
        for(int i = 0; i < frames.length; i++)
        {
            frames[i] = null;
        }
    }
}
