package Ref

/**
 * Base class that holds a map of values
 */
abstract class EventValueMap(valueMap: LinkedHashMap<*, *>) {
    /**
     * Exposed read-only; the constructor still takes a mutable LinkedHashMap.
     */
    val valueMap: Map<*, *> = valueMap
}
