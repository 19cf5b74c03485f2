/*
 * Robolectric tests of the MainActivity form. Each test seeds data through the Prueba helpers,
 * opens the activity with abrir for one business line, then types into fields, picks spinner items
 * and clicks buttons by view id. The tests check what the form shows after a DNI, RUC or agency
 * search, which messages a refused registration gives, and which row and mail a successful one
 * leaves. abrir must come before buscarDni, llenar and tipo, because they all work on the main and
 * v it sets; every test seeds its data before calling abrir.
 */
package com.syvavan.oymsgcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistroTest {

    MainActivity main;
    View v;

    /**
     * The user is set through Prueba.usuario before the activity is built; the DNI 42000000 given
     * here is what the saved row's VALIDADO_COD is expected to hold after registering.
     */
    private void abrir(String negocio) {
        Prueba.usuario("ROSA CAMPOS", "42000000", "PROMOTOR DE VENTAS", negocio);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        v = Prueba.pantalla(main).getView();
    }

    private void buscarDni(String dni) {
        Prueba.escribir(v, R.id.et_doc, dni);
        Prueba.click(v, R.id.btn_buscardni);
    }

    /**
     * Returns the selected item as an Object, so assertEquals compares it with a String through
     * equals; it is null when the spinner has no items.
     */
    private Object tipo() {
        return ((Spinner) v.findViewById(R.id.TipoOp)).getSelectedItem();
    }

    @Test
    public void buscarDniLlenaElFormularioConSuOperacion() throws Exception {
        Prueba.operacion("PICHINCHA", "42000001", "PAZ SOL LUIS", "PLD", "PDV DOCUMENTANDO", "42000000", "ROSA CAMPOS");
        abrir("BANCO PICHINCHA");
        buscarDni("42000001");
        assertEquals("PAZ", Prueba.texto(v, R.id.et_apaterno));
        // 9000 and CONVENIO SAC are not among the arguments passed to Prueba.operacion above, so
        // these checks rest on what that helper stores by itself.
        assertEquals("9000", Prueba.texto(v, R.id.et_importe));
        assertEquals("CONVENIO SAC", Prueba.texto(v, R.id.et_empresa));
        assertEquals("ESTADO ACTUAL: PDV DOCUMENTANDO", Prueba.texto(v, R.id.Estado_ant));
        assertEquals("PLD", tipo());
    }

    @Test
    public void buscarDniDePrestamoFelizVehicular() throws Exception {
        // Passes only if an operation seeded under FELIZ is found for a user opened with the
        // longer name PRESTAMO FELIZ, and its type VEH is then selected in TipoOp.
        Prueba.operacion("FELIZ", "42000002", "PAZ SOL LUIS", "VEH", "PDV DOCUMENTANDO", "42000000", "ROSA CAMPOS");
        abrir("PRESTAMO FELIZ");
        buscarDni("42000002");
        assertEquals("VEH", tipo());
    }

    @Test
    public void operacionDeOtroPromotorSoloSeInforma() throws Exception {
        // The operation's promotor, 49999999 OTRO PROMOTOR, differs from the user abrir sets, so
        // the test expects only a snackbar report and a form that stays empty.
        Prueba.operacion("PICHINCHA", "42000003", "PAZ SOL LUIS", "PLD", "PDV DOCUMENTANDO", "49999999", "OTRO PROMOTOR");
        abrir("BANCO PICHINCHA");
        buscarDni("42000003");
        String aviso = Prueba.snackbar(main);
        assertTrue(aviso, aviso.contains("Estado: PDV DOCUMENTANDO") && aviso.contains("PdV: OTRO PROMOTOR"));
        assertEquals("", Prueba.texto(v, R.id.et_apaterno));
    }

    @Test
    public void dniSinOperacionTomaLosNombresDeReniec() throws Exception {
        Prueba.sql("INSERT INTO DDBB_DNI_RENIEC (DOCUMENTO, PATERNO, MATERNO, PNOMBRE, SNOMBRE) VALUES (?, ?, ?, ?, ?)", "42000004", "RIOS", "LUNA", "ELSA", "MARIA");
        abrir("BANCO PICHINCHA");
        buscarDni("42000004");
        assertEquals("RIOS LUNA ELSA MARIA", Prueba.texto(v, R.id.et_apaterno) + " " + Prueba.texto(v, R.id.et_amaterno)
                + " " + Prueba.texto(v, R.id.et_pnombre) + " " + Prueba.texto(v, R.id.et_snombre));
        // Names taken from the RENIEC row leave et_apaterno disabled; the second search, for a DNI
        // with no row, must both clear it and enable it again, so this order checks that a lookup
        // without a result undoes the earlier one.
        assertFalse(v.findViewById(R.id.et_apaterno).isEnabled());
        buscarDni("42000099");
        assertEquals("", Prueba.texto(v, R.id.et_apaterno));
        assertTrue(v.findViewById(R.id.et_apaterno).isEnabled());
    }

    @Test
    public void buscarRucYAgencia() throws Exception {
        Prueba.sql("INSERT INTO BBDD_RESUMEN_CONVENIOS (RUC, RAZON_SOCIAL) VALUES (?, ?)", "42000005", "RUC PRUEBA SAC");
        Prueba.sql("INSERT INTO TABLERO_OFICINAS (ID, ESTADO) VALUES (?, ?)", "4201", "AGENCIA PRUEBA");
        // Taken before abrir, so the final sinConexionesAbiertas check covers everything the
        // activity does, the three searches included.
        int antes = Prueba.conexiones();
        abrir("FUVEX BBVA");
        Prueba.escribir(v, R.id.et_ruc, "42000005");
        Prueba.click(v, R.id.btn_buscarruc);
        assertEquals("RUC PRUEBA SAC", Prueba.texto(v, R.id.et_empresa));
        Prueba.escribir(v, R.id.et_codagencia, "4201");
        Prueba.click(v, R.id.btn_buscaragencia);
        assertEquals("AGENCIA PRUEBA", Prueba.texto(v, R.id.et_agencia));
        Prueba.escribir(v, R.id.et_ruc, "42000000");
        Prueba.click(v, R.id.btn_buscarruc);
        assertEquals(Prueba.toast(), "RUC no existe!", Prueba.snackbar(main));
        Prueba.sinConexionesAbiertas(antes);
    }

    private void llenar(String dni, String importe) {
        Prueba.escribir(v, R.id.et_doc, dni);
        Prueba.escribir(v, R.id.et_apaterno, "VEGA");
        Prueba.escribir(v, R.id.et_amaterno, "RUIZ");
        Prueba.escribir(v, R.id.et_pnombre, "JOSE");
        Prueba.escribir(v, R.id.et_importe, importe);
        Prueba.escribir(v, R.id.et_empresa, "CONVENIO SAC");
        Prueba.elegir(v, R.id.TipoOp, "PLD");
        Prueba.elegir(v, R.id.sp_resultado, "PROMOTOR");
        Prueba.elegir(v, R.id.sp_sub_resultado, "ACEPTA OFERTA");
    }

    @Test
    public void registrarGuardaLaOperacionYAvisaPorCorreo() throws Exception {
        Prueba.persona("42000000", "ROSA CAMPOS", "rosa.campos@mail.example");
        int antes = Prueba.conexiones();
        abrir("BANCO PICHINCHA");
        llenar("42000006", "5000");
        Prueba.click(v, R.id.btn_registrar);
        // Joins the row count and the MAX of each column with single spaces into one string, so a
        // second row or any wrong column changes the whole value.
        String guardado = "SELECT COUNT(*) || ' ' || MAX(NOM_CLIENTE) || ' ' || MAX(TIPOVENTA) || ' ' || MAX(IMPORTE_SOL) || ' ' || MAX(ESTADO)"
                + " || ' ' || MAX(SUB_ESTADO) || ' ' || MAX(VALIDADO_COD) || ' ' || MAX(UUNN) FROM TABLERO_DETALLE_OP WHERE DNI_CLI = ?";
        // The double space after JOSE means the stored NOM_CLIENTE ends in a space, because llenar
        // writes no second first name; UUNN is PICHINCHA although abrir got BANCO PICHINCHA.
        assertEquals("1 VEGA RUIZ JOSE  PLD 5000 PROMOTOR ACEPTA OFERTA 42000000 PICHINCHA", Prueba.sql(guardado, "42000006"));
        String correo = Prueba.correo("42000006");
        assertNotNull(correo);
        assertTrue(correo, correo.contains("to: rosa.campos@mail.example") && correo.contains("PLD/5000: PROMOTOR - 42000006 VEGA RUIZ JOSE"));
        // buscar DNI takes up the operation: registering it again updates it
        buscarDni("42000006");
        llenar("42000006", "6000");
        Prueba.click(v, R.id.btn_registrar);
        assertEquals("1 VEGA RUIZ JOSE  PLD 6000 PROMOTOR ACEPTA OFERTA 42000000 PICHINCHA", Prueba.sql(guardado, "42000006"));
        Prueba.sinConexionesAbiertas(antes);
    }

    @Test
    public void registrarExigeCadaCampo() throws Exception {
        abrir("BANCO PICHINCHA");
        // The three arrays are read by the same index, so they must stay the same length;
        // et_importe appears twice, first with 200000, which is above the 150,000 limit, then
        // empty.
        int[] campos = {R.id.et_importe, R.id.et_importe, R.id.et_empresa, R.id.et_amaterno};
        String[] valores = {"200000", "", "", ""};
        String[] mensajes = {"El importe no puede ser mayor a 150,000!", "El importe es obligatorio!",
                "La razon social es obligatorio!", "Los apellidos y nombres son obligatorio!"};
        for (int i = 0; i < campos.length; i++) {
            // Refilled on every pass, so only the field set on the next line is wrong and each
            // toast belongs to one rule.
            llenar("42000007", "5000");
            Prueba.escribir(v, campos[i], valores[i]);
            Prueba.click(v, R.id.btn_registrar);
            assertEquals(mensajes[i], Prueba.toast());
        }
        llenar("42000007", "5000");
        Prueba.elegir(v, R.id.sp_resultado, "<<SELECCIONE>>");
        Prueba.click(v, R.id.btn_registrar);
        assertEquals("Debe seleccionar una actividad!", Prueba.toast());
        // After five refused attempts no row may exist for 42000007.
        assertEquals("0", Prueba.sql("SELECT COUNT(*) FROM TABLERO_DETALLE_OP WHERE DNI_CLI = ?", "42000007"));
    }
}
