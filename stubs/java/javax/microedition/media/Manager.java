/*
 * Stand-in for the JSR-135 media manager, ahead of MicroEmulator's on the class path: MicroEmulator
 * 2.0.4 hands out no player for a locator, and this machine has no camera. A "capture://" locator
 * gets a CameraPlayer (a stand-in camera); sounds go to MicroEmulator's own players, as its manager
 * does. Only the members the app calls.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager
{
    public static Player createPlayer(String locator) throws IOException, MediaException
    {
        return locator.startsWith("capture://") ? new CameraPlayer() : null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
    {
        Player player;
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg"))
        {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            sampled.open(stream, type);
            player = sampled;
        }
        else if (type.equals("audio/midi"))
        {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi;
        }
        else
        {
            return null;
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
