/*
 * Abstract time source. The one shared realtime clock is made when the class loads. getTime()
 * makes a new AbsoluteTime and has the subclass fill it.
 */
package javax.realtime;

public abstract class Clock {
    private static final Clock realtimeClock = new RealtimeClock();

    public static Clock getRealtimeClock() {
	return realtimeClock;
    }

    public AbsoluteTime getTime() {
	AbsoluteTime time = new AbsoluteTime();
	getTime(time);
	return time;
    }

    public abstract void getTime(AbsoluteTime dest);

    public abstract RelativeTime getResolution();

    public abstract void setResolution(RelativeTime resolution);
}
