// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer), which the registry does not serve and
// whose native players (ijk/exo) cannot run here. Which engine class players use.
package com.shuyu.gsyvideoplayer.player;

public final class PlayerFactory {
    private static Class<? extends IPlayerManager> managerClass = SystemPlayerManager.class;
    private static IPlayerManager manager;

    private PlayerFactory() {
    }

    public static synchronized void setPlayManager(Class<? extends IPlayerManager> playManager) {
        managerClass = playManager;
        manager = null;
    }

    public static synchronized IPlayerManager getPlayManager() {
        if (manager == null) {
            try {
                manager = managerClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return manager;
    }
}
