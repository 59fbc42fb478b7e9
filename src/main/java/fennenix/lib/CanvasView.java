package fennenix.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

/**
 * View that hands drawing and touch to an optional listener; the public fields are scratch state
 * for that listener.
 */
public class CanvasView extends View
{
    //------------- Local definitions ---------------------------------------
    public interface CanvasViewListener {
	public boolean onDraw(CanvasView canvasView, Canvas canvas);
	public boolean onTouchEvent(CanvasView canvasView, MotionEvent event);
    }

    //-------------------- Data and member declarations ---------------------
    public int width, height;	//local copies of width & height
    public int i;		//general purpose index
    public double d;		//general purpose ratio
    public float f;		//general purpose factor
    public boolean b;		//general purpose flag
    public Rect  rect;		//general purpose rectangle
    public String s;		//general purpose text
    public final Paint 	 paint = new Paint();		//used for drawing
    public final TextPaint textpaint = new TextPaint();		//used for text

    private CanvasViewListener eventListener;

    //-------------------- Public interfaces ---------------------------------
    public CanvasView(Context context, CanvasViewListener listener) {
	super(context);
	setListener(listener);
    }
	
    public CanvasView(Context context) { this(context, null); }

    public final void setListener(CanvasViewListener listener) {
	eventListener=listener;
    }

    public final void resetRect() {
	if (rect==null)
	    rect = new Rect();
	rect.left=0;
	rect.top=0;
	// Also refreshes width and height; right and bottom are the last pixel, so a 100-wide view
	// gives right 99.
	rect.right=(width=getWidth())-1;
	rect.bottom=(height=getHeight())-1;
    }
	
    @Override
    public void onDraw(Canvas canvas) {
	super.onDraw(canvas);
	// Only the listener draws; with none the view shows just its background.
	if (eventListener!=null)
	    eventListener.onDraw(this, canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
	// The superclass result is ignored; with no listener the touch is never consumed.
	super.onTouchEvent(event);
	return (eventListener==null)?false:
	    eventListener.onTouchEvent(this, event);
    }
}
