package com.lanvelio.intercom;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays received AAC audio with one decoder and track per sender, made on the sender's first
 * packet. Used on the main thread only; the idle sweep (ActionRunnable kind 3) runs there too.
 */
public final class AudioStreamManager implements AutoCloseable {

    public final AudioManager audioManager;
    public final Map<String, Player> decoders = new HashMap<>();
    public final Handler handler = new Handler(Looper.getMainLooper());

    public AudioStreamManager(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public final void play(String sender, byte[] packet) {
        Player player = decoders.get(sender);
        if (player == null) {
            player = new Player(audioManager);
            // The sweep starts with the first decoder and reschedules itself while any remain.
            if (decoders.isEmpty()) {
                handler.postDelayed(new ActionRunnable(3, this), 500);
            }
            decoders.put(sender, player);
        }
        // Same reading as Kotlin's monotonic time mark, which the sweep compares against.
        player.clockOffset = System.nanoTime() - r4.d_2.a;

        MediaCodec codec = player.codec;
        // Waits up to 10 ms for an input buffer. The packet is dropped when none is free.
        int inputBufferIndex = codec.dequeueInputBuffer(10000L);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
            inputBuffer.put(packet);
            codec.queueInputBuffer(inputBufferIndex, 0, packet.length, 0L, 0);
        }
        // Drains all decoded PCM available now. Negative indices other than INFO_TRY_AGAIN_LATER
        // report format or buffer changes and are skipped.
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputBufferIndex;
        while ((outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0L)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (outputBufferIndex < 0) {
                continue;
            }
            ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferIndex);
            byte[] pcm = new byte[bufferInfo.size];
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.get(pcm);
            codec.releaseOutputBuffer(outputBufferIndex, false);
            player.track.write(pcm, 0, pcm.length);
        }
    }

    @Override
    public final void close() {
        for (Player player : decoders.values()) {
            player.close();
        }
        decoders.clear();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * AAC decoder and streaming track for one sender. clockOffset is the time of its last packet.
     */
    public static final class Player implements AutoCloseable {
        public final MediaCodec codec;
        public final AudioTrack track;
        public long clockOffset;

        public Player(AudioManager audioManager) {
            try {
                // Must match the encoder's AAC-LC 44100 Hz stereo format. csd-0 is the matching
                // AudioSpecificConfig, so decoding can start with any packet.
                MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
                format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0x12, 0x10}));
                codec = MediaCodec.createDecoderByType("audio/mp4a-latm");
                codec.configure(format, null, null, 0);
                codec.start();
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
            int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(44100)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                            .build())
                    .setBufferSizeInBytes(bufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setSessionId(audioManager.generateAudioSessionId())
                    .build();
            track.play();
        }

        @Override
        public final void close() {
            codec.stop();
            codec.release();
            track.stop();
            track.release();
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
