// Stand-in for the host's BaseZookeeperClientComponent: the configuration bean of a server component that takes
// part in a leader election on ZooKeeper (through Apache Curator): connectString is the ZooKeeper address
// (required, e.g. 127.0.0.1:2181), electionPath the znode of the election, nodeId the name of this server in it
// (default: the JVM's pid@host), sessionTimeout and connectionTimeout in milliseconds.
package com.garnolor.zookeeper;

import com.garnolor.dqc.server.services.BaseServerComponent;

import java.lang.management.ManagementFactory;

public abstract class BaseZookeeperClientComponent extends BaseServerComponent {

    private String connectString;
    private String electionPath = "/nme/ha/leader";
    private String nodeId = ManagementFactory.getRuntimeMXBean().getName();
    private int sessionTimeout = 15000;
    private int connectionTimeout = 5000;

    public String getConnectString() {
        return connectString;
    }

    public void setConnectString(String connectString) {
        this.connectString = connectString;
    }

    public String getElectionPath() {
        return electionPath;
    }

    public void setElectionPath(String electionPath) {
        this.electionPath = electionPath;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }
}
