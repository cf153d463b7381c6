/*
 * Tests SoundRecorder on sound files named in the system property stubs.microphones. These are
 * written once into a temporary folder: two 8-bit saw waves of known peaks and a file of text. The
 * tests cover the device names and the level for each device, and the AU stream and its samples up
 * to the point where the output fails. They also cover the diagnostics log and the errors for a
 * bad device. The recorder is closed after each test so the next can open a device. microphones
 * and messagesOf are public so that ControllerTest can set up the same devices and capture log
 * messages.
 */
package com.calnotra.remoteaudiomonitor.sound;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnotra.remoteaudiomonitor.net.ConnectionListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SoundRecorderTest {

    @TempDir
    static File folder;

    /**
     * Level events come from the recorder's thread; the queue hands them to the test, which waits
     * up to 5 seconds for each.
     */
    private final BlockingQueue<Float> levels = new LinkedBlockingQueue<>();
    /**
     * Counted down once by connectionDropped; the stream test waits on it to know that the
     * recorder noticed the failed output.
     */
    private final CountDownLatch dropped = new CountDownLatch(1);
    private final SoundRecorder recorder = new SoundRecorder(new ConnectionListener() {
        public void connectionMade(Socket clientSocket) {
        }
        public void connectionDropped() {
            dropped.countDown();
        }
    });

    /**
     * Names the stand-in microphones: loud.wav and quiet.wav, saw waves peaking at 100 and 10,
     * and text.wav, which is no sound.
     */
    @BeforeAll
    static void nameMicrophones() throws IOException {
        System.setProperty("stubs.microphones", microphones(folder));
    }

    /**
     * Returns the value for stubs.microphones: the paths of loud.wav, quiet.wav and text.wav in
     * that order, joined by File.pathSeparator. text.wav holds plain bytes that AudioSystem cannot
     * read as sound.
     */
    public static String microphones(File folder) throws IOException {
        File text = new File(folder, "text.wav");
        Files.write(text.toPath(), "no sound".getBytes());
        return writeSaw(new File(folder, "loud.wav"), 100) + File.pathSeparator
                + writeSaw(new File(folder, "quiet.wav"), 10) + File.pathSeparator + text;
    }

    /**
     * Writes one second of a saw wave as an 8-bit mono WAV file at 22050 Hz: it rises by one from
     * -peak to peak, then starts again at -peak, also where the file starts over.
     */
    private static File writeSaw(File file, int peak) throws IOException {
        // The length is a whole number of periods, so the wave continues unbroken when the file
        // starts over. For peak 100 the period is 201 and 22050 / 201 = 109 periods, 21909
        // samples; for peak 10 it is 21 × 1050 = 22050.
        byte[] samples = new byte[(2 * peak + 1) * (22050 / (2 * peak + 1))];
        for (int i = 0; i < samples.length; i++) {
            // For peak 100, i % 201 runs 0..200, giving -100..100, which fits in a signed byte.
            samples[i] = (byte) (i % (2 * peak + 1) - peak);
        }
        // Signed 8-bit mono at 22050 Hz; the byte order does not matter for single-byte samples.
        AudioFormat format = new AudioFormat(22050, 8, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /**
     * The messages that the logger logs from now on.
     */
    public static List<String> messagesOf(Logger logger) {
        // A copy-on-write list lets tests iterate while the logging thread adds messages.
        final List<String> messages = new CopyOnWriteArrayList<>();
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                // getMessage gives the raw message, without its parameters filled in.
                messages.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        });
        return messages;
    }

    @AfterEach
    void close() {
        recorder.close();
    }

    /**
     * Fails the test with "no level event" when nothing arrives within 5 seconds.
     */
    private float nextLevel() throws InterruptedException {
        Float level = levels.poll(5, TimeUnit.SECONDS);
        assertNotNull(level, "no level event");
        return level;
    }

    @Test
    void levelFollowsTheLoudnessOfTheSelectedDevice() throws Exception {
        // The names come in the order of the paths in the property.
        assertEquals(Arrays.asList("loud.wav", "quiet.wav", "text.wav"), recorder.getInputDeviceNames());
        recorder.addLevelMeterListener(event -> levels.add(event.getLevel()));

        recorder.open("loud.wav");
        // loud.wav peaks at 100, so the level is 100 / 127 ≈ 0.787.
        assertEquals(100 / 127f, nextLevel(), 0.001);
        recorder.close();
        // Drops loud.wav levels still queued, so the next one read belongs to quiet.wav.
        levels.clear();

        recorder.open("quiet.wav");
        assertEquals(10 / 127f, nextLevel(), 0.001);
    }

    @Test
    void streamIsAuHeaderThenTheDevicesSamplesUntilTheClientLeaves() throws Exception {
        recorder.addLevelMeterListener(event -> levels.add(event.getLevel()));
        recorder.open("loud.wav");
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        recorder.startStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Accepts writes until more than 8000 bytes are held, then throws on the next one,
                // like a client that has gone away; the recorder must then report
                // connectionDropped.
                if (received.size() > 8000) {
                    throw new IOException("The client left.");
                }
                received.write(b, off, len);
            }
        });
        assertTrue(dropped.await(5, TimeUnit.SECONDS), "connectionDropped was not called");

        DataInputStream au = new DataInputStream(new ByteArrayInputStream(received.toByteArray()));
        byte[] magic = new byte[4];
        au.readFully(magic);
        assertArrayEquals(".snd".getBytes(), magic);
        // An AU header is six big-endian ints, which readInt reads in order: magic, data offset,
        // data size, encoding, sample rate and channels, 24 bytes in all.
        int dataOffset = au.readInt();
        au.readInt(); // data size: unknown
        assertEquals(2, au.readInt(), "8-bit linear PCM");
        assertEquals(22050, au.readInt());
        assertEquals(1, au.readInt());
        // Skips whatever lies between the 24-byte header and the data offset.
        au.skipBytes(dataOffset - 24);
        byte previous = au.readByte();
        while (au.available() > 0) {
            byte sample = au.readByte();
            // Each sample must follow the saw: after 100 comes -100, otherwise the previous value
            // plus one. A lost or repeated byte anywhere fails this, also across the point where
            // the file starts over.
            assertEquals(previous == 100 ? -100 : previous + 1, sample);
            previous = sample;
        }

        // The level meter goes on after the client has left.
        levels.clear();
        // Fresh events with loud.wav's level show that recording went on after the stream failed.
        assertEquals(100 / 127f, nextLevel(), 0.001);
    }

    @Test
    void diagnosticsLogEveryDeviceWithTheFormatsItRecords() {
        Logger logger = Logger.getAnonymousLogger();
        List<String> messages = messagesOf(logger);
        // AudioFormat prints a sample rate of AudioSystem.NOT_SPECIFIED as "unknown sample rate",
        // as the listed line formats give no rate.
        SoundRecorder.logDiagnostics(logger);
        assertTrue(messages.contains("Name: quiet.wav, Vendor: stubs, Version: 1.0, Description: "
                + "Stand-in microphone hearing " + new File(folder, "quiet.wav")), messages.toString());
        assertTrue(messages.contains("1 target line(s) for loud.wav:"), messages.toString());
        assertTrue(messages.contains("PCM_SIGNED unknown sample rate, 8 bit, mono, 1 bytes/frame"), messages.toString());
    }

    @Test
    void deviceThatIsMissingOrCannotBeOpenedIsUnavailable() {
        // An unknown name and a file that is not sound both end in LineUnavailableException.
        assertThrows(LineUnavailableException.class, () -> recorder.open("no such device"));
        assertThrows(LineUnavailableException.class, () -> recorder.open("text.wav"));
    }

}
