// Stand-in for the host's metadata helpers: the name of the metadata file beside a data file.
package com.garnolor.dqc.commons.metadata;

public class MetaDataUtil {

    /** The metadata file of a data file: its name followed by ".mtd". */
    public static String getMdFileName(String dataFileName) {
        return dataFileName + ".mtd";
    }
}
