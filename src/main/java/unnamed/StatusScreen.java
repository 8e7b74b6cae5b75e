/*
 * A status form with a list of presence states and a custom message field, prefilled from the
 * stored "customStatus" setting. The set command sends the mapped status code and the message when
 * a connection exists, stores the message either way, and returns to the tabbed panel. Cancel just
 * returns without saving.
 */
package unnamed;

import shm.mobile.shmessenger.Main;

public final class StatusScreen extends ItemPanel implements CommandHandler {
	private final MenuItem settingsButton = new MenuItem(this,
			Labels.get("settingsSet"));
	private final MenuItem cancelButton = new MenuItem(this,
			Labels.get("shGUICmdCancel"));
	private ListChoice statusChoice;
	private TextField customField;

	public StatusScreen(MainScreen container) {
		super(container, new ColumnLayout());
		setLabel(Labels.get("statusTitle"));
		setCommandHandler(this);
		addCommand(settingsButton);
		setDefaultCommand(cancelButton);
		statusChoice = new ListChoice(this,
				Labels.get("statusComboCaption"));
		statusChoice.append(Labels.get("statusAvailable"));
		statusChoice.append(Labels.get("statusBusy"));
		statusChoice.append(Labels.get("statusAway"));
		statusChoice.append(Labels.get("statusComboInvisible"));
		customField = new TextField(this,
				Labels.get("statusCustomCaption"), true);
		String custom;

		if ((custom = (String) Main.settings.get("customStatus")) != null) {
			customField.setText(custom);
		}

		addItem(statusChoice);
		addItem(customField);
	}

	public final void onCommand(MenuItem command) {
		if (command.equals(cancelButton)) {
			MainController.instance.showTabbedPanel();
		} else if (command.equals(settingsButton)) {
			if (Main.connection != null) {
				int statusId;

				// Map the list position to the protocol status code
				switch (statusChoice.getSelectedIndex()) {
				// For example, "Away" at position 2 sends code 3, and "Invisible" at position 3
				// sends code 1.
				case 0:
					statusId = 0;
					break;
				case 1:
					statusId = 2;
					break;
				case 2:
					statusId = 3;
					break;
				case 3:
					statusId = 1;
					break;
				default:
					// With no valid selection, -1 is sent.
					statusId = -1;
					break;
				}

				Main.connection
				.sendStatus(statusId, customField.getText());
			}

			// The message is saved even without a connection, so it is prefilled the next time.
			Main.settings
			.put("customStatus", customField.getText());
			MainController.instance.showTabbedPanel();
		}
	}
}
