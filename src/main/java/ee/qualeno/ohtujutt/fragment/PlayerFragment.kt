/*
 * Shows and controls whatever the app-wide audio manager is currently playing, hosted as a sheet
 * inside SideActivity. Button taps call the shared audio, download and favorites managers directly
 * and never redraw the screen themselves. The screen is redrawn only by EventBus handlers, which
 * receive events between onStart and onStop. onStart replays the current state by calling those
 * handlers directly. When the upcoming item has no media yet, onChange chains two network requests
 * to load its episode list and then refreshes the bottom bar.
 */
package ee.qualeno.ohtujutt.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import ee.qualeno.ohtujutt.Application
import ee.qualeno.ohtujutt.MainActivity
import ee.qualeno.ohtujutt.R
import ee.qualeno.ohtujutt.SideActivity
import ee.qualeno.ohtujutt.databinding.FragmentPlayerBinding
import ee.qualeno.ohtujutt.extension.minutesAndSeconds
import ee.qualeno.ohtujutt.manager.AudioManager
import ee.qualeno.ohtujutt.manager.DownloadManager
import ee.qualeno.ohtujutt.manager.FavoritesManager
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.ContentSource
import ee.qualeno.ohtujutt.model.PageIdentifierSet
import ee.qualeno.ohtujutt.model.PageParentSet
import ee.qualeno.ohtujutt.util.ContentPaginator
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PlayerFragment : Fragment() {

    companion object {
        /**
         * Bundle key under which createIntent stores the content and onCreate reads it back.
         */
        private const val ARGUMENT_CONTENT = "content"

        /**
         * The content may be null; it is wrapped in a Bundle that SideActivity hands to a new
         * PlayerFragment, and STYLE_SHEET asks SideActivity for its sheet presentation.
         */
        fun createIntent(context: Context, content: Content? = null): Intent {
            val arguments = Bundle().apply {
                putSerializable(ARGUMENT_CONTENT, content)
            }

            return SideActivity.createIntent(context, PlayerFragment::class.java, arguments, SideActivity.STYLE_SHEET)
        }
    }

    private var _binding: FragmentPlayerBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so only view-lifetime code such
     * as the click listeners and the onStart–onStop event handlers should touch it.
     */
    private val binding: FragmentPlayerBinding
        get() = _binding!!

    private var _content: Content? = null

    /* Overrides */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Retrieve navigation arguments
        _content = arguments?.getSerializable(ARGUMENT_CONTENT) as? Content
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        _binding = FragmentPlayerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.buttonDismiss.setOnClickListener {
            // Finishing the host activity is what closes the sheet.
            requireActivity().finish()
        }
        binding.buttonInfo.setOnClickListener {
            // Info opens only for the content that is playing now, not for the launch argument,
            // and does nothing when nothing is current.
            val content = Application.shared.audioManager.currentContent ?: return@setOnClickListener
            val intent = SideActivity.createIntent(requireContext(), InfoFragment::class.java, InfoFragment.createArguments(content, false))
            requireActivity().startActivityForResult(intent, 0)
        }
        binding.buttonPlayPause.setOnClickListener {
            // The icon is not changed here; it changes when the resulting PlayEvent or PauseEvent
            // reaches onPlay or onPause.
            if (Application.shared.audioManager.isPlaying) {
                Application.shared.audioManager.pause()
            } else {
                Application.shared.audioManager.resume()
            }
        }
        binding.buttonPrevious.setOnClickListener {
            Application.shared.audioManager.previousTrack()
        }
        binding.buttonNext.setOnClickListener {
            Application.shared.audioManager.nextTrack()
        }
        binding.buttonPlayNext.setOnClickListener {
            Application.shared.audioManager.nextTrack()
        }
        binding.buttonDownload.setOnClickListener {
            val content = Application.shared.audioManager.currentContent ?: return@setOnClickListener
            // Downloads are keyed by the file URL of the first media entry, so content without
            // media ignores the tap.
            val mediaUrl = content.medias?.firstOrNull()?.src?.fileUrl ?: return@setOnClickListener

            // Any status other than UNAVAILABLE, DOWNLOADING included, removes the download;
            // onDownload redraws the button once the manager posts its UpdateEvent.
            if (Application.shared.downloadManager.getStatus(mediaUrl) == DownloadManager.Status.UNAVAILABLE) {
                Application.shared.downloadManager.add(mediaUrl, content)
            } else {
                Application.shared.downloadManager.remove(mediaUrl)
            }
        }
        binding.buttonToggleFavorite.setOnClickListener {
            val content = Application.shared.audioManager.currentContent ?: return@setOnClickListener
            // Flips the stored flag; the icon is redrawn by onFavorite when FavoritesManager posts
            // its ChangeEvent.
            val favorite = !Application.shared.favoritesManager.get(content)
            Application.shared.favoritesManager.set(content, favorite)
        }
        binding.buttonToggleSpeed.setOnClickListener {
            val rate = Application.shared.audioManager.rate
            // Cycles 1.0 → 1.5 → 2.0 → 0.5 → 1.0 by exact comparison, so any other rate, for
            // example 1.25, resets to 1.0.
            if (rate == 1.0f) {
                Application.shared.audioManager.rate = 1.5f
            } else if (rate == 1.5f) {
                Application.shared.audioManager.rate = 2.0f
            } else if (rate == 2.0f) {
                Application.shared.audioManager.rate = 0.5f
            } else {
                Application.shared.audioManager.rate = 1.0f
            }
        }
        binding.sliderPlayback.addOnChangeListener { slider, value, fromUser ->
            if (fromUser) {
                Application.shared.audioManager.seekTo(value.toLong())
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Drops the binding so the destroyed view hierarchy is not kept alive while the fragment
        // stays in memory.
        _binding = null
    }

    override fun onStart() {
        super.onStart()

        // Get notified about content updates
        EventBus.getDefault().register(this)

        // Initialize UI by sending all current details
        if (Application.shared.audioManager.isConnected) {
            // Without a connection the play state, titles, download status, rate and progress are
            // left as the layout defines them, while the favorite icon is refreshed in either
            // case.
            onConnected(AudioManager.ConnectedEvent())
        }
        onFavorite(FavoritesManager.ChangeEvent())
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)

        super.onStop()
    }

    /* Events */

    @Subscribe
    fun onConnected(event: AudioManager.ConnectedEvent) {
        // Initialize UI by sending all current details
        if (Application.shared.audioManager.isPlaying) {
            // The play/pause icon follows the current state here; later changes arrive through
            // onPlay and onPause.
            binding.buttonPlayPause.setImageResource(R.drawable.ic_pause)
        } else {
            binding.buttonPlayPause.setImageResource(R.drawable.ic_play)
        }
        onChange(AudioManager.ChangeEvent())
        // onDownload never reads the event's URL and looks up the current content itself, so this
        // argument does not affect the result.
        onDownload(DownloadManager.UpdateEvent(""))
        onRate(AudioManager.RateEvent(Application.shared.audioManager.rate))

        val content = Application.shared.audioManager.currentContent ?: return
        // Progress is drawn only when there is current content.
        onProgress(AudioManager.ProgressEvent(content, Application.shared.audioManager.position, false))
    }

    @Subscribe
    fun onChange(event: AudioManager.ChangeEvent) {
        val content = Application.shared.audioManager.currentContent
        val nextContent = Application.shared.audioManager.nextContent

        // Update top indicator
        if (content != null) {
            // A null episode counts as 0, which selects the plain single-title layout.
            val episode = content.episode ?: 0
            if (episode != 0) {
                // Content with episode
                val subHeading = content.subHeading ?: ""

                binding.textviewTitle1.visibility = View.VISIBLE

                // Episodes show their root content's heading on top, falling back to their own
                // heading when there is no root.
                val heading = content.rootContent?.heading ?: content.heading

                binding.textviewTitle1.text = heading
                // The "%@" in the string resource is replaced by the episode number, and ". " plus
                // the subheading is appended when one exists; for episode 3 with subheading "A"
                // the text ends in "3. A".
                binding.textviewTitle2.text = requireContext().getString(R.string.player_format_episode).replace("%@", content.episode!!.toString()) + if (subHeading.isNotEmpty()) ". $subHeading" else ""
                // Both titles get a listener on each change, so the empty one replaces any
                // navigation left over from the previous item; navigation closes the player
                // through MainActivity.finish.
                binding.textviewTitle1.setOnClickListener {
                    MainActivity.finish(requireActivity(), MainActivity.NavigateToContentEvent(content))
                }
                binding.textviewTitle2.setOnClickListener {}
            } else {
                // Normal content
                binding.textviewTitle1.visibility = View.GONE
                binding.textviewTitle1.text = ""
                binding.textviewTitle2.text = content.heading
                binding.textviewTitle1.setOnClickListener {}
                binding.textviewTitle2.setOnClickListener {
                    MainActivity.finish(requireActivity(), MainActivity.NavigateToContentEvent(content))
                }
            }

            val imageUrl = content.largeSquareImage
            // A null image cancels a pending load and clears the previous item's image.
            Picasso.get().load(imageUrl).into(binding.imageview)
        }

        // The bottom bar is filled at once from what is known and may be replaced below once the
        // episode list arrives.
        updateNextContent(nextContent)

        // Load media objects for next if they are not here yet
        if (nextContent != null && !nextContent.hasMedia) {
            // Falls back to the OHTUJUTT source when no source preference is stored.
            val source = Application.shared.preferences.contentSource ?: ContentSource.OHTUJUTT

            Application.shared.networkManager.loadPageByContentIdentifier(nextContent.id, source).enqueue(object : Callback<PageIdentifierSet> {
                override fun onResponse(call: Call<PageIdentifierSet>, response: Response<PageIdentifierSet>) {
                    val mainContent = response.body()?.data?.mainContent
                    // A null context means the fragment has been detached, and content without a
                    // parent has no episode list to load, so both cases stop here.
                    if (mainContent == null || context == null || !mainContent.hasParentContent) return

                    // Apply content source
                    mainContent.contentSource = source

                    // Obtain pages data from backend
                    Application.shared.networkManager.loadPageByParentIdentifier(mainContent.parentContentId ?: 0, source).enqueue(object : Callback<PageParentSet> {
                        override fun onResponse(call: Call<PageParentSet>, response: Response<PageParentSet>) {
                            val episodes = response.body()?.data?.items ?: listOf()
                            // Context is read again because the fragment may have been detached
                            // while the second request was running.
                            val context = context

                            // Apply root content and content source
                            episodes.forEach { it.rootContent = mainContent.rootContent; it.contentSource = source }

                            if (episodes.isNotEmpty() && context != null) {
                                // Episodes are ordered with the next item's group and direction,
                                // and the first entry of the paginator's full list becomes the
                                // item shown as next.
                                val paginator = ContentPaginator(context, episodes, nextContent.group, nextContent.isDescending)
                                val newContent = paginator.all.firstOrNull()

                                // The identity check skips the update when a later ChangeEvent has
                                // already replaced the next item, so a slow response cannot
                                // overwrite newer data.
                                if (nextContent === Application.shared.audioManager.nextContent) {
                                    updateNextContent(newContent)
                                }
                            }
                        }

                        // On failure the bar keeps what updateNextContent(nextContent) already
                        // showed.
                        override fun onFailure(call: Call<PageParentSet>, t: Throwable) {}
                    })
                }

                override fun onFailure(call: Call<PageIdentifierSet>, t: Throwable) {}
            })
        }
    }

    /**
     * Draws the bottom "next" bar from the given content, or hides it when there is none; the
     * first two title colors are set on every call so the views show the same colors whichever
     * branch ran before.
     */
    private fun updateNextContent(content: Content?) {
        // Update bottom indicator
        if (content != null) {
            binding.layoutNextBar.visibility = View.VISIBLE

            val episode = content.episode ?: 0
            if (episode == 0) {
                // Normal content
                binding.textviewNextTitle.text = content.heading
                binding.textviewNextTitle.setTextColor(requireContext().resources.getColor(R.color.main_text))
                binding.textviewNextDescription.text = ""
                binding.textviewNextDescription.visibility = View.GONE
            } else {
                // Content with episode
                val subHeading = content.subHeading ?: ""

                val heading = content.rootContent?.heading ?: content.heading

                binding.textviewNextTitle.text = heading
                binding.textviewNextTitle.setTextColor(requireContext().resources.getColor(R.color.main_text))
                // Uses the content_format_episode resource, not the player_format_episode one used
                // for the top title, with the same "%@" replacement and ". subheading" suffix.
                binding.textviewNextDescription.text = requireContext().getString(R.string.content_format_episode).replace("%@", episode.toString()) + if (subHeading.isNotEmpty()) ". $subHeading" else ""
                binding.textviewNextDescription.visibility = View.VISIBLE
                binding.textviewNextDescription.setTextColor(requireContext().resources.getColor(R.color.main_text))
            }
        } else {
            binding.layoutNextBar.visibility = View.GONE
        }
    }

    @Subscribe
    fun onDownload(event: DownloadManager.UpdateEvent) {
        val content = Application.shared.audioManager.currentContent
        // Content without media is looked up under an empty URL.
        val mediaUrl = content?.medias?.firstOrNull()?.src?.fileUrl ?: ""
        when (Application.shared.downloadManager.getStatus(mediaUrl)) {
            DownloadManager.Status.UNAVAILABLE -> {
                binding.buttonDownload.setImageResource(R.drawable.ic_download)
                binding.buttonDownload.visibility = View.VISIBLE
                binding.progressbar.visibility = View.GONE
            }
            DownloadManager.Status.AVAILABLE -> {
                binding.buttonDownload.setImageResource(R.drawable.ic_checkmark)
                binding.buttonDownload.visibility = View.VISIBLE
                binding.progressbar.visibility = View.GONE
            }
            DownloadManager.Status.DOWNLOADING -> {
                // INVISIBLE keeps the button's space in the layout while the progress bar is
                // shown.
                binding.buttonDownload.visibility = View.INVISIBLE
                binding.progressbar.visibility = View.VISIBLE
            }
        }
    }

    @Subscribe
    fun onFavorite(event: FavoritesManager.ChangeEvent) {
        // With no current content the favorite icon keeps whatever it showed before.
        val content = Application.shared.audioManager.currentContent ?: return
        if (Application.shared.favoritesManager.get(content)) {
            binding.buttonToggleFavorite.setImageResource(R.drawable.ic_favorite)
        } else {
            binding.buttonToggleFavorite.setImageResource(R.drawable.ic_unfavorite)
        }
    }

    @Subscribe
    fun onProgress(event: AudioManager.ProgressEvent) {
        val position = Application.shared.audioManager.position // milliseconds
        val duration = Application.shared.audioManager.duration // milliseconds
        // Milliseconds are divided by 1000 before formatting, so a duration of 185000 is passed as
        // 185.0; a duration of zero or less shows "00:00".
        binding.textviewDuration.text = if (duration > 0.0f) String.minutesAndSeconds(duration / 1000.0f) else "00:00"
        binding.textviewPosition.text = String.minutesAndSeconds(position / 1000.0f)
        // The slider changes only when the duration is positive, because valueTo must be greater
        // than valueFrom.
        if (duration > 0.0f) {
            binding.sliderPlayback.valueTo = duration.toFloat()
            // Clamping keeps the value within the Material slider's range, which it requires; a
            // position of 61000 with a duration of 60000 sets 60000.
            binding.sliderPlayback.value = minOf(position, duration).toFloat()
        }
    }

    @Subscribe
    fun onRate(event: AudioManager.RateEvent) {
        // Same exact-match rates as the speed button cycle; any other value shows the 1.0 icon.
        if (event.rate == 0.5f) {
            binding.buttonToggleSpeed.setImageResource(R.drawable.ic_speed_05)
        } else if (event.rate == 1.5f) {
            binding.buttonToggleSpeed.setImageResource(R.drawable.ic_speed_15)
        } else if (event.rate == 2.0f) {
            binding.buttonToggleSpeed.setImageResource(R.drawable.ic_speed_20)
        } else {
            binding.buttonToggleSpeed.setImageResource(R.drawable.ic_speed_10)
        }
    }

    @Subscribe
    fun onPlay(event: AudioManager.PlayEvent) {
        // Posted by the audio manager when playback starts, so the button then offers pause.
        binding.buttonPlayPause.setImageResource(R.drawable.ic_pause)
    }

    @Subscribe
    fun onPause(event: AudioManager.PauseEvent) {
        binding.buttonPlayPause.setImageResource(R.drawable.ic_play)
    }
}
