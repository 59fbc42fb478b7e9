/*
 * Drives KView as a checkbox, as a radio in a numbered group and as a slider by dispatching raw
 * touch events, then reads back its state. Each view is added to a vertical KLayout and shown in
 * the activity before it is touched, so layout has run before any touch or draw.
 */
package fennenix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KViewTest {
	private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
	private final KLayout layout = new KLayout(act, "v");

	private KView add() {
		return layout.addKView(0, null, 100, 20, "item");
	}

	/**
	 * Idling the main looper lets the posted layout pass run before the test touches or draws
	 * anything.
	 */
	private void show() {
		act.setContentView(layout);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds an event at height 10 with the given action and x, delivers it through
	 * dispatchTouchEvent as the framework would, and recycles it afterwards.
	 */
	private static void touch(View v, int action, float x) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, 10, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void tap(View v, float x) {
		touch(v, MotionEvent.ACTION_DOWN, x);
		touch(v, MotionEvent.ACTION_UP, x);
	}

	@Test
	public void tapTogglesACheckboxUnlessReleasedOutside() {
		KView box = add().setState(false);
		show();
		tap(box, 50);
		assertTrue(box.isChecked());
		tap(box, 50);
		assertFalse(box.isChecked());
		touch(box, MotionEvent.ACTION_DOWN, 50);
		assertTrue(box.isPressed());
		// A release at x 150 counts as leaving the view, so the tap is dropped and the pressed
		// state is cleared.
		touch(box, MotionEvent.ACTION_UP, 150);
		assertFalse(box.isChecked());
		assertFalse(box.isPressed());
	}

	@Test
	public void checkingARadioClearsTheOthersOfItsGroup() {
		assertTrue(new KView(act).setGroup(1).setState(true).isChecked());
		KView a = add().setGroup(1).setState(true);
		KView b = add().setGroup(1).setState(false);
		KView other = add().setGroup(2).setState(true);
		show();
		tap(b, 50);
		assertTrue(b.isChecked());
		assertFalse(a.isChecked());
		assertTrue(other.isChecked());
		// Tapping a radio that is already checked leaves it checked.
		tap(b, 50);
		assertTrue(b.isChecked());
	}

	@Test
	public void sliderTurnsATouchIntoAValueInItsRange() {
		KView slider = add().setRange(0, 10).setState(0.0);
		show();
		slider.draw(new Canvas(Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888)));
		// With the range 0 to 10, x 47 gives 5 and x 12 gives 1, while x 250 stops at the top
		// value of 10.
		touch(slider, MotionEvent.ACTION_DOWN, 47);
		assertEquals(5, slider.getState(), 0);
		touch(slider, MotionEvent.ACTION_MOVE, 250);
		assertEquals(10, slider.getState(), 0);
		touch(slider, MotionEvent.ACTION_UP, 12);
		assertEquals(1, slider.getState(), 0);
		// Once disabled, the slider ignores touches and keeps the value 1.
		slider.setEnabled(false);
		touch(slider, MotionEvent.ACTION_DOWN, 47);
		touch(slider, MotionEvent.ACTION_MOVE, 250);
		assertEquals(1, slider.getState(), 0);
	}

	@Test
	public void checkboxIsCentredInTheContentBelowThePadding() {
		KView box = layout.addKView(0, null, 100, 60, null).setState(false);
		box.setPadding(0, 30, 0, 0);
		show();
		final List<RectF> drawn = new ArrayList<>();
		box.draw(new Canvas(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawRect(RectF r, Paint paint) {
				drawn.add(new RectF(r));
			}
		});
		// With 30 of top padding on a view 60 high, the first rectangle drawn starts at 34, inside
		// the content area below the padding.
		assertEquals(34, drawn.get(0).top, 0);
	}
}
