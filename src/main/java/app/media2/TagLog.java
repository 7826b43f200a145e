/*
 * The static log forwards to Companion.log, whose body is empty, so calls have no effect.
 */
package app.media2;

public final class TagLog {
    public static final Companion Companion = new Companion();

    public static final void log(String tag, String text) {
        Companion.log(tag, text);
    }

    public static final class Companion {

        public final void log(String tag, String text) {
        }
    }
}
