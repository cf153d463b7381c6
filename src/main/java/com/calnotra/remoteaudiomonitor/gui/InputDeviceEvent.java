/*
 * Immutable holder of the newly selected input device name, handed to each registered device
 * listener.
 */
package com.calnotra.remoteaudiomonitor.gui;

public class InputDeviceEvent
	{
	private final String inputDeviceName;

	public InputDeviceEvent(String inputDeviceName)
		{
		this.inputDeviceName = inputDeviceName;
		}

	public String getInputDeviceName()
		{
		return inputDeviceName;
		}
	}
