package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.Switch;
import android.widget.Toast;

final class RaidSettingsPanel extends JournalPanel {
	RaidSettingsPanel(Context context, Runnable berries, Runnable route) {
		super(context);
		action(UiStrings.t("Ruta de incursiones"), route);
		heading(UiStrings.t("Incursiones"));
		text(UiStrings.t(
				"Cada función se activa por separado. Las funciones automáticas vienen apagadas por defecto."),
				13, 0xffaac0d0);
		Switch raidCard = new Switch(context);
		raidCard.setText(UiStrings.t("Ficha del jefe"));
		raidCard.setTextColor(0xffedf5fc);
		raidCard.setTextSize(14);
		raidCard.setPadding(dp(4), dp(12), dp(4), dp(12));
		raidCard.setChecked(app.ixtarex.FeedStore.prefs(context)
				.getBoolean("raid_boss_card", true));
		raidCard.setOnCheckedChangeListener((view, value) -> app.ixtarex.FeedStore
				.prefs(context).edit().putBoolean("raid_boss_card", value).apply());
		addView(raidCard);
		text(UiStrings.t(
				"Muestra tipos, debilidades y los datos que el juego informa antes del combate. Los ataques del jefe pueden ser distintos a los del Pokémon capturado."),
				13, 0xffaac0d0);
		if (!CaptureBridge.raidPreviewReady())
			text(UiStrings.t(
					"Para mostrar la ficha después de actualizar, será necesario reiniciar Pokémon GO y cargar el motor nuevo."),
					13, 0xffffc25b);
		rule();
		text(UiStrings.t(CaptureBridge.raidReady()
				? "Motor de incursiones conectado · cambios en vivo"
				: "Necesario reiniciar Pokémon GO después de instalar esta actualización para cargar las funciones de incursiones."),
				13, CaptureBridge.raidReady() ? 0xff5fe0b7 : 0xffffc25b);
		rule();
		toggle(UiStrings.t("Auto cargar pase"), 65536);
		text(UiStrings.t(
				"Después de pulsar Combatir, confirma el pase disponible: gratuito primero y premium después. Consume pases de tu inventario. Si no hay uno disponible, se detiene."),
				13, 0xffaac0d0);
		rule();
		toggle("Fast raids", 131072);
		text(UiStrings.t(
				"Omite la presentación inicial del jefe y las animaciones finales. Tras ganar, abre directamente el encuentro de recompensa."),
				13, 0xffaac0d0);
		rule();
		Switch assist = toggle(UiStrings.t("Auto atacar raids"), 262144);
		text(UiStrings.t(
				"Lanza ataques rápidos, elige el cargado disponible según la eficacia por tipo y el daño estimado, y activa el poder de equipo cuando está listo."),
				13, 0xffaac0d0);
		text(UiStrings.t(
				"Si el jefe activa su escudo, cambia una vez al Mega disponible en tu equipo."),
				13, 0xffaac0d0);
		Switch dodge = toggle(UiStrings.t("Auto esquivar"), 524288);
		dodge.setPadding(dp(18), dp(12), dp(4), dp(12));
		dodge.setEnabled(assist.isChecked());
		assist.setOnCheckedChangeListener((view, value) -> {
			if (!CaptureAssist.set(context, 262144, value)) {
				assist.setChecked(false);
				Toast.makeText(context,
						CaptureBridge.startBlockedMessage(),
						Toast.LENGTH_SHORT).show();
			}
			dodge.setEnabled(assist.isChecked());
		});
		text(UiStrings.t(
				"Con autoataque encendido, intenta esquivar los ataques del jefe alternando derecha e izquierda durante la ventana de esquiva."),
				13, 0xffaac0d0);
		rule();
		toggle(UiStrings.t("Autocaptura tras incursiones"), 32768);
		text(UiStrings.t(
				"Abre el encuentro y muestra los lanzamientos automáticos con las bolas concedidas por la incursión. Usa las bayas seleccionadas en su orden; si se agotan, continúa sin baya."),
				13, 0xffaac0d0);
		Switch berry = new Switch(context);
		berry.setText(UiStrings.t("Autobaya en incursiones"));
		berry.setTextColor(0xffedf5fc);
		berry.setTextSize(14);
		berry.setPadding(dp(4), dp(12), dp(4), dp(12));
		berry.setThumbTintList(new ColorStateList(
				new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
				new int[]{0xff5fe0b7, 0xffaac0d0}));
		berry.setTrackTintList(new ColorStateList(
				new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
				new int[]{0xff236b61, 0xff30485c}));
		berry.setChecked(AutoBerrySettings.raid(context));
		berry.setOnCheckedChangeListener((view, value) ->
				AutoBerrySettings.setRaid(context, value));
		addView(berry);
		text(UiStrings.t(
				"Usa las bayas seleccionadas al capturar la recompensa de una incursión, aunque Autobaya en autocaptura esté apagada. Si se agotan, continúa sin baya."),
				13, 0xffaac0d0);
		action(UiStrings.t("Bayas y tipo de lanzamiento"), berries);
		text(UiStrings.t(
				"Al terminar muestra la ficha superior: Capturado - Conservado, Capturado - Transferido o Huyó. La decisión de transferencia usa tus filtros habituales."),
				13, 0xffaac0d0);
	}

	private Switch toggle(String title, int gate) {
		Switch value = new Switch(c);
		value.setText(UiStrings.t(title));
		value.setTextColor(0xffedf5fc);
		value.setTextSize(14);
		value.setPadding(dp(4), dp(12), dp(4), dp(12));
		value.setThumbTintList(new ColorStateList(
				new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
				new int[]{0xff5fe0b7, 0xffaac0d0}));
		value.setTrackTintList(new ColorStateList(
				new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
				new int[]{0xff236b61, 0xff30485c}));
		value.setChecked(CaptureAssist.on(c, gate));
		value.setOnCheckedChangeListener((view, checked) -> {
			if (!CaptureAssist.set(c, gate, checked)) {
				value.setChecked(false);
				Toast.makeText(c,
						CaptureBridge.startBlockedMessage(),
						Toast.LENGTH_SHORT).show();
			}
		});
		addView(value);
		return value;
	}
}
