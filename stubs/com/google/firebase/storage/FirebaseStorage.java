// Stand-in for the Firebase Cloud Storage SDK (not served here): files kept in a local folder.
package com.google.firebase.storage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps one shared instance, a folder under the temp directory and a list of running tasks that
 * activeTasks filters by path.
 */
public class FirebaseStorage {
    static final String BUCKET = "local-bucket";
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "storage");
        thread.setDaemon(true);
        return thread;
    });
    private static FirebaseStorage instance;

    final File folder = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
    private final List<StorageTask<?>> activeTasks = new ArrayList<>();

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReferenceFromUrl(String url) {
        String prefix = "gs://" + BUCKET;
        if (!url.equals(prefix) && !url.startsWith(prefix + "/")) {
            throw new IllegalArgumentException("Not a location in this storage: " + url);
        }
        return getReference().child(url.substring(prefix.length()));
    }

    synchronized void started(StorageTask<?> task) {
        activeTasks.add(task);
    }

    synchronized void finished(StorageTask<?> task) {
        activeTasks.remove(task);
    }

    // Tasks at the reference's path or below it, oldest first.
    synchronized <T> List<T> activeTasks(Class<T> type, String path) {
        List<T> tasks = new ArrayList<>();
        for (StorageTask<?> task : activeTasks) {
            String taskPath = task.reference.path;
            if (type.isInstance(task) && (path.isEmpty() || taskPath.equals(path) || taskPath.startsWith(path + "/"))) {
                tasks.add(type.cast(task));
            }
        }
        return tasks;
    }
}
