/*
 * Checks KDialog's message, list, choice, custom-view and splash dialogs on both rendering paths:
 * its own KView widgets and the stock AlertDialog views. The static useKViews flag switches
 * between the two. Every click goes through one shared listener into the clicks list, so the order
 * of entries in that list is the main check. On the stock path the tests drain the main looper
 * before reading clicks. The After method sets the flag back to true so one test's change does not
 * carry into the next.
 */
package fennenix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KDialogTest {
	private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<Integer> clicks = new ArrayList<>();
	/**
	 * Records each reported index; cancelling is expected to report -1.
	 */
	private final KDialog.OnClickListener handler = new KDialog.OnClickListener() {
		public void onClick(int which) {
			clicks.add(which);
		}
	};

	@After
	public void stockViewsOff() {
		KDialog.useKViews = true;
	}

	private AlertDialog message() {
		// Yes, Maybe and No are expected to report 0, 1 and 2 on both paths.
		return KDialog.dlg(act, null, "Title", "Message", "Yes", "Maybe", "No", true, handler);
	}

	@Test
	public void messageButtonsReportTheirIndexOnBothPaths() {
		for (int id = 1; id <= 3; id++) {
			AlertDialog d = message();
			// On the KView path the message text has view id 109 and the buttons have ids 1 to 3.
			// A fresh dialog is built each time because a click closes it.
			assertEquals("Message", ((TextView)d.findViewById(109)).getText().toString());
			d.findViewById(id).performClick();
			assertFalse(d.isShowing());
		}
		KDialog.useKViews = false;
		for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE})
			message().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Button ids 1 to 3 report 0 to 2, the same as the stock positive, neutral and negative
		// buttons.
		assertEquals(Arrays.asList(0, 1, 2, 0, 1, 2), clicks);
	}

	@Test
	public void plainListClosesOnTheEntryTapped() {
		AlertDialog d = KDialog.dlg(act, new String[] {"a", "b", "c"}, true, handler);
		// List entry ids start at 1, so id 2 is "b" and reports index 1.
		assertEquals("b", ((TextView)d.findViewById(2)).getText().toString());
		d.findViewById(2).performClick();
		assertFalse(d.isShowing());
		KDialog.useKViews = false;
		d = KDialog.dlg(act, new String[] {"a", "b", "c"}, true, handler);
		// The stock list is clicked by position, so position 2 reports 2.
		shadowOf(d).clickOnItem(2);
		assertEquals(Arrays.asList(1, 2), clicks);
	}

	@Test
	public void choiceListsShowTheirStatesAndStayOpen() {
		// The checked array is shorter than the list, and entries beyond it are expected to show
		// unchecked.
		AlertDialog multi = KDialog.dlg(act, new String[] {"a", "b", "c"}, new boolean[] {true, false}, handler);
		assertTrue(((KView)multi.findViewById(1)).isChecked());
		assertFalse(((KView)multi.findViewById(2)).isChecked());
		assertFalse(((KView)multi.findViewById(3)).isChecked());
		multi.findViewById(3).performClick();
		// A multiple-choice dialog stays open after a click and reports index 2 for id 3.
		assertTrue(multi.isShowing());

		AlertDialog single = KDialog.dlg(act, new String[] {"a", "b", "c"}, 1, handler);
		assertFalse(((KView)single.findViewById(1)).isChecked());
		assertTrue(((KView)single.findViewById(2)).isChecked());
		single.findViewById(1).performClick();
		assertTrue(single.isShowing());

		KDialog.useKViews = false;
		AlertDialog stock = KDialog.dlg(act, new String[] {"a", "b"}, new boolean[] {false, true}, handler);
		shadowOf(stock).clickOnItem(0);
		stock = KDialog.dlg(act, new String[] {"a", "b"}, 1, handler);
		assertEquals(1, stock.getListView().getCheckedItemPosition());
		shadowOf(stock).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		// In order: 2 from the KView multi-choice list, 0 from the KView single-choice list, then
		// 0 from each of the stock lists.
		assertEquals(Arrays.asList(2, 0, 0, 0), clicks);
	}

	@Test
	public void customViewAndCancel() {
		TextView custom = new TextView(act);
		AlertDialog d = KDialog.dlg(act, custom, true);
		assertTrue(d.isShowing());
		// The custom view is expected to sit inside the dialog's own window.
		assertSame(d.getWindow().getDecorView(), custom.getRootView());
		AlertDialog list = KDialog.dlg(act, new String[] {"a"}, true, handler);
		list.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(-1), clicks);
	}

	@Test
	public void splashClosesItselfAndShowDlgFillsThePortraitWidth() {
		// The 1.5 means seconds: the splash still shows after 1.4 s and is gone by 1.6 s.
		AlertDialog splash = KDialog.splash(act, "Hello", 1.5, true);
		assertTrue(splash.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertTrue(splash.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(splash.isShowing());

		Dialog dialog = new Dialog(act);
		KDialog.showDlg(act, dialog);
		assertTrue(dialog.isShowing());
		// showDlg stretches the window to MATCH_PARENT width.
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().width);
	}
}
