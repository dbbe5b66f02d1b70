/*
 * Serializable pair of optional media URLs: a plain file and DASH.
 */
package ee.qualeno.ohtujutt.model

import java.io.Serializable

data class MediaSource(val fileUrl: String? = null, val dashUrl: String? = null) : Serializable
