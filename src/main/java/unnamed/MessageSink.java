package unnamed;

public interface MessageSink {
    public void onMessage(byte[] message);
}
