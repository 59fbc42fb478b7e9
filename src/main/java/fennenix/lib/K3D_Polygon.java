/*
 * Stores copied vertices and a cached depth z, the midpoint of the smallest and largest vertex z.
 * turn and move recompute that depth after changing vertices, K3D_Object.order sorts on it, and
 * project2D maps the vertices onto a plane for drawing.
 */
package fennenix.lib;

import android.graphics.Point;

class K3D_Polygon {
  K3D_Point[] vertexList;
  double z;
  
  public K3D_Polygon() {
    set(null);
  }

  public K3D_Polygon(K3D_Point[] pXYZPoints) {
    set(pXYZPoints);
  }
  
  public K3D_Polygon(K3D_Point[] pXYZPoints, int ptCount) {
    set(pXYZPoints, ptCount);
  }
  
  public final void set(K3D_Point[] pXYZPoints) {
    set(pXYZPoints, pXYZPoints != null ? pXYZPoints.length : 0);
  }  
  
  public final void set(K3D_Point[] pXYZPoints, int ptCount) {
    vertexList = null;
    // A null array, a count of zero or less, or a count past the array's end leaves vertexList
    // null, so turn and move do nothing and z keeps its earlier value.
    if (pXYZPoints != null && ptCount > 0 && ptCount <= pXYZPoints.length) {
      vertexList = new K3D_Point[ptCount];
      for (int i = 0; i < ptCount; i++)
        vertexList[i] = new K3D_Point(pXYZPoints[i]);
      // A turn by zero changes no vertex but computes z for the new vertices.
      turn(0, 0, 0);
    }
  }
  
  public double getZPosition() {
    return z;  
  }
  
  public void turn(double axisX, double axisY, double axisZ) {
    if (vertexList != null) {
      double m = Double.MAX_VALUE, M = -Double.MAX_VALUE;
      double[] p = new double[2];
      for (K3D_Point v : vertexList) {
        // For each nonzero axis, the other two coordinates pass through K3D.cartesianToPolar, get
        // the axis value added to their first element, and return through K3D.polarToCartesian;
        // the axes apply in x, y, z order.
        if (axisX != 0) {
          p[0] = v.y; p[1] = v.z;
          K3D.cartesianToPolar(p); p[0] += axisX; K3D.polarToCartesian(p);
          v.y = p[0]; v.z = p[1];
        }
        if (axisY != 0) {
          p[0] = v.x; p[1] = v.z;
          K3D.cartesianToPolar(p); p[0] += axisY; K3D.polarToCartesian(p);
          v.x = p[0]; v.z = p[1];
        }
        if (axisZ != 0) {
          p[0] = v.x; p[1] = v.y;
          K3D.cartesianToPolar(p); p[0] += axisZ; K3D.polarToCartesian(p);
          v.x = p[0]; v.y = p[1];
        }
        if (v.z < m) m = v.z;
        if (v.z > M) M = v.z;
      }
      z = (m + M) / 2;
    }
  }
  
  public void move(double X, double Y, double Z) {
    if (vertexList != null) {
      double m = Double.MAX_VALUE, M = -Double.MAX_VALUE;
      for (K3D_Point v : vertexList) {
        v.x += X;
        v.y += Y;
        v.z += Z;
        if (v.z < m) m = v.z;
        if (v.z > M) M = v.z;
      }
      z = (m + M) / 2;
    }
  }  
  
  public int project2D(Point[] pts, int start, double eyeX, double eyeY, double eyeZ, double planeZ) {
    return project2D(pts, start, eyeX, eyeY, eyeZ, planeZ, 1, 0, 0);
  }
  
  public int project2D(Point[] pts, int start, double eyeX, double eyeY, double eyeZ, double planeZ, double scale, int offsetX, int offsetY) {
    for (int i = 0; i < vertexList.length; i++) {
      // Scale factor from similar triangles along the line from eye to vertex: eye z 0, plane 10
      // and vertex z 20 give 0.5, so x 4 with eyeX 0 lands at 2 before scale and offset. pts must
      // already hold Point objects from start up to start plus the vertex count.
      double dz = (planeZ - eyeZ) / (vertexList[i].z - eyeZ);
      pts[start + i].x = (int)Math.round(((vertexList[i].x - eyeX) * dz + eyeX) * scale) + offsetX;
      pts[start + i].y = (int)Math.round(((vertexList[i].y - eyeY) * dz + eyeY) * scale) + offsetY;
    }
    return vertexList.length;
  }
}
