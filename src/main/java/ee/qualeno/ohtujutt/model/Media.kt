/*
 * Wraps one optional media source that a content item lists.
 */
package ee.qualeno.ohtujutt.model

import java.io.Serializable

data class Media(
    val src: MediaSource?
) : Serializable
