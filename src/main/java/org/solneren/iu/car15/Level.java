/*
 * Reads map.txt through the engine's tokenizer into an array of Level objects, in file order. A
 * "level" block lasts until "end" and may hold a time limit in seconds, a tourist count, car
 * entries and an 8 by 8 map of tile indices. A top-level "define" registers a macro with the
 * tokenizer, and other top-level tokens are skipped. The cars built here serve as templates that
 * GameGrid copies each time a level is loaded.
 */
package org.solneren.iu.car15;

import java.util.Vector;

import org.solneren.iu.game.ConfigTokenizer;
import org.solneren.iu.game.GameEngine;

class Level
{
	static final int GRIDSIZE=8;

	long timeLimit;

	int tourists=0;

	int emptyRow;
	int emptyCol;

	int[][] grid;
	Vector cars;
	
	Level()
	{
		cars=new Vector();
	}
	
	public static Level[] loadLevels(GameEngine engine)
	{
		// collect the levels
		Vector levels = new Vector();
		
		// read the config file
		ConfigTokenizer in=new ConfigTokenizer(engine.loadResource("map.txt"));
		
		// read until end of file
		while(true)
		{
			// read a token
			String s=in.next();
			
			// if we encounter EOF
			if(s==null)
				break;
			
			// see what we've got
			
			if(s.equals("level"))
			{
				Level currentLevel=new Level();
				
				while(true)
				{
					String ss=in.next();
					
					if(ss.equals("timelimit"))
					{
						currentLevel.timeLimit=Long.parseLong(in.next())*1000;
					}
					else if(ss.equals("tourists"))
					{
						currentLevel.tourists=Integer.parseInt(in.next());
					}
					else if(ss.equals("car"))
					{
						// The file lists column before row, while the Car constructor takes row
						// first.
						int col=Integer.parseInt(in.next());
						int row=Integer.parseInt(in.next());
						long time=Long.parseLong(in.next());
						long speed=Long.parseLong(in.next());
						
						Car car=new Car(engine,row,col,time,speed);
						
						currentLevel.cars.add(car);
					}
					else if(ss.equals("map"))
					{
						currentLevel.grid=new int[GRIDSIZE][GRIDSIZE];

						for(int row=0;row<GRIDSIZE;row++)
						{
							for(int col=0;col<GRIDSIZE;col++)
							{
								int tile=Integer.parseInt(in.next());
								
								// Stored as [col][row], the layout GameGrid copies directly.
								currentLevel.grid[col][row]=tile;
								
								// The last empty tile read becomes the gap; with none, the gap
								// stays at row 0, column 0.
								if(tile==GameGrid.EMPTY_TILE)
								{
									currentLevel.emptyCol=col;
									currentLevel.emptyRow=row;
								}
							}
						}
					}
					else if(ss.equals("end"))
					{
						levels.add(currentLevel);
						
						break;
					}
				}
			}
			else if(s.equals("define"))
			{
				in.defineMacroExpansion(in.next(),in.next());
			}
			
		}
		
				
		
		Level[] ret=new Level[levels.size()];
		
		levels.toArray(ret);
		
		return ret;
	} 
}
