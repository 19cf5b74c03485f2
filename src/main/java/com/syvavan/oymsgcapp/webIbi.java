/*
 * Embedded web portal screen that logs the user in automatically. The fragment loads a portal URL
 * that carries the user's full name. A custom WebViewClient tracks loading and redirects so that
 * the fragment's own onPageFinished runs only when a page completes without a pending redirect.
 * That method injects JavaScript that fills the page's first three inputs from VariablesGlobales
 * and submits the first form, and escaparJs keeps the values inside their quoted literals.
 */
package com.syvavan.oymsgcapp;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 */
public class webIbi extends Fragment {

    /**
     * Built when the fragment instance is created, so Nombre_completo must already be set by then;
     * Uri.encode percent-encodes it for the query string.
     */
    String url = "https://portal.example/?usuario=" + Uri.encode(VariablesGlobales.getInstance().Nombre_completo);

    EditText doc;

    private OnFragmentInteractionListener mListener;

    public webIbi(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_web_ibi, container, false);
        // Forces the host activity into landscape every time this view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);


        WebView miweb = view.findViewById(R.id.miwebview);
        miweb.setWebViewClient(new WebViewClient() {
            // loadingFinished is false while a page loads; redirect records that another
            // navigation started before the current load finished.
            boolean loadingFinished = true;
            boolean redirect = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A navigation that arrives mid-load counts as a redirect; every navigation is
                // loaded in this same WebView, and returning true stops the default handling.
                if (!loadingFinished) {
                    redirect = true;
                }

                loadingFinished = false;
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingFinished = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Trace: a plain load finishes with redirect false, so loadingFinished becomes
                // true and the callback fires; a load interrupted by a redirect skips the callback
                // and clears redirect, so the next finished page fires it.
                if (!redirect){
                    loadingFinished = true;
                }

                if (loadingFinished && !redirect) {
                    webIbi.this.onPageFinished(view, url);
                }
                if (!loadingFinished || redirect) {
                    redirect = false;
                }
            }
        });
        // JavaScript must be enabled for the javascript: URL in onPageFinished to run; DOM storage
        // is also enabled.
        miweb.getSettings().setJavaScriptEnabled(true); // Javascript activado
        miweb.getSettings().setDomStorageEnabled(true); // Habilitar LocalStorage

        miweb.loadUrl(url);

        return view;
    }

    public void onPageFinished(WebView view, String url) {
        // The password is a fixed prefix followed by Codigo.
        String password = "oym"+ VariablesGlobales.getInstance().Codigo;
        // Depends on the page's input order: the first input gets Usuario, the second the
        // password, the third is set to true, and then the first form is submitted. This runs
        // after every completed page, including the page the submit leads to.
        view.loadUrl("javascript:{ins=document.getElementsByTagName('input');ins[0].value='"+ escaparJs(VariablesGlobales.getInstance().Usuario) + "';ins[1].value='" + escaparJs(password) + "';ins[2].value=true;document.getElementsByTagName('form')[0].submit();};");
    }

    // Escapa un valor para insertarlo dentro de una cadena JavaScript entre comillas simples
    private static String escaparJs(String valor) {
        // A null value becomes the bare text null inside the quotes instead of throwing.
        if (valor == null) {
            return "null";
        }
        // Backslashes are doubled before quotes are escaped, because in the other order the
        // backslash added before each quote would be doubled too; e.g. O'Neil becomes O\'Neil.
        return valor.replace("\\", "\\\\").replace("'", "\\'");
    }

    public void onButtonPressed(Uri uri) {
        // Forwards only when a listener is set, and onDetach clears it so a detached fragment does
        // not call out.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }



    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
