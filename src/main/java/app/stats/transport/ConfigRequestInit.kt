/*
 * Outermost step of the config payload: writes "command", whose object ConfigBlock fills with
 * "config", whose fields ConfigFields supplies.
 */
package app.stats.transport

import android.content.Context

/**
 * Builds a `{"command": {"config": { ... }}}` JSON payload with device, carrier,
 * app, package, referral, and advertising-ID information.
 */
class ConfigRequestInit(
    private val context: Context,
    private val referral: String?,
    private val advId: String?,
) : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.putObject("command", ConfigBlock(context, referral, advId))
    }
}
