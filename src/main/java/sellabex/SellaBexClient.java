/*
 * Drives a remote simulation over TCP. Each operation is sent as one line of Python-style call
 * text on the object s, and the client then reads exactly one reply line. The constructor calls
 * reconnect, which opens the socket, builds a line reader and writer over its streams, and runs a
 * challenge-response login. If the login fails, the client disconnects, so the socket stays null.
 * Public operations all follow the same pattern: quote arguments with pyString, call sendCommand,
 * then readResponse, and turn the reply into values with inherited helpers such as isTrue and
 * parseStringArray. The socket, streams, reader and writer are shared state: reconnect replaces
 * them and disconnect nulls the streams and socket.
 */
package sellabex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valrorex.model.Geometry;
import valrorex.model.Parameter;
import valrorex.model.objects.SimulationModel;
import valrorex.model.objects.Species;
import valrorex.model.recordstore.Record;
import valrorex.view.IConsoleOutput;
import valrorex.view.SystemOutputAdapter;

// Client that talks to a simulation server over a line-based text protocol.
public class SellaBexClient extends AbsSellaBexClient {
    protected Socket socket;
    protected InputStream in;
    protected OutputStream out;
    protected BufferedReader br;
    protected PrintWriter pw;
    protected String hostName;
    protected int port;
    /**
     * Used only as the connect timeout in reconnect, so an unreachable host fails with
     * SocketTimeoutException after 1.5 seconds instead of waiting on the system default.
     */
    int timeoutMs = 1500;
    private IConsoleOutput ico;
    /**
     * Passed to every console message so output from several clients can be told apart.
     */
    private int id = 0;

    /**
     * Connects and authenticates before returning. A failed login does not throw; it leaves the
     * client disconnected, and isConnected reports false.
     */
    public SellaBexClient(int id, String host, int port, IConsoleOutput ico) throws UnknownHostException,
	    IOException, SocketTimeoutException {
	this.hostName = host;
	this.port = port;
	this.id = id;
	// A null console falls back to the standard-output adapter, so later printlnStd and printErr
	// calls never see a null target.
	if (ico == null) {
	    this.ico = new SystemOutputAdapter();
	} else {
	    this.ico = ico;
	}
	this.reconnect();
    }

    @Override
    public String getHostname() {
	if (this.socket != null) {
	    // The remote address is read from the live socket, so this is null whenever the client is
	    // disconnected, including after a failed login.
	    return ((InetSocketAddress) this.socket.getRemoteSocketAddress()).getHostName();
	}
	return null;
    }

    public int getPort() {
	if (this.socket != null) {
	    return ((InetSocketAddress) this.socket.getRemoteSocketAddress()).getPort();
	}
	return -1;
    }

    @Override
    public synchronized void disconnect() {
	// A client whose login failed is already disconnected.
	if (this.socket == null) {
	    return;
	}
	try {
	    this.in.close();
	    this.out.close();
	    this.socket.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}
	// Nulling the socket is what makes isConnected, getHostname, getPort and the list queries
	// treat the client as offline.
	this.in = null;
	this.out = null;
	this.socket = null;
    }

    @Override
    public void reconnect() throws UnknownHostException, IOException {
	if (this.socket != null) {
	    this.disconnect();
	}

	InetAddress addr = InetAddress.getByName(this.hostName);
	SocketAddress sockaddr = new InetSocketAddress(addr, this.port);
	this.socket = new Socket();

	this.socket.connect(sockaddr, this.timeoutMs);

	// Commands are short single lines, so Nagle batching is turned off to send each one
	// immediately.
	this.socket.setTcpNoDelay(true);
	this.socket.setKeepAlive(true);

	this.in = socket.getInputStream();
	this.out = socket.getOutputStream();

	br = new BufferedReader(new InputStreamReader(this.in));
	// Autoflush on a PrintWriter only covers println, printf and format, so sendCommand still
	// flushes after its print.
	pw = new PrintWriter(new OutputStreamWriter(this.out), true);

	if (!this.authenticate()) {
	    this.disconnect();
	    ico.printlnStd(id, "Client authentication failed!");
	}

    }

    // challenge-response: answers the server key with the SHA-256 hex of key + suffix
    private boolean authenticate() {

	try {
	    String s = this.readResponse();
	    long serverKey = Long.parseLong(s);
	    String clientKey = serverKey + "_AUTH_SECRET_PLACEHOLDER";

	    MessageDigest digest = MessageDigest.getInstance("SHA-256");
	    byte[] hash = digest.digest(clientKey.getBytes("UTF-8"));
	    this.sendCommand(bytesToHex(hash));

	    s = this.readResponse();
	    return isTrue(s);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return false;
    }

    /**
     * Adding 0x100 forces three hex digits so the leading one can be dropped. Byte 0x0a gives 266,
     * then "10a", then "0a". Byte -1 masks to 255, then 511, then "1ff", then "ff". Each byte
     * therefore yields exactly two digits.
     */
    public static String bytesToHex(byte[] bytes) {
	StringBuffer result = new StringBuffer();
	for (byte byt : bytes)
	    result.append(Integer.toString((byt & 0xff) + 0x100, 16).substring(1));
	return result.toString();
    }

    // writes a value as a single-quoted Python string literal
    private static String pyString(String value) {
	// A null argument becomes the text null, so the server receives the literal 'null' rather than
	// an error.
	String text = String.valueOf(value);
	StringBuilder sb = new StringBuilder(text.length() + 2);
	sb.append('\'');
	for (int i = 0; i < text.length(); i++) {
	    char c = text.charAt(i);
	    switch (c) {
	    // Only the backslash, the quote and the two line-break characters are escaped. For example
	    // a'b becomes 'a\'b'. Escaping line breaks also keeps the whole command on the single line
	    // the protocol expects.
	    case '\\':
		sb.append("\\\\");
		break;
	    case '\'':
		sb.append("\\'");
		break;
	    case '\n':
		sb.append("\\n");
		break;
	    case '\r':
		sb.append("\\r");
		break;
	    default:
		sb.append(c);
	    }
	}
	sb.append('\'');
	return sb.toString();
    }

    @Override
    public boolean isConnected() {
	if (socket == null || socket.isClosed() || !socket.isConnected())
	    return false;
	return true;
    }

    private void sendCommand(String command) {
	this.sendCommand(command, true);
    }

    private void sendCommand(String command, boolean printOutput) {
	// Each command ends with CRLF, and the server answers with one line per command. A later
	// readResponse therefore takes the reply to the earliest unread command.
	this.pw.print(command + "\r\n");
	this.pw.flush();
	if (printOutput)
	    System.out.println("command: " + command);
    }

    private String readResponse() {
	return this.readResponse(false);
    }

    private String readResponse(boolean printOutput) {
	String response = null;
	try {
	    // This returns null at end of stream, and it also returns null when an exception is
	    // caught. Callers that parse the reply must cope with null.
	    response = this.br.readLine();
	    if (response == null) {
		System.err.println("null response!!!");
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	if (printOutput)
	    System.out.println("response: " + response);
	return response;
    }

    @Override
    public boolean setTissueFile(String tissueFile) {
	this.sendCommand("s.set_tissue_name(" + pyString(tissueFile) + ")");
	// The server is expected to echo the tissue name back. Any other reply, including null, counts
	// as failure.
	if (!tissueFile.equals(this.readResponse())) {
	    ico.printErr(id, "SellaBexClient: setTissueFile failed\n");
	    return false;
	}

	return true;
    }

    @Override
    public boolean addModel(SimulationModel sm) {
	sendCommand("s.add_model_by_name(" + pyString(sm.getName()) + ")");
	if (!isTrue(this.readResponse())) {
	    ico.printErr(id, "SellaBexClient.addModel(): failed at add_model_by_name() stage\n");
	    return false;
	}
	// Sends one set_parameter round trip per parameter and ignores their results. Only the add
	// stage can make this return false.
	for (String parName : sm.getParameters().keySet()) {
	    setParameter(sm.getName(), parName, sm.getParameters().get(parName).getValue());
	}
	return true;
    }

    @Override
    public boolean addEditedModel(SimulationModel editedModel, SimulationModel defaultModel) {
	sendCommand("s.add_model_by_name(" + pyString(editedModel.getName()) + ")");
	if (!isTrue(this.readResponse())) {
	    ico.printErr(id, "SellaBexClient.addModel(): failed at add_model_by_name() stage\n");
	    return false;
	}
	for (String parName : editedModel.getParameters().keySet()) {
	    // set only the parameters with modified values!
	    if (!editedModel.getParameterValue(parName).equals(defaultModel.getParameterValue(parName))) {
		setParameter(editedModel.getName(), parName, editedModel.getParameters().get(parName).getValue());
	    }
	}
	return true;
    }

    @Override
    public void addModelByName(String modelName) {
	this.sendCommand("s.add_model_by_name(" + pyString(modelName) + ")");
	if (!isTrue(this.readResponse())) {
	    ico.printErr(id, "SellaBexClient.addModelByName(): failed\n");
	}
    }

    public void setSBMLModel(String fileName) {
	this.sendCommand("s.add_SBML_model(" + pyString(fileName) + ")");
	if (!isTrue(this.readResponse())) {
	    ico.printErr(id, "SellaBexClient.setSBMLModel(): failed\n");
	}
    }

    public void unsetModel(String modelName) {
	// Unlike the other commands, no reply is read here.
	sendCommand("s.remove_model_by_name(" + pyString(modelName) + ")");
    }

    @Override
    public String[] getAvailableModelsNames() throws IOException {
	// Without a socket, null is returned instead of sending to a closed writer.
	if (this.socket == null) {
	    return null;
	}
	this.sendCommand("s.list_available_models()");
	return parseStringArray(this.readResponse());
    }

    @Override
    public boolean initTissue() {// init tissue
	this.sendCommand("s.initialize_tissue()");
	if (!isTrue(this.readResponse())) { // wait for the
						 // initialisation to end
	    System.out.println("Init tissue failed");
	    return false;
	}
	return true;
    }

    @Override
    public boolean initSimulation() {
	String command = "s.init_simulation()";
	this.sendCommand(command);
	return isTrue(this.readResponse(false));
    }

    public String[] listSpecies() throws IOException {
	String command = "s.list_species()";
	this.sendCommand(command);
	return parseStringArray(this.readResponse());
    }

    @Override
    public boolean setGrowth(boolean onOff) {
	// only starting growth is understood by the server
	if (!onOff) {
	    return false;
	}
	String command = "s.add_module('growth')";
	this.sendCommand(command);
	return isTrue(this.readResponse());
    }

    // sets a parameter, prefixed with the model name if one is given
    @Override
    public boolean setParameter(String modelName, String parameter, String value) {
	// A non-empty model name qualifies the parameter. For example, model m and parameter k are
	// sent as s.set_parameter('m.k', 'v'). The reply is read only to keep request and reply
	// paired, so the result is always true.
	if (modelName != null && modelName.length() > 0) {
	    parameter = modelName + "." + parameter;
	}
	this.sendCommand("s.set_parameter(" + pyString(parameter) + ", " + pyString(value) + ")");
	this.readResponse();
	return true;
    }

    @Override
    public String getParameter(String modelName, String parameter) {
	if (modelName != null && modelName.length() > 0) {
	    parameter = modelName + "." + parameter;
	}
	this.sendCommand("s.get_parameter(" + pyString(parameter) + ")");
	return this.readResponse();
    }

    public float getNumParameter(String modelName, String parameter) {
	if (modelName != null && modelName.length() > 0) {
	    parameter = modelName + "." + parameter;
	}
	this.sendCommand("s.get_parameter(" + pyString(parameter) + ")");
	// A null or non-numeric reply makes Float.parseFloat throw out of this method.
	return Float.parseFloat(this.readResponse());
    }

    public void setNumParameter(String parameter, double value) {
	// The value is written unquoted as a Java double, so 5 is sent as 5.0, unlike setParameter,
	// which quotes the value.
	this.sendCommand("s.set_parameter(" + pyString(parameter) + ", " + value + ")");
	String s = this.readResponse();
	System.out.println(s);
    }

    @Override
    public int setIterations(int iterations) {
	// The int is widened to double by setNumParameter, so 100 iterations are sent as 100.0. The
	// requested value is returned, not anything read back.
	setNumParameter(NUM_ITERATIONS, iterations);
	return iterations;
    }

    @Override
    public int getCurrentIteration() {
	String command = "s.get_iteration()";
	this.sendCommand(command);
	try {
	    // Integer.parseInt throws NumberFormatException for null as well as for non-numeric text,
	    // so both cases give -1.
	    return Integer.parseInt(this.readResponse());
	} catch (NumberFormatException e) {
	    return -1;
	}
    }

    @Override
    public void setCurrentIteration(int newIteration) {
	// The iteration is sent as a quoted string rather than a number.
	String command = "s.set_iteration('" + newIteration + "')";
	this.sendCommand(command);
	this.readResponse();// ignore the response
    }

    @Override
    public void setCellSpeciesValue(String cellID, String speciesName, double value) {
	// Builds a one-entry dictionary with the cell id written as given, unquoted. A false reply is
	// turned into an exception rather than a return value.
	String command = "s.set_species_data(" + pyString(speciesName) + ", {" + cellID + " : " + value + "})";
	this.sendCommand(command);

	if (!isTrue(this.readResponse())) {
	    throw new IllegalStateException("set_species_data failed");
	}
    }

    @Override
    public double setTimestep(double timestep) {
	setNumParameter(TIMESTEP, timestep);
	return timestep;
    }

    @Override
    public double getTimestep() {
	this.sendCommand("s.get_parameter('timestep')");
	String result = this.readResponse();
	// Used when the reply is null or not a number.
	double timestep = 0.2;
	try {
	    timestep = Double.parseDouble(result);
	} catch (NumberFormatException | NullPointerException e) {
	    e.printStackTrace();
	}
	return timestep;
    }

    @Override
    public void reset() {
    }

    @Override
    public synchronized int step() {
	String command = "s.step()";
	this.sendCommand(command);
	String response = this.readResponse();
	return Integer.parseInt(response);
    }

    public void export() {
    }

    @Override
    public Map<String, Parameter> getModelDefaultParameters(String modelName) throws Exception {
	String command = "s.get_model_default_parameters(" + pyString(modelName) + ")";
	this.sendCommand(command);
	return parseParamDictionary(this.readResponse());
    }

    @Override
    public Map<String, Double> getSpeciesData(String speciesName) {
	String command = "s.get_species_data(" + pyString(speciesName) + ")";
	this.sendCommand(command);
	try {
	    return parseStringDoubleDictionary(this.readResponse());
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

    @Override
    public String getGeometry() {
	String command = "s.get_geometry()";
	this.sendCommand(command);
	return this.readResponse();
    }

    @Override
    public Set<Species> getLoadedSpecies() {
	String command = "s.get_loaded_species_names()";
	this.sendCommand(command);
	Set<Species> result = new HashSet<Species>();
	try {
	    Map<String, String> map = parseStringDictionary(this.readResponse());
	    // The auxin_wall species is dropped from the set before building the Species objects.
	    if (map.containsKey("auxin_wall")) {
		map.remove("auxin_wall");
	    }
	    for (String name : map.keySet()) {
		// Each species costs one more round trip to fetch its public name. If parsing fails part
		// way through, the set built so far is returned.
		Species sp = new Species(name, getSpeciesPublicName(name), Species.Type.fromString(map.get(name)));
		result.add(sp);
	    }
	    return result;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return result;
    }

    @Override
    public String[] getAllModelSpeciesNames(String modelName) {
	String command = "s.get_model_species_names(" + pyString(modelName) + ")";
	this.sendCommand(command);
	return parseStringArray(this.readResponse());
    }

    public String getSpeciesPublicName(String speciesName) {
	String command = "s.get_species_annotation(" + pyString(speciesName) + ", 'realname')";
	this.sendCommand(command);
	return this.readResponse();
    }

    @Override
    public Map<String, Species> getModelSpecies(String modelName, Species.Type speciesType) {
	String command = "s.get_model_species_names(" + pyString(modelName)
		+ ((speciesType != null) ? "," + pyString(String.valueOf(speciesType)) : "") + ")";
	this.sendCommand(command);
	Map<String, Species> result = new HashMap<String, Species>();
	try {
	    Map<String, String> map = parseStringDictionary(this.readResponse());
	    for (String speciesName : map.keySet()) {
		result.put(speciesName, new Species(speciesName, getSpeciesPublicName(speciesName), Species.Type
			.fromString(map.get(speciesName))));
	    }
	    return result;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return result;
    }

    @Override
    public String[] getModelCellSpeciesNames(String modelName) {
	String command = "s.get_model_cell_species_names(" + pyString(modelName) + ")";
	this.sendCommand(command);
	return parseStringArray(this.readResponse());
    }

    @Override
    public SimulationModel getSimulationModel(String modelName) throws Exception {
	// Two queries fill the model: its species, each with one more name query, and then its default
	// parameters. A failure in the parameter step propagates to the caller.
	SimulationModel sm = new SimulationModel(modelName);
	Map<String, Species> speciesMap = this.getModelSpecies(modelName, null);
	for (Species s : speciesMap.values()) {
	    sm.addSpecies(s);
	}
	Map<String, Parameter> params = this.getModelDefaultParameters(modelName);
	sm.setParameters(params);

	return sm;
    }

    @Override
    public boolean geometryChanged() {
	String command = "s.geometry_changed()";
	this.sendCommand(command);
	return isTrue(this.readResponse());
    }

    @Override
    public boolean setCellCarrier(String[] groups, boolean[] onOff) {
	String dictValues = buildPythonDictionary(groups, onOff);
	String command = "s.set_carrier_on_celltype(" + dictValues + ")";
	this.sendCommand(command);
	return isTrue(this.readResponse());
    }

    @Override
    public Record getRecord() {
	Record r = new Record(null);
	// The geometry reply is parsed as XML on every call here.
	Geometry g = Geometry.parseXMLString(this.getGeometry());
	r.setGeometry(g);
	r.setIteration(this.getCurrentIteration());
	// Costs one more loaded-species query, including a name lookup per species, but the result
	// does not go into the record.
	this.getLoadedSpecies();
	return r;
    }

    @Override
    public Record getRecord(Geometry existingGeometry, Species targetSpecies) {
	Record r = new Record(null);
	// Because of short-circuit evaluation, geometryChanged is queried only when a previous
	// geometry is supplied. The server-side geometry is fetched again when there is none or when
	// it changed.
	if (existingGeometry != null && this.geometryChanged() == false) {
	    r.setGeometry(existingGeometry);
	} else {
	    Geometry g = Geometry.parseXMLString(this.getGeometry());
	    r.setGeometry(g);
	}
	r.setIteration(this.getCurrentIteration());
	Set<Species> speciesSet = null;
	if (targetSpecies != null) {
	    speciesSet = new HashSet<Species>();
	    speciesSet.add(targetSpecies);
	} else {
	    speciesSet = this.getLoadedSpecies();
	}
	// One species-data query per species fills the record: just the target species if given,
	// otherwise every loaded species.
	for (Species species : speciesSet) {
	    Map<String, Double> cellMap = this.getSpeciesData(species.getName());
	    r.setRecord(species, cellMap);
	}
	return r;
    }

    @Override
    public void setSpeciesData(String speciesName, Map<String, Double> data) {
	String dataDictionary = buildStringDoublePythonDictionary(data);
	String command = "s.set_species_data(" + pyString(speciesName) + ", " + dataDictionary + ")";
	this.sendCommand(command);

	// The reply is read to keep request and reply paired, but success or failure is not reported.
	isTrue(this.readResponse());

    }

    @Override
    public String[] getAvailableTissueNames() {
	// Without a socket, null is returned instead of sending to a closed writer.
	if (this.socket == null) {
	    return null;
	}
	this.sendCommand("s.list_available_tissuefiles()");
	return parseStringArray(this.readResponse());
    }

}
