/*
 * Launches MainActivity, which shows a HistDlg on today's date. The test then clicks the dialog's
 * views to step that date and compares the date fields and the event text with a Calendar stepped
 * the same way. findHistoricalEvents is tested on its own with a small event list.
 */
package fennenix.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void historyDialogOpensOnTodayAndStepsTheDate()
	{
		Calendar day = Calendar.getInstance();
		Robolectric.buildActivity(MainActivity.class).setup();
		HistDlg dlg = (HistDlg)ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		assertDay(dlg, day);

		// From 12/07 the steps reach 12/08, 12/07, 12/08, 01/08 and 01/15; 12/08 has two bundled events.
		dlg.calendar.set(2026, Calendar.DECEMBER, 7);
		day.set(2026, Calendar.DECEMBER, 7);
		String dec8 = "-1943 Jim Morrison is born in Melbourne, Florida\n-1980 John Lennon is shot dead in New York\n", none = "-No events\n";
		// Each step is {id of the view to click, Calendar field, amount}; the month step from
		// December 8 rolls over into January of the next year.
		int[][] steps = {{62, Calendar.DATE, 1}, {60, Calendar.DATE, -1}, {100, Calendar.DATE, 1}, {109, Calendar.MONTH, 1}, {119, Calendar.DATE, 7}};
		String[] events = {dec8, none, dec8, none, none};
		for (int i = 0; i < steps.length; i++)
		{
			dlg.findViewById(steps[i][0]).performClick();
			day.add(steps[i][1], steps[i][2]);
			assertDay(dlg, day);
			assertEquals(events[i], text(dlg, 116));
		}
	}

	@Test
	public void findHistoricalEventsMatchesTheDateOrGivesNone()
	{
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		String events = "01/02 1990 first\n03/04 1991 second\n01/02 1992 third\n";
		assertEquals("-1990 first\n-1992 third\n", act.findHistoricalEvents(events, "01/02", "none"));
		// Only lines that start with the exact MM/dd key match, so "02/01" finds nothing and the
		// fallback is returned unchanged. Matching lines become a dash, the year and the text.
		assertEquals("none", act.findHistoricalEvents(events, "02/01", "none"));
	}

	private static void assertDay(HistDlg dlg, Calendar day)
	{
		// The expected texts are a two-digit day, the short month name plus a space, and the short
		// weekday plus a comma and a space, all in US English.
		assertEquals(String.format("%02d", day.get(Calendar.DAY_OF_MONTH)), text(dlg, 100));
		assertEquals(day.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US) + " ", text(dlg, 109));
		assertEquals(day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US) + ", ", text(dlg, 119));
	}

	private static String text(HistDlg dlg, int id)
	{
		return ((TextView)dlg.findViewById(id)).getText().toString();
	}
}
