/*
 * Shows a search screen whose list switches between a home adapter built for the chosen content
 * source and a results adapter filled by an asynchronous network search. Keyboard search actions,
 * taps on the field's left icon and taps on home tags all go through onPerformSearch, which turns
 * a known category title into a numeric tag before querying. Tapping the right icon clears the
 * field and returns to the home list. At most one search call is held in resultsCall: a new search
 * cancels the previous one, and onStop cancels whatever is pending.
 */
package ee.qualeno.ohtujutt.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import ee.qualeno.ohtujutt.Application
import ee.qualeno.ohtujutt.R
import ee.qualeno.ohtujutt.adapter.SearchHomeAdapter
import ee.qualeno.ohtujutt.adapter.SearchResultsAdapter
import ee.qualeno.ohtujutt.databinding.FragmentSearchBinding
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.ContentSource
import ee.qualeno.ohtujutt.model.SearchSet
import ee.qualeno.ohtujutt.util.safeNavigate
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchFragment : Fragment() {

    /**
     * Set only between onCreateView and onDestroyView; reading binding outside that window throws.
     */
    private var _binding: FragmentSearchBinding? = null
    private val binding get() = _binding!!

    private var homeAdapter: SearchHomeAdapter? = null

    /**
     * Not cleared in onDestroyView, so onStart can put the last results back on a recreated view
     * instead of showing the home list.
     */
    internal var resultsAdapter: SearchResultsAdapter? = null
    /**
     * The search request in flight, or null; cleared on success, on a failure that was not a
     * cancel, and by stopLoading.
     */
    internal var resultsCall: Call<SearchSet>? = null

    /**
     * Needs a live view because it writes to the field; the search itself hides the keyboard by
     * default.
     */
    fun search(query: String) {

        binding.edittextSearch.setText(query, TextView.BufferType.EDITABLE)
        onPerformSearch(query)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        _binding = FragmentSearchBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Recycler View
        binding.recyclerview.layoutManager = LinearLayoutManager(requireContext())
        // Left without an adapter so onStart can choose between restored results and a fresh home
        // list.
        binding.recyclerview.adapter = null

        // Register listeners
        binding.edittextSearch.setCompoundDrawablesWithIntrinsicBounds(
            android.R.drawable.ic_menu_search, 0, 0, 0)

        binding.edittextSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                // The clear icon appears only for non-blank text; with no right drawable,
                // rightDrawableClicked returns false, so blank fields ignore taps there.
                if (!s.isNullOrBlank()) {
                    binding.edittextSearch.setCompoundDrawablesWithIntrinsicBounds(
                        android.R.drawable.ic_menu_search, 0,
                        android.R.drawable.ic_menu_close_clear_cancel, 0)
                }
                else {
                    binding.edittextSearch.setCompoundDrawablesWithIntrinsicBounds(
                        android.R.drawable.ic_menu_search, 0, 0, 0)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
            }
        })

        // Only IME_ACTION_SEARCH is consumed; returning false for other actions keeps their
        // default handling.
        binding.edittextSearch.setOnEditorActionListener { _, actionId, _ ->

            var handled = false
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onPerformSearch(binding.edittextSearch.text.toString())
                handled = true
            }
            handled
        }

        // Only ACTION_UP is acted on, and taps outside both icons return false so the EditText
        // still moves the cursor and opens the keyboard.
        binding.edittextSearch.setOnTouchListener { view, event ->

            view.performClick()
            if (event.action == MotionEvent.ACTION_UP) {

                if (rightDrawableClicked(event)) {

                    binding.edittextSearch.setText("")
                    // Passing false keeps the keyboard up for new typing, and the empty query
                    // takes the branch that shows the home list.
                    onPerformSearch("", false)
                    return@setOnTouchListener true
                }
                else if (leftDrawableClicked(event)) {

                    onPerformSearch(binding.edittextSearch.text.toString())
                    return@setOnTouchListener true
                }
                return@setOnTouchListener false
            }
            false
        }
    }

    override fun onStart() {
        super.onStart()

        // An adapter is already set only when the view was not recreated; otherwise kept results
        // win over rebuilding the home list.
        if (binding.recyclerview.adapter == null) {

            if (resultsAdapter != null) {
                binding.recyclerview.adapter = resultsAdapter
            }
            else {
                startLoading()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Check if settings have changed
        val source = Application.shared.preferences.contentSource
        // Rebuilds the home adapter when the stored source differs from the one it was built with,
        // as after SourceFragment saves a new choice; shown results stay, since startLoading swaps
        // in the home list only when results are not displayed.
        if (homeAdapter?.source != source) {
            startLoading()
        }
    }

    override fun onStop() {
        // Cancelled before the view can be destroyed, so a late reply does not write to a released
        // binding.
        stopLoading()
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun onPerformSearch(query: String, hideKeyboard: Boolean = true) {

        // Hide or show keyboard depending on search type
        if (hideKeyboard) {

            // The keyboard is hidden or shown only when the activity has a focused view.
            var view = requireActivity().currentFocus
            if (view != null) {
                val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE)
                    as? InputMethodManager
                imm?.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
        else {

            val view = requireActivity().currentFocus
            if (view != null) {
                val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE)
                    as? InputMethodManager
                imm?.showSoftInput(binding.edittextSearch, 0)
            }
        }

        // If a query is given then start search, otherwise show the start adapter
        if (!query.isBlank()) {

            // Falls back to OHTUJUTT when no source is stored; this value is also stamped on every
            // result.
            val source = Application.shared.preferences.contentSource ?: ContentSource.OHTUJUTT

            // Check if category query
            var tag = 0L
            var episodes = true
            for (category in SearchHomeAdapter.OHTUJUTT_CATEGORIES) {
                if (category.title == query) {
                    tag = category.id
                    episodes = category.episodes
                    break
                }
            }
            for (category in SearchHomeAdapter.SKAZKI_CATEGORIES) {
                if (category.title == query) {
                    tag = category.id
                    episodes = category.episodes
                    break
                }
            }

            // Cancel current call
            if (resultsCall != null) {
                // Cancelling makes the old call's onFailure see isCanceled, so it leaves the newer
                // call stored below alone.
                resultsCall?.cancel()
                resultsCall = null
            }

            // Start search call
            resultsCall = if (tag != 0L)
                // A non-zero tag searches by category id; otherwise the raw text is sent with
                // episodes still true.
                Application.shared.networkManager.search(tag, source, episodes)
            else
                Application.shared.networkManager.search(query,
                    Application.shared.preferences.contentSource ?: ContentSource.OHTUJUTT, episodes)

            // Check result
            resultsCall?.enqueue(object: Callback<SearchSet> {

                // A reply without a body, such as an error status, becomes an empty list, so the
                // screen still switches to an empty results list.
                override fun onResponse(call: Call<SearchSet>, response: Response<SearchSet>) {

                    // Get results
                    val results = response.body()?.audio?.contents ?: emptyList()

                    // Set results adapter
                    resultsAdapter = SearchResultsAdapter(results)

                    // Assign content source and register listeners
                    for (r in results) {
                        // Results carry the source used for this search, not whatever the
                        // preference holds when they are later opened.
                        r.contentSource = source
                    }
                    resultsAdapter?.setOnClickListener(object : SearchResultsAdapter.OnClickListener {

                        override fun onClick(content: Content) {

                            // Items whose type is "episode" open the content screen in episode
                            // mode.
                            findNavController().safeNavigate(R.id.action_search_to_content,
                                ContentFragment.createArguments(content, content.type == "episode"))
                        }
                    })

                    // Assign it
                    binding.recyclerview.adapter = resultsAdapter
                    // Cleared only after the adapter is shown, so a stop before this point can
                    // still cancel the call.
                    resultsCall = null
                }

                override fun onFailure(call: Call<SearchSet>, t: Throwable) {
                    // A cancelled call was already cleared or replaced by a newer one, which must stay
                    // for stopLoading to cancel.
                    if (!call.isCanceled) resultsCall = null
                }
            })
        }
        else {

            // Show start adapter; a pending search is cancelled so its reply cannot replace it
            stopLoading()
            // Dropping the results keeps onStart from restoring them after the view is recreated.
            resultsAdapter = null
            binding.recyclerview.adapter = homeAdapter
        }
    }

    /**
     * The right icon spans from width minus paddingRight minus icon width to width minus
     * paddingRight, in view coordinates; width 500, paddingRight 20 and a 40 wide icon give 440 to
     * 480.
     */
    private fun rightDrawableClicked(event: MotionEvent): Boolean {

        val drawable = binding.edittextSearch.compoundDrawables[DRAWABLE_RIGHT_INDEX] ?: return false
        val start = binding.edittextSearch.width - drawable.bounds.width() - binding.edittextSearch.paddingRight
        val end = start + drawable.bounds.width()
        return start <= event.x && event.x <= end
    }

    /**
     * The left icon spans paddingLeft to paddingLeft plus its width; paddingLeft 16 and a 40 wide
     * icon give 16 to 56.
     */
    private fun leftDrawableClicked(event: MotionEvent): Boolean {

        val drawable = binding.edittextSearch.compoundDrawables[DRAWABLE_LEFT_INDEX] ?: return false
        val start = binding.edittextSearch.paddingLeft
        val end = start + drawable.bounds.width()
        return start <= event.x && event.x <= end
    }

    /**
     * Always builds a new home adapter for the current source; tapping a tag fills the field and
     * runs the same search as the keyboard, with the keyboard hidden.
     */
    private fun startLoading() {

        // Set start recycler view
        val source = Application.shared.preferences.contentSource ?: ContentSource.OHTUJUTT
        homeAdapter = SearchHomeAdapter(source)

        // Assign listeners
        homeAdapter?.setOnClickListener(object : SearchHomeAdapter.OnClickListener {

            override fun onClick(content: Content) {

                // Navigate to content fragment
                findNavController().safeNavigate(R.id.action_search_to_content,
                    ContentFragment.createArguments(content, content.type == "episode"))
            }

            override fun onClick(tag: String) {

                // Put tag and start search
                binding.edittextSearch.setText(tag, TextView.BufferType.EDITABLE)
                onPerformSearch(tag)
            }
        })

        // While results are shown the new home adapter is only held, to appear when the query is
        // cleared.
        if (binding.recyclerview.adapter !is SearchResultsAdapter)
            binding.recyclerview.adapter = homeAdapter
    }

    private fun stopLoading() {
        if (resultsCall != null) {
            // A cancelled call reports through onFailure with isCanceled set, which leaves
            // resultsCall alone, so it is nulled here.
            resultsCall?.cancel()
            resultsCall = null
        }
    }

    companion object {
        /**
         * Indices into compoundDrawables, which is ordered left, top, right, bottom.
         */
        private const val DRAWABLE_LEFT_INDEX = 0
        private const val DRAWABLE_RIGHT_INDEX = 2
    }
}
