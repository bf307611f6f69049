package app.io

import java.io.InputStream
import java.io.OutputStream

/**
 * Copies this stream to the given output stream.
 *
 * @param out the output stream to write to.
 * @param bufferSize the buffer size to use while reading.
 * @return the number of bytes copied.
 */
public fun InputStream.copyTo(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    var bytesCopied: Long = 0
    val buffer = ByteArray(bufferSize)
    var bytes = read(buffer)
    while (bytes >= 0) {
        out.write(buffer, 0, bytes)
        bytesCopied += bytes
        bytes = read(buffer)
    }
    return bytesCopied
}
