// Stand-in for the host's appender configuration: a log file (absolute or relative to the
// logging configuration file), the lowest level written, and the categories written
// (comma-separated; none for all).
package com.garnolor.dqc.commons.logging.config;

import com.garnolor.dqc.commons.logging.appenders.Level;

public class LogAppenderBean {

    private String file;
    private Level level = Level.INFO;
    private String categories;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }
}
