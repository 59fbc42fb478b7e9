/*
 * Static helpers that load bitmaps from files, resources or content URIs, downsampling and
 * retrying on memory errors, with optional rotation from EXIF or MediaStore and optional mutable
 * copies. Others rotate bitmaps, rasterize drawables or draw bar graphs into new ARGB_8888
 * bitmaps.
 */
package fennenix.lib;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

public class KBitmap {
  
  /**
   * Treats right and bottom as inclusive and shrinks the too-long side, centred, to fit the ratio:
   * 200 by 100 with ratio 1 gives W 100, left moves by 50, and the span becomes 50 to 149.
   */
  public static void adjustRect(Rect r, double aspectRatio) {
    int w = r.right + 1 - r.left;
    int h = r.bottom + 1 - r.top;
    if (w / (double)h > aspectRatio) {
      int W = (int)(h * aspectRatio);
      r.left += (w - W) / 2;
      r.right = r.left + W - 1;
    } else {
      int H = (int)(w / aspectRatio);
      r.top += (h - H) / 2;
      r.bottom = r.top + H - 1;
    }
  }

  public static Bitmap loadImageFile(String file) {
    return loadImageFile(file, 0, "");
  }

  public static Bitmap loadImageFile(String file, float megaPixels) {
    return loadImageFile(file, megaPixels, "");
  }

  public static Bitmap loadImageFile(String file, float megaPixels, String options) {
    options = options == null ? "" : options;
    boolean mutable = options.contains("mutable");
    BitmapFactory.Options opt = new BitmapFactory.Options();
    opt.outHeight = opt.outWidth = 0;
    opt.inSampleSize = 1;
    opt.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file, opt);
    if (opt.outWidth == 0 || opt.outHeight == 0)
      return null;
    // Size is counted in units of 1024 times 1024 pixels, with 1.5 times the requested megaPixels
    // allowed. A 4000 by 3000 file is about 11.44, and megaPixels 2 gives f 3, so one halving to
    // sample size 2 leaves 2.86 and the loop stops; megaPixels 0 skips subsampling.
    float mp = opt.outWidth * opt.outHeight / (1024f * 1024f);
    float f = (float)(megaPixels * 1.5);
    while (f > 0 && f < mp && (opt.outWidth /= 2) != 0 && (opt.outHeight /= 2) != 0) {
      opt.inSampleSize *= 2;
      mp /= 4;
    }
    opt.inJustDecodeBounds = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      opt.inMutable = mutable;

    Bitmap bm;
    // Each out-of-memory failure doubles the sample size and decodes again, with no upper limit.
    while (true) {
      try {
        bm = BitmapFactory.decodeFile(file, opt);
        break;
      } catch (OutOfMemoryError e) {
        opt.inSampleSize *= 2;
        continue;
      }  
    }

    try {
      // options is matched by substring. Any exception or out-of-memory error during rotation or
      // copying is swallowed, and the bitmap as it stands is returned.
      if (options.contains("autoRotate")) {
        ExifInterface exif = new ExifInterface(file);
        int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // Only the three plain rotation tags are mapped; any other orientation value gives 0 and
        // leaves the image unrotated.
        int deg = rotation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : rotation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : rotation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (deg != 0) {
          Matrix matrix = new Matrix();
          matrix.postRotate(deg);
          bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        }
      }
      if (bm != null && !bm.isMutable() && mutable) {
        bm = bm.copy(Bitmap.Config.ARGB_8888, true);
      }
    } catch (Exception e1) {
    } catch (OutOfMemoryError e2) {
    }
    return bm;
  }

  public static Bitmap loadImageFile(Resources res, int id) {
    return loadImageFile(res, id, false, 1);
  }

  public static Bitmap loadImageFile(Resources res, int id, boolean mutable) {
    return loadImageFile(res, id, mutable, 1);
  }

  public static Bitmap loadImageFile(Resources res, int id, boolean mutable, int subSampleMax) {
    // Tries sample sizes 1, 2, 4 and so on while decoding yields null or runs out of memory,
    // stopping once the size exceeds subSampleMax: 4 allows three attempts, the default 1 allows
    // one.
    subSampleMax = subSampleMax <= 0 ? 1 : subSampleMax;
    Bitmap bm = null;
    BitmapFactory.Options opt = new BitmapFactory.Options();
    opt.inSampleSize = 1;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      opt.inMutable = mutable;
    while (bm == null && opt.inSampleSize <= subSampleMax) {
      try {
        bm = BitmapFactory.decodeResource(res, id, opt);
        if (bm != null && !bm.isMutable() && mutable)
          bm = bm.copy(Bitmap.Config.ARGB_8888, true);
      } catch (OutOfMemoryError e) {
        bm = null;
      }
      opt.inSampleSize *= 2;
    }
    return bm;
  }
    
  public static Bitmap loadImageFile(Context ctx, Uri file) {
    return loadImageFile(ctx, file, 0, "");
  }    
  
  /**
   * options must be non-null here, since contains is called on it without substitution.
   */
  public static Bitmap loadImageFile(Context ctx, Uri file, float megaPixels, String options) {
    Bitmap bm;
    try {
      Bitmap BM = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), file);
      if (BM == null)
        bm = null;
      else {
        bm = BM;
        int w = BM.getWidth(), h = BM.getHeight();
        if (megaPixels > 0 && 1024 * megaPixels * 1024 < w * h) {
          // Keeps the aspect ratio while bringing the pixel count down to the target: 4000 by 3000
          // with megaPixels 1 gives w round(sqrt(1048576 * 4 / 3)) = 1182 and h 3000 * 1182 / 4000
          // = 886.
          w = (int)Math.round(Math.sqrt((double)(1024 * megaPixels * 1024) * w / h));
          h = BM.getHeight() * w / BM.getWidth();
          if (w != BM.getWidth()) {
            bm = Bitmap.createScaledBitmap(BM, w, h, true);
            BM.recycle();
          }
        }
        int rot = 0;
        // The angle comes from the MediaStore orientation column and is read only when the query
        // returns exactly one row.
        Cursor cursor = ctx.getContentResolver().query(file, new String[] {MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        if (cursor != null && cursor.getCount() == 1) {
          cursor.moveToFirst();
          rot = cursor.getInt(0);
        }
        if (cursor != null)
          cursor.close();
        if (options.contains("autoRotate") && rot != 0 && bm != null) {
          Matrix matrix = new Matrix();
          matrix.postRotate(rot);
          while (true) {
            try {
              bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
              break;
            } catch (OutOfMemoryError e) {
              if (bm.getWidth() < 100 || bm.getHeight() < 100)
                return null;
              bm = Bitmap.createScaledBitmap(bm, bm.getWidth() / 2, bm.getHeight() / 2, true);
            }
          }
        }
      }
    } catch (Exception e1) {
      bm = null;
    } catch (OutOfMemoryError e2) {
      bm = null;
    }
    return bm;
  }    
  
  public static Bitmap rotateImage(Bitmap bmp, float deg) {
    return rotateImage(bmp, deg, Color.BLACK);
  }    
  
  public static Bitmap rotateImage(Bitmap bmp, float deg, int bkColor) {
    // The square takes the larger side, so a 90-degree turn fits; at other angles, corners falling
    // outside the square are cut off, and uncovered area shows bkColor.
    int M = Math.max(bmp.getWidth(), bmp.getHeight());
    Bitmap rotBmp = Bitmap.createBitmap(M, M, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(rotBmp);
    canvas.drawColor(bkColor);
    canvas.rotate(deg, canvas.getWidth() / 2, canvas.getHeight() / 2);
    canvas.drawBitmap(bmp, (rotBmp.getWidth() - bmp.getWidth()) / 2, (rotBmp.getHeight() - bmp.getHeight()) / 2, null);
    return rotBmp;
  }    
  
  public static Bitmap fromDrawable(Drawable d) {
    return fromDrawable(d, 0, 0);
  }    
  
  public static Bitmap fromDrawable(Drawable d, int width, int height) {
    // Rendered at the drawable's intrinsic size, then rescaled only when both width and height are
    // positive.
    Bitmap bmp = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    d.draw(canvas);
    if (width > 0 && height > 0)
      bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
    return bmp;
  }
    
  public static Bitmap drawGraph(int width, int height, double[] pts, int bgColor, int fgColor, String style) {
    // One vertical bar per value, px pixels apart, rising from the bottom by pts[i] times height,
    // so values from 0 to 1 span the full height; width 100 with 50 values gives bars 2 pixels
    // wide at x 0, 2, 4 and so on.
    double px = width / (double)pts.length;
    Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas cnv = new Canvas(bmp);
    cnv.drawColor(bgColor);
    Paint paint = new Paint();
    paint.setColor(fgColor);
    paint.setStrokeWidth((int)Math.max(1, px));
    for (int i = 0; i < pts.length; i++)
      cnv.drawLine((int)(i * px), height, (int)(i * px), height - (int)(pts[i] * height), paint);
    return bmp;
  }
}
