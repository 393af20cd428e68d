/*
 * Turns the users picked in UserPickerToolbar into a JSON reply for a page script. In the
 * background, doInBackground loads each picked user id through the online user manager and appends
 * a {"name":..,"openID":..} object to the shared array. onPostExecute sends that array to the
 * pending pick-users callback and resets the callback id. It then closes the wait dialog and
 * clears the picker's stored selection.
 */
package com.beltatra.fragment;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.Contact;
import com.beltatra.view.UserPickerToolbar;

final class WebPickedUsersTask
extends AsyncTask<Void, Void, Integer> {

	final WebViewBaseFragment fragment;
	
	final IMClientApplication application;
	final JSONArray array;

	
	 WebPickedUsersTask(WebViewBaseFragment fragment, IMClientApplication application, JSONArray array) {
			this.fragment = fragment;
			this.application = application;
			this.array = array;
		}
	 	
		@Override
		protected final void onPostExecute(Integer result) {
	        
	        if( this.fragment.destroyed )
	            return;
			// A reply is sent only while a callback id is pending (0 or more), and setting it to
			// -1 stops the same reply from being sent twice.
			if (this.fragment.pickUsersCallbackId >= 0) {
				this.fragment.jsBridge.invokeCallback( this.fragment.pickUsersCallbackId, this.array.toString(), true );
				this.fragment.pickUsersCallbackId = -1;
			}
			WebViewBaseFragment.dismissWaitDialog(this.fragment);
			
			// The selection is cleared only after doInBackground has read it. When the fragment is
			// destroyed, the early return skips this step too, and the selection is kept.
			UserPickerToolbar.clearObjects();

		}

		@Override
		protected final Integer doInBackground(Void... params) {
	        for( int i = 0; i < UserPickerToolbar.getObjects().size(); i++ ) {
	            // Each stored object is cast to Long, so the toolbar list is expected to hold only
	            // user ids.
	            Long userId = (Long) UserPickerToolbar.getObjects().get( i );
	            Contact user = this.application.getOnlineUserManager().loadUser( userId, true, true );
	            
	            JSONObject userInfo = new JSONObject();
	            try {
	                userInfo.put( "name", user.getDisplayName() );
	                userInfo.put( "openID", user.getDisplayId() );
	                this.array.add( userInfo );
	            } catch ( JSONException e1 ) {
	                e1.printStackTrace();
	            }
	        }
			return null;
		}

}
