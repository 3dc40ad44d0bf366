/*
 * Hands every broadcast it receives to UpdateDownloads.completed with the same context and intent.
 */
package app.ixtarex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Forwards download-completion broadcasts to UpdateDownloads. */
public final class UpdateDownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UpdateDownloads.completed(context, intent);
    }
}
