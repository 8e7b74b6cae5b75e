/*
 * Message list of a chat form that draws the peer's large avatar as a framed badge in its
 * top-right corner. The badge appears only when the form shows avatars and has one loaded. While
 * the form's input field is inactive the badge is painted with the background, beneath the items;
 * while it is active, it is painted after them, on top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class ChatHistoryList extends ItemPanel {

	private ChatForm chatForm;

	ChatHistoryList(ChatForm chatForm, BaseScreen screen, PanelLayout layoutManager) {
		super(screen, layoutManager);
		this.chatForm = chatForm;
	}

	protected final void paintBackground(Graphics g) {
		super.paintBackground(g);
		if (ChatForm.isAvatarShown(chatForm) && (chatForm.largeAvatar != null) && (!ChatForm.getInputField(chatForm).isActive()))
			paintPeerAvatarBadge(g);
	}

	protected final void paint(Graphics g, boolean allowRecursion) {
		super.paint(g, allowRecursion);
		// Otherwise it is drawn over the items, so it is painted exactly once per pass while the
		// input field is active.
		if (ChatForm.isAvatarShown(chatForm) && (chatForm.largeAvatar != null) && (ChatForm.getInputField(chatForm).isActive()))
			paintPeerAvatarBadge(g);
	}

	private void paintPeerAvatarBadge(Graphics g) {
		int avatarHeight = chatForm.largeAvatar.getHeight();
		int avatarWidth = chatForm.largeAvatar.getWidth();
		// The frame is 8 pixels wider and taller than the image, which sits 4 pixels inside it: a
		// 64x64 avatar in a 200-wide view at x 0 gets a 72x72 frame at x 128 and the image at x
		// 132.
		MainScreen.drawFrame(g, posX + viewWidth - avatarWidth - 8, posY, avatarWidth + 8, avatarHeight + 8);
		g.drawImage(chatForm.largeAvatar, posX + viewWidth - avatarWidth - 4, posY + 4, Graphics.TOP | Graphics.LEFT);
	}
}
