/*
 * Records stereo 44.1 kHz PCM from the microphone, encodes it to AAC in a coroutine on the IO
 * dispatcher, and hands each encoded buffer to a callback on the main thread. The constructor
 * creates the codec and describes its format. startEncoding configures the codec and launches
 * AudioEncoderLoop, which starts the codec and recorder and stops them when it ends. stopSession
 * cancels that job and waits, and close also releases the codec, so close must be the last call.
 */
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

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

public final class AacEncoder implements AutoCloseable {

    /**
     * Receives every encoded AAC buffer as a byte array, invoked through TaskRunner kind 4.
     */
    public final MultiActionCallback service;
    public final Handler handler;
    public final MediaCodec codec;
    public final MediaFormat format;
    /**
     * Non-null while an encoding coroutine exists. It guards startEncoding against a second launch
     * and is cleared by stopSession.
     */
    public Job session;

    public AacEncoder(MultiActionCallback multiActionCallback) {
        try {
            service = multiActionCallback;
            // Encoded frames are posted to the main looper, so the callback always runs on the
            // main thread.
            handler = new Handler(Looper.getMainLooper());
            MediaCodec encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
            Intrinsics.checkNotNullExpressionValue(encoder, "createEncoderByType(...)");
            codec = encoder;
            MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
            Intrinsics.checkNotNullExpressionValue(audioFormat, "createAudioFormat(...)");
            format = audioFormat;
            // Profile 2 is AAC LC. The bitrate is in bits per second, so 128000 is 128 kbit/s.
            format.setInteger("aac-profile", 2);
            format.setInteger("bitrate", 128000);
        } catch (Throwable thrown) {
            // Any failure while creating the codec propagates unchanged, checked IOException
            // included, without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    @SuppressLint("MissingPermission")
    public final void startEncoding() {
        // A second call while a session exists does nothing, so the codec is never configured
        // twice in a row.
        if (session != null)
            return;
        // Configuration happens on every start. The loop's finally stops the codec, which returns
        // a MediaCodec to its uninitialized state, so this can run again after stopSession.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // From API 29 the configured encoder's input format may name its PCM encoding, and the
        // recorder is built to match it. Otherwise, and by default, the encoding is 16-bit.
        int encoding = Build.VERSION.SDK_INT >= 29 ? codec.getInputFormat().getInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT) : AudioFormat.ENCODING_PCM_16BIT;
        // The recorder matches the codec's 44100 Hz stereo format and has a 2048-byte buffer. Each
        // loop pass reads into at most one codec input buffer.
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
        CoroutineDispatcher dispatcher = Dispatchers.getIO();
        // If the IO dispatcher's context has no Job, a fresh one is added, giving the scope its
        // own cancellable parent. The loop object passed here is only a template; its create
        // method makes the instance that actually runs.
        session = BuildersKt.launch(CoroutineScopeKt.CoroutineScope(dispatcher.get(Job.Key) == null ? dispatcher.plus(JobKt.Job(null)) : dispatcher), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new AudioEncoderLoop(this, recorder, null));
    }

    public final void stopSession() {
        Job job = session;
        if (job != null) {
            job.cancel(null);
            try {
                // Blocks the calling thread while JobJoinTask runs on this job. session is cleared
                // only afterwards, so a later startEncoding can launch again.
                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new JobJoinTask(job, null, 1));
            } catch (InterruptedException e) {
                throw sneakyThrow(e);
            }
            session = null;
        }
    }

    @Override
    public final void close() {
        stopSession();
        // stopSession runs first so the encoding job is cancelled before the codec is released.
        // The encoder cannot be started again after this.
        codec.release();
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
