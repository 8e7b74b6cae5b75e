package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import gateway.GatewayServer;
import shm.mobile.shmessenger.Emulator;

/**
 * J18 send a file, J19 send a camera photo (the stand-in camera of stubs/), J20 the transfers tab: yahoo alice sends to yahoo bob, both
 * signed in through the app. The file browser serves a temporary folder (MicroEmulator's JSR-75 file
 * system, roots c/ and e/).
 */
public class FileTransferTest
{
    private static final String[][] ALICE_AND_BOB = {{"0", "alice", "x"}, {"0", "bob", "x"}};
    private static final byte[] REPORT = new byte[3000];

    @BeforeClass
    public static void files() throws Exception
    {
        File docs = new File(fileRoot(), "c/docs");
        docs.mkdirs();
        new Random(7).nextBytes(REPORT);
        Files.write(new File(docs, "report.txt").toPath(), REPORT);
        Files.write(new File(docs, "tiny.txt").toPath(), "tiny!".getBytes("UTF-8"));
    }

    @After
    public void leaveNoTransfersTab() throws Exception
    {
        closeTransfersTab();
    }

    /** Closes alerts and the transfers tab that a test left (also used by AvatarTest). */
    static void closeTransfersTab() throws Exception
    {
        closeAlerts();
        if (AppDriver.core().tabbedPanel.containsTab(AppDriver.core().fileTransferForm))
        {
            AppDriver.core().tabbedPanel.removeTab(AppDriver.core().fileTransferForm);
        }
    }

    @Test
    public void sendsAFileFromTheBrowserAndTheContactGetsItsCode() throws Exception
    {
        ChatForm toBob = signInAndOpenChat();
        int before = rows().size();
        AppDriver.run(toBob, "imCmdSendFile");
        FileBrowser browser = (FileBrowser) AppDriver.app().getCurrentScreen();
        pick(browser, "c/");
        pick(browser, "c/docs/");
        Emulator.waitFor(() -> (index(browser, "c/docs/report.txt") >= 0) && (FileBrowser.getFolderDepth(browser) == 2), 10000);
        assertTrue(index(browser, "c/docs/tiny.txt") >= 0);
        AppDriver.run(browser.getDefaultCommand()); // Back
        assertEquals("file:///c/", browser.getLabel());
        pick(browser, "c/docs/");
        pick(browser, "c/docs/report.txt");

        ProgressItem row = finishedRow(before);
        assertEquals("report.txt (3000 bytes)", AppDriver.field(ProgressItem.class, "caption").get(row));
        assertEquals(3000, row.getValue());
        assertSame(AppDriver.core().fileTransferForm, AppDriver.field(TabbedPanel.class, "activeTab").get(AppDriver.core().tabbedPanel));
        String received = AppDriver.chatText(AppDriver.waitForChat(1, "alice", " (2 KB)"));
        Matcher code = Pattern.compile("(http://\\S+) \\(2 KB\\)").matcher(received);
        assertTrue(received, code.find());
        assertTrue(AppDriver.chatText(toBob).contains(code.group(0)));
        assertArrayEquals(REPORT, download(code.group(1)));
    }

    @Test
    public void transfersTabFollowsATinyUploadAndIsCleared() throws Exception
    {
        ChatForm toBob = signInAndOpenChat();
        assertFalse(AppDriver.core().tabbedPanel.containsTab(AppDriver.core().fileTransferForm));
        AppDriver.run(AppDriver.core().buddyListScreen, "listCmdTransfers");
        assertTrue(AppDriver.core().tabbedPanel.containsTab(AppDriver.core().fileTransferForm));

        int before = rows().size();
        send(toBob, "c/docs/tiny.txt");
        // under 8 bytes: the upload ends too
        ProgressItem row = finishedRow(before);
        assertEquals(5, row.getValue());
        AppDriver.waitForChat(1, "alice", " (0 KB)");

        AppDriver.run(row.getDefaultCommand()); // Remove
        assertFalse(rows().contains(row));
        AppDriver.run(AppDriver.core().fileTransferForm, "imCmdAvatarHide");
        assertFalse(AppDriver.core().tabbedPanel.containsTab(AppDriver.core().fileTransferForm));
    }

    @Test
    public void stopsATransferOnlyAfterConfirmation() throws Exception
    {
        ChatForm toBob = signInAndOpenChat();
        int before = rows().size();
        ProgressItem row;
        // While the test holds the gateway's lock the gateway answers nothing: the upload stays open,
        // all written, waiting for its code.
        synchronized (AppDriver.field(GatewayServer.class, "im").get(AppDriver.gateway))
        {
            send(toBob, "c/docs/report.txt");
            Emulator.waitFor(() -> rows().size() > before, 10000);
            row = (ProgressItem) rows().lastElement();
            Emulator.waitFor(() -> row.getValue() == 3000, 10000);

            Thread stop = AppDriver.select(row.getDefaultCommand());
            AppDriver.answer(false);
            stop.join(10000);
            assertTrue(rows().contains(row));
            assertEquals(Labels.get("fileTransfersCmdStop"), row.getDefaultCommand().text);

            stop = AppDriver.select(row.getDefaultCommand());
            AppDriver.answer(true);
            stop.join(10000);
            assertFalse(rows().contains(row));
            Emulator.waitFor(() -> AppDriver.overlay() instanceof ErrorBox, 10000);
        }
        assertEquals(Labels.format(MainController.strErrSendFile, new String[] {"report.txt"}),
                ((InfoBox) AppDriver.overlay()).editor.getText());
        AppDriver.key(-7);
    }

    @Test
    public void sendsACameraPhotoThatTheContactGetsAsAJpegLink() throws Exception
    {
        ChatForm toBob = signInAndOpenChat();
        int before = rows().size();
        takePhoto(toBob, "imCmdSendImage");

        finishedRow(before);
        String received = AppDriver.chatText(AppDriver.waitForChat(1, "alice", ".jpg ("));
        Matcher code = Pattern.compile("(http://\\S+\\.jpg) \\(\\d+ KB\\)").matcher(received);
        assertTrue(received, code.find());
        assertTrue(AppDriver.chatText(toBob).contains(code.group(0)));
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(download(code.group(1))));
        assertEquals(320, photo.getWidth());
        assertEquals(240, photo.getHeight());
    }

    /**
     * Runs the item's camera command, Capture on the camera screen, and Accept on the photo it shows;
     * the camera screen gives way to the screen it came from.
     */
    static void takePhoto(Item owner, String labelKey) throws Exception
    {
        Item from = AppDriver.app().getCurrentScreen();
        AppDriver.run(owner, labelKey);
        CameraCapture camera = (CameraCapture) AppDriver.app().getCurrentScreen();
        AppDriver.run(camera, "shGUICmdCapture");
        Emulator.waitFor(() -> CameraCapture.getPhoto(camera) != null, 10000);
        ImageItem preview = (ImageItem) AppDriver.app().getCurrentScreen();
        AppDriver.run(preview, "shGUICmdAccept");
        assertSame(from, AppDriver.app().getCurrentScreen());
    }

    /**
     * Points MicroEmulator's JSR-75 file system (registered by Emulator with --impl) at a new temporary
     * folder under target/, through the configuration map its FileSystem takes (fsRoot); its sub-folders
     * are the roots.
     */
    static File fileRoot() throws Exception
    {
        AppDriver.start();
        File root = Files.createTempDirectory(new File("target").toPath(), "fs").toFile();
        new File(root, "c").mkdir();
        new File(root, "e").mkdir();
        Map<String, String> config = new HashMap<String, String>();
        config.put("fsRoot", root.getAbsolutePath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);
        return root;
    }

    /** Moves the browser's focus to the row and presses fire, once the row is listed. */
    static void pick(final FileBrowser browser, final String row) throws Exception
    {
        Emulator.waitFor(() -> index(browser, row) >= 0, 10000);
        while (!((IconTextItem) browser.getSelected()).text.equals(row))
        {
            AppDriver.key(-2);
        }
        AppDriver.key(-5);
    }

    static int index(FileBrowser browser, String row)
    {
        for (int i = 0; i < browser.entries.size(); i++)
        {
            if (((IconTextItem) browser.entries.elementAt(i)).text.equals(row))
            {
                return i;
            }
        }
        return -1;
    }

    private static ChatForm signInAndOpenChat() throws Exception
    {
        AppDriver.start();
        closeTransfersTab();
        AppDriver.closeChats();
        AppDriver.signIn(0, "alice", "alice1", ALICE_AND_BOB);
        return AppDriver.openChatFromList(0, "bob");
    }

    /** Closes alerts left by an earlier test: they would take the keys. */
    static void closeAlerts() throws Exception
    {
        while (AppDriver.overlay() instanceof InfoBox)
        {
            AppDriver.key(-7);
        }
    }

    /** Sends the file (path after file:///, in c/docs/) to the chat's contact from the file browser. */
    private static void send(ChatForm chat, String path) throws Exception
    {
        AppDriver.run(chat, "imCmdSendFile");
        FileBrowser browser = (FileBrowser) AppDriver.app().getCurrentScreen();
        pick(browser, "c/");
        pick(browser, "c/docs/");
        pick(browser, path);
    }

    /** The transfers tab's rows. */
    private static Vector rows()
    {
        return AppDriver.core().fileTransferForm.getItems();
    }

    /** Waits for the row added after the first n and for its upload to end (Stop becomes Remove). */
    private static ProgressItem finishedRow(final int n) throws Exception
    {
        Emulator.waitFor(() -> rows().size() > n, 10000);
        final ProgressItem row = (ProgressItem) rows().lastElement();
        Emulator.waitFor(() -> row.getDefaultCommand().text.equals(Labels.get("srvCmdRemove")), 10000);
        return row;
    }

    private static byte[] download(String url) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new URL(url).openStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
        {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
