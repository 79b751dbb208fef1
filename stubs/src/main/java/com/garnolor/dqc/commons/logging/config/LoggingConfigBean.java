// Stand-in for the host's LoggingConfigBean: a logging configuration, bound from XML by BeanUtil:
// <logging><appenders><appender file="audit.log" level="INFO" categories="READ,WRITE"/></appenders></logging>
package com.garnolor.dqc.commons.logging.config;

public class LoggingConfigBean {

    private LogAppenderBean[] appenders = new LogAppenderBean[0];

    public LogAppenderBean[] getAppenders() {
        return appenders;
    }

    public void setAppenders(LogAppenderBean[] appenders) {
        this.appenders = appenders;
    }
}
