/*
 * Maps element ids, held as decimal strings, to one species' values within a record. Values come
 * either from an array keyed by position or from a caller's map used as is. put changes one value
 * and, only when it differs, reports the cell, the species name and the value through the owning
 * record to the store's listeners. The getters read the map directly, while the max and min
 * helpers scan or sort its values.
 */
package valrorex.model.recordstore;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import valrorex.model.objects.Species;

public class SpeciesRecord implements Serializable {
	
	private static final long serialVersionUID = 8509056915185374729L;
	private Record record;
	private Map<String/*element*/, Double/*molar concentration*/> data;
	private Species species;
	
	public SpeciesRecord(Species species, double[] speciesValues, Record record) {
		super();
		this.species = species;
		this.data = new HashMap<String, Double>();
		for(int i = 0; i < speciesValues.length; i++) {
			data.put(i + "", speciesValues[i]);
		}
		this.record = record;
	}
	
	public SpeciesRecord(Species species, Map<String, Double> speciesValues, Record record) {
		super();
		this.species = species;
		this.data = speciesValues;
		this.record = record;
	}
	
	public void put(Integer elementId, Double value) {
		String key = elementId.toString();
		// Skips both storing and notifying when the key already holds an equal value; a new key or
		// a changed value fires.
		if (data.containsKey(key) && data.get(key).equals(value)) {
			/* same value */
		} else {
			data.put(key, value);
			record.fireCellDataUpdated(key, species.getName(), value);
		}
	}

	public Double get(String id) {
		return data.get(id);
	}
	
	public Double get(Integer elementId) {
		return data.get(elementId.toString());
	}
	
	public Species getSpecies() {
		return species;
	}
	
	public Map<String, Double> getValues() {
		return data;
	}
	public Double[] getValuesArray() {
		// Element order follows the hash map's iteration, not the keys.
		return data.values().toArray(new Double[0]);
	}
	public int size() {
		return data.size();
	}
	
	public Record getRecord() {
		return record;
	}
	
	public double getMaxValue() {
		// Starting at 0 means the result is never below 0, and an empty map gives 0.
		double maxConcentration = 0d;
		for(double concentration: data.values()) {
			if(maxConcentration < concentration) {
				maxConcentration = concentration;
			}
		}
		return maxConcentration;
	}
	
	/**
	 * Percentiles outside 0.1 to 1, or a record with no values, fall back to the plain maximum.
	 */
	public double getMaxValue(double percentile) {
		double maxConcentration = 0d;
		if (percentile < 0.1 || percentile > 1 || data.isEmpty()) { // robustness if problem, return some value
			return getMaxValue();
		}
		int numCells = data.size();
		// With 10 values and percentile 0.9, ceil(9 - 1) = 8 selects the ninth smallest value;
		// percentile 1 selects the largest.
		int index = (int) Math.ceil(percentile * numCells - 1);
		Double [] valuesArray = getValuesArray();
		Arrays.sort(valuesArray);
		maxConcentration = valuesArray[index];
		// A zero at that rank falls back to the full maximum.
		if (maxConcentration == 0) {
			return getMaxValue();
		}
		return maxConcentration;
	}
	
	public double getMinValue() {
		// Starting at 0 means the result is never above 0, and an empty map gives 0.
		double minConcentration = 0d;
		for(double concentration: data.values()) {
			if(minConcentration > concentration) {
				minConcentration = concentration;
			}
		}
		return minConcentration;
	}
}
