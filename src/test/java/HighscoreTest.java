import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Game over with a high score: the name grid, and the table saved in the record store.
 */
public class HighscoreTest extends Play
{
	/** Plays a new game to its end with the given score and waits for the name grid. */
	private static void gameOverWith(int score)
	{
		keys(Canvas.FIRE, Canvas.FIRE);
		waitFor("level 1", () -> screen.mode == BoxPuzzleCanvas.MODE_PLAYING && screen.board != null);
		set("score", score);
		set("lives", 1);
		set("timeLeft", 1);
		waitFor("name grid", () -> screen.mode == BoxPuzzleCanvas.MODE_GAME_OVER
				&& (Integer)get("phase") > 20);
	}

	@Test
	public void highScoresAreEnteredSavedAndReadBack()
	{
		start();
		gameOverWith(5000);
		keys(Canvas.FIRE, Canvas.RIGHT, Canvas.FIRE, Canvas.UP, Canvas.RIGHT, Canvas.FIRE);
		waitFor("main menu", () -> screen.mode == BoxPuzzleCanvas.MODE_MENU);
		assertEquals("AB|5000", screen.highscores[0]);

		gameOverWith(3200);
		keys(Canvas.DOWN, Canvas.FIRE, Canvas.UP, Canvas.RIGHT, Canvas.FIRE);
		waitFor("main menu", () -> screen.mode == BoxPuzzleCanvas.MODE_MENU);
		// 3200 ranks fourth. The table keeps ten entries, so the old tenth is dropped.
		assertEquals("ABB|3200", screen.highscores[3]);
		assertEquals("sandln|2000", screen.highscores[9]);

		// A new canvas reads the same table back from the record store.
		assertArrayEquals(screen.highscores, new BoxPuzzleCanvas(game).highscores);
	}
}
