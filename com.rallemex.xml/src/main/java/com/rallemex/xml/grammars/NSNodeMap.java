/*
 * Named-node map that splits content-model nodes by namespace: nodes of the map's own namespace
 * are keyed by name, others by a namespace and name pair. Lookups, put and size consult both
 * tables, and iteration yields own-namespace nodes first, then the rest. Each table is created on
 * its first insert.
 */
package com.rallemex.xml.grammars;

import com.rallemex.util.StringUtils;
import com.rallemex.xml.PairKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NSNodeMap implements CMNamedNodeMap {

  private String namespace;
  
  /**
   * Nodes whose namespace equals this map's namespace, keyed by node name; null until the first
   * such put.
   */
  private Map nodes;
  
  /**
   * Nodes of any other namespace, keyed by PairKey(namespace, name); null until the first such
   * put.
   */
  private Map others;
  
  public NSNodeMap(String namespace) {
    this.namespace = namespace;
  }
  
  public String getNamespace() {
    return namespace;
  }
  
  /**
   * Uses the map's own namespace, so a one-argument lookup sees only own-namespace nodes.
   */
  public CMNode getNamedItem(String name) {
    return getNamedItem(namespace, name);
  }
  
  public CMNode getNamedItem(String namespace, String name) {
    if (StringUtils.equals(this.namespace, namespace)) {
      if (nodes == null) {
        return null;
      }
      return (CMNode)nodes.get(name);
    }
    if (others == null) {
      return null;
    }
    // A node in another namespace is found only by the same namespace and name pair it was stored
    // under.
    return (CMNode)others.get(new PairKey(namespace, name));
  }

  public Iterator iterator() {
    if (nodes != null) {
      if (others == null) {
        return nodes.values().iterator();
      }
      return new Iterators(nodes.values().iterator(), others.values().iterator());
    }
    if (others != null) {
      return others.values().iterator();
    }
    return Collections.EMPTY_SET.iterator();
  }
  
  public void put(CMNode node) {
    String namespace = node.getNamespace();
    if (StringUtils.equals(this.namespace, namespace)) {
      if (nodes == null) {
        nodes = new HashMap();
      }
      // A second node with the same name replaces the first.
      nodes.put(node.getNodeName(), node);  
    }
    else {
      if (others == null) {
        others = new HashMap();
      }
      others.put(new PairKey(namespace, node.getNodeName()), node);
    }
  }
  
  /**
   * Counts the nodes of this map's own namespace and of the others, as the iterator yields them.
   */
  public int size() {
    int size = 0;
    if (nodes != null) {
      size = nodes.size();
    }
    if (others != null) {
      size += others.size();
    }
    return size;
  }
  
  /**
   * Chains the own-namespace iterator with the others iterator.
   */
  private static class Iterators implements Iterator {

    private int index;
    
    private Iterator[] iterators;
    
    public Iterators(Iterator nodes, Iterator others) {
      this.iterators = new Iterator[] {nodes, others};
    }
    
    public boolean hasNext() {
      if (index < iterators.length) {
        if (iterators[index].hasNext()) {
          return true;
        }
        // Advances at most once past an empty iterator, which covers the two iterators this class
        // holds.
        if (++index < iterators.length) {
          return iterators[index].hasNext();
        }
      }
      return false;
    }

    public Object next() {
      if (hasNext()) {
        return iterators[index].next();
      }
      // Returns null rather than throwing once both iterators are exhausted.
      return null;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

  }
}
