/*
 * Exercises KBitmap's image helpers on real bitmaps. Native graphics mode is used so that
 * decoding, scaling and pixel reads behave as on a device. Test images are solid-colour ARGB_8888
 * bitmaps, written as lossless PNG into a temporary folder when a file is needed. The tests cover
 * cropping a rect to an aspect ratio, loading from files, resources and content Uris with scale
 * and mutability options, rotation, drawable conversion and graph drawing.
 */
package fennenix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import fennenix.play.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KBitmapTest {
	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

	private static Bitmap solid(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	private static byte[] png(Bitmap b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG ignores the quality value and is lossless, so the solid colour survives the round
		// trip through the file.
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void adjustRectShrinksToTheRatioAroundTheCentre() {
		Rect wide = new Rect(0, 0, 199, 99);
		KBitmap.adjustRect(wide, 1);
		// 199 wide by 99 high at ratio 1 gives a width of 99, trimmed by 50 on each side: 50 to
		// 149.
		assertEquals(new Rect(50, 0, 149, 99), wide);
		Rect tall = new Rect(10, 0, 109, 199);
		KBitmap.adjustRect(tall, 2);
		// 99 wide at ratio 2 gives a height of 99 / 2 = 49, centred in 199: (199 - 49) / 2 = 75,
		// so 75 to 124.
		assertEquals(new Rect(10, 75, 109, 124), tall);
	}

	@Test
	public void loadsFromAFileDownsampledAndMutable() throws Exception {
		File file = tmp.newFile("big.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(png(solid(2048, 1024, Color.BLUE)));
		}
		Bitmap full = KBitmap.loadImageFile(file.getPath());
		assertEquals(2048, full.getWidth());
		assertFalse(full.isMutable());
		// A factor of 0.5 halves each side, and the "mutable" option gives a bitmap that can be
		// drawn on.
		Bitmap half = KBitmap.loadImageFile(file.getPath(), 0.5f, "mutable");
		assertEquals(1024, half.getWidth());
		assertEquals(512, half.getHeight());
		assertTrue(half.isMutable());
		assertEquals(Color.BLUE, half.getPixel(10, 10));
		// A factor above 1 is expected to leave the image at its full size rather than enlarge it.
		assertEquals(2048, KBitmap.loadImageFile(file.getPath(), 1.5f).getWidth());
		// A missing file gives null rather than an exception.
		assertNull(KBitmap.loadImageFile(tmp.getRoot() + "/missing.png"));
	}

	@Test
	public void loadsFromAResourceAndAContentUri() {
		Bitmap next = KBitmap.loadImageFile(act.getResources(), R.drawable.next, true);
		assertEquals(72, next.getWidth());
		assertTrue(next.isMutable());

		// Robolectric's MediaStore hands back a 100 x 100 image for any Uri; 0.005 MP scales it to 72 x 72.
		Uri uri = Uri.parse("content://media/external/images/media/1");
		assertEquals(100, KBitmap.loadImageFile(act, uri).getWidth());
		Bitmap scaled = KBitmap.loadImageFile(act, uri, 0.005f, "autoRotate");
		assertEquals(72, scaled.getWidth());
		assertEquals(72, scaled.getHeight());
	}

	@Test
	public void rotatesConvertsAndGraphs() {
		Bitmap turned = KBitmap.rotateImage(solid(4, 2, Color.RED), 90);
		assertEquals(4, turned.getHeight());
		assertEquals(Color.RED, turned.getPixel(2, 0));
		assertEquals(Color.BLACK, turned.getPixel(0, 2));

		Bitmap thumb = KBitmap.fromDrawable(act.getResources().getDrawable(R.drawable.thumb_tracker));
		assertEquals(12, thumb.getWidth());
		assertEquals(0xffff6d00, thumb.getPixel(6, 6));
		// Given a width and a height, the drawable is rendered at that size instead of its own 12
		// pixels.
		assertEquals(3, KBitmap.fromDrawable(act.getResources().getDrawable(R.drawable.thumb_tracker), 3, 5).getWidth());

		Bitmap graph = KBitmap.drawGraph(4, 10, new double[] {0.5, 1}, Color.BLACK, Color.WHITE, "");
		assertEquals(Color.WHITE, graph.getPixel(0, 7));
		assertEquals(Color.BLACK, graph.getPixel(0, 2));
		assertEquals(Color.WHITE, graph.getPixel(2, 1));
	}
}
