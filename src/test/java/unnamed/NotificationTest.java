package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.RecordingDisplay;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.After;
import org.junit.Test;

import shm.mobile.shmessenger.Emulator;
import shm.mobile.shmessenger.Main;

/**
 * Notifications (J27) of a message to a chat tab in the background: toast, vibration, backlight and
 * sound, each of the last three as its setting says. The device's display and the sound player are
 * replaced by recorders (there is no audio device here), so the test sees what the app asks for.
 */
public class NotificationTest
{
    private static final String MESSAGE_SOUND = "/res/snd/message.wav";

    private final Object[] saved = new Object[3];
    private final String[] savedSettings = new String[3];
    private static final String[] SETTINGS = {"vibration", "backlight", "sound"};
    private int sounds;

    @After
    public void restore() throws Exception
    {
        AppDriver.field(MainScreen.class, "display").set(null, saved[0]);
        AppDriver.field(MainScreen.class, "player").set(null, saved[1]);
        AppDriver.field(MainScreen.class, "currentSoundName").set(null, saved[2]);
        AppDriver.field(MainScreen.class, "playing").set(null, Boolean.FALSE);
        for (int i = 0; i < SETTINGS.length; i++)
        {
            if (savedSettings[i] != null)
            {
                Main.settings.put(SETTINGS[i], savedSettings[i]);
            }
        }
        MainScreen.setSoundEnabled("true".equals(Main.settings.get("sound")));
        AppDriver.closeChats();
    }

    @Test
    public void backgroundMessageNotifiesAsTheSettingsSay() throws Exception
    {
        AppDriver.signIn(0, "alice", "alice1", new String[][] {{"0", "alice", "x"}, {"0", "bob", "x"}});
        ChatForm toBob = AppDriver.openChatFromList(0, "bob");
        RecordingDisplay display = recorders();

        settings(false);
        AppDriver.say(toBob, "one");
        ChatForm toAlice = AppDriver.waitForChat(1, "alice", "one");
        // bob answers into alice's chat, the tab on top: once it is there, "one" is fully handled
        AppDriver.say(toAlice, "ack one");
        AppDriver.waitForChat(0, "bob", "ack one");
        assertEquals("Msg. from Alice", AppDriver.field(MainScreen.class, "messageText").get(AppDriver.app()));
        assertEquals(0, display.vibrations);
        assertEquals(0, display.backlightFlashes);
        assertEquals(0, sounds);

        settings(true);
        AppDriver.say(toBob, "two");
        AppDriver.waitForChat(1, "alice", "two");
        AppDriver.say(toAlice, "ack two");
        AppDriver.waitForChat(0, "bob", "ack two");
        assertEquals("Msg. from Alice", AppDriver.field(MainScreen.class, "messageText").get(AppDriver.app()));
        assertEquals(1, display.vibrations);
        assertEquals(1, display.backlightFlashes);
        assertEquals(1, sounds);
    }

    /** Writes the three settings as the settings screen's Set does. */
    private static void settings(boolean on)
    {
        for (int i = 0; i < SETTINGS.length; i++)
        {
            Main.settings.put(SETTINGS[i], String.valueOf(on));
        }
        MainScreen.setSoundEnabled(on);
    }

    /**
     * Puts a recording display in place of the device's, and a recording player as the one loaded for
     * the message sound (playSound reuses the player of the file it played last).
     */
    private RecordingDisplay recorders() throws Exception
    {
        saved[0] = AppDriver.field(MainScreen.class, "display").get(null);
        saved[1] = AppDriver.field(MainScreen.class, "player").get(null);
        saved[2] = AppDriver.field(MainScreen.class, "currentSoundName").get(null);
        for (int i = 0; i < SETTINGS.length; i++)
        {
            savedSettings[i] = (String) Main.settings.get(SETTINGS[i]);
        }
        RecordingDisplay display = new RecordingDisplay();
        AppDriver.field(MainScreen.class, "display").set(null, display);
        AppDriver.field(MainScreen.class, "player").set(null, Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class[] {Player.class, VolumeControl.class}, new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                        if (method.getName().equals("start"))
                        {
                            synchronized (NotificationTest.this)
                            {
                                sounds++;
                            }
                        }
                        else if (method.getName().equals("getControl"))
                        {
                            return proxy;
                        }
                        return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
                    }
                }));
        AppDriver.field(MainScreen.class, "currentSoundName").set(null, MESSAGE_SOUND);
        AppDriver.field(MainScreen.class, "playing").set(null, Boolean.FALSE);
        // vibration waits 10 s after the last one, which another test may have asked for
        AppDriver.field(Main.class, "lastVibrateTime").set(Main.instance, Long.valueOf(0));
        return display;
    }
}
