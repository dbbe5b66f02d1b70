/*
 * Serializable record of one content item's playback totals, auth and offline flags, and source.
 */
package ee.qualeno.ohtujutt.model

import java.io.Serializable

data class AnalyticsItem(val contentId: Long, var seconds: Long, var playCount: Long, val auth: Boolean, val offline: Boolean, val source: ContentSource) : Serializable
