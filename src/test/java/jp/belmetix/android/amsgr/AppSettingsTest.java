/*
 * Checks how AppSettings.loadPreferences writes default values back into the shared preferences.
 * Defaults are written on the first load, and the stored version becomes 1. A later load at the
 * same version leaves a removed key absent. Setting the version back to 0 makes the next load
 * write the defaults again.
 */
package jp.belmetix.android.amsgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.belmetix.android.amsgr.config.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

  @After
  public void tearDown() throws Exception {
    // Resets AppSettings' static state, so other tests start without these preferences loaded.
    AppHarness.shutdown();
  }

  @Test
  public void settingsAreWrittenBackOnceForEachNewVersion() throws Exception {
    AppHarness.deviceOnline();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHarness.app());
    AppSettings.loadPreferences();
    assertEquals(1, prefs.getInt("pref_pref_version", 0));
    assertEquals("Android", prefs.getString("pref_user_name", null));
    assertEquals("20", prefs.getString("pref_save_recv_num", null));

    prefs.edit().remove("pref_group_name").commit();
    AppSettings.loadPreferences();
    // The version is already 1, so this load writes nothing back.
    assertFalse(prefs.contains("pref_group_name"));

    prefs.edit().putInt("pref_pref_version", 0).commit();
    AppSettings.loadPreferences();
    assertEquals("", prefs.getString("pref_group_name", null));
    assertEquals(1, prefs.getInt("pref_pref_version", 0));
  }
}
