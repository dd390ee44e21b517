package com.alvabex

import com.google.android.gms.internal.mlkit_genai_speech.zzaxq
import com.google.android.gms.internal.mlkit_genai_speech.zzbj
import com.google.android.gms.internal.mlkit_genai_speech.zzbnz
import com.google.android.gms.internal.mlkit_genai_speech.zzbt
import com.google.android.gms.internal.mlkit_genai_speech.zzck
import com.google.android.gms.internal.mlkit_genai_speech.zzhk
import com.google.android.gms.internal.mlkit_genai_speech.zzp

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Suspends until the first m3.a_2 or m3.b_2 status and returns it; other statuses are skipped.
 */
internal suspend fun prepareMlkitModelTerminal(client: o3.a_2): m3.e_2 {
    // When client.v is false no request is built; the flow is made from an m3.b_2 status with a
    // null Throwable, which the wait below accepts.
    val flow: Flow<m3.e_2> = if (!client.v) {
        P.u_2(m3.b_2(m3.f_2(null as Throwable?, 8)), 3)
    } else {
        val request = zzck.zza().apply {
            zzb(client.k())
            zzc(true)
            val settings = client.r
            // If settings.t contains 1 the request carries a zzp block, otherwise a zzbt block
            // with the locale's BCP 47 tag.
            if ((settings.t as zzhk).contains(1)) {
                zza(
                    zzp.zza()
                        .apply { zza(0) }
                        .zzn() as zzp
                )
            } else {
                zzd(
                    zzbt.zza()
                        .apply {
                            zzb((settings.s as Locale).toLanguageTag())
                            zza(o3.a_2.A)
                            zzc(false)
                        }
                        .zzn() as zzbt
                )
            }
        }.zzn() as zzck

        // Starts false and is handed to o3.l_2 as shared state.
        val downloadStarted = AtomicBoolean(false)
        val stub = client.x

        y4.r_2(
            P.u_2(
                o3.l_2(
                    zzbnz.zzb(
                        stub.zzc(),
                        zzbj.zzb(),
                        request,
                        stub.zzb(),
                        zzaxq()
                    ),
                    null,
                    downloadStarted
                )
            ),
            o3.m_2(3, null, 0)
        )
    }

    // 완료 또는 실패 상태가 처음 나올 때까지 기다린다.
    return flow.first { status ->
        status is m3.a_2 || status is m3.b_2
    }
}
