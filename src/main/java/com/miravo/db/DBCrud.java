package com.miravo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.miravo.application.MappApplication;
import com.miravo.qilibcScmBIP.R;
import com.miravo.util.LangugeUtil;
import com.miravo.util.ValueFormat;
import com.miravo.vo.BaseVO;
import com.miravo.vo.DataManagerVO;
import com.miravo.vo.SkuVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBCrud {
	/**
	 * Column names per table name, filled on first request by getTableFields and kept for the life
	 * of the process; closeDatabase does not clear it, so a table altered later keeps the column
	 * set first read.
	 */
	private static Map<String,Set<String>> tableFieldMap = new HashMap<String, Set<String>>();
	/**
	 * Shared handle; null until getDatabase opens it and again after closeDatabase.
	 */
	static SQLiteDatabase db = null;
	/**
	 * idata whose mapping is currently loaded into fields, deffields and the two key names; -1
	 * means none, so the first bulk load builds it. Every insert*BeanList method reads and writes
	 * these same statics.
	 */
	static Integer lastidata = -1;
	/**
	 * Target-table key column used to delete or detect existing rows; empty when the mapping names
	 * no replace key.
	 */
	static String pk_tokey = "";
	/**
	 * Name of the key inside each incoming record, paired with pk_tokey.
	 */
	static String pk_xmlkey = "";
	/**
	 * Target column to source-field name; after a rebuild every table column is present, unmapped
	 * ones pointing at themselves.
	 */
	static HashMap<String, String> fields = new HashMap<String, String>();
	/**
	 * Target column to constant value, written before the record's own values.
	 */
	static HashMap<String, String> deffields = new HashMap<String, String>();

	/**
	 * Lazily opens the handle and returns the same instance on later calls until closeDatabase;
	 * every method here goes through it, so they all share one connection and one transaction
	 * stack.
	 */
	public static SQLiteDatabase getDatabase(Context context) {
		if (db == null) {
			db = new DBHelper(context).getReadableDatabase();
		}
		return db;
	}

	public static void closeDatabase() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	/**
	 * Callers pair begin with end and mark success in between; without successTransaction,
	 * endTransaction rolls the work back.
	 */
	public static void beginTransaction(Context context) {
		getDatabase(context).beginTransaction();
	}

	public static void endTransaction(Context context) {
		getDatabase(context).endTransaction();
	}

	public static void successTransaction(Context context) {
		getDatabase(context).setTransactionSuccessful();
	}

	// 查詢
	public static List<HashMap<String, String>> select(Context context, String sql, String[] arg) {
		// Each row becomes a column-name to string map: integers via getLong and reals via
		// getDouble keep numeric text (a REAL 3 gives "3.0"), other types go through getString, so
		// SQL NULL arrives as a null value. Duplicate column labels collapse into one key, the
		// last column winning.
		List<HashMap<String, String>> beans = new ArrayList<HashMap<String, String>>();
		Cursor cursor = getDatabase(context).rawQuery(sql, arg);
		while (cursor.moveToNext()) {
			HashMap<String, String> bean = new HashMap<String, String>();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
					bean.put(cursor.getColumnName(i), String.valueOf(cursor.getLong(i)));
				} else if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
					bean.put(cursor.getColumnName(i), String.valueOf(cursor.getDouble(i)));
				} else {
					bean.put(cursor.getColumnName(i), cursor.getString(i));
				}
			}
			beans.add(bean);
		}
		cursor.close();
		return beans;
	}

	public static List<HashMap<String, String>> select(Context context, String sql) {
		return select(context, sql, null);
	}

	// 查询某一行
	public static HashMap<String, String> selectOneRow(Context context, String sql) {
		// Runs the full query and keeps only the first row; no rows gives an empty map, never
		// null.
		HashMap<String, String> bean = new HashMap<String, String>();
		List<HashMap<String, String>> beans = select(context, sql);
		if (beans != null && beans.size() > 0) {
			bean = beans.get(0);
		}
		return bean;
	}

	public static String getLangRefsql(String sql,String pkfield, String namefield) {
		 String language =  LangugeUtil.getLanguage();
		// Only English and Traditional Chinese get rewritten; any other or null language returns
		// the query untouched.
		if ((language!=null)&&(LangugeUtil.ENUS.equals(language)||LangugeUtil.ZHTW.equals(language))) {
			// Wraps the query as qtb and left-joins its translation row on pkfield, so name is the
			// translated text when one exists and namefield's value otherwise. The computed name
			// is selected both before and after qtb.*; since select keeps the last duplicate
			// label, it overrides any name column qtb already has.
			sql = "select (" + "case when lang.fieldval is not null" + " then lang.fieldval else qtb." + namefield +" end) as name,"
				 + 	" qtb.*, "+
				 "(" + "case when lang.fieldval is not null" + " then lang.fieldval else qtb." + namefield +" end) as name"
						+ " from ("+sql+") qtb "
			 + "left join mapp_bd_datamanagerfield_dy lang on lang.datamanagerid = qtb." + pkfield
			 + " and lang.fieldlang = '"+ (LangugeUtil.ZHTW.equals(language)?"zhtw":"enus")+"' "
					;
		}
		return sql;
	}

	// 新增
	public static long insert(Context context, String tableName, HashMap<String, String> map) {
		// Only keys that are real columns with a value that is non-null, non-empty and not the
		// text "null" are sent, so those columns fall back to their table defaults. Returns the
		// new row id, or -1 when SQLite rejects the row.
		ContentValues cv = new ContentValues();
		Set<String> fields = getTableFields(context, tableName);
		for (String key : map.keySet()) {
			if (fields.contains(key) && map.get(key) != null && !"".equals(map.get(key)) && !"null".equals(map.get(key))) {
				cv.put(key, map.get(key));
			}
		}
		return getDatabase(context).insert(tableName, null, cv);
	}

	// 修改
	public static int update(Context context, String tablename, HashMap<String, String> map, String key,
			String keyvalue) {
		// Unlike insert, values are not screened: a null in the map sets that column to NULL. Only
		// rows whose key column equals keyvalue change, and their count is returned.
		ContentValues cv = new ContentValues();
		Set<String> fields = getTableFields(context, tablename);
		
		for (String field : map.keySet()) {
			if (fields.contains(field)) {
				cv.put(field, map.get(field));
			}
		}
		return getDatabase(context).update(tablename, cv, key + "=?", new String[] { keyvalue });
	}

	public static void execSql(Context context, String sql) {
		getDatabase(context).execSQL(sql);
	}

	public static Set<String> getTableFields(Context context, String tableName) {
		if(tableFieldMap == null) {
			tableFieldMap = new HashMap<>();
		}
		if(tableFieldMap.containsKey(tableName)) {
			return tableFieldMap.get(tableName);
		}
		Set<String> fields = new HashSet<String>();
		List<HashMap<String, String>> list = select(context, "PRAGMA table_info([" + tableName + "])");
		if (list != null && list.size() > 0) {
			for (HashMap<String, String> map : list) {
				fields.add(map.get("name"));
			}
		}
		tableFieldMap.put(tableName, fields);
		return fields;
	}

	// 删除
	public static int deleteWhere(Context context, String tablename, String field, String fieldvalue) {
		// With a null value the field argument is used as the whole WHERE clause, e.g.
		// deleteWhere(ctx, t, "dr=1", null); otherwise it is matched as field=? with the value
		// bound.
		if (fieldvalue == null) {
			return getDatabase(context).delete(tablename, field, null);
		} else {
			return getDatabase(context).delete(tablename, field + "=?", new String[] { fieldvalue });
		}
	}

	// 删除表中的所有记录
	public static int delete(Context context, String tableName) {
		return getDatabase(context).delete(tableName, null, null);
	}

	// 查询单个值
	public static String selectOne(Context context, String sql) {
		String result = "";
		HashMap<String, String> map = selectOneRow(context, sql);
		if (map != null && map.size() > 0) {
			// Returns the first value the row map yields; HashMap order is not column order, so
			// only a single-column query gives a predictable answer. No rows gives "", a NULL
			// column gives null.
			Iterator<String> it = map.values().iterator();
			while (it.hasNext()) {
				result = it.next();
				break;
			}
		}
		return result;
	}

	@SuppressWarnings("unused")
	public static void insertBeanList(DataManagerVO dataManagerVO, Context context, List<BaseVO> netList,
			boolean flag, String lastts) {
		if (netList == null) {
			return;
		}
		// Records whether beginTransaction ran, so finally ends a transaction only when one was
		// opened; a failure while loading the mapping never reaches endTransaction.
		boolean inTransaction = false;
		try {
			String tablename = dataManagerVO.getIdatatable();
			String isbase = dataManagerVO.getBbase();
			Integer idata = dataManagerVO.getIdata();
			String downloadbilltype = dataManagerVO.getDownloadbilltype();
			String plancommitbilltype = dataManagerVO.getCommitbilltype();
			Set<String> nets = new HashSet<String>();
			// Rebuilds the shared mapping only for a new idata; loading the same idata again
			// reuses fields, deffields and the key names from the previous call.
			if (lastidata != idata) {
				fields = new HashMap<String, String>();
				deffields = new HashMap<String, String>();
				pk_tokey = "";
				pk_xmlkey = "";
				List<HashMap<String, String>> list = select(context, "select cxmlfield,ctofield,creplacekey,fieldtype,cdefvalue from mapp_datadownfieldset where idata=" + idata);
				if (list != null && list.size() > 0) {
					for (HashMap<String, String> map : list) {
						String cxmlfield = map.get("cxmlfield");
						String ctofield = map.get("ctofield");
						String creplacekey = map.get("creplacekey");
						String fieldtype = map.get("fieldtype");
						String cdefvalue = map.get("cdefvalue");
						// Rows typed default become constants in deffields; all others map a
						// target column to its source field. A row flagged Y sets both key names,
						// and if several are flagged the last one read wins.
						if ("default".equals(fieldtype)) {
							deffields.put(ctofield, cdefvalue);
						} else {
							fields.put(ctofield, cxmlfield);
						}
						if ("Y".equals(creplacekey)) {
							pk_tokey = ctofield;
							pk_xmlkey = cxmlfield;
						}
					}
				}
				// Any table column the setup left unmapped maps to a field of the same name, so
				// records still fill columns whose names match.
				for (String to : getTableFields(context, dataManagerVO.getIdatatable())) {
					if (!fields.containsKey(to)) {
						fields.put(to, to);
					}
				}
				lastidata = idata;
			}
			// Everything up to setTransactionSuccessful is one transaction; any exception leaves
			// it unmarked, so endTransaction in finally rolls back the deletes and inserts
			// together.
			getDatabase(context).beginTransaction();
			inTransaction = true;
			// down_temp holds this batch's keys only, cleared first so keys from an earlier batch
			// cannot match.
			execSql(context, "delete from down_temp");
			try {
				// Records with a null or empty key are not staged. An AndroidRuntimeException is
				// only logged and stops staging, leaving later keys out of the delete and lookup
				// below.
				for (int i = 0; i < netList.size(); i++) {
					Object value = netList.get(i).getValue(pk_xmlkey);
					ContentValues cv = new ContentValues();
					if (value != null && !"".equals(value)) {
						cv.put("pk_id", value.toString());					
						getDatabase(context).insert("down_temp", null, cv);
					}
				}
			} catch (AndroidRuntimeException e) {
				Log.e("error~~~", e.getMessage());
			}
			if (!"".equals(pk_tokey)) {
				// Base tables (bbase "1") replace: each staged key's old row is deleted and the
				// record inserted fresh. Other tables keep existing rows: keys already present,
				// narrowed by the bill-type columns when the table has them, go into nets and
				// those records are skipped.
				if ("1".equals(isbase)) {
					execSql(context, "delete from " + tablename + " where " + pk_tokey + " in ( select pk_id from down_temp )");
				} else {
					String sql0 = "select " + pk_tokey + " from " + tablename + " where "+pk_tokey
							+ " in (select pk_id from down_temp)";
					List<String> sql0Args = new ArrayList<String>();
					if (fields.containsKey("downloadbilltype")) {
						sql0 += " and downloadbilltype=? ";
						// A null bill type is bound here as the text "null".
						sql0Args.add(String.valueOf(downloadbilltype));
					}
					if (fields.containsKey("commitbilltype")) {
						sql0 += " and commitbilltype=? ";
						sql0Args.add(String.valueOf(plancommitbilltype));
					}
						
					List<HashMap<String, String>> list = select(context, sql0,
							sql0Args.isEmpty() ? null : sql0Args.toArray(new String[0]));
					if (list != null && list.size() > 0) {
						for (HashMap<String, String> map : list) {
							nets.add(map.get(pk_tokey));
						}
					}
				}
			}
			for (int i = 0; i < netList.size(); i++) {
				BaseVO vo = netList.get(i);
				// Records with dr "1" are never written; for a base table their old row was
				// already deleted, so the net effect is removal.
				if("1".equals(vo.getValue("dr")))continue;
				if (fields.containsKey("downloadbilltype")) {
					vo.setValue("downloadbilltype", downloadbilltype);
				}
				if (fields.containsKey("commitbilltype")) {
					vo.setValue("commitbilltype", plancommitbilltype);
				}
				try {
					if (!"".equals(pk_tokey)) {
						if ("1".equals(isbase)) {
							insertData(context, tablename, vo, fields, deffields);
						} else {
							// The record's raw key value is matched against strings read back, so
							// a key held as a non-String object is not found and its record is
							// inserted.
							if (!nets.contains(vo.getValue(pk_xmlkey))) {
								insertData(context, tablename, vo, fields, deffields);
							}
						}
					} else {
						// Without a replace key nothing is deleted or looked up, and every record
						// not marked dr "1" is appended.
						insertData(context, tablename, vo, fields, deffields);
					}
				} catch (Exception e) {
					throw new Exception("idata:" + idata + MappApplication.getContext().getResources().getString(R.string.msg_data_is_abnormal) + e.getMessage());
				}
			}
			nets.clear();
			// Stores the table's new row count, plus lastts only when flag is set, on the
			// mapp_datamanager row for this idata.
			String sql = "update mapp_datamanager set idatacount=(select count(*) num from " + tablename + ") ";
			List<Object> sqlArgs = new ArrayList<Object>();
			if (flag) {
				sql += ",lastts=? ";
				sqlArgs.add(String.valueOf(lastts));
			}
			sql += " where idata=" + idata;
			getDatabase(context).execSQL(sql, sqlArgs.toArray());
			// 更新条码端资料
			if ("mapp_barconfig".equals(tablename)) {
				String lastbarts = selectOne(context, "select lastts from mapp_datamanager where idata=109");
				if (!ValueFormat.isNull(lastbarts)) {
					execSql(context,
							"update mapp_datamanager set idatacount=(select count(*) from mapp_barconfig h left join mapp_barconfig_b b on h.pk_config = b.pk_config) where idata=109");
				}
			}
			getDatabase(context).setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			if (inTransaction) {
				getDatabase(context).endTransaction();
			}
		}

	}

	/**
	 * Replace-style loader: each staged key's row is deleted, then the records are inserted. idata
	 * 134 keys on id, any other on pk_material.
	 */
	public static void insertMcBeanList(Context context, List<BaseVO> netList, String tablename, Integer idata) {
		if (netList == null) {
			return;
		}
		boolean inTransaction = false;
		try {
			Set<String> nets = new HashSet<String>();
			if (lastidata != idata) {// 重新获取insertData传递值的条件
				fields = new HashMap<String, String>();
				deffields = new HashMap<String, String>();
				if (idata == 134) {
					pk_tokey = "id";
					pk_xmlkey = "id";
				} else {
					pk_tokey = "pk_material";
					pk_xmlkey = "pk_material";
				}
				// The key column's default is the literal key name (id gets "id"); insertData
				// writes it first and replaces it with the record's value when that value is
				// non-null and not an Integer.
				deffields.put(pk_tokey, pk_xmlkey);
				for (String to : getTableFields(context, tablename)) {
					if (!fields.containsKey(to)) {
						fields.put(to, to);
					}

				}
				lastidata = idata;
			}
			getDatabase(context).beginTransaction();
			inTransaction = true;
			execSql(context, "delete from down_temp");

			try {
				for (int i = 0; i < netList.size(); i++) {
					Object value = netList.get(i).getValue(pk_xmlkey);
					ContentValues cv = new ContentValues();
					if (value != null && !"".equals(value)) {
						cv.put("pk_id", value.toString());
						getDatabase(context).insert("down_temp", null, cv);
					}
				}
			} catch (AndroidRuntimeException e) {
				Log.e("错了~~~", e.getMessage());
			}

			execSql(context, "delete from " + tablename + " where " + pk_tokey
					+ " in ( select pk_id from down_temp )");

			for (int i = 0; i < netList.size(); i++) {
				BaseVO vo = netList.get(i);
				// idata 133 writes a derived row instead of the record: pk_measdoc comes from
				// castunitid; measrate is "1" when castunitid equals pk_measdoc (both "U1", say)
				// and is copied otherwise; fixedflag is "N" only for unitExchangeType "1";
				// isstockmeasdoc is always "Y".
				if (idata == 133) {// 多计量标准横向转换
					BaseVO basevo2 = new BaseVO();
					basevo2.setValue("pk_material", vo.getValue("pk_material"));
					basevo2.setValue("pk_measdoc", vo.getValue("castunitid"));
					if (!ValueFormat.isNull(vo.getValue("castunitid"))
							&& vo.getValue("castunitid").equals(vo.getValue("pk_measdoc"))) {
						basevo2.setValue("measrate", "1");
					} else {
						basevo2.setValue("measrate", vo.getValue("measrate"));
					}
					if ("1".equals(vo.getValue("unitExchangeType"))) {
						basevo2.setValue("fixedflag", "N");
					} else {
						basevo2.setValue("fixedflag", "Y");
					}
					basevo2.setValue("isstockmeasdoc", "Y");
					try {
						insertData(context, tablename, basevo2, fields, deffields);
					} catch (Exception e) {
						throw new Exception("idata:" + idata + MappApplication.getContext().getResources().getString(R.string.msg_data_is_abnormal) + e.getMessage());
					}
				} else {
					insertData(context, tablename, vo, fields, deffields);
				}
			}
			nets.clear();
			getDatabase(context).setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			if (inTransaction) {
				getDatabase(context).endTransaction();
			}
		}

	}
	//图片表入库
	public static void insertImgBeanList(Context context, List<BaseVO> netList, String tablename, Integer idata) {
		if (netList == null) {
			return;
		}
		boolean inTransaction = false;
		try {
			Set<String> nets = new HashSet<String>();
			if (lastidata != idata) {// 重新获取insertData传递值的条件
				fields = new HashMap<String, String>();
				deffields = new HashMap<String, String>();
					pk_tokey = "id";
					pk_xmlkey = "id";
				deffields.put("id", "id");
				for (String to : getTableFields(context, tablename)) {
					if (!fields.containsKey(to)) {
						fields.put(to, to);
					}

				}
				lastidata = idata;
			}
			getDatabase(context).beginTransaction();
			inTransaction = true;
			execSql(context, "delete from down_temp");

			try {
				for (int i = 0; i < netList.size(); i++) {
					Object value = netList.get(i).getValue(pk_xmlkey);
					ContentValues cv = new ContentValues();
					if (value != null && !"".equals(value)) {
						cv.put("pk_id", value.toString());
						getDatabase(context).insert("down_temp", null, cv);
					}
				}
			} catch (AndroidRuntimeException e) {
				Log.e("错了~~~", e.getMessage());
			}
			execSql(context, "delete from " + tablename + " where " + pk_tokey
					+ " in ( select pk_id from down_temp )");
				for (int i = 0; i < netList.size(); i++) {
				BaseVO vo = netList.get(i);

				try {
					insertData(context, tablename, vo, fields, deffields);
				} catch (Exception e) {
					throw new Exception("idata:" + idata + MappApplication.getContext().getResources().getString(R.string.msg_data_is_abnormal) + e.getMessage());
				}
			}
			nets.clear();
			getDatabase(context).setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			if (inTransaction) {
				getDatabase(context).endTransaction();
			}
		}

	}
	/**
	 * Same replace-style load keyed on id; per-record errors surface only through the outer
	 * RuntimeException.
	 */
	public static void insertLangDataMangBeanList(Context context, List<BaseVO> netList, String tablename, Integer idata) {
		if (netList == null) {
			return;
		}
		boolean inTransaction = false;
		try {
			Set<String> nets = new HashSet<String>();
			if (lastidata != idata) {// 重新获取insertData传递值的条件
				fields = new HashMap<String, String>();
				deffields = new HashMap<String, String>();
					pk_tokey = "id";
					pk_xmlkey = "id";
				 deffields.put( pk_tokey,pk_xmlkey);
				for (String to : getTableFields(context, tablename)) {
					if (!fields.containsKey(to)) {
						fields.put(to, to);
					}
				}
				lastidata = idata;
			}
			getDatabase(context).beginTransaction();
			inTransaction = true;
			execSql(context, "delete from down_temp");

			try {
				for (int i = 0; i < netList.size(); i++) {
					Object value = netList.get(i).getValue(pk_xmlkey);
					ContentValues cv = new ContentValues();
					if (value != null && !"".equals(value)) {
						cv.put("pk_id", value.toString());
						getDatabase(context).insert("down_temp", null, cv);
					}
				}
			} catch (AndroidRuntimeException e) {
				Log.e("错了~~~", e.getMessage());
			}

				execSql(context, "delete from " + tablename + " where " + pk_tokey
					+ " in ( select pk_id from down_temp )");
			
			for (int i = 0; i < netList.size(); i++) {
				BaseVO vo = netList.get(i);
				insertData(context, tablename, vo, fields, deffields);
			}
			nets.clear();
			getDatabase(context).setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			if (inTransaction) {
				getDatabase(context).endTransaction();
			}
		}

	}

	public static void insertData(Context context, String tablename, BaseVO vo, HashMap<String, String> fields,
			HashMap<String, String> deffields) throws Exception {
		// An empty mapping writes nothing, so callers must fill fields before calling.
		if (fields == null || fields.size() == 0) {
			return;
		}
		ContentValues cv = new ContentValues();
		Set<String> flds = getTableFields(context, tablename);
		try {
			// Defaults go in first so record values for the same column, written below, overwrite
			// them.
			if (deffields != null && deffields.size() > 0) {
				for (String key : deffields.keySet()) {
					if (flds.contains(key)) {
						cv.put(key, deffields.get(key));
					}
				}
			}
			for (String key : fields.keySet()) {
				if (flds.contains(key)) {

					// Reads the record by the mapped source name. Null and Integer values are both
					// skipped, leaving the default or the table default in place.
					Object value = vo.getValue(fields.get(key));
					if (value != null && !(value instanceof Integer)) {
						cv.put(key, "" + value);
					} else {
						// orderby为空时取orderBy字段
						if (ValueFormat.isNull(value) && "orderby".equals(key)) {
							Object orderBy= vo.getValue("orderBy");
							if (!ValueFormat.isNull(orderBy)) {
								cv.put("orderby", "" + orderBy);
							}
						}
					}

				}
			}
			// ts and dr come straight from the record's own fields, overriding whatever the
			// mapping put in those columns.
			if (vo.getFields().contains("ts")) {
				if (flds.contains("ts")) {
					Object ts = vo.getValue("ts");
					if (ts != null && !(ts instanceof Integer)) {
						cv.put("ts", "" + ts);
					}
				}
			}
			if (vo.getFields().contains("dr")) {
				if (flds.contains("dr")) {
					Object dr = vo.getValue("dr");
					if (dr != null && !(dr instanceof Integer)) {
						cv.put("dr", "" + dr);
					}
				}
			}
		} catch (Exception e) {
			// A failure while building values is printed, and the partial set is still inserted.
			e.printStackTrace();
		}
		// SQLiteDatabase.insert reports a rejected row, such as a duplicate key, by returning -1
		// rather than throwing, so that row is simply absent.
		if (cv.size() > 0) {
			getDatabase(context).insert(tablename, null, cv);
		}
	}

	/**
	 * Same replace-style load for SKU records keyed on id, written through insertSkuData.
	 */
	public static void insertSkuBeanList( Context context, List<SkuVO> netList, String tablename,
			Integer idata) {
		if (netList == null) {
			return;
		}
		boolean inTransaction = false;
		try {
			Set<String> nets = new HashSet<String>();
			if (lastidata != idata) {// 重新获取insertData传递值的条件
				fields = new HashMap<String, String>();
				deffields = new HashMap<String, String>();
					pk_tokey = "id";
					pk_xmlkey = "id";

				deffields.put("id","id");

				for (String to : getTableFields(context, tablename)) {
					if (!fields.containsKey(to)) {
						fields.put(to, to);
					}

				}
				lastidata =idata;
			}
			getDatabase(context).beginTransaction();
			inTransaction = true;

			execSql(context, "delete from down_temp");

			try {
				for (int i = 0; i < netList.size(); i++) {
					Object value = netList.get(i).getValue(pk_xmlkey);
					ContentValues cv = new ContentValues();
					if (value != null && !"".equals(value)) {
						cv.put("pk_id", value.toString());
						getDatabase(context).insert("down_temp", null, cv);
					}
				}
			} catch (AndroidRuntimeException e) {
				Log.e("错了~~~", e.getMessage());
			}

			execSql(context, "delete from " + tablename + " where " + pk_tokey
					+ " in ( select pk_id from down_temp )");
				for (int i = 0; i < netList.size(); i++) {
				SkuVO vo = netList.get(i);
				try {
					insertSkuData(context, tablename, vo, fields, deffields);
				} catch (Exception e) {
					throw new Exception("idata:" + idata + MappApplication.getContext().getResources().getString(R.string.msg_data_is_abnormal) + e.getMessage());
				}
			}
			nets.clear();
			getDatabase(context).setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			if (inTransaction) {
				getDatabase(context).endTransaction();
			}
		}

	}

	public static void deleteSkuByProductId( Context context, List<SkuVO> netList, String tablename) {
		if (netList == null || netList.size() == 0) {
			return;
		}
		// Collects distinct trimmed product ids, reading productId or else productid; records with
		// neither are skipped.
		Set<String> productIdSet = new HashSet<String>();
		for (int i = 0; i < netList.size(); i++) {
			SkuVO vo = netList.get(i);
			if (vo != null) {
				Object productId = null;
				if (vo.getFields().contains("productId")) {
					productId = vo.getValue("productId");
				} else if (vo.getFields().contains("productid")) {
					productId = vo.getValue("productid");
				}
				if (productId != null && !ValueFormat.isNull(productId)) {
					productIdSet.add(productId.toString().trim());
				}
			}
		}
		if (productIdSet.size() == 0) {
			return;
		}
		// 每500个productId执行一次删除
		StringBuilder whereIn = new StringBuilder();
		// Ids are inlined as quoted literals with single quotes doubled; 1,200 ids run three
		// deletes of 500, 500 and 200. No transaction is opened here, so each batch commits
		// separately unless the caller holds one.
		int count = 0;
		for (String productId : productIdSet) {
			if (count > 0) {
				whereIn.append(",");
			}
			whereIn = whereIn.append("'").append(productId.replace("'", "''")).append("'");
			if (++count >= 500) {
				execSql(context, "delete from " + tablename + " where productId in (" + whereIn + ")");
				whereIn = new StringBuilder();
				count = 0;
			}
		}
		if (count > 0) {
			execSql(context, "delete from " + tablename + " where productId in (" + whereIn + ")");
		}
	}

	public static void insertSkuData(Context context, String tablename, SkuVO vo, HashMap<String, String> fields,
			HashMap<String, String> deffields) throws Exception {
		if (fields == null || fields.size() == 0) {
			return;
		}
		ContentValues cv = new ContentValues();
		Set<String> flds = getTableFields(context, tablename);
		try {
			if (deffields != null && deffields.size() > 0) {
				for (String key : deffields.keySet()) {
					if (flds.contains(key)) {
						cv.put(key, deffields.get(key));
					}
				}
			}
			for (String key : fields.keySet()) {
				if (flds.contains(key)) {
					// Unlike insertData, mapped source names are ignored: each column reads the
					// record field of the same name, except vfree columns, which drop the leading
					// v (vfree1 reads free1).
					Object value = vo.getValue(key.startsWith("vfree")?key.substring(1,key.length()):key);
					if (value != null && !(value instanceof Integer)) {
						cv.put(key, "" + value);
					}
				}
			}
			if (vo.getFields().contains("ts")) {
				if (flds.contains("ts")) {
					Object ts = vo.getValue("ts");
					if (ts != null && !(ts instanceof Integer)) {
						cv.put("ts", "" + ts);
					}
				}
			}
			if (vo.getFields().contains("dr")) {
				if (flds.contains("dr")) {
					Object dr = vo.getValue("dr");
					if (dr != null && !(dr instanceof Integer)) {
						cv.put("dr", "" + dr);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Insert failures are swallowed, so one bad SKU does not abort the batch.
		if (cv.size() > 0){
			try {
				getDatabase(context).insert(tablename, null, cv);
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Deletes rows whose pk column equals the record's xmlpk value; a missing or empty value
	 * deletes nothing. Always returns null.
	 */
	public static String deleteData(Context context, String tablename, BaseVO vo, String pk, String xmlpk) {
		Object pkvalue = vo.getValue(xmlpk);
		if (pkvalue != null && !"".equals(pkvalue)) {
			deleteWhere(context, tablename, pk, pkvalue + "");
		}
		return null;
	}

	/**
	 * With flag set this deletes like the method above and returns true. Without it nothing is
	 * deleted: it returns false when a row with that key exists, true otherwise, including when
	 * the record has no key.
	 */
	public static boolean deleteData(Context context, String tablename, BaseVO vo, String pk, String xmlpk,
			boolean flag) {
		Object pkvalue = vo.getValue(xmlpk);
		if (pkvalue != null && !"".equals(pkvalue)) {
			if (flag) {
				deleteWhere(context, tablename, pk, pkvalue + "");
			} else {
				String ret = selectOne(context, " select " + pk + " from " + tablename + " where " + pk + "='"
						+ (pkvalue + "").replace("'", "''") + "'");
				if (ret != null && !"".equals(ret)) {
					return false;
				}
			}
		}
		return true;
	}
}
