/*
 * Static helpers for null-tolerant equality, hashing, null checks and log-friendly string
 * conversion, with no state of their own. The equality helpers build on one another. bundlesEqual
 * sends NetworkInfo values to networkInfoEqual and every other value to equalsNullSafe.
 * truncatedString shortens the output of toDisplayString. The hash helpers return the same numbers
 * as the boxed types' hashCode methods, except hashBoolean, so they can be combined inside
 * hashCode implementations.
 */
package app.fragment;

import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;

/**
 * 其它帮助方法。
 */
public final class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * 引用地址相等直接判断相等，返回0，否则调用相应比较器 {@link Comparator#compare(Object, Object)}。
	 */
	public static <T> int compareWith(T one, T other, Comparator<? super T> cmp) {
		// The same reference, including two nulls, returns 0 without calling cmp, so cmp is never
		// handed two nulls. Otherwise cmp decides, and a null cmp throws NullPointerException
		// here.
		return (one == other) ? 0 : cmp.compare(one, other);
	}
	
	/**
	 * 比较两个对象是否深度相等，核心使用{@link Object#equals(Object)}，
	 * 对于基础数组类型及对象数组做了处理。
	 */
	public static boolean equalsDeep(Object one, Object other) {
		// Null equals only null; after this check both sides are non-null.
		if (one == null || other == null) {
			return one == other;
		}
		// Each branch fires only when both sides are arrays of the same element kind. Object[]
		// covers String[], Integer[] and the like, and deepEquals also compares nested arrays
		// element by element. Mixed kinds such as int[] against long[] fall through to equals,
		// which compares array references, so the result is false.
		if (one instanceof Object[] && other instanceof Object[]) {
			return Arrays.deepEquals((Object[]) one, (Object[]) other);
		} else if (one instanceof boolean[] && other instanceof boolean[]) {
			return Arrays.equals((boolean[]) one, (boolean[]) other);
		} else if (one instanceof byte[] && other instanceof byte[]) {
			return Arrays.equals((byte[]) one, (byte[]) other);
		} else if (one instanceof char[] && other instanceof char[]) {
			return Arrays.equals((char[]) one, (char[]) other);
		} else if (one instanceof double[] && other instanceof double[]) {
			return Arrays.equals((double[]) one, (double[]) other);
		} else if (one instanceof float[] && other instanceof float[]) {
			return Arrays.equals((float[]) one, (float[]) other);
		} else if (one instanceof int[] && other instanceof int[]) {
			return Arrays.equals((int[]) one, (int[]) other);
		} else if (one instanceof long[] && other instanceof long[]) {
			return Arrays.equals((long[]) one, (long[]) other);
		} else if (one instanceof short[] && other instanceof short[]) {
			return Arrays.equals((short[]) one, (short[]) other);
		}
		return one.equals(other);
	}
	
	/**
	 * null-safe 调用 {@link Object#equals(Object)}
	 */
	public static boolean equalsNullSafe(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	/**
	 * Delegates to Arrays.hashCode on the varargs array, so order matters: hashAll(a, b) is 31 *
	 * (31 + hash(a)) + hash(b), with null elements hashing to 0.
	 */
	public static int hashAll(Object... values) {
		return Arrays.hashCode(values);
	}

	public static int hashOf(Object value) {
		return value == null ? 0 : value.hashCode();
	}

	public static int hashBoolean(boolean value) {
		// Gives 1 or 0, not the 1231 or 1237 that Boolean.hashCode returns.
		return value ? 1 : 0;
	}
	
	public static int hashInt(int value) {
		return value;
	}
	
	public static int hashFloat(float value) {
		return Float.floatToIntBits(value);
	}
	
	public static int hashLong(long value) {
		// Folds the high 32 bits onto the low ones. For example, 1L << 32 hashes to 1, and -1L
		// hashes to 0 because both halves cancel.
		return (int) (value ^ (value >>> 32));
	}
	
	public static int hashDouble(double value) {
		// doubleToLongBits maps every NaN to one bit pattern, so all NaNs hash alike, while 0.0
		// and -0.0 hash differently.
		long bits = Double.doubleToLongBits(value);
		return hashLong(bits);
	}
	
	/**
	 * Returns the argument unchanged so the check can be used inline in assignments.
	 */
	public static <T> T requireNonNull(T value) {
		if (value == null) {
			throw new NullPointerException();
		}
		return value;
	}

	public static <T> T requireNonNull(T value, String msg) {
		if (value == null) {
			throw new NullPointerException(msg);
		}
		return value;
	}
	
	/**
	 * 方便日志打印输出使用的String转化
	 * <ul>
	 * 	<li>当 value 为 null，返回"null"。
	 * 	<li>当 value 为数组，使用{@link Arrays#toString}系列方法。
	 *  <li>上述情况以外，使用{@link #toString()}。
	 * </ul>
	 */
	public static String toDisplayString(Object value) {
		if (null == value) {
			return "null";
		}
		
		if (value.getClass().isArray()) {
			if (value instanceof Object[]) {
				return Arrays.toString((Object[]) value);
			}
			// A primitive array is wrapped in a one-element Object[] so that deepToString picks
			// the matching primitive formatter, and the outer brackets are then cut off. For
			// example, int[]{1, 2} becomes "[[1, 2]]" and then "[1, 2]".
			String str = Arrays.deepToString(new Object[] { value });
			return str.substring(1, str.length() - 1);
		}
		
		return value.toString();
	}
	
	/**
	 * <p>
	 * 根据{@link Object#toString()}获取数据字符串或返回默认值。<br/>
	 * 如果 value 为null，返回默认值。<br/>
	 * 否则返回 value.toString()。
	 * </p>
	 */
	public static String stringOrDefault(Object value, String defaultValue) {
		return (value != null) ? value.toString() : defaultValue;
	}
	
	/**
	 * 比较两个 {@link Bundle} 输入是否相等，其中
	 * {@link android.net.NetworkInfo}特殊处理。<br/>
	 * <ul>
	 * 	<li>当两个都为null，或者引用地址相同时，返回true。
	 * 	<li>key 集合不同，返回false。
	 * 	<li>key 对应值不同，返回false。
	 * 	<li>key 对应值类型不同，返回false。
	 * 	<li>key 对应值为 {@link android.net.NetworkInfo} 对象，使用 {@link #networkInfoEqual(NetworkInfo,NetworkInfo)} 方法对其判断。
	 * </ul>
	 * <p>
	 * 否则返回true。
	 * </p>
	 */
	public static boolean bundlesEqual(Bundle b1, Bundle b2) {
		if (b1 == null || b2 == null) {
			return b1 == b2;
		}
		Set<String> keys1 = b1.keySet();
		Set<String> keys2 = b2.keySet();
		// The key sets must match exactly before any value is read. Bundle key sets include keys
		// that hold null, so a key mapped to null on one side and absent on the other fails here.
		if (!keys1.equals(keys2)) {
			return false;
		}
		for (String key : keys1) {
			Object val1 = b1.get(key);
			Object val2 = b2.get(key);
			// Null on both sides counts as equal for that key; null on only one side fails.
			if (val1 == null || val2 == null) {
				if (val1 != val2) {
					return false;
				}
				continue;
			}
			// The runtime classes must be identical, so Integer 1 against Long 1 is unequal, and
			// so is a subclass instance against its base class.
			if (val1.getClass() != val2.getClass()) {
				return false;
			}
			if (val1 instanceof NetworkInfo) {
				if (!networkInfoEqual((NetworkInfo) val1, (NetworkInfo) val2)) {
					return false;
				}
			} else if (!equalsNullSafe(val1, val2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * <p>
	 * 比较两个 {@link android.net.NetworkInfo} 输入是否相等：
	 * </p>
	 * <ul>
	 * 	<li>当两个都为null，或者引用地址相同时，返回true。
	 * 	<li>只要有一个数据属性不同，返回false。
	 * </ul>
	 * <p>
	 * 否则返回true。
	 * </p>
	 */
	public static boolean networkInfoEqual(NetworkInfo i1, NetworkInfo i2) {
		if (i1 == null || i2 == null) {
			return i1 == i2;
		}
		// Checks the availability, failover and roaming flags, then type, subtype, reason,
		// detailed state, state and extra info. It stops at the first difference. The reason and
		// extra info strings can be null, which is why they go through equalsNullSafe.
		if (i1.isAvailable() != i2.isAvailable()) {
			return false;
		}
		if (i1.isFailover() != i2.isFailover()) {
			return false;
		}
		if (i1.isRoaming() != i2.isRoaming()) {
			return false;
		}
		if (i1.getType() != i2.getType()) {
			return false;
		}
		if (i1.getSubtype() != i2.getSubtype()) {
			return false;
		}
		if (!equalsNullSafe(i1.getReason(), i2.getReason())) {
			return false;
		}
		if (!equalsNullSafe(i1.getDetailedState(), i2.getDetailedState())) {
			return false;
		}
		if (!equalsNullSafe(i1.getState(), i2.getState())) {
			return false;
		}
		if (!equalsNullSafe(i1.getExtraInfo(), i2.getExtraInfo())) {
			return false;
		}
		return true;
	}
	
	/**
	 * <p>
	 * 比较两个输入集合是否相等：
	 * </p>
	 * <ul>
	 * 	<li>当两个都为null时，返回true。
	 * 	<li> 只要有一个集合为null，返回false。
	 * 	<li> 集合大小不同，返回false。
	 * 	<li> 集合数值不同，返回false。
	 * </ul>
	 * <p>
	 * 否则返回true。
	 * </p>
	 */
	public static boolean collectionsEqual(Collection<?> one, Collection<?> other) {
		if (one == null && other == null) {
			return true;
		}
		// After the null checks, the sizes must match and one must contain every element of other.
		// Order is therefore ignored: [1, 2] against [2, 1] gives true.
		return one == null ? false 
				: other == null ? false 
						: one.size() == other.size() && one.containsAll(other);
	}
	
	/**
	 * <p>
	 * 如果 value 对应的显示字符串长度大于200，则从前后各截取100字符组成新的
	 * 字符串并返回，否则返回字符串。
	 * </p>
	 */
	public static String truncatedString(Object value) {
		String strVal = toDisplayString(value);
		// Only strings longer than 200 characters are cut. A 250-character value becomes its first
		// 100 characters, "..", and its last 100, which is 202 characters in total; a
		// 200-character value is returned whole.
		return strVal.length() > 200 
				? strVal.substring(0, 100) + ".." + strVal.substring(strVal.length() - 100, strVal.length()) 
				: strVal;
	}
}
