/*
 * Keeps the privacy dialog in step with the stored completion flag: it is shown while the flag is
 * unset and dismissed once it is set.
 */
package ee.qualeno.ohtujutt.extension

import androidx.fragment.app.FragmentManager
import ee.qualeno.ohtujutt.Application
import ee.qualeno.ohtujutt.fragment.PrivacyDialogFragment

fun FragmentManager.handlePrivacyDialogVisibility() {
    if (!Application.shared.preferences.privacyDialogCompleted) {
        // show dialog
        if (findFragmentByTag(PrivacyDialogFragment::class.java.simpleName) == null) {
            PrivacyDialogFragment.newInstance().show(this, PrivacyDialogFragment::class.java.simpleName)
        }

    } else {
        // find dialog if needed - then dismiss
        (findFragmentByTag(PrivacyDialogFragment::class.java.simpleName) as? PrivacyDialogFragment)
            ?.dismissAllowingStateLoss()
    }
}
