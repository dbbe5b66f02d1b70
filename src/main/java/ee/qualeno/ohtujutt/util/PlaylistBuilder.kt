/*
 * Builds a playlist around one content. Episodes and related items are set with chained setters.
 * build puts the episodes, or the content alone, in the middle. The related items just before and
 * after the content's place in the related list go on either side.
 */
package ee.qualeno.ohtujutt.util

import ee.qualeno.ohtujutt.model.Content

class PlaylistBuilder(val content: Content) {

  private var _episodes: ContentPaginator? = null
  fun episodes(episodes: ContentPaginator): PlaylistBuilder {
    _episodes = episodes
    return this
  }

  private var _related: List<Content>? = null
  fun related(related: List<Content>?): PlaylistBuilder {
    _related = related
    return this
  }

  /**
   * With last set, this returns the final episode, or the content itself when there are no
   * episodes.
   */
  fun episode(last: Boolean): Content {
    return if (last) {
      var result = _episodes?.all?.lastOrNull()
      if (result == null) {
        result = content
      }
      result
    } else {
      content
    }
  }

  fun build(): ArrayList<Content> {
    val result: ArrayList<Content> = arrayListOf()

    result.addAll(_episodes?.all ?:
    listOf(content)
    )
    // Surround the episodes with the neighbouring related items
    var previous: Content? = null
    var next: Content? = null
    if (_related != null) {
      // Matching the root id as well lets an episode find its parent's place in related. For
      // example, with related [A, B, C] and a match at B, the result is [A, episodes…, C].
      val index = _related?.indexOfFirst { it.id == content.id || it.id == content.rootContentId } ?: -1
      if (index != -1) {
        if (index > 0) {
          previous = _related!![index - 1]
        }
        if (index + 1 < _related!!.size) {
          next = _related!![index + 1]
        }
      }
    }

    if (previous != null) {
      result.add(0, previous)
    }
    if (next != null) {
      result.add(next)
    }

    // Without a neighbour, the first related item other than the content or its root is appended.
    if (previous == null && next == null) {
      _related?.firstOrNull { it.id != content.id && it.id != content.rootContentId }?.let {
        result.add(it)
      }
    }
    return result
  }
}
