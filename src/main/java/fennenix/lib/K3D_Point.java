/*
 * Mutable x, y, z triple with a copy constructor, so an owner can hold vertices separate from the
 * array it was given.
 */
package fennenix.lib;

class K3D_Point {
  double x, y, z;
  
  K3D_Point() {
    x = 0; y = 0; z = 0;
  } 
  
  K3D_Point(double p_x, double p_y, double p_z) {
    x = p_x; y = p_y; z = p_z;
  } 
  
  K3D_Point(K3D_Point P) {
    x = P.x; y = P.y; z = P.z;
  } 
}
