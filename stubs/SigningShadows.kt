/*
 * Host parts that Robolectric lacks for reading an APK's signature, as a phone's package manager
 * does (getPackageArchiveInfo with GET_SIGNING_CERTIFICATES): registered in robolectric.properties.
 */
package stubs

import android.content.pm.SigningInfo
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer
import java.security.DigestException
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Lets the real SigningInfo methods run in place of Robolectric's own shadow of it. */
@Implements(SigningInfo::class)
class RealSigningInfoShadow

/**
 * The framework maps the APK into memory with a constructor a desktop JDK refuses; this reads the
 * same bytes with positional reads so the signature schemes can digest them.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMemoryMappedFileDataSource {
    private lateinit var fd: FileDescriptor
    private var filePosition = 0L
    private var size = 0L

    @Implementation
    fun __constructor__(fd: FileDescriptor, position: Long, size: Long) {
        this.fd = fd
        this.filePosition = position
        this.size = size
    }

    @Implementation
    fun size(): Long = size

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") md: Any, offset: Long, len: Int) {
        // The channel stays open: closing it would close the verifier's descriptor.
        val channel = FileInputStream(fd).channel
        val buf = ByteBuffer.allocate(len)
        val start = filePosition + offset
        while (buf.hasRemaining()) {
            if (channel.read(buf, start + buf.position()) < 0) throw IOException("EOF at ${start + buf.position()}")
        }
        buf.flip()
        try {
            val consume = Class.forName("android.util.apk.DataDigester", false, javaClass.classLoader)
                .getMethod("consume", ByteBuffer::class.java)
            consume.isAccessible = true
            consume.invoke(md, buf)
        } catch (e: InvocationTargetException) {
            throw (e.cause as? DigestException) ?: IOException(e.cause)
        }
    }
}
