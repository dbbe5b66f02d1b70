/*
 * Builds a two-row search home screen. Row 0 is a spacer, and row 1 is a titled horizontal list of
 * category tags for the adapter's ContentSource. A tap on a tag flows from a nested TagsAdapter
 * through this adapter's listener as `onClick(tag)` with the tag's title; this code never calls
 * `onClick(Content)`. Row types follow position parity, and only `POSITION_CATEGORIES` receives
 * any binding.
 */
package ee.qualeno.ohtujutt.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ee.qualeno.ohtujutt.R
import ee.qualeno.ohtujutt.databinding.ItemSearchItemBinding
import ee.qualeno.ohtujutt.databinding.ItemSearchSpaceBinding
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.ContentSource

class SearchHomeAdapter(val source: ContentSource) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only `title` is read in this adapter.
     */
    class Category(val title: String, val id: Long, val episodes: Boolean)

    interface OnClickListener {
        fun onClick(item: Content)
        fun onClick(tag: String)
    }

    companion object {

        /**
         * Used when the source is OHTUJUTT; the titles become the tag labels, in this order.
         */
        val OHTUJUTT_CATEGORIES = listOf(
            Category("Õhtujutud", 0x13E5, true),
            Category("Järjejutud", 0x13E8, false),
            Category("Hea on teada", 0x13EB, true),
            Category("Kuuldemängud", 0x13EE, false)
        )

        /**
         * Used for every source other than OHTUJUTT.
         */
        val SKAZKI_CATEGORIES = listOf(
            Category("Сказки", 0x13F7, true),
            Category("Циклы", 0x13FA, false)
        )

        private const val TYPE_ITEM = 0
        private const val TYPE_SPACE = 1

        private const val POSITION_CATEGORIES = 1

    }

    private var _onClickListener: OnClickListener? = null

    fun setOnClickListener(onClickListener: OnClickListener?) {
        _onClickListener = onClickListener
    }

    /**
     * Even positions are spacers and odd positions are items, so with two rows, 0 is a spacer and
     * 1 is the category row.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position % 2) {
            0 -> TYPE_SPACE
            else -> TYPE_ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_ITEM -> ItemViewHolder(
                ItemSearchItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
            else -> SpaceViewHolder(
                ItemSearchSpaceBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val context = holder.itemView.context

        // Other positions (the spacer at 0) need no binding.
        when (position) {
            POSITION_CATEGORIES -> {
                // The cast holds because position 1 is odd, which yields TYPE_ITEM and so an
                // ItemViewHolder.
                holder as ItemViewHolder

                // A new TagsAdapter is built on every bind of this row, with the titles for the
                // current source.
                val adapter = TagsAdapter(
                    when (source) {
                        ContentSource.OHTUJUTT -> OHTUJUTT_CATEGORIES.map { it.title }
                        else -> SKAZKI_CATEGORIES.map { it.title }
                    }
                )

                adapter.setOnClickListener(object : TagsAdapter.OnClickListener {
                    // The tag's position is dropped; only its title is forwarded.
                    override fun onClick(tag: String, position: Int) {
                        _onClickListener?.onClick(tag)
                    }
                })

                // `bind` installs a horizontal layout manager before the tags adapter is attached.
                holder.bind(context.getString(R.string.search_label_categories))
                holder.binding.recyclerviewData.adapter = adapter
            }
        }
    }

    /**
     * The row count is fixed and must stay in step with `getItemViewType` and
     * `POSITION_CATEGORIES`.
     */
    override fun getItemCount() = 2

    inner class SpaceViewHolder(val binding: ItemSearchSpaceBinding) : RecyclerView.ViewHolder(binding.root)

    inner class ItemViewHolder(val binding: ItemSearchItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(title: String) {
            binding.textviewTitle.text = title
            binding.recyclerviewData.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
        }
    }

}
