/*
 * Checks the static helpers of AbsSellaBexClient on their own, with no server involved. The
 * parsers turn the server's text replies (Python-style booleans, lists and dictionaries) into Java
 * arrays and maps. The builders turn Java arrays and maps into Python dictionary literals for
 * requests. Each assertion pairs one input with its expected output.
 */
package sellabex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import valrorex.model.Parameter;

/** The reply parsers and request builders, on the formats the simulation server uses. */
class AbsSellaBexClientTest {

	@Test
	void repliesAreParsed() throws Exception {
		assertTrue(AbsSellaBexClient.isTrue("True"));
		assertFalse(AbsSellaBexClient.isTrue("False"));
		// A null reply counts as false instead of throwing, and a null list reply parses to an
		// empty array.
		assertFalse(AbsSellaBexClient.isTrue(null));
		assertArrayEquals(new String[] { "at_cwd", "DIIq" }, AbsSellaBexClient.parseStringArray("['at_cwd', 'DIIq']"));
		assertEquals(0, AbsSellaBexClient.parseStringArray(null).length);

		Map<String, String> types = AbsSellaBexClient.parseStringDictionary("{\"auxin\": \"cell\", \"AUX1\": \"(cell,wall)\"}");
		assertEquals(Map.of("auxin", "cell", "AUX1", "(cell,wall)"), types);

		// Values come back as Double, and Python's exponent form "1e-05" is read as 1e-5.
		assertEquals(Map.of("12", 0.5, "13", 1e-5), AbsSellaBexClient.parseStringDoubleDictionary("{\"12\": 0.5, \"13\": 1e-05}"));
		assertEquals(Map.of("(12_3)", 1.0), AbsSellaBexClient.parseStringDoubleDictionary("{\"(12_3)\": 1.0}"));
		// Keys may be bare or quoted integers, and values may be quoted numbers, so "2": "3"
		// becomes the entry 2 to 3.0.
		assertEquals(Map.of(1, 0.5, 2, 3.0), AbsSellaBexClient.parseIntegerDoubleDictionary("{1: 0.5, \"2\": \"3\"}"));
		// A tuple key such as "(3_7)" is split at the underscore into outer key 3 and inner key 7,
		// so both entries land under 3; the integer value 1 becomes 1.0.
		assertEquals(Map.of(3, Map.of(7, 0.25, 8, 1.0)),
				AbsSellaBexClient.parseIntegerTupleDoubleDictionary("{\"(3_7)\": 0.25, \"(3_8)\": 1}"));

		// Parameter values keep the server's text, so the list stays the string "[1, 2]" and is
		// not parsed further.
		Map<String, Parameter> params = AbsSellaBexClient.parseParamDictionary("{\"PIAAH\": 0.56, \"PAUX\": [1, 2]}");
		assertEquals("0.56", params.get("PIAAH").getValue());
		assertEquals("[1, 2]", params.get("PAUX").getValue());
	}

	@Test
	void requestArgumentsAreBuiltAsPythonDictionaries() {
		// Entries are joined by a bare comma, keys are in single quotes, and booleans are written
		// as Python's True and False; no entries gives "{}".
		assertEquals("{'S1_AUX1' : True,'S2_LAX' : False}",
				AbsSellaBexClient.buildPythonDictionary(new String[] { "S1_AUX1", "S2_LAX" }, new boolean[] { true, false }));
		assertEquals("{}", AbsSellaBexClient.buildPythonDictionary(new String[0], new boolean[0]));
		// The single value is applied to every key in the array.
		assertEquals("{'a' : 'x','b' : 'x'}", AbsSellaBexClient.buildPythonDictionary(new String[] { "a", "b" }, "x"));
		Map<String, Double> data = new LinkedHashMap<String, Double>();
		data.put("12", 0.5);
		data.put("13", 1e-5);
		// Doubles are written with Java's Double.toString, so 1e-5 appears as 1.0E-5; the
		// LinkedHashMap fixes the entry order that the expected string depends on.
		assertEquals("{'12' : 0.5,'13' : 1.0E-5}", AbsSellaBexClient.buildStringDoublePythonDictionary(data));
	}
}
