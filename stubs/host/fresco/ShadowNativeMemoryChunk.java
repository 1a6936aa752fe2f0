/*
 * Stand-in: Fresco's native memory (libimagepipeline's NativeMemoryChunk natives), which cannot
 * load on the JVM. Each chunk is a Java byte array; its fake address keeps the chunk number in the
 * high 32 bits and the offset into the chunk in the low 32 bits, so Fresco's pointer arithmetic
 * (base + offset) works.
 */
package host.fresco;

import com.facebook.imagepipeline.memory.NativeMemoryChunk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = NativeMemoryChunk.class, isInAndroidSdk = false)
public class ShadowNativeMemoryChunk {

    private static final Map<Long, byte[]> chunks = new ConcurrentHashMap<>();
    private static final AtomicLong lastChunk = new AtomicLong();

    @Implementation
    protected static long nativeAllocate(int size) {
        long address = lastChunk.incrementAndGet() << 32;
        chunks.put(address, new byte[size]);
        return address;
    }

    @Implementation
    protected static void nativeFree(long address) {
        chunks.remove(address);
    }

    @Implementation
    protected static void nativeCopyToByteArray(long from, byte[] to, int toOffset, int count) {
        System.arraycopy(chunk(from), offset(from), to, toOffset, count);
    }

    @Implementation
    protected static void nativeCopyFromByteArray(long to, byte[] from, int fromOffset, int count) {
        System.arraycopy(from, fromOffset, chunk(to), offset(to), count);
    }

    @Implementation
    protected static void nativeMemcpy(long to, long from, int count) {
        System.arraycopy(chunk(from), offset(from), chunk(to), offset(to), count);
    }

    @Implementation
    protected static byte nativeReadByte(long from) {
        return chunk(from)[offset(from)];
    }

    private static byte[] chunk(long address) {
        return chunks.get(address & 0xffffffff00000000L);
    }

    private static int offset(long address) {
        return (int) address;
    }
}
