package unnamed;

/**
 * Sends the chosen file to the chat's contact, each on a new thread.
 */
final class ChatFileBrowser extends FileBrowser {
	private final ChatForm chat;

	ChatFileBrowser(ChatForm chat, BaseScreen container) {
		super(container);
		this.chat = chat;
	}

	protected final void onFileChosen(String url, long length) {
		new FileSendThread(this, url, length, ChatForm.getContactOf(chat)).start();
	}
}
