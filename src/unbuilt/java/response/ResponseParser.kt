/*
 * Parses config and stats server responses and copies their values into LocalPrefs. Each
 * response's ret code is recorded under a last_ret_value key. Config values come from
 * command.config.config-params, while stats values are the top-level keys. A ret of 0 means
 * success; any other code is logged as an error and only stored. The object also keeps shared
 * state in lastTime and two sent flags, which the reset methods clear.
 */
package response

import android.content.Context
import com.pelririx.android.stats.logging.StatsLogger
import org.json.JSONObject
import prefs.LocalPrefs

/**
 * This class parses config and stats response values and saves them in the local prefs
 */
object ResponseParser {
    private var lastTime: Long = 0
    private var statsSent = false
    private var configSent = false
    fun getLastTime(): Long {
        return lastTime
    }

    fun resetStatsSent() {
        statsSent = false
    }

    fun resetConfigSent() {
        configSent = false
    }

    fun parseConfigResponse(context: Context, json: JSONObject) {
        // All three levels must exist, or the else branch only logs and nothing is stored; with
        // ret 0 and no config-params, just the ret is stored.
        if (json.has("command") && json.getJSONObject("command").has(
                "config"
            ) && json.getJSONObject("command").getJSONObject("config").has("ret")
        ) {
            val config = json.getJSONObject("command").getJSONObject("config")
            val configRet = config.getInt("ret")
            if (configRet == 0) {
                LocalPrefs.getOrCreateLocalPrefs(context).put("last_ret_value_config", configRet)
                if (config.has("config-params")) {
                    val configParams = config.getJSONObject("config-params")
                    val configParamsMap = configParams.toMap()
                    // cgid goes through setCgid, a ret inside the params overwrites
                    // last_ret_value_config, and every other key is stored under its own name; for
                    // example {"cgid":"a1","x":5} calls setCgid("a1") and put("x", 5).
                    for ((key, value) in configParamsMap) {
                        if (StatsLogger.isDebugEnabled) StatsLogger.d(
                            ResponseParser::class.java, "parseConfigResponse: config param: $key=$value"
                        )
                        if (key == "cgid") {
                            LocalPrefs.getOrCreateLocalPrefs(context).setCgid(value.toString())
                        } else if (key == "ret") {
                            // Define config ret system key
                            LocalPrefs.getOrCreateLocalPrefs(context).put(
                                "last_ret_value_config", value
                            )
                        } else {
                            LocalPrefs.getOrCreateLocalPrefs(context).put(key, value)
                        }
                    }
                } else if (StatsLogger.isDebugEnabled) {
                    StatsLogger.d(ResponseParser::class.java, "parseConfigResponse: no config params")
                }
            } else {
                StatsLogger.e(
                    ResponseParser::class.java,
                    "parseConfigResponse: config response failed with code " + config.getInt("ret")
                )
                // The failure code is still stored, replacing any earlier success value under
                // last_ret_value_config.
                LocalPrefs.getOrCreateLocalPrefs(context).put("last_ret_value_config", configRet)
            }
        } else {
            StatsLogger.e(ResponseParser::class.java, "parseConfigResponse: not a valid config response")
        }
    }

    /**
     * Returns true only when ret is 0; a missing or non-zero ret returns false after logging.
     */
    fun parseStatsResponse(context: Context, json: JSONObject): Boolean {
        if (json.has("ret")) {
            // getInt throws JSONException if ret cannot be read as a number.
            if (json.getInt("ret") == 0) {
                val statsMap = json.toMap()
                // ret is itself a top-level key, so it is stored as last_ret_value_stats and not
                // under "ret"; {"ret":0,"n":3} stores last_ret_value_stats=0 and n=3.
                for ((key, value) in statsMap) {
                    if (StatsLogger.isDebugEnabled) StatsLogger.d(
                        ResponseParser::class.java, "parseStatsResponse: stat param: $key=$value"
                    )
                    if (key == "ret") {
                        // Define stats ret system key
                        LocalPrefs.getOrCreateLocalPrefs(context).put(
                            "last_ret_value_stats", value
                        )
                    } else {
                        LocalPrefs.getOrCreateLocalPrefs(context).put(key, value)
                    }
                }
                return true
            } else {
                StatsLogger.e(
                    ResponseParser::class.java,
                    "parseStatsResponse: stat response failed with code " + json.getInt("ret")
                )
                LocalPrefs.getOrCreateLocalPrefs(context).put(
                    "last_ret_value_stats", json.getInt("ret")
                )
            }
        } else {
            StatsLogger.e(ResponseParser::class.java, "parseStatsResponse: stat response parsing failed with no response code")
        }
        return false
    }
}
