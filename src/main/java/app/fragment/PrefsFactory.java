/*
 * Hands out SharedPreferences instances per file name, creating each one once and caching it under
 * a class-wide lock. getPreferences validates the caller's mode and adds MODE_SECURE when secure
 * is requested. It then routes to getRawPrefs for a plain or WrappedPrefs instance, or to
 * getEncryptedPrefs for an EncryptedPrefs instance. A replaceable TextCodec is held statically for
 * other code to fetch through getCodec.
 */
package app.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

/**
 * 客户端偏好设置工厂{@link SharedPreferences}组件工厂，提供获取指定偏好设置实例的接口。
 */
public class PrefsFactory {

	/**
	 * mode 中表示安全隔离的标志位，调用方传入的 mode 不能包含该位。
	 */
	public static final int MODE_SECURE = 0x1000;
	
	/**
	 * 加密偏好设置缓存，每个偏好文件对应一个 EncryptedPrefs 对象。
	 */
	private static final Map<String, SharedPreferences> plainPrefsCache = new HashMap<String, SharedPreferences>();
	/**
	 * 偏好设置缓存，key 对应偏好设置文件名称，value 为单一的偏好设置对象。
	 */
	private static final Map<String, SharedPreferences> securePrefsCache = new HashMap<String, SharedPreferences>();

	/**
	 * 文本编解码实现，默认使用 Base64 处理字节数组，文本原样返回。
	 */
	private static TextCodec codec = new TextCodec() {
		
		@Override
		public String encodeBytes(byte[] bytes) {
			// Base64.DEFAULT inserts line breaks into long output, and decodeToBytes with the same
			// flag accepts them.
			return Base64.encodeToString(bytes, Base64.DEFAULT);
		}

		@Override
		public byte[] decodeToBytes(String text) {
			return Base64.decode(text, Base64.DEFAULT);
		}

		@Override
		public String encode(String text) {
			// Text passes through unchanged, so encode and decode are identity operations until
			// setCodec installs another codec.
			return text;
		}

		@Override
		public String decode(String text) {
			return text;
		}
	};

	/**
	 * 获取偏好实例。
	 * 
	 * @param context
	 *            上下文句柄
	 * @param name
	 *            偏好设置文件名称
	 * @param mode
	 *            偏好文件存取模式，不能包含 {@link PrefsFactory#MODE_SECURE}
	 * @param encrypted
	 *            是否进行加密操作
	 * @param secure
	 *            是否进行安全隔离，是则在 mode 上加上 {@link PrefsFactory#MODE_SECURE}
	 * @return 对应偏好设置文件的偏好设置对象
	 */
	public static SharedPreferences getPreferences(Context context, String name, int mode, boolean encrypted,
			boolean secure) {
		// Only the secure flag may set this bit. For example, mode 0x1000 throws, while mode 0
		// with secure true becomes 0x1000.
		if ((mode & MODE_SECURE) != 0) {
			throw new IllegalArgumentException("mode is not valid: " + mode);
		}
		if (secure) {
			mode = (mode | MODE_SECURE);
		}
		if (!encrypted) {
			return getRawPrefs(context, name, mode);
		}
		return getEncryptedPrefs(context, name, mode);
	}

	/**
	 * 获取根据偏好设置文件名称对应的加密偏好设置{@link EncryptedPrefs}对象，并缓存起来。
	 * 
	 * @param context
	 *            上下文句柄
	 * @param name
	 *            偏好设置文件名称
	 * @param mode
	 *            偏好文件存取模式
	 * @return EncryptedPrefs对象
	 */
	private static SharedPreferences getEncryptedPrefs(Context context, String name, int mode) {
		synchronized (PrefsFactory.class) {
			// EncryptedPrefs instances live in plainPrefsCache, separate from the map getRawPrefs
			// uses, so one name can have both an encrypted and a raw instance.
			SharedPreferences encryptedPrefs = plainPrefsCache.get(name);
			if (encryptedPrefs == null) {
				encryptedPrefs = new EncryptedPrefs(context, name, mode);
				plainPrefsCache.put(name, encryptedPrefs);
			}
			return (SharedPreferences) encryptedPrefs;
		}
	}

	/**
	 * 获取根据偏好设置文件名称对应的偏好设置对象，并缓存起来。
	 * 
	 * @param context
	 *            上下文句柄
	 * @param name
	 *            偏好设置文件名称
	 * @param mode
	 *            偏好设置存取模式
	 * @return mode 含 {@link #MODE_SECURE} 时返回包装后的偏好设置对象，否则返回普通的偏好设置对象。
	 */
	static SharedPreferences getRawPrefs(Context context, String name, int mode) {
		synchronized (PrefsFactory.class) {
			// The cache key is the name alone, so the mode of the first call for a name decides
			// whether the cached object is wrapped; later calls get that object whatever mode they
			// pass.
			SharedPreferences pref = securePrefsCache.get(name);
			if (pref == null) {
				if ((mode & MODE_SECURE) == 0) {
					pref = context.getSharedPreferences(name, mode);
				} else {
					// The mode, including the 0x1000 bit, is still passed to getSharedPreferences,
					// and the returned instance is wrapped.
					pref = new WrappedPrefs(context.getSharedPreferences(name, mode));
				}
				securePrefsCache.put(name, pref);
			}
			return pref;
		}
	}

	public static TextCodec getCodec() {
		return codec;
	}

	public static void setCodec(TextCodec codec) {
		// Replaces the codec for all later getCodec callers; this write is not guarded by the
		// class lock used by the caches.
		PrefsFactory.codec = codec;
	}
}
