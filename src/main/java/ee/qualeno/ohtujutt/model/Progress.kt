package ee.qualeno.ohtujutt.model

import java.io.Serializable

/**
 * progress is in whole seconds.
 */
data class Progress(
    val contentId: Long,
    val rootContentId: Long,
    val progress: Int,
    val percent: Int,
    val finished: Boolean,
    val updated: Long
) : Serializable
