/*
 * Builds a lookup from each EventNames constant's printable name to that constant, and passes it
 * to the EventValueMap superclass when an instance is constructed.
 */
package Ref;

import com.pelririx.android.stats.events.EventNames;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

public final class EventNameLookup extends EventValueMap {
    public EventNameLookup(){
        super(createValueMap());
    }

    // Maps each event's printable name to its enum constant.
    private static LinkedHashMap<String, EventNames> createValueMap(){
        EventNames[] allNames = EventNames.values();
        // The capacity comes from Kotlin's map sizing for the number of constants, and is never
        // set below 16.
        int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(allNames.length), 16);
        LinkedHashMap<String, EventNames> linkedMap = new LinkedHashMap<>(capacity);
        int length = allNames.length;
        for (int n = 0; n < length; n++) {
            EventNames eventName = allNames[n];
            // Constants are stored in declaration order. If two constants share a printable name,
            // the later one replaces the earlier.
            linkedMap.put(eventName.getPrintableName(), eventName);
        }
        return linkedMap;
    }
}
