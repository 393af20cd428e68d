/*
 * A circular avatar view that picks what to show for a team, user, app, search entry, icon, plain
 * URL or chat message, and draws optional overlay text on top. Each setter resets the shared
 * drawing state (overlay text, round-corner mode, circle flags), then compares a key with the
 * current URL so it can skip redundant loads. It then starts an ImageDownloader load or falls back
 * to a bundled drawable. Team avatars can be composed off the UI thread from member photos and
 * cached on disk, and lastId plus the stored model objects let late results detect that the view
 * has moved on. App and user images requested before the view has a size are deferred and replayed
 * from onLayout.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.AppInfo;
import com.beltatra.model.AppInfo.AppType;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.model.TextGroup;
import com.beltatra.model.Team;
import com.beltatra.session.ContactManager;
import com.beltatra.session.LoginInformation;
import com.beltatra.session.OnlineUserManager;
import com.beltatra.util.WeakAsyncTask;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.DebounceTask;
import com.beltatra.utils.DensityUtils;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.ImageDownloader;
import com.beltatra.utils.ImageDownloader.BitmapCallback;
import com.beltatra.utils.views.BaseCircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CircleImageView extends BaseCircleImageView {

	private AppInfo appInfo;
	Team teamInfo;
	private Contact userInfo;
	private Message2 messageInfo;
	/**
	 * Team id last rendered by setTeamImage; the other setters reset it to 0, so pending team
	 * composites and rebuild callbacks see a mismatch and drop their result.
	 */
	private long lastId=0;
	/**
	 * The Handler is built without a Looper argument, so it binds to the creating thread's looper;
	 * message 1 lets background callbacks request a redraw on that thread.
	 */
	Handler handler=new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what==1)
				invalidate();
			return false;
		}
	});
	/**
	 * Cached from the first non-video setMessageImage call and reused after that; the cast
	 * requires the parent to be a FrameLayout.
	 */
	FrameLayout.LayoutParams layoutParams2=null;
	public interface ImageSetListener{
		public void onImageSet(Bitmap bitmap);
	}
	private String overlayText="";
	private ImageSetListener imageSetListener;
	public void setOnSetImageListener(ImageSetListener l){
		imageSetListener = l;
	}
	/**
	 * Only forwards the bitmap to the registered listener, if any; no bitmap is created here.
	 */
	private void createCircleBitmap(Bitmap bitmap){
		if(imageSetListener != null)
			imageSetListener.onImageSet(bitmap);
	}
	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CircleImageView(Context context) {
		super(context);
	}
	
	
	public void setUnknownImage(){
		
		overlayText="";
		roundCornerMode=false;
		lastId = 0;
		// The current-URL key works as a marker of what is already shown, so repeated calls return
		// before cancelling or reloading anything.
		if(getCurrentUrl().equals("icon_unknown"))
			return;
		ImageDownloader.cancelDisplay(this);
		setShowImageSource(R.drawable.icon_unknown);
		setCurrentUrl("icon_unknown");
		
	}
	

	
	/**
	 * Set when setAppImage runs before the view has a size; onLayout clears it and repeats the
	 * call with the stored appInfo.
	 */
	private boolean hasPendingImage;
	public void setTeamImage(Team team){
		setTeamImage(team,true);
	}
	public void setTeamImage(final Team team,final boolean selfDraw){ 
		
		
		
		overlayText="";
		boolean hasIcon=false;
		roundCornerMode=true;
		setShowCircle(true);
		teamInfo=team;
		if(selfDraw && team!=null){
			setShowCircleBySelf(true);
			

			// The key includes the members version, so a change in membership gives a new key and
			// the composite is rebuilt instead of served from cache.
			String ukey = "team_header_image_v1_" + team.getId() + "_" + team.getMembersVersion();
			if(getCurrentUrl().equals(ukey))
				return;
			// A saved composite is applied synchronously, and no background task runs.
			Bitmap saved=AppStorage.getInstance().loadImage(ukey, false);

			if(saved != null){
				setImageBitmap(saved);
				setCurrentUrl(ukey);
				createCircleBitmap(saved);
			} else {
				final String cacheKey = ukey;
				IMClientApplication app=(IMClientApplication)this.getContext().getApplicationContext();
				
				final int defaultTeamIcon= team.isDiscussion() ? R.drawable.ic_discussion_background : R.drawable.ic_team_background;
				
				{ 
					// The placeholder appears only when switching to a different team, so a
					// refresh of the same team keeps its current picture until the new composite
					// arrives.
					if(lastId != team.getId()){
						String uurl = team.isDiscussion() ? "discussion" : "team";
						if(!getCurrentUrl().equals(uurl)){
							setShowImageSource(defaultTeamIcon);
							setCurrentUrl(uurl);
							createCircleBitmap(getSourceBitmap(true));
						}
					}
				}

				
				// The background is decoded on the calling thread as a mutable ARGB_8888 copy, and
				// the task closure captures it as the base layer of the composite.
				final Bitmap cover = BitmapFactory.decodeResource(this.getResources(), defaultTeamIcon).copy(Bitmap.Config.ARGB_8888, true);
				{
					new WeakAsyncTask(this) {
						// Collects members whose stored avatar was missing while composing;
						// applyAvatarResult starts their downloads and then empties the list.
						private List<Contact> pendingContacts = new ArrayList<Contact>();
						
						@Override
						protected void onPrepare() {
						}
						
						@Override
						protected Object computeInBackground(Object target) {
							return composeTeamAvatar((CircleImageView)target);
						}
						
						@Override
						protected void deliverResult(Object target, Object result) {
							applyAvatarResult((CircleImageView)target, result);
						}
						
						// Draws up to nine member avatars in a grid over the team background and caches the result
						private Object composeTeamAvatar(CircleImageView imageView) {
							List<Contact> infos = new ArrayList<Contact>();
							
							List<Long> memberList = team.getMemberList();
							for(Long m : memberList) {
								if(infos.size() == 9)
									break;
								IMClientApplication.getOnlineUserManager();
								Contact c2 = OnlineUserManager.loadUser(m, false, true);
								if(c2 == null || TextUtils.isEmpty(c2.getPhotoId()))
									continue;
								infos.add(c2);
							} 
							if(infos.size() < 9) {
								for(Long m : memberList) {
									if(infos.size() == 9)
										break;
									IMClientApplication.getOnlineUserManager();
									Contact c2 = OnlineUserManager.loadUser(m, false, true);
									if(c2 == null || infos.contains(c2))
										continue;
									infos.add(c2);
								} 
							}
							Bitmap myb;
							if(infos.size()>0){
								
								// Fixed 178x178 canvas. With more than four tiles, width is
								// (178-28)/3 = 50 with a 5px gap (three columns). With four or
								// fewer, width is (178-24)/2 = 77 with a 6px gap (two columns).
								// The margin is 9.
								myb = Bitmap.createBitmap(178,178,Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(myb);
								Paint paint=new Paint();
								paint.setAntiAlias(true);
								Rect src = new Rect(0, 0, cover.getWidth(), cover.getHeight());
								Rect dst = new Rect(0,0,myb.getWidth(),myb.getHeight());
								canvas.drawBitmap(cover, src, dst, paint);
								int w = myb.getWidth();
								int space = 5;
								int width = (int)((w-10-18)/3.0f);
								if(infos.size() <= 4){
									width = (int)((w-6-18)/2.0f);
									space = 6;
								}
								int x=9;
								int y=9;
								
								
								// The start point centers short rows, and the loop below wraps
								// when x reaches w - width. For example, 3 tiles start at (50,9):
								// one centered on top, then x=133 wraps to (9,92) and (92,92). For
								// 5 tiles, start (34,34) gives a row of two, then three at y=89.
								// For 7 tiles, rows are 3, 3 and 1.
								switch(infos.size()){
								case 1:
									x = (w-width)/2;
									y = x;
									break;
								case 2:
									x = 9;
									y = (w-width)/2;
									break;
								case 3:
									x = (w-width)/2;
									y = 9;
									break;
								case 4:

									break;
								case 5:
									x = width/2+9;
									y = x;
									break;
								case 6:
									x = 9;
									y = width/2+9;
									break;
								case 7:
									
									break;
								case 8:
									x = width/2+9;
									y = 9;
									break;
								case 9:
									break;
								default:
									break;
								}
								for(Contact info : infos) {
									
									// Falls back to the contact's locally produced avatar when no
									// stored image exists. The contact is queued for download only
									// if it has both a photo id and a file URI.
									Bitmap b = AppStorage.getInstance().loadImage(info.getAvatarKey(app), false);
									if(b == null) {
										b = info.getAvatarBitmap(app, false, false);
										if(!TextUtils.isEmpty(info.getPhotoId()) && !TextUtils.isEmpty(info.getAvatarFileUri(app, false)))
											pendingContacts.add(info);
									}
									Rect src2 = new Rect(0, 0, b.getWidth(), b.getHeight());
									Rect dst2 = new Rect(x,y,x + width,y + width);
									canvas.drawBitmap(b, src2, dst2, paint);
									
									x += width + space;
									// With width 50, x steps 9, 64, 119, and 174 is at least 128,
									// so it wraps to the next row after three tiles.
									if (x >= (w - width)){
										x = 9;
										y += width + space;
									}
								}
								



								AppStorage.getInstance().saveBitmap(myb, cacheKey, true, false);
								return myb;
							}
							return null;
						}
						
						private void applyAvatarResult(CircleImageView imageView, Object result) {
							// The result is applied only if this view still shows the same Team
							// instance and lastId still equals its id. A setter that reset lastId
							// to 0 in the meantime makes the result stale, and it is dropped.
							if(imageView != null && result != null && imageView.teamInfo == team && imageView.lastId == team.getId()) {
								Bitmap image = (Bitmap)result;
								imageView.setImageBitmap(image);
								imageView.setCurrentUrl(cacheKey);
								imageView.createCircleBitmap(image);
							}
							// Once member avatars finish downloading, drop the cached composite and redraw it
							final DebounceTask loadCallback = new DebounceTask() {
								@Override
								protected void onTriggered() {
									String ckey = cacheKey;
									AppStorage s = AppStorage.getInstance();
									File file = new File(s.getImagePath(ckey, false));
									if(file.exists())
										file.delete();
									CircleImageView imageView = (CircleImageView)targetRef.get();
									if(imageView != null && imageView.teamInfo == team && imageView.lastId == team.getId()) {
										imageView.setCurrentUrl("");
										imageView.setTeamImage(team, selfDraw);
									}
								}
							};
							for(Contact contact : pendingContacts) {
								final String uri = contact.getAvatarFileUri(app, false);
								if(!TextUtils.isEmpty(uri)) {
									ImageDownloader.getInstance().displayImage(uri, contact.getAvatarKey(app), null, false, new BitmapCallback() {
										@Override
										public void onResult(boolean success, Bitmap image) {
											// Each successful download cancels and reschedules the
											// debounce for 500 ms, so a burst of member downloads
											// causes one rebuild after the last one lands.
											if(success) {
												loadCallback.cancel();
												loadCallback.schedule(500);
											}
										}										
										@Override
										public Bitmap fetchBitmap(String uri) {
											return null;
										}
									});
								}
							}
							// Cleared after dispatch so the task's list does not keep contacts
							// after their downloads have been requested.
							pendingContacts.clear();
						}
						
					}.execute();
				}

			}

		} else {
			// This path loads the team's own photo URL instead of a member composite. It is taken
			// when selfDraw is false or team is null.
			String userQuery=team.getPhotoURL();
			
			if(userQuery.length()>0){
				hasIcon=true;
				if(!getCurrentUrl().equals(userQuery)){
					setCurrentUrl(userQuery);
					ImageDownloader.getInstance().setMode(ImageDownloader.LoadMode.NO_DOWNLOADED_DRAWABLE);
					// A true return means the download started or was served, and listeners get
					// the current source bitmap right away. A false return falls through to the
					// default team or discussion drawable below.
					if(ImageDownloader.getInstance().displayImage(userQuery, team.getPhoto(),this,false, new BitmapCallback() {
						
						@Override
						public void onResult(boolean success, Bitmap image) {

							if(success)
								createCircleBitmap(image);
						}
						@Override
						public Bitmap fetchBitmap(String uri) {
							return null;
						}
					})){
						createCircleBitmap(getSourceBitmap(true));
					} else {
						hasIcon=false;
					}
				}
			} 
			

			if(!hasIcon){
				
				if(team==null||team.isDiscussion()){

					// The pending download is cancelled and the fallback key recorded only when
					// there was no URL. After a failed URL load, the current URL stays the URL, so
					// a later call with the same URL returns early.
					if(userQuery.length()==0)
						ImageDownloader.cancelDisplay(this);
					setShowImageSource(R.drawable.headimage_discussion);
					createCircleBitmap(getSourceBitmap(true));

					if(userQuery.length()==0)
						setCurrentUrl("headimage_discussion");
				}
				else{

					if(userQuery.length()==0)
						ImageDownloader.cancelDisplay(this);
					setShowImageSource(R.drawable.headimage_team);
					createCircleBitmap(getSourceBitmap(true));

					if(userQuery.length()==0)
						setCurrentUrl("headimage_team");
				}
			}
		} 
		// Recorded after both paths so async results started above can check they still belong to
		// this team.
		lastId = team.getId();
		
	}
	public void setSearchImage(TextGroup textGroup){
		overlayText="";
		roundCornerMode=false;
		setShowCircleBySelf(false);
		setShowCircle(false);
		boolean hasIcon=false;
		IMClientApplication app=(IMClientApplication)this.getContext().getApplicationContext();
		// The URL is built from the text group's first text, which doubles as the download key;
		// the search drawable is the fallback.
		String userQuery=app.getLoginInformation().buildPhotoUrl(textGroup.text1);
		if(userQuery.length()>0){
			hasIcon=true;
			if(!getCurrentUrl().equals(userQuery)){
				setCurrentUrl(userQuery);
				ImageDownloader.getInstance().setMode(ImageDownloader.LoadMode.NO_DOWNLOADED_DRAWABLE);
				if(!ImageDownloader.getInstance().displayImage(userQuery, textGroup.text1,this))
					hasIcon=false;

			}
		}
		if(!hasIcon&&!getCurrentUrl().equals("icon_search")){

			if(userQuery.length()==0)
				ImageDownloader.cancelDisplay(this);
			setShowImageSource(R.drawable.icon_search);

			if(userQuery.length()==0)
				setCurrentUrl("icon_search");
		}	
		
	}
	/**
	 * Loads a photo named by iconName, or shows resId when the name is null or empty or the load
	 * fails; no fallback key is stored for resId.
	 */
	public void setIconImage(String iconName, int resId){
		overlayText="";
		roundCornerMode=false;
		boolean hasIcon=false;
		IMClientApplication app=(IMClientApplication)this.getContext().getApplicationContext();
		String userQuery;
		if(iconName!=null&&iconName.length()>0)
			userQuery=app.getLoginInformation().buildPhotoUrl(iconName);
		else
			userQuery="";
		

		if(userQuery.length()>0){
			hasIcon=true;
			if(!getCurrentUrl().equals(userQuery)){
				setCurrentUrl(userQuery);
				ImageDownloader.getInstance().setMode(ImageDownloader.LoadMode.NO_DOWNLOADED_DRAWABLE);
				if(!ImageDownloader.getInstance().displayImage(userQuery, iconName,this))
					hasIcon=false;
			}
		}
		

		if(!hasIcon){
			if(userQuery.length()==0)
				ImageDownloader.cancelDisplay(this);
			setShowImageSource(resId);
		}	
		
		
	}
	/**
	 * An empty URL changes only the shape flags and leaves the previous image in place. Otherwise
	 * the MD5 of the URL serves as the cache key.
	 */
	public void setUrlImage(String userQuery, boolean circle){

		overlayText="";
		roundCornerMode=false;
		setShowCircle(circle);
		setShowCircleBySelf(false);
		if(userQuery.length()>0){
			if(!getCurrentUrl().equals(userQuery)){
				setCurrentUrl(userQuery);
				ImageDownloader.getInstance().setMode(ImageDownloader.LoadMode.NO_DOWNLOADED_DRAWABLE);
				ImageDownloader.getInstance().displayImage(userQuery, HashUtils.md5(userQuery),this,false);
			}
		}
		
	}
	public void setAppImage(AppInfo info){
		
		overlayText="";
		roundCornerMode=false;
		
		boolean hasIcon=false;

		lastId = 0;

		setShowCircleBySelf(false);
		appInfo=info;
		
		
		
		// Until the view has a measured size, only the shape flags and appInfo are stored;
		// onLayout replays this call.
		if(getViewWidth()==0||getViewHeight()==0){
			hasPendingImage=true;
			return;
		}
		
		String userQuery="";
		// A few fixed ids map directly to bundled drawables and their own current-URL keys. Id -2
		// uses its drawable only when no icon version has been published.
		if(info!=null&&info.getId()==-3){

			setShowCircle(false);
			hasIcon=true;
			if(!getCurrentUrl().equals("app_market")){
				ImageDownloader.cancelDisplay(this);
				setShowImageSource(R.drawable.app_market);
				setCurrentUrl("app_market");
			}
		} else if(info!=null&&info.getId()==-1){

			setShowCircle(false);
			hasIcon=true;
			if(!getCurrentUrl().equals("app_scan_qr")){
				ImageDownloader.cancelDisplay(this);
				setShowImageSource(R.drawable.app_scan_qr);
				setCurrentUrl("app_scan_qr");
			}
		}else if(info!=null&&info.getId()==-2&&info.getIconVersion()<=0){

			setShowCircle(false);
			hasIcon=true;
			if(!getCurrentUrl().equals("app_moments")){
				ImageDownloader.cancelDisplay(this);
				setShowImageSource(R.drawable.ic_moments_circle);
				setCurrentUrl("app_moments");
			}
		}else if(info!=null&&info.getId()==197){

			setShowCircle(true);
			hasIcon=true;
			if(!getCurrentUrl().equals("ic_add_yellow")){
				ImageDownloader.cancelDisplay(this);
				setShowImageSource(R.drawable.ic_add_yellow);
				setCurrentUrl("ic_add_yellow");
			}
		}else if(info!=null&&info.getId()==196){



			// Only id 196 turns on round-corner mode and self-drawn circles among the app icons.
			roundCornerMode = true;
			setShowCircleBySelf(true);
			setShowCircle(true);
			hasIcon=true;
			if(!getCurrentUrl().equals("ic_add_blue")){
				ImageDownloader.cancelDisplay(this);
				setShowImageSource(R.drawable.ic_add_blue);
				setCurrentUrl("ic_add_blue");
			}
		}else{
			// Circle shape comes from the app config, or defaults to circular when info is null;
			// it is applied again after a successful or skipped load.
			setShowCircle(info==null||info.getAppConfig().circleIcon);
			userQuery=info==null?"":info.getPhotoURL();
			if(userQuery.length()>0){
				hasIcon=true;
				if(!getCurrentUrl().equals(userQuery)){
					setCurrentUrl(userQuery);
					ImageDownloader.getInstance().setMode(ImageDownloader.LoadMode.NO_DOWNLOADED_DRAWABLE);
					if(!ImageDownloader.getInstance().displayImage(userQuery, info.getPhoto(),this))
						hasIcon=false;
					else
						setShowCircle(info==null||info.getAppConfig().circleIcon);
				}else{
					setShowCircle(info==null||info.getAppConfig().circleIcon);
				}
			}
		}
		

		// Fallback by app type: scan and moments types keep their dedicated drawables even when
		// the photo load failed, and everything else gets the unknown icon.
		if(!hasIcon){
			if(appInfo!=null&&appInfo.getAppType()==AppType.SCAN){
				if(!getCurrentUrl().equals("app_scan_qr")){
					setShowCircle(false);
					setShowImageSource(R.drawable.app_scan_qr);
					setCurrentUrl("app_scan_qr");
				}
			}else if(appInfo!=null&&appInfo.getAppType()==AppType.MOMENTS){
				if(!getCurrentUrl().equals("app_moments")){
					setShowCircle(false);
					setShowImageSource(R.drawable.ic_moments_circle);
					setCurrentUrl("app_moments");
				}
			}else if(!getCurrentUrl().equals("icon_unknown")){

				if(userQuery.length()==0)
					ImageDownloader.cancelDisplay(this);
				setShowCircle(false);
				setShowImageSource(R.drawable.icon_unknown);

				if(userQuery.length()==0)
					setCurrentUrl("icon_unknown");
			}
		}	
		
	}
	/**
	 * Set when setUserImage runs before layout; onLayout consumes it once and replays with
	 * userInfo.
	 */
	private boolean hasUserPendingImage;
	public void setUserImage(final Contact user){

		lastId = 0;
		
		roundCornerMode=false;
		setShowCircle(true);
		setShowCircleBySelf(false);
		userInfo=user; 
		if(getViewWidth()==0||getViewHeight()==0){
			hasUserPendingImage=true;
			return;
		} else{
			boolean hasIcon=false;
			
			// No download URI is used for a null user or the two special contact ids, so those
			// always take the locally drawn avatar path.
			final String uri = (user!=null&&user.userId!=ContactManager.MY_DEVICE_USER_ID&&user.userId!=ContactManager.SPECIAL_USER_ID)?user.getAvatarFileUri(this.getContext(),true):"";
			String text="";
			
			// Overlay text is prepared when the user has no key string or no stored avatar image,
			// so something readable shows while the photo is missing.
			if(user!=null){
				if(TextUtils.isEmpty(user.toKeyString())) {
					text = user.getAvatarText(this.getContext().getApplicationContext());
				} 
				else if(!AppStorage.getInstance().imageExists(user.getAvatarKey(this.getContext().getApplicationContext()))) {
					text = user.getAvatarText(this.getContext().getApplicationContext());
				}
			}
			if(uri.length()>0){
				hasIcon=true;
				if(!getCurrentUrl().equals(uri)){
					setCurrentUrl(uri);
					ImageDownloader.getInstance().setMode(ImageDownloader.LoadMode.NO_DOWNLOADED_DRAWABLE);
					
					if(ImageDownloader.getInstance().displayImage(uri, user.getAvatarKey(this.getContext().getApplicationContext()),this, false, new BitmapCallback() {
                        @Override
                        public void onResult(boolean success, Bitmap image) {
                        	// Both callbacks compare against the captured user, so a late result
                        	// for a recycled view that now shows someone else is ignored.
                        	if(userInfo != user)
                        		return;
                        	overlayText = "";
                        	if(!success || uri.startsWith("file://"))
                        		overlayText = user.getAvatarText(getContext().getApplicationContext());
                        	invalidate();
                        	if(success)
                        		createCircleBitmap(image);
                        }
                        @Override
                        public Bitmap fetchBitmap(String url) {
                        	if(userInfo != user)
                        		return null;
							// Local file URIs are answered with the contact's generated avatar
							// bitmap instead of a fetched one; the downloader fetches other URLs
							// itself.
							if(url.startsWith("file://"))
								return user.getAvatarBitmap(getContext().getApplicationContext(), true, true);
                        	overlayText = "";
                			// The redraw is posted through the handler instead of calling
                			// invalidate here, so it runs on the handler's thread.
                			handler.sendEmptyMessage(1);
							return null;
						}
                    })){
						this.createCircleBitmap(getSourceBitmap(true));
					} else {
						hasIcon=false;
					}
				}
			} 
			

			if(!hasIcon&&user!=null){
				text = user.getAvatarText(this.getContext().getApplicationContext());
				// The default avatar key guards against redrawing the same generated bitmap. As
				// elsewhere, the key is stored only when there was no URI.
				if(!getCurrentUrl().equals(user.getDefaultAvatarKey(this.getContext().getApplicationContext()))){
					if(uri.length()==0)
						ImageDownloader.cancelDisplay(this);
					setImageBitmap(user.getAvatarBitmap(this.getContext().getApplicationContext(), true, true));

					user.getDefaultAvatarKey(this.getContext().getApplicationContext());
					this.createCircleBitmap(getSourceBitmap(true));

					if(uri.length()==0)
						setCurrentUrl(user.getDefaultAvatarKey(this.getContext().getApplicationContext()));
				}
		    }

			// Invalidates only when the text actually changes, so repeated binds of the same user
			// do not force a redraw.
			if(!text.equals(overlayText)){

				overlayText=text;
				invalidate();
			}
		}	
		
	}
	public void setMessageImage(Message2 msg, int px, boolean limitSize){ 
		roundCornerMode=false;
		overlayText="";
		boolean hasIcon=false;
		messageInfo=msg;
		boolean isVideo=msg.contentType==Message2.MessageType.VIDEO;
		if(!isVideo) {
			Message2.ImageInfo imageInfo=msg.getImageInfo();

			if(layoutParams2==null){
				layoutParams2 = (FrameLayout.LayoutParams)getLayoutParams();
				layoutParams2.gravity=Gravity.CENTER;
			}
			// High-density images have their pixel size halved and treated as dp. Other images are
			// scaled by display density: a 300x150 image at density 2 becomes 600x300.
			if(imageInfo.highDensity){
				layoutParams2.width = DensityUtils.dpToPx(getContext(),imageInfo.width/2); 
				layoutParams2.height = DensityUtils.dpToPx(getContext(),imageInfo.height/2);

			}else {
				layoutParams2.width = (int)(imageInfo.width*(this.getContext().getResources().getDisplayMetrics().density)); 
				layoutParams2.height = (int)(imageInfo.height*(this.getContext().getResources().getDisplayMetrics().density));
			}
			// Caps the longer side at dpToPx(px) and keeps the aspect ratio. For example, 600x300
			// with a 400px cap becomes 400x200. If the width is not the larger side, the height is
			// capped only when it exceeds the limit.
			if(layoutParams2.width > DensityUtils.dpToPx(getContext(), px) || layoutParams2.height > DensityUtils.dpToPx(getContext(), px)) {
				if(layoutParams2.width > layoutParams2.height) {
					layoutParams2.width = DensityUtils.dpToPx(getContext(), px);
					layoutParams2.height = (int)(layoutParams2.width * ((float)imageInfo.height / imageInfo.width));
				} else if(layoutParams2.height > DensityUtils.dpToPx(getContext(), px)) {
					layoutParams2.height = DensityUtils.dpToPx(getContext(), px);
					layoutParams2.width = (int)(layoutParams2.height * ((float)imageInfo.width / imageInfo.height)); 
				}
			}
				
			setLayoutParams(layoutParams2);
		}
		setShowCircle(!isVideo);
		// Videos use a thumbnail named by the video info, both for the URL and as the cache key;
		// images use the message's path and the thumb path as the key.
		String photoURL = msg==null?"":(isVideo ? LoginInformation.getInstance().buildPhotoUrl(msg.getVideoInfo().getThumbName()) : msg.getImagePath()); 
		String key = msg == null ? "" : (isVideo ? msg.getVideoInfo().getThumbName() : msg.getImageInfo().getThumbPath()); 
		if(photoURL.length()>0){
			hasIcon=true;
			if(!getCurrentUrl().equals(photoURL)){
				setCurrentUrl(photoURL);
				ImageDownloader.getInstance().setMode(ImageDownloader.LoadMode.NO_DOWNLOADED_DRAWABLE);
				if(!ImageDownloader.getInstance().displayImage(photoURL, key, this, limitSize))
					hasIcon=false;
			}
		}
		

		if(!hasIcon){
			// The placeholder differs by content type; the key is recorded only when there was no
			// URL, matching the other setters.
			if(isVideo) {
				if(!getCurrentUrl().equals("ic_small_video_default")){
					if(photoURL.length()==0)
						ImageDownloader.cancelDisplay(this);
					setImageResource(R.drawable.ic_small_video_default);
					if(photoURL.length()==0)
						setCurrentUrl("ic_small_video_default");
				}			
			}else {
				if(!getCurrentUrl().equals("photo_placeholder")){
					if(photoURL.length()==0)
						ImageDownloader.cancelDisplay(this);
					setImageResource(R.drawable.photo_placeholder);
					if(photoURL.length()==0)
						setCurrentUrl("photo_placeholder");
				}	
			}
		}
		
		
	}
	/**
	 * One Paint is shared by all instances and created lazily; its text size is reset on every
	 * draw because views may differ in height.
	 */
	private static Paint textPaint=null;
	@Override 
	protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if(!TextUtils.isEmpty(overlayText)){
        	if(textPaint==null){
        		textPaint = new Paint();
	            textPaint.setAntiAlias(true);
	            textPaint.setStrokeWidth(3);
	            textPaint.setColor(Color.WHITE);
	            textPaint.setTextAlign(Paint.Align.LEFT);
        	}
            Rect rect = new Rect();
            // Text height is a third of the canvas height. The baseline formula (H - (bottom -
            // top)) / 2 - top centers the font's full box vertically, and the bounds width centers
            // it horizontally.
            textPaint.setTextSize(canvas.getHeight() / 3);
            textPaint.getTextBounds(overlayText, 0, overlayText.length(), rect);

			Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
			
			int baseline = (canvas.getHeight() - fm.bottom + fm.top) / 2 - fm.top;
			
            canvas.drawText(overlayText, canvas.getWidth() / 2
                    - rect.width() / 2, baseline, textPaint);
        }
        
    }
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The user replay runs before the app replay; each flag is cleared before its call, so a
		// replay that still finds no size sets it again and waits for the next layout.
		if(hasUserPendingImage){
			hasUserPendingImage=false;
			setUserImage(userInfo);
		}
		if(hasPendingImage){
			hasPendingImage=false;
			setAppImage(appInfo);
		}
	}

}
