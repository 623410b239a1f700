package valrorex.controller;

import valrorex.model.SimulationRun;
import valrorex.model.objects.SimulationModel;
import valrorex.model.objects.Species;

/**
 * This is the per-run control interface, where every call names its simulation run by simID.
 * Unlike ISimulationControl, initTissue here returns no result.
 */
public interface ITabSimulationControl {
	/**
	 * Performs a simulation run step (may be considered to constitute one or
	 * more simulation run iterations).
	 * 
	 * @param simID
	 *            ID of the simulation run
	 */
	public void step(int simID);
	
	/**
	 * Performs a simulation run step (may be considered to constitute one or
	 * more simulation run iterations), not blocking.
	 * 
	 * @param simID
	 *            ID of the simulation run
	 */
	public void stepNonBlocking(int simID);

	/**
	 * Cancels the simulation run.
	 * 
	 * @param simID
	 *            ID of the simulation run
	 */
	public void cancel(int simID);

	/**
	 * Sets the simulation initialisation status for this simulation run.
	 * 
	 * @param simID
	 *            ID of the simulation run
	 */
	public void setSimulationInitialised(int simID);

	/**
	 * Sets the path and name of the structure file (in the remote environment)
	 * that defines the initial spatial structure of the simulation regime and
	 * tissue (cell and medium).
	 * 
	 * @param simID
	 *            ID of the simulation run
	 */
	public void setTissueFileName(int simID, String tissueFileName);

	/**
	 * Returns the path and name of the structure file (in the remote
	 * environment) that defines the initial spatial structure of the
	 * simulation regime.
	 * 
	 * @param simID
	 *            ID of the simulation run
	 * @return the name/path to the remote structure file
	 */
	public String getTissueFileName(int simID);

	/**
	 * Instructs the remote environment to build the tissue and model
	 * simulation, as defined by the structure file (set in setTissueFileName).
	 * 
	 * @param simID
	 *            ID of the simulation run
	 */
	public void initTissue(int simID);

	/**
	 * Sets the value of one of the parameters of the simulation model.
	 * 
	 * @param simID
	 *            ID of the simulation run
	 * @param modelName
	 *            name of the model
	 * @param parameter
	 *            name of the parameter to be changed
	 * @param value
	 *            new parameter value (as a string)
	 */
	public void setModelParameter(int simID, String modelName, String parameter, String value);

	/**
	 * Sets the max number of iterations.
	 * 
	 * @param simID
	 *            ID of the simulation run
	 * @param maxIterations
	 *            the max number of iterations
	 */
	public void setMaxIterations(int simID, int maxIterations);

	/**
	 * Sets the timestep between each simulation run iteration.
	 * 
	 * @param simID
	 *            ID of the simulation run
	 * @param timestep
	 *            the timestep
	 */
	public void setTimestep(int simID, double timestep);

	/**
	 * Check connection
	 * @param simID ID of the simulation run
	 */

	boolean isConnected(int simID);

	/**
	 * Disconnect client
	 * @param simID ID of the simulation run
	 */
	public void disconnectSimulation(int simID);

	/**
	 * Sets the current iteration.
	 * 
	 * @param simID
	 *            ID of the simulation
	 * @param iteration
	 *            the iteration
	 */
	abstract public void setIteration(int simID, int iteration);

	/**
	 * Updates the data bindings of a species for the specified simulation.
	 * 
	 * @param simID
	 *            ID of the simulation
	 * @param species
	 *            the species
	 */
	public void updateData(int simID, Species species);

	/**
	 * Updates the data bindings for the specified simulation.
	 * 
	 * @param simID
	 *            ID of the simulation
	 */
	public void updateData(int simID);


	/**
	 * load a simulation model
	 * @param simID ID of the simulation run
	 * @param sm the simulation model
	 * 
	 */
	public void loadSimulationModel(int simID, SimulationModel sm);
	
	/**
	 * This overload loads the server's model of that name instead of a SimulationModel object.
	 */
	public void loadSimulationModel(int simID, String modelName);
	
	/**
	 * A model is unloaded by its name, while loading takes an object or a file name.
	 */
	public void unloadSimulationModel(int simID, String modelName);
	
	/**
	 * categories and valueCat are separate arrays, and this signature does not tie their lengths
	 * together.
	 */
	public void setCellCarrier(int simID,String[] categories, boolean[] valueCat);

	/**
	 * set the simulation run accosated with the simulation model
	 * @param simID ID of the simulation run
	 * @param simulationRun
	 */
	
	void setSimulationRun(int simID, SimulationRun simulationRun);
	
	/**
	 * Set the growth model
	 * @param simID ID of the simulation run
	 * @param growth
	 * 		true if control actions should be sent
	 * 
	 */
	abstract public void setGrowth(int simID, boolean growth);
	
}
