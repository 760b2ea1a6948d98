/*
 * Shows a full-screen lock screen in an overlay window: a three-page pager (left page 0, lock page
 * 1, camera page 2), a page indicator, a passcode panel, a status bar and a sliding control-center
 * panel. Unlock requests come from swipes on the middle page or from EventBus events. They are
 * stored in currentUnlockMessageEvent, the pager is brought to page 1, and performUnlockStep then
 * shows the passcode view or runs unlockScreen. unlockScreen animates the view out, removes the
 * window and launches the stored intent. The view is registered on the bus only while attached to
 * a window, and the wallpaper is loaded from assets and fed blurred into the passcode and panel
 * backgrounds.
 */
package com.galbenex.control.foriphone.lockview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galbenex.control.foriphone.R;
import com.galbenex.control.foriphone.activity.CameraActivity;
import com.galbenex.control.foriphone.custom.ControlCenterView;
import com.galbenex.control.foriphone.custom.PassCodeView;
import com.galbenex.control.foriphone.custom.StatusBar;
import com.galbenex.control.foriphone.custom.StoppableViewPager;
import com.galbenex.control.foriphone.eventbus.UnlockScreenMessageEvent;
import com.galbenex.control.foriphone.instance.ContextSessionData;
import com.galbenex.control.foriphone.lockitem.CameraLockView;
import com.galbenex.control.foriphone.lockitem.LeftLockScreenView;
import com.galbenex.control.foriphone.lockitem.MiddleLockScreenView;
import com.galbenex.control.foriphone.service.NotificationService;
import com.galbenex.control.foriphone.ultil.DeviceUtil;
import com.galbenex.control.foriphone.ultil.Ultility;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.IOException;
import java.io.InputStream;

import jp.wasabeef.blurry.Blurry;

import me.relex.circleindicator.CircleIndicator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own page-change listener, so that reaching page 1 while an unlock is pending
 * continues the unlock, and reaching page 2 opens the camera.
 */
public class LockView extends FrameLayout implements ViewPager.OnPageChangeListener{

    /**
     * True once updatebackground(true) has started blurring imv_background, so repeated calls do
     * nothing; blurbackground reads it to reapply the blur after reloading the wallpaper.
     */
    private boolean isBackgroundBlurred = false;

    public StoppableViewPager lock_pager;
    public LockAdapter lockAdapter;
    public CircleIndicator indicator;

    public PassCodeView passCodeView;
    public StatusBar subStatusBar;

    public ControlCenterView control_center_view;
    public SlidingUpPanelLayout sliding_layout;
    private ImageView imv_bottom_sliding_background;
    /**
     * Pending unlock target, set by the UnlockScreenMessageEvent handler and used in
     * unlockScreen's stop callback. hidePassCodeView and resetState clear it, so a later arrival
     * on page 1 will not unlock.
     */
    private UnlockScreenMessageEvent currentUnlockMessageEvent = null;
    /**
     * Control-center request held until the sliding panel reports COLLAPSED; it is then reposted
     * as an UnlockScreenMessageEvent.
     */
    private ControlCenterView.ControlCenterWantToUnlockMessageEvent currentControlCenterUnlockMessageEvent = null;

    private View rootView;

    private ImageView imv_background;

    /**
     * Every constructor ends in initView, so the layout exists however the view is created.
     */
    public LockView(@NonNull Context context) {
        super(context);
        initView();
    }

    public LockView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LockView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Clearing children first keeps the inflated root as the only child if initView runs
        // again.
        removeAllViews();

        // Inflating with a null parent ignores the XML root's layout params; addView then gives it
        // FrameLayout's default MATCH_PARENT size.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.lock_view_layout, null);
        addView(rootView);
        bindView();
    }

    private void bindView(){

        subStatusBar = (StatusBar)rootView.findViewById(R.id.subStatusBar);
        ViewGroup.LayoutParams lp = subStatusBar.getLayoutParams();
        // The status bar height comes from the session value rather than from the layout.
        lp.height = ContextSessionData.getInstance(getContext()).STATUS_BAR_DEFAULT_HEIGHT;
        subStatusBar.setLayoutParams(lp);

        lock_pager = (StoppableViewPager) rootView.findViewById(R.id.lock_pager);
        //keep all pages alive so they are not recreated while scrolling
        lock_pager.setOffscreenPageLimit(5);
        lock_pager.addOnPageChangeListener(this);
        lockAdapter = new LockAdapter(getContext());
        lock_pager.setAdapter(lockAdapter);
        // Starts on the middle lock page; the handlers below rely on 0 = left, 1 = lock, 2 =
        // camera.
        lock_pager.setCurrentItem(1 , true);

        imv_background = (ImageView) rootView.findViewById(R.id.imv_background);

        indicator = (CircleIndicator)rootView.findViewById(R.id.indicator);
        // Bound after setAdapter so the indicator sees the three-page adapter.
        indicator.setViewPager(lock_pager);

        passCodeView = (PassCodeView) rootView.findViewById(R.id.passcodeView);

        // Needs imv_background and passCodeView already found. imv_bottom_sliding_background is
        // only assigned on the next line, but blurbackground reads it inside a posted runnable
        // that runs after bindView returns.
        blurbackground();

        imv_bottom_sliding_background = (ImageView) rootView.findViewById(R.id.imv_bottom_sliding_background);

        control_center_view = (ControlCenterView) rootView.findViewById(R.id.control_center_view);

        sliding_layout = (SlidingUpPanelLayout)rootView.findViewById(R.id.sliding_layout);
        // Only the ll_slideable area starts a panel drag.
        sliding_layout.setDragView(rootView.findViewById(R.id.ll_slideable));
        sliding_layout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Immersive flags are reapplied whenever the panel settles.
                if(newState == SlidingUpPanelLayout.PanelState.COLLAPSED || newState == SlidingUpPanelLayout.PanelState.EXPANDED){
                    hideNavigationBar();
                }

                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    imv_bottom_sliding_background.setVisibility(View.GONE);

                    // A control-center unlock waits for the panel to finish collapsing. It is then
                    // turned into an UnlockScreenMessageEvent carrying the current page index, and
                    // the handler below unlocks at page 1 or scrolls there first. The field is
                    // cleared before posting so the request is sent once.
                    if(currentControlCenterUnlockMessageEvent != null){
                        UnlockScreenMessageEvent unlockScreenMessageEvent = new UnlockScreenMessageEvent();
                        unlockScreenMessageEvent.setPageIndex(lock_pager.getCurrentItem());
                        unlockScreenMessageEvent.setIntent(currentControlCenterUnlockMessageEvent.getIntent());
                        currentControlCenterUnlockMessageEvent = null;
                        EventBus.getDefault().post(unlockScreenMessageEvent);
                    }
                }else if(newState == SlidingUpPanelLayout.PanelState.DRAGGING) {
                    // The blurred backdrop shows only while dragging and is hidden again when
                    // collapsed; EXPANDED leaves it as it was.
                    imv_bottom_sliding_background.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Reloads the wallpaper into the main background. If it was blurred, the flag is reset and
     * updatebackground(true) blurs the new bitmap again. It then posts the making of two radius-65
     * blurred copies for the passcode panel and the sliding panel.
     */
    public void blurbackground(){
        Ultility.releaseImageViewData(imv_background);
        final Bitmap bitmap = getBitmapFromAsset(ContextSessionData.getInstance(getContext()).wallpaper_path);
        imv_background.setImageBitmap(bitmap);
        // The flag must be cleared first because updatebackground(true) only blurs when it is
        // false.
        if(isBackgroundBlurred){
            isBackgroundBlurred = false;
            updatebackground(true);
        }
        rootView.post(new Runnable() {
            @Override
            public void run() {
                Blurry.with(getContext())
                        .radius(65)
                        .sampling(1)
                        .async()
                        .from(bitmap)
                        .into(passCodeView.imv_blur);
                Blurry.with(getContext())
                        .radius(65)
                        .sampling(1)
                        .async()
                        .from(bitmap)
                        .into(imv_bottom_sliding_background);
            }
        });

    }

    /**
     * Refreshes the clock on the status bar and the time and date on the left and middle pages.
     * Each page reference is null while the adapter has no live view for it, hence the checks.
     */
    public void updateTime() {
        if(subStatusBar != null) {
            subStatusBar.updateTime();
        }
        if(lockAdapter != null && lockAdapter.middleLockScreenView != null) {
            lockAdapter.middleLockScreenView.updateTime();
            lockAdapter.middleLockScreenView.updateDate();
        }
        if(lockAdapter != null && lockAdapter.leftLockScreenView != null){
            lockAdapter.leftLockScreenView.updateTime();
            lockAdapter.leftLockScreenView.updateDate();
        }
    }

    /**
     * Shows the lock screen as a full-screen, portrait-only, translucent overlay window.
     * TYPE_SYSTEM_ERROR windows, or from Android 8 TYPE_APPLICATION_OVERLAY ones (the one overlay
     * type apps may add there), need the overlay permission.
     */
    public void addSelfToWindow(){
		//only add when not already attached to a window
        if (getParent() == null) {
            setVisibility(View.VISIBLE);

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.RIGHT | Gravity.TOP;
            lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            lp.type  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            // FLAG_LAYOUT_IN_SCREEN places the window over the whole screen, including the status
            // bar area; FLAG_NOT_TOUCH_MODAL lets touches outside the window pass to windows
            // behind it.
            lp.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
            // A translucent format lets the fade-out in unlockScreen show what lies behind the
            // window.
            lp.format = PixelFormat.TRANSLUCENT;

            wm.addView(this, lp);
        }
    }

    /**
     * The unlock animation leaves alpha at 0 and scale at 2. Resetting them after removal makes
     * the next addSelfToWindow show the view at normal size; addSelfToWindow also undoes the GONE
     * set in unlockScreen.
     */
    public void removeSelfFromWindow(){
        if(getParent() != null) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(this);
            setAlpha(1f);
            setScaleX(1f);
            setScaleY(1f);
        }
    }

    /**
     * Decides between passcode and direct unlock on a later main-loop pass. The page-selected path
     * uses a 100 ms delay; swipe and event paths post immediately. Any exception inside is
     * swallowed.
     */
    public void performUnlockStep(boolean hasDelay){

        Runnable performAction = new Runnable() {
            @Override
            public void run() {
                try {
                    boolean hasPassCode;
                    //show passcode view if session has passcode
                    if (!ContextSessionData.getInstance(getContext()).passCode.equals("")) {
                        hasPassCode = true;
                    } else {
                        hasPassCode = false;
                    }

                    if (hasPassCode) {
                        showPassCodeView();
                    } else {
                        unlockScreen();
                    }
                }catch (Exception e){

                }
            }
        };

        if (hasDelay){
            postDelayed(performAction, 100);
        }else{
            post(performAction);
        }
    }

    /**
     * Optionally vibrates and plays a sound, then scales the view from 1 to 2 while fading it out
     * over 300 ms. When the animation stops, it hides the view, removes the window and fires the
     * pending target, preferring the PendingIntent over the plain Intent, then clears it.
     */
    private void unlockScreen(){

        if(ContextSessionData.getInstance(getContext()).vibration) {
            DeviceUtil.runVibrate(getContext());
        }
        if(ContextSessionData.getInstance(getContext()).lockSound) {
            // Each unlock creates its own MediaPlayer and releases it on completion.
            MediaPlayer mediaPlayer = MediaPlayer.create(getContext(), R.raw.screen_sound);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.start();
        }

        ViewAnimator.animate(LockView.this)
                .scale(1f, 2f)
                .fadeOut()
                .duration(300)
                .onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        try {
                            setVisibility(GONE);
                            removeSelfFromWindow();

                            if (currentUnlockMessageEvent != null) {
                                if (currentUnlockMessageEvent.getPendingIntent() != null) {
                                    // PendingIntent.send can throw CanceledException; the
                                    // surrounding catch absorbs it.
                                    currentUnlockMessageEvent.getPendingIntent().send();
                                } else if (currentUnlockMessageEvent.getIntent() != null) {
                                    getContext().startActivity(currentUnlockMessageEvent.getIntent());
                                }
                                currentUnlockMessageEvent = null;
                            }
                        }catch (Exception e){
                        }
                    }
                })
                .start();
    }

    private void showPassCodeView(){
        passCodeView.showPasscode();
    }

    /**
     * Besides hiding the panel, this drops the pending unlock, so returning to page 1 does
     * nothing.
     */
    private void hidePassCodeView(){
        passCodeView.hidePassCode(200);
        currentUnlockMessageEvent = null;
    }

    /**
     * Puts the screen back to its starting state: passcode hidden after 50 ms (200 ms animation),
     * paging re-enabled, pager on page 1, search keyboard hidden, pending requests dropped,
     * passcode and control center refreshed, panel collapsed.
     */
    public void resetState(){
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                passCodeView.hidePassCode(200);
            }
        } , 50 );
        // Paging may have been turned off by the middle page through LockPagerMessageEvent.
        lock_pager.setPagingEnabled(true);
        lockAdapter.notifyDataSetChanged();
        lock_pager.setCurrentItem(1);

        if(lockAdapter != null && lockAdapter.leftLockScreenView != null){
            Ultility.hideKeyboard(getContext() , lockAdapter.leftLockScreenView.edt_search);

        }

        currentUnlockMessageEvent = null;
        currentControlCenterUnlockMessageEvent = null;

        if(passCodeView != null){
            passCodeView.resetState();
        }

        if(control_center_view != null){
            control_center_view.updateUI();
        }

        if(sliding_layout != null) {
            sliding_layout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * Pushes session settings into the pages. An empty textSlide falls back to the text "Slide up
     * to unlock".
     */
    public void updateData(){
        if(lockAdapter != null && lockAdapter.leftLockScreenView != null){
            lockAdapter.leftLockScreenView.updateNonDateTimeData();
        }
        if(lockAdapter != null && lockAdapter.middleLockScreenView != null && lockAdapter.middleLockScreenView.tv_slide_up_to_unlock != null){
            if(ContextSessionData.getInstance(getContext()).textSlide.equals("")){
                lockAdapter.middleLockScreenView.tv_slide_up_to_unlock.setText("Slide up to unlock");
            }else{
                lockAdapter.middleLockScreenView.tv_slide_up_to_unlock.setText(ContextSessionData.getInstance(getContext()).textSlide + "");
            }
        }
    }

    /**
     * Switches the main background between sharp and blurred (radius 45, 500 ms fade). For
     * example, true then true blurs once; a later false reloads the asset, because the blur
     * replaced the drawable. Blurring reads the current drawable as a BitmapDrawable, which
     * setImageBitmap provides.
     */
    public void updatebackground(boolean isBlurBackground){
        if(!isBlurBackground) {
            if(isBackgroundBlurred){
                isBackgroundBlurred = false;
                Ultility.releaseImageViewData(imv_background);
                Bitmap bitmap = getBitmapFromAsset(ContextSessionData.getInstance(getContext()).wallpaper_path);
                imv_background.setImageBitmap(bitmap);
            }
        }else{
            // The flag is set before the asynchronous blur finishes, so calls arriving in the
            // meantime do not start a second blur.
            if(!isBackgroundBlurred) {
                isBackgroundBlurred = true;
                Blurry.with(getContext())
                        .radius(45)
                        .sampling(1)
                        .async()
                        .animate(500)
                        .from(((BitmapDrawable) imv_background.getDrawable()).getBitmap())
                        .into(imv_background);
            }
        }
    }

    /**
     * Carries a ringing flag; its handler hides the lock screen while ringing and shows it
     * otherwise.
     */
    public static class PhoneCallMessageEvent{

        private boolean isPhoneRinging;
        public PhoneCallMessageEvent(boolean isPhoneRinging){
            this.isPhoneRinging = isPhoneRinging;
        }

        public boolean isPhoneRinging() {
            return isPhoneRinging;
        }
    }

    /**
     * Lets the middle page turn pager swiping on or off.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MiddleLockScreenView.LockPagerMessageEvent lockPagerMessageEvent){
        lock_pager.setPagingEnabled(lockPagerMessageEvent.isLockPager());
    }

    /**
     * Asks NotificationService, through a local broadcast, to clear one notification. Below
     * Lollipop it sends the notification id and package; from Lollipop on it sends only the
     * notification key.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MiddleLockScreenView.ClearNotifyMessageEvent event){
        Intent intent = new Intent(NotificationService.BROADCAST_FROM_MAIN_SERVICE);
        intent.putExtra(NotificationService.NOTIFICATION_ACTION , NotificationService.ACTION_NOTIFICATION_CLEAR_A_NOTI);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            intent.putExtra(NotificationService.NOTIFY_ID_TO_REMOVE, event.getLockNotifyModel().getIdNoty());
            intent.putExtra(NotificationService.PACKAGE_ID_TO_REMOVE, event.getLockNotifyModel().getPkg());
        }else{
            intent.putExtra(NotificationService.NOTIFY_ID_TO_REMOVE, event.getLockNotifyModel().getKeyNoty());
        }
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Stores the request, then unlocks at once if the sender was on page 1. Otherwise it scrolls
     * to page 1. Example: a request from page 0 calls setCurrentItem(1, true), onPageSelected(1)
     * sees the stored event, and performUnlockStep(true) runs 100 ms later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UnlockScreenMessageEvent unlockScreenMessageEvent){
        currentUnlockMessageEvent = unlockScreenMessageEvent;
        if(unlockScreenMessageEvent.getPageIndex() == 1){

            performUnlockStep(false);
        }else{
            if (lock_pager != null){
                lock_pager.setCurrentItem(1, true);
            }
        }
    }

    /**
     * Cancelling the passcode drops the pending unlock and returns from the camera page to the
     * lock page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PassCodeView.PasscodeWantToHideItselfMessageEvent passcodeWantToHideItselfMessageEvent){
        hidePassCodeView();
        if(lock_pager != null && lock_pager.getCurrentItem() == 2){
            lock_pager.setCurrentItem(1, true);
        }
    }

    /**
     * The passcode was accepted, so the screen unlocks directly; the stored target is still
     * launched in unlockScreen's stop callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PassCodeView.PasscodeWantToUnlockMessageEvent passcodeWantToUnlockMessageEvent){
        unlockScreen();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ControlCenterView.ControlCenterWantToUnlockMessageEvent controlCenterWantToUnlockMessageEvent){
        // Only stores the request and collapses the panel; the unlock continues in
        // onPanelStateChanged once COLLAPSED is reported.
        currentControlCenterUnlockMessageEvent = controlCenterWantToUnlockMessageEvent;
        if(sliding_layout != null) {
            sliding_layout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PhoneCallMessageEvent phoneCallMessageEvent){
        Ultility.log("phonecall message event = " + phoneCallMessageEvent.isPhoneRinging);
        if(phoneCallMessageEvent.isPhoneRinging()){
            setVisibility(View.GONE);
        }else{
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registration follows window attachment, so the view receives events only while it is shown
     * in the overlay.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Page 1 with a pending request continues the unlock after 100 ms. Page 2 opens
     * CameraActivity; FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity.
     */
    @Override
    public void onPageSelected(int position) {
        if(currentUnlockMessageEvent != null && position == 1) {
            performUnlockStep(true);
        }else if(position == 2){
            Intent intent = new Intent(getContext() , CameraActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            //after a short delay, set the view pager back to the middle page
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(lock_pager != null){
                        lock_pager.setCurrentItem(1);
                    }
                }
            } , 500);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Opens the named asset, decodes it, closes the stream, then scales it to screen width.
     * Example: a 1440x2560 image on a 1080-wide screen gives ratio 0.75 and a 1080x1920 result;
     * filter=false means no smoothing.
     */
    private Bitmap getBitmapFromAsset(String strName) {
        AssetManager assetManager = getContext().getAssets();
        InputStream istr = null;
        try {
            istr = assetManager.open(strName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(istr);
        try {
            if (istr != null) {
                istr.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        //scale the height to keep the aspect ratio at screen width
        int screenWidth = Ultility.getScreenWidth(getContext());
        float scaleRatio = (float) screenWidth / bitmap.getWidth();
        int targetHeight = (int)(bitmap.getHeight() * scaleRatio);
        return Bitmap.createScaledBitmap(bitmap , screenWidth , targetHeight , false);

    }

    /**
     * Hides the status and navigation bars. IMMERSIVE keeps them hidden until the user swipes from
     * an edge, and the LAYOUT_ flags let content extend beneath them.
     */
    public void hideNavigationBar(){
        try {
            this.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Serves the three fixed pages and keeps a reference to each live page view, so LockView can
     * update them directly; each reference is nulled in destroyItem.
     */
    public class LockAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;

        public LeftLockScreenView leftLockScreenView;
        public MiddleLockScreenView middleLockScreenView;
        public CameraLockView cameraLockView;

        public LockAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view is also its own key object.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            if(position == 0) {
                leftLockScreenView = new LeftLockScreenView(getContext());
                // The left page receives this LockView as its tag.
                leftLockScreenView.setTag(LockView.this);
                view = leftLockScreenView;
            }else if(position == 1){
                middleLockScreenView = new MiddleLockScreenView(getContext());
                // Swiping up starts the unlock step without delay; swiping down hides the passcode
                // and drops the pending unlock.
                middleLockScreenView.setOnLockSwipeListener(new MiddleLockScreenView.OnLockSwipeListener() {
                    @Override
                    public void onSwipeUp() {
                        performUnlockStep(false);
                    }

                    @Override
                    public void onSwipeDown() {
                        hidePassCodeView();
                    }
                });
                view = middleLockScreenView;
            }else{
                cameraLockView = new CameraLockView(getContext());
                view = cameraLockView;
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if(object instanceof LeftLockScreenView){
                leftLockScreenView = null;
            }else if (object instanceof MiddleLockScreenView){
                middleLockScreenView = null;
            }else if (object instanceof CameraLockView){
                cameraLockView = null;
            }
            // The cast requires every page view class to extend LinearLayout.
            container.removeView((LinearLayout) object);
        }
    }
}
