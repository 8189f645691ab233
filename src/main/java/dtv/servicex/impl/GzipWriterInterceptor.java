/*
 * Wraps the entity output stream in gzip while the entity is written and labels the request's
 * Content-Encoding, then finishes the gzip data and puts the original stream back, even when
 * writing fails.
 */
package dtv.servicex.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.ext.WriterInterceptor;
import javax.ws.rs.ext.WriterInterceptorContext;

/**
 * Compresses request entities with gzip.
 */
public class GzipWriterInterceptor implements WriterInterceptor {

  /** {@inheritDoc} */
  @Override
  public void aroundWriteTo(WriterInterceptorContext argContext) throws IOException {
    argContext.getHeaders().putSingle(HttpHeaders.CONTENT_ENCODING, "gzip");
    OutputStream original = argContext.getOutputStream();
    GZIPOutputStream gzip = new GZIPOutputStream(original);
    argContext.setOutputStream(gzip);
    try {
      argContext.proceed();
    } finally {
      // finish() writes the gzip trailer without closing the wrapped stream, which stays open for
      // the runtime to close.
      gzip.finish();
      argContext.setOutputStream(original);
    }
  }
}
