// Stand-in for Amplify's result callback.
package com.amplifyframework.core;

public interface Consumer<T> {
    void accept(T value);
}
