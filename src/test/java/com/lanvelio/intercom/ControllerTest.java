/*
 * Robolectric tests of the controller role against terminals built from the app's own SoundServer,
 * each with a fresh access code and device id and advertised through NsdManager under ShadowNsd.
 * setUp saves Controller as the role and Desk as the name, boots the service, and waits for the
 * ClientView. Helpers then read the terminal list and status, pick a terminal, wait for the access
 * code form or an error dialog, and submit or dismiss it. tearDown unregisters and closes every
 * Term before it destroys the activity and service.
 */
package com.lanvelio.intercom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.nsd.*;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import com.google.zxing.client.android.Intents;
import com.lanvelio.Intercom.R;
import com.lanvelio.intercom.host.*;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNsd.class)
public class ControllerTest {
  static { // the NSD stand-in reads its registry folder once, when it is first used
    try { System.setProperty("intercom.nsd.dir", Files.createTempDirectory("nsd-ctl").toString()); } catch (IOException e) { throw new UncheckedIOException(e); }
  }

  /** A terminal built from the app's own SoundServer, advertised through NsdManager. */
  class Term implements SoundServerListener, NsdManager.RegistrationListener {
    final Networking net = new Networking();
    /**
     * code is the string form of a newly generated key, the text a user types into the form; did
     * is a random UUID published as the did attribute.
     */
    final String code = SecurityManager.keyToString(SecurityManager.generateKey()), did = UUID.randomUUID().toString();
    final SoundServer server = new SoundServer(net, this, code);
    final List<String> events = new ArrayList<>();
    boolean registered;

    /**
     * A port of 0 advertises the server's own port; any other port advertises a different
     * listener, as the error test does. Each Term joins terms so that tearDown closes it.
     */
    Term(String name, int port) { server.startServer(); advertise(name, port == 0 ? server.getPort() : port); terms.add(this); }
    void advertise(String name, int port) {
      NsdServiceInfo i = new NsdServiceInfo();
      i.setServiceName(name); i.setServiceType("_intercom._tcp"); i.setPort(port); i.setAttribute("did", did);
      nsd.registerService(i, NsdManager.PROTOCOL_DNS_SD, this);
      registered = true;
    }
    void unregister() { if (registered) nsd.unregisterService(this); registered = false; }
    /**
     * Events record +name for each connection and - for each disconnection, so connect, disconnect
     * and reconnect read +Desk, -, +Desk.
     */
    public void onClientConnected(String id, String name) { events.add("+" + name); }
    public void onClientDisconnected(String id) { events.add("-"); }
    public void onAudioReceived(String id, byte[] p) { }
    public void callSoundServerClientConnected(String id, String n) { DefaultImpls.callSoundServerClientConnected(this, id, n); }
    public void callSoundServerClientDisconnected(String id) { DefaultImpls.callSoundServerClientDisconnected(this, id); }
    public void callSoundServerHandleReceivedAudio(String id, byte[] p) { DefaultImpls.callSoundServerHandleReceivedAudio(this, id, p); }
    public void onRegistrationFailed(NsdServiceInfo i, int e) { }
    public void onUnregistrationFailed(NsdServiceInfo i, int e) { }
    public void onServiceRegistered(NsdServiceInfo i) { }
    public void onServiceUnregistered(NsdServiceInfo i) { }
  }

  final List<Term> terms = new ArrayList<>();
  NsdManager nsd;
  ServiceController<IntercomService> service;
  ActivityController<MainActivity> ac;
  MainActivity activity;

  @Before
  public void setUp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Reads the private DIR by reflection and deletes files that start with this process id and a
    // dash, so terminals registered by earlier tests in this JVM are not discovered again; a null
    // from listFiles is treated as empty.
    java.lang.reflect.Field dir = ShadowNsd.class.getDeclaredField("DIR");
    dir.setAccessible(true); // registrations left by earlier tests of this process go
    File[] old = ((File) dir.get(null)).listFiles((d, n) -> n.startsWith(ProcessHandle.current().pid() + "-"));
    for (File f : old == null ? new File[0] : old) f.delete();
    // Desk is the name the terminals see, hence the +Desk events.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("AppRole", "Controller").putString("NetName", "Desk").commit();
    nsd = app.getSystemService(NsdManager.class);
    service = AppStart.boot(app, true);
    ac = Robolectric.buildActivity(MainActivity.class).setup();
    activity = ac.get();
    await(() -> view() != null);
  }

  @After
  public void tearDown() {
    for (Term t : terms) { t.unregister(); t.server.close(); t.net.close(); }
    ac.pause().stop().destroy();
    service.destroy();
    // Runs whatever the destroy calls left queued on the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  void await(BooleanSupplier c) throws InterruptedException {
    // Gives each condition 10 seconds of real time (10_000_000_000 ns); each round advances the
    // looper 20 ms and sleeps 5 ms.
    for (long end = System.nanoTime() + 10_000_000_000L; !c.getAsBoolean(); Thread.sleep(5)) {
      assertTrue("timed out", System.nanoTime() < end);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
  }

  ClientView view() {
    for (ScreenItem s : activity.screens) if (s instanceof ClientView) return (ClientView) s;
    return null;
  }

  ScreenItem top() { return activity.screens.get(activity.screens.size() - 1); }

  List<String> listed() {
    ViewGroup list = view().getView().findViewById(R.id.terminalList);
    List<String> names = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) names.add(((Button) list.getChildAt(i)).getText().toString());
    return names;
  }

  void pick(String name) throws InterruptedException {
    await(() -> listed().contains(name));
    ViewGroup list = view().getView().findViewById(R.id.terminalList);
    // The index is recomputed after the wait, because the list may have changed meanwhile.
    list.getChildAt(listed().indexOf(name)).performClick();
  }

  String status() { return ((TextView) view().getView().findViewById(R.id.status)).getText().toString(); }

  /** The access code form once it is asked for (a dialog other than the one before). */
  AccessCodeDialog form(AccessCodeDialog before) throws InterruptedException {
    // Comparing with before tells a second form from the first after a wrong code; the form must
    // also be showing.
    await(() -> top() instanceof TextScreenItem && ((TextScreenItem) top()).form != before && ((TextScreenItem) top()).form.dialog.isShowing());
    return ((TextScreenItem) top()).form;
  }

  void submit(AccessCodeDialog f, String code) {
    // A null code keeps the text already in the field, as after a scan.
    if (code != null) f.passwordField.setText(code);
    f.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  void connected(Term t, String name) throws InterruptedException {
    await(() -> status().equals("Connected to " + name) && t.events.contains("+Desk"));
    assertTrue(top() instanceof ClientView);
    // A successful connect stores the terminal's code under its device id.
    assertEquals(t.code, activity.securityManager.getKey(t.did));
  }

  /** The error dialog's text; dismissing it with Ok. */
  String dismissError() throws InterruptedException {
    await(() -> top() instanceof ClientView && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
    String msg = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    await(() -> !d.isShowing());
    return msg;
  }

  // Terminals listed by collator order, a lost one leaves; code asked, wrong one asked again, right one connects; Disconnect; no code the next time.
  @Test
  public void discoversPairsDisconnectsAndReconnects() throws Exception {
    Term beta = new Term("Beta", 0), alpha = new Term("alpha", 0);
    await(() -> listed().size() == 2);
    // Collator order ignores case here, so alpha comes before Beta; a plain String comparison
    // would put Beta first, because uppercase sorts earlier.
    assertEquals(List.of("alpha", "Beta"), listed());
    assertEquals("Select a terminal", status());
    beta.unregister();
    await(() -> listed().size() == 1);
    assertEquals(List.of("alpha"), listed());

    pick("alpha");
    AccessCodeDialog first = form(null);
    // A newly generated key serves as a wrong code, so the form is asked for again.
    submit(first, SecurityManager.keyToString(SecurityManager.generateKey()));
    AccessCodeDialog second = form(first);
    // After the wrong code nothing is stored and the terminal has seen no client.
    assertNull(activity.securityManager.getKey(alpha.did));
    assertTrue(alpha.events.isEmpty());
    submit(second, alpha.code);
    connected(alpha, "alpha");

    view().getView().findViewById(R.id.disconnect).performClick();
    await(() -> alpha.events.contains("-"));
    assertNull(view().controller);
    // Disconnecting clears the controller but keeps alpha in the list.
    assertEquals(List.of("alpha"), listed());

    Dialog last = ShadowDialog.getLatestDialog();
    pick("alpha");
    await(() -> alpha.events.size() == 3);
    connected(alpha, "alpha");
    // The stored key is used: no new dialog appears between the two picks.
    assertSame(last, ShadowDialog.getLatestDialog());
    assertEquals(List.of("+Desk", "-", "+Desk"), alpha.events);
  }

  // The code scanned as a QR code (the form's Scan button, the scanner's result) fills the form and connects.
  @Test
  public void scannedCodeConnects() throws Exception {
    Term t = new Term("Hall", 0);
    pick("Hall");
    AccessCodeDialog f = form(null);
    // The neutral button starts the scanner for a result.
    f.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, t.code));
    assertEquals(t.code, f.passwordField.getText().toString());
    // The form stays open after being filled, so the code must still be submitted.
    assertTrue(f.dialog.isShowing());
    submit(f, null);
    connected(t, "Hall");
  }

  // Errors: a terminal answering "unsupported version", and one gone before it is resolved; dismissing stops the controller.
  @Test
  public void errorsStopTheController() throws Exception {
    // Listens on a free port; the Term below advertises this port instead of its own server's.
    try (ServerSocket old = new ServerSocket(0)) {
      Thread fake = new Thread(() -> { // handshake: nonce out; version, name, proof in; status 2
        try (Socket s = old.accept()) {
          DataInputStream in = new DataInputStream(s.getInputStream());
          DataOutputStream out = new DataOutputStream(s.getOutputStream());
          out.write(new byte[16]);
          in.readInt(); in.readUTF(); in.readFully(new byte[32]);
          out.writeInt(2);
          out.flush();
        } catch (IOException e) { }
      });
      fake.start();
      Term t = new Term("Old", old.getLocalPort());
      pick("Old");
      // The real code is submitted; the failure comes from the answer the fake thread sends.
      submit(form(null), t.code);
      ClientController c = view().controller;
      assertEquals("The terminal runs an unsupported version", dismissError());
      assertFalse(c.running);
      assertNull(view().controller);
      assertNull(service.get().client);
      // Waits up to 5 seconds for the fake thread before the socket is closed.
      fake.join(5000);
    }

    Term gone = new Term("Gone", 0);
    await(() -> listed().contains("Gone"));
    gone.unregister(); // picked before discovery notices
    pick("Gone");
    ClientController c = view().controller;
    // Picking a service that no longer exists fails to resolve and shows this error.
    assertEquals("Unable to resolve information for Gone", dismissError());
    assertFalse(c.running);
    assertNull(view().controller);
  }

  // A key stored under the service name moves to the terminal's id and connects with no code asked.
  @Test
  public void keyUnderServiceNameMovesToDeviceId() throws Exception {
    Term t = new Term("Porch", 0);
    // The key is saved under the service name, not under the device id.
    activity.securityManager.setKey("Porch", t.code);
    pick("Porch");
    connected(t, "Porch");
    assertNull(activity.securityManager.getKey("Porch"));
    // No dialog was ever shown, so the code was never asked for.
    assertNull(ShadowDialog.getLatestDialog());
  }
}
