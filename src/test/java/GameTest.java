/*
 * Drives the menus of one shared game through key presses and reads its state back through get.
 * The tests run in name order, so each starts where the one before left the menu cursor.
 * zExitDestroysTheMidlet sorts last because it quits the game every other test uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start, menus and exit, played in the headless emulator (exit last: it ends the game).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends Play
{
	@BeforeClass
	public static void startGame()
	{
		start();
	}

	@Test
	public void aStartReachesTheMenuWithEverySpriteType()
	{
		assertEquals(BoxPuzzleCanvas.MODE_MENU, screen.mode);
		assertFalse((Boolean)get("hasError"));
		// The registry must hold a sprite for each of the 28 type ids, 0 to 27.
		for (int id = 0; id < 28; id++)
			assertNotNull("sprite type " + id, SpriteRegistry.getInstance().getSprite(id));
	}

	@Test
	public void bMainMenuMovesAndWraps()
	{
		keys(Canvas.UP);
		// From the first entry, UP wraps to index 4, so the main menu has five entries; DOWN then
		// wraps back to 0.
		assertEquals(4, screen.menuIndex);
		keys(Canvas.DOWN);
		assertEquals(0, screen.menuIndex);
		keys(Canvas.DOWN, Canvas.DOWN);
		assertEquals(2, screen.menuIndex);
		// This leaves the cursor on index 0, where the next test expects it.
		keys(Canvas.UP, Canvas.UP);
	}

	@Test
	public void cOptionsAreSavedAndReadBack()
	{
		keys(Canvas.DOWN, Canvas.FIRE, Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT);
		assertEquals(3, get("soundSetting"));
		assertEquals(1, get("controlSetting"));
		keys(Canvas.DOWN, Canvas.FIRE);
		assertSame(get("mainMenuItems"), screen.currentItems);

		// A new canvas on the same game must read the settings back from where they were saved.
		// The live canvas is put back afterwards so later tests drive it.
		screen = new BoxPuzzleCanvas(game);
		assertEquals(3, get("soundSetting"));
		assertEquals(1, get("controlSetting"));
		screen = game.screen;
	}

	@Test
	public void dHelpScrollsWithEachPagesSprite()
	{
		keys(Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
		waitFor("help", () -> screen.mode == BoxPuzzleCanvas.MODE_HELP);
		int[] tiles = (int[])get("menuTileIds");
		int[] breaks = (int[])get("pageBreaks");
		for (int page = 0; page < tiles.length; page++)
		{
			int tile = tiles[page];
			waitFor("sprite of page " + page, () -> (Integer)get("currentTile") == tile);
			while ((Integer)get("scrollIndex") <= breaks[page])
				keys(Canvas.DOWN);
		}
		keys(Canvas.UP);
		assertEquals(breaks[tiles.length - 1], get("scrollIndex"));
		keys(Canvas.FIRE);
		assertEquals(BoxPuzzleCanvas.MODE_MENU, screen.mode);
	}

	@Test
	public void eHighscoresListAndScroll()
	{
		keys(Canvas.UP, Canvas.UP, Canvas.FIRE);
		assertEquals(BoxPuzzleCanvas.MODE_HIGHSCORES, screen.mode);
		assertEquals(10, screen.highscores.length);
		for (int i = 0; i < 8; i++)
			keys(Canvas.DOWN);
		// There are ten entries, yet eight presses stop the scroll at 6.
		assertEquals(6, get("scrollIndex"));
		keys(Canvas.FIRE);
		assertEquals(BoxPuzzleCanvas.MODE_MENU, screen.mode);
	}

	@Test
	public void zExitDestroysTheMidlet()
	{
		// UP from the first entry wraps to the last one, the exit.
		keys(Canvas.UP, Canvas.FIRE);
		waitFor("destroyed", () -> game.screen == null);
	}
}
