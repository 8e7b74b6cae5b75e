/*
 * Holds static display strings loaded from a stream and looked up by key, plus placeholder
 * substitution. load must run before get, including static initializers elsewhere that call get.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Labels
{
    public static Hashtable table;

    public static void load(InputStream is)
            throws IOException
    {
        table = new Hashtable();

        DataInputStream dis = new DataInputStream(is);

        // Reads modified-UTF key/value pairs until nothing is available; a repeated key keeps its
        // last value.
        while (dis.available() != 0)
        {
            String key = dis.readUTF();
            String value = dis.readUTF();
            table.put(key, value);
        }
    }

    public static String get(String key)
    {
        String value;

        if ((value = (String)table.get(key)) == null) {
            throw new RuntimeException(new StringBuffer("Label not found: ").append(key).toString());
        }
        return value;
    }

    public static String format(String expression, String[] args)
    {
        StringBuffer str = new StringBuffer(expression);

        for (int i = 0; i < str.length(); i++) {
            // Chars with code 0, 1 or 2 are replaced by the arg of that index, and i then skips
            // the inserted text; e.g. "a", char 1, "b" with args {"p", "qq"} gives "aqqb". args
            // needs an entry for each code used.
            for (int j = 0; j < 3; j++) {
                if (str.charAt(i) == j) {
                    str.deleteCharAt(i);
                    str.insert(i, args[j]);
                    i += args[j].length() - 1;
                    break;
                }
            }
        }

        return str.toString();
    }
}
