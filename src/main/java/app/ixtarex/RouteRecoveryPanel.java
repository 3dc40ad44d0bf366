package app.ixtarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

final class RouteRecoveryPanel {
    static void open(Context context,String kind,BooleanSupplier locked){
        if(locked.getAsBoolean()){OverlayService.feedback(context,UiStrings.t("Detén el recorrido para cambiar esta opción"));return;}
        AccountSession.Snapshot account=GameAccount.snapshot();
        if(account.key.isEmpty())return;
        RouteRecoveryPolicy current=RouteRecoverySettings.load(context,account.key,kind);
        float density=context.getResources().getDisplayMetrics().density;int pad=Math.round(16*density);
        LinearLayout root=new LinearLayout(context);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(pad,pad,pad,pad);root.setBackground(MiniWindowPanel.surface(context,0xFF102033,20));
        TextView intro=new TextView(context);intro.setText(UiStrings.t("Solo antes de entrar y sin recursos ni respuestas pendientes."));intro.setTextColor(0xFF9CB1C5);intro.setTextSize(14);root.addView(intro);
        RadioGroup actions=new RadioGroup(context);actions.setOrientation(LinearLayout.VERTICAL);root.addView(actions);
        String[] labels={"Esperar","Reintentar","Saltar"};
        String[] help={"Conserva el destino y espera a que esté disponible.","Cierra la presentación y comprueba el mismo destino tras el intervalo.","Omite el destino con un motivo y continúa al siguiente."};
        for(int i=0;i<3;i++){RadioButton b=new RadioButton(context);b.setId(100+i);b.setText(UiStrings.t(labels[i])+"\n"+UiStrings.t(help[i]));b.setTextColor(0xFFEDF5FF);b.setTextSize(14);b.setPadding(pad,pad,pad,pad);b.setButtonTintList(ColorStateList.valueOf(0xFF5FE0B7));b.setBackground(MiniWindowPanel.surface(context,0xFF1A3047,14));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.topMargin=pad/2;actions.addView(b,p);}
        actions.check(100+current.action);
        EditText wait=seconds(context,root,"Espera inicial (15–300 s)",current.waitSeconds,0xFFEDF5FF,pad);
        EditText interval=seconds(context,root,"Intervalo entre intentos (15–300 s)",current.intervalSeconds,0xFFEDF5FF,pad);
        ScrollView scroll=new ScrollView(context);scroll.addView(root);
        AlertDialog dialog=new AlertDialog.Builder(context).setTitle(UiStrings.t("Si un destino no está disponible")).setView(scroll).setNegativeButton(UiStrings.t("Cancelar"),null).setPositiveButton(UiStrings.t("Guardar"),null).create();
        if(!(context instanceof Activity))dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        dialog.show();dialog.getWindow().setBackgroundDrawable(MiniWindowPanel.surface(context,0xFF102033,20));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(click->{
            if(locked.getAsBoolean()||!GameAccount.accepts(account)){dialog.dismiss();return;}
            EditText bad=wait;
            try{int w=Integer.parseInt(wait.getText().toString());if(w<15||w>300)throw new NumberFormatException();bad=interval;int i=Integer.parseInt(interval.getText().toString());if(i<15||i>300)throw new NumberFormatException();RouteRecoverySettings.save(context,account.key,kind,actions.getCheckedRadioButtonId()-100,w,i);dialog.dismiss();}catch(NumberFormatException ex){bad.setError(UiStrings.t("Usa un valor entre 15 y 300 segundos"));}
        });
    }
    private static EditText seconds(Context ctx,LinearLayout root,String label,int value,int color,int pad){
        TextView t=new TextView(ctx);t.setText(UiStrings.t(label));t.setTextColor(color);t.setTypeface(null,android.graphics.Typeface.BOLD);t.setPadding(0,pad,0,pad/2);root.addView(t);
        EditText e=new EditText(ctx);e.setInputType(InputType.TYPE_CLASS_NUMBER);e.setSingleLine(true);e.setTextColor(color);e.setText(String.valueOf(value));e.setSelectAllOnFocus(true);e.setContentDescription(UiStrings.t(label));root.addView(e,new LinearLayout.LayoutParams(-1,-2));return e;
    }
}
