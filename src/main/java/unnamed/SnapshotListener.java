package unnamed;

public interface SnapshotListener {
    public void onMessage(byte[] message);
}
