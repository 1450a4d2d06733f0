package com.google.android.datamessaging;

/**
 * The errors of push messaging registration; each is sent as its name.
 */
public enum DataMessagingError {
    ACCOUNT_MISSING,
    AUTHENTICATION_FAILED,
    BAD_REQUEST,
    GENERIC_ERROR,
    INVALID_PARAMETERS,
    REQUEST_TIMED_OUT,
    RETRY_LATER,
    SERVER_ERROR,
    SERVICE_NOT_AVAILABLE
}
