// Stand-in for the Firebase Cloud Storage SDK's reference: a path under the local storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class StorageReference {
    final FirebaseStorage storage;
    final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String subPath) {
        StringBuilder result = new StringBuilder(path);
        for (String name : subPath.split("/")) {
            if (!name.isEmpty()) {
                result.append(result.length() > 0 ? "/" : "").append(name);
            }
        }
        return new StorageReference(storage, result.toString());
    }

    public String getPath() {
        return "/" + path;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public String toString() {
        return "gs://" + FirebaseStorage.BUCKET + "/" + path;
    }

    File file() {
        return new File(storage.folder, path);
    }

    /**
     * The URI's path is used as a local file path, so content URIs fail in this stub, unlike
     * Firebase, which opens them through the content resolver.
     */
    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask(this, new File(uri.getPath()));
        task.start();
        return task;
    }

    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask(this, destination);
        task.start();
        return task;
    }

    public Task<Void> delete() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        FirebaseStorage.EXECUTOR.execute(() -> {
            if (file().isFile() && file().delete()) {
                source.setResult(null);
            } else {
                // Firebase fails here with a StorageException instead.
                source.setException(new FileNotFoundException("Object does not exist at location: " + this));
            }
        });
        return source.getTask();
    }

    public List<UploadTask> getActiveUploadTasks() {
        return storage.activeTasks(UploadTask.class, path);
    }

    public List<FileDownloadTask> getActiveDownloadTasks() {
        return storage.activeTasks(FileDownloadTask.class, path);
    }
}
