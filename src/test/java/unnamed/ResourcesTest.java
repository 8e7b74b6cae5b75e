/*
 * Checks, once the emulator has started the app for the class, that the shipped resources cover
 * what the code asks for. It checks three things: label keys found in source text must resolve to
 * non-empty strings, the default theme must fill every public static Image slot, and the status
 * icon table must have an icon for each service and presence. A regex over the source files and
 * reflection over ThemeLoader find the keys and slots, so new ones are checked without editing the
 * test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import shm.mobile.shmessenger.Emulator;
import shm.mobile.shmessenger.Main;

public class ResourcesTest
{
    @BeforeClass
    public static void startApp() throws Exception
    {
        Emulator.start();
    }

    @Test
    public void everyLabelTheCodeReadsIsInTheShippedPack() throws Exception
    {
        // The pack's "version" entry must equal Main.appVersion, so a label pack from another
        // build fails here first.
        assertEquals(Main.appVersion, Labels.table.get("version"));
        // Captures only a string literal written directly as the first argument, e.g.
        // Labels.format("abc", n) yields abc; keys held in variables or built at run time are not
        // seen.
        Pattern read = Pattern.compile("Labels\\.(?:get|format)\\(\"([^\"]+)\"");
        int keys = 0;
        // Only the files directly inside these two folders are read.
        for (File dir : new File[] {new File("src/main/java/unnamed"), new File("src/main/java/shm/mobile/shmessenger")})
        {
            for (File source : dir.listFiles())
            {
                Matcher m = read.matcher(new String(Files.readAllBytes(source.toPath()), "UTF-8"));
                while (m.find())
                {
                    assertTrue(Labels.get(m.group(1)).length() > 0);
                    keys++;
                }
            }
        }
        // Guards against the pattern quietly matching nothing; every match is counted, repeats
        // included, and there must be more than 150.
        assertTrue(keys > 150);
    }

    @Test
    public void defaultThemeFillsEverySlotAScreenPaints() throws Exception
    {
        // The empty name selects the default theme.
        ThemeLoader.changeTheme("");
        for (Field f : ThemeLoader.class.getFields())
        {
            // backgroundImage is exempt, so the default theme may leave it null.
            if (Modifier.isStatic(f.getModifiers()) && (f.getType() == Image.class) && !f.getName().equals("backgroundImage"))
            {
                assertNotNull(f.getName(), f.get(null));
            }
        }
        assertNotNull(ThemeLoader.themeSprite);
        assertTrue(MainScreen.paintEnabled);
    }

    @Test
    public void statusIconsCoverEveryServiceAndPresence()
    {
        for (int service = 0; service < 6; service++)
        {
            for (int presence = 0; presence < 4; presence++)
            {
                assertNotNull(MainController.statusIcons[service][presence]);
            }
        }
    }
}
