/*
 * Lets the user pick the content source: each button stores its ContentSource in the shared
 * preferences, then finishes the hosting activity. The value is read elsewhere, for example when
 * SearchFragment resumes and compares it with the source its home list was built for.
 */
package ee.qualeno.ohtujutt.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ee.qualeno.ohtujutt.Application
import ee.qualeno.ohtujutt.databinding.FragmentSourceBinding
import ee.qualeno.ohtujutt.model.ContentSource

class SourceFragment : Fragment() {

    private var _binding: FragmentSourceBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        _binding = FragmentSourceBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set click listeners
        binding.buttonEstonian.setOnClickListener {

            // Stored before finishing, so a screen that resumes afterwards reads the new choice.
            Application.shared.preferences.contentSource = ContentSource.OHTUJUTT
            requireActivity().finish()
        }
        binding.buttonRussian.setOnClickListener {

            Application.shared.preferences.contentSource = ContentSource.SKAZKI
            requireActivity().finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Released here because the view is gone, even though the fragment may live on.
        _binding = null
    }
}
