/*
 * Keeps the user's call forwarding rules in memory, in a local SQLite table and in step with the
 * server. A general list holds every rule, and four child lists split it by condition (always,
 * unanswered, unreachable, busy). recreateListsByCondition fills the children from a list and
 * renumbers their priorities, and recreateGeneralListFromChildren joins them back. A fetch task
 * downloads the server rules, wipes the table and stores them as synced. A sync task writes the
 * children to the table, then deletes, creates and edits rules on the server and marks every row
 * synced or not. Methods that open the database are synchronized on the manager.
 */
package ru.bralelix.rtuclient.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.common.Utils;
import ru.bralelix.rtuclient.core.api.exceptions.RtuApiException;
import ru.bralelix.rtuclient.data.gateways.CallForwardingGateway;
import ru.bralelix.rtuclient.data.providers.network_state.NetworkStateProvider;
import ru.bralelix.rtuclient.model.RtuCallForwardingInfo;
import ru.bralelix.rtuclient.model.db.CallForwardingDbHelper;

public class CallForwardingManager {
    private final CallForwardingGateway callForwardingGateway;
    private final NetworkStateProvider networkStateProvider;

    /**
     * Holds every rule. It is rebuilt from the database, the server or the child lists, and
     * several places replace it with a new object, so a reference taken earlier can go stale.
     */
    private ArrayList<RtuCallForwardingInfo> mRtuCallForwardingsList = new ArrayList<>();
    /**
     * Child lists by condition. After recreateListsByCondition each is in descending priority
     * order, with priorities renumbered as multiples of 100. The getters hand out these same
     * objects, so edits to them change the manager's state.
     */
    private ArrayList<RtuCallForwardingInfo> mRtuCallForwardingsAlwaysConditionList = new ArrayList<>();
    private ArrayList<RtuCallForwardingInfo> mRtuCallForwardingsUnansweredConditionList = new ArrayList<>();
    private ArrayList<RtuCallForwardingInfo> mRtuCallForwardingsUnreachableConditionList = new ArrayList<>();
    private ArrayList<RtuCallForwardingInfo> mRtuCallForwardingsBusyConditionList = new ArrayList<>();

    private final CallForwardingDbHelper dbHelper;
    private final Context context;

    /**
     * Holds the running fetch or sync task; each is set back to null in its own onPostExecute.
     */
    private GetCallForwardingsSettingTask mGetCallForwardingsTask;
    private SyncCallForwardingsSettingTask mSyncCallForwardingsSettingTask;

    public CallForwardingManager(Context context, NetworkStateProvider networkStateProvider,
                                 CallForwardingGateway callForwardingGateway) {
        this.context = context;
        this.networkStateProvider = networkStateProvider;
        this.callForwardingGateway = callForwardingGateway;
        // The helper gets the application context, so it holds no reference to the context passed
        // in.
        this.dbHelper = new CallForwardingDbHelper(context.getApplicationContext());
    }

    /**
     * Joins the children in the fixed order always, unanswered, unreachable, busy, so a rule's
     * position depends first on its condition and then on its place in that child. The result is a
     * new list, but the items in it are shared, not copied.
     */
    private ArrayList<RtuCallForwardingInfo> recreateGeneralListFromChildren() {
        ArrayList<RtuCallForwardingInfo> newList = new ArrayList<>();
        if (!mRtuCallForwardingsAlwaysConditionList.isEmpty()) {
            newList.addAll(mRtuCallForwardingsAlwaysConditionList);
        }
        if (!mRtuCallForwardingsUnansweredConditionList.isEmpty()) {
            newList.addAll(mRtuCallForwardingsUnansweredConditionList);
        }
        if (!mRtuCallForwardingsUnreachableConditionList.isEmpty()) {
            newList.addAll(mRtuCallForwardingsUnreachableConditionList);
        }
        if (!mRtuCallForwardingsBusyConditionList.isEmpty()) {
            newList.addAll(mRtuCallForwardingsBusyConditionList);
        }
        return newList;
    }

    /**
     * Rebuilds only the general list, from every row of the table in cursor order. The child lists
     * stay as they were until recreateListsByCondition runs. A null cursor leaves the general list
     * empty.
     */
    public synchronized void recreateGeneralListFromDB() {
        // query data from database
        ArrayList<RtuCallForwardingInfo> list = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = dbHelper.getCursorWithData("callforwarding", null, null,
                null, null, null, null, db);
        if (cursor != null) {
            // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so a
            // table without any of these columns fails here before any row is read.
            int idxNumberFrom = cursor.getColumnIndexOrThrow("number_from");
            int idxNumberTo = cursor.getColumnIndexOrThrow("number_to");
            int idxTimeFrom = cursor.getColumnIndexOrThrow("time_from");
            int idxTimeTo = cursor.getColumnIndexOrThrow("time_to");
            int idxGuid = cursor.getColumnIndexOrThrow("guid");
            int idxIsDefault = cursor.getColumnIndexOrThrow("is_default");
            int idxIsDaysEnabled = cursor.getColumnIndexOrThrow("is_days_enabled");
            int idxIsTimeEnabled = cursor.getColumnIndexOrThrow("is_time_enabled");
            int idxIsSync = cursor.getColumnIndexOrThrow("is_sync");
            int idxPriority = cursor.getColumnIndexOrThrow("priority");
            int idxTimer = cursor.getColumnIndexOrThrow("timer");
            int idxType = cursor.getColumnIndexOrThrow("type");
            int idxActive = cursor.getColumnIndexOrThrow("is_enabled");
            int idxCondition = cursor.getColumnIndexOrThrow("condition");
            int idxDays = cursor.getColumnIndexOrThrow("days");
            if (cursor.moveToFirst()) {
                do {
                    // Integer flags become booleans through Utils.getBoolFromInt, and the
                    // condition and type codes become enum values through their lookup methods.
                    RtuCallForwardingInfo cf = new RtuCallForwardingInfo(
                            cursor.getString(idxNumberFrom),
                            cursor.getString(idxNumberTo),
                            cursor.getString(idxTimeFrom),
                            cursor.getString(idxTimeTo),
                            cursor.getInt(idxDays),
                            Utils.getBoolFromInt(cursor.getInt(idxActive)),
                            Utils.getBoolFromInt(cursor.getInt(idxIsDaysEnabled)),
                            Utils.getBoolFromInt(cursor.getInt(idxIsTimeEnabled)),
                            RtuCallForwardingInfo.CallForwardingCondition.getCallForwardingConditionByInteger(cursor.getInt(idxCondition)),
                            cursor.getInt(idxPriority),
                            cursor.getInt(idxTimer),
                            RtuCallForwardingInfo.CallForwardingType.getCallForwardingTypeByInteger(cursor.getInt(idxType)),
                            cursor.getString(idxGuid),
                            Utils.getBoolFromInt(cursor.getInt(idxIsSync)),
                            Utils.getBoolFromInt(cursor.getInt(idxIsDefault)));
                    list.add(cf);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Closed only after the cursor, and while the manager's lock is still held, so no other
        // synchronized method can close the database during the query.
        db.close();
        mRtuCallForwardingsList.clear();
        mRtuCallForwardingsList = list;
    }

    /**
     * Maps a tab index to a child list: 0 is always, 1 unanswered, 2 unreachable, 3 busy. Any
     * other value, for example 7 or -1, falls through to the always list.
     */
    public ArrayList<RtuCallForwardingInfo> getListByType(int id) {
        switch (id) {
            case 0:
            default: return getRtuCallForwardingsAlwaysConditionList();
            case 1: return getRtuCallForwardingsUnansweredConditionList();
            case 2: return getRtuCallForwardingsUnreachableConditionList();
            case 3: return getRtuCallForwardingsBusyConditionList();
        }
    }

    /**
     * Starts a server fetch only when the network is connected. Otherwise it returns without a
     * message, unlike syncCallForwardings. The listener hears the result only through the task.
     */
    public void updateCallForwardingsList(View progressBarView, OnCallForwardingUpdatedListener listener) {
        if (networkStateProvider.isNetworkConnected()) {
            mGetCallForwardingsTask = new GetCallForwardingsSettingTask(progressBarView, listener);
            //noinspection unchecked
            mGetCallForwardingsTask.execute();
        }
    }

    /**
     * Starts a full upload of the child lists. With no network it only shows a long toast, and the
     * listener is never called.
     */
    public void syncCallForwardings(View progressBarView, OnCallForwardingUpdatedListener listener) {
        if (networkStateProvider.isNetworkConnected()) {
            mSyncCallForwardingsSettingTask = new SyncCallForwardingsSettingTask(progressBarView, listener);
            //noinspection unchecked
            mSyncCallForwardingsSettingTask.execute();
        } else {
            Toast.makeText(context, R.string.call_forwarding_sync_network_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the live child list for a condition, so edits to the result change the manager's
     * state. Any other condition value gets the general list.
     */
    public ArrayList<RtuCallForwardingInfo> getListByCondition(RtuCallForwardingInfo.CallForwardingCondition type) {
        if (type == RtuCallForwardingInfo.CallForwardingCondition.AlWAYS) {
            return getRtuCallForwardingsAlwaysConditionList();
        } else if (type == RtuCallForwardingInfo.CallForwardingCondition.BUSY) {
            return getRtuCallForwardingsBusyConditionList();
        } else if (type == RtuCallForwardingInfo.CallForwardingCondition.UNANSWERED) {
            return getRtuCallForwardingsUnansweredConditionList();
        } else if (type == RtuCallForwardingInfo.CallForwardingCondition.UNREACHABLE) {
            return getRtuCallForwardingsUnreachableConditionList();
        }
        // fall back to the general list
        return getRtuCallForwardingsList();
    }

    /**
     * Replaces the child list for one of the four conditions; any other condition is ignored. The
     * general list is not touched until it is rebuilt from the children.
     */
    public void setListByCondition(RtuCallForwardingInfo.CallForwardingCondition type, ArrayList<RtuCallForwardingInfo> list) {
        if (type == RtuCallForwardingInfo.CallForwardingCondition.AlWAYS) {
            mRtuCallForwardingsAlwaysConditionList = list;
        } else if (type == RtuCallForwardingInfo.CallForwardingCondition.BUSY) {
            mRtuCallForwardingsBusyConditionList = list;
        } else if (type == RtuCallForwardingInfo.CallForwardingCondition.UNANSWERED) {
            mRtuCallForwardingsUnansweredConditionList = list;
        } else if (type == RtuCallForwardingInfo.CallForwardingCondition.UNREACHABLE) {
            mRtuCallForwardingsUnreachableConditionList = list;
        }
    }

    /**
     * Searches the general list in order and returns the first item whose guid equals the
     * argument, or null when none does. Each item's guid must be non-null, because equals is
     * called on it.
     */
    public RtuCallForwardingInfo getCallForwardingItemByGuid(String guid) {
        for (RtuCallForwardingInfo callForwardingInfo : mRtuCallForwardingsList) {
            if (callForwardingInfo.getGuid().equals(guid)) {
                return callForwardingInfo;
            }
        }

        return null;
    }

    /**
     * The methods that open and close the shared database are synchronized: the tasks run them
     * beside the screens, and a close in one would break a query in another.
     * Returns true at the first row whose is_sync is false. An empty table returns false. The
     * cursor is closed in finally, even on the early return.
     */
    public synchronized boolean hasSyncErrorsInDb() {
        // With only one column in the projection, is_sync is read at index 0.
        String[] projection = { "is_sync" };
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = dbHelper.getCursorWithData("callforwarding", projection, null,
                null, null, null, null, db);
        try {
            if (cursor.moveToFirst()) {
                do {
                    if (!Utils.getBoolFromInt(cursor.getInt(0)))
                        return true;
                } while (cursor.moveToNext());
            }
            return false;
        } finally {
            Utils.closeCursor(cursor);
        }
    }

    /**
     * Clears the four children and refills them from the given list, or from the general list when
     * the argument is null. Items whose condition is none of the four go into no child. Each child
     * is then sorted and renumbered, which changes the priority fields on the shared items.
     */
    public void recreateListsByCondition(List<RtuCallForwardingInfo> list) {
        if (list == null) {
            list = getRtuCallForwardingsList();
        }
        mRtuCallForwardingsAlwaysConditionList.clear();
        mRtuCallForwardingsUnansweredConditionList.clear();
        mRtuCallForwardingsUnreachableConditionList.clear();
        mRtuCallForwardingsBusyConditionList.clear();
        for (int i = 0; i < list.size(); i++){
            RtuCallForwardingInfo info = list.get(i);
            if (info.getCondition() == RtuCallForwardingInfo.CallForwardingCondition.AlWAYS) {
                mRtuCallForwardingsAlwaysConditionList.add(info);
            } else if (info.getCondition() == RtuCallForwardingInfo.CallForwardingCondition.UNANSWERED) {
                mRtuCallForwardingsUnansweredConditionList.add(info);
            } else if (info.getCondition() == RtuCallForwardingInfo.CallForwardingCondition.UNREACHABLE){
                mRtuCallForwardingsUnreachableConditionList.add(info);
            } else if (info.getCondition() == RtuCallForwardingInfo.CallForwardingCondition.BUSY){
                mRtuCallForwardingsBusyConditionList.add(info);
            }
        }

        setNewPriorityForList(mRtuCallForwardingsAlwaysConditionList, true);
        setNewPriorityForList(mRtuCallForwardingsUnansweredConditionList, true);
        setNewPriorityForList(mRtuCallForwardingsUnreachableConditionList, true);
        setNewPriorityForList(mRtuCallForwardingsBusyConditionList, true);
    }

    /**
     * Sorts in place by ascending priority, then reverses, which leaves the list in descending
     * priority. The stable sort keeps equal priorities in their prior order and the reverse flips
     * it, so ties end in reverse order.
     */
    private static List<RtuCallForwardingInfo> sortCallForwardingsListByPriority(List<RtuCallForwardingInfo> list) {
        final Comparator<RtuCallForwardingInfo> comparator = new Comparator<RtuCallForwardingInfo>() {
            @Override
            public int compare(RtuCallForwardingInfo lhs, RtuCallForwardingInfo rhs) {
                return Long.valueOf(lhs.getPriority()).compareTo(Long.valueOf(rhs.getPriority()));
            }
        };
        Collections.sort(list, comparator);
        Collections.reverse(list);
        return list;
    }

    /**
     * Gives the first item size*100 and each following item 100 less, so the last item gets 100.
     * Example: priorities 5, 300 and 20 sort to 300, 20, 5 and become 300, 200 and 100. With
     * shouldSort false, the current list order decides the new numbers.
     */
    public void setNewPriorityForList(ArrayList<RtuCallForwardingInfo> list, boolean shouldSort) {
        if (shouldSort)
            sortCallForwardingsListByPriority(list);

        int size = list.size();
        if (!list.isEmpty()) {
            for (RtuCallForwardingInfo callForwardingInfo : list) {
                int newPriorityValue = size * 100;
                callForwardingInfo.setPriority(newPriorityValue);
                --size;
            }
        }
    }

    /**
     * Writes value into is_sync for the row matching each item's guid. The sync task passes 1 when
     * every server call succeeded and 0 otherwise.
     */
    private synchronized void updateIntegerDBSyncValue(ArrayList<RtuCallForwardingInfo> callForwardingList, int value) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (!callForwardingList.isEmpty()) {
            for (RtuCallForwardingInfo callForwardingInfo : callForwardingList) {
                dbHelper.updateIntField(db, "guid", callForwardingInfo.getGuid(),
                        "is_sync", value, "callforwarding");
            }
        }
        db.close();
    }

    /**
     * Writes a list into the table and makes it the new general list. With clearDb true, the list
     * is first split into children, renumbered and joined back, and rows new to the table are
     * marked synced; the fetch task clears the table first, so all its rows are new. With clearDb
     * false, an existing row is replaced only when the item is unsynced, and new items are
     * inserted as they are.
     */
    public synchronized void storeCallForwardingSettingsList(List<RtuCallForwardingInfo> list, boolean clearDb) {
        if (clearDb) {
            recreateListsByCondition(list);
            list = recreateGeneralListFromChildren();
        }

        String projection[] = { "guid" };
        String selection = "guid=?";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Cleared before the loop and refilled item by item, so the argument must not be this same
        // general list object, or it would be emptied before it is read.
        mRtuCallForwardingsList.clear();
        for (RtuCallForwardingInfo cf : list) {
            String[] selectionArgs = { cf.getGuid() };
            Cursor cursor = dbHelper.getCursorWithData("callforwarding", projection, selection,
                    selectionArgs, null, null, null, db);
            // No row has this guid yet, so the item is inserted.
            if (!cursor.moveToFirst()) {
                if (clearDb) {
                    cf.setIsSync(true);
                }
                dbHelper.insert(db, cf);
            } else {
                if (!cf.isSync()) {
                    // replace the stored row with the unsynced local copy
                    do {
                        dbHelper.remove(cf.getGuid(), db);
                        dbHelper.insert(db, cf);
                    } while (cursor.moveToNext());
                }
            }
            // Added whether it was inserted, replaced or left as stored, so the general list ends
            // up holding the given list in its order.
            mRtuCallForwardingsList.add(cf);
            cursor.close();
        }
        db.close();
    }

    private ArrayList<RtuCallForwardingInfo> getRtuCallForwardingsList() {
        return mRtuCallForwardingsList;
    }

    public ArrayList<RtuCallForwardingInfo> getRtuCallForwardingsAlwaysConditionList() {
        return mRtuCallForwardingsAlwaysConditionList;
    }

    public ArrayList<RtuCallForwardingInfo> getRtuCallForwardingsUnansweredConditionList() {
        return mRtuCallForwardingsUnansweredConditionList;
    }

    public ArrayList<RtuCallForwardingInfo> getRtuCallForwardingsUnreachableConditionList() {
        return mRtuCallForwardingsUnreachableConditionList;
    }

    public ArrayList<RtuCallForwardingInfo> getRtuCallForwardingsBusyConditionList() {
        return mRtuCallForwardingsBusyConditionList;
    }

    /**
     * Only replaces the reference; the child lists are not rebuilt from it.
     */
    public void setRtuCallForwardingsList(ArrayList<RtuCallForwardingInfo> list) {
        mRtuCallForwardingsList = list;
    }

    public void setRtuCallForwardingsAlwaysConditionList(ArrayList<RtuCallForwardingInfo> list) {
        mRtuCallForwardingsAlwaysConditionList = list;
    }

    public void setRtuCallForwardingsUnansweredConditionList(ArrayList<RtuCallForwardingInfo> list) {
        mRtuCallForwardingsUnansweredConditionList = list;
    }

    public void setRtuCallForwardingsUnreachableConditionList(ArrayList<RtuCallForwardingInfo> list) {
        mRtuCallForwardingsUnreachableConditionList = list;
    }

    public void setRtuCallForwardingsBusyConditionList(ArrayList<RtuCallForwardingInfo> list) {
        mRtuCallForwardingsBusyConditionList = list;
    }

    /**
     * Downloads the server rules on a worker thread. Then, on the UI thread, it replaces both the
     * table and the in-memory lists with them.
     */
    private class GetCallForwardingsSettingTask extends AsyncTask<Void, Void, Void> {
        View mProgressBarView;
        OnCallForwardingUpdatedListener mListener;
        /**
         * Stays null when the gateway throws; onPostExecute uses this to skip storing.
         */
        List<RtuCallForwardingInfo> mFetchedList;

        GetCallForwardingsSettingTask(View progressBarView, OnCallForwardingUpdatedListener listener) {
            mProgressBarView = progressBarView;
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            mProgressBarView.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            RtuLog.i("AsyncTask", "started " + toString());
            // Logs pool load only when the shared AsyncTask executor is a ThreadPoolExecutor, so
            // the cast cannot fail.
            if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor executor = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
                RtuLog.i("AsyncTask", "workers: " + executor.getActiveCount() + "/" + executor.getPoolSize() + "," +
                        " tasks: " + executor.getTaskCount() + "/" + executor.getCompletedTaskCount());
            }

            try {
                mFetchedList = callForwardingGateway.getCallForwardingSettings().execute();
            } catch (RtuApiException e) {
                RtuLog.e("GetCallForwardings: error", e);
                // The listener is told false from the worker thread. onPostExecute then only hides
                // the progress bar.
                mListener.onCallForwardingUpdated(false);
            }

            RtuLog.i("AsyncTask", "finished " + toString());
            if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor executor = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
                RtuLog.i("AsyncTask", "workers: " + executor.getActiveCount() + "/" + executor.getPoolSize() + "," +
                        " tasks: " + executor.getTaskCount() + "/" + executor.getCompletedTaskCount());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mFetchedList != null) {
                // The table is emptied under the manager's lock, so every fetched rule is inserted
                // as a new row and marked synced.
                mRtuCallForwardingsList.clear();
                synchronized (CallForwardingManager.this) { dbHelper.clearTable("callforwarding"); }
                storeCallForwardingSettingsList(mFetchedList, true);
                // Splits again from the general list that was just stored. Priorities are already
                // in descending order as multiples of 100, so renumbering gives the same values.
                recreateListsByCondition(null);
                // Called on the UI thread.
                mListener.onCallForwardingUpdated(true);
            }
            mProgressBarView.setVisibility(View.GONE);
            // Cleared whatever the outcome, so the next update starts a fresh task.
            mGetCallForwardingsTask = null;
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Pushes local edits on the worker thread. It stores the children in the table and compares
     * them with the server list. It then deletes, creates and edits rules on the server and
     * reports to the listener from the worker thread.
     */
    private class SyncCallForwardingsSettingTask extends AsyncTask<Void, Void, Void> {
        View mProgressBarView;
        OnCallForwardingUpdatedListener mListener;

        SyncCallForwardingsSettingTask(View progressBarView, OnCallForwardingUpdatedListener listener) {
            mProgressBarView = progressBarView;
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            mProgressBarView.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            RtuLog.i("AsyncTask", "started " + toString());
            try {
                // Rebuilt from the children so that edits made there are both stored and sent.
                mRtuCallForwardingsList = recreateGeneralListFromChildren();
                // A copy is passed because storeCallForwardingSettingsList clears the general list
                // before reading its argument.
                ArrayList<RtuCallForwardingInfo> tempList = new ArrayList<>(mRtuCallForwardingsList);
                // With clearDb false, stored rows are kept unless the item is unsynced, in which
                // case the local copy replaces them.
                storeCallForwardingSettingsList(tempList, false);

                List<RtuCallForwardingInfo> externalListToCompare = callForwardingGateway.getCallForwardingSettings().execute();

                List<RtuCallForwardingInfo> list1 = new ArrayList<>();
                List<RtuCallForwardingInfo> list2 = new ArrayList<>();
                // Items with isDefault go to list1 to be edited, and the rest go to list2 to be
                // created. Only list1 items are matched by guid against the server list, and each
                // match removes one server entry. Example: the server has A, B and C, and locally
                // A is default and D is not; then B and C are deleted, A is edited and D is
                // created.
                for (RtuCallForwardingInfo callForwardingInfo : mRtuCallForwardingsList) {
                    if (callForwardingInfo.isDefault()) {
                        list1.add(callForwardingInfo);
                        for (int i = 0; i < externalListToCompare.size(); i++) {
                            RtuCallForwardingInfo internalInfoFromServer = externalListToCompare.get(i);
                            if (callForwardingInfo.getGuid().equals(internalInfoFromServer.getGuid())) {
                                externalListToCompare.remove(i);
                                break;
                            }
                        }
                    } else {
                        list2.add(callForwardingInfo);
                    }
                }
                // server entries left without a local counterpart get deleted
                boolean ok = true;
                // Each call runs only if the previous one succeeded, in the order delete, create,
                // edit. An empty list skips its call and leaves ok unchanged.
                if (externalListToCompare.size() > 0) {
                    ok = callForwardingGateway.deleteCallForwardingSettings(externalListToCompare).execute();
                }
                if (ok)
                     if (list2.size() > 0) {
                         ok = callForwardingGateway.createCallForwardingSettings(list2).execute();
                     }
                if (ok)
                     if (list1.size() > 0) {
                         ok = callForwardingGateway.editCallForwardingSettings(list1).execute();
                     }

                // Every row of the general list gets the same is_sync value, so one failed call
                // marks all rules unsynced, which hasSyncErrorsInDb then reports.
                if (!ok) {
                    updateIntegerDBSyncValue(mRtuCallForwardingsList, 0);
                    mListener.onCallForwardingUpdated(false);
                } else {
                    updateIntegerDBSyncValue(mRtuCallForwardingsList, 1);
                    mListener.onCallForwardingUpdated(true);
                }
            } catch (RtuApiException e) {
                // A gateway error at any step reports false without touching is_sync, so the rows
                // keep the values that storeCallForwardingSettingsList left.
                RtuLog.e("SyncCallForwardings: ", e);
                mListener.onCallForwardingUpdated(false);
            }
            RtuLog.i("AsyncTask", "finished " + toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after doInBackground, whether the sync succeeded or not.
            mProgressBarView.setVisibility(View.GONE);
            mSyncCallForwardingsSettingTask = null;
            super.onPostExecute(aVoid);
        }
    }
}
