/*
 * Shows a full-screen picture with captions. paint centres an optional image in the component,
 * fills the area around it with the background colour, and then draws the queued captions as
 * wrapped lines, each centred horizontally. Captions are added with addText, and paint reads them
 * in the order they were added. run polls the engine's event queue every 250 ms until a mouse or
 * key press arrives, then hands the engine the screen given to the constructor.
 */
package org.solneren.iu.game;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class PictureScreen extends GameScreen
{
	Color backgroundColor;
	BufferedImage img;
	GameScreen nextScreen;
	Vector text=new Vector();
	/**
	 * One queued caption. x and y are offsets from the centre of the component, and nextLine makes
	 * y count from the bottom of the previous caption instead of from the vertical centre.
	 */
	class TextToShow
	{
		String str;
		boolean nextLine=false;
		int x,y;
	}
	
    /**
     * Falls back to the superclass colour while this screen has no colour of its own.
     */
    public Color getBackgroundColor() {
    	if(backgroundColor == null)
    		return super.getBackgroundColor();
    	return backgroundColor;
    }
    
    /**
     * Reused by every paint call, because getBounds writes into it in place.
     */
    Rectangle componentSize=new Rectangle();

    public void paint(Graphics2D g, Component c)
    {
    	c.getBounds(componentSize);

        if(img != null)
        {
	    	// Top-left corner that centres the image: for example, a 200x100 image in a 640x480
	    	// component lands at (220,190). The corner goes negative when the image is larger than
	    	// the component, so the image is clipped evenly on both sides.
	    	int x1 = (componentSize.width / 2) - (img.getWidth()/2);
	    	int y1 = (componentSize.height / 2) - (img.getHeight()/2);
	    	g.drawRenderedImage(img, AffineTransform.getTranslateInstance(x1, y1));
	    	int x2 = x1 + img.getWidth();
	    	int y2 = y1 + img.getHeight();
	    	Color oldColor=g.getColor();
	        g.setColor(getBackgroundColor());
	        // Each margin band is painted only when it exists, so a side that the image fills or
	        // overflows gets no background fill.
	        if(x1 > 0)
	    		g.fillRect(0,0,x1-0, componentSize.height);
	        if(componentSize.width - x2 > 0)
				g.fillRect(x2,0,componentSize.width-x2, componentSize.height);
	        if(y1 > 0)
	    		g.fillRect(x1,0,x2, y1-0);
	        if(componentSize.height - y2 > 0)
	    		g.fillRect(x1,y2,x2, componentSize.height-y2);
	        g.setColor(oldColor);
        }
        else
        {
	    	Color oldColor=g.getColor();
	        g.setColor(getBackgroundColor());
			g.fillRect(0,0,componentSize.width, componentSize.height);
	        g.setColor(oldColor);
        }
        
        if(text.size() > 0)
        {
            Hashtable map = new Hashtable();
            int prevY;
            prevY = componentSize.height / 2;
        
            Font font = new Font("Dialog", Font.BOLD, 24);
            
    				FontRenderContext frc = g.getFontRenderContext();
    		        
    		        Iterator it = text.iterator();
    		        while(it.hasNext())
    		        {
    		        	TextToShow t = (TextToShow) it.next();
        	            String str = t.str;
        	            // A caption that does not continue the previous one starts again from the
        	            // vertical centre: with a height of 480 and a y of 20, its first line
        	            // starts at 260.
        	            if(!t.nextLine)
        	            	prevY = componentSize.height / 2;
        	            int x = componentSize.width / 2 + t.x;
        	            int y = prevY + t.y;
    			      int width = componentSize.width;
    			      map.clear();
    			      map.put(TextAttribute.FONT, font);
    			      AttributedString styledText = new AttributedString(str, map);
    			      // Wraps the caption at the full component width, so a long string yields
    			      // several layouts.
    			      LineBreakMeasurer measurer = new LineBreakMeasurer(styledText.getIterator(), frc);
    			      float texty = y;
    			      TextLayout layout;
    			      // The baseline moves down by the ascent before each line is drawn and by the
    			      // descent plus leading after it, so stacked lines do not overlap.
    			      while( (layout = measurer.nextLayout(width))  != null) {
    			    	  texty += layout.getAscent();
    			    	  // Shifts the line by half its advance so it is centred on x;
    			    	  // right-to-left layouts shift the other way.
    			    	  float textx = x - (layout.isLeftToRight() ? 1.0f : -1.0f) * layout.getAdvance() / 2f;
    			    	  layout.draw(g, textx, texty);
    		              texty += layout.getDescent() + layout.getLeading();
    			      }
    			      // Records where this caption ended, so that a following nextLine caption
    			      // starts beneath it.
    			      prevY = (int) texty;
    		        }
        }
    }

    public boolean useViewCoordinates()
    {
        return true;
    }

    public void run() {
        super.run();
        boolean exit=false;
        // Swaps the engine's buffers once before waiting; the loop below only reads events and
        // sleeps.
        engine.switchBuffer();
        while(!exit)
        {
	        UserEventQueueNode ev;
	        // Drains every pending event on each pass, so other event types are discarded here
	        // rather than reaching the next screen.
	        while((ev = engine.events.nextEvent()) != null)
	        {
	        	if(ev.type == ev.MOUSE_PRESS)
	            {
	        		exit = true;
	            }
	            if(ev.type == ev.KEY_PRESS)
	            {
	        		exit = true;
	            }
	        }
	        try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
			}
        }
    	// Reached only after a mouse or key press has been seen.
    	engine.setNextScreen(nextScreen);
    }
    
    /**
     * Captions are appended and never removed, so each call adds one more caption to every later
     * paint.
     */
    public void addText(String text, boolean nextLine, int x, int y)
    {
    	TextToShow t = new TextToShow();
    	t.x=x;
    	t.y=y;
    	t.str = text;
    	t.nextLine = nextLine;
    	this.text.add(t);
    }

	public PictureScreen(GameScreen next,BufferedImage pic) {
		nextScreen=next;
		img=pic;
	}

}
