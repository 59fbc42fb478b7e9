/*
 * Builds and shows AlertDialogs in four forms: a message with up to three buttons, a plain list, a
 * multi-choice list and a single-choice list, plus a wrapper for a caller's own view. Every public
 * dlg overload funnels into the private dlg, which fills an AlertDialog.Builder through
 * populateDlg on a fresh KDialog instance, widens the shown dialog to full width on a screen no
 * wider than tall, and centres a button-less message. populateDlg either lays the content out as
 * KView rows inside a ScrollView, when useKViews is set, or falls back to the builder's standard
 * message, button and item calls. Choices reach the caller through OnClickListener as a zero-based
 * index, with -1 for a cancel.
 */
package fennenix.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class KDialog {

    /**
     * Selects the KView layout in populateDlg; when false, or for a message with no buttons, the
     * builder's standard widgets are used instead.
     */
    public static boolean useKViews = true;

    /**
     * Receives the zero-based index of the chosen button or list item, or -1 when the dialog is
     * cancelled.
     */
    public interface OnClickListener {
        public void onClick (int which);
    }

    /**
     * Shows an already built dialog, then, when the screen width from KLayout is at most its
     * height, stretches the window to full width; the attributes are changed only after show().
     */
    public static void showDlg (Activity c, Dialog dialog) {
    	dialog.show();
    	Point size = KLayout.getScreenSize(c);
        if (size.x <= size.y) {  
            WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();  
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT;  
            dialog.getWindow().setAttributes(wlp);  
        }
    }

    /**
     * Walks up the parent chain from v and returns the first parent that is an AlertDialog, or
     * null when the chain ends without one.
     */
    private static ViewParent getParent (ViewParent v) {
        while (v != null) {
            if (v instanceof AlertDialog) return v;
            v = v.getParent();
        }
        return null;
    }

    /**
     * Carries the view given to the custom-view dlg overload into populateDlg for the length of
     * one call; it is reset to null right after, so later dialogs get the built layout.
     */
    private static View customView = null;

    /**
     * Shows a message-only dialog with no icon or title that closes itself after the given time.
     */
    public static AlertDialog splash (Context c, String message, double seconds, boolean cancelable) {
        return splash(c, null, null, message, seconds, cancelable);
    }

    /**
     * The delay is seconds times 1000, cut to int, e.g. 1.5 gives 1500 ms; zero or negative
     * seconds leaves the dialog open. The Handler binds to the calling thread's Looper, so this
     * must run on a thread that has one, such as the UI thread.
     */
    public static AlertDialog splash (Context c,
                                      Drawable icon,
                                      String title,
                                      String message,
                                      double seconds,
                                      boolean cancelable) {
        final AlertDialog d = dlg(c, icon, title, message, cancelable);
        if (seconds > 0) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run () {
                    // Exceptions are swallowed, so a dialog already dismissed, or whose window is
                    // gone when the delay ends, does not crash the app.
                    try { d.dismiss(); } catch (Exception e) {}
                }
            }, (int)(seconds * 1000));
        }
        return d;
    }

    /**
     * Shows a cancelable message dialog with no buttons, whose text ends up centred.
     */
    public static AlertDialog dlg (Context c, String message) {
        return dlg(c, null, null, message, null, null, null, true, null);
    }

    public static AlertDialog dlg (Context c,
                                   Drawable icon,
                                   String title,
                                   String message) {
        return dlg(c, icon, title, message, null, null, null, true, null);
    }

    public static AlertDialog dlg (Context c,
                                   Drawable icon,
                                   String title,
                                   String message,
                                   boolean cancelable) {
        return dlg(c, icon, title, message, null, null, null, cancelable, null);
    }

    /**
     * Null button labels are left out; the handler gets 0, 1 or 2 for left, centre and right.
     */
    public static AlertDialog dlg (Context c,
                                   Drawable icon,
                                   String title,
                                   String message,
                                   String buttonLeft,
                                   String buttonCenter,
                                   String buttonRight,
                                   boolean cancelable,
                                   OnClickListener clickHandler)
    {
        // -77 marks a message dialog with up to three buttons
        return dlg(c, icon, title, new String[] {message, buttonLeft, buttonCenter, buttonRight},
                   null, null, -77, cancelable, clickHandler);
    }

    /**
     * Shows a plain list; picking an item dismisses the dialog and reports its index.
     */
    public static AlertDialog dlg (Context c,
                                   String[] buttons,
                                   boolean cancelable,
                                   OnClickListener clickHandler) {
        return dlg(c, null, null, buttons, null, cancelable, clickHandler);
    }

    public static AlertDialog dlg (Context c,
                                   Drawable icon,
                                   String title,
                                   String[] buttons,
                                   boolean cancelable,
                                   OnClickListener clickHandler) {
        return dlg(c, icon, title, buttons, null, null, -1, cancelable, clickHandler);
    }

    /**
     * colors holds one text colour per item; an entry of 0xffcccccc also disables that item in the
     * KView layout.
     */
    public static AlertDialog dlg (Context c,
                                   Drawable icon,
                                   String title,
                                   String[] buttons,
                                   int[] colors,
                                   boolean cancelable,
                                   OnClickListener clickHandler) {
        return dlg(c, icon, title, buttons, colors, null, -1, cancelable, clickHandler);
    }

    /**
     * Shows a multi-choice list with choices as the initial checked states; it stays open on each
     * tap and is always cancelable.
     */
    public static AlertDialog dlg (Context c,
                                   String[] buttons,
                                   boolean[] choices,
                                   OnClickListener clickHandler) {
        return dlg(c, null, null, buttons, choices, clickHandler);
    }

    public static AlertDialog dlg (Context c,
                                   Drawable icon,
                                   String title,
                                   String[] buttons,
                                   boolean[] choices,
                                   OnClickListener clickHandler) {
        return dlg(c, icon, title, buttons, null, choices, -1, true, clickHandler);
    }

    /**
     * Shows a single-choice list with choiceIndex preselected; taps report the index without
     * dismissing.
     */
    public static AlertDialog dlg (Context c,
                                   String[] buttons,
                                   int choiceIndex,
                                   OnClickListener clickHandler) {
        return dlg(c, null, null, buttons, choiceIndex, clickHandler);
    }

    public static AlertDialog dlg (Context c,
                                   Drawable icon,
                                   String title,
                                   String[] buttons,
                                   int choiceIndex,
                                   OnClickListener clickHandler) {
        return dlg(c, icon, title, buttons, null, null, choiceIndex, true,
                   clickHandler);
    }

    /**
     * choiceIndex doubles as the mode: -77 for a message with buttons, below zero otherwise for a
     * plain or multi-choice list (choices decides which), and 0 or more for a single-choice list
     * with that item selected.
     */
    private static AlertDialog dlg (Context c,
                                    Drawable icon,
                                    String title,
                                    String[] buttons,
                                    int[] colors,
                                    boolean[] choices,
                                    int choiceIndex,
                                    boolean cancelable,
                                    OnClickListener clickHandler) {
        // An icon with no title gets a single space as title, so the title area that holds the
        // icon has text to show.
        if (icon != null && (title == null || title.isEmpty())) title = " ";
        AlertDialog.Builder d = new AlertDialog.Builder(c).setCancelable(cancelable);
        if (icon != null) d.setIcon(icon);
        if (title != null) d.setTitle(title);
        AlertDialog dlg =
            new KDialog().populateDlg(c, d, clickHandler, buttons, colors, choices, choiceIndex);
        // The cast means c must be an Activity; any other Context throws ClassCastException here.
        Point size = KLayout.getScreenSize((Activity)c);
        if (size.x <= size.y) {  
          WindowManager.LayoutParams wlp = dlg.getWindow().getAttributes();
          wlp.width = WindowManager.LayoutParams.MATCH_PARENT;  
          dlg.getWindow().setAttributes(wlp); 
        }
        // In message mode with all three labels null, populateDlg used the builder's own message,
        // so its standard TextView is looked up and centred.
        if (choiceIndex == -77 && buttons[1] == null && buttons[2] == null && buttons[3] == null) {
        	TextView mv = (TextView)dlg.findViewById(android.R.id.message);
        	if (mv != null) mv.setGravity(Gravity.CENTER);
        }
        return dlg;
    }

    public static AlertDialog dlg (Context c, View view, boolean cancelable) {
        return dlg(c, null, null, view, cancelable);
    }

    /**
     * Passes three empty labels so the message-mode test in populateDlg sees buttons and takes the
     * KView path, where customView replaces the built layout.
     */
    public static AlertDialog dlg (Context c,
                                   Drawable icon,
                                   String title,
                                   View view,
                                   boolean cancelable) {
        customView = view;
        AlertDialog d = dlg(c, icon, title, (String)null, "", "", "", cancelable, null);
        customView = null;
        return d;
    }

    /**
     * Set once populateDlg has shown the dialog; the KView click listeners dismiss through it, and
     * each dialog gets its own KDialog instance, so they never reach another dialog.
     */
    AlertDialog theDlg;

    private AlertDialog populateDlg (Context ctx,
                                     AlertDialog.Builder dlg,
                                     final OnClickListener clickHandler,
                                     String[] buttons,
                                     final int[] colors,
                                     final boolean[] choices,
                                     final int choiceIndex)
    {
        // Cancelling the dialog reports -1 to the handler.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialog) {
                if (clickHandler != null) clickHandler.onClick(-1);
            }
        });
        // A null array becomes four nulls so the index checks below don't fail; in message mode
        // that means no message and no buttons.
        if (buttons == null) buttons = new String[] {null, null, null, null};
        if (useKViews &&
            !(choiceIndex == -77 && buttons[1] == null && buttons[2] == null && buttons[3] == null))
        {
            AlertDialog d;
            PointF physicalScreenSize = new PointF();
            Point screenSize = KLayout.getScreenSize((Activity)ctx, physicalScreenSize);
            // Row height is the screen height split over the item count plus six, clamped to
            // 24..48 and rounded up to even: an 800 high screen with 4 items gives 80, clamped to
            // 48; a 250 high one gives 25, raised to 26.
            int buttonHeight = screenSize.y / (buttons.length + 6);
            buttonHeight = Math.max(24, Math.min(48, buttonHeight));
            if (buttonHeight % 2 > 0) ++buttonHeight;
            final Rect margins = new Rect(0, 0, 12, 4);
            final KLayout L = new KLayout(ctx, "V");
            L.addDivider(0, null, ViewGroup.LayoutParams.MATCH_PARENT, 1)
             .setBackgroundColor(0xff888888);
            L.addDivider(0, null, ViewGroup.LayoutParams.MATCH_PARENT, 8)
             .setBackgroundColor(0xff000000);
            L.setMargins(margins);
            // In message mode the message goes on top, a divider with id 100 separates it from the
            // buttons, and each button is placed below that divider at the left edge, the centre
            // or the right edge.
            if (choiceIndex == -77) {
            	margins.left = 12;
            	margins.bottom = 12;
            	L.setMargins(margins);
            	
            	if (buttons[0] != null) {
            		L.addKView(109, buttons[0]).setSingleLine(false);
            	}
            	if (buttons[1] != null || buttons[2] != null || buttons[3] != null) {
	                L.addDivider(100, null, ViewGroup.LayoutParams.MATCH_PARENT, 12);
            	}
                // Buttons are a quarter of the shorter screen side wide, or a third when there is
                // no centre button: 720 gives 180, or 240.
                int dim = Math.min(screenSize.x, screenSize.y) / 4;
                if (buttons[2] == null) dim = dim * 4 / 3;
                int lines1 = 1, lines2 = 1, lines3 = 1;
                if (buttons[1] != null) lines1 = buttons[1].split("\n").length;
                if (buttons[2] != null) lines2 = buttons[2].split("\n").length;
                if (buttons[3] != null) lines3 = buttons[3].split("\n").length;
                int l = Math.max(lines1, lines2);
                l = Math.max(l, lines3);
                // Height fits the label with the most lines, 16 per line plus 16, so a two-line
                // label gives 48 for all three buttons.
                int bh = l * 16 + 16;
                L.setTextColor(0xff000000).setColor(0xffcccccc);
                if (buttons[1] != null) {
                    // The ids 1 to 3 make v.getId() - 1 the 0, 1 or 2 index reported to the
                    // handler.
                    KView button = L.addKView(1,
                                              new int[] {RelativeLayout.ALIGN_PARENT_LEFT, 94, RelativeLayout.BELOW, 100},
                                              dim, bh, buttons[1]).setTextGravity(Gravity.CENTER);
                    button.setRounded(4);
                    button.setOnClickListener(
                        new View.OnClickListener() { public void onClick (View v) {
                            theDlg.dismiss();
                            if (clickHandler != null) clickHandler.onClick(v.getId() - 1);
                        }});
                }
                if (buttons[2] != null) {
                    KView button = L.addKView(2,
                                              new int[] {RelativeLayout.CENTER_HORIZONTAL, 94, RelativeLayout.BELOW, 100},
                                              dim, bh, buttons[2]).setTextGravity(Gravity.CENTER);
                    button.setRounded(4);
                    button.setOnClickListener(
                        new View.OnClickListener() { public void onClick (View v) {
                            theDlg.dismiss();
                            if (clickHandler != null) clickHandler.onClick(v.getId() - 1);
                        }});
                }
                if (buttons[3] != null) {
                	KView button = L.addKView(3,
		                                      new int[] {RelativeLayout.ALIGN_PARENT_RIGHT, 94, RelativeLayout.BELOW, 100},
		                                      dim, bh, buttons[3]).setTextGravity(Gravity.CENTER);
                    button.setRounded(4);
		            button.setOnClickListener(
		                new View.OnClickListener() { public void onClick (View v) {
		                	theDlg.dismiss();
		                	if (clickHandler != null) clickHandler.onClick(v.getId() - 1); }});
	            }
            }
            else {
                // List mode: one full-width row per entry with id i + 1, so the handler gets the
                // entry's index.
                L.addDivider(0, null, ViewGroup.LayoutParams.MATCH_PARENT, 2);
                for (int i = 0; i < buttons.length; i++) {
                    String s = buttons[i];
                    KView button =
                        L.addKView(i + 1, null, ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight, s)
                         .setPadding(10, 0, 0, 0, 0)
                         .setBackground(0xffffffff);
                    // colors, when given, needs an entry for every button, or indexing it throws.
                    button.setTextColor(colors == null ? 0xff000000 : colors[i]);
                    if (colors != null && colors[i] == 0xffcccccc) button.setEnabled(false);
                    button.setRounded(4);

                    // Checked states come from choices; rows past its end start unchecked.
                    if (choices != null && choices.length > i) button.setState(choices[i]);
                    else if (choices != null) button.setState(false);

                    // For single choice only the row at choiceIndex starts on, and all rows share
                    // group 1.
                    if (choiceIndex >= 0) button.setState(i == choiceIndex).setGroup(1);
                    button.setOnClickListener(
                        new View.OnClickListener() { public void onClick (View v) {
                            // Only a plain list closes on a tap; multi- and single-choice lists
                            // stay open and report each tap.
                            if (choices == null && choiceIndex < 0) theDlg.dismiss();
                            if (clickHandler != null) clickHandler.onClick(v.getId() - 1); }});
                }
                margins.left = 12;
                L.setViewMargins(L.getChildAt(0), margins);
                L.addDivider(0, null, ViewGroup.LayoutParams.MATCH_PARENT, 2);
            }
            // The layout sits in a ScrollView so long lists scroll; fill-viewport stretches
            // shorter content to the view's height.
            ScrollView sView = new ScrollView(ctx);
            sView.setFillViewport(true);
            sView.addView(L);
            sView.getViewTreeObserver()
                 .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                     @Override
                     public void onScrollChanged () {
                         // On any scroll every direct child whose class is exactly KView has its
                         // pressed flag cleared and is redrawn, so a row touched as a scroll
                         // begins does not stay drawn pressed.
                         for (int i = 0; i < L.getChildCount(); ++i) {
                             View v = L.getChildAt(i);
                             if (v.getClass() == KView.class) {
                                 ((KView)v).pressed = false;
                                 ((KView)v).invalidate();
                             }
                         }
                     }
                 });

            dlg.setView(customView != null ? customView : sView);
            d = dlg.show();
            theDlg = d;
            return d;
        }
        else {
           // Fallback message mode maps the labels to the positive, neutral and negative buttons,
           // reporting 0, 1 and 2 like the KView buttons; these standard buttons close the dialog
           // on their own.
           if (choiceIndex == -77) {
        	   if (buttons[0] != null) dlg.setMessage(buttons[0]);
        	  if (buttons[1] != null) dlg.setPositiveButton(
                    buttons[1], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int id) {
                            if (clickHandler != null) clickHandler.onClick(0); }});
        	  if (buttons[2] != null) dlg.setNeutralButton(
                      buttons[2], new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick (DialogInterface dialog, int id) {
                              if (clickHandler != null) clickHandler.onClick(1); }});
        	  if (buttons[3] != null) dlg.setNegativeButton(
                        buttons[3], new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int id) {
                                if (clickHandler != null) clickHandler.onClick(2); }});
           }
           else {

            // Plain lists use setItems, which dismisses on a tap; the multi-choice listener
            // reports the tapped index but not its new checked state.
            if (choices == null && choiceIndex < 0) {
                dlg.setItems(buttons, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int id) {
                        if (clickHandler != null) clickHandler.onClick(id); }});
            }
            else {
                if (choices != null && choiceIndex < 0) {
                    dlg.setMultiChoiceItems(buttons,
                       choices, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int id, boolean b) {
                            if (clickHandler != null) clickHandler.onClick(id); }});
                }
                else if (choiceIndex >= 0) {
                    dlg.setSingleChoiceItems(buttons, choiceIndex,
                                             new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int id) {
                            if (clickHandler != null) clickHandler.onClick(id); }});
                }
            }
           }
            // Both paths keep the shown dialog in theDlg before returning it.
            AlertDialog d = dlg.show();
            theDlg = d;
            return d;
        }
    }
}
