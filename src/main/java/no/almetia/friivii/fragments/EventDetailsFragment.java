/*
 * Shows one event in a three-tab screen (details, discussion, participants) and lets the user
 * follow, join, leave, edit or contact its organizers. Singleton services do the loading and call
 * back into this fragment: onCreateView reads the arguments and requests the event, and
 * onEventReceived stores it in mEvent and fills the details. That step also starts the requests
 * for the parent event, the sub-events and the weather, and each answer fills its own section. The
 * follow, join/leave and edit buttons live on MainActivity and are recomputed from mEvent after
 * each load or server answer. onPause puts back the buttons of the screen below, from the
 * "previous" flags passed to newInstance.
 */
package no.almetia.friivii.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.squareup.picasso.Picasso;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import no.almetia.friivii.adapters.CommentsListAdapter;
import no.almetia.friivii.adapters.ParticipantListAdapter;
import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.MainActivity;
import no.almetia.friivii.app.R;
import no.almetia.friivii.db.DatabaseHelper;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.Comment;
import no.almetia.friivii.models.Contact;
import no.almetia.friivii.models.Event;
import no.almetia.friivii.models.EventDetails;
import no.almetia.friivii.models.EventLink;
import no.almetia.friivii.models.Participant;
import no.almetia.friivii.models.WeatherForecast;
import no.almetia.friivii.models.WeatherItem;
import no.almetia.friivii.services.CommentService;
import no.almetia.friivii.services.EventDetailsService;
import no.almetia.friivii.services.EventFollowService;
import no.almetia.friivii.services.EventListService;
import no.almetia.friivii.services.EventParticipateService;
import no.almetia.friivii.services.ParticipantsService;
import no.almetia.friivii.services.WeatherService;
import no.almetia.friivii.services.responses.EventFollowParticipateResponse;
import no.almetia.friivii.utils.DateUtil;
import no.almetia.friivii.utils.MapUtils;
import no.almetia.friivii.utils.NetworkUtils;
import no.almetia.friivii.views.EventContactView;
import no.almetia.friivii.views.EventLinkView;
import no.almetia.friivii.views.EventView;
import no.almetia.friivii.views.WeatherItemView;

/**
 * The fragment is the callback target for every service request it makes, so each answer arrives
 * in one of the on... methods below. Those methods run against whatever view and activity exist
 * when the answer comes.
 */
public class EventDetailsFragment extends FriiViiBaseFragment implements EventDetailsService.ResponseCallback,
        EventListService.ResponseCallback, EventContactView.OnContactOrganizerListener, EventLinkView.OnLinkClickListener,
        View.OnClickListener, EventView.OnEventClickListener, EventFollowService.ResponseCallback, CommentService.ResponseCallback,
        EventParticipateService.ResponseCallback, TextWatcher, ParticipantsService.ResponseCallback, WeatherService.ResponseCallback {

    /**
     * Selects which of the three tab containers switchMode shows; only DISCUSSION also shows the
     * comment input box.
     */
    public enum Mode {DETAILS, DISCUSSION, PARTICIPANTS}

    /**
     * These are argument keys read back in onCreateView. The three KEY_PREV_EVENT_* entries are
     * written only when the caller passes a non-null flag.
     */
    public static final String KEY_SUB_EVENT = "KEY_SUB_EVENT";
    public static final String KEY_EVENT_ID = "KEY_EVENT_ID";
    public static final String KEY_EVENT_TITLE = "KEY_EVENT_TITLE";
    public static final String KEY_PREV_EVENT_FOLLOW = "KEY_PREV_EVENT_FOLLOW";
    public static final String KEY_PREV_EVENT_PARTICIPATE = "KEY_PREV_EVENT_PARTICIPATE";
    public static final String KEY_PREV_EVENT_EDITABLE = "KEY_PREV_EVENT_EDITABLE";

    /**
     * Only the seven-argument newInstance can set this key, and onCreateView passes its value to
     * updateEventDetails as the fromDB flag.
     */
    private static final String KEY_READ_FROM_DB_ONLY = "KEY_READ_FROM_DB_ONLY";

    private LinearLayout mChildEvents;
    private LinearLayout mLinksLayout;
    private LinearLayout mOrganizersLayout;
    private View mPlaceOnMapButton;
    private LinearLayout mResultButtonsLayout;
    private TextView mTxtEventParentName;
    private View mCommentsProgressBar;
    private LinearLayout mWeatherContainer;
    private LinearLayout mWeatherListView;

    private CommentsListAdapter mCommentsAdapter;
    private ListView mCommentsList;
    private View mCommentsEmptyView;
    private EditText mCommentEditText;
    private View mInputBox;
    private ScrollView mMainScrollView;
    private ImageView mSendCommentButton;
    private View mParticipantsProgressBar;
    private ListView mParticipantsList;
    private View mParticipantsEmptyView;
    private ParticipantListAdapter mParticipantAdapter;

    /**
     * This is the id of the event shown. Comments, participants, sign-on/off, parent matching and
     * the results screens use it, while follow and unfollow use mEvent.getId().
     */
    private int mEventId;
    /**
     * Stays null until onEventReceived gets an event whose id equals mEventId; most actions check
     * it and do nothing while it is unset.
     */
    private Event mEvent;
    private View mLayoutParent;
    /**
     * Read from the arguments and reported by isPreviousFragmentWithCustomAction.
     */
    private boolean mIsSubEvent = false;
    private DatabaseHelper mDatabaseHelper = DatabaseHelperFactory.getHelper();
    /**
     * These hold the action-bar state of the screen below this one, and onPause pushes them back
     * to the activity so that screen's buttons reappear as they were.
     */
    private Boolean mIsPrevEventFollow = null;
    private Boolean mIsPrevEventParticipate = null;
    private Boolean mIsPrevEventEditable = null;
    /**
     * When true, the spinner is also turned off in onEventReceived, not only in
     * onEventLoadingComplete.
     */
    private boolean mReadFromDbOnly = false;
    /**
     * Holds the last list given to onCommentsReceived. Comments typed here go into the adapter
     * only, not into this list.
     */
    private List<Comment> mComments = new ArrayList<Comment>();
    private List<Participant> mParticipants;
    /**
     * Passed to signOffFromEvent when leaving. showEventParticipatingDialog sets it to true for a
     * sign-off and to null for a sign-on, and the dialog's checkbox switches it between true and
     * null.
     */
    private Boolean mKeepFollowing = null;

    /**
     * Passes isSubEvent as the previous-follow flag too, and leaves the participate, editable and
     * database-only flags unset.
     */
    public static EventDetailsFragment newInstance(int id, String name, boolean isSubEvent) {
        return newInstance(id, name, isSubEvent, isSubEvent, null, null, null);
    }

    /**
     * This overload leaves only the database-only flag unset, so onCreateView reads it as false.
     */
    public static EventDetailsFragment newInstance(int id, String name, boolean isSubEvent, Boolean isPrevEventFollow,
                                                   Boolean isPrevEventParticipate, Boolean isPrevEventEditable) {
        return newInstance(id, name, isSubEvent, isPrevEventFollow, isPrevEventParticipate, isPrevEventEditable, null);
    }

    /**
     * All overloads end here. Each null flag is left out of the bundle rather than stored, and
     * onCreateView then reads that missing key as false.
     */
    public static EventDetailsFragment newInstance(int id, String name, boolean isSubEvent, Boolean isPrevEventFollow,
                                                   Boolean isPrevEventParticipate, Boolean isPrevEventEditable,
                                                   Boolean readFromDbOnly) {
        EventDetailsFragment fragment = new EventDetailsFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_EVENT_ID, id);
        args.putString(KEY_EVENT_TITLE, name);
        args.putBoolean(KEY_SUB_EVENT, isSubEvent);
        if (isPrevEventFollow != null) {
            args.putBoolean(KEY_PREV_EVENT_FOLLOW, isPrevEventFollow.booleanValue());
        }
        if (isPrevEventParticipate != null) {
            args.putBoolean(KEY_PREV_EVENT_PARTICIPATE, isPrevEventParticipate.booleanValue());
        }
        if (isPrevEventEditable != null) {
            args.putBoolean(KEY_PREV_EVENT_EDITABLE, isPrevEventEditable.booleanValue());
        }
        if (readFromDbOnly != null) {
            args.putBoolean(KEY_READ_FROM_DB_ONLY, readFromDbOnly.booleanValue());
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        // Every newInstance overload sets the arguments bundle; a missing id reads as 0.
        mEventId = arguments.getInt(KEY_EVENT_ID, 0);

        View view = inflater.inflate(R.layout.fragment_event_details, container, false);

        setTitle(arguments.getString(KEY_EVENT_TITLE, ""));
        mIsSubEvent = arguments.getBoolean(KEY_SUB_EVENT, false);
        // Bundle.getBoolean returns false for a missing key. From here on these Boolean fields
        // hold false rather than null, so onPause pushes a value for each of them.
        mIsPrevEventFollow = arguments.getBoolean(KEY_PREV_EVENT_FOLLOW);
        mIsPrevEventParticipate = arguments.getBoolean(KEY_PREV_EVENT_PARTICIPATE);
        mIsPrevEventEditable = arguments.getBoolean(KEY_PREV_EVENT_EDITABLE);
        mReadFromDbOnly = arguments.getBoolean(KEY_READ_FROM_DB_ONLY);

        mChildEvents = (LinearLayout) view.findViewById(R.id.event_details_related_list);

        mWeatherContainer = (LinearLayout) view.findViewById(R.id.event_details_weather_container);
        mWeatherListView = (LinearLayout) view.findViewById(R.id.event_details_weather_list);

        mOrganizersLayout = (LinearLayout) view.findViewById(R.id.event_details_organizers_list);

        mLinksLayout = (LinearLayout) view.findViewById(R.id.event_details_links_list);

        mResultButtonsLayout = (LinearLayout) view.findViewById(R.id.event_details_result_buttons_container);

        mLayoutParent = view.findViewById(R.id.event_layout_parent);
        mTxtEventParentName = (TextView) view.findViewById(R.id.event_parent_name);

        mInputBox = view.findViewById(R.id.event_details_input_box);

        mMainScrollView = (ScrollView) view.findViewById(R.id.event_details_main_scroll);

        mPlaceOnMapButton = view.findViewById(R.id.event_details_place_map);

        // Both lists must be set up before updateComments runs, because it uses the comments
        // progress bar and the adapter's callbacks fill these views.
        setupCommentsList(view);

        setupParticipantsList(view);

        // setupOnClickListenerById skips ids that are missing from the layout, and every click on
        // these views lands in onClick.
        setupOnClickListenerById(view, R.id.event_details_button_live_results);
        setupOnClickListenerById(view, R.id.event_details_button_results);
        setupOnClickListenerById(view, R.id.event_details_place_map);
        setupOnClickListenerById(view, R.id.event_details_tab_details);
        setupOnClickListenerById(view, R.id.event_details_tab_discussion);
        setupOnClickListenerById(view, R.id.event_details_tab_participants);
        setupOnClickListenerById(view, R.id.event_details_button_comment);
        setupOnClickListenerById(view, R.id.event_details_button_comment_caption);
        setupOnClickListenerById(view, R.id.event_details_link_start_conversation);
        setupOnClickListenerById(view, R.id.event_details_edit_link);

        // Starts the event load. The answers come back through onEventReceived and
        // onEventLoadingComplete, or through onError.
        updateEventDetails(mReadFromDbOnly);
        // This loads comments only when mEvent is already set and has comments enabled, so it does
        // nothing while mEvent is still null.
        updateComments();

        // Reports a screen view to the analytics tracker under this class's simple name.
        FriiViiApplication.getGaTracker().set(Fields.SCREEN_NAME, getClass().getSimpleName());
        FriiViiApplication.getGaTracker().send(MapBuilder.createAppView().build());

        return view;
    }

    /**
     * The fragment itself watches the comment text, so that onTextChanged can swap the send
     * button's drawable.
     */
    private void setupCommentsList(View view) {
        mCommentsEmptyView = view.findViewById(R.id.event_details_no_comments);
        mCommentsProgressBar = view.findViewById(R.id.progress_bar);
        mCommentsList = (ListView) view.findViewById(R.id.event_details_comments_list);
        mCommentsAdapter = new CommentsListAdapter(getActivity());
        mCommentsList.setAdapter(mCommentsAdapter);
        mCommentEditText = (EditText) view.findViewById(R.id.event_details_new_message);
        mCommentEditText.addTextChangedListener(this);
        mSendCommentButton = (ImageView) view.findViewById(R.id.event_details_button_comment);
    }

    private void setupParticipantsList(View view) {
        mParticipantsEmptyView = view.findViewById(R.id.event_details_no_participants);
        mParticipantsProgressBar = view.findViewById(R.id.progress_bar_participants);
        mParticipantsList = (ListView) view.findViewById(R.id.event_details_participants_list);
        mParticipantAdapter = new ParticipantListAdapter(getActivity());
        mParticipantsList.setAdapter(mParticipantAdapter);
    }

    /**
     * Shows the activity spinner. onEventLoadingComplete or onError hides it again, and so does
     * onEventReceived for a database-only read. fromDB goes to the service unchanged.
     */
    private void updateEventDetails(boolean fromDB) {
        getActivity().setProgressBarIndeterminateVisibility(true);
        EventDetailsService.getInstance().getEventDetails(mEventId, fromDB, this);
    }

    private void updateComments() {
        // The comments spinner shown here is hidden again by onCommentsReceived for an answer that
        // is not from the database, or by onError.
        if (mEvent != null && mEvent.isCommentsEnabled()) {
            mCommentsProgressBar.setVisibility(View.VISIBLE);
            CommentService.getInstance().getComments(false, mEventId, this);
            scrollViewToBottom();
        }
    }

    private void updateEventParticipants() {
        // This spinner is hidden only by onParticipantsReceived for an answer that is not from the
        // database; onError does not touch it.
        if (mEvent != null) {
            mParticipantsProgressBar.setVisibility(View.VISIBLE);
            ParticipantsService.getInstance().getParticipants(false, mEventId, this);
        }
    }

    /**
     * onClick shows this instead of switching tabs when the event is missing or has comments
     * turned off.
     */
    private void showCommentsDisabledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.event_details_discussions_disabled_title))
                .setMessage(R.string.event_details_discussions_disabled_message)
                .setCancelable(true)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        builder.show();
    }

    /**
     * onClick shows this instead of switching tabs when the event, its details or registration are
     * missing or turned off.
     */
    private void showParticipantsDisabledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.event_details_participants_disabled_title))
                .setMessage(R.string.event_details_participants_disabled_message)
                .setCancelable(true)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        builder.show();
    }

    /**
     * Only the positive button goes on to showEventOnMap. The map button that opens this dialog is
     * made visible by populateFields only when the details carry both coordinates.
     */
    private void showOpenWithMapDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.dialog_show_on_map_title))
                .setMessage(R.string.dialog_show_on_map_message)
                .setCancelable(true)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                showEventOnMap();
                            }
                        })
                .setNegativeButton(R.string.button_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        builder.show();
    }

    /**
     * Views that are not in this layout are skipped, so the same wiring works when a tab or button
     * is left out.
     */
    private void setupOnClickListenerById(View container, int id) {
        View button = container.findViewById(id);
        if (button != null) {
            button.setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mEvent != null) {
            updateCustomIcon(mEvent.isFollowing());
            updateParticipateLabel(mEvent.isParticipating());
        }
        updateEditIcon(isEditActionEnabled());
        switchMode(Mode.DETAILS);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mIsPrevEventFollow != null) {
            updateCustomIcon(mIsPrevEventFollow.booleanValue());
        }
        if (mIsPrevEventParticipate != null) {
            updateParticipateLabel(mIsPrevEventParticipate.booleanValue());
        }
        if (mIsPrevEventEditable != null) {
            updateEditIcon(mIsPrevEventEditable.booleanValue());
        }
    }

    @Override
    public void onEventReceived(Event event) {
        // For a database-only read no separate completion is relied on, so the spinner is stopped
        // as soon as the event arrives.
        if (mReadFromDbOnly) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.setProgressBarIndeterminateVisibility(false);
            }
        }
        if(event != null) {
            if (event.getId() == mEventId) {

                // The event is marked viewed only while online. A failed database write is
                // printed, and the screen is still filled in.
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    try {
                        mDatabaseHelper.markEventAsViewed(event);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                // mEvent is set before populateFields, so the click handlers and action-bar checks
                // it sets up see the new event.
                mEvent = event;
                populateFields(mEvent);

                EventDetails eventDetails = mEvent.getEventDetails();
                if (eventDetails != null) {
                    // The place is the location name, or the address when the name is blank.
                    // Weather is requested only when a place exists and both coordinates are
                    // non-empty, the same test populateFields uses for the map button.
                    String eventPlace = eventDetails.getLocationName();
                    if (eventPlace == null || eventPlace.trim().isEmpty()) {
                        eventPlace = eventDetails.getAddress();
                    }
                    if (eventPlace != null && !eventPlace.trim().isEmpty()) {
                        String latitude = eventDetails.getLocationLat();
                        String longitude = eventDetails.getLocationLong();
                        if (latitude != null && !latitude.isEmpty() && longitude != null &&
                                !longitude.isEmpty()) {
                            // When allowWeatherForecast refuses, the weather box is hidden.
                            // Without a place or coordinates it is left as the layout set it.
                            if (allowWeatherForecast(mEvent)) {
                                WeatherService.getInstance().getWeatherForecast(latitude, longitude, this);
                            } else {
                                mWeatherContainer.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            } else if(mEvent != null && mEvent.getParentId() == event.getId()) {
                // For the parent answer only its name is used, for the header that populateFields
                // made visible.
                mTxtEventParentName.setText(event.getName());
            }
        }
    }

    /**
     * Returns true only when both date strings are non-empty, the start is less than 10 days ahead
     * and the end is still in the future. The limit is 10*24*60*60*1000 = 864,000,000 ms, which
     * fits in an int. An event already under way passes, because start minus now is negative.
     * Example: a start 12 days ahead is 1,036,800,000 ms away, over the limit, so the result is
     * false. A start 2 days ago with an end tomorrow gives true.
     */
    private boolean allowWeatherForecast(Event event) {
        boolean allowWeatherForecast = false;
        if (event.getStartAt() != null && !event.getStartAt().isEmpty() &&
                event.getEndAt() != null && !event.getEndAt().isEmpty()) {
            Date startDate = DateUtil.getDateFromEventString(event.getStartAt());
            Date endDate = DateUtil.getDateFromEventString(event.getEndAt());
            Date now = new Date();
            allowWeatherForecast = ((startDate.getTime() - now.getTime()) < (10 * 24 * 60 * 60 * 1000)) && endDate.after(now);
        }
        return allowWeatherForecast;
    }

    @Override
    public void onEventLoadingComplete() {
        Activity activity = getActivity();
        if(activity != null) {
            activity.setProgressBarIndeterminateVisibility(false);
            if (mEvent != null) {
                updateCustomIcon(mEvent.isFollowing());
                updateParticipateLabel(mEvent.isParticipating());
            }
            updateEditIcon(isEditActionEnabled());
        }
    }

    /**
     * Does nothing unless the follow button is allowed. While following, the icon offers unfollow,
     * otherwise follow. It also sets the join/leave button's visibility from isTextActionEnabled,
     * so the two buttons stay consistent.
     */
    protected void updateCustomIcon(boolean following) {
        if (isCustomActionEnabled()) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.setCustomActionIcon(following ? R.drawable.ic_ab_unfollow : R.drawable.ic_ab_follow);
            mainActivity.showCustomActionButton(true);
            mainActivity.showTextActionButton(isTextActionEnabled());
        }
    }

    /**
     * Does nothing unless participation is allowed. It shows the leave label while participating,
     * otherwise the join label, and sets the follow button's visibility from
     * isCustomActionEnabled.
     */
    protected void updateParticipateLabel(boolean participating) {
        if (isTextActionEnabled()) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.setTextActionLabel(participating ? R.string.event_participate_leave : R.string.event_participate_join);
            mainActivity.showCustomActionButton(isCustomActionEnabled());
            mainActivity.showTextActionButton(true);
        }
    }

    /**
     * The cast requires the hosting activity to be a MainActivity; unlike the two methods above,
     * this one has no enabling check.
     */
    protected void updateEditIcon(boolean editable) {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showEditActionButton(editable);
    }

    @Override
    public boolean isCustomActionEnabled() {
        return (mEvent != null && !mEvent.isParticipating() && !mEvent.isEditable());
    }

    @Override
    public boolean isTextActionEnabled() {
        return isParticipationAllowed();
    }

    @Override
    public boolean isEditActionEnabled() {
        return (mEvent != null && mEvent.isEditable());
    }

    /**
     * Uses the server's registration-active flag. A missing event, missing details or a null flag
     * all count as not allowed.
     */
    private boolean isParticipationAllowed() {
        if (mEvent != null) {
            EventDetails eventDetails = mEvent.getEventDetails();
            if (eventDetails != null && eventDetails.isRegistrationActive() != null) {
                return eventDetails.isRegistrationActive().booleanValue();
            }
        }
        return false;
    }

    @Override
    public void onCustomAction() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            if(mEvent != null) {
                ((MainActivity) getActivity()).showCustomActionButton(false);
                ((MainActivity) getActivity()).showTextActionButton(false);
                getActivity().setProgressBarIndeterminateVisibility(true);

                if (mEvent.isFollowing()) {
                    EventFollowService.getInstance().unfollowEvent(mEvent.getId(), this);
                } else {
                    EventFollowService.getInstance().followEvent(mEvent.getId(), this);
                }
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTextAction() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            if (mEvent != null) {
                if (isParticipationAllowed()) {
                    EventDetails eventDetails = mEvent.getEventDetails();
                    if (eventDetails != null) {
                        if (eventDetails.isRecurrent() && mEvent.isParticipating()) {
                            showLeaveRepeatingEventDialog();
                        } else {
                            showEventParticipatingDialog();
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.dialog_sign_on_off_forbidden), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Title, message and the optional checkbox all read mEvent.isParticipating when the dialog is
     * built, so one dialog serves both joining and leaving.
     */
    private void showEventParticipatingDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mEvent.isParticipating() ? R.string.dialog_sign_off_title : R.string.dialog_sign_on_title)
                .setMessage(mEvent.isParticipating() ? R.string.dialog_sign_off_text : R.string.dialog_sign_on_text)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.dialog_button_positive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        processParticipationAction();
                        dialog.dismiss();
                    }
                });
        // mKeepFollowing is set again on each dialog, so an earlier choice is never reused for a
        // new sign-off or sign-on.
        if (mEvent.isParticipating()) {
            // valid only when signing off
            View checkBoxView = View.inflate(getActivity(), R.layout.event_dialog_checkbox, null);
            CheckBox cbKeepFollowing = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
            builder.setView(checkBoxView);
            // This starts at true whatever the checkbox's initial state in the layout; only a
            // change event updates it.
            mKeepFollowing = true;
            cbKeepFollowing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking stores null rather than false, and processParticipationAction
                    // passes the value on as it is.
                    if (isChecked) {
                        mKeepFollowing = isChecked;
                    } else {
                        mKeepFollowing = null;
                    }
                }
            });
        } else {
            mKeepFollowing = null;
        }
        builder.show();
    }

    private void showLeaveRepeatingEventDialog() {
        // The first option calls signOffFromEvent with false as its last argument and the second
        // with true; the other arguments are the same. This path does not hide the action buttons
        // or show the spinner.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String[] options = {getString(R.string.dialog_option_leave_current_entry),
                getString(R.string.dialog_option_leave_entire_activity)};
        builder.setTitle(R.string.dialog_leave_repeating_activity_title)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case 0:
                                EventParticipateService.getInstance().signOffFromEvent(mEventId,
                                        EventDetailsFragment.this, null, false);
                                break;
                            case 1:
                                EventParticipateService.getInstance().signOffFromEvent(mEventId,
                                        EventDetailsFragment.this, null, true);
                                break;
                        }
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Hides both action buttons and shows the spinner. The direction is chosen from
     * mEvent.isParticipating, and leaving passes the dialog's mKeepFollowing. The answer arrives
     * in onEventJoined, onEventLeft or onError.
     */
    private void processParticipationAction() {
        ((MainActivity) getActivity()).showCustomActionButton(false);
        ((MainActivity) getActivity()).showTextActionButton(false);
        getActivity().setProgressBarIndeterminateVisibility(true);

        if (mEvent.isParticipating()) {
            EventParticipateService.getInstance().signOffFromEvent(mEventId, mKeepFollowing, this);
        } else {
            EventParticipateService.getInstance().signOnToEvent(mEventId, this);
        }
    }

    /**
     * Fills the details tab from the event and does nothing when getView is null, that is before
     * onCreateView returns or after the view is destroyed. Each section is shown only when its
     * data is present and hidden otherwise, so a second call with newer data also hides sections
     * that became empty. It also starts the parent and sub-event requests.
     */
    public void populateFields(Event event) {
        View rootView = getView();

        if (rootView != null) {
            setTitle(event.getName());

            ImageView ivEvent = (ImageView) rootView.findViewById(R.id.event_details_image);
            // Picasso shows the placeholder until the event image is loaded into the view.
            Picasso.with(getActivity()).load(event.getImageUrl()).
                    placeholder(R.drawable.home_event_image_placeholder).into(ivEvent);

            String eventStartDate = event.getStartAt();
            String eventEndDate = event.getEndAt();

            View vEventDetailsDateContainer = rootView.findViewById(R.id.event_details_date_container);

            // Dates are shown only when both strings are non-null; an empty string still counts as
            // present here.
            if (eventStartDate != null && eventEndDate != null) {
                vEventDetailsDateContainer.setVisibility(View.VISIBLE);
                TextView tvEventDate = (TextView) rootView.findViewById(R.id.event_details_date);
                tvEventDate.setText(DateUtil.getDateRangeStringEventDetails(eventStartDate, eventEndDate));
            } else {
                vEventDetailsDateContainer.setVisibility(View.GONE);
            }

            EventDetails eventDetails = event.getEventDetails();
            if (eventDetails != null) {
                Collection<String> results = eventDetails.getResults();
                // The results buttons appear when the collection has any entry. The entries
                // themselves are not read here.
                if (results != null && !results.isEmpty()) {
                    mResultButtonsLayout.setVisibility(View.VISIBLE);
                } else {
                    mResultButtonsLayout.setVisibility(View.GONE);
                }

                View vEventDetailsPlaceContainer = rootView.findViewById(R.id.event_details_place_container);

                String eventPlace = eventDetails.getLocationName();
                // The same name-then-address fallback as in onEventReceived. The map button
                // additionally needs both coordinates.
                if (eventPlace == null || eventPlace.trim().isEmpty()) {
                    eventPlace = eventDetails.getAddress();
                }
                if (eventPlace != null && !eventPlace.trim().isEmpty()) {
                    vEventDetailsPlaceContainer.setVisibility(View.VISIBLE);
                    TextView tvEventPlace = (TextView) rootView.findViewById(R.id.event_details_place);
                    tvEventPlace.setText(eventPlace);

                    String latitude = eventDetails.getLocationLat();
                    String longitude = eventDetails.getLocationLong();
                    if (latitude != null && !latitude.isEmpty() && longitude != null &&
                            !longitude.isEmpty()) {
                        mPlaceOnMapButton.setVisibility(View.VISIBLE);
                    } else {
                        mPlaceOnMapButton.setVisibility(View.GONE);
                    }
                } else {
                    vEventDetailsPlaceContainer.setVisibility(View.GONE);
                }

                String regStartAt = eventDetails.getRegistrationStartAt();
                String regEndAt = eventDetails.getRegistrationEndAt();
                View vEventDetailsRegContainer = rootView.findViewById(R.id.event_details_registration_container);

                // Registration dates follow the same rule as the event dates: both must be
                // non-null.
                if (regStartAt != null && regEndAt != null) {
                    vEventDetailsRegContainer.setVisibility(View.VISIBLE);
                    TextView tvEventDate = (TextView) rootView.findViewById(R.id.event_details_registration);
                    tvEventDate.setText(DateUtil.getDateRangeStringEventRegistration(regStartAt, regEndAt));
                } else {
                    vEventDetailsRegContainer.setVisibility(View.GONE);
                }

                String eventDescription = eventDetails.getDescription();
                View vEventDescriptionContainer = rootView.findViewById(R.id.event_details_description_container);

                if (eventDescription != null && !eventDescription.isEmpty()) {
                    vEventDescriptionContainer.setVisibility(View.VISIBLE);
                    TextView tvEventDescription = (TextView) vEventDescriptionContainer.findViewById(R.id.event_details_description);
                    tvEventDescription.setText(eventDescription);

                } else {
                    vEventDescriptionContainer.setVisibility(View.GONE);
                }

                String eventProgram = eventDetails.getProgram();
                View vEventProgramContainer = rootView.findViewById(R.id.event_details_program_container);
                // The program has two containers, which are always shown or hidden together.
                View vEventProgramContainer2 = rootView.findViewById(R.id.event_details_program_container2);

                if (eventProgram != null && !eventProgram.isEmpty()) {
                    vEventProgramContainer.setVisibility(View.VISIBLE);
                    vEventProgramContainer2.setVisibility(View.VISIBLE);
                    TextView tvEventProgram = (TextView) vEventProgramContainer.findViewById(R.id.event_details_program);
                    tvEventProgram.setText(eventProgram);

                } else {
                    vEventProgramContainer.setVisibility(View.GONE);
                    vEventProgramContainer2.setVisibility(View.GONE);
                }

                // The contacts are copied into an ArrayList so they can be read by position. A
                // null collection hides the section.
                List<Contact> eventContacts = null;
                if (eventDetails.getContacts() != null) {
                    eventContacts = new ArrayList<Contact>(eventDetails.getContacts());
                }
                View vEventContactsContainer = rootView.findViewById(R.id.event_details_organizers_container);

                if (eventContacts != null && !eventContacts.isEmpty()) {
                    vEventContactsContainer.setVisibility(View.VISIBLE);
                    // Old rows are removed first, so a repeated populateFields does not duplicate
                    // organizers.
                    mOrganizersLayout.removeAllViews();

                    for (int i = 0; i < eventContacts.size(); i++) {
                        EventContactView contactView = new EventContactView(getActivity());
                        contactView.setContact(eventContacts.get(i));
                        contactView.setListener(this);
                        mOrganizersLayout.addView(contactView);
                    }
                } else {
                    vEventContactsContainer.setVisibility(View.GONE);
                }

                List<EventLink> eventLinks = null;
                if (eventDetails.getLinks() != null) {
                    eventLinks = new ArrayList<EventLink>(eventDetails.getLinks());
                }
                View vEventLinksContainer = rootView.findViewById(R.id.event_details_links_container);

                if (eventLinks != null && !eventLinks.isEmpty()) {
                    vEventLinksContainer.setVisibility(View.VISIBLE);
                    // The same clear-then-add step as for organizers keeps the links from
                    // duplicating.
                    mLinksLayout.removeAllViews();

                    for (int i = 0; i < eventLinks.size(); i++) {
                        EventLinkView eventLinkView = new EventLinkView(getActivity());
                        eventLinkView.setLink(eventLinks.get(i));
                        eventLinkView.setListener(this);
                        mLinksLayout.addView(eventLinkView);
                    }
                } else {
                    vEventLinksContainer.setVisibility(View.GONE);
                }
            }

            // A parent id of 0 means no parent. Otherwise the parent header is shown and the
            // parent is requested with fromDB false, and onEventReceived tells that answer apart
            // by its id.
            if (event.getParentId() != 0) {
                mLayoutParent.setVisibility(View.VISIBLE);
                EventDetailsService.getInstance().getEventDetails(event.getParentId(), false, this);
            }
            // The container appears when there are sub-events or the user may create one.
            // Sub-events are read by id from the database and handed to onEventsReceived; a null
            // id array skips that read.
            if (event.getSubEventsCount() > 0 || event.isCreateSubEventActionEnabled()) {
                rootView.findViewById(R.id.event_details_related_list_container)
                        .setVisibility(View.VISIBLE);
                int[] subEventIds = event.getSubEventIds();
                if (subEventIds != null) {
                    EventListService.getInstance().getEventsListForIdsFromDb(
                            subEventIds, false, this);
                }

                View createNewContainer = rootView.findViewById(R.id.event_details_create_new);
                if (event.isCreateSubEventActionEnabled()) {
                    createNewContainer.setVisibility(View.VISIBLE);
                    // The click checks the network at click time and uses mEvent rather than
                    // event, so the host chooser opens for the event currently shown.
                    createNewContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                if(mEvent != null) {
                                    ChooseHostFragment fragment = ChooseHostFragment.newInstance(mEvent.getId());
                                    addFragment(fragment, true);
                                }
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.error_no_connection),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    createNewContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onEventsReceived(List<Event> eventList, boolean isFromDb) {

        mChildEvents.removeAllViews();
        for (int i = 0; i < eventList.size(); ++i) {
            EventView eventView = new EventView(getActivity());
            eventView.setData(eventList.get(i), mEvent);
            eventView.setOnEventClickListener(this);
            mChildEvents.addView(eventView);
        }
    }

    @Override
    public void onEventClick(Event event) {
        Fragment fragment = newInstance(event.getId(), event.getName(), true,
                mEvent.isFollowing(), mEvent.isParticipating(), mEvent.isEditable());
        addFragment(fragment, true);
    }

    @Override
    public boolean isSideMenuToggleEnabled() {
        return false;
    }

    @Override
    public void onCall(Contact organizer) {
        if (organizer.getPhone() != null && !organizer.getPhone().isEmpty()) {
            showConfirmCallDialog(organizer);
        }
    }

    /**
     * Only the confirm button dials. The message is formatted with the organizer's name.
     */
    private void showConfirmCallDialog(final Contact organizer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = String.format(getString(R.string.dialog_confirm_call_message), organizer.getName());
        builder.setTitle(R.string.dialog_confirm_call_title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_button_call,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                callContact(organizer);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.dialog_button_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        builder.show();
    }

    @Override
    public void onSendSms(final Contact organizer) {
        boolean isPhoneAvailable = (organizer.getPhone() != null && !organizer.getPhone().isEmpty());
        boolean isEmailAvailable = (organizer.getEmail() != null && !organizer.getEmail().isEmpty());
        if (isPhoneAvailable) {
            if (isEmailAvailable) {
                showWriteMessageChooserDialog(organizer);
            } else {
                showConfirmSmsDialog(organizer);
            }
        } else if (isEmailAvailable) {
            showConfirmEmailDialog(organizer);
        }
    }

    /**
     * Item 0 is SMS and item 1 is email, in the order of the options array.
     */
    private void showWriteMessageChooserDialog(final Contact organizer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String[] options = {getString(R.string.dialog_option_send_sms),
                getString(R.string.dialog_option_send_email)};
        String title = String.format(getString(R.string.dialog_write_message_chooser),
                organizer.getName());
        builder.setTitle(title)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                sendSmsToContact(organizer);
                                break;
                            case 1:
                                sendEmailToContact(organizer);
                                break;
                        }
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    private void showConfirmSmsDialog(final Contact organizer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = String.format(getString(R.string.dialog_confirm_sms_message), organizer.getName());
        builder.setTitle(R.string.dialog_confirm_sms_title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_button_proceed,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                sendSmsToContact(organizer);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.dialog_button_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        builder.show();
    }

    private void showConfirmEmailDialog(final Contact organizer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = String.format(getString(R.string.dialog_confirm_email_message), organizer.getName());
        builder.setTitle(R.string.dialog_confirm_email_title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_button_proceed,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                sendEmailToContact(organizer);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.dialog_button_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        builder.show();
    }


    private void callContact(Contact organizer) {
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        Intent phoneCallIntent = new Intent(Intent.ACTION_DIAL);
        phoneCallIntent.setData(Uri.parse("tel:" + organizer.getPhone()));
        startActivity(phoneCallIntent);
    }

    private void sendSmsToContact(Contact organizer) {
        // An smsto: URI with an empty sms_body extra opens a messaging app addressed to the phone
        // number.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("smsto:" + organizer.getPhone()));
        sendIntent.putExtra("sms_body", "");
        startActivity(sendIntent);
    }

    private void sendEmailToContact(Contact organizer) {
        // A mailto: URI with ACTION_SENDTO opens an email app addressed to the contact.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + organizer.getEmail()));
        startActivity(sendIntent);
    }

    @Override
    public void onLinkClicked(EventLink link) {
        showOpenInBrowserDialog(link);
    }

    private void showOpenInBrowserDialog(final EventLink link) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.dialog_open_in_browser_title))
                .setMessage(R.string.dialog_open_in_browser_message)
                .setCancelable(true)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                openLinkInBrowser(link);
                            }
                        })
                .setNegativeButton(R.string.button_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        builder.show();
    }

    private void openLinkInBrowser(EventLink link) {
        // A null or empty URL opens nothing. Otherwise ACTION_VIEW lets the system pick the app.
        String url = link.getUrl();
        if (url != null && !url.isEmpty()) {
            Uri uri = Uri.parse(url);
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(launchBrowser);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.event_details_button_live_results:
                startLiveResultsClassificationFragment();
                break;
            case R.id.event_details_button_results:
                startResultsClassificationFragment();
                break;
            case R.id.event_details_tab_details:
                // The details tab reloads the event with fromDB false each time it is tapped.
                switchMode(Mode.DETAILS);
                updateEventDetails(false);
                break;
            case R.id.event_details_tab_discussion:
                // The discussion tab opens only for a loaded event with comments enabled, and
                // reloads the comments each time.
                if (mEvent != null && mEvent.isCommentsEnabled()) {
                    switchMode(Mode.DISCUSSION);
                    updateComments();
                } else {
                    showCommentsDisabledDialog();
                }
                break;
            case R.id.event_details_tab_participants:
                // The participants tab checks that registration is enabled, which is a different
                // flag from the registration-active flag that gates joining.
                if (mEvent != null && mEvent.getEventDetails() != null &&
                        mEvent.getEventDetails().isRegistrationEnabled()) {
                    switchMode(Mode.PARTICIPANTS);
                    updateEventParticipants();
                } else {
                    showParticipantsDisabledDialog();
                }
                break;
            // Both the send icon and its caption send the comment.
            case R.id.event_details_button_comment:
            case R.id.event_details_button_comment_caption:
                sendMessage();
                break;
            case R.id.event_details_place_map:
                showOpenWithMapDialog();
                break;
            case R.id.event_details_link_start_conversation:
                // This shows the input box without switching tabs; switchMode hides it again
                // outside DISCUSSION.
                mInputBox.setVisibility(View.VISIBLE);
                break;
            case R.id.event_details_edit_link:
                onEditAction();
                break;
        }
    }

    /**
     * The keyboard is hidden first, even when offline. Empty text is ignored, while
     * whitespace-only text is still sent. The text is shown at once through addCommentToList,
     * before the server answers, and onCommentPosted then reloads the list from the service.
     */
    private void sendMessage() {
        hideSoftwareKeyboard();
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            String text = mCommentEditText.getText().toString();
            if (!text.isEmpty()) {
                CommentService.getInstance().postComment(mEventId, text, this);
                mCommentEditText.setText("");
                addCommentToList(text);
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
        }
    }

    private void hideSoftwareKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the edit text's window token, so this needs the comments views to have been set up.
        imm.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);
    }

    /**
     * Highlights the chosen tab and shows only its container. It needs getView to be non-null, so
     * calls before the view exists do nothing. Both id arrays list the tabs in the same order as
     * Mode, but the loops compare ids only, so order does not matter.
     */
    private void switchMode(Mode mode) {
        View view = getView();
        if (view != null) {
            int selectedTabId = 0;
            int selectedContainerId = 0;
            int[] tabContainerIds = {R.id.event_details_container, R.id.event_discussions_container,
                    R.id.event_participants_container};
            int[] tabIds = {R.id.event_details_tab_details, R.id.event_details_tab_discussion,
                    R.id.event_details_tab_participants};
            switch (mode) {
                case DETAILS:
                    selectedTabId = R.id.event_details_tab_details;
                    selectedContainerId = R.id.event_details_container;
                    mInputBox.setVisibility(View.GONE);
                    break;
                case DISCUSSION:
                    selectedTabId = R.id.event_details_tab_discussion;
                    selectedContainerId = R.id.event_discussions_container;
                    mInputBox.setVisibility(View.VISIBLE);
                    // In DISCUSSION the scroll view moves to its end, where the newest comments
                    // and the input box are.
                    scrollViewToBottom();
                    break;
                case PARTICIPANTS:
                    selectedTabId = R.id.event_details_tab_participants;
                    selectedContainerId = R.id.event_participants_container;
                    mInputBox.setVisibility(View.GONE);
                    break;
            }

            // The padding is set again after each background change, so all tabs and containers
            // keep the same spacing whatever the drawable brings.
            int padding = (int) getResources().getDimension(R.dimen.middle_horiz_margin);
            for (int id : tabIds) {
                View tab = view.findViewById(id);
                if (tab != null) {
                    tab.setBackgroundResource(id == selectedTabId ? R.drawable.tab_selected : R.color.form_background);
                    tab.setPadding(padding, padding, padding, padding);
                }
            }

            for (int id : tabContainerIds) {
                View tabContainer = view.findViewById(id);
                if (tabContainer != null) {
                    tabContainer.setVisibility(id == selectedContainerId ? View.VISIBLE : View.GONE);
                    tabContainer.setPadding(padding, padding, padding, padding);
                }
            }
        }
    }

    private void showEventOnMap() {
        // Passes the location name even when the screen showed the address instead, together with
        // the raw coordinate strings from the details.
        EventDetails eventDetails = mEvent.getEventDetails();
        String latitude = eventDetails.getLocationLat();
        String longitude = eventDetails.getLocationLong();
        MapUtils.showItemOnMap(this, eventDetails.getLocationName(), latitude, longitude);
    }

    private void startLiveResultsClassificationFragment() {
        // The arguments are built here rather than by a factory, with the id stored under this
        // class's KEY_EVENT_ID key.
        Fragment fragment = new LiveClassificationsListFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putInt(KEY_EVENT_ID, mEventId);

        addFragment(fragment, true);
    }

    private void startResultsClassificationFragment() {
        // The results screen receives only the event id.
        addFragment(ClassificationsListFragment.newInstance(mEventId), true);
    }

    @Override
    public void onError(String message) {
        super.onError(message);
        // This can run for any failed service call, including before the comments views exist or
        // after the screen has been left. It turns off every spinner and, while the screen is
        // shown, restores the action buttons from the last known event state.
        if(mCommentsProgressBar != null) {
            mCommentsProgressBar.setVisibility(View.GONE);
        }
        if (getActivity() == null) {
            return;
        }
        getActivity().setProgressBarIndeterminateVisibility(false);
        // Without an event, only the edit button is updated, and isEditActionEnabled then hides
        // it.
        if (mEvent != null) {
            updateCustomIcon(mEvent.isFollowing());
            updateParticipateLabel(mEvent.isParticipating());
        }
        updateEditIcon(isEditActionEnabled());
    }

    /**
     * The server response is the source of truth for follow and participation state. While the
     * screen is shown, home is refreshed so that its lists reflect the change.
     */
    private void processFollowParticipateResponse(EventFollowParticipateResponse result) {
        // mEvent is updated first because updateCustomIcon and updateParticipateLabel decide
        // visibility through isCustomActionEnabled and isTextActionEnabled, which read mEvent.
        if (mEvent != null) {
            mEvent.setFollowing(result.isFollowing());
            mEvent.setParticipating(result.isParticipation());
        }
        // Nothing is shown when the screen has been left before the answer came.
        if (getActivity() == null) {
            return;
        }
        // The icons are set from the response values, which now match mEvent.
        updateCustomIcon(result.isFollowing());
        updateParticipateLabel(result.isParticipation());
        ((MainActivity)getActivity()).refreshHomeFragment();
    }

    @Override
    public void onEventFollowed(EventFollowParticipateResponse result) {
        processFollowParticipateResponse(result);
    }

    @Override
    public void onEventUnfollowed(EventFollowParticipateResponse result) {
        if (getActivity() != null) {
            ((MainActivity)getActivity()).showCustomActionButton(true);
        }
        processFollowParticipateResponse(result);
    }

    @Override
    public void onEventJoined(EventFollowParticipateResponse result) {
        if (getActivity() != null) {
            ((MainActivity)getActivity()).showCustomActionButton(false);
        }
        processFollowParticipateResponse(result);
    }

    @Override
    public void onEventLeft(EventFollowParticipateResponse result) {
        processFollowParticipateResponse(result);
    }

    @Override
    public boolean isPreviousFragmentWithCustomAction() {
        return mIsSubEvent;
    }

    /**
     * Builds a local Comment with only its content and owner flag set. It goes into the adapter
     * but not into mComments.
     */
    public void addCommentToList(String text) {
        Comment newComment = new Comment();
        newComment.setContent(text);
        newComment.setCommentOwner(true);
        mCommentsAdapter.add(newComment);
        updateCommentsList();
    }

    @Override
    public void onCommentsReceived(boolean isFromDb, List<Comment> comments) {
        // The spinner is hidden only for an answer that is not from the database; a database
        // answer leaves it spinning.
        if (!isFromDb) {
            mCommentsProgressBar.setVisibility(View.GONE);
        }
        // Collections.reverse reorders the received list in place. The adapter is then refilled
        // from it, which drops any comments added locally by sendMessage.
        Collections.reverse(comments);
        mComments = comments;
        mCommentsAdapter.clear();
        mCommentsAdapter.addAll(mComments);
        updateCommentsList();
    }

    @Override
    public void onParticipantsReceived(boolean isFromDb, List<Participant> participants) {
        // As with comments, a database answer leaves the participants spinner visible.
        if (!isFromDb) {
            mParticipantsProgressBar.setVisibility(View.GONE);
        }
        // Names are sorted by first name, then by last name, ignoring case. A null name sorts after
        // every name. Collections.sort is stable, so equal entries keep their received order.
        Collections.sort(participants, new Comparator<Participant>() {
            @Override
            public int compare(Participant lhs, Participant rhs) {
                // Example: ("Anna", null) against ("anna", "Berg") has equal first names ignoring
                // case and exactly one null last name, so the result is 1 and Anna without a last
                // name sorts after. Two null first names, or equal first names with both last
                // names null, compare as 0.
                int result = 0;
                if (lhs.getFirstName() != null && rhs.getFirstName() != null) {
                    if (lhs.getFirstName().equalsIgnoreCase(rhs.getFirstName())) {
                        if (lhs.getLastName() != null && rhs.getLastName() != null) {
                            result = lhs.getLastName().compareToIgnoreCase(rhs.getLastName());
                        } else if ((lhs.getLastName() == null) != (rhs.getLastName() == null)) {
                            result = lhs.getLastName() == null ? 1 : -1;
                        }
                    } else {
                        result = lhs.getFirstName().compareToIgnoreCase(rhs.getFirstName());
                    }
                } else if ((lhs.getFirstName() == null) != (rhs.getFirstName() == null)) {
                    result = lhs.getFirstName() == null ? 1 : -1;
                }
                return result;
            }
        });
        // The sorted list replaces the adapter's content completely.
        mParticipants = participants;
        mParticipantAdapter.clear();
        mParticipantAdapter.addAll(mParticipants);
        updateParticipantsList();
    }

    private void updateCommentsList() {
        // The empty view is chosen from the adapter's content rather than mComments, so a locally
        // added comment also hides it.
        mCommentsAdapter.notifyDataSetChanged();
        boolean isEmptyList = mCommentsAdapter.isEmpty();

        if (isEmptyList) {
            mCommentsEmptyView.setVisibility(View.VISIBLE);
        } else {
            mCommentsEmptyView.setVisibility(View.GONE);
        }

        scrollViewToBottom();
    }

    private void updateParticipantsList() {
        // The same empty-view rule as for comments, without scrolling.
        mParticipantAdapter.notifyDataSetChanged();
        boolean isEmptyList = mParticipantAdapter.isEmpty();

        if (isEmptyList) {
            mParticipantsEmptyView.setVisibility(View.VISIBLE);
        } else {
            mParticipantsEmptyView.setVisibility(View.GONE);
        }
    }

    private void scrollViewToBottom() {
        if (mMainScrollView != null) {
            // The scroll is posted to the view's queue, so it runs after pending layout and
            // reaches the end of any rows just added.
            mMainScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mMainScrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    @Override
    public void onEditAction() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            if(mEvent != null) {
                EventCrudWebFragment fragment = EventCrudWebFragment.newInstance(
                        mEvent.getEditUrl(), getString(R.string.event_edit_title), mEvent.getImageUrl());
                addFragment(fragment, true);
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCommentPosted(Comment comment) {
        updateComments();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mSendCommentButton.setBackgroundResource(mCommentEditText.getText().toString().isEmpty() ?
                R.drawable.button_comment_inactive : R.drawable.selector_button_comment);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onWeatherForecastReceived(WeatherForecast forecast) {
        // Dropped when the screen has left, as populateFields does.
        if(forecast != null && getView() != null) {
            // The forecast is narrowed to the event's start-to-end range. When no entries fall in
            // it, the weather box is hidden.
            Date startDate = DateUtil.getDateFromEventString(mEvent.getStartAt());
            Date endDate = DateUtil.getDateFromEventString(mEvent.getEndAt());
            List<WeatherItem> weatherItems = forecast.getWeatherDetailsForDateRange(
                    startDate, endDate);
            if (!weatherItems.isEmpty()) {
                mWeatherListView.removeAllViews();

                Calendar cStart = DateUtil.getGmtCalendarForDate(startDate);
                Calendar cEnd = DateUtil.getGmtCalendarForDate(endDate);

                // Days are compared in GMT by day of year. For example, a start on 10 June and an
                // end on 12 June differ, so dates are shown even with a single forecast item.
                boolean isMultiDayEvent = cStart.get(Calendar.DAY_OF_YEAR) != cEnd.get(Calendar.DAY_OF_YEAR);
                boolean showDateInformation = weatherItems.size() > 1 || isMultiDayEvent;

                for (int i = 0; i < weatherItems.size(); ++i) {
                    WeatherItemView weatherItemView = new WeatherItemView(getActivity());
                    // The third argument is a 1-based position when dates are shown and 0
                    // otherwise. Three items give 1, 2 and 3, while one item for a one-day event
                    // gives 0.
                    weatherItemView.setData(weatherItems.get(i), mEvent, showDateInformation ? i + 1 : 0);
                    mWeatherListView.addView(weatherItemView);
                }
                mWeatherContainer.setVisibility(View.VISIBLE);
            } else {
                mWeatherContainer.setVisibility(View.GONE);
            }
        } else {
            // A null forecast, or a screen already left, hides the weather box.
            mWeatherContainer.setVisibility(View.GONE);
        }
    }
}
