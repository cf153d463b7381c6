/*
 * Stand-in for the Mac's application framework on other systems: Ctrl+Q pressed in any window of
 * the program stands for Quit in the Mac's application menu (Cmd-Q). Not part of the program.
 */
package com.apple.eawt;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Application {

    private static Application application;

    private final List<ApplicationListener> listeners = new CopyOnWriteArrayList<>();

    private Application() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
            if (e.getID() != KeyEvent.KEY_PRESSED || e.getKeyCode() != KeyEvent.VK_Q || !e.isControlDown()) {
                return false;
            }
            for (ApplicationListener listener : listeners) {
                listener.handleQuit(new ApplicationEvent(this));
            }
            return true;
        });
    }

    public static synchronized Application getApplication() {
        if (application == null) {
            application = new Application();
        }
        return application;
    }

    public void addApplicationListener(ApplicationListener listener) {
        listeners.add(listener);
    }

}
