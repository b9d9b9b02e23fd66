/*
 * Groups callback interfaces for asynchronous results; GenericCallback and VoidCallback also
 * report an error code with text, while ListCallback and ResultCallback only deliver a result.
 */
package com.zalteria.sdk.android;

import java.util.List;

public class Callbacks {
    public interface GenericCallback<E> {
        void onSuccess(E results);
        void onError(int error, String text);
    }

    public interface ListCallback<E> {
        void onSuccess(List<E> results);
    }

    public interface ResultCallback<T> {
        void onResult(T object);
    }

    public interface VoidCallback {
        void onSuccess();
        void onError(int error, String text);
    }
}
