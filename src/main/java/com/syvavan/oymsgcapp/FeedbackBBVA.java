/*
 * Records the outcome of a client contact. buscardni looks up the typed document, fills the client
 * name and keeps the row's PERIODO in the shared field val. Registrar then validates the form and
 * passes val, the form values and the session Codigo to a stored procedure. The two spinner
 * listeners enable the amount field only for accepted-offer outcomes and the phone field only for
 * the other-number contact type, while limpiar resets the form after a search and after a
 * successful save. All database calls run on the UI thread through conexionDB.
 */
package com.syvavan.oymsgcapp;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class FeedbackBBVA extends Fragment {

    Spinner sp_resultado, sp_tipocontact;
    Button btn_registra,btn_buscardni ;
    EditText et_doc,et_COMENTARIO,et_nombre,et_monto,et_celular;
    /**
     * PERIODO of the last searched client, sent as the procedure's first parameter. It is "0"
     * before any search and after a search with no match. limpiar does not reset it, so it keeps
     * the last searched value until the next search.
     */
    String val="0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        // Index 0 is a placeholder that Registrar rejects. Outcomes are matched by the prefix
        // "ACEPTO OFERTA", so the first three real options all enable and require the amount.
        final ArrayList<String> resultado = new ArrayList<String>();
        resultado.add("<<SELECCIONE>>");
        resultado.add("ACEPTO OFERTA");
        resultado.add("ACEPTO OFERTA - PENDIENTE DE FIRMA");
        resultado.add("ACEPTO OFERTA -DOCUMENTANDO");
        resultado.add("INUBICABLE");
        resultado.add("LO ESTA PENSANDO / EVALUANDO");
        resultado.add("NO CALIFCA - CALIF SBS");
        resultado.add("NO CALIFCA - CONDICION LABORAL");
        resultado.add("NO CALIFCA - POR BURO");
        resultado.add("NO CALIFCA - POR CONYUGUE");
        resultado.add("NO CALIFCA - POR EDAD");
        resultado.add("NO CALIFCA - POR NIVEL DE RIESGO");
        resultado.add("NO CALIFCA - POR ZONA PELIGROSA");
        resultado.add("NO CALIFCA - PPCC ");
        resultado.add("NO CALIFCA - RCI BOLETA");
        resultado.add("NO CALIFCA - RCI GLOBAL");
        resultado.add("NO DESEA - POR MONTO");
        resultado.add("NO DESEA - POR TASA");
        resultado.add("NO DESEA -PREFIERE OTRO BCO");
        resultado.add("PROXIMA CITA / VOLVER A LLAMAR");
        resultado.add("SOBREENDEUDADO");
        resultado.add("YA LO ESTAN ATENDIENDO");

        // The "OTRO NÚMERO" literal here must match exactly the text tested in the contact-type
        // listener and in Registrar.
        final ArrayList<String> tipo = new ArrayList<String>();
        tipo.add("<<SELECCIONE>>");
        tipo.add("CELULAR 1");
        tipo.add("CELULAR 2");
        tipo.add("CELULAR 3");
        tipo.add("TELEFONO 1");
        tipo.add("TELEFONO 2");
        tipo.add("TELEFONO 3");
        tipo.add("OTRO NÚMERO");
        tipo.add("PRESENCIAL");


        View vista=inflater.inflate(R.layout.fragment_feedback_bbv, container, false);
        sp_resultado  = vista.findViewById(R.id.ResultadoFeedbackBBVA);
        ArrayAdapter<String> adp_result = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, resultado);
        sp_resultado.setAdapter(adp_result);



        sp_tipocontact  = vista.findViewById(R.id.celularbbva);
        ArrayAdapter<String> adp_telef = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, tipo);
        sp_tipocontact.setAdapter(adp_telef);


        et_doc  = vista.findViewById(R.id.et_docBBVA);
        et_COMENTARIO  = vista.findViewById(R.id.et_comentarioBBVA);
        sp_resultado  = vista.findViewById(R.id.ResultadoFeedbackBBVA);
        et_nombre  = vista.findViewById(R.id.et_ClienteBBVA);
        et_monto  = vista.findViewById(R.id.importeOperacionBBVA);
        et_celular  = vista.findViewById(R.id.et_nrocelularBBVA);
        btn_registra  = vista.findViewById(R.id.btn_registrarBBVA);
        btn_buscardni = vista.findViewById(R.id.btn_buscardniBBVA);



        // Both fields start disabled and are enabled only by the spinner listeners below.
        et_monto.setEnabled(false);
        et_celular.setEnabled(false);


        // A Spinner also reports its initial selection once it is laid out, so this listener runs
        // at startup with the placeholder and leaves the phone field disabled.
        sp_tipocontact.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String seleccion = parent.getItemAtPosition(pos).toString();
                if(seleccion.equals("OTRO NÚMERO")) {
                    et_celular.setEnabled(true);
                    TextView val1 = getView().findViewById(R.id.et_nrocelularBBVA);
                    // Enabling the field clears it for typing. Disabling it writes a single space,
                    // and that space is what Registrar sends as the phone for any other contact
                    // type.
                    val1.setText("");
                }else {
                    TextView val1 = getView().findViewById(R.id.et_nrocelularBBVA);
                    val1.setText(" ");
                    et_celular.setEnabled(false);



                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }

        });





        sp_resultado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String seleccion = parent.getItemAtPosition(pos).toString();

                // The prefix test covers all three accepted-offer variants. As with the phone
                // field, the disabled amount holds a single space that is passed to the procedure.
                if(seleccion.startsWith("ACEPTO OFERTA")) {
                    et_monto.setEnabled(true);
                    TextView val1 = getView().findViewById(R.id.importeOperacionBBVA);
                    val1.setText("");



                }else {
                    TextView val1 = getView().findViewById(R.id.importeOperacionBBVA);
                    val1.setText(" ");
                    et_monto.setEnabled(false);


                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }

        });


        btn_registra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Registrar();
            }
        });
        btn_buscardni.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing before the search means the name field ends up holding only the new
                // lookup's result, or empty when nothing matches.
                limpiar();
                buscardni();

            }
        });



        return vista;



    }




    /**
     * Runs the checks in order, and the first failure shows a toast and returns without opening a
     * connection. Only when all checks pass does it call the procedure, then confirm and clear the
     * form.
     */
    public void Registrar(){
        try{


            String COMENTARIO=et_COMENTARIO.getText().toString();
            String NOMBRE=et_nombre.getText().toString();
            String DOC=et_doc.getText().toString();
            String CONTACTO=sp_resultado.getSelectedItem().toString();
            String tipo=sp_tipocontact.getSelectedItem().toString();
            String celular=et_celular.getText().toString();
            String monto=et_monto.getText().toString();



            // The phone is required only for the other-number type, and only an exactly empty
            // string is rejected.
            if (tipo.equals("OTRO NÚMERO") && celular.equals("")){
                showToastMessage("DEBE INDICAR EL NUMERO DE CONTACTO!",50000); return;

            }
            if (CONTACTO.equals("<<SELECCIONE>>")){
                showToastMessage("Debe seleccionar una actividad!",50000); return;
            }




            if (CONTACTO.startsWith("ACEPTO OFERTA")) {
                if (monto.equals("") ) {
                    showToastMessage("debe indicar monto!", 50000);
                    return;
                }

            }



            // buscardni writes the found client name here, or an empty string when no active row
            // matches, so a blank name blocks saving.
            if (NOMBRE.equals("") || NOMBRE.equals("DNI FUERA DE BASE")  ){
                showToastMessage("No ha indicado el cliente!",50000); return;
            }


            if (sp_resultado.equals("<<SELECCIONE>>")){
                showToastMessage("Debe seleccionar una actividad!",50000); return;
            }
             if ((sp_resultado.equals("NO ACEPTA MALA EXPERIENCIA BBVA (ESPECIFICAR)")  || sp_resultado.equals("NO ACEPTA TIENE MEJOR OFERTA VALOR EN OTRO BANCO (ESPECIFICAR TASA DE OTRO BANCO SOLO NUMERO SIN %))") )
                    && et_COMENTARIO.equals("") ) {
                showToastMessage("PARA LA OPCIÓN SELECCIONADA EL DETALLE EN COMENTARIO ES OBLIGATORIO!", 50000);
                return;
            }

            // Codigo comes from the session globals, and an empty value stops the save with a
            // prompt to log in again.
            if (VariablesGlobales.getInstance().Codigo.equals("")){
                showToastMessage("Ups! Ocurrio un problema vuelva a iniciar sesion",50000); return;
            }

            // Eight positional parameters bound in this order: val, document, outcome, contact
            // type, phone, comment, amount, Codigo. The order must match the procedure's parameter
            // list.
            String query="EXEC [FEEDBACK_MANTENIMEINTO_REGISTRO] ?, ?, ?, ?, ?, ?, ?, ?";
            // A null connection throws at prepareStatement and goes to the outer catch. The
            // success toast and limpiar run only after executeUpdate returns normally.
            try (Connection con = conexionDB()) {
                PreparedStatement statement = con.prepareStatement(query);
                statement.setString(1, val);
                statement.setString(2, DOC);
                statement.setString(3, CONTACTO);
                statement.setString(4, tipo);
                statement.setString(5, celular);
                statement.setString(6, COMENTARIO);
                statement.setString(7, monto);
                statement.setString(8, VariablesGlobales.getInstance().Codigo);
                statement.executeUpdate();
            }

            showToastMessage("Se registró correctamente!",5000);
            limpiar();


        }
        catch(Exception ex){
            Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The toast is created with the short length, and the handler cancels it after duration
     * milliseconds. With 50000 the cancel lands after the toast has already ended, while a
     * duration shorter than the short length would cut it off. new Handler() binds to the calling
     * thread's looper, so this must be called from the UI thread.
     */
    public void showToastMessage(String message, int duration) {
        final Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        toast.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() { @Override public void run() { toast.cancel(); } }, duration);
    }

    /**
     * The document field is left as it is, so the searched document remains for the save.
     * setSelection(0) notifies the listeners only if the position changes. When they run,
     * afterwards, they can replace the blanks written here with a single space.
     */
    private void limpiar() {
        et_monto.setEnabled(false);
        et_celular.setEnabled(false);
        TextView val1 = getView().findViewById(R.id.et_ClienteBBVA);
        val1.setText("");
        TextView val2 = getView().findViewById(R.id.et_nrocelularBBVA);
        val2.setText("");

        Spinner valxcelular = getView().findViewById(R.id.celularbbva);
        valxcelular.setSelection(0);

        Spinner resultado_local = getView().findViewById(R.id.ResultadoFeedbackBBVA);
        resultado_local.setSelection(0);

        TextView val5 = getView().findViewById(R.id.importeOperacionBBVA);
        val5.setText("");

        et_celular.setEnabled(false);


        TextView val6 = getView().findViewById(R.id.et_comentarioBBVA);
        val6.setText("");


    }


    /**
     * val is reset before querying, so a failed or empty search never keeps the previous client's
     * PERIODO.
     */
    public void buscardni(){
        String dnievaluado=et_doc.getText().toString();
        val="0";
        try (Connection con = conexionDB()) {
            // CLIENTE is built in SQL from paternal surname, maternal surname and given name,
            // separated by spaces. Only rows whose agreement status is active are matched.
            String query="SELECT PERIODO, DOCUMENTO, \n" +
                    " CLIENTE = APELLIDO_PATERNO+' ' +APELLIDO_MATERNO+' ' +NOMBRE  \n" +
                    " FROM [dbo].[FEEDBACK_BBDD]\n" +
                    " WHERE [STATUS CONVENIO] = 'ACTIVO'\n" +
                    " AND DOCUMENTO = ?";
            PreparedStatement statement = con.prepareStatement(query);
            statement.setString(1, dnievaluado);
            ResultSet resultSet = statement.executeQuery();
            String nombre="";



            // If several active rows match, the last one read supplies both the name and val.
            while (resultSet.next()) {

                nombre=resultSet.getString("CLIENTE");
                val=resultSet.getString("PERIODO");


            }
            TextView val1 = getView().findViewById(R.id.et_ClienteBBVA);
            val1.setText(nombre);


        } catch (Exception ex) {
            Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Same connection routine as the lookup fragment: it relaxes StrictMode, loads jTDS, connects,
     * and returns null after a toast on failure.
     */
    public Connection conexionDB()
    {
        Connection con=null;
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();

            con = DriverManager.getConnection("jdbc:jtds:sqlserver://sqlserver.example:1433;databaseName=APPDB;user=<DB_USER>;password=<DB_PASSWORD>;ssl=authenticate;loginTimeout=60");
        }
        catch (Exception e)
        {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return con;
    }






}
