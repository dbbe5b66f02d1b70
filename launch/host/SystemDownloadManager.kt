package host

import android.database.Cursor
import android.database.CursorWrapper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowDownloadManager

/** The system download service's cursor as a device gives it: Robolectric's does not answer isLast. */
@Implements(android.app.DownloadManager::class)
class SystemDownloadManager : ShadowDownloadManager() {
    @Implementation
    public override fun query(query: android.app.DownloadManager.Query): Cursor = object : CursorWrapper(super.query(query)) {
        override fun isLast() = position == count - 1
    }

    companion object {
        @Resetter @JvmStatic
        fun resetAll() = ShadowDownloadManager.reset()
    }
}
