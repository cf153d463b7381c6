package com.calnotra.remoteaudiomonitor;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

/**
 * An application event listener that listens for and responds to Mac-specific application events.
 * This class exists separately from the rest of the application to enable us to import the Mac
 * proprietary classes only when the program is running on a Mac.
 */
class MacApplicationAdapter extends ApplicationAdapter
	{
	private final Controller controller;

	/**
	 * Listens for Mac-specific application events and forwards them to the controller.
	 */
	public MacApplicationAdapter(Controller controller)
		{
		this.controller = controller;

		// Prepare for response to Mac-specific application events.
		Application.getApplication().addApplicationListener(this);
		}

	/**
	 * Ensures that when the user selects "Quit" from the application menu in Mac OS X, the server is
	 * immediately shut down.
	 */
	public void handleQuit(ApplicationEvent e)
		{
		// Allow this application to be terminated.
		e.setHandled(true);

		controller.quitApplication();
		}
	}
