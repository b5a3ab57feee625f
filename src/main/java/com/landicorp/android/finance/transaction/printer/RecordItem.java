/*
 * Prints one database record. It builds a SELECT statement from a column list, a table name and
 * equality conditions, each resolved from the logic context at print time, and runs it through the
 * context's DB manager. If a row comes back, the group's child items are printed against a context
 * proxy bound to that cursor row. setTable, setSelection and addCondition only store value
 * getters; nothing is evaluated until doPrint.
 */
package com.landicorp.android.finance.transaction.printer;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetter;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetterCreator;

import java.util.ArrayList;
import java.util.List;

class RecordItem extends PrinterLogicItemGroup {
    private LogicValueGetter table;	
    private LogicValueGetter selection;
    private List<QueryCondition> conditions;
           
    @Override
    protected void doPrint(Printer printer, LogicContext context) throws Exception {
        // With no table getter the DB manager's default table is used. A null table name or a null
        // selection ends the print silently, with nothing printed.
        String tableName = table == null ? context.getDBManager().getDefaultTableName()
                : table.getValue(context);
        
        if (tableName == null) {
            return;
        }
        String selection = this.selection == null ? null : this.selection.getValue(context);
        if (selection == null) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select");
        sql.append(" ");
        sql.append(selection);
        sql.append(" from ");
        sql.append(tableName);
        // Example: conditions id→"7" and ref→null produce "select * from t where id='7' and
        // ref=null". Each term is followed by " and ", so the last five characters are cut off
        // after the loop.
        if (conditions != null) {
            sql.append(" where ");
            for (QueryCondition c : conditions) {
                String condition = c.getValue().getValue(context);
                sql.append(c.getName());
                sql.append("=");
                if (condition == null) {
                    sql.append("null");
                } else {
                    sql.append("'");
                    // escape quotes so the value stays a single SQL literal
                    sql.append(condition.replace("'", "''"));
                    sql.append("'");
                }
                sql.append(" and ");
            }
            // Removes the trailing " and ". The list only exists once addCondition has added an
            // entry, so at least one term precedes it.
            sql.setLength(sql.length() - 5);
        }
        Cursor cursor = null;
        try {
            cursor = context.getDBManager().query(sql.toString());
            // A null or empty result prints nothing; the finally block still closes any non-null
            // cursor.
            if (cursor == null || cursor.getCount() == 0) {
                return;
            }
            // 每次只会打印一条记录
            if (cursor.moveToNext()) {
                // Only the first row is used, and child items read its columns through the proxy
                // context.
                super.doPrint(printer, new CursorContextProxy(context, cursor));
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
    }
    
    public void setSelection(String selection) {
        this.selection = LogicValueGetterCreator.create(selection);
    }
    
    public void setTable(String table) {
        this.table = LogicValueGetterCreator.create(table);
    }
    
    /**
     * Conditions keep insertion order and duplicate names are kept, each becoming its own
     * name=value term.
     */
    public void addCondition(String condition, String value) {
        if (conditions == null) {
            conditions = new ArrayList<QueryCondition>();
        }
        
        QueryCondition c = new QueryCondition();
        c.setName(condition);
        c.setValue(LogicValueGetterCreator.create(value));
        
        conditions.add(c);
    }
            
}
