package com.alvabex;

import kotlin.jvm.functions.Function1;

/**
 * Night-done predicate on a string key against the held accounts. Kind 0 checks the source
 * account, other values use the general check, and the result is boxed.
 */
public final class AccountMergeCheck implements Function1 {
    public final int kind;
    public final AccountVoiceMerge.Accounts accounts;

    public AccountMergeCheck(AccountVoiceMerge.Accounts accounts, int i) {
        this.kind = i;
        this.accounts = accounts;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int i = this.kind;
        AccountVoiceMerge.Accounts accounts = this.accounts;
        String str = (String) obj;
        boolean nightDone;
        switch (i) {
            case 0:
                nightDone = AccountVoiceMerge.checkSourceNightDone(accounts, str);
                break;
            default:
                nightDone = AccountVoiceMerge.isNightDone(accounts, str);
                break;
        }
        return Boolean.valueOf(nightDone);
    }
}
