/*
 * Loads one section's category listing over the network each time the fragment starts and shows it
 * in a vertical list. A progress bar shows while it loads, and on failure an error layout with a
 * retry button appears. The section arrives in the bundle built by createArguments, and its header
 * URL, with the slashes trimmed from both ends, selects the page. The pending Retrofit call is
 * kept in call so that only one request runs at a time. onStop cancels the call and clears the
 * field, and the next onStart loads again. Tapping an item opens the content screen, and the
 * adapter's back action navigates up.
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
import ee.qualeno.ohtujutt.adapter.CategoryAdapter
import ee.qualeno.ohtujutt.databinding.FragmentCategoryBinding
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.ContentSource
import ee.qualeno.ohtujutt.model.PageCategorySet
import ee.qualeno.ohtujutt.model.PageSection
import ee.qualeno.ohtujutt.util.safeNavigate
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class CategoryFragment : Fragment() {

    private var _binding: FragmentCategoryBinding? = null
    private var _section: PageSection? = null

    /**
     * Valid only between onCreateView and onDestroyView, and it throws outside that range, so
     * callbacks that touch views depend on onStop cancelling the request first.
     */
    private val binding get() = _binding!!
    private val section get() = _section!!

    private var call: Call<PageCategorySet>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentCategoryBinding.inflate(inflater, container, false)

        // UNPACK ARGUMENTS
        _section = (requireArguments().getSerializable(ARGUMENT_SECTION) as PageSection)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.recyclerview.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        // The list keeps its default visibility here, and startLoading, which runs from onStart,
        // sets all three states.
        binding.layoutError.isVisible = false
        binding.progressbar.isVisible = false
        binding.buttonRetry.setOnClickListener {
            startLoading()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()

        _binding = null
    }

    override fun onStart() {
        super.onStart()

        startLoading()
    }

    override fun onStop() {
        stopLoading()
        super.onStop()
    }

    private fun startLoading() {
        // A non-null call means a request is in flight or has already succeeded, so retry taps and
        // repeated calls do nothing until onFailure or onStop clears it.
        if (call != null) {
            return
        }

        // When no source is stored, OHTUJUTT is used, and the same value selects the request and
        // is written onto every item that comes back.
        val contentSource = Application.shared.preferences.contentSource ?: ContentSource.OHTUJUTT

        binding.progressbar.isVisible = true
        binding.recyclerview.isVisible = false
        binding.layoutError.isVisible = false

        call = Application.shared.networkManager.loadPageByCategory(section.headerUrl.trim('/'), contentSource).apply {
            enqueue(object : Callback<PageCategorySet> {
                override fun onResponse(call: Call<PageCategorySet>, response: Response<PageCategorySet>) {
                    // An HTTP error status is a failed load.
                    if (!response.isSuccessful) return onFailure(call, HttpException(response))
                    // A missing body, or missing nested fields, gives an empty item list rather
                    // than the error layout.
                    val newSection = PageSection(
                        header = section.header,
                        headerUrl = section.headerUrl,
                        data = response.body()?.data?.category?.items.orEmpty()
                    )

                    // fix missing content source
                    newSection.data.forEach {
                        it.contentSource = contentSource
                    }

                    // show recyclerview
                    binding.progressbar.isVisible = false
                    binding.recyclerview.isVisible = true

                    // setup adapter if needed
                    val adapter = binding.recyclerview.adapter as? CategoryAdapter

                    // A new adapter is made only when none is set or the new section is not equal
                    // to the one shown, so an equal result keeps the current adapter.
                    if (adapter == null || adapter.section != newSection) {
                        binding.recyclerview.adapter = CategoryAdapter(newSection)
                            .apply {
                            setOnClickListener(object : CategoryAdapter.OnClickListener {
                                override fun onBack() {
                                    findNavController().navigateUp()
                                }

                                override fun onClick(item: Content) {
                                    // The tapped item is passed to the content screen through
                                    // ContentFragment.createArguments.
                                    findNavController().safeNavigate(R.id.action_category_to_content, ContentFragment.createArguments(item))
                                }
                            })
                        }
                    }

                }

                override fun onFailure(call: Call<PageCategorySet>, t: Throwable) {
                    // A call cancelled by stopLoading also lands here and is ignored, so a stopped
                    // fragment does not show the error layout. An HTTP error status comes through
                    // onResponse with a call that was not cancelled.
                    if (!call.isCanceled) {
                        // allow the retry button to start a new request
                        this@CategoryFragment.call = null
                        binding.progressbar.isVisible = false
                        binding.layoutError.isVisible = true
                    }
                }
            })
        }
    }

    private fun stopLoading() {
        call?.apply {
            // The call is cancelled first and the field cleared after, so the next startLoading is
            // free to begin a new request.
            cancel()
            call = null
        }
    }

    companion object {
        private const val ARGUMENT_SECTION = "section"
        /**
         * The section must be Serializable, because onCreateView reads it back with
         * getSerializable under the same key.
         */
        fun createArguments(section: PageSection): Bundle = Bundle().apply {
            putSerializable(ARGUMENT_SECTION, section)
        }
    }
}
