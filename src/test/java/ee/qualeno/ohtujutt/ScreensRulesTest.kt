/*
 * Unit-level tests of the helpers that the screens rely on: ContentPaginator grouping and order,
 * PlaylistBuilder order, HistoryManager limits and persistence, FavoritesManager grouping by show,
 * and EpisodeBulkFetch against the Host server. Each test builds small Content lists with c and
 * checks the resulting ids, traced by hand in the asserts. Managers are built a second time on the
 * same app to check that their state survives a reload.
 */
package ee.qualeno.ohtujutt

import android.os.Looper
import ee.qualeno.ohtujutt.manager.FavoritesManager
import ee.qualeno.ohtujutt.manager.HistoryManager
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.ContentSource
import ee.qualeno.ohtujutt.model.Media
import ee.qualeno.ohtujutt.model.MediaSource
import ee.qualeno.ohtujutt.model.Progress
import ee.qualeno.ohtujutt.model.RootContent
import ee.qualeno.ohtujutt.util.ContentPaginator
import ee.qualeno.ohtujutt.util.ContentPaginator.Group
import ee.qualeno.ohtujutt.util.EpisodeBulkFetch
import ee.qualeno.ohtujutt.util.PlaylistBuilder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The rules jobs 7-13 rest on: tabs and order, playlists, history, favourites, bulk episode fetch. */
class ScreensRulesTest : HostTest() {
    private val app get() = Application.shared

    /**
     * Media is added only when asked for; EpisodeBulkFetch keeps such items as they are and
     * fetches the others.
     */
    private fun c(id: Long, root: Long? = null, season: Int? = null, episode: Int? = null, start: Long? = null, media: Boolean = false) =
        Content(id, "c$id", medias = if (media) listOf(Media(MediaSource("u$id", "u$id"))) else null, rootContentId = root,
            photos = null, scheduleStart = start, season = season, episode = episode, contentSource = null)

    private val List<Content>.ids get() = map { it.id }

    /**
     * Pairs each page key with the ids on that page, in paginator order.
     */
    private fun pages(episodes: List<Content>, group: Group, descending: Boolean = false) =
        ContentPaginator(app, episodes, group, descending).let { p -> p.keys.map { it to p.data(it).ids } }

    @Test
    fun paginatorGroupsAndOrder() {
        val seasonal = listOf(c(4, season = 2, episode = 2), c(2, season = 1, episode = 2), c(3, season = 2, episode = 1), c(1, season = 1, episode = 1))
        // Seasonal keys are "N. hooaeg", sorted by season and then episode; descending reverses
        // both the pages and the items inside each page.
        assertEquals(listOf("1. hooaeg" to listOf(1L, 2L), "2. hooaeg" to listOf(3L, 4L)), pages(seasonal, Group.SEASONAL))
        assertEquals(listOf("2. hooaeg" to listOf(4L, 3L), "1. hooaeg" to listOf(2L, 1L)), pages(seasonal, Group.SEASONAL, true))
        val dated = listOf(c(7, start = 1705320000), c(5, start = 1694347200), c(6, start = 1695211200))
        // Dated items are grouped by the month of scheduleStart, with MM.yyyy keys.
        assertEquals(listOf("09.2023" to listOf(5L, 6L), "01.2024" to listOf(7L)), pages(dated, Group.CHRONOLOGICAL))
        assertEquals(listOf("01.2024" to listOf(7L), "09.2023" to listOf(6L, 5L)), pages(dated, Group.CHRONOLOGICAL, true))
        // LIST gives a single page with the key "".
        assertEquals(listOf("" to listOf(5L, 6L, 7L)), pages(dated, Group.LIST))
        assertEquals(listOf("" to listOf(7L, 6L, 5L)), pages(dated, Group.LIST, true))
        // Without a group the paginator is a list.
        assertTrue(ContentPaginator(app, dated).isList)
        assertFalse(ContentPaginator(app, dated, Group.SEASONAL).isList)
        assertEquals(listOf(7L, 6L, 5L), ContentPaginator(app, dated, Group.CHRONOLOGICAL, true).all.ids)
        // Empty input gives one empty page keyed "" for every group.
        for (group in Group.values()) assertEquals(listOf("" to listOf<Long>()), pages(listOf(), group))
    }

    @Test
    fun playlistBuilder() {
        val content = c(11, root = 10)
        val episodes = ContentPaginator(app, listOf(c(12, start = 2), c(11, start = 1)))
        val build = { related: List<Content>? -> PlaylistBuilder(content).episodes(episodes).related(related).build().ids }
        // Content 11 belongs to show 10. Where the show's id stands in the related list, the
        // episodes 11 and 12 (ordered by start) take its place: 1, 11, 12, 2.
        assertEquals(listOf(1L, 11L, 12L, 2L), build(listOf(c(1), c(10), c(2))))
        assertEquals(listOf(11L, 12L, 2L), build(listOf(c(10), c(2))))
        assertEquals(listOf(1L, 11L, 12L), build(listOf(c(1), c(10))))
        assertEquals(listOf(11L, 12L, 1L), build(listOf(c(1), c(2))))
        assertEquals(listOf(11L, 12L), build(null))
        val single = c(30)
        // Content with no show is played where it stands in the related list.
        assertEquals(listOf(31L, 30L, 32L), PlaylistBuilder(single).related(listOf(c(31), c(30), c(32))).build().ids)
        // episode(true) gives the episode after the content; false, an empty paginator or no show
        // give the content itself.
        assertEquals(12L, PlaylistBuilder(content).episodes(episodes).episode(true).id)
        assertEquals(11L, PlaylistBuilder(content).episodes(episodes).episode(false).id)
        assertEquals(11L, PlaylistBuilder(content).episodes(ContentPaginator(app)).episode(true).id)
        assertEquals(30L, PlaylistBuilder(single).episode(true).id)
    }

    @Test
    fun historyUpdate() {
        val history = HistoryManager(app)
        val p = { id: Long, root: Long, finished: Boolean -> Progress(id, root, 5, 50, finished, 0) }
        val (e1, e2, e3) = listOf(c(1, root = 10), c(2, root = 10), c(3, root = 10))
        history.update(e1, p(1, 10, true))
        history.update(e2, p(2, 10, false))
        history.update(e3, p(3, 10, false))
        // Only one entry per show is kept, the latest one; the progress of all three episodes is
        // still kept.
        assertEquals(listOf(3L), history.copyLastWatched().ids)
        assertEquals(listOf(true, false, true), listOf(e1, e2, e3).map { history.getProgress(it) != null })
        for (id in 100L..111L) history.update(c(id), p(id, 0, false))
        // Thirteen entries become eleven, newest first; the oldest ones (3 and 100) are dropped.
        assertEquals((111L downTo 101L).toList(), history.copyLastWatched().ids)
        // Updating with a playlist of 60 moves 105 to the front and keeps only the first 50 items
        // as the resumption playlist.
        history.update(c(105), p(105, 0, false), (1L..60L).map { c(it) })
        assertEquals(105L, history.firstLastWatched?.id)
        assertEquals((1L..50L).toList(), history.getResumptionPlaylist().ids)
        // Null progress removes the entry and its progress, but leaves the resumption playlist as
        // it was.
        history.update(c(111), null)
        assertNull(history.getProgress(c(111)))
        assertEquals(10, history.copyLastWatched().size)
        assertEquals((1L..50L).toList(), history.getResumptionPlaylist().ids)
        val reloaded = HistoryManager(app)
        assertEquals(history.copyLastWatched().ids, reloaded.copyLastWatched().ids)
        assertEquals(p(1, 10, true), reloaded.getProgress(e1))
        assertEquals((1L..50L).toList(), reloaded.getResumptionPlaylist().ids)
    }

    @Test
    fun favorites() {
        val favorites = FavoritesManager(app)
        val show = RootContent(heading = "Show")
        favorites[c(1, root = 10).apply { rootContent = show }] = true
        favorites[c(2, root = 10).apply { rootContent = show }] = true
        favorites[c(30, root = 0)] = true
        // Episodes are grouped under their show id and the show heading; root 0 counts as no show,
        // so 30 keeps its own id and title.
        assertEquals(listOf(10L to "Show", 30L to "c30"), favorites.copyData().map { it.id to it.heading })
        assertTrue(favorites[c(3, root = 10)])
        assertFalse(favorites[c(31, root = 0)])
        // Any episode of a favourite show reads as true, so clearing one episode removes the whole
        // show.
        favorites[c(3, root = 10)] = false
        assertEquals(listOf(30L), favorites.copyData().ids)
        assertEquals(listOf(30L), FavoritesManager(app).copyData().ids)
    }

    @Test
    fun episodeBulkFetch() {
        val reports = mutableListOf<Boolean>()
        // Polls while running the main looper, for up to 10000 ms; the final 500 ms idle catches
        // any late extra report before the count is checked exactly.
        val await = { count: Int ->
            val end = System.currentTimeMillis() + 10000
            while (reports.size < count && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(10)
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            assertEquals(count, reports.size)
        }
        val fetch = EpisodeBulkFetch(listOf(c(130, media = true), c(100), c(120)))
        fetch.perform { reports += it }
        await(1)
        assertEquals(listOf(true), reports)
        // 130 keeps its place as it is; shows 100 and 120 are replaced by their fetched episodes,
        // in input order.
        assertEquals(listOf(130L, 101L, 102L, 103L, 104L, 121L, 122L, 123L), fetch.all.ids)
        assertEquals(101L, fetch.first(100)?.id)
        assertEquals(ContentSource.OHTUJUTT, fetch.first(120)?.contentSource)
        // An unknown id makes the fetch report false and keeps only the items that already had
        // media.
        val missing = EpisodeBulkFetch(listOf(c(130, media = true), c(999)))
        missing.perform { reports += it }
        await(2)
        assertEquals(false, reports[1])
        assertEquals(listOf(130L), missing.all.ids)
        // When every item already has media, the fetch reports true during perform, before the
        // looper runs.
        EpisodeBulkFetch(listOf(c(130, media = true))).perform { reports += it }
        assertEquals(true, reports[2])
    }
}
