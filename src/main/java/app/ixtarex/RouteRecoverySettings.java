package app.ixtarex;

import android.content.Context;

final class RouteRecoverySettings {
    static String key(String account,String kind){return "route_recovery:"+account+":"+kind+":";}
    static RouteRecoveryPolicy load(Context ctx,String account,String kind){
        String prefix=key(account,kind);
        return new RouteRecoveryPolicy(FeedStore.prefs(ctx).getInt(prefix+"action",RouteRecoveryPolicy.RETRY),
            FeedStore.prefs(ctx).getInt(prefix+"wait",kind.equals("raid")?120:30),
            FeedStore.prefs(ctx).getInt(prefix+"interval",30));
    }
    static void save(Context ctx,String account,String kind,int action,int wait,int interval){
        String prefix=key(account,kind);
        FeedStore.prefs(ctx).edit().putInt(prefix+"action",Math.max(RouteRecoveryPolicy.WAIT,Math.min(RouteRecoveryPolicy.SKIP,action)))
            .putInt(prefix+"wait",RouteRecoveryPolicy.clamp(wait))
            .putInt(prefix+"interval",RouteRecoveryPolicy.clamp(interval)).apply();
    }
}
