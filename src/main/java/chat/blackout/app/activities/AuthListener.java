/*
 * Completion callback for the anonymous Firebase sign-in started by the splash screen. On success
 * it attaches a VariablesListener to the database's "variables" node. On failure it does nothing,
 * which leaves the splash timeout to retry.
 */
package chat.blackout.app.activities;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.database.FirebaseDatabase;

final class AuthListener implements OnCompleteListener<AuthResult> {
    final SplashActivity activity;

    AuthListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onComplete(Task<AuthResult> task) {
        if (task.isSuccessful()) {
            FirebaseDatabase.getInstance().getReference().child("variables").addValueEventListener(new VariablesListener(activity));
        }
    }
}
