// Stand-in for NsdManager's DNS-SD on the LAN: each registration is a file in a folder shared by the
// app instances on this machine (-Dintercom.nsd.dir, default ${java.io.tmpdir}/intercom-nsd);
// discovery polls it every 500 ms; resolving gives the loopback host.
package com.lanvelio.intercom.host;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdManager.*;
import android.net.nsd.NsdServiceInfo;
import android.os.*;
import java.io.*;
import java.net.InetAddress;
import java.nio.file.*;
import java.util.*;
import org.robolectric.annotation.*;

@Implements(NsdManager.class)
public class ShadowNsd {
  static final File DIR = new File(System.getProperty("intercom.nsd.dir", System.getProperty("java.io.tmpdir") + "/intercom-nsd"));
  static final long PID = ProcessHandle.current().pid();
  static final Map<Object, Object> listeners = new HashMap<>(); // RegistrationListener -> Properties, DiscoveryListener -> Poll
  static final Handler main = new Handler(Looper.getMainLooper());
  static int serial;

  /** Between tests: this process's registrations and listeners are dropped, as when an app ends. */
  @Resetter
  public static void reset() {
    listeners.clear();
    File[] own = DIR.listFiles((d, n) -> n.startsWith(PID + "-"));
    for (File f : own == null ? new File[0] : own) f.delete();
  }

  static String norm(String type) { return type.replaceAll("^\\.+|\\.+$", ""); }

  /** The live registrations (file -> properties); those of ended processes are deleted. */
  static Map<File, Properties> scan() {
    Map<File, Properties> all = new TreeMap<>();
    File[] files = DIR.listFiles((d, n) -> n.endsWith(".svc"));
    for (File f : files == null ? new File[0] : files) {
      Properties p = new Properties();
      try (InputStream in = new FileInputStream(f)) { p.load(in); } catch (IOException e) { continue; }
      if (ProcessHandle.of(Long.parseLong(p.getProperty("pid"))).map(ProcessHandle::isAlive).orElse(false)) all.put(f, p);
      else f.delete();
    }
    return all;
  }

  static Properties find(String name, String type) {
    for (Properties p : scan().values()) if (p.getProperty("type").equals(norm(type)) && p.getProperty("name").equals(name)) return p;
    return null;
  }

  /** As discovery sees it (name, type with Android's trailing dot), or resolved. */
  static NsdServiceInfo info(Properties p, boolean resolved) {
    NsdServiceInfo i = new NsdServiceInfo();
    i.setServiceName(p.getProperty("name"));
    i.setServiceType(p.getProperty("type") + (resolved ? "" : "."));
    if (resolved) {
      // Resolving always gives the loopback address, unlike NsdManager, which gives the
      // advertising host's address. Only the properties stored with the "a." prefix come back as
      // attributes.
      i.setHost(InetAddress.getLoopbackAddress());
      i.setPort(Integer.parseInt(p.getProperty("port")));
      for (String k : p.stringPropertyNames()) if (k.startsWith("a.")) i.setAttribute(k.substring(2), p.getProperty(k));
    }
    return i;
  }

  @Implementation
  protected void registerService(NsdServiceInfo si, int protocol, RegistrationListener l) {
    if (listeners.containsKey(l)) throw new IllegalArgumentException("listener already in use");
    String type = norm(si.getServiceType()), name = si.getServiceName();
    for (int n = 2; find(name, type) != null; n++) name = si.getServiceName() + " (" + n + ")";
    Properties p = new Properties();
    p.putAll(Map.of("name", name, "type", type, "port", "" + si.getPort(), "pid", "" + PID));
    // An attribute with a null value is stored as an empty string. After resolving it therefore
    // reads as an empty value, whereas NsdServiceInfo keeps null for a key without a value.
    si.getAttributes().forEach((k, v) -> p.put("a." + k, v == null ? "" : new String(v, java.nio.charset.StandardCharsets.UTF_8)));
    File f = new File(DIR, PID + "-" + ++serial + ".svc"), tmp = new File(DIR, "tmp-" + f.getName());
    try {
      DIR.mkdirs();
      try (OutputStream out = new FileOutputStream(tmp)) { p.store(out, null); }
      Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE);
      p.put("file", f.getPath());
      listeners.put(l, p);
      si.setServiceName(name);
      main.post(() -> l.onServiceRegistered(si));
    } catch (IOException e) {
      main.post(() -> l.onRegistrationFailed(si, NsdManager.FAILURE_INTERNAL_ERROR));
    }
  }

  @Implementation
  protected void unregisterService(RegistrationListener l) {
    Properties p = (Properties) listeners.remove(l);
    if (p == null) throw new IllegalArgumentException("listener not registered");
    new File(p.getProperty("file")).delete();
    main.post(() -> l.onServiceUnregistered(info(p, false)));
  }

  static class Poll implements Runnable {
    final String type;
    final DiscoveryListener l;
    final Map<File, NsdServiceInfo> known = new HashMap<>();

    Poll(String type, DiscoveryListener l) { this.type = type; this.l = l; }

    public void run() {
      if (listeners.get(l) != this) return;
      Map<File, Properties> now = scan();
      known.keySet().removeIf(f -> !now.containsKey(f) && lost(known.get(f)));
      now.forEach((f, p) -> {
        if (p.getProperty("type").equals(norm(type)) && !known.containsKey(f)) l.onServiceFound(known.computeIfAbsent(f, x -> info(p, false)));
      });
      main.postDelayed(this, 500);
    }

    boolean lost(NsdServiceInfo i) { l.onServiceLost(i); return true; }
  }

  @Implementation
  protected void discoverServices(String serviceType, int protocol, DiscoveryListener l) {
    if (listeners.containsKey(l)) throw new IllegalArgumentException("listener already in use");
    Poll poll = new Poll(serviceType, l);
    listeners.put(l, poll);
    main.post(() -> { l.onDiscoveryStarted(serviceType); poll.run(); });
  }

  @Implementation
  protected void stopServiceDiscovery(DiscoveryListener l) {
    Poll poll = (Poll) listeners.remove(l);
    if (poll == null) throw new IllegalArgumentException("listener not registered");
    main.post(() -> l.onDiscoveryStopped(poll.type));
  }

  @Implementation
  protected void resolveService(NsdServiceInfo si, ResolveListener l) {
    Properties p = find(si.getServiceName(), si.getServiceType());
    main.post(() -> { if (p == null) l.onResolveFailed(si, NsdManager.FAILURE_INTERNAL_ERROR); else l.onServiceResolved(info(p, true)); });
  }
}
