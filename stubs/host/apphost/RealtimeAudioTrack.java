// Stand-in for the phone's audio output (not part of the app), part of the Android host.
// Robolectric's AudioTrack takes every byte at once and reports it played at once, so a stream
// runs as fast as it arrives and then starves. A phone's AudioTrack plays in real time: it takes
// no more than its buffer holds and its play head moves at the sample rate while it plays.
// Installed for every run by src/test/resources/robolectric.properties.
package apphost;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class RealtimeAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;

    private long written;       // frames taken
    private long played;        // frames played up to playingSince
    private long playingSince;  // System.nanoTime() of the last start, -1 while not playing

    public RealtimeAudioTrack() {
        playingSince = -1;
    }

    private synchronized long head() {
        if (playingSince >= 0) {
            long now = System.nanoTime();
            long at = played + (now - playingSince) * track.getSampleRate() / 1_000_000_000L;
            if (at <= written)
                return at;
            // underrun: the head waits at the end of what was written until more comes
            played = written;
            playingSince = now;
        }
        return Math.min(written, played);
    }

    private synchronized int take(int bytes) {
        int frameSize = track.getChannelCount() * (track.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1
                : track.getAudioFormat() == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2);
        int capacity = native_get_buffer_size_frames() > 0 ? native_get_buffer_size_frames() : track.getSampleRate() / 4;
        long free = Math.max(0, capacity - (written - head()));
        int frames = (int) Math.min(free, bytes / frameSize);
        written += frames;
        return frames * frameSize;
    }

    @Implementation
    @Override
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
        // A blocking write on a phone waits for room; this one returns at once with what fitted,
        // which may be 0.
        int size = take(sizeInBytes);
        return size == 0 ? 0 : super.native_write_byte(audioData, offsetInBytes, size, format, isBlocking);
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer audioData, int positionInBytes, int sizeInBytes, int format, boolean blocking) {
        int size = take(sizeInBytes);
        return size == 0 ? 0 : super.native_write_native_bytes(audioData, positionInBytes, size, format, blocking);
    }

    @Implementation
    @Override
    protected synchronized int getPlaybackHeadPosition() {
        return (int) head();
    }

    @Implementation
    protected synchronized void native_start() {
        if (playingSince < 0)
            playingSince = System.nanoTime();
    }

    @Implementation
    protected synchronized void native_pause() {
        played = head();
        playingSince = -1;
    }

    @Implementation
    @Override
    protected synchronized void flush() {
        super.flush();
        written = played = head();
        if (playingSince >= 0)
            playingSince = System.nanoTime();
    }
}
