/*
 * Keeps three kinds of playback history in memory and mirrors each one to its own Gson JSON file
 * in the app's private files directory: a most-recent-first list of watched content, a resumption
 * playlist, and a map from content id to progress. The constructor loads all three once and logs
 * and skips any file that fails to parse. After that, callers go through update, which changes
 * progress, reorders the watched list, may replace the playlist, writes the data back to disk and
 * posts two EventBus events. Each sync method deletes its file when its collection is empty
 * instead of writing an empty array.
 */
package ee.qualeno.ohtujutt.manager

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.Progress
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import org.greenrobot.eventbus.EventBus

/**
 * Saves history locally
 *  - last watched media, the resumption playlist and the playback progress per content
 */


class HistoryManager(val context: Context) {

    /**
     * Posted after every update so that listeners can reload the watched list; it carries no data.
     */
    class LastWatchedDidChangeEvent()
    /**
     * Posted after every update with the content passed to update, so that listeners can refresh
     * that item's progress.
     */
    class ProgressDidChangeEvent(val content: Content)

    companion object {
        private val TAG = HistoryManager::class.java.name

        private const val LAST_WATCHED_FILE = "history.last"
        private const val RESUMPTION_PLAYLIST = "history.playlist"
        private const val STATE_FILE = "history.state"

        private const val RESUMPTION_PLAYLIST_LIMIT = 50
    }

    /**
     * Most recent first; update only ever inserts or moves entries at index 0.
     */
    private val lastWatched: MutableList<Content> = ArrayList()
    /**
     * Replaced as a whole by update and never merged; update caps it at RESUMPTION_PLAYLIST_LIMIT
     * entries.
     */
    private val resumptionPlaylist: MutableList<Content> = ArrayList()

    /**
     * LinkedHashMap keeps keys in the order they were first put, so the JSON file lists them that
     * way too.
     */
    private val state: MutableMap<Long, Progress> = LinkedHashMap() // Content identifier to progress

    /**
     * Reads block the constructing thread. A missing file leaves its collection empty, and a null
     * result from Gson, as for an empty file, is ignored.
     */
    init {
        val historyFile: File = File(context.filesDir, LAST_WATCHED_FILE)
        val playlistFile: File = File(context.filesDir, RESUMPTION_PLAYLIST)
        val progressFile: File = File(context.filesDir, STATE_FILE)

        if (historyFile.exists()) {
            try {
                BufferedReader(FileReader(historyFile)).use { reader ->
                    val listType = object : TypeToken<List<Content>>() { }.type
                    val items: List<Content>? = Gson().fromJson(reader, listType)
                    if (items != null)
                        lastWatched.addAll(items)
                }
            } catch (exception: Exception) {
                Log.e(TAG, "Unable to read last watched", exception)
            }
        }

        if (playlistFile.exists()) {
            try {
                BufferedReader(FileReader(playlistFile)).use { reader ->
                    val listType = object : TypeToken<List<Content>>() { }.type
                    val items: List<Content>? = Gson().fromJson(reader, listType)
                    if (items != null) {
                        resumptionPlaylist.clear()
                        resumptionPlaylist.addAll(items)
                    }
                }
            } catch (exception: Exception) {
                Log.e(TAG, "Unable to read resumption playlist", exception)
            }
        }

        if (progressFile.exists()) {
            try {
                BufferedReader(FileReader(progressFile)).use { reader ->
                    val mapType = object : TypeToken<Map<Long, Progress>>() { } .type
                    val items: Map<Long, Progress>? = Gson().fromJson(reader, mapType)
                    if (items != null) {
                        state.putAll(items)
                    }
                }
            } catch (exception: Exception) {
                Log.e(TAG, "Unable to read state", exception)
            }
        }
    }

    /**
     * Returns the live backing list rather than a copy, so it shows later updates.
     */
    fun getResumptionPlaylist(): List<Content> = resumptionPlaylist

    val firstLastWatched: Content? get() {
        return lastWatched.firstOrNull()
    }

    /**
     * Unlike getResumptionPlaylist, this returns a snapshot, so later updates do not change the
     * list it returned.
     */
    fun copyLastWatched(): List<Content> {
        val copy: MutableList<Content> = ArrayList()
        copy.addAll(lastWatched)
        return copy
    }

    /**
     * Looks up by id only. The result is null when nothing is stored or when update was last
     * called for this content with null progress.
     */
    fun getProgress(content: Content): Progress? {
        return state[content.id]
    }

    /**
     * Progress is saved first, then the lists, and the events are posted last, when all three
     * collections and their files have been handled.
     */
    fun update(content: Content, progress: Progress?, playlist: List<Content> = ArrayList()) {

        // 1. Update state content

        if (progress != null) {
            // Identifiers are collected here and removed after the loop, because removing from
            // state while iterating its entries would throw ConcurrentModificationException.
            val identifiers: MutableList<Long> = mutableListOf()
            for ((identifier, currentProgress) in state.entries) {
                // Drops other unfinished progress with the same rootContentId as the new progress,
                // so a series keeps a single in-progress entry. For example, ids 7 and 8 share
                // root 3 and 7 is unfinished: saving progress for 8 removes 7. Finished entries
                // stay. Nothing is removed unless the content's own root is non-null and non-zero.
                if (currentProgress.rootContentId == progress.rootContentId &&
                    !currentProgress.finished &&
                    identifier != content.id &&
                    (content.rootContentId ?: 0L) != 0L) {
                    identifiers.add(identifier)
                }
            }

            for (identifier in identifiers) {
                state.remove(identifier)
            }

            // Inserts or replaces; a replaced key keeps its original position in the map.
            state[content.id] = progress
        } else {
            // Null progress means forget this content: its state entry goes here, and its watched
            // entry goes below.
            state.remove(content.id)
        }

        syncState()

        // "last watched" change
        if (progress == null) {
            val index = lastWatched.indexOfFirst { e -> e.id == content.id }
            if (index != -1) {
                lastWatched.removeAt(index)
            }
        } else {
            val listed = lastWatched.firstOrNull() { e -> e.id == content.id }

            if (listed != null) {
                // if top nothing, otherwise move to the top
                val currentIndex = lastWatched.indexOfFirst { e -> e.id == content.id }
                // At index 0 nothing changes, not even the stored object. Anywhere else the old
                // entry is removed and the new content object goes to the front.
                if (currentIndex!= 0) {
                    lastWatched.removeAt(currentIndex)
                    lastWatched.add(0, content)
                }
            } else {
                var replaced = false

                // An unlisted item whose series is already listed takes over that series' slot at
                // the front, so each series shows once. For example, [A(root 3), B] plus a new
                // C(root 3) gives [C, B].
                if ((content.rootContentId ?: 0L) != 0L) {
                    // replace the entry with the same root if present
                    val element: Content? = lastWatched.firstOrNull() { e -> e.rootContentId == content.rootContentId }

                    if (element != null) {
                        val currentIndex = lastWatched.indexOfFirst { e -> e.rootContentId == content.rootContentId }
                        lastWatched.removeAt(currentIndex)
                        lastWatched.add(0, content)
                        replaced = true
                    }
                }

                if (!replaced) {
                    // Trims the list to 10 before inserting, so it holds at most 11 entries
                    // afterwards.
                    while (lastWatched.size > 10) {
                        lastWatched.removeLastOrNull()
                    }

                    lastWatched.add(0, content)
                }
            }
        }

        // An empty playlist, which is the default, leaves the stored playlist and its file
        // untouched. A playlist of 80 items is cut to its first 50.
        val fiftyElements: List<Content> = playlist.take(RESUMPTION_PLAYLIST_LIMIT)
        if (fiftyElements.isNotEmpty()) {
            resumptionPlaylist.clear()
            resumptionPlaylist.addAll(fiftyElements)
            syncResumptionPlaylist()
        }

        // Written on every call, because the list can change even when the playlist is left alone.
        syncLastWatched()

        // Both events are posted on every call, even when progress was null and the content was
        // not listed.
        EventBus.getDefault().post(LastWatchedDidChangeEvent())
        EventBus.getDefault().post(ProgressDidChangeEvent(content))
    }

    /**
     * Overwrites the whole file, since append is false. An empty list deletes the file, so the
     * next launch starts empty.
     */
    private fun syncLastWatched() {
        val historyFile: File = File(context.filesDir, LAST_WATCHED_FILE)

        if (lastWatched.isEmpty()) {
            if (historyFile.exists()) {
                historyFile.delete()
            }
        } else {
            try {
                FileOutputStream(historyFile, false).use { file ->
                    val content: String = Gson().toJson(lastWatched)
                    file.write(content.toByteArray())
                }
            } catch (exception: Exception) {
                Log.e(TAG, "Unable to synchronize last watched", exception)
            }
        }
    }

    /**
     * Works the same way as syncLastWatched, but is called only when update receives a non-empty
     * playlist.
     */
    private fun syncResumptionPlaylist() {
        val playlistFile: File = File(context.filesDir, RESUMPTION_PLAYLIST)

        if (resumptionPlaylist.isEmpty()) {
            if (playlistFile.exists()) {
                playlistFile.delete()
            }
        } else {
            try {
                FileOutputStream(playlistFile, false).use { file ->
                    val content: String = Gson().toJson(resumptionPlaylist)
                    file.write(content.toByteArray())
                }
            } catch (exception: Exception) {
                Log.e(TAG, "Unable to synchronize resumption playlist", exception)
            }
        }
    }

    /**
     * Called on every update, because the state map changes on every call.
     */
    private fun syncState() {
        val progressFile: File = File(context.filesDir, STATE_FILE)

        if (state.isEmpty()) {
            if (progressFile.exists()) {
                progressFile.delete()
            }
        } else {
            try {
                FileOutputStream(progressFile, false).use { file ->
                    val content: String = Gson().toJson(state)
                    file.write(content.toByteArray())
                }
            } catch (exception: Exception) {
                Log.e(TAG, "Unable to synchronize state", exception)
            }
        }
    }
}
