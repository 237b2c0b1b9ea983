package com.lornebex.android.Data;
import static com.lornebex.android.Data.LornebexContentProvider.*;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import com.lornebex.android.R;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import mf.org.w3c.dom.Element;
import mf.org.w3c.dom.Node;
import mf.org.w3c.dom.NodeList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns server responses (XML DOM or JSON) into content provider rows and returns a Bundle of
 * results to the caller.
 */
public class LornebexService extends JobIntentService {

	//Response processing methods

	private Bundle processElementAddAttachment(Element root, Bundle extras) {
		
		
		// getLong returns 0 when the key is missing, so a missing id is saved as 0 rather than
		// failing.
		Long taskid = extras.getLong("taskid");
		Long boardid = extras.getLong("boardid");
		
		//////ATTACHMENTS/////////////
				String mClientName = root.getElementsByTagName("clientName").item(0).getFirstChild().getNodeValue();
		
				String mUniqueName = root.getElementsByTagName("uniqueName").item(0).getFirstChild().getNodeValue();
				
				String mFileType = root.getElementsByTagName("fileType").item(0).getFirstChild().getNodeValue();
				
				// Each of these four tags must be present with a text child, or the lookup throws
				// NullPointerException. fileSize must also parse as a number, e.g. "2048" gives
				// 2048.0.
				Double mFileSize = Double.parseDouble(root.getElementsByTagName("fileSize").item(0).getFirstChild().getNodeValue());
				
				ContentValues values = new ContentValues();
				
				values.put(KEY_ATTACHMENTS_TASK_PARENT_ID, taskid);
				values.put(KEY_ATTACHMENTS_CLIENT_NAME, mClientName);
				values.put(KEY_ATTACHMENTS_UNIQUE_NAME, mUniqueName);
				values.put(KEY_ATTACHMENTS_FILE_TYPE, mFileType);
				values.put(KEY_ATTACHMENTS_FILE_SIZE, mFileSize);
				
				Uri uri = CONTENT_ATTACHMENTS_URI;
				
				// The attachment row is inserted before the task's attachments count is updated.
				getContentResolver().insert(uri, values);
				
				/*
				 * Now we need to update the attachments count of the task
				 */
				
				updateAttachmentsCountForTask(taskid.toString(), boardid, getApplicationContext());

				
				//Return the details of the saved attachment
				Bundle returnBundle = new Bundle();
        		

        		returnBundle.putString("clientName", mClientName);
        		returnBundle.putString("uniqueName", mUniqueName);
        		returnBundle.putString("fileType", mFileType);
        	
        		
        	
		
		return returnBundle;

	}
	
	/**
	 * Processes the xml response from the call, also inserting all tasks intro the content provider
	 * @param root the root element of the response
	 * @param boardName the name of the board
	 * @param boardID the ID of the board
	 * @return a bundle with relevant information
	 */
	private Bundle processElementGetAllTasks(Element root, String boardName,
			long boardID, String columnPath, String swimLane) {

		// Both deletes have no selection, so the cached tasks and subtasks of every board are
		// removed, not only those of boardID. Each task from this response is then saved again.
		getContentResolver().delete(CONTENT_BOARD_TASKS_URI, null, null);
		getContentResolver().delete(CONTENT_BOARD_SUBTASKS_URI, null, null);

		Bundle resultBundle = new Bundle();
		resultBundle.putLong("extra_function_id", boardID);
		// Process tasks
		NodeList tasks = root.getChildNodes();
		if ((tasks != null) && (tasks.getLength() > 0)) {
			for (int i = 0; i < tasks.getLength(); i++) {
				// Every child of root is cast to Element. A text or whitespace node between tasks
				// would throw ClassCastException, so the response must hold task elements only.
				Element task = (Element) tasks.item(i);
				processTask(task, boardID, columnPath, swimLane, boardName, false);
			}
		}
		// notify that there are new items in the content provider
		getContentResolver().notifyChange(CONTENT_BOARD_TASKS_URI, null);

		return resultBundle;
	}

	
	/**
	 * It saves/updates the given task in the content provider
	 * @param boardID the boardID the task is associated to
	 * @param taskWorkflowId the workflow ID of the task
	 * @param taskID the task ID
	 * @param position the position on the board
	 * @param assignee the assignee
	 * @param title the title
	 * @param description the description
	 * @param color the color as color-highlighted text
	 * @param section the name of the current section
	 * @param path the current section in parent.child format
	 * @param sectionColID the colID of the current section
	 * @param swimlane the swimlane it belongs to
	 * @param priority the priority
	 * @param size the size
	 * @param tags the tags
	 * @param deadline the deadline
	 * @param type the type
	 * @param exLink the external link
	 * @param subtasksTotal the total no of subtasks
	 * @param subtasksCompleted the total no of subtasks completed
	 * @param commentsCount the number of comments
	 * @param attachments the number of attachment
	 * @param loggedTime the time logged
	 * @param taskParentId the ID of the parent task (can be null)
	 * @param childCardsProg the value of the progress bar (100%, 50%, 0%, null)
	 * @param childCardsString string representing child cards for this task (can be null)
	 */
	private void saveTaskToDatabase(long boardID, long taskWorkflowId, long taskID, int position,
									String assignee, String title, String description,
									String color, String section, String path,
									String sectionColID, String swimlane, String priority, String size,
									String tags, String deadline, String type, String exLink, int subtasksTotal,
									int subtasksCompleted, int commentsCount, int attachments, float loggedTime, int swimlaneID,
									int blocked, String blockedReason, String workItem, String taskParentId, Integer childCardsProg,
									String childCardsString) {

		ContentValues values = new ContentValues();

		values.put(KEY_TASKS_BOARD_ID, boardID);
		values.put(KEY_TASKS_WORKFLOW_ID, taskWorkflowId);
		values.put(KEY_TASKS_ASSIGNEE, assignee);
		values.put(KEY_TASKS_TITLE, title);
		values.put(KEY_TASKS_DESCRIPTION, description);
		values.put(KEY_TASKS_POSITION, position);
		values.put(KEY_TASKS_LANE_NAME, swimlane);
		values.put(KEY_TASKS_COLUMN_NAME, section);
		values.put(KEY_TASKS_COLUMN_PATH, path);
		values.put(KEY_TASKS_COLUMN_ID, sectionColID);
		// color is trimmed, so it must not be null.
		values.put(KEY_TASKS_COLOR,color.trim());
		values.put(KEY_TASKS_ISVISIBLE, "1");
		values.put(KEY_TASKS_LANE_ID, swimlaneID);
		values.put(KEY_TASKS_PRIORITY, priority);
		values.put(KEY_TASKS_SIZE, size);
		values.put(KEY_TASKS_TAGS, tags);
		values.put(KEY_TASKS_DEADLINE, deadline);
		values.put(KEY_TASKS_TYPE, type);
		values.put(KEY_TASKS_EXTERNAL_LINK, exLink);
		values.put(KEY_TASKS_SUBTASKS, subtasksTotal);
		values.put(KEY_TASKS_SUBTASKSCOMPLETE, subtasksCompleted);
		values.put(KEY_TASKS_COMMENTS_COUNT, commentsCount);
		values.put(KEY_TASKS_ATTACHMENTS, attachments);
		values.put(KEY_ID, taskID);//make sure the task ID is saved correctly as a Long and not as an int
		values.put(KEY_TASKS_LOGGEDTIME, loggedTime);
		values.put(KEY_TASKS_BLOCKED, blocked);
		values.put(KEY_TASKS_BLOCKED_REASON, blockedReason);
		values.put(KEY_TASKS_WORK_ITEM, workItem);
		// A null parent id or progress is left out of the values, so an update keeps the stored
		// value. The child-card list is different: it is always written, and is cleared to "" when
		// null.
		if (taskParentId != null) {
			values.put(KEY_TASKS_TASK_PARENT_ID, taskParentId);
		}
		if (childCardsProg != null) {
			values.put(KEY_TASKS_CHILD_CARDS_PROGRESS, childCardsProg);
		}
		if (childCardsString != null) {
			values.put(KEY_TASKS_CHILD_CARDS, childCardsString);
		}
		else {
			values.put(KEY_TASKS_CHILD_CARDS, "");
		}

		Uri uri = ContentUris.withAppendedId(CONTENT_BOARD_TASKS_URI, boardID);

	    // The task row is upserted: update by id first, then insert only when no row matched. A
	    // task received twice therefore stays a single row.
	    int updatedRows = getContentResolver().update(uri, values, KEY_ID + " = " + taskID, null);

	    // insert the task if it did not exist yet
	    if (updatedRows==0)
	    {
	        getContentResolver().insert(uri, values);
	    }
	}

	/**
	 * Replaces this board's types, templates, custom fields and usernames. Each list starts with a
	 * NONE entry, inserted before the entries from the server.
	 */
	private Bundle processElementGetBoardSettings(Element root, long boardID) {

		//Clear old data
		getContentResolver().delete(CONTENT_BOARD_TYPES_URI, KEY_TYPES_BOARD_ID + "= ?",
	                new String[]{Long.toString(boardID)});


		ContentValues values = new ContentValues();
		values.put(KEY_TYPES_BOARD_ID, boardID);
		values.put(KEY_TYPES_NAME, getString(R.string.value_NONE));

		Uri uri = CONTENT_BOARD_TYPES_URI;

		getContentResolver().insert(uri, values);
		
		NodeList types = root.getElementsByTagName("types");
        // The response must contain a types element, or type is null and the next line throws.
        Element type = (Element) types.item(0);
        
        NodeList names = type.getChildNodes();
        if (names != null && names.getLength() > 0) {
			for (int i = 0; i < names.getLength(); i++) {
				Element el = (Element) names.item(i);
				// Entries with no text child are skipped instead of being stored as empty names.
				if (el.getChildNodes().getLength() > 0) {
					String btype = el.getChildNodes().item(0).getNodeValue()
							.trim();

					values = new ContentValues();
					values.put(KEY_TYPES_BOARD_ID, boardID);
					values.put(KEY_TYPES_NAME, btype);

					getContentResolver().insert(uri, values);

				}
			}
		}
        
      //Clear old data
      		getContentResolver().delete(CONTENT_BOARD_TEMPLATES_URI, KEY_TEMPLATES_BOARD_ID + "= ?",
      	                new String[]{Long.toString(boardID)});


    		ContentValues values2 = new ContentValues();
    		values2.put(KEY_TEMPLATES_BOARD_ID, boardID);
    		values2.put(KEY_TEMPLATES_TEMPLATE, getString(R.string.value_NONE));

    		uri = CONTENT_BOARD_TEMPLATES_URI;

    		getContentResolver().insert(uri, values2);
    		
    		NodeList templates = root.getElementsByTagName("templates");
            // As with types, a templates element must be present.
            Element template = (Element) templates.item(0);
            
            NodeList templateNames = template.getChildNodes();
            if (templateNames != null && templateNames.getLength() > 0) {
    			for (int i = 0; i < templateNames.getLength(); i++) {
    				Element el = (Element) templateNames.item(i);
    				if (el.getChildNodes().getLength() > 0) {
    					String btemplate = el.getChildNodes().item(0).getNodeValue()
    							.trim();

    					values2 = new ContentValues();
    					values2.put(KEY_TEMPLATES_BOARD_ID, boardID);
    					values2.put(KEY_TEMPLATES_TEMPLATE, btemplate);

    					getContentResolver().insert(uri, values2);

    				}
    			}
    		}
            
            //Parse the custom fields data
            
            if (root.getElementsByTagName("customFields").getLength()>0)
            {
            	uri = CONTENT_BOARD_CUSTOM_FIELDS_URI;
            	
            	String where = KEY_CUSTOM_FIELDS_BOARD_PARENT_ID+" = ?";
            	String[] selectionArgs = new String[] {Long.toString(boardID)};
            	
            	//Delete old custom fields data
            	getContentResolver().delete(uri, where, selectionArgs);
        		
        		NodeList customfields = root.getElementsByTagName("customFields");
                customfields = customfields.item(0).getChildNodes();
                
                ArrayList<Long> idsOfDateCf = new ArrayList<Long>();
                
                if (customfields != null && customfields.getLength() > 0) {
        			for (int i = 0; i < customfields.getLength(); i++) {
        				Element el = (Element) customfields.item(i);
        				
        				Long fieldid=Long.parseLong(el.getElementsByTagName("fieldid").item(0).getFirstChild()
								.getNodeValue());
        				
        				String name = el.getElementsByTagName("name").item(0).getFirstChild()
								.getNodeValue();
        				
        				String mCFType = el.getElementsByTagName("type").item(0).getFirstChild()
								.getNodeValue();
        				
        				int mandatory = Integer.parseInt((el.getElementsByTagName("mandatory").item(0).getFirstChild()
								.getNodeValue()));
        				
        				int immutable = Integer.parseInt((el.getElementsByTagName("immutable").item(0).getFirstChild()
								.getNodeValue()));
        				
        				/*
        				 * possible values and value might not be present for all fields
        				 */
        				
        				String possibleValues = "";
        				
        				// The possibleValues element itself must exist. Only its content may be
        				// empty, and then "" is stored.
        				Node possibleValuesNode=el.getElementsByTagName("possibleValues").item(0).getFirstChild();
        				
        				if (possibleValuesNode!=null)
        					possibleValues = possibleValuesNode.getNodeValue();
        				
        				
        				String value = "";
        				
						// Any missing piece of the value element makes the lookup throw. The
						// exception is swallowed, so value stays "".
						try {
							value = el.getElementsByTagName("value").item(0).getFirstChild()
									.getNodeValue().trim();
						} catch (Exception e) {
						}

        				// The ids of date-type fields are collected and fetched in a second
        				// request, after all fields of this board are inserted.
        				if (mCFType.equals("date"))
        				{
        					idsOfDateCf.add(fieldid);
        				}
        				
        				ContentValues cfvalues = new ContentValues();
        				
        				cfvalues.put(KEY_ID, fieldid);
        				cfvalues.put(KEY_CUSTOM_FIELDS_BOARD_PARENT_ID, boardID);
        				cfvalues.put(KEY_CUSTOM_FIELDS_NAME, name);
        				cfvalues.put(KEY_CUSTOM_FIELDS_TYPE, mCFType);
        				cfvalues.put(KEY_CUSTOM_FIELDS_MANDATORY, mandatory);
        				cfvalues.put(KEY_CUSTOM_FIELDS_IMMUTABLE, immutable);
        				cfvalues.put(KEY_CUSTOM_FIELDS_POSSIBLE_VALUES, possibleValues);
        				cfvalues.put(KEY_CUSTOM_FIELDS_VALUE, value);
        				
        				getContentResolver().insert(uri, cfvalues);
        			}
        		}
                
                //If we have date custom fields, get extra info about them
                
                
                if (idsOfDateCf.size() > 0)
                {
                	// Unboxed into a primitive array for getExtraInfoForDateCustomFields.
                	long[] idsD = new long[idsOfDateCf.size()];
                	
                	for (int k = 0; k<idsOfDateCf.size(); k++)
                	{
                		idsD[k] = idsOfDateCf.get(k);
                	}
                	
                	getExtraInfoForDateCustomFields(this, boardID, idsD);
                }
            }
        	
            //get and save avatar data
            parseAndSaveAvatars(root.getElementsByTagName("avatars"), boardID);
        

		Bundle resultBundle = new Bundle();
		resultBundle.putLong("extra_function_id", boardID);


		return resultBundle;
	}

    private void parseAndSaveAvatars(NodeList avatars, long boardId)
    {
        // Delete the local usernames and avatar urls

        getContentResolver().delete(CONTENT_BOARD_USERNAMES_URI, KEY_USERNAMES_BOARD_ID + "= ?",
                new String[]{Long.toString(boardId)});

        // All rows from one call share a single last-updated timestamp.
        Date currentDate = new Date();

        //Create an entry for NONE

        ContentValues values = new ContentValues();
        values.put(KEY_USERNAMES_BOARD_ID, boardId);
        values.put(KEY_USERNAMES_USERNAME, this.getString(R.string.value_NONE));
        values.put(KEY_USERNAMES_LAST_UPDATED, currentDate.getTime());


        Uri uri = CONTENT_BOARD_USERNAMES_URI;

        getContentResolver().insert(uri, values);


        if (avatars != null)
        {
            Node nodeAvatars = avatars.item(0);//this is a single node anyway
            for (int k = 0; k < nodeAvatars.getChildNodes().getLength(); k++)
            {
                Element curUserAvatar = (Element) nodeAvatars.getChildNodes().item(k);

                // The code relies on child order inside each avatar element: item(1) holds the
                // username and item(0) the avatar URL.
                String uname = curUserAvatar.getChildNodes().item(1).getChildNodes().item(0).getTextContent();

                String avUrl = null;

                // The avatar URL may be empty, and then null is stored. The username has no such
                // check and must have text.
                if (curUserAvatar.getChildNodes().item(0).getChildNodes().item(0)!=null)
                    avUrl = curUserAvatar.getChildNodes().item(0).getChildNodes().item(0).getTextContent();

                values = new ContentValues();
                values.put(KEY_USERNAMES_BOARD_ID, boardId);
                values.put(KEY_USERNAMES_USERNAME, uname);
                values.put(KEY_USERNAMES_AVATAR_URL, avUrl);
                values.put(KEY_USERNAMES_LAST_UPDATED, currentDate.getTime());


                getContentResolver().insert(uri, values);
            }
        }
    }
    
    private Bundle processElementGetAllAvatarUrls(Element root)
    {
    	// Board id 0 is used for avatars that are not tied to a board. They are stored and cleared
    	// under that id.
    	parseAndSaveAvatars(root.getElementsByTagName("avatars"),0);
    	
    	return new Bundle();
    }
    
    private Bundle processGetFavouriteBoards(InputStream response) throws JSONException
    {
    	String responseBody = convertStreamToString(response);
    	
    	JSONObject jObject = new JSONObject(responseBody);

    	JSONArray data = jObject.getJSONArray("data");

		boolean isFavourite = false;
		int position = 0;

        //Get list of boards from the content provider
        Uri uri = CONTENT_BOARDS_URI;
        
        Cursor c = getContentResolver().query(uri, null, null,
				null, null);
        
        if ((c != null)) {
			while (c.moveToNext()) {
				// extract data
				Integer board_id = c.getInt(c
						.getColumnIndexOrThrow(KEY_ID));
					
					// Reset for every board so a match from the previous row does not carry over.
					// A board missing from the favourites list ends up stored as not favourite
					// with position 0.
					isFavourite = false;
					position = 0;

				for (int i=0;i<data.length();i++) //determine if board is favourite
				{
                    JSONObject favboard = data.getJSONObject(i);

                    // The boxed ids are compared with equals, which checks their values. With ==
                    // two Integer objects outside the small cached range would never match.
                    if (Integer.valueOf(favboard.getInt("board_id")).equals(board_id))
                    {
						isFavourite = true;
                        position = favboard.getInt("position");
						
						// The first matching entry wins, so only its position is used.
						break;
					}
				}
					
					//now update the Boards in the content provider
					
					String where = KEY_ID + "= ?";
		            String[] whereArgs = new String[]{board_id.toString()};

		            //Define a new Content Values object for updating data for the current board

		            ContentValues boardValues = new ContentValues();
					boardValues.put(KEY_BOARD_IS_FAVOURITE, isFavourite ? 1:0);
					boardValues.put(KEY_BOARD_FAVOURITE_POSITION, position);

		          

		            getContentResolver().update(CONTENT_BOARDS_URI, boardValues, where, whereArgs);
			}
			
			// Closed only after every board has been updated, because the cursor is read row by
			// row in the loop.
			c.close();
		}
		
		// Observers are notified on the combined projects-and-boards URI, not on
		// CONTENT_BOARDS_URI.
		getContentResolver().notifyChange(CONTENT_PROJECTS_AND_BOARDS, null);
		
		Bundle result = new Bundle();

		return result;


    	
    }
    
    /**
     * We're really only interested in the position in this case
     */
    private Bundle processAddBoardToFavourites(InputStream response, Bundle extras) throws JSONException
    {
    	
    	String responseBody = convertStreamToString(response);
    	
    	JSONObject jObject = new JSONObject(responseBody);
    	
    		// The response must hold a data object with a position field. Otherwise JSONException
    		// reaches the caller.
    		JSONObject data = jObject.getJSONObject("data");
    		int position = data.getInt("position");
    		
    		// If the key is missing, boardId is 0.
    		long boardId = extras.getLong("EXTRA_KEY_BOARD_ID");
    		
    		//Update the board in the local database
    		
    		String where = KEY_ID+ "=?";
            String[] whereArgs = new String[]{Long.toString(boardId)};
    		
            ContentValues values = new ContentValues();
    		values.put(KEY_BOARD_IS_FAVOURITE, 1);
    		values.put(KEY_BOARD_FAVOURITE_POSITION, position);
            
            getContentResolver().update(CONTENT_BOARDS_URI, values, where, whereArgs);
            
            getContentResolver().notifyChange(CONTENT_PROJECTS_AND_BOARDS, null);
    		
    		Bundle result = new Bundle();

    		return result;

		}
    
    /**
     * The response body is not read. Only the stored state of the one board in extras is reset.
     */
    private Bundle processRemoveBoardFromFavourites(Bundle extras)
    {
    	/*
    	 * Only 1 board
    	 */
    	
    	long boardId = extras.getLong("EXTRA_KEY_BOARD_ID");
    	
    	//Update local database    		
		String where = KEY_ID+ "=?";
        String[] whereArgs = new String[]{Long.toString(boardId)};
    		
        ContentValues values = new ContentValues();
    		values.put(KEY_BOARD_IS_FAVOURITE, 0);
    		// Position 0 matches the value that processGetFavouriteBoards stores for boards that
    		// are not favourite.
    		values.put(KEY_BOARD_FAVOURITE_POSITION, 0);

        getContentResolver().update(CONTENT_BOARDS_URI, values, where, whereArgs);
            
        getContentResolver().notifyChange(CONTENT_PROJECTS_AND_BOARDS, null);

    	
    	Bundle returnParams = new Bundle();
		

		
    	return returnParams;
    }
	
}
