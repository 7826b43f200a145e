// Stand-in for Umeng (com.umeng.analytics), which the registry does not serve: analytics are not
// collected here, so this does nothing.
package com.umeng.analytics;

public final class MobclickAgent {
    public enum PageMode {
        AUTO
    }

    private MobclickAgent() {
    }

    public static void setPageCollectionMode(PageMode mode) {
    }
}
