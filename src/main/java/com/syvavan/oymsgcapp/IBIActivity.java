/*
 * Opens a reporting web page in a landscape WebView. Once a page load finishes without a pending
 * redirect, it runs a script that fills the page's first form from the session globals and submits
 * it. The WebViewClient keeps all navigation inside the WebView and uses two flags to tell final
 * loads from loads that are interrupted by a redirect.
 */
package com.syvavan.oymsgcapp;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class IBIActivity extends AppCompatActivity {
    /**
     * Built during field initialization, before onCreate, so Nombre_completo must already be set.
     * Uri.encode escapes it for the query string.
     */
    String url="https://reports.example/?usuario="+ Uri.encode(VariablesGlobales.getInstance().Nombre_completo);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_i_b_i);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        final WebView navegador = findViewById(R.id.Ibi);
        WebViewClient client=new WebViewClient(){

            // loadingFinished goes false whenever a navigation starts. redirect is set when a new
            // navigation begins before the current load has finished.
            boolean loadingFinished = true;
            boolean redirect = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!loadingFinished) {
                    redirect = true;
                }
                loadingFinished = false;
                // Loading the URL here and returning true keeps every navigation in this WebView
                // instead of passing it to another app.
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
                // A completion that arrives while redirect is set only clears the flag, without
                // calling the fill script. For example, page A starts, A redirects to B before
                // finishing, then A's finish is skipped. B then starts and finishes with both
                // flags clear, so the script runs for B only.
                if(!redirect){
                    loadingFinished = true;
                }

                if(loadingFinished && !redirect){
                    IBIActivity.this.onPageFinished(view, url);
                }
                if(!loadingFinished || redirect){
                    redirect = false;
                }

            }
        };
        navegador.setWebViewClient(client);

        //Habilitamos Java Script
        navegador.getSettings().setJavaScriptEnabled(true);
        // JavaScript must be enabled for the javascript: URL in onPageFinished to run. DOM storage
        // lets the loaded page use web storage.
        navegador.getSettings().setDomStorageEnabled(true);
        //Cargamos la pagina web
        navegador.loadUrl(this.url);
    }

    // Fills in and submits the login form of the loaded page
    public void onPageFinished(WebView view, String url) {
        // Assumes the page's first three inputs are, in order, the user name, the password (a
        // fixed prefix joined with Codigo) and a field set to true, and that the first form is the
        // one to submit. It runs after every qualifying load, including the page reached after
        // submitting.
        view.loadUrl("javascript:{ins=document.getElementsByTagName('input');ins[0].value='"+VariablesGlobales.getInstance().Usuario+"';ins[1].value='<PASSWORD_PREFIX>"+VariablesGlobales.getInstance().Codigo+"';ins[2].value=true;document.getElementsByTagName('form')[0].submit();};");
    }

}
