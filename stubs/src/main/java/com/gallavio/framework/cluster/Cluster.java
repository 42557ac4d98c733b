// Stand-in for the maker's cluster library (com.gallavio.framework.cluster). One server at index 0,
// unless the system properties cluster.size and cluster.index say otherwise.
package com.gallavio.framework.cluster;

public class Cluster {

    private static final Cluster CLUSTER = new Cluster();

    public static Cluster getCluster() {
        return CLUSTER;
    }

    public int getClusterSize() {
        return Integer.getInteger("cluster.size", 1);
    }

    public int getServerIndex() {
        return Integer.getInteger("cluster.index", 0);
    }
}
