package app.fragment;

/**
 * Turns stored preference values into text and back (see {@link PrefsFactory#setCodec}).
 */
public interface TextCodec {

    String encodeBytes(byte[] bytes);

    byte[] decodeToBytes(String text);

    String encode(String text);

    String decode(String text);
}
