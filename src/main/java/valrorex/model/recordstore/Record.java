/*
 * Holds one iteration's snapshot: a geometry plus per-species value maps grouped by species type.
 * A store attaches each record and assigns its iteration index. Every mutator then calls
 * fireUpdated, which passes the change on to the store's listeners, while a record with no store
 * changes silently. Species values arrive as SpeciesRecords, as raw maps or as one row of a CSV
 * file. The getters flatten the nested map into sets of records or species, or sorted names.
 */
package valrorex.model.recordstore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import valrorex.model.Geometry;
import valrorex.model.objects.Species;
import valrorex.model.parser.CellsetGeometryParser;
import valrorex.model.parser.D2CSVparser;

public class Record implements Serializable {
	private static final long serialVersionUID = -2057481603692660047L;
	public static final int NO_ITERATION = -1;
	
	/**
	 * Starts as an empty Geometry rather than null; setGeometry and setGeometryFromFile replace it
	 * outright.
	 */
	private Geometry geometry = new Geometry();
	
	/* (complex) data structure, serialize */
	private Map<Species.Type, Map<Species, SpeciesRecord>> data = new HashMap<Species.Type, Map<Species, SpeciesRecord>>();

	/* index of this record in its holding RecordStore */
	protected int iteration = NO_ITERATION;
	/* reference to holding RecordStore */
	protected IRecordStore store;
	
	public Record(IRecordStore s) {
		super();
		store = s;
	}
	
	public void setIteration(int iteration) {
		this.iteration = iteration;
	}
	public int getIteration() {
		return iteration;
	}

	/* used to create record as part of a RecordStore, RecordStore delegates addition of
	 * record to Record, in this way updates can be seen from Record and from RecordStore
	 */
	public void setStore(IRecordStore store, int iteration) {
		this.store = store;
		// A null store is reported on stderr but still assigned, leaving the record detached so
		// fireUpdated does nothing.
		if (store == null) {
			System.err.println("Record.setStore(" + store + ", " + iteration + ") incorrect as store == null.");
		}
		this.iteration = iteration;
	}
	
	/* used for removal of record from RecordStore */
	public void detachFromStore() {
		this.store = null;
		this.iteration = NO_ITERATION;
	}
	
	public IRecordStore getStore() {
		return store;
	}
	
	public Geometry getGeometry() {
		return geometry;
	}
	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
		fireUpdated();
	}
	
	/*
	 * Geometry
	 */
	public void setGeometryFromFile(String cellSetFile) {
		CellsetGeometryParser cgp = new CellsetGeometryParser();
		this.geometry = cgp.getGeometryFromFile(cellSetFile);
		fireUpdated();
	}
	
	/*
	 * records
	 */
	public void setRecord(SpeciesRecord sr) {
		Map<Species, SpeciesRecord> m = null;
		Species s = sr.getSpecies();
		// The inner map for a species type is created on first use. The new record then replaces
		// any entry for an equal species.
		if (!data.containsKey(s.getType())) {
			m = new HashMap<Species, SpeciesRecord>();
			data.put(s.getType(), m);
		} else {
			m = data.get(sr.getSpecies().getType());
		}
		m.put(s, sr);
		fireUpdated();
	}
	public void setRecord(Species s, Map<String, Double> values) {
		Map<Species, SpeciesRecord> m = null;
		if (!data.containsKey(s.getType())) {
			m = new HashMap<Species, SpeciesRecord>();
			data.put(s.getType(), m);
		} else {
			m = data.get(s.getType());
		}
		// The given map becomes the species' values without a copy, so later edits to it show in
		// this record.
		m.put(s, new SpeciesRecord(s, values, this));
		fireUpdated();
	}
	public Map<String, Double> getSpeciesData(Species s) {
		// Assumes the species' type already has a map; otherwise data.get returns null and a
		// NullPointerException follows.
		return data.get(s.getType()).get(s).getValues();
	}
	public Map<Species, SpeciesRecord> getSpeciesRecordByType(Species.Type type) {
		return data.get(type);
	}
	public void setCellRecordFromCSV(Species s, String csvFile) {
		// Reads row 0 of the CSV file.
		setCellRecordFromCSV(s, csvFile, 0);
		fireUpdated();
	}
	public void setCellRecordFromCSV(Species s, String csvFile, int iteration) {
		// The iteration argument picks the CSV row, not this record's own iteration.
		D2CSVparser dp = new D2CSVparser(csvFile);
		SpeciesRecord sr = new SpeciesRecord(s, dp.getDataRow(iteration), this);
		Map<Species, SpeciesRecord> m = data.get(s.getType());
		if (m == null) {
			m = new HashMap<Species, SpeciesRecord>();
			data.put(s.getType(), m);
		}
		m.put(s, sr);
		fireUpdated();
	}
	public Set<SpeciesRecord> getData() {
		Set<SpeciesRecord> result = new HashSet<SpeciesRecord>();
		// Flattens every type into a new set, so changing the result leaves the record untouched.
		for(Species.Type st : data.keySet()) {
			for (SpeciesRecord sr : data.get(st).values()) {
				result.add(sr);
			}
		}
		return result;
	}
	
	public SpeciesRecord getData(Species s) {
		// An absent type makes the inner lookup throw, and catching it means a missing type yields
		// null, just like a missing species.
		try {
			return data.get(s.getType()).get(s);
		} catch (Exception e) {
			return null;
		}
	}


	public Set<String> getSpeciesNames() {
		return getSpeciesNames(null);
	}

	/**
	 * Passing null collects names across every type. The TreeSet sorts them and merges species
	 * that share a name.
	 */
	public Set<String> getSpeciesNames(Species.Type type) {
		if (data != null) {
			if (type != null) {
				Set<String> al = new TreeSet<String>();
				// getOrDefault gives an empty set for an unknown type instead of failing.
				for(Species s: data.getOrDefault(type, new HashMap<Species, SpeciesRecord>()).keySet()) {
					al.add(s.getName());
				}
				return al;
			} else {
				Set<String> al = new TreeSet<String>();
				for (Species.Type st : data.keySet()) {
					for(Species s : data.get(st).keySet()) {
						al.add(s.getName());
					}
				}
				return al;
			}
		} else {
			return new TreeSet<String>();
		}
	}
	
	public Set<Species> getSpecies() {
		if (data != null) {
			Set<Species> al = new TreeSet<Species>(); 
			for (Species.Type st : data.keySet()) {
				for(Species s : data.get(st).keySet()) {
					al.add(s);
				}
			}
			return al;
		} else {
			return new TreeSet<Species>();
		}
	}
	
	public void fireCellDataUpdated(final String cellID, final String speciesName, final double value) {
		if (store != null) {
			store.fireCellDataUpdated(this, cellID, speciesName, value);
		}
	}
	
	/* notifies the holding store, if any, that this record changed */
	void fireUpdated() {
		// A record built with a store but not yet added still has iteration NO_ITERATION, so
		// listeners then receive -1.
		if (store != null) {
			store.fireRecordUpdated(iteration);
		}
	}
	
	public String toString() {
		return "Record " + iteration + ": geometry = " + (this.geometry != null ? geometry.toString() : "null") + ", cellData = " + (this.data != null ? data.toString() : "null");
	}
}
