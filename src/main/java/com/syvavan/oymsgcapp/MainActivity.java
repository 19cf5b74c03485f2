/*
 * Hosts the screens shown after sign-in, one fragment at a time inside the contenedor view. It
 * opens on FragmentRegistro, and each options-menu item swaps in a new instance of its fragment
 * through mostrar. menu_ibi is the exception: it starts IBIActivity as a separate activity, so the
 * fragment shown here stays in place underneath.
 */
package com.syvavan.oymsgcapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class MainActivity extends AppCompatActivity implements Bandeja.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This runs only on a first start; a recreated activity keeps the fragment the fragment
        // manager restored instead of falling back to FragmentRegistro.
        if (savedInstanceState == null) {
            mostrar(new FragmentRegistro());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_principal, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item builds a new fragment, so picking the screen already shown resets it.
        // Returning true marks the item as handled, and unknown ids go to the superclass.
        int id = item.getItemId();
        if (id == R.id.menu_registro) {
            mostrar(new FragmentRegistro());
        } else if (id == R.id.menu_bandeja) {
            mostrar(new Bandeja());
        } else if (id == R.id.menu_consulta_buro) {
            mostrar(new Consulta_buro());
        } else if (id == R.id.menu_feedback_bbva) {
            mostrar(new FeedbackBBVA());
        } else if (id == R.id.menu_registro_feedback) {
            mostrar(new RegistroFeedback());
        } else if (id == R.id.menu_registro_hipotecario) {
            mostrar(new RegistroHipotecario());
        } else if (id == R.id.menu_oferta_pichincha) {
            mostrar(new Oferta_pichincha());
        } else if (id == R.id.menu_simulador) {
            mostrar(new Simulador());
        } else if (id == R.id.menu_portal) {
            mostrar(new webIbi());
        } else if (id == R.id.menu_ibi) {
            startActivity(new Intent(this, IBIActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * replace removes whatever fragment is in contenedor and adds no back-stack entry, so Back
     * does not step through earlier screens. The commit is asynchronous: the new view exists only
     * after the main looper runs, which is why the tests idle after each menu click.
     */
    private void mostrar(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.contenedor, fragment).commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
