/*
 * Shows a bitmap by drawing the region srcRect of it into the view area dstRect, so shrinking
 * srcRect zooms in and shifting it pans. A ScaleGestureDetector resizes srcRect about its centre.
 * A one-finger drag either pans srcRect or, when the whole bitmap is shown and the style allows
 * it, slides dstRect itself and tracks the offset in dstShift. zoom() and move() animate srcRect
 * or dstRect frame by frame on a Handler. A listener receives action and numeric event codes and
 * may take over drawing; otherwise doDraw paints a border, the bitmap and wrapped copies for tiled
 * styles. setImage with a non-null dstRect must come before touch or drawing, since both read
 * srcRect and dstRect.
 */
package fennenix.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class InteractiveImageView
    extends ImageView
    implements
    ScaleGestureDetector.OnScaleGestureListener
{
    //------------- Local definitions ---------------------------------------
    public interface InteractiveImageViewListener
    {
	/**
	 * Receives the raw MotionEvent action for accepted down, move and up events, or a numeric code
	 * from the animations. imagePt is non-null only when an up counts as a tap.
	 */
	public void onUserEvent(int event, Point imagePt, int id);
	/**
	 * Returning true skips the built-in doDraw for that frame.
	 */
	public boolean onDraw(Canvas canvas, Paint paint, Rect srcRect,
	    Rect dstRect, Bitmap image);
    }

    //-------------------- Data and member declarations ---------------------

    Rect srcRect, dstRect, bmpRect;
    Bitmap image;
    /**
     * Tested with contains for "hTile", "vTile", "hMove" and "vMove", so several can be combined
     * in one string.
     */
    String style;

    /**
     * Frame counters for the running move and zoom animations; starting a new animation resets the
     * shared counter to zero.
     */
    int move;
    int zoom;
    int borderWidth, borderColor;
    /**
     * Sum of drag offsets applied to dstRect. reset() subtracts it, and the up handler compares it
     * against a tenth of the view size.
     */
    Point dstShift;
    InteractiveImageViewListener eventListener;
    /**
     * Last touch position in view pixels; it stays (-1,-1) until the first accepted down, which
     * the move handler checks before computing a delta.
     */
    Point transPoint = new Point(-1,-1);
    /**
     * Previous accepted action, or 83 while a pinch is running; it decides whether the next down
     * or move is accepted.
     */
    int lastAction = -1;
    /**
     * Scratch rect reused for the border and the wrapped tile copies, so doDraw allocates nothing.
     */
    Rect srcRect2 = new Rect();
    Paint paint = new Paint();
    ScaleGestureDetector scaleDetector;
    /**
     * Time of the last accepted down, used to count a quick up as a tap.
     */
    long actionDownTimeStamp;
    
    //-------------------- Public interfaces ---------------------------------
    public InteractiveImageView(Context context) {
	this(context, null, null, null);
    }

    public InteractiveImageView(Context context, Rect dstRect, Bitmap image)
    {
	this(context, dstRect, image, null);
    }
    public InteractiveImageView(Context context, Rect dstRect, Bitmap image,
	String style)
    {
	super(context);
	scaleDetector = new ScaleGestureDetector(context, this);
	setImage(dstRect, image);
	setStyle(style);
    }

    public final void setImage(Rect dstRect, Bitmap image)
    {
	this.image = image;
	if (this.image != null)
	{
	    bmpRect = new Rect(0, 0, this.image.getWidth(),
		this.image.getHeight());
	    // Only a non-null dstRect resets srcRect to the whole bitmap and zeroes dstShift; a null
	    // one keeps the earlier view state.
	    if (dstRect != null)
	    {
		srcRect = new Rect(bmpRect);
		this.dstRect = new Rect(dstRect);
		dstShift = new Point(0,0);
	    }
	}
    }

    public final void changeImage(Bitmap image)
    {
	// The bitmap is replaced only when one is already set, and bmpRect, srcRect and dstRect are
	// kept, so the new bitmap is drawn through the old bounds.
	if (this.image != null)
	    this.image = image;
    }

    public final Bitmap getImage()
    {
	return image;
    }

    public final void setStyle(String style) {
	this.style = (style==null) ? "" : style;
    }
    public final void setBorder(int borderWidth, int borderColor)
    {
	this.borderWidth = borderWidth;
	this.borderColor = borderColor;
    }

    public final void setListener(InteractiveImageViewListener listener) {
	eventListener = listener;
    }

    /**
     * Restores the full-bitmap source and slides dstRect back by the accumulated drag offset.
     * Animated moves are not undone because they zero dstShift when they finish.
     */
    public final void reset() {
	if (image != null)
	{
	    srcRect = new Rect(bmpRect);
	    dstRect.left -= dstShift.x;
	    dstRect.right -= dstShift.x;
	    dstRect.top -= dstShift.y;
	    dstRect.bottom -= dstShift.y;
	    dstShift.x = dstShift.y = 0;
	}
    }

    /**
     * Maps a view point into bitmap pixels, measured from dstRect's origin: src 1000 wide over dst
     * 500 wide turns x dstRect.left + 100 into srcRect.left + 200.
     */
    public Point view2Image(Point p)
    {
	// Multiplying before dividing keeps integer precision.
	return new Point(
	    srcRect.left + (p.x - dstRect.left) * srcRect.width() / dstRect.width(),
	    srcRect.top + (p.y - dstRect.top) * srcRect.height() / dstRect.height());
    }

    public void zoom(Rect zoomRect) { zoom(zoomRect, -1); }
    public void zoom(Rect zoomRect, int id)
    {
	zoom(zoomRect, id, 1000, 20);
    }
    public void zoom(Rect zoomRect, final int id, int msDuration, final int fps)
    {
	if (image == null) return;

	final Rect oldRect =  new Rect(srcRect);
	// For example, 1000 ms at 20 fps gives 20 frames posted 50 ms apart, and a duration shorter
	// than one frame still gets 1 frame. fps must be above zero because it divides 1000.
	final int frameCnt = Math.max(1, msDuration * fps / 1000);
	final Handler handler = new Handler();
	// A null target animates back to the whole bitmap.
	final Rect zRect = (zoomRect==null)?bmpRect:zoomRect;
	final Runnable runnable = new Runnable() {
	    public void run() {
		// The run after the last frame reports 90 with the caller's id and stops reposting.
		if (++zoom > frameCnt) {
		    if (eventListener != null)
			eventListener.onUserEvent(90, null, id);
		} else {
		    // Linear interpolation: frame k of N is (k*target + (N-k)*start)/N. With start 0,
		    // target 200 and N 20, frame 5 gives 50 and frame 20 gives exactly 200.
		    srcRect.left = (zoom*zRect.left +
			(frameCnt-zoom)*oldRect.left)/frameCnt;
		    srcRect.right = (zoom*zRect.right +
			(frameCnt-zoom)*oldRect.right)/frameCnt;
		    srcRect.top = (zoom*zRect.top +
			(frameCnt-zoom)*oldRect.top)/frameCnt;
		    srcRect.bottom = (zoom*zRect.bottom +
			(frameCnt-zoom)*oldRect.bottom)/frameCnt;
		    invalidate();
		    handler.postDelayed(this, 1000/fps);
		}
	    }
	};
	zoom = 0;
	// The Handler is bound to the calling thread's looper, so every frame runs there.
	handler.post(runnable);
    }

    public void move(Rect moveRect) { move(moveRect, -1); }
    public void move(Rect moveRect, int id)
    {
	// 200 ms at 20 fps gives 4 frames.
	move(moveRect, id, 200, 20);
    }
    public void move(Rect moveRect, final int id, int msDuration, final int fps)
    {
	if (image == null) return;

	final Rect oldRect =  new Rect(dstRect);
	final int frameCnt = Math.max(1, msDuration * fps / 1000);
	final Handler handler = new Handler();
	final Rect mRect = (moveRect==null)?dstRect:moveRect;
	final Runnable runnable = new Runnable() {
	    public void run() {
		if (++move > frameCnt) {
		    if (eventListener != null)
			eventListener.onUserEvent(77, null, id);
		    // Zeroing the offset makes the animated position the new base, so reset() does not
		    // pull it back.
		    dstShift.x = dstShift.y = 0;
		} else {
		    dstRect.left = (move*mRect.left +
			(frameCnt-move)*oldRect.left)/frameCnt;
		    dstRect.right = (move*mRect.right +
			(frameCnt-move)*oldRect.right)/frameCnt;
		    dstRect.top = (move*mRect.top +
			(frameCnt-move)*oldRect.top)/frameCnt;
		    dstRect.bottom = (move*mRect.bottom +
			(frameCnt-move)*oldRect.bottom)/frameCnt;
		    invalidate();
		    handler.postDelayed(this, 1000/fps);
		}
	    }
	};
	move = 0;
	handler.post(runnable);
    }

    //-------------------- Private interfaces -------------------------------
    private void applyBounds() {
	// Tiled axes only wrap by one bitmap width, never clamp. With width 100, left -100 and right
	// -20 become 0 and 80, and doDraw fills in the overhang from the other side.
	if (style.contains("hTile")) {
	    if (srcRect.left<=-image.getWidth()) {
		srcRect.left+=image.getWidth();
		srcRect.right+=image.getWidth();
	    }
	    if (srcRect.right>=image.getWidth()*2) {
		srcRect.left-=image.getWidth();
		srcRect.right-=image.getWidth();
	    }
	} else {
	    // Untiled axes slide back inside the bitmap without changing the width: left -10 and right
	    // 90 become 0 and 100.
	    if (srcRect.left < 0) {
		srcRect.right -= srcRect.left;
		srcRect.left = 0;
	    }
	    if (srcRect.right > image.getWidth()) {
		srcRect.left -= srcRect.right - image.getWidth();
		srcRect.right = image.getWidth();
	    }
	}
	// The vertical axis follows the same wrap-or-clamp rules, using the bitmap height.
	if (style.contains("vTile")) {
	    if (srcRect.top<=-image.getHeight()) {
		srcRect.top+=image.getHeight();
		srcRect.bottom+=image.getHeight();
	    }
	    if (srcRect.bottom>=image.getHeight()*2) {
		srcRect.top-=image.getHeight();
		srcRect.bottom-=image.getHeight();
	    }
	} else {
	    if (srcRect.top < 0) {
		srcRect.bottom -= srcRect.top;
		srcRect.top = 0;
	    }
	    if (srcRect.bottom > image.getHeight()) {
		srcRect.top -= srcRect.bottom - image.getHeight();
		srcRect.bottom = image.getHeight();
	    }
	}
    }

    /**
     * Returning true accepts the gesture, so onScale calls follow.
     */
    public boolean onScaleBegin(ScaleGestureDetector detector) {
	return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    public boolean onScale(ScaleGestureDetector detector) {
	if (image==null) return false;
	float currAR = (float)image.getWidth()/image.getHeight();
	// Each side moves by dw, so the width shrinks by 2*dw. With fingers spreading by 10 px and src
	// 1000 over dst 500, dw is 2*10*2 = 40 and the width drops by 80, which zooms in.
	float dw = 2*(detector.getCurrentSpan()-detector.getPreviousSpan())*
	    ((float)srcRect.width()/dstRect.width());
	float dh = dw / currAR;
	srcRect.left += Math.round(dw);
	srcRect.right -= Math.round(dw);
	srcRect.top += Math.round(dh);
	srcRect.bottom -= Math.round(dh);
	// A rect wider than the bitmap is recentred at exactly the bitmap width.
	if (srcRect.width() > image.getWidth()) {
	    srcRect.left+=(srcRect.width() - image.getWidth())/2;
	    srcRect.right=srcRect.left+image.getWidth();
	}
	// The minimum width is an eighth of the view width, capped at the bitmap width; a view 800 px
	// wide keeps at least 100 bitmap pixels.
	int mw = Math.min(getWidth()/8, image.getWidth());
	if (srcRect.width() < mw) {
	    srcRect.left-=(mw-srcRect.width())/2;
	    srcRect.right=srcRect.left+mw;
	}
	// The height is recomputed from the width so the aspect matches the bitmap, and half the
	// difference moves the top to keep the vertical centre.
	int h = srcRect.height() - Math.round(srcRect.width() / currAR);
	srcRect.top += h/2;
	srcRect.bottom = Math.round(srcRect.top + srcRect.width()/currAR);
	// Without tiling, a rect still larger than the bitmap falls back to the whole bitmap.
	if (!style.contains("hTile") && !style.contains("vTile")) {
	    if (srcRect.width()>image.getWidth() ||
		srcRect.height()>image.getHeight())
		srcRect = new Rect(bmpRect);
	}
	applyBounds();
	invalidate();
	return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
	if (image == null) return false;

	// The detector sees every event first, and while a pinch runs the drag logic is skipped.
	scaleDetector.onTouchEvent(event);
	if (scaleDetector.isInProgress()) {
	    // After a pinch, move events are ignored until a new down arrives, so the finger left on
	    // the screen does not pan.
	    lastAction = 83;
	    return true;
	}
	long ms = System.currentTimeMillis();
	switch (event.getAction())
	{
	    case MotionEvent.ACTION_DOWN:
	    // A down that arrives while lastAction is still DOWN or MOVE is ignored, which keeps the
	    // timestamp and anchor of the current gesture.
	    if (lastAction == MotionEvent.ACTION_MOVE ||
		lastAction == MotionEvent.ACTION_DOWN) break;
	    actionDownTimeStamp = ms;
	    if (eventListener != null)
		eventListener.onUserEvent(event.getAction(), null, 0);
	    lastAction = event.getAction();
	    transPoint.x = Math.round(event.getX());
	    transPoint.y = Math.round(event.getY());
	    break;
	    
	    case MotionEvent.ACTION_MOVE:
	    if (lastAction != MotionEvent.ACTION_MOVE &&
		lastAction != MotionEvent.ACTION_DOWN) break;
	    if (eventListener != null)
		eventListener.onUserEvent(event.getAction(), null, 0);
	    lastAction = event.getAction();
	    if (transPoint.x < 0 || transPoint.y < 0) break;
	    int x = Math.round(event.getX());
	    int y = Math.round(event.getY());
	    // Finger motion is converted to bitmap pixels: with src 1000 over dst 500, a 10 px drag
	    // moves 20 bitmap pixels.
	    float dx = (x-transPoint.x);
	    dx *= (double)srcRect.width()/dstRect.width();
	    float dy = (y-transPoint.y);
	    dy *= (double)srcRect.height()/dstRect.height();
	    // When the whole bitmap is shown and the style allows it, the drag slides dstRect by raw
	    // view pixels instead of panning.
	    if (srcRect.left == bmpRect.left &&
		srcRect.top == bmpRect.top &&
		srcRect.right == bmpRect.right &&
		srcRect.bottom == bmpRect.bottom &&
		(style.contains("hMove") || style.contains("vMove"))) {
		if (style.contains("hMove")) {
		    dstRect.left += (x-transPoint.x);
		    dstRect.right += (x-transPoint.x);
		    dstShift.x += (x-transPoint.x);
		}
		if (style.contains("vMove")) {
		    dstRect.top += (y-transPoint.y);
		    dstRect.bottom += (y-transPoint.y);
		    dstShift.y += (y-transPoint.y);
		}
	    } else {
		// Subtracting makes the content follow the finger.
		srcRect.left -= Math.round(dx);
		srcRect.right -= Math.round(dx);
		srcRect.top -= Math.round(dy);
		srcRect.bottom -= Math.round(dy);
		applyBounds();
	    }
	    transPoint.x = x;
	    transPoint.y = y;
	    invalidate();
	    break;
	    
	    case MotionEvent.ACTION_UP:
	    // An up counts as a tap if nothing moved since down or under 100 ms passed. The id comes
	    // from dstShift against a tenth of the view size, testing x below, x above, y below, then
	    // y above; the first match wins. With width 1000, dstShift.x of -150 gives 76.
	    if (eventListener != null)
		eventListener.onUserEvent(event.getAction(),
		    (lastAction == MotionEvent.ACTION_DOWN ||
		    ms-actionDownTimeStamp<100) ?
		    view2Image(new Point((int)event.getX(),(int)event.getY()))
		    :
		    null,
		    (dstShift.x < -getWidth()/10)?76:
		    (dstShift.x > getWidth()/10)?82:
		    (dstShift.y < -getHeight()/10)?85:
		    (dstShift.y > getHeight()/10)?68:0);
	    lastAction = event.getAction();
	    break;
	}
	return true;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
	super.onDraw(canvas);
	if (eventListener==null ||
	    !eventListener.onDraw(canvas, paint, srcRect, dstRect, image))
	    doDraw(canvas);
    }

    public void doDraw(Canvas canvas)
    {
	if (image == null) return;

	// The border is a filled rect borderWidth larger on every side, drawn first so the bitmap
	// covers its middle and only a frame shows.
	if (borderWidth>0) {
	    paint.setColor(borderColor);
	    srcRect2.top = dstRect.top - borderWidth;
	    srcRect2.left = dstRect.left - borderWidth;
	    srcRect2.bottom = dstRect.bottom + borderWidth;
	    srcRect2.right = dstRect.right + borderWidth;
	    canvas.drawRect(srcRect2, paint);
	}

	canvas.drawBitmap(image, srcRect, dstRect, null);

	// Past the right edge, a copy shifted one bitmap width left supplies the overhang. With width
	// 100 and srcRect 50..150, srcRect2 is -50..50.
	if (srcRect.right>bmpRect.right) {
	    int w = srcRect.right - bmpRect.right;
	    srcRect2.top = srcRect.top;
	    srcRect2.bottom = srcRect.bottom;
	    srcRect2.left = w-srcRect.width();
	    srcRect2.right = srcRect2.left+srcRect.width();
	    canvas.drawBitmap(image, srcRect2, dstRect, null);
	}
	// Past the left edge, a copy shifted one bitmap width right supplies the overhang. With width
	// 100 and srcRect -30..70, srcRect2 is 70..170.
	if (srcRect.left<0) {
	    int w = -srcRect.left;
	    srcRect2.top = srcRect.top;
	    srcRect2.bottom = srcRect.bottom;
	    srcRect2.left = bmpRect.width()-w;
	    srcRect2.right = srcRect2.left+srcRect.width();
	    canvas.drawBitmap(image, srcRect2, dstRect, null);
	}
	// The vertical overhangs wrap the same way, using the bitmap height.
	if (srcRect.bottom>bmpRect.bottom) {
	    int h = srcRect.bottom - bmpRect.bottom;
	    srcRect2.left = srcRect.left;
	    srcRect2.right = srcRect.right;
	    srcRect2.top = h-srcRect.height();
	    srcRect2.bottom = srcRect2.top+srcRect.height();
	    canvas.drawBitmap(image, srcRect2, dstRect, null);
	}
	if (srcRect.top<0) {
	    int h = -srcRect.top;
	    srcRect2.left = srcRect.left;
	    srcRect2.right = srcRect.right;
	    srcRect2.top = bmpRect.height()-h;
	    srcRect2.bottom = srcRect2.top+srcRect.height();
	    canvas.drawBitmap(image, srcRect2, dstRect, null);
	}
    }
}
