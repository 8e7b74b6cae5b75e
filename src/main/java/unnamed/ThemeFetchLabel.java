package unnamed;

import shm.mobile.shmessenger.Main;

/**
 * The settings row that fetches the theme list: it refuses while not connected.
 */
final class ThemeFetchLabel extends TextLabel {

    ThemeFetchLabel(SettingsForm owner, BaseScreen parent, String text) {
        super(parent, text);
    }

    protected final void onSelect() {
        if (!Main.isConnected()) {
            MainScreen.showAlert(SettingsForm.NOT_CONNECTED_MSG);
        } else {
            MainController.instance.fetchThemes();
        }
    }
}
