// Stand-in for FloatWindow (com.yhao.floatwindow), which the registry does not serve: one floating
// window, as FloatWindow.get(tag) returns it.
package com.yhao.floatwindow;

import android.view.View;

public abstract class IFloatWindow {
    public abstract void show();

    public abstract void hide();

    public abstract boolean isShowing();

    public abstract int getX();

    public abstract int getY();

    public abstract void updateX(int x);

    public abstract void updateY(int y);

    public abstract View getView();

    abstract void dismiss();
}
