/*
 * Shows a privacy prompt that cannot be cancelled. Its neutral button stores consent in
 * preferences and turns on analytics tracking. Once the dialog is shown, its positive button is
 * rewired to open the privacy link instead of dismissing the dialog. The window is made not
 * touch-modal, so touches outside reach the screen below, yet neither outside touches nor back
 * close the prompt.
 */
package ee.qualeno.ohtujutt.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ee.qualeno.ohtujutt.Application
import ee.qualeno.ohtujutt.R

class PrivacyDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "PrivacyDialogFragment"

        fun newInstance(): PrivacyDialogFragment {
            return PrivacyDialogFragment()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The key listener returns true for the back key's ACTION_UP, which consumes that event so
        // it cannot close the prompt.
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.privacy_title)
            .setMessage(R.string.privacy_message)
            .setCancelable(false)
            .setNeutralButton(R.string.privacy_ok) { _: DialogInterface, _: Int ->
                Application.shared.preferences.setPrivacyDialogCompleted(true)
                // After this lambda the builder's default handling dismisses the dialog, so
                // accepting is the only button that closes the prompt.
                Application.shared.analyticsManager.setTrackingEnabled(true)
            }
            .setPositiveButton(R.string.privacy_neutral) { _: DialogInterface, _: Int -> }
            .setOnKeyListener { _: DialogInterface, keyCode: Int, event: KeyEvent ->
                keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP
            }
            .create()
        // Buttons exist only once the dialog is shown, so the positive listener is replaced here;
        // the replacement skips the default dismiss, which keeps the prompt open while the link
        // opens.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                try {
                    val httpIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(dialog.context.resources.getString(R.string.privacy_link))
                    )
                    // NEW_TASK lets the viewer start in its own task from the dialog's context.
                    httpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    dialog.context.startActivity(httpIntent)
                } catch (e: Exception) {
                    // Any failure, such as no app handling the URL, ends in a short toast instead
                    // of a crash, and the prompt stays up.
                    Toast.makeText(
                        dialog.context,
                        dialog.context.resources.getString(R.string.error_opening_privacy_link), Toast.LENGTH_SHORT
                    ).show()
                }
            }
            // FLAG_NOT_TOUCH_MODAL passes touches outside the dialog window to the windows behind
            // it.
            dialog.window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            )
        }
        // Touches outside never close the prompt. The fragment's own flag is what it applies to
        // the dialog, so back (also as a back-invoked callback) does not cancel it either.
        dialog.setCanceledOnTouchOutside(false)
        isCancelable = false
        return dialog
    }
}
