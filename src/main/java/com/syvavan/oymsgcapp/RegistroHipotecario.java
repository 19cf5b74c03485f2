/*
 * Captures a mortgage lead. The seller picks a result, status, product and project, then enters
 * the client's names, the amounts and a comment. Registrar sends everything to a stored procedure
 * along with the session code and name from VariablesGlobales. buscardni prefills the name fields
 * from a document lookup procedure. limpiar resets the form before each lookup and after each
 * successful save. The project list is read from the database while the view is being created, and
 * every call opens its own connection on the UI thread through conexionDB.
 */
package com.syvavan.oymsgcapp;

import android.content.pm.ActivityInfo;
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
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class RegistroHipotecario extends Fragment {

    Spinner sp_resultado,sp_proyecto,sp_estado,sp_producto;
    EditText et_doc_,et_paterno,et_materno,et_pnombre,et_COMENTARIO,et_snombre,et_valorVenta, et_cuotaInicial_,et_montofinanciar;
    Button btn_registra,btn_buscardni;
    String val ="0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Each list starts with a placeholder that Registrar rejects by its exact text and limpiar
        // restores with setSelection(0), so it must remain first.
        List<String> spinnerArray_resultado = new ArrayList<String>();
            spinnerArray_resultado.add("<<SELECCIONE>>");
            spinnerArray_resultado.add("APROBADO");
            spinnerArray_resultado.add("APROBADO+DESISTIO");
            spinnerArray_resultado.add("ARMANDO EXPEDIENTE PARA INGRESO");
            spinnerArray_resultado.add("CONTACTADO-SE SOLICITÓ DOCUMENTACIÓN");
            spinnerArray_resultado.add("DESEMBOLSADO");
            spinnerArray_resultado.add("DESISTE COMPRA PROYECTO");
            spinnerArray_resultado.add("DESISTE POR PRODUCTO");
            spinnerArray_resultado.add("DEVUELTO");
            spinnerArray_resultado.add("DOCUMENTOS INCOMPLETOS");
            spinnerArray_resultado.add("EN EVALUACIÓN OFICINA");
            spinnerArray_resultado.add("EN RIESGOS");
            spinnerArray_resultado.add("NO ESTÁ INTERESADO");
            spinnerArray_resultado.add("NO PASA FILTRO BURO");
            spinnerArray_resultado.add("NO PASA FILTRO INGRESOS");
            spinnerArray_resultado.add("RECHAZADO");

        List<String> spinnerArray_status = new ArrayList<String>();
            spinnerArray_status.add("<<SELECCIONE>>");
            spinnerArray_status.add("ACTIVO");
            spinnerArray_status.add("NO ACTIVO");

        // The product text is sent verbatim as a procedure parameter, so renaming an entry changes
        // the stored value.
        List<String> spinnerArray_producto = new ArrayList<String>();
            spinnerArray_producto.add("<<SELECCIONE>>");
            spinnerArray_producto.add("CONTIPUENTE");
            spinnerArray_producto.add("MI VIVIENDA");
            spinnerArray_producto.add("CONTIPUENTE AHORRO");
            spinnerArray_producto.add("MI VIVIENDA AHORRO");

        // Starts with the placeholder; active projects from the query are appended after it in
        // name order.
        List<String> spinnerArray_proyecto = new ArrayList<String>();
            spinnerArray_proyecto.add("<<SELECCIONE>>");

            // This query runs before the layout is inflated and blocks onCreateView until it ends.
            // On failure a toast appears and the spinner keeps only the placeholder, which
            // Registrar then refuses, so nothing can be saved until the screen is recreated.
            try (Connection con = conexionDB()) {
                Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("select PROYECTO from [HIPOTECARIO_PROYECTOS] WHERE ESTADO = 'A' ORDER BY PROYECTO ASC");
                while (rs.next()){
                    spinnerArray_proyecto.add(rs.getString("PROYECTO"));
                }
            }catch (Exception e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }

        // Spinners are bound in the order their lists were built; each adapter shows its list's
        // strings as plain spinner items.
        View v = inflater.inflate(R.layout.fragment_registro_hipotecario, container, false);
        sp_resultado = v.findViewById(R.id.sp_resultadoHip);
        ArrayAdapter<String> adapter_resultado = new ArrayAdapter<String>(getContext(),android.R.layout.simple_spinner_item, spinnerArray_resultado);
        sp_resultado.setAdapter(adapter_resultado);

        sp_estado = v.findViewById(R.id.sp_estadoHip);
        ArrayAdapter<String> adapter_status = new ArrayAdapter<String>(getContext(),android.R.layout.simple_spinner_item, spinnerArray_status);
        sp_estado.setAdapter(adapter_status);

        sp_producto = v.findViewById(R.id.sp_productoHip);
        ArrayAdapter<String> adapter_producto = new ArrayAdapter<String>(getContext(),android.R.layout.simple_spinner_item, spinnerArray_producto);
        sp_producto.setAdapter(adapter_producto);

        sp_proyecto = v.findViewById(R.id.sp_proyectoHip);
        ArrayAdapter<String> adapter_proyecto = new ArrayAdapter<String>(getContext(),android.R.layout.simple_spinner_item, spinnerArray_proyecto);
        sp_proyecto.setAdapter(adapter_proyecto);

            et_doc_ = v.findViewById(R.id.et_dochip);

            et_paterno = v.findViewById(R.id.et_paternoHip);
            et_materno = v.findViewById(R.id.et_maternoHip);
            et_pnombre = v.findViewById(R.id.et_pnombreHip);
            et_snombre = v.findViewById(R.id.et_snombreHip);

            et_valorVenta = v.findViewById(R.id.et_valventahip);
            et_cuotaInicial_ = v.findViewById(R.id.et_cuotainicialhip);
            et_montofinanciar = v.findViewById(R.id.et_montofinancarhip);

            et_COMENTARIO = v.findViewById(R.id.et_comentHip);
            sp_estado = v.findViewById(R.id.sp_estadoHip);
            sp_producto = v.findViewById(R.id.sp_productoHip);
            sp_resultado = v.findViewById(R.id.sp_resultadoHip);
            btn_registra = v.findViewById(R.id.btn_registrarHip);
            btn_buscardni = v.findViewById(R.id.btn_buscardniHip);
            btn_registra.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Registrar();
                }
            });

            btn_buscardni.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // limpiar runs before the lookup so names, amounts and spinner choices from
                    // the previous client do not linger.
                    limpiar();
                    buscardni();
                }
            });
            return v;
    }

    /**
     * Checks stop at the first failure with a toast. The order is result, status, product and
     * project spinners, then paternal, maternal and first name, then the session code; the second
     * name is optional. Amounts are read as raw text and sent without parsing, so an empty or
     * badly formatted value is left to the stored procedure to accept or reject.
     */
    public void Registrar(){
        try{
            String coment = et_COMENTARIO.getText().toString();
            String paterno = et_paterno.getText().toString();
            String materno = et_materno.getText().toString();
            String pnombre = et_pnombre.getText().toString();
            String snombre = et_snombre.getText().toString();
            String dnicliente = et_doc_.getText().toString();

            String vventa = et_valorVenta.getText().toString();
            String cinicial = et_cuotaInicial_.getText().toString();
            String mfinanciar = et_montofinanciar.getText().toString();

            String resultado_ = sp_resultado.getSelectedItem().toString();
            String estado_ = sp_estado.getSelectedItem().toString();
            String producto_ = sp_producto.getSelectedItem().toString();
            String proyecto_ = sp_proyecto.getSelectedItem().toString();

            if (resultado_.equals("<<SELECCIONE>>")) {
                showToastMessage("Debe seleccionar un resultado!",50000);
                        return ;}
            if (estado_.equals("<<SELECCIONE>>")) {
                showToastMessage("Debe seleccionar un estado!",50000);
                return ;}
            if (producto_.equals("<<SELECCIONE>>")) {
                showToastMessage("Debe seleccionar un producto!",50000);
                return ;}
            if (proyecto_.equals("<<SELECCIONE>>")) {
                showToastMessage("Debe seleccionar un proyecto!",50000);
                return ;}
            if (paterno.equals("") || materno.equals("") || pnombre.equals("") ) {
                showToastMessage("No ha indicado apellido o nombre!",50000);
                return ;}

            if (VariablesGlobales.getInstance().Codigo.equals("")) {
                showToastMessage("Ups! Ocurrio un problema vuelva a iniciar sesion",50000);
                return ;
            }

            // Fifteen positional parameters whose order must match the procedure's declaration;
            // the project is sent twice, as parameters 1 and 14.
            String actualiza = "EXEC HIPOTECARIO_MANTENIMIENTO_REGISTRO ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?";

            try (Connection con = conexionDB()) {
                PreparedStatement st = con.prepareStatement(actualiza);
                st.setString(1, proyecto_);
                st.setString(2, VariablesGlobales.getInstance().Codigo);
                st.setString(3, VariablesGlobales.getInstance().Nombre_completo);
                st.setString(4, dnicliente);
                st.setString(5, paterno);
                st.setString(6, materno);
                st.setString(7, pnombre);
                st.setString(8, snombre);
                st.setString(9, vventa);
                st.setString(10, cinicial);
                st.setString(11, mfinanciar);
                st.setString(12, estado_);
                st.setString(13, producto_);
                st.setString(14, proyecto_);
                st.setString(15, coment);
                // The returned row count is not checked, so any run without an exception counts as
                // success. Errors raised inside the procedure arrive as an SQLException and end in
                // the catch toast.
                st.executeUpdate();
            }
            showToastMessage("Se registró correctamente!",5000);

             limpiar();
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the four name fields enabled, then clears names, amounts, comment and the result,
     * status and product spinners. The document field and the project spinner keep their values,
     * so several leads for the same project need only a new search.
     */
    private void limpiar() {
        et_paterno.setEnabled(true);
        et_materno.setEnabled(true);
        et_pnombre.setEnabled(true);
        et_snombre.setEnabled(true);

        TextView et_pat = getView().findViewById(R.id.et_paternoHip);
        et_pat.setText("");
        TextView et_mat = getView().findViewById(R.id.et_maternoHip);
        et_mat.setText("");
        TextView et_pno = getView().findViewById(R.id.et_pnombreHip);
        et_pno.setText("");
        TextView et_sno = getView().findViewById(R.id.et_snombreHip);
        et_sno.setText("");

        TextView et_com = getView().findViewById(R.id.et_comentHip);
        et_com.setText("");
        TextView et_vtv = getView().findViewById(R.id.et_valventahip);
        et_vtv.setText("");
        TextView et_cui = getView().findViewById(R.id.et_cuotainicialhip);
        et_cui.setText("");
        TextView et_mtf = getView().findViewById(R.id.et_montofinancarhip);
        et_mtf.setText("");
        Spinner et_sp = getView().findViewById(R.id.sp_estadoHip);
        et_sp.setSelection(0);
        Spinner et_sp1 = getView().findViewById(R.id.sp_productoHip);
        et_sp1.setSelection(0);
        Spinner et_sp2 = getView().findViewById(R.id.sp_resultadoHip);
        et_sp2.setSelection(0);
    }

    /**
     * Calls CONSULTA_DNI; when several rows come back, the loop keeps the values of the last one.
     */
    public void buscardni(){
        String dni = et_doc_.getText().toString();
        try (Connection con = conexionDB()) {
            PreparedStatement st = con.prepareStatement("EXEC CONSULTA_DNI ?");
            st.setString(1, dni);
            ResultSet rs = st.executeQuery();
            String docret = "",patern = "",matern = "",pno = "" ,sno = "";
            while (rs.next()){
                patern = rs.getString("PATERNO");
                matern = rs.getString("MATERNO");
                pno = rs.getString("PNOMBRE");
                sno = rs.getString("SNOMBRE");
                docret = rs.getString("DOCUMENTO");
            }
           // Fields are filled only when DOCUMENTO came back non-empty. With no rows docret stays
           // "", and the name fields stay as limpiar left them, ready for manual entry.
           if (!docret.equals("")){
               ((TextView)getView().findViewById(R.id.et_paternoHip)).setText(patern);
               ((TextView)getView().findViewById(R.id.et_maternoHip)).setText(matern);
               ((TextView)getView().findViewById(R.id.et_pnombreHip)).setText(pno);
               ((TextView)getView().findViewById(R.id.et_snombreHip)).setText(sno);

           }
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same toast helper as the feedback screen: a short toast plus a cancel posted after duration
     * milliseconds on the calling thread's looper.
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
     * Lifts the StrictMode thread policy so the UI thread may use the network, loads the jTDS
     * driver and opens a new connection. Returns null after a toast on any failure, which makes
     * the caller's first statement call throw into its own catch.
     */
    public Connection conexionDB() {
        Connection conn = null;
        try{
            // Needed because onCreateView and the click handlers call the database directly on the
            // main thread.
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

}
