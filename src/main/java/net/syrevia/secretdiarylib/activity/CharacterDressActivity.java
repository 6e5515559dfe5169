/*
 * Lets the user take a photo with the camera or pick one from the gallery, lay a chosen dress
 * image over it, and save the combined view as a JPEG to the Uri the caller passed in
 * MediaStore.EXTRA_OUTPUT. On a successful save it returns that Uri with RESULT_OK. Button clicks
 * and thumbnail taps arrive through onClick and onItemClick and are sent on to private handlers.
 * Photos come back through onActivityResult and are loaded into photoView by Picasso.
 * mExternalAppUse is set whenever the camera or gallery is launched and cleared in onResume, so
 * the inherited background check is skipped while another app is in front.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.pixind.medialib.util.BitmapUtils;
import com.pixind.medialib.util.ExternalFileStorage;
import com.pixind.medialib.view.CustomImageView;
import com.pixind.medialib.view.HorizontalListView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.adapter.DressSelectionAdapter;
import net.syrevia.secretdiarylib.model.DressBean;

public class CharacterDressActivity extends BaseLockApplicationActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private SecretDiaryApplication application;
    private ViewGroup              wrapper;
    private CustomImageView        photoView;
    private ImageView              dressView;
    private HorizontalListView     dressThumbnailsList;
    private ImageButton            btnCamera, btnGallery, btnDress;
    private ImageView              btnAccept, btnCancel;
    /**
     * True from the moment the camera or gallery is launched until the next onResume;
     * checkBackground reads it.
     */
    private boolean                mExternalAppUse = false;

    /** Result code for lock the application. */
    public final static int        RESULT_LOCK_APP = 9999;

    private static final String    LOG_TAG         = "CharacterDressActivity";
    /**
     * Destination of the saved composite, taken from the launching intent's EXTRA_OUTPUT extra;
     * only its path is used when writing.
     */
    private Uri                    uri;
    /**
     * File the camera app is told to write into; capturePhoto sets it before each capture and
     * onActivityResult reads it back.
     */
    private Uri                    captureUri;

    /**
     * Request codes that let onActivityResult tell a camera result from a gallery result.
     */
    protected static final int     ACTION_REQUEST_CAMERA = 1000;
    protected static final int     ACTION_REQUEST_GALLERY   = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_character_dress);
        application = (SecretDiaryApplication) getApplication();

        initGui();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, such as a cancelled pick, leaves the current photo unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == ACTION_REQUEST_CAMERA) {
                // Picasso caches by Uri, so without this an earlier capture's bitmap could be
                // shown again.
                Picasso.with(CharacterDressActivity.this).invalidate(captureUri); // same file each time
                Picasso.with(CharacterDressActivity.this).load(captureUri).into(photoView);
            } else if (requestCode == ACTION_REQUEST_GALLERY) {
                // The gallery returns the picked image's Uri as the result intent's data.
                Picasso.with(CharacterDressActivity.this).load(data.getData()).into(photoView);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Android calls onActivityResult before onResume, so the flag is still set while a
        // returned photo is handled and is cleared only here.
        if (mExternalAppUse) {
            mExternalAppUse = false;
        }
    }

    @Override
    public String getHelp() {
        return getString(R.string.dressHelp);
    }

    @Override
    public void onClick(View v) {
        if (v == btnCamera) {
            onCameraButtonClick();
        } else if (v == btnGallery) {
            onGalleryButtonClick();
        } else if (v == btnDress) {
            onDressButtonClick();
        } else if (v == btnAccept) {
            onAcceptClick();
        } else if (v == btnCancel) {
            onCancelButtonClick();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == dressThumbnailsList) {
            onDressItemClick(position);
        }
    }

    @Override
    protected void checkBackground() {
        /* Do not check background if external app is used */
        if (!mExternalAppUse) {
            super.checkBackground();
        }
    }

    @Override
    protected void lock() {
        /* Tell the caller to lock the application */
        setResult(RESULT_LOCK_APP);
        finish();
    }

    private void initGui() {
        // The launching intent must carry extras with MediaStore.EXTRA_OUTPUT; going through
        // toString and Uri.parse accepts the value as either a Uri or a String.
        uri = Uri.parse(getIntent().getExtras().get(MediaStore.EXTRA_OUTPUT).toString());
        wrapper = (ViewGroup) findViewById(R.id.photoWrapper);
        dressView = (ImageView) findViewById(R.id.dressview);
        photoView = (CustomImageView) findViewById(R.id.photoview);

        dressThumbnailsList = (HorizontalListView) findViewById(R.id.dress_thumbnail_list);

        DressSelectionAdapter dressAdapter = new DressSelectionAdapter(application);
        dressThumbnailsList.setAdapter(dressAdapter);
        dressThumbnailsList.setOnItemClickListener(this);

        btnCamera = (ImageButton) findViewById(R.id.button_cam);
        btnCamera.setOnClickListener(this);

        btnGallery = (ImageButton) findViewById(R.id.button_folder);
        btnGallery.setOnClickListener(this);

        btnDress = (ImageButton) findViewById(R.id.button_diadem);
        btnDress.setOnClickListener(this);

        btnAccept = (ImageView) findViewById(R.id.accept);
        btnAccept.setOnClickListener(this);

        btnCancel = (ImageView) findViewById(R.id.cancel);
        btnCancel.setOnClickListener(this);
    }

    private void onCameraButtonClick() {
        hideDressList();
        capturePhoto();
    }

    private void onGalleryButtonClick() {
        hideDressList();
        choosePhotoFromGallery();
    }

    private void onDressButtonClick() {
        // Any visibility other than GONE, INVISIBLE included, counts as shown, so the tap hides
        // the list.
        if (dressThumbnailsList.getVisibility() == View.GONE) {
            showDressList();
        } else {
            hideDressList();
        }
    }

    /**
     * Saves the wrapper, which holds both the photo and the dress overlay, and finishes on every
     * path. Only a successful save sets RESULT_OK with the Uri; otherwise no result is set, so the
     * caller gets Android's default RESULT_CANCELED.
     */
    private void onAcceptClick() {
        // Make the dress overlay fully opaque before saving
        if (dressView.getBackground() != null) {
            // Replaces the alpha of 200 that onDressItemClick set for the preview.
            dressView.getBackground().setAlpha(255);
        }

        try {
            // Passes 80% of the wrapper's current width, truncated by the int cast (1000 px gives
            // 800), with JPEG at quality 100 and the path part of uri as the target file.
            boolean viewSaved = BitmapUtils.getInstance().saveView(wrapper, uri.getPath(), (int)(wrapper.getWidth() * 0.8), Bitmap.CompressFormat.JPEG, 100);
            if (viewSaved) {
                Intent intent = new Intent();
                intent.setData(uri);
                setResult(RESULT_OK, intent);
            } else {
                Toast.makeText(CharacterDressActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        } catch (FileNotFoundException e) {
            // The failure is logged and shown to the user; the activity still finishes below
            // without setting a result.
            Log.e(LOG_TAG, String.format("Can not save file. File not found %s", uri.getPath()));
            Toast.makeText(CharacterDressActivity.this, getString(R.string.error_media_storage), Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    private void onCancelButtonClick() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void onDressItemClick(int position) {
        DressBean dressBean = (DressBean) dressThumbnailsList.getItemAtPosition(position);
        Picasso.with(CharacterDressActivity.this).load(dressBean.getResId()).into(new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                BitmapDrawable bmDrawable = new BitmapDrawable(getResources(), bitmap);
                // An alpha of 200 out of 255 keeps the dress slightly see-through, so the photo
                // stays visible beneath it while choosing.
                bmDrawable.setAlpha(200);
                dressView.setBackground(bmDrawable);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }
        });
        // Picasso loads asynchronously, so the list is hidden at once, before the overlay appears.
        hideDressList();
    }

    private void showDressList() {
        dressThumbnailsList.setVisibility(View.VISIBLE);
    }

    private void hideDressList() {
        dressThumbnailsList.setVisibility(View.GONE);
    }

    /**
     * Captures a photo from the camera.
     */
    void capturePhoto() {
        try {
            ExternalFileStorage fileStorage = new ExternalFileStorage();
            // These arguments are the same on every call, which is why onActivityResult
            // invalidates Picasso's cache for captureUri.
            File file = fileStorage.createFile(
                    Environment.DIRECTORY_PICTURES, "TMP_CAMERA_CAPTURE", "TMP_CAPTURE", "PNG");
            captureUri = Uri.fromFile(file);

        } catch (IOException ex) {
            // If the file cannot be created, the method returns before the camera is launched and
            // mExternalAppUse keeps its value.
            ex.printStackTrace();
            Log.d(LOG_TAG, getString(R.string.error_media_storage));
            return;
        }

        Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        startActivityForResult(captureIntent, ACTION_REQUEST_CAMERA);
        // The flag is set only after the camera intent has started, so a failed file creation
        // never suppresses the background check.
        mExternalAppUse = true;
    }

    /**
     * Choose image from gallery.
     */
    void choosePhotoFromGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Wrapping the pick intent in a chooser lets the user choose which app supplies the image.
        startActivityForResult(Intent.createChooser(photoPickerIntent, getString(R.string.select_picture)), ACTION_REQUEST_GALLERY);
        mExternalAppUse = true;
    }
}
