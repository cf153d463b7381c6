/*
 * Receives each peak-level reading that SoundRecorder computes from captured audio.
 */
package com.calnotra.remoteaudiomonitor.sound;

public interface LevelMeterListener {

    public void levelMeterChanged(LevelMeterEvent levelMeterEvent);
    
}
