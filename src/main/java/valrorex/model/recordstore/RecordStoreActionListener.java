/*
 * Callbacks a record store raises when records are added, deleted or updated, or when one cell
 * value changes.
 */
package valrorex.model.recordstore;

public interface RecordStoreActionListener {
	public void fireRecordAdded(int iteration);
	public void fireRecordDeleted(int iteration);
	public void fireRecordUpdated(int iteration);
	public void fireCellSpeciesUpdated(Record r, String cellID, String speciesName, double value);
}
