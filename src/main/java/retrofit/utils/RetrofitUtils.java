/*
 * Small string helpers plus log, which prints to standard output.
 */
package retrofit.utils;

import java.util.List;

public class RetrofitUtils {
    public static final String TAG = "Retrofit";

    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }

    public static String listToString(List<String> list) {
        if (list == null) {
            return null;
        }

        String[] strings = new String[list.size()];
        list.toArray(strings);
        return arrayToString(strings);
    }

    public static String arrayToString(String[] array) {
        if (array == null) {
            return null;
        }

        // Joins with commas and no spaces: {"a","b"} gives "a,b", an empty array gives an empty
        // string, and a null element appears as "null".
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (String string : array) {
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            sb.append(string);
        }
        return sb.toString();
    }

    public static void log(String msg) {
        // A message already ending in a newline, such as a header block, is printed without adding
        // another, so no blank line follows it. A null message throws here.
        if (msg.endsWith("\n")) {
            System.out.print(msg);
        } else {
            System.out.println(msg);
        }
    }
}
