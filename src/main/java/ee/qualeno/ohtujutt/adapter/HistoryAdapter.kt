/*
 * Renders Content items as history rows, each with a poster, a title, an optional episode line and
 * a progress label read from the app-wide history manager. The replaceable `data` list feeds every
 * bind. `notifyItemChanged(content)` finds a row by id and rebinds it.
 * `notifyItemRemoved(content)` drops the item from a fresh copy of the list before telling
 * RecyclerView. Taps on a row, its play/pause button and its remove button go to the one listener
 * set through `setOnClickListener`; with none set, taps do nothing.
 */
package ee.qualeno.ohtujutt.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import ee.qualeno.ohtujutt.Application
import ee.qualeno.ohtujutt.R
import ee.qualeno.ohtujutt.databinding.ItemHistoryBinding
import ee.qualeno.ohtujutt.extension.hoursMinutesAndSeconds
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.Progress

class HistoryAdapter(var data: List<Content>) : RecyclerView.Adapter<HistoryAdapter.DataViewHolder>() {

    /**
     * `onTogglePlayPause` receives progress looked up at tap time, which may be null when the
     * history manager has none for the item.
     */
    interface OnClickListener {
        fun onToggleRemove(content: Content)
        fun onTogglePlayPause(content: Content, progress: Progress?)
    }

    private var _onClickListener: OnClickListener? = null

    fun setOnClickListener(onClickListener: OnClickListener?) {
        _onClickListener = onClickListener
    }

    /**
     * Matches by id rather than equality, so a newer copy of the same item still finds its row. A
     * miss (-1) is ignored. The content passed as payload still leads to a full `bind`, because
     * this adapter does not override the payload variant of onBindViewHolder.
     */
    fun notifyItemChanged(content: Content) {
        val position = data.indexOfFirst { it.id == content.id }
        if (position >= 0) {
            notifyItemChanged(position, content)
        }
    }

    /**
     * Matches by equality, not by id. The list is copied so the caller's list is left unchanged.
     * `data` must shrink before `notifyItemRemoved` runs, so `getItemCount` already reports the
     * new size: removing index 1 of 3 items leaves 2 items and animates position 1 away.
     */
    fun notifyItemRemoved(content: Content) {
        val position = data.indexOf(content)
        if (position != -1) {
            val mutableList = data.toMutableList()
            mutableList.removeAt(position)
            data = mutableList
            notifyItemRemoved(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        val binding = ItemHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return DataViewHolder(binding)
    }

    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
        holder.bind(data[position])
    }

    override fun getItemCount() = data.size

    inner class DataViewHolder(val binding: ItemHistoryBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: Content) {
            // Read once for the label; the click handlers read it again so callbacks get the
            // current progress rather than the progress at bind time.
            val progress = Application.shared.historyManager.getProgress(item)

            val poster = item.smallSquareImage
            // A null image cancels a pending load and clears the image a recycled row still shows.
            Picasso.get().load(poster).into(binding.imageview)

            val episode = item.episode ?: 0
            // A null episode counts as 0 and means no episode line. Both branches set the title
            // colour and the description text and visibility, so a recycled row never keeps the
            // previous item's styling.
            if (episode == 0) {
                binding.textviewTitle.text = item.heading
                binding.textviewTitle.setTextColor(itemView.context.resources.getColor(R.color.main_text))
                binding.textviewDescription.text = ""
                binding.textviewDescription.visibility = View.GONE
            } else {
                val subHeading = item.subHeading ?: ""
                binding.textviewTitle.text = item.heading
                binding.textviewTitle.setTextColor(itemView.context.resources.getColor(R.color.main_alpha75_text))
                // The format's "%@" is replaced by the episode number, and a non-empty sub-heading
                // is appended after ". ". For example, episode 3 with sub-heading "Intro" ends in
                // "3. Intro", while an empty sub-heading leaves just the formatted number.
                binding.textviewDescription.text = itemView.context.getString(R.string.downloads_format_episode)
                    .replace("%@", episode.toString()) +
                        if (subHeading.isEmpty()) "" else ". $subHeading"
                binding.textviewDescription.visibility = View.VISIBLE
                binding.textviewDescription.setTextColor(itemView.context.resources.getColor(R.color.main_text))
            }

            if (progress != null) {
                if (progress.finished) {
                    binding.textviewProgress.setText(itemView.context.getString(R.string.content_label_finished))
                } else {
                    // `progress.progress` is converted to Float and formatted by
                    // `hoursMinutesAndSeconds` into the resume format's "%@".
                    binding.textviewProgress.text = itemView.context
                        .getString(R.string.content_format_resume)
                        .replace("%@", String.hoursMinutesAndSeconds(progress.progress.toFloat()), false)
                }
            } else {
                // Clearing the label stops a recycled row from showing another item's progress.
                binding.textviewProgress.text = ""
            }

            // Listeners are replaced on every bind so they capture this row's current item.
            binding.root.setOnClickListener {
                _onClickListener?.onTogglePlayPause(item, Application.shared.historyManager.getProgress(item))
            }

            binding.buttonRemove.setOnClickListener {
                _onClickListener?.onToggleRemove(item)
            }

            binding.buttonPlayPause.setOnClickListener {
                _onClickListener?.onTogglePlayPause(item, Application.shared.historyManager.getProgress(item))
            }
        }
    }

}
