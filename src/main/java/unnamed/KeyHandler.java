/*
 * Lets code intercept a key before an item handles it; true consumes the key.
 */
package unnamed;

public interface KeyHandler {
	public boolean handleKey(int keyCode);
}
