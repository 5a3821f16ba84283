/*
 * Runs Server.main on a free port in a daemon thread and talks to it through Client. Client writes
 * a command byte and an optional length-prefixed string, then reads one status byte. Status 0
 * means success, and some negative statuses are followed by a length-prefixed message that
 * string() reads. The login settings are system properties: tests change them before making a
 * Client and restore them afterwards. start() must run first, since it waits for the listener and
 * builds the bridge_test and bridge_other databases.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

// speak the protocol to the server as Server.main starts it.
// needs mariadb on localhost:3306 with the account that .ci/run makes.

public class ServerTest {
    /**
     * has no database on the end: start() appends mysql first, then bridge_test.
     */
    static final String base = "jdbc:mariadb://localhost:3306/";
    /**
     * set by start() before any Client is made; the constructor connects to it.
     */
    static int port;

    // what commands 3 and 8 say of the columns of item
    static final List<List<String>> itemFields = List.of(
	List.of("item", "id", "1", "10", "Y", "Y"),
	List.of("item", "name", "2", "20", "Y", "N"),
	List.of("item", "price", "3", "12", "N", "N"),
	List.of("item", "note", "2", "10", "N", "N"));

    // one client of the server
    static class Client {
	Socket sock;
	DataInputStream in;
	DataOutputStream out;
	/**
	 * first byte the server sends: 1 after a good login, -3 after a bad one in these tests.
	 */
	byte greeting;

	Client() throws IOException {
	    sock = new Socket("localhost", port);
	    in = new DataInputStream(sock.getInputStream());
	    out = new DataOutputStream(sock.getOutputStream());
	    // reading the greeting here blocks until the login is settled, so a new Client is ready
	    // for commands or holds the error.
	    greeting = in.readByte();
	}

	// send a command with its string argument (if any), return the status
	byte send(int command, String arg) throws IOException {
	    out.writeByte(command);
	    if (arg != null) {
		// the length counts chars and writeBytes writes one byte per char, so the two agree only
		// for single-byte text.
		out.writeInt(arg.length());
		out.writeBytes(arg);
	    }
	    out.flush();
	    return in.readByte();
	}

	String string() throws IOException {
	    // same framing as send: an int length, then that many ASCII bytes.
	    byte b[] = new byte[in.readInt()];
	    in.readFully(b);
	    return new String(b, "ASCII");
	}

	// values up to the end marker, split into rows at the row markers
	List<List<String>> rows() throws IOException {
	    List<List<String>> rows = new ArrayList<>();
	    List<String> row = new ArrayList<>();
	    // the first row exists before any marker, so a stream holding only the end marker still
	    // gives one empty row.
	    rows.add(row);
	    while (true) {
		byte b = in.readByte();
		// -100 ends the list and -99 starts a new row; any other byte begins a value.
		if (b == -100) {
		    return rows;
		}
		if (b == -99) {
		    row = new ArrayList<>();
		    rows.add(row);
		}
		else {
		    // b is the high byte of the value's length
		    byte v[] = new byte[(b << 24) | (in.readUnsignedByte() << 16) | in.readUnsignedShort()];
		    // with bytes 0, 0, 0, 5 the length above is 5, and five bytes follow.
		    in.readFully(v);
		    row.add(new String(v, "ASCII"));
		}
	    }
	}

	// run a query, return its column count
	int query(String sql) throws IOException {
	    // asserting the status first keeps an error message from being read as the column count.
	    assertEquals(0, send(1, sql));
	    return in.readInt();
	}
    }

    @BeforeClass
    public static void start() throws Exception {
	// port 0 makes the system pick a free port; it is closed again so the server can bind it.
	ServerSocket free = new ServerSocket(0);
	port = free.getLocalPort();
	free.close();
	System.setProperty("driver", "org.mariadb.jdbc.Driver");
	System.setProperty("user", "bridge");
	System.setProperty("password", "bridge");
	System.setProperty("url", base + "mysql");
	// main loops on accept forever, so it gets its own thread; daemon lets the JVM exit after the
	// tests.
	Thread server = new Thread(() -> {
	    try {
		Server.main(new String[] { Integer.toString(port) });
	    } catch (IOException e) {
		throw new RuntimeException(e);
	    }
	});
	server.setDaemon(true);
	server.start();
	// wait for it to listen
	Client c = null;
	// tries 100 ms apart; on the 52nd refusal, about five seconds in, the ConnectException is
	// rethrown.
	for (int tries = 0; c == null; tries++) {
	    try {
		c = new Client();
	    } catch (ConnectException e) {
		if (tries > 50) {
		    throw e;
		}
		Thread.sleep(100);
	    }
	}
	// make the tests' databases
	for (String sql : new String[] {
		"DROP DATABASE IF EXISTS bridge_test",
		"CREATE DATABASE bridge_test",
		"DROP DATABASE IF EXISTS bridge_other",
		"CREATE DATABASE bridge_other",
		"CREATE TABLE bridge_other.other (x INT)",
		"CREATE TABLE bridge_test.item (id INT PRIMARY KEY, name VARCHAR(20) NOT NULL, price FLOAT, note VARCHAR(10))",
		"INSERT INTO bridge_test.item VALUES (1, 'apple', 1.5, NULL), (2, 'pear', 2, '')" }) {
	    // the url still names mysql here, so the statements qualify each table with its database.
	    assertEquals(sql, 0, c.send(2, sql));
	}
	c.sock.close();
	// every later Client connects to bridge_test, so item needs no database prefix.
	System.setProperty("url", base + "bridge_test");
    }

    @Test
    public void greetsClientsAtOnceAndReportsABadLogin() throws Exception {
	Client a = new Client();
	Client b = new Client();
	assertEquals(1, a.greeting);
	assertEquals(1, b.greeting);
	// set before c connects; finally restores it so later logins work.
	System.setProperty("password", "wrong");
	try {
	    Client c = new Client();
	    assertEquals(-3, c.greeting);
	    assertTrue(c.string().contains("Access denied"));
	    // after the error the server closes the connection, so read returns -1.
	    assertEquals(-1, c.in.read());
	} finally {
	    System.setProperty("password", "bridge");
	}
    }

    @Test
    public void queryAnswersColumnCount() throws Exception {
	Client c = new Client();
	assertEquals(2, c.query("SELECT id, name FROM item"));
	// the misspelled SELECT gives -2, then the database's error text.
	assertEquals(-2, c.send(1, "SELEC id FROM item"));
	assertTrue(c.string().contains("SQL syntax"));
    }

    @Test
    public void updateRunsStatements() throws Exception {
	Client c = new Client();
	assertEquals(0, c.send(2, "CREATE TABLE scratch (x INT)"));
	assertEquals(0, c.send(2, "INSERT INTO scratch VALUES (1)"));
	assertEquals(0, c.send(2, "DROP TABLE scratch"));
	assertEquals(-2, c.send(2, "INSERT INTO nowhere VALUES (1)"));
	assertTrue(c.string().contains("nowhere"));
    }

    @Test
    public void getAllDataSendsRowsThenMetadata() throws Exception {
	Client c = new Client();
	// command 3 before any query answers -5.
	assertEquals(-5, c.send(3, null));
	assertEquals("Must (re)query the database.", c.string());
	c.query("SELECT * FROM item ORDER BY id");
	assertEquals(0, c.send(3, null));
	// the NULL note comes back as "" and the empty note as " ", and the float 2 as "2"; a second
	// rows() call then reads the column list.
	assertEquals(List.of(List.of("1", "apple", "1.5", ""), List.of("2", "pear", "2", " ")), c.rows());
	assertEquals(itemFields, c.rows());
	// no rows: one row of empty values
	c.query("SELECT id FROM item WHERE id < 0");
	assertEquals(0, c.send(3, null));
	// a query with no rows still yields one row holding a single empty value.
	assertEquals(List.of(List.of("")), c.rows());
	assertEquals(itemFields.subList(0, 1), c.rows());
    }

    @Test
    public void getAllDataNamesTheTableOfAComputedColumnJunk() throws Exception {
	Client c = new Client();
	c.query("SELECT COUNT(*) AS n FROM item");
	assertEquals(0, c.send(3, null));
	assertEquals(List.of(List.of("2")), c.rows());
	// the computed column n is reported under table junk.
	assertEquals(List.of(List.of("junk", "n", "0", "19", "Y", "N")), c.rows());
    }

    @Test
    public void disconnectClosesTheSocket() throws Exception {
	Client c = new Client();
	// command 4 takes no argument, and no status is read back.
	c.out.writeByte(4);
	c.out.flush();
	assertEquals(-1, c.in.read());
    }

    @Test
    public void selectDatabaseSwitchesTheTables() throws Exception {
	// with or without a port, the url names the database
	for (String url : List.of(base + "bridge_test", "jdbc:mariadb://localhost/bridge_test")) {
	    System.setProperty("url", url);
	    Client c;
	    try {
		// the property only affects this new client, and it is restored even if connecting fails.
		c = new Client();
	    } finally {
		System.setProperty("url", base + "bridge_test");
	    }
	    // an unknown name changes nothing
	    assertEquals(0, c.send(5, "no_such_db"));
	    assertEquals(0, c.send(7, null));
	    assertEquals(List.of(List.of("item")), c.rows());
	    // after switching, only bridge_other's table is listed.
	    assertEquals(0, c.send(5, "bridge_other"));
	    assertEquals(0, c.send(7, null));
	    assertEquals(List.of(List.of("other")), c.rows());
	}
    }

    @Test
    public void listDatabasesHasTheTestDatabases() throws Exception {
	Client c = new Client();
	assertEquals(0, c.send(6, null));
	List<List<String>> names = c.rows();
	// other databases may exist on the server, so only membership is checked.
	assertTrue(names.contains(List.of("bridge_test")));
	assertTrue(names.contains(List.of("bridge_other")));
    }

    @Test
    public void listTablesOfTheCurrentDatabase() throws Exception {
	Client c = new Client();
	assertEquals(0, c.send(7, null));
	assertEquals(List.of(List.of("item")), c.rows());
    }

    @Test
    public void listFieldsOfATable() throws Exception {
	Client c = new Client();
	assertEquals(0, c.send(8, "item"));
	assertEquals(itemFields, c.rows());
    }

    @Test
    public void unknownCommandKeepsTheConnection() throws Exception {
	Client c = new Client();
	// command 9 gives -1 and a message, and the next command still works.
	assertEquals(-1, c.send(9, null));
	assertEquals("Unknown command", c.string());
	assertEquals(0, c.send(7, null));
	assertEquals(List.of(List.of("item")), c.rows());
    }
}
