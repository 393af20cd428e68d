/*
 * Builds and runs the chat details screen for either a one-to-one chat or a team chat. It takes
 * its target (a chat kind and an id) from the launching Intent. refreshViews then rebuilds the
 * screen from TeamManager, ContactManager and RecentMessageStore data. It runs again after team,
 * member, friend or company broadcasts, and after the invite, create-discussion and rename
 * requests finish. User actions lead to server calls through TeamManager. Each call brackets its
 * work with showProgress and hideProgress, which share one counted progress dialog. On a
 * successful quit or disband the screen returns RESULT_CODE_QUIT and closes; on creating a
 * discussion it returns RESULT_OK with the new chat's kind and id.
 */
package com.beltatra.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.data.ClearHistoryTask;
import com.beltatra.data.MessageStore;
import com.beltatra.dialog.InputDialog;
import com.beltatra.dialog.LoadingDialog;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.ConversationFlags;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.model.Team;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.ContactManager;
import com.beltatra.session.RecentMessageStore;
import com.beltatra.utils.HashUtils;
import com.beltatra.view.ListTeamMemberView;
import com.beltatra.view.UserPickerToolbar;

import java.util.ArrayList;
import java.util.List;

public class ChatInfoActivity extends BaseFragmentActivity {
    /**
     * Request code for the user picker; onActivityResult uses it to tell the picker's result apart
     * from the rename result.
     */
    private final static int REQUEST_CODE_INVITE_USER = 2;
    /**
     * Request code for the rename screen; onActivityResult reads the new name from the
     * "resultValue" extra.
     */
    private final static int REQUEST_CODE_CHANGE_TEAM_NAME = 1;
    
    private PublicTitleFragment titleFragment;
    
    private LinearLayout layoutTitle;
    private LinearLayout layoutMember;
    private LinearLayout layoutClear;
    private LinearLayout layoutQuit;
    
    private RelativeLayout layoutTeamName;
    private RelativeLayout layoutTeamNo;
    private RelativeLayout layoutTeamQr;
    private RelativeLayout layoutMembersList;
    
    private ListTeamMemberView teamMemberView;
    
    private TextView teamNameField;
    private TextView teamNameValue;
    private TextView teamMemberField;
    private TextView teamMemberValue;
    private TextView teamNoValue;
    private ImageView imageNameForward;
    private ImageView imageMemberForward;
    
    private TextView buttonClearHistory;
    
    private Button buttonQuitTeam;

    private Switch switchAlwaysOnTop;
    private Switch switchDoNotAlert;
    
    IMClientApplication app;

    /**
     * Kind of chat this screen describes. It is set from the Intent in loadIntentArgs and switched
     * to TEAM_MESSAGE after a discussion is created here.
     */
    Message2.ChatKind chatCategory;
    
    /**
     * Id of the chat partner for user chats, or of the team for team chats. loadTeam, saveSettings
     * and refreshViews all read it.
     */
    long categoryId;
    
	/**
	 * Result sent back, with the launching Intent, after a successful quit or disband, so the
	 * caller knows this chat no longer applies.
	 */
	public static final int RESULT_CODE_QUIT = 100;
    
    /**
     * Routes taps in the member grid. The add tap opens the picker, the more tap opens the full
     * member list, and a member tap opens that user's profile. A tap on the MY_DEVICE_USER_ID
     * entry just closes this screen.
     */
    private ListTeamMemberView.OnMemberClickListener memberClickListener = new ListTeamMemberView.OnMemberClickListener() {
		@Override
		public final void onMemberClick(boolean isAdd, boolean isMore, Contact member) {
			if (isAdd) {
				// The picker limit comes from the team: maxMembers minus the manager count. For
				// example, 50 max members with 3 managers gives 47. If this is not a team chat, no
				// team is found, or maxMembers is not positive, the limit is 100. The team's
				// current member list is passed too, or null when there is no team.
				UserPickerActivity.launch(
						ChatInfoActivity.this,
						REQUEST_CODE_INVITE_USER,
						"",
						false,
						false,
						false,
						false,
						0,
						(ChatInfoActivity.this.chatCategory == Message2.ChatKind.TEAM_MESSAGE) && (ChatInfoActivity.this.loadTeam() != null) && (ChatInfoActivity.this.loadTeam().getMaxMembers() > 0) ? (ChatInfoActivity.this.loadTeam().getMaxMembers() - ChatInfoActivity.this.loadTeam().getManagerList().size()) : 100,
						ChatInfoActivity.this.loadTeam() != null ? ChatInfoActivity.this.loadTeam().getMemberList() : null);
			} else if (isMore) {
				ChatInfoActivity.this.openTeamMembers();
			} else if (member != null) {
				if (member.userId == ContactManager.MY_DEVICE_USER_ID) {
					closeWithAnimation(false);
				} else {
					UserInfoActivity.startFromUser(ChatInfoActivity.this, member);
				}
			}
		}
	};

    /**
     * Of the title bar callbacks, only onBack does anything, and it closes the same way the
     * hardware back key does.
     */
    private PublicTitleFragment.PublicTitleCallback titleListener = new PublicTitleFragment.PublicTitleCallback() {
		@Override
		public final void onTitleClick() {
		}

		@Override
		public final void onMore() {
		}

		@Override
		public final void onAction() {
		}

		@Override
		public final void onSlidingMenu() {
		}

		@Override
		public final void onBack() {
			closeWithAnimation(false);
		}

		@Override
		public final void onSearch() {
		}

		@Override
		public final void onClose() {	
		}
    };
    
    /**
     * Number of operations now sharing the progress dialog. It only has meaning while the dialog
     * is showing, which is why showProgress resets it otherwise.
     */
    private int nParallelOperating;
    
    /**
     * Created on first use by showProgress and reused after that. onDestroy dismisses it.
     */
    private Dialog progressDialog;
    
    // Counts overlapping operations so the dialog closes only after the last one ends
    final void showProgress() {
        // The dialog is built lazily, so hideProgress must not run before showProgress has run at
        // least once.
        if (progressDialog == null) 
        	progressDialog = LoadingDialog.create(this, getString(R.string.please_waiting_process));
        
        // If the dialog is no longer showing, any count left over is thrown away. The next caller
        // then starts from zero and shows the dialog again.
        if (!progressDialog.isShowing()) 
            nParallelOperating = 0;      
        
        if (nParallelOperating == 0)
            progressDialog.show();

        // With two overlapping requests, the count goes 0 to 1 (dialog shown) and then 1 to 2. The
        // hides take it 2 to 1 (still shown) and then 1 to 0 (dismissed).
        nParallelOperating++;
    }
    
    final void hideProgress() {
    	nParallelOperating--;
    	
        if (nParallelOperating == 0)
            progressDialog.dismiss();
    }

	@Override
	protected final void configureIntentFilter(IntentFilter filter) {
		// These four broadcast actions mean team, member, friend or company data has changed. Any
		// of them can change what refreshViews shows.
		filter.addAction(BroadcastActions.teamMemberReady());
		filter.addAction(BroadcastActions.teamReady());
		filter.addAction(BroadcastActions.friendReady());
		filter.addAction(BroadcastActions.companyReady());
	}

	@Override
	protected final void handleBroadcast(Intent command) {
		// A broadcast does not refresh the views directly. It schedules a delayed task, and
		// onDelayedTask does the refresh.
		scheduleTask(500);
	}

	@Override
	protected final void onDelayedTask() {
		refreshViews();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here stops a progress dialog that is still showing from outliving the
		// activity's window.
		if (progressDialog != null) progressDialog.dismiss();
		
		super.onDestroy();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_info);
        
        // The title bar is set up before the views are bound. Its callback is set here so the back
        // action in it reaches closeWithAnimation.
        this.titleFragment = (PublicTitleFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        this.titleFragment.hideProgress();
        this.titleFragment.setActionVisible(false);
        this.titleFragment.setTitle(this.getString(R.string.title_activity_chat_info));     
        this.titleFragment.callback = this.titleListener;
        
        this.layoutTitle = (LinearLayout) this.findViewById(R.id.layoutTitle);
        this.layoutMember = (LinearLayout) this.findViewById(R.id.layoutMember);
        this.layoutClear = (LinearLayout) this.findViewById(R.id.layoutClear);
        this.layoutQuit = (LinearLayout) this.findViewById(R.id.layoutQuit);
        
        this.layoutTeamName = (RelativeLayout) this.findViewById(R.id.layout_team_name);
        this.layoutTeamNo = (RelativeLayout) this.findViewById(R.id.layout_team_no);
        this.layoutTeamQr = (RelativeLayout) this.findViewById(R.id.layout_team_qr);
        
        this.layoutMembersList = (RelativeLayout) this.findViewById(R.id.layout_members_list);
        
        this.teamMemberView = (ListTeamMemberView) this.findViewById(R.id.list_team_member_view);
        
        // The grid shows at most five rows; the rest of the members are reached through the more
        // tap or the members row.
        this.teamMemberView.setOnMemberClickListener(this.memberClickListener);
        
        this.teamMemberView.setMaxLines(5);
        
        this.imageNameForward = (ImageView) this.findViewById(R.id.image_name_forward);
        this.imageMemberForward = (ImageView) this.findViewById(R.id.image_member_forward);
        
        this.teamNameField = (TextView) this.findViewById(R.id.text_team_name_field);
        this.teamNameValue = (TextView) this.findViewById(R.id.text_team_name_value);
        this.teamMemberField = (TextView) this.findViewById(R.id.text_team_member_field);
        this.teamMemberValue = (TextView) this.findViewById(R.id.text_team_member_value);
        this.teamNoValue = (TextView) this.findViewById(R.id.text_team_no_value);
        
        this.buttonClearHistory = (TextView) this.findViewById(R.id.button_clear_history);
        this.buttonQuitTeam = (Button) this.findViewById(R.id.button_quit_team);

        this.switchAlwaysOnTop = (Switch) this.findViewById(R.id.switch_alway_on_top);
        this.switchDoNotAlert = (Switch) this.findViewById(R.id.switch_do_not_alert);

        // The team number row only shows data and does not respond to taps.
        this.layoutTeamNo.setClickable(false);
        
        this.layoutTeamQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
            	// The QR screen gets the team as it is at tap time, looked up fresh through
            	// loadTeam.
            	QRCodeActivity.startTeam(ChatInfoActivity.this, loadTeam());
            }
        });
        
        this.layoutTeamName.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
            	// Opens the text editor for the name with the row label and current name as shown
            	// on screen. The result returns through REQUEST_CODE_CHANGE_TEAM_NAME.
            	// refreshViews decides whether this row is clickable at all.
            	ChangeInformationActivity.startForResult(
            			ChatInfoActivity.this,
            			ChangeInformationActivity.InputType.TEXT_INPUT,
            			teamNameField.getText().toString(),
            			"",
            			teamNameValue.getText().toString(),
            			12,
            			REQUEST_CODE_CHANGE_TEAM_NAME);
            }
        });
        
        this.layoutMembersList.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
            	// In a one-to-one chat the members row does nothing.
            	if (ChatInfoActivity.this.chatCategory == Message2.ChatKind.TEAM_MESSAGE) {
            		openTeamMembers();
            	}
            }
        });
        
        this.buttonClearHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AlertDialog confirmDialog = new AlertDialog.Builder(ChatInfoActivity.this).create();
                
                confirmDialog.setTitle(ChatInfoActivity.this.getResources().getString(R.string.title_hint));
                // The button's own text, followed by "?", is the confirmation question.
                confirmDialog.setMessage(ChatInfoActivity.this.buttonClearHistory.getText() + "?");
                confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                		ChatInfoActivity.this.getResources().getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                	public final void onClick(DialogInterface dialog, int which) {
                		MessageStore messageStore = MessageStore.getInstance();
                		// Clearing runs as a ClearHistoryTask on MessageStore's executor, not on
                		// the UI thread. The dialog closes without waiting for it, and this screen
                		// does not refresh afterwards.
                		messageStore.executor.execute(new ClearHistoryTask(messageStore, chatCategory, categoryId, messageStore.getDatabase()));
                	}
                });
                confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                		ChatInfoActivity.this.getResources().getString(R.string.button_cancel),
                		new DialogInterface.OnClickListener() {
                			public final void onClick(DialogInterface dialog, int which) {
                			}
                });
                confirmDialog.setIcon(android.R.drawable.ic_dialog_info);
                confirmDialog.show();
            }
        });
       
        this.buttonQuitTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The team is looked up again at tap time; if it is gone, the tap is ignored.
                final Team team = loadTeam();
                
                if (team == null) return;
                
                // The owner of a team that is not in the unjoined team root (the ones refreshViews
                // labels as discussions) must confirm with a password to disband it. Everyone else
                // gets a plain quit confirmation.
                if (!app.getContactManager().getUnjoinedTeamRoot().getTeams().contains(team.getId()) && (team.getOwner() == app.getLoginInformation().userId)) {
                	showDisbandPasswordDialog(team);
                	
                	return;
                }
                
                showQuitDialog(team);
            }
        });
        
        // Both switches save both flags together. Because these listeners are attached before
        // loadIntentArgs calls refreshViews, a setChecked there that changes a switch also runs
        // saveSettings, which writes back the values it just read.
        this.switchAlwaysOnTop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	ChatInfoActivity.this.saveSettings();
            }
        });
        
        this.switchDoNotAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	ChatInfoActivity.this.saveSettings();
            }
        });
        
        // app must be set before loadIntentArgs, because refreshViews reaches every manager
        // through it.
        this.app = (IMClientApplication) this.getApplication();

        this.loadIntentArgs();
    }
    
    /**
     * Saves the pinned and muted flags together under a key for the team or for the partner user.
     * For a team chat whose team cannot be found, nothing is saved.
     */
    private void saveSettings() {
    	if (this.chatCategory == Message2.ChatKind.TEAM_MESSAGE) {
            Team team = this.app.getTeamManager().getTeam(this.categoryId, false);
            
            if (team == null) return;
            
            this.app.getRecentMessageStore().setAlert(RecentMessageStore.teamKey(team),
            		this.switchAlwaysOnTop.isChecked(),
            		this.switchDoNotAlert.isChecked());
    	} else {
            // In a user chat the key is built from the partner loaded by categoryId.
            this.app.getRecentMessageStore().setAlert(RecentMessageStore.userKey(this.app.getOnlineUserManager().loadUser(this.categoryId, true, true)),
            		this.switchAlwaysOnTop.isChecked(),
            		this.switchDoNotAlert.isChecked());    		
    	}
    }
    
    private void inviteUsers() {
    	int i;
    	
        if (this.chatCategory == Message2.ChatKind.TEAM_MESSAGE) {
            hideProgress();
            
            List<Contact> userList = new ArrayList<Contact>();
            
            for (i = 0; i < UserPickerToolbar.getObjects().size(); i++)
            	userList.add(((IMClientApplication) this.getApplication()).getOnlineUserManager().loadUser((Long) UserPickerToolbar.getObjects().get(i), true, true));

            this.app.getTeamManager().inviteJoin(
            		this.loadTeam(),
            		userList,
            		new ApiHelper.ResultCallback() {
            			@Override
            			public final boolean onResult(boolean result, int responseCode, JSONObject responseData) {
            				if (!result) {
            					Toast.makeText(
            							ChatInfoActivity.this,
            							ChatInfoActivity.this.getString(R.string.invite_join_team_send_fail),
            							Toast.LENGTH_LONG).show();
            				} else {
                				Toast.makeText(
                						ChatInfoActivity.this,
                						ChatInfoActivity.this.getString(R.string.invite_join_team_send_ok),
                						Toast.LENGTH_LONG).show();            					
            				}

            				refreshViews();
            				
            				return true;
            			}
            });
        } else {
            String topicName = this.getString(R.string.new_discussion);
            int affix = 1;
            
            // Append a number until the name differs from existing discussions
            for (Long teamId: this.app.getContactManager().getUnjoinedTeamRoot().getTeams()) {
            	Team team = this.app.getTeamManager().getTeam(teamId, false);
            	
            	if (team != null)
	            	while (team.getName().equals(topicName)) {
	            		topicName = this.getString(R.string.new_discussion) + affix;
	            		
	            		affix++;
	            	}
            }
            
            this.showProgress();
            
            List<Contact> userList = new ArrayList<Contact>();
            
            // The chat's partner is a member of the new discussion too.
            userList.add(this.app.getOnlineUserManager().loadUser(this.categoryId, true, true));
            for (i = 0; i < UserPickerToolbar.getObjects().size(); i++)
            	userList.add(((IMClientApplication) this.getApplication()).getOnlineUserManager().loadUser((Long) UserPickerToolbar.getObjects().get(i), true, true));

            this.app.getTeamManager().createDiscussion(
            		topicName,
            		userList,
            		new ApiHelper.ResultCallback() {
            			@Override
        				public final boolean onResult(boolean success, int responseCode, JSONObject responseData) {
            				ChatInfoActivity.this.hideProgress();

            				if (!success) {
            					if (responseData != null && responseData.containsKey("resultTag")) {
            						try {
            							Toast.makeText(
            									ChatInfoActivity.this,
            									responseData.getString("resultTag"),
            									Toast.LENGTH_SHORT).show();
            							
            							return true;
            						} catch (JSONException e) {
            							e.printStackTrace();
            						}
            					}
            					
                				Toast.makeText(
                						ChatInfoActivity.this,
                						ChatInfoActivity.this.getString(R.string.create_discussion_fail) ,
                						Toast.LENGTH_SHORT).show();
            				} else {
            					try {
									Intent intent = ChatInfoActivity.this.getIntent();
								
	            					ChatInfoActivity.this.chatCategory = Message2.ChatKind.TEAM_MESSAGE;
	            					ChatInfoActivity.this.categoryId = responseData.getLong("resultID");
	            					
	            					intent.putExtra("chatCategory", ChatInfoActivity.this.chatCategory.value());
	            					intent.putExtra("categoryID", ChatInfoActivity.this.categoryId);
	            					
	            					ChatInfoActivity.this.setResult(RESULT_OK, intent);
	            										
            						ChatInfoActivity.this.refreshViews();
								} catch (JSONException e) {
									e.printStackTrace();
								}
            				}
            				
            				return true;
            			}
            });
        }
    }
    
    private void showDisbandPasswordDialog(final Team team) {
    	// Asks for the account password before disbanding. The password is sent only as its MD5
    	// hash.
    	InputDialog inputDialog = new InputDialog(this, "要解散组织，请输入您的密码！", new InputDialog.InputListener() {
			@Override
			public void onInput(String password) {
				// The progress dialog is shown only once the password is entered; cancelling the
				// input shows nothing.
				ChatInfoActivity.this.showProgress();
				
				app.getTeamManager().disbandTeam(
						team,
						HashUtils.md5(password),
						new ApiHelper.ResultCallback() {
                			@Override
            				public final boolean onResult(boolean success, int responseCode, JSONObject responseData) {
                				hideProgress();
                				      				
                				if (!success) {
                					// The code treats response code 407 as a wrong password and
                					// shows a separate message for it. Any other failure gets the
                					// general disband failure message.
                					if (responseCode == 407)
                						Toast.makeText(ChatInfoActivity.this, ChatInfoActivity.this.getString(R.string.disband_team_fail_with_wrong_password), Toast.LENGTH_SHORT).show();
                					else
                						Toast.makeText(ChatInfoActivity.this, ChatInfoActivity.this.getString(R.string.disband_team_fail), Toast.LENGTH_SHORT).show();
                				} else {
                					// The launching Intent is returned unchanged with
                					// RESULT_CODE_QUIT. Passing true to closeWithAnimation also
                					// opens MainActivity.
                					setResult(RESULT_CODE_QUIT, ChatInfoActivity.this.getIntent());
                					
                					closeWithAnimation(true);
                				}

                				return true;
                			}
						});
			}
    	});
    	
    	inputDialog.show();
    }
    
    private void showQuitDialog(final Team team) {
        AlertDialog confirmDialog = new AlertDialog.Builder(this).create();
        
        confirmDialog.setTitle(this.getResources().getString(R.string.title_hint));
        // As with clearing history, the button's current text, which is either quit or disband,
        // becomes the question.
        confirmDialog.setMessage(this.buttonQuitTeam.getText() + "?");
        confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE,
        		this.getResources().getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
        	public final void onClick(DialogInterface dialog, int which) {
                ChatInfoActivity.this.showProgress();
                
                app.getTeamManager().quitTeam(
                		team,
                		new ApiHelper.ResultCallback() {
                			@Override
            				public final boolean onResult(boolean success, int responseCode, JSONObject responseData) {
                				hideProgress();
                				
                				if (!success) {
                					String teamName;
                					
                    				// The failure message names the chat type. Teams in the
                    				// unjoined team root are called a discussion, all others a
                    				// group.
                    				if (app.getContactManager().getUnjoinedTeamRoot().getTeams().contains(team.getId())) {
                    					teamName = ChatInfoActivity.this.getString(R.string.discussion);
                    				} else {
                    					teamName = ChatInfoActivity.this.getString(R.string.group);
                    				}
                					
                					Toast.makeText(
                							ChatInfoActivity.this,
                							String.format(ChatInfoActivity.this.getString(R.string.quit_team_fail), teamName),
                							Toast.LENGTH_SHORT).show();
                				} else {
                					setResult(RESULT_CODE_QUIT, ChatInfoActivity.this.getIntent());
                					
                					closeWithAnimation(true);
                				}
                				
                				return true;
                			}
                		});
        	}
        });
        confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
        		this.getResources().getString(R.string.button_cancel),
        		new DialogInterface.OnClickListener() {
        			public final void onClick(DialogInterface dialog, int which) {
        			}
        });
        confirmDialog.setIcon(android.R.drawable.ic_dialog_info);
        confirmDialog.show();        
    }
    
    
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
    	int i;
    	
        // A cancelled or failed child screen returns here with no effect, for both request codes.
        if (resultCode != RESULT_OK) return;

        // The picked users are read from UserPickerToolbar.getObjects(), not from the returned
        // Intent.
        if (requestCode == REQUEST_CODE_INVITE_USER) {
            if (this.chatCategory == Message2.ChatKind.TEAM_MESSAGE) {
                this.showProgress();
                
                List<Contact> userList = new ArrayList<Contact>();
                
                for (i = 0; i < UserPickerToolbar.getObjects().size(); i++)
                	userList.add(((IMClientApplication) this.getApplication()).getOnlineUserManager().loadUser((Long) UserPickerToolbar.getObjects().get(i), true, true));

                // After the invite request finishes, with success or failure, the views are
                // refreshed so the member grid and count reflect the team's current data.
                this.app.getTeamManager().inviteJoin(
                		this.loadTeam(),
                		userList,
                		new ApiHelper.ResultCallback() {
                			@Override
                			public final boolean onResult(boolean success, int responseCode, JSONObject responseData) {
                				ChatInfoActivity.this.hideProgress();
                				if (!success) {
                					Toast.makeText(
                							ChatInfoActivity.this,
                							ChatInfoActivity.this.getString(R.string.invite_join_team_send_fail),
                							Toast.LENGTH_LONG).show();
                				} else {
                    				Toast.makeText(
                    						ChatInfoActivity.this,
                    						ChatInfoActivity.this.getString(R.string.invite_join_team_send_ok),
                    						Toast.LENGTH_LONG).show();            					
                				}

                				refreshViews();
                				
                				return true;
                			}
                        });
            } else {
                // Choosing "Add" in a one-to-one chat creates a new discussion that contains the
                // partner and the picked users.
                String topicName = this.getString(R.string.new_discussion);
                int affix = 1;
                
                boolean renamed = true;
                // Append a number until the name differs from existing discussions
                while (renamed) {
                // The outer loop repeats until a full pass renames nothing. With existing names N
                // and N1, where the N1 team comes first, the first pass skips N1 and then changes
                // N to N1; the second pass then finds N1 and changes it to N2.
                renamed = false;
                for (Long teamId: this.app.getContactManager().getUnjoinedTeamRoot().getTeams()) {
                	Team team = this.app.getTeamManager().getTeam(teamId, false);
                	
                	if (team != null)
	                	while (team.getName().equals(topicName)) {
	                		topicName = this.getString(R.string.new_discussion) + affix;
	                		
	                		affix++;
	                		renamed = true;
	                	}
                }
                }
                
                this.showProgress();
                
                List<Contact> userList = new ArrayList<Contact>();
                
                // The users are collected after showProgress, and the matching hideProgress runs
                // in the callback. The chat's partner is a member of the new discussion too.
                userList.add(this.app.getOnlineUserManager().loadUser(this.categoryId, true, true));
                for (i = 0; i < UserPickerToolbar.getObjects().size(); i++)
                	userList.add(((IMClientApplication) this.getApplication()).getOnlineUserManager().loadUser((Long) UserPickerToolbar.getObjects().get(i), true, true));

                this.app.getTeamManager().createDiscussion(
                		topicName,
                		userList,
                		new ApiHelper.ResultCallback() {
                			@Override
            				public final boolean onResult(boolean success, int responseCode, JSONObject responseData) {
                				ChatInfoActivity.this.hideProgress();

                				if (!success) {
                					// A server-supplied "resultTag" text is shown in place of the
                					// generic failure message. If reading it throws, the code
                					// falls back to the generic message.
                					if (responseData != null && responseData.containsKey("resultTag")) {
                						try {
                							Toast.makeText(
                									ChatInfoActivity.this,
                									responseData.getString("resultTag"),
                									Toast.LENGTH_SHORT).show();
                							
                							return true;
                						} catch (JSONException e) {
                							e.printStackTrace();
                						}
                					}
                					
                    				Toast.makeText(
                    						ChatInfoActivity.this,
                    						ChatInfoActivity.this.getString(R.string.create_discussion_fail) ,
                    						Toast.LENGTH_SHORT).show();
                				} else {
                					try {
    									// On success this screen becomes the info screen for the
    									// new discussion. The kind and the new "resultID" are
    									// saved in fields and in this activity's own Intent, and
    									// returned as RESULT_OK so the caller can switch to the
    									// new chat.
    									Intent intent = ChatInfoActivity.this.getIntent();
    								
    	            					ChatInfoActivity.this.chatCategory = Message2.ChatKind.TEAM_MESSAGE;
    	            					// If "resultID" cannot be read, the exception is only
    	            					// printed. The screen keeps the kind it has just set, and
    	            					// no result is set.
    	            					ChatInfoActivity.this.categoryId = responseData.getLong("resultID");
    	            					
    	            					intent.putExtra("chatCategory", ChatInfoActivity.this.chatCategory.value());
    	            					intent.putExtra("categoryID", ChatInfoActivity.this.categoryId);
    	            					
    	            					ChatInfoActivity.this.setResult(RESULT_OK, intent);
    	            										
                						ChatInfoActivity.this.refreshViews();
    								} catch (JSONException e) {
    									e.printStackTrace();
    								}
                				}
                				
                				return true;
                			}
                });
            }
        }

        if (requestCode == REQUEST_CODE_CHANGE_TEAM_NAME) {
        	final String teamName = data.getStringExtra("resultValue"); 
        	
        	// An empty or missing name is ignored, and so is a team that is no longer found,
        	// before any request is sent.
        	if (teamName == null || teamName.length() == 0) return;
        	
            final Team team = this.app.getTeamManager().getTeam(this.categoryId, false); 
            
            if (team == null) return;
            
            this.showProgress();
            
            this.app.getTeamManager().updateTeamName(
            		team,
            		teamName,
            		new ApiHelper.ResultCallback() {
            			@Override
            			public final boolean onResult(boolean success, int responseCode, JSONObject responseData) {
            				hideProgress();
            				
            				if (!success)
            	    			Toast.makeText(ChatInfoActivity.this, ChatInfoActivity.this.getString(R.string.change_team_name_fail), Toast.LENGTH_SHORT).show();
            	    		else
            	    			teamNameValue.setText(teamName);
            				
            				return true;
            			}
            		});
        }     
    }
    
    /**
     * Opens the full member screen only when the team and its member list are both loaded;
     * otherwise the tap does nothing.
     */
    private void openTeamMembers() {
        Team team = this.loadTeam();
        
        if (team == null) return;
        
        if (team.getMemberList() == null) return;
        
        TeamMemberActivity.start(this, team, false, false, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // setIntent makes later getIntent calls, in loadIntentArgs and in setResult, see the new
        // extras instead of the ones the screen was first started with.
        this.setIntent(intent);
        
        this.loadIntentArgs();
    }
    
    private void loadIntentArgs() {
        final Intent intent = this.getIntent();
        
        // Without extras the screen defaults to a user chat with id 0.
        Message2.ChatKind category = Message2.ChatKind.valueOf(intent.getIntExtra("chatCategory", Message2.ChatKind.USER_MESSAGE.value()));
        long id = intent.getLongExtra("categoryID", 0);

        this.chatCategory = category;
        this.categoryId = id;

        this.refreshViews();
    }
    
    /**
     * Looks the team up in TeamManager on every call and never caches it, so callers always see
     * current data. It returns null when the team is unknown.
     */
    private Team loadTeam() {
        return this.app.getTeamManager().getTeam(this.categoryId, false);
    }

    /**
     * Sets up every view for the current chat kind and id. It also sets both switches from the
     * stored pinned and muted flags, which are off when no flags are stored.
     */
    final void refreshViews() {
        ConversationFlags flags;

        if (this.chatCategory == Message2.ChatKind.TEAM_MESSAGE && this.loadTeam() != null) {
            this.imageMemberForward.setVisibility(View.VISIBLE);
            this.layoutTitle.setVisibility(View.VISIBLE);
            this.layoutQuit.setVisibility(View.VISIBLE);
            
            final Team team = this.loadTeam();
            
            if (team == null) {
            	this.titleFragment.setTitle(ChatInfoActivity.this.getString(R.string.chat_not_exists));

            	this.layoutTitle.setVisibility(View.GONE);
            	this.layoutMember.setVisibility(View.GONE);
            	this.layoutClear.setVisibility(View.GONE);
            	this.layoutQuit.setVisibility(View.GONE);
            	
            	this.layoutTeamNo.setVisibility(View.GONE);
            	this.layoutTeamQr.setVisibility(View.GONE);
            	
            	return;
            }
            
            flags = this.app.getRecentMessageStore().getTeamAlert(team);
            
            // Teams in the unjoined team root are shown as discussions. They get discussion
            // wording, an editable name, and no team number or QR row.
            if (this.app.getContactManager().getUnjoinedTeamRoot().getTeams().contains(team.getId())) {
                this.buttonQuitTeam.setText(this.getString(R.string.quit_discussions));
                
                this.teamNameField.setText(this.getString(R.string.discussions_name));
                this.teamMemberField.setText(this.getString(R.string.chat_join));

                this.imageNameForward.setVisibility(View.VISIBLE);
                this.layoutTeamName.setClickable(true);
                
                this.layoutTeamNo.setVisibility(View.GONE);
                this.layoutTeamQr.setVisibility(View.GONE);
            } else {
            	// Other teams show their number and QR row. The rules below then hide the quit row
            	// for class teams, and hide quit, QR and number rows for ORG and DISABLE teams.
            	// The owner's button reads as disband and other members' as quit.
            	this.layoutMember.setVisibility(View.VISIBLE);
            	
                this.layoutTeamNo.setVisibility(View.VISIBLE);
                this.layoutTeamQr.setVisibility(View.VISIBLE);
                
                this.teamNoValue.setText(String.valueOf(team.getNumber()));
                
                if (team.getType() == Team.TeamType.CLASS) {
                    this.layoutQuit.setVisibility(View.GONE);
                   
                    this.imageNameForward.setVisibility(View.GONE);
                    this.layoutTeamName.setClickable(false);
                }
                
                if (team.getType() == Team.TeamType.ORG || team.getType() == Team.TeamType.DISABLE) {
                    this.layoutQuit.setVisibility(View.GONE);
                   
                    this.imageNameForward.setVisibility(View.GONE);
                    this.layoutTeamName.setClickable(false);
                    
                	this.layoutTeamQr.setVisibility(View.GONE);
                	this.layoutTeamNo.setVisibility(View.GONE);
                } else if (team.getOwner() == this.app.getLoginInformation().userId) {
                	this.layoutQuit.setVisibility(team.getType() == Team.TeamType.CLASS ? View.GONE : View.VISIBLE);
                    this.buttonQuitTeam.setText(this.getString(R.string.disband_team));
                    
                    this.imageNameForward.setVisibility(View.VISIBLE);
                    this.layoutTeamName.setClickable(true);
                } else {
                	this.layoutQuit.setVisibility(team.getType() == Team.TeamType.CLASS ? View.GONE : View.VISIBLE);
                    this.buttonQuitTeam.setText(this.getString(R.string.quit_team));
                    
                    this.imageNameForward.setVisibility(View.GONE);
                    this.layoutTeamName.setClickable(false);
                }
                
                this.imageNameForward.setVisibility(View.GONE);
                this.layoutTeamName.setClickable(false);
                
                this.teamNameField.setText(((team.getType() == Team.TeamType.CLASS) ? this.getString(R.string.school_class) : this.getString(R.string.group)) + this.getString(R.string.name));
                this.teamMemberField.setText(this.getString(R.string.team_member));
            }
            
            this.teamNameValue.setText(team.getName());
            
            if (team.getMemberList() == null || team.getMemberList().size() == 0) {
            	// A single space is shown in place of a count when no members are loaded.
            	this.teamMemberValue.setText(" ");
            } else {
            	this.teamMemberValue.setText(String.valueOf(team.getMemberList().size()));
            }
            
            // A certified team never shows the quit row, whatever the branches above set.
            if (team.isCertified()) this.layoutQuit.setVisibility(View.GONE);
            
            // Only TEAM-type teams get an add button in the grid.
            this.teamMemberView.setShowAddButton(team.getType() == Team.TeamType.TEAM);
            this.teamMemberView.setTeam(this.loadTeam(), null);
    	} else {
            // In a one-to-one chat the grid lists just the partner and the logged-in user, so the
            // count is fixed at 2. The add button is hidden when the partner is MY_DEVICE_USER_ID.
            flags = this.app.getRecentMessageStore().getUserAlert(this.app.getOnlineUserManager().loadUser(this.categoryId, true, true));
            
            this.imageMemberForward.setVisibility(View.GONE);
            this.layoutTitle.setVisibility(View.GONE);
            this.layoutQuit.setVisibility(View.GONE);
            
            this.teamMemberField.setText(ChatInfoActivity.this.getString(R.string.chat_join));
            this.teamMemberValue.setText("2");
            
            this.teamMemberView.setShowAddButton(this.categoryId != ContactManager.MY_DEVICE_USER_ID);

            List<Long> userList = new ArrayList<Long>(2);
            userList.add(this.categoryId);
            userList.add(this.app.getLoginInformation().userId);
            
            this.teamMemberView.setTeam(null, userList);
        }
        
        this.switchAlwaysOnTop.setChecked((flags != null) && (flags.isAlwaysOnTop()));
        this.switchDoNotAlert.setChecked((flags != null) && (flags.isDoNotAlert()));
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always finishes through closeWithAnimation, so the slide animation is applied.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.closeWithAnimation(false);
            
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    /**
     * true also opens MainActivity for this chat (after a quit or disband). The screen finishes,
     * with the slide transition, in both cases.
     */
    private void closeWithAnimation(boolean moveToMain) {
        if (moveToMain) {
            Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
            Bundle bundle = new Bundle();
            
            bundle.putInt("chatCategory", this.chatCategory.value());
            bundle.putLong("categoryID", this.categoryId);
            
            intent.putExtras(bundle);
            
            this.startActivity(intent);
        }
        this.finish();
        
        // The transition is applied right after finish, so the slide animation replaces the
        // default one for this exit.
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
