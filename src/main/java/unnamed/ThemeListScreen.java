/*
 * Lists themes to pick from. Choosing one shows a progress message and requests that theme by
 * name, and Back returns to the screen that was current before onShow, so onShow must run first.
 */
package unnamed;

import shm.mobile.shmessenger.Main;

public final class ThemeListScreen extends ListBox implements IntCallback, CommandHandler {
    private final MenuItem backCmd = new MenuItem(this, Labels.get("shGUICmdBack"));
    /**
     * Read once at class initialization, so later label changes do not reach it.
     */
    private static final String downloadingMsg = Labels.get("themesDownloading");
    private Item previousScreen;

    public ThemeListScreen(MainScreen display) {
        super(display);
        this.setLabel(Labels.get("settingsTitle"));
        this.setSelectionListener(this);
        this.setDefaultCommand(this.backCmd);
        this.setCommandHandler(this);
    }

    public final void onCommand(MenuItem command) {
        if (command.equals(this.backCmd)) {
            Item.app.setCurrentScreen(this.previousScreen);
        }
    }

    public final void onShow() {
        this.previousScreen = Item.app.getCurrentScreen();
        Item.app.setCurrentScreen(this);
    }

    public final void accept(int index) {
        // The index argument is unused. The selected entry must be a LabeledEntry, or the cast
        // throws.
        LabeledEntry option = (LabeledEntry) this.getSelected();
        MainScreen.showProgress(downloadingMsg);
        Main.requestTheme(option.getName());
    }
}
