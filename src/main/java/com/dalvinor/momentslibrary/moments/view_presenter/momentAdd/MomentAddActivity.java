/*
 * Hosts the screen for composing a new moment, optionally prefilled with a shared link, using
 * BaseActivity's toolbar, fragment and presenter setup. start() packs the link's title, image and
 * URL into the intent. createPresenter() copies them into the fragment's arguments and binds a
 * MomentAddPresenter backed by the MomentsManager singleton. The back key first closes an open
 * faces sub-panel, then asks for confirmation before discarding unsent content.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentAdd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.store.MomentsManager;
import com.dalvinor.momentslibrary.moments.view_presenter.BaseActivity;
import com.dalvinor.momentslibrary.moments.view_presenter.PresenterContract;

public class MomentAddActivity extends BaseActivity {
    /**
     * Kept so onKeyDown can inspect the fragment; it is set in createFragment on first creation
     * and in createPresenter after recreation.
     */
    private MomentAddFragment fragment2;
    private MomentAddPresenter presenter;

    /**
     * Opens the screen for a result under REQUEST_CODE, passing the three strings under the keys
     * linkTitle, linkImage and linkLink.
     */
    static public void start(Activity activity, String title, String image, String link, int REQUEST_CODE){
        Intent intent = new Intent(activity, MomentAddActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("linkTitle",title);
        bundle.putString("linkImage",image);
        bundle.putString("linkLink",link);
        intent.putExtras(bundle);

        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public final void initContentView() {
        setContentView(R.layout.activity_moment_add);
    }

    @Override
    public final Fragment createFragment() {
        // Cached so that repeated calls return the same instance.
        if (fragment2 == null){
            fragment2 = new MomentAddFragment();
        }
        return fragment2;
    }

    /**
     * Together with shouldShowTitle() returning false, the toolbar shows only the up arrow.
     */
    @Override
    public final String getToolbarTitle() {
        return "";
    }

    @Override
    public final boolean shouldShowTitle() {
        return false;
    }

    @Override
    public final PresenterContract createPresenter(Fragment fragment) {
        // Only the presence of linkLink is tested; a missing title or image is copied as null,
        // since getStringExtra returns null for an absent key.
        if (getIntent().hasExtra("linkLink")) {
            Bundle bundle = new Bundle();
            bundle.putString("linkTitle", getIntent().getStringExtra("linkTitle"));
            bundle.putString("linkImage", getIntent().getStringExtra("linkImage"));
            bundle.putString("linkLink", getIntent().getStringExtra("linkLink"));
            fragment.setArguments(bundle);
        }
        // Covers recreation, where createFragment() is skipped and the restored fragment arrives
        // here instead.
        fragment2 = (MomentAddFragment)fragment;
        // The presenter's constructor registers itself on the fragment through setPresenter, so
        // creating it is what binds the view.
        if (presenter == null) {
            presenter = new MomentAddPresenter(MomentsManager.getInstance(), (MomentAddFragment) fragment);
        }
        return presenter;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (null != fragment2){
            final MomentAddFragment addFragment = fragment2;
            boolean flag = false;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // A non-null facesFragment means the faces sub-panel is open, and the back key
                // closes it before anything else.
                if (addFragment.facesFragment == null) {
                    // 有未发布的内容时确认是否放弃
                    if (addFragment.hasContent()) {
                        // Content not yet published: the activity finishes only through the
                        // positive button, and the key is consumed either way.
                        AlertDialog dialog = new AlertDialog.Builder(addFragment.getActivity()).create();
                        dialog.setTitle(null);
                        dialog.setMessage(addFragment.getString(R.string.string_confirm_cancel_add_moment));
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, addFragment.getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Finishing goes through BaseActivity.finish(), so the close
                                // animation plays.
                                addFragment.getActivity().finish();
                            }
                        });
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, addFragment.getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        });
                        dialog.setIcon(android.R.drawable.ic_dialog_info);
                        dialog.show();
                        flag = true;
                    }
                } else {
                    // 关闭子页面
                    FragmentTransaction transaction = addFragment.getChildFragmentManager().beginTransaction();
                    // Removing the child fragment, clearing the field and leaving face mode
                    // together make the next back press reach the content check.
                    transaction.remove(addFragment.facesFragment);
                    transaction.commit();
                    addFragment.facesFragment = null;
                    addFragment.setFaceMode(false);
                    flag = true;
                }
            }
            // true means the key was consumed; otherwise super handles it, which by default
            // finishes the activity.
            if (flag)return flag;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate(), so the layout with R.id.toolbarFrame already exists.
        int color = getResources().getColor(R.color.colorPrimaryDarkOfMoments);
        FrameLayout toolbarFrame = (FrameLayout) findViewById(R.id.toolbarFrame);
        // OR-ing with 0xFF000000 forces full alpha, so 0x80336699 becomes 0xFF336699 and the frame
        // is opaque behind the transparent status bar.
        toolbarFrame.setBackgroundColor(color | 0xFF000000);
    }

}
