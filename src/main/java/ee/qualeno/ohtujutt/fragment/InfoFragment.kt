/*
 * Reads a Content and a flag from its arguments and shows one description rendered from HTML. The
 * back button finishes the hosting activity. The binding lives from onCreateView until
 * onDestroyView, which clears it.
 */
package ee.qualeno.ohtujutt.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import ee.qualeno.ohtujutt.databinding.FragmentInfoBinding
import ee.qualeno.ohtujutt.model.Content

/**
 * Shows the description of a content, or of its show, as HTML.
 */
class InfoFragment : Fragment() {

    companion object {
        private const val ARGUMENT_CONTENT = "content"
        private const val ARGUMENT_IS_ROOT = "isRoot"

        /**
         * With isRoot the show's (rootContent's) description is shown instead of the content's own.
         */
        fun createArguments(content: Content, isRoot: Boolean) = Bundle().apply {
            // putSerializable requires Content to be Serializable, and the whole object travels
            // with the arguments.
            putSerializable(ARGUMENT_CONTENT, content)
            putBoolean(ARGUMENT_IS_ROOT, isRoot)
        }
    }

    private var _binding: FragmentInfoBinding? = null
    /**
     * The binding may be read only while the view exists, because _binding is null before
     * onCreateView and after onDestroyView.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentInfoBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireArguments throws if the fragment was made without createArguments.
        val content = requireArguments().getSerializable(ARGUMENT_CONTENT) as Content
        val root = content.rootContent
        // Without a root content the content's own description is shown.
        val description = if (requireArguments().getBoolean(ARGUMENT_IS_ROOT) && root != null) root.leadAndBody else content.leadAndBody
        // A missing description renders as empty text instead of failing.
        binding.textviewDescription.text = HtmlCompat.fromHtml(description ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)

        binding.buttonBack.setOnClickListener {
            // This finishes the whole activity that holds the fragment, rather than popping one
            // fragment off the stack.
            requireActivity().finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
