/*
 * Holds a fixed username and password as static constants, returned unchanged by instance getters.
 */
package com.syvavan.oymsgcapp;

public class Credenciales {

    public static final String username ="<AZURE_USERNAME>";
    public static final String password ="<AZURE_PASSWORD>";


    public Credenciales() {

    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }



}
