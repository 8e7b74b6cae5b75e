package unnamed;

/**
 * Plain field holder. The constructor ignores its view and leaves every field at its default.
 */
final class EditState {
	StringBuffer buffer;
	int start;
	int end;
	int cursor;
	int limit;
	boolean modified;

	EditState(RichTextView view) {
	}
}
