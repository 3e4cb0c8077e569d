/*
 * Holds the single immortal memory area, created once by native code when the class loads.
 */
package javax.realtime;

/**
 * ImmortalMemory类的功能有：<br>
 * 1.获取ImmortalMemory类对象；<br>
 * 2.对ImmortalMemory对象的初始化；
 * 
 *
 */
public final class ImmortalMemory extends MemoryArea {

    public static ImmortalMemory instance() {
        return immortal;
    }
    
    private ImmortalMemory() {
        super(MEM_SIZE);
    }

    private static native ImmortalMemory initImmortal(long size);
    
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, given to both the native initializer and the constructor.
     */
    private static final int MEM_SIZE = 2 * 1024 * 1024;

    private static ImmortalMemory immortal = initImmortal(MEM_SIZE);
}
