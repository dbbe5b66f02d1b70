package host

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The audio output as a device gives it: Robolectric's counts what is written as played at once, even while
 * paused, so a player could run through an item before a pause reached it. Here what is written plays out at
 * its sample rate, on the emulated clock, and only while the track plays.
 */
@Implements(AudioTrack::class)
class DeviceAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var head = 0L
    private var clock = 0L

    @Implementation
    public override fun play() {
        super.play()
        clock = SystemClock.uptimeMillis()
    }

    @Implementation
    public override fun getPlaybackHeadPosition(): Int {
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
            val now = SystemClock.uptimeMillis()
            head = minOf(super.getPlaybackHeadPosition().toLong(), head + (now - clock) * track.sampleRate / 1000)
            clock = now
        }
        return head.toInt()
    }

    @Implementation
    public override fun flush() {
        super.flush()
        head = 0
    }

    companion object {
        @Resetter @JvmStatic
        fun resetAll() = ShadowAudioTrack.resetTest()
    }
}
