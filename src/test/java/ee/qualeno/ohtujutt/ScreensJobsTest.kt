/*
 * End-to-end Robolectric tests that launch MainActivity against the Host server, open screens by
 * tapping views found by their visible Estonian text, and check what each tab shows, what the
 * managers store and what the player starts. The test registers on EventBus in start and records a
 * snapshot at each AudioManager.ChangeEvent; click clears that record before each tap, so
 * played(id) only sees playback caused by the latest tap. The page helper finds the screen shown
 * in a tab, and the text helpers read or search it. Each test must call start before using main,
 * page or tap.
 */
package ee.qualeno.ohtujutt

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.slider.Slider
import com.google.android.material.tabs.TabLayout
import ee.qualeno.ohtujutt.adapter.HistoryAdapter
import ee.qualeno.ohtujutt.adapter.SearchResultsAdapter
import ee.qualeno.ohtujutt.fragment.ContentFragment
import ee.qualeno.ohtujutt.fragment.DownloadsFragment
import ee.qualeno.ohtujutt.fragment.FavoritesFragment
import ee.qualeno.ohtujutt.fragment.HistoryFragment
import ee.qualeno.ohtujutt.fragment.ProfileFragment
import ee.qualeno.ohtujutt.fragment.SearchFragment
import ee.qualeno.ohtujutt.manager.AudioManager
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.ContentSource
import ee.qualeno.ohtujutt.model.Progress
import ee.qualeno.ohtujutt.util.NavigationFragment
import host.Host
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Jobs 7-13, each from the app's start through its screens to its result. */
@Config(qualifiers = "et-h2000dp")
class ScreensJobsTest : HostTest() {
    /**
     * Set by start; the tab and tap helpers read it, so they fail before start runs.
     */
    private lateinit var main: MainActivity
    private val app get() = Application.shared
    private val audio get() = app.audioManager

    /**
     * Current id, next id and position (ms) at each ChangeEvent, read inside the play call: the test
     * audio plays faster than time passes, so later reads would race the player.
     */
    private val changes = mutableListOf<List<Long?>>()
    /**
     * The first snapshot in which the id was current, or null if it never played since the last
     * click.
     */
    private fun played(id: Long) = changes.firstOrNull { it[0] == id }

    @Subscribe
    fun onChange(event: AudioManager.ChangeEvent) {
        changes += listOf(audio.currentContent?.id, audio.nextContent?.id, audio.position)
    }

    /** With an autoplay limit of 1 the player stops at the end of each item instead of running on. */
    private fun start(tab: Int = 0) {
        app.preferences.maxAutoplayLimit = 1
        main = Host.launch()
        EventBus.getDefault().register(this)
        // Accepts the dialog shown at first launch, and goes on only once no dialog is left.
        tap("Nõustun") { Host.dialogs().isEmpty() }
        main.findViewById<TabLayout>(R.id.tablayout).getTabAt(tab)!!.select()
        Host.settle(300)
    }

    /** Ends what a test started: its activities and the service with its media session (one per process). */
    @After
    fun end() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * The tab's NavigationFragment is found by the tag "f" plus the tab index; its primary
     * navigation child is the screen now shown in that tab, and !! fails the test if there is
     * none.
     */
    private fun page(tab: Int) = (main.supportFragmentManager.findFragmentByTag("f$tab") as NavigationFragment).childFragmentManager.primaryNavigationFragment!!
    private fun texts(tab: Int) = Host.texts(page(tab).requireView())
    /**
     * Null when the tab shows a screen other than a ContentFragment.
     */
    private fun content(tab: Int) = (page(tab) as? ContentFragment)?.content

    /**
     * A depth-first search in child order. isShown is false when the view or any ancestor is
     * hidden, so whole hidden subtrees are skipped. The text must match exactly.
     */
    private fun find(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** The view showing the text in the tab's screen, or else in the dialogs and the top activity. */
    private fun view(text: String, tab: Int?) = (if (tab != null) listOf(page(tab).requireView())
        else Host.dialogs().map { it.window!!.decorView } + Host.top.window.decorView).firstNotNullOf { find(it, text) }

    /**
     * The record is cleared before the click so the until condition only sees events that follow
     * it. The test fails if the condition is not met within 5000.
     */
    private fun click(view: View, until: () -> Boolean) {
        changes.clear()
        view.performClick()
        assertTrue(Host.settle(5000, until))
    }

    /**
     * Climbs from the text view, itself included, to the nearest clickable ancestor and clicks
     * that.
     */
    private fun tap(text: String, tab: Int? = null, until: () -> Boolean) =
        click(generateSequence(view(text, tab)) { it.parent as? View }.first { it.isClickable }, until)

    /** Taps a button of the list row showing the text. */
    private fun tapRow(text: String, tab: Int, id: Int, until: () -> Boolean) =
        click(generateSequence(view(text, tab)) { it.parent as? View }.first { it.parent is RecyclerView }.findViewById(id), until)

    /** Binds a shown row again, as recycling does, to an item without an image: the row's old image must go. */
    private fun rebindWithoutImage(tab: Int, position: Int, bind: (RecyclerView.ViewHolder, Content) -> Unit) {
        val list = page(tab).requireView().findViewById<RecyclerView>(R.id.recyclerview)
        val row = list.findViewHolderForAdapterPosition(position)!!
        val image = row.itemView.findViewById<ImageView>(R.id.imageview)
        // Waits for the original image to load first; otherwise the image being cleared below
        // could not be told apart from one that never arrived.
        assertTrue(Host.settle(3000) { image.drawable != null })
        bind(row, load(131).copy(photos = null))
        assertTrue(Host.settle(1000) { image.drawable == null })
        // Binds the row again to its own item, so the following steps see the original row.
        list.adapter!!.notifyItemChanged(position)
        Host.settle(100)
    }

    /**
     * A synchronous Retrofit call on the test thread; any missing body, data or main content fails
     * the test at !!.
     */
    private fun load(id: Long) = app.networkManager.loadPageByContentIdentifier(id, ContentSource.OHTUJUTT).execute()
        .body()!!.data!!.mainContent!!.also { it.contentSource = ContentSource.OHTUJUTT }

    @Test
    fun content() {
        start()
        // Tapping the show title opens its first episode (101), while the favourite is stored
        // under the show id 100.
        tap("Metsa lood", 0) { content(0)?.id == 101L }
        assertEquals(listOf("Metsa lood", "Lood metsaloomadest, kaks hooaega.", "Lisa lemmikutesse", "Rohkem infot", "1. hooaeg", "2. hooaeg",
            "1. osa\nLoeb Mari Maasikas", "2. osa\nLoeb Mari Maasikas", "Sarnased", "Unejutt raadios", "Hea on teada", "Väike karu ja vihm"), texts(0))
        tap("Lisa lemmikutesse", 0) { "Eemalda lemmikutest" in texts(0) }
        assertEquals(listOf(100L), app.favoritesManager.copyData().map { it.id })
        tap("2. hooaeg", 0) { "1. osa\nLoeb Jaan Kask" in texts(0) }
        tap("2. osa\nLoeb Jaan Kask", 0) { played(104) != null }
        // The last episode of season 2 plays from 0, and the next item queued is 110.
        assertEquals(listOf(104L, 110L, 0L), played(104))
        tap("Unejutt raadios", 0) { content(0)?.id == 113L }
        // The episodes of this show are grouped by month, newest first.
        assertEquals(listOf("02.2024", "01.2024"), texts(0).filter { it.endsWith(".2024") })
        // A page the API does not have (HTTP 404) shows the error, not an empty page.
        EventBus.getDefault().post(MainActivity.NavigateToContentEvent(Content(999, "", photos = null, contentSource = null)))
        assertTrue(Host.settle(5000) { "Sisu laadimine ebaõnnestus" in texts(0) })
    }

    @Test
    fun info() {
        start()
        tap("Metsa lood", 0) { content(0) != null }
        tap("Rohkem infot", 0) { Host.top is SideActivity }
        val screen = Host.texts(Host.top.window.decorView)
        // trim drops surrounding whitespace, so the check covers only the visible text.
        assertEquals(listOf("Info", "Lood metsaloomadest, kaks hooaega.\n\nLoeb Mari Maasikas.\nMuusika: Jaan Kask."), screen.map { it.trim() })
        click(Host.top.findViewById(R.id.button_back)) { Host.top === main }
    }

    @Test
    fun resumeConfirm() {
        start()
        val episode = load(102)
        // Posts a navigation with saved progress for 102, answers the resume dialog with the given
        // button and returns what played. Loobu ends the wait as soon as the dialog closes.
        val choose = { button: String ->
            EventBus.getDefault().post(MainActivity.NavigateToContentEvent(episode, Progress(102, 100, 2, 66, false, 0)))
            assertTrue(Host.settle(5000) { "Jätka kuulamist" in Host.screen() })
            tap(button) { Host.dialogs().isEmpty() && (button == "Loobu" || played(102) != null) }
            played(102)
        }
        assertNull(choose("Loobu"))
        assertNull(audio.currentContent)
        // Jätka resumes at 2000 ms, the point the history screen shows as 00:02, and Algusest
        // starts at 0; in both cases 103 is queued next.
        assertEquals(listOf(102L, 103L, 2000L), choose("Jätka"))
        assertEquals(listOf(102L, 103L, 0L), choose("Algusest"))
    }

    @Test
    fun search() {
        start(1)
        assertEquals(listOf("Kategooriad", "Õhtujutud", "Järjejutud", "Hea on teada", "Kuuldemängud"), texts(1))
        // Only the texts after the Tulemused heading count as results.
        val results = { texts(1).dropWhile { it != "Tulemused" }.drop(1) }
        val edit = { page(1).requireView().findViewById<EditText>(R.id.edittext_search) }
        tap("Hea on teada", 1) { results() == listOf("Hea on teada", "Miks taevas on sinine?", "Kust tuleb vihm?", "Miks kass nurrub?") }
        edit().setText("vihm")
        edit().onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val found = listOf("Kust tuleb vihm?", "Väike karu ja vihm")
        assertTrue(Host.settle(3000) { results() == found })
        rebindWithoutImage(1, 1) { row, item -> (row as SearchResultsAdapter.ItemViewHolder).bind(item) }
        // Opening a result also starts it: the first ChangeEvent carries the id of the page that
        // opened.
        tap("Kust tuleb vihm?", 1) { changes.isNotEmpty() }
        assertEquals(120L, content(1)?.rootContentId)
        assertEquals(content(1)?.id, changes[0][0])
        // Going back must restore the same results, not run a new search.
        main.onBackPressed()
        assertTrue(Host.settle(3000) { results() == found })
        // The x coordinate is the middle of the right compound drawable. An ACTION_UP there clears
        // the field and brings back the category list.
        val x = edit().width - edit().paddingRight - edit().compoundDrawables[2].bounds.width() / 2f
        edit().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, edit().height / 2f, 0))
        assertTrue(Host.settle(3000) { "Kategooriad" in texts(1) })
        assertEquals("", edit().text.toString())
        main.findViewById<TabLayout>(R.id.tablayout).getTabAt(0)!!.select()
        // A tag tapped on the home tab switches to the search tab and searches for the tag's text.
        tap("Järjejutud", 0) { main.findViewById<TabLayout>(R.id.tablayout).selectedTabPosition == 1 && results() == listOf("Metsa lood", "Unejutt raadios") }
        assertEquals("Järjejutud", edit().text.toString())
        // A tag from home reaches search while a result's page shows there.
        tap("Metsa lood", 1) { page(1) is ContentFragment }
        main.findViewById<TabLayout>(R.id.tablayout).getTabAt(0)!!.select()
        tap("Hea on teada", 0) { page(1) is SearchFragment && results() == listOf("Hea on teada", "Miks taevas on sinine?", "Kust tuleb vihm?", "Miks kass nurrub?") }
    }

    @Test
    fun profile() {
        start(2)
        // The limit reads 1 because start set it before launch.
        assertEquals(listOf("Profiil", "Allalaadimised", "Lemmikud", "Kuulamise ajalugu", "По-русски", "Automaatesituse piir: 1", "Versioon 3.3.2"), texts(2))
        for ((row, screen) in listOf("Allalaadimised" to DownloadsFragment::class, "Lemmikud" to FavoritesFragment::class, "Kuulamise ajalugu" to HistoryFragment::class)) {
            tap(row, 2) { screen.isInstance(page(2)) }
            main.onBackPressed()
            assertTrue(Host.settle(2000) { page(2) is ProfileFragment })
        }
        val slider = page(2).requireView().findViewById<Slider>(R.id.autoplaySlider)
        slider.value = 5f
        // The slider writes the preference at once; only the label needs time to update.
        assertEquals(5, app.preferences.maxAutoplayLimit)
        assertTrue(Host.settle(1000) { "Automaatesituse piir: 5" in texts(2) })
        slider.value = 30f
        // The top value 30 is shown as ∞.
        assertTrue(Host.settle(1000) { "Automaatesituse piir: ∞" in texts(2) })
        // Switching language also switches the content source and the app locale; switching back
        // restores both.
        tap("По-русски", 2) { "Eesti keeles" in texts(2) }
        assertEquals(ContentSource.SKAZKI, app.preferences.contentSource)
        assertEquals("ru-RU", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        tap("Eesti keeles", 2) { "По-русски" in texts(2) }
        assertEquals(ContentSource.OHTUJUTT, app.preferences.contentSource)
        assertEquals("et-ET", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun favorites() {
        // Favourites are stored before launch, so the screen must read them from the manager.
        app.favoritesManager[load(101)] = true
        app.favoritesManager[load(130)] = true
        start(2)
        tap("Lemmikud", 2) { page(2) is FavoritesFragment }
        assertEquals(listOf("Lemmikud", "Metsa lood", "Kuu ja täht"), texts(2))
        tap("Metsa lood", 2) { content(2)?.id == 101L }
        main.onBackPressed()
        assertTrue(Host.settle(2000) { page(2) is FavoritesFragment })
        // The row's play button plays the show's first episode with 102 queued next; the single
        // story 130 has nothing queued.
        tapRow("Metsa lood", 2, R.id.button_playPause) { played(101) != null }
        assertEquals(listOf(101L, 102L, 0L), played(101))
        tapRow("Kuu ja täht", 2, R.id.button_playPause) { played(130) != null }
        assertEquals(listOf(130L, null, 0L), played(130))
        tapRow("Metsa lood", 2, R.id.button_remove) { texts(2) == listOf("Lemmikud", "Kuu ja täht") }
        assertEquals(listOf(130L), app.favoritesManager.copyData().map { it.id })
        // When the last favourite is removed, the empty-list text Lemmikuid pole is shown.
        tapRow("Kuu ja täht", 2, R.id.button_remove) { texts(2) == listOf("Lemmikud", "Lemmikuid pole") }
    }

    @Test
    fun history() {
        val episode = load(102)
        // Seeds one unfinished episode and one finished story before launch.
        app.historyManager.update(episode, Progress(102, 100, 2, 66, false, 0))
        app.historyManager.update(load(130), Progress(130, 0, 3, 100, true, 0))
        start(2)
        tap("Kuulamise ajalugu", 2) { page(2) is HistoryFragment }
        // The entry updated last comes first. The finished story shows Kuulatud; the unfinished
        // episode shows its show, its episode line and a resume time.
        assertEquals(listOf("Ajalugu", "Kuu ja täht", "Kuulatud", "Orav ja käbi", "2. osa. Loeb Mari Maasikas", "Jätka 00:02"), texts(2))
        rebindWithoutImage(2, 1) { row, item -> (row as HistoryAdapter.DataViewHolder).bind(item) }
        // Tapping an unfinished entry opens the episode and asks whether to resume.
        tap("Orav ja käbi", 2) { "Jätka kuulamist" in Host.screen() }
        assertEquals(102L, content(2)?.id)
        tap("Loobu") { Host.dialogs().isEmpty() }
        main.onBackPressed()
        assertTrue(Host.settle(2000) { page(2) is HistoryFragment })
        tapRow("Orav ja käbi", 2, R.id.button_remove) { texts(2) == listOf("Ajalugu", "Kuu ja täht", "Kuulatud") }
        // Removing the row also clears the stored progress.
        assertNull(app.historyManager.getProgress(episode))
        tapRow("Kuu ja täht", 2, R.id.button_remove) { texts(2) == listOf("Ajalugu", "Ajalugu on tühi") }
    }
}
