/*
 * Builds the detail screen for one piece of content as a single RecyclerView list: a header, an
 * actions row, a season tab strip, one row per episode of the selected key, and a related-content
 * row at the end. Positions 0 to 2 are fixed, episode rows start at COUNT_HEADER, and the related
 * row comes right after the last episode. The selected key `_key` is state shared by getItemCount,
 * getItemViewType and onBindViewHolder, since all three read `episodes.data(_key)`. Switching
 * seasons must therefore update `_key` before any change notification is posted. Taps in any row
 * go to the one OnClickListener given to setOnClickListener, and when content is null only the
 * header is shown, without its image.
 */
package ee.qualeno.ohtujutt.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import ee.qualeno.ohtujutt.Application
import ee.qualeno.ohtujutt.R
import ee.qualeno.ohtujutt.databinding.ItemContentActionsBinding
import ee.qualeno.ohtujutt.databinding.ItemContentHeaderBinding
import ee.qualeno.ohtujutt.databinding.ItemContentItemBinding
import ee.qualeno.ohtujutt.databinding.ItemContentRelatedBinding
import ee.qualeno.ohtujutt.databinding.ItemContentSeasonsBinding
import ee.qualeno.ohtujutt.extension.hoursMinutesAndSeconds
import ee.qualeno.ohtujutt.manager.DownloadManager
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.ContentSource
import ee.qualeno.ohtujutt.model.PageSection
import ee.qualeno.ohtujutt.model.Progress
import ee.qualeno.ohtujutt.util.ContentPaginator

/**
 * `favorite` only sets the starting state. Later changes must arrive through setFavorite so that
 * the actions row is rebound.
 */
class ContentAdapter(val content: Content?, val related: List<Content>, favorite: Boolean, val episodes: ContentPaginator) : RecyclerView.Adapter<ContentAdapter.DataViewHolder>() {

    // Private Properties

    private var tagsAdapter : TagsAdapter? = null
    /**
     * The paginator must have at least one key, because `first()` throws on an empty key
     * collection.
     */
    private var _key: String = episodes.keys.first()
    private var _favorite: Boolean = favorite

    // Properties

    private var _onClickListener: OnClickListener? = null
    /**
     * Set only as a side effect of binding the episode row whose id matches the audio manager's
     * current content. Nothing in this adapter resets it to null.
     */
    var selectedContent: Content? = null; private set

    /**
     * Searches only the list for the current key, so an episode from another season gives -1 and
     * nothing is notified. The adapter position is the list index plus COUNT_HEADER, so index 2
     * becomes position 5.
     */
    fun notifyItemChanged(content: Content) {
        episodes.data(_key).indexOfFirst { it.id == content.id }.takeIf { it >= 0 }?.let {
            notifyItemChanged(it + COUNT_HEADER, content)
        }
    }

    /**
     * Switches the tab strip and the episode rows to whichever season holds the given content. If
     * no season holds it, the current season stays selected.
     */
    fun notifySeasonsTabChanged(content: Content?) {
        val currentKey = getCurrentContentSeasonTabKey(content)
        changeSeasonTab(currentKey)
    }

    private fun getCurrentContentSeasonTabKey(content: Content?): String {
        // Returns the first key whose list has an item with the same id, otherwise `_key`.
        // Returning `_key` makes changeSeasonTab keep the same count and only refresh the rows.
        return episodes.keys.find { episodes.data(it).map { c -> c.id }.contains(content?.id) } ?: _key
    }

    /**
     * `_key` must be assigned between the two itemCount reads so that old and new sizes can be
     * compared. For example, going from 6 episodes (count 10) to 3 episodes (count 7) refreshes
     * positions 3 to 6, where position 6 turns into the related row, and then removes positions 7
     * to 9.
     */
    private fun changeSeasonTab(key: String) {
        val oldCount = itemCount
        _key = key
        val newCount = itemCount
        val minCount = minOf(oldCount, newCount)
        // Keeps the highlighted tab in step when the season changes from outside the strip, as in
        // notifySeasonsTabChanged.
        tagsAdapter?.selectedIndex = episodes.keys.indexOf(_key)
        // The three fixed rows do not depend on the season, so only positions from COUNT_HEADER
        // onward are refreshed.
        if (minCount > COUNT_HEADER) {
            notifyItemRangeChanged(COUNT_HEADER, minCount - COUNT_HEADER, content)
        }
        if (oldCount > newCount) {
            notifyItemRangeRemoved(newCount, oldCount - newCount)
        }
        else if (oldCount < newCount) {
            notifyItemRangeInserted(oldCount, newCount - oldCount)
        }
    }

    fun setOnClickListener(listener: OnClickListener?) {
        _onClickListener = listener
    }

    /**
     * Notifies only on a real change, and only when content exists, because the actions row is
     * present only then. TYPE_ACTIONS is used as a position because each fixed type constant
     * equals its row position.
     */
    fun setFavorite(favorite: Boolean) {
        if (_favorite != favorite) {
            _favorite = favorite
            content?.let {
                notifyItemChanged(TYPE_ACTIONS, favorite)
            }
        }
    }

    // Adapter

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        // Any view type other than the four fixed ones gets an episode row.
        return when (viewType) {
            TYPE_HEADER -> {
                HeaderViewHolder(ItemContentHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            }
            TYPE_ACTIONS -> {
                ActionsViewHolder(ItemContentActionsBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            }
            TYPE_SEASONS -> {
                SeasonsViewHolder(ItemContentSeasonsBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            }
            TYPE_RELATED -> {
                RelatedViewHolder(ItemContentRelatedBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            }
            else -> {
                ItemViewHolder(ItemContentItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            }
        }
    }

    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
        // Dispatches on position, which works because TYPE_HEADER, TYPE_ACTIONS and TYPE_SEASONS
        // equal positions 0 to 2. When content is null the count is 1, so only the image-less
        // header is bound.
        when (position) {
            TYPE_HEADER -> {
                // The cast is needed because the no-argument bind exists only on HeaderViewHolder.
                val holder: HeaderViewHolder = holder as HeaderViewHolder
                content?.let { holder.bind(it) } ?: run {
                    holder.bind()
                }
            }
            TYPE_ACTIONS -> {
                content?.let { holder.bind(it) }
            }
            TYPE_SEASONS -> {
                content?.let { holder.bind(it) }
            }
            else -> {
                // Past the fixed rows, the holder's class tells the related row apart from episode
                // rows.
                if (holder is RelatedViewHolder) {
                    content?.let { holder.bind(it) }
                }
                else {
                    // The episode index is the position minus the fixed rows, so position 3 maps
                    // to the first episode.
                    val item =  episodes.data(_key)[position - COUNT_HEADER]
                    holder.bind(item)
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            TYPE_HEADER -> TYPE_HEADER
            TYPE_ACTIONS -> TYPE_ACTIONS
            TYPE_SEASONS -> TYPE_SEASONS
            // With 5 episodes, positions 3 to 7 are episode rows and position 8 is the related
            // row. With no episodes, position 3 is the related row.
            episodes.data(_key).size + COUNT_HEADER -> TYPE_RELATED
            else -> TYPE_ITEM
        }
    }

    override fun getItemCount(): Int {
        return if (content != null) {
            // The count is episodes plus three fixed rows plus one footer row, so 5 episodes give
            // 9.
            episodes.data(_key).size + COUNT_HEADER + COUNT_FOOTER
        } else {
            1
        }
    }

    // Child Types

    abstract class DataViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: Content)
    }

    inner class HeaderViewHolder(val binding: ItemContentHeaderBinding) : DataViewHolder(binding.root) {
        @SuppressLint("SetTextI18n")
        override fun bind(item: Content) {
            item.mainImage?.let { url ->
                Picasso.get().load(url).into(binding.imageview)
            }
            binding.cardviewImage.visibility = View.VISIBLE
            // Prefers the root content's texts, so an episode still shows its series title and
            // lead.
            binding.textviewTitle.text = item.rootContent?.heading ?: item.heading
            binding.textviewDescription.text = item.rootContent?.leading ?: item.leading
            registerHandler()
        }
        /**
         * Used when there is no content: the image card is hidden but the back button still works.
         */
        fun bind() {
            binding.cardviewImage.visibility = View.GONE
            registerHandler()
        }
        private fun registerHandler() {
            binding.buttonBack.setOnClickListener {
                _onClickListener?.onBack()
            }
        }
    }

    inner class ActionsViewHolder(val binding: ItemContentActionsBinding) : DataViewHolder(binding.root) {
        override fun bind(item: Content) {
            // The label and icon follow the adapter's `_favorite`, not the item. The click below
            // only asks for the opposite state, and the row changes only when the host calls
            // setFavorite.
            if (_favorite) {
                binding.buttonFavorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_small, 0, 0, 0)
                binding.buttonFavorite.setText(R.string.content_action_removeFavorite)
            }
            else {
                binding.buttonFavorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unfavorite_small, 0, 0, 0)
                binding.buttonFavorite.setText(R.string.content_action_addFavorite)
            }
            binding.buttonInfo.visibility = if (item.hasInfo) View.VISIBLE else View.GONE
            binding.buttonInfo.setOnClickListener {
                _onClickListener?.onInfo()
            }
            binding.buttonFavorite.setOnClickListener {
                _onClickListener?.onToggleFavorite(!_favorite)
            }
        }
    }

    inner class SeasonsViewHolder(val binding: ItemContentSeasonsBinding) : DataViewHolder(binding.root) {
        override fun bind(item: Content) {
            binding.recyclerviewData.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
            // A list-style paginator has no seasons, so the strip gets no adapter.
            if (episodes.isList) {
                binding.recyclerviewData.adapter = null
            }
            else {
                // Each bind creates a new TagsAdapter and replaces the field that changeSeasonTab
                // updates. A tapped tag's title is used directly as the paginator key.
                tagsAdapter = TagsAdapter(episodes.keys)
                tagsAdapter?.setOnClickListener(object : TagsAdapter.OnClickListener {
                    override fun onClick(title: String, position: Int) {
                        changeSeasonTab(title)
                    }
                })
                tagsAdapter?.selectedIndex = episodes.keys.indexOf(_key)
                binding.recyclerviewData.adapter = tagsAdapter
            }
        }
    }

    inner class ItemViewHolder(val binding: ItemContentItemBinding) : DataViewHolder(binding.root) {
        @SuppressLint("SetTextI18n")
        override fun bind(item: Content) {
            val progress = Application.shared.historyManager.getProgress(item)
            // The download state is looked up by the file URL of the item's first media.
            val status = Application.shared.downloadManager.getStatus(item.medias?.firstOrNull()?.src?.fileUrl ?: "")
            when (status) {
                DownloadManager.Status.UNAVAILABLE -> {
                    binding.buttonDownload.setImageResource(R.drawable.ic_download)
                    binding.buttonDownload.visibility = View.VISIBLE
                    binding.progressbar.visibility = View.GONE
                }
                DownloadManager.Status.DOWNLOADING -> {
                    binding.buttonDownload.visibility = View.INVISIBLE
                    binding.progressbar.visibility = View.VISIBLE
                }
                DownloadManager.Status.AVAILABLE -> {
                    binding.buttonDownload.setImageResource(R.drawable.ic_checkmark)
                    binding.buttonDownload.visibility = View.VISIBLE
                    binding.progressbar.visibility = View.GONE
                }
            }
            // A null or zero episode number shows the plain heading. Otherwise "%@" in the episode
            // format is replaced by the number, and a non-empty subHeading is added on a new line.
            if ((item.episode ?: 0) == 0) {
                binding.textviewTitle.text = item.heading
            }
            else {
                binding.textviewTitle.text = if (item.subHeading.isNullOrEmpty()) {
                    itemView.context.getString(R.string.content_format_episode).replace("%@", (item.episode ?: 0).toString())
                }
                else {
                    itemView.context.getString(R.string.content_format_episode)
                        .replace("%@", (item.episode ?: 0).toString()) + "\n" + item.subHeading
                }
            }
            // No progress leaves the label blank. Finished progress shows the finished label, and
            // otherwise the resume text shows the stored position formatted by
            // hoursMinutesAndSeconds.
            if (progress != null) {
                if (progress.finished) {
                    binding.textviewProgress.text = itemView.context.getString(R.string.content_label_finished)
                }
                else {
                    binding.textviewProgress.text = itemView.context.getString(R.string.content_format_resume).replace("%@", String.hoursMinutesAndSeconds(progress.progress.toFloat()))
                }
            }
            else {
                binding.textviewProgress.text = ""
            }
            binding.buttonDownload.setOnClickListener {
                _onClickListener?.onToggleDownload(item)
            }

            // Play Pause
            Application.shared.audioManager.currentContent?.let { content ->
                if (content.id == item.id) {
                    selectedContent = item
                    binding.root.setBackgroundResource(R.color.dark_background)
                    // The current item shows the pause icon only while audio is playing. When
                    // paused it stays highlighted with a play icon.
                    if (Application.shared.audioManager.isPlaying) {
                        binding.buttonPlayPause.setImageResource(R.drawable.ic_pause)
                    }
                    else {
                        binding.buttonPlayPause.setImageResource(R.drawable.ic_play)
                    }
                }
                else {
                    binding.buttonPlayPause.setImageResource(R.drawable.ic_play)
                    binding.root.setBackgroundResource(R.color.main_background)
                }
            } ?: run {
                binding.buttonPlayPause.setImageResource(R.drawable.ic_play)
                binding.root.setBackgroundResource(R.color.main_background)
            }
            // Tapping the whole row or the button sends the same play/pause request.
            binding.root.setOnClickListener {
                _onClickListener?.onTogglePlayPause(item)
            }
            binding.buttonPlayPause.setOnClickListener {
                _onClickListener?.onTogglePlayPause(item)
            }
        }

    }

    inner class RelatedViewHolder(val binding: ItemContentRelatedBinding) : DataViewHolder(binding.root) {
        override fun bind(item: Content) {
            // Reuses the home screen's horizontal child adapter with a section built from
            // `related`.
            val section = PageSection(itemView.context.getString(R.string.content_label_related), "", related)
            // When no content source preference is stored, OHTUJUTT is used.
            val adapter = HomeAdapter.ChildAdapter(section, Application.shared.preferences.contentSource ?: ContentSource.OHTUJUTT)
            // The row is hidden when there is nothing related, although it still takes up its
            // position.
            binding.root.visibility = if (related.isEmpty()) View.GONE else View.VISIBLE
            binding.textviewTitle.text = section.header
            binding.textviewTitle.visibility = View.VISIBLE
            binding.buttonViewAll.visibility = View.GONE
            // Only item taps are forwarded. Section and tag taps are ignored here.
            adapter.setOnClickListener(object : HomeAdapter.OnClickListener {
                override fun onClick(item: Content, progress: Progress?) {
                    _onClickListener?.onClick(item, progress)
                }
                override fun onClick(section: PageSection) { }
                override fun onClick(tag: String) { }
            })
            binding.recyclerviewData.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
            binding.recyclerviewData.adapter = adapter
        }
    }

    // Listener

    interface OnClickListener {
        fun onInfo()
        fun onBack()
        fun onClick(content: Content, progress: Progress?)
        fun onClick(section: PageSection)
        /**
         * `state` is the requested new favorite value, which is the opposite of the adapter's
         * current one.
         */
        fun onToggleFavorite(state: Boolean)
        fun onTogglePlayPause(content: Content)
        fun onToggleDownload(content: Content)
    }

    // Companion

    companion object {
        /**
         * The first three type constants also serve as the fixed row positions. Reordering them
         * would break onBindViewHolder and getItemViewType.
         */
        const val TYPE_HEADER = 0
        const val TYPE_ACTIONS = 1
        const val TYPE_SEASONS = 2
        const val TYPE_ITEM = 3
        const val TYPE_RELATED = 4

        /**
         * COUNT_HEADER is the number of fixed rows before the episodes, and COUNT_FOOTER is the
         * related row after them.
         */
        const val COUNT_HEADER = 3
        const val COUNT_FOOTER = 1
    }

}
