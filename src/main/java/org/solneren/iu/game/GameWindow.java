/*
 * Canvas that paints the engine's current screen, and whose update skips AWT's background clear.
 */
package org.solneren.iu.game;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class GameWindow extends Canvas
{

	GameScreen gs = null;

	public void paint(Graphics g)
	{
		if (gs != null)
			gs.paint((Graphics2D) g, this);
	}

	public void update(Graphics g)
	{
		paint(g);
	}
}
