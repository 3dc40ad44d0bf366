/*
 * Fetches walking routes from the public OSRM foot-routing server on one shared background thread
 * and posts results to the main thread. find() returns one leg; calculate() joins the legs through
 * 2 to 33 waypoints and can be cancelled through its Calculation handle. A preference flag records
 * whether street walking is on.
 */
package app.ixtarex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StreetRoute{
  /**
   * A single thread means requests run one after another, so a long calculate() delays any later
   * find().
   */
  private static final ExecutorService worker=Executors.newSingleThreadExecutor();
  private static final Handler main=new Handler(Looper.getMainLooper());
  /**
   * cancel() sets the flag, disconnects the connection in use so a blocking read fails, and
   * interrupts the job; the fields are volatile because the worker writes them while the main
   * thread reads them.
   */
  static final class Calculation{volatile boolean cancelled;volatile HttpURLConnection connection;Future<?>job;void cancel(){cancelled=true;HttpURLConnection current=connection;if(current!=null)current.disconnect();Future<?>active=job;if(active!=null)active.cancel(true);}}
  static boolean enabled(Context context){return FeedStore.prefs(context).getBoolean("walk_streets",false);}
  static void enabled(Context context,boolean enabled){FeedStore.prefs(context).edit().putBoolean("walk_streets",enabled).apply();}
  static void find(double startLat,double startLng,double endLat,double endLng,Consumer<List<double[]>>result){
    // Any failure arrives as null, always on the main thread.
    worker.execute(()->{List<double[]>geometry=null;try{geometry=fetch(startLat,startLng,endLat,endLng);}catch(Exception ignored){}final List<double[]>found=geometry;main.post(()->result.accept(found));});}
  static Calculation calculate(List<double[]>input,BooleanSupplier active,Consumer<List<double[]>>result){
    Calculation calculation=new Calculation();List<double[]>waypoints=RouteEditModel.copy(input);
    // An out-of-range count is reported as null asynchronously, and the returned handle has no
    // job.
    if(waypoints.size()<2||waypoints.size()>33){main.post(()->result.accept(null));return calculation;}
    // Each leg ends at its own target, so only the first leg gets its start prepended: A, B, C
    // give A, leg one, B, leg two, C. A failed leg, 90 seconds elapsed or exceeding
    // RoutePath.MAX_POINTS makes the whole result null.
    calculation.job=worker.submit(()->{
      List<double[]>merged=new ArrayList<>();long startedAt=SystemClock.elapsedRealtime();
      // Joins the street route of each leg; gives up after 90 seconds or 10000 points
      try{for(int index=1;index<waypoints.size();index++){if(calculation.cancelled||!active.getAsBoolean()){calculation.cancel();return;}if(SystemClock.elapsedRealtime()-startedAt>90000L){merged=null;break;}double[]a=waypoints.get(index-1),b=waypoints.get(index);List<double[]>part=fetch(a[0],a[1],b[0],b[1],calculation);if(part==null||merged.size()+part.size()>RoutePath.MAX_POINTS){merged=null;break;}if(merged.isEmpty())merged.add(a.clone());merged.addAll(part);}}catch(Exception ignored){merged=null;}
      // A result is dropped if the calculation was cancelled or went inactive before delivery.
      final List<double[]>finished=merged;main.post(()->{if(!calculation.cancelled&&active.getAsBoolean())result.accept(finished);});});
    return calculation;
  }
  private static List<double[]> fetch(double startLat,double startLng,double endLat,double endLng) throws IOException,JSONException{return fetch(startLat,startLng,endLat,endLng,null);}  
  private static List<double[]> fetch(double startLat,double startLng,double endLat,double endLng,Calculation calculation) throws IOException,JSONException{
    // The routing service expects longitude before latitude
    String urlText=String.format(Locale.US,"https://routing.openstreetmap.de/routed-foot/route/v1/driving/%.6f,%.6f;%.6f,%.6f?overview=full&geometries=geojson",startLng,startLat,endLng,endLat);
    // The connection is published before the timeouts so cancel() can disconnect it; redirects are
    // not followed, so a redirect yields a non-200 code and null.
    HttpURLConnection connection=(HttpURLConnection) new URL(urlText).openConnection();if(calculation!=null){calculation.connection=connection;if(calculation.cancelled)throw new IOException("Cancelled");}connection.setConnectTimeout(8000);connection.setReadTimeout(8000);connection.setInstanceFollowRedirects(false);connection.setRequestProperty("User-Agent","Ixtarex-Android");
    try{
      if(connection.getResponseCode()!=200)return null;ByteArrayOutputStream body=new ByteArrayOutputStream();
      try(InputStream input=connection.getInputStream()){byte[]buffer=new byte[8192];for(int count;(count=input.read(buffer))!=-1;){if(body.size()+count>4000000)throw new IOException("Route too large");body.write(buffer,0,count);}}
      // The body is capped at 4,000,000 bytes; only code "Ok" is accepted and the first route is
      // used.
      if(calculation!=null&&calculation.cancelled)throw new IOException("Cancelled");JSONObject json=new JSONObject(body.toString("UTF-8"));if(!"Ok".equals(json.optString("code")))return null;JSONArray coordinates=json.getJSONArray("routes").getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");if(coordinates.length()>9999)throw new IOException("Route too large");
      // GeoJSON points are longitude first, so they are swapped; invalid points are skipped and
      // the exact target is appended, so at least two points remain.
      List<double[]>result=new ArrayList<>();for(int index=0;index<coordinates.length();index++){JSONArray point=coordinates.getJSONArray(index);double pointLat=point.getDouble(1),pointLng=point.getDouble(0);if(TravelMath.valid(pointLat,pointLng))result.add(new double[]{pointLat,pointLng});}result.add(new double[]{endLat,endLng});return result.size()>=2?result:null;
    }finally{connection.disconnect();}}
}
