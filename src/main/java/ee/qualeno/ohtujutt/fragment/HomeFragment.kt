/*
 * Loads the front-page sections for the chosen content source over the network and shows them in a
 * pull-to-refresh list. A progress bar is shown while loading, and an error layout with a retry
 * button on failure. At most one request runs at a time, held in call: startLoading does nothing
 * while call is set, and stopLoading cancels and clears it. EventBus registration spans onStart to
 * onStop. History events refresh the adapter's lastWatched value, and a content source change
 * cancels and restarts the load.
 */
package ee.qualeno.ohtujutt.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ee.qualeno.ohtujutt.Application
import ee.qualeno.ohtujutt.MainActivity
import ee.qualeno.ohtujutt.Preferences
import ee.qualeno.ohtujutt.R
import ee.qualeno.ohtujutt.adapter.HomeAdapter
import ee.qualeno.ohtujutt.databinding.FragmentHomeBinding
import ee.qualeno.ohtujutt.manager.HistoryManager
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.ContentSource
import ee.qualeno.ohtujutt.model.PageCategorySet
import ee.qualeno.ohtujutt.model.PageSection
import ee.qualeno.ohtujutt.model.Progress
import ee.qualeno.ohtujutt.util.safeNavigate

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class HomeFragment : Fragment() {

    private var _binding: FragmentHomeBinding? = null
    private val binding get() = _binding!!

    /**
     * Null means no request is running. startLoading sets it, and onResponse, onFailure and
     * stopLoading reset it.
     */
    private var call: Call<PageCategorySet>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.swiper.setOnRefreshListener {
            startLoading()
        }

        with (binding.recyclerview) {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        }

        binding.layoutError.visibility = View.GONE
        binding.progressbar.visibility = View.GONE

        binding.buttonRetry.setOnClickListener {
            startLoading()
        }
    }

    override fun onStart() {
        super.onStart()

        EventBus.getDefault().register(this)
        // A view that already has a list keeps it across stop and start. A request only runs while
        // no adapter is set, such as on the first start or after a failed first load.
        if (binding.recyclerview.adapter == null) {
            startLoading()
        }
        // The handler is called directly so lastWatched catches up on any history changes posted
        // while this fragment was unregistered.
        onLastWatchedDidChange(HistoryManager.LastWatchedDidChangeEvent())
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        // Cancelling here keeps a late callback from touching the view after onStop. The cancelled
        // call reaches onFailure, which skips it.
        stopLoading()
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    @Subscribe
    fun onProgressDidChange(e: HistoryManager.ProgressDidChangeEvent) {
        (binding.recyclerview.adapter as? HomeAdapter)?.let {
            // Both history events refresh the same value from firstLastWatched; neither handler
            // reads the event's contents.
            it.lastWatched = Application.shared.historyManager.firstLastWatched
        }
    }

    @Subscribe
    fun onLastWatchedDidChange(e: HistoryManager.LastWatchedDidChangeEvent) {
        (binding.recyclerview.adapter as? HomeAdapter)?.let {
            it.lastWatched = Application.shared.historyManager.firstLastWatched
        }
    }

    @Subscribe
    fun onContentSourceDidChange(e: Preferences.ContentSourceDidChangeEvent) {
        // stopLoading clears call first; otherwise the guard in startLoading would skip the new
        // request.
        stopLoading()
        startLoading()
    }

    private fun startLoading() {
        if (call == null) {
            // With no preference set, OHTUJUTT is used. The same value is stamped on every item
            // and handed to the adapter.
            val source = Application.shared.preferences.contentSource ?: ContentSource.OHTUJUTT

            binding.progressbar.visibility = View.VISIBLE
            binding.recyclerview.visibility = View.GONE
            binding.layoutError.visibility = View.GONE

            call = Application.shared.networkManager.loadMainCategory(source)
            call?.enqueue(object : Callback<PageCategorySet> {

                override fun onResponse(call: Call<PageCategorySet>, response: Response<PageCategorySet>) {
                    // An HTTP error status is a failed load.
                    if (!response.isSuccessful) return onFailure(call, HttpException(response))
                    // A missing body or missing nested field yields an empty list rather than a
                    // failure.
                    val frontPage = response.body()?.data?.category?.frontPage ?: listOf()

                    binding.progressbar.visibility = View.GONE
                    binding.recyclerview.visibility = View.VISIBLE
                    binding.swiper.isRefreshing = false

                    // Cleared before the equality check, so a later swipe or source change can
                    // start a new request even when the current adapter is kept.
                    this@HomeFragment.call = null

                    for (section in frontPage) {
                        for (content in section.data) {
                            // Every item records the source it was loaded from.
                            content.contentSource = source
                        }
                    }

                    // If the new sections equal the current adapter's, the existing adapter and
                    // its state are kept instead of being replaced.
                    if (binding.recyclerview.adapter != null && (binding.recyclerview.adapter as HomeAdapter).sections == frontPage) {
                        // No need to replace
                        return
                    }

                    with (HomeAdapter(requireContext(), frontPage, source)) {
                        lastWatched = Application.shared.historyManager.firstLastWatched
                        setOnClickListener(object : HomeAdapter.OnClickListener {
                            override fun onClick(item: Content, progress: Progress?) {
                                // The third argument is true only for items whose type is
                                // "episode".
                                findNavController().safeNavigate(R.id.action_home_to_content, ContentFragment.createArguments(item, progress, item.type == "episode"))
                            }

                            override fun onClick(section: PageSection) {
                                // progressLabel comes from the adapter. That section opens history
                                // through MainActivity instead of a category screen.
                                if (section.header == progressLabel) {
                                    EventBus.getDefault().post(MainActivity.NavigateToPageEvent(MainActivity.NavigateToPageEvent.PAGE_HISTORY))
                                } else {
                                    findNavController().safeNavigate(R.id.action_home_to_category, CategoryFragment.createArguments(section))
                                }
                            }

                            override fun onClick(tag: String) {
                                EventBus.getDefault().post(MainActivity.NavigateToQueryEvent(tag))
                            }
                        })

                        binding.recyclerview.adapter = this
                    }
                }

                // A cancelled call comes from stopLoading, which already reset call and the views,
                // so it is skipped. A real failure leaves the list hidden and shows the error
                // layout until retry or swipe.
                override fun onFailure(call: Call<PageCategorySet>, t: Throwable) {
                    if (!call.isCanceled) {
                        binding.progressbar.visibility = View.GONE
                        binding.layoutError.visibility = View.VISIBLE
                        binding.swiper.isRefreshing = false

                        this@HomeFragment.call = null
                    }
                }
            })
        }
    }

    private fun stopLoading() {
        call?.let {
            it.cancel()
            call = null
            binding.swiper.isRefreshing = false
            // The list a load hid shows again, since onStart does not reload a list it has.
            binding.progressbar.visibility = View.GONE
            binding.recyclerview.visibility = View.VISIBLE
        }
    }
}
