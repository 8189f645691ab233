package dtv.data2.access.json;

import com.fasterxml.jackson.core.JsonGenerator;

import dtv.data2.access.IPersistable;
import dtv.data2.access.impl.DataAccessObject;
import dtv.data2.access.impl.remote.service.QueryParameterHelper;
import dtv.data2.access.query.QueryRequest;
import dtv.util.CompositeObject;
import dtv.util.json.JsonUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

/**
 * Writes objects to persist as the JSON the central persistence server takes: a data access
 * object as its model class, type, id, state and typed fields; a query request as its query key
 * and typed parameters.
 */
public class DtxJsonSerializer {

   /**
    * @param argPersistables data access objects and query requests
    * @param argTimeout the time the server may take, in milliseconds
    * @return the JSON request
    * @throws IOException when it cannot be written
    */
   public String serialize(List<IPersistable> argPersistables, int argTimeout) throws IOException {
      StringWriter out = new StringWriter();
      try (JsonGenerator gen = JsonUtils.JSON_FACTORY.createGenerator(out)) {
         gen.writeStartObject();
         gen.writeNumberField("timeout", argTimeout);
         gen.writeArrayFieldStart("persistables");
         for (IPersistable persistable : argPersistables) {
            gen.writeStartObject();
            if (persistable instanceof QueryRequest) {
               QueryRequest query = (QueryRequest) persistable;
               gen.writeStringField("query", query.getQueryKey().getQueryId());
               writeValues(gen, "params", query.getParams());
            } else {
               DataAccessObject dao = (DataAccessObject) persistable;
               gen.writeStringField("class", dao.getModelClassName());
               gen.writeStringField("type", dao.getObjectId().getDtxTypeName());
               gen.writeStringField("id", dao.getObjectId().toString());
               gen.writeNumberField("state", dao.getObjectState());
               writeValues(gen, "fields", dao.getValues());
            }
            gen.writeEndObject();
         }
         gen.writeEndArray();
         gen.writeEndObject();
      }
      return out.toString();
   }

   private void writeValues(JsonGenerator argGen, String argName, Map<String, Object> argValues)
         throws IOException {
      argGen.writeObjectFieldStart(argName);
      for (Map.Entry<String, Object> entry : argValues.entrySet()) {
         CompositeObject.TwoPiece<String, String> formatted =
               QueryParameterHelper.formatQueryParameter(entry.getKey(), entry.getValue());
         argGen.writeStringField(formatted.a(), formatted.b());
      }
      argGen.writeEndObject();
   }
}
