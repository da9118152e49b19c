/*
 * Callback of Bluetooth, made only when the SCO link's state flips.
 */
package com.jalvatra.audio.bluetooth;

/**
 * Told when the Bluetooth audio (SCO) link comes up or goes down.
 */
public interface IBluetoothListener {

	public void onBluetoothConnected(boolean connected);
}
