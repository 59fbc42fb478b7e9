/*
 * Builds a RelativeLayout-based screen in code, adding views one at a time so that each new view
 * is placed next to the one added before it. All the adders share one set of state: the style
 * fields, which are applied to each new view; prevID, the id that the next view lines up against;
 * autoID, which supplies ids when none is given; and rGroup, which keeps back-to-back radio
 * buttons in one RadioGroup. Each adder sizes the view, applies the caller's RelativeLayout rules,
 * adds automatic rules for any axis the caller left free, attaches the view and then advances
 * prevID. Static helpers cover window style, screen size, dialogs, the soft keyboard and view
 * resizing. Style setters only affect views added after they are called, so call them before the
 * adders they should style.
 */
package fennenix.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class KLayout extends RelativeLayout 
 {
  /**
   * The adders cast this to Activity whenever a negative width or height asks for the screen size,
   * so the layout must then be built with an Activity.
   */
  protected Context ctx;
  /**
   * Letters are read by the adders: "h" chains each view to the right of the previous one, "v"
   * chains it below, and "-" reverses the direction to left or above. Both "h" and "v" may be set
   * together.
   */
  protected String layoutStyle="";
  /**
   * Letters used for text: "u" underlines, "s" strikes through, "b" is bold and "i" is italic.
   * Unlike layoutStyle, this string is not lowercased, so uppercase letters have no effect.
   */
  protected String textStyle="";
  /**
   * Margins for each later added view. Null leaves the LayoutParams default margins of zero.
   */
  protected Rect margins;
  /**
   * A value of zero means "not set" and the adders skip it, so a fully transparent zero colour
   * cannot be requested here. Sizes are in pixels for every adder except addKView, which passes
   * the value to KView without a unit.
   */
  protected int bgColor, textColor, textSize, textGravity;
  protected Typeface textTypeface;
  /**
   * Lowercased, so "H" and "V" work the same as "h" and "v".
   */
  public KLayout setLayoutStyle (String ls) {layoutStyle=(ls!=null)?ls.toLowerCase():""; return this;}
  /**
   * Copies the Rect, so later changes to the caller's Rect do not affect views added afterwards.
   */
  public KLayout setMargins (Rect r) {if (r==null) margins=null; else margins=new Rect(r); return this;}
  public KLayout setColor (int c) {bgColor=c; return this;}
  public KLayout setTextColor (int c) {textColor=c; return this;}
  public KLayout setTextSize (int s) {textSize=s; return this;}
  public KLayout setTextGravity (int g) {textGravity=g; return this;}
  public KLayout setTextTypeface(Typeface tf) {textTypeface=tf; return this;}
  /**
   * Null becomes "", so the contains() checks in the adders never see a null string.
   */
  public KLayout setTextStyle(String s) {textStyle=(s==null)?"":s; return this;}

  // ======================= automatic layout (line up) =======================
  protected int autoID=0x1000000, rgID=0x20000000;
  /**
   * Id of the last view added, or of the current RadioGroup. Zero turns off automatic placement,
   * which is why the first view added to a fresh layout gets only the caller's rules.
   */
  protected int prevID=0;
  /**
   * Group that the next radio button joins. Every other adder resets it to null, so the next radio
   * button after any other view starts a new group.
   */
  protected RadioGroup rGroup=null;

  /**
   * Lets the next view line up against any existing id instead of the last one added; passing 0
   * places the next view with no automatic rules.
   */
  public KLayout setKey (int id) {prevID=id; return this;}
  public KLayout setKey (String id) {return setKey(ID(id));}
  public RadioGroup getRadioGroup () {return rGroup;}
  /**
   * autoID is advanced only when an id is generated, so this is the most recent generated id and
   * not necessarily the last view added, which may have used an explicit id.
   */
  public int lastID () {return autoID-1;}

  // ================================ constructor =================================
  public KLayout(Context c) {this(c,null);}

  /**
   * Only stores the context and style; no views are created until an adder is called.
   */
  public KLayout(Context c, String layout)
    {
     super(c); ctx=c;
     layoutStyle=(layout!=null)?layout.toLowerCase():"";
    }

  // ================================ screen handling =================================

  // set window flags, window features and orientation from the letters of a style string
  static public void setScreenStyle (Activity act, String style)
    {
     // Letters are case-sensitive. The requestWindowFeature calls must run before the activity's
     // content view is set, as Android requires for window features.
     if (style.contains("F")) act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
     if (style.contains("T")) act.requestWindowFeature(Window.FEATURE_NO_TITLE);
     if (style.contains("P")) act.requestWindowFeature(Window.FEATURE_PROGRESS);
     if (style.contains("A")) act.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
     // These orientation checks run in order and each one overwrites the last, so the final
     // matching letter wins: "VH" gives landscape, and "U" overrides all of them.
     if (style.contains("V")) act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
     if (style.contains("H")) act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
     if (style.contains("L")) act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
     if (style.contains("U")) act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

  static public Point getScreenSize (Activity act) {return getScreenSize(act,null);}

  /**
   * Returns the size in pixels. If physical is given, it is filled with the size in inches, taking
   * the smaller of two estimates: pixels/dpi and pixels/(density*160). For example, 1080 px at
   * xdpi 400 and density 2.625 gives min(2.7, 2.571) = 2.571.
   */
  static public Point getScreenSize (Activity act, PointF physical)
    {
     DisplayMetrics dm = new DisplayMetrics();
     act.getWindowManager().getDefaultDisplay().getMetrics(dm);
     if (physical!=null)
       {
        physical.x=Math.min(dm.widthPixels/dm.xdpi,dm.widthPixels/(dm.density*160.0f));
        physical.y=Math.min(dm.heightPixels/dm.ydpi,dm.heightPixels/(dm.density*160.0f));
       }
     return new Point(dm.widthPixels, dm.heightPixels);
    }

  // ================================ misc utils =================================


  // "Ok" message box
  static public void msgBox (Context ctx, String msg) {msgBox(ctx,msg,null,"Ok");}
  static public void msgBox (Context ctx, String msg, String title) {msgBox(ctx,msg,title,"Ok");}
  /**
   * Any null argument leaves that part out; with btn null the dialog has no button and is closed
   * only by cancelling, which setCancelable(true) allows.
   */
  static public void msgBox (Context ctx, String msg, String title, String btn)
   {
    AlertDialog.Builder ad=new AlertDialog.Builder(ctx);
    if (title!=null) ad.setTitle(title);
    if (msg!=null) ad.setMessage(msg);
    // A null listener still closes the dialog when the button is pressed, because AlertDialog
    // dismisses itself after a button click.
    if (btn!=null) ad.setPositiveButton(btn,null);
    ad.setCancelable(true);
    ad.show();
   }

  // exit the app: finish the activity if given, otherwise kill the process
  static public void exitApp () {exitApp(null,0);}
  static public void exitApp (Activity act) {exitApp(act,0);}
  /**
   * With an activity, only that activity is finished and exit_code is not used. Without one, the
   * whole process is killed.
   */
  static public void exitApp (Activity act, int exit_code)
    {
     if (act!=null) act.finish();
     else {android.os.Process.killProcess(android.os.Process.myPid()); System.exit(exit_code);}
    }

  // home button
  static public void home (Activity act)   {act.moveTaskToBack(true);}

  // show keyboard with focus immediately, or after a time delay
  static public void showKeyboard (final Context ctx, final EditText et) {showKeyboard(ctx,et,200);}

  /**
   * A negative delay shows the keyboard at once. Zero or more posts the work through a Handler on
   * the calling thread's Looper, so the thread must have one, which the main thread does. The
   * delay gives the view time to be attached and focusable.
   */
  static public void showKeyboard (final Context ctx, final EditText et, int delay)
    {
     InputMethodManager imm=(InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
     // The posted Runnable calls back with -1, so the delayed call ends in the immediate branch
     // instead of posting again.
     if (delay<0)
      {
       et.requestFocus();
       imm.showSoftInput(et,InputMethodManager.SHOW_IMPLICIT);
      }
     else
    	   new Handler().postDelayed(new Runnable () {@Override public void run() {showKeyboard(ctx,et,-1);} },delay);
    }

  // hide keyboard, then possibly wait for a time delay
  static public void hideKeyboard (Context ctx, EditText et) {hideKeyboard(ctx,et,0);}
  /**
   * The keyboard is hidden through the EditText's window token, so the EditText must be attached
   * to a window for the call to have an effect.
   */
  static public void hideKeyboard (Context ctx, EditText et, int delay)
    {
     InputMethodManager imm=(InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
     imm.hideSoftInputFromWindow(et.getWindowToken(),0);
     // Sleeps on the calling thread; called on the main thread, the UI stays frozen for the delay.
     if (delay>0) SystemClock.sleep(delay);
    }

  /**
   * Unlike the adders, zero here is a literal zero-pixel size, not wrap-content. Pass the
   * LayoutParams constants for match or wrap.
   */
  static public void resizeView (View v, int w, int h)
    {
     ViewGroup.LayoutParams lp=v.getLayoutParams();
     // A view not yet in a parent has no LayoutParams, so plain ones are created. The existing
     // params, including RelativeLayout rules, are kept and only their size is changed.
     if (lp==null) lp=new ViewGroup.LayoutParams(w,h);
     lp.width=w; lp.height=h;
     v.setLayoutParams(lp);
    }

  /**
   * Uses the current laid-out size, which is 0 before the first layout, so growView(v,10,0) on a
   * view that has not been laid out gives it a width of 10 and a height of 0.
   */
  static public void growView (View v, int dw, int dh) {resizeView(v,v.getWidth()+dw,v.getHeight()+dh);}

  /**
   * Packs the name's bytes, each read unsigned, into an int, shifting each earlier byte left by 8.
   * For example, "ab" gives 0x6162. Only the last four bytes survive. Null gives 0, which the
   * adders treat as "assign an automatic id".
   */
  public static int ID (String nm)
    {
     int id=0;
     // getBytes() uses the platform default charset, so a name with non-ASCII characters packs its
     // multi-byte encoding.
     if (nm!=null)
       for (byte ch : nm.getBytes()) id=(id<<8)|(ch&0xff);
     return id;
    }

  /**
   * Resolves a name through ID(), so it finds views added with the same name passed to an adder.
   */
  public View findViewById(String id) {return findViewById(ID(id));}

  // return a list of views in the root layout
  public View[] listViews ()
    {
     // Snapshot of the direct children only; radio buttons sit inside their RadioGroup and so
     // appear only as the group.
     View[] vlist=new View[getChildCount()];
     for (int i=0; i<vlist.length; i++) vlist[i]=getChildAt(i);
     return vlist;
    }

  /**
   * The view must hold this layout's LayoutParams, as direct children added by the adders do;
   * other params fail the cast.
   */
  public void setViewMargins (View v, Rect margins)
    {
     LayoutParams lp=(LayoutParams)v.getLayoutParams();
     lp.setMargins(margins.left,margins.top,margins.right,margins.bottom);
     v.setLayoutParams(lp);
    }

  /**
   * Measures through a throwaway TextView with size in pixels, matching the pixel sizes used by
   * most adders.
   */
  public int getTextLineHeight (int size)
    {
     TextView v=new TextView(ctx);
     v.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
     return v.getLineHeight();
    }
  // ======================= generic add and adders =======================

  public TextView addDivider ()                                    {return addTextView(0,null,0,0,null);}
  /**
   * A divider is a text view with no text. With both sizes at 0 it wraps to nothing, so pass sizes
   * or set a colour to make it visible.
   */
  public TextView addDivider (int id, int[] rules, int w, int h)   {return addTextView(id,rules,w,h,null);}

  /**
   * Adds an already built view with the same sizing, rule and chaining logic as the typed adders,
   * but sets only the background colour from the style fields. The view keeps its own id if it has
   * one.
   */
  public View addView (View v, int[] rules, int w, int h)
    {
     boolean x_free=false, y_free=false;
     // A negative size means the whole screen in pixels, for example width 1080 on a screen 1080
     // pixels wide.
     if (w<0) w=getScreenSize((Activity)ctx).x;
     if (h<0) h=getScreenSize((Activity)ctx).y;
     if (bgColor!=0) v.setBackgroundColor(bgColor);

     // Zero means WRAP_CONTENT here; any positive value is taken as exact pixels.
     LayoutParams lp = new LayoutParams((w==0)?LayoutParams.WRAP_CONTENT:w, (h==0)?LayoutParams.WRAP_CONTENT:h);
     // Rules come in pairs of verb and anchor, such as {BELOW, id, ALIGN_LEFT, id}; an odd-length
     // array throws when the last verb has no partner.
     for (int i=0; rules!=null && i<rules.length; i+=2)
       {
        int rule=rules[i];
        lp.addRule(rule,rules[i+1]);
        // Any caller rule on an axis marks that axis as placed, so the automatic rules below leave
        // it alone; CENTER_IN_PARENT marks both axes.
        if (rule==BELOW || rule==ABOVE || rule==ALIGN_BOTTOM || rule==ALIGN_TOP || rule==ALIGN_PARENT_TOP || rule==ALIGN_PARENT_BOTTOM || rule==CENTER_VERTICAL || rule==CENTER_IN_PARENT)
          y_free=true;
        if (rule==RIGHT_OF || rule==LEFT_OF || rule==ALIGN_RIGHT || rule==ALIGN_LEFT || rule==ALIGN_PARENT_LEFT || rule==ALIGN_PARENT_RIGHT || rule==CENTER_HORIZONTAL || rule==CENTER_IN_PARENT) x_free=true;
       }

     // Horizontal chaining puts the view beside prevID and aligns the tops. With only BELOW given
     // by the caller, the view still gets RIGHT_OF from the chain, because only the vertical axis
     // was marked as placed.
     if (prevID!=0 && layoutStyle.contains("h"))
       {
        if (!x_free) lp.addRule(layoutStyle.contains("-")?LEFT_OF:RIGHT_OF,prevID);
        if (!y_free) lp.addRule(ALIGN_TOP,prevID);
       }
     // Vertical chaining puts the view under (or, with "-", above) prevID and aligns the left
     // edges. If the style holds both letters, both rule sets are added.
     if (prevID!=0 && layoutStyle.contains("v"))
       {
        if (!y_free) lp.addRule(layoutStyle.contains("-")?ABOVE:BELOW,prevID);
        if (!x_free) lp.addRule(ALIGN_LEFT,prevID);
       }

     if (margins!=null) lp.setMargins(margins.left,margins.top,margins.right,margins.bottom);
     super.addView(v, lp);

     int id=v.getId();
     // The id is checked after the view is attached, and generated only if the view had none, so a
     // view's own id is never replaced.
     if (id==0 || id==View.NO_ID) {id=autoID++; v.setId(id);}
     prevID=id;

     // Any generic view, including the RadioGroup that addRadioButton adds through here, ends the
     // current radio group.
     rGroup=null;
     return v;
    }


  // ============================== addKView ===============================

  public KView addKView (String id, int[] rules, int w, int h, String text)
    {return addKView(ID(id),rules,w,h,text);}

  public KView addKView (String id, String text) {return addKView(ID(id),text);}
  public KView addKView (String text) {return addKView(0,text);}
  /**
   * In "v" style, views added this way are as wide as the screen; otherwise they wrap their
   * content.
   */
  public KView addKView (int id, String text)
    {return addKView(id,null,(layoutStyle.contains("v"))?-1:0,0,text);}

  /**
   * Builds a KView with the current text style and the same placement logic as the other adders,
   * then makes it the new chaining anchor.
   */
  public KView addKView (int id, int[] rules, int w, int h, String text)
    {
     boolean x_free=false, y_free=false;
     if (w<0) w=getScreenSize((Activity)ctx).x;
     if (h<0) h=getScreenSize((Activity)ctx).y;
     // Ids are not checked against views already present; a named id equal to an existing one is
     // used as given.
     if (id==0) id=autoID++;

     KView v=new KView(ctx);
     v.setId(id);
     if (bgColor!=0) v.setBackground(bgColor);
     if (text!=null) v.setText(text);
     if (textColor!=0) v.setTextColor(textColor);
     if (textSize>0) v.setTextSize(textSize);
     if (textGravity!=0) v.setGravity(textGravity);

     // Adds the underline and strike flags on top of the paint's existing flags instead of
     // replacing them.
     v.setPaintFlags(v.getPaintFlags()
                    |((textStyle.contains("u"))?Paint.UNDERLINE_TEXT_FLAG:0)
                    |((textStyle.contains("s"))?Paint.STRIKE_THRU_TEXT_FLAG:0));
     // BOLD|ITALIC gives bold-italic. A null textTypeface is accepted by
     // setTypeface(Typeface,int), which then uses the default face in the requested style.
     v.setTypeface(textTypeface,((textStyle.contains("b"))?Typeface.BOLD:0)|((textStyle.contains("i"))?Typeface.ITALIC:0));

     LayoutParams lp = new LayoutParams((w==0)?LayoutParams.WRAP_CONTENT:w, (h==0)?LayoutParams.WRAP_CONTENT:h);
     for (int i=0; rules!=null && i<rules.length; i+=2)
       {
        int rule=rules[i];
        lp.addRule(rule,rules[i+1]);
        if (rule==BELOW || rule==ABOVE || rule==ALIGN_BOTTOM || rule==ALIGN_TOP || rule==ALIGN_PARENT_TOP || rule==ALIGN_PARENT_BOTTOM || rule==CENTER_VERTICAL || rule==CENTER_IN_PARENT) y_free=true;
        if (rule==RIGHT_OF || rule==LEFT_OF || rule==ALIGN_RIGHT || rule==ALIGN_LEFT || rule==ALIGN_PARENT_LEFT || rule==ALIGN_PARENT_RIGHT || rule==CENTER_HORIZONTAL || rule==CENTER_IN_PARENT) x_free=true;
       }

     if (prevID!=0 && layoutStyle.contains("h"))
       {
        if (!x_free) lp.addRule(layoutStyle.contains("-")?LEFT_OF:RIGHT_OF,prevID);
        if (!y_free) lp.addRule(ALIGN_TOP,prevID);
       }
     if (prevID!=0 && layoutStyle.contains("v"))
       {
        if (!y_free) lp.addRule(layoutStyle.contains("-")?ABOVE:BELOW,prevID);
        if (!x_free) lp.addRule(ALIGN_LEFT,prevID);
       }

     if (margins!=null) lp.setMargins(margins.left,margins.top,margins.right,margins.bottom);
     super.addView(v, lp);

     prevID=id;
     rGroup=null;
     return (v);
    }


  // ======================= button and adders =======================

  public Button addButton (String id, int[] rules, int w, int h, String text)
    {return addButton(ID(id),rules,w,h,text);}

  public Button addButton (String id, String text) {return addButton(ID(id),text);}
  public Button addButton (String text) {return addButton(0,text);}
  /**
   * In "v" style the button spans the screen width, so a vertical form gets full-width rows.
   */
  public Button addButton (int id, String text)
    {return addButton(id,null,(layoutStyle.contains("v"))?-1:0,0,text);}

  /**
   * Same steps as the other typed adders: pick an id, build and style the widget, combine caller
   * and chaining rules, attach it, then make it the new anchor.
   */
  public Button addButton (int id, int[] rules, int w, int h, String text)
    {
     boolean x_free=false, y_free=false;
     if (w<0) w=getScreenSize((Activity)ctx).x;
     if (h<0) h=getScreenSize((Activity)ctx).y;
     if (id==0) id=autoID++;

     Button v=new Button(ctx);
     v.setId(id);
     if (bgColor!=0) v.setBackgroundColor(bgColor);
     if (text!=null) v.setText(text);
     if (textColor!=0) v.setTextColor(textColor);
     // Size is set in raw pixels, not scaled pixels, so the same textSize looks smaller on denser
     // screens.
     if (textSize>0) v.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
     if (textGravity!=0) v.setGravity(textGravity);

     v.setPaintFlags(v.getPaintFlags()
                    |((textStyle.contains("u"))?Paint.UNDERLINE_TEXT_FLAG:0)
                    |((textStyle.contains("s"))?Paint.STRIKE_THRU_TEXT_FLAG:0));
     v.setTypeface(textTypeface,((textStyle.contains("b"))?Typeface.BOLD:0)|((textStyle.contains("i"))?Typeface.ITALIC:0));

     LayoutParams lp = new LayoutParams((w==0)?LayoutParams.WRAP_CONTENT:w, (h==0)?LayoutParams.WRAP_CONTENT:h);
     for (int i=0; rules!=null && i<rules.length; i+=2)
       {
        int rule=rules[i];
        lp.addRule(rule,rules[i+1]);
        if (rule==BELOW || rule==ABOVE || rule==ALIGN_BOTTOM || rule==ALIGN_TOP || rule==ALIGN_PARENT_TOP || rule==ALIGN_PARENT_BOTTOM || rule==CENTER_VERTICAL || rule==CENTER_IN_PARENT) y_free=true;
        if (rule==RIGHT_OF || rule==LEFT_OF || rule==ALIGN_RIGHT || rule==ALIGN_LEFT || rule==ALIGN_PARENT_LEFT || rule==ALIGN_PARENT_RIGHT || rule==CENTER_HORIZONTAL || rule==CENTER_IN_PARENT) x_free=true;
       }

     if (prevID!=0 && layoutStyle.contains("h"))
       {
        if (!x_free) lp.addRule(layoutStyle.contains("-")?LEFT_OF:RIGHT_OF,prevID);
        if (!y_free) lp.addRule(ALIGN_TOP,prevID);
       }
     if (prevID!=0 && layoutStyle.contains("v"))
       {
        if (!y_free) lp.addRule(layoutStyle.contains("-")?ABOVE:BELOW,prevID);
        if (!x_free) lp.addRule(ALIGN_LEFT,prevID);
       }

     if (margins!=null) lp.setMargins(margins.left,margins.top,margins.right,margins.bottom);
     super.addView(v, lp);

     prevID=id;
     rGroup=null;
     return(v);
    }


  // ======================= checkbox and adders =======================

  public CheckBox addCheckBox (String id, int[] rules, int w, int h, String text)
    {return addCheckBox(ID(id),rules,w,h,text);}

  public CheckBox addCheckBox (String id, String text) {return addCheckBox(ID(id),text);}
  public CheckBox addCheckBox (String text) {return addCheckBox(0,text);}
  public CheckBox addCheckBox (int id, String text)
    {return addCheckBox(id,null, (layoutStyle.contains("v"))?-1:0, 0, text);}

  /**
   * Same flow as addButton, with a CheckBox widget.
   */
  public CheckBox addCheckBox (int id, int[] rules, int w, int h, String text)
    {
     boolean x_free=false, y_free=false;
     if (w<0) w=getScreenSize((Activity)ctx).x;
     if (h<0) h=getScreenSize((Activity)ctx).y;
     if (id==0) id=autoID++;

     CheckBox v=new CheckBox(ctx);
     v.setId(id);
     if (bgColor!=0) v.setBackgroundColor(bgColor);
     if (text!=null) v.setText(text);
     if (textColor!=0) v.setTextColor(textColor);
     if (textSize>0) v.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
     if (textGravity!=0) v.setGravity(textGravity);

     v.setPaintFlags(v.getPaintFlags()
                    |((textStyle.contains("u"))?Paint.UNDERLINE_TEXT_FLAG:0)
                    |((textStyle.contains("s"))?Paint.STRIKE_THRU_TEXT_FLAG:0));
     v.setTypeface(textTypeface,((textStyle.contains("b"))?Typeface.BOLD:0)|((textStyle.contains("i"))?Typeface.ITALIC:0) );

     LayoutParams lp = new LayoutParams((w==0)?LayoutParams.WRAP_CONTENT:w, (h==0)?LayoutParams.WRAP_CONTENT:h);
     for (int i=0; rules!=null && i<rules.length; i+=2)
       {
        int rule=rules[i];
        lp.addRule(rule,rules[i+1]);
        if (rule==BELOW || rule==ABOVE || rule==ALIGN_BOTTOM || rule==ALIGN_TOP || rule==ALIGN_PARENT_TOP || rule==ALIGN_PARENT_BOTTOM || rule==CENTER_VERTICAL || rule==CENTER_IN_PARENT) y_free=true;
        if (rule==RIGHT_OF || rule==LEFT_OF || rule==ALIGN_RIGHT || rule==ALIGN_LEFT || rule==ALIGN_PARENT_LEFT || rule==ALIGN_PARENT_RIGHT || rule==CENTER_HORIZONTAL || rule==CENTER_IN_PARENT) x_free=true;
       }

     if (prevID!=0 && layoutStyle.contains("h"))
       {
        if (!x_free) lp.addRule(layoutStyle.contains("-")?LEFT_OF:RIGHT_OF,prevID);
        if (!y_free) lp.addRule(ALIGN_TOP,prevID);
       }
     if (prevID!=0 && layoutStyle.contains("v"))
       {
        if (!y_free) lp.addRule(layoutStyle.contains("-")?ABOVE:BELOW,prevID);
        if (!x_free) lp.addRule(ALIGN_LEFT,prevID);
       }

     if (margins!=null) lp.setMargins(margins.left,margins.top,margins.right,margins.bottom);
     super.addView(v, lp);

     prevID=id;
     rGroup=null;
     return(v);
    }


  // ======================= toggle button and adders =======================

  public ToggleButton addToggleButton (String id) {return addToggleButton(ID(id));}
  public ToggleButton addToggleButton () {return addToggleButton(0);}
  /**
   * No text argument; a ToggleButton shows its own on/off label.
   */
  public ToggleButton addToggleButton (int id)
    {return addToggleButton(id,null,(layoutStyle.contains("v"))?-1:0,0);}

  /**
   * Same flow as addButton but without setText, since the toggle's label comes from its checked
   * state.
   */
  public ToggleButton addToggleButton (int id, int[] rules, int w, int h)
    {
     boolean x_free=false, y_free=false;
     if (w<0) w=getScreenSize((Activity)ctx).x;
     if (h<0) h=getScreenSize((Activity)ctx).y;
     if (id==0) id=autoID++;

     ToggleButton v=new ToggleButton(ctx);
     v.setId(id);
     if (bgColor!=0) v.setBackgroundColor(bgColor);
     if (textColor!=0) v.setTextColor(textColor);
     if (textSize>0) v.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
     if (textGravity!=0) v.setGravity(textGravity);

     v.setPaintFlags(v.getPaintFlags()
                    |((textStyle.contains("u"))?Paint.UNDERLINE_TEXT_FLAG:0)
                    |((textStyle.contains("s"))?Paint.STRIKE_THRU_TEXT_FLAG:0));
     v.setTypeface(textTypeface,((textStyle.contains("b"))?Typeface.BOLD:0)|((textStyle.contains("i"))?Typeface.ITALIC:0) );

     LayoutParams lp = new LayoutParams((w==0)?LayoutParams.WRAP_CONTENT:w, (h==0)?LayoutParams.WRAP_CONTENT:h);
     for (int i=0; rules!=null && i<rules.length; i+=2)
       {
        int rule=rules[i];
        lp.addRule(rule,rules[i+1]);
        if (rule==BELOW || rule==ABOVE || rule==ALIGN_BOTTOM || rule==ALIGN_TOP || rule==ALIGN_PARENT_TOP || rule==ALIGN_PARENT_BOTTOM || rule==CENTER_VERTICAL || rule==CENTER_IN_PARENT) y_free=true;
        if (rule==RIGHT_OF || rule==LEFT_OF || rule==ALIGN_RIGHT || rule==ALIGN_LEFT || rule==ALIGN_PARENT_LEFT || rule==ALIGN_PARENT_RIGHT || rule==CENTER_HORIZONTAL || rule==CENTER_IN_PARENT) x_free=true;
       }

     if (prevID!=0 && layoutStyle.contains("h"))
       {
        if (!x_free) lp.addRule(layoutStyle.contains("-")?LEFT_OF:RIGHT_OF,prevID);
        if (!y_free) lp.addRule(ALIGN_TOP,prevID);
       }
     if (prevID!=0 && layoutStyle.contains("v"))
       {
        if (!y_free) lp.addRule(layoutStyle.contains("-")?ABOVE:BELOW,prevID);
        if (!x_free) lp.addRule(ALIGN_LEFT,prevID);
       }

     if (margins!=null) lp.setMargins(margins.left,margins.top,margins.right,margins.bottom);
     super.addView(v, lp);

     prevID=id;
     rGroup=null;
     return(v);
    }


  // ======================= radio button and adders =======================

  public RadioButton addRadioButton (String id, int[] rules, int w, int h, String text)
    {return addRadioButton(ID(id),rules,w,h,text);}

  public RadioButton addRadioButton (String id, String text) {return addRadioButton(ID(id),text);}
  public RadioButton addRadioButton (String text) {return addRadioButton(0,text);}
  public RadioButton addRadioButton (int id, String text)
    {return addRadioButton(id,null, (layoutStyle.contains("v"))?-1:0, 0, text);}

  /**
   * Radio buttons go into a RadioGroup that this method creates as needed, so that buttons added
   * back to back are mutually exclusive.
   */
  public RadioButton addRadioButton (int id, int[] rules, int w, int h, String text)
    {
     boolean x_free=false, y_free=false;
     if (w<0) w=getScreenSize((Activity)ctx).x;
     if (h<0) h=getScreenSize((Activity)ctx).y;
     if (id==0) id=autoID++;

     RadioButton v=new RadioButton(ctx);
     v.setId(id);
     if (bgColor!=0) v.setBackgroundColor(bgColor);
     if (text!=null) v.setText(text);
     if (textColor!=0) v.setTextColor(textColor);
     if (textSize>0) v.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
     if (textGravity!=0) v.setGravity(textGravity);

     v.setPaintFlags(v.getPaintFlags()
                    |((textStyle.contains("u"))?Paint.UNDERLINE_TEXT_FLAG:0)
                    |((textStyle.contains("s"))?Paint.STRIKE_THRU_TEXT_FLAG:0));
     v.setTypeface(textTypeface,((textStyle.contains("b"))?Typeface.BOLD:0)|((textStyle.contains("i"))?Typeface.ITALIC:0) );

     LayoutParams lp = new LayoutParams((w==0)?LayoutParams.WRAP_CONTENT:w, (h==0)?LayoutParams.WRAP_CONTENT:h);
     for (int i=0; rules!=null && i<rules.length; i+=2)
       {
        int rule=rules[i];
        lp.addRule(rule,rules[i+1]);
        if (rule==BELOW || rule==ABOVE || rule==ALIGN_BOTTOM || rule==ALIGN_TOP || rule==ALIGN_PARENT_TOP || rule==ALIGN_PARENT_BOTTOM || rule==CENTER_VERTICAL || rule==CENTER_IN_PARENT) y_free=true;
        if (rule==RIGHT_OF || rule==LEFT_OF || rule==ALIGN_RIGHT || rule==ALIGN_LEFT || rule==ALIGN_PARENT_LEFT || rule==ALIGN_PARENT_RIGHT || rule==CENTER_HORIZONTAL || rule==CENTER_IN_PARENT) x_free=true;
       }

     if (prevID!=0 && layoutStyle.contains("h"))
       {
        if (!x_free) lp.addRule(layoutStyle.contains("-")?LEFT_OF:RIGHT_OF,prevID);
        if (!y_free) lp.addRule(ALIGN_TOP,prevID);
       }
     if (prevID!=0 && layoutStyle.contains("v"))
       {
        if (!y_free) lp.addRule(layoutStyle.contains("-")?ABOVE:BELOW,prevID);
        if (!x_free) lp.addRule(ALIGN_LEFT,prevID);
       }

     if (margins!=null) lp.setMargins(margins.left,margins.top,margins.right,margins.bottom);

     // A new group is made when none is open, that is, for the first radio button or the first one
     // after any other view was added.
     if (rGroup==null)
       {
        RadioGroup rg=new RadioGroup(ctx);
        // Group ids come from a separate counter starting at 0x20000000, so they stay apart from
        // generated view ids.
        rg.setId(rgID++);
        // The caller's rules position the group, not the button. rGroup is set only after this
        // call because addView resets rGroup to null.
        addView(rg,rules,0,0);
        rGroup=rg;
       }
     rGroup.addView(v,lp);

     // prevID points at the group, not the button, since only the group is a child of this layout
     // that a following non-radio view can line up against.
     prevID=rGroup.getId();
     return(v);
    }


  // ======================= text view and adders =======================

  public TextView addTextView (String id, int[] rules, int w, int h, String text)
    {return addTextView(ID(id),rules,w,h,text);}

  public TextView addTextView (String id, String text) {return addTextView(ID(id),text);}
  public TextView addTextView (String text) {return addTextView(0,text);}
  public TextView addTextView (int id, String text)
    {return addTextView(id,null,(layoutStyle.contains("v"))?-1:0,0,text);}

  /**
   * Same flow as addButton, with a plain TextView.
   */
  public TextView addTextView (int id, int[] rules, int w, int h, String text)
    {
     boolean x_free=false, y_free=false;
     if (w<0) w=getScreenSize((Activity)ctx).x;
     if (h<0) h=getScreenSize((Activity)ctx).y;
     if (id==0) id=autoID++;

     TextView v=new TextView(ctx);
     v.setId(id);
     if (bgColor!=0) v.setBackgroundColor(bgColor);
     if (text!=null) v.setText(text);
     if (textColor!=0) v.setTextColor(textColor);
     if (textSize>0) v.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
     if (textGravity!=0) v.setGravity(textGravity);

     v.setPaintFlags(v.getPaintFlags()
                    |((textStyle.contains("u"))?Paint.UNDERLINE_TEXT_FLAG:0)
                    |((textStyle.contains("s"))?Paint.STRIKE_THRU_TEXT_FLAG:0));
     v.setTypeface(textTypeface,((textStyle.contains("b"))?Typeface.BOLD:0)|((textStyle.contains("i"))?Typeface.ITALIC:0) );

     LayoutParams lp = new LayoutParams((w==0)?LayoutParams.WRAP_CONTENT:w, (h==0)?LayoutParams.WRAP_CONTENT:h);
     for (int i=0; rules!=null && i<rules.length; i+=2)
       {
        int rule=rules[i];
        lp.addRule(rule,rules[i+1]);
        if (rule==BELOW || rule==ABOVE || rule==ALIGN_BOTTOM || rule==ALIGN_TOP || rule==ALIGN_PARENT_TOP || rule==ALIGN_PARENT_BOTTOM || rule==CENTER_VERTICAL || rule==CENTER_IN_PARENT) y_free=true;
        if (rule==RIGHT_OF || rule==LEFT_OF || rule==ALIGN_RIGHT || rule==ALIGN_LEFT || rule==ALIGN_PARENT_LEFT || rule==ALIGN_PARENT_RIGHT || rule==CENTER_HORIZONTAL || rule==CENTER_IN_PARENT) x_free=true;
       }

     if (prevID!=0 && layoutStyle.contains("h"))
       {
        if (!x_free) lp.addRule(layoutStyle.contains("-")?LEFT_OF:RIGHT_OF,prevID);
        if (!y_free) lp.addRule(ALIGN_TOP,prevID);
       }
     if (prevID!=0 && layoutStyle.contains("v"))
       {
        if (!y_free) lp.addRule(layoutStyle.contains("-")?ABOVE:BELOW,prevID);
        if (!x_free) lp.addRule(ALIGN_LEFT,prevID);
       }

     if (margins!=null) lp.setMargins(margins.left,margins.top,margins.right,margins.bottom);
     super.addView(v, lp);

     prevID=id;
     rGroup=null;
     return(v);
    }


  // ======================= edit text and adders =======================

  public EditText addEditText (String id, int[] rules, int w, int h, String text)
    {return addEditText(ID(id),rules,w,h,text);}

  public EditText addEditText (String id, String text) {return addEditText(ID(id),text);}
  public EditText addEditText (String text) {return addEditText(0,text);}
  public EditText addEditText (int id, String text)
    {return addEditText(id,null, (layoutStyle.contains("v"))?-1:0, 0, text);}

  /**
   * Same flow as addButton, with an EditText.
   */
  public EditText addEditText (int id, int[] rules, int w, int h, String text)
    {
     boolean x_free=false, y_free=false;
     if (w<0) w=getScreenSize((Activity)ctx).x;
     if (h<0) h=getScreenSize((Activity)ctx).y;
     if (id==0) id=autoID++;

     EditText v=new EditText(ctx);
     // Forced to one line, so Enter does not insert a newline.
     v.setSingleLine(true);
     v.setId(id);
     if (bgColor!=0) v.setBackgroundColor(bgColor);
     if (text!=null) v.setText(text);
     if (textColor!=0) v.setTextColor(textColor);
     if (textSize>0) v.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
     if (textGravity!=0) v.setGravity(textGravity);

     v.setPaintFlags(v.getPaintFlags()
                    |((textStyle.contains("u"))?Paint.UNDERLINE_TEXT_FLAG:0)
                    |((textStyle.contains("s"))?Paint.STRIKE_THRU_TEXT_FLAG:0));
     v.setTypeface(textTypeface,((textStyle.contains("b"))?Typeface.BOLD:0)|((textStyle.contains("i"))?Typeface.ITALIC:0) );

     LayoutParams lp = new LayoutParams((w==0)?LayoutParams.WRAP_CONTENT:w, (h==0)?LayoutParams.WRAP_CONTENT:h);
     for (int i=0; rules!=null && i<rules.length; i+=2)
       {
        int rule=rules[i];
        lp.addRule(rule,rules[i+1]);
        if (rule==BELOW || rule==ABOVE || rule==ALIGN_BOTTOM || rule==ALIGN_TOP || rule==ALIGN_PARENT_TOP || rule==ALIGN_PARENT_BOTTOM || rule==CENTER_VERTICAL || rule==CENTER_IN_PARENT) y_free=true;
        if (rule==RIGHT_OF || rule==LEFT_OF || rule==ALIGN_RIGHT || rule==ALIGN_LEFT || rule==ALIGN_PARENT_LEFT || rule==ALIGN_PARENT_RIGHT || rule==CENTER_HORIZONTAL || rule==CENTER_IN_PARENT) x_free=true;
       }

     if (prevID!=0 && layoutStyle.contains("h"))
       {
        if (!x_free) lp.addRule(layoutStyle.contains("-")?LEFT_OF:RIGHT_OF,prevID);
        if (!y_free) lp.addRule(ALIGN_TOP,prevID);
       }
     if (prevID!=0 && layoutStyle.contains("v"))
       {
        if (!y_free) lp.addRule(layoutStyle.contains("-")?ABOVE:BELOW,prevID);
        if (!x_free) lp.addRule(ALIGN_LEFT,prevID);
       }

     if (margins!=null) lp.setMargins(margins.left,margins.top,margins.right,margins.bottom);
     super.addView(v, lp);

     prevID=id;
     rGroup=null;
     return(v);
    }


  // ======================= imageview and adders =======================

  public ImageView addImageView ()
    {return addImageView(0,null,0,0);}

  public ImageView addImageView (String id, int[] rules, int w, int h)
    {return addImageView(ID(id),rules,w,h);}

  /**
   * Applies only background colour and placement; there is no text to style. The single-argument
   * form is not chained to screen width.
   */
  public ImageView addImageView (int id, int[] rules, int w, int h)
    {
     boolean x_free=false, y_free=false;
     if (w<0) w=getScreenSize((Activity)ctx).x;
     if (h<0) h=getScreenSize((Activity)ctx).y;
     if (id==0) id=autoID++;

     ImageView v=new ImageView(ctx);
     v.setId(id);
     if (bgColor!=0) v.setBackgroundColor(bgColor);

     LayoutParams lp = new LayoutParams((w==0)?LayoutParams.WRAP_CONTENT:w, (h==0)?LayoutParams.WRAP_CONTENT:h);
     for (int i=0; rules!=null && i<rules.length; i+=2)
       {
        int rule=rules[i];
        lp.addRule(rule,rules[i+1]);
        if (rule==BELOW || rule==ABOVE || rule==ALIGN_BOTTOM || rule==ALIGN_TOP || rule==ALIGN_PARENT_TOP || rule==ALIGN_PARENT_BOTTOM || rule==CENTER_VERTICAL || rule==CENTER_IN_PARENT) y_free=true;
        if (rule==RIGHT_OF || rule==LEFT_OF || rule==ALIGN_RIGHT || rule==ALIGN_LEFT || rule==ALIGN_PARENT_LEFT || rule==ALIGN_PARENT_RIGHT || rule==CENTER_HORIZONTAL || rule==CENTER_IN_PARENT) x_free=true;
       }

     if (prevID!=0 && layoutStyle.contains("h"))
       {
        if (!x_free) lp.addRule(layoutStyle.contains("-")?LEFT_OF:RIGHT_OF,prevID);
        if (!y_free) lp.addRule(ALIGN_TOP,prevID);
       }
     if (prevID!=0 && layoutStyle.contains("v"))
       {
        if (!y_free) lp.addRule(layoutStyle.contains("-")?ABOVE:BELOW,prevID);
        if (!x_free) lp.addRule(ALIGN_LEFT,prevID);
       }

     if (margins!=null) lp.setMargins(margins.left,margins.top,margins.right,margins.bottom);
     super.addView(v, lp);

     prevID=id;
     rGroup=null;
     return(v);
    }


  // ======================= progressbar and adders =======================

  public ProgressBar addProgressBar (String id, int[] rules, int w, int h)
    {return addProgressBar(ID(id),rules,w,h);}

  public ProgressBar addProgressBar (String id) {return addProgressBar(ID(id));}
  public ProgressBar addProgressBar (int id)
    {return addProgressBar(id,null,(layoutStyle.contains("v"))?-1:0,0);}

  public ProgressBar addProgressBar (int id, int[] rules, int w, int h)
    {
     boolean x_free=false, y_free=false;
     if (w<0) w=getScreenSize((Activity)ctx).x;
     if (h<0) h=getScreenSize((Activity)ctx).y;
     if (id==0) id=autoID++;

     // Built with the horizontal bar style instead of the default spinner, so width matters; in
     // "v" style the single-argument form spans the screen.
     ProgressBar v=new ProgressBar(ctx,null,android.R.attr.progressBarStyleHorizontal);
     v.setId(id);
     if (bgColor!=0) v.setBackgroundColor(bgColor);

     LayoutParams lp = new LayoutParams((w==0)?LayoutParams.WRAP_CONTENT:w, (h==0)?LayoutParams.WRAP_CONTENT:h);
     for (int i=0; rules!=null && i<rules.length; i+=2)
       {
        int rule=rules[i];
        lp.addRule(rule,rules[i+1]);
        if (rule==BELOW || rule==ABOVE || rule==ALIGN_BOTTOM || rule==ALIGN_TOP || rule==ALIGN_PARENT_TOP || rule==ALIGN_PARENT_BOTTOM || rule==CENTER_VERTICAL || rule==CENTER_IN_PARENT) y_free=true;
        if (rule==RIGHT_OF || rule==LEFT_OF || rule==ALIGN_RIGHT || rule==ALIGN_LEFT || rule==ALIGN_PARENT_LEFT || rule==ALIGN_PARENT_RIGHT || rule==CENTER_HORIZONTAL || rule==CENTER_IN_PARENT) x_free=true;
       }

     if (prevID!=0 && layoutStyle.contains("h"))
       {
        if (!x_free) lp.addRule(layoutStyle.contains("-")?LEFT_OF:RIGHT_OF,prevID);
        if (!y_free) lp.addRule(ALIGN_TOP,prevID);
       }
     if (prevID!=0 && layoutStyle.contains("v"))
       {
        if (!y_free) lp.addRule(layoutStyle.contains("-")?ABOVE:BELOW,prevID);
        if (!x_free) lp.addRule(ALIGN_LEFT,prevID);
       }

     if (margins!=null) lp.setMargins(margins.left,margins.top,margins.right,margins.bottom);
     super.addView(v, lp);

     prevID=id;
     rGroup=null;
     return(v);
    }


  // add list of views as a grid with |direction| views per row (positive) or per column (negative), uses addView
  public boolean addViews (View[] vList, int direction) {return addViews(vList,direction,null,0,0);}

  /**
   * Lays the views out in a grid anchored on a hidden spacer view. Returns false only for a null
   * list. A direction of 0 throws ArithmeticException in the modulo below.
   */
  public boolean addViews (View[] vList, int direction, int[] rules, int width, int height)
    {
     if (vList==null) return(false);

     // Margins are left off the spacer, so the grid's first cell lines up exactly with where the
     // spacer sits, and are restored for the grid views.
     Rect save_margins=margins; margins=null;
     // The spacer is added at 2x2 because adders treat 0 as wrap-content, then shrunk to a literal
     // 0x0 by resizeView and hidden. It takes the caller's rules, so those rules position the
     // whole grid.
     TextView sp=addDivider(0,rules,2,2); resizeView(sp,0,0); sp.setVisibility(INVISIBLE);
     // The spacer was given a generated id, so this is its id.
     int last_id=lastID();
     margins=save_margins;

     // arow places the first view of each row (or column) and rules_rc places the rest. Both set
     // an x and a y rule, so addView's automatic chaining never applies inside the grid.
     int[] arow={RIGHT_OF, last_id, BELOW, last_id};
     int[] rules_rc={RIGHT_OF, lastID(), BELOW, lastID()};
     // Column-major: the next view goes below the previous one and to the right of the matching
     // view in the column before.
     if (direction<0) {rules_rc[0]=BELOW; rules_rc[2]=RIGHT_OF;}

     // For example, direction 2 with views A, B, C, D: A goes right of and below the spacer, B
     // right of A, C below B at the left edge, and D right of C and below B.
     int rbnum=Math.abs(direction);
     for (int i=0; i<vList.length; i++)
       {
        // A zero grid width or height falls back to the view's current size, which is 0 before
        // layout and so becomes wrap-content.
        if (i%rbnum==0) addView(vList[i], arow, (width!=0)?width:vList[i].getWidth(),(height!=0)?height:vList[i].getHeight());
        else addView(vList[i], rules_rc, (width!=0)?width:vList[i].getWidth(),(height!=0)?height:vList[i].getHeight());
        // lp.addRule copied the values when each view was added, so updating the shared arrays
        // here only affects the next view.
        rules_rc[1]=vList[i].getId();
        // Once a full row exists, the next view's other anchor is the view one row (or column)
        // back; before that it is the spacer.
        rules_rc[3]=(i+1>rbnum-1)?vList[i+1-rbnum].getId():last_id;
        // The next row or column starts beside or below the view just added, while its other
        // anchor stays at the spacer's edge.
        if (direction<0) {arow[0]=RIGHT_OF; arow[1]=vList[i].getId();}
        else {arow[2]=BELOW; arow[3]=vList[i].getId();}
       }

     return(true);
    }
 }
