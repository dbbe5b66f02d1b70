package ee.qualeno.ohtujutt.manager

import android.content.Context
import com.gemius.sdk.GemiusSdk
import ee.qualeno.ohtujutt.Application
import ee.qualeno.ohtujutt.model.AnalyticsItem
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.ContentSource
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Play counts and listened seconds gather into one AnalyticsItem per content, auth, offline and
 * source. A batch goes to the API with every play count and once 30 seconds have gathered since the
 * last batch; what the API does not accept is kept for the next one. Program, player and page
 * events reach GemiusSdk only while tracking is enabled.
 */
class AnalyticsManager(val context: Context) {
    companion object {
        private const val BATCH_SECONDS = 30L
    }

    enum class Event { PLAY, PAUSE, SEEK, BUFFER, COMPLETE, CLOSE }

    class SendSyncEvent

    private val items = mutableListOf<AnalyticsItem>()
    private var seconds = 0L
    // Preferences keeps the privacy prompt's completion across launches.
    private var tracking = Application.shared.preferences.privacyDialogCompleted

    fun setTrackingEnabled(enabled: Boolean) {
        tracking = enabled
    }

    fun sendCount(count: Long, auth: Boolean, offline: Boolean, source: ContentSource, contentId: Long) {
        add(AnalyticsItem(contentId, 0, count, auth, offline, source))
        sendBatch()
    }

    fun sendTime(seconds: Long, auth: Boolean, offline: Boolean, source: ContentSource, contentId: Long) {
        add(AnalyticsItem(contentId, seconds, 0, auth, offline, source))
        this.seconds += seconds
        if (this.seconds >= BATCH_SECONDS) {
            sendBatch()
        }
    }

    fun send(content: Content, auth: Boolean, duration: Long) {
        if (tracking) GemiusSdk.send("program", content.id, content.heading, auth, duration)
    }

    fun send(event: Event, position: Long, contentId: Long) {
        if (tracking) GemiusSdk.send("player", event.name, contentId, position)
    }

    fun send(sectionNames: String) {
        if (tracking) GemiusSdk.send("page", sectionNames)
    }

    /**
     * Synchronized because a failed batch may be added back from the HTTP client's thread.
     */
    @Synchronized
    private fun add(item: AnalyticsItem) {
        val same = items.firstOrNull { it.contentId == item.contentId && it.auth == item.auth && it.offline == item.offline && it.source == item.source }
        if (same != null) {
            same.seconds += item.seconds
            same.playCount += item.playCount
        } else {
            items.add(item)
        }
    }

    private fun sendBatch() {
        val batch = synchronized(this) { items.toList().also { items.clear() } }
        seconds = 0
        EventBus.getDefault().post(SendSyncEvent())
        // NetworkManager is built after this manager, so it is reached only here.
        Application.shared.networkManager.sendAnalytics(batch).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                if (!response.isSuccessful) batch.forEach(::add)
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                batch.forEach(::add)
            }
        })
    }
}
