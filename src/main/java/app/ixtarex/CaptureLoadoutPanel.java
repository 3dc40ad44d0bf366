/*
 * Builds a vertical settings card for the capture loadout: explanatory text, an auto-berry switch,
 * ball and berry priority pickers, a species summary with a button that hands off to a chooser,
 * and a shiny switch. Every control reads its value from CaptureLoadoutSettings or
 * AutoBerrySettings when it is created and writes changes straight back. Picker writes also resync
 * the auto-berry switch, and the refreshingBerry flag keeps those programmatic updates from being
 * saved as user changes. The species count, button label and shiny availability are read once,
 * while the panel is built.
 */
package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

final class CaptureLoadoutPanel extends LinearLayout {
/**
 * True only while refreshBerrySwitch sets the switch, so the change listener can tell a resync
 * from a user toggle.
 */
private boolean refreshingBerry;
private final int ink;
private final int muted;
private final int mint;
private final Context context;
private final Switch autoBerry;
private final TextView selected;

    /**
     * chooseSpecies runs on each tap of the choose button; the panel itself never writes the
     * species selection.
     */
    CaptureLoadoutPanel( Context context,  Runnable chooseSpecies){
        super(context);
        ink=0xffedf5fc;
        muted=0xffa4b9ca;
        mint=0xff5fe0b7;
        this.context=context;
        setOrientation(VERTICAL);
        setPadding(dp(18),dp(16),dp(18),dp(18));
        GradientDrawable panel=new GradientDrawable();
        panel.setColor(0xff142436);
        panel.setCornerRadius(dp(20));
        setBackground(panel);
        heading(UiStrings.t("Poké Balls y bayas"));
        addView(label(CapturePriorityPicker.tr("Se usa la primera opción marcada con existencias. Arrastra tus favoritas al principio.",
                "The first selected item in stock is used. Drag your favorites to the top.","É usado o primeiro item marcado disponível. Arraste seus favoritos para o início.",
                "Le premier objet coché disponible est utilisé. Faites glisser vos favoris en haut."),13,muted));
        addView(label(UiStrings.t("Las Poké Balls y especies se aplican a ambos modos. Las bayas de esta sección son para Extrema; las de Sencilla y manual se configuran en Ajustes → Asistencia de captura."),12,muted));
        autoBerry=new Switch(context);
        autoBerry.setText(UiStrings.t("Autobaya en autocaptura"));
        autoBerry.setTextColor(ink);
        autoBerry.setTextSize(14);
        autoBerry.setPadding(0,dp(12),0,dp(12));
        autoBerry.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked},new int[0]},
                new int[]{mint,muted}));
        autoBerry.setTrackTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked},new int[0]},
                new int[]{0xff236b61,0xff30485c}));
        // The switch is set before its listener is attached, so this initial value is not written
        // back.
        refreshBerrySwitch();
        autoBerry.setOnCheckedChangeListener((view, checked)->{
            if(!refreshingBerry) AutoBerrySettings.setWild(this.context,checked);
        });
        addView(autoBerry);
        addView(label(CapturePriorityPicker.tr("Controla las bayas de Sencilla y Extrema. Incursiones y Combates Max tienen su propio interruptor. Apagar una autobaya conserva tu selección y prioridad.",
                "Controls berries in Simple and Extreme. Raids and Max Battles have their own switches. Turning auto berry off keeps your selection and priority.",
                "Controla as frutas nos modos Simples e Extremo. Reides e Batalhas Max têm seus próprios interruptores. Desativar a fruta automática preserva sua seleção e prioridade.",
                "Contrôle les baies en modes Simple et Extrême. Les Raids et les Combats Max ont chacun leur interrupteur. Désactiver les baies automatiques conserve votre sélection et vos priorités."),13,muted));
        // The ball picker comes first, then the berry picker; each persists through the Storage
        // built in priority.
        priority(true);priority(false);
        heading(UiStrings.t("Pokémon que quieres capturar"));
        selected=label("",14,mint);
        addView(selected);refreshSelected();
        // The label reflects whether any species were selected when the panel was built.
        Button choose=button(CaptureLoadoutSettings.read(context).species.isEmpty()?"Elegir Pokémon":"Editar selección");
        GradientDrawable b=new GradientDrawable();b.setColor(0xff1b3d43);b.setCornerRadius(dp(14));b.setStroke(dp(1),mint);choose.setBackground(b);
        choose.setOnClickListener(view->chooseSpecies.run());LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,dp(52));p.topMargin=dp(10);addView(choose,p);
        addView(label("Elige en la cuadrícula las especies para Sencilla y Extrema. Sin selección, se capturan todas.",13,muted));

        // The shiny option only applies when species are selected; it stays disabled otherwise.
        boolean targetSelected=!CaptureLoadoutSettings.read(context).species.isEmpty();
        Switch shinyAlso=new Switch(context);
        shinyAlso.setText(UiStrings.t("También capturar shinys (cualquier especie)"));
        shinyAlso.setTextColor(targetSelected?ink:muted);
        shinyAlso.setTextSize(14);
        shinyAlso.setPadding(0,dp(14),0,dp(6));
        shinyAlso.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked},new int[0]},
                new int[]{mint,muted}));
        shinyAlso.setTrackTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked},new int[0]},
                new int[]{0xff236b61,0xff30485c}));
        // The stored flag is combined with the current selection, so with no species the switch
        // shows off even if the preference is true.
        shinyAlso.setChecked(CaptureLoadoutSettings.shinyAlso(context));
        shinyAlso.setEnabled(targetSelected);
        shinyAlso.setAlpha(targetSelected?1.0f:0.45f);
        shinyAlso.setOnCheckedChangeListener((view, checked)->CaptureLoadoutSettings.setShinyAlso(this.context,checked));
        addView(shinyAlso);
        addView(label(targetSelected
                ?"Abre también los demás encuentros en segundo plano y captura solo los que sean shiny; los no elegidos no-shiny se sueltan sin gastar bola (va más lento para esos)."
                :"Elige especies arriba para poder activar esta opción.",12,muted));
    }

    /**
     * The listener fires inside setChecked, so it sees the flag still set and skips writing; the
     * flag is cleared only after that.
     */
    void refreshBerrySwitch(){refreshingBerry=true;autoBerry.setChecked(AutoBerrySettings.wild(context));refreshingBerry=false;}

    /**
     * Converts density-independent units to pixels, rounded; with density 2.0, dp(18) is 36 px.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    private TextView label( String text,int size,int color){TextView t=new TextView(context);t.setText(UiStrings.t(text));t.setTextSize(size);t.setTextColor(color);
        t.setPadding(0,dp(8),0,dp(6));return t;}
    private void heading(String text){TextView t=label(text,19,ink);t.setTypeface(null,Typeface.BOLD);addView(t);}

    private Button button(String text){Button b=new Button(context);b.setText(UiStrings.t(text));b.setAllCaps(false);b.setTextColor(mint);b.setBackgroundColor(0);return b;}

    /**
     * Each picker reads the current order from settings on demand and writes through
     * CaptureLoadoutSettings.order, which drops invalid orders. After every write, the auto-berry
     * switch is resynced from AutoBerrySettings.
     */
    private void priority(boolean ball){addView(label(UiStrings.t(ball?"Orden de Poké Balls":"Orden de bayas"),16,ink));addView(new CapturePriorityPicker(context,ball,new CapturePriorityPicker.Storage(){@Override public String read(){CaptureLoadout l=CaptureLoadoutSettings.read(CaptureLoadoutPanel.this.context);return ball?l.balls:l.berries;}@Override public void write(String order){CaptureLoadoutSettings.order(CaptureLoadoutPanel.this.context,ball,order);CaptureLoadoutPanel.this.refreshBerrySwitch();}}));}

    /**
     * Chooses the summary by count: 0 means all species are captured, 1 uses the singular wording,
     * and any other count is shown as a number, for example 12.
     */
    private void refreshSelected(){
        int count=CaptureLoadoutSettings.read(context).species.cardinality();
        String text;
        if(count==0) text=UiStrings.t("Todos · no hay especies marcadas");
        else if(count!=1) text=UiStrings.t("Solo las ")+count+" especies marcadas";
        else text=UiStrings.t("Solo la especie marcada");
        selected.setText(UiStrings.t(text));
    }
}
