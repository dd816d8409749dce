/*
 * Holds one recorded event; the secondary constructor sets id to 0 for callers that have no
 * sequence number.
 */
package Ref

import com.pelririx.android.stats.events.EventNames

data class Event(
    val id: Int,
    val name: EventNames,
    val eventId: String,
    val time: Long,
    val cgid: String,
    var optionalParams: String?,
) {
    constructor(
        name: EventNames, eventId: String, time: Long, cgid: String, optionalParams: String?
    ) : this(0, name, eventId, time, cgid, optionalParams)
}
