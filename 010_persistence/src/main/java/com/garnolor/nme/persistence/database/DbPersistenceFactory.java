/*
 * Builds a DbPersistenceLayer from two configured attributes: the name of a data source, looked up
 * through the context's IDatabaseSupport service, and a table prefix that must pass
 * validatePrefix. Missing or unknown values are reported through NmeConfigUtil against the
 * context, and a database error while building the layer becomes an NmeConfigException.
 */
package com.garnolor.nme.persistence.database;

import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistenceLayerFactory;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.persistence.NmeBasePersistenceFactory;

import java.sql.SQLException;

/**
 * Factory for DbPersistenceLayer, which is configured by a data source name and a table prefix
 */
public class DbPersistenceFactory extends NmeBasePersistenceFactory implements INmePersistenceLayerFactory {

    private String dataSource;

    private String prefix;

    @Override
    public INmePersistenceLayer createLayer(INmeConfigContext ctx) throws NmeConfigException {
        IDatabaseSupport dbSupport = ctx.getComponentService(IDatabaseSupport.class);

        NmeConfigUtil.assertNotNull(dataSource, "Attribute dataSource is missing", ctx);
        IDataSource source = dbSupport.getDataSourceByName(dataSource);
        NmeConfigUtil.assertNotNull(source, "Data source '" + dataSource + "' not found", ctx);

        // Runs only after the data source has been found, so a bad data source is reported before
        // a bad prefix.
        validatePrefix(prefix, ctx);


        try {
            return new DbPersistenceLayer(source, dataSource, StringUtil.nvl(prefix, ""), ctx.getLogger());
        } catch (SQLException e) {
            throw new NmeConfigException(ctx, e);
        }
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Validates the 'prefix' element
     *
     * @param prefix prefix to be validated
     * @param ctx    current config context
     * @throws NmeConfigException if the given prefix is not valid
     */
    public static void validatePrefix(String prefix, INmeConfigContext ctx) throws NmeConfigException {
        NmeConfigUtil.assertNotNull(prefix, "Attribute prefix is missing or not filled", ctx);
        NmeConfigUtil.assertTrue(prefix.length() > 0, "Attribute prefix is not filled", ctx);
        // Accepts an optional qualifier ending in a dot, opened and closed by the same single
        // quote, double quote or backtick, followed by a name starting with an ASCII letter. For
        // example, t_ and `my schema`.t_ pass, while 1t and an empty qualifier without a name
        // fail.
        String regex = "((['\"`]).*\\2\\.)?[A-Za-z].*";
        NmeConfigUtil.assertTrue(prefix.matches(regex), "Invalid prefix, must match regeq /" + regex + "/", ctx);
    }

}
