package unnamed;

/**
 * Character input callbacks. CharPickerScreen calls onCharEntered and then commitChar when a symbol
 * is chosen.
 */
public interface CharInputListener {
	void onCharEntered(char ch);

	void setCaretVisible(boolean visible);

	void commitChar();

	void onText(String text);
}
