/*
 * Signals that an account transition could not finish in time.
 */
package com.alvabex.collectioncontrol

class AccountBusyException : IllegalStateException("Account transition in progress")
