/*
 * Returns true for a UserTable whose uid equals the stored uid.
 */
package com.vallano.moment.db

class QueryUserByUidPredicateB(private val uid: String) :
    Function1<UserTable, Boolean> {
    override operator fun invoke(it: UserTable): Boolean =
        it.uid == uid
}
