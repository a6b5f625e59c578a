package common;

/** Text of the error overlay's detail, e.g. "http 503". */
public final class ErrorText {
    public static String concat(int code, String prefix) {
        return prefix + code;
    }
}
