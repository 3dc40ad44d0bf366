/*
 * Builds the gym-route tab of a floating panel. It has a route card with start, pause or resume,
 * stop and skip, three page tabs (queue, nearby candidates, settings), and a defender picker that
 * temporarily replaces the page content. Route state lives in PrivateGymRoute, and the panel
 * re-reads it in update(), which a 750 ms clock repeats while attached; render() rebuilds the
 * content area whenever the queue fingerprint changes. The picker is tracked by defenderAt and
 * groupEditing, and while either is set, tab switches, scroll restores and page rebuilds are held
 * back until finishPicker goes back through render(). A full-screen map dialog works from the same
 * queue, radius and empty-gym filter, and reopens after a picker launched from it closes.
 */
package app.ixtarex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.location.Location;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

/**
 * The panel relies on the context field c and the dp() helper, which it uses but never declares.
 * All view work happens on the UI thread: from listeners, from posted runnables and from the
 * clock.
 */
final class PrivateGymPanel extends JournalPanel {
    /**
     * QUEUE, NEARBY and SETTINGS index tabScroll, so they must stay within 0..2, the size of that
     * array.
     */
    private static final int QUEUE=0, NEARBY=1, SETTINGS=2, ACCENT=0xFF80C9ED;

    private final TravelState travel;
    private final Supplier<Runnable> returnToMap;
    /**
     * Holds the last scroll offset of each page, indexed by page constant, so switching tabs
     * returns each page to where it was left.
     */
    private final int[] tabScroll=new int[3];
    /**
     * Holds the id of the gym last tapped on the full map. The empty string means nothing is
     * selected, and renderMapChoice then shows only a hint.
     */
    private String selectedGym="";

    /**
     * Non-null only while the map dialog is open; the dismiss listener sets it back to null. Every
     * caller checks it before refreshing the map.
     */
    private GymRouteMap fullMap;
    private LinearLayout fullChoice;
    /**
     * radius is in metres and starts at 1000 to match searchRadius selection 1; it is not
     * persisted. quantity is the planned gym limit and is kept within 1..30, so the position
     * quantity-1 always exists in countSpinner.
     */
    private int radius=1000,quantity=5;
    /**
     * elapsedRealtime of the last map refresh made from update(), used to limit those refreshes to
     * one per 2500 ms.
     */
    private long lastMap;
    private Dialog fullMapDialog;
    private TextView routeState;
    private TextView totals,progress;
    private ProgressBar progressBar;
    private Button mainAction;
    private LinearLayout secondaryControls;
    private Button stopAction,skipAction;
    private Button queueTab,nearbyTab,settingsTab;
    private LinearLayout prepareBox;
    private TextView prepareSummary;
    private Button generateButton,autoAssignButton;
    private AlertDialog clearDialog;
    private LinearLayout content;
    private TextView settingsHint;
    private LinearLayout defenderSection;
    private Button defendersToggle;
    private TextView defenderSummary;
    private LinearLayout defenderBox;
    private boolean defendersExpanded;
    private Spinner modeSpinner;
    private TextView modeHelp;
    private Button groupButton;
    private Spinner capSpinner;
    private TextView capacityLabel;
    private LinearLayout optionsSection;
    private Button optionsToggle;
    private TextView optionsSummary;
    private LinearLayout optionsBox;
    private boolean optionsExpanded;
    private Spinner countSpinner,healingSpinner,searchRadius;
    private CheckBox includeEmptyToggle;

    /**
     * defenderAt is -1 when no picker is open, -2 while the group is being edited, and otherwise
     * the plan index being filled. page is the roster page of 60 tiles. listScrollY is the scroll
     * position saved when the picker opened. scrollGeneration cancels pending scroll restores.
     * rosterOrder is 0 for CP and 1 for Pokédex.
     */
    private int page,defenderAt=-1,listScrollY,scrollGeneration,rosterOrder,routePage;
    private boolean groupEditing;
    private LinearLayout roster,candidateList,rosterSort;
    /**
     * draggingQueue is true from a successful long-press drag start until ACTION_DRAG_ENDED. While
     * it is set, update() neither reorders nor re-renders, so a live drag is not undone.
     */
    private boolean rosterDescending=true,editingQueue,showUnavailable,showNearby,pickerFromMap,draggingQueue;
    /**
     * candidatesFingerprint holds either the string "waiting" or the last rendered candidate
     * summary. pickerAccount and pickerGymId are captured when the picker opens, and a selection
     * is refused if either no longer matches.
     */
    private String query="",candidatesFingerprint="",pickerAccount="",pickerGymId="";
    private boolean includeEmpty=true;
    /**
     * queueFingerprint is the value from the last render(). inventoryFingerprint detects roster
     * changes while the picker is open. lastCandidates limits nearby-list refreshes to one every
     * 5000 ms.
     */
    private long queueFingerprint,inventoryFingerprint,lastCandidates;

    /**
     * Passes null so that the other constructor installs the default return-to-map supplier.
     */
    PrivateGymPanel(Context context, TravelState state) { this(context,state,null); }

    PrivateGymPanel(Context context, TravelState state, Supplier<Runnable> returnToMap) {
        super(context);
        travel=state;
        // The supplier is resolved each time the main action is pressed. Its Runnable runs only if
        // RouteMenuPolicy accepts the resulting state change.
        this.returnToMap=returnToMap==null?()->OverlayService.routeReturn(this):returnToMap;
        PrivateGymRoute.init(context);
        // While a route is active, its own count wins. Otherwise the stored preference is clamped
        // into 1..30, so a stored 0 becomes 1 and a stored 45 becomes 30, which keeps
        // countSpinner.setSelection(quantity-1) in range.
        quantity=PrivateGymRoute.active()
                ? PrivateGymRoute.count()
                : Math.max(1,Math.min(30,FeedStore.prefs(context).getInt("private_gym_quantity",5)));

        addView(RouteDecor.header(context,"Gimnasios",ACCENT,0xFF23394A,15),
                new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

        LinearLayout routeCard=surface(this,0xFF17283C);
        routeState=label(routeCard,"Preparación",11,ACCENT);
        routeState.setTypeface(null,Typeface.BOLD);
        totals=label(routeCard,"",20,0xFFEDF5FC); totals.setTypeface(null,Typeface.BOLD);
        progress=label(routeCard,"",13,0xFFAAC0D0); progress.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        progressBar=new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressTintList(ColorStateList.valueOf(0xFF5FE0B7));
        routeCard.addView(progressBar,new LinearLayout.LayoutParams(-1,dp(5)));
        mainAction=actionIn(routeCard,"Iniciar recorrido",()->{
            // This is captured before any state change so that RouteMenuPolicy can compare the
            // state before the action with the state after it.
            boolean wasPlanning=!PrivateGymRoute.active() || PrivateGymRoute.paused();
            // The supplier is evaluated before start, resume or pause runs, so the Runnable it
            // returns is built from the pre-action state.
            Runnable afterMenu=this.returnToMap.get();
            String error;
            // The main action has three cases: start when idle, resume when paused, and pause when
            // running. Pause never reports an error.
            if (!PrivateGymRoute.active()) error=PrivateGymRoute.start(context,quantity);
            else if (PrivateGymRoute.paused()) error=PrivateGymRoute.resume();
            else { PrivateGymRoute.pause("Ruta en pausa"); error=null; }
            // On success the queue page is forced and reorder mode is left, so the running route
            // shows its queue.
            if (error!=null) notice(error); else { routePage=QUEUE; showNearby=false; editingQueue=false; render(); }
            update();
            // afterMenu runs only when the policy accepts the combination of previous planning
            // flag, error and new active or paused state; a failed start keeps the panel open.
            if (RouteMenuPolicy.accepted(wasPlanning,error,PrivateGymRoute.active(),PrivateGymRoute.paused()))
                afterMenu.run();
        });
        mainAction.setBackground(RouteDecor.pill(context,ACCENT)); mainAction.setTextColor(0xFF0D1B2A); mainAction.setTypeface(null,Typeface.BOLD);
        secondaryControls=new LinearLayout(context); routeCard.addView(secondaryControls);
        // Stopping changes which queue controls are available, so the content is rebuilt before
        // update() refreshes the card.
        stopAction=control(secondaryControls,"Detener",45,0xFFFF9BA8,()->{ PrivateGymRoute.stop(context); render(); update(); });
        // Skipping only moves route progress; the clock's fingerprint check rebuilds the queue if
        // the plan's results change.
        skipAction=control(secondaryControls,"Omitir gimnasio",42,0xFFFFC37D,()->{ PrivateGymRoute.skip(); update(); });
        LinearLayout routeTools=new LinearLayout(context); routeCard.addView(routeTools);
        control(routeTools,"Ver mapa completo",0,ACCENT,this::openFullMap);

        LinearLayout switcher=new LinearLayout(context); addView(switcher);
        queueTab=control(switcher,"Recorrido",-1,ACCENT,()->selectRoutePage(QUEUE));
        nearbyTab=control(switcher,"Cercanos",-1,ACCENT,()->selectRoutePage(NEARBY));
        settingsTab=control(switcher,"Ajustes",-1,ACCENT,()->selectRoutePage(SETTINGS));

        // prepareBox is shown only on the QUEUE page, through pageVisibility().
        LinearLayout launchpad=prepareBox=surface(this,0xFF142436);
        label(launchpad,"Preparar la cola",16,0xFFEDF5FC).setTypeface(null,Typeface.BOLD);
        prepareSummary=label(launchpad,"",12,0xFFAAC0D0);
        generateButton=actionIn(launchpad,"Preparar ruta cercana",this::previewAutomatic);
        autoAssignButton=actionIn(launchpad,"Autoasignar defensores",this::autoAssign);
        autoAssignButton.setCompoundDrawables(new PanelIcon(29,dp(20),0xFFB7A8FF),null,null,null);
        autoAssignButton.setCompoundDrawablePadding(dp(9));
        autoAssignButton.setTextColor(0xFFB7A8FF);
        label(launchpad,"Completa los gimnasios sin defensor y conserva los que ya elegiste.",12,0xFFAAC0D0);
        // Opens the settings page and expands the defender section in one step.
        control(newRow(launchpad),"Defensores y límites",4,ACCENT,()->expandDefenders(true));

        // content hosts the per-page views. render() rebuilds it, and chooseDefender replaces it
        // with the picker.
        content=new LinearLayout(context); content.setOrientation(VERTICAL); addView(content);

        settingsHint=text("Los ajustes se guardan al cambiarlos.",12,0xFFAAC0D0);
        defendersToggle=actionIn(defenderSection=surface(this,0xFF17283C),"Defensores",()->expandDefenders(!defendersExpanded));
        defenderSummary=label(defenderSection,"",12,0xFFB7A8FF);
        defenderBox=new LinearLayout(context); defenderBox.setOrientation(VERTICAL); defenderSection.addView(defenderBox);
        // Both collapsible sections start expanded; the toggle text shows the matching ▴ arrow.
        defenderBox.setVisibility(VISIBLE);
        defendersExpanded=true; defendersToggle.setText(UiStrings.t("Defensores")+"  ▴");
        label(defenderBox,"Selección de defensores",14,0xFFEDF5FC).setTypeface(null,Typeface.BOLD);
        modeSpinner=new Spinner(context); modeSpinner.setPopupBackgroundDrawable(MiniWindowPanel.surface(context,0xFF213549,12));
        modeSpinner.setContentDescription(UiStrings.t("Selección de defensores"));
        modeSpinner.setAdapter(choices(java.util.Arrays.asList(UiStrings.t("Manual"),UiStrings.t("PC más altos"),UiStrings.t("Mi grupo de defensores"))));
        // Mode positions are 0 for manual, 1 for highest CP and 2 for the saved group, the same
        // order update() uses for its labels.
        modeSpinner.setSelection(PrivateGymRoute.defenderMode());
        defenderBox.addView(modeSpinner,new LinearLayout.LayoutParams(-1,dp(52)));
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent,View view,int position,long id){
                // A Spinner also reports its initial selection, so the configuration is written
                // only when the position differs from the stored mode. update() then runs either
                // way.
                if(position!=PrivateGymRoute.defenderMode()) PrivateGymRoute.configure(position,PrivateGymRoute.defenderCap());
                update();
            }
            public void onNothingSelected(AdapterView<?> parent){}
        });
        modeHelp=label(defenderBox,"",12,0xFFAAC0D0);
        // -2 is the sentinel that makes chooseDefender open group editing instead of one gym's
        // picker.
        groupButton=actionIn(defenderBox,"Editar mi grupo de defensores",()->chooseDefender(-2));
        label(defenderBox,"Tope de defensores desplegados",12,0xFFAAC0D0);
        capSpinner=new Spinner(context); capSpinner.setContentDescription(UiStrings.t("Tope de defensores desplegados")); capSpinner.setPopupBackgroundDrawable(MiniWindowPanel.surface(context,0xFF213549,12));
        List<String> caps=new ArrayList<>(); for(int i=1;i<=20;i++) caps.add(String.valueOf(i));
        // Cap values 1..20 sit at positions 0..19, so the stored cap maps to position cap-1.
        capSpinner.setAdapter(choices(caps)); capSpinner.setSelection(PrivateGymRoute.defenderCap()-1);
        defenderBox.addView(capSpinner,new LinearLayout.LayoutParams(-1,dp(48)));
        capacityLabel=label(defenderBox,"Leyendo defensores desplegados…",13,0xFF5FE0B7);
        capSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent,View view,int position,long id){
                // Converts the zero-based position back to a cap, so position 0 means a cap of 1.
                int cap=position+1;
                if(cap!=PrivateGymRoute.defenderCap()) PrivateGymRoute.configure(PrivateGymRoute.defenderMode(),cap);
                update();
            }
            public void onNothingSelected(AdapterView<?> parent){}
        });
        label(defenderBox,"Se descuentan los que ya están en gimnasios. Solo se eligen Pokémon sanos y permitidos por el juego.",12,0xFFAAC0D0);
        label(defenderBox,"Autogiro y Autocaptura extrema durante la caminata. Los defensores elegidos quedan reservados.",12,0xFFAAC0D0);

        LinearLayout optionsCard=optionsSection=surface(this,0xFF111F30);
        optionsToggle=actionIn(optionsCard,"Opciones del recorrido",()->expandOptions(!optionsExpanded));
        optionsToggle.setCompoundDrawables(new PanelIcon(4,dp(19),0xFF5FE0B7),null,null,null);
        optionsToggle.setCompoundDrawablePadding(dp(9));
        optionsSummary=label(optionsCard,"",12,0xFFAAC0D0);
        optionsBox=new LinearLayout(context); optionsBox.setOrientation(VERTICAL); optionsCard.addView(optionsBox);
        optionsBox.setVisibility(VISIBLE);
        optionsExpanded=true; optionsToggle.setText(UiStrings.t("Límites del recorrido")+"  ▴");
        LinearLayout optionRow=new LinearLayout(context); optionsBox.addView(optionRow);

        LinearLayout countColumn=column(optionRow);
        LinearLayout healingColumn=column(optionRow);
        label(countColumn,"Gimnasios a visitar",12,0xFFAAC0D0);
        countSpinner=new Spinner(context);
        List<String> counts=new ArrayList<>();
        for(int index=1;index<=30;index++) counts.add(String.valueOf(index));
        countSpinner.setPopupBackgroundDrawable(MiniWindowPanel.surface(context,0xFF213549,12));
        countSpinner.setAdapter(choices(counts)); countSpinner.setSelection(quantity-1);
        countColumn.addView(countSpinner,new LinearLayout.LayoutParams(-1,dp(48)));
        countSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changes are ignored while the route is not editable; update() also disables this
                // spinner in that state.
                if (!PrivateGymRoute.editable()) return;
                int next = position + 1;
                // The equality check absorbs the spinner's initial callback and repeated
                // selections, so the preference is written only on a real change.
                if (quantity == next) return;
                quantity = next;
                FeedStore.prefs(context).edit().putInt("private_gym_quantity", quantity).apply();
                update();
                // The map is refreshed only while its dialog is open.
                if (fullMap != null) updateMap();
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        label(healingColumn,"Objetos de curación",12,0xFFAAC0D0);
        healingSpinner=new Spinner(context); List<String> budgets=new ArrayList<>();
        // TreeSet sorts and removes duplicates, so adding the current budget always makes it a
        // choice. A budget of 75 gives 10, 30, 50, 75, 100; a budget of 30 leaves the list at four
        // options.
        TreeSet<Integer> budgetOptions=new TreeSet<>(java.util.Arrays.asList(10,30,50,100));
        budgetOptions.add(PrivateGymRoute.healBudget());
        for(int option:budgetOptions) budgets.add(Integer.toString(option));
        healingSpinner.setPopupBackgroundDrawable(MiniWindowPanel.surface(context,0xFF213549,12));
        healingSpinner.setAdapter(choices(budgets));
        // indexOf always finds the current budget because it was added to the set above.
        healingSpinner.setSelection(budgets.indexOf(String.valueOf(PrivateGymRoute.healBudget())));
        healingColumn.addView(healingSpinner,new LinearLayout.LayoutParams(-1,dp(48)));
        label(optionsBox,"El límite de curación se aplica a todo el recorrido.",12,0xFFAAC0D0);
        healingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The label is parsed back to a number, so labels must stay plain integers. A call
                // outside editable mode changes nothing but still refreshes.
                if (PrivateGymRoute.editable() && Integer.parseInt(budgets.get(position)) != PrivateGymRoute.healBudget())
                    PrivateGymRoute.healBudget(Integer.parseInt(budgets.get(position)));
                update();
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        label(optionsBox,"Radio de búsqueda",12,0xFFAAC0D0);
        searchRadius=new Spinner(context);
        String[] radiusLabels={"500 m","1 km","2 km","5 km"};
        // Kept parallel to radiusLabels, so position i of the spinner means radiusMetres[i].
        int[] radiusMetres={500,1000,2000,5000};
        searchRadius.setContentDescription(UiStrings.t("Radio de búsqueda")); searchRadius.setPopupBackgroundDrawable(MiniWindowPanel.surface(context,0xFF213549,12));
        searchRadius.setAdapter(choices(java.util.Arrays.asList(radiusLabels)));
        // Position 1 (1 km) matches the starting radius of 1000.
        searchRadius.setSelection(1); optionsBox.addView(searchRadius,new LinearLayout.LayoutParams(-1,dp(50)));
        searchRadius.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent,View view,int position,long id){
                if(!PrivateGymRoute.editable()) return;
                radius=radiusMetres[position]; update();
                // candidateList is non-null only while the nearby page is rendered.
                if(candidateList!=null) renderCandidates(candidateList);
                if(fullMap!=null) updateMap();
            }
            public void onNothingSelected(AdapterView<?> parent){}
        });
        includeEmptyToggle=new CheckBox(context); includeEmptyToggle.setText(UiStrings.t("Incluir gimnasios vacíos")); includeEmptyToggle.setTextColor(0xFFEDF5FC);
        includeEmptyToggle.setButtonTintList(ColorStateList.valueOf(0xFF5FE0B7));
        includeEmptyToggle.setChecked(includeEmpty); optionsBox.addView(includeEmptyToggle);
        includeEmptyToggle.setOnCheckedChangeListener((button,checked)->{
            // When editing is locked, the box is reverted to includeEmpty. The setChecked call
            // re-enters this listener with checked equal to includeEmpty, and the inner comparison
            // stops that from looping.
            if(!PrivateGymRoute.editable()){ if(checked!=includeEmpty) button.setChecked(includeEmpty); return; }
            includeEmpty=checked; update(); if(candidateList!=null) renderCandidates(candidateList);
            if(fullMap!=null) updateMap();
        });
        // The first render() builds the queue page, and update() then fills every label and
        // enabled state.
        render(); update();
    }

    /**
     * Posted so that it runs after layout, when the section has a height. It does nothing while a
     * picker is open or when the section is not shown.
     */
    private void revealSection(View section) {
        section.post(() -> {
            if (groupEditing || defenderAt >= 0 || !section.isShown()) return;
            int top = 0;
            // The rectangle is capped at 170 dp, so a tall section scrolls to show its top part
            // rather than its whole height.
            int height = Math.min(section.getHeight(), dp(170));
            section.requestRectangleOnScreen(new Rect(0, top, section.getWidth(), top + height), false);
        });
    }

    private void expandDefenders(boolean expanded) {
        // The page switch comes first so that the section is visible by the time the posted
        // isShown() check runs.
        if (routePage != SETTINGS) selectRoutePage(SETTINGS);
        defendersExpanded = expanded;
        defenderBox.setVisibility(expanded ? VISIBLE : GONE);
        defendersToggle.setText(UiStrings.t(expanded ? "Ocultar defensores" : "Defensores")
                + (expanded ? "  ▴" : "  ▾"));
        if (expanded) revealSection(defenderSection);
    }

    private void expandOptions(boolean expanded) {
        // Same order as in expandDefenders: the settings page is shown first, then the box is
        // expanded and revealed.
        if (routePage != SETTINGS) selectRoutePage(SETTINGS);
        optionsExpanded = expanded;
        optionsBox.setVisibility(expanded ? VISIBLE : GONE);
        optionsToggle.setText(UiStrings.t(expanded ? "Ocultar opciones" : "Opciones del recorrido")
                + (expanded ? "  ▴" : "  ▾"));
        if (expanded) revealSection(optionsSection);
    }

    private LinearLayout newRow(LinearLayout parent) {
        // A horizontal row that fills the parent's width, used for controls that should share one
        // line.
        LinearLayout row = new LinearLayout(c);
        parent.addView(row, new LayoutParams(-1, -2));
        return row;
    }

    private void selectRoutePage(int destination) {
        // Tab switches are ignored while a picker is open, since the picker owns the content area
        // and the saved scroll.
        if (groupEditing || defenderAt >= 0) return;
        ScrollView scroll = scrollHost();
        // The offset is saved under the page being left, before routePage changes.
        if (scroll != null) tabScroll[routePage] = scroll.getScrollY();
        routePage = destination;
        showNearby = destination == NEARBY;
        editingQueue = false;
        render();
        update();
        // render() already queued a restore of the current offset; this call bumps
        // scrollGeneration again, so only the destination's saved offset is applied.
        restoreScroll(tabScroll[destination]);
    }

    private void pageVisibility() {
        // The queue page shows the prepare box and content, the nearby page shows only content,
        // and the settings page hides content and shows the hint and both sections.
        prepareBox.setVisibility(routePage == QUEUE ? VISIBLE : GONE);
        content.setVisibility(routePage == SETTINGS ? GONE : VISIBLE);
        settingsHint.setVisibility(routePage == SETTINGS ? VISIBLE : GONE);
        defenderSection.setVisibility(routePage == SETTINGS ? VISIBLE : GONE);
        optionsSection.setVisibility(routePage == SETTINGS ? VISIBLE : GONE);
    }

    private void setText(TextView view, String value) {
        // Unchanged text is left alone, so the frequent update() calls don't re-set identical
        // strings on every tick.
        if (!value.contentEquals(view.getText())) view.setText(value);
    }

    private LinearLayout surface(LinearLayout parent, int color) {
        LinearLayout card = new LinearLayout(c);
        // Builds a vertical rounded card with a margin and adds it to the parent; every callsite
        // uses the returned card as a new container.
        card.setOrientation(VERTICAL); card.setPadding(dp(14), dp(9), dp(14), dp(12));
        card.setBackground(MiniWindowPanel.surface(c, color, 19));
        LayoutParams params = new LayoutParams(-1, -2); params.setMargins(0, dp(6), 0, dp(8));
        parent.addView(card, params); return card;
    }

    private LinearLayout column(LinearLayout parent) {
        LinearLayout column = new LinearLayout(c); column.setOrientation(VERTICAL);
        // Zero width with weight 1 makes the columns in a row share its width equally.
        LayoutParams params = new LayoutParams(0, -2, 1); params.setMargins(dp(3), 0, dp(3), 0);
        parent.addView(column, params); return column;
    }

    private Button control(LinearLayout parent, String text, int icon, int color, Runnable action) {
        Button button = new Button(c); button.setAllCaps(false);
        button.setText(UiStrings.t(text)); button.setTextSize(13); button.setMaxLines(2);
        button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(dp(10), dp(7), dp(10), dp(7));
        button.setMinimumHeight(dp(50));
        button.setTextColor(color); button.setBackgroundTintList(null);
        button.setBackground(MiniWindowPanel.surface(c, 0xFF203549, 13));
        // A negative icon means no drawable; the tabs pass -1.
        if (icon >= 0) {
            button.setCompoundDrawables(new PanelIcon(icon, dp(18), color), null, null, null);
            button.setCompoundDrawablePadding(dp(6));
        }
        button.setOnClickListener(view -> action.run());
        // Every control in a row gets weight 1, so two or three buttons split the row evenly.
        LayoutParams params = new LayoutParams(0, -2, 1); params.setMargins(dp(3), dp(6), dp(3), dp(6));
        parent.addView(button, params); return button;
    }

    private void selectedButton(Button button, boolean selected, int color) {
        // The tag marks that the button has been styled once; after that, restyling happens only
        // when the selected state actually flips.
        if (button.getTag() != null && button.isSelected() == selected) return;
        button.setTag(Boolean.TRUE);
        button.setSelected(selected);
        button.setBackground(MiniWindowPanel.surface(c, selected ? 0xFF29465A : 0xFF162738, 13));
        button.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        button.setTextColor(selected ? color : 0xFFAAC0D0);
    }

    private void enabled(View button, boolean enabled) {
        // Disabled views are dimmed to 42 % opacity. Unchanged states are skipped so that repeated
        // update() calls do no work.
        if (button.isEnabled() == enabled) return;
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : .42f);
    }

    private ArrayAdapter<String> choices(List<String> values) {
        // The same styling runs for the closed spinner face (popup false) and for each dropdown
        // row (popup true), with a different background for each.
        return new ArrayAdapter<String>(c, android.R.layout.simple_spinner_dropdown_item, values) {
            private View style(View view, boolean popup) {
                TextView text = (TextView) view;
                text.setTextColor(0xFFEDF5FC); text.setTextSize(14);
                text.setPadding(dp(14), dp(12), dp(14), dp(12));
                text.setBackground(MiniWindowPanel.surface(c, popup ? 0xFF213549 : 0xFF162A3C, 12));
                return text;
            }
            @Override public View getView(int position, View convert, android.view.ViewGroup parent) {
                return style(super.getView(position, convert, parent), false);
            }
            @Override public View getDropDownView(int position, View convert, android.view.ViewGroup parent) {
                return style(super.getDropDownView(position, convert, parent), true);
            }
        };
    }

    private void button(LinearLayout parent,String text,Runnable click){
        // A fixed 48 dp high, weight-1 button used for the map dialog's top bar and the roster's
        // paging row.
        Button button=new Button(c); button.setAllCaps(false); button.setText(UiStrings.t(text)); button.setTextSize(12);
        button.setTextColor(0xFFEDF5FC); button.setBackground(MiniWindowPanel.surface(c,0xFF213549,12));
        button.setOnClickListener(v->click.run());
        LayoutParams params=new LayoutParams(0,dp(48),1); params.setMargins(dp(3),dp(6),dp(3),dp(6));
        parent.addView(button,params);
    }

    private void notice(String text){ Toast.makeText(c,UiStrings.t(text),Toast.LENGTH_LONG).show(); }

    private void update(){
        // Guards against calls made before the constructor has built content and the options views
        // that this method touches.
        if(content==null||includeEmptyToggle==null) return;
        // The editable flag drives every settings control below, so all of them lock and unlock
        // together.
        boolean editable=PrivateGymRoute.editable();
        modeSpinner.setEnabled(editable); capSpinner.setEnabled(editable);
        enabled(generateButton,editable); enabled(groupButton,editable);
        groupButton.setVisibility(PrivateGymRoute.defenderMode()==GymAutoPlan.GROUP?VISIBLE:GONE);
        // -1 marks stale inventory and selects the reading message instead of counts.
        int deployed=PrivateGymData.inventoryFresh(SystemClock.elapsedRealtime())?PrivateGymData.deployed:-1;
        setText(capacityLabel,deployed<0?UiStrings.t("Leyendo defensores desplegados…"):String.format(
                        Locale.getDefault(),UiStrings.t("%d desplegados · %d disponibles"),deployed,
                        GymAutoPlan.slots(PrivateGymRoute.defenderCap(),deployed)));
        String mode=UiStrings.t(PrivateGymRoute.defenderMode()==GymAutoPlan.MANUAL?"Manual":
                PrivateGymRoute.defenderMode()==GymAutoPlan.HIGH_CP?"PC más altos":"Mi grupo de defensores");
        // capacityLabel must be set first, since the summary copies its current text.
        setText(defenderSummary,mode+" · "+capacityLabel.getText());
        setText(modeHelp,UiStrings.t(PrivateGymRoute.defenderMode()==GymAutoPlan.MANUAL
                ?"Elige el Pokémon de cada gimnasio tocando su tarjeta."
                :PrivateGymRoute.defenderMode()==GymAutoPlan.HIGH_CP?"Preparar ruta cercana y Autoasignar usan los Pokémon aptos con más PC."
                :"Preparar ruta cercana y Autoasignar solo usan tu grupo guardado."));

        java.util.List<PrivateGymRoute.Target> plan=PrivateGymRoute.plan(c);
        boolean active=PrivateGymRoute.active(), paused=PrivateGymRoute.paused();
        // Only the first min(plan size, limit) gyms count. The limit is the route's count while
        // active, otherwise quantity. With 8 queued and quantity 5, visible is 5 and assigned
        // counts defenders among those five only.
        int visible=Math.min(plan.size(),active?PrivateGymRoute.count():quantity), assigned=0;
        enabled(autoAssignButton,editable && !plan.isEmpty());
        for(int i=0;i<visible;i++) if(!plan.get(i).pokemon.isEmpty()) assigned++;
        setText(totals,active
                ? String.format(Locale.getDefault(),UiStrings.t("Gimnasio %d de %d"),PrivateGymRoute.progress(),visible)
                : String.format(Locale.getDefault(),UiStrings.t("Gimnasios: %d · Defensores: %d"),visible,assigned));
        String status=PrivateGymRoute.status();
        // While planning, the line gives the next step; while active, it shows the route's own
        // status text.
        setText(progress,!active?UiStrings.t(plan.isEmpty()
                ?"Añade gimnasios, elige defensores y comienza."
                :assigned<visible?"Elige un defensor para cada gimnasio del recorrido."
                :"Todo listo para iniciar el recorrido."):status);
        setText(routeState,UiStrings.t(active?(paused?"En pausa":
                PrivateGymRoute.unresolved()?"Esperando":"En curso"):"Preparación"));
        progressBar.setMax(Math.max(1,visible));
        // While active, the bar shows finished gyms, progress-1 floored at 0: at gym 3 of 5 it
        // reads 2 of 5. While planning, it shows assigned defenders, for example 3 of 5.
        progressBar.setProgress(active?Math.max(0,PrivateGymRoute.progress()-1):assigned);
        progressBar.setVisibility(plan.isEmpty()?GONE:VISIBLE);
        setText(mainAction,UiStrings.t(active?(paused?"Reanudar":"Pausar"):"Iniciar recorrido"));
        mainAction.setCompoundDrawables(new PanelIcon(active&&!paused?3:44,dp(18),0xFF0A1421),null,null,null);
        // Starting needs at least one visible gym and a defender on every visible gym. While
        // active the button stays enabled for pause and resume.
        enabled(mainAction,active||(visible>0&&assigned==visible));
        secondaryControls.setVisibility(active?VISIBLE:GONE); stopAction.setVisibility(active?VISIBLE:GONE); skipAction.setVisibility(active?VISIBLE:GONE);
        // Skipping is allowed only while running, not paused, and with no unresolved placement.
        enabled(skipAction,active&&!paused&&!PrivateGymRoute.unresolved());
        countSpinner.setEnabled(editable); healingSpinner.setEnabled(editable);
        searchRadius.setEnabled(editable); includeEmptyToggle.setEnabled(editable);
        setText(optionsSummary,String.format(Locale.getDefault(),
                UiStrings.t("Hasta %d gimnasios · %d objetos de curación"),quantity,PrivateGymRoute.healBudget()));
        setText(prepareSummary,String.format(Locale.getDefault(),
                        UiStrings.t("Hasta %d gimnasios · radio %s · %s"),quantity,
                        radius<1000?radius+" m":(radius/1000)+" km",mode)
                +"\n"+UiStrings.t("Primero revisa la cola; después inicia el recorrido."));
        selectedButton(queueTab,routePage==QUEUE,ACCENT);
        selectedButton(nearbyTab,routePage==NEARBY,ACCENT);
        selectedButton(settingsTab,routePage==SETTINGS,ACCENT);
        setText(settingsHint,UiStrings.t(editable
                ?"Los ajustes se guardan al cambiarlos."
                :"Detén el recorrido y espera la confirmación del defensor para editar."));
        // Page visibility is not reapplied while a picker is open, because listChrome(false) hid
        // the chrome on purpose.
        if(!groupEditing&&defenderAt<0) pageVisibility();
        // The nearby tab is locked during a route; render() also ignores showNearby while active.
        enabled(nearbyTab,!active);
        // prioritize is skipped while a picker is open or a drag is live, so the defenderAt index
        // and the on-screen drag order keep pointing at the same gyms.
        if(!groupEditing&&defenderAt<0&&!draggingQueue) PrivateGymRoute.prioritize();
        // The open map is refreshed at most every 2500 ms from this clock path; direct edits call
        // updateMap() themselves.
        if(!groupEditing&&defenderAt<0&&fullMap!=null&&SystemClock.elapsedRealtime()-lastMap>2500){
            lastMap=SystemClock.elapsedRealtime(); updateMap();
        }
        // The settings page has no queue views, so it is never rebuilt here. Returning after
        // render() leaves the candidate and roster checks for the next tick.
        if(!groupEditing&&defenderAt<0&&routePage!=SETTINGS&&!draggingQueue&&
                queueFingerprint!=queueFingerprint()){ render(); return; }
        // The candidate list is re-read at most every 5 s, and renderCandidates still skips the
        // rebuild when its own fingerprint is unchanged.
        if(!groupEditing&&defenderAt<0&&routePage==NEARBY&&candidateList!=null&&!active
                &&SystemClock.elapsedRealtime()-lastCandidates>5000){
            lastCandidates=SystemClock.elapsedRealtime(); renderCandidates(candidateList);
        }
        // Con el selector abierto, se vuelve a dibujar solo si cambia el inventario.
        if((groupEditing||defenderAt>=0)&&roster!=null){
            // Re-read once per tick only to detect roster changes while a picker is open.
            List<PrivateGymData.Pokemon> pokemon=PrivateGymData.snapshot(SystemClock.elapsedRealtime());
            // The hash starts from the count and folds in each id times 31. Two items with hashes
            // h1 and h2 give (2*31+h1)*31+h2, so added, removed or reordered items change it.
            long fingerprint=pokemon.size(); for(PrivateGymData.Pokemon item:pokemon)
                fingerprint=fingerprint*31+item.id.hashCode();
            if(fingerprint!=inventoryFingerprint){ inventoryFingerprint=fingerprint; renderRoster(); }
        }
    }

    private TextView label(LinearLayout parent,String text,int size,int color){
        // Labels are translated through UiStrings.t, added to the parent, and returned so callers
        // can bold them.
        TextView view=new TextView(c); view.setText(UiStrings.t(text)); view.setTextSize(size); view.setTextColor(color);
        view.setPadding(0,dp(8),0,dp(5)); parent.addView(view); return view;
    }

    private Button actionIn(LinearLayout parent,String label,Runnable action){
        Button button=new Button(c); button.setAllCaps(false); button.setText(UiStrings.t(label)); button.setTextColor(0xFFEDF5FC);
        button.setTextSize(14); button.setBackgroundTintList(null); button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48));
        button.setPadding(dp(12),dp(10),dp(12),dp(10));
        button.setBackground(MiniWindowPanel.surface(c,0xFF213549,12));
        button.setOnClickListener(v->action.run());
        // Full-width button with a 48 dp minimum height, stacked under the previous view with a 6
        // dp gap.
        LayoutParams params=new LayoutParams(-1,-2); params.topMargin=dp(6); parent.addView(button,params);
        return button;
    }

    private void defenderColor(Button button, boolean selected) {
        // The fill has two gradient palettes: the selected one when the gym already has a
        // defender, the other when one is still needed.
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                selected ? new int[]{0xFFB7A8FF, 0xFF929CEF} : new int[]{0xFF61E2BA, 0xFF47C9CE});
        fill.setCornerRadius(dp(12)); button.setBackgroundTintList(null);
        // The ripple uses the gradient as its content, so the button keeps its touch feedback
        // after the background is replaced.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x220A1421), fill, null));
        button.setTextColor(0xFF0A1421); button.setTypeface(null, Typeface.BOLD);
    }

    private ScrollView scrollHost() {
        // Walks up the view parents and returns the nearest ScrollView, or null when the panel is
        // not inside one or is detached.
        for (android.view.ViewParent parent = getParent(); parent != null; parent = parent.getParent())
            if (parent instanceof ScrollView) return (ScrollView) parent;
        return null;
    }

    private void restoreScroll(int value) {
        // Each request takes a new generation number, and only the newest one applies. Opening a
        // picker or detaching also bumps the counter, which drops any pending restore.
        int request = ++scrollGeneration;
        ScrollView scroll = scrollHost(); if (scroll == null) return;
        PanelViewport.afterLayout(this, () -> {
            // The restore is also dropped if a picker opened meanwhile or if the panel now sits in
            // a different ScrollView.
            if (request != scrollGeneration || groupEditing || defenderAt >= 0 ||
                    scroll != scrollHost()) return;
            scroll.scrollTo(0, value);
        });
    }

    // Resumen de la cola para detectar cambios que exigen volver a dibujarla.
    private long queueFingerprint() {
        // The seed mixes quantity and the active flag, so changing the limit or starting the route
        // forces a rebuild; both decide the "Fuera del límite elegido" notes and the current-gym
        // highlight.
        long value = quantity * 31L + (PrivateGymRoute.active() ? 1 : 0);
        for (PrivateGymRoute.Target target : PrivateGymRoute.plan(c)) {
            value = value * 31 + target.id.hashCode();
            value = value * 31 + target.name.hashCode();
            value = value * 31 + target.pokemonName.hashCode();
            value = value * 31 + target.result.hashCode();
            // Team is added as a number, so a gym changing team also triggers a rebuild.
            value = value * 31 + target.team;
        }
        return value;
    }

    /**
     * Rebuilds the content area for the current page and closes any open picker by resetting
     * defenderAt, groupEditing and roster and restoring the chrome.
     */
    private void render(){
        ScrollView scroll=scrollHost();
        // When returning from a picker, the list scroll saved at picker open is restored;
        // otherwise the current offset is kept through the rebuild.
        int restoreY=groupEditing||defenderAt>=0?listScrollY:(scroll==null?0:scroll.getScrollY());
        // Reordering before taking the fingerprint makes the stored value match what is drawn, so
        // the next tick does not rebuild again at once.
        PrivateGymRoute.prioritize();
        queueFingerprint = queueFingerprint();
        defenderAt=-1; groupEditing=false; roster=null; listChrome(true);
        content.removeAllViews(); candidateList=null;
        List<PrivateGymRoute.Target> plan=PrivateGymRoute.plan(c);
        // Queued even on the settings page, which returns right after, so its offset survives the
        // rebuild.
        restoreScroll(restoreY);
        if(routePage==SETTINGS) return;
        // Nearby is drawn only while no route is active; an active route always falls through to
        // the queue.
        if(showNearby&&!PrivateGymRoute.active()){ renderNearby(); return; }

        LinearLayout queueTools=new LinearLayout(c); content.addView(queueTools);
        enabled(control(queueTools,editingQueue?"Listo":"Ordenar",42,0xFF5FE0B7,()->{
            // Toggles reorder mode, in which cards get a remove action and can be dragged; the
            // button is disabled for an empty or locked queue.
            editingQueue=!editingQueue; render(); }),
                !plan.isEmpty()&&PrivateGymRoute.editable());
        enabled(control(queueTools,"Vaciar cola",38,0xFFFF9BA8,this::confirmClear),
                !plan.isEmpty()&&PrivateGymRoute.editable());
        label(content,editingQueue
                ?"Mantén pulsada una ficha para moverla. Los huevos próximos a eclosionar conservan su prioridad."
                :"Los huevos próximos a eclosionar van primero. El resto conserva tu orden.",
                12,0xFFAAC0D0);
        LinearLayout queue=new LinearLayout(c); queue.setOrientation(VERTICAL); content.addView(queue);
        if(plan.isEmpty()){
            LinearLayout empty=surface(queue,0xFF142436);
            label(empty,"Tu cola está vacía",19,0xFFEDF5FC).setTypeface(null,Typeface.BOLD);
            label(empty,"Elige gimnasios en Cercanos o abre el mapa completo para preparar tu recorrido.",14,0xFFAAC0D0);
            actionIn(empty,"Explorar gimnasios cercanos",()->selectRoutePage(NEARBY));
            return;
        }
        List<PrivateGymData.Pokemon> inventory=PrivateGymData.snapshot(SystemClock.elapsedRealtime());
        Location origin=travel.current();
        for(int index=0;index<plan.size();index++){
            PrivateGymRoute.Target target=plan.get(index); boolean complete=!target.pokemon.isEmpty();
            // progress() is 1-based, so the card at index progress-1 is the gym currently being
            // visited.
            boolean current=PrivateGymRoute.active()&&index==PrivateGymRoute.progress()-1;
            MiniWindowPanel.Entry entry=new MiniWindowPanel.Entry(c,(index+1)+" · "+target.name,15,gymColor(target.team));
            // The tag carries the gym id, which the drop handler reads back to build the new
            // order.
            entry.setTag(target.id);
            if(current) entry.setBackground(MiniWindowPanel.surface(c,0xFF23433F,17));
            if(current) label(entry,"Gimnasio actual",12,0xFF5FE0B7).setTypeface(null,Typeface.BOLD);
            String detail=target.team==0?UiStrings.t("Vacío"):teamLabel(target.team);
            // Distance is rounded to whole metres and shown only when the current location is
            // known.
            if(origin!=null) detail+=" · "+String.format(Locale.getDefault(),"%.0f m",TravelMath.metres(
                    origin.getLatitude(),origin.getLongitude(),target.lat,target.lon));
            entry.detail(detail);
            // Cards past the chosen limit are flagged while planning: with quantity 5 and 7
            // queued, cards 6 and 7 get the note.
            if(index>=quantity&&!PrivateGymRoute.active()) entry.detail(UiStrings.t("Fuera del límite elegido"));
            // Any result other than Long.MAX_VALUE is treated as an upcoming egg and shows its
            // raidStart time.
            long eggStart=GymRoutePolicy.eggPriority(target.raidStart,target.raidEnd,false,System.currentTimeMillis());
            if(eggStart!=Long.MAX_VALUE) entry.detail(String.format(Locale.getDefault(),UiStrings.t("Huevo · eclosiona a las %s"),
                    java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(new java.util.Date(target.raidStart))));
            LinearLayout row=new LinearLayout(c); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0,dp(10),0,dp(4));
            entry.addView(row);
            ImageView sprite=new ImageView(c); sprite.setScaleType(ImageView.ScaleType.FIT_CENTER);
            sprite.setImageDrawable(new PanelIcon(29,dp(28),complete?0xFFB7A8FF:0xFFFFC37D));
            row.addView(sprite,new LinearLayout.LayoutParams(dp(46),dp(46)));
            // The species sprite replaces the placeholder icon only if the assigned id is found in
            // the current inventory snapshot.
            for(PrivateGymData.Pokemon pokemon:inventory) if(pokemon.id.equals(target.pokemon)){
                PokemonIcons.load(sprite,pokemon.species); break;
            }
            LinearLayout defenderText=new LinearLayout(c); defenderText.setOrientation(VERTICAL);
            LayoutParams defenderParams=new LayoutParams(0,-2,1); defenderParams.leftMargin=dp(9);
            row.addView(defenderText,defenderParams);
            label(defenderText,complete?"Defensor asignado":"Falta elegir defensor",11,complete?0xFFB7A8FF:0xFFFFC37D);
            label(defenderText,complete?target.pokemonName:"Toca Elegir defensor para continuar",14,0xFFEDF5FC)
                    .setTypeface(null,complete?Typeface.BOLD:Typeface.NORMAL);
            if(!target.result.isEmpty()) entry.detail(target.result);
            final int choiceIndex=index;
            // The plan can change between render and tap, because the clock may reorder it, so the
            // gym id at the captured index is checked again before the picker opens.
            Runnable choose=()->{
                if(!PrivateGymRoute.editable()){ notice("Detén la ruta para editar la lista"); return; }
                List<PrivateGymRoute.Target> currentPlan=PrivateGymRoute.plan(c);
                if(choiceIndex>=currentPlan.size()||!target.id.equals(currentPlan.get(choiceIndex).id)){
                    notice("La cola cambió. Revísala y vuelve a intentarlo."); render(); return;
                }
                chooseDefender(choiceIndex);
            };
            // In reorder mode the card gets an extra remove action. It removes by the index
            // captured at render time and then rebuilds.
            Button action=entry.actions(complete?"Cambiar defensor":"Elegir defensor",choose,
                    editingQueue?new String[]{"Quitar"}:new String[0],
                    editingQueue?new int[]{38}:new int[0],
                    editingQueue?new Runnable[]{()->{ PrivateGymRoute.remove(choiceIndex); render(); update(); }}:
                            new Runnable[0]);
            // Tapping the card itself opens the picker only outside reorder mode, so taps during
            // reordering don't open it.
            entry.setOnClickListener(view->{ if(!editingQueue) choose.run(); });
            defenderColor(action,complete); enabled(action,PrivateGymRoute.editable());
            queue.addView(entry);
            // A long press starts a drag only in reorder mode with no active route. The entry is
            // the drag's local state, and draggingQueue takes the result of startDragAndDrop.
            entry.setOnLongClickListener(view -> {
                if (!editingQueue || PrivateGymRoute.active()) return false;
                return draggingQueue = entry.startDragAndDrop(
                        ClipData.newPlainText("Ixtarex", ""),
                        new View.DragShadowBuilder(entry), entry, 0);
            });
        }
        // Arrastrar una ficha la mueve en vivo; al soltarla se guarda el nuevo orden.
        queue.setOnDragListener((target, event) -> {
            // Only drags that carry a View as local state, started from these cards, are handled,
            // and none while a route is active.
            Object local = event.getLocalState();
            if (!(local instanceof View) || PrivateGymRoute.active()) return false;
            View dragged = (View) local;
            // Events for a card that is no longer in this queue, for example after a rebuild, are
            // ignored, except DRAG_ENDED, which must still restore alpha and clear draggingQueue.
            if (dragged.getParent() != queue && event.getAction() != DragEvent.ACTION_DRAG_ENDED)
                return false;
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    dragged.setAlpha(.4f);
                    return true;
                case DragEvent.ACTION_DRAG_LOCATION: {
                    // The target is the first row whose vertical midpoint lies below the pointer,
                    // or the end of the list if there is none.
                    int from = queue.indexOfChild(dragged), to = queue.getChildCount();
                    for (int i = 0; i < queue.getChildCount(); i++) {
                        View row = queue.getChildAt(i);
                        if (event.getY() < row.getTop() + row.getHeight() / 2f) { to = i; break; }
                    }
                    // Removing the dragged card shifts later rows up by one. With A B C D,
                    // dragging B above D's midpoint gives to=3, which becomes 2, producing A C B
                    // D.
                    if (to > from) to--;
                    if (to != from) { queue.removeView(dragged); queue.addView(dragged, to); }
                    return true;
                }
                case DragEvent.ACTION_DROP: {
                    // The order is saved only on drop, from the card tags in their current live
                    // order.
                    List<String> ids = new ArrayList<>();
                    for (int i = 0; i < queue.getChildCount(); i++)
                        ids.add((String) queue.getChildAt(i).getTag());
                    PrivateGymRoute.reorder(ids);
                    return true;
                }
                case DragEvent.ACTION_DRAG_ENDED:
                    dragged.setAlpha(1f);
                    draggingQueue = false;
                    // Posted after the drag ends, the rebuild redraws from the saved plan, so a
                    // drag released outside the list loses its live moves.
                    post(() -> { render(); update(); });
                    return true;
                default: return true;
            }
        });
    }

    private String teamLabel(int team){
        // Teams 1 to 3 have names; any other value falls back to a generic gym label. Team 0 is
        // labelled "Vacío" by callers before reaching here.
        return UiStrings.t(
                team==1 ? "Sabiduría · Azul"
                : team==2 ? "Valor · Rojo"
                : team==3 ? "Instinto · Amarillo" : "Gimnasio");
    }

    private void previewAutomatic(){
        // The preview uses the panel's current radius, quantity and empty-gym setting; nothing in
        // the queue changes until the positive button is pressed.
        PrivateGymRoute.Preview preview=PrivateGymRoute.preview(c,radius,quantity,includeEmpty);
        if(preview.rows.isEmpty()){ notice("No hay gimnasios o defensores disponibles con estos ajustes"); return; }
        LinearLayout body=new LinearLayout(c); body.setOrientation(VERTICAL); body.setPadding(dp(18),dp(10),dp(18),dp(14));
        label(body,"Vista previa del recorrido",20,0xFFEDF5FC).setTypeface(null,Typeface.BOLD);
        label(body,"Revisa los gimnasios y defensores. Usar esta cola no inicia la caminata.",13,0xFFAAC0D0);
        // Warns only when a queue already exists, since accepting replaces it.
        if(!PrivateGymRoute.plan(c).isEmpty()) label(body,"Esta vista previa reemplazará tu cola actual.",13,0xFFFFC37D);
        ScrollView scroll=new ScrollView(c); LinearLayout rows=new LinearLayout(c); rows.setOrientation(VERTICAL);
        scroll.addView(rows); body.addView(scroll,new LinearLayout.LayoutParams(-1,Math.min(dp(350),
                getResources().getDisplayMetrics().heightPixels/2)));
        for(PrivateGymRoute.Target target:preview.rows){
            MiniWindowPanel.Entry entry=new MiniWindowPanel.Entry(c,(rows.getChildCount()+1)+" · "+target.name,15,
                    gymColor(target.team));
            // Preview distances use NativeGpsService coordinates, while the queue and candidate
            // lists use travel.current().
            entry.detail(String.format(Locale.getDefault(),"%.0f m",TravelMath.metres(
                    NativeGpsService.latitude,NativeGpsService.longitude,target.lat,target.lon)));
            entry.detail(target.pokemonName.isEmpty()?UiStrings.t("Elige un defensor antes de iniciar"):target.pokemonName);
            rows.addView(entry);
        }
        AlertDialog dialog=new AlertDialog.Builder(new android.view.ContextThemeWrapper(c,
                android.R.style.Theme_Material_Dialog_Alert)).setView(body)
                .setNegativeButton(UiStrings.t("Cancelar"),null)
                .setPositiveButton(UiStrings.t("Usar esta cola"),(choice,which)->{
                    String error=PrivateGymRoute.acceptPreview(preview);
                    // Accepting returns to the queue page so that the new cola is shown; an error
                    // leaves the current queue and page as they were.
                    if(error!=null) notice(error); else { routePage=QUEUE; showNearby=false; render(); update(); }
                }).create();
        // Outside an Activity context, the dialog is given the overlay window type so that it can
        // appear above other apps.
        Window window=dialog.getWindow(); if(!(c instanceof android.app.Activity)&&window!=null)
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        dialog.show();
        // The background and width are applied after show(), which sets up the dialog window.
        // Width is capped at 600 dp or the screen width minus 24 dp.
        if(window!=null){
            window.setBackgroundDrawable(MiniWindowPanel.surface(c,0xFF17283C,22));
            window.setLayout(Math.min(dp(600),getResources().getDisplayMetrics().widthPixels-dp(24)),-2);
        }
    }

    private void autoAssign(){
        // Manual mode has nothing to auto-assign from, so the user is sent to the defender
        // settings instead.
        if(PrivateGymRoute.defenderMode()==GymAutoPlan.MANUAL){
            notice("Elige PC más altos o Mi grupo para autoasignar defensores.");
            expandDefenders(true); return;
        }
        // Assignment works on a fresh queue review; result.assigned and result.remaining feed the
        // toast below.
        PrivateGymRoute.Assignment result=PrivateGymRoute.autoAssign(c,PrivateGymRoute.reviewQueue(c));
        if(result.error!=null){ notice(result.error); return; }
        routePage=QUEUE; showNearby=false; render(); update();
        notice(String.format(Locale.getDefault(),
                UiStrings.t("Defensores asignados: %d · Gimnasios pendientes: %d"),
                result.assigned,result.remaining));
    }

    private void confirmClear(){
        // Only one clear dialog at a time; the dismiss listener frees the slot.
        if(clearDialog!=null) return;
        PrivateGymRoute.QueueReview review=PrivateGymRoute.reviewQueue(c);
        if(review.count==0) return;
        // A non-null block message explains why the queue cannot be cleared now, and no dialog is
        // shown.
        String blocked=PrivateGymRoute.clearQueueBlock(review);
        if(blocked!=null){ notice(blocked); return; }
        clearDialog=new AlertDialog.Builder(new android.view.ContextThemeWrapper(c,
                android.R.style.Theme_Material_Dialog_Alert))
                .setTitle(UiStrings.t("¿Vaciar la cola?"))
                .setMessage(String.format(Locale.getDefault(),UiStrings.t(
                        "Se vaciará la cola y se liberarán sus defensores asignados. Gimnasios en la cola: %d. Tus Pokémon se conservan."),
                        review.count))
                .setNegativeButton(UiStrings.t("Cancelar"),null)
                .setPositiveButton(UiStrings.t("Vaciar cola"),(dialog,which)->{
                    // Clears using the review taken when the dialog opened, not a new one.
                    String error=PrivateGymRoute.clearQueue(c,review);
                    if(error!=null) notice(error); else { selectedGym=""; editingQueue=false; }
                    // The list and map are rebuilt whether or not clearing succeeded, so they show
                    // the actual queue.
                    render(); update(); if(fullMap!=null) updateMap();
                }).create();
        clearDialog.setOnDismissListener(dialog->clearDialog=null);
        Window window=clearDialog.getWindow(); if(!(c instanceof android.app.Activity)&&window!=null)
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        clearDialog.show();
        if(window!=null){
            window.setBackgroundDrawable(MiniWindowPanel.surface(c,0xFF17283C,22));
            window.setLayout(Math.min(dp(560),getResources().getDisplayMetrics().widthPixels-dp(32)),-2);
        }
        // The buttons exist only after show(), which is why they are styled here.
        clearDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextColor(0xFFFF9BA8);
        clearDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF5FE0B7);
        clearDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
        clearDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
    }

    private void renderNearby(){
        LinearLayout panel=surface(content,0xFF142436);
        label(panel,"Prepara tu recorrido",17,0xFFEDF5FC).setTypeface(null,Typeface.BOLD);
        label(panel,"Se excluyen gimnasios de tu equipo, cerrados o con incursión activa.",12,0xFFAAC0D0);
        // candidateList is published so that update() and the filter listeners can refresh it in
        // place.
        LinearLayout list=new LinearLayout(c); list.setOrientation(VERTICAL); candidateList=list;
        Button automatic=actionIn(panel,"Preparar ruta cercana",this::previewAutomatic);
        enabled(automatic,PrivateGymRoute.editable());
        LinearLayout options=new LinearLayout(c); panel.addView(options);
        control(options,"Actualizar gimnasios",26,0xFF5FE0B7,()->renderCandidates(list));
        control(options,"Ajustar recorrido",4,0xFFAAC0D0,()->expandOptions(true));
        // The list is added below the panel card and filled at once; later refreshes reuse it.
        content.addView(list); renderCandidates(list);
    }

    private void renderCandidates(LinearLayout parent){
        Location origin=travel.current();
        // Without a location or fresh map data, a waiting message is shown. It is redrawn only if
        // it is not already showing, so clock ticks don't flicker it.
        if(origin==null||!NearbyMapData.fresh(SystemClock.elapsedRealtime())){
            if(!"waiting".equals(candidatesFingerprint)||parent.getChildCount()==0){ parent.removeAllViews(); candidatesFingerprint="waiting";
            label(parent,"Esperando datos del mapa de Pokémon GO",14,0xFFAAC0D0); }
            return;
        }
        List<NearbyMapData.Row> rows=new ArrayList<>(NearbyMapData.snapshot(SystemClock.elapsedRealtime()));
        long now=System.currentTimeMillis();
        // Rows are kept when GymRoutePolicy accepts them as candidates and they lie within radius
        // metres of the current location.
        rows.removeIf(row->!GymRoutePolicy.candidate(row.kind,row.team,row.has(16),row.has(2),row.start,row.end,
                row.has(128),now,includeEmpty)||TravelMath.metres(origin.getLatitude(),origin.getLongitude(),
                row.lat,row.lon)>radius);
        // Sorted by egg priority first, then by distance, so among equal priorities the nearest
        // gym comes first.
        rows.sort(Comparator.comparingLong((NearbyMapData.Row r)->GymRoutePolicy.eggPriority(
                r.start,r.end,r.has(128),now)).thenComparingDouble(r->
                TravelMath.metres(origin.getLatitude(),origin.getLongitude(),r.lat,r.lon)));
        // Gyms already in the queue are left out of the list.
        Set<String> queued=new HashSet<>(); for(PrivateGymRoute.Target target:PrivateGymRoute.plan(c)) queued.add(target.id);
        // La lista solo se reconstruye cuando cambia lo que se mostraría.
        StringBuilder fingerprint=new StringBuilder().append(radius).append(':').append(includeEmpty);
        for(NearbyMapData.Row row:rows){
            if(queued.contains(row.id)) continue;
            fingerprint.append('|').append(row.id).append('/').append(row.name).append('/').append(row.team)
                    .append('/').append(Math.round(TravelMath.metres(origin.getLatitude(),origin.getLongitude(),
                    row.lat,row.lon))).append('/').append(row.start>now&&!row.has(128)?
                    TravelMath.duration(row.start-now):"");
        }
        String next=fingerprint.toString();
        // An identical summary with a non-empty list means nothing visible would change.
        if(next.equals(candidatesFingerprint)&&parent.getChildCount()>0) return;
        candidatesFingerprint=next; parent.removeAllViews();
        int visible=0;
        for(NearbyMapData.Row row:rows){
            if(queued.contains(row.id)) continue;
            // At most 100 candidates are drawn.
            if(++visible>100) break;
            int color=gymColor(row.team);
            MiniWindowPanel.Entry entry=new MiniWindowPanel.Entry(c,
                    row.name.isEmpty()?UiStrings.t("Gimnasio"):row.name,15,color);
            entry.detail(String.format(Locale.getDefault(),"%.0f m",TravelMath.metres(
                    origin.getLatitude(),origin.getLongitude(),row.lat,row.lon))+
                    (row.team==0?" · "+UiStrings.t("Vacío"):""));
            if(row.start>now&&!row.has(128))
                entry.detail(UiStrings.t("Huevo · empieza en")+" "+TravelMath.duration(row.start-now));
            entry.actions("Añadir a la lista",()->{
                // Adding rebuilds the page; render() clears candidateList and renderNearby builds
                // a fresh one without the added gym.
                PrivateGymRoute.add(c,row); render(); update();
            },new String[0],new int[0],new Runnable[0]);
            parent.addView(entry);
        }
        if(visible==0) label(parent,"No hay gimnasios disponibles dentro del radio",14,0xFFAAC0D0);
    }

    private void listChrome(boolean visible){
        // Hides or shows every child except content: the header, route card, tabs, prepare box and
        // settings sections.
        for(int index=0;index<getChildCount();index++) if(getChildAt(index)!=content)
            getChildAt(index).setVisibility(visible?VISIBLE:GONE);
        // Restoring chrome goes through pageVisibility so that page-specific sections stay
        // correct. Hiding forces content visible even on the settings page.
        if(visible) pageVisibility(); else content.setVisibility(VISIBLE);
    }

    private void chooseDefender(int index){ chooseDefender(index,false); }

    /**
     * index is either a plan position or -2 for group editing. openMapWhenDone makes finishPicker
     * reopen the full map.
     */
    private void chooseDefender(int index,boolean openMapWhenDone){
        if(!PrivateGymRoute.editable()){ notice("Colocación sin confirmar · revisa este gimnasio"); return; }
        // Bumping scrollGeneration drops any pending restore that would otherwise scroll the
        // picker.
        scrollGeneration++; groupEditing=index==-2; ScrollView scroll=scrollHost();
        listScrollY=scroll==null?0:scroll.getScrollY(); pickerFromMap=openMapWhenDone; listChrome(false);
        // The account key is captured so that selectPokemon can refuse a choice if the account
        // changed while the picker was open.
        defenderAt=index; page=0; query=""; pickerAccount=GameAccount.snapshot().key;
        // The gym id is captured so that a later selection can confirm the same gym is still at
        // this index.
        pickerGymId=groupEditing?"":PrivateGymRoute.plan(c).get(index).id;
        // A stored order of 1 means Pokédex and anything else means CP. Direction defaults to
        // descending for CP and ascending for Pokédex.
        rosterOrder=FeedStore.prefs(c).getInt("private_defender_order",0)==1?1:0;
        rosterDescending=FeedStore.prefs(c).getBoolean("private_defender_descending",rosterOrder==0);
        content.removeAllViews();
        actionIn(content,"‹ Volver a la lista",this::finishPicker);
        label(content,groupEditing?"Mi grupo de defensores":"Elegir defensor",18,0xFF5FE0B7);
        if(groupEditing){
            label(content,"Toca las fichas para añadir o quitar. El grupo se guarda para esta cuenta; hasta 150 Pokémon.",13,0xFFAAC0D0);
            actionIn(content,"Vaciar mi grupo",()->{ PrivateGymRoute.group(Collections.emptySet()); renderRoster(); });
        }
        label(content,"Solo se muestran Pokémon sanos que el juego permite dejar en gimnasios",13,0xFFAAC0D0);
        EditText search=new EditText(c); search.setTextColor(0xFFEDF5FC); search.setHintTextColor(0xFFAAC0D0);
        search.setHint(UiStrings.t("Buscar por nombre, número o PC")); search.setSingleLine(true); search.setTextSize(15);
        search.setPadding(dp(14),dp(10),dp(14),dp(10));
        search.setBackground(MiniWindowPanel.surface(c,0xFF142436,14)); content.addView(search);
        rosterSort=new LinearLayout(c); content.addView(rosterSort); renderSort();
        label(content,"Aleatorio respeta la búsqueda y excluye shiny, favoritos y Pokémon reservados.",12,0xFFAAC0D0);
        roster=new LinearLayout(c); roster.setOrientation(VERTICAL); content.addView(roster);
        search.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence value,int start,int count,int after){}
            public void onTextChanged(CharSequence value,int start,int before,int count){
                // The query is trimmed and normalized the same way as species names, and paging
                // restarts at the first page.
                query=normalize(value.toString().trim()); page=0; renderRoster();
            }
            public void afterTextChanged(Editable value){}
        });
        // Posted so that the picker's top is scrolled into view after the new content is laid out.
        renderRoster(); content.post(()->content.requestRectangleOnScreen(new Rect(0,0,content.getWidth(),dp(100)),false));
    }

    private void updateMap(){
        List<PrivateGymRoute.Target> plan=PrivateGymRoute.plan(c); Set<String> planned=new HashSet<>();
        for(PrivateGymRoute.Target target:plan) planned.add(target.id);
        Location origin=travel.current();
        List<NearbyMapData.Row> candidates=new ArrayList<>();
        long now=System.currentTimeMillis();
        for(NearbyMapData.Row row:NearbyMapData.snapshot(SystemClock.elapsedRealtime())){
            // Only rows of kind 1 are considered for the map.
            if(row.kind!=1) continue;
            // Los gimnasios de la lista se muestran siempre; el resto solo si cumple los filtros.
            if(planned.contains(row.id)||(GymRoutePolicy.candidate(row.kind,row.team,row.has(16),row.has(2),row.start,row.end,
                    row.has(128),now,includeEmpty)&&origin!=null&&TravelMath.metres(origin.getLatitude(),
                    origin.getLongitude(),row.lat,row.lon)<=radius)) candidates.add(row);
        }
        // Limit is the route's count while active and the chosen quantity while planning, matching
        // update().
        int limit=PrivateGymRoute.active()?PrivateGymRoute.count():quantity;
        // renderMapChoice runs even when the map is closed; it returns at once when fullChoice is
        // null.
        if(fullMap!=null) fullMap.update(candidates,plan,limit); renderMapChoice();
    }

    private void renderMapChoice(){ renderMapChoice(fullChoice,true); }

    private void renderMapChoice(LinearLayout target,boolean openableMap){
        // A null target means the map dialog is closed, so there is nothing to draw.
        if(target==null) return; target.removeAllViews();
        if(selectedGym.isEmpty()){
            if(openableMap)
                label(target,"Toca un gimnasio para añadirlo o elegir su defensor. Los números indican el orden de tu lista.",13,0xFFAAC0D0);
            return;
        }
        List<PrivateGymRoute.Target> plan=PrivateGymRoute.plan(c); int index=-1;
        // index stays -1 when the selected gym is not in the queue, which switches the actions
        // below to adding it.
        for(int at=0;at<plan.size();at++) if(plan.get(at).id.equals(selectedGym)){ index=at; break; }
        NearbyMapData.Row gym=null;
        for(NearbyMapData.Row row:NearbyMapData.snapshot(SystemClock.elapsedRealtime()))
            if(row.id.equals(selectedGym)){ gym=row; break; }
        // The queue's stored name wins, then the map row's name, then a generic label.
        String name=index>=0?plan.get(index).name:
                (gym!=null&&!gym.name.isEmpty()?gym.name:UiStrings.t("Gimnasio"));
        label(target,(index>=0?(index+1)+" · ":"")+name,16,0xFF5FE0B7);
        if(index>=0&&!plan.get(index).pokemonName.isEmpty())
            label(target,plan.get(index).pokemonName,13,0xFFAAC0D0);
        // During an active route the selection is shown but offers no edits.
        if(PrivateGymRoute.active()) return;
        if(index>=0){
            final int gymIndex=index;
            Button action=actionIn(target,plan.get(index).pokemonName.isEmpty()?"Elegir defensor":"Cambiar defensor",
                    ()->{ if(openableMap) closeFullMap(); chooseDefender(gymIndex,openableMap); });
            defenderColor(action,!plan.get(index).pokemon.isEmpty());
            actionIn(target,"Quitar de la lista",()->{
                // Removal clears the selection so the choice panel doesn't point at a gym that has
                // left the queue.
                PrivateGymRoute.remove(gymIndex); selectedGym=""; render(); updateMap();
            });
        } else if(gym!=null){
            final NearbyMapData.Row value=gym;
            actionIn(target,"Añadir a la lista",()->{
                PrivateGymRoute.add(c,value); render(); updateMap();
            });
        }
    }

    private void openFullMap(){
        // Only one map dialog at a time; the dismiss listener clears fullMapDialog.
        if(fullMapDialog!=null) return;
        Dialog dialog=fullMapDialog=new Dialog(c); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog always uses the overlay window type, unlike the alert dialogs, which set it
        // only outside an Activity.
        Window window=dialog.getWindow(); window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        window.setBackgroundDrawable(new ColorDrawable(0xFF0A1421));
        LinearLayout body=new LinearLayout(c); body.setOrientation(VERTICAL); body.setPadding(dp(12),dp(8),dp(12),dp(10));
        LinearLayout top=new LinearLayout(c); body.addView(top);
        button(top,"‹ Volver a la lista",this::closeFullMap);
        button(top,"Ver todo el recorrido",()->{ if(fullMap!=null) fullMap.fit(); });
        label(body,"Mapa del recorrido",19,0xFF5FE0B7);
        label(body,"Punteada: orden previsto. Azul: caminata actual. La línea punteada es orientativa.",12,0xFFAAC0D0);
        // Tapping a gym on the map records its id and redraws the choice panel below the map.
        fullMap=new GymRouteMap(c,travel,id->{ selectedGym=id; renderMapChoice(); });
        // Zero height with weight 1 gives the map all the height left over after the top bar,
        // labels and choice panel.
        body.addView(fullMap,new LinearLayout.LayoutParams(-1,0,1));
        ScrollView choiceScroll=new ScrollView(c) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // The choice panel is at most 220 dp or a third of the screen height; AT_MOST lets
                // it shrink when it has little to show.
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Math.min(
                        dp(220), getResources().getDisplayMetrics().heightPixels / 3),
                        MeasureSpec.AT_MOST));
            }
        };
        choiceScroll.setFillViewport(false);
        choiceScroll.setBackground(MiniWindowPanel.surface(c,0xFF142436,16));
        fullChoice=new LinearLayout(c); fullChoice.setOrientation(VERTICAL);
        fullChoice.setPadding(dp(12),dp(8),dp(12),dp(8));
        choiceScroll.addView(fullChoice);
        LayoutParams choiceParams=new LayoutParams(-1,-2); choiceParams.topMargin=dp(8); body.addView(choiceScroll,choiceParams);
        dialog.setContentView(body);
        // Clearing all three fields on dismiss is what makes the other methods treat the map as
        // closed.
        dialog.setOnDismissListener(dismissed->{ fullMap=null; fullChoice=null; fullMapDialog=null; });
        // The full-screen layout is applied after show(), and updateMap fills the map and the
        // choice panel for the first time.
        dialog.show(); window.setLayout(-1,-1); updateMap();
    }

    private void closeFullMap(){ if(fullMapDialog!=null) fullMapDialog.dismiss(); }

    private static String normalize(String value){
        // Lower-cases, decomposes with NFD and strips combining marks, so "Pokémon" becomes
        // "pokemon" and a search without accents still matches.
        return Normalizer.normalize(value.toLowerCase(Locale.ROOT),Normalizer.Form.NFD).replaceAll("\\p{M}","");
    }

    private List<PrivateGymData.Pokemon> matchingPokemon(){
        List<PrivateGymData.Pokemon> match=PrivateGymData.snapshot(SystemClock.elapsedRealtime());
        // An empty query keeps everything. Otherwise a Pokémon stays if its normalized name
        // contains the query, or its species number or CP equals it exactly; "25" keeps species 25
        // and any Pokémon with CP exactly 25.
        match.removeIf(item->!query.isEmpty()&&!normalize(SpeciesNames.get(c,item.species)).contains(query)
                &&!String.valueOf(item.species).equals(query)&&!String.valueOf(item.cp).equals(query));
        return match;
    }

    private Set<String> reserved(){
        // Group editing reserves nothing, since a group may hold any Pokémon.
        Set<String> values=new HashSet<>(); if(groupEditing) return values;
        List<PrivateGymRoute.Target> plan=PrivateGymRoute.plan(c);
        // Defenders assigned to other gyms are reserved; the gym being edited is skipped so that
        // its current defender can be chosen again.
        for(int i=0;i<plan.size();i++) if(i!=defenderAt&&!plan.get(i).pokemon.isEmpty())
            values.add(plan.get(i).pokemon);
        return values;
    }

    private void randomDefender(){
        // The random pick uses the current search results and the reserved set, and goes through
        // the same selection path as a tap.
        PrivateGymData.Pokemon chosen=DefenderPickerPolicy.random(matchingPokemon(),reserved(),new Random());
        if(chosen==null) notice("No hay defensores para elegir al azar con esta búsqueda");
        else selectPokemon(chosen);
    }

    private void renderSort(){
        rosterSort.removeAllViews();
        // Group editing shows only the CP and Pokédex sort buttons; the third button, random
        // choice, appears only when picking for one gym.
        for(int index=0;index<(groupEditing?2:3);index++){
            boolean random=index==2,active=!random&&rosterOrder==index;
            Button sort=new Button(c); sort.setAllCaps(false); sort.setMinWidth(0); sort.setMinimumWidth(0); sort.setPadding(dp(8),0,dp(8),0);
            sort.setText((random?UiStrings.t("Aleatorio"):index==0?UiStrings.t("PC"):UiStrings.t("Pokédex"))+(active?(rosterDescending?" ↓":" ↑"):""));
            sort.setTextColor(active||random?0xFF0A1421:0xFFEDF5FC); sort.setTextSize(13); sort.setMaxLines(1);
            sort.setBackground(MiniWindowPanel.surface(c,random?0xFFB7A8FF:active?0xFF5FE0B7:0xFF213549,12));
            if(random){ sort.setCompoundDrawables(new PanelIcon(43,dp(18),0xFF211935),null,null,null);
                sort.setCompoundDrawablePadding(dp(5)); sort.setContentDescription(UiStrings.t("Elegir aleatorio")); }
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,dp(44),1);
            params.setMargins(dp(3),dp(10),dp(3),dp(4)); rosterSort.addView(sort,params);
            final int current=index;
            sort.setOnClickListener(view->{
                if(random){ randomDefender(); return; }
                // Tapping the active sort flips its direction. Switching sorts resets the
                // direction to descending for CP and ascending for Pokédex, and the choice is
                // saved to the preferences.
                if(rosterOrder==current) rosterDescending=!rosterDescending;
                else{ rosterOrder=current; rosterDescending=current==0; }
                page=0; FeedStore.prefs(c).edit().putInt("private_defender_order",rosterOrder)
                        .putBoolean("private_defender_descending",rosterDescending).apply();
                renderSort(); renderRoster();
            });
        }
    }

    private void selectPokemon(PrivateGymData.Pokemon chosen){
        if(!PrivateGymRoute.editable()){ notice("Detén la ruta para editar la lista"); return; }
        // A choice made under a different account than the one captured at picker open is refused,
        // and the list is rebuilt.
        if(!pickerAccount.equals(GameAccount.snapshot().key)){ notice("Espera a que se confirme la cuenta y el motor"); render(); return; }
        // The chosen Pokémon must still be in the current inventory snapshot; otherwise the loop
        // ends and the not-available notice below is shown.
        for(PrivateGymData.Pokemon item:PrivateGymData.snapshot(SystemClock.elapsedRealtime())) if(item.id.equals(chosen.id)){
            if(groupEditing){
                Set<String> group=PrivateGymRoute.defenderGroup();
                // Toggles membership: remove returns false when the id was absent, and the id is
                // then added.
                if(!group.remove(chosen.id)) group.add(chosen.id);
                // A group that would exceed 150 is rejected before saving, so the stored group
                // keeps its previous contents.
                if(group.size()>150){ notice("El grupo admite hasta 150 Pokémon"); return; }
                PrivateGymRoute.group(group); renderRoster(); return; }
            List<PrivateGymRoute.Target> plan=PrivateGymRoute.plan(c);
            // The gym at defenderAt must still be the one the picker opened for; otherwise nothing
            // is assigned.
            if(defenderAt>=plan.size()||!plan.get(defenderAt).id.equals(pickerGymId)){
                notice("La cola cambió. Revísala y vuelve a intentarlo."); render(); return;
            }
            // An IllegalArgumentException from assign is shown as a notice and keeps the picker
            // open for another choice.
            try{ PrivateGymRoute.assign(defenderAt,chosen);
                // The keyboard opened by the search field is hidden before the picker closes.
                c.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(getWindowToken(),0); finishPicker(); }
            catch(IllegalArgumentException e){ notice(e.getMessage()); }
            return;
        }
        notice("Defensor no disponible"); renderRoster();
    }

    private void finishPicker(){
        // The flag is read and cleared before render(), since render() resets the picker state.
        boolean reopenMap=pickerFromMap;
        pickerFromMap=false;
        render(); update();
        // Posted so that the map dialog opens after the rebuilt list has been queued.
        if(reopenMap) post(this::openFullMap);
    }

    /**
     * Rebuilds go through rosterViewport with renderRosterContent; nothing happens once render()
     * has cleared roster.
     */
    private void renderRoster(){ if(roster != null) rosterViewport.rebuild(roster, this::renderRosterContent); }

    private void renderRosterContent(){
        LinearLayout parent=roster; if(parent==null) return; parent.removeAllViews();
        // Saved ids missing from the inventory are listed only when the inventory is fresh, so a
        // partial load doesn't flag the whole group.
        if(groupEditing&&PrivateGymData.inventoryFresh(SystemClock.elapsedRealtime())){
            Set<String> unavailable=PrivateGymRoute.defenderGroup();
            for(PrivateGymData.Pokemon item:PrivateGymData.snapshot(SystemClock.elapsedRealtime())) unavailable.remove(item.id);
            if(!unavailable.isEmpty()){
                actionIn(roster,UiStrings.t("Guardados no disponibles")+" · "+unavailable.size(),()->{
                    showUnavailable=!showUnavailable; renderRoster(); });
                if(showUnavailable) for(String id:unavailable){
                    // Shows the last six characters of long ids as a short label.
                    String label=id.length()>6?id.substring(id.length()-6):id;
                    actionIn(roster,UiStrings.t("Quitar")+" · …"+label,()->{
                        Set<String> group=PrivateGymRoute.defenderGroup();
                        group.remove(id); PrivateGymRoute.group(group); renderRoster();
                    });
                }
            }
        }
        List<PrivateGymData.Pokemon> filtered=DefenderPickerPolicy.ordered(matchingPokemon(),rosterOrder,rosterDescending);
        boolean loaded=!PrivateGymData.snapshot(SystemClock.elapsedRealtime()).isEmpty();
        if(filtered.isEmpty()){
            label(roster,loaded?"No hay Pokémon que coincidan con la búsqueda":"Esperando Pokémon disponibles del inventario",14,0xFFAAC0D0);
            return;
        }
        // Pages hold 60 tiles each. 130 matches give 3 pages, and page is clamped in case the list
        // shrank; page 2 then shows 121–130.
        int pages=(filtered.size()-1)/60+1; page=Math.min(page,pages-1);
        int start=page*60,end=Math.min(filtered.size(),start+60); Set<String> reserved=reserved();
        List<PrivateGymRoute.Target> plan=PrivateGymRoute.plan(c);
        // The id assigned to the gym being edited, used to mark its tile; empty during group
        // editing or for an out-of-range index.
        String assignedId=defenderAt>=0&&defenderAt<plan.size()?plan.get(defenderAt).pokemon:"";
        label(roster,(start+1)+"–"+end+" / "+filtered.size(),12,0xFFAAC0D0);
        GridLayout grid=new GridLayout(c); int measuredWidth=roster.getWidth();
        // Before the first layout the roster has no width, so the screen width minus 48 dp, capped
        // at 720 dp, is used instead.
        if(measuredWidth<=0) measuredWidth=Math.min(getResources().getDisplayMetrics().widthPixels-dp(48),dp(720));
        // One column per 112 dp, clamped to 2..6; a 400 dp width gives 3 columns.
        grid.setColumnCount(Math.max(2,Math.min(6,measuredWidth/dp(112))));
        roster.addView(grid,new LinearLayout.LayoutParams(-1,-2));
        Set<String> toggled=groupEditing?PrivateGymRoute.defenderGroup():Collections.emptySet();
        for(int index=start;index<end;index++){
            PrivateGymData.Pokemon item=filtered.get(index);
            // A busy tile is reserved by another gym and is dimmed and disabled. An active tile is
            // a group member or the gym's current defender.
            boolean busy=reserved.contains(item.id),active=groupEditing?toggled.contains(item.id):assignedId.equals(item.id);
            LinearLayout cell=new LinearLayout(c); cell.setOrientation(VERTICAL); cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(dp(5),dp(9),dp(5),dp(10));
            GradientDrawable fill=MiniWindowPanel.surface(c,active?0xFF183C40:0xFF142436,14);
            fill.setStroke(dp(active?2:1),active?0xFF5FE0B7:0xFF26394D); cell.setBackground(fill);
            cell.setAlpha(busy?.45f:1f); String name=SpeciesNames.get(c,item.species);
            ImageView sprite=new ImageView(c); sprite.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cell.addView(sprite,new LinearLayout.LayoutParams(dp(64),dp(64)));
            PokemonIcons.load(sprite,item.species);
            // Flag bit 1 adds ✨ and bit 2 adds ★ to the tile's number line.
            tileText(cell,(active?"✓ ":"")+"#"+item.species+((item.flags&1)!=0?" ✨":"")+((item.flags&2)!=0?" ★":""),11,
                    active?0xFF5FE0B7:0xFFAAC0D0);
            tileText(cell,name,13,0xFFEDF5FC);
            tileText(cell,UiStrings.t("PC")+" "+item.cp,14,0xFF5FE0B7).setTypeface(null,Typeface.BOLD);
            tileText(cell,"IV "+item.attack+"/"+item.defense+"/"+item.stamina,11,0xFFAAC0D0);
            // Reserved tiles say so; the others show the last six characters of the id to tell
            // duplicates apart.
            tileText(cell,busy?UiStrings.t("Reservado"):"·"+item.id.substring(Math.max(0,item.id.length()-6)),10,0xFFAAC0D0);
            cell.setContentDescription(name+" · "+UiStrings.t("PC")+" "+item.cp+" · IV "+item.attack+"/"+item.defense+"/"+item.stamina+(busy?" · "+UiStrings.t("Reservado"):""));
            cell.setEnabled(!busy); cell.setOnClickListener(view->selectPokemon(item));
            GridLayout.LayoutParams params=new GridLayout.LayoutParams();
            // Zero width with weight 1 spreads the cells evenly across the grid columns.
            params.width=0; params.height=dp(190); params.columnSpec=GridLayout.spec(GridLayout.UNDEFINED,1f);
            params.setMargins(dp(4),dp(4),dp(4),dp(4)); grid.addView(cell,params);
        }
            // Si cambia el ancho disponible, se recalculan las columnas.
            grid.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // The rebuild is posted rather than run during layout, and grids already replaced
                // by a newer render are ignored.
                int target = Math.max(2, Math.min(6, (right - left) / dp(112)));
                if (target != grid.getColumnCount() && grid.getParent() == roster)
                    roster.post(this::renderRoster);
            });
        LinearLayout controls=new LinearLayout(c); parent.addView(controls);
        // Paging moves one page, rebuilds, and scrolls the roster's top back into view.
        if(page>0) button(controls,"Anterior",()->{ page--; renderRoster(); revealRoster(); });
        if(end<filtered.size()) button(controls,"Siguiente",()->{ page++; renderRoster(); revealRoster(); });
    }

    private TextView tileText(LinearLayout parent,String value,int size,int color){
        TextView text=new TextView(c); text.setText(value); text.setTextSize(size); text.setTextColor(color);
        text.setGravity(Gravity.CENTER); text.setSingleLine(true); text.setEllipsize(TextUtils.TruncateAt.END);
        parent.addView(text,new LinearLayout.LayoutParams(-1,-2)); return text;
    }

    private void revealRoster(){
        // Pending viewport work is cancelled before scrolling the top 80 dp of the roster into
        // view.
        rosterViewport.cancel();
        roster.post(()->roster.requestRectangleOnScreen(new Rect(0,0,roster.getWidth(),dp(80)),false));
    }

    /**
     * Handles roster rebuilds and is cancelled when paging and on detach.
     */
    private final PanelViewport rosterViewport = new PanelViewport();

    private final Runnable clock=new Runnable(){
        // Reschedules itself every 750 ms only while attached; detaching also removes any pending
        // run.
        @Override public void run(){ update(); if(isAttachedToWindow()) postDelayed(this,750); }
    };

    @Override protected void onAttachedToWindow(){
        super.onAttachedToWindow();
        // Watching is turned on while the panel is attached and off again on detach.
        PrivateGymRoute.watch(c,true);
        post(clock);
    }

    @Override protected void onDetachedFromWindow(){
        // Bumping the generation drops pending scroll restores, and the dialogs and clock are shut
        // down before watching stops.
        scrollGeneration++;
        rosterViewport.cancel();
        if(clearDialog!=null) clearDialog.dismiss();
        closeFullMap(); removeCallbacks(clock);
        PrivateGymRoute.watch(c,false);
        super.onDetachedFromWindow();
    }

    private int gymColor(int team){
        // Team 0 and teams 1 to 3 each have a color; any other value gets the muted fallback.
        return team==1?0xFF70BFFF:team==2?0xFFFF899F:team==3?0xFFFFD06E
                :team==0?0xFFD6E0E8:0xFFAAC0D0;
    }
}
