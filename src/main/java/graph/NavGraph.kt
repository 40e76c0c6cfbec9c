/*
 * A navigation graph of nodes keyed by integer id, with edges that join ids. Nodes keep their
 * insertion order in a LinkedHashMap.
 */
package graph

import geom.Point

class NavGraph {
    class Node(private val position: Point) {
        fun getPosition(): Point = position
    }

    class Edge(private val from: Int, private val to: Int) {
        fun getFrom(): Int = from
        fun getTo(): Int = to
    }

    private val nodes = LinkedHashMap<Int, Node>()
    private val edges = mutableListOf<Edge>()

    // A repeated id replaces the node.
    fun addNode(id: Int, position: Point) {
        nodes[id] = Node(position)
    }

    fun addEdge(from: Int, to: Int) {
        // Edges are checked against the nodes already added, so nodes must come before the edges
        // that join them. Duplicate edges are kept.
        require(from in nodes && to in nodes) { "edge $from-$to names a node that was not added" }
        edges.add(Edge(from, to))
    }

    fun getEdgeCount(): Int = edges.size
    fun getEdge(i: Int): Edge? = edges.getOrNull(i)
    /**
     * getValue throws for an unknown id, while getEdge returns null for an index out of range.
     */
    fun getNode(id: Int): Node = nodes.getValue(id)
    fun getNodes(): Map<Int, Node> = nodes
}
