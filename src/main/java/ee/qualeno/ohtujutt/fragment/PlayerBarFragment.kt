package ee.qualeno.ohtujutt.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import ee.qualeno.ohtujutt.Application
import ee.qualeno.ohtujutt.R
import ee.qualeno.ohtujutt.databinding.FragmentPlayerBarBinding
import ee.qualeno.ohtujutt.manager.AudioManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The bar under the main screen's tabs: shows the current audio and opens the player when tapped.
 */
class PlayerBarFragment : Fragment() {

    private var _binding: FragmentPlayerBarBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentPlayerBarBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.root.setOnClickListener {
            // Started from the activity for a result, so a title tap in the player brings the
            // content back to MainActivity.
            val intent = PlayerFragment.createIntent(requireContext(), Application.shared.audioManager.currentContent)
            requireActivity().startActivityForResult(intent, 0)
        }
        binding.buttonPlayPause.setOnClickListener {
            if (Application.shared.audioManager.isPlaying) {
                Application.shared.audioManager.pause()
            } else {
                Application.shared.audioManager.resume()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        // Events are missed while unregistered, so the current state is pushed in directly.
        if (Application.shared.audioManager.isConnected) {
            onConnected(AudioManager.ConnectedEvent())
        }
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe
    fun onConnected(event: AudioManager.ConnectedEvent) {
        binding.buttonPlayPause.setImageResource(if (Application.shared.audioManager.isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
        onChange(AudioManager.ChangeEvent())
    }

    @Subscribe
    fun onChange(event: AudioManager.ChangeEvent) {
        val content = Application.shared.audioManager.currentContent ?: return

        // A null image cancels a pending load and clears the previous item's image.
        Picasso.get().load(content.smallSquareImage ?: content.mainImage).into(binding.imageview)
        // Episodes show the show's heading and "<episode>. <subheading>" below it, as the player does.
        val episode = content.episode ?: 0
        if (episode != 0) {
            val subHeading = content.subHeading ?: ""
            binding.textviewTitle.text = content.rootContent?.heading ?: content.heading
            binding.textviewSubtitle.text = getString(R.string.player_format_episode).replace("%@", episode.toString()) +
                    if (subHeading.isNotEmpty()) ". $subHeading" else ""
            binding.textviewSubtitle.visibility = View.VISIBLE
        } else {
            binding.textviewTitle.text = content.heading
            binding.textviewSubtitle.text = ""
            binding.textviewSubtitle.visibility = View.GONE
        }
    }

    @Subscribe
    fun onPlay(event: AudioManager.PlayEvent) {
        binding.buttonPlayPause.setImageResource(R.drawable.ic_pause)
    }

    @Subscribe
    fun onPause(event: AudioManager.PauseEvent) {
        binding.buttonPlayPause.setImageResource(R.drawable.ic_play)
    }
}
