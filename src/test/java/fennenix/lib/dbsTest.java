/*
 * Checks the three debug helpers in dbs. dbf appends lines to a text file, dbt shows a splash
 * dialog that closes itself, and dbl hands a message to a separate text app when that app is
 * installed.
 */
package fennenix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class dbsTest {
	private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void dbfAppendsToItsFileAndDeletesIt() throws Exception {
		// When no path is given, dbf writes to this file in external storage and ends every entry
		// with CR LF.
		File log = new File(Environment.getExternalStorageDirectory(), "#dbs.txt");
		dbs.dbf("one");
		dbs.dbf(null, "two");
		assertEquals("one\r\ntwo\r\n", new String(Files.readAllBytes(log.toPath())));
		// Passing the path together with a null message deletes the file.
		dbs.dbf(log.getPath(), null);
		assertFalse(log.exists());
	}

	@Test
	public void dbtShowsASplashThatClosesItself() {
		dbs.dbt(act, "debug");
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		// Advancing the main looper by 1500 ms runs the delayed close.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertFalse(splash.isShowing());
	}

	@Test
	public void dblStartsTheTextAppWhenInstalled() {
		// When no matching launcher activity is installed, nothing is started.
		dbs.dbl(act, "lost");
		assertNull(shadowOf(act).getNextStartedActivity());

		ComponentName text = new ComponentName("fennenix.text", "fennenix.text.Main");
		ShadowPackageManager pm = shadowOf(act.getPackageManager());
		// Registers the text app's main activity with a launcher filter, so the package manager
		// can resolve it.
		pm.addActivityIfNotPresent(text);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(text, launcher);
		dbs.dbl(act, "hello");
		Intent started = shadowOf(act).getNextStartedActivity();
		assertEquals(text, started.getComponent());
		// The message travels under the DBS extra, and the caller's package name travels under
		// FROM.
		assertEquals("hello", started.getStringExtra("DBS"));
		assertEquals(act.getPackageName(), started.getStringExtra("FROM"));
	}
}
