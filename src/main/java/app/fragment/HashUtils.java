package app.fragment;

import java.io.File;
import java.io.IOException;

import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

/**
 * Hex MD5 digests of text and of the start of a file.
 */
public class HashUtils {

    public static String digest(String text) {
        return ByteString.encodeUtf8(text).md5().hex();
    }

    /**
     * Digest of the file's first maxBytes bytes (all of it when shorter).
     */
    public static String fileDigest(File file, int maxBytes) throws IOException {
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            source.request(maxBytes);
            long size = Math.min(maxBytes, source.buffer().size());
            return source.readByteString(size).md5().hex();
        }
    }
}
