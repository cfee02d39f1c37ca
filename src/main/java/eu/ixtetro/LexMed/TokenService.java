/*
 * Relays the device's push-notification token to a Firebase Realtime Database node keyed by the
 * user's stored key. When the token refreshes, onTokenRefresh starts InnerTokenService with an
 * initialize order. An InitializeThread then reads the current token and sends it back to the same
 * service as a token-pass order, which a TokenSaveThread writes to the database and records in
 * shared preferences. Each work order is followed by a keep-track start whose id is remembered,
 * and runningIDs lists the start ids not yet stopped, shared between the main thread and the
 * workers. Each kind of worker is kept singly: a new order interrupts and replaces the old one.
 */
package eu.ixtetro.LexMed;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import eu.ixtetro.Consts.FirebaseConsts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TokenService extends FirebaseInstanceIdService {



    public TokenService(){
        super();
    }

    @Override
    public void onTokenRefresh() {
        // Hands the work to the inner service instead of running it here; the order extra selects
        // the initialize branch of onStartCommand.
        Intent startIntent = new Intent(getApplicationContext(), InnerTokenService.class);
        startIntent.putExtra(TokenService.Service_Order_Key, TokenService.Service_Initialize);
        startService(startIntent);
    }

    /**
     * Started service that takes work orders through onStartCommand on the main thread. It is
     * stopped through stopSelfResult, which the platform honours only when the id given is the
     * latest start id. Ids of earlier starts can therefore be stopped without ending the service
     * while later orders are pending.
     */
    public static class InnerTokenService extends Service {

        /**
         * Start id of the latest keep-track command, or -1 before any has been handled; the work
         * branches and myServiceStopper stop through it.
         */
        private int IDofMostRecentStartCommand = -1;
        private InitializeThread initializeThread = null;
        private TokenSaveThread tokenSaveThread = null;
        /**
         * Start ids taken but not yet stopped, created lazily on the first command.
         */
        private List<Integer> runningIDs= null;

        public InnerTokenService() {
            super();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {

            // Intents without an order extra, such as a null intent, and keep-track orders leave
            // the service not sticky.
            int returnVal = START_NOT_STICKY;

            // Synchronized: the workers remove their ids on their own threads
            if(runningIDs==null)
                runningIDs = Collections.synchronizedList(new ArrayList<Integer>());


            if(intent!=null && intent.hasExtra(TokenService.Service_Order_Key)){

                // A missing or unknown order reads as -1 and matches no case, so its start id is
                // never added to runningIDs.
                switch(intent.getIntExtra(TokenService.Service_Order_Key, -1)){

                    case Service_Initialize:
                        runningIDs.add(startId);
                        serviceInitializeMethod(startId);

                        // Queues a keep-track start behind this order. It is handled only after
                        // this call returns, so the check below still sees the previous keep-track
                        // id and stops that one. Example: orders 1 and 3 are each followed by
                        // keep-track ids 2 and 4; handling id 3 stops id 2.
                        Intent keepTrackIntent = new Intent(getApplicationContext(), InnerTokenService.class);
                        keepTrackIntent.putExtra(TokenService.Service_Order_Key, Service_Refresh_Recent_Instance);
                        startService(keepTrackIntent);

                        if (IDofMostRecentStartCommand != -1) {

                            if (runningIDs != null)
                                runningIDs.remove(Integer.valueOf(IDofMostRecentStartCommand));

                            stopSelfResult(IDofMostRecentStartCommand);
                        }


                        // The work order is redelivered if the process dies before its id is
                        // stopped.
                        returnVal = START_REDELIVER_INTENT;
                        break;

                    case Service_Token_Pass:
                        runningIDs.add(startId);
                        serviceTokenPassMethod(intent.getStringExtra(Token_Extra), startId);

                        Intent keepTrackIntent2 = new Intent(getApplicationContext(), InnerTokenService.class);
                        keepTrackIntent2.putExtra(TokenService.Service_Order_Key, Service_Refresh_Recent_Instance);
                        startService(keepTrackIntent2);

                        if (IDofMostRecentStartCommand != -1) {

                            if (runningIDs != null)
                                runningIDs.remove(Integer.valueOf(IDofMostRecentStartCommand));

                            stopSelfResult(IDofMostRecentStartCommand);
                        }

                        returnVal = START_REDELIVER_INTENT;
                        break;

                    // The keep-track id stays in runningIDs until a later work order or
                    // myServiceStopper stops it.
                    case Service_Refresh_Recent_Instance:
                        runningIDs.add(startId);
                        IDofMostRecentStartCommand = startId;
                        break;

                }

            }

            return returnVal;
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            // Binding is not supported; the service is only started.
            return null;
        }

        /**
         * Called by TokenSaveThread when it finishes. When exactly two ids remain, such as the
         * worker's own id and the latest keep-track id, it stops with the keep-track id, which
         * ends the service if no later start arrived. Otherwise it drops only its own id, which
         * ends the service only if that id is the latest start.
         */
        private void myServiceStopper(int serviceID){
            if(runningIDs!=null && runningIDs.size()==2){

                stopSelfResult(IDofMostRecentStartCommand);

            }else{

                if(runningIDs!=null)
                    runningIDs.remove(Integer.valueOf(serviceID));

                stopSelfResult(serviceID);
            }
        }

        /**
         * Keeps one InitializeThread at a time: a running one is interrupted, which makes its next
         * sleep throw and ends it before it stops its own id.
         */
        private void serviceInitializeMethod(int serviceStartID){

            if(initializeThread==null){
                initializeThread = new InitializeThread(this, serviceStartID);
                initializeThread.start();
            }else{
                if(initializeThread.isRunning)
                    initializeThread.interrupt();
                // the replaced worker no longer stops its id, so it leaves the list here
                runningIDs.remove(Integer.valueOf(initializeThread.serviceStartID));

                initializeThread = new InitializeThread(this, serviceStartID);
                initializeThread.start();
            }

        }


        /**
         * Same replacement rule as serviceInitializeMethod, for the worker that saves the token
         * passed in the intent.
         */
        private void serviceTokenPassMethod(String tokenMessage, int serviceStartID){

            if(tokenSaveThread==null){
                tokenSaveThread = new TokenSaveThread(this, serviceStartID, tokenMessage);
                tokenSaveThread.start();
            }else{
                if(tokenSaveThread.isRunning)
                    tokenSaveThread.interrupt();
                runningIDs.remove(Integer.valueOf(tokenSaveThread.serviceStartID));

                tokenSaveThread = new TokenSaveThread(this, serviceStartID, tokenMessage);
                tokenSaveThread.start();
            }

        }

    /**
     * Worker that writes one token to the database and then asks the service to stop its start id.
     * It holds the service weakly, so once the service is collected the save and the stop are both
     * skipped.
     */
    private static class TokenSaveThread extends Thread {

        private WeakReference<InnerTokenService> parentRef = null;
        private int serviceStartID;
        private String token = null;
        /**
         * Set after the first sleep and cleared after the stop request; read from the main thread,
         * hence volatile.
         */
        public volatile boolean isRunning = false;

        public TokenSaveThread( InnerTokenService par, int serviceStartID, String token ){
            this.parentRef = new WeakReference<>(par);
            this.serviceStartID = serviceStartID;
            this.token = token;
        }


        @Override
        public void run() {
            try {

                Thread.sleep(80);
                isRunning = true;
                int recursiveCounter = 0;

                mainMethod(recursiveCounter);

                if(this.parentRef.get()!=null){
                    this.parentRef.get().myServiceStopper(serviceStartID);
                }

                isRunning = false;

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Saves the token unless it equals the last token recorded as sent. The counter is raised
         * on entry, so calls numbered 1 to 100 can run and only calls below 100 recurse: at most
         * 99 retries, each after a 3-second wait, while the stored user key is empty.
         */
        private void mainMethod(int recursiveCounter) throws InterruptedException {

            ++recursiveCounter;

            if (this.parentRef.get() != null) {

                int usleepTime=80;

                Thread.sleep(usleepTime);
                InnerTokenService parent = this.parentRef.get();

                Thread.sleep(usleepTime);
                SharedPreferences sharedPref = parent.getSharedPreferences("options", Context.MODE_PRIVATE);

                // An empty stored value never equals a non-empty token, so a first token is
                // written.
                if (!sharedPref.getString(FirebaseConsts.SHAREDPREFS_NOTIF_ID_SENT, "").equals(token)) {
                    Thread.sleep(usleepTime);
                    SharedPreferences prefs = parent.getSharedPreferences("options", Context.MODE_PRIVATE);
                    String idFireBase = prefs.getString("firebasekey", "");

                    Thread.sleep(usleepTime);
                    if(!idFireBase.isEmpty()) {
                        // Writes the token under BAR, NotifsIDs and the user key. The sent token
                        // is recorded right after, without waiting for the write to finish, so a
                        // later identical token is skipped.
                        FirebaseDatabase.getInstance().getReference().child("BAR").child("NotifsIDs").child(idFireBase).setValue(token);

                        Thread.sleep(usleepTime);
                        SharedPreferences.Editor etr = prefs.edit();
                        etr.putString(FirebaseConsts.SHAREDPREFS_NOTIF_ID_SENT, token);
                        etr.apply();

                    }else{
                        // retry until the user key is available, at most 100 attempts
                        Thread.sleep(3000);
                        if (recursiveCounter < 100) {
                            mainMethod(recursiveCounter);
                        }
                    }
                }
            }
        }
    }


    /**
     * Worker that fetches the current token, passes it back to the service as a token-pass order,
     * then stops its own start id.
     */
    private static class InitializeThread extends Thread {

        private int serviceStartID;
        public volatile boolean isRunning = false;
        private WeakReference<InnerTokenService> parentRef = null;

        public InitializeThread( InnerTokenService par, int serviceStartID ){
            this.parentRef = new WeakReference<>(par);
            this.serviceStartID = serviceStartID;
        }


        @Override
        public void run() {
            try {
                Thread.sleep(80);
                isRunning = true;

                Thread.sleep(80);
                // A null or empty token ends the worker without sending an order or stopping its
                // start id.
                String currNotifToken = FirebaseInstanceId.getInstance().getToken();

                Thread.sleep(80);
                if(currNotifToken!=null && !currNotifToken.isEmpty()){

                    Thread.sleep(80);
                    if(parentRef.get() != null){

                        Thread.sleep(80);
                        InnerTokenService parent = parentRef.get();

                        Thread.sleep(80);
                        Intent startIntent = new Intent(parent.getApplicationContext(), InnerTokenService.class);

                        Thread.sleep(80);
                        startIntent.putExtra(TokenService.Service_Order_Key,TokenService.Service_Token_Pass);

                        startIntent.putExtra(TokenService.Token_Extra, currNotifToken);
                        Thread.sleep(80);
                        // The new start gets a later id, so stopping this worker's id below does
                        // not end the service before the token-pass order is handled.
                        parent.startService(startIntent);

                        // Removal happens on this worker thread while onStartCommand modifies the
                        // same list on the main thread.
                        if (parent.runningIDs != null)
                            parent.runningIDs.remove(Integer.valueOf(serviceStartID));

                        parent.stopSelfResult(serviceStartID);
                    }
                }
                isRunning = false;

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }




    }


    /**
     * Intent extra carrying the token from InitializeThread to the token-pass order.
     */
    private static final String Token_Extra = "TokenPass";
    /**
     * Extra naming the order; its values are the three ints below, as handled in onStartCommand.
     */
    public static final String Service_Order_Key = "ServiceOrderKey";
    public static final int Service_Initialize = 1;
    private static final int Service_Token_Pass = 2;
    private static final int Service_Refresh_Recent_Instance = 4;

}
