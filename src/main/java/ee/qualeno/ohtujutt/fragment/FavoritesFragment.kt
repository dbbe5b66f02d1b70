/*
 * Shows the favorites held by favoritesManager as a vertical list, or a no-data text when there
 * are none. onCreateView inflates the binding, and onViewCreated wires the back button and the
 * layout manager before building the list once. Tapping a row opens the content screen. Play
 * fetches episodes for every listed favorite before starting audio. Remove unsets the favorite,
 * drops its row and rebuilds the screen once the list runs empty.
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
import ee.qualeno.ohtujutt.adapter.FavoritesAdapter
import ee.qualeno.ohtujutt.databinding.FragmentFavoritesBinding
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.util.EpisodeBulkFetch
import ee.qualeno.ohtujutt.util.safeNavigate

class FavoritesFragment : Fragment() {

    private var _binding: FragmentFavoritesBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null outside
     * that span.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentFavoritesBinding.inflate(inflater, container, false)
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

        loadData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun loadData() {
        // Puts both views in a neutral state first, so setupData only has to pick between the list
        // and the empty text.
        binding.recyclerview.adapter = null
        binding.textviewNoData.visibility = View.GONE

        setupData()
    }

    private fun setupData() {
        // The list is read once here. After that, rows change only through the remove handler
        // below.
        val items = Application.shared.favoritesManager.copyData()

        if (items.isEmpty()) {
            binding.recyclerview.adapter = null
            binding.textviewNoData.visibility = View.VISIBLE

        } else {
            with (FavoritesAdapter(items)) {
                setOnClickListener(object : FavoritesAdapter.OnClickListener {
                    override fun onItemClick(content: Content) {
                        findNavController().safeNavigate(R.id.action_favorites_to_content, ContentFragment.createArguments(content))
                    }

                    override fun onTogglePlayPause(content: Content) {
                        // The fetch covers every favorite, not only the tapped one, so play
                        // receives fetch.all alongside the chosen item.
                        val fetch = EpisodeBulkFetch(items)
                        fetch.perform { ready ->
                            if (ready) {
                                // Nothing plays unless ready is true. When fetch.first finds
                                // nothing for the id, the tapped content itself is played.
                                Application.shared.audioManager.play(fetch.first(content.id) ?: content, fetch.all)
                            }
                        }
                    }

                    override fun onToggleRemove(content: Content) {
                        Application.shared.favoritesManager.set(content, false)

                        notifyItemRemoved(content)
                        // After the last row is removed, setupData reads the favorites again and,
                        // finding them empty, swaps in the no-data text.
                        if (itemCount == 0) {
                            setupData()
                        }
                    }
                })

                binding.recyclerview.adapter = this
            }

            binding.textviewNoData.visibility = View.GONE
        }
    }
}
