/*
 * Stand-in for the central persistence server (the DTX service the remote persistence handlers
 * call): a JDK HttpServer on 127.0.0.1 over an in-memory H2 store whose schema is
 * central-schema.sql beside this file.
 */
package dtv.stubs;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.micros.xstore.config.query.QueryType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dtv.data2.access.impl.DaoState;
import dtv.data2.access.impl.remote.service.QueryParameterHelper;
import dtv.data2.access.query.QueryFactory;
import dtv.util.CompositeObject;
import dtv.util.json.JsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

/**
 * Serves, under /dtx: GET id/{type}/{id}, GET query/{key} (the SQL of that query in
 * QueryConfig.xml), POST query (the posted query: objects of its dtx type whose field X equals
 * parameter argX), POST persist and POST replicate (upsert, delete or run each posted
 * persistable). Parameters come as name:TYPE query parameters.
 */
public class CentralPersistenceServer implements AutoCloseable {

  private static final Pattern NAMED_PARAMETER = Pattern.compile(":(\\w+)");

  private final HttpServer _server;
  private final Connection _store;
  private final QueryFactory _queries = new QueryFactory();
  private final List<Map<String, String>> _replications = new CopyOnWriteArrayList<>();

  /**
   * Starts the server on a free port of 127.0.0.1 with an empty store.
   */
  public CentralPersistenceServer() throws IOException, SQLException {
    _store = DriverManager.getConnection("jdbc:h2:mem:" + UUID.randomUUID()
        + ";DATABASE_TO_UPPER=FALSE;INIT=RUNSCRIPT FROM 'classpath:dtv/stubs/central-schema.sql'");
    _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    _server.createContext("/dtx/", this::handle);
    _server.start();
  }

  public int getPort() {
    return _server.getAddress().getPort();
  }

  /**
   * @return the query parameters of each replicate request received
   */
  public List<Map<String, String>> getReplications() {
    return _replications;
  }

  @Override
  public void close() throws SQLException {
    _server.stop(0);
    _store.close();
  }

  private synchronized void handle(HttpExchange argExchange) throws IOException {
    String[] path = argExchange.getRequestURI().getRawPath().substring("/dtx/".length()).split("/");
    Map<String, String> rawParams = rawQueryParameters(argExchange.getRequestURI().getRawQuery());
    Map<String, Object> params = new LinkedHashMap<>();
    rawParams.forEach((k, v) -> QueryParameterHelper.parseQueryParameter(k, v, params::put));
    int status = 200;
    String body = "";
    try {
      if ("id".equals(path[0])) {
        List<String> rows = select("SELECT * FROM \"" + path[1] + "\" WHERE id = ?",
            List.of(decode(path[2])));
        status = rows.isEmpty() ? 404 : 200;
        body = rows.isEmpty() ? "" : rows.get(0);
      } else if ("query".equals(path[0]) && path.length > 1) {
        QueryType query = _queries.getQueryDescriptor(decode(path[1])).getQueryType();
        body = "[" + String.join(",", runSql(query.getSQL(), params, true)) + "]";
      } else if ("query".equals(path[0])) {
        QueryType query = JAXBContext.newInstance(QueryType.class).createUnmarshaller()
            .unmarshal(new StreamSource(requestBody(argExchange)), QueryType.class).getValue();
        StringBuilder sql = new StringBuilder("SELECT * FROM \"" + query.getDtx() + "\" WHERE 1 = 1");
        for (String name : params.keySet()) {
          String field = Character.toLowerCase(name.charAt(3)) + name.substring(4);
          sql.append(" AND \"").append(field).append("\" IS NOT DISTINCT FROM ?");
        }
        body = "[" + String.join(",", select(sql.toString(), new ArrayList<>(params.values()))) + "]";
      } else {
        if ("replicate".equals(path[0])) {
          _replications.add(rawParams);
        }
        persist(requestBody(argExchange));
      }
    } catch (Exception ex) {
      status = 500;
      body = String.valueOf(ex);
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    argExchange.getResponseHeaders().set("Content-Type", "application/json");
    argExchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = argExchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private void persist(InputStream argBody) throws IOException, SQLException {
    _store.setAutoCommit(false);
    try (JsonParser parser = JsonUtils.JSON_FACTORY.createParser(argBody)) {
      while (parser.nextToken() != null) {
        if (parser.currentToken() == JsonToken.FIELD_NAME && "persistables".equals(parser.currentName())) {
          parser.nextToken();
          while (parser.nextToken() == JsonToken.START_OBJECT) {
            applyPersistable(parser);
          }
        }
      }
      _store.commit();
    } catch (IOException | SQLException | RuntimeException ex) {
      _store.rollback();
      throw ex;
    } finally {
      _store.setAutoCommit(true);
    }
  }

  private void applyPersistable(JsonParser argParser) throws IOException, SQLException {
    Map<String, String> attributes = new LinkedHashMap<>();
    Map<String, Object> values = new LinkedHashMap<>();
    while (argParser.nextToken() == JsonToken.FIELD_NAME) {
      String name = argParser.currentName();
      if (argParser.nextToken() == JsonToken.START_OBJECT) {
        while (argParser.nextToken() == JsonToken.FIELD_NAME) {
          String key = argParser.currentName();
          argParser.nextToken();
          QueryParameterHelper.parseQueryParameter(key, argParser.getText(), values::put);
        }
      } else {
        attributes.put(name, argParser.getText());
      }
    }
    String type = attributes.get("type");
    if (attributes.containsKey("query")) {
      runSql(_queries.getQueryDescriptor(attributes.get("query")).getQueryType().getSQL(), values, false);
    } else if (Integer.parseInt(attributes.get("state")) == DaoState.DELETED.intVal()) {
      update("DELETE FROM \"" + type + "\" WHERE id = ?", List.of(attributes.get("id")));
    } else {
      List<Object> row = new ArrayList<>(List.of(attributes.get("id"), attributes.get("class")));
      row.addAll(values.values());
      StringBuilder columns = new StringBuilder("id, modelClass");
      values.keySet().forEach(k -> columns.append(", \"").append(k).append('"'));
      update("MERGE INTO \"" + type + "\" (" + columns + ") KEY (id) VALUES ("
          + "?, ".repeat(row.size() - 1) + "?)", row);
    }
  }

  /** Runs SQL with :name parameters, bound from the parameters (null when absent). */
  private List<String> runSql(String argSql, Map<String, Object> argParams, boolean argSelect)
      throws SQLException, IOException {
    List<Object> bound = new ArrayList<>();
    Matcher matcher = NAMED_PARAMETER.matcher(argSql);
    while (matcher.find()) {
      bound.add(argParams.get(matcher.group(1)));
    }
    String sql = matcher.replaceAll("?");
    if (argSelect) {
      return select(sql, bound);
    }
    update(sql, bound);
    return List.of();
  }

  private void update(String argSql, List<Object> argValues) throws SQLException {
    try (PreparedStatement stmt = prepare(argSql, argValues)) {
      stmt.executeUpdate();
    }
  }

  /** @return each row as the JSON of a model: class, type, id, state and typed fields */
  private List<String> select(String argSql, List<Object> argValues) throws SQLException, IOException {
    List<String> rows = new ArrayList<>();
    try (PreparedStatement stmt = prepare(argSql, argValues); ResultSet rs = stmt.executeQuery()) {
      ResultSetMetaData meta = rs.getMetaData();
      while (rs.next()) {
        StringWriter out = new StringWriter();
        try (JsonGenerator gen = JsonUtils.JSON_FACTORY.createGenerator(out)) {
          gen.writeStartObject();
          gen.writeStringField("class", rs.getString("modelClass"));
          gen.writeStringField("type", meta.getTableName(1));
          gen.writeStringField("id", rs.getString("id"));
          gen.writeNumberField("state", DaoState.CLEAN.intVal());
          gen.writeObjectFieldStart("fields");
          for (int i = 1; i <= meta.getColumnCount(); i++) {
            String column = meta.getColumnLabel(i);
            if (!"id".equals(column) && !"modelClass".equals(column)) {
              CompositeObject.TwoPiece<String, String> field =
                  QueryParameterHelper.formatQueryParameter(column, rs.getObject(i));
              gen.writeStringField(field.a(), field.b());
            }
          }
          gen.writeEndObject();
          gen.writeEndObject();
        }
        rows.add(out.toString());
      }
    }
    return rows;
  }

  private PreparedStatement prepare(String argSql, List<Object> argValues) throws SQLException {
    PreparedStatement stmt = _store.prepareStatement(argSql);
    for (int i = 0; i < argValues.size(); i++) {
      Object value = argValues.get(i);
      stmt.setObject(i + 1, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
    }
    return stmt;
  }

  private static InputStream requestBody(HttpExchange argExchange) throws IOException {
    InputStream in = argExchange.getRequestBody();
    return "gzip".equalsIgnoreCase(argExchange.getRequestHeaders().getFirst("Content-Encoding"))
        ? new GZIPInputStream(in) : in;
  }

  private static Map<String, String> rawQueryParameters(String argRawQuery) {
    Map<String, String> params = new LinkedHashMap<>();
    if (argRawQuery != null) {
      for (String pair : argRawQuery.split("&")) {
        int eq = pair.indexOf('=');
        params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
      }
    }
    return params;
  }

  private static String decode(String argText) {
    return URLDecoder.decode(argText, StandardCharsets.UTF_8);
  }
}
