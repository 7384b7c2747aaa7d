/*
 * One half of an edge: the node it leads to and the length findPath adds when relaxing through it.
 */
package com.rennolix.osm_maps.dijkstra;

public class DijkstraConnection {

	private DijkstraNode neighbour;
	private int length;
	
	public DijkstraConnection(DijkstraNode neighbour, int length){
		
		this.neighbour = neighbour;
		this.length = length;
	}
	
	public DijkstraNode getNeighbour() {
		return neighbour;
	}
	public int getLength() {
		return length;
	}
		
}
