package com.beltatra.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltatra.activity.ChangeInformationActivity;
import com.beltatra.activity.ChangeMyInfoActivity;
import com.beltatra.activity.LocalFilesActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.SettingActivity;
import com.beltatra.activity.TransparentActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.service.CoreService;
import com.beltatra.view.CircleImageView;

/**
 * The "me" tab: the signed-in user's head image, name and signature (opening their editor), the
 * received files, the password change, the settings page, and a manual update check marked with a
 * dot while a newer version is known. Tapping the head image changes it once the camera may be used.
 */
public class MineFragment extends BaseFragment {
    /**
     * Request code of the system settings page opened when a permission was refused for good.
     */
    static final int REQUEST_ACTION_SETTINGS = 17;

    private CircleImageView headImage;
    private TextView nameText;
    private TextView signText;
    private View updateBadge;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        headImage = (CircleImageView) view.findViewById(R.id.image_view_head);
        nameText = (TextView) view.findViewById(R.id.text_view_name);
        signText = (TextView) view.findViewById(R.id.text_view_sign);
        updateBadge = view.findViewById(R.id.view_update_badge);
        headImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraPermissionHelper.requestCameraPermission(MineFragment.this);
            }
        });
        // The name and signature open their editor.
        view.findViewById(R.id.layout_my_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ChangeMyInfoActivity.class));
            }
        });
        // ProfileMenuKind.FILES: the received files.
        view.findViewById(R.id.layout_files).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LocalFilesActivity.class));
            }
        });
        // ProfileMenuKind.CHANGE_PASSWORD: the editor sends the change itself.
        view.findViewById(R.id.layout_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeInformationActivity.startForResult(getActivity(), ChangeInformationActivity.InputType.PASSWORD_INPUT,
                        getString(R.string.change_password), "", "", 25, -1);
            }
        });
        view.findViewById(R.id.layout_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SettingActivity.class));
            }
        });
        // The "about" entry of the me menu (ProfileMenuKind.ABOUT): ObjectInfoActivity without a
        // user or team shows the app's name, version and homepage.
        view.findViewById(R.id.layout_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ObjectInfoActivity.class));
            }
        });
        // MainActivity answers this broadcast with a manual update check.
        view.findViewById(R.id.layout_check_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().sendBroadcast(new Intent(BroadcastActions.checkUpdate()));
            }
        });
        refreshViews();
        return view;
    }

    final void allowCameraPermission() {
        TransparentActivity.startChangeHeadImage(getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CameraPermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    private void refreshViews() {
        if (nameText == null || getActivity() == null) {
            return;
        }
        updateBadge.setVisibility(IMClientApplication.getUpdateManager().hasNewVersion() ? View.VISIBLE : View.GONE);
        if (coreService == null) {
            return;
        }
        Contact me = IMClientApplication.getLoginInformation().getCurrentUser();
        if (me == null) {
            return;
        }
        nameText.setText(me.getDisplayName());
        signText.setText(me.getSignature());
        headImage.setUserImage(me);
    }

    @Override
    public void onServiceConnected2(CoreService.CoreBinder coreService) {
        super.onServiceConnected2(coreService);
        refreshViews();
    }

    @Override
    protected void onDataChanged() {
        refreshViews();
    }

    @Override
    protected void addFilterActions(IntentFilter intentFilter) {
        intentFilter.addAction(BroadcastActions.userBaseInfoReady());
        intentFilter.addAction(BroadcastActions.foundNewVersion());
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        scheduleLoad();
    }

    @Override
    protected void clearData() {
    }
}
