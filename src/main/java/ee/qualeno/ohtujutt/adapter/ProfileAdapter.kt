/*
 * Shows a fixed menu of three localized action titles and reports each tap by row position to the
 * one listener set through `setOnClickListener`. The `POSITION_` constants follow the order of
 * `data`, so a listener compares the reported position with them to decide the action.
 */
package ee.qualeno.ohtujutt.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ee.qualeno.ohtujutt.R
import ee.qualeno.ohtujutt.databinding.ItemProfileBinding

class ProfileAdapter(context: Context) : RecyclerView.Adapter<ProfileAdapter.DataViewHolder>() {

    interface OnClickListener {
        fun onClick(position: Int)
    }

    private var _onClickListener: OnClickListener? = null

    fun setOnClickListener(onClickListener: OnClickListener?) {
        _onClickListener = onClickListener
    }

    /**
     * Order is significant: index 2 holds the resume title that `POSITION_HISTORY` refers to.
     */
    private val data = listOf(
        context.getString(R.string.profile_action_downloads),
        context.getString(R.string.profile_action_favorites),
        context.getString(R.string.profile_action_resume)
    )

    companion object {
        const val POSITION_DOWNLOADS = 0
        const val POSITION_FAVORITES = 1
        const val POSITION_HISTORY = 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        val binding = ItemProfileBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return DataViewHolder(binding)
    }

    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
        holder.bind(data[position])
        // The lambda captures the position given at bind time and reports it unchanged.
        holder.itemView.setOnClickListener {
            _onClickListener?.onClick(position)
        }
    }

    override fun getItemCount() = data.size

    inner class DataViewHolder(val binding: ItemProfileBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(title: String) {
            binding.textviewTitle.text = title
        }
    }

}
