package app.ixtarex;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

final class RouteRecovery {
    static final class Saved {
        final String owner, official, reason; final RouteWalker walker; final double lat, lon;
        Saved(String owner,String official,String reason,RouteWalker walker,double lat,double lon){this.owner=owner;this.official=official;this.reason=reason;this.walker=walker;this.lat=lat;this.lon=lon;}
    }
    private static String cachedText = "", cachedOwner = "";
    private static Saved cached;

    static synchronized void save(Context ctx,String owner,String official,String reason,RouteWalker walker,double lat,double lon){save(ctx,owner,official,reason,walker,lat,lon,walker==null?RouteProfile.INHERIT:walker.path.profile);}
    static synchronized void save(Context ctx,String owner,String official,String reason,RouteWalker walker,double lat,double lon,RouteProfile profile){
        if(owner.isEmpty()||walker==null||walker.street||walker.index()>=walker.size()||OfficialRoute.closed(owner,official))return;
        try{JSONObject o=new JSONObject().put("version",1).put("owner",owner).put("official",official)
            .put("reason",reason).put("name",walker.path.name).put("points",MapLibrary.encode(walker.path))
            .put("mode",walker.mode).put("laps",walker.laps).put("index",walker.index())
            .put("lap",walker.lap()).put("returning",walker.returning()).put("lat",lat).put("lon",lon)
            .put("speed",profile.speed).put("capture",profile.capture).put("spin",profile.spin);
            FeedStore.prefs(ctx).edit().putString("route_checkpoint_"+owner,o.toString()).apply();cachedOwner="";}catch(JSONException ignored){}
    }

    static synchronized Saved read(Context ctx,String owner){
        if(owner.isEmpty())return null;
        String raw=FeedStore.prefs(ctx).getString("route_checkpoint_"+owner,"");
        if(owner.equals(cachedOwner)&&raw.equals(cachedText))return retainOpen(ctx,cached);
        cachedOwner=owner;cachedText=raw;cached=null;
        try{JSONObject o=new JSONObject(raw);
            if(o.getInt("version")!=1||!owner.equals(o.getString("owner")))return null;
            RoutePath p=MapLibrary.decode(o.getString("name"),o.getString("points"));
            p.profile=new RouteProfile(o.getDouble("speed"),o.getInt("capture"),o.getInt("spin"));
            int mode=o.getInt("mode"),laps=o.getInt("laps");
            if(mode<RouteWalker.ONCE||mode>RouteWalker.LOOP||laps<0||laps>1000)return null;
            RouteWalker w=new RouteWalker(p,mode,laps,false);w.restore(o.getInt("index"),o.getInt("lap"),o.getBoolean("returning"));
            double lat=o.getDouble("lat"),lon=o.getDouble("lon");if(!TravelMath.valid(lat,lon))return null;
            cached=new Saved(owner,o.getString("official"),o.getString("reason"),w,lat,lon);
        }catch(JSONException|IllegalArgumentException ignored){cached=null;}
        return retainOpen(ctx,cached);
    }
    private static Saved retainOpen(Context ctx,Saved saved){
        if(saved!=null&&OfficialRoute.closed(saved.owner,saved.official)){clear(ctx,saved.owner);return null;}
        return saved;
    }
    static synchronized void clearOfficial(Context ctx,String owner,String official){
        Saved checkpoint=read(ctx,owner);
        if(checkpoint==null||checkpoint.official.isEmpty())return;
        if(official.isEmpty()||official.equals(checkpoint.official))clear(ctx,owner);
    }
    static synchronized void clear(Context ctx,String owner){if(!owner.isEmpty())FeedStore.prefs(ctx).edit().remove("route_checkpoint_"+owner).apply();cachedOwner="";}
}
