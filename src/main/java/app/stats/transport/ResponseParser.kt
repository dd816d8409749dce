/*
 * Interprets server replies to config and stats requests and writes their values into the local
 * prefs from StatsManager. Both parsers look for a ret code and store it as last_ret_value_config
 * or last_ret_value_stats. They copy the other fields into prefs only when that code is 0, and
 * otherwise broadcast an event_failed_parsing event typed config or stats. The object also holds
 * two pending flags and a request timestamp as shared mutable state, of which only the flags are
 * touched here, by the clear methods.
 */
package app.stats.transport

import app.stats.StatsManager
import events.payload.FirebaseEventBroadcaster

import android.content.Context
import android.os.Bundle

import com.pelririx.android.stats.logging.StatsLogger

import org.json.JSONObject

/**
 * Helper that parses the stats and config responses
 */
internal object ResponseParser {
    var configPending: Boolean = false
    var statsPending: Boolean = false
    /**
     * Kept here for callers; neither parser reads or writes it.
     */
    var requestTimestamp: Long = 0L

    fun clearStatsPending() {
        statsPending = false
    }

    fun clearConfigPending() {
        configPending = false
    }

    fun parseConfigResponse(context: Context, response: JSONObject) {
        // Requires the path command.config.ret; if any step is missing, nothing is stored and the
        // failure event carries a message instead of a code.
        if (!response.has("command") || !response.getJSONObject("command").has("config") || !response.getJSONObject("command").getJSONObject("config").has("ret")) {
            StatsLogger.e(message = "parseConfigResponse: not a valid config response")
            //send the bundle with message and type event_failed_parsing
            val bundle = Bundle()
            bundle.putString("message", "not a valid config response")
            bundle.putString("type", "config")
            FirebaseEventBroadcaster.sendFirebaseEvent(context, "event_failed_parsing", bundle)
            return
        } else {
            val result = response.getJSONObject("command").getJSONObject("config")
            val resultStatus = result.getInt("ret")
            // ret 0 means success; only then are config-params copied into local prefs. The code is
            // stored either way, so last_ret_value_config holds the latest one.
            if (resultStatus == 0) {
                StatsManager.getOrCreateLocalPrefs(context).put("last_ret_value_config", resultStatus)
                if (result.has("config-params")) {
                    // Example: config-params {"cgid":"g1","ret":3,"interval":60} stores g1 through
                    // setCgid, overwrites last_ret_value_config with 3, and stores interval under
                    // its own key.
                    val configParams = result.getJSONObject("config-params").toMap()
                    //now iterate through the configParams keySet and put into Storage or variable
                    for ((key, value) in configParams) {
                        StatsLogger.d(
                            message = "parseConfigResponse: config param: $key=$value"
                        )
                        // cgid goes through its dedicated setter as a string rather than through
                        // the generic put.
                        if (key == "cgid") {
                            StatsManager.getOrCreateLocalPrefs(context)
                                .setCgid(value.toString())
                            continue
                        }
                        if (key == "ret") {
                            StatsManager.getOrCreateLocalPrefs(context)
                                .put("last_ret_value_config", value)
                            continue
                        }
                        StatsManager.getOrCreateLocalPrefs(context).put(key, value)
                    }
                } else {
                    StatsLogger.d(message = "parseConfigResponse: no config params")
                }
            } else {
                StatsLogger.e(
                    message = "parseConfigResponse: " +
                            "config response failed with code ${result.getInt("ret")}"
                )
                StatsManager.getOrCreateLocalPrefs(context)
                    .put("last_ret_value_config", resultStatus)
                //send the bundle with code and type event_failed_parsing
                val bundle = Bundle()
                // Unlike the missing-field case, this event carries the numeric ret under code.
                bundle.putInt("code", result.getInt("ret"))
                bundle.putString("type", "config")
                FirebaseEventBroadcaster.sendFirebaseEvent(context, "event_failed_parsing", bundle)
            }


            return

        }
    }

    /**
     * Returns true only when the top-level ret is 0; a missing or non-zero ret gives false after a
     * failure event is sent.
     */
    fun parseStatsResponse(context: Context, response: JSONObject): Boolean {
        if (!response.has("ret")) {
            StatsLogger.e(
                message = "parseStatsResponse: " +
                        "stat response parsing failed with no response code"
            )
            //send the bundle with message and type event_failed_parsing
            val bundle = Bundle()
            bundle.putString("message", "stat response parsing failed with no response code")
            bundle.putString("type", "stats")
            FirebaseEventBroadcaster.sendFirebaseEvent(context, "event_failed_parsing", bundle)
            return false
        } else {
            if (response.getInt("ret") == 0) {
                //success
                for ((key, value) in response.toMap()) {
                    StatsLogger.d(
                        message = "parseStatsResponse: stat param: $key=$value"
                    )
                    if (key == "ret") {
                        StatsManager.getOrCreateLocalPrefs(context)
                            .put("last_ret_value_stats", value)
                        continue
                    }
                    StatsManager.getOrCreateLocalPrefs(context).put(key, value)
                }
            } else {
                StatsLogger.e(
                    message = "parseStatsResponse: " +
                            "stat response failed with code ${response.getInt("ret")}"
                )
                // The non-zero code is still recorded, so last_ret_value_stats reflects the latest
                // reply whether or not it succeeded.
                StatsManager.getOrCreateLocalPrefs(context)
                    .put("last_ret_value_stats", response.getInt("ret"))
                //send the bundle with code and type event_failed_parsing
                val bundle = Bundle()
                bundle.putInt("code", response.getInt("ret"))
                bundle.putString("type", "stats")
                FirebaseEventBroadcaster.sendFirebaseEvent(context, "event_failed_parsing", bundle)
                return false
            }
            return true
        }
    }
}
