/*
 * Bundles a placeable object's graphics with its movement and placement traits, on top of
 * FrameSource's height and collision flags. It is built either from one image or from an
 * ImageStrip whose first frame also becomes the base image. Frame queries fall back to that image
 * when no strip exists, so LoopAnimation handles both forms alike.
 */
import javax.microedition.lcdui.Image;

public class ActorSprite extends FrameSource{

	private boolean walkable;
	private boolean climbable;
	private int group;
	private boolean jumpable;
	private ImageStrip frameSet;
	private int weight;
	private boolean hidden;
    private int layer;

    public static final int KIND_ZERO = 0;
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;

    public static final int LEVEL_ZERO = 0;
    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;
	
	public ActorSprite(Image image,
					   int height,
					   boolean collidable,
					   boolean solid,
					   boolean walkable,
					   int group,
					   boolean jumpable,
					   boolean climbable,
					   int weight,
					   boolean hidden,
                       int layer)
	{
		super(image,
			  height,
			  collidable,
			  solid);
		
		this.walkable = walkable;
		this.group = group;
		this.jumpable = jumpable;
		this.climbable = climbable;
		this.weight = weight;
        this.layer = layer;
		this.hidden = hidden;
	}

	public ActorSprite(ImageStrip frames,
					   int height,
					   boolean collidable,
					   boolean solid,
					   boolean walkable,
					   int group,
					   boolean jumpable,
					   boolean climbable,
					   int weight,
					   boolean hidden,
                       int layer)
	{
		// An empty strip gives null here, which leaves the base image null.
		super(frames.getFrame(0),
			  height,
			  collidable,
			  solid);
		
		this.walkable = walkable;
		this.group = group;
		this.frameSet = frames;
		this.jumpable = jumpable;
		this.climbable = climbable;
		this.weight = weight;
        this.layer = layer;
		this.hidden = hidden;
	}

	public boolean isJumpable() {
		return jumpable;
	}

	public boolean isWalkable() {
		return walkable;
	}

	public boolean isClimbable()
	{
		return climbable;
	}
	
	public int getWeight()
	{
		return weight;
	}
	
	public boolean isHidden()
	{
	    return hidden;
	}
	
	public int getLayer()
	{
	    return layer;
	}

	public int getGroup()
	{
		return group;
	}

    public ImageSequence getImageSet()
    {
    	return frameSet;
   	}
    
    public boolean usesImageSet()
    {
        if(frameSet == null)
            return false;
        
        return true;
    }
    
    public Image getFrame(int x)
    {
        // Without a strip, every index returns the single image.
        if(frameSet == null)
            return image;
        
        return frameSet.getFrame(x);
    }
    
    public int getFrameDelay()
    {
        // With delay 0 and a frame count of 1, an animation's update resets frameIndex to 0 on
        // each call, so the image never changes.
        if(frameSet == null)
            return 0;
        
        return frameSet.getFrameDelay();
    }
    
    public int getFrameCount()
    {
        if(frameSet == null)
            return 1;
        
        return frameSet.getSize();
    }
    
    public void dispose()
    {
    	super.dispose();
    	// The strip's array is cleared in place, so any other holder of the same ImageStrip loses
    	// its frames too.
    	if(frameSet != null)
    		frameSet.releaseFrames();
    }
}
