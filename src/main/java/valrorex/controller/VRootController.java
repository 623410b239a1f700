/*
 * Connects the simulation views to one remote simulation client per simID: it keeps a map from
 * simID to client and, for most server operations, wraps the client call and the matching
 * setModelProperty notification in a Runnable queued on that simID's queue. Getters mostly read
 * the model's SimulationRun directly and run on the caller's thread. createSimulationRun must be
 * called first for a simID, because it builds the client, registers it, creates the queue and the
 * model run, and queues the loading of model and tissue names. fireCellSpeciesUpdated takes record
 * edits made in the model and sends them back to the server.
 */
package valrorex.controller;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valrorex.model.Parameter;
import valrorex.model.SimulationRun;
import valrorex.model.TabPropertyChangeEvent;
import valrorex.model.objects.SimulationModel;
import valrorex.model.objects.Species;
import valrorex.model.recordstore.Record;
import valrorex.model.recordstore.RecordStoreActionListener;

import sellabex.AbsSellaBexClient;
import sellabex.SellaBexHTTPClient;

/**
 * Controller in the vRoot model (see MVC-design pattern for further information)
 */
public class VRootController extends AbstractController{


	/**
	 * One client per simID, added in createSimulationRun and dropped in removeSimulationRun or
	 * removeAllSimulationRuns. Most methods call get(simID) without checking, so an unknown simID
	 * gives null and the following call throws NullPointerException.
	 */
	private Map<Integer, AbsSellaBexClient> sscConnections;
		
	//host and port of the server we have a connection to
	private static String SERVER_NAME = "http://sim-host.example"; 
	/**
	 * Static like SERVER_NAME, so setServerName and setServerPort affect every controller. Only
	 * clients built later in createSimulationRun use the new values; existing connections keep
	 * theirs.
	 */
	private static int SERVER_PORT = 80;
	
	/**
	 * Created empty by loadUserSettings on each construction. getUserSettings hands out this live
	 * map, so changes made by callers show up here.
	 */
	private Map<String,String> userSettings;
	
	/**
	 * Property names passed to setModelProperty or propertyChange. The value sent with each
	 * depends on the key, e.g. a Record (possibly null) for INC_ITERATION, an Integer for
	 * MAX_ITERATIONS and a Boolean for SSC_CONNECTED.
	 */
	public static final String TISSUE_FILE_NAME = "TissueFileName";

	public static final String PARAMETER_SET = "ParameterSet";
	public static final String CURRENT_SIMULATION_RUN_CHANGED = "SimulationRunChanged";

	public static final String MODEL_LOADED = "ModelLoaded";
	public static final String MODEL_UNLOADED = "ModelUnloaded";
	public static final String RECORD_UPDATED = "RecordUpdated";
	public static final String AVAILABLE_SIMULATION_MODEL = "AvailableSimulationModel";
	public static final String AVAILABLE_TISSUE_FILE = "AvailableTissueFile";
	public static final String AVAILABLE_SIMULATION_MODELS_CHANGED = "AvailableSimulationModelsChanged";
	public static final String MAX_ITERATIONS = "MaxIterations";
	/** new data available */
	public static final String INC_ITERATION = "IncIteration";
	/** an earlier iteration loaded*/
	public static final String ITERATION_UPDATED = "IterationUpdated";
	/** current iteration changed */
	public static final String ITERATION = "Iteration";
	public static final String SIMULATION_INITIALISED ="SimulationInitialised";
	public static final String SIMULATION_IN_PROGRESS = "SimInProgress";
	public static final String TIMESTEP = "Timestep";
	public static final String MODEL_SPECIES_NAMES = "ModelSpeciesNames";
	public static final String TISSUE_FILE_INITIALISED = "TissueFileInitialised";
	public static final String SSC_CONNECTED = "SSCConnected";	
	public static final String SIMULATION_RUN_CREATED = "SRCreated";
	public static final String SIMULATION_RUN_REMOVED = "SRRemoved";
	
	/**
	 * The queue list must exist before any method that queues work; loadUserSettings only fills
	 * userSettings.
	 */
	public VRootController(){
		rbql = new RunnableBlockingQueueList("VRC");
		sscConnections = new HashMap<Integer,AbsSellaBexClient>();
		loadUserSettings();
	}


	public Map<String,String> getUserSettings(){
		return userSettings;
	}
	
	private void loadUserSettings(){
		userSettings = new HashMap<String,String>();
	}

	private void saveUserSettings(){
		
	}
	
	/**
	 * Sets a new simulation run to the controller
	 */
	@Override
	public void setSimulationRun(int simID, SimulationRun simRun){
		// Pushes a run's state to the client already registered for simID: species data from the
		// current record, the timestep, and each loaded model paired with its available
		// counterpart. It then listens for record edits. The first exception, such as a missing
		// client, is printed and the remaining pushes are skipped.
		try{
			// A loaded run keeps the simID it was saved under; its cell edits must reach this tab.
			simRun.setSimID(simID);
			AbsSellaBexClient ssc = sscConnections.get(simID);
			Record r = simRun.getRecord();
			for (Species s: r.getSpecies()){
				ssc.setSpeciesData(s.getName(), r.getSpeciesData(s));
			}
			ssc.setTimestep(simRun.getTimestep());
			for (SimulationModel sm: simRun.getLoadedSimulationModels().values()) {
				ssc.addEditedModel(simRun.getAvailableSimulationModel(sm.getName()), sm);
			}
			simRun.addRecordStoreActionListener(this);
		} catch (Exception e){
			e.printStackTrace();
		}
		// Outside the try, so the run reaches the model even when pushing it to the server failed.
		model.setSimulationRun(simID, simRun);
	}
	
	
	/**
	 * Returns a simulation run to the caller
	 */
	@Override
	public SimulationRun getSimulationRun(int simID){
		return model.getSimulationRun(simID);
		
	}	
	
	/**
	 * Creates a new SimulationRun
	 */
	@Override
	public void createSimulationRun(int simID) {
		// Any exception, including one from the client constructor, ends with SSC_CONNECTED false.
		// In that case later steps such as creating the queue or the model run may not have
		// happened.
		try {
			consO.printlnStd(simID, "Establishing server connection...");
			
			
			//create a SSC
			AbsSellaBexClient ssc = new SellaBexHTTPClient(simID, SERVER_NAME, SERVER_PORT, null);
			
			//connection may not be already used
			if (sscConnections.containsKey(simID)){
			    System.err.println("VRootController.createSimulationRun("+simID+")"+
			    " error, non-unique simID.");
			    // A second create with the same simID disconnects the old client; the put below
			    // then replaces it with the new one.
			    sscConnections.get(simID).disconnect();
				}
			
			sscConnections.put(simID, ssc);
			setModelProperty(SSC_CONNECTED,simID, true); //transmit to GUI
			
			//create RunnableBlockingQueue for this simID
			rbql.createQueue(simID);
			
			// The model run is created before the name-loading tasks are queued. Those tasks are
			// queued models first, then tissue names.
			model.createSimulationRun(simID,this);
						
			loadAvailableModels(simID);
			loadAvailableTissueNames(simID);
			
		}catch (Exception e){
			setModelProperty(SSC_CONNECTED,simID, false); //transmit to GUI
			
		}
	}


	/**
	 * Asks the server to add the model by name, then fetches its description for MODEL_LOADED.
	 * loadSimulationModel(int, String) does the reverse: it fetches first and then calls addModel.
	 */
	public void setModel(int simID, final String modelName) {
		Runnable r = new Runnable() {

			@Override
			public String toString(){
				return "setModel(" + simID + ", " + modelName + ")";
			}
			
			@Override
			public void run() {				
				try {
					sscConnections.get(simID).addModelByName(modelName);
					SimulationModel sm = sscConnections.get(simID).getSimulationModel(modelName);
					setModelProperty(MODEL_LOADED, simID, sm);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
		
		rbql.addRunnableToQueue(simID,r);

	}

	/**
	 * get runnable to step the simulation 
	 */
	private Runnable getStepRunnable(int simID){
		// A fresh Runnable on each call. isExecutionAllowed is checked when the task runs, not
		// when it is queued. If no record is stored yet, r stays null and INC_ITERATION is fired
		// with null.
		Runnable rb = new Runnable() {
			@Override
			public String toString(){
				return "step()";
			}
			
			@Override
			public void run() {				
				Record r = null;
				if (model.isExecutionAllowed(simID)) {
					AbsSellaBexClient ssc = sscConnections.get(simID);
					ssc.step();
					//update plot
					r = getRecord(simID);
					if (r!=null) {
						// Reuses the stored record's geometry, as initTissue and updateData do;
						// the null species argument matches updateData(simID).
						r = ssc.getRecord(r.getGeometry(), null);
					}

					setModelProperty(INC_ITERATION, simID, r);
				} else {
					consO.printlnStd(simID, "Warning: Execution not allowed!");
				}
			}
		};
		return rb;
	}
	
	@Override
	public void stepNonBlocking(int simID) {
		// Same task as step; only the queue call differs, using the non-blocking variant instead
		// of addBlockingRunnableToQueue.
		rbql.addRunnableToQueue(simID, getStepRunnable(simID));
	}
	
	@Override
	public void step(int simID) {
		rbql.addBlockingRunnableToQueue(simID, getStepRunnable(simID));
	}

	@Override
	public void cancel(int simID) {
	}
	
	@Override
	public void setTissueFileName(int simID, final String fileName) {
		Runnable r = new Runnable() {

			@Override
			public String toString(){
				return "setTissueFileName(" + simID + ", " + fileName + ")";
			}
			
			@Override
			public void run() {				
				// Clearing the store and the initialized flag before switching files makes a later
				// initTissue load the new tissue instead of returning early.
				model.getSimulationRun(simID).clearRecordStore();
				model.getSimulationRun(simID).setTissueFileInitialized(false);
				sscConnections.get(simID).setTissueFile(fileName);
				setModelProperty(TISSUE_FILE_NAME, simID, fileName);
			}
		};
		
		rbql.addRunnableToQueue(simID, r);
	}

	@Override
	public String getTissueFileName(int simID) {
		return model.getTissueFileName(simID);
	}

	/**
	 * used to initialize the tissue on the server
	 */
	@Override
	public void initTissue(int simID) {
		Runnable r = new Runnable() {
			
			@Override
			public String toString(){
				return "initTissue(" + simID + ")";
			}
			@Override
			public void run() {				
				// Returns at once if the tissue flag is already set, so repeated calls do nothing
				// until setTissueFileName or resetSimulation clears it.
				AbsSellaBexClient ssc = sscConnections.get(simID);
				
				//record already loaded?
				if (model.getSimulationRun(simID).isTissueFileInitialized()) return;

				//nothing loaded yet?
				if (!ssc.initTissue()){
					// When the server reports failure, listeners get an empty Record(null) and the
					// record store is left unchanged.
					setModelProperty(TISSUE_FILE_INITIALISED, simID, new Record(null));										
					} 
					else 
					{
					Record firstRecord = null;
					//retrieve geometry from available record for efficiency
					if (getRecord(simID)!=null) {
						firstRecord = ssc.getRecord(getRecord(simID).getGeometry(),null);											
					} else {
						firstRecord = ssc.getRecord();
					}
					
					//set tissue initialized flag and set RecordStore
					model.setInitialRecord(simID, firstRecord);					

					//update initial gui settings and generate first record plot 
					setModelProperty(TISSUE_FILE_INITIALISED, simID, firstRecord);		
				}
			}
		};
		
		rbql.addRunnableToQueue(simID,r);
	}
	
	
	
	@Override
	public void setModelParameter(int simID, final String modelName, final String parameter, final String value) {
		Runnable r = new Runnable() {

			@Override
			public String toString(){
				return "setModelParameter(" + simID + ", " + modelName + ", " + parameter + ", " + value + ")";
			}

			@Override
			public void run() {				
				// Server first, then the locally loaded model; no property event is fired, so
				// views learn of the change only by reading the model.
				sscConnections.get(simID).setParameter(modelName, parameter, value);
				//also update local model
				model.getSimulationRun(simID).getLoadedSimulationModel(modelName).setParameter(parameter, value);
			}
		};
		
		rbql.addRunnableToQueue(simID, r);
	}

	@Override
	public void setMaxIterations(int simID, final int iterations) {
		Runnable r = new Runnable() {

			@Override
			public String toString(){
				return "setMaxIterations(" + simID + ", " + iterations + ")";
			}
			
			@Override
			public void run() {
				sscConnections.get(simID).setIterations(iterations);
				setModelProperty(MAX_ITERATIONS, simID, iterations);
			}
		};
		
		rbql.addRunnableToQueue(simID, r);
	}	
	

	@Override
	public void setTimestep(int simID, final double timestep) {
		Runnable r = new Runnable() {

			@Override
			public String toString(){
				return "setTimestep()";
			}
				
			@Override
			public void run() {
				sscConnections.get(simID).setTimestep(timestep);
				setModelProperty(TIMESTEP, simID, timestep);
			}
		};
		
		rbql.addRunnableToQueue(simID, r);
	}

	@Override
	public void setGrowth(int simID, final boolean onOff) {
		Runnable r = new Runnable() {
			@Override
			public String toString(){
				return "setGrowth()";
			}
				
			@Override
			public void run() {
				// Only forwards the flag to the server; no property is fired.
				sscConnections.get(simID).setGrowth(onOff);
			}
		};
		
		rbql.addRunnableToQueue(simID, r);
	}

	@Override
	public boolean isConnected(int simID) {
		// Runs on the caller's thread, not through the queue.
		return sscConnections.get(simID).isConnected();
	}
	
	@Override
	public void disconnectSimulation(int simID){
		sscConnections.get(simID).disconnect();
	}
	
	@Override
	public void resetSimulation(int simID){
		// The server reset runs directly here. The iteration is then reset to 0 through the
		// blocking queue, and the flag and store are cleared so the next initTissue reloads the
		// tissue.
		sscConnections.get(simID).reset();
		setIteration(simID, 0);
		SimulationRun simr = model.getSimulationRun(simID);
		simr.setTissueFileInitialized(false);
		simr.getRecordStore().clear();
	}

	@Override
	public void setIteration(int simID, final int iteration) {
		Runnable r = new Runnable(){
			@Override
			public String toString(){
				return "setIteration(" + simID + ", " + iteration + ")";
			}

			@Override
			public void run() {
				sscConnections.get(simID).setCurrentIteration(iteration);
				setModelProperty(ITERATION, simID, iteration);
			}
			
		};
		
		// The blocking variant, the same one step uses, unlike the other setters here.
		rbql.addBlockingRunnableToQueue(simID, r); 
		
	}

	@Override
	public void updateData(int simID, final Species targetSpecies) {
		// targetSpecies may be null; updateData(simID) passes null. The result is sent as
		// ITERATION_UPDATED, while a new step sends INC_ITERATION.
		Runnable rb = new Runnable() {
			@Override
			public String toString(){
				return "updateData(" + simID + ")";
			}

			@Override
			public void run() {
				Record r = getRecord(simID);
				if (r!=null) {
					r = sscConnections.get(simID).getRecord(r.getGeometry(), targetSpecies);
				} else {
					r = sscConnections.get(simID).getRecord(null, targetSpecies);
				}

				setModelProperty(ITERATION_UPDATED, simID, r);
			}
		};
		
		rbql.addRunnableToQueue(simID, rb);
	}

	@Override
	public void updateData(int simID){
		updateData(simID, null);
	}

	@Override
	public void loadSimulationModel(int simID, final String modelName) {
		Runnable r = new Runnable() {
			@Override
			public String toString(){
				return "loadSimulationModel(" + simID + ", " + modelName + ")";
			}
			
			@Override
			public void run() {
				try {
					AbsSellaBexClient ssc = sscConnections.get(simID);
					SimulationModel sm = ssc.getSimulationModel(modelName);
					ssc.addModel(sm);
					setModelProperty(MODEL_LOADED, simID, sm);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		rbql.addRunnableToQueue(simID, r);
	}

	@Override
	public void loadSimulationModel(int simID, final SimulationModel sm) {
		Runnable r = new Runnable() {
			@Override
			public String toString(){
				return "loadSimulationModel()";
			}
			
			@Override
			public void run() {
				// Pairs the edited model with the available model of the same name from the run,
				// as setSimulationRun does.
				sscConnections.get(simID).addEditedModel(
							model.getSimulationRun(simID)
							.getAvailableSimulationModel(sm.getName())
							,sm);
				setModelProperty(MODEL_LOADED, simID, sm);
			}
		};
		
		rbql.addRunnableToQueue(simID, r);
	}
	
	@Override
	public void unloadSimulationModel(int simID, String modelName) {
	}


	@Override
	public void setCellCarrier(int simID, final String[] groups, final boolean[] onOff) {
		Runnable r = new Runnable() {
			@Override
			public void run() {

				AbsSellaBexClient ssc = sscConnections.get(simID);
				ssc.setCellCarrier(groups, onOff);
				// Called from inside the task, so the data refresh is queued as a new task behind
				// this one rather than run inline.
				updateData(simID);
			}
		};
		rbql.addRunnableToQueue(simID,r);
	}

	@Override
	public Record getRecord(int simID, int iteration) {
		// Returns null for a simID the model does not know.
		if (model.hasSimID(simID))
		return model.getSimulationRun(simID).getRecord(iteration);
		else return null;
	}
	
	@Override
	public String[] getAvailableModelNames(int simID){
		try{
		// A direct server call on the caller's thread; returns null for an unknown simID or on
		// IOException.
		if (!model.hasSimID(simID)) return null;
		else return sscConnections.get(simID).getAvailableModelsNames();
		} catch (IOException e){
			return null;
		}
	}

	@Override
	public int getIteration(int simID) {
		// -1 means the model does not know the simID; getMaxIterations uses the same sentinel.
		if (model.hasSimID(simID))
		return model.getSimulationRun(simID).getIteration();
		else return -1;
	}


	@Override
	public int getMaxIterations(int simID) {
		if (model.hasSimID(simID))
		return model.getSimulationRun(simID).getMaxIterations();
		else return -1;
	}


	@Override
	public Map<String, Parameter> getModelDefaultParameters(int simID, String modelName) {
		return getAvailableSimulationModel(simID, modelName).getParameters();
	}


	@Override
	public List<Species> getModelSpecies(int simID, String modelName) {
		return model.getSimulationRun(simID).getModelSpecies(modelName);
	}

	@Override
	public SimulationModel getAvailableSimulationModel(int simID, String modelName) {
		return model.getSimulationRun(simID).getAvailableSimulationModel(modelName);
	}


	@Override
	public SimulationModel getLoadedSimulationModel(int simID, String modelName) {
		return model.getSimulationRun(simID).getLoadedSimulationModel(modelName);
	}


	@Override
	public String[] getLoadedSimulationModelNames(int simID) {
		return null;
	}


	@Override
	public Map<String, Species> getLoadedSpecies(int simID) {
		// After iteration 1 the species come from the local run. At iteration 0 or 1 they are
		// fetched from the server and keyed by name, so a later species with the same name
		// replaces an earlier one.
		if (model.getSimulationRun(simID).getIteration()>1)
			return model.getSimulationRun(simID).getLoadedSpecies();
		else{
			//request species from sim server
			Map<String,Species> map = new HashMap<String,Species>(); 
			Set<Species> set = sscConnections.get(simID).getLoadedSpecies();
			for (Species s: set){
				map.put(s.getName(), s);
			}
			return map;
		}
	}
	
	@Override
	public Species[] getLoadedSpeciesArray(int simID) {
		// Always asks the server, whatever the iteration.
		return sscConnections.get(simID).getLoadedSpecies().toArray(new Species[0]);
	}


	@Override
	public Parameter getLoadedParameter(int simID, String modelName,
			String parameter) {
		return model.getSimulationRun(simID).getLoadedParameter(modelName, parameter);
	}

	@Override
	public Record getLastAvailableRecord(int simID) {
		return model.getSimulationRun(simID).getLastAvailableRecord();
	}
	
	@Override
	public Record getRecord(int simID) {
		return model.getSimulationRun(simID).getRecord();
	}
	
	public void loadAvailableTissueNames(int simID){
		Runnable r = new Runnable() {
			
			@Override
			public String toString(){
				return "loadAvailableTissueNames()";
			}
			@Override
			public void run() {
				try {
										
					String[] tissueNames = sscConnections.get(simID).getAvailableTissueNames();
					// Sends one AVAILABLE_TISSUE_FILE event per name; an exception stops the rest
					// of the names.
					for(String tissueName : tissueNames) {
							setModelProperty(AVAILABLE_TISSUE_FILE, simID, tissueName);						
					} 
				} catch (Exception e) {		
					e.printStackTrace();
				}
			}
		};
		rbql.addRunnableToQueue(simID, r);
	}
	
	/**
	 * loads the names of all available simulation models from server
	 */
	public void loadAvailableModels(int simID){
		Runnable r = new Runnable() {
			
			@Override
			public String toString(){
				return "loadAvailableModels()";
			}
			@Override
			public void run() {
				try {
										
					String[] modelNames = sscConnections.get(simID).getAvailableModelsNames();
					for(String modelName : modelNames) {
						// One server fetch per model name, each sent as its own
						// AVAILABLE_SIMULATION_MODEL event.
						SimulationModel sm = sscConnections.get(simID).getSimulationModel(modelName);
						setModelProperty(AVAILABLE_SIMULATION_MODEL, simID, sm);
						
					} 
				} catch (Exception e) {		
					e.printStackTrace();
				}
			}
		};
		rbql.addRunnableToQueue(simID, r);
	}

	@Override
	public void setSimulationInitialised(int simID) {
		Runnable r = new Runnable() {
			
			@Override
			public void run() {				
				// SIMULATION_INITIALISED is fired only on success; a false result fires nothing.
				if ( sscConnections.get(simID).initSimulation() ){
					setModelProperty(SIMULATION_INITIALISED, simID, true);
				}
			}
		};		
		rbql.addRunnableToQueue(simID, r);

		// Queued after the initialization task, so the data refresh runs once initSimulation has
		// been tried.
		updateData(simID);
		
	}

	@Override
	public double getTimestep(int simID) {
		return model.getTimestep(simID);
	}

	@Override
	public int getSimulationRunCount() {
		return model.getSimulationRunCount();
	}
	
	@Override
	public void removeSimulationRun(int simID) {
		// Removes the queue, disconnects, drops the client and then removes the model run. An
		// unknown simID throws at the disconnect after the queue is already gone.
		rbql.removeQueue(simID);
		sscConnections.get(simID).disconnect();
		sscConnections.remove(simID);
		//remove simulation run from model
		model.removeSimulationRun(simID);		
	}

	@Override
	public void removeAllSimulationRuns() {
		rbql.removeAllQueues();
		// iterate over a copy, entries are removed inside the loop
		for (Integer simID: new ArrayList<Integer>(sscConnections.keySet())) {
			sscConnections.get(simID).disconnect();
			sscConnections.remove(simID);
			model.removeSimulationRun(simID);		
		}
			
	}
	@Override
	public int getRecordCount(int simID) {
		return model.getRecordCount(simID);
	}


	/**
	 * RecordStoreActionListener implementation
	 */
	@Override
	public void fireRecordAdded(int iteration) {
		
	}
	
	@Override
	public void fireRecordDeleted(int iteration) {
		
	}

	@Override
	public void fireRecordUpdated(int iteration) {
		
	}

	@Override
	public void fireCellSpeciesUpdated(Record r, String cellID, String speciesName, double value) {
		// The simID comes from the record's store, which is why setSimulationRun sets it on loaded
		// runs. This runs on the caller's thread, not through the queue.
		int simID = r.getStore().getSimID();
		//send data to server
		try{
			if (sscConnections.containsKey(simID)){
				sscConnections.get(simID).setCellSpeciesValue(cellID, speciesName, value);
				// Sent through propertyChange directly; old value null, new value the record's
				// iteration.
				propertyChange(new TabPropertyChangeEvent(simID, this,RECORD_UPDATED,null,r.getIteration()));
			} else {
			    System.err.println("VRootController.fireCellSpeciesUpdated error: sscConnections.containsKey("+simID+") == false" );
			}
		} catch (Exception ex){
			// A failed server call fires no RECORD_UPDATED; the console says so instead.
			consO.printErr(simID, "Information update failed: " + ex.getMessage());
		}
	}

	public String getServerName() {
		return SERVER_NAME;
	}

	public void setServerName(String host) {
		// Static field, so the change applies to clients created afterwards by any controller.
		SERVER_NAME = host;
	}

	public int getServerPort() {
		return SERVER_PORT;
	}
	
	public void setServerPort(int port) {
		SERVER_PORT = port;
	}

	@Override
	public void newSimulation(int simID) {
		// this is kept as the record store listener for the new run created inside the task.
		final RecordStoreActionListener rootController = this;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					
					// Reconnect errors are printed, and the model still gets a new run afterwards.
					sscConnections.get(simID).reconnect();

				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				model.newSimulationRun(simID, rootController);
			}
		};	
		rbql.addRunnableToQueue(simID, r);
	}
	
	@Override
	public boolean hasSimID(int simID) {
		// Checks the client map, while most getters check model.hasSimID. After a
		// createSimulationRun that failed past the put, the two can disagree.
		return sscConnections.containsKey(simID);
	}

}
