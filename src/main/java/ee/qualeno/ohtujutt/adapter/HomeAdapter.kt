/*
 * Builds a home screen as a vertical list of sections, each row hosting its own list of content
 * cards. HomeAdapter owns the section list, puts a logo section in front of it at construction,
 * and inserts, replaces or removes a progress section whenever lastWatched is set. Each section
 * row creates a ChildAdapter, which picks one card layout for the whole section from the section's
 * flags and header. Clicks from the cards are passed up to the outer listener. Scroll offsets of
 * the inner lists are saved per section when rows detach and restored when they attach.
 */
package ee.qualeno.ohtujutt.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import ee.qualeno.ohtujutt.Application
import ee.qualeno.ohtujutt.R
import ee.qualeno.ohtujutt.databinding.ItemHomeFeaturedBinding
import ee.qualeno.ohtujutt.databinding.ItemHomeLogoBinding
import ee.qualeno.ohtujutt.databinding.ItemHomePortraitBinding
import ee.qualeno.ohtujutt.databinding.ItemHomeProgressBinding
import ee.qualeno.ohtujutt.databinding.ItemHomeSectionBinding
import ee.qualeno.ohtujutt.databinding.ItemHomeSquareBinding
import ee.qualeno.ohtujutt.extension.hoursMinutesAndSeconds
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.ContentSource
import ee.qualeno.ohtujutt.model.PageSection
import ee.qualeno.ohtujutt.model.Progress
import kotlin.math.min

/**
 * sections is never changed in place: every change builds a copy, assigns it back, then sends the
 * matching notify call.
 */
class HomeAdapter (context: Context, var sections: List<PageSection>, val source: ContentSource): RecyclerView.Adapter<HomeAdapter.DataViewHolder>() {

    companion object {
        /**
         * Tag labels for the featured row, chosen by source: OHTUJUTT gets the first list, and any
         * other source gets the second.
         */
        val OHTUJUTT_TAGS = listOf("Õhtujutud", "Järjejutud", "Hea on teada", "Kuuldemängud")
        val SKAZKI_TAGS = listOf("Сказки", "Циклы")
        /**
         * Used both as the logo section's header and as its only item's heading; ChildAdapter and
         * DataViewHolder recognise the logo section by this header.
         */
        val LOGO = "_Logo"
    }

    private val scrollPositions = mutableMapOf<PageSection?, Int>()
    /**
     * Marks the progress section by plain string equality, so any section whose header equals this
     * label gets progress cards and keeps its view-all button.
     */
    val progressLabel = context.getString(R.string.content_label_progress)

    interface OnClickListener {
        fun onClick(item: Content, progress: Progress?)
        fun onClick(section: PageSection)
        fun onClick(tag: String)
    }
    /**
     * Every click from every level ends here; while it is null, clicks do nothing.
     */
    var _onClickListener: OnClickListener? = null
    fun setOnClickListener(listener: OnClickListener?) {
        _onClickListener = listener
    }

    /**
     * Keeps a single progress section in step with content. Equal content already shown only
     * refreshes that row; different content replaces the section in place; new content inserts it;
     * null removes it. Insertion goes to index min(size, 2): [Logo, A, B] becomes [Logo, A,
     * Progress, B], while [Logo] alone becomes [Logo, Progress].
     */
    var lastWatched: Content? = null; set(content) {
        field = content
        val sectionIdx = sections.indexOfFirst { it.header == progressLabel }
        // True when a section exists exactly when content is non-null and, if it exists, its first
        // item equals content; then no structural change is needed and the setter returns early.
        if (((sectionIdx != -1) == (content != null)) && (sectionIdx == -1 || (sections[sectionIdx].data.first() == content))) {
            notifyItemChanged(sectionIdx, false)
            return
        }
        val list = sections.toMutableList()
        if (sectionIdx != -1 && content != null) {
            list.removeAt(sectionIdx)
            // The section is rebuilt with only the new item rather than edited, so the progress
            // section always holds one card.
            list.add(sectionIdx, PageSection(progressLabel, "", listOf(content)))
            sections = list
            notifyItemChanged(sectionIdx)
        } else if (content != null) {
            val idx = min(list.size, 2)
            list.add(idx,PageSection(progressLabel, "",listOf(content)))
            sections = list
            notifyItemInserted(idx)
        } else {
            // Only reached with null content and a valid sectionIdx, since null content with no
            // section already returned above.
            list.removeAt(sectionIdx)
            sections = list
            notifyItemRemoved(sectionIdx)
        }

    }

    init {
        // The logo section shifts every caller-supplied section down by one, so all adapter
        // positions, including those used by lastWatched, count it.
        val list = sections.toMutableList()
        list.add(0, PageSection(LOGO, "",
            listOf(Content(0L, LOGO, photos = null, contentSource = ContentSource.OHTUJUTT))
        ))
        sections = list
    }

    /**
     * Each bind makes a fresh ChildAdapter and layout manager, so the only state carried over from
     * a recycled row is the scroll offset restored on attach.
     */
    inner class DataViewHolder(val binding: ItemHomeSectionBinding): RecyclerView.ViewHolder(binding.root) {
        fun bind(section: PageSection) {
            // A headless section with one item is laid out vertically and has no view-all button;
            // every other section scrolls horizontally.
            val isSingleItemSection = section.isWithoutHeader && (section.data.size == 1)

            val adapter = ChildAdapter(section, source, progressLabel)
            if (section.isWithoutHeader || section.header == LOGO) {
                binding.textviewTitle.visibility = View.GONE
            } else {
                binding.textviewTitle.text = section.header
                binding.textviewTitle.visibility = View.VISIBLE
            }
            // The progress section keeps its button even without a URL, while other URL-less
            // sections hide it.
            binding.buttonViewAll.visibility = if (isSingleItemSection || (section.isWithoutUrl && section.header != progressLabel)) View.GONE else View.VISIBLE
            binding.buttonViewAll.setOnClickListener {
                if (_onClickListener != null)
                    _onClickListener?.onClick(section)
            }
            // The wrapper reads _onClickListener when the click happens, so a listener set after
            // binding still receives it.
            adapter.setOnClickListener(object: OnClickListener {
                override fun onClick(item: Content, progress: Progress?) {
                    if (_onClickListener != null)
                        _onClickListener?.onClick(item, progress)
                }

                override fun onClick(section: PageSection) {
                    if (_onClickListener != null)
                        _onClickListener?.onClick(section)
                }

                override fun onClick(tag: String) {
                    if (_onClickListener != null)
                        _onClickListener?.onClick(tag)
                }

            })
            binding.recyclerviewData.layoutManager = LinearLayoutManager(itemView.context, if (isSingleItemSection) RecyclerView.VERTICAL else RecyclerView.HORIZONTAL, false)
            binding.recyclerviewData.adapter = adapter
        }
    }

    /**
     * Every position shares the view type derived from the section, so one section never mixes
     * card layouts.
     */
    class ChildAdapter(val section: PageSection, val source: ContentSource, val progressLabel: String = "--"): RecyclerView.Adapter<ChildAdapter.DataViewHolder>() {

        abstract class DataViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            abstract fun bind(item: Content)
        }

        var _onClickListener: OnClickListener? = null
        fun setOnClickListener(listener: OnClickListener?) {
            _onClickListener = listener
        }

        companion object {
            const val TYPE_FEATURED = 0
            const val TYPE_PORTRAIT = 1
            const val TYPE_SQUARE = 2
            const val TYPE_PROGRESS = 3
            const val TYPE_LOGO = 4
        }

        /**
         * Checks run in priority order: a headless section is featured even if highTimeline is
         * set, and highTimeline wins over the progress and logo headers.
         */
        override fun getItemViewType(position: Int): Int {
            if (section.isWithoutHeader)
                return TYPE_FEATURED
            if (section.highTimeline)
                return TYPE_PORTRAIT
            if (section.header == progressLabel)
                return TYPE_PROGRESS
            if (section.header == LOGO) {
                return TYPE_LOGO
            }
            return TYPE_SQUARE
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
            return when (viewType) {
                TYPE_FEATURED -> {
                    val binding = ItemHomeFeaturedBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                    FeaturedViewHolder(binding)
                }
                TYPE_PORTRAIT -> {
                    val binding = ItemHomePortraitBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                    PortraitViewHolder(binding)
                }
                TYPE_SQUARE -> {
                    val binding = ItemHomeSquareBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                    SquareViewHolder(binding)
                }
                TYPE_LOGO -> {
                    val binding = ItemHomeLogoBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                    LogoViewHolder(binding)
                }
                else -> {
                    val binding = ItemHomeProgressBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                    ProgressViewHolder(binding)
                }
            }
        }

        override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
            val item = section.data[position]
            if ((holder !is FeaturedViewHolder) && holder !is ProgressViewHolder && holder !is LogoViewHolder) {
                // Portrait and square cards get screen width / 2.75; for example, 1080 px gives
                // 392 px, so about two and three-quarter cards fit across.
                holder.itemView.layoutParams.width = (getScreenWidth(holder.itemView.context) / 2.75).toInt()
            }
            // Logo rows get no click handler.
            if (holder !is LogoViewHolder) {
                holder.itemView.setOnClickListener {
                    if (_onClickListener != null) {
                        if (holder is ProgressViewHolder) {
                            // Progress is read at click time rather than bind time, so it includes
                            // history recorded after the row was bound.
                            val progress: Progress? = Application.shared.historyManager.getProgress(item)
                            _onClickListener!!.onClick(item, progress)
                        } else {
                            _onClickListener!!.onClick(item, null)
                        }
                    }
                }
            }
            holder.bind(item)
        }

        override fun getItemCount(): Int {
            return section.data.size
        }

        inner class FeaturedViewHolder(val binding: ItemHomeFeaturedBinding) : DataViewHolder(binding.root) {
            override fun bind(item: Content) {
                // Tag chips are rebuilt on every bind; a tag click passes on only the label and
                // drops its position.
                val adapter = TagsAdapter(if (source == ContentSource.OHTUJUTT) OHTUJUTT_TAGS else SKAZKI_TAGS)
                adapter.setOnClickListener(object : TagsAdapter.OnClickListener {
                    override fun onClick(tag: String, position: Int) {
                        if (_onClickListener != null)
                            _onClickListener!!.onClick(tag)
                    }
                })
                binding.recyclerviewTags.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
                binding.recyclerviewTags.adapter = adapter

                binding.textviewTitle.text = item.heading
                // A null image cancels a pending load and clears the image a recycled row still shows.
                Picasso.get().load(item.largeSquareImage).into(binding.imageview)
            }
        }

        inner class PortraitViewHolder(val binding: ItemHomePortraitBinding) : DataViewHolder(binding.root) {
            override fun bind(item: Content) {
                // A null image cancels a pending load and clears the image a recycled row still shows.
                Picasso.get().load(item.smallPortraitImage).into(binding.imageview)
            }
        }

        inner class SquareViewHolder(val binding: ItemHomeSquareBinding) : DataViewHolder(binding.root) {
            override fun bind(item: Content) {
                // A null image cancels a pending load and clears the image a recycled row still shows.
                Picasso.get().load(item.smallSquareImage).into(binding.imageview)
                binding.textviewName.text = item.heading
            }
        }

        inner class ProgressViewHolder(val binding: ItemHomeProgressBinding) : DataViewHolder(binding.root) {
            @SuppressLint("SetTextI18n", "ResourceType")
            override fun bind(item: Content) {
                val progress = Application.shared.historyManager.getProgress(item)

                // A null image cancels a pending load and clears the image a recycled row still shows.
                Picasso.get().load(item.smallSquareImage).into(binding.imageview)
                // The play/pause button is for display only and is turned off so it does not act
                // on taps itself.
                binding.buttonPlayPause.isClickable = false
                binding.buttonPlayPause.isEnabled = false
                // A null or zero episode counts as a standalone item with no description.
                // Otherwise the title is the root content's heading when one exists, followed by
                // an episode line.
                if ((item.episode ?: 0) == 0) {
                    binding.textviewTitle.text = item.heading
                    binding.textviewTitle.setTextColor(itemView.context.resources.getColor(R.color.main_text))
                    binding.textviewDescription.text = ""
                    binding.textviewDescription.visibility = View.GONE
                } else {
                    val announcer = item.subHeading ?: ""
                    binding.textviewTitle.text = item.rootContent?.heading ?: item.heading
                    binding.textviewTitle.setTextColor(itemView.context.resources.getColor(R.color.main_alpha75_text))
                    // For episode 3 with subHeading X, this is the episode format with %@ replaced
                    // by 3, followed by ". X"; a null or empty subHeading adds nothing.
                    binding.textviewDescription.text = itemView.context.getString(R.string.content_format_episode).replace("%@", (item.episode ?: 0).toString()) + if (announcer.isEmpty()) "" else ". $announcer"
                    binding.textviewDescription.visibility = View.VISIBLE
                    binding.textviewDescription.setTextColor(itemView.context.resources.getColor(R.color.main_text))
                }
                // Finished items show a fixed label; unfinished ones show the resume format with
                // %@ replaced by the stored position, formatted through hoursMinutesAndSeconds.
                if (progress != null) {
                    if (progress.finished)
                        binding.textviewProgress.text = itemView.context.getString(R.string.content_label_finished)
                    else
                        binding.textviewProgress.text = itemView.context.getString(R.string.content_format_resume).replace("%@", String.hoursMinutesAndSeconds(progress.progress.toFloat()))
                } else {
                    // Cleared explicitly so a recycled row does not keep another item's progress
                    // text.
                    binding.textviewProgress.text = ""
                }
            }
        }

        inner class LogoViewHolder(val binding: ItemHomeLogoBinding): DataViewHolder(binding.root) {
            override fun bind(item: Content) {
                // The logo image depends only on source, not on the item passed in.
                binding.imageview.setImageResource(if (source == ContentSource.OHTUJUTT) R.drawable.ic_vikerraadio else R.drawable.ic_skazki)
            }
        }

        /**
         * Returns the full display width in pixels through the deprecated defaultDisplay path,
         * which is why the warning is suppressed.
         */
        @Suppress("DEPRECATION")
        private fun getScreenWidth(context: Context): Int {
            val displayMetrics = DisplayMetrics()
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.widthPixels
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        val binding = ItemHomeSectionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return DataViewHolder(binding)
    }

    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
        holder.bind(sections[position])
    }

    override fun onViewAttachedToWindow(holder: DataViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Scroll offsets are keyed by the row's section, which keeps its key when the progress
        // section shifts the rows. They are saved on detach and restored on attach, so a recycled
        // row reopens where the user left it.
        val pos = scrollPositions[sections.getOrNull(holder.absoluteAdapterPosition)]
        if (pos != null) {
            holder.binding.recyclerviewData.scrollToPosition(pos)
        }
    }

    override fun onViewDetachedFromWindow(holder: DataViewHolder) {
        super.onViewDetachedFromWindow(holder)
        val layoutManager = holder.binding.recyclerviewData.layoutManager as LinearLayoutManager
        // Saves the first visible card index under this row's section; a holder with no adapter
        // position uses the shared null key. The cast holds because bind always installs a
        // LinearLayoutManager.
        scrollPositions[sections.getOrNull(holder.absoluteAdapterPosition)] = layoutManager.findFirstVisibleItemPosition()
    }

    override fun getItemCount(): Int {
        // The count includes the logo section and any progress section, as well as the sections
        // the caller supplied.
        return sections.size
    }
}
