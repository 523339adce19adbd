/*
 * Makes Activity.showDialog create each managed dialog once and then prepare and show it on every
 * call, for tests that opt in with @Config(shadows = FrameworkDialogs.class). The dialog for an id
 * is kept in a map that lives as long as the shadow. The activity's protected onCreateDialog and
 * onPrepareDialog are reached by reflection, so the activity's own overrides run.
 */
package jp.belmetix.android.amsgr;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Activity.showDialog as the framework runs it: a managed dialog is created once (its buttons
 * exist from then on), then prepared and shown on every call. Robolectric's own shadow prepares
 * it before it is created and never again, which onPrepareDialog's button lookups can't take.
 */
@Implements(Activity.class)
public class FrameworkDialogs extends ShadowActivity {
  @RealObject private Activity activity;
  /**
   * Keyed by dialog id. Nothing here removes an entry, so each id's dialog is built at most once
   * per shadow.
   */
  private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

  @Implementation
  @Override
  protected boolean showDialog(int id, Bundle args) {
    Dialog dialog = dialogs.get(id);
    if (dialog == null) {
      dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog",
          ClassParameter.from(int.class, id));
      if (dialog == null) {
        // A null from onCreateDialog caches nothing, so the next call for this id asks the
        // activity again.
        return false;
      }
      // create() runs before any prepare call, so the buttons exist even on the first showing.
      dialog.create();
      dialogs.put(id, dialog);
    }
    ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog",
        ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog));
    dialog.show();
    return true;
  }
}
