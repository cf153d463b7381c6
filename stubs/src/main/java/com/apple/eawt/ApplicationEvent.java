/*
 * Stand-in for the Mac's application framework on other systems (see Application); not part of
 * the program.
 */
package com.apple.eawt;

import java.util.EventObject;

public class ApplicationEvent extends EventObject {

    private boolean handled;

    ApplicationEvent(Application source) {
        super(source);
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

}
