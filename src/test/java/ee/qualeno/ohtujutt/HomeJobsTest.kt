/*
 * Robolectric UI tests that drive the real MainActivity against the local API replacement,
 * covering launch, the source picker, the privacy prompt, home loading and refresh, taps from home
 * and the category screen. Private helpers reach the current page through the tab's
 * NavigationFragment, tagged "f" plus the tab index. They find views by their visible text and tap
 * the first clickable ancestor. They wait with Host.settle up to a timeout and assert on its
 * Boolean result. To force failures, tests swap shared.networkManager for instances aimed at a
 * closed port or a 404 prefix, then put back the real one they saved.
 */
package ee.qualeno.ohtujutt

import android.content.Intent
import android.graphics.Rect
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.gemius.sdk.GemiusSdk
import com.google.android.material.tabs.TabLayout
import ee.qualeno.ohtujutt.Application.Companion.shared
import ee.qualeno.ohtujutt.adapter.HomeAdapter
import ee.qualeno.ohtujutt.databinding.ItemHomeSectionBinding
import ee.qualeno.ohtujutt.manager.NetworkManager
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.ContentSource
import ee.qualeno.ohtujutt.model.Progress
import ee.qualeno.ohtujutt.service.NetworkService
import ee.qualeno.ohtujutt.util.NavigationFragment
import host.Host
import io.github.inflationx.calligraphy3.TypefaceUtils
import java.net.ServerSocket
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Jobs 1-6: launch, source picker, privacy prompt, home, home taps, category. */
@Config(qualifiers = "et-w360dp-h1400dp")
class HomeJobsTest : HostTest() {
    /**
     * The first activity on Host's stack; the tests expect MainActivity there, and the cast throws
     * otherwise.
     */
    private val main get() = Host.stack[0].get() as MainActivity
    /**
     * NavController of the given tab; launchBuildsTabsAndFont checks that tab 0 is home, 1 search
     * and 2 profile.
     */
    private fun nav(tab: Int) = (main.supportFragmentManager.findFragmentByTag("f$tab") as NavigationFragment).navController
    /**
     * The fragment currently shown in that tab's nav host; the !! fails the test if the host has
     * no primary fragment yet.
     */
    private fun page(tab: Int = 0) = (main.supportFragmentManager.findFragmentByTag("f$tab") as NavigationFragment).childFragmentManager.primaryNavigationFragment!!
    /**
     * Looks the id up only inside the given page of the home tab, not across the whole activity.
     */
    private fun <T : View> view(id: Int): T = page().requireView().findViewById(id)
    /**
     * Null until the home list has a HomeAdapter; launch and homeLoadsRefreshesAndReloads treat
     * that as the sign that home has loaded.
     */
    private val home get() = view<RecyclerView>(R.id.recyclerview).adapter as? HomeAdapter
    /**
     * True once tab 0 shows dest and that page is resumed, waiting up to 5 s. Both are checked so
     * a test does not act on a page that is still starting.
     */
    private fun at(dest: Int) = Host.settle(5000) { nav(0).currentDestination?.id == dest && page().isResumed }
    /**
     * Waits up to 5 s until all texts appear in Host.screen(true), otherwise fails, listing the
     * expected texts and what the screen held.
     */
    private fun see(vararg texts: String) {
        if (!Host.settle(5000) { Host.screen(true).containsAll(texts.toList()) }) fail("${texts.toList()} not in ${Host.screen(true)}")
    }

    /**
     * Depth-first search for a shown TextView whose text equals the given one. A view that is
     * hidden or has no visible rectangle prunes its whole subtree, so rows scrolled off screen are
     * never matched.
     */
    private fun find(v: View, text: String): View? = when {
        !v.isShown || !v.getGlobalVisibleRect(Rect()) -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** Taps a visible text as a person would: its first clickable ancestor. */
    private fun tap(text: String) {
        // Calling see first makes the tap wait for the text to load instead of failing at once on
        // a null.
        see(text)
        // Walks from the matched TextView up through its parents to the first clickable one, and
        // first throws if none is. The !! fails when see found the text but find, which skips
        // views with no visible area, did not.
        generateSequence(find(Host.top.window.decorView, text)!!) { it.parent as? View }.first { it.isClickable }.performClick()
        // Gives the click's navigation or UI change 300 ms before the next step.
        Host.settle(300)
    }

    /** The home row of a section, once loaded and laid out. */
    private fun row(header: String): ItemHomeSectionBinding {
        // Adapter position of the section with this header. The holder stays null until the list
        // lays that row out, and also when no header matches, because indexOfFirst then gives -1.
        fun holder() = home?.let { view<RecyclerView>(R.id.recyclerview).findViewHolderForAdapterPosition(it.sections.indexOfFirst { s -> s.header == header }) }
        // Waits up to 5 s for the row and fails if it never appears.
        assertTrue(Host.settle(5000) { holder() != null })
        // The cast expects a data row; any other holder type throws.
        return (holder() as HomeAdapter.DataViewHolder).binding
    }

    /**
     * Launches, then asserts that within 5 s home has its adapter and shows "Kuu ja täht".
     */
    private fun launch() = Host.launch().also { assertTrue(Host.settle(5000) { home != null && Host.screen().contains("Kuu ja täht") }) }

    /** A NetworkManager whose service points at the base URL; by default a closed local port, so its calls fail. */
    private fun offline(base: String = "http://127.0.0.1:${ServerSocket(0).use { s -> s.localPort }}/") = NetworkManager(Host.app).also {
        // On this new manager only the private field service is replaced, by reflection, with a
        // Retrofit client for base that uses Gson conversion. If the field is renamed,
        // getDeclaredField throws NoSuchFieldException.
        NetworkManager::class.java.getDeclaredField("service").apply { isAccessible = true }.set(it, Retrofit.Builder()
            .baseUrl(base).addConverterFactory(GsonConverterFactory.create()).build().create(NetworkService::class.java))
    }

    /** Answers every request with HTTP 404. */
    private fun missing() = offline(Host.api.url() + "missing/")

    /**
     * An episode of show 100, which is both its parent and its root, used to seed history. Home
     * then lists it under "Pooleli jäänud" as "1. osa", and a progress of 65 s is shown as "Jätka
     * 01:05".
     */
    private fun episode101() = Content(101, "Siil leiab õuna", parentContentId = 100, rootContentId = 100, photos = null,
        type = "episode", episode = 1, contentSource = ContentSource.OHTUJUTT)

    @Test
    fun launchBuildsTabsAndFont() {
        launch()
        // Touches each shared manager; an exception while any of them is created or read fails the
        // test.
        with(shared) { listOf(preferences, audioManager, downloadManager, favoritesManager, historyManager, networkManager, analyticsManager) }
        val bar = main.findViewById<View>(R.id.fragment_player_bar)
        val tabs = main.findViewById<TabLayout>(R.id.tablayout)
        val column = tabs.parent as ViewGroup
        // The tab strip sits directly below the toolbar in the same parent.
        assertEquals(column.indexOfChild(main.findViewById<Toolbar>(R.id.toolbar)) + 1, column.indexOfChild(tabs))
        assertEquals(3, tabs.tabCount)
        // Each of the 3 tabs starts at its own destination: home, search and profile.
        assertEquals(listOf(R.id.HomeFragment, R.id.SearchFragment, R.id.ProfileFragment), (0..2).map { nav(it).currentDestination!!.id })
        // With nothing playing, the player bar is hidden.
        assertEquals(View.GONE, bar.visibility)
        val title = find(main.window.decorView, "Kuu ja täht") as TextView
        // assertSame expects the very Typeface instance that TypefaceUtils.load returns for the
        // Inter asset, not just an equal font.
        assertSame(TypefaceUtils.load(main.assets, "fonts/Inter.ttf"), title.typeface)
    }

    /**
     * Under these qualifiers the first launch shows the source picker, whose Russian button label
     * is asserted next.
     */
    @Test @Config(qualifiers = "w360dp-h1400dp")
    fun sourcePickerSavesRussian() {
        Host.launch()
        assertTrue(Host.screen().contains("Русский язык"))
        Host.top.findViewById<View>(R.id.button_russian).performClick()
        // Waits until only one activity is left, meaning the picker is gone, and the Russian title
        // is shown.
        assertTrue(Host.settle(5000) { Host.stack.size == 1 && Host.screen().contains("Луна и звезда") })
        assertEquals(ContentSource.SKAZKI, shared.preferences.contentSource)
        // drop(2) skips the first two rows, the logo row and the one after it; the remaining
        // headers are Russian.
        assertEquals(listOf("Циклы", "Сказки", "Слушать ещё"), home!!.sections.drop(2).map { it.header })
        assertFalse(Host.screen().contains("Kuu ja täht"))
    }

    @Test
    fun privacyPromptStaysUntilOk() {
        // sent is cleared first because it is a static list that earlier tests may have filled.
        GemiusSdk.sent.clear()
        launch()
        // Exactly one dialog is open after launch: the privacy prompt.
        val dialog = Host.dialogs().single() as AlertDialog
        assertTrue(Host.screen().contains("Privaatsus"))
        // A back press, sent as both down and up, must not dismiss the prompt.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        val t = SystemClock.uptimeMillis()
        // A down, up and outside touch at (-20, -20), outside the window, must not dismiss it
        // either.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_OUTSIDE))
            dialog.dispatchTouchEvent(MotionEvent.obtain(t, t, action, -20f, -20f, 0))
        Host.settle(300)
        assertTrue(dialog.isShowing)

        // The positive button fires ACTION_VIEW for the privacy link and leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.settle(300)
        with(Host.opened.single()) {
            assertEquals(Intent.ACTION_VIEW, action)
            assertEquals(main.getString(R.string.privacy_link), data.toString())
        }
        // With activity checks on, nothing resolves the intent, so opening the link fails and a
        // toast reports it; the dialog still stays open.
        shadowOf(Host.app).checkActivities(true)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Linki ei õnnestunud avada", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        // A content page reports its sections to audience measurement only once tracking is on.
        val show = home!!.sections[2].data[0]
        // Opens the first item of the third home section while the prompt is still showing.
        EventBus.getDefault().post(MainActivity.NavigateToContentEvent(show))
        assertTrue(at(R.id.ContentFragment))
        // The show's season tabs appear, which proves the page loaded before the analytics are
        // checked.
        see("1. hooaeg", "2. hooaeg")
        // Nothing has been sent for audience measurement yet.
        assertEquals(listOf<List<Any>>(), GemiusSdk.sent)
        // The neutral button agrees: it closes the dialog and records the completion in
        // preferences.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        Host.settle(300)
        assertFalse(dialog.isShowing)
        assertTrue(shared.preferences.privacyDialogCompleted)
        // Opening the same content again now sends exactly one page event, with the page's section
        // headers joined by commas.
        EventBus.getDefault().post(MainActivity.NavigateToContentEvent(show))
        assertTrue(Host.settle(5000) { GemiusSdk.sent.isNotEmpty() })
        assertEquals(listOf("page", "Järjejutud,Kuula veel"), GemiusSdk.sent.single())
        // Pausing and resuming the activity must not bring the completed prompt back.
        Host.stack[0].pause().resume()
        Host.settle(300)
        assertEquals(listOf<Any>(), Host.dialogs())
    }

    @Test @Config(qualifiers = "w360dp-h1400dp")
    fun homeLoadsRefreshesAndReloads() {
        Host.launch()
        // Picking Estonian stores OHTUJUTT and leads to home.
        Host.top.findViewById<View>(R.id.button_estonian).performClick()
        assertTrue(Host.settle(5000) { Host.stack.size == 1 && home != null })
        assertEquals(ContentSource.OHTUJUTT, shared.preferences.contentSource)
        // The rows are the logo marker, an untitled section, then the named sections.
        assertEquals(listOf(HomeAdapter.LOGO, "", "Järjejutud", "Õhtujutud", "Kuula veel"), home!!.sections.map { it.header })
        see("Kuu ja täht", "Õhtujutud", "Järjejutud", "Hea on teada", "Kuuldemängud", "Metsa lood", "Väike karu ja vihm", "Kuula veel")
        // Items of the "Kuula veel" row use the portrait layout.
        assertEquals(HomeAdapter.ChildAdapter.TYPE_PORTRAIT, row("Kuula veel").recyclerviewData.adapter!!.getItemViewType(0))

        // Saving progress inserts the "Pooleli jäänud" row at index 2, right after the untitled
        // section.
        shared.historyManager.update(episode101(), Progress(101, 100, 65, 20, false, 0))
        see("Pooleli jäänud", "Siil leiab õuna", "1. osa", "Jätka 01:05")
        assertEquals("Pooleli jäänud", home!!.sections[2].header)

        // Pull to refresh while the network is down shows the error; retry loads again.
        val real = shared.networkManager
        // A manager aimed at a closed port makes the refresh fail; real is restored later.
        shared.networkManager = offline()
        val swiper = view<SwipeRefreshLayout>(R.id.swiper)
        // A synthetic drag: down at y=50, then 40 moves of 20 px ending at 50+20*40=850, then up
        // at 850. This pulls far enough to start refreshing.
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) = swiper.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 50f)
        for (y in 1..40) touch(MotionEvent.ACTION_MOVE, 50f + 20 * y)
        touch(MotionEvent.ACTION_UP, 850f)
        assertTrue(swiper.isRefreshing)
        // The spinner's end animation, which calls the listener, is not drawn here.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swiper) as SwipeRefreshLayout.OnRefreshListener
        refresh.onRefresh()
        see("Avalehe laadimine ebaõnnestus", "Proovi uuesti")
        // After the failure the old rows are gone and the spinner has stopped.
        assertFalse(Host.screen().contains("Metsa lood") || swiper.isRefreshing)
        // An HTTP 404 must show the same error as a refused connection.
        shared.networkManager = missing()
        tap("Proovi uuesti")
        see("Avalehe laadimine ebaõnnestus")
        shared.networkManager = real
        // Retrying with the real manager brings back the rows and the progress row.
        tap("Proovi uuesti")
        see("Metsa lood", "Jätka 01:05")
        // Leaving while a refresh is pending and coming back shows the list again, not the spinner.
        ServerSocket(0).use { silent ->
            shared.networkManager = offline("http://127.0.0.1:${silent.localPort}/")
            refresh.onRefresh()
            // Stops and restarts the activity while the request is still pending.
            Host.stack[0].pause().stop()
            Host.stack[0].restart().resume()
            Host.settle(300)
        }
        shared.networkManager = real
        // Home shows the list, not the progress bar.
        assertTrue(view<View>(R.id.recyclerview).isShown && !view<View>(R.id.progressbar).isShown)

        // Changing only the stored source reloads home in Russian, without a relaunch.
        shared.preferences.contentSource = ContentSource.SKAZKI
        see("Луна и звезда", "Циклы")
        // The adapter records the source it now shows.
        assertEquals(ContentSource.SKAZKI, home!!.source)
    }

    @Test
    fun homeTapsLeadToTheirScreens() {
        launch()
        // Tapping a show opens its content page with contentId 100.
        tap("Metsa lood")
        assertTrue(at(R.id.ContentFragment))
        assertEquals(100L, page().requireArguments().getLong("contentId"))
        // Back returns to home.
        main.onBackPressed()
        assertTrue(at(R.id.HomeFragment))

        // The view-all button of "Õhtujutud" opens the category list.
        row("Õhtujutud").buttonViewAll.performClick()
        assertTrue(at(R.id.CategoryFragment))
        see("Väike karu ja vihm", "Hea on teada")
        main.onBackPressed()
        assertTrue(at(R.id.HomeFragment))

        // Tapping "Kuuldemängud" switches to the search tab, index 1, with that text in the search
        // field.
        tap("Kuuldemängud")
        assertTrue(Host.settle(3000) { main.findViewById<TabLayout>(R.id.tablayout).selectedTabPosition == 1 })
        assertEquals("Kuuldemängud", page(1).requireView().findViewById<EditText>(R.id.edittext_search).text.toString())
        // Back to the home tab before history is seeded.
        main.findViewById<TabLayout>(R.id.tablayout).getTabAt(0)!!.select()

        val progress = Progress(101, 100, 65, 20, false, 0)
        shared.historyManager.update(episode101(), progress)
        see("Jätka 01:05")
        // Tapping a partly heard episode goes through ProgressConfirmFragment, which asks whether
        // to continue.
        tap("Siil leiab õuna")
        assertTrue(Host.settle(5000) { nav(0).currentDestination?.id == R.id.ProgressConfirmFragment && Host.screen().contains("Jätka kuulamist") })
        // The entry below the confirm screen got the episode id and an equal Progress; the data
        // class compares it field by field.
        with(nav(0).previousBackStackEntry!!.arguments!!) { assertEquals(listOf(101L, progress), listOf(getLong("contentId"), getSerializable("progress"))) }
        // Pops back to home and drops the confirm screen.
        nav(0).popBackStack(R.id.HomeFragment, false)
        assertTrue(at(R.id.HomeFragment))

        // The progress row's view-all button is shown and leads to HistoryFragment in the profile
        // tab, index 2.
        row("Pooleli jäänud").buttonViewAll.also { assertTrue(it.isShown) }.performClick()
        assertTrue(Host.settle(3000) { nav(2).currentDestination?.id == R.id.HistoryFragment })
        assertEquals(2, main.findViewById<TabLayout>(R.id.tablayout).selectedTabPosition)
    }

    @Test
    fun categoryListsBacksOpensAndRetries() {
        launch()
        row("Järjejutud").buttonViewAll.performClick()
        assertTrue(at(R.id.CategoryFragment))
        see("Järjejutud", "Metsa lood", "Unejutt raadios", "Hea on teada")
        // The category screen's own back button returns to home.
        Host.top.findViewById<View>(R.id.button_back).performClick()
        assertTrue(at(R.id.HomeFragment))

        val real = shared.networkManager
        // Opening the category offline shows the same load error text that home uses.
        shared.networkManager = offline()
        row("Järjejutud").buttonViewAll.performClick()
        assertTrue(at(R.id.CategoryFragment))
        see("Avalehe laadimine ebaõnnestus")
        // A 404 still fails; only the real manager loads the list.
        shared.networkManager = missing()
        tap("Proovi uuesti")
        see("Avalehe laadimine ebaõnnestus")
        shared.networkManager = real
        tap("Proovi uuesti")
        see("Unejutt raadios")
        // A category item opens its content page, here id 110 with "Lumememm" listed.
        tap("Unejutt raadios")
        assertTrue(at(R.id.ContentFragment))
        see("Unejutt raadios", "Lumememm")
        assertEquals(110L, page().requireArguments().getLong("contentId"))
    }
}
