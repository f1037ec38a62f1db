/*
 * Stand-in for ActiveAndroid (not served by the registries here): a real SQLite query over a
 * model's table, its arguments bound as parameters; rows come back as models.
 */
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class Select {
    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type);
    }

    public static final class From<T extends Model> {
        private final Class<T> type;
        private String where;
        private String[] args = new String[0];

        From(Class<T> type) {
            this.type = type;
        }

        public From<T> where(String clause, Object... args) {
            where = clause;
            this.args = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                this.args[i] = String.valueOf(args[i]);
            }
            return this;
        }

        public List<T> execute() {
            return run(null);
        }

        public T executeSingle() {
            List<T> rows = run("1");
            return rows.isEmpty() ? null : rows.get(0);
        }

        private List<T> run(String limit) {
            String table = Model.tableOf(type);
            List<T> rows = new ArrayList<>();
            // Rows come back ordered by Id here, and the table is created on the first query if it
            // is missing; ActiveAndroid itself adds no order unless orderBy is called.
            try (Cursor cursor = ActiveAndroid.getDatabase().query(table, null, where, args, null, null, "Id", limit)) {
                while (cursor.moveToNext()) {
                    rows.add(Model.fromCursor(type, cursor));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return rows;
        }
    }
}
