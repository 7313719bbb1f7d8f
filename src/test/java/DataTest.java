import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The shipped maps as the game loads them, and the error box when one cannot be read.
 */
public class DataTest extends Play
{
	@Test
	public void everyMapLoadsWithAHeroAndCrossesAndAMissingOneShowsTheErrorBox() throws Exception
	{
		start();
		LevelLoader loader = (LevelLoader)get("levelLoader");
		for (int map = 1; map <= 21; map++)
		{
			// 21 stands for map 99, checked after maps 1 to 20.
			int n = map == 21 ? 99 : map;
			Level level = loader.loadLevel(null, n, 176, 220);
			// The first int of a map file is its size in cells.
			int size = new DataInputStream(Object.class.getResourceAsStream("/map_" + n + ".dat")).readInt();
			int heroes = 0;
			for (int x = 0; x < size; x++)
			{
				for (int y = 0; y < size; y++)
				{
					SpriteStack stack = level.getCell(x, y);
					// Exactly one cell must have a top made from sprite type 0.
					if (stack != null && stack.peekTop().getSource() == SpriteRegistry.getInstance().getSprite(0))
						heroes++;
				}
			}
			assertTrue("hero of map " + n, heroes == 1);
			// Map 99 is exempt from needing crosses.
			assertTrue("crosses of map " + n, n == 99 || level.getBoxesToPlace() > 0);
		}

		// A level that cannot be read: the error box, then FIRE quits
		playLevelExpectingError();
		keys(Canvas.FIRE);
		waitFor("destroyed", () -> game.screen == null);
	}

	private static void playLevelExpectingError()
	{
		set("unlockedLevels", "0|");
		keys(Canvas.FIRE, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE, Canvas.FIRE);
		waitFor("error box", () -> (Boolean)get("hasError"));
		assertNotEquals(BoxPuzzleCanvas.MODE_PLAYING, screen.mode);
	}
}
