package response

import java.nio.charset.StandardCharsets.UTF_8

object Utf8Decoder {
    /**
     * Decode [bytes] as an UTF-8 String
     *
     * @return `""` if [bytes] is null or empty.
     */
    fun decodeUtf8(bytes: ByteArray?): String {
        // Null and empty input both map to "" so callers need no null check.
        return if (bytes != null && bytes.isNotEmpty()) String(bytes, UTF_8) else ""
    }
}
