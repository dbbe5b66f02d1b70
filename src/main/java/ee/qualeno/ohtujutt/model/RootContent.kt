package ee.qualeno.ohtujutt.model

import java.io.Serializable

/**
 * The show a Content belongs to. seriesType 2 is seasonal, 5 a list, anything else chronological.
 * The text and image properties are computed as Content computes its own.
 */
data class RootContent(
    val heading: String = "",
    val photos: List<Photo>? = null,
    val seriesType: Int = 0,
    val lead: String? = null,
    val body: String? = null,
    val isDescending: Boolean = false
) : Serializable {
    val leadAndBody: String?
        get() {
            val pLead: String = lead ?: ""
            val pBody: String = body ?: ""
            return when {
                pLead.isEmpty() && pBody.isEmpty() -> null
                pLead.isEmpty() -> pBody
                pBody.isEmpty() -> pLead
                else -> "$pLead\n$pBody"
            }
        }

    val leading: String
        get() = (lead ?: "")
            .replace("<p>", "")
            .replace("</p>", "")
            .replace("<br />", "\n")

    val smallSquareImage: String? get() = photos?.firstOrNull()?.getPhoto(listOf("17", "34", "6", "8"))

    val notificationSquareImage: String? get() = photos?.firstOrNull()?.getPhoto(listOf("68", "67", "44"))
}
