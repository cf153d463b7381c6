package com.calnotra.remoteaudiomonitor.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The GUI for the server, consisting of a single main window.
 */
public class View extends JFrame implements ItemListener
	{
	private static final int SPACING = 20;

	private static final int MINIMUM_WIDTH = 450;

	private final JComboBox deviceNamesBox;
	private final LevelMeter levelMeter;
	private final JLabel clientInfo;

	private final List<InputDeviceListener> inputDeviceListeners;

	public View(List<String> deviceNames)
		{
		super("Remote Audio Monitor Server");

		// Prevent the window from being shrunk too small.
		addComponentListener(new ComponentAdapter()
			{
			@Override
			public void componentResized(ComponentEvent e)
				{
				if (getWidth() < MINIMUM_WIDTH)
					{
					setSize(MINIMUM_WIDTH, getHeight());
					}
				}
			});

		inputDeviceListeners = new ArrayList<InputDeviceListener>(1);

		// Create and populate pop-up menu with device names.
		deviceNamesBox = new JComboBox();
		deviceNamesBox.addItemListener(this);
		for (String deviceName : deviceNames)
			{
			deviceNamesBox.addItem(deviceName);
			}

		// The meter that shows the sound level coming into the selected input device.
		levelMeter = new LevelMeter();

		// Info panel that holds labels, pop-up menu, and level meter.
		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(SPACING, SPACING, SPACING, SPACING);
		constraints.fill = GridBagConstraints.BOTH;

		// Input device pop-up menu.
		constraints.weightx = 0.0;
		constraints.insets.right = 10;
		infoPanel.add(new JLabel("Input device", SwingConstants.TRAILING), constraints);
		constraints.weightx = 1.0;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.insets.left = 0;
		constraints.insets.right = SPACING;
		infoPanel.add(deviceNamesBox, constraints);

		constraints.insets = new Insets(SPACING, SPACING, SPACING, SPACING);

		// Level meter.
		constraints.weightx = 0.0;
		constraints.gridwidth = 1;
		constraints.insets.top = 0;
		constraints.insets.right = 10;
		infoPanel.add(new JLabel("Sound level", SwingConstants.TRAILING), constraints);
		constraints.weightx = 1.0;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.insets.left = 5;
		constraints.insets.right = SPACING + 5;
		constraints.insets.top -= 3;
		constraints.insets.bottom -= 3;
		infoPanel.add(levelMeter, constraints);

		constraints.insets = new Insets(0, SPACING, SPACING, SPACING);

		// Client info field.
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 0.0;
		constraints.insets.right = 10;
		constraints.gridwidth = 1;
		infoPanel.add(new JLabel("Client", SwingConstants.TRAILING), constraints);
		constraints.weightx = 1.0;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.insets.left = 0;
		constraints.insets.right = SPACING;
		clientInfo = new JLabel();
		infoPanel.add(clientInfo, constraints);

		// Layout the frame.
		getContentPane().add(infoPanel, BorderLayout.NORTH);

		// Get the frame to be packed to its preferred size, then set its width to the minimum width
		// so we can see all of the components and labels.
		pack();
		setSize(MINIMUM_WIDTH, getHeight());

		// Center the window.
		setLocationRelativeTo(null);

		// Now we show it to the user!
		setVisible(true);
		}

	/**
	 * Change the level of the level meter.
	 */
	public void setLevel(float level)
		{
		levelMeter.setLevel(level);
		}

	/**
	 * Updates the "client info" label.
	 */
	public void setClientInfoText(String text)
		{
		clientInfo.setText(text);
		}

	/**
	 * Enables or disables the pop-up menu that lists the available input device names.
	 */
	public void enableDeviceNamesBox(boolean enable)
		{
		deviceNamesBox.setEnabled(enable);
		}

	/**
	 * Detects changes in the selected item in the pop-up menu.
	 */
	public void itemStateChanged(ItemEvent e)
		{
		if (e.getStateChange() == ItemEvent.SELECTED)
			{
			InputDeviceEvent event = new InputDeviceEvent(e.getItem().toString());
			for (InputDeviceListener listener : inputDeviceListeners)
				{
				listener.inputDeviceChanged(event);
				}
			}
		}

	public void addInputDeviceListener(InputDeviceListener listener)
		{
		inputDeviceListeners.add(listener);
		}

	/**
	 * Sets the item in the pop-up menu list matching the given name. If not found, no action
	 * occurs.
	 */
	public void setInputDeviceName(String deviceName)
		{
		deviceNamesBox.setSelectedItem(deviceName);
		}

	/**
	 * Returns the current selection of the input device names pop-up menu.
	 */
	public String getInputDeviceName()
		{
		return deviceNamesBox.getSelectedItem().toString();
		}

	/**
	 * A level meter component that displays the sound input level as a bar graph.
	 */
	private class LevelMeter extends JPanel
		{
		private float level;

		/**
		 * Creates an object to represent the sound level of an audio input device.
		 */
		public LevelMeter()
			{
			setBorder(BorderFactory.createEtchedBorder());
			}

		/**
		 * Paints the component to display the current level information. The width of the bar
		 * varies with the current level.
		 */
		@Override
		public void paint(Graphics g)
			{
			super.paint(g);
			Graphics2D g2 = (Graphics2D) g;

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			// Subtract the insets (border) dimensions from the JPanel's dimensions.
			Insets insets = getInsets();
			int width = getWidth() - (insets.left + insets.right);
			int height = getHeight() - (insets.top + insets.bottom);

			// Create a green-to-red gradient fill.
			GradientPaint gradient =
					new GradientPaint(insets.left, insets.top, Color.green, width, insets.top,
							Color.red);
			g2.setPaint(gradient);

			// Fill the interior of the bar.
			g2.fillRect(insets.left, insets.top, (int) (width * level), height);
			}

		/**
		 * Sets the current audio level.
		 */
		public void setLevel(float level)
			{
			this.level = level;
			repaint();
			}
		}
	}
