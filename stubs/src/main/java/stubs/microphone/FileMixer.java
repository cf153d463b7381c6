/*
 * Stand-in for a microphone on a machine with no sound card: an input device that "hears" a sound
 * file through its TargetDataLine (see FileMixerProvider). Not part of the program.
 */
package stubs.microphone;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

class FileMixer implements Mixer {

    private final File file;
    private final Mixer.Info info;

    FileMixer(String path) {
        file = new File(path);
        info = new Mixer.Info(file.getName(), "stubs", "Stand-in microphone hearing " + path, "1.0") { };
    }

    /**
     * The target line's info, listing the PCM formats that Java Sound can convert the file to
     * (none while the file can't be read as sound).
     */
    DataLine.Info targetLineInfo() {
        List<AudioFormat> formats = new ArrayList<>();
        try {
            AudioFormat source = AudioSystem.getAudioFileFormat(file).getFormat();
            formats.addAll(Arrays.asList(AudioSystem.getTargetFormats(AudioFormat.Encoding.PCM_SIGNED, source)));
            formats.addAll(Arrays.asList(AudioSystem.getTargetFormats(AudioFormat.Encoding.PCM_UNSIGNED, source)));
        } catch (IOException | UnsupportedAudioFileException ignore) { }
        return new DataLine.Info(TargetDataLine.class, formats.toArray(new AudioFormat[0]),
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public Mixer.Info getMixerInfo() {
        return info;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[] { targetLineInfo() };
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
    }

    /**
     * Only a target data line; whether the file can be heard in a format is found when it is opened.
     */
    @Override
    public boolean isLineSupported(Line.Info info) {
        return info.getLineClass().isAssignableFrom(TargetDataLine.class);
    }

    @Override
    public Line getLine(Line.Info info) {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("Line not supported: " + info);
        }
        return new FileLine(file, this);
    }

    @Override
    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    @Override
    public Line[] getSourceLines() {
        return new Line[0];
    }

    @Override
    public Line[] getTargetLines() {
        // Always empty here, while a Mixer lists the target lines that are currently open on it.
        return new Line[0];
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization is not supported.");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Synchronization is not supported.");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    /**
     * open and close do nothing here, and isOpen always gives true, while a Mixer reports false
     * until it is opened and again after close.
     */
    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isOpen() {
        return true;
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
    }

    @Override
    public void removeLineListener(LineListener listener) {
    }

}
