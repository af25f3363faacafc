/*
 * Ties a GameWindow, a RenderBuffer and a UserEventQueue together: the constructor routes AWT
 * focus, key and mouse events into the queue. run executes screens one after another:
 * setGameScreen attaches the engine, makes the window paint that screen and copies its coordinate
 * mode, and when a screen's run returns, the screen named by setNextScreen takes over. Helpers
 * resolve resource names under "resources/" and draw sprites and centered, wrapped text into the
 * render buffer.
 */
package org.solneren.iu.game;

import java.awt.Graphics2D;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.AttributedString;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * The game engine wraps a GameWindow, a render
 * buffer and a user event queue, and runs a
 * sequence of GameScreens, delegating to the
 * current screen.
 *
 */
public class GameEngine
{
	/**
	 * Copied from the current screen. When false, drawing flips y so that sprites and text appear
	 * upright in a y-up coordinate system.
	 */
	boolean useViewCoordinates = true;
	
	public boolean loadResourcesFromClass = false;

	GameWindow gw;
	GameScreen curgs;
	/**
	 * Not cleared when taken, so a screen that never calls setNextScreen is followed by the same
	 * value again.
	 */
	GameScreen nextgs;

	public RenderBuffer render;
	
	public UserEventQueue events;	
	
	class DelayedCenteredText
	{
		double x, y, width;
		String text;
	}
	/**
	 * Holds queued text until drawDelayedText draws and empties it.
	 */
	Vector delayedText = new Vector();
	
	/**
	 * Often, to have complex drawing effects, the rendering buffer is being
	 * manipulated in an untransformed state.
	 * This method queues text to be written, after the
	 * buffer is returned to the identity transform.
	 * 
	 * @param x the desired horizontal center location
	 * @param y the desired top of the text
	 * @param width the desired width
	 * @param text the string to render in the transformed coordinate system
	 */
	public void addDelayedCenteredText(double x, double y, double width, String text)
	{
		DelayedCenteredText dct = new DelayedCenteredText();
		dct.x = x;
		dct.y = y;
		dct.width = width;
		dct.text = text;
		delayedText.add(dct);
	}
	
	/**
	 * Draws the entries in the order queued, then clears the queue, so each entry is drawn once.
	 */
	public void drawDelayedText(Graphics2D g)
	{
		for (Iterator it = delayedText.iterator(); it.hasNext();)
		{
			DelayedCenteredText dct = (DelayedCenteredText) it.next();
			this.drawCenteredText(g, dct.x, dct.y, dct.width, dct.text);
		}
		delayedText.clear();
	}
	
	/**
	 * Wraps text to width and places each line's baseline one ascent below the previous line's
	 * bottom. Lines are centered by shifting half the advance, added instead of subtracted for
	 * right-to-left text. Example: x 100 and advance 80 give textx 60.
	 */
	public void drawCenteredText(Graphics2D g, double x, double y, double width, String text)
	{
		AffineTransform oldTransform = g.getTransform();
		if (!useViewCoordinates)
		{
			// Flips about (x,y) so the glyphs are not mirrored in a y-up system.
			g.translate(x,y);
			g.scale(1, -1);
			g.translate(-x,-y);
		}
		
		Hashtable map = new Hashtable();
		map.put(TextAttribute.FONT, g.getFont());
		FontRenderContext frc = g.getFontRenderContext();
		AttributedString styledText = new AttributedString(text, map);
		LineBreakMeasurer measurer = new LineBreakMeasurer(styledText.getIterator(), frc);
		float texty = (float) y;
		while (true)
        {
            TextLayout layout = measurer.nextLayout((float) width);
            if (layout == null) break;
            texty += layout.getAscent();
            float textx = (float) x
                    - (layout.isLeftToRight() ? 1 : -1)
                    * layout.getAdvance() / 2;
            layout.draw(g, textx, texty);
            texty += layout.getDescent() + layout.getLeading();
        }
		g.setTransform(oldTransform);
	}
	
	/**
	 * The transform takes effect from the last step backwards: the sprite's center moves to the
	 * origin, is flipped in y-up mode, is rotated by angle in radians, then moves to (x,y), so the
	 * center lands on (x,y).
	 */
	public void drawSprite(RotatingSprite s, double x, double y, double angle)
	{
		Graphics2D g = render.getGraphics();
		AffineTransform t = new AffineTransform();
		t.translate(x, y);
		t.rotate(angle);
		if (!useViewCoordinates) t.scale(1, -1);
		t.translate(-s.centerx, -s.centery);
		g.drawRenderedImage(s.img, t);				
	}

	public void switchBuffer()
	{
		render.switchBuffer();
		// Asks the window to repaint after the swap.
		gw.repaint();
	}
	
	public GameEngine(GameWindow gw,
			int width, int height)
	{
		this.gw = gw;

		render = new RenderBuffer(gw, width, height);
		
		events = new UserEventQueue();
		
		gw.setSize(width, height);
		gw.addFocusListener(new FocusAdapter()
		{
			public void focusGained(FocusEvent e)
			{
				events.gainFocus();
			}

			public void focusLost(FocusEvent e)
			{
				events.loseFocus();
			}
		});
		gw.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				events.keyPress(e.getKeyCode());
			}

			public void keyReleased(KeyEvent e)
			{
				events.keyRelease(e.getKeyCode());
			}
		});
		// Only the left button is forwarded, and both drags and plain moves become mouseMove, in
		// component pixels.
		gw.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				if (e.getButton() == MouseEvent.BUTTON1)
					events.mousePress(e.getX(), e.getY());
			}

			public void mouseReleased(MouseEvent e)
			{
				if (e.getButton() == MouseEvent.BUTTON1)
					events.mouseRelease(e.getX(), e.getY());
			}
		});
		gw.addMouseMotionListener(new MouseMotionAdapter()
		{
			public void mouseDragged(MouseEvent e)
			{
				events.mouseMove(e.getX(), e.getY());
			}

			public void mouseMoved(MouseEvent e)
			{
				events.mouseMove(e.getX(), e.getY());
			}
		});
		
	}

	/**
	 * When loading from the class, the name resolves through the class loader, which gives null if
	 * it is missing. Otherwise it resolves as a file path relative to the working directory.
	 */
	public URL resourceURL(String name)
	{
		if (loadResourcesFromClass)
		{
			ClassLoader cl = this.getClass().getClassLoader();
			return cl.getResource(new StringBuffer("resources/")
					.append(name).toString());
		}
		else
		{
			File f = new File(new StringBuffer("resources/")
					.append(name).toString());
			try
			{
				return f.toURL();
			}
			catch(MalformedURLException e)
			{
				return null;
			}			
		}
	}
	
	public InputStream loadResource(String name) {
		// When opening throws an IOException, the stack trace is printed and null is returned.
		try { return resourceURL(name).openStream(); } catch (IOException e) {
			e.printStackTrace();
			return null;
		}		
	}
	
	/**
	 * Returns null when ImageIO throws an IOException.
	 */
	public BufferedImage loadImage(String name)
	{
		BufferedImage img = null;
		try
		{
			img = ImageIO.read(loadResource(name));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return img;
	}
	
	public SoundClip loadSound(String name)
	{
		return new SoundClip(resourceURL(name));
	}

	/**
	 * A null screen only clears curgs, which ends the run loop, and leaves the window's screen and
	 * coordinate mode as they were.
	 */
	public void setGameScreen(GameScreen gs)
	{
		this.curgs = gs;
		if (gs != null)
		{
			curgs.setEngine(this);
			gw.gs = gs;
			useViewCoordinates = curgs.useViewCoordinates();
		}
	}
	
	public void setNextScreen(GameScreen gs)
	{
		this.nextgs = gs;
	}
	
	/**
	 * Blocks the caller until some screen hands over null.
	 */
	public void run(GameScreen firstScreen)
	{
		setGameScreen(firstScreen);
		
		while (curgs != null)
		{
			curgs.run();
			setGameScreen(nextgs);
		}
	}
}
