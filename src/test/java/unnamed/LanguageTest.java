/*
 * Drives the Settings screen's language choice through the app and checks both outcomes of
 * applying it. The first test selects RO, then EN, and after each Set reads the info box, the live
 * label table, the stored language setting and the table saved in the store. The second selects
 * AR, which the server lacks, and expects the error text with the old selection, table and setting
 * unchanged. Both reach Settings through openSettings and find the choice by its label rather than
 * by its position.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Hashtable;

import org.junit.Test;

import shm.mobile.shmessenger.Emulator;
import shm.mobile.shmessenger.Main;

/**
 * J22: the language choice in Settings downloads labels_CODE.pak from downloads.example (the
 * gateway stand-in's HTTP port holds EN and RO) and applies it.
 */
public class LanguageTest
{
    /**
     * Positions, in the language choice, of the entries these tests select.
     */
    private static final int AR = 0, EN = 1, RO = 3;

    @Test
    public void downloadsRomanianAndEnglishBringsEnglishBack() throws Exception
    {
        SettingsForm settings = openSettings();
        // the commands keep the labels they were made with until a restart
        MenuItem apply = AppDriver.command(settings, "settingsSet");
        ListChoice language = language(settings);

        AppDriver.choose(language, RO);
        AppDriver.run(apply);
        assertEquals("Limba se aplică după repornire.", infoText());
        // Labels.get already answers from the downloaded Romanian table before any restart.
        assertEquals("Setări", Labels.get("settingsTitle"));
        assertEquals("RO", Main.settings.get("language"));
        // what the next start loads, and keeps since its version is the app's
        Hashtable stored = StoreReader.loadTable("shmessenger.lang");
        assertEquals(Labels.table, stored);
        assertEquals(Main.appVersion, stored.get("version"));

        AppDriver.choose(language, EN);
        AppDriver.run(apply);
        assertEquals("The language is applied after a restart.", infoText());
        assertEquals("Settings", Labels.get("settingsTitle"));
        assertEquals("EN", Main.settings.get("language"));
        assertEquals(Labels.table, StoreReader.loadTable("shmessenger.lang"));
    }

    @Test
    public void aPackTheServerLacksShowsItsErrorAndKeepsTheOldChoice() throws Exception
    {
        SettingsForm settings = openSettings();
        ListChoice language = language(settings);
        // Precondition: English must be the current choice when this test starts.
        assertEquals(EN, language.getSelectedIndex());
        Hashtable before = Labels.table;

        AppDriver.choose(language, AR);
        AppDriver.run(settings, "settingsSet");

        assertEquals(Labels.get("settingsErrLang"), infoText());
        assertEquals(EN, language.getSelectedIndex());
        // assertSame checks that the table object itself was kept, not just equal contents.
        assertSame(before, Labels.table);
        assertEquals("EN", Main.settings.get("language"));
    }

    private static SettingsForm openSettings() throws Exception
    {
        AppDriver.start();
        if (Main.isConnected())
        {
            AppDriver.run(AppDriver.accounts(), "srvCmdDisconnect");
        }
        AppDriver.clearOverlays();
        AppDriver.run(AppDriver.accounts(), "mainCmdSettings");
        return (SettingsForm) AppDriver.app().getCurrentScreen();
    }

    private static ListChoice language(SettingsForm settings)
    {
        for (int i = 0; i < settings.items.size(); i++)
        {
            Item item = (Item) settings.items.elementAt(i);
            if ((item instanceof ListChoice) && Labels.get("settingsLanguage").equals(item.label))
            {
                return (ListChoice) item;
            }
        }
        // Reached only if no ListChoice carries the settingsLanguage label as looked up in the
        // currently loaded table.
        throw new AssertionError("no language choice");
    }

    private static String infoText() throws Exception
    {
        // Waits up to 10 s for the info box, then clears it so the next step starts with no
        // overlay.
        Emulator.waitFor(() -> AppDriver.overlay() instanceof InfoBox, 10000);
        String text = ((InfoBox) AppDriver.overlay()).editor.getText();
        AppDriver.clearOverlays();
        return text;
    }
}
