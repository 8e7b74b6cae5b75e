package unnamed;

/**
 * Character input callbacks. CharPickerScreen calls onCharEntered and then onClear when a symbol
 * is chosen.
 */
public interface CharInputListener {
	void onCharEntered(char ch);

	void onToggle(boolean shiftLocked);

	void onClear();

	void onText(String text);
}
