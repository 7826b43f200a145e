/*
 * Supplies a new, empty mutable set of strings on every call.
 */
package com.vallano.moment.server

internal object BindListFactory : () -> HashSet<String> {
    override fun invoke(): HashSet<String> {
        return HashSet()
    }
}
