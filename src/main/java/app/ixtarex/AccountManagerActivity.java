/*
 * Full-screen host for AccountManagerPanel, opened from home, the settings list and the quick
 * menu. The panel's return button and back close the activity; opened from the overlay, they bring
 * the game back to the front.
 */
package app.ixtarex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;

public final class AccountManagerActivity extends Activity {
    static void open(Context context) {
        Intent intent = new Intent(context, AccountManagerActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(OverlayService.OVER_GAME, true);
        context.startActivity(intent);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(0xff0a1421);
        getWindow().setNavigationBarColor(0xff0a1421);
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(0xff0a1421);
        scroll.addView(new AccountManagerPanel(this, () -> OverlayService.finishOverGame(this)));
        setContentView(scroll);
    }

    @Override public void onBackPressed() { OverlayService.finishOverGame(this); }
}
