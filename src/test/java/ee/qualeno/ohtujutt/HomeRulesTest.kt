/*
 * Robolectric checks of rules the screens depend on: preference defaults and how a stored content
 * source is read, the JSON that search requests carry, time and month formatting, SHA-1 hashing,
 * and how HomeAdapter inserts, replaces and removes its progress row as lastWatched changes.
 */
package ee.qualeno.ohtujutt

import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import ee.qualeno.ohtujutt.Application.Companion.shared
import ee.qualeno.ohtujutt.adapter.HomeAdapter
import ee.qualeno.ohtujutt.extension.hoursMinutesAndSeconds
import ee.qualeno.ohtujutt.extension.minutesAndSeconds
import ee.qualeno.ohtujutt.extension.monthAndYear
import ee.qualeno.ohtujutt.extension.sha1
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.ContentSource
import ee.qualeno.ohtujutt.model.PageSection
import ee.qualeno.ohtujutt.model.SearchSet
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import retrofit2.Call

/** Rules under the first jobs: preferences defaults, search payloads, text formats, the home progress section. */
class HomeRulesTest : HostTest() {
    @Test
    fun preferencesDefaults() {
        // A fresh Preferences over the app's "prefs" file: no source, an autoplay limit of 30,
        // privacy not completed.
        val preferences = Preferences(Host.app)
        assertNull(preferences.contentSource)
        assertEquals(30, preferences.maxAutoplayLimit)
        assertFalse(preferences.privacyDialogCompleted)
        val stored = Host.app.getSharedPreferences("prefs", 0)
        // An unknown stored name reads as null instead of throwing, while a valid enum name maps
        // to its ContentSource.
        stored.edit().putString("contentSource", "KLINGON").commit()
        assertNull(preferences.contentSource)
        stored.edit().putString("contentSource", "SKAZKI").commit()
        assertEquals(ContentSource.SKAZKI, preferences.contentSource)
    }

    @Test
    fun searchPayloads() {
        val network = shared.networkManager
        // request() builds the request without sending it, and queryParameter returns the json
        // parameter decoded, so the payload is checked offline.
        fun json(call: Call<SearchSet>) = JsonParser.parseString(call.request().url.queryParameter("json")).asJsonObject
        // Returns category, allTypes (null when the field is absent) and phrase.
        fun fields(call: Call<SearchSet>) = json(call).let { listOf(it["category"].asString, it["allTypes"]?.asString, it["phrase"].asString) }
        // A search by id keeps that id as the category with an empty phrase; allTypes is "1" only
        // when the third argument is true.
        assertEquals(listOf("5096", null, ""), fields(network.search(5096L, ContentSource.SKAZKI)))
        assertEquals(listOf("5096", "1", ""), fields(network.search(5096L, ContentSource.OHTUJUTT, true)))
        // A text search passes the phrase through unchanged, including +, & and Cyrillic. The
        // category depends on the source: 5090 for OHTUJUTT, 5108 for SKAZKI.
        assertEquals(listOf("5090", "1", "c++ & ёж"), fields(network.search("c++ & ёж", ContentSource.OHTUJUTT, true)))
        assertEquals(listOf("5108", null, "ёжик"), fields(network.search("ёжик", ContentSource.SKAZKI)))
        // What the API replacement receives: the phrase survives the trip, episodes only when asked.
        assertEquals(listOf(131L), network.search("Väike karu", ContentSource.OHTUJUTT).execute().body()!!.audio!!.contents!!.map { it.id })
        // With allTypes set, the category search also returns the episodes, in id order.
        assertEquals(listOf(100L, 101L, 102L, 103L, 104L, 110L, 111L, 112L, 113L), network.search(5096L, ContentSource.OHTUJUTT, true).execute().body()!!.audio!!.contents!!.map { it.id })
    }

    @Test
    fun stringFormats() {
        // Hours are shown only from one hour up, and seconds are rounded: 3725.4 gives 01:02:05,
        // 65.6 gives 01:06, and 3599.5 rounds to 3600, giving 01:00:00.
        assertEquals("01:02:05", String.hoursMinutesAndSeconds(3725.4f))
        assertEquals("01:06", String.hoursMinutesAndSeconds(65.6f))
        assertEquals("01:00:00", String.hoursMinutesAndSeconds(3599.5f))
        // minutesAndSeconds never carries into hours, so 3725 s is 62:05; 0.4 rounds down to
        // 00:00.
        assertEquals("62:05", String.minutesAndSeconds(3725f))
        assertEquals("00:00", String.minutesAndSeconds(0.4f))
        // The format is a two-digit month, a dot and a four-digit year.
        assertEquals("09.2023", String.monthAndYear(1693764000))
        // sha1 gives 40 lowercase hex digits, the known digest for "abc", and has the same length
        // for an empty string.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", "abc".sha1)
        assertEquals(40, "".sha1.length)
    }

    @Test
    fun homeProgressSection() {
        fun item(id: Long) = Content(id, "c$id", photos = null, contentSource = ContentSource.OHTUJUTT)
        val label = Host.app.getString(R.string.content_label_progress)
        val events = mutableListOf<String>()
        // Three sections a, b and c; the adapter puts the logo row in front.
        val adapter = HomeAdapter(Host.app, listOf("a", "b", "c").map { PageSection(it, "/$it/", listOf(item(1))) }, ContentSource.OHTUJUTT)
        // Records each adapter notification as +, - or ~ followed by its start position.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(start: Int, count: Int) { events += "+$start" }
            override fun onItemRangeRemoved(start: Int, count: Int) { events += "-$start" }
            override fun onItemRangeChanged(start: Int, count: Int, payload: Any?) { events += "~$start" }
        })
        fun headers() = adapter.sections.map { it.header }
        assertEquals(listOf(HomeAdapter.LOGO, "a", "b", "c"), headers())
        // Setting lastWatched inserts the progress section at index 2, after the first section.
        adapter.lastWatched = item(5)
        assertEquals(listOf(HomeAdapter.LOGO, "a", label, "b", "c"), headers())
        // A second item replaces that row's data in place: a change, not another insert.
        adapter.lastWatched = item(6)
        assertEquals(listOf(HomeAdapter.LOGO, "a", label, "b", "c"), headers())
        assertEquals(listOf(item(6)), adapter.sections[2].data)
        // Setting null removes the row.
        adapter.lastWatched = null
        assertEquals(listOf(HomeAdapter.LOGO, "a", "b", "c"), headers())
        // That makes exactly one insert, one change and one remove, all at position 2.
        assertEquals(listOf("+2", "~2", "-2"), events)
        // With no sections, the progress row follows the logo directly at index 1.
        val few = HomeAdapter(Host.app, listOf(), ContentSource.SKAZKI)
        few.lastWatched = item(5)
        assertEquals(listOf(HomeAdapter.LOGO, label), few.sections.map { it.header })
    }
}
