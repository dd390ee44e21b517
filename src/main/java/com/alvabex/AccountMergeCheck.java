/*
 * Adapts a day string into a Boolean "night done" check on one set of accounts, so the check can
 * be passed where a one-argument Kotlin function is expected. Kind 0 calls checkSourceNightDone
 * and any other kind calls isNightDone.
 */
package com.alvabex;

import kotlin.jvm.functions.Function1;

public final class AccountMergeCheck implements Function1 {
    public final int kind;
    public final AccountVoiceMerge.Accounts accounts;

    public AccountMergeCheck(AccountVoiceMerge.Accounts accounts, int kind) {
        this.kind = kind;
        this.accounts = accounts;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object day) {
        boolean nightDone;
        switch (this.kind) {
            case 0:
                // The argument is cast to String, so a non-string day throws ClassCastException
                // before either check runs. The primitive result is boxed at the end because
                // Function1 returns Object.
                nightDone = AccountVoiceMerge.checkSourceNightDone(this.accounts, (String) day);
                break;
            default:
                nightDone = AccountVoiceMerge.isNightDone(this.accounts, (String) day);
                break;
        }
        return Boolean.valueOf(nightDone);
    }
}
