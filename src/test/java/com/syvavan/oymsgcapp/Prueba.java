package com.syvavan.oymsgcapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;

/** What the tests share: the signed-in user, screens opened from the main menu, data in the SQL Server stand-in. */
final class Prueba {

    static void usuario(String nombre, String codigo, String cargo, String negocio) {
        // Usuario is the name with dots, so "ANA PEREZ" becomes "ANA.PEREZ". The fixed zona, sede,
        // localidad and supervisor match what operacion and persona insert.
        VariablesGlobales global = VariablesGlobales.getInstance();
        global.Nombre_completo = nombre;
        global.Codigo = codigo;
        global.cargo = cargo;
        global.Negocio = negocio;
        global.Usuario = nombre.replace(' ', '.');
        global.Zona = "LIMA";
        global.Sede = "CENTRO";
        global.Localidad = "LIMA";
        global.Supervisor = "SUPER VISOR";
    }

    /** Runs one statement on the stand-in; gives the first column of its first row, if it has rows. */
    static String sql(String sql, String... valores) throws Exception {
        // Loading the class registers the jTDS driver. Each call opens its own connection, and the
        // try closes it.
        Class.forName("net.sourceforge.jtds.jdbc.Driver");
        try (Connection con = DriverManager.getConnection("jdbc:jtds:sqlserver://sqlserver.example:1433;databaseName=APPDB;user=prueba;password=prueba;ssl=authenticate")) {
            PreparedStatement st = con.prepareStatement(sql);
            for (int i = 0; i < valores.length; i++) {
                // Every value is bound as a string, starting at JDBC index 1.
                st.setString(i + 1, valores[i]);
            }
            // execute gives false for statements that return an update count, such as inserts, and
            // the method then returns null.
            if (!st.execute()) {
                return null;
            }
            ResultSet rs = st.getResultSet();
            // The result is also null for an empty result set or a SQL NULL in the first column.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** The client sessions open on the stand-in, besides the one that asks, once those dropped unclosed are finalized (jTDS closes them then). */
    static int conexiones() throws Exception {
        // Forcing collection and finalization, then pausing 200 ms, gives dropped connections time
        // to close before the count is taken.
        System.gc();
        System.runFinalization();
        Thread.sleep(200);
        return abiertas();
    }

    private static int abiertas() throws Exception {
        // One is subtracted for the session running this very query.
        return Integer.parseInt(sql("SELECT COUNT(*) FROM sys.dm_exec_connections")) - 1;
    }

    /** Fails when, half a second on, more sessions are open than before the screen's work: a connection was left open. */
    static void sinConexionesAbiertas(int antes) throws Exception {
        long hasta = System.currentTimeMillis() + 500;
        // Polls every 20 ms until the deadline, so a close that lands late still passes; the
        // assert then counts once more.
        while (abiertas() > antes && System.currentTimeMillis() < hasta) {
            Thread.sleep(20);
        }
        assertTrue("connections left open", abiertas() <= antes);
    }

    /** An operation of the tablero; gives its ID. */
    static String operacion(String uunn, String dni, String cliente, String tipo, String estado, String codigo, String promotor) throws Exception {
        // IMPORTE_SOL 9000, SUB_ESTADO INTERESADO and OBS_COMENT 'OBS ANTERIOR' are fixed, and
        // BandejaTest's expected strings rely on them. codigo goes to VALIDADO_COD and promotor to
        // VALIDADO_PDV.
        sql("INSERT INTO TABLERO_DETALLE_OP (UUNN, DNI_CLI, NOM_CLIENTE, APATERNO, AMATERNO, PNOMBRE, SNOMBRE, RUC, RAZON_SOCIAL, TIPOVENTA,"
                + " IMPORTE_SOL, ESTADO, SUB_ESTADO, OBS_COMENT, VALIDADO_COD, VALIDADO_PDV, ZONA, AGENCIA, SUPERVISOR, OFICINA, VALOP, FECHA_ESTADO)"
                + " VALUES (?, ?, ?, 'PAZ', 'SOL', 'LUIS', '', '20500000001', 'CONVENIO SAC', ?, 9000, ?, 'INTERESADO', 'OBS ANTERIOR', ?, ?,"
                + " 'LIMA', 'CENTRO', 'SUPER VISOR', 'OFICINA 1', 'NO', GETDATE())", uunn, dni, cliente, tipo, estado, codigo, promotor);
        // MAX(ID) picks the newest row when the DNI already exists.
        return sql("SELECT MAX(ID) FROM TABLERO_DETALLE_OP WHERE DNI_CLI = ?", dni);
    }

    static void persona(String codigo, String nombre, String correo) throws Exception {
        // Only these columns are set; the others are left to the table's defaults.
        sql("INSERT INTO CRM_DOT_REGISTRO_PERSONAS (NUM_DOCUMENTO, NOMBRE_COMPLETO, ZONA, AGENCIA, CORREO) VALUES (?, ?, 'LIMA', 'CENTRO', ?)", codigo, nombre, correo);
    }

    static Fragment pantalla(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.contenedor);
    }

    static View abrir(MainActivity main, int menu) {
        // Idling lets the asynchronous fragment commit finish, so the returned view belongs to the
        // new screen.
        shadowOf(main).clickMenuItem(menu);
        esperar();
        return pantalla(main).getView();
    }

    static void escribir(View v, int id, String texto) {
        ((EditText) v.findViewById(id)).setText(texto);
    }

    static void elegir(View v, int id, String opcion) {
        Spinner spinner = v.findViewById(id);
        // With several matches the last one wins; with none, the selection stays as it was.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(opcion)) {
                spinner.setSelection(i);
            }
        }
        // Idling lets the spinner's selection listener run before the next step.
        esperar();
    }

    static void click(View v, int id) {
        v.findViewById(id).performClick();
        esperar();
    }

    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void esperar() {
        // Runs every task already posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        // This is the latest toast of the whole test, so an action that shows none leaves an
        // earlier text here.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The Snackbar's text, then closes it: the next Snackbar of the app shows only once this one is gone. */
    static String snackbar(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        TextView texto = decor.findViewById(com.google.android.material.R.id.snackbar_text);
        // Null means no snackbar is showing.
        if (texto == null) {
            return null;
        }
        // Clicking the snackbar's action dismisses it, and one second of looper time lets the
        // dismissal finish.
        decor.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return texto.getText().toString();
    }

    /** The mail the SendGrid stand-in stored with this DNI in its subject, or null. */
    static String correo(String dni) throws Exception {
        // The path is relative to the working directory. A missing folder makes listFiles return
        // null, which is treated as no mails.
        File[] correos = new File("stubs/target/mails").listFiles();
        for (File f : correos == null ? new File[0] : correos) {
            String texto = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            // (?s) lets .* cross lines, and the DNI must sit on the subject line. The first match
            // wins, in whatever order listFiles gives.
            if (texto.matches("(?s).*subject: [^\n]*" + dni + ".*")) {
                return texto;
            }
        }
        return null;
    }
}
