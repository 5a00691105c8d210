/*
 * Opens the app's SQLite database at version 1. On first creation it builds the tables by running
 * assets/schema.sql statement by statement, joining lines until one ends with ";".
 */
package com.miravo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * 本地数据库：建库时执行 assets/schema.sql（表结构和初始数据）。
 * 语句以行尾的 ; 结束，以 -- 开头的行是注释。
 */
public class DBHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "qilibc_scm.db";
    private static final int DB_VERSION = 1;

    private final Context context;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // The application context is kept so the helper does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open("schema.sql"), StandardCharsets.UTF_8))) {
            StringBuilder sql = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines whose trimmed text starts with "--" are skipped; a "--" after SQL on
                // the same line stays in the statement.
                if (line.trim().startsWith("--")) {
                    continue;
                }
                sql.append(line).append('\n');
                // Example: "create table a (" followed by "id text);" is executed as one statement
                // when the second line is read. Text after the last ";" is never executed.
                if (line.trim().endsWith(";")) {
                    db.execSQL(sql.toString());
                    sql.setLength(0);
                }
            }
        } catch (IOException e) {
            // A missing or unreadable asset aborts database creation with an unchecked exception.
            throw new IllegalStateException("schema.sql", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
