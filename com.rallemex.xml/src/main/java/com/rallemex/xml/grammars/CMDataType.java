/*
 * Grammar data type with a name, a default value and enumerated values.
 */
package com.rallemex.xml.grammars;

public interface CMDataType extends CMNode {
	public String getDataTypeName();
	public String getDefaultValue();
	public String[] getEnumeratedValues();
}
