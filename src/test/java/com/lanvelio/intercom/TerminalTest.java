/*
 * Runs Robolectric tests that start the app as a Terminal and drive it the way a user and remote
 * controllers would. The service is booted through AppStart, a counting fake microphone is
 * installed, and ShadowNsd keeps its adverts in a fresh temporary folder. The Terminal helper
 * holds the service and activity controllers and a Networking instance shared by the Ctl
 * controllers, which connect over loopback to the advertised port. Terminal's constructor and
 * launch must finish before view(), registration() or connect() are used. tearDown closes each
 * test's Terminal so the next test starts without an advert or open sockets.
 */
package com.lanvelio.intercom;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.*;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanvelio.Intercom.R;
import com.lanvelio.intercom.host.*;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNsd.class)
public class TerminalTest {
  static { freshNsdDir(); }
  static final AtomicInteger reads = new AtomicInteger();
  /**
   * The terminal under test, left null by tests that need none, so tearDown closes only what a
   * test started.
   */
  Terminal t;

  /**
   * The property must be set before ShadowNsd first reads it, because ShadowNsd fixes DIR when the
   * class loads; the static block above calls this at TerminalTest's class initialisation.
   */
  static void freshNsdDir() {
    try { System.setProperty("intercom.nsd.dir", "" + Files.createTempDirectory("nsd")); }
    catch (IOException e) { throw new UncheckedIOException(e); }
  }

  // The microphone: consecutive big-endian ints, at about real-time pace.
  static ShadowAudioRecord.AudioRecordSource mic() {
    // next keeps counting across reads, so the audio forms one rising sequence; a read of size 10
    // into a buffer with 10 bytes left writes the ints next and next+1 and returns 8.
    return new ShadowAudioRecord.AudioRecordSource() {
      int next;
      @Override public int readInDirectBuffer(ByteBuffer b, int size, boolean blocking) {
        try { Thread.sleep(3); } catch (InterruptedException e) { return 0; }
        b.order(ByteOrder.BIG_ENDIAN);
        int n = Math.min(size, b.remaining()) / 4;
        for (int i = 0; i < n; i++) b.putInt(next++);
        reads.incrementAndGet();
        return n * 4;
      }
    };
  }

  /**
   * Posted tasks, including every ShadowNsd callback, run only when the main looper's clock is
   * advanced like this.
   */
  static void idle(long ms) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  /**
   * Each round advances the looper by 10 ms and sleeps 3 ms of real time so socket threads can
   * progress, giving at most 3000 rounds (30 s of looper time) before the final assertion fails
   * with "timed out".
   */
  static void await(BooleanSupplier done) {
    for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
      idle(10);
      try { Thread.sleep(3); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  /**
   * state is volatile so that a write made on any thread is seen by await's polling on the test
   * thread; it holds "accepted", "invalid", "unsupported" or a failure message, and the on*
   * callbacks are ignored.
   */
  static class Ctl implements SoundClientListener {
    final SoundClient client;
    final List<byte[]> audio = Collections.synchronizedList(new ArrayList<>());
    volatile String state;
    Ctl(Networking net, int port, String name, String code) {
      client = new SoundClient(net, this);
      client.connect(InetAddress.getLoopbackAddress().getHostAddress(), port, name, code);
    }
    public void callSoundClientConnectionEstablished() { state = "accepted"; }
    public void callSoundClientInvalidPassword() { state = "invalid"; }
    public void callSoundClientUnsupportedTerminalVersion() { state = "unsupported"; }
    public void callSoundClientFailure(String message) { state = message; }
    public void callSoundClientHandleReceivedAudio(byte[] packet) { audio.add(packet); }
    public void onFailure(String m) {}
    public void onConnectionEstablished() {}
    public void onInvalidPassword() {}
    public void onUnsupportedTerminalVersion() {}
    public void onAudioReceived(byte[] p) {}
  }

  static class Terminal {
    final Application app = RuntimeEnvironment.getApplication();
    final Networking net = new Networking();
    final ServiceController<IntercomService> service;
    ActivityController<MainActivity> ac;

    Terminal() {
      // commit writes synchronously, so the Terminal role is stored before boot starts the service
      // that reads it.
      PreferenceManager.getDefaultSharedPreferences(app).edit().putString("AppRole", "Terminal").commit();
      service = AppStart.boot(app, true);
      // Replaces the silent Microphone that boot installs with the counting source above.
      ShadowAudioRecord.setSource(mic());
      launch();
    }

    void launch() {
      ac = Robolectric.buildActivity(MainActivity.class).setup();
      // The advertised name can differ from the requested one, since ShadowNsd appends " (2)" when
      // the folder already holds that name, so launch also waits until the status view shows the
      // name actually registered.
      await(() -> service.get()._common.serverController.session != null && registration() != null
          && registration().getProperty("name").equals("" + view().statusView.getText()));
    }

    ServerView view() {
      List<ScreenItem> s = ac.get().screens;
      // The top screen is the last item of screens; the result is null when the list is empty or
      // the top is not a ServerView.
      return s.isEmpty() || !(s.get(s.size() - 1) instanceof ServerView) ? null : (ServerView) s.get(s.size() - 1);
    }

    IntercomService.Server server() { return service.get().server; }

    Properties registration() {
      // The map is ShadowNsd's listeners table; the entry for the view's registration listener is
      // the Properties stored at registration, and it counts only while its file exists, because
      // unregistering deletes the file.
      Map<?, ?> ads = ReflectionHelpers.getStaticField(ShadowNsd.class, "listeners");
      Object p = view() == null ? null : ads.get(view().registrationListener);
      return p instanceof Properties q && new File(q.getProperty("file")).exists() ? q : null;
    }

    Ctl connect(String name, String code) {
      Ctl c = new Ctl(net, Integer.parseInt(registration().getProperty("port")), name, code);
      // A refused connection returns as soon as any state is set, but an accepted one also waits
      // until the server lists a client with this name, so the client table can be checked
      // straight away.
      await(() -> c.state != null && (!c.state.equals("accepted") || server().clients.stream().anyMatch(p -> p.second.equals(name))));
      return c;
    }

    void close() {
      // After a test has already destroyed the current activity, it is not driven through its
      // lifecycle a second time.
      if (!ac.get().isDestroyed()) ac.pause().stop().destroy();
      service.destroy();
      net.close();
      // Lets callbacks posted during shutdown, such as onServiceUnregistered, run before the next
      // test starts.
      idle(100);
    }
  }

  @After public void tearDown() { if (t != null) t.close(); }

  static String qr(ImageView v) throws Exception {
    Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
    int w = b.getWidth(), h = b.getHeight();
    int[] px = new int[w * h];
    b.getPixels(px, 0, w, 0, 0, w, h);
    // ZXing throws if no QR code is found, so a missing or broken code fails the test rather than
    // returning a wrong string.
    return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
  }

  static void touch(Activity a, View at) {
    Rect r = new Rect();
    at.getGlobalVisibleRect(r);
    // Only ACTION_DOWN is dispatched, at the centre of the view's visible rectangle on screen.
    a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
  }

  static List<String> rows(TableLayout table) {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < table.getChildCount(); i++) names.add(((TextView) ((TableRow) table.getChildAt(i)).getChildAt(0)).getText() + "");
    return names;
  }

  // Start: notification, NSD advert, code and QR panel, controllers accepted / refused / listed / removed, other version told.
  @Test public void terminalAdvertisesShowsCodeAndServesControllers() throws Exception {
    t = new Terminal();
    ServerView v = t.view();
    // The service's notification is the first one posted.
    Notification n = shadowOf(t.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("Tiny Intercom terminal is active", n.extras.getString(Notification.EXTRA_TITLE));
    Properties reg = t.registration();
    assertEquals("_intercom._tcp", reg.getProperty("type"));
    assertEquals(Build.MODEL, reg.getProperty("name"));
    assertEquals(t.server().soundServer.getPort(), Integer.parseInt(reg.getProperty("port")));
    assertEquals(PreferenceManager.getDefaultSharedPreferences(t.app).getString("DeviceId", null), reg.getProperty("a.did"));
    assertEquals(Build.MODEL, "" + v.statusView.getText());

    // The password view stays hidden until the QR code is touched, and touching the status line
    // hides it again.
    assertEquals(View.GONE, v.passwordView.getVisibility());
    v.getView().findViewById(R.id.showCode).performClick();
    idle(100);
    assertTrue(v.accessCodeView.isShown());
    assertEquals(v.accessKey, "" + v.accessCodeView.getText());
    assertEquals(v.accessKey, qr(v.accessCodeQr));
    touch(v.activity, v.accessCodeQr);
    assertEquals(View.VISIBLE, v.passwordView.getVisibility());
    touch(v.activity, v.statusView);
    assertEquals(View.GONE, v.passwordView.getVisibility());

    Ctl bravo = t.connect("Bravo", v.accessKey), alpha = t.connect("alpha", v.accessKey);
    assertEquals("accepted", bravo.state);
    // The rows are expected as alpha then Bravo, although Bravo connected first and plain String
    // order would put "B" (66) before "a" (97).
    assertEquals(List.of("alpha", "Bravo"), rows(v.clientTable));
    assertEquals("invalid", t.connect("wrong", SecurityManager.keyToString(new byte[16])).state);
    bravo.client.close();
    await(() -> t.server().clients.size() == 1);
    assertEquals(List.of("alpha"), rows(v.clientTable));

    // The raw socket checks the refusal of a newer protocol: the first 16 bytes the server sends
    // are read and ignored, the reply must be the int 2, and then the stream must end.
    try (Socket s = new Socket(InetAddress.getLoopbackAddress(), t.server().soundServer.getPort())) {
      // With a timeout, a server that never answers fails the test with an exception instead of
      // blocking it.
      s.setSoTimeout(5000);
      DataInputStream in = new DataInputStream(s.getInputStream());
      in.readFully(new byte[16]);
      new DataOutputStream(s.getOutputStream()).writeInt(SoundServer.PROTOCOL_VERSION + 1);
      assertEquals(2, in.readInt());
      assertEquals(-1, in.read());
    }
  }

  // Reset access key: confirmed, new code and QR, re-advertised, old code refused, new key kept across a restart.
  @Test public void resetAccessKeyReplacesAndKeepsTheKey() throws Exception {
    t = new Terminal();
    ServerView v = t.view();
    String old = v.accessKey;
    Ctl before = t.connect("before", old);
    v.getView().findViewById(R.id.reset).performClick();
    idle(100);
    // The reset button opens this confirmation dialog, and the key changes only after its positive
    // button is pressed.
    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Reset Access Key", "" + ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(100);
    String key = v.accessKey;
    assertNotEquals(old, key);
    assertEquals(key, "" + v.accessCodeView.getText());
    assertEquals(key, qr(v.accessCodeQr));
    // Resetting the key drops the connected clients, so the test waits until the server has none
    // and the earlier controller has left the "accepted" state.
    await(() -> t.server().clients.isEmpty() && !"accepted".equals(before.state));
    // The advert must exist again and point at the same sound server port.
    assertEquals(t.server().soundServer.getPort(), Integer.parseInt(t.registration().getProperty("port")));
    assertEquals("invalid", t.connect("old", old).state);
    assertEquals("accepted", t.connect("new", key).state);

    // Only the activity is destroyed while the service keeps running, so the fresh view must load
    // the stored key instead of making a new one.
    t.ac.pause().stop().destroy();
    t.launch();
    assertEquals(key, t.view().accessKey);
    assertEquals("accepted", t.connect("again", key).state);
  }

  // Key codes: XXXX-... round trip, case and separators ignored, malformed codes give null.
  @Test public void keyCodeRules() {
    byte[] k = SecurityManager.generateKey();
    String code = SecurityManager.keyToString(k);
    // The pattern is 39 characters: eight groups of four upper-case hex digits joined by seven
    // dashes, which is 32 hex digits.
    assertTrue(code, code.matches("([0-9A-F]{4}-){7}[0-9A-F]{4}"));
    assertArrayEquals(k, SecurityManager.stringToKey(code));
    // Lower-case letters and spaces in place of dashes must parse to the same bytes.
    assertArrayEquals(k, SecurityManager.stringToKey(code.toLowerCase().replace('-', ' ')));
    // "ZZ" keeps the length and layout of a valid code but uses non-hex digits, so only the
    // characters themselves are tested.
    for (String bad : new String[] {"garbage", "ZZ" + code.substring(2)})
      assertNull(bad, SecurityManager.stringToKey(bad));
  }
}
