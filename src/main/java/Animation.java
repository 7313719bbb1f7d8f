/*
 * Base for drawable animations; it holds the frame index and tick counter that each subclass's
 * update advances.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Animation {

    protected int frameIndex = 0;
    protected int tickCounter = 0;

    public Animation()
    {
    }

   public abstract void draw(int x, int y, Graphics g);
   public abstract void update();
   public abstract FrameSource getSource();

}
