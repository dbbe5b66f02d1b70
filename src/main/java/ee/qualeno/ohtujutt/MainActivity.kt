/*
 * Hosts the app's three tabbed sections (home, search, profile), each a NavigationFragment with
 * its own navigation graph inside a ViewPager2, and shows a player bar while audio is active. The
 * tab listener moves the pager, and reselecting a tab pops that tab's graph back to its root.
 * Between onStart and onStop the activity is registered on the default EventBus. While registered,
 * audio events toggle the player bar and navigation events switch tab and drive that tab's nav
 * controller. Side activities return events through finish(), which onActivityResult posts to the
 * bus or holds in pendingEvent until onStart.
 */
package ee.qualeno.ohtujutt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayout
import ee.qualeno.ohtujutt.Application.Companion.shared
import ee.qualeno.ohtujutt.databinding.ActivityMainBinding
import ee.qualeno.ohtujutt.extension.handlePrivacyDialogVisibility
import ee.qualeno.ohtujutt.fragment.ContentFragment
import ee.qualeno.ohtujutt.fragment.SearchFragment
import ee.qualeno.ohtujutt.fragment.SourceFragment
import ee.qualeno.ohtujutt.manager.AudioManager
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.Progress
import ee.qualeno.ohtujutt.util.NavigationFragment
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.sentry.Sentry
import java.io.Serializable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MainActivity : AppCompatActivity() {
    companion object {
        private const val STATE_SELECTED_TAB = "selectedTab"
        /**
         * Custom result code; onActivityResult treats only results with this code as carrying an
         * event, whatever the request code.
         */
        private const val RESULT_EVENT = 1000
        private const val EXTRA_EVENT = "event"

        // Closes a side activity and hands the event back to MainActivity
        fun finish(activity: Activity, event: Serializable) {
            Intent().also { intent ->
                intent.putExtra(EXTRA_EVENT, event)
                activity.setResult(RESULT_EVENT, intent)
                activity.finish()
            }
        }
    }

    /**
     * Supplies the three tab pages, whose positions match the tab indexes used throughout.
     * FragmentStateAdapter tags each page "f" followed by its item id, which defaults to the
     * position, so the lookups of "f0", "f1" and "f2" below find these pages.
     */
    class ViewPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
        override fun getItemCount(): Int {
            return 3
        }

        override fun createFragment(position: Int): Fragment {
            // Position 0 gives home, 1 gives search, and any other position gives profile.
            return if (position == 0) {
                NavigationFragment.create(R.navigation.graph_home)
            } else if (position == 1) {
                NavigationFragment.create(R.navigation.graph_search)
            } else {
                NavigationFragment.create(R.navigation.graph_profile)
            }
        }
    }

    class NavigateToQueryEvent(val query: String)

    class NavigateToPageEvent(val page: Int) {
        companion object {
            const val PAGE_HISTORY = 0
        }
    }

    /**
     * Serializable so it can travel as the extra that finish() puts in a result intent.
     */
    class NavigateToContentEvent(val content: Content, val progress: Progress? = null): Serializable

    private lateinit var binding: ActivityMainBinding

    // Event received from a side activity before onStart, posted once the bus is registered there
    private var pendingEvent: Any? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Sentry.addBreadcrumb("onCreate")

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        // A selected tab gets its active icon and an unselected tab its inactive one; positions
        // above 2 keep their icon.
        binding.tablayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == 0) {
                    tab.setIcon(R.drawable.ic_home_active)
                } else if (tab.position == 1) {
                    tab.setIcon(R.drawable.ic_search_active)
                } else if (tab.position == 2) {
                    tab.setIcon(R.drawable.ic_profile_active)
                }

                // Switches pages without animation. Swiping is disabled below, so tab selection is
                // what moves the pager.
                binding.viewpager.setCurrentItem(tab.position, false)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                if (tab.position == 0) {
                    tab.setIcon(R.drawable.ic_home_inactive)
                } else if (tab.position == 1) {
                    tab.setIcon(R.drawable.ic_search_inactive)
                } else if (tab.position == 2) {
                    tab.setIcon(R.drawable.ic_profile_inactive)
                }
            }

            // Pops the tab's graph back to its root destination and keeps that root on the stack
            // (inclusive is false). The as? cast and ?. calls do nothing if the page has not been
            // created yet.
            override fun onTabReselected(tab: TabLayout.Tab) {
                if (tab.position == 0) {
                    val fragment = supportFragmentManager.findFragmentByTag("f0") as? NavigationFragment
                    fragment?.navController?.popBackStack(R.id.HomeFragment, false)
                } else if (tab.position == 1) {
                    val fragment = supportFragmentManager.findFragmentByTag("f1") as? NavigationFragment
                    fragment?.navController?.popBackStack(R.id.SearchFragment, false)
                } else if (tab.position == 2) {
                    val fragment = supportFragmentManager.findFragmentByTag("f2") as? NavigationFragment
                    fragment?.navController?.popBackStack(R.id.ProfileFragment, false)
                }
            }
        })

        binding.viewpager.adapter = ViewPagerAdapter(this)
        // With three pages and a limit of 3, every page is kept once created, so the tag lookups
        // keep finding each tab's fragment and its back stack.
        binding.viewpager.offscreenPageLimit = 3
        binding.viewpager.setUserInputEnabled(false)

        // Stays hidden until an audio event or the connection check in onStart shows it.
        binding.fragmentPlayerBar.visibility = View.GONE

        // Restores the tab saved in onSaveInstanceState; selecting it also moves the pager through
        // the listener above.
        if (savedInstanceState != null) {
            binding.tablayout.selectTab(binding.tablayout.getTabAt(savedInstanceState.getInt(STATE_SELECTED_TAB)))
        }
    }

    override fun onStart() {
        super.onStart()
        // Registers first, so the pending event posted just below and any later bus events reach
        // this activity's subscribers.
        EventBus.getDefault().register(this)
        shared.audioManager.connect()

        pendingEvent?.also { event ->
            pendingEvent = null
            EventBus.getDefault().post(event)
        }

        // A ConnectedEvent posted while the activity was unregistered would not reach it, so when
        // already connected the bar is set by calling the handler directly.
        if (shared.audioManager.isConnected) {
            onConnected(AudioManager.ConnectedEvent())
        }

        // With no content source stored, the source picker opens in a side activity. Its result
        // comes back through onActivityResult with request code 1, which that method does not
        // check.
        if (shared.preferences.contentSource == null) {
            val intent = SideActivity.createIntent(this, SourceFragment::class.java, null)
            startActivityForResult(intent, 1)
        }

        Sentry.addBreadcrumb("${MainActivity::class.java.name}, onStart")
    }

    override fun onResume() {
        super.onResume()
        supportFragmentManager.handlePrivacyDialogVisibility()
    }

    override fun onStop() {
        // Undoes onStart in reverse order before super.onStop, so no bus event reaches the views
        // after this.
        shared.audioManager.disconnect()
        EventBus.getDefault().unregister(this)
        super.onStop()
        Sentry.addBreadcrumb("${MainActivity::class.java.name}, onStop")
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Finds the current tab's page by its pager tag, e.g. tab 1 gives "f1". navigateUp returns
        // false at the graph's start, and only then does the default back handling run.
        val fragment = supportFragmentManager.findFragmentByTag("f${binding.tablayout.selectedTabPosition}") as NavigationFragment
        if (!fragment.navController.navigateUp()) {
            super.onBackPressed()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results made by finish() match here. Other results, and those without an event,
        // fall through to the superclass.
        if (resultCode == RESULT_EVENT && data != null) {
            val event = data.getSerializableExtra(EXTRA_EVENT)
            if (event != null) {
                // A result comes after onStart, so the registered bus takes it at once; before
                // onStart it is kept until then. Returning skips the superclass handling of this result.
                if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().post(event) else pendingEvent = event
                return
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate to reselect the same tab after recreation.
        outState.putInt(STATE_SELECTED_TAB, binding.tablayout.selectedTabPosition)
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context so ViewPump's interceptors apply to views inflated in this
        // activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    @Subscribe
    fun onStarted(event: AudioManager.StartEvent) {
        binding.fragmentPlayerBar.visibility = View.VISIBLE
    }

    @Subscribe
    fun onStopped(event: AudioManager.StopEvent) {
        binding.fragmentPlayerBar.visibility = View.GONE
    }

    @Subscribe
    fun onConnected(event: AudioManager.ConnectedEvent) {
        // The bar follows whether the audio manager has current content: shown when it has some,
        // hidden when it is null.
        val content = shared.audioManager.currentContent
        if (content != null) {
            binding.fragmentPlayerBar.visibility = View.VISIBLE
        } else {
            binding.fragmentPlayerBar.visibility = View.GONE
        }
    }

    @Subscribe
    fun onNavigateToContent(event: NavigateToContentEvent) {
        // Selecting tab 0 switches the pager through the tab listener. The home graph is then cut
        // back to HomeFragment, so the content screen opens directly above it rather than on top
        // of an older stack.
        binding.tablayout.selectTab(binding.tablayout.getTabAt(0))

        (supportFragmentManager.findFragmentByTag("f0") as NavigationFragment).let { fragment ->
            fragment.navController.popBackStack(R.id.HomeFragment, false)
            fragment.navController.navigate(R.id.action_home_to_content, ContentFragment.createArguments(event.content, event.progress))
        }
    }

    @Subscribe
    fun onNavigateToQuery(event: NavigateToQueryEvent) {
        // The search graph is popped to SearchFragment first, at once, so that the cast below
        // finds it as the current destination.
        binding.tablayout.selectTab(binding.tablayout.getTabAt(1))

        (supportFragmentManager.findFragmentByTag("f1") as NavigationFragment).let { fragment ->
            fragment.navController.popBackStack(R.id.SearchFragment, false)
            fragment.childFragmentManager.executePendingTransactions()
            (fragment.childFragmentManager.primaryNavigationFragment as SearchFragment).search(event.query)
        }
    }

    @Subscribe
    fun onNavigateToPage(event: NavigateToPageEvent) {
        // The profile graph is cut back to ProfileFragment before opening history, so history sits
        // directly above the root whatever was open before.
        binding.tablayout.selectTab(binding.tablayout.getTabAt(2))

        (supportFragmentManager.findFragmentByTag("f2") as NavigationFragment).let { fragment ->
            fragment.navController.popBackStack(R.id.ProfileFragment, false)
            fragment.navController.navigate(R.id.action_profile_to_history)
        }
    }
}
