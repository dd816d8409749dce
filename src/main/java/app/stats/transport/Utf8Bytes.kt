/*
 * Decodes bytes as UTF-8; null or empty input yields an empty string.
 */
package app.stats.transport

import java.nio.charset.StandardCharsets

fun ByteArray?.toUtf8String(): String =
    if (this == null || this.isEmpty()) "" else String(this, StandardCharsets.UTF_8)
