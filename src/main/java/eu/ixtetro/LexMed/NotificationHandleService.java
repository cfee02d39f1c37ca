/*
 * Handles each push message that MyFirebaseMessService hands over and turns it into a broadcast
 * for the browser activity. Start commands are queued on one worker thread, whose runnable clears
 * the shared fields, reads the notification ID from the message data and checks it against
 * PRODUCTS_NOTIFICATION_REGEXP. The text, header and buttons then come from the message data or,
 * when DataPayloadComplete is "false", from the first matching record under Notifications in the
 * Firebase Realtime Database, which the worker waits for. proceed packs them into a Bundle,
 * broadcasts it inside this app and stops the service by start id.
 */
package eu.ixtetro.LexMed;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;

import eu.ixtetro.Consts.FirebaseConsts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service class which handles notification receiving and transferring it to the activities.
 */
public class NotificationHandleService extends Service {
	
	/**
	 * The fields from here to buttonsList hold the notification now being handled; the runnable
	 * resets them before each one and proceed reads them.
	 */
	private Intent notificationIntent = null;
	private RemoteMessage remoteMessage = null;
	boolean wasNotificationHandled = false;
	/**
	 * Database record found for the notification; it stays null when the payload came in the
	 * message itself, and that decides which source proceed reads.
	 */
	public DataSnapshot dataSnapshot = null;
	Map<String, String> notificationData = null;
	private String notificationID = null;
	private String message = null;
	private String header = null;
	private List<Button> buttonsList = null;
	
	/**
	 * Intent extra key under which the RemoteMessage travels into this service.
	 */
	public static final String MESSAGE = "Message";

	// The notifications share the fields above, so they are handled one at a time
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	
	/**
	 * Simply class for creating serializable objects with buttons data
	 */
	public static class Button implements Parcelable {
		/**
		 * Label and URL are written and read back in the same order, label first, so both parcel
		 * methods must change together.
		 */
		public String label = null;
		public String URL = null;
		
		
		public Button (Parcel parcel) {
			readFromParcel(parcel);
		}
		
		/**
		 * Ctor
		 * @param label Label of the button
		 * @param url URL address to be opened
		 */
		public Button (String label, String url) {
			this.label = label;
			this.URL = url;
		}
		
		public void writeToParcel (Parcel parcel, int flags) {
			parcel.writeString(label);
			parcel.writeString(URL);
		}
		
		@Override
		public int describeContents () {
			// No file descriptors are held, so the contents flags are 0.
			return 0;
		}
		
		public void readFromParcel (Parcel parcel) {
			label = parcel.readString();
			URL = parcel.readString();
		}
		
		/**
		 * Creator that the parcel machinery uses to rebuild buttons and arrays of them.
		 */
		public static final Parcelable.Creator<Button> CREATOR = new Parcelable.Creator<Button>() {
			@Override
			public Button createFromParcel(Parcel parcel) {
				return new Button(parcel);
			}
	
			@Override
			public Button[] newArray(int i) {
				return new Button[i];
			}
		};
	}
	
	@Override
	public void onCreate() {
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_NOT_STICKY, the system does not recreate the service after killing it unless
		// new intents are pending.
		int ret = Service.START_NOT_STICKY;
		
		if (intent != null) {
			// Each command is handled on the service's worker thread, after the ones before it.
			worker.execute(new ServiceMainMethod(NotificationHandleService.this, intent, startId));
		}
		else {
			// A null intent carries nothing to handle, so the service stops at once.
			stopSelf();
		}
		
		return ret;
	}
	
	/**
	 * Method which contains the logic of the service.
	 * Explicitly declared static; it reaches the service only through a weak reference.
	 */
	private static class ServiceMainMethod implements Runnable {
		/**
		 * Weak reference, so a queued task does not keep a destroyed service alive; a cleared
		 * reference makes run and proceed do nothing.
		 */
		private final WeakReference<NotificationHandleService> parentServiceRef;
		private final Intent intent;
		// Stopping by start id leaves the service running while a later command waits
		private final int startId;
		
		public ServiceMainMethod (NotificationHandleService par, Intent intent, int startId) {
			parentServiceRef = new WeakReference<NotificationHandleService>(par);
			this.intent = intent;
			this.startId = startId;
		}
		
		@Override
		public void run() {
			NotificationHandleService parentService = parentServiceRef.get();
			if (parentService != null) {
				//Clear references from the last notification processed
				parentService.dataSnapshot = null;
				if (parentService.notificationData != null) {
					parentService.notificationData.clear();
				}
				parentService.notificationData = null;
				parentService.notificationID = null;
				parentService.message = null;
				if (parentService.buttonsList != null) {
					parentService.buttonsList.clear();
				}
				parentService.buttonsList = null;
				parentService.remoteMessage = null;
				parentService.wasNotificationHandled = false;
				parentService.header = null;
				// The new intent is stored only after the old state is cleared, so nothing from
				// the previous notification leaks into this one.
				parentService.notificationIntent = intent;
				
		        //Parse received notification and get its ID if available
				boolean isNotificationIDCorrect = false;
		        if (parentService.notificationIntent.hasExtra(NotificationHandleService.MESSAGE)) {
		            parentService.remoteMessage = parentService.notificationIntent.getParcelableExtra(NotificationHandleService.MESSAGE);
		            parentService.notificationData = parentService.remoteMessage.getData();
		            
		            // The ID must be present in the data and fully match the product notification
		            // pattern; otherwise the command only stops the service.
		            if (parentService.notificationData != null && parentService.notificationData.containsKey(FirebaseConsts.NOTIFICATION_KEY)) {
		            	parentService.notificationID = parentService.notificationData.get(FirebaseConsts.NOTIFICATION_KEY);
		                isNotificationIDCorrect = Pattern.matches(FirebaseConsts.PRODUCTS_NOTIFICATION_REGEXP, parentService.notificationID);
		            }
		        }
				
		        //If the notification ID is valid, proceed
		        if (isNotificationIDCorrect) {
		            //If whole line of notification was sent
		            if (parentService.notificationData.containsKey("DataPayloadComplete")) {
		                // Only the exact value "false" sends the service to the database; any
		                // other value uses the message data, and a missing key stops the service
		                // at once.
		                if (parentService.notificationData.get("DataPayloadComplete").equals("false")) {
		                    //Get notification using its ID
		                    if (parentService.notificationID != null) {
		                        FirebaseDatabase database = FirebaseDatabase.getInstance();
		                        // Children of Notifications whose NotificationID equals this ID;
		                        // only the first one returned is used.
		                        Query query = database.getReference().child("Notifications").orderByChild("NotificationID").equalTo(parentService.notificationID);
		                        // Both callbacks count the latch down, so the worker resumes after
		                        // the database answers either way.
		                        final CountDownLatch answered = new CountDownLatch(1);
		                        ValueEventListener eventListener = new ValueEventListener () {
		
		                            @Override
		                            public void onDataChange(DataSnapshot dataSnapshotInner) {
		                                if (dataSnapshotInner != null) {
		                                    if (dataSnapshotInner.exists()) {
												Iterator<DataSnapshot> enumerator = dataSnapshotInner.getChildren().iterator();
												if (enumerator.hasNext()) {
		                                        	parentService.dataSnapshot = enumerator.next();
		                                        	// proceed runs inside the callback before the latch
		                                        	// is released, so the worker cannot start the next
		                                        	// notification while proceed reads the shared
		                                        	// fields.
		                                        	proceed();
		                                    	}
		                                    }
		                                    else {
		                                        parentService.stopSelf(startId);
		                                    }
		                                }
		                                else {
		                                    parentService.stopSelf(startId);
		                                }
		                                answered.countDown();
		                            }
		
		                            @Override
		                            public void onCancelled(DatabaseError databaseError) {
		                                parentService.stopSelf(startId);
		                                answered.countDown();
		                            }
		                        };
		                        query.addListenerForSingleValueEvent(eventListener);
		                        // The answer comes on the main thread; the next notification waits for it
		                        try {
		                            // An interrupt ends the wait early; the stack trace is printed
		                            // and the worker goes on.
		                            answered.await();
		                        } catch (InterruptedException e) {
		                            e.printStackTrace();
		                        }
		                    }
		                }
		                else {
		                    proceed();
		                }
		            }
		            else {
		                parentService.stopSelf(startId);
		            }
		        }
		        else {
		            parentService.stopSelf(startId);
		        }
			}
		}
		
		private void proceed () {
			NotificationHandleService parentService = parentServiceRef.get();
			if (parentService != null) {
				boolean error = false;
				
	            //Get notification message and eventually also additional buttons
	            if (parentService.dataSnapshot != null) {
	                // Values are cast to String, so Message, Header and each button's Label and
	                // URL are expected as text in the record.
	                parentService.message = (String) parentService.dataSnapshot.child("Message").getValue();
	                if (parentService.dataSnapshot.hasChild("Header")) {
	                    parentService.header = (String) parentService.dataSnapshot.child("Header").getValue();
	                }
	                if (parentService.dataSnapshot.hasChild("Buttons")) {
	                    parentService.buttonsList = new ArrayList<>();
	                    for (DataSnapshot item : parentService.dataSnapshot.child("Buttons").getChildren()) {
	                        parentService.buttonsList.add(new Button((String) item.child("Label").getValue(), (String) item.child("URL").getValue()));
	                    }
	                }
	            }
	            else {
	                // Without a record, the same keys are read from the message data, where
	                // Buttons is a JSON string.
	                parentService.message = parentService.notificationData.get("Message");
	                if (parentService.notificationData.containsKey("Header")) {
	                    parentService.header = parentService.notificationData.get("Header");
	                }
	                if (parentService.notificationData.containsKey("Buttons")) {
	                    try {
	                        // Buttons holds an object of objects, each with Label and URL, as in
	                        // {"a":{"Label":"Open","URL":"u"}}, which yields one Button; a missing
	                        // field throws JSONException, flags an error and ends in a stop
	                        // without a broadcast.
	                        JSONObject buttonsObj = new JSONObject(parentService.notificationData.get("Buttons"));
	                        Iterator<String> iter = buttonsObj.keys();
	                        parentService.buttonsList = new ArrayList<>();
	                        while (iter.hasNext()) {
	                            JSONObject button = buttonsObj.getJSONObject(iter.next());
	                            parentService.buttonsList.add(new Button(button.getString("Label"), button.getString("URL")));
	                        }
	                    } catch (JSONException e) {
	                        e.printStackTrace();
	                        error = true;
	                    }
	                }
	            }
	            
	            if (!error) {
	                //Application is assumed to be running in foreground
	                boolean isApplicationInForeground = true;
	
	                //Parse notification data to form accepted by broadcast receiver
	                boolean notification_data_missing = false;
	                Bundle notificationData = new Bundle();

	                //Send notification ID
	                notificationData.putString(FirebaseConsts.NOTIFICATION_KEY, parentService.notificationID);

	                //Define the payload
	                notificationData.putString("DataPayloadComplete", parentService.notificationData.get("DataPayloadComplete"));

	                //Add necessary parameters: message and eventually additional buttons
	                notificationData.putString("Message", parentService.message);
	                // A null or empty header is sent as an empty string, so the Header key is
	                // always present.
	                if (parentService.header != null && !parentService.header.isEmpty()) {
	                    notificationData.putString("Header", parentService.header);
	                }
	                else {
	                    notificationData.putString("Header", "");
	                }
	                if (parentService.buttonsList != null && !parentService.buttonsList.isEmpty()) {
	                    Bundle buttonsData = new Bundle();
	                    // Each button becomes a nested bundle keyed Button0, Button1 and so on, in
	                    // list order, holding Label and URL.
	                    for (int i = 0; i < parentService.buttonsList.size(); i++) {
	                        Bundle currentButton = new Bundle();
	                        currentButton.putString("Label", parentService.buttonsList.get(i).label);
	                        currentButton.putString("URL", parentService.buttonsList.get(i).URL);
	                        buttonsData.putBundle("Button" + i, currentButton);
	                    }
	                    notificationData.putBundle("Buttons", buttonsData);
	                }
	                else {
	                    // A notification with no buttons counts as incomplete: it is not broadcast
	                    // and the service just stops.
	                    notification_data_missing = true;
	                }
	
	                if (!notification_data_missing) {
	                    if (isApplicationInForeground) {
	                        Intent notificationReceiverIntent = new Intent(BaseBrowserActivity.FirebaseMessageReceiver.ACTION);
	                        // Limiting the broadcast to this package keeps it from reaching other
	                        // apps.
	                        notificationReceiverIntent.setPackage(parentService.getPackageName());
	                        notificationReceiverIntent.putExtras(notificationData);
	                        parentService.sendBroadcast(notificationReceiverIntent);
	                        parentService.stopSelf(startId);
	                    }
	                }
	                else {
	                    parentService.stopSelf(startId);
	                }
	            }
	            else {
	                parentService.stopSelf(startId);
	            }
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdown lets queued tasks finish but accepts no new ones.
		worker.shutdown();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started; binding is not supported.
		return null;
	}
}
