package org.solneren.iu.car15;

import java.awt.Graphics2D;

import org.solneren.iu.game.GameEngine;
import org.solneren.iu.game.RotatingSprite;

/**
 * A car read from the level file is a template; only copies made by instance() (instance==true)
 * move or draw, so a level can be replayed from unchanged templates.
 */
public class Car
{
	boolean instance=false;
	
	/**
	 * Loaded once by the first car built with an engine; instance() passes a null engine and
	 * relies on a template having loaded these already.
	 */
	static RotatingSprite img;
	static RotatingSprite explosionImg;
	static RotatingSprite crashImg;

	int tilerow;
	int tilecol;

	int path=0;
	double pathtime=0;

	long wait;
	boolean exited=false;
	boolean dead=false;
	long startTime;
	long lastTime;
	
	long speed;

	boolean isExploding;
	boolean isCrashing;

	boolean visitedTourist;
	
	// position
	public class Pos
	{
		double x;
		double y;
		double angle;
	}
	
	public Car(GameEngine e,int row,int col,long wait,long speed)
	{
		this.wait=wait;
		this.speed=speed;
		
		if(img==null)
		{
			img=new RotatingSprite(e.loadImage("car.gif"),11,7);
			explosionImg=new RotatingSprite(e.loadImage("explosion.gif"),15,15);
			crashImg=new RotatingSprite(e.loadImage("crashed.gif"),10,8);
		}
		tilerow=row;
		tilecol=col;
		// -1 means no clock reading yet, so the first doMove only records the time.
		lastTime=-1;
		isExploding=false;
		isCrashing=false;
		visitedTourist=false;
	}
	
	public Car instance()
	{
		Car c=new Car(null,tilerow,tilecol,wait,speed);
		c.instance=true;
		
		return c;
	}
	public void doMove(GameGrid grid,long now)
	{
		if(!instance)
			return;
		
		if(lastTime==-1)
		{
			lastTime=now;
			return;
		}
		
		if(isExploding)
		{
			// The explosion shows for 200 ms, then the crash sprite for 1500 ms, then the car is
			// dead.
			if(now-lastTime>200)
			{
				isExploding=false;
				isCrashing=true;
				lastTime=now;
			}
			return;
		}
		
		if(isCrashing)
		{
			if(now-lastTime>1500)
			{
				isCrashing=false;
				dead=true;
				lastTime=now;
			}
			return;
		}
		
		
		// if not started yet, just update the wait time
		if(wait>0)
		{
			// startTime is refreshed on every waiting tick, so it ends up as the time the car
			// entered.
			wait-=now-lastTime;
			lastTime=now;
			startTime=now;
			
			// if we are just entering the scene,
			// choose the entry path
			if(wait<=0)
			{
				path=grid.getTile(tilerow,tilecol).findPathEntry(Tile.ENTRY);
			}
			return;
		}
		
		if(dead||exited)
			return;
		
		
		// how much time has passed?
		long timeAdvance=(now-lastTime)/speed;
		pathtime+=timeAdvance;
		// Only whole path units are used up and the remainder stays on the clock. With speed 30
		// and 70 ms elapsed, pathtime gains 2 and lastTime gains 60, carrying 10 ms.
		lastTime+=timeAdvance*speed;

		Tile tile=grid.getTile(tilerow,tilecol);
		// A fast car may cross several tiles in one tick; the overshoot past each exit becomes its
		// pathtime on the next tile.
		while(tile.paths[path].timeTillPathExit(pathtime)<=0)
		{
			// we are at the exit point
			// it moves to the appropriate tile
			
			pathtime=-tile.paths[path].timeTillPathExit(pathtime);

			// where does it go?
			int oldrow=tilerow;
			int oldcol=tilecol;
			// Kept so that a car which leaves the map or crashes stays drawn at the end of its
			// last path.
			int oldpath=path;
			
			int exit=tile.paths[path].exitPoint;
			
			// which tile should we cross to?
			int entry=0;

			switch(exit)
			{
			case Tile.UP:	// up
				--tilerow;
				entry=Tile.DOWN;
				break;

			case Tile.DOWN:	// down
				++tilerow;
				entry=Tile.UP;
				break;

			case Tile.LEFT:	// left
				--tilecol;
				entry=Tile.RIGHT;
				break;

			case Tile.RIGHT:	// right
				++tilecol;
				entry=Tile.LEFT;
				break;
				
			case Tile.EXIT:	// leaves the map
				path=oldpath;
				tilerow=oldrow;
				tilecol=oldcol;
				pathtime=tile.paths[path].timeTillPathExit(0);
				exited=true;
				
				// The bonus is given only if no tile moved since the car entered.
				if(startTime>grid.lastMoveTime)
					grid.levelScore+=900;
				
				grid.levelScore+=100;
				
				return;
			}
			
			// now try to cross
			path=grid.getTile(tilerow,tilecol).findPathEntry(entry);
			
			// if the next tile has no matching entry, the car crashes
			if(path==-1)
			{
				path=oldpath;
				tilerow=oldrow;
				tilecol=oldcol;
				pathtime=tile.paths[path].timeTillPathExit(0);
				
				// add a boom!
				isExploding=true;
				
				return;
			}
			else
				tile=grid.getTile(tilerow,tilecol);
			
			grid.levelScore+=10;
			
			// A tourist tile scores only once per car.
			if(tile.tourist)
			{
				if(!visitedTourist)
					grid.levelScore+=70;
				
				visitedTourist=true;
			}
		}
	}
	public void draw(GameEngine e,Graphics2D g,GameGrid map)
	{
		if(!instance) return;
		
		// if not yet in the scene, draw nothing
		if(wait>0||exited||dead)
			return;
		
		Pos pos=new Pos();
		
		Tile tile=map.getTile(tilerow,tilecol);
		tile.calculatePosition(pos,path,pathtime);
		
		int x=tilecol*GameGrid.TileSize;
		int y=tilerow*GameGrid.TileSize;
		
		// draw the car
		if(isExploding)
			e.drawSprite(explosionImg,x+pos.x,y+pos.y,-pos.angle);
		else if(isCrashing)
			e.drawSprite(crashImg,x+pos.x,y+pos.y,-pos.angle);
		else
			e.drawSprite(img,x+pos.x,y+pos.y,-pos.angle);
	}
}
