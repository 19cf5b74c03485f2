// Stands in for the app's Microsoft SQL Server (sqlserver.example:1433, databases APPDB, SYVAVAN, SALESDB).
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.sql.*;
import java.util.*;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import javax.net.ssl.*;

/**
 * Speaks just enough TDS 7.1 for jTDS 1.3.1 (SQL login, over TLS 1.2 only, as Azure SQL) and runs the T-SQL, lightly rewritten,
 * on one in-memory H2 database in MSSQLServer mode, whatever database name the client logs into.
 * Every result column goes out as NVARCHAR.
 */
public class TdsServer {
    static final String H2_URL = "jdbc:h2:mem:stubs;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;"
            + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1;INIT=CREATE SCHEMA IF NOT EXISTS dbo\\;SET SCHEMA dbo";
    static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34}; // SQL_Latin1_General_CP1_CI_AS
    static final Set<Integer> SESSIONS = new ConcurrentSkipListSet<>(); // logged-in session_ids: all encrypted, as login refuses the rest
    static final AtomicInteger SPIDS = new AtomicInteger(50);
    static SSLContext tls;

    /** Run from the project root: loads the schema and the sample data, binds the procedures, listens on 127.0.0.1:1433. */
    public static void main(String[] arguments) throws Exception {
        Connection database = DriverManager.getConnection(H2_URL, "sa", "");
        try (Statement statement = database.createStatement()) {
            statement.execute("RUNSCRIPT FROM 'src/main/sql/schema.sql' CHARSET 'UTF-8'");
            statement.execute("RUNSCRIPT FROM 'stubs/data.sql' CHARSET 'UTF-8'");
            Procs.createAliases(statement);
            statement.execute("CREATE SCHEMA IF NOT EXISTS sys");
            statement.execute("CREATE ALIAS sys.connections FOR 'TdsServer.connections'");
            statement.execute("CREATE VIEW sys.dm_exec_connections AS SELECT * FROM sys.connections()");
        }
        char[] password = "changeit".toCharArray(); // the key store that stubs/start makes (names sqlserver.example too)
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(KeyStore.getInstance(new File("stubs/target/sendgrid.p12"), password), password);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1433));
        System.out.println("TDS server on 127.0.0.1:1433");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> new Session(socket).serve()).start();
        }
    }

    /** The rows of sys.dm_exec_connections: one per session logged in and not yet closed. */
    public static ResultSet connections() {
        // Only session_id and encrypt_option exist, and encrypt_option is always TRUE, unlike SQL
        // Server's sys.dm_exec_connections, which has many more columns; a query naming any other
        // column fails in H2.
        org.h2.tools.SimpleResultSet rows = new org.h2.tools.SimpleResultSet();
        rows.addColumn("session_id", Types.INTEGER, 10, 0);
        rows.addColumn("encrypt_option", Types.NVARCHAR, 40, 0);
        SESSIONS.forEach(id -> rows.addRow(id, "TRUE"));
        return rows;
    }

    static class Session {
        final Socket sock;
        DataInputStream in;
        OutputStream out;
        Connection db;
        SSLSocket tlsSocket; // set once the client asked for encryption in PRELOGIN
        Socket wrapper; // what tlsSocket is layered on
        int spid;
        final Map<Integer, String[]> prepared = new HashMap<>(); // handle -> {param defs, sql}
        int nextHandle = 1;
        ByteArrayOutputStream r = new ByteArrayOutputStream(); // response being built
        byte[] msg;
        int pos;

        Session(Socket s) { sock = s; }

        void serve() {
            try (Socket s = sock) {
                s.setTcpNoDelay(true);
                in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                out = new BufferedOutputStream(s.getOutputStream());
                while (true) {
                    int type = readMessage();
                    try {
                        if (type == 0x12) { preLogin(); continue; }
                        if (type == 0x10) login();
                        else if (type == 0x01) runBatch(new String(msg, StandardCharsets.UTF_16LE), false);
                        else if (type == 0x03) rpc();
                        else throw new SQLException("Unsupported TDS packet type " + type);
                    } catch (SQLException | RuntimeException e) {
                        r.reset();
                        error(String.valueOf(e.getMessage()));
                        done(0xFD, 0x02, 0, 0);
                    }
                    send();
                    if (type == 0x10 && db == null) break; // refused login
                }
            } catch (EOFException e) {
                // client went away
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                SESSIONS.remove(spid);
                try { if (db != null) db.close(); } catch (SQLException ignored) { }
                try { if (wrapper != null) wrapper.close(); } catch (IOException ignored) { }
            }
        }

        int readMessage() throws IOException {
            ByteArrayOutputStream m = new ByteArrayOutputStream();
            byte[] h = new byte[8];
            do {
                in.readFully(h);
                byte[] body = new byte[(((h[2] & 255) << 8) | (h[3] & 255)) - 8];
                in.readFully(body);
                m.write(body);
            } while ((h[1] & 1) == 0);
            msg = m.toByteArray();
            pos = 0;
            return h[0];
        }

        void send() throws IOException {
            byte[] data = r.toByteArray();
            r.reset();
            int off = 0, id = 1;
            do {
                int n = Math.min(4088, data.length - off);
                boolean last = off + n == data.length;
                // Header bytes 4 and 5, the SPID, are always 0 here, where SQL Server puts the
                // session's id.
                out.write(new byte[]{4, (byte) (last ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, (byte) id++, 0});
                out.write(data, off, n);
                off += n;
            } while (off < data.length);
            out.flush();
        }

        // ---- PRELOGIN -> VERSION 10.0.1600, ENCRYPTION: ENCRYPT_ON (then TLS) if the client asks for it, else ENCRYPT_NOT_SUP
        void preLogin() throws IOException {
            int asked = 0;
            for (int i = 0; msg[i] != (byte) 0xFF; i += 5) if (msg[i] == 1) asked = msg[((msg[i + 1] & 255) << 8) | (msg[i + 2] & 255)];
            r.writeBytes(new byte[]{0, 0, 11, 0, 6, 1, 0, 17, 0, 1, (byte) 0xFF, 10, 0, 0x06, 0x40, 0, 0, (byte) (asked == 1 ? 1 : 2)});
            send();
            if (asked != 1) return;
            InputStream records = new TlsRecords(in); // from here on both ways go through TLS, as jTDS's TdsTlsSocket
            wrapper = new Socket() {
                @Override public InputStream getInputStream() { return records; }
                @Override public OutputStream getOutputStream() throws IOException { return sock.getOutputStream(); }
                @Override public boolean isConnected() { return true; } // close() closes just its own impl, if TLS made one
                @Override public void shutdownInput() { } // TLS calls it at the client's EOF (jTDS sends no close_notify)
            };
            tlsSocket = (SSLSocket) tls.getSocketFactory().createSocket(wrapper, sock.getInetAddress().getHostAddress(), sock.getPort(), true);
            tlsSocket.setUseClientMode(false);
            tlsSocket.setEnabledProtocols(new String[]{"TLSv1.2"}); // as SQL Server before 2022, which jTDS's handshake wrapping is made for
            in = new DataInputStream(new BufferedInputStream(tlsSocket.getInputStream()));
            out = new BufferedOutputStream(tlsSocket.getOutputStream());
        }

        // ---- LOGIN7 -> ENVCHANGE x3, LOGINACK, DONE
        void login() throws SQLException {
            if (tlsSocket == null) throw new SQLException("The server requires encryption: connect with ssl=require or ssl=authenticate");
            // Only the database name is read from LOGIN7: the user name and password are never
            // looked at, so any SQL login is accepted, unlike SQL Server, which refuses an unknown
            // login or a wrong password.
            String dbName = loginString(68);
            if (dbName.isEmpty()) dbName = "master";
            db = DriverManager.getConnection(H2_URL, "sa", "");
            SESSIONS.add(spid = SPIDS.incrementAndGet());
            envChange(1, bvar(dbName), bvar("master"));
            envChange(7, concat(new byte[]{5}, COLLATION), new byte[]{0});
            // The packet size is always confirmed as 4096, whatever LOGIN7 asked for, and send()
            // cuts responses to match; SQL Server instead agrees to the size the client requests.
            envChange(4, bvar("4096"), bvar("4096"));
            byte[] prog = bvar("Microsoft SQL Server");
            b(0xAD); s16(1 + 4 + prog.length + 4);
            b(1); b(0x71); b(0); b(0); b(1); // interface SQL_TSQL, TDS 7.1
            r.writeBytes(prog);
            b(10); b(0); b(0x06); b(0x40); // version 10.0.1600
            done(0xFD, 0, 0, 0);
        }

        String loginString(int offsetPos) {
            int off = u16(msg, offsetPos), len = u16(msg, offsetPos + 2);
            return new String(msg, off, len * 2, StandardCharsets.UTF_16LE);
        }

        void envChange(int type, byte[] nu, byte[] old) {
            b(0xE3); s16(1 + nu.length + old.length); b(type);
            r.writeBytes(nu); r.writeBytes(old);
        }

        // ---- RPC: sp_prepare / sp_execute (jTDS default), sp_executesql (its fallback and batches), named procedure
        void rpc() throws SQLException {
            int nameLen = u16(msg, pos); pos += 2;
            String proc;
            if (nameLen == 0xFFFF) {
                int id = u16(msg, pos); pos += 2;
                // Only procedure ids 10, 11 and 12 are known; any other, such as the cursor
                // procedures SQL Server accepts by id, becomes a name that H2 cannot resolve, so
                // the call ends in an error.
                proc = id == 10 ? "sp_executesql" : id == 11 ? "sp_prepare" : id == 12 ? "sp_execute" : "procid " + id;
            } else {
                proc = str(nameLen * 2);
            }
            pos += 2; // option flags
            List<Object> args = new ArrayList<>();
            while (pos < msg.length) {
                pos += 1 + (msg[pos] & 255) * 2 + 1; // param name (B_VARCHAR), status flags
                args.add(value());
            }
            switch (proc.toLowerCase()) {
                case "sp_prepare": {
                    int h = nextHandle++;
                    prepared.put(h, new String[]{(String) args.get(1), (String) args.get(2)});
                    returnValue(h);
                    done(0xFE, 0, 0, 0);
                    break;
                }
                case "sp_execute": {
                    String[] p = prepared.get(((Number) args.get(0)).intValue());
                    if (p == null) throw new SQLException("Could not find prepared statement with handle " + args.get(0) + ".");
                    runBatch(bind(p[1], p[0], args.subList(1, args.size())), true);
                    break;
                }
                case "sp_executesql":
                    runBatch(bind((String) args.get(0), args.size() > 1 ? (String) args.get(1) : "", args.subList(Math.min(2, args.size()), args.size())), true);
                    break;
                default: { // plain procedure call, e.g. from a CallableStatement
                    StringBuilder sql = new StringBuilder("EXEC ").append(proc);
                    for (int i = 0; i < args.size(); i++) sql.append(i == 0 ? " " : ", ").append(literal(args.get(i)));
                    runBatch(sql.toString(), true);
                }
            }
        }

        /** Reads one RPC parameter value (TYPE_INFO + data) as String, Long or null: jTDS sends INTN handles and NVARCHAR strings. */
        Object value() {
            int type = msg[pos++] & 255;
            if (type == 0x26) { // INTN
                pos++; // max length
                int len = msg[pos++];
                long v = 0;
                for (int i = len - 1; i >= 0; i--) v = (v << 8) | (msg[pos + i] & 255);
                pos += len;
                return len == 0 ? null : len == 4 ? (long) (int) v : len == 2 ? (long) (short) v : len == 1 ? (long) (v & 255) : v;
            }
            // Any other parameter type, such as DATETIME, DECIMAL or VARBINARY, is refused here,
            // whereas SQL Server accepts every TDS data type as an RPC parameter.
            if (type != 0xE7) throw new IllegalArgumentException("Unsupported parameter type 0x" + Integer.toHexString(type));
            pos += 2 + 5; // max length, collation
            int len = u16(msg, pos); pos += 2;
            return len == 0xFFFF ? null : str(len);
        }

        /** Puts parameter values into the statement as literals, by the names declared in defs ("@P0 nvarchar(4000),..."). */
        String bind(String sql, String defs, List<Object> values) {
            Map<String, Object> byName = new HashMap<>();
            Matcher n = Pattern.compile("@\\w+").matcher(defs == null ? "" : defs);
            for (int i = 0; n.find() && i < values.size(); i++) byName.put(n.group().toUpperCase(), values.get(i));
            Matcher m = Pattern.compile("@\\w+").matcher(mask(sql));
            StringBuilder sb = new StringBuilder();
            int last = 0;
            while (m.find()) {
                if (!byName.containsKey(m.group().toUpperCase()) || (m.start() > 0 && sql.charAt(m.start() - 1) == '@')) continue;
                sb.append(sql, last, m.start()).append(literal(byName.get(m.group().toUpperCase())));
                last = m.end();
            }
            return sb.append(sql.substring(last)).toString();
        }

        // ---- run a T-SQL batch on H2 and stream the results back
        void runBatch(String tsql, boolean inProc) {
            int doneToken = inProc ? 0xFF : 0xFD, status = 0;
            for (String sql : Tsql.translate(tsql)) {
                try (Statement st = db.createStatement()) {
                    if (st.execute(sql)) {
                        try (ResultSet rs = st.getResultSet()) {
                            ResultSetMetaData md = rs.getMetaData();
                            boolean call = sql.regionMatches(true, 0, "CALL", 0, 4);
                            if (call && md.getColumnCount() == 1 && md.getColumnLabel(1).isEmpty()) {
                                if (rs.next() && rs.getObject(1) instanceof Number) { b(0x79); s32(rs.getInt(1)); } // RETURNSTATUS
                                continue; // void / scalar Java procedure: no result set
                            }
                            int rows = sendResultSet(rs, md);
                            done(doneToken, 0x11, 0xC1, rows);
                        }
                    } else {
                        boolean dml = sql.matches("(?is)\\s*(INSERT|UPDATE|DELETE|MERGE)\\b.*");
                        done(doneToken, dml ? 0x11 : 0x01, 0, dml ? st.getUpdateCount() : 0);
                    }
                } catch (SQLException e) {
                    String text = e instanceof org.h2.jdbc.JdbcException
                            ? ((org.h2.jdbc.JdbcException) e).getOriginalMessage() : e.getMessage();
                    error(text);
                    status = 0x02;
                    // The first failing statement ends the whole batch here; SQL Server goes on
                    // with the following statements after most statement-level errors, such as a
                    // constraint violation.
                    break;
                }
            }
            done(inProc ? 0xFE : 0xFD, status, 0, 0);
        }

        int sendResultSet(ResultSet rs, ResultSetMetaData md) throws SQLException {
            int n = md.getColumnCount(), rows = 0;
            b(0x81); s16(n); // COLMETADATA
            for (int i = 1; i <= n; i++) {
                s16(0); s16(1); // user type, flags: nullable
                b(0xE7); s16(8000); r.writeBytes(COLLATION); // NVARCHAR(4000)
                r.writeBytes(bvar(md.getColumnLabel(i)));
            }
            for (; rs.next(); rows++) {
                b(0xD1); // ROW
                for (int i = 1; i <= n; i++) {
                    Object o = rs.getObject(i); // DATETIME as jTDS getString() gives it
                    String text = o instanceof Timestamp ? o.toString() : rs.getString(i);
                    byte[] v = text == null ? null : text.getBytes(StandardCharsets.UTF_16LE);
                    if (v == null) s16(0xFFFF);
                    else { s16(v.length); r.writeBytes(v); }
                }
            }
            return rows;
        }

        // ---- tokens
        void done(int token, int status, int curCmd, int count) { b(token); s16(status); s16(curCmd); s32(count); }

        void error(String text) {
            byte[] m = text.getBytes(StandardCharsets.UTF_16LE), srv = bvar("TDSSTANDIN"), proc = bvar("");
            b(0xAA); s16(4 + 1 + 1 + 2 + m.length + srv.length + proc.length + 2);
            s32(50000); b(1); b(16); // number, state, class (severity)
            s16(text.length()); r.writeBytes(m); r.writeBytes(srv); r.writeBytes(proc); s16(1);
        }

        void returnValue(int v) { // RETURNVALUE token for the OUTPUT handle of sp_prepare
            b(0xAC); s16(0); b(0); b(1); s16(0); s16(0); b(0x26); b(4); b(4); s32(v);
        }

        void b(int v) { r.write(v); }
        void s16(int v) { r.write(v); r.write(v >> 8); }
        void s32(int v) { s16(v); s16(v >> 16); }
        String str(int bytes) { String s = new String(msg, pos, bytes, StandardCharsets.UTF_16LE); pos += bytes; return s; }
    }

    /** The client's TLS records: bare, or (jTDS's handshake) inside TDS PRELOGIN packets, whose 8-byte header is dropped. */
    static class TlsRecords extends InputStream {
        final PushbackInputStream in;
        int left; // bytes left of the current packet's payload or bare record

        TlsRecords(InputStream in) { this.in = new PushbackInputStream(in, 5); }

        @Override public int read() throws IOException { byte[] b = new byte[1]; return read(b, 0, 1) < 0 ? -1 : b[0] & 255; }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            byte[] h = new byte[8];
            while (left == 0) {
                if (in.readNBytes(h, 0, 5) < 5) return -1;
                if (h[0] == 0x12) { in.readNBytes(h, 5, 3); left = (((h[2] & 255) << 8) | (h[3] & 255)) - 8; }
                else { in.unread(h, 0, 5); left = 5 + (((h[3] & 255) << 8) | (h[4] & 255)); }
            }
            int n = in.read(b, off, Math.min(len, left));
            if (n > 0) left -= n;
            return n;
        }
    }

    static int u16(byte[] b, int i) { return (b[i] & 255) | ((b[i + 1] & 255) << 8); }

    static byte[] bvar(String s) { return concat(new byte[]{(byte) s.length()}, s.getBytes(StandardCharsets.UTF_16LE)); }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static String literal(Object v) {
        if (v == null) return "NULL";
        if (v instanceof Number) return v.toString();
        return "'" + v.toString().replace("'", "''") + "'";
    }

    /** Same length as s, with comments and (if literals) the insides of '...', "...", [...] blanked out. */
    static String mask(String s) { return mask(s, true); }

    static String mask(String s, boolean literals) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            char ch = c[i];
            if (ch == '-' && i + 1 < c.length && c[i + 1] == '-') {
                while (i < c.length && c[i] != '\n') c[i++] = ' ';
            } else if (ch == '/' && i + 1 < c.length && c[i + 1] == '*') {
                int j = s.indexOf("*/", i + 2);
                j = j < 0 ? c.length : j + 2;
                for (int k = i; k < j; k++) c[k] = ' ';
                i = j - 1;
            } else if (ch == '\'' || ch == '"' || ch == '[') {
                char end = ch == '[' ? ']' : ch;
                int j = i + 1;
                while (j < c.length && !(c[j] == end && (j + 1 >= c.length || c[j + 1] != end))) {
                    if (c[j] == end && literals) c[j++] = ' '; // doubled quote
                    else if (c[j] == end) j++;
                    if (literals) c[j] = ' ';
                    j++;
                }
                i = j;
            }
        }
        return new String(c);
    }

    /** The T-SQL -> H2 rewrite rules. */
    static class Tsql {
        static final Pattern BOUNDARY = Pattern.compile(
                "(?i);|\\b(?:UPDATE|INSERT|DELETE|DECLARE|EXEC|EXECUTE)\\b|\\bSET\\b(?!\\s*(?:\\[[^\\]]*\\]|[\\w.])+\\s*=)");
        static final Pattern DECLARE = Pattern.compile("(?is)DECLARE\\s+(@\\w+)\\s+\\w+(?:\\s*\\([^)]*\\))?\\s*(?:=(.*))?");
        static final Pattern EXEC = Pattern.compile("(?is)EXEC(?:UTE)?\\s+((?:\\[[^\\]]*\\]|[\\w.#])+)(.*)");

        static List<String> translate(String tsql) {
            List<String> out = new ArrayList<>();
            for (String s : split(mask(tsql, false))) { // comments dropped first
                Matcher m;
                if (s.matches("(?is)(SET\\s+[^@]|EXEC\\s+sp_(cursor)?unprepare\\b).*")) continue; // SET NOCOUNT/TEXTSIZE/..., unprepare: ignored
                if ((m = DECLARE.matcher(s)).matches()) {                        // DECLARE @v type [= x] -> SET @v = x
                    if (m.group(2) != null) out.add("SET " + m.group(1) + " = " + m.group(2).trim());
                    continue;
                }
                if ((m = EXEC.matcher(s)).matches()) s = "CALL " + m.group(1) + "(" + m.group(2).trim() + ")"; // EXEC p a,b -> CALL p(a,b)
                s = s.replaceAll("(?i)@@MAX_PRECISION", "38");
                out.add(aliases(functions(s)));
            }
            return out;
        }

        /** Cuts a batch into statements at ';' and at top-level statement keywords. */
        static List<String> split(String sql) {
            String m = mask(sql);
            int[] depth = new int[m.length() + 1];
            for (int i = 0; i < m.length(); i++) depth[i + 1] = depth[i] + (m.charAt(i) == '(' ? 1 : m.charAt(i) == ')' ? -1 : 0);
            List<String> parts = new ArrayList<>();
            int start = 0;
            Matcher k = BOUNDARY.matcher(m);
            while (k.find()) {
                if (depth[k.start()] != 0) continue;
                parts.add(sql.substring(start, k.start()));
                start = m.charAt(k.start()) == ';' ? k.end() : k.start();
            }
            parts.add(sql.substring(start));
            parts.replaceAll(String::trim);
            parts.removeIf(String::isEmpty);
            return parts;
        }

        /**
         * CONVERT(type, expr, style) -> CONVERT(type, expr); SUBSTRING(x, start, n) with a literal start below 1
         * -> SUBSTRING(x, 1, start + n - 1), as SQL Server counts (H2 would start at 1 and take n).
         */
        static String functions(String s) {
            for (String prev = null; !s.equals(prev); ) { prev = s; s = functionOnce(s); }
            return s;
        }

        static String functionOnce(String s) {
            String m = mask(s);
            Matcher c = Pattern.compile("(?i)\\b(CONVERT|SUBSTRING)\\s*\\(").matcher(m);
            while (c.find()) {
                List<Integer> marks = new ArrayList<>(List.of(c.end() - 1)); // '(', top-level commas, ')'
                for (int i = c.end(), d = 0; i < m.length(); i++) {
                    char ch = m.charAt(i);
                    if (ch == '(') d++;
                    else if (ch == ')' && d-- == 0) { marks.add(i); break; }
                    else if (ch == ',' && d == 0) marks.add(i);
                }
                if (marks.size() != 4) continue;
                if (c.group(1).equalsIgnoreCase("CONVERT")) return s.substring(0, marks.get(2)) + s.substring(marks.get(3));
                String start = s.substring(marks.get(1) + 1, marks.get(2)).trim(), length = s.substring(marks.get(2) + 1, marks.get(3)).trim();
                if (start.matches("-?\\d+") && length.matches("\\d+") && Integer.parseInt(start) < 1)
                    return s.substring(0, marks.get(1) + 1) + " 1, " + Math.max(0, Integer.parseInt(start) + Integer.parseInt(length) - 1)
                            + s.substring(marks.get(3));
            }
            return s;
        }

        /** In every select list: name = expr -> expr AS name (one item per pass, innermost/rightmost first). */
        static String aliases(String s) {
            for (String prev = null; !s.equals(prev); ) { prev = s; s = aliasOnce(s); }
            return s;
        }

        static String aliasOnce(String s) {
            String m = mask(s);
            List<int[]> items = new ArrayList<>(); // {start, end} of select-list items
            Matcher sel = Pattern.compile("(?i)\\bSELECT\\s+(?:DISTINCT\\s+|ALL\\s+)?(?:TOP\\s*(?:\\(\\s*\\d+\\s*\\)|\\d+)\\s*(?:PERCENT\\s+)?)?").matcher(m);
            while (sel.find()) {
                int d = 0, itemStart = sel.end(), i = sel.end();
                for (; i < m.length(); i++) {
                    char ch = m.charAt(i);
                    if (ch == '(') d++;
                    else if (ch == ')' && d-- == 0) break;
                    else if (d == 0 && ch == ',') { items.add(new int[]{itemStart, i}); itemStart = i + 1; }
                    else if (d == 0 && m.regionMatches(true, i, "FROM", 0, 4) && !Character.isLetterOrDigit(m.charAt(i - 1))
                            && (i + 4 == m.length() || !Character.isLetterOrDigit(m.charAt(i + 4)))) break;
                }
                items.add(new int[]{itemStart, i});
            }
            items.sort((x, y) -> y[0] - x[0]);
            Pattern alias = Pattern.compile("(?s)(\\s*)(\\[[^\\]]*\\]|[A-Za-z_]\\w*)\\s*=(?![=<>])(.*)");
            for (int[] it : items) {
                Matcher a = alias.matcher(m.substring(it[0], it[1]));
                if (!a.matches()) continue;
                String orig = s.substring(it[0], it[1]);
                String expr = orig.substring(a.start(3)).trim();
                return s.substring(0, it[0]) + a.group(1) + expr + " AS " + orig.substring(a.start(2), a.end(2)) + " " + s.substring(it[1]);
            }
            return s;
        }
    }
}
