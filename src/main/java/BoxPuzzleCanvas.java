import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Game runtime dedicated to the FullCanvas class.
 */
public class BoxPuzzleCanvas extends FullCanvas implements Runnable, SpriteCollection
{

	/**
	 * False until the playing frame has been drawn for the current level.
	 */
	protected boolean backgroundDrawn = false;

	protected boolean isRunning = false;


	protected Level board;

	protected Thread gameThread;

	///////////////
	// CONSTANTS //
	///////////////

	/** Game mode to show the title screen. */
	public static final int MODE_SPLASH = 1;

	/** Game mode for active gameplay. */
	public static final int MODE_PLAYING = 2;

	public static final int MODE_INTRO = 3;

	/** Game mode while menu is displayed. */
	public static final int MODE_MENU = 4;

	public static final int MODE_CREDITS = 5;

	/** Game mode after a level is completed - shows time bonus. */
	public static final int MODE_LEVEL_RESULT = 6;

	/** Game mode after all lives are lost - shows resulting score. */
	public static final int MODE_GAME_OVER = 7;

	public static final int MODE_PAUSED = 8;

	/** Game mode for viewing high scores. */
	public static final int MODE_HIGHSCORES = 9;

	public static final int MODE_HELP = 10;

	/**
	 * Shows one stand-by frame, then runs pendingAction.
	 */
	public static final int MODE_WAIT = 11;

	public static final int MODE_LOADING = 12;

	public static final int DIR_UP = 1;

	public static final int DIR_LEFT = 2;

	public static final int DIR_DOWN = 3;

	public static final int DIR_RIGHT = 4;

	public static final int DIR_FIRE = 5;

	public static final int DIR_BACK = 6;

	public static final int DIR_SELECT = 7;


	//////////////////////////
	// PUBLIC FIELD MEMBERS //
	//////////////////////////

	/** Current game mode. */
	protected int mode = MODE_SPLASH;

	/** Number of frames to wait for when mode is MODE_WAIT. This causes a delay. */
	private int waitFrames = 1;

	/** MIDlet that owns this canvas. */
	protected MIDlet midlet;

	/** Cursor index for the currently-selected menu item, if any. */
	protected int menuIndex = 0;

	/** Menu index that was highlighted on the last menu paint. */
	protected int drawnMenuIndex = 0;

	/**
	 * Byte sizes of the packed images, read from /extdescr.dat and used by
	 * loadImage().
	 */
	private static int[] imageSizes;

	/** Current sound setting (index into soundOptions, 3 = off). */
	private int soundSetting = 2;

	/**
	 * Control setting specifying which button setup to use (0=normal, 1=professional).
	 */
	private int controlSetting = 0;

	/** Index of the selected entry in the level selection menu. */
	private int levelIndex = 0;

	/** Main menu items. */
	private final String[] mainMenuItems = { "play game", "options", "help",
			"highscore", "exit" };

	/** Global sound strings to draw for each setting. */
	private final String[] soundOptions = { "1", "2", "3", "off" };

	/** Global control options to draw for each setting. */
	private final String[] controlOptions = { "norm", "prof" };

	/** String options while options menu is displayed. */
	private final String[] optionsItems = { "sound: ", "control: ", "<back>" };

	/** String options while pause menu is displayed on overlay. */
	private final String[] pauseItems = { "resume", "restart level", "main menu" };

	/** New game menu items (after selecting play game). */
	private final String[] newGameItems = { "new game", "continue", "select level", "<back>" };

	/** Buttons strings for nickname entry menu. */
	private final String[] nameEditButtons = { "<del>", "<end>" };

	/** Level selection menu items. */
	private final String[] levelItems = { "level: ", "<back>" };

	/** Holds the unlocked level numbers for selection. */
	private String[] levelNames = null;

	/** Whether the level is currently counting bonus points. */
	private boolean bonusCounting = false;

	/**
	 * Each method sets its own number here, so the error text shows where a failure happened.
	 */
	private static int errorStage = -1;

	/**
	 * Action letters are appended as the user plays: L plus the level number, E, O, H, S, C, R, M
	 * and I.
	 */
	private static String trace = "";

	/** High score entries in the form name|score. */
	protected String[] highscores = { "sandln|4000", "sandln|3500", "sandln|3000",
			"sandln|2800", "sandln|2600", "sandln|2400", "sandln|2200", "sandln|2000",
			"sandln|1000", "sandln|500" };


	/** Which action is currently being procressed. */
	private int pendingAction = -1;

	/** Level to start. */
	private int pendingLevel = -1;

	/** Currently loaded sound clip. */
	Sound sound = null;

	/**
	 * Value for no help sprite, also used for pages past menuTileIds.
	 */
	private final int NO_TILE = -1;

	private int currentTile = NO_TILE;


	private String helpText =

			"This is you!|"
					+ "You can turn|"
					+ "around using the|"
					+ "LEFT/RIGHT keys|"
					+ "and move with|"
					+ "UP/DOWN. Further|"
					+ "you can perform|"
					+ "an action (move,|"
					+ "blocks, open|"
					+ "doors) by|"
					+ "pressing the|"
					+ "FIRE key||"
					+ "to complete a|"
					+ "level you have|"
					+ "to place boxes on|"
					+ "fields marked with|"
					+ "a cross.||"
					+ "there are heavy|"
					+ "boxes that can be|"
					+ "pushed one field||"
					+ "and light boxes|"
					+ "that slide across|"
					+ "the map until they|"
					+ "reach a barrier.||"
					+ "after you have|"
					+ "placed all boxes|"
					+ "on a marked field|"
					+ "you have to reach|"
					+ "the exit point.||"
					+ "doors can be|"
					+ "openend by keys.||"
					+ "collected keys|"
					+ "are displayed in|"
					+ "right bottom of|"
					+ "the HUD display.||"
					+ "by using a switch|"
					+ "you activate or|"
					+ "deactivate moving|"
					+ "platforms.||"
					+ "there are|"
					+ "different enemies|"
					+ "like the|"
					+ "scorpion. better|"
					+ "stay out of|"
					+ "their ways...||"
					+ "by collecting|"
					+ "bonus items|"
					+ "you can get|"
					+ "additional time|"
					+ "points or|"
					+ "extra lives!||"
					+ "if it isn't|"
					+ "possible to solve|"
					+ "the map any|"
					+ "longer because|"
					+ "you made a|"
					+ "mistake and|"
					+ "pushed a box|"
					+ "on the wrong|"
					+ "position, just|"
					+ "press the '8'|"
					+ "key to enter|"
					+ "the ingame menu|"
					+ "and select|"
					+ "RESTART LEVEL.||";


	private int helpLineCount = -1;

	private String storyText =

			"you made it!|"
					+ "congratulations!||"
					+ "look!||"
					+ "your friends|"
					+ "are giving a|"
					+ "party for|"
					+ "you and|"
					+ "everybody is|"
					+ "dancing...||"
					+ "|that was||"
					+ "egypt quest|||"
					+ "a game by|"
					+ "sandline games|"
					+ "copyright 2003|||"
					+ "coding|"
					+ "alex miller|||"
					+ "graphics by|"
					+ "sam turner|||"
					+ "with friendly|"
					+ "support from|"
					+ "NOKIA||||"
					+ "GAME OVER!||";

	private int storyLineCount = -1;

	/**
	 * Pixel offset of the story text within its top line, from 0 to 11.
	 */
	private int scrollOffset = 0;

	/**
	 * Index of the top story line. Negative values are blank rows before the text.
	 */
	private int scrollLine = -5;

	private boolean partyMode = false;

	/**
	 * True while the pause menu is drawn over the level.
	 */
	private boolean showingMenuOverlay = false;

	/**
	 * Name entry letters. The grid row -1 stands for the delete and end buttons.
	 */
	private char[][] letterGrid =
	{ { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I' },
			{ 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R' },
			{ 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '-' } };

	/**
	 * Must always reference one of the menu arrays itself.
	 */
	protected String[] currentItems = mainMenuItems;

	/**
	 * Requests a full repaint of the current screen's background.
	 */
	private boolean redraw = true;

	/** Current score. */
	private int score;

	/** Seconds left to complete the current level. */
	private int timeLeft;

	/** Time limit the current level started with. */
	private int startTime;

	/** Lives left before the game returns to menu upon death. */
	private int lives;

	/** Countdown milliseconds accumulator for taking from time left. */
	private int tickAccumulator = 0;

	/** Inventory slot indexes, which hold item images for display. */
	private LoopAnimation[] inventory;

	/** Image used to draw background image of HUD. */
	private Image backgroundImage;

	/** The Y coordinate for the HUD. */
	private int hudY;

	/** Specifies whether the HUD should be updated. */
	private boolean hudDirty = true;


	/** The default level to start playing if continuing without restarting. */
	private int defaultLevel = 1;

	/** Level currently being played. */
	private int currentLevel = defaultLevel;

	/** The highest level available. */
	private int lastLevel = 20;

	/**
	 * Length of inventory; represents the number of items which the player can carry at
	 * a time.
	 */
	private final int inventorySize = 3;

	/**
	 * Running multiplier shown during the bonus count, 50 points per step.
	 */
	private int bonusStep = 1;

	/** General counter value used for various things. */
	private int phase = 0;

	/**
	 * Seconds counted into the score. The result phase numbers are offsets from this value.
	 */
	private int timeBonus = 0;

	/**
	 * run() ticks and repaints only while this is true.
	 */
	private boolean ready = false;

	private boolean levelStarted = false;


	/** String to display while player enters nick. */
	private String playerName = "";

	private final int cellSize = 50;


	/** Offset coordinates for name entry menu. */
	int gridX = 31, gridY = 26, deleteX = 40, endX = 90, buttonsY = 90;


	/** Cursor indexes for name entry menu. */
	private int cursorCol = 0, cursorRow = 0;


	/** Previous cursor for name entry menu. */
	private int lastCursorCol = 0, lastCursorRow = 0;

	/**
	 * Letter column to return to when leaving the button row.
	 */
	private int savedCursorCol = 0;

	/** Forces a full redraw of the name entry screen. */
	private boolean nameCursorDirty = false;

	private Image titleImage;

	private final int initialFrame = 0;

	private int scrollIndex = initialFrame;

	/**
	 * Scroll limit: the help line count or 10 for high scores.
	 */
	private int helpLineTotal = -1;

	private boolean scrollChanged = false;

	private int boxX = 6;

	private int boxY = 80;

	private int boxWidth = 164;

	private int boxHeight = 110;

	private int textInset = 30;

	private int lineStartY = 20;

	private int rowY = 10;

	private int boardX = 28;

	private int boardY = 40;

	private int popupWidth = 120;

	private int popupHeight = 70;

	private int popupOffsetY = -10;

	private boolean scrollDown = true;

	/** Sprite shown beside each help page. */
	private int[] menuTileIds = { 0, 6, 11, 12, 8, 20, 19, 18, 24, 16 };

	/**
	 * Set when a level is unlocked, and shown once at the start of that level.
	 */
	private boolean levelAddedNotice = false;

	private boolean hasError = false;

	private int[] allTypeIds =
	{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
			23, 24, 25, 26, 27 };

	/** Level loader used to load resources. */
	private LevelLoader levelLoader;


	/**
	 * Unlocked level numbers, each followed by '|', for example "1|3|6|".
	 */
	private String unlockedLevels;

	private String[] helpLines;

	private String[] storyLines;

	private BitmapFont font;

	private MessageBox messageBox;

	/**
	 * Indexes of the empty help lines, in ascending order.
	 */
	private int[] pageBreaks;

	/**
	 * Creates the game canvas for the given MIDlet and performs local and global
	 * initialization.
	 * 
	 * @param midlet reference to the calling MIDlet process object
	 */
	public BoxPuzzleCanvas(MIDlet midlet)
	{
		errorStage = 1;
		try
		{

			// Must be appended before helpText is split below.
			helpText += "press the '9' key|to get a general|map of the|current level.||"
					+ "have fun!";


			try
			{
				InputStream is =
						this.getClass().getResourceAsStream("/extdescr.dat");
				DataInputStream dis = new DataInputStream(is);

				// Layout: an int count followed by that many ints, the byte size of each
				// /ext<n>.dat image. Must be read before the first loadImage call.
				int sizeCount = dis.readInt();
				imageSizes = new int[sizeCount];
				for (int i = 0; i < sizeCount; i++)
				{
					imageSizes[i] = dis.readInt();
				}
				dis.close();
				is = null;
				dis = null;
			}
			catch (Exception e)
			{
			}

			this.midlet = midlet;

			// Set global members to default
			score = 0;
			timeLeft = 999;
			lives = 3;

			// Load images used globally
			inventory = new LoopAnimation[inventorySize];

			backgroundImage = loadImage(0);
			hudY = getHeight() - backgroundImage.getHeight();

			levelLoader = new LevelLoader(this);

			this.loadHighscores();


			// Load options
			String[] options = loadRecords("options2", 2);
			// loadRecords leaves null for a missing store or record, so the defaults stay.
			if (options[0] != null)
			{
				soundSetting = Integer.parseInt(options[0]);
			}
			if (options[1] != null)
			{
				controlSetting = Integer.parseInt(options[1]);
			}

			options = null;


			// Load the levels available
			options = loadRecords("rl", 1);

			if (options[0] == null)
			{
				// No saved list yet: only level 1 can be selected.
				unlockedLevels = "1|";
			}
			else
			{
				unlockedLevels = options[0];
			}

			// n separators give n + 1 fields. With a trailing '|', the last field is "".
			int fieldCount = countFields(storyText);
			storyLines = new String[fieldCount + 1];
			for (int i = 0; i < fieldCount + 1; i++)
			{
				storyLines[i] = getField(storyText, i);
			}
			storyLineCount = storyLines.length;
			// The source text is released once it has been split.
			storyText = null;


			fieldCount = countFields(helpText);
			helpLines = new String[fieldCount + 1];
			for (int i = 0; i < fieldCount + 1; i++)
			{
				helpLines[i] = getField(helpText, i);
			}
			helpLineCount = helpLines.length;
			helpText = null;

			// Needs helpLines and helpLineCount, which are set just above.
			findPageBreaks();
			font = new BitmapFont(BoxPuzzleCanvas.loadImage(7), 7, 7, 0);

			messageBox =
					new MessageBox(150, 150, getWidth(), getHeight(), font);

		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Returns the 0-based field between '|' separators; the last field runs to the end of the
	 * string. For example, getField("1|3|6|", 1) is "3", and field 3 is "".
	 */
	private String getField(String fields, int fieldNum)
	{
		errorStage = 2;

		int fixedIndex = -1;
		for (int x = fieldNum; x > 0; x--)
			fixedIndex = fields.indexOf("|", fixedIndex + 1);

		int start = fixedIndex + 1;

		int end = fields.indexOf("|", start);
		if (end == -1)
		{
			end = fields.length();
		}

		return fields.substring(start, end);
	}


	private void unlockLevel(int newLevel)
	{

		unlockedLevels += String.valueOf(newLevel) + "|";
	}

	/**
	 * Counts '|' characters. For "1|3|" the count is 2, which is the number of entries because
	 * each entry ends with '|'.
	 */
	private int countFields(String lines)
	{
		errorStage = 3;

		int fixedIndex = -1;
		int count = 0;
		while (lines.indexOf("|", fixedIndex + 1) != -1)
		{
			count++;
			fixedIndex = lines.indexOf("|", fixedIndex + 1);
		}

		return count;
	}

	private int pageOf(int lineNum)
	{
		errorStage = 4;

		int pageCounter = 0;
		int breakCount = pageBreaks.length;
		for (int i = 0; i < breakCount && lineNum >= pageBreaks[i]; i++)
			pageCounter++;

		return pageCounter;
	}

	private void findPageBreaks()
	{
		try
		{
			errorStage = 5;

			// Count line breaks
			int size = 0;
			// Two passes: the first sizes the array, the second fills it with the indexes of empty
			// help lines.
			for (int i = 0; i < helpLineCount; i++)
			{
				if (helpLines[i].equals("")) size++;
			}
			pageBreaks = new int[size];

			int count = 0;
			for (int i = 0; i < helpLineCount; i++)
			{
				if (helpLines[i].equals(""))
				{
					pageBreaks[count] = i;
					count++;
				}
			}
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Releases the running level and switches to the game over screen.
	 */
	private void endGame()
	{
		try
		{
			errorStage = 6;

			phase = 0;

			for (int i = 0; i < inventorySize; i++)
				inventory[i] = null;

			hudDirty = true;

			if (board != null)
			{
				board.release();
				board = null;
			}
			System.gc();

			// Starts the game over screen at -1. Its first frame repaints the title and box, and
			// the following phase++ brings it to 0.
			phase = -1;

			redraw = true;
			mode = BoxPuzzleCanvas.MODE_GAME_OVER;
			levelStarted = false;
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Starts the given level, the final party level after the last one, or ends the game
	 * when no lives are left. Every third level is added to the level selection.
	 * 
	 * @param levelNum the level number to start
	 */
	private void startLevel(int levelNum)
	{
		errorStage = 7;

		try
		{
			// While ready is false, run() neither ticks the timer nor repaints.
			ready = false;

			// Levels past lastLevel load level 99 for the party ending.
			if (levelNum > lastLevel && lives > 0)
			{
				partyMode = true;
				loadLevel(99);
				playSound(4);
				trace += "E";
			}
			else if (levelNum <= lastLevel && lives > 0)
			{
				// Drops the title image while playing; drawTitle reloads it on demand.
				titleImage = null;
				loadLevel(levelNum);

				// Every third level is added to unlockedLevels. It is added only if missing, so
				// the list holds no duplicates, and it is saved to "rl" right away.
				if (levelNum % 3 == 0)
				{
					int testCount = countFields(unlockedLevels);

					boolean unlocked = false;
					for (int i = 0; i < testCount && unlocked == false; i++)
					{
						String currentStr = getField(unlockedLevels, i);

						if (Integer.parseInt(currentStr) == levelNum)
						{
							unlocked = true;
						}
					}

					if (unlocked == false)
					{
						unlockLevel(levelNum);
						levelAddedNotice = true;
						String[] options = new String[1];
						options[0] = unlockedLevels;
						saveRecords("rl", options);
						options = null;
					}
				}
			}
			else
			{
				// No lives left - end the game
				setLives(3);
				currentLevel = defaultLevel;
				endGame();
			}

			// Load logo if not already loaded
			if (board != null && board.getLogo() == null)
			{
				board.setLogo(BoxPuzzleCanvas.loadImage(3));
			}

			ready = true;

		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Loads the current level with the specified level number, which is retrieved from
	 * the level loader instance.
	 * 
	 * @param levelNum the level number to load
	 */
	private void loadLevel(int levelNum)
	{
		errorStage = 8;
		trace += "L" + levelNum;
		try
		{
			System.gc();

			// The previous board is passed to the loader along with the screen size.
			board =
					levelLoader.loadLevel(board, levelNum, getWidth(), getHeight());
			// controlSetting 0 is the normal control scheme.
			if (controlSetting == 0)
			{
				board.setNormalControls(true);
			}
			else
			{
				board.setNormalControls(false);
			}

			timeLeft = board.getTimeLimit();
			hudDirty = true;
			startTime = board.getTimeLimit();

			board.setOffset(boardX, boardY);

			startGameLoop();
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Draws a semi-transparent box with a stroke and fill.
	 * 
	 * @param graphics the graphics context to draw the box on
	 */
	private void drawPopupBox(Graphics graphics)
	{
		try
		{
			errorStage = 9;

			DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);

			// Centres the popup. For a width of 176, (176 - 120) / 2 = 28.
			int leftBoundary = (this.getWidth() - popupWidth) / 2;
			int topBoundary =
					((this.getHeight() - popupHeight) / 2) + lineStartY + popupOffsetY;
			// The fill colour carries 0x66 alpha, so the level stays visible under the popup.
			dg.fillPolygon(new int[]
			{ leftBoundary, leftBoundary + popupWidth, leftBoundary + popupWidth,
					leftBoundary }, 0, new int[]
			{ topBoundary, topBoundary, topBoundary + popupHeight,
					topBoundary + popupHeight }, 0, 4, 0x66114988);

			// Draw contour
			dg.setARGBColor(0xFF114988);
			graphics.drawRect(leftBoundary, topBoundary, popupWidth, popupHeight);

			// Release resources for geometry
			dg = null;
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Draws the current menu, either over the title screen or as an overlay on top of the
	 * running level.
	 * 
	 * @param graphics the graphics context to draw the box on
	 */
	private void drawMenu(Graphics graphics)
	{
		errorStage = 10;
		try
		{

			int currentX = 0;

			// Without the overlay and without a redraw, only the highlight rows are updated.
			if (!redraw || showingMenuOverlay)
			{
				if (showingMenuOverlay)
				{
					board.setActive(false);

					if (redraw)
					{
						drawPopupBox(graphics);
						redraw = false;
					}
					else
					{
						// Only the previously highlighted row is repainted: the level is drawn
						// under it, then the translucent popup.
						graphics.setClip(boxX + 30, boxY + lineStartY + (10
								* drawnMenuIndex) - 1, 68, 10);
						board.draw(graphics);

						// Resets any translation left after board.draw, so the popup is drawn in
						// screen coordinates.
						graphics.translate(-1 * graphics.getTranslateX(), -1 * graphics.getTranslateY());

						drawPopupBox(graphics);
					}

					graphics.setClip(boxX, boxY, boxWidth, boxHeight);
					this.board.setActive(true);
				}
			}
			else
			{
				// A phase above 0 means the title and box are already drawn, so only the old
				// highlight row is repainted. Phase 0 paints the whole title once.
				if (this.phase > 0)
				{
					graphics.setClip(boxX + textInset, boxY + lineStartY + (10
							* drawnMenuIndex) - 1, boxWidth - 2 * textInset, 10);
					drawBox(graphics);
					graphics.setClip(boxX, boxY, boxWidth, boxHeight);
				}
				else
				{
					graphics.setClip(0, 0, this.getWidth(), this.getHeight());
					this.phase = 1;
					drawTitle(graphics);
					graphics.setClip(boxX, boxY, boxWidth, boxHeight);
					drawBox(graphics);
				}

				redraw = false;
			}

			int currentY = lineStartY;

			// Draw each menu item using options
			for (int itemIndex = 0; itemIndex < currentItems.length; itemIndex++)
			{
				String currentItem = currentItems[itemIndex];

				// Arrays are compared by identity here, so currentItems must always hold one of
				// the menu arrays itself.
				if (currentItems.equals(optionsItems) && itemIndex == 0)
				{
					currentItem += soundOptions[soundSetting];
				}
				else if (currentItems.equals(optionsItems) && itemIndex == 1)
				{
					currentItem += controlOptions[controlSetting];
				}
				else if (currentItems.equals(levelItems) && itemIndex == 0)
				{
					// The level number changes width, so the whole box is repainted.
					graphics.setClip(boxX, boxY, boxWidth, boxHeight);

					drawBox(graphics);
					currentItem += levelNames[levelIndex];
				}
				else if (currentItems.equals(pauseItems) && itemIndex == 1
						&& lives < 2)
				{
					// With fewer than 2 lives, restarting costs the last life, and reset() then
					// ends the game, so the entry is labelled accordingly.
					currentItem = "end game";
				}

				// currentItem is only used to measure the text width for centring.
				currentX = font.getTextWidth(currentItem);

				// Centres the label within the 164-pixel box.
				int xOffset = (boxWidth - currentX) / 2;
				currentX = xOffset;


				if (itemIndex == menuIndex)
				{

					// Highlight the selected row
					graphics.setColor(0x483A0F);
					graphics.fillRect(boxX + textInset, boxY + currentY - 1,
							boxWidth - 2 * textInset, 10);

				}

				graphics.setColor(0xFFFFFF);


				// Draw controls hint
				if (currentItems.equals(optionsItems))
				{
					drawLabel("use left/right", 0, boxY + 88, Graphics.TOP | Graphics.HCENTER,
							graphics);
					drawLabel("to select", 0, boxY + 96, Graphics.TOP | Graphics.HCENTER, graphics);
				}
				else if (currentItems.equals(levelItems))
				{
					drawLabel("use left/right to", 0, boxY + 80, Graphics.TOP | Graphics.HCENTER,
							graphics);
					drawLabel("select and fire", 0, boxY + 88, Graphics.TOP | Graphics.HCENTER,
							graphics);
					drawLabel("to play", 0, boxY + 96, Graphics.TOP | Graphics.HCENTER, graphics);
				}


				if (currentItems.equals(optionsItems) && itemIndex == 0)
				{
					drawLabel(currentItems[itemIndex] + soundOptions[soundSetting],
							boxX + xOffset, boxY + currentY, Graphics.TOP | Graphics.LEFT, graphics);
				}
				else if (currentItems.equals(optionsItems) && itemIndex == 1)
				{
					drawLabel(currentItems[itemIndex] + controlOptions[controlSetting],
							boxX + xOffset, boxY + currentY, Graphics.TOP | Graphics.LEFT, graphics);
				}
				else if (currentItems.equals(levelItems) && itemIndex == 0)
				{
					drawLabel(currentItems[itemIndex] + levelNames[levelIndex],
							boxX + xOffset, boxY + currentY, Graphics.TOP | Graphics.LEFT, graphics);
				}
				else if (currentItems.equals(pauseItems) && itemIndex == 1
						&& lives < 2)
				{
					drawLabel("end game", boxX + xOffset, boxY + currentY,
							Graphics.TOP | Graphics.LEFT, graphics);
				}
				else
				{
					drawLabel(currentItems[itemIndex], boxX + xOffset,
							boxY + currentY, Graphics.TOP | Graphics.LEFT, graphics);
				}

				currentY += 10;
			}

			drawnMenuIndex = menuIndex;
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	private int getHighscoreScore(int index)
	{
		errorStage = 11;

		String record = highscores[index];
		return Integer.parseInt(record
				.substring(record.indexOf("|") + 1, record.length()));
	}

	private String getHighscoreName(int index)
	{
		errorStage = 12;

		String record = highscores[index];
		return record.substring(0, record.indexOf("|"));
	}

	/**
	 * Finds the high score ranking for the given score, or -1 if it is not a high score.
	 */
	private int findRank(int score)
	{
		errorStage = 13;

		int rankNum = -1;

		for (int i = 0; i < highscores.length; i++)
		{
			// A tie does not beat an entry. With the defaults, 3600 and 4000 both give rank 2, and
			// 500 or less gives -1.
			if (score > getHighscoreScore(i))
			{
				// Ranks are 1-based.
				rankNum = i + 1;
				break;
			}
		}

		return rankNum;
	}

	/**
	 * Draws the translucent menu box over the title image.
	 * 
	 * @param graphics the graphics context to draw the box on
	 */
	private void drawBox(Graphics graphics)
	{
		try
		{
			errorStage = 14;

			// A full-screen clip is narrowed to the box, so redrawing the title does not repaint
			// the whole screen. Callers set a smaller clip to repaint less.
			if (graphics.getClipWidth() == this.getWidth()
					&& graphics.getClipHeight() == this.getHeight())
			{
				graphics.setClip(boxX, boxY, boxWidth, boxHeight);
			}

			drawTitle(graphics);

			DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);

			// Alpha 0xAA lets the title show through the box.
			dg.fillPolygon(new int[]
			{ boxX, boxX + boxWidth, boxX + boxWidth, boxX }, 0, new int[]
			{ boxY, boxY, boxY + boxHeight, boxY + boxHeight }, 0, 4, 0xAAC6910F);

			// Draw contour
			dg.setARGBColor(0xFFC6910F);
			graphics.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
		}
		catch (Exception e)
		{
			handleError(e);
		}


	}

	private void drawStandBy(Graphics graphics)
	{
		try
		{
			errorStage = 15;

			graphics.setColor(0xFFFFFF);
			// Forces the next screen to repaint its background fully.
			redraw = true;

			graphics.setClip(boxX, boxY, boxWidth, boxHeight);

			drawBox(graphics);

			drawLabel("- PLEASE STAND BY -", 0, boxY + lineStartY, Graphics.TOP | Graphics.HCENTER,
					graphics);

			// pendingAction: 1 starts pendingLevel, 2 saves the high score, 3 opens help.
			if (pendingAction == 1)
			{
				drawLabel("use the '8' key to", 0, boxY + lineStartY + 15,
						Graphics.TOP | Graphics.HCENTER, graphics);
				drawLabel("to enter the ingame", 0, boxY + lineStartY + 27,
						Graphics.TOP | Graphics.HCENTER, graphics);
				drawLabel("menu", 0, boxY + lineStartY + 39, Graphics.TOP | Graphics.HCENTER,
						graphics);
			}
			else if (pendingAction == 2)
			{
				drawLabel("saving highscore", 0, boxY + lineStartY + 15,
						Graphics.TOP | Graphics.HCENTER, graphics);
			}
			else if (pendingAction == 3)
			{
				drawLabel("loading helpscreen", 0, boxY + lineStartY + 15,
						Graphics.TOP | Graphics.HCENTER, graphics);
			}

		}
		catch (Exception e)
		{
			handleError(e);
		}

	}

	private void drawHelp(Graphics graphics)
	{

		errorStage = 16;
		try
		{

			int y = rowY;
			int limit = 0;

			DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);

			if (redraw)
			{
				graphics.setClip(boxX, boxY, boxWidth, boxHeight);
				drawBox(graphics);
				redraw = false;
			}

			// Draw light-colored text row
			graphics.setColor(0xFFFFFF);


			int pageStart = scrollIndex;
			// The page, and so the sprite, follows the top visible line.
			int pageNum = pageOf(pageStart);


			// Pages past the end of menuTileIds show no sprite
			int tileId = -1;
			if (pageNum <= menuTileIds.length - 1)
			{
				tileId = menuTileIds[pageNum];
			}

			// The box and sprite are redrawn only when the page changes. Otherwise only the text
			// column right of x + 29 is cleared.
			if (tileId != currentTile)
			{
				// Height minus 12 keeps the footer strip untouched.
				graphics.setClip(boxX, boxY, boxWidth, boxHeight - 12);

				drawBox(graphics);

				currentTile = tileId;

				if (currentTile != NO_TILE)
				{
					FrameSource src =
							SpriteRegistry.getInstance().getSprite(currentTile);
					if (src instanceof DirectionalSprite)
					{
						graphics.setClip(0, 0, this.getWidth(), this.getHeight());
						dg.drawImage(((DirectionalSprite)src).getDirectionFrame(0,
								DIR_LEFT), boxX + 3, boxY
								+ y, Graphics.TOP | Graphics.LEFT, 0);
					}
					else
					{
						graphics.setClip(0, 0, this.getWidth(), this.getHeight());
						dg.drawImage(src.getImage(), boxX + 3, boxY + y, Graphics.TOP | Graphics.LEFT, 0);
					}

				}
			}
			else
			{
				graphics.setClip(boxX + 29, boxY + rowY, boxWidth - 29, boxHeight - 12);
				drawBox(graphics);
			}

			// Shows at most 8 lines.
			for (int i = pageStart; limit < 8 && i < helpLineCount; i++)
			{
				drawLabel(helpLines[i], boxX + 29, boxY + y, Graphics.TOP | Graphics.LEFT,
						graphics);

				limit++;
				y += 10;
			}

			drawFooter(graphics);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	private void handleError(Exception e)
	{
		// Clearing ready stops run() from ticking and repainting. paint() shows the message box
		// while hasError is set, and FIRE then quits.
		hasError = true;
		ready = false;
		messageBox.appendText("");
		messageBox.appendText("errorcode");
		messageBox.appendText(describeError(e, errorStage, 0, trace));

	}

	/**
	 * Draws the highscores list to the display.
	 * 
	 * @param graphics the graphics context to draw the box on
	 */
	private void drawHighscores(Graphics graphics)
	{
		errorStage = 17;
		try
		{

			int y = rowY;
			int limit = 0;

			if (redraw)
			{
				graphics.setClip(boxX, boxY, boxWidth, boxHeight);
				redraw = false;
			}
			else
			{
				graphics.setClip(boxX, boxY, boxWidth, boxHeight - 12);
			}

			// Draw light-colored text row
			graphics.setColor(0xFFFFFF);

			drawBox(graphics);

			for (int i = scrollIndex; i < highscores.length && limit < 8; i++)
			{
				// Draw each line
				drawLabel(String.valueOf(i + 1), boxX + 10, boxY + y, Graphics.TOP | Graphics.LEFT,
						graphics);
				drawLabel(getHighscoreName(i), boxX + 27, boxY + y, Graphics.TOP | Graphics.LEFT,
						graphics);
				// Right-aligned so that the digits end at x = 163.
				drawLabel(String.valueOf(getHighscoreScore(i)), 163, boxY + y,
						Graphics.TOP | Graphics.RIGHT, graphics);

				limit++;
				y += 10;
			}

			drawFooter(graphics);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	private void drawFooter(Graphics graphics)
	{
		try
		{
			errorStage = 18;

			// Clips to the bottom 14-pixel strip of the box.
			graphics.setClip(boxX, boxY + boxHeight - 14, boxWidth, 14);

			// Draw back button
			graphics.setColor(0x483A0F);
			graphics.fillRect(
					boxX + 9, boxY + boxHeight - 13, font.getTextWidth("<back>") + 1, 10);
			graphics.setColor(0xFFFFFF);
			drawLabel("<back> up/down=scroll", boxX + 10, boxY + boxHeight - 12,
					Graphics.TOP | Graphics.LEFT, graphics);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}


	private void drawGameOver(Graphics graphics)
	{
		errorStage = 19;

		try
		{

			graphics.setColor(0xFFFFFF);

			// Draw background if none was drawn
			if (redraw)
			{

				// A phase above 0 means the title is already on screen. Only the previously
				// highlighted name-entry cell or button is repainted, or the whole box after a
				// FIRE press.
				if (phase > 0)
				{
					if (nameCursorDirty)
					{
						graphics.setClip(boxX, boxY, boxWidth, boxHeight);
						nameCursorDirty = false;
						// Phase 21 makes drawNameEntry repaint the whole grid, not just the
						// cursor.
						phase = 21;
					}
					else
					{
						if (lastCursorRow == -1 && lastCursorCol == 0)
						{
							graphics.setClip(boxX + deleteX, boxY + buttonsY,
									font.getTextWidth(nameEditButtons[0]), 10);
						}
						else if (lastCursorRow == -1 && lastCursorCol == 1)
						{
							graphics.setClip(boxX + endX, boxY + buttonsY,
									font.getTextWidth(nameEditButtons[1]), 10);
						}
						else
						{
							// Cell geometry matches the highlight in drawNameEntry: 12-pixel
							// pitch, with a 10x10 cell starting 2 pixels left and 1 pixel up of
							// the letter.
							graphics.setClip(boxX + (lastCursorCol * 12) + gridX
									- 2, boxY + (lastCursorRow * 12) + gridY - 1,
									9 + 1, 9 + 1);
						}
					}

					drawBox(graphics);
					graphics.setClip(boxX, boxY, boxWidth, boxHeight);
				}
				else
				{
					graphics.setClip(0, 0, this.getWidth(), this.getHeight());

					drawTitle(graphics);
					drawBox(graphics);
				}

				// Set redraw flag to false to prevent new drawing
				redraw = false;
			}

			// Begin phase

			if (phase >= 0 && phase < 10)
			{
				drawLabel("GAME OVER", 0, boxY + lineStartY, Graphics.TOP | Graphics.HCENTER, graphics);
				drawLabel("YOUR SCORE: " + score, 0, boxY + lineStartY + 15,
						Graphics.TOP | Graphics.HCENTER, graphics);
			}
			else if (phase == 10)
			{
				graphics.setClip(boxX, boxY, boxWidth, boxHeight);

				drawBox(graphics);
				if (findRank(score) == -1)
				{
					resetMenu();
					phase = 0;
					mode = MODE_MENU;
					score = 0;
				}
			}
			else if (phase > 10 && phase < 20)
			{
				drawLabel("YOU SMASHED", 0, boxY + lineStartY, Graphics.TOP | Graphics.HCENTER, graphics);
				drawLabel("A HIGHSCORE", 0, boxY + lineStartY + 20, Graphics.TOP | Graphics.HCENTER,
						graphics);
				drawLabel("RANK #" + findRank(score), 0, boxY + lineStartY + 40,
						Graphics.TOP | Graphics.HCENTER, graphics);

			}
			else if (phase == 20)
			{
				trace += "I";

				graphics.setClip(boxX, boxY, boxWidth, boxHeight);

				drawBox(graphics);

			}
			else if (phase > 20)
			{
				drawNameEntry(graphics);
				return;
			}

			phase++;

		}
		catch (Exception e)
		{
			handleError(e);
		}

	}

	private void drawNameEntry(Graphics graphics)
	{
		errorStage = 20;
		try
		{
			// Repaints only after a cursor move or when phase 21 requests a full repaint.
			if (lastCursorCol != cursorCol || lastCursorRow != cursorRow
					|| phase == 21)
			{
				phase = 22;

				graphics.setClip(boxX, boxY, boxWidth, boxHeight);

				graphics.setColor(0xFFFFFF);
				for (int i = 0; i < letterGrid.length; i++)
				{
					for (int j = 0; j < letterGrid[0].length; j++)
					{
						drawLabel(String.valueOf(letterGrid[i][j]), boxX + (j * 12) + gridX,
								boxY + (i * 12) + gridY, Graphics.TOP | Graphics.LEFT, graphics);
					}
				}

				// Draw end and delete buttons
				drawLabel(nameEditButtons[0], boxX + deleteX, boxY + buttonsY,
						Graphics.TOP | Graphics.LEFT, graphics);
				drawLabel(nameEditButtons[1], boxX + endX, boxY + buttonsY,
						Graphics.TOP | Graphics.LEFT, graphics);

				// Draw player's name
				drawLabel("RANK #" + findRank(score) + ": " + playerName, boxX + gridX,
						boxY + 5, Graphics.TOP | Graphics.LEFT, graphics);

				// Highlight the currently-selected letter or button

				if (cursorRow == -1 && cursorCol == 0)
				{
					// Delete button selected
					graphics.setColor(0);
					graphics.fillRect(boxX + deleteX, boxY + buttonsY,
							font.getTextWidth(nameEditButtons[0]), 10);
					graphics.setColor(0xFFFFFF);
					drawLabel(nameEditButtons[0], boxX + deleteX, boxY + buttonsY,
							Graphics.TOP | Graphics.LEFT, graphics);
				}
				else if (cursorRow == -1 && cursorCol == 1)
				{
					// End button selected
					graphics.setColor(0);
					graphics.fillRect(boxX + endX, boxY + buttonsY,
							font.getTextWidth(nameEditButtons[1]), 10);
					graphics.setColor(0xFFFFFF);
					drawLabel(nameEditButtons[1], boxX + endX, boxY + buttonsY,
							Graphics.TOP | Graphics.LEFT, graphics);
				}
				else
				{
					// Character selected
					graphics.setColor(0);
					graphics.fillRect(boxX + (cursorCol * 12) + gridX - 2,
							boxY + (cursorRow * 12) + gridY - 1, 9 + 1, 9 + 1);
					graphics.setColor(0xFFFFFF);
					drawLabel(String.valueOf(letterGrid[cursorRow][cursorCol]),
							boxX + (cursorCol * 12) + gridX, boxY + (cursorRow * 12)
									+ gridY, Graphics.TOP | Graphics.LEFT, graphics);
				}

				lastCursorCol = cursorCol;
				lastCursorRow = cursorRow;
			}
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Called automatically when the canvas should be painted. The canvas should only be
	 * repainted to reflect a change in state.
	 * 
	 * @param graphics Graphics context to draw with.
	 */
	public void paint(Graphics graphics)
	{
		errorStage = 21;

		try
		{

			// ---- HANDLE GAME MODE AND DRAW BACKGROUND ONLY ----
			if (gameThread != null && mode == MODE_PLAYING)
			{
				// The frame is drawn once per level; startSelectedLevel clears the flag.
				if (!backgroundDrawn)
				{
					Image backgroundTop = loadImage(1);
					Image sideColumn = loadImage(2);
					graphics.drawImage(backgroundTop, 0, 0, Graphics.TOP
							| Graphics.LEFT);

					graphics.drawImage(sideColumn, 0, backgroundTop
							.getHeight(), Graphics.TOP | Graphics.LEFT);

					// Draw the same image flipped on the right side
					Image flippedSideColumn =
							flipImage(sideColumn);
					// Mirrors the left column at x = 162.
					graphics.drawImage(flippedSideColumn, 162, backgroundTop
							.getHeight(), Graphics.TOP | Graphics.LEFT);

					backgroundDrawn = true;

					// Release images
					backgroundTop = null;
					sideColumn = null;
					System.gc();
				}

				if (hudDirty)
				{
					drawHud(graphics);
				}

				if (this.board != null)
				{
					board.draw(graphics);
				}

				// Phases 0-14 show the level name, 15-29 the boxes to place, and 30 the unlock
				// notice once. After that the phase stops advancing.
				if (phase >= 0 && phase < 15)
				{
					if (!partyMode)
					{
						// levelStarted makes the start sound play once per level, although the
						// message is shown on 15 frames.
						if (!levelStarted)
						{
							playSound(2);
							levelStarted = true;
						}

						String levelName = "level " + currentLevel + " go!";

						board.showMessage(levelName, levelLoader.getMapName());
					}
					else
					{
						board.showMessage("", "...PARTY TIME!");
					}
					phase++;
				}
				else if (phase >= 15 && phase < 30)
				{
					if (!partyMode)
					{
						int boxesLeft = board.getBoxesToPlace();

						board.showMessage("", "boxes to place: " + boxesLeft);
					}
					phase++;
				}
				else if (phase >= 30 && phase < 65 && levelAddedNotice)
				{
					// Shown once, because the flag is cleared.
					board.showMessage("level added to the", "selection menu:)");
					levelAddedNotice = false;
					phase++;
				}

				if (partyMode)
				{
					graphics.setColor(0xFFFFFF);

					int x = 10;
					int y = 10;


					// Draw the visible text

					DirectUtils.getDirectGraphics(graphics).fillPolygon(new int[]
					{ x, x + 128, x + 128, x }, 0, new int[]
					{ y, y, y + 40, y + 40 }, 0, 4, 0xAA39506B);

					// Draw contour
					graphics.setColor(0x1B2838);
					graphics.drawRect(x, y, 128, 40);

					// Five rows of 12 pixels fill the 40-pixel panel. Negative scrollLine values
					// are blank rows, so the text scrolls in from below.
					for (int i = 0; i < 5 && scrollLine + i <= storyLineCount - 1; i++)
					{
						int lineY = (-1 * scrollOffset) + y;

						if (scrollLine + i >= 0)
						{
							String lineStr = storyLines[scrollLine + i];

							// Do not draw empty vertical spacers
							if (!lineStr.equals(""))
							{
								font
										.drawCenteredClipped(lineY, lineStr, this
												.getWidth(), -1 * (boardX / 2),
												graphics, 0, 10 + 1,
												this.getWidth() - boardX - 1, 40 - 1);
							}
						}

						y += 12;
					}

					// Scrolls one pixel per frame. After 12 pixels the next line becomes the top
					// row.
					scrollOffset++;

					if (scrollOffset == 12)
					{
						scrollOffset = 0;
						scrollLine++;
					}

					// The story ends once the window has scrolled two lines past the last story
					// line.
					if (scrollLine > storyLineCount + 1)
					{
						partyMode = false;
						mode = MODE_LEVEL_RESULT;

						// Jumps straight to the step that calls startLevel. Because lives is 0,
						// that call ends the game instead of loading a level.
						phase = 30 + timeBonus;

						lives = 0;

						scrollLine = -10;
						scrollOffset = 0;

					}

				}
			}
			else if (mode == MODE_SPLASH)
			{
				drawTitle(graphics);

				playSound(1);

			}
			else if (mode == MODE_LOADING)
			{

				drawLabel("loading data", 3, 150, Graphics.TOP | Graphics.LEFT, graphics);
				drawLabel("please stand by", 3, 160, Graphics.TOP | Graphics.LEFT, graphics);


			}
			else if (mode == MODE_MENU)
			{

				drawMenu(graphics);

			}
			else if (mode == MODE_LEVEL_RESULT)
			{

				// Count the remaining time into the score, then load the next level
				if (phase >= 0 && phase < 10)
				{
					// This always equals timeLeft. It is fixed during phases 0-9, and every later
					// window is offset by timeBonus. That keeps the windows in place while
					// timeLeft counts down.
					timeBonus = startTime - (startTime - timeLeft);
					board.showMessage("level completed", "time bonus: " + timeBonus);

				}
				else if (phase >= 10 && phase < 10 + timeBonus)
				{
					int addedSteps = 1;

					// Counting speeds up while much is left: 10 seconds per frame when more than
					// 50 remain, 2 when more than 10 remain, otherwise 1. The step never exceeds
					// what remains, so counting ends exactly at phase 10 + timeBonus. For example,
					// 55 left counts 10, then steps of 2 down to 9, then 1 at a time.
					if (10 + timeBonus - phase > 50)
					{
						addedSteps = 10;
						// Together with the phase++ below, this advances the phase by as many
						// steps as seconds were counted.
						phase += (addedSteps - 1);
					}
					else if (10 + timeBonus - phase > 10)
					{
						addedSteps = 2;
						phase++;
					}

					for (int i = 0; i < addedSteps; i++)
					{
						bonusCounting = true;

						board.showMessage("level completed", bonusStep + " x 50 = "
								+ (bonusStep * 50));

						bonusStep++;
						score += 50;
						timeLeft--;

						hudDirty = true;
					}
				}
				else if (phase >= 20 + timeBonus && phase < 29 + timeBonus)
				{
					bonusStep = 1;
					board.showMessage("", "");
				}
				else if (phase >= 29 + timeBonus && phase < 30 + timeBonus)
				{

					// The loading note is skipped only when the game is about to end.
					if (currentLevel + 1 <= lastLevel && lives > 0
							|| currentLevel + 1 > lastLevel)
					{
						board.showMessage("loading...", "please stand by");
					}
				}
				else if (phase == 30 + timeBonus)
				{
					currentLevel = currentLevel + 1;

					bonusCounting = false;

					// Continue to next level (or end the game if out of lives)
					startLevel(currentLevel);
					phase++;

					return;

				}
				else if (phase == 31 + timeBonus)
				{
					phase = 0;

					levelStarted = false;
					mode = MODE_PLAYING;

					board.start();
					return;
				}

				phase++;

				// Redraw heads up display (score and time left)
				if (hudDirty)
				{
					drawHud(graphics);
				}

				if (this.board != null)
				{
					board.draw(graphics);
				}
			}
			else if (mode == MODE_GAME_OVER)
			{
				drawGameOver(graphics);
			}
			else if (mode == MODE_HIGHSCORES)
			{
				drawHighscores(graphics);
			}
			else if (mode == MODE_HELP)
			{
				drawHelp(graphics);
			}
			else if (mode == MODE_WAIT)
			{
				// Keeps the loop repainting so the wait is actually counted down.
				startGameLoop();

				// With waitFrames at 1, one stand-by frame is painted before the slow action runs
				// on the next frame.
				if (waitFrames > 0)
				{
					waitFrames--;
					drawStandBy(graphics);
				}
				else
				{
					waitFrames = 1;

					if (pendingAction == 1)
					{
						startSelectedLevel(pendingLevel);
					}
					else if (pendingAction == 2)
					{
						// Rank is checked again because insertHighscore indexes by rank - 1, which
						// fails for -1.
						if (findRank(score) != -1)
						{
							insertHighscore(playerName, score);
							saveHighscores();
						}

						resetMenu();
						phase = 0;
						mode = MODE_MENU;
						score = 0;
					}
					else if (pendingAction == 3)
					{
						redraw = true;
						mode = MODE_HELP;
						helpLineTotal = helpLineCount;
					}
				}
			}

			if (hasError)
			{
				messageBox.draw(graphics);
			}
		}
		catch (Exception e)
		{
			handleError(e);
		}

	}

	/**
	 * Reloads the level data for all the levels.
	 */
	public void reloadLevels()
	{
		try
		{
			levelLoader.setNodeTable(allTypeIds);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Runs game thread. Counts down the level time and repaints the display every 50
	 * milliseconds.
	 */
	public void run()
	{

		do
		{
			if (ready)
			{
				// Time does not run during the result count or the party ending.
				if (mode != MODE_LEVEL_RESULT && !partyMode)
				{
					tickTimer();
				}

				repaint();
			}


			try
			{
				// One frame every 50 ms; tickTimer relies on this period.
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
			}
		}
		while (gameThread != null);
	}

	public void reset()
	{
		try
		{
			errorStage = 22;

			if (lives > 0)
			{
				setLives(--lives);
			}

			board.reset();

			timeLeft = board.getTimeLimit();

			// Closes the overview so that play resumes in the normal view.
			if (board.isOverviewShown())
			{
				board.toggleOverview();
			}


			mode = MODE_LEVEL_RESULT;

			for (int i = 0; i < inventorySize; i++)
				inventory[i] = null;

			hudDirty = true;

			// Reload the current level, or end the game when no lives are left
			if (lives > 0)
			{
				// Jumps to the result step that only switches back to play, so the reset board of
				// the same level is played again. This number has to match the phase windows in
				// paint().
				phase = 31 + timeBonus;
			}
			else
			{
				currentLevel = defaultLevel;
				// Jumps to the result step that advances and calls startLevel. With no lives left,
				// that call ends the game and restores lives and currentLevel.
				phase = 30 + timeBonus;
			}

		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Handles a collected item: adds it to the inventory if it can be carried and
	 * applies its score, time or life bonus.
	 * 
	 * @param item the collected item
	 */
	public void collectItem(LoopAnimation item)
	{
		errorStage = 23;

		try
		{
			ActorSprite source = (ActorSprite)item.getSource();
			int layer = source.getLayer();
			int group = source.getGroup();

			boolean soundPlayed = false;

			// Add carried items (like keys) to the inventory
			if (source.isJumpable())
			{
				addItem(item);

				playSound(7);

				soundPlayed = true;
			}

			// Apply the bonus: 0 = points, 1 = seconds, 2 = lives
			if (layer == 0)
			{
				score += group;

				if (!soundPlayed) playSound(5);

			}
			else if (layer == 1)
			{
				timeLeft += group;

				board.showMessage("BONUS TIME!", group + " seconds");

				if (!soundPlayed) playSound(6);
			}
			else if (layer == 2)
			{
				lives += group;

				board.showMessage("BONUS LIFE", ":))");
				if (!soundPlayed) playSound(6);
			}

			// Show HUD update when appropriate items are picked up
			hudDirty = true;
		}
		catch (Exception e)
		{
			handleError(e);
		}

	}

	/**
	 * Switches to the level result screen and clears the inventory after a level has
	 * been completed.
	 */
	public void refresh()
	{
		try
		{
			errorStage = 24;

			mode = MODE_LEVEL_RESULT;

			for (int i = 0; i < inventorySize; i++)
				inventory[i] = null;

			// Phase 0 starts the level result sequence in paint().
			phase = 0;
			board.reset();

			System.gc();

		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Sets the game mode and resets the phase counter.
	 * 
	 * @param mode game mode of the callback
	 */
	public void setMode(int mode)
	{
		errorStage = 25;

		phase = 0;
		this.mode = mode;
	}

	/**
	 * Starts the main game loop thread if it is not running yet.
	 */
	public void startGameLoop()
	{
		errorStage = 26;

		try
		{
			if (gameThread == null)
			{
				gameThread = new Thread(this);
				gameThread.start();
			}
			ready = true;
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}


	/**
	 * Dispatches a key press to the handler of the current mode.
	 * 
	 * @param keyCode value for key received.
	 */
	protected void keyPressed(int keyCode)
	{
		errorStage = 27;

		try
		{
			int gameAction = this.getGameAction(keyCode);

			// After an error, FIRE quits; other handling still runs.
			if (gameAction == Canvas.FIRE && hasError)
			{
				quitGame();
			}

			if (mode == MODE_PLAYING)
			{
				if (!partyMode)
				{
					handleGameKey(gameAction);
				}

			}
			else if (mode == MODE_MENU)
			{
				handleMenuKey(gameAction);
			}
			else if (mode == MODE_GAME_OVER)
			{
				handleNameKey(gameAction);
			}
			else if (mode == MODE_HIGHSCORES || mode == MODE_HELP)
			{
				handleScrollKey(gameAction);
			}
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Stops movement when a direction key is released while playing.
	 * 
	 * @param keyCode value for key released.
	 */
	protected void keyReleased(int keyCode)
	{
		errorStage = 28;

		try
		{
			int gameAction = this.getGameAction(keyCode);

			if (mode == MODE_PLAYING)
			{
				// Releasing any direction stops movement.
				if (gameAction == Canvas.UP
						|| gameAction == Canvas.DOWN
						|| gameAction == Canvas.LEFT
						|| gameAction == Canvas.RIGHT)
				{
					board.releaseKeys();
				}
			}
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	private void quitGame()
	{
		errorStage = 29;

		ready = false;

		try
		{
			// Waits up to one second before destroying the app, with ready already cleared.
			synchronized (this)
			{
				this.wait(1000);
			}
		}
		catch (InterruptedException ie)
		{
			/* Ignore this error */
		}

		// Set thread to null to stop the game loop
		gameThread = null;

		((EgyptQuest)midlet).destroyApp(false);
	}

	/**
	 * Handle key input used while user is selecting between new items in the menu.
	 * 
	 * @param gameAction game action of the key to process for menu select.
	 */
	private void handleMenuKey(int gameAction)
	{
		errorStage = 30;

		try
		{
			if (gameAction == Canvas.UP)
			{
				// Move menu cursor up, wrapping to the last item
				if (menuIndex > 0)
				{
					menuIndex--;
				}
				else
				{
					menuIndex = currentItems.length - 1;
				}
			}
			else if (gameAction == Canvas.DOWN)
			{
				if (menuIndex < currentItems.length - 1)
				{
					menuIndex++;
				}
				else
				{
					menuIndex = 0;
				}
			}
			else if (gameAction == Canvas.LEFT)
			{
				if (currentItems.equals(optionsItems))
				{
					if (menuIndex == 0)
					{
						// Sound setting selected
						if (soundSetting > 0)
						{
							soundSetting--;
						}
						else
						{
							soundSetting = soundOptions.length - 1;
						}
					}
					else if (menuIndex == 1)
					{
						// Control setting selected
						if (controlSetting > 0)
						{
							controlSetting--;
						}
						else
						{
							controlSetting = controlOptions.length - 1;
						}
					}
				}
				else if (currentItems.equals(levelItems) && menuIndex == 0)
				{
					if (levelIndex > 0)
					{
						levelIndex--;
					}
					else
					{
						levelIndex = levelNames.length - 1;
					}
				}
			}
			else if (gameAction == Canvas.RIGHT)
			{
				if (currentItems.equals(optionsItems))
				{
					if (menuIndex == 0)
					{
						// Sound setting selected
						if (soundSetting < soundOptions.length - 1)
						{
							soundSetting++;
						}
						else
						{
							soundSetting = 0;
						}
					}
					else if (menuIndex == 1)
					{
						// Control setting selected
						if (controlSetting < controlOptions.length - 1)
						{
							controlSetting++;
						}
						else
						{
							controlSetting = 0;
						}
					}
				}
				else if (currentItems.equals(levelItems) && menuIndex == 0)
				{
					if (levelIndex < levelNames.length - 1)
					{
						levelIndex++;
					}
					else
					{
						levelIndex = 0;
					}
				}
			}
			else if (gameAction == Canvas.FIRE)
			{
				// Phase 0 makes drawMenu repaint the title.
				this.phase = 0;

				if (currentItems.equals(mainMenuItems))
				{
					// --- HANDLE MAIN MENU ---

					// Play game selected
					if (menuIndex == 0)
					{
						menuIndex = 0;
						redraw = true;
						currentItems = newGameItems;
					}
					// Options selected
					else if (menuIndex == 1)
					{
						trace += "O";

						menuIndex = 0;
						redraw = true;
						currentItems = optionsItems;
					}
					// Help selected
					else if (menuIndex == 2)
					{
						trace += "H";

						pendingAction = 3;
						mode = MODE_WAIT;

					}
					else if (menuIndex == 3)
					{
						trace += "S";

						redraw = true;
						mode = MODE_HIGHSCORES;
						helpLineTotal = 10;

					}
					else if (menuIndex == 4)
					{
						quitGame();
					}
				}
				else if (currentItems.equals(newGameItems))
				{
					// --- NEW GAME MENU SELECTED ---

					if (menuIndex == 3)
					{
						resetMenu();
					}
					else if (menuIndex == 0)
					{
						pendingLevel = defaultLevel;

						pendingAction = 1;
						mode = MODE_WAIT;
					}
					else if (menuIndex == 1)
					{
						/*
						 * Retrieve the last unlocked level in the string
						 */
						int fieldCount = countFields(unlockedLevels);

						if (fieldCount > 0)
						{
							// Levels are appended as they unlock, so the last field is the most
							// recent one. The trailing '|' makes fieldCount - 1 the last index.
							pendingLevel = Integer.parseInt(getField(unlockedLevels, fieldCount - 1));
						}
						else
						{
							pendingLevel = defaultLevel;
						}

						pendingAction = 1;
						mode = MODE_WAIT;
					}
					else if (menuIndex == 2)
					{
						/*
						 * Puts the available levels inside the options item
						 */
						int fieldCount = countFields(unlockedLevels);

						levelNames = new String[fieldCount];

						for (int i = 0; i < fieldCount; i++)
						{
							levelNames[i] = getField(unlockedLevels, i);
						}

						menuIndex = 0;
						redraw = true;

						currentItems = levelItems;
					}
				}
				else if (currentItems.equals(optionsItems))
				{
					if (menuIndex == 2)
					{
						resetMenu();

						String[] options = new String[2];
						options[0] = String.valueOf(soundSetting);
						options[1] = String.valueOf(controlSetting);
						// The order of the values must match how the constructor reads "options2":
						// sound first, then control.
						saveRecords("options2", options);
					}
				}
				else if (currentItems.equals(levelItems))
				{
					if (menuIndex == 1)
					{
						resetMenu();
					}
					else if (menuIndex == 0)
					{
						pendingLevel =
								Integer.parseInt(levelNames[this.levelIndex]);
						pendingAction = 1;
						mode = MODE_WAIT;
					}
				}
				else if (currentItems.equals(pauseItems))
				{

					showingMenuOverlay = false;

					// While in game, user selected new button command from pause menu
					if (menuIndex == 0)
					{
						trace += "C";

						// Continue selected
						currentItems = mainMenuItems;
						mode = MODE_PLAYING;

						ready = true;
					}
					else if (menuIndex == 1)
					{
						trace += "R";

						// Retry selected
						board.restart();
						// reset() takes a life and returns through the level result phases to
						// play.
						reset();

						ready = true;

					}
					else if (menuIndex == 2)
					{
						trace += "M";

						endGame();

						resetMenu();

						score = 0;

						currentLevel = defaultLevel;

						setLives(3);

						phase = 0;
						mode = MODE_MENU;

					}
				}
			}

			// The pause overlay handles its own repainting.
			if (!currentItems.equals(pauseItems))
			{
				redraw = true;
			}

			this.repaint();
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	private void startSelectedLevel(int levelNum)
	{
		errorStage = 31;

		try
		{
			// Forces the playing frame to be drawn again for the new level.
			backgroundDrawn = false;
			startLevel(levelNum);
			board.start();
			mode = MODE_PLAYING;
			currentLevel = levelNum;
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	private void resetMenu()
	{
		try
		{
			errorStage = 32;

			menuIndex = 0;
			scrollIndex = initialFrame;
			currentTile = NO_TILE;

			redraw = true;
			currentItems = mainMenuItems;
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}


	private void handleNameKey(int gameAction)
	{
		errorStage = 33;

		try
		{
			if (gameAction == Canvas.UP)
			{
				if (cursorRow == -1)
				{
					cursorRow = letterGrid.length - 1;
					cursorCol = savedCursorCol;
				}
				else if (cursorRow > 0)
				{
					cursorRow--;
				}
				else if (cursorRow == 0)
				{
					cursorRow--;
					savedCursorCol = cursorCol;

					// Leaving the grid selects delete from the left half of a row (columns 0-3)
					// and end from the right half. savedCursorCol restores the column on return.
					if (cursorCol >= letterGrid[0].length / 2)
					{
						cursorCol = 1;
					}
					else
					{
						cursorCol = 0;
					}
				}

				redraw = true;
				this.repaint();
			}
			else if (gameAction == Canvas.DOWN)
			{
				if (cursorRow < letterGrid.length - 1 && cursorRow >= 0)
				{
					cursorRow++;
				}
				else if (cursorRow == letterGrid.length - 1)
				{
					cursorRow = -1;
					savedCursorCol = cursorCol;

					if (cursorCol >= letterGrid[0].length / 2)
					{
						cursorCol = 1;
					}
					else
					{
						cursorCol = 0;
					}
				}
				else if (cursorRow == -1)
				{
					cursorRow = 0;
					cursorCol = savedCursorCol;
				}

				redraw = true;
				this.repaint();
			}
			else if (gameAction == Canvas.LEFT)
			{

				// Left and right walk through the letters and both buttons as one wrapping
				// sequence.
				if (cursorRow == -1)
				{
					if (cursorCol == 1)
					{
						cursorCol = 0;
					}
					else
					{
						// Go back to last letter
						cursorCol = letterGrid[0].length - 1;
						cursorRow = letterGrid.length - 1;
					}
				}
				else
				{
					if (cursorCol > 0)
					{
						cursorCol--;
					}
					else if (cursorRow > 0)
					{
						cursorRow--;
						cursorCol = letterGrid[0].length - 1;
					}
					else
					{
						cursorCol = 1;
						cursorRow = -1;
					}
				}

				redraw = true;
				this.repaint();
			}
			else if (gameAction == Canvas.RIGHT)
			{
				if (cursorRow == -1)
				{
					if (cursorCol == 0)
					{
						cursorCol = 1;
					}
					else
					{
						cursorCol = 0;
						cursorRow = 0;
					}
				}
				else
				{
					if (cursorCol < letterGrid[0].length - 1)
					{
						cursorCol++;
					}
					else if (cursorRow < letterGrid.length - 1)
					{
						cursorRow++;
						cursorCol = 0;
					}
					else
					{
						cursorCol = 0;
						cursorRow = -1;
					}
				}

				redraw = true;
				this.repaint();
			}
			else if (gameAction == Canvas.FIRE)
			{
				nameCursorDirty = true;

				if (cursorRow == -1)
				{
					if (cursorCol == 0)
					{
						// Delete button
						if (playerName.length() > 0)
						{
							playerName =
									playerName.substring(0, playerName.length() - 1);
						}

					}
					else if (cursorCol == 1)
					{
						// "End" button
						pendingAction = 2;
						mode = MODE_WAIT;

					}
				}
				else
				{
					// Names are at most 7 characters.
					if (playerName.length() < 7)
					{
						playerName +=
								String.valueOf(letterGrid[cursorRow][cursorCol]);
					}
				}

				redraw = true;
				this.repaint();
			}
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	private void insertHighscore(String playerName, int score)
	{
		try
		{
			errorStage = 34;

			int rank = findRank(score);

			// Shift lower scores down

			for (int i = highscores.length - 2; i > rank - 2; i--)
			{
				highscores[i + 1] = highscores[i];
			}

			String line = playerName + "|" + score;
			highscores[rank - 1] = line;
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}


	/**
	 * Handles key input while a level is being played and delegates it to the level.
	 * 
	 * @param gameAction value for key received.
	 */
	private void handleGameKey(int gameAction)
	{
		errorStage = 35;

		try
		{
			// While the overview is shown, movement, action and the pause key are ignored; GAME_B
			// still closes it.
			if (board.isOverviewShown())
			{
				if (gameAction == Canvas.UP || gameAction == Canvas.DOWN
						|| gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT
						|| gameAction == Canvas.FIRE || gameAction == Canvas.GAME_C)
				{
					return;
				}
			}

			if (gameAction == Canvas.UP)
			{
				board.setUpPressed(true);
			}
			else if (gameAction == Canvas.DOWN)
			{
				board.setDownPressed(true);
			}
			else if (gameAction == Canvas.LEFT)
			{
				board.setLeftPressed(true);
			}
			else if (gameAction == Canvas.RIGHT)
			{
				board.setRightPressed(true);
			}
			else if (gameAction == Canvas.FIRE)
			{
				board.performAction();
			}
			else if (gameAction == Canvas.GAME_C)
			{
				redraw = true;
				showingMenuOverlay = true;
				menuIndex = 0;
				currentItems = pauseItems;
				// Stops the timer. Key handlers still repaint the pause menu.
				ready = false;
				mode = MODE_MENU;

			}
			else if (gameAction == Canvas.GAME_D)
			{
				board.performAction();
			}
			else if (gameAction == Canvas.GAME_B)
			{
				board.toggleOverview();
			}

			this.repaint();

		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	private void handleScrollKey(int gameAction)
	{
		errorStage = 36;

		try
		{
			if (gameAction == Canvas.UP)
			{
				// Scroll up one line

				if (scrollIndex > 0)
				{
					scrollIndex--;

					scrollChanged = true;
					scrollDown = false;
				}
			}
			else if (gameAction == Canvas.DOWN)
			{
				// Scroll down one line

				if (scrollIndex + 4 < helpLineTotal)
				{
					scrollIndex++;
					scrollChanged = true;
					scrollDown = true;
				}
			}
			else if (gameAction == Canvas.FIRE)
			{
				resetMenu();
				phase = 0;
				mode = MODE_MENU;
			}

			this.repaint();

		}
		catch (Exception e)
		{
			handleError(e);
		}
	}


	/**
	 * Releases the level and the images held for drawing the HUD.
	 */
	public void releaseBoard()
	{
		errorStage = 37;

		if (board != null)
		{
			board.release();
		}
		board = null;
		inventory = null;
		backgroundImage = null;
	}

	/**
	 * Sets the gain of the current sound for the selected sound setting.
	 */
	private void setVolume(int volume1, int volume2, int volume3)
	{
		if (sound != null)
		{
			// Settings 0-2 choose the gain. Setting 3 (off) also sets a gain, but nothing is
			// played.
			if (soundSetting == 0)
			{
				sound.setGain(volume1);
			}
			else if (soundSetting == 1)
			{
				sound.setGain(volume2);
			}
			else
			{
				sound.setGain(volume3);
			}
		}
	}

	/**
	 * Plays the specified sound effect unless sound is switched off.
	 * 
	 * @param soundToPlay the sound to play.
	 */
	public void playSound(int soundToPlay)
	{
		errorStage = 38;

		try
		{
			if (soundToPlay == 1)
			{
				byte tinyBell[] =
				{ 2, 74, 58, 64, 4, 0, -83, 28, 70, 5, 32, 98, 5, 32, 70, 5, 32, 98, 5,
						32, 70, 5, 32, 102, 5, 32, 70, 5, 32, 102, 5, 32, -125, 112, 73,
						56, 22, -127, 56, 32, -36, 18, 78, 5, -96, 78, 4, 96, 82, 6, 32,
						82, 4, 96, 82, 6, 32, 82, 8, 51, 3, -112, 73, 72, 32, -28, 12,
						-64, -28, 18, 82, 8, 57, 3, 48, 57, 4, -107, -126, 14, 64, -52,
						14, 65, 37, 96, -125, -112, 47, 3, 112, 73, 40, 32, -36, 11,
						-64, -36, 18, 74, 8, 55, 3, 48, 57, 4, -108, -126, 14, 64, -52,
						14, 65, 37, 32, -125, -112, 0 };

				sound = new Sound(tinyBell, Sound.FORMAT_TONE);

				setVolume(40, 70, 100);
			}
			else if (soundToPlay == 2)
			{

				byte levelStartBell[] =
				{ 2, 74, 58, 64, 4, 0, 29, 0, 86, -123, 104, -126, -76, 45, 68, -106,
						-94, 11, 80, -99, 18, 78, -124, -24, 0 };

				sound = new Sound(levelStartBell, Sound.FORMAT_TONE);

				setVolume(40, 70, 100);

			}
			else if (soundToPlay == 3)
			{

				byte levelEndBell[] =
				{ 2, 74, 58, 64, 4, 0, 23, 0, 98, -123, -24, 90, -123, 104, 82, -124,
						-24, 74, -124, 104, -125, -108, 0 };


				sound = new Sound(levelEndBell, Sound.FORMAT_TONE);

				setVolume(40, 70, 100);
			}
			else if (soundToPlay == 4)
			{
				byte[] celebrateSound =
				{ 2, 74, 58, 64, 4, 0, 93, 36, -126, -116, 40, -62, -16, 47, 2, -116,
						40, -62, -116, 47, 2, -16, 40, -62, -116, 40, -62, -16, 47, 2,
						-116, 40, -62, -116, 47, 2, -16, 73, 70, 32, -117, 8, -80, -68,
						11, -64, -117, 8, -80, -117, 11, -64, -68, 8, -80, -117, 8, -80,
						-68, 11, -64, -117, 8, -79, 36, 88, -125, 108, 73, 22, 0, 0 };

				sound = new Sound(celebrateSound, Sound.FORMAT_TONE);

				setVolume(45, 105, 150);

				celebrateSound = null;

			}
			else if (soundToPlay == 5)
			{
				byte gotPointsBell[] =
				{ 2, 74, 58, 64, 4, 0, 9, 0, 90, -120, 39, 64, 0 };

				sound = new Sound(gotPointsBell, Sound.FORMAT_TONE);

				setVolume(45, 105, 150);
			}
			else if (soundToPlay == 6)
			{

				byte gotBonusBell[] =
				{ 2, 74, 58, 64, 4, 0, 15, 0, -126, 52, 39, 66, -108, 73, 74, 0, 0 };

				sound = new Sound(gotBonusBell, Sound.FORMAT_TONE);

				setVolume(45, 105, 150);

				gotBonusBell = null;
			}
			else if (soundToPlay == 7)
			{
				byte gotItemBell[] =
				{ 2, 74, 58, 64, 4, 0, 9, 0, 70, -88, 51, 80, 0 };

				sound = new Sound(gotItemBell, Sound.FORMAT_TONE);

				setVolume(45, 105, 150);

				gotItemBell = null;
			}


			if ((sound != null) && (soundSetting != 3))
			{
				if (soundToPlay == 4)
				{
					// The celebration tune repeats 10 times; all other sounds play once.
					sound.play(10);
				}
				else
				{
					sound.play(1);
				}
			}
		}
		catch (Exception e)
		{
			handleError(e);
		}

	}

	/**
	 * Plays the level end sound.
	 */
	public void clear()
	{
		errorStage = 39;
		playSound(3);
	}

	/**
	 * Returns whether the given item is in the inventory.
	 * 
	 * @param item item to look for.
	 */
	public boolean contains(LoopAnimation item)
	{
		errorStage = 40;
		for (int i = 0; i < inventorySize; i++)
		{
			if (inventory[i] != null && inventory[i].equals(item))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Removes an item from the inventory.
	 */
	public void removeItem(LoopAnimation item)
	{
		errorStage = 41;

		try
		{
			for (int i = 0; i < inventorySize; i++)
			{
				// Clears every slot that holds the item.
				if (inventory[i] != null && inventory[i].equals(item))
				{
					inventory[i] = null;
				}
			}

			hudDirty = true;
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Adds the specified item to the first free inventory slot, if any.
	 * 
	 * @param spriteToAdd the loop animation to add to a spot in the inventory index
	 */
	public void addItem(LoopAnimation spriteToAdd)
	{

		errorStage = 42;
		try
		{
			// When all slots are full, the item is not stored.
			for (int i = 0; i < inventorySize; i++)
			{
				if (inventory[i] == null)
				{
					inventory[i] = spriteToAdd;
					break;
				}
			}

			hudDirty = true;
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Draws the game heads up display with score and time remaining.
	 * 
	 * @param graphics graphics object to draw with.
	 */
	public void drawHud(Graphics graphics)
	{
		errorStage = 43;

		try
		{
			graphics.setClip(0, 0, this.getWidth(), this.getHeight());

			// Set color to some HUD foreground gray
			graphics.setColor(0xEEEEEE);

			graphics.drawImage(backgroundImage, 0, hudY, Graphics.TOP
					| Graphics.LEFT);

			// Warnings are suppressed while the bonus count runs timeLeft down. Each warning shows
			// when the HUD is redrawn at that value.
			if (!bonusCounting)
			{
				if (mode == MODE_PLAYING || mode == MODE_LEVEL_RESULT)
				{
					if (timeLeft == 10)
					{
						board.showMessage("hurry!", "10 seconds left...");
					}

					if (timeLeft == 5)
					{
						board.showMessage("", "oh oh!");
					}


					if (timeLeft == 0)
					{
						board.showMessage("TIME UP!", ":(");
						// At zero, the level is told that time is up.
						board.timeUp();
					}

					if (timeLeft <= 10)
					{
						graphics.setColor(0xFF0000);
					}
				}
			}


			drawLabel("" + (timeLeft), 14, hudY + 10, Graphics.TOP | Graphics.LEFT, graphics);
			graphics.setColor(0xEEEEEE);

			drawLabel("" + lives, 47, hudY + 10, Graphics.TOP | Graphics.LEFT, graphics);

			// Pad the score with leading zeros to 6 digits
			int leadingCount = String.valueOf(score).length();
			String leadingZeros = "";
			for (int i = leadingCount; i < 6; i++)
			{
				leadingZeros += "0";
			}

			drawLabel("" + leadingZeros + score, 69, hudY + 10, Graphics.TOP | Graphics.LEFT, graphics);

			// Render the inventory slots
			for (int i = 0; i < inventorySize; i++)
			{
				LoopAnimation item = inventory[i];

				if (item != null)
				{
					// Inventory slots are 9 pixels apart starting at x = 120.
					graphics.drawImage(item.getSource().getImage(),
							120 + (i * 9), hudY + 7, Graphics.TOP | Graphics.LEFT);
				}
			}

			// HUD is no longer dirty
			hudDirty = false;
		}
		catch (Exception e)
		{
			handleError(e);
		}

	}

	/**
	 * Counts down the level time by one second every 1000 milliseconds. To be called
	 * once every 50 milliseconds.
	 */
	public void tickTimer()
	{
		errorStage = 44;

		try
		{
			// 20 calls of 50 ms make up one second.
			tickAccumulator += 50;

			if (tickAccumulator >= 1000)
			{
				tickAccumulator = 0;

				// Time stops at 0.
				if (timeLeft > 0)
				{
					timeLeft--;
					hudDirty = true;
				}
			}
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Sets the number of lifes (call drawHud() afterwards if you need to update drawings
	 * immediately!)
	 */
	public void setLives(int lifes)
	{
		errorStage = 45;

		lives = lifes;
		hudDirty = true;
	}


	/**
	 * Called to save all the highscores to players records.
	 */
	public void saveHighscores()
	{
		errorStage = 46;

		try
		{
			RecordStore rs =
					RecordStore.openRecordStore("highscore8", true);
			boolean isNewTable = false;

			int length = highscores.length;

			// Record IDs start at 1. Existing records are overwritten in place; otherwise new ones
			// are added in order.
			if (rs.getNumRecords() <= 0) isNewTable = true;

			// If a prior table exists, overwrite its records
			if (!isNewTable)
			{
				for (int i = 0; i < length; i++)
				{
					rs.setRecord(i + 1, highscores[i].getBytes(), 0, highscores[i]
							.getBytes().length);
				}
			}
			else
			{
				// Otherwise create new highscores
				for (int i = 0; i < length; i++)
				{
					rs.addRecord(highscores[i].getBytes(), 0, highscores[i]
							.getBytes().length);
				}
			}

			rs.closeRecordStore();
		}
		catch (Exception rsre)
		{
			// Saving failed - ignore
		}
	}

	/**
	 * Saves the given strings as the records of the named record store.
	 */
	private void saveRecords(String fileName, String[] options)
	{
		errorStage = 47;

		try
		{
			RecordStore rs = RecordStore.openRecordStore(fileName, true);
			boolean isNewTable = false;

			if (rs.getNumRecords() <= 0) isNewTable = true;

			// If a prior table exists, overwrite its records
			if (!isNewTable)
			{
				for (int i = 1; i <= options.length; i++)
					rs.setRecord(i, options[i - 1].getBytes(), 0,
							options[i - 1].getBytes().length);

			}
			else
			{
				// Otherwise create new records
				for (int i = 1; i <= options.length; i++)
					rs.addRecord(options[i - 1].getBytes(), 0,
							options[i - 1].getBytes().length);

			}

			rs.closeRecordStore();
		}
		catch (Exception rsre)
		{
			// Saving failed - ignore
		}
	}

	/**
	 * Called to load highscores from the player records.
	 */
	public void loadHighscores()
	{
		errorStage = 48;

		try
		{
			RecordStore rs =
					RecordStore.openRecordStore("highscore8", false);

			int length = highscores.length;

			// Entries read before a failure keep their loaded values; the rest keep the defaults.
			for (int i = 1; i < length + 1; i++)
			{
				highscores[i - 1] = new String(rs.getRecord(i));
			}

			rs.closeRecordStore();
		}
		catch (Exception rsre)
		{
			// Store does not exist or failed - keep the default highscores
		}
	}

	/**
	 * Loads the specified number of records.
	 * 
	 * @param fileName the record store to load each record from.
	 * @param amount the number of records to load
	 */
	public String[] loadRecords(String fileName, int amount)
	{
		errorStage = 49;

		// Slots that could not be read stay null.
		String[] values = new String[amount];

		try
		{
			RecordStore rs = RecordStore.openRecordStore(fileName, false);

			for (int i = 0; i < amount; i++)
			{
				values[i] = new String(rs.getRecord(i + 1));
			}

			rs.closeRecordStore();
		}
		catch (Exception rsre)
		{
			// Loading failed - missing values stay null
		}

		return values;
	}

	/**
	 * Loads an image of the specified index from its packed resource file.
	 * 
	 * @param index the integer index to use in the images file directory.
	 */
	public static Image loadImage(int index)
	{
		errorStage = 50;

		Image image = null;

		try
		{

			InputStream is =
					new Object().getClass().getResourceAsStream("/ext" + index + ".dat");
			DataInputStream dis = new DataInputStream(is);
			// The size comes from /extdescr.dat; readFully needs exactly that many bytes.
			byte[] buffer = new byte[imageSizes[index]];
			dis.readFully(buffer);

			image = Image.createImage(buffer, 0, buffer.length);

			dis.close();
			dis = null;
		}
		catch (Exception e)
		{
			// Image not found
		}

		return image;
	}

	/**
	 * Draws a text: anchor TOP | HCENTER centers it in the menu box, TOP | RIGHT
	 * right-aligns it at x, anything else draws it left-aligned at x.
	 */
	public void drawLabel(String labelText, int x, int y, int anchor,
			Graphics graphics)
	{
		errorStage = 51;
		try
		{
			if (anchor == (Graphics.TOP | Graphics.HCENTER))
			{
				font.drawCentered(y, labelText, boxWidth, boxX, graphics);
			}
			else if (anchor == (Graphics.TOP | Graphics.RIGHT))
			{
				int w = font.getTextWidth(labelText);

				int drawWidth = getWidth();

				// This reduces to x - w, so the text ends at x. For x = 163 and w = 20, drawing
				// starts at 143.
				font.drawText(drawWidth - w - (drawWidth - x), y, labelText,
						graphics);
			}
			else
			{
				font.drawText(x, y, labelText, graphics);
			}
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Returns a horizontally flipped copy of an image by using the direct graphics
	 * utilities.
	 * 
	 * @param src the source image to flip
	 * @return flipped version
	 */
	public static Image flipImage(Image src)
	{
		errorStage = 52;
		// A colour of 0 makes the new image start fully transparent, so transparent pixels survive
		// the flip.
		Image im =
				DirectUtils.createImage(src.getWidth(), src.getHeight(), 0);
		Graphics g = im.getGraphics();
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		dg.drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT,
				DirectGraphics.FLIP_HORIZONTAL);
		dg = null;
		return im;
	}

	private void drawTitle(Graphics graphics)
	{
		errorStage = 53;

		try
		{
			// Loaded lazily; startLevel releases it during play.
			if (titleImage == null) titleImage = loadImage(4);
			graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			font.drawText(140, 199, "v1.22", graphics);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Returns a string of characters representing the exception thrown, which shows the
	 * class type and stage where the exception was encountered.
	 * 
	 * @param e the exception to get the error code for.
	 * @param stage the stage where the exception was encountered.
	 * @param line the line number of the exception.
	 * @param trace the recorded trace of user actions.
	 */
	public String describeError(Throwable e, int stage, int line, String trace)
	{
		String str = "";

		if (e instanceof NullPointerException)
		{
			str += "NP";
		}
		else if (e instanceof ArrayIndexOutOfBoundsException)
		{
			str += "AIOOB";
		}
		else if (e instanceof OutOfMemoryError)
		{
			str += "!OOM!";
		}
		else if (e instanceof VirtualMachineError)
		{
			str += "!VM!";
		}
		else if (e instanceof ClassCastException)
		{
			str += "CC";
		}
		else if (e instanceof IllegalArgumentException)
		{
			str += "IA";
		}
		else if (e instanceof IllegalThreadStateException)
		{
			str += "ITS";
		}
		else if (e instanceof IndexOutOfBoundsException)
		{
			str += "IOOB";
		}
		else if (e instanceof NumberFormatException)
		{
			str += "NF";
		}
		else if (e instanceof NegativeArraySizeException)
		{
			str += "NAS";
		}
		else
		{
			str += e.getMessage();
		}

		str += "xM" + stage;

		// Format: type code, "xM" + stage, "xK" + line, then the action trace, for example
		// "NPxM21xK0L3".
		return str += "xK" + line + trace;
	}
}
