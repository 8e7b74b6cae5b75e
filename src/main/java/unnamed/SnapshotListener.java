/*
 * Callback that receives the bytes of a captured snapshot.
 */
package unnamed;

public interface SnapshotListener {
    public void onSnapshot(byte[] snapshot);
}
