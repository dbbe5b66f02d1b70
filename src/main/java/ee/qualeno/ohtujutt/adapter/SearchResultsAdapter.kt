/*
 * Lists search results below a single header row. Position 0 is always the header, bound with a
 * localized title. Any position n of 1 or more shows `data[n-1]`, so the count is `data.size + 1`,
 * and an empty list still shows the header. Both holder kinds extend DataViewHolder, which
 * declares a Content `bind` and a String `bind`. Each subclass leaves the overload it doesn't need
 * empty, so onBindViewHolder calls `bind` without casting.
 */
package ee.qualeno.ohtujutt.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import ee.qualeno.ohtujutt.R
import ee.qualeno.ohtujutt.databinding.ItemCategoryItemBinding
import ee.qualeno.ohtujutt.databinding.ItemSearchHeaderBinding
import ee.qualeno.ohtujutt.model.Content

class SearchResultsAdapter(val data: List<Content>) : RecyclerView.Adapter<SearchResultsAdapter.DataViewHolder>() {

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
    }

    interface OnClickListener {
        fun onClick(item: Content)
    }

    private var _onClickListener: OnClickListener? = null

    fun setOnClickListener(onClickListener: OnClickListener?) {
        _onClickListener = onClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        return when (viewType) {
            TYPE_HEADER -> {
                val binding = ItemSearchHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                HeaderViewHolder(binding)
            }
            else -> {
                val binding = ItemCategoryItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                ItemViewHolder(binding)
            }
        }
    }

    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
        when (position) {
            0 -> holder.bind(holder.itemView.context.getString(R.string.search_label_results))
            else -> {
                // The header takes position 0, so, for example, position 3 shows `data[2]`.
                val item = data[position - 1]
                holder.bind(item)
                // Only item rows get a tap listener; the header row has none.
                holder.itemView.setOnClickListener {
                    _onClickListener?.onClick(item)
                }
            }
        }
    }

    /**
     * For example, 5 results give 6 rows.
     */
    override fun getItemCount() = data.size + 1

    /**
     * This must agree with the position-0 branch in onBindViewHolder, or a header holder would be
     * bound with Content.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> TYPE_HEADER
            else -> TYPE_ITEM
        }
    }

    abstract class DataViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: Content)
        abstract fun bind(item: String)
    }

    inner class HeaderViewHolder(val binding: ItemSearchHeaderBinding) : DataViewHolder(binding.root) {
        /**
         * The header never shows Content.
         */
        override fun bind(item: Content) {
        }

        override fun bind(item: String) {
            binding.textviewTitle.text = item
        }
    }

    inner class ItemViewHolder(val binding: ItemCategoryItemBinding) : DataViewHolder(binding.root) {
        override fun bind(item: Content) {
            // The heading is shown as the title.
            binding.textviewTitle.text = item.heading
            // A null image cancels a pending load and clears the image a recycled row still shows.
            Picasso.get().load(item.smallSquareImage).into(binding.imageview)
        }

        /**
         * Item rows never receive a string.
         */
        override fun bind(item: String) {

        }
    }

}
