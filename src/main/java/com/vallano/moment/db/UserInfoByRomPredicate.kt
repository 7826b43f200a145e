/*
 * True when the stored uid equals the row's uid, using null-safe string equality.
 */
package com.vallano.moment.db

class UserInfoByRomPredicate(private val uid: String) :
    Function1<UserTable, Boolean> {
    override operator fun invoke(it: UserTable): Boolean =
        uid == it.uid
}
