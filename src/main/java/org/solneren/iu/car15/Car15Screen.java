/*
 * Runs the gameplay loop for a sliding-tile car puzzle. Each pass takes one queued input event;
 * when the queue is empty it advances the grid to the game clock, judges the level as won, lost or
 * timed out, and draws the grid with either a centred message or a status line. Three phases
 * (starting, won, lost) each show one frame, pause two seconds while swallowing input, then
 * resume, advance to the next level or reload the current one. Score carries across levels and
 * lives start at three. When the last level is won or lives run out, a picture screen showing the
 * score becomes the next screen and run returns.
 */
package org.solneren.iu.car15;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import org.solneren.iu.game.GameEngine;
import org.solneren.iu.game.GameScreen;
import org.solneren.iu.game.PictureScreen;
import org.solneren.iu.game.UserEventQueueNode;

public class Car15Screen extends GameScreen
{
	GameScreen splashScreen;
	
	Level[] levels;
	
	Tile[] tiles;
	
	public boolean useViewCoordinates()
	{
		return true;
	}
	public Color getBackgroundColor()
	{
		return Color.DARK_GRAY;
	}
	
	/**
	 * Centres the text in the render area over a black box padded 10 pixels on each side;
	 * subtracting the bounds' min x and y places the visible glyphs, not the baseline origin, at
	 * the centre, and the saved font and colour are restored afterwards.
	 */
	void drawMessage(Graphics2D g,String text)
	{
		Font font=new Font("Dialog",Font.BOLD,48);
		Font oldFont=g.getFont();
		Color oldColor=g.getColor();
		
		g.setFont(font);
		TextLayout l=new TextLayout(text,font,g.getFontRenderContext());
		Rectangle2D b=l.getBounds();
		
		// draw a background
		g.setColor(Color.BLACK);
		g.fillRect((int)(engine.render.getWidth()/2-b.getWidth()/2)-10,
				(int)(engine.render.getHeight()/2-b.getHeight()/2)-10,
				(int)(b.getWidth())+20,
				(int)(b.getHeight())+20);
		
		g.setColor(Color.GREEN);
		l.draw(g,(float)(engine.render.getWidth()/2-b.getWidth()/2-b.getMinX()),
				(float)(engine.render.getHeight()/2-b.getHeight()/2-b.getMinY()));
		
		g.setFont(oldFont);
		g.setColor(oldColor);
	}
	
	/**
	 * Sleeps, then discards every queued event so keys or clicks made during a message pause
	 * cannot shift tiles once play resumes; an interrupt just ends the sleep early.
	 */
	void eatInput(long time)
	{
		// sleep until time mark
		try
		{
			Thread.sleep(time);
		}
		catch(InterruptedException e)
		{}
		
		// drain the keyboard
		UserEventQueueNode ev=null;
		
		do
		{
			ev=engine.events.nextEvent();
		} while(ev!=null);
	}
	public void run()
	{
		super.run();
		
		long minimumLoopTime=25;
		long maximumLoopTime=250;
		long backlogTimeBound=500;
		
		// offset applied to the system clock
		long timeShift=0;
		
		// Game clock: system time plus timeShift, which later removes long stalls so they do not
		// count against the level.
		long now=System.currentTimeMillis();

		GameGrid grid=new GameGrid(engine,tiles);
		int level=0;
		
		grid.loadLevel(levels[level]);
		
		boolean isStarting=true;
		boolean isLevelLost=false;
		boolean isLevelWon=false;
				
		long levelStartTime=0;
		int lives=3;
		int score=0;
		
		// Frames advance only when the event queue is empty, so a burst of input is fully handled
		// before the next step.
		while(true)
		{
			UserEventQueueNode ev=engine.events.nextEvent();
			
			if(ev==null)
			{
				// redraw
				
				if(!isStarting)
				{
					// Won is tested before lost, so a frame that both completes the level and hits
					// the time limit counts as passed.
					grid.doMove(now);
					
					if(grid.isWon())
					{
						isLevelWon=true;
					}
					else if(grid.isGameOver())
						isLevelLost=true;
					else
					{
						// timeLimit is in milliseconds, since Level multiplies the file's seconds
						// by 1000.
						if(now-levelStartTime>grid.timeLimit)
							isLevelLost=true;
					}
				}
				
				Graphics2D g=engine.render.getGraphics();
				g.setColor(getBackgroundColor());
				g.fillRect(0,0,engine.render.getWidth(),engine.render.getHeight());

				double scale=1;
				
				AffineTransform oldTransform=g.getTransform();
								
				grid.draw(engine,g,0,0,engine.render.getWidth()/scale,engine.render.getHeight()/scale);
				
				if(isStarting)
				{
					drawMessage(g,"Level "+(level+1));
				}
				else if(isLevelLost)
				{
					drawMessage(g,"Level Lost");
					
				}else if(isLevelWon)
				{
					drawMessage(g,"Level Passed");
					
				}
				else
				{
					Font font=new Font("Dialog",Font.BOLD,16);
					Font oldFont=g.getFont();
					Color oldColor=g.getColor();
					
					g.setFont(font);
					
					// Remaining seconds are (timeLimit - elapsed) / 1000, truncated; for example a
					// 60000 ms limit with 12500 ms elapsed shows 47.
					String statusString=
					"Level: "+(level+1)
					+"  Time: "+((grid.timeLimit-now+levelStartTime)/1000)
					+"  Lives: "+lives
					+"  Score: "+(score+grid.levelScore);

					// nextCar gives -1 when no car is still waiting, so the countdown appears only
					// while one is.
					long nextCar=grid.nextCar();
					if(nextCar>0)
						statusString+="  Next Car: "+nextCar/1000;
					
					if(grid.tourists>0)
						statusString+="  Tourists Needed: "+grid.touristsNeeded();
					
					TextLayout l=new TextLayout(statusString,font,g.getFontRenderContext());
					Rectangle2D b=l.getBounds();
					
					g.setColor(Color.BLACK);
					
					l.draw(g,(float)(engine.render.getWidth()/2-b.getWidth()/2-b.getMinX()),
							(float)(engine.render.getHeight()-b.getHeight()-b.getMinY())-5);
										
					g.setFont(oldFont);
					g.setColor(oldColor);

				}
				
				g.setTransform(oldTransform);
				
				engine.render.releaseGraphics();
				engine.switchBuffer();

				// The level banner frame has already been shown; the pause is followed by a fresh
				// clock read so the wait is not charged to the level time.
				if(isStarting)
				{
					// time to level start
					
					eatInput(2000);
					
					// restore overflowed time
					now=System.currentTimeMillis()+timeShift;
		
					isStarting=false;
		
					levelStartTime=now;
					
					continue;
				}
				
				if(isLevelWon)
				{
					// time to start a new level
					
					eatInput(2000);
					
					// restore overflowed time
					now=System.currentTimeMillis()+timeShift;
		
					level++;
		
					// The level score must be banked before loadLevel, which resets levelScore to
					// zero.
					score+=grid.levelScore;
					
					if(level>=levels.length)
					{
						PictureScreen next=new PictureScreen(splashScreen,engine.loadImage("win.gif"));
						
						next.addText("Score",true,0,0);
						next.addText(""+score,true,0,0);
						
						// we did it
						engine.setNextScreen(next);
						return;
					}
		
					grid.loadLevel(levels[level]);
					
					isLevelWon=false;
					isStarting=true;
					
					continue;
				}
				
				if(isLevelLost)
				{
					eatInput(2000);
					
					// restore overflowed time
					now=System.currentTimeMillis()+timeShift;
					
					// Points earned on a lost level still count, and the same level is reloaded
					// and rescrambled.
					score+=grid.levelScore;
					
					grid.loadLevel(levels[level]);
		
					// Lives drop on each loss; at zero a lose screen shows the level reached and
					// the total score.
					if(--lives==0)
					{
						PictureScreen next=new PictureScreen(splashScreen,engine.loadImage("lose.gif"));
						next.addText("Level",false,0,0);
						next.addText(""+(level+1),true,0,0);
						next.addText(" ",true,0,0);
						next.addText("Score",true,0,0);
						next.addText(""+score,true,0,0);
						
						engine.setNextScreen(next);
						return;
					}
							
					isLevelLost=false;
					isStarting=true;
					
					continue;
				}
				
				// process maximum redraw speed
				long lastNow=now;
				// Frames are paced to at least 25 ms apart by sleeping the shortfall and rereading
				// the clock.
				now=System.currentTimeMillis()+timeShift;
				
				while(now-lastNow<minimumLoopTime)
				{
					// wait
					try
					{
						Thread.sleep(minimumLoopTime-(now-lastNow));
					}
					catch(InterruptedException e)
					{}
					
					now=System.currentTimeMillis()+timeShift;
				}
				
				// A gap over 500 ms has its excess taken off the clock for good; for example an
				// 800 ms gap lowers timeShift by 300 and sets now to lastNow plus 500.
				if(now-lastNow>backlogTimeBound)
				{
					// drop the backlog beyond the bound from the clock
					timeShift=timeShift-(now-lastNow-backlogTimeBound);
	
					now=now-(now-lastNow-backlogTimeBound);
				}
				
				// Then one step never advances the cars by more than 250 ms.
				if(now-lastNow>maximumLoopTime)
					now=lastNow+maximumLoopTime;
				
				continue;
			}
			
			// Screen coordinates are mapped to buffer coordinates; the grid shifts toward the
			// clicked cell only if it shares a row or column with the gap.
			if(ev.type==ev.MOUSE_PRESS)
			{
				// process mouse buttons
				grid.mouseClick(bufX(ev.x),bufY(ev.y));
			}
			if(ev.type==ev.KEY_PRESS)
			{
				// process keyboard events
				if(ev.code==KeyEvent.VK_DOWN)
				{
					grid.shiftTiles(-1,0);
				}
				else if(ev.code==KeyEvent.VK_UP)
				{
					grid.shiftTiles(1,0);
				}
				else if(ev.code==KeyEvent.VK_LEFT)
				{
					grid.shiftTiles(0,1);
				}
				else if(ev.code==KeyEvent.VK_RIGHT)
				{
					grid.shiftTiles(0,-1);
				}
				else if(ev.code==KeyEvent.VK_SPACE)
				{
					// Space releases the soonest waiting car, or, if none wait, caps every car's
					// speed at the fast value.
					grid.injectCar();
				}
			}
		}
	}
	
	/**
	 * Must run before run, which builds the grid from tiles and loads levels[0].
	 */
	public void initialize(GameEngine engine)
	{
		levels=Level.loadLevels(engine);
		
		tiles=Tile.loadTileSet(engine);
	}
}
