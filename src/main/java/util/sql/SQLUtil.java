/*
 * Loads a named block of SQL from a text file and returns it either as a literal SQL string or as
 * a bound PreparedStatement. The path is tried first on the filesystem and then as a classpath
 * resource. A block starts at a line that trims to the key followed by "{" and ends at a line that
 * trims to "}"; the lines between are trimmed and joined with " \n". Each line holding a
 * placeholder uses the next entry of params, in order. Once the text is built, each schemas key is
 * replaced by its value. getSQL and getSQLConcat build the text through getOnlySQL, which keeps
 * the "?" marks, and then bind the same params through mappingParams.
 */
package util.sql;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class SQLUtil {

	/**
	 * Tokens that the block parser matches and writes out; KEY_END_LINE is appended after each
	 * kept line so that adjacent lines do not run together.
	 */
	public static enum Separator {
		KEY_START("{"), KEY_END("}"), KEY_PARAM("?"), KEY_PARAM_CONCAT("%s"), KEY_END_LINE(" \n"), UNDERLINE(
				"_");
		private String value;

		private Separator(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * get only string sql
	 * 
	 * @param path
	 *            path of file sql
	 * @param key
	 *            key label on sql file
	 */
	public static String getSQLString(Map<String, String> schemas, Class<?> classz, String path, String key, Object... params) throws Exception {
		// Builds SQL with the values written straight into the text. For example, a block of
		// "findUser{", "SELECT * FROM users", "WHERE id = ?", "}" with params 7 gives "SELECT *
		// FROM users \nWHERE id = 7 \n". If the key is never found, the result is empty.
		InputStream is = null;
		BufferedReader br = null;
		String sqlStr = "";
		StringBuffer sql = new StringBuffer();
		// Index into params. It moves on once per placeholder line, so every "?" on one line gets
		// the same value, and params needs one entry for each placeholder line.
		int i = 0;
		try {
			if (new File(path).exists()) {
				is = new FileInputStream(path);
			} else {
				ClassLoader classLoader = classz.getClassLoader();
				is = classLoader.getResourceAsStream(path);
			}

			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(is);
			br = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
			String strLine;
			// lines are collected once read is true
			boolean read = false;
			// Read File Line By Line
			while ((strLine = br.readLine()) != null) {
				// The header must trim to exactly the key plus "{", so a header written as
				// "findUser {" with a space does not start the block.
				if (strLine.trim().equals(key + Separator.KEY_START.getValue())) {
					// ข้ามไป
					read = true;
				} else if (read) {
					if (strLine.trim().equals(Separator.KEY_END.getValue())) {
						// ไม่เก็บค่า
						break;
					}
					else if (strLine.trim().indexOf(Separator.KEY_PARAM.getValue()) != -1 || strLine.trim().indexOf(Separator.KEY_PARAM_CONCAT.getValue()) != -1) {
						// With no params, the placeholder line is dropped but i still moves on.
						// Lines that hold %s get the value's toString without quotes.
						if (params != null && params.length > 0) {
							// encrypt_data(?)
							if (params[i] == null) {
								// When the text so far starts with SELECT, a null value drops the
								// whole line, which lets optional filters disappear. In any other
								// statement the "?" becomes the word null. The SELECT line must
								// come before such lines for this to apply.
								if (!sql.toString().trim().toUpperCase().startsWith("SELECT")) {
									sql.append(strLine.trim().replace(Separator.KEY_PARAM.getValue(), null + "")).append(Separator.KEY_END_LINE.getValue());
								}
							} else if (strLine.trim().indexOf(Separator.KEY_PARAM_CONCAT.getValue()) == -1 && !strLine.trim().equals(Separator.KEY_PARAM_CONCAT.getValue())) {
								// String values are quoted by formatParams, so O'Brien becomes
								// 'O''Brien'.
								sql.append(strLine.trim().replace(Separator.KEY_PARAM.getValue(), formatParams(params[i]))).append(Separator.KEY_END_LINE.getValue());
							} else {
								// and id_visit = %s or id_hn like concat('%', %s. '%')
								sql.append(strLine.trim().replace(Separator.KEY_PARAM_CONCAT.getValue(), params[i].toString())).append(Separator.KEY_END_LINE.getValue());
							}
						}
						i++;
					} else {
						// Blank lines are skipped here, whereas getOnlySQL keeps them.
						if (strLine.trim().length() > 0)
							sql.append(strLine.trim()).append(Separator.KEY_END_LINE.getValue());
					}

				}
			}
			// Close the input stream
			in.close();

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				throw e;
			}
			// Schema keys are replaced as plain text across the whole finished string, in the
			// map's iteration order, so a key also matches inside any identifier or literal.
			sqlStr = sql.toString();
	    	
	    	if (schemas != null) {
		    	Iterator<String> schemaIterator = schemas.keySet().iterator();
	    	    while(schemaIterator.hasNext()) {
	    	    	String schema = schemaIterator.next();
	    	    	sqlStr = sqlStr.replace(schema, schemas.get(schema));
	    	    }
	    	}
		}
		return sqlStr;
	}

	/**
	 * get sql prepareStatement from file sql
	 */
	public static PreparedStatement getSQL(Connection conn, Map<String, String> schemas, Class<?> classz, String path, String key, Object... params) throws Exception {
		// On failure the statement is closed before the exception is rethrown. On success the
		// caller owns the returned statement and must close it.
		PreparedStatement pmt = null;
		try {
			String sql = getOnlySQL(schemas, classz, path, key, params);
			pmt = conn.prepareStatement(sql);
			// Convert Statement
			mappingParams(pmt, sql, params);
		} catch (Exception e) {
			if (pmt != null) {
				pmt.close();
			}
			throw e;
		}
		return pmt;
	}

	/**
	 * Works like getSQL, but after the text is built, each %s is filled in order from strConcat
	 * through String.format, while params still bind to the "?" marks. Any literal percent sign in
	 * the block must then be written as %%.
	 */
	public static PreparedStatement getSQLConcat(Connection conn, Map<String, String> schemas, Class<?> classz, String path, String key, Object[] strConcat, Object... params) throws Exception {
		PreparedStatement pmt = null;
		try {
			String sql = getOnlySQL(schemas, classz, path, key, params);
			if (strConcat != null && strConcat.length > 0) {
				sql = String.format(sql, strConcat);
			}
			pmt = conn.prepareStatement(sql);
			// Convert Statement
			mappingParams(pmt, sql, params);
		} catch (Exception e) {
			if (pmt != null) {
				pmt.close();
			}
			throw e;
		}
		return pmt;
	}

	/**
	 * รับค่า sql string จาก sql file
	 */
	private static String getOnlySQL(Map<String, String> schemas, Class<?> classz, String path, String key, Object... params) throws Exception {
		// Reads the block the same way as getSQLString, but keeps the "?" marks for binding. Lines
		// that hold only %s are kept as written, and blank lines are kept too.
		InputStream is = null;
		BufferedReader br = null;
		String sqlStr = "";
		StringBuffer sql = new StringBuffer();
		try {
			if (new File(path).exists()) {
				is = new FileInputStream(path);
			} else {
				ClassLoader classLoader = classz.getClassLoader();
				is = classLoader.getResourceAsStream(path);
			}

			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(is);
			br = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
			String strLine;

			// Read File Line By Line
			boolean read = false;
			int i = 0;
			while ((strLine = br.readLine()) != null) {
				if (strLine.trim().equals(key + Separator.KEY_START.getValue())) {
					read = true;
				} else if (read) {
					if (strLine.trim().equals(Separator.KEY_END.getValue())) {
						break;
					}
					else if (strLine.trim().indexOf(Separator.KEY_PARAM.getValue()) != -1) {
						if (params != null && params.length > 0) {
							// encrypt_data(?)
							if (params[i] == null && sql.toString().toUpperCase().startsWith("SELECT")) {
								i++;
								continue;
							}
							sql.append(strLine.trim()).append(Separator.KEY_END_LINE.getValue());
						}
						i++;
					} else {
						sql.append(strLine.trim()).append(Separator.KEY_END_LINE.getValue());
					}

				}
			}
			// Close the input stream
			in.close();

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				throw e;
			}
			sqlStr = sql.toString();
	    	
	    	if (schemas != null) {
		    	Iterator<String> schemaIterator = schemas.keySet().iterator();
	    	    while(schemaIterator.hasNext()) {
	    	    	String schema = schemaIterator.next();
	    	    	sqlStr = sqlStr.replace(schema, schemas.get(schema));
	    	    }
	    	}
		}
		
		return sqlStr;
	}

	/**
	 * Non-string values use toString, so Integer 5 becomes 5. The caller in this class handles
	 * null before calling here.
	 */
	private static String formatParams(Object obj) throws Exception {
		if (obj instanceof String) {
			// single quotes are doubled so the value stays inside the literal
			return String.format("'%s'", obj.toString().replace("'", "''"));
		}
		return obj.toString();
	}

	/**
	 * Mapping parameters for prepareStatement
	 */
	private static void mappingParams(PreparedStatement pmt, String sql, Object... params) throws Exception {
		try {
			// JDBC parameter indexes start at 1. The index moves on only when a value is bound, so
			// a skipped null leaves no gap.
			int index = 1;
			for (Object pr : params) {
				if (pr == null) {
					if (sql.toUpperCase().startsWith("SELECT")) {
						continue;
					}
					// Outside SELECT, a null is bound as SQL NULL with type INTEGER, whatever the
					// column's type.
					pmt.setNull(index, java.sql.Types.INTEGER);
				} else if (pr instanceof String) {
					pmt.setString(index, pr + "");
				} else if (pr instanceof Integer) {
					pmt.setInt(index, Integer.parseInt(pr + ""));
				} else if (pr instanceof Long) {
					pmt.setLong(index, Long.parseLong(pr + ""));
				} else if (pr instanceof Blob) {
					pmt.setBlob(index, (Blob) pr);
				} else if (pr instanceof Clob) {
					pmt.setClob(index, (Clob) pr);
				} else {
					pmt.setObject(index, pr);
				}
				index++;
			}
		} catch (Exception e) {
			throw e;
		}
	}

	public static String getColumnNameByLocale(String columnName, Locale locale) throws Exception {
		String columnWithLocale;
		// If the name already ends in "_", only the upper-case language is appended. With a Thai
		// locale, both NAME_ and NAME give NAME_TH. An empty name gives a lastIndexOf of -1, which
		// equals length-1 (also -1), so the result is just TH.
		if (columnName.lastIndexOf(Separator.UNDERLINE.getValue()) == (columnName.length() - 1)) {
			columnWithLocale = columnName + locale.getLanguage().toUpperCase();
		} else {
			columnWithLocale = columnName + Separator.UNDERLINE.getValue() + locale.getLanguage().toUpperCase();
		}

		return columnWithLocale;
	}
}
