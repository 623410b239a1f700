package sellabex;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import valrorex.model.Parameter;

/**
 * Shared helpers for subclasses that exchange Python literal text with the server: parsers for
 * replies and builders for request arguments.
 */
public abstract class AbsSellaBexClient implements ISellaBexClient {	
	
	/**
	 * Convenience method to detect the return value for a boolean method
	 * in the server.
	 * @param response
	 * 			Value to check.
	 * @return True value or not.
	 */
	public static boolean isTrue(String response) {
		// Case-insensitive, so Python's "True" counts as true; null or any other text gives false.
		if((response!=null) && "true".equalsIgnoreCase(response)) {
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * @see parseFloatArray.
	 */
	public static String[] parseStringArray(String pythonArray) {
		// Precondition: the first and last characters are the brackets, and every element has one
		// quote character at each end, e.g. "['a', 'b']" gives {a, b}. "[]" and unquoted elements
		// are outside this format.
		String[] result = null;
		if(pythonArray != null && pythonArray.length() > 0) {
			pythonArray = pythonArray.substring(1, pythonArray.length()-1);
			/* split either by , or ' ' */
			result = pythonArray.split("[, ]+");
			/* must also remove string quotes */
			for(int i=0;i<result.length;i++) {
				// Strips one character from each end of the element, which is assumed to be a
				// quote.
				result[i] = result[i].substring(1, result[i].length()-1);
			}
			return result;
		}
		else {
			// A null or empty reply gives an empty array, never null.
			result = new String[0];
		}
		return result;
	}
	/**
	 * Builds a float array given a String that represents one. The numbers
	 * are assumed to be separated by spaces, or commas, and between brackets.
	 * @param pythonArray
	 * 			A string representing, presumably, a python array of floats.
	 * @return An array of float values.
	 */
	public static float[] parseFloatArray(String pythonArray) {
		// Precondition: non-null, wrapped in brackets, with no separator right after "[" or right
		// before "]". Otherwise the first or last token is empty and parseFloat throws. Example:
		// "[1.5, 2 3]" gives {1.5, 2.0, 3.0}.
		pythonArray = pythonArray.substring(1, pythonArray.length() - 1);
		// Splitting on runs of commas and spaces lets ", " count as one separator.
		String sresult[] = pythonArray.split("[, ]+");

		float result[] = new float[sresult.length];
		for(int i=0 ; i < result.length ; i++)
			result[i] = Float.parseFloat(sresult[i]);
		
		return result;
	}
	
	/**
	 * Builds a double array given a String that represents one. The numbers
	 * are assumed to be separated by spaces, or commas, and between brackets.
	 * @param pythonArray
	 * 			A string representing, presumably, a python array of doubles.
	 * @return An array of double values.
	 */
	public static double[] parseDoubleArray(String pythonArray) {
		// Same rules as parseFloatArray, e.g. "[0.25,1e-3]" gives {0.25, 0.001}.
		pythonArray = pythonArray.substring(1, pythonArray.length() - 1);
		String sresult[] = pythonArray.split("[, ]+");

		double[] result = new double[sresult.length];
		for(int i=0 ; i < result.length ; i++)
			result[i] = Double.parseDouble(sresult[i]);
		
		return result;
	}
	
	
	/**
	 * Parses the returned String according to a specific format. The input Key-Value
	 * pairs are assumed to be separated by "\", " and the keys and values separated
	 * by "\": \"".
	 * <b>VERY IMPORTANT: if you're modifying the output in the server and you don't
	 * respect this format, this method WILL NOT WORK PROPERLY.</b>
	 */
	public static Map<String,String> parseStringDictionary(String response) throws Exception {
		// Example: {"a": "1", "b": "2"} loses its braces, then its outer quotes, leaving a": "1",
		// "b": "2. That splits into a->1 and b->2.
		Map<String,String> result = new HashMap<String,String>();
		
		try {
			// "{}" and anything shorter give an empty map.
			if(response != null && response.length() > 2) {
				String input = response.substring(1, response.length()-1);
				if(input.startsWith("\"") && input.endsWith("\"")) {
					input = input.substring(1,input.length()-1);
				}
				
				String[] entries = input.split("\", \"");
				for(String entry:entries) {
					String[] parts = entry.split("\": \"");
					// An entry without ": " throws here. The catch below only logs it, so the
					// entries parsed before it are still returned.
					result.put(parts[0], parts[1]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Server response: " + response);
		}
		
		return result;
	}
	
	/**
	 * Parses a String-Double dictionary whose pairs are separated by commas and
	 * whose keys and values are separated by colons.
	 */  
	public static Map<String,Double> parseStringDoubleDictionary(String response) throws Exception {
		// Example: {'k': 0.5, 'j': 0} gives k->0.5 and j->0.0. Keys lose one character at each end
		// after trimming, so they must be quoted. Keys and values must not contain "," or ":".
		Map<String,Double> result = new HashMap<String,Double>();
		
		if(response != null && response.length() > 2) {
			String input = response.substring(1, response.length()-1);

			// Only strips when the whole body is quoted at both ends. For {"a": 1} the body ends
			// in "1", so it is left as is.
			if(input.startsWith("\"") && input.endsWith("\"")) {
				input = input.substring(1,input.length()-1);
			}
			
			String[] entries = input.split(",");
			int zeros=0;
			for(String entry:entries) {
				String[] parts = entry.split(":");
				// Only checked when assertions are enabled. Otherwise a missing ":" fails on
				// parts[1].
				assert(parts.length == 2);
				
				parts[0] = parts[0].trim();
				
				String k = parts[0].substring(1, parts[0].length()-1).trim();
				double v = Double.parseDouble(parts[1].trim());
				if(v == 0)
					zeros++;
				result.put(k, v);
			}
		}
		
		return result;
	}
	
	/**
	 * Keys and values may be quoted or bare, e.g. {1: 0.5, "2": "3"} gives 1->0.5 and 2->3.0. A
	 * repeated key keeps the last value.
	 */
	public static Map<Integer,Double> parseIntegerDoubleDictionary(String response) throws Exception {
		Map<Integer,Double> result = new HashMap<Integer,Double>();
		
		if(response != null && response.length() > 2) {
			String input = response.substring(1, response.length()-1);
			
			String[] entries = input.split(",");
			for(String entry:entries) {
				String[] parts = entry.split(":");
				assert(parts.length == 2);

				String atom1 = parts[0].trim();
				atom1 = atom1.startsWith("\"") ? atom1.substring(1, atom1.length()-1) : atom1; 
				String atom2 = parts[1].trim();
				atom2 = atom2.startsWith("\"") ? atom2.substring(1, atom2.length()-1) : atom2; 
				
				result.put(Integer.parseInt(atom1), Double.parseDouble(atom2));
			}
		}
		
		return result;
	}
	
	/**
	 * Example: {"p1": 0.1, "p2": [1, 2]} drops its braces and the leading quote, then splits on ',
	 * "'. That gives p1 with value "0.1" and p2 with value "[1, 2]". Splitting on ', "' rather
	 * than "," keeps commas inside a value.
	 */
	public static Map<String, Parameter> parseParamDictionary(String response) throws Exception {
		Map<String, Parameter> result = new HashMap<String, Parameter>();
		
		if(response != null && response.length() > 2) {
			String input = response.substring(1, response.length()-1);
			
			if(input.startsWith("\""))
				input = input.substring(1,input.length());
			
			String[] entries = input.split(", \"");
			for(String entry:entries) {
				String[] parts = entry.split("\":");
				assert(parts.length == 2);
				String pName = parts[0];
				// The value text is kept raw; only surrounding whitespace is removed.
				String pValue = parts[1].trim();
				result.put(pName, new Parameter(pName, pValue));
			}
		}
		return result;
	}

	/**
	 * Keys hold two ids joined by "_", e.g. "(3_7)": 0.25 gives result[3][7] = 0.25. Pairs sharing
	 * the first id go into the same inner map.
	 */
	public static Map<Integer,Map<Integer,Double>> parseIntegerTupleDoubleDictionary(String response) {
		Map<Integer,Map<Integer,Double>> result = new HashMap<Integer,Map<Integer,Double>>();
		
		if(response != null && response.length() > 2) {
			String input = response.substring(1, response.length()-1);
			
			String[] entries = input.split(",");
			for(String entry:entries) {
				String[] parts = entry.split(":");
				assert(parts.length == 2);

				String atom1 = parts[0].trim();
				atom1 = atom1.startsWith("\"") ? atom1.substring(1, atom1.length()-1) : atom1; 

				// After any quotes are removed, one more wrapping character is stripped from each
				// end of the key.
				atom1 = atom1.substring(1, atom1.length()-1);

				String[] idAtoms = atom1.split("_");
				Integer id1 = Integer.valueOf(idAtoms[0]);
				Integer id2 = Integer.valueOf(idAtoms[1]);
				
				String atom2 = parts[1].trim();
				atom2 = atom2.startsWith("\"") ? atom2.substring(1, atom2.length()-1) : atom2;
				
				if(!result.containsKey(id1)) {
					result.put(id1, new HashMap<Integer,Double>());
				}
				result.get(id1).put(id2, Double.parseDouble(atom2));
			}
		}
		return result;
	}
	
	/**
	 * Builds a Python dictionary in String format, given its keys and values. The number of keys
	 * and values must be the same.
	 */
	public static String buildPythonDictionary(String[] keys, boolean[] values) {
		// Keys are written verbatim between single quotes. Example: keys {a, b} with {true, false}
		// gives {'a' : True,'b' : False}. Extra values are ignored, and fewer values than keys
		// throws.
		StringBuilder sb = new StringBuilder("{");
		for(int i=0;i<keys.length;i++){
			sb.append("'" + keys[i] + "' : " + (values[i]?"True":"False") + ",");
		}
		// drop the trailing comma, but keep the opening brace when there are no entries
		if(sb.length() > 1)
			sb.deleteCharAt(sb.length()-1);
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Builds a Python dictionary in String format, given its keys and a string value that applies to all keys
	 */
	public static String buildPythonDictionary(String[] keys, String value) {
		StringBuilder sb = new StringBuilder("{");
		for(String key : keys){
			// Every key maps to the same quoted value, e.g. {'a' : 'x','b' : 'x'}.
			sb.append("'" + key + "' : '" + value + "',");
		}
		if(sb.length() > 1)
			sb.deleteCharAt(sb.length()-1);
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Builds a Python dictionary in String format, given its keys and values. The number of keys
	 * and values must be the same.
	 */
	public static String buildPythonDictionary(String[] keys, String[] values) {
		StringBuilder sb = new StringBuilder("{");
		for(int i=0;i<keys.length;i++){
			sb.append("'" + keys[i] + "' : '" + values[i] + "',");
		}
		if(sb.length() > 1)
			sb.deleteCharAt(sb.length()-1);
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Builds a Python dictionary in String format, given its keys and values. The number of keys
	 * and values must be the same.
	 */
	public static String buildPythonDictionary(String[] keys, Double[] values) {
		StringBuilder sb = new StringBuilder("{");
		for(int i=0;i<keys.length;i++){
			// Values are written unquoted through Double.toString, e.g. 1.0E-5, which Python also
			// reads as a float.
			sb.append("'" + keys[i] + "' : " + values[i] + ",");
		}
		if(sb.length() > 1)
			sb.deleteCharAt(sb.length()-1);
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Builds a python String-double dictionary out of a given map.
	 * @param data
	 * 				Map containing the (String,Double) pairings.
	 * @return A String representing a python Map object.
	 */
	public static String buildStringDoublePythonDictionary(Map<String,Double> data) {
		StringBuilder sb = new StringBuilder("{");
		// Entry order follows the map's own key iteration order.
		Iterator<String> iterator = data.keySet().iterator();
		while(iterator.hasNext()) {
			String key = iterator.next();
			sb.append("'" + key + "' : " + data.get(key) + ",");
		}
		if(sb.length() > 1)
			sb.deleteCharAt(sb.length()-1);
		sb.append("}");
		return sb.toString();
	}

	// interface methods must be deferred to subclasses
	public abstract boolean setCellCarrier(String[] groups, boolean[] onOff);
	public abstract void setSpeciesData(String speciesName, Map<String, Double> data);
	public abstract String[] getAvailableTissueNames();
	public abstract Map<String, Double> getSpeciesData(String speciesName); 
}
