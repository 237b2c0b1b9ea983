package com.lornebex.android.Data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lornebex.android.Model.Column;
import com.lornebex.android.Utilities.General;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;
import mf.org.w3c.dom.Element;
import mf.org.w3c.dom.NodeList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LornebexService extends JobIntentService {

	private Bundle processGetCustomFields(InputStream is, Bundle originalExtras) throws JSONException {
		long boardID = originalExtras.getLong("boardid");
		String jsonString = convertStreamToString(is);
		JSONObject results = new JSONObject(jsonString);
		JSONArray data = results.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject customField = data.getJSONObject(i);
			String type = customField.getString("type");
			// Only date fields with value_with_time above 0 change, and only their stored type
			// becomes "datetime". Existing rows are updated, never inserted.
			if (type.equals("date") && customField.getInt("value_with_time") > 0 ) {
				long field_id = customField.getLong("field_id");
				ContentValues values = new ContentValues();
				values.put(LornebexContentProvider.KEY_CUSTOM_FIELDS_TYPE, "datetime");
				Uri uri = LornebexContentProvider.CONTENT_BOARD_CUSTOM_FIELDS_URI;
				String selection = LornebexContentProvider.KEY_ID + "=?";
				selection += " AND "+ LornebexContentProvider.KEY_CUSTOM_FIELDS_BOARD_PARENT_ID + "=?";

				// Rows are matched on both field id and board, so the same field id on another
				// board is untouched.
				String selectionArgs[] = {String.valueOf(field_id), Long.toString(boardID)};
				getContentResolver().update(uri, values, selection, selectionArgs);
			}
		}

		return null;
	}
	
	private Bundle processGetGlobalTaskTypes(InputStream is, Bundle originalExtras) throws JSONException {
		Long boardId = originalExtras.getLong("boardid");
		String jsonString = convertStreamToString(is);
		JSONObject results = new JSONObject(jsonString);
		JSONArray data = results.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject globalType = data.getJSONObject(i);
			ContentValues values = new ContentValues();
			values.put(LornebexContentProvider.KEY_TYPES_BOARD_ID, boardId);
			values.put(LornebexContentProvider.KEY_TYPES_TYPE_ID, globalType.getInt("type_id"));
			values.put(LornebexContentProvider.KEY_TYPES_NAME, globalType.getString("name"));
			values.put(LornebexContentProvider.KEY_TYPES_IS_LOCKED, globalType.getInt("all_properties_are_locked"));
			values.put(LornebexContentProvider.KEY_TYPES_IS_ENABLED, globalType.getInt("is_enabled"));
            if(!globalType.isNull("color"))
                values.put(LornebexContentProvider.KEY_TYPES_COLOR, globalType.getString("color"));
            else
                values.putNull(LornebexContentProvider.KEY_TYPES_COLOR);
            if(!globalType.isNull("card_color_sync"))
                values.put(LornebexContentProvider.KEY_TYPES_COLOR_SYNC, globalType.getInt("card_color_sync"));
            else
                values.putNull(LornebexContentProvider.KEY_TYPES_COLOR_SYNC);
			
			Uri uri = LornebexContentProvider.CONTENT_NEW_BOARD_TYPES_URI;
			//if this type already exists for this board, just update it
			String selection = LornebexContentProvider.KEY_TYPES_BOARD_ID + "=? AND "
					+ LornebexContentProvider.KEY_TYPES_TYPE_ID + "=?";
			String selectionArgs[] = { boardId.toString(), String.valueOf(globalType.getInt("type_id"))};
			Cursor cursor = getContentResolver().query(
					uri, null,
					selection,
					selectionArgs, null);
            // Only types already stored for this board are updated, since the board task types
            // step inserts them first. Global types with no local row are skipped, never inserted.
            if (cursor != null) {
				if(cursor.getCount() > 0){
					cursor.moveToFirst();
					String currentBoardTypeColor = cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_TYPES_COLOR));
					int currentBoardTypeColorSync = cursor.getInt(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_TYPES_COLOR_SYNC));
					Integer newBoardColorSync = values.getAsInteger(LornebexContentProvider.KEY_TYPES_COLOR_SYNC);
					Integer globalTypeIsLockedValue = values.getAsInteger(LornebexContentProvider.KEY_TYPES_IS_LOCKED);
					String globalTypeColor = values.getAsString(LornebexContentProvider.KEY_TYPES_COLOR);
                    // Worked cases: stored sync 1 and type unlocked keeps syncing. Stored sync 0
                    // with incoming sync 1 starts syncing. Stored sync 1, type locked and incoming
                    // sync 0 stops syncing, and the color is then cleared.
                    boolean shouldSync = (currentBoardTypeColorSync > 0 && globalTypeIsLockedValue == 0)
                            || (newBoardColorSync > 0
                            && (currentBoardTypeColorSync == 0 || globalTypeIsLockedValue > 0));
                    int newColorSyncValue = shouldSync ? 1 : 0;
					// when not synced, the color is cleared
					String newColorValue = shouldSync
							? ((currentBoardTypeColor != null && globalTypeIsLockedValue <= 0) ? currentBoardTypeColor : (globalTypeColor == null) ? "FFFFFF" : globalTypeColor)
							: null;

                    if (newColorValue != null) {
                        values.put(LornebexContentProvider.KEY_TYPES_COLOR, newColorValue);
                    } else {
                        values.putNull(LornebexContentProvider.KEY_TYPES_COLOR);
                    }
                    values.put(LornebexContentProvider.KEY_TYPES_COLOR_SYNC, newColorSyncValue);
					getContentResolver().update(uri, values, selection, selectionArgs);
				}
				cursor.close();
			}
		}
		
		return null;
	}
	
	private Bundle processGetBoardTaskTypes(InputStream is, Bundle originalExtras) throws JSONException {
		Long boardId = originalExtras.getLong("boardid");

		// All type rows for the board are deleted before the insert, so types no longer on the
		// board disappear.
		getContentResolver().delete(LornebexContentProvider.CONTENT_NEW_BOARD_TYPES_URI, LornebexContentProvider.KEY_TYPES_BOARD_ID + "= ?", new String[]{boardId.toString()});

		String jsonString = convertStreamToString(is);
		JSONObject results = new JSONObject(jsonString);
		JSONArray data = results.getJSONArray("data");
		long[] boardTypes = new long[data.length()];
		for (int i = 0; i < data.length(); i++) {
			JSONObject boardType = data.getJSONObject(i);
			ContentValues values = new ContentValues();
			values.put(LornebexContentProvider.KEY_TYPES_BOARD_ID, boardId);
			values.put(LornebexContentProvider.KEY_TYPES_TYPE_ID, boardType.getInt("type_id"));
            if(!boardType.isNull("color"))
                values.put(LornebexContentProvider.KEY_TYPES_COLOR, boardType.getString("color"));
            else
                values.putNull(LornebexContentProvider.KEY_TYPES_COLOR);
            if(!boardType.isNull("card_color_sync"))
                values.put(LornebexContentProvider.KEY_TYPES_COLOR_SYNC, boardType.getInt("card_color_sync"));
            else
                values.putNull(LornebexContentProvider.KEY_TYPES_COLOR_SYNC);

			Uri uri = LornebexContentProvider.CONTENT_NEW_BOARD_TYPES_URI;

			getContentResolver().insert(uri, values);
			boardTypes[i] = boardType.getInt("type_id");
		}
		int requestCode = originalExtras.getInt("extra_request_code");
		// The global types request runs only after every board type row is inserted, because
		// processGetGlobalTaskTypes only updates existing rows.
		int newRequestCode = replaceFunctionRequestCode(requestCode, 149);
		getGlobalTaskTypes(this, newRequestCode, boardId, boardTypes);
		
		return null;
	}
	
	private Bundle processGetBoardTags(InputStream is, Bundle originalExtras) throws JSONException {
		long boardID = originalExtras.getLong("boardid");
		String jsonString = convertStreamToString(is);
		JSONObject results = new JSONObject(jsonString);
		JSONArray data = results.getJSONArray("data");
		long[] existingTags = new long[data.length()];
		for (int i = 0; i < data.length(); i++) {
			JSONObject boardTag = data.getJSONObject(i);
			existingTags[i] = boardTag.getInt("tag_id");
		}
		// With no board tags the global request is not sent. The board's stored tags are then not
		// deleted, because that delete runs only in processGetGlobalTags.
		if(existingTags.length > 0) getGlobalTags(this, 151, boardID, existingTags);
		return null;
	}
	
	private Bundle processGetGlobalTags(InputStream is, Bundle originalExtras) throws JSONException {
		Long boardId = originalExtras.getLong("boardid");

		//delete old records
		getContentResolver().delete(LornebexContentProvider.CONTENT_BOARD_TAGS_URI, LornebexContentProvider.KEY_TAGS_BOARD_ID + "= ?", new String[]{boardId.toString()});
		    
		String jsonString = convertStreamToString(is);
		JSONObject results = new JSONObject(jsonString);
		JSONArray data = results.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject globalTag = data.getJSONObject(i);
			ContentValues values = new ContentValues();
			values.put(LornebexContentProvider.KEY_TAGS_BOARD_ID, boardId);
			values.put(LornebexContentProvider.KEY_TAGS_TAG_ID, globalTag.getInt("tag_id"));
			values.put(LornebexContentProvider.KEY_TAGS_LABEL, globalTag.getString("label"));
			values.put(LornebexContentProvider.KEY_TAGS_COLOR, globalTag.getString("color"));
			
			Uri uri = LornebexContentProvider.CONTENT_BOARD_TAGS_URI;
			getContentResolver().insert(uri, values);
		}

		return null;
	}
	

	
	private Bundle processElementGetCurrentBoardStructure(InputStream is,
			Bundle originalExtras) throws JSONException {
		Long boardId = originalExtras.getLong("boardid");
		
		//delete old records for columns, lanes, workflows
		getContentResolver().delete(LornebexContentProvider.CONTENT_BOARD_COLUMNS_URI, LornebexContentProvider.KEY_COLUMN_BOARD_ID + "= ?", new String[]{boardId.toString()});
		getContentResolver().delete(LornebexContentProvider.CONTENT_BOARD_LANES_URI, LornebexContentProvider.KEY_LANE_BOARD_ID + "= ?", new String[]{boardId.toString()});
		getContentResolver().delete(LornebexContentProvider.CONTENT_WORKFLOWS_URI, LornebexContentProvider.KEY_WORKFLOW_BOARD_ID + "= ?", new String[]{boardId.toString()});
		
		Date today = new Date();
		
		String jsonString = convertStreamToString(is);

		JSONObject dataObj = new JSONObject(jsonString).getJSONObject("data");
		JSONObject allColumns = dataObj.getJSONObject("columns");
		JSONObject allLanes = dataObj.getJSONObject("lanes");
		JSONObject allWorkflows = dataObj.getJSONObject("workflows");


		// toJSONArray returns null when the workflows object has no keys. In that case an empty
		// Bundle is returned and nothing is inserted after the deletes above.
		JSONArray jsonWorkflows = allWorkflows.toJSONArray(allWorkflows.names());
		if(jsonWorkflows == null) return new Bundle();
		
		for(int i = 0 ; i < jsonWorkflows.length() ; i++){
			JSONObject object = jsonWorkflows.getJSONObject(i);
			// Position i in jsonWorkflows matches names() index i. The object key therefore
			// becomes the workflow's "workflow_id" field.
			object.put("workflow_id",Objects.requireNonNull(allWorkflows.names()).getString(i));  // put field in json for reuse of the rest of the code
		}
		
		
		//workflows that are understood
		final ArrayList<Integer> knownWorkflows = new ArrayList<Integer>();
		// The match is made on enum ordinals, so reordering General.WorkflowType changes which
		// server workflow types are kept.
		knownWorkflows.add(General.WorkflowType.Card.ordinal());
		knownWorkflows.add(General.WorkflowType.Initiative.ordinal());
		
		for (int i = 0; i < jsonWorkflows.length(); i++) {
			JSONObject workflow = jsonWorkflows.getJSONObject(i);
			Integer workflowType = workflow.getInt("type");
			int isEnabled = workflow.getInt("is_enabled");
			// optInt converts the string key stored above into a number, and gives 0 when it is
			// absent.
			Integer id = workflow.optInt("workflow_id");
			Integer position = workflow.optInt("position");
			String workflowName = workflow.getString("name");
			
			//we are only interested in the "Card" and Initiative type workflows
			if (knownWorkflows.contains(workflowType)) {
				//save the workflow
				ContentValues values = new ContentValues();
				values.put(LornebexContentProvider.KEY_ID, id);
				values.put(LornebexContentProvider.KEY_WORKFLOW_BOARD_ID, boardId);
				values.put(LornebexContentProvider.KEY_WORKFLOW_TYPE, workflowType);
				values.put(LornebexContentProvider.KEY_WORKFLOW_ENABLED, isEnabled);
				values.put(LornebexContentProvider.KEY_WORKFLOW_NAME, workflowName);
				values.put(LornebexContentProvider.KEY_WORKFLOW_POSITION, position);

				Uri uri = LornebexContentProvider.CONTENT_WORKFLOWS_URI;
				getContentResolver().insert(uri, values);
				
				JSONArray jsonBottomColumns = workflow.getJSONArray("bottom_columns");
				
				//parse each workflow's columns
				for (Iterator<String> iter = allColumns.keys(); iter.hasNext();) {
					String columnKey = iter.next();
					JSONObject jsonColumn = allColumns.getJSONObject(columnKey);
					Integer workflowID = (Integer)jsonColumn.getInt("workflow_id");
					if(workflowID.equals(id)){
						String columnId = columnKey;
						String columnName = jsonColumn.getString("name");
						int tasksPerRow = jsonColumn.getInt("cards_per_row");
						String parent_column_id = jsonColumn.getString("parent_column_id");
                        int section = jsonColumn.getInt("section");
                        // Sections are 1-based here: section 1 maps to SectionNames[0]. Section 0
                        // or a value past the array length throws.
                        String sectionString = General.SectionNames[section - 1];
						Column c = new Column(columnName, columnName, columnId, sectionString, tasksPerRow);

						parseParentColumnNames(c, parent_column_id, allColumns);

                        // section 5 of workflow type 1 is not stored
                        boolean isReason = (workflowType == 1) && (section == 5);
                        if (isReason == false) {
                            values = new ContentValues();
                            values.put(LornebexContentProvider.KEY_COLUMN_BOARD_ID, boardId);
                            values.put(LornebexContentProvider.KEY_COLUMN_DESCRIPTION, jsonColumn.getString("description"));
                            values.put(LornebexContentProvider.KEY_COLUMN_NAME, columnName);
                            values.put(LornebexContentProvider.KEY_COLUMN_TASKS_PER_ROW, tasksPerRow);
                            values.put(LornebexContentProvider.KEY_COLUMN_LCID, Integer.parseInt(columnId));
                            values.put(LornebexContentProvider.KEY_COLUMN_PARENT_LCID, parent_column_id);
                            values.put(LornebexContentProvider.KEY_COLUMN_SECTION, sectionString);
                            values.put(LornebexContentProvider.KEY_COLUMN_PATH, c.getColumnIDPath());
                            values.put(LornebexContentProvider.KEY_COLUMN_FULLPATH, c.getColumnPath());

                            values.put(LornebexContentProvider.KEY_COLUMN_WORKFLOW_TYPE, workflowType);
                            values.put(LornebexContentProvider.KEY_COLUMN_WORKFLOW_ID, id);
                            values.put(LornebexContentProvider.KEY_COLUMN_LAST_UPDATED, today.getTime());

                            int lastLevel = 0;
                            int position2 = 0;
                            // A column listed in bottom_columns is a last-level column, and its
                            // index in that array becomes its position. Any other column is stored
                            // with level 0 and position 0.
                            for (int j = 0; j < jsonBottomColumns.length(); j++) {
                                if (((Integer) jsonBottomColumns.get(j) == Integer.parseInt(columnId))) {
                                    lastLevel = 1;
                                    position2 = j;
                                    break;
                                }
                            }
                            values.put(LornebexContentProvider.KEY_COLUMN_LASTLEVEL, lastLevel);
                            values.put(LornebexContentProvider.KEY_COLUMN_POSITION, position2);

                            uri = LornebexContentProvider.CONTENT_BOARD_COLUMNS_URI;
                            getContentResolver().insert(uri, values);
                        }
					}	
				}
				
				// Only bottom lanes are stored, each with its index in bottom_lanes as its
				// position.
				JSONArray jsonLanes = workflow.getJSONArray("bottom_lanes");
				for (int y = 0; y < jsonLanes.length(); y++) {
					Integer laneId = (Integer) jsonLanes.get(y);
					JSONObject jsonLane = allLanes.getJSONObject(laneId.toString());
				

					ContentValues laneValues = new ContentValues();
					laneValues.put(LornebexContentProvider.KEY_LANE_BOARD_ID, boardId);
					// The stored color gets a leading "#", e.g. "ff8800" becomes "#ff8800".
					laneValues.put(LornebexContentProvider.KEY_LANE_COLOR, String.format("#%s",jsonLane.getString("color"))); 

					laneValues.put(LornebexContentProvider.KEY_LANE_NAME, jsonLane.getString("name"));
					laneValues.put(LornebexContentProvider.KEY_LANE_DESCRIPTION, jsonLane.getString("description"));
					laneValues.put(LornebexContentProvider.KEY_LANE_WORKFLOW_TYPE, workflowType);
					laneValues.put(LornebexContentProvider.KEY_LANE_WORKFLOW_ID, id);
					laneValues.put(LornebexContentProvider.KEY_LANE_LCID, laneId);
					laneValues.put(LornebexContentProvider.KEY_LANE_POSITION, y);
					Uri laneUri = LornebexContentProvider.CONTENT_BOARD_LANES_URI;
					getContentResolver().insert(laneUri, laneValues);
				}
			}
		}

		return new Bundle();
	}
	
	/**
	 * Walks up the parent chain, prepending each parent's id to the id path and its name to the
	 * name path. When parent "0" is reached, the section is prepended instead. For column 30 under
	 * 20 under the root, the id path gains "20_" and then "<section>_". A parent id missing from
	 * allColumns throws JSONException.
	 */
	private void parseParentColumnNames(Column column, String parentColumnId, JSONObject allColumns) throws JSONException{
		if(parentColumnId.equals("0")){
			column.setColumnIDPath(String.format("%s_%s", column.getSection(), column.getColumnIDPath() ));
		}
		else{
			JSONObject parentColumn = allColumns.getJSONObject(parentColumnId);
			column.setColumnIDPath(String.format("%s_%s",parentColumnId, column.getColumnIDPath()));
			column.setColumnPath(String.format("%s___NAME_DELIMITER___%s", parentColumn.getString("name"), column.getColumnPath()));
			parseParentColumnNames(column, parentColumn.getString("parent_column_id"), allColumns);
		}
	} 
	
	
	private Bundle processElementRegisterNewDeviceToken(Element e, Bundle originalExtras) {
		try {
			NodeList resultTagNodes = e.getChildNodes();
			
			if( resultTagNodes != null && resultTagNodes.getLength() > 0 ){
				for( int x=0 ; x < resultTagNodes.getLength() ; ++x ){
					// Every child node is cast to Element. Any failure here is caught below and
					// recorded, not rethrown.
					Element element = (Element) resultTagNodes.item(x);
					String result = element.getChildNodes().item(0).getNodeValue();
					
					// Only a result of "1" stores the token. Other values leave preferences
					// unchanged.
					if(result.equals("1")){
						//store the device token in the preferences
						String deviceToken = originalExtras.getString("newtoken");
						LornebexPreferences.setDeviceToken(this, deviceToken);

						// Push authentication enrolment follows registration only when an MFA key
						// is already stored.
						if (LornebexPreferences.hasMfaKey(this)) {
							enrollDeviceForPushAuthentication(this, 146, deviceToken);
						}
					}
				}
			}
		} catch(Exception exc) {
			// Errors are logged with the request extras and the method still returns null, so the
			// caller sees no failure.
			FirebaseCrashlytics.getInstance().recordException(exc);
			FirebaseCrashlytics.getInstance().log("Failed to parse result from register_device_token with originalExtras: " + originalExtras.toString());
		}
		
		return null;
	}
	
	private Bundle processElementUnregisterDeviceToken(Element e, Bundle originalExtras) {
		try {
			NodeList resultTagNodes = e.getChildNodes();

			if( resultTagNodes != null && resultTagNodes.getLength() > 0 ){
				for( int x=0 ; x < resultTagNodes.getLength() ; ++x ){
					Element element = (Element) resultTagNodes.item(x);
					String result = element.getChildNodes().item(0).getNodeValue();

					// The token is cleared only when the server answers "1".
					if(result.equals("1")) {
						//remove the device token from the preferences
						LornebexPreferences.setDeviceToken(this, null);
					}
				}
			}
		} catch(Exception exc) {
			FirebaseCrashlytics.getInstance().recordException(exc);
			FirebaseCrashlytics.getInstance().log("Failed to parse result from unregister_device_token with originalExtras: " + originalExtras.toString());
		}

		return null;
	}

}
