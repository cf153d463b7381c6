/*
 * Stand-in for a microphone on a machine with no sound card: gives Java Sound one input device for
 * each sound file named in the system property "stubs.microphones" (paths separated by
 * File.pathSeparator), none without it. Not part of the program.
 */
package stubs.microphone;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class FileMixerProvider extends MixerProvider {

    // Java Sound tells mixers apart by the identity of their Mixer.Info, so each file keeps its mixer.
    private static final Map<String, FileMixer> MIXERS = new ConcurrentHashMap<>();

    @Override
    public Mixer.Info[] getMixerInfo() {
        List<Mixer.Info> infos = new ArrayList<>();
        for (String path : System.getProperty("stubs.microphones", "").split(File.pathSeparator)) {
            if (!path.isEmpty()) {
                infos.add(MIXERS.computeIfAbsent(path, FileMixer::new).getMixerInfo());
            }
        }
        return infos.toArray(new Mixer.Info[0]);
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        for (FileMixer mixer : MIXERS.values()) {
            if (mixer.getMixerInfo() == info) {
                return mixer;
            }
        }
        throw new IllegalArgumentException("Not a stand-in microphone: " + info);
    }

}
