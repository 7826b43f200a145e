/*
 * Matches a BaseUserBean with the given uid; it can be passed wherever a Boolean-returning lambda
 * is expected.
 */
package com.vallano.moment.db

import com.vallano.moment.entity.user.BaseUserBean

class FriendStatusPredicate(private val uid: String) :
    Function1<BaseUserBean, Boolean> {
    override operator fun invoke(it: BaseUserBean): Boolean =
        it.uid == uid
}
