/*
 * Loan simulator screen: onCreateView binds four text fields and two buttons, and each button runs
 * one of two inverse annuity formulas over those fields and writes the result into a TextView.
 * Both formulas first turn the entered Tasa into tea by compounding it twice, then use Plazo as
 * the number of periods. A parsing failure in either calculation surfaces as a toast from the
 * click handler, so the calculation methods do no input checking of their own.
 */
package com.syvavan.oymsgcapp;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 */
public class Simulador extends Fragment {

    /**
     * Bound once in onCreateView and null until then, so CalculaCuota and CalculaMonto only work
     * after the view exists.
     */
    EditText et_Cuota;
    EditText et_Monto;
    EditText et_Plazo;
    EditText et_Tasa;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_simulador, container, false);
        et_Monto = view.findViewById(R.id.et_Monto);
        et_Tasa = view.findViewById(R.id.et_Tasa);
        et_Cuota = view.findViewById(R.id.et_Cuota);
        et_Plazo = view.findViewById(R.id.et_Plazo);

        // CALCULAR CUOTA
        Button btn_CuotaCalculada = view.findViewById(R.id.btn_CarlularCuota);
        btn_CuotaCalculada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty or non-numeric text in any field makes the parse calls throw
                // NumberFormatException, which is caught here and shown as a toast instead of
                // crashing the screen.
                try {
                    CalculaCuota();
                } catch (NumberFormatException ex) {
                    Toast.makeText(getContext(), "Ingrese solo valores numéricos!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // CALCULAR MONTO
        Button btn_MontoCalculado = view.findViewById(R.id.btn_CalcularMonto);
        btn_MontoCalculado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same handling as the cuota button: an unparseable field stops the calculation
                // before the result TextView is touched.
                try {
                    CalculaMonto();
                } catch (NumberFormatException ex) {
                    Toast.makeText(getContext(), "Ingrese solo valores numéricos!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }

    // el monto que paga la cuota ingresada: la inversa de CalculaCuota
    public void CalculaMonto(){
        // Tasa is compounded over two periods, e.g. 0.1 gives 1.1^2 - 1 = 0.21, the same
        // conversion CalculaCuota uses.
        double tea = Math.pow(1 + Double.parseDouble(et_Tasa.getText().toString()), 2) - 1;
        // Cuota and Plazo are parsed as float and widened to double, so they carry only float
        // precision.
        double cuota = Float.parseFloat(et_Cuota.getText().toString());
        double factor = Math.pow(1 + tea, Float.parseFloat(et_Plazo.getText().toString()));
        // Present value of Plazo equal payments: with cuota 662.49, tea 0.21 and Plazo 2, factor
        // is 1.4641 and monto comes back to about 1000.
        double monto = cuota * (factor - 1) / (tea * factor);

        // getView() returns the inflated layout here because this method is only reached from the
        // button listener.
        TextView Monto = getView().findViewById(R.id.txtMontoCalculado);
        Monto.setText("VALOR DE MONTO: " + String.valueOf(monto));
    }

    public void CalculaCuota(){

        double tez = Double.parseDouble(et_Tasa.getText().toString());
        double tea =  Math.pow(1 + (tez), 2) - 1;
        double monto = Float.parseFloat(et_Monto.getText().toString());
        double plazo = Float.parseFloat(et_Plazo.getText().toString());
        // n1/n2 is the payment factor tea(1+tea)^plazo / ((1+tea)^plazo - 1); e.g. Tasa 0.1, Monto
        // 1000, Plazo 2 gives tea 0.21, n1 about 0.3075, n2 0.4641 and a cuota of about 662.49.
        double n1 = tea * Math.pow(1 + tea, plazo);
        double n2 = Math.pow(1 + tea, plazo) - 1;
        double cuota = monto * (n1 / n2) ;

        TextView Cuota = getView().findViewById(R.id.txtCuotaCalculada);
        // String.valueOf prints the raw double, with no rounding or currency formatting.
        Cuota.setText("VALOR DE CUOTA: " + String.valueOf(cuota) );

    }


}
