/*
 * Base for sprite graphics: it stores an optional single image, a height that SpriteStack adds up
 * to raise the sprites stacked above, and collision flags. Subclasses decide how frames and delay
 * are supplied.
 */
import javax.microedition.lcdui.Image;

public abstract class FrameSource{

    protected Image image;
    protected int height;
    protected boolean collidable, solid;

    public FrameSource(Image image, int height, boolean collidable, boolean solid)
    {
        this.image = image;
        this.height = height;
        this.collidable = collidable;
        this.solid = solid;
    }
    
    public Image getImage() {
        return image;
    }

    public int getHeight() {
        return height;
    }

    public boolean isCollidable() {
        return collidable;
    }

    public boolean isSolid()
    {
        return solid;
    }

    public abstract ImageSequence getImageSet();

    public abstract boolean usesImageSet();

    public abstract int getFrameDelay();

    public abstract int getFrameCount();

    public void dispose()
    {
        // Drops only the image reference; subclasses also release their frame arrays.
        image = null;
    }

}
