/*
 * Static helpers that turn byte counts into readable size strings, format epoch times and plural
 * resources, indent JSON text, and join or split strings. The size formatters compare against
 * powers of 1024 and divide as float before formatting. The list join methods copy into an array
 * and delegate to the array versions, and splitToArray builds on splitTrimmed. No state is shared;
 * each call creates its own formatter.
 */
package app.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StringUtils {

    /**
     * 根据byte大小计算文件大小
     */
    public static String formatFileSize(long size) {
        // Negative input counts as zero, so -5 gives "0bytes".
        if (size < 0) {
            size = 0;
        }
        // 格式化字符串
        DecimalFormat df = new DecimalFormat("####.0");
        String fileSizeString = "";

        if (size < 1024) {
            fileSizeString = size + "bytes";
        } else if (size < 1048576) {
            fileSizeString = df.format((float) size / 1024) + "KB";
        } else if (size < 1073741824) {
            fileSizeString = df.format((float) size / 1024 / 1024) + "MB";
        } else if (size < 1099511627776L) {
            fileSizeString = df.format((float) size / 1024 / 1024 / 1024) + "GB";
        } else {
            // Anything from 1024^4 bytes up gets this text rather than a larger unit.
            fileSizeString = "size: error";
        }
        return fileSizeString;
    }

/**
     * 根据byte大小计算文件大小
     */
    public static String formatSizeValue(long size) {
        if (size < 0) {
            size = 0;
        }
        // 格式化字符串
        DecimalFormat df = new DecimalFormat("####.0");
        String fileSizeString = "";

        // Same thresholds and rounding as formatFileSize, but no unit is appended, so the caller
        // must choose it: 2048 gives "2.0" and 5 gives "5".
        if (size < 1024L) {
            fileSizeString = size + "";
        } else if (size < 1048576L) {
            fileSizeString = df.format((float) size / 1024);
        } else if (size < 1073741824L) {
            fileSizeString = df.format((float) size / 1024 / 1024);
        } else if (size < 1099511627776L) {
            fileSizeString = df.format((float) size / 1024 / 1024 / 1024);
        } else {
            fileSizeString = "size: error";
        }
        return fileSizeString;
    }

    /**
     * Input is kilobytes: 3 becomes 3072 bytes and formats as "3.0KB".
     */
    public static String formatSizeFromKb(long size) {
        if (size < 0) {
            size = 0;
        }
        return StringUtils.formatFileSize(size * 1024);
    }

    /**
     * num only picks the plural form; it shows in the text only if also passed among formatArgs.
     */
    public static String getPluralString(Context context, int resId, int num, Object... formatArgs) {
        Resources resources = context.getResources();
        return resources.getQuantityString(resId, num, formatArgs);
    }

    /**
     * Uses the default locale's number format with grouping and at most numDigits fraction digits,
     * dropping trailing zeros: 1536000 with 2 digits is 1.46484375 MB, shown as "1.46MB". Negative
     * sizes fall into the byte branch, so -5 gives "-5B", and every size from 1024^3 up is shown
     * in GB.
     */
    public static String formatSizeWithDigits(long size, int numDigits) {
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(numDigits);

            if (size == 0) {
                return "0B";
            } else if (size < 1024) {
                return size + "B";
            } else if (size < (1024 * 1024)) {
                return nf.format((float) size / 1024) + "KB";
            } else if (size < (1024 * 1024 * 1024)) {
                return nf.format((float) size / (1024 * 1024)) + "MB";
            } else {
                return nf.format((float) size / (1024 * 1024 * 1024)) + "GB";
            }
        }

    /**
     * Same branches as formatSizeWithDigits with the default limit of three fraction digits: 1100
     * bytes is 1.07421875 KB, shown as "1.074KB".
     */
    public static String formatSizeDefault(long size) {
            NumberFormat nf = NumberFormat.getInstance();

            if (size == 0) {
                return "0B";
            } else if (size < 1024) {
                return size + "B";
            } else if (size < (1024 * 1024)) {
                return nf.format((float) size / 1024) + "KB";
            } else if (size < (1024 * 1024 * 1024)) {
                return nf.format((float) size / (1024 * 1024)) + "MB";
            } else {
                return nf.format((float) size / (1024 * 1024 * 1024)) + "GB";
            }
        }

    /**
     * datetime is epoch milliseconds, shown in the default time zone and locale; an invalid
     * pattern makes the constructor throw IllegalArgumentException.
     */
    public static String formatDate(long datetime, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        Date date = new Date(datetime);
        return sdf.format(date);
    }

    /**
     * Indents by scanning characters, not parsing: each opening bracket adds a tab, each closing
     * one removes a tab, and commas break lines. For {"a":[1]} the output is
     * "\n{\n\t"a":\n\t[\n\t\t1\n\t]\n}", which begins with a newline.
     */
    public static String formatJson(String jsonstr) {
        if (TextUtils.isEmpty(jsonstr)) {
            return jsonstr;
        }
        String val = "";
        StringBuilder builder = new StringBuilder();
        for (int idx = 0; idx < jsonstr.length(); idx++) {
            char ch = jsonstr.charAt(idx);
            switch (ch) {
                case ',':
                    builder.append(ch + "\n" + val);
                    break;
                case '[':
                case '{':
                    builder.append("\n" + val + ch + "\n");
                    val += "\t";
                    builder.append(val);
                    break;
                case ']':
                case '}':
                    // replaceFirst takes a regex; "\t" matches one tab, and an empty indent is
                    // left unchanged, so extra closers stay at column zero.
                    val = val.replaceFirst("\t", "");
                    builder.append("\n" + val + ch);
                    break;
                default:
                    builder.append(ch);
                    break;
            }
        }

        return builder.toString();
    }

    /**
     * A null list gives null, an empty list gives "", and null elements appear as "null".
     */
    public static String joinListWithCommas(List<String> array) {
        if (array == null) {
            return null;
        }
        String[] arraystr = new String[array.size()];
        array.toArray(arraystr);
        return StringUtils.joinWithCommas(arraystr);
    }

    public static String joinListQuoted(List<String> array) {
        if (array == null) {
            return null;
        }
        String[] arraystr = new String[array.size()];
        array.toArray(arraystr);
        return StringUtils.joinQuoted(arraystr);
    }

    /**
     * The first flag keeps the separator off the front: {"a","b"} gives "a,b", with no spaces.
     */
    public static String joinWithCommas(String[] array) {
        if (array == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String str : array) {
            if (first) {
                first = false;
            } else {
                builder.append(",");
            }
            builder.append(str);
        }
        return builder.toString();
    }

    /**
     * {"a","b"} gives "'a','b'".
     */
    public static String joinQuoted(String[] array) {
        if (array == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String str : array) {
            if (first) {
                first = false;
            } else {
                builder.append(",");
            }
            builder.append("'");
            builder.append(str);
            builder.append("'");
        }
        return builder.toString();
    }

    /**
     * delim is a regular expression, so "." or "|" must be escaped. split drops trailing empty
     * pieces but keeps leading ones: " a , b ,," gives [a, b], while ",a" gives ["", "a"]. A null
     * or empty source gives an empty list.
     */
    public static List<String> splitTrimmed(String source, String delim) {
            List<String> resultList = new ArrayList<>();
            if (!TextUtils.isEmpty(source)) {
                String[] arr = source.split(delim);
                if (arr != null) {
                    for (int i = 0; i < arr.length; i++) {
                        arr[i] = arr[i].trim();
                    }
                    resultList.addAll(Arrays.asList(arr));
                }
            }
            return resultList;
        }

    /**
     * Gives an empty array, never null, for empty input.
     */
    public static String[] splitToArray(String source, String delim) {
            List<String> resultList = splitTrimmed(source, delim);
            String[] arr = new String[resultList.size()];
            resultList.toArray(arr);
            return arr;
        }

}
