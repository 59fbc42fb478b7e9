/*
 * Shows a dialog listing music history events for one calendar day, starting from today. The
 * constructor builds the views through KLayout, then setTextFields looks up events for the
 * calendar's month and day and fills the labels. onClick moves the shared calendar and calls
 * setTextFields again, so every click redraws all text from that one date.
 */
package fennenix.play;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import fennenix.lib.KDialog;
import fennenix.lib.KLayout;

public class HistDlg extends Dialog implements View.OnClickListener
{
	MainActivity	act;
	Calendar 		calendar;
	Point			screenSize;
	KLayout			layout;

	/**
	 * Builds the dialog and passes it to KDialog.showDlg; the context must be a MainActivity or
	 * the cast fails.
	 */
	static HistDlg show(Context ctx) 
	{
		HistDlg dlg = new HistDlg(ctx);
		KDialog.showDlg((MainActivity)ctx, dlg);
		return dlg;
	}

	HistDlg(Context ctx)
	{
		super(ctx);

		act = (MainActivity) ctx;
		calendar = Calendar.getInstance();
		screenSize = KLayout.getScreenSize(act);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		layout = new KLayout(ctx, "vertical");

		layout.setTextColor(Color.WHITE);
		layout.setTextSize(18);
		layout.addTextView(84, new int[]{RelativeLayout.CENTER_HORIZONTAL,94}, 0, 0, "-this day in music history-\n---------------------------\n");

		layout.setTextColor(Color.WHITE);
		layout.setTextSize(13);
		// The event list is as wide as the screen; the ids given here are the ones setTextFields
		// later finds with findViewById.
		layout.addTextView(116, new int[]{RelativeLayout.ALIGN_PARENT_LEFT,94}, screenSize.x, 0, "");

		layout.setLayoutStyle("horizontal");
		layout.setTextColor(Color.WHITE);
		layout.setTextSize(24);
		layout.addTextView(109, new int[]{RelativeLayout.ALIGN_PARENT_BOTTOM,94, RelativeLayout.CENTER_HORIZONTAL,94}, 0, 0, "").setOnClickListener(this);
		layout.addTextView(119, new int[]{RelativeLayout.LEFT_OF,109}, 0, 0, "").setOnClickListener(this);
		layout.addTextView(100, new int[]{RelativeLayout.RIGHT_OF,109}, 0, 0, "").setOnClickListener(this);

		layout.setTextColor(Color.BLACK);
		layout.setTextSize(12);
		ImageView iv;
		iv = layout.addImageView(62, new int[]{RelativeLayout.ALIGN_PARENT_RIGHT,94}, 0, 0); iv.setImageResource(R.drawable.next); iv.setOnClickListener(this);
		iv = layout.addImageView(60, new int[]{RelativeLayout.ALIGN_PARENT_LEFT,94}, 0, 0); iv.setImageResource(R.drawable.prev); iv.setOnClickListener(this);

		setContentView(layout);

		setTextFields();

		// The window is square, with the screen width used for both sides.
		getWindow().setLayout(screenSize.x, screenSize.x);   
	}

	@Override
	public void onClick(View view) 
	{
		// The next arrow and the day label go one day ahead, the previous arrow one day back, the
		// month label one month ahead and the weekday label one week ahead. Calendar.add rolls
		// over, so Dec 31 plus one day gives Jan 1.
		switch (view.getId())
		{
		case 62:	calendar.add(Calendar.DATE,   +1);	setTextFields(); break;
		case 60:	calendar.add(Calendar.DATE,   -1);	setTextFields(); break;
		case 100:	calendar.add(Calendar.DATE,   +1);	setTextFields(); break;
		case 109:	calendar.add(Calendar.MONTH,  +1);	setTextFields(); break;
		case 119:	calendar.add(Calendar.DATE,   +7);	setTextFields(); break;
		}
	}

	private void setTextFields() 
	{
		// Calendar.MONTH counts from zero, hence the +1: March 5 becomes "03/05". Names below use
		// Locale.US, so they stay English.
		String eventText = act.findHistoricalEvents(null, String.format("%02d/%02d", calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH)), "-No events\n");

		((TextView)findViewById(116)).setText(eventText);
		((TextView)findViewById(119)).setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK,  Calendar.SHORT, Locale.US) + ", ");
		((TextView)findViewById(109)).setText(calendar.getDisplayName(Calendar.MONTH,        Calendar.SHORT, Locale.US) + " ");
		((TextView)findViewById(100)).setText(String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)));
	}
}
