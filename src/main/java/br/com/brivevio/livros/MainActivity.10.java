package br.com.brivevio.livros;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Future;
import org.json.JSONObject;

public final class MainActivity extends Activity {
	private static final int PROFILE_PHOTO_REQUEST = 104;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The cache limit counts bytes, not entries, because sizeOf returns each bitmap's byte count.
	 * A 512x512 ARGB_8888 bitmap takes 1,048,576 bytes, so about 16 of those fit in the 16 MiB
	 * before older ones are evicted.
	 */
	private final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
		@Override
		protected int sizeOf(final String key, final Bitmap value) {
			return value.getByteCount();
		}
	};
	private Typeface sansFont;
	private BookCatalog bookCatalog;
	private OnlineClient online;
	private String screen = "home";
	private BookEditor bookEditor;
	private ProfileEditor profileEditor;
	private LinearLayout list;

	private final class ProfileEditor {
		JSONObject original;
		EditText nameEdit;
		EditText handleEdit;
		EditText bioEdit;
		Button saveButton;
		String name;
		String handle;
		String bio;
		String draftAvatar;
		boolean avatarChanged;
		boolean saving;
		boolean locked;

		ProfileEditor(final JSONObject draft) {
			original = online.cachedUser();
			draftAvatar = "";
			avatarChanged = false;
			saving = false;
			name = original.optString("name");
			if (draft != null) name = draft.optString("name", name);
			handle = original.optString("handle");
			if (draft != null) handle = draft.optString("handle", handle);
			bio = original.optString("bio");
			if (draft != null) bio = draft.optString("bio", original.optString("bio"));
			// Without an explicit flag, only the generated "leitor-..." handles can still be changed.
			if (original.has("handleLocked")) locked = original.optBoolean("handleLocked");
			else locked = !original.optString("handle").matches("leitor-(?:[a-z0-9_-]{10}|[a-z0-9_-]{12})");
			// A locked handle discards any handle from the draft, so a restored draft cannot
			// change it.
			if (locked) handle = original.optString("handle");
			if (draft != null) {
				avatarChanged = draft.optBoolean("avatarChanged");
				draftAvatar = draft.optString("draftAvatar");
				// A restored draft path that no longer validates also clears avatarChanged.
				// Otherwise a changed flag with an empty draft would be read by save as a request
				// to remove the photo.
				if (!draftAvatar.isEmpty() && !validDraft()) {
					draftAvatar = "";
					avatarChanged = false;
				}
			}
		}

		/**
		 * Only a file named avatar-draft-* sitting directly in the cache directory counts. This
		 * keeps clearDraft from deleting any other path that came from restored state. File.equals
		 * compares paths as written, so the parent must match getCacheDir() exactly.
		 */
		boolean validDraft() {
			final File file = new File(draftAvatar);
			return file.getParentFile() != null && file.getParentFile().equals(getCacheDir())
				&& file.getName().startsWith("avatar-draft-") && file.exists();
		}

		/**
		 * Before the first render the fields are null, and the values from the constructor are
		 * kept. Call this before every re-render, or the typed text is lost when the views are
		 * rebuilt.
		 */
		void capture() {
			if (nameEdit == null) return;
			name = nameEdit.getText().toString();
			handle = handleEdit.getText().toString();
			bio = bioEdit.getText().toString();
		}

		JSONObject snapshot() {
			capture();
			final JSONObject result = new JSONObject();
			try {
				result.put("name", name);
				result.put("handle", handle);
				result.put("bio", bio);
				result.put("draftAvatar", draftAvatar);
				result.put("avatarChanged", avatarChanged);
			} catch (final Exception ignored) {}
			return result;
		}

		/**
		 * This resets only the path, not avatarChanged. Callers decide whether a cleared draft
		 * means "keep" or "remove".
		 */
		void clearDraft() {
			if (!draftAvatar.isEmpty() && validDraft()) new File(draftAvatar).delete();
			draftAvatar = "";
		}

		void cancel() {
			// While a save is pending its callbacks still update this editor's views, so leaving
			// is refused.
			if (saving) {
				say("Aguarde o perfil terminar de salvar.");
				return;
			}
			clearDraft();
			profileEditor = null;
			hideKeyboard();
			showAccount(false);
		}

		void pickPhoto() {
			if (saving) return;
			capture();
			final Intent photo = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			photo.addCategory(Intent.CATEGORY_OPENABLE);
			photo.setType("image/*");
			startActivityForResult(photo, PROFILE_PHOTO_REQUEST);
		}

		/**
		 * The previous draft file is deleted first, so each editor holds at most one draft file.
		 */
		void accept(final File file) {
			capture();
			clearDraft();
			draftAvatar = file.getAbsolutePath();
			avatarChanged = true;
			render();
		}

		void render() {
			screen = "edit-profile";
			frame(true);
			final LinearLayout content = scrollBody();
			content.addView(caption("DO SEU JEITO"));
			gap(content, 11);
			content.addView(heading("Editar meu perfil.", 30));
			gap(content, 19);

			final LinearLayout preview = row();
			preview.setGravity(Gravity.CENTER);
			preview.addView(avatarBadge(original, 112,
				!draftAvatar.isEmpty() && validDraft() ? new File(draftAvatar) : null,
				avatarChanged && draftAvatar.isEmpty()));
			content.addView(preview);
			gap(content, 15);
			final Button choose = button("Escolher foto de perfil", false, () -> pickPhoto());
			content.addView(choose, lp(-1, d(45)));
			if (!original.optString("avatar").isEmpty() || !draftAvatar.isEmpty()) {
				gap(content, 9);
				final Button remove = button("Remover foto", false, () -> {
					if (saving) return;
					capture();
					clearDraft();
					// A changed avatar with an empty draft path means save sends "" and removes
					// the photo.
					avatarChanged = true;
					render();
				});
				content.addView(remove, lp(-1, d(43)));
			}

			gap(content, 21);
			nameEdit = input("Como você quer aparecer?", false);
			nameEdit.setSingleLine(true);
			nameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(80) });
			nameEdit.setText(name);
			labelInput(content, "Nome do perfil", nameEdit);
			handleEdit = input("Seu usuário", false);
			handleEdit.setSingleLine(true);
			handleEdit.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			handleEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40) });
			handleEdit.setText(handle);
			handleEdit.setEnabled(!locked);
			labelInput(content, "@Usuário", handleEdit);
			content.addView(txt(locked ? "Este @ está reservado à sua conta. Nome, foto e descrição continuam editáveis." : "Escolha seu @ com cuidado: ele ficará fixo e reservado à sua conta depois de salvar. Use letras sem acentos, números, traço ou sublinhado.", 11, 0xFF5B6659, false));

			gap(content, 18);
			bioEdit = input("Um pouco sobre você e suas leituras", false);
			bioEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			bioEdit.setGravity(Gravity.TOP);
			bioEdit.setMinLines(3);
			bioEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(300) });
			bioEdit.setText(bio);
			labelInput(content, "Descrição (opcional)", bioEdit);

			gap(content, 8);
			saveButton = button("Salvar alterações", true, () -> save());
			content.addView(saveButton, lp(-1, d(48)));
			gap(content, 10);
			final Button cancel = button("Cancelar", false, () -> cancel());
			content.addView(cancel, lp(-1, d(44)));
			gap(content, 15);
			content.addView(txt("Depois de salvar, você volta para a apresentação do seu perfil. As estantes mantêm a privacidade que você escolheu.", 11, 0xFF5B6659, false));
		}

		void save() {
			if (saving) return;
			capture();
			// " @Leitor_1 " becomes "leitor_1". Locale.ROOT keeps lowercasing independent of the
			// device language.
			final String cleanHandle = handle.trim().replaceFirst("^@", "").toLowerCase(Locale.ROOT);
			EditText problem = null;
			if (name.trim().isEmpty()) {
				nameEdit.setError("Informe o nome do perfil.");
				problem = nameEdit;
			} else if (!cleanHandle.matches("[a-z0-9][a-z0-9_-]{2,39}")) {
				handleEdit.setError("Use de 3 a 40 letras, números, traços ou sublinhados.");
				problem = handleEdit;
			}
			if (problem != null) {
				problem.requestFocus();
				return;
			}
			try {
				// null keeps the current avatar, "" removes it.
				String avatar = null;
				if (avatarChanged) {
					avatar = "";
					if (!draftAvatar.isEmpty()) {
						// Encoding can throw before anything is disabled. The catch below then
						// only has to restore the button.
						avatar = OnlineClient.coverData(new File(draftAvatar));
					}
				}
				// saving is set only after the image is encoded, so an encoding failure leaves the
				// editor usable.
				saving = true;
				saveButton.setEnabled(false);
				saveButton.setText("Salvando perfil…");
				nameEdit.setEnabled(false);
				handleEdit.setEnabled(false);
				bioEdit.setEnabled(false);
				online.updateProfile(name.trim(), cleanHandle, bio.trim(), avatar, new OnlineClient.Callback<JSONObject>() {
					@Override
					public void success(final JSONObject saved) {
						clearDraft();
						profileEditor = null;
						// Cached bitmaps are dropped so the new or removed avatar is not served
						// from memory.
						images.evictAll();
						hideKeyboard();
						showAccount(false);
						say("Perfil salvo.");
					}

					@Override
					public void failure(final Exception error) {
						saving = false;
						saveButton.setEnabled(true);
						saveButton.setText("Salvar alterações");
						nameEdit.setEnabled(true);
						// A locked handle stays disabled after a failure.
						handleEdit.setEnabled(!locked);
						bioEdit.setEnabled(true);
						onlineError(error);
					}
				});
			} catch (final Exception problemWithImage) {
				saving = false;
				saveButton.setEnabled(true);
				saveButton.setText("Salvar alterações");
				fail(problemWithImage);
			}
		}
	}

	interface CoverSelection {
		void selected(File file);
	}

	private final class BookEditor {
		final String id;
		EditText title;
		EditText author;
		EditText total;
		AutoCompleteTextView category;
		TextView categoryStatus;
		String selectedCover;
		File scannedPhoto;
		File cameraPhoto;
		boolean scanBarcode = true;
		String pendingScanUri = "";
		String scanInputUri = "";
		String scanQuery = "";
		ImageView preview;
		LinearLayout suggestionsBox;
		TextView lookupStatus;
		Button skipCover;
		Button useScannedPhoto;
		Button cancelScan;
		boolean candidatesFromScan = false;
		final ArrayList<BookCatalog.Info> suggestions = new ArrayList<>();
		final Runnable searchAfterTyping;
		AlertDialog dialog;
		int titleGeneration = 0;
		int coverGeneration = 0;
		int categoryGeneration = 0;
		int scanGeneration = 0;
		Future<?> titleRequest;
		Future<?> automaticCoverRequest;
		Future<?> categoryRequest;
		Future<?> scanRead;
		Future<?> scanLookup;
		boolean applyingMetadata = false;
		boolean coverFromSuggestion = false;
		boolean coverBusy = false;
		boolean scanning = false;

		BookEditor(final LibraryDb.Book edited, final JSONObject draft) {
			// When a draft exists, every field comes from it, even empty ones. The edited book is
			// ignored.
			id = draft != null ? draft.optString("id", "") : edited == null ? "" : edited.id;
			selectedCover = draft != null ? draft.optString("cover", "") : edited == null ? "" : edited.cover;
			if (draft != null) {
				final String saved = draft.optString("scanPhoto");
				final String captured = draft.optString("cameraPhoto");
				// Only a bare file name matching this pattern is accepted, and it is resolved
				// inside the scanner directory. A draft therefore cannot point to a file
				// elsewhere.
				if (saved.matches("scan-[a-zA-Z0-9-]+\\.jpg")) {
					final File candidate = new File(CoverScanner.directory(MainActivity.this), saved);
					if (candidate.isFile()) scannedPhoto = candidate;
				}
				if (captured.matches("capture-[a-zA-Z0-9-]+\\.jpg")) {
					final File candidate = new File(CoverScanner.directory(MainActivity.this), captured);
					if (candidate.isFile()) cameraPhoto = candidate;
				}
				scanBarcode = draft.optBoolean("scanBarcode", true);
				pendingScanUri = draft.optString("pendingScanUri");
				scanInputUri = draft.optString("scanInputUri");
				scanQuery = draft.optString("scanQuery");
			}
			coverFromSuggestion = draft != null && draft.optBoolean("coverFromSuggestion", false);
			title = input("Nome do livro", false);
			title.setSingleLine(true);
			title.setFilters(new InputFilter[] { new InputFilter.LengthFilter(220) });
			author = input("Quem escreveu?", false);
			author.setFilters(new InputFilter[] { new InputFilter.LengthFilter(180) });
			total = input("Total de páginas", true);
			category = new AutoCompleteTextView(MainActivity.this);
			category.setTypeface(sansFont);
			category.setMinHeight(d(48));
			category.setTextSize(15);
			category.setTextColor(0xFF1F2D26);
			category.setHintTextColor(0xFF5B6659);
			category.setPadding(d(13), d(12), d(13), d(12));
			category.setBackground(controlBackground(0xFFFFFEF9, 0xFF848C80, 8));
			category.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			category.setSingleLine(true);
			category.setFilters(new InputFilter[] { new InputFilter.LengthFilter(70) });
			category.setHint("Escolha ou escreva uma categoria");
			// Threshold 0 together with the click listener shows the full category list without
			// any typing.
			category.setThreshold(0);
			category.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_dropdown_item_1line,
				bookCatalog.categoryNames()));
			category.setOnClickListener(v -> category.showDropDown());
			category.setText(BookCategories.clean(draft != null ? draft.optString("category", "")
				: edited == null ? "" : edited.category), false);
			categoryStatus = txt("A categoria é preenchida ao escolher um livro. Você pode corrigir ou escrever outra.",
				11, 0xFF5B6659, false);
			categoryStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
			title.setText(draft != null ? draft.optString("title") : edited == null ? "" : edited.title);
			author.setText(draft != null ? draft.optString("author") : edited == null ? "" : edited.author);
			// A total of 0 is shown as an empty field, not "0".
			total.setText(draft != null ? draft.optString("total") : edited == null || edited.total == 0 ? "" : String.valueOf(edited.total));
			preview = new ImageView(MainActivity.this);
			preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
			preview.setContentDescription("Prévia da capa escolhida");
			card(preview, 0xFFE3ECE2, 0xFFDFE5D7, 5);
			preview.setClipToOutline(true);
			refreshCover();
			lookupStatus = txt("Digite pelo menos 2 letras para ver sugestões online. Você também pode preencher à mão.",
				11, 0xFF5B6659, false);
			lookupStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
			suggestionsBox = col();
			searchAfterTyping = () -> searchTitles();
			title.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(final CharSequence text, final int start, final int count, final int next) {
				}

				@Override
				public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
					// Programmatic fills set applyingMetadata. They must not cancel lookups or
					// start a new search.
					if (applyingMetadata) return;
					stopScan();
					stopCategorySearch();
					stopTitleSearch();
					stopAutomaticCover();
					suggestions.clear();
					suggestionsBox.removeAllViews();
					final String query = text.toString().trim();
					// && binds tighter than ||. Under 2 characters never searches, and neither
					// does a digits-only entry that is not a valid ISBN. "978-85" stops here,
					// while "Dom" goes on to search.
					if (query.length() < 2 || query.matches("[0-9Xx\\s-]+") && !CoverText.validIsbn(CatalogQuery.isbn(query))) {
						lookupStatus.setText("Digite pelo menos 2 letras para ver sugestões. Todos os campos podem ser preenchidos à mão.");
						return;
					}
					lookupStatus.setText("Buscando sugestões…");
					// The search runs 450 ms after typing. When it runs, searchTitles checks
					// active(), so a closed dialog ignores it.
					handler.postDelayed(searchAfterTyping, 450);
				}

				@Override
				public void afterTextChanged(final Editable editable) {
				}
			});
			title.setOnFocusChangeListener((v, focused) -> {
				// Leaving the title with an empty category tries to identify a category. An
				// existing choice is never replaced here.
				if (!focused && !applyingMetadata && BookCategories.clean(category.getText().toString()).isEmpty())
					identifyCategory(false);
			});
			author.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(final CharSequence text, final int start, final int count, final int next) {
				}

				@Override
				public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
					if (!applyingMetadata) {
						stopScan();
						stopCategorySearch();
						stopTitleSearch();
					}
				}

				@Override
				public void afterTextChanged(final Editable editable) {
				}
			});
			author.setOnFocusChangeListener((v, focused) -> {
				if (!focused && !applyingMetadata && BookCategories.clean(category.getText().toString()).isEmpty())
					identifyCategory(false);
			});
			category.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(final CharSequence text, final int start, final int count, final int next) {
				}

				@Override
				public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
					if (applyingMetadata) return;
					stopScan();
					stopCategorySearch();
					categoryStatus.setText("Sua escolha será mantida. Você pode usar uma das sugestões ou escrever uma categoria.");
				}

				@Override
				public void afterTextChanged(final Editable editable) {
				}
			});
		}

		/**
		 * Asynchronous callbacks use this to do nothing once the activity is destroyed, the editor
		 * is replaced, or the dialog is closed.
		 */
		boolean active() {
			return !isDestroyed() && bookEditor == this && dialog != null && dialog.isShowing();
		}

		void searchTitles() {
			searchTitles(title.getText().toString().trim(), author.getText().toString().trim(),
				"title", true);
		}

		void searchTitles(final String query, final String authorQuery, final String lookupMode,
			final boolean fromTitle) {
			if (!active()) return;
			if (query.length() < 2) {
				title.setError("Digite um título, autor ou ISBN.");
				return;
			}
			final String isbn = CatalogQuery.isbn(query);
			// An 8 to 13 character ISBN-shaped query with a bad checksum is reported locally and
			// never sent.
			if (isbn.matches("[0-9X]{8,13}") && !CoverText.validIsbn(isbn)) {
				lookupStatus.setText("Confira o ISBN: são 10 ou 13 caracteres, com todos os dígitos do código de barras.");
				return;
			}
			stopTitleSearch();
			// Each search takes a new generation number. Responses from older searches fail the
			// check below and are dropped.
			final int generation = ++titleGeneration;
			final String label = "author".equals(lookupMode) ? "autor" : CoverText.validIsbn(isbn) ? "ISBN"
				: "título e autor";
			lookupStatus.setText("Buscando por " + label + "…");
			titleRequest = bookCatalog.suggest(query, authorQuery, lookupMode,
				new BookCatalog.Callback<ArrayList<BookCatalog.Info>>() {
					@Override
					public void success(final ArrayList<BookCatalog.Info> found) {
						// Results typed from the title field are dropped once the title has changed.
						if (active() && generation == titleGeneration
							&& (!fromTitle || query.equals(title.getText().toString().trim()))) {
							showBookSuggestions(found, false);
							lookupStatus.setText(found.isEmpty()
								? "Não encontramos nessa busca. Tente parte do título, o autor ou o ISBN do código de barras atrás do livro."
								: "Confira título e autor e toque em Usar este livro. As páginas ficam para você informar.");
						}
					}

					@Override
					public void failure() {
						// Failures are matched only by generation, not by the current title text.
						if (active() && generation == titleGeneration) {
							lookupStatus.setText("As sugestões não estão disponíveis agora. Continue preenchendo à mão ou tente novamente.");
							suggestionsBox.removeAllViews();
						}
					}
				});
		}
	}
}
