/*
 * Success callbacks for MTU change, service discovery, descriptor write and characteristic read.
 */
package com.obvabex.gattsdk.gatt.task.listener;

public interface GattCallbackTaskLisener {
	void onMtuChangedSuccess();
	void onServicesDiscoveredSuccess();
	void onDescriptorWriteSuccess();

	void onCharacteristicReadSuccess();
}
