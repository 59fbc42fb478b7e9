/*
 * Drives an InteractiveImageView that shows a 1000 x 500 bitmap in a 500 x 250 view. It checks
 * animated zoom and move, one-finger panning with and without horizontal tiling, and two-finger
 * pinch. The test class is the listener and keeps only events 90 and 77 with their ids, so each
 * zoom or move call can be matched to its report. Animations are finished by advancing the main
 * looper. Touches are built as multi-pointer MotionEvents and fed straight to onTouchEvent.
 */
package fennenix.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InteractiveImageViewTest implements InteractiveImageView.InteractiveImageViewListener {
	private final List<String> events = new ArrayList<>();
	private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

	public void onUserEvent(int event, Point imagePt, int id) {
		// The zoom test expects 90 with id 5 after zoom and 77 with id 6 after move, in that
		// order.
		if (event == 90 || event == 77)
			events.add(event + ":" + id);
	}

	public boolean onDraw(Canvas canvas, Paint paint, Rect srcRect, Rect dstRect, Bitmap image) {
		return false;
	}

	private InteractiveImageView view(String style) {
		// Tests pass either null or "hTile" as the style, and lay the view out at the same 500 x
		// 250 as the rect.
		InteractiveImageView v = new InteractiveImageView(act, new Rect(0, 0, 500, 250), Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888), style);
		v.setListener(this);
		v.layout(0, 0, 500, 250);
		return v;
	}

	private static void touch(InteractiveImageView v, int action, float... xy) {
		// xy holds one x,y pair per pointer, and pointer ids run from 0 to n-1 in that order.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		v.onTouchEvent(e);
		// The event goes back to the pool, so the view must not hold it after onTouchEvent
		// returns.
		e.recycle();
	}

	private static void idle() {
		// Two seconds of fake time are enough here for zoom and move animations to reach their
		// targets.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void zoomAndMoveReachTheirTargetsAndReport() {
		InteractiveImageView v = view(null);
		v.zoom(new Rect(100, 50, 300, 150), 5);
		idle();
		assertEquals(new Rect(100, 50, 300, 150), v.srcRect);
		// srcRect is 200 wide over a 500-wide view, a scale of 0.4, so view point (100, 50) maps
		// to 100 + 100 * 0.4 = 140 and 50 + 50 * 0.4 = 70.
		assertEquals(new Point(140, 70), v.view2Image(new Point(100, 50)));
		v.move(new Rect(10, 20, 510, 270), 6);
		idle();
		assertEquals(new Rect(10, 20, 510, 270), v.dstRect);
		// dstRect is shifted by (10, 20), so view point (110, 70) maps back to the same image
		// point (140, 70).
		assertEquals(new Point(140, 70), v.view2Image(new Point(110, 70)));
		assertEquals(List.of("90:5", "77:6"), events);
	}

	@Test
	public void dragPansTheZoomedImageWithinItsEdges() {
		InteractiveImageView v = view(null);
		v.zoom(new Rect(0, 0, 500, 250));
		idle();
		touch(v, MotionEvent.ACTION_DOWN, 300, 100);
		touch(v, MotionEvent.ACTION_MOVE, 200, 80);
		// At 1:1 zoom, dragging from (300, 100) to (200, 80) moves the window by (+100, +20) over
		// the image.
		assertEquals(new Rect(100, 20, 600, 270), v.srcRect);
		touch(v, MotionEvent.ACTION_MOVE, 1000, 80);
		// Dragging to x 1000 would put the left edge at -700, so it is held at 0 and the width of
		// 500 is kept.
		assertEquals(new Rect(0, 20, 500, 270), v.srcRect);
		touch(v, MotionEvent.ACTION_UP, 1000, 80);
	}

	@Test
	public void tilingWrapsTheWindowAroundTheImage() {
		InteractiveImageView v = view("hTile");
		v.zoom(new Rect(0, 0, 500, 250));
		idle();
		touch(v, MotionEvent.ACTION_DOWN, 0, 0);
		touch(v, MotionEvent.ACTION_MOVE, 300, 0);
		// With hTile, a 300-pixel drag to the right may take the left edge below 0 without being
		// clamped.
		assertEquals(new Rect(-300, 0, 200, 250), v.srcRect);
		touch(v, MotionEvent.ACTION_MOVE, 1100, 0);
		// A 1100-pixel drag would give -1100; wrapping by the bitmap's 1000-pixel width leaves
		// -100.
		assertEquals(new Rect(-100, 0, 400, 250), v.srcRect);
	}

	@Test
	public void pinchZooms() {
		InteractiveImageView v = view(null);
		touch(v, MotionEvent.ACTION_DOWN, 150, 125);
		// Pointer index 1 goes into the action bits to mark the second finger coming down.
		touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 125, 350, 125);
		touch(v, MotionEvent.ACTION_MOVE, 100, 125, 400, 125);
		touch(v, MotionEvent.ACTION_MOVE, 50, 125, 450, 125);
		// The fingers spread from 200 to 400 pixels apart about view point (250, 125). The window
		// is expected to become 200 x 100, centred on image point (500, 250).
		assertEquals(new Rect(400, 200, 600, 300), v.srcRect);
	}
}
