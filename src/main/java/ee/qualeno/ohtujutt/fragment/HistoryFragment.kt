/*
 * Lists the last-watched entries from historyManager, or shows a no-data text when there are none.
 * It keeps rows current by listening for progress changes on the default EventBus. Registration
 * happens in onViewCreated and is undone in onDestroyView before the binding is cleared, so the
 * handler only runs while binding is readable. Play opens the content screen with the row's
 * progress. Remove clears the entry, drops the row and reloads once the list is empty.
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
import ee.qualeno.ohtujutt.R
import ee.qualeno.ohtujutt.adapter.HistoryAdapter
import ee.qualeno.ohtujutt.databinding.FragmentHistoryBinding
import ee.qualeno.ohtujutt.manager.HistoryManager
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.Progress
import ee.qualeno.ohtujutt.util.safeNavigate

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class HistoryFragment : Fragment() {

    private var _binding: FragmentHistoryBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHistoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.buttonBack.setOnClickListener {
            findNavController().navigateUp()
        }

        with (binding.recyclerview) {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        }

        // Registration comes after the binding exists, because onProgressDidChange reads binding
        // as soon as an event arrives.
        EventBus.getDefault().register(this)
        loadData()
    }

    override fun onDestroyView() {

        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        _binding = null
    }

    @Subscribe
    fun onProgressDidChange(e: HistoryManager.ProgressDidChangeEvent) {
        // Events without content are ignored. Nothing happens while the empty state is shown,
        // since no HistoryAdapter is set then; otherwise only the matching row is refreshed.
        e.content?.let {
            (binding.recyclerview.adapter as? HistoryAdapter)?.let {
                it.notifyItemChanged(e.content)
            }
        }
    }

    private fun loadData() {
        // Read once per loadData call. Later removals change the adapter directly instead of
        // re-reading.
        val items = Application.shared.historyManager.copyLastWatched()

        if (items.isEmpty()) {
            binding.recyclerview.adapter = null
            binding.textviewNoData.visibility = View.VISIBLE

        } else {
            with (HistoryAdapter(items)) {
                setOnClickListener(object : HistoryAdapter.OnClickListener {
                    override fun onTogglePlayPause(content: Content, progress: Progress?) {
                        // The row's progress, which may be null, is passed to the content screen
                        // together with the item.
                        findNavController().safeNavigate(R.id.action_history_to_content, ContentFragment.createArguments(content, progress))
                    }

                    override fun onToggleRemove(content: Content) {
                        // Updating with null progress is how this handler clears the entry; the
                        // row is then dropped from the adapter.
                        Application.shared.historyManager.update(content, null)

                        notifyItemRemoved(content)
                        // With no rows left, loadData runs again and shows the no-data text if the
                        // history is now empty.
                        if (itemCount == 0) {
                            loadData()
                        }
                    }
                })

                binding.recyclerview.adapter = this
            }

            binding.textviewNoData.visibility = View.GONE
        }
    }
}
