/*
 * Provides double-buffered off-screen drawing. Two RGB images of the same size each have their own
 * Graphics2D: one is drawn into while the other holds the last finished frame. switchBuffer flips
 * which buffer is current, and copyBuffer draws the other one onto a caller's Graphics, scaled
 * from a source rectangle to a destination rectangle. Both copyBuffer and drawImage block until an
 * image that is still loading has fully arrived, using ImageObserver callbacks that redraw each
 * delivered frame and wake the waiting caller.
 */
package org.solneren.iu.game;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

public class RenderBuffer {

	BufferedImage[] buffers;
	Graphics2D[] g;
	int width;
	int height;
	int currentBuffer=0;
	Graphics2D currentG;
	boolean imageDone;
	Object imageLock;
	ImageCallback imageCallback;
	/**
	 * Redraws the pending image at the same spot each time more of it arrives, so its fields must
	 * be set before the draw call that registers it.
	 */
	class ImageCallback implements ImageObserver
	{
		public Image img;
		public int x;
		public int y;
		public Graphics2D g;
		
		public boolean imageUpdate(Image image, int flags, int imgX, int imgY,
				int width, int height) {
			if((flags & (FRAMEBITS | ALLBITS)) != 0)
			{
				g.drawImage(img, x,y, this);
			}
			// ALLBITS means the image is fully loaded and ABORT means loading gave up; either way
			// the waiter is released, and returning false stops further updates.
			if((flags & (ALLBITS | ABORT)) != 0)
			{
				synchronized(imageLock)
				{
					imageDone = true;
					imageLock.notifyAll();
				}
				return false;
			}
			else
				return true;
		}
	}
	
	boolean copyDone;
	Object copyLock=new Object();
	CopyCallback copyCallback;
	class CopyCallback implements ImageObserver
	{
		public Image img;
		public int srcX1,srcY1,srcX2,srcY2;
		public int dstX1,dstY1,dstX2,dstY2;
		public Graphics g;
		
		public boolean imageUpdate(Image image, int flags, int x, int y,
				int width, int height) {
			if((flags & (FRAMEBITS | ALLBITS)) != 0)
			{
				g.drawImage(img, dstX1,dstY1,dstX2,dstY2, srcX1,srcY1,srcX2,srcY2, this);
			}
			if((flags & (ALLBITS | ABORT)) != 0)
			{
				synchronized(copyLock)
				{
					copyDone = true;
					copyLock.notifyAll();
				}
				return false;
			}
			else
				return true;
		}
	}
	
	public RenderBuffer(Component c, int w, int h)
	{
		buffers = new BufferedImage[2];
		buffers[0] = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		buffers[1] = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		g = new Graphics2D[2];
		g[0] = buffers[0].createGraphics();
		g[1] = buffers[1].createGraphics();
		currentG = g[0];
		
		imageLock=new Object();
		imageCallback = new ImageCallback();
		copyCallback = new CopyCallback();
		
		width=w;
		height=h;
	}
	
	/**
	 * Synchronized like switchBuffer, so the source buffer cannot change in the middle of a copy.
	 */
	public synchronized void copyBuffer(Graphics g, int dstX1, int dstY1, int dstX2, int dstY2, int srcX1, int srcY1, int srcX2, int srcY2)
	{
		copyDone=false;
		copyCallback.srcX1=srcX1;
		copyCallback.srcY1=srcY1;
		copyCallback.srcX2=srcX2;
		copyCallback.srcY2=srcY2;
		copyCallback.dstX1=dstX1;
		copyCallback.dstY1=dstY1;
		copyCallback.dstX2=dstX2;
		copyCallback.dstY2=dstY2;
		// XOR with 1 picks the buffer that is not currently drawn into, which is the one last
		// switched away from.
		copyCallback.img = buffers[currentBuffer ^ 1];
		copyCallback.g=g;
		// drawImage returns false while the image is still loading, and the caller then waits
		// until the callback reports completion. Interrupts are ignored and the wait resumes.
		if(!g.drawImage(copyCallback.img, dstX1,dstY1, dstX2,dstY2, srcX1,srcY1, srcX2,srcY2, copyCallback))
		{
			synchronized(copyLock)
			{
				while(!copyDone)
					try {
						copyLock.wait();
					} catch (InterruptedException e) {
					}
			}
		}
	}
	
	public void drawImage(Image img, int x, int y)
	{
		imageDone = false;
		imageCallback.x=x;
		imageCallback.y=y;
		imageCallback.img = img;
		imageCallback.g=currentG;
		// Uses the same wait-until-loaded scheme as copyBuffer, but draws into the current buffer
		// at (x, y).
		if(!currentG.drawImage(img, x, y, imageCallback))
		{
			synchronized(imageLock)
			{
				while(!imageDone)
					try {
						imageLock.wait();
					} catch (InterruptedException e) {
					}
			}
		}
	}
	
	public Graphics2D getGraphics()
	{
		return g[currentBuffer];
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public int getWidth()
	{
		return width;
	}
	
	public void releaseGraphics()
	{
	}
	
	public synchronized void switchBuffer()
	{
		// Turns 0 into 1 and 1 into 0, and currentG follows, so drawImage targets the new buffer.
		currentBuffer = currentBuffer ^ 1;
		currentG = g[currentBuffer];
	}
	
}
