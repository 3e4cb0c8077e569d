/*
 * Holds one ceiling value, set at construction and returned as the default ceiling.
 */
package javax.realtime;

public class PriorityCeilingEmulation extends MonitorControl{

    int ceiling = 0;
    
    public PriorityCeilingEmulation(int ceiling){
    	this.ceiling = ceiling;
    }

    public int getDefaultCeiling() {
	return ceiling;
    }
    
}
