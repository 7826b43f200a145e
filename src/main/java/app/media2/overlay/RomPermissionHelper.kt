package app.media2.overlay

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * ROM checks (by the device maker) and the overlay ("draw over other apps") permission.
 */
object RomPermissionHelper {
    @JvmStatic
    fun isMiui(): Boolean = Build.MANUFACTURER.equals("Xiaomi", true)

    @JvmStatic
    fun isEmui(): Boolean = Build.MANUFACTURER.equals("HUAWEI", true) || Build.MANUFACTURER.equals("HONOR", true)

    @JvmStatic
    fun isFlyme(): Boolean = Build.MANUFACTURER.equals("Meizu", true)

    /**
     * Overlays are always allowed below API 23.
     */
    @JvmStatic
    fun canDrawOverlays(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)

    /**
     * Opens MIUI's own permission page for this app; elsewhere, or when it is missing, the app's
     * system settings page.
     */
    @JvmStatic
    fun openPermissionSettings(context: Context) {
        val miui = Intent("miui.intent.action.APP_PERM_EDITOR")
            .putExtra("extra_pkgname", context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            if (isMiui()) {
                context.startActivity(miui)
                return
            }
        } catch (e: ActivityNotFoundException) {
        }
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
