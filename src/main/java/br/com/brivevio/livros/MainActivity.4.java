package br.com.brivevio.livros;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Future;

@SuppressWarnings("deprecation")
public final class MainActivity extends Activity {
  /**
   * Receives a JPEG already written into coverDir. The receiver decides whether the file is kept
   * or deleted.
   */
  interface CoverSelection { void selected(File cover); }

  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * The same Runnable instance is posted and removed, so removeCallbacks can cancel a pending
   * autosave before it runs.
   */
  private final Runnable saveSummaryTask = () -> flushSummary();
  private LibraryDb db;
  private AppUpdater updater;
  private CoverCatalog catalog;
  private File coverDir;
  private Typeface serifItalic;
  private LinearLayout list;
  private String screen = "home", bookTab = "reading";
  private String pickBookId = null, draftBookId, draftSummary;
  private TextView summaryStatus;
  private EditText summaryEdit;
  private BookEditor bookEditor;
  private boolean activityResumed = false;
  private boolean pendingUpdateNotice = false;
  /**
   * The cache is bounded by 16777216 bytes (16 MiB), not by entry count, because sizeOf reports
   * each bitmap's byte count.
   */
  private final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(16777216) {
    @Override protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getByteCount(); }
  };

  private void summaryPanel(LinearLayout c, LibraryDb.Book b) {
    c.addView(heading("O livro nas suas palavras", 20)); gap(c, 8);
    c.addView(privateLabel("Meu resumo · só você vê"));
    gap(c, 8);
    c.addView(txt("Guarde a ideia central, o que aprendeu e o que ficou com você.", 12, -10787239, false));
    gap(c, 17);
    summaryStatus = txt("Salvo no celular", 10, -10787239, false);
    c.addView(summaryStatus);
    gap(c, 12);
    summaryEdit = input("Para mim, este livro fala sobre…", false);
    summaryEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    summaryEdit.setGravity(Gravity.TOP); summaryEdit.setTypeface(serifItalic);
    summaryEdit.setMinLines(10); summaryEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200000)});
    summaryEdit.setText(b.summary);
    c.addView(summaryEdit,lp(-1,-2)); gap(c,15);
    // Failure is signalled by throwing, so the success message appears only after the draft has
    // been written.
    c.addView(button("Salvar resumo",true,()->{if(!flushSummary()) throw new IllegalStateException("Seu resumo ainda não foi salvo. Tente novamente."); say("Seu resumo foi salvo.");}),lp(-1,d(46)));
    // Autosave the draft shortly after the user stops typing.
    summaryEdit.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int cc){}public void onTextChanged(CharSequence s,int a,int o,int n){draftBookId=b.id;draftSummary=s.toString();if(summaryStatus!=null)summaryStatus.setText("Salvando…");handler.removeCallbacks(saveSummaryTask);handler.postDelayed(saveSummaryTask,400);}public void afterTextChanged(Editable s){}});
  }

  /**
   * Returns true when no draft is pending. On failure the draft fields are kept, so a later call
   * retries the same text.
   */
  private boolean flushSummary(){
    handler.removeCallbacks(saveSummaryTask);
    if(draftBookId==null||db==null)return true;
    try{db.summary(draftBookId,draftSummary);draftBookId=null;draftSummary=null;if(summaryStatus!=null)summaryStatus.setText("Salvo no celular");return true;}
    catch(Exception ignored){if(summaryStatus!=null)summaryStatus.setText("Não foi possível salvar. Tente novamente.");return false;}
  }

  private void notesPanel(LinearLayout c, LibraryDb.Book b) {
    c.addView(privateLabel("Minhas notas · só você vê")); gap(c,12);
    c.addView(txt("Partes que merecem ficar",16,-14734042,true)); gap(c,8);
    c.addView(txt("Trechos, ideias e descobertas, com a página de cada um.",12,-10787239,false));
    gap(c,17); c.addView(button("＋ Nova nota",true,()->editNote(b.id,null)),lp(-1,d(45))); gap(c,19);
    ArrayList<LibraryDb.Note> notes=db.notes(b.id);
    if(notes.isEmpty()){c.addView(heading("O que chamou sua atenção?",23));gap(c,10);c.addView(txt("Uma frase, um pensamento ou uma descoberta. Escreva para encontrar depois.",12,-10787239,false));}
    for(LibraryDb.Note n:notes){c.addView(noteCard(n,false));gap(c,12);}
  }

  private View noteCard(LibraryDb.Note n,boolean bookLink){
    LinearLayout card=col(); pad(card,18); card(card,-263,-2103849,9);
    LinearLayout header=row();
    header.addView(pill(n.page==null?"Sem página":"Pág. "+n.page,true));
    // updated holds epoch milliseconds, shown as day and abbreviated month in Brazilian
    // Portuguese.
    TextView stamp=txt(new SimpleDateFormat("dd MMM",new Locale("pt","BR")).format(new Date(n.updated)),9,-10787239,false); stamp.setGravity(Gravity.END);
    header.addView(stamp,new LinearLayout.LayoutParams(0,-2,1)); card.addView(header);
    if(!n.label.isEmpty()){gap(card,11);card.addView(txt(n.label,12,-14595268,true));}
    gap(card,13);TextView text=txt(n.text,16,-14734042,false);text.setTypeface(serifItalic);text.setTextIsSelectable(true);text.setLineSpacing(d(5),1f);card.addView(text);
    gap(card,14); if(bookLink){Button open=button(n.bookTitle,false,()->showBook(n.bookId,"notes"));open.setTextSize(10);card.addView(open,lp(-1,-2));gap(card,7);}
    LinearLayout actions=col();
    Button edit=button("Editar nota",false,()->editNote(n.bookId,n));
    Button remove=button("Remover",false,()->new AlertDialog.Builder(this).setTitle("Remover esta nota?").setMessage("A anotação será removida deste livro.").setNegativeButton("Cancelar",null).setPositiveButton("Remover",(d,w)->guard(()->{db.deleteNote(n.id);if("book".equals(screen))showBook(n.bookId,"notes");else showHome();say("Nota removida.");})).show());
    actions.addView(edit,lp(-1,-2)); gap(actions,8); actions.addView(remove,lp(-1,-2)); card.addView(actions);
    return card;
  }

  private ScrollView dialogScroll(LinearLayout content){
    ScrollView scroll=new ScrollView(this); scroll.setPadding(d(21),d(15),d(21),d(5)); scroll.addView(content); return scroll;
  }

  private void editBook(LibraryDb.Book b){
    // Any pending summary draft must be written before another dialog opens. If that write fails,
    // the dialog does not open and the draft stays pending.
    if(!flushSummary()){say("Seu resumo ainda não foi salvo. Tente novamente.");return;}
    bookEditor=new BookEditor(b,null); bookEditor.show();
  }
  private void editNote(String bookId,LibraryDb.Note n){
    if(!flushSummary()){say("Seu resumo ainda não foi salvo. Tente novamente.");return;}
    LibraryDb.Book book=db.book(bookId); if(book==null)return;
    LinearLayout form=col();
    EditText pageInput=input("Página (opcional)",true); EditText labelInput=input("Uma ideia, uma frase…",false); EditText textInput=input("O trecho que me chamou a atenção foi…",false); textInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); textInput.setGravity(Gravity.TOP); textInput.setMinLines(5);
    labelInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
    textInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50000)});
    // A new note starts at the book's current page when one is set above zero.
    if(n!=null){if(n.page!=null)pageInput.setText(String.valueOf(n.page));labelInput.setText(n.label);textInput.setText(n.text);}else if(book.page>0)pageInput.setText(String.valueOf(book.page));
    labelInput(form,"Página (opcional)",pageInput); labelInput(form,"Assunto (opcional)",labelInput); labelInput(form,"Sua anotação",textInput);
    AlertDialog dialog=new AlertDialog.Builder(this).setTitle(n==null?"Nova nota":"Editar nota").setView(dialogScroll(form)).setNegativeButton("Cancelar",null).setPositiveButton("Salvar nota",null).create();
    // Replace the default click handler so the dialog stays open on validation errors.
    dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view->guard(()->{
      // Returning here leaves the dialog open with the field error visible.
      if(textInput.getText().toString().trim().isEmpty()){textInput.setError("Escreva sua anotação.");return;}
      // An edited note is updated in place, and a new one starts blank. An empty page becomes null
      // rather than 0.
      LibraryDb.Note note=n==null?new LibraryDb.Note():n; note.bookId=bookId; note.page=pageInput.getText().toString().trim().isEmpty()?null:Integer.valueOf(number(pageInput)); note.label=labelInput.getText().toString().trim(); note.text=textInput.getText().toString().trim();
      db.saveNote(note); dialog.dismiss(); if("book".equals(screen))showBook(bookId,"notes"); else showHome(); say("Sua nota foi salva.");})));
    dialog.show();
  }
  private void confirmRemoveBook(LibraryDb.Book b){
    // Flushing first cancels the delayed autosave, so it cannot write a summary after the book row
    // is deleted. The result is ignored because the book is being removed anyway.
    new AlertDialog.Builder(this).setTitle("Remover da estante?").setMessage("“"+b.title+"” será removido, junto com seu resumo, capa e "+b.noteCount+" notas.")
      .setNegativeButton("Cancelar",null).setPositiveButton("Remover livro",(d,w)->guard(()->{flushSummary(); db.delete(b.id); if(!b.cover.isEmpty())new File(coverDir,b.cover).delete(); images.evictAll(); showHome(); say("Livro removido da estante.");})).show();
  }


  private void launchGallery(){
    Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("image/*"); startActivityForResult(i,101);
  }

  private void pickCover(String bookId){
    // Unlike editBook, this returns silently when the pending summary cannot be saved.
    if(!flushSummary()) return; LibraryDb.Book book=db.book(bookId); if(book==null)return;
    String[] labels={"Buscar capas sugeridas","Escolher da minha galeria"};
    // The book id is kept in pickBookId for the gallery result, which arrives under request code
    // 101.
    new AlertDialog.Builder(this).setTitle("Escolher capa").setItems(labels,(d,i)->{if(i==0)suggestCovers(book.title,book.author,cover->applyCover(bookId,cover));else{pickBookId=bookId;launchGallery();}}).show();
  }

  private void applyCover(String bookId,File cover){
    // The new file is owned here. It is deleted if the book is gone or the save fails. The old
    // cover is deleted only after the database points at the new one.
    LibraryDb.Book book=db.book(bookId); if(book==null){cover.delete();return;} String old=book.cover; book.cover=cover.getName();
    try{db.save(book);}catch(Exception e){cover.delete();throw e;}
    if(!old.isEmpty())new File(coverDir,old).delete(); images.evictAll(); showBook(bookId,bookTab); say("Capa salva no celular.");
  }

  private File storeCover(Bitmap bitmap) throws Exception{
    // A random name means the new cover never overwrites the file the book still references until
    // the save succeeds.
    File file=new File(coverDir,"cover-"+UUID.randomUUID()+".jpg");
    try(FileOutputStream out=new FileOutputStream(file)){
      // A false result from compress is treated as an error. The catch removes the partly written
      // file.
      if(!bitmap.compress(Bitmap.CompressFormat.JPEG,85,out))throw new IllegalStateException("Não foi possível salvar a capa.");
      return file;
    }catch(Exception e){ file.delete(); throw e; }
  }

  private void suggestCovers(String initialTitle,String initialAuthor,CoverSelection selection){
    LinearLayout form=col(); EditText titleInput=input("Título do livro",false); EditText authorInput=input("Autor (opcional)",false); titleInput.setText(initialTitle); authorInput.setText(initialAuthor);
    labelInput(form,"Título ou ISBN da edição",titleInput); labelInput(form,"Autor (opcional)",authorInput);
    form.addView(txt("Ao buscar, título, autor ou ISBN são consultados no Google Books, na Open Library e, por ISBN, na BrasilAPI. Resumos e notas não são enviados aos catálogos. Confira a edição antes de escolher a capa.",11,-10787239,false)); gap(form,14);
    Button searchButton=button("Buscar capas",true,()->{}); form.addView(searchButton,lp(-1,d(44))); gap(form,13);
    TextView status=txt("Busque para ver as capas disponíveis.",12,-10787239,false); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); form.addView(status); gap(form,12);
    LinearLayout results=col(); form.addView(results);
    AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Capas sugeridas").setView(dialogScroll(form)).setNegativeButton("Fechar",null).create();
    // The token invalidates callbacks from superseded searches or a dismissed dialog.
    Future<?>[] request=new Future<?>[]{null}; int[] token={0}; boolean[] choosing={false};
    // Dismissing bumps the token and cancels the running search or download, so late callbacks
    // find a stale token or a closed dialog.
    dialog.setOnDismissListener(d->{token[0]++; Future<?> current=request[0]; if(current!=null)current.cancel(true);});
    searchButton.setOnClickListener(v->{
      String searchTitle=titleInput.getText().toString().trim(); if(searchTitle.isEmpty()){titleInput.setError("Digite o título do livro.");return;}
      // Each search takes a new token value and clears any pending choice, which makes results
      // from earlier searches ignorable.
      Future<?> current=request[0]; if(current!=null)current.cancel(true); int mine=++token[0]; choosing[0]=false; results.removeAllViews(); status.setText("Procurando capas…"); searchButton.setEnabled(false);
      request[0]=catalog.search(searchTitle,authorInput.getText().toString().trim(),new CoverCatalog.Callback<ArrayList<CoverCatalog.Result>>(){
        // Results are dropped if the activity is gone, the dialog closed, a newer search started,
        // or a cover download is already under way.
        @Override public void success(ArrayList<CoverCatalog.Result> found){if(isDestroyed()||!dialog.isShowing()||mine!=token[0]||choosing[0])return; searchButton.setEnabled(true); results.removeAllViews(); status.setText(found.isEmpty()?"Nenhuma capa foi encontrada nos catálogos. Confira o título, tente o ISBN ou escolha uma foto da galeria.":"Escolha a capa do seu exemplar. Pode haver edições diferentes.");
          for(CoverCatalog.Result cover:found){LinearLayout item=row();item.setGravity(Gravity.TOP);pad(item,12);card(item,-263,-2103849,8);
            ImageView image=new ImageView(MainActivity.this);image.setImageBitmap(cover.preview);image.setScaleType(ImageView.ScaleType.FIT_CENTER);image.setContentDescription("Capa sugerida de "+cover.title);item.addView(image,lp(d(61),d(91)));LinearLayout text=col();LinearLayout.LayoutParams weight=new LinearLayout.LayoutParams(0,-2,1);weight.leftMargin=d(12);item.addView(text,weight);
            TextView title=txt(cover.title,12,-14734042,true);title.setMaxLines(3);text.addView(title);gap(text,4);text.addView(txt(cover.author,10,-10787239,false));if(!cover.isbn.isEmpty()){gap(text,4);text.addView(txt("ISBN "+cover.isbn,10,-10787239,false));}gap(text,8);
            // The choosing flag blocks a second tap. The download replaces request[0], so
            // dismissing the dialog cancels it.
            Button use=button("Usar esta capa",false,()->{if(choosing[0])return;choosing[0]=true;searchButton.setEnabled(false);status.setText("Salvando a capa no celular…");request[0]=catalog.fullSize(cover,new CoverCatalog.Callback<Bitmap>(){
              // The bitmap is recycled in every path once it has been compressed or discarded. If
              // selection throws, the saved file is deleted and the user can pick again.
              @Override public void success(Bitmap bitmap){if(isDestroyed()||!dialog.isShowing()){bitmap.recycle();return;} File saved=null; try{saved=storeCover(bitmap);selection.selected(saved);dialog.dismiss();}catch(Exception ignored){if(saved!=null)saved.delete();choosing[0]=false;searchButton.setEnabled(true);status.setText("Não foi possível salvar a capa. Tente novamente.");}finally{bitmap.recycle();}}
              // Download failure reopens the choice. It is not tied to the search token because
              // choosing already blocked newer results.
              @Override public void failure(){if(!isDestroyed()&&dialog.isShowing()){choosing[0]=false;searchButton.setEnabled(true);status.setText("Não foi possível baixar a capa. Tente novamente ou escolha uma foto da galeria.");}}});});
            text.addView(use,lp(-1,d(40)));results.addView(item);gap(results,10);}
        }
        // Only the current search may report failure and re-enable the button.
        @Override public void failure(){if(!isDestroyed()&&dialog.isShowing()&&mine==token[0]){searchButton.setEnabled(true);status.setText("Não foi possível consultar as capas. Os catálogos ou as imagens não responderam. Tente novamente pelo ISBN ou escolha uma foto da galeria.");}}});
    });
    dialog.show();
    // When a title is already known, the search starts as soon as the dialog is shown.
    if(!initialTitle.trim().isEmpty())searchButton.performClick();
  }

  @Override public void onRequestPermissionsResult(int request,String[] permissions,int[] results){
    super.onRequestPermissionsResult(request,permissions,results);
    // Scheduling and the check run whatever the user answered. The settings screen is redrawn to
    // show the new permission state.
    if(request==205){AppNotifications.schedule(this);AppNotifications.checkSoon(this,true);if("notifications".equals(screen))showNotificationSettings();}
  }

  private void openNotification(Intent intent){
    if(intent==null)return; String action=intent.getStringExtra("notificationAction"); if(action==null)return;
    // The extra is removed so that handling the same intent again does nothing.
    intent.removeExtra("notificationAction");
    if("friends".equals(action)){getSystemService(NotificationManager.class).cancel(201);showFriends();}
    else if("recommendations".equals(action))showRecommendations("pending");
    else if("update".equals(action)){
      // The flag records the request when the activity is not resumed or no updater exists yet.
      // Otherwise the check runs at once and the flag is cleared.
      pendingUpdateNotice=true;
      if(activityResumed&&updater!=null){pendingUpdateNotice=false;updater.check(true);}
    }
  }
}
