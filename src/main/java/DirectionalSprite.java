/*
 * Frame source whose images come from a DirectionalImageSet rather than from a single image; it
 * forwards direction lookups and the delay to that set. Its frame count is the per-direction
 * count, so an animation cycles within one facing.
 */
import javax.microedition.lcdui.Image;

public class DirectionalSprite extends FrameSource{

    private DirectionalImageSet animationSet;

    public DirectionalSprite(DirectionalImageSet animationSet, int height, boolean collidable, boolean solid)
    {
        // There is no base image, so getImage returns null for this type.
        super(null, height, collidable, solid);

        this.animationSet = animationSet;
    }

    public ImageSequence getImageSet()
    {
        return animationSet;
    }

    public boolean usesImageSet()
    {
        return true;
    }

    public Image getDirectionFrame(int index, int direction)
    {
        return animationSet.getDirectionFrame(index, direction);
    }

    public int getFrameDelay()
    {
        if(animationSet == null)
            return 0;

        return animationSet.getFrameDelay();
    }

    public int getFrameCount()
    {
        if(animationSet == null)
            return 1;

        return animationSet.getFramesPerDirection();
    }

    public void dispose()
    {
        super.dispose();
        if(animationSet != null)
            animationSet.releaseFrames();
    }

}
