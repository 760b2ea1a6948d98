/*
 * Builds the left page of the lock screen: a clock and date, lists of today's and tomorrow's
 * calendar events read from the calendar content provider, and a four-column grid for searching
 * installed apps. Actions the user picks (new event, open event, launch app) are never started
 * here; each intent is wrapped in an UnlockScreenMessageEvent with page index 0 and posted on the
 * default EventBus. App search runs in two stages: a background AsyncTask fills rawSearchData
 * once, and performSearch filters it into searchData, which SearchAdapter reads directly. The
 * isInSearchMode flag guards the switch between swipe mode and search mode, and each switch
 * animates the cancel label's width and locks or unlocks paging on a LockView held in the view's
 * tag. Outside callers refresh the page through updateTime, updateDate and updateNonDateTimeData.
 */
package com.galbenex.control.foriphone.lockitem;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galbenex.control.foriphone.R;
import com.galbenex.control.foriphone.eventbus.UnlockScreenMessageEvent;
import com.galbenex.control.foriphone.instance.ContextSessionData;
import com.galbenex.control.foriphone.lockview.LockView;
import com.galbenex.control.foriphone.model.EventModel;
import com.galbenex.control.foriphone.model.ItemApp;
import com.galbenex.control.foriphone.ultil.Ultility;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * A FrameLayout holding one inflated child; the fields below are shared between the outer view and
 * its inner adapters and animation callbacks.
 */
public class LeftLockScreenView extends FrameLayout {
    /**
     * The app scan in progress, if any; loadAllItemApp cancels it before starting a new one and
     * onPostExecute sets it back to null.
     */
    private AsyncTask<Void, Void, ArrayList<ItemApp>> currentAsyncTask;
    private View rootView;
    public SearchAdapter searchAdapter;
    private TextView tv_time, tv_date;
    private LinearLayout ll_search_space_left;
    private LinearLayout ll_main_content_container;
    private RecyclerView rvEventToday, rvEventTomorrow;
    private EventAdapter eventTomorrowAdapter, eventTodayAdapter;
    private List<EventModel> listEventToday, listEventTomorrow;
    public RecyclerView search_rv;
    public EditText edt_search;
    private FrameLayout fl_parent_container;
    /**
     * Stays true until tv_cancel_search's first layout pass sets it to false, so a tap on the
     * search box before that point does not start the search-mode transition, which needs the flag
     * to be false.
     */
    public boolean isInSearchMode = true;
    public TextView tv_no_app_found;
    public TextView tv_cancel_search;
    private LinearLayout ll_search_container;
    /**
     * Natural width of the cancel label, measured on the first layout before the label is
     * collapsed to 0; changeToSearchMode animates the label back out to this width.
     */
    public int cancelSearchTvMaxWidth;
    /**
     * Kept so that a new mode switch can cancel a running animation; each one sets its own field
     * to null when it stops.
     */
    private ViewAnimator searchViewAnimator, searchContainerAnimator;
    private LinearLayout ll_container_tomorrow, ll_container_event, lnl_today, lnl_tomorrow;

    /**
     * Filtered subset of rawSearchData that SearchAdapter shows; it is cleared and refilled in
     * place, so the adapter always reads the same list object.
     */
    private ArrayList<ItemApp> searchData = new ArrayList<ItemApp>();
    /**
     * Every scanned launcher entry, appended once by the loadAllItemApp callback and only read
     * afterwards by performSearch.
     */
    private ArrayList<ItemApp> rawSearchData = new ArrayList<ItemApp>();


    public LeftLockScreenView(@NonNull Context context) {
        super(context);
        initView();
    }

    public LeftLockScreenView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LeftLockScreenView(@NonNull Context context,
                              @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Inflated with a null parent, so the layout params in the XML root are ignored, which is why
     * explicit MATCH_PARENT params are passed to addView.
     */
    private void initView() {
        removeAllViews();

        rootView = LayoutInflater.from(getContext()).inflate(R.layout.slide_pager_lock_left, null);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        addView(rootView, params);

        bindView();
    }

    /**
     * Order matters: views are looked up and adapters attached before the app scan and
     * getEventData run at the end, because both push data into those adapters and views.
     */
    private void bindView() {
        fl_parent_container = (FrameLayout) rootView.findViewById(R.id.fl_parent_container);
        tv_time = (TextView) rootView.findViewById(R.id.tv_time);
        tv_date = (TextView) rootView.findViewById(R.id.tv_date);
        ll_main_content_container = (LinearLayout) rootView.findViewById(R.id.ll_main_content_container);
        rvEventToday = (RecyclerView) rootView.findViewById(R.id.rv_event_today);
        rvEventTomorrow = (RecyclerView) rootView.findViewById(R.id.rv_event_tomorrow);
        lnl_today = (LinearLayout) rootView.findViewById(R.id.ll_today);
        lnl_tomorrow = (LinearLayout) rootView.findViewById(R.id.lnl_tomorrow);
        ll_container_event = (LinearLayout) rootView.findViewById(R.id.ll_container_event);
        ll_container_tomorrow = (LinearLayout) rootView.findViewById(R.id.ll_container_tomorrow);

        rvEventToday.setLayoutManager(new LinearLayoutManager(getContext()));
        rvEventTomorrow.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapters copy these lists on creation and on each update; getEventData later
        // replaces these fields with new lists rather than changing them in place.
        listEventToday = new ArrayList<>();
        listEventTomorrow = new ArrayList<>();
        eventTomorrowAdapter = new EventAdapter(listEventTomorrow);
        rvEventTomorrow.setAdapter(eventTomorrowAdapter);
        eventTodayAdapter = new EventAdapter(listEventToday);
        rvEventToday.setAdapter(eventTodayAdapter);

        // Both event areas post the same intent: ACTION_INSERT on the Events URI opens a new-event
        // editor, handed to an EventBus subscriber along with page index 0 instead of being
        // started here.
        ll_container_event.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launchIntent = new Intent(Intent.ACTION_INSERT);
                launchIntent.setData(CalendarContract.Events.CONTENT_URI);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                UnlockScreenMessageEvent unlockScreenMessageEvent = new UnlockScreenMessageEvent();
                unlockScreenMessageEvent.setIntent(launchIntent);
                unlockScreenMessageEvent.setPageIndex(0);
                EventBus.getDefault().post(unlockScreenMessageEvent);
            }
        });
        ll_container_tomorrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launchIntent = new Intent(Intent.ACTION_INSERT);
                launchIntent.setData(CalendarContract.Events.CONTENT_URI);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                UnlockScreenMessageEvent unlockScreenMessageEvent = new UnlockScreenMessageEvent();
                unlockScreenMessageEvent.setIntent(launchIntent);
                unlockScreenMessageEvent.setPageIndex(0);
                EventBus.getDefault().post(unlockScreenMessageEvent);
            }
        });

        // The cursor stays hidden until search mode is entered; the layout listener and touch
        // handlers below hide it again.
        edt_search = (EditText) rootView.findViewById(R.id.edt_search);
        edt_search.setCursorVisible(false);
        edt_search.requestFocus();

        edt_search.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        edt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every keystroke filters rawSearchData again on the main thread; nothing is
                // debounced.
                performSearch(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        edt_search.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                changeToSearchMode();
            }
        });

        tv_cancel_search = (TextView) rootView.findViewById(R.id.tv_cancel_search);
        tv_cancel_search.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isInSearchMode) {
                    changeToSwipeMode();
                }
            }
        });
        // A one-shot listener that sets up the starting swipe-mode state once the cancel label has
        // a real width.
        tv_cancel_search.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Removes itself first so the setup below runs once; the older removal method is
                // the only one available before API 16.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    tv_cancel_search.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    tv_cancel_search.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // Records the measured width before collapsing the label to zero; reversing these
                // two lines would store 0 and the search-mode animation would have nothing to grow
                // to.
                cancelSearchTvMaxWidth = tv_cancel_search.getWidth();
                tv_cancel_search.setWidth(0);
                isInSearchMode = false;
                fl_parent_container.setVisibility(VISIBLE);
                ll_search_container.setVisibility(GONE);

                edt_search.setCursorVisible(false);
            }
        });

        tv_no_app_found = (TextView) rootView.findViewById(R.id.tv_no_app_found);
        search_rv = (RecyclerView) rootView.findViewById(R.id.search_rv);
        // Four columns; the icon size handed to loadAllItemApp is derived from this span count.
        search_rv.setLayoutManager(new GridLayoutManager(getContext(), 4));

        searchAdapter = new SearchAdapter();
        search_rv.setAdapter(searchAdapter);

        ll_search_space_left = (LinearLayout) rootView.findViewById(R.id.ll_search_space_left);
        ll_search_space_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isInSearchMode) {
                    changeToSwipeMode();
                }
            }
        });

        ll_search_container = (LinearLayout) rootView.findViewById(R.id.ll_search_container);

        // The size argument is the column width minus 7 dp, e.g. a 1080 px wide grid over 4 spans
        // gives 270 px less dpToPx(7). The callback appends the scan to rawSearchData and reruns
        // the search with the current text, so a query typed while the scan ran is applied to the
        // new data.
        loadAllItemApp(getContext(), search_rv.getWidth() / ((GridLayoutManager)search_rv.getLayoutManager()).getSpanCount() - Ultility.dpToPx(getContext(), 7), new OnSearchItemCallback() {
            @Override
            public void onSearchItemComplete(ArrayList<ItemApp> result) {
                for (ItemApp itemApp : result) {
                    rawSearchData.add(itemApp);
                }

                performSearch(edt_search.getText().toString());
            }
        });

        // Walks the whole inflated tree once; views created later, such as RecyclerView rows, get
        // no listener from this.
        setupHideKeyboardWhenTouchOutside(getContext(), rootView);
        getEventData();
    }

    /**
     * Rebuilds today's date as a d/M/yyyy string, parses it back with dd/MM/yyyy, then formats it
     * as "weekday, month day"; on ParseException the stack trace is printed and tv_date keeps its
     * previous text.
     */
    public void updateDate() {
        // get today date
        Calendar c = Calendar.getInstance();
        int dayOfmonth = c.get(Calendar.DATE);
        // Calendar.MONTH counts from 0, so one is added; day 5 of the sixth month gives "5/6/"
        // followed by the year, and the parser accepts the single-digit fields.
        int month = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);

        String input_date = dayOfmonth + "/" + month + "/" + year;
        SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yyyy");
        Date dt1 = null;
        try {
            dt1 = format1.parse(input_date);
            String dayOfTheWeek = (String) DateFormat.format("EEEE", dt1); // Thursday
            String stringMonth = (String) DateFormat.format("MMM", dt1); // Jun
            String day = (String) DateFormat.format("dd", dt1); // 20
            tv_date.setText(stringMonth + " " + day);
            tv_date.setText(dayOfTheWeek + ", " + stringMonth + " " + day);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the hour to 12-hour form: 0 becomes 12, 12 stays 12, and 13 to 23 lose 12, so 15:07
     * gives hourAM 3 and minuteStr "07".
     */
    public void updateTime() {
        Calendar c = Calendar.getInstance();
        int hour24h = c.get(Calendar.HOUR_OF_DAY);
        int hourAM = hour24h;
        if (hourAM == 0) {
            hourAM = 12;
        } else if (hourAM == 12) {
            hourAM = 12;
        } else if (hourAM > 12) {
            hourAM = hourAM - 12;
        }

        int minute = c.get(Calendar.MINUTE);
        String minuteStr;
        if (minute < 10) {
            minuteStr = "0" + minute;
        } else {
            minuteStr = "" + minute;
        }

        // The session's date_format picks the layout; only DATE_12H and DATE_24H are handled, so
        // any other value leaves tv_time unchanged.
        switch (ContextSessionData.getInstance(getContext()).date_format) {
            case DATE_12H:
                String hourStr;
                // The 12-hour hour is zero-padded to two digits, e.g. 3 becomes "03".
                if (hourAM < 10) {
                    hourStr = "0" + hourAM;
                } else {
                    hourStr = "" + hourAM;
                }
                String ap;
                if (hour24h < 12) {
                    ap = "";
                } else {
                    ap = "";
                }
                tv_time.setText(ap + " " + hourStr + ":" + minuteStr);
                break;

            case DATE_24H:
                String hour24HStr;
                // The 24-hour hour is padded the same way, so 9:05 shows as "09:05".
                if (hour24h < 10) {
                    hour24HStr = "0" + hour24h;
                } else {
                    hour24HStr = "" + hour24h;
                }
                tv_time.setText(hour24HStr + ":" + minuteStr);

                break;
        }

    }

    /**
     * Refresh hook for data not driven by the clock; at present this reloads the calendar events.
     */
    public void updateNonDateTimeData() {
        getEventData();
    }

    /**
     * Both calendar queries run on the calling thread; each adapter gets a copy, and an empty list
     * shows the "no events" container in place of its RecyclerView.
     */
    private void getEventData() {
        listEventToday = readCalendarEventToday(getContext());
        listEventTomorrow = readCalendarEventToMorow(getContext());
        eventTodayAdapter.updateEventList(listEventToday);
        eventTomorrowAdapter.updateEventList(listEventTomorrow);

        if(listEventToday.size() == 0){
            lnl_today.setVisibility(View.VISIBLE);
            rvEventToday.setVisibility(View.GONE);
        }else {
            lnl_today.setVisibility(View.GONE);
            rvEventToday.setVisibility(View.VISIBLE);
        }
        if(listEventTomorrow.size() == 0){
            lnl_tomorrow.setVisibility(View.VISIBLE);
            rvEventTomorrow.setVisibility(View.GONE);
        }else {
            lnl_tomorrow.setVisibility(View.GONE);
            rvEventTomorrow.setVisibility(View.VISIBLE);
        }
    }

    // Today
    public List<EventModel> readCalendarEventToday(Context context) {
        // The window runs from this moment to 23:59:59 today, with dtstart >= now, so an event
        // that began earlier today is left out even while it is still going on. dtstart and dtend
        // hold column names that are spliced into the selection string.
        String dtstart ;
        String dtend;
        // get today date
        Calendar calendar = Calendar.getInstance();
        dtstart ="dtstart";
        dtend="dtend";
        List<EventModel> eventList = new ArrayList<>();
        // Today's date as MM/dd/yy is joined to "23:59:59 " and parsed back to find the end of the
        // day; if parsing throws, endOfDay keeps the current time and no event whose end follows
        // its start can match.
        SimpleDateFormat startFormatter = new SimpleDateFormat("MM/dd/yy");
        String dateString = startFormatter.format(calendar.getTime());

        final long after = (calendar.getTimeInMillis());

        SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("hh:mm:ss MM/dd/yy");
        Calendar endOfDay = Calendar.getInstance();
        try {
            Date dateEnd = dateTimeFormatter.parse("23:59:59 " + dateString);
            endOfDay.setTime(dateEnd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Uri calendarURI;
        // The older "calendar" authority is used on API 7 and below, "com.android.calendar" on
        // later versions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) { // Android 2.1 and below
            calendarURI = Uri.parse("content://calendar/events");
        } else {
            calendarURI = Uri.parse("content://com.android.calendar/events");
        }
        // Values are concatenated into the selection rather than bound as arguments; rows are
        // sorted by start time ascending, and the loop reads projection indices 0 to 4 (_id,
        // title, description, dtstart, dtend).
        Cursor cursor = context.getContentResolver().query(
                calendarURI, new String[]{
                        "_id",
                        "title",
                        "description",
                        "dtstart",
                        "dtend",
                        "eventTimezone",
                        "eventLocation"
                },
                "(" + dtstart + ">=" + after + " and " + dtend + "<" + endOfDay.getTimeInMillis() + ")",

                null,
                "dtstart ASC");
        assert cursor != null;
        // The loop runs getCount() times and advances after each row, so an empty result gives an
        // empty list without reading any column.
        cursor.moveToFirst();

        String CNames[] = new String[cursor.getCount()];
        for (int i = 0; i < CNames.length; i++) {

            EventModel eventModel = new EventModel();
            eventModel.setIdEvent(cursor.getString(0));
            eventModel.setNameOfEvent(cursor.getString(1));
            // dtstart and dtend come back as millisecond strings and are stored as text formatted
            // by getDate.
            eventModel.setStartDatesEvent(getDate(Long.parseLong(cursor.getString(3))));
            eventModel.setEndDatesEvent(getDate(Long.parseLong(cursor.getString(4))));
            eventModel.setDescriptionsEvent(cursor.getString(2));

            CNames[i] = cursor.getString(1);
            cursor.moveToNext();
            eventList.add(eventModel);
        }
        cursor.close();
        return eventList;
    }

    // Tomorrow
    public static List<EventModel> readCalendarEventToMorow(Context context) {
        // Get tomorrow date
        Calendar calendar = Calendar.getInstance();
        // Shifts to tomorrow; unlike the today query this one always uses the com.android.calendar
        // authority, and the window is tomorrow from 00:00:00 to 23:59:59.
        calendar.add(Calendar.DATE,1);

        String dtstart;
        String dtend;
        dtstart = "dtstart";
        dtend = "dtend";
        List<EventModel> eventList = new ArrayList<>();
        SimpleDateFormat startFormatter = new SimpleDateFormat("MM/dd/yy");
        String dateString = startFormatter.format(calendar.getTime());
        SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("hh:mm:ss MM/dd/yy");

        Calendar beginOfDay = Calendar.getInstance();
        Calendar endOfDay = Calendar.getInstance();
        try{
            Date dateBegin = dateTimeFormatter.parse("00:00:00 " + dateString);
            Date dateEnd = dateTimeFormatter.parse("23:59:59 " + dateString);
            beginOfDay.setTime(dateBegin);
            endOfDay.setTime(dateEnd);
        }catch (Exception e){
            e.printStackTrace();
        }

        Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://com.android.calendar/events"), new String[]{
                        "_id",
                        "title",
                        "description",
                        "dtstart",
                        "dtend",
                        "eventTimezone",
                        "eventLocation"
                },
                "(" + dtstart + ">" +beginOfDay.getTimeInMillis()
                        + " and " + dtend + "<" + endOfDay.getTimeInMillis() + ")",
                null,
                "dtstart ASC");

        assert cursor != null;
        // Same row loop as the today query; zero rows yield an empty list.
        cursor.moveToFirst();

        String CNames[] = new String[cursor.getCount()];

        for (int i = 0; i < CNames.length; i++) {
            EventModel eventModel = new EventModel();
            eventModel.setIdEvent(cursor.getString(0));
            eventModel.setNameOfEvent(cursor.getString(1));
            eventModel.setStartDatesEvent(getDate(Long.parseLong(cursor.getString(3))));
            eventModel.setEndDatesEvent(getDate(Long.parseLong(cursor.getString(4))));
            eventModel.setDescriptionsEvent(cursor.getString(2));

            CNames[i] = cursor.getString(1);
            cursor.moveToNext();
            eventList.add(eventModel);
        }
        cursor.close();
        return eventList;
    }

    /**
     * Uses the default locale and time zone, with a new formatter on each call; an afternoon time
     * such as 15:07 appears as "03:07 PM" after the day, month and year.
     */
    public static String getDate(long milliSeconds) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Only acts from swipe mode; setting the flag first makes repeated taps on the search box do
     * nothing while the transition runs.
     */
    public void changeToSearchMode() {
        if (!isInSearchMode) {
            isInSearchMode = true;
            Ultility.log("change to search mode");

            ll_main_content_container.setVisibility(GONE);
            ll_search_container.setVisibility(VISIBLE);

            edt_search.setCursorVisible(true);

            // The tag is expected to hold the owning LockView; while searching, its pager stops
            // swiping so horizontal gestures stay on this page.
            if (getTag() instanceof LockView) {
                ((LockView) getTag()).lock_pager.setPagingEnabled(false);
            }

            // Running animations from an earlier switch are cancelled so two width animations
            // never drive the label at the same time.
            if (searchViewAnimator != null) {
                searchViewAnimator.cancel();
            }
            if (searchContainerAnimator != null) {
                searchContainerAnimator.cancel();
            }

            // Grows the cancel label from its current width, which may be mid-animation, to the
            // measured width over 200 ms, and shows the keyboard only once the growth ends.
            searchViewAnimator = ViewAnimator.animate(tv_cancel_search)
                    .waitForHeight().duration(200).width(tv_cancel_search.getWidth(), cancelSearchTvMaxWidth).onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            Ultility.showKeyboard(getContext(), edt_search);
                            searchViewAnimator = null;
                            Ultility.log("changeToSearchMode animation end ...");
                        }
                    }).start();

            // The container was already made visible above; this fades it in over 300 ms.
            searchContainerAnimator = ViewAnimator.animate(ll_search_container).waitForHeight().duration(300).fadeIn().onStop(new AnimationListener.Stop() {
                @Override
                public void onStop() {
                    searchContainerAnimator = null;
                }
            }).start();
        }
    }

    /**
     * Only acts from search mode; focus and cursor are dropped at once, while the layout swap
     * waits for the fade-out to finish.
     */
    public void changeToSwipeMode() {
        if (isInSearchMode) {
            Ultility.log("change to swipe mode");
            isInSearchMode = false;

            edt_search.setCursorVisible(false);
            edt_search.clearFocus();

            if (searchViewAnimator != null) {
                searchViewAnimator.cancel();
            }
            if (searchContainerAnimator != null) {
                searchContainerAnimator.cancel();
            }

            // Lets the pager swipe again now that search is closing.
            if (getTag() instanceof LockView) {
                ((LockView) getTag()).lock_pager.setPagingEnabled(true);
            }

            // Shrinks the label from whatever width it has reached back to 0 over 200 ms.
            searchViewAnimator = ViewAnimator.animate(tv_cancel_search)
                    .waitForHeight().duration(200).width(tv_cancel_search.getWidth(), 0).onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            Ultility.log("changeToSwipeMode animation end ...");
                            searchViewAnimator = null;
                        }
                    }).start();
            // The search container is hidden, the main content shown and the keyboard dismissed
            // only when the 300 ms fade ends, so the content reappears after the fade.
            searchContainerAnimator = ViewAnimator.animate(ll_search_container).waitForHeight().duration(300).fadeOut().onStop(new AnimationListener.Stop() {
                @Override
                public void onStop() {
                    searchContainerAnimator = null;
                    ll_search_container.setVisibility(GONE);
                    ll_main_content_container.setVisibility(VISIBLE);
                    Ultility.hideKeyboard(getContext(), edt_search);
                }
            }).start();
        }
    }

    /**
     * Case-insensitive substring match, so "cal" matches "Calendar"; an empty query keeps every
     * app. Before the scan finishes rawSearchData is empty and the no-app label shows until the
     * callback searches again.
     */
    public void performSearch(String query) {
        searchData.clear();

        for (int i = 0; i < rawSearchData.size(); i++) {
            if(rawSearchData.get(i).getName().toLowerCase().contains(query.toLowerCase()) || query.equals("")){
                searchData.add(rawSearchData.get(i));
            }
        }
        searchAdapter.notifyDataSetChanged();
        if (searchData.size() == 0) {
            tv_no_app_found.setVisibility(VISIBLE);
        } else {
            tv_no_app_found.setVisibility(GONE);
        }
    }

    /**
     * cancel(true) on the earlier task means its onPostExecute is not called, so only the newest
     * scan reaches the callback.
     */
    public void loadAllItemApp(final Context context, final int scaleHeight, final OnSearchItemCallback onSearchItemCallback) {
        if (currentAsyncTask != null) {
            currentAsyncTask.cancel(true);
        }

        currentAsyncTask = new AsyncTask<Void, Void, ArrayList<ItemApp>>() {
            @Override
            protected ArrayList<ItemApp> doInBackground(Void... voids) {
                PackageManager packageManager = context.getPackageManager();
                ArrayList<ItemApp> arrApps = new ArrayList<>();

                // The try wraps the whole loop. Any exception ends the scan and returns the apps
                // gathered so far.
                try {
                    // MAIN plus LAUNCHER returns one ResolveInfo per launcher activity, so a
                    // package with two launcher entries yields two ItemApps.
                    Intent intent = new Intent(Intent.ACTION_MAIN, null);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    List<ResolveInfo> list = packageManager
                            .queryIntentActivities(intent, 0);

                    for (ResolveInfo resolveInfo : list) {
                        // Each icon is turned into a bitmap and stored as PNG bytes; PNG ignores
                        // the quality value, and Glide decodes the bytes later for display.
                        Drawable unscaleIcon = resolveInfo.activityInfo.loadIcon(packageManager);
                        Bitmap bitmap = Ultility.drawableToBitmap(unscaleIcon);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                        // Holds the visible label used for matching and display, the package name
                        // used later to build a launch intent, and the icon bytes.
                        ItemApp itemApp = new ItemApp(resolveInfo.loadLabel(packageManager).toString(),
                                resolveInfo.activityInfo.packageName, stream.toByteArray());
                        arrApps.add(itemApp);
                    }
                } catch (Exception e) {

                }
                return arrApps;
            }

            @Override
            protected void onPostExecute(ArrayList<ItemApp> itemApps) {
                super.onPostExecute(itemApps);

                // Runs on the main thread; the reference is cleared before the callback runs so a
                // later load does not cancel a finished task.
                currentAsyncTask = null;
                if (onSearchItemCallback != null) {
                    onSearchItemCallback.onSearchItemComplete(itemApps);
                }
            }
        }.execute();
    }

    /**
     * Recursive walk from the given view: tv_cancel_search and everything under it are skipped so
     * the cancel tap still works, and EditTexts get no listener but are not treated as containers.
     */
    public void setupHideKeyboardWhenTouchOutside(final Context context, final View view) {
        if (view != tv_cancel_search) {
            if (!(view instanceof EditText)) {
                // Replaces any touch listener the view already had; each touch hides the keyboard
                // and the search cursor.
                view.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Ultility.hideKeyboard(context, v);

                        edt_search.setCursorVisible(false);
                        // Only fl_parent_container consumes the touch; every other view returns
                        // false so its own click handling still runs.
                        return view == fl_parent_container;
                    }
                });
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View innerView = ((ViewGroup) view).getChildAt(i);
                    setupHideKeyboardWhenTouchOutside(context, innerView);
                }
            }
        }
    }

    /**
     * Holds the single text view used for one event row.
     */
    class EventVH extends RecyclerView.ViewHolder {
        public TextView tv_event;

        public EventVH(View itemView) {
            super(itemView);
            tv_event = (TextView) itemView.findViewById(R.id.row_tv_event);
        }
    }

    /**
     * Keeps its own list so that replacing the outer list fields has no effect until
     * updateEventList copies the new contents in.
     */
    class EventAdapter extends RecyclerView.Adapter<EventVH> {
        private List<EventModel> eventList = new ArrayList<>();

        public EventAdapter(List<EventModel> eventList) {
            updateEventList(eventList);
        }

        /**
         * Clears and copies element by element, then redraws the whole list; a null argument would
         * fail at the loop.
         */
        public void updateEventList(List<EventModel> eventList) {
            this.eventList.clear();
            for (EventModel model : eventList) {
                this.eventList.add(model);
            }
            notifyDataSetChanged();
        }

        @Override
        public EventVH onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new EventVH(layoutInflater.inflate(R.layout.item_event_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(EventVH holder, final int position) {
            // Row text is "<name> at <start>", where the start text is already formatted by
            // getDate.
            holder.tv_event.setText(eventList.get(position).getNameOfEvent() + " at "
                    + eventList.get(position).getStartDatesEvent());

            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Looks up the row at the bound position and opens that event by id on the
                    // com.android.calendar events URI, again passing the intent through the
                    // EventBus with page index 0.
                    EventModel eventRow = eventList.get(position);

                    Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                    launchIntent.setData(Uri.parse("content://com.android.calendar/events/" + eventRow.getIdEvent()));
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    UnlockScreenMessageEvent unlockScreenMessageEvent = new UnlockScreenMessageEvent();
                    unlockScreenMessageEvent.setIntent(launchIntent);
                    unlockScreenMessageEvent.setPageIndex(0);
                    EventBus.getDefault().post(unlockScreenMessageEvent);
                }
            });

        }

        @Override
        public int getItemCount() {
            return eventList.size();
        }
    }


    /**
     * Holds one grid cell: the icon, the app name and the clickable wrapper.
     */
    public class SearchVH extends RecyclerView.ViewHolder{
        public ImageView imgAppInstall;
        public TextView tvNameApp;
        public LinearLayout lnl_search_adapter;

        public SearchVH(View itemView) {
            super(itemView);
            imgAppInstall = (ImageView) itemView.findViewById(R.id.img_app_install);
            tvNameApp = (TextView) itemView.findViewById(R.id.tv_nameAppInstall);
            lnl_search_adapter = (LinearLayout) itemView.findViewById(R.id.lnl_search_adapter);
        }
    }

    /**
     * Reads the outer searchData directly, so any change to that list must be followed by a notify
     * call, as performSearch does.
     */
    public class SearchAdapter extends RecyclerView.Adapter<SearchVH>{
        @Override
        public SearchVH onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new SearchVH(layoutInflater.inflate(R.layout.item_search_layout,parent,false));
        }

        @Override
        public void onBindViewHolder(SearchVH holder, final int position) {
            // Glide decodes the stored PNG bytes into the cell's image with a cross-fade.
            Glide.with(getContext()).load(searchData.get(position).getIconByteArray()).crossFade().into(holder.imgAppInstall);

            holder.lnl_search_adapter.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The keyboard is hidden before the launch is posted; the launch intent is
                    // resolved from the package name at tap time.
                    Ultility.hideKeyboard(getContext(), edt_search);

                    Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(searchData.get(position).getPackageName());
                    UnlockScreenMessageEvent unlockScreenMessageEvent = new UnlockScreenMessageEvent();
                    unlockScreenMessageEvent.setIntent(launchIntent);
                    unlockScreenMessageEvent.setPageIndex(0);

                    EventBus.getDefault().post(unlockScreenMessageEvent);
                }
            });
            holder.tvNameApp.setText(""+searchData.get(position).getName());
        }

        @Override
        public int getItemCount() {
            return searchData.size();
        }
    }

    /**
     * Called by loadAllItemApp on the main thread with the full scan result, which may be partial
     * if the scan stopped on an exception.
     */
    public interface OnSearchItemCallback {
        void onSearchItemComplete(ArrayList<ItemApp> result);
    }
}
