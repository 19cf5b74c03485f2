// Stands in for the stored procedures of the app's SQL Server, bound in H2 with CREATE ALIAS.
import java.sql.*;

public class Procs {
    static void createAliases(Statement statement) throws SQLException {
        String[][] procedures = {
                {"SP_CONSULTA_DNI_APP", "consultaDniApp"},
                {"TABLERO_MANTENIMIENTO_VENTAS", "tableroMantenimientoVentas"},
                {"CONSULTA_DNI", "consultaDni"},
                {"TRAER_CORREOS_APP", "traerCorreosApp"},
                {"FEEDBACK_MANTENIMEINTO_REGISTRO", "feedbackMantenimientoRegistro"},
                {"HIPOTECARIO_MANTENIMIENTO_REGISTRO", "hipotecarioMantenimientoRegistro"}};
        for (String[] procedure : procedures)
            statement.execute("CREATE ALIAS " + procedure[0] + " FOR 'Procs." + procedure[1] + "'");
    }

    static ResultSet query(Connection connection, String sql, String... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) statement.setString(i + 1, values[i]);
        return statement.executeQuery();
    }

    static void update(Connection connection, String sql, String... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) statement.setString(i + 1, values[i]);
            statement.executeUpdate();
        }
    }

    /** The client's latest operation of that negocio (BBVA, PICHINCHA, FELIZ), with '' for NULL text. */
    public static ResultSet consultaDniApp(Connection connection, String negocio, String dni) throws SQLException {
        StringBuilder columns = new StringBuilder("SELECT TOP 1 ID, FECHA_ESTADO, IMPORTE_SOL, FECHA_DESEM");
        for (String column : ("DNI_CLI,VALIDADO_PDV,ESTADO,SUB_ESTADO,APATERNO,AMATERNO,PNOMBRE,SNOMBRE,RUC,RAZON_SOCIAL,CELULAR,TIPOVENTA,"
                + "OBS_COMENT,VALIDADO_COD,ZONA,AGENCIA,LOCALIDAD,SUPERVISOR,TIPO_OFERTA,VALOP").split(","))
            columns.append(", ISNULL(").append(column).append(", '') AS ").append(column);
        return query(connection, columns + ", ISNULL((SELECT TOP 1 ID FROM TABLERO_OFICINAS WHERE ESTADO = OFICINA), '') AS COD,"
                + " ISNULL(OFICINA, '') AS OFI FROM TABLERO_DETALLE_OP WHERE UUNN = ? AND DNI_CLI = ? ORDER BY ID DESC", negocio, dni);
    }

    static final String[] VENTAS_COLUMNS = {"DNI_CLI", "APATERNO", "AMATERNO", "PNOMBRE", "SNOMBRE", "RUC", "RAZON_SOCIAL", "CELULAR",
            "TIPOVENTA", "FECHA_DESEM", "IMPORTE_SOL", "ESTADO", "SUB_ESTADO", "OBS_COMENT", "VALIDADO_COD", "VALIDADO_PDV", "ZONA",
            "LOCALIDAD", "AGENCIA", "SUPERVISOR", "AUDITOR", "TIPO_OFERTA", "EXPEDIENTE", "VALOP", "OFICINA", "ESTADO_REGISTRO", "UUNN"};
    static final int[] VENTAS_POSITIONS = {4, 5, 6, 7, 8, 10, 11, 12, 13, 18, 19, 22, 23, 24, 31, 32, 33, 34, 35, 36, 43, 44, 50, 52, 63, 64, 69};

    /** 69 arguments; argument 1 is the operation's ID: '0' inserts a new operation, another ID updates that one. */
    public static void tableroMantenimientoVentas(Connection connection, String... arguments) throws SQLException {
        String[] values = new String[VENTAS_COLUMNS.length + 2];
        for (int i = 0; i < VENTAS_POSITIONS.length; i++) values[i] = arguments[VENTAS_POSITIONS[i] - 1];
        values[VENTAS_COLUMNS.length] = String.join(" ", arguments[4], arguments[5], arguments[6], arguments[7]);
        String columns = String.join(",", VENTAS_COLUMNS) + ",NOM_CLIENTE";
        if ("0".equals(arguments[0])) {
            update(connection, "INSERT INTO TABLERO_DETALLE_OP(" + columns + ",FECHA_ESTADO) VALUES ("
                    + "?,".repeat(VENTAS_COLUMNS.length + 1) + "GETDATE())", java.util.Arrays.copyOf(values, values.length - 1));
        } else {
            values[values.length - 1] = arguments[0];
            update(connection, "UPDATE TABLERO_DETALLE_OP SET " + columns.replace(",", "=?,") + "=?,FECHA_ESTADO=GETDATE() WHERE ID=?", values);
        }
    }

    public static ResultSet consultaDni(Connection connection, String dni) throws SQLException {
        return query(connection, "SELECT PATERNO, MATERNO, PNOMBRE, SNOMBRE, DOCUMENTO FROM DDBB_DNI_RENIEC WHERE DOCUMENTO = ?", dni);
    }

    /** The mail addresses of the promotor and of the user. */
    public static ResultSet traerCorreosApp(Connection connection, String promotor, String usuario, String dni, String zona, String sede)
            throws SQLException {
        return query(connection, "SELECT DISTINCT CORREO FROM CRM_DOT_REGISTRO_PERSONAS WHERE NOMBRE_COMPLETO IN (?, ?) AND CORREO <> ''",
                promotor, usuario);
    }

    public static void feedbackMantenimientoRegistro(Connection connection, String periodo, String documento, String resultado,
            String tipo, String celular, String comentario, String monto, String codigo) throws SQLException {
        update(connection, "INSERT INTO FEEDBACK_REGISTRO(PERIODO, DOCUMENTO, RESULTADO, TIPO_CONTACTO, CELULAR, COMENTARIO, MONTO, CODIGO,"
                + " FECHA_REGISTRO) VALUES (?, ?, ?, ?, ?, ?, ?, ?, GETDATE())", periodo, documento, resultado, tipo, celular, comentario, monto, codigo);
    }

    /** The 15 values in RegistroHipotecario.Registrar's order. */
    public static void hipotecarioMantenimientoRegistro(Connection connection, String... values) throws SQLException {
        update(connection, "INSERT INTO HIPOTECARIO_REGISTRO(PROYECTO_CLAVE, CODIGO, NOMBRE_PDV, DOCUMENTO, PATERNO, MATERNO, PNOMBRE, SNOMBRE,"
                + " VALOR_VENTA, CUOTA_INICIAL, MONTO_FINANCIAR, ESTADO, PRODUCTO, PROYECTO, COMENTARIO, FECHA_REGISTRO)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, GETDATE())", values);
    }
}
