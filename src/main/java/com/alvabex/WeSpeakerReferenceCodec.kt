/*
 * Serializes a reference as a binary record followed by the SHA-256 digest of that record. The
 * record holds magic, version, model identifiers, dimension, account, reference id, enrollment
 * time, source count and 256 floats. decode rebuilds a reference only if the digest matches, every
 * identifier equals the current constants, the account matches and no bytes trail. Any other input
 * yields null. Intermediate buffers holding the vector are zeroed in finally blocks.
 */
package com.alvabex

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object WeSpeakerReferenceCodec {
    private const val VERSION = 1
    private const val MAGIC = "alvabex_wespeaker_reference"
    private const val DIGEST_BYTES = 32
    private const val MAX_BYTES = 4096

    // Payload followed by its SHA-256 digest
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun encode(reference: WeSpeakerReference): ByteArray {
        // A private copy of the vector, wiped once it has been written.
        val vector = reference.vector
        val body = try {
            val payload = ByteArrayOutputStream()
            DataOutputStream(payload).use { stream ->
                stream.writeUTF(MAGIC)
                stream.writeInt(VERSION)
                stream.writeUTF(reference.modelId)
                stream.writeUTF(reference.modelSha256)
                stream.writeUTF(reference.frontendId)
                stream.writeInt(reference.dimension)
                stream.writeUTF(reference.accountId)
                stream.writeUTF(reference.referenceId)
                stream.writeLong(reference.enrolledAtMs)
                stream.writeInt(reference.sourceCount)
                for (value in vector) stream.writeFloat(value)
            }
            payload.toByteArray()
        } finally {
            vector.fill(0f)
        }
        try {
            // Keeps the encoded size within what decode accepts, so an encoded reference can
            // always be decoded.
            require(body.size + DIGEST_BYTES <= MAX_BYTES)
            val digest = MessageDigest.getInstance("SHA-256").digest(body)
            // The concatenation is a new array, so wiping body afterwards leaves the returned
            // bytes intact.
            return body + digest
        } finally {
            body.fill(0)
        }
    }

    fun decode(
        bytes: ByteArray,
        expectedAccountId: String,
    ): WeSpeakerReference? {
        // 33 bytes is the smallest size with a 32-byte digest and at least one body byte.
        if (!WeSpeakerReference.validAccount(expectedAccountId) || bytes.size !in 33..MAX_BYTES) {
            return null
        }
        // Works on a copy so that wiping in finally never touches the caller's array.
        val copy = bytes.copyOf()
        val body = copy.copyOfRange(0, copy.size - DIGEST_BYTES)
        return try {
            val digest = MessageDigest.getInstance("SHA-256").digest(body)
            // MessageDigest.isEqual compares the digests in time independent of where they differ.
            if (!MessageDigest.isEqual(digest, copy.copyOfRange(body.size, copy.size))) {
                return null
            }
            DataInputStream(ByteArrayInputStream(body)).use { stream ->
                val magic = stream.readUTF()
                val version = stream.readInt()
                val modelId = stream.readUTF()
                val modelSha256 = stream.readUTF()
                val frontendId = stream.readUTF()
                val dimension = stream.readInt()
                val accountId = stream.readUTF()
                val referenceId = stream.readUTF()
                val enrolledAtMs = stream.readLong()
                val sourceCount = stream.readInt()
                // A failed require throws IllegalArgumentException, which the catch below turns
                // into null.
                require(magic == MAGIC && version == VERSION)
                require(modelId == WeSpeakerReference.MODEL_ID)
                require(modelSha256 == WeSpeakerReference.MODEL_SHA256)
                require(frontendId == WeSpeakerReference.FRONTEND_ID)
                require(dimension == WeSpeakerReference.DIMENSION)
                require(accountId == expectedAccountId)
                // Reads exactly 256 floats; a short body throws EOFException.
                val vector = FloatArray(dimension) { stream.readFloat() }
                try {
                    // Any byte after the vector rejects the record.
                    if (stream.read() != -1) {
                        throw IllegalArgumentException("reference_trailing_data")
                    }
                    // The constructor checks the vector again and copies it, so the local array
                    // can be wiped afterwards.
                    WeSpeakerReference(
                        accountId = accountId,
                        referenceId = referenceId,
                        enrolledAtMs = enrolledAtMs,
                        sourceCount = sourceCount,
                        vector = vector
                    )
                } finally {
                    vector.fill(0f)
                }
            }
        } catch (e: Exception) {
            // Every failure maps to null, including malformed UTF, an invalid UUID and a missing
            // SHA-256 provider.
            null
        } finally {
            body.fill(0)
            copy.fill(0)
        }
    }
}
