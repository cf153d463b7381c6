/*
 * Starts the whole program once for all tests in this class and checks it from outside. The
 * microphone files are written into a temporary folder and named in the system property
 * stubs.microphones, and a preferences node saves quiet.wav as the device. A handler on the test's
 * logger records every message. The Controller is then built, and its private view is read by
 * reflection. The tests share that one Controller: they read its log, connect to its port over
 * loopback, and watch the window's widgets. stop closes the server and the recorder, disposes the
 * window and deletes the preferences node.
 */
package com.calnotra.remoteaudiomonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnotra.remoteaudiomonitor.gui.View;
import com.calnotra.remoteaudiomonitor.net.Server;
import com.calnotra.remoteaudiomonitor.sound.SoundRecorder;
import com.calnotra.remoteaudiomonitor.sound.SoundRecorderTest;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program as main joins it, on the stand-in microphones, DNS-SD and a real window (needs a display).
 */
public class ControllerTest {

    @TempDir
    static File folder;

    /**
     * Messages from the test's logger, filled by a handler that start attaches before the
     * Controller is built, so nothing logged during startup is lost.
     */
    private static List<String> log;
    private static Preferences preferences;
    private static Controller controller;
    private static View view;

    @BeforeAll
    static void start() throws Exception {
        // Set before the Controller exists, so that the listed files are the input devices from
        // its first look on.
        System.setProperty("stubs.microphones", SoundRecorderTest.microphones(folder));
        preferences = Preferences.userRoot().node("remote-audio-monitor-test");
        preferences.put("Input Device Name", "quiet.wav");
        Logger logger = Logger.getLogger(ControllerTest.class.getName());
        // Attached before the constructor runs, so the port and registration messages logged while
        // starting are kept.
        log = SoundRecorderTest.messagesOf(logger);
        controller = new Controller(preferences, logger);
        view = (View) field(controller, "view");
    }

    /**
     * Deleting the node keeps the saved device name from carrying over into later runs.
     */
    @AfterAll
    static void stop() throws BackingStoreException {
        ((Server) field(controller, "server")).close();
        ((SoundRecorder) field(controller, "soundRecorder")).close();
        view.dispose();
        preferences.removeNode();
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses; any reflection
     * failure becomes an AssertionError that fails the test.
     */
    private static Object field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds, then checks once more, so a condition
     * that turns true at the very end still passes.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    /**
     * Waits for a log message that the pattern finds and returns its first group (or the message).
     */
    private static String logged(String regex) throws InterruptedException {
        // Each pass scans the whole list, so a message logged before this call is found too; the
        // first match in log order wins.
        Pattern pattern = Pattern.compile(regex);
        for (int i = 0; i < 100; i++) {
            for (String message : log) {
                Matcher matcher = pattern.matcher(message);
                if (matcher.find()) {
                    return matcher.groupCount() > 0 ? matcher.group(1) : message;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not logged: " + regex);
    }

    @Test
    void announcesItself() throws Exception {
        // The type may or may not end in a dot, and the domain must be local.
        logged("DNS Service Discovery registration complete\\. \\(Service: .+, Type: _calnotra-audio\\._tcp\\.?, Domain: local\\.\\)");
    }

    @Test
    void clientGetsTheStreamAndLeaves() throws Exception {
        // The capture group yields only the digits of the port, which the server chose and logged.
        int port = Integer.parseInt(logged("Listening for incoming connections on port (\\d+)"));
        JLabel client = (JLabel) field(view, "clientInfo");
        JComboBox<?> devices = (JComboBox<?>) field(view, "deviceNamesBox");
        // Two rounds show that after one client leaves, the next one is taken and shown again.
        for (int i = 0; i < 2; i++) {
            Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
            socket.setSoTimeout(10000);
            byte[] magic = new byte[4];
            // Blocks until four bytes arrive, or fails after the 10 second timeout; ".snd" is the
            // magic word of an AU stream.
            new DataInputStream(socket.getInputStream()).readFully(magic);
            assertEquals(".snd", new String(magic));
            await("client shown", () -> client.getText().equals("localhost (127.0.0.1)") && !devices.isEnabled());
            socket.close();
            await("client gone", () -> client.getText().equals("None") && devices.isEnabled());
        }
    }

    @Test
    void startsOnTheSavedDeviceAndSavesTheNextChoice() throws Exception {
        assertEquals("quiet.wav", view.getInputDeviceName());
        Object meter = field(view, "levelMeter");
        // quiet.wav peaks at 10, so the meter shows 10 / 127 ≈ 0.0787.
        await("quiet level shown", () -> Math.abs((Float) field(meter, "level") - 10 / 127f) < 0.001);

        // invokeAndWait returns only once the Swing thread has applied the choice, so the
        // preference can be checked at once.
        SwingUtilities.invokeAndWait(() -> view.setInputDeviceName("loud.wav"));
        assertEquals("loud.wav", preferences.get("Input Device Name", null));
        await("loud level shown", () -> Math.abs((Float) field(meter, "level") - 100 / 127f) < 0.001);
    }

}
