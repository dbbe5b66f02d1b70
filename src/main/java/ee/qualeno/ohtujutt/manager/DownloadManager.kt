/*
 * Keeps an ordered list of content to download, keyed by URL, and a map from URL to system
 * download id, and saves both as JSON in the app's files directory. add stores the item and
 * enqueues a system download into a temporary file named by the URL's sha1 plus a suffix.
 * QueueThread polls the system for every queued id once a second; when a download finishes it
 * renames the file to its final name, drops the map entry and posts an UpdateEvent from the main
 * thread. While the map is empty the thread waits on lock until add calls notify. getStatus checks
 * map membership first, then whether the final file exists.
 */
package ee.qualeno.ohtujutt.manager

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ee.qualeno.ohtujutt.extension.sha1
import ee.qualeno.ohtujutt.model.Content
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import org.greenrobot.eventbus.EventBus

class DownloadManager(val context: Context) {
    companion object {
        private val TAG = DownloadManager::class.java.name

        private const val ITEMS = "download.items"
        private const val QUEUE = "download.queue"

        private const val TMP_SUFFIX = ".download"
    }

    /**
     * Gson stores this class by its field names in the ITEMS file, so renaming key or value
     * changes the saved format.
     */
    internal data class Item(var key: String, var value: Content)
    enum class Status { UNAVAILABLE, DOWNLOADING, AVAILABLE }

    /**
     * Posted on EventBus whenever a URL's download state may have changed, from add, remove and
     * QueueThread.
     */
    class UpdateEvent(val url: String)

    /**
     * Used only for wait/notify between add and QueueThread; it is a separate monitor from the one
     * queue uses.
     */
    private val lock = java.lang.Object()

    /**
     * Episodes of the same show stay next to each other, sorted by season, episode and
     * scheduleStart. QueueThread never touches this list, so it has no lock.
     */
    private val items = mutableListOf<Item>()

    /**
     * Maps URL to the system enqueue id. Both callers and QueueThread read and write it, so every
     * access synchronizes on the map itself.
     */
    private val queue = mutableMapOf<String, Long>()

    private val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager

    /**
     * Lets QueueThread post its UpdateEvents from the main thread.
     */
    private val uiHandler = Handler(context.mainLooper)

    private val thread = QueueThread()

    init {
        val itemsFile = File(context.filesDir, ITEMS)
        val queueFile = File(context.filesDir, QUEUE)

        // The queue is loaded before the items because the item filter below checks queue
        // membership.
        if (queueFile.exists()) {
            try {
                BufferedReader(FileReader(queueFile)).use { reader ->
                    val map: Map<String, Long>? = Gson().fromJson(
                        reader,
                        object : TypeToken<Map<String, Long>>() {}.type
                    )

                    if (map != null) {
                        queue.putAll(map)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Unable to read queue", e)
            }
        }

        if (itemsFile.exists()) {
            try {
                var modified = false

                BufferedReader(FileReader(itemsFile)).use { reader ->
                    val list: List<Item>? = Gson().fromJson(
                        reader,
                        object : TypeToken<List<Item>>() {}.type
                    )

                    if (list != null) {
                        for (item in list) {
                            // An item is kept only if its final file exists or its download is
                            // still queued. Any other item is dropped, and the items file is
                            // rewritten so it stays dropped.
                            if (getFile(item.key).exists() || queue.containsKey(item.key)) {
                                items.add(item)
                            } else {
                                Log.e(TAG, "Found rogue item ${item.key}")
                                modified = true
                            }
                        }
                    }
                }

                if (modified) {
                    syncItems()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Unable to read queue", e)
            }
        }

        // Started last, so the thread's first hasQueued check already sees downloads restored from
        // the queue file.
        thread.start()
    }

    /**
     * Adds the item only if the URL is new. It enqueues a download whenever the URL is neither
     * queued nor on disk, so adding a known URL again re-downloads a deleted file.
     */
    fun add(url: String, content: Content) {
        if (index(url) == null) {
            // Find the start and end indices for episodes of the same show
            var startIndex = -1
            var endIndex = -1

            // Finds the first item with the same rootContentId, which must be non-null and
            // non-zero, then extends the block while the following items match. For example, root
            // ids [5, 7, 7, 9] and a new item with root 7 give start 1 and end 2.
            for ((i, item) in items.withIndex()) {
                if (startIndex == -1) {
                    if (item.value.rootContentId == content.rootContentId && (content.rootContentId != null) && (content.rootContentId != 0L)) {
                        endIndex = i
                        startIndex = i
                    }
                } else if (item.value.rootContentId == content.rootContentId) {
                    endIndex = i
                } else {
                    break
                }
            }

            if (startIndex != -1) {
                // subList is a view, so adding and sorting here change items in place. The new
                // item lands inside its show's block, and only that block is reordered.
                val list = items.subList(startIndex, endIndex + 1)
                list.add(Item(url, content))
                list.sortWith(compareBy({ it.value.season }, { it.value.episode }, { it.value.scheduleStart }) )
            } else {
                // A new show, or content without a usable root id, goes to the front of the list.
                items.add(0, Item(url, content))
            }

            syncItems()
        }

        if (getStatus(url) == Status.UNAVAILABLE) {
            val request = android.app.DownloadManager.Request(Uri.parse(url))

            // Downloading to the suffixed name keeps getFile and getStatus from treating a partial
            // file as available. QueueThread renames the file only on success.
            request.setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_PODCASTS,
                url.sha1 + TMP_SUFFIX
            )

            request.setAllowedNetworkTypes(
                android.app.DownloadManager.Request.NETWORK_WIFI or
                android.app.DownloadManager.Request.NETWORK_MOBILE
            )

            request.setMimeType("audio/mp4")

            // The returned id is what QueueThread later matches against cursor rows.
            val enqueueId = manager.enqueue(request)

            synchronized (queue) {
                queue[url] = enqueueId
                syncQueue()
            }

            // Wakes QueueThread if it is waiting. notify must be called while holding lock's
            // monitor.
            synchronized (lock) {
                lock.notify()
            }

            notifyUpdate(url)
        }
    }

    /**
     * Removes the item, then either cancels a queued download through the system manager or
     * deletes the finished file. An event is posted only when one of those happened.
     */
    fun remove(url: String) {
        val index = index(url)

        if (index != null) {
            items.removeAt(index)
            syncItems()
        }

        synchronized (queue) {
            val id = queue[url]
            if (id != null) {
                manager.remove(id)
                queue.remove(url)
                syncQueue()
                notifyUpdate(url)
            } else {
                val file = getFile(url)
                if (file.exists()) {
                    file.delete()
                    notifyUpdate(url)
                }
            }
        }
    }

    fun clear() {
        // Iterates over a copy because remove changes items during the loop.
        for (item in items.toList()) {
            remove(item.key)
        }
    }

    /**
     * The final name is the URL's sha1, so the same URL always maps to the same file.
     */
    fun getFile(url: String): File {
        return File(context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), url.sha1)
    }

    /**
     * The map is checked first, so a URL reads as DOWNLOADING until QueueThread removes it, even
     * after the rename.
     */
    fun getStatus(url: String): Status {
        synchronized(queue) {
            if (queue.containsKey(url)) {
                return Status.DOWNLOADING
            }
        }

        if (getFile(url).exists()) {
            return Status.AVAILABLE
        }

        return Status.UNAVAILABLE
    }

    /**
     * Returns only items whose final file exists, in list order.
     */
    fun getAvailableItems(): List<Content> {
        val list = mutableListOf<Content>()

        for (item in items) {
            if (getFile(item.key).exists()) {
                list.add(item.value)
            }
        }

        return list
    }

    private fun index(url: String): Int? {
        for ((i, item) in items.withIndex()) {
            if (item.key == url) {
                return i
            }
        }

        return null
    }

    /**
     * Rewrites the whole list each time. An empty list deletes the file, so the next init loads
     * nothing. A write failure is only logged, and the in-memory list stays as it is.
     */
    private fun syncItems() {
        val file = File(context.filesDir, ITEMS)

        if (items.isEmpty()) {
            if (file.exists()) {
                file.delete()
            }
        } else {
            try {
                FileOutputStream(file, false).use { stream ->
                    stream.write(Gson().toJson(items).toByteArray(Charsets.UTF_8))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Unable to sync items", e)
            }
        }
    }

    /**
     * Synchronized because QueueThread also calls this. Callers already holding queue's monitor
     * can re-enter it.
     */
    private fun syncQueue() {
        synchronized(queue) {
            val file = File(context.filesDir, QUEUE)

            if (queue.isEmpty()) {
                if (file.exists()) {
                    file.delete()
                }
            } else {
                try {
                    FileOutputStream(file, false).use { stream ->
                        stream.write(Gson().toJson(queue).toByteArray(Charsets.UTF_8))
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Unable to sync queue", e)
                }
            }
        }
    }

    private fun notifyUpdate(url: String) {
        EventBus.getDefault().post(UpdateEvent(url))
    }

    private inner class QueueThread : Thread() {
        @Volatile
        private var running = true

        override fun run() {
            while (running) {
                while (hasQueued()) {
                    // All five statuses are included, so no download is filtered out by its state.
                    val query = android.app.DownloadManager.Query()
                        .setFilterByStatus(
                            android.app.DownloadManager.STATUS_PAUSED or
                            android.app.DownloadManager.STATUS_PENDING or
                            android.app.DownloadManager.STATUS_RUNNING or
                            android.app.DownloadManager.STATUS_SUCCESSFUL or
                            android.app.DownloadManager.STATUS_FAILED)

                    synchronized (queue) {
                        // Filter by every queued download at once
                        val ids = queue.values.toLongArray()

                        // remove may empty the map after hasQueued. Then the query has no id
                        // filter, and rows whose id is not in the map are only logged below.
                        if (ids.isNotEmpty()) {
                            query.setFilterById(*ids)
                        }
                    }

                    val cursor = manager.query(query)

                    if (cursor != null) {
                        if (cursor.count > 0) {
                            val columnId = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_ID)
                            val columnStatus = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS)

                            cursor.moveToFirst()

                            while (true) {
                                val enqueueId = cursor.getLong(columnId)
                                val status = cursor.getInt(columnStatus)
                                var url: String? = null

                                // Reverse lookup from enqueue id to URL by a linear scan over the
                                // map.
                                synchronized (queue) {
                                    for (key in queue.keys) {
                                        val id = queue[key]
                                        if ((id != null) && (id == enqueueId)) {
                                            url = key
                                            break
                                        }
                                    }
                                }

                                if (url != null) {
                                    // Only finished downloads leave the map. Paused, pending and
                                    // running ones are checked again on the next poll.
                                    if ((status == android.app.DownloadManager.STATUS_SUCCESSFUL) ||
                                        (status == android.app.DownloadManager.STATUS_FAILED)
                                    ) {
                                        if (status == android.app.DownloadManager.STATUS_SUCCESSFUL) {
                                            val file = File(
                                                context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS),
                                                url!!.sha1 + TMP_SUFFIX
                                            )

                                            // The rename makes getFile point at the completed
                                            // download.
                                            file.renameTo(
                                                File(
                                                    context.getExternalFilesDir(
                                                        Environment.DIRECTORY_PODCASTS
                                                    ), url!!.sha1
                                                )
                                            )
                                        }

                                        // After a failure only the map entry goes away, so
                                        // getStatus returns UNAVAILABLE and a later add enqueues
                                        // the URL again.
                                        synchronized (queue) {
                                            queue.remove(url!!)
                                            syncQueue()
                                        }

                                        uiHandler.post {
                                            notifyUpdate(url!!)
                                        }
                                    }
                                } else {
                                    Log.d(TAG, "Not sending event for enqueueId ${enqueueId} as the URL is not present in the collection")
                                }

                                if (cursor.isLast) {
                                    break
                                }

                                cursor.moveToNext()
                            }
                        }

                        cursor.close()
                    }

                    try {
                        // Poll interval of one second while anything is queued.
                        sleep(1000)
                    } catch (e: InterruptedException) {
                        Log.e(TAG, "Interrupted", e)
                    }
                }

                try {
                    Log.d(TAG, "Going into wait state...")

                    // The queue is checked again under the lock, so an add between the loop's check
                    // and this wait is not missed: its notify needs the lock this thread holds.
                    synchronized (lock) {
                        if (!hasQueued()) lock.wait()
                    }

                    Log.d(TAG, "Exiting the wait state...")
                } catch (e: InterruptedException) {
                    Log.e(TAG, "Interrupted", e)
                }
            }
        }

        /**
         * Reads the map under its own monitor because add and remove change it from other threads.
         */
        private fun hasQueued(): Boolean {
            synchronized (queue) {
                return queue.isNotEmpty()
            }
        }
    }
}
