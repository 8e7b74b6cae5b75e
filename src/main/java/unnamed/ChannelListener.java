/*
 * Receives incoming payload bytes with their usable length, and a close notice.
 */
package unnamed;

public interface ChannelListener {
    public void onData(byte[] data, int length);
    public void onClosed();
}
