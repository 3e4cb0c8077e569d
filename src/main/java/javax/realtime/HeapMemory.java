/*
 * Gives the single shared heap area, whose instance is built by native code when the class loads.
 * Its remaining and consumed figures come from the Java runtime's heap counts.
 */
package javax.realtime;

/**
 * <p><b>实时Java中共享存储</b>区</p>
 *
 */
public final class HeapMemory extends MemoryArea {
    public static HeapMemory instance() {
        return heap;
    }

    /**
     * <b>功能描述：</b>
     *     存储区的统计方法，返回该存储区可用存储空间，单位为字节
     *
     */
    public long memoryRemaining() {
        // Reports the JVM's free heap, not a figure based on the size passed to the superclass
        // constructor.
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * <b>功能描述：</b>
     *     存储区的统计方法，返回已分配而未释放的存储空间，单位为字节
     *
     */
    public long memoryConsumed() {
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    private static HeapMemory heap = initHeap();

    /**
     * <b>功能描述：</b>
     *     存储区的初始化方法：申请一个空间，并返回一个HeapMemory实例
     *
     */
    private static native HeapMemory initHeap();
    
    private HeapMemory() {
        super(4194304L);
    }

}
