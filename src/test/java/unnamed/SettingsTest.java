/*
 * Drives the Settings form as a user would and checks what reaches Main.settings and the live
 * state derived from it. Each test starts offline with Main.settings and the sound flag
 * snapshotted. Afterwards the form's controls are set back to the snapshot and applied, so derived
 * state such as the font follows, and then the map itself is restored whole. Controls are found by
 * the text of their label key through Labels, so a lookup depends on the shipped label pack. The
 * tests cover Apply writing every control, Cancel writing nothing, and applying while signed in,
 * where a connection type change asks first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import shm.mobile.shmessenger.Account;
import shm.mobile.shmessenger.Emulator;
import shm.mobile.shmessenger.Main;

/** J23: the Settings screen (SettingsForm); Apply writes Main.settings, Cancel does not. */
public class SettingsTest
{
    private Hashtable before;
    private boolean soundBefore;
    private SettingsForm settings;

    @Before
    public void remember() throws Exception
    {
        AppDriver.start();
        if (Main.isConnected())
        {
            // Sign out first, since applying a new connection type while online asks for
            // confirmation.
            AppDriver.run(AppDriver.accounts(), "srvCmdDisconnect");
        }
        // A clone, so the test's writes to Main.settings do not reach the snapshot.
        before = (Hashtable) Main.settings.clone();
        soundBefore = MainScreen.soundEnabled;
    }

    @After
    public void restore() throws Exception
    {
        AppDriver.clearOverlays();
        if (Main.isConnected())
        {
            AppDriver.run(AppDriver.accounts(), "srvCmdDisconnect");
        }
        // put the controls back as the settings were and apply them, then the settings themselves
        open();
        // Pairs of label key and settings key, walked two at a time.
        String[] boxes = {"settingsVibration", "vibration", "settingsSound", "sound", "settingsBacklight", "backlight",
                "settingsImAvatars", "imAvatars", "settingsConfirmExit", "confirmExit"};
        for (int i = 0; i < boxes.length; i += 2)
        {
            // setChecked sets the state outright, unlike the toggling key press; a missing or
            // non-"true" value gives unchecked.
            box(boxes[i]).setChecked("true".equals(before.get(boxes[i + 1])));
        }
        choice("settingsFontSize").setSelectedIndex(Integer.parseInt((String) before.get("fontSize")));
        AppDriver.choose(choice("settingsConnType"), Integer.parseInt((String) before.get("connType")));
        // Applying the restored controls resets derived state; the map is then replaced so keys
        // the form does not write are back as well.
        AppDriver.run(settings, "settingsSet");
        Main.settings.clear();
        Main.settings.putAll(before);
        MainScreen.setSoundEnabled(soundBefore);
        // sndVolume holds a level that the screen uses times ten, e.g. "5" gives 50, as the test
        // checks after a slider step.
        MainScreen.volume = Integer.parseInt((String) before.get("sndVolume")) * 10;
    }

    @Test
    public void applyWritesEveryItem() throws Exception
    {
        // Kept to check that Apply returns to the screen shown before Settings.
        Item previous = AppDriver.app().getCurrentScreen();
        open();
        String[][] boxes = {{"settingsVibration", "vibration"}, {"settingsSound", "sound"},
                {"settingsBacklight", "backlight"}, {"settingsImAvatars", "imAvatars"},
                {"settingsConfirmExit", "confirmExit"}};
        for (int i = 0; i < boxes.length; i++)
        {
            // Key -5 toggles each box, so each should end as the opposite of its snapshot.
            box(boxes[i][0]).onKeyPressed(-5);
        }
        // Font size index 3 is expected to be stored as "3" and to give a large plain font.
        AppDriver.choose(choice("settingsFontSize"), 3);
        // Connection type 2 is the choice under which the proxy host and port fields are looked up
        // just below.
        AppDriver.choose(choice("settingsConnType"), 2);
        TextField host = field("settingsProxyHost"), port = field("settingsProxyPort");
        host.setText("proxy.example");
        port.setText("3128");
        // the volume is kept at each step, before Apply
        VolumeSlider volume = slider();
        int level = (int) volume.value;
        // Key -3 lowers the level by one and -4 raises it, chosen so the step stays in range; e.g.
        // 5 goes to 4, giving "4" and a volume of 40 at once, before Apply.
        volume.onKeyPressed(level > 0 ? -3 : -4);
        level += level > 0 ? -1 : 1;
        assertEquals("" + level, Main.settings.get("sndVolume"));
        assertEquals(level * 10, MainScreen.volume);

        AppDriver.run(settings, "settingsSet");

        for (int i = 0; i < boxes.length; i++)
        {
            // The settings key is the failure message; each value is stored as the string "true"
            // or "false".
            assertEquals(boxes[i][1], "" + !"true".equals(before.get(boxes[i][1])), Main.settings.get(boxes[i][1]));
        }
        assertEquals(!"true".equals(before.get("sound")), MainScreen.soundEnabled);
        assertEquals("3", Main.settings.get("fontSize"));
        assertEquals(Font.SIZE_LARGE, MainScreen.plainFont.getSize());
        assertEquals("2", Main.settings.get("connType"));
        assertEquals("proxy.example", Main.settings.get("proxyHost"));
        assertEquals("3128", Main.settings.get("proxyPort"));
        assertSame(previous, AppDriver.app().getCurrentScreen());

        // the proxy fields are there for HTTPS only
        open();
        AppDriver.choose(choice("settingsConnType"), 0);
        // host and port still refer to the fields found earlier; with type 0 chosen they must no
        // longer be attached.
        assertFalse(host.isAttached() || port.isAttached());
    }

    @Test
    public void cancelWritesNothing() throws Exception
    {
        Item previous = AppDriver.app().getCurrentScreen();
        open();
        box("settingsVibration").onKeyPressed(-5);
        box("settingsConfirmExit").onKeyPressed(-5);
        // Adding one modulo the count always picks a different entry: four font sizes, three
        // connection types.
        AppDriver.choose(choice("settingsFontSize"), (choice("settingsFontSize").getSelectedIndex() + 1) % 4);
        AppDriver.choose(choice("settingsConnType"), (choice("settingsConnType").getSelectedIndex() + 1) % 3);

        AppDriver.run(settings, "shGUICmdCancel");

        // Hashtable equality compares the whole map, so any key Cancel wrote would fail here.
        assertEquals(before, Main.settings);
        assertSame(previous, AppDriver.app().getCurrentScreen());
    }

    @Test
    public void changesWhileOnlineAvatarsAndAConnectionTypeThatAsksAndDisconnects() throws Exception
    {
        AppDriver.signIn(0, "alice", "alice1", new String[][] {{"0", "alice", "x"}});
        open();
        // Start with avatars off so the key press below turns them on.
        box("settingsImAvatars").setChecked(false);
        AppDriver.run(settings, "settingsSet");
        ChatForm chat = AppDriver.core().getOrCreateChat(((Account) Main.accounts.elementAt(0)).id, "bob");
        try
        {
            // turning chat avatars on asks for the 32 px avatars of the open chats
            open();
            box("settingsImAvatars").onKeyPressed(-5);
            AppDriver.run(settings, "settingsSet");
            // The avatar arrives from the gateway asynchronously; wait up to ten seconds.
            Emulator.waitFor(() -> chat.peerAvatar != null, 10000);
            assertEquals(32, chat.peerAvatar.getWidth());
        }
        finally
        {
            // The chat tab is removed even on failure, so the later steps and other tests do not
            // see it.
            AppDriver.core().tabbedPanel.removeTab(chat);
        }

        open();
        // The value the form falls back to when the user declines, read by reflection from its
        // private field.
        int saved = savedConnType();
        ListChoice type = choice("settingsConnType");
        // Any type other than the saved one, e.g. saved 0 gives 1, anything else gives 0.
        int other = saved == 0 ? 1 : 0;
        AppDriver.choose(type, other);
        // The command runs on its own thread because it waits for the confirmation that
        // AppDriver.answer then gives.
        Thread apply = AppDriver.select(AppDriver.command(settings, "settingsSet"));
        // Answering no keeps the connection, puts the choice back to the saved type and leaves the
        // form open.
        AppDriver.answer(false);
        apply.join(10000);
        assertTrue(Main.isConnected());
        assertEquals(saved, type.getSelectedIndex());
        assertSame(settings, AppDriver.app().getCurrentScreen());

        AppDriver.choose(type, other);
        apply = AppDriver.select(AppDriver.command(settings, "settingsSet"));
        // Answering yes disconnects, stores the new type and returns to the accounts screen.
        AppDriver.answer(true);
        apply.join(10000);
        assertFalse(Main.isConnected());
        assertEquals("" + other, Main.settings.get("connType"));
        assertSame(AppDriver.accounts(), AppDriver.app().getCurrentScreen());
    }

    /**
     * Always opens through the accounts screen's Settings command, after clearing overlays, and
     * keeps the shown form in settings for the lookups below.
     */
    private void open() throws Exception
    {
        AppDriver.clearOverlays();
        AppDriver.run(AppDriver.accounts(), "mainCmdSettings");
        settings = (SettingsForm) AppDriver.app().getCurrentScreen();
    }

    private int savedConnType() throws Exception
    {
        Field saved = SettingsForm.class.getDeclaredField("savedConnType");
        saved.setAccessible(true);
        return saved.getInt(settings);
    }

    /**
     * Returns the first item whose label, check box text or text field title equals the text of
     * labelKey, and fails the test when none does.
     */
    private Item item(String labelKey)
    {
        String text = Labels.get(labelKey);
        for (int i = 0; i < settings.items.size(); i++)
        {
            Item item = (Item) settings.items.elementAt(i);
            if (text.equals(item.label) || ((item instanceof CheckBoxItem) && text.equals(((CheckBoxItem) item).getText()))
                    || ((item instanceof TextField) && text.equals(((TextField) item).title)))
            {
                return item;
            }
        }
        throw new AssertionError("no item " + labelKey);
    }

    private CheckBoxItem box(String labelKey)
    {
        return (CheckBoxItem) item(labelKey);
    }

    private ListChoice choice(String labelKey)
    {
        return (ListChoice) item(labelKey);
    }

    private TextField field(String labelKey)
    {
        return (TextField) item(labelKey);
    }

    /**
     * The first VolumeSlider on the form; it has no label to match on.
     */
    private VolumeSlider slider()
    {
        for (int i = 0; i < settings.items.size(); i++)
        {
            if (settings.items.elementAt(i) instanceof VolumeSlider)
            {
                return (VolumeSlider) settings.items.elementAt(i);
            }
        }
        throw new AssertionError("no volume slider");
    }
}
