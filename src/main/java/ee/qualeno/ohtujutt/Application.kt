/*
 * Sets up the app process. It builds one shared instance of each manager, installs a default font
 * through ViewPump and listens on the default EventBus, where audio events become analytics counts
 * and history updates. A lifecycle callback tracks whether an activity is in the foreground and
 * posts an event whenever the main activity starts. When no content source is stored yet, it picks
 * one from the language string.
 */
package ee.qualeno.ohtujutt

import android.app.Activity
import android.os.Bundle

import com.gemius.sdk.GemiusSdk

import ee.qualeno.ohtujutt.manager.AnalyticsManager
import ee.qualeno.ohtujutt.manager.AudioManager
import ee.qualeno.ohtujutt.manager.DownloadManager
import ee.qualeno.ohtujutt.manager.FavoritesManager
import ee.qualeno.ohtujutt.manager.HistoryManager
import ee.qualeno.ohtujutt.manager.NetworkManager
import ee.qualeno.ohtujutt.model.ContentSource

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class Application : android.app.Application() {

    companion object {
        lateinit var shared: Application
    }

    lateinit var preferences: Preferences
    lateinit var audioManager: AudioManager
    lateinit var downloadManager: DownloadManager
    lateinit var favoritesManager: FavoritesManager
    lateinit var historyManager: HistoryManager
    lateinit var networkManager: NetworkManager
    lateinit var analyticsManager: AnalyticsManager

    var isVisible = false

    override fun onCreate() {
        super.onCreate()
        ///Initialize Gemius SDK
        GemiusSdk.init(this)
        // shared is set before the managers are built, and reading it before onCreate throws
        // because it is lateinit.
        shared = this
        preferences = Preferences(this)
        analyticsManager = AnalyticsManager(this)
        audioManager = AudioManager(this)
        downloadManager = DownloadManager(this)
        favoritesManager = FavoritesManager(this)
        historyManager = HistoryManager(this)
        networkManager = NetworkManager(this)

        ViewPump.init(ViewPump.builder()
            .addInterceptor(CalligraphyInterceptor(CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Inter.ttf")
                .build()))
            .build())

        // Registration comes after every manager is assigned, because the handlers below use
        // analyticsManager and historyManager, and an earlier delivery would hit an uninitialized
        // lateinit property.
        EventBus.getDefault().register(this)

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {

            override fun onActivityStarted(activity: Activity) {
                if (activity is MainActivity) {
                    EventBus.getDefault().post(DidBecomeActiveEvent())
                }
            }

            // isVisible is true only between an activity's resume and its pause. When one activity
            // replaces another, the old one pauses before the new one resumes, so the flag is
            // briefly false.
            override fun onActivityResumed(activity: Activity) {
                isVisible = true
            }

            override fun onActivityPaused(activity: Activity) {
                isVisible = false
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

            }

            override fun onActivityStopped(activity: Activity) {

            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

            }

            override fun onActivityDestroyed(activity: Activity) {

            }
        })

        // Only a language of "et" or "ru" sets a source. Any other value leaves it null, so this
        // check runs again on the next launch.
        if (preferences.contentSource == null) {
            when (getString(R.string.language)) {
                "et" -> preferences.contentSource = ContentSource.OHTUJUTT
                "ru" -> preferences.contentSource = ContentSource.SKAZKI
            }
        }
    }

    @Subscribe
    fun onPlayAudio(event: AudioManager.PlayEvent) {
        // Content without a source is not reported to analytics.
        val source = event.content.contentSource
        if (source != null) {
            analyticsManager.sendCount(1, false, event.offline, source, event.content.id)
        }
    }

    @Subscribe
    fun onProgressAudio(event: AudioManager.ProgressEvent) {
        val source = event.content.contentSource
        if (source != null) {
            analyticsManager.sendTime(1, false, event.offline, source, event.content.id)
        }
    }

    @Subscribe
    fun onPauseAudio(event: AudioManager.PauseEvent) {
        // A pause event without progress leaves the history unchanged.
        event.progress?.let {
            historyManager.update(event.content, it)
        }
    }

    @Subscribe
    fun onPlaylistSave(event: AudioManager.PlaylistSaveEvent) {
        historyManager.update(event.content, event.progress, event.playlist)
    }

    @Subscribe
    fun onSyncAudio(event: AudioManager.SyncEvent) {
        historyManager.update(event.content, event.progress)
    }

    @Subscribe
    fun onCloseAudio(event: AudioManager.CloseEvent) {
        historyManager.update(event.content, event.progress)
    }

    /**
     * The event carries no data, so subscribers react to its type alone.
     */
    class DidBecomeActiveEvent
}
