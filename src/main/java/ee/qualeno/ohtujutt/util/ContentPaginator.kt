package ee.qualeno.ohtujutt.util

import android.content.Context
import ee.qualeno.ohtujutt.R
import ee.qualeno.ohtujutt.extension.monthAndYear
import ee.qualeno.ohtujutt.model.Content

/**
 * Splits episodes into tabs: by season, by month of broadcast, or one untabbed list. Episodes are
 * ordered by season and episode (SEASONAL) or by schedule time, oldest first unless descending.
 */
class ContentPaginator(context: Context, episodes: List<Content> = listOf(), group: Group = Group.LIST, descending: Boolean = false) {

    enum class Group { SEASONAL, CHRONOLOGICAL, LIST }

    private val pages: Map<String, List<Content>>

    init {
        val sorted = if (group == Group.SEASONAL) {
            episodes.sortedWith(compareBy({ it.season ?: 0 }, { it.episode ?: 0 }))
        } else {
            episodes.sortedBy { it.scheduleStart ?: 0L }
        }
        // groupBy keeps the order of first appearance, so keys follow the episode order too.
        val ordered = if (descending) sorted.reversed() else sorted
        pages = when (group) {
            Group.SEASONAL -> ordered.groupBy {
                context.getString(R.string.content_format_season).replace("%@", (it.season ?: 0).toString())
            }
            Group.CHRONOLOGICAL -> ordered.groupBy { String.monthAndYear(it.scheduleStart ?: 0L) }
            Group.LIST -> mapOf("" to ordered)
        }
    }

    /**
     * Never empty: without episodes there is one key with no data.
     */
    val keys: List<String> = pages.keys.toList().ifEmpty { listOf("") }

    val all: List<Content> = pages.values.flatten()

    val isList: Boolean = group == Group.LIST

    fun data(key: String): List<Content> = pages[key] ?: listOf()
}
