/*
 * Shows downloaded Content rows with image, title, an episode line, listening progress and a play
 * or pause icon. Bind reads progress from historyManager and the playing state from audioManager,
 * so a row changes only when it is bound again. The two notify helpers find a row by its Content
 * and rebind it or remove it. The row, its play button and its remove button report to one
 * listener, which is read at tap time.
 */
package ee.qualeno.ohtujutt.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import ee.qualeno.ohtujutt.Application
import ee.qualeno.ohtujutt.R
import ee.qualeno.ohtujutt.databinding.ItemDownloadBinding
import ee.qualeno.ohtujutt.extension.hoursMinutesAndSeconds
import ee.qualeno.ohtujutt.model.Content

/**
 * Rows hold downloaded items. Progress and the playing state are read at bind time.
 */
class DownloadsAdapter(var data: List<Content>) : RecyclerView.Adapter<DownloadsAdapter.DataViewHolder>() {

    interface OnClickListener {
        fun onTogglePlayPause(item: Content)
        fun onToggleRemove(item: Content)
    }

    /**
     * While this is null, taps on rows are ignored.
     */
    private var _onClickListener: OnClickListener? = null

    fun setOnClickListener(onClickListener: OnClickListener?) {
        _onClickListener = onClickListener
    }

    /**
     * Matches by id, so a newer copy of the same content still finds its row.
     */
    fun notifyItemChanged(content: Content) {
        val position = data.indexOfFirst { it.id == content.id }
        if (position >= 0) {
            // The content goes in as the payload. Since only the two-argument onBindViewHolder is
            // overridden, the row is bound again in full and shows the current progress and icon.
            notifyItemChanged(position, content)
        }
    }

    /**
     * Matches by equality. The list is replaced before notifying, so getItemCount already reports
     * the smaller size.
     */
    fun notifyItemRemoved(content: Content) {
        // A copy with the same id but other field values is not equal, so it finds no row and
        // nothing happens.
        val position = data.indexOf(content)
        if (position != -1) {
            // A new list replaces data, so the list the caller passed in is left unchanged.
            data = data.toMutableList().apply { removeAt(position) }
            notifyItemRemoved(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        return DataViewHolder(ItemDownloadBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
        holder.bind(data[position])
    }

    override fun getItemCount() = data.size

    inner class DataViewHolder(val binding: ItemDownloadBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: Content) {
            val context = itemView.context
            // This is null when there is no history for the item, and then the progress text is
            // left empty.
            val progress = Application.shared.historyManager.getProgress(item)

            // A null image cancels a pending load and clears the image a recycled row still shows.
            Picasso.get().load(item.smallSquareImage).into(binding.imageview)

            binding.textviewTitle.text = item.heading
            // Episodes get a second line "<episode>. <subheading>", like the history rows.
            val episode = item.episode ?: 0
            // A null episode counts as 0, so the row shows no second line.
            if (episode == 0) {
                // Both branches set the colour and visibility because a recycled row keeps the
                // values of its last item.
                binding.textviewTitle.setTextColor(context.resources.getColor(R.color.main_text))
                binding.textviewDescription.text = ""
                binding.textviewDescription.visibility = View.GONE
            } else {
                val subHeading = item.subHeading ?: ""
                binding.textviewTitle.setTextColor(context.resources.getColor(R.color.main_alpha75_text))
                // The format's %@ becomes the episode number. For episode 3 with the subheading
                // "Algus", ". Algus" follows it; with an empty subheading nothing is added.
                binding.textviewDescription.text = context.getString(R.string.downloads_format_episode)
                    .replace("%@", episode.toString()) + if (subHeading.isEmpty()) "" else ". $subHeading"
                binding.textviewDescription.visibility = View.VISIBLE
            }

            binding.textviewProgress.text = when {
                progress == null -> ""
                // A finished item shows the finished label. Otherwise the resume format shows
                // progress.progress as hours, minutes and seconds.
                progress.finished -> context.getString(R.string.content_label_finished)
                else -> context.getString(R.string.content_format_resume)
                    .replace("%@", String.hoursMinutesAndSeconds(progress.progress.toFloat()))
            }

            // If nothing is current, the ids differ and isCurrent is false. The pause icon needs
            // both this item to be current and the player to be playing.
            val isCurrent = Application.shared.audioManager.currentContent?.id == item.id
            binding.buttonPlayPause.setImageResource(
                if (isCurrent && Application.shared.audioManager.isPlaying) R.drawable.ic_pause else R.drawable.ic_play
            )

            // A tap on the row and a tap on its button toggle the same way.
            binding.root.setOnClickListener {
                _onClickListener?.onTogglePlayPause(item)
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
