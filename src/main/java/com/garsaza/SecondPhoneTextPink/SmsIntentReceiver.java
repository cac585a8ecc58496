/*
 * Handles two broadcasts. On boot, if a subscription is recorded in preferences, it starts
 * SpaService with every stored ID from SpaTextDB. On an incoming SMS, each message whose sender
 * matches a stored contact is stored according to that contact's block settings. It then notifies
 * for unblocked contacts and aborts the broadcast so other receivers do not get it. The SpaTextDB
 * instance is shared through SpaTextApp and created and registered there when absent.
 */
package com.garsaza.SecondPhoneTextPink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.Calendar;

public class SmsIntentReceiver extends BroadcastReceiver {
	
		SpaTextDB spaDB;
        String TAG = "SmsIntentReceiver";    
		public static final int MSGNOTIFICATION = 110;
        public static int debugLevel=SpaTextConsts.debugLevel;             
        
    	/**
    	 * Builds one SmsMessage per entry in the "pdus" extra; on any exception it logs and
    	 * returns what it has, possibly null or partly filled.
    	 */
    	private SmsMessage[] getMessagesFromIntent(Intent intent) {  
            SmsMessage retMsgs[] = null;  
            Bundle bdl = intent.getExtras();  
            try {  
                Object pdus[] = (Object [])bdl.get("pdus");  
                retMsgs = new SmsMessage[pdus.length];
                for (int n=0; n < pdus.length; n++) {
                    byte[] byteData = (byte[])pdus[n];  
                    retMsgs[n] = SmsMessage.createFromPdu(byteData);  
                }  
            } catch (Exception e) {  
                Log.e("GetMessages", "fail", e);  
            }  
            return retMsgs; 
    	}
    	//Get rid of the message. Don't pass the broadcast on to other receivers.
    	private void removeMessageFromIntent(Intent intent){
    		// abortBroadcast() affects only ordered broadcasts, which SMS_RECEIVED is.
    		abortBroadcast();
    	}

		@Override
		public void onReceive(Context context, Intent intent) {
			//---get the SMS message passed in---			
			SmsMessage msg[];           
			if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
			{				
				SharedPreferences settings;
				settings = context.getSharedPreferences("AuthPrefFile", 0);
				boolean subscription;
				// Defaults keep the service stopped and leave ToId empty when the preferences were
				// never written.
				subscription = (boolean) settings.getBoolean("SubscriptionChecked", false);
				String toId=(String) settings.getString("SubID", "");
				
			    if (subscription)
			    {
				    if (((SpaTextApp)context.getApplicationContext()).getSpaTextDB() != null)
				    	spaDB = ((SpaTextApp)context.getApplicationContext()).getSpaTextDB();
				    else
				    {
				    	spaDB = new SpaTextDB(context.getApplicationContext());
				    	((SpaTextApp)context.getApplicationContext()).setSpaTextDB(spaDB);
				    }
				    // Each open() is paired with close() on the returned connection.
				    SpaTextDBConn tmpConn = spaDB.open(false);	    
				    String[] ids = spaDB.allSpaID();
				    spaDB.close(tmpConn);
				    // The service is started only when at least one ID is stored.
				    if (ids.length > 0)
				    {

					    Intent popStart = new Intent(context, SpaService.class);
						
						popStart.putExtra("FromId", ids);
					    popStart.putExtra("ToId", toId);
					    popStart.putExtra("WaitTime", SpaService.inactiveWaitTime);
					    context.startService(popStart);
				    }
			    }
			}
			
	if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))            {                  
		
				msg = getMessagesFromIntent(intent);             
				int i=0;

				
				while (i < msg.length)
				{
					// Null entries from a failed PDU parse are skipped.
					if (msg[i]!=null)
					{
						String originatingAddress = msg[i].getOriginatingAddress();
						/*
						 * messages from known contacts are kept private:
						 * they are stored here and the broadcast is aborted
						 */
							
							if (((SpaTextApp)context.getApplicationContext()).getSpaTextDB() != null)
								spaDB = ((SpaTextApp)context.getApplicationContext()).getSpaTextDB();
							else
							{
								spaDB = new SpaTextDB(context);
								((SpaTextApp)context.getApplicationContext()).setSpaTextDB(spaDB);
							}
							if (SpaTextConsts.debugLevel > 8) Log.i(TAG, "onReceive: open database");
							SpaTextDBConn tmpConn = spaDB.open(false);
						
							if (SpaTextConsts.debugLevel > 8) Log.i(TAG, "onReceive: filter contacts");
							// An empty result means the sender is not a stored contact; such
							// messages are left for other receivers.
							String filterPID = spaDB.comparePhoneID(originatingAddress);

							if (filterPID.length() > 0)
							{
								String message = null;
								boolean storeFailed = false;
							
								if (SpaTextConsts.debugLevel > 8) Log.i(TAG, "onReceive: checking for null msgs");
								
								message = msg[i].getDisplayMessageBody();
								SpaTextMsg tmpMsg;
								SpaTextContact tmpContact = new SpaTextContact(originatingAddress);
										
								if (SpaTextConsts.debugLevel > 8) Log.i(TAG, "onReceive: originating address:" + originatingAddress);
								if (message != null) message = message.trim();
								// A null or whitespace-only body becomes empty; it is then not
								// stored, yet the broadcast is still aborted.
								if (message == null) message = "";
					    		if (message.length()>0)
					    		{
									if (SpaTextConsts.debugLevel > 8) Log.i(TAG, "MessageListener:" + message);

									tmpMsg = new SpaTextMsg();
					    			tmpMsg.setReceivedMsg(true);
					    			tmpMsg.setNewMsg(true);
									tmpMsg.msgTimestamp = Calendar.getInstance().getTime();
									tmpMsg.msgTxt = message;
									tmpMsg.msgPhoneID = filterPID;
									try
									{
										tmpContact = spaDB.getContact(filterPID);
										tmpContact.notifyOptions = spaDB.getNotification(filterPID);
										// Blocked contacts' messages are stored, marked blocked,
										// only when saveBlockedMsgs() is set; otherwise they are
										// dropped.
										if (!tmpContact.isBlocked())
										{
											spaDB.insertTxtEntry(tmpMsg);
										}
										else if (tmpContact.isBlocked() && tmpContact.saveBlockedMsgs())
										{
											tmpMsg.setBlockedMsg(true);
											spaDB.insertTxtEntry(tmpMsg);
										}
									}
									catch(Exception e)
									{
										// the message is not stored, so it is passed on to the other receivers below
										storeFailed = true;
									}
									// If getContact() threw, tmpContact is still the one built
									// from the raw address.
									if (!tmpContact.isBlocked())
										SpaTextApp.smsHandler.sendNotification(tmpContact);
											
					    		}
								if (!storeFailed) removeMessageFromIntent(intent);
							}
							// Closed after each message whose entry is not null.
							spaDB.close(tmpConn);
						}
					 i++;
				}

            }
		}
		
}
