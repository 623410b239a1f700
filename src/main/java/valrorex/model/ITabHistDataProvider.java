package valrorex.model;

import valrorex.model.recordstore.Record;

/**
 * This interface should be used to provide possibility to read
 * from the model (I.E. from whole history of all simulations) 
 *
 */
public interface ITabHistDataProvider extends ITabDataProvider{

	/**
	 * Lets callers test a simID before using the per-run reads.
	 */
	public boolean hasSimID(int simID);
	
	/**
	 * Record at one iteration of the chosen run.
	 */
	public Record getRecord(int simID, int iteration);
		
	/**
	 * Returns size of record store (i.e. number of records (frames)) from specified simID (specifes version of simulation)
	 * @param simID 
	 * @return
	 */
	public int getRecordCount(int simID);
	
	/**
	 * Number of simulation runs  
	 * @return
	 */
	public int getSimulationRunCount();
	
}
