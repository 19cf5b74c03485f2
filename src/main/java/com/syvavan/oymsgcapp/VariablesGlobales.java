/*
 * Process-wide holder for the user's profile strings, created eagerly as one instance and reached
 * through getInstance(). The fields are package-private, mutable and start as empty strings, so
 * whatever assigns them must run before readers such as webIbi use them.
 */
package com.syvavan.oymsgcapp;

public class VariablesGlobales {

    private static final VariablesGlobales ourInstance = new VariablesGlobales();

    public static VariablesGlobales getInstance() {
        return ourInstance;
    }

    String Nombre_completo = "" ;
    String Codigo = "";
    String Supervisor = "";
    String Zona = "" ;
    String Sede = "" ;
    String Localidad = "" ;
    String Correo = "" ;
    String cargo = "" ;
    String Usuario = "";
    String Negocio = "";

}
