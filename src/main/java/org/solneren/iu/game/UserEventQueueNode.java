package org.solneren.iu.game;

/**
 * One user input event, as kept in the UserEventQueue.
 * Key events carry the key code, mouse events
 * the position.
 */
public class UserEventQueueNode
{
	public static final int KEY_PRESS = 0;
	public static final int KEY_RELEASE = 1;
	public static final int MOUSE_MOVE = 2;
	public static final int MOUSE_PRESS = 3;
	public static final int MOUSE_RELEASE = 4;

	public int type;
	public int x;
	public int y;
	public int code;

	public UserEventQueueNode(int type, int x, int y, int code)
	{
		this.type = type;
		this.x = x;
		this.y = y;
		this.code = code;
	}
}
