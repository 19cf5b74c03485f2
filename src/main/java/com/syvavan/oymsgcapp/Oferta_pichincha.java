/*
 * Looks up the latest accumulated-offer row for the document number typed on screen and shows its
 * campaign, document, name, RUC and company as labelled text. onCreateView inflates the layout and
 * wires the search button to Lenardatos. Lenardatos opens a fresh connection through conexionDB,
 * runs the query and writes the labels, all on the UI thread. For that reason conexionDB relaxes
 * the StrictMode thread policy before connecting. Every failure shows up only as a short toast
 * with the exception message.
 */
package com.syvavan.oymsgcapp;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class Oferta_pichincha extends Fragment{

    /**
     * Set in onCreateView and read on every search, so Lenardatos depends on the view having been
     * inflated first.
     */
    EditText doc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_oferta_pichincha, container,false);
        this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        doc = view.findViewById(R.id.et_docOfertaPichincha);
        Button btn_buscar = view.findViewById(R.id.btn_buscardniOfertaPichincha);
        btn_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Lenardatos();
            }
        });
        return view;
    }

    public void Lenardatos(){
        // If conexionDB returned null, try-with-resources accepts it, but the first call on con
        // throws and control goes to the catch toast.
        try (Connection con = conexionDB()) {
            String dni = doc.getText().toString();
            // TOP 1 means the loop below runs its body at most once.
            PreparedStatement st = con.prepareStatement("select TOP 1 * from [ACUMULADO_PICHINCCHA] where DNI = ?");
            st.setString(1, dni);
            ResultSet rs = st.executeQuery();

            ((TextView)getView().findViewById(R.id.txtatendidoOfertaPichincha)).setText("ULTIMA_CAMP : ");
            ((TextView)getView().findViewById(R.id.txtdniOfertaPichincha)).setText("DNI: ");
            ((TextView)getView().findViewById(R.id.txtpaternoOfertaPichincha)).setText("NOMBRE: ");
            ((TextView)getView().findViewById(R.id.txtrucOfertaPichincha)).setText("RUC: ");
            ((TextView)getView().findViewById(R.id.txtempresaOfertaPichincha)).setText("EMPRESA: ");

            while (rs.next()){
                ((TextView)getView().findViewById(R.id.txtatendidoOfertaPichincha)).setText("ULTIMA_CAMP : " + rs.getString("ULTIMA_CAMP"));
                ((TextView)getView().findViewById(R.id.txtdniOfertaPichincha)).setText("DNI: " + rs.getString("DNI"));
                ((TextView)getView().findViewById(R.id.txtpaternoOfertaPichincha)).setText("NOMBRE: " + rs.getString("NOMBRE"));
                ((TextView)getView().findViewById(R.id.txtrucOfertaPichincha)).setText("RUC: " + rs.getString("Ruc"));
                ((TextView)getView().findViewById(R.id.txtempresaOfertaPichincha)).setText("EMPRESA: " + rs.getString("Empresa"));
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null when loading the driver or connecting fails, after showing the error; callers
     * must cope with a null connection.
     */
    public Connection conexionDB() {
        Connection conn = null;
        try{
            // Permits network access on the calling thread; without it the click handler's
            // database call on the main thread would be rejected with
            // NetworkOnMainThreadException.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // Loads the jTDS driver class so DriverManager can resolve the jdbc:jtds URL below.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://sqlserver.example:1433;databaseName=SYVAVAN;user=<DB_USER>;password=<DB_PASSWORD>;ssl=authenticate;loginTimeout=60");
        }
        catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return conn;
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
