/*
 * Decides whether the user is logged in by checking for a stored token, and can open the login
 * screen when none is found.
 */
package app.login;

import android.content.Context;

import com.vallano.moment.module.login.LoginActivity;

import app.media2.PrefsUtil;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.anko.internals.AnkoInternals;

import kotlin.Pair;

public final class LoginCheckKt {

    /**
     * 验证登录
     *
     * @return true 已登陆过
     */
    public static final boolean checkLogin(Context checkLogin, boolean z) {
        Intrinsics.checkNotNullParameter(checkLogin, "<this>");
        CharSequence charSequenceF = PrefsUtil.getString(checkLogin, "token", "");
        // A null or zero-length token means not logged in; any other value counts as logged in.
        if (!(charSequenceF == null || charSequenceF.length() == 0)) {
            return true;
        }
        // A missing token launches LoginActivity only when z is true; the result is false either
        // way.
        if (z) {
            AnkoInternals.internalStartActivity(checkLogin, LoginActivity.class, new Pair[0]);
        }
        return false;
    }

    // Default-argument bridge: bit 0 of the mask means z was left out and defaults to false
    public static boolean checkLogin$default(Context context, boolean z, int i, Object obj) {
        return checkLogin(context, (i & 1) != 0 ? false : z);
    }
}
