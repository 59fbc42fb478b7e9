/*
 * Static geometry helpers: the per-axis minimum, maximum and rounded mean of Point arrays, and
 * in-place conversion of a double[2] between (x, y) and (angle in degrees, length).
 */
package fennenix.lib;

import static java.lang.Math.*;

import android.graphics.Point;

////////////////////////////////////////////////////////////////////////////////
// K3D
// Internal utility class with point and coordinate helpers
// 
class K3D
{
    //-------------------- Data and member declarations ---------------------
    public final static double radToDeg = 90/acos(0);
    /**
     * acos(0) is π/2, so this is π/180, and radToDeg above is 180/π.
     */
    public final static double degToRad = acos(0)/90;

    //-------------------- Public interfaces ---------------------------------
    public static Point minPoint(Point[] pointList)
    {
	// Starts from a copy of the first point, so the input is unchanged; an empty array throws.
	Point point=new Point(pointList[0]);
	for (Point p: pointList) {
	    if  (p.x<point.x) point.x=p.x;
	    if  (p.y<point.y) point.y=p.y;
	}
	return point;
    }
	
    public static Point maxPoint(Point[] pointList)
    {
	Point point=new Point(pointList[0]);
	for (Point p: pointList) {
	    if  (p.x>point.x) point.x=p.x;
	    if  (p.y>point.y) point.y=p.y;
	}
	return point;
    }
	
    public static Point avgPoint(Point[] pointList)
    {
	double x=0, y=0;
	for (Point p: pointList) {
	    x+=p.x; y+=p.y;
	}
	return new Point(
	    (int)round(x/pointList.length),
	    (int)round(y/pointList.length));
    }
	
    public static void cartesianToPolar(double[] point)
    {
	double x=point[0];
	double y=point[1];
	// The angle is measured from the +y axis with its sign flipped: (1, 0) gives -90 and length 1,
	// and polarToCartesian maps that back to (1, 0).
	point[0]=-atan2(x, y)*radToDeg;
	point[1]=sqrt(x*x+y*y);
    }
	
    public static void polarToCartesian(double[] point)
    {
	double a=point[0]*degToRad;
	double l=point[1];
	point[0]=-l*sin(a);
	point[1]=cos(a)*l;
    }
}
