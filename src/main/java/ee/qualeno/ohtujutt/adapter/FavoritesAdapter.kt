/*
 * Lists favourite Content rows, each with an image and a title. A tap on the row and taps on its
 * play and remove buttons go to three separate listener methods, and the listener is read only
 * when a tap happens. The owner removes a row through notifyItemRemoved, which drops it from items
 * and animates its removal.
 */
package ee.qualeno.ohtujutt.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import ee.qualeno.ohtujutt.databinding.ItemFavoriteBinding
import ee.qualeno.ohtujutt.model.Content

class FavoritesAdapter(var items: List<Content>) : RecyclerView.Adapter<FavoritesAdapter.DataViewHolder>() {

    interface OnClickListener {
        fun onItemClick(content: Content)
        fun onTogglePlayPause(content: Content)
        fun onToggleRemove(content: Content)
    }

    /**
     * While this is null, taps on rows are ignored.
     */
    private var _onClickListener: OnClickListener? = null

    fun setOnClickListener(onClickListener: OnClickListener?) {
        _onClickListener = onClickListener
    }

    /**
     * Matches by equality. The list is replaced before notifying, so getItemCount already reports
     * the smaller size.
     */
    fun notifyItemRemoved(content: Content) {
        // Matches by equality, so a copy whose fields differ finds no row and the list stays as it
        // is.
        val position = items.indexOf(content)
        if (position != -1) {
            // A new list replaces items, so the list the caller passed in is left unchanged.
            items = items.toMutableList().apply { removeAt(position) }
            notifyItemRemoved(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        return DataViewHolder(ItemFavoriteBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    inner class DataViewHolder(val binding: ItemFavoriteBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: Content) {
            // A null image cancels a pending load and clears the image a recycled row still shows.
            Picasso.get().load(item.smallSquareImage).into(binding.imageview)
            binding.textviewTitle.text = item.heading

            // Each click handler captures the item it was bound with, so a recycled row reports
            // the content it shows now.
            binding.root.setOnClickListener {
                _onClickListener?.onItemClick(item)
            }
            binding.buttonPlayPause.setOnClickListener {
                _onClickListener?.onTogglePlayPause(item)
            }
            binding.buttonRemove.setOnClickListener {
                _onClickListener?.onToggleRemove(item)
            }
        }
    }
}
