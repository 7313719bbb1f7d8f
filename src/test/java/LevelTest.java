/*
 * Plays one game from level 1 into level 3, checking the board through top and direction after the
 * keys. The tests run in name order, and each starts where the last one left the hero. Tests a to
 * c finish level 1, d to f play level 2 with the normal controls, and g replays level 2 with the
 * professional controls and checks the unlocked levels it saves.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Playing levels: level 1 (heavy box) and level 2 (light box) as shipped, with the keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest extends Play
{
	@BeforeClass
	public static void startGame()
	{
		start();
	}

	private static int direction(int x, int y)
	{
		// This is the hero's facing: 1 up, 2 left, 3 down, 4 right, as in Level.
		return ((DirectionalAnimation)screen.board.getCell(x, y).peekTop()).getDirection();
	}

	/** Draws the board over a white screen; returns the corner pixels of the strips beside the map. */
	private static int[] strips()
	{
		Image image = Image.createImage(176, 220);
		Graphics g = image.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 176, 220);
		screen.board.draw(g);
		int[] left = new int[14 * 140], right = new int[14 * 140];
		// getRGB copies 14 by 140 pixel blocks at x 14 and x 148, both from y 40. Only the first
		// and last pixel of each block are returned, masked to drop the alpha byte so opaque black
		// reads as 0.
		image.getRGB(left, 0, 14, 14, 40, 14, 140);
		image.getRGB(right, 0, 14, 148, 40, 14, 140);
		return new int[] { left[0] & 0xFFFFFF, left[left.length - 1] & 0xFFFFFF,
				right[0] & 0xFFFFFF, right[right.length - 1] & 0xFFFFFF };
	}

	/** Pushes the box in front of the hero and waits for it to stand on x, y. */
	private static void push(int x, int y)
	{
		key(Canvas.FIRE);
		// Level 1's box reads as 11 and level 2's as 12, so either value means it arrived. The
		// pause gives the push time to end before the next key.
		waitFor("box at " + x + "," + y, () -> top(x, y) == 11 || top(x, y) == 12);
		pause(300);
	}

	@Test
	public void aNewGameLoadsLevelOneAndOutlivesAPause() throws Exception
	{
		keys(Canvas.FIRE, Canvas.FIRE);
		waitFor("level 1", () -> screen.mode == BoxPuzzleCanvas.MODE_PLAYING && screen.board != null);
		assertEquals(1, get("currentLevel"));
		assertEquals("the first step", ((LevelLoader)get("levelLoader")).getMapName());
		assertEquals(120, screen.board.getTimeLimit());
		assertEquals(3, get("lives"));
		assertEquals(0, get("score"));
		assertEquals(1, screen.board.getBoxesToPlace());
		assertEquals(0, top(1, 1));

		MIDletAccess access = MIDletBridge.getMIDletAccess(game);
		// Pausing and resuming the MIDlet must keep the same canvas and the level in play.
		access.pauseApp();
		access.startApp();
		assertSame(screen, game.screen);
		assertEquals(BoxPuzzleCanvas.MODE_PLAYING, screen.mode);
	}

	@Test
	public void bHeroAndBoxStopAtWallsAndTheExitWaitsForTheBoxes()
	{
		// Normal controls: LEFT/RIGHT turn, UP into the wall stays, DOWN steps back
		keys(Canvas.LEFT);
		// The hero starts facing right (4). LEFT turns him with dir % 4 + 1, so 4 becomes 1, up.
		assertEquals(1, direction(1, 1));
		keys(Canvas.UP);
		// UP steps forward, but a wall lies ahead, so the hero stays on (1, 1).
		assertEquals(0, top(1, 1));
		keys(Canvas.LEFT, Canvas.LEFT);
		step(Canvas.UP, 1, 2);
		// Two more turns go 1 to 2 to 3, down, and UP steps that way to (1, 2). DOWN steps back
		// along (3 + 1) % 4 + 1 = 1, up, still facing 3.
		step(Canvas.DOWN, 1, 1);
		assertEquals(3, direction(1, 1));
		step(Canvas.UP, 1, 2);
		step(Canvas.UP, 1, 3);

		// To the exit with the box not placed: nothing happens
		keys(Canvas.LEFT);
		step(Canvas.UP, 2, 3);
		step(Canvas.UP, 3, 3);
		step(Canvas.UP, 4, 3);
		step(Canvas.UP, 5, 3);
		pause(300);
		// An exit with an empty cross only shows the boxes still to place, so play goes on.
		assertEquals(BoxPuzzleCanvas.MODE_PLAYING, screen.mode);

		// The heavy box moves one field, and not into the wall
		keys(Canvas.LEFT);
		step(Canvas.UP, 5, 2);
		keys(Canvas.LEFT);
		step(Canvas.UP, 4, 2);
		step(Canvas.UP, 3, 2);
		step(Canvas.UP, 2, 2);
		keys(Canvas.RIGHT);
		step(Canvas.UP, 2, 1);
		keys(Canvas.RIGHT);
		push(4, 1);
		assertEquals(2, top(3, 1));
		step(Canvas.UP, 3, 1);
		push(5, 1);
		step(Canvas.UP, 4, 1);
		keys(Canvas.FIRE);
		// Nothing walkable lies beyond (5, 1), so this push never starts and the box stays on its
		// cross.
		assertEquals(11, top(5, 1));
		assertEquals(0, screen.board.getBoxesToPlace());
	}

	@Test
	public void cTheExitEndsTheLevelWithTheTimeBonus()
	{
		keys(Canvas.RIGHT);
		step(Canvas.UP, 4, 2);
		step(Canvas.UP, 4, 3);
		keys(Canvas.LEFT);
		step(Canvas.UP, 5, 3);
		waitFor("level result", () -> screen.mode == BoxPuzzleCanvas.MODE_LEVEL_RESULT);
		waitFor("level 2", () -> screen.mode == BoxPuzzleCanvas.MODE_PLAYING);
		assertEquals(2, get("currentLevel"));
		assertTrue((Integer)get("timeBonus") > 0);
		// The level started from a score of 0, so the score is 50 points per second of time bonus.
		assertEquals(50 * (Integer)get("timeBonus"), get("score"));
	}

	@Test
	public void dOverviewShowsAndHides()
	{
		// The view spans the width between the side columns: nothing else shows beside the map
		assertArrayEquals(new int[4], strips());
		keys(Canvas.GAME_B);
		assertTrue(screen.board.isOverviewShown());
		assertArrayEquals(new int[4], strips());
		keys(Canvas.UP);
		assertEquals(0, top(1, 1));
		keys(Canvas.GAME_B);
		assertFalse(screen.board.isOverviewShown());
	}

	@Test
	public void eTimeUpCostsALifeAndRestarts()
	{
		step(Canvas.UP, 1, 2);
		set("timeLeft", 2);
		waitFor("a life lost", () -> (Integer)get("lives") == 2);
		waitFor("restart", () -> screen.mode == BoxPuzzleCanvas.MODE_PLAYING && top(1, 1) == 0);
		// After the restart, the clock is back above 100 seconds and the hero faces down, as at
		// the level's start.
		assertTrue((Integer)get("timeLeft") > 100);
		assertEquals(3, direction(1, 1));
	}

	@Test
	public void fInGameMenuResumesRestartsAndQuits()
	{
		// Light box slides to the barrier (the cross before the wall)
		step(Canvas.UP, 1, 2);
		keys(Canvas.LEFT);
		push(7, 2);
		// LEFT turns the down-facing hero to the right. The light box then slides from (2, 2)
		// until no walkable field follows, ending on (7, 2).
		assertEquals(2, top(2, 2));

		keys(Canvas.GAME_C);
		assertEquals(BoxPuzzleCanvas.MODE_MENU, screen.mode);
		keys(Canvas.FIRE);
		assertEquals(BoxPuzzleCanvas.MODE_PLAYING, screen.mode);
		assertEquals(12, top(7, 2));

		keys(Canvas.GAME_C, Canvas.DOWN, Canvas.FIRE);
		waitFor("restart", () -> screen.mode == BoxPuzzleCanvas.MODE_PLAYING && top(1, 1) == 0);
		// Restarting from the in-game menu puts the box back on (2, 2) and costs a life, so the
		// two left after the time-up test drop to one.
		assertEquals(12, top(2, 2));
		assertEquals(1, get("lives"));

		quitLevel();
		assertEquals(3, get("lives"));
	}

	@Test
	public void gReachingLevelThreeUnlocksIt()
	{
		// Professional controls: each arrow faces its way and steps
		keys(Canvas.DOWN, Canvas.FIRE, Canvas.DOWN, Canvas.RIGHT, Canvas.DOWN, Canvas.FIRE);
		// The keys before this switch the options to professional controls.
		playLevel(2);
		step(Canvas.DOWN, 1, 2);
		keys(Canvas.RIGHT);
		// RIGHT only turns him here, since the box fills the field ahead.
		assertEquals(4, direction(1, 2));
		push(7, 2);
		step(Canvas.RIGHT, 2, 2);
		step(Canvas.RIGHT, 3, 2);
		keys(Canvas.DOWN);
		push(3, 4);
		step(Canvas.LEFT, 2, 2);
		step(Canvas.DOWN, 2, 3);
		step(Canvas.DOWN, 2, 4);
		keys(Canvas.RIGHT);
		push(4, 4);
		step(Canvas.RIGHT, 3, 4);
		push(5, 4);
		step(Canvas.RIGHT, 4, 4);
		push(6, 4);
		step(Canvas.RIGHT, 5, 4);
		push(7, 4);
		step(Canvas.UP, 5, 3);
		step(Canvas.UP, 5, 2);
		step(Canvas.UP, 5, 1);
		step(Canvas.RIGHT, 6, 1);
		key(Canvas.RIGHT);
		waitFor("level 3", () -> (Integer)get("currentLevel") == 3
				&& screen.mode == BoxPuzzleCanvas.MODE_PLAYING);
		assertEquals("2|3|", get("unlockedLevels"));
		// The unlocked levels are also stored in record 1 of the store named rl.
		assertEquals("2|3|", screen.loadRecords("rl", 1)[0]);
		quitLevel();

		// "continue" starts the last unlocked level, "select level" lists them
		keys(Canvas.FIRE, Canvas.DOWN, Canvas.FIRE);
		waitFor("level 3", () -> screen.mode == BoxPuzzleCanvas.MODE_PLAYING && screen.board != null);
		assertEquals(3, get("currentLevel"));
		quitLevel();
		keys(Canvas.FIRE, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE, Canvas.RIGHT, Canvas.RIGHT);
		// The level list holds levels 2 and 3 and wraps: two RIGHT presses go 0, 1, 0, and LEFT
		// then picks level 3.
		assertEquals(0, get("levelIndex"));
		keys(Canvas.LEFT, Canvas.FIRE);
		waitFor("level 3", () -> screen.mode == BoxPuzzleCanvas.MODE_PLAYING && screen.board != null);
		assertEquals(3, get("currentLevel"));
	}
}
