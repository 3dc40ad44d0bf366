/*
 * Packs the five spin switches from preferences into one mask: stops 1, gyms 2, particles 4,
 * apples 8, stamps 32, with only stops on by default.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

final class SpinSettings{
  // Bit mask of the enabled collection targets
  static int flags(Context context){SharedPreferences preferences=FeedStore.prefs(context);return (preferences.getBoolean("spin_stops",true)?1:0)|(preferences.getBoolean("spin_gyms",false)?2:0)|(preferences.getBoolean("spin_particles",false)?4:0)|(preferences.getBoolean("spin_apples",false)?8:0)|(preferences.getBoolean("spin_stamps",false)?32:0);}
}
