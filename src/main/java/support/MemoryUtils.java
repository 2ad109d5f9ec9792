/*
 * Exposes the Java runtime's heap limit for this process.
 */
package support;

public class MemoryUtils {

    /**
     * The most memory, in bytes, this process's heap may grow to.
     */
    public static long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }
}
