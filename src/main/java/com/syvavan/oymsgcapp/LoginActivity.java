/*
 * Signs a user in by looking up CRM_DOT_REGISTRO_PERSONAS over JDBC with the jTDS SQL Server
 * driver. onCreate binds the two text fields and wires the button to Ingresar. Ingresar opens a
 * connection through conexionDB and reads the row that matches both typed values. It copies ten of
 * its columns into the VariablesGlobales singleton, which later screens read, then hands over to
 * MainActivity. Every failure, from loading the driver to running the query, ends as a toast and
 * leaves the user on this screen.
 */
package com.syvavan.oymsgcapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class LoginActivity extends AppCompatActivity {

    /**
     * Both fields are set in onCreate and read by Ingresar, so Ingresar must not run before
     * onCreate.
     */
    EditText et_usuario;
    EditText et_clave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        et_usuario = findViewById(R.id.et_usuario);
        et_clave = findViewById(R.id.et_clave);
        Button btn_ingresar = findViewById(R.id.btn_ingresar);
        btn_ingresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ingresar();
            }
        });
    }

    public void Ingresar() {
        // Try-with-resources closes the connection on every path, including the early return for a
        // wrong login; the login tests check that no session stays open. A null from conexionDB
        // also ends up in the catch below.
        try (Connection con = conexionDB()) {
            // USUARIO and CLAVE must both match, and only the first matching row is read.
            PreparedStatement st = con.prepareStatement("select NUM_DOCUMENTO, NOMBRE_COMPLETO, SUPERVISOR, ZONA, AGENCIA, LOCALIDAD, CORREO, CARGO, USUARIO, NEGOCIO"
                    + " from [CRM_DOT_REGISTRO_PERSONAS] where USUARIO = ? AND CLAVE = ?");
            st.setString(1, et_usuario.getText().toString());
            st.setString(2, et_clave.getText().toString());
            ResultSet rs = st.executeQuery();
            // With no row, the method returns before VariablesGlobales is touched, so earlier
            // values stay; the failed-login test checks that Codigo is still empty.
            if (!rs.next()) {
                Toast.makeText(this, "Usuario o clave incorrectos!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Most fields take the column of the same name, but NUM_DOCUMENTO goes to Codigo and
            // AGENCIA to Sede.
            VariablesGlobales global = VariablesGlobales.getInstance();
            global.Nombre_completo = rs.getString("NOMBRE_COMPLETO");
            global.Codigo = rs.getString("NUM_DOCUMENTO");
            global.Supervisor = rs.getString("SUPERVISOR");
            global.Zona = rs.getString("ZONA");
            global.Sede = rs.getString("AGENCIA");
            global.Localidad = rs.getString("LOCALIDAD");
            global.Correo = rs.getString("CORREO");
            global.cargo = rs.getString("CARGO");
            global.Usuario = rs.getString("USUARIO");
            global.Negocio = rs.getString("NEGOCIO");
            startActivity(new Intent(this, MainActivity.class));
            // finish closes the login screen, so Back from MainActivity does not come back to it.
            finish();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns an open connection, which the caller owns and must close. When loading the driver or
     * connecting fails, it shows the exception message and returns null.
     */
    public Connection conexionDB() {
        Connection conn = null;
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // Loading the class registers the jTDS driver with DriverManager, so the jdbc:jtds URL
            // below can resolve.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            // loginTimeout=60 lets the connect block the calling thread for up to 60 seconds
            // before it fails.
            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://sqlserver.example:1433;databaseName=APPDB;user=<DB_USER>;password=<DB_PASSWORD>;ssl=authenticate;loginTimeout=60");
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return conn;
    }
}
