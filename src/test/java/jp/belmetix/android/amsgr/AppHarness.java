/*
 * Test helper that plays the system around the app under Robolectric. deviceOnline prepares Wi-Fi
 * and storage, startMain and startAppAfter launch the screens, and runStartedService creates
 * MyService and wraps its UDP socket so that every packet sent is recorded in sent. shutdown
 * destroys the service and clears static state. The storage folder, service controller and sent
 * list are static and carry over between tests, so each test calls deviceOnline first and shutdown
 * at the end.
 */
package jp.belmetix.android.amsgr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import jp.belmetix.android.amsgr.config.AppSettings;

/**
 * Plays the device around the app: Wi-Fi on this machine's loopback address, mounted storage,
 * and the system's part in starting and binding MyService. The app talks to itself on 127.0.0.1.
 */
final class AppHarness {
  /** One storage folder for the whole run, since the app caches it in static fields. */
  private static File storage;
  /**
   * Set only by runStartedService and cleared only by shutdown. While it is set, further
   * runStartedService calls return the same service.
   */
  private static ServiceController<MyService> serviceController;

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Wi-Fi connected with address 127.0.0.1, external storage mounted and emptied. */
  static void deviceOnline() throws Exception {
    Application app = app();
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
        NetworkInfo.State.CONNECTED));
    WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    wifi.setWifiEnabled(true);
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
    shadowOf(wifi).setConnectionInfo(info);
    // Created once per run and afterwards only emptied, so every test uses the same path.
    if (storage == null) {
      storage = Files.createTempDirectory("amsgr-storage").toFile();
    }
    for (File f : storage.listFiles()) {
      delete(f);
    }
    ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AppSettings.setContext(app);
  }

  static File storage() {
    return storage;
  }

  /**
   * Deletes depth first, because File.delete fails on a folder that still has entries.
   */
  private static void delete(File f) {
    File[] children = f.listFiles();
    if (children != null) {
      for (File c : children) {
        delete(c);
      }
    }
    f.delete();
  }

  /** Runs what is queued on the main looper, as the device's UI thread would. */
  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds, while the app's threads work. */
  static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    // Fails after 20 seconds. The main looper is drained before every check, so results posted
    // there are handled before the condition is read.
    long limit = System.currentTimeMillis() + 20000;
    while (true) {
      idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > limit) {
        throw new AssertionError("timed out waiting for " + what);
      }
      // A short pause between checks lets the app's own threads make progress.
      Thread.sleep(20);
    }
  }

  /** Launches Main as the launcher does and waits until its startup task has finished. */
  static Main startMain() throws InterruptedException {
    // setup runs create, start and resume. Startup counts as over when Main either finishes or
    // shows a dialog instead.
    Main main = Robolectric.buildActivity(Main.class).setup().get();
    waitFor("startup", () -> main.isFinishing()
        || shadowOf(app()).getLatestDialog() != null);
    return main;
  }

  /** Does what the system does with the app's startService: creates and starts MyService. */
  static MyService runStartedService() throws InterruptedException {
    Intent intent = shadowOf(app()).getNextStartedService();
    // With no pending start request, or with a service already running, nothing new is built, and
    // the running service or null is returned.
    if (intent == null || serviceController != null) {
      return serviceController != null ? serviceController.get() : null;
    }
    // Passes flags 0 and start id 1 to the service's start command.
    serviceController = Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
    MyService service = serviceController.get();
    // Registers the service's binder, so later bindService calls by the app receive it directly.
    shadowOf(app()).setComponentNameAndServiceForBindService(
        new ComponentName(app(), MyService.class), service.onBind(intent));
    // The app hears its own announcement and lists itself as a host.
    waitFor("own announcement", () -> AccountRegistry.getAccount("127.0.0.1") != null);
    // Empties what an earlier test recorded, since the list is static. Only packets sent through
    // the new tap below are added from here on.
    sent.clear();
    try {
      // Puts a wrapper in place of the service's static socket, so anything later sent through
      // MyService.socket is recorded.
      MyService.socket = new Tap(MyService.socket);
    } catch (java.net.SocketException e) {
      throw new AssertionError(e);
    }
    return service;
  }

  /** What the app sent over UDP since the service started, as text. */
  static final java.util.List<String> sent =
      java.util.Collections.synchronizedList(new java.util.ArrayList<String>());

  /** Wraps the service's UDP socket so that the test sees each packet the app sends. */
  private static final class Tap extends java.net.DatagramSocket {
    private final java.net.DatagramSocket real;

    Tap(java.net.DatagramSocket real) throws java.net.SocketException {
      // Created unbound with a null address, so the wrapper opens no port of its own and all
      // traffic goes through real.
      super((java.net.SocketAddress) null);
      this.real = real;
    }

    @Override
    public void send(java.net.DatagramPacket p) throws java.io.IOException {
      // Decodes the payload as Windows-31J only for the record. The packet itself is passed on
      // unchanged.
      sent.add(new String(p.getData(), p.getOffset(), p.getLength(), "Windows-31J"));
      real.send(p);
    }

    @Override
    public void receive(java.net.DatagramPacket p) throws java.io.IOException {
      real.receive(p);
    }

    @Override
    public boolean isClosed() {
      return real.isClosed();
    }

    @Override
    public void close() {
      // Closes the wrapped socket first, then the unbound wrapper itself.
      real.close();
      super.close();
    }
  }

  /** The commands (packet kind with flags) of what the app sent, in order. */
  static java.util.List<Long> sentCommands() {
    java.util.List<Long> commands = new java.util.ArrayList<Long>();
    synchronized (sent) {
      for (String packet : sent) {
        // Parses the fifth colon-separated field as a decimal number. A packet with fewer fields
        // throws.
        commands.add(Long.parseLong(packet.split(":")[4]));
      }
    }
    return commands;
  }

  /** The packet kinds (the command's low byte) of what the app sent, in order. */
  static java.util.List<Long> sentKinds() {
    java.util.List<Long> kinds = new java.util.ArrayList<Long>();
    for (long command : sentCommands()) {
      // Keeps the low eight bits. For example, a command of 288 gives kind 288 & 0xff = 32.
      kinds.add(command & 0xff);
    }
    return kinds;
  }

  /** Starts the app up to its center screen with the service running. */
  static CenterActivity startApp() throws InterruptedException {
    return startAppAfter(startMain());
  }

  /** Opens the center screen that Main's startup asked for, with the service running. */
  static CenterActivity startAppAfter(Main main) throws InterruptedException {
    // Takes the intent Main asked for before starting the service, so the center screen opens with
    // the same extras.
    Intent next = shadowOf(main).getNextStartedActivity();
    runStartedService();
    return Robolectric.buildActivity(CenterActivity.class, next).setup().get();
  }

  /** Opens the activity that the given one started, as the system would. */
  static <T extends Activity> T follow(Activity from, Class<T> type) {
    return followController(from, type).get();
  }

  static <T extends Activity> ActivityController<T> followController(Activity from, Class<T> type) {
    Intent next = shadowOf(from).getNextStartedActivity();
    // Fails the test when no activity was started or when a different class was asked for.
    if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
      throw new AssertionError("expected " + type.getSimpleName() + " to be started, was " + next);
    }
    return Robolectric.buildActivity(type, next).setup();
  }

  /** Writes a message to this host on a new send screen and sends it, as a user does. */
  static void sendToSelf(CenterActivity center, String text, boolean sealed, boolean locked) throws Exception {
    center.findViewById(R.id.new_msg).performClick();
    ActivityController<SendActivity> controller =
        followController(center, SendActivity.class);
    SendActivity send = controller.get();
    TableLayout table = (TableLayout) send.findViewById(R.id.host_table);
    // Waits until the table has two rows, then taps the second. This device is the only host known
    // here.
    waitFor("host row", () -> table.getChildCount() == 2);
    table.getChildAt(1).performClick();
    ((EditText) send.findViewById(R.id.msg)).setText(text);
    ((CheckBox) send.findViewById(R.id.sealed)).setChecked(sealed);
    ((CheckBox) send.findViewById(R.id.locked)).setChecked(locked);
    send.findViewById(R.id.send).performClick();
    // Fails the test if pressing send did not finish the send screen.
    if (!send.isFinishing()) {
      throw new AssertionError("send screen stayed open");
    }
    // Runs the rest of the lifecycle, so the send screen is torn down as after a real finish.
    controller.pause().stop().destroy();
  }

  /** Opens a received message on the center screen, as its notification's intent does. */
  static ReceiveActivity openReceived(CenterActivity center, TransferInfo info) {
    // Builds the extras a notification's intent carries: request kind 2, and the received
    // message's tag as its message number.
    center.onNewIntent(new Intent().putExtra("key_next_request", 2)
        .putExtra("key_msg_no", info.getTag()));
    return follow(center, ReceiveActivity.class);
  }

  /** Taps a locked message's open button and answers the password dialog. */
  static void openLocked(ReceiveActivity receive, String password) {
    receive.findViewById(R.id.secret).performClick();
    receive.passwordInput.setText(password);
    // Dialog id 0 is the password dialog, and android.R.id.button1 is its positive button.
    shadowOf(receive).getDialogById(0).findViewById(android.R.id.button1).performClick();
    idle();
  }

  /** Stops the service (its threads end and free port 2425) and clears the app's static state. */
  static void shutdown() throws Exception {
    // The service is kept in a local before the controller is cleared, so the wait below can still
    // check its threads.
    MyService service = serviceController == null ? null : serviceController.get();
    if (serviceController != null) {
      serviceController.destroy();
      serviceController = null;
    }
    // Closes UdpReceiveThread's socket as well as destroying the service.
    UdpReceiveThread.closeSocket();
    AppSettings.setContext(app());
    AppSettings.resetState();
    AppSettings.setServiceStarted(false);
    // Clears the private static dataDirectory by reflection, so the next test resolves it again
    // from its own storage.
    Field dir = AppSettings.class.getDeclaredField("dataDirectory");
    dir.setAccessible(true);
    dir.set(null, null);
    long limit = System.currentTimeMillis() + 5000;
    // Waits up to 5 seconds for both ports to be free and, when a service existed, for its
    // heartbeat and listener to stop. It returns without error if the time runs out.
    while ((!(NetworkUtil.isUdpPortFree() && NetworkUtil.isTcpPortFree()) || service != null
        && (service.heartbeat.isRunning() || service.listener.isRunning()))
        && System.currentTimeMillis() < limit) {
      Thread.sleep(20);
    }
  }
}
