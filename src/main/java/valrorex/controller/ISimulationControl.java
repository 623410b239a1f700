package valrorex.controller;

import valrorex.model.SimulationRun;
import valrorex.model.objects.SimulationModel;

/**
 * These are the operations of ITabSimulationControl for a single simulation, without a simulation
 * ID.
 */
public interface ISimulationControl {
	/**
	 * Sets the max number of iterations.
	 * 
	 * @param maxIterations
	 *            the max number of iterations
	 */
	void setMaxIterations(int maxIterations);

	/**
	 * Sets the timestep between each simulation run iteration.
	 * 
	 * @param timestep
	 *            the timestep
	 */
	void setTimestep(double timestep);

	/**
	 * Performs a simulation run step (may be considered to constitute
	 * one or more simulation run iterations).
	 */
	void step();

	/**
	 * Cancels the simulation run.
	 */
	void cancel();


	/**
	 * Sets the path and name of the structure file (in the remote environment)
	 * that defines the initial spatial structure of the simulation regime and
	 * tissue (cell and medium). E.g. "/tmp/tissue01.dat"
	 * 
	 * @param tissueFileName
	 *            path and name of the structure file
	 */
	void setTissueFileName(String tissueFileName);

	/**
	 * Instructs the remote environment to build the tissue and model
	 * simulation (cell and medium) defined by the structure file (set in
	 * setTissueFileName)
	 */
	boolean initTissue();

	/**
	 * Parameter values travel as strings, whatever type the parameter has.
	 */
	void setModelParameter(String modelName, String parameter, String value);

	void loadSimulationModel(SimulationModel model);

	/**
	 * set the simulation run accosated with the simulation model
	 * @param simulationRun
	 */
	
	void setSimulationRun(SimulationRun simulationRun);
	
	boolean isConnected();
	
	void disconnectSimulation();

}
