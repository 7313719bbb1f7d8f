/*
 * Plain ordered frame list for looped animation.
 */
import javax.microedition.lcdui.Image;

public class ImageStrip extends ImageSequence{

    public ImageStrip(Image[] frames, int frameDelay)
    {
        super(frames, frameDelay);
    }

    public Image getFrame(int index)
    {
        // An index at or past the end gives null; a negative one throws.
        if(index >= frames.length)
            return null;

        return frames[index];
    }

    public int getSize()
    {
        return frames.length;
    }
}
