/*
 * Hands out unique long ids in blocks, reserving each block with one database sequence call. The
 * constructor runs once on a supplied connection. It creates the named sequence, or an identity
 * table for the databases that lack sequences, if it is missing; an unrecognized database type
 * throws. A sequence value v becomes the block v*multiplier to v*multiplier+multiplier-1, and ids
 * are then served from memory. The next database call comes only when the block runs out. The
 * public methods are synchronized so callers share one block safely.
 */
package com.garnolor.nme.persistence.database;

import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.persistence.INmeIdGenerator;
import com.garnolor.nme.core.persistence.INmeIdSequence;

import java.sql.SQLException;

/**
 * Implementation of id generator/sequence for the database NME. This generator uses connections taken from DataSource.
 */
public class DbIdService implements INmeIdGenerator, INmeIdSequence {

    /**
     * Block size: the number of ids served per database round trip.
     */
    private final int multiplier;
    private final String name;
    private final String dbType;
    private final IDataSource dataSource;
    /**
     * Next id to return; -1 means no block has been fetched yet.
     */
    private long curVal = -1;

    /**
     * Uses a block size of 1000.
     */
    public DbIdService(String name, IDataSource dataSource, IConnection tmpConn) throws SQLException {
        this(name, 1000, dataSource, tmpConn);
    }

    public DbIdService(String name, int multiplier, IDataSource dataSource, IConnection tmpConn) throws SQLException {

        this.name = name;
        this.multiplier = multiplier;
        this.dataSource = dataSource;

        // The driver's database type string chooses which DDL creates the id source; the existence
        // check keeps repeated construction from recreating it.
        dbType = tmpConn.getDriverMetadata().getType();
        if("ORACLE".equals(dbType)){

            if(!tmpConn.getDriverMetadata().objectExists(name, "SEQUENCE"))
                tmpConn.executeUpdate("CREATE SEQUENCE "+name+" ORDER");

        } else if("MSSQL".equals(dbType)){

            if(!tmpConn.getDriverMetadata().tableExists(name))
                tmpConn.executeUpdate("CREATE TABLE "+name+" (ID INTEGER IDENTITY)");

        } else if("SYBASE_ASE".equals(dbType)){

            if(!tmpConn.getDriverMetadata().tableExists(name))
                tmpConn.executeUpdate("CREATE TABLE "+name+" (ID INTEGER IDENTITY)");

        } else if("MYSQL".equals(dbType)){

            if(!tmpConn.getDriverMetadata().tableExists(name))
                tmpConn.executeUpdate("CREATE TABLE "+name+" (ID BIGINT AUTO_INCREMENT PRIMARY KEY)");

        } else if("POSTGRESQL".equals(dbType)){

            if(!tmpConn.getDriverMetadata().objectExists(name, "SEQUENCE"))
                tmpConn.executeUpdate("CREATE SEQUENCE "+name);

        } else if("DERBY".equals(dbType)){

            if(!tmpConn.getDriverMetadata().objectExists(name, "SEQUENCE"))
                tmpConn.executeUpdate("CREATE SEQUENCE "+name+" START WITH 1");

        } else if("DB2".equals(dbType)){

            if(!tmpConn.getDriverMetadata().tableExists(name))
                tmpConn.executeUpdate("CREATE TABLE "+name+" (ID BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY)");

        } else if("H2".equals(dbType)){

            if(!tmpConn.getDriverMetadata().objectExists(name, "SEQUENCE"))
                tmpConn.executeUpdate("CREATE SEQUENCE "+name+" START WITH 1;");

        } else {
            throw new IllegalStateException("Unsupported database: " + dbType);
        }
    }


    @Override
    public synchronized long nextValue() throws NmeException {
        try {
            return nextVal(null);
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    /**
     * Fetches a new block when none exists or when curVal has reached a multiple of multiplier.
     * For example, with multiplier 1000 and sequence value 5, calls return 5000 to 5999; when
     * curVal reaches 6000, the next call fetches again. The given conn is used for that fetch if
     * not null.
     */
    public synchronized long nextVal(IConnection conn) throws SQLException {

        if(curVal == -1 || (curVal % multiplier) == 0){
            refresh(conn);
        }

        return curVal++;
    }

    /**
     * Discards the rest of the current block and reserves a new one.
     */
    public synchronized void refresh() throws SQLException {
        refresh(null);
    }

    /**
     * A caller-supplied connection is used and left open; otherwise a non-transactional connection
     * is borrowed and always closed afterwards.
     */
    private void refresh(IConnection conn) throws SQLException {

        long v;

        if(conn != null){
            v = executeNextVal(conn);
        } else {

            conn = dataSource.getNonTransactionalConnection();
            try{
                v = executeNextVal(conn);
            } finally {
                conn.close();
            }
        }

        // Starts the new block at the first id it owns.
        curVal = multiplier*v;
    }

    private long executeNextVal(IConnection conn) throws SQLException {

        return conn.getDriverMetadata().nextId(name);
    }
}
