/*
 * Schedules a one-shot wakeup alarm that broadcasts an intent whose action is the unique string. A
 * receiver registered for that same action calls the activity's onAlarm on the UI thread. set
 * registers the receiver on first use, and cancel removes both the alarm and the receiver so that
 * a later set registers a new one.
 */
package fennenix.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.util.Calendar;

public class KAlarm {

  public static interface OnAlarm {
    public void onAlarm();
  }
    
  Activity activity;
  AlarmManager manager;
  PendingIntent pintent;
  BroadcastReceiver receiver;
  String uniqueString;

  public KAlarm(Activity act) {
    this(act, null);
  }

  public KAlarm(Activity act, String us) {
    activity = act;    
    uniqueString = us == null ? activity.getPackageName() : us;
    manager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
    pintent = PendingIntent.getBroadcast(activity, 0, new Intent(uniqueString), 0);
  }
  
  @Override
  public void finalize() {
    cancel();
    try { super.finalize(); } catch (Throwable e) {}  
  }
  
  // alarmTime is a wall-clock time in milliseconds; it is converted to the elapsed-realtime base
  public void set(long alarmTime) {
    if (receiver == null) {
      // The activity must implement OnAlarm, since the cast is made each time the broadcast
      // arrives.
      receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              ((OnAlarm)activity).onAlarm();
            }
          });
        }
      };
      activity.registerReceiver(receiver, new IntentFilter(uniqueString));
    }

    try {
      // Looked up by reflection so that platforms without this method fall back to manager.set in
      // the catch, which also catches any failure of invoke. An alarmTime of the current
      // wall-clock time plus 60000 fires 60000 ms after the current elapsed realtime.
      Method SET = manager.getClass().getMethod("setExactAndAllowWhileIdle", int.class, long.class, PendingIntent.class);
      SET.invoke(manager, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alarmTime - Calendar.getInstance().getTimeInMillis(), pintent);
    } catch (Exception e) {
      manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alarmTime - Calendar.getInstance().getTimeInMillis(), pintent);
    }
  }
  
  public void cancel() {
    if (manager != null && pintent != null)
      manager.cancel(pintent);
    if (activity != null && receiver != null)
      activity.unregisterReceiver(receiver);
    receiver = null;
  }
  
}
