/*
 * Priority parameters plus an importance value that is stored and only read back.
 */
package javax.realtime;

public class ImportanceParameters extends PriorityParameters {
    private int importance;

    public ImportanceParameters(int priority, int importance) {
	super(priority);
	this.importance = importance;
    }

    public int getImportance() {
	return importance;
    }
}
