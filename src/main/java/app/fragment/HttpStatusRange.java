/*
 * Inclusive bounds of the HTTP status classes: success 2xx, redirect 3xx, client error 4xx and
 * server error 5xx, each running from min to max.
 */
package app.fragment;

/**
 * Http Status Codes
 */
public class HttpStatusRange {

    public static final int SUCCESS_MIN = 200;
    public static final int SUCCESS_MAX = 299;

    public static final int REDIRECT_MIN = 300;
    public static final int REDIRECT_MAX = 399;

    public static final int CLIENT_ERROR_MIN = 400;
    public static final int CLIENT_ERROR_MAX = 499;

    public static final int SERVER_ERROR_MIN = 500;
    public static final int SERVER_ERROR_MAX = 599;
}
