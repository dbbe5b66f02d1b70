/*
 * Drives the profile screen: list rows that open downloads, favorites or history, a button that
 * switches both content source and app locale, a version line, and an autoplay-limit slider.
 * Preferences are the shared state. The button and slider write to them, and EventBus events about
 * content-source and autoplay-limit changes refresh the button label and limit text. Events arrive
 * only between onStart and onStop, and the binding exists only between onCreateView and
 * onDestroyView, so handlers that touch the binding depend on that order.
 */
package ee.qualeno.ohtujutt.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import ee.qualeno.ohtujutt.Application
import ee.qualeno.ohtujutt.Preferences
import ee.qualeno.ohtujutt.R
import ee.qualeno.ohtujutt.adapter.ProfileAdapter
import ee.qualeno.ohtujutt.databinding.FragmentProfileBinding
import ee.qualeno.ohtujutt.model.ContentSource
import ee.qualeno.ohtujutt.util.safeNavigate
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ProfileFragment : Fragment() {

    /**
     * Cleared in onDestroyView so the fragment does not keep the destroyed view tree alive.
     */
    private var _binding: FragmentProfileBinding? = null

    /**
     * Throws if read before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = ProfileAdapter(requireContext())
        super.onViewCreated(view, savedInstanceState)
        adapter.setOnClickListener(object : ProfileAdapter.OnClickListener {
            override fun onClick(position: Int) {
                // Positions other than these three constants are ignored.
                when (position) {
                    ProfileAdapter.POSITION_DOWNLOADS -> {
                        findNavController().safeNavigate(R.id.action_profile_to_downloads)
                    }
                    ProfileAdapter.POSITION_FAVORITES -> {
                        findNavController().safeNavigate(R.id.action_profile_to_favorites)
                    }
                    ProfileAdapter.POSITION_HISTORY -> {
                        findNavController().safeNavigate(R.id.action_profile_to_history)
                    }
                }
            }
        })
        binding.recyclerview.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerview.adapter = adapter
        binding.buttonLanguage.setOnClickListener {
            // Each tap toggles the source: OHTUJUTT switches to the ru-RU locale and SKAZKI;
            // SKAZKI or any other value switches to et-ET and OHTUJUTT.
            when (Application.shared.preferences.contentSource) {
                ContentSource.OHTUJUTT -> {
                    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("ru-RU"))
                    Application.shared.preferences.contentSource = ContentSource.SKAZKI
                }
                ContentSource.SKAZKI -> {
                    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("et-ET"))
                    Application.shared.preferences.contentSource = ContentSource.OHTUJUTT
                }
                else -> {
                    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("et-ET"))
                    Application.shared.preferences.contentSource = ContentSource.OHTUJUTT
                }
            }
        }
        // The "%@" placeholder is replaced as plain text with the version string, not through
        // getString's format arguments.
        binding.textviewInfo.text = getString(R.string.profile_format_info).replace("%@", "3.3.2")
        // The top value, 30, doubles as "unlimited", and onAutoplayLimitChanged shows it as ∞.
        binding.autoplaySlider.valueTo = 30f
        binding.autoplaySlider.value = Application.shared.preferences.maxAutoplayLimit.toFloat()
        // Called directly so the label matches the stored limit before any change event arrives;
        // the event argument is never read.
        onAutoplayLimitChanged(Preferences.MaxAutoplayLimitDidChangeEvent())
        // Each move stores the value truncated to an Int; the label changes only when a
        // MaxAutoplayLimitDidChangeEvent reaches onAutoplayLimitChanged.
        binding.autoplaySlider.addOnChangeListener { slider, value, fromUser ->
            Application.shared.preferences.maxAutoplayLimit = value.toInt()
        }
        // Sets the button label once up front, since events posted before onStart are not
        // received.
        invalidateContentSource()
    }

    override fun onStart() {
        super.onStart()
        // Registering here means change events reach the fragment only while it is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    @Subscribe
    fun onContentSourceDidChange(event: Preferences.ContentSourceDidChangeEvent) {
        invalidateContentSource()
    }

    @Subscribe
    fun onAutoplayLimitChanged(event: Preferences.MaxAutoplayLimitDidChangeEvent) {
        val value = Application.shared.preferences.maxAutoplayLimit
        // With 30 the text becomes the label plus " ∞"; with 12 it becomes the label plus " 12".
        binding.autoplayInfo.text = if (value == 30) getString(R.string.profile_autoplay_limit) + " \u221e" else getString(R.string.profile_autoplay_limit) + " " + value
    }

    private fun invalidateContentSource() {
        // The button names the source it will switch to: OHTUJUTT shows the Russian action, and
        // every other value shows the Estonian one.
        when (Application.shared.preferences.contentSource) {
            ContentSource.OHTUJUTT -> {
                binding.buttonLanguage.text = getString(R.string.source_action_russian)
            }
            ContentSource.SKAZKI -> {
                binding.buttonLanguage.text = getString(R.string.source_action_estonian)
            }
            else -> {
                binding.buttonLanguage.text = getString(R.string.source_action_estonian)
            }
        }
    }
}
