/*
 * Matches a UserTable whose uid equals the given uid, for use as a filter lambda.
 */
package com.vallano.moment.db

class FriendInfoPredicate(private val uid: String) :
    Function1<UserTable, Boolean> {
    override operator fun invoke(it: UserTable): Boolean =
        it.uid == uid
}
