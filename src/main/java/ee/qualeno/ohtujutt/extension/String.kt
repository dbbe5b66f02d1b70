/*
 * Formats durations and dates as text on String's companion, and gives the lowercase hex SHA-1 of
 * a string.
 */
package ee.qualeno.ohtujutt.extension

import android.text.format.DateFormat
import java.security.MessageDigest
import java.util.Date
import kotlin.math.roundToInt

fun String.Companion.hoursMinutesAndSeconds(seconds: Float): String {
    // Each part rounds the seconds first; for example, 3725.4 rounds to 3725, which gives 1 hour,
    // 2 minutes and 5 seconds, printed as 01:02:05, while 125 prints as 02:05.
    val hours = seconds.roundToInt() / 3600
    val minutes = seconds.roundToInt() % 3600 / 60
    val seconds = seconds.roundToInt() % 60

    return if (hours > 0) {
        "%02d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}

fun String.Companion.minutesAndSeconds(seconds: Float): String {
    // Minutes are not capped at 59, so 3725 seconds prints as 62:05.
    val minutes = seconds.roundToInt() / 60
    val seconds = seconds.roundToInt() % 60

    return "%02d:%02d".format(minutes, seconds)
}

fun String.Companion.monthAndYear(timeInterval: Long): String {
    // timeInterval is in seconds and Date takes milliseconds, hence the factor 1000.
    val date = java.util.Date(timeInterval * 1000)
    return "${DateFormat.format("MM", date)}.${DateFormat.format("yyyy", date)}"
}

val String.sha1: String
    get() {
        val bytes = this.toByteArray()
        val md = MessageDigest.getInstance("SHA-1")
        val digest = md.digest(bytes)
        // Each byte becomes two lowercase hex digits, so the 20-byte digest gives 40 characters.
        return digest.fold("", { str, it -> str + "%02x".format(it) })
    }
