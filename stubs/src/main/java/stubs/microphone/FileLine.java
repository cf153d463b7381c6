/*
 * Stand-in for a microphone on a machine with no sound card: a capture line that hands over the
 * sound of a file in real time, starting it over at its end (see FileMixerProvider). Not part of
 * the program.
 */
package stubs.microphone;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

class FileLine implements TargetDataLine {

    private final File file;
    private final FileMixer mixer;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
    private AudioFormat format;
    private AudioInputStream sound;
    private volatile boolean open;
    private volatile boolean running;
    private long startNanos;
    private long bytesSinceStart;
    private long framePosition;

    FileLine(File file, FileMixer mixer) {
        this.file = file;
        this.mixer = mixer;
    }

    /**
     * The file's sound from its start, converted to the given format (the file's own when null).
     */
    private AudioInputStream hear(AudioFormat format) throws LineUnavailableException {
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(file);
            return format == null ? in : AudioSystem.getAudioInputStream(format, in);
        } catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
            LineUnavailableException unavailable = new LineUnavailableException(file.getName() + ": " + e.getMessage());
            unavailable.initCause(e);
            throw unavailable;
        }
    }

    private void send(LineEvent.Type type) {
        LineEvent event = new LineEvent(this, type, framePosition);
        for (LineListener listener : listeners) {
            listener.update(event);
        }
    }

    @Override
    public void open() throws LineUnavailableException {
        open(null);
    }

    @Override
    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        // bufferSize is ignored here, while a TargetDataLine opened with a buffer size uses it to
        // size its buffer.
        open(format);
    }

    @Override
    public synchronized void open(AudioFormat format) throws LineUnavailableException {
        if (!open) {
            sound = hear(format);
            this.format = sound.getFormat();
            open = true;
            send(LineEvent.Type.OPEN);
        }
    }

    @Override
    public synchronized void start() {
        if (open && !running) {
            running = true;
            startNanos = System.nanoTime();
            bytesSinceStart = 0;
            send(LineEvent.Type.START);
        }
    }

    @Override
    public synchronized void stop() {
        if (running) {
            running = false;
            send(LineEvent.Type.STOP);
        }
    }

    @Override
    public synchronized void close() {
        if (open) {
            stop();
            open = false;
            try {
                sound.close();
            } catch (IOException ignore) { }
            send(LineEvent.Type.CLOSE);
        }
    }

    /**
     * Blocks until len bytes are due at the format's rate since start, then hands them over; after
     * stop or close, returns 0 at once.
     */
    @Override
    public int read(byte[] b, int off, int len) {
        // len is not checked here; TargetDataLine.read throws IllegalArgumentException when len is
        // negative or not a whole number of frames.
        long due = startNanos + (long) ((bytesSinceStart + len) * 1e9 / (format.getFrameRate() * format.getFrameSize()));
        while (running && System.nanoTime() < due) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        synchronized (this) {
            if (!running) {
                return 0;
            }
            try {
                for (int done = 0; done < len; ) {
                    int n = sound.read(b, off + done, len - done);
                    if (n < 0) {
                        sound.close();
                        sound = hear(format);
                    } else {
                        done += n;
                    }
                }
            } catch (IOException | LineUnavailableException e) {
                throw new IllegalStateException(e);
            }
            bytesSinceStart += len;
            framePosition += len / format.getFrameSize();
            return len;
        }
    }

    @Override
    public void drain() {
    }

    @Override
    public void flush() {
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isActive() {
        return running;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public int getBufferSize() {
        // Always NOT_SPECIFIED here, while an open TargetDataLine reports its actual buffer size.
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public int available() {
        // Always 0 here, while a TargetDataLine reports how many captured bytes can be read
        // without blocking.
        return 0;
    }

    @Override
    public int getFramePosition() {
        return (int) framePosition;
    }

    @Override
    public long getLongFramePosition() {
        return framePosition;
    }

    @Override
    public long getMicrosecondPosition() {
        return format == null ? 0 : (long) (framePosition * 1e6 / format.getFrameRate());
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Line.Info getLineInfo() {
        return mixer.targetLineInfo();
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("No controls: " + control);
    }

    @Override
    public void addLineListener(LineListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeLineListener(LineListener listener) {
        listeners.remove(listener);
    }

}
