package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

final class CapturePanel extends LinearLayout {
    private final LinearLayout[] cards = new LinearLayout[2];
    private final RadioButton[] selectors = new RadioButton[2];
    private final TextView[] summaries = new TextView[2];
    private final Context context;
    private LinearLayout editor;
    private Button start;
    private CaptureLoadoutPanel loadout;
    private TextView connectionBadge;
    private TextView connectionDetail;
    private final int ink = 0xffedf5fc;
    private final int muted = 0xffa4b9ca;
    private final int mint = 0xff5fe0b7;
    private final int navy = 0xff0a1421;
    // Polls the capture bridge while the panel is attached to a window.
    private final Runnable connectionTick = new Runnable() {
        @Override public void run() {
            refreshConnection();
            if (attached) postDelayed(this, 500);
        }
    };
    private boolean attached;

    CapturePanel(Context context, Runnable transferPanel, Runnable visualChanged) {
        super(context); this.context = context; setOrientation(VERTICAL); setPadding(dp(10), dp(8), dp(10), dp(20));

        LinearLayout hero = new LinearLayout(context); hero.setGravity(Gravity.CENTER_VERTICAL);
        hero.setPadding(dp(8), dp(10), dp(12), dp(10)); hero.setBackground(box(0xff10322c,20,0xff10322c));
        View heroAccent = new View(context); heroAccent.setBackground(box(mint,3,mint));
        LinearLayout.LayoutParams accentParams = new LinearLayout.LayoutParams(dp(5), dp(42));
        accentParams.rightMargin = dp(10); hero.addView(heroAccent,accentParams);
        FrameLayout heroIcon = new FrameLayout(context);
        GradientDrawable iconBg = new GradientDrawable(); iconBg.setShape(GradientDrawable.OVAL); iconBg.setColor(mint);
        heroIcon.setBackground(iconBg); ImageView icon = new ImageView(context);
        icon.setImageDrawable(new PanelIcon(9,dp(24),navy)); icon.setScaleType(ImageView.ScaleType.CENTER);
        heroIcon.addView(icon,new FrameLayout.LayoutParams(-1,-1));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(48),dp(48));
        iconParams.rightMargin = dp(12); hero.addView(heroIcon,iconParams);
        TextView title = text(UiStrings.t("Autocaptura"),21,ink); title.setTypeface(null,Typeface.BOLD);
        title.setSingleLine(true); hero.addView(title,new LinearLayout.LayoutParams(0,-2,1));
        connectionBadge = text(UiStrings.t("ESPERANDO CONEXIÓN"),10,0xffffcf8b);
        connectionBadge.setTypeface(null,Typeface.BOLD); connectionBadge.setSingleLine(true);
        connectionBadge.setBackground(box(0x33000000,12,0x33000000));
        connectionBadge.setPadding(dp(10),dp(5),dp(10),dp(5)); hero.addView(connectionBadge);
        addView(hero); gap(10);

        TextView lead = text(UiStrings.t("Elige un modo. Solo uno puede ejecutarse a la vez."),13,muted);
        lead.setPadding(dp(4),0,dp(4),dp(4)); addView(lead);
        connectionDetail = text("",13,ink); connectionDetail.setPadding(dp(4),dp(4),dp(4),0); addView(connectionDetail); gap(16);

        addMode(CaptureConfig.Mode.EXTREME,UiStrings.t("Captura Pokémon cercanos desde el mapa mientras tu avatar sigue caminando, sin abrir encuentros ni animaciones de captura."),0);
        addMode(CaptureConfig.Mode.SIMPLE,UiStrings.t("Abre los encuentros cercanos y captura uno por uno."),1); gap(10);

        editor = new LinearLayout(context); editor.setOrientation(VERTICAL); editor.setPadding(dp(18),dp(16),dp(18),dp(18));
        editor.setBackground(box(0xff142436,20,0xff233c50)); addView(editor); gap(16);

        start = new Button(context); start.setAllCaps(false); start.setEnabled(false); start.setTextColor(0xffa4b4c2);
        start.setTypeface(null,Typeface.BOLD); start.setBackground(box(0xff283a49,18,0xff283a49));
        addView(start,new LinearLayout.LayoutParams(-1,dp(54)));
        start.setOnClickListener(v -> {
            if (CaptureBridge.requested()) { CaptureBridge.stopCapture(); feedback(UiStrings.t("Autocaptura detenida")); }
            else if (CaptureBridge.startCapture()) {
                OverlayService.movementStarted(this.context,UiStrings.t("Autocaptura iniciada desde el mapa"));
            } else feedback(CaptureBridge.startBlockedMessage());
            refreshConnection();
        });
        TextView hint = text(UiStrings.t("El intervalo marca el ritmo entre intentos. Se espera a que termine cada captura antes de iniciar otra; la respuesta del juego puede alargar el tiempo."),12,muted);
        hint.setPadding(dp(4),dp(14),dp(4),0); addView(hint); gap(20);

        loadout = new CaptureLoadoutPanel(context,visualChanged); addView(loadout); gap(20);
        Button transfers = new Button(context); transfers.setText(UiStrings.t("Autotransferencia ›")); transfers.setAllCaps(false);
        transfers.setTextColor(mint); transfers.setBackground(box(0xff142436,16,0xff233c50));
        transfers.setOnClickListener(v -> transferPanel.run());
        addView(transfers,new LinearLayout.LayoutParams(-1,dp(48)));
        updateSelection(); renderEditor(); refreshConnection();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow(); attached = true; removeCallbacks(connectionTick); post(connectionTick);
    }
    @Override protected void onDetachedFromWindow() {
        attached = false; removeCallbacks(connectionTick); super.onDetachedFromWindow();
    }

    private void refreshConnection() {
        if (start == null) return;
        boolean connected = CaptureBridge.connected();
        boolean active = CaptureBridge.requested();
        CaptureConfig.Mode selected = CaptureSettings.read(context).mode;
        boolean simple = selected == CaptureConfig.Mode.SIMPLE;
        boolean ready = !simple || CaptureBridge.simpleReady();
        connectionBadge.setText(UiStrings.t(
                UiStrings.t(active ? "AUTOCAPTURA ACTIVA" : connected ? "POKÉMON GO CONECTADO" : "ESPERANDO CONEXIÓN")));
        connectionBadge.setTextColor(connected ? mint : 0xffffcf8b);
        connectionDetail.setText(UiStrings.t(CaptureBridge.status()));
        boolean protectionBlocked = CaptureBridge.protectionBlocked();
        start.setEnabled(active || (connected && ready && !protectionBlocked));
        start.setText(UiStrings.t(
                UiStrings.t(active ? "Detener autocaptura" : protectionBlocked ? "Bloqueada · protección de cooldown" : !ready ? "Sencilla · necesita motor actualizado" :
                        connected ? (simple ? "Iniciar Sencilla" : "Iniciar Extrema") : "Iniciar · esperando conexión")));
        start.setTextColor(start.isEnabled() ? navy : 0xffa4b4c2);
        start.setBackground(box(start.isEnabled() ? mint : 0xff283a49,18,
                start.isEnabled() ? mint : 0xff283a49));
    }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private GradientDrawable box(int color,int radius,int stroke) {
        GradientDrawable box = new GradientDrawable(); box.setColor(color); box.setCornerRadius(dp(radius));
        box.setStroke(dp(1),stroke); return box;
    }
    private TextView text(String value,int size,int color) {
        TextView view=new TextView(context); view.setText(UiStrings.t(value)); view.setTextSize(size); view.setTextColor(color); return view;
    }
    private String seconds(int milliseconds) {
        return String.format(Locale.getDefault(),"%.1f s",milliseconds/1000.0);
    }
    private void gap(int amount) { addView(new View(context),new LinearLayout.LayoutParams(1,dp(amount))); }
    private void feedback(String message) { Toast.makeText(context,message,Toast.LENGTH_SHORT).show(); }

    private void addMode(CaptureConfig.Mode mode, String description, int slot) {
        LinearLayout card = new LinearLayout(context); card.setOrientation(VERTICAL); card.setPadding(dp(16),dp(14),dp(16),dp(14));
        cards[slot]=card; LinearLayout top = new LinearLayout(context); top.setGravity(Gravity.CENTER_VERTICAL); ImageView icon = new ImageView(context);
        icon.setImageDrawable(new PanelIcon(slot == 0 ? 8 : 9, dp(25), slot == 0 ? 0xff8bc9ff : mint));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(32),dp(36)); iconParams.rightMargin=dp(8);
        top.addView(icon,iconParams); TextView name = text(CaptureSettings.title(mode),18,ink); name.setTypeface(null,Typeface.BOLD);
        top.addView(name,new LinearLayout.LayoutParams(0,-2,1));
        RadioButton target = new RadioButton(context); target.setButtonTintList(ColorStateList.valueOf(mint));
        target.setContentDescription(UiStrings.t("Seleccionar " + CaptureSettings.title(mode))); selectors[slot]=target; top.addView(target);
        card.addView(top); TextView body = text(description,13,muted); body.setPadding(dp(2),dp(6),dp(2),dp(8)); card.addView(body);
        summaries[slot]=text("",12,mint); summaries[slot].setPadding(dp(2),0,dp(2),0); card.addView(summaries[slot]);
        View.OnClickListener choose=v -> {
            CaptureBridge.stopCapture(); CaptureSettings.select(context,mode); updateSelection(); renderEditor(); refreshConnection();
            feedback(CaptureSettings.title(mode)+" seleccionada");
        };
        target.setOnClickListener(choose); card.setOnClickListener(choose);
        card.setContentDescription(UiStrings.t(CaptureSettings.title(mode))); card.setFocusable(true);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2); params.bottomMargin=dp(10); addView(card,params);
    }

    private void updateSelection() {
        CaptureConfig config = CaptureSettings.read(context);
        for (int index = 0; index < 2; index++) {
            boolean selected = (config.mode == CaptureConfig.Mode.EXTREME) == (index == 0);
            selectors[index].setChecked(selected);
            cards[index].setBackground(box(selected ? 0xff17363d : 0xff142436,20,selected ? mint : 0xff233c50));
        }
        summaries[0].setText(config.extremeVariable ? "Variable · 0,5–2 s" : "Intervalo · " + seconds(config.extremeMs));
        summaries[1].setText(config.simpleVariable ? "Variable · 5–15 s" : "Intervalo · " + seconds(config.simpleMs));
    }

    private void renderEditor() {
        if (loadout != null) loadout.refreshBerrySwitch();
        editor.removeAllViews(); CaptureConfig config = CaptureSettings.read(context); CaptureConfig.Mode mode = config.mode;
        boolean extreme = mode == CaptureConfig.Mode.EXTREME;
        TextView title = text(UiStrings.t("Ritmo de ")+UiStrings.t(extreme ? "Extrema" : "Sencilla"),17,ink);
        title.setTypeface(null,Typeface.BOLD); editor.addView(title);
        Switch timing = new Switch(context); timing.setText(UiStrings.t("Simular Captura Variable")); timing.setTextSize(14);
        timing.setTextColor(ink); timing.setPadding(0,dp(16),0,dp(10)); timing.setChecked(config.variable());
        timing.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked},{}},
                new int[]{mint,0xffc5d2df})); editor.addView(timing);
        TextView guidance = text("",13,muted); editor.addView(guidance);
        TextView note=text(UiStrings.t("La espera del servidor cuenta dentro del intervalo. Solo se espera el tiempo restante y se respeta el cooldown."),13,muted);
        note.setPadding(0,dp(8),0,0); editor.addView(note);
        TextView value=text(seconds(config.fixedMs()),30,ink); value.setGravity(Gravity.CENTER); value.setPadding(0,dp(18),0,dp(4)); editor.addView(value);
        // The slider moves in 100 ms steps between the mode's bounds.
        int minimum = extreme ? 500 : 5000, maximum = extreme ? 5000 : 15000;
        SeekBar delay=new SeekBar(context); delay.setMax((maximum-minimum)/100); delay.setProgress((config.fixedMs()-minimum)/100);
        delay.setProgressTintList(ColorStateList.valueOf(mint)); delay.setThumbTintList(ColorStateList.valueOf(mint));
        delay.setContentDescription(UiStrings.t("Intervalo de ")+CaptureSettings.title(mode));
        editor.addView(delay,new LinearLayout.LayoutParams(-1,dp(48)));
        LinearLayout range=new LinearLayout(context); range.addView(text(extreme ? "0,5 s" : "5 s",12,muted),new LinearLayout.LayoutParams(0,-2,1));
        range.addView(text(extreme ? "5 s" : "15 s",12,muted)); editor.addView(range);
        Button reset=new Button(context); reset.setText(UiStrings.t(UiStrings.t(extreme ? "Restablecer 1 s" : "Restablecer 10 s"))); reset.setAllCaps(false);
        reset.setTextSize(13); reset.setTextColor(mint); reset.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams resetParams=new LinearLayout.LayoutParams(-2,dp(48)); resetParams.gravity=Gravity.CENTER_HORIZONTAL; resetParams.topMargin=dp(8);
        editor.addView(reset,resetParams);
        reset.setOnClickListener(v -> {
            CaptureSettings.delay(context,mode,extreme ? 1000 : 10000); CaptureSettings.variable(context,mode,false);
            updateSelection(); renderEditor(); feedback("Intervalo predeterminado restaurado");
        });
        Runnable refresh=() -> {
            boolean variable=CaptureSettings.read(context).variable(); delay.setEnabled(!variable); range.setAlpha(variable ? 0.4f : 1);
            value.setText(UiStrings.t(variable ? (extreme ? "0,5–2 s" : "5–15 s") : seconds(CaptureSettings.read(context).fixedMs())));
            guidance.setText(UiStrings.t(UiStrings.t(variable ? "El intervalo se elige una sola vez por lanzamiento dentro de este rango." : "Intervalo fijo entre intentos. Ajusta el deslizador a tu ritmo.")));
        };
        timing.setOnCheckedChangeListener((view,checked) -> {
            CaptureSettings.variable(context,mode,checked); updateSelection(); refresh.run();
            feedback(checked ? "Captura variable configurada" : "Intervalo fijo configurado");
        });
        delay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar,int progress,boolean fromUser) {
                if (!fromUser) return;
                CaptureSettings.delay(context,mode,minimum+progress*100);
                value.setText(UiStrings.t(seconds(minimum+progress*100))); updateSelection();
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {
                feedback("Intervalo guardado · " + seconds(CaptureSettings.read(context).fixedMs()));
            }
        }); refresh.run();
    }
}
