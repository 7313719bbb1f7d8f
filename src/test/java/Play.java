import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as MicroEmulator does, headless, and plays it with the device's keys.
 */
class Play
{
	static EgyptQuest game;

	static BoxPuzzleCanvas screen;

	static void start()
	{
		Headless.main(new String[] { "--usesystemclassloader", "EgyptQuest" });
		game = (EgyptQuest)MIDletBridge.getCurrentMIDlet();
		screen = game.screen;
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
	}

	/** Presses and releases the key of a game action, as the device's keypad does. */
	static void key(int gameAction)
	{
		display().keyPressed(screen.getKeyCode(gameAction));
		display().keyReleased(screen.getKeyCode(gameAction));
	}

	static void keys(int... gameActions)
	{
		for (int action : gameActions)
		{
			key(action);
			// Keys are spaced 250 ms apart, so five keys take about 1.25 s.
			pause(250);
		}
	}

	static void hold(int gameAction)
	{
		// The key stays down until release is called for the same action.
		display().keyPressed(screen.getKeyCode(gameAction));
	}

	static void release(int gameAction)
	{
		display().keyReleased(screen.getKeyCode(gameAction));
	}

	static void pause(int millis)
	{
		try
		{
			// An interrupt only ends the pause early and is swallowed, leaving the interrupt flag
			// cleared.
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
		}
	}

	/** Waits up to twenty seconds for the condition. */
	static void waitFor(String what, BooleanSupplier condition)
	{
		for (int i = 0; !condition.getAsBoolean(); i++)
		{
			// Fails after 2000 checks 10 ms apart, which is about 20 s.
			if (i == 2000) fail("waited for " + what);
			pause(10);
		}
	}

	/** A field of the canvas that the game keeps private. */
	private static Field field(String name) throws NoSuchFieldException
	{
		// Only fields declared by BoxPuzzleCanvas itself are found, not inherited ones.
		Field f = BoxPuzzleCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name)
	{
		try
		{
			return field(name).get(screen);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	static void set(String name, Object value)
	{
		try
		{
			field(name).set(screen, value);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/** Returns the sprite type id on top of a map cell, or -1 where it has nothing. */
	static int top(int x, int y)
	{
		SpriteStack stack = screen.board.getCell(x, y);
		// A null or empty cell gives -1. Step treats id 0 as the hero.
		for (int id = 0; stack != null && stack.size() > 0 && id < 28; id++)
		{
			if (stack.peekTop().getSource() == SpriteRegistry.getInstance().getSprite(id)) return id;
		}
		return -1;
	}

	/** Starts a level from "select level", as unlocked as the only one. */
	static void playLevel(int level)
	{
		set("unlockedLevels", level + "|");
		// The key sequence depends on the menu order. Level 3 is stored as "3|".
		keys(Canvas.FIRE, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE, Canvas.FIRE);
		waitFor("level " + level, () -> screen.mode == BoxPuzzleCanvas.MODE_PLAYING
				&& ((Integer)get("currentLevel")) == level && (Boolean)get("ready"));
	}

	/** Back to the main menu through the in-game menu. */
	static void quitLevel()
	{
		keys(Canvas.GAME_C, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
		waitFor("main menu", () -> screen.mode == BoxPuzzleCanvas.MODE_MENU && screen.board == null);
	}

	/** Takes one step (or turn) with a key and waits for the hero to stand on x, y. */
	static void step(int gameAction, int x, int y)
	{
		key(gameAction);
		waitFor("hero at " + x + "," + y, () -> top(x, y) == 0);
		pause(100);
	}
}
