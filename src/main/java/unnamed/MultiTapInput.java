/*
 * Multi-tap text entry for phone keypads, held in static state and feeding one attached
 * CharInputListener. attach sets the target and resets the mode. onKey then takes one of five
 * paths: it types full-keyboard characters directly, opens the character picker on star, steps
 * through input modes on pound, enters digits directly in numeric mode, or cycles through the
 * letters of a digit key. Within 700 ms, repeated presses of the same key move to the key's next
 * character, while any other key commits the pending one first. init must run before onKey or
 * attach, since both use the cursor timer it creates.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class MultiTapInput extends Thread {

    /**
     * When true, onKey treats positive key codes as the characters they encode instead of keypad
     * digits.
     */
    public static boolean fullKeyboard = false;

    /**
     * Each letter key's list ends with its digit, so cycling reaches the digit before wrapping to
     * the first letter. Key 1 gives punctuation, and key 0 gives a space then 0.
     */
    private static final char[] key2Chars = new char[]{'a', 'b', 'c', '2'},
            key3Chars = new char[]{'d', 'e', 'f', '3'},
            key4Chars = new char[]{'g', 'h', 'i', '4'},
            key5Chars = new char[]{'j', 'k', 'l', '5'},
            key6Chars = new char[]{'m', 'n', 'o', '6'},
            key7Chars = new char[]{'p', 'q', 'r', 's', '7'},
            key8Chars = new char[]{'t', 'u', 'v', '8'},
            key9Chars = new char[]{'w', 'x', 'y', 'z', '9'},
            key0Chars = new char[]{' ', '0'},
            key1Symbols = new char[]{'.', ',', '?', '!', '1', '@', '-', '=', ':', ')', '(', '_'};
    private static int lastKey;
    /**
     * upperCase applies only to letters from keys 2 to 9. charPending marks that a cycled
     * character has been entered but not yet committed.
     */
    protected static boolean upperCase = false, charPending = false;
    protected static CharInputListener textTarget = null;
    // 0 = lowercase, 1 = capitalize next, 2 = uppercase, 3 = numeric
    protected static int inputMode = 0;
    /**
     * This is the time of the last cycling press. Setting it to 0 makes the next press start a new
     * character even on the same key.
     */
    protected static long lastKeyTime;
    private static byte cycleIndex;
    private static BlinkThread cursorTimer;
    private static CharPickerScreen charPicker;

    public static void init() {
        charPicker = new CharPickerScreen();
        cursorTimer = new BlinkThread();
        cursorTimer.start();
    }

    public synchronized static void onKey(int key) {
        // With fullKeyboard set, any other positive key code is entered as the character itself, with no
        // cycling. In mode 3 only digits get through.
        if (fullKeyboard && key > 0 && key != -6 && key != -7) {
            if (inputMode == 3 && (key < '0' || key > '9')) {
                return;
            }

            // On a full keyboard '@' opens the character picker instead of being typed, after
            // committing any pending character.
            if ((char) key == '@') {//special
                textTarget.commitChar();
                charPicker.openFor(textTarget);
                return;
            }

            // On this path only mode 2 upper-cases the character, and each character is committed
            // at once, so no cycling happens.
            textTarget.onCharEntered(inputMode == 2 ? Character.toUpperCase((char) key) : (char) key);
            textTarget.commitChar();
            cursorTimer.reset();
            return;
        }
        if (key == Canvas.KEY_STAR) {
            textTarget.commitChar();
            charPicker.openFor(textTarget);
            return;
        }

        // Pound or key 19 moves the mode through 0, 1, 2, 3 and back to 0. It commits the pending
        // character and clears the timing so the next key press starts a new character.
        if (key == Canvas.KEY_POUND || key == 19) {
            textTarget.commitChar();
            charPending = false;
            lastKeyTime = 0;
            if (++inputMode > 3) {
                inputMode = 0;
            }

            setMode(inputMode, true);
            return;
        }

        // In numeric mode a digit key enters its digit and commits it at once. Any other key code
        // falls through to cycling below.
        if (inputMode == 3 && key >= '0' && key <= '9') {
            textTarget.onCharEntered((char) key);
            textTarget.commitChar();
            cursorTimer.reset();
            return;
        }
        /* Do cycling */

        long now = System.currentTimeMillis();

        // A press of the same key within 700 ms moves to its next character; for example, pressing
        // 7 three times quickly gives p, then q, then r.
        if (lastKey == key && now - lastKeyTime < 700) {
            cycleIndex++;
        } else {
            // different key

            if (inputMode == 1 && charPending) {
                inputMode = 0;
                upperCase = false;
            }

            textTarget.commitChar();		// commit previous candidate

            // A new key starts from the first character in its list.
            cycleIndex = 0;
        }

        lastKeyTime = System.currentTimeMillis();
        cursorTimer.reset();

        if (textTarget == null) {
            return;
        }

        charPending = true;
        switch (key) {
            case Canvas.KEY_NUM1:
                // Indexes past the end wrap to 0. Key 2 has four entries, so its fifth quick press
                // gives 'a' again.
                if (cycleIndex >= key1Symbols.length) {
                    cycleIndex = 0;
                }
                textTarget.onCharEntered(key1Symbols[cycleIndex]);
                break;
            case Canvas.KEY_NUM2:
                if (cycleIndex >= key2Chars.length) {
                    cycleIndex = 0;
                }
                textTarget.onCharEntered(upperCase ? Character.toUpperCase(key2Chars[cycleIndex]) : key2Chars[cycleIndex]);
                break;
            case Canvas.KEY_NUM3:
                if (cycleIndex >= key3Chars.length) {
                    cycleIndex = 0;
                }
                textTarget.onCharEntered(upperCase ? Character.toUpperCase(key3Chars[cycleIndex]) : key3Chars[cycleIndex]);
                break;
            case Canvas.KEY_NUM4:
                if (cycleIndex >= key4Chars.length) {
                    cycleIndex = 0;
                }
                textTarget.onCharEntered(upperCase ? Character.toUpperCase(key4Chars[cycleIndex]) : key4Chars[cycleIndex]);
                break;
            case Canvas.KEY_NUM5:
                if (cycleIndex >= key5Chars.length) {
                    cycleIndex = 0;
                }
                textTarget.onCharEntered(upperCase ? Character.toUpperCase(key5Chars[cycleIndex]) : key5Chars[cycleIndex]);
                break;
            case Canvas.KEY_NUM6:
                if (cycleIndex >= key6Chars.length) {
                    cycleIndex = 0;
                }
                textTarget.onCharEntered(upperCase ? Character.toUpperCase(key6Chars[cycleIndex]) : key6Chars[cycleIndex]);
                break;
            case Canvas.KEY_NUM7:
                if (cycleIndex >= key7Chars.length) {
                    cycleIndex = 0;
                }
                textTarget.onCharEntered(upperCase ? Character.toUpperCase(key7Chars[cycleIndex]) : key7Chars[cycleIndex]);
                break;
            case Canvas.KEY_NUM8:
                if (cycleIndex >= key8Chars.length) {
                    cycleIndex = 0;
                }
                textTarget.onCharEntered(upperCase ? Character.toUpperCase(key8Chars[cycleIndex]) : key8Chars[cycleIndex]);
                break;
            case Canvas.KEY_NUM9:
                if (cycleIndex >= key9Chars.length) {
                    cycleIndex = 0;
                }
                textTarget.onCharEntered(upperCase ? Character.toUpperCase(key9Chars[cycleIndex]) : key9Chars[cycleIndex]);
                break;
            case Canvas.KEY_NUM0:
                // Keys 0 and 1 ignore upperCase because their entries are not letters.
                if (cycleIndex >= key0Chars.length) {
                    cycleIndex = 0;
                }
                textTarget.onCharEntered(key0Chars[cycleIndex]);
                break;
        }
        lastKey = key;
    }

    protected static void attach(CharInputListener t) {
        // Switching targets resets the mode to lowercase and clears the pending flag, so each
        // field starts in plain lowercase entry.
        textTarget = t;
        inputMode = 0;
        charPending = false;
        upperCase = false;
        cursorTimer.reset();
    }

    static void resetTimer() {
        lastKeyTime = 0;
        cursorTimer.reset();
    }

    /**
     * Keeps upperCase in step with the mode: modes 1 and 2 upper-case letters, while modes 0 and 3
     * do not. A mode outside 0 to 3 changes nothing. With showHint set, the mode's label appears
     * for 1000 ms.
     */
    public static void setMode(int mode, boolean showHint) {
        switch (mode) {
            case 0:
                upperCase = false;
                inputMode = 0;
                if (showHint) {
                    MainScreen.showMessage("abc", 1000);
                }
                break;
            case 1:
                upperCase = true;
                inputMode = 1;
                if (showHint) {
                    MainScreen.showMessage("Abc", 1000);
                }
                break;
            case 2:
                upperCase = true;
                inputMode = 2;
                if (showHint) {
                    MainScreen.showMessage("ABC", 1000);
                }
                break;
            case 3:
                upperCase = false;
                inputMode = 3;
                if (showHint) {
                    MainScreen.showMessage("123", 1000);
                }
                break;
        }
    }
}
