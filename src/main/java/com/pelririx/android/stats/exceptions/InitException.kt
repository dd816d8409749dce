package com.pelririx.android.stats.exceptions

/**
 * Exception intended for the SDK not being initialised before attempting to broadcast anything.
 */
class InitException(message: String) : Exception(message)
