// Stand-in for Android starting the app from the launcher, and for its user: providers, BKS, the
// bindable service, microphone permission and input, app data kept across starts; then screen.png,
// texts.txt and leaving. Options -Dapp.{role,mic,tone,data,out,seconds}: see the project notes.
package com.lanvelio.intercom.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import com.lanvelio.intercom.*;
import java.io.*;
import java.nio.*;
import java.nio.file.*;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNsd.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
  static String opt(String k, String d) { return System.getProperty("app." + k, d); }

  static void copy(File from, File to, boolean replace) throws IOException {
    if (replace && to.exists()) Files.walk(to.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    if (!from.exists()) return;
    for (Path p : (Iterable<Path>) Files.walk(from.toPath())::iterator) {
      Path t = to.toPath().resolve(from.toPath().relativize(p).toString());
      if (Files.isDirectory(p)) Files.createDirectories(t);
      else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** Draws the window into file and adds its visible texts, in tree order. */
  static void capture(Window w, File file, StringBuilder texts) throws IOException {
    View v = w.getDecorView();
    Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(b));
    try (OutputStream o = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    addTexts(v, texts);
  }

  static void addTexts(View v, StringBuilder out) {
    if (!v.isShown()) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) addTexts(((ViewGroup) v).getChildAt(i), out);
  }

  /** The microphone: 16-bit stereo 44100 Hz PCM of a sine tone (0 Hz: silence), in real time. */
  public static class Microphone implements ShadowAudioRecord.AudioRecordSource {
    final long t0 = System.nanoTime();
    final double hz;
    long frames;

    public Microphone(double hz) { this.hz = hz; }

    @Override public int readInDirectBuffer(ByteBuffer b, int size, boolean blocking) {
      int n = Math.min(size, b.remaining()) / 4;
      long wait = t0 + (frames + n) * 1_000_000_000L / 44100 - System.nanoTime();
      // A blocking read sleeps until the wall-clock time of its last frame, so 441 frames read
      // from the start return after about 10 ms. Unlike AudioRecord, whose non-blocking read
      // returns only what has already been captured, a non-blocking read here fills all n frames
      // at once, so the stream can run ahead of real time.
      if (blocking && wait > 0) try { Thread.sleep(wait / 1_000_000); } catch (InterruptedException e) { return 0; }
      b.order(ByteOrder.LITTLE_ENDIAN);
      for (int i = 0; i < n; i++, frames++) {
        short s = (short) (8000 * Math.sin(2 * Math.PI * hz * frames / 44100));
        b.putShort(s).putShort(s);
      }
      return n * 4;
    }
  }

  /** The host's part before the launcher starts the app (a silent microphone); tests start the same way. */
  public static ServiceController<IntercomService> boot(Application app, boolean grant) {
    AndroidBks.install();
    Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class);
    Intent si = new Intent(app, IntercomService.class);
    ServiceController<IntercomService> service = Robolectric.buildService(IntercomService.class, si).create();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IntercomService.class), service.get().onBind(si));
    if (grant) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ShadowAudioRecord.setSource(new Microphone(0));
    return service;
  }

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    File data = new File(opt("data", Files.createTempDirectory("app-data").toString())), out = new File(opt("out", "target/app-start"));
    File prefs = new File(app.getDataDir(), "shared_prefs");
    boolean grant = !"deny".equals(opt("mic", "grant"));
    System.out.println("app data: " + data.getAbsolutePath() + ", NSD registry: " + ShadowNsd.DIR);
    copy(new File(data, "shared_prefs"), prefs, false);
    copy(new File(data, "files"), app.getFilesDir(), false);
    if (opt("role", null) != null) PreferenceManager.getDefaultSharedPreferences(app).edit().putString("AppRole", opt("role", null)).commit();

    ServiceController<IntercomService> service = boot(app, grant);
    String tone = opt("tone", "none");
    ShadowAudioRecord.setSource(new Microphone(tone.equals("none") ? 0 : Double.parseDouble(tone)));

    ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = ac.get();
    ShadowActivity.PermissionsRequest answered = null;
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    long last = System.nanoTime(), end = last + (long) (Double.parseDouble(opt("seconds", "5")) * 1e9);
    while (System.nanoTime() < end && !activity.isFinishing()) {
      long now = System.nanoTime();
      main.idleFor(Duration.ofNanos(now - last));
      last = now;
      ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
      if (r != null && r != answered) { // the user answers the permission dialog
        int[] res = new int[r.requestedPermissions.length];
        Arrays.fill(res, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, res);
        answered = r;
      }
      Thread.sleep(10);
    }

    out.mkdirs();
    StringBuilder texts = new StringBuilder();
    capture(activity.getWindow(), new File(out, "screen.png"), texts);
    Dialog d = ShadowDialog.getLatestDialog();
    if (d != null && d.isShowing()) capture(d.getWindow(), new File(out, "dialog.png"), texts.append("--- dialog\n"));
    Files.writeString(new File(out, "texts.txt").toPath(), texts);
    System.out.print("--- texts\n" + texts + "---\n");

    // Leaving: the activity ends, then the service; the app's data is kept for the next start.
    if (!activity.isFinishing()) activity.finish();
    ac.pause().stop().destroy();
    main.idleFor(Duration.ofMillis(100));
    service.destroy();
    main.idle();
    QueuedWork.waitToFinish();
    copy(prefs, new File(data, "shared_prefs"), true);
    copy(app.getFilesDir(), new File(data, "files"), true);
  }
}
