/*
 * Exposes the given LinkedHashMap through a Map type, keeping insertion order.
 */
package events.payload

internal abstract class ValueMapHolder(valueMap: LinkedHashMap<String, Any>) {
    val valueMap: Map<String, Any> = valueMap
}
