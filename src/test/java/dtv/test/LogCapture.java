/*
 * Captures log output in tests by registering a LoggerConfig with its own appender for one logger
 * name. attach starts the appender, adds the config and updates loggers, and close removes the
 * config and stops the appender. Messages are kept as formatted text in a thread-safe list.
 */
package dtv.test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;

/**
 * Collects the messages logged under one logger name, at the given level, until closed.
 */
public final class LogCapture extends AbstractAppender implements AutoCloseable {

  /**
   * Copy-on-write because events may come from server threads while a test reads the list.
   */
  private final List<String> _messages = new CopyOnWriteArrayList<>();

  public static LogCapture attach(String argLoggerName, Level argLevel) {
    LogCapture capture = new LogCapture(argLoggerName);
    capture.start();
    // Additivity false keeps captured events from also going to the parent loggers' appenders.
    LoggerConfig loggerConfig = new LoggerConfig(argLoggerName, argLevel, false);
    loggerConfig.addAppender(capture, null, null);
    LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    ctx.getConfiguration().addLogger(argLoggerName, loggerConfig);
    // updateLoggers makes loggers that already exist pick up the new config.
    ctx.updateLoggers();
    return capture;
  }

  private LogCapture(String argName) {
    // There is no filter or layout, and true means the appender ignores exceptions.
    super(argName, null, null, true, Property.EMPTY_ARRAY);
  }

  @Override
  public void append(LogEvent argEvent) {
    _messages.add(argEvent.getMessage().getFormattedMessage());
  }

  public List<String> getMessages() {
    return _messages;
  }

  @Override
  public void close() {
    LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    ctx.getConfiguration().removeLogger(getName());
    ctx.updateLoggers();
    stop();
  }
}
