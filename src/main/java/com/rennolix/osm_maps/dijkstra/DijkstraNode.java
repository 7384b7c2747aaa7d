/*
 * Holds the mutable search state of one waypoint in the graph, together with its outgoing
 * connections.
 */
package com.rennolix.osm_maps.dijkstra;

import java.util.ArrayList;
import java.util.List;

public class DijkstraNode {
	private int id;
	/**
	 * Integer.MAX_VALUE marks a node not yet reached; findPath stops when the smallest node left
	 * still has it.
	 */
	private int distance = Integer.MAX_VALUE;
	/**
	 * A null value marks the start or an unreached node, and it ends the walk in getPath.
	 */
	private DijkstraNode previous = null;
	private List<DijkstraConnection> neighbours = new ArrayList<DijkstraConnection>();

	public DijkstraNode(int id){
		this.id = id;
	}
	
	public void addNeigbour(DijkstraConnection con){
		neighbours.add(con);
	}
	
	public int getId(){
		return(id);
	}
	
	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public DijkstraNode getPrevious() {
		return previous;
	}
	
	public void setPrevious(DijkstraNode previous) {
		this.previous = previous;
	}
	
	public List<DijkstraConnection> getNeighbours() {
		return neighbours;
	}
	
	public void setNeighbours(List<DijkstraConnection> neighbours) {
		this.neighbours = neighbours;
	}
}
