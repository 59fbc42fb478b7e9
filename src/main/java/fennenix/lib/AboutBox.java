/*
 * Builds and immediately shows a title-less dialog with a dark background. It stacks three views
 * in a vertical column: an image, a text block with the given name and version, and a close button
 * that dismisses the dialog. Each view is placed by numeric id rules, and the window is then
 * widened to full width.
 */
package fennenix.lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

////////////////////////////////////////////////////////////////////////////////
// AboutBox
// Internal utility class to provide a simple about dialog
// 
class AboutBox extends Dialog
{
    //-------------------- Public interfaces ---------------------------------
    public AboutBox(Context context, String appName, String appVersion)
    {
	super(context);
			
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	KLayout L = new KLayout(context, "V");
	L.setBackgroundColor(Color.DKGRAY);

	ImageView iv = new ImageView(context);
	iv.setImageResource(R.drawable.kaimanasoftware);

	TextView tv  = new TextView(context);
	tv.setText("\n" + appName + "\n" + "Version: " + appVersion + "\n");
	tv.setTextColor(Color.WHITE);

	Button b = new Button(context);
	b.setText("close");
	b.setOnClickListener(new View.OnClickListener() {
		public void onClick(View view) {
		    dismiss();
		}
	    });

	// The ids tie the views together: the text is placed BELOW id 73, the image, and the button
	// BELOW id 84, the text. Changing an id means changing every rule that refers to it.
	addView(L, iv, 73, new int[] {
		RelativeLayout.CENTER_HORIZONTAL, 63});

	addView(L, tv, 84, new int[] {
		RelativeLayout.BELOW, 73,
		RelativeLayout.CENTER_HORIZONTAL, 63});

	addView(L, b, 66, new int[] {
		RelativeLayout.BELOW, 84,
		RelativeLayout.CENTER_HORIZONTAL, 63});

	setContentView(L);
			
	// These attributes are set after setContentView, so the window takes full width while its
	// height wraps the column.
	WindowManager.LayoutParams LP = getWindow().getAttributes();
	LP.width = WindowManager.LayoutParams.FILL_PARENT;
	LP.height = WindowManager.LayoutParams.WRAP_CONTENT;
	getWindow().setAttributes(LP);
			
	// The dialog shows itself, so callers only construct it.
	show();
    }
	
    //-------------------- Private interfaces -------------------------------
    private void addView(RelativeLayout rl, View view, int id)
    {
	addView(rl, view, id);
    }
	
    private void addView(RelativeLayout rl, View view, int id, int[] rules)
    {
	view.setId(id);

	RelativeLayout.LayoutParams LP =
	    new RelativeLayout.LayoutParams(
		RelativeLayout.LayoutParams.WRAP_CONTENT,
		RelativeLayout.LayoutParams.WRAP_CONTENT);
	// Rules are read in pairs of (verb, anchor), so the array must hold an even count. A null
	// array adds the view with wrap-content size and no rules.
	if (rules != null) {
	    for (int i=0; i<rules.length; i+=2) {
		LP.addRule(rules[i], rules[i+1]);
	    }
	}

	rl.addView(view, LP);
    }

}
