// Stand-in for the Firebase Cloud Storage SDK's upload: copies a local file into the storage folder.
package com.google.firebase.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    private final File source;

    UploadTask(StorageReference reference, File source) {
        super(reference);
        this.source = source;
    }

    @Override
    TaskSnapshot work() throws IOException {
        File target = reference.file();
        target.getParentFile().mkdirs();
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new TaskSnapshot(new StorageMetadata(reference.path));
    }

    /**
     * This holds only metadata, while Firebase's upload snapshot also reports byte counts.
     */
    public static class TaskSnapshot {
        private final StorageMetadata metadata;

        TaskSnapshot(StorageMetadata metadata) {
            this.metadata = metadata;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }
    }
}
