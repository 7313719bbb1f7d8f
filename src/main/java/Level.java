import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The board of a level: a square map of sprite stacks holding the hero, boxes, items,
 * doors, switches and the things moving along their paths. Reports back to the game
 * through its sprite collection.
 */
public class Level
{

	/** Pixel size of a map cell. */
	private static final int CELL = 12;

	/** Frames the hero takes for a step or a turn. */
	private static final int HERO_FRAMES = 4;

	/** Frames a pushed box takes for a field. */
	private static final int BOX_FRAMES = 3;

	/** Frames in about a second (the game repaints every 50 milliseconds). */
	private static final int SECOND = 20;

	/** Cell steps for the directions 1 up, 2 left, 3 down, 4 right. */
	private static final int[] DX = { 0, 0, -1, 0, 1 };

	/**
	 * Index 0 is no step, so a standing thing (dir 0) gets no pixel shift and no cell change.
	 */
	private static final int[] DY = { 0, -1, 0, 1, 0 };

	/** Kinds of cell on the overview map, indexes into OVERVIEW_COLOURS. */
	private static final int WALL = 0, FLOOR = 1, WATER = 2, BOX = 3, CROSS = 4, EXIT = 5,
			DOOR = 6, KEY = 7, ITEM = 8, HERO = 9, ENEMY = 10;

	/**
	 * Entries must stay in the order of the kind numbers above, which index this table.
	 */
	private static final int[] OVERVIEW_COLOURS = { 0x8B6B3D, 0xE8D3A0, 0x2E6FD0, 0xA0522D,
			0x40C040, 0xFFFFFF, 0x5A3A1A, 0xFFD700, 0xFF60C0, 0xFF2020, 0x000000 };

	/**
	 * Something that moves from cell to cell: the hero, a pushed box or a thing on its
	 * path.
	 */
	private static class Mover
	{
		Animation anim;

		/**
		 * startX and startY are where restart() puts the thing back.
		 */
		int x, y, startX, startY;

		/** Direction of the step under way, 0 while standing. */
		int dir;

		/** Frames of the step done, and frames a step takes. */
		int tick, frames;

		/** Points to move through, and the index of the one to move to. */
		int[][] path;

		/**
		 * Wraps round to 0 after the last point, so a path runs as a loop.
		 */
		int next;

		/**
		 * A switch flips moving; restart() sets it back to startMoving.
		 */
		boolean moving, startMoving;

		Mover(Animation anim, int x, int y, int frames)
		{
			this.anim = anim;
			this.x = startX = x;
			this.y = startY = y;
			this.frames = frames;
		}
	}

	private SpriteCollection collection;

	private int size;

	/**
	 * Indexed [x][y]; a null cell is skipped by drawing, the overview and the scans.
	 */
	private SpriteStack[][] cells;

	/** The stacks as they were at the first start, for restart(). */
	private Animation[][][] saved;

	private int timeLimit;

	private int maxScore;

	private int viewportWidth, viewportHeight;

	private int offsetX, offsetY;

	private Image logo;

	/** Stacks left out of the overview, of the exits and of the cross fields. */
	private ObjectList hidden, exits, crosses;

	/** Stacks with a switch on top. */
	private ObjectList switches;

	/** Things moving along their paths. */
	private ObjectList movers;

	/** Keys the hero collected. */
	private ObjectList keys;

	private Mover hero;

	/** The box being pushed, or null. */
	private Mover box;

	/** Fields left for the pushed box; a sliding box goes on while it can. */
	private int boxFields;

	private boolean running = false;

	/**
	 * While false, draw() only paints: nothing advances and the message and dying timers stand
	 * still.
	 */
	private boolean active = true;

	private boolean overview = false;

	private boolean normalControls = true;

	/** Frames until the level restarts after the hero died, 0 when alive. */
	private int dying = 0;

	/** Frames until the hero may turn again. */
	private int busy = 0;

	/** Direction key held down, and the one pressed but not acted on yet (0 for none). */
	private int heldKey = 0, pressedKey = 0;

	private String message1 = "", message2 = "";

	private int messageTime = 0;

	public Level(int size, SpriteCollection collection, int viewportWidth,
			int viewportHeight)
	{
		this.collection = collection;
		this.viewportWidth = viewportWidth;
		this.viewportHeight = viewportHeight;
		// setSize() calls reset(), which walks the movers; the hero is still null here and reset()
		// skips him.
		setSize(size);
	}

	/**
	 * Clears the board for a new map of size x size cells.
	 */
	public void setSize(int size)
	{
		this.size = size;
		cells = new SpriteStack[size][size];
		// Dropped so that the next start() takes a fresh snapshot of the new map.
		saved = null;
		hidden = new ObjectList();
		exits = new ObjectList();
		crosses = new ObjectList();
		switches = new ObjectList();
		movers = new ObjectList();
		keys = new ObjectList();
		overview = false;
		reset();
	}

	public void setTimeLimit(int timeLimit)
	{
		this.timeLimit = timeLimit;
	}

	public int getTimeLimit()
	{
		return timeLimit;
	}

	public void setMaxScore(int maxScore)
	{
		this.maxScore = maxScore;
	}

	public SpriteStack getCell(int x, int y)
	{
		// No bounds check, unlike top(); the cell may be null.
		return cells[x][y];
	}

	public void setCell(int x, int y, SpriteStack stack)
	{
		cells[x][y] = stack;
	}

	public void addHidden(SpriteStack stack)
	{
		hidden.add(stack);
	}

	public void setHero(DirectionalAnimation hero, int x, int y)
	{
		this.hero = new Mover(hero, x, y, HERO_FRAMES);
	}

	public void addExitPoint(LoopAnimation exit)
	{
		// The exit sprite must already lie in a cell, because its stack is stored; the exit test
		// compares stacks, not sprites.
		exits.add(stackOf(exit));
	}

	public void addBarricadePoint(LoopAnimation cross)
	{
		crosses.add(stackOf(cross));
	}

	public void addSwitch(SpriteStack stack)
	{
		switches.add(stack);
	}

	/**
	 * Makes the sprite a of cell x, y move through the points of b, a field every x1
	 * frames; it waits for its switch unless moving.
	 */
	public void setCellData(int x, int y, Animation a, int x1, int x2, int[][] b, int b1,
			int b2, boolean moving)
	{
		// x1 is the number of frames for each field. The path must hold at least one point once
		// the thing moves, since advanceMover() reads path[next].
		Mover m = new Mover(a, x, y, x1);
		m.path = b;
		m.moving = m.startMoving = moving;
		movers.add(m);
	}

	/**
	 * Runs the board; the hero faces his start direction.
	 */
	public void start()
	{
		// The snapshot is taken only at the first start, so later restarts always go back to the
		// board as loaded.
		if (saved == null)
		{
			saved = new Animation[size][size][];
			for (int x = 0; x < size; x++)
			{
				for (int y = 0; y < size; y++)
				{
					if (cells[x][y] != null)
					{
						// Only the size() filled entries are copied. These are the same animation
						// objects, in order from bottom to top.
						saved[x][y] = new Animation[cells[x][y].size()];
						System.arraycopy(cells[x][y].getSprites(), 0, saved[x][y], 0,
								saved[x][y].length);
					}
				}
			}
		}
		((DirectionalAnimation)hero.anim).resetDirection();
		running = true;
	}

	/**
	 * Stops the board until the next start: keys released, moves and message ended.
	 */
	public void reset()
	{
		running = false;
		dying = 0;
		busy = 0;
		heldKey = 0;
		pressedKey = 0;
		box = null;
		// The "+ 2" covers the hero (0) and the box (1). The box is already null here, and the
		// hero is null before setHero().
		for (int i = 0; i < movers.size() + 2; i++)
		{
			if (mover(i) != null) mover(i).dir = 0;
		}
		messageTime = 0;
	}

	/**
	 * Puts everything back as it was at the first start.
	 */
	public void restart()
	{
		for (int x = 0; x < size; x++)
		{
			for (int y = 0; y < size; y++)
			{
				// saved must exist, which means start() has run since the last setSize().
				if (saved[x][y] != null)
				{
					// The same stack object is emptied and refilled from the bottom, so the order
					// of the first start comes back.
					while (cells[x][y].size() > 0)
						cells[x][y].pop();
					for (int i = 0; i < saved[x][y].length; i++)
						cells[x][y].push(saved[x][y][i]);
				}
			}
		}

		for (int i = 0; i < switches.size(); i++)
		{
			SpriteStack stack = (SpriteStack)switches.get(i);
			((SwitchItem)stack.peekTop()).reset();
			// The offsets are refreshed after every switch change, here and in performAction().
			stack.updateOffsets();
		}

		for (int i = 0; i < movers.size() + 2; i++)
		{
			Mover m = mover(i);
			if (m != null)
			{
				m.x = m.startX;
				m.y = m.startY;
				m.next = 0;
				m.moving = m.startMoving;
				if (m.anim instanceof DirectionalAnimation)
					((DirectionalAnimation)m.anim).resetDirection();
			}
		}

		// Keys picked up in this try are forgotten; the restored map holds them again.
		keys.clear();
		reset();
	}

	/**
	 * Lets go of the map.
	 */
	public void release()
	{
		setSize(0);
		hero = null;
		logo = null;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	/**
	 * Advances the board a frame while it runs and draws it into the view.
	 */
	public void draw(Graphics g)
	{
		if (active)
		{
			if (running)
			{
				advance();
			}
			else if (dying > 0 && --dying == 0)
			{
				restart();
				collection.reset();
			}

			if (messageTime > 0) messageTime--;
		}

		// The clip is saved and put back at the end, since clipRect() can only narrow it.
		int cx = g.getClipX(), cy = g.getClipY();
		int cw = g.getClipWidth(), ch = g.getClipHeight();
		// The view lies between the side columns, from half the horizontal offset
		int x = offsetX / 2, w = viewportWidth - offsetX, h = viewportHeight - 2 * offsetY;

		g.clipRect(x, offsetY, w, h);
		g.setColor(0);
		g.fillRect(x, offsetY, w, h);

		if (overview)
		{
			drawOverview(g, x, w);
		}
		else
		{
			drawMap(g, x, w, h);
		}

		if (messageTime > 0)
		{
			g.setColor(0xFFFFFF);
			collection.drawLabel(message1, 0, offsetY + 50, Graphics.TOP | Graphics.HCENTER, g);
			collection.drawLabel(message2, 0, offsetY + 60, Graphics.TOP | Graphics.HCENTER, g);
		}

		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Shows two lines in the view for about a second.
	 */
	public void showMessage(String line1, String line2)
	{
		message1 = line1;
		message2 = line2;
		messageTime = SECOND;
	}

	/**
	 * Returns the number of cross fields without a box on them.
	 */
	public int getBoxesToPlace()
	{
		int left = 0;
		for (int i = 0; i < crosses.size(); i++)
		{
			if (!isBox(((SpriteStack)crosses.get(i)).peekTop())) left++;
		}
		return left;
	}

	public void timeUp()
	{
		die();
	}

	public boolean isOverviewShown()
	{
		return overview;
	}

	public void toggleOverview()
	{
		overview = !overview;
	}

	public void setNormalControls(boolean normalControls)
	{
		this.normalControls = normalControls;
	}

	public void setOffset(int x, int y)
	{
		offsetX = x;
		offsetY = y;
	}

	public void setLogo(Image logo)
	{
		this.logo = logo;
	}

	public Image getLogo()
	{
		return logo;
	}

	public void setUpPressed(boolean pressed)
	{
		press(1, pressed);
	}

	public void setLeftPressed(boolean pressed)
	{
		press(2, pressed);
	}

	public void setDownPressed(boolean pressed)
	{
		press(3, pressed);
	}

	public void setRightPressed(boolean pressed)
	{
		press(4, pressed);
	}

	public void releaseKeys()
	{
		heldKey = 0;
	}

	/**
	 * Acts on the cell the hero faces: pushes a box, opens a door or uses a switch.
	 */
	public void performAction()
	{
		// Only one push runs at a time, and nothing happens while the board is stopped.
		if (!running || box != null) return;

		int dir = ((DirectionalAnimation)hero.anim).getDirection();
		// The faced cell may be off the map; top() then returns null and nothing happens.
		int x = hero.x + DX[dir], y = hero.y + DY[dir];
		Animation target = top(x, y);

		// Sprites that are not actors, such as enemies, cannot be acted on.
		if (target == null || !(target.getSource() instanceof ActorSprite)) return;

		ActorSprite source = (ActorSprite)target.getSource();

		// Switches are checked first, before weight and solidity.
		if (target instanceof SwitchItem)
		{
			SwitchItem switchItem = (SwitchItem)target;
			switchItem.toggle();
			cells[x][y].updateOffsets();

			// Starts at 2 to skip the hero and the box. Every path thing whose sprite is the
			// switch's item flips between waiting and moving.
			for (int i = 2; i < movers.size() + 2; i++)
			{
				if (mover(i).anim == switchItem.getItem())
					mover(i).moving = !mover(i).moving;
			}
		}
		else if (source.getWeight() > 0)
		{
			// Heavy boxes move one field, light ones slide on
			if (isWalkable(top(x + DX[dir], y + DY[dir])))
			{
				box = new Mover(target, x, y, BOX_FRAMES);
				box.dir = dir;
				// Weight 1 gives one field. Any other weight gives -1, which --boxFields never
				// brings back to 0 (-2, -3 and so on), so the box slides until the next field is
				// not walkable.
				boxFields = source.getWeight() == 1 ? 1 : -1;
			}
		}
		else if (source.isSolid())
		{
			// A door opens with a collected key of its group still in the inventory
			for (int i = 0; i < keys.size(); i++)
			{
				LoopAnimation key = (LoopAnimation)keys.get(i);
				if (((ActorSprite)key.getSource()).getGroup() == source.getGroup()
						&& collection.contains(key))
				{
					// Popping the door leaves whatever lay under it on top. The key is used up in
					// the inventory, and collection.contains() then keeps it from opening a second
					// door.
					cells[x][y].pop();
					collection.removeItem(key);
					return;
				}
			}
		}
	}

	private void press(int dir, boolean pressed)
	{
		if (pressed)
		{
			heldKey = dir;
			// pressedKey makes a tap act even when it is released before the next frame; heldKey
			// repeats steps while the key is down.
			pressedKey = dir;
		}
		else if (heldKey == dir)
		{
			// Letting go of an older key does not stop a newer one that is held.
			heldKey = 0;
		}
	}

	/** Returns the hero (0), the pushed box (1) or a thing on its path (2 on). */
	private Mover mover(int i)
	{
		// Index 1 is null while no box is pushed; indexes from 2 on are never null.
		return i == 0 ? hero : i == 1 ? box : (Mover)movers.get(i - 2);
	}

	private SpriteStack stackOf(Animation a)
	{
		for (int x = 0; x < size; x++)
		{
			for (int y = 0; y < size; y++)
			{
				if (cells[x][y] != null && indexOf(cells[x][y], a) >= 0) return cells[x][y];
			}
		}
		return null;
	}

	private int indexOf(SpriteStack stack, Animation a)
	{
		for (int i = 0; i < stack.size(); i++)
		{
			if (stack.getSprites()[i] == a) return i;
		}
		return -1;
	}

	/** Returns the top of cell x, y, or null outside the map or where it has nothing. */
	private Animation top(int x, int y)
	{
		// Safe for any x and y; null means "nothing there" to every caller.
		if (x < 0 || y < 0 || x >= size || y >= size || cells[x][y] == null) return null;

		return cells[x][y].peekTop();
	}

	private boolean isWalkable(Animation a)
	{
		return a != null && a.getSource() instanceof ActorSprite
				&& ((ActorSprite)a.getSource()).isWalkable();
	}

	/** A thing on its path may step where nothing solid is on top. */
	private boolean isFree(int x, int y)
	{
		Animation a = top(x, y);

		// An empty cell, or one off the map, is never free.
		return a != null && !a.getSource().isSolid();
	}

	private boolean isBox(Animation a)
	{
		// a must not be null.
		return a.getSource() instanceof ActorSprite
				&& ((ActorSprite)a.getSource()).getWeight() > 0;
	}

	/** The hero may enter a walkable field, an item or an enemy. */
	private boolean canEnter(int x, int y)
	{
		Animation a = top(x, y);

		return isWalkable(a)
				|| (a != null && a.getSource().isCollidable() && !a.getSource().isSolid());
	}

	/**
	 * Moves the sprite of m and everything standing on it to cell x, y.
	 */
	private void carry(Mover m, int x, int y)
	{
		SpriteStack from = cells[m.x][m.y];
		// The moved part is the sprite of m and everything above it: size minus its index. m.anim
		// must lie in cells[m.x][m.y].
		Animation[] moved = new Animation[from.size() - indexOf(from, m.anim)];

		// The top is popped into the last slot, so moved keeps the order from bottom to top for
		// the pushes below.
		for (int i = moved.length - 1; i >= 0; i--)
			moved[i] = from.pop();

		for (int i = 0; i < moved.length; i++)
		{
			cells[x][y].push(moved[i]);
			// A hero standing on a carried platform moves with it, and his position follows.
			if (moved[i] == hero.anim)
			{
				hero.x = x;
				hero.y = y;
			}
		}
		m.x = x;
		m.y = y;
	}

	private void die()
	{
		if (running)
		{
			// Only the first call counts; further deaths while dying change nothing.
			running = false;
			dying = SECOND;
		}
	}

	/**
	 * Advances everything on the board by a frame.
	 */
	private void advance()
	{
		for (int x = 0; x < size; x++)
		{
			for (int y = 0; y < size; y++)
			{
				// Every sprite animates each frame, whether it moves or not.
				for (int i = 0; cells[x][y] != null && i < cells[x][y].size(); i++)
					cells[x][y].getSprites()[i].update();
			}
		}

		if (hero.dir != 0)
		{
			if (++hero.tick == hero.frames) finishHeroStep();
			// Reaching an exit stops the board; box, movers and the enemy check are then skipped
			// for this frame.
			if (!running) return;
		}
		else if (busy > 0)
		{
			// Counts down the frames of a turn before the next key is taken.
			busy--;
		}
		else if (pressedKey != 0 || heldKey != 0)
		{
			heroKey(pressedKey != 0 ? pressedKey : heldKey);
			// A tap wins over a held key, and it is used up even when the step was blocked.
			pressedKey = 0;
		}

		if (box != null && ++box.tick == box.frames)
		{
			int x = box.x + DX[box.dir], y = box.y + DY[box.dir];
			// Walkability is checked again at each field, because the board may have changed
			// during the frames of the move.
			if (isWalkable(top(x, y))) carry(box, x, y);

			box.tick = 0;
			if (--boxFields == 0 || !isWalkable(top(box.x + DX[box.dir], box.y + DY[box.dir])))
				box = null;
		}

		for (int i = 2; i < movers.size() + 2; i++)
			advanceMover(mover(i));

		// An enemy in the hero's cell kills him
		SpriteStack here = cells[hero.x][hero.y];
		for (int i = 0; i < here.size(); i++)
		{
			if (here.getSprites()[i] instanceof DirectionalAnimation
					&& here.getSprites()[i] != hero.anim)
			{
				showMessage("ouch!", "the scorpion got you");
				die();
			}
		}
	}

	/**
	 * Turns the hero or starts his step for a direction key.
	 */
	private void heroKey(int key)
	{
		DirectionalAnimation h = (DirectionalAnimation)hero.anim;
		int dir = h.getDirection();

		if (!normalControls)
		{
			dir = key;
			// With professional controls, every arrow key faces its own way and then steps.
			h.setDirection(dir);
		}
		else if (key == 2 || key == 4)
		{
			// Turn a quarter: left 1, 2, 3, 4, 1...; right the other way
			h.setDirection(key == 2 ? dir % 4 + 1 : (dir + 2) % 4 + 1);
			// Keeps a held key from turning every frame; a turn lasts as long as a step.
			busy = HERO_FRAMES;
			return;
		}
		else if (key == 3)
		{
			// Step back without turning
			dir = (dir + 1) % 4 + 1;
		}

		// A blocked step leaves only the turn, if there was one.
		if (canEnter(hero.x + DX[dir], hero.y + DY[dir]))
		{
			hero.dir = dir;
			hero.tick = 0;
		}
	}

	/**
	 * Ends the hero's step: he collects an item there and may end the level at an exit.
	 */
	private void finishHeroStep()
	{
		int x = hero.x + DX[hero.dir], y = hero.y + DY[hero.dir];
		// Cleared first, so the early return leaves the hero standing in his old cell.
		hero.dir = 0;

		// The target is checked again, since a box or a thing may have moved in. The step is also
		// dropped when something stands on the hero.
		if (!canEnter(x, y) || cells[hero.x][hero.y].peekTop() != hero.anim) return;

		Animation a = top(x, y);
		// Only the collected item is popped, before the hero arrives. Enemies stay, and the hero
		// lands on top of them to be caught by advance().
		if (a instanceof LoopAnimation && a.getSource().isCollidable()
				&& !a.getSource().isSolid())
		{
			cells[x][y].pop();
			// Jumpable items are also kept as keys for doors.
			if (((ActorSprite)a.getSource()).isJumpable()) keys.add(a);
			collection.collectItem((LoopAnimation)a);
		}

		carry(hero, x, y);

		if (exits.contains(cells[x][y]))
		{
			// The exit ends the level only when every cross has a box on top of it.
			int left = getBoxesToPlace();
			if (left > 0)
			{
				showMessage("", "boxes to place: " + left);
			}
			else
			{
				running = false;
				collection.clear();
				collection.refresh();
			}
		}
	}

	/**
	 * Steps a thing along its path, a field at a time toward the next point.
	 */
	private void advanceMover(Mover m)
	{
		if (m.dir != 0)
		{
			// Stays between cells for frames ticks before changing cell.
			if (++m.tick < m.frames) return;

			int x = m.x + DX[m.dir], y = m.y + DY[m.dir];
			m.dir = 0;
			// Checked again at the end of the step. If the cell is blocked the thing stays put,
			// and it picks a direction again next frame, so it waits until the field clears.
			if (isFree(x, y)) carry(m, x, y);
		}
		else if (m.moving)
		{
			if (m.x == m.path[m.next][0] && m.y == m.path[m.next][1])
				m.next = (m.next + 1) % m.path.length;

			int tx = m.path[m.next][0], ty = m.path[m.next][1];
			// Columns come first, then rows. For example, from 2,5 toward 4,1 it goes right twice,
			// then up four times. At the point itself, dir is 0.
			int dir = tx < m.x ? 2 : tx > m.x ? 4 : ty < m.y ? 1 : ty > m.y ? 3 : 0;

			if (dir != 0 && isFree(m.x + DX[dir], m.y + DY[dir]))
			{
				m.dir = dir;
				m.tick = 0;
				if (m.anim instanceof DirectionalAnimation)
					((DirectionalAnimation)m.anim).setDirection(dir);
			}
		}
	}

	/** Pixel shift of a thing under way from its cell toward the next one. */
	private int shift(Mover m, int[] steps)
	{
		// For example, frames 4, tick 2 and dir 4 give 1 * 2 * 12 / 4 = 6 pixels to the right.
		return steps[m.dir] * m.tick * CELL / m.frames;
	}

	/** Returns the scroll position keeping a pixel position in a view of that size. */
	private int scroll(int pos, int view)
	{
		int max = size * CELL - view;
		// Centres the middle of the cell at pos in the view, clamped to the map.
		int scroll = pos + CELL / 2 - view / 2;

		// A map narrower than the view is centred: 10 cells (120 px) in a 148-px view give -14, so
		// it is drawn 14 px in.
		if (max < 0) return max / 2;

		return scroll < 0 ? 0 : scroll > max ? max : scroll;
	}

	private void drawMap(Graphics g, int x0, int w, int h)
	{
		// The scroll follows the hero's drawn position, shift included, so the view glides along
		// during a step.
		int left = x0 - scroll(hero.x * CELL + shift(hero, DX), w);
		int top = offsetY - scroll(hero.y * CELL + shift(hero, DY), h);

		// Back rows first; a thing under way is drawn between its two cells
		for (int y = 0; y < size; y++)
		{
			for (int x = 0; x < size; x++)
			{
				if (cells[x][y] == null) continue;

				Mover m = null;
				for (int i = 0; i < movers.size() + 2; i++)
				{
					Mover o = mover(i);
					if (o != null && o.dir != 0 && o.x == x && o.y == y) m = o;
				}

				if (m == null)
				{
					cells[x][y].drawStacked(left + x * CELL, top + y * CELL, g);
				}
				else
				{
					cells[x][y].drawStackedShifted(left + x * CELL, top + y * CELL,
							shift(m, DX), shift(m, DY), 0, g,
							cells[x][y].size() - indexOf(cells[x][y], m.anim));
				}
			}
		}

		// Then again over the rows in front of them
		for (int i = 0; i < movers.size() + 2; i++)
		{
			Mover m = mover(i);
			if (m != null && m.dir != 0)
			{
				SpriteStack stack = cells[m.x][m.y];
				stack.drawTopRows(left + m.x * CELL + shift(m, DX),
						top + m.y * CELL + shift(m, DY), g,
						stack.size() - indexOf(stack, m.anim));
			}
		}
	}

	private void drawOverview(Graphics g, int x0, int w)
	{
		// Each cell is p pixels square; the overview does not scroll.
		final int p = 5;
		int top = offsetY + 4;

		if (logo != null)
		{
			g.drawImage(logo, x0 + w / 2, top, Graphics.TOP | Graphics.HCENTER);
			top += logo.getHeight() + 4;
		}

		int left = x0 + (w - size * p) / 2;
		for (int x = 0; x < size; x++)
		{
			for (int y = 0; y < size; y++)
			{
				if (cells[x][y] != null)
				{
					g.setColor(OVERVIEW_COLOURS[kindOf(cells[x][y])]);
					g.fillRect(left + x * p, top + y * p, p, p);
				}
			}
		}
	}

	/** Returns the overview kind of a cell, decided by its top. */
	private int kindOf(SpriteStack stack)
	{
		Animation a = stack.peekTop();

		// The order decides ties. The hero comes first, hidden stacks show as floor, and a sprite
		// that is not an actor shows as an enemy. A box on a cross shows as a box.
		if (a == hero.anim) return HERO;
		if (hidden.contains(stack)) return FLOOR;
		if (!(a.getSource() instanceof ActorSprite)) return ENEMY;

		ActorSprite s = (ActorSprite)a.getSource();

		if (s.getWeight() > 0) return BOX;
		if (s.isJumpable()) return KEY;
		if (s.isCollidable() && !s.isSolid()) return ITEM;
		// Solid with a group is a door; group 0 is a wall.
		if (s.isSolid()) return s.getGroup() != 0 ? DOOR : WALL;
		// Neither solid nor walkable shows as water.
		if (!s.isWalkable()) return WATER;
		if (exits.contains(stack)) return EXIT;

		return crosses.contains(stack) ? CROSS : FLOOR;
	}
}
