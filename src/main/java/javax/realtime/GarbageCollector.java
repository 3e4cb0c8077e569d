/*
 * Empty abstract base type for collectors, with no members.
 */
package javax.realtime;

public abstract class GarbageCollector {
}
