package valrorex.model;

import java.util.List;
import java.util.Map;

import valrorex.model.objects.SimulationModel;
import valrorex.model.objects.Species;
import valrorex.model.recordstore.Record;

/**
 * This interface will be used to interact (for reading) with particular tab.
 * ITabDataProvider differs from ITabHistDataProvider in way that it dont provide full history data,
 * but basically it provides everything else. In fact, from this (ITabDataProvider)  the one (uniterested in history) dont
 * actually notice difference there are several sim-runs. We implement both ITabHistDataProvider and ITabDataProvider in model
 * @see ITabHistDataProvider
 *
 */
public interface ITabDataProvider {

	/**
	 * Every call names the run through simID. The method set mirrors IDataProvider, so a caller
	 * sees one run at a time.
	 */
	public String[] getAvailableModelNames(int simID);
	
	public int getIteration(int simID);
	
	public int getMaxIterations(int simID);

	public double getTimestep(int simID);

	public Map<String, Parameter> getModelDefaultParameters(int simID, String modelName);
	
	public List<Species> getModelSpecies(int simID, String modelname);
	
	public SimulationModel getAvailableSimulationModel(int simID, String modelName); 
	
	public SimulationModel getLoadedSimulationModel(int simID, String modelName);
	
	public String[] getLoadedSimulationModelNames(int simID);
	
	public Map<String, Species> getLoadedSpecies(int simID);
	
	public Species[] getLoadedSpeciesArray(int simID);
	
	public Parameter getLoadedParameter(int simID, String modelName, String parameterName);
	
	/**
	 * In SimulationRun the newest record that has a geometry, which can be older than the newest
	 * record returned by getRecord.
	 */
	public Record getLastAvailableRecord(int simID);
	
	public Record getRecord(int simID);
	
	public SimulationRun getSimulationRun(int simID);

}
