/*
 * Stand-in for the Mac's application framework on other systems (see Application); not part of
 * the program.
 */
package com.apple.eawt;

import java.util.EventListener;

public interface ApplicationListener extends EventListener {

    void handleQuit(ApplicationEvent event);

}
