package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the platform: SQL goes to an in-memory H2 database. Before each statement every
 * table t_&lt;entity&gt; it names is filled from the store's objects of that entity (column fid = id;
 * property p gives column f&lt;p&gt;, and f&lt;p&gt;id unless p ends with "id"; values as text). After a
 * delete, the store drops the objects whose fid is gone. Ids come from one increasing sequence.
 */
public class DB {
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);
    private static final Pattern TABLE = Pattern.compile("(?i)\\bt_([a-z0-9_]+)");
    private static Connection connection;

    public static long genLongId(String name) {
        return SEQUENCE.incrementAndGet();
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, new SqlBuilder().append(sql));
    }

    /**
     * The algoKey and route arguments are ignored, so every query runs on the single H2
     * connection; in the platform, the route chooses the database the SQL is sent to.
     */
    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        try (PreparedStatement statement = prepare(sql); ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData meta = resultSet.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (resultSet.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
                }
                rows.add(new Row(row));
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * As in queryDataSet, the route argument is ignored here, whereas the platform runs the
     * statement on the database that the route names.
     */
    public static synchronized boolean execute(DBRoute route, SqlBuilder sql) {
        try (PreparedStatement statement = prepare(sql)) {
            int count = statement.executeUpdate();
            if (count > 0 && sql.getSql().trim().toLowerCase().startsWith("delete")) {
                for (String entity : tables(sql.getSql())) {
                    Set<Object> ids = new HashSet<>();
                    try (Statement query = connection.createStatement();
                         ResultSet resultSet = query.executeQuery("select fid from t_" + entity)) {
                        while (resultSet.next()) {
                            ids.add(DataStore.key(resultSet.getString(1)));
                        }
                    }
                    DataStore.retain(entity, ids);
                }
            }
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(SqlBuilder sql) throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:platform;DB_CLOSE_DELAY=-1");
        }
        for (String entity : tables(sql.getSql())) {
            fill(entity);
        }
        PreparedStatement statement = connection.prepareStatement(sql.getSql());
        List<Object> params = sql.getParams();
        for (int i = 0; i < params.size(); i++) {
            statement.setString(i + 1, text(params.get(i)));
        }
        return statement;
    }

    private static Set<String> tables(String sql) {
        Set<String> tables = new LinkedHashSet<>();
        Matcher matcher = TABLE.matcher(sql);
        while (matcher.find()) {
            tables.add(matcher.group(1).toLowerCase());
        }
        return tables;
    }

    private static void fill(String entity) throws SQLException {
        List<Map<String, String>> rows = new ArrayList<>();
        Set<String> columns = new LinkedHashSet<>();
        columns.add("fid");
        for (DynamicObject object : DataStore.find(entity, null, null, -1)) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("fid", text(object.get("id")));
            for (String property : object.getDataEntityType().getProperties()) {
                Object value = object.get(property);
                if ("id".equals(property) || value instanceof DynamicObjectCollection || !property.matches("\\w+")) {
                    continue;
                }
                row.putIfAbsent("f" + property, text(value));
                if (!property.endsWith("id")) {
                    row.putIfAbsent("f" + property + "id", text(value));
                }
            }
            columns.addAll(row.keySet());
            rows.add(row);
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("drop table if exists t_" + entity);
            statement.execute("create table t_" + entity + " (" + String.join(" varchar, ", columns) + " varchar)");
        }
        String insert = "insert into t_" + entity + " (" + String.join(",", columns) + ") values ("
                + String.join(",", java.util.Collections.nCopies(columns.size(), "?")) + ")";
        try (PreparedStatement statement = connection.prepareStatement(insert)) {
            for (Map<String, String> row : rows) {
                int i = 1;
                for (String column : columns) {
                    statement.setString(i++, row.get(column));
                }
                statement.executeUpdate();
            }
        }
    }

    private static String text(Object value) {
        value = DataStore.normalize(value);
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value == null ? null : value.toString();
    }
}
