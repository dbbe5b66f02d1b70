/*
 * Robolectric tests that check three rule sets against the Host test server: the order and
 * lifetime of DownloadManager items, how AudioService stops at list ends and at the autoplay
 * limit, and how AnalyticsManager batches, merges and retries reports. Every Content comes from
 * item, whose first media URL is url(id), so that URL is also the download key. Tests that need
 * the service or the network call Host.launch first, and Host.settle waits until a condition holds
 * within a time limit. A few private fields are reached by reflection to preset counters or swap
 * in a failing network service.
 */
package ee.qualeno.ohtujutt

import android.os.Looper
import com.google.gson.Gson
import ee.qualeno.ohtujutt.manager.AnalyticsManager
import ee.qualeno.ohtujutt.manager.DownloadManager
import ee.qualeno.ohtujutt.manager.DownloadManager.Status
import ee.qualeno.ohtujutt.manager.NetworkManager
import ee.qualeno.ohtujutt.model.AnalyticsItem
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.ContentSource
import ee.qualeno.ohtujutt.model.Media
import ee.qualeno.ohtujutt.model.MediaSource
import ee.qualeno.ohtujutt.service.AudioService
import ee.qualeno.ohtujutt.service.NetworkService
import host.Host
import java.io.File
import java.net.ServerSocket
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Runs with Estonian resources, so section labels and screen texts come out in Estonian.
 */
@Config(qualifiers = "et")
class PlaybackRulesTest : HostTest() {
    private val app get() = Application.shared

    /**
     * Serves both as the media URL and as the key DownloadManager stores and looks items up by.
     */
    private fun url(id: Long) = Host.api.url() + "audio/$id.wav"

    private fun item(id: Long, root: Long? = null, season: Int? = null, episode: Int? = null, start: Long? = null) =
        Content(id, "c$id", medias = listOf(Media(MediaSource(url(id), Host.api.url() + "stream/$id.wav"))), rootContentId = root,
            season = season, episode = episode, scheduleStart = start, photos = null, contentSource = ContentSource.OHTUJUTT)

    /**
     * The expected order is traced from the calls below: 131 (root 0) was added last and comes
     * first; then show 110 sorted by scheduleStart (112 at 10, then 111 at 20); then show 100 by
     * season and episode (101, 102, 103); and 130, added first, comes last.
     */
    @Test fun downloadsKeepEachShowTogetherInOrder() {
        val downloads = DownloadManager(Host.app)
        for (content in listOf(item(130), item(102, 100, 1, 2), item(103, 100, 2, 1), item(111, 110, start = 20),
                item(101, 100, 1, 1), item(112, 110, start = 10), item(131, 0)))
            downloads.add(url(content.id), content)
        // A file exists for each item, even an empty one, before the available items are read.
        for (id in listOf(101L, 102, 103, 111, 112, 130, 131)) downloads.getFile(url(id)).writeText("")
        assertEquals(listOf(131L, 112, 111, 101, 102, 103, 130), downloads.getAvailableItems().map { it.id })
    }

    @Test fun downloadsFinishSurviveReloadAndRemove() {
        Host.launch()
        val system = shadowOf(Host.app.getSystemService(android.app.DownloadManager::class.java))
        val downloads = DownloadManager(Host.app)
        for (id in 101L..103) downloads.add(url(id), item(id))
        assertEquals(Status.DOWNLOADING, downloads.getStatus(url(101)))
        // Finishes the downloads queued in the shadowed system DownloadManager, so the manager's
        // completion handling runs.
        Host.completeDownloads()
        assertTrue(Host.settle(5000) { (101L..103).all { downloads.getStatus(url(it)) == Status.AVAILABLE } })
        // Once an item is available, no file with the .download suffix may remain beside it.
        assertFalse(File(downloads.getFile(url(101)).path + ".download").exists())
        // 104 is still being fetched and 101 lost its file: on load the first stays, the second goes.
        downloads.add(url(104), item(104))
        downloads.getFile(url(101)).delete()
        // A new manager loads the saved list, checking it against the files that exist.
        val reloaded = DownloadManager(Host.app)
        Host.completeDownloads()
        assertTrue(Host.settle(5000) { reloaded.getStatus(url(104)) == Status.AVAILABLE })
        // The file comes back only after the reload, so 101 missing below shows its entry was
        // dropped and not just skipped for lack of a file.
        downloads.getFile(url(101)).writeText("")
        // Items with no show are listed newest first: 104, 103, 102.
        assertEquals(listOf(104L, 103, 102), DownloadManager(Host.app).getAvailableItems().map { it.id })

        reloaded.add(url(105), item(105))
        // Removing an item that is still downloading must cancel its system request, so the
        // request count drops by exactly one.
        val requests = system.requestCount
        reloaded.remove(url(105))
        assertEquals(requests - 1, system.requestCount)
        assertEquals(Status.UNAVAILABLE, reloaded.getStatus(url(105)))
        reloaded.remove(url(102))
        assertFalse(reloaded.getFile(url(102)).exists())
    }

    @Test fun autoplayLimitAndTheEnds() {
        Host.launch()
        val service = Host.service
        val list = (1L..3).map { item(it) }
        // nextTrack on the last item stays on item 3 instead of wrapping or stopping.
        service.play(list[2], list)
        service.nextTrack()
        assertEquals(3L, service.getCurrentContent()!!.id)
        service.play(list[0], list, 2000)
        service.pause()
        // previousTrack on the first item restarts it at position 0 instead of leaving it.
        service.previousTrack()
        assertEquals(1L to 0L, service.getCurrentContent()!!.id to service.getPosition())

        // Counts the items that have already advanced on their own; stop presets it to check how
        // the limit is compared.
        val advances = AudioService::class.java.getDeclaredField("autoplayIndex").apply { isAccessible = true }
        // Where playback stops, and whether the limit paused it there (back at 0) rather than the end.
        fun stop(limit: Int, visible: Boolean, before: Int = 0): Pair<Long, Boolean> {
            app.preferences.maxAutoplayLimit = limit
            app.isVisible = visible
            advances.setInt(service, before)
            service.play(list[0], list, 2500)
            assertTrue(Host.settle(30000) { !service.isPlaying() })
            return service.getCurrentContent()!!.id to (service.getPosition() == 0L)
        }
        // Limit 1 while hidden: item 1 ends, item 2 starts and is paused at 0. Limit 2 runs to
        // item 3 and pauses there. While visible the limit is not applied and item 3 plays to its
        // end. Limit 30 acts as no limit even with 40 advances already counted; the profile screen
        // shows 30 as ∞.
        assertEquals(2L to true, stop(1, false))
        assertEquals(3L to true, stop(2, false))
        assertEquals(3L to false, stop(2, true))
        assertEquals(3L to false, stop(30, false, 40))
    }

    @Test fun analyticsBatches() {
        Host.launch()
        val analytics = AnalyticsManager(Host.app)
        val et = ContentSource.OHTUJUTT
        // Parses each body the Host API received as an array of AnalyticsItem and keeps only the
        // batches that mention the id.
        fun sent(id: Long) = Host.api.analytics().map { Gson().fromJson(it, Array<AnalyticsItem>::class.java).toSet() }.filter { b -> b.any { it.contentId == id } }
        // Entries with the same flags and source merge, so these two add up to 5 seconds; other
        // flags or another source make separate entries.
        analytics.sendTime(2, false, false, et, 9001)
        analytics.sendTime(3, false, false, et, 9001)
        analytics.sendTime(1, true, false, et, 9001)
        analytics.sendTime(1, false, true, et, 9001)
        analytics.sendTime(1, false, false, ContentSource.SKAZKI, 9001)
        val api = app.networkManager
        val client = OkHttpClient()
        // The port of a socket that is already closed, so every call to it is refused and the send
        // fails.
        val closed = ServerSocket(0).use { it.localPort }
        app.networkManager = NetworkManager(Host.app).also {
            NetworkManager::class.java.getDeclaredField("service").apply { isAccessible = true }.set(it, Retrofit.Builder()
                .baseUrl("http://127.0.0.1:$closed/").client(client).addConverterFactory(GsonConverterFactory.create()).build().create(NetworkService::class.java))
        }
        analytics.sendCount(1, false, false, et, 9001)
        // Waits until OkHttp has no running calls, then runs the main looper so the failure
        // callback is handled before the real API comes back.
        assertTrue(Host.settle(5000) { client.dispatcher.runningCallsCount() == 0 })
        shadowOf(Looper.getMainLooper()).idle()
        app.networkManager = api
        // This count goes out together with everything kept from the failed send. The one expected
        // batch holds the 9001 entries (5 seconds and 1 count merged) and the 9002 entry.
        analytics.sendCount(1, false, false, et, 9002)
        assertTrue(Host.settle(5000) { sent(9002).isNotEmpty() })
        assertEquals(listOf(setOf(AnalyticsItem(9001, 5, 1, false, false, et), AnalyticsItem(9001, 1, 0, true, false, et),
            AnalyticsItem(9001, 1, 0, false, true, et), AnalyticsItem(9001, 1, 0, false, false, ContentSource.SKAZKI),
            AnalyticsItem(9002, 0, 1, false, false, et))), sent(9001))
        // Seconds alone go out once 30 have gathered; what was accepted is not sent again.
        analytics.sendTime(29, false, false, et, 9003)
        analytics.sendTime(1, false, false, et, 9003)
        assertTrue(Host.settle(5000) { sent(9003).isNotEmpty() })
        // Exactly one batch names 9003, and it carries only the 30 seconds.
        assertEquals(listOf(setOf(AnalyticsItem(9003, 30, 0, false, false, et))), sent(9003))
    }
}
