package com.calnotra.remoteaudiomonitor;

import com.calnotra.remoteaudiomonitor.sound.SoundRecorder;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Main starter class for the server.
 */
public final class RemoteAudioMonitorServer
	{
	private RemoteAudioMonitorServer()
		{
		}

	public static void main(String[] args)
		{
		try
			{
			verifyOperatingSystemVersion();

			verifyBonjourDependency();

			Logger logger = Logger.getLogger(RemoteAudioMonitorServer.class.getName());
			logger.addHandler(new FileHandler("%t/" + logger.getName() + ".log"));

			// Get a preferences node specific to this package.
			Preferences preferences = Preferences.userNodeForPackage(RemoteAudioMonitorServer.class);

			// Print some diagnostic info.
			Properties props = System.getProperties();
			logger.info("Application version: " + RemoteAudioMonitorServer.class.getPackage().getSpecificationVersion());
			logger.info("OS version: " + props.getProperty("os.name") + " "
					+ props.getProperty("os.version"));
			logger.info("Java version: " + props.getProperty("java.version") + ", "
					+ props.getProperty("java.vendor"));
			SoundRecorder.logDiagnostics(logger);

			// Create and start the application.
			new Controller(preferences, logger);
			}
		catch (IOException e)
			{
			JOptionPane
					.showMessageDialog(null, "A log file could not be created. " + e.getMessage(),
							"Remote Audio Monitor Server", JOptionPane.ERROR_MESSAGE);
			}
		}

	/**
	 * Ensures that this application is not being run on an unsupported version of Mac OS X.
	 */
	private static void verifyOperatingSystemVersion()
		{
		// On Mac OS X, this program requires version 10.5 or higher.
		if (System.getProperty("os.name").toLowerCase().startsWith("mac os x"))
			{
			String message;
			String versionString = System.getProperty("os.version");
			Matcher matcher = Pattern.compile("(\\d+)\\.(\\d+)").matcher(versionString);
			if (matcher.find())
				{
				String version = matcher.group();
				int major = Integer.parseInt(matcher.group(1));
				if (major > 10 || major == 10 && Integer.parseInt(matcher.group(2)) >= 5)
					{
					// Success -- OS is supported.
					return;
					}
				else
					{
					// OS version unsupported: Mac OS X, version < 10.5.
					message = "The version of Mac OS X that you are using (" + version + ") is too old. Please"
							+ " upgrade to version 10.5 or higher.";
					}
				}
			else
				{
				// Something really unexpected happened -- OS version isn't in a recognizable format.
				message = "The operating system version number (" + versionString + ") could not be parsed.";
				}
			JOptionPane
					.showMessageDialog(null, message, "Remote Audio Monitor Server", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
			}
		}

	/**
	 * Verifies that the Bonjour library for Java is installed.
	 */
	private static void verifyBonjourDependency()
		{
		try
			{
			Class.forName("com.apple.dnssd.DNSSD");
			}
		catch (ClassNotFoundException e)
			{
			JLabel message =
					new JLabel(
							"<html><body><p>The Bonjour library for Java is not installed. Please install it before"
									+ " running this program.</p><br><p>For more information: <strong>http://www.apple.com/support/bonjour/</strong></body></html>");
			JOptionPane.showMessageDialog(null, message, "Remote Audio Monitor Server", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
			}
		}
	}
