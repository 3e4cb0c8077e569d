/*
 * Tests feasibility analysis, running the same sequence of cases on PriorityScheduler and
 * EDFScheduler. Load is cost over period added across the admitted threads, and a total above 1 is
 * refused; a refused change leaves both the set and the thread's parameters unchanged. Each thread
 * made through thread() is recorded, and @After removes it from feasibility so one test's load
 * does not carry into the next.
 */
package javax.realtime;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class SchedulerTest {
    private final List<RealtimeThread> made = new ArrayList<RealtimeThread>();

    static PeriodicParameters periodic(long cost, long period) {
	// Arguments are cost and period, so periodic(5, 10) is a load of 0.5.
	return new PeriodicParameters(null, new RelativeTime(period, 0), new RelativeTime(cost, 0), null, null, null);
    }

    private RealtimeThread thread(Scheduler scheduler, ReleaseParameters release) {
	RealtimeThread t = new RealtimeThread(null, release, null, null, null, null);
	t.setScheduler(scheduler);
	made.add(t);
	return t;
    }

    @After
    public void removeThreads() {
	for (RealtimeThread t : made)
	    t.removeFromFeasibility();
    }

    private void loadRules(Scheduler scheduler) {
	RealtimeThread half = thread(scheduler, periodic(5, 10));
	RealtimeThread other = thread(scheduler, periodic(6, 10));
	assertTrue(other.addIfFeasible());
	// Alone in the set at 0.6, other may drop to 0.5; adding half then brings the total to exactly
	// 1.0.
	assertTrue("alone in the set, 0.6 may become 0.5", other.setReleaseParametersIfFeasible(periodic(5, 10)));
	assertTrue(half.addIfFeasible());

	RealtimeThread late = thread(scheduler, periodic(1, 10));
	// late would bring the total to 1.1, so it is refused and the set stays feasible.
	assertFalse("a load past 1 is refused", late.addIfFeasible());
	assertFalse(scheduler.inFeasibility(late));
	assertTrue(scheduler.isFeasible());
	// late is not in the set, but its new parameters are still checked against it: 1.0 + 0.1 is
	// refused.
	assertFalse("outside the set, its load still counts", late.setReleaseParametersIfFeasible(periodic(1, 10)));
	assertFalse(scheduler.inFeasibility(late));
	assertTrue(scheduler.isFeasible());

	ReleaseParameters before = other.getReleaseParameters();
	// Raising other to 0.6 would make 1.1, so it is refused and the old parameter object is kept;
	// 0.4 gives 0.9, which leaves room for late.
	assertFalse(other.setReleaseParametersIfFeasible(periodic(6, 10)));
	assertSame(before, other.getReleaseParameters());
	assertTrue(scheduler.inFeasibility(other));
	assertTrue(other.setReleaseParametersIfFeasible(periodic(4, 10)));
	assertTrue(late.addIfFeasible());

	other.removeFromFeasibility();
	late.removeFromFeasibility();
	// With only half's 0.5 left, a sporadic load of 2 over 10 and the aperiodic thread leave no
	// room for late's 0.1. Removing the sporadic thread makes room, so the aperiodic load counts
	// for more than 0.2 and at most 0.4.
	RealtimeThread sporadic = thread(scheduler, new SporadicParameters(new RelativeTime(10, 0),
		new RelativeTime(2, 0), null, null, null));
	RealtimeThread aperiodic = thread(scheduler, new AperiodicParameters(new RelativeTime(3, 0),
		new RelativeTime(10, 0), null, null));
	assertTrue(sporadic.addIfFeasible());
	assertTrue(aperiodic.addIfFeasible());
	assertFalse(late.addIfFeasible());
	sporadic.removeFromFeasibility();
	assertTrue("removal frees room", late.addIfFeasible());
    }

    @Test
    public void fixedPriorityFeasibility() {
	loadRules(PriorityScheduler.instance());
	assertEquals(95, PriorityScheduler.instance().getNormPriority());
    }

    @Test
    public void normPriorityOfAThreadInTheSetIsTheRealtimeNorm() {
	RealtimeThread t = thread(PriorityScheduler.instance(), periodic(1, 10));
	// Before the thread joins the set, the norm priority is Thread.NORM_PRIORITY; after it is
	// admitted, it is the realtime norm of 95.
	assertEquals(Thread.NORM_PRIORITY, PriorityScheduler.getNormPriority(t));
	assertTrue(t.addIfFeasible());
	assertEquals(95, PriorityScheduler.getNormPriority(t));
    }

    @Test
    public void edfFeasibility() {
	loadRules(EDFScheduler.instance());
    }

    @Test
    public void sharedPeriodicParametersRollBackWhenOneThreadRefuses() {
	// The shared parameters are a load of 0.1 on both schedulers, and EDF also holds heavy's 0.8,
	// for 0.9 in all. A cost of 3 would bring EDF to 1.1, so the change is refused everywhere and
	// cost stays 1; a cost of 2 makes exactly 1.0 and is accepted.
	PeriodicParameters shared = periodic(1, 10);
	RealtimeThread fixed = thread(PriorityScheduler.instance(), shared);
	RealtimeThread edf = thread(EDFScheduler.instance(), shared);
	RealtimeThread heavy = thread(EDFScheduler.instance(), periodic(8, 10));
	assertTrue(fixed.addIfFeasible());
	assertTrue(edf.addIfFeasible());
	assertTrue(heavy.addIfFeasible());
	assertFalse(shared.setIfFeasible(new RelativeTime(10, 0), new RelativeTime(3, 0), new RelativeTime(10, 0)));
	assertEquals(1, shared.getCost().getMilliseconds());
	assertSame(shared, fixed.getReleaseParameters());
	assertTrue(shared.setIfFeasible(new RelativeTime(10, 0), new RelativeTime(2, 0), new RelativeTime(10, 0)));
	assertEquals(2, shared.getCost().getMilliseconds());
    }
}
