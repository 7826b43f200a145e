/*
 * Selects the UserTable row whose uid equals the stored uid when filtering.
 */
package com.vallano.moment.db

class UpdateAllUserPredicate(private val uid: String) :
    Function1<UserTable, Boolean> {
    override operator fun invoke(bean: UserTable): Boolean =
        bean.uid == uid
}
