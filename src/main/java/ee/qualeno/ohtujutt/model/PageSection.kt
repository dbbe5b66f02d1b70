/*
 * One home section: its header, link and contents, where an empty string marks a missing header or
 * link.
 */
package ee.qualeno.ohtujutt.model

import java.io.Serializable

data class PageSection(
    val header: String,
    val headerUrl: String,
    val data: List<Content>,
    val highTimeline: Boolean = false
) : Serializable {
    val isWithoutHeader: Boolean get() = header.isEmpty()
    val isWithoutUrl: Boolean get() = headerUrl.isEmpty()
}
