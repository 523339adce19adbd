/*
 * Runs on the activity handler's thread to add one host IP address to the send screen's host list.
 */
package jp.belmetix.android.amsgr;

final class AddHostRunnable implements Runnable {
	final SendHostListener owner;
	private final String host;

	AddHostRunnable(SendHostListener owner, String host){
		this.owner = owner;
		this.host = host;
	}

	@Override
	public final void run(){ SendActivity.addHost(owner.activity, host);}
}
