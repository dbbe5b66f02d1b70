/*
 * Asks whether to resume a content item from saved progress or start from the beginning. Either
 * answer starts playback through the shared audio manager and navigates up. Callers build the
 * arguments with createArguments, which puts the content, progress, playlist and a cancellable
 * flag into a Bundle. onCreateDialog reads them back by the same keys, so both sides must agree. A
 * cancel button is added only when the flag is true.
 */
package ee.qualeno.ohtujutt.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ee.qualeno.ohtujutt.Application
import ee.qualeno.ohtujutt.R
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.Progress

class ProgressConfirmFragment : DialogFragment() {

    companion object {

        private const val ARGUMENT_CONTENT = "content"
        private const val ARGUMENT_PROGRESS = "progress"
        private const val ARGUMENT_PLAYLIST = "playlist"
        private const val ARGUMENT_CANCELLABLE = "cancellable"

        /**
         * With cancellable left at its default of true, the dialog gets a third button that only
         * navigates up.
         */
        fun createArguments(
            content: Content,
            progress: Progress,
            playlist: ArrayList<Content>,
            cancellable: Boolean = true
        ): Bundle {
            val arguments = Bundle()
            arguments.putSerializable(ARGUMENT_CONTENT, content)
            arguments.putSerializable(ARGUMENT_PROGRESS, progress)
            arguments.putSerializable(ARGUMENT_PLAYLIST, playlist)
            arguments.putBoolean(ARGUMENT_CANCELLABLE, cancellable)
            return arguments
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val content = requireArguments().getSerializable(ARGUMENT_CONTENT) as Content
        val progress = requireArguments().getSerializable(ARGUMENT_PROGRESS) as Progress
        // createArguments takes an ArrayList, which keeps this cast valid for bundles it built.
        val playlist = requireArguments().getSerializable(ARGUMENT_PLAYLIST) as ArrayList<Content>
        // Returns false if the key is absent, which drops the cancel button.
        val cancellable = requireArguments().getBoolean(ARGUMENT_CANCELLABLE)
        // Resuming passes progress.progress multiplied by 1000L as the start position to play; for
        // example, 95 becomes 95000.
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.content_confirmResume_title))
            .setMessage(getString(R.string.content_confirmResume_message))
            .setPositiveButton(getString(R.string.content_confirmResume_action_progress)) { dialog, which ->
                Application.shared.audioManager.play(content, playlist, progress.progress * 1000L)
                // Navigates up after playback starts, leaving this dialog's destination.
                findNavController().navigateUp()
            }
            .setNegativeButton(getString(R.string.content_confirmResume_action_start)) { dialog, which ->
                Application.shared.audioManager.play(content, playlist)
                findNavController().navigateUp()
            }
        // Without this button only resume and restart remain, and both start playback.
        if (cancellable) {
            dialog.setNeutralButton(getString(R.string.content_confirmResume_action_cancel)) { dialog, which ->
                findNavController().navigateUp()
            }
        }
        return dialog.create()
    }
}
