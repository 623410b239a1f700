package sellabex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valrorex.model.Geometry;
import valrorex.model.Parameter;
import valrorex.model.objects.SimulationModel;
import valrorex.model.objects.Species;
import valrorex.model.recordstore.Record;
import valrorex.view.IConsoleOutput;
import valrorex.view.SystemOutputAdapter;

/*
 * Client application that connects to an existing server
 */
public class SellaBexHTTPClient extends AbsSellaBexClient {

	////////////////// variables //////////////////////////////////////////////
	private boolean connected = false;
	protected String base_url;
    protected String sim_url = null;
	protected int port;
	private HttpURLConnection connection;
	private IConsoleOutput ico;
	private int id = 0;
	
	private int INITIAL_RETRY_TIME = 1;
	private int MAX_RETRY_TIME = 16;
	
	//////////////////// constructors and initializers ////////////////////////
	
	/*
	 * Constructor
	 * Create an instance and make a connection to the server
	 * @param b_url the URL to contact
	 * @param port the port to contact on the server
	 */
	public SellaBexHTTPClient(int id, String b_url, int port, IConsoleOutput ico) {
		base_url = b_url;
		this.port = port;
		this.id = id;
		// A failed connect is only printed. The object is still built with connected false, and
		// commands return null until reconnect() is called.
		try {
			this.connect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (ico == null) {
			this.ico = new SystemOutputAdapter();
		} else {
			this.ico = ico;
		}
	}
	
	public void connect() throws IOException {		
		// The POST asks the server to create a simulation, and its URL comes back in Location.
		// Calling this again creates a new one, and sim_url is replaced.
		URL url = new URL(base_url + "/auxin/sims/");
		connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
        connection.connect();
        // The Location header is appended to base_url, so the server must send a path relative to
        // it. If the header is missing, get("Location") is null and this line throws
        // NullPointerException before connected is set.
        sim_url = base_url + connection.getHeaderFields().get("Location").get(0);
        System.out.println("sim_url: " + sim_url);
		connected = true;	
	}
	
	@Override
	public void reconnect() throws IOException {
        // Does nothing while a session URL exists and no command has failed. Otherwise a new
        // simulation is requested rather than the old one resumed.
        if (sim_url != null && connected) {
        	return;
        }
		connect();
	}
	@Override
	public String getHostname() {
	    return base_url;
	}
    
    @Override
    public synchronized void disconnect() {
    	connection.disconnect();
    	connected = false;
    }
    
    /**
     * Converts a byte array to Hexadecimal.
     * 
     * @param bytes the bytes to convert
     * @return string representing hexadecimal value
     */
	public static String bytesToHex(byte[] bytes) {
		StringBuffer result = new StringBuffer();
		for (byte b : bytes) {
			// Adding 0x100 forces three hex digits, and dropping the first keeps a zero-padded
			// pair. For example 0x0A gives 266, "10a", "0a", and byte -1 gives 255 + 256 = 511,
			// "1ff", "ff".
			result.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
		}
		return result.toString();
	}
	
	/*
	 * Escape a string so that it can be placed inside a single-quoted Python string literal
	 */
	private static String escapePy(String s) {
		// A null argument becomes the four characters null. Only backslash, single quote, LF and
		// CR are escaped, and every other character passes through unchanged.
		String str = String.valueOf(s);
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
    
	////////////////// client-server commands /////////////////////////
	
	@Override
	public boolean isConnected() {
	    return connected;
	}
	
	private String sendCommand(String command) {
		return sendCommand(command, false);
	}
	
	/*
	 * send a command to the SellaBex and wait for the reponse
	 * FIXME is this right in all circumstances?
	 */
	private synchronized String sendCommand(String command, boolean printOutput) {
		// Retry delays are in seconds and double after each 502-504 reply or I/O failure: 1,
		// 2, 4, 8, 16. The next failure after the 16 s wait finds 32 > 16 and gives up, so a
		// command gets at most six attempts and about 31 s of waiting.
		int retry_time = INITIAL_RETRY_TIME;
		// After any give-up below, connected stays false, so every later command returns null at
		// once until reconnect() succeeds.
		if (!connected) {
			return null;
		}
		String response = null;
		while (response == null) {
			try {
				
				// Each attempt opens a fresh connection and replaces the field, so disconnect()
				// and the response read after the loop both act on the last attempt only.
				connection = (HttpURLConnection) new URL(sim_url).openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				
				OutputStream output = connection.getOutputStream();
				output.write( command.getBytes() );
				
				int code = connection.getResponseCode();
				if (printOutput)
					System.out.println(sim_url + " command: " + command);
				
				if (printOutput)
					System.out.println("code: " + code);
				
				if (code >= 200 && code < 300) {
					retry_time = INITIAL_RETRY_TIME;
					break;
				} else if (code >= 502 && code <= 504) {
					if (retry_time > MAX_RETRY_TIME) {
						connected = false;
						return null;
					}
					Thread.sleep(retry_time * 1000L);
					retry_time *=2;
					System.err.println("Retry");
				} else {
					System.out.println("HTTP Error code: " + code);
					connected = false;
					return null;
				}
				
			} catch (IOException e) {
				if (retry_time > MAX_RETRY_TIME) {
					connected = false;
					return null;
				}
				try {
					Thread.sleep(retry_time * 1000L);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				retry_time *=2;
				System.err.println("IO Exception");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		try {
			// Only the first line of the body is returned. Callers that parse dictionaries or
			// arrays depend on the server sending each reply on a single line.
			InputStream input = connection.getInputStream();
			
			BufferedReader br = new BufferedReader(new InputStreamReader(input));
			response = br.readLine();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (printOutput) {
			if (response != null) {
				// Output is cut to 200 characters so that large geometry or species replies do not
				// flood the console.
				System.out.println("response: " + response.substring(0, Math.min(response.length(), 200)));
			} else {
				System.out.println("response: null");
			}
		}
		
		return response;
	}
	
	/**
	 * Load a tissue configuration
	 * @param tissueFile the name of the factory tissue file (full path)
	 */
	@Override
	public boolean setTissueFile(String tissueFile) {
		String r = sendCommand("s.set_tissue_name('"+escapePy(tissueFile)+"')");
		// The command counts as successful only when the server echoes back exactly the name that
		// was sent.
		if (!tissueFile.equals(r)) {
			ico.printErr(id, "SellaBexClient: setTissueFile failed\n");
			return false;
		}
		return true;
	}
	
    /**
     * Adds a model to SellaBex for evaluation.
     * @param sm the model to add
     * @return true if success, false if failure
     */
    @Override
    public boolean addModel(SimulationModel sm) {
    	String r = sendCommand("s.add_model_by_name('" +escapePy(sm.getName())+"')");
    	if (!isTrue(r)) {
    		ico.printErr(id, "SellaBexClient.addModel(): failed at add_model_by_name() stage\n");
    		return false;
    	}
    	// set the parameter values
		for (String parName : sm.getParameters().keySet()) {
			// Results of the individual parameter calls are ignored, so true means only that the
			// model itself was added.
			setParameter(sm.getName(), parName, sm.getParameters().get(parName).getValue());
		}
		return true;
    }
    
    /**
     * Unlike addModel(), this only adds parameters that have been edited
     * @param editedModel the model configuration to add
     * @param defaultModel the default values, for comparison
     * @return true if success, false if failure
     */
	@Override
	public boolean addEditedModel(SimulationModel editedModel, SimulationModel defaultModel) {
    	String r = sendCommand("s.add_model_by_name('" +escapePy(editedModel.getName())+"')");
    	if (!isTrue(r)) {
    		ico.printErr(id, "SellaBexClient.addModel(): failed at add_model_by_name() stage\n");
    		return false;
    	}
    	// set the parameter values
		for (String parName : editedModel.getParameters().keySet()) {
			// Only values that differ by equals() from the defaults are sent, and parameters left
			// at their default are never transmitted.
			if (!editedModel.getParameterValue(parName).equals(defaultModel.getParameterValue(parName))) {
				setParameter(editedModel.getName(), parName, editedModel.getParameters().get(parName).getValue());
			}
		}
		return true;
	}
	
	@Override
	public void addModelByName(String modelName) {
		String r = sendCommand("s.add_model_by_name('" + escapePy(modelName)+"')");
		if (!isTrue(r)) {
			ico.printErr(id, "SellaBexClient.addModelByName(): failed\n");
		}
	}
    
    public void setSBMLModel(String fileName) {
    	String r = sendCommand("s.add_SBML_model('" + escapePy(fileName)+"')");
    	if (!isTrue(r)) {
    		ico.printErr(id, "SellaBexClient.setSBMLModel(): failed\n");
    	}
    }

	public void unsetModel(String modelName) {
		sendCommand("s.remove_model_by_name('" + escapePy(modelName) + "')");
	}

	/**
	 * Get a list of models available on this SellaBex
	 * @return the list of models
	 * @throws IOException
	 */
    @Override
    public String[] getAvailableModelsNames() throws IOException {
		String r = sendCommand("s.list_available_models()");
		return parseStringArray(r);
	}
		
	@Override
	public boolean initTissue() {
		String r = sendCommand("s.initialize_tissue()");
		if (!isTrue(r)) {
			System.out.println("Init tissue failed");
			return false;
		}
		return true;
	}
	
	/*
	 * Initialize the simulation
	 * @return true if everything is OK
	 */
	@Override
	public boolean initSimulation() {
		String command = "s.init_simulation()";
		String r = sendCommand(command);
		return isTrue(r);
	}

	/*
	 * Get a list of the names of all loaded species
	 * @return string array of the names
	 */
	public String[] listSpecies() throws IOException {
		String command = "s.list_species()";
		String r = sendCommand(command);
		return parseStringArray(r);
	}
	/*
	 * Add the growth model to the simulation
	 * true to turn on, false to turn off
	 * @return true if OK
	 */
	@Override
	public boolean setGrowth(boolean onOff) {
		//currently, only the value "true" is understood
		if (!onOff) {
			return false;
		}
		String command = "s.add_module('growth')";
		sendCommand(command);
		return true;
	}
	
	////////////////// get/set parameters /////////////////////////
	
	/*
	 * set a parameter value
	 * @param modelName the name of the model that the parameter is for; if empty or null, then "global"
	 * @param parameter the name of the parameter to set
	 * @value the value to set
	 * @return true if OK
	 */
	@Override
	public boolean setParameter(String modelName, String parameter, String value) {
		// A non-empty model name is used as a prefix, for example "diffusion" and "D" become
		// "diffusion.D".
		if (modelName != null && modelName.length() >0) {
			parameter = modelName + "." + parameter;
		}
		// The value is sent as a quoted Python string. setNumParameter instead sends an unquoted
		// number.
		return sendCommand("s.set_parameter('"+escapePy(parameter)+"', '"+escapePy(value)+"')") != null;
	}
	
	/*
	 * get a parameter value
	 * @param modelName the name of the model that the parameter is for; if empty or null, then "global"
	 * @param parameter the name of the parameter to get
	 * @return the value of the parameter
	 */
	@Override
	public String getParameter(String modelName, String parameter) {
		if (modelName != null && modelName.length() >0) {
			parameter = modelName + "." + parameter;
		}
		return sendCommand("s.get_parameter('"+escapePy(parameter)+"')");
	}
	
	/*
	 * get a parameter value, as a float
	 * @param modelName the name of the model that the parameter is for; if empty or null, then "global"
	 * @param parameter the name of the parameter to get
	 * @return the value of the parameter as a float
	 */
	public float getNumParameter(String modelName, String parameter) {
		if (modelName != null && modelName.length() >0) {
			parameter = modelName + "." + parameter;
		}
		String r = sendCommand("s.get_parameter('"+escapePy(parameter)+"')");
		// A reply that is not a number throws to the caller, and there is no fallback value.
		return Float.parseFloat(r);
	}

	/*
	 * set a parameter value, as a float
	 * @param parameter the name of the parameter to set
	 * @param value the value of the parameter
	 */
	public void setNumParameter(String parameter, double value) {
		// The value is written with Java's double formatting, so 0.2 gives 0.2, 1e-5 gives 1.0E-5
		// and 100 gives 100.0. Python reads all of these as floats. No model prefix is added here.
		String s = sendCommand("s.set_parameter('"+escapePy(parameter)+"', "+value+")");
		System.out.println(s);
	}

	
	/*
	 * Set the number of iterations for the simulation
	 * @param iterations the number of iterations
	 * @return the number of iterations
	 */
	@Override
	public int setIterations(int iterations) {
		// The int is widened to double, so the server receives for example 100.0 rather than 100.
		setNumParameter(NUM_ITERATIONS, iterations);
		return iterations;
	}

	
	///////// run control
	
	/*
	 * get the current simulation iteration
	 * @return the iteration, or -1 if error
	 */
	@Override
	public int getCurrentIteration() {
		String command = "s.get_iteration()";
		String r = sendCommand(command);
		try {
			// A null reply also throws NumberFormatException here, so a failed command yields -1
			// as well.
			return Integer.parseInt(r);
		} catch(NumberFormatException e) {
			return -1;
		}
	}
	
	/*
	 * set the current simulation iteration
     */
	@Override
	public void setCurrentIteration(int newIteration) {
		// The iteration is sent as a quoted string, not as a number.
		String command = "s.set_iteration('" + newIteration + "')";
		sendCommand(command);
	}
	
	@Override
	public void setCellSpeciesValue(String cellID, String speciesName, double value) {
		// cellID is inserted unquoted and unescaped, so it becomes the key as a Python expression,
		// for example 12 gives {12 : 0.5}.
		String command = "s.set_species_data('" + escapePy(speciesName) + "', {" + cellID + " : " + value + "})";
		String r = sendCommand(command);
		if (!isTrue(r)) {
			throw new IllegalStateException("set_species_data failed");
		}
	}
	
	/*
	 * Set the simulation time-step
	 * @param timestep the simulation time-step in seconds
	 * @return the time-step
	 */
	@Override
	public double setTimestep(double timestep) {
		setNumParameter(TIMESTEP, timestep);
		return timestep;
	}
	
	/*
	 * Get the simulation time-step
	 * @return the time-step, or 0.2 if it could not be read
	 */
	@Override
	public double getTimestep() {
		String r = sendCommand("s.get_parameter('timestep')");
		double timestep = 0.2;
		try {
			// Text that cannot be parsed as a number, or no reply, leaves the 0.2 default in place.
			timestep = Double.parseDouble(r);
		} catch(NumberFormatException | NullPointerException e) {
			e.printStackTrace();
		}
		return timestep;
	}
	
	/*
	 * Reset the simulation
	 */
	@Override
	public void reset() {
		String command = "s.reset_simulation()";
		sendCommand(command);
	}
	
	/*
	 * Do an iteration of the simulation and return when done
	 * this is synchronized
	 * @return the new value of the iteration; beware that SellaBex may have a different idea
	 * of what current iteration number is.
	 */
	@Override
	public synchronized int step() {
		String command = "s.step()";
		String response = sendCommand(command);
		// A null or non-integer reply throws NumberFormatException to the caller.
		return Integer.parseInt(response);
	}
	
	/*
	 * done after a simulation is run
	 * XXX currently not implemented
	 */
	public void export() {
	}
	
	///////////////////// model-specific functions /////////////
	
	/*
	 * Get a list of parameters that are required for a model
	 * @param modelName the class name of the model, e.g. "diffusion"
	 * @return a Hashmap, with parameter names as keys and values as values
	 * @exception if something goes wrong, e.g. "modelName is not a class"
	 */
	@Override
	public Map<String, Parameter> getModelDefaultParameters(String modelName) throws Exception {
		String command = "s.get_model_default_parameters('"+escapePy(modelName)+"')";
		String r = sendCommand(command);
		return parseParamDictionary(r);
	}
	
	/*
	 * Get the current values of a species
	 * @param speciesName the name of a module + species, e.g. "diffusion.P1"
	 */
	@Override
	public Map<String, Double> getSpeciesData(String speciesName) {
		String command = "s.get_species_data('"+escapePy(speciesName)+"')";
		String r = sendCommand(command);
		try {
			return parseStringDoubleDictionary(r);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/*
	 * Get a representation of the current tissue geometry
	 * @return string in XML format
	 */
	@Override
	public String getGeometry() {
		String command = "s.get_geometry()";
		return sendCommand(command);
	}

	/*
	 * Get the loaded species (e.g. CFP, auxin etc) with their representations: chemical, cell, etc.
	 * Available representations are defined in Species.Type
	 * @return set of the loaded species
	 */
	@Override
	public Set<Species> getLoadedSpecies() {
		String command = "s.get_loaded_species_names()";
		String r = sendCommand(command);
		Set<Species> result = new HashSet<Species>();
		try {
			Map<String, String> map = parseStringDictionary(r);
			// remove auxin_wall, so that it won't be taken as a separate species
            if (map.containsKey("auxin_wall")) {
                    map.remove("auxin_wall");
            }

            for (String name : map.keySet()) {
				// Each species costs one more request to look up its public name.
				Species sp = new Species(name, getSpeciesPublicName(name), Species.Type.fromString(map.get(name)));
				result.add(sp);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/*
	 * Get a list of the names of all species that a model requires 
	 * @param modelName the class name of the model, e.g. "diffusion"
	 * @return the list of speceis names as strings, e.g. ["P1", "IPD", ...]
	 */
	@Override
	public String[] getAllModelSpeciesNames(String modelName) {
		String command = "s.get_model_species_names('" + escapePy(modelName) + "')";
		String r = sendCommand(command);
		return parseStringArray(r);
	}
    
    public String getSpeciesPublicName(String speciesName) {
    	String command = "s.get_species_annotation('" + escapePy(speciesName) + "', 'realname')";
    	return sendCommand(command);
    }
	
	/*
	 * Get the names of all species that a model uses
	 * @param modelName a model name available on the server e.g. "diffusion", "constant", or null for all models
	 * @param speciesType the type of the species to get, or null for all types
	 * @return a map containing key = species name, and value the species; empty or partial on error
	 */
	@Override
	public Map<String, Species> getModelSpecies(String modelName, Species.Type speciesType) {
		// if speciesType is null, then we want to get all types, so don't set it
		String command = "s.get_model_species_names('"+escapePy(modelName)+"'"+(speciesType!=null?",'"+escapePy(speciesType.toString())+"'":"")+")";
		String r = sendCommand(command);
		Map<String, Species> result = new HashMap<String, Species>();
		try {
			Map<String, String> map = parseStringDictionary(r);
			for (String speciesName : map.keySet()) {
				// One extra request per species to fetch its public name.
				result.put(speciesName, new Species(speciesName, getSpeciesPublicName(speciesName), Species.Type.fromString(map.get(speciesName))));
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/*
	 * Get a list of the names of all cellular species that a model requires 
	 * @param modelName the class name of the model, e.g. "diffusion"
	 * @return the list of speceis names as strings, e.g. ["P1", "IPD", ...]
	 */
	@Override
	public String[] getModelCellSpeciesNames(String modelName) {
		
		String command = "s.get_model_cell_species_names('"+escapePy(modelName)+"')";
		String r = sendCommand(command);
		return parseStringArray(r);
	}
	
	/*
	 * get a model without duplicating code
	 * @param modelName a model name available on the server e.g. "diffusion", "constant", or null for all models
	 * @return a new SimulationModel of this model.
	 */
	@Override
	public SimulationModel getSimulationModel(String modelName) throws Exception {
		SimulationModel sm = new SimulationModel(modelName);
		// Species are loaded first, then default parameters. An exception from the parameter
		// request propagates and no model is returned.
		Map<String, Species> speciesMap = getModelSpecies(modelName, null);

		for (Species s: speciesMap.values()) {
			sm.addSpecies(s);
		}
		Map<String,Parameter> params = getModelDefaultParameters(modelName);
		
		//Set up the parameters for each model
		sm.setParameters(params);
		return sm;
	}
	
	@Override
	public boolean geometryChanged() {
		String command = "s.geometry_changed()";
		String r = sendCommand(command);
		return isTrue(r);
	}
	
	/*
	 * Add cells to the model
	 * @param groups a list of String cell-types
	 * @param onOff a list of boolean values
	 */
	@Override
	public boolean setCellCarrier(String[] groups, boolean[] onOff) {
		String dictValues = buildPythonDictionary(groups, onOff);
		String command = "s.set_carrier_on_celltype("+ dictValues +")";
		String r = sendCommand(command);
		return isTrue(r);
	}
	
	/*
	 * get a record of the current iteration: geometry (cell information only) and iteration
	 * @return the Record
	 */
	@Override
	public Record getRecord() {
		Record r = new Record(null);
		Geometry g = Geometry.parseXMLString(getGeometry());
		r.setGeometry(g);
		r.setIteration(getCurrentIteration());
		
		getLoadedSpecies();
		return r;
	}

	/*
	 * Get a record of the current iteration: geometry (cell information only), iteration, species (cell values only)
	 * To reduce data that needs to be transferred, we can keep previous geometry, or not load some species
	 * @param existingGeometry the geometry to keep, or null otherwise
	 * @param targetSpecies pass a particular species only to load
	 * @return the new Record
	 */
	@Override
	public Record getRecord(Geometry existingGeometry, Species targetSpecies) {
		Record r = new Record(null);
		// With no existing geometry the record is left without one. A geometry is downloaded only
		// when the server reports a change.
		if (existingGeometry != null) {
			if (!geometryChanged()) {
				r.setGeometry(existingGeometry);
			} else {
				Geometry g = Geometry.parseXMLString(getGeometry());
				r.setGeometry(g);
			}
		}
		r.setIteration(getCurrentIteration());
		
		Set<Species> speciesSet = null;
		// A single target species limits the transfer to one data request. Otherwise there is one
		// request per loaded species.
		if (targetSpecies != null) {
			speciesSet = new HashSet<Species>();
			speciesSet.add(targetSpecies);
		} else {
			speciesSet = getLoadedSpecies();
		}
		// getSpeciesData may return null after a parse error, and that null is stored as the
		// species' record.
		for (Species species : speciesSet) {
			Map<String, Double> cellMap = getSpeciesData(species.getName());
			r.setRecord(species, cellMap);
		}
		return r;
	}
	
	/*
	 * Set the values of a species on the cells
	 * NOTE: ensure that the cells' IDs are correct; they can change over iterations
	 * NOTE: make sure this is a mapping of cell ID -> value; if not, geometry ID will be returned.
	 * @param speciesName the name of the species to set
	 * @param data map of cell ID to species value
	 */
	@Override
	public void setSpeciesData(String speciesName, Map<String, Double> data) {
		String dataDictionary = buildStringDoublePythonDictionary(data);
		String command = "s.set_species_data('" + escapePy(speciesName) + "', " + dataDictionary + ")";
		String r = sendCommand(command);
		isTrue(r);
	}

	/**
	 * Get the names of the tissue files available on the server
	 * @return the names, or null if none available for any reason
	 */
	@Override
	public String[] getAvailableTissueNames() {
		String r = sendCommand("s.list_available_tissuefiles()");
		return parseStringArray(r);
	}

}
