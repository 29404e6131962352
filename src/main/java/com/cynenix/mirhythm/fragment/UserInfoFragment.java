/*
 * A dialog that collects a patient profile and saves it as a User, either creating a new one or
 * editing one loaded by id from the arguments; the tag passed when it is shown picks the mode.
 * Pressing Save locks the form, validates it and checks the network. It then either writes to the
 * local database and closes at once, or sends the User through WSOperateAssist, whose reply
 * arrives in mHandler and is written locally there. The spinner indices, mUser, isAdd and mIsSync
 * are shared between these steps. A target fragment must be set, because every close path reports
 * back through its onActivityResult.
 */
package com.cynenix.mirhythm.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.greendao.User;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConnectionUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.SIMCardInfo;
import com.cynenix.mirhythm.util.StringUtil;
import com.cynenix.mirhythm.util.WindowUtil;
import com.cynenix.mirhythm.util.assist.WSOperateAssist;

import java.util.UUID;

/**
 * @Description 信息填写界面
 * @ClassName UserInfoFragment
 */
@SuppressLint("NewApi")
public class UserInfoFragment extends DialogFragment {

    private Activity mContext;
    private DBHelper mDBManager;
    private EditText mUserInfo_name;
    private EditText mUserInfo_height;
    private EditText mUserInfo_weight;
    private EditText mUserInfo_phone;
    private Spinner mUserInfo_sex;
    private Spinner mUserInfo_bloodtype;
    private EditText mUserInfo_birthday;
    private Button mSaveBtn;
    private Button mCancelBtn;
    private WindowUtil mWindowUtil;
    private ProgressBar mProgressBar;
    private Resources mResources;
    /**
     * Set only in onCreate, and true only when the dialog's tag equals ADD_USER_INFO; any other
     * tag means edit mode.
     */
    private boolean isAdd;
    /**
     * A new User in add mode or the queried row in edit mode; save fills it and mHandler persists
     * it.
     */
    private User mUser;
    /**
     * Kept current by the spinner listener and written into mUser as a byte in save.
     */
    private int mSexIndex;
    private int mBloodTypeIndex;
    private ConnectionUtil mConnectionUtil;
    private SIMCardInfo mSimCardInfo;
    private WSOperateAssist mWsOperateAssist;
    private Intent intent;
    /**
     * Chooses between syncing to the server and saving only locally in save; it stays false unless
     * setIsFirstAdd(true) is called before Save is pressed.
     */
    private boolean mIsSync;

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = getActivity();
        // Both fields are ready before onCreate and the view setup use them.
        mResources = mContext.getResources();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDBManager = DBHelper.getInstance(mContext);
        mWindowUtil = new WindowUtil(mContext);
        mConnectionUtil = new ConnectionUtil(mContext);
        // mHandler is a field initializer, so it already exists here; server replies for this
        // dialog go to it.
        mWsOperateAssist = new WSOperateAssist(mContext, mHandler);
        mSimCardInfo = new SIMCardInfo(mContext);
        // Edit mode (any other tag) requires a USER_INFO_ID argument, which initUserInfos reads.
        if (getTag().equals(ConstValue.ADD_USER_INFO)) {
            isAdd = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be requested before the dialog's content is set, so this comes
        // before inflating.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_userinfo_setting, container, false);
        initView(view);
        // 点击dialog之外不可取消
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizing is applied here because the dialog window only exists once the dialog is showing.
        mWindowUtil.setWrapDialog(getDialog());
        // 点击dialog之外可取消
        getDialog().setCanceledOnTouchOutside(true);
    }

    private void initView(View view) {
        mUserInfo_phone = (EditText) view.findViewById(R.id.user_info_phone_edittext);
        mUserInfo_name = (EditText) view.findViewById(R.id.user_info_name_edittext);
        mUserInfo_height = (EditText) view.findViewById(R.id.user_info_height_edittext);
        mUserInfo_weight = (EditText) view.findViewById(R.id.user_info_weight_edittext);
        mUserInfo_birthday = (EditText) view.findViewById(R.id.user_info_birthday);
        mProgressBar = (ProgressBar) view.findViewById(R.id.update_list_progress);
        Toolbar mToolbar = (Toolbar) view.findViewById(R.id.user_info_toolbar);
        mToolbar.setTitle(mContext.getResources().getString(R.string.user_info_fragment_title));
        mUserInfo_sex = (Spinner) view.findViewById(R.id.user_info_sex_spinner);
        mUserInfo_bloodtype = (Spinner) view.findViewById(R.id.user_info_bloodtype_spinner);
        mSaveBtn = (Button) view.findViewById(R.id.user_info_save);
        mCancelBtn = (Button) view.findViewById(R.id.user_info_cancel);
        mUserInfo_sex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is the value saved, so the spinner array order defines what each
                // stored number means.
                mSexIndex = position;
                ((TextView) view).setTextColor(mResources.getColor(R.color.color_black));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mUserInfo_bloodtype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mBloodTypeIndex = position;
                ((TextView) view).setTextColor(mResources.getColor(R.color.color_black));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSaveBtn.setOnClickListener(myOnClick);
        mCancelBtn.setOnClickListener(myOnClick);
        // The adapters must be set before initUserInfos calls setSelection, or the stored
        // selection would have nothing to select.
        initSpinner();
        initUserInfos();
    }

    private void initSpinner() {
        ArrayAdapter<CharSequence> sexAdapter = ArrayAdapter.createFromResource(mContext, R.array.user_info_sex, android.R.layout.simple_spinner_item);
        ArrayAdapter<CharSequence> bloodTypeAdapter = ArrayAdapter.createFromResource(mContext, R.array.user_info_blood_type, android.R.layout.simple_spinner_item);
        sexAdapter.setDropDownViewResource(R.layout.spinner_dropdown_stytle);
        bloodTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_stytle);
        mUserInfo_sex.setAdapter(sexAdapter);
        mUserInfo_bloodtype.setAdapter(bloodTypeAdapter);
    }

	private void initUserInfos() {
		if (! isAdd) {
			// Edit mode: the row is loaded by its id.
			long userId = getArguments().getLong(ConstValue.USER_INFO_ID);
			mUser = mDBManager.queryUser(userId);
			String phone = mUser.getMPatientPhone();
			// A stored phone is shown read-only; with none stored, the SIM number is offered and
			// the field stays editable.
			if (!StringUtil.isEmpty(phone)) {
				mUserInfo_phone.setEnabled(false);
				mUserInfo_phone.setTextColor(mContext.getResources().getColor(R.color.color_gray_dark));
			} else {
				phone = mSimCardInfo.getNativePhoneNumber();
			}
			mUserInfo_phone.setText(phone);

			String name = mUser.getMPatientName();
			mUserInfo_name.setText(name);
			// Once a name is stored it can't be changed here, which keeps the name-based duplicate
			// check meaningful.
			if (!StringUtil.isEmpty(name)) {
				mUserInfo_name.setEnabled(false);
				mUserInfo_name.setTextColor(mContext.getResources().getColor(R.color.color_gray_dark));
			}
			// Null or zero weight leaves the field empty instead of showing "0"; height below
			// follows the same rule.
			if (mUser.getMPatientWeight() != null && mUser.getMPatientWeight() > 0) {
				mUserInfo_weight.setText(String.valueOf(mUser.getMPatientWeight()));
			}
			if (mUser.getMPatientHeight() != null && mUser.getMPatientHeight() > 0) {
				mUserInfo_height.setText(String.valueOf(mUser.getMPatientHeight()));
			}
			// The stored byte is used directly as the spinner position, mirroring the cast in
			// save.
			mUserInfo_sex.setSelection(mUser.getMPatientSex());
			mUserInfo_bloodtype.setSelection(mUser.getMPatientBloodType());
			mUserInfo_birthday.setText(mUser.getMPatientBirthday());
		} else {
			// 默认使用本机号码
			mUser = new User(null);
			String phone = mSimCardInfo.getNativePhoneNumber();
			if (!StringUtil.isEmpty(phone)) {
				mUserInfo_phone.setText(phone);
			}
		}
	}

	/**
	 * @Description 保存或修改用户信息
	 */
	private void save() {
		String sBirthday = mUserInfo_birthday.getText().toString().trim();
		String sHeight = mUserInfo_height.getText().toString().trim();
		String sWeight = mUserInfo_weight.getText().toString().trim();
		// An empty field is stored as null, not 0; for example "175" becomes 175.
		Integer height = StringUtil.isEmpty(sHeight) ? null : Integer.valueOf(sHeight);
		Integer weight = StringUtil.isEmpty(sWeight) ? null : Integer.valueOf(sWeight);
		// Only new users get the login account, a random UUID patient id and the not-on-server
		// flag; edits keep their existing values.
		if (isAdd) {
			mUser.setMAccountName(PreferenceUtil.getInstance().getLoginName());
			mUser.setMPatientId(UUID.randomUUID().toString());
			mUser.setIsExistInWeb(false);
		}
		String phone = mUserInfo_phone.getText().toString().trim();
		String name = mUserInfo_name.getText().toString().trim();
		mUser.setMPatientPhone(phone);
		mUser.setMPatientName(name);
		mUser.setMPatientBirthday(sBirthday);
		mUser.setMPatientHeight(height);
		mUser.setMPatientWeight(weight);
		mUser.setMPatientSex((byte) mSexIndex);
		mUser.setMPatientBloodType((byte) mBloodTypeIndex);
		// Marked unsynced before either branch; only the success case in mHandler sets it true.
		mUser.setIsSynchronoused(false);
		if (mIsSync) {
			// 立即同步到服务器，结果由mHandler处理
			mWsOperateAssist.syncUserRX(mUser, false);
		} else {
			// 保存到本地数据库
			mDBManager.insert(mUser);
			// The local path finishes at once: unlock, report RESULT_OK to the target fragment,
			// then close.
			stopProgress();
			getTargetFragment().onActivityResult(ConstValue.USER_INFO_SET_REQUEST, Activity.RESULT_OK, intent);
			dismiss();
		}
	}

	/**
	 * @Description 信息校验
	 */
	private boolean validateInfos() {
		// Each check runs and marks its own field before the results are combined, so every
		// invalid field is highlighted in the same pass.
		boolean isPhoneRight = false;
		boolean isNameRight = false;
		boolean isBirthdayRight = false;
		Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.shake);
		// 手机号码验证
		String phone = mUserInfo_phone.getText().toString().trim();
		if (!StringUtil.isEmpty(phone) && CommonUtil.isMobileFormat(phone)) {
			isPhoneRight = true;
			mUserInfo_phone.setBackground(mResources.getDrawable(R.drawable.edittext_enabled_background));
		} else {
			mUserInfo_phone.setBackground(mResources.getDrawable(R.drawable.edittext_error_background));
			mUserInfo_phone.startAnimation(shake);
		}
		// 用户名验证
		String name = mUserInfo_name.getText().toString().trim();
		String sBirthday = mUserInfo_birthday.getText().toString().trim();
		if (StringUtil.isEmpty(name)) {
			mUserInfo_name.setBackground(mResources.getDrawable(R.drawable.edittext_error_background));
			mUserInfo_name.startAnimation(shake);
		} else {
			isNameRight = true;
			mUserInfo_name.setBackground(mResources.getDrawable(R.drawable.edittext_enabled_background));
		}
		// 必须填写且小于220
		if (StringUtil.isEmpty(sBirthday)) {
			mUserInfo_birthday.setBackground(mResources.getDrawable(R.drawable.edittext_error_background));
			mUserInfo_birthday.startAnimation(shake);
		} else {
			// The field is read as a whole number and accepted below 220; for example "35" passes
			// and "250" is marked as an error.
			int birthday = Integer.parseInt(sBirthday);
			if (birthday < 220) {
				isBirthdayRight = true;
				mUserInfo_birthday.setBackground(mResources.getDrawable(R.drawable.edittext_enabled_background));
			} else {
				mUserInfo_birthday.setBackground(mResources.getDrawable(R.drawable.edittext_error_background));
				mUserInfo_birthday.startAnimation(shake);
			}
		}
		boolean all = isPhoneRight & isNameRight & isBirthdayRight;
		// 新增时本地不允许重名
		if (all && isAdd && mDBManager.queryUser(name) != null) {
			CommonUtil.customSnackbar(getView(), getString(R.string.user_info_save_error_existed_user));
			mUserInfo_name.setBackground(mResources.getDrawable(R.drawable.edittext_error_background));
			mUserInfo_name.startAnimation(shake);
			all = false;
		}
		return all;
	}
	
	/**
	 * @Description 数据保存提示框
	 */
	private void startProgress() {
		mUserInfo_phone.setEnabled(false);
		mUserInfo_name.setEnabled(false);
		mUserInfo_height.setEnabled(false);
		mUserInfo_weight.setEnabled(false);
		mUserInfo_birthday.setEnabled(false);
		mUserInfo_sex.setEnabled(false);
		mUserInfo_bloodtype.setEnabled(false);
		mSaveBtn.setEnabled(false);
		mCancelBtn.setEnabled(false);
		mProgressBar.setVisibility(View.VISIBLE);
		getDialog().setCancelable(false);
	}

	private void stopProgress() {
		mUserInfo_phone.setEnabled(true);
		mUserInfo_name.setEnabled(true);
		mUserInfo_height.setEnabled(true);
		mUserInfo_weight.setEnabled(true);
		mUserInfo_birthday.setEnabled(true);
		mUserInfo_sex.setEnabled(true);
		mUserInfo_bloodtype.setEnabled(true);
		mSaveBtn.setEnabled(true);
		mCancelBtn.setEnabled(true);
		mProgressBar.setVisibility(View.GONE);
		getDialog().setCancelable(true);
	}

	/**
	 * Must be called before Save is pressed; when left unset the save is local only.
	 */
	public void setIsFirstAdd(boolean isFirst) {
		mIsSync = isFirst;
	}
	
	View.OnClickListener myOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			switch (id) {
			case R.id.user_info_save:
				// The form is locked before validation; each branch that does not go on to save
				// calls stopProgress to unlock it.
				startProgress();
				if (validateInfos()) {
					// A connection is required even when mIsSync is false and the save would only
					// be local.
					if (mConnectionUtil.isNetworkConnected()) {
						save();
					} else {
						stopProgress();
						CommonUtil.customSnackbar(getView(), getString(R.string.error_no_net));
					}
				} else {
					stopProgress();
				}
				break;
			case R.id.user_info_cancel:
                // Cancel reports RESULT_CANCELED and writes nothing.
                getTargetFragment().onActivityResult(ConstValue.USER_INFO_SET_REQUEST, Activity.RESULT_CANCELED, intent);
                dismiss();
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message code but 929 (the dialog stays open to correct the name) ends by
			// reporting RESULT_OK with request code 111 to the target fragment and closing the dialog.
			switch (msg.what) {
			case ConstValue.HANDLER_WS_SYNCUSER_OPERATOR_SUCCESS:
				// 同步成功
				mUser.setIsSynchronoused(true);
				mUser.setIsExistInWeb(true);
				if (isAdd) {
					mDBManager.insert(mUser);
				} else {
					mDBManager.update(mUser);
				}
				break;
			case ConstValue.HANDLER_WS_SYNCUSER_OPERATOR_FAIL:
				// 同步失败，仅保存到本地
				if (isAdd) {
					mUser.setIsSynchronoused(false);
					mUser.setIsExistInWeb(false);
					mDBManager.insert(mUser);
				} else {
					mUser.setIsSynchronoused(false);
					mDBManager.update(mUser);
				}
				break;
			case ConstValue.HANDLER_WS_USER_DUPLICATE:
				// 用户名重复
				CommonUtil.customSnackbar(getView(), getString(R.string.user_info_name_duplicate));
				// The early return keeps the dialog open, and stopProgress unlocks the form so the
				// name can be corrected.
				Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.shake);
				mUserInfo_name.setBackground(mResources.getDrawable(R.drawable.edittext_error_background));
				mUserInfo_name.startAnimation(shake);
				stopProgress();
				return;
			}
			// Reached after success, failure, or any other message code.
			getTargetFragment().onActivityResult(ConstValue.USER_INFO_SET_REQUEST, Activity.RESULT_OK, intent);
			dismiss();
		}
	};
}
