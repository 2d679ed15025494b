/*
 * Turns model events into AppLog entries held in one shared appLog per handler; onCreate and
 * onRead start a new entry, and the other events create one only when none exists. Each event
 * fills the entry's conditions and values with Base64 JSON from tokenize, then calls create on it.
 * The model events record only when localChange is true, while the two push methods always record.
 * onRead must come before onUpdate or onPush on the same handler, because it stores the snapshot
 * their diffs need; onUpdate and onDelete also reuse the entry it started, with its conditions.
 */
package com.norrarix.tire.data;

import com.norrarix.tire.utils.AppUtils;
import com.norrarix.tire.utils.Logger2;

import java.sql.SQLException;

public abstract class CrudHandler {
	String tag = getClass().getSimpleName();
	/**
	 * Reused across events on this handler, so the entry onRead starts carries over into later
	 * updates and deletes.
	 */
	protected AppLog appLog = null;
	/**
	 * These three flags are set to match the skipFields, skipNull and fieldsUsedOnly arguments of
	 * the tokenize call that follows them.
	 */
	boolean returnEmpty;
	boolean forJConditions;
	boolean nullFieldsNotIncluded;
	
    
    public void onPush(BaseModel<?> model) throws SQLException {
    	if(appLog == null)
    		appLog = new AppLog(model);
    	appLog.action = AppLog.PUSH_TO_MASTER_ACTION;
    	
        try {
            returnEmpty = false;
            nullFieldsNotIncluded = false;
            forJConditions = true;
        	appLog.jConditions = model.tokenize(false, false, true);
        	// Needs the snapshot from onRead. Without it, the exception is logged and the entry is
        	// still created with whatever was set.
        	BaseModel<?> changedFields = model.getChangedFields();
        	returnEmpty = false;
        	nullFieldsNotIncluded = true;
        	forJConditions = false;
        	appLog.jValues = changedFields.tokenize(false, true, false);
		} catch (Exception e) {
			e.printStackTrace();
			Logger2.error("CrudHandler", "onPush failed.");
		}
        
    	appLog.create();
    }
    
    public void onSettingPush(BaseModel<?> model) throws SQLException {
    	if(appLog == null)
    		appLog = new AppLog(model);
    	appLog.action = AppLog.SETTING_UPDATE_ACTION;
    	
        try {
            returnEmpty = false;
            nullFieldsNotIncluded = false;
            forJConditions = true;
        	appLog.jConditions = model.tokenize(false, false, true);
        	returnEmpty = false;
        	nullFieldsNotIncluded = true;
        	forJConditions = false;
        	// Unlike onPush, the values here are all non-null fields, not only changed ones.
        	appLog.jValues = model.tokenize(false, true, false);
		} catch (Exception e) {
			e.printStackTrace();
			Logger2.error("CrudHandler", "onPush failed.");
		}
        
    	appLog.create();
    }
    
    public void onCreate(BaseModel<?> baseModel, boolean localChange) {
    	if(localChange) {
    		try {
	    		appLog = new AppLog(baseModel);
	    		
	    		appLog.action = AppLog.INSERT_ACTION;
	    		returnEmpty = true;
                nullFieldsNotIncluded = false;
                forJConditions = true;
                // skipFields is true, so the conditions encode an empty map.
                appLog.jConditions = baseModel.tokenize(true, false, true);
                
	    		returnEmpty = false;
	    		nullFieldsNotIncluded = true;
	    		forJConditions = false;
	    		appLog.jValues = baseModel.tokenize(false, true, false);
        	
                appLog.create();
			} catch (Exception e) {
				AppUtils.logError(tag+".onCreate()", e);
			}
    	}
    	
		
	}

	public void onDelete(BaseModel<?> baseModel, boolean localChange) {
		if(localChange) {
			try {
				if(appLog == null)
					appLog = new AppLog(baseModel);
				
				appLog.action = AppLog.DELETE_ACTION;
				returnEmpty = true;
                nullFieldsNotIncluded = false;
                forJConditions = false;
                appLog.jValues = baseModel.tokenize(true, false, false);
                
                appLog.create();
	    		
			} catch (Exception e) {
				AppUtils.logError(tag+".onDelete()", e);
			}	    		
		}
		
	}

	public void onUpdate(BaseModel<?> model, boolean localChange) throws SQLException {
		if(localChange) {
			if(appLog == null)
				appLog = new AppLog(model);
			appLog.action = AppLog.UPDATE_ACTION;
			
			try {
	            // When nothing changed, no entry is created; exceptions are only printed.
	            if(!model.hasChangedFields())
	                return;
	            BaseModel<?> changedFields = model.getChangedFields();
	    		returnEmpty = false;
	    		nullFieldsNotIncluded = true;
	    		forJConditions = false;
        		appLog.jValues = changedFields.tokenize(false, true, false);
			    appLog.create();
	    	} catch (Exception e) {
				e.printStackTrace();
			}
        	
		}
    }

    public void onRead(BaseModel<?> baseModel, boolean localChange) {
	    try {
	    	if(localChange) {
	    		appLog = new AppLog(baseModel);
	    		
	    		if(baseModel != null) {
		    		// Snapshot that later diffs by onUpdate and onPush compare against.
		    		baseModel.cloneModel();
	    	        returnEmpty = false;
		    		nullFieldsNotIncluded = false;
	    	        forJConditions = true;
		    		appLog.jConditions = baseModel.tokenize(false, false, true);
	    		}
	    	}
		} catch (Exception e) {
			AppUtils.logError(tag+".onRead()", e);
		}
	}

	

}
