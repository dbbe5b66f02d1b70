/*
 * Robolectric tests of playback through the app's AudioManager and its media session: downloads
 * and offline play, track changes and saved progress, the player screen controls, resumption for
 * an outside controller, and analytics. File-level helpers find RecyclerViews by adapter type in
 * the top window and click texts in the window or its dialogs. openShow opens show 100 in the home
 * tab by posting NavigateToContentEvent. The test class registers on EventBus at launch to count
 * progress events and collect PlayEvents, and unregisters after each test.
 */
package ee.qualeno.ohtujutt

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.session.MediaSession
import androidx.recyclerview.widget.RecyclerView
import com.gemius.sdk.GemiusSdk
import com.google.android.material.slider.Slider
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import ee.qualeno.ohtujutt.adapter.ContentAdapter
import ee.qualeno.ohtujutt.adapter.DownloadsAdapter
import ee.qualeno.ohtujutt.adapter.ProfileAdapter
import ee.qualeno.ohtujutt.manager.AudioManager
import ee.qualeno.ohtujutt.manager.DownloadManager.Status
import ee.qualeno.ohtujutt.model.AnalyticsItem
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.service.AudioService
import ee.qualeno.ohtujutt.util.NavigationFragment
import host.Host
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Reads the private session of Host.service by reflection, so a service instance must be running.
 */
private val session get() = AudioService::class.java.getDeclaredField("session").apply { isAccessible = true }.get(Host.service) as MediaSession

private val app get() = Application.shared
private val audio get() = app.audioManager
/**
 * The second title line of episode 101 as the player shows it.
 */
private val episode1 = "1. osa. Loeb Mari Maasikas"

/**
 * Every view of the given type in the tree, the root first and then its children depth-first,
 * visible or not.
 */
private fun <T : View> views(root: View, type: Class<T>): List<T> = (if (type.isInstance(root)) listOf(type.cast(root)!!) else listOf()) +
    if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it), type) } else listOf()

/**
 * The first RecyclerView in the top window whose adapter is A; throws NoSuchElementException if
 * there is none.
 */
private inline fun <reified A> list() = views(Host.top.window.decorView, RecyclerView::class.java).first { it.adapter is A }

/**
 * The !! fails if position i is not laid out.
 */
private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!

/**
 * Clicks the first shown TextView with exactly this text, searching the top window and then each
 * dialog so that dialog buttons can be reached.
 */
private fun click(text: String) = (listOf(Host.top.window.decorView) + Host.dialogs().map { it.window!!.decorView })
    .flatMap { views(it, TextView::class.java) }.first { it.isShown && it.text.toString() == text }.performClick()

/** Opens the seasonal show 100 in the home tab, as the player's title tap does; rows of season 1 are episodes 101, 102. */
private fun openShow(): RecyclerView {
    // A Content carrying only id 100 is enough to navigate; the page loads the show itself.
    EventBus.getDefault().post(MainActivity.NavigateToContentEvent(Content(100, "", photos = null, contentSource = null)))
    // The second episode's two-line description appearing means the season list has loaded.
    assertTrue(Host.settle(5000) { Host.screen().contains("2. osa\nLoeb Mari Maasikas") })
    return list<ContentAdapter>()
}

/**
 * Episode rows start at adapter position 3, so i=0 is row 3 (episode 101) and i=1 is row 4
 * (episode 102).
 */
private fun RecyclerView.episode(i: Int) = row(i + 3) as ContentAdapter.ItemViewHolder

@Config(qualifiers = "et-w360dp-h1600dp")
class PlaybackJobsTest : HostTest() {
    /**
     * Counts AudioManager.ProgressEvent posts; tests reset it before waiting for a fresh event.
     */
    private var ticks = 0
    private val plays = mutableListOf<AudioManager.PlayEvent>()

    @Subscribe fun onProgress(event: AudioManager.ProgressEvent) { ticks++ }

    @Subscribe fun onPlay(event: AudioManager.PlayEvent) { plays += event }

    private fun launch() = Host.launch().also { EventBus.getDefault().register(this) }

    /**
     * Unregisters so this instance stops collecting events after its test.
     */
    @After fun end() = EventBus.getDefault().unregister(this)

    /** Plays an episode of show 100 from its row and pauses it once its duration is known. */
    private fun playFirst(i: Int) {
        openShow().episode(i).itemView.performClick()
        // Pauses at once; the next line waits until the duration is known.
        audio.pause()
        assertTrue(Host.settle(5000) { audio.duration > 0 })
        // The row at i plays episode 101 + i.
        assertEquals(101L + i, audio.currentContent?.id)
    }

    @Test fun downloads() {
        val main = launch()
        // The expected download URL: the API replacement's audio path with a WAV named by episode
        // id.
        val url = Host.api.url() + "audio/101.wav"
        openShow().episode(0).binding.buttonDownload.performClick()
        // The first request queued with the platform DownloadManager, read through its shadow.
        val request = shadowOf(shadowOf(Host.app.getSystemService(android.app.DownloadManager::class.java)).getRequest(0))
        assertEquals(url, request.uri.toString())
        assertEquals(Status.DOWNLOADING, app.downloadManager.getStatus(url))
        // The status stays DOWNLOADING until Host completes the queued downloads, then becomes
        // AVAILABLE.
        Host.completeDownloads()
        assertTrue(Host.settle(5000) { app.downloadManager.getStatus(url) == Status.AVAILABLE })
        val file = app.downloadManager.getFile(url)
        // The request targets the final path plus ".download", and that temporary file no longer
        // exists once the download is done.
        assertEquals(file.path + ".download", request.destination.path)
        assertFalse(File(request.destination.path!!).exists())

        // The profile tab; its first row opens the downloads list.
        main.findViewById<TabLayout>(R.id.tablayout).getTabAt(2)!!.select()
        list<ProfileAdapter>().row(0).itemView.performClick()
        assertTrue(Host.settle(3000) { Host.screen().containsAll(listOf("Siil leiab õuna", episode1)) })
        val row = { list<DownloadsAdapter>().row(0) as DownloadsAdapter.DataViewHolder }
        row().binding.buttonPlayPause.performClick()
        // Played from downloads, the PlayEvent is marked offline and the session plays the local
        // file URI.
        assertTrue(Host.settle(5000) { plays.any { it.offline } })
        assertEquals("file://" + file.absolutePath, session.player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // Played before, so it asks where to start.
        audio.stop()
        // Clears earlier events so the wait below sees only the new play.
        plays.clear()
        row().binding.buttonPlayPause.performClick()
        assertTrue(Host.settle(2000) { Host.screen().contains("Jätka kuulamist") })
        // "Algusest" plays from the start, again offline.
        click("Algusest")
        assertTrue(Host.settle(5000) { plays.any { it.offline } })
        // Removing the download deletes the file and, with nothing left, shows the empty text.
        row().binding.buttonRemove.performClick()
        assertFalse(file.exists())
        assertTrue(Host.settle(1000) { Host.screen().contains("Allalaadimisi pole") })
    }

    @Test fun playback() {
        val main = launch()
        val bar = main.findViewById<View>(R.id.fragment_player_bar)
        assertEquals(View.GONE, bar.visibility)
        playFirst(0)
        val first = audio.currentContent!!
        assertEquals(View.VISIBLE, bar.visibility)
        // The resumption playlist is the season from 101 to 104, then 110.
        assertEquals(listOf(101L, 102, 103, 104, 110), app.historyManager.getResumptionPlaylist().map { it.id })
        // 2000 ms is saved as progress 2 when pausing.
        audio.seekTo(2000)
        audio.pause()
        assertTrue(Host.settle(2000) { !audio.isPlaying })
        assertEquals(2, app.historyManager.getProgress(first)!!.progress)
        audio.resume()
        assertTrue(audio.isPlaying)
        // The rate is applied as the session player's speed.
        audio.rate = 1.5f
        assertEquals(1.5f, session.player.playbackParameters.speed)
        // Seeking to 1000 ms here is what the skip below must store as progress 1 for 101.
        audio.seekTo(1000)
        audio.nextTrack()
        // Leaving an item saves where it was left.
        assertEquals(102L to 1, audio.currentContent?.id to app.historyManager.getProgress(first)?.progress)
        audio.previousTrack()
        assertEquals(101L, audio.currentContent?.id)
        // From 101, three skips reach 104.
        repeat(3) { audio.nextTrack() }
        assertEquals(104L, audio.currentContent?.id)
        // Reset so the wait below counts only progress events from here on.
        ticks = 0
        // 110 has no media yet: a silence placeholder stands for it until its episode is loaded.
        assertTrue(Host.settle(15000) { audio.currentContent?.rootContentId == 110L })
        // The playlist is then rebuilt from show 110 in descending order: 113, 112, 111.
        assertTrue(Host.settle(5000) { app.historyManager.getResumptionPlaylist().take(3).map { it.id } == listOf(113L, 112, 111) })
        assertTrue(Host.settle(10000) { ticks > 0 })
        audio.stop()
        // Stopping clears the current item and hides the bar.
        assertEquals(null, audio.currentContent)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test fun playerScreen() {
        val main = launch()
        playFirst(0)
        // The bar's first child opens the player screen in SideActivity.
        main.findViewById<ViewGroup>(R.id.fragment_player_bar).getChildAt(0).performClick()
        assertTrue(Host.settle(3000) { Host.top is SideActivity && Host.screen().contains(episode1) })
        val player = Host.top
        fun tap(id: Int) = player.findViewById<View>(id).performClick()
        fun text(id: Int) = player.findViewById<TextView>(id).text.toString()
        // The titles are the show, the current episode line, and the next item's show and episode.
        assertEquals(listOf("Metsa lood", episode1, "Metsa lood", "2. osa. Loeb Mari Maasikas"),
            listOf(R.id.textview_title1, R.id.textview_title2, R.id.textview_nextTitle, R.id.textview_nextDescription).map(::text))
        tap(R.id.button_playPause)
        assertTrue(audio.isPlaying)
        tap(R.id.button_playPause)
        assertFalse(audio.isPlaying)
        // Next and previous move between 101 and 102 on the player screen.
        tap(R.id.button_next)
        assertEquals("2. osa. Loeb Mari Maasikas", text(R.id.textview_title2))
        tap(R.id.button_previous)
        assertEquals(episode1, text(R.id.textview_title2))
        audio.pause()
        assertTrue(Host.settle(5000) { audio.duration > 0 })
        audio.seekTo(0)
        val slider = player.findViewById<Slider>(R.id.slider_playback)
        // The slider runs to 3000, so a tap at half its width seeks to about 1500, within 100.
        assertEquals(3000f, slider.valueTo)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, slider.width / 2f, slider.height / 2f, 0))
        assertEquals(1500.0, audio.position.toDouble(), 100.0)
        // Four taps of the speed button give 1.5, 2, 0.5 and then 1.
        assertEquals(listOf(1.5f, 2f, 0.5f, 1f), (1..4).map { tap(R.id.button_toggleSpeed); audio.rate })
        val content = audio.currentContent!!
        // The favorite button turns the favorite on for the current content.
        tap(R.id.button_toggleFavorite)
        assertTrue(app.favoritesManager[content])
        // The download button starts a download of the first media's file URL and shows the
        // progress bar.
        tap(R.id.button_download)
        assertEquals(Status.DOWNLOADING, app.downloadManager.getStatus(content.medias!![0].src!!.fileUrl!!))
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.progressbar).visibility)
        tap(R.id.textview_title1)
        // The home tab showed the show by its id (100); the title opens the episode itself.
        val home = (main.supportFragmentManager.findFragmentByTag("f0") as NavigationFragment).navController
        // Waits for the main activity on top, with the home tab's current entry holding the
        // episode id and a ContentAdapter showing that content.
        assertTrue(Host.settle(5000) { Host.top === main && home.currentBackStackEntry?.arguments?.getLong("contentId") == content.id &&
            views(main.window.decorView, RecyclerView::class.java).any { (it.adapter as? ContentAdapter)?.content?.id == content.id } })
    }

    @Test fun resumption() {
        launch()
        val none = resume()
        // With nothing heard yet, resumption offers one placeholder item, given as title/artist,
        // at index 0 and position 0.
        assertEquals(listOf("Ava rakendus/Kuulatud sisu pole"), none.mediaItems.map { "${it.mediaMetadata.title}/${it.mediaMetadata.artist}" })
        assertEquals(0 to 0L, none.startIndex to none.startPositionMs)
        // Plays episode 102, index 1, and stops at 2000 ms.
        playFirst(1)
        audio.seekTo(2000)
        audio.pause()
        val last = resume()
        // Resumption starts at the played item, index 1, from 2000 ms.
        assertEquals(1 to 2000L, last.startIndex to last.startPositionMs)
        // The season's four files, then the silence placeholder standing for show 110.
        assertEquals(listOf("101.wav", "102.wav", "103.wav", "104.wav", "silence"), last.mediaItems.map { it.localConfiguration!!.uri.lastPathSegment })
    }

    private fun resume(): MediaSession.MediaItemsWithStartPosition {
        // Reaches the session's callback through the private getImpl and callback members, so the
        // test can call onPlaybackResumption directly for a test controller named "car".
        val impl = MediaSession::class.java.getDeclaredMethod("getImpl").apply { isAccessible = true }.invoke(session)
        val callback = impl.javaClass.getDeclaredField("callback").apply { isAccessible = true }.get(impl) as MediaSession.Callback
        val future = callback.onPlaybackResumption(session, MediaSession.ControllerInfo.createTestOnlyControllerInfo("car", 0, 0, 0, 0, false, Bundle()))
        // The returned future must complete within 1 s.
        assertTrue(Host.settle(1000) { future.isDone })
        return future.get()
    }

    @Test fun analytics() {
        GemiusSdk.sent.clear()
        launch()
        // Analytics bodies the API received, each a JSON array of AnalyticsItem, filtered to one
        // content id.
        fun sent(id: Long) = Host.api.analytics().flatMap { Gson().fromJson(it, Array<AnalyticsItem>::class.java).toList() }.filter { it.contentId == id }
        playFirst(0)
        // Starting 101 reports one play.
        assertTrue(Host.settle(5000) { sent(101).any { it.playCount == 1L } })
        // Each progress report counts a listened second; the next count takes them along.
        audio.seekTo(1000)
        audio.nextTrack()
        audio.pause()
        assertTrue(Host.settle(5000) { sent(101).any { it.seconds > 0 } && sent(102).any { it.playCount == 1L } })
        assertTrue(Host.settle(5000) { audio.duration > 0 })
        val content = audio.currentContent!!
        app.historyManager.update(content, null)
        // After 2600 ms of seeking, resuming saves progress 3, so the value is not truncated to
        // whole seconds.
        audio.seekTo(2600)
        audio.resume()
        assertEquals(3, app.historyManager.getProgress(content)!!.progress)
        audio.pause()
        // Until privacy is agreed, nothing goes to audience measurement.
        assertEquals(listOf<List<Any>>(), GemiusSdk.sent)
        // Agrees in the privacy dialog, which has been open since launch.
        click("Nõustun")
        assertTrue(Host.settle(1000) { app.preferences.privacyDialogCompleted })
        audio.resume()
        // Resuming after agreement sends a PLAY event for this content first.
        assertEquals(listOf("player", "PLAY", content.id), GemiusSdk.sent.single().take(3))
        // Running on into the next item starts that item: its program, then PLAY.
        val next = audio.nextContent!!.id
        assertTrue(Host.settle(5000) { GemiusSdk.sent.map { it.take(3) }.containsAll(listOf(listOf("program", next, "Jänese talv"), listOf("player", "PLAY", next))) })
        // Opening show 100 now reports its page with the joined section headers.
        openShow()
        assertTrue(Host.settle(3000) { GemiusSdk.sent.contains(listOf("page", "Järjejutud,Kuula veel")) })
    }
}
