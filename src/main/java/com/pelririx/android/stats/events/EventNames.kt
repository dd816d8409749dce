/*
 * Maps each tracked event kind to the printable name it is stored or sent under. The companion map
 * looks constants back up by that name.
 */
package com.pelririx.android.stats.events

import Ref.EventNameLookup

enum class EventNames(
    val printableName: String
) {
    AD_VIEWED("ad_viewed"),
    PURCHASE_UPDATE("purchases_updated_listener_event"),
    PURCHASE_CURRENT("purchase_current"),
    PURCHASE_HISTORY("purchase_history"),
    PRODUCTS("product_details_response_listener_response_event"),
    DAU("dau");

    companion object {
        /**
         * Printable name to constant, as EventNameLookup builds it.
         */
        @Suppress("UNCHECKED_CAST")
        val valueMap = EventNameLookup().valueMap as Map<String, EventNames>
    }
}
