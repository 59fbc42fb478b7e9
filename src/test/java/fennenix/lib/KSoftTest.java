/*
 * Checks that KSoft.aboutBox shows a dialog whose text view holds the name and a "Version: " line
 * framed by newlines, and that clicking the dialog's button closes it.
 */
package fennenix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KSoftTest {
	@Test
	public void aboutBoxShowsNameAndVersionAndCloses() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		KSoft.aboutBox(act, "Play", "1.2");
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("\nPlay\nVersion: 1.2\n", ((TextView)about.findViewById(84)).getText().toString());
		// The view with id 66 dismisses the dialog when it is clicked.
		about.findViewById(66).performClick();
		assertFalse(about.isShowing());
	}
}
