/*
 * Holds one recorded event; the secondary constructor fixes id at 0, and the private time is read
 * only through internal getTime().
 */
package events.payload

import com.pelririx.android.stats.events.EventNames

data class Event(
    val id: Int,
    val name: EventNames,
    val eventId: String,
    private val time: Long,
    val cgid: String,
    var optionalParams: String?
) {
    constructor(
        name: EventNames,
        eventId: String,
        time: Long,
        cgid: String,
        optionalParams: String?
    ) : this(0, name, eventId, time, cgid, optionalParams)

    @JvmName("getTime")
    internal fun getTime() = time
}
