package org.solneren.iu.car15;

import java.awt.Graphics2D;

import org.solneren.iu.game.GameEngine;

public class GameGrid
{
	static final int GRIDSIZE=8;
	static final int EMPTY_TILE=7;
	
	public static final int TileSize=75;

	/**
	 * A car's speed is ms per path unit; injectCar lowers slower cars to this value.
	 */
	static final long FAST_SPEED=10;	// msec, let cars go in this time
	
	/**
	 * Indexed [col][row]; getTile takes (row,col) and flips them.
	 */
	int[][] grid=new int[GRIDSIZE][GRIDSIZE];	// (x,y) - column, row
	
	/**
	 * Must always match where EMPTY_TILE sits; swapTile moves both together.
	 */
	int emptyRow=5;	// where we keep the 'empty' tile for the puzzle to work
	int emptyCol=5;
	
	int levelScore;
	int tourists;
	
	boolean tileSwapped=false;
	
	long lastMoveTime=0;
	
	long timeLimit;
	
	Car[] cars;
	Tile[] tiles;
	
	public GameGrid(GameEngine engine,Tile[] tiles)
	{
		this.tiles=tiles;
	}
	
	public void loadLevel(Level level)
	{
		// copy the grid
		for(int row=0;row<GRIDSIZE;row++)
			for(int col=0;col<GRIDSIZE;col++)
			{
				grid[col][row]=level.grid[col][row];
			}
		emptyRow=level.emptyRow;
		emptyCol=level.emptyCol;
		timeLimit=level.timeLimit;
		tourists=level.tourists;
		
		levelScore=0;
		tileSwapped=false;
		
		// create instances of cars
		cars=new Car[level.cars.size()];
		for(int n=0;n<cars.length;n++)
		{
			cars[n]=((Car)level.cars.get(n)).instance();
		}
		
		// scramble the field
		scrambleGrid();
	}
	
	/**
	 * Made only of legal slides, so the scrambled grid stays solvable; moves against an edge or an
	 * immovable tile are ignored.
	 */
	void scrambleGrid()
	{
		for(int n=0;n<2000;n++)
		{
			int dir=(int)(Math.random()*4);
			
			switch(dir)
			{
			case 0:
				shiftTiles(-1,0);
				break;
			case 1:
				shiftTiles(1,0);
				break;
			case 2:
				shiftTiles(0,-1);
				break;
			case 3:
				shiftTiles(0,1);
				break;
			}
		}
	}
	
	/**
	 * Slides every tile between the empty slot and the target one step toward the slot. With
	 * emptyRow 5 and drow -2, rows 4 and 3 move down and the slot ends at row 3.
	 */
	public void shiftTiles(int drow,int dcol)
	{
		// calculate the target swap point
		// so if drow/dcol==-1/0 the swap point would be emptyRow-1/emptyCol
		// which is where empty tile should be moved
		
		int row=emptyRow+drow;
		int col=emptyCol+dcol;
		
		// if we are out of bounds, do nothing
		if(row<0||row>=GRIDSIZE) return;
		if(col<0||col>=GRIDSIZE) return;
		
		// if we are not aligned with empty tile, do nothing
		if(drow*dcol!=0) return;

		// if both are zero (invalid)
		if(drow==0&&dcol==0) return;

		// check if all tiles can be moved
		// we could just check the edge ones,
		// but let's check all for completeness
		if(drow<0)
		{
			for(int t=row;t<emptyRow;t++)
				if(!getTile(t,emptyCol).movable)
					return;
		}
		else if(drow>0)
		{
			for(int t=row;t>emptyRow;t--)
				if(!getTile(t,emptyCol).movable)
					return;
		}
		else if(dcol<0)
		{
			for(int t=col;t<emptyCol;t++)
				if(!getTile(emptyRow,t).movable)
					return;
		}
		else	// dcol>0
		{
			for(int t=col;t>emptyCol;t--)
				if(!getTile(emptyRow,t).movable)
					return;
		}
		
		// Every tile is checked before any swap, so a blocked slide changes nothing.
		if(drow<0)
		{
			for(int t=emptyRow-1;t>=row;t--)
				swapTile(t,emptyCol);
			return;
		}
		
		if(drow>0)
		{
			for(int t=emptyRow+1;t<=row;t++)
				swapTile(t,emptyCol);
			return;
		}
		
		if(dcol<0)
		{
			for(int t=emptyCol-1;t>=col;t--)
				swapTile(emptyRow,t);
			return;
		}
		
		// dcol>0
		{
			for(int t=emptyCol+1;t<=col;t++)
				swapTile(emptyRow,t);
			return;
		}
	}
	
	public void mouseClick(int x,int y)
	{
		// calculate the quadrant
		int row=y/TileSize;
		int col=x/TileSize;
		
		// A click outside the empty slot's row and column is rejected inside shiftTiles, and a
		// click on the slot itself is a zero shift.
		shiftTiles(row-emptyRow,col-emptyCol);
	}
	
	/**
	 * Callers pass the neighbour of the empty slot; the loops in shiftTiles step outward from it
	 * in order.
	 */
	void swapTile(int row,int col)
	{
		tileSwapped=true;
		
		// move any car on the grid point 
		// to the empty
		for(int n=0;n<cars.length;n++)
		{
			Car car=cars[n];
			
			// A car rides along with its tile, including cars still waiting to enter.
			if(car.tilerow==row&&car.tilecol==col)
			{
				car.tilerow=emptyRow;
				car.tilecol=emptyCol;
			}
		}

		int swap=grid[emptyCol][emptyRow];
		grid[emptyCol][emptyRow]=grid[col][row];
		grid[col][row]=swap;
		
		emptyCol=col;
		emptyRow=row;
	}
	
	
	public void injectCar()
	{
		// find first car that has not yet entered the boundary
		long next=-1;
		int carIndex=-1;
		
		for(int n=0;n<cars.length;n++)
		{
			// Ties go to the earlier car in the array.
			if(cars[n].wait>0)
				if(cars[n].wait<next||next==-1){
					next=cars[n].wait;
					carIndex=n;
				}
		}
		
		if(carIndex==-1)
		{
			// make 'em go fast
			for(int n=0;n<cars.length;n++)
			{
				if(cars[n].speed>FAST_SPEED)
					cars[n].speed=FAST_SPEED;
			}
			return;
		}
		
		cars[carIndex].wait=0;
		cars[carIndex].path=getTile(cars[carIndex].tilerow,cars[carIndex].tilecol).findPathEntry(Tile.ENTRY);
	}
	
	public void doMove(long now)
	{
		// Stamped before the cars move, so a car entering in the same frame as a slide gets no
		// bonus.
		if(tileSwapped)
			lastMoveTime=now;
		
		tileSwapped=false;
		for(int n=0;n<cars.length;n++)
		{
			cars[n].doMove(this,now);
		}
	}
	
	Tile getTile(int row,int col)
	{
		return tiles[grid[col][row]];
	}
	
	void draw(
			GameEngine engine,
			Graphics2D g,
			double centerx,double centery,double width,double height)
	{
		// draw the grid
		for(int row=0;row<GRIDSIZE;row++)
		{
			for(int col=0;col<GRIDSIZE;col++)
			{
				engine.drawSprite(tiles[grid[col][row]].img,col*TileSize,row*TileSize,0);
				
			}
		}
		
		// draw the cars
		
		for(int n=0;n<cars.length;n++)
		{
			cars[n].draw(engine,g,this);
		}
	}
	
	public int touristsNeeded()
	{
		int count=tourists;
		
		for(int n=0;n<cars.length;n++)
		{
			if(cars[n].visitedTourist)
				count--;
		}
		
		// Extra tourist visits never push the count below zero.
		if(count<=0)
			return 0;
		
		
		return count;
	}

	public boolean isGameOver()
	{
		boolean allDone=true;
		for(int n=0;n<cars.length;n++)
		{
			// Any crash loses at once. If every car has finished but tourists are still short, the
			// level is lost too.
			if(cars[n].dead||cars[n].isCrashing)
				return true;
			if(!(cars[n].dead||cars[n].isCrashing||cars[n].exited))
				allDone=false;
		}
		
		if(allDone&&touristsNeeded()>0)
			return true;
		
		return false;
	}
	
	public boolean isWon()
	{
		// With no cars and no tourists needed, the level counts as won.
		for(int n=0;n<cars.length;n++)
		{
			if(!cars[n].exited)
				return false;
		}
		
		if(touristsNeeded()>0)
			return false;
		
		return true;
	}
	
	public long nextCar()
	{
		long next=-1;
		for(int n=0;n<cars.length;n++)
		{
			if(cars[n].wait>0&&(cars[n].wait<next||next==-1))
				next=cars[n].wait;
		}
				
		return next;
	}
}
