/*
 * Manages the app's local SQLite database through ORMLite. It creates a table for each model class
 * it lists, rebuilds all of them on any schema version change or on clearDatabase, and hands out
 * DAOs that are fetched on first use and cached in fields. Most save methods follow one pattern:
 * delete the stored rows that a fresh list no longer covers, then upsert each item, often inside
 * callBatchTasks, with child rows (memberships, partner units, contacts, links, series) deleted by
 * parent id and recreated. Event saves are synchronized on this helper and merge the stored mine
 * and filtered flags, which lets saveMyEvents and saveFilteredEvents share one event row between
 * two lists. Several save methods only print exceptions and return, while others, including the
 * event saves, throw them to the caller.
 */
package no.almetia.friivii.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.enums.EventCategory;
import no.almetia.friivii.models.Classification;
import no.almetia.friivii.models.Club;
import no.almetia.friivii.models.Comment;
import no.almetia.friivii.models.Contact;
import no.almetia.friivii.models.Event;
import no.almetia.friivii.models.EventDetails;
import no.almetia.friivii.models.EventFilter;
import no.almetia.friivii.models.EventHost;
import no.almetia.friivii.models.EventLink;
import no.almetia.friivii.models.EventReadStatus;
import no.almetia.friivii.models.LiveClassification;
import no.almetia.friivii.models.Membership;
import no.almetia.friivii.models.Notification;
import no.almetia.friivii.models.Offer;
import no.almetia.friivii.models.Participant;
import no.almetia.friivii.models.PartnerUnit;
import no.almetia.friivii.models.Profile;
import no.almetia.friivii.models.Result;
import no.almetia.friivii.models.Series;
import no.almetia.friivii.models.User;
import no.almetia.friivii.utils.DateUtil;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Any change to this number makes onUpgrade drop and recreate every table, so all locally
     * stored data is lost on the first open after an app update that changes it.
     */
    private static final int DATABASE_VERSION = 66;
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "friivii.db";
    /**
     * Kept so saveEvent can reach the application's settings; its application context must be a
     * FriiViiApplication, or the cast there fails.
     */
    private Context mContext;

    // the DAO object we use to access the Event table
    private Dao<Event, Integer> eventDao = null;
    /**
     * Each DAO field stays null until its getter first succeeds; a failed fetch leaves it null, so
     * that getter returns null and tries again on the next call.
     */
    private Dao<EventCategory, Integer> eventCategoryDao;
    private Dao<Classification, Integer> classificationDao = null;
    private Dao<LiveClassification, Integer> liveClassificationDao = null;
    private Dao<Contact, Integer> contactDao = null;
    private Dao<EventLink, Integer> linkDao = null;
    private Dao<EventDetails, Integer> eventDetailsDao = null;
    private Dao<Profile, Integer> profileDao = null;
    private Dao<EventFilter, Integer> eventFilterDao = null;
    private Dao<Result, Integer> resultDao = null;
    private Dao<Series, Integer> seriesDao = null;
    private Dao<User, Integer> userDao = null;
    private Dao<Comment, Integer> commentDao = null;
    private Dao<Notification, Integer> notificationDao = null;

    private Dao<EventHost, Integer> eventHostDao = null;

    private Dao<Offer, Integer> offerDao = null;
    private Dao<PartnerUnit, Integer> partnerUnitDao = null;
    private Dao<Club, Integer> clubDao = null;
    private Dao<Participant, Integer> participantDao = null;

    private Dao<Membership, Integer> membershipDao = null;


    /**
     * Passes no cursor factory; Android compares the version given here with the stored one to
     * choose between onCreate and onUpgrade.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Creation errors are rethrown unchecked, so opening the database fails instead of going
        // on with tables missing.
        try {
            createAllTables(connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, "error creating DB " + DATABASE_NAME);
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // oldVersion and newVersion are ignored: every upgrade drops all tables and rebuilds them
        // through onCreate, so no data is migrated.
        try {
            dropAllTables(connectionSource);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, "error creating DB " + DATABASE_NAME);
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Wipes all tables through the helper's own connection source; when that source is null
     * nothing happens, and a failure is rethrown unchecked after the drops have already run.
     */
    public void clearDatabase() {
        ConnectionSource source = getConnectionSource();
        if (source != null) {
            try {
                dropAllTables(source);
                createAllTables(source);
            } catch (SQLException e) {
                Log.e(TAG, "error creating DB " + DATABASE_NAME);
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Must list the same classes as dropAllTables; a class created here but not dropped there
     * would still exist on upgrade, and createTable would then fail on the existing table and make
     * onCreate throw.
     */
    private void createAllTables(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTable(connectionSource, Event.class);
        TableUtils.createTable(connectionSource, EventCategory.class);
        TableUtils.createTable(connectionSource, Contact.class);
        TableUtils.createTable(connectionSource, EventLink.class);
        TableUtils.createTable(connectionSource, EventDetails.class);
        TableUtils.createTable(connectionSource, EventReadStatus.class);
        TableUtils.createTable(connectionSource, Profile.class);
        TableUtils.createTable(connectionSource, EventFilter.class);
        TableUtils.createTable(connectionSource, Classification.class);
        TableUtils.createTable(connectionSource, LiveClassification.class);
        TableUtils.createTable(connectionSource, Result.class);
        TableUtils.createTable(connectionSource, Series.class);
        TableUtils.createTable(connectionSource, User.class);
        TableUtils.createTable(connectionSource, Comment.class);
        TableUtils.createTable(connectionSource, Notification.class);
        TableUtils.createTable(connectionSource, EventHost.class);
        TableUtils.createTable(connectionSource, Offer.class);
        TableUtils.createTable(connectionSource, PartnerUnit.class);
        TableUtils.createTable(connectionSource, Participant.class);
        TableUtils.createTable(connectionSource, Club.class);
        TableUtils.createTable(connectionSource, Membership.class);
    }

    /**
     * The true flag makes each drop ignore errors, so a table absent from an older schema does not
     * stop the rebuild.
     */
    private void dropAllTables(ConnectionSource connectionSource) throws SQLException {
        TableUtils.dropTable(connectionSource, Event.class, true);
        TableUtils.dropTable(connectionSource, EventCategory.class, true);
        TableUtils.dropTable(connectionSource, Contact.class, true);
        TableUtils.dropTable(connectionSource, EventLink.class, true);
        TableUtils.dropTable(connectionSource, EventDetails.class, true);
        TableUtils.dropTable(connectionSource, EventReadStatus.class, true);
        TableUtils.dropTable(connectionSource, Profile.class, true);
        TableUtils.dropTable(connectionSource, EventFilter.class, true);
        TableUtils.dropTable(connectionSource, Classification.class, true);
        TableUtils.dropTable(connectionSource, LiveClassification.class, true);
        TableUtils.dropTable(connectionSource, Result.class, true);
        TableUtils.dropTable(connectionSource, Series.class, true);
        TableUtils.dropTable(connectionSource, User.class, true);
        TableUtils.dropTable(connectionSource, Comment.class, true);
        TableUtils.dropTable(connectionSource, Notification.class, true);
        TableUtils.dropTable(connectionSource, EventHost.class, true);
        TableUtils.dropTable(connectionSource, Offer.class, true);
        TableUtils.dropTable(connectionSource, PartnerUnit.class, true);
        TableUtils.dropTable(connectionSource, Participant.class, true);
        TableUtils.dropTable(connectionSource, Club.class, true);
        TableUtils.dropTable(connectionSource, Membership.class, true);
    }

    /**
     * Every getter below shares this lazy pattern: getDao's SQLException is logged rather than
     * thrown and the getter returns null, so callers then fail with a NullPointerException on
     * first use of the DAO.
     */
    public Dao<Event, Integer> getEventDao() throws android.database.SQLException {
        if (eventDao == null) {
            try {
                eventDao = getDao(Event.class);
            } catch (SQLException e) {
                Log.e(TAG, "error getting DAO for " + Event.class.getSimpleName());
            }
        }
        return eventDao;
    }

    /**
     * A null return here surfaces in saveEventCategories as a NullPointerException inside its try,
     * where it is only printed.
     */
    public Dao<EventCategory, Integer> getEventCategoryDao() {
        if (eventCategoryDao == null) {
            try {
                eventCategoryDao = getDao(EventCategory.class);
            } catch (SQLException e) {
                Log.e(TAG, "error getting DAO for " + EventCategory.class.getSimpleName());
            }
        }
        return eventCategoryDao;
    }

    public Dao<EventFilter, Integer> getEventFilterDao() throws android.database.SQLException {
        if (eventFilterDao == null) {
            try {
                eventFilterDao = getDao(EventFilter.class);
            } catch (SQLException e) {
                Log.e(TAG, "error getting DAO for " + EventFilter.class.getSimpleName());
            }
        }
        return eventFilterDao;
    }

    public Dao<EventHost, Integer> getEventHostDao() throws android.database.SQLException {
        if (eventHostDao == null) {
            try {
                eventHostDao = getDao(EventHost.class);
            } catch (SQLException e) {
                Log.e(TAG, "error getting DAO for " + EventHost.class.getSimpleName());
            }
        }
        return eventHostDao;
    }

    public Dao<Offer, Integer> getOfferDao() throws android.database.SQLException {
        if (offerDao == null) {
            try {
                offerDao = getDao(Offer.class);
            } catch (SQLException e) {
                Log.e(TAG, "error getting DAO for " + Offer.class.getSimpleName());
            }
        }
        return offerDao;
    }

    public Dao<PartnerUnit, Integer> getPartnerUnitDao() throws android.database.SQLException {
        if (partnerUnitDao == null) {
            try {
                partnerUnitDao = getDao(PartnerUnit.class);
            } catch (SQLException e) {
                Log.e(TAG, "error getting DAO for " + PartnerUnit.class.getSimpleName());
            }
        }
        return partnerUnitDao;
    }

    public Dao<Comment, Integer> getCommentDao() throws android.database.SQLException {
        if (commentDao == null) {
            try {
                commentDao = getDao(Comment.class);
            } catch (SQLException e) {
                Log.e(TAG, "error getting DAO for " + Comment.class.getSimpleName());
            }
        }
        return commentDao;
    }

    public Dao<Classification, Integer> getClassificationDao() throws android.database.SQLException {
        if (classificationDao == null) {
            try {
                classificationDao = getDao(Classification.class);
            } catch (SQLException e) {
                Log.e(TAG, "error getting DAO for " + Classification.class.getSimpleName());
            }
        }
        return classificationDao;
    }

    public Dao<LiveClassification, Integer> getLiveClassificationDao() throws android.database.SQLException {
        if (liveClassificationDao == null) {
            try {
                liveClassificationDao = getDao(LiveClassification.class);
            } catch (SQLException e) {
                Log.e(TAG, "error getting DAO for " + LiveClassification.class.getSimpleName());
            }
        }
        return liveClassificationDao;
    }

    public Dao<Contact, Integer> getContactDao() throws android.database.SQLException {
        if (contactDao == null) {
            try {
                contactDao = getDao(Contact.class);
            } catch (SQLException e) {
                Log.e(TAG, "error getting DAO for " + Contact.class.getSimpleName());
            }
        }
        return contactDao;
    }

    public Dao<EventLink, Integer> getLinkDao() throws android.database.SQLException {
        if (linkDao == null) {
            try {
                linkDao = getDao(EventLink.class);
            } catch (SQLException e) {
                Log.e(TAG, "error getting DAO for " + EventLink.class.getSimpleName());
            }
        }
        return linkDao;
    }

    public Dao<EventDetails, Integer> getEventDetailsDao() throws android.database.SQLException {
        if (eventDetailsDao == null) {
            try {
                eventDetailsDao = getDao(EventDetails.class);
            } catch (SQLException e) {
                Log.e(TAG, "error getting DAO for " + EventDetails.class.getSimpleName());
            }
        }
        return eventDetailsDao;
    }

    public Dao<Profile, Integer> getProfileDao() throws android.database.SQLException {
        if (profileDao == null) {
            try {
                profileDao = getDao(Profile.class);
            } catch (SQLException e) {
                Log.e(TAG, "error getting DAO for " + Profile.class.getSimpleName());
            }
        }
        return profileDao;
    }

    /**
     * saveProfile calls this once for the delete and once per membership; after the first success
     * each call just returns the cached field.
     */
    public Dao<Membership, Integer> getMembershipDao() {
        if (membershipDao == null) {
            try {
                membershipDao = getDao(Membership.class);
            } catch (SQLException e) {
                Log.e(TAG, "error getting DAO for " + Membership.class.getSimpleName());
            }
        }
        return membershipDao;
    }

    public Dao<Result, Integer> getResultDao() throws android.database.SQLException {
        if (resultDao == null) {
            try {
                resultDao = getDao(Result.class);
            } catch (SQLException e) {
                Log.e(TAG, "error getting DAO for " + Result.class.getSimpleName());
            }
        }
        return resultDao;
    }

    public Dao<Series, Integer> getSeriesDao() throws android.database.SQLException {
        if (seriesDao == null) {
            try {
                seriesDao = getDao(Series.class);
            } catch (SQLException e) {
                Log.e(TAG, "error getting DAO for " + Series.class.getSimpleName());
            }
        }
        return seriesDao;
    }

    public Dao<User, Integer> getUserDao() throws android.database.SQLException {
        if (userDao == null) {
            try {
                userDao = getDao(User.class);
            } catch (SQLException e) {
                Log.e(TAG, "error getting DAO for " + User.class.getSimpleName());
            }
        }
        return userDao;
    }

    public Dao<Participant, Integer> getParticipantDao() throws android.database.SQLException {
        if (participantDao == null) {
            try {
                participantDao = getDao(Participant.class);
            } catch (SQLException e) {
                Log.e(TAG, "error getting DAO for " + Participant.class.getSimpleName());
            }
        }
        return participantDao;
    }


    public Dao<Notification, Integer> getNotificationDao() throws android.database.SQLException {
        if (notificationDao == null) {
            try {
                notificationDao = getDao(Notification.class);
            } catch (SQLException e) {
                Log.e(TAG, "error getting DAO for " + Notification.class.getSimpleName());
            }
        }
        return notificationDao;
    }

    public Dao<Club, Integer> getClubDao() {
        if (clubDao == null) {
            try {
                clubDao = getDao(Club.class);
            } catch (SQLException e) {
                Log.e(TAG, "error getting DAO for " + Club.class.getSimpleName());
            }
        }
        return clubDao;
    }


    // REPOSITORY METHODS: DELETE/UPDATE


    public void saveProfile(Profile profile) throws SQLException {
        // The profile is upserted before its memberships, which reference it through the
        // profile_id column.
        getProfileDao().createOrUpdate(profile);

        // delete (potential) old membership
        DeleteBuilder<Membership, Integer> dbMemberships = getMembershipDao().deleteBuilder();
        // Memberships are replaced as a set: every stored row for this profile is deleted, then
        // the current list is written, so a membership missing from the list also disappears
        // locally.
        dbMemberships.where().eq("profile_id", profile.getId());
        dbMemberships.delete();

        // add membership
        if (profile.getMemberships() != null) {
            for (Membership membership : profile.getMemberships()) {
                membership.setProfile(profile);
                getMembershipDao().createOrUpdate(membership);
            }
        }
    }

    /**
     * Upserts by the filter's id; no child rows are involved.
     */
    public void saveEventFilter(EventFilter filter) throws SQLException {
        getEventFilterDao().createOrUpdate(filter);
    }

    /**
     * Works like saveProfile: upsert the offer, delete its partner units by offer_id, then write
     * the current ones with the back-reference set; partner units are written with create, after
     * the delete has removed this offer's earlier rows.
     */
    public void saveOffer(Offer offer) throws SQLException {
        getOfferDao().createOrUpdate(offer);

        // delete (potential) old partner units associated with the offer
        DeleteBuilder<PartnerUnit, Integer> dbPartnerUnits = getPartnerUnitDao().deleteBuilder();
        dbPartnerUnits.where().eq("offer_id", offer.getId());
        dbPartnerUnits.delete();

        // add partner units
        if (offer.getPartnerUnits() != null) {
            for (PartnerUnit partnerUnit : offer.getPartnerUnits()) {
                partnerUnit.setOffer(offer);
                getPartnerUnitDao().create(partnerUnit);
            }
        }
    }

    /**
     * offers must not be null, because its size is read before any try; other failures are printed
     * and swallowed, so the caller is not told whether the list was stored.
     */
    public void saveOffers(final List<Offer> offers) {
        // first delete all that's not in the new list
        final String[] ids = new String[offers.size()];
        // The ids are collected as strings for the notIn clause; for example, offers with ids 3
        // and 9 give {"3", "9"}.
        for (int i = 0; i < offers.size(); i++) {
            ids[i] = offers.get(i).getId() + "";
        }

        DeleteBuilder<Offer, Integer> deleteBuilder = getOfferDao().deleteBuilder();
        try {
            // Only offer rows are deleted here; partner units are replaced per offer by saveOffer
            // for the offers in the list. A failed delete is printed, and the saves still run.
            deleteBuilder.where().notIn("id", (Object[]) ids);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            // All saveOffer calls run inside one callBatchTasks call; an exception in any of them
            // ends the loop and is printed, so later offers in the list are not saved.
            getOfferDao().callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    for (int i = 0; i < offers.size(); i++) {
                        saveOffer(offers.get(i));
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rules: when no row with this id exists, or its stored updatedat cannot be parsed, the event
     * and its details are upserted. Otherwise the row is updated only when updatedAt differs from
     * the stored value and the owner is not the current user. A local copy of the user's own event
     * is therefore kept over the incoming one. The mine and filtered flags of a stored row are
     * written either way: a stored flag stays set, and a flag set on the incoming event is added.
     * The details row is written in both branches only through the includeRelations block.
     * The event saves share this helper's lock, so a lone save on another thread cannot hold a DAO
     * that a list's transaction waits for while it waits for that transaction's connection.
     */
    public synchronized void saveEvent(Event event, boolean includeRelations) throws SQLException {
        // 'includeRelations' defines if relation data such as contacts, links etc should be saved
        GenericRawResults<String[]> results = getEventDao().queryRaw("SELECT updatedat FROM event" +
                " WHERE id = " + event.getId());
        // oldDate stays null for a new event and for a stored value that fails to parse, and that
        // null alone selects the insert branch below.
        Date oldDate = null;
        // One formatter from DateUtil parses both the stored text and the incoming getUpdatedAt
        // value, so both sides are read with the same pattern before their times are compared.
        SimpleDateFormat sdf = DateUtil.getSDF();

        // getFirstResult gives the first row of the raw query, or null when no event has this id;
        // res[0] is its updatedat column.
        String[] res = results.getFirstResult();
        if (res != null) {
            try {
                oldDate = sdf.parse(res[0]);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (oldDate == null) {
            // save the event
            getEventDao().createOrUpdate(event);
            // In this branch the details row is upserted even when includeRelations is false; with
            // includeRelations true it is upserted again below with the same values.
            getEventDetailsDao().createOrUpdate(event.getEventDetails());
        } else {
            // The stored mine and filtered flags are kept; the incoming copy only adds its own.
            Event stored = getEventDao().queryBuilder().selectColumns("mine", "filtered").where()
                    .idEq(event.getId()).queryForFirst();
            event.setMine(event.isMine() || stored.isMine());
            event.setFiltered(event.isFiltered() || stored.isFiltered());
            // update the event if it has changed and isn't mine
            try {
                // Example: if both dates parse to the same time, no update happens whatever the
                // owner; if they differ and the owner is not the user name from settings, the
                // whole incoming row is written. If the incoming updatedAt fails to parse, the
                // exception is printed and the row is kept, but the flag update below still runs.
                if (oldDate.getTime() != sdf.parse(event.getUpdatedAt()).getTime() && !event.getOwner().equals(((FriiViiApplication) mContext.getApplicationContext()).getSettings().getUserName())) {
                    getEventDao().update(event);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The flags are written even where the rest of the row is kept.
            UpdateBuilder<Event, Integer> flags = getEventDao().updateBuilder();
            flags.updateColumnValue("mine", event.isMine()).updateColumnValue("filtered", event.isFiltered())
                    .where().idEq(event.getId());
            // This write stores the merged flags when the update above was skipped; when the
            // update ran, it writes the same values again.
            flags.update();
        }

        // Relations are replaced wholesale: contacts and links stored under this event id are
        // deleted, then recreated from the details object.
        if (includeRelations) {
            getEventDetailsDao().createOrUpdate(event.getEventDetails());

            DeleteBuilder<Contact, Integer> dbContacts = getContactDao().deleteBuilder();
            dbContacts.where().eq("event_id", event.getId());
            dbContacts.delete();

            DeleteBuilder<EventLink, Integer> dbLinks = getLinkDao().deleteBuilder();
            dbLinks.where().eq("event_id", event.getId());
            dbLinks.delete();

            /*
           Add all to local database
         */
            if (event.getEventDetails() != null && event.getEventDetails().getContacts() != null) {
                for (Contact contact : event.getEventDetails().getContacts()) {
                    // Each contact gets the details object as its parent before create; with null
                    // details or a null contacts list nothing is added, although the old rows were
                    // already deleted.
                    contact.setEvent(event.getEventDetails());
                    getContactDao().create(contact);
                }
            }
            if (event.getEventDetails() != null && event.getEventDetails().getLinks() != null) {
                for (EventLink link : event.getEventDetails().getLinks()) {
                    link.setEvent(event.getEventDetails());
                    getLinkDao().create(link);
                }
            }
        }
    }

    /**
     * Deletes stored rows outside the collected ids, then passes every event through saveEvent
     * inside one batch call. Unlike saveMyEvents and saveFilteredEvents, this delete has no mine
     * or filtered condition. A failed delete is only printed, but batch exceptions reach the
     * caller, and a null list throws before anything runs.
     */
    public synchronized void saveEvents(final List<Event> events, final boolean includeRelations) throws Exception {
        // first delete all that's not in our list
        String[] ids = new String[events.size()];
        for (int i = 0; i < events.size(); i++) {
            ids[i] = events.get(i).getId() + " ";
        }

        DeleteBuilder<Event, Integer> deleteBuilder = getEventDao().deleteBuilder();
        try {
            deleteBuilder.where().notIn("id", (Object[]) ids);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // insert (and update)
        getEventDao().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {

                // callBatchTasks runs this callable on the calling thread, which already holds
                // this helper's lock; Java monitors are reentrant, so each synchronized saveEvent
                // call enters without blocking.
                for (int i = 0; i < events.size(); i++) {
                    saveEvent(events.get(i), includeRelations);
                }

                return null;
            }
        });
    }

    /**
     * Stores the user's own events, using the mine and filtered flags so that one row can belong
     * to this list, the filtered list, or both. The delete, the flag clearing and the saves run in
     * that order, and each save sets mine and goes through saveEvent with relations.
     */
    public synchronized void saveMyEvents(final List<Event> events) throws Exception {
        // first delete all that's not in our list
        String[] ids = new String[events.size()];
        for (int i = 0; i < events.size(); i++) {
            ids[i] = events.get(i).getId() + " ";
        }

        DeleteBuilder<Event, Integer> deleteBuilder = getEventDao().deleteBuilder();
        try {
            // This delete matches rows outside the ids that are mine and not filtered; rows that
            // are also filtered are left for the query below, and rows that are not mine are not
            // touched.
            deleteBuilder.where().notIn("id", (Object[]) ids)
                    .and().eq("mine", true)
                    .and().eq("filtered", false);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // update 'is_mine' status for events that will be saved as non-filtered
        QueryBuilder<Event, Integer> queryBuilder = getEventDao().queryBuilder();
        queryBuilder.where().notIn("id", (Object[]) ids)
                .and().eq("mine", true)
                .and().eq("filtered", true);

        // The matching rows are loaded as whole objects before the batch, so each update below
        // rewrites every column from these loaded values.
        final List<Event> filteredEvents = queryBuilder.query();
        // Clearing mine leaves these rows as filtered only, which is the case saveFilteredEvents'
        // own delete removes once they also leave the filtered list.
        getEventDao().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {

                for (int i = 0; i < filteredEvents.size(); i++) {
                    Event event = filteredEvents.get(i);
                    // The row is read from the database, so it is written back as it is, without
                    // saveEvent's rules, which keep a stored flag.
                    event.setMine(false);
                    getEventDao().update(event);
                }
                return null;
            }
        });

        // 2. insert (and update)
        getEventDao().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {

                for (int i = 0; i < events.size(); i++) {
                    Event myEvent = events.get(i);
                    // The flag is set before saving, so saveEvent stores the event as mine. For
                    // existing rows, saveEvent's update rules apply to the rest of the row.
                    myEvent.setMine(true);
                    // Relations are always saved here, so the contacts and links of each own event
                    // are replaced.
                    saveEvent(myEvent, true);
                }
                return null;
            }
        });
    }

    /**
     * Mirror of saveMyEvents for the filtered list: the delete, the flag clearing and the saves
     * run in the same order, with filtered set on each incoming event.
     */
    public synchronized void saveFilteredEvents(final List<Event> events) throws Exception {
        // first delete all that's not in our list
        String[] ids = new String[events.size()];
        for (int i = 0; i < events.size(); i++) {
            ids[i] = events.get(i).getId() + " ";
        }

        DeleteBuilder<Event, Integer> deleteBuilder = getEventDao().deleteBuilder();
        try {
            // Rows outside the ids that are filtered and not mine are deleted; rows that are also
            // mine survive, and only their filtered flag is cleared below.
            deleteBuilder.where().notIn("id", (Object[]) ids)
                    .and().eq("filtered", true)
                    .and().eq("mine", false);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // update 'is_filter' status for events that will be saved as '"is_mine" only'
        QueryBuilder<Event, Integer> queryBuilder = getEventDao().queryBuilder();
        queryBuilder.where().notIn("id", (Object[]) ids)
                .and().eq("mine", true)
                .and().eq("filtered", true);

        final List<Event> myEvents = queryBuilder.query();
        // Clearing filtered leaves these rows as mine only, which saveMyEvents' delete can remove
        // once they also leave that list.
        getEventDao().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {

                for (int i = 0; i < myEvents.size(); i++) {
                    Event event = myEvents.get(i);
                    event.setFiltered(false);
                    getEventDao().update(event);
                }
                return null;
            }
        });

        // 2. insert (and update)
        getEventDao().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {

                for (int i = 0; i < events.size(); i++) {
                    Event event = events.get(i);
                    // Setting filtered before the save makes saveEvent store the event as
                    // filtered; its merge keeps a stored mine flag, so an own event stays mine.
                    event.setFiltered(true);
                    saveEvent(event, true);
                }
                return null;
            }
        });
    }

    /**
     * Replaces all classifications of one event. A null list throws inside the batch after the old
     * rows are gone; this is caught and printed, so the event is left with no classifications.
     */
    public void saveClassifications(final int eventId, final List<Classification> classifications) {
        try {
            // delete current classifications
            List<Classification> oldList = getClassificationDao().queryForEq("eventId", eventId);
            getClassificationDao().delete(oldList);

            getClassificationDao().callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {

                    for (int i = 0; i < classifications.size(); i++) {
                        Classification classification = classifications.get(i);
                        // eventId is taken from the argument and overrides whatever the item
                        // carried, so the rows match the queryForEq used on the next save.
                        classification.setEventId(eventId);
                        getClassificationDao().createOrUpdate(classification);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same replace pattern as saveClassifications, for live classifications keyed by eventId.
     */
    public void saveLiveClassifications(final int eventId, final List<LiveClassification> classifications) {
        try {
            // delete current live classifications
            List<LiveClassification> oldList = getLiveClassificationDao().queryForEq("eventId", eventId);
            getLiveClassificationDao().delete(oldList);

            getLiveClassificationDao().callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {

                    for (int i = 0; i < classifications.size(); i++) {
                        LiveClassification liveClassification = classifications.get(i);
                        liveClassification.setEventId(eventId);
                        getLiveClassificationDao().createOrUpdate(liveClassification);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Comments of the event are replaced, not merged: a comment missing from the list is deleted
     * even if it was stored earlier, and each new one gets eventId set before its upsert.
     */
    public void saveComments(final int eventId, final List<Comment> comments) {
        try {
            // delete current comments for event
            List<Comment> oldList = getCommentDao().queryForEq("eventId", eventId);
            getCommentDao().delete(oldList);

            getCommentDao().callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {

                    for (int i = 0; i < comments.size(); i++) {
                        Comment comment = comments.get(i);
                        comment.setEventId(eventId);
                        getCommentDao().createOrUpdate(comment);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception, including a null participants list or a null DAO, is printed and swallowed,
     * so the caller cannot tell whether the event's participants were stored.
     */
    public void saveParticipants(final int eventId, final List<Participant> participants) {
        try {
            // delete current participants for event
            List<Participant> oldList = getParticipantDao().queryForEq("eventId", eventId);
            getParticipantDao().delete(oldList);

            getParticipantDao().callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {

                    for (int i = 0; i < participants.size(); i++) {
                        Participant participant = participants.get(i);
                        participant.setEventId(eventId);
                        getParticipantDao().createOrUpdate(participant);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the eventId methods above, this removes the old hosts with one DELETE on
     * parentEventId instead of loading them first; its arguments come in the order hosts, then id.
     */
    public void saveEventHosts(final List<EventHost> hosts, final int parentEventId) {
        try {
            // delete current hosts for the parent event
            DeleteBuilder<EventHost, Integer> deleteBuilder = getEventHostDao().deleteBuilder();
            deleteBuilder.where().eq("parentEventId", parentEventId);
            deleteBuilder.delete();

            getEventHostDao().callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {

                    for (int i = 0; i < hosts.size(); i++) {
                        EventHost host = hosts.get(i);
                        host.setParentEventId(parentEventId);
                        getEventHostDao().createOrUpdate(host);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveEventCategories(final List<EventCategory> categories) {
        try {
            // delete current categories
            DeleteBuilder<EventCategory, Integer> deleteBuilder = getEventCategoryDao().deleteBuilder();
            // The delete has no where clause, so the whole category table is emptied before the
            // new list is upserted; an empty list leaves no categories.
            deleteBuilder.delete();

            getEventCategoryDao().callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {

                    for (int i = 0; i < categories.size(); i++) {
                        EventCategory category = categories.get(i);
                        getEventCategoryDao().createOrUpdate(category);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A null results list skips both the delete and the save, so the stored results stay as they
     * are.
     */
    public void saveResults(final List<Result> results, int eventId, String classificationStr, Classification classification) {
        if (results != null) {
            // first delete all that's not in our list
            String[] ids = new String[results.size()];
            for (int i = 0; i < results.size(); i++) {
                ids[i] = results.get(i).getId() + "";
            }

            DeleteBuilder<Result, Integer> deleteBuilder = getResultDao().deleteBuilder();
            try {
                // The delete is limited to this event and to one result subset: a non-null
                // classificationStr selects rows by mclassificationfilter and takes precedence
                // over the classification's group, type, stage and klass; with both null, every
                // result of the event outside the list is deleted. Example: ids {"4", "7"},
                // eventId 12, a null classificationStr and a classification given delete event
                // 12's rows with other mid values that match all four fields.
                Where<Result, Integer> where = deleteBuilder.where();
                where.notIn("mid", (Object[]) ids)
                        .and()
                        .eq("meventid", eventId);

                if (classificationStr != null) {
                    where.and().eq("mclassificationfilter", classificationStr);
                } else if (classification != null) {
                    where.and()
                            .eq("mgroupfilter", classification.getGroup())
                            .and()
                            .eq("mtypefilter", classification.getType())
                            .and()
                            .eq("mstagefilter", classification.getStage())
                            .and()
                            .eq("mklassfilter", classification.getKlass());
                }

                deleteBuilder.setWhere(where);
                deleteBuilder.delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // insert (and update)
            try {
                // Each saveResult runs in one batch call; the first exception ends the loop and is
                // printed, leaving the later results unsaved.
                getResultDao().callBatchTasks(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {

                        for (int i = 0; i < results.size(); i++) {
                            saveResult(results.get(i));
                        }
                        return null;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The series are deleted before the result row is upserted, and each new series is created
     * with its back-reference. With a null series list the loop throws after both writes, so the
     * result is stored without any series.
     */
    public void saveResult(Result result) throws SQLException {
        // delete old series of the result
        DeleteBuilder<Series, Integer> deleteSeries = getSeriesDao().deleteBuilder();
        deleteSeries.where().eq("mresult_id", result.getId());
        deleteSeries.delete();

        getResultDao().createOrUpdate(result);

        // save the series object
        for (Series series : result.getSeries()) {
            series.setResult(result);
            getSeriesDao().create(series);
        }
    }

    /**
     * Clubs are replaced as a whole table: every stored club is loaded and deleted, then each new
     * one is upserted through saveClub in one batch call; errors are printed.
     */
    public void saveClubs(final List<Club> clubs) {
        try {
            // delete current clubs
            List<Club> oldList = getClubDao().queryForAll();
            getClubDao().delete(oldList);

            getClubDao().callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {

                    for (int i = 0; i < clubs.size(); i++) {
                        Club club = clubs.get(i);
                        saveClub(club);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveClub(Club club) throws SQLException {
        getClubDao().createOrUpdate(club);
    }

    /**
     * The update writes every column from this object, not just the viewed flag, so any other
     * in-memory change to the event is stored as well.
     */
    public void markEventAsViewed(Event event) throws SQLException {
        event.setViewed(true);
        getEventDao().update(event);
    }

    @Override
    public void close() {
        // After super.close, the cached DAO fields reset here make their getters fetch new DAOs on
        // next use.
        super.close();
        eventDao = null;
        eventCategoryDao = null;
        clubDao = null;
        contactDao = null;
        linkDao = null;
        eventDetailsDao = null;
        profileDao = null;
        eventFilterDao = null;
        liveClassificationDao = null;
        classificationDao = null;
        resultDao = null;
        seriesDao = null;
        userDao = null;
        notificationDao = null;
        membershipDao = null;
    }

    /**
     * Issues deletes only through the event DAO, after loading every event row; a failure is
     * printed and swallowed.
     */
    public void clearAllEvents() {
        try {
            getEventDao().delete(getEventDao().queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
