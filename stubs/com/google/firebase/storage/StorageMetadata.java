// Stand-in for the Firebase Cloud Storage SDK's file metadata.
package com.google.firebase.storage;

/**
 * This holds only a path, while Firebase's metadata also carries size, content type and more.
 */
public class StorageMetadata {
    private final String path;

    StorageMetadata(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
