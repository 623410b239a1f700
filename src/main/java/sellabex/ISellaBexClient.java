package sellabex;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;

import valrorex.model.Geometry;
import valrorex.model.Parameter;
import valrorex.model.objects.SimulationModel;
import valrorex.model.objects.Species;
import valrorex.model.recordstore.Record;

/**
 * Interface to perform all simulation-related access while communicating
 * with a simulation server. This interface must be implemented by all server APIs that actually
 * support simulation, although the requests sent over the network might look different. <br>
 * 
 * In particular, simulation-related means attempting to retrieve information and
 * make changes to a simulation being run in a simulation server, such as retrieving
 * the size and position of cells, the concentrations of species in each cell, and the
 * state of parameters and control variables during simulation.
 *
 */
public interface ISellaBexClient {
	
	/**
	 * Interface fields are implicitly public static final, so every implementation and caller
	 * shares these names.
	 */
	static final String NUM_ITERATIONS = "iterations";
	static final String TIMESTEP = "timestep";
	
	boolean isConnected();
	/**
	 * Closes the connection to as well as any resources associated with the
	 * remote host.
	 */
	void disconnect();
	
	/**
	 * Network failures surface as exceptions here, unlike disconnect, which declares none.
	 */
	void reconnect() throws UnknownHostException, IOException;
	
	/**
	 * Sets the tissue to load when a simulation is run.
	 * @param tissue
	 * 			Tissue.
	 * @return True if this operation was successful.
	 */
	boolean setTissueFile(String tissue);
	
	/**
	 * Adds a model to the simulation server.
	 * @param modelName
	 * 			The model to add.
	 */
	void addModelByName(String modelName);

	/**
	 * Adds a model to the simulation server.
	 * 
	 * @param model
	 * 			Model to add.
	 * @return false if model already loaded.
	 */
	boolean addModel(SimulationModel model);
	
	/**
	 * Adds a model, sending only the parameters whose values differ from defaultModel's.
	 */
	boolean addEditedModel(SimulationModel editedModel, SimulationModel defaultModel);
	
	/**
	 * Boolean result; parameter values travel as text.
	 */
	boolean setParameter(String target, String parameter, String value);
	
	/**
	 * Sets the number of iterations that the simulation will run.
	 * @param num
	 * 			The number of iterations to run.
	 */
	int setIterations(int num); 
	
	/**
	 * Allows the client to inform the server of the current iteration that should
	 * be presented as the "latest" one.
	 */
	void setCurrentIteration(int iteration);
	
	/**
	 * Allows the user to change the simulation's timestep.
	 * @param timestep
	 * 			The new timestep.
	 * @return The previous timestep.
	 */
	double setTimestep(double timestep);
	
	String getHostname();
	
	/** 
	 * This method will return a collection of String instances each one
	 * representing the name of a single simulation model.
	 * @return
	 * 			An array of strings that name the models.
	 */
	String[] getAvailableModelsNames() throws IOException;
	
	/** 
	 * Returns the default parameters of a model, mapped by parameter name.
	 * @param modelName
	 * 			The model to be queried.
	 * @return
	 * 			A map of parameter names to Parameter instances holding their default values.
	 */
	Map<String, Parameter> getModelDefaultParameters(String modelName) throws Exception;

	/**
	 * Retrieves the species of the given type managed by a model, for representing them in the GUI.
	 * @param model
	 * 			The model to be queried.
	 * @param type
	 * 			The kind of species to retrieve.
	 * @return
	 * 			The species managed by the model, mapped by name.
	 */
	Map<String, Species> getModelSpecies(String model, Species.Type type);
	
	/**
	 * Retrieves the names of all species of a model.
	 * @return A list of species names as defined in the model.
	 */
	String[] getAllModelSpeciesNames(String model);
	
	/**
	 * Returns names only, unlike getModelSpecies, which returns Species objects.
	 */
	String[] getModelCellSpeciesNames(String model);
	
	/**
	 * May throw, unlike the other per-model queries.
	 */
	SimulationModel getSimulationModel(String model) throws Exception;

	/**
	 * Retrieves the species loaded in the server.
	 */
	Set<Species> getLoadedSpecies();
	
	/**
	 * Sets a species value within a particular cell.
	 * @param cell
	 * 			The tissue cell.
	 * @param species
	 * 			The species.
	 * @param value
	 * 			The value to assign.
	 */
	void setCellSpeciesValue(String cell, String species, double value);
	
	/**
	 * Performs an actual retrieval of the geometry from the simulation server.
	 * @return A hash of all objects in the tissue mapped to their data. Objects
	 * 			must have the form CellName->Radius;X;Y;Z
	 */
	String getGeometry();
	/**
	 * Retrieves the entire record for all cells.
	 */
	Record getRecord(); 
	
	/**
	 * Retrieves values of a specific species in all cells.
	 */
	Record getRecord(Geometry geometry, Species species);
	
	/** Returns the current iteration of the simulation. */
	int getCurrentIteration();

	double getTimestep(); 
	
	/**
	 * Returns the raw text of the value; callers parse it themselves.
	 */
	String getParameter(String target, String param);
	
	void reset();
	
	/**
	 * Performs one step of the simulation and returns the current
	 * iteration number.
	 */
	int step();
	
	/**
	 * Boolean result; see initSimulation.
	 */
	boolean initTissue();
	
	/**
	 * Boolean result; see initTissue.
	 */
	boolean initSimulation();
	
	/**
	 * Enables or disables the growth of the tissue during simulation.
	 * 
	 * @param startGrowth
	 * 		Set to true to start the growth, set to false in order to stop it.
	 * 
	 * @return The state of growth after the change.
	 */
	boolean setGrowth(boolean startGrowth);
	
	/**
	 * Tells whether the tissue's geometry has changed between the latest iteration and the
	 * last one.
	 * @return True if the tissue's geometry changed over the last step.
	 */
	boolean geometryChanged();
}
