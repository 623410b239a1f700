/*
 * Keeps the state of one simulation run: its record store of per-iteration records, the models
 * offered and loaded, the timestep, the iteration limit and the tissue-file flags. Iteration
 * numbers are record indices, so the current iteration is the record count minus one, and the
 * methods that add, pad or trim records move it. Species, parameters and default parameters are
 * looked up by model name through the model maps. The record store is created with a reference to
 * this run and is given a listener at construction.
 */
package valrorex.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valrorex.model.objects.SimulationModel;
import valrorex.model.objects.Species;
import valrorex.model.recordstore.IRecordStore;
import valrorex.model.recordstore.Record;
import valrorex.model.recordstore.RecordStore;
import valrorex.model.recordstore.RecordStoreActionListener;
import valrorex.model.recordstore.SpeciesRecord;

public class SimulationRun implements IHistDataProvider, Serializable {
	private static final long serialVersionUID = 777255007528922493L;

	protected boolean tissueFileInitialised = false;

	protected boolean simulationInitialised = false;
	protected Boolean simInProgress = false;

	protected String tissueFileName;
	protected Map<String,SimulationModel> loadedSimulationModels;
	protected Map<String,SimulationModel> availableSimulationModels;
	protected double timestep;
	protected int maxIterations;
	protected int currentIteration = 0;
	protected IRecordStore recordStore;
	
	protected int simID = 0;
	
	/**
	 * Builds the empty model maps. The public constructor calls it first so the maps exist before
	 * the record store is made.
	 */
	private SimulationRun(){
		timestep = 0;
		loadedSimulationModels = new HashMap<String,SimulationModel>();
		availableSimulationModels = new HashMap<String, SimulationModel>();

	}
	
	public SimulationRun(RecordStoreActionListener listener, int simID){
		this();
		this.simID = simID;
		recordStore = new RecordStore(this);
		recordStore.addListener(listener);
	}
	


	public IRecordStore getRecordStore()
	{
		return this.recordStore;
	}

	/**
	 * 
	 * @return -1 if no recordstore available, otherwise one less than size of recordstore
	 */
	public int getIteration() {
		// Example: a store with 3 records gives 2, and an empty store gives -1.
		if(recordStore==null)
			return -1;
		else
			return recordStore.size()-1;
	}

	public int getSimID(){
		return simID;
	}
	
	
	public void setSimID(int simID){
		this.simID = simID;
	}
	
	public Record setIterationUpdated(Record r){
		return recordStore.updateRecord(r);
	}
	
	/**
	 * @param r
	 * @return size of the record store after adding the record
	 */
	public int setIncIteration(Record r){
					recordStore.addRecord(r);
	
	    	// Example: with 3 records before the call this returns 4, one more than the new
	    	// current iteration.
	    	return recordStore.size();
	}

	/**
	 * Pads the record store with empty records up to the given iteration,
	 * or removes the records starting from it.
	 */
	public void setIteration(int iteration){
		// Example: with 3 records, setIteration(5) appends empty records at indices 3, 4 and 5,
		// leaving 6, while setIteration(1) trims from index 1.
		if (iteration >= recordStore.size()){
			while (recordStore.size() <= iteration){
				recordStore.addRecord(new Record(recordStore));
			}
		} else {
			recordStore.removeRecordsStartingFrom( iteration);
		}
	}


        /**
     * Sets an initial record for a new simulation run.
     * If one exists it is updated.
     * @param r
     */
        public void setInitialRecord(Record r){
            // The record is marked as iteration 0 whether it is appended to an empty store or
            // passed to updateRecord.
            r.setIteration(0);
            if (recordStore.size() == 0) {
                        recordStore.addRecord(r);
            } else {
            	recordStore.updateRecord(r);
            }
        }

	public void setMaxIterations(int no){
		maxIterations = no;
	}

	public int getMaxIterations(){
		return maxIterations;
	}

	/**
	 * Returns the live map, not a copy, so changes made by callers alter this run's loaded models.
	 */
	public Map<String,SimulationModel> getLoadedSimulationModels(){
		return loadedSimulationModels;
	}


	public double getTimestep(){
		return timestep;
	}

	public void setTimestep(double t){
		timestep = t;
	}
	
	public SpeciesRecord getSpeciesRecord(Species species, int iteration){
		return recordStore.getSpeciesRecord(species, iteration);
	}
	
	public void addAvailableSimulationModel(SimulationModel sm){
		availableSimulationModels.put(sm.getName(), sm);
	}
	
	public void clearAvailableSimulationModels() {
		availableSimulationModels.clear();
	}

	public void clearRecordStore(){
		recordStore.clear();
	}
	
	/**
	 * Replaces the map by reference, so later changes to the caller's map show through here.
	 */
	public void setAvailableSimulationModels(Map<String, SimulationModel> availableModels){
		this.availableSimulationModels = availableModels;
	}
	
	@Override
	public String[] getAvailableModelNames() {
		return availableSimulationModels.keySet().toArray(new String[0]);
	}

	@Override
	public Map<String,Parameter> getModelDefaultParameters(String modelName) {
		// An unknown model name gives null from the map and so a NullPointerException here.
		// getModelSpecies and getLoadedParameter act the same way on the loaded models.
		return availableSimulationModels.get(modelName).getParameters();
	}
	
	@Override
	public SimulationModel getAvailableSimulationModel(String modelName) {
		return availableSimulationModels.get(modelName);
	}
	
	public Map<String,SimulationModel> getAvailableSimulationModels() {
		return availableSimulationModels;
	}

	@Override
	public List<Species> getModelSpecies(String modelName) {
		return loadedSimulationModels.get(modelName).getSpecies();
	}

	public void addLoadedSimulationModel(SimulationModel sm){
		loadedSimulationModels.put(sm.getName(), sm);
	}
	
	public void removeLoadedSimulationModel(String modelName){
		loadedSimulationModels.remove(modelName);
	}

	@Override
	public SimulationModel getLoadedSimulationModel(String modelName) {
		return loadedSimulationModels.get(modelName);
	}
	
	@Override
	public String[] getLoadedSimulationModelNames() {
		return loadedSimulationModels.keySet().toArray(new String[0]);
	}

	@Override
	public Map<String,Species> getLoadedSpecies() {
		Map<String,Species> speciesMap = new HashMap<String,Species>();

		// Species are merged by name across models. When two loaded models share a species name
		// only one entry remains, and which one depends on the map's iteration order.
		for (String model: loadedSimulationModels.keySet()){
			SimulationModel sm = loadedSimulationModels.get(model);
			for (Species species: sm.getSpecies()){
				if (!species.getName().equals("auxin_wall")) { // auxin_wall is left out
					speciesMap.put(species.getName(),species);
				}
			}
		}
		return speciesMap;		
	}
	
	@Override
	public Species[] getLoadedSpeciesArray() {		
		return getLoadedSpecies().values().toArray(new Species[0]);
	}
	
	@Override	
	public Parameter getLoadedParameter(String modelName, String parameter) {
		return loadedSimulationModels.get(modelName).getParameters().get(parameter);		
	}

	@Override
	public Record getLastAvailableRecord() {

		// Walks from the newest record back to index 0. A null result means no record in the store
		// has a geometry.
		for (int i=recordStore.size()-1; i>=0; --i) {
			Record r = recordStore.getRecord(i);
			if (r.getGeometry() != null) {
				return r;
			}
		}
		return null;
	}
	
	@Override
	public Record getRecord() {
		if (recordStore.size() > 0) {
			return recordStore.getRecord(recordStore.size()-1);
		}
		return null;
	}

	@Override
	public Record getRecord(int iteration) {
		// Indices at or past the store size give null rather than an exception.
		if (iteration < recordStore.size()) {
			return recordStore.getRecord(iteration);
		}
		return null;
		
	}
	
	public void setTissueFileInitialized(boolean b){
		tissueFileInitialised = b;
	}
	
	public boolean isTissueFileInitialized(){
		return tissueFileInitialised;
	}

	public void setSimulationInitialized(boolean b){
		simulationInitialised = b;
	}

	public boolean isSimulationInitialized(){
		return simulationInitialised;
	}
	
	public void setSimInProgress(boolean b){
		simInProgress = b;
	}

	public boolean isSimInProgress(){
		return simInProgress;
	}
	
	@Override
	public String getTissueFileName() {
		return tissueFileName;
	}

	public void setTissueFileName(String fileName){
		this.tissueFileName = fileName;
	}


	/**
	 * Adds a listener besides the one given at construction.
	 */
	public void addRecordStoreActionListener(RecordStoreActionListener l){
		recordStore.addListener(l);
	}

	@Override
	public SimulationRun getSimulationRun() {
		return null;
	}

	/**
	 * Resets the records, loaded models and settings of this sim run.
	 */
	public void clear() {
		// Available models, listeners and simID are kept. The timestep becomes 0.2, unlike the 0
		// set by the constructor.
		clearRecordStore();		
		loadedSimulationModels.clear();
		tissueFileInitialised = false;
		tissueFileName = null;
		simulationInitialised = false;
		currentIteration = 0;
        maxIterations = 0;
        timestep = 0.2;
	}

}
