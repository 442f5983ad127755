/*
 * Serves two roles. Each instance carries one named, typed parameter for a SOAP request together
 * with the service address, which the constructor presets. Its methods run raw SQL against a
 * database the caller supplies, returning the first column of the first row, a success flag, or
 * every row as column-name-to-string maps.
 */
package com.ixrinor.yes_institute;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ParameterClass {
    public String ParamName;
    public String ParamValue;
    public String CAP_server_url_webservice;
    /**
     * Passed to PropertyInfo.setType so the SOAP serializer knows the value's type, for example
     * String.class.
     */
    public Type ParamType;// need to type cast bcaz parameter type are varies

    public ParameterClass(){
        CAP_server_url_webservice="http://institute-service.example/ws_instituteApp.asmx";
    }

    public void insertRecords(HashMap<String, String> queryValues, SQLiteDatabase sql_instance) {

        ContentValues values = new ContentValues();
        values.put("StudentName", queryValues.get("StudentName"));
        // Inserting Row
        sql_instance.insert("Students", null, values);
        // Closes the caller's database, so that SQLiteDatabase instance can't be used for more
        // queries after this call.
        sql_instance.close(); // Closing database connection

    }

    //Fetching single record i.e uname from local database
    public String getStringFromRecords(String sql_query, SQLiteDatabase sql_instance) {

        String dataToReturn="";

        Cursor cursor = sql_instance.rawQuery(sql_query, null);
        if(cursor != null) {
            cursor.moveToFirst();
            // An empty result keeps the empty string; otherwise only column 0 of the first row is
            // returned, trimmed.
            if(cursor.getCount()>0) {
                dataToReturn = cursor.getString(0).trim();//receive data as a string from cursor object
            }

        }
        cursor.close();
        return dataToReturn;
    }

    // Returns 1 when the statement ran, 0 when it failed
    public int InsertUpdateDeleteRecord(String sql_query, SQLiteDatabase sql_instance){
        int result=0;
        try {
            Log.d("query",sql_query);
            sql_instance.execSQL(sql_query);
            result=1;
        } catch (SQLException e) {
        }
        return result;
    }


    public ArrayList<LinkedHashMap<String, String>> getAllRecords(String sql_query, SQLiteDatabase sql_instance) {
        ArrayList<LinkedHashMap<String, String>> records = new ArrayList<LinkedHashMap<String, String>>();
        Cursor cursor = null;
        try {

            cursor = sql_instance.rawQuery(sql_query, null);
            if (cursor.moveToFirst()) {
                do {
                    // LinkedHashMap keeps columns in select-list order, so iterating a row map
                    // visits them in the order the query named them.
                    LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

                    int columncount = cursor.getColumnCount();

                    for (int l = 0; l < columncount; l++) {

                        String value = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(l)));

                        // SQL NULL becomes the empty string, but map.get still returns null for a
                        // column the query didn't select.
                        if (value == null) {
                            value = "";
                        }

                        map.put(cursor.getColumnName(l), value);

                    }

                    records.add(map);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            // On any failure, the rows read so far are returned (possibly none), so callers can't
            // tell an error from an empty table.
            Log.d(" Error :", String.valueOf(e.getMessage()));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return records;
    }


}
