/*
 * Runs the messenger MIDlet: startPoint reads device properties, loads settings, accounts, labels
 * and theme from record stores, then shows the account list. It also ends the MIDlet when certain
 * descriptor properties do not match. The static connection and accounts vector are shared by
 * every method: connect() logs in and signs in auto-login accounts, and the listener methods route
 * server events to the MainController screens. disconnect and resetSessions clear the session
 * state. destroyApp writes settings and accounts back to record stores. Account ids keep the
 * service index above bit 4 and the list position in the low 4 bits.
 */
package shm.mobile.shmessenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.HandlerUI;
import unnamed.HandlerUIIFace;
import unnamed.ProgressItem;
import unnamed.AccountListScreen;
import unnamed.ChatForm;
import unnamed.MainController;
import unnamed.BaseScreen;
import unnamed.ThemeLoader;
import unnamed.Labels;
import unnamed.StoreReader;
import unnamed.MultiTapInput;
import unnamed.MainScreen;

public final class Main extends MIDlet implements Services, HandlerUIIFace
{
    /**
     * Reassigned on every startPoint call.
     */
    public static Main instance;

    /**
     * Null whenever there is no session; isConnected, getConnectionState and connect all test this
     * reference.
     */
    public static MessengerConnection connection;

    /**
     * Set once at startup from whether the platform reports a FileConnection version.
     */
    public static boolean fileApiSupported = false;
    public static boolean videoSnapshotSupported = false;
    public static String appVersion = "";
    /**
     * Platform name and IMEI joined by "/"; a part the device does not report shows as "null".
     */
    public static String deviceId = "";

    /**
     * Persisted in "shmessenger.settings"; loadSettings fills in defaults, so the values read with
     * equals() elsewhere are present after startup.
     */
    public static Hashtable settings;
    /**
     * Holds Account objects; each one's index must equal the low 4 bits of its id, because
     * setPresence and onBuzz index this vector with accountId & 15.
     */
    public static Vector accounts = new Vector();
    private static MainController core;

    private boolean started;
    /**
     * Time of the last vibration, used by vibrate() to allow at most one every 10 seconds.
     */
    private long lastVibrateTime;

    HandlerUI handlerUI;

    /**
     * Initialises only on the first call, guarded by started; the descriptor check after the guard
     * runs on every call.
     */
    public final void startPoint()
    {
        instance = this;

        if (!started)
        {
            String ver;

            if ((ver = getAppProperty("MIDlet-Version")) != null)
            {
                appVersion = ver;
            }

            String platform = System.getProperty("microedition.platform");

            String imei = System.getProperty("phone.imei");
            // Each vendor-specific property is tried in turn until one returns a non-null IMEI.
            if (imei == null) imei = System.getProperty("com.sonyericsson.imei");
            if (imei == null) imei = System.getProperty("com.siemens.IMEI");
            if (imei == null) imei = System.getProperty("com.nokia.mid.imei");
            if (imei == null) imei = System.getProperty("com.nokia.IMEI");
            if (imei == null) imei = System.getProperty("IMEI");
            if (imei == null) imei = System.getProperty("com.samsung.imei");
            if (imei == null) imei = System.getProperty("com.motorola.IMEI");

            deviceId = platform + "/" + imei;

            fileApiSupported = (System.getProperty("microedition.io.file.FileConnection.version") != null);
            videoSnapshotSupported = (System.getProperty("video.snapshot.encodings") != null);

            String conf = System.getProperty("microedition.configuration");

            // Must run before the lines below, which read settings and Labels.table without null
            // checks.
            loadSettings();

            // A stored label table without a "version" entry, or from another app version, is
            // replaced by the bundled English pack.
            if ( (Labels.table.get("version") == null) || (!(Labels.table.get("version").equals(appVersion))))
            {
                try
                {
                    Labels.load(Main.class.getResourceAsStream("/res/l10n/labels_EN.pak"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            MultiTapInput.fullKeyboard = settings.get("fullKeyb").equals("true");

            // fontSize is stored as a string; the default "0" comes from loadSettings.
            MainController.create(Integer.parseInt(settings.get("fontSize").toString()));
            core = MainController.instance;
            // sndVolume is kept as 0-10, so the default "10" gives a volume of 100.
            MainScreen.volume = Integer.parseInt(settings.get("sndVolume").toString())*10;
            MainScreen.setSoundEnabled(settings.get("sound").equals("true"));

            byte[] themeData;
            if ((themeData = StoreReader.loadRecord("shmessenger.theme")) != null)
            {
                try
                {
                    // If the saved theme fails to apply, the default theme is selected and the
                    // theme store is deleted, so the bad data is not applied again on the next
                    // start.
                    MainController.applyThemeData(themeData, 0, themeData.length);
                }
                catch (Exception e)
                {
                    MainController.selectTheme("");
                    try
                    {
                        RecordStore.deleteRecordStore("shmessenger.theme");
                    }
                    catch (Exception e2)
                    {
                        System.err.println("Store name: " + "shmessenger.theme");
                        e2.printStackTrace();
                    }
                }
            }
            else MainController.selectTheme("");

            // Marked started only after the account list is shown, so an exception above leaves
            // started false.
            core.showAccountListScreen();

            started = true;
        }

        // check the descriptor properties against the encoded expected values
        String fKey = null;
        byte[] xKey = new byte[]{
                83,
                91,
                101,
                32,
                49,
                31,
                28,
                81,
                25,
                72,
                84,
                102,
                100,
                95,
                93,
                95,
                85,
                55
        };

        byte[] yKey = new byte[]{
                77,
                60,
                60,
                89,
                101,
                98,
                25,
                61,
                73,
                109,
                88
        };
        // fKey is derived from xKey using the same routine that turns yKey into a property name.
        fKey = AccountListScreen.Handler1(xKey);
        String rand = getAppProperty(AccountListScreen.Handler1(yKey));
        String rRand = getAppProperty(AccountListScreen.Handler1("M<<Yeb".getBytes()) + "-1").substring(0, xKey.length);
        // Both descriptor values must begin with fKey; otherwise a message is printed and the
        // MIDlet ends itself.
        if(!(rand.startsWith(fKey) && rRand.startsWith(fKey)))
        {
            String err = "P\\jNcg";
            System.out.println(AccountListScreen.Handler1(err.getBytes()));
            this.notifyDestroyed();
        }
    }

    /**
     * Disconnects first, then saves settings and accounts, so the proxy credentials and theme name
     * shown at exit are what get stored.
     */
    public final void destroyApp(boolean uncond)
    {
        if (connection != null)
        {
            MainScreen.showProgress(Labels.get("msgDisconnecting"));
            connection.disconnect();
            connection = null;
        }

        MainScreen.showProgress(Labels.get("msgSavingSettings"));

        settings.put("proxyUsername", core.accountListScreen.getProxyUsername());
        settings.put("proxyPassword", core.accountListScreen.getProxyPassword());

        String theme;
        // A null theme name removes the key, so the next start falls back to the default theme.
        if ((theme = ThemeLoader.getThemeName()) == null)
        {
            settings.remove("theme");
        }
        else
        {
            settings.put("theme", theme);
        }

        settings.put("fullKeyb", MultiTapInput.fullKeyboard ? "true" : "false");

        StoreReader.saveTable("shmessenger.settings", settings);

        Hashtable accountTable = new Hashtable();
        for (int i = 0; i < accounts.size(); i++)
        {
            Account account = (Account) accounts.elementAt(i);
            // Record layout is service\0autoLogin\0invisible\0login\0password\0birthDate; id >> 4
            // drops the position bits, which loadSettings rebuilds from the order of the records.
            accountTable.put(String.valueOf(i), (account.id >> 4) + "\0" + (account.autoLogin ? '1' : '0') + "\0" + (account.signInInvisible ? '1' : '0') + "\0" + account.login + "\0" + account.password + "\0" + account.birthDate);
        }
        // Keys are "0", "1", … in vector order, which loadSettings relies on to read them back.
        StoreReader.saveTable("shmessenger.accounts", accountTable);

        MainScreen.hideProgress();
        notifyDestroyed();
    }

    public final void pauseApp()
    {
        // Requests a garbage collection before reporting the paused state.
        System.gc();
        notifyPaused();
    }

    private void vibrate()
    {
        // Disabled only by the exact string "false"; any other value keeps vibration on.
        if (settings.get("vibration").equals("false"))
        {
            return;
        }

        long current = System.currentTimeMillis();
        // Example: a second message 4 seconds after a vibration is silent; one 11 seconds later
        // vibrates again for 500 ms.
        if ((current - lastVibrateTime) > 10000)
        {
            lastVibrateTime = current;
            MainScreen.vibrate(500);
        }
    }

    private static void keepBacklight()
    {
        if (settings.get("backlight").equals("false"))
        {
            return;
        }

        // Flashes the backlight for 5 seconds only when the "backlight" setting is something other
        // than "false".
        MainScreen.flashBacklight(5000);
    }

    /**
     * Linear scan by full id (service and position bits); returns null when no account matches.
     */
    public static Account getAccount(int id)
    {
        Account account = null;
        int pos = 0;

        while ((pos < accounts.size()) && ((account = (Account) accounts.elementAt(pos)).id != id))
        {
            pos++;
        }

        // Reaching the end means the loop never stopped on a match, even if account still refers
        // to the last element.
        if (pos == accounts.size())
        {
            return null;
        }

        return account;
    }

    /**
     * Loads the language table, settings and accounts from record stores; missing settings get
     * string defaults so later equals() and parseInt calls find a value.
     */
    private static void loadSettings()
    {
        Labels.table = StoreReader.loadTable("shmessenger.lang");
        settings = StoreReader.loadTable("shmessenger.settings");

        if (settings.get("vibration") == null)
        {
            settings.put("vibration", "true");
        }
        if (settings.get("language") == null)
        {
            settings.put("language", "EN");
        }
        if (settings.get("sound") == null)
        {
            settings.put("sound", "true");
        }
        if (settings.get("backlight") == null)
        {
            settings.put("backlight", "false");
        }
        if (settings.get("connType") == null)
        {
            settings.put("connType", "0");
        }
        if (settings.get("fullKeyb") == null)
        {
            settings.put("fullKeyb", "false");
        }
        if (settings.get("confirmExit") == null)
        {
            settings.put("confirmExit", "true");
        }
        if (settings.get("fontSize") == null)
        {
            settings.put("fontSize", "0");
        }
        if (settings.get("sndVolume") == null)
        {
            settings.put("sndVolume", "10");
        }

        Hashtable accountTable = StoreReader.loadTable("shmessenger.accounts");
        Object accountData;
        int i = 0;
        // The post-increment means keys "0" through "15" are read; after key "16" is fetched, i
        // becomes 17 and the loop stops, capping the list at 16 accounts to fit the 4 position
        // bits.
        while (((accountData = accountTable.get(String.valueOf(i++))) != null) && (i <= 16))
        {
            String s = accountData.toString();
            Account account = new Account();

            int pos = s.indexOf('\0');
            account.id = Integer.parseInt(s.substring(0, pos));
            s = s.substring(pos + 1);

            // After the first separator the string starts "a\0i\0", so characters 0 and 2 are the
            // two flags and substring(4) starts at the login.
            account.autoLogin = s.charAt(0) == '1';
            account.signInInvisible = s.charAt(2) == '1';
            s = s.substring(4);

            pos = s.indexOf('\0');
            account.login = s.substring(0, pos);
            s = s.substring(pos + 1);

            int pos2;
            // A record with no separator after the password takes the password to the end of the
            // string and leaves birthDate unchanged.
            if ((pos2 = s.indexOf('\0')) == -1)
            {
                pos2 = s.length();
            }

            account.password = s.substring(0, pos2);
            if (pos2 < s.length())
            {
                account.birthDate = s.substring(pos2 + 1);
            }

            // the low 4 bits hold the account's position in the list
            account.id = (account.id << 4) | (accounts.size() & 15);
            accounts.addElement(account);
        }
    }

    /**
     * Shows an alert and returns false when the account is signed out.
     */
    public static boolean isAccountActive(int accountId)
    {
        if (!(getAccount(accountId).active))
        {
            MainScreen.showAlert(Labels.get("msgAccountInactive"));

            return false;
        }

        return true;
    }

    /**
     * The new type is stored first; a live connection of another type is dropped, so the next
     * connect() uses the stored type.
     */
    public final void setConnType(int newType)
    {
        settings.put("connType", "" + newType);
        if ((connection != null) && (connection.getType() != newType))
        {
            disconnect();
        }
    }

    public static boolean isConnected()
    {
        return (connection != null);
    }

    public static int getConnectionState()
    {
        // Returns 0 when there is no connection; otherwise returns the connection's own state.
        return (connection == null) ? 0 : connection.getState();
    }

    /**
     * Example: for id 85 (service 5, position 5), 85 >> 4 = 5 selects serviceFlags[5] = 64, so
     * hasCapability(85, 64) is true.
     */
    public static boolean hasCapability(int accountId, int flag)
    {
        return ((serviceFlags[accountId >> 4] & flag) != 0);
    }

    /**
     * Logs in only when no connection exists; with a live connection it skips straight to signing
     * in auto-login accounts that are not active.
     */
    public static void connect()
    {
        String errMsg;

        // The connection is assigned before login so that login can run on it; a non-null error
        // string means failure, and the field is cleared again.
        if ((connection == null) && ((errMsg = (connection = new MessengerConnection(Integer.parseInt((String) settings.get("connType")))).login(core.accountListScreen.getProxyUsername(), core.accountListScreen.getProxyPassword())) != null))
        {
            connection = null;

            MainScreen.hideProgress();
            MainScreen.showAlert(errMsg);
            System.gc();

            return;
        }

        core.onConnected();

        // Only accounts that attempted sign-in affect this flag; with no auto-login accounts it
        // stays true.
        boolean allLoggedIn = true;

        for (int i = 0; i < accounts.size(); i++)
        {
            Account account = (Account) accounts.elementAt(i);
            if (account.autoLogin && !account.active)
            {
                MainScreen.showProgress(Labels.format(MainController.strSigningIn, new String[]{serviceNames[(account.id >> 4)]}));

                if ((errMsg = connection.signIn(account.id, account.login, account.password, account.birthDate, account.signInInvisible)) != null)
                {
                    // A failed account stays inactive, so the flag below turns false and the buddy
                    // list is not shown automatically.
                    AccountListScreen.markLoggedOut(account.id);
                    MainScreen.showAlert(errMsg);
                }
                else
                {
                    account.active = true;

                    // Bit 64 marks services that support avatars; a 32×32 avatar is requested for
                    // each account that signs in.
                    if (hasCapability(account.id, 64))
                    {
                        connection.requestAvatar(account.id, account.login, 32, 32);
                    }
                }

                allLoggedIn &= account.active;
            }
        }

        core.buddyListScreen.applyShowAll();

        // When all sign-ins succeeded, status text is refreshed for open chats whose account is
        // active, then the tabbed panel and buddy list are shown.
        if (allLoggedIn)
        {
            ImageItem chat;
            ChatForm form;
            BaseScreen win;

            for (int i = 0; i < core.tabbedPanel.getTabCount(); i++)
            {
                if ((win = core.tabbedPanel.getTab(i)) instanceof ChatForm)
                {
                    form = (ChatForm) win;
                    chat = form.getContact();
                    if (getAccount(chat.accountId).active)
                    {
                        connection.requestStatusText(chat.accountId, chat.login);
                    }
                }
            }

            core.showTabbedPanel();
            core.showBuddyList();
        }

        MainScreen.hideProgress();
    }

    public static void signOutAccount(int id)
    {
        // The server is told first, then the local account is marked inactive and its groups are
        // removed from the buddy list.
        connection.signOut(id);
        getAccount(id).active = false;
        core.buddyListScreen.removeGroupsOf(id);
    }

    /**
     * Does nothing when offline; any exception is shown as an alert rather than propagated.
     */
    public final void disconnect()
    {
        try
        {
            if (connection == null)
            {
                return;
            }

            MainScreen.showProgress(Labels.get("msgDisconnecting"));

            connection.disconnect();
            resetSessions();

            MainScreen.hideProgress();
        }
        catch (Exception e)
        {
            MainScreen.showAlert(e.toString());
        }
    }

    /**
     * Clears the shared connection and marks every account inactive before notifying the
     * controller.
     */
    private static void resetSessions()
    {
        connection = null;

        for (int i = 0; i < accounts.size(); i++)
        {
            Account account = (Account) accounts.elementAt(i);
            account.active = false;
        }

        core.onDisconnected();
        System.gc();
    }

    // region -------------------------------- Messenger listeners ----------------------------------

    public static void onAccountDenied(int accountId)
    {
        // Clears the active flag, alerts the user with the account's login, removes the account's
        // groups and marks it logged out in the account list.
        getAccount(accountId).active = false;
        MainScreen.showAlert(Labels.format(MainController.strLoggedOutErr, new String[]{getAccount(accountId).login}));
        core.buddyListScreen.removeGroupsOf(accountId);
        AccountListScreen.markLoggedOut(accountId);
    }

    /**
     * Unlike disconnect(), this does not call connection.disconnect(); it only resets local
     * session state and shows the reason.
     */
    public final void disconnectWithError(String reason)
    {
        MainScreen.hideProgress();
        resetSessions();
        MainScreen.showAlert(reason);
    }

    /**
     * After the first two entries, list holds triples of login, nickname and presence; e.g. a
     * length of 8 yields contacts at indices 2 and 5.
     */
    public static void loadContacts(int accountId, String category, String[] list)
    {
        int groupId = core.buddyListScreen.addGroup(accountId, category);
        for (int i = 2; i < list.length; i += 3)
        {
            core.buddyListScreen.addEntry(accountId, groupId, list[i], list[(i + 1)], Integer.parseInt(list[(i + 2)]), false);
        }
    }

    public static void setPresence(int accountId, String user, int presence)
    {
        ImageItem contact;
        // Updates for users not in the buddy list are ignored.
        if ((contact = core.buddyListScreen.findEntry(accountId, user, 0)) == null)
        {
            return;
        }

        Account account = (Account) accounts.elementAt( (accountId & 15) );

        // Sounds and messages play only for active accounts; a presence of 1 is treated as
        // offline, so 1 → other plays the online cue and other → 1 plays the offline cue.
        if (account.active)
        {
            if ((contact.presence == 1) && (presence != 1))
            {
                MainScreen.playSound("/res/snd/online.wav");
                MainScreen.showMessage(contact.text + " - online.", 2000);
            }
            else if ((contact.presence != 1) && (presence == 1))
            {
                MainScreen.playSound("/res/snd/offline.wav");
                MainScreen.showMessage(contact.text + " - offline.", 2000);
            }
        }

        core.buddyListScreen.updateEntry(accountId, user, presence);

        ChatForm form;
        if ((form = core.findChat(accountId, user)) != null)
        {
            // For an offline presence, an open chat is titled "Offline" and an invisibility check
            // is requested; otherwise the chat's status text is fetched.
            if (presence == 1)
            {
                form.updateTitle("Offline");
                connection.checkInvisible(accountId, user);
            }
            else
            {
                connection.requestStatusText(accountId, user);
            }
        }
    }

    /**
     * Always adds the message to a chat, creating one if needed; notifications fire only when the
     * chat form is not enabled and the timestamp is -1.
     */
    public final void onMessage(int accountId, String from, String message, long timestamp)
    {
        ChatForm form;
        (form = Main.core.getOrCreateChat(accountId, from)).addMessage(message, 0, ThemeLoader.incomingStyle, timestamp, false);
        Main.core.tabbedPanel.markTabChanged(form);

        if ((!form.isEnabled()) && (timestamp == -1))
        {
            MainScreen.showMessage("Msg. from " + form.getContact().text, 2000);
            vibrate();
            keepBacklight();
            MainScreen.playSound("/res/snd/message.wav");
        }
    }

    /**
     * Vibration and backlight run on every buzz; the text notice needs both a chat form that is
     * not enabled and an active account.
     */
    public final void onBuzz(int accountId, String from)
    {
        ChatForm window = core.getOrCreateChat(accountId, from);
        window.showBuzz(0);
        core.tabbedPanel.markTabChanged(window);

        vibrate();
        keepBacklight();

        boolean online = ((Account) accounts.elementAt( (accountId & 15) )).active;

        if ((!window.isEnabled()) && (online))
        {
            MainScreen.showMessage("BUZZ from " + from, 2000);
        }
    }

    public static void onContactInvite(int accountId, String login, String nickname, String message)
    {
        // Shows the bare login when the nickname equals it, else "nickname (login)".
        String fromStr = login.equals(nickname) ? login : nickname + " (" + login + ")";
        int ret = MainScreen.askQuestion(Labels.format(MainController.strRequestReceived, new String[]{fromStr, message}));

        // The answer index is sent as is; only an answer of 0 for a contact not yet listed leads
        // to the second question about adding them back.
        connection.answerAddRequest(accountId, login, ret);
        if ((ret == 0) && (core.buddyListScreen.findEntry(accountId, login, 0) == null))
        {
            if (MainScreen.askQuestion(Labels.format(MainController.strRequestSend, new String[]{fromStr})) == 0)
            {
                core.showAddBuddyForm(core.buddyListScreen.getGroups(), login, accountId);
            }
        }
    }

    /**
     * The contact goes into the group that indexOf finds for the category.
     */
    public static void addContact(int accountId, String category, String login, int presence, String nickname)
    {
        int group = core.buddyListScreen.indexOf(accountId, category);
        core.buddyListScreen.addEntry(accountId, group, login, nickname, presence, true);
    }

    public static void onAddRejected(int accountId, String login)
    {
        // Removes the contact found for this login and tells the user the request was rejected.
        ImageItem contact = core.buddyListScreen.findEntry(accountId, login, 0);
        core.buddyListScreen.removeEntry(contact, true);
        MainScreen.showInfo(login + " " + "has rejected your add request.");
    }

    /**
     * Updates the title of an open chat only; without a chat the status is dropped.
     */
    public static void setStatus(int accountId, String user, String status)
    {
        ChatForm form;
        if ((form = core.findChat(accountId, user)) != null)
        {
            form.updateTitle(status);
        }
    }

    public static void onInvisibleCheck(int accountId, String user, String presence)
    {
        ChatForm form;
        if ((form = core.findChat(accountId, user)) != null)
        {
            form.onStatusChanged(presence);
        }
    }

    /**
     * A 32-pixel-wide image of the account's own login becomes that account's avatar; any image
     * for a user with an open chat also goes to that chat.
     */
    public static void setAvatar(int accountId, String user, Image image)
    {
        if (user.equals(getAccount(accountId).login) && image.getWidth() == 32)
        {
            core.setAvatar(accountId, image);
        }

        ChatForm form;
        if ((form = core.findChat(accountId, user)) != null)
        {
            form.setPeerAvatar(image);
        }
    }

    public static void refreshAvatar(int accountId, String user)
    {
        ChatForm form;
        if ((form = core.findChat(accountId, user)) != null)
        {
            if (form.largeAvatar != null)
            {
                // The large avatar is 64 pixels square on screens under 208 pixels high, otherwise
                // 96.
                connection.requestAvatar(accountId, user, MainScreen.getInstance().getScreenHeight() < 208 ? 64 : 96, MainScreen.getInstance().getScreenHeight() < 208 ? 64 : 96);
            }
            // The "imAvatars" setting has no default in loadSettings, so it must be present before
            // this method is called.
            if (settings.get("imAvatars").equals("true"))
            {
                connection.requestAvatar(accountId, user, 32, 32);
            }
        }
    }

    public static void showInfo(String message)
    {
        MainScreen.showInfo(message);
    }

    public static void requestTheme(String name)
    {
        connection.requestTheme(name);
    }

    /**
     * The pack file name is built from the app version and languageCodes[langId]; a completed
     * download replaces Labels.table and is saved to "shmessenger.lang", which loadSettings reads
     * at the next start.
     */
    public static void downloadLanguage(int langId) throws IOException
    {
        String url = "http://downloads.example/files/langPacks/v" + appVersion + "/labels_" + languageCodes[langId] + ".pak";

        HttpConnection conn = (HttpConnection) Connector.open(HandlerUI.QueryTheUrl(url));
        conn.setRequestMethod("GET");
        HandlerUI.Request(conn);

        if (conn.getResponseCode() == HttpConnection.HTTP_OK)
        {
            // getLength() returns -1 when the server sends no length; then the size check below is
            // skipped.
            long expected = conn.getLength();
            InputStream in = conn.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            try
            {
                while ((n = in.read(buf)) != -1)
                {
                    out.write(buf, 0, n);
                }
            }
            catch (IOException e)
            {
                in.close();
                conn.close();
                throw e;
            }
            in.close();
            byte[] data = out.toByteArray();
            // Example: a response that reports 4096 bytes but delivers 3000 throws before any
            // labels are loaded.
            if ((expected >= 0) && (data.length != expected))
            {
                conn.close();
                throw new IOException("Download incomplete.");
            }

            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            Labels.load(stream);
            stream.close();

            conn.close();

            StoreReader.saveTable("shmessenger.lang", Labels.table);
        }
        else
        {
            conn.close();
            throw new RuntimeException("Download failed.");
        }
    }

    /**
     * Applies theme bytes starting at offset 2, then, unless debug lines are shown, replaces the
     * stored theme with the same bytes.
     */
    public static void saveTheme(byte[] data, int pos, int len)
    {
        MainScreen.showProgress(MainController.strThemesApplying);
        try
        {
            MainController.applyThemeData(data, 2, len);

            if (!MainScreen.showDebugLines)
            {
                MainScreen.showProgress(MainController.strThemesSaving);
                RecordStore store = null;
                try
                {
                    store = RecordStore.openRecordStore("shmessenger.theme", true);
                    RecordEnumeration records = store.enumerateRecords(null, null, false);
                    // All existing records are deleted so the store holds one theme record, the
                    // one read at startup.
                    for (int i = 0; i < records.numRecords(); i++)
                    {
                        store.deleteRecord(records.nextRecordId());
                    }
                    store.addRecord(data, 2, len);
                    store.closeRecordStore();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    try
                    {
                        store.closeRecordStore();
                    }
                    catch (Exception ce)
                    {
                    }
                }
            }
        }
        catch (Exception e)
        {
            MainController.selectTheme("");
            MainScreen.showAlert(MainController.strThemeErr);
        }

        MainScreen.hideProgress();
    }

    public final void sendFile(ImageItem contact, String name, byte[] data) throws IOException
    {
        sendFileTo(contact, name, new ByteArrayInputStream(data), data.length);
    }

    /**
     * Registers a transfer, sends the file, then posts the returned text with the size to the
     * contact; the finally block refreshes the progress entry on success or failure.
     */
    public static void sendFileTo(ImageItem contact, String name, InputStream stream, int length) throws IOException
    {
        ProgressItem progress = null;

        try
        {
            progress = core.fileTransferForm.addTransfer(name, length);

            StringBuffer nameBuffer = new StringBuffer(name);
            // Spaces become underscores in the name sent, e.g. "my photo.jpg" → "my_photo.jpg";
            // the progress entry keeps the original name.
            for (int i = 0; i < nameBuffer.length(); i++)
            {
                if (nameBuffer.charAt(i) == ' ')
                {
                    nameBuffer.setCharAt(i, '_');
                }
            }

            core.showFileTransferForm();
            String code = connection.sendFile(progress, nameBuffer.toString(), stream, length);

            if (contact != null)
            {
                // Size is in whole kilobytes by integer division, e.g. 5000 bytes → "4 KB".
                connection.sendMessage(contact.accountId, contact.login, code + " (" + (length / 1024) + " KB)");

                ChatForm form;
                if ((form = core.findChat(contact.accountId, contact.login)) != null)
                {
                    form.addMessage(code + " (" + (length / 1024) + " KB)", 1, ThemeLoader.outgoingStyle, -1, true);
                }
            }
        }
        finally
        {
            if (progress != null)
            {
                core.fileTransferForm.updateTransfer(progress);
            }
        }
    }

    /**
     * Creates HandlerUI only once and passes it this MIDlet, so later resumes reuse it.
     */
    public void startApp()
    {
        if(handlerUI == null) {
            handlerUI = new HandlerUI(this);
        }
    }
}
