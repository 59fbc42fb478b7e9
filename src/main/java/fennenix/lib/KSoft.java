/*
 * Constructs an AboutBox from the context, app name and version.
 */
package fennenix.lib;

import android.content.Context;

public class KSoft {
	
	public static void aboutBox (Context context, String appName, String version) {
		new AboutBox(context, appName, version);
	}
}
