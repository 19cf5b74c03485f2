/*
 * Robolectric tests of MainActivity and the screens that need no database. They cover the
 * menu-to-screen mapping, the simulator's cuota and monto round trip, and the automatic sign-in
 * that the portal and IBI web views perform. The web checks drive the WebViewClient callbacks by
 * hand and then read the script the app loads afterwards.
 */
package com.syvavan.oymsgcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void elMenuAbreCadaPantalla() {
        Prueba.usuario("ANA PEREZ", "11111111", "PROMOTOR DE VENTAS", "BANCO PICHINCHA");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Prueba.pantalla(main) instanceof FragmentRegistro);
        // menu and pantallas are parallel arrays. The walk ends on menu_registro, which shows that
        // the start screen comes back after the others.
        int[] menu = {R.id.menu_bandeja, R.id.menu_consulta_buro, R.id.menu_feedback_bbva, R.id.menu_registro_feedback,
                R.id.menu_registro_hipotecario, R.id.menu_oferta_pichincha, R.id.menu_simulador, R.id.menu_portal, R.id.menu_registro};
        Class<?>[] pantallas = {Bandeja.class, Consulta_buro.class, FeedbackBBVA.class, RegistroFeedback.class,
                RegistroHipotecario.class, Oferta_pichincha.class, Simulador.class, webIbi.class, FragmentRegistro.class};
        for (int i = 0; i < menu.length; i++) {
            Prueba.abrir(main, menu[i]);
            assertEquals(pantallas[i], Prueba.pantalla(main).getClass());
        }
        // IBI is not a fragment, so it shows up as the next started activity rather than in
        // contenedor.
        shadowOf(main).clickMenuItem(R.id.menu_ibi);
        Intent ibi = shadowOf(main).getNextStartedActivity();
        assertEquals(IBIActivity.class.getName(), ibi.getComponent().getClassName());
    }

    @Test
    public void simuladorCalculaCuotaYMonto() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View v = Prueba.abrir(main, R.id.menu_simulador);
        // Clicking with empty fields gives the numeric-input toast.
        Prueba.click(v, R.id.btn_CarlularCuota);
        assertEquals("Ingrese solo valores numéricos!", Prueba.toast());
        Prueba.escribir(v, R.id.et_Monto, "10000");
        Prueba.escribir(v, R.id.et_Tasa, "0.02");
        Prueba.escribir(v, R.id.et_Plazo, "12");
        Prueba.click(v, R.id.btn_CarlularCuota);
        // tea = 1.02^2 - 1 = 0.0404; cuota = 10000 * tea * 1.0404^12 / (1.0404^12 - 1)
        String cuota = Prueba.texto(v, R.id.txtCuotaCalculada).replace("VALOR DE CUOTA: ", "");
        // Worked example: 1.0404^12 is about 1.6084, so 10000 × 0.0404 × 1.6084 / 0.6084 is about
        // 1068.0.
        assertEquals(1068.00, Double.parseDouble(cuota), 0.01);
        // The cuota is fed back exactly as it is shown, and the monto computed from it must come
        // back within 0.01 of 10000.
        Prueba.escribir(v, R.id.et_Cuota, cuota);
        Prueba.click(v, R.id.btn_CalcularMonto);
        String monto = Prueba.texto(v, R.id.txtMontoCalculado).replace("VALOR DE MONTO: ", "");
        assertEquals(10000, Double.parseDouble(monto), 0.01);
    }

    @Test
    public void portalEIbiEntranConElUsuario() {
        Prueba.usuario("ANA PEREZ", "11111111", "PROMOTOR DE VENTAS", "BANCO PICHINCHA");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView portal = Prueba.abrir(main, R.id.menu_portal).findViewById(R.id.miwebview);
        // The space in the name is URL-encoded as %20. The clave is "oym" plus the code for the
        // portal and the code alone for IBI.
        revisarIngreso(portal, "https://portal.example/?usuario=ANA%20PEREZ", "oym11111111");
        IBIActivity ibi = Robolectric.buildActivity(IBIActivity.class).setup().get();
        revisarIngreso((WebView) ibi.findViewById(R.id.Ibi), "https://reports.example/?usuario=ANA%20PEREZ", "11111111");
    }

    /**
     * Robolectric loads no pages, so the client's start and finish callbacks are called by hand.
     * The script loaded from onPageFinished then becomes the last URL, and it must carry the
     * dotted user name, the clave and a submit() call.
     */
    private void revisarIngreso(WebView web, String url, String clave) {
        ShadowWebView sombra = shadowOf(web);
        assertEquals(url, sombra.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        sombra.getWebViewClient().onPageStarted(web, url, null);
        sombra.getWebViewClient().onPageFinished(web, url);
        String js = sombra.getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:") && js.contains("'ANA.PEREZ'") && js.contains(clave) && js.contains("submit()"));
    }
}
