/*
 * Keeps chat-room flags, the user's role and country type, qiniuUrl1 and qiniuUrl2, and a
 * domain-replacement switch with its two domain strings in memory, and mirrors every write into a
 * private preferences file. init must run first: it opens the file through the application context
 * and reloads each field. Keys that were never written fall back to false, 0 or an empty string.
 * Each setter changes the field and then asks save to persist it, while getters read only memory.
 */
package app.push

import android.content.Context
import android.content.SharedPreferences

/**
 * Live chat-room state and the user's room settings, kept in memory and in their own preferences
 * file; init loads what the last run stored.
 *
 * statusFlag: the chat room is open (chatroom_status status == 0).
 * displayFlag: the room features are shown (open, or the status says channels == 0).
 */
object ChatRoomState {
    /**
     * Null until init runs. While it is null, save does nothing, so setters still change memory
     * but nothing reaches disk or survives a restart.
     */
    private var prefs: SharedPreferences? = null

    private var statusFlag = false
    private var displayFlag = false
    private var role = 0
    private var countryType = 0
    private var qiniuUrl1 = ""
    private var qiniuUrl2 = ""
    private var domainReplace = false
    private var originalDomain = ""
    private var newDomain = ""

    fun init(context: Context) {
        // Going through the application context keeps this long-lived object from holding on to an
        // Activity.
        val sp = context.applicationContext.getSharedPreferences("chat_room_state", Context.MODE_PRIVATE)
        prefs = sp
        statusFlag = sp.getBoolean("statusFlag", false)
        displayFlag = sp.getBoolean("displayFlag", false)
        role = sp.getInt("role", 0)
        countryType = sp.getInt("countryType", 0)
        // getString is typed nullable, so the elvis keeps each string field non-null.
        qiniuUrl1 = sp.getString("qiniuUrl1", "") ?: ""
        qiniuUrl2 = sp.getString("qiniuUrl2", "") ?: ""
        domainReplace = sp.getBoolean("domainReplace", false)
        originalDomain = sp.getString("originalDomain", "") ?: ""
        newDomain = sp.getString("newDomain", "") ?: ""
    }

    /**
     * Opens an editor and runs the caller's puts on it through Kotlin's apply scope function. It
     * then calls Editor.apply, which updates the in-memory preference map at once and writes to
     * disk in the background.
     */
    private fun save(block: SharedPreferences.Editor.() -> Unit) {
        prefs?.edit()?.apply(block)?.apply()
    }

    fun isStatusFlag(): Boolean = statusFlag

    fun setStatusFlag(open: Boolean) {
        statusFlag = open
        save { putBoolean("statusFlag", open) }
    }

    fun isClosed(): Boolean = !statusFlag

    fun setDisplayFlag(display: Boolean) {
        displayFlag = display
        save { putBoolean("displayFlag", display) }
    }

    /**
     * True while displayFlag is false, which is also the state before init and on a first run.
     */
    fun isRestricted(): Boolean = !displayFlag

    fun userRole(): Int = role

    fun setRole(role: Int) {
        this.role = role
        save { putInt("role", role) }
    }

    fun setCountryType(type: Int) {
        countryType = type
        save { putInt("countryType", type) }
    }

    fun qiniuUrl1(): String = qiniuUrl1

    fun setQiniuUrl1(url: String) {
        qiniuUrl1 = url
        save { putString("qiniuUrl1", url) }
    }

    fun qiniuUrl2(): String = qiniuUrl2

    fun setQiniuUrl2(url: String) {
        qiniuUrl2 = url
        save { putString("qiniuUrl2", url) }
    }

    fun isDomainReplace(): Boolean = domainReplace

    fun setDomainReplace(replace: Boolean) {
        domainReplace = replace
        save { putBoolean("domainReplace", replace) }
    }

    fun originalDomain(): String = originalDomain

    fun setOriginalDomain(domain: String) {
        originalDomain = domain
        save { putString("originalDomain", domain) }
    }

    fun newDomain(): String = newDomain

    fun setNewDomain(domain: String) {
        newDomain = domain
        save { putString("newDomain", domain) }
    }
}
