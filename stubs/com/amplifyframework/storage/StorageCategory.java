// Stand-in for Amplify Storage: PUTs the file to <api.base>/storage/public/<key>, calls back on its worker thread, as Amplify does (not the main thread).
package com.amplifyframework.storage;

import com.amplifyframework.core.Consumer;
import com.amplifyframework.storage.result.StorageUploadFileResult;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

public class StorageCategory {
    /**
     * Returns nothing here, unlike Amplify, which returns an upload operation.
     */
    public void uploadFile(String key, File local, Consumer<StorageUploadFileResult> onSuccess, Consumer<StorageException> onError) {
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("api.base") + "/storage/public/" + key).openConnection();
                c.setRequestMethod("PUT");
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    Files.copy(local.toPath(), out);
                }
                int code = c.getResponseCode();
                if (code >= 300) throw new IOException("HTTP " + code);
            } catch (Exception e) {
                onError.accept(new StorageException("Upload failed", e));
                return;
            }
            onSuccess.accept(new StorageUploadFileResult(key));
        }).start();
    }
}
