/*
 * Runs two realtime threads one after the other, and main joins each before going on. The first
 * thread runs with a 64 KiB VTMemory as its memory area. It makes four int arrays and prints each
 * array's area and the scope's consumed bytes after each one. The second thread enters immortal
 * memory, then makes, starts and joins a no-heap thread whose run prints its current area.
 */
import javax.realtime.ImmortalMemory;
import javax.realtime.MemoryArea;
import javax.realtime.NoHeapRealtimeThread;
import javax.realtime.PriorityParameters;
import javax.realtime.RealtimeThread;
import javax.realtime.VTMemory;

/**
 * A RealtimeThread that makes objects in a VTMemory, then a NoHeapRealtimeThread made and started
 * inside ImmortalMemory. Run with stubs/rtjava examples/Example.java
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // Initial and maximum size are both 64 KiB, room enough for four arrays of 256 ints, 1024
        // bytes of data each.
        final VTMemory scope = new VTMemory(64 * 1024, 64 * 1024);
        RealtimeThread worker = new RealtimeThread(null, null, null, scope, null, () -> {
            Object[] made = new Object[4];
            for (int i = 0; i < made.length; i++) {
                made[i] = new int[256];
                System.out.println("made " + (i + 1) + " arrays in " + MemoryArea.getMemoryArea(made[i])
                        + ": memoryConsumed " + scope.memoryConsumed());
            }
        });
        worker.start();
        worker.join();

        RealtimeThread starter = new RealtimeThread(null, null, null, null, null, () ->
            ImmortalMemory.instance().enter(() -> {
                // The no-heap thread object is made inside ImmortalMemory.enter, so it is
                // allocated in immortal memory and not on the heap.
                NoHeapRealtimeThread nhrt = new NoHeapRealtimeThread(new PriorityParameters(20),
                        ImmortalMemory.instance()) {
                    public void run() {
                        System.out.println("no-heap thread runs in " + RealtimeThread.getCurrentMemoryArea());
                    }
                };
                nhrt.start();
                try {
                    nhrt.join();
                } catch (InterruptedException e) {
                    // The lambda can't throw InterruptedException, so the interrupt status is
                    // restored instead.
                    Thread.currentThread().interrupt();
                }
            }));
        starter.start();
        starter.join();
    }
}
