package app.media

import android.graphics.Typeface
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import extractor.ExtractorInput
import parsing.ParsableBytes
import java.io.IOException

/**
 * Shared holder whose [pooledBuffers] and [size] serve, depending on the constructor, as a
 * fixed-size object pool, a growable list of longs, a lazily loaded codec list or the scratch
 * state of a variable-length integer reader.
 */
class CodecBufferPool : CodecDataSource {

    @JvmField
    var pooledBuffers: Any? = null

    @JvmField
    var size: Int = 0

    /**
     * Kind 5 makes a growable long list with room for 32; any other kind makes the 8-byte scratch
     * for readVarint, enough for a first byte plus at most 7 extra bytes.
     */
    constructor(kind: Int, marker: Char) {
        when (kind) {
            5 -> setUp(32, 5)
            else -> pooledBuffers = ParsableBytes(8)
        }
    }

    constructor(error: IOException, size: Int) {
        pooledBuffers = error
        this.size = size
    }

    constructor(capacity: Int, kind: Int) {
        setUp(capacity, kind)
    }

    constructor(typeface: Typeface) {
        pooledBuffers = typeface
        size = 0
    }

    constructor()

    /**
     * Check if we have an available element in the pool.
     *
     * @return The instance.
     */
    fun acquire(): Any? {
        // Last in, first out: hands back the most recently released instance, or null when the
        // pool is empty.
        if (size > 0) {
            val lastIndex = size - 1
            val buffers = pooledBuffers as Array<Any?>
            val buffer = buffers[lastIndex] as Any
            // The slot is cleared so the pool keeps no reference to an instance it has handed out.
            buffers[lastIndex] = null
            size--
            return buffer
        }
        return null
    }

    /** Appends [value], doubling the backing array when it is full. */
    fun add(value: Long) {
        val values = pooledBuffers as LongArray
        if (size == values.size) {
            pooledBuffers = values.copyOf(size * 2)
        }
        (pooledBuffers as LongArray)[size++] = value
    }

    /** Appends all of [values], growing the backing array as needed. */
    fun addAll(values: LongArray) {
        val newSize = size + values.size
        val current = pooledBuffers as LongArray
        if (newSize > current.size) {
            // Grows to the larger of double and the exact need: capacity 4 holding 3, adding 10,
            // needs 13, so the array becomes 13 long.
            pooledBuffers = current.copyOf(maxOf(current.size * 2, newSize))
        }
        System.arraycopy(values, 0, pooledBuffers as LongArray, size, values.size)
        size = newSize
    }

    fun get(index: Int): Long {
        // Checked against size, not capacity, because slots past size are spare room.
        if (index < 0 || index >= size) {
            throw IndexOutOfBoundsException("Invalid index $index, size is $size")
        }
        return (pooledBuffers as LongArray)[index]
    }

    override fun isFeatureRequired(name: String, capabilities: MediaCodecInfo.CodecCapabilities): Boolean =
        capabilities.isFeatureRequired(name)

    /**
     * Reads a variable-length integer whose length is marked by the leading one bit of its first
     * byte. Returns [Long.MIN_VALUE] for a zero first byte and adds the bytes read to [size].
     */
    fun readVarint(input: ExtractorInput): Long {
        val scratch = pooledBuffers as ParsableBytes
        input.readFully(scratch.data, 0, 1, false)
        val firstByte = scratch.data[0].toInt() and 0xff
        if (firstByte == 0) {
            return Long.MIN_VALUE
        }
        var mask = 128
        var extraBytes = 0
        // Each leading zero bit adds one byte: 0x81 is one byte with value 1; 0x40 0x05 is two
        // bytes with value 5.
        while ((firstByte and mask) == 0) {
            mask = mask shr 1
            extraBytes++
        }
        // Strips the length marker bit so only the payload bits remain.
        var value = (firstByte and mask.inv()).toLong()
        input.readFully(scratch.data, 1, extraBytes, false)
        var i = 0
        while (i < extraBytes) {
            i++
            value = (scratch.data[i].toLong() and 0xff) + (value shl 8)
        }
        // Keeps a running total of bytes consumed across calls.
        size += extraBytes + 1
        return value
    }

    fun release(instance: Any) {
        val buffers = pooledBuffers as Array<Any?>
        // Check to see if we have this instance released or not.
        for (i in 0 until size) {
            // Compared by identity; releasing the same instance twice throws.
            if (buffers[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }

        // When the pool is full, the released instance is dropped rather than stored.
        if (size < buffers.size) {
            buffers[size] = instance
            size++
        }
    }

    override val codecCount: Int
        get() {
            // The codec list is loaded on first use; size holds the list kind given to setUp.
            if (pooledBuffers == null) {
                pooledBuffers = MediaCodecList(size).codecInfos
            }
            return (pooledBuffers as Array<MediaCodecInfo>).size
        }

    override fun isFeatureSupported(
        name: String,
        mimeType: String,
        capabilities: MediaCodecInfo.CodecCapabilities
    ): Boolean = capabilities.isFeatureSupported(name)

    override fun getCodecInfo(index: Int): MediaCodecInfo {
        if (pooledBuffers == null) {
            pooledBuffers = MediaCodecList(size).codecInfos
        }
        return (pooledBuffers as Array<MediaCodecInfo>)[index]
    }

    override fun isAvailable(): Boolean = true

    private fun setUp(capacity: Int, kind: Int) {
        when (kind) {
            4 -> {
                if (capacity <= 0) {
                    throw IllegalArgumentException("The max pool size must be > 0")
                }
                pooledBuffers = arrayOfNulls<Any>(capacity)
            }
            5 -> pooledBuffers = LongArray(capacity)
            else -> {
                // Other kinds keep the number in size as the MediaCodecList kind and leave loading
                // to first use.
                pooledBuffers = null
                size = capacity
            }
        }
    }
}
