/*
 * Reads and updates event data kept as items in one DynamoDB table, where each item is keyed by a
 * name string and carries its payload in the attribute EventItemValue. Read results go to an
 * SWEventManagerNotifier callback rather than being returned. initWithNotifier builds the client
 * and records the device language. authenticateWithServer reads the setup item and stores the
 * event status, which getTeamHighscores later uses to choose current or final scores. The other
 * getters each fetch one item and pass its string, parsed JSON or null to the notifier, and
 * addValueToItemAttribute adds a number to an item on the server; every request blocks the calling
 * thread.
 */
package de.brireria.functions;

import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodb.model.GetItemRequest;
import com.amazonaws.services.dynamodb.model.GetItemResult;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.UpdateItemRequest;
import com.amazonaws.services.dynamodb.model.UpdateItemResult;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SWEventManager
    {
        // private variables
        private AmazonDynamoDBClient ddb = null;
        /**
         * Receives every read result; it must be set before any reading method is called, because
         * those methods invoke it without a null check.
         */
        SWEventManagerNotifier swEventManagerNotifier = null;
        /**
         * When false, each reading method reports an empty or zero result at once without touching
         * the network, and initWithNotifier does nothing at all, not even storing the notifier.
         */
        public boolean isEnabled = true;
        
        // event data
        private int eventStatus = 0;
        /**
         * Language code captured once in initWithNotifier; if that never ran it stays empty and
         * getMessage uses the English message.
         */
        private String curLanguage = "";
        
        // login data on amazon server
        String SWAWS_ACCESSKEY = "YOUR_AWS_ACCESS_KEY";
        String DECODEKEY = "YOUR_DECODE_KEY";
        String SWAWS_SECRETKEY = "YOUR_AWS_SECRET_KEY";
        /**
         * Applied to the client each time one is built, in initWithNotifier and in the lazy build
         * in authenticateWithServer, so a change here only affects clients built afterwards.
         */
        public String SWAWS_ENDPOINT = "https://dynamodb.eu-west-1.amazonaws.com";
        /**
         * Single table for all event items; every read and update below uses an item name as the
         * string hash key and EventItemValue as the payload attribute.
         */
        String SWEVENTTABLENAME = "NosferatuEvent";
        
        // Attribute keys on server
        public String SWATTRIBUTE_TEAM_A = "TeamAScore";
        /**
         * The running scores are read while the event status is 1 and the final scores for any
         * other status.
         */
        public String SWATTRIBUTE_TEAM_B = "TeamBScore";
        public String SWATTRIBUTE_TEAM_A_FINAL = "TeamAFinalScore";
        public String SWATTRIBUTE_TEAM_B_FINAL = "TeamBFinalScore";
        public String SWATTRIBUTE_EVENTSTATUS = "EventStatus";
        public String SWATTRIBUTE_EXTERNURL = "ExternURL";
        public String SWATTRIBUTE_SHOPPACKAMOUNTS = "PPShopPacksSW";
        /**
         * Item whose EventItemValue is a JSON string; its EventStatus entry holds the status.
         */
        public String SWATTRIBUTE_SETUP = "NosferatuSetupAnd";
        /**
         * Key inside the setup JSON, not an item name, even though it has the same text as
         * SWATTRIBUTE_EVENTSTATUS.
         */
        public String SETUP_EVENTSTATUS = "EventStatus";
        /**
         * getMessage picks the _de item only when the device language is exactly "de".
         */
        public String SWATTRIBUTE_MESSAGE_DE = "Message_de";
        public String SWATTRIBUTE_MESSAGE_EN = "Message_en";
        
        // task keys
        public String SWEVENTTASK_GETEVENTSTATUS = "GET_EVENTSTATUS";
        public String SWEVENTTASK_GET_TEAMSCORES = "GET_TEAMSCORES";
        public String SWEVENTTASK_SEND_TEAMSCORES = "SEND_TEAMSCORES";
        public String SWEVENTTASK_GET_EXTERNURL = "GET_EXTERNURL";
        public String SWEVENTTASK_GET_MESSAGE = "GET_MESSAGE";
        public String SWEVENTTASK_GET_SHOPPACKAMOUNTS = "GET_SHOPPACKAMOUNTS";

        /**
         * Stores the notifier and device language and builds the client from the key fields and
         * endpoint; calling it again replaces both the client and the notifier.
         */
        public void initWithNotifier(SWEventManagerNotifier notifier){
            if (isEnabled){
                swEventManagerNotifier = notifier;
                curLanguage = Locale.getDefault().getLanguage();
                
                BasicAWSCredentials credentials = new BasicAWSCredentials(SWAWS_ACCESSKEY, SWAWS_SECRETKEY);
                ddb = new AmazonDynamoDBClient(credentials);
                ddb.setEndpoint(SWAWS_ENDPOINT);
                
                }
            
        }
        
        /**
         * Replaces the callback target without touching the client; this is the only way to set a
         * notifier while isEnabled is false.
         */
        public void setEventNotifier(SWEventManagerNotifier notifier){
            
            swEventManagerNotifier = notifier;
            
        }
        
        
        /**
         * Fetches the setup item, parses its JSON and stores the status that getTeamHighscores
         * depends on, then reports status and JSON exactly once. A missing item or request error
         * leaves status 0 and passes null JSON, while the disabled path passes an empty
         * JSONObject. If the JSON parses but lacks the status key, status stays 0 but the parsed
         * JSON is still passed on.
         */
        public void authenticateWithServer(){
            
            // reset present status
            eventStatus = 0;
            JSONObject retJSON = null;
            
            // check if enabled
            if (isEnabled == false){
                swEventManagerNotifier.eventManagerDidAuthenticateWithStatus(eventStatus, new JSONObject());
            }
            else{
            
            // check if initialized
            if (ddb == null){
                // The client is built lazily here so authentication also works without
                // initWithNotifier, but curLanguage is not set on this path.
                BasicAWSCredentials credentials = new BasicAWSCredentials(SWAWS_ACCESSKEY, SWAWS_SECRETKEY);
                ddb = new AmazonDynamoDBClient(credentials);
                ddb.setEndpoint(SWAWS_ENDPOINT);
            }
            
            // check if connected to database
            if (ddb != null){
                try{
                    
                    // get event status, attribute setup
                    AttributeValue setupAttributeValue = new AttributeValue(SWATTRIBUTE_SETUP);
                    Key itemKey = new Key(setupAttributeValue);
                    GetItemRequest setupRequest = new GetItemRequest(SWEVENTTABLENAME, itemKey);
                    GetItemResult setupResult = ddb.getItem(setupRequest);
                    
                    // check if item setup is present
                    if (setupResult != null && setupResult.getItem() != null){
                        
                        // fetch setup item
                        AttributeValue eventItem = setupResult.getItem().get("EventItemValue");
                        
                        // fetch json data
                        try{
                            retJSON = new JSONObject(eventItem.getS());
                            // getString throws when the key is absent, which the catch below turns
                            // into status 0. Example: a stored value {"EventStatus":"1"} gives
                            // eventStatus 1, which switches getTeamHighscores to the running
                            // scores.
                            String statusString = retJSON.getString(SETUP_EVENTSTATUS);
                            
                            // check if string is in result
                            if (statusString != null){
                                eventStatus = Integer.parseInt(statusString);
                            }
                            
                        }catch (JSONException ex){
                            ex.printStackTrace();
                        }
                        
                    }
                    else{
                        Log.d("SWEM", "No item result");
                    }
                }  catch (AmazonClientException ase) {
                    Log.d("ASE", "Exception:" + ase.getLocalizedMessage());
                }
            }
            
                // else: no database found!
                else{
                    Log.d("SWEventManager", "No database found");
                }
            
            // notify setup of the event to the notifier
            swEventManagerNotifier.eventManagerDidAuthenticateWithStatus(eventStatus, retJSON);
            
            }
            
        }
        
        /**
         * Reads the team A score, then the team B score, and calls the notifier exactly once.
         * Status 1 comes with both scores only when both items were read; otherwise status 0 comes
         * with zero scores, and team B is not requested when team A fails. The item names read
         * depend on eventStatus, so authenticateWithServer should run first; before it, the
         * initial 0 selects the final-score items.
         */
        public void getTeamHighscores(){
            
            // check if enabled
            if (isEnabled == false){
            
            swEventManagerNotifier.eventManagerGatheredTeamScores(0, 0, 0);
            }
            else{
            
            // prepare parameters for callback
            int status = 0;
            long tasScore = 0;
            long tbsScore = 0;
            
            // check if database is present
            if (ddb != null){
            
            // check if final or current scores should be retrieved
            String AttributeName;
            // Status 1 means the event is running; every other value, including the initial 0,
            // reads the final scores.
            if (eventStatus == 1) AttributeName = SWATTRIBUTE_TEAM_A;
            else AttributeName = SWATTRIBUTE_TEAM_A_FINAL;
            
            try{
                // get team A score
                AttributeValue teamAScoreAttributeValue = new AttributeValue(AttributeName);
                Key itemKey = new Key(teamAScoreAttributeValue);
                GetItemRequest teamAScoreRequest = new GetItemRequest(SWEVENTTABLENAME, itemKey);
                GetItemResult teamAScoreResult = ddb.getItem(teamAScoreRequest);
                
                // check if item is present
                if (teamAScoreResult != null && teamAScoreResult.getItem() != null){
                    
                    // fetch score item
                    AttributeValue eventItem = teamAScoreResult.getItem().get("EventItemValue");
                    // DynamoDB number values arrive as decimal strings, hence the parse into a
                    // long.
                    tasScore = Long.parseLong(eventItem.getN());
                    status = 1;
                }
                
                
            }
            catch (AmazonClientException ase) {
                        Log.d("ASE", "Exception:" + ase.getLocalizedMessage());
                    }
            }

            // could not get team A score, notify with NULL scores
            if (status == 0){
            // Also reached when the client is null, since status is still 0; the return keeps the
            // team B request from running.
            swEventManagerNotifier.eventManagerGatheredTeamScores(status, 0, 0);
            return;
            }
            
            // retrieve team B score
            if (ddb != null){
            
            // check if final or current scores should be retrieved
            String AttributeName;
            if (eventStatus == 1) AttributeName = SWATTRIBUTE_TEAM_B;
            else AttributeName = SWATTRIBUTE_TEAM_B_FINAL;
            // Reset so the check after the request reflects only the team B read.
            status = 0;
            
            try{
                // get team B score
                AttributeValue teamBScoreAttributeValue = new AttributeValue(AttributeName);
                Key itemKey = new Key(teamBScoreAttributeValue);
                GetItemRequest teamBScoreRequest = new GetItemRequest(SWEVENTTABLENAME, itemKey);
                GetItemResult teamBScoreResult = ddb.getItem(teamBScoreRequest);
                
                // check if item is present
                if (teamBScoreResult != null && teamBScoreResult.getItem() != null){
                    
                    // fetch score item
                    AttributeValue eventItem = teamBScoreResult.getItem().get("EventItemValue");
                    tbsScore = Long.parseLong(eventItem.getN());
                    status = 1;
                }
                
                
            }
            catch (AmazonClientException ase) {
                        Log.d("ASE", "Exception:" + ase.getLocalizedMessage());
                    }
            }
            
            // could not get team B score, return NULL scores
            if (status == 0){
            swEventManagerNotifier.eventManagerGatheredTeamScores(status, 0, 0);
            }
            
            // everything is okay, send team scores
            else{
            
            // feed values to notifier
            swEventManagerNotifier.eventManagerGatheredTeamScores(status, tasScore, tbsScore);
            }

            
        }
            
        }
        
        /**
         * Adds value to the numeric EventItemValue of the item whose key is attributeName, using
         * the DynamoDB ADD action, so the increment happens on the server and concurrent callers
         * do not overwrite each other. Example: a stored 120 and value 5 leave 125, and a negative
         * value subtracts. ADD also creates a missing item or attribute starting from the value.
         * The client is not built here, no notifier callback is made on any path, and errors are
         * only logged.
         */
        public void addValueToItemAttribute(long value, String attributeName){
            
            // check if enabled
            if (isEnabled == false){
                // ToDo: send notifier callback in case of error
            }
            else{
            
            // check if database is present
            if (ddb != null){
                
                try {
                    
                    String valueString = String.valueOf(value);
                    AttributeValue val = new AttributeValue().withN(valueString);
                    AttributeValueUpdate updateValue = new AttributeValueUpdate(val, "ADD");
                    
                    UpdateItemRequest updateItemRequest = new UpdateItemRequest();
                    updateItemRequest.setTableName(SWEVENTTABLENAME);
                    // The string hash key matches the keys the readers build, so the same item
                    // names serve both reads and updates.
                    updateItemRequest.setKey(new Key().withHashKeyElement(new AttributeValue().withS(attributeName)));
                    Map<String, AttributeValueUpdate> attributeUpdates = new HashMap<String, AttributeValueUpdate>();
                    attributeUpdates.put("EventItemValue", updateValue);
                    updateItemRequest.setAttributeUpdates(attributeUpdates);
                    if (updateItemRequest.getAttributeUpdates() == null) Log.d("SWEM", "updateItemRequest is null");
                    UpdateItemResult updateItemResult = ddb.updateItem(updateItemRequest);
                    if (updateItemResult == null) Log.d("SWEM", "update failed!");
                }
                catch (AmazonClientException ase) {
                        Log.d("ASE", "Exception:" + ase.getLocalizedMessage());
                    }
            }
            
        }
            
        }
        
        /**
         * Reads the item named by SWATTRIBUTE_EXTERNURL and passes its string value to the
         * notifier. Being disabled, a missing item, a null client and a request error all yield
         * null, so the callback cannot tell these cases apart.
         */
        public void getExternURL() {
            
            String urlString = null;
            
            // check if enabled
            if (isEnabled == false){
            swEventManagerNotifier.eventManagerGotURLString(null);    
            }
            else{
            
            if (ddb != null) {

                try {

                    // get URL attribute
                    AttributeValue urlAttributeValue = new AttributeValue(SWATTRIBUTE_EXTERNURL);
                    Key itemKey = new Key(urlAttributeValue);
                    GetItemRequest urlRequest = new GetItemRequest(SWEVENTTABLENAME, itemKey);
                    GetItemResult urlResult = ddb.getItem(urlRequest);

                    // check if item is present
                    if (urlResult != null && urlResult.getItem() != null) {

                        // fetch URL item
                        AttributeValue eventItem = urlResult.getItem().get("EventItemValue");
                        urlString = eventItem.getS();

                    } else {
                        Log.d("SWEM", "No item result");
                    }


                } catch (AmazonClientException ase) {
                    Log.d("ASE", "Exception:" + ase.getLocalizedMessage());
                }
                
            }
            
            // send values using notifier
            swEventManagerNotifier.eventManagerGotURLString(urlString);
                
        }
            
        }
        
        /**
         * Chooses the German or English message item by curLanguage, parses its value as JSON and
         * passes the JSON re-serialised by toString to the notifier. When disabled it passes an
         * empty string, but every failure, including invalid JSON, passes null.
         */
        public void getMessage() {

            JSONObject jsonData = null;
            
            // check if enabled
            if (isEnabled == false){
                swEventManagerNotifier.eventManagerDidGetMessage("");
            }
            else{
            
            if (ddb != null) {

                try {

                    String AttributeName;
                    // The match is exact and case-sensitive; regional variants still match because
                    // getLanguage returns only the language part.
                    if (curLanguage.contentEquals("de")){
                        AttributeName = SWATTRIBUTE_MESSAGE_DE;
                    }
                    else{
                        AttributeName = SWATTRIBUTE_MESSAGE_EN;
                    }

                    // get message attribute
                    AttributeValue messageAttributeValue = new AttributeValue(AttributeName);
                    Key itemKey = new Key(messageAttributeValue);
                    GetItemRequest messageRequest = new GetItemRequest(SWEVENTTABLENAME, itemKey);
                    GetItemResult messageResult = ddb.getItem(messageRequest);

                    // check if item is present
                    if (messageResult != null && messageResult.getItem() != null) {

                        // fetch message item
                        AttributeValue eventItem = messageResult.getItem().get("EventItemValue");
                        
                        try {
                            jsonData = new JSONObject(eventItem.getS());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        Log.d("SWEM", "No item result");
                    }


                } catch (AmazonClientException ase) {
                    Log.d("ASE", "Exception:" + ase.getLocalizedMessage());
                }
                
            }
            
            // send values using notifier
            if (jsonData == null){
                swEventManagerNotifier.eventManagerDidGetMessage(null);
            }
            else{
                swEventManagerNotifier.eventManagerDidGetMessage(jsonData.toString());
            }
                
        }
            
        }
        
        
        /**
         * Reads the shop pack amounts item, parses its string value as JSON and passes the
         * JSONObject itself, or null when disabled, when the item is missing or unparsable, or
         * when the request fails.
         */
        public void getQuabeliaShopPackAmounts(){
            
            JSONObject retJsonObject = null;
            
            // check if enabled
            if (isEnabled == false){
            swEventManagerNotifier.eventManagerDidGetShopPackAmounts(null);
            }
            else{
            
            if (ddb != null){
                
                try {

                    // get shop pack amounts attribute
                    AttributeValue shopPackValue = new AttributeValue(SWATTRIBUTE_SHOPPACKAMOUNTS);
                    Key itemKey = new Key(shopPackValue);
                    GetItemRequest shopPackRequest = new GetItemRequest(SWEVENTTABLENAME, itemKey);
                    GetItemResult shopPackResult = ddb.getItem(shopPackRequest);

                    // check if item is present
                    if (shopPackResult != null && shopPackResult.getItem() != null) {

                        // fetch shop pack item
                        AttributeValue eventItem = shopPackResult.getItem().get("EventItemValue");
                        
                        try {
                            retJsonObject = new JSONObject(eventItem.getS());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        Log.d("SWEM", "No item result");
                    }


                } catch (AmazonClientException ase) {
                    Log.d("ASE", "Exception:" + ase.getLocalizedMessage());
                }
                
            }
            
            swEventManagerNotifier.eventManagerDidGetShopPackAmounts(retJsonObject);  
        }
            
    }
        
    }
