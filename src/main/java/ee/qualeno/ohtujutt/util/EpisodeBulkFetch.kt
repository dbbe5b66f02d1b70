/*
 * Fetches the episode list for each given content and hands them back in the original order. Each
 * Item holds its content, its episodes (null until known) and any request in flight. perform sends
 * one page-by-parent request for each item that has no episodes and no pending call. A shared
 * counter calls the completion handler once the last of those requests answers, or at once if none
 * was sent. all joins the episodes in contents order, and cancel drops pending requests.
 */
package ee.qualeno.ohtujutt.util

import ee.qualeno.ohtujutt.Application
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.ContentSource
import ee.qualeno.ohtujutt.model.PageParentSet
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EpisodeBulkFetch(val contents: List<Content>) {

  private data class Item(
    val content: Content,
    var episodes: List<Content>? = null,
    var call: Call<PageParentSet>? = null,
  ) {
    init {
      // Content with its own media is treated as its single episode
      if (content.hasMedia) {
        episodes = listOf(content)
      }
    }
  }

  private var data: MutableMap<Long, Item> = mutableMapOf()

  init {
    // Duplicate ids share one Item, so all lists its episodes once per occurrence.
    contents.forEach { data[it.id] = Item(it) }
  }

  fun isReady(): Boolean {
    // This is true only when every item has episodes, so a failed request or an empty body makes
    // the handler get false.
    return !data.any { it.value.episodes == null }
  }

  val all: List<Content> get() {
    return contents.mapNotNull { data[it.id]?.episodes }.flatten()
  }

  fun first(identifier: Long): Content? {
    return data[identifier]?.episodes?.firstOrNull()
  }

  fun interface OnCompletionHandler {
    fun onComplete(ready: Boolean)
  }

  fun perform(completionHandler: OnCompletionHandler) {
    var counter = 0
    data.entries.forEach { entry ->
      if (entry.value.episodes == null && entry.value.call == null) {
        val item = entry.value
        // The chosen source is also written onto each loaded episode below, so children keep their
        // parent's source.
        val source = item.content.contentSource ?: ContentSource.OHTUJUTT
        counter++
        item.call =
          Application.shared.networkManager.loadPageByParentIdentifier(
            item.content.id,
            source,
          )
        item.call!!.enqueue(
          object : Callback<PageParentSet> {
            override fun onResponse(
              call: Call<PageParentSet>,
              response: Response<PageParentSet>,
            ) {
              response.body()?.data?.items?.let {
                it.forEach { content ->
                  content.rootContent = item.content.rootContent
                  content.contentSource = source
                }
                // Episodes come from ContentPaginator's all, built with the parent's group and
                // isDescending.
                item.episodes =
                  ContentPaginator(
                    Application.shared,
                    it,
                    group = item.content.group,
                    descending = item.content.isDescending,
                  )
                    .all
              }
              // Clearing the call lets a later perform retry items whose episodes are still null.
              item.call = null
              counter--
              if (counter == 0) {
                completionHandler.onComplete(isReady())
              }
            }

            override fun onFailure(
              call: Call<PageParentSet>,
              t: Throwable,
            ) {
              item.call = null
              counter--
              if (counter == 0) {
                completionHandler.onComplete(isReady())
              }
            }
          },
        )
      }
    }
    // When nothing needed loading, the handler runs synchronously, before perform returns.
    if (counter == 0) {
      completionHandler.onComplete(isReady())
    }
  }

  /**
   * Clearing each call here lets a later perform send those requests again.
   */
  fun cancel() {
    data.entries.forEach { entry ->
      entry.value.call?.cancel()
      entry.value.call = null
    }
  }
}
