package valrorex.model;

import java.io.Serializable;

/**
 * A model parameter: its name and its value, both as text, as the server sends them.
 */
public class Parameter implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String value;

	public Parameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
