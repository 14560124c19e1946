// Stand-in for Amplify's StorageException.
package com.amplifyframework.storage;

public class StorageException extends Exception {
    /**
     * Takes no recovery suggestion, unlike Amplify's, which requires one.
     */
    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
