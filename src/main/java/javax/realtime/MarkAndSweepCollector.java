package javax.realtime;

/**
 * The collector RealtimeSystem.currentGC reports.
 */
public class MarkAndSweepCollector extends GarbageCollector {
}
