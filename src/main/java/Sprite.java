/**
 * Abstract base holding position, size and animation state. The constructor ignores its level
 * argument, and this class never sets dirty to true.
 */
public abstract class Sprite {

	// Sprite width
	protected int width = 0;
	// Sprite height
	protected int height = 0;
	// Sprite state (dirty)
	protected boolean dirty = false;
	// x-position
	protected int x = 0, y = 0;
	// the animation speed
	protected int speed = 0, speed2 = 0;
	// the number of frames in the sequence
	protected int frameCount = 0;
	// the delay between frames in the animation
	protected int delay = 0;
	// the lifetime of this sprite
	protected int lifetime = 0;
	// says if the sprite is blocked or not
	protected boolean blocked = false;
	// Wheter the current sprite is visible now
	protected boolean visible = false;
	// the health of the sprite
	protected int health = 0;
	// true if the item should be still animated
	protected boolean alive = false;

	public Sprite(Level level) {
	}

	protected void clearDirty() {
		dirty = false;
	}

	// Check if the `dirty` state
	protected boolean isDirty() {
		return dirty;
	}

	protected int getWidth() {
		return width;
	}

	protected int getX() {
		return x;
	}

	protected int getY() {
		return y;
	}

	protected int getSpeed() {
		return speed;
	}

	protected int getLifetime() {
		return lifetime;
	}

	protected int getHealth() {
		return health;
	}

	protected boolean isVisible() {
		return visible;
	}

	protected boolean isAlive() {
		return alive;
	}

	protected void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Subclasses advance one step here and report completion through isFinished.
	 */
	public abstract void update();

	public abstract boolean isFinished();
}
