/*
 * Builds a scrollable control panel that prepares, runs and monitors a route of rival stops. It
 * holds a run card with status, progress and start/pause/stop buttons, three tabs (queue, nearby,
 * settings), and an optional full-screen map dialog. Settings are read from and written to shared
 * preferences and to the RocketRadar and RocketBalloons stores. They can be edited only while no
 * route is active and while the account snapshot taken at construction still matches. While
 * attached, update() refreshes labels and enable states every 750 ms and asks render() to rebuild
 * the list only when a content signature has changed; user actions call render() and update()
 * directly.
 */
package app.ixtarex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Panel whose fields mirror route state; RocketRoute stays the source of truth and is re-read on
 * every update.
 */
final class RocketRoutePanel extends JournalPanel{
    private static final int SURFACE = 0xff142537;
    private static final int ACCENT = 0xffb3a0ff;
    /**
     * Page indices also index scrollPositions, so they must stay within 0..2.
     */
    private static final int QUEUE = 0, NEARBY = 1, SETTINGS = 2;
    private final TravelState travel;
    /**
     * Every control added here is enabled or disabled as one group, both when the account changes
     * and when a route is running.
     */
    private final java.util.List<View> rivalControls = new java.util.ArrayList<>();
    private Button[] rivalModes;
    private CheckBox[] leaderChecks;
    private final PanelViewport viewport = new PanelViewport();
    /**
     * Remembered vertical scroll offset per page, saved when leaving a page and restored when
     * returning to it.
     */
    private final int[] scrollPositions = new int[3];
    private CheckBox giovanni;
    private Button recoveryButton;
    /**
     * Account snapshot taken once when the panel is built; every mutating action checks it with
     * GameAccount.accepts so that a panel opened under one account cannot change another account's
     * route or settings.
     */
    private final AccountSession.Snapshot formAccount = GameAccount.snapshot();
    private Spinner amount, heals;
    private Switch collect;
    private final LinearLayout list, options;
    private LinearLayout choice;
    private final TextView state, summary, status, metrics;
    private TextView groupSummary, radarStatus, resourceSummary, editHint;
    private final Button start, stop, queueTab, nearTab, settingsTab;
    private Button radarEquip;
    private final ProgressBar progress;
    private int page, quantity, budget;
    /**
     * dragging blocks periodic list rebuilds during a card drag, and sortExpiry switches candidate
     * order from distance to expiry.
     */
    private boolean gather, dragging, sortExpiry;
    /**
     * Stays true until the constructor finishes, so listeners fired by setChecked or setSelection
     * during setup are ignored.
     */
    private boolean initializing = true;
    /**
     * Signature of the content last drawn into the list; a real signature always begins with the
     * page number, so clearing this makes the next due check rebuild.
     */
    private String renderedSignature = "";
    /**
     * elapsedRealtime of the last list rebuild or unchanged-content check, used for the 5 s
     * throttle in update().
     */
    private long lastList;
    private String selected = "";
    private RocketRouteMap map;
    private Dialog mapDialog;
    /**
     * Reposts itself every 750 ms only while the view is attached; onAttachedToWindow starts it
     * and onDetachedFromWindow removes it.
     */
    private final Runnable refresh=new Runnable(){@Override public void run(){update();if(isAttachedToWindow())postDelayed(this,750);}};

    RocketRoutePanel(Context c,TravelState travel){
        // Opens on the queue page when a plan already exists, and on the nearby page otherwise.
        super(c);this.travel=travel;RocketRoute.init(c);page=RocketRoute.plan(c).isEmpty()?NEARBY:QUEUE;
        // Saved values are clamped, so a stored 50 becomes 30 and a stored 0 becomes 1; the
        // spinner later adds any clamped value that is not in its list.
        quantity=Math.max(1,Math.min(30,FeedStore.prefs(c).getInt("rocket_route_quantity",5)));
        // The healing budget is clamped to 0..100, so a missing key falls back to 30.
        budget=Math.max(0,Math.min(100,FeedStore.prefs(c).getInt("rocket_route_heal",30)));
        gather=FeedStore.prefs(c).getBoolean("rocket_route_gather",false);
        addView(RouteDecor.header(c,"GO Rocket",ACCENT,0xff2e2741,29),new LayoutParams(-1,-2));
        LinearLayout run=card(this,0xff28243e);state=label(run,"Preparación",11,ACCENT);state.setTypeface(null,Typeface.BOLD);
        summary=label(run,"",21,0xffedf5fc);summary.setTypeface(null,Typeface.BOLD);
        status=label(run,"",13,0xffc5c3db);status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        metrics=label(run,"",12,0xffc5c3db);progress=new ProgressBar(c,null,android.R.attr.progressBarStyleHorizontal);
        progress.setProgressDrawable(RouteDecor.progress(c,ACCENT));run.addView(progress,new LayoutParams(-1,dp(5)));
        // The primary button starts, pauses or resumes depending on the current route state;
        // update() changes its label to match.
        LinearLayout buttons=row(run);start=button(buttons,"Iniciar recorrido",0xff0d1b2a,this::primaryAction);start.setTypeface(null,Typeface.BOLD);
        start.setBackground(RouteDecor.pill(c,ACCENT));
        // Stop is hidden by update() unless a route is active.
        stop=button(buttons,"Detener",0xffffadba,()->{RocketRoute.stop();update();});
        Button mapButton=button(row(run),"Ver mapa completo",ACCENT,this::openMap);
        mapButton.setCompoundDrawablesWithIntrinsicBounds(new PanelIcon(0,dp(18),ACCENT),null,null,null);
        mapButton.setCompoundDrawablePadding(dp(8));
        LinearLayout tabs=row(this);queueTab=button(tabs,"Recorrido",0xffedf5fc,()->selectPage(QUEUE));
        nearTab=button(tabs,"Cercanos",0xffedf5fc,()->selectPage(NEARBY));
        settingsTab=button(tabs,"Ajustes",0xffedf5fc,()->selectPage(SETTINGS));
        // list holds the queue or nearby content and options holds the settings; update() shows
        // exactly one of them.
        list=new LinearLayout(c);list.setOrientation(VERTICAL);addView(list,new LayoutParams(-1,-2));
        options=new LinearLayout(c);options.setOrientation(VERTICAL);addView(options,new LayoutParams(-1,-2));
        // Settings are built once here, unlike the list content, which is rebuilt on every render.
        buildSettings();
        // Cleared only after every listener is attached, so the first render and update below see
        // a finished panel.
        initializing=false;
        render();update();
    }

    /**
     * The outcome of start, resume or pause is shown as a toast when a message is returned; a null
     * result means success and jumps to the queue page.
     */
    private void primaryAction(){
        if(!GameAccount.accepts(formAccount)){notice("La cuenta cambió · vuelve a abrir este menú");return;}
        // Captured before the state change so RouteMenuPolicy can compare the state before and
        // after the action.
        boolean wasStopped=!RocketRoute.active()||RocketRoute.paused();
        // Fetched before the route changes; it runs only when RouteMenuPolicy accepts the
        // transition.
        Runnable routeReturn=OverlayService.routeReturn(this);
        String result;
        // A new route uses the quantity, budget and gather values currently held by the panel.
        if(!RocketRoute.active())result=RocketRoute.start(c,quantity,budget,gather);
        else if(RocketRoute.paused())result=RocketRoute.resume();
        else{RocketRoute.pause("Ruta en pausa");result=null;}
        if(result!=null)notice(result);
        if(result==null)selectPage(QUEUE);
        update();
        if(RouteMenuPolicy.accepted(wasStopped,result,RocketRoute.active(),RocketRoute.paused()))routeReturn.run();
    }

    /**
     * Builds the settings page once: rival selection, route limits, gathering while walking,
     * recovery and an expandable guide.
     */
    private void buildSettings(){
        editHint=label(options,"",12,0xffaac0d0);
        LinearLayout targets=card(options,SURFACE);sectionTitle(targets,"Rivales del recorrido","Elige qué rivales quieres incluir. Giovanni se activa por separado.");
        LinearLayout modes=row(targets);rivalModes=new Button[3];String[] modeLabels={"Reclutas","Líderes","Ambos"};
        // Each mode button saves its index as the mode while keeping the current leader mask and
        // the Giovanni flag, then restyles the three buttons.
        for(int i=0;i<3;i++){int mode=i;rivalModes[i]=button(modes,modeLabels[i],ACCENT,()->{if(!editableRivals())return;RocketRadar.save(mode,RocketRadar.leaders(),RocketRadar.giovanni());rivalSelection();});rivalControls.add(rivalModes[i]);}
        LinearLayout leaderRow=row(targets);leaderChecks=new CheckBox[3];String[] leaderLabels={"Arlo","Cliff","Sierra"};
        // Each leader is one bit of the saved leader mask.
        for(int i=0;i<3;i++){int bit=2<<i;CheckBox check=new CheckBox(c);check.setText(leaderLabels[i]);check.setTextColor(0xffedf5fc);check.setTextSize(14);check.setButtonTintList(ColorStateList.valueOf(ACCENT));check.setChecked((RocketRadar.leaders()&bit)!=0);leaderRow.addView(check,new LayoutParams(0,dp(52),1));leaderChecks[i]=check;rivalControls.add(check);check.setOnCheckedChangeListener((button,checked)->{if(!editableRivals())return;int leaders=RocketRadar.leaders();RocketRadar.save(RocketRadar.mode(),checked?leaders|bit:leaders&~bit,RocketRadar.giovanni());rivalSelection();});}
        giovanni=new CheckBox(c);giovanni.setText(UiStrings.t("Incluir a Giovanni"));giovanni.setTextColor(0xffedf5fc);giovanni.setTextSize(14);giovanni.setButtonTintList(ColorStateList.valueOf(ACCENT));giovanni.setChecked(RocketRadar.giovanni());targets.addView(giovanni,new LayoutParams(-1,dp(52)));rivalControls.add(giovanni);
        giovanni.setOnCheckedChangeListener((b,checked)->{if(!editableRivals())return;RocketRadar.save(RocketRadar.mode(),RocketRadar.leaders(),checked);rivalSelection();});
        // Balloon availability is part of the list signature, so the listener clears
        // renderedSignature to make the queue's balloon card follow the switch.
        Switch balloons=new Switch(c);balloons.setText(UiStrings.t("Priorizar globos Rocket"));balloons.setTextColor(0xffedf5fc);balloons.setTextSize(15);balloons.setPadding(0,dp(12),0,dp(12));balloons.setChecked(RocketBalloons.enabled());targets.addView(balloons,new LayoutParams(-1,-2));rivalControls.add(balloons);
        balloons.setOnCheckedChangeListener((b,checked)->{if(!editableRivals())return;RocketBalloons.setEnabled(checked);renderedSignature="";update();});
        label(targets,"Atiende los globos al iniciar y entre destinos. Son adicionales: no quitan Poképaradas ni consumen su cantidad.",12,0xffaac0d0);
        label(targets,"El rival del globo se confirma al abrirlo. Respeta tus filtros y radares; no incluye señuelos ni variantes sin verificar.",12,0xffaac0d0);
        label(targets,"Sin radar, se omite ese rival y continúa el recorrido. No compra radares.",12,0xffaac0d0);
        LinearLayout limits=card(options,SURFACE);sectionTitle(limits,"Límites del recorrido","Decide cuántos combates hacer y cuánto puedes usar.");
        LinearLayout amounts=row(limits);LinearLayout quantityColumn=column(amounts);LinearLayout healColumn=column(amounts);
        label(quantityColumn,"Rivales a combatir",12,0xffaac0d0);
        // The choices start at the current quantity; picking one stores it and persists all three
        // route preferences at once.
        amount=spinner(quantityColumn,"Rivales a combatir",new int[]{1,2,3,5,10,20,30},quantity,value->{quantity=value;preferences();});
        label(healColumn,"Objetos de curación",12,0xffaac0d0);
        heals=spinner(healColumn,"Objetos de curación",new int[]{0,10,30,50,100},budget,value->{budget=value;preferences();});
        resourceSummary=label(limits,"",12,ACCENT);label(limits,"El límite de curación se aplica a todo el recorrido.",12,0xffaac0d0);
        LinearLayout mobility=card(options,SURFACE);sectionTitle(mobility,"Durante la caminata","Recoge recursos entre combates con tus ajustes actuales.");
        collect=new Switch(c);collect.setText(UiStrings.t("Recoger recursos al caminar"));collect.setTextColor(0xffedf5fc);collect.setTextSize(14);collect.setPadding(0,dp(12),0,dp(12));collect.setChecked(gather);
        // While a route is active the switch is set back to gather, and the checked == gather
        // guard stops that reset from running the listener again.
        collect.setOnCheckedChangeListener((button,checked)->{if(checked==gather)return;if(RocketRoute.active()){button.setChecked(gather);return;}gather=checked;preferences();});     mobility.addView(collect,new LayoutParams(-1,-2));
        label(mobility,"Activa Autogiro y Autocaptura extrema solo durante los trayectos, con tus filtros y cooldown.",12,0xffaac0d0);
        label(mobility,"Si lo apagas, las capturas y giros que ya encendiste continúan durante el trayecto. Se suspenden al llegar al rival.",12,0xffaac0d0);
        LinearLayout recovery=card(options,SURFACE);
        sectionTitle(recovery,"Durante el recorrido","Si el rival caducó o ya no está disponible, se omite y continúa el recorrido. Las respuestas pendientes se conservan.");
        // RocketRoute::active is passed as a supplier, so the recovery panel can query the route
        // state later.
        recoveryButton=button(row(recovery),"Si faltan datos temporalmente",ACCENT,()->RouteRecoveryPanel.open(c,"rocket",RocketRoute::active));
        LinearLayout description=new LinearLayout(c);description.setOrientation(VERTICAL);description.setVisibility(GONE);
        LinearLayout guide=card(options,0xff172534);
        // Created with a no-op action and rewired on the next line, because the handler must refer
        // to toggle itself, which a lambda cannot do while the variable is being initialized.
        Button toggle=button(row(guide),"Cómo funciona  ▾",0xffaac0d0,()->{});
        toggle.setOnClickListener(v->{boolean visible=description.getVisibility()!=VISIBLE;description.setVisibility(visible?VISIBLE:GONE);setText(toggle,UiStrings.t(visible?"Cómo funciona  ▴":"Cómo funciona  ▾"));});
        guide.addView(description,new LayoutParams(-1,-2));
        label(description,"Usa el equipo recomendado o guardado por el juego. La captura del oscuro conserva tu ajuste de Rocket.",13,0xffaac0d0);
        label(description,"Detén el recorrido para cambiar sus ajustes. Pausar conserva la cola y las respuestas pendientes.",13,0xffaac0d0);
    }

    /**
     * Editing needs a finished panel, no active route and an unchanged account; pausing does not
     * make settings editable, because a paused route still counts as active.
     */
    private boolean editableRivals(){return !initializing&&!RocketRoute.active()&&GameAccount.accepts(formAccount);}

    /**
     * Clears the signature so the next due update() redraws the list for the new rival filter.
     */
    private void rivalSelection(){
        renderedSignature="";for(int i=0;i<3;i++)selectTab(rivalModes[i],RocketRadar.mode()==i);update();
    }

    /**
     * Built into the list on each nearby render, so radarStatus and radarEquip always point to the
     * views from the latest render.
     */
    private void showRadars(LinearLayout parent){
        LinearLayout group=card(parent,0xff28243e);
        sectionTitle(group,"Tus radares","");
        radarStatus=label(group,RocketRadar.description(0)+"\n"+RocketRadar.description(1),13,0xffedf5fc);
        // A null result from equip is shown as "Comprobando radar", while any other string is
        // shown as it is.
        radarEquip=button(row(group),"Equipar radares disponibles",ACCENT,()->{if(!editableRivals())return;String r=RocketRadar.equip();notice(r==null?"Comprobando radar":r);update();});
        enabled(radarEquip,editableRivals()&&RocketRadar.supported());
        label(group,"Vuelve al mapa tras equipar el radar para que el juego muestre sus rivales.",12,0xffaac0d0);
    }

    /**
     * Switching pages saves the old page's scroll offset, rebuilds the list and restores the new
     * page's offset; choosing the current page again only refreshes it.
     */
    private void selectPage(int next){
        if(page!=next){
            ScrollView host=PanelViewport.host(this);
            // The host may be null when the panel is not inside a scroll view, and the offset is
            // then not saved.
            if(host!=null)scrollPositions[page]=host.getScrollY();
            viewport.cancel();
            page=next;
            renderedSignature="";
            render();update();
            // Scrolling waits for layout so that the rebuilt content exists and is tall enough to
            // reach the saved offset.
            PanelViewport.afterLayout(this,()->{
                ScrollView nextHost=PanelViewport.host(this);
                if(nextHost!=null)nextHost.scrollTo(0,scrollPositions[page]);});
        } else {
            render();
            update();
        }
    }

    /**
     * Automatic route building: RocketPlan.complete keeps the existing queue and returns extra
     * rows to append, within the quantity limit and the radar stock.
     */
    private void prepareNearby(){
        if(RocketRoute.active()||!GameAccount.accepts(formAccount))return;
        // Each guard must pass: the route is ready, the map is visible, and both the location and
        // nearby data are fresh; otherwise the user is sent back to the map.
        if(!RocketRoute.ready()||!CaptureBridge.mapVisible()||!OfficialRoute.locationFresh()
                ||!NearbyMapData.fresh(SystemClock.elapsedRealtime())){
            Toast.makeText(c,UiStrings.t("Vuelve al mapa para actualizar los rivales cercanos."),Toast.LENGTH_SHORT).show();
            return;
        }
        java.util.List<RocketRoute.Target> current=RocketRoute.plan(c);
        // An unconfirmed result must be resolved before the route is extended.
        for(RocketRoute.Target target:current)if(target.result==3){
            Toast.makeText(c,UiStrings.t("Revisa y quita el destino sin confirmar antes de reiniciar"),Toast.LENGTH_SHORT).show();return;}
        // The planner receives the current queue, the filtered candidates, the quantity limit, the
        // radar selection and the stock for both radar kinds, the current time and the GPS
        // position.
        java.util.List<NearbyMapData.Row> planned=RocketPlan.complete(current,candidates(),quantity,RocketRadar.selection(),
                RocketRadar.stock(0),RocketRadar.stock(1),System.currentTimeMillis(),
                NativeGpsService.latitude,NativeGpsService.longitude);
        if(planned.isEmpty()){
            Toast.makeText(c,UiStrings.t("No hay más rivales disponibles con estos filtros, radares y límite."),Toast.LENGTH_SHORT).show();
            return;
        }
        // The account and active checks are repeated before each add, so a change during the loop
        // stops further additions.
        for(NearbyMapData.Row stop:planned){
            if(!GameAccount.accepts(formAccount)||RocketRoute.active())return;
            RocketRoute.add(c,stop);
        }
        // The offset is reset so that the queue page opens at its top after automatic building.
        scrollPositions[QUEUE]=0;
        selectPage(QUEUE);
    }

    /**
     * All three values are written in a single editor; calls made during construction are dropped
     * so loading does not rewrite saved preferences.
     */
    private void preferences(){
        if(initializing)return;
        FeedStore.prefs(c).edit().putInt("rocket_route_quantity",quantity).putInt("rocket_route_heal",budget)
                .putBoolean("rocket_route_gather",gather).apply();update();
    }
    private LinearLayout row(LinearLayout parent){LinearLayout row=new LinearLayout(c);row.setGravity(Gravity.CENTER_VERTICAL);parent.addView(row,new LayoutParams(-1,-2));return row;}
    private LinearLayout column(LinearLayout parent){LinearLayout column=new LinearLayout(c);column.setOrientation(VERTICAL);LayoutParams p=new LayoutParams(0,-2,1);p.setMargins(dp(4),0,dp(4),0);parent.addView(column,p);return column;}
    /**
     * Cards are vertical containers with padding and margins, used for every section of the panel.
     */
    private LinearLayout card(LinearLayout parent,int color){LinearLayout card=new LinearLayout(c);card.setOrientation(VERTICAL);card.setPadding(dp(14),dp(10),dp(14),dp(14));card.setBackground(MiniWindowPanel.surface(c,color,18));LayoutParams p=new LayoutParams(-1,-2);p.setMargins(0,dp(7),0,dp(6));parent.addView(card,p);return card;}
    private TextView label(LinearLayout parent,String text,int size,int color){TextView view=new TextView(c);view.setText(UiStrings.t(text));view.setTextColor(color);view.setTextSize(size);view.setPadding(0,dp(5),0,dp(5));parent.addView(view,new LayoutParams(-1,-2));return view;}
    private void sectionTitle(LinearLayout parent,String title,String detail){label(parent,title,17,0xffedf5fc).setTypeface(null,Typeface.BOLD);if(!detail.isEmpty())label(parent,detail,12,0xffaac0d0);}
    /**
     * Weight 1 with zero width makes the buttons in a row share its width equally; callers replace
     * the LayoutParams where a fixed size is needed.
     */
    private Button button(LinearLayout row,String text,int color,Runnable action){Button b=new Button(c);b.setAllCaps(false);b.setText(UiStrings.t(text));b.setTextSize(13);b.setTextColor(color);b.setMinWidth(0);b.setMinimumWidth(0);b.setMinimumHeight(dp(48));b.setPadding(dp(8),dp(10),dp(8),dp(10));b.setBackgroundTintList(null);b.setBackground(MiniWindowPanel.surface(c,0xff203348,13));LayoutParams p=new LayoutParams(0,-2,1);p.setMargins(dp(3),dp(5),dp(3),dp(3));row.addView(b,p);b.setOnClickListener(v->action.run());return b;}

    /**
     * Builds a numeric spinner whose listener refuses changes during construction and while a
     * route is active, restoring the previous choice instead.
     */
    private Spinner spinner(LinearLayout parent,String description,int[] values,int selection,java.util.function.IntConsumer action){
        // The TreeSet sorts the choices, removes duplicates and inserts the saved selection; for
        // example, a saved 7 gives 1,2,3,5,7,10,20,30.
        java.util.TreeSet<Integer> sorted=new java.util.TreeSet<>();for(int value:values)sorted.add(value);sorted.add(selection);
        java.util.List<Integer> options=new java.util.ArrayList<>(sorted);java.util.List<String> labels=new java.util.ArrayList<>();for(int value:options)labels.add(Integer.toString(value));
        Spinner spinner=new Spinner(c);spinner.setContentDescription(UiStrings.t(description));spinner.setPopupBackgroundDrawable(MiniWindowPanel.surface(c,0xff213549,12));
        spinner.setAdapter(new ArrayAdapter<String>(c,android.R.layout.simple_spinner_dropdown_item,labels){
            private View style(View raw){TextView view=(TextView)raw;view.setTextColor(0xffedf5fc);view.setTextSize(16);view.setPadding(dp(12),dp(10),dp(12),dp(10));view.setBackgroundColor(0xff213549);return view;}
            @Override public View getView(int position,View convert,android.view.ViewGroup parent){return style(super.getView(position,convert,parent));}
            @Override public View getDropDownView(int position,View convert,android.view.ViewGroup parent){return style(super.getDropDownView(position,convert,parent));}
        });
        // indexOf always finds the selection, because it was added to the set above.
        spinner.setSelection(options.indexOf(selection));spinner.setMinimumHeight(dp(52));parent.addView(spinner,new LayoutParams(-1,-2));
        // A one-element array holds the last accepted value, so the anonymous listener can change
        // it.
        final int[] current={selection};
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> parent,View view,int position,long id){
            // setSelection also triggers this callback, but the value then equals current[0] and
            // returns at once, so the reset does not loop.
            int value=options.get(position);if(value==current[0]||initializing)return;if(RocketRoute.active()){spinner.setSelection(options.indexOf(current[0]));return;}current[0]=value;action.accept(value);}
            public void onNothingSelected(AdapterView<?> parent){}});
        return spinner;
    }
    /**
     * enabled() changes the view only when the state differs and dims disabled views to 45%
     * opacity.
     */
    private void notice(String text){Toast.makeText(c,UiStrings.t(text),Toast.LENGTH_LONG).show();}    private void enabled(View view,boolean enabled){if(view.isEnabled()!=enabled){view.setEnabled(enabled);view.setAlpha(enabled?1:.45f);}}
    /**
     * Comparing first avoids rewriting text on every 750 ms tick when nothing changed.
     */
    private void setText(TextView view,String text){if(!text.contentEquals(view.getText()))view.setText(text);}
    /**
     * Translates the pattern first, then fills it using the device's default locale.
     */
    private String format(String pattern,Object...values){return String.format(Locale.getDefault(),UiStrings.t(pattern),values);}

    /**
     * Runs on every tick and after each action; it updates texts and enable states cheaply and
     * rebuilds the list only when render() is due.
     */
    private void update(){
        if(list==null||initializing)return;
        // After an account change only the start button, the rival controls and radar equip are
        // disabled, and the method stops before reading any route data.
        if(!GameAccount.accepts(formAccount)){
            setText(status,UiStrings.t("La cuenta cambió · vuelve a abrir este menú"));
            enabled(start,false);for(View control:rivalControls)enabled(control,false);
            if(radarEquip!=null)enabled(radarEquip,false);
            return;
        }
        boolean active=RocketRoute.active(),editable=editableRivals();java.util.List<RocketRoute.Target> targets=RocketRoute.plan(c);
        // Paused takes precedence over waiting, and waiting takes precedence over running.
        setText(state,UiStrings.t(active?(RocketRoute.paused()?"En pausa":RocketRoute.waiting()?"Esperando":"En curso"):"Preparación"));
        // An active balloon target replaces the rival counter in the headline.
        setText(summary,RocketRoute.balloonTarget()!=null?UiStrings.t("Globo Rocket · destino extra"):active?format("Rival %d de %d",RocketRoute.progress(),RocketRoute.count()):format("%d rivales en tu cola",targets.size()));
        // The route's own status message wins; when it is empty, a hint is chosen from whether the
        // queue has targets.
        String routeStatus=RocketRoute.status();setText(status,routeStatus.isEmpty()?UiStrings.t(targets.isEmpty()?"Añade rivales desde Cercanos o desde el mapa":"Todo listo para iniciar el recorrido."):routeStatus);
        setText(metrics,format("Hasta %d rivales · %d objetos de curación",quantity,budget));
        // The maximum is at least 1; while inactive it is the queue size, so the bar stays hidden
        // until a route is active or a rival has been completed.
        progress.setVisibility(active||RocketRoute.completed()>0?VISIBLE:GONE);progress.setMax(Math.max(1,active?RocketRoute.count():targets.size()));progress.setProgress(RocketRoute.completed());
        setText(start,UiStrings.t(active?(RocketRoute.paused()?"Reanudar":"Pausar"):"Iniciar recorrido"));
        // An available balloon alone is enough to enable start, even with an empty queue.
        enabled(start,active||!targets.isEmpty()||!RocketBalloons.available().isEmpty());stop.setVisibility(active?VISIBLE:GONE);
        View[] tuning={amount,heals,collect};for(View control:tuning)enabled(control,editable);
        enabled(recoveryButton,!active);
        // Leader checkboxes are also disabled while the first mode (index 0) is selected.
        for(View control:rivalControls)enabled(control,editable);for(int i=0;i<3;i++){selectTab(rivalModes[i],RocketRadar.mode()==i);enabled(leaderChecks[i],editable&&RocketRadar.mode()!=0);}
        if(radarStatus!=null)setText(radarStatus,RocketRadar.description(0)+"\n"+RocketRadar.description(1));
        if(radarEquip!=null)enabled(radarEquip,editable&&RocketRadar.supported());
        setText(editHint,UiStrings.t(editable?"Los ajustes se guardan al cambiarlos.":"Detén el recorrido para cambiar sus ajustes. Pausar conserva la cola y las respuestas pendientes."));
        setText(resourceSummary,format("Hasta %d rivales · %d objetos de curación",quantity,budget));
        list.setVisibility(page==SETTINGS?GONE:VISIBLE);options.setVisibility(page==SETTINGS?VISIBLE:GONE);
        selectTab(queueTab,page==QUEUE);selectTab(nearTab,page==NEARBY);selectTab(settingsTab,page==SETTINGS);
        // Rebuild the list at most every 5 s, and only when its content changed.
        if(!dragging&&page!=SETTINGS&&(SystemClock.elapsedRealtime()-lastList)>=5000){java.util.List<NearbyMapData.Row> nearby=page==NEARBY?candidates():Collections.emptyList();if(!signature(targets,nearby).equals(renderedSignature))render();else lastList=SystemClock.elapsedRealtime();}
        // The open map gets the live route count while active, and the configured quantity
        // otherwise.
        if(map!=null)map.update(candidates(),targets,active?RocketRoute.count():quantity);
    }

    /**
     * The tag marks a tab that has been styled once, so the first call always applies colours even
     * when isSelected already matches.
     */
    private void selectTab(Button tab,boolean selected){
        if(tab.isSelected()==selected&&tab.getTag()!=null)return;tab.setTag(Boolean.TRUE);tab.setSelected(selected);
        tab.setTextColor(selected?ACCENT:0xffaac0d0);tab.setTypeface(null,selected?Typeface.BOLD:Typeface.NORMAL);
        tab.setBackground(MiniWindowPanel.surface(c,selected?0xff38304e:0xff162738,13));
    }

    /**
     * Keeps eligible rows within 3000 m of the GPS position and sorts them by distance or, when
     * sortExpiry is set, by end time.
     */
    private java.util.List<NearbyMapData.Row> candidates(){
        java.util.List<NearbyMapData.Row> rows=new java.util.ArrayList<>();
        for(NearbyMapData.Row row:NearbyMapData.snapshot(SystemClock.elapsedRealtime()))
            if(RocketRoute.eligible(row)&&TravelMath.metres(NativeGpsService.latitude,NativeGpsService.longitude,row.lat,row.lon)<=3000)rows.add(row);
        rows.sort(sortExpiry
                ?java.util.Comparator.comparingLong(row->row.rocketEnd==0?Long.MAX_VALUE:row.rocketEnd)
                :java.util.Comparator.comparingDouble(row->TravelMath.metres(
                        NativeGpsService.latitude,NativeGpsService.longitude,row.lat,row.lon)));
        return rows;
    }

    /**
     * Position is 1-based and 0 means the row is not queued; a queued row can be removed only
     * while its result is still 0.
     */
    private void choiceButton(LinearLayout parent,NearbyMapData.Row row){
        java.util.List<RocketRoute.Target> targets=RocketRoute.plan(c);
        int position=RocketPlan.position(targets,row);
        boolean removing=position>0&&targets.get(position-1).result==0;
        // Labels: a removable queued row shows its number and "Quitar", a finished queued row
        // shows only its number, and an unqueued row shows "Añadir a la lista".
        Button action=button(parent,removing?format("✓ N.º %d · Quitar",position):
                position>0?format("N.º %d · En tu cola",position):UiStrings.t("Añadir a la lista"),
                position>0?0xff5fe0b7:ACCENT,()->{
            if(!GameAccount.accepts(formAccount)||RocketRoute.active())return;
            java.util.List<RocketRoute.Target> current=RocketRoute.plan(c);
            // The click is ignored if the row's position changed since the button was built, so a
            // stale button cannot add or remove the wrong entry.
            if(RocketPlan.position(current,row)!=position)return;
            if(position==0)RocketRoute.add(c,row);
            else {int index=position-1;if(current.get(index).result==0)
                RocketRoute.remove(index);}
            // The map choice card is refreshed too, because it may show this same row.
            render();update();mapChoice();
        });
        enabled(action,!RocketRoute.active()&&(position==0||removing));
    }

    /**
     * Returns an empty string when there is no current location, and join() then leaves out the
     * separator.
     */
    private String distance(double latitude,double longitude){
        Location current=travel.current();
        return current==null?"":String.format(Locale.getDefault(),"%.0f m",
                TravelMath.metres(current.getLatitude(),current.getLongitude(),latitude,longitude));
    }
    private String time(long expires){
        // Minutes are rounded up: 30 s left gives (30000 + 59999) / 60000 = 1, and a time already
        // past gives 0.
        if(expires<=0)return UiStrings.t("Vigencia no informada");long minutes=Math.max(0,(expires-System.currentTimeMillis()+59999)/60000);
        if(minutes<90)return format("Caduca en %d min",minutes);
        // Under 90 minutes the time is shown in minutes; from 90 up to a day it is split, so 150
        // minutes becomes 2 h 30 min.
        if(minutes<1440)return format("Caduca en %d h %d min",minutes/60,minutes%60);
        // From a day onward the absolute date is shown, formatted for the UI language.
        return format("Caduca: %s",DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT,new Locale(UiStrings.language())).format(new Date(expires)));
    }
    /**
     * The formatted expiry and distance are part of the key, so a minute tick or movement changes
     * the signature and allows a rebuild.
     */
    private String signature(java.util.List<RocketRoute.Target> targets,java.util.List<NearbyMapData.Row> nearby){
        StringBuilder value=new StringBuilder().append(page).append(':').append(sortExpiry).append(':').append(RocketRoute.active()).append(':').append(RocketRoute.progress()).append(':').append(quantity);
        value.append(':').append(RocketBalloons.available()).append(':').append(RocketRoute.balloonTarget()!=null);
        for(RocketRoute.Target target:targets)value.append('|').append(target.id).append('/').append(target.incident).append('/').append(target.name).append('/').append(target.result).append('/').append(target.omission).append('/').append(time(target.expires)).append('/').append(distance(target.lat,target.lon));
        for(NearbyMapData.Row row:nearby)value.append('|').append(row.id).append('/').append(row.incident).append('/').append(row.name).append('/').append(row.rocket).append('/').append(time(row.rocketEnd)).append('/').append(distance(row.lat,row.lon));
        return value.toString();
    }
    /**
     * Clears and refills the list through the viewport; the signature and lastList are recorded
     * inside the rebuild, so they match what was drawn.
     */
    private void render(){
        if(list==null)return;
        viewport.rebuild(this,()->{lastList=SystemClock.elapsedRealtime();java.util.List<RocketRoute.Target> targets=RocketRoute.plan(c);
            java.util.List<NearbyMapData.Row> nearby=page==NEARBY?candidates():Collections.emptyList();
            // The settings page only clears the list, because its content lives in options.
            renderedSignature=signature(targets,nearby);list.removeAllViews();if(page==SETTINGS)return;
            if(page==NEARBY)renderNearby(nearby);else renderQueue(targets);});
    }

    private void renderNearby(java.util.List<NearbyMapData.Row> rows){
        showRadars(list);LinearLayout title=card(list,SURFACE);sectionTitle(title,"Elige tus próximos combates","");
        label(title,format("%d rivales cercanos · hasta 3 km",rows.size()),13,0xffaac0d0);
        // The sort choice is kept only in the field and is not saved to preferences.
        LinearLayout sort=row(title);Button distance=button(sort,"Distancia",0xffaac0d0,()->{sortExpiry=false;render();});
        Button expiry=button(sort,"Caducidad",0xffaac0d0,()->{sortExpiry=true;render();});
        selectTab(distance,!sortExpiry);selectTab(expiry,sortExpiry);
        if(rows.isEmpty()){
            label(title,"No hay rivales de tu selección cerca",16,0xffedf5fc);
            label(title,"Se muestran las Poképaradas cargadas alrededor del avatar, hasta 3 km. Vuelve al mapa para actualizar.",13,0xffaac0d0);return;
        }
        // Automatic creation is offered only when there are nearby rows, and it is disabled while
        // a route is active.
        Button create=button(row(title),format("Autocrear ruta · hasta %d rivales",quantity),ACCENT,this::prepareNearby);
        enabled(create,!RocketRoute.active());
        label(title,"Conserva tu orden y añade los rivales más cercanos según los radares disponibles. Revisa la ruta antes de iniciar.",12,0xffaac0d0);
        for(NearbyMapData.Row row:rows){
            LinearLayout card=card(list,SURFACE);LinearLayout line=row(card);
            ImageView image=new ImageView(c);image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LayoutParams imageParams=new LayoutParams(dp(54),dp(62));imageParams.rightMargin=dp(12);line.addView(image,imageParams);image.setImageDrawable(new PanelIcon(29,dp(36),ACCENT));
            LinearLayout text=column(line);label(text,row.name.isEmpty()?UiStrings.t("Poképarada Rocket"):row.name,16,0xffedf5fc).setTypeface(null,Typeface.BOLD);
            label(text,UiStrings.t(row.rocketName()),12,0xffaac0d0);
            if(!row.rocketType().isEmpty())label(text,UiStrings.t(row.rocketType()),12,ACCENT);
            // Each card ends with the same add/remove button used by the map's choice card.
            label(card,join(distance(row.lat,row.lon),time(row.rocketEnd)),12,ACCENT);choiceButton(row(card),row);
        }
    }

    /**
     * Joins with " · " and drops empty parts, so ("", "Caduca en 5 min") returns only the second
     * part.
     */
    private String join(String first,String second){return first.isEmpty()?second:second.isEmpty()?first:first+" · "+second;}

    /**
     * Shows an optional balloon card, then either an empty-state card or one card per queued
     * target, with reordering and removal while no route is active.
     */
    private void renderQueue(java.util.List<RocketRoute.Target> targets){
        boolean extra=RocketRoute.balloonTarget()!=null,available=!RocketBalloons.available().isEmpty();
        if(extra||available){LinearLayout balloons=card(list,0xff35253e);label(balloons,"🎈 "+UiStrings.t("Globo Rocket"),19,ACCENT).setTypeface(null,Typeface.BOLD);
            label(balloons,extra?"Destino extra en curso":"Globo disponible · tendrá prioridad al iniciar",13,0xffedf5fc);
            label(balloons,"Tu cola de Poképaradas se conserva.",12,0xffaac0d0);}
        if(targets.isEmpty()){LinearLayout empty=card(list,SURFACE);sectionTitle(empty,"Tu recorrido empieza aquí","Selecciona los rivales en Cercanos o en el mapa completo.");
            button(row(empty),"Explorar rivales cercanos",ACCENT,()->selectPage(NEARBY));return;}
        LinearLayout order=card(list,SURFACE);sectionTitle(order,"Orden del recorrido","");
        label(order,format("Hasta %d rivales · %d objetos de curación",quantity,budget),12,0xffaac0d0);
        if(!RocketRoute.active())label(order,"Mantén pulsada el asa y arrastra para ordenar.",12,0xffaac0d0);
        LinearLayout tools=row(order);button(tools,"Añadir rivales",ACCENT,()->selectPage(NEARBY));
        Button clear=button(tools,"Vaciar cola",0xffffadba,this::clear);enabled(clear,!RocketRoute.active());
        for(int i=0;i<targets.size();i++){
            // progress() is compared as 1-based, so index 0 is current when progress is 1.
            final int index=i;RocketRoute.Target target=targets.get(i);boolean current=RocketRoute.active()&&RocketRoute.progress()==index+1;
            LinearLayout card=card(list,current?0xff302b43:SURFACE);LinearLayout row=row(card);
            TextView number=new TextView(c);number.setText(String.valueOf(index+1));number.setTextColor(ACCENT);number.setTextSize(18);number.setTypeface(null,Typeface.BOLD);number.setGravity(Gravity.CENTER);number.setBackground(MiniWindowPanel.surface(c,0xff3a2b44,14));row.addView(number,new LayoutParams(dp(40),dp(40)));
            LinearLayout text=column(row);label(text,target.name,16,0xffedf5fc).setTypeface(null,Typeface.BOLD);label(text,join(distance(target.lat,target.lon),time(target.expires)),12,0xffaac0d0);
            // Known character identifiers map to their labels, and any other value is shown as
            // "Recluta".
            label(card,UiStrings.t(target.character.equals("CharacterExecutiveArlo")?"Arlo":target.character.equals("CharacterExecutiveCliff")?"Cliff":target.character.equals("CharacterExecutiveSierra")?"Sierra":target.character.equals("CharacterGiovanni")?"Giovanni":"Recluta"),12,ACCENT);
            if(current)label(card,"Rival actual",12,ACCENT);
            // Result 1 is shown as resolved, 2 as unavailable, and any other non-zero value as
            // unconfirmed.
            if(target.result!=0)label(card,UiStrings.t(target.result==1?"Encuentro resuelto":target.result==2?"Rival no disponible":"Resultado sin confirmar · revisa el encuentro"),12,target.result==1?0xff5fe0b7:0xffffc786);
            if(!target.omission.isEmpty())label(card,UiStrings.t("Destino omitido")+" · "+UiStrings.t(target.omission),12,0xffaac0d0);
            if(!RocketRoute.active()){
                LinearLayout actions=row(card);Button handle=button(actions,"⠿",0xffaac0d0,()->{});handle.setTextSize(24);handle.setContentDescription(UiStrings.t("Arrastrar para ordenar"));
                LayoutParams handleParams=new LayoutParams(dp(52),dp(48));handleParams.rightMargin=dp(8);handle.setLayoutParams(handleParams);
                label(actions,"Arrastrar para ordenar",12,0xffaac0d0).setLayoutParams(new LayoutParams(0,-2,1));
                button(actions,"Quitar",0xffffadba,()->{if(!GameAccount.accepts(formAccount))return;RocketRoute.remove(index);render();update();}).setLayoutParams(new LayoutParams(-2,-2));
                // Long-pressing starts a drag that carries this card's index as local state;
                // dragging pauses periodic rebuilds and is reset if the drag does not start.
                handle.setOnLongClickListener(view->{if(RocketRoute.active())return false;dragging=true;boolean started=view.startDragAndDrop(ClipData.newPlainText("rocket-route",Integer.toString(index)),new View.DragShadowBuilder(card),index,0);if(!started)dragging=false;return started;});
                // The drag carries the source index; dropping on a card moves it to that position.
                card.setOnDragListener((view,event)->{
                    // Drags without an Integer local state did not come from a queue handle and
                    // are refused.
                    if(!(event.getLocalState() instanceof Integer))return false;
                    // Each card receives DRAG_ENDED; the rebuild is posted so that it runs after
                    // drag dispatch has finished.
                    if(event.getAction()==DragEvent.ACTION_DRAG_ENDED){dragging=false;post(()->{render();update();});return true;}
                    if(RocketRoute.active())return false;
                    // Moves the dragged entry from its source index to this card's index.
                    if(event.getAction()==DragEvent.ACTION_DROP)RocketRoute.move((Integer)event.getLocalState(),index);
                    // Returning true, including on DRAG_STARTED, keeps this card receiving later
                    // drag events.
                    return true;
                });
            }
        }
        label(list,"La cola se vacía al reiniciar el juego.",12,0xffaac0d0);
    }

    /**
     * The panel's account snapshot is used, and the queue is cleared only if that account is
     * still current when the user confirms.
     */
    private void clear(){
        if(RocketRoute.active())return;
        // The dialog uses the application-overlay window type, which is what lets it appear from
        // this panel.
        AlertDialog dialog=new AlertDialog.Builder(c).setTitle(UiStrings.t("Vaciar cola")).setMessage(UiStrings.t("Se quitarán los rivales de este recorrido.")).setNegativeButton(UiStrings.t("Cancelar"),null).setPositiveButton(UiStrings.t("Vaciar cola"),(at,item)->{if(GameAccount.accepts(formAccount)){RocketRoute.clear();render();update();}}).create();dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);dialog.show();
    }

    /**
     * At most one map dialog exists at a time; a second call returns while one is open.
     */
    private void openMap(){
        if(mapDialog!=null)return;mapDialog=new Dialog(c);mapDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window=mapDialog.getWindow();window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);window.setBackgroundDrawable(new ColorDrawable(0xff0a1421));
        LinearLayout content=new LinearLayout(c);content.setOrientation(VERTICAL);content.setPadding(dp(10),dp(8),dp(10),dp(10));
        LinearLayout top=row(content);button(top,"‹ Volver a la lista",0xff5fe0b7,()->mapDialog.dismiss());
        button(top,"Ver todo el recorrido",0xff5fe0b7,()->map.fit());
        label(content,"Ruta GO Rocket",20,0xffedf5fc);
        label(content,"Punteada: orden previsto. Azul: caminata actual. La línea punteada es orientativa.",12,0xffaac0d0);
        // Tapping a rival on the map stores its key and redraws the choice card below the map.
        map=new RocketRouteMap(c,travel,value->{selected=value;mapChoice();});content.addView(map,new LinearLayout.LayoutParams(-1,0,1));
        choice=card(content,SURFACE);mapDialog.setContentView(content);
        // Clearing these fields on dismiss stops update() from feeding the closed map and allows
        // the map to be opened again.
        mapDialog.setOnDismissListener(dialog->{mapDialog=null;map=null;choice=null;});
        // The window is sized after show() so that it fills the screen; update() then fills the
        // map and mapChoice() fills the card.
        mapDialog.show();window.setLayout(-1,-1);update();mapChoice();
    }

    /**
     * Matches the selected key against the current candidates, so a rival that left the 3 km range
     * or became ineligible shows as unavailable.
     */
    private void mapChoice(){
        if(choice==null)return;choice.removeAllViews();
        if(selected.isEmpty()){label(choice,"Toca un rival para añadirlo al recorrido.",14,0xffaac0d0);return;}
        for(NearbyMapData.Row row:candidates())if(RocketPlan.key(row).equals(selected)){
            label(choice,row.name.isEmpty()?UiStrings.t("Poképarada Rocket"):row.name,16,0xffedf5fc);label(choice,UiStrings.t(row.rocketName())+" · "+distance(row.lat,row.lon),13,0xffaac0d0);
            choiceButton(row(choice),row);return;}
        label(choice,"Rival no disponible",14,0xffaac0d0);
    }
    /**
     * Starts watching the route and the 750 ms refresh loop whenever the panel is attached.
     */
    @Override protected void onAttachedToWindow(){super.onAttachedToWindow();RocketRoute.watch(c,true);post(refresh);}
    /**
     * On detach the panel cancels pending rebuilds, stops refreshing, stops watching the route and
     * closes any open map before detaching.
     */
    @Override protected void onDetachedFromWindow(){viewport.cancel();removeCallbacks(refresh);RocketRoute.watch(c,false);if(mapDialog!=null)mapDialog.dismiss();super.onDetachedFromWindow();}
}
