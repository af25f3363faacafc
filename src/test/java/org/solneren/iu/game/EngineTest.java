/*
 * Tests the shared engine pieces one at a time: the configuration dialog, sound and resource
 * loading, picture screens, the input queue, sprite and centred-text drawing in both y directions,
 * the config tokenizer and the geometry helpers. The 200 by 100 engine is built afresh for each
 * test. Resource tests write into a resources folder under the working directory, and the dialog
 * test drives a real Swing frame from a second thread.
 */
package org.solneren.iu.game;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class EngineTest
{
	GameEngine engine = new GameEngine(new GameWindow(), 200, 100);

	/**
	 * Depth-first search through nested containers; returns the first button with exactly this
	 * text, or null if there is none.
	 */
	static AbstractButton find(Container c, String button)
	{
		for (int n = 0; n < c.getComponentCount(); n++)
		{
			if (c.getComponent(n) instanceof AbstractButton && ((AbstractButton) c.getComponent(n)).getText().equals(button))
				return (AbstractButton) c.getComponent(n);
			AbstractButton inside = c.getComponent(n) instanceof Container ? find((Container) c.getComponent(n), button) : null;
			if (inside != null)
				return inside;
		}
		return null;
	}

	/** Shows the dialog, presses a button (null: closes the window) and returns Query's answer. */
	static Object query(final String button) throws Exception
	{
		// The placeholder stays if Query has not returned within the join's five seconds, so a
		// hang fails the assertion instead of passing as a null answer.
		final Object[] answer = { "no answer" };
		Thread t = new Thread()
		{
			public void run()
			{
				answer[0] = DisplayConfigurationWindow.Query();
			}
		};
		t.start();
		JFrame f = null;
		for (int n = 0; n < 100 && f == null; n++)
		{
			Thread.sleep(50);
			Frame[] frames = Frame.getFrames();
			for (int i = 0; i < frames.length; i++)
				if (frames[i].isShowing() && frames[i].getTitle().equals("Configuration"))
					f = (JFrame) frames[i];
		}
		final JFrame frame = f;
		// The button is pressed on the Swing event thread, where Swing components must be used.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				if (button == null)
					frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
				else
					find(frame.getContentPane(), button).doClick();
			}
		});
		t.join(5000);
		return answer[0];
	}

	@Test
	public void queryReturnsTheChoiceOnStartAndNullOnExitOrClose() throws Exception
	{
		assertEquals("Windowed", String.valueOf(query("Start")));
		assertNull(query("Exit"));
		assertNull(query(null));
	}

	static void writeSound(String name) throws Exception
	{
		new File("resources").mkdirs();
		// 4000 signed 8-bit mono samples at 8000 Hz last half a second, so a clip checked after
		// 1.5 s should have stopped.
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		byte[] samples = new byte[4000];
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length),
				AudioFileFormat.Type.WAVE, new File("resources", name));
	}

	@Test
	public void aLoadedSoundPlaysUntilItsEnd() throws Exception
	{
		writeSound("beep.wav");
		SoundClip clip = engine.loadSound("beep.wav");
		assertFalse(clip.isRunning());
		clip.play();
		for (int n = 0; n < 50 && !clip.isRunning(); n++)
			Thread.sleep(10);
		assertTrue(clip.isRunning());
		Thread.sleep(1500);
		assertFalse(clip.isRunning());
	}

	@Test
	public void resourcesComeFromTheFolderOrTheClassPath() throws Exception
	{
		new File("resources").mkdirs();
		FileWriter w = new FileWriter("resources/note.txt");
		w.write("from the folder\n");
		w.close();
		BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(img, "png", new File("resources/pic.png"));

		assertEquals("from the folder", new LineNumberReader(new InputStreamReader(engine.loadResource("note.txt"))).readLine());
		assertEquals(3, engine.loadImage("pic.png").getWidth());
		// No tiles.txt is in the folder, so it is found only after class-path loading is switched
		// on.
		assertNull(engine.loadResource("tiles.txt"));
		engine.loadResourcesFromClass = true;
		assertNotNull(engine.loadResource("tiles.txt"));
	}

	static class RecordingScreen extends GameScreen
	{
		int runs;

		public void run()
		{
			runs++;
			// Handing on null leaves no further screen, so engine.run returns after one run.
			engine.setNextScreen(null);
		}
	}

	@Test
	public void pictureScreenEndsOnAKeyOrAClickAndHandsOnItsNextScreen()
	{
		RecordingScreen next = new RecordingScreen();
		// The mouse move is queued before the key press; the key press alone ends the first
		// picture, and the mouse press ends the second.
		engine.events.mouseMove(1, 1);
		engine.events.keyPress(KeyEvent.VK_A);
		engine.run(new PictureScreen(next, null));
		engine.events.mousePress(5, 5);
		engine.run(new PictureScreen(next, null));
		assertEquals(2, next.runs);
	}

	@Test
	public void eventsKeepTheirOrderAndKeysTheirState()
	{
		UserEventQueue q = new UserEventQueue();
		q.mouseMove(1, 1);
		// Two moves in a row collapse into one event carrying the later position, which is why the
		// first event has x = 2.
		q.mouseMove(2, 2);
		q.keyPress(KeyEvent.VK_LEFT);
		q.mouseMove(3, 3);
		q.mousePress(3, 3);
		assertTrue(q.isKeyDown(KeyEvent.VK_LEFT));
		q.keyRelease(KeyEvent.VK_LEFT);
		assertFalse(q.isKeyDown(KeyEvent.VK_LEFT));
		q.keyPress(KeyEvent.VK_UP);
		// Losing focus clears held keys but adds no event, so the UP press is the last one queued.
		q.loseFocus();
		assertFalse(q.isKeyDown(KeyEvent.VK_UP));

		int[] types = { UserEventQueueNode.MOUSE_MOVE, UserEventQueueNode.KEY_PRESS, UserEventQueueNode.MOUSE_MOVE,
				UserEventQueueNode.MOUSE_PRESS, UserEventQueueNode.KEY_RELEASE, UserEventQueueNode.KEY_PRESS };
		// Key events carry no position, so their x is 0.
		int[] xs = { 2, 0, 3, 3, 0, 0 };
		for (int n = 0; n < types.length; n++)
		{
			UserEventQueueNode ev = q.nextEvent();
			assertEquals(types[n], ev.type);
			assertEquals(xs[n], ev.x);
		}
		assertNull(q.nextEvent());
	}

	static class Screen extends GameScreen
	{
		boolean view;

		Screen(boolean view)
		{
			this.view = view;
		}

		public boolean useViewCoordinates()
		{
			return view;
		}
	}

	/** Draws a sprite and text with y measured down (view) or up (flipped), and returns the picture. */
	BufferedImage draw(boolean view, boolean delayed)
	{
		engine.setGameScreen(new Screen(view));
		Graphics2D g = engine.render.getGraphics();
		g.setTransform(new AffineTransform());
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 200, 100);
		// In flipped mode y is measured up from the bottom, so the sprite and text positions below
		// are mirrored: 100 - 20 = 80 and 100 - 40 = 60, with the angle's sign reversed.
		if (!view)
		{
			g.translate(0, 100);
			g.scale(1, -1);
		}
		BufferedImage sprite = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
		sprite.setRGB(7, 0, 0xff0000);
		engine.drawSprite(new RotatingSprite(sprite, 4, 2), 20, view ? 20 : 80, view ? -Math.PI / 2 : Math.PI / 2);
		if (delayed)
		{
			engine.addDelayedCenteredText(100, view ? 40 : 60, 150, "Car15 engine");
			engine.drawDelayedText(g);
			// Drawing the delayed text twice must still give the same picture as drawing it
			// directly.
			engine.drawDelayedText(g);
		}
		else
			engine.drawCenteredText(g, 100, view ? 40 : 60, 150, "Car15 engine");
		BufferedImage copy = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		// Copies the engine's current buffer so later draws cannot change the returned picture.
		copy.createGraphics().drawImage(engine.render.buffers[engine.render.currentBuffer], 0, 0, null);
		return copy;
	}

	static void assertSamePicture(BufferedImage a, BufferedImage b)
	{
		for (int y = 0; y < 100; y++)
			for (int x = 0; x < 200; x++)
				assertEquals("at " + x + "," + y, a.getRGB(x, y), b.getRGB(x, y));
	}

	@Test
	public void spritesAndCenteredTextDrawTheSameInViewAndFlippedCoordinates()
	{
		BufferedImage view = draw(true, false);
		// the sprite's top right corner turned to heading up
		assertEquals(0xff0000, view.getRGB(18, 16) & 0xffffff);
		// Counts non-white pixels in rows 40 to 59, left of x = 100 as +1 and right as -1; a small
		// balance means the text sits centred on 100.
		int ink = 0;
		for (int y = 40; y < 60; y++)
			for (int x = 0; x < 200; x++)
				if ((view.getRGB(x, y) & 0xffffff) != 0xffffff)
					ink += x < 100 ? 1 : -1;
		assertTrue("text is centred", Math.abs(ink) < 20);
		assertSamePicture(view, draw(false, false));
		assertSamePicture(view, draw(true, true));
	}

	@Test
	public void configTokenizerKeepsQuotesSkipsCommentsAndExpandsMacros()
	{
		ConfigTokenizer in = new ConfigTokenizer(new ByteArrayInputStream(
				"one \"two // three\" // a comment\n\tN a/b\nN".getBytes()));
		in.defineMacroExpansion("N", "1 2");
		// N expands to two tokens both times, including at the end of input with no newline; null
		// marks the end.
		String[] tokens = { "one", "\"two // three\"", "1", "2", "a/b", "1", "2", null };
		for (int n = 0; n < tokens.length; n++)
			assertEquals(tokens[n], in.next());
	}

	@Test
	public void utilMeasuresAndTellsHitsFromMisses()
	{
		// A 3-4-5 right triangle gives a distance of 5.
		assertEquals(5.0, Util.dist(1, 1, 4, 5), 1e-9);
		// Angles are wrapped by whole turns: 3π/2 becomes -π/2.
		assertEquals(-Math.PI / 2, Util.constrain(3 * Math.PI / 2), 1e-9);
		assertEquals(Math.PI / 2, Util.constrain(-3 * Math.PI / 2), 1e-9);
		// Unit circles 1.5 apart overlap, since the sum of their radii is 2; at 2.5 apart they do
		// not.
		assertTrue(Util.DoCircleCircleIntersect(0, 0, 1, 1.5, 0, 1));
		assertFalse(Util.DoCircleCircleIntersect(0, 0, 1, 2.5, 0, 1));
		assertTrue(Util.DoCirclePointIntersect(0, 0, 1, 0, 0.5));
		assertFalse(Util.DoCirclePointIntersect(0, 0, 1, 0, 1.5));
		assertTrue(Util.DoCircleLineIntersect(0, 0, 1, -5, 0.5, 5, 0.5));
		assertFalse(Util.DoCircleLineIntersect(0, 0, 1, -5, 1.5, 5, 1.5));
		// A segment from x = 2 to 5 misses the unit circle even though its line crosses it.
		assertFalse(Util.DoCircleLineIntersect(0, 0, 1, 2, 0, 5, 0));
		assertTrue(Util.DoLineLineIntersect(0, 0, 2, 2, 0, 2, 2, 0));
		// The lines meet at x = 4, beyond both segments; in the next case they meet at about x =
		// 1.11, just past the end of the first segment.
		assertFalse(Util.DoLineLineIntersect(0, 0, 1, 1, 0, 2, 2, 3));
		assertFalse(Util.DoLineLineIntersect(0, 0, 1, 1, 2, 0, 0, 2.5));
	}
}
