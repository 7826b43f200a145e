/*
 * Creates a new SocketThread on every call, with no caching.
 */
package com.vallano.moment.server

internal object SocketThreadFactory : () -> SocketThread {
    override fun invoke(): SocketThread {
        return SocketThread()
    }
}
