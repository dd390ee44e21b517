/*
 * Signals that the active account no longer matches the caller's handle.
 */
package com.alvabex.collectioncontrol

class AccountChangedException : IllegalStateException("Account changed")
