/*
 * Runs the capture-and-encode loop for AacEncoder as a coroutine body. It starts the codec and
 * recorder, then on each pass feeds one PCM read into a free input buffer and drains at most one
 * encoded output buffer. Each output buffer is copied into a byte array and posted to the main
 * thread. The loop has no suspension point and ends only when its Job is no longer active. The
 * finally block then stops the codec and stops and releases the recorder.
 */
package com.lanvelio.intercom;

import android.media.AudioRecord;
import android.media.MediaCodec;

import java.nio.ByteBuffer;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

public final class AudioEncoderLoop extends SuspendLambda implements Function2<Object, Object, Object> {
    public final AudioRecord recorder;
    public Object scope;
    public final AacEncoder encoder;

    public AudioEncoderLoop(AacEncoder aacEncoder, AudioRecord audioRecord, Continuation completion) {
        super(2, completion);
        this.encoder = aacEncoder;
        this.recorder = audioRecord;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Builds a fresh instance bound to this scope and runs its body directly, returning Unit.
        AudioEncoderLoop loop = (AudioEncoderLoop)create((CoroutineScope)scope, (Continuation)completion);
        Unit unit = Unit.INSTANCE;
        loop.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Each run gets its own instance that shares the encoder and recorder. scope is set here
        // and read at the start of invokeSuspend.
        AudioEncoderLoop loop = new AudioEncoderLoop(this.encoder, this.recorder, completion);
        loop.scope = value;
        return loop;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineScope scope = (CoroutineScope)this.scope;
        // Rethrows if the coroutine was resumed with a failure result.
        ResultKt.throwOnFailure(obj);
        MediaCodec codec = this.encoder.codec;
        codec.start();
        AudioRecord audioRecord = this.recorder;
        audioRecord.startRecording();
        try {
            while (true) {
                // Stop once the coroutine's job is no longer active
                Job job = scope.getCoroutineContext().get(Job.Key);
                if (job != null) {
                    if (!job.isActive()) {
                        break;
                    }
                }
                // Waits up to 10 ms (10000 microseconds) for an input buffer. A negative index
                // means none was free: no PCM is read, but the output is still drained below.
                int inputBufferIndex = codec.dequeueInputBuffer(10000L);
                if (inputBufferIndex >= 0) {
                    ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
                    Intrinsics.checkNotNull(inputBuffer);
                    // Reads at most the buffer's limit in bytes. The count returned becomes the
                    // queued size, at offset 0 with presentation time 0 and no flags.
                    int read  = audioRecord.read(inputBuffer, inputBuffer.limit());
                    this.encoder.codec.queueInputBuffer(inputBufferIndex, 0, read , 0L, 0);
                }
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // A timeout of 0 polls without waiting. Any negative result, such as a
                // format-change or try-again code, skips straight to the next pass.
                int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0L);
                if (outputBufferIndex < 0) {
                    continue;
                }
                ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferIndex);
                Intrinsics.checkNotNull(outputBuffer);
                // Copies the bytes between position and limit, so the codec buffer can be released
                // before the data leaves this thread.
                byte[] byteArray = new byte[outputBuffer.remaining()];
                outputBuffer.get(byteArray, 0, byteArray.length);
                codec.releaseOutputBuffer(outputBufferIndex, false);

                AacEncoder aacEncoder = this.encoder;
                // The copy goes to the main looper, where TaskRunner kind 4 invokes the encoder's
                // callback.
                aacEncoder.handler.post(new TaskRunner(4, aacEncoder, byteArray));
            }
            return Unit.INSTANCE;
        } finally {
            // Runs on cancellation and also on any exception thrown by the codec or recorder.
            codec.stop();
            audioRecord.stop();
            audioRecord.release();
        }
    }
}
