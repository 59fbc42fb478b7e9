/*
 * Checks that KAlarm, built on an Activity that implements KAlarm.OnAlarm, schedules an
 * elapsed-realtime wakeup alarm that is allowed while idle. It also checks that the alarm calls
 * onAlarm when its PendingIntent fires, and that after cancel it neither stays scheduled nor
 * reacts to a broadcast.
 */
package fennenix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class KAlarmTest {
	/** The caller KAlarm needs: an Activity that implements OnAlarm. */
	public static class AlarmActivity extends Activity implements KAlarm.OnAlarm {
		/**
		 * Counts onAlarm calls, so the test can see whether a delivery reached the activity.
		 */
		int alarms;

		public void onAlarm() {
			alarms++;
		}
	}

	@Test
	public void setSchedulesFiresAndCancelRemoves() throws Exception {
		AlarmActivity act = Robolectric.buildActivity(AlarmActivity.class).setup().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager)act.getSystemService(Context.ALARM_SERVICE));
		KAlarm alarm = new KAlarm(act);

		alarm.set(Calendar.getInstance().getTimeInMillis() + 60000);
		ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, scheduled.getType());
		assertTrue(scheduled.isAllowWhileIdle());
		// A wall-clock time one minute ahead is expected to become an elapsed-realtime trigger
		// about 60000 ms out. The one-second slack covers the time that passes between the two
		// clock reads.
		long delay = scheduled.getTriggerAtMs() - SystemClock.elapsedRealtime();
		assertTrue(delay + " ms", delay > 59000 && delay <= 60000);

		scheduled.operation.send();
		// Delivery runs on the main looper, so the looper is drained before the count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, act.alarms);

		alarm.cancel();
		assertNull(alarms.getNextScheduledAlarm());
		// An intent whose action is the package name is sent by hand; the count staying at 1 shows
		// nothing receives it after cancel.
		act.sendBroadcast(new Intent(act.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, act.alarms);
	}
}
