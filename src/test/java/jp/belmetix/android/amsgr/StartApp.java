/*
 * The run opens the start screen and prints its init status text. It then moves on to the center
 * screen and prints the received, unsent and sent counts, and each host the app has listed.
 */
package jp.belmetix.android.amsgr;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the app under Robolectric as a device would (Wi-Fi on with
 * 127.0.0.1, storage mounted, port 2425 free) and prints what its screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @After
  public void tearDown() throws Exception {
    AppHarness.shutdown();
  }

  @Test
  public void run() throws Exception {
    AppHarness.deviceOnline();
    Main main = AppHarness.startMain();
    System.out.println(((TextView) main.findViewById(R.id.init_status)).getText());
    CenterActivity center = AppHarness.startAppAfter(main);
    System.out.println("Center screen open: received "
        + MessageStore.getTransferInfoNum() + ", unsent " + MessageStore.getPendingMsgCount()
        + ", sent " + MessageStore.getSentMsgCount());
    // getAccounts yields plain Objects, so each one is cast to MailAccount.
    for (Object host : AccountRegistry.getAccounts()) {
      MailAccount account = (MailAccount) host;
      System.out.println("Host found: " + account.getNickName() + " (" + account.getHost()
          + "/" + account.getIpAddress() + ")");
    }
    center.finish();
  }
}
