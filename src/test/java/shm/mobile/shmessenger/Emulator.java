package shm.mobile.shmessenger;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless device, the way the README's start
 * command does, and waits until the start has run into the descriptor check.
 */
public final class Emulator
{
    private static boolean started;

    public static synchronized void start() throws Exception
    {
        if (started)
        {
            return;
        }
        started = true;
        Thread host = new Thread(new Runnable()
        {
            public void run()
            {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--impl", "org.microemu.cldc.file.FileSystem", "shm.mobile.shmessenger.Main", "--propertiesjad",
                        "src/main/resources/META-INF/MANIFEST.MF"});
            }
        });
        host.setDaemon(true);
        host.start();
        // the headless host returns once startApp has returned or thrown
        host.join(60000);
    }

    public interface Condition
    {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
