/*
 * Collects helpers for storage paths, camera and gallery intents, text and size formatting,
 * file-type and image-size JSON, screen metrics and network checks, plus one-time setup of the
 * Universal Image Loader singleton. The only shared state is the two private companion fields at
 * the end. initImageLoader fills imageLoaderConfig, initDisplayOptions fills displayOptions, and
 * each returns early once its field is set, so repeat calls do nothing. Display options are read
 * back through getImageLoaderConfig, which returns the DisplayImageOptions, not the loader
 * configuration. The remaining helpers work only from the context, path or storage they are given
 * and keep nothing.
 */
package app.media2

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.ViewConfiguration
import android.widget.EditText
import androidx.core.content.FileProvider
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.download.BaseImageDownloader
import java.io.File
import java.util.UUID
import kotlin.math.ceil
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer

class MediaHelper {
    companion object {
        fun isSdCardMounted(): Boolean {
            return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
        }

        /**
         * Builds a folder under the external storage root, adding s as a subfolder when it is not
         * null, and creates any missing levels. The File is returned even if mkdirs did not
         * succeed.
         */
        fun getAppDir(s: String?) : File {
            val root =
                File(Environment.getExternalStorageDirectory(), "gqjExt" + if (s != null) "/$s" else "")
            if (!root.exists()) {
                root.mkdirs()
            }
            return root
        }

        /**
         * Returns true when the trimmed text fails the check. With i of 0 only emptiness counts;
         * otherwise text shorter than i also fails, so "ab " with i of 3 trims to length 2 and is
         * invalid.
         */
        fun isEditTextInvalid(editText: EditText, i: Int): Boolean {
            if (i == 0) {
                return editText.text.toString().trim().isEmpty()
            }
            return !(!editText.text.toString().trim().isEmpty()
                    && editText.text.toString().trim().length >= i)
        }

        /**
         * 拍照获取图片
         */
        fun takePhoto(activity: Activity, requestCode: Int, targetFile: File) {
            // Nothing is launched when external storage is not mounted, so the caller gets no
            // result for requestCode in that case.
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)//"android.media.action.IMAGE_CAPTURE"
            if (MediaHelper.isSdCardMounted()) {
                val root =
                    File(Environment.getExternalStorageDirectory(), "")
                if (!root.exists()) {
                    root.mkdirs()
                }
                var targetUri: Uri?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From Android N a file Uri handed to another app throws, so a content Uri is
                    // made through FileProvider. The authority is the package name plus
                    // ".fileprovider" and must match a provider the app declares, and the read
                    // grant lets the camera app use the Uri.
                    targetUri = FileProvider.getUriForFile(
                        activity,
                        activity.packageName + ".fileprovider",
                        targetFile
                    )//通过FileProvider创建一个content类型的Uri
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else {
                    targetUri = Uri.fromFile(targetFile)
                }

                // With EXTRA_OUTPUT set, the picture goes to targetFile rather than into the
                // result, so callers read that file once the result arrives.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, targetUri)
                activity.startActivityForResult(intent, requestCode)
            }
        }

        @SuppressLint("ShowToast")
        fun pickImage(context: Activity, requestCode: Int) {//选取图片
            try {
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

                // Starts the picker only when some activity can handle ACTION_PICK on images.
                // Otherwise, or on any exception, the call silently does nothing.
                if (intent.resolveActivity(context.packageManager) != null) {
                    context.startActivityForResult(intent, requestCode)
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Counts longer than four characters are parsed as an Int and shown in units of ten
         * thousand with one decimal and a w suffix, so "12345" becomes "1.2w". Shorter strings,
         * non-numeric text and numbers beyond Int range come back unchanged because the parse
         * failure is swallowed.
         */
        fun formatCount(count: String):String{
            var value = count
            try {
                if (value.length>4) {
                    value =
                        "${String.format("%.1f",Integer.parseInt(value).toFloat()/10000)}w"
                }
            }catch (e :Exception){}
            return value
        }

        /**
         * Returns a new, not yet created .png path with a random UUID name under .cache/image in
         * the app's external files directory, creating that directory first.
         */
        fun createCacheImageFile(context: Context): File {
            val appDir = File(context.getExternalFilesDir(""), ".cache/image")

            if (!appDir.exists()) {
                appDir.mkdirs()
            }
            return File(appDir, UUID.randomUUID().toString()+".png")
        }

        /**
         * Maps the extension to a coarse category by case-sensitive suffix match, so "a.PDF" stays
         * "undefined". The first matching branch wins, and unknown extensions keep the default.
         */
        fun getFileType(path: String): String {
            var type = "undefined"
            if (path.endsWith(".docx") || path.endsWith(".doc")) {//doc
                type = "word"
            } else if (path.endsWith(".xlsx") || path.endsWith(".xls")) {//excel
                type = "excel"
            } else if (path.endsWith(".pptx") || path.endsWith(".ppt")) {//ppt
                type = "ppt"
            } else if (path.endsWith(".pdf")) {//pdf
                type = "pdf"
            } else if (path.endsWith(".zip") || path.endsWith(".rar") || path.endsWith(".gzip")) {//zip,rar,gzip
                type = "zip"
            } else if (path.endsWith(".txt") || path.endsWith(".config")) {
                type = "txt"
            }
            return type
        }

        fun getFileName(path: String): String {
            // With no slash, lastIndexOf gives -1 and the whole path is returned.
            return path.substring(path.lastIndexOf("/") + 1)
        }

        /**
         * Resolves a Uri to a file path through the MediaStore DATA column. A null uri, an empty
         * cursor or any other failure ends in the catch and yields null, and a null query result
         * also yields null. A row whose value is null or the text "null" yields an empty string.
         */
        fun getPathFromUri(uri: Uri?, activity: Activity): String? {
            try {
                val columns = arrayOf(MediaStore.Images.Media.DATA)
                val cursor = activity.contentResolver.query(uri!!, columns, null, null, null) ?: return null
                // use closes the cursor even when reading the column throws.
                val path = cursor.use {
                    cursor.moveToFirst()
                    cursor.getString(cursor.getColumnIndex(columns[0]))
                }
                return if (path != null && path != "null") {
                    path
                } else {
                    ""
                }
            }catch (e:Exception){}
            return null
        }

        fun getImageSizeJson(path: String): String {
            val options = BitmapFactory.Options()
            // Only the header is read: with inJustDecodeBounds the decoder fills outWidth and
            // outHeight without allocating pixels, and for an unreadable file both come back as
            // -1.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            return "{\"imgParams\":{\"width\":" + options.outWidth + ",\"height\":" + options.outHeight+"}}"
        }

        fun buildFileInfoJson(path:String):String{
            val file = File(path)
            val name = file.name
            // A missing file has length 0, so it is reported as "0B" with its category still taken
            // from the extension.
            return "{\"fileName\":\"" + name + "\",\"fileSize\":\"" + formatFileSize(file.length()) + "\",\"fileType\":\"" + getFileType(path) + "\"}"
        }

        /**
         * Sizes under 1024 bytes stay in bytes. Larger values are rounded up to whole kilobytes
         * and switch to whole megabytes only above 1024 KB: 1536 gives "2k", exactly 1048576 gives
         * "1024k", and 3000000 gives "3m".
         */
        fun formatFileSize(i: Long): String {
            return when {
                i < 1024 -> "${i}B"
                i/1024.0 > 1024 -> "${ceil(i/1024.0/1024.0).toInt()}m"
                else -> "${ceil(i/1024.0).toInt()}k"
            }
        }

        fun getImageSize(path: String,function:(Int, Int) -> Unit): String {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            val w = options.outWidth
            val h = options.outHeight
            // The callback receives the same width and height that go into the returned JSON, so
            // callers can use the numbers without parsing the string.
            function(w,h)
            return "{\"imgParams\":{\"width\":" + w + ",\"height\":" + h+"}}"
        }

        fun setDisplayOptions(options: DisplayImageOptions?) {
            displayOptions = options
        }

        fun initImageLoader(context: Context?) {
            // The stored configuration marks the singleton as set up. Only the first call
            // configures ImageLoader, and later calls, even with another context, are ignored.
            if (imageLoaderConfig != null) {
                return
            }
            // Memory cache is a 2 MB LRU. The disk cache holds up to 100 MB or 200 files with
            // MD5-hashed names, and up to 10 threads load images.
            val config = ImageLoaderConfiguration.Builder(context)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSizePercentage(13)
                .diskCacheSize(100 * 1024 * 1024)
                .diskCacheFileCount(200)
                .diskCacheFileNameGenerator(Md5FileNameGenerator())
                .threadPoolSize(10)
                .imageDownloader(BaseImageDownloader(context))
                .writeDebugLogs()
                .build()
            imageLoaderConfig = config
            ImageLoader.getInstance().init(config)
        }

        fun initDisplayOptions() {
            // getImageLoaderConfig returns displayOptions, so this returns early once options
            // exist, including options set earlier through setDisplayOptions.
            if (getImageLoaderConfig() != null) {
                return
            }
            // RGB_565 stores two bytes per pixel instead of four, halving bitmap memory at the
            // cost of the alpha channel.
            val options = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(FadeInBitmapDisplayer(1500))
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(FadeInBitmapDisplayer(388))
                .build()
            setDisplayOptions(options)
        }

        fun getImageLoaderConfig(): DisplayImageOptions? {
            return displayOptions
        }

        fun getAppVersionName(activity: Context): String {
            var versionName = ""
            val pm = activity.packageManager
            try {
                val pi = pm.getPackageInfo(activity.packageName, 0)
                // A null versionName keeps the empty default, and a missing package also leaves it
                // empty.
                versionName = pi.versionName ?: versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return versionName
        }

        @JvmStatic
        fun getScreenWidth(context: Context): Int {
            val dm = context.getResources().getDisplayMetrics()
            return dm.widthPixels
        }

        @JvmStatic
        fun getScreenHeight(context: Context): Int {
            val dm = context.getResources().getDisplayMetrics()
            return dm.heightPixels
        }

        fun getDensity(context: Context): Float {
            val dm = context.getResources().getDisplayMetrics()
            return dm.density
        }

        @JvmStatic
        fun dpToPx(context: Context, dp: Float): Float {
            // Pixels are dp times density, so 10 dp at density 2.0 gives 20 px; the result is not
            // rounded.
            val density = getDensity(context).toFloat()
            return dp * density
        }

        fun getStatusBarHeight(context: Context): Int {
            var res = 0
            // Looks up the framework's status_bar_height dimension by name. When it is not found
            // the id is 0 and the height stays 0.
            val resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                res = context.getResources().getDimensionPixelSize(resourceId)
            }
            return res
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        fun hasNavigationBar(context: Context): Boolean {
            val result: Boolean
            val res = context.resources
            val resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android")
            // When the framework exposes config_showNavigationBar, its value is used unless the
            // qemu.hw.mainkeys property overrides it. "1" means hardware keys and so no navigation
            // bar, "0" forces one, and any other value keeps the resource value.
            if (resourceId != 0) {
                var hasNav = res.getBoolean(resourceId)

                val sNavBarOverride = MediaHelper.getMainKeysProperty()
                if ("1" == sNavBarOverride) {
                    hasNav = false
                } else if ("0" == sNavBarOverride) {
                    hasNav = true
                }
                result = hasNav
            } else {// fallback
                // Without the resource, a device that lacks a permanent menu key is assumed to
                // show a navigation bar.
                result = !ViewConfiguration.get(context).hasPermanentMenuKey()
            }
            return result
        }

        fun getNavigationBarHeight(context: Context) : Int{
            var result = 0
            // Returns 0 whenever no navigation bar is detected, even if the dimension exists.
            if (hasNavigationBar(context)) {
                val res = context.resources
                val resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android")
                if (resourceId > 0) {
                    result = res.getDimensionPixelSize(resourceId)
                }
            }
            return result
        }

        fun getMainKeysProperty() : String?{
            var property: String? = null
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return property
            }
            try {
                // Reads the property through reflection on the hidden SystemProperties.get. Below
                // KitKat, or if anything in the reflective call throws, null is returned.
                Class.forName("android.os.SystemProperties")
                    .getDeclaredMethod("get", String::class.java)
                    .run {
                        isAccessible = true
                        property = invoke(null, "qemu.hw.mainkeys") as String
                    }
            } catch (ignored: Throwable) { }
            return property
        }

        fun isNetworkAvailable(act:Context): Boolean{
            return try {
                val cm = act.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val netinfo = cm.activeNetworkInfo
                // True only when an active network exists and reports itself available. Any
                // exception, including a failed cast of the service, gives false.
                if (netinfo != null && netinfo.isAvailable) {
                    true
                } else false
            }catch (e:Exception){ false}
        }

        /**
         * Declared inside the companion, so callers need the companion in scope. Elements are
         * written with toString and no quoting, so listOf(1, "a") becomes [1,a].
         */
        @JvmStatic
        fun List<*>.joinList(): String {
            return joinToString(prefix = "[", separator = ",", postfix = "]")
        }

        /**
         * Set once by initImageLoader and read only there, as its already-initialised flag.
         */
        private var imageLoaderConfig : ImageLoaderConfiguration?=null
        /**
         * Stays null until initDisplayOptions or setDisplayOptions runs; getImageLoaderConfig
         * hands it out.
         */
        private var displayOptions : DisplayImageOptions?=null
    }
}
