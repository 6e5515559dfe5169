/*
 * Edits one diary day's post in a list of text, drawing, photo, sticker and audio rows, saves
 * after each change, and moves between days by buttons, a calendar screen or a page-curl view. For
 * the curl view it keeps bitmaps of the current post and of three neighbours (BEF_PREV_POST,
 * PREV_POST, NEXT_POST). CreateBitmapFromPageTask captures them from the editor or from
 * tmpPostView. The first load chains all four captures; later day changes render one neighbour and
 * shift the bitmaps by one. Loading and creating flags track each step, and toolbar actions are
 * ignored until they clear. Drawing, photo, dress, confirmation and timeout screens report back
 * through onActivityResult by request code.
 */
package net.syrevia.secretdiarylib.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pixind.medialib.view.HorizontalListView;
import com.rajaapps.pagecurl.CurlMesh;
import com.rajaapps.pagecurl.CurlPage;
import com.rajaapps.pagecurl.CurlView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Locale;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.RepositoryException;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.adapter.EditorPostAdapter;
import net.syrevia.secretdiarylib.adapter.StickerSelectionAdapter;
import net.syrevia.secretdiarylib.data.StaticData;
import net.syrevia.secretdiarylib.delegate.PostEditorDelegate;
import net.syrevia.secretdiarylib.model.AssistantBean;
import net.syrevia.secretdiarylib.model.PostBean;
import net.syrevia.secretdiarylib.model.PostBeanItem;
import net.syrevia.secretdiarylib.model.PostBeanItemSticker;
import net.syrevia.secretdiarylib.model.PostBeanItemText;
import net.syrevia.secretdiarylib.model.PostBeanItemUri;
import net.syrevia.secretdiarylib.model.Posts;
import net.syrevia.secretdiarylib.model.StickerBean;
import net.syrevia.secretdiarylib.task.CreateBitmapFromPageTask;
import net.syrevia.secretdiarylib.view.EditorLayout;
import net.syrevia.secretdiarylib.view.RenderPostForCurlEffectView;

/**
 * The activity is its own listener for clicks, touches, list events, the adapter, the Picasso
 * Target for the background, the layout's keyboard callback and the post renderer. For that reason
 * each callback below first checks which view raised it.
 */
public class PostEditorActivity extends BaseLockApplicationActivity implements PostEditorDelegate,
   View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener,
   EditorPostAdapter.Delegate, Target, AdapterView.OnItemSelectedListener,
   EditorLayout.Delegate, RenderPostForCurlEffectView.Delegate, AbsListView.OnScrollListener {

    /**
     * Intent extra key for the calendar result. It carries the chosen day as a decimal string of
     * epoch milliseconds, which onActivityResult parses with Long.valueOf.
     */
    public static String SELECTED_POST_DATE = "selectedDate";

    /**
     * Request codes for startActivityForResult. Each must be distinct, because onActivityResult
     * dispatches on the code alone.
     */
    private static final int DRAW_ACTIVITY_REQUEST_CODE = 1339;
    private static final int PHOTO_ACTIVITY_REQUEST_CODE = 1340;
    private static final int CALENDAR_ACTIVITY_REQUEST_CODE = 1341;
    private static final int DRESS_ACTIVITY_REQUEST_CODE = 1342;
    private static final int RECORD_REQUEST_POPUP_REQUEST_CODE = 1343;
    private static final int RECORD_TIMEOUT_REQUEST_CODE = 1344;
    private static final int DELETE_POST_REQUEST_CODE = 1345;
    private static final int PLAY_TIMEOUT_REQUEST_CODE = 1346;
    private static final String LOG_TAG = "PostEditorActivity";

    /**
     * Slot identifiers for the four cached page bitmaps. They are passed to
     * CreateBitmapFromPageTask and come back in pageImageCreated to say which slot a bitmap fills.
     */
    private static final int BEF_PREV_POST = 1;
    private static final int PREV_POST = 2;
    private static final int CURRENT_POST = 3;
    private static final int NEXT_POST = 4;
    /**
     * Direction of the last day change. The incremental path reads it to decide which neighbour to
     * render and which flags count as busy.
     */
    private static final int NAVIGATION_PREV = 1;
    private static final int NAVIGATION_NEXT = 2;

    private SecretDiaryApplication application;
    private AssistantBean assistant;

    /**
     * Output file of the recording in progress. startRecording sets it, and stopRecording reads it
     * to add and replay the clip.
     */
    private Uri audioUri;
    private Posts posts;
    private EditorPostAdapter editorPostAdapter;
    private EditorLayout diaryLayout;
    private CurlView curlView;
    private ViewGroup diaryCurlViewWrapper;
    private ViewGroup diaryEditorWrapper;
    private ViewGroup toolBar2;
    private HorizontalListView stickerThumbnailsList;
    private ViewGroup tmpPostViewGroup;
    private RenderPostForCurlEffectView tmpPostView;
    private TextView tmpPostDate;
    /**
     * Last capture task for the current post. savePost starts a new one only when this is null or
     * FINISHED, so edits do not start a second current-post capture while one runs.
     */
    private CreateBitmapFromPageTask createBitmapCurrentPost;

    /**
     * Page bitmaps for the curl view. PageProvider reads them by offset from pageIndex: mBefPrevBm
     * at −2, mPrevBm at −1, mCurrentBm at 0, mNextBm at +1.
     */
    private Bitmap mCurrentBm, mPrevBm, mNextBm, mBefPrevBm;
    /**
     * Row index in the editor list where new media and stickers are inserted and where auto-scroll
     * goes. inEdition sets it and each load resets it to 0; a negative value sends inserts to
     * count − 1.
     */
    private int mTextLinePosition = 0;
    /**
     * True when the day change came from a finished curl gesture. In that case endCurlPage has
     * already moved pageIndex, so pageImageCreatedNoFullLoad must not move the curl index again.
     */
    private boolean mNavigationCurl;
    /**
     * Curl index of the current post. It starts at Integer.MAX_VALUE / 2 (1073741823), so the user
     * can curl about a billion pages either way in a view whose page count is Integer.MAX_VALUE.
     */
    private int pageIndex = Integer.MAX_VALUE / 2;
    /**
     * The index the curl view is reset to after each full load, so the four bitmaps again sit at
     * −2..+1 around it.
     */
    private int firstPageIndex = pageIndex;
    private TextView textViewDate;
    private ImageView nextDayButton;
    private ImageView prevDayButton;
    private ImageView deleteButton;
    private ImageView calendarButton;
    private ImageButton cameraButton;
    private ImageButton penButton;
    private ImageButton microButton;
    private ImageButton stickerButton;
    private ImageButton dressButton;
    private ImageButton assistantButton;
    private ListView editorEditView;
    private ImageButton saveButton;
    private MediaRecorder recorder;
    private MediaPlayer mp;
    private Handler handler = new Handler();
    /**
     * Every edit sets this flag. savePost does nothing unless it is true, and clears it only after
     * a successful save.
     */
    private boolean mModified = false;
    /**
     * Loading flags are set while a neighbouring post is handed to tmpPostView and waits for
     * postReady. Creating flags are set while a page's bitmap is captured. isLoadingPage and
     * isCreatingPageBitmap combine them to block toolbar actions.
     */
    private boolean mLoadingBefPrev = false;
    private boolean mLoadingPrev = false;
    private boolean mLoadingCurrent = false;
    private boolean mLoadingNext = false;
    /**
     * Each creating flag is cleared in createdFinished when its page's bitmap arrives.
     */
    private boolean mCreatingBefPrev = false;
    private boolean mCreatingPrev = false;
    private boolean mCreatingCurrent = false;
    private boolean mCreatingNext = false;
    /**
     * Last keyboard state reported to softKeyboard, kept so the adapter is told only about
     * changes.
     */
    private boolean mShowSoftKeyboard = false;
    private Dialog progress;
    private Date currentPostDate = null;
    /**
     * Drawable id resolved from the assistant id; Resources.getIdentifier gives 0 when no drawable
     * of that name exists.
     */
    private int themeBackgroundResource;
    /**
     * Enables the curl bitmaps. When false only the editor is loaded, and the creating flags are
     * not consulted.
     */
    private boolean applyCurlEffect = true;
    /**
     * True until a full load's chain of four captures ends with NEXT_POST. While it is true every
     * load rebuilds all four bitmaps; afterwards a day change rebuilds only one neighbour. The
     * calendar result sets it back to true.
     */
    private boolean fullLoad = true;
    /**
     * NAVIGATION_PREV or NAVIGATION_NEXT. It stays 0 until the first day change, and while it is 0
     * the incremental checks look only at the current post's flags.
     */
    private int mNavigation;
    /**
     * Set in onDestroy so that capture callbacks arriving afterwards only log.
     */
    private boolean activityFinishing = false;
    private ViewGroup editorHolder;
    /**
     * Whether toolBar2 was visible when a capture began; afterCreatingImage restores that state.
     */
    private boolean mShowingToolbar2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initGui must run before loadPostInEditor, which uses the posts, adapter and views it
        // sets up. The wait dialog shown between them is dismissed by createdFinished once every
        // pending load and capture is done, or by onStop.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_editor_v3);
        application = (SecretDiaryApplication) getApplication();

        // Initialize UI controls
        initGui();

        // Loading
        showLoadingProgress();

        // Load post
        loadPostInEditor();
    }

    @Override
    protected void onDestroy() {
        // This flag makes late capture callbacks do nothing. The delegate is cleared so the
        // adapter stops calling back, and the audio player is released. Bitmaps exist only in curl
        // mode, so they are recycled only then.
        activityFinishing = true;
        editorPostAdapter.setDelegate(null);
        mp.release();
        if (applyCurlEffect) {
            releaseBitmapCurlEffect(mBefPrevBm);
            releaseBitmapCurlEffect(mPrevBm);
            releaseBitmapCurlEffect(mCurrentBm);
            releaseBitmapCurlEffect(mNextBm);
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Dismisses the wait dialog if it is showing, so it does not stay up while the activity is
        // stopped.
        hideLoadingProgress();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back opens assistant selection and finishes this activity. Text changes have already
        // been saved by onAfterTextChanged.
        backToAssistantSelection();
    }

    @Override
    public void onClick(View v) {
        // Matches the clicked view by identity against each stored control. The checks are not
        // chained with else, but a view matches at most one field.
        if (v == nextDayButton) {
            clickNextDayButton();
        }
        if (v == prevDayButton) {
            clickPrevDayButton();
        }
        if (v == calendarButton) {
            clickCalendarButton();
        }
        if (v == deleteButton) {
            clickDeleteButton();
        }
        if (v == cameraButton) {
            clickCameraButton();
        }
        if (v == penButton) {
            clickPenButton();
        }
        if (v == microButton) {
            clickMicroButton();
        }
        if (v == stickerButton) {
            clickStickerButton();
        }
        if (v == assistantButton) {
            clickAssistantButton();
        }
        if (v == dressButton) {
            clickDressButton();
        }
        if (v == saveButton) {
            clickSaveButton();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // When the list holds exactly one row, a tap anywhere on the list focuses that row's
        // EditText and toggles the soft keyboard.
        if (v == editorEditView) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                final int firstVisiblePosition = editorEditView.getFirstVisiblePosition();
                if (firstVisiblePosition == 0 && editorEditView.getCount() == 1) {
                    final View view = editorEditView.getChildAt(firstVisiblePosition);
                    if (view != null) {
                        if (view instanceof EditText) {
                            final EditText editText = (EditText) view;
                            // Deferred 200 ms so it runs after the touch event is handled. The
                            // cursor goes to length − 1, or to 0 when the text is empty.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (editText.getText().length() > 0) {
                                        editText.setSelection(editText.getText().length() - 1);
                                    } else {
                                        editText.setSelection(0);
                                    }
                                    editText.requestFocus();
                                    InputMethodManager imm = (InputMethodManager) PostEditorActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    if (imm != null) {
                                        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                                    }
                                }
                            }, 200);
                        }

                    }
                }
            }
        }
        // Returning false leaves the event to the list, so scrolling and row clicks still work.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap in the sticker strip adds that sticker at the insertion point and closes the
        // strip.
        if (parent == stickerThumbnailsList) {
            StickerBean stickerBean = (StickerBean) parent.getItemAtPosition(position);
            if (stickerBean != null) {
                clickOnToolbarSticker(stickerBean);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Long presses on the editor list are always consumed. Audio rows get a play/delete menu,
        // other URI rows and stickers a delete-only menu, and text rows no menu.
        boolean handled = false;
        if (parent == editorEditView) {
            PostBeanItem item = (PostBeanItem) editorEditView.getItemAtPosition(position);
            if (item instanceof PostBeanItemUri) {
                final PostBeanItemUri itemUri = (PostBeanItemUri) item;
                // "A" marks an audio clip item
                if (PostBeanItemUri.TYPE_AUDIO.equals(itemUri.getType())) {
                    AlertDialog alert = buildAudioMenu(position, new Runnable() {
                        @Override
                        public void run() {
                            clickAudioClip(itemUri);
                        }
                    });
                    alert.show();
                } else {
                    AlertDialog alert = buildImageMenu(position);
                    alert.show();
                }
            } else if (item instanceof PostBeanItemSticker) {
                AlertDialog alert = buildImageMenu(position);
                alert.show();
            }
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A lock result from the drawing or dress screens opens UnlockActivity with the task
        // cleared. It also skips super and all request-code handling.
        if (resultCode == HandDrawPhotoActivity.RESULT_LOCK_APP
                || resultCode == CharacterDressActivity.RESULT_LOCK_APP) {
            Intent intent = new Intent(this, UnlockActivity.class);
            // Close all views before launching unlock
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            switch (requestCode) {
                case DRAW_ACTIVITY_REQUEST_CODE:
                    if (resultCode == RESULT_OK) {
                        // The returned URI becomes a new editor row, and the editor is raised
                        // above the curl view again.
                        drawingComplete(data.getData());
                        bringEditorToFront();
                    }
                    break;
                case PHOTO_ACTIVITY_REQUEST_CODE:
                    if (resultCode == RESULT_OK) {
                        imageComplete(data.getData());
                        bringEditorToFront();
                    }
                    break;
                case CALENDAR_ACTIVITY_REQUEST_CODE:
                    if (resultCode == RESULT_OK) {
                        // The date arrives as epoch milliseconds in a string. fullLoad is set so
                        // the new day rebuilds all four curl bitmaps instead of shifting them.
                        String date = data.getStringExtra(SELECTED_POST_DATE);
                        Date newDate = new Date(Long.valueOf(date));
                        mNavigationCurl = false;
                        posts.setDate(newDate);
                        fullLoad = true;
                        loadPostInEditor();
                    }
                    break;
                case DRESS_ACTIVITY_REQUEST_CODE:
                    if (resultCode == RESULT_OK) {
                        imageComplete(data.getData());
                        bringEditorToFront();
                    }
                    break;
                case RECORD_REQUEST_POPUP_REQUEST_CODE:
                    if (resultCode == RESULT_OK) {
                        // On confirmation, recording starts. If prepare or start throws, the
                        // recorder is released and the music paused in clickMicroButton resumes.
                        try {
                            startRecording();
                        } catch (IllegalStateException e) {
                            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
                            recorder.release();
                            recorder = null;
                            resumeBackgroundMusic();
                            e.printStackTrace();
                        } catch (IOException e) {
                            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
                            recorder.release();
                            recorder = null;
                            resumeBackgroundMusic();
                            e.printStackTrace();
                        }
                    } else {
                        // Declining the confirmation resumes the music paused in clickMicroButton.
                        resumeBackgroundMusic();
                    }
                    break;
                case RECORD_TIMEOUT_REQUEST_CODE:
                    if (resultCode == RESULT_OK) {
                        // An OK result from the recording timeout screen ends the recording, which
                        // adds the clip to the post and plays it back.
                        stopRecording();
                        bringEditorToFront();
                    }
                    break;
                case DELETE_POST_REQUEST_CODE:
                    if (resultCode == RESULT_OK) {
                        deletePost();
                    }
                    break;
                case PLAY_TIMEOUT_REQUEST_CODE:
                    if (resultCode == RESULT_OK) {
                        stopPlaying();
                    }
                    break;
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public String getHelp() {
        return getString(R.string.editorHelp);
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        // Picasso Target callback for the background requested in loadAssistantBackground; the
        // bitmap becomes the editor layout's background. onBitmapFailed does nothing, so a failed
        // load keeps the earlier background.
        BitmapDrawable bmDrawable = new BitmapDrawable(getResources(), bitmap);
        diaryLayout.setBackground(bmDrawable);
        diaryLayout.invalidate();
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Requests focus for the selected row when its adapter item is text and the child at that
        // position is an EditText.
        if (parent == editorEditView) {
            EditorPostAdapter adapter = (EditorPostAdapter) editorEditView.getAdapter();
            if (adapter.getItem(position) instanceof PostBeanItemText) {
                View v = editorEditView.getChildAt(position);
                if (v instanceof EditText) {
                    EditText et = (EditText) view;
                    et.requestFocus();
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void softKeyboard(boolean shown) {
        // Only transitions are passed on, so repeated reports of the same keyboard state do not
        // reach the adapter.
        if (shown) {
            if (!mShowSoftKeyboard) {
                mShowSoftKeyboard = true;
                editorPostAdapter.setShowingSoftKeyboard(true);
            }
        } else {
            if (mShowSoftKeyboard) {
                mShowSoftKeyboard = false;
                editorPostAdapter.setShowingSoftKeyboard(false);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            if (view == editorEditView) {
                // Clear focus when the user starts scrolling the list
                View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    currentFocus.clearFocus();
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }


    private void initGui() {

        // When the user returns from assistant selection, the editor reopens on the stored day;
        // otherwise it opens on the current date and time.
        if (application.isChoosingAssistant()) {
            currentPostDate = application.getChoosingAssistantDate();
        } else {
            currentPostDate = new Date(); // Today
        }

        // posts must exist before configureEditor, which shows the date of its current post.
        posts = new Posts(this.application, currentPostDate);

        // assistant may be null; savePost and loadPostInEditor check for that.
        assistant = ((SecretDiaryApplication) getApplicationContext()).getCurrentAssistant();

        // One MediaPlayer is reused for every playback and released in onDestroy.
        mp = new MediaPlayer();

        // Initialize controls
        configureControls();
        // Order matters here. configureControls finds textViewDate and the wrappers that
        // configureEditor and bringEditorToFront use, and configureEditor creates editorEditView,
        // which bringEditorToFront focuses.
        configureActionButtons();
        configureEditor();

        bringEditorToFront();
        editorEditView.setSelection(0);
    }

    /**
     * Recycles a bitmap once. Null and already recycled bitmaps are ignored, so empty slots can be
     * passed.
     */
    private void releaseBitmapCurlEffect(Bitmap bm) {
        if (bm != null) {
            if (!bm.isRecycled()) {
                bm.recycle();
            }
        }
    }

    private void configureEditor() {

        // Shows the first date before a post is bound; loadPostInEditor sets it again for each
        // day.
        representDate(textViewDate, posts.getCurrentPostBean());

        // Editor
        editorEditView = (ListView) findViewById(R.id.editor_edit_view);
        // The list itself takes no focus, but its rows may, so EditText rows can receive focus and
        // typing.
        editorEditView.setFocusable(false);
        editorEditView.setFocusableInTouchMode(false);
        editorEditView.setItemsCanFocus(true);
        editorEditView.setOnItemSelectedListener(this);
        editorEditView.setOnScrollListener(this);
        // The adapter starts with an empty PostBean; loadPostInEditor binds the real current post.
        editorPostAdapter = new EditorPostAdapter(this, new PostBean());
        editorPostAdapter.setDelegate(this);
        editorEditView.setOnItemLongClickListener(this);
        editorEditView.setAdapter(editorPostAdapter);
        editorEditView.setOnTouchListener(this);
    }

    private void configureActionButtons() {
        nextDayButton = (ImageView) findViewById(R.id.next_day);
        nextDayButton.setOnClickListener(this);
        prevDayButton = (ImageView) findViewById(R.id.prev_day);
        prevDayButton.setOnClickListener(this);
        calendarButton = (ImageView) findViewById(R.id.diary_calendar);
        calendarButton.setOnClickListener(this);
        deleteButton = (ImageView) findViewById(R.id.button_delete);
        deleteButton.setOnClickListener(this);
        cameraButton = (ImageButton) findViewById(R.id.button_cam);
        cameraButton.setOnClickListener(this);
        penButton = (ImageButton) findViewById(R.id.button_pen);
        penButton.setOnClickListener(this);
        microButton = (ImageButton) findViewById(R.id.button_micro);
        microButton.setOnClickListener(this);
        stickerButton = (ImageButton) findViewById(R.id.button_emo);
        stickerButton.setOnClickListener(this);
        assistantButton = (ImageButton) findViewById(R.id.button_princess);
        assistantButton.setOnClickListener(this);
        dressButton = (ImageButton) findViewById(R.id.button_dress);
        dressButton.setOnClickListener(this);
        saveButton = (ImageButton) findViewById(R.id.button_save);
        saveButton.setOnClickListener(this);
    }

    private void configureControls() {
        diaryLayout = (EditorLayout) findViewById(R.id.diary_layout);
        diaryLayout.setDelegate(this);
        diaryCurlViewWrapper = (ViewGroup) findViewById(R.id.diary_curl_view_wrapper);

        // Tool bar 2
        toolBar2 = (ViewGroup) findViewById(R.id.toolbar_2);
        // The sticker strip lives inside toolBar2. It is filled from the application's sticker
        // list and hidden again after a pick.
        stickerThumbnailsList = (HorizontalListView) findViewById(R.id.sticker_thumbnail_list);
        StickerSelectionAdapter adapter = new StickerSelectionAdapter(application, application.getStickers());
        stickerThumbnailsList.setAdapter(adapter);
        stickerThumbnailsList.setOnItemClickListener(this);

        Typeface typeFaceDate = ((SecretDiaryApplication) getApplicationContext()).getFont1();

        // TODO Check if this work in a Tablet device
        // Fixme: check this for landscape
        tmpPostView = (RenderPostForCurlEffectView) findViewById(R.id.tmp_post_view);
        // tmpPostView receives neighbouring posts through setPost and reports through postReady
        // when one can be captured. tmpPostViewGroup is the view those captures snapshot.
        tmpPostView.setDelegate(this);

        tmpPostDate = (TextView) findViewById(R.id.tmp_post_date);
        tmpPostDate.setTypeface(typeFaceDate);
        tmpPostViewGroup = (ViewGroup) findViewById(R.id.tmp_post_group);
        // setWillNotDraw(false) makes the ViewGroup run its own onDraw.
        tmpPostViewGroup.setWillNotDraw(false);

        textViewDate = (TextView) findViewById(R.id.editor_date);
        textViewDate.setTypeface(typeFaceDate);

        editorHolder = (ViewGroup) findViewById(R.id.editor_holder);
        editorHolder.setWillNotDraw(false);

        // All
        diaryEditorWrapper = (ViewGroup) findViewById(R.id.diary_editor_wrapper);
    }

    private void initCurlView() {
        // Runs at most once, from createdFinished after the first full load goes idle. Later calls
        // do nothing because curlView is already set.
        if (applyCurlEffect) {
            if (curlView == null) {
                Log.d(LOG_TAG, "Init curlView");
                curlView = (CurlView) findViewById(R.id.curl_view);
                curlView.setMargins(0, 0, 0, 0);
                // The provider and the size observer hold the activity through weak references.
                // The curl starts at pageIndex, the current post.
                curlView.setPageProvider(new PageProvider(this));
                curlView.setCurrentIndex(pageIndex);
                curlView.setSizeChangedObserver(new SizeChangedObserver(this));
                // The curl callbacks only pass on to methods that post their work to the handler
                // or compare indices.
                curlView.setOnCurlStateListener(new CurlView.OnCurlStateListener() {

                    @Override
                    public void onStart(CurlMesh curlPageLeft, CurlMesh curlPageRight, int page) {
                        startCurlPage(curlPageLeft, curlPageRight, page);
                    }

                    @Override
                    public void onEnd() {
                        endCurlPage();
                    }

                    @Override
                    public void onCancel() {
                        cancelCurlPage();
                    }
                });
                curlView.invalidate();
            }
        }
    }

    private void backToAssistantSelection() {
        Intent intent = new Intent(PostEditorActivity.this, AssistantSelectionActivity.class);
        startActivity(intent);
        finish();
    }

    private void clickCameraButton() {
        // Each toolbar action is ignored while any needed page is loading or being captured, which
        // keeps the bitmaps and the bound post in step.
        if (!isLoadingPage() && !isCreatingPageBitmap()) {
            // Create temp file to store the picture
            Uri uri;
            try {
                // A new PNG file in the post's pictures folder is created first and passed as
                // EXTRA_OUTPUT. A null URI aborts silently; a RepositoryException shows a storage
                // error.
                uri = application.createPostFile(posts.getCurrentPostBean(), Environment.DIRECTORY_PICTURES, "png");
                if (uri == null) {
                    return;
                }
            } catch (RepositoryException e) {
                Toast.makeText(this, R.string.error_media_storage, Toast.LENGTH_LONG).show();
                return;
            }
            // Start photo activity
            Intent photoIntent = new Intent(PostEditorActivity.this, HandDrawPhotoActivity.class);
            photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // MODE_PHOTO is what separates this from clickPenButton, which starts the same
            // activity without it.
            photoIntent.putExtra(HandDrawPhotoActivity.MODE_PHOTO, true);
            startActivityForResult(photoIntent, PHOTO_ACTIVITY_REQUEST_CODE);
        }
    }

    private void clickDeleteButton() {
        if (!isLoadingPage() && !isCreatingPageBitmap()) {
            // The post is deleted only after this popup returns RESULT_OK under
            // DELETE_POST_REQUEST_CODE.
            Intent popupIntent = new Intent(PostEditorActivity.this, PopupConfirmationActivity.class);
            popupIntent.putExtra(PopupConfirmationActivity.POPUP_TITLE_ID, R.string.delete_confirmation);
            popupIntent.putExtra(PopupConfirmationActivity.POPUP_TEXT_ID, R.string.delete_file_confirmation);
            startActivityForResult(popupIntent, DELETE_POST_REQUEST_CODE);
        }
    }

    private void clickPenButton() {
        if (!isLoadingPage() && !isCreatingPageBitmap()) {
            // Create temp file to store the drawing picture
            Uri uri;
            try {
                uri = application.createPostFile(posts.getCurrentPostBean(), Environment.DIRECTORY_PICTURES, "png");
                if (uri == null) {
                    return;
                }
            } catch (RepositoryException e) {
                Toast.makeText(this, R.string.error_media_storage, Toast.LENGTH_LONG).show();
                return;
            }
            // Start drawing activity
            Intent penIntent = new Intent(PostEditorActivity.this, HandDrawPhotoActivity.class);
            penIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(penIntent, DRAW_ACTIVITY_REQUEST_CODE);
        }
    }

    private void clickMicroButton() {
        // Music paused here is resumed when the user declines, on a recording error, or one second
        // after playback of the new clip ends.
        if (!isLoadingPage() && !isCreatingPageBitmap()) {
            // Pause background sound
            pauseBackgroundMusic();
            // Ask for confirmation before recording
            Intent intent = new Intent(PostEditorActivity.this, PopupConfirmationActivity.class);
            intent.putExtra(PopupConfirmationActivity.POPUP_TITLE_ID, R.string.record_confirmation);
            intent.putExtra(PopupConfirmationActivity.POPUP_TEXT_ID, R.string.record_tip);
            startActivityForResult(intent, RECORD_REQUEST_POPUP_REQUEST_CODE);
        }
    }

    private void clickStickerButton() {
        if (!isLoadingPage() && !isCreatingPageBitmap()) {
            // The sticker button toggles the strip.
            if (isStickersVisible()) {
                hideStickers();
            } else {
                showStickers();
            }
        }
    }

    private void clickAssistantButton() {
        // The date and flag stored here make the next editor start open this day. There,
        // loadPostInEditor gives the post the newly chosen assistant.
        if (!isLoadingPage() && !isCreatingPageBitmap()) {
            // Store date
            application.setChoosingAssistantDate(posts.getCurrentPostBean().getDate());
            // Change flag of choosing assistant
            application.setChoosingAssistant(true);
            // Goto assistant selection activity changing the post photo
            backToAssistantSelection();
        }
    }

    private void clickDressButton() {
        if (!isLoadingPage() && !isCreatingPageBitmap()) {
            // Create temp file to store the drawing picture
            Uri uri;
            // Same file handling as clickCameraButton. The dress screen's result is then added
            // like a photo, through imageComplete.
            try {
                uri = application.createPostFile(posts.getCurrentPostBean(), Environment.DIRECTORY_PICTURES, "png");
                if (uri == null) {
                    return;
                }
            } catch (RepositoryException e) {
                Toast.makeText(this, R.string.error_media_storage, Toast.LENGTH_LONG).show();
                return;
            }

            Intent dressIntent = new Intent(PostEditorActivity.this, CharacterDressActivity.class);
            dressIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(dressIntent, DRESS_ACTIVITY_REQUEST_CODE);
        }
    }

    private void clickPrevDayButton() {
        if (!isLoadingPage() && !isCreatingPageBitmap()) {
            // Button navigation clears mNavigationCurl, so pageImageCreatedNoFullLoad moves the
            // curl index itself.
            mNavigationCurl = false;
            prevDay();
        }
    }

    private void clickNextDayButton() {
        if (!isLoadingPage() && !isCreatingPageBitmap()) {
            mNavigationCurl = false;
            nextDay();
        }
    }

    private void clickCalendarButton() {
        if (!isLoadingPage() && !isCreatingPageBitmap()) {
            // Goto calendar activity when a date is selected prepare the proper curlView
            Intent calendarIntent = new Intent(PostEditorActivity.this, CalendarActivity.class);
            startActivityForResult(calendarIntent, CALENDAR_ACTIVITY_REQUEST_CODE);
        }
    }

    private void clickSaveButton() {
        if (!isLoadingPage() && !isCreatingPageBitmap()) {
            // savePost writes only when the post is modified; the save popup opens either way.
            savePost(false);
            Intent savePopupIntent = new Intent(PostEditorActivity.this, PopupPostSaveActivity.class);
            startActivity(savePopupIntent);
        }
    }

    private void clickAudioClip(PostBeanItemUri uri) {
        if (!isLoadingPage() && !isCreatingPageBitmap()) {
            playAudio(uri.getUri());
        }
    }

    private void clickOnToolbarSticker(StickerBean stickerBean) {
        // The sticker is inserted at mTextLinePosition, then the strip closes and the editor comes
        // back to front.
        addSticker(stickerBean);
        hideStickers();
    }

    @Override
    public void onTextChanged(final int position) {
        // TODO do the scrolling and position cursor at the end
        // Scroll list to bottom if next item will be shown
        if (position < editorEditView.getFirstVisiblePosition() || position > editorEditView.getLastVisiblePosition()) {
            // The scroll is posted so it runs on a later pass of the main loop. It targets
            // mTextLinePosition, not the changed position.
            editorEditView.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, String.format("ie Scrolling to %d - %d", mTextLinePosition, position));
                    editorEditView.smoothScrollToPosition(mTextLinePosition);
                }
            });
        }
    }

    @Override
    public void onAfterTextChanged() {
        // Each finished text change saves at once and, in curl mode, may start a new capture of
        // the current page.
        mModified = true;
        savePost(false);
    }

    @Override
    public void inEdition(final int position) {
        // Remembering this row makes later media and sticker inserts land at it.
        mTextLinePosition = position;
        // Scroll to edition if not visible
        if (position < editorEditView.getFirstVisiblePosition() || position > editorEditView.getLastVisiblePosition()) {
            editorEditView.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, String.format("ie Scrolling to %d - %d", mTextLinePosition, position));
                    editorEditView.smoothScrollToPosition(mTextLinePosition);
                }
            });
        }
    }

    void savePost(boolean reAssignedAssistant) {
        // Does nothing unless mModified is set. On a RepositoryException the flag stays set, so
        // the next call tries again.
        if (mModified) {
            try {
                PostBean postBean = posts.getCurrentPostBean();
                // The post takes the current assistant's id when it has none or a different one.
                // With no current assistant the id is left as it is.
                if (assistant != null) {
                    if (postBean.getAssistantId() == null) {
                        postBean.setAssistantId(assistant.getId());
                    } else if (!postBean.getAssistantId().equals(assistant.getId())) {
                        postBean.setAssistantId(assistant.getId());
                    }
                }
                application.savePost(postBean);
                mModified = false;
            } catch (RepositoryException e) {
                Toast.makeText(application, R.string.error, Toast.LENGTH_SHORT).show();
            }
            // reAssignedAssistant is true only from assignSelectedAssistant. That method runs
            // inside loadPostInEditor before it starts its own capture, so no extra capture is
            // started here.
            if (!reAssignedAssistant) {
                if (applyCurlEffect) {
                    // Update current post bitmap
                    Log.d(LOG_TAG, "Recreating bitmap after save");
                    // This runs whether or not the save succeeded. A capture starts only when no
                    // earlier current-post capture exists or the last one is FINISHED; otherwise
                    // this edit starts none.
                    if (createBitmapCurrentPost == null
                            || createBitmapCurrentPost != null
                            && createBitmapCurrentPost.getStatus() == AsyncTask.Status.FINISHED) {
                        createBitmapCurrentPost = new CreateBitmapFromPageTask(CURRENT_POST, this);
                        createBitmapCurrentPost.execute(editorHolder);
                    }
                }
            }
        }
    }

    void deletePost() {
        // On a repository failure the editor is left unchanged. On success the post is cleared and
        // the editor shows a single empty text row at index 0 to type into.
        PostBean postBean = posts.getCurrentPostBean();
        try {
            application.deletePost(postBean);
        } catch (RepositoryException e) {
            Toast.makeText(getApplicationContext(),
                    R.string.error_media_storage, Toast.LENGTH_SHORT).show();
            return;
        }
        posts.clearCurrent();
        editorPostAdapter.setPostBean(posts.getCurrentPostBean());
        editorPostAdapter.clear();
        editorPostAdapter.insert(new PostBeanItemText(0, ""), 0);
        editorPostAdapter.notifyDataSetChanged();
        editorEditView.requestFocus();
        // Update current post bitmap
        if (applyCurlEffect) {
            // Unlike savePost, this starts a capture without checking for a running one.
            Log.d(LOG_TAG, "Recreating bitmap after delete");
            createBitmapCurrentPost = new CreateBitmapFromPageTask(CURRENT_POST, this);
            createBitmapCurrentPost.execute(editorHolder);
        }
    }

    void prevDay() {
        // Order matters here. The strip is hidden, the old day is saved before posts moves, and
        // the curl view stays disabled until a new neighbour bitmap arrives. mNavigation must be
        // set before loadPostInEditor, whose incremental path reads it.
        hideStickers();
        savePost(false);
        if (curlView != null) {
            Log.d(LOG_TAG, "disabled curl view");
            curlView.setEnabled(false);
        }

        mNavigation = NAVIGATION_PREV;
        posts.prevDay();
        hideKeyboard();
        loadPostInEditor();
    }

    void nextDay() {
        // Mirror of prevDay, moving forward and recording NAVIGATION_NEXT.
        hideStickers();
        savePost(false);
        if (curlView != null) {
            Log.d(LOG_TAG, "disable curl view");
            curlView.setEnabled(false);
        }

        mNavigation = NAVIGATION_NEXT;
        posts.nextDay();
        hideKeyboard();
        loadPostInEditor();
    }

    private void loadPostInEditor() {
        Log.d(LOG_TAG, "Loading post");
        // mLoadingCurrent is true only while this method binds the post, so isLoadingPage reports
        // busy for calls made during it.
        mLoadingCurrent = true;

        PostBean post = posts.getCurrentPostBean();
        // On return from assistant selection, the new assistant is written to this day's post
        // before the background is chosen.
        if (application.isChoosingAssistant()) {
            assignSelectedAssistant();
        }
        // Load theme background
        if (post.getAssistantId() != null) {
            // The post's own assistant is used first and the current assistant is the fallback.
            // With neither, the background is left as it is.
            loadAssistantBackground(post.getAssistantId());
        } else if (assistant != null) {
            if (assistant.getId() != null) {
                loadAssistantBackground(assistant.getId());
            }
        }
        representDate(textViewDate, post);
        editorPostAdapter.setPostBean(post);
        mLoadingCurrent = false;
        // A new day starts with the insertion point at the top row.
        mTextLinePosition = 0;
        // A full load starts the four-capture chain at CURRENT_POST. The incremental path first
        // renders the one neighbour the move needs.
        if (applyCurlEffect) {
            if (fullLoad) {
                loadedFinishedCurlEffectFullLoad(CURRENT_POST);
            } else {
                loadedFinishedCurlEffectNoFullLoad(CURRENT_POST);
            }
        }
        bringEditorToFront();
    }

    private void representDate(TextView textView, PostBean postBean) {
        // Formats the post's date with StaticData in the device's default locale.
        textView.setText(StaticData.getParsedDate(postBean.getDate(), Locale.getDefault()));
    }

    private void audioRecorded(final Uri uri) {
        if (uri != null) {
            PostBeanItemUri audioItemUri = new PostBeanItemUri(0, PostBeanItemUri.TYPE_AUDIO, uri);
            // Example: with 3 rows and mTextLinePosition −1 the clip is inserted at index 2; with
            // mTextLinePosition 1 it is inserted at index 1.
            editorPostAdapter.insert(audioItemUri, mTextLinePosition < 0 ? editorPostAdapter.getCount() - 1 : mTextLinePosition);
            mModified = true;
            // The save, and any capture it starts, waits delayForCapture() milliseconds, for
            // example 1000 on a four-core device.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    savePost(false);
                }
            }, delayForCapture());
        }
    }

    private void drawingComplete(Uri uri) {
        if (uri != null) {
            // Stored with TYPE_DRAWING; imageComplete uses the same type for photos and dress
            // pictures.
            PostBeanItemUri drawingItemUri = new PostBeanItemUri(0, PostBeanItemUri.TYPE_DRAWING, uri);
            editorPostAdapter.insert(drawingItemUri,
                    mTextLinePosition < 0 ? editorPostAdapter.getCount() - 1 : mTextLinePosition);
            mModified = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    savePost(false);
                }
            }, delayForCapture());
        }
    }

    private void imageComplete(Uri uri) {
        if (uri != null) {
            PostBeanItemUri imageItemUri = new PostBeanItemUri(0, PostBeanItemUri.TYPE_DRAWING, uri);
            editorPostAdapter.insert(imageItemUri,
                    mTextLinePosition < 0 ? editorPostAdapter.getCount() - 1 : mTextLinePosition);
            mModified = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    savePost(false);
                }
            }, delayForCapture());
        }
    }

    private void addSticker(StickerBean stickerBean) {
        PostBeanItemSticker item = new PostBeanItemSticker(0, stickerBean);
        editorPostAdapter.insert(item, mTextLinePosition < 0 ? editorPostAdapter.getCount() - 1 : mTextLinePosition);
        mModified = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                savePost(false);
            }
        }, delayForCapture());
    }

    void startRecording() throws IllegalStateException, IOException {
        recorder = new MediaRecorder();
        // Caps the recording at 60000 ms. The recording also ends when the timeout screen opened
        // by showRecording returns RESULT_OK.
        recorder.setMaxDuration(60000);
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // If no file can be created, the recorder is released and the music goes on, and no
        // timeout screen is started.
        try {
            // The clip goes to a new .3gp file in the post's podcasts folder.
            audioUri = application.createPostFile(posts.getCurrentPostBean(), Environment.DIRECTORY_PODCASTS, "3gp");
        } catch (RepositoryException e) {
            Toast.makeText(this, R.string.error_media_storage, Toast.LENGTH_LONG).show();
            audioUri = null;
        }
        if (audioUri != null) {
            // MediaRecorder needs this order: source, format and encoder first, then the output
            // file, then prepare, then start. showRecording then opens the timeout screen.
            recorder.setOutputFile(audioUri.getPath());
            recorder.prepare();
            recorder.start();
            showRecording();
        } else {
            recorder.release();
            recorder = null;
            resumeBackgroundMusic();
        }
    }

    void stopRecording() {
        // Needs a running recorder. It is released and cleared before the clip is added to the
        // post and replayed.
        recorder.stop();
        recorder.release();
        recorder = null;
        hideRecording();
        // Store sound file in the folder with a name

        if (audioUri != null) {
            audioRecorded(audioUri);
            // Fixme: put this as an option
            playAudio(audioUri);
        }
    }

    public void playAudio(Uri uri) {
        // A request while a clip is playing is ignored, so a second clip does not start over it.
        if (!mp.isPlaying()) {
            try {
                pauseBackgroundMusic();
                // setDataSource is allowed because the player is idle here: either new, or reset
                // after its last completion, stop or error.
                mp.setDataSource(getApplicationContext(), uri);
                mp.prepare();
                // Set completion listener
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(final MediaPlayer mp) {
                        // reset returns the shared player to idle for the next clip. Music resumes
                        // one second later through a 1000 ms CountDownTimer with a single tick.
                        mp.reset();
                        hidePlaying();
                        // Wait some time after playing audio
                        CountDownTimer timer = new CountDownTimer(1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                // Do nothing
                            }

                            @Override
                            public void onFinish() {
                                resumeBackgroundMusic();
                            }
                        };
                        timer.start();
                    }
                });
                mp.start();
                // Duration is passed in whole seconds plus one; for example, 4300 ms gives 4300 /
                // 1000 + 1 = 5.
                showPlaying(mp.getDuration() / 1000 + 1);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
                // After a failure the player is reset for the next attempt and the music resumes.
                mp.reset();
                resumeBackgroundMusic();
            }
        }
    }

    public void stopPlaying() {
        // Called when the playing timeout screen returns OK. It does nothing if playback has
        // already ended.
        if (mp.isPlaying()) {
            mp.stop();
            mp.reset();
            hidePlaying();
        }
    }

    void pauseBackgroundMusic() {
        pauseMusic();
    }

    void resumeBackgroundMusic() {
        resumeMusic();
    }

    void showRecording() {
        // The microphone button stays selected while recording, until hideRecording clears it.
        microButton.setSelected(true);
        Intent timeoutIntent = new Intent(PostEditorActivity.this, TimeoutActivity.class);
        timeoutIntent.putExtra(TimeoutActivity.TIMEOUT_TEXT_ID, this.getResources().getString(R.string.recording_audio));
        timeoutIntent.putExtra(TimeoutActivity.TIMEOUT_DURATION, SecretDiaryApplication.RECORD_SOUND_MAX_DURATION);
        startActivityForResult(timeoutIntent, RECORD_TIMEOUT_REQUEST_CODE);
    }

    void hideRecording() {
        microButton.setSelected(false);
    }

    public void showPlaying(int duration) {
        Intent timeoutIntent = new Intent(PostEditorActivity.this, TimeoutActivity.class);
        timeoutIntent.putExtra(TimeoutActivity.TIMEOUT_TEXT_ID, this.getResources().getString(R.string.playing_audio));
        // With a duration of 0 or less, no TIMEOUT_DURATION extra is sent.
        if (duration > 0) {
            timeoutIntent.putExtra(TimeoutActivity.TIMEOUT_DURATION, duration);
        }
        startActivityForResult(timeoutIntent, PLAY_TIMEOUT_REQUEST_CODE);
    }

    public void hidePlaying() {
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editorEditView.getWindowToken(), 0);
    }

    private AlertDialog buildImageMenu(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.image));

        // There is a single action at index 0. position is the long-pressed row, fixed when the
        // menu is built.
        final CharSequence[] items = {getString(R.string.delete)};

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        editorPostAdapter.remove(position);
                        mModified = true;
                        // Removing a row counts as a modification, so the post is saved and, in
                        // curl mode, recaptured.
                        savePost(false);
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    private AlertDialog buildAudioMenu(final int position, final Runnable playRunnable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.audio));

        // Index 0 plays through the given Runnable; index 1 deletes the row.
        final CharSequence[] items = {getString(R.string.play), getString(R.string.delete)};

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        playRunnable.run();
                        break;
                    case 1:
                        editorPostAdapter.remove(position);
                        mModified = true;
                        savePost(false);
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Sets the current post bitmap as texture of the curling page and brings the curl view to front.
     *
     * @param curlPageLeft
     * @param curlPageRight
     * @param page
     */
    private void startCurlPage(final CurlMesh curlPageLeft, final CurlMesh curlPageRight, final int page) {
        Log.d(LOG_TAG, String.format("start curl page. pageIndex : %d", pageIndex));
        // Posted at the front of the handler queue, so it runs on the main thread ahead of other
        // pending messages. Only page values 1 and 2 put the current bitmap on the right mesh;
        // then the curl view is raised above the editor.
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                // 1: curl from the left side, 3: texture on both sides
                if (page == 1
                        && mCurrentBm != null) {
                    Bitmap bm = Bitmap.createBitmap(mCurrentBm);
                    curlPageRight.getTexturePage().setTexture(bm,
                            3);
                }
                // 2: curl from the right side
                if (page == 2
                        && mCurrentBm != null) {
                    Bitmap bm = Bitmap.createBitmap(mCurrentBm);
                    curlPageRight.getTexturePage().setTexture(bm,
                            3);
                }
                Log.d(LOG_TAG, "bring top");
                bringCurlViewToFront();
            }
        });
    }

    private void endCurlPage() {
        Log.d(LOG_TAG, String.format("End curl page. pageIndex : %d. curlView : %d", pageIndex, curlView.getCurrentIndex()));
        // A completed curl that changed the index means a day change: a higher index goes to the
        // next day, a lower one to the previous day. For example, pageIndex 1073741823 with curl
        // index 1073741824 calls nextDay.
        if (curlView.getCurrentIndex() != pageIndex) {
            if (pageIndex < curlView.getCurrentIndex()) {
                handler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        mNavigationCurl = true;
                        nextDay();
                    }
                });
            } else {
                handler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        mNavigationCurl = true;
                        prevDay();
                    }
                });
            }
            // pageIndex is updated now, before the posted nextDay or prevDay runs. mNavigationCurl
            // set in those runnables then stops pageImageCreatedNoFullLoad from moving it again.
            pageIndex = curlView.getCurrentIndex();
        }

    }

    private void cancelCurlPage() {
        Log.d(LOG_TAG, "Cancel curl page");
        // A cancelled curl leaves the day unchanged; the view is re-enabled and the editor raised
        // again.
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "Enabled curlview");
                curlView.setEnabled(true);
                curlView.invalidate();

                bringEditorToFront();
            }
        });
    }

    @Override
    public void beforeCreatingImage() {
        if (activityFinishing) {
            Log.d(LOG_TAG, "Before creating image while finishing activity");
        } else {
            // toolBar2 is hidden for the duration of a capture, and its earlier visibility is
            // remembered in mShowingToolbar2.
            if (toolBar2 != null) {
                if (toolBar2.getVisibility() == View.VISIBLE) {
                    mShowingToolbar2 = true;
                    toolBar2.setVisibility(View.GONE);
                } else {
                    mShowingToolbar2 = false;
                }
            }
        }
    }

    @Override
    public void pageImageCreated(int page, Bitmap bitmap) {
        // Routes the bitmap according to the current mode, then clears that page's creating flag.
        // In full-load mode the handler has already marked the next page as loading, so
        // createdFinished does not finish early.
        if (activityFinishing) {
            Log.d(LOG_TAG, "Page image created while finishing activity");
        } else {
            Log.d(LOG_TAG, String.format("Image created %d", page));
            if (fullLoad) {
                pageImageCreatedFullLoad(page, bitmap);
            } else {
                pageImageCreatedNoFullLoad(page, bitmap);
            }
            createdFinished(page);
        }
    }

    @Override
    public void afterCreatingImage() {
        if (activityFinishing) {
            Log.d(LOG_TAG, "After creating image while finishing activity");
        } else {
            if (toolBar2 != null) {
                if (mShowingToolbar2) {
                    toolBar2.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void pageImageCreatedFullLoad(int page, Bitmap bitmap) {
        // Full-load chain: CURRENT_POST, then BEF_PREV_POST, PREV_POST and NEXT_POST, each step
        // rendering the next neighbour in tmpPostView. NEXT_POST ends the chain by resetting the
        // curl view to firstPageIndex and clearing fullLoad.
        switch (page) {
            case BEF_PREV_POST:
                mBefPrevBm = bitmap;
                // Here goes the previous page
                loadPostForCurlEffect(PREV_POST);
                break;
            case PREV_POST:
                mPrevBm = bitmap;
                // Create next
                loadPostForCurlEffect(NEXT_POST);
                break;
            case CURRENT_POST:
                mCurrentBm = bitmap;
                // Create before previous
                loadPostForCurlEffect(BEF_PREV_POST);
                break;
            case NEXT_POST:
                mNextBm = bitmap;
                // On the first full load curlView is still null at this point; createdFinished
                // then creates it at pageIndex.
                if (curlView != null) {
                    Log.d(LOG_TAG, "Enabled curlview");
                    curlView.setEnabled(true);
                    // A new provider and a reset index make the curl view request its pages again
                    // from the new bitmaps.
                    curlView.setPageProvider(new PageProvider(this));
                    curlView.setCurrentIndex(firstPageIndex);
                    pageIndex = curlView.getCurrentIndex();
                    curlView.invalidate();
                }
                if (fullLoad) {
                    fullLoad = false;
                }
                bringEditorToFront();
                break;
            default:
                break;

        }
    }

    private void pageImageCreatedNoFullLoad(int page, Bitmap bitmap) {
        // Incremental path after one day change: the bitmap of the new outer neighbour arrives and
        // the four slots shift by one.
        switch (page) {
            case BEF_PREV_POST:
                if (curlView != null) {
                    Log.d(LOG_TAG, "Enable curlview");
                    curlView.setEnabled(true);
                    // For button navigation the curl index moves by one here; a curl gesture has
                    // already moved it in endCurlPage.
                    if (!mNavigationCurl) {
                        curlView.setCurrentIndex(curlView.getCurrentIndex() - 1);
                        pageIndex = curlView.getCurrentIndex();
                    }
                    // Shift after prevDay: each slot takes its left neighbour and the new bitmap
                    // fills mBefPrevBm. The slots shift only when curlView exists.
                    mNextBm = mCurrentBm;
                    mCurrentBm = mPrevBm;
                    mPrevBm = mBefPrevBm;
                    mBefPrevBm = bitmap;
                }
                bringEditorToFront();
                break;
            case CURRENT_POST:
                // CURRENT_POST captures here come from savePost or deletePost; the bitmap simply
                // replaces the current slot.
                mCurrentBm = bitmap;
                break;
            case NEXT_POST:
                if (curlView != null) {
                    Log.d(LOG_TAG, "Enable curlview");
                    curlView.setEnabled(true);
                    if (!mNavigationCurl) {
                        curlView.setCurrentIndex(curlView.getCurrentIndex() + 1);
                        pageIndex = curlView.getCurrentIndex();
                    }
                    // Shift after nextDay: each slot takes its right neighbour and the new bitmap
                    // becomes mNextBm.
                    mBefPrevBm = mPrevBm;
                    mPrevBm = mCurrentBm;
                    mCurrentBm = mNextBm;
                    mNextBm = bitmap;
                }
                bringEditorToFront();
                break;
            default:
                break;

        }
    }

    private void loadPostForCurlEffect(int page) {
        // Sets the matching loading flag and hands the post to tmpPostView; the capture waits for
        // postReady. CURRENT_POST has no case, because the current post is captured from the
        // editor itself.
        Log.d(LOG_TAG, String.format("Loading page %d", page));
        switch (page) {
            case BEF_PREV_POST:
                mLoadingBefPrev = true;
                representDate(tmpPostDate, posts.getBefPrevPostBean());
                tmpPostView.setPost(posts.getBefPrevPostBean());
                break;
            case PREV_POST:
                mLoadingPrev = true;
                representDate(tmpPostDate, posts.getPrevPostBean());
                tmpPostView.setPost(posts.getPrevPostBean());
                break;
            case NEXT_POST:
                mLoadingNext = true;
                representDate(tmpPostDate, posts.getNextPostBean());
                tmpPostView.setPost(posts.getNextPostBean());
                break;
        }
    }

    @Override
    public void postReady() {
        // Only the first set flag is handled. loadPostForCurlEffect is called again only after a
        // page's capture finishes, so each postReady belongs to the page requested last.
        if (mLoadingBefPrev) {
            mLoadingBefPrev = false;
            if (applyCurlEffect) {
                if (fullLoad) {
                    loadedFinishedCurlEffectFullLoad(BEF_PREV_POST);
                } else {
                    loadedFinishedCurlEffectNoFullLoad(BEF_PREV_POST);
                }
            }
        } else if (mLoadingPrev) {
            mLoadingPrev = false;
            if (applyCurlEffect) {
                if (fullLoad) {
                    loadedFinishedCurlEffectFullLoad(PREV_POST);
                } else {
                    loadedFinishedCurlEffectNoFullLoad(PREV_POST);
                }
            }
        } else if (mLoadingNext) {
            mLoadingNext = false;
            if (applyCurlEffect) {
                if (fullLoad) {
                    loadedFinishedCurlEffectFullLoad(NEXT_POST);
                } else {
                    loadedFinishedCurlEffectNoFullLoad(NEXT_POST);
                }
            }
        }
    }

    private void loadedFinishedCurlEffectFullLoad(final int page) {
        // Each case marks its page as being created and runs a capture after a delay: 200 ms for
        // tmpPostViewGroup, delayForCapture() for editorHolder. A new task is made each time
        // because an AsyncTask can execute only once.
        Log.d(LOG_TAG, String.format("Loaded finished curl effect Not Full load %d", page));
        switch (page) {
            case BEF_PREV_POST:
                mCreatingBefPrev = true;
                final CreateBitmapFromPageTask bpTask = new CreateBitmapFromPageTask(page, this);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bpTask.execute(tmpPostViewGroup);
                    }
                }, 200);
                break;
            case PREV_POST:
                mCreatingPrev = true;
                final CreateBitmapFromPageTask pTask = new CreateBitmapFromPageTask(page, this);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pTask.execute(tmpPostViewGroup);
                    }
                }, 200);
                break;
            case CURRENT_POST:
                mCreatingCurrent = true;
                final CreateBitmapFromPageTask cTask = new CreateBitmapFromPageTask(page, this);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cTask.execute(editorHolder);
                    }
                }, delayForCapture());
                break;
            case NEXT_POST:
                mCreatingNext = true;
                final CreateBitmapFromPageTask nTask = new CreateBitmapFromPageTask(page, this);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nTask.execute(tmpPostViewGroup);
                    }
                }, 200);
                break;
        }
        Log.d(LOG_TAG, String.format("Creating page %d", page));
    }

    public int delayForCapture() {
        int processors = Runtime.getRuntime().availableProcessors();
        // Delay in milliseconds by processor count: 4 or more gives 1000, 2 or 3 gives 1500, 1
        // gives 2000.
        return processors >= 4 ? 1000 : processors < 4 && processors > 1 ? 1500 : 2000;
    }

    private void loadedFinishedCurlEffectNoFullLoad(final int page) {
        Log.d(LOG_TAG, String.format("Loaded finished curl effect Not Full load %d", page));
        switch (page) {
            case BEF_PREV_POST:
                mCreatingBefPrev = true;
                final CreateBitmapFromPageTask bpTask = new CreateBitmapFromPageTask(page, this);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bpTask.execute(tmpPostViewGroup);
                    }
                }, 200);
                break;
            // No capture of the editor here, since the new current bitmap comes from the slot
            // shift. Only the neighbour the move needs is rendered: NEXT_POST after nextDay,
            // BEF_PREV_POST after prevDay. With mNavigation 0, nothing starts.
            case CURRENT_POST:
                // Follow the steps of the navigation
                if (mNavigation == NAVIGATION_NEXT) {
                    loadPostForCurlEffect(NEXT_POST);
                } else if (mNavigation == NAVIGATION_PREV) {
                    loadPostForCurlEffect(BEF_PREV_POST);
                }
                break;
            case NEXT_POST:
                mCreatingNext = true;
                final CreateBitmapFromPageTask nTask = new CreateBitmapFromPageTask(page, this);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nTask.execute(tmpPostViewGroup);
                    }
                }, 200);
                break;
        }
    }

    private void assignSelectedAssistant() {
        // Marks the post modified so that savePost(true) writes the new assistant id without
        // starting a capture. It then clears the choosing state so the assignment happens only
        // once.
        if (posts != null && assistant != null) {
            mModified = true;
            posts.getCurrentPostBean().setAssistantId(assistant.getId());
            savePost(true);
            application.setChoosingAssistant(false);
            application.setChoosingAssistantDate(null);
        }
    }

    void loadAssistantBackground(String assistantId) {
        if (assistantId != null) {
            // Resolves a drawable named diary_ followed by the id, so id "2" gives diary_2. The
            // loaded bitmap reaches onBitmapLoaded.
            themeBackgroundResource = getResources().getIdentifier(String.format("diary_%s", assistantId),
                    "drawable", getApplicationContext().getPackageName());
            Picasso.with(this).load(themeBackgroundResource).into(this);
        } else {
            Log.e(LOG_TAG, "Not possible to load theme background");
        }
    }

    private boolean isLoadingPage() {
        boolean loading = false;
        if (applyCurlEffect) {
            if (fullLoad) {
                // A full load waits on all four pages. Incremental mode waits only on the current
                // post and on the one neighbour the last move needs.
                loading = mLoadingBefPrev || mLoadingPrev || mLoadingCurrent || mLoadingNext;
            } else {
                if (mNavigation == NAVIGATION_NEXT) {
                    loading = mLoadingCurrent || mLoadingNext;
                } else if (mNavigation == NAVIGATION_PREV) {
                    loading = mLoadingCurrent || mLoadingBefPrev;
                } else {
                    loading = mLoadingCurrent;
                }
            }
        } else {
            loading = mLoadingCurrent;
        }
        return loading;
    }

    private boolean isCreatingPageBitmap() {
        boolean creating = false;
        if (applyCurlEffect) {
            if (fullLoad) {
                // In incremental mode, once a direction is set, captures of the current post
                // started by savePost are not counted, so they do not block toolbar actions.
                creating = mCreatingBefPrev || mCreatingPrev || mCreatingCurrent || mCreatingNext;
            } else {
                if (mNavigation == NAVIGATION_NEXT) {
                    creating = mCreatingNext;
                } else if (mNavigation == NAVIGATION_PREV) {
                    creating = mCreatingBefPrev;
                } else {
                    creating = mCreatingCurrent;
                }
            }
        }
        return creating;
    }

    private void createdFinished(int page) {
        switch (page) {
            case BEF_PREV_POST:
                mCreatingBefPrev = false;
                break;
            case PREV_POST:
                mCreatingPrev = false;
                break;
            case CURRENT_POST:
                mCreatingCurrent = false;
                break;
            case NEXT_POST:
                mCreatingNext = false;
                break;
        }
        // When nothing is pending, the curl view is created (first time only) and the wait dialog
        // closes.
        if (!isLoadingPage() && ! isCreatingPageBitmap()) {
            initCurlView();
            hideLoadingProgress();
        }
    }

    private void showLoadingProgress() {
        // A wait dialog shown from onCreate.
        progress = ProgressDialog.show(this, "", getString(R.string.wait));
    }

    private void hideLoadingProgress() {
        if (progress != null) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        }
    }


    void showStickers() {
        stickerThumbnailsList.setVisibility(View.VISIBLE);
        showToolBar2();
    }

    void hideStickers() {
        // Hiding the strip also brings the editor to front; prevDay and nextDay call this before
        // loading.
        stickerThumbnailsList.setVisibility(View.GONE);
        hideToolBar2();
        bringEditorToFront();
    }

    boolean isStickersVisible() {
        return stickerThumbnailsList.getVisibility() == View.VISIBLE;
    }

    void showToolBar2() {
        toolBar2.setVisibility(View.VISIBLE);
    }

    void hideToolBar2() {
        toolBar2.setVisibility(View.GONE);
    }

    void hideToolBars() {
        hideToolBar2();
    }

    void showToolBars() {
        showToolBar2();
    }

    void bringCurlViewToFront() {
        if (curlView != null) {
            // Raises the curl view over the editor for the gesture.
            curlView.bringToFront();
            diaryCurlViewWrapper.invalidate();
        }
    }

    void bringEditorToFront() {
        // Puts editorHolder above the curl view and returns focus to the list.
        diaryEditorWrapper.invalidate();
        editorHolder.bringToFront();
        diaryCurlViewWrapper.invalidate();
        editorEditView.requestFocus();
    }

    /**
     * CurlView pagination.
     */
    static class PageProvider implements CurlView.PageProvider {

        /**
         * A weak reference, so the curl view's provider does not keep the activity reachable.
         */
        WeakReference<PostEditorActivity> activityReference;

        PageProvider(PostEditorActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        // Bitmap provider.

        @Override
        public int getPageCount() {
            // Effectively endless; pages are found only by their offset from pageIndex.
            return Integer.MAX_VALUE;
        }

        @Override
        public void updatePage(CurlPage page, int width, int height, int index) {
            PostEditorActivity activity = activityReference.get();
            Log.d(LOG_TAG, String.format("CURL Page provider Update page %d", index - activity.firstPageIndex));
            Bitmap bitmap = null;
            // Maps the index by its offset from pageIndex. With pageIndex 1073741823, index
            // 1073741821 gets mBefPrevBm and 1073741824 gets mNextBm; other indices and empty
            // slots get no texture.
            if (index == (activity.pageIndex - 2)) {
                bitmap = activity.mBefPrevBm;
                Log.d(LOG_TAG, "Requesting before prev post");
            } else if (index == (activity.pageIndex - 1)) {
                bitmap = activity.mPrevBm;
                Log.d(LOG_TAG, "Requesting prev post");
            } else if (index == (activity.pageIndex + 1)) {
                bitmap = activity.mNextBm;
                Log.d(LOG_TAG, "Requesting next post");
            } else if (index == activity.pageIndex) {
                bitmap = activity.mCurrentBm;
                Log.d(LOG_TAG, "Requesting current post");
            }

            if (bitmap != null) {
                // Texture on both sides of the page
                Bitmap cloned = Bitmap.createBitmap(bitmap);
                Log.d(LOG_TAG, "Setting texture");
                page.setTexture(cloned, 3);
                Log.d(LOG_TAG, "Set texture");
            }
        }
    }

    /**
     * CurlView size changed observer.
     */
    static class SizeChangedObserver implements CurlView.SizeChangedObserver {

        WeakReference<PostEditorActivity> activityReference;

        public SizeChangedObserver(PostEditorActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public void onSizeChanged(int w, int h) {
            PostEditorActivity activity = activityReference.get();
            // When the view is wider than tall, the two-page mode with margins is used; otherwise
            // the single-page mode.
            if (w > h) {
                // Two pages in landscape
                activity.curlView.setViewMode(2);
                activity.curlView.setMargins(0.1f, 0.05f, 0.1f, 0.05f);
            } else {
                // One page in portrait
                activity.curlView.setViewMode(1);
            }
        }
    }
}
