/*
 * Models one content item with optional text, media, photos and series links, and derives display
 * values from them. Several properties read the mutable rootContent, which may be assigned after
 * construction, so grouping, ordering, info and main image depend on it being filled.
 */
package ee.qualeno.ohtujutt.model

import ee.qualeno.ohtujutt.util.ContentPaginator

import java.io.Serializable

data class Content(
    val id: Long,
    val heading: String,
    val subHeading: String? = null,
    val medias: List<Media>? = null,
    val parentContentId: Long? = null,
    val parentContentHeading: String? = null,
    val rootContentId: Long? = null,
    val photos: List<Photo>?,
    val verticalPhotos: List<Photo>? = null,
    val lead: String? = null,
    val body: String? = null,
    val scheduleStart: Long? = null,
    val season: Int? = null,
    val type: String? = null,
    val episode: Int? = null,
    var rootContent: RootContent? = null,
    val pageType: String? = null,
    val category: List<Category>? = null,
    val vodSiteContent: String? = null,
    var contentSource: ContentSource?
) : Serializable {
    val hasMedia: Boolean get() = medias?.firstOrNull() != null
    val hasParentContent: Boolean get() = parentContentId != null && parentContentId != 0L
    fun isSeries() = type == TYPE_SERIES
    /**
     * Uses the root content's text when rootContentId is nonzero, else this item's own text; elvis
     * binds tighter than !=, so a missing root or missing text yields false.
     */
    val hasInfo: Boolean
        get() =
            (if (rootContentId != null && rootContentId != 0L) rootContent?.leadAndBody
            else leadAndBody) ?: "" != ""

    val isDescending get() = rootContent?.isDescending ?: false
    /**
     * Maps rootContent.seriesType 2 to SEASONAL and 5 to LIST; any other value, or no root
     * content, gives CHRONOLOGICAL.
     */
    val group get() =
        when {
            rootContent?.seriesType == 2 -> ContentPaginator.Group.SEASONAL
            rootContent?.seriesType == 5 -> ContentPaginator.Group.LIST
            else -> ContentPaginator.Group.CHRONOLOGICAL
        }

    /**
     * Adds a newline only when both parts are non-empty: lead "A" with body "B" gives "A\nB",
     * while both empty gives null.
     */
    val leadAndBody: String? get() {
        val pLead: String = lead ?: ""
        val pBody: String = body ?: ""
        return when {
            pLead.isEmpty() && pBody.isEmpty() -> null
            pLead.isEmpty() -> pBody
            pBody.isEmpty() -> pLead
            else -> "$pLead\n$pBody"
        }
    }

    val leading get() =
        (lead ?: "")
            .replace("<p>", "")
            .replace("</p>", "")
            .replace("<br />", "\n")

    /**
     * verticalPhotos is used only when photos is null, not when it is an empty list.
     */
    val largeSquareImage get() = (photos ?: verticalPhotos)?.
        firstOrNull()?.getPhoto(listOf("2", "17", "34", "2"))

    val smallSquareImage get() = (photos ?: verticalPhotos)?.
        firstOrNull()?.getPhoto(listOf("17", "34", "6", "8"))

    val notificationSquareImage get() = photos?.
        firstOrNull()?.getPhoto(listOf("68", "67", "44"))

    val smallPortraitImage get() = (photos ?: verticalPhotos)?.
    firstOrNull()?.getPhoto(listOf("80", "60"))

    val mainImage get() = rootContent?.smallSquareImage ?: smallSquareImage

    companion object { const val TYPE_SERIES = "series" }
}
