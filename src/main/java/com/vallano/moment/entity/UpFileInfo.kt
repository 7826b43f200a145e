/*
 * Holds a key paired with a file path as an immutable value with structural equality.
 */
package com.vallano.moment.entity

data class UpFileInfo(val key: String, val path: String)
