/*
 * Adds access to a single run's records by iteration number.
 */
package valrorex.model;

import valrorex.model.recordstore.Record;

public interface IHistDataProvider extends IDataProvider {
	
	public Record getRecord(int iteration);
	
}
