/*
 * Checks avatars through the UI: own avatars arriving at sign-in or set from a file or the camera,
 * a contact's large avatar in the chat with its badge, and small avatars beside messages switched
 * by the IM avatars setting. Each test signs in through the local signIn, which first closes
 * leftover chats and the transfers tab and empties the image cache, so an avatar from an earlier
 * test is never seen. Colours are checked by sampling single pixels with colour, which sorts each
 * into PINK, BLUE, GREEN or OTHER; badge paints the history off screen to sample it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import shm.mobile.shmessenger.Emulator;

/**
 * J17 avatars, yahoo accounts of the gateway stand-in (stubs/contacts: alice's avatar is pink, bob's
 * blue, carol has none) and gtalk ones without avatars; the stand-in camera's photos are green.
 */
public class AvatarTest
{
    /**
     * Account rows as {service, login, password}: two service-0 accounts, which get ids 0 (alice)
     * and 1 (bob).
     */
    private static final String[][] ALICE_AND_BOB = {{"0", "alice", "x"}, {"0", "bob", "x"}};

    @Test
    public void ownAvatarArrivesAtSignInAndGoesBesideOwnMessages() throws Exception
    {
        signIn(ALICE_AND_BOB);
        Image own = waitForOwnAvatar(0, PINK);
        assertEquals(32, own.getWidth());

        setImAvatars(true);
        ChatForm toBob = AppDriver.openChatFromList(0, "bob");
        AppDriver.say(toBob, "my face beside this");
        ChatMessageItem mine = (ChatMessageItem) history(toBob).lastElement();
        // Own messages get alignment 1 and carry the very image object held in the cache.
        assertEquals(1, mine.getAlignment());
        assertSame(own, icon(mine));
    }

    @Test
    public void contactAvatarIsShownInTheChatAndHidden() throws Exception
    {
        signIn(ALICE_AND_BOB);
        ChatForm toBob = AppDriver.openChatFromList(0, "bob");
        AppDriver.run(toBob, "imCmdAvatarShow");
        // The large avatar loads after the Show command returns, so the test polls for it.
        Emulator.waitFor(() -> toBob.largeAvatar != null, 10000);
        // Expected size follows the screen height: 64 px below 208 px, else 96; a 320 px tall
        // screen gives 96.
        int size = AppDriver.app().getScreenHeight() < 208 ? 64 : 96;
        assertEquals(size, toBob.largeAvatar.getWidth());
        assertEquals(BLUE, colour(toBob.largeAvatar, 8, size / 2));
        // The badge at the history's top right shows bob's blue too; once hidden, the sampled
        // pixel must differ.
        assertEquals(BLUE, badge(toBob, size));

        AppDriver.run(toBob, "imCmdAvatarHide");
        assertFalse(ChatForm.isAvatarShown(toBob));
        assertTrue(badge(toBob, size) != BLUE);
    }

    @Test
    public void chatAvatarsSettingShowsAndHidesSmallAvatarsBesideMessages() throws Exception
    {
        signIn(ALICE_AND_BOB);
        setImAvatars(false);
        ChatForm toBob = AppDriver.openChatFromList(0, "bob");
        ChatForm toAlice = AppDriver.openChatFromList(1, "alice");
        AppDriver.say(toAlice, "from bob");
        // Bob's account sends, and the test waits until alice's chat with bob on account 0 shows
        // the text.
        AppDriver.waitForChat(0, "bob", "from bob");
        ChatMessageItem fromBob = (ChatMessageItem) history(toBob).lastElement();
        assertEquals(0, fromBob.getAlignment());
        assertNull(toBob.peerAvatar);

        setImAvatars(true);
        // Turning the setting on loads bob's 32 px avatar asynchronously and attaches that same
        // image to a message already in the history.
        Emulator.waitFor(() -> toBob.peerAvatar != null, 10000);
        assertEquals(32, toBob.peerAvatar.getWidth());
        assertEquals(BLUE, colour(toBob.peerAvatar, 4, 16));
        assertSame(toBob.peerAvatar, icon(fromBob));
        assertEquals(32, iconWidth(fromBob));

        setImAvatars(false);
        // Turning it off again drops the icon width of the existing item to 0 without reopening
        // the chat.
        assertEquals(0, iconWidth(fromBob));
    }

    @Test
    public void setsOwnAvatarFromAFileAndTheGatewayPushesIt() throws Exception
    {
        File pictures = new File(FileTransferTest.fileRoot(), "c/pictures");
        pictures.mkdirs();
        // A solid 40x40 PNG of 0x22aa33: r=34, g=170, b=51, span 136 is at least 60 and green is
        // largest, so colour reports GREEN.
        BufferedImage green = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++)
        {
            for (int y = 0; y < 40; y++)
            {
                green.setRGB(x, y, 0x22aa33);
            }
        }
        ImageIO.write(green, "png", new File(pictures, "me.png"));

        // carol starts without an avatar; her new one is not used by other tests
        signIn(new String[][] {{"0", "carol", "x"}});
        AppDriver.run(AppDriver.core().buddyListScreen, "listCmdSetAvatarFile");
        FileBrowser browser = (FileBrowser) AppDriver.app().getCurrentScreen();
        // Each pick goes one level down: c/, then c/pictures/, then the file itself.
        FileTransferTest.pick(browser, "c/");
        FileTransferTest.pick(browser, "c/pictures/");
        FileTransferTest.pick(browser, "c/pictures/me.png");
        waitForOwnAvatar(0, GREEN);
        // Once the file is chosen the app is back on the tabbed panel.
        assertSame(AppDriver.core().tabbedPanel, AppDriver.app().getCurrentScreen());
        FileTransferTest.closeTransfersTab();
    }

    @Test
    public void setsOwnAvatarWithTheCameraAndAContactSeesIt() throws Exception
    {
        // gina and hank start without avatars; both signed in on this link, both take the photo
        signIn(new String[][] {{"2", "gina@example.com", "x"}, {"2", "hank@example.com", "x"}});
        FileTransferTest.takePhoto(AppDriver.core().buddyListScreen, "listCmdSetAvatarCapture");
        waitForOwnAvatar(32, GREEN); // account ids: service << 4 | slot

        // Account 33 is hank (2 << 4 | 1); his chat with gina must show her new green photo as the
        // large avatar.
        ChatForm toGina = AppDriver.openChatFromList(33, "gina@example.com");
        AppDriver.run(toGina, "imCmdAvatarShow");
        Emulator.waitFor(() -> toGina.largeAvatar != null, 10000);
        assertEquals(GREEN, colour(toGina.largeAvatar, 8, toGina.largeAvatar.getHeight() / 2));
        FileTransferTest.closeTransfersTab();
    }

    /**
     * Colour classes returned by colour; OTHER covers transparent and near-grey pixels.
     */
    static final int PINK = 1, BLUE = 2, GREEN = 3, OTHER = 0;

    /** Waits until the own 32 px avatar of the account is in the image cache, in that colour. */
    private static Image waitForOwnAvatar(final int accountId, final int colour) throws Exception
    {
        Emulator.waitFor(() -> {
            // The own avatar is cached under the account id as text, e.g. "32" for gina.
            Image own = (Image) AppDriver.core().imageCache.get(String.valueOf(accountId));
            return (own != null) && (colour(own, 4, 16) == colour);
        }, 10000);
        return (Image) AppDriver.core().imageCache.get(String.valueOf(accountId));
    }

    private static int colour(Image image, int x, int y)
    {
        // Reads one ARGB pixel; alpha below 128, or channels spread by less than 60, give OTHER,
        // so backgrounds and greys match no colour.
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        int r = (rgb[0] >> 16) & 0xff, g = (rgb[0] >> 8) & 0xff, b = rgb[0] & 0xff;
        if (((rgb[0] >>> 24) < 128) || (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) < 60))
        {
            return OTHER;
        }
        // Green wins when it is the largest channel; otherwise red above blue is PINK, blue above
        // red is BLUE, and equal red and blue is OTHER.
        return (g > r) && (g > b) ? GREEN : (r > b) ? PINK : (b > r) ? BLUE : OTHER;
    }

    /** The colour in the middle of the badge spot, top right of the chat history, as the history paints. */
    private static int badge(ChatForm form, int size) throws Exception
    {
        ItemPanel list = historyList(form);
        // The sample point is 8 px into a spot of the avatar's size ending 4 px from the panel's
        // right edge, halfway down; size 96 in a 240 px panel at x 0 samples x 148, y posY + 52.
        Image shot = Image.createImage(AppDriver.app().width, AppDriver.app().height);
        list.paint(shot.getGraphics(), true);
        return colour(shot, list.posX + list.viewWidth - size - 4 + 8, list.posY + 4 + size / 2);
    }

    /** Signs in with no chat open from earlier tests (such a chat may hold avatars already). */
    private static void signIn(String[][] accounts) throws Exception
    {
        AppDriver.start();
        FileTransferTest.closeTransfersTab();
        AppDriver.closeChats();
        // Emptied so waitForOwnAvatar cannot match an avatar cached by an earlier test.
        AppDriver.core().imageCache.clear();
        // Every test here uses the gateway login alice/alice1 with connection type 0; only the
        // account rows differ.
        AppDriver.signIn(0, "alice", "alice1", accounts);
    }

    /** Ticks or clears "IM avatars" in Settings and applies. */
    private static void setImAvatars(boolean on) throws Exception
    {
        AppDriver.core().showTabbedPanel();
        AppDriver.run(AppDriver.core().buddyListScreen, "mainCmdSettings");
        SettingsForm settings = (SettingsForm) AppDriver.app().getCurrentScreen();
        Vector items = settings.getItems();
        for (int i = 0; i < items.size(); i++)
        {
            // The checkbox is found by its label text, so its position in the form does not
            // matter.
            if ((items.elementAt(i) instanceof CheckBoxItem)
                    && ((CheckBoxItem) items.elementAt(i)).getText().equals(Labels.get("settingsImAvatars")))
            {
                ((CheckBoxItem) items.elementAt(i)).setChecked(on);
            }
        }
        // Runs the form's Set command so the ticked value is applied.
        AppDriver.run(settings, "settingsSet");
    }

    private static ItemPanel historyList(ChatForm form) throws Exception
    {
        return (ItemPanel) AppDriver.field(ChatForm.class, "historyList").get(form);
    }

    private static Vector history(ChatForm form) throws Exception
    {
        return historyList(form).getItems();
    }

    private static Image icon(ChatMessageItem item) throws Exception
    {
        // The message item's icon and its width are private and read by reflection.
        return (Image) AppDriver.field(ChatMessageItem.class, "icon").get(item);
    }

    private static int iconWidth(ChatMessageItem item) throws Exception
    {
        return AppDriver.field(ChatMessageItem.class, "iconWidth").getInt(item);
    }
}
