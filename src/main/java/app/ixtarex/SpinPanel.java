/*
 * Builds the autospin panel in code. Each option card binds a switch to a boolean preference, the
 * wide button starts or stops spinning through CaptureBridge, and counters plus a particle card
 * show progress. A self-reposting Runnable calls update() every second between attach and detach,
 * and update() rereads CaptureBridge and SpinSettings each time.
 */
package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

final class SpinPanel extends LinearLayout {
  private static final int INK=-1182212;
  private static final int MUTED=-5586736;
  private static final int MINT=-10493769;
  private static final int CARD=-15258819;
  private final Button toggle;private final TextView status,stops,gyms,particles,balance,daily,walking;
  private final LinearLayout particleDetails;
  private final Handler handler=new Handler(Looper.getMainLooper());
  // Refreshes the panel once per second while attached
  private final Runnable refresh=new Runnable(){@Override public void run(){update();handler.postDelayed(this,1000L);}};
  /**
   * Boxed so that null means the button was never styled, which forces the first update() to draw
   * it; after that it is restyled only when the running or blocked state flips.
   */
  private Boolean previousOn,previousBlocked;
  SpinPanel(Context context){this(context,false);}
  SpinPanel(Context context,boolean panelCard){
    super(context);setOrientation(VERTICAL);setPadding(dp(4),dp(4),dp(4),dp(4));
    if(!panelCard){TextView title=text(UiStrings.t("Autogiro"),21,MINT);title.setPadding(0,dp(12),0,dp(12));addView(title);}
    // Each default must match the default SpinSettings.flags reads for the same key (only
    // spin_stops is true), or an untouched switch would disagree with the mask. The number before
    // the color is the icon kind given to PanelIcon.
    option(UiStrings.t("Poképaradas"),null,"spin_stops",true,11,-7616001);
    option(UiStrings.t("Gimnasios"),null,"spin_gyms",false,15,-4740865);
    option(UiStrings.t("Partículas Max"),UiStrings.t("Nodos + caminata de 2 km"),"spin_particles",false,8,-18225);
    option(UiStrings.t("Manzanas"),UiStrings.t("De los módulos musgosos"),"spin_apples",false,22,-6560900);
    TextView stampTitle=text(UiStrings.t("Sellos de rutas"),16,MINT);stampTitle.setPadding(dp(4),dp(12),0,dp(8));addView(stampTitle);
    option(UiStrings.t("Recoger sellos y recompensas"),UiStrings.t("Stamp Rally · después del giro, sin abrir ventanas"),"spin_stamps",false,46,-15491);
    toggle=new Button(context);toggle.setAllCaps(false);toggle.setTextSize(16);toggle.setTypeface(null,Typeface.BOLD);toggle.setBackgroundTintList(null);LayoutParams build=new LayoutParams(-1,dp(46));build.setMargins(0,dp(12),0,dp(8));addView(toggle,build);
    // A tap stops a running spin first; otherwise a zero mask shows a hint and a refused start
    // shows the bridge's reason. update() runs after every branch, so the button changes at once
    // instead of on the next tick.
    toggle.setOnClickListener(v->{if(CaptureBridge.spinRequested())CaptureBridge.stopSpin();
      else if(SpinSettings.flags(context)==0)Toast.makeText(context,UiStrings.t("Selecciona qué quieres recoger."),Toast.LENGTH_SHORT).show();
      else if(!CaptureBridge.startSpin())Toast.makeText(context,CaptureBridge.startBlockedMessage(),Toast.LENGTH_SHORT).show();
      update();});
    status=text("",13,MUTED);status.setGravity(Gravity.CENTER);status.setMinHeight(dp(32));status.setMaxLines(2);addView(status);
    LinearLayout row=new LinearLayout(context);row.setPadding(0,dp(8),0,dp(8));
    stops=metric(row,UiStrings.t("Paradas"),-7616001);gyms=metric(row,UiStrings.t("Gimnasios"),-4740865);particles=metric(row,"PM recogidas",-18225);addView(row);
    // particleDetails must exist before the detail() calls below, because each of them appends its
    // row here.
    particleDetails=new LinearLayout(context);particleDetails.setOrientation(VERTICAL);particleDetails.setPadding(dp(12),dp(8),dp(12),dp(8));particleDetails.setBackground(shape(CARD,12));
    balance=detail(UiStrings.t("Partículas"));daily=detail(UiStrings.t("Hoy"));walking=detail(UiStrings.t("Caminata"));addView(particleDetails);
    TextView note=text(UiStrings.t("Solo al alcance · se pausa fuera del mapa"),11,MUTED);note.setGravity(Gravity.CENTER);note.setPadding(0,dp(10),0,0);addView(note);update();}
  /**
   * Rounds to the nearest pixel: at density 2.75, dp(4) is 11 and dp(46) is round(126.5) = 127.
   */
  private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
  private TextView text(String value,int size,int color){TextView text=new TextView(getContext());text.setText(UiStrings.t(value));text.setTextSize(size);text.setTextColor(color);return text;}
  private GradientDrawable shape(int color,int radius){GradientDrawable drawable=new GradientDrawable();drawable.setColor(color);drawable.setCornerRadius(dp(radius));return drawable;}
  private void option(String label,String description,String key,boolean initial,int kind,int iconColor){
    LinearLayout card=new LinearLayout(getContext());card.setGravity(Gravity.CENTER_VERTICAL);card.setPadding(dp(10),dp(8),dp(10),dp(8));card.setMinimumHeight(dp(50));card.setBackground(shape(CARD,12));
    LayoutParams cardLayout=new LayoutParams(-1,-2);cardLayout.setMargins(0,0,0,dp(6));addView(card,cardLayout);
    ImageView icon=new ImageView(getContext());icon.setImageDrawable(new PanelIcon(kind,dp(24),iconColor));card.addView(icon,new LayoutParams(dp(26),dp(26)));
    LinearLayout labels=new LinearLayout(getContext());labels.setOrientation(VERTICAL);labels.setPadding(dp(10),0,dp(4),0);labels.addView(text(label,16,INK));
    if(description!=null)labels.addView(text(description,11,MUTED));card.addView(labels,new LayoutParams(0,-2,1));
    Switch selector=new Switch(getContext());selector.setContentDescription(UiStrings.t(label));selector.setChecked(FeedStore.prefs(getContext()).getBoolean(key,initial));
    // Entries are matched in order, so the checked state comes first and the empty array catches
    // every other state.
    int[][] states=new int[][]{new int[]{android.R.attr.state_checked},new int[0]};
    selector.setThumbTintList(new ColorStateList(states,new int[]{MINT,-7297868}));
    selector.setTrackTintList(new ColorStateList(states,new int[]{-13402255,-13612966}));
    // The preference is saved before the mask is reread, so switching off the last target leaves a
    // mask of 0 and stops a running spin.
    card.addView(selector,new LayoutParams(-2,-2));selector.setOnCheckedChangeListener((button,checked)->{FeedStore.prefs(getContext()).edit().putBoolean(key,checked).apply();if(SpinSettings.flags(getContext())==0)CaptureBridge.stopSpin();update();});
    card.setOnClickListener(v->selector.toggle());}
  /**
   * Zero width with weight 1 shares the row equally; only boxes after the first get a left margin,
   * keeping the row flush with both edges.
   */
  private TextView metric(LinearLayout parent,String label,int color){LinearLayout box=new LinearLayout(getContext());box.setOrientation(VERTICAL);box.setGravity(Gravity.CENTER);box.setPadding(dp(8),dp(8),dp(8),dp(8));box.setBackground(shape(CARD,12));LayoutParams build=new LayoutParams(0,dp(66),1);if(parent.getChildCount()>0)build.leftMargin=dp(6);parent.addView(box,build);TextView number=text("0",22,color);number.setTypeface(null,Typeface.BOLD);box.addView(number);box.addView(text(label,10,MUTED));return number;}
  /**
   * The label's weight pushes the value to the row's right end; the value shows a dash until
   * update() has data.
   */
  private TextView detail(String label){LinearLayout row=new LinearLayout(getContext());row.setGravity(Gravity.CENTER_VERTICAL);row.addView(text(label,12,MUTED),new LayoutParams(0,dp(23),1));TextView value=text("—",12,INK);row.addView(value);particleDetails.addView(row);return value;}
  /**
   * The button stays enabled while running even when blocked, so a running spin can always be
   * stopped; it is dimmed whenever blocked.
   */
  private void update(){if(toggle==null)return;boolean on=CaptureBridge.spinRequested();int activeFlags=SpinSettings.flags(getContext());int[]snapshot=CaptureBridge.collectionSnapshot();boolean blocked=CaptureBridge.protectionBlocked();
    // The button is only rebuilt when its state changes
    if(previousOn==null||previousOn!=on||previousBlocked==null||previousBlocked!=blocked){previousOn=on;previousBlocked=blocked;toggle.setEnabled(on||!blocked);toggle.setAlpha(blocked?.45f:1);toggle.setText(UiStrings.t(on?UiStrings.t("Detener"):(blocked?"Bloqueado · cooldown":UiStrings.t("Activar autogiro"))));toggle.setTextColor(on?MINT:-15918294);int[]colors=new int[]{-9967947,-12333362};GradientDrawable drawable=on?shape(-15123655,12):new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,colors);drawable.setCornerRadius(dp(12));toggle.setBackground(drawable);}
    status.setText(UiStrings.t(CaptureBridge.spinStatus()));status.setTextColor(on?MINT:MUTED);
    // Stops show a dash while disconnected; gyms and particles read snapshot indexes 2 and 3, or
    // show a dash without a snapshot.
    stops.setText(UiStrings.t(CaptureBridge.connected()?Integer.toString(CaptureBridge.spinCollected()):"—"));gyms.setText(UiStrings.t(snapshot==null?"—":Integer.toString(snapshot[2])));particles.setText(UiStrings.t(snapshot==null?"—":Integer.toString(snapshot[3])));
    // The card is dimmed while the particles bit 4 is off. A pair shows only when its value is at
    // least 0 and its total above 0, e.g. 120 and 400 give 120 / 400 PM.
    particleDetails.setAlpha((activeFlags&4)==0?.5f:1);balance.setText(UiStrings.t(snapshot!=null&&snapshot[5]>=0&&snapshot[6]>0?snapshot[5]+" / "+snapshot[6]+" PM":"—"));
    // Meters become kilometers with one decimal: 1500 and 2000 give 1.5 / 2.0 km.
    daily.setText(UiStrings.t(snapshot!=null&&snapshot[7]>=0&&snapshot[8]>0?snapshot[7]+" / "+snapshot[8]+" PM":"—"));walking.setText(UiStrings.t(snapshot!=null&&snapshot[9]>=0&&snapshot[10]>0?String.format(Locale.getDefault(),"%.1f / %.1f km",snapshot[9]/1000d,snapshot[10]/1000d):"—"));}
  @Override protected void onAttachedToWindow(){super.onAttachedToWindow();handler.post(refresh);}  
  /**
   * Removing the pending run ends the loop; otherwise the main-thread handler keeps refreshing a
   * detached view.
   */
  @Override protected void onDetachedFromWindow(){handler.removeCallbacks(refresh);super.onDetachedFromWindow();}
}
