/*
 * A one-method contract for objects that can be asked to reload.
 */
package jp.belmetix.android.amsgr.view;

public interface Reloadable {

    public void reload();

}
