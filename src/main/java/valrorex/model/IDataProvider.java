/*
 * Declares the read-only queries for one simulation run: its models, species, parameters, records
 * and tissue file name, all without taking a simID.
 */
package valrorex.model;

import java.util.List;
import java.util.Map;

import valrorex.model.objects.SimulationModel;
import valrorex.model.objects.Species;
import valrorex.model.recordstore.Record;

public interface IDataProvider {

	public String[] getAvailableModelNames();
	
	public int getIteration();
	
	public int getMaxIterations();  
	
	public Map<String, Parameter> getModelDefaultParameters(String modelName);
	
	public List<Species> getModelSpecies(String modelname);
	
	public SimulationModel getAvailableSimulationModel(String modelName); 
	
	public SimulationModel getLoadedSimulationModel(String modelName);
	
	public String[] getLoadedSimulationModelNames();
	
	public Map<String, Species> getLoadedSpecies();
	
	public Species[] getLoadedSpeciesArray();
	
	public Parameter getLoadedParameter(String modelName, String parameterName);
	
	/**
	 * In SimulationRun this is the newest record that has a geometry, found by scanning backwards.
	 */
	public Record getLastAvailableRecord();
	
	public Record getRecord();
	
	public String getTissueFileName();
	
	public SimulationRun getSimulationRun();
	
	
}
