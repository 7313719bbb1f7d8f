/*
 * Plays single levels through the keys and checks the board by the sprite type on top of a cell.
 * startGame switches to the professional controls once, so each arrow turns the hero that way and
 * then steps. The tests run in name order; each begins with playLevel, and all but the last end
 * with quitLevel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Keys and doors, switches and platforms, scorpions, bonus items and the party, played
 * with professional controls on the shipped levels 3 to 6 and 99.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest extends Play
{
	@BeforeClass
	public static void startGame()
	{
		start();
		// This is the same key path LevelTest takes to the professional controls.
		keys(Canvas.DOWN, Canvas.FIRE, Canvas.DOWN, Canvas.RIGHT, Canvas.DOWN, Canvas.FIRE);
	}

	private static Object inventory(int slot)
	{
		return ((LoopAnimation[])get("inventory"))[slot];
	}

	@Test
	public void aKeyOpensItsDoor()
	{
		playLevel(3);
		step(Canvas.RIGHT, 2, 1);
		step(Canvas.RIGHT, 3, 1);
		step(Canvas.DOWN, 3, 2);
		keys(Canvas.RIGHT, Canvas.FIRE);
		// performAction opens a door only with a collected key of the door's group, so here the
		// door's type stays on top.
		assertEquals("shut without its key", 20, top(4, 2));

		step(Canvas.LEFT, 2, 2);
		assertNotNull(inventory(0));
		step(Canvas.RIGHT, 3, 2);
		keys(Canvas.FIRE);
		assertEquals(2, top(4, 2));
		// The door is popped off its cell, and the key leaves inventory slot 0.
		assertNull(inventory(0));
		quitLevel();
	}

	@Test
	public void bSwitchStartsThePlatformThatCarriesTheHeroToTheEnd()
	{
		playLevel(4);
		step(Canvas.DOWN, 1, 2);
		keys(Canvas.DOWN);
		// The step into the water is refused, so the hero's type stays on top of (1, 2).
		assertEquals("not into the water", 0, top(1, 2));
		assertEquals("waits for its switch", 4, top(4, 3));

		step(Canvas.UP, 1, 1);
		for (int x = 2; x <= 6; x++)
			step(Canvas.RIGHT, x, 1);
		keys(Canvas.RIGHT, Canvas.FIRE);
		assertEquals(5, top(7, 1));
		waitFor("platform moving", () -> top(4, 4) == 4);

		step(Canvas.LEFT, 5, 1);
		step(Canvas.LEFT, 4, 1);
		step(Canvas.DOWN, 4, 2);
		// While DOWN is held, the hero steps again whenever he stands idle and can enter the next
		// cell. This lets him get onto the platform and be carried with it.
		hold(Canvas.DOWN);
		waitFor("hero across", () -> top(4, 6) == 0);
		release(Canvas.DOWN);

		// From the landing field: the box onto its cross, then the exit
		keys(Canvas.LEFT, Canvas.FIRE);
		waitFor("box on the cross", () -> top(2, 6) == 11);
		for (int x = 5; x <= 7; x++)
			step(Canvas.RIGHT, x, 6);
		key(Canvas.RIGHT);
		waitFor("level result", () -> screen.mode == BoxPuzzleCanvas.MODE_LEVEL_RESULT);
		waitFor("level 5", () -> screen.mode == BoxPuzzleCanvas.MODE_PLAYING
				&& (Integer)get("currentLevel") == 5);
		quitLevel();
	}

	@Test
	public void cScorpionWaitsAtABoxAndKills()
	{
		playLevel(5);
		step(Canvas.RIGHT, 2, 1);
		step(Canvas.RIGHT, 3, 1);
		step(Canvas.RIGHT, 4, 1);
		keys(Canvas.DOWN);
		// A push starts only when the field beyond the box is walkable, so FIRE is pressed until
		// one goes through, at most twenty times.
		for (int i = 0; i < 20 && top(4, 3) != 11; i++)
			keys(Canvas.FIRE);
		assertEquals(11, top(4, 3));

		// The scorpion stands still beside the box
		int x = 0;
		// The scorpion counts as standing still once it is found on the same side of the box after
		// a one second pause.
		for (int i = 0; i < 10 && (x == 0 || top(x, 3) != 24); i++)
		{
			waitFor("scorpion at the box", () -> top(3, 3) == 24 || top(5, 3) == 24);
			x = top(3, 3) == 24 ? 3 : 5;
			pause(1000);
		}
		assertEquals(24, top(x, 3));

		step(x == 3 ? Canvas.LEFT : Canvas.RIGHT, x, 1);
		step(Canvas.DOWN, x, 2);
		// The hero may step into an enemy's cell. An enemy there makes advance end his life, and
		// the restart puts the box back on (4, 2).
		key(Canvas.DOWN);
		waitFor("a life lost", () -> (Integer)get("lives") == 2);
		waitFor("restart", () -> screen.mode == BoxPuzzleCanvas.MODE_PLAYING && top(1, 1) == 0);
		assertEquals(11, top(4, 2));
		quitLevel();
	}

	@Test
	public void dBonusItemsGivePointsSecondsAndALife()
	{
		playLevel(6);
		step(Canvas.RIGHT, 2, 1);
		step(Canvas.RIGHT, 3, 1);
		assertEquals(100, get("score"));
		step(Canvas.RIGHT, 4, 1);
		int time = (Integer)get("timeLeft");
		step(Canvas.RIGHT, 5, 1);
		// This is checked as a lower bound, since the clock keeps running between the two reads.
		assertTrue((Integer)get("timeLeft") >= time + 19);
		step(Canvas.RIGHT, 6, 1);
		step(Canvas.RIGHT, 7, 1);
		assertEquals(4, get("lives"));
		quitLevel();
	}

	@Test
	public void eAfterTheLastLevelThePartyEndsTheGame()
	{
		playLevel(1);
		set("currentLevel", 20);
		// Level 1 is played with the current level set to 20, so reaching its exit leads to the
		// party.
		step(Canvas.RIGHT, 2, 1);
		keys(Canvas.FIRE);
		step(Canvas.RIGHT, 3, 1);
		keys(Canvas.FIRE);
		step(Canvas.DOWN, 3, 2);
		step(Canvas.DOWN, 3, 3);
		step(Canvas.RIGHT, 4, 3);
		key(Canvas.RIGHT);
		waitFor("party", () -> (Boolean)get("partyMode") && screen.board.getCell(1, 1) != null);
		waitFor("dancing", () -> top(1, 1) == 27);
		waitFor("story scrolling", () -> (Integer)get("scrollLine") > 0);

		set("scrollLine", get("storyLineCount"));
		// Setting scrollLine to the story's line count skips to its end, after which the game is
		// over.
		waitFor("game over", () -> screen.mode == BoxPuzzleCanvas.MODE_GAME_OVER);
	}
}
