/*
 * Repeat button of the splash error dialog. It re-arms the 5 second timeout and signs out and in
 * anonymously again. retried stays true, so the next timeout shows the dialog again instead of
 * retrying.
 */
package chat.blackout.app.activities;

import android.content.DialogInterface;

import com.google.firebase.auth.FirebaseAuth;

final class RetryListener implements DialogInterface.OnClickListener {
    final SplashActivity activity;

    RetryListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.handler.postDelayed(activity.timeoutRunnable, 5000);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signOut();
        auth.signInAnonymously().addOnCompleteListener(activity, new AuthListener(activity));
    }
}
