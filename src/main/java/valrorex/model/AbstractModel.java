/*
 * Serves as the base of the application model that holds several simulation runs, each keyed by an
 * integer simID, and tells registered listeners about changes. Subclasses supply the per-run
 * operations declared abstract here, and each of them takes the simID of the run it acts on. This
 * class keeps the listener list and wraps every notification in an event that carries that simID.
 * The two shorter file-reading methods look up the run's current iteration and pass it to their
 * longer abstract forms.
 */
package valrorex.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;

import valrorex.model.objects.SimulationModel;
import valrorex.model.objects.Species;
import valrorex.model.recordstore.Record;
import valrorex.model.recordstore.RecordStoreActionListener;

public abstract class AbstractModel implements ITabHistDataProvider{

	/**
	 * Runs by simID. Subclasses must fill this map, because the shorter read methods call get on
	 * it and an unknown simID there ends in a NullPointerException.
	 */
	protected Map<Integer,SimulationRun> simulationRuns;
	protected PropertyChangeSupport propertyChangeSupport;
	
    public AbstractModel (){
    	propertyChangeSupport = new PropertyChangeSupport(this);
    }

    public abstract void clearRecordStore(int simID);
    
	public void addPropertyChangeListener(PropertyChangeListener listener) {
	    propertyChangeSupport.addPropertyChangeListener(listener);
	}
	public void removePropertyChangeListener(PropertyChangeListener listener) {
	    propertyChangeSupport.removePropertyChangeListener(listener);
	}


	/**
	 * PropertyChangeSupport skips firing when the old and new values are both non-null and equal,
	 * so an unchanged value reaches no listener.
	 */
	protected void firePropertyChange(int simID, String propertyName, Object oldValue, Object newValue){
		 TabPropertyChangeEvent pce = new TabPropertyChangeEvent(simID, this, propertyName, oldValue, newValue);
		 propertyChangeSupport.firePropertyChange(pce);

	}
	
	public abstract int setIncIteration(int simID,Record r);

	public abstract int setInitialRecord(int simID,Record r);
	
	public abstract void setMaxIterations(int simID, Integer no);
	
	public abstract Geometry getGeometry(int simID,int iteration);
	
	public void readGeometryFromFile(int simID, String filePath) throws Exception {
		// Uses the run's getIteration, which is one less than its record count, so the read is
		// aimed at the latest iteration.
		readGeometryFromFile(simID, filePath, simulationRuns.get(simID).getIteration());
	}
	
	public abstract void readGeometryFromFile(int simID, String filePath, int iteration) throws Exception;
	 
	public void readSpeciesFromFile(int simID, Species species, String filePath) throws Exception{
		readSpeciesFromFile(simID, species, filePath, simulationRuns.get(simID).getIteration());
	 }
	
	public abstract void readSpeciesFromFile(int simID, Species species, String filePath, int iteration) throws Exception;
	
	public abstract void clear(int simID);
	
	public abstract void setTissueFileName(int simID, String tfilename);
	public abstract String getTissueFileName(int simID);

	public abstract void setTimestep(int simID, Double ts);

	public abstract void setAvailableSimulationModel(int simID, SimulationModel sm);
	public abstract void clearAvailableSimulationModels(int simID);
	
	public abstract void setModelParameter(int simID, String modelName, String parName, String parValue);	

	public abstract void setModelLoaded(int simID, SimulationModel sm) throws Exception ;
	
	public abstract void setModelUnloaded(int simID, String modelName) throws Exception;
	
	public abstract int removeIterations(int simID, int no);
	
	public abstract boolean isExecutionAllowed(int simID);

	public abstract boolean isTissueFileInitialised(int simID);
	
	public abstract void setTissueFileInitialised(int simID, Record r);

	public abstract void createSimulationRun(int simID, RecordStoreActionListener listener);

	public abstract void removeSimulationRun(int simID);
	
	public abstract void setSimulationRun(int simID, SimulationRun simulationRun);
	
	public abstract void newSimulationRun(int id, RecordStoreActionListener listener);
	
}
