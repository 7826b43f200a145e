/*
 * Filter lambda that is true for the UserTable row with the given uid.
 */
package com.vallano.moment.db

class NameFromUidPredicate(private val uid: String) :
    Function1<UserTable, Boolean> {
    override operator fun invoke(bean: UserTable): Boolean =
        bean.uid == uid
}
