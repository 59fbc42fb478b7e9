/*
 * Holds an array of polygons and hands each turn, move and depth sort on to them; polygonList
 * stays null until something in the package fills it, and each method treats null as an object
 * with no polygons.
 */
package fennenix.lib;

class K3D_Object {
  protected K3D_Polygon[] polygonList = null;
  
  public K3D_Object() {
  }
  
  public K3D_Polygon getPolygon(int idx) {
    return polygonList != null && idx >= 0 && idx < polygonList.length ? polygonList[idx] : null;
  }
  
  public int getPolygonCount() {
    return polygonList == null ? 0 : polygonList.length;
  }
      
  /**
   * Selection sort on each polygon's cached z, largest first, so it should run after turn or move
   * have refreshed those values.
   */
  public void order() {
    if (polygonList != null) {
      for (int i = 0; i < polygonList.length; i++) {
        int M = i;
        for (int j = i + 1; j < polygonList.length; j++) {
          if (polygonList[j].getZPosition() > polygonList[M].getZPosition())
            M = j;
        }
        if (M != i) {
          K3D_Polygon p = polygonList[M];
          polygonList[M] = polygonList[i];
          polygonList[i] = p;
        }        
      }
    }
  }

  public void turn(double axisX, double axisY, double axisZ) {
    if (polygonList != null)
      for (K3D_Polygon p : polygonList)
        p.turn(axisX, axisY, axisZ);
  }

  public void move(double X, double Y, double Z) {
    if (polygonList != null)
      for (K3D_Polygon p : polygonList)
        p.move(X, Y, Z);
  }
}
