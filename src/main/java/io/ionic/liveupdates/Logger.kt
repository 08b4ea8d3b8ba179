package io.ionic.liveupdates

import android.util.Log

/**
 * Internal logger class. Wrapper around Android's logging implementation. Use to
 * print out standard and error logs.
 */
internal object Logger {

    /**
     * When false, every method below returns before calling Log, including error logs with stack
     * traces.
     */
    var isLoggingEnabled: Boolean = true
    /**
     * Default tag for every overload that takes no explicit tag.
     */
    const val LOG_TAG: String = "LiveUpdates"

    /**
     * Print out very-verbose logs. Typically, only used on a call-by-call basis.
     *
     * @param message Message to print.
     */
    fun verbose(
        message: String,
    ) = verbose(
        tag = LOG_TAG,
        message =  message
    )

    /**
     * Print out very-verbose logs. Typically, only used on a call-by-call basis.
     *
     * @param tag Tag name.
     * @param message Message to print.
     */
    fun verbose(
        tag: String,
        message: String
    ) {
        // Checked on every call, so toggling the flag takes effect immediately.
        if (!isLoggingEnabled) return

        Log.v(
            tag,
            message
        )
    }

    /**
     * Print out verbose logs.
     *
     * @param message Message to print.
     */
    fun debug(
        message: String,
    ) = debug(
        tag = LOG_TAG,
        message =  message
    )

    /**
     * Print out verbose logs.
     *
     * @param tag Tag name.
     * @param message Message to print.
     */
    fun debug(
        tag: String,
        message: String
    ) {
        if (!isLoggingEnabled) return

        Log.d(
            tag,
            message
        )
    }

    /**
     * Print out standard log.
     *
     * @param message Message to print.
     */
    fun info(
        message: String,
    ) = info(
        tag = LOG_TAG,
        message = message
    )

    /**
     * Print out standard log.
     *
     * @param tag Tag name.
     * @param message Message to print.
     */
    fun info(
        tag: String,
        message: String
    ) {
        if (!isLoggingEnabled) return

        Log.i(
            tag,
            message
        )
    }

    /**
     * Print out warning log.
     *
     * @param message Message to print.
     */
    fun warn(
        message: String,
    ) = warn(
        tag = LOG_TAG,
        message = message
    )

    /**
     * Print out warning log.
     *
     * @param tag Tag name.
     * @param message Message to print.
     */
    fun warn(
        tag: String,
        message: String
    ) {
        if (!isLoggingEnabled) return

        Log.w(
            tag,
            message
        )
    }

    /**
     * Print out error log.
     *
     * @param message Message to print.
     */
    fun error(
        message: String,
    ) = error(
        tag = LOG_TAG,
        message = message
    )

    /**
     * Print out error log.
     *
     * @param tag Tag name.
     * @param message Message to print.
     */
    fun error(
        tag: String,
        message: String
    ) {
        if (!isLoggingEnabled) return

        Log.e(
            tag,
            message
        )
    }

    /**
     * Print out error log, along with full stack trace.
     *
     * @param message Message to print.
     * @param e The thrown exception to print.
     */
    fun error(
        message: String,
        e: Throwable,
    ) = error(
        tag = LOG_TAG,
        message = message,
        e = e
    )

    /**
     * Print out error log, along with full stack trace.
     *
     * @param tag Tag name.
     * @param message Message to print.
     * @param e The thrown exception to print.
     */
    fun error(
        tag: String,
        message: String,
        e: Throwable,
    ) {
        // Even exceptions are dropped silently while logging is disabled.
        if (!isLoggingEnabled) return

        // Passing the throwable makes Android append its full stack trace to the message.
        Log.e(
            tag,
            message,
            e
        )
    }
}
