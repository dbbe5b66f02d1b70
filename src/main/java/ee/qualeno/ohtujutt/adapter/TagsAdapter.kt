/*
 * Shows a list of tag strings as a horizontal or vertical row of buttons, tinting the selected one
 * dark and all others light, and passes taps to one optional listener. The selection lives in the
 * adapter, so the caller sets it from outside, usually from the listener.
 */
package ee.qualeno.ohtujutt.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ee.qualeno.ohtujutt.R
import ee.qualeno.ohtujutt.databinding.ItemTagBinding

/**
 * Each tag is drawn as a button; at most one position is highlighted, set through
 * selectedIndex.
 */
class TagsAdapter(val data: List<String>) : RecyclerView.Adapter<TagsAdapter.DataViewHolder>() {

    interface OnClickListener {
        fun onClick(title: String, position: Int)
    }

    /**
     * -1 means no tag is selected, because no adapter position ever equals it.
     */
    private var _selectedIndex: Int = -1

    private var _onClickListener: OnClickListener? = null

    /**
     * Setting this rebinds every row through notifyDataSetChanged, so the old and the new
     * highlighted rows both get their tint updated; any value outside 0 until data.size leaves
     * nothing highlighted.
     */
    var selectedIndex: Int get() = _selectedIndex; set(selectedIndex) {
        _selectedIndex = selectedIndex
        notifyDataSetChanged()
    }

    fun setOnClickListener(listener: OnClickListener?) {
        _onClickListener = listener
    }

    inner class DataViewHolder(val binding: ItemTagBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(title: String, position: Int, selected: Boolean) {
            binding.buttonAction.setOnClickListener {
                // The listener field is read at tap time, so a listener set after binding still
                // gets clicks; the title is looked up again from data by the position captured at
                // bind time.
                _onClickListener?.onClick(data[position], position)
            }

            // The tint is set on every bind in both cases, because a recycled holder would
            // otherwise keep the tint of the row it showed before.
            binding.buttonAction.backgroundTintList = ColorStateList.valueOf(
                itemView.context.resources.getColor(
                    if (selected) R.color.dark_background else R.color.light_background
                )
            )

            binding.buttonAction.text = title
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemTagBinding.inflate(inflater, parent, false)
        return DataViewHolder(binding)
    }

    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
        holder.bind(data[position], position, _selectedIndex == position)
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
