/*
 * Holds a sprite image together with a centre point, which stays at (0,0) unless the second
 * constructor supplies one.
 */
package org.solneren.iu.game;

import java.awt.image.BufferedImage;

public class RotatingSprite
{
	BufferedImage img = null;
	double centerx = 0.0;
	double centery = 0.0;
	public RotatingSprite(BufferedImage img) {
		this.img = img;
	}
	public RotatingSprite(BufferedImage img, double centerx, double centery) {
		this.img = img;
		this.centerx=centerx;
		this.centery=centery;
	}
}
