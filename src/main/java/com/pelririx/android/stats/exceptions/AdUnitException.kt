package com.pelririx.android.stats.exceptions

/**
 * Exception intended for the ad string not being set.
 */
class AdUnitException(message: String) : Exception(message)
