/*
 * Shows one assistant character for a selection screen, with a lock overlay when it is unavailable
 * and two optional looping animations. Its arguments carry the assistant under ASSISTANT_KEY, and
 * image and dimension resources are looked up from the assistant's id. onResume reads the
 * animation settings from the application and starts the loops, and onPause, onDestroyView and
 * onDestroy stop them. Each loop is a one-shot Timer whose task posts a Runnable to the main
 * thread; that Runnable toggles a view and schedules the next timer, so a loop continues only
 * while its canceled flag stays false.
 */
package net.syrevia.secretdiarylib.fragment;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.activity.PopupNotificationActivity;
import net.syrevia.secretdiarylib.model.AssistantBean;

public class AssistantFragment extends Fragment implements View.OnClickListener {

    private static final String LOG_TAG = AssistantFragment.class.getSimpleName();
    public static final String ASSISTANT_KEY = "assistant";
    /**
     * Application object, cast to SecretDiaryApplication; it supplies the animation settings and
     * receives the chosen assistant.
     */
    private SecretDiaryApplication mContext;
    private ImageView assistantImage, assistantImageEyes;
    private AssistantBean mAssistant;
    private View.OnClickListener onClickAssistantListener;
    private ViewGroup brightHolder;
    private ImageView brightEffectImage;
    /**
     * Start as true, so the first onCreateView sets up both effect views; setupAnimation
     * overwrites both flags on each resume, and later view creations read those values.
     */
    private boolean applyBrightEffect = true;
    /**
     * mBrightEffectTotal is the number of star images to rotate through, and mBrightEffectCurrent
     * is the index of the next one.
     */
    private int mBrightEffectTotal = 0, mBrightEffectCurrent = 0;
    private boolean applyEyesEffect = true;
    /**
     * Checked by the timer tasks on the timer thread and again inside the posted Runnables, so a
     * pending tick after finishAnimation does nothing and schedules nothing.
     */
    private boolean eyesCanceled = false;
    boolean brightCanceled = false;
    private Random rand = new Random();
    private Timer timerEyes, timerBright;
    private TimerTask timerTaskEyes, timerTaskBright;
    private ViewGroup rootView;
    private ImageView lockedImage;

    public AssistantFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = (SecretDiaryApplication) getActivity().getApplicationContext();

    }

    @Override
    public void onDestroy() {
        finishAnimation();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        finishAnimation();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupAnimation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getArguments() must hold the assistant under ASSISTANT_KEY, because its id drives every
        // resource lookup below.
        mAssistant = getArguments().getParcelable(ASSISTANT_KEY);

        String assistantId = mAssistant.getId();
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_assistant_selection, container, false);

        // The main image is the drawable named "<id>_big"; getIdentifier returns 0 when no such
        // drawable exists.
        String resourceName = String.format("%s_big", assistantId);
        int resourceId = getActivity().getResources().getIdentifier(resourceName,
                "drawable", getActivity().getPackageName());
        assistantImage = (ImageView) rootView.findViewById(R.id.assistant);
        Picasso.with(mContext)
                .load(resourceId)
                .into(assistantImage);
        // The main image, the eyes overlay and the lock image all route taps to onClick.
        assistantImage.setOnClickListener(this);


        if (applyEyesEffect){
            // The eyes overlay is the drawable "<id>_big_eyes", drawn in a separate view so that
            // the blink loop only has to toggle that view's visibility.
            String eyesResourceName = String.format("%s_big_eyes", assistantId);
            int eyesResourceId = getActivity().getResources().getIdentifier(eyesResourceName,
                    "drawable", getActivity().getPackageName());
            assistantImageEyes = (ImageView) rootView.findViewById(R.id.assistant_eyes);
            Picasso.with(mContext)
                    .load(eyesResourceId)
                    .into(assistantImageEyes);
            assistantImageEyes.setOnClickListener(this);
        }
        lockedImage = (ImageView)rootView.findViewById(R.id.locked_assistant);
        lockedImage.setOnClickListener(this);
        // A locked assistant still accepts taps, and onClick shows the purchase popup instead of
        // selecting it.
        if (mAssistant.isAvailable()) lockedImage.setVisibility(View.GONE);
        else lockedImage.setVisibility(View.VISIBLE);

        //adjust position
        int marginId = getResources().getIdentifier(String.format("%s_margin_bottom",assistantId),"dimen",getActivity().getPackageName());
        // The optional dimen "<id>_margin_bottom" is read as a float factor on the lock image's
        // bottom margin, for example 40 × 1.5 gives 60; the cast truncates fractions, and a
        // missing resource (id 0) leaves the margin unchanged.
        if (marginId != 0){
            TypedValue outValue = new TypedValue();
            getResources().getValue(marginId, outValue, true);
            float bottomAdjust = outValue.getFloat();
            RelativeLayout.LayoutParams liLP = (RelativeLayout.LayoutParams)lockedImage.getLayoutParams();
            liLP.bottomMargin = (int)(liLP.bottomMargin * bottomAdjust);
            lockedImage.setLayoutParams(liLP);

        }

        if (applyBrightEffect) {
            brightHolder = (ViewGroup) rootView.findViewById(R.id.star_animation_holder);
            brightHolder.setVisibility(View.VISIBLE);
            brightEffectImage = (ImageView) rootView.findViewById(R.id.star);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // A tap on an available assistant stores it as the application's current assistant, then
        // forwards the main image view, not the tapped view, to the external listener.
        if (mAssistant.isAvailable()) {
            mContext.setCurrentAssistant(mAssistant);
            if (onClickAssistantListener != null) onClickAssistantListener.onClick(assistantImage);
        } else {
            Intent intent = new Intent(getActivity(),PopupNotificationActivity.class);
            intent.putExtra(PopupNotificationActivity.POPUP_TITLE,getString(R.string.alert_buy_me_title));
            intent.putExtra(PopupNotificationActivity.POPUP_TEXT,getString(R.string.alert_buy_me_message));
            startActivity(intent);
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(LOG_TAG, String.format("Destroying view : %s", mAssistant.getId()));
        super.onDestroyView();
        finishAnimation();
    }

    public void setOnClickAssistantListener(View.OnClickListener onClickListener) {
        this.onClickAssistantListener = onClickListener;
    }

    private void setupAnimation() {
        // Re-reads both settings on every resume; a bright total of 0 turns the star effect off,
        // and 1 keeps the single image from the layout.
        applyEyesEffect = mContext.isAssistantSelectionEyesAnimation();
        mBrightEffectTotal = mContext.getAssistantSelectionBrightAnimation();
        applyBrightEffect = mBrightEffectTotal > 0;

        // The flags must be cleared before scheduling, or scheduleCharacterEffect and
        // scheduleStarEffect would return at once after a previous pause.
        eyesCanceled = false;
        brightCanceled = false;
        if (applyEyesEffect) scheduleCharacterEffect();
        if (applyBrightEffect) scheduleStarEffect();
    }

    private void finishAnimation() {
        // Setting the flags stops ticks that are already posted, and cancel() only reaches the
        // most recent timer each loop created.
        eyesCanceled = true;
        brightCanceled = true;

        if (timerEyes != null) timerEyes.cancel();
        if (timerBright != null) timerBright.cancel();
    }

    /**
     * Each call creates a new Timer that fires once, so the loop is a chain of single-shot timers.
     */
    final void scheduleCharacterEffect() {
        if (!eyesCanceled){
            // The eyes stay hidden for a random 5000, 6000 or 7000 ms, because nextInt(3) gives 0
            // to 2.
            int nextTaskDelay = (rand.nextInt(3) * 1000) + 5000;

            //eyes closed in 0.5s
            if (assistantImageEyes.getVisibility() == View.VISIBLE) nextTaskDelay = 500;

            // The task's Handler is created here, on the calling thread, which is the main thread
            // for both onResume and the posted Runnable, so the toggle runs on the UI thread.
            timerEyes = new Timer();
            timerTaskEyes = new EyesTimerTask(this,assistantImage,assistantImageEyes);
            timerEyes.schedule(timerTaskEyes,nextTaskDelay);
        }
    }

    final void scheduleStarEffect() {
        if (!brightCanceled){
            // With more than one star image, the image advances on every tick and wraps before
            // use; with a total of 3 the order is 0, 1, 2, 0, and so on.
            if (mBrightEffectTotal > 1) {
                if (mBrightEffectCurrent == mBrightEffectTotal) mBrightEffectCurrent = 0;
                String resourceName = String.format("selection_star_effect_%d", mBrightEffectCurrent++);
                int resourceId = getActivity().getResources().getIdentifier(resourceName,
                        "drawable", getActivity().getPackageName());
                brightEffectImage.setImageResource(resourceId);
            }

            //get screen size to set different location
            getResources().getDisplayMetrics();
            // The display width is passed to the task as the fallback horizontal range for the
            // star.
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point resolution = new Point();
            display.getSize(resolution);

            // nextInt(1) always returns 0, so each star tick is 1000 + 1200 = 2200 ms after the
            // previous one.
            int nextTaskDelay = (rand.nextInt(1 ) + 1 ) * 1000 + 1200;

            timerBright = new Timer();
            timerTaskBright = new BrightTimerTask(this,brightEffectImage,resolution.x);
            timerBright.schedule(timerTaskBright, nextTaskDelay);
        }
    }

    /**
     * Alternately shows the star at a random position and hides it, then schedules the next tick;
     * it holds weak references so a pending timer does not keep the fragment or its view alive.
     */
    static class BrightTimerTask extends TimerTask {
        Handler handler = new Handler();
        WeakReference<ImageView> imageViewReference;
        WeakReference<AssistantFragment> fragmentReference;
        Random rand = new Random();
        int width;



        BrightTimerTask(AssistantFragment fragment, ImageView imageView, int width) {
            fragmentReference = new WeakReference(fragment);
            imageViewReference = new WeakReference(imageView);
            this.width = width;
        }

        @Override
        public void run() {
            final AssistantFragment fragment = fragmentReference.get();
            if (fragment != null && !fragment.brightCanceled){
                final ImageView imageView = imageViewReference.get();
                handler.postAtFrontOfQueue(new Runnable() {

                    @Override
                    public void run() {
                        // isAdded is checked here as well, because the fragment can detach between
                        // the timer firing and the main thread running this Runnable.
                        if (fragment != null && !fragment.brightCanceled && fragment.isAdded()) {
                            // GUI code

                            if (imageView != null) {
                                if (imageView.getVisibility() == View.GONE) {
                                    imageView.setVisibility(View.VISIBLE);
                                    //set position
                                    int x = fragment.getResources().getInteger(R.integer.assistant_animation_bright_x);
                                    // An integer resource of -1 means the screen width minus 50 is
                                    // used; with a width of 1080, x ranges over 0 to 1029.
                                    if (x == -1) x = width - 50; //get screen size
                                    imageView.setX(rand.nextInt(x));
                                    imageView.setY(rand.nextInt(fragment.getResources().getInteger(R.integer.assistant_animation_bright_y)));
                                } else {
                                    imageView.setVisibility(View.GONE);
                                }
                            }
                            if (fragment != null) {
                                fragment.invalidate();
                                fragment.scheduleStarEffect();
                            }
                        }
                    }

                });
            }
        }

    }

    /**
     * Toggles the eyes overlay, then schedules the next blink; the overlay's current visibility
     * decides whether the next delay is 500 ms or 5 to 7 seconds.
     */
    static class EyesTimerTask extends TimerTask {
        Handler handler = new Handler();
        WeakReference<ImageView> assistantReference, eyesReference;
        WeakReference<AssistantFragment> fragmentReference;

        EyesTimerTask(AssistantFragment fragment, ImageView assistantView, ImageView eyesView) {
            fragmentReference = new WeakReference(fragment);
            assistantReference = new WeakReference(assistantView);
            eyesReference = new WeakReference(eyesView);
        }

        @Override
        public void run() {
            final AssistantFragment fragment = fragmentReference.get();
            if (fragment != null && !fragment.eyesCanceled){
                final ImageView assistantView = assistantReference.get();
                final ImageView eyesView = eyesReference.get();

                handler.postAtFrontOfQueue(new Runnable() {

                    @Override
                    public void run() {

                        if (assistantView != null && eyesView != null) {
                            if (eyesView.getVisibility() == View.GONE) eyesView.setVisibility(View.VISIBLE);
                            else eyesView.setVisibility(View.GONE);
                        }
                        if (fragment != null) {
                            fragment.invalidate();
                            fragment.scheduleCharacterEffect();
                        }
                    }

                });
            }
        }

    }

    /**
     * Redraws both the star holder and the root after a toggle.
     */
    final void invalidate(){
        brightHolder.invalidate();
        rootView.invalidate();
    }
}
