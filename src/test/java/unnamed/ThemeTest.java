/*
 * Covers themes served by the gateway. Opening the theme row in Settings loads the list, and
 * choosing an entry applies it and stores its bytes in the "shmessenger.theme" record store. Those
 * bytes reapplied after a switch to the default give the same theme state. A truncated theme frame
 * must raise the theme error, keep the default colours and save no record, and the row must report
 * a missing connection when offline. Each test signs in alice and finally deletes the record
 * store, reselects the default theme and shows the accounts screen.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import shm.mobile.shmessenger.Emulator;
import shm.mobile.shmessenger.Main;

/** J21: the theme list from the gateway, applying a theme, the saved record, and the error paths. */
public class ThemeTest
{
    /**
     * Background colours the default and night themes are expected to set, used to tell which one
     * is loaded.
     */
    private static final int DEFAULT_BACKGROUND = 0xf4f6f9, NIGHT_BACKGROUND = 0x191a1a;

    @Test
    public void fetchesTheListAppliesOneAndKeepsItForTheNextStart() throws Exception
    {
        AppDriver.signIn(0, "alice", "alice1", new String[][] {{"0", "alice", "x"}});
        try
        {
            themeRow().onKeyPressed(-5);
            final ThemeListScreen list = (ThemeListScreen) AppDriver.app().getCurrentScreen();
            // The list fills from the gateway asynchronously and is expected to have two entries.
            Emulator.waitFor(() -> list.entries.size() == 2, 10000);
            assertEquals("default", ((LabeledEntry) list.getItem(0)).getName());
            assertEquals("Night", ((LabeledEntry) list.getItem(1)).text);

            // Down to the second entry and select it to apply it.
            AppDriver.key(-2);
            AppDriver.key(-5);
            Emulator.waitFor(() -> StoreReader.loadRecord("shmessenger.theme") != null, 10000);
            assertEquals(NIGHT_BACKGROUND, ThemeLoader.backgroundColor);
            byte[] record = StoreReader.loadRecord("shmessenger.theme");
            // The saved record must equal the stub's night theme file byte for byte.
            assertArrayEquals(Files.readAllBytes(new File("stubs/themes/night.shtheme").toPath()), record);

            // the next start applies the record (Main.startPoint: MainController.applyThemeData)
            String applied = themeValues();
            MainController.selectTheme("");
            assertEquals(DEFAULT_BACKGROUND, ThemeLoader.backgroundColor);
            MainController.applyThemeData(record, 0, record.length);
            assertEquals(applied, themeValues());
        }
        finally
        {
            restoreDefaultTheme();
        }
    }

    @Test
    public void aBrokenThemeShowsItsErrorAndFallsBackAndTheListNeedsAConnection() throws Exception
    {
        AppDriver.signIn(0, "alice", "alice1", new String[][] {{"0", "alice", "x"}});
        try
        {
            // a theme frame (65) cut short inside its first image: the colours come before the images
            byte[] night = Files.readAllBytes(new File("stubs/themes/night.shtheme").toPath());
            // A two-byte header followed by the first 200 bytes of the night theme, 202 bytes in
            // all.
            byte[] frame = new byte[2 + 200];
            frame[0] = 65;
            frame[1] = (byte) 255;
            System.arraycopy(night, 0, frame, 2, 200);
            // Fed straight into the connection as if received from the gateway.
            Main.connection.onData(frame, frame.length);
            assertEquals(Labels.get("shGUIMsgThemeErr"), alertText());
            assertEquals(DEFAULT_BACKGROUND, ThemeLoader.backgroundColor);
            assertNull(StoreReader.loadRecord("shmessenger.theme"));

            // Signed out, so the theme row has no connection to fetch over.
            AppDriver.run(AppDriver.accounts(), "srvCmdDisconnect");
            Item row = themeRow();
            // Settings is the current screen after themeRow, and the error must leave it there.
            Item settings = AppDriver.app().getCurrentScreen();
            row.onKeyPressed(-5);
            assertEquals(Labels.get("themesErrNotConnected"), alertText());
            assertSame(settings, AppDriver.app().getCurrentScreen());
        }
        finally
        {
            restoreDefaultTheme();
        }
    }

    /** Opens Settings from the current screen's menu and returns its "set theme" row. */
    private static Item themeRow() throws Exception
    {
        AppDriver.clearOverlays();
        AppDriver.run(AppDriver.accounts(), "mainCmdSettings");
        ItemPanel settings = (ItemPanel) AppDriver.app().getCurrentScreen();
        for (int i = 0; i < settings.items.size(); i++)
        {
            if (settings.items.elementAt(i) instanceof ThemeFetchLabel)
            {
                return (Item) settings.items.elementAt(i);
            }
        }
        throw new AssertionError("no theme row");
    }

    /**
     * Waits up to ten seconds for an error box, reads its text and clears overlays so the next
     * step starts without it.
     */
    private static String alertText() throws Exception
    {
        Emulator.waitFor(() -> AppDriver.overlay() instanceof ErrorBox, 10000);
        String text = ((InfoBox) AppDriver.overlay()).editor.getText();
        AppDriver.clearOverlays();
        return text;
    }

    /** Every colour and value slot of the loaded theme, and the size of every image slot. */
    private static String themeValues() throws Exception
    {
        StringBuffer out = new StringBuffer();
        // Declared fields include private ones, hence setAccessible; static int fields give their
        // value.
        for (Field f : ThemeLoader.class.getDeclaredFields())
        {
            if (Modifier.isStatic(f.getModifiers()) && (f.getType() == int.class))
            {
                f.setAccessible(true);
                out.append(f.getName()).append('=').append(f.getInt(null)).append(' ');
            }
            else if (f.getType() == javax.microedition.lcdui.Image.class)
            {
                f.setAccessible(true);
                javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) f.get(null);
                // An empty image slot prints "-", a loaded one its size, e.g. "16x16", so images
                // are compared by size only.
                out.append(f.getName()).append('=')
                        .append(image == null ? "-" : image.getWidth() + "x" + image.getHeight()).append(' ');
            }
        }
        return out.toString();
    }

    private static void restoreDefaultTheme() throws Exception
    {
        AppDriver.clearOverlays();
        try
        {
            // Deleting a record store that does not exist throws, which is ignored here.
            RecordStore.deleteRecordStore("shmessenger.theme");
        }
        catch (Exception e)
        {
            // none saved
        }
        MainController.selectTheme("");
        AppDriver.core().showAccountListScreen();
    }
}
