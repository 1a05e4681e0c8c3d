/*
 * Mirrors the user's bookmarked station ids to a Firebase Realtime Database node and restores them
 * from it. One shared instance owns a single-thread executor, so save and restore tasks run one at
 * a time, in the order they were submitted, off the caller's thread. Both paths build the same
 * node path, radio-users/<hashed account>/bookmarks, from the sync account in properties, and do
 * nothing while that account is empty. A restore registers a listener that writes the received ids
 * into local storage and broadcasts a refresh to the main screen.
 */
package com.ixdalio.radiocent.impl.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.service.IPropertiesManagementService;
import com.ixdalio.radiocent.service.IRadioStationManagementService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BookmarksSychronizer {
	
	private static final String PARAM_BOOKMARKS = "bookmarks";
	
	private static final String PARAM_USERS = "radio-users";
	
	private static BookmarksSychronizer instance;
	
	private IRadioStationManagementService radioMS;
	private IPropertiesManagementService propertiesMS;
	/**
	 * Hashed ahead of the account name, so the database key depends on both.
	 */
	private byte[] salt = "SALT_PLACEHOLDER".getBytes();
	private Context context;
	
	private DatabaseReference mDatabase;
	
	private Executor databaseHandleExecutor;
	
	public BookmarksSychronizer(Context context) {
		databaseHandleExecutor = Executors.newSingleThreadExecutor();
		this.context = context;
		radioMS = FactoryService.getInstance(context).getRadioStationMS();
		propertiesMS = FactoryService.getInstance(context).getPropertiesMS();
		mDatabase = FirebaseDatabase.getInstance().getReference();
	}
	
	/**
	 * Returns the lowercase hex MD5 of the salt followed by the account bytes: 32 characters, or
	 * null if MD5 is unavailable. Adding 0x100 before formatting and dropping the first character
	 * keeps leading zeros; byte 0x0a becomes "10a", then "0a".
	 */
	private String getSecureAccName(String accName) {
		String generatedAccName = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(salt);
			byte[] bytes = md.digest(accName.getBytes());
			StringBuilder sb = new StringBuilder();
			for(int i=0; i< bytes.length ;i++)
			{
				sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
			}
			generatedAccName = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return generatedAccName;
	}
	
	private String getCorrectUserBase(String account) {
		return account.replaceAll("\\.", "_");
	}
	
	/**
	 * Creates the shared instance on first use. Only the context from the first call is kept;
	 * later calls ignore their argument.
	 */
	public static BookmarksSychronizer getIntance(Context context) {
		if (instance != null) return instance;
		synchronized (BookmarksSychronizer.class) {
			if (instance != null) return instance;
			instance = new BookmarksSychronizer(context);
			return instance;
		}
	}
	
	/**
	 * Queues an upload of the current bookmark list; skipped when no sync account is set.
	 */
	public void onBookmarksChange() {
		if (!TextUtils.isEmpty(propertiesMS.getSyncAccount())) {
			databaseHandleExecutor.execute(new SaverBookmarks());
		}
	}
	
	/**
	 * Queues registration of a listener on the remote bookmark list; skipped when no sync account
	 * is set.
	 */
	public void onUpdateBookmarks() {
		if (!TextUtils.isEmpty(propertiesMS.getSyncAccount())) {
			databaseHandleExecutor.execute(new UpdaterBookmarks());
		}
	}
	
	private class SaverBookmarks implements Runnable {
		
		@Override
		public void run() {
			// Checked again because the account may be cleared between queueing and running.
			if (!TextUtils.isEmpty(propertiesMS.getSyncAccount())) {
				List<IRadioStation> stations = radioMS.getAllBookmarks();
				List<String> ids = new ArrayList<String>();
				for (IRadioStation rs : stations) {
					ids.add(rs.getId());
				}
				String accName = getSecureAccName(getCorrectUserBase(propertiesMS.getSyncAccount()));
				Map<String, Object> bookmarkUpdate = new HashMap<>();
				try {
					// updateChildren with a path key replaces the whole bookmarks node with the id
					// list. Any exception is swallowed, so a failed upload leaves no trace.
					bookmarkUpdate.put("/" + PARAM_USERS + "/" + accName + "/" + PARAM_BOOKMARKS, ids);
					mDatabase.updateChildren(bookmarkUpdate);
				} catch (Exception ex) {}
			}
			
		}
		
	}
	
	private class UpdaterBookmarks implements Runnable {
		
		@Override
		public void run() {
			if (!TextUtils.isEmpty(propertiesMS.getSyncAccount())) {
				// Resolves the same node that SaverBookmarks writes to.
				DatabaseReference ref = mDatabase.child("/" + PARAM_USERS + "/" + 
										getSecureAccName(getCorrectUserBase(propertiesMS.getSyncAccount()))
										+ "/" + PARAM_BOOKMARKS).getRef();
				// The listener stays attached: it fires once with the current value and again on
				// every later remote change. Each call to onUpdateBookmarks attaches another
				// listener.
				ref.addValueEventListener(new ValueEventListener() {

					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						List<String> ids = new ArrayList<>();
						for (DataSnapshot item : dataSnapshot.getChildren()) {
							String id = item.getValue(String.class);
							ids.add(id);
						}
						// An empty or missing remote list leaves local bookmarks untouched.
						// Otherwise bookmarks are restored from the ids and the main screen is
						// told to refresh its source.
						if (!ids.isEmpty()) {
							radioMS.restoreBookmarks(ids);
							Intent intent = new Intent(ConnectionParamsHolder.MAIN_BROADCAST_ACTION);
							intent.putExtra(ConnectionParamsHolder.ACTION_PARAM, ConnectionParamsHolder.REFRESH_SOURCE_ACTION);
							context.sendBroadcast(intent);
						}
					}

					@Override
					public void onCancelled(DatabaseError databaseError) {
						
					}
				});
			}
		}
		
	}
	
}
