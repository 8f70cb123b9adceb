/*
 * Exposes SharedPreferences files to other components through content URIs of the form
 * type/name/mode. The type segment selects what query returns, what update writes and what delete
 * clears. buildUri builds these URIs, the static UriMatcher maps them back to a MATCH_ constant,
 * and parseModel extracts the file name and numeric mode from the path. Every operation obtains
 * its preferences through PrefsFactory.getRawPrefs, so it shares that factory's per-name cache
 * with code that calls the factory directly. Reads return MatrixCursor objects: one value column
 * for single values and string sets, and key and value columns for a whole file.
 */
package app.fragment;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Map;

/**
 * 客户端偏好{@link SharedPreferences}设置内容提供器，提供对偏好设置读写删操作的接口。
 * <p>
 * Uri 格式为：类型前缀 + 偏好设置文件名称 + "/" + 存取模式，见 {@link #buildUri(String, int, int)}。
 * </p>
 */
public class PreferenceProvider extends ContentProvider {

    /**
     * 读取偏好设置boolean类型值的Uri前缀
     */
    public static final String ALL_URI_PREFIX_BOOLEAN = "content://" + PreferenceProvider.AUTHORITY + "/boolean/";
    /**
     * 读取偏好设置String类型值的Uri前缀
     */
    public static final String STRING_URI_PREFIX = "content://" + PreferenceProvider.AUTHORITY + "/string/";
    /**
     * 读取偏好设置integer类型值的Uri前缀
     */
    public static final String INTEGER_URI_PREFIX = "content://" + PreferenceProvider.AUTHORITY + "/integer/";
    /**
     * 读取偏好设置long类型值的Uri前缀
     */
    public static final String LONG_URI_PREFIX = "content://" + PreferenceProvider.AUTHORITY + "/long/";
    /**
     * 读取偏好设置float类型值的Uri前缀
     */
    public static final String FLOAT_URI_PREFIX = "content://" + PreferenceProvider.AUTHORITY + "/float/";
    /**
     * 读取偏好设置Map类型值的Uri前缀，不区分类型
     */
    public static final String ALL_URI_PREFIX = "content://" + PreferenceProvider.AUTHORITY + "/all/";
    /**
     * 读取偏好设置Set<String>类型值的Uri前缀
     */
    public static final String STRING_SET_URI_PREFIX = "content://" + PreferenceProvider.AUTHORITY + "/stringSet/";
    /**
     * 检查偏好是否包含指定键值数据的Uri前缀
     */
    public static final String CONTAINS_URI_PREFIX = "content://" + PreferenceProvider.AUTHORITY + "/contains/";
    /**
     * 清除整个偏好设置文件的Uri前缀
     */
    public static final String CLEAR_URI_PREFIX = "content://" + PreferenceProvider.AUTHORITY + "/clear/";
    /**
     * 键值对的键值列名
     */
    public static final String KEY_COLUMN = "key";
    /**
     * 键值对的值列名
     */
    public static final String VALUE_COLUMN = "value";

    /**
     * Uri匹配索引，读取boolean值
     */
    public static final int MATCH_BOOLEAN = 1;
    /**
     * Uri匹配索引，读取String值
     */
    public static final int MATCH_STRING = 2;
    /**
     * Uri匹配索引，读取int值
     */
    public static final int MATCH_INTEGER = 3;
    /**
     * Uri匹配索引，读取long值
     */
    public static final int MATCH_LONG = 4;
    /**
     * Uri匹配索引，读取float值
     */
    public static final int MATCH_FLOAT = 5;

    /**
     * Uri匹配索引，读取偏好文件的所有键值
     */
    public static final int MATCH_ALL = 6;

    /**
     * Uri匹配索引，读取stringSet值
     */
    public static final int MATCH_STRING_SET = 7;

    /**
     * Uri匹配索引，判断偏好设置文件是否包含对应key的值
     */
    public static final int MATCH_CONTAINS = 8;

    /**
     * Uri匹配索引，清除偏好设置文件数据
     */
    public static final int MATCH_CLEAR = 9;

    private static final String TAG = "PreferenceProvider";

    private static final String AUTHORITY = "com.gardatia.emm.android.provider.preference";

    /**
     * Single column shared by singleRowCursor and the string-set cursor, so readers always look up
     * results in the value column.
     */
    private static final String[] VALUE_PROJECTION = new String[]{
            VALUE_COLUMN
    };

    /**
     * Two columns, used only by mapToCursor when listing a whole file.
     */
    private static final String[] KEY_VALUE_PROJECTION = new String[]{
            KEY_COLUMN,
            VALUE_COLUMN
    };

    /**
     * A URI that matches no registered pattern yields NO_MATCH (-1), which query, update and
     * delete all reject as unsupported.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {

        // 读取偏好设置文件指定key的boolean值
        URI_MATCHER.addURI(AUTHORITY, "boolean/*/*", MATCH_BOOLEAN);
        // 读取偏好设置文件指定key的String值
        URI_MATCHER.addURI(AUTHORITY, "string/*/*", MATCH_STRING);
        // 读取偏好设置文件指定key的integer值
        URI_MATCHER.addURI(AUTHORITY, "integer/*/*", MATCH_INTEGER);
        // 读取偏好设置文件指定key的long值
        URI_MATCHER.addURI(AUTHORITY, "long/*/*", MATCH_LONG);
        // 读取偏好设置文件指定key的float值
        URI_MATCHER.addURI(AUTHORITY, "float/*/*", MATCH_FLOAT);
        // 读取偏好设置文件指定key的stringSet值
        URI_MATCHER.addURI(AUTHORITY, "stringSet/*/*", MATCH_STRING_SET);
        // 读取偏好设置文件的所有数据，map对象
        URI_MATCHER.addURI(AUTHORITY, "all/*/*", MATCH_ALL);
        // 判断偏好设置文件是否包含指定key的数据
        URI_MATCHER.addURI(AUTHORITY, "contains/*/*", MATCH_CONTAINS);
        // 清除偏好设置文件数据
        URI_MATCHER.addURI(AUTHORITY, "clear/*/*", MATCH_CLEAR);
    }

    /**
     * The key is taken from projection[0], not from selection. A null projection leaves key null,
     * which is what the all URI expects. parseModel runs before matching, so a URI without exactly
     * three path segments fails with IllegalArgumentException even when its type would be
     * unsupported.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        PrefModel model = parseModel(uri);
        SharedPreferences pref = getPrefs(model.getName(), model.mode);
        String key = projection == null ? null : projection[0];
        int match = URI_MATCHER.match(uri);
        // A missing key yields a null cursor rather than a default value. The contains case is
        // exempt because it must answer 0 for an absent key. A null key skips this check.
        if (key != null && !pref.contains(key) && match != MATCH_CONTAINS) {
            return null;
        }

        switch (match) {
            case MATCH_BOOLEAN:
                // Booleans are returned as the integer 1 or 0 because Cursor has no boolean
                // getter; readers use getInt.
                Integer v = pref.getBoolean(key, false) ? 1 : 0;
                return singleRowCursor(v);
            case MATCH_INTEGER:
                return singleRowCursor(pref.getInt(key, 0));
            case MATCH_LONG:
                return singleRowCursor(pref.getLong(key, 0));
            case MATCH_FLOAT:
                return singleRowCursor(pref.getFloat(key, 0));
            case MATCH_STRING:
                return singleRowCursor(pref.getString(key, null));
            case MATCH_STRING_SET:
                MatrixCursor rows = new MatrixCursor(VALUE_PROJECTION);
                // One row per set member, in the set's iteration order. An empty set gives a
                // cursor with zero rows, not null.
                for (String item : pref.getStringSet(key, Collections.<String>emptySet())) {
                    rows.newRow().add(item);
                }
                return rows;
            case MATCH_ALL:
                // With the all URI and a non-null projection, the missing-key check above still
                // applies, so an absent projection[0] returns null instead of the map.
                return mapToCursor(pref.getAll());
            case MATCH_CONTAINS:
                Integer contains = pref.contains(key) ? 1 : 0;
                return singleRowCursor(contains);
            default:
                break;
        }

        // Clear URIs and unmatched ones end here; clearing is handled only by delete.
        throw new UnsupportedOperationException("unsupported uri:" + uri);
    }

    /**
     * 获取一个单一行的游标对象
     *
     * @param value 行内数据
     * @return 对应一行的游标对象
     */
    private <T> MatrixCursor singleRowCursor(T value) {
        // The second argument only presizes the cursor for one row.
        MatrixCursor cursor = new MatrixCursor(VALUE_PROJECTION, 1);
        cursor.newRow().add(value);
        return cursor;
    }

    /**
     * 根据偏好设置文件的名称和模式获取对应的偏好设置对象
     *
     * @param name 偏好设置文件名称。
     * @param mode 偏好值存取模式
     * @return 偏好设置对象
     */
    private SharedPreferences getPrefs(String name, int mode) {
        // mode is passed on unchanged. If it carries PrefsFactory.MODE_SECURE, the factory wraps
        // the file it returns.
        return PrefsFactory.getRawPrefs(getContext(), name, mode | 0);
    }

    /**
     * 通过Uri获取偏好设置匹配对象
     *
     * @param uri 偏好设置数据Uri
     * @return 偏好设置匹配对象
     */
    private PrefModel parseModel(Uri uri) {
        if (uri == null || uri.getPathSegments().size() != 3) {
            throw new IllegalArgumentException("getPrefModelByUri uri is wrong : " + uri);
        }
        String name = uri.getPathSegments().get(1);
        String mode = uri.getPathSegments().get(2);
        return new PrefModel(name, Integer.parseInt(mode));
    }

    /**
     * 根据偏好源文件，访问模式，和对应的类型标识生成对应的Uri，具体的类型标识，如{@link #MATCH_BOOLEAN}。
     *
     * @param name 偏好设置文件名称
     * @param mode 偏好值存取模式
     * @param type 偏好值数据类型
     * @return 根据偏好源文件，访问模式，以及数据类型生成的Uri
     */
    public static Uri buildUri(String name, int mode, int type) {
        // For example, buildUri("settings", 0, MATCH_INTEGER) gives the integer prefix followed by
        // settings/0. The name is concatenated without encoding, so it must not contain a slash or
        // anything else that changes how the path splits.
        return Uri.parse(baseUriFor(type) + name + "/" + mode);

    }

    /**
     * 根据数据类型获取相应的Uri前缀
     *
     * @param type 数据类型标识
     * @return 对应数据类型的Uri访问前缀
     */
    private static String baseUriFor(int type) {
        // Maps each MATCH_ constant back to its prefix, so URIs built here match the patterns
        // registered in the static block; any other type throws.
        switch (type) {
            case MATCH_BOOLEAN:
                return ALL_URI_PREFIX_BOOLEAN;
            case MATCH_INTEGER:
                return INTEGER_URI_PREFIX;
            case MATCH_LONG:
                return LONG_URI_PREFIX;
            case MATCH_FLOAT:
                return FLOAT_URI_PREFIX;
            case MATCH_STRING:
                return STRING_URI_PREFIX;
            case MATCH_ALL:
                return ALL_URI_PREFIX;
            case MATCH_STRING_SET:
                return STRING_SET_URI_PREFIX;
            case MATCH_CONTAINS:
                return CONTAINS_URI_PREFIX;
            case MATCH_CLEAR:
                return CLEAR_URI_PREFIX;
            default:
                break;
        }
        throw new IllegalStateException("unsupported type:" + type);
    }

    /**
     * 根据Map数据生成对应的游标对象，游标为两列，key，value。
     *
     * @param map 键值数据
     * @return Map数据对应的游标对象
     */
    private MatrixCursor mapToCursor(Map<String, ?> map) {
        // Every value is flattened with String.valueOf, so readers always get text: true becomes
        // "true" and a string set becomes its toString form. A null or empty map yields an empty
        // two-column cursor rather than null.
        if (map != null && !map.isEmpty()) {
            MatrixCursor cursor = new MatrixCursor(KEY_VALUE_PROJECTION, map.size());
            MatrixCursor.RowBuilder row;
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                row = cursor.newRow();
                row.add(entry.getKey());
                row.add(String.valueOf(entry.getValue()));
            }
            return cursor;
        }
        return new MatrixCursor(KEY_VALUE_PROJECTION, 0);
    }

    /**
     * 针对指定的偏好设置文件，使用ContentValues中的数据对数据进行更新操作
     *
     * @param name   偏好设置文件名称
     * @param mode   偏好值存取模式
     * @param values 数据源
     * @return true : 更新数据成功，否则 false
     */
    private boolean applyValues(String name, int mode, ContentValues values) {
        // All entries go through one editor and a single commit, so the caller gets one
        // synchronous result for the whole batch.
        if (values == null) {
            throw new IllegalArgumentException(" values is null!!!");
        }
        SharedPreferences pref = getPrefs(name, mode);
        SharedPreferences.Editor editor = pref.edit();
        for (String key : values.keySet()) {
            putValue(editor, key, values.get(key));
        }

        // commit blocks until the write finishes and reports success, which update turns into 1 or
        // 0.
        return editor.commit();
    }

    /**
     * 将数据放在Editor对象中，值为null时删除该键；写入失败的异常被忽略。
     *
     * @param editor 偏好设置编辑对象
     * @param key    数据的键值
     * @param value  Key对应的数据
     */
    private void putValue(SharedPreferences.Editor editor, String key, Object value) {
        // This throw sits outside the try, so an empty or null key reaches the caller and abandons
        // the batch before commit, leaving the file unchanged.
        if (TextUtils.isEmpty(key)) {
            throw new IllegalStateException(" key or value is null ");
        }
        try {
            // A null value, as stored by ContentValues.putNull, removes the key.
            if (value == null) {
                editor.remove(key);
            } else {
                // Only Boolean, Integer, Long, String and Float are written. Types such as Double,
                // Short or byte[] reach the throw below, which the catch absorbs, so those keys
                // keep their old values.
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (boolean) value);
                    return;
                }
                if (value instanceof Integer) {
                    editor.putInt(key, (int) value);
                    return;
                }
                if (value instanceof Long) {
                    editor.putLong(key, (long) value);
                    return;
                }
                if (value instanceof String) {
                    editor.putString(key, String.valueOf(value));
                    return;
                }
                if (value instanceof Float) {
                    editor.putFloat(key, (float) value);
                    return;
                }
                throw new IllegalStateException(" error values");
            }
        } catch (Exception e) {
        }


    }

    /**
     * 返回指定Uri的数据类型，这里返回null。<br/>
     * {@link ContentProvider#getType(Uri)}
     *
     * @param uri Uri
     * @return 类型值
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * 不支持插入操作，直接抛出 {@link UnsupportedOperationException}。<br/>
     * {@link ContentProvider#insert(Uri, ContentValues)}
     *
     * @param uri    Uri
     * @param values 操作数据
     * @return 不返回
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    /**
     * 清除指定偏好设置文件的数据，仅支持 {@link #MATCH_CLEAR} 类型的Uri。<br/>
     * {@link ContentProvider#delete(Uri, String, String[])}
     *
     * @param uri           Uri
     * @param selection     未使用
     * @param selectionArgs 未使用
     * @return 0 表示失败，1表示成功
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Selection arguments are ignored, and the whole file named in the URI is emptied.
        if (URI_MATCHER.match(uri) != MATCH_CLEAR) {
            throw new UnsupportedOperationException("unsupported uri:" + uri);
        }
        PrefModel model = parseModel(uri);
        SharedPreferences pref = getPrefs(model.getName(), model.mode);
        // clear followed by commit removes every key synchronously, returning 1 on success and 0
        // if the write failed.
        return pref.edit().clear().commit() ? 1 : 0;
    }

    /**
     * 更新数据。{@link ContentProvider#update(Uri, ContentValues, String, String[])}
     *
     * @param uri           Uri
     * @param values        操作数据
     * @param selection     未使用
     * @param selectionArgs 未使用
     * @return 0 表示失败，1表示成功
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Writes must use the all URI, so the type segment does not constrain value types; each
        // ContentValues entry keeps its own type.
        if (URI_MATCHER.match(uri) != MATCH_ALL) {
            throw new UnsupportedOperationException("unsupported uri : " + uri);
        }
        PrefModel model = parseModel(uri);
        return applyValues(model.getName(), model.mode, values) ? 1 : 0;
    }

    /**
     * 创建ContentProvider，不需要执行其他操作。
     * {@link ContentProvider#onCreate()}
     *
     * @return true
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * 偏好设置匹配对象
     */
    private static class PrefModel {

        /**
         * 偏好设置文件名称
         */
        final String name;
        /**
         * 偏好设置文件中数据的存取模式
         */
        final int mode;

        PrefModel(String fileName, int mode) {
            this.name = fileName;
            this.mode = mode;
        }

        public String getName() {
            return name;
        }
    }
}
