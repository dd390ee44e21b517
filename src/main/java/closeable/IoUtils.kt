/*
 * Static helpers callable from Java: string appending, stream copying and reading, resource
 * closing, duration conversion, reflective ViewModel creation, drawable lookup and mapping a
 * KClass to a Java class. readBytes works by delegating to copyTo, and both use the same 8192-byte
 * size. The methods keep no state between calls, so they can be called in any order.
 */
package closeable

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.lifecycle.ViewModel
import collect.ServiceCallbackRunnable
import datasource.DataSource
import datasource.Request
import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit
import manifest.Builder
import manifest.Entry
import manifest.Spec
import resources.DrawableManager
import uriutil.UriResolver
import util.LineSplitter
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Constructor
import java.lang.reflect.Modifier
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

object IoUtils {
    @JvmField
    var cachedFlag: Boolean? = null

    /**
     * copyTo reads in chunks of this size, and readBytes never starts its buffer smaller than
     * this.
     */
    private const val OUT_BUFFER_SIZE = 8 * 1024

    @JvmStatic
    fun appendElement(builder: StringBuilder, element: Any?, transform: ((Any?) -> CharSequence)?) {
        // A supplied transform is checked before any type check, so even a null element is passed
        // to it instead of being appended directly.
        if (transform != null) {
            builder.append(transform(element))
            return
        }
        if (element == null || element is CharSequence) {
            // A null element goes through append(CharSequence?), which writes the four characters
            // null.
            builder.append(element as CharSequence?)
            return
        }
        // A Char is appended as a character, not through toString and not as its numeric code.
        if (element is Char) {
            builder.append(element)
            return
        }
        builder.append(element.toString())
    }

    @JvmStatic
    fun buildRequest(builder: Builder, host: String, query: Spec, clientId: Int): Request {
        val requestUri: Uri = UriResolver.resolveToUri(host, query.reference)
        val start = query.start
        val length = query.length
        // The cache key is used when present; otherwise the reference is resolved against the
        // first base URL, not against host, so different hosts serving one reference end up with
        // the same request id.
        val requestId = builder.cacheKey()
            ?: UriResolver.resolveToUri((builder.baseUrls[0] as Entry).url, query.reference).toString()
        LineSplitter.checkNotNull(requestUri, "The uri must be set.")
        return Request(requestUri, 1, null, ServiceCallbackRunnable.EMPTY, start, length, requestId, clientId)
    }

    @JvmStatic
    fun closeResource(closeable: AutoCloseable?, cause: Throwable?) {
        if (closeable == null) return
        // When a cause is already pending, a failure while closing is attached to that cause as a
        // suppressed exception instead of replacing it, so the caller's original exception still
        // surfaces.
        if (cause != null) {
            try {
                closeable.close()
                return
            } catch (closeException: Throwable) {
                cause.addSuppressed(closeException)
                return
            }
        }
        // With no pending cause, any exception thrown by close propagates to the caller.
        if (closeable is AutoCloseable) {
            closeable.close()
        } else {
            if (closeable !is ExecutorService) {
                throw IllegalArgumentException()
            }
            if (closeable !== ForkJoinPool.commonPool()) {
                var terminated = closeable.isTerminated
                if (!terminated) {
                    closeable.shutdown()
                    var interrupted = false
                    while (!terminated) {
                        try {
                            terminated = closeable.awaitTermination(1L, TimeUnit.DAYS)
                        } catch (e: InterruptedException) {
                            if (!interrupted) {
                                closeable.shutdownNow()
                                interrupted = true
                            }
                        }
                    }
                    if (interrupted) {
                        Thread.currentThread().interrupt()
                    }
                }
            }
        }
    }

    @JvmStatic
    fun closeQuietly(source: DataSource?) {
        if (source != null) {
            try {
                source.close()
            } catch (e: IOException) {
                // Ignored: closing is best effort.
            }
        }
    }

    @JvmStatic
    fun convertDuration(value: Long, sourceUnit: DurationUnit, targetUnit: DurationUnit): Long {
        // TimeUnit.convert truncates toward zero and clamps at the Long bounds, so 1500
        // milliseconds converted to seconds gives 1.
        return targetUnit.toTimeUnit().convert(value, sourceUnit.toTimeUnit())
    }

    @JvmStatic
    fun copyTo(input: InputStream, output: OutputStream): Long {
        val buffer = ByteArray(OUT_BUFFER_SIZE)
        // read returns -1 only at end of stream, and a zero-length read writes nothing and loops
        // again; a 20000-byte stream is copied as 8192, 8192 and 3616 bytes and returns 20000.
        var read = input.read(buffer)
        var total = 0L
        while (read >= 0) {
            output.write(buffer, 0, read)
            total += read.toLong()
            read = input.read(buffer)
        }
        return total
    }

    @JvmStatic
    fun createInstance(modelClass: Class<*>): ViewModel {
        val constructor: Constructor<*>
        try {
            // Only a declared no-argument constructor is accepted, and it must also be public;
            // otherwise a RuntimeException naming the class is thrown.
            constructor = modelClass.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Cannot create an instance of " + modelClass, e)
        }
        if (!Modifier.isPublic(constructor.modifiers)) {
            throw RuntimeException("Cannot create an instance of " + modelClass)
        }
        try {
            // An exception thrown inside the constructor is not caught here and arrives wrapped in
            // InvocationTargetException, and a class that is not a ViewModel fails the cast with
            // ClassCastException.
            return constructor.newInstance() as ViewModel
        } catch (e: InstantiationException) {
            throw RuntimeException("Cannot create an instance of " + modelClass, e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException("Cannot create an instance of " + modelClass, e)
        }
    }

    @JvmStatic
    fun loadDrawable(context: Context, id: Int): Drawable? {
        return DrawableManager.get().getDrawable(context, id)
    }

    @JvmStatic
    fun javaClass(kClass: KClass<*>): Class<*> {
        // For a primitive KClass such as Int::class, this returns the primitive int class, not
        // java.lang.Integer.
        return (kClass as ClassBasedDeclarationContainer).jClass
    }

    @JvmStatic
    fun toBoxedJavaClass(kClass: KClass<*>): Class<*> {
        val javaClass = (kClass as ClassBasedDeclarationContainer).jClass
        // Primitive classes are swapped for their wrapper by name, so int becomes
        // java.lang.Integer and void becomes java.lang.Void; other classes come back unchanged.
        if (javaClass.isPrimitive) {
            when (javaClass.name) {
                "double" -> return java.lang.Double::class.java
                "int" -> return java.lang.Integer::class.java
                "byte" -> return java.lang.Byte::class.java
                "char" -> return java.lang.Character::class.java
                "long" -> return java.lang.Long::class.java
                "void" -> return java.lang.Void::class.java
                "boolean" -> return java.lang.Boolean::class.java
                "float" -> return java.lang.Float::class.java
                "short" -> return java.lang.Short::class.java
            }
        }
        return javaClass
    }

    @JvmStatic
    fun readBytes(input: InputStream): ByteArray {
        // available() only estimates how many bytes can be read without blocking, so it only sets
        // the starting capacity; the buffer grows as needed while copyTo reads to end of stream.
        val buffer = ByteArrayOutputStream(Math.max(OUT_BUFFER_SIZE, input.available()))
        copyTo(input, buffer)
        return buffer.toByteArray()
    }
}
