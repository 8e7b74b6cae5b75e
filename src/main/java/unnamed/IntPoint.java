/*
 * A mutable pair of int coordinates. The no-argument constructor gives (0, 0).
 */
package unnamed;

public final class IntPoint {
	public int x = 0;
	public int y;

	public IntPoint() {
		this(0, 0);
	}

	public IntPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
