package org.solneren.iu.game;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A GameScreen implementation receives a reference
 * to the GameEngine that is running it to load
 * resources, and then receives callbacks to its
 * run() method. The run() method may perform
 * any initialization that is executed after
 * the resources are loaded and must perform
 * the required drawing operations.
 * GameScreen may have to run any code that
 * indicates when the next GameScreen should
 * be run.
 */
public class GameScreen
{
	public GameEngine engine;

	public boolean useViewCoordinates()
	{
		return false;
	}

	public Color getBackgroundColor()
	{
		return Color.WHITE;
	}

	/**
	 * Turns component coordinates into buffer coordinates. With a component width of 800 and a
	 * buffer of 640, x 100 maps to 20. The size is the one seen at the last paint.
	 */
	public int bufX(int x)
	{
		RenderBuffer buf = engine.render;
		int x1 = componentSize.width / 2 - buf.getWidth() / 2;
		return x - x1;
	}

	public int bufY(int y)
	{
		RenderBuffer buf = engine.render;
		int y1 = componentSize.height / 2 - buf.getHeight() / 2;
		return y - y1;
	}

	private Rectangle componentSize = new Rectangle();

	public void paint(Graphics2D g, Component c)
	{
		// Kept for bufX and bufY, which only see the size from the most recent paint.
		c.getBounds(componentSize);
		RenderBuffer buf = engine.render;
		int x1 = componentSize.width / 2 - buf.getWidth() / 2;
		int y1 = componentSize.height / 2 - buf.getHeight() / 2;
		int x2 = x1 + buf.getWidth();
		int y2 = y1 + buf.getHeight();
		Color oldColor = g.getColor();
		g.setColor(getBackgroundColor());
		// Fills the margins around the centered buffer with the background color.
		if (x1 > 0) g.fillRect(0, 0, x1 - 0, componentSize.height);
		if (componentSize.width - x2 > 0) g.fillRect(x2, 0,
				componentSize.width - x2, componentSize.height);
		if (y1 > 0) g.fillRect(x1, 0, x2, y1 - 0);
		if (componentSize.height - y2 > 0) g.fillRect(x1, y2, x2,
				componentSize.height - y2);
		g.setColor(oldColor);
		buf.copyBuffer(g, x1, y1, x2, y2, 0, 0, buf.getWidth(), buf
				.getHeight());
	}

	public void run()
	{
	}

	public void setEngine(GameEngine engine)
	{
		this.engine = engine;
	}
}
