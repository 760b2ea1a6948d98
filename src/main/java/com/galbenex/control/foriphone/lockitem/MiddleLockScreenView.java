/*
 * Builds the middle lock-screen page: it inflates a layout with a clock, a date, a shimmering
 * unlock hint and a RecyclerView of notifications, and lays a touch overlay on top that turns
 * vertical swipes into OnLockSwipeListener callbacks. The host refreshes the page through
 * updateTime, updateDate and updateNotifyData, and the last of these fills the models list that
 * the inner NotifyAdapter reads. The adapter keeps at most one swiped-open row. It posts
 * LockPagerMessageEvent on the default EventBus with false when a row opens and true when the open
 * row is released. Row buttons post ClearNotifyMessageEvent or UnlockScreenMessageEvent, and the
 * shimmer runs only between attach and detach.
 */
package com.galbenex.control.foriphone.lockitem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbenex.control.foriphone.R;
import com.galbenex.control.foriphone.eventbus.UnlockScreenMessageEvent;
import com.galbenex.control.foriphone.gesture.OnSwipeListener;
import com.galbenex.control.foriphone.instance.ContextSessionData;
import com.galbenex.control.foriphone.model.LockNotifyModel;
import com.galbenex.control.foriphone.ultil.Ultility;
import com.daimajia.swipe.SwipeLayout;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class MiddleLockScreenView extends FrameLayout{
    private View rootView;

    private TextView tv_time;
    private TextView tv_date;
    /**
     * Public so other code can reach the hint. Its shimmer animation is started in
     * onAttachedToWindow and cancelled in onDetachedFromWindow.
     */
    public ShimmerTextView tv_slide_up_to_unlock;
    private Shimmer shimmer;
    private RecyclerView rv_notification;
    private FrameLayout fl_touchable_view;
    /**
     * Field initializers run before the constructor body, so this listener and models already
     * exist when initView reaches bindView, which hands the listener to the GestureDetector.
     */
    private OnSwipeListener onSwipeListener = new OnSwipeListener() {
        @Override
        public boolean onSwipe(Direction direction) {
            switch (direction){
                case up:
                    if (onLockSwipeListener != null) {
                        onLockSwipeListener.onSwipeUp();
                    }
                    break;
                case down:
                    if (onLockSwipeListener != null) {
                        onLockSwipeListener.onSwipeDown();
                    }
                    break;
            }
            // Directions other than up and down do nothing here, and the result of super is
            // returned for every direction.
            return super.onSwipe(direction);
        }
    };
    /**
     * Stays null until setOnLockSwipeListener is called, and swipes are ignored while it is null.
     */
    private OnLockSwipeListener onLockSwipeListener;
    /**
     * This is the adapter's only data source. It is filled in place and never reassigned, so the
     * adapter always reads the same list object.
     */
    private ArrayList<LockNotifyModel> models = new ArrayList<LockNotifyModel>();
    private NotifyAdapter notifyAdapter;
    public MiddleLockScreenView(@NonNull Context context) {
        super(context);
        initView();
    }

    public MiddleLockScreenView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MiddleLockScreenView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView(){
        // With a null parent, the root's layout_ attributes are not applied. addView then gives it
        // FrameLayout's default params, which are match_parent in both directions.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.slide_pager_lock_main, null);
        addView(rootView);
        bindView();
    }

    private void bindView(){
        tv_time = (TextView) rootView.findViewById(R.id.tv_time);
        tv_date = (TextView) rootView.findViewById(R.id.tv_date);
        tv_slide_up_to_unlock = (ShimmerTextView) rootView.findViewById(R.id.tv_slide_up_to_unlock);

        rv_notification = (RecyclerView) rootView.findViewById(R.id.rv_notification);
        rv_notification.setLayoutManager(new LinearLayoutManager(getContext()));
        notifyAdapter = new NotifyAdapter();
        rv_notification.setAdapter(notifyAdapter);
        fl_touchable_view = (FrameLayout) rootView.findViewById(R.id.fl_touchable_view);

        final GestureDetector gestureDetector = new GestureDetector(getContext(), onSwipeListener);
        fl_touchable_view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Every event is consumed, so the detector gets the whole gesture from ACTION_DOWN
                // onward, and views below the overlay get no touches.
                return true;
            }
        });
    }


    /**
     * Builds a d/M/yyyy string from today's Calendar fields and parses it back with dd/MM/yyyy,
     * which gives a Date at midnight today. It then formats that Date with Android's DateFormat.
     * For example, day 5 with month index 2 gives "5/3/<year>", which is shown as "<weekday>, Mar
     * 05".
     */
    public void updateDate() {
        Calendar c = Calendar.getInstance();
        int dayOfmonth = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so 1 is added to match the 1-based MM pattern.
        int month = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);
        String input_date = dayOfmonth + "/" + month + "/" + year;

        SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yyyy");
        Date dt1 = null;
        try {
            dt1 = format1.parse(input_date);
            String dayOfTheWeek = (String) DateFormat.format("EEEE", dt1);
            String stringMonth = (String) DateFormat.format("MMM", dt1);
            String day = (String) DateFormat.format("dd", dt1);
            tv_date.setText(stringMonth + " " + day);
            // This second setText replaces the first one, so the shown text is the weekday, the
            // short month and the zero-padded day.
            tv_date.setText(dayOfTheWeek + ", " + stringMonth + " " + day);
        } catch (ParseException e) {
            // If parsing fails, tv_date keeps whatever text it already had.
            e.printStackTrace();
        }
    }

    /**
     * Reads the current hour twice: hourAM is mapped to a 12-hour value (0 becomes 12, 12 stays
     * 12, 13 to 23 have 12 subtracted) and hour24h is kept as is. The session's date_format
     * setting picks which one is shown. For example, 15:04 becomes hourAM 3.
     */
    public void updateTime() {
        final Calendar c = Calendar.getInstance();


        int hourAM = c.get(Calendar.HOUR_OF_DAY);
        int hour24h = c.get(Calendar.HOUR_OF_DAY);
        if (hourAM == 0) {
            hourAM = 12;
        } else if (hourAM == 12) {
            hourAM = 12;
        } else if (hourAM > 12) {
            hourAM = hourAM - 12;
        }
        int minute = c.get(Calendar.MINUTE);
        String minuteStr = "";
        // Minutes are padded to two digits, so 7 becomes "07".
        if (minute < 10)
            minuteStr = "0" + minute;
        else
            minuteStr = "" + minute;
        // If the setting matches neither case, tv_time is left unchanged.
        switch (ContextSessionData.getInstance(getContext()).date_format) {
            case DATE_12H:
                String hourStr = "";
                if (hourAM < 10)
                    hourStr = "0" + hourAM;
                else
                    hourStr = "" + hourAM;

                String amStr = "";
                if (hour24h < 12)
                    amStr = "";
                else
                    amStr = "";
                // The text is amStr, a space, then hh:mm, so 15:04 is set as " 03:04" here.
                tv_time.setText(amStr + " " + hourStr + ":" + minuteStr);
                break;
            case DATE_24H:
                // Reuses hourStr from the 12h case, because both cases share the switch's scope.
                // 9:30 gives "09:30".
                hourStr = "";
                if (hour24h < 10)
                    hourStr = "0" + hour24h;
                else
                    hourStr = "" + hour24h;
                tv_time.setText(hourStr + ":" + minuteStr);
                break;
        }
    }

    /**
     * Copies the references from the given list into models, then tells the adapter exactly what
     * changed. Positions present both before and after are marked changed, and the tail is marked
     * inserted or removed. For example, going from 5 to 3 items gives changed(0, 3) and removed(3,
     * 2), and going from 2 to 4 gives changed(0, 2) and inserted(2, 2).
     */
    public void updateNotifyData(ArrayList<LockNotifyModel> lockNotifyModels) {
        int oldSize = models.size();
        models.clear();
        for(LockNotifyModel item: lockNotifyModels) {
            models.add(item);
        }
        // Math.min keeps the change range inside positions that exist both before and after, so
        // the range is empty when either size is 0.
        notifyAdapter.notifyItemRangeChanged(0, Math.min(oldSize, models.size()));
        if(oldSize < models.size())
            notifyAdapter.notifyItemRangeInserted(oldSize, models.size() - oldSize);
        else if(oldSize > models.size())
            notifyAdapter.notifyItemRangeRemoved(models.size(), oldSize - models.size());
        // The list is hidden whenever there are no notifications.
        if (models.size() == 0) {
            rv_notification.setVisibility(View.GONE);
        } else {
            rv_notification.setVisibility(View.VISIBLE);
        }
    }

    public void setOnLockSwipeListener(OnLockSwipeListener onLockSwipeListener){
        this.onLockSwipeListener = onLockSwipeListener;
    }

    /**
     * Carries the model of the row whose clear button was pressed. This view does not remove the
     * row itself, so the row stays until a new list arrives through updateNotifyData.
     */
    public static class ClearNotifyMessageEvent{
        private LockNotifyModel lockNotifyModel;

        public ClearNotifyMessageEvent(LockNotifyModel lockNotifyModel) {
            this.lockNotifyModel = lockNotifyModel;
        }

        public LockNotifyModel getLockNotifyModel() {
            return lockNotifyModel;
        }
    }

    /**
     * The flag is false when a row starts or finishes opening, and true when the tracked open row
     * closes, is cleared or is released.
     */
    public static class LockPagerMessageEvent{
        private boolean lockPager;

        public LockPagerMessageEvent(boolean lockPager) {
            this.lockPager = lockPager;
        }

        public boolean isLockPager() {
            return lockPager;
        }
    }

    /**
     * The host sets this to receive swipes seen on the touch overlay.
     */
    public interface OnLockSwipeListener{
        void onSwipeUp();
        void onSwipeDown();
    }
    /**
     * The adapter is also the SwipeListener of every row it binds, which lets it track the single
     * open row across all rows.
     */
    public class NotifyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeLayout.SwipeListener {
        /**
         * Holds the one row that is currently open, or null if no row is open.
         */
        private SwipeLayout currentOpenSwipeLayout = null;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with the parent applies the item's layout params, and passing false leaves
            // attaching the view to RecyclerView.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.item_notify_layout, parent, false);
            return new NotifyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder generalHolder, int position) {
            final LockNotifyModel model = models.get(position);
            final NotifyViewHolder holder = (NotifyViewHolder) generalHolder;
            // Rows whose model is not clearable cannot be swiped open to reveal their buttons.
            holder.swipe_layout.setSwipeEnabled(model.isClearable());
            registerClickCallback(position, model, holder);

            holder.txtTitle.setText(model.getTitle() + "");
            holder.textTime.setText(Ultility.getTimeAgo(model.getTime()));

            // When the model has RemoteViews, apply inflates them into a new view that replaces
            // the container's children, and the plain message text is hidden.
            if (model.getRemoteView() != null) {
                holder.txtContent.setVisibility(View.GONE);
                holder.viewParent.setVisibility(View.VISIBLE);
                View viewRemote = model.getRemoteView().apply(getContext(), holder.viewParent);
                holder.viewParent.removeAllViews();
                holder.viewParent.addView(viewRemote);
            } else {
                holder.viewParent.setVisibility(View.GONE);
                holder.txtContent.setVisibility(View.VISIBLE);
                holder.txtContent.setText(model.getMessage());
            }


            if (model.getRemoteView() != null) {
                    View view = model.getRemoteView().apply(getContext(), holder.viewParent);
                    holder.viewParent.removeAllViews();
                    holder.viewParent.addView(view);
                }

            // Cleared first: a recycled holder may still show an earlier notification's icon.
            holder.imageView.setImageDrawable(null);
            if (model.getImageByteArray() != null) {
                Bitmap bmp = BitmapFactory.decodeByteArray(model.getImageByteArray(), 0, model.getImageByteArray().length);
                // decodeByteArray returns null for bytes it cannot decode. In that case the
                // ImageView stays empty.
                if (bmp != null) {
                    holder.imageView.setImageBitmap(bmp);
                }

            }
        }

        /**
         * Runs on every bind. Each setOnClickListener replaces the previous listener, so the
         * callbacks always refer to the model bound last.
         */
        private void registerClickCallback(final int position, final LockNotifyModel model, final NotifyViewHolder holder) {
            holder.swipe_layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap acts only on a closed row. If another row was open, the tap just
                    // closes that row and posts true. Otherwise, a model with a PendingIntent
                    // sends an unlock event with page index 1.
                    if (holder.swipe_layout.getOpenStatus() == SwipeLayout.Status.Close) {
                        if (!closeAndReleasecurrentOpenSwipeLayoutIffPossible()) {
                            if (model.getPendingIntent() != null) {
                                UnlockScreenMessageEvent messageEvent = new UnlockScreenMessageEvent();
                                messageEvent.setPageIndex(1);
                                messageEvent.setPendingIntent(model.getPendingIntent());
                                EventBus.getDefault().post(messageEvent);
                            }
                        } else
                            EventBus.getDefault().post(new LockPagerMessageEvent(true));
                    }
                }
            });
            // Once per row: a recycled holder's layout already has this adapter as a listener.
            holder.swipe_layout.removeSwipeListener(this);
            holder.swipe_layout.addSwipeListener(this);

            // Unlike a tap on the row, the view button first releases any open row, posting true,
            // and then still sends the unlock event.
            holder.tv_view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (closeAndReleasecurrentOpenSwipeLayoutIffPossible()) {
                        EventBus.getDefault().post(new LockPagerMessageEvent(true));
                    }

                    if (model.getPendingIntent() != null) {
                        UnlockScreenMessageEvent messageEvent = new UnlockScreenMessageEvent();
                        messageEvent.setPendingIntent(model.getPendingIntent());
                        messageEvent.setPageIndex(1);
                        EventBus.getDefault().post(messageEvent);
                    }
                }
            });
            // If this row is the tracked open row, it is forgotten without calling close().
            // ClearNotifyMessageEvent is posted in every case.
            holder.tv_clear.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.swipe_layout == currentOpenSwipeLayout && currentOpenSwipeLayout != null) {
                        currentOpenSwipeLayout = null;
                        EventBus.getDefault().post(new LockPagerMessageEvent(true));
                    }
                    EventBus.getDefault().post(new ClearNotifyMessageEvent(model));
                }
            });
        }

        @Override
        public int getItemCount() {
            return models.size();
        }

        @Override
        public void onStartOpen(SwipeLayout layout) {

            // Opening a different row closes the previous one first, so at most one row is open at
            // a time.
            if (currentOpenSwipeLayout != layout && currentOpenSwipeLayout != null) {
                closeAndReleasecurrentOpenSwipeLayoutIffPossible();
            }
            currentOpenSwipeLayout = layout;
            EventBus.getDefault().post(new LockPagerMessageEvent(false));
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            // Repeats the bookkeeping from onStartOpen, so false is posted both when opening
            // starts and when it ends.
            if (currentOpenSwipeLayout != layout && currentOpenSwipeLayout != null) {
                closeAndReleasecurrentOpenSwipeLayoutIffPossible();
            }
            currentOpenSwipeLayout = layout;
            EventBus.getDefault().post(new LockPagerMessageEvent(false));
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
            // Only the tracked row resets the state. Closing any other row posts nothing.
            if (currentOpenSwipeLayout == layout) {
                currentOpenSwipeLayout = null;
                EventBus.getDefault().post(new LockPagerMessageEvent(true));
            }
        }

        @Override
        public void onClose(SwipeLayout layout) {
            if (currentOpenSwipeLayout == layout) {
                currentOpenSwipeLayout = null;
                EventBus.getDefault().post(new LockPagerMessageEvent(true));
            }
        }

        /**
         * Empty bodies are needed to satisfy SwipeLayout.SwipeListener.
         */
        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

        }


        /**
         * Closes the tracked row, clears the field and reports whether a row was open. The callers
         * use the result to decide whether to post true.
         */
        private boolean closeAndReleasecurrentOpenSwipeLayoutIffPossible() {
            boolean isClosed = false;
            if (currentOpenSwipeLayout != null) {
                currentOpenSwipeLayout.close();
                currentOpenSwipeLayout = null;
                isClosed = true;
            }
            return isClosed;
        }
    }

    /**
     * Looks the row's views up once, when the holder is created, so binds reuse them.
     */
    public class NotifyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle;
        public TextView textTime;
        public TextView txtContent;
        public ImageView imageView;
        public FrameLayout viewParent;
        public SwipeLayout swipe_layout;
        public TextView tv_clear, tv_view;

        public NotifyViewHolder(View itemView) {
            super(itemView);
            txtTitle = (TextView) itemView.findViewById(R.id.Itemname);
            txtContent = (TextView) itemView.findViewById(R.id.text_content);
            textTime = (TextView) itemView.findViewById(R.id.text_time);
            imageView = (ImageView) itemView.findViewById(R.id.icon);
            viewParent = (FrameLayout) itemView.findViewById(R.id.container);
            swipe_layout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
            // The show mode is set once here, because holders are reused across many binds.
            swipe_layout.setShowMode(SwipeLayout.ShowMode.PullOut);
            tv_clear = (TextView) itemView.findViewById(R.id.tv_clear);
            tv_view = (TextView) itemView.findViewById(R.id.tv_view);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The Shimmer is created on the first attach with a 2000 ms duration and reused when the
        // view is attached again.
        if(shimmer == null){
            shimmer = new Shimmer();
            shimmer.setDuration(2000);
        }
        shimmer.start(tv_slide_up_to_unlock);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(shimmer != null){
            // The null check covers a view that is detached without ever having been attached.
            shimmer.cancel();
        }
    }
}
