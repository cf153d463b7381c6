/*
 * Captures audio from a named input mixer as 22050 Hz, 8-bit signed mono PCM, reports peak levels
 * to registered LevelMeterListeners, and streams the audio as an AU file to an output stream.
 * After open() starts the line, LevelMeterThread keeps reading it only to produce level events.
 * startStream() launches AudioWriterThread, which raises the shared writingAudio flag, waits for
 * the meter thread to finish, then feeds the line through an AudioInputStream whose read also
 * reports levels. When writing ends the writer calls connectionDropped and starts a new meter
 * thread; close() stops the line and joins both threads.
 */
package com.calnotra.remoteaudiomonitor.sound;

import com.calnotra.remoteaudiomonitor.net.ConnectionListener;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public class SoundRecorder implements LineListener {
    
    private static final AudioFileFormat.Type AUDIO_FILE_FORMAT = AudioFileFormat.Type.AU;
    private static final int START_EVENT_TIMEOUT = 5000; // (ms.)
    private static final int SHUTDOWN_TIMEOUT = 1000; // (ms.)
    /**
     * With the two constants below this gives 22050 bytes of audio per second, one byte per mono
     * frame.
     */
    private static final float SAMPLE_RATE = 22050.0F; // (Hz)
    private static final int SAMPLE_SIZE = 8; // (bits)
    private static final int CHANNELS = 1; // (1 = mono)
    
    private final ConnectionListener connectionListener;
    private final List<LevelMeterListener> levelMeterListeners;
    private AudioFormat audioFormat;
    
    /**
     * Recreated on each open(); the START line event releases the wait in open(), the CLOSE event
     * the wait in close().
     */
    private CountDownLatch lineStartedSignal;
    private CountDownLatch lineClosedSignal;
    private TargetDataLine targetDataLine;
    private AudioInputStream targetDataLineInputStream;

    /**
     * Shared between the writer and meter threads; true while the writer owns the line, which
     * tells the meter thread to stop reading.
     */
    private volatile boolean writingAudio;
    private LevelMeterThread levelMeterThread;
    private AudioWriterThread audioWriterThread;
    
    public SoundRecorder(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
        levelMeterListeners = new ArrayList<>(1);
    }
    
    public void addLevelMeterListener(LevelMeterListener levelMeterListener) {
        levelMeterListeners.add(levelMeterListener);
    }
    
    public void open(String inputDeviceName) throws LineUnavailableException {
        lineStartedSignal = new CountDownLatch(1);
        lineClosedSignal = new CountDownLatch(1);
        Mixer mixer = getMixer(inputDeviceName);
        if (mixer.getTargetLineInfo().length < 1) {
            throw new LineUnavailableException(
                    "The mixer \"" + inputDeviceName + "\" has no available input lines for recording.");
        }
        // Signed, little-endian PCM. calculateLevel and the meter buffer size both read their
        // parameters from this field, so open() must run before either.
        audioFormat = new AudioFormat(SAMPLE_RATE, SAMPLE_SIZE, CHANNELS, true, false);
        Line.Info lineInfo = new DataLine.Info(TargetDataLine.class, audioFormat);
        targetDataLine = (TargetDataLine) mixer.getLine(lineInfo);
        targetDataLine.addLineListener(this);
        targetDataLine.open(audioFormat);
        targetDataLine.start();
        // Off Windows, waits up to START_EVENT_TIMEOUT for the START event and throws if none
        // arrives; an interrupt skips the wait and opening continues.
        if (!System.getProperty("os.name").toLowerCase().startsWith("windows")) {
            try {
                if (!lineStartedSignal.await(START_EVENT_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    throw new LineUnavailableException("The input line could not be started.");
                }
            } catch (InterruptedException ignore) { }
        }
        // Overriding read means every chunk AudioSystem.write pulls while streaming also yields a
        // level event, so the meter keeps updating after LevelMeterThread has stopped.
        targetDataLineInputStream = new AudioInputStream(targetDataLine) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int bytesRead = super.read(b, off, len);
                if (bytesRead > 0) {
                    notifyLevelListeners(calculateLevel(b, off, bytesRead));
                }
                return bytesRead;
            }  
        };
        levelMeterThread = new LevelMeterThread();
        levelMeterThread.start();
    }

    @Override
    public void update(LineEvent event) {
        if (event.getType() == LineEvent.Type.START) {
            lineStartedSignal.countDown();
        } else if (event.getType() == LineEvent.Type.CLOSE) {
            lineClosedSignal.countDown();
        }
    }
    
    /**
     * Requires open() first: the writer joins levelMeterThread and reads
     * targetDataLineInputStream, both set there.
     */
    public void startStream(OutputStream outputStream) {
        audioWriterThread = new AudioWriterThread(outputStream);
        audioWriterThread.start();
    }
    
    private Mixer getMixer(String inputDeviceName) throws LineUnavailableException {
        for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
            // Exact, case-sensitive name match; the first mixer with that name wins, and no match
            // throws rather than returning null.
            if (mixerInfo.getName().equals(inputDeviceName)) {
                return AudioSystem.getMixer(mixerInfo);
            }
        }
        throw new LineUnavailableException("The mixer \"" + inputDeviceName + "\" is not installed on this system.");
    }
    
    /**
     * Lists only mixers that support a TargetDataLine, in AudioSystem order; these are names that
     * open() can look up.
     */
    public List<String> getInputDeviceNames() {
        List<String> deviceNames = new LinkedList<>();
        for (Mixer.Info mixerInfo : getTargetMixerInfos()) {
            deviceNames.add(mixerInfo.getName());
        }
        return deviceNames;
    }
    
    private List<Mixer.Info> getTargetMixerInfos() {
        List<Mixer.Info> mixerInfos = new LinkedList<>();
        Line.Info targetLineInfo = new Line.Info(TargetDataLine.class);
        for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
            if (AudioSystem.getMixer(mixerInfo).isLineSupported(targetLineInfo)) {
                mixerInfos.add(mixerInfo);
            }
        }
        return mixerInfos;
    }
    
    /**
     * Closes the stream, stops and closes the line, waits up to SHUTDOWN_TIMEOUT for the CLOSE
     * event, then joins each thread for up to that long. Null fields are skipped, so calling it
     * before open() does nothing; interrupts and I/O errors are ignored.
     */
    public void close() {
        try {
            if (targetDataLineInputStream != null) {
                targetDataLineInputStream.close();
            }
            if (targetDataLine != null) {
                targetDataLine.stop();
                targetDataLine.close();
                lineClosedSignal.await(SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS);
            }
            if (levelMeterThread != null) {
                levelMeterThread.join(SHUTDOWN_TIMEOUT);
            }
            if (audioWriterThread != null) {
                audioWriterThread.join(SHUTDOWN_TIMEOUT);
            }
        } catch (InterruptedException ignore) { 
        } catch (IOException ignore) { }
    }
    
    /**
     * Finds the largest sample value in the range and scales it to a fraction of full scale. Each
     * sample's bytes are copied most significant first (reversed when little-endian) and packed
     * into a long, and because max starts at 0, negative samples never raise it. For the
     * configured 8-bit signed format each sample is one byte and the divisor is 2^7 - 1 = 127, so
     * a peak byte of 64 gives about 0.504. In the unsigned branch a byte of 255 gives (255 - 127)
     * / 128 = 1.0.
     */
    private float calculateLevel(byte[] buffer, int bufferOffset, int bufferLength) {
        long max = 0;
        int sampleSize = audioFormat.getSampleSizeInBits() / 8;
        boolean signed = audioFormat.getEncoding() == AudioFormat.Encoding.PCM_SIGNED;
        byte[] sampleBuffer = new byte[sampleSize];
        for (int i = bufferOffset; i < bufferOffset + bufferLength; i += sampleSize) {
            for (int j = 0; j < sampleSize; j++) {
                sampleBuffer[j] = buffer[audioFormat.isBigEndian() ? i + j : i + sampleSize - 1 - j];
            }
            long sample = 0;
            for (int j = 0; j < sampleSize; j++) {
                sample <<= 8;
                if (signed) {
                    sample |= sampleBuffer[j];
                } else {
                    sample |= (0xff & sampleBuffer[j]);
                }
            }
            max = Math.max(max, sample);
        }
        int maxPossibleLevel = (int) Math.pow(2, audioFormat.getSampleSizeInBits() - 1) - 1;
        if (signed) {
            return (float) max / maxPossibleLevel;
        } else {
            return (float) (max - maxPossibleLevel) / (maxPossibleLevel + 1);
        }
    }
    
    /**
     * Called on whichever thread did the read, meter or writer, so each listener runs
     * synchronously between reads.
     */
    private void notifyLevelListeners(float level) {
        LevelMeterEvent levelMeterEvent = new LevelMeterEvent(level);
        for (LevelMeterListener levelMeterListener : levelMeterListeners) {
            levelMeterListener.levelMeterChanged(levelMeterEvent);
        }
    }
    
    private class LevelMeterThread extends Thread {
        
        private final byte[] buffer;
        
        public LevelMeterThread() {
            // Sizes one read at a twentieth of a second: 8 * 22050 / 8 = 22050 bytes per second,
            // divided by 20 gives 1102 bytes.
            int bytesPerSec = audioFormat.getSampleSizeInBits() * (int) audioFormat.getSampleRate() / 8;
            int bufferSize = bytesPerSec / 20;
            // Rounds down to whole frames because Java's remainder keeps the sign: 1102 with
            // 4-byte frames adds -2 and gives 1100, while the 1-byte frames used here leave it at
            // 1102.
            bufferSize += -bufferSize % audioFormat.getFrameSize();
            buffer = new byte[bufferSize];
        }
        
        @Override
        public void run() {
            // Reads at least once, then stops when the writer sets writingAudio or when the line
            // is no longer active, as after close().
            do {
                int bytesRead = targetDataLine.read(buffer, 0, buffer.length);
                if (bytesRead > 0) {
                    notifyLevelListeners(calculateLevel(buffer, 0, bytesRead));
                }
            } while (!writingAudio && targetDataLine.isActive());
        }
        
    }
    
    private class AudioWriterThread extends Thread {
        
        private final OutputStream outputStream;
        
        public AudioWriterThread(OutputStream outputStream) {
            this.outputStream = outputStream;
        }

        @Override
        public void run() {
            try {
                // Set before the join so the meter thread leaves its loop after its current read,
                // leaving AudioSystem.write as the only reader of the line.
                writingAudio = true;
                levelMeterThread.join();
                AudioSystem.write(targetDataLineInputStream, AUDIO_FILE_FORMAT, outputStream);
            } catch (IOException ex) {
                // happens when the client disconnects; nothing to do
            } catch (InterruptedException ex) {
            } finally {
                // Runs on every exit: reports the dropped connection and starts a new meter thread
                // so levels keep flowing until the next startStream.
                writingAudio = false;
                connectionListener.connectionDropped();
                levelMeterThread = new LevelMeterThread();
                levelMeterThread.start();
            }
        }
        
    }
    
    public static void logDiagnostics(Logger logger) {
        // A throwaway instance that is never opened, used only to reach the instance logging
        // helpers; the null listener goes unused because no stream is started.
        SoundRecorder soundRecorder = new SoundRecorder(null);
        soundRecorder.logTargetMixers(logger);
        soundRecorder.logTargetDataLines(logger);
    }
    
    private void logTargetMixers(Logger logger) {
        List<Mixer.Info> mixerInfos = getTargetMixerInfos();
        if (mixerInfos.isEmpty()) {
            logger.info("No target mixers found.");            
        } else {
            logger.info("Available target mixers:");
            for (Mixer.Info mixerInfo : mixerInfos) {
                logger.info("Name: "        + mixerInfo.getName()        + ", "
                          + "Vendor: "      + mixerInfo.getVendor()      + ", "
                          + "Version: "     + mixerInfo.getVersion()     + ", "
                          + "Description: " + mixerInfo.getDescription());
            }
        }
    }
    
    /**
     * Log the target data lines of each target mixer and the formats they support.
     */
    public void logTargetDataLines(Logger logger) {
        for (Mixer.Info mixerInfo : getTargetMixerInfos()) {
            Mixer mixer = AudioSystem.getMixer(mixerInfo);
            Line.Info[] targetLineInfos = mixer.getTargetLineInfo();
            logger.info(targetLineInfos.length + " target line(s) for " + mixerInfo.getName() + ":");
            if (targetLineInfos.length == 0) {
                logger.info("No target lines found.");
            } else {
                for (int i = 0; i < targetLineInfos.length; i++) {
                    DataLine.Info dataLineInfo = (DataLine.Info) targetLineInfos[i];
                    logger.info("Target Data Line #" + (i + 1) + " supports " + dataLineInfo.getFormats().length + " formats:");
                    for (AudioFormat audioFormat : dataLineInfo.getFormats()) {
                        logger.info(audioFormat.toString());
                    }
                }
            }
        }
    }
    
}
