/*
 * Keeps a list of favorite Content in memory, loads it once from a JSON file in the files
 * directory, and rewrites the file after every change made through set, which also posts a
 * ChangeEvent. An entry matches content when the ids are equal or both share the same non-null,
 * non-zero rootContentId, so one show-level entry covers all its episodes. Favoriting an episode
 * whose root content is known stores a show-level Content built from it.
 */
package ee.qualeno.ohtujutt.manager

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ee.qualeno.ohtujutt.model.Content
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import org.greenrobot.eventbus.EventBus

class FavoritesManager(val context: Context) {
    companion object {
        private val TAG = FavoritesManager::class.java.name

        private const val DATA_FILE = "favorites.data"
    }

    class ChangeEvent

    private var data = mutableListOf<Content>()

    init {
        val file = File(context.filesDir, DATA_FILE)

        if (file.exists()) {
            try {
                BufferedReader(FileReader(file)).use { reader ->
                    val list: List<Content>? = Gson().fromJson(
                        reader,
                        object : TypeToken<List<Content>>() {}.type
                    )

                    if (list != null) {
                        data.addAll(list)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Unable to read data", e)
            }
        }
    }

    /**
     * Returns a new list so callers cannot change the stored one. The Content objects themselves
     * are the same instances.
     */
    fun copyData(): List<Content> {
        val data = mutableListOf<Content>()

        data.addAll(this.data)

        return data
    }

    /**
     * For example, a stored entry with rootContentId 42 matches an episode with id 100 and
     * rootContentId 42.
     */
    operator fun get(content: Content): Boolean {
        for (item in data) {
            if ((item.id == content.id) || ((item.rootContentId != null) && (item.rootContentId != 0L) && (item.rootContentId == content.rootContentId))) {
                return true
            }
        }

        return false
    }

    /**
     * Returns early when the state already matches, so there is no file write and no event.
     */
    operator fun set(content: Content, flag: Boolean) {
        if (get(content) == flag) {
            return
        }

        if (flag) {
            val show = content.rootContent

            val id = content.rootContentId

            // The stored entry takes the root id as its rootContentId and first constructor
            // argument, and the heading and photos come from the show, so get matches every
            // episode of that show.
            if ((show != null) && (id != null)) {
                data.add(Content(
                    id,
                    heading = show.heading,
                    rootContentId = id,
                    photos = show.photos,
                    contentSource = content.contentSource))
            } else {
                data.add(content)
            }
        } else {
            // Uses the same test as get, so every matching entry is removed, both show-level and
            // episode entries.
            data.removeAll {
                ((it.id == content.id) || ((it.rootContentId != null) && (it.rootContentId != 0L) && (it.rootContentId == content.rootContentId)))
            }
        }

        syncData()

        EventBus.getDefault().post(ChangeEvent())
    }

    /**
     * An empty list deletes the file, and init then starts with no favorites. Write failures are
     * only logged.
     */
    private fun syncData() {
        val file = File(context.filesDir, DATA_FILE)

        if (data.isEmpty()) {
            // If we have no data, then we simply delete the file that was responsible for it.
            if (file.exists()) {
                file.delete()
            }
        } else {
            try {
                FileOutputStream(file, false).use { stream ->
                    val json = Gson().toJson(data)

                    stream.write(json.toByteArray(Charsets.UTF_8))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Unable to synchronize data", e)
            }
        }
    }
}
