// Stand-in for the Firebase Cloud Storage SDK's download: copies a stored file into a local file.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    private final File destination;

    FileDownloadTask(StorageReference reference, File destination) {
        super(reference);
        this.destination = destination;
    }

    @Override
    TaskSnapshot work() throws IOException {
        File source = reference.file();
        if (!source.isFile()) {
            throw new FileNotFoundException("Object does not exist at location: " + reference);
        }
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new TaskSnapshot();
    }

    /**
     * This snapshot is empty in this stub, while Firebase's download snapshot reports byte counts
     * such as getBytesTransferred() and getTotalByteCount().
     */
    public static class TaskSnapshot {
    }
}
