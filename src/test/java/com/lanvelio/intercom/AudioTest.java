/*
 * Robolectric tests of audio: microphone PCM reaching an accepted controller, controller audio
 * played on a Terminal, the idle sweep that stops a silent sender along with its log text, and the
 * encoder's session restart and close. Played buffers are collected by an AudioTrack data listener
 * that is added in setUp and removed in tearDown. Warnings are read from the AudioStreamManager
 * log tag.
 */
package com.lanvelio.intercom;

import static android.os.Looper.getMainLooper;
import static com.lanvelio.intercom.TerminalTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.*;
import android.util.Log;
import com.lanvelio.intercom.host.ShadowNsd;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.*;
import kotlinx.coroutines.Job;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
// The idle sweep's monotonic clock (System.nanoTime in these classes) follows the looper's clock.
@Config(shadows = ShadowNsd.class,
    instrumentedPackages = {"r4.", "com.lanvelio.intercom.ActionRunnable", "com.lanvelio.intercom.AudioStreamManager"})
public class AudioTest {
  static { freshNsdDir(); }
  final List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
  final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.add(data);
  Terminal t;

  @Before public void setUp() { ShadowAudioTrack.addAudioDataListener(speaker); }

  @After public void tearDown() {
    ShadowAudioTrack.removeAudioDataListener(speaker);
    if (t != null) t.close();
  }

  static AudioStreamManager manager() {
    return new AudioStreamManager(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class));
  }

  static List<String> warnings() {
    return ShadowLog.getLogsForTag("AudioStreamManager").stream().filter(i -> i.type == Log.WARN).map(i -> i.msg).toList();
  }

  // Mic PCM reaches an accepted controller unchanged, and only then; controller audio plays on the Terminal.
  @Test public void audioFlowsBothWays() {
    t = new Terminal();
    int r = reads.get();
    await(() -> reads.get() > r + 20);
    idle(10);
    // Before any controller is accepted the sequence number stays at 0, although the microphone is
    // already being read.
    assertEquals(0, t.server().soundServer.sequenceNumber);

    Ctl c = t.connect("alpha", t.view().accessKey);
    assertEquals("accepted", c.state);
    await(() -> c.audio.size() >= 10);
    List<byte[]> frames = List.copyOf(c.audio);
    ByteBuffer all = ByteBuffer.allocate(frames.size() * 512);
    for (byte[] f : frames) { assertEquals(512, f.length); all.put(f); }
    all.flip();
    // Frames are 512 bytes, 128 ints each. The ints must rise by one across frame borders, so a
    // first value of 40 must be followed by 41, 42 and so on; a lost, reordered or altered frame
    // breaks the run.
    for (int first = all.getInt(0), i = 0; all.hasRemaining(); i++) assertEquals(first + i, all.getInt());

    byte[][] sent = {new byte[300], new byte[512], new byte[7]};
    // Three sizes, below, at and above 512 bytes, are filled with 1, 2 and 3 so each played buffer
    // can be matched to what was sent.
    for (int i = 0; i < sent.length; i++) { Arrays.fill(sent[i], (byte) (i + 1)); c.client.send(sent[i]); }
    await(() -> played.size() >= sent.length);
    for (int i = 0; i < sent.length; i++) assertArrayEquals(sent[i], played.get(i));
    assertEquals(1, t.service.get()._common.audioRouter.decoders.size());
  }

  // Idle sweep: a sender idle over 800 ms loses decoder and track, is logged, and the sweep stops.
  @Test public void idleSenderIsStopped() {
    AudioStreamManager m = manager();
    m.play("ctl", new byte[4]);
    AudioStreamManager.Player p = m.decoders.get("ctl");
    // After 500 ms the sender is still under the 800 ms limit and keeps its player.
    idle(500);
    assertSame(p, m.decoders.get("ctl"));
    // At 1000 ms the sender is over the limit: its decoder is removed, its track is left
    // uninitialized, and one warning is logged.
    idle(500);
    assertTrue(m.decoders.isEmpty());
    assertEquals(AudioTrack.STATE_UNINITIALIZED, p.track.getState());
    assertEquals(List.of("client inactive 1s - stopping playback"), warnings());
    // Duration.ZERO means nothing is left scheduled on the main looper, so the sweep did not
    // schedule itself again.
    assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
  }

  // Inactive duration text as Kotlin's Duration prints it; exactly 800 ms keeps the player.
  @Test public void inactiveDurationText() {
    AudioStreamManager m = manager();
    Object[][] cases = {{800L, null}, {850L, "850ms"}, {1500L, "1.5s"}, {65_000L, "1m 5s"}, {86_700_000L, "1d 0h 5m"}};
    for (Object[] c : cases) {
      ShadowLog.clear();
      m.play("ctl", new byte[4]);
      // Moves the player's clock back in nanoseconds, so 1500 ms becomes 1_500_000_000 and the
      // player reads as idle that long without any waiting.
      m.decoders.get("ctl").clockOffset -= (Long) c[0] * 1_000_000L;
      // Runs the action directly; its warnings and removals are checked next.
      new ActionRunnable(3, m).run();
      assertEquals(c[1] == null ? List.of() : List.of("client inactive " + c[1] + " - stopping playback"), warnings());
      // At exactly 800 ms the player stays and nothing is logged; every longer case removes it.
      assertEquals(c[1] == null, m.decoders.containsKey("ctl"));
    }
    m.close();
  }

  // Encoder: a session reads the mic, stops, starts again, and close() ends it.
  @Test public void encoderRestartsAndCloses() {
    ShadowAudioRecord.setSource(mic());
    AacEncoder e = new AacEncoder(new MultiActionCallback(2, new IntercomService()));
    e.startEncoding();
    Job first = e.session;
    int r = reads.get();
    await(() -> reads.get() > r + 5);
    e.stopSession();
    assertNull(e.session);
    assertTrue(first.isCancelled() && first.isCompleted());
    int stopped = reads.get();
    // After stopSession, 100 ms of looper time must add no reads, showing the microphone is no
    // longer read.
    idle(100);
    assertEquals(stopped, reads.get());
    e.startEncoding();
    Job second = e.session;
    assertNotSame(first, second);
    await(() -> reads.get() > stopped + 5);
    e.close();
    assertNull(e.session);
    assertTrue(second.isCompleted());
  }
}
