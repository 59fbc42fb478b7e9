/*
 * Checks that a CanvasView passes its drawing and touch events to the listener given at
 * construction. The test class is that listener. Its callbacks record the canvas and event they
 * get, so the test can check they are the same objects that were passed in.
 */
package fennenix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CanvasViewTest implements CanvasView.CanvasViewListener {
	private Canvas drawnOn;
	private MotionEvent touched;

	public boolean onDraw(CanvasView view, Canvas canvas) {
		// The rect and width assertions run after this call; a 100 x 50 layout is expected to give
		// a right of 99 and a bottom of 49.
		view.resetRect();
		drawnOn = canvas;
		return true;
	}

	public boolean onTouchEvent(CanvasView view, MotionEvent event) {
		touched = event;
		return true;
	}

	@Test
	public void drawingAndTouchGoToTheListener() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		CanvasView view = new CanvasView(act, this);
		view.layout(0, 0, 100, 50);
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		assertSame(canvas, drawnOn);
		assertEquals(99, view.rect.right);
		assertEquals(49, view.rect.bottom);
		assertEquals(100, view.width);

		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
		assertTrue(view.dispatchTouchEvent(down));
		assertSame(down, touched);
		view.setListener(null);
		// With the listener set to null, dispatch is expected to report the same event as not
		// handled.
		assertFalse(view.dispatchTouchEvent(down));
	}
}
