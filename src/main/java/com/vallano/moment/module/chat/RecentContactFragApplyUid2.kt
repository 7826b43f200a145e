/*
 * Zero-argument factory object that returns a new, empty ArrayList of strings each time it is
 * invoked.
 */
package com.vallano.moment.module.chat

object RecentContactFragApplyUid2 : kotlin.jvm.internal.Lambda<kotlin.collections.ArrayList<String>>(0),
    kotlin.jvm.functions.Function0<kotlin.collections.ArrayList<String>> {
    override fun invoke(): ArrayList<String> {
        return kotlin.collections.ArrayList()
    }
}
