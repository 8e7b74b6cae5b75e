package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Test;

import shm.mobile.shmessenger.Emulator;
import shm.mobile.shmessenger.Main;

/**
 * J22: the language choice in Settings downloads labels_CODE.pak from downloads.example (the
 * gateway stand-in's HTTP port holds EN only) and applies it.
 */
public class LanguageTest
{
    private static final int AR = 0, EN = 1;

    @Test
    public void downloadsTheChosenPackAndAppliesIt() throws Exception
    {
        SettingsScreen2 settings = openSettings();
        // the last applied choice was Arabic, so choosing English downloads the English pack
        Field saved = SettingsScreen2.class.getDeclaredField("savedLanguage");
        saved.setAccessible(true);
        saved.setInt(settings, AR);
        Hashtable before = Labels.table;

        AppDriver.choose(language(settings), EN);
        AppDriver.run(settings, "settingsSet");

        assertEquals(Labels.get("settingsMsgApplyLang"), infoText());
        assertNotSame(before, Labels.table);
        assertEquals(before, Labels.table);
        assertEquals(Labels.table, StoreReader.loadTable("shmessenger.lang"));
        assertEquals("EN", Main.settings.get("language"));
    }

    @Test
    public void aPackTheServerLacksShowsItsErrorAndKeepsTheOldChoice() throws Exception
    {
        SettingsScreen2 settings = openSettings();
        ListChoice language = language(settings);
        assertEquals(EN, language.getSelectedIndex());
        Hashtable before = Labels.table;

        AppDriver.choose(language, AR);
        AppDriver.run(settings, "settingsSet");

        assertEquals(Labels.get("settingsErrLang"), infoText());
        assertEquals(EN, language.getSelectedIndex());
        assertSame(before, Labels.table);
        assertEquals("EN", Main.settings.get("language"));
    }

    private static SettingsScreen2 openSettings() throws Exception
    {
        AppDriver.start();
        if (Main.isConnected())
        {
            AppDriver.run(AppDriver.accounts(), "srvCmdDisconnect");
        }
        AppDriver.clearOverlays();
        AppDriver.run(AppDriver.accounts(), "mainCmdSettings");
        return (SettingsScreen2) AppDriver.app().getCurrentScreen();
    }

    private static ListChoice language(SettingsScreen2 settings)
    {
        for (int i = 0; i < settings.items.size(); i++)
        {
            Item item = (Item) settings.items.elementAt(i);
            if ((item instanceof ListChoice) && Labels.get("settingsLanguage").equals(item.label))
            {
                return (ListChoice) item;
            }
        }
        throw new AssertionError("no language choice");
    }

    private static String infoText() throws Exception
    {
        Emulator.waitFor(() -> AppDriver.overlay() instanceof InfoBox, 10000);
        String text = ((InfoBox) AppDriver.overlay()).editor.getText();
        AppDriver.clearOverlays();
        return text;
    }
}
