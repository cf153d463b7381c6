/*
 * Immutable carrier for one peak level reading, a fraction of full scale.
 */
package com.calnotra.remoteaudiomonitor.sound;

public class LevelMeterEvent {

    private final float level;
    
    public LevelMeterEvent(float level) {
        this.level = level;
    }
    
    public float getLevel() {
        return level;
    }
    
}
