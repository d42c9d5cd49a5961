/*
 * Tree node carrying a name and a string value, linked upward through parentNode and downward
 * through a set of child nodes. The links are plain fields: setChildNodes and setParentNode each
 * change one side only, so code building a tree must set both. getCountOfChildren, getChild,
 * getParent and selectDataNodes return 0 or null without reading either link, so navigation goes
 * through the getters.
 */
package com.garlevel.mcap.core.external.basic.entities.concrete;

import com.garlevel.mcap.core.external.resources.abstracted.Resource;

import java.util.HashSet;
import java.util.Set;

/**
 * The Class DataNode.
 */
public class DataNode extends Resource implements Comparable<DataNode>{
	
	/**
	 * Starts as an empty HashSet, so getChildNodes returns non-null until setChildNodes assigns
	 * something else, null included.
	 */
	private Set<DataNode> childNodes = new HashSet<>();
	private DataNode parentNode;
	private String name;
	private String value;
	/**
	 * Gets the count of children.
	 *
	 * @return the count of children
	 */
	public long getCountOfChildren(){
		long childCount = 0;
		return childCount;
	}
	/**
	 * Gets the child.
	 *
	 * @param index the index
	 * @return the child
	 */
	public DataNode getChild(long index){
		DataNode dataNode  = null;
		return dataNode;
	}
	
	public DataNode getParent(){
		DataNode dataNode = null;
		
		return dataNode; 
	}
	
	public DataNode selectDataNodes(String xPath){
		DataNode dataNode = null;
		
		return dataNode;
	}
	
	public void store(){
		
	}
	
	public void storeAndCollapse(){
	}
	
	public void delete(){
	}
	
	
	
	/**
	 * @return the childNodes
	 */
	public Set<DataNode> getChildNodes() {
		return childNodes;
	}
	/**
	 * @param dataNodeArray the dataNodeArray to set
	 */
	public void addChildNodes(Set<DataNode> dataNodeArray) {
		// Replaces the whole set with the one passed rather than merging, and keeps the caller's
		// reference, so later changes to that set show up here.
		this.setChildNodes(dataNodeArray);
	}
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(DataNode o) {
		// Returns 0 for any argument, so every pair of nodes orders as equal.
		return 0;
	}
	/**
	 * @return the parentNode
	 */
	public DataNode getParentNode() {
		return parentNode;
	}
	/**
	 * @param parentNode the parentNode to set
	 */
	public void setParentNode(DataNode parentNode) {
		this.parentNode = parentNode;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}
	/**
	 * @param childNodes the childNodes to set
	 */
	public void setChildNodes(Set<DataNode> childNodes) {
		this.childNodes = childNodes;
	}
}
