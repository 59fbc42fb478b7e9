/*
 * A TextView that paints its own background, border, optional icon, and either a row of value bars
 * with an optional drag thumb or a checkbox/radio mark, and then lets TextView draw the text in
 * whatever content area is left. onDraw computes the padded content rectangle `rect`, and
 * drawGraphics shrinks it past the icon and mark so the text is drawn beside them. onTouchEvent
 * reuses that same `rect` from the last draw to turn a touch position into a value between min and
 * max. It also toggles the check state when a press is released inside the view. Setters return
 * the view so calls can be chained, and checking a grouped view unchecks its siblings that share
 * the group number.
 */
package fennenix.lib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class KView extends TextView
{
  private int defHeight = 24;
  private int defTextSize = 16;
  private int defTextColor = Color.WHITE;
  private int defTextGravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
  private int backgroundColor = 0;
  private int foregroundColor = Color.GREEN;
  private int borderColor = Color.TRANSPARENT;
  /**
   * Per-bar colours, used cyclically by bar index; when null or empty every bar uses
   * foregroundColor.
   */
  private int[] colors = null;
  private int textColor = defTextColor;
  /**
   * Bar values; getState reports the last one, and null means the view is neither a bar display
   * nor a slider.
   */
  private double[] states = null;
  /**
   * -1 means no check mark is drawn, 0 unchecked, 1 checked.
   */
  private int checkState = -1;
  /**
   * When min equals max there is no range, so touches cannot drag a value and bar values are drawn
   * as plain fractions of the length.
   */
  private int min = 0;
  private int max = 0;
  /**
   * Negative draws a square checkbox that toggles; zero or more draws a radio circle that only
   * checks, clearing siblings with the same number.
   */
  private int group = -1;
  private int rounded = 0;
  private Bitmap icon = null;
  /**
   * Upper-case letters L, R, T, B place the icon on a side, W or H stretch it to the content width
   * or height, and F fills the content area.
   */
  private String iconGravity = "";
  public boolean pressed = false;
  /**
   * Touch handling only starts a press when this is set, by a click listener or by any of the
   * state, group or range setters.
   */
  private boolean clickable = false;
  private final Paint paint = new Paint();
  /**
   * Content rectangle from the last onDraw, later shrunk past the icon and check mark;
   * onTouchEvent maps positions against it.
   */
  private final Rect rect = new Rect();
  private final RectF rectF = new RectF();
  /**
   * Copy of the padded content rectangle, used to restore the real padding after the text is
   * drawn.
   */
  private final Rect rect2 = new Rect();
  private final Rect rect3 = new Rect();
  private final Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_tracker);
  private final Bitmap highlight = BitmapFactory.decodeResource(getResources(), R.drawable.highlight);




  ////////////
  // public //
  ////////////

  public KView(Context c)
  {
    super(c);
    // The view's own background stays transparent because drawBackground paints the background
    // colour, border and highlight itself.
    super.setBackgroundColor(Color.TRANSPARENT);
    super.setTextSize(defTextSize);
    super.setGravity(defTextGravity);
    super.setTextColor(defTextColor);
    super.setHeight(defHeight);
  }




  @Override
  public boolean onTouchEvent(MotionEvent e)
  {
    boolean result;

    // Runs TextView's own handling, such as firing click listeners, but its return value is
    // ignored.
    super.onTouchEvent(e);

    result = true;

    switch(e.getActionMasked())
    {
      case MotionEvent.ACTION_DOWN:
        if ((clickable) && (isEnabled()))
        {
          pressed = true;
          invalidate();
          if ((states != null) && (min != max))
          {
            // A rectangle taller than wide is a vertical slider measured up from the bottom: with
            // bottom 200, height 100, y 150, min 0 and max 10, the fraction is 0.5 and the value
            // 5.
            setState(calculateState(rect.height() > rect.width() ? (rect.bottom - e.getY()) / rect.height() : (e.getX() - rect.left) / rect.width()));
            performClick();
          }
        }
        break;

      case MotionEvent.ACTION_MOVE:
        // Only a drag that began with a press, on a clickable and enabled view, changes the value.
        if ((pressed) && (states != null) && (min != max))
        {
          setState(calculateState(rect.height() > rect.width() ? (rect.bottom - e.getY()) / rect.height() : (e.getX() - rect.left) / rect.width()));
          performClick();
        }
        break;

      case MotionEvent.ACTION_UP:
        if (pressed)
        {
          pressed = false;

          // Releasing outside the view drops the press without changing any state and reports the
          // event as unhandled.
          if ((e.getX() < 0) || (e.getX() > getWidth()) || (e.getY() < 0) || (e.getY() > getHeight()))
          {
            invalidate();
            result = false;
          }
          else
          {
            // A checkbox flips between 0 and 1, while a grouped radio is only ever set to checked.
            if (((checkState == 0) || (checkState == 1)) && (e.getX() >= 0) && (e.getX() < getWidth()) && (e.getY() >= 0) && (e.getY() < getHeight()))
              setState(group < 0 ? checkState == 0 : true);

            invalidate();
            
            // A slider commits the value at the release point and notifies listeners through
            // performClick.
            if ((states != null) && (min != max))
            {
              setState(calculateState(rect.height() > rect.width() ? (rect.bottom - e.getY()) / rect.height() : (e.getX() - rect.left) / rect.width()));
              performClick();
            }
          }
        }
        else
          result = false;
        break;

      case MotionEvent.ACTION_CANCEL:
        // A cancelled touch, such as a parent taking it over to scroll, drops the pressed look.
        pressed = false;
        invalidate();
        result = false;
        break;

      default:
        result = false;
        break;
    }

    return result;
  }




  /////////////
  // private //
  /////////////

  private int averageColor(int c1, int c2)
  {
    return Color.rgb(
      (((c1 >> 16) & 0xFF) + ((c2 >> 16) & 0xFF)) / 2, 
      (((c1 >> 8) & 0xFF) + ((c2 >> 8) & 0xFF)) / 2, 
      ((c1 & 0xFF) + (c2 & 0xFF)) / 2);      
  }




  /**
   * Picks dark or light grey by the mean of the RGB channels, ignoring alpha: white averages 255
   * and gets rgb(64,64,64), black gets rgb(192,192,192).
   */
  private int contrastingColor(int c)
  {
    return ((c & 0xFF) + ((c >> 8) & 0xFF) + ((c >> 16) & 0xFF)) / 3 >= 128 ? Color.rgb(64, 64, 64) : Color.rgb(192, 192, 192);
  }




  private int calculateState(double percent)
  {
    // Dragging past an edge gives fractions outside 0 to 1, so the value is rounded and then
    // clamped: with min 0, max 10 and 1.3 it gives 13, which becomes 10.
    return (int)Math.min(Math.max(Math.round(min + (max - min) * percent), min), max);
  }




  /////////////
  // default //
  /////////////

  @Override
  public void setOnClickListener(View.OnClickListener l)
  {
    // Passing null turns touch handling off again, unless a state, group or range setter later
    // turns it back on.
    clickable = (l != null);
    super.setOnClickListener(l);
  }




  //////////////
  // settings //
  //////////////

  public KView setRounded(int radius)
  {
    // The radius applies to the background, the border, every bar and the checkbox square.
    rounded = radius;
    invalidate();
    return this;
  }





  public KView setPadding(int left, int top, int right, int bottom, int color)
  {
    // The border is stroked around the full view bounds in this colour, while the padding only
    // insets the content; Color.TRANSPARENT is 0 and so draws no border.
    borderColor = color;
    setPadding(left, top, right, bottom);    
    return this;
  }




  public KView setBackground(int color)
  {
    backgroundColor = color;
    invalidate();
    return this;
  }




  public KView setForeground(int color)
  {
    foregroundColor = color;
    invalidate();
    return this;
  }




  public KView setForegrounds(int[] colors)
  {
    this.colors = colors;
    invalidate();
    return this;
  }




  @Override
  public void setTextColor(int c)
  {
    // Kept so onDraw can restore this colour after temporarily painting pressed text black.
    textColor = c;
    super.setTextColor(c);
  }




  public KView setTextHeight(int h)
  {
    super.setTextSize(h);
    return this;
  }




  public KView setTextGravity(int g)
  {
    setGravity(g);
    return this;
  }




  public KView setTextGravity(String g)
  {
    // Horizontal letters take priority L, then R, then W, else centre; vertical letters take T,
    // then B, then H, else centre, so "br" gives RIGHT with BOTTOM.
    String s = (g == null ? "" : g.toUpperCase());

    int gravity = (s.contains("L") ? Gravity.LEFT : (s.contains("R") ? Gravity.RIGHT : (s.contains("W") ? Gravity.FILL_HORIZONTAL : Gravity.CENTER_HORIZONTAL))) |
      (s.contains("T") ? Gravity.TOP : (s.contains("B") ? Gravity.BOTTOM : (s.contains("H") ? Gravity.FILL_VERTICAL : Gravity.CENTER_VERTICAL)));

    return setTextGravity(gravity);
  }




  public KView setIconGravity(String g)
  {
    iconGravity = (g == null ? "" : g.toUpperCase());

    // Stretching to both width and height is the same as fill, so "WH" becomes "FF".
    if ((iconGravity.contains("W")) && (iconGravity.contains("H")))
    {
      iconGravity = iconGravity.replace("W", "F");
      iconGravity = iconGravity.replace("H", "F");
    }

    return this;
  }




  public KView setIcon(Resources r, String name)
  {
    // The name goes to getIdentifier with no type or package, so it must be fully qualified, such
    // as "package:drawable/name".
    r = (r == null ? getResources() : r);
    return setIcon(r, r.getIdentifier(name, null, null));
  }




  public KView setIcon(Resources r, int id)
  {
    setIcon(BitmapFactory.decodeResource(r, id));
    return this;
  }




  public KView setIcon(Bitmap b)
  {
    // No invalidate here, so the icon shows at the next redraw.
    icon = b;
    return this;
  }




  public double getState()
  {
    // Returns 0 when there are no values, otherwise the last value in the array.
    return ((states == null) || (states.length <= 0) ? 0 : states[states.length - 1]);
  }




  public boolean isChecked()
  {
    return (checkState == 1);
  }




  @Override
  public boolean isPressed()
  {
    // Reports this view's own press flag rather than View's pressed state, so it matches what
    // onDraw paints.
    return pressed;
  }




  public KView setState(boolean state)
  {
    // Calling this also makes the view touchable and switches it to checkbox or radio drawing.
    clickable = true;

    checkState = (state ? 1 : 0);

    // Checking one member of a group clears every other KView sibling with the same group number;
    // a view not yet added to a ViewGroup has no siblings to clear.
    if ((checkState == 1) && (group >= 0) && (getParent() instanceof ViewGroup))
    {
      ViewGroup v = (ViewGroup)getParent();

      for (int i = 0; i < v.getChildCount(); i++)
      {
        View vv = v.getChildAt(i);

        // Only views whose class is exactly KView are cleared; subclasses and other views are left
        // alone.
        if ((!vv.equals(this)) && (vv.getClass() == KView.class) && (((KView)vv).group == group))
        {
          ((KView)vv).checkState = 0;
          ((KView)vv).invalidate();
        }
      }
    }

    invalidate();
    return this;
  }




  public KView setState(double state)
  {
    // Replaces any multi-bar array with a single value.
    states = new double[1];
    states[0] = state;
    invalidate();
    return this;
  }




  public KView setStates(double[] states)
  {
    // The array reference is kept as given, and its length sets the number of bars.
    this.states = states;
    invalidate();
    return this;
  }




  public KView setGroup(int group)
  {
    clickable = true;
    // No invalidate here, so a change between checkbox and radio look appears at the next redraw.
    this.group = group;
    return this;
  }




  public KView setRange(int min, int max)
  {
    clickable = true;
    // A range where min differs from max turns bars into a draggable slider and scales stored
    // values into fractions of the bar length.
    this.min = min;
    this.max = max;
    return this;
  }




  //////////
  // draw //
  //////////

  @Override
  public void onDraw(Canvas canvas)
  {
    rect.left = getPaddingLeft();
    rect.top = getPaddingTop();
    rect.right = getWidth() - getPaddingRight();
    rect.bottom = getHeight() - getPaddingBottom();
    // drawGraphics moves edges of `rect` inward, so the untouched copy is kept for restoring the
    // padding afterwards.
    rect2.set(rect);

    drawBackground(canvas);
    drawGraphics(canvas);

    // A pressed plain button with a background shows black text over the highlight, and the stored
    // colour is restored once the text is drawn.
    if ((pressed) && (states == null) &&(backgroundColor != 0))
      super.setTextColor(Color.BLACK);

    // The padding is set to the shrunk rectangle only while TextView draws, so the text starts
    // after the icon and check mark, and then the real padding is put back.
    setPadding(rect.left, rect.top, getWidth() - rect.right, getHeight() - rect.bottom);    
    super.onDraw(canvas);
    setPadding(rect2.left, rect2.top, getWidth() - rect2.right, getHeight() - rect2.bottom);    

    if ((pressed) && (states == null))
      super.setTextColor(textColor);
  }




  private void drawBackground(Canvas canvas)
  {
    // The background and border cover the whole view and ignore the padding.
    rectF.set(0, 0, getWidth(), getHeight());

    // A background colour of 0 means no background is painted.
    if (backgroundColor != 0)
    {
      if (rounded > 0)
      {
        // Applying contrastingColor twice maps a bright background to light grey 192 and a dark
        // one to dark grey 64.
        paint.setColor((pressed) && (states == null) ? contrastingColor(contrastingColor(backgroundColor)) : backgroundColor);
        paint.setStyle(Paint.Style.FILL);

        if ((pressed) && (states == null))
          canvas.drawBitmap(highlight, null, rectF, paint);
        else
          canvas.drawRoundRect(rectF, rounded, rounded, paint);
      }
      else
      {
        if ((pressed) && (states == null))
          canvas.drawBitmap(highlight, null, rectF, paint);
        else
          canvas.drawColor(backgroundColor);
      }
    }

    // The 1-pixel stroke is centred on the view edge.
    if (borderColor != 0)
    {
      paint.setColor(borderColor);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1);
      if (rounded > 0)
        canvas.drawRoundRect(rectF, rounded, rounded, paint);
      else
        canvas.drawRect(rectF, paint);
    }
  }




  private void drawGraphics(Canvas canvas)
  {
    int bgc = backgroundColor;

    if (bgc == 0)
    {
      // Requires the parent to be a KLayout; the parent's colour is used only when it is a
      // ColorDrawable, and only to choose the check mark's contrasting outline.
      Drawable back = ((KLayout)getParent()).getBackground();
      bgc = (back instanceof ColorDrawable ? ((ColorDrawable)back).getColor() : 0);
    }

    if (icon != null)
    {
      int w = 0;
      int h = 0;

      if (iconGravity.contains("F"))
        rect3.set(rect);
      else
      {
        // The icon starts at its natural size capped to the content area and then keeps its aspect
        // ratio: a 100x50 icon (r 2) in a 40x40 area becomes 40x40, and since 1 < 2 the height
        // drops to 20, giving 40x20.
        double r = (double)icon.getWidth() / icon.getHeight();

        w = Math.min(icon.getWidth(), rect.width());
        h = Math.min(icon.getHeight(), rect.height());

        if (iconGravity.contains("W"))
        {
          w = rect.width();
          h = (int)(w / r);
        }
        else
          if (iconGravity.contains("H"))
          {
            h = rect.height();
            w = (int)(h * r);
          }
          else
            if ((double)w / h > r)
              w = (int)(h * r);
            else
              if ((double)w / h < r)
                h = (int)(w / r);

        rect3.left = iconGravity.contains("L") || iconGravity.contains("W") ? rect.left : (iconGravity.contains("R") ? rect.right - w : (rect.width() - w) / 2);
        rect3.top = iconGravity.contains("T") || iconGravity.contains("H") ? rect.top : (iconGravity.contains("B") ? rect.bottom - h : (rect.height() - h) / 2);

        rect3.right = rect3.left + w;
        rect3.bottom = rect3.top + h;
      }

      canvas.drawBitmap(icon, null, rect3, null);

      // Each side letter pushes that edge of the content area past the icon plus a 6-pixel gap; in
      // fill mode w and h stay 0, so only the gap is taken.
      if (iconGravity.contains("L"))
        rect.left += w + 6;

      if (iconGravity.contains("R"))
        rect.right -= w + 6;

      if (iconGravity.contains("T"))
        rect.top += h + 6;

      if (iconGravity.contains("B"))
        rect.bottom -= h + 6;
    }

    if (states != null)
    {
      // Bars lie side by side across the short side of the rectangle: 3 values in a 30-wide,
      // 100-tall area give vertical bars 10 pixels wide, and any remainder from the division is
      // left empty.
      boolean sc = rect.height() > rect.width();

      int cw = (sc ? rect.width() : rect.height()) / states.length;

      paint.setStyle(Paint.Style.FILL);

      float p = 0;

      for (int i = 0; i < states.length; i++)
      {
        p = (float)states[i];

        if (min != max)
          p = (p - min) / (max - min);

        if (colors != null && colors.length > 0)
          paint.setColor(colors[i % colors.length]);
        else
          paint.setColor(foregroundColor);

        if (sc)
        {
          rectF.set(rect.left + i * cw, rect.bottom - rect.height() * p, rect.left + (i + 1) * cw, rect.bottom);

          if (rounded > 0)
            canvas.drawRoundRect(rectF, rounded, rounded, paint);
          else
            canvas.drawRect(rectF, paint);
        }
        else
        {
          rectF.set(rect.left, rect.top + i * cw, rect.left + rect.width() * p, rect.top + (i + 1) * cw);

          if (rounded > 0)
            canvas.drawRoundRect(rectF, rounded, rounded, paint);
          else
            canvas.drawRect(rectF, paint);
        }
      }

      // After the loop `p` holds the last bar's fraction, so the thumb sits at the same value that
      // getState returns.
      if (min != max)
      {
        if (sc)
        {
          float sp = rect.bottom - rect.height() * p;

          // The vertical thumb is 12 pixels tall and is kept 6 pixels inside each end so it never
          // leaves the bar area; the horizontal thumb is not clamped.
          if (sp > rect.bottom - 6)
            sp = rect.bottom - 6;

          if (sp < rect.top + 6)
            sp = rect.top + 6;

          rect3.set(rect.left, (int)sp - 6, rect.right, (int)sp + 6);
          canvas.drawBitmap(thumb, null, rect3, paint);
        }
        else
        {
          float sp = rect.left + rect.width() * p;
          rect3.set((int)sp - 6, rect.top, (int)sp + 6, rect.bottom);
          canvas.drawBitmap(thumb, null, rect3, paint);
        }
      }
    }
    else
      if ((checkState == 0) || (checkState == 1))
      {
        // The box is at most 24 pixels and centred vertically in the content rectangle; pressed
        // draws a thin grey preview of the tick or dot.
        int sz = Math.min(24, rect.height());
        int y = rect.top + (rect.height() - sz) / 2;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        // A press on a view with a background outlines the mark in grey, otherwise the outline
        // contrasts with the resolved background colour.
        paint.setColor((pressed) && (backgroundColor != 0) ? Color.GRAY : contrastingColor(bgc));

        if (group < 0)
        {
          // The square sits 4 pixels in from the content's left edge and is inset 1 pixel
          // vertically so its 2-pixel stroke stays inside.
          rectF.set(rect.left + 4, y + 1, rect.left + 4 + sz - 2, y + sz - 1);

          if (rounded > 0)
            canvas.drawRoundRect(rectF, rounded, rounded, paint);
          else
            canvas.drawRect(rectF, paint);

          if (!pressed)
            paint.setColor(foregroundColor);

          if ((checkState == 1) || (pressed))
          {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(pressed ? 2 : 4);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);

            // The tick joins the left quarter point to the bottom centre and on up to the top
            // right, so a 24-pixel box gives an inset of 6.
            int lo = sz / 4;

            canvas.drawLine(rectF.left + lo, (rectF.top + rectF.bottom) / 2, (rectF.left + rectF.right) / 2, rectF.bottom - lo, paint);
            canvas.drawLine((rectF.left + rectF.right) / 2, rectF.bottom - lo, rectF.right - lo, rectF.top + lo, paint);
          }
        }
        else
        {
          // Radio mode draws an outline circle, filled with a dot of half that radius when checked
          // or pressed.
          canvas.drawCircle(rect.left + sz / 2, sz / 2 + y, sz / 2 - 1, paint);

          if (!pressed)
            paint.setColor(foregroundColor);

          if ((checkState == 1) || (pressed))
          {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(rect.left + sz / 2, sz / 2 + y, sz / 4, paint);
          }
        }

        // The text moves past the mark's width, its 4-pixel inset and a 6-pixel gap.
        rect.left += sz + 4 + 6;
      }
  }
}
