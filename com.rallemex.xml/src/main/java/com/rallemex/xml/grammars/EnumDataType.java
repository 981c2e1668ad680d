/*
 * Minimal data type defined only by a list of allowed values. getNodeType reports DATA_TYPE, and
 * getEnumeratedValues returns the array given to the constructor without copying it. Every other
 * query returns null.
 */
package com.rallemex.xml.grammars;

public class EnumDataType implements CMDataType {
	private String[] values;

	public EnumDataType(String[] values) {
		super();
		this.values = values;
	}

	public String getDataTypeName() {
		return null;
	}

	public String getDefaultValue() {
		return null;
	}

	public String[] getEnumeratedValues() {
		return values;
	}

	public CMDocument getDocument() {
		return null;
	}

	public String getNamespace() {
		return null;
	}

	public String getNodeName() {
		return null;
	}

	public int getNodeType() {
		return DATA_TYPE;
	}

	public Object getProperty(Object property) {
		return null;
	}

}
