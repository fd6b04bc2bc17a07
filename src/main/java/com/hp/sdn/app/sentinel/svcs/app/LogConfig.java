/*
 * Sets and reports the log level, the debug flag and the log location.
 */
package com.hp.sdn.app.sentinel.svcs.app;

public interface LogConfig {
    public void setLogConfiguration(String logLevel, boolean debugEnabled);
    public String getLogLocation();
    public String getLogLevel();
    public boolean isDebugEnabled();
}
