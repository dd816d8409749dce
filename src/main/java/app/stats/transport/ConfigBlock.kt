/*
 * Middle step of the config payload: puts a "config" object filled by ConfigFields into the given
 * builder.
 */
package app.stats.transport

import android.content.Context

class ConfigBlock(private val context: Context,private val referral: String?, private val advId: String?): (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.putObject("config", ConfigFields(context,referral,advId))
    }
}
