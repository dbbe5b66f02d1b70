/*
 * Lists one PageSection behind a header row that shows the section's header and a back button. The
 * header's back button and every item row report through one listener. The listener is read only
 * when a tap happens, so one set after binding still gets the taps, and a null listener ignores
 * them.
 */
package ee.qualeno.ohtujutt.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import ee.qualeno.ohtujutt.databinding.ItemCategoryHeaderBinding
import ee.qualeno.ohtujutt.databinding.ItemCategoryItemBinding
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.PageSection

/**
 * Position 0 is the header with the section's title, and section.data is shifted down by one.
 */
class CategoryAdapter(val section: PageSection) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These are the values getItemViewType returns, and onCreateViewHolder tests them to choose
     * which layout to inflate.
     */
    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
    }

    interface OnClickListener {
        fun onBack()
        fun onClick(item: Content)
    }

    private var _onClickListener: OnClickListener? = null

    fun setOnClickListener(onClickListener: OnClickListener?) {
        _onClickListener = onClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            HeaderViewHolder(ItemCategoryHeaderBinding.inflate(inflater, parent, false))
        } else {
            ItemViewHolder(ItemCategoryItemBinding.inflate(inflater, parent, false))
        }
    }

    /**
     * The holder's type picks the bind. An item at adapter position 3 binds section.data[2].
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bind()
            is ItemViewHolder -> holder.bind(section.data[position - 1])
        }
    }

    /**
     * The extra row is the header, so an empty section still has a count of 1 and shows only the
     * header.
     */
    override fun getItemCount() = section.data.size + 1

    override fun getItemViewType(position: Int) = if (position == 0) TYPE_HEADER else TYPE_ITEM

    /**
     * It is an inner class so that bind can read the adapter's section and listener.
     */
    inner class HeaderViewHolder(val binding: ItemCategoryHeaderBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind() {
            binding.textviewTitle.text = section.header
            binding.buttonBack.setOnClickListener {
                _onClickListener?.onBack()
            }
        }
    }

    /**
     * The click handler captures the item it was bound with, so a recycled row reports the content
     * it shows now.
     */
    inner class ItemViewHolder(val binding: ItemCategoryItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: Content) {
            binding.textviewTitle.text = item.heading
            // A null image cancels a pending load and clears the image a recycled row still shows.
            Picasso.get().load(item.smallSquareImage).into(binding.imageview)
            binding.root.setOnClickListener {
                _onClickListener?.onClick(item)
            }
        }
    }
}
