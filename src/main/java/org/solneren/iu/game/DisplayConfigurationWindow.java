/*
 * Lists the display choices (windowed, plain full-screen, then each display mode of the default
 * screen when full-screen is supported) and shows them in a Swing frame. Query blocks its caller
 * on the window object's monitor. Start, Exit or closing the frame sets done and notifies under
 * that lock, and Query then returns selectedConfig, which is null for Exit or close.
 */
package org.solneren.iu.game;

import java.awt.DisplayMode;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * The Window allowing selection of windowed or
 * full-screen mode and the full-screen resolution.
 */
public class DisplayConfigurationWindow
{

	/**
	 * Windowed is always the first entry, and the full-screen entries are added only when the
	 * device supports full-screen exclusive mode.
	 */
	public static void GetConfigurations(List configs)
	{
		configs.add(new Config(false,null));

		// determine whether full-screen exclusive mode is available
		{
			GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment()
			.getDefaultScreenDevice();
			if (gd.isFullScreenSupported())
			{
				configs.add(new Config(true,null));
				DisplayMode[] dms = gd.getDisplayModes();
				for (int n=0; n<dms.length; n++)
				{
					configs.add(new Config(true,dms[n]));
				}
			}
			else
			{
				return;
			}
		}
	}

	/**
	 * Assigned on the event thread when the frame is built, and read there by the Start handler.
	 */
	JList list;

	/**
	 * Written by the button and close handlers just before done is set under the lock.
	 */
	Config selectedConfig = null;

	boolean done = false;

	/**
	 * With fullscreen true, a null dm is the "Full-Screen" entry with no chosen mode.
	 */
	public static class Config
	{
		DisplayMode dm;
		boolean fullscreen;

		Config(boolean fullscreen, DisplayMode dm)
		{
			this.dm = dm;
			this.fullscreen = fullscreen;
		}

		/**
		 * The JList shows this text, for example "Full-Screen 1024x768x32 60 Hz".
		 */
		public String toString()
		{
			if (!fullscreen) return "Windowed";
			if (dm == null) return "Full-Screen";
			return new StringBuffer("Full-Screen ")
			.append(dm.getWidth())
			.append("x")
			.append(dm.getHeight())
			.append("x")
			.append(dm.getBitDepth())
			.append(" ")
			.append(dm.getRefreshRate())
			.append(" Hz")
			.toString();
		}
	}

	/**
	 * The options are gathered on the calling thread. The frame is built later on the event
	 * thread, so the constructor returns before any window exists.
	 */
	public DisplayConfigurationWindow()
	{
		final Vector conf = new Vector();
		GetConfigurations(conf);

		// build the window on the Swing event thread
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				final JFrame f = new JFrame("Configuration");

				f.addWindowListener(new WindowAdapter()
				{
					public void windowClosing(WindowEvent e)
					{
						f.hide();
						f.dispose();
						selectedConfig = null;
						synchronized (DisplayConfigurationWindow.this)
						{
							done = true;
							DisplayConfigurationWindow.this.notifyAll();
						}
					}
				});

				JPanel pane = new JPanel();
				pane.setLayout(new GridLayout(2, 0));

				JButton startButton = new JButton("Start");
				startButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						f.hide();
						f.dispose();
						// Index 0 (Windowed) is preselected. getSelectedValue gives null when
						// nothing is selected.
						selectedConfig = (Config) list.getSelectedValue();
						synchronized (DisplayConfigurationWindow.this)
						{
							done = true;
							DisplayConfigurationWindow.this.notifyAll();
						}
					}
				});
				pane.add(startButton);

				JButton exitButton = new JButton("Exit");
				exitButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						f.hide();
						f.dispose();
						selectedConfig = null;
						synchronized (DisplayConfigurationWindow.this)
						{
							done = true;
							DisplayConfigurationWindow.this.notifyAll();
						}
					}
				});
				pane.add(exitButton);

				list = new JList(conf);
				list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				list.setSelectedIndex(0);
				JScrollPane listScroller = new JScrollPane(list);
				listScroller.setPreferredSize(new Dimension(200, 200));

				f.getContentPane().add(listScroller,     "Center");
				// "First" is the BorderLayout page-start constraint, so the buttons sit above the
				// list.
				f.getContentPane().add(pane,      "First");
				f.pack();
				f.show();
			}
		});
	}

	/**
	 * The loop re-checks done after each wakeup. An interrupt stops the wait and returns whatever
	 * selectedConfig holds at that point.
	 */
	public static Config Query()
	{
		DisplayConfigurationWindow w = new DisplayConfigurationWindow();
			synchronized (w)
			{
				while (!w.done)
					try
					{
						w.wait();
					}
					catch (InterruptedException ex)
					{
						break;
					}
			}
		return w.selectedConfig;
	}
}
