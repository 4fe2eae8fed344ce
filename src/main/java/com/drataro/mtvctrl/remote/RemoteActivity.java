/*
 * Hosts a swipeable remote-control screen with one fragment per page of the application's page
 * list. Several pages go in a ViewPager2 over a very large virtual range, and a single page goes
 * in a fixed container. The activity binds to commservice and forwards values and names from the
 * fragments, through RemoteEvents, into the service's pending fields, but only while the service
 * is bound and idle. Receivers registered in onCreate and onResume handle errors, rename results,
 * shakes and added items. Added items trigger a delayed pager rebuild on a shared single-thread
 * scheduler, which waits for drags and page locks to end.
 */
package com.drataro.mtvctrl.remote;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.remote.ui.pages.DotAdapter;
import app.remote.ui.pages.PageController;
import app.remote.ui.pages.PageLockListener;
import app.remote.ui.pages.PagerAdapter;
import app.remote.ui.pages.RemoteEvents;
import app.remote.ui.pages.RemoteFragment;

import com.drataro.mtvctrl.R;
import com.drataro.mtvctrl.commservice;
import com.drataro.mtvctrl.mtvctrl;
import com.drataro.mtvctrl.mtvctrlapp;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the sink for both fragment events and page locks, so its fields are shared by UI
 * callbacks, broadcast receivers and the scheduler thread.
 */
public class RemoteActivity extends AppCompatActivity implements RemoteEvents, PageLockListener {
    /**
     * Shows a dialog titled with the broadcast's action, and its OK button finishes the activity;
     * any exception from building or showing it is only logged.
     */
    public class RemoteErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // liveContext is cleared in onDestroy, so a broadcast arriving after destruction
                // builds no dialog.
                if (liveContext != null)
                    new AlertDialog.Builder(liveContext)
                            .setIcon(R.drawable.alert_dialog_icon)
                            .setTitle(intent.getAction())
                            .setNeutralButton(getString(R.string.ButtonOK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            })
                            .show();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * A true SUCCESS extra refreshes the value texts and returns. Missing extras or a false value
     * fall through to a dialog whose OK button only dismisses it.
     */
    public class RenameErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                boolean result = bundle.getBoolean("SUCCESS");
                if (result) {
                    refreshFromReceiver(RemoteActivity.this);
                    return;
                }
            }
            if (liveContext != null) {
                new AlertDialog.Builder(liveContext)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(intent.getAction())
                        .setNeutralButton(getString(R.string.ButtonOK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Static entry point so the inner receiver can refresh through an explicit activity reference.
     */
    public static void refreshFromReceiver(RemoteActivity activity) {
        activity.refreshFragmentTexts();
    }

    @Override
    public void onRemoteError(int channel, String error) {
        // In remoteMode the string is applied locally as the app name. Otherwise it goes to the
        // service only when it comes from the channel equal to app.controllerId.
        if (app == null) return;
        if (app.remoteMode) {
            app.setName(error);
            refreshFragmentTexts();
        }else if(channel == app.controllerId){
            commservice commService = service;
            // While the service is busy or not bound the new name is dropped, not queued.
            if (commService != null && !commService.isBusy()) {
                commService.pendingName = error;
                commService.nameChangePending = true;
                // processPending is called only after both the pending name and its flag are set.
                commService.processPending();
            }
        }
    }

    @Override
    public void onRemoteValue(int channel, int percent) {
        if (app == null) return;
        // Unlike onRemoteError, there is no remoteMode branch, and values from any channel other
        // than controllerId are ignored.
        if(channel == app.controllerId) {
            commservice commService = service;
            // While the service is busy or not bound the value is dropped, not queued.
            if (commService != null && !commService.isBusy()) {
                commService.pendingValue = percent;
                commService.valueChangePending = true;
                commService.processPending();
            }
        }
    }

    @Override
    public void onPageLock(int page, boolean lock) {
        // Locking records the page and disables swiping. Unlocking re-enables swiping only when it
        // comes from the page that locked, so an unlock from another page leaves the lock in
        // place; inputLocked also holds back deferredRefresh.
        if (lock) {
            lockedPage = page;
            pager.setUserInputEnabled(false);
            inputLocked = true;
        } else if (page == lockedPage) {
            pager.setUserInputEnabled(true);
            inputLocked = false;
        }
    }

    /**
     * Refreshes the visible remote page when a shake is detected.
     */
    public class ShakeReceiver extends BroadcastReceiver {
        public ShakeReceiver() {
        }

        /**
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pager fragments are looked up by the tag "f" plus the current pager position; a null
            // or non-RemoteFragment result fails the instanceof test and is skipped.
            if (pager.getVisibility() == View.VISIBLE) {
                int current = pager.getCurrentItem();
                String name = "f" + current;
                Fragment fragment = k().b(name);
                if (fragment instanceof RemoteFragment)
                    ((RemoteFragment) fragment).refresh();
            }
            // setupPager shows either the pager or the constructor container, so at most one of
            // these two blocks finds a fragment.
            if (constructorView.getVisibility() == View.VISIBLE) {
                Fragment fragment = k().b(RemoteFragment.CONSTRUCTOR_TAG);
                if (fragment instanceof RemoteFragment)
                    ((RemoteFragment) fragment).refresh();
            }
        }
    }

    public static int sessionCounter = 1;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next remote pages.
     */
    public ViewPager2 pager = null;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    public PagerAdapter pagerAdapter = null;

    /**
     * Stays null when the application is not an mtvctrlapp; the methods here test it before use.
     */
    public mtvctrlapp app = null;

    public RecyclerView dotIndicator = null;
    public DotAdapter dotAdapter = null;
    public commservice service;
    public View constructorView = null;

    /**
     * Set in onCreate and cleared in onDestroy; the receivers skip their dialogs while it is null.
     */
    public Context liveContext = null;
    /**
     * Set in onStop and cleared in onResume, where it decides whether the service readiness check
     * runs.
     */
    public boolean stopped = false;
    /**
     * Set in onPause and cleared in onResume; it stops the deferredRefresh loop.
     */
    public boolean paused = false;
    public boolean inputLocked = false;
    /**
     * True only while the pager is in SCROLL_STATE_DRAGGING; deferredRefresh waits for it to
     * clear.
     */
    public boolean dragging = false;
    public int lockedPage;
    /**
     * The page count used by the last setupPager call. A rebuild happens only when the app reports
     * more pages than this, so a shrinking count never rebuilds here.
     */
    public int pageCount = 0;

    public ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service2) {
            service = ((commservice.LocalBinder) service2).getService();
            // When the app is neither connected nor in remoteMode, the activity hands over to
            // mtvctrl and finishes instead of showing the remote.
            if (app != null && !app.isConnected() && !app.remoteMode) {
                Intent intent = new Intent(RemoteActivity.this, mtvctrl.class);
                startActivity(intent);
                RemoteActivity.this.finish();
                return;
            }
            System.gc();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            Context c = getApplicationContext();
            Toast.makeText(c, "Service Lost", Toast.LENGTH_LONG).show();
            // Clearing service makes onRemoteError and onRemoteValue drop input until the service
            // is bound again.
            service = null;
        }
    };

    /**
     * Static and single-threaded, so deferred refreshes and resume checks from every instance run
     * one at a time, off the UI thread.
     */
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public RemoteErrorReceiver remoteErrorReceiver = new RemoteErrorReceiver();
    public RenameErrorReceiver renameErrorReceiver = new RenameErrorReceiver();
    public ShakeReceiver shakeReceiver = new ShakeReceiver();
    public ItemAddedReceiver itemAddedReceiver = new ItemAddedReceiver();

    public class ItemAddedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (app == null) return;
            // Skips when the pager already covers the app's pages; otherwise it schedules
            // deferredRefresh after 200 ms. It receives only between onResume and onPause.
            if (pageCount >= app.getPageCount()) return;
            scheduler.schedule(deferredRefresh, 200, TimeUnit.MILLISECONDS);
        }
    }

    public Runnable deferredRefresh = new Runnable() {
        public void run() {
            // Runs on the scheduler thread and rechecks each condition, because any of them may
            // change during the 200 ms delay.
            if (app == null) return;
            if (paused) return;
            if (pageCount >= app.getPageCount()) return;
            // While a page is locked or the user is dragging, it reschedules itself every 200 ms,
            // so the pager is not rebuilt under a gesture. While paused the loop ends, and
            // onResume runs refreshRunnable itself.
            if (inputLocked || dragging) {
                scheduler.schedule(this, 200, TimeUnit.MILLISECONDS);
            } else {
                // setupPager changes views, so it is posted to the UI thread.
                runOnUiThread(refreshRunnable);
            }
        }
    };

    public Runnable refreshRunnable = new Runnable() {
        public void run() {
            // onResume calls this directly on the UI thread, so the guards are repeated here
            // rather than relying on deferredRefresh.
            if (app == null) return;
            if (pageCount >= app.getPageCount()) return;
            setupPager();
        }
    };

    @Override
    public void onBackPressed() {
        // Fragments are flushed while the app is still connected, before the disconnect.
        if (app != null && app.isConnected()) {
            flushFragments();
            app.disconnect();
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);
        Application application = getApplication();
        if (application instanceof mtvctrlapp) app = (mtvctrlapp) application;
        // liveContext is set before any receiver is registered, so the first broadcast can already
        // show a dialog.
        liveContext = this;
        Intent intent = new Intent(getApplicationContext(), commservice.class);
        // Binding completes asynchronously, and service stays null until onServiceConnected;
        // events that arrive earlier are dropped.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        final IntentFilter errorFilter = new IntentFilter(getString(R.string.R_REMOTE_ERROR));
        registerReceiver(remoteErrorReceiver, errorFilter);

        final IntentFilter renameErrorFilter = new IntentFilter(getString(R.string.R_RENAME_ERROR));
        registerReceiver(renameErrorReceiver, renameErrorFilter);

        final IntentFilter shakeFilter = new IntentFilter("Shake detcted");
        registerReceiver(shakeReceiver, shakeFilter);
        pager = findViewById(R.id.remote_pager);
        dotIndicator = findViewById(R.id.rvDot);
        constructorView = findViewById(R.id.constructor);
        // Must follow the three findViewById calls, since setupPager changes the visibility of all
        // three views.
        setupPager();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the receivers registered in onCreate are released here; itemAddedReceiver is paired
        // with onResume and onPause.
        unregisterReceiver(remoteErrorReceiver);
        unregisterReceiver(renameErrorReceiver);
        unregisterReceiver(shakeReceiver);

        unbindService(serviceConnection);
        liveContext = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set first, so a deferredRefresh already queued on the scheduler stops at its paused
        // check.
        paused = true;
        if (app != null && app.isConnected()) {
            // A finishing activity skips the flush, the service pause and the disconnect here.
            if (!isFinishing()) {
                flushFragments();
                if (service != null) service.pause();
                app.disconnect();
                System.gc();
            }
        }
        unregisterReceiver(itemAddedReceiver);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (app != null && !app.remoteMode) {
            // Outside remoteMode, a restart needs a bound service and a non-null mtvctrlapp.pages
            // entry at the current page. Otherwise the activity ends with result code 1, as it
            // also does when liveContext is null.
            boolean haveService = service != null && mtvctrlapp.pages[app.getCurrentPage()] != null;
            if (!haveService || liveContext == null) {
                Intent intent = new Intent();
                setResult(1, intent);
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final IntentFilter itemAddedFilter = new IntentFilter("Add Item");
        // Registered on each resume and unregistered in onPause, so added-item broadcasts are
        // handled only while the activity is in front.
        registerReceiver(itemAddedReceiver, itemAddedFilter);

        if (app != null && app.remoteMode) {
            System.gc();
            // In remoteMode, stopped is cleared so the service readiness check below is skipped.
            stopped = false;
        }
        if (stopped) {
            if (serviceConnection == null) {
                Intent intent = new Intent();
                setResult(1, intent);
                finish();
            } else {
                Runnable checkRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Runs 200 ms later on the scheduler thread. When the service is not
                        // ready, finish and setResult are posted back to the UI thread.
                        if (!service.isReady()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Intent intent = new Intent();
                                    setResult(1, intent);
                                    finish();
                                }
                            });
                        }
                    }
                };
                scheduler.schedule(checkRunnable, 200, TimeUnit.MILLISECONDS);
            }
        }
        stopped = false;
        paused = false;
        // Rebuilds the pager only if pages were added while the activity was away.
        refreshRunnable.run();
    }

    @Override
    public void onStop() {
        // Set before super.onStop, so a later onResume sees the stop and runs the readiness check.
        stopped = true;
        super.onStop();
    }

    /**
     * Exceptions from unbinding, such as those from a second unbind, are logged rather than
     * crashing the activity.
     */
    public void unbindService(ServiceConnection c) {
        try {
            super.unbindService(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The framework throws IllegalArgumentException for a receiver that is not registered; here
     * that is only logged.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            super.unregisterReceiver(receiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Refresh the value text of the previous and current pager fragments
     * and of the single-page fragment.
     */
    public final void refreshFragmentTexts() {
        if (pager.getVisibility() == View.VISIBLE) {
            int current = pager.getCurrentItem();
            // i runs from current - 1 up to current. With current 1073741825 it visits tags
            // f1073741824 and f1073741825, and the next page is not visited.
            for (int i = current - 1; i < (current + 1); i++) {
                String name = "f" + i;
                Fragment fragment = k().b(name);
                if (fragment instanceof RemoteFragment)
                    ((RemoteFragment) fragment).valueText.setText(
                            ((RemoteFragment) fragment).formatter.d(
                                    ((RemoteFragment) fragment).index));
            }
        }
        if (constructorView.getVisibility() == View.VISIBLE) {
            Fragment fragment = k().b(RemoteFragment.CONSTRUCTOR_TAG);
            if (fragment instanceof RemoteFragment)
                ((RemoteFragment) fragment).valueText.setText(
                        ((RemoteFragment) fragment).formatter.d(
                                ((RemoteFragment) fragment).index));
        }
    }

    /**
     * Flush the page controllers of the previous and current pager fragments
     * and of the single-page fragment.
     */
    public final void flushFragments() {
        if (pager.getVisibility() == View.VISIBLE) {
            int current = pager.getCurrentItem();
            // Uses the same two-tag range as refreshFragmentTexts; fragments without a controller
            // are skipped.
            for (int i = current - 1; i < (current + 1); i++) {
                String name = "f" + i;
                Fragment fragment = k().b(name);
                if (fragment instanceof RemoteFragment) {
                    PageController pc = ((RemoteFragment) fragment).controller;
                    if (pc != null) pc.flush();
                }
            }
        }
        if (constructorView.getVisibility() == View.VISIBLE) {
            Fragment fragment = k().b(RemoteFragment.CONSTRUCTOR_TAG);
            if (fragment instanceof RemoteFragment) {
                PageController pc = ((RemoteFragment) fragment).controller;
                if (pc != null) pc.flush();
            }
        }
    }

    /**
     * Create pager adapter and view pager to provide fragments to the screen.
     */
    public final void setupPager() {
        // Picks one of three layouts by page count: nothing, a single fixed fragment, or the
        // looping pager with its dot indicator.
        if (app == null) return;
        int index = app.getCurrentPage();
        final int count = app.getPageCount();
        pageCount = count;
        // With no pages, every container is hidden, and pageCount 0 lets an added item trigger a
        // rebuild.
        if (count <= 0) {
            constructorView.setVisibility(View.GONE);
            pager.setVisibility(View.GONE);
            dotIndicator.setVisibility(View.GONE);
        } else if (count == 1) {
            pager.setVisibility(View.GONE);
            dotIndicator.setVisibility(View.GONE);
            // A single page is shown without the pager or dots, as a RemoteFragment for input page
            // 0.
            constructorView.setVisibility(View.VISIBLE);
            a.j.a.h fragmentManager = (a.j.a.h)k();
            a.j.a.m fragmentTransaction = new a.j.a.a_2(fragmentManager);
            Fragment fragment = new RemoteFragment();
            Bundle args = new Bundle();
            args.putInt("INPUT_PAGE_KEY", 0);
            fragment.setArguments(args);
            // Placed under CONSTRUCTOR_TAG, the tag the receivers, flushFragments and the drag
            // handler use to find it.
            fragmentTransaction.g(R.id.constructor, fragment, RemoteFragment.CONSTRUCTOR_TAG);
            fragmentTransaction.c(); // save the changes
        } else {
            constructorView.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
            // Instantiate a PagerAdapter.
            pagerAdapter = new PagerAdapter(this, app);
            // A new adapter is created and set on every rebuild.
            pager.setAdapter(pagerAdapter);
            int realPageCount = pagerAdapter.realPageCount;
            // Starts near the middle of the integer range at a multiple of realPageCount, so
            // swiping works both ways. With realPageCount 3 this is 2147483647 / 3 = 715827882,
            // halved to 357913941, times 3 = 1073741823. Page index 2 then lands at 1073741825.
            int virtualPageIndex = ((Integer.MAX_VALUE / realPageCount) / 2) * realPageCount;
            pager.setCurrentItem(virtualPageIndex + index, false);
            View pagerChild = pager.getChildAt(0);
            if (pagerChild instanceof RecyclerView)
                pagerChild.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // Keeps one page on each side alive, so the neighbouring tags the loops look up can
            // exist.
            pager.setOffscreenPageLimit(1);
            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }

                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    if (dotAdapter != null) {
                        // Maps the virtual position back to a real page; with count 3, position
                        // 1073741825 % 3 gives 2.
                        dotAdapter.selectedPosition = position % count;
                        dotAdapter.notifyDataSetChanged();
                    }
                    if (app != null) {
                        app.setCurrentPage(position % count);
                    }
                    // Flushes the fragments around the newly selected position after the current
                    // page is recorded.
                    flushFragments();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    super.onPageScrollStateChanged(state);
                    // At the start of a drag, the page views of the previous and current
                    // fragments, or of the single fragment, are locked.
                    if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                        if (pager.getVisibility() == View.VISIBLE) {
                            int current = pager.getCurrentItem();
                            for (int i = current - 1; i < (current + 1); i++) {
                                String name = "f" + i;
                                Fragment fragment = k().b(name);
                                if (fragment instanceof RemoteFragment) {
                                    PageController pc = ((RemoteFragment) fragment).controller;
                                    if (pc != null) pc.pageView.setLock(true);
                                }
                            }
                        }
                        if (constructorView.getVisibility() == View.VISIBLE) {
                            Fragment fragment = k().b(RemoteFragment.CONSTRUCTOR_TAG);
                            if (fragment instanceof RemoteFragment) {
                                PageController pc = ((RemoteFragment) fragment).controller;
                                if (pc != null) pc.pageView.setLock(true);
                            }
                        }
                    }
                    // Updated on every state change, so it becomes false again once the drag
                    // settles or ends.
                    dragging = state == ViewPager2.SCROLL_STATE_DRAGGING;
                }
            });
            dotIndicator.setVisibility(View.VISIBLE);
            // The dots start on the app's current page and are kept in step by onPageSelected.
            dotAdapter = new DotAdapter(index, count);
            dotIndicator.setAdapter(dotAdapter);
            dotIndicator.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        }
    }
}
