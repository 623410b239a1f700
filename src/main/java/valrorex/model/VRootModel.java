/*
 * Keeps one SimulationRun per integer simulation ID in a map and forwards each read and write to
 * the run for that ID. Most setters change the run's state and then call firePropertyChange with
 * the simID and a property name such as "Iteration" or "ModelLoaded", so listeners see changes in
 * the order the setters run. A run must be registered through createSimulationRun,
 * setSimulationRun or newSimulationRun before its ID is used. Most methods dereference the map
 * lookup directly, so an unknown ID throws a NullPointerException; getTissueFileName,
 * getRecord(simID, iteration), getRecordCount and getLastAvailableRecord return null or -1
 * instead.
 */
package valrorex.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valrorex.model.objects.SimulationModel;
import valrorex.model.objects.Species;
import valrorex.model.recordstore.IRecordStore;
import valrorex.model.recordstore.Record;
import valrorex.model.recordstore.RecordStoreActionListener;
import valrorex.model.recordstore.SpeciesRecord;

public class VRootModel extends AbstractModel {
	
    public VRootModel() {
        simulationRuns = new HashMap<Integer, SimulationRun>();
    }
    
    /**
     * Create a new simulation run for the given SimID. Notify the Controller and
     * View.
     */
    public void createSimulationRun(int simID, RecordStoreActionListener rsal) {
    	SimulationRun sr = new SimulationRun(rsal, simID);
        // Any run already stored under this simID is replaced outright; its available models are
        // not carried over, unlike in newSimulationRun.
        simulationRuns.put(simID, sr);
        // The new value true marks a run built here, while setSimulationRun fires the same
        // property name with false.
        firePropertyChange(simID, "SRCreated", null, true);
    }

    /**
     * Remove the SimulationRun with the specified SimID. Notify the Controller
     * and View.
     */
    public void removeSimulationRun(int simID) {
    	simulationRuns.remove(simID);
        // Fires even when no run was stored under simID, since the result of remove is ignored.
        firePropertyChange(simID, "SRRemoved", null, true);
    }
    
    /**
     * Set the iteration updated flag to true
     * 
     * @param r The newly added record in the recordstore
     */
    public void setIterationUpdated(int simID, Record r) {
    	SimulationRun sr = simulationRuns.get(simID);
    	Record updatedRecord = sr.setIterationUpdated(r);
        // Listeners receive the record returned by the run's setIterationUpdated, not the argument
        // r.
        firePropertyChange(simID, "IterationUpdated", null, updatedRecord);
    }

    /**
     * Set an incremental iteration
     * 
     * @param r
     * @return the new iteration number
     */
	public int setIncIteration(int simID, Record r) {
		SimulationRun sr = simulationRuns.get(simID);
		sr.setIncIteration(r);
        firePropertyChange(simID, "IncIteration", null, r);
        // Read after the event is fired, so the returned number is the run's iteration once
        // listeners have been notified.
        return sr.getIteration();
	}

	/**
	 * Add the initial Record to the Simulation Run's RecordStore.
	 * 
	 * @param simID
	 * @param r
	 */
	public int setInitialRecord(int simID, Record r) {
		SimulationRun sr = simulationRuns.get(simID);
		// No property change is fired here, unlike setIncIteration.
		sr.setInitialRecord(r);
		return sr.getIteration();
	}
	
	/**
	 * Remove all iterations starting from a certain starting iterations for
	 * a given simulation
	 * 
	 * @param simID
	 * @param startingIteration
	 * @return The number of remaining iterations
	 */
	public int removeIterations(int simID, int startingIteration) {
		IRecordStore irs = simulationRuns.get(simID).getRecordStore();
		irs.removeRecordsStartingFrom(startingIteration);
		// No event is fired, so listeners are not told that records were dropped.
		return irs.size();
	}

    /**
     * Set max number of iterations. Notify the Controller and View.
     */
    public void setMaxIterations(int simID, Integer iterations) {
        simulationRuns.get(simID).setMaxIterations(iterations);
        firePropertyChange(simID, "MaxIterations", "", iterations);
    }

    /**
     * Set iteration. Notify the Controller and View.
     */
    public void setIteration(int simID, Integer iteration) {
        simulationRuns.get(simID).setIteration(iteration);
        firePropertyChange(simID, "Iteration", "", iteration);
    }

	public String[] getLoadedModelNames(int simID) {
		// Name order follows the key set order of the run's loaded-model map.
		return simulationRuns.get(simID).getLoadedSimulationModels().keySet().toArray(new String[0]);
	}

    /**
     * Set the new simulation status. Notify the Controller and View.
     */
    public void setSimulationInitialised(int simID, Boolean onOff) {
        simulationRuns.get(simID).setSimulationInitialized(onOff);
        firePropertyChange(simID, "SimulationInitialised", null, onOff.booleanValue());
    }
    
    /**
     * Add a model to the simulation run
     * 
     * @param simID
     * @param sm
     * @throws Exception 
     */
    public void setModelLoaded(int simID, SimulationModel sm) throws Exception {
    	// Checked before the map lookup, so a null model leaves the run untouched and fires no
    	// event.
    	if (sm == null) {
			throw new Exception("Model name does not correspond to any available models");
		}

    	simulationRuns.get(simID).addLoadedSimulationModel(sm);

    	firePropertyChange(simID, "ModelLoaded", null, sm);
    }
    
	@Override
	public void setModelUnloaded(int simID, String modelName) {
		// Only a loaded model is removed and announced; otherwise a message is printed and no
		// event fires.
		if (simulationRuns.get(simID).getLoadedSimulationModels().containsKey(modelName)) {
			simulationRuns.get(simID).removeLoadedSimulationModel(modelName);
	    	firePropertyChange(simID, "ModelUnloaded", null, modelName);
		} else {
			System.out.println("VRootModel.setModelUnloaded: model <"+modelName+"> was not loaded!");
		}
		
	}


    /**
     * Set timestep
     */
    public void setTimestep(int simID, Double timestep) {
    	// Captured before the update so the event carries both the old and the new timestep.
    	double oldTimestep = simulationRuns.get(simID).getTimestep();
    	simulationRuns.get(simID).setTimestep(timestep);
        firePropertyChange(simID, "Timestep", oldTimestep, timestep);
    }
    
    /**
     * Set the tissue filename
     */
	@Override
	public void setTissueFileName(int simID, String fileName) {
    	String oldTissueFileName = simulationRuns.get(simID).getTissueFileName();
    	simulationRuns.get(simID).setTissueFileName(fileName);
	    firePropertyChange(simID, "TissueFileName", oldTissueFileName, fileName);
	}

	/*
	 * Get the tissue filename
	 */
	@Override
	public String getTissueFileName(int simID) {
		// An unknown simID makes get return null; the resulting exception is turned into a null
		// result.
		try {
			return simulationRuns.get(simID).getTissueFileName();
		} catch (Exception e) {
			return null;
		}
	}
    
    /**
     * Set a model parameter value.
     */
    public void setModelParameter(int simID, String modelName, String parameterName, String value) {
    	try {
    		// If modelName is not loaded, sm is null, the put below throws, the trace is printed
    		// and no event fires.
    		SimulationModel sm = simulationRuns.get(simID).getLoadedSimulationModels().get(modelName);
        	Parameter p = new Parameter(parameterName,value);
    		// A parameter with the same name replaces the earlier entry in the model's map.
    		sm.getParameters().put(parameterName, p);
        	firePropertyChange(simID, "ParameterSet", "", p);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    
    /**
     * Add an available SimulationModel to the simulation run
     * @param simID
     * @param sm
     */
    public void setAvailableSimulationModel(int simID, SimulationModel sm) {
    	simulationRuns.get(simID).getAvailableSimulationModel(sm.getName());
        // The model is added before the event, so listeners can already find it in the run.
        simulationRuns.get(simID).addAvailableSimulationModel(sm);
        firePropertyChange(simID, "AvailableSimulationModel", "", sm);
    }
    
    /**
     * Notify listeners of an available tissue file
     * @param simID
     * @param tissueName
     */
    public void setAvailableTissueFile(int simID, String tissueName) {
        // Nothing is stored; the tissue name only reaches listeners through the event.
        firePropertyChange(simID, "AvailableTissueFile", "", tissueName);
    }
    
    /**
     * Clear the VRootModel's available SimulationModels list<br/>
     * 
     * @param simID
     */
    public void clearAvailableSimulationModels(int simID) {
    	simulationRuns.get(simID).clearAvailableSimulationModels();
        // The new value null only signals that the list changed; listeners must query the run for
        // its contents.
        firePropertyChange(simID, "AvailableSimulationModelsChanged", "", null);
    }
    
	/**
	 * Get the species record for a simulation at the current iteration
	 * 
	 * @param simID
	 * @param species
	 * @return the species record at the current iteration
	 */
	public SpeciesRecord getSpeciesRecord(int simID, Species species) {
		// Uses the run's current iteration, so results change after setIteration or
		// setIncIteration.
		return getSpeciesRecord(simID, species, simulationRuns.get(simID).getIteration());
	}

	/**
	 * Get the species record for a simulation at an iteration
	 * @param simID
	 * @param species
	 * @param iteration
	 * @return the species at the specified iteration
	 */
	public SpeciesRecord getSpeciesRecord(int simID, Species species, int iteration) {
		return simulationRuns.get(simID).getSpeciesRecord(species, iteration);
	}    

    @Override
    public void clear(int simID) {
	}

	@Override
	public int getMaxIterations(int simID) {
		return simulationRuns.get(simID).getMaxIterations();
	}

	@Override
	public Geometry getGeometry(int simID, int iteration) {
		return simulationRuns.get(simID).getRecordStore().getRecord(iteration).getGeometry();
	}

	@Override
	public void readGeometryFromFile(int simID, String cellSetFile, int iteration) throws Exception {
		Record r = null;
		// A new record is appended when the store is empty or iteration equals its size; a smaller
		// iteration reuses the stored record; a larger one throws. With size 3: iteration 3
		// appends, iteration 1 reuses record 1, iteration 5 throws. With size 0, any iteration
		// value appends.
		if ((simulationRuns.get(simID).getRecordStore().size() != 0) && (iteration != simulationRuns.get(simID).getRecordStore().size())) {
			if (iteration < simulationRuns.get(simID).getRecordStore().size()) {
				r = simulationRuns.get(simID).getRecordStore().getRecord(iteration);
			} else {
				throw new Exception("You can't set the geometry for more than one iteration away");
			}
		} else {
			r = new Record(null);
			simulationRuns.get(simID).getRecordStore().addRecord(r);
		}
		// The record is appended before the file is read, so a failing read leaves the new record
		// in the store.
		r.setGeometryFromFile(cellSetFile);
	}

	@Override
	public void readSpeciesFromFile(int simID, Species species, String csvFile, int iteration) throws Exception {
		Record r = null;
		// Picks the record by the same rule as readGeometryFromFile: append at size or on an empty
		// store, reuse below size, throw above it.
		if ((simulationRuns.get(simID).getRecordStore().size() != 0) && (iteration != simulationRuns.get(simID).getRecordStore().size())) {
			if (iteration < simulationRuns.get(simID).getRecordStore().size()) {
				r = simulationRuns.get(simID).getRecordStore().getRecord(iteration);
			} else {
				throw new Exception("You can't set the a species record for more than one iteration away");
			}
		} else {
			r = new Record(null);
			simulationRuns.get(simID).getRecordStore().addRecord(r);
		}
		// As with geometry, a record appended above stays in the store if reading the CSV fails.
		r.setCellRecordFromCSV(species, csvFile);
	}

	@Override
	public void clearRecordStore(int simID) {
		simulationRuns.get(simID).clearRecordStore();
	}

	public boolean isSimInProgress(int simID) {
		return simulationRuns.get(simID).isSimInProgress();
	}

	public void setSimInProgress(int simID, Boolean simInProgress) {
		// Read before the update so the event carries the previous flag.
		boolean oldValue = simulationRuns.get(simID).isSimInProgress();
		simulationRuns.get(simID).setSimInProgress(simInProgress);
		firePropertyChange(simID, "SimInProgress", oldValue, simInProgress);
	}

	public void setSSCConnected(int simID, Boolean onOff) {
		firePropertyChange(simID, "SSCConnected", null, onOff);
	}

	@Override
	public void setTissueFileInitialised(int simID, Record r) {
		// The flag becomes true only when the record has a real iteration, not
		// Record.NO_ITERATION.
		simulationRuns.get(simID).setTissueFileInitialized(r.getIteration() != Record.NO_ITERATION);
		// The old value is always reported as false, whatever the previous flag was.
		firePropertyChange(simID, "TissueFileInitialised", false, r);
	}

	@Override
	public boolean isTissueFileInitialised(int simID) {
		return simulationRuns.get(simID).isTissueFileInitialized();
	}

	@Override
	public boolean isExecutionAllowed(int simID) {
		// Execution needs both an initialised tissue file and at least one loaded model.
		if ( isTissueFileInitialised(simID) && getLoadedSimulationModelNames(simID).length > 0)
			return true;
		return false;
	}
	@Override
	public Record getRecord(int simID, int iteration) {
		try {
			return simulationRuns.get(simID).getRecord(iteration);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String[] getAvailableModelNames(int simID) {
		return null;
	}

	@Override
	public int getIteration(int simID) {
		return simulationRuns.get(simID).getIteration();
	}

	@Override
	public Map<String, Parameter> getModelDefaultParameters(int simID, String modelName) {
		return getAvailableSimulationModel(simID, modelName).getParameters();
	}

	@Override
	public List<Species> getModelSpecies(int simID, String modelName) {
		return simulationRuns.get(simID).getModelSpecies(modelName);
	}

	@Override
	public SimulationModel getAvailableSimulationModel(int simID, String modelName) {
		return null;
	}

	@Override
	public SimulationModel getLoadedSimulationModel(int simID, String modelName) {
		return simulationRuns.get(simID).getLoadedSimulationModel(modelName);
	}

	@Override
	public String[] getLoadedSimulationModelNames(int simID) {
		return simulationRuns.get(simID).getLoadedSimulationModelNames();
	}

	@Override
	public Map<String, Species> getLoadedSpecies(int simID) {
		return simulationRuns.get(simID).getLoadedSpecies();
	}

	@Override
	public Species[] getLoadedSpeciesArray(int simID) {
		return simulationRuns.get(simID).getLoadedSpeciesArray();
	}

	@Override
	public Parameter getLoadedParameter(int simID, String modelName, String parameter) {
		return simulationRuns.get(simID).getLoadedParameter(modelName, parameter);
	}

	@Override
	public Record getLastAvailableRecord(int simID) {
		// The containsKey guard makes an unknown simID return null instead of throwing.
		if (simulationRuns.containsKey(simID)) {
			return simulationRuns.get(simID).getLastAvailableRecord();
		}
		return null;
	}

	@Override
	public Record getRecord(int simID) {
		return simulationRuns.get(simID).getRecord();
	}

	@Override
	public SimulationRun getSimulationRun(int simID) {
		return simulationRuns.get(simID);
	}
	
	@Override
	public void setSimulationRun(int simID, SimulationRun sr) {
		// Replaces any run under simID as given, and fires SRCreated with false to tell it apart
		// from createSimulationRun.
		this.simulationRuns.put(simID, sr);
		firePropertyChange(simID, "SRCreated", null, false);
	}

	public void SSCConnected(int simID, Boolean onOff) {
		// Fires the same event as setSSCConnected and stores nothing.
		firePropertyChange(simID, "SSCConnected", null, onOff);
	}
	
	@Override
	public double getTimestep(int simID) {
		return simulationRuns.get(simID).getTimestep();
	}

	@Override
	public int getSimulationRunCount() {
		return simulationRuns.size();
	}

	@Override
	public int getRecordCount(int simID) {
		try {
			return simulationRuns.get(simID).getRecordStore().size();
		} catch (Exception e) {
			// -1 marks an unknown simID, because the failed lookup throws inside the try.
			return -1;
		}
	}

	@Override
	public boolean hasSimID(int simID) {
		return simulationRuns.containsKey(simID);
	}

	@Override
	public void newSimulationRun(int simID, RecordStoreActionListener rsal) {
		SimulationRun nsr = new SimulationRun(rsal, simID);
		
		// When replacing a run, the new run takes the old run's available models before the old
		// one is removed; no event is fired here.
		if (simulationRuns.containsKey(simID)) {
			// Carry the available simulation models over from the replaced run
			nsr.setAvailableSimulationModels(simulationRuns.get(simID).getAvailableSimulationModels());
			simulationRuns.remove(simID);
		}		
		simulationRuns.put(simID, nsr);
	}

}
