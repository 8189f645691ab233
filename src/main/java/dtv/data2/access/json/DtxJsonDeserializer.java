/*
 * Rebuilds models from JSON. Each object's "class" member names a model class, which is created
 * through its no-argument constructor, and its "fields" member fills that model's data access
 * object through QueryParameterHelper; any other member is skipped. A Builder fixes the data
 * source name, and every model read gets that name along with the CLEAN state.
 * deserializeQueryResult reads an array of such objects, while deserializeModel reads one.
 */
package dtv.data2.access.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import dtv.data2.access.IDataModel;
import dtv.data2.access.QueryResultList;
import dtv.data2.access.impl.DaoState;
import dtv.data2.access.impl.DataAccessObject;
import dtv.data2.access.impl.IDataModelImpl;
import dtv.data2.access.impl.remote.service.QueryParameterHelper;
import dtv.util.json.JsonUtils;

import java.io.IOException;

/**
 * Reads the models the central persistence server sends; they come back CLEAN, with the data
 * source they came from.
 */
public class DtxJsonDeserializer {

   /**
    * Makes deserializers for a data source.
    */
   public static class Builder {

      private String _dataSource;

      public Builder setDataSource(String argDataSource) {
         _dataSource = argDataSource;
         return this;
      }

      public DtxJsonDeserializer build() {
         return new DtxJsonDeserializer(_dataSource);
      }
   }

   private final String _dataSource;

   private DtxJsonDeserializer(String argDataSource) {
      _dataSource = argDataSource;
   }

   /**
    * @param argJson one model as JSON
    * @return the model
    */
   public IDataModel deserializeModel(String argJson) throws IOException, ClassNotFoundException {
      try (JsonParser parser = JsonUtils.JSON_FACTORY.createParser(argJson)) {
         // Moves onto the model's START_OBJECT so that readModel starts at its first member name.
         parser.nextToken();
         return readModel(parser);
      }
   }

   /**
    * @param argJson a JSON array of models
    * @return the models
    */
   public QueryResultList<IDataModel> deserializeQueryResult(String argJson)
         throws IOException, ClassNotFoundException {
      QueryResultList<IDataModel> results = new QueryResultList<>();
      try (JsonParser parser = JsonUtils.JSON_FACTORY.createParser(argJson)) {
         // Anything but an array at the top level is rejected before any model is read.
         if (parser.nextToken() != JsonToken.START_ARRAY) {
            throw new IOException("Not a JSON array: " + argJson);
         }
         // Stops at the first token that is not an object start, normally END_ARRAY, so an empty
         // array gives an empty list.
         while (parser.nextToken() == JsonToken.START_OBJECT) {
            results.add(readModel(parser));
         }
      }
      return results;
   }

   private IDataModel readModel(JsonParser argParser) throws IOException, ClassNotFoundException {
      IDataModelImpl model = null;
      while (argParser.nextToken() == JsonToken.FIELD_NAME) {
         String name = argParser.currentName();
         // Steps onto the member's value so that getText or skipChildren acts on the value, not on
         // the name.
         argParser.nextToken();
         if ("class".equals(name)) {
            model = newModel(argParser.getText());
         } else if ("fields".equals(name)) {
            // The model exists only once "class" has been read, so "class" must come before
            // "fields" in each object.
            DataAccessObject dao = model.getDAO();
            while (argParser.nextToken() == JsonToken.FIELD_NAME) {
               String key = argParser.currentName();
               argParser.nextToken();
               // Each field's key and text go to QueryParameterHelper, with the DAO's setValue as
               // the callback for storing the result.
               QueryParameterHelper.parseQueryParameter(key, argParser.getText(), dao::setValue);
            }
         } else {
            // Other members are skipped whole, nested objects and arrays included, so extra data
            // does not disturb reading.
            argParser.skipChildren();
         }
      }
      // State and source are set after all fields, so the model reads as stored and unchanged from
      // this data source.
      model.getDAO().setObjectState(DaoState.CLEAN.intVal());
      model.getDAO().setDataSourceName(_dataSource);
      return model;
   }

   private IDataModelImpl newModel(String argClassName) throws IOException, ClassNotFoundException {
      try {
         return (IDataModelImpl) Class.forName(argClassName).getDeclaredConstructor().newInstance();
      } catch (ClassNotFoundException ex) {
         throw ex;
      } catch (ReflectiveOperationException ex) {
         throw new IOException("Cannot create a " + argClassName, ex);
      }
   }
}
