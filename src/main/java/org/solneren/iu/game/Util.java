/*
 * Static 2D geometry helpers: distance, wrapping an angle into the range -pi to pi, and overlap
 * tests between circles, points and line segments. The point and segment tests build on the circle
 * test.
 */
package org.solneren.iu.game;

public class Util {

	public static double dist(double x1, double y1, double x2, double y2)
	{
		return Math.sqrt(((x2-x1)*(x2-x1)) + ((y2-y1)*(y2-y1)));
	}
	
    public static double constrain(double angle)
    {
        // Wraps the angle by whole turns: for example, 4.0 becomes about -2.283. Exactly pi and
        // -pi are left unchanged.
        while(angle > Math.PI)
            angle -= Math.PI * 2.0;
        while(angle < -Math.PI)
            angle += Math.PI * 2.0;
        return angle;
    }
    
	public static boolean DoCircleCircleIntersect(double centerx1, double centery1, double radius1, double centerx2, double centery2, double radius2)
	{
		double dx=centerx2-centerx1;
		double dy=centery2-centery1;
		double dr=radius1+radius2;

		// Compares the squared distance with the squared sum of the radii, which avoids a square
		// root; touching circles count as intersecting.
		double dd=(dx*dx)+(dy*dy);
		
		if(dd <= dr*dr)
			return true;
		return false;
	}
	
	public static boolean DoCirclePointIntersect(double centerx1, double centery1, double radius1, double centerx2, double centery2)
	{
		// A point is treated as a circle of radius zero.
		double radius2=0.0;
		return DoCircleCircleIntersect(centerx1,centery1,radius1,centerx2,centery2,radius2);
	}
	
	public static boolean DoCircleLineIntersect(double centerx, double centery, double radius1, double linex1, double liney1, double linex2, double liney2)
	{
		// points in circles
		if(DoCirclePointIntersect(centerx,centery,radius1,linex1,liney1))
			return true;
		if(DoCirclePointIntersect(centerx,centery,radius1,linex2,liney2))
			return true;
		
			// line intersection
		double dx = linex2 - linex1;
		double dy = liney2 - liney1;
		
		// a is the projection of the centre onto the segment, as a fraction of the segment's
		// length. For example, centre (1,1) on the segment (0,0)-(2,0) gives a=0.5 and a closest
		// point of (1,0).
		double a = (centerx * dx - linex1 * dx + centery * dy - liney1 * dy) / (dx * dx + dy * dy);
		
		// Outside 0..1 the closest point lies beyond an endpoint, and both endpoints were already
		// tested.
		if (a < 0.0 || a > 1.0)
			return false;

		return DoCirclePointIntersect(centerx,centery,radius1,linex1+a*dx,liney1+a*dy);
	}
	
	public static boolean DoLineLineIntersect(double l1x1, double l1y1, double l1x2, double l1y2, double l2x1, double l2y1, double l2x2, double l2y2)
	{
		double dl1x = (l1x2 - l1x1);
		double dl1y = (l1y2 - l1y1);
		double dl2x = (l2x2 - l2x1);
		double dl2y = (l2y2 - l2y1);
		
		// anum/denom and bnum/denom are the positions of the crossing along each segment, and both
		// must lie in 0..1. Comparing the numerators with denom instead of dividing handles either
		// sign of denom. For example, (0,0)-(2,2) and (0,2)-(2,0) give a denom of -8 and
		// numerators of -4, so a=b=0.5.
		double denom = (dl2y * dl1x - dl2x * dl1y);
		double anum = (l2x1 - l1x1) * dl2y + (l1y1 - l2y1) * dl2x;
		double bnum = (l1y1 - l2y1) * dl1x + (l2x1 - l1x1) * dl1y;

		if (denom < 0.0)
		{
			if (anum > 0.0) return false;
			if (bnum > 0.0) return false;

			if (anum < denom) return false;
			if (bnum < denom) return false;
		}
		else
		{
			// When denom is zero (parallel lines), only zero numerators pass, which happens when
			// the lines are collinear.
			if (anum < 0.0) return false;
			if (bnum < 0.0) return false;

			if (anum > denom) return false;
			if (bnum > denom) return false;
		}
		return true;
	}
}
