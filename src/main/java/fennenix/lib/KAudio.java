/*
 * One static tone generator on the alarm stream at full volume, created when the class loads and
 * shared by every beep.
 */
package fennenix.lib;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class KAudio {
  static ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
  
  public static void beep() {
    tg.startTone(ToneGenerator.TONE_PROP_BEEP); 
  }
}
