/*
 * Pairs a nullable account id with an epoch; equality compares both.
 */
package com.alvabex.collectioncontrol

data class AccountHandle(val id: String?, val epoch: Long)
