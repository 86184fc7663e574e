package br.com.brivevio.livros;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    /**
     * This array and STATUS_LABELS are parallel. The spinner position indexes both, so their order
     * and length must match.
     */
    private static final String[] STATUS_KEYS = {"want", "reading", "paused", "finished"};
    private static final String[] STATUS_LABELS = {"Quero ler", "Em leitura", "Pausado", "Concluído"};

    private LibraryDb db;
    private LinearLayout list;
    private OnlineClient online;
    private TextView resultHeading;
    private Typeface sansFont;
    private String screen = "home";
    private String filter = "all";
    private String query = "";
    private String currentBookId = null;
    private String bookTab = "reading";
    private int sort = 0;

    // Cover cache bounded by bitmap byte size (16 MiB).
    private final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Sizes are in bytes to match the byte-based maximum above.
            return value.getByteCount();
        }
    };
    /**
     * Each public cover load captures this value when it starts. A different value when the result
     * arrives means the shelf was rebuilt, so the bitmap is dropped.
     */
    private int publicShelfGeneration = 0;

    private void addHero(LinearLayout root, LibraryDb.Book favorite) {
        LinearLayout hero = col(); pad(hero, 16); card(hero, 0xFFFFFEF9, 0, 22);
        hero.addView(caption(favorite == null ? "A PRÓXIMA PÁGINA É SUA" : "LENDO AGORA"));
        gap(hero, 16);
        if (favorite == null) {
            hero.addView(heading("Um livro.\nUm novo começo.", 32));
            gap(hero, 12);
            hero.addView(txt("Adicione seu primeiro livro e guarde suas descobertas.", 15, 0xFF5B6659, false));
            gap(hero, 20);
            // The label is chosen when the hero is built, and the click checks the library again.
            hero.addView(button(db.books(0).isEmpty() ? "Adicionar meu primeiro livro" : "Escolher minha leitura", true, () -> {
                if (db.books(0).isEmpty()) editBook(null); else { if (list != null) list.requestFocus(); say("Toque em um livro abaixo para começar."); }
            }), lp(-1, -2));
        } else {
            LinearLayout line = row(); line.setGravity(Gravity.TOP);
            FrameLayout cover = new FrameLayout(this); cover.addView(coverView(favorite, 88, 132), new FrameLayout.LayoutParams(d(88), d(132)));
            // Bookmark ribbon drawn over the cover's top-right corner
            View ribbon = new View(this);
            // This is an 11×38 dp ribbon with a notch whose tip sits at (5.5, 31). PathShape uses
            // the same 11×38 as its standard size, so the path maps one-to-one onto the view.
            Path path = new Path(); path.moveTo(0,0); path.lineTo(d(11),0); path.lineTo(d(11),d(38)); path.lineTo(d(5.5f),d(31)); path.lineTo(0,d(38)); path.close();
            ribbon.setBackground(new ShapeDrawable(new PathShape(path, d(11), d(38)))); ((ShapeDrawable) ribbon.getBackground()).getPaint().setColor(0xFFB23F25);
            FrameLayout.LayoutParams mark = new FrameLayout.LayoutParams(d(11), d(38), Gravity.RIGHT|Gravity.TOP); mark.rightMargin = d(8); cover.addView(ribbon, mark);
            line.addView(cover, lp(d(88), d(132)));
            LinearLayout info = col(); LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, -2, 1); infoLp.leftMargin = d(16); line.addView(info, infoLp);
            info.addView(heading(favorite.title, 20)); gap(info, 6); info.addView(txt(favorite.author, 13, 0xFF5B6659, false)); gap(info, 10);
            info.addView(readingProgress(favorite), lp(-1, d(12))); gap(info, 7);
            // The percentage appears only with a known total, avoiding division by zero. Page 50
            // of 200 shows 25%.
            info.addView(txt(pages(favorite) + (favorite.total>0 ? " · " + Math.round(favorite.page*100f/favorite.total) + "%" : ""), 12, 0xFF5B6659, false));
            hero.addView(line); gap(hero, 16);
            Button keep = button("Continuar leitura", true, () -> showBook(favorite.id, "reading"));
            // The accent shape plus a light ripple replaces the default button background.
            keep.setBackground(new RippleDrawable(ColorStateList.valueOf(0x24FFFFFF), shape(0xFFB23F25, 0, 14), null));
            hero.addView(keep, lp(-1, -2));
        }
        root.addView(hero, lp(-1, -2));
    }

    private void renderRows() {
        // Only the home screen owns this list. Query and haystack go through the same plain()
        // normalisation, and an empty query matches everything.
        if (list == null || !"home".equals(screen)) return; list.removeAllViews(); int count=0; String q=plain(query);
        if("notes".equals(filter)) {
            for(LibraryDb.Note n: db.notes(null)) {
                // The page number is part of the haystack, so typing a page finds notes on it.
                String hay=plain(n.text+" "+n.label+" "+n.bookTitle+" "+n.page); if(!q.isEmpty() && !hay.contains(q)) continue;
                list.addView(noteCard(n, true)); gap(list,11); count++;
            }
        } else {
            ArrayList<LibraryDb.Book> shown=new ArrayList<>();
            for(LibraryDb.Book b: db.books(sort)) {
                // The filter here is "all" or a status key, since "notes" was handled above.
                if(!"all".equals(filter) && !filter.equals(b.status)) continue;
                String hay=plain(b.title+" "+b.author+" "+b.category); if(!q.isEmpty() && !hay.contains(q)) continue;
                shown.add(b); count++;
            }
            if (!shown.isEmpty()) {
                // The ranked Top 3 layout only applies to the unfiltered, default-sorted shelf
                boolean original=sort==0&&"all".equals(filter)&&q.isEmpty();
                // This button only appears when the view differs from the default, and it restores
                // sort 0, filter "all" and an empty query.
                if(!original){list.addView(button("Organizar grade e Top 3",false,()->{sort=0;filter="all";query="";hideKeyboard();showHome();}),lp(-1,d(44)));gap(list,12);}
                list.addView(new RankedBookGrid("library", shown, original));
            }
        }
        resultHeading.setText(("notes".equals(filter)?"Suas anotações":"Na sua estante") + " · " + count);
        if(count==0){
            LinearLayout empty=col(); pad(empty,25); card(empty,0xFFFFFEF9,0xFFDFE5D7,10);
            empty.addView(heading("notes".equals(filter)?"Ideias que merecem ficar.":"Nenhum livro por aqui.",23)); gap(empty,12);
            // Message priority: an active search first, then the notes filter, then an empty
            // library. Otherwise the filter excluded every book.
            String msg = !query.isEmpty()?"Tente buscar por outra palavra.": "notes".equals(filter)?"Abra um livro e toque em Notas para guardar uma descoberta.": db.books(0).isEmpty()?"Sua estante começa vazia. Adicione os livros que fazem parte da sua história.":"Abra um livro da estante para mudar sua situação de leitura.";
            empty.addView(txt(msg,12,0xFF5B6659,false)); gap(empty,18);
            // The library check runs again on click, so the action matches the data at that
            // moment.
            empty.addView(button(db.books(0).isEmpty()?"Adicionar livro":"Ver toda a estante",false,()->{if(db.books(0).isEmpty()) editBook(null); else {filter="all";query="";showHome();}}));
            list.addView(empty);
        }
    }


    private TextView rankBadge(int rank) {
        // Ranks 1 and 2 have their own colours, and every other rank uses the third palette.
        int bg=rank==1?0xFFF2E6BA:rank==2?0xFFE7EBE8:0xFFEEDAC9;
        int fg=rank==1?0xFF735615:rank==2?0xFF4E6158:0xFF79533A;
        TextView badge=txt(rank+"º lugar",10,fg,true); badge.setGravity(Gravity.CENTER); badge.setMinHeight(d(29)); badge.setPadding(d(6),d(5),d(6),d(5)); card(badge,bg,0,5); return badge;
    }
    /**
     * publicTopThree casts child 2 of this cell to the cover ImageView, so views added or
     * reordered before the cover break that cast.
     */
    private LinearLayout podiumCell(LibraryDb.Book b,int rank){
        LinearLayout p=col(); pad(p,5); p.addView(rankBadge(rank),lp(-1,-2)); gap(p,8);
        p.addView(coverView(b,60,95),lp(-1,d(117))); gap(p,8);
        TextView title=heading(b.title,14); title.setMinHeight(d(46)); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); p.addView(title,lp(-1,-2));
        p.setContentDescription(rank+"º lugar: "+b.title+", "+b.author); return p;
    }
    private View localTopThree(ArrayList<LibraryDb.Book> shown){
        LinearLayout row=row(); row.setGravity(Gravity.TOP);
        // Ranks follow list order. Fewer than three books give fewer cells.
        for(int i=0;i<Math.min(3,shown.size());i++){LibraryDb.Book b=shown.get(i);LinearLayout p=podiumCell(b,i+1);p.setOnClickListener(v->showBook(b.id,"reading"));p.setFocusable(true);row.addView(p,new LinearLayout.LayoutParams(0,-2,1));}
        return row;
    }
    /**
     * A null entry is skipped but still uses up its position, so ranks follow array positions. A
     * null first entry yields only 2º and 3º. Every cell runs the same view callback rather than
     * opening a single book.
     */
    private View publicTopThree(JSONArray winners,int generation,Runnable view){
        LinearLayout row=row(); row.setGravity(Gravity.TOP);
        // Child 2 of a podium cell is its cover image
        for(int i=0;i<Math.min(3,winners.length());i++){JSONObject w=winners.optJSONObject(i);if(w==null)continue;LibraryDb.Book b=new LibraryDb.Book();b.id=w.optString("id");b.title=w.optString("title");b.author=w.optString("author");LinearLayout p=podiumCell(b,i+1);loadPublicCover((ImageView)p.getChildAt(2),w.optString("cover"),generation);p.setOnClickListener(v->view.run());p.setFocusable(true);row.addView(p,new LinearLayout.LayoutParams(0,-2,1));}
        return row;
    }

    private void loadPublicCover(ImageView image,String path,int generation){
        // Public covers are keyed with a "public:" prefix so they live beside other entries in the
        // shared cache without colliding. An empty path loads nothing. A failed download also
        // leaves the placeholder cover. A discarded bitmap is recycled because it never reaches
        // the cache or a view.
        if(path.isEmpty())return; Bitmap cached=images.get("public:"+path); if(cached!=null){image.setImageBitmap(cached);return;}
        // Drop the result if the public shelf was left or rebuilt while loading
        online.publicCover(path,new OnlineClient.Callback<Bitmap>(){@Override public void success(Bitmap value){if(isDestroyed()||!"public-shelf".equals(screen)||generation!=publicShelfGeneration||!image.isAttachedToWindow()){value.recycle();return;}images.put("public:"+path,value);image.setImageBitmap(value);}@Override public void failure(Exception error){}});
    }

    private View bookCard(LibraryDb.Book b) {
        LinearLayout card = row(); pad(card, 13); boolean reading = "reading".equals(b.status);
        card(card, reading ? 0xFFE3ECE2 : 0xFFFFFEF9, reading ? 0xFF848C80 : 0xFFDFE5D7, 9);
        ImageView cover = coverView(b, 53, 80); card.addView(cover);
        LinearLayout text = col(); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); lp.leftMargin = d(14); card.addView(text, lp);
        TextView title = heading(b.title, 16); title.setMaxLines(3); text.addView(title); gap(text, 4);
        TextView author = txt(b.author.isEmpty() ? "Autor a identificar" : b.author, 11, 0xFF5B6659, false); author.setMaxLines(2); text.addView(author); gap(text,8);
        LinearLayout status = row(); status.addView(pill(statusLabel(b.status), reading));
        // The page count wins over the note count, and the text is empty when both are zero.
        String extra = b.page > 0 ? "  " + pages(b) : (b.noteCount > 0 ? "  " + b.noteCount + " notas" : "");
        status.addView(txt(extra, 9, 0xFF5B6659, false), new LinearLayout.LayoutParams(0, -2, 1)); text.addView(status);
        TextView arrow = txt("›", 25, 0xFF214B3C, false); arrow.setPadding(d(9),0,0,0); card.addView(arrow);
        card.setOnClickListener(v -> guard(() -> showBook(b.id, "reading"))); card.setFocusable(true);
        card.setContentDescription(b.title + ", " + b.author + ", " + statusLabel(b.status) + ", " + pages(b));
        card.setForeground(new RippleDrawable(ColorStateList.valueOf(0x19214B3C), null, null));
        return card;
    }

    private void showBook(String id, String tab) {
        // Navigation stops while a summary cannot be saved, so the user stays where the unsaved
        // text is.
        if (!flushSummary()) { say("Seu resumo ainda não foi salvo. Tente novamente."); return; }
        // An unknown or removed id falls back to home. Screen state is set before the frame is
        // rebuilt.
        LibraryDb.Book b = db.book(id); if (b == null) { showHome(); return; } screen = "book"; currentBookId = id; bookTab = tab; frame(true);
        // With large font scaling the header stacks vertically instead of side by side
        LinearLayout root = scrollBody(); boolean stack = getResources().getConfiguration().fontScale > 1.3f;
        LinearLayout top = stack ? col() : row(); top.setGravity(Gravity.TOP);
        LinearLayout coverBox = col(); ImageView cover = coverView(b, 88, 129); cover.setOnClickListener(v -> pickCover(b.id)); cover.setFocusable(true); cover.setContentDescription("Trocar capa de " + b.title); coverBox.addView(cover); top.addView(coverBox);
        // When stacked, the info column takes the full width and its margin moves from the left to
        // the top.
        LinearLayout info = col(); LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(stack ? -1 : 0, -2, stack?0:1); infoLp.leftMargin = stack?0:d(19); infoLp.topMargin = stack?d(12):0; top.addView(info, infoLp);
        info.addView(caption(b.category.isEmpty() ? "CATEGORIA A IDENTIFICAR" : b.category.toUpperCase(new Locale("pt", "BR"))));
        gap(info, 8); info.addView(heading(b.title, 25)); gap(info, 8);
        info.addView(txt(b.author.isEmpty() ? "Autor a identificar" : b.author, 12, 0xFF5B6659, false)); gap(info, 13);
        info.addView(button("Remover livro", false, () -> confirmRemoveBook(b)), lp(-2, d(37))); root.addView(top); gap(root, 15);
        root.addView(button("Trocar capa", false, () -> pickCover(b.id)), lp(-1, -2));
        gap(root,10);
        // The rating shows one decimal in Brazilian format, so 4.5 reads "4,5".
        root.addView(button((b.rating>0?"★ "+String.format(new Locale("pt", "BR"), "%.1f", b.rating)+" de 5 · ":"★ ")+"Minha avaliação e resenha",false,()->editReview(b.id)),lp(-1,d(44)));
        gap(root,10);
        root.addView(button("Organizar em estantes",false,()->chooseBookShelves(b.id)),lp(-1,d(44)));
        gap(root,17);
        // Only finished books can be suggested to a friend.
        if("finished".equals(b.status)){root.addView(button("Sugerir a um amigo",false,()->chooseRecommendationFriend(b.id)),lp(-1,-2));gap(root,17);}
        ButtonWrap tabs = new ButtonWrap();
        String[] keys={"reading","summary","notes"}; String[] labels={"Leitura","Meu resumo","Notas ("+b.noteCount+")"};
        // Every tab rebuilds the whole screen through showBook, so switching tabs also tries to
        // flush the summary first.
        for(int i=0;i<3;i++){ String key=keys[i]; tabs.addView(compactButton(labels[i], bookTab.equals(key), () -> showBook(id, key)), new ViewGroup.LayoutParams(-2, -2));}
        root.addView(tabs, lp(-1, -2)); gap(root, 23);
        // Any tab value other than "summary" or "notes" shows the reading panel.
        if ("summary".equals(bookTab)) summaryPanel(root, b); else if ("notes".equals(bookTab)) notesPanel(root, b); else readingPanel(root, b);
    }

    private void readingPanel(LinearLayout root, LibraryDb.Book b) {
        root.addView(txt("Minha leitura", 13, 0xFF1F2D26, true)); gap(root, 9);
        Spinner spinner = new Spinner(this); spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, STATUS_LABELS));
        // A status not found in STATUS_KEYS falls back to index 0, "want".
        int current = 0; for (int i = 0; i < STATUS_KEYS.length; i++) if (STATUS_KEYS[i].equals(b.status)) current = i; spinner.setSelection(current); spinner.setMinimumHeight(d(48));
        root.addView(spinner, lp(-1, -2));
        // Android can report the current selection to this listener without a user change, so the
        // early return when the status is unchanged avoids a save and a screen rebuild loop. The
        // book is re-read from the database so the save uses current data rather than the captured
        // copy. Choosing "finished" also moves the bookmark to the last page when the total is
        // known.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { String status=STATUS_KEYS[pos]; LibraryDb.Book latest=db.book(b.id); if(latest==null||status.equals(latest.status)) return; latest.status=status; if("finished".equals(status)&&latest.total>0)latest.page=latest.total; guard(()->{db.save(latest);showBook(latest.id,"reading");say("reading".equals(status)?"Livro em destaque como sua leitura.":"Situação de leitura salva.");}); } @Override public void onNothingSelected(AdapterView<?> p) {} });
        gap(root, 20); LinearLayout marker = col(); pad(marker, 22); card(marker, 0xFFFFFEF9, 0, 14);
        marker.addView(heading("finished".equals(b.status) ? "Leitura concluída" : "Página " + b.page, 28)); gap(marker, 8); marker.addView(readingProgress(b), lp(-1, d(12))); gap(marker, 10);
        // Remaining pages are clamped at 0. Page 120 of 300 shows 40% and 180 remaining.
        marker.addView(txt(b.total > 0 ? Math.round(b.page * 100f / b.total) + "% da leitura · " + Math.max(0, b.total-b.page) + " páginas restantes" : "Informe o total de páginas para acompanhar o progresso.", 12, 0xFF5B6659, false)); root.addView(marker); gap(root, 23);
        EditText page = input("Página onde parou", true); page.setText(String.valueOf(b.page)); EditText total = input("Total de páginas (opcional)", true); if (b.total > 0) total.setText(String.valueOf(b.total));
        labelInput(root, "Parei na página", page); labelInput(root, "Total de páginas (opcional)", total);
        // A page above the total is rejected only when a total is given. A positive page moves a
        // "want" book to "reading", and a page below the total moves a finished book back to
        // "reading".
        root.addView(button("Salvar onde parei", true, () -> { int p=number(page), t=number(total); if(t>0&&p>t){page.setError("A página não pode ultrapassar o total."); return;} LibraryDb.Book latest=db.book(b.id); latest.page=p; latest.total=t; if(p>0&&"want".equals(latest.status))latest.status="reading"; if("finished".equals(latest.status)&&t>0&&p<t)latest.status="reading"; db.save(latest); showBook(latest.id,"reading"); say("Marcador salvo na página "+p+"."); }), lp(-1, d(47)));
        gap(root, 17); root.addView(txt("Seu marcador fica salvo no celular, mesmo ao fechar o app.", 11, 0xFF5B6659, false));
        if (!b.identification.isEmpty()) { gap(root, 20); TextView n=txt(b.identification + " Toque em Editar para corrigir o título.", 12, 0xFF8A5A00, false); pad(n,15); card(n,0xFFFBEFD0,0,8); root.addView(n); }
    }

    private EditText input(String hint, boolean number) {
        EditText e=new EditText(this); e.setTextSize(15); e.setTypeface(sansFont); e.setMinHeight(d(48)); e.setTextColor(0xFF1F2D26); e.setHintTextColor(0xFF5B6659); e.setHint(hint); e.setPadding(d(13),d(12),d(13),d(12)); e.setBackground(controlBackground(0xFFFFFEF9,0xFF848C80,8)); e.setInputType(number ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); if(number)e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)}); return e;
    }
    private void labelInput(LinearLayout parent, String label, View field) { parent.addView(txt(label, 13, 0xFF1F2D26, true)); gap(parent,8); parent.addView(field, lp(-1, -2)); gap(parent,17); }
    // Empty input counts as 0; anything outside 0..100000 is rejected with a user-facing message
    private int number(EditText e){ String raw=e.getText().toString().trim(); if(raw.isEmpty())return 0; try{int n=Integer.parseInt(raw); if(n<0||n>100000)throw new NumberFormatException(); return n;}catch(Exception ex){throw new IllegalArgumentException("Informe uma página de 0 a 100.000.");} }

}
