/*
 * Holds a named simulation model with its species list and a map of parameters keyed by name.
 * Every constructor goes through the three-argument one, which copies the species array into a new
 * list and the parameter map into a new HashMap, so null arguments give empty collections. The
 * getters return the live list and map, so callers' changes alter the model.
 */
package valrorex.model.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valrorex.model.Parameter;

public class SimulationModel implements Cloneable, Serializable{

	private static final long serialVersionUID = -4253511832351633206L;
	
	
	String name;
	
	// Custom list of species.
	List<Species> species;
	
	// Parameters read from the simulation model file, keyed by parameter name.
	Map<String,Parameter> parameters;
	
	public SimulationModel(String modelName)
	{
		this(modelName, null, null);
	}
	
	public SimulationModel(String modelName, Species[] species)
	{
		this(modelName, species, null);
	}
	
	public SimulationModel(String modelName, Species[] species, Map<String,Parameter> parameters)
	{
		this.name=modelName;
		
		this.species=new ArrayList<Species>();
		if (species!=null)
		{
			for(Species s: species)
			{
				this.species.add(s);
			}			
		}
		
		this.parameters=new HashMap<String,Parameter>();
		if (parameters!=null)
		{
			setParameters(parameters);
		}
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public Map<String,Parameter> getParameters()
	{
		return this.parameters;
	}
	
	/**
	 * Returns null for an unknown name; otherwise returns the stored Parameter's value.
	 */
	public String getParameterValue(String parameterName)
	{
		if (this.parameters.containsKey(parameterName))
		{
			return this.parameters.get(parameterName).getValue();
		} else {
			return null;
		}
	}
	
	public void setParameters(Map<String,Parameter> params)
	{
		// Clearing first means the map ends up holding exactly the entries of params; the
		// Parameter objects themselves are shared, not copied.
		this.parameters.clear();
		for(String pName:params.keySet())
		{
			this.parameters.put(pName,params.get(pName));
		}
	}
	
	public void addSpecies(Species s)
	{
		this.species.add(s);
	}
	
	public List<Species> getSpecies()
	{
		return this.species;
	}
	
	public void setParameter(Parameter par)
	{
		// Keyed by the parameter's own name, replacing any entry already stored under that name.
		parameters.put(par.getName(), par);
	}
	
	public void setParameter(String parName,String parValue)
	{
		parameters.put(parName,new Parameter(parName,parValue));
	}
	
	@Override
	public SimulationModel clone() throws CloneNotSupportedException {
		// The clone gets its own species list and parameter map, but the Species and Parameter
		// objects inside them are shared with this model.
		SimulationModel clone=new SimulationModel(this.name);
		
		for(Species s:this.species)
		{
			clone.addSpecies(s);
		}
		
		Map<String,Parameter> pars=new HashMap<String,Parameter>();
		for(String m:this.parameters.keySet())
		{
			pars.put(m, this.parameters.get(m));
		}
		clone.setParameters(pars);
		return clone;
	}
	
	@Override
	public String toString()
	{
		return this.name;
	}
}
