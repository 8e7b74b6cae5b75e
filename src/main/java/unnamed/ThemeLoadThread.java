/*
 * Loads a theme from a path in the background and records its name; on any failure it reloads the
 * default theme and alerts. Either way it then hides progress, re-enables painting and repaints.
 */
package unnamed;

import java.io.IOException;

final class ThemeLoadThread extends Thread
{
	private final String path;
	
	ThemeLoadThread(String path)
	{
		this.path = path;
	}
	
	public final void run()
	{
		/* Apply the theme data to the GUI */
		try {
		ThemeLoader.loadThemeFromUrl(path);
		ThemeLoader.setThemeName(path);
		} catch (Exception e) { 
			e.printStackTrace();
			try {
			ThemeLoader.reloadDefaultTheme();
			} catch(IOException g) { g.printStackTrace(); }
			MainScreen.showAlert(ThemeLoader.getErrorMessage());
		}
	
		/* Clean up */
		MainScreen.hideProgress();
		System.gc();
		MainScreen.paintEnabled = true;
		if (MainScreen.getInstance() != null)
			MainScreen.getInstance().repaintIfAttached();
	}
}
