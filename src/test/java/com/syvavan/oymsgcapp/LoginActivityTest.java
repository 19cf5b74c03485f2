package com.syvavan.oymsgcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The global user is reset to empty strings before the click, so a failed login can be seen
     * leaving it untouched. Every call inserts the same person row.
     */
    private LoginActivity ingresar(String usuario, String clave) throws Exception {
        Prueba.sql("INSERT INTO CRM_DOT_REGISTRO_PERSONAS (NUM_DOCUMENTO, NOMBRE_COMPLETO, USUARIO, CLAVE, CARGO, SUPERVISOR, ZONA, AGENCIA,"
                + " LOCALIDAD, CORREO, NEGOCIO) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                "41000001", "LUCIA VARGAS PAZ", "lucia.vargas", "clave9", "SUPERVISOR", "MARIA LOPEZ", "SUR", "CUSCO", "CUSCO", "lucia@mail.example", "PRESTAMO FELIZ");
        Prueba.usuario("", "", "", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View v = login.getWindow().getDecorView();
        Prueba.escribir(v, R.id.et_usuario, usuario);
        Prueba.escribir(v, R.id.et_clave, clave);
        Prueba.click(v, R.id.btn_ingresar);
        return login;
    }

    @Test
    public void ingresarLlenaLasVariablesYAbreElMenu() throws Exception {
        // The session count is taken before the click, so the check afterwards catches a
        // connection that Ingresar left open.
        int antes = Prueba.conexiones();
        LoginActivity login = ingresar("lucia.vargas", "clave9");
        Prueba.sinConexionesAbiertas(antes);
        VariablesGlobales g = VariablesGlobales.getInstance();
        // All ten fields are checked in one string. Codigo comes from NUM_DOCUMENTO and Sede from
        // AGENCIA.
        assertEquals("LUCIA VARGAS PAZ|41000001|MARIA LOPEZ|SUR|CUSCO|CUSCO|lucia@mail.example|SUPERVISOR|lucia.vargas|PRESTAMO FELIZ",
                String.join("|", g.Nombre_completo, g.Codigo, g.Supervisor, g.Zona, g.Sede, g.Localidad, g.Correo, g.cargo, g.Usuario, g.Negocio));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The activity is finishing because Ingresar calls finish after starting MainActivity.
        assertTrue(login.isFinishing());
    }

    @Test
    public void claveErradaSeQuedaConSuMensaje() throws Exception {
        LoginActivity login = ingresar("lucia.vargas", "otra");
        assertEquals("Usuario o clave incorrectos!", Prueba.toast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        // The empty string is the value ingresar's reset put there; a refused login does not
        // overwrite it.
        assertEquals("", VariablesGlobales.getInstance().Codigo);
    }
}
