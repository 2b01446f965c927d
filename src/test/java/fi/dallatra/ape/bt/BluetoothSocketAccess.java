/*
 * Sits in the bt package, where BluetoothService's socket field is reachable.
 */
package fi.dallatra.ape.bt;

/** Gives tests in other packages the printer link's socket. */
public class BluetoothSocketAccess {
	public static android.bluetooth.BluetoothSocket socket(BluetoothService s) {
		return s.socket;
	}
}
