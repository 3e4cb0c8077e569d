package javax.realtime;

import java.util.Vector;

/**
 * Class AsyncEvent is used to model asynchronous events. When the event 
 * "fires", every handler bound to it is executed.
 * <P>
 * An event may also be bound to numbered "happenings" with 
 * <CODE>bindTo()</CODE>; an occurrence of such a happening fires every event 
 * bound to it.
 */public class AsyncEvent {

    /** 
     * The vector of handlers bound to this object by addHandler.
     */
    private Vector handlerSet = new Vector(1,1);

    /** 
     * The number of happening indexes.
     */
    private static final int NUM_HAPPENINGS = 64;

    /** 
     * For each happening index, the vector of events bound to it by bindTo.
     */
    private static Vector[] happenings = new Vector[NUM_HAPPENINGS];

    /** 
     * Reserved happening indexes.
     */
    private static final int[] HAPPENING_RESERVED = {10,32,33,34,35,36,63};

    /** 
     * The number of bindings this AsyncEvent has with happenings.
     */
    private int numBindings = 0;

    /** 
     * Initialize the class. This creates an empty event list for every 
     * happening index.
     */
    static {
        // Every index from 0 to 63 gets a vector, so happenings[n] is never null for an index in
        // range.
        int i;  // used for indexing
        for (i = 0; i < NUM_HAPPENINGS; i++) {
            happenings[i] = new Vector(1,1);
        }
    }

    /**
     * Default constructor, empty handler list.
     */
    public AsyncEvent() {	
    }

    /**
     * Bind the AsyncEventHandler <i>handler</i> to this object.
     * @param handler The handler to be bound to this AsyncEvent.
     * @exception MemoryAccessError Thrown if this object is bound to a 
     * happening and the handler is not in immortal memory.
     */
    public void addHandler(AsyncEventHandler handler) {
        // Once this event has any binding, counted by bindTo or indexNumBindings, new handlers
        // must live in immortal memory. Before that, any handler is accepted, and bindTo checks
        // them all later.
        if (numBindings > 0
            && MemoryArea.getMemoryArea(handler) != ImmortalMemory.instance())
            throw new MemoryAccessError("Cannot add a handler in non-immortal memory" +
                " to a Timer or bindTo'd AsyncEvent");
        handlerSet.addElement(handler);
    }

    /**
     * Unbind the AsyncEventHandler <i>handler</i> from this object. If the 
     * handler is not bound to this object, no action is taken.
     * @param handler The handler to be unbound from this object.
     */
    public void removeHandler(AsyncEventHandler handler) {
        // A null handler is ignored.
        if (handler == null) {
            return;
        }
        handlerSet.removeElement(handler);
    }

    /**
     * Return true if handler is bound to this AsyncEvent. False otherwise.
     * @param handler The handler to be tested for membership in the handler set
     * bound to this AsyncEvent.
     */
    public boolean handledBy(AsyncEventHandler handler) {
        // A bound event holds only handlers in immortal memory.
        if (numBindings > 0
            && MemoryArea.getMemoryArea(handler) != ImmortalMemory.instance())
            return false;
        return handlerSet.contains(handler);
    }

    /**
     * Set this object's set of handlers to be the handler given.  All previous 
     * handlers added to this object will no longer be associated with this 
     * object.
     */
    public void setHandler(AsyncEventHandler handler) {
        // The memory check runs before the clear. A rejected handler therefore leaves the old
        // handler set untouched. A null handler leaves the event with none.
        if (numBindings > 0 && handler != null
            && MemoryArea.getMemoryArea(handler) != ImmortalMemory.instance())
            throw new MemoryAccessError("Cannot add a handler in non-immortal memory" +
                " to a Timer or bindTo'd AsyncEvent");
        handlerSet.clear();
        if (handler != null)
            addHandler(handler);
    }

    /**
     * Return a default instance of ReleaseParameters for this event.
     * @return aperiodic parameters with all values left unset.
     */
    public ReleaseParameters createReleaseParameters() {
	return new AperiodicParameters(null, null, null, null);
    }

    /**
     * Binds this object to the happening with the given index.  Index zero 
     * and indexes outside the supported range are rejected, as are the 
     * system reserved indexes.
     *
     * @param happening A valid happening index, as a decimal string.
     * 
     * @exception UnknownHappeningException Thrown if <I>happening</I> is not a 
     * supported happening.
     * @exception MemoryAccessError Thrown if this object or any of its 
     * handlers is not in immortal memory.
     */
    public synchronized void bindTo(String happening) {
        if (MemoryArea.getMemoryArea(this) != ImmortalMemory.instance())
            throw new MemoryAccessError(
                "Cannot bindTo an AsyncEvent in non-immortal memory");
        // Every existing handler is checked before the index is parsed. On an event with a
        // non-immortal handler, even an invalid index yields MemoryAccessError.
        for (int i = handlerSet.size() - 1; i >= 0; i--) {
            if (MemoryArea.getMemoryArea(handlerSet.elementAt(i)) != 
                ImmortalMemory.instance()) {
                throw new MemoryAccessError(
                    "Cannot bindTo an AsyncEvent with handlers in non-immortal memory");
            }
        }
        int happnum;
        try {
            // The string must be a plain decimal integer. For example, "07" parses to 7, while "
            // 7" and "7.0" raise NumberFormatException.
            happnum = Integer.parseInt(happening);
        } catch (NumberFormatException e) {
            throw new UnknownHappeningException("Unsupported happening");
        }
        // Only indexes 1 through 63 are usable. Zero, negatives and 64 or more are rejected.
        if (happnum < 1 || happnum >= NUM_HAPPENINGS)
            throw new UnknownHappeningException("Unsupported happening");
        // A reserved index such as 10 or 32 passes the range test but is still rejected, with its
        // own message.
        if (isReserved(happnum)) 
            throw new UnknownHappeningException("System reserved happening");
        // The event is stored at most once per happening, so that happening fires it once, and
        // numBindings counts it once, as unbindTo takes it back once.
        if (!(happenings[happnum].contains(this))) {
            happenings[happnum].addElement(this);
            numBindings++;
        }
    }

    /**
     * Removes the binding of this object to the happening with the given 
     * index.
     *
     * @param happening A valid happening index, as a decimal string.
     * 
     * @exception UnknownHappeningException Thrown if <I>happening</I> is not a 
     * supported happening or this object is not bound to it.
     */
    public synchronized void unbindTo(String happening)
      throws UnknownHappeningException {
	int happnum;
	try{
	    happnum = Integer.parseInt(happening);
	}
	catch(NumberFormatException e){
	    throw(new UnknownHappeningException("Unsupported happening"));
	}
	if ((happnum < 1) || (happnum >= NUM_HAPPENINGS))
	    {throw(new UnknownHappeningException("Unsupported happening"));}
	if (isReserved(happnum)) {
	    throw(new UnknownHappeningException("System reserved happening"));
	}
	// Unlike removeHandler, unbinding from a happening this event is not in throws instead of
	// doing nothing.
	if (!(happenings[happnum].contains(this))) {
	    throw(new UnknownHappeningException(
		"AsyncEvent not bound to this happening"));
		}
	happenings[happnum].remove(this);
	numBindings--;
    }

    /**
     * Determines if the index given corresponds to a reserved index value.
     *
     * @return <I>true</I> if the given index is reserved, otherwise 
     * <I>false</I>
     *
     * @param happnum The happening index to test.
     */
    private static boolean isReserved(int happnum)
    {
	int i=0;
	while(i < HAPPENING_RESERVED.length)
	{
	    if(HAPPENING_RESERVED[i] == happnum)
		return(true);
	    ++i;
	}
	return(false);
    }

    /**
     * Increase the number of bindings this AsyncEvent has with happenings.
     */
    void indexNumBindings() {
        // This changes the count without touching any happening vector. A nonzero count still
        // turns on the immortal-memory check in addHandler.
        numBindings++;
    }

    /**
     * Decrease the number of bindings this AsyncEvent has with happenings.
     */
    void decrementNumBindings() {
        numBindings--;
    }

    /**
     * Fires this event: every handler currently bound to it is handled, in 
     * the order they were added.
     */
    public synchronized void fire() {
        // Handlers run one after another on the calling thread while this event's lock is held.
        // The size is reread on every pass.
        for (int i = 0; i < handlerSet.size(); i++) {
            AsyncEventHandler h = (AsyncEventHandler) handlerSet.elementAt(i);
            h.handle();
        }
    }

    /**
     * Fires every event bound to the given happening.
     */
    private static synchronized void eventHappened(int eventNum) {
        // This holds the class lock, and each fire() then also takes that event's lock. Events
        // fire in the order they were bound.
        Vector eventSet = happenings[eventNum];
        for (int i = 0; i < eventSet.size(); i++) {
            ((AsyncEvent)eventSet.elementAt(i)).fire();
        }
    }
}
