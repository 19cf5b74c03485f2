/*
 * Registers a client operation (document, names, company, amount, operation type, state and
 * sub-state) from a form, then mails a notice of it. onCreateView picks the spinner lists and
 * hidden views from the business and job title held in VariablesGlobales, and wires the buttons to
 * buscardni, buscarruc, buscaragencia and Registrar. buscardni reads any stored record into the
 * form and into instance fields such as IDX, estadox and the VALIDADO_ and location fields, and
 * Registrar later sends those same fields, so a search normally has to come before a save. Every
 * database call opens its own jTDS connection through conexionDB on the thread that handles the
 * click. Registrar saves through a stored procedure, then sendMessage fetches recipients and mails
 * an HTML summary through SendGrid, and failures show up as toasts rather than exceptions.
 */
package com.syvavan.oymsgcapp;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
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

import com.github.sendgrid.SendGrid;
import com.google.android.material.snackbar.Snackbar;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Several methods reach views through getView(), so they can only run while the fragment's view
 * exists, which is the case for every button and spinner callback set up in onCreateView.
 */
public class FragmentRegistro extends Fragment {

    private Handler handler;//Envio de correo

    /**
     * ID of the record loaded by buscardni, sent as the first procedure argument by Registrar. It
     * starts at "0" and is set back to "0" when no record is found, when a promoter loads a record
     * in a closed or in-progress state, and when the loaded state is DESEMBOLSADO at save time.
     * limpiar never resets it.
     */
    String IDX="0";
    /**
     * Main state of the last record returned by buscardni; Registrar compares it with
     * DESEMBOLSADO, and it keeps its value across later searches that find nothing.
     */
    String estadox="";
    /**
     * Owner code of the loaded record. For users whose cargo is PROMOTOR DE VENTAS, Registrar
     * overwrites it with the session's own code before saving; for other titles the loaded value
     * is saved back.
     */
    String VALIDADO_COD="";
    String VALIDADO_PDV="";
    /**
     * Zone, agency, locality and supervisor follow the same rule as the VALIDADO_ fields: read
     * from the search row, replaced by the session's values for promoters, otherwise saved as last
     * loaded, which is empty if no search has found a record yet.
     */
    String ZONA="";
    String SEDE="";
    String LOCALIDAD="";
    String SUPERVISOR="";

    Button btn_registra;
    Button btn_buscardni;
    Button btn_buscarruc;
    Button btn_buscaragencia;

    /**
     * Form inputs bound in onCreateView. Registrar reads them and limpiar resets most of them, but
     * et_doc is never cleared, so the typed document stays for the next search.
     */
    EditText et_doc;
    EditText et_apaterno;
    EditText et_amaterno;
    EditText et_pnombre;
    EditText et_snombre;
    EditText et_cel;
    Spinner TipoOp;
    Spinner sp_resultado;
    Spinner sp_sub_resultado;
    EditText et_importe;
    EditText et_ruc;
    EditText et_empresa;
    EditText et_codagencia;
    EditText et_agencia;
    EditText et_comentario;
    EditText fecha;

    /**
     * Assigned twice in onCreateView: first to the operation-type spinner and then to the result
     * spinner, so after setup it refers to the same spinner as sp_resultado.
     */
    Spinner opciones;

    /**
     * Called by onButtonPressed only when non-null; onDetach clears it.
     */
    private OnFragmentInteractionListener mListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks the host activity to portrait before the view is inflated; getActivity() is
        // attached while onCreateView runs.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
       ArrayList<String> listastring = new ArrayList<>();


        // One business gets four operation types, every other business seven. buscardni picks
        // entries by index with setSelection, so any change to these lists must be mirrored there
        // (PLD, for example, is index 2 in both).
        if(VariablesGlobales.getInstance().Negocio.equals("PRESTAMO FELIZ")){
            listastring.add("<<SELECCIONE>>");
            listastring.add("PDP");
            listastring.add("PLD");
            listastring.add("VEH");
        }else {
            listastring.add("<<SELECCIONE>>");
            listastring.add("DXP");
            listastring.add("PLD");
            listastring.add("PH");
            listastring.add("VEH");
            listastring.add("HIP");
            listastring.add("TC");
        }


        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View vista = inflater.inflate(R.layout.fragment_fragment_registro, container, false);

        // Here opciones is the operation-type spinner, and the adapter built from listastring
        // fills it.
        opciones = vista.findViewById(R.id.TipoOp);

        ArrayAdapter<String> adaptador = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, listastring );
        opciones.setAdapter(adaptador);

       // This business hides the previous-state labels, the sub-result spinner with its titles,
       // and the disbursement date field. It keeps only the main result spinner, and Registrar
       // compensates by saving that spinner's value as the sub-state.
       if(VariablesGlobales.getInstance().Negocio.equals("FUVEX BBVA")) {
           vista.findViewById(R.id.Estado_ant).setVisibility(View.GONE);
           vista.findViewById(R.id.Sub_Estado_ant).setVisibility(View.GONE);
           vista.findViewById(R.id.F_ESTA).setVisibility(View.GONE);
           vista.findViewById(R.id.F_DESEM).setVisibility(View.GONE);
           vista.findViewById(R.id.TituloResultado2).setVisibility(View.GONE);
           vista.findViewById(R.id.TituloResultado2).setVisibility(View.GONE);
           vista.findViewById(R.id.sp_sub_resultado).setVisibility(View.GONE);
           vista.findViewById(R.id.TituloResultado3).setVisibility(View.GONE);
           vista.findViewById(R.id.etPlannedDate).setVisibility(View.GONE);
       }else {
           // The other two named businesses keep the sub-result spinner but hide the agency code,
           // its search button and the agency name, along with the previous-state labels and the
           // date field.
           if (VariablesGlobales.getInstance().Negocio.equals("BANCO PICHINCHA") || VariablesGlobales.getInstance().Negocio.equals("PRESTAMO FELIZ")){
               vista.findViewById(R.id.Estado_ant).setVisibility(View.GONE);
               vista.findViewById(R.id.et_codagencia).setVisibility(View.GONE);
               vista.findViewById(R.id.btn_buscaragencia).setVisibility(View.GONE);
               vista.findViewById(R.id.et_agencia).setVisibility(View.GONE);
               vista.findViewById(R.id.Sub_Estado_ant).setVisibility(View.GONE);
               vista.findViewById(R.id.F_ESTA).setVisibility(View.GONE);
               vista.findViewById(R.id.F_DESEM).setVisibility(View.GONE);
               vista.findViewById(R.id.TituloResultado2).setVisibility(View.GONE);
               vista.findViewById(R.id.TituloResultado3).setVisibility(View.GONE);
               vista.findViewById(R.id.etPlannedDate).setVisibility(View.GONE);
           }
       }
/*------------------------------------------------------------------Listar Razon*/
        opciones = vista.findViewById(R.id.sp_resultado);
        // opciones now points at the result spinner, which the list methods below fill; the
        // sub-result spinner is fetched here so the listener can reach it.
        sp_sub_resultado=vista.findViewById(R.id.sp_sub_resultado);

        // The result list depends first on the business and then on the job title. ANALISTA
        // COMERCIAL gets the nine back-office states, and any other title gets just PROMOTOR. The
        // positions in these lists are what the sp_resultado listener switches on.
        if(VariablesGlobales.getInstance().Negocio.equals("FUVEX BBVA")) {
            listarBBVA(opciones);
        }else{
            if(VariablesGlobales.getInstance().cargo.equals("ANALISTA COMERCIAL")){
                listarPICHI_BO(opciones);
            }else {
                listarPICHI_PDV(opciones);
            }
        }
       /* ============================================================== captura datos===========================================*/
        fecha = vista.findViewById(R.id.etPlannedDate);

        // These lookups fetch sp_sub_resultado again and fetch sp_resultado into its own field;
        // they return the same view instances already filled above, so Registrar and the listener
        // read the populated spinners.
        et_doc = vista.findViewById(R.id.et_doc);
        et_apaterno = vista.findViewById(R.id.et_apaterno);
        et_amaterno = vista.findViewById(R.id.et_amaterno);
        et_pnombre = vista.findViewById(R.id.et_pnombre);
        et_snombre = vista.findViewById(R.id.et_snombre);
        et_cel = vista.findViewById(R.id.et_cel);
        TipoOp = vista.findViewById(R.id.TipoOp);
        sp_resultado = vista.findViewById(R.id.sp_resultado);
        sp_sub_resultado = vista.findViewById(R.id.sp_sub_resultado);
        et_importe = vista.findViewById(R.id.et_importe);
        et_ruc = vista.findViewById(R.id.et_ruc);
        et_empresa = vista.findViewById(R.id.et_empresa);
        et_codagencia = vista.findViewById(R.id.et_codagencia);
        et_comentario = vista.findViewById(R.id.et_comentario);
        et_agencia = vista.findViewById(R.id.et_agencia);

        btn_registra = vista.findViewById(R.id.btn_registrar);
        btn_buscardni = vista.findViewById(R.id.btn_buscardni);
        btn_buscarruc = vista.findViewById(R.id.btn_buscarruc);
        btn_buscaragencia = vista.findViewById(R.id.btn_buscaragencia);


        //-----------------------------------------------Registrar Datos Click a BOTON
        btn_registra.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Registrar();
            }
        });

        btn_buscardni.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // limpiar runs first, so a search that finds nothing or is blocked leaves none of
                // the previous client's values on screen; the shared fields such as IDX are not
                // cleared by it.
                limpiar();
                buscardni();
            }
        });

        btn_buscarruc.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                buscarruc();
            }
        });

        btn_buscaragencia.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                buscaragencia();
            }

        });

        //-----------------------------------------------Listar subResultado
        sp_resultado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Rebuilds the sub-result adapter from the chosen result position. For the
                // business without a visible sub spinner, the empty label falls to the final else
                // of listarPICHI_PDV_SUB and leaves a single placeholder entry.
                if(VariablesGlobales.getInstance().Negocio.equals("FUVEX BBVA")){
                    listarPICHI_PDV_SUB("",sp_sub_resultado);
                }else{
                    // This business always gets the PROMOTOR sub list, whatever position was
                    // chosen, position 0 included.
                    if(VariablesGlobales.getInstance().Negocio.equals("PRESTAMO FELIZ")){
                        listarPACIF_PDV_SUB("PROMOTOR",sp_sub_resultado);
                    }else {
                        // Promoters are only given the two-entry list from listarPICHI_PDV, so
                        // position 1 (PROMOTOR) is the only real choice. The other labels tested
                        // here are not matched by listarPICHI_PDV_SUB and would give its
                        // single-entry fallback.
                        if (VariablesGlobales.getInstance().cargo.equals("PROMOTOR DE VENTAS")){

                            if(position==1){
                                listarPICHI_PDV_SUB("PROMOTOR",sp_sub_resultado);
                            }if(position==2){
                                listarPICHI_PDV_SUB("LO ESTA PENSANDO",sp_sub_resultado);
                            }if(position==3){
                                listarPICHI_PDV_SUB("NO DESEA POR AHORA",sp_sub_resultado);
                            }if(position==4){
                                listarPICHI_PDV_SUB("DE VACACIONES",sp_sub_resultado);
                            }if(position==5){
                                listarPICHI_PDV_SUB("NO CALIFICA",sp_sub_resultado);
                            }if(position==6){
                                listarPICHI_PDV_SUB("NO INTERESADO",sp_sub_resultado);
                            }
                        }else {

                            // Positions 1 to 9 follow the order of listarPICHI_BO, so the label at
                            // each position is passed on. For example, position 4 passes OBSERVADO
                            // and loads x BACK OFFICE, x RIESGOS and x EMPLEADOR. Position 0
                            // matches nothing and leaves the previous sub list as it was.
                            if(position==1){
                                listarPICHI_PDV_SUB("APROBADO",sp_sub_resultado);
                            }if(position==2){
                                listarPICHI_PDV_SUB("BACK OFFICE",sp_sub_resultado);
                            }if(position==3){
                                listarPICHI_PDV_SUB("DESEMBOLSADO",sp_sub_resultado);
                            }if(position==4){
                                listarPICHI_PDV_SUB("OBSERVADO",sp_sub_resultado);
                            }if(position==5){
                                listarPICHI_PDV_SUB("RECHAZADO",sp_sub_resultado);
                            }if(position==6){
                                listarPICHI_PDV_SUB("REMESADO",sp_sub_resultado);
                            }if(position==7){
                                listarPICHI_PDV_SUB("RIESGOS",sp_sub_resultado);
                            }if(position==8){
                                listarPICHI_PDV_SUB("VALIDACION OYM",sp_sub_resultado);
                            }
                            if(position==9){
                                listarPICHI_PDV_SUB("PROMOTOR",sp_sub_resultado);
                            }
                        }

                    }

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Inflate the layout for this fragment
        return vista;
    }


    //-------------------------------------------------Operaciones BBVA
    private void listarBBVA(Spinner spinner){
        // Position 0 is the <<SELECCIONE>> placeholder that Registrar rejects as an activity. The
        // other entries are the same as the PROMOTOR sub list in listarPICHI_PDV_SUB, because for
        // this business this spinner's value is what Registrar saves as the sub-state.
        String elementosSp []={"<<SELECCIONE>>","ACEPTA OFERTA","BASE DE EXCLUSIÓN","NC X ANTIGÜEDAD LABORAL","NC X BURO","NC X DESCUENTO JUDICIAL","NC X EDAD","NC X RÉGIMEN LABORAL","NC X SOBREENDEUDO","ND INFORMACIÓN - NO ESPECIFICA MOTIVO","ND RECIBIR LLAMADAS","ND X COBROS ADICIONALES","ND X MALA EXPERIENCIA BBVA","ND X NO NECESITA EL PRODUCTO","ND X PLAZO","ND X TASA","ND X TIENE MEJOR OFERTA EN OTRO BANCO","NO GESTIONADO","NO LABORA","TIENE PRODUCTO ACTIVO CON BBVA","VOLVER A LLAMAR, INTERESADO ENVÍA BOLETA","VOLVER A LLAMAR, PROX CITA","VOLVER A LLAMAR, PROX CITA (OFERTA EXPLICADA)"};

        ArrayAdapter<String> adaptador2=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

        spinner.setAdapter(adaptador2);

    }

    private void listarPICHI_PDV(Spinner spinner){
        // Two entries, with PROMOTOR at position 1, which the sp_resultado listener maps to the
        // PROMOTOR sub list.
        String elementosSp []={"<<SELECCIONE>>","PROMOTOR"};

        ArrayAdapter<String> adaptador2=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

        spinner.setAdapter(adaptador2);

    }

    private void listarPACIF_PDV(Spinner spinner){
        // Same two entries as listarPICHI_PDV.
        String elementosSp []={"<<SELECCIONE>>","PROMOTOR"};

        ArrayAdapter<String> adaptador2=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

        spinner.setAdapter(adaptador2);

    }

    private void listarPICHI_BO(Spinner spinner){
        // Order matters: the sp_resultado listener maps positions 1 to 9 to these labels one to
        // one, so adding or moving an entry means changing the listener too.
        String elementosSp []={"<<SELECCIONE>>","APROBADO","BACK OFFICE","DESEMBOLSADO","OBSERVADO","RECHAZADO","REMESADO","RIESGOS","VALIDACION OYM","PROMOTOR"};

        ArrayAdapter<String> adaptador2=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

        spinner.setAdapter(adaptador2);

    }

    /**
     * Each branch installs a new ArrayAdapter, so the sub spinner's earlier selection is dropped
     * and it starts again at its first entry. Any unmatched label, the empty string included, gets
     * the single placeholder entry at the end.
     */
    private void listarPICHI_PDV_SUB(String parametro,Spinner spinner){
        if (parametro.equals("PROMOTOR")) {
            String elementosSp []={"<<SELECCIONE>>","ACEPTA OFERTA","BASE DE EXCLUSIÓN","NC X ANTIGÜEDAD LABORAL","NC X BURO","NC X DESCUENTO JUDICIAL","NC X EDAD","NC X RÉGIMEN LABORAL","NC X SOBREENDEUDO","ND INFORMACIÓN - NO ESPECIFICA MOTIVO","ND RECIBIR LLAMADAS","ND X COBROS ADICIONALES","ND X MALA EXPERIENCIA BBVA","ND X NO NECESITA EL PRODUCTO","ND X PLAZO","ND X TASA","ND X TIENE MEJOR OFERTA EN OTRO BANCO","NO GESTIONADO","NO LABORA","TIENE PRODUCTO ACTIVO CON BBVA","VOLVER A LLAMAR, INTERESADO ENVÍA BOLETA","VOLVER A LLAMAR, PROX CITA","VOLVER A LLAMAR, PROX CITA (OFERTA EXPLICADA)"};

            ArrayAdapter<String> adaptador2=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

            spinner.setAdapter(adaptador2);
        }else{

        // Single-entry lists mean the sub-state is fixed once the state is chosen, and the user
        // has nothing further to pick.
        if (parametro.equals("APROBADO")) {
            String elementosSp []={"PEND. DE DESEMBOLSO (DEFAULT)"};

            ArrayAdapter<String> adaptador2=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

            spinner.setAdapter(adaptador2);
        }else {
            if (parametro.equals("BACK OFFICE")) {
                String elementosSp []={"x VALIDAR Y ATENDER"};

                ArrayAdapter<String> adaptador2=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

                spinner.setAdapter(adaptador2);
            }else {
                if (parametro.equals("DESEMBOLSADO")) {
                    // Registrar requires a disbursement date only when the sub spinner reads
                    // DESEMBOLSADO, and this one-entry list is how that value gets selected.
                    String elementosSp []={"DESEMBOLSADO"};

                    ArrayAdapter<String> adaptador2=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

                    spinner.setAdapter(adaptador2);
                }else {
                    if (parametro.equals("OBSERVADO")) {
                        String elementosSp []={"x BACK OFFICE","x RIESGOS","x EMPLEADOR"};

                        ArrayAdapter<String> adaptador2=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

                        spinner.setAdapter(adaptador2);

                    }else {
                        if (parametro.equals("RECHAZADO")) {
                            String elementosSp []={"x BACK OFFICE","x RIESGOS","x SDV","x EMPLEADOR"};

                            ArrayAdapter<String> adaptador2=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

                            spinner.setAdapter(adaptador2);

                        }else {
                            if (parametro.equals("REMESADO")) {
                                // Here REMESADO offers three outcomes, while listarPACIF_PDV_SUB
                                // offers a single default entry for the same label.
                                String elementosSp []={"PEND. DE RESPUESTA","REMESA APROBADA","REMESA RECHAZADA"};

                                ArrayAdapter<String> adaptador2=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

                                spinner.setAdapter(adaptador2);
                            }else {
                                if (parametro.equals("RIESGOS")) {
                                    String elementosSp []={"POR ATENDER (DEFAULT)"};

                                    ArrayAdapter<String> adaptador2=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

                                    spinner.setAdapter(adaptador2);
                                }else{

                                    if (parametro.equals("VALIDACION OYM")) {
                                        String elementosSp []={"APROB. PEND. x DOCUMENTOS","APROB. PEND. X RSPTA. CLIENTE","OBSERVADA x ACLARAR"};

                                        ArrayAdapter<String> adaptador3=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

                                        spinner.setAdapter(adaptador3);

                                    }else{
                                        // Fallback for any other label: a lone placeholder, which
                                        // Registrar does not check on the sub spinner.
                                        String elementosSp []={"<<SELECCIONE>>"};

                                        ArrayAdapter<String> adaptador3=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

                                        spinner.setAdapter(adaptador3);
                                    }

                                }

                            }
                        }
                    }
                }
            }
        }
        }
    }

    private void listarPACIF_PDV_SUB(String parametro,Spinner spinner){
       // Same dispatch as listarPICHI_PDV_SUB but with its own PROMOTOR list, which adds NO
       // CONTESTA, and a single-entry REMESADO list; onCreateView only ever calls it with
       // PROMOTOR.
       if (parametro.equals("PROMOTOR")) {
            String elementosSp []={"<<SELECCIONE>>","ACEPTA OFERTA","VOLVER A LLAMAR/ INTERESADO","VOLVER A LLAMAR/ PROX CITA (OFERTA EXPLICADA)","TIENE MEJOR OFERTA VALOR EN OTRO BANCO","NO CALIFICA X ANTIGUEDAD LABORAL","NO CALIFICA X DESCUENTO JUDICIAL","NO CALIFICA X EDAD","NO CALIFICA X NO CUMPLE POLITICA","NO CALIFICA X SOBRENDEUDAMIENTO","NO DESEA X MALA EXPERIENCIA","NO DESEA X TASA","NO DESEA INFORMACIÓN - NO ESPECIFICA MOTIVO","NO USA - NO NECESITA EL PRODUCTO","NO DESEA RECIBIR LLAMADAS","NO LABORA", "NO CONTESTA"};

            ArrayAdapter<String> adaptador2=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

            spinner.setAdapter(adaptador2);
        }else{

            if (parametro.equals("APROBADO")) {
                String elementosSp []={"PEND. DE DESEMBOLSO (DEFAULT)"};

                ArrayAdapter<String> adaptador2=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

                spinner.setAdapter(adaptador2);
            }else {
                if (parametro.equals("BACK OFFICE")) {
                    String elementosSp []={"x VALIDAR Y ATENDER"};

                    ArrayAdapter<String> adaptador2=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

                    spinner.setAdapter(adaptador2);
                }else {
                    if (parametro.equals("DESEMBOLSADO")) {
                        String elementosSp []={"DESEMBOLSADO"};

                        ArrayAdapter<String> adaptador2=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

                        spinner.setAdapter(adaptador2);
                    }else {
                        if (parametro.equals("OBSERVADO")) {
                            String elementosSp []={"x BACK OFFICE","x RIESGOS","x EMPLEADOR"};

                            ArrayAdapter<String> adaptador2=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

                            spinner.setAdapter(adaptador2);

                        }else {
                            if (parametro.equals("RECHAZADO")) {
                                String elementosSp []={"x BACK OFFICE","x RIESGOS","x SDV","x EMPLEADOR"};

                                ArrayAdapter<String> adaptador2=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

                                spinner.setAdapter(adaptador2);

                            }else {
                                if (parametro.equals("REMESADO")) {
                                    String elementosSp []={"PEND. DE RESPUESTA (DEFAULT)"};

                                    ArrayAdapter<String> adaptador2=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

                                    spinner.setAdapter(adaptador2);
                                }else {
                                    if (parametro.equals("RIESGOS")) {
                                        String elementosSp []={"POR ATENDER (DEFAULT)"};

                                        ArrayAdapter<String> adaptador2=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

                                        spinner.setAdapter(adaptador2);
                                    }else{

                                        if (parametro.equals("VALIDACION OYM")) {
                                            String elementosSp []={"APROB. PEND. x DOCUMENTOS","APROB. PEND. X RSPTA. CLIENTE","OBSERVADA x ACLARAR"};

                                            ArrayAdapter<String> adaptador3=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

                                            spinner.setAdapter(adaptador3);

                                        }else{
                                            String elementosSp []={"<<SELECCIONE>>"};

                                            ArrayAdapter<String> adaptador3=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,elementosSp);

                                            spinner.setAdapter(adaptador3);
                                        }

                                    }

                                }
                            }
                        }
                    }
                }
            }
        }


    }
    //-----------------------------------------------ENVIO DE CORREOS
    public void sendMessage(final String DOCUMENTO, final String ZONA, final String AGENCIA, final String VENDEDORES, final String nombre_cliente, final String ACTIVIDAD, final String RESULTADO, final String COMENTARIO,final String IMPORTE,final String SUPERVISOR,final String TIPO_OPERACION) {

        // Recipients are packed into a Hashtable keyed toP1 to toP10 for SendEmailWithSendGrid.
        // Hashtable refuses null values, which is why every slot below falls back to an empty
        // string.
        Hashtable<String, String> params = new Hashtable<String, String>();

        // Holds at most ten addresses. An eleventh row makes the assignment throw, which leaves
        // the loop through the catch with the first ten kept.
        String[] TOMails = new String[10];
        // The procedure gets the promoter name, the session user, the document, the zone and the
        // agency, and returns rows with a CORREO column. If conexionDB returns null,
        // prepareStatement throws, no address is collected, and the send below still runs with
        // every slot empty.
        try (Connection con = conexionDB()) {
            String sql_correos = "EXEC TRAER_CORREOS_APP ?,?,?,?,?";
            PreparedStatement st_correos = con.prepareStatement(sql_correos);
            st_correos.setString(1, VENDEDORES);
            st_correos.setString(2, VariablesGlobales.getInstance().Nombre_completo);
            st_correos.setString(3, DOCUMENTO);
            st_correos.setString(4, ZONA);
            st_correos.setString(5, AGENCIA);
            ResultSet rscorreos = st_correos.executeQuery();
            int a = 0;
            while (rscorreos.next()) {
                TOMails[a] = rscorreos.getString("CORREO");
                a = a + 1;
            }
        } catch (Exception ex) {
            Toast toast = Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_LONG);
            toast.show();
        }

        /*============================================================================================= FECHA HORA ACTUAL*/
        Date date = new Date();
        // Send time in the device's default time zone, printed as year-month-day
        // hours:minutes:seconds in the FECHA row.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formatteDate = sdf.format(date);

        // Each argument is placed in its table cell exactly as passed, with no formatting; the
        // ESTADO DPS cell is always empty, and the header and footer are fixed text.
        String message = ("<html> <body>" + "<font color=\"darkblue\">La operación fue realizada por: <strong>" + VariablesGlobales.getInstance().Nombre_completo + "</strong></font><br><br>" +
                "  <table width=\"75%\"  border=\"1\" cellspacing=\"1\" cellpadding=\"1\">" +
                "  <tr>" +
                "    <th align=\"left\"><font color=\"\"darkblue\">EXPEDIENTE</font></th>" +
                "    <th align=\"center\"></th>" +
                "    <th align=\"left\"><font color=\"\"darkblue\"> ESTADO FORMALIZADO</font></th>" +
                "    <th align=\"left\"></th>" +
                "  </tr>" +
                "  <tr>" +
                "    <th align=\"left\"><font color=\"darkblue\">DNI</font></th>" +
                "    <th align=\"center\">" + DOCUMENTO + "</th>" +
                "    <th align=\"left\"><font color=\"darkblue\">CLIENTE</font></th>" +
                "    <th align=\"left\">" + nombre_cliente + "</th>" +
                "  </tr>" +
                "  <tr>" +
                "    <th align=\"left\"><font color=\"darkblue\">IMPORTE</font></th>" +
                "    <th align=\"center\">" + IMPORTE + "</th>" +
                "    <th align=\"left\"><font color=\"darkblue\">TIPO OP</font></th>" +
                "    <th align=\"left\">" + TIPO_OPERACION + "</th>" +
                "  </tr>" +
                "  <tr>" +
                "    <th align=\"left\"><font color=\"darkblue\">ESTADO</font></th>" +
                "    <th align=\"center\">" + ACTIVIDAD + "</th>" +
                "    <th align=\"left\"><font color=\"darkblue\">SUB ESTADO</font></th>" +
                "    <th align=\"left\">" + RESULTADO + "</th>" +
                "  </tr>" +
                "  <tr>" +
                "    <th align=\"left\"><font color=\"darkblue\">FECHA</font></th>" +
                "    <td colspan=\"1\" align=\"center\"><strong>" + formatteDate + "</strong></td>" +
                "  </tr>" +
                "  <tr>" +
                "    <th align=\"left\"><font color=\"darkblue\">OBSERVACIÓN</font></th>\n" +
                "    <td colspan=\"3\" align=\"center\"><strong>" + COMENTARIO + "</strong></td>\n" +
                "  </tr>" +
                "  <tr>" +
                "    <th align=\"left\"><font color=\"darkblue\">ESTADO DPS</font></th>\n" +
                "    <td colspan=\"1\"  align=\"center\"><strong></strong></td>\n" +
                "  </tr>" +
                "  <tr>" +
                "    <th align=\"left\"><font color=\"darkblue\">PROMOTOR</font></th>\n" +
                "    <td colspan=\"2\" align=\"center\"><strong>" + VENDEDORES + "</strong></td>" +
                "  </tr>" +
                "  <tr>" +
                "    <th align=\"left\"><font color=\"darkblue\">SUPERVISOR</font></th>\n" +
                "    <td colspan=\"1\"  align=\"center\"><strong>" + SUPERVISOR + "</strong></td>\n" +
                "  </tr>" +
                "</table>" +
                "<br><br><img src=\"https://www.company.example/firma.jpg\" style=\"max-width:100%;width:auto;height:auto;\">" +
                "<br><font color=\"darkblue\">Av. Principal 100 Ofic. 200 – Ciudad, País</font>" +
                "<br><span><a  href=\"http://www.company.example/\" target=\"_parent\">Web Oficial:  https://www.company.example" + "</a></span><br> " +
                "<span><a  href=\"https://www.linkedin.com/company/example/\" target=\"_parent\">Linkedin:  https://www.linkedin.com/company/example/" + "</a>\n </span><br> " +
                "<span><a  href=\"https://www.facebook.com/example/\"  target=\"_parent\">Facebook:  https://www.facebook.com/example/" + "</a></span>" +
                "<br><br><font color=\"darkblue\">Aviso de Confidencialidad:</font>\n" +
                "<br><font color=\"darkblue\">Este correo electrónico y/o el  material adjunto es para uso exclusivo de la persona o entidad a la que\n" +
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
                "  sobre las consecuencias de realizar o no determinada transacción\n" +
                "</font> " +

                "</body></html>");


        try {
            // toString() throws on a null slot, which means any slot beyond the rows returned, and
            // the catch stores an empty string instead. With three addresses, toP1 to toP3 are
            // filled and toP4 to toP10 are empty.
            params.put("toP1", TOMails[0].toString());
        } catch (Exception ex) {
            params.put("toP1", "");
        }
        try {
            params.put("toP2", TOMails[1].toString());
        } catch (Exception ex) {
            params.put("toP2", "");
        }
        try {
            params.put("toP3", TOMails[2].toString());
        } catch (Exception ex) {
            params.put("toP3", "");
        }
        try {
            params.put("toP4", TOMails[3].toString());
        } catch (Exception ex) {
            params.put("toP4", "");
        }
        try {
            params.put("toP5", TOMails[4].toString());
        } catch (Exception ex) {
            params.put("toP5", "");
        }
        try {
            params.put("toP6", TOMails[5].toString());
        } catch (Exception ex) {
            params.put("toP6", "");
        }
        try {
            params.put("toP7", TOMails[6].toString());
        } catch (Exception ex) {
            params.put("toP7", "");
        }
        try {
            params.put("toP8", TOMails[7].toString());
        } catch (Exception ex) {
            params.put("toP8", "");
        }
        try {
            params.put("toP9", TOMails[8].toString());
        } catch (Exception ex) {
            params.put("toP9", "");
        }
        try {
            params.put("toP10", TOMails[9].toString());
        } catch (Exception ex) {
            params.put("toP10", "");
        }
        params.put("from", "sgcapp@mail.example");
        params.put("fromname", "Empresa: SGCApp - GESTIÓN COMERCIAL");
        // For example, a PLD operation of 5000 registered from Registrar gives a subject starting
        // "PLD/5000: PROMOTOR - " followed by the document and the client name.
        params.put("subject", TIPO_OPERACION + "/" + IMPORTE + ": " + ACTIVIDAD + " - " + DOCUMENTO + " " + nombre_cliente);
        params.put("html", message);
        try {
            // execute().get() makes this method wait for the background send and returns the
            // string from SendGrid.send(), which becomes the toast text. A failure inside the task
            // comes out of get() as an exception whose text is shown instead.
            Toast.makeText(getActivity(), new SendEmailWithSendGrid().execute(params).get(), Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Sends a plain-text message over SMTP on a new thread, so the network call does not run on
     * the caller's thread. Only MessagingException is caught and logged there; nothing is returned
     * to the caller.
     */
    private void sendEmail(final String[] to,final String subject, final String message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Configurar las propiedades de la conexión SMTP
                    Properties props = new Properties();
                    // Authentication is enabled, so the Authenticator below supplies the account
                    // login whenever the session connects.
                    props.put("mail.smtp.host", "mail.example"); // Cambia esto con el servidor SMTP de tu proveedor de correo
                    props.put("mail.smtp.port", "465"); // Cambia esto con el puerto adecuado para tu proveedor de correo
                    props.put("mail.smtp.auth", "true");
                    props.put("mail.smtp.starttls.enable", "true");

                    // Crear una sesión de correo
                    Session session = Session.getInstance(props, new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(
                                    "ventas@mail.example", // Cambia esto con tu dirección de correo electrónico
                                    "<SMTP_PASSWORD>"); // Cambia esto con tu contraseña de correo electrónico
                        }
                    });

                    // Crear un objeto MimeMessage y establecer los campos
                    Message mailMessage = new MimeMessage(session);
                    mailMessage.setFrom(new InternetAddress("ventas@mail.example")); // Cambia esto con tu dirección de correo electrónico

                    // Crear un arreglo de InternetAddress para las direcciones de correo electrónico de los destinatarios
                    InternetAddress[] recipientAddresses = new InternetAddress[to.length];
                    // One InternetAddress per entry, trimmed first so surrounding spaces are
                    // accepted. A malformed address throws AddressException, a MessagingException
                    // subclass, so the whole send is skipped and only logged.
                    for (int i = 0; i < to.length; i++) {
                        recipientAddresses[i] = new InternetAddress(to[i].trim());
                    }

                    // Configurar los destinatarios
                    mailMessage.setRecipients(Message.RecipientType.TO, recipientAddresses);
                    mailMessage.setSubject(subject);
                    // setText sends a plain-text body, unlike the HTML body that sendMessage
                    // builds.
                    mailMessage.setText(message);

                    // Enviar el correo
                    Transport.send(mailMessage);
                    handler.sendEmptyMessage(0);
                } catch (MessagingException e) {
                    // Manejar cualquier excepción que pueda ocurrir durante el envío del correo
                    Log.e("EmailSender", "Error al enviar el correo", e);
                }
            }
        }).start();
    }

    //-------------------------------------------------------Operaciones de bds
    public Connection conexionDB() {
        // Returns null if loading the driver or connecting fails, after showing the error text as
        // a short toast. Every caller opens it in try-with-resources, where a null resource is
        // allowed but the first prepareStatement then throws into the caller's catch.
        Connection conexion = null;
        try {
            // permitAll lifts the thread policy for the current thread so the JDBC network calls
            // below are not refused on the UI thread, which is where every caller in this class
            // runs.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // Loads the jTDS driver class so that DriverManager can resolve the
            // jdbc:jtds:sqlserver URL built below.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            String server = "sqlserver.example";
            String db = "SALESDB";
            String usuario = "db_user";
            String contraseña = "<DB_PASSWORD>";
            // Port 1433, database, login, ssl=authenticate and a 60-second loginTimeout are all
            // passed as jTDS URL properties, so no separate Properties object is needed.
            String dns="jdbc:jtds:sqlserver://"+server+":1433;databaseName="+db+";user="+usuario+";password="+contraseña+";ssl=authenticate;loginTimeout=60";

            conexion = DriverManager.getConnection(dns);

        } catch (Exception ex) {
            Toast toast = Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT);
            toast.show();
        }

        return conexion;

    }
    //----------------------------------------------------Registro de proyecto

    public void Registrar() {
        // Validates the form, saves it through TABLERO_MANTENIMIENTO_VENTAS, then mails the notice
        // and clears the form. Each failed check shows a message and returns before the database
        // is touched. Any exception, such as a non-numeric amount in parseInt or a null
        // connection, lands in the outer catch, which also locks the three name fields.
        try {
            String nro_doc = et_doc.getText().toString();

            // Joins the four name parts with single spaces, so an empty second name leaves a
            // trailing space; only the mail uses this value.
            String nombre_cliente=et_apaterno.getText().toString()+" "+et_amaterno.getText().toString()+" "+et_pnombre.getText().toString()+" "+et_snombre.getText().toString();
            String tipo_operacion = TipoOp.getSelectedItem().toString();
            String actividad = sp_resultado.getSelectedItem().toString();

            String apaterno = et_apaterno.getText().toString();
            String amaterno = et_amaterno.getText().toString();
            String pnombre = et_pnombre.getText().toString();

            String RUC = et_empresa.getText().toString();
            String agencia = et_agencia.getText().toString();

            String importe = et_importe.getText().toString();
            String celular = et_cel.getText().toString();
            // actividad and RESULTADO both come from the result spinner. COMENTARIO is the
            // sub-result spinner's value while comentario is the free-text field, and they go into
            // separate procedure positions.
            String RESULTADO = sp_resultado.getSelectedItem().toString();
            String COMENTARIO = sp_sub_resultado.getSelectedItem().toString();

            String comentario = et_comentario.getText().toString();
            String fecha_desem = fecha.getText().toString();
/*===================================Verificar fecha desem*/

            boolean compara_des = COMENTARIO.equals("DESEMBOLSADO");

            if (compara_des) {

                try {
                    // Reads digits at positions 0 to 3, 5 to 6 and 8 to 9, so the separators at 4
                    // and 7 are never checked. A string shorter than ten characters throws in
                    // substring and a non-digit throws in parseInt, and both reach the catch that
                    // shows the format message.
                    int year = Integer.parseInt(fecha_desem.substring(0, 4));
                    int mes = Integer.parseInt(fecha_desem.substring(5, 7));
                    int dia = Integer.parseInt(fecha_desem.substring(8, 10));


                    try {
                        // Rejects a month above 12 or a day above 31; for instance a month field
                        // of 13 stops the save with the format message.
                        if ( mes > 12 || dia > 31 ||(year > 2022 && year < 2017) ) {
                            showToastMessage("El formato de la fecha de desembolso no es correcto YYYY-MM-DD (AÑO-MES-DÍA)", 50000);
                            return;
                        }
                    } catch (Exception ex) {

                        showToastMessage("El formato de la fecha de desembolso no es correcto YYYY-MM-DD (AÑO-MES-DÍA)", 50000);
                        return;
                    }
                } catch (Exception ex) {

                    showToastMessage("El formato de la fecha de desembolso no es correcto YYYY-MM-DD (AÑO-MES-DÍA)", 50000);
                    return;
                }
            }else {
                fecha_desem="1900-01-01";
            }


            // An empty amount becomes "0" so that parseInt below does not throw, and the later "0"
            // check then rejects it as missing.
            if (importe.equals("")) {
                importe="0";
            }

            // Only DXP, PLD and PH are capped: 200000 with PLD is rejected, while the same amount
            // with VEH passes on to the remaining checks.
            if(Integer.parseInt(importe)>180000)
            {
                if (tipo_operacion.equals("DXP") || tipo_operacion.equals("PLD") || tipo_operacion.equals("PH")) {

                    showToastMessage("El importe no puede ser mayor a 150,000!", 50000);
                    return;
                }
            }
            //-------------------------------------------------------
            if (actividad.equals("<<SELECCIONE>>")) {

                showToastMessage("Debe seleccionar una actividad!", 50000);
                return;
            }
            if (tipo_operacion.equals("<<SELECCIONE>>")) {

                showToastMessage("Debe seleccionar el tipo de la operación!", 50000);
                return;
            }
            if (importe.equals("0")) {

                showToastMessage("El importe es obligatorio!", 50000);
                return;
            }
            // The office name is required only for the business that keeps the agency fields
            // visible; the others hide them in onCreateView.
            if(VariablesGlobales.getInstance().Negocio.equals("FUVEX BBVA")) {
                if (agencia.equals("")) {

                    showToastMessage("La oficina es obligatorio!", 50000);
                    return;
                }
            }
            // RUC holds the company-name field (et_empresa), filled either by buscarruc or by
            // typing.
            if (RUC.equals("")) {

                showToastMessage("La razon social es obligatorio!", 50000);
                return;
            }

            if (apaterno.equals("") || amaterno.equals("") || pnombre.equals("")) {

                showToastMessage("Los apellidos y nombres son obligatorio!", 50000);
                return;
            }
            // An empty session code means the session data is gone, so saving stops and the user
            // is told to log in again.
            if (VariablesGlobales.getInstance().Codigo.equals("")) {

                showToastMessage("Ups! Ocurrio un problema vuelva a iniciar sesion", 50000);
                return;
            }

                String NEGOCIO = "";
                // Maps the business to the short code sent as the last argument. For the business
                // without a sub-result spinner, the main spinner's value moves into COMENTARIO and
                // RESULTADO is fixed to PROMOTOR, so the procedure still receives both a state and
                // a sub-state.
                if (VariablesGlobales.getInstance().Negocio.equals("FUVEX BBVA")) {
                    NEGOCIO = "BBVA";
                    COMENTARIO = sp_resultado.getSelectedItem().toString();
                    RESULTADO = "PROMOTOR";
                } else {
                    if (VariablesGlobales.getInstance().Negocio.equals("PRESTAMO FELIZ")) {
                        NEGOCIO = "FELIZ";
                    } else {
                        NEGOCIO = "PICHINCHA";
                    }
                }
                // For promoters, the owner and location fields always reflect the person saving,
                // whatever record buscardni loaded.
                if (VariablesGlobales.getInstance().cargo.equals("PROMOTOR DE VENTAS")) {
                    VALIDADO_COD = VariablesGlobales.getInstance().Codigo;
                    VALIDADO_PDV = VariablesGlobales.getInstance().Nombre_completo;

                    ZONA = VariablesGlobales.getInstance().Zona;
                    SEDE = VariablesGlobales.getInstance().Sede;
                    LOCALIDAD = VariablesGlobales.getInstance().Localidad;
                    SUPERVISOR = VariablesGlobales.getInstance().Supervisor;
                }
                // A record already in the DESEMBOLSADO state is sent with ID "0" rather than its
                // loaded ID.
                if (estadox.equals( "DESEMBOLSADO")) {
                    IDX="0";
                }
                // Los valores se pasan como parámetros en el mismo orden que los "?"
                String sql = " EXEC [dbo].[TABLERO_MANTENIMIENTO_VENTAS] ?,NULL,NULL," +
                        "?,?,?,?,?,NULL," +
                        "?,?,?,?,NULL,NULL,NULL,NULL," +
                        "? ," +//FEC_DESEMBOLSO
                        "?,0,NULL," +
                        "?,?,?,NULL,NULL,NULL,NULL,NULL,NULL," +
                        "?,?,?,?,?,?,NULL,NULL,NULL,NULL,NULL,NULL," +
                        "?,'01', NULL ,NULL,NULL,NULL,NULL,'00000000000000',NULL,'SI',NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL," +
                        "?,'A',NULL,NULL,NULL,NULL," +
                        "?";

                // Twenty-four values, one for each ? in sql and in the same order. fecha_desem is
                // the eleventh, matching the FEC_DESEMBOLSO marker, so adding or removing one
                // value shifts every later argument.
                String[] valores = {
                        IDX,
                        nro_doc,
                        et_apaterno.getText().toString(),
                        et_amaterno.getText().toString(),
                        et_pnombre.getText().toString(),
                        et_snombre.getText().toString(),
                        et_ruc.getText().toString(),
                        et_empresa.getText().toString(),
                        et_cel.getText().toString(),
                        TipoOp.getSelectedItem().toString(),
                        fecha_desem,
                        importe,
                        RESULTADO,
                        COMENTARIO,
                        comentario,
                        VALIDADO_COD,
                        VALIDADO_PDV,
                        ZONA,
                        LOCALIDAD,
                        SEDE,
                        SUPERVISOR,
                        VariablesGlobales.getInstance().Nombre_completo,
                        et_agencia.getText().toString(),
                        NEGOCIO};


                // The connection is closed when this block ends, whether executeUpdate succeeds or
                // throws into the outer catch.
                try (Connection con1 = conexionDB()) {
                    PreparedStatement st1 = con1.prepareStatement(sql);
                    for (int i = 0; i < valores.length; i++) {
                        st1.setString(i + 1, valores[i]);
                    }

                    st1.executeUpdate();
                }



                // The success toast appears before the mail goes out; sendMessage then waits for
                // SendGrid and shows its own toast with the send result.
                showToastMessage("Se registró correctamente!", 5000);
                    // ACTIVIDAD is always PROMOTOR here, and RESULTADO is the result spinner's
                    // value (or PROMOTOR after the remap above). Zone, agency and supervisor come
                    // from the session, not from the loaded record.
                    sendMessage(nro_doc,
                        VariablesGlobales.getInstance().Zona,
                        VariablesGlobales.getInstance().Sede,
                        VariablesGlobales.getInstance().Nombre_completo,
                        nombre_cliente,
                            "PROMOTOR",//ACTIVIDAD
                        RESULTADO,//RESULTADO
                        comentario,
                        importe,
                            VariablesGlobales.getInstance().Supervisor,
                            tipo_operacion
                            );
                    // Runs only after a save that did not throw. IDX and the VALIDADO_ and
                    // location fields keep their values until the next search.
                    limpiar();


        } catch (Exception ex) {
            Toast toast = Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT);
            toast.show();
            et_apaterno.setEnabled(false);
            et_amaterno.setEnabled(false);
            et_pnombre.setEnabled(false);

        }

    }
    //---------------------------------------------------------BUSCAR DNI
    public void buscardni() {

        // Looks up the typed document. A stored record fills the form and the shared fields; with
        // no record, the name is taken from the identity tables and IDX is reset so that the next
        // save starts a new ID.
        String dni = et_doc.getText().toString();
        try (Connection con = conexionDB()) {
            // Same business-to-code mapping as in Registrar, so searches and saves use the same
            // code.
            String NEGOCIO = "";
            if (VariablesGlobales.getInstance().Negocio.equals("FUVEX BBVA")) {
                NEGOCIO = "BBVA";
            } else {
                if (VariablesGlobales.getInstance().Negocio.equals("PRESTAMO FELIZ")) {
                    NEGOCIO = "FELIZ";
                } else {
                    NEGOCIO = "PICHINCHA";
                }
            }

            // SP_CONSULTA_DNI_APP receives the business code and the document. If several rows
            // come back, each one overwrites the locals and shared fields, so the last row wins.
            PreparedStatement st_dni = con.prepareStatement("EXEC SP_CONSULTA_DNI_APP ? , ?");
            st_dni.setString(1, NEGOCIO);
            st_dni.setString(2, dni);
            ResultSet rsdni = st_dni.executeQuery();

            String apellido_p = "";
            String apellido_m = "";
            String dniid = "";
            String nombre1 ="";
            String nombre2 ="";
            String celular="";
            String tipo_venta="";
            String importepol="";
            String ruc= "";
            String razon_social= "";
            String com_estado= "";
            String cod_mod_x= "";
            String ofi= "";
            String estado_x="";
            String tipo_oferta_bbva="";
            String cod_bbva ="";
            String valido_op="";
            String fecha_estado="";
            String fecha_desem="";
            String fecha_act="";

            while (rsdni.next()) {
                dniid=rsdni.getString("DNI_CLI");
                estado_x=rsdni.getString("VALIDADO_PDV");
                estadox=rsdni.getString("ESTADO");
                fecha_estado=rsdni.getString("FECHA_ESTADO");

                IDX=rsdni.getString("ID");
                cod_mod_x= rsdni.getString("SUB_ESTADO");
                apellido_p=rsdni.getString("APATERNO");
                apellido_m=rsdni.getString("AMATERNO");
                nombre1=rsdni.getString("PNOMBRE");
                nombre2=rsdni.getString("SNOMBRE");
                ruc=rsdni.getString("RUC");
                razon_social=rsdni.getString("RAZON_SOCIAL");
                celular=rsdni.getString("CELULAR");
                tipo_venta=rsdni.getString("TIPOVENTA");
                importepol=rsdni.getString("IMPORTE_SOL");
                estadox=rsdni.getString("ESTADO");
                com_estado=rsdni.getString("OBS_COMENT");
                // These writes change the fields that Registrar sends, and they stay set even when
                // the search is blocked further down.
                VALIDADO_COD=rsdni.getString("VALIDADO_COD");
                VALIDADO_PDV=rsdni.getString("VALIDADO_PDV");
                ZONA=rsdni.getString("ZONA");
                SEDE=rsdni.getString("AGENCIA");
                LOCALIDAD=rsdni.getString("LOCALIDAD");
                SUPERVISOR=rsdni.getString("SUPERVISOR");
                tipo_oferta_bbva=rsdni.getString("TIPO_OFERTA");
                cod_bbva=rsdni.getString("COD");
                ofi=rsdni.getString("OFI");
                valido_op=rsdni.getString("VALOP");
                fecha_desem=rsdni.getString("FECHA_DESEM");
                fecha_act=rsdni.getString("FECHA_ESTADO");


            }

            // dniid is only replaced inside the loop, so when no row comes back it still holds the
            // initial literal and the else branch runs the identity lookup instead.
            if (dniid != ""){
                // Operación registrada por otro promotor y aún en curso: solo se informa
                if (!VALIDADO_COD.equals(VariablesGlobales.getInstance().Codigo)
                        && !valido_op.equals("SI")
                        && !VariablesGlobales.getInstance().cargo.equals("SUPERVISOR")
                        && !VariablesGlobales.getInstance().cargo.equals("JEFE ZONAL")
                        && !VariablesGlobales.getInstance().cargo.equals("ANALISTA COMERCIAL")
                        && !estadox.equals("DESEMBOLSADO") && !estadox.equals("RECHAZADA") && !estadox.equals("RECHAZADO")) {
                    // A blocked search shows the record's state, state date and owner for ten
                    // seconds and returns. The form stays empty because limpiar ran before the
                    // search.
                    Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), " Estado: "+estadox+" fch: "+fecha_estado+" PdV: "+estado_x, Snackbar.LENGTH_LONG)
                            .setAction("Cerrar", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            }).setDuration(10000)
                            .setActionTextColor(getResources().getColor(R.color.colorAccent))
                            .show();
                    return;
                }
                // For these states a promoter's next save starts from ID "0" instead of the loaded
                // record; other titles keep the loaded ID.
                if((estadox.equals("DESEMBOLSADO"))||(estadox.equals( "RECHAZADA"))||(estadox.equals( "RECHAZADO"))||(estadox.equals( "EN RIESGOS"))||(estadox.equals( "EN AGENCIA"))||(estadox.equals("EN EVERIST"))||(estadox.equals("PEND. INGRESO CS"))||(estadox.equals("EN BIENESTAR"))||(estadox.equals("VALIDACION O&M")) ){
                    if (VariablesGlobales.getInstance().cargo.equals("PROMOTOR DE VENTAS")) {
                        IDX="0";
                    }
                }

                ((TextView) getView().findViewById(R.id.et_apaterno)).setText(apellido_p);
                ((TextView) getView().findViewById(R.id.et_amaterno)).setText(apellido_m);
                ((TextView) getView().findViewById(R.id.et_pnombre)).setText(nombre1);
                ((TextView) getView().findViewById(R.id.et_snombre)).setText(nombre2);
                ((TextView) getView().findViewById(R.id.et_cel)).setText(celular);

                // Indices refer to the seven-entry list: DXP 1, PLD 2, VEH 4, HIP 5, TC 6; PH, at
                // index 3, is not restored.
                Spinner spinneru = getView().findViewById(R.id.TipoOp);
                if (tipo_venta.equals("DXP")) {spinneru.setSelection(1);}
                if (tipo_venta.equals("PLD")) {spinneru.setSelection(2);}
                if (tipo_venta.equals("VEH")) {spinneru.setSelection(4);}
                if (tipo_venta.equals("HIP")) {spinneru.setSelection(5);}
                if (tipo_venta.equals("TC")) {spinneru.setSelection(6);}

                // Runs after the general mapping so its indices win for this business's four-entry
                // list, where VEH is index 3.
                if (VariablesGlobales.getInstance().Negocio.equals("PRESTAMO FELIZ")){
                    if (tipo_venta.equals("PDP")) {spinneru.setSelection(1);}
                    if (tipo_venta.equals("PLD")) {spinneru.setSelection(2);}
                    if (tipo_venta.equals("VEH")) {spinneru.setSelection(3);}
                }




                ((TextView) getView().findViewById(R.id.et_importe)).setText(importepol);
                ((TextView) getView().findViewById(R.id.et_ruc)).setText(ruc);
                ((TextView) getView().findViewById(R.id.et_empresa)).setText(razon_social);
                ((TextView) getView().findViewById(R.id.et_codagencia)).setText(cod_bbva);
                ((TextView) getView().findViewById(R.id.et_agencia)).setText(ofi);
                ((TextView) getView().findViewById(R.id.et_comentario)).setText(com_estado);
                ((TextView) getView().findViewById(R.id.Estado_ant)).setText("ESTADO ACTUAL: "+estadox);
                ((TextView) getView().findViewById(R.id.Sub_Estado_ant)).setText("SUB ESTADO ACTUAL: "+cod_mod_x);
                ((TextView) getView().findViewById(R.id.F_DESEM)).setText("FECHA DESEMBOLSO: "+fecha_desem);
                ((TextView) getView().findViewById(R.id.F_ESTA)).setText("FECHA ESTADO: "+fecha_act);

                ((TextView) getView().findViewById(R.id.etPlannedDate)).setText(fecha_desem);

                // Both state spinners go back to the placeholder, so the user has to choose a new
                // state; the loaded state is only shown in the Estado_ant and Sub_Estado_ant
                // labels.
                Spinner spinner_estado = getView().findViewById(R.id.sp_resultado);
                spinner_estado.setSelection(0);
                Spinner spinner_sub_estado = getView().findViewById(R.id.sp_sub_resultado);
                spinner_sub_estado.setSelection(0);

                } else {
                // No stored record: the name fields are opened for typing and are locked again if
                // either table supplies a name.
                et_apaterno.setEnabled(true);
                et_amaterno.setEnabled(true);
                et_pnombre.setEnabled(true);

                // UNION ALL returns up to one row from each table, the identity table first. The
                // loop keeps the last row, so a name already saved in TABLERO_DETALLE_OP overrides
                // the identity one. Result column names come from the first SELECT, which is why
                // PATERNO and MATERNO are read.
                PreparedStatement st_ruc = con.prepareStatement("select TOP 1 DOCUMENTO, PATERNO, MATERNO, PNOMBRE, SNOMBRE from [DDBB_DNI_RENIEC] where DOCUMENTO = ?  union all SELECT TOP 1 DNI_CLI, APATERNO, AMATERNO, PNOMBRE, SNOMBRE from [TABLERO_DETALLE_OP] where DNI_CLI = ?");
                st_ruc.setString(1, dni);
                st_ruc.setString(2, dni);
                ResultSet rsruc = st_ruc.executeQuery();

                String apaterno = "";
                String amaterno = "";
                String nombre1Com = "";
                String nombreAdc = "";


                while (rsruc.next()) {
                    apaterno=rsruc.getString("PATERNO");
                    amaterno=rsruc.getString("MATERNO");
                    nombre1Com=rsruc.getString("PNOMBRE");
                    nombreAdc=rsruc.getString("SNOMBRE");

                    et_apaterno.setEnabled(false);
                    et_amaterno.setEnabled(false);
                    et_pnombre.setEnabled(false);


                }
                // With no row read, apaterno still holds the initial literal and all four name
                // fields are reopened empty; after a row, the found parts are written in.
                if (apaterno == ""){et_apaterno.setEnabled(true);}else {((TextView) getView().findViewById(R.id.et_apaterno)).setText(apaterno);}
                if (apaterno == ""){et_amaterno.setEnabled(true);}else {((TextView) getView().findViewById(R.id.et_amaterno)).setText(amaterno);}
                if (apaterno == ""){et_pnombre.setEnabled(true);}else {((TextView) getView().findViewById(R.id.et_pnombre)).setText(nombre1Com);}
                if (apaterno == ""){et_snombre.setEnabled(true);}else {((TextView) getView().findViewById(R.id.et_snombre)).setText(nombreAdc);}
                // No stored record, so a save from here is sent with ID "0".
                IDX="0";


            }
        }catch(Exception ex){

            Toast toast = Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    //---------------------------------------------------------BUSCAR RUC
    public void buscarruc() {

        // Takes the first company name for the typed RUC. With no row the initial literal stays,
        // so the snackbar reports the RUC as missing and et_empresa keeps whatever it had.
        String ruc = et_ruc.getText().toString();
        try (Connection con = conexionDB()) {
            PreparedStatement st_ruc = con.prepareStatement("select top 1 RAZON_SOCIAL from BBDD_RESUMEN_CONVENIOS where  ruc = ?");
            st_ruc.setString(1, ruc);
            ResultSet rsruc = st_ruc.executeQuery();

            String razon_social = "";
            while (rsruc.next()) {
                razon_social = rsruc.getString("RAZON_SOCIAL");

            }

            if (razon_social == "") {
                Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), "RUC no existe!", Snackbar.LENGTH_LONG)
                        .setAction("Cerrar", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }).setDuration(5000)
                        .setActionTextColor(getResources().getColor(R.color.colorAccent))
                        .show();
            } else {
                ((TextView) getView().findViewById(R.id.et_empresa)).setText(razon_social);
            }

        }catch(Exception ex){

            Toast toast = Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT);
            toast.show();
        }
        }

     //---------------------------------------------------------BUSCAR AGENCIA
    public void buscaragencia() {

        // Reads the ESTADO column of the office whose ID matches the typed code and writes it into
        // the agency field, which Registrar saves and, for one business, requires.
        String agencia = et_codagencia.getText().toString();
        try (Connection con = conexionDB()) {
            PreparedStatement st_ruc = con.prepareStatement("select ESTADO from TABLERO_OFICINAS where  ID = ? ");
            st_ruc.setString(1, agencia);
            ResultSet rsruc = st_ruc.executeQuery();

            String razon_social = "";
            while (rsruc.next()) {
                razon_social = rsruc.getString("ESTADO");

            }

            // As in buscarruc, the initial literal survives only when no office row matched, and
            // then the typed code is echoed back in the not-found snackbar.
            if (razon_social == "") {
                Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), "La Agencia con codigo "+agencia+" no existe!", Snackbar.LENGTH_LONG)
                        .setAction("Cerrar", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }).setDuration(5000)
                        .setActionTextColor(getResources().getColor(R.color.colorAccent))
                        .show();
            } else {
                ((TextView) getView().findViewById(R.id.et_agencia)).setText(razon_social);
            }

        }catch(Exception ex){

            Toast toast = Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT);
            toast.show();
        }
    }
    //------------------------------------------------------------LIMPIAR TEXT VIEWS
    private void limpiar(){
        ((TextView) getView().findViewById(R.id.et_empresa)).setText("");
        ((TextView) getView().findViewById(R.id.et_apaterno)).setText("");
        ((TextView) getView().findViewById(R.id.et_amaterno)).setText("");
        ((TextView) getView().findViewById(R.id.et_pnombre)).setText("");
        ((TextView) getView().findViewById(R.id.et_snombre)).setText("");
        ((TextView) getView().findViewById(R.id.et_cel)).setText("");
        ((TextView) getView().findViewById(R.id.et_comentario)).setText("");
        ((TextView) getView().findViewById(R.id.et_importe)).setText("");
        ((TextView) getView().findViewById(R.id.et_ruc)).setText("");
        ((TextView) getView().findViewById(R.id.et_agencia)).setText("");
        ((TextView) getView().findViewById(R.id.et_codagencia)).setText("");
        // Resetting both spinners to position 0 puts back the placeholders that Registrar rejects.
        // et_doc and shared fields such as IDX, estadox and VALIDADO_COD are left as they are.
        Spinner spinner_ant1 = getView().findViewById(R.id.sp_resultado);
        spinner_ant1.setSelection(0);
        // This local shadows the field of the same name, so the field keeps pointing at the result
        // spinner.
        Spinner opciones = getView().findViewById(R.id.TipoOp);
        opciones.setSelection(0);

        //-----------se deshabilitan y se limpian SUB ESTADO, ETC
        et_apaterno.setEnabled(false);
        // The name fields stay locked until buscardni reopens them, which it does only when no
        // stored record or identity row is found.
        et_amaterno.setEnabled(false);
        et_pnombre.setEnabled(false);

        ((TextView) getView().findViewById(R.id.Estado_ant)).setText("ESTADO ACTUAL: ");
        ((TextView) getView().findViewById(R.id.Sub_Estado_ant)).setText("SUB ESTADO ACTUAL: ");
        ((TextView) getView().findViewById(R.id.F_DESEM)).setText("FECHA DESEMBOLSO: ");
        ((TextView) getView().findViewById(R.id.F_ESTA)).setText("FECHA ESTADO: ");
        ((TextView) getView().findViewById(R.id.etPlannedDate)).setText("1900-01-01");
        // Resetting the sub spinner last keeps it on its placeholder even if the result spinner's
        // change rebuilds its list.
        Spinner spinner_sub_ant2 = getView().findViewById(R.id.sp_sub_resultado);
        spinner_sub_ant2.setSelection(0);


    }

  //----------------------------------------TOAST MESSAGE
    public void showToastMessage(String message, int duration) {
        // Shows a short toast and schedules its cancel after duration milliseconds on a Handler
        // tied to the calling thread's Looper; callers pass 50000 for errors and 5000 for success.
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
     * Forwards the URI to the host only while a listener is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing mListener on detach stops onButtonPressed from calling into an activity the
        // fragment no longer belongs to.
        mListener = null;
    }

    /**
     * Contract for hosts that want onButtonPressed's URI; onFragmentInteraction receives it as
     * given.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }



    /**
     * Background task for sendMessage. It reads only the first Hashtable passed to execute and
     * returns SendGrid's response string, which sendMessage waits for with get() and shows.
     */
    private class SendEmailWithSendGrid extends AsyncTask<Hashtable<String,String>, Void, String> {

        @Override
        protected String doInBackground(Hashtable<String,String>... params) {
            Hashtable<String,String> emailParams  = params[0];

            // Obtener las credenciales de SendGrid
            Credenciales credenciales = new Credenciales();
            // The username and password come from a new Credenciales instance and go straight to
            // the SendGrid constructor.
            String username = credenciales.getUsername();
            String password = credenciales.getPassword();

            SendGrid sendgrid = new SendGrid(username, password);

            // Agregar destinatarios y otros parámetros al objeto SendGrid
            sendgrid.addTo(emailParams.get("toP1"));
            // Every slot is added, empty ones included, in the order the recipient rows came back
            // from TRAER_CORREOS_APP.
            sendgrid.addTo(emailParams.get("toP2"));
            sendgrid.addTo(emailParams.get("toP3"));
            sendgrid.addTo(emailParams.get("toP4"));
            sendgrid.addTo(emailParams.get("toP5"));
            sendgrid.addTo(emailParams.get("toP6"));
            sendgrid.addTo(emailParams.get("toP7"));
            sendgrid.addTo(emailParams.get("toP8"));
            sendgrid.addTo(emailParams.get("toP9"));
            sendgrid.addTo(emailParams.get("toP10"));

            sendgrid.setFrom(emailParams.get("from"));
            sendgrid.setFromName(emailParams.get("fromname"));
            sendgrid.setSubject(emailParams.get("subject"));
            // The HTML built in sendMessage becomes the whole body, and the sender name and
            // subject are taken from the same table.
            sendgrid.setHtml(emailParams.get("html"));

            // Enviar el correo electrónico
            return sendgrid.send();
        }

    }
}
