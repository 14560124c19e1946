// Stand-in for Amplify's StorageUploadFileResult.
package com.amplifyframework.storage.result;

public class StorageUploadFileResult {
    private final String key;

    public StorageUploadFileResult(String key) { this.key = key; }

    public String getKey() { return key; }
}
