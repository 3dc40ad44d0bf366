package app.ixtarex;

import android.content.Context;

final class RouteSettings {
    static final double FLY_WARNING_METRES=10_000;
    static boolean auto(Context context){return FeedStore.prefs(context).getBoolean("route_auto",false);}
    static void auto(Context context,boolean value){FeedStore.prefs(context).edit().putBoolean("route_auto",value).apply();}
    static boolean cells(Context context){return FeedStore.prefs(context).getBoolean("route_cells",true);}
    static void cells(Context context,boolean value){FeedStore.prefs(context).edit().putBoolean("route_cells",value).apply();}
    static boolean mateo(Context context){return FeedStore.prefs(context).getBoolean("route_mateo",false);}
    static void mateo(Context context,boolean value){FeedStore.prefs(context).edit().putBoolean("route_mateo",value).apply();}
    static int flags(Context context){return auto(context)?
        1|(cells(context)?2:0)|(mateo(context)?4:0):0;}
}
