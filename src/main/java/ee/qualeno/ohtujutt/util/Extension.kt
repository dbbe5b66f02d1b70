/*
 * Adds two helpers: one navigates only when the current destination knows the action, and one
 * builds an android.resource URI from a resource id.
 */
package ee.qualeno.ohtujutt.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.annotation.IdRes
import androidx.navigation.NavController

fun NavController.safeNavigate(
  @IdRes action: Int,
  bundle: Bundle? = null,
) {
  // NavController.navigate throws for an action that is not reachable from the current
  // destination, so this skips the call instead.
  if (currentDestination?.getAction(action) != null) {
    navigate(action, bundle)
  }
}

fun Context.resourceUri(resourceId: Int): Uri {
  val res = resources
  return Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
    .authority(res.getResourcePackageName(resourceId))
    .appendPath(res.getResourceTypeName(resourceId))
    .appendPath(res.getResourceEntryName(resourceId))
    .build()
}
