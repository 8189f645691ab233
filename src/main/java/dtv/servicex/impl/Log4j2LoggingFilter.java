/*
 * Logs HTTP traffic for both the JAX-RS server and client, acting as a filter on every request and
 * response and as a writer interceptor. Each request gets a number from a counter and stores it in
 * the request properties, so the matching response lines carry the same number. A
 * LogMessageBuilder collects the note, the request or status line and the sorted headers, and the
 * result is logged at INFO. Inbound entities are read ahead and the stream is reset; outbound
 * entities are copied as they are written, and their message is logged in aroundWriteTo once the
 * write is done.
 */
package dtv.servicex.impl;

import dtv.util.zip.GZipUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.Priority;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.WriterInterceptor;
import javax.ws.rs.ext.WriterInterceptorContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Container (server incoming) and client (outgoing) request &amp; response logging filter. Log4j2
 * equivalent for {@link WSLoggingHandler}.
 *
 */
@PreMatching
@Priority(Integer.MIN_VALUE)
public final class Log4j2LoggingFilter implements ContainerRequestFilter, ClientRequestFilter,
    ContainerResponseFilter, ClientResponseFilter, WriterInterceptor {

  /**
   * Every message is logged at this level; DEBUG only decides whether entities are added, and when
   * this level is off the whole filter does nothing.
   */
  private static final Level LEVEL = Level.INFO;
  /**
   * Named after WSLoggingHandler, so both classes share one logger configuration.
   */
  private static final Logger LOGGER =
      LogManager.getLogger(WSLoggingHandler.class.getName());
  /**
   * Property key under which a filter stores the LoggingStream it installed, so aroundWriteTo can
   * find it and log the message after the entity is written.
   */
  private static final String ENTITY_LOGGER_PROPERTY =
      WSLoggingHandler.class.getName() + ".entityLogger";
  private static final String LOGGING_ID_PROPERTY = WSLoggingHandler.class.getName() + ".id";
  private static final String NOTIFICATION_PREFIX = "* ";

  /**
   * Entity byte limits picked by the two-argument constructor: the larger one when TRACE is on at
   * construction time, otherwise the smaller one.
   */
  private static final int DEFAULT_DEBUG_MAX_ENTITY_SIZE = 2 * 1024;
  private static final int DEFAULT_TRACE_MAX_ENTITY_SIZE = 8 * 1024;
  private static final boolean DEFAULT_LOG_ENTITY = false;

  private final Logger _logger;
  /**
   * One counter per filter instance, shared by client and server traffic; incrementAndGet makes
   * the first number 1.
   */
  private final AtomicLong _id = new AtomicLong(0);
  private final boolean _printEntity;
  private final int _maxEntitySize;

  /**
   * Creates a new {@code Log4j2LoggingFilter} instance with the underlying logger
   * {@link WSLoggingHandler WSLoggingHandler's} own {@link org.apache.logging.log4j.Logger Logger}
   * instance. Specifically, this configures the logging filter to default to {@code INFO} level
   * logging, not print entities, and use the default maximum entity size for {@code DEBUG} vs
   * {@code TRACE} (respectively:
   * {@link Log4j2LoggingFilter#DEFAULT_DEBUG_MAX_ENTITY_SIZE DEFAULT_DEBUG_MAX_ENTITY_SIZE} and
   * {@link Log4j2LoggingFilter#DEFAULT_TRACE_MAX_ENTITY_SIZE DEFAULT_TRACE_MAX_ENTITY_SIZE} ).
   */
  public Log4j2LoggingFilter() {
    this(LOGGER, DEFAULT_LOG_ENTITY);
  }

  /**
   * Creates a new {@code Log4j2LoggingFilter} instance with the underlying logger given.
   *
   * @param argLogger the (log4j2) {@link org.apache.logging.log4j.Logger Logger} instance to use
   *        when logging requests and responses with this filter.
   * @param argPrintEntity whether or not entities should be logged (only when {@code DEBUG} is
   *        enabled for the logger).
   */
  public Log4j2LoggingFilter(final Logger argLogger, final boolean argPrintEntity) {
    // The TRACE level is checked only here, so later changes to the logger level do not change the
    // limit.
    this(argLogger, argPrintEntity,
        (argLogger.isTraceEnabled() ? DEFAULT_TRACE_MAX_ENTITY_SIZE : DEFAULT_DEBUG_MAX_ENTITY_SIZE));
  }

  /**
   * Creates a new {@code Log4j2LoggingFilter} instance with the underlying logger and custom max
   * size given.
   *
   * @param argLogger the (log4j2) {@link org.apache.logging.log4j.Logger Logger} instance to use
   *        when logging requests and responses with this filter.
   * @param argMaxEntitySize maximum size of an entity from which data is retrieved and written to a
   *        message being logged. Note that entity size is not reflected in the total message size
   *        as the entire object would quite possibly not be read in order to get this information.
   */
  public Log4j2LoggingFilter(final Logger argLogger, final int argMaxEntitySize) {
    // This constructor always turns entity logging on and clamps a negative size to 0; with 0, a
    // non-empty entity logs as just the '...more...' marker.
    this(argLogger, true, Math.max(0, argMaxEntitySize));
  }

  private Log4j2LoggingFilter(
      final Logger argLogger,
      final boolean argPrintEntity,
      final int argMaxEntitySize) {
    _logger = argLogger;
    _printEntity = argPrintEntity;
    _maxEntitySize = argMaxEntitySize;
  }

  @Override
  public void aroundWriteTo(final WriterInterceptorContext argWriterInterceptorContext)
      throws IOException, WebApplicationException {
    if (!isLoggingEnabled()) {
      argWriterInterceptorContext.proceed();
      return;
    }
    // Null when the filter installed no LoggingStream; in that case the filter has already logged
    // its message.
    LoggingStream stream = (LoggingStream) argWriterInterceptorContext
        .getProperty(ENTITY_LOGGER_PROPERTY);
    // proceed writes the entity through the LoggingStream, so the captured bytes exist only after
    // this call.
    argWriterInterceptorContext.proceed();
    if (stream != null && _logger != null) {
      _logger.log(LEVEL, stream
          .getStringBuilder(getCharset(argWriterInterceptorContext.getMediaType())));
    }
  }

  @Override
  public void filter(final ClientRequestContext argContext) throws IOException {
    if (!isLoggingEnabled()) {
      return;
    }
    // A new number for each outgoing request, saved so the client response filter prints the same
    // one.
    final long id = _id.incrementAndGet();
    argContext.setProperty(LOGGING_ID_PROPERTY, id);

    LogMessageBuilder b = new LogMessageBuilder(_maxEntitySize);
    b.printRequestLine("Sending client request", id, argContext.getMethod(),
        argContext.getUri(), argContext.getStringHeaders());

    // When an entity will be written, logging waits for aroundWriteTo so the entity text goes into
    // the same message; otherwise the headers are logged now.
    if (_printEntity && _logger.isDebugEnabled() && argContext.hasEntity()) {
      OutputStream stream = new LoggingStream(b, argContext.getEntityStream());
      argContext.setEntityStream(stream);
      argContext.setProperty(ENTITY_LOGGER_PROPERTY, stream);
    } else if (_logger != null) {
      _logger.log(LEVEL, b);
    }
  }

  @Override
  public void filter(
      final ClientRequestContext argRequestContext,
      final ClientResponseContext argResponseContext)
      throws IOException {
    if (!isLoggingEnabled()) {
      return;
    }
    Object requestId = argRequestContext.getProperty(LOGGING_ID_PROPERTY);
    // Takes a new number when the request filter stored none, for example when logging was off at
    // request time.
    final long id = (requestId == null) ? _id.incrementAndGet() : (long) requestId;

    LogMessageBuilder b = new LogMessageBuilder(_maxEntitySize);
    b.printResponseLine("Client response received", id, argResponseContext.getStatus(),
        argResponseContext.getHeaders());

    // Error statuses (400 and above) log an existing entity even when entity logging or DEBUG is
    // off.
    if (argResponseContext.hasEntity() && ((_printEntity && _logger.isDebugEnabled())
        || (argResponseContext.getStatus() > 399))) {
      // The returned stream is back at its start, so the application still reads the whole entity.
      argResponseContext.setEntityStream(b
          .logInboundEntity(argResponseContext.getEntityStream(),
              getCharset(argResponseContext.getMediaType())));
    }
    if (_logger != null) {
      _logger.log(LEVEL, b);
    }
  }

  @Override
  public void filter(final ContainerRequestContext argContext) throws IOException {
    if (!isLoggingEnabled()) {
      return;
    }
    final long id = _id.incrementAndGet();
    argContext.setProperty(LOGGING_ID_PROPERTY, id);

    LogMessageBuilder b = new LogMessageBuilder(_maxEntitySize);
    b.printRequestLine("Server has received a request", id, argContext.getMethod(),
        argContext.getUriInfo().getRequestUri(), argContext.getHeaders());

    // Skipped only when Content-Type is exactly application/octet-stream; a missing header counts
    // as text.
    if ((_printEntity && _logger.isDebugEnabled()) && argContext.hasEntity() && isText(
        argContext.getHeaderString(HttpHeaders.CONTENT_TYPE))) {
      argContext.setEntityStream(b
          .logInboundEntity(argContext.getEntityStream(),
              getCharset(argContext.getMediaType())));
    }
    if (_logger != null) {
      _logger.log(LEVEL, b);
    }
  }

  @Override
  public void filter(
      final ContainerRequestContext argRequestContext,
      final ContainerResponseContext argResponseContext)
      throws IOException {
    if (!isLoggingEnabled()) {
      return;
    }
    Object requestId = argRequestContext.getProperty(LOGGING_ID_PROPERTY);
    final long id = (requestId != null) ? (long) requestId : _id.incrementAndGet();

    LogMessageBuilder b = new LogMessageBuilder(_maxEntitySize);
    b.printResponseLine("Server responded with a response", id, argResponseContext.getStatus(),
        argResponseContext.getStringHeaders());

    // Logging waits for aroundWriteTo, as for client requests; the stream is stored on the request
    // context, whose properties the writer interceptor reads.
    if (_printEntity && _logger.isDebugEnabled() && argResponseContext.hasEntity()) {
      OutputStream stream = new LoggingStream(b, argResponseContext.getEntityStream());
      argResponseContext.setEntityStream(stream);
      argRequestContext.setProperty(ENTITY_LOGGER_PROPERTY, stream);
    } else if (_logger != null) {
      _logger.log(LEVEL, b);
    }
  }

  /**
   * No logger, or INFO switched off, makes every filter method return at once.
   */
  private boolean isLoggingEnabled() {
    return _logger != null
        && _logger.isEnabled(LEVEL);
  }

  private boolean isText(final String argHeaderString) {
    return !MediaType.APPLICATION_OCTET_STREAM.equals(argHeaderString);
  }

  /**
   * Forwards every byte to the real entity stream and keeps a copy of the first bytes for the log.
   */
  private static class LoggingStream extends FilterOutputStream {

    private final LogMessageBuilder _sb;
    private final ByteArrayOutputStream _baos = new ByteArrayOutputStream();

    LoggingStream(final LogMessageBuilder argSb, final OutputStream argInner) {
      super(argInner);
      this._sb = argSb;
    }

    @Override
    public void write(final int i) throws IOException {
      // Copies while the buffer holds no more than the limit, so it keeps limit + 1 bytes; with
      // 2048 it keeps 2049, and that extra byte tells getStringBuilder the entity was longer.
      // FilterOutputStream routes array writes through here one byte at a time.
      if (_baos.size() <= _sb._maxEntitySize) {
        _baos.write(i);
      }
      out.write(i);
    }

    /**
     * Appends the first limit bytes, decoded with the given charset, then '...more...' if more
     * were captured, then a newline, and returns the shared builder.
     */
    LogMessageBuilder getStringBuilder(final Charset argCharset) {
      byte[] entity = _baos.toByteArray();
      _sb.append(new String(entity, 0, Math.min(entity.length, _sb._maxEntitySize), argCharset));
      if (entity.length > _sb._maxEntitySize) {
        _sb.append("...more...");
      }
      _sb.append('\n');
      return _sb;
    }
  }

  /**
   * Collects one log message, and toString gives the text the logger prints. Every line starts
   * with the request number.
   */
  private static class LogMessageBuilder {

    private static final String REQUEST_PREFIX = "> ";
    private static final String RESPONSE_PREFIX = "< ";

    private final int _maxEntitySize;
    private final StringBuilder _sb = new StringBuilder();

    LogMessageBuilder(final int argMaxEntitySize) {
      _maxEntitySize = argMaxEntitySize;
    }

    @Override
    public String toString() {
      return _sb.toString();
    }

    private LogMessageBuilder append(final char argC) {
      _sb.append(argC);
      return this;
    }

    private LogMessageBuilder append(final CharSequence argC) {
      _sb.append(argC);
      return this;
    }

    private LogMessageBuilder append(final int argI) {
      _sb.append(argI);
      return this;
    }

    /**
     * Marks the stream, reads one chunk of up to limit + 1 bytes, appends it and resets, so
     * callers must use the returned stream, which may be a BufferedInputStream added to get mark
     * support.
     */
    private InputStream logInboundEntity(final InputStream argStream, final Charset argCharset)
        throws IOException {
      InputStream stream = argStream.markSupported() ? argStream : new BufferedInputStream(argStream);
      stream.mark(_maxEntitySize + 1);

      byte[] entity = new byte[_maxEntitySize + 1];
      int entitySize = stream.read(entity);

      // Gzip data is cut to the bytes read and decompressed, so entitySize becomes the
      // decompressed length and the size check below applies to that length.
      if (GZipUtils.isCompressed(entity)) {
        entity = Arrays.copyOf(entity, entitySize);
        entity = GZipUtils.unzipSafeIfCompressed(entity);
        entitySize = entity.length;
      }

      append(new String(entity, 0, Math.min(entitySize, _maxEntitySize), argCharset));

      if (entitySize > _maxEntitySize) {
        append("...more...");
      }
      append('\n');

      // Goes back to the mark so the consumer loses no bytes; the read stayed within the mark
      // limit.
      stream.reset();
      return stream;
    }

    private LogMessageBuilder prefixId(final long argId) {
      _sb.append(argId).append(' ');
      return this;
    }

    /**
     * Writes one line per header, such as '7 > Accept: text/plain,application/json'. Headers are
     * sorted by name ignoring case, multiple values are joined with commas, and Authorization is
     * dropped in any letter case.
     */
    private void printPrefixedHeaders(
        final long argId,
        final String argPrefix,
        final MultivaluedMap<String, String> argHeaders) {
      argHeaders.entrySet().stream()
          .filter(e -> !HttpHeaders.AUTHORIZATION
              .equalsIgnoreCase(e.getKey()))
          .sorted((o1, o2) -> o1.getKey().compareToIgnoreCase(o2.getKey()))
          .forEach(e -> prefixId(argId)
          .append(argPrefix).append(e.getKey()).append(": ")
          .append(e.getValue().stream().collect(Collectors.joining(",")))
          .append('\n'));
    }

    /**
     * Writes '<id> * <note>', then '<id> > <METHOD> <uri>' with the URI in ASCII form, then the
     * headers.
     */
    private void printRequestLine(
        final String argNote,
        final long argId,
        final String argMethod, final URI argUri,
        final MultivaluedMap<String, String> argHeaders) {
      prefixId(argId)
          .append(NOTIFICATION_PREFIX).append(argNote).append('\n');
      prefixId(argId)
          .append(REQUEST_PREFIX).append(argMethod).append(' ')
          .append(argUri.toASCIIString()).append('\n');
      printPrefixedHeaders(argId, REQUEST_PREFIX, argHeaders);
    }

    /**
     * Same layout as a request line, using '<' and the numeric status, for example '7 < 404'.
     */
    private void printResponseLine(
        final String argNote,
        final long argId,
        final int argStatus,
        final MultivaluedMap<String, String> argHeaders) {
      prefixId(argId)
          .append(NOTIFICATION_PREFIX).append(argNote).append('\n');
      prefixId(argId)
          .append(RESPONSE_PREFIX).append(argStatus).append('\n');
      printPrefixedHeaders(argId, RESPONSE_PREFIX, argHeaders);
    }
  }

  /**
   * Uses the media type's charset parameter, or UTF-8 when there is none or it is unknown.
   */
  private static Charset getCharset(final MediaType argMediaType) {
    if (argMediaType != null) {
      String name = argMediaType.getParameters().get("charset");
      if (name != null) {
        try {
          return Charset.forName(name);
        } catch (IllegalArgumentException ex) {
          // an illegal or unsupported charset name
          return StandardCharsets.UTF_8;
        }
      }
    }
    return StandardCharsets.UTF_8;
  }
}
