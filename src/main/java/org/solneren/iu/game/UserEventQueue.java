/*
 * Collects keyboard and mouse input into a first-in, first-out queue that a game loop drains with
 * nextEvent, and separately tracks which keys are held. The queue is guarded by this object's
 * monitor and the key map by its own, so both can be used from different threads.
 */
package org.solneren.iu.game;

import java.util.HashMap;
import java.util.LinkedList;

public class UserEventQueue
{
	LinkedList events=new LinkedList();
	
	HashMap downkeys = new HashMap();
	public boolean isKeyDown(int key)
	{
		synchronized(downkeys)
		{
			// A released key keeps its entry with a null value, which counts as not held.
			return downkeys.get(new Integer(key)) != null;
		}
	}

	public void keyPress(int key)
	{
		synchronized(downkeys)
		{
			downkeys.put(new Integer(key), true);
		}
		addEvent(new UserEventQueueNode(UserEventQueueNode.KEY_PRESS,0,0,key));
	}

	public void keyRelease(int key)
	{
		synchronized(downkeys)
		{
			downkeys.put(new Integer(key), null);
		}
		addEvent(new UserEventQueueNode(UserEventQueueNode.KEY_RELEASE,0,0,key));
	}
	public synchronized void mouseMove(int x, int y)
	{
		// Consecutive moves collapse into one event: if the newest queued event is a move, it is
		// updated in place. For example, moves to (1,1) and then (2,2) leave a single node at
		// (2,2).
		if(!events.isEmpty())
		{
			UserEventQueueNode node=(UserEventQueueNode)events.getLast();
			if(node.type == UserEventQueueNode.MOUSE_MOVE)
			{
				node.x=x;
				node.y=y;
				return;
			}
		}
		addEvent(new UserEventQueueNode(UserEventQueueNode.MOUSE_MOVE,x,y,0));
	}
	public void mousePress(int x, int y)
	{
		addEvent(new UserEventQueueNode(UserEventQueueNode.MOUSE_PRESS,x,y,0));
	}
	public void mouseRelease(int x, int y)
	{
		addEvent(new UserEventQueueNode(UserEventQueueNode.MOUSE_RELEASE,x,y,0));
	}
	public void loseFocus()
	{
		synchronized(downkeys)
		{
			// Clears the held keys without queueing any release events.
			downkeys.clear();
		}
	}
	public void gainFocus()
	{
	}
	
	synchronized void addEvent(UserEventQueueNode ev)
	{
		events.add(ev);
	}

	public synchronized UserEventQueueNode nextEvent()
	{
		if(events.isEmpty())
			return null;
		return (UserEventQueueNode) events.removeFirst();
	}
}
