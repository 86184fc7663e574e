package br.com.brivevio.livros;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Future;

/**
 * Holds the values captured when the click listener was built and hands them on each click, with
 * the clicked view, to MainActivity's handler.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda105 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    /**
     * The arrays are passed as the same objects, not copies, so changes made by the handler are
     * seen by every holder of them.
     */
    public final /* synthetic */ Future[] f$2;
    public final /* synthetic */ int[] f$3;
    public final /* synthetic */ boolean[] f$4;
    public final /* synthetic */ LinearLayout f$5;
    public final /* synthetic */ TextView f$6;
    public final /* synthetic */ Button f$7;
    public final /* synthetic */ EditText f$8;
    public final /* synthetic */ AlertDialog f$9;
    public final /* synthetic */ MainActivity.CoverSelection f$10;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda105(MainActivity mainActivity, EditText editText, Future[] futureArr, int[] iArr, boolean[] zArr, LinearLayout linearLayout, TextView textView, Button button, EditText editText2, AlertDialog alertDialog, MainActivity.CoverSelection coverSelection) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = futureArr;
        this.f$3 = iArr;
        this.f$4 = zArr;
        this.f$5 = linearLayout;
        this.f$6 = textView;
        this.f$7 = button;
        this.f$8 = editText2;
        this.f$9 = alertDialog;
        this.f$10 = coverSelection;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$suggestCovers$56$br_com_brivevio_livros_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, view);
    }
}
