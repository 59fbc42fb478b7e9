/*
 * Rebuilds the inherited polygonList as a faceted diamond. A rim of sides points lies at y 0 with
 * radius flatWidth*scale/10. Each rim segment gets a triangle up to an apex at y scale/10 and a
 * quad down toward a lower apex, cut short by gradient. One last polygon closes the bottom. With
 * the defaults (4 sides, scale 10000), the radius and apex height are both 1000.
 */
package fennenix.lib;

////////////////////////////////////////////////////////////////////////////////
// K3D_Diamond
// API for diamond type object
// 

public class K3D_Diamond extends K3D_Object
{
    //-------------------- Public interfaces ---------------------------------
    public K3D_Diamond()
    {
	set(4, 1, 1.0/4, 10000);
    }

    public K3D_Diamond(int sides)
    {
	set(sides, 1, 1.0/4, 10000);
    }

    public K3D_Diamond(int sides, double flatWidth)
    {
	set(sides, flatWidth, 1.0/4, 10000);
    }

    public K3D_Diamond(int sides, double flatWidth, double gradient)
    {
	set(sides, flatWidth, gradient, 10000);
    }

    public K3D_Diamond(int sides, double flatWidth, double gradient,
    double scale)
    {
	set(sides, flatWidth, gradient, scale);
    }

    public final void set()
    {
	set(4, 1, 1.0/4, 10000);
    }

    public final void set(int sides)
    {
	set(sides, 1, 1.0/4, 10000);
    }

    public final void set(int sides, double flatWidth)
    {
	set(sides, flatWidth, 1.0/4, 10000);
    }

    public final void set(int sides, double flatWidth, double gradient)
    {
	set(sides, flatWidth, gradient, 10000);
    }

    public final void set(int sides, double flatWidth, double gradient,
    double scale)
    {
	// The old list is dropped first, so sides of zero or less leaves the object with no polygons.
	if (polygonList!=null) {
	    for (int i=0; i<polygonList.length; i++)
		polygonList[i] = null;
	    polygonList=null;
	}
	if (sides > 0) {
	    // Fewer than four sides are raised to four.
	    if (sides<4) sides=4;
	    double[] p = new double[2];
	    K3D_Point[] pointList = new K3D_Point[sides];
	    K3D_Point[] topbottom = new K3D_Point[sides];
	    //top = polygonList[i*2]; side = polygonList[i*2+1]; bottom = topbottom
	    polygonList = new K3D_Polygon[sides*2+1];
	    int i;
	    for (i=0; i<pointList.length; i++)
		pointList[i] = new K3D_Point();

	    // Each step places neighbouring rim points at 360*i/sides and 360*(i+1)/sides degrees,
	    // held as (angle, radius) in x and z until polarToCartesian turns them into x and z.
	    for (i=0; i<sides; i++) {
		//TOP
		pointList[0].x=360.0*(i)/sides;
		pointList[0].y=0;
		pointList[0].z=flatWidth*scale/10;
		p[0] = pointList[0].x;
		p[1] = pointList[0].z;
		K3D.polarToCartesian(p);
		pointList[0].x=p[0];
		pointList[0].z=p[1];

		pointList[1].x=360.0*(i+1)/sides;
		pointList[1].y=0;
		pointList[1].z=flatWidth*scale/10;
		p[0] = pointList[1].x;
		p[1] = pointList[1].z;
		K3D.polarToCartesian(p);
		pointList[1].x=p[0];
		pointList[1].z=p[1];

		pointList[2].x=0;
		pointList[2].y=scale/10;
		pointList[2].z=0;
		polygonList[i*2] = new K3D_Polygon(pointList, 3);

		//SIDE
		pointList[2].y*=-1;
		pointList[3].x=pointList[2].x;
		pointList[3].y=pointList[2].y;
		pointList[3].z=pointList[2].z;

		// The lower edge points move from the lower apex toward the rim by 1-gradient. With
		// gradient 1/4 and the defaults they sit at 75% of the radius with y -250.
		pointList[2].x+=(pointList[1].x-pointList[2].x)*
		    (1-gradient);
		pointList[2].y*=(gradient);
		pointList[2].z+=(pointList[1].z-pointList[2].z)*
		    (1-gradient);

		pointList[3].x+=(pointList[0].x-pointList[3].x)*
		    (1-gradient);
		pointList[3].y*=(gradient);
		pointList[3].z+=(pointList[0].z-pointList[3].z)*
		    (1-gradient);

		polygonList[i*2+1] = new K3D_Polygon(pointList, 4);
		// Keeps the lower point under each segment's first rim point for the bottom polygon.
		topbottom[i] = new K3D_Point(pointList[3]);
	    }

	    //BOTTOM
	    polygonList[i*2] = new K3D_Polygon(topbottom, sides);
	}
	return;
    }
}
