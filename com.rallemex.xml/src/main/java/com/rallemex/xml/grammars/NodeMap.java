/*
 * Name-keyed map of content-model nodes that ignores namespaces in both lookups.
 */
package com.rallemex.xml.grammars;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NodeMap implements CMNamedNodeMap {

  public static NodeMap EMPTY_MAP = new NodeMap();

  private Map nodes;
  
  public NodeMap() {
    // Starts with the immutable empty map; put swaps in a HashMap on first insert.
    nodes = Collections.EMPTY_MAP;
  }
  
  public NodeMap(int size) {
    nodes = new HashMap(size);
  }
  
  public int size() {
    return nodes.size();
  }

  public Iterator iterator() {
    return nodes.values().iterator();
  }
  
  public CMNode getNamedItem(String name) {
    return (CMNode) nodes.get(name);
  }
  
  public CMNode getNamedItem(String namespace, String name) {
    // The namespace argument is ignored; only the name is matched.
    return (CMNode) nodes.get(name);
  }

  public void put(CMNode node) {
    
    if (nodes == Collections.EMPTY_MAP) {
      nodes = new HashMap();
    }
    nodes.put(node.getNodeName(), node);
  }  
}
