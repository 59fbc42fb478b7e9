/*
 * Builds a K3D_Diamond and checks its polygons' vertices, their z positions, turning, moving,
 * depth ordering and 2D projection. It then checks the min, max and average point helpers on K3D.
 * Every step works on the same polygon objects, so each assertion sees the effect of all turns and
 * moves made before it.
 */
package fennenix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class K3DTest {
	/**
	 * Coordinates are compared to within 1e-6 because turning goes through floating-point
	 * trigonometry.
	 */
	private static void assertVertex(double x, double y, double z, K3D_Point p) {
		assertEquals(x, p.x, 1e-6);
		assertEquals(y, p.y, 1e-6);
		assertEquals(z, p.z, 1e-6);
	}

	@Test
	public void diamondBuildsTurnsMovesOrdersAndProjects() {
		K3D_Diamond diamond = new K3D_Diamond();
		// Four sides give a top and a side face each, and one bottom face.
		assertEquals(9, diamond.getPolygonCount());
		K3D_Polygon top = diamond.getPolygon(0);
		assertVertex(0, 0, 1000, top.vertexList[0]);
		assertVertex(-1000, 0, 0, top.vertexList[1]);
		assertVertex(0, 1000, 0, top.vertexList[2]);
		assertEquals(500, top.getZPosition(), 1e-6);
		assertVertex(-750, -250, 0, diamond.getPolygon(1).vertexList[2]);
		K3D_Polygon bottom = diamond.getPolygon(8);
		assertEquals(4, bottom.vertexList.length);
		assertVertex(0, -250, 750, bottom.vertexList[0]);

		diamond.turn(0, 90, 0);
		// A 90-degree turn about y takes (0, 0, 1000) to (-1000, 0, 0) and (-1000, 0, 0) to (0, 0,
		// -1000).
		assertVertex(-1000, 0, 0, top.vertexList[0]);
		assertVertex(0, 0, -1000, top.vertexList[1]);
		assertEquals(-500, top.getZPosition(), 1e-6);
		diamond.move(0, 0, 5000);
		assertVertex(0, 1000, 5000, top.vertexList[2]);
		// Moving adds 5000 to every z, so this face's z position goes from -500 to 4500.
		assertEquals(4500, top.getZPosition(), 1e-6);

		diamond.order();
		// After order, each face's z position is at least that of the face after it.
		for (int i = 1; i < diamond.getPolygonCount(); i++)
			assertTrue(diamond.getPolygon(i - 1).getZPosition() >= diamond.getPolygon(i).getZPosition());

		Point[] pts = {new Point(), new Point(), new Point(), new Point()};
		// The triangle's three points go into pts[1] to pts[3]. For example, (-1000, 0, 5000) with
		// 1000 as the last argument becomes -1000 * 1000 / 5000 = -200.
		assertEquals(3, top.project2D(pts, 1, 0, 0, 0, 1000));
		assertEquals(new Point(-200, 0), pts[1]);
		assertEquals(new Point(0, 0), pts[2]);
		assertEquals(new Point(0, 200), pts[3]);
		top.project2D(pts, 1, 0, 0, 0, 1000, 2, 10, 20);
		// The extra arguments scale and then shift: -200 * 2 + 10 = -390 and 0 * 2 + 20 = 20.
		assertEquals(new Point(-390, 20), pts[1]);

		Point[] shape = {pts[1], new Point(0, 250), new Point(30, -40)};
		assertEquals(new Point(-390, -40), K3D.minPoint(shape));
		assertEquals(new Point(30, 250), K3D.maxPoint(shape));
		// The average is rounded: x is (-390 + 0 + 30) / 3 = -120 and y is (20 + 250 - 40) / 3 =
		// 76.67, which becomes 77.
		assertEquals(new Point(-120, 77), K3D.avgPoint(shape));
	}
}
