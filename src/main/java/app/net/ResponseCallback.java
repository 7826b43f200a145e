/*
 * Delivers parsed results, or an error string or exception, to callers.
 */
package app.net;

public interface ResponseCallback {

    void onError(Object error);

    void onSuccess(Object result);
}
