// Branches of app.util.AppUtils that no job reaches: library internals (AndroidX ViewDragHelper callback,
// kotlinx.coroutines, OkHttp, APK signature v2 verifier, Play Core split names, Room cursor helpers,
// WebView support glue), kept out of the build. Moved verbatim from
// 001_app/src/main/java/app/util/AppUtils.kt, in original order; this file does not compile on its own.

import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.webkit.WebView
import androidx.lifecycle.j0_2

import callback.Callback

import coroutines.CoroutineException
import coroutines.CoroutineJob
import coroutines.CoroutineResult
import coroutines.CoroutineSupport

import descriptor.Descriptor

import http.HttpProtocol

import outcome.FailureResult

import reflection.ClassHierarchy

import scope.Continuation2

import signing.ApkFormatException
import signing.ApkSectionInfo
import signing.ChannelDataSource
import signing.DataSource
import signing.EncodedCertificate

import sqlite.Cursor2

import threading.DefaultThreadFactory

import typeinfo.ClassRef

import app.delegates.FeatureRegistry
import app.delegates.FeatureSpec
import webkit.WebFeature
import webkit.WebViewApiHelper

import wrapper.WrappedSource

import zip.ZipUtils

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.security.DigestException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
abstract class AppUtils : Callback {
    
    abstract fun onViewDragStateChanged(state: Int)
    
    abstract fun onViewPositionChanged(changedView: View?, left: Int, top: Int)
    
    abstract fun onFlingReleased(releasedChild: View?, xvel: Float, yvel: Float)
    
    abstract fun tryCaptureView(child: View?, pointerId: Int): Boolean
    
    abstract fun clampViewPositionHorizontal(child: View?, left: Int): Int
    
    abstract fun clampViewPositionVertical(child: View?, top: Int): Int
    
    abstract fun filterItems(query: String?, items: List<Any>): List<Any>
    
    abstract fun getMarginWidth(forChild: View?, params: ViewGroup.MarginLayoutParams?): Int
    
    abstract fun getItemCount(): Int
    
    abstract fun animateViewTo(
        view: View?,
        translationY: Int
    ): ViewPropertyAnimator
    
    open fun onViewDragStart(
        view: View?,
        activePointerId: Int
    ) {
    
    }
    
    open fun getViewHorizontalRange(child: View?): Int {
        return 0
    }
    
    open fun getMaxScrollRange(): Int {
        return 0
    }
    
    open fun onEdgeDrag(edgeFlags: Int, pointerId: Int) {}
    
    open fun onIdle() {}
    
        @JvmField
        var executor: ThreadPoolExecutor? = null
        
        @JvmStatic
        fun isWriteMethod(method: String): Boolean {
            // Only exact "GET" and "HEAD" count as non-writing. The comparison is case-sensitive,
            // so "get" counts as a write.
            return method != "GET" && method != "HEAD"
        }
        @JvmStatic
        fun resumeCoroutine(
            cont: Continuation2,
            shouldCheckCompletion: Boolean,
            scope: Continuation2,
            block: (Any?, Any?) -> Any?
        ): Any? {
            val result: Any? = try {
                block.invoke(scope, cont)
            } catch (e: CoroutineException) {
                val cause = e.originalCause
                cont.completeWithState(CoroutineResult(false, cause))
                throw cause
            } catch (e: Throwable) {
                CoroutineResult(false, e)
            }
            if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            val state = cont.handleResult(result)
            // The coroutine is waiting for its children, so the caller sees a suspension.
            if (state === CoroutineSupport.completingWaitingChildren) return COROUTINE_SUSPENDED
            cont.endCoroutine()
            if (state is CoroutineResult) {
                // When the failure cause is a CoroutineJob owned by this coroutine, the block's
                // own outcome is returned or thrown instead of that cause.
                if (!shouldCheckCompletion) {
                    val cause = state.cause
                    if (cause is CoroutineJob && cause.coroutine === cont) {
                        if (result is CoroutineResult) throw result.cause
                        return result
                    }
                }
                throw state.cause
            }
            return CoroutineSupport.unboxState(state)
        }
        
        @JvmStatic
        fun throwIfFailed(value: Any?) {
            if (value is FailureResult) throw value.exception
        }
        
        @JvmStatic
        fun getResourceIdFromAttr(c: Context, attr: Int): Int {
            // Yields -1 when the attribute is absent. recycle must follow the read, since the
            // array cannot be used afterwards.
            val a = c.obtainStyledAttributes(
                    android.R.style.Animation_Activity, intArrayOf(attr)
            )
            val result = a.getResourceId(0, -1)
            a.recycle()
            return result
        }
        
        @JvmStatic
        fun getExecutor(): ThreadPoolExecutor {
            // One thread with an unbounded queue, so tasks queue and are never rejected. Core
            // timeout lets the thread exit after 10 seconds idle.
            if (executor == null) executor = ThreadPoolExecutor(
                    1, 1, 10,
                    TimeUnit.SECONDS, LinkedBlockingQueue(), DefaultThreadFactory(
                3
            )
            )
                    .apply { allowCoreThreadTimeOut(true) }
            return executor!!
        }
        
        @JvmStatic
        @Throws(ApkFormatException::class, IOException::class)
        fun verifyV2Signature(path: String): Array<Array<X509Certificate>> {
            // Returns one certificate chain per signer. It locates the EOCD, rejects ZIP64, checks
            // that the central directory ends exactly at the EOCD, then reads the 24-byte footer
            // and the whole signing block before the central directory and scans its ID-value
            // entries.
            val inputApk = RandomAccessFile(path, "r")
            try {
                var eocdAndOffsetInFile: Pair<ByteBuffer, Long>?
                if (inputApk.length() < 22) {
                    eocdAndOffsetInFile = null
                } else {
                    // The first search assumes no archive comment. The fallback allows the largest
                    // comment a 16-bit length field can describe.
                    eocdAndOffsetInFile = ZipUtils.findEndOfCentralDirectory(
                            inputApk, 0
                    )
                    if (eocdAndOffsetInFile == null) {
                        val maxCommentSize = 65535
                        eocdAndOffsetInFile = ZipUtils.findEndOfCentralDirectory(inputApk, maxCommentSize)
                    }
                }
                if (eocdAndOffsetInFile == null) {
                    throw ApkFormatException("Not an APK file: ZIP End of Central Directory record not found in file with ${inputApk.length()} bytes")
                }
                val eocd: ByteBuffer = eocdAndOffsetInFile.first
                val eocdOffset: Long = eocdAndOffsetInFile.second
                // An int equal to this constant 20 bytes before the EOCD marks a ZIP64 archive,
                // and the file is rejected.
                if (eocdOffset >= 20) {
                    inputApk.seek(eocdOffset - 20)
                    if (inputApk.readInt() == 1347094023) {
                        throw ApkFormatException("ZIP64 APK not supported")
                    }
                }
                ZipUtils.assertLittleEndian(eocd)
                // Offset 16 of the EOCD holds the central-directory start and offset 12 holds its
                // size. Masking reads them as unsigned 32-bit, so int -1 becomes 4294967295.
                val cdStartOffset: Long = eocd.getInt(eocd.position() + 16).toLong()
                        .and(0xffffffffL)
                if (cdStartOffset >= eocdOffset) {
                    throw ApkFormatException("ZIP Central Directory offset out of range: $cdStartOffset. " + "ZIP End of Central Directory offset: $eocdOffset")
                }
                ZipUtils.assertLittleEndian(eocd)
                val cdSize: Long = eocd.getInt(eocd.position() + 12).toLong().and(0xffffffffL)
                val cdEndOffset: Long = cdStartOffset + cdSize
                // No gap is allowed between the central directory and the EOCD.
                if (cdEndOffset != eocdOffset) {
                    throw ApkFormatException("ZIP Central Directory is not immediately followed by End of" + " Central Directory")
                }
                val footerSize: Int = 24
                // The smallest signing block is the 8-byte leading size plus the 24-byte footer,
                // which is 32 bytes.
                if (cdStartOffset < 32L) {
                    throw ApkFormatException("APK too small for APK Signing Block. ZIP Central Directory offset: $cdStartOffset")
                }
                val footer: ByteBuffer = ByteBuffer.allocate(footerSize)
                val order: ByteOrder = ByteOrder.LITTLE_ENDIAN
                footer.order(order)
                inputApk.seek(cdStartOffset - footer.capacity())
                inputApk.readFully(footer.array(), footer.arrayOffset(), footer.capacity())
                if (footer.getLong(8) != 2334950737559900225L || footer.getLong(16) != 3617552046287187010L) {
                    throw ApkFormatException("No APK Signing Block before ZIP Central Directory")
                }
                val blockSizeFieldValue1: Long = footer.getLong(0)
                // The size field counts every byte except the leading size field itself. The upper
                // bound keeps totalSize (size + 8) within Int and a single array. Example: size
                // 4096 gives totalSize 4104, starting at cdStartOffset - 4104.
                if (blockSizeFieldValue1 < footer.capacity() || blockSizeFieldValue1 > 2147483639L) {
                    throw ApkFormatException("APK Signing Block size out of range: $blockSizeFieldValue1")
                }
                val totalSize: Int = (blockSizeFieldValue1 + 8L).toInt()
                val apkSigningBlockOffset: Long = cdStartOffset - totalSize
                if (apkSigningBlockOffset < 0) {
                    throw ApkFormatException("APK Signing Block offset out of range: $apkSigningBlockOffset")
                }
                val apkSigningBlock: ByteBuffer = ByteBuffer.allocate(totalSize)
                apkSigningBlock.order(order)
                inputApk.seek(apkSigningBlockOffset)
                inputApk.readFully(apkSigningBlock.array(), apkSigningBlock.arrayOffset(), apkSigningBlock.capacity())
                val blockSizeFieldValue2: Long = apkSigningBlock.getLong(0)
                // The leading size field must equal the one in the footer.
                if (blockSizeFieldValue2 != blockSizeFieldValue1) {
                    throw ApkFormatException("APK Signing Block sizes in header and footer do not match: $blockSizeFieldValue2" + " vs $blockSizeFieldValue1")
                }
                val result: Pair<ByteBuffer, Long> = Pair.create(
                        apkSigningBlock, apkSigningBlockOffset
                )
                val signingBlock: ByteBuffer = result.first
                val signingBlockOffset: Long = result.second
                if (signingBlock.order() != order) {
                    throw IllegalArgumentException("ByteBuffer byte order must be little endian")
                }
                // The entries span bytes 8 up to capacity - 24, skipping the leading size and the
                // footer. Example: totalSize 4104 yields a 4072-byte slice.
                val startOffset: Int = 8
                val originalLimit: Int = signingBlock.capacity() - footerSize
                if (originalLimit < startOffset) {
                    throw IllegalArgumentException("end < start: $originalLimit < $startOffset")
                }
                val capacity: Int = signingBlock.capacity()
                if (originalLimit > signingBlock.capacity()) {
                    throw IllegalArgumentException("end > capacity: $originalLimit > $capacity")
                }
                val originalLimit2: Int = signingBlock.limit()
                val originalPosition: Int = signingBlock.position()
                val kvBuffer: ByteBuffer
                // The finally block restores signingBlock's position and limit, so slicing leaves
                // it as it was.
                try {
                    signingBlock.position(0)
                    signingBlock.limit(originalLimit)
                    signingBlock.position(startOffset)
                    kvBuffer = signingBlock.slice()
                    kvBuffer.order(signingBlock.order())
                } finally {
                    signingBlock.position(0)
                    signingBlock.limit(originalLimit2)
                    signingBlock.position(originalPosition)
                }
                var pos: Int = 0
                while (kvBuffer.hasRemaining()) {
                    pos++
                    if (kvBuffer.remaining() < 8) {
                        throw ApkFormatException("Insufficient data to read size of APK Signing Block entry #$pos")
                    }
                    val coltype: Long = kvBuffer.getLong()
                    // An entry is an 8-byte length followed by a 4-byte ID and the value. The
                    // length must cover the ID and fit in Int so toInt below is exact.
                    if (coltype < 4 || coltype > 0x7fffffff) {
                        throw ApkFormatException("APK Signing Block entry #$pos size out of range: $coltype")
                    }
                    // This position is taken before the ID is read, so it points past the whole
                    // entry.
                    val nextEntryPos: Int = kvBuffer.position() + coltype.toInt()
                    if (coltype > kvBuffer.remaining()) {
                        throw ApkFormatException("APK Signing Block entry #$pos size out of range: $coltype, available: ${kvBuffer.remaining()}")
                    }
                    val id: Int = kvBuffer.getInt()
                    // The first entry with this ID is treated as the v2 block, and any later
                    // entries are not examined.
                    if (id == 0x7109871a) {
                        val jsonObjectSize: Int = coltype.toInt() - 4
                        val encodedCertificates1: ByteBuffer = sliceBuffer(kvBuffer, jsonObjectSize)
                        val apkSectionInfo: ApkSectionInfo = ApkSectionInfo(
                                encodedCertificates1, signingBlockOffset, cdStartOffset, eocdOffset, eocd
                        )
                        val v2Signers: Array<Array<X509Certificate>> = verifySignatureBlock(
                                inputApk.channel, apkSectionInfo
                        )
                        inputApk.close()
                        return v2Signers
                    }
                    kvBuffer.position(nextEntryPos)
                }
                throw ApkFormatException("No APK Signature Scheme v2 block in APK Signing Block")
            } finally {
                try {
                    inputApk.close()
                } catch (e: IOException) {
                }
            }
        }
        
        @JvmStatic
        fun getDigestLength(digestAlgorithm: Int): Int {
            return when (digestAlgorithm) {
                1 -> 256 / 8
                2 -> 512 / 8
                else -> throw IllegalArgumentException("Unknown content digest algorthm: $digestAlgorithm")
            }
        }
        
        @JvmStatic
        fun getDigestAlgorithmForSignature(sigAlgorithm: Int): Int {
            return when (sigAlgorithm) {
                257, 259, 513, 769 -> 1
                258, 260 -> 2
                514 -> 2
                else -> throw IllegalArgumentException("Unknown signature algorithm: 0x" + java.lang.Long.toHexString(sigAlgorithm.toLong()))
            }
        }
        
        @JvmStatic
        fun getDigestAlgorithmName(digestAlgorithm: Int): String {
            return when (digestAlgorithm) {
                1 -> "SHA-256"
                2 -> "SHA-512"
                else -> throw IllegalArgumentException("Unknown content digest algorthm: $digestAlgorithm")
            }
        }
        
        @JvmStatic
        fun sliceBuffer(buffer: ByteBuffer, size: Int): ByteBuffer {
            val limit = buffer.limit()
            val position = buffer.position()
            val nextPosition = size + position
            if (nextPosition < position || nextPosition > limit) throw BufferUnderflowException()
            buffer.limit(nextPosition)
            return try {
                val result = buffer.slice()
                result.order(buffer.order())
                buffer.position(nextPosition)
                result
            } finally {
                // The limit is restored even if slice throws.
                buffer.limit(limit)
            }
        }
        
        @JvmStatic
        @Throws(IOException::class)
        fun readLengthPrefixedBytesBuffer(buffer: ByteBuffer): ByteBuffer {
            if (buffer.remaining() < 4) {
                throw IOException("Remaining buffer too short to contain length of length-prefixed field. Remaining: ${buffer.remaining()}")
            }
            val size = buffer.getInt()
            if (size < 0) throw IllegalArgumentException("Negative length")
            if (size > buffer.remaining()) {
                throw IOException(
                    "Length-prefixed field longer than remaining buffer." +
                            " Field length: $size, remaining: ${buffer.remaining()}"
                )
            }
            return sliceBuffer(buffer, size)
        }
        
        @JvmStatic
        fun writeLittleEndianInt(value: Int, result: ByteArray) {
            result[1] = (value and 0xff).toByte()
            result[2] = ((value ushr 8) and 0xff).toByte()
            result[3] = ((value ushr 16) and 0xff).toByte()
            result[4] = (value shr 24).toByte()
        }
        
        @JvmStatic
        @Throws(IOException::class)
        fun readLengthPrefixedBytes(
            buffer: ByteBuffer
        ): ByteArray {
            // Unlike the buffer variant, fewer than 4 remaining bytes raise
            // BufferUnderflowException from getInt. The bytes are returned as a new array.
            val _size = buffer.getInt()
            if (_size < 0) {
                throw IOException("Negative length")
            }
            if (_size > buffer.remaining()) {
                throw IOException(
                    "Underflow while reading length-prefixed value. Length: $_size, available: ${buffer.remaining()}"
                )
            }
            val result = ByteArray(_size)
            buffer.get(result)
            return result
        }
        
        @JvmStatic
        @Throws(IOException::class)
        fun verifySigner(
            signerBlock: ByteBuffer,
            contentDigests: HashMap<Int, ByteArray?>,
            certFactory: CertificateFactory
        ): Array<X509Certificate> {
            val signedData: ByteBuffer = readLengthPrefixedBytesBuffer(signerBlock)
            val signatures: ByteBuffer = readLengthPrefixedBytesBuffer(signerBlock)
            val encodedPublicKeyEncoded: ByteArray = readLengthPrefixedBytes(signerBlock)
            var pos: Int = 0
            var signatureAlgorithm: Int = -1
            var signature: ByteArray? = null
            val signatureAlgorithms: MutableList<Int> = ArrayList()
            while (signatures.hasRemaining()) {
                pos++
                try {
                    val sigRecord: ByteBuffer = readLengthPrefixedBytesBuffer(signatures)
                    // A record is a 4-byte algorithm ID plus a length-prefixed signature, so
                    // anything under 8 bytes cannot be valid.
                    if (sigRecord.remaining() < 8) {
                        throw SecurityException("Signature record too short")
                    }
                    val sigAlgFoundInSignatures: Int = sigRecord.getInt()
                    // Every ID is recorded, supported or not, for the comparison with the digest
                    // records.
                    signatureAlgorithms.add(sigAlgFoundInSignatures)
                    if (!(sigAlgFoundInSignatures == 257
                                    || sigAlgFoundInSignatures == 259
                                    || sigAlgFoundInSignatures == 258
                                    || sigAlgFoundInSignatures == 260
                                    || sigAlgFoundInSignatures == 513
                                    || sigAlgFoundInSignatures == 514
                                    || sigAlgFoundInSignatures == 769)
                    ) continue
                    // Among supported records, the first one found is taken. A later record
                    // replaces it only when the later one maps to digest 2 (SHA-512) and the
                    // current pick maps to digest 1 (SHA-256).
                    if (signatureAlgorithm != -1) {
                        val sigAlgToBeUsedInfo: Int = getDigestAlgorithmForSignature(sigAlgFoundInSignatures)
                        val sigAlgSupportedInfo: Int = getDigestAlgorithmForSignature(signatureAlgorithm)
                        if (sigAlgToBeUsedInfo == 1 || sigAlgSupportedInfo != 1) {
                            continue
                        }
                    }
                    signatureAlgorithm = sigAlgFoundInSignatures
                    signature = readLengthPrefixedBytes(sigRecord)
                } catch (e: IOException) {
                    throw SecurityException("Failed to parse signature record #$pos", e)
                } catch (e: BufferUnderflowException) {
                    throw SecurityException("Failed to parse signature record #$pos", e)
                }
            }
            // pos == 0 means the signatures sequence was empty.
            if (signatureAlgorithm == -1) {
                if (pos == 0) {
                    throw SecurityException("No signatures found")
                }
                throw SecurityException("No supported signatures found")
            }
            val sigAlgorithmToBeUsed = when (signatureAlgorithm) {
                513, 514 -> "EC"
                257, 259, 258, 260 -> "RSA"
                769 -> "DSA"
                else -> throw IllegalArgumentException("Unknown signature algorithm: 0x" + java.lang.Long.toHexString(signatureAlgorithm.toLong()))
            }
            // For PSS the salt length equals the digest length (32 or 64 bytes) and the trailer
            // field is 1.
            val result: Pair<String, AlgorithmParameterSpec?> = when (signatureAlgorithm) {
                257 -> Pair.create(
                    "SHA256withRSA/PSS", PSSParameterSpec(
                        "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 256 / 8, 1
                    )
                )
                258 -> Pair.create(
                    "SHA512withRSA/PSS", PSSParameterSpec(
                        "SHA-512", "MGF1", MGF1ParameterSpec.SHA512, 512 / 8, 1
                    )
                )
                259 -> Pair.create("SHA256withRSA", null)
                260 -> Pair.create("SHA512withRSA", null)
                513 -> Pair.create("SHA256withECDSA", null)
                514 -> Pair.create("SHA512withECDSA", null)
                769 -> Pair.create("SHA256withDSA", null)
                else -> throw IllegalArgumentException("Unknown signature algorithm: 0x" + java.lang.Long.toHexString(signatureAlgorithm.toLong()))
            }
            val jcaSignatureAlgorithm: String = result.first
            val jcaSignatureAlgorithmParams: AlgorithmParameterSpec? = result.second
            try {
                val publicKey: PublicKey = KeyFactory.getInstance(sigAlgorithmToBeUsed)
                    .generatePublic(X509EncodedKeySpec(encodedPublicKeyEncoded))
                val sig = Signature.getInstance(jcaSignatureAlgorithm)
                sig.initVerify(publicKey)
                if (jcaSignatureAlgorithmParams != null) {
                    sig.setParameter(jcaSignatureAlgorithmParams)
                }
                // Signature.update consumes signedData up to its limit, so signedData.clear()
                // below moves the position back to 0 before parsing. The slice's capacity equals
                // its length, so clear() also restores the full limit.
                sig.update(signedData)
                val sigVerified = sig.verify(signature)
                if (!sigVerified) {
                    throw SecurityException("$jcaSignatureAlgorithm signature did not verify")
                }
            } catch (e: InvalidKeyException) {
                throw SecurityException("Failed to verify $jcaSignatureAlgorithm signature", e)
            } catch (e: InvalidAlgorithmParameterException) {
                throw SecurityException("Failed to verify $jcaSignatureAlgorithm signature", e)
            } catch (e: SignatureException) {
                throw SecurityException("Failed to verify $jcaSignatureAlgorithm signature", e)
            } catch (e: NoSuchAlgorithmException) {
                throw SecurityException("Failed to verify $jcaSignatureAlgorithm signature", e)
            } catch (e: InvalidKeySpecException) {
                throw SecurityException("Failed to verify $jcaSignatureAlgorithm signature", e)
            }
            
            // Extract the digest
            signedData.clear()
            val signedDataDigests: ByteBuffer = readLengthPrefixedBytesBuffer(signedData)
            pos = 0
            val digestAlgorithms: MutableList<Int> = ArrayList()
            var digest: ByteArray? = null
            while (signedDataDigests.hasRemaining()) {
                pos++
                try {
                    val digestInfo: ByteBuffer = readLengthPrefixedBytesBuffer(signedDataDigests)
                    if (digestInfo.remaining() < 8) {
                        throw IOException("Record too short")
                    }
                    val signedDataDigestAlgorithm: Int = digestInfo.getInt()
                    digestAlgorithms.add(signedDataDigestAlgorithm)
                    // A digest record is kept only when its ID equals the chosen signature
                    // algorithm ID, not the digest algorithm ID. If no record matches, digest
                    // stays null and null is what goes into contentDigests.
                    if (signedDataDigestAlgorithm == signatureAlgorithm) {
                        digest = readLengthPrefixedBytes(digestInfo)
                    }
                } catch (e: IOException) {
                    throw IOException("Failed to parse digest record #$pos", e)
                } catch (e: BufferUnderflowException) {
                    throw IOException("Failed to parse digest record #$pos", e)
                }
            }
            
            // Verify that the digest algirithms match If not, fail.
            if (signatureAlgorithms != digestAlgorithms) {
                throw SecurityException(
                    "Signature algorithms don't match between digests and signatures records"
                )
            }
            val digestAlgorithm: Int = getDigestAlgorithmForSignature(signatureAlgorithm)
            // contentDigests is shared across signers and keyed by digest algorithm, 1 or 2. A
            // later signer using the same digest algorithm must carry a byte-identical digest.
            val previousSignerDigest: ByteArray? = contentDigests.put(digestAlgorithm, digest)
            if (previousSignerDigest != null && !MessageDigest.isEqual(
                        previousSignerDigest, digest
                )
            ) {
                throw SecurityException(
                    getDigestAlgorithmName(digestAlgorithm)
                            + " contents digest does not match the digest specified by a preceding signer"
                )
            }
            
            // Parse the "certificates" sequence.
            val encodedCertificates: ByteBuffer = readLengthPrefixedBytesBuffer(signedData)
            var certCount: Int = 0
            val encodedCertificate: MutableList<X509Certificate> =
                    mutableListOf()
            
            while (encodedCertificates.hasRemaining()) {
                certCount++
                val encodedCert: ByteArray = readLengthPrefixedBytes(encodedCertificates)
                val certificate: X509Certificate
                try {
                    certificate = certFactory.generateCertificate(
                            ByteArrayInputStream(encodedCert)
                    ) as X509Certificate
                } catch (e: CertificateException) {
                    throw SecurityException("Failed to decode certificate #$certCount", e)
                }
                encodedCertificate.add(
                    EncodedCertificate(
                            certificate, encodedCert
                    )
                )
            }
            
            
            if (encodedCertificate.isEmpty()) {
                throw SecurityException("No certificates listed")
            }
            // The key used to check the signature came from the signer record, not the
            // certificate. The first certificate's key must match it byte-for-byte.
            val encodedPublicKeyCertificate: ByteArray =
                    encodedCertificate[0].publicKey.encoded
            if (!encodedPublicKeyEncoded.contentEquals(encodedPublicKeyCertificate)) {
                throw SecurityException(
                    "Public key mismatch between certificate and signature record"
                )
            }
            return encodedCertificate.toTypedArray()
        }
        
        
        @JvmStatic
        @Throws(DigestException::class)
        fun computeContentDigests(digestAlgorithms: IntArray, contents: Array<DataSource>): Array<ByteArray> {
            var chunkCount: Long = 0
            // Count the 1 MiB chunks of the three content sections.
            for (i: Int in 0 until 3) {
                // This is ceiling division, and an empty section contributes no chunks. Example:
                // sections of 2.5 MiB, 100 KiB and 22 bytes give 3 + 1 + 1 = 5 chunks, and a
                // SHA-256 buffer of 5 + 5 * 32 = 165 bytes.
                chunkCount += (contents[i].length() + 1048575L) / 1048576L
            }
            // At the largest allowed count, 2097150, a SHA-512 buffer is 2097150 * 64 + 5 =
            // 134217605 bytes.
            if (chunkCount >= 2097151L) {
                throw DigestException("Too many chunks: $chunkCount")
            }
            
            // Now we initialize the array which will contain all the digests.
            val digests = arrayOfNulls<ByteArray>(digestAlgorithms.size)
            for (i: Int in digestAlgorithms.indices) {
                val chunkCountPrefixed: ByteArray =
                        ByteArray((getDigestLength(digestAlgorithms[i]) * chunkCount).toInt() + 5)
                chunkCountPrefixed[0] = 0x5a
                writeLittleEndianInt(chunkCount.toInt(), chunkCountPrefixed)
                digests[i] = chunkCountPrefixed
            }
            
            // Create one MessageDigest per algorithm and reuse it for every chunk.
            val chunkContentPrefix: ByteArray = ByteArray(5)
            chunkContentPrefix[0] = 0xa5.toByte()
            val digestInstances = arrayOfNulls<MessageDigest>(digestAlgorithms.size)
            for (i: Int in digestAlgorithms.indices) {
                val digestAlgorithmName: String =
                        getDigestAlgorithmName(digestAlgorithms[i])
                try {
                    digestInstances[i] = MessageDigest.getInstance(digestAlgorithmName)
                } catch (e: NoSuchAlgorithmException) {
                    throw RuntimeException("$digestAlgorithmName digest not supported", e)
                }
            }
            
            // Iterate through all the content and compute the chunks.
            var chunkContentIndex: Int = 0
            var chunkIndex = 0
            for (sectionIndex: Int in 0 until 3) {
                val content: DataSource = contents[sectionIndex]
                val inputSize: Long = content.length()
                var position: Long = 0
                while (inputSize > position) {
                    
                    // Limit each chunk to 1 MiB
                    val chunkSize: Int =
                            minOf(inputSize - position, 1048576L).toInt()
                    writeLittleEndianInt(chunkSize, chunkContentPrefix)
                    for (digestInstance: MessageDigest? in digestInstances) {
                        // Every algorithm receives the same prefix, then feedDigests passes the
                        // same chunk bytes to all instances.
                        digestInstance!!.update(chunkContentPrefix)
                    }
                    try {
                        @Suppress("UNCHECKED_CAST")
                        content.feedDigests(
                            digestInstances as Array<MessageDigest>,
                                position,
                                chunkSize
                        )
                    } catch (e: IOException) {
                        throw DigestException("Failed to digest chunk #$chunkIndex of section #$chunkContentIndex", e)
                    }
                    
                    for (i: Int in digestAlgorithms.indices) {
                        val digestAlgorithm: Int =digestAlgorithms[i]
                        val output: ByteArray = digests[i]!!
                        val expectedDigestSizeBytes: Int =
                                getDigestLength(digestAlgorithm)
                        // Chunk digests are written directly into their slot. Example: chunkIndex
                        // 3 with SHA-256 lands at 5 + 3 * 32 = 101. digest() also resets the
                        // MessageDigest for the next chunk.
                        val outputOffset = 5 + chunkIndex * expectedDigestSizeBytes
                        val messageDigest: MessageDigest = digestInstances[i]!!
                        val digestedBytes: Int = messageDigest.digest(
                                output, outputOffset, expectedDigestSizeBytes
                        )
                        if (digestedBytes != expectedDigestSizeBytes) {
                            throw RuntimeException(
                                "Unexpected output size of " + messageDigest.algorithm +
                                        " digest: " + digestedBytes
                            )
                        }
                    }
                    position += chunkSize.toLong()
                    // chunkIndex runs across all three sections and is never reset, so chunk
                    // digests fill consecutive slots in one buffer.
                    chunkIndex++
                }
                chunkContentIndex++
            }
            val result = arrayOfNulls<ByteArray>(digestAlgorithms.size)
            for (i: Int in digestAlgorithms.indices) {
                val digestAlgorithm: Int = digestAlgorithms[i]
                val output: ByteArray = digests[i]!!
                val digestAlgorithmName: String =
                        getDigestAlgorithmName(digestAlgorithm)
                try {
                    val md: MessageDigest = MessageDigest.getInstance(digestAlgorithmName)
                    // A fresh instance digests the whole prefixed buffer, leaving the per-chunk
                    // instances untouched.
                    result[i] = md.digest(output)
                } catch (e: NoSuchAlgorithmException) {
                    throw RuntimeException("$digestAlgorithmName digest not supported", e)
                }
            }
            return result.map { it!! }.toTypedArray()
        }
        
        @JvmStatic
        fun verifySignatureBlock(channel: FileChannel, apkSectionInfo: ApkSectionInfo): Array<Array<X509Certificate>> {
            val signerBlocks2: ByteBuffer = apkSectionInfo.signatureBlock
            val contentDigests: HashMap<Int, ByteArray?> = HashMap()
            val certificates: MutableList<Array<X509Certificate>> =
                    ArrayList()
            val certFactory: CertificateFactory
            certFactory = try {
                CertificateFactory.getInstance("X.509")
            } catch (e: CertificateException) {
                throw RuntimeException("Failed to obtain X.509 CertificateFactory", e)
            }
            val signerBlocks: ByteBuffer
            try {
                signerBlocks = readLengthPrefixedBytesBuffer(signerBlocks2)
            } catch (e: IOException) {
                throw SecurityException("Failed to read list of signers", e)
            }
            var signerCount1: Int = 0
            while (signerBlocks.hasRemaining()) {
                signerCount1++
                try {
                    val signerBlock: ByteBuffer =
                            readLengthPrefixedBytesBuffer(signerBlocks)
                    val signerCerts: Array<X509Certificate> = verifySigner(
                            signerBlock, contentDigests, certFactory
                    )
                    certificates.add(signerCerts)
                } catch (e: IOException) {
                    throw SecurityException("Failed to parse/verify signer #$signerCount1 block", e)
                } catch (e: BufferUnderflowException) {
                    throw SecurityException("Failed to parse/verify signer #$signerCount1 block", e)
                } catch (e: SecurityException) {
                    throw SecurityException("Failed to parse/verify signer #$signerCount1 block", e)
                }
            }
            if (signerCount1 <= 0) {
                throw SecurityException("No signers found")
            }
            if (contentDigests.isEmpty()) {
                throw SecurityException("No content digests found")
            }
            
            // Verify the contents digests.
            val beforeApkSigningBlockSize: Long = apkSectionInfo.signingBlockOffset
            val centralDirOffset: Long = apkSectionInfo.centralDirOffset
            val eocdOffset: Long = apkSectionInfo.eocdOffset
            val eocdBuf: ByteBuffer = apkSectionInfo.eocd
            
            if (contentDigests.isEmpty())
                throw SecurityException("No digests provided")
            val beforeApkSigningBlock: DataSource =
                    ChannelDataSource(channel, 0, beforeApkSigningBlockSize)
            val centralDir: DataSource =
                    ChannelDataSource(channel, centralDirOffset, eocdOffset - centralDirOffset)
            val addressBasedEocd: ByteBuffer =
                    eocdBuf.duplicate()
            addressBasedEocd.order(ByteOrder.LITTLE_ENDIAN)
            ZipUtils.assertLittleEndian(addressBasedEocd)
            val zipCentralDirectoryOffsetBytes = 16
            val eocdCentralDirOffsetFieldPosition: Int = addressBasedEocd.position() + zipCentralDirectoryOffsetBytes
            // The offset is written as an unsigned 32-bit field, so it must lie in 0..4294967295.
            if (beforeApkSigningBlockSize < 0 || beforeApkSigningBlockSize > 0xffffffffL) {
                throw IllegalArgumentException("uint32 value of out range: $beforeApkSigningBlockSize")
            }
            addressBasedEocd.putInt(
                    addressBasedEocd.position() + eocdCentralDirOffsetFieldPosition,
                    beforeApkSigningBlockSize.toInt()
            )
            val eocd: DataSource = j0_2(addressBasedEocd)
            val digestInfoBlocks: Array<ByteArray>
            // Keys are copied in the map's iteration order. Result index i always belongs to
            // contentDigestAlgorithms[i], which is how the check below pairs them.
            val contentDigestAlgorithms: IntArray = IntArray(contentDigests.size)
            var algorithmIndex: Int = 0
            for (algorithm: Int in contentDigests.keys) {
                contentDigestAlgorithms[algorithmIndex] = algorithm
                algorithmIndex++
            }
            digestInfoBlocks = try {
                computeContentDigests(
                        contentDigestAlgorithms,
                        arrayOf(beforeApkSigningBlock, centralDir, eocd)
                )
            } catch (e: DigestException) {
                throw SecurityException("Failed to compute digest(s) of contents", e)
            }
            for (index: Int in contentDigestAlgorithms.indices) {
                val digestAlgorithm: Int =
                    contentDigestAlgorithms[index]
                val expectedDigest: ByteArray? =
                        contentDigests[digestAlgorithm]
                val actualDigest: ByteArray = digestInfoBlocks[index]
                if (!MessageDigest.isEqual(expectedDigest, actualDigest)) {
                    throw SecurityException(
                        getDigestAlgorithmName(digestAlgorithm) + " digest of contents did not verify"
                    )
                }
            }
            return certificates.toTypedArray()
        }
        
        @JvmStatic
        fun getSplitName(file: File): String {
            if (!file.name.endsWith(".apk")) throw IllegalArgumentException("Non-apk found in splits directory.")
            val name = file.name.replaceFirst("(_\\d+)?\\.apk".toRegex(), "")
            return when {
                name == "base-master" || name == "base-main" -> ""
                name.startsWith("base-") -> name.replace("base-", "config.")
                else -> name.replace("-", ".config.")
                        .replace(".config.master", "")
                        .replace(".config.main", "")
            }
        }
        
        @JvmStatic
        @Throws(IOException::class)
        fun appendValue(
            appendable: StringBuilder, value: Any?, transform: ((Any?) -> Any?)?
        ) {
            when {
                transform != null -> appendable.append(transform(value) as CharSequence?)
                value == null || value is CharSequence -> appendable.append(value as CharSequence?)
                value is Char -> appendable.append(value)
                else -> appendable.append(value.toString())
            }
        }
        
        @JvmStatic
        fun hasUsageAccess(context: Context): Boolean {
            try {
                val usm: UsageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                val stats: UsageStats? = usm.queryUsageStats(
                        UsageStatsManager.INTERVAL_DAILY,
                        0, System.currentTimeMillis()
                ).firstOrNull()
                // Without usage stats, the answer also depends on whether
                // the usage access settings screen exists.
                val intent: Intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                val list: ComponentName? = intent.resolveActivity(
                        context.packageManager
                )
                val na = list == null
                
                if (stats == null && na) {
                    // No usage stats and no settings screen to grant access.
                    return true
                }
            } catch (e: Exception) {
                // Ignore and assume permission denied
            }
            return false
        }
        
        @JvmStatic
        fun getColumnIndex(cursor: Cursor2, name: String): Int {
            val index = findColumnIndex(cursor, name)
            if (index >= 0) return index
            val quotedIndex = findColumnIndex(cursor, "`$name`")
            if (quotedIndex >= 0) return quotedIndex
            return -1
        }
        
        @JvmStatic
        fun findColumnIndex(cursor: Cursor2, name: String): Int {
            val columnCount: Int = cursor.getColumnCount()
            for (i: Int in 0 until columnCount) {
                if (name == cursor.getColumnName(i)) return i
            }
            return -1
        }
        
        @JvmStatic
        fun wrapFailure(exception: Throwable): FailureResult {
            return FailureResult(exception)
        }
        
        @JvmStatic
        fun currentThreadId(): Long {
            return Thread.currentThread().id
        }
        
        
        @JvmStatic
        @Throws(
            ClassNotFoundException::class,
            IllegalAccessException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
        )
        /**
         * Gets the WebView provider's class loader, through the helper on API 28+ or the hidden
         * WebView.getFactory earlier. forName with false defers static initialization until the
         * static method is invoked.
         */
        fun getWebViewProviderFactory(): InvocationHandler {
            val loader: ClassLoader?
            if (Build.VERSION.SDK_INT >= 28) loader = WebViewApiHelper.getWebViewClassLoader()
            else {
                try {
                    val getFactoryMethod = WebView::class.java.getDeclaredMethod("getFactory")
                    getFactoryMethod.isAccessible = true
                    loader = getFactoryMethod.invoke(null).javaClass.classLoader
                } catch (e: NoSuchMethodException) {
                    throw RuntimeException(e)
                } catch (e: InvocationTargetException) {
                    throw RuntimeException(e)
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(e)
                }
            }
            val reflectionUtil = Class.forName(
                    "org.chromium.support_lib_glue.SupportLibReflectionUtil", false, loader
            )
            return reflectionUtil.getDeclaredMethod("createWebViewProviderFactory").invoke(null) as InvocationHandler
        }
        
        @JvmStatic
        @Throws(IOException::class)
        fun parseProtocol(protocol: String): HttpProtocol {
            return when (protocol) {
                "http/1.0" -> HttpProtocol.HTTP_1_0
                "http/1.1" -> HttpProtocol.HTTP_1_1
                "h2_prior_knowledge" -> HttpProtocol.H2_PRIOR_KNOWLEDGE
                "h2" -> HttpProtocol.HTTP_2
                "spdy/3.1" -> HttpProtocol.SPDY_3
                "quic" -> HttpProtocol.QUIC
                else -> throw IOException("Unexpected protocol: $protocol")
            }
        }
        
        @JvmStatic
        fun Descriptor.findRootSource(): ClassRef? {
            var sourceColumn: Descriptor = this
            while (true) {
                sourceColumn = if (sourceColumn is WrappedSource) sourceColumn.original else return null
            }
        }
        
        @JvmStatic
        fun Cursor2.getColumnIndexOrThrow(name: String): Int {
            val index: Int = getColumnIndex(this, name)
            if (index >= 0) {
                return index
            }
            
            val numberOfColumns: Int = getColumnCount()
            val columnNames: MutableList<String> = ArrayList(numberOfColumns)
            for (index2: Int in 0 until numberOfColumns) {
                columnNames.add(getColumnName(index2))
            }
            val columnNamesString: String = columnNames.joinToString()
            throw IllegalArgumentException("Column '$name' does not exist. Available columns: [$columnNamesString]")
        }
        
        @JvmStatic
        fun hasFeature(feature: String): Boolean {
            // Loads the feature registry before reading the registered features.
            val initialFeature = FeatureRegistry.initialFeature
            @Suppress("UNCHECKED_CAST")
            val entries: Collection<FeatureSpec> =
                Collections.unmodifiableSet(WebFeature.registeredFeatures) as Collection<FeatureSpec>
            val selected: HashSet<FeatureSpec> = HashSet<FeatureSpec>()
            for (e: FeatureSpec in entries) {
                if ((e as WebFeature).name == feature) selected.add(e)
            }
            if (selected.isEmpty()) throw RuntimeException("Unknown feature $feature")
            for (e: FeatureSpec in selected) {
                val webFeature = e as WebFeature
                if (webFeature.isSupportedByFramework() || webFeature.isSupportedByWebView()) return true
            }
            return false
        }
        
