/*
 * Contract for a serializable, ordered store of Records indexed by iteration, tied to a simulation
 * run. It covers adding, updating, removing and clearing records and setting their geometry, plus
 * a listener list that is told of each change.
 */
package valrorex.model.recordstore;

import java.io.Serializable;

import valrorex.model.SimulationRun;
import valrorex.model.objects.Species;

public interface IRecordStore extends Serializable {
	public int size();
	public void addRecord(Record r);
	public Record updateRecord(final Record r);
	public Record getRecord(int iteration);
	public SimulationRun getSimulationRun();
	public int getSimID();
	public void removeRecord(int iteration);
	public void removeRecordsStartingFrom(int startingIteration);
	public SpeciesRecord getSpeciesRecord(Species s, int iteration);
	public void clear();
	public int setGeometry(String xmlFile, int iteration);

	/**
	 * Record calls fireRecordUpdated and fireCellDataUpdated through its store reference, so
	 * listeners hear of its own changes.
	 */
	public void fireRecordAdded(int iteration);
	public void fireRecordDeleted(int iteration);
	public void fireRecordUpdated(int iteration);
	public void fireCellDataUpdated(final Record r,
			final String cellID, final String speciesName, final double value);
	
	public void addListener(RecordStoreActionListener l);
	public void removeListener(RecordStoreActionListener l);
}
