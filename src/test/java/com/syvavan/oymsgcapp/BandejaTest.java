package com.syvavan.oymsgcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BandejaTest {

    View v;

    /**
     * The name must equal the promoter passed to Prueba.operacion, because the list only shows
     * that promoter's operations, as the first test shows.
     */
    private void abrir(String promotor) {
        Prueba.usuario(promotor, "43000000", "PROMOTOR DE VENTAS", "BANCO PICHINCHA");
        v = Prueba.abrir(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.menu_bandeja);
    }

    private ListView filas() {
        // tableView holds the header row at child 0 and the ListView of data rows at child 1.
        return (ListView) ((ViewGroup) v.findViewById(R.id.tableView)).getChildAt(1);
    }

    /** The DNI column of the rows that hold an operation. */
    private List<String> dnis() {
        List<String> dnis = new ArrayList<>();
        ListAdapter filas = filas().getAdapter();
        for (int i = 0; i < filas.getCount(); i++) {
            // Each adapter item is one row's columns as a String[]; index 2 matches the header's
            // DNI column.
            String dni = ((String[]) filas.getItem(i))[2];
            if (dni != null) {
                dnis.add(dni);
            }
        }
        return dnis;
    }

    /** Taps a row and saves its dialog with the first actividad, this importe and this observación. */
    private void guardar(int fila, String importe, String observacion) {
        // The row position is passed as both position and id, and the dialog it opens is taken as
        // the latest one Robolectric saw.
        filas().performItemClick(null, fila, fila);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        View d = dialogo.findViewById(android.R.id.content);
        // The option is matched with its tabs, exactly as the spinner item reads.
        Prueba.elegir(d, R.id.sp_resultadoUpdate, "\tACEPTA OFERTA DXP\t");
        Prueba.escribir(d, R.id.destEditTxt, importe);
        Prueba.escribir(d, R.id.propEditTxt, observacion);
        Prueba.click(d, R.id.saveBtn);
    }

    private String operacion(String id) throws Exception {
        // Returns ESTADO, SUB_ESTADO, IMPORTE_SOL, OBS_COMENT, AUDITOR and the number of log rows,
        // joined by '|'. COALESCE stops a null AUDITOR from nulling the whole string, so an
        // untouched operation ends in "||0".
        return Prueba.sql("SELECT ESTADO || '|' || SUB_ESTADO || '|' || IMPORTE_SOL || '|' || OBS_COMENT || '|' || COALESCE(AUDITOR, '')"
                + " || '|' || (SELECT COUNT(*) FROM TABLERO_DETALLE_OP_LOG L WHERE L.ID = O.ID) FROM TABLERO_DETALLE_OP O WHERE ID = ?", id);
    }

    @Test
    public void muestraLasOperacionesDelUsuario() throws Exception {
        Prueba.operacion("PICHINCHA", "43000001", "BANDEJA UNO", "PLD", "PDV DOCUMENTANDO", "43000000", "PROMOTOR BANDEJA");
        Prueba.operacion("PICHINCHA", "43000002", "BANDEJA DOS", "PLD", "PDV DOCUMENTANDO", "49999999", "OTRO PROMOTOR");
        Prueba.operacion("FELIZ", "43000003", "BANDEJA TRES", "PLD", "PDV DOCUMENTANDO", "43000000", "PROMOTOR BANDEJA");
        String retirada = Prueba.operacion("PICHINCHA", "43000004", "BANDEJA CUATRO", "PLD", "PDV DOCUMENTANDO", "43000000", "PROMOTOR BANDEJA");
        Prueba.sql("INSERT INTO TABLERO_ID_RETIRADOS (ID, FLAG) VALUES (?, '1')", retirada);
        abrir("PROMOTOR BANDEJA");
        assertEquals(Arrays.asList("43000001"), dnis());
        ViewGroup cabecera = (ViewGroup) ((ViewGroup) v.findViewById(R.id.tableView)).getChildAt(0);
        // The header has 21 columns, DNI is third, and the client name sits in the fourth cell of
        // the first row.
        assertEquals(21, cabecera.getChildCount());
        assertEquals("DNI", ((TextView) cabecera.getChildAt(2)).getText().toString());
        assertEquals("BANDEJA UNO", ((TextView) ((ViewGroup) filas().getChildAt(0)).getChildAt(3)).getText().toString());
    }

    @Test
    public void guardarActualizaLaOperacionSuLogYAvisaPorCorreo() throws Exception {
        String id = Prueba.operacion("PICHINCHA", "43000005", "BANDEJA CINCO", "PLD", "PDV DOCUMENTANDO", "43000000", "PROMOTOR GUARDA");
        Prueba.persona("43000000", "PROMOTOR GUARDA", "guarda@mail.example");
        int antes = Prueba.conexiones();
        abrir("PROMOTOR GUARDA");
        guardar(0, "", "SIN IMPORTE");
        assertEquals("La actividad y el importe son obligatorios!", Prueba.toast());
        guardar(0, "7000", "LLAMADA HECHA");
        assertEquals("PDV DOCUMENTANDO|PND. RESPUESTA|7000|LLAMADA HECHA|PROMOTOR.GUARDA|1", operacion(id));
        String correo = Prueba.correo("43000005");
        assertTrue(correo, correo.contains("to: guarda@mail.example") && correo.contains("subject: PLD/7000: PDV DOCUMENTANDO - 43000005 BANDEJA CINCO"));
        Prueba.sinConexionesAbiertas(antes);
    }

    @Test
    public void guardarSegunElEstadoAnterior() throws Exception {
        String riesgos = Prueba.operacion("PICHINCHA", "43000006", "BANDEJA SEIS", "PLD", "EN RIESGOS", "43000000", "PROMOTOR ESTADOS");
        String desembolsada = Prueba.operacion("PICHINCHA", "43000007", "BANDEJA SIETE", "PLD", "DESEMBOLSADO", "43000000", "PROMOTOR ESTADOS");
        abrir("PROMOTOR ESTADOS");
        guardar(0, "200000", "MUCHO");
        assertEquals("El importe no puede ser mayor a 150,000!", Prueba.toast());
        guardar(0, "7000", "RESPUESTA");
        String guardada = operacion(riesgos);
        assertTrue(guardada, guardada.matches("EN RIESGOS\\|INTERESADO\\|9000\\|\\(\\d{4}-\\d\\d-\\d\\d [\\d:]{8} PROMOTOR\\.ESTADOS\\) RESP: RESPUESTA"
                + " \\( OBS ANT \\) OBS ANTERIOR\\|PROMOTOR\\.ESTADOS\\|1"));
        guardar(1, "7000", "OTRA");
        assertEquals("No puede modificar la operación!", Prueba.toast());
        assertEquals("DESEMBOLSADO|INTERESADO|9000|OBS ANTERIOR||0", operacion(desembolsada));
    }

    @Test
    public void buscarPorDniYPorNombreMuestraSoloLasQueCoinciden() throws Exception {
        Prueba.operacion("PICHINCHA", "43000008", "ZETA BUSQUEDA UNO", "PLD", "PDV DOCUMENTANDO", "43000000", "PROMOTOR BUSCA");
        Prueba.operacion("PICHINCHA", "43000009", "ZETA BUSQUEDA DOS", "PLD", "PDV DOCUMENTANDO", "43000000", "PROMOTOR BUSCA");
        Prueba.operacion("PICHINCHA", "43000010", "ALFA CLIENTE", "PLD", "PDV DOCUMENTANDO", "43000000", "PROMOTOR BUSCA");
        int antes = Prueba.conexiones();
        abrir("PROMOTOR BUSCA");
        // The list runs newest first. The DNI search keeps the exact match, and the name search
        // keeps every client whose name contains the text.
        assertEquals(Arrays.asList("43000010", "43000009", "43000008"), dnis());
        Prueba.escribir(v, R.id.et_buscarbandeja, "43000009");
        Prueba.click(v, R.id.btn_buscardnibandeja);
        assertEquals(Arrays.asList("43000009"), dnis());
        Prueba.escribir(v, R.id.et_buscarbandeja, "ZETA BUSQUEDA");
        Prueba.click(v, R.id.btn_buscarnombrebandeja);
        assertEquals(Arrays.asList("43000009", "43000008"), dnis());
        Prueba.sinConexionesAbiertas(antes);
    }
}
