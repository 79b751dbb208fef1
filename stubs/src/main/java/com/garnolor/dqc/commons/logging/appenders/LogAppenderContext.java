// Stand-in for the host's LogAppenderContext: where a logging configuration came from; relative
// appender file names are resolved against the directory of its file.
package com.garnolor.dqc.commons.logging.appenders;

import java.io.File;

public class LogAppenderContext {

    private final File configFile;

    public LogAppenderContext(File configFile) {
        this.configFile = configFile;
    }

    public File getConfigFile() {
        return configFile;
    }

    /**
     * @param fileName file name, absolute or relative to the configuration's directory
     * @return the file
     */
    public File resolveFile(String fileName) {
        File f = new File(fileName);
        if (f.isAbsolute() || configFile == null) {
            return f;
        }
        File dir = configFile.getAbsoluteFile().getParentFile();
        return new File(dir, fileName);
    }
}
