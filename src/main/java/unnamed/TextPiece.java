/*
 * A mutable record of one drawn text run: characters, position, colour and link flag.
 */
package unnamed;

final class TextPiece {
	StringBuffer buffer;
	int startX;
	int topY;
	int bottomY;
	int color;
	boolean isLink;

	TextPiece(RichTextView view) {
	}
}
