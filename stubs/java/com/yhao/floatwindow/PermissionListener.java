// Stand-in for FloatWindow (com.yhao.floatwindow), which the registry does not serve: told whether
// the overlay permission lets the window show.
package com.yhao.floatwindow;

public interface PermissionListener {
    void onSuccess();

    void onFail();
}
