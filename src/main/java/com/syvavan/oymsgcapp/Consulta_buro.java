/*
 * Looks up a typed document number in SQL Server and shows the result in this fragment's text
 * views. onCreateView reads the global Negocio value to decide which set of labels stays visible,
 * and the search button calls Lenardatos, which reads Negocio again to pick between two queries.
 * Both places must test the same value, or the labels that get filled are the hidden ones. Every
 * search opens a fresh connection through conexionDB and closes it with try-with-resources, and
 * any failure is shown as a toast with the exception message.
 */
package com.syvavan.oymsgcapp;

import android.content.pm.ActivityInfo;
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

public class Consulta_buro extends Fragment {
    /**
     * Bound in onCreateView and read by Lenardatos on every search.
     */
    EditText doc;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View vista=inflater.inflate(R.layout.fragment_consulta_buro, container, false);
        // Requests portrait on the host activity, not only this fragment, so the request stays in
        // effect for that activity until something else changes it.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        doc=vista.findViewById(R.id.et_docBuro);

        Button buscard = vista.findViewById(R.id.btn_buscardniburo);
        // Negocio must be non-null or equals throws here. The first branch hides the single risk
        // label and the else branch hides the eight buró labels, so only one result layout shows.
        // INVISIBLE keeps the hidden views' space in the layout.
        if (VariablesGlobales.getInstance().Negocio.equals("FUVEX BBVA")) {
            TextView val_riesgo = vista.findViewById(R.id.txtRiesgo);
            val_riesgo.setVisibility(View.INVISIBLE);

        }else{

            TextView val = vista.findViewById(R.id.txtdniburo);
            val.setVisibility(View.INVISIBLE);
            TextView val1 = vista.findViewById(R.id.txtnombreburo);
            val1.setVisibility(View.INVISIBLE);
            TextView val2 = vista.findViewById(R.id.txtburo);
            val2.setVisibility(View.INVISIBLE);
            TextView val3 = vista.findViewById(R.id.txtcalifsf);
            val3.setVisibility(View.INVISIBLE);
            TextView val4 = vista.findViewById(R.id.txtcalifbbva);
            val4.setVisibility(View.INVISIBLE);
            TextView val5 = vista.findViewById(R.id.txtdependencia);
            val5.setVisibility(View.INVISIBLE);
            TextView val6 = vista.findViewById(R.id.txtubicacion);
            val6.setVisibility(View.INVISIBLE);
            TextView val7= vista.findViewById(R.id.txtmensaje);
            val7.setVisibility(View.INVISIBLE);


        }


        buscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Lenardatos();

            }
        });
        return vista;

    }



    public void Lenardatos(){
        // try-with-resources accepts a null resource. If conexionDB fails and returns null, the
        // error surfaces at prepareStatement and is reported by the catch at the end of this
        // method, after conexionDB's own toast.
        try (Connection connection = conexionDB()) {
            // The query runs on the thread that handled the click, which conexionDB's StrictMode
            // change allows.
            String dnievaluado=doc.getText().toString();
            if (VariablesGlobales.getInstance().Negocio.equals("FUVEX BBVA")) {
                PreparedStatement statement = connection.prepareStatement("select TOP 1 * from [BBVA_BASE_BURO_] where DNI = ?");
                statement.setString(1, dnievaluado);
                ResultSet resultSet = statement.executeQuery();
                // Every label is reset to its bare prefix, with a default not-provided message,
                // before any row is read. A document with no row therefore shows that message
                // instead of values left over from the previous search.
                TextView val = getView().findViewById(R.id.txtdniburo);
                val.setText("DOCUMENTO: "    );
                TextView val1 = getView().findViewById(R.id.txtnombreburo);
                val1.setText("NOMBRE: "  );
                TextView val2 = getView().findViewById(R.id.txtburo);
                val2.setText("BURO: "   );
                TextView val3 = getView().findViewById(R.id.txtcalifsf);
                val3.setText("CALIF SF: "     );
                TextView val4 = getView().findViewById(R.id.txtcalifbbva);
                val4.setText("CALIF BBVA: "    );
                TextView val5 = getView().findViewById(R.id.txtdependencia);
                val5.setText("DEPENDENCIA: "   );
                TextView val6 = getView().findViewById(R.id.txtubicacion);
                val6.setText("UBICACION: "  );
                TextView val7 = getView().findViewById(R.id.txtmensaje);
                val7.setText("RESULTADO: EL BURO NO HA SIDO PROPORCIONADO POR EL BANCO"  );

                // TOP 1 limits this loop to at most one pass, and it runs only when a row exists.
                while (resultSet.next()) {



                    val = getView().findViewById(R.id.txtdniburo);
                    val.setText("DOCUMENTO:       " + resultSet.getString("DNI"));
                    val1 = getView().findViewById(R.id.txtnombreburo);
                    val1.setText("NOMBRE:       " + resultSet.getString("NOMBRES"));
                    val2 = getView().findViewById(R.id.txtburo);
                    // The column name includes an accented letter and must match the table
                    // exactly.
                    val2.setText("BURO:       " + resultSet.getString("BURÓ"));
                    val3 = getView().findViewById(R.id.txtcalifsf);
                    val3.setText("CALIF SF:       " + resultSet.getString("Clasif_SF"));
                    val4 = getView().findViewById(R.id.txtcalifbbva);
                    val4.setText("CALIF BBVA:       " + resultSet.getString("Clasif_BBVA"));
                    val5 = getView().findViewById(R.id.txtdependencia);
                    val5.setText("DEPENDENCIA:       " + resultSet.getString("DEPEND"));
                    val6 = getView().findViewById(R.id.txtubicacion);
                    val6.setText("UBICACION:       " + resultSet.getString("UBICACION"));
                    val7 = getView().findViewById(R.id.txtmensaje);
                    // Only a non-empty DNI replaces the default message with the success text. The
                    // other labels are already overwritten at this point.
                    if (!resultSet.getString("DNI").equals("")){val7.setText("RESULTADO: CONSULTA DE BURO EXITOSA!"  );}


                }
            }
            else {
                // the leading empty row marks "no data" when the DNI is not found
                PreparedStatement statement = connection.prepareStatement("SELECT '' AS DNI ,'' AS RIESGO UNION ALL select TOP 1 DNI, RIESGO from [PICHINCHA_RIESGO] where DNI = ? ");
                // The same document value is bound here as in the other branch, so both queries
                // search by the typed text unchanged.
                statement.setString(1, dnievaluado);
                ResultSet resultSet = statement.executeQuery();
                TextView val_riesgo = getView().findViewById(R.id.txtRiesgo);
                val_riesgo.setText("NIVEL RIESGO: "    );

                // Each row overwrites the label, so the later row wins. When the DNI exists, the
                // empty row sets the not-found text and the real row then replaces it with its
                // risk. When it is missing, only the empty row arrives and the not-found text
                // stays.
                while (resultSet.next()) {
                    val_riesgo = getView().findViewById(R.id.txtRiesgo);
                    val_riesgo.setText("NIVEL RIESGO:        " + resultSet.getString("RIESGO"));

                    // This check comes after the generic setText so that the empty row's "NIVEL
                    // RIESGO: " plus an empty risk is replaced by the not-found message naming the
                    // searched document.
                    if (resultSet.getString("DNI").equals("")){val_riesgo.setText("NIVEL RIESGO: NO SE ENCONTRÓ INFORMACIÓN PARA EL DNI "+dnievaluado);}


                }

            }


        }
        catch(Exception ex){
            Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Relaxes StrictMode so network I/O may run on the current thread, then loads the jTDS driver
     * by reflection so DriverManager can resolve the jtds URL, then opens a connection. On any
     * exception it shows a toast and returns null, so every caller receives either an open
     * connection or null.
     */
    public Connection conexionDB()
    {
        Connection con=null;
        try {
            // permitAll stays set on this thread after the method returns, not just for this call.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();

            // loginTimeout is in seconds, so a failing login can block the calling thread for up
            // to a minute.
            con = DriverManager.getConnection("jdbc:jtds:sqlserver://sqlserver.example:1433;databaseName=APPDB;user=<DB_USER>;password=<DB_PASSWORD>;ssl=authenticate;loginTimeout=60");
        }
        catch (Exception e)
        {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return con;
    }
}
