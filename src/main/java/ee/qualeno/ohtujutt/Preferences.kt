/*
 * Keeps user settings in the private "prefs" SharedPreferences file, which the preferences getter
 * fetches again on each access. Setters write with apply(), which updates memory at once and saves
 * to disk in the background. The content source and autoplay limit setters then post a change
 * event on the default EventBus.
 */
package ee.qualeno.ohtujutt

import android.content.Context
import android.content.SharedPreferences
import ee.qualeno.ohtujutt.model.ContentSource
import org.greenrobot.eventbus.EventBus

class Preferences(val context: Context) {
    companion object {
        private const val PREFERENCES = "prefs"
        private const val CONTENT_SOURCE_KEY = "contentSource"
        private const val PRIVACY_DIALOG_COMPLETED_KEY = "privacyDialogCompleted"
        private const val MAX_AUTOPLAY_LIMIT_KEY = "maxAutoplayLimit"

        private const val DEFAULT_AUTOPLAY_LIMIT = 30
    }

    class ContentSourceDidChangeEvent

    class MaxAutoplayLimitDidChangeEvent

    private val preferences: SharedPreferences
        get() = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    var contentSource: ContentSource? get() {
        // Stored enum names map back to OHTUJUTT or SKAZKI. A missing key or any other string
        // gives null, which MainActivity reads as no source chosen yet.
        return when (preferences.getString(CONTENT_SOURCE_KEY, null)) {
            ContentSource.OHTUJUTT.name -> ContentSource.OHTUJUTT
            ContentSource.SKAZKI.name -> ContentSource.SKAZKI
            else -> null
        }
    }

    set(contentSource) {
        // Null removes the key, so the getter returns null again. The change event is posted in
        // both branches, even when the value is unchanged.
        if (contentSource != null) {
            preferences.edit().putString(CONTENT_SOURCE_KEY, contentSource.name).apply()
        } else {
            preferences.edit().remove(CONTENT_SOURCE_KEY).apply()
        }

        EventBus.getDefault().post(ContentSourceDidChangeEvent())
    }

    fun setPrivacyDialogCompleted(completed: Boolean) {
        preferences.edit().putBoolean(PRIVACY_DIALOG_COMPLETED_KEY, completed).apply()
    }

    val privacyDialogCompleted: Boolean get() {
        // Reads false until setPrivacyDialogCompleted has stored a value.
        return preferences.getBoolean(PRIVACY_DIALOG_COMPLETED_KEY, false)
    }

    var maxAutoplayLimit: Int set(maxAutoplayLimit) {
        preferences.edit().putInt(MAX_AUTOPLAY_LIMIT_KEY, maxAutoplayLimit).apply()

        EventBus.getDefault().post(MaxAutoplayLimitDidChangeEvent())
    }

    get() {
        // Gives 30 when nothing has been saved. The setter stores any value unchecked.
        return preferences.getInt(MAX_AUTOPLAY_LIMIT_KEY, DEFAULT_AUTOPLAY_LIMIT)
    }
}
