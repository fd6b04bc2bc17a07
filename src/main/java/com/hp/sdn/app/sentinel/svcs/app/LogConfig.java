package com.hp.sdn.app.sentinel.svcs.app;

public interface LogConfig {
    public void setLogConfiguration(String filename, boolean allLoggingDisabled);
    public String getLogLocation();
    public String getLogLevel();
    public boolean isDebugEnabled();
}
