package valrorex.model.recordstore;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import valrorex.model.SimulationRun;
import valrorex.model.objects.Species;

/**
 * Keeps records in an ArrayList whose index is each record's iteration. Listeners are transient
 * and must be registered again after deserialization.
 */
public class RecordStore implements IRecordStore {

	protected SimulationRun sr;
	private static final long serialVersionUID = -7048509525416088119L;
	
	private ArrayList<Record> records = null;// record store, serialize
	/**
	 * Keyed by hashCode, so two listeners with equal hash codes count as one.
	 */
	private transient Map<Integer, RecordStoreActionListener> listeners = null;// record actions keyed by hashCode, transient
	
	public RecordStore(SimulationRun sr) {
		this.sr = sr;
		records = new ArrayList<Record>();
		listeners = new HashMap<Integer, RecordStoreActionListener>();
	}
	
	public int setGeometry(String xmlFile, int iteration) {
		Record r = records.get(iteration);
		r.setGeometryFromFile(xmlFile);
		return 0;
	}
	
	public Record getRecord(int iteration) {
		return records.get(iteration);
	}
	
	public void removeRecord(int iteration) {
		records.remove(iteration).detachFromStore();
		// The later records move down one place, so their iterations follow their new index.
		for (int i = iteration; i < records.size(); i++) {
			records.get(i).setIteration(i);
		}
		fireRecordDeleted(iteration);
	}
	
	public void removeRecordsStartingFrom(int startingIteration) {
		// Walks from the end so the indices still to be removed stay valid. A negative start
		// clears everything. Each record is detached and a deleted event fires.
		for (int i = records.size() - 1; i >= (startingIteration < 0 ? 0 : startingIteration); i--) {
			records.remove(i).detachFromStore();
			fireRecordDeleted(i);
		}
	}
	
	public SpeciesRecord getSpeciesRecord(Species s, int iteration) {
		return records.get(iteration).getData(s);
	}
	
	/* record interface to delegate methods, see Record */
	public void addRecord(Record r) {
		// The record learns its index, the current size, before it is appended; events report that
		// same index.
		r.setStore(this, records.size());
		records.add(r);
		fireRecordAdded(records.size() - 1);
	}
	
	/* raise event associated with add action */
	public void fireRecordAdded(int iteration) {
		for(RecordStoreActionListener l : listeners.values()) {
			l.fireRecordAdded(iteration);
		}
	}
	
	/* raise event associated with delete action */
	public void fireRecordDeleted(int iteration) {
		for(RecordStoreActionListener l : listeners.values()) {
			l.fireRecordDeleted(iteration);
		}
	}
	
	public void fireRecordUpdated(int iteration) {
		for(RecordStoreActionListener l : listeners.values()) {
			l.fireRecordUpdated(iteration);
		}
	}
	
	public void addListener(RecordStoreActionListener l) {
		if (!listeners.containsKey(l.hashCode())) {
			listeners.put(l.hashCode(), l);
		}
	}
	public void removeListener(RecordStoreActionListener l) {
		if (l != null) {
			listeners.remove(l.hashCode());
		}
	}
	
	public int size() {
		return records.size();
	}
	
	public void clear() {
		// Walks from the end. Each record is detached before removal, and a deleted event fires
		// per index, highest first.
		removeRecordsStartingFrom(0);
	}
	/**
	 * When a record exists at the given record's iteration, the geometry and species data are
	 * merged into it and the old instance is returned. Otherwise the given record itself is
	 * stored.
	 */
	public Record updateRecord(final Record updatedRecord) {
		int index = updatedRecord.getIteration();
		// A record without an iteration belongs at iteration 0.
		if (index < 0) {
			index = 0;
		}
		Record oldRecord = null;
		updatedRecord.setStore(this, index);
		try {
			oldRecord = records.get(index);
			if (updatedRecord.getGeometry() != null) {
				oldRecord.setGeometry(updatedRecord.getGeometry());
			}
			for (SpeciesRecord sr : updatedRecord.getData()) {
				oldRecord.setRecord(sr);
			}
			fireRecordUpdated(index);
			return oldRecord;
		} catch (Exception e) {
			/* zero based index */
			if (index < 0) {
				index = 0;
			}
			while (index >= records.size()) {
				Record padding = new Record(this);
				padding.setIteration(records.size());
				records.add(padding);
			}
			records.set(index, updatedRecord);
			fireRecordUpdated(index);
			return updatedRecord;
		}
	}

	public int getSimID() {
		return sr.getSimID();
	}

	/** The transient listener map is not in the stream, so it is recreated empty. */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		listeners = new HashMap<Integer, RecordStoreActionListener>();
	}

	@Override
	public SimulationRun getSimulationRun() {
		return sr;
	}

	@Override
	public void fireCellDataUpdated(Record r, String cellID, String speciesName, double value) {
		for(RecordStoreActionListener l : listeners.values()) {
			l.fireCellSpeciesUpdated(r, cellID, speciesName, value);
		}
	}

	
}
