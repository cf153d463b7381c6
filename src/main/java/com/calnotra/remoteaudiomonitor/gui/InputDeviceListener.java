/*
 * Callback the view calls, in registration order, whenever a pop-up menu item becomes selected.
 */
package com.calnotra.remoteaudiomonitor.gui;

public interface InputDeviceListener
	{
	void inputDeviceChanged(InputDeviceEvent event);
	}
