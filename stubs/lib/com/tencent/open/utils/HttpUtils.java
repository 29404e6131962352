package com.tencent.open.utils;

/**
 * Stand-in for the QQ sign-in SDK's HttpUtils: only the exception types a request listener
 * receives.
 */
public class HttpUtils {

    public static class NetworkUnavailableException extends Exception {
    }

    public static class HttpStatusException extends Exception {
    }
}
