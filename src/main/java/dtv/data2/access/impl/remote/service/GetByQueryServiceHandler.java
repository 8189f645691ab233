/*
 * Runs a named query on the remote service and decodes the reply as a query result list. Each
 * request parameter becomes a typed URL query parameter through QueryParameterHelper. getResponse
 * looks up the query definition by key. A query without SQL is POSTed as an XML body to the base
 * target. A query with SQL is fetched with the inherited JSON GET at a path ending in the query
 * key.
 */
package dtv.data2.access.impl.remote.service;

import com.micros.xstore.config.query.QueryType;

import dtv.data2.access.QueryResultList;
import dtv.data2.access.json.DtxJsonDeserializer;
import dtv.data2.access.query.QueryFactory;
import dtv.util.CompositeObject;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetByQueryServiceHandler
      extends AbstractDtxLookupServiceHandler<IGetByQueryRequest, QueryResultList<?>> {

   private static final Logger LOG = LogManager.getLogger(GetByQueryServiceHandler.class);

   @Inject
   private QueryFactory _queryFactory;


   @Override
   protected WebTarget buildTarget(IGetByQueryRequest argServiceRequest) {
      WebTarget target = getBaseWebTarget();

      Map<String, Object> queryParameters = argServiceRequest.getQueryParameters();
      // The parameter map must not be null, and an empty map leaves the base target unchanged.
      for (Map.Entry<String, Object> entry : queryParameters.entrySet()) {
         // Each key gets its value's type name appended after a colon; for example key "x" with a
         // null value becomes "x:null" with an empty value.
         CompositeObject.TwoPiece<String, String> formatted = QueryParameterHelper.formatQueryParameter(entry.getKey(),
               entry.getValue());
         // queryParam returns a new WebTarget, so the result must be kept for the next parameter
         // to build on it.
         target = target.queryParam(formatted.a(), formatted.b());
      }

      return target;
   }


   @Override
   protected QueryResultList<?> deserialize(IGetByQueryRequest argRequest, String argString) {
      DtxJsonDeserializer des = getDeserializer(argRequest);
      try {
         return des.deserializeQueryResult(argString);
      } catch (IOException | ClassNotFoundException ex) {
         // Decoding failures are wrapped in an Error because deserialize cannot declare checked
         // exceptions.
         throw new Error(ex);
      }
   }


   @Override
   protected Response getResponse(IGetByQueryRequest argServiceRequest) {
      WebTarget target = buildTarget(argServiceRequest);
      // The query definition is taken from the local query factory by the request's key, and it
      // decides which of the two calls is made.
      QueryType query = _queryFactory.getQueryDescriptor(argServiceRequest.getQueryKey())
            .getQueryType();
      if (!QueryFactory.containsSQL(query)) {
         LOG.debug("Calling POST query service");
         // This branch still asks for JSON back, but it sends the query definition itself as XML
         // wrapped in a root element named query.
         return target
               .request()
               .accept(MediaType.APPLICATION_JSON_TYPE)
               .post(Entity.xml(new JAXBElement<>(new QName("query"), QueryType.class, query)));
      } else {
         LOG.debug("Calling GET query service");
         // The query key becomes the last path segment after the already added query parameters,
         // and then the inherited GET sends it with the JSON accept type.
         target = target.path(argServiceRequest.getQueryKey());
         return super.getResponse(target);
      }
   }
}
