/*
 * Context wrapper that carries an AccountHandle and returns itself from getApplicationContext, so
 * the handle is kept.
 */
package com.alvabex.collectioncontrol

import android.content.Context
import android.content.ContextWrapper

internal class OwnedContext(base: Context, override val accountHandle: AccountHandle) :
    ContextWrapper(base), AccountOwner {
    override fun getApplicationContext(): Context = this
}
