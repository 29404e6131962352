/*
 * Shows a user's abnormal-rhythm records in a dialog, loading them off the main thread and
 * revealing them in pages of 50. The user id and device address come from the arguments set by
 * newInstance; onCreate looks the user up and builds the assist used to open a record. updateList
 * fetches the full list into mWarnList, then the handler updates the count, clears the shown list
 * and calls setSize, which copies the next slice of mWarnList into mShowList, the list the adapter
 * draws. Scrolling to the bottom calls setSize again, and a pull-to-refresh repeats the whole
 * load.
 */
package com.cynenix.mirhythm.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.activity.ECGMeasureActivity2;
import com.cynenix.mirhythm.greendao.AbNormalRhythm;
import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.greendao.User;
import com.cynenix.mirhythm.util.ClickUtil;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.WindowUtil;
import com.cynenix.mirhythm.util.assist.ECGMeasureAssist2;
import com.cynenix.mirhythm.view.adapter.MyLinearLayoutManager;
import com.cynenix.mirhythm.view.adapter.RecordsDividerItemDecoration;
import com.cynenix.mirhythm.view.adapter.WarnListAdapter;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

@SuppressLint("ValidFragment")
public class WarnListFragment2 extends DialogFragment {

    private WindowUtil mWindowUtil;
    /**
     * Set by the cast in onAttach, so the fragment can only be attached to an ECGMeasureActivity2;
     * it is used for resources, the assist and the setNormalBack call after each load.
     */
    private ECGMeasureActivity2 mContext;

    private User mUser;
    private String MACAddress;
    private ECGMeasureAssist2 mEcgMeasureAssist;

    private TextView mWarnListCount;
    private ProgressBar mLoadProgress;
    private SwipeMenuRecyclerView mRecyclerView;
    private WarnListAdapter mWarnListAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Every record fetched by the last load; each load swaps in a new list rather than filling
     * this one.
     */
    private List<AbNormalRhythm> mWarnList = new ArrayList<>();
    /**
     * The prefix of mWarnList the adapter shows; setSize grows it page by page, and the handler
     * empties it before each new first page.
     */
    private List<AbNormalRhythm> mShowList = new ArrayList<>();

    /**
     * How many items of mWarnList should be shown now; reset to 0 at each load, then raised by 50
     * per page and capped at the list size.
     */
    private int mSize;
    /**
     * Size of mWarnList when the last load began, used for the added-count message after a
     * refresh.
     */
    private int mLastSize;
    /**
     * True until the first onScrolled callback after the view is built; the scroll listener
     * ignores that callback and does not load a page from it.
     */
    private boolean isFirst;

    private long mUserId;

    public static WarnListFragment2 newInstance(long id, String address) {
        WarnListFragment2 warnListFragment = new WarnListFragment2();
        Bundle args = new Bundle();
        args.putLong("userId", id);
        args.putString("address", address);
        warnListFragment.setArguments(args);
        return warnListFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = (ECGMeasureActivity2) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWindowUtil = new WindowUtil(mContext);
        DBHelper dbHelper = DBHelper.getInstance(mContext);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mUserId = bundle.getLong("userId");
            MACAddress = bundle.getString("address");
        }
        // Without arguments mUserId stays 0 and that id is looked up; a null user means updateList
        // delivers no records.
        mUser = dbHelper.queryUser(mUserId);
        mEcgMeasureAssist = new ECGMeasureAssist2(mContext, mUser, MACAddress);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.fragment_warn_list, container, false);
        mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.warn_list_recyclerlayout);
        mRecyclerView = (SwipeMenuRecyclerView) rootView.findViewById(R.id.warn_list_recyclerview);
        mWarnListCount = (TextView) rootView.findViewById(R.id.warn_list_count);
        mLoadProgress = (ProgressBar) rootView.findViewById(R.id.load_warns_progress);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.warn_list_toolbar);
        toolbar.setTitle(getString(R.string.ecg_measure_warn_list));
        initRecyclerView();
        mLoadProgress.setVisibility(View.VISIBLE);
        // Set before the first load so the scroll listener skips its first callback.
        isFirst = true;
        updateList();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resizes the dialog window on each resume; a touch outside the dialog cancels it.
        mWindowUtil.setDialogSize(getDialog());
        getDialog().setCanceledOnTouchOutside(true);
    }

    private void initRecyclerView() {
        mRefreshLayout.setOnRefreshListener(mOnRefreshListener);

        // Block touches on the list while a refresh is running
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mRefreshLayout.isRefreshing();
            }
        });

        LinearLayoutManager layoutManager = new MyLinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new RecordsDividerItemDecoration(
                getActivity(), LinearLayoutManager.VERTICAL, R.drawable.record_divider_bg));
        mRecyclerView.addOnScrollListener(mOnScrollListener);

        mWarnListAdapter = new WarnListAdapter(itemOnClickListener,getActivity());
        // The adapter holds mShowList itself, so setSize and the handler change that list in place
        // and only notify the adapter.
        mWarnListAdapter.setItems(mShowList);
        mRecyclerView.setAdapter(mWarnListAdapter);
    }


    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    updateList();
                }
            };

    // Loads the next page once the list is scrolled to the bottom
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (!isFirst) {
                // Example with 120 records: the first page shows 50; each time the bottom is
                // reached while fewer than 120 are shown, setSize raises mSize to 100 and then to
                // 120, after which mSize equals the list size and no more pages load.
                if (!recyclerView.canScrollVertically(1)
                        && mSize != mWarnList.size()
                        && !mRefreshLayout.isRefreshing()) {
                    setSize(mWarnList.size());
                }
            }
            isFirst = false;
        }
    };

    WarnListAdapter.ItemClickListener itemOnClickListener = new WarnListAdapter.ItemClickListener() {
        @Override
        public void onItemClick(final int position) {
            // Ignored during a refresh, when the shown list is about to be cleared and rebuilt.
            if (!ClickUtil.isFastDoubleClick() && !mRefreshLayout.isRefreshing()) {
                mEcgMeasureAssist.showPiece(position, mRecyclerView,
                        ConstValue.ACCURACY_DATA, mLoadProgress);
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * these view updates run there and not on the computation thread that completes the load.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 is sent when a load completes; if the dialog is no longer visible it is
            // dropped, leaving the list and progress bar as they were.
            if (msg.what == 1 && isVisible()) {
                int size = mWarnList.size();
                StringBuffer stringBuffer = new StringBuffer()
                        .append(getActivity().getResources().getString(R.string.list_item_query1))
                        .append(size)
                        .append(getActivity().getResources().getString(R.string.list_item_query2));
                mWarnListCount.setText(stringBuffer.toString());
                // updateList already reset mSize to 0, so with the shown list emptied setSize
                // starts again from item 0 with a fresh first page.
                mShowList.clear();
                mWarnListAdapter.notifyDataSetChanged();
                setSize(size);
                mContext.setNormalBack();
                if (mLoadProgress.getVisibility() == View.VISIBLE)
                    mLoadProgress.setVisibility(View.GONE);
            }
        }
    };

    private void updateList() {
        // The dialog cannot be cancelled while loading; setSize makes it cancellable again only
        // when a pull-to-refresh was running.
        getDialog().setCancelable(false);
        mLastSize = mWarnList.size();
        mSize = 0;
        // If mUser is null the filter drops it, onNext never runs and onCompleted still posts
        // message 1, so the previous mWarnList is shown again.
        Observable.just(mUser)
                .filter(new Func1<User, Boolean>() {
                    @Override
                    public Boolean call(User user) {
                        return user != null;
                    }
                })
                .map(new Func1<User, List<AbNormalRhythm>>() {
                    @Override
                    public List<AbNormalRhythm> call(User user) {
                        // Resets the user's cached relation first so the next getUserToAbNormals
                        // call loads the records again.
                        user.resetUserToAbNormals();
                        return user.getUserToAbNormals();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe(new Subscriber<List<AbNormalRhythm>>() {
                    @Override
                    public void onCompleted() {
                        mHandler.sendEmptyMessage(1);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(List<AbNormalRhythm> list) {
                        mWarnList.clear();
                        // The reference is swapped on a background thread; the handler reads it
                        // only after onCompleted posts message 1.
                        mWarnList = list;
                    }
                });
    }

    // Shows up to 50 more items, capped at the given total
    private void setSize(int size) {
        // Example with 120 records: successive calls give mSize 50, 100, then 150 capped to 120.
        mSize += 50;
        if (size < mSize)
            mSize = size;
        // Starting at the current shown count means only the new slice is added and notified,
        // never items already shown.
        for (int i = mShowList.size(); i < mSize; i++) {
            mShowList.add(mWarnList.get(i));
            mWarnListAdapter.notifyItemInserted(i);
        }
        // Only a pull-to-refresh reports the change: with 130 records after a load that began at
        // 120, the message carries 10; it can be negative if records were removed.
        if (mRefreshLayout.isRefreshing()) {
            StringBuffer stringBuffer = new StringBuffer()
                    .append(mContext.getResources().getString(R.string.list_item_add))
                    .append((size - mLastSize))
                    .append(mContext.getResources().getString(R.string.list_item_query2));
            CommonUtil.customSnackbar(mRecyclerView, stringBuffer.toString());
            mRefreshLayout.setRefreshing(false);
            getDialog().setCancelable(true);
        }
    }
}
