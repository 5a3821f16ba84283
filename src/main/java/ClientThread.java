import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// handle requests from a particular client.

class ClientThread extends Thread {
    // things that talk to the client
    private Socket sock;
    private DataInputStream in;
    private DataOutputStream out;

    // set from system properties
    private String currentDatabase;
    private String baseUrl;
    private String url;
    private String user;
    private String password;
    private String driver;
    private byte   debug = 0;

    // things that talk to the backend database
    private Connection con;
    private Statement stmt;
    private DatabaseMetaData meta;

    // constants used here (and only here)
    private final int maxErrorMsgSize = 159;
    private final byte version = 1;

    // status codes sent to the client
    private final byte ok            =  0; // successful completion
    private final byte error         = -1; // unexpected error
    private final byte sqlError      = -2; // SQL in the query was bogus
    private final byte jdbcError     = -3; // problem at JDBC level (driver installed?)
    private final byte cannotConnectError = -4; // database is invalid or can't get access
    private final byte noData        = -5; // client must requery
    private final byte endRow        = -99; // end of row
    private final byte endData       = -100; // end of data

    ClientThread(Socket sock, byte debug) {

	boolean hasCatalog = false;

	// set the connection parameters from the system properties
	this.url      = System.getProperty("url");
	this.user     = System.getProperty("user");
	this.driver   = System.getProperty("driver");
	this.password = System.getProperty("password");
	// figure out if the backend database uses database/catalogs
	Pattern p = Pattern.compile("(jdbc:\\w+:(//[a-zA-Z0-9_\\.]+(?::\\d+)?)*)/*(\\w+)");
	Matcher m = p.matcher(this.url);
	if (m.find()) {
	    hasCatalog = true;
	    this.baseUrl = m.group(1);
	    this.currentDatabase = m.group(3);
	}
	// Without a match, the whole url is the base and "default" is reported as the database.
	// Command 6 falls back to this name when the driver lists no catalogs.
	if (!hasCatalog) {
	    this.baseUrl = this.url;
	    this.currentDatabase = "default";
	}

	this.sock = sock;
	this.debug = debug;
    }

    // in case we're getting too much data, this drains it out of the input queue
    private final void clearSocketInput() throws IOException {
	// Skips only what is readable without blocking. Bytes still in transit afterwards stay in the
	// stream.
	int avail = in.available();
	while(avail > 0) {
	    in.skipBytes(avail);
	    avail = in.available();
	}
    }

    // interface to local database:  initialize the database
    public void run() {
	boolean errorFound = false; 
	int errorCode = 0;
	String errorMsg = null;

	try {
	    // now create buffers to handle network input from the client
	    in = new DataInputStream(new BufferedInputStream(sock.getInputStream(),2048));
	    out  = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream(),2048));
		
	    // create the criticals
	    try {
		if (debug > 0) {
		    System.out.println("Load driver " + driver + " at url " + url);
		    System.out.println("  user =  " + user + ", password = " + "********");
		}
		// a very unique Java (JDBC) way to instantiate a class!
		Class.forName(driver).newInstance();

		// create the JDBC stuff to talk to this
		con = DriverManager.getConnection(url,user,password);
		// Loading the driver class registers it with DriverManager, which picks the driver by the
		// url prefix.
		stmt = con.createStatement();
		meta = con.getMetaData();
	    }
	    catch (InstantiationException e) {
		errorMsg = e.getMessage();
		e.printStackTrace();
		errorFound = true;
		errorCode = jdbcError;
	    }
	    catch (IllegalAccessException e) {
		errorMsg = e.getMessage();
		e.printStackTrace();
		errorFound = true;
		errorCode = jdbcError;
	    }
	    catch (ClassNotFoundException e) {
		errorMsg = e.getMessage();
		e.printStackTrace();
		errorFound = true;
		errorCode = jdbcError;
	    }
	    catch (SQLException e) {
		errorMsg = e.getMessage();
		e.printStackTrace();
		errorFound = true;
		errorCode = jdbcError;
	    }
	    // now that the stuff is setup, loop waiting for client messages
	    if (errorFound) {
		try {
		    // report the error message to client (truncate if needed)
		    int len;
		    // Error reply: status byte, int length, then at most 159 ASCII bytes of the message.
		    // The client reads this instead of the version byte when setup fails, and the thread
		    // then ends.
		    len = (errorMsg.length() > maxErrorMsgSize) ? maxErrorMsgSize : errorMsg.length();
		    out.writeByte(errorCode);
		    out.writeInt(len);
		    out.write(errorMsg.getBytes("ASCII"),0,len);
		    out.flush();
		} 
		catch (UnsupportedEncodingException e) { }
	    }
	    else {
		// first send client the protocol number
		out.writeByte(version);
		// A successful setup is signalled by the version byte 1. All error codes are negative, so
		// the first byte tells the two apart.
		out.flush();
		commandLoop();
	    }
	}
	catch (IOException e) {
	    System.out.println(e.getMessage());
	    e.printStackTrace();
	}
	finally {
	    // Runs on every exit, including after command 4, so the connection may be closed a second
	    // time here.
	    try { sock.close(); } catch (IOException e) { }
	    try {
		if (con != null) {
		    con.close();
		}
	    } catch (SQLException e) { }
	}
    }
    // interface to local database:  loop waiting for client requests
    private void commandLoop() {
	ResultSet rset = null;
	ResultSetMetaData rsmeta = null;
	int    i, numcol; 
	int len;
	boolean errorFound = false; 
	String errorMsg = null;
	int errorCode = 0;
	ByteArrayOutputStream baos;
	DataOutputStream dos;
	// Shared by commands 1, 2, 5 and 8. It only grows, to the longest request seen, and each
	// request reads exactly len bytes into its start.
	byte buff[] = new byte[2048];
	while(true) {
	    try {
		byte command;
		// read the next command from the client
		command =  in.readByte();
		// errorCode and errorMsg may hold values from earlier commands. They are read only when
		// this command sets errorFound.
		errorFound = false;
		switch (command) {
		    // run a query
		case 1:
		    // Request bodies for commands 1, 2, 5 and 8 are an int length followed by that many
		    // ASCII bytes.
		    len = in.readInt();
		    if (len > buff.length) {
			buff = new byte[len];
		    }
		    // get the actual query text
		    in.readFully(buff,0,len);
		    String query = new String(buff,0,len,"ASCII");
		    if (debug > 0) {
			System.out.println("query = " + query);
		    }
		    try {
			// execute the query getting back a resultset (for later use)
			rset = stmt.executeQuery(query);
		    }
		    catch (SQLException e) {
			errorCode = sqlError;
			errorMsg = e.getMessage();
			System.out.println(errorMsg);
			e.printStackTrace();
			errorFound = true;
			break;
		    }
		    // get the number of columns from the result
		    try {
			rsmeta = rset.getMetaData();
			numcol = rsmeta.getColumnCount();
			out.writeByte(ok);
			out.writeInt(numcol);
			out.flush();
		    } catch (SQLException e) {
			errorCode = jdbcError;
			errorMsg = e.getMessage();
			System.out.println(errorMsg);
			e.printStackTrace();
			errorFound = true;
		    }
		    break;

		// run an update
		case 2:
		    len = in.readInt();
		    if (len > buff.length) {
			buff = new byte[len];
		    }
		    // now get the query
		    in.readFully(buff,0,len);
		    String update = new String(buff,0,len,"ASCII");
		    // Running an update on the shared Statement closes any open result set. The result set
		    // is forgotten here, and command 3 answers noData until the next query.
		    rset = null;
		    if (debug > 0) {
			System.out.println("update = " + update);
		    }
		    try {
			stmt.executeUpdate(update);
			out.writeByte(ok);
			out.flush();
		    } catch (SQLException e) {
			errorCode = sqlError;
			errorMsg = e.getMessage();
			System.out.println(errorMsg);
			e.printStackTrace();
			errorFound = true;
		    }
		    break;

		// return all data from a query to client, followed by its metadata
		case 3: 
		    if (debug > 0) {
			System.out.println("get all data");
		    }
		    try {
			// check if query has been issued
			if (rset == null) {
			    // nothing there to read
			    if (debug > 1) {
				System.out.println("Client must (re)query before issuing \"next\" command");
			    }
			    errorCode = noData;
			    errorMsg = "Must (re)query the database.";
			    errorFound = true;
			}
			else {
			    // The reply is built in memory and sent in one write. An SQLException while
			    // reading rows therefore sends only the error reply, not a partial row block.
			    baos = new ByteArrayOutputStream();
			    dos = new DataOutputStream(baos);
			    boolean first = true;
			    numcol = rsmeta.getColumnCount();
			    // first step is sending the data back to the client
			    dos.writeByte(ok);
			    if (debug > 1) {
				System.out.println("send data");
			    }
			    // Data block layout: ok, then per row numcol cells of int length plus ASCII bytes,
			    // with rows separated by endRow and closed by endData. The client needs numcol
			    // from command 1 to find row boundaries.
			    while (rset.next()) {
				if (!first) {
				    // put in row delimiter
				    dos.writeByte(endRow);
				    if (debug > 2) {
					System.out.println("");
				    }
				}
				for (i = 1; i <= numcol; i++) {
				    String strval = rset.getString(i);
				    if (strval != null) {
					strval = strval.trim();
				    }
				    // Length 0 marks a null. An empty or all-blank value is sent as a single space
				    // so it stays distinguishable.
				    if (strval == null) {
					dos.writeInt(0);		    
					if (debug > 2) {
					    System.out.println("  null");
					}
				    }
				    else {
					if (strval.length() < 1) {
					    strval = " ";
					}
					// The length written is the char count. getBytes("ASCII") yields one byte per
					// char, so the count matches the bytes sent.
					dos.writeInt(strval.length());
					dos.write(strval.getBytes("ASCII"));
					if (debug > 2) {
					    System.out.println("  [" + strval + "]");
					}
				    }
				}
				first = false;
			    }
			    // With no rows, one row of zero-length cells is sent, which reads the same as a
			    // row of nulls.
			    if (first) {
				// no rows: send one row of empty values
				for (i = 1; i <= numcol; i++) {
				    dos.writeInt(0);
				}
			    }
			    dos.writeByte(endData);
			    dos.flush();
			    // fire off the data payload
			    out.write(baos.toByteArray());
			    out.flush();
			    String tableName, columnName, type, strsize, primarykey;
			    ResultSet pkeys = null;
			    strsize = null;
			    // The metadata block reuses the buffer and has no leading ok byte. It holds one
			    // record per column, separated by endRow and closed by endData. Data has already
			    // been sent, so an SQLException here follows it with an error reply.
			    baos.reset();
			    if (debug > 1) {
				System.out.println("send metadata");
			    }
			    // pass 2:  send the metadata
			    for (i = 1; i <= numcol; i++) {
				// get the table, column name, type, and max size (for characters)
				tableName = rsmeta.getTableName(i);
				// A missing table name becomes "junk" so a length-prefixed string is always
				// written. The same placeholder is then passed to the catalog lookups below.
				if ((tableName == null) || (tableName.equals(""))) {
                                    tableName = "junk";
				}
				dos.writeInt(tableName.length());
				dos.write(tableName.getBytes("ASCII"));
				if (debug > 2) {
				    if (tableName == null) {
					System.out.println("  table is null");
				    }
				    else if (tableName == "") {
					System.out.println("  table is blank");
				    }
				    else {
					System.out.println("  table = " + tableName);
				    }
				}
				columnName = rsmeta.getColumnName(i);
				if ((columnName != null) && (columnName != "")) {
				    dos.writeInt(columnName.length());
				    dos.write(columnName.getBytes("ASCII"));
				}
				else {
				    dos.writeInt(0);
				}
				if (debug > 2) {
				    System.out.println("  col = " + columnName);
				}
				// Type is sent as ASCII text: "1" INTEGER, "2" CHAR or VARCHAR, "3" REAL, "0"
				// anything else. Command 8 uses the same codes.
				int typnum = rsmeta.getColumnType(i);
				if (typnum == Types.INTEGER) {
				    type = Integer.toString(1);
				    dos.writeInt(type.length());
				    dos.write(type.getBytes("ASCII"));
				    if (debug > 2) {
					System.out.println("  type = int");
				    }
				}
				else if ((typnum == Types.CHAR) || (typnum == Types.VARCHAR)) {
				    type = Integer.toString(2);
				    dos.writeInt(type.length());
				    dos.write(type.getBytes("ASCII"));
				    if (debug > 2) {
					System.out.println("  type = char");
				    }
				}
				else if (typnum == Types.REAL) {
				    type = Integer.toString(3);
				    dos.writeInt(type.length());
				    dos.write(type.getBytes("ASCII"));
				    if (debug > 2) {
					System.out.println("  type = real");
				    }
				}
				else {
				    type = Integer.toString(0);
				    dos.writeInt(type.length());
				    dos.write(type.getBytes("ASCII"));
				    if (debug > 2) {
					System.out.println("  type = unknown");
				    }
				}
				// in case we cannot get the size from the metadata, default to this:
				strsize = Integer.toString(rsmeta.getPrecision(i));
				// look up the field size by looking at the columns in the catalog
				ResultSet results = meta.getColumns(currentDatabase,null,tableName,columnName);
				// The catalog's COLUMN_SIZE (column 7) replaces the precision when the column is
				// found in currentDatabase. Otherwise the precision is kept.
				if ((results != null) && (results.next())) {
				    String size = results.getString(7);
				    if (size != null) {
					strsize = size;
				    }
				}
				if (results != null) {
				    results.close();
				}
				dos.writeInt(strsize.length());
				dos.write(strsize.getBytes("ASCII"));
				if (debug > 2) {
				    System.out.println("  max size (for CHAR) = " + strsize);
				}
				// see if this returned as null
				strsize = "Y";
				if (rsmeta.isNullable(i) == ResultSetMetaData.columnNullable) {
				    strsize = "N";
				}
				dos.writeInt(strsize.length());
				dos.write(strsize.getBytes("ASCII"));
				if (debug > 2) {
				    System.out.println("  nullable = " + strsize);
				}
				// see if it is part of a primary key
				primarykey = "N";
				if ((tableName != null) && (tableName != "")) {
				    pkeys = meta.getPrimaryKeys(currentDatabase,null,tableName);
				    while (pkeys.next()) {
					if (pkeys.getString("COLUMN_NAME").equals(columnName)) {
					    primarykey = "Y";
					    break;
					}
				    }
				    pkeys.close();
				}
				dos.writeInt(primarykey.length());
				dos.write(primarykey.getBytes("ASCII"));
				if (debug > 2) {
				    System.out.println("  primary key = " + primarykey);
				}
				// endRow separates column records but is not written after the last one, so
				// endData follows it directly.
				if (i != numcol) {
				    dos.writeByte(endRow);
				    if (debug > 2) {
					System.out.println("");
				    }
				}
			    }
			    dos.writeByte(endData);
			    dos.flush();
			    out.write(baos.toByteArray());
			    out.flush();
			}
		    }
		    catch (UnsupportedEncodingException e) { }
		    catch (SQLException e) {
			errorCode = jdbcError;
			errorMsg = e.getMessage();
			System.out.println(errorMsg);
			e.printStackTrace();
			errorFound = true;
		    }
		    break;
		// cleanly shut down this thread
		case 4:
		    if (debug > 0) {
			System.out.println("disconnect");
		    }
		    try {
			stmt.close();
			con.close();
		    } catch (SQLException e) { }
		    // Returning ends the thread. run then closes the socket in its finally block.
		    return;
		// switch to another database
		case 5:
		    len = in.readInt();
		    if (len > buff.length) {
			buff = new byte[len];
		    }
		    // now get the database name
		    in.readFully(buff,0,len);
		    query = new String(buff,0,len,"ASCII");
		    errorCode = ok;
		    // parse the request
		    if (debug > 0) {
			System.out.println("select database " + query);
		    }
		    if (currentDatabase.equals(query)) {
			if (debug > 1) {
			    System.out.println("  already in selected database so do nothing");
			}
		    }
		    else {
			// look to see if there is more than one catalog available, and if so, see
			// if we can match it
			boolean match = false;
			boolean twoPlus = false;
			try {
			    int ncat = 0;
			    ResultSet catlist = meta.getCatalogs();
			    while (catlist.next()) {
				ncat++;
				if (query.equals(catlist.getString(1))) {
				    match = true;
				}
			    }
			    catlist.close();
			    // The cached result set belongs to the current connection, which may be replaced
			    // below. The client must query again after any switch request that reaches the
			    // catalog check.
			    rset = null;
			    if (!match) {
				if (debug > 1) {
				    System.out.println("  database does not exist so ignore command");
				}
			    }
			    else if ((ncat > 1) && (match)) {
				twoPlus = true;
			    }
			} catch (SQLException e) {
			    rset = null;
			    errorCode = jdbcError;
			    errorMsg = e.getMessage();
			    System.out.println(errorMsg);
			    e.printStackTrace();
			    errorFound = true;
			    break;
			}
			// A switch happens only when the name is a listed catalog and more than one catalog
			// exists. Otherwise the request is ignored but still answered with ok.
			if ((twoPlus) && (match)) {					    
	               
			    errorFound = false;
			    Connection connection;
			    Statement statement;
			    DatabaseMetaData md;
			    // FIXME hard-codes baseUrl
			    url = baseUrl + "/" + query;
			    if (debug > 1){
				System.out.println("  try to connect to " + url);
 }
			    
			    try {
				// The new connection is opened before the old one is closed. A failed connect
				// leaves the current database in use and reports cannotConnectError.
				connection = DriverManager.getConnection(url,user,password);
				statement = connection.createStatement();
				md = connection.getMetaData();
			    } catch (SQLException e) {
				errorCode = cannotConnectError;
				errorMsg = e.getMessage();
				System.out.println(errorMsg);
				e.printStackTrace();
				errorFound = true;
				break;
			    }
			    try {
				stmt.close();
				con.close();
			    } catch (SQLException e) { }
			    // shut down old connection and switch to new one
			    con = connection;
			    stmt = statement;
			    meta = md;
			    currentDatabase = query;
			}
		    }
		    // Reached for switched, unchanged and ignored requests alike. Catalog or connect
		    // failures break out earlier and get an error reply instead.
		    out.writeByte(ok);
		    out.flush();
		    break;

		// get list of databases
		case 6:
		    if (debug > 0) {
			System.out.println("list databases");
		    }
		    try {
		        baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			boolean first = true;
			ResultSet catlist = meta.getCatalogs();
			dos.writeByte(ok);
			while (catlist.next()) {
			    if (!first) {
				dos.writeByte(endRow);
			    }
			    query = catlist.getString(1);
			    if ((query != null) && (query != "")){
				if (debug > 2) {
				    System.out.println("  " + query);
				}
				dos.writeInt(query.length());
				dos.write(query.getBytes("ASCII"));
			    }
			    else {
				dos.writeInt(0);
			    }
			    first = false;
			}
			catlist.close();
			// With no catalogs, the current database name is sent as the only entry. It is
			// "default" when the url named none.
			if (first) {
			    dos.writeInt(currentDatabase.length());
			    dos.write(currentDatabase.getBytes("ASCII"));
			}
			dos.writeByte(endData);
			dos.flush();
			// fire off the data payload
			out.write(baos.toByteArray());
			out.flush();
		    }
		    catch (UnsupportedEncodingException e) { }
		    catch (SQLException e) {
			errorCode = jdbcError;
			errorMsg = e.getMessage();
			System.out.println(errorMsg);
			e.printStackTrace();
			errorFound = true;
		    }
		    break;
		// get list of tables in the current database
		case 7:
		    String tablename;
		    if (debug > 0) {
			System.out.println("list tables for database " + currentDatabase);
		    }
		    try {
		        baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			boolean first = true;
			// Column 3 of getTables is TABLE_NAME. "%" matches every table in the current catalog.
			ResultSet tables = meta.getTables(currentDatabase,null,"%",null);
			dos.writeByte(ok);
			while (tables.next()) {
			    if (!first) {
				dos.writeByte(endRow);
			    }
			    tablename = tables.getString(3);
			    if ((tablename != null) && (tablename != "")){
				if (debug > 2) {
				    System.out.println("  " + tablename);
				}
				dos.writeInt(tablename.length());
				dos.write(tablename.getBytes("ASCII"));
			    }
			    else {
				dos.writeInt(0);
			    }
			    first = false;
			}
			tables.close();
			// An empty table list is sent as one zero-length entry between ok and endData.
			if (first) {
			    dos.writeInt(0);
			}
			dos.writeByte(endData);
			dos.flush();
			// fire off the data payload
			out.write(baos.toByteArray());
			out.flush();
		    }
		    catch (UnsupportedEncodingException e) { }
		    catch (SQLException e) {
			errorCode = jdbcError;
			errorMsg = e.getMessage();
			System.out.println(errorMsg);
			e.printStackTrace();
			errorFound = true;
		    }
		    break;
		// get list of fields in a table
		case 8: 
		    try {
			len = in.readInt();
			if (len > buff.length) {
			    buff = new byte[len];
			}
			in.readFully(buff,0,len);
			// parse the request (it is the name of the table to get fields from)
			tablename = new String(buff,0,len,"ASCII");
			if (debug > 0) {
			    System.out.println("list fields for table " + tablename);
			}
			// now get the full list of fields for this			
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			ResultSet results = meta.getColumns(currentDatabase,null,tablename,"%");
			boolean first = true;
			String name, type, pkey, strsize, nullable;
			int typnum;
			ResultSet pkeys = null;
			dos.writeByte(ok);
			// Each record has the same fields as the metadata records of command 3: table, column,
			// type, size, nullable flag, primary key flag.
			while (results.next()) {
			    if (!first) {
				dos.writeByte(endRow);
				if (debug > 2) {
				    System.out.println("");
				}
			    }
			    // get the table, column name, type, and max size (for characters)
			    // names are uniform with other listing versions
			    dos.writeInt(tablename.length());
			    dos.write(tablename.getBytes("ASCII"));
			    name = results.getString(4);
			    if ((name != null) && (name != "")){
				dos.writeInt(name.length());
				dos.write(name.getBytes("ASCII"));
			    }
			    else {
				dos.writeInt(0);
			    }
			    if (debug > 2) {
				System.out.println("  col = " + name);
			    }
			    
			    // Columns 4, 5, 7 and 11 of getColumns are COLUMN_NAME, DATA_TYPE, COLUMN_SIZE and
			    // NULLABLE.
			    typnum = results.getInt(5);
			    if (typnum == Types.INTEGER) {
				type = Integer.toString(1);
				dos.writeInt(type.length());
				dos.write(type.getBytes("ASCII"));
				if (debug > 2) {
				    System.out.println("  type = int");
				}
			    }
			    else if ((typnum == Types.CHAR) || (typnum == Types.VARCHAR)) {
				type = Integer.toString(2);
				dos.writeInt(type.length());
				dos.write(type.getBytes("ASCII"));
				if (debug > 2) {
				    System.out.println("  type = char");
				}
			    }
			
			    else if (typnum == Types.REAL) {
				type = Integer.toString(3);
				dos.writeInt(type.length());
				dos.write(type.getBytes("ASCII"));
				if (debug > 2) {
				    System.out.println("  type = real");
				}
			    }
			    else {
				type = Integer.toString(0);
				dos.writeInt(type.length());
				dos.write(type.getBytes("ASCII"));
				if (debug > 2) {
				    System.out.println("  type = unknown");
				}
			    }

			    strsize = Integer.toString(results.getInt(7));
			    dos.writeInt(strsize.length());
			    dos.write(strsize.getBytes("ASCII"));
			    if (debug > 2) {
				System.out.println("  max size (for CHAR) = " + strsize);
			    }
			    // see if this returned as null
			    nullable = "Y";
			    if (results.getInt(11) == DatabaseMetaData.columnNullable) { // NULLABLE
				nullable = "N";
			    }
			    dos.writeInt(nullable.length());
			    dos.write(nullable.getBytes("ASCII"));
			    if (debug > 2) {
				System.out.println("  nullable? = " + nullable);
			    }
			    pkey = "N";
			    pkeys = meta.getPrimaryKeys(currentDatabase,null,tablename);
			    while (pkeys.next()) {
				if (pkeys.getString("COLUMN_NAME").equals(name)) {
				    pkey = "Y";
				    break;
				}
			    }
			    pkeys.close();
			    dos.writeInt(pkey.length());
			    dos.write(pkey.getBytes("ASCII"));
			    if (debug > 2) {
				System.out.println("  primary key? = " + pkey);
			    }
			    first = false;
			}
			// Unlike commands 6 and 7, a table with no columns gets no placeholder record: ok is
			// followed directly by endData.
			results.close();
			// flush the result back to the client
			dos.writeByte(endData);
			dos.flush();
			out.write(baos.toByteArray());
			out.flush();
		    }
		    catch (UnsupportedEncodingException e) { }
		    catch (SQLException e) {
			errorCode = jdbcError;
			errorMsg = e.getMessage();
			System.out.println(errorMsg);
			e.printStackTrace();
			errorFound = true;
		    }
		    break;
		default:
		    errorCode = error;
		    errorFound = true;
		    errorMsg = "Unknown command";
		    break;
		}	    
		if (errorFound) {
		    // Any bytes of the failed request that are still buffered are dropped before replying,
		    // so they are not read as the next command.
		    clearSocketInput();
		    try {
			// report the error message to client (truncate if needed)
			len = (errorMsg.length() > maxErrorMsgSize) ? maxErrorMsgSize : errorMsg.length();
			out.writeByte(errorCode);
			out.writeInt(len);
			out.write(errorMsg.getBytes("ASCII"),0,len);
			out.flush();
		    } 
		    catch (UnsupportedEncodingException e) { }
		}
	    }
	    catch (IOException e) {
		if (debug > 0) {
		    System.out.println("Client being disconnected");
		}
		try {
		    stmt.close();
		    con.close();
		} catch (SQLException e1) { }
		// Also reached when the client simply closes the socket, since readByte then throws
		// EOFException.
		return;
	    }
	}
    }
}
