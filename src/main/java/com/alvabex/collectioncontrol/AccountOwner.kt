/*
 * Lets an object expose the account handle it belongs to.
 */
package com.alvabex.collectioncontrol

interface AccountOwner { val accountHandle: AccountHandle }
