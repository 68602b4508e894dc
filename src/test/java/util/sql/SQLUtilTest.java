/*
 * Tests SQLUtil against a fresh in-memory H2 person table that each test fills with three rows
 * through the "insert" statement in person.sql. The tests check value binding, how null behaves in
 * a SELECT and in an INSERT, text substituted through getSQLConcat, statement rendering by
 * getSQLString, and locale column naming.
 */
package util.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class SQLUtilTest {

	/**
	 * Found both on the classpath and through the path src/test/resources/person.sql, as the
	 * rendering test checks.
	 */
	private static final String PATH = "person.sql";
	private static final Map<String, String> SCHEMAS = Map.of("SCHEMA", "shop");
	private Connection conn;

	@BeforeEach
	public void setUp() throws Exception {
		// An unnamed H2 in-memory database is private to its connection, so each test starts from
		// the same three rows.
		conn = DriverManager.getConnection("jdbc:h2:mem:");
		conn.createStatement().execute("CREATE SCHEMA shop; CREATE TABLE shop.person (id INT, name VARCHAR(20), code BIGINT)");
		// String, Integer and Long bound; a null value in an INSERT is stored as NULL
		SQLUtil.getSQL(conn, SCHEMAS, getClass(), PATH, "insert", 1, "Ann", 7L).executeUpdate();
		SQLUtil.getSQL(conn, SCHEMAS, getClass(), PATH, "insert", 2, "Bob", 7L).executeUpdate();
		// Row 3 has a null name, which getSQLNullValue reads back.
		SQLUtil.getSQL(conn, SCHEMAS, getClass(), PATH, "insert", 3, null, 8L).executeUpdate();
	}

	@AfterEach
	public void tearDown() throws Exception {
		conn.close();
	}

	/**
	 * Collects the first column of each result row in the order the query returns them.
	 */
	private static List<Integer> ids(PreparedStatement pmt) throws Exception {
		List<Integer> ids = new ArrayList<>();
		ResultSet rs = pmt.executeQuery();
		while (rs.next()) {
			ids.add(rs.getInt(1));
		}
		return ids;
	}

	@Test
	public void getSQLBindsValuesWithSchemas() throws Exception {
		assertEquals(List.of(1), ids(SQLUtil.getSQL(conn, SCHEMAS, getClass(), PATH, "find", "Ann", 7L)));
		// a value of another type, such as a Double, is bound too
		assertEquals(List.of(1), ids(SQLUtil.getSQL(conn, SCHEMAS, getClass(), PATH, "find", "Ann", 7.0)));
	}

	@Test
	public void getSQLNullValue() throws Exception {
		// in a SELECT the line and its binding are dropped
		assertEquals(List.of(1, 2), ids(SQLUtil.getSQL(conn, SCHEMAS, getClass(), PATH, "find", null, 7L)));
		ResultSet rs = conn.createStatement().executeQuery("SELECT name FROM shop.person WHERE id = 3");
		rs.next();
		assertNull(rs.getString(1));
	}

	@Test
	public void getSQLConcatFillsStrConcatAndBindsValues() throws Exception {
		// This text goes into the statement as written rather than being bound; with code 7 it
		// excludes Ann, leaving Bob with id 2.
		Object[] strConcat = { "name <> 'Ann'" };
		assertEquals(List.of(2), ids(SQLUtil.getSQLConcat(conn, SCHEMAS, getClass(), PATH, "findBy", strConcat, 7L)));
	}

	@Test
	public void getSQLStringFromDiskAndClasspath() throws Exception {
		// The single quote is doubled, a $ stays literal, and each line ends in a space before the
		// newline.
		String expected = "INSERT INTO shop.person (id, name, code) \nVALUES (4, \n'it''s $5', \n9) \n";
		assertEquals(expected, SQLUtil.getSQLString(SCHEMAS, getClass(), "src/test/resources/" + PATH, "insert", 4, "it's $5", 9L));
		assertEquals(expected, SQLUtil.getSQLString(SCHEMAS, getClass(), PATH, "insert", 4, "it's $5", 9L));
		assertEquals("SELECT id FROM shop.person \nWHERE name <> '$' \nAND code = 7 \n",
				SQLUtil.getSQLString(SCHEMAS, getClass(), PATH, "findBy", "name <> '$'", 7L));
	}

	@Test
	public void getSQLStringNullValue() throws Exception {
		// dropped in a SELECT, blank line left out; written as null elsewhere
		assertEquals("SELECT id FROM shop.person \nWHERE 1 = 1 \nAND code = 7 \nORDER BY id \n",
				SQLUtil.getSQLString(SCHEMAS, getClass(), PATH, "find", null, 7L));
		assertEquals("INSERT INTO shop.person (id, name, code) \nVALUES (4, \nnull, \n9) \n",
				SQLUtil.getSQLString(SCHEMAS, getClass(), PATH, "insert", 4, null, 9L));
	}

	@Test
	public void getColumnNameByLocale() throws Exception {
		assertEquals("NAME_TH", SQLUtil.getColumnNameByLocale("NAME", new Locale("th")));
		// An existing trailing underscore is not doubled: "NAME_" gives "NAME_EN".
		assertEquals("NAME_EN", SQLUtil.getColumnNameByLocale("NAME_", Locale.ENGLISH));
	}
}
