/*
 * Rows are served once, in order, by one shared cursor that close moves to the end.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the platform: the rows a query gave, read once from the front.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;
    private int position;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return rows.get(position++);
            }
        };
    }

    @Override
    public void close() {
        position = rows.size();
    }
}
