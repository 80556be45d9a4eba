// Branches of JsonFingerprintWriter that no job reaches: library internals (kotlinx.serialization JSON writer,
// profileinstaller asset/profile writer, androidx.core FingerprintManagerCompat internals), kept out of the build.
// Moved verbatim from 001_app/src/main/java/app/biometric/JsonFingerprintWriter.kt; this file is not compiled.

package app.biometric
import android.content.res.AssetManager
import android.os.Build
import androidx.fragment.app.a0_2

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.Serializable
import java.util.concurrent.Executor
import app.delegate.ProxyDispatcher

import authcallback.AuthCallback
import descriptors.Kinds
import descriptors.TypeDescriptor
import encoding.StructureEncoder
import encoding.ValueEncoder
import fingerprint.FingerprintHelper
import jsonconfig.FormatSettings
import jsonformat.Discriminator
import jsonformat.DiscriminatorMode
import jsonformat.JsonFormat
import jsonoutput.JsonComposer
import charbuffer.CharBufferWriter
import jsonwriter.EscapeTables
import jsonwriter.JsonSupport
import jsonwriter.JsonWriteException
import jsonwriter.NestingMode
import runners.ResultRunnable
import serialization.ValueSerializer
import signals.CompatCancellationSignal
class JsonFingerprintWriter : ValueEncoder, StructureEncoder {
    /**
     * In the JSON role the fields mean: keyStore is the pending serial name, cancellationSignal
     * the FormatSettings, selfCanceled "quote the next primitive", runnable the pending
     * discriminator key, backend the composer, ivFingerprint the JsonFormat, tvError the
     * NestingMode, modeCache the per-mode writer cache.
     */
    @JvmField
    var modeCache: Any? = null

    constructor(
        composer: JsonComposer,
        json: JsonFormat,
        mode: NestingMode,
        cache: Array<JsonFingerprintWriter?>?,
    ) {
        backend = composer
        ivFingerprint = json
        tvError = mode
        modeCache = cache
        cancellationSignal = json.settings
        val ordinal = mode.ordinal
        // The condition always holds, so this writer always replaces cache[mode.ordinal]. A later
        // startStructure for the same mode then reuses it.
        if (cache != null) {
            val existing = cache[ordinal]
            if (existing != null || existing !== this) {
                cache[ordinal] = this
            }
        }
    }

    constructor(
        manager: AssetManager?,
        executor: Executor?,
        diagnostics: InstallDiagnostics?,
        apkName: String?,
        profileFile: File?,
    ) {
        selfCanceled = false
        backend = executor
        ivFingerprint = diagnostics
        runnable = apkName
        cancellationSignal = profileFile
        val sdkInt = Build.VERSION.SDK_INT
        val version: ByteArray?
        if (sdkInt >= 31) {
            version = ProfileVersions.FOR_API_31
        } else {
            version = when (sdkInt) {
                27 -> ProfileVersions.FOR_API_27
                28, 29, 30 -> ProfileVersions.FOR_API_28
                else -> null
            }
        }
        tvError = version
    }

                // Lazily create the platform signal, honouring an earlier cancel request.
                val platformSignal = synchronized(signal) {
                    if (signal.platformSignal == null) {
                        val created = CancellationSignal()
                        signal.platformSignal = created
                        if (signal.canceled) {
                            created.cancel()
                        }
                    }
                    signal.platformSignal
                }

    /**
     * Opens an asset through its file descriptor; returns null if that fails and reports
     * compressed assets to the diagnostics.
     */
    @Throws(IOException::class)
    fun openAsset(manager: AssetManager, name: String): FileInputStream? {
        return try {
            manager.openFd(name).createInputStream()
        } catch (e: FileNotFoundException) {
            // openFd fails with this exception for compressed assets. Only a message containing
            // "compressed" is reported; every other missing asset just yields null.
            val message = e.message
            if (message != null && message.contains("compressed")) {
                (ivFingerprint as InstallDiagnostics).onCompressedAsset()
            }
            null
        }
    }

    /**
     * The result is delivered on the executor, not on the caller's thread.
     */
    fun postResult(code: Int, data: Serializable?) {
        (backend as Executor).execute(ResultRunnable(this, code, 2, data))
    }

    @Suppress("UNCHECKED_CAST")
    override fun startStructure(descriptor: TypeDescriptor): StructureEncoder {
        val cache = modeCache as Array<JsonFingerprintWriter?>?
        val json = ivFingerprint as JsonFormat
        val newMode = JsonSupport.selectMode(descriptor, json)
        val composer = backend as JsonComposer
        // The begin char comes first, so a discriminator becomes the first member inside the
        // object.
        composer.print(newMode.beginChar)
        composer.atFirstItem = true
        val discriminatorKey = runnable as String?
        if (discriminatorKey != null) {
            // Falls back to the descriptor's own name when writeSerializable stored none.
            val serialName = keyStore as String? ?: descriptor.typeName()
            composer.nextItem()
            writeString(discriminatorKey)
            composer.print(':')
            writeString(serialName)
            // Clearing both pending fields keeps nested structures from repeating the
            // discriminator.
            runnable = null
            keyStore = null
        }
        // Same mode returns this writer. Otherwise a cached writer for the mode is used, or a new
        // one that registers itself in the cache.
        if (tvError as NestingMode? == newMode) {
            return this
        }
        if (cache != null) {
            val cached = cache[newMode.ordinal]
            if (cached != null) {
                return cached
            }
        }
        return JsonFingerprintWriter(composer, json, newMode, cache)
    }

    override fun writeNull() {
        val composer = backend as JsonComposer
        (composer.writer as CharBufferWriter).write("null")
    }

    override fun writeDouble(value: Double) {
        val composer = backend as JsonComposer
        // selfCanceled is set for map keys, so a key 1.5 is written as "1.5".
        if (selfCanceled) {
            writeString(value.toString())
        } else {
            (composer.writer as CharBufferWriter).write(value.toString())
        }
        // The value is written before the check, so the message's output ends with it, e.g. NaN.
        if (value.isInfinite() || value.isNaN()) {
            val output = (composer.writer as CharBufferWriter).toString()
            throw JsonWriteException(
                "Unexpected special floating-point value " + value +
                        ". By default, non-finite floating point values are prohibited because they do not conform JSON specification. It is possible to deserialize them using 'JsonBuilder.allowSpecialFloatingPointValues = true'\nCurrent output: " +
                        JsonSupport.shorten(output, -1)
            )
        }
    }

    override fun writeBoolean(value: Boolean) {
        if (selfCanceled) {
            writeString(value.toString())
            return
        }
        ((backend as JsonComposer).writer as CharBufferWriter).write(value.toString())
    }

    override fun endStructure(descriptor: TypeDescriptor) {
        val mode = tvError as NestingMode
        val composer = backend as JsonComposer
        // Resetting atFirstItem makes the parent's next element start with a comma.
        composer.atFirstItem = false
        composer.print(mode.endChar)
    }

    override fun writeSerializable(serializer: ValueSerializer, value: Any?) {
        val settings = (ivFingerprint as JsonFormat).settings
        val ordinal = (settings.discriminatorMode as DiscriminatorMode).ordinal
        // Only ordinal 1 emits a discriminator, and only for POLYMORPHIC or SEALED kinds. A
        // Discriminator annotation overrides the settings key. Unknown ordinals throw.
        val discriminator: String? = when (ordinal) {
            0 -> null
            1 -> {
                val kind = serializer.descriptor.kind()
                if (kind == Kinds.POLYMORPHIC || kind == Kinds.SEALED) {
                    val descriptor = serializer.descriptor
                    val annotation = descriptor.annotations.firstOrNull { it is Discriminator }
                    if (annotation != null) {
                        (annotation as Discriminator).discriminator
                    } else {
                        settings.discriminatorKey as String?
                    }
                } else {
                    null
                }
            }
            2 -> null
            else -> throw a0_2()
        }
        // The discriminator is only stored here. startStructure writes it after the value's
        // opening char.
        if (discriminator != null) {
            val serialName = serializer.descriptor.typeName()
            runnable = discriminator
            keyStore = serialName
        }
        serializer.serialize(this, value)
    }

    override fun shouldWriteDefault(descriptor: TypeDescriptor): Boolean {
        return false
    }

    override fun writeNullableElement(
        descriptor: TypeDescriptor,
        index: Int,
        serializer: ValueSerializer,
        value: Any?
    ) {
        // A skipped null omits the element name too, unless writeNulls is set.
        if (value == null && !(cancellationSignal as FormatSettings).writeNulls) {
            return
        }
        writeElementPrefix(descriptor, index)
        // A nullable serializer handles null itself; otherwise null becomes a literal null.
        if (serializer.descriptor.isNullable()) {
            writeSerializable(serializer, value)
        } else if (value == null) {
            writeNull()
        } else {
            writeSerializable(serializer, value)
        }
    }

    override fun writeInt(value: Int) {
        if (selfCanceled) {
            writeString(value.toString())
            return
        }
        ((backend as JsonComposer).writer as CharBufferWriter).write(value.toLong().toString())
    }

    override fun writeLong(value: Long) {
        if (selfCanceled) {
            writeString(value.toString())
            return
        }
        ((backend as JsonComposer).writer as CharBufferWriter).write(value.toString())
    }

    /**
     * Fast path: the value is copied after an opening quote while no char has a nonzero marker.
     * For "ab" at size 10: quote at 10, chars at 11 and 12, closing quote at 13, new size 14.
     */
    override fun writeString(value: String) {
        val composer = backend as JsonComposer
        val writer = composer.writer as CharBufferWriter
        // Two extra chars for the quotes. Escapes need more room, which the slow path reserves
        // char by char.
        writer.ensureCapacity(writer.size, value.length + 2)
        val array = writer.array as CharArray
        val start = writer.size
        val first = start + 1
        array[start] = '"'
        val length = value.length
        value.toCharArray(array, first, 0, length)
        val end = length + first
        var pos = first
        // Copy fast while no character needs escaping; from the first one on, escape the rest.
        while (pos < end) {
            val ch = array[pos]
            val markers = EscapeTables.markers
            if (ch.code >= markers.size || markers[ch.code].toInt() == 0) {
                pos++
                continue
            }
            val total = value.length
            // The slow path restarts at the first char that needs escaping, taken by its index in
            // value, and overwrites the tail already copied.
            for (index in pos - first until total) {
                writer.ensureCapacity(pos, 2)
                val charAt = value[index]
                val marks = EscapeTables.markers
                if (charAt.code < marks.size) {
                    val marker = marks[charAt.code]
                    if (marker.toInt() != 0) {
                        // Marker 1 means a full replacement string. Any other nonzero marker is
                        // the char written after a backslash.
                        if (marker.toInt() == 1) {
                            val escaped = EscapeTables.replacements[charAt.code]!!
                            writer.ensureCapacity(pos, escaped.length)
                            escaped.toCharArray(writer.array as CharArray, pos, 0, escaped.length)
                            pos += escaped.length
                            writer.size = pos
                            continue
                        }
                        val buffer = writer.array as CharArray
                        buffer[pos] = '\\'
                        buffer[pos + 1] = marker.toInt().toChar()
                        pos += 2
                        writer.size = pos
                        continue
                    }
                }
                (writer.array as CharArray)[pos] = charAt
                pos++
            }
            // The closing quote needs one more slot after the escaped output.
            writer.ensureCapacity(pos, 1)
            (writer.array as CharArray)[pos] = '"'
            writer.size = pos + 1
            return
        }
        array[end] = '"'
        writer.size = end + 1
    }

    /**
     * Behaviour follows the mode ordinal. Ordinal 1 separates with commas only. Ordinal 2 writes
     * map entries. Ordinal 3 handles a two-element pair. Any other ordinal writes ", name: "
     * before each element.
     */
    fun writeElementPrefix(descriptor: TypeDescriptor, index: Int) {
        val composer = backend as JsonComposer
        val ordinal = (tvError as NestingMode).ordinal
        var quoted = true
        if (ordinal != 1) {
            if (ordinal != 2) {
                if (ordinal != 3) {
                    if (!composer.atFirstItem) {
                        composer.print(',')
                    }
                    composer.nextItem()
                    JsonSupport.resolveNaming(descriptor, ivFingerprint as JsonFormat)
                    writeString(descriptor.elementName(index))
                    composer.print(':')
                    composer.space()
                    return
                }
                // Ordinal 3 quotes element 0 like a map key and writes element 1 unquoted after ",
                // ".
                if (index == 0) {
                    selfCanceled = true
                }
                if (index == 1) {
                    composer.print(',')
                    composer.space()
                    selfCanceled = false
                }
                return
            }
            // The first map key gets no comma but is still quoted.
            if (!composer.atFirstItem) {
                // Even indices are map keys, odd ones values.
                if (index % 2 == 0) {
                    composer.print(',')
                    composer.nextItem()
                } else {
                    composer.print(':')
                    composer.space()
                    quoted = false
                }
                selfCanceled = quoted
                return
            }
            selfCanceled = true
            composer.nextItem()
            return
        }
        if (!composer.atFirstItem) {
            composer.print(',')
        }
        composer.nextItem()
    }

    fun writeLongElement(descriptor: TypeDescriptor, index: Int, value: Long) {
        writeElementPrefix(descriptor, index)
        writeLong(value)
    }

    fun writeSerializableElement(
        descriptor: TypeDescriptor,
        index: Int,
        serializer: ValueSerializer,
        value: Any?
    ) {
        writeElementPrefix(descriptor, index)
        writeSerializable(serializer, value)
    }

    fun writeStringElement(descriptor: TypeDescriptor, index: Int, value: String) {
        writeElementPrefix(descriptor, index)
        writeString(value)
    }
