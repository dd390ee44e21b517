package com.google.firebase.sessions;

/**
 * Defers a call on the held ProcessDataManagerImpl. An r of 0 selects b, and any other value
 * selects a.
 */
public final class e_2 implements l4.a_2 {
    public final int r;
    public final ProcessDataManagerImpl s;

    public e_2(ProcessDataManagerImpl processDataManagerImpl, int i) {
        this.r = i;
        this.s = processDataManagerImpl;
    }

    @Override // l4.a_2
    public final Object invoke() {
        int i = this.r;
        ProcessDataManagerImpl processDataManagerImpl = this.s;
        switch (i) {
            case 0:
                return ProcessDataManagerImpl.b(processDataManagerImpl);
            default:
                return ProcessDataManagerImpl.a(processDataManagerImpl);
        }
    }
}
