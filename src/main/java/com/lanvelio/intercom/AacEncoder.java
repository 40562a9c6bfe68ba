package com.lanvelio.intercom;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Owns one AAC encoder and at most one recording session. A non-null session means one is running.
 */
public final class AacEncoder implements AutoCloseable {

    public final MultiActionCallback service;
    public final Handler handler;
    public final MediaCodec codec;
    public final MediaFormat format;
    public t4.x0_2 session;

    public AacEncoder(MultiActionCallback multiActionCallback) {
        try {
            service = multiActionCallback;
            // Encoded frames are posted to the main looper, so onEncodedAudio always runs on the
            // main thread.
            handler = new Handler(Looper.getMainLooper());
            MediaCodec encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
            j4.h_2.d(encoder, "createEncoderByType(...)");
            codec = encoder;
            // The 44100 Hz stereo format must match the sample rate and channel mask given to
            // AudioRecord in startEncoding.
            MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
            j4.h_2.d(audioFormat, "createAudioFormat(...)");
            format = audioFormat;
            format.setInteger("aac-profile", 2);
            format.setInteger("bitrate", 128000);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressLint("MissingPermission")
    public final void startEncoding() {
        // A second call while a session exists does nothing. After stopSession the codec is
        // configured again on the next start.
        if (session != null)
            return;
        // Flag 1 configures the codec as an encoder.
        codec.configure(format, null, null, 1);
        // On API 29 and later the PCM encoding comes from the codec's input format, so the
        // recorder and codec agree. Older releases assume 16-bit PCM.
        int encoding = Build.VERSION.SDK_INT >= 29 ? androidx.lifecycle.f0_2.b(codec.getInputFormat()) : AudioFormat.ENCODING_PCM_16BIT;
        AudioRecord recorder = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.MIC)
                .setAudioFormat(
                        new AudioFormat.Builder()
                                .setEncoding(encoding)
                                .setSampleRate(44100)
                                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                                .build()
                )
                .setBufferSizeInBytes(2048)
                .build();
        z4.e defaultDispatcher = t4.y_2.a;
        z4.d_2 dispatcher = z4.d_2.h;
        // The stored value is what stopSession acts on and then clears.
        session = t4.t_2.e(new y4.c_2(dispatcher.h(t4.p_2.g) == null ? dispatcher.j(new t4.n0_2()) : dispatcher), new AudioEncoderLoop(this, recorder, null));
    }

    /**
     * Does nothing when no session is stored. Afterwards startEncoding can begin a new session.
     */
    public final void stopSession() {
        t4.s0_2 job = session;
        if (job != null) {
            job.i(new t4.m0_2(job.l(), null, job));
            t4.t_2.h(new JobJoinTask(job, null, 1));
            session = null;
        }
    }

    @Override
    public final void close() {
        // The session is stopped before the codec is released, because the loop uses the codec
        // until it exits.
        stopSession();
        codec.release();
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
