/*
 * Negative-button handler of the splash connection-error dialog: it dismisses the dialog and
 * finishes the splash activity, closing that screen.
 */
package chat.blackout.app.activities;

import android.content.DialogInterface;

final class CloseAppListener implements DialogInterface.OnClickListener {
    final SplashActivity activity;

    CloseAppListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        activity.finish();
    }
}
