/*
 * Opens a closable AWT frame around a 600 by 600 game window and starts the engine on a splash
 * picture screen built with the gameplay screen. The gameplay screen loads its levels and tiles
 * and learns the splash screen before the engine runs, so it can later build end screens that lead
 * back to it.
 */
package org.solneren.iu.car15;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.solneren.iu.game.GameEngine;
import org.solneren.iu.game.GameWindow;
import org.solneren.iu.game.PictureScreen;

public class Car15
{
	public void run()
	{
	    Frame f=new Frame("Car15");
	    f.addWindowListener(new WindowAdapter()
	    {
	      public void windowClosing(WindowEvent e)
	      {
	        System.exit(0);
	      }
	    });
	    
		GameWindow gw=new GameWindow();
		
		GameEngine ge=new GameEngine(gw,600,600);
	    
		ge.loadResourcesFromClass=true;

		Car15Screen gameScreen=new Car15Screen();
		
		PictureScreen gs=new PictureScreen(gameScreen,ge.loadImage("splash.gif"));
		
		gameScreen.initialize(ge);
		gameScreen.splashScreen=gs;
		
		f.add(gw);
	    f.pack();
	    f.show();
	    
		ge.run(gs);
	    
	}
	public static void main(String[] args)
	{
		Car15 m=new Car15();
		
		m.run();
	}
}
