/*
 * Bundles a simulation run with a configuration map of serializable values and a figure, so the
 * three can be serialized together as one object.
 */
package valrorex.model;

import java.io.Serializable;
import java.util.Map;

import visualiser.Figure;

public class SimulationRecord implements Serializable {
	private static final long serialVersionUID = -2166976782150067557L;
	private SimulationRun simulationRun;
	private Map<String, Serializable> configuration;
	private Figure figure;	
	
	/**
	 * Keeps the given references as they are; nothing is copied or checked for null.
	 */
	public SimulationRecord(SimulationRun simRun,
			Map<String, Serializable> configuration,
			Figure figure) {
						
		this.simulationRun = simRun;
		this.configuration = configuration;
		this.figure = figure;		
	}

	public SimulationRun getSimulationRun() {
		return this.simulationRun;
	}

	public Map<String, Serializable> getConfiguration() {
		return this.configuration;
	}

	public Figure getFigure() {
		return this.figure;
	}

	} // End of class
