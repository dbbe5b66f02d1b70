/*
 * Shows one content page: it loads the page for an id from the network, loads the parent's episode
 * list when there is one, and shows the content, related items and episodes through a
 * ContentAdapter in a RecyclerView. The arguments come from createArguments, and onCreateView
 * reads them. onStart either rebuilds the adapter from cached fields or calls startLoading, and
 * onStop cancels any requests in flight. Loaded data is cached in episodes, related and content,
 * in that order, because the content setter reads the other two to build a playlist. EventBus
 * events from the audio, history and download managers refresh single adapter rows.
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
import ee.qualeno.ohtujutt.SideActivity
import ee.qualeno.ohtujutt.adapter.ContentAdapter
import ee.qualeno.ohtujutt.databinding.FragmentContentBinding
import ee.qualeno.ohtujutt.manager.AudioManager
import ee.qualeno.ohtujutt.manager.DownloadManager
import ee.qualeno.ohtujutt.manager.HistoryManager
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.ContentSource
import ee.qualeno.ohtujutt.model.PageIdentifierSet
import ee.qualeno.ohtujutt.model.PageParentSet
import ee.qualeno.ohtujutt.model.PageSection
import ee.qualeno.ohtujutt.model.Progress
import ee.qualeno.ohtujutt.util.ContentPaginator
import ee.qualeno.ohtujutt.util.PlaylistBuilder
import ee.qualeno.ohtujutt.util.safeNavigate
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class ContentFragment : Fragment() {

    private var _binding: FragmentContentBinding? = null
    /**
     * Throws IllegalStateException outside the window from onCreateView to onDestroyView. EventBus
     * registration covers the same window, and canceled requests skip UI work in onFailure.
     */
    private val binding get() = checkNotNull(_binding)

    /**
     * Is 0 when the argument is missing, because getLong falls back to its default.
     */
    private var contentId: Long = 0
    private var isPlayable: Boolean = false
    /**
     * When this is non-null, assigning loaded content opens the progress confirmation screen
     * instead of playing at once.
     */
    private var progress: Progress? = null

    /**
     * Each of these is non-null only while its request is in flight, and startLoading starts work
     * only when both are null.
     */
    private var contentCall: Call<PageIdentifierSet>? = null
    private var episodesCall: Call<PageParentSet>? = null

    /**
     * These live on the fragment instance rather than the view, so they survive view destruction
     * on the back stack and let onStart rebuild the adapter without a request.
     */
    var episodes: List<Content>? = null
    var content: Content? = null
        set(value) {
            field = value

            // Runs on every non-null assignment while progress is set, and progress is never
            // cleared here. The playlist reads episodes and related, so loaders assign both before
            // content.
            if (value != null && progress != null) {
                // Missing episodes give an empty list. The episodes are paged by the content's own
                // group, and related items are added after them.
                val playlist = PlaylistBuilder(value)
                    .episodes(ContentPaginator(requireContext(), episodes ?: listOf(), value.group))
                    .related(related)
                    .build()

                findNavController().safeNavigate(
                    R.id.action_content_to_confirm,
                    ProgressConfirmFragment.createArguments(value, checkNotNull(progress), playlist, true)
                )
            }
        }

    var related: List<Content>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentContentBinding.inflate(inflater, container, false)
        // Arguments are read again each time the view is created, so the values stay in step with
        // the fragment's bundle.
        contentId = requireArguments().getLong(ARGUMENT_CONTENT_ID)
        progress = requireArguments().getSerializable(ARGUMENT_PROGRESS) as? Progress
        isPlayable = requireArguments().getBoolean(ARGUMENT_IS_PLAYABLE)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.recyclerview.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        // An empty adapter stands in until onStart either fills it from the cache or replaces it
        // during loading.
        binding.recyclerview.adapter = registerListener(ContentAdapter(
            content = null,
            related = listOf(),
            favorite = false,
            episodes = ContentPaginator(requireContext())
        ))

        // Registering here and unregistering in onDestroyView ties event delivery to the lifetime
        // of the binding.
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        EventBus.getDefault().unregister(this)
        _binding = null
    }

    override fun onStart() {
        super.onStart()

        // When content is already loaded, for example after returning from the back stack, the
        // adapter is rebuilt from the cached fields with no request. Every loading path sets
        // episodes before content, so checkNotNull(episodes) holds here. As on load, the content's
        // group applies only to its parent's episodes; episodes that are the content alone form a LIST.
        if (content != null) {
            binding.layoutError.visibility = View.GONE
            binding.progressbar.visibility = View.GONE

            // The favorite state is read again from favoritesManager rather than cached, unlike
            // the other fields.
            binding.recyclerview.adapter = registerListener(ContentAdapter(
                content = content,
                related = related ?: listOf(),
                favorite = Application.shared.favoritesManager[checkNotNull(content)],
                episodes = ContentPaginator(
                    requireContext(),
                    checkNotNull(episodes),
                    if (checkNotNull(episodes).any { it !== content }) checkNotNull(content).group else ContentPaginator.Group.LIST,
                    descending = checkNotNull(content).isDescending
                )
            ))

        } else {
            startLoading()
        }
    }

    override fun onStop() {
        // Cancelling here means canceled callbacks go through onFailure with isCanceled set, so
        // they leave the UI alone.
        stopLoading()

        super.onStop()
    }

    // EventBus

    @Subscribe
    fun onAudioChange(event: AudioManager.ChangeEvent) {
        // Both the adapter's selected item and the item now playing are redrawn, so the row that
        // lost playback and the row that gained it both update.
        val adapter = binding.recyclerview.adapter as? ContentAdapter
        if (adapter != null) {
            val episode = adapter.selectedContent
            val currentContent = Application.shared.audioManager.currentContent

            if (episode != null) adapter.notifyItemChanged(episode)
            if (currentContent != null) adapter.notifyItemChanged(currentContent)
        }
    }

    @Subscribe
    fun onAudioPlay(event: AudioManager.PlayEvent) {
        val currentContent = Application.shared.audioManager.currentContent
        if (currentContent != null) {
            val adapter = binding.recyclerview.adapter as? ContentAdapter
            if (adapter != null) {
                adapter.notifyItemChanged(currentContent)
            }
        }
    }

    @Subscribe
    @Suppress("unused")
    fun onProgressDidChange(event: HistoryManager.ProgressDidChangeEvent) {
        // Events without content are ignored, and only the row for the changed content is redrawn.
        if (event.content != null)  {
            val adapter = binding.recyclerview.adapter as? ContentAdapter
            if (adapter != null) {
                adapter.notifyItemChanged(event.content)
            }
        }
    }

    @Subscribe
    fun onDownloadUpdate(event: DownloadManager.UpdateEvent) {
        // Looks only at loaded episodes whose first media's source fileUrl equals the event URL.
        // Related items are never matched, and nothing happens when no episode matches.
        val episode = episodes?.firstOrNull { it.medias?.firstOrNull()?.src?.fileUrl?.let { url -> event.url == url } ?: false } ?: return
        (binding.recyclerview.adapter as? ContentAdapter)?.notifyItemChanged(episode)
    }

    // Navigation

    private fun registerListener(adapter: ContentAdapter)
        = adapter.also { it.setOnClickListener(object : ContentAdapter.OnClickListener {
            // Every adapter is built through registerListener, so each replacement adapter gets
            // these handlers. Back navigates up the nav stack.
            override fun onBack() {
                findNavController().navigateUp()
            }

            override fun onInfo() {
                // content!! throws if nothing is loaded yet. The flag is true when rootContentId
                // is null or non-zero: null gives true, 0 gives false, and 42 gives true.
                requireActivity().startActivityForResult(SideActivity.createIntent(requireContext(), InfoFragment::class.java, InfoFragment.createArguments(content!!, content!!.rootContentId == null || content!!.rootContentId != 0L)), 0)
            }

            override fun onClick(content: Content, progress: Progress?) {
                // Tapping the item this page already shows does nothing. Any other item opens a
                // new ContentFragment keyed by its own id, with isPlayable false.
                if (contentId != content.id) {
                    findNavController().safeNavigate(
                        R.id.action_content_to_content,
                        createArguments(content, progress)
                    )
                }
            }

            override fun onTogglePlayPause(content: Content) {
                togglePlayPause(content)
            }

            // Section taps are ignored on this page.
            override fun onClick(section: PageSection) {}

            override fun onToggleFavorite(state: Boolean) {
                // Does nothing until content is loaded. The manager is written first, then the
                // adapter shows the new state.
                content?.let {
                    Application.shared.favoritesManager[it] = state
                    adapter.setFavorite(state)
                }
            }

            override fun onToggleDownload(content: Content) {
                content.medias?.firstOrNull()?.src?.fileUrl?.let {
                    // Only UNAVAILABLE starts a download, and any other status removes it. Content
                    // without a first media fileUrl is ignored.
                    if (Application.shared.downloadManager.getStatus(it) == DownloadManager.Status.UNAVAILABLE) {
                        Application.shared.downloadManager.add(it, content)
                    } else {
                        Application.shared.downloadManager.remove(it)
                    }
                    adapter.notifyItemChanged(content)
                }
            }
        }) }

    // Actions

    fun playNow(content: Content) {
        // Does nothing if this content is already the current audio. Otherwise it starts playback
        // with a playlist built the same way as in the content setter.
        val audioContent = Application.shared.audioManager.currentContent
        if (audioContent == null || audioContent.id != content.id) {
            val playlist = PlaylistBuilder(content)
                .episodes(ContentPaginator(requireContext(), episodes ?: listOf(), content.group))
                .related(related)
                .build()

            Application.shared.audioManager.play(content, playlist)
        }
    }

    /**
     * For the current audio item this pauses or resumes depending on isPlaying. Any other item
     * starts fresh playback with a new playlist.
     */
    private fun togglePlayPause(content: Content) {
        val audioContent = Application.shared.audioManager.currentContent
        if (audioContent != null && audioContent.id == content.id) {
            if (Application.shared.audioManager.isPlaying) {
                Application.shared.audioManager.pause()
            } else {
                Application.shared.audioManager.resume()
            }

        } else {
            val playlist = PlaylistBuilder(content)
                .episodes(ContentPaginator(requireContext(), episodes ?: listOf(), content.group))
                .related(related)
                .build()

            Application.shared.audioManager.play(content, playlist)
        }
    }

    private fun startLoading() {
        // Prevents duplicate requests. contentCall is cleared only after episodesCall is enqueued,
        // so the guard holds for the whole chain.
        if (contentCall == null && episodesCall == null) {
            // Falls back to OHTUJUTT when no source preference is stored. The same source is
            // stamped on every loaded item.
            val contentSource = Application.shared.preferences.contentSource ?: ContentSource.OHTUJUTT

            // Replacing the adapter with an empty one clears what was shown before while the
            // progress bar is visible.
            binding.recyclerview.adapter = registerListener(ContentAdapter(
                content = null,
                related = listOf(),
                favorite = false,
                episodes = ContentPaginator(requireContext())
            ))
            binding.progressbar.visibility = View.VISIBLE
            binding.layoutError.visibility = View.GONE

            contentCall = Application.shared.networkManager.loadPageByContentIdentifier(contentId, contentSource)
            contentCall?.enqueue(object : Callback<PageIdentifierSet> {
                override fun onResponse(call: Call<PageIdentifierSet>, response: Response<PageIdentifierSet>) {
                    // An HTTP error status is a failed load. A missing body is treated as empty
                    // lists and a null main content, not as an error.
                    if (!response.isSuccessful) return onFailure(call, HttpException(response))
                    val categoryContents = response.body()?.data?.categoryContents ?: listOf()
                    val categories = response.body()?.data?.category ?: listOf()
                    val contentData = response.body()?.data?.mainContent

                    // Sends analytics only when categories exist, as one comma-joined string of
                    // names, for example "a,b".
                    if (categories.isNotEmpty()) {
                        Application.shared.analyticsManager.send(categories.joinToString(",") { it.name })
                    }

                    // Content with a parent needs a second request for the sibling episodes.
                    // Otherwise the page is complete from this response.
                    if (contentData != null && contentData.hasParentContent) {
                        contentData.contentSource = contentSource
                        for (item in categoryContents) {
                            item.contentSource = contentSource
                        }

                        // checkNotNull throws if hasParentContent is true but parentContentId is
                        // null.
                        episodesCall = Application.shared.networkManager.loadPageByParentIdentifier(checkNotNull(contentData.parentContentId), contentSource)
                        episodesCall?.enqueue(object : Callback<PageParentSet> {
                            override fun onResponse(call: Call<PageParentSet>, response: Response<PageParentSet>) {
                                if (!response.isSuccessful) return onFailure(call, HttpException(response))
                                // Each episode inherits the main content's rootContent and the
                                // source. found records whether the main content's id is among
                                // them.
                                episodes = response.body()?.data?.items ?: listOf()
                                var found = false
                                for (episode in checkNotNull(episodes)) {
                                    episode.rootContent = contentData.rootContent
                                    episode.contentSource = contentSource
                                    if (episode.id == contentData.id) {
                                        found = true
                                    }
                                }

                                binding.progressbar.visibility = View.GONE

                                if (found) {
                                    // related is assigned before content because the content
                                    // setter builds its playlist from related and episodes.
                                    related = categoryContents
                                    content = contentData

                                    binding.recyclerview.adapter = registerListener(ContentAdapter(
                                        content = contentData,
                                        related = categoryContents,
                                        favorite = Application.shared.favoritesManager[contentData],
                                        episodes = ContentPaginator(
                                            requireContext(),
                                            checkNotNull(episodes),
                                            checkNotNull(contentData).group,
                                            descending = checkNotNull(contentData).isDescending
                                        ))
                                    )

                                } else {
                                    // If the parent's list lacks this content, for example 10
                                    // siblings none with its id, the page shows the content alone
                                    // as a LIST instead.
                                    episodes = listOf(contentData)

                                    related = categoryContents
                                    content = contentData

                                    binding.recyclerview.adapter = registerListener(ContentAdapter(
                                        content = contentData,
                                        related = categoryContents,
                                        favorite = Application.shared.favoritesManager[contentData],
                                        episodes = ContentPaginator(
                                            requireContext(),
                                            checkNotNull(episodes),
                                            ContentPaginator.Group.LIST,
                                            descending = checkNotNull(contentData).isDescending
                                        ))
                                    )
                                }

                                // With progress set, the content setter has already opened the
                                // confirmation screen, so playback starts here only when progress
                                // is null.
                                if (isPlayable) {
                                    if (progress == null) {
                                        playNow(contentData)
                                    }

                                    val adapter = binding.recyclerview.adapter as? ContentAdapter
                                    if (adapter != null) {
                                        // The index used is the position within that key's data
                                        // list. break leaves only the inner loop, so later keys
                                        // are still searched.
                                        for (key in adapter.episodes.keys) {
                                            for ((index, episode) in adapter.episodes.data(key).withIndex()) {
                                                if (episode.id == contentData.id) {
                                                    binding.recyclerview.scrollToPosition(index)
                                                    break
                                                }
                                            }
                                        }

                                        adapter.notifySeasonsTabChanged(contentData)
                                    }
                                }

                                // Clearing this lets a later startLoading run again.
                                episodesCall = null
                            }

                            override fun onFailure(call: Call<PageParentSet>, throwable: Throwable) {
                                // Canceled calls come from stopLoading, so they skip the UI change
                                // and keep their own cleanup.
                                if (!call.isCanceled) {
                                    binding.progressbar.visibility = View.GONE
                                    binding.layoutError.visibility = View.VISIBLE
                                    episodesCall = null
                                }
                            }
                        })
                    } else {
                        // A null main content gives an empty list and a null content, which the
                        // setter ignores. The next onStart then loads again.
                        episodes = listOfNotNull(contentData)
                        related = categoryContents
                        content = contentData

                        binding.progressbar.visibility = View.GONE
                        binding.recyclerview.adapter = registerListener(ContentAdapter(
                            content = contentData,
                            related = categoryContents,
                            favorite = contentData != null && Application.shared.favoritesManager[contentData],
                            episodes = ContentPaginator(
                                requireContext(),
                                episodes = checkNotNull(episodes),
                                group = ContentPaginator.Group.LIST,
                                descending = contentData?.isDescending ?: false
                            ))
                        )
                    }

                    // Cleared after any episodes request has been enqueued, so the guard in
                    // startLoading still sees episodesCall.
                    contentCall = null
                }

                // Also handles the non-2xx responses forwarded from onResponse. The error layout
                // replaces the progress bar.
                override fun onFailure(call: Call<PageIdentifierSet>, throwable: Throwable) {
                    if (!call.isCanceled) {
                        binding.progressbar.visibility = View.GONE
                        binding.layoutError.visibility = View.VISIBLE
                        contentCall = null
                    }
                }
            })
        }
    }

    /**
     * Nulling the calls after cancel lets the next onStart reload when content was not cached yet.
     */
    private fun stopLoading() {
        contentCall?.cancel()
        contentCall = null

        episodesCall?.cancel()
        episodesCall = null
    }

    companion object {
        private const val ARGUMENT_CONTENT_ID = "contentId"
        private const val ARGUMENT_PROGRESS = "progress"
        private const val ARGUMENT_IS_PLAYABLE = "isPlayable"

        /**
         * Prefers a non-zero rootContentId over the item's own id. For example, a rootContentId of
         * null or 0 gives item.id, and 7 gives 7. No progress is stored, so the fragment's
         * progress is null.
         */
        fun createArguments(item: Content, isPlayable: Boolean = false) = Bundle().apply {
            val rootContentId = item.rootContentId ?: 0L
            putLong(ARGUMENT_CONTENT_ID, if (rootContentId != 0L) rootContentId else item.id)
            putBoolean(ARGUMENT_IS_PLAYABLE, isPlayable)
        }

        /**
         * Always uses item.id. A null progress is stored as null, so the fragment reads it back as
         * null and plays directly instead of asking for confirmation.
         */
        fun createArguments(item: Content, progress: Progress?, isPlayable: Boolean = false) = Bundle().apply {
            putLong(ARGUMENT_CONTENT_ID, item.id)
            putSerializable(ARGUMENT_PROGRESS, progress)
            putBoolean(ARGUMENT_IS_PLAYABLE, isPlayable)
        }
    }
}
