package unnamed;

/**
 * Each captured image is sent on a thread of its own, off the capture callback.
 */
final class AvatarCaptureListener implements MessageSink {

	final ChatForm chatForm;

	AvatarCaptureListener(ChatForm chatForm) {
		this.chatForm = chatForm;
	}

	public final void onMessage(byte[] message) {
		new ImageSaveThread2(this, message).start();
	}
}
