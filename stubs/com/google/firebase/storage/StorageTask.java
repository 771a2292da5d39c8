// Stand-in for the Firebase Cloud Storage SDK's task: work on the storage thread, listeners on the main looper.
package com.google.firebase.storage;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This offers only success and failure listeners, pause and resume, while Firebase's task also has
 * progress and completion listeners, cancel and result getters.
 */
public abstract class StorageTask<T> {
    final StorageReference reference;
    private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean paused;
    private boolean done;
    private boolean ran;
    private T result;
    private Exception error;

    StorageTask(StorageReference reference) {
        this.reference = reference;
    }

    abstract T work() throws Exception;

    void start() {
        reference.storage.started(this);
        FirebaseStorage.EXECUTOR.execute(this::step);
    }

    // Runs on the storage thread; a paused task keeps its outcome until resume() schedules it again.
    private void step() {
        synchronized (this) {
            if (paused || done) {
                return;
            }
        }
        if (!ran) {
            try {
                result = work();
            } catch (Exception e) {
                error = e;
            }
            ran = true;
        }
        List<Object> listeners;
        synchronized (this) {
            if (paused) {
                return;
            }
            done = true;
            listeners = new ArrayList<Object>(error == null ? successListeners : failureListeners);
        }
        reference.storage.finished(this);
        deliver(listeners);
    }

    // Calls those of the listeners that are still registered (and of the outcome's kind) on the main looper.
    private void deliver(List<Object> listeners) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Object listener : listeners) {
                synchronized (this) {
                    if (!(error == null ? successListeners : failureListeners).contains(listener)) {
                        continue;
                    }
                }
                if (error == null) {
                    @SuppressWarnings("unchecked")
                    OnSuccessListener<? super T> success = (OnSuccessListener<? super T>) listener;
                    success.onSuccess(result);
                } else {
                    ((OnFailureListener) listener).onFailure(error);
                }
            }
        });
    }

    private <L> StorageTask<T> addListener(List<L> listeners, L listener) {
        boolean late;
        synchronized (this) {
            listeners.add(listener);
            late = done;
        }
        if (late) {
            deliver(Collections.<Object>singletonList(listener));
        }
        return this;
    }

    public StorageTask<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return addListener(successListeners, listener);
    }

    // The listener is dropped when the activity stops.
    public StorageTask<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity stopped) {
                synchronized (StorageTask.this) {
                    successListeners.remove(listener);
                }
                stopped.unregisterActivityLifecycleCallbacks(this);
            }

            @Override
            public void onActivityCreated(Activity a, Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        });
        return addOnSuccessListener(listener);
    }

    public StorageTask<T> addOnFailureListener(OnFailureListener listener) {
        return addListener(failureListeners, listener);
    }

    /**
     * Pausing never stops a copy that has begun: work() still finishes and only the outcome waits
     * for resume(), while Firebase halts the transfer itself.
     */
    public synchronized boolean pause() {
        if (done || paused) {
            return false;
        }
        paused = true;
        return true;
    }

    public boolean resume() {
        synchronized (this) {
            if (!paused) {
                return false;
            }
            paused = false;
        }
        FirebaseStorage.EXECUTOR.execute(this::step);
        return true;
    }
}
