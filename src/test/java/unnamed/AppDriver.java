package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import gateway.GatewayServer;
import shm.mobile.shmessenger.Account;
import shm.mobile.shmessenger.Emulator;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.Services;

/**
 * Drives the app the way its user does: the commands of a screen's menu, the accounts screen and its
 * login form, the yes/no dialogs. The app runs in MicroEmulator's headless device (Emulator) and the
 * gateway stand-in on loopback, both once per test JVM.
 */
public final class AppDriver
{
    public static GatewayServer gateway;

    public static synchronized void start() throws Exception
    {
        Emulator.start();
        if (gateway == null)
        {
            gateway = new GatewayServer(6652, 3128, 80, new File("stubs"), "session.chat-service.example").start();
        }
    }

    /** The command of the item's menu (or one of its submenus) whose text is the label of the key. */
    public static MenuItem command(Item owner, String labelKey) throws Exception
    {
        Field field = Item.class.getDeclaredField("commands");
        field.setAccessible(true);
        MenuItem found = find((Vector) field.get(owner), Labels.get(labelKey));
        if ((found == null) && (owner.getDefaultCommand() != null)
                && owner.getDefaultCommand().text.equals(Labels.get(labelKey)))
        {
            found = owner.getDefaultCommand();
        }
        if (found == null)
        {
            throw new AssertionError("no command " + labelKey);
        }
        return found;
    }

    private static MenuItem find(Vector commands, String text)
    {
        for (int i = 0; (commands != null) && (i < commands.size()); i++)
        {
            MenuItem c = (MenuItem) commands.elementAt(i);
            MenuItem sub = find(c.getSubItems(), text);
            if (c.text.equals(text))
            {
                return c;
            }
            if (sub != null)
            {
                return sub;
            }
        }
        return null;
    }

    /** Runs a command as the menu does: on a thread of its own, through the item's CommandHandler. */
    public static Thread select(final MenuItem command)
    {
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                command.getParent().dispatchCommand(command);
            }
        });
        t.start();
        return t;
    }

    public static void run(MenuItem command) throws Exception
    {
        select(command).join(30000);
    }

    public static void run(Item owner, String labelKey) throws Exception
    {
        run(command(owner, labelKey));
    }

    public static MainScreen app()
    {
        return MainScreen.getInstance();
    }

    public static MainController core()
    {
        return MainController.instance;
    }

    public static AccountListScreen accounts()
    {
        return core().accountListScreen;
    }

    /** The overlay on top of the screen (a form, a menu, a dialog), or null. */
    public static Item overlay() throws Exception
    {
        Field field = MainScreen.class.getDeclaredField("overlayScreen");
        field.setAccessible(true);
        return (Item) field.get(app());
    }

    /** Waits until a yes/no question is shown and its asker waits, then answers it (yes = left soft key). */
    public static void answer(boolean yes) throws Exception
    {
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds() throws Exception
            {
                return (overlay() instanceof QuestionDialog) && asking();
            }
        }, 10000);
        key(yes ? -6 : -7);
    }

    private static boolean asking()
    {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
        {
            for (StackTraceElement frame : t.getValue())
            {
                if ((t.getKey().getState() == Thread.State.WAITING) && frame.getClassName().equals(QuestionDialog.class.getName()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static void key(int code)
    {
        app().onKeyPressed(code);
        app().onKeyReleased(code);
    }

    /**
     * Disconnects if connected, makes the account list hold exactly the given accounts
     * ({service, login, password}), enters the gateway login, chooses the connection type and runs
     * Connect; waits until every account is signed in.
     */
    public static void signIn(int connType, String user, String password, String[][] wanted) throws Exception
    {
        start();
        if (Main.isConnected())
        {
            run(accounts(), "srvCmdDisconnect");
        }
        while (Main.accounts.size() > 0)
        {
            run(((Account) Main.accounts.elementAt(0)).row, "srvCmdRemove");
        }
        for (int i = 0; i < wanted.length; i++)
        {
            addAccount(Integer.parseInt(wanted[i][0]), wanted[i][1], wanted[i][2]);
        }
        ((TextField) accounts().items.elementAt(0)).setText(user);
        ((TextField) accounts().items.elementAt(1)).setText(password);
        Main.settings.put("connType", "" + connType);
        run(accounts(), "srvCmdConnect");
        if (!Main.isConnected())
        {
            throw new AssertionError("not connected");
        }
        for (int i = 0; i < wanted.length; i++)
        {
            if (!((Account) Main.accounts.elementAt(i)).active)
            {
                throw new AssertionError("not signed in: " + wanted[i][1]);
            }
        }
    }

    /** Adds an account on the service through the accounts screen and saves it in its login form. */
    public static Account addAccount(int service, String login, String password) throws Exception
    {
        run(accounts(), "srvCmdAdd");
        MenuItem add = find(command(accounts(), "srvCmdAdd").getSubItems(), Services.serviceNames[service]);
        run(add);
        LoginForm form = (LoginForm) overlay();
        ((TextField) form.items.elementAt(0)).setText(login);
        ((TextField) form.items.elementAt(1)).setText(password);
        run(form, "loginCmdSet");
        return (Account) Main.accounts.lastElement();
    }

    /**
     * Opens the chat with a contact of the buddy list as its user does: the focus moves down the list
     * (opening the contact's group on its header) to the contact's row, and fire opens the chat.
     */
    public static ChatForm openChatFromList(final int accountId, final String login) throws Exception
    {
        core().showTabbedPanel();
        core().showBuddyList();
        final BuddyListScreen list = core().buddyListScreen;
        // the list and the presences arrive after the sign-in's answer
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds() throws Exception
            {
                return (list.findEntry(accountId, login, 0) != null) && list.findEntry(accountId, login, 0).visible;
            }
        }, 10000);
        shm.mobile.shmessenger.ImageItem entry = list.findEntry(accountId, login, 0);
        for (int i = 0; (i < 100) && (core().findChat(accountId, login) == null); i++)
        {
            if (!list.isHeaderSelected() && (list.getSelectedItem() == entry))
            {
                key(-5);
            }
            else if (list.isHeaderSelected() && (list.getSelectedGroup() == list.getGroups().elementAt(entry.groupIndex))
                    && !list.getSelectedGroup().open)
            {
                key(-5);
            }
            else
            {
                key(-2);
            }
        }
        ChatForm form = core().findChat(accountId, login);
        if (form == null)
        {
            throw new AssertionError("no chat with " + login);
        }
        return form;
    }

    /** Closes every chat tab (chats stay open across sign-outs, so a test closes the ones it opened). */
    public static void closeChats()
    {
        for (int i = core().tabbedPanel.getTabCount() - 1; i > 0; i--)
        {
            if (core().tabbedPanel.getTab(i) instanceof ChatForm)
            {
                core().tabbedPanel.removeTab(core().tabbedPanel.getTab(i));
            }
        }
    }

    /** Types the text into the chat's input field and runs the chat's Send command. */
    public static void say(ChatForm form, String text) throws Exception
    {
        ChatForm.getInputField(form).setText(text);
        run(form, "imCmdSend");
    }

    /** The chat's title line (status bar). */
    public static String chatTitle(ChatForm form) throws Exception
    {
        return (String) field(MarqueeItem.class, "text").get(field(ChatForm.class, "statusBar").get(form));
    }

    /** The chat's history: each message item's header line and text, one after the other. */
    public static String chatText(ChatForm form) throws Exception
    {
        StringBuffer out = new StringBuffer();
        Vector items = ((ItemPanel) field(ChatForm.class, "historyList").get(form)).getItems();
        for (int i = 0; i < items.size(); i++)
        {
            ChatMessageItem item = (ChatMessageItem) items.elementAt(i);
            out.append(item.getLabel()).append('\n')
                    .append(((RichTextView) field(ChatMessageItem.class, "editor").get(item)).getText()).append('\n');
        }
        return out.toString();
    }

    /** Waits until the chat of the contact on the account exists and its history holds the text. */
    public static ChatForm waitForChat(final int accountId, final String login, final String text) throws Exception
    {
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds() throws Exception
            {
                ChatForm form = core().findChat(accountId, login);
                return (form != null) && chatText(form).contains(text);
            }
        }, 10000);
        return core().findChat(accountId, login);
    }

    public static Field field(Class owner, String name) throws Exception
    {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Takes every overlay (dialog, form, menu) off the screen. */
    public static void clearOverlays() throws Exception
    {
        while (overlay() != null)
        {
            app().popOverlay(overlay());
        }
    }

    /** Opens the drop-down, steps to the row and closes it with fire, as the keypad does. */
    public static void choose(ListChoice choice, int index)
    {
        choice.onKeyPressed(-5);
        while (choice.getSelectedIndex() != index)
        {
            choice.onKeyPressed(choice.getSelectedIndex() < index ? -2 : -1);
        }
        choice.onKeyPressed(-5);
    }
}
