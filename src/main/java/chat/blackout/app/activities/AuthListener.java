package chat.blackout.app.activities;

import com.google.android.gms.tasks.e;
import com.google.android.gms.tasks.i;
import com.google.firebase.auth.d;
import com.google.firebase.database.f;

final class AuthListener implements e<d> {
    final SplashActivity activity;

    AuthListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void a(i<d> task) {
        if (task.b()) {
            f.a().b().a("variables").a(new VariablesListener(activity));
        }
    }
}
