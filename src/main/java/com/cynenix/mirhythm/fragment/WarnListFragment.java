/*
 * A dialog that lists a user's abnormal-rhythm records from the database and shows them fifty at a
 * time. updateList reloads the records off the main thread, swaps them into mWarnList and sends
 * message 1 to mHandler. The handler then updates the count text, clears the shown list and calls
 * setSize to show the first page. Reaching the bottom of the list appends the next page through
 * setSize, and a pull-to-refresh reruns updateList and reports how many records were added.
 * Tapping a row passes its position to ECGMeasureAssist.showPiece.
 */
package com.cynenix.mirhythm.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.cynenix.mirhythm.activity.ECGMeasureActivity;
import com.cynenix.mirhythm.greendao.AbNormalRhythm;
import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.greendao.User;
import com.cynenix.mirhythm.util.ClickUtil;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.WindowUtil;
import com.cynenix.mirhythm.util.assist.ECGMeasureAssist;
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
public class WarnListFragment extends DialogFragment {

	private SwipeRefreshLayout mRefreshLayout;

	private SwipeMenuRecyclerView mRecyclerView;

	private WarnListAdapter mWarnListAdapter;

	// 具体数据
	private List<AbNormalRhythm> mWarnList = new ArrayList<>();
	// 显示的数据
	private List<AbNormalRhythm> mShowList = new ArrayList<>();

	/**
	 * Loaded in onCreate from mUserId; it may be null, and updateList then emits no list.
	 */
	private User mUser;

	private long mUserId;

	/**
	 * MAC address from the arguments, passed on to ECGMeasureAssist.
	 */
	private String MACAddress;

	private WindowUtil mWindowUtil;

	/**
	 * mSize is how many records should be shown after the last setSize call. mLastSize is the
	 * record count before a reload and is used to report how many were added.
	 */
	private int mSize, mLastSize;

	private TextView mWarnListCount;

	private ProgressBar mLoadProgress;

	/**
	 * Set when the view is created so the first onScrolled call does not load a page; any scroll
	 * callback clears it.
	 */
	private boolean isFirst;

	/**
	 * The cast in onAttach requires the host to be ECGMeasureActivity.
	 */
	private ECGMeasureActivity mContext;

	private ECGMeasureAssist mEcgMeasureAssist;
	
	/**
	 * 该方法将静态变量创建和参数导入封装
	 * 
	 * @param userId    用户ID
	 * @param address   MAC地址
	 */
	public static WarnListFragment newInstance(long userId, String address) {
		// The bundle keys written here are the ones onCreate reads back.
		WarnListFragment fragment = new WarnListFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("userId", userId);
		bundle.putString("address", address);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = (ECGMeasureActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWindowUtil = new WindowUtil(mContext);
		DBHelper mDBHelper = DBHelper.getInstance(mContext);
		Bundle bundle = getArguments();
		// Without arguments mUserId stays 0, and that id is still passed to queryUser.
		if (bundle != null) {
			mUserId = bundle.getLong("userId");
			MACAddress = bundle.getString("address");
		}
		mUser = mDBHelper.queryUser(mUserId);
		mEcgMeasureAssist = new ECGMeasureAssist(mContext, mUser, MACAddress);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.fragment_warn_list, container, false);
		mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.warn_list_recyclerlayout);
		mRecyclerView = (SwipeMenuRecyclerView) view.findViewById(R.id.warn_list_recyclerview);
		mWarnListCount = (TextView) view.findViewById(R.id.warn_list_count);
		mLoadProgress = (ProgressBar) view.findViewById(R.id.load_warns_progress);

		Toolbar mToolbar = (Toolbar) view.findViewById(R.id.warn_list_toolbar);
		mToolbar.setTitle(getString(R.string.ecg_measure_warn_list));

		initRecyclerView();
		// The spinner stays visible until the handler hides it after the first load.
		mLoadProgress.setVisibility(View.VISIBLE);
		isFirst = true;
		updateList();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mWindowUtil.setDialogSize(getDialog());
		getDialog().setCanceledOnTouchOutside(true);
	}

	/**
	 * 构建Handler对象,进行异步处理
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive while the dialog is not visible are dropped, so the list and
			// count are left as they were.
			if (msg.what == 1 && isVisible()) {
				int size = mWarnList.size();
				StringBuffer info = new StringBuffer();
				info.append(getActivity().getResources().getString(R.string.list_item_query1));
				info.append(size);
				info.append(getActivity().getResources().getString(R.string.list_item_query2));
				mWarnListCount.setText(info.toString());
				// The shown list is cleared and rebuilt from index 0; because updateList reset
				// mSize to 0, setSize shows min(50, size) records, for example 50 of 120.
				mShowList.clear();
				mWarnListAdapter.notifyDataSetChanged();
				setSize(size);
				mContext.setNormalBack();
				if (mLoadProgress.getVisibility() == View.VISIBLE) {
					mLoadProgress.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * 初始化RecyclerView控件
	 */
	private void initRecyclerView() {
		mRefreshLayout.setOnRefreshListener(mOnRefreshListener);
		mRecyclerView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true while refreshing consumes touches, so the list cannot be scrolled
				// or tapped during a reload.
				return mRefreshLayout.isRefreshing();
			}

		});
		mRecyclerView.setLayoutManager(new MyLinearLayoutManager(this.getContext()));
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		mRecyclerView.addItemDecoration(new RecordsDividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, R.drawable.record_divider_bg));
		mRecyclerView.addOnScrollListener(mOnScrollListener);

		mWarnListAdapter = new WarnListAdapter(itemOnClickListener, getActivity());
		mWarnListAdapter.setItems(mShowList);
		mRecyclerView.setAdapter(mWarnListAdapter);
	}

	WarnListAdapter.ItemClickListener itemOnClickListener = new WarnListAdapter.ItemClickListener() {

		@Override
		public void onItemClick(int position) {
			// Fast double taps and taps during a refresh are ignored.
			if (ClickUtil.isFastDoubleClick() || mRefreshLayout.isRefreshing()) {
				return;
			}
			// position indexes mShowList, which holds the first mSize entries of mWarnList in the
			// same order.
			mEcgMeasureAssist.showPiece(position, mRecyclerView, ConstValue.ACCURACY_DATA, mLoadProgress);
		}

	};

	private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			updateList();
		}

	};

	/**
	 * 更新列表的方法
	 * 
	 */
	private void updateList() {
		// The dialog cannot be cancelled during a reload; setSize allows it again when the refresh
		// indicator is on.
		this.getDialog().setCancelable(false);
		// Snapshot for the added count: with 120 before and 130 after, setSize reports 10.
		mLastSize = mWarnList.size();
		// Reset so the next setSize call starts again from the first page.
		mSize = 0;
		Observable.just(mUser)
				.filter(new Func1<User, Boolean>() {

					@Override
					public Boolean call(User user) {
						// A null user is dropped, but onCompleted still fires, so the handler runs
						// with the old list.
						return user != null;
					}

				})
				.map(new Func1<User, List<AbNormalRhythm>>() {

					@Override
					public List<AbNormalRhythm> call(User user) {
						// 更新数据
						user.resetUserToAbNormals();
						return user.getUserToAbNormals();
					}

				})
				.subscribeOn(Schedulers.io())
				.observeOn(Schedulers.computation())
				.subscribe(new Subscriber<List<AbNormalRhythm>>() {

					@Override
					public void onCompleted() {
						// The subscriber runs on a computation thread, so UI work is sent as a
						// message to mHandler instead.
						mHandler.sendEmptyMessage(1);
					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
					}

					@Override
					public void onNext(List<AbNormalRhythm> abnormals) {
						// Empties the previous list before the field is replaced with the new one.
						mWarnList.clear();
						mWarnList = abnormals;
					}

				});
	}

	private void setSize(int size) {
		// Grows the page by 50, caps it at size, and appends the missing records. With 120 records
		// and mSize at 50, mSize becomes 100 and items 50 to 99 are added; the next call caps 150
		// at 120 and adds 100 to 119.
		mSize += 50;
		if (size < mSize) {
			mSize = size;
		}
		for (int i = mShowList.size(); i < mSize; i++) {
			mShowList.add(mWarnList.get(i));
			mWarnListAdapter.notifyItemInserted(i);
		}
		// Only after a pull-to-refresh: shows the added count, stops the indicator and lets the
		// dialog be cancelled again.
		if (mRefreshLayout.isRefreshing()) {
			StringBuffer info = new StringBuffer();
			info.append(mContext.getResources().getString(R.string.list_item_add));
			info.append(size - mLastSize);
			info.append(mContext.getResources().getString(R.string.list_item_query2));
			CommonUtil.customSnackbar(mRecyclerView, info.toString());
			mRefreshLayout.setRefreshing(false);
			this.getDialog().setCancelable(true);
		}
	}

	/**
	 * 监听滑动事件的监听器
	 */
	private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {

		/**
		 * @param recyclerView
		 * @param dx
		 *            水平滑动的距离
		 * @param dy
		 *            竖直方向上滑动的距离
		 */
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			// canScrollVertically 为false 说明到底了
			if (!isFirst && !recyclerView.canScrollVertically(1)) {
				// When mSize equals the record count every record is shown and there is nothing
				// more to load.
				if (mSize != mWarnList.size()) {
					// No page is added during a refresh because the handler will rebuild the list.
					if (!mRefreshLayout.isRefreshing()) {
						setSize(mWarnList.size());
					}
				}
			}
			// Cleared after any scroll callback, including the first one, which is otherwise
			// ignored.
			isFirst = false;
		}
	};

}
