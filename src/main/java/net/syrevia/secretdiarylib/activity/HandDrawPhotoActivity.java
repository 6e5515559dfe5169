/*
 * Runs a screen where the user draws on a whiteboard, optionally over a photo from the camera or
 * gallery, places stickers and a frame, then saves the combined view as a JPEG to the Uri the
 * caller passed in EXTRA_OUTPUT and returns it. Toolbar clicks all arrive in onClick and go to
 * handlers that switch between the palette, sticker list, frame list and sticker toolbar; most
 * hide paths restore the layer order through resetWorkingAreaLayers. While the camera or gallery
 * app opened here is in front, mExternalAppUse makes checkBackground skip the base check. Sticker
 * images are loaded in onResume and released in onPause.
 */
package net.syrevia.secretdiarylib.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pixind.medialib.model.BrushBean;
import com.pixind.medialib.model.ColorBean;
import com.pixind.medialib.util.BitmapUtils;
import com.pixind.medialib.util.ExternalFileStorage;
import com.pixind.medialib.view.BrushBarView;
import com.pixind.medialib.view.ColorBarView;
import com.pixind.medialib.view.HorizontalListView;
import com.pixind.medialib.view.StickersHolderV2;
import com.pixind.medialib.view.WhiteboardViewV3;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.adapter.FrameSelectionAdapter;
import net.syrevia.secretdiarylib.adapter.StickerSelectionAdapter;
import net.syrevia.secretdiarylib.model.FrameBean;
import net.syrevia.secretdiarylib.model.StickerBean;

import org.metalev.multitouch.controller.MultiTouchEntity;

public class HandDrawPhotoActivity extends BaseLockApplicationActivity 
							implements View.OnTouchListener, View.OnClickListener, 
							AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, 
							ColorBarView.OnColorChoosenListener, BrushBarView.OnBrushWidthChoosenListener,
							StickersHolderV2.Delegate, Target 
{

	/**
	 * Request codes given to startActivityForResult; onActivityResult tells camera and gallery
	 * results apart by them.
	 */
	protected static final int ACTION_REQUEST_GALLERY 	= 1001;
	protected static final int ACTION_REQUEST_CAMERA 	= 1000;
	/**
	 * Intent extra key; when true the camera and gallery buttons stay visible and the photo help
	 * text is used.
	 */
	public static final String MODE_PHOTO	= "photo";
	/**
	 * Result code set by lock(), distinct from RESULT_OK and RESULT_CANCELED so the caller can
	 * tell why the screen closed.
	 */
	public static final int RESULT_LOCK_APP	= 9999;
	
	private static final String LOG_TAG = "HandDrawPhotoActivity";
	
	private SecretDiaryApplication application;
	/**
	 * Destination given by the caller; the accepted image is written to its path and sent back as
	 * the result data.
	 */
	private Uri uri;
	private boolean mModePhoto;
	private ViewGroup wrapper;
	private ImageView photoView;
	private ImageView frame;
	private View mUnderStickersView;
	private ViewGroup mStickersToolbar;
	private FrameLayout mTools;
	private ViewGroup palette;
	private BrushBarView brushBar;
	private ColorBarView colorBar;
	private HorizontalListView stickerThumbnailsList;
	private HorizontalListView frameThumbnailsList;
	private StickersHolderV2 stickersHolder;
	private Button btnDeleteSticker;
	private TextView mStickerText;
	/**
	 * File the camera app is told to write to; onActivityResult loads the shot from it.
	 */
	private Uri captureUri;
	private WhiteboardViewV3 mDrawView; 
	private Button eraseButton;
	private Button clearButton;
	private ImageButton btnCamera;
	private ImageButton btnGallery;
	private ImageButton btnPen;
	private ImageButton btnStickers;
	private ImageButton btnFrames;
	private ImageView btnAccept;
	private ImageView btnCancel;
	
	/**
	 * True from the moment a camera or gallery app is launched until the next onResume clears it.
	 */
	private boolean mExternalAppUse = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_handdraw_photo);
		
		application = (SecretDiaryApplication)getApplication();
		// The intent must carry extras containing EXTRA_OUTPUT; the value is turned into a string
		// and parsed, so it is read the same way whether it was put as a Uri or as a string.
		uri = Uri.parse(getIntent().getExtras().get(MediaStore.EXTRA_OUTPUT).toString());
		// A missing flag defaults to false, which means drawing mode.
		mModePhoto = getIntent().getExtras().getBoolean(MODE_PHOTO, false);
				
		initGui();
	}
	
	protected void onResume() 
	{
		super.onResume();
	
		if (mExternalAppUse)
		{
			mExternalAppUse = false;
		}
		// Runs on every resume and is paired with unloadStickers in onPause, so sticker images are
		// held only while the screen is in the foreground.
		loadStickers();
	}

	protected void onPause() 
	{
		super.onPause();
		unloadStickers();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results change the photo; a cancelled camera or gallery leaves the
		// current photo in place.
		if (resultCode == RESULT_OK) {
			if (requestCode == ACTION_REQUEST_CAMERA) {
				
				Picasso.with(this).invalidate(captureUri); // same file each time: drop the last picture
				Picasso.with(this)
					.load(captureUri)
					.into(photoView);
					
				
			} else if (requestCode == ACTION_REQUEST_GALLERY) {
				
				// The gallery returns the Uri of the chosen image in the result intent.
				Picasso.with(this)
					.load(data.getData())
					.into(photoView);
				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v==mUnderStickersView) {
			stickersHolder.clearSelectedItem();
			
			showPalette();
		}
		
		
		return false;
	}


	@Override
	public void onClick(View v) {
		if (v==btnCamera)
			onCameraButtonClick();
		if (v==btnGallery)
			onGalleryButtonClick();
		if (v==btnPen)
			onPenButtonClick();
		if (v==btnStickers)
			onStickerButtonClick();
		if (v==btnFrames)
			onFrameButtonClick();
		if (v==btnAccept)
			onAcceptButtonClick();
		if (v==btnCancel)
			onCancelButtonClick();
		if (v==btnDeleteSticker)
			onDeleteStickerClick();
		if (v==eraseButton)
			onEraseButtonClick();
		if (v==clearButton)
			onClearButtonClick();
		
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> listView, View view, int position, long id) {
		
		// Returns true only for the sticker list, marking the long press as handled; long presses
		// from other lists return false.
		boolean itemClicked = false;
		if (listView==stickerThumbnailsList) {
			onStickerItemLongClick(listView, view, position, id);
			itemClicked = true;
		}
		return itemClicked;
	}


	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		if (listView==frameThumbnailsList) 
			onFrameItemClick(listView, view, position, id);
	}


	/**
	 * Picasso callbacks for the frame image requested in changeFrame; this one and onBitmapFailed
	 * do nothing, so a failed load leaves the previous frame showing.
	 */
	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
	}


	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		// The loaded bitmap becomes the background of the frame view.
		frame.setBackground(new BitmapDrawable(getResources(), bitmap));
	}


	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
		
	}

	
	@Override
	public void onBrushWidthChoosen(View view, BrushBean brush) {
		mDrawView.setBrushWidth(brush.getBrushWidth());
	}


	@Override
	public void onColorChoosen(View view, ColorBean color) {
		// Choosing a color leaves eraser mode: the erase button is unpressed and its normal
		// background restored before the pen is selected again.
		eraseButton.setPressed(false);
        eraseButton.setBackgroundResource(R.drawable.eraser_btn);
		mDrawView.setBrushColor(color.getColorName());
		// pen tool
		mDrawView.setTool(1);
	}


	@Override
	public void stickerMovedOrScaled(MultiTouchEntity entity) {
		
	}


	@Override
	public void stickerSelected(Object bean) {
		// Selecting a sticker in the holder swaps the palette for the sticker toolbar, which holds
		// the delete button.
		showStickerToolbar();
	}


	@Override
	public String getHelp() {
		return mModePhoto ? getString(R.string.photoHelp) : getString(R.string.handDrawHelp); 
		
	}

	/**
	 * While an external app opened here is in front, the base class check is skipped.
	 */
	protected void checkBackground() 
	{
		if (!mExternalAppUse)	
			super.checkBackground();
	}
	
	protected void lock() 
	{
		// Finishes with RESULT_LOCK_APP so the calling activity receives the lock request.
		setResult(RESULT_LOCK_APP);
		finish();
	}
	
	
	/**
	 * Must run after application is set, since it reads its font and sticker list.
	 */
	private void initGui() {
		
		wrapper = (ViewGroup)findViewById(R.id.photoWrapper);
		photoView = (ImageView)findViewById(R.id.photoview);
		frame = (ImageView)findViewById(R.id.frame);
		mUnderStickersView = findViewById(R.id.under_stickers);
		// Routes touches on the under-stickers layer to onTouch, which deselects stickers.
		mUnderStickersView.setOnTouchListener(this);
		mStickerText = (TextView)findViewById(R.id.hold_sticker_text);
		mStickerText.setTypeface(application.getFont1());
		
		// Stickers holder
		stickersHolder = (StickersHolderV2)findViewById(R.id.stickers_holder);
		stickersHolder.setSelectorsVisible(true);
		stickersHolder.setDelegate(this);
		
		// DrawView, starts with the pen tool
		mDrawView = (WhiteboardViewV3)findViewById(R.id.whiteboard);
		mDrawView.setTool(1);
		mDrawView.setBrushColor(this.getString(R.string.default_color));
		// The default stroke resource must parse as a float, or onCreate fails with
		// NumberFormatException.
		mDrawView.setBrushWidth(Float.parseFloat(this.getString(R.string.default_stroke)));
				
		// Stickers menu
		mStickersToolbar = (ViewGroup)findViewById(R.id.stickers_menu);
		btnDeleteSticker = (Button)findViewById(R.id.sticker_delete);
		btnDeleteSticker.setOnClickListener(this);
		
		mTools = (FrameLayout)findViewById(R.id.tools);
		
		//Palette
		palette = (ViewGroup)findViewById(R.id.palette);
		
		
		// Stickers list
		stickerThumbnailsList = (HorizontalListView) findViewById(R.id.sticker_thumbnail_list);
		// Stickers are placed by a long press on this list, while frames below are chosen with a
		// plain click.
		StickerSelectionAdapter adapter = new StickerSelectionAdapter(application, application.getStickers());
		stickerThumbnailsList.setAdapter(adapter);
		stickerThumbnailsList.setOnItemLongClickListener(this);
		
		// Frames list
		frameThumbnailsList = (HorizontalListView) findViewById(R.id.frame_thumbnail_list);
		FrameSelectionAdapter adapterFrame = new FrameSelectionAdapter(application);
		frameThumbnailsList.setAdapter(adapterFrame);
		frameThumbnailsList.setOnItemClickListener(this);
		
		btnCamera  = (ImageButton)findViewById(R.id.button_cam);
		btnCamera.setOnClickListener(this);
		
		btnGallery = (ImageButton)findViewById(R.id.button_folder);
		btnGallery.setOnClickListener(this);
		
		btnPen = (ImageButton)findViewById(R.id.button_pen);
		btnPen.setOnClickListener(this);
		
		btnStickers = (ImageButton)findViewById(R.id.button_emo);
		btnStickers.setOnClickListener(this);
		
		btnFrames = (ImageButton)findViewById(R.id.button_frame);
		btnFrames.setOnClickListener(this);
		
		btnAccept = (ImageView)findViewById(R.id.accept);
		btnAccept.setOnClickListener(this);
		
		btnCancel = (ImageView)findViewById(R.id.cancel);
		btnCancel.setOnClickListener(this);
		
		eraseButton = (Button)findViewById(R.id.button_erase);
		eraseButton.setOnClickListener(this);
		
		colorBar = (ColorBarView)findViewById(R.id.color_bar);
		colorBar.setOnColorChoosenListener(this);
		
		brushBar = (BrushBarView)findViewById(R.id.brush_bar);
		brushBar.setOnBrushWidthChoosenListener(this);
		
		clearButton = (Button)findViewById(R.id.button_clear);
		clearButton.setOnClickListener(this);
		
		// if in diarymode not display camera & gallery buttons
		if (!mModePhoto) {
			// In drawing mode the photo can't be replaced, because both photo sources are hidden.
			btnCamera.setVisibility(View.GONE);
			btnGallery.setVisibility(View.GONE);
		}
		
	}

	private void onCameraButtonClick() {
		// All panels are closed before another app is opened.
		hideStickers();
		hideFrames();
		hidePalette();
		capturePhoto();
	}


	private void onGalleryButtonClick() {
		hideStickers();
		hideFrames();
		hidePalette();
		choosePhotoFromGallery();
	}


	private void onPenButtonClick() {
		// Null checks guard against clicks before initGui; the palette is shown only if it is not
		// already visible.
		if (stickersHolder != null) {
			stickersHolder.clearSelectedItem();
		}
		
		hideStickers();
		hideFrames();
		
		if (palette != null) {
			if (palette.getVisibility()!=View.VISIBLE) {
				showPalette();
			}
		}
	}

	private void onFrameButtonClick() {
		hideStickers();
		hidePalette();
		// The sticker toolbar is always hidden first. If the frame list is open it closes and the
		// palette returns with stickers enabled; otherwise stickers are dimmed and disabled while
		// a frame is chosen.
		hideStickerToolbar();
		if (frameThumbnailsList.getVisibility() == View.VISIBLE) {
			enableStickersHolder();
			hideFrames();
			showPalette();
		} else {
			disableStickersHolder();
			showFrames();
		}
	}

	private void onStickerButtonClick() {
		hideFrames();
		hidePalette();
		// Toggles the sticker list; showStickers dims and disables the sticker holder by itself.
		if (stickerThumbnailsList.getVisibility() == View.VISIBLE) {
			hideStickers();
			showPalette();
		} else {
			showStickers();
		}
	}

	private void onDeleteStickerClick() {
		stickersHolder.removeSelectedSticker();
		showPalette();
	}
	
	private void onStickerItemLongClick(AdapterView<?> listView, View view, int position, long id) {
		// The new sticker is added at half the holder's width and height, for a 600 by 400 holder
		// 300 and 200, then the list closes, the sticker toolbar opens and the holder is
		// re-enabled.
		StickerBean sticker = (StickerBean)listView.getItemAtPosition(position);
		stickersHolder.addSticker(getApplicationContext(), 
				sticker.getResId(), 
				stickersHolder.getWidth()/2, 
				stickersHolder.getHeight()/2, 1.0f, 1.0f, 0.0f, sticker);
		hideStickers();
		showStickerToolbar();
		enableStickersHolder();
		
		// Reset working area layers
		mUnderStickersView.bringToFront();
		// Brought front after the under-stickers view, so the holder ends up above it and gets
		// touches first.
		stickersHolder.bringToFront();
		wrapper.invalidate();
	}
	
	private void onFrameItemClick(AdapterView<?> listView, View view, int position, long id) {
		
			FrameBean frameBean = (FrameBean)listView.getItemAtPosition(position);
			// The empty-frame item removes the frame; any other item loads its image resource into
			// this activity as a Picasso target.
			if (!frameBean.isEmptyFrame())
				changeFrame(frameBean.getImageResourceId());
			else
				removeFrame();
			hideFrames();
			showPalette();
			// Frame choice ends with the palette shown and stickers usable again.
			enableStickersHolder();
	}

	private void onAcceptButtonClick() {
		// Save
		stickersHolder.clearSelectedItem();
		// Selection is cleared and the panels hidden before the wrapper is rendered to the file.
		hideStickerToolbar();
		hideFrames();
		hideStickers();
		
		
		try {
			// Renders the wrapper to the uri path as JPEG at quality 100, passing 80% of its width
			// as the size, 800 for a 1000 pixel wrapper. On success the uri is returned with
			// RESULT_OK; on failure or a missing file a toast is shown and no result is set.
			boolean viewSaved = BitmapUtils.getInstance().saveView(wrapper, uri.getPath(), 
					(int)(wrapper.getWidth()*0.8), Bitmap.CompressFormat.JPEG, 100);
			
			if (viewSaved) {
				Intent intent = new Intent();
				intent.setData(uri);
				setResult(RESULT_OK, intent );
			} else {
				Toast.makeText(this, this.getString(R.string.error), 
						Toast.LENGTH_SHORT).show();
			}
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, String.format("Can not save file. File not found %s", uri.getPath()));
			Toast.makeText(this, this.getString(R.string.error_media_storage), 
					Toast.LENGTH_SHORT).show();
		}        
		
		// The screen finishes whether saving succeeded or not.
		finish();		
	}

	private void onCancelButtonClick() {
		setResult(RESULT_CANCELED );
		finish();
	}

	private void onEraseButtonClick() {
		// Clears the color selection and shows the erase button as selected; onColorChoosen
		// reverses both.
		colorBar.clearCheck();
		eraseButton.setBackgroundResource(R.drawable.eraser_btn_selected);
		eraseButton.setPressed(true);
		// eraser tool
		mDrawView.setTool(3);
		
	}

	private void onClearButtonClick() {
		// Only the whiteboard layer is cleared.
		mDrawView.clearDraw();
	}

	void loadStickers() {
		stickersHolder.loadImages(this);
	}
	
	void unloadStickers() {
		stickersHolder.unloadImages();
	}
	
	void capturePhoto() {
		
		// Determine Uri of camera image to  save.
        
		try {
			// A file is created in the pictures directory on each capture; on IOException the
			// error is logged and the method returns without launching the camera or setting
			// mExternalAppUse.
			ExternalFileStorage efs = new ExternalFileStorage();
			File imageFile = efs.createFile(Environment.DIRECTORY_PICTURES, "TMP_CAMERA_CAPTURE", "TMP_CAPTURE", "PNG");
			captureUri = Uri.fromFile(imageFile);
			
		} catch (IOException ex) {
			ex.printStackTrace();
			
			// Something wrong with external media
			Log.d(LOG_TAG, this.getString(R.string.error_media_storage));
            return;
		}
        
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        startActivityForResult(intent, ACTION_REQUEST_CAMERA);
        // Set after launch so the app going to the background is not treated as leaving it.
        mExternalAppUse = true;
	}
	
	void choosePhotoFromGallery() {
		
        Intent intent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The pick intent is wrapped in a chooser titled with the select_picture string.
        startActivityForResult(Intent.createChooser(intent, this.getString(R.string.select_picture)), ACTION_REQUEST_GALLERY);
        mExternalAppUse = true;
	}
	
	void changeFrame(int resourceId) {
		Picasso.with(this)
			.load(resourceId)
			.into(this);
	}
	
	void removeFrame() {
		frame.setBackground(null);
	}
	
	protected void showPalette() {
		// The palette and the sticker toolbar take turns in the tools area, so showing the palette
		// hides the toolbar and re-enables the sticker holder.
		mStickersToolbar.setVisibility(View.GONE);
		palette.setVisibility(View.VISIBLE);
		palette.bringToFront();
		stickersHolder.setEnabled(true);
		mTools.invalidate();
	}

	protected void hidePalette() {
		palette.setVisibility(View.GONE);
	}

	private void showStickers() {
		// Shows the sticker list and its hint text on top, and dims and disables the holder while
		// a sticker is being chosen.
		stickerThumbnailsList.setVisibility(View.VISIBLE);
		mUnderStickersView.bringToFront();
		stickersHolder.bringToFront();
		disableStickersHolder();
		hideStickerToolbar();
		mStickerText.setVisibility(View.VISIBLE);
		mStickerText.bringToFront();
		wrapper.invalidate();
	}
	
	
	
	private void hideStickers() {
		// Reverses showStickers: hides the list and hint, re-enables the holder and restores the
		// layer order.
		mStickerText.setVisibility(View.GONE);
		stickerThumbnailsList.setVisibility(View.GONE);
		enableStickersHolder();
		resetWorkingAreaLayers();
	}
	
	private void showFrames() {
		frameThumbnailsList.setVisibility(View.VISIBLE);
	}
	
	private void hideFrames() {
		frameThumbnailsList.setVisibility(View.GONE);
		resetWorkingAreaLayers();
	}
	
	private void showStickerToolbar() {
		palette.setVisibility(View.GONE);
		mStickersToolbar.setVisibility(View.VISIBLE);
		mStickersToolbar.bringToFront();
		mTools.invalidate();
	}
	
	private void hideStickerToolbar() {
		mStickersToolbar.setVisibility(View.GONE);
		
	}

	private void enableStickersHolder() {
		stickersHolder.setAlpha(1.0f);
		stickersHolder.setEnabled(true);
	}
	
	private void disableStickersHolder() {
		// Selection is cleared first so no sticker stays selected while the holder is disabled.
		stickersHolder.clearSelectedItem();
		stickersHolder.setAlpha(0.3f);
		stickersHolder.setEnabled(false);
	}
	
	/**
	 * Each bringToFront moves a view to the top of its parent, so the final order from bottom to
	 * top is photo, drawing, under-stickers layer, stickers, frame.
	 */
	private void resetWorkingAreaLayers() {
		// Reset working area layers
		photoView.bringToFront();
		mDrawView.bringToFront();
		mUnderStickersView.bringToFront();
		stickersHolder.bringToFront();
		frame.bringToFront();
		wrapper.invalidate();
	}
}
