/*
 * Keeps the logback setup of the com.hp.sdn.app.sentinel logger in step with two settings, a level
 * string and a debug flag. On activation it reads both from the application config, applies them,
 * and registers a handler for property change events that applies them again whenever either value
 * differs. setLogConfiguration applies new values and writes them back to the config. Each apply
 * stops the logger's appenders, puts two context properties, reloads sentinel-logback.xml through
 * Joran, then sets the logger level. The two fields are written from activation, the event handler
 * and service callers.
 */
package com.hp.sdn.app.sentinel.svcs.app.impl;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.util.StatusPrinter;

import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.config.OSGiProperties;
import com.hp.sdn.app.sentinel.messages.PropertyChangeEvent;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.svcs.app.LogConfig;

import java.net.URL;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component (metatype = true, immediate = true)
@Service
public class LogConfigService implements LogConfig 
{
    private static final Logger LOG = LoggerFactory.getLogger(LogConfigService.class);

    // Keys and defaults looked up in the application config and in property change payloads.
    private static final String LOG_LEVEL_PARAM = "log.level";
    private static final String LOG_LEVEL_DEFAULT = "INFO";
    private static final String IS_DEBUG_ENABLED_PARAM = "log.debug.enabled";
    private static final boolean IS_DEBUG_ENABLED_DEFAULT = false;

    private static final String APPENDER_NAME = "SENTINEL";
    private static final String CONFIG_NAME = "sentinel-logback.xml";
    private static final String LOGGER_NAME = "com.hp.sdn.app.sentinel";
    // Names of the logger context properties that the XML configuration is given before it is
    // loaded.
    private static final String FILTER = "SENTINEL-FILTER";
    private static final String DEBUG_FILTER = "SENTINEL-DEBUG-FILTER";

    private volatile String logLevel = LOG_LEVEL_DEFAULT;
    public static final boolean DEF_DEBUG_ENABLED = false;
    // OSGi component property key, separate from the application config key log.debug.enabled.
    static final String DEBUG_ENABLED_KEY = "startup.debug.enabled";  
    @Property(name=DEBUG_ENABLED_KEY, boolValue=DEF_DEBUG_ENABLED, 
                description="Status of debug logs on Sentinel startup.")
    volatile boolean debugEnabled;

    @Reference  ApplicationContext  appCtx;

    private final PropertyChangedEventHandler pch = new PropertyChangedEventHandler();

    @Activate
    public void activate(Map<String, Object> config) 
    {
        // loadLogConfig on the next line assigns debugEnabled again from the application config,
        // so the value applied at startup is the application config's, not this one.
        debugEnabled = new OSGiProperties(config).getBoolean(DEBUG_ENABLED_KEY, DEF_DEBUG_ENABLED);

        // Values are loaded before the first apply, and the handler is registered only after it,
        // so the first event is compared against the loaded values.
        loadLogConfig(appCtx.config());
        setupLogConfiguration();
        appCtx.addHandler(PropertyChangeEvent.class, pch);
        LOG.info("Activated Logger service");
    }


    @Deactivate
    public void deactivate() 
    {
        LOG.info("Deactivating Logger service");
        // Only the sentinel logger's appenders are stopped; the root logger and other loggers keep
        // theirs.
        stopSentinelAppenders();
        LOG.info("Deactivated Logger service");
    }


    private ch.qos.logback.classic.Logger getSentinelLogger()
    {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // exists returns null when no logger of that name has been created yet, rather than
        // creating one.
        return context.exists(LOGGER_NAME);
    }


    private void stopSentinelAppenders()
    {
         ch.qos.logback.classic.Logger logbackLogger = getSentinelLogger();
         if (logbackLogger != null) {
             logbackLogger.detachAndStopAllAppenders();
         }
    }


    private void setupLogConfiguration() 
    {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();

        // First, clean up existing appenders
        ch.qos.logback.classic.Logger logbackLogger = context.exists(LOGGER_NAME);
        // Appenders from the previous apply are stopped before Joran attaches the ones in the XML
        // again.
        if (logbackLogger != null) logbackLogger.detachAndStopAllAppenders();

        // Second, set log levels according to config parameters
        String level = debugEnabled ? Level.DEBUG.levelStr : logLevel;
        // Example: logLevel WARN with debug on gives level DEBUG, filter WARN, debugFilter DEBUG;
        // with debug off it gives level WARN, filter WARN, debugFilter OFF.
        String filter= logLevel;
        String debugFilter = debugEnabled ? Level.DEBUG.levelStr : Level.OFF.levelStr;
    
        // Third, apply to the logger context from the XML file
        URL cfg = getClass().getClassLoader().getResource(CONFIG_NAME);

        // When the resource is missing, this returns after the appenders were already stopped, so
        // the logger keeps no appenders and its level is not changed.
        if (cfg == null) {
            LOG.warn("WARNING: No sentinel log configuration");
            return;
        }
        try {
            // The properties must be in the context before doConfigure so the XML can substitute
            // them.
            context.putProperty(FILTER, filter);
            context.putProperty(DEBUG_FILTER, debugFilter);
            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(context);
            configurator.doConfigure(cfg);
        } catch (JoranException e) {
            // StatusPrinter will handle this
        }
        // Joran records its errors in the context's status manager; they are printed here, which
        // is why the catch block is empty.
        StatusPrinter.printInCaseOfErrorsOrWarnings(context);

        // Fourth, set level on master logger
        logbackLogger = context.exists(LOGGER_NAME);
        // The level is set after configuring, so it overrides any level the XML gave this logger.
        if (logbackLogger != null) 
            logbackLogger.setLevel(Level.toLevel(level));
    }


    @Override
    public String getLogLevel() 
    {
        return logLevel;
    }


    @Override
    public boolean isDebugEnabled() 
    {
        return debugEnabled;
    }


    @Override
    public String getLogLocation() 
    {
        Logger logger = LoggerFactory.getLogger(LOGGER_NAME);
    
        // SLF4J may be bound to another backend; the caller then gets an empty string, as it does
        // for the other two failures below.
        if (!(logger instanceof ch.qos.logback.classic.Logger)) {
            logger.warn("Logger is not a Logback logger. Cannot change log level");
            return "";
        }
        ch.qos.logback.classic.Logger logbackLogger = (ch.qos.logback.classic.Logger) logger;
        Appender<ILoggingEvent> appender =  logbackLogger.getAppender(APPENDER_NAME);
        if (appender == null) {
            logger.warn("Cannot find appender with name \"{}\"", APPENDER_NAME);
            return "";
        }
        if (!(appender instanceof RollingFileAppender)) {
            logger.warn("Appender \"{}\" is not a RollingFileAppender", APPENDER_NAME);
            return "";
        }
        // A relative file name is resolved against the org.eclipse.virgo.kernel.home system
        // property, e.g. logs/s.log becomes <home>/logs/s.log; absolute names are returned
        // unchanged.
        String fname =  ((RollingFileAppender) appender).getRollingPolicy().getActiveFileName();
        return fname.startsWith("/") ? fname 
            : (System.getProperty("org.eclipse.virgo.kernel.home") + "/" + fname);
    }


    @Override
    public void setLogConfiguration(final String logLevel, final boolean debug)
    {
        // The new values are applied first and persisted after, through commit in saveLogConfig.
        this.logLevel = logLevel;
        this.debugEnabled = debug;
        setupLogConfiguration();

        // Save back to properties files
        saveLogConfig(appCtx.config());
    }


    // property change event listener inner class
    private class PropertyChangedEventHandler implements MessageHandler<PropertyChangeEvent> {

        @Override
        public void handle(final PropertyChangeEvent msg) {
            // Missing keys fall back to the defaults, so an event without log keys moves the level
            // back to INFO and turns debug off whenever the current values differ.
            String newLogLevel = msg.payload().getString(LOG_LEVEL_PARAM, LOG_LEVEL_DEFAULT);
            boolean newDebugEnVal = msg.payload().getBoolean(IS_DEBUG_ENABLED_PARAM, IS_DEBUG_ENABLED_DEFAULT);
    
            LOG.debug("Recieved Property Change Event");
            LOG.debug("Log Level - Old Val {}, New Val {}" , logLevel, newLogLevel);
            LOG.debug("Debug Enabled - Old Val {}, New Val {}" , debugEnabled, newDebugEnVal);
            if(logLevel.equals(newLogLevel) && debugEnabled == newDebugEnVal){
                LOG.debug("Log Configuration not changed");
            } else {
                LOG.info("Log Configuration changed - LogLevel {}, Debug Enabled {}", newLogLevel, newDebugEnVal);
                logLevel = newLogLevel;
                debugEnabled = newDebugEnVal;
                
                // Unlike setLogConfiguration, this path does not save the values back to the
                // config.
                setupLogConfiguration();
            }
        }
    }


    void loadLogConfig(ConfigProperties properties) 
    {
        debugEnabled = properties.getBoolean(IS_DEBUG_ENABLED_PARAM, IS_DEBUG_ENABLED_DEFAULT);
        logLevel = properties.getString(LOG_LEVEL_PARAM, LOG_LEVEL_DEFAULT);
    }


    void saveLogConfig(ConfigProperties properties) 
    {
        properties.setProperty(LOG_LEVEL_PARAM, logLevel);
        properties.setProperty(IS_DEBUG_ENABLED_PARAM, debugEnabled);
        // Commit runs once, after both values are set.
        properties.commit();
    }


    protected void bindAppCtx(ApplicationContext appCtx) { this.appCtx = appCtx; }
    protected void unbindAppCtx(ApplicationContext context) { 
        // Only clears the reference when the context being unbound is the one held, so unbinding
        // an old context does not drop a newer one.
        if (this.appCtx == context) this.appCtx = null; 
    }
}
