/*
 * Creates an in-memory H2 database with a library schema and a book table that has English and
 * Thai title columns, then inserts three books through the named "insertBook" statement read from
 * examples/example.sql. It then runs "findBook" with and without an id, prints the query text
 * rendered for id 2, and prints the Thai-locale title column name.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Locale;
import java.util.Map;

import util.sql.SQLUtil;

public class Example {

	public static void main(String[] args) throws Exception {
		String path = "examples/example.sql";
		// The SQL file's SCHEMA placeholder is replaced with "library", matching the schema
		// created below.
		Map<String, String> schemas = Map.of("SCHEMA", "library");
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:example")) {
			conn.createStatement().execute("CREATE SCHEMA library; CREATE TABLE library.book (id INT, title_EN VARCHAR(50), title_TH VARCHAR(50))");
			SQLUtil.getSQL(conn, schemas, Example.class, path, "insertBook", 1, "Dune", "ดูน").executeUpdate();
			// Emma has no Thai title, so null is passed for title_TH.
			SQLUtil.getSQL(conn, schemas, Example.class, path, "insertBook", 2, "Emma", null).executeUpdate();
			SQLUtil.getSQL(conn, schemas, Example.class, path, "insertBook", 3, "Ulysses", "ยูลิสซีส").executeUpdate();

			// a value filters; null drops the line "AND id = ?"
			for (Object id : new Object[] { 2, null }) {
				System.out.println("findBook with id = " + id + ":");
				// With id 2 only Emma is printed; with null the filter line is dropped and all
				// three books are printed.
				ResultSet rs = SQLUtil.getSQL(conn, schemas, Example.class, path, "findBook", id).executeQuery();
				while (rs.next()) {
					System.out.println("  " + rs.getInt(1) + " " + rs.getString(2));
				}
			}
			System.out.print(SQLUtil.getSQLString(schemas, Example.class, path, "findBook", 2));
			System.out.println("column for th: " + SQLUtil.getColumnNameByLocale("title", new Locale("th")));
		}
	}
}
