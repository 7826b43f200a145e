/*
 * Takes a numeric code and a message and discards both, with no side effects.
 */
package com.vallano.moment.server

internal object IgnoreCallback : (Int, String) -> Unit {
    override fun invoke(code: Int, msg: String) {
        ignore(code, msg)
    }

    private fun ignore(code: Int, msg: String) {

    }
}
