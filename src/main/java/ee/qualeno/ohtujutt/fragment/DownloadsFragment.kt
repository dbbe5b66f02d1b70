/*
 * Lists the audio items that the download manager reports as available, so the user can play or
 * pause each one or delete its downloaded file. loadData builds the list from scratch when the
 * view is created and again when the last row is removed. Between those rebuilds, EventBus play
 * and progress events refresh only the affected row. The fragment registers with the default bus
 * in onViewCreated and unregisters in onDestroyView, so handlers run only while the binding
 * exists.
 */
package ee.qualeno.ohtujutt.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ee.qualeno.ohtujutt.Application
import ee.qualeno.ohtujutt.R
import ee.qualeno.ohtujutt.adapter.DownloadsAdapter
import ee.qualeno.ohtujutt.databinding.FragmentDownloadsBinding
import ee.qualeno.ohtujutt.manager.AudioManager
import ee.qualeno.ohtujutt.manager.HistoryManager
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.util.safeNavigate
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class DownloadsFragment : Fragment() {
    private var _binding: FragmentDownloadsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, which matches the span of the EventBus
     * registration.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentDownloadsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // set click listeners
        binding.buttonBack.setOnClickListener {
            findNavController().navigateUp()
        }

        // layout manager
        binding.recyclerview.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        // register for events
        EventBus.getDefault().register(this)

        loadData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        _binding = null
    }

    @Subscribe
    fun onAudioPlay(event: AudioManager.PlayEvent) {
        // reload data even if it's not visible
        Application.shared.audioManager.currentContent?.let { content ->
            (binding.recyclerview.adapter as? DownloadsAdapter)?.notifyItemChanged(content)
        }
    }

    @Subscribe
    fun onProgressDidChange(event: HistoryManager.ProgressDidChangeEvent) {
        // reload data even if it's not visible
        event.content?.let { content ->
            (binding.recyclerview.adapter as? DownloadsAdapter)?.notifyItemChanged(content)
        }
    }

    fun loadData() {
        // define data
        val data = Application.shared.downloadManager.getAvailableItems()

        // When the list is empty, the adapter is dropped so that the no-data text is all that
        // shows.
        if (data.isEmpty()) {
            binding.recyclerview.adapter = null
            binding.textviewNoData.isVisible = true
        } else {
            val adapter = DownloadsAdapter(data)
            adapter.setOnClickListener(object : DownloadsAdapter.OnClickListener {
                override fun onTogglePlayPause(item: Content) {
                    val currentContent = Application.shared.audioManager.currentContent
                    // Items are matched by id, so tapping the row that is already playing, or is
                    // paused, toggles playback instead of starting over.
                    if (currentContent?.id == item.id) {
                        if (Application.shared.audioManager.isPlaying) {
                            Application.shared.audioManager.pause()
                        } else {
                            Application.shared.audioManager.resume()
                        }
                    } else {
                        // ask if we should jump - if needed
                        Application.shared.historyManager.getProgress(item)?.let { progress ->
                            val list = arrayListOf<Content>()
                            list.addAll(adapter.data)

                            findNavController().safeNavigate(R.id.action_downloads_to_confirm,
                                ProgressConfirmFragment.createArguments(item, progress, list, true)
                            )
                        } ?: run {
                            // play immediately
                            Application.shared.audioManager.play(item, adapter.data)
                        }
                    }
                }

                override fun onToggleRemove(item: Content) {
                    // The download is found by the source file URL of the item's first media, and
                    // an item with no such URL is left untouched.
                    val url = item.medias?.firstOrNull()?.src?.fileUrl

                    if (url != null) {
                        Application.shared.downloadManager.remove(url)
                        adapter.notifyItemRemoved(item)

                        // Removing the last row calls loadData again, which switches to the
                        // no-data state when nothing is left.
                        if (adapter.itemCount == 0) {
                            loadData()
                        }
                    }
                }
            })
            binding.recyclerview.adapter = adapter
            binding.textviewNoData.isVisible = false
        }
    }
}
