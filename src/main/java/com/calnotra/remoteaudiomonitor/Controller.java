package com.calnotra.remoteaudiomonitor;

import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;
import com.calnotra.remoteaudiomonitor.gui.InputDeviceEvent;
import com.calnotra.remoteaudiomonitor.gui.InputDeviceListener;
import com.calnotra.remoteaudiomonitor.gui.View;
import com.calnotra.remoteaudiomonitor.net.ConnectionListener;
import com.calnotra.remoteaudiomonitor.net.Server;
import com.calnotra.remoteaudiomonitor.sound.LevelMeterEvent;
import com.calnotra.remoteaudiomonitor.sound.LevelMeterListener;
import com.calnotra.remoteaudiomonitor.sound.SoundRecorder;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.sound.sampled.LineUnavailableException;
import javax.swing.JOptionPane;

class Controller implements LevelMeterListener, InputDeviceListener, RegisterListener,
		ConnectionListener
	{
	private static final String INPUT_DEVICE_NAME_PROPERTY = "Input Device Name";

	private static final String NO_CLIENT_TEXT = "None";

	private final View view;
	private final Server server;
	private final SoundRecorder soundRecorder;
	private final Logger logger;
	private final Preferences preferences;

	public Controller(Preferences preferences, Logger logger)
		{
		this.preferences = preferences;
		this.logger = logger;

		// Prepare for response to Mac-specific application events.
		if (System.getProperty("os.name").toLowerCase().startsWith("mac os x"))
			{
			try
				{
				Class adapterClass = Class.forName("com.calnotra.remoteaudiomonitor.MacApplicationAdapter");
				Constructor constructor = adapterClass.getConstructor(Controller.class);
				constructor.newInstance(this);
				}
			catch (Exception e)
				{
				showError("The Mac application adapter could not be instantiated.", e);
				}
			}

		server = new Server(this, this, logger);

		soundRecorder = new SoundRecorder(this);
		soundRecorder.addLevelMeterListener(this);
		if (soundRecorder.getInputDeviceNames().isEmpty())
			{
			showError("No audio recording devices can be found on this system.", new LineUnavailableException());
			soundRecorder.close();
			System.exit(1);
			}

		// Create the GUI and show it.
		view = new View(soundRecorder.getInputDeviceNames());
		view.addWindowListener(new CloseWindowHandler());
		view.setClientInfoText(NO_CLIENT_TEXT);

		String deviceName = preferences.get(INPUT_DEVICE_NAME_PROPERTY, null);
		if (deviceName != null)
			{
			logger.info("Setting input device to previously saved preference: \"" + deviceName + "\"");
			view.setInputDeviceName(deviceName);
			}
		view.addInputDeviceListener(this);

		// Attempt to open server socket at application startup.
		try
			{
			server.open();
			}
		catch (IOException e)
			{
			showError("An I/O error occurred while attempting to open a socket on the server.", e);
			}
		catch (DNSSDException e)
			{
			showError("The server could not be registered on the network.", e);
			}

		// Start recording.
		try
			{
			soundRecorder.open(view.getInputDeviceName());
			}
		catch (LineUnavailableException e)
			{
			showError("An input line for recording could not be opened.", e);
			}
		}

	public void levelMeterChanged(LevelMeterEvent event)
		{
		view.setLevel(event.getLevel());
		}

	public void inputDeviceChanged(InputDeviceEvent event)
		{
		try
			{
			preferences.put(INPUT_DEVICE_NAME_PROPERTY, event.getInputDeviceName());
			soundRecorder.close();
			soundRecorder.open(event.getInputDeviceName());
			}
		catch (LineUnavailableException e)
			{
			showError("An input line for recording could not be opened.", e);
			}
		}

	public void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType,
			String domain)
		{
		logger.info("DNS Service Discovery registration complete. (Service: " + serviceName + ", Type: " + regType
				+ ", Domain: " + domain + ")");
		}


	public void operationFailed(DNSSDService service, int errorCode)
		{
		showError("DNS Service registration failed.", new ProtocolException("Error code = " + errorCode));
		}

	/**
	 * Called when the server accepts a connection from a client.
	 */
	public void connectionMade(Socket clientSocket)
		{
		try
			{
			// Disable Nagle's algorithm because we need to transmit low-latency data.
			clientSocket.setTcpNoDelay(true);

			InetAddress address = clientSocket.getInetAddress();
			String clientInfo = address.getHostName();

			// If inetAddress didn't get a valid host name, getHostName()
			// will return the IP address of the client.
			if (!clientInfo.equals(address.getHostAddress()))
				{
				clientInfo += " (" + address.getHostAddress() + ")";
				}

			view.setClientInfoText(clientInfo);
			view.enableDeviceNamesBox(false);

			// Enable streaming of the "microphone" input.
			soundRecorder.startStream(clientSocket.getOutputStream());
			}
		catch (IOException e)
			{
			showError("An I/O error occurred while establishing a connection with the client.", e);
			}
		}

	/**
	 * Called when the connection with a client has been ended.
	 */
	public void connectionDropped()
		{
		logger.info("The connection with the client was lost.");
		view.setClientInfoText(NO_CLIENT_TEXT);
		view.enableDeviceNamesBox(true);

		// Tell server to wait for another client connection to be made.
		server.acceptConnections();
		}

	/**
	 * Everything that needs to be done to cleanly shut down the sound recording and streaming.
	 */
	void quitApplication()
		{
		logger.info("The server is shutting down.");
		server.close();
		soundRecorder.close();
		view.dispose();
		System.exit(0);
		}

	/**
	 * Records errors in the log file, then shows a dialog with an error notification, using the given
	 * error message as its message.
	 */
	private void showError(String message, Exception exception)
		{
		logger.log(Level.SEVERE, message, exception);
		if (exception.getMessage() != null)
			{
			message += " " + exception.getMessage();
			}
		JOptionPane.showMessageDialog(view, message, "Error", JOptionPane.ERROR_MESSAGE);
		}

	/**
	 * Catches the user's request to close the main window.
	 */
	private class CloseWindowHandler extends WindowAdapter
		{
		@Override
		public void windowClosing(WindowEvent e)
			{
			quitApplication();
			}
		}
	}
