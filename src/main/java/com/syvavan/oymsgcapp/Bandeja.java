/*
 * Lists operations from the TABLERO_DETALLE_OP table, filtered by the logged-in user's cargo and
 * business line, and lets the user search them by DNI or client name. Tapping a row opens a dialog
 * where the user picks an activity and edits the amount and comment. Registrar then maps that
 * activity to an estado and sub-estado, updates the row and copies it into TABLERO_DETALLE_OP_LOG.
 * After that, sendMessage fetches recipients with a stored procedure and mails an HTML summary
 * through SendGrid. Every database call goes through conexionDB, which opens a fresh jTDS
 * connection and relaxes StrictMode so the work can run on the calling UI thread. The column order
 * of DATA_TO_SHOW must stay the same in both SELECTs, CABECERAS and the indexes used by the row
 * click handler.
 */
package com.syvavan.oymsgcapp;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.sendgrid.SendGrid;

import de.codecrafters.tableview.TableView;
import de.codecrafters.tableview.listeners.TableDataClickListener;
import de.codecrafters.tableview.model.TableColumnDpWidthModel;
import de.codecrafters.tableview.toolkit.SimpleTableDataAdapter;
import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Fragment that owns the whole flow from listing to update to mail; onAttach requires the host
 * activity to implement OnFragmentInteractionListener.
 */
public class Bandeja extends Fragment {



    /**
     * Host callback, set in onAttach and cleared in onDetach, so onButtonPressed only forwards
     * while the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;
    TableView<String[]> tb;
    Spinner sp_actividad;
    EditText et_observacion;
    EditText et_importe;
    Button saveBtn;
    /**
     * Reset to 0 in onCreateView right before it is tested, so the initial listing query always
     * runs when the view is created.
     */
    int busq = 0;
    /**
     * Derived from VariablesGlobales Negocio in onCreateView and concatenated into the initial
     * query as the UUNN condition.
     */
    String UUNN ="";
    final List<Car> cars = new ArrayList<>();
    /**
     * Grid of 500 rows by 21 columns; column i holds the i-th selected field and is labelled by
     * CABECERAS[i]. Rows beyond the result count stay null. A result with a 501st row makes the
     * write to index 500 throw, and the surrounding catch turns that into a toast.
     */
    String[][] DATA_TO_SHOW = new String[500][21];
    /**
     * Header labels, whose length also sets the table column count and the width of the rows
     * BUSQUEDA allocates. Index 17 "SEDE" shows AGENCIA and index 20 "PROMOTOR" shows
     * VALIDADO_PDV, as filled by the queries.
     */
    private String[] CABECERAS = {

            "ID"


            , "EXPEDIENTE"
            ,"DNI"
            , "CLIENTE"
            , "IMPORTE"
            , "TIPO"
            , "ESTADO"
            , "SUB ESTADO"
            , "FECHA ESTADO"
            , "COMENTARIO / OBSERVACIÓN"
            , "FECHA DESEM"
            ,"WORKFLOW"
            ,"DPS"
            , "RAZÓN SOCIAL"
            , "OFICINA"
            , "CELULAR"
            , "ZONA"
            , "SEDE"
            , "SUPERVISOR"
            , "AUDITOR"
            , "PROMOTOR" };

    Button btn_buscardnibandeja;
    Button btn_buscarnombrebandeja;

    /**
     * Runs a search and swaps the table's data. With parametro 1 it matches DNI_CLI exactly; any
     * other value does a NOM_CLIENTE LIKE with codigo wrapped in %, so "PEREZ" becomes "%PEREZ%".
     * Unlike the initial listing, it adds no cargo, UUNN, TOP or retired-ID condition.
     */
    private void BUSQUEDA (int parametro,String codigo,TableView<String[]> tb){
        // Allocates a fresh grid so rows from a previous, longer listing do not remain visible
        // under a shorter result.
        DATA_TO_SHOW = new String[500][CABECERAS.length];
        // try-with-resources closes the connection; if conexionDB returned null, the
        // prepareStatement call throws and the catch below reports it.
        try (Connection con = conexionDB()) {
            // The column order here must match the DATA_TO_SHOW indexes filled in the loop and the
            // CABECERAS labels.
            String sql = "select  ID"

                    + ",EXPEDIENTE"
                    + ",[DNI_CLI]"
                    + ",[NOM_CLIENTE]"
                    + ",[IMPORTE_SOL]"
                    + ",[TIPOVENTA]"
                    + ",[ESTADO]"
                    + ",[SUB_ESTADO]"
                    + ",[FECHA_ESTADO]"
                    + ",[OBS_COMENT]"
                    + ",[FECHA_DESEM]"
                    + ",[WF_ESTADO]"
                    + ",[DPS]"
                    + ",[RAZON_SOCIAL]"
                    + ",[OFICINA]"
                    + ",[CELULAR]"

                    + ",[ZONA]"
                    + ",[AGENCIA]"

                    + ",[SUPERVISOR]"
                    + ",[AUDITOR]"
                    + ",[VALIDADO_PDV]"

                    +" from" +
                    " TABLERO_DETALLE_OP WHERE " +
                    (parametro == 1 ?
                            " DNI_CLI = ? "
                            :
                            " NOM_CLIENTE like ? " )

                    + " ORDER BY NOM_CLIENTE ASC";

            PreparedStatement st = con.prepareStatement(sql);
            // Binds the single placeholder, which is the raw DNI for parametro 1 and the %-wrapped
            // name otherwise.
            st.setString(1, parametro == 1 ? codigo : "%" + codigo + "%");
            ResultSet rsInicial = st.executeQuery();
            // Next free row in DATA_TO_SHOW, advanced once per result row.
            int i = 0;
            while (rsInicial.next()) {

                DATA_TO_SHOW[i][0] = rsInicial.getString("ID");
                DATA_TO_SHOW[i][1] = rsInicial.getString("EXPEDIENTE");
                DATA_TO_SHOW[i][2] = rsInicial.getString("DNI_CLI");
                DATA_TO_SHOW[i][3] = rsInicial.getString("NOM_CLIENTE");
                DATA_TO_SHOW[i][4] = rsInicial.getString("IMPORTE_SOL");
                DATA_TO_SHOW[i][5] = rsInicial.getString("TIPOVENTA");
                DATA_TO_SHOW[i][6] = rsInicial.getString("ESTADO");
                DATA_TO_SHOW[i][7] = rsInicial.getString("SUB_ESTADO");
                DATA_TO_SHOW[i][8] = rsInicial.getString("FECHA_ESTADO");
                DATA_TO_SHOW[i][9] = rsInicial.getString("OBS_COMENT");
                DATA_TO_SHOW[i][10] = rsInicial.getString("FECHA_DESEM");
                DATA_TO_SHOW[i][11] = rsInicial.getString("WF_ESTADO");
                DATA_TO_SHOW[i][12] = rsInicial.getString("DPS");
                DATA_TO_SHOW[i][13] = rsInicial.getString("RAZON_SOCIAL");
                DATA_TO_SHOW[i][14] = rsInicial.getString("OFICINA");
                DATA_TO_SHOW[i][15] = rsInicial.getString("CELULAR");

                DATA_TO_SHOW[i][16] = rsInicial.getString("ZONA");
                DATA_TO_SHOW[i][17] = rsInicial.getString("AGENCIA");

                DATA_TO_SHOW[i][18] = rsInicial.getString("SUPERVISOR");
                DATA_TO_SHOW[i][19] = rsInicial.getString("AUDITOR");
                DATA_TO_SHOW[i][20] = rsInicial.getString("VALIDADO_PDV");

                i++;
            }
            // Replaces the adapter with one over the new grid. This is reached only if every row
            // fit and no read failed.
            tb.setDataAdapter(new SimpleTableDataAdapter(getActivity(), DATA_TO_SHOW));

        } catch (Exception ex) {
            // Any connection, SQL or array failure ends up here as a short toast, and the table
            // keeps its previous data.
            Toast.makeText(getActivity(),ex.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Inflates the layout, forces landscape, builds the cargo filter, wires the search buttons,
     * maps Negocio to UUNN, runs the initial query, then configures the columns and the row click
     * handler. All of this runs on the UI thread.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_bandeja, container, false);



        // Locks the host activity to landscape every time this view is created, so the wide table
        // has room.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        String sql_grupo = "";
        // Builds the row-visibility condition from cargo. PROMOTOR DE VENTAS sees rows whose
        // VALIDADO_PDV equals the user's full name. The supervisor-type roles see rows whose
        // SUPERVISOR equals Usuario with dots turned into spaces, so "a.b" becomes "a b". JEFE
        // ZONAL is limited to its Zona. The listed management roles get no extra condition, and
        // every other cargo gets a ZONA = '' condition. The single | evaluates every equals call
        // but gives the same result as ||.
        if(VariablesGlobales.getInstance().cargo.equals("PROMOTOR DE VENTAS")) {
            sql_grupo = " AND VALIDADO_PDV = '"+VariablesGlobales.getInstance().Nombre_completo+"'";
        } else {
            if(VariablesGlobales.getInstance().cargo.equals("SUPERVISOR")
                    | VariablesGlobales.getInstance().cargo.equals("JEFE DE GRUPO")
                    | VariablesGlobales.getInstance().cargo.equals("LIDER DE EQUIPO")) {
                sql_grupo = " AND SUPERVISOR = '"+VariablesGlobales.getInstance().Usuario.replace(".", " ")+"'";
            } else {

                if(VariablesGlobales.getInstance().cargo.equals("JEFE ZONAL")) {
                    sql_grupo = " AND ZONA IN ('"+VariablesGlobales.getInstance().Zona+"')";
                } else {
                    if(
                        VariablesGlobales.getInstance().cargo.equals("GERENTE GENERAL")| VariablesGlobales.getInstance().cargo.equals("GERENTE COMERCIAL")
                      | VariablesGlobales.getInstance().cargo.equals("ANALISTA COMERCIAL")| VariablesGlobales.getInstance().cargo.equals("INTELIGENCIA COMERCIAL")
                      | VariablesGlobales.getInstance().cargo.equals("SOPORTE COMERCIAL")
                    ) {
                        // Whitespace only, so the WHERE keeps just the retired-ID and UUNN
                        // conditions for these roles.
                        sql_grupo = "  ";
                    } else {
                        sql_grupo = " AND ZONA = '' ";
                    }
                }

            }

        }
        // Final local so the listeners below can capture it; it is the view the search buttons
        // pass into BUSQUEDA.
        final TableView<String[]> tb = view.findViewById(R.id.tableView);
        final EditText et_buscar = view.findViewById(R.id.et_buscarbandeja);
        btn_buscardnibandeja = view.findViewById(R.id.btn_buscardnibandeja);
        // Reads the search box when clicked, not when the view is created, and searches by exact
        // DNI.
        btn_buscardnibandeja.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BUSQUEDA(1, et_buscar.getText().toString(), tb);
            }
        });
        btn_buscarnombrebandeja = view.findViewById(R.id.btn_buscarnombrebandeja);
        btn_buscarnombrebandeja.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same search box, but searched as a partial client name.
                BUSQUEDA(2, et_buscar.getText().toString(), tb);
            }
        });



        // Forces the initial-load branch below.
        busq = 0;


        // Maps the business line to the UUNN code used in the query; any Negocio value not matched
        // by the first two checks falls through to the third code.
        if(VariablesGlobales.getInstance().Negocio.equals("FUVEX BBVA")) {
            UUNN = "BBVA";
        } else {
            if(VariablesGlobales.getInstance().Negocio.equals("PRESTAMO FELIZ")) {
                UUNN = "FELIZ";
            } else {
                UUNN = "PICHINCHA";
            }
        }




        // One connection serves the initial query and is closed after the table setup. Because
        // headers, widths and the click listener are also set inside this try, a failed query
        // leaves them unset, while the search buttons above stay wired.
        try (Connection con = conexionDB()) {

            if (busq==0){

                // Loads at most 100 rows, which fits the 500-row grid. It excludes IDs flagged '1'
                // in TABLERO_ID_RETIRADOS, appends the cargo condition and the UUNN value, and
                // sorts by client name.
                String sql = "select TOP 100  ID"

                        + ",EXPEDIENTE"
                        + ",[DNI_CLI]"
                        + ",[NOM_CLIENTE]"
                        + ",[IMPORTE_SOL]"
                        + ",[TIPOVENTA]"
                        + ",[ESTADO]"
                        + ",[SUB_ESTADO]"
                        + ",[FECHA_ESTADO]"
                        + ",[OBS_COMENT]"
                        + ",[FECHA_DESEM]"
                        + ",[WF_ESTADO]"
                        + ",[DPS]"
                        + ",[RAZON_SOCIAL]"
                        + ",[OFICINA]"
                        + ",[CELULAR]"

                        + ",[ZONA]"
                        + ",[AGENCIA]"

                        + ",[SUPERVISOR]"
                        + ",[AUDITOR]"
                        + ",[VALIDADO_PDV]"

                        +" from" +
                        " TABLERO_DETALLE_OP WHERE " +
                        "ID NOT IN " +
                        "(     SELECT ID FROM TABLERO_ID_RETIRADOS WHERE FLAG = '1' ) "

                        + sql_grupo

                        +  " AND UUNN = '" + UUNN + "' "

                        + " ORDER BY NOM_CLIENTE ASC";

                // A plain Statement is used because every value is already concatenated into the
                // SQL text.
                Statement st = con.createStatement();
                ResultSet rsInicial = st.executeQuery(sql);
                int i = 0;
                while (rsInicial.next()) {

                    DATA_TO_SHOW[i][0] = rsInicial.getString("ID");
                    DATA_TO_SHOW[i][1] = rsInicial.getString("EXPEDIENTE");
                    DATA_TO_SHOW[i][2] = rsInicial.getString("DNI_CLI");
                    DATA_TO_SHOW[i][3] = rsInicial.getString("NOM_CLIENTE");
                    DATA_TO_SHOW[i][4] = rsInicial.getString("IMPORTE_SOL");
                    DATA_TO_SHOW[i][5] = rsInicial.getString("TIPOVENTA");
                    DATA_TO_SHOW[i][6] = rsInicial.getString("ESTADO");
                    DATA_TO_SHOW[i][7] = rsInicial.getString("SUB_ESTADO");
                    DATA_TO_SHOW[i][8] = rsInicial.getString("FECHA_ESTADO");
                    DATA_TO_SHOW[i][9] = rsInicial.getString("OBS_COMENT");
                    DATA_TO_SHOW[i][10] = rsInicial.getString("FECHA_DESEM");
                    DATA_TO_SHOW[i][11] = rsInicial.getString("WF_ESTADO");
                    DATA_TO_SHOW[i][12] = rsInicial.getString("DPS");
                    DATA_TO_SHOW[i][13] = rsInicial.getString("RAZON_SOCIAL");
                    DATA_TO_SHOW[i][14] = rsInicial.getString("OFICINA");
                    DATA_TO_SHOW[i][15] = rsInicial.getString("CELULAR");

                    DATA_TO_SHOW[i][16] = rsInicial.getString("ZONA");
                    DATA_TO_SHOW[i][17] = rsInicial.getString("AGENCIA");

                    DATA_TO_SHOW[i][18] = rsInicial.getString("SUPERVISOR");
                    DATA_TO_SHOW[i][19] = rsInicial.getString("AUDITOR");
                    DATA_TO_SHOW[i][20] = rsInicial.getString("VALIDADO_PDV");

                    i++;
                }

            }


            // Column widths default to 200 dp each. The overrides below give 100 to ID,
            // EXPEDIENTE, IMPORTE and TIPO, 150 to DNI, 300 to CLIENTE and OFICINA, and 600 to the
            // comment column.
            tb.setColumnCount(CABECERAS.length);
            tb.setHeaderBackgroundColor(Color.parseColor("#ffffff"));
            TableColumnDpWidthModel columnModel = new TableColumnDpWidthModel(getContext(), CABECERAS.length, 200);

            columnModel.setColumnWidth(0, 100);
            columnModel.setColumnWidth(1, 100);
            columnModel.setColumnWidth(2, 150);
            columnModel.setColumnWidth(3, 300);
            columnModel.setColumnWidth(4, 100);
            columnModel.setColumnWidth(5, 100);
            columnModel.setColumnWidth(9, 600);
            columnModel.setColumnWidth(14, 300);
            tb.setColumnModel(columnModel);




            tb.setHeaderAdapter(new SimpleTableHeaderAdapter(getActivity(), CABECERAS));
            // First data adapter; BUSQUEDA later replaces it, but the header adapter and the click
            // listener stay in place.
            tb.setDataAdapter(new SimpleTableDataAdapter(getActivity(), DATA_TO_SHOW));



            // Added once, so it also handles rows from later searches. It receives the clicked
            // row's String[] in DATA_TO_SHOW column order.
            tb.addDataClickListener(

               new TableDataClickListener<String[]>() {
                    @Override
                    public void onDataClicked(int rowIndex, String[] x) {

                        // The indexes follow the SELECT order, for example 6 is ESTADO, 16 is
                        // ZONA, 17 is AGENCIA and 20 is VALIDADO_PDV; changing that order requires
                        // changing these.
                        displayDialog(
                                    x[0]// id
                                    , x[6] // estado
                                    , x[4] // importe
                                    , x[9] // obs
                                    , x[2]   // dni cliente
                                    , x[16]// zona
                                    , x[17]// sede
                                    , x[20]// promotor
                                    , x[3]//nombre cliente
                                    , x[1]//nro expediente
                                    , x[11]//formalizado
                                    , x[5]//tipo operacion
                                    , x[12]//DPS
                                    , x[18]//supervisor
                                    );



                    }
                }


            );



        } catch (Exception ex) {
            Toast.makeText(getActivity(),ex.getMessage(),Toast.LENGTH_SHORT).show();
        }



        return view;
    }


    // dialogo flotante
    private void displayDialog(
                                 String ID // id
                                , String Resultado // estado
                                , String importe // importe
                                , String observacion // obs
                                , String dni_cli // dni cliente
                                , String Zona // zona
                                , String Sede // sede
                                , String Promotor // promotor
                                , String nombrecliente //nombre cliente
                                , String expediente //nro expediente
                                , String formalizado //formalizado
                                , String tipo //tipo operacion
                                , String dps //DPS
                                , String SdV //Supervisor de venta
                                ) {


        // A new dialog is built on every tap. Its widgets are stored in the fragment fields, and
        // the save listener reads those fields, so they always point at the dialog opened last.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setTitle("NUEVA ACTIIVIDAD DATA");
        dialog.setContentView(R.layout.fragment_bandeja_entrada_dialogo);

        sp_actividad = dialog.findViewById(R.id.sp_resultadoUpdate);
        et_observacion = dialog.findViewById(R.id.propEditTxt);
        et_importe = dialog.findViewById(R.id.destEditTxt);
        saveBtn = dialog.findViewById(R.id.saveBtn);

        // Activity options. Every real entry carries tab padding, which is why Registrar trims
        // before its prefix checks. The placeholder at index 0 trims to a text that matches no
        // prefix, so saving it yields RECHAZADA and OTROS.
        ArrayList<String> actividades = new ArrayList<String>();
        actividades.add("<<SELECCIONE>>");
        actividades.add("	ACEPTA OFERTA DXP	");
        actividades.add("	ACEPTA OFERTA PLD	");
        actividades.add("	AGENDADO - VOLVER A LLAMAR 	");
        actividades.add("	AGENDADO - ENVIARA BOLETAS	");
        actividades.add("	NO ACEPTA POR TASA	");
        actividades.add("	NO ACEPTA POR PLAZO	");
        actividades.add("	NO ACEPTA POR MONTO LINEA	");
        actividades.add("	NO ACEPTA MALA EXPERIENCIA BBVA (ESPECIFICAR)	");
        actividades.add("	NO ACEPTA NO USA - NO NECESITA EL PRODUCTO	");
        actividades.add("	NO ACEPTA TIENE MEJOR OFERTA VALOR EN OTRO BANCO (ESPECIFICAR TASA DE OTRO BANCO SOLO NUMERO SIN %)	");
        actividades.add("	NO CALIFICA - INGRESOS MENORES	");
        actividades.add("	NO CALIFICA - YA NO LABORA   PERDIÓ TRABAJO	");
        actividades.add("	NO CALIFICA - BURO   INF FINANCIERA	");
        actividades.add("	NO CALIFICA - ENDEUDAMIENTO MAYOR A LO PERMITIDO POR POLITICA DE CONVENIO	");
        actividades.add("	NO CALIFICA - MONTO OFRECIDO NO CUBRE DEUDA TOTAL A SUBROGAR	");
        actividades.add("	NO DESEA RECIBIR LLAMADAS (PROPENSO INDECOPI)	");
        actividades.add("	NO DA CONSETIMIENTO PARA LA LLAMADA	");
        actividades.add("	INUBICABLE - CLIENTE OCUPADO   SE DEJÓ MENSAJE A TERCERO	");
        actividades.add("	INUBICABLE - INTERFERENCIA LLAMADA (SEÑAL)	");
        actividades.add("	INUBICABLE - TELÉFONO ERRADO(NO LE PERTENECE EL TELÉFONO)	");
        actividades.add("	INUBICABLE - NO CONTESTA	");
        actividades.add("	INUBICABLE - FAX  GRABADORA - OCUPADO	");
        actividades.add("	INUBICABLE - TELÉFONO FUERA DE SERVICIO  SUSPENDIDO	");
        actividades.add("	INUBICABLE - TIPIFICACIÓN AUTOMÁTICA - RECHAZO MARCADOR	");
        actividades.add("	SIN GESTIÓN - DATA INVÁLIDA (INCOMPLETA  ERRADA)	");
        actividades.add("	SIN GESTIÓN - SIN INTENTO DE LLAMADA	");
        actividades.add("	OTROS	");

        ArrayAdapter<String> adaptador = new ArrayAdapter<String>(getContext(),android.R.layout.simple_spinner_item,actividades);
        sp_actividad.setAdapter(adaptador);

        // Starts on the placeholder so the user must choose explicitly.
        sp_actividad.setSelection(0);

        // Prefills the amount and comment from the clicked row; unedited values are sent back to
        // Registrar as they were.
        et_importe.setText(importe);
        et_observacion.setText(observacion);



        // On save, passes the edited activity, amount and comment plus the row's context.
        // Resultado is the ESTADO the row had when it was listed and becomes Anterior_a_llamar in
        // Registrar.
        saveBtn.setOnClickListener(new View.OnClickListener() {

                                       @Override

                                       public void onClick(View v) {

                                           Registrar( ID // id
                                                   , sp_actividad.getSelectedItem().toString() // estado
                                                   , et_importe.getText().toString() // importe
                                                   , et_observacion.getText().toString() // obs
                                                   , dni_cli   // dni cliente
                                                   , Zona// zona
                                                   , Sede// sede
                                                   , Promotor// Promotor
                                                   , nombrecliente//nombre cliente
                                                   , expediente //nro expediente
                                                   , formalizado //formalizado
                                                   , tipo //tipo operacion
                                                   , dps //dps operacion
                                                   , SdV //supervisor
                                                   , Resultado//resultado antes de llamar encuesta
                                           );
                                       }



                                   }

        );



        // Shows the dialog; nothing else runs until the user presses save.
        dialog.show();

    }

    // METODO PARA REGISTRAR LA ACTUALIZACION
    public void Registrar (String ID // id
                        , String Actividad
                        , String Importe
                        , String Observacion
                        , String dni_cli // dni cliente
                        ,String Zona// zona
                        , String Sede// sede
                        , String Promotor// promotor
                        , String nombrecliente //nombre cliente
                        , String expediente //nro expediente
                        , String formalizado //formalizado
                        , String tipo //tipo operacion
                        , String dps // dps
                        , String iSdV// Supervisor...
                        , String Anterior_a_llamar) {

        // Derives estado and sub-estado, validates, picks one of two UPDATE statements by the
        // previous state, runs it, and only then mails. Any exception here, such as a non-numeric
        // amount, skips the write and the mail and shows a toast.
        try {

            // Estado comes from the trimmed activity prefix. ACEPTA OFERTA gives PDV DOCUMENTANDO;
            // either AGENDADO option gives PDV PROSPTECTANDO; everything else, including NO
            // ACEPTA, NO CALIFICA, INUBICABLE, SIN GESTIÓN, OTROS and the placeholder, gives
            // RECHAZADA.
            String estado = "";
            // Sub-estado mapping: ACEPTA OFERTA gives PND. RESPUESTA, VOLVER A LLAMAR gives
            // PROXIMA CITA, ENVIARA BOLETAS gives INTERESADO, NO ACEPTA and NO CALIFICA give NO
            // CALIFICA, and the rest give OTROS. For example, the tab-padded "NO CALIFICA -
            // INGRESOS MENORES" ends as RECHAZADA with NO CALIFICA.
            String subestado = "";


            // Device-local timestamp, used only in the comment prefix of the second UPDATE branch.
            Date date = new Date();
            DateFormat hourdateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String FechaHraActual = hourdateFormat.format(date);

            //calcular el estado


            if (Actividad.trim().startsWith("ACEPTA OFERTA")) {
                estado="PDV DOCUMENTANDO";
            } else {
                if (
                    Actividad.trim().startsWith("AGENDADO - VOLVER A LLAMAR")||
                    Actividad.trim().startsWith("AGENDADO - ENVIARA BOLETAS")) {
                        estado="PDV PROSPTECTANDO";
                    } else {
                            if (
                                Actividad.equals("DE VACACIONES")||
                                Actividad.trim().startsWith("NO ACEPTA")) {
                                    estado="RECHAZADA";
                                } else {
                                        if (
                                            Actividad.trim().startsWith("NO CALIFICA")) {
                                                estado="RECHAZADA";
                                            } else {
                                                estado="RECHAZADA";
                                            }
                                        }
                                }

                    }


            //calcular el subestado

            if (Actividad.trim().startsWith("ACEPTA OFERTA")) {
                subestado="PND. RESPUESTA";
            } else {
                if (
                    Actividad.trim().startsWith("AGENDADO - VOLVER A LLAMAR")) {
                        subestado="PROXIMA CITA";
                    } else {
                        if (
                            Actividad.trim().startsWith("AGENDADO - ENVIARA BOLETAS")) {
                                subestado="INTERESADO";
                            } else {
                                if (
                                    Actividad.equals("DE VACACIONES")||
                                    Actividad.trim().startsWith("NO ACEPTA")) {
                                        subestado="NO CALIFICA";
                                    } else {
                                        if (
                                            Actividad.trim().startsWith("NO CALIFICA")) {
                                                subestado="NO CALIFICA";
                                            } else {
                                                subestado="OTROS";
                                            }
                                        }
                                }

                    }
            }

            // validaciones





            int importe = 0;
            // An empty amount counts as 0. Otherwise it is parsed as a double and truncated, so
            // "1500.75" becomes 1500.
            if (!Importe.equals("")) {
                importe = (int) Double.parseDouble(Importe);
            }

        // BLOQUEAR SI ES MAYOR QUE IMPORTE

            if (importe>180000 && (tipo.equals("DXP")|tipo.equals("PLD")|tipo.equals("PH"))) {
                // Reached when the truncated amount exceeds 180000 for DXP, PLD or PH: 180000
                // passes and 180001 stops here before any SQL is built.
                showToastMessage("El importe no puede ser mayor a 150,000!",50000);
                return;

            }

            //el estado a partir de desembolsado es final
            if (Anterior_a_llamar.equals("DESEMBOLSADO") | Anterior_a_llamar.equals("RECHAZADA")) {
                // Rows listed as DESEMBOLSADO or RECHAZADA stop here. The check uses the estado
                // from the listing, not the database's current value.
                showToastMessage("No puede modificar la operación!",50000);
                return;

            }

            // sql and obsParam are chosen together; both statements contain exactly one ?, for the
            // observation, so index 1 is always bound below.
            String sql = "";
            // valor del parametro de la observacion
            String obsParam = "";

            //sql pdv documentando

            if (Anterior_a_llamar.equals("PDV DOCUMENTANDO") | Anterior_a_llamar.equals("PDV PROSPTECTANDO")){
                // Branch for rows already in a PDV state. It overwrites ESTADO, SUB_ESTADO,
                // IMPORTE_SOL and OBS_COMENT, stamps AUDITOR, and derives MES, AÑO, AÑO_MES and
                // FECHA_ESTADO from @FECHA, which is server time minus 5 hours. MES zero-pads the
                // month, so 3 becomes '003' and RIGHT keeps '03'. The INSERT then copies the
                // updated row into the log table.
                sql = " SET NOCOUNT OFF; " +
                        "DECLARE @FECHA DATETIME " +
                        " SET @FECHA = DATEADD(hh, -5, getDate()) " +
                        " update [dbo].[TABLERO_DETALLE_OP] "
                        + " set"
                        + " [ESTADO] = '" + estado + "'   "
                        + " ,[SUB_ESTADO] = '" + subestado + "'   "
                        + " ,[MES] = RIGHT('00'+CONVERT(NVARCHAR,MONTH(@FECHA )),2)   "
                        + " ,[AÑO] = YEAR(DATEADD(hh, -5,  @FECHA ))   "
                        + " ,[AÑO_MES] = CONVERT(NVARCHAR,YEAR( @FECHA ))+RIGHT('00'+CONVERT(NVARCHAR,MONTH(@FECHA)),2)   "
                        + " ,[FECHA_ESTADO] = DATEADD(hh, -5,  @FECHA )   "


                        + " ,[AUDITOR] = '" + VariablesGlobales.getInstance().Usuario + "'   "

                        + " ,[IMPORTE_SOL] = '" + Importe + "'   "
                        + " ,[OBS_COMENT] = ? "

                        + " where ID = " + ID
                        + " INSERT INTO [TABLERO_DETALLE_OP_LOG] SELECT * FROM [TABLERO_DETALLE_OP] WHERE ID = " + ID + ""
                ;
                // In this branch the comment is replaced outright by the user's text.
                obsParam = Observacion;

            }else {

                 // Branch for every other previous state: ESTADO, SUB_ESTADO and IMPORTE_SOL are
                 // left as stored. Only the dates and auditor change, and the new note is
                 // prepended to OBS_COMENT. SUBSTRING with start 0 and length 999 keeps at most
                 // 998 characters, because SQL Server counts positions from 1.
                 sql = " SET NOCOUNT OFF; " +
                        "DECLARE @FECHA DATETIME " +
                        " SET @FECHA = DATEADD(hh, -5, getDate()) " +
                        " update [dbo].[TABLERO_DETALLE_OP] "
                        + " set"
                        + " [MES] = RIGHT('00'+CONVERT(NVARCHAR,MONTH(@FECHA )),2)   "
                        + " ,[AÑO] = YEAR(DATEADD(hh, -5,  @FECHA ))   "
                        + " ,[AÑO_MES] = CONVERT(NVARCHAR,YEAR( @FECHA ))+RIGHT('00'+CONVERT(NVARCHAR,MONTH(@FECHA)),2)   "
                        + " ,[FECHA_ESTADO] = DATEADD(hh, -5,  @FECHA )   "


                        + " ,[AUDITOR] = '" + VariablesGlobales.getInstance().Usuario + "'   "

                        +" ,[OBS_COMENT] = SUBSTRING(? + OBS_COMENT,0,999)"

                        +" where ID = " + ID
                        + " INSERT INTO [TABLERO_DETALLE_OP_LOG] SELECT * FROM [TABLERO_DETALLE_OP] WHERE ID = " + ID + ""
                ;
                // Produces "(<fecha> <usuario>) RESP: <text> ( OBS ANT ) ", and the previous
                // comment follows it in the database.
                obsParam = "(" + FechaHraActual +" "+ VariablesGlobales.getInstance().Usuario + ")"
                        +" RESP: " + Observacion +" ( OBS ANT ) ";

            }
            //MENSAJE VALIDACION


            if(
                (
                    estado.equals("") |
                    Importe.equals("")
                ) & (
                    Anterior_a_llamar.equals("PDV DOCUMENTANDO") | Anterior_a_llamar.equals("PDV PROSPTECTANDO")
                )
            ){

                // Applies only to rows listed in a PDV state. Estado always gets a value from the
                // mapping above, so an empty amount box is what stops the save here.
                showToastMessage("La actividad y el importe son obligatorios!",50000);
                return;

            }



            // Update and log insert run in one call on a fresh connection. If it throws, the outer
            // catch skips the success toast and the mail.
            try (Connection con = conexionDB()) {
                PreparedStatement pStmt = con.prepareStatement(sql);
                pStmt.setString(1, obsParam);
                pStmt.executeUpdate();
            }



            // Shown only after the update ran without an exception.
            showToastMessage("Se registró correctamente!",5000);
            // The mail uses the newly computed estado and sub-estado even in the branch that did
            // not store them.
            sendMessage(dni_cli // dni cliente
                    ,Zona// zona
                    ,Sede// sede
                    ,Promotor// promotor
                    ,estado
                    ,subestado
                    ,nombrecliente//nombre cliente
                    ,expediente //nro expediente
                    ,Observacion //observacion
                    ,formalizado //formalizado
                    ,Importe //importe
                    ,tipo //tipo
                    ,dps // dps
                    ,iSdV  // sdv
            );

        } catch (Exception ex){
            // Reports parse, SQL or connection failures from Registrar.
            Toast.makeText(getContext(),ex.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    //envio automatico a correo

    public void sendMessage(
            String dni_cli // dni cliente
            ,String Zona// zona
            ,String Sede// sede
            ,String Promotor// promotor
            ,String estado
            ,String subestado
            ,String nombrecliente//nombre cliente
            ,String expediente //nro expediente
            ,String Observacion //observacion
            ,String formalizado //formalizado
            ,String Importe //importe
            ,String tipo //tipo
            ,String dps // dps
            ,String iSdV  // sdv


    ){


        // Keys toP1 to toP10, from, fromname, subject and html are the ones SendEmailWithSendGrid
        // reads.
        Hashtable<String,String> mailinfo = new Hashtable<>();

        // Holds at most ten recipients. An eleventh row would throw inside the loop, which the
        // catch reports, and the first ten are kept.
        String[] correos = new String[10];
        // recojo los correos en un try para no repetir mas
        try (Connection con = conexionDB()) {

            // Stored procedure taking the promoter, the current user's full name, the DNI, zona
            // and sede; each returned row supplies one CORREO.
            String sql = "EXEC TRAER_CORREOS_APP ?,?,?,?,?";

            PreparedStatement pStmt = con.prepareStatement(sql);
            pStmt.setString(1, Promotor);
            pStmt.setString(2, VariablesGlobales.getInstance().Nombre_completo);
            pStmt.setString(3, dni_cli);
            pStmt.setString(4, Zona);
            pStmt.setString(5, Sede);

            ResultSet rs = pStmt.executeQuery();

            int i = 0;

            while (rs.next()) {
                correos[i] = rs.getString("CORREO");
                i++;
            }

        } catch (Exception ex){
            // A lookup failure is only toasted; the mail still goes out with whatever addresses
            // were collected, and empty slots remain null.
            Toast.makeText(getActivity(),ex.toString(),Toast.LENGTH_LONG).show();
        }
        // FIN DE LA RECOLECCION DEL CORREO


        Date date = new Date();
        // Device-local time printed in the FECHA row of the mail.
        DateFormat hourdateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String FechaHraActual = hourdateFormat.format(date);


        // Body is a table of expediente and formalizado, DNI and client, amount and type, estado
        // and sub-estado, date, observation, DPS, promoter and supervisor, followed by a fixed
        // signature and confidentiality notice.
        String html ="<html>"
                +" <body>"
                + "<font color=\"darkblue\">La operación fue realizada por: <strong>"+VariablesGlobales.getInstance().Nombre_completo+"</strong></font><br><br> "
                + " <table width=\"75%\"  border=\"1\" cellspacing=\"1\" cellpadding=\"1\"> "
                + " <tr> "
                + "   <th align=\"left\"><font color=\"\"darkblue\">EXPEDIENTE</font></th> "
                + "   <th align=\"center\">"+expediente+"</th> "
                + "   <th align=\"left\"><font color=\"\"darkblue\"> ESTADO FORMALIZADO</font></th> "
                + "   <th align=\"left\">"+formalizado+"</th> "
                + " </tr> "
                + " <tr> "
                + "   <th align=\"left\"><font color=\"darkblue\">DNI</font></th> "
                + "   <th align=\"center\">"+dni_cli+"</th> "
                + "   <th align=\"left\"><font color=\"darkblue\">CLIENTE</font></th> "
                + "   <th align=\"left\">"+nombrecliente+"</th> "
                + " </tr> "
                + " <tr> "
                + "   <th align=\"left\"><font color=\"darkblue\">IMPORTE</font></th> "
                + "   <th align=\"center\">"+Importe+"</th> "
                + "   <th align=\"left\"><font color=\"darkblue\">TIPO OP</font></th> "
                + "   <th align=\"left\">"+tipo+"</th> "
                + " </tr> "
                + " <tr> "
                + "   <th align=\"left\"><font color=\"darkblue\">ESTADO</font></th> "
                + "   <th align=\"center\">"+estado+"</th> "
                + "   <th align=\"left\"><font color=\"darkblue\">SUB ESTADO</font></th> "
                + "   <th align=\"left\">"+subestado+"</th> "
                + " </tr> "
                + " <tr> "
                + "   <th align=\"left\"><font color=\"darkblue\">FECHA</font></th> "
                + "   <td colspan=\"1\" align=\"center\"><strong>"+FechaHraActual+"</strong></td> "
                + " </tr> "
                + " <tr> "
                + "   <th align=\"left\"><font color=\"darkblue\">OBSERVACIÓN</font></th>\n"
                + "   <td colspan=\"3\" align=\"center\"><strong>"+Observacion+"</strong></td>\n"
                + " </tr> "
                + " <tr> "
                + "   <th align=\"left\"><font color=\"darkblue\">ESTADO DPS</font></th>\n"
                + "   <td colspan=\"1\"  align=\"center\"><strong>"+dps+"</strong></td>\n"
                + " </tr> "
                + " <tr> "
                + "   <th align=\"left\"><font color=\"darkblue\">PROMOTOR</font></th>\n"
                + "   <td colspan=\"2\" align=\"center\"><strong>"+Promotor+"</strong></td> "
                + " </tr> "
                + " <tr> "
                + "   <th align=\"left\"><font color=\"darkblue\">SUPERVISOR</font></th>\n"
                + "   <td colspan=\"1\"  align=\"center\"><strong>"+iSdV+"</strong></td>\n"
                + " </tr></table><br><br>"
                + "<img src=\"https://img.example/firma.jpg\" style=\"max-width:100%;width:auto;height:auto;\"><br>"
                + "<font color=\"darkblue\">Av. Ejemplo 100 Of. 200 – Distrito. Ciudad, País</font>"
                + "<br>"
                + "<span>"
                + "<a  href=\"http://www.empresa.example/\" target=\"_parent\">Web Oficial:  https://www.empresa.example</a>"
                + "</span>"
                + "<br> "
                + "<span>"
                + "<a  href=\"https://linkedin.example/company/empresa/\" target=\"_parent\">Linkedin:  https://linkedin.example/company/empresa/</a>\n"
                + " </span><br>"
                + " <span>"
                + "<a  href=\"https://facebook.example/empresa/\"  target=\"_parent\">Facebook:  https://facebook.example/empresa/</a>"
                + "</span>"
                + "<br>"
                + "<br>"
                + "<font color=\"darkblue\">Aviso de Confidencialidad:</font>"
                + "\n"
                + "<br>"
                + "<font color=\"darkblue\">Este correo electrónico y/o el  material adjunto es para uso exclusivo de la persona o entidad a la que\n" +
                "  expresamente se le ha enviado, y puede contener información confidencial o\n" +
                "  material privilegiado. Si usted no es el destinatario legítimo del mismo, por\n" +
                "  favor repórtelo inmediatamente al remitente del correo y bórrelo. Cualquier\n" +
                "  revisión, retransmisión, difusión o cualquier otro uso de este correo, por\n" +
                "  personas o entidades distintas a las del destinatario legítimo, queda\n" +
                "  expresamente prohibido. Este correo electrónico no pretende ni debe ser\n" +
                "  considerado como constitutivo de ninguna relación legal, contractual o de\n" +
                "  otra índole similar, en consecuencia, no genera obligación alguna a cargo de\n" +
                "  su emisor o su representada. En tal sentido, nada de lo señalado en esta\n" +
                "  comunicación o en sus anexos podrá ser interpretado como una recomendación\n" +
                "  sobre los riesgos o ventajas económicas, legales, contables o tributarias, o\n" +
                "  sobre las consecuencias de realizar o no determinada transacción\n"
                +"</font>"

                + " </body>"
                + "</html>";

        // A null slot makes toString throw, and the catch stores an empty string instead.
        // Hashtable rejects null values, so this keeps every toP key present for the sender; the
        // same pattern repeats for all ten slots.
        try{
            mailinfo.put("toP1",correos[0].toString());
        }catch (Exception e){
            mailinfo.put("toP1","");

        }

        try{
            mailinfo.put("toP2",correos[1].toString());
        }catch (Exception e){
            mailinfo.put("toP2","");

        }


        try{
            mailinfo.put("toP3",correos[2].toString());
        }catch (Exception e){
            mailinfo.put("toP3","");

        }

        try{
            mailinfo.put("toP4",correos[3].toString());
        }catch (Exception e){
            mailinfo.put("toP4","");

        }

        try{
            mailinfo.put("toP5",correos[4].toString());
        }catch (Exception e){
            mailinfo.put("toP5","");

        }

        try{
            mailinfo.put("toP6",correos[5].toString());
        }catch (Exception e){
            mailinfo.put("toP6","");

        }

        try{
            mailinfo.put("toP7",correos[6].toString());
        }catch (Exception e){
            mailinfo.put("toP7","");

        }

        try{
            mailinfo.put("toP8",correos[7].toString());
        }catch (Exception e){
            mailinfo.put("toP8","");

        }

        try{
            mailinfo.put("toP9",correos[8].toString());
        }catch (Exception e){
            mailinfo.put("toP9","");

        }

        try{
            mailinfo.put("toP10",correos[9].toString());
        }catch (Exception e){
            mailinfo.put("toP10","");

        }

        // Fixed sender address and display name.
        mailinfo.put("from", "sgcapp@mail.example");
        mailinfo.put("fromname", "Empresa: SGCApp - GESTIÓN COMERCIAL");
        // Subject has the form "type/amount: estado - dni name", for example "DXP/1500: PDV
        // DOCUMENTANDO - ...".
        mailinfo.put("subject",tipo+"/"+Importe+": "+estado+" - "+dni_cli+" "+nombrecliente); // asunto
        mailinfo.put("html", html); // texto con html

        // A new task per mail, since an AsyncTask instance can execute only once.
        SendEmailWithSendGrid sender = new SendEmailWithSendGrid();


        try {
            // get() blocks the calling UI thread until doInBackground returns, so the send is
            // effectively synchronous; the returned string is toasted.
            String result = sender.execute(mailinfo).get();
            Toast.makeText(getActivity(),result,Toast.LENGTH_LONG).show();
        } catch (InterruptedException e) {
            // Interruption while waiting; the send outcome is unknown and only the exception text
            // is shown.
            e.printStackTrace();
            Toast.makeText(getActivity(),e.toString(),Toast.LENGTH_LONG).show();
        } catch (ExecutionException e) {
            // Wraps any exception thrown by doInBackground, including failures inside
            // sendgrid.send.
            e.printStackTrace();
            Toast.makeText(getActivity(),e.toString(),Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Builds and sends one SendGrid message from the Hashtable produced by sendMessage, using the
     * credentials supplied by Credenciales.
     */
    private class SendEmailWithSendGrid extends
            AsyncTask<Hashtable<String, String>, Void, String> {
        @Override
        protected String doInBackground(Hashtable<String, String>... mailinfo) {
            // Only the first argument is read, and sendMessage passes exactly one.
            Hashtable<String, String> info = mailinfo[0];

            Credenciales credencialesdegrid = new Credenciales();
            SendGrid sendgrid = new SendGrid(credencialesdegrid.getUsername(),credencialesdegrid.getPassword());

            // ENVIO MULTIPLE
            sendgrid.addTo(info.get("toP1"));
            // All ten slots are added, including empty strings for the ones that had no address.
            sendgrid.addTo(info.get("toP2"));
            sendgrid.addTo(info.get("toP3"));
            sendgrid.addTo(info.get("toP4"));
            sendgrid.addTo(info.get("toP5"));
            sendgrid.addTo(info.get("toP6"));
            sendgrid.addTo(info.get("toP7"));
            sendgrid.addTo(info.get("toP8"));
            sendgrid.addTo(info.get("toP9"));
            sendgrid.addTo(info.get("toP10"));

            sendgrid.setFrom(info.get("from"));
            sendgrid.setFromName(info.get("fromname"));
            sendgrid.setSubject(info.get("subject"));
            sendgrid.setHtml(info.get("html"));

            // Returns SendGrid's response string, which sendMessage shows as a toast.
            return sendgrid.send();
        }

    }


    // metodo flotante - MENSAJE FLOTANTE

    public void showToastMessage(String message,final int time) {
        // Shows a short toast and schedules its cancel after time milliseconds.
        final Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        toast.show();

        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, time);
    }






    /**
     * Opens a new jTDS SQL Server connection on every call, and the caller must close it; all
     * callers here use try-with-resources. On any failure it shows a toast and returns null, so
     * callers fail on their first statement and report that through their own catch.
     */
    public Connection conexionDB(){

        Connection cnn = null;

        try
        {
            // permitAll lets this network call run on the main thread, and the policy stays set
            // for that thread after this method returns.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // Loads the jTDS driver class by name so DriverManager can resolve the jdbc:jtds URL.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();

            cnn = DriverManager.getConnection("jdbc:jtds:sqlserver://sqlserver.example:1433;databaseName=APPDB;" +
                "user=DB_USER" +
                ";password=DB_PASSWORD" +
                ";ssl=authenticate" +
                ";loginTimeout=60");

        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return cnn;
    }

    public void onButtonPressed(Uri uri) {
        // Calls the host only while attached; after onDetach the listener is null and the call is
        // ignored.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host activity does not implement the callback interface.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so no callback reaches a detached activity.
        mListener = null;
    }

    /**
     * Callback the host activity must implement to receive a Uri from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
