/*
 * Builds the VLDB persistence layer from configured settings. The dataSource, prefix,
 * commandTemplatesFile and binding properties are set through their setters before createLayer
 * runs. createLayer then checks that the data source is named and can be resolved, validates the
 * prefix, loads the command set and constructs the layer.
 */
package com.garnolor.nme.persistence.vldb;

import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistenceLayerFactory;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.persistence.NmeBasePersistenceFactory;
import com.garnolor.nme.persistence.database.DbPersistenceFactory;
import com.garnolor.nme.persistence.vldb.commands.VldbCommands;

import java.sql.SQLException;

/**
 * <p/>
 * Configuration example:
 * <pre>
 *  &lt;persistence-layer class="com.garnolor.nme.persistence.vldb.VldbPersistenceFactory"&gt;
 *      &lt;dataSource&gt;pers_db&lt;/dataSource&gt;
 *      &lt;prefix&gt;nme&lt;/prefix&gt;
 *  &lt;/persistence-layer&gt;
 * </pre>
 */
public class VldbPersistenceFactory extends NmeBasePersistenceFactory implements INmePersistenceLayerFactory {
    private String dataSource;
    private String prefix;
    private String commandTemplatesFile;
    /**
     * Defaults to true, so binding is enabled unless the configuration sets it to false.
     */
    private boolean binding = true;

    /**
     * Both assertions run before any object is built, so a missing or unknown data source fails
     * with a configuration error.
     */
    public INmePersistenceLayer createLayer(INmeConfigContext ctx) throws NmeConfigException {
        IDatabaseSupport dbSupport = ctx.getComponentService(IDatabaseSupport.class);
        NmeConfigUtil.assertNotNull(dataSource, "Attribute dataSource is missing", ctx);
        IDataSource source = dbSupport.getDataSourceByName(dataSource);
        NmeConfigUtil.assertNotNull(source, "Data source '" + dataSource + "' not found", ctx);
        DbPersistenceFactory.validatePrefix(prefix, ctx);
        try {
            // The prefix is handed on through StringUtil.nvl with an empty string as its
            // alternative. An SQLException raised while building the commands or the layer is
            // rethrown as NmeConfigException carrying the context.
            VldbCommands vldbCommands = new VldbCommands(commandTemplatesFile, binding, ctx);
            return new VldbPersistenceLayer(source, dataSource, StringUtil.nvl(new String[]{prefix, ""}), vldbCommands, ctx);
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

    public String getCommandTemplatesFile() {
        return commandTemplatesFile;
    }

    public void setCommandTemplatesFile(String commandTemplatesFile) {
        this.commandTemplatesFile = commandTemplatesFile;
    }

    public boolean isBinding() {
        return binding;
    }

    public void setBinding(boolean binding) {
        this.binding = binding;
    }
}
