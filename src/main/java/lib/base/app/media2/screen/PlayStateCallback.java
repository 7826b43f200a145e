/*
 * Result callback for ScreenDevice search and play requests.
 */
package lib.base.app.media2.screen;

public interface PlayStateCallback {
    void onSuccess();

    void onFailure();
}
