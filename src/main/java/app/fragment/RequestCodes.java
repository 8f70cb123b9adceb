package app.fragment;

/**
 * Request codes of the activities the screens start for a result.
 */
public class RequestCodes {
    /** The QR scanner (CaptureActivity). */
    public static final int SCAN_CODE = 0x5C;
}
