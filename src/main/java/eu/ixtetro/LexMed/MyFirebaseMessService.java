/*
 * Receives Firebase Cloud Messaging messages and passes each one unchanged, under the MESSAGE
 * extra, to NotificationHandleService as a started service command; deleted-message notices are
 * ignored.
 */
package eu.ixtetro.LexMed;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessService extends FirebaseMessagingService{

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		
		Intent notificationRequest = new Intent(getApplicationContext(), NotificationHandleService.class);
		notificationRequest.putExtra(NotificationHandleService.MESSAGE, remoteMessage);
		startService(notificationRequest);
	}

	@Override
	public void onDeletedMessages() {
	}
	
}
