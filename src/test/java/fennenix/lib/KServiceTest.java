/*
 * Checks that KService.start issues an intent for KService, and that the service, once created,
 * runs in the foreground under the given id. Its notification must have a small icon and a channel
 * that is registered with the NotificationManager. Finally it checks that stop stops the service.
 */
package fennenix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KServiceTest {
	@Test
	public void startRunsInTheForegroundUnderTheIdAndStopStops() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		KService.start(act, 42);
		Intent started = shadowOf(act).getNextStartedService();
		assertEquals(KService.class.getName(), started.getComponent().getClassName());
		KService service = Robolectric.buildService(KService.class, started).create().get();
		assertEquals(42, shadowOf(service).getLastForegroundNotificationId());
		Notification shown = shadowOf(service).getLastForegroundNotification();
		assertNotNull(shown.getSmallIcon());
		assertNotNull(((NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(shown.getChannelId()));

		// Neither this start call nor the service built without the start intent is given an id,
		// yet the service still uses 42, so the id outlives the first intent.
		KService.start(act);
		assertEquals(42, shadowOf(Robolectric.buildService(KService.class).create().get()).getLastForegroundNotificationId());

		KService.stop(act);
		// stop is checked through the stop request that Robolectric records on the activity.
		assertEquals(KService.class.getName(), shadowOf(act).getNextStoppedService().getComponent().getClassName());
	}
}
