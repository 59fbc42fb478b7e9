package fennenix.lib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

public class KService extends Service {
	
	/**
	 * Defaults to the uptime in milliseconds, so notification ids vary between process starts.
	 */
	static int id = (int)SystemClock.uptimeMillis();

	public static void start (Context ctx) {
		start(ctx, 0);
	}
	
	public static void start (Context ctx, int _id) {
		// Zero keeps the current id, so an id of 0 can never be chosen.
		if (_id != 0) id = _id;
		ctx.startService(new Intent(ctx, KService.class));
	}
	
	public static void stop (Context ctx) {
		ctx.stopService(new Intent(ctx, KService.class));
	}

	@Override
	public IBinder onBind (Intent intent) { return null; }

    @Override
    public void onCreate () {
        super.onCreate();
        // Runs the service in the foreground under the current id, which keeps it alive while it
        // runs. The notification needs an icon and, from API 26, a channel.
        Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("KService", "KService", NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId("KService");
        }
        startForeground(id, builder.build());
    }
}
