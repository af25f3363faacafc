/*
 * Tests the Car15 game in two ways. Whole-game tests start its main on a daemon thread, send
 * synthetic key and mouse events to the shown window, and judge the result by pixel colours
 * painted into an offscreen image. The other tests build a GameGrid or Car15Screen on a private
 * GameEngine and step its clock by hand. That engine's setNextScreen is overridden to record the
 * handed-on screen in next, so a test can show that screen itself and sample it. JUnit builds a
 * fresh instance, and so fresh fields, for each test.
 */
package org.solneren.iu.car15;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.security.Permission;

import org.junit.Test;
import org.solneren.iu.game.GameEngine;
import org.solneren.iu.game.GameScreen;
import org.solneren.iu.game.GameWindow;

public class Car15Test
{
	/**
	 * RGB values the tests expect at sampled points, compared after pixel masks off the alpha
	 * byte.
	 */
	static final int SPLASH = 0x3050a0, WIN = 0xd0b020, LOSE = 0x702070, WALL = 0x805030, ENTRY = 0x60c0e0, EMPTY = 0;

	GameWindow gw = new GameWindow();
	/**
	 * Volatile because the key-pressing thread in passingTheLastLevelShowsTheWinPicture polls this
	 * field while screen.run() on the test thread sets it.
	 */
	volatile GameScreen next;
	/**
	 * The override keeps the next screen in a field instead of handing it to the engine, so the
	 * test decides when to show it.
	 */
	GameEngine engine = new GameEngine(gw, 600, 600)
	{
		public void setNextScreen(GameScreen gs)
		{
			next = gs;
		}
	};
	{
		// EngineTest shows that tiles.txt is found only once this flag is set, so without it the
		// shipped tile and level files would not load here.
		engine.loadResourcesFromClass = true;
	}

	/**
	 * Repaints the whole component into a new 600 by 600 image on every call, so the colour always
	 * reflects the current state rather than an earlier frame.
	 */
	static int pixel(Component c, int x, int y)
	{
		BufferedImage img = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB);
		c.paint(img.createGraphics());
		return img.getRGB(x, y) & 0xffffff;
	}

	/**
	 * Samples 37 pixels in from a tile's top left corner; the column gives x and the row gives y,
	 * so row 3, column 4 is read at (4 * TileSize + 37, 3 * TileSize + 37).
	 */
	static int tilePixel(Component c, int row, int col)
	{
		return pixel(c, col * GameGrid.TileSize + 37, row * GameGrid.TileSize + 37);
	}

	static void waitFor(Component c, int x, int y, int rgb) throws InterruptedException
	{
		// Polls at most 100 times, 50 ms apart, so the colour has about five seconds to appear.
		for (int n = 0; n < 100 && pixel(c, x, y) != rgb; n++)
			Thread.sleep(50);
		// Hex strings make a failure report both colours readably.
		assertEquals(Integer.toHexString(rgb), Integer.toHexString(pixel(c, x, y)));
	}

	static void press(Component c, int key)
	{
		c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED));
	}

	static void click(Component c, int row, int col)
	{
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
				col * GameGrid.TileSize + 37, row * GameGrid.TileSize + 37, 1, false, MouseEvent.BUTTON1));
	}

	/** Starts Car15 as its main does and returns its showing frame. */
	static Frame startGame() throws InterruptedException
	{
		// main runs on its own thread so that, if it blocks, the test can still go on; the daemon
		// flag stops it from keeping the JVM alive.
		Thread t = new Thread()
		{
			public void run()
			{
				Car15.main(new String[0]);
			}
		};
		t.setDaemon(true);
		t.start();
		// Looks for a showing frame titled "Car15" for up to about five seconds before failing.
		for (int n = 0; n < 100; n++)
		{
			Frame[] frames = Frame.getFrames();
			for (int i = 0; i < frames.length; i++)
				if (frames[i].isShowing() && frames[i].getTitle().equals("Car15"))
					return frames[i];
			Thread.sleep(50);
		}
		throw new AssertionError("no Car15 window");
	}

	/** A grid of a shipped level, put back into its solved layout. */
	GameGrid solved(int level)
	{
		Level[] levels = Level.loadLevels(engine);
		GameGrid grid = new GameGrid(engine, Tile.loadTileSet(engine));
		grid.loadLevel(levels[level]);
		for (int col = 0; col < Level.GRIDSIZE; col++)
			grid.grid[col] = (int[]) levels[level].grid[col].clone();
		grid.emptyRow = levels[level].emptyRow;
		grid.emptyCol = levels[level].emptyCol;
		return grid;
	}

	/** Runs the grid's clock in frames of 25 ms, as Car15Screen does. */
	static long drive(GameGrid grid, long from, long to)
	{
		// The last step runs at the largest multiple of 25 below to, so drive(grid, 0, 1000) calls
		// doMove at 0, 25, … 975. Returning to lets calls chain.
		for (long now = from; now < to; now += 25)
			grid.doMove(now);
		return to;
	}

	Car15Screen screen()
	{
		Car15Screen screen = new Car15Screen();
		screen.initialize(engine);
		engine.setGameScreen(screen);
		return screen;
	}

	@Test
	public void startShowsSplashUntilAKeyAndClosingExits() throws Exception
	{
		Frame f = startGame();
		Component window = f.getComponent(0);
		assertEquals(600, window.getWidth());
		assertEquals(600, window.getHeight());
		waitFor(window, 5, 5, SPLASH);
		press(window, KeyEvent.VK_A);
		waitFor(window, 5, 5, WALL);

		// This manager allows everything but turns System.exit into an exception carrying the
		// status, so the test can see the exit code without the JVM stopping.
		System.setSecurityManager(new SecurityManager()
		{
			public void checkPermission(Permission p)
			{
			}

			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}
		});
		try
		{
			f.getWindowListeners()[0].windowClosing(null);
			fail("closing the window did not exit");
		}
		catch (SecurityException e)
		{
			assertEquals("exit 0", e.getMessage());
		}
		finally
		{
			// The manager is removed before disposing so later tests can exit normally.
			System.setSecurityManager(null);
			f.dispose();
		}
	}

	@Test
	public void arrowKeysAndClicksSlideTilesInTheGame() throws Exception
	{
		Frame f = startGame();
		Component window = f.getComponent(0);
		// A click at tile 0,0 ends the splash picture.
		click(window, 0, 0);
		// the entry tile shows once the "Level 1" message has gone
		waitFor(window, 210, 290, ENTRY);
		// level 1 scrambles rows 3 and 4, columns 3 to 5
		int row = tilePixel(window, 3, 3) == EMPTY || tilePixel(window, 3, 4) == EMPTY || tilePixel(window, 3, 5) == EMPTY ? 3 : 4;
		// The column is the first of 3, 4 and 5 whose tile in that row shows empty.
		int col = tilePixel(window, row, 3) == EMPTY ? 3 : tilePixel(window, row, 4) == EMPTY ? 4 : 5;
		press(window, row == 3 ? KeyEvent.VK_UP : KeyEvent.VK_DOWN);
		// The key moves the empty cell to the other scrambled row in the same column: from row 3
		// it goes to row 4, from row 4 to row 3.
		row = 7 - row;
		waitFor(window, col * GameGrid.TileSize + 37, row * GameGrid.TileSize + 37, EMPTY);
		// Clicks the far end of the row (column 3 becomes 5, otherwise 3), so the tiles in between
		// slide and the empty cell should end at the clicked column.
		col = col == 3 ? 5 : 3;
		click(window, row, col);
		waitFor(window, col * GameGrid.TileSize + 37, row * GameGrid.TileSize + 37, EMPTY);
		f.dispose();
	}

	@Test
	public void slidesStopAtUnmovableTilesAndTheEdgeAndCarryCars()
	{
		GameGrid grid = solved(0);
		grid.shiftTiles(0, 1);
		assertEquals(5, grid.emptyCol);
		// A click past the last column leaves the empty cell where it is.
		grid.mouseClick(8 * GameGrid.TileSize + 10, 4 * GameGrid.TileSize);
		assertEquals(5, grid.emptyCol);
		grid.mouseClick(3 * GameGrid.TileSize, 4 * GameGrid.TileSize);
		assertEquals(3, grid.emptyCol);
		// The tile that was at column 4 has slid right into column 5.
		assertEquals(6, grid.grid[5][4]);
		Car car = grid.cars[0];
		// Putting the car in the empty cell's column makes the vertical shift move the tile under
		// it, and the car's tilerow follows that tile.
		car.tilecol = 3;
		grid.shiftTiles(-1, 0);
		assertEquals(3, grid.emptyRow);
		assertEquals(4, car.tilerow);
	}

	@Test
	public void carsWaitThenSpaceSendsThemAndSpeedsThemUp()
	{
		GameGrid grid = solved(0);
		long now = drive(grid, 0, 1000);
		// The last doMove ran at 975, hence 5000 - 975 ms still to wait.
		assertEquals(5000 - 975, grid.nextCar());
		grid.injectCar();
		assertEquals(-1, grid.nextCar());
		now = drive(grid, now, now + 2000);
		assertFalse(grid.cars[0].exited);
		grid.injectCar();
		// A second injectCar while a car is on the road speeds it up instead of sending another.
		assertEquals(GameGrid.FAST_SPEED, grid.cars[0].speed);
		drive(grid, now, now + 2000);
		assertTrue(grid.isWon());
		assertEquals(4 * 10 + 100 + 900, grid.levelScore);

		// a car sent early takes its entry tile's entry path, not its first path
		grid = solved(0);
		Tile entry = grid.tiles[9];
		// Puts a non-entry path first, so the car must pick the entry path by its kind rather than
		// by position.
		entry.paths = new Tile.Path[] { grid.tiles[1].paths[0], entry.paths[0] };
		grid.injectCar();
		drive(grid, 0, 8000);
		assertTrue(grid.isWon());
	}

	@Test
	public void aCarCrashesOnARoadThatDoesNotJoin()
	{
		GameGrid grid = solved(0);
		// Shifting a row breaks the solved road, so the car's path runs into a piece that does not
		// join.
		grid.shiftTiles(-1, 0);
		grid.injectCar();
		long now = drive(grid, 0, 3500);
		assertTrue(grid.cars[0].isCrashing);
		assertTrue(grid.isGameOver());
		// After two more seconds the crash has finished and the car is dead.
		drive(grid, now, now + 2000);
		assertTrue(grid.cars[0].dead);
		assertFalse(grid.isWon());
	}

	@Test
	public void losingEveryLifeShowsTheLosePicture()
	{
		Car15Screen screen = screen();
		// A zero time limit makes the level fail at once, so run returns after handing on the lose
		// picture.
		screen.levels[0].timeLimit = 0;
		screen.run();
		engine.setGameScreen(next);
		assertEquals(LOSE, pixel(gw, 5, 5));
	}

	@Test
	public void passingTheLastLevelShowsTheWinPicture() throws Exception
	{
		Car15Screen screen = screen();
		screen.levels = new Level[] { screen.levels[0] };
		// Every tile is made unmovable before run starts, so no tile can be slid while the cars
		// drive.
		for (int n = 0; n < screen.tiles.length; n++)
			screen.tiles[n].movable = false;
		Thread space = new Thread()
		{
			public void run()
			{
				// Keeps pressing space every 200 ms until run has handed on a screen, sending cars
				// while run blocks the test thread.
				while (next == null)
				{
					press(gw, KeyEvent.VK_SPACE);
					try
					{
						Thread.sleep(200);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
		};
		space.start();
		screen.run();
		engine.setGameScreen(next);
		assertEquals(WIN, pixel(gw, 5, 5));
	}

	@Test
	public void touristsAreNeededAndScoreOnce()
	{
		GameGrid grid = solved(1);
		assertEquals(1, grid.touristsNeeded());
		grid.injectCar();
		drive(grid, 0, 5500);
		assertEquals(0, grid.touristsNeeded());
		assertEquals(5 * 10 + 70, grid.levelScore);

		grid = solved(1);
		// Tile 0 now fills column 4, row 4; both cars still exit, yet the level ends lost rather
		// than won.
		grid.grid[4][4] = 0;
		grid.injectCar();
		grid.injectCar();
		drive(grid, 0, 8000);
		assertTrue(grid.cars[0].exited && grid.cars[1].exited);
		assertFalse(grid.isWon());
		assertTrue(grid.isGameOver());
	}

	@Test
	public void levelsAndTilesAreReadFromTheShippedFiles()
	{
		Tile[] tiles = Tile.loadTileSet(engine);
		assertEquals(12, tiles.length);
		assertEquals(0, tiles[GameGrid.EMPTY_TILE].paths.length);
		assertFalse(tiles[8].movable);
		assertTrue(tiles[11].tourist);
		assertEquals(Tile.ENTRY, tiles[9].paths[0].entryPoint);
		assertEquals(Tile.EXIT, tiles[10].paths[0].exitPoint);
		Level[] levels = Level.loadLevels(engine);
		assertEquals(2, levels.length);
		for (int n = 0; n < levels.length; n++)
		{
			int empty = 0;
			for (int row = 0; row < Level.GRIDSIZE; row++)
				for (int col = 0; col < Level.GRIDSIZE; col++)
				{
					// Indexed [col][row]; every cell in row or column 0 or 7 must hold an
					// unmovable tile, and each level has exactly one empty cell.
					int tile = levels[n].grid[col][row];
					if (tile == GameGrid.EMPTY_TILE)
						empty++;
					if (row % 7 == 0 || col % 7 == 0)
						assertFalse(tiles[tile].movable);
				}
			assertEquals(1, empty);
		}
		assertEquals(60000, levels[0].timeLimit);
		assertEquals(1, levels[1].tourists);
		assertEquals(2, levels[1].cars.size());
	}
}
