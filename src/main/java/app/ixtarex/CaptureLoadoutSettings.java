/*
 * Reads and writes the capture loadout and the shiny flag in the shared preferences from
 * FeedStore, validating values before use.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.BitSet;

/** Validated persistence of the capture loadout in shared preferences. */
final class CaptureLoadoutSettings {
    static CaptureLoadout read( Context context){
        SharedPreferences p=FeedStore.prefs(context);
        // Defaults are ball order "1", no berries and no species filter; any invalid stored value
        // makes the whole loadout fall back to empty orders and no filter.
        try{return new CaptureLoadout(p.getString("capture_balls","1"),p.getString("capture_berries",""),p.getString("capture_species","-"));}
        catch(IllegalArgumentException e){return new CaptureLoadout("","","-");}
    }

    static void order( Context context,boolean ball, String order){
        // An invalid order is dropped silently, leaving the stored value unchanged.
        if(!CaptureLoadout.validOrder(order,ball?3:5)) return;
        FeedStore.prefs(context).edit().putString(ball?"capture_balls":"capture_berries",order).apply();
    }

    /**
     * encode throws for species 0 or above 1025 before anything is stored, and the exception
     * reaches the caller.
     */
    static void species( Context context, BitSet selected){FeedStore.prefs(context).edit().putString("capture_species",CaptureLoadout.encode(selected)).apply();}

    /** Only on when species are actually selected. */
    static boolean shinyAlso( Context context){return FeedStore.prefs(context).getBoolean("capture_shiny_also",false)&&!read(context).species.isEmpty();}
    static void setShinyAlso( Context context,boolean on){FeedStore.prefs(context).edit().putBoolean("capture_shiny_also",on).apply();}
}
