/*
 * Holds the frames for four facing directions in one array, split into equal blocks, and maps a
 * direction and frame number to an array index.
 */
import javax.microedition.lcdui.Image;

public class DirectionalImageSet extends ImageSequence{

    protected final int framesPerDirection;

    public DirectionalImageSet(Image[] frames, int frameDelay)
    {
        super(frames, frameDelay);

        // Integer division, so 10 frames give 2 per direction.
        this.framesPerDirection = frames.length / 4;
    }

    public int getFramesPerDirection()
    {
        return framesPerDirection;
    }

    public Image getDirectionFrame(int frame, int direction)
    {
        int index = 0;

        // Frames are stored in blocks per direction, in the order 1, 4, 2, 3
        try{
            if(direction == 1)
            {
                index = frame;
            }else if(direction == 4)
            {
                index = framesPerDirection + frame;
            }else if(direction == 2)
            {
                index = (2*framesPerDirection) + frame;
            }else if(direction == 3)
            {
                index = (3*framesPerDirection) + frame;
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }


        if(index >= frames.length)
            return null;

        return frames[index];
    }
}
