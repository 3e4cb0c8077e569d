/*
 * Abstract type with no members, serving only as a common supertype.
 */
package javax.realtime;

public
abstract class SchedulingParameters
{
}
