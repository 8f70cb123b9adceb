/*
 * Formats text for logs. stringToJSON turns a body into an indented, line-broken form; if the text
 * does not start with a brace, it first rewrites form-style key=value pairs as a flat JSON object.
 * write is a separate token-by-token copier from a Gson JsonReader to a JsonWriter. Nothing here
 * validates JSON; the formatter works on single characters.
 */
package retrofit.utils;

import java.io.IOException;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public class JSONTool {

    /**
     * Line breaks use the platform separator, so output differs between systems.
     */
    private static final String separator = System.getProperty("line.separator");

    public static String stringToJSON(String scp) {
        String s = scp;
        int level = 0;
        // Only text not starting with '{' is rewritten; if the rewrite throws, the original text
        // is formatted as it is. A null input fails here.
        if (!s.startsWith("{")) {
            try {
                s = parseJson(scp);
            } catch (Throwable t) {
                //ignore
            }
        }
        //遍历整个json字符串
        int length = s.length();
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            // Trace for {"a": "1","b": "2"}: the '{' raises level to 1 and starts a new line
            // indented two spaces. The ',' breaks the line at the same indent. The '}' drops to
            // level 0 and sits alone on the last line.
            if (c == '{') {
                level += 1;
                json.append(c).append(separator);
                json.append(getSpaceOrTab(level));
            } else if (c == '}') {
                level -= 1;
                json.append(separator).append(getSpaceOrTab(level)).append(c);
            } else if (c == ',') {
                json.append(c).append(separator).append(getSpaceOrTab(level));
            } else {
                json.append(c);
            }
        }

        return json.toString();
    }

    private static String parseJson(String s) {
        // Example: a=1&b=2 becomes {"a": "1","b": "2"}. Every value is quoted as a string, and a
        // pair without '=' gets an empty value.
        String[] split = s.split("&");
        if (split == null) {
            return s;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        for (String str : split) {
            String[] split1 = str.split("=");
            String key = split1[0];
            String va = "";
            if (split1.length > 1) {
                va = split1[1];
            }
            builder.append("\"").append(key).append("\"").append(": ")
                    .append("\"").append(va).append("\"").append(",");
        }
        // Drops the comma after the last pair.
        builder.deleteCharAt(builder.length() - 1);
        builder.append("}");
        return builder.toString();
    }

    /**
     * 返回指定层数的缩进（每层两个空格）
     */
    private static String getSpaceOrTab(int number) {
        StringBuilder sbTab = new StringBuilder();
        // A zero or negative level yields an empty string.
        for (int i = 0; i < number; i++) {
            sbTab.append("  ");
        }
        return sbTab.toString();
    }

    /**
     * Copies every token until the reader reports END_DOCUMENT. Object and array nesting is
     * mirrored call for call, so the writer sees the same structure.
     */
    public static void write(JsonReader reader, JsonWriter writer) throws IOException {
        while (true) {
            JsonToken token = reader.peek();
            switch (token) {
                case BEGIN_ARRAY:
                    reader.beginArray();
                    writer.beginArray();
                    break;
                case END_ARRAY:
                    reader.endArray();
                    writer.endArray();
                    break;
                case BEGIN_OBJECT:
                    reader.beginObject();
                    writer.beginObject();
                    break;
                case END_OBJECT:
                    reader.endObject();
                    writer.endObject();
                    break;
                case NAME:
                    String name = reader.nextName();
                    writer.name(name);
                    break;
                case STRING:
                    String string = reader.nextString();
                    writer.value(string);
                    break;
                case NUMBER:
                    double number = reader.nextDouble();
                    // Integral numbers are written without a fraction: 3.0 is written as 3, while
                    // 2.5 stays 2.5.
                    long l = (long) number;
                    if (l == number) {
                        writer.value(l);
                    } else {
                        writer.value((double) number);
                    }
                    break;
                case BOOLEAN:
                    boolean b = reader.nextBoolean();
                    writer.value(b);
                    break;
                case NULL:
                    reader.nextNull();
                    writer.nullValue();
                    break;
                case END_DOCUMENT:
                    return;
                default:
                    // Raised for any token kind not handled above.
                    throw new IllegalStateException("what is this: " + token);
            }
        }
    }
}
