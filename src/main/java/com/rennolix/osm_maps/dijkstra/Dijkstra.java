/*
 * Builds an undirected weighted graph of waypoints from path entries, then finds shortest
 * distances from one start waypoint and reads a route back from a destination. The calls must come
 * in order: setPathList, then setStart, then findPath, then getPath. All results live in each
 * DijkstraNode's distance and previous fields, so one instance serves one search. If the start id
 * is not in the graph, every distance stays at Integer.MAX_VALUE and findPath stops on its first
 * pass.
 */
package com.rennolix.osm_maps.dijkstra;

import com.rennolix.osm_maps.paths.OsmPathEntry;
import com.rennolix.osm_maps.waypoints.OsmWaypoint;

import java.util.ArrayList;
import java.util.List;

public class Dijkstra {

    /**
     * One node per distinct waypoint id, looked up by a linear scan in findNode.
     */
    List<DijkstraNode> nodes = new ArrayList<DijkstraNode>();
    
    // returns the node in Q with the smallest distance, or null if Q is empty
    private DijkstraNode GetSmallest(List<DijkstraNode> Q){
        
        DijkstraNode retval = null;
        
        for (DijkstraNode w : Q)
        {
            if (retval == null)
            {
                retval = w;
            }
            else if (w.getDistance() < retval.getDistance())
            {
                retval = w;
            }
        }
        
        return retval;
    }
    
    public void findPath()
    {
        List<DijkstraNode> Q = new ArrayList<DijkstraNode>();
        Q.addAll(nodes);
        
        while (Q.size() > 0)
        {
            DijkstraNode u = GetSmallest(Q);
            
            // the remaining nodes are unreachable from the start
            if (u.getDistance() == Integer.MAX_VALUE)
                break;
                
            // Once removed, a node's distance is final and it is never relaxed again.
            Q.remove(u);

            for (DijkstraConnection n : u.getNeighbours() )
            {
                DijkstraNode v = n.getNeighbour();
                
                // only relax neighbours that have not been removed from Q yet
                if (Q.contains(v)) {
                    // For example, u at 100 with a connection of length 40 gives 140, which
                    // replaces v's distance only if that is larger.
                    int alt = u.getDistance() + n.getLength();
                    if (alt < v.getDistance())
                    {
                        v.setDistance(alt);
                        v.setPrevious(u);
                    }
                }
            }
        }
        
    }
    
    /**
     * Each entry adds a connection both ways, so the graph is undirected. A repeated entry adds
     * parallel connections, where the shorter one wins. Calling this twice adds to the same graph.
     */
    public void setPathList(List<OsmPathEntry> pathsInRange){
        
        for (OsmPathEntry p : pathsInRange)
        {
            DijkstraNode n1 = findNode( p.getStart() );
            if (n1 == null) { n1 = new DijkstraNode(p.getStart()); nodes.add(n1); }
            
            DijkstraNode n2 = findNode( p.getStop() );
            if (n2 == null) { n2 = new DijkstraNode(p.getStop()); nodes.add(n2);  }
            
            n1.addNeigbour(new DijkstraConnection(n2, p.getLength()));
            n2.addNeigbour(new DijkstraConnection(n1, p.getLength()));
        }
    }
    
    private DijkstraNode findNode(int id){
        
        for(DijkstraNode d : nodes){
            if (d.getId() == id)
                return d;
        }
        
        return null;
    }
    
    /**
     * An unknown id changes nothing, and distances from an earlier search are not reset.
     */
    public void setStart(int wpId){
        
        // sets the path finding start to the specified waypoint
        for(DijkstraNode d : nodes){
            if (d.getId() == wpId){
                d.setDistance(0);
                break;
            }
        }
    }
    
    /**
     * The ids run from the destination back to the start. The list is empty if the destination is
     * not a node, and holds only its own id if it was never reached.
     */
    public List<Integer> getPath(OsmWaypoint dest){
        
        List<Integer> wpids = new ArrayList<Integer>();
        
        // follow the previous links all the way back to the start
        DijkstraNode n = findNode(dest.getId());
        
        while (n != null)
        {
            wpids.add(n.getId());
            n = n.getPrevious();
        }
        
        return wpids;
    }
}
