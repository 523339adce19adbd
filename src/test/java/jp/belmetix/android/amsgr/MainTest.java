/*
 * Robolectric tests of startup through Main and of restarting the service's receivers. A normal
 * start shows the port status, finishes Main, starts MyService, opens the log database, and hands
 * off to CenterActivity with its received counter hidden. Without an active network, Main only
 * shows a failure dialog whose positive button ends it.
 */
package jp.belmetix.android.amsgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import java.io.IOException;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

  @Before
  public void setUp() throws Exception {
    AppHarness.deviceOnline();
  }

  @After
  public void tearDown() throws Exception {
    AppHarness.shutdown();
  }

  @Test
  public void startupOpensCenterScreenAndStartsService() throws Exception {
    Main main = AppHarness.startMain();
    String status = ((TextView) main.findViewById(R.id.init_status)).getText().toString();
    assertTrue(status, status.contains(main.getString(R.string.startup_init_port_msg)));
    assertTrue(main.isFinishing());
    // The application shadow returns the first start intent queued since the test began.
    Intent service = shadowOf(AppHarness.app()).getNextStartedService();
    assertEquals(MyService.class.getName(), service.getComponent().getClassName());
    assertTrue(LogDatabase.isOpen());
    CenterActivity center = AppHarness.follow(main, CenterActivity.class);
    assertEquals(android.view.View.GONE, center.findViewById(R.id.recv_num).getVisibility());
  }

  @Test
  public void stoppedReceiversStartAgainOnTheNextStart() throws Exception {
    AppHarness.startApp();
    MyService service = AppHarness.runStartedService();
    // Both receivers are stopped by hand, and accounts are cleared. The announcement awaited after
    // onStart can then only come from receivers started again.
    service.listener.close();
    UdpReceiveThread.closeSocket();
    AppHarness.waitFor("receivers stopped", () -> !service.heartbeat.isRunning() && !service.listener.isRunning());
    AccountRegistry.clearAccounts();
    // A fresh start with start id 2 has to bring both receivers back.
    service.onStart(new Intent(), 2);
    AppHarness.waitFor("own announcement", () -> AccountRegistry.getAccount("127.0.0.1") != null);
    AppHarness.waitFor("file port", () -> {
      // The connect succeeds only once the listener accepts again. try-with-resources closes the
      // probe socket, and an IOException means not yet.
      try (Socket socket = new Socket("127.0.0.1", 2425)) {
        return true;
      } catch (IOException e) {
        return false;
      }
    });
  }

  @Test
  public void withoutWifiTheFailureDialogExits() throws Exception {
    ConnectivityManager cm = (ConnectivityManager) AppHarness.app()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // No active network makes Main report the failure instead of starting the center screen.
    shadowOf(cm).setActiveNetworkInfo(null);
    Main main = AppHarness.startMain();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    String message = shadowOf(dialog).getMessage().toString();
    assertTrue(message, message.contains(main.getString(R.string.startup_failed_network_msg)));
    assertTrue(shadowOf(main).getNextStartedActivity() == null);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppHarness.idle();
    assertTrue(main.isFinishing());
  }
}
