// Stand-in for ML Kit's on-device speech service internals (zz*): the service is not installed, so every call fails.
package com.google.android.gms.internal.mlkit_genai_speech

import android.content.ComponentName
import android.content.Context
import android.util.Log
import common.TokenProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The service's address. */
class zzazq private constructor(val component: ComponentName) {
    companion object {
        fun zzc(component: ComponentName) = zzazq(component)
    }
}

/** The channel builder. */
class zzazw private constructor(val address: zzazq) {
    fun zzf(securityPolicy: Any?) = this
    fun zzg(parcelablePolicy: zzazv) = this
    fun zze(flags: zzazy) = this
    fun zzc(tokenProvider: TokenProvider) = this
    fun zza(): Any = zzaxd(address)

    companion object {
        fun zzd(address: zzazq, context: Context) = zzazw(address)
    }
}

/** The security policy factory. */
object zzkm {
    fun zza(context: Context, packages: Set<String>, tokenProvider: TokenProvider): Any = packages
}

/** The immutable set. */
object zzho {
    fun zzk(element: String): Set<String> = setOf(element)
}

/** The inbound parcelable policy and its builder. */
class zzazv {
    fun zzb() = zzazv()
    fun zzc(accept: Boolean) = this
    fun zza(accept: Boolean) = this
    fun zzd() = this

    companion object {
        val zza = zzazv()
    }
}

/** The bind-service flags. */
class zzazy {
    companion object {
        val zza = zzazy()
    }
}

/** The channel to the service: with the service not installed, every call on it fails. */
class zzaxd(private val address: zzazq) {
    fun zzd() = this

    fun unavailable() = IllegalStateException("UNAVAILABLE: ${address.component.packageName} is not installed")
}

/** The call options. */
class zzatz {
    companion object {
        val zza = zzatz()
    }
}

/** The service stub. */
class zzbl(private val channel: zzaxd, private val callOptions: zzatz) {
    suspend fun zza(request: zzcc, headers: zzaxq): Any = throw channel.unavailable()
    fun zzc() = channel
    fun zzb() = callOptions
}

/** The client calls: the streams fail when collected. */
object zzbnz {
    fun zza(channel: zzaxd, method: zzbj, requests: Flow<*>, options: zzatz, headers: zzaxq): Flow<Any> =
        flow { throw channel.unavailable() }

    fun zzb(channel: zzaxd, method: zzbj, request: Any, options: zzatz, headers: zzaxq): Flow<Any> =
        flow { throw channel.unavailable() }
}

/** The service's methods: recognize and download. */
class zzbj private constructor(val name: String) {
    companion object {
        fun zzc() = zzbj("recognize")
        fun zzb() = zzbj("download")
    }
}

/** The call metadata: no service here reads it. */
class zzaxq {
    fun zzf(key: Any?, value: Any?) {}
}

/** The metadata keys: attribution source and audio file descriptor. */
class zzbn private constructor(private val key: String) {
    fun zza() = key

    companion object {
        val zza = zzbn("audio-pfd")
        fun zza() = zzbn("attribution-source")
    }
}

/** The immutable list. */
class zzhk private constructor(private val items: List<Any?>) : AbstractList<Any?>() {
    override val size get() = items.size
    override fun get(index: Int) = items[index]

    companion object {
        fun zzk(vararg items: Any?) = zzhk(items.toList())
    }
}

/** The immutable list builder. */
class zzhh {
    private val items = ArrayList<Any?>()
    fun zze(item: Any?) = apply { items.add(item) }
    fun zzg() = zzhk.zzk(*items.toTypedArray())
}

enum class zzacm { MODE_BASIC, MODE_ADVANCED, MODE_UNKNOWN }

enum class zzaci { SOURCE_PFD, SOURCE_MIC }

enum class zzakm { AMBIENT_CONTINUOUS }

enum class zzap { MLKIT_SDK }

enum class zzxq { SPEECH_RECOGNITION_CREATE, SPEECH_RECOGNITION_CLOSE }

/** The recognition config log record and its builder. */
class zzaco

class zzacl {
    fun zzc(languages: List<*>) = this
    fun zzd(modes: List<*>) = this
    fun zze() = zzaco()
}

/** The log records of create, close and a session. */
class zzace {
    fun zza(config: zzaco) = this
    fun zzb(): Any = this
}

class zzacb {
    fun zza(config: zzaco) = this
    fun zzb(): Any = this
}

class zzach {
    fun zze(config: zzaco) = this
    fun zzf(source: zzaci) = this
}

class zzabg

class zzxr {
    fun zzd(detail: Any?) = this
    fun zzc(detail: Any?) = this
}

class zzaec private constructor(val info: zzxr) {
    companion object {
        fun zzg(info: zzxr, count: Int) = zzaec(info)
        fun zzf(info: zzxr) = zzaec(info)
    }
}

/** The event logger: writes the event name to the log. */
class zzaeb {
    fun zzc(event: zzaec, name: zzxq) {
        Log.i("SpeechRecognizer", "event $name")
    }
}

/** The requests and their builders (zzn builds). */
class zzcc {
    fun zzc(clientInfo: zzar) = this
    fun zzb(mode: zzakm) = this
    fun zza(advanced: zzv) = this
    fun zzn(): Any = this

    companion object {
        fun zza() = zzcc()
    }
}

class zzv {
    fun zza(value: Int) = this
    fun zzn(): Any = this

    companion object {
        fun zza() = zzv()
    }
}

class zzar {
    fun zzb(packageName: String) = this
    fun zza(clientType: zzap) = this
    fun zzn(): Any = this

    companion object {
        fun zza() = zzar()
    }
}

class zzck {
    fun zzb(clientInfo: zzar) = this
    fun zzc(value: Boolean) = this
    fun zza(advanced: zzp) = this
    fun zzd(basic: zzbt) = this
    fun zzn(): Any = this

    companion object {
        fun zza() = zzck()
    }
}

class zzp {
    fun zza(value: Int) = this
    fun zzn(): Any = this

    companion object {
        fun zza() = zzp()
    }
}

class zzbt {
    fun zzb(languageTag: String) = this
    fun zza(mode: zzakm) = this
    fun zzc(value: Boolean) = this
    fun zzn(): Any = this

    companion object {
        fun zza() = zzbt()
    }
}

/** The model status response: downloaded, downloadable and downloading models. */
class zzch {
    fun zze() = emptyList<zzcf>()
    fun zzd() = emptyList<zzcf>()
    fun zzf() = emptyList<zzcf>()
}

/** A model entry: its advanced key and its basic language tag. */
class zzcf(private val advanced: Any, private val languageTag: String) {
    fun zza() = Advanced(advanced)
    fun zzc() = Basic(languageTag)

    class Advanced(private val key: Any) {
        fun zza() = key
    }

    class Basic(private val languageTag: String) {
        fun zzd() = languageTag
    }
}
