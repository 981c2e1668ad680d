/*
 * Lets extensions add their own symbols to the shared symbol table.
 */
package com.rallemex.xml.grammars;

import org.apache.xerces.util.SymbolTable;

public interface ISymbolProvider {
  public void initialize(SymbolTable symbolTable);
}
