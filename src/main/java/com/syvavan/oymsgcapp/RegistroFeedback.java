/*
 * Records a sales feedback result for a client assigned to the logged-in seller. The user enters a
 * client document and presses search. buscardni reads this month's assignment row, shows the
 * client name and sets val to say whether the client belongs to this seller, is unassigned or
 * belongs to someone else. Registrar then checks the spinner, the name, val and the session code
 * held in VariablesGlobales before running an UPDATE limited to rows owned by the seller or with
 * no seller yet. Every database call opens its own connection on the UI thread through conexionDB.
 */
package com.syvavan.oymsgcapp;

import android.content.pm.ActivityInfo;
import android.net.Uri;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class RegistroFeedback extends Fragment {

    Spinner sp_resultado;
    EditText et_doc_,et_nombre,et_COMENTARIO;
    Button btn_registra,btn_buscardni;
    // "0": client of another PDV, "1": client not assigned, "2": client can be updated
    String val = "0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        List<String> spinnerArray = new ArrayList<String>();
            // The placeholder must stay at index 0: limpiar resets the spinner with
            // setSelection(0) and Registrar rejects this exact text.
            spinnerArray.add("<<SELECCIONE>>");
            // Entries are sent as their display strings, so the text written to FEEDBACK is
            // exactly what appears here.
            spinnerArray.add("DE VACACIONES");
            spinnerArray.add("DESISTIO");
            spinnerArray.add("DOCUMENTANDO");
            spinnerArray.add("ENTREGADO");
            spinnerArray.add("INTERESADO");
            spinnerArray.add("INUBICABLE");
            spinnerArray.add("NO CALIFICA");
            spinnerArray.add("NO INTERESADO");
            spinnerArray.add("NO VA x BURO");
            spinnerArray.add("NO VA x CALIF SBS");
            spinnerArray.add("NO VA x RCI BOLETA");
            spinnerArray.add("NO VA x RCI GLOBAL");
            spinnerArray.add("OTROS");
            spinnerArray.add("PEND. RESPUESTA");
            spinnerArray.add("PROX. CITA");
            spinnerArray.add("REGISTRO");
            spinnerArray.add("SIN GESTION");

        View v = inflater.inflate(R.layout.fragment_registro_feedback, container, false);
        sp_resultado = v.findViewById(R.id.sp_resultadofeed);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),android.R.layout.simple_spinner_item, spinnerArray);
        sp_resultado.setAdapter(adapter);

            et_doc_ = v.findViewById(R.id.et_docfeed);
            et_COMENTARIO = v.findViewById(R.id.et_comentfeed);
            sp_resultado = v.findViewById(R.id.sp_resultadofeed);
            et_nombre = v.findViewById(R.id.et_clientefeed);
            btn_registra = v.findViewById(R.id.btn_registrarfeed);
            btn_buscardni = v.findViewById(R.id.btn_buscardnifeed);
            btn_registra.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Registrar();
                }
            });
            btn_buscardni.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // limpiar runs first so the name, comment and result of the previous client
                    // are gone before new data arrives; the document field is kept because
                    // buscardni reads it.
                    limpiar();
                    buscardni();
                }
            });
            return v;
    }

    /**
     * Same connection setup as the other screens: lifts the StrictMode thread policy so the UI
     * thread may use the network, loads the jTDS driver and returns null after a toast if anything
     * fails.
     */
    public Connection conexionDB() {
        Connection conn = null;
        try{
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://sqlserver.example:1433;databaseName=SYVAVAN;user=<DB_USER>;password=<DB_PASSWORD>;ssl=authenticate;loginTimeout=60");
        }
        catch (Exception ex) {
            Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return conn;
    }

    /**
     * Checks run in order and stop at the first failure with a toast: result chosen, name present
     * and not the marker buscardni writes for unassigned clients, val not "0", session code
     * present.
     */
    public void Registrar(){
        try{
            String coment = et_COMENTARIO.getText().toString();
            String cliente = et_nombre.getText().toString();
            String dnicliente = et_doc_.getText().toString();
            String resultado = sp_resultado.getSelectedItem().toString();

            if (resultado.equals("<<SELECCIONE>>")) {
                showToastMessage("Debe seleccionar una actividad!",50000);
                return ; }
            else if (cliente.equals("") || cliente.equals("CLIENTE NO ASIGNADO")) {
                showToastMessage("No ha indicado el cliente!",50000);
                return ;}
            else if (val == "0") {
                showToastMessage("Cliente pertenece a otro vendedor!", 50000);
                return ;}
            else if (sp_resultado.equals("<<SELECCIONE>>")) {
                showToastMessage("Debe seleccionar una actividad!",50000);
                return ;}
            else if (VariablesGlobales.getInstance().Codigo.equals("")) {
                showToastMessage("Ups! Ocurrio un problema vuelva a iniciar sesion",50000);
                        return ;
            }

            // The seller's name, zone and agency are copied from their own record in
            // CRM_DOT_REGISTRO_PERSONAS, found by the session code, and the date is stored without
            // a time part. The WHERE clause only touches rows for this client held by this seller
            // or with a null or empty DNI_PDV, so another seller's row is never changed. There is
            // no campaign-month condition here, so every matching row for the client is updated.
            String actualiza = "UPDATE BASE_ASIGNACION_BBVA SET " +
                    "FEEDBACK = ? ," +
                    "FCH_FEEDBACK = CONVERT(DATE,GETDATE())," +
                    "NOMBRE_PDV\t = " +
                    "(select NOMBRE_COMPLETO from  [dbo].[CRM_DOT_REGISTRO_PERSONAS] WHERE [NUM_DOCUMENTO] = ? )" +
                    " ," +
                    "ZONA\t = " +
                    "(select ZONA from  [dbo].[CRM_DOT_REGISTRO_PERSONAS] WHERE [NUM_DOCUMENTO] = ? )" +
                    " ," +
                    "PLAZA\t =  " +
                    "(select AGENCIA from  [dbo].[CRM_DOT_REGISTRO_PERSONAS] WHERE [NUM_DOCUMENTO] = ? )" +
                    " ," +
                    "COMENTARIO = ? " +
                    "WHERE DNI_CLIENTE = ? AND  " +
                    "( DNI_PDV = ? OR ISNULL(DNI_PDV,'') = '' )";

            try (Connection con = conexionDB()) {
                PreparedStatement st = con.prepareStatement(actualiza);
                // Parameter order must follow the placeholders: feedback, three lookups by session
                // code, comment, client document, then the session code again for the ownership
                // test.
                st.setString(1, resultado);
                st.setString(2, VariablesGlobales.getInstance().Codigo);
                st.setString(3, VariablesGlobales.getInstance().Codigo);
                st.setString(4, VariablesGlobales.getInstance().Codigo);
                st.setString(5, coment);
                st.setString(6, dnicliente);
                st.setString(7, VariablesGlobales.getInstance().Codigo);
                // Zero affected rows means no row matched the client and seller condition;
                // returning here skips the success toast and the form reset, and the connection is
                // still closed by the try block.
                if (st.executeUpdate() == 0) {
                    showToastMessage("No se registró: el cliente no está asignado!",50000);
                    return ;
                }
            }
            showToastMessage("Se registró correctamente!",5000);
            limpiar();

        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a short toast and posts a cancel after duration milliseconds on a Handler bound to the
     * calling thread's looper, so it must be called from a thread with a Looper. A LENGTH_SHORT
     * toast ends on its own after a few seconds, so with the delays used here (5000 and 50000) the
     * cancel normally fires after it has already gone.
     */
    public void showToastMessage(String message, final int duration){
        final Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        toast.show();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, duration);
    }

    /**
     * Clears name, comment and result but leaves the document field and val. For example, after a
     * successful save val is still "2", and pressing register again fails on the now empty name
     * check.
     */
    private void limpiar() {
        TextView et_cliente = getView().findViewById(R.id.et_clientefeed);
        et_cliente.setText("");
        TextView et_comen = getView().findViewById(R.id.et_comentfeed);
        et_comen.setText("");
        Spinner et_sp = getView().findViewById(R.id.sp_resultadofeed);
        et_sp.setSelection(0);

    }

    /**
     * The month filter keeps rows whose FCH_CAMPAÑA falls in the current month: style 127 gives an
     * ISO date, and the first seven characters are the year and month. Rows are grouped by name
     * and seller; if several groups come back, the loop keeps the last one.
     */
    public void buscardni(){
        String dni = et_doc_.getText().toString();
        try (Connection con = conexionDB()) {
            PreparedStatement st = con.prepareStatement("select  NOMBRE_CLIENTE, DNI_PDV, MAX(ID) AS ID  from BASE_ASIGNACION_BBVA where  DNI_CLIENTE = ? AND " +
                    "CONVERT(NVARCHAR(7),FCH_CAMPAÑA,127) = CONVERT(NVARCHAR(7),GETDATE(),127) GROUP BY NOMBRE_CLIENTE, DNI_PDV" +
                    "  ");
            st.setString(1, dni);
            ResultSet rs = st.executeQuery();
            String docret = "";
            String clientec = "";

            while (rs.next()){
                clientec = rs.getString("NOMBRE_CLIENTE");
                docret = rs.getString("DNI_PDV");
            }
            // A null DNI_PDV becomes "" so the equals calls below cannot throw.
            if (docret == null) {
                docret = "";
            }

            // Outcomes: this seller's row shows the name with val "2". A row with no seller also
            // shows the name with val "2", so Registrar can claim it. No row at all leaves both
            // strings empty, which gives the "not assigned" marker and val "1". Any other seller
            // gives val "0", which Registrar refuses.
            if (docret.equals(VariablesGlobales.getInstance().Codigo) && clientec != ""){
                ((TextView)getView().findViewById(R.id.et_clientefeed)).setText(clientec);
                val = "2";
            }else if (docret.equals("") && clientec != ""){
                ((TextView)getView().findViewById(R.id.et_clientefeed)).setText(clientec);
                val = "2";
            } else if (docret == ""){
                ((TextView)getView().findViewById(R.id.et_clientefeed)).setText("CLIENTE NO ASIGNADO");
                val = "1";
            }
            else{
                ((TextView)getView().findViewById(R.id.et_clientefeed)).setText("CLIENTE ASIGNADO A OTRO PDV");
                val = "0";
            }

        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
