/*
 * Forwards each click it receives to MainActivity.searchCovers, together with the dialog, title
 * and author fields, results layout, status text, search button and selection it captured at
 * construction, and the clicked view itself.
 */
package br.com.brivevio.livros;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Future;

final class CoverSearchClick implements View.OnClickListener {
    private final MainActivity activity;
    private final EditText titleInput;
    /**
     * The request, token and choosing arrays are held by reference, not copied, so whatever
     * searchCovers stores in their elements is seen by every other holder of the same arrays and
     * by the next click on this listener.
     */
    private final Future<?>[] request;
    private final int[] token;
    private final boolean[] choosing;
    private final LinearLayout results;
    private final TextView status;
    private final Button searchButton;
    private final EditText authorInput;
    private final AlertDialog dialog;
    private final MainActivity.CoverSelection selection;

    CoverSearchClick(MainActivity activity, EditText titleInput, Future<?>[] request, int[] token, boolean[] choosing, LinearLayout results, TextView status, Button searchButton, EditText authorInput, AlertDialog dialog, MainActivity.CoverSelection selection) {
        this.activity = activity;
        this.titleInput = titleInput;
        this.request = request;
        this.token = token;
        this.choosing = choosing;
        this.results = results;
        this.status = status;
        this.searchButton = searchButton;
        this.authorInput = authorInput;
        this.dialog = dialog;
        this.selection = selection;
    }

    @Override
    public void onClick(View view) {
        this.activity.searchCovers(this.titleInput, this.request, this.token, this.choosing, this.results, this.status, this.searchButton, this.authorInput, this.dialog, this.selection, view);
    }
}
