package app.net;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class UrlChecker {
    public static final Scheme Companion = new Scheme(null);


    public static final class Scheme {
        public Scheme() {
        }

        public Scheme(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final boolean isHttp(String str) {
            if (str != null && str.length() > 6) {
                String strSubstring = str.substring(0, 7);
                Intrinsics.checkNotNullExpressionValue(strSubstring, "(this as java.lang.Strin…ing(startIndex, endIndex)");
                if (StringsKt.equals(strSubstring, "http://", true)) {
                    return true;
                }
            }
            return false;
        }

        public final boolean isHttps(String str) {
            if (str != null && str.length() > 7) {
                String strSubstring = str.substring(0, 8);
                Intrinsics.checkNotNullExpressionValue(strSubstring, "(this as java.lang.Strin…ing(startIndex, endIndex)");
                if (StringsKt.equals(strSubstring, "https://", true)) {
                    return true;
                }
            }
            return false;
        }

        public final boolean isHttpOrHttps(String str) {
            // Null or empty input is false; otherwise either prefix counts.
            return (str == null || str.length() == 0 || (!isHttp(str) && !isHttps(str))) ? false : true;
        }
    }

    public static final boolean isUrl(String str) {
        return Companion.isHttpOrHttps(str);
    }

    /**
     * True when str names a file on this device.
     */
    public static final boolean isFileExists(String str) {
        // Null or empty input returns false before any File is built.
        return str != null && str.length() > 0 && new java.io.File(str).exists();
    }
}
