/*
 * Manages feed settings in shared preferences. initialize fills defaults and applies one-time
 * migrations, while positionChanged and start react to game position and launch requests. waiting
 * builds a status hint for ShinyForMe. Every change that should refresh the feed increments
 * config_revision.
 */
package app.ixtarex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

final class FeedControl {
  static void initialize(Context context) {
    GameAccount.initialize(context);
    SharedPreferences store = FeedStore.prefs(context);
    SharedPreferences.Editor edit = store.edit();
    // Defaults are written only when no URL is stored yet, so a stored URL and position survive
    // restarts.
    if (store.getString("url", "").isEmpty())
      edit.putString("url", "https://meal.pokemod.dev/api/v1/pokemon/by_distance_filter")
          .putString("latitude", "19.4326").putString("longitude", "-99.1332")
          .putBoolean("mini_feed_enabled", true);
    // Each flag-guarded block runs once, because its flag is set in the same edit.
    if (!store.getBoolean("continuous_feed_v1", false))
      edit.putBoolean("continuous_feed_v1", true).putBoolean("shiny", false).putBoolean("demo", false)
          .putString("rows", "[]").putLong("updated", 0)
          .putLong("config_revision", store.getLong("config_revision", 0) + 1)
          .putString("status", UiStrings.t("Consultando feed general…"));
    if (!store.getBoolean("nearby_feed_v15", false))
      edit.putBoolean("nearby_feed_v15", true).putBoolean("feed_follow_game", true).putInt("feed_limit", 500)
          .putString("rows", "[]").putLong("updated", 0)
          .putLong("config_revision", store.getLong("config_revision", 0) + 1)
          .putString("status", UiStrings.t("Actualizando feed cerca de tu posición…"));
    // Revision reads go to the stored value, not to pending edits, so if several blocks run in one
    // call config_revision rises by one only; the status text from the last block that runs is the
    // one kept.
    if (!store.getBoolean("feed_server_default_v1", false))
      edit.putBoolean("feed_server_default_v1", true).putBoolean("feed_server", true)
          .putString("rows", "[]").putLong("updated", 0)
          .putLong("config_revision", store.getLong("config_revision", 0) + 1)
          .putString("status", UiStrings.t("Conectando con el feed de Ixtarex…"));
    // ShinyForMe no se conserva entre inicios; se desactiva y se reinicia el feed.
    if (store.getBoolean("shiny", false))
      edit.putBoolean("shiny", false).putString("rows", "[]").putLong("updated", 0)
          .putLong("config_revision", store.getLong("config_revision", 0) + 1)
          .putString("status", UiStrings.t("Consultando feed general…"));
    // apply stores all defaults and migrations together in one asynchronous write.
    edit.apply();
  }

  static void positionChanged(Context context) {
    // Position updates matter only when the feed follows the game position.
    if (!FeedStore.followsGame(context)) return;
    SharedPreferences store = FeedStore.prefs(context);
    store.edit().putString("status", UiStrings.t(NativeGpsService.running
            ? "Actualizando feed en tu posición del juego…"
            : "GPS del juego detenido · usando tu última posición…"))
        .putLong("config_revision", store.getLong("config_revision", 0) + 1).apply();
  }

  static void start(Context context) {
    // No se inicia un feed nuevo mientras la sesión del juego se está cerrando.
    if (GameSessionLifecycle.closing()) return;
    // initialize runs before the service starts, so the service sees the defaults and migrated
    // settings.
    initialize(context);
    context.startForegroundService(new Intent(context, FeedService.class));
  }

  static String waiting(Context context) {
    SharedPreferences store = FeedStore.prefs(context);
    // An empty string means there is no waiting message; only a ShinyForMe request can wait.
    if (!store.getBoolean("shiny", false)) return "";
    AccountSession.Snapshot session = GameAccount.snapshot();
    if (session.key.isEmpty()) return UiStrings.t("ShinyForMe solicitado · esperando la cuenta de Pokémon GO");
    // The message names the trainer when the selected feed has no stored identifier for this
    // account key.
    if ((PokemodFeed.selected(store) && AccountRegistry.identifier(context, session.key, "pokemod").isEmpty())
        || (PgsharpFeed.selected(store) && AccountRegistry.identifier(context, session.key, "pgsharp").isEmpty()))
      return UiStrings.t("ShinyForMe en espera · falta el ID de ") + session.trainer
          + UiStrings.t(". Se obtiene automáticamente al completar una incursión con Ixtarex activo.");
    return "";
  }
}
