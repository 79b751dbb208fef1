package com.garnolor.nme.persistence.csv;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistenceLayerFactory;
import com.garnolor.nme.persistence.NmeBasePersistenceFactory;

/**
 * Factory for CsvPersistenceLayer, which writes the tables of each write transaction as CSV files
 * beside a delegate layer.
 * <p/>
 * Configuration example:
 * <pre>
 *  &lt;persistence-layer class="com.garnolor.nme.persistence.csv.CsvPersistenceFactory"&gt;
 *      &lt;directory&gt;csv_out&lt;/directory&gt;
 *      &lt;compress&gt;true&lt;/compress&gt;
 *      &lt;persistence class="com.garnolor.nme.persistence.database.DbPersistenceFactory"&gt;
 *          &lt;dataSource&gt;pers_db&lt;/dataSource&gt;
 *          &lt;prefix&gt;nme&lt;/prefix&gt;
 *      &lt;/persistence&gt;
 *  &lt;/persistence-layer&gt;
 * </pre>
 */
public class CsvPersistenceFactory extends NmeBasePersistenceFactory implements INmePersistenceLayerFactory {

    /**
     * Directory of the CSV files, resolved against the config context; required.
     */
    private String directory;

    /**
     * Whether each CSV file is written zipped.
     */
    private boolean compress;

    /**
     * The delegate layer; without it the layer keeps its data in a NoDbPersistenceLayer.
     */
    private INmePersistenceLayerFactory persistence;

    @Override
    public INmePersistenceLayer createLayer(INmeConfigContext ctx) throws NmeConfigException {
        // Each call makes a new layer. The layer is handed this factory itself, not a copy of its
        // settings.
        return new CsvPersistenceLayer(this, ctx);
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public boolean isCompress() {
        return compress;
    }

    /**
     * False unless set, so files are written unzipped by default.
     */
    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    /**
     * Null when no delegate is configured.
     */
    public INmePersistenceLayerFactory getPersistence() {
        return persistence;
    }

    public void setPersistence(INmePersistenceLayerFactory persistence) {
        this.persistence = persistence;
    }
}
