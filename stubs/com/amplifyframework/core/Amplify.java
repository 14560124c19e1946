// Stand-in for AWS Amplify: only the Storage category the app uses.
package com.amplifyframework.core;

import com.amplifyframework.storage.StorageCategory;

public final class Amplify {
    public static final StorageCategory Storage = new StorageCategory();
}
