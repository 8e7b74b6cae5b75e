/*
 * Info box preset with the theme's error icon and error sound.
 */
package unnamed;

public final class ErrorBox extends InfoBox {
    public ErrorBox() {
	icon = ThemeLoader.errorIcon;
	soundPath = "/shm/mobile/shgui/res/snd/sndError.wav";
    }
}
