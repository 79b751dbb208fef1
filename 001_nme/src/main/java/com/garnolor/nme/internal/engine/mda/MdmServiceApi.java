/*
 * Hands out per-entity and draft service APIs for one engine, each built with the database dialect
 * of the engine's data source. The dialect is detected once, in the constructor, by opening a
 * connection and reading the driver metadata's type name, and it is passed to every API built
 * afterwards.
 */
package com.garnolor.nme.internal.engine.mda;

import com.garnolor.dqc.commons.sql.IDriverMetadata;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.mda.api.IMdmEntityServiceApi;
import com.garnolor.nme.core.mda.api.IMdmServiceApi;
import com.garnolor.nme.core.mda.api.drafts.IMdmDraftServiceApi;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.internal.engine.drafts.MdmDraftServiceApi;
import com.garnolor.rdm.sql.parser.RdmExprDatabaseType;

import java.sql.SQLException;

public class MdmServiceApi implements IMdmServiceApi {

	private INmeEngine engine;
	private RdmExprDatabaseType dbType;

	public MdmServiceApi(INmeEngine engine) {
		this.engine = engine;
		setupDbType();
	}

	/**
	 * The connection is opened only to read metadata and is closed in the finally block; a
	 * SQLException is printed and dbType stays null.
	 */
	private void setupDbType() {
		Connector connector = null;
		try {
			connector = Connector.getConnector(engine.getDataSource());
			connector.open(false);
			try {
				final IDriverMetadata metaData = connector.getMetaData();
				dbType = detectDatabaseType(metaData);
			} finally {
				connector.close();
			}
		} catch (SQLException throwables) {
			throwables.printStackTrace();
		}
	}

	/**
	 * The metadata type must equal one of the names exactly, ignoring case: "postgresql" gives
	 * POSTGRES and "MSSQL" gives MSSQL2005. Any other name throws IllegalStateException, which
	 * setupDbType does not catch, so construction fails.
	 */
	private static RdmExprDatabaseType detectDatabaseType(final IDriverMetadata metaData) {
		final String type = metaData.getType();
		if (isOfType(type, "ORACLE")) {
			return RdmExprDatabaseType.ORACLE;
		} else if (isOfType(type, "POSTGRESQL")) {
			return RdmExprDatabaseType.POSTGRES;
		} else if (isOfType(type, "H2")) {
			return RdmExprDatabaseType.H2;
		} else if (isOfType(type, "MSSQL")) {
			return RdmExprDatabaseType.MSSQL2005;
		} else if (isOfType(type, "DERBY")) {
			return RdmExprDatabaseType.DERBY;
		} else {
			throw new IllegalStateException("Unknown '" + type + "' database type.");
		}
	}

	private static boolean isOfType(String sType, String type) {
		return type.equalsIgnoreCase(sType);
	}

	public IMdmEntityServiceApi getEntityServiceApi(INmeEntityBase entity) {
		// The factory picks the service implementation for the entity; this method only supplies
		// the engine and the detected dialect.
		return MdmEntityServiceApiFactory.getInstance().buildEntityServiceApi(entity, engine, dbType);
	}

	public IMdmDraftServiceApi getDraftServiceApi() {
		return new MdmDraftServiceApi(engine.getDraftService(), dbType);
	}

}
