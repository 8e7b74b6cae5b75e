/*
 * An IconTextItem built from a label, keeping a separate name that getName returns.
 */
package unnamed;

public final class LabeledEntry extends IconTextItem {
	private String name;

	public LabeledEntry(String name, String label) {
		super(label, null);
		this.name = name;
	}

	public final String getName() {
		return name;
	}
}
