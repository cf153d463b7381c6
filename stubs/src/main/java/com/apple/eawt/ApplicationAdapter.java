/*
 * Stand-in for the Mac's application framework on other systems (see Application); not part of
 * the program.
 */
package com.apple.eawt;

public class ApplicationAdapter implements ApplicationListener {

    @Override
    public void handleQuit(ApplicationEvent event) {
    }

}
