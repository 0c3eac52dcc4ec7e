/*
 * Keeps a local FilterStore in step with the filtered-app list held in a Firebase Realtime
 * Database. refresh first reads a remote refresh tag and downloads the full list only when the tag
 * is newer than the stored one or no tag is stored yet. applyFilteredApps then replaces the
 * store's contents with the parsed JSON. A syncing flag blocks overlapping refreshes, and
 * lastSyncTime limits checks to one per hour while a tag is stored. Both database reads are
 * asynchronous, and each listener path ends in finishSync, which clears the flag.
 */
package com.brilavan.android.screenbuddy.controller;

import android.content.Context;
import android.os.SystemClock;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.brilavan.android.screenbuddy.ValueParser;
import com.brilavan.android.screenbuddy.data.FilterStore;

import app.util.FileLogger;

import java.util.Map;

public class FilteredAppSyncHelper
{
    private Context context = null;
    private FilterStore filterStore = null;
    private FirebaseHelper firebaseHelper = null;
    /**
     * Time of the last successful sync on SystemClock.elapsedRealtime (milliseconds since boot),
     * null until the first success; changing the wall clock does not shift the one-hour window.
     */
    private Long lastSyncTime = null;
    /**
     * True from the start of refresh until a listener calls finishSync; a refresh called meanwhile
     * returns at once.
     */
    private boolean syncing = false;
    private FileLogger logger = new FileLogger("ScreenBuddy-FilteredAppSyncHelper");

    protected FilteredAppSyncHelper(Context context, FilterStore filterStore)
    {
        this.context = context;
        this.filterStore = filterStore;
    }

    /**
     * Parses data as a JSON object, clears the store, and puts each key with its value converted
     * by ValueParser.parse. Only then does it record refreshTag, so later refreshes compare
     * against it. Any exception is logged and yields false. A null data is one case: Gson returns
     * null and size() throws. A failure before setRefreshTag keeps the previous tag, so the next
     * refresh downloads again.
     */
    private synchronized boolean applyFilteredApps(long refreshTag, String data)
    {
        try
        {
            Map<String, String> filteredApps = new Gson().fromJson(data, Map.class);


            logger.debug("filteredApps size = " + filteredApps.size());

            filterStore.clear();

            for (String currentKey : filteredApps.keySet())
            {
                logger.debug("update key = " + currentKey + ", result = " + filterStore.put(currentKey, ValueParser.parse(filteredApps.get(currentKey))));
            }


            filterStore.setRefreshTag(refreshTag);


            return true;
        }
        catch (Exception e)
        {
            logger.errorWithThrowable("refresh, data", e);
        }

        return false;
    }

    /**
     * Only a successful apply or an up-to-date check restarts the one-hour window; failures leave
     * lastSyncTime as it was so the next refresh retries.
     */
    private synchronized void finishSync(boolean appliedFilters)
    {
        if (appliedFilters)
        {
            lastSyncTime = SystemClock.elapsedRealtime();
        }

        syncing = false;
    }

    protected void refresh()
    {
        if (!syncing)
        {
            syncing = true;
        }
        else
        {
            return;
        }

        final long currentTime = SystemClock.elapsedRealtime();
        boolean shouldProceed = true;

        // Skips the network when the last success was under an hour ago (1000*60*60 = 3,600,000
        // ms) and a tag is stored. For example, a success at elapsed time 10,000,000 ms suppresses
        // refreshes until 13,600,000 ms. Without a stored tag the check always proceeds.
        if( lastSyncTime != null && currentTime - lastSyncTime < 1000 * 60 * 60 && filterStore.getRefreshTag() != null )
        {
            shouldProceed = false;
        }
        else
        {
            logger.debug("refresh (shouldProceed), m_lastSyncTime = " + lastSyncTime + ", refreshTag = " + filterStore.getRefreshTag());
        }

        if( !shouldProceed )
        {
            syncing = false;
            return;
        }


        // Created on the first refresh that passes the time check and reused afterwards.
        if( firebaseHelper == null )
        {
            firebaseHelper = new FirebaseHelper(context, null);
        }

        FirebaseDatabase databaseInstance = firebaseHelper.getDatabaseInstance();

        if( databaseInstance == null )
        {
            return;
        }


        DatabaseReference myRef = databaseInstance.getReferenceFromUrl("https://app-backend.example/filtered_apps/refresh_tag");

        myRef.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                logger.debug("refresh (onCancelled), error = " + databaseError);

                finishSync(false);
            }

            @Override
            public void onDataChange(final DataSnapshot snapshot)
            {
                // A missing node yields a null tag.
                final Long refreshTag = snapshot.getValue(Long.class);

                logger.debug("refresh (onDataChange), refreshTag = " + refreshTag);

                // Downloads when no tag is stored or the remote tag is strictly larger. For
                // example, stored 5 and remote 5 counts as up to date, while remote 6 triggers a
                // download. A null remote tag with a stored tag also counts as up to date.
                if( filterStore.getRefreshTag() == null || (refreshTag != null && refreshTag > filterStore.getRefreshTag()) )
                {
                    DatabaseReference myRef = databaseInstance.getReferenceFromUrl("https://app-backend.example/filtered_apps/data");

                    myRef.addListenerForSingleValueEvent(new ValueEventListener()
                    {
                        @Override
                        public void onCancelled(DatabaseError databaseError)
                        {
                            logger.error("refresh (onCancelled), error = " + databaseError);

                            finishSync(false);
                        }

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot)
                        {
                            final String data = dataSnapshot.getValue(String.class);

                            logger.debug("refresh (onDataChange), data = " + data);

                            // The tag stored is the one from the outer read, so tag and data come
                            // from two separate reads.
                            finishSync(applyFilteredApps(refreshTag, data));
                        }
                    });
                }
                else
                {
                    logger.debug("refresh (up to date), size = " + filterStore.size());

                    finishSync(true);
                }
            }
        });
    }
}
