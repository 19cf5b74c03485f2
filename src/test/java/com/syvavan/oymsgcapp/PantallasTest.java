package com.syvavan.oymsgcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Consulta buró, Oferta Pichincha, Feedback BBVA, Registro feedback and Registro hipotecario. */
@RunWith(RobolectricTestRunner.class)
public class PantallasTest {

    /**
     * The user code 44000000 fixed here is the value later found in the CODIGO and DNI_PDV
     * columns.
     */
    private View abrir(String negocio, int menu) {
        Prueba.usuario("PDV PANTALLAS", "44000000", "PROMOTOR DE VENTAS", negocio);
        return Prueba.abrir(Robolectric.buildActivity(MainActivity.class).setup().get(), menu);
    }

    private void buscar(View v, int campo, String dni, int boton) {
        Prueba.escribir(v, campo, dni);
        Prueba.click(v, boton);
    }

    @Test
    public void consultaBuroBbvaYRiesgoPichincha() throws Exception {
        Prueba.sql("INSERT INTO BBVA_BASE_BURO_ (DNI, NOMBRES, [BURÓ], Clasif_SF, Clasif_BBVA, DEPEND, UBICACION)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)", "44000001", "CLIENTE BURO", "VERDE", "NOR", "CPP", "DEPENDIENTE", "LIMA");
        Prueba.sql("INSERT INTO PICHINCHA_RIESGO (DNI, RIESGO) VALUES (?, ?)", "44000002", "ALTO");
        int antes = Prueba.conexiones();
        View v = abrir("FUVEX BBVA", R.id.menu_consulta_buro);
        buscar(v, R.id.et_docBuro, "44000001", R.id.btn_buscardniburo);
        // The spacing inside the labels is part of the expected text.
        assertEquals("BURO:       VERDE", Prueba.texto(v, R.id.txtburo));
        assertEquals("CALIF BBVA:       CPP", Prueba.texto(v, R.id.txtcalifbbva));
        assertEquals("RESULTADO: CONSULTA DE BURO EXITOSA!", Prueba.texto(v, R.id.txtmensaje));
        v = abrir("BANCO PICHINCHA", R.id.menu_consulta_buro);
        buscar(v, R.id.et_docBuro, "44000002", R.id.btn_buscardniburo);
        assertEquals("NIVEL RIESGO:        ALTO", Prueba.texto(v, R.id.txtRiesgo));
        buscar(v, R.id.et_docBuro, "44000099", R.id.btn_buscardniburo);
        assertEquals("NIVEL RIESGO: NO SE ENCONTRÓ INFORMACIÓN PARA EL DNI 44000099", Prueba.texto(v, R.id.txtRiesgo));
        Prueba.sinConexionesAbiertas(antes);
    }

    @Test
    public void ofertaPichincha() throws Exception {
        // The last campaign is shown as stored, after its label.
        Prueba.sql("INSERT INTO ACUMULADO_PICHINCCHA (DNI, NOMBRE, Ruc, Empresa, ULTIMA_CAMP) VALUES (?, ?, ?, ?, ?)", "44000003", "CLIENTE OFERTA", "20500000009", "EMPRESA OFERTA", "2026-11");
        int antes = Prueba.conexiones();
        View v = abrir("BANCO PICHINCHA", R.id.menu_oferta_pichincha);
        buscar(v, R.id.et_docOfertaPichincha, "44000003", R.id.btn_buscardniOfertaPichincha);
        assertEquals("NOMBRE: CLIENTE OFERTA", Prueba.texto(v, R.id.txtpaternoOfertaPichincha));
        assertEquals("EMPRESA: EMPRESA OFERTA", Prueba.texto(v, R.id.txtempresaOfertaPichincha));
        assertEquals("ULTIMA_CAMP : 2026-11", Prueba.texto(v, R.id.txtatendidoOfertaPichincha));
        Prueba.sinConexionesAbiertas(antes);
    }

    @Test
    public void feedbackBbvaBuscaYRegistra() throws Exception {
        Prueba.sql("INSERT INTO FEEDBACK_BBDD (PERIODO, DOCUMENTO, APELLIDO_PATERNO, APELLIDO_MATERNO, NOMBRE, [STATUS CONVENIO])"
                + " VALUES (?, ?, ?, ?, ?, ?)", "202612", "44000004", "GOMEZ", "PRADO", "ELENA", "ACTIVO");
        int antes = Prueba.conexiones();
        View v = abrir("FUVEX BBVA", R.id.menu_feedback_bbva);
        buscar(v, R.id.et_docBBVA, "44000098", R.id.btn_buscardniBBVA);
        Prueba.elegir(v, R.id.ResultadoFeedbackBBVA, "INUBICABLE");
        Prueba.click(v, R.id.btn_registrarBBVA);
        assertEquals("No ha indicado el cliente!", Prueba.toast());
        // Searching again clears the actividad chosen earlier, so the next save asks for it.
        buscar(v, R.id.et_docBBVA, "44000004", R.id.btn_buscardniBBVA);
        assertEquals("GOMEZ PRADO ELENA", Prueba.texto(v, R.id.et_ClienteBBVA));
        Prueba.click(v, R.id.btn_registrarBBVA);
        assertEquals("Debe seleccionar una actividad!", Prueba.toast());
        Prueba.elegir(v, R.id.ResultadoFeedbackBBVA, "INUBICABLE");
        Prueba.elegir(v, R.id.celularbbva, "OTRO NÚMERO");
        Prueba.click(v, R.id.btn_registrarBBVA);
        assertEquals("DEBE INDICAR EL NUMERO DE CONTACTO!", Prueba.toast());
        Prueba.escribir(v, R.id.et_nrocelularBBVA, "999888777");
        Prueba.click(v, R.id.btn_registrarBBVA);
        assertEquals("Se registró correctamente!", Prueba.toast());
        // The stored PERIODO comes from the FEEDBACK_BBDD row, and CODIGO is the signed-in user's
        // code.
        assertEquals("202612 INUBICABLE OTRO NÚMERO 999888777 44000000", Prueba.sql("SELECT PERIODO || ' ' || RESULTADO || ' ' || TIPO_CONTACTO"
                + " || ' ' || CELULAR || ' ' || CODIGO FROM FEEDBACK_REGISTRO WHERE DOCUMENTO = ?", "44000004"));
        // an accepted offer asks for its amount
        buscar(v, R.id.et_docBBVA, "44000004", R.id.btn_buscardniBBVA);
        // Choosing an accepted offer enables the importe field, and the save is then refused until
        // an amount is given.
        Prueba.elegir(v, R.id.ResultadoFeedbackBBVA, "ACEPTO OFERTA -DOCUMENTANDO");
        assertTrue(v.findViewById(R.id.importeOperacionBBVA).isEnabled());
        Prueba.click(v, R.id.btn_registrarBBVA);
        assertEquals("debe indicar monto!", Prueba.toast());
        Prueba.escribir(v, R.id.importeOperacionBBVA, "8000");
        Prueba.click(v, R.id.btn_registrarBBVA);
        assertEquals("8000", Prueba.sql("SELECT MONTO FROM FEEDBACK_REGISTRO WHERE DOCUMENTO = ? AND RESULTADO = ?", "44000004", "ACEPTO OFERTA -DOCUMENTANDO"));
        Prueba.sinConexionesAbiertas(antes);
    }

    @Test
    public void registroFeedbackSoloDelClienteAsignado() throws Exception {
        Prueba.persona("44000000", "PDV PANTALLAS", "pdv@mail.example");
        String asignar = "INSERT INTO BASE_ASIGNACION_BBVA (DNI_CLIENTE, NOMBRE_CLIENTE, DNI_PDV, [FCH_CAMPAÑA]) VALUES (?, ?, ?, GETDATE())";
        Prueba.sql(asignar, "44000005", "CLIENTE ASIGNADO", "44000000");
        Prueba.sql(asignar, "44000006", "CLIENTE AJENO", "49999999");
        Prueba.sql("INSERT INTO BASE_ASIGNACION_BBVA (DNI_CLIENTE, NOMBRE_CLIENTE, [FCH_CAMPAÑA]) VALUES (?, ?, GETDATE())", "44000008", "CLIENTE SIN PDV");
        int antes = Prueba.conexiones();
        View v = abrir("FUVEX BBVA", R.id.menu_registro_feedback);
        buscar(v, R.id.et_docfeed, "44000097", R.id.btn_buscardnifeed);
        assertEquals("CLIENTE NO ASIGNADO", Prueba.texto(v, R.id.et_clientefeed));
        buscar(v, R.id.et_docfeed, "44000006", R.id.btn_buscardnifeed);
        assertEquals("CLIENTE ASIGNADO A OTRO PDV", Prueba.texto(v, R.id.et_clientefeed));
        Prueba.elegir(v, R.id.sp_resultadofeed, "INTERESADO");
        Prueba.click(v, R.id.btn_registrarfeed);
        assertEquals("Cliente pertenece a otro vendedor!", Prueba.toast());
        // The refused save left FEEDBACK null.
        assertNull(Prueba.sql("SELECT FEEDBACK FROM BASE_ASIGNACION_BBVA WHERE DNI_CLIENTE = ?", "44000006"));
        buscar(v, R.id.et_docfeed, "44000005", R.id.btn_buscardnifeed);
        assertEquals("CLIENTE ASIGNADO", Prueba.texto(v, R.id.et_clientefeed));
        Prueba.elegir(v, R.id.sp_resultadofeed, "INTERESADO");
        Prueba.escribir(v, R.id.et_comentfeed, "VUELVE");
        Prueba.click(v, R.id.btn_registrarfeed);
        // The row holds the actividad, the user's name, the user's LIMA and CENTRO, and the
        // comment, dated today.
        assertEquals("INTERESADO PDV PANTALLAS LIMA CENTRO VUELVE", Prueba.sql("SELECT FEEDBACK || ' ' || NOMBRE_PDV || ' ' || ZONA || ' ' || PLAZA"
                + " || ' ' || COMENTARIO FROM BASE_ASIGNACION_BBVA WHERE DNI_CLIENTE = ? AND FCH_FEEDBACK = CONVERT(DATE, GETDATE())", "44000005"));
        // a client of no PDV yet is taken up too
        buscar(v, R.id.et_docfeed, "44000008", R.id.btn_buscardnifeed);
        assertEquals("CLIENTE SIN PDV", Prueba.texto(v, R.id.et_clientefeed));
        Prueba.elegir(v, R.id.sp_resultadofeed, "DOCUMENTANDO");
        Prueba.click(v, R.id.btn_registrarfeed);
        assertEquals("DOCUMENTANDO", Prueba.sql("SELECT FEEDBACK FROM BASE_ASIGNACION_BBVA WHERE DNI_CLIENTE = ?", "44000008"));
        Prueba.sinConexionesAbiertas(antes);
    }

    @Test
    public void registroHipotecario() throws Exception {
        // Only the project with ESTADO A may appear in the spinner.
        Prueba.sql("INSERT INTO HIPOTECARIO_PROYECTOS (PROYECTO, ESTADO) VALUES (?, ?), (?, ?)", "PROYECTO PRUEBA", "A", "PROYECTO CERRADO", "I");
        Prueba.sql("INSERT INTO DDBB_DNI_RENIEC (DOCUMENTO, PATERNO, MATERNO, PNOMBRE, SNOMBRE) VALUES (?, ?, ?, ?, ?)", "44000007", "LEON", "MORA", "IVAN", "");
        int antes = Prueba.conexiones();
        View v = abrir("FUVEX BBVA", R.id.menu_registro_hipotecario);
        Spinner proyectos = v.findViewById(R.id.sp_proyectoHip);
        StringBuilder lista = new StringBuilder();
        for (int i = 0; i < proyectos.getCount(); i++) {
            lista.append(proyectos.getItemAtPosition(i)).append('|');
        }
        // Wrapping each item in '|' makes the check match whole items, not parts of a name.
        assertTrue(lista.toString(), lista.toString().contains("|PROYECTO PRUEBA|") && !lista.toString().contains("PROYECTO CERRADO"));
        buscar(v, R.id.et_dochip, "44000007", R.id.btn_buscardniHip);
        // The RENIEC lookup fills the surnames and first name; SNOMBRE is empty here.
        assertEquals("LEON MORA IVAN", Prueba.texto(v, R.id.et_paternoHip) + " " + Prueba.texto(v, R.id.et_maternoHip) + " " + Prueba.texto(v, R.id.et_pnombreHip));
        Prueba.elegir(v, R.id.sp_resultadoHip, "APROBADO");
        Prueba.elegir(v, R.id.sp_estadoHip, "ACTIVO");
        Prueba.elegir(v, R.id.sp_productoHip, "MI VIVIENDA");
        Prueba.escribir(v, R.id.et_valventahip, "300000");
        Prueba.click(v, R.id.btn_registrarHip);
        // Everything but the project is set, so this toast shows the project is required on its
        // own.
        assertEquals("Debe seleccionar un proyecto!", Prueba.toast());
        Prueba.elegir(v, R.id.sp_proyectoHip, "PROYECTO PRUEBA");
        Prueba.click(v, R.id.btn_registrarHip);
        assertEquals("PROYECTO PRUEBA 44000000 LEON MORA IVAN 300000 ACTIVO MI VIVIENDA", Prueba.sql("SELECT PROYECTO || ' ' || CODIGO || ' ' || PATERNO"
                + " || ' ' || MATERNO || ' ' || PNOMBRE || ' ' || VALOR_VENTA || ' ' || ESTADO || ' ' || PRODUCTO FROM HIPOTECARIO_REGISTRO WHERE DOCUMENTO = ?", "44000007"));
        Prueba.sinConexionesAbiertas(antes);
    }
}
