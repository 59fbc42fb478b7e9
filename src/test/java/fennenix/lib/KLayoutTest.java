/*
 * Checks how KLayout places the views that its add methods create inside a RelativeLayout, by
 * reading back the rules in each view's layout parameters. A style string, set at construction or
 * through setLayoutStyle, decides which neighbour a new view is anchored to and on which side.
 * Radio buttons are gathered into a shared group, and addViews arranges a batch of views into a
 * grid. All tests use one Robolectric activity as the context.
 */
package fennenix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static android.widget.RelativeLayout.ABOVE;
import static android.widget.RelativeLayout.ALIGN_LEFT;
import static android.widget.RelativeLayout.ALIGN_PARENT_TOP;
import static android.widget.RelativeLayout.ALIGN_TOP;
import static android.widget.RelativeLayout.BELOW;
import static android.widget.RelativeLayout.LEFT_OF;
import static android.widget.RelativeLayout.RIGHT_OF;
import static android.widget.RelativeLayout.TRUE;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KLayoutTest {
	private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Reads one rule from the view's RelativeLayout parameters: 0 means the verb is unset, TRUE
	 * marks a set boolean verb, and any other value is the id of the anchor view. The cast throws
	 * if the view was given some other kind of layout parameters.
	 */
	private static int rule(View v, int verb) {
		return ((RelativeLayout.LayoutParams)v.getLayoutParams()).getRules()[verb];
	}

	@Test
	public void addersLineViewsUpInTheLayoutStyle() {
		// Under "H" each new view goes right of the one before it and aligns with its top, and ids
		// are handed out one after another.
		KLayout row = new KLayout(act, "H");
		View a = row.addTextView("a");
		View b = row.addButton("b");
		View c = row.addCheckBox("c");
		assertEquals(a.getId(), rule(b, RIGHT_OF));
		assertEquals(a.getId(), rule(b, ALIGN_TOP));
		assertEquals(b.getId(), rule(c, RIGHT_OF));
		assertEquals(0, rule(b, BELOW));
		assertEquals(a.getId() + 1, b.getId());

		KLayout column = new KLayout(act, "v");
		View d = column.addKView(0, null, 0, 0, "d");
		View e = column.addEditText("e");
		// The explicit rule pairs take the place of the usual BELOW, but the left alignment with
		// the previous view e is still added.
		View f = column.addImageView(0, new int[] {ALIGN_PARENT_TOP, TRUE}, 0, 0);
		assertEquals(d.getId(), rule(e, BELOW));
		assertEquals(d.getId(), rule(e, ALIGN_LEFT));
		assertEquals(TRUE, rule(f, ALIGN_PARENT_TOP));
		assertEquals(0, rule(f, BELOW));
		assertEquals(e.getId(), rule(f, ALIGN_LEFT));
		// setLayoutStyle returns the layout, so setKey can be chained onto it; with "-v" the next
		// view goes above the key view d.
		column.setLayoutStyle("-v").setKey(d.getId());
		View g = column.addProgressBar(0, null, 0, 0);
		assertEquals(d.getId(), rule(g, ABOVE));
		// With "-h" the anchor is g, the view added last, and the new view goes to its left.
		column.setLayoutStyle("-h");
		assertEquals(g.getId(), rule(column.addToggleButton(), LEFT_OF));
	}

	@Test
	public void idPacksTheNameAndFindsTheView() {
		assertEquals(0x6162, KLayout.ID("ab"));
		assertEquals(0, KLayout.ID(null));
		KLayout layout = new KLayout(act, "v");
		View v = layout.addTextView("ab", "text");
		assertSame(v, layout.findViewById("ab"));
	}

	@Test
	public void consecutiveRadioButtonsShareAGroup() {
		KLayout layout = new KLayout(act, "v");
		RadioButton a = layout.addRadioButton("a");
		RadioButton b = layout.addRadioButton("b");
		assertSame(a.getParent(), b.getParent());
		// A run of consecutive radio buttons sits in the one group that getRadioGroup returns, so
		// checking b unchecks a.
		assertSame(layout.getRadioGroup(), a.getParent());
		a.setChecked(true);
		b.setChecked(true);
		assertFalse(a.isChecked());
		View gap = layout.addTextView("gap");
		// A view that follows the run is anchored below the group itself, not below the last radio
		// button.
		assertEquals(((View)a.getParent()).getId(), rule(gap, BELOW));
		RadioButton c = layout.addRadioButton("c");
		// A radio button added after the run is broken starts a fresh group, and that group is not
		// the layout itself.
		assertNotSame(a.getParent(), c.getParent());
		assertTrue(c.getParent() != layout);
	}

	@Test
	public void addViewsMakesAGrid() {
		KLayout layout = new KLayout(act);
		View[] v = new View[5];
		for (int i = 0; i < v.length; i++)
			v[i] = new View(act);
		// With two views per row, the five views form the rows v0 v1, v2 v3 and v4. Each row sits
		// below the last view of the row before it, and the first row sits below and to the right
		// of the spacer that becomes child 0.
		layout.addViews(v, 2, null, 10, 10);
		int spacer = layout.getChildAt(0).getId();
		assertEquals(spacer, rule(v[0], RIGHT_OF));
		assertEquals(spacer, rule(v[0], BELOW));
		assertEquals(v[0].getId(), rule(v[1], RIGHT_OF));
		assertEquals(spacer, rule(v[1], BELOW));
		assertEquals(v[1].getId(), rule(v[2], BELOW));
		assertEquals(v[2].getId(), rule(v[3], RIGHT_OF));
		assertEquals(v[1].getId(), rule(v[3], BELOW));
		assertEquals(v[3].getId(), rule(v[4], BELOW));

		KLayout columns = new KLayout(act);
		View[] w = {new View(act), new View(act), new View(act)};
		// A negative count works column by column instead: w1 goes below w0, and w2 starts a
		// second column to the right of w1.
		columns.addViews(w, -2);
		assertEquals(w[0].getId(), rule(w[1], BELOW));
		assertEquals(w[1].getId(), rule(w[2], RIGHT_OF));
	}
}
