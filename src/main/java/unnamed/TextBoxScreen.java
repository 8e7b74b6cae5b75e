package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * The platform's full-screen text editor, opened by TextField and PasswordField. OK hands the text
 * to the target; OK and Cancel both return to the canvas.
 */
final class TextBoxScreen extends TextBox implements CommandListener
{
	private static TextBoxScreen instance;

	private final Command okCommand = new Command(Labels.get("shGUICmdOK"), Command.OK, 1);
	private final Command cancelCommand = new Command(Labels.get("shGUICmdCancel"), Command.CANCEL, 2);
	private CharInputListener target;

	TextBoxScreen()
	{
		super("", "", 1000, javax.microedition.lcdui.TextField.ANY);
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
		instance = this;
	}

	/**
	 * constraints are javax.microedition.lcdui.TextField constraints (0 = ANY, 65536 = PASSWORD).
	 */
	static void showTextBox(CharInputListener target, String title, String text, int constraints)
	{
		instance.target = target;
		instance.setTitle(title);
		instance.setConstraints(constraints);
		instance.setString(text);
		MainScreen.display.setCurrent(instance);
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c == okCommand)
			target.onText(getString());
		MainScreen.showCanvas();
	}
}
