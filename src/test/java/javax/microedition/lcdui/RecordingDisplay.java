package javax.microedition.lcdui;

/**
 * Test double of the device display (in Display's package for its constructor): counts the
 * vibrations and backlight flashes that the app asks for. MicroEmulator's own flashBacklight does
 * nothing that a test could see.
 */
public final class RecordingDisplay extends Display
{
    public volatile int vibrations;
    public volatile int backlightFlashes;

    public synchronized boolean vibrate(int duration)
    {
        vibrations++;
        return true;
    }

    public synchronized boolean flashBacklight(int duration)
    {
        backlightFlashes++;
        return true;
    }
}
