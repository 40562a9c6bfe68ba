package com.lanvelio.intercom;

import android.media.AudioRecord;
import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Coroutine body that feeds microphone PCM into the encoder and hands each encoded frame to the
 * main-thread handler until the job stops being active.
 */
public final class AudioEncoderLoop extends a4.f_2 implements i4.p_2 {
    public final AudioRecord recorder;
    public Object scope;
    public final AacEncoder encoder;

    public AudioEncoderLoop(AacEncoder aacEncoder, AudioRecord audioRecord, y3.c_2 completion) {
        super(completion);
        this.encoder = aacEncoder;
        this.recorder = audioRecord;
    }

    @Override
    public final Object g(Object scope, Object completion) {
        AudioEncoderLoop loop = (AudioEncoderLoop)i((t4.q_2)scope, (y3.c_2)completion);
        v3.g_2 unit = v3.g_2.c;
        loop.j(unit);
        return unit;
    }

    @Override
    public final y3.c_2 i(Object value, y3.c_2 completion) {
        // Each run gets a fresh instance that shares the encoder and recorder but keeps its own
        // scope.
        AudioEncoderLoop loop = new AudioEncoderLoop(this.encoder, this.recorder, completion);
        loop.scope = value;
        return loop;
    }

    @Override
    public final Object j(Object obj) {
        t4.q_2 scope = (t4.q_2)this.scope;
        s0.d_2.a0(obj);
        MediaCodec codec = this.encoder.codec;
        codec.start();
        AudioRecord audioRecord = this.recorder;
        audioRecord.startRecording();
        try {
            while (true) {
                // Stop once the coroutine's job is no longer active
                t4.l0_2 job = (t4.l0_2)scope.b().h(t4.p_2.g);
                if (job != null) {
                    if (!job.a()) {
                        break;
                    }
                }
                // Waits up to 10 ms (10000 microseconds) for an input buffer. A negative index
                // means none was free, so the loop rechecks the job before trying again.
                int inputBufferIndex = codec.dequeueInputBuffer(10000L);
                if (inputBufferIndex < 0) {
                    continue;
                }
                ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
                j4.h_2.b(inputBuffer);
                // Reads at most limit bytes of PCM straight into the codec buffer. The byte count
                // read becomes the queued size.
                int read  = audioRecord.read(inputBuffer, inputBuffer.limit());
                this.encoder.codec.queueInputBuffer(inputBufferIndex, 0, read , 0L, 0);
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // A zero timeout polls without blocking, so a frame may only come out on a later
                // pass.
                int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0L);
                if (outputBufferIndex < 0) {
                    continue;
                }
                ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferIndex);
                j4.h_2.b(outputBuffer);
                // The frame is copied out before release because the codec reuses the buffer
                // afterwards.
                byte[] byteArray = new byte[outputBuffer.remaining()];
                outputBuffer.get(byteArray, 0, byteArray.length);
                codec.releaseOutputBuffer(outputBufferIndex, false);

                AacEncoder aacEncoder = this.encoder;
                aacEncoder.handler.post(new TaskRunner(4, aacEncoder, byteArray));
            }
            return v3.g_2.c;
        } finally {
            // Runs on exit, cancellation or exception. The codec is only stopped here; it is
            // released in AacEncoder.close().
            codec.stop();
            audioRecord.stop();
            audioRecord.release();
        }
    }
}
