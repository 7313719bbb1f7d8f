/**
 * A LoopAnimation whose frame source flips between a primary and an alternative ActorSprite.
 * toggle compares the current source with the primary to choose, and reset restores the primary.
 * The linked item and count are only stored and returned.
 */
public class SwitchItem extends LoopAnimation {
	private LoopAnimation item;
	private ActorSprite altTarget, target;
	private int count;
	public final static int STATE_FIRST = 1, STATE_SECOND = 2;

	public SwitchItem(ActorSprite target, ActorSprite altTarget,
	    LoopAnimation item, int count) {
		super(target);
		this.altTarget = altTarget;
		this.target = target;
		this.item = item;
		this.count = count;
	}

	public void toggle() {
		if (getSource().equals(this.target)) {
			setTarget(this.altTarget);
		} else {
			setTarget(this.target);
		}
	}

	public void reset() {
		setTarget(this.target);
	}

	public LoopAnimation getItem() {
		return this.item;
	}

	public int getCount() {
		return this.count;
	}

	private void setTarget(ActorSprite sprite) {
		this.source = sprite;
	}
}
