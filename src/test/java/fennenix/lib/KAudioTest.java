/*
 * Checks that KAudio.beep plays the standard beep tone, read from the first tone recorded by
 * Robolectric's ToneGenerator shadow.
 */
package fennenix.lib;

import static org.junit.Assert.assertEquals;

import android.media.ToneGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class KAudioTest {
	@Test
	public void beepSoundsATone() {
		KAudio.beep();
		assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
	}
}
