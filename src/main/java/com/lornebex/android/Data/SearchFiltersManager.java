/*
 * Keeps saved task searches: JSON query templates (select, where and take commands) with
 * placeholder tokens, plus rows in a search-filters table reached through LornebexContentProvider.
 * getBuiltInSearchFilters creates six filters in memory, upsertSearchFiltersInDatabase writes them
 * together with any caller filters, and the three getters map cursor rows back to SearchFilter
 * objects. getEnabledSearchFilters seeds the table itself when the table is empty. The query
 * getters at the end fill placeholders with String.replace, which swaps every occurrence, and
 * return finished JSON text. The class holds only constants and static methods; all mutable state
 * lives in the provider's table.
 */
package com.lornebex.android.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lornebex.android.Model.SearchFilter;

import java.util.ArrayList;

/**
 * Static-only helper with no instance fields; every method takes what it needs as arguments, and
 * table access goes through the Context's ContentResolver.
 */
public class SearchFiltersManager {

    /**
     * Row cap spliced as a bare JSON number into the final take command of each built-in filter
     * query, the general search and the task-id query, so those templates end with "value":900
     * before the extra block.
     */
    public static final int LIMIT_SEARCH_FILTERS = 900;
    /**
     * Larger cap used only by the cell and workflow queries, which return a slice of a board
     * rather than a search result list.
     */
    public static final int LIMIT_BOARDS = 10000;

    /**
     * Each token sits inside a JSON string value in its template, so the substituted text lands
     * between quotes; the task-id, column and lane tokens are written as literals in their
     * templates instead of as constants.
     */
    private static final String BOARD_ID_PLACEHOLDER = "___BOARDID___";
    private static final String WORKFLOW_ID_PLACEHOLDER = "___WORKFLOWID___";
    private static final String USERNAME_PLACEHOLDER = "___USERNAME___";
    private static final String SEARCH_STRING_PLACEHOLDER = "___SEARCH_STRING___";

    //region Default search filters
    private static final String generalQuery = "{\"query\":[{\"command\":\"select\",\"field\":[\"title\",\"assignee\",\"deadline\",\"priority\",\"tcolor\",\"description\",\"blocked\",\"blockedreason\",\"attachments\",\"columnid\",\"columnname\",\"laneid\",\"lanename\",\"boardparent\",\"taskparent\",\"size\",\"tags\",\"extlink\",{\"fieldName\":\"positionInCell\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"number\"},{\"dataType\":\"number\",\"fieldId\":\"\",\"fieldName\":\"finishedSubtasksCount\",\"fieldType\":\"compositeField\"},{\"dataType\":\"number\",\"fieldId\":\"\",\"fieldName\":\"unfinishedSubtasksCount\",\"fieldType\":\"compositeField\"},{\"dataType\":\"text\",\"fieldId\":\"\",\"fieldName\":\"comments\",\"fieldType\":\"compositeField\"},{\"fieldName\":\"workItem\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"workflowId\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"childCardsProgress\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"number\"},{\"fieldName\":\"links\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"typeName\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"}],\"operator\":\"\",\"value\":\"\"},{\"command\":\"where\",\"field\":{\"fieldName\":\"searchString\",\"fieldType\":\"nestedOr\",\"fields\":[\"taskid\",\"title\",\"assignee\",\"tags\",\"description\"]},\"operator\":\"contains\",\"value\":\"" + SEARCH_STRING_PLACEHOLDER + "\"},{\"command\":\"take\",\"field\":\"\",\"operator\":\"\",\"value\":" + String.valueOf(LIMIT_SEARCH_FILTERS) + "}],\"extra\":{\"customNotification\":true,\"searchInArchive\":false,\"includeSubtasks\":false,\"customFieldsPerBoard\":false,\"excludeRefineCriteria\":false,\"export\":false,\"timeUnits\":\"second\"}}";
    /**
     * Display name stored with the filter; upsert rewrites the name of an existing row on every
     * call, so a renamed built-in gets this text back.
     */
    private static final String assignedToMeName = "Assigned to me";
    /**
     * The select list matches selectCommand but is written out inline here and in the other
     * built-in queries, so editing selectCommand changes only the templates built from it. The
     * where clauses require assignee equal to the username token and section not among 1, 4 or 5.
     */
    private static final String assignedToMeQuery = "{\"query\":[{\"command\":\"select\",\"field\":[\"title\",\"assignee\",\"deadline\",\"priority\",\"tcolor\",\"description\",\"blocked\",\"blockedreason\",\"attachments\",\"columnid\",\"columnname\",\"laneid\",\"lanename\",\"boardparent\",\"taskparent\",\"size\",\"tags\",\"extlink\",{\"fieldName\":\"positionInCell\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"number\"},{\"dataType\":\"number\",\"fieldId\":\"\",\"fieldName\":\"finishedSubtasksCount\",\"fieldType\":\"compositeField\"},{\"dataType\":\"number\",\"fieldId\":\"\",\"fieldName\":\"unfinishedSubtasksCount\",\"fieldType\":\"compositeField\"},{\"dataType\":\"text\",\"fieldId\":\"\",\"fieldName\":\"comments\",\"fieldType\":\"compositeField\"},{\"fieldName\":\"workItem\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"workflowId\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"childCardsProgress\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"number\"},{\"fieldName\":\"links\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"typeName\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"}],\"operator\":\"\",\"value\":\"\"},{\"command\":\"where\",\"field\":\"assignee\",\"operator\":\"=\",\"value\":\"" + USERNAME_PLACEHOLDER + "\"},{\"command\":\"where\",\"field\":\"section\",\"operator\":\"!=\",\"value\":[1,4,5]},{\"command\":\"take\",\"field\":\"\",\"operator\":\"\",\"value\":" + String.valueOf(LIMIT_SEARCH_FILTERS) + "}],\"extra\":{\"customNotification\":true,\"searchInArchive\":false,\"includeSubtasks\":false,\"customFieldsPerBoard\":false,\"excludeRefineCriteria\":false,\"export\":false,\"timeUnits\":\"second\"}}";
    private static final String overdueAssignedToMeName = "Overdue assigned to me";
    /**
     * Same as assignedToMeQuery with a leading where clause deadline < "Today"; the literal word
     * Today goes into the query rather than a date computed on the device.
     */
    private static final String overdueAssignedToMeQuery = "{\"query\":[{\"command\":\"select\",\"field\":[\"title\",\"assignee\",\"deadline\",\"priority\",\"tcolor\",\"description\",\"blocked\",\"blockedreason\",\"attachments\",\"columnid\",\"columnname\",\"laneid\",\"lanename\",\"boardparent\",\"taskparent\",\"size\",\"tags\",\"extlink\",{\"fieldName\":\"positionInCell\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"number\"},{\"dataType\":\"number\",\"fieldId\":\"\",\"fieldName\":\"finishedSubtasksCount\",\"fieldType\":\"compositeField\"},{\"dataType\":\"number\",\"fieldId\":\"\",\"fieldName\":\"unfinishedSubtasksCount\",\"fieldType\":\"compositeField\"},{\"dataType\":\"text\",\"fieldId\":\"\",\"fieldName\":\"comments\",\"fieldType\":\"compositeField\"},{\"fieldName\":\"workItem\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"workflowId\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"childCardsProgress\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"number\"},{\"fieldName\":\"links\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"typeName\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"}],\"operator\":\"\",\"value\":\"\"},{\"command\":\"where\",\"field\":\"deadline\",\"operator\":\"<\",\"value\":\"Today\"},{\"command\":\"where\",\"field\":\"assignee\",\"operator\":\"=\",\"value\":\"" + USERNAME_PLACEHOLDER + "\"},{\"command\":\"where\",\"field\":\"section\",\"operator\":\"!=\",\"value\":[1,4,5]},{\"command\":\"take\",\"field\":\"\",\"operator\":\"\",\"value\":" + String.valueOf(LIMIT_SEARCH_FILTERS) + "}],\"extra\":{\"customNotification\":true,\"searchInArchive\":false,\"includeSubtasks\":false,\"customFieldsPerBoard\":false,\"excludeRefineCriteria\":false,\"export\":false,\"timeUnits\":\"second\"}}";
    private static final String blockedAssignedToMeName = "Blocked assigned to me";
    /**
     * Differs from the other assigned filters by matching blocked = "1" and by having no section
     * clause, so it does not filter on section at all.
     */
    private static final String blockedAssignedToMeQuery = "{\"query\":[{\"command\":\"select\",\"field\":[\"title\",\"assignee\",\"deadline\",\"priority\",\"tcolor\",\"description\",\"blocked\",\"blockedreason\",\"attachments\",\"columnid\",\"columnname\",\"laneid\",\"lanename\",\"boardparent\",\"taskparent\",\"size\",\"tags\",\"extlink\",{\"fieldName\":\"positionInCell\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"number\"},{\"dataType\":\"number\",\"fieldId\":\"\",\"fieldName\":\"finishedSubtasksCount\",\"fieldType\":\"compositeField\"},{\"dataType\":\"number\",\"fieldId\":\"\",\"fieldName\":\"unfinishedSubtasksCount\",\"fieldType\":\"compositeField\"},{\"dataType\":\"text\",\"fieldId\":\"\",\"fieldName\":\"comments\",\"fieldType\":\"compositeField\"},{\"fieldName\":\"workItem\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"workflowId\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"childCardsProgress\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"number\"},{\"fieldName\":\"links\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"typeName\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"}],\"operator\":\"\",\"value\":\"\"},{\"command\":\"where\",\"field\":\"blocked\",\"operator\":\"=\",\"value\":\"1\"},{\"command\":\"where\",\"field\":\"assignee\",\"operator\":\"=\",\"value\":\"" + USERNAME_PLACEHOLDER + "\"},{\"command\":\"take\",\"field\":\"\",\"operator\":\"\",\"value\":" + String.valueOf(LIMIT_SEARCH_FILTERS) + "}],\"extra\":{\"customNotification\":true,\"searchInArchive\":false,\"includeSubtasks\":false,\"customFieldsPerBoard\":false,\"excludeRefineCriteria\":false,\"export\":false,\"timeUnits\":\"second\"}}";
    private static final String initiativesInProgressName = "Initiatives in progress";
    /**
     * Contains no username token and is stored unchanged; it matches the composite workItem field
     * against "Initiative" and keeps only section 3.
     */
    private static final String initiativesInProgressQuery = "{\"query\":[{\"command\":\"select\",\"field\":[\"title\",\"assignee\",\"deadline\",\"priority\",\"tcolor\",\"description\",\"blocked\",\"blockedreason\",\"attachments\",\"columnid\",\"columnname\",\"laneid\",\"lanename\",\"boardparent\",\"taskparent\",\"size\",\"tags\",\"extlink\",{\"fieldName\":\"positionInCell\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"number\"},{\"dataType\":\"number\",\"fieldId\":\"\",\"fieldName\":\"finishedSubtasksCount\",\"fieldType\":\"compositeField\"},{\"dataType\":\"number\",\"fieldId\":\"\",\"fieldName\":\"unfinishedSubtasksCount\",\"fieldType\":\"compositeField\"},{\"dataType\":\"text\",\"fieldId\":\"\",\"fieldName\":\"comments\",\"fieldType\":\"compositeField\"},{\"fieldName\":\"workItem\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"workflowId\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"childCardsProgress\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"number\"},{\"fieldName\":\"links\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"typeName\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"}],\"operator\":\"\",\"value\":\"\"},{\"command\":\"where\",\"field\":{\"fieldName\":\"workItem\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},\"operator\":\"=\",\"value\":\"Initiative\"},{\"command\":\"where\",\"field\":\"section\",\"operator\":\"=\",\"value\":[3]},{\"command\":\"take\",\"field\":\"\",\"operator\":\"\",\"value\":" + String.valueOf(LIMIT_SEARCH_FILTERS) + "}],\"extra\":{\"customNotification\":true,\"searchInArchive\":false,\"includeSubtasks\":false,\"customFieldsPerBoard\":false,\"excludeRefineCriteria\":false,\"export\":false,\"timeUnits\":\"second\"}}";
    private static final String overdueName = "Overdue";
    /**
     * Same deadline and section clauses as overdueAssignedToMeQuery but without the assignee
     * clause, so it is not limited to one assignee.
     */
    private static final String overdueQuery = "{\"query\":[{\"command\":\"select\",\"field\":[\"title\",\"assignee\",\"deadline\",\"priority\",\"tcolor\",\"description\",\"blocked\",\"blockedreason\",\"attachments\",\"columnid\",\"columnname\",\"laneid\",\"lanename\",\"boardparent\",\"taskparent\",\"size\",\"tags\",\"extlink\",{\"fieldName\":\"positionInCell\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"number\"},{\"dataType\":\"number\",\"fieldId\":\"\",\"fieldName\":\"finishedSubtasksCount\",\"fieldType\":\"compositeField\"},{\"dataType\":\"number\",\"fieldId\":\"\",\"fieldName\":\"unfinishedSubtasksCount\",\"fieldType\":\"compositeField\"},{\"dataType\":\"text\",\"fieldId\":\"\",\"fieldName\":\"comments\",\"fieldType\":\"compositeField\"},{\"fieldName\":\"workItem\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"workflowId\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"childCardsProgress\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"number\"},{\"fieldName\":\"links\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"typeName\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"}],\"operator\":\"\",\"value\":\"\"},{\"command\":\"where\",\"field\":\"deadline\",\"operator\":\"<\",\"value\":\"Today\"},{\"command\":\"where\",\"field\":\"section\",\"operator\":\"!=\",\"value\":[1,4,5]},{\"command\":\"take\",\"field\":\"\",\"operator\":\"\",\"value\":" + String.valueOf(LIMIT_SEARCH_FILTERS) + "}],\"extra\":{\"customNotification\":true,\"searchInArchive\":false,\"includeSubtasks\":false,\"customFieldsPerBoard\":false,\"excludeRefineCriteria\":false,\"export\":false,\"timeUnits\":\"second\"}}";
    //endregion

    //region Single field query segments
    //Select command listing the fields returned for each task
    public static final String selectCommand = "{\"command\":\"select\",\"field\":[\"title\",\"assignee\",\"deadline\",\"priority\",\"tcolor\",\"description\",\"blocked\",\"blockedreason\",\"attachments\",\"columnid\",\"columnname\",\"laneid\",\"lanename\",\"boardparent\",\"taskparent\",\"size\",\"tags\",\"extlink\",{\"fieldName\":\"positionInCell\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"number\"},{\"dataType\":\"number\",\"fieldId\":\"\",\"fieldName\":\"finishedSubtasksCount\",\"fieldType\":\"compositeField\"},{\"dataType\":\"number\",\"fieldId\":\"\",\"fieldName\":\"unfinishedSubtasksCount\",\"fieldType\":\"compositeField\"},{\"dataType\":\"text\",\"fieldId\":\"\",\"fieldName\":\"comments\",\"fieldType\":\"compositeField\"},{\"fieldName\":\"workItem\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"workflowId\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"childCardsProgress\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"number\"},{\"fieldName\":\"links\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"typeName\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"}],\"operator\":\"\",\"value\":\"\"}";
    /**
     * Public take segment reused by taskIdsQuery; the cell and workflow templates write their own
     * take with LIMIT_BOARDS instead.
     */
    public static final String takeCommand = "{\"command\":\"take\",\"field\":\"\",\"operator\":\"\",\"value\":" + String.valueOf(LIMIT_SEARCH_FILTERS) + "}";
    /**
     * The ___TASKIDS___ token sits inside a JSON array, so getQueryForTaskIdsSearch must supply
     * comma-separated quoted ids with no brackets.
     */
    private static final String taskIdsQuery = "{\"query\":[" + selectCommand + "," +
            "{\"command\":\"where\",\"field\":\"taskid\",\"operator\":\"=\",\"value\":[___TASKIDS___]}," +
            takeCommand + "]," +
            "\"extra\":{\"customNotification\":true,\"searchInArchive\":false,\"includeSubtasks\":false,\"customFieldsPerBoard\":false," +
            "\"excludeRefineCriteria\":false,\"export\":false,\"timeUnits\":\"second\"}}";
    /**
     * Three where clauses narrow the result to one board, one column and one lane; the column and
     * lane tokens are replaced only by getQueryForCellTasksSearch.
     */
    private static final String cellQuery = "{\"query\":[" + selectCommand + "," +
            "{\"command\":\"where\",\"field\":\"boardparent\",\"operator\":\"=\",\"value\":\"" + BOARD_ID_PLACEHOLDER + "\"}," +
            "{\"command\":\"where\",\"field\":\"columnid\",\"operator\":\"=\",\"value\":\"___COLUMNID___\"}," +
            "{\"command\":\"where\",\"field\":\"laneid\",\"operator\":\"=\",\"value\":\"___LANEID___\"}," +
            "{\"command\":\"take\",\"field\":\"\",\"operator\":\"\",\"value\":" + String.valueOf(LIMIT_BOARDS) + "}]," +
            "\"extra\":{\"customNotification\":true,\"searchInArchive\":false,\"includeSubtasks\":false,\"customFieldsPerBoard\":false," +
            "\"excludeRefineCriteria\":false,\"export\":false,\"timeUnits\":\"second\"}}";
    /**
     * The only template with dashboardRequest in its extra block; the workflow clause targets the
     * composite workflowId field with dataType number, while the value is still sent as a JSON
     * string.
     */
    private static final String workflowQuery = "{\"query\":[" + selectCommand + "," +
            "{\"command\":\"where\",\"field\":\"boardparent\",\"operator\":\"=\",\"value\":\"" + BOARD_ID_PLACEHOLDER + "\"}," +
            "{\"command\":\"where\",\"field\":{\"fieldName\":\"workflowId\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"number\"},\"operator\":\"=\",\"value\":\"" + WORKFLOW_ID_PLACEHOLDER + "\"}," +
            "{\"command\":\"take\",\"field\":\"\",\"operator\":\"\",\"value\":" + String.valueOf(LIMIT_BOARDS) + "}]," +
            "\"extra\":{\"customNotification\":true,\"dashboardRequest\":true,\"searchInArchive\":false,\"includeSubtasks\":false,\"customFieldsPerBoard\":false," +
            "\"excludeRefineCriteria\":false,\"export\":false,\"timeUnits\":\"second\"}}";
    /**
     * Has no take command, so unlike the other templates this query carries no row cap.
     */
    private static final String initiativesQuery = "{\"query\":[" + selectCommand + "," +
            "{\"command\":\"where\",\"field\":\"boardparent\",\"operator\":\"=\",\"value\":\"" + BOARD_ID_PLACEHOLDER + "\"}," +
            "{\"command\":\"where\",\"field\":{\"fieldName\":\"workItem\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},\"operator\":\"=\",\"value\":\"Initiative\"}]," +
            "\"extra\":{\"customNotification\":true,\"searchInArchive\":false,\"includeSubtasks\":false,\"customFieldsPerBoard\":false," +
            "\"excludeRefineCriteria\":false,\"export\":false,\"timeUnits\":\"second\"}}";
    //endregion

    //region Search filters getters
    private static ArrayList<SearchFilter> getBuiltInSearchFilters(Context context) {
        // Produces six enabled filters with ids 0 to 5 and matching order values. These ids are
        // the fixed keys that upsertSearchFiltersInDatabase updates, inserts and keeps from
        // deletion, so changing one makes the next upsert delete the row under the old id and
        // insert a new one.
        ArrayList<SearchFilter> result = new ArrayList<>();
        // Read once and substituted into the three assigned-to-me queries, so the stored text
        // holds the username from the last upsert; each later upsert rewrites those queries with
        // the current value.
        String assignee = LornebexPreferences.getAssignee(context);

        SearchFilter generalFilter = new SearchFilter();
        generalFilter.id = 0;
        generalFilter.order = 0;
        generalFilter.enabled = true;
        generalFilter.name = "Search";
        // Id 0 carries an empty query; free-text searches are built per call by
        // getFilterForSearchString, and getAllSearchFilters(context, false) leaves this row out.
        generalFilter.query = "";
        result.add(generalFilter);

        SearchFilter assignedToMe= new SearchFilter();
        assignedToMe.id = 1;
        assignedToMe.order = 1;
        assignedToMe.enabled = true;
        assignedToMe.name = assignedToMeName;
        assignedToMe.query = assignedToMeQuery.replace(USERNAME_PLACEHOLDER, assignee);
        result.add(assignedToMe);

        SearchFilter overdueAssignedToMe = new SearchFilter();
        overdueAssignedToMe.id = 2;
        overdueAssignedToMe.order = 2;
        overdueAssignedToMe.enabled = true;
        overdueAssignedToMe.name = overdueAssignedToMeName;
        overdueAssignedToMe.query = overdueAssignedToMeQuery.replace(USERNAME_PLACEHOLDER, assignee);
        result.add(overdueAssignedToMe);

        SearchFilter blockedAssignedToMe = new SearchFilter();
        blockedAssignedToMe.id = 3;
        blockedAssignedToMe.order = 3;
        blockedAssignedToMe.enabled = true;
        blockedAssignedToMe.name = blockedAssignedToMeName;
        blockedAssignedToMe.query = blockedAssignedToMeQuery.replace(USERNAME_PLACEHOLDER, assignee);
        result.add(blockedAssignedToMe);

        SearchFilter initiativesInProgress = new SearchFilter();
        initiativesInProgress.id = 4;
        initiativesInProgress.order = 4;
        initiativesInProgress.enabled = true;
        initiativesInProgress.name = initiativesInProgressName;
        initiativesInProgress.query = initiativesInProgressQuery;
        result.add(initiativesInProgress);

        SearchFilter overdue = new SearchFilter();
        overdue.id = 5;
        overdue.order = 5;
        overdue.enabled = true;
        overdue.name = overdueName;
        overdue.query = overdueQuery;
        result.add(overdue);

        return result;
    }

    /**
     * Overload that keeps the id 0 search row in the result.
     */
    public static ArrayList<SearchFilter> getAllSearchFilters(Context context) {
        return getAllSearchFilters(context, true);
    }

    /**
     * Reads every stored filter sorted by order ascending; with includeBasicSearchFilter false the
     * selection id != "0" drops the row with id 0. A null cursor or an empty table yields an empty
     * list, never null.
     */
    public static ArrayList<SearchFilter> getAllSearchFilters(Context context, boolean includeBasicSearchFilter) {
        ArrayList<SearchFilter> result = new ArrayList<>();

        Uri queryUri = LornebexContentProvider.CONTENT_SEARCH_FILTERS_URI;
        String selection = null;
        String[] selectionArgs = null;
        if (!includeBasicSearchFilter) {
            selection = LornebexContentProvider.KEY_ID + "!=?";
            selectionArgs = new String[] { "0" };
        }
        String order = LornebexContentProvider.KEY_SEARCH_FILTERS_ORDER + " ASC";
        Cursor cursor = context.getContentResolver().query(queryUri, null, selection, selectionArgs, order);

        // The getCount check keeps the loop from starting on an empty cursor, where isLast is
        // never true and the loop could not end.
        if (cursor != null && cursor.getCount() > 0) {
            // The cursor starts before the first row, so moveToNext at the top of each pass
            // reaches row 0 first; the loop ends after reading the row for which isLast is true.
            while (!cursor.isLast()) {
                cursor.moveToNext();

                SearchFilter searchFilter = new SearchFilter();
                // getColumnIndexOrThrow throws if the provider's result lacks a column; passing a
                // null projection to query asks for all columns.
                searchFilter.id = cursor.getInt(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_ID));
                searchFilter.name = cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_SEARCH_FILTERS_NAME));
                searchFilter.query = cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_SEARCH_FILTERS_QUERY));
                searchFilter.order = cursor.getInt(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_SEARCH_FILTERS_ORDER));
                // Upsert and update store 1 or 0; any stored value other than 1 reads as disabled.
                searchFilter.enabled = cursor.getInt(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_SEARCH_FILTERS_ENABLED)) == 1;
                result.add(searchFilter);
            }
        }
        // Closed whether or not any rows were read, so an empty result does not leave the cursor
        // open.
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Looks up one filter by id; returns null when the cursor is null or no row has that id.
     */
    public static SearchFilter getSearchFilter(Context context, int id) {
        SearchFilter result = null;

        Uri queryUri = LornebexContentProvider.CONTENT_SEARCH_FILTERS_URI;
        String selection = LornebexContentProvider.KEY_ID + "=?";
        String[] selectionArgs = new String[] { String.valueOf(id) };
        Cursor cursor = context.getContentResolver().query(queryUri, null, selection, selectionArgs, null);

        // moveToFirst reads only the first row even if more than one row matched the id.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            result = new SearchFilter();
            result.id = cursor.getInt(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_ID));
            result.name = cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_SEARCH_FILTERS_NAME));
            result.query = cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_SEARCH_FILTERS_QUERY));
            result.order = cursor.getInt(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_SEARCH_FILTERS_ORDER));
            result.enabled = cursor.getInt(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_SEARCH_FILTERS_ENABLED)) == 1;
        }
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Same row mapping as getAllSearchFilters but filtered at the provider to enabled = "1",
     * keeping the order sort.
     */
    public static ArrayList<SearchFilter> getEnabledSearchFilters(Context context) {
        ArrayList<SearchFilter> result = new ArrayList<>();

        Uri queryUri = LornebexContentProvider.CONTENT_SEARCH_FILTERS_URI;
        String selection = LornebexContentProvider.KEY_SEARCH_FILTERS_ENABLED + "=?";
        String[] selectionArgs = new String[] { String.valueOf(1) };
        String order = LornebexContentProvider.KEY_SEARCH_FILTERS_ORDER + " ASC";
        Cursor cursor = context.getContentResolver().query(queryUri, null, selection, selectionArgs, order);

        if (cursor != null && cursor.getCount() > 0) {
            while (!cursor.isLast()) {
                cursor.moveToNext();

                SearchFilter searchFilter = new SearchFilter();
                searchFilter.id = cursor.getInt(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_ID));
                searchFilter.name = cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_SEARCH_FILTERS_NAME));
                searchFilter.query = cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_SEARCH_FILTERS_QUERY));
                searchFilter.order = cursor.getInt(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_SEARCH_FILTERS_ORDER));
                searchFilter.enabled = cursor.getInt(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_SEARCH_FILTERS_ENABLED)) == 1;
                result.add(searchFilter);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // No enabled rows means either an empty table or every filter switched off. Only an empty
        // table is seeded with the built-in filters, which are all enabled; with every filter
        // switched off the list stays empty.
        if (result.size() == 0 && getAllSearchFilters(context).isEmpty()) {
            // Passing an empty list means only the six built-ins are written; with an empty table
            // each update hits no row, so each is inserted with its id, order and enabled flag,
            // and the delete step removes nothing. Upsert appends to the list it receives, so a
            // fresh list is passed here.
            upsertSearchFiltersInDatabase(context, new ArrayList<SearchFilter>());
            // Reads back the full table, including id 0, instead of re-querying enabled rows;
            // right after seeding every row is enabled, so both would give the same list.
            result = getAllSearchFilters(context);
        }

        return result;
    }

    /**
     * Builds a one-off filter that is never written to the table and carries only a query and a
     * display name; a null searchString throws at the first replace.
     */
    public static SearchFilter getFilterForSearchString(String searchString) {
        SearchFilter searchFilter = new SearchFilter();
        //Escape the search string so it stays inside the JSON string value
        String escapedSearchString = searchString.replace("\\", "\\\\").replace("\"", "\\\"");
        // Escaping backslashes before quotes matters: input a"b\ becomes a"b\\ and then a\"b\\,
        // whereas escaping quotes first would have its added backslashes doubled by the second
        // step.
        searchFilter.query = generalQuery.replace(SEARCH_STRING_PLACEHOLDER, escapedSearchString);
        // The name keeps the raw, unescaped text wrapped in double quotes, so a search for login
        // error is named "login error" including the quotes.
        searchFilter.name = String.format("\"%s\"", searchString);
        return searchFilter;
    }
    //endregion

    //region Search filters setters
    public static void upsertSearchFiltersInDatabase(Context context, ArrayList<SearchFilter> searchFilters) {
        // Makes the table hold exactly the given filters plus the six built-ins: ids with an
        // existing row are updated, other ids are inserted, and rows for every id not passed are
        // deleted.
        Uri queryUri = LornebexContentProvider.CONTENT_SEARCH_FILTERS_URI;
        ArrayList<String> searchFilterIds = new ArrayList<>();

        // Appends to the caller's list, so the list passed in has six more entries after the call.
        // Built-ins come last, so if a caller's filter uses an id from 0 to 5, the built-in's name
        // and query overwrite it in the same pass.
        searchFilters.addAll(getBuiltInSearchFilters(context));
        //Upsert filters
        for (SearchFilter searchFilter : searchFilters) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(LornebexContentProvider.KEY_SEARCH_FILTERS_NAME, searchFilter.name);
            // Only name and query go into the update, leaving order and enabled as last set
            // through updateSearchFiltersInDatabase.
            contentValues.put(LornebexContentProvider.KEY_SEARCH_FILTERS_QUERY, searchFilter.query);

            String where = LornebexContentProvider.KEY_ID + "=?";
            String[] whereArgs = new String[] { Integer.toString(searchFilter.id) };
            int rowsAffected = context.getContentResolver().update(queryUri, contentValues, where, whereArgs);

            // Zero rows updated means no row has this id; the insert then adds id, order and
            // enabled alongside name and query.
            if (rowsAffected == 0) {
                contentValues.put(LornebexContentProvider.KEY_ID, searchFilter.id);
                contentValues.put(LornebexContentProvider.KEY_SEARCH_FILTERS_ORDER, searchFilter.order);
                contentValues.put(LornebexContentProvider.KEY_SEARCH_FILTERS_ENABLED, searchFilter.enabled ? 1 : 0);
                context.getContentResolver().insert(queryUri, contentValues);
            }

            // Every processed id is collected, duplicates included, to form the keep-list for the
            // delete below.
            searchFilterIds.add(String.valueOf(searchFilter.id));
        }

        //Delete filters if necessary
        String where = LornebexContentProvider.KEY_ID + " NOT IN " + LornebexContentProvider.createArgumentPlaceholders(searchFilterIds.size());
        // The delete removes every row whose id is not in the keep-list; the placeholder count is
        // the list size, so two caller filters plus six built-ins give eight arguments. The list
        // is never empty because the built-ins are always appended.
        String[] whereArgs = searchFilterIds.toArray(new String[0]);
        context.getContentResolver().delete(queryUri, where, whereArgs);
    }

    /**
     * Writes only order and enabled for each filter, matched by id; an id with no row changes
     * nothing and nothing is inserted, and names and queries stay as upsert stored them.
     */
    public static void updateSearchFiltersInDatabase(Context context, ArrayList<SearchFilter> searchFilters) {
        for (SearchFilter searchFilter : searchFilters) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(LornebexContentProvider.KEY_SEARCH_FILTERS_ORDER, searchFilter.order);
            contentValues.put(LornebexContentProvider.KEY_SEARCH_FILTERS_ENABLED, searchFilter.enabled ? 1 : 0);
            Uri queryUri = LornebexContentProvider.CONTENT_SEARCH_FILTERS_URI;
            String where = LornebexContentProvider.KEY_ID + "=?";
            String[] whereArgs = new String[] { Integer.toString(searchFilter.id) };
            context.getContentResolver().update(queryUri, contentValues, where, whereArgs);
        }
    }
    //endregion

    //region Queries with single fields
    public static String getQueryForTaskIdsSearch(long[] taskIds) {
        // Builds the inside of a JSON array with each id quoted as a string: {12, 34} first gives
        // "12","34", with a trailing comma.
        String taskIdsParameters = "";
        for (long taskId : taskIds) {
            taskIdsParameters += "\"" + Long.valueOf(taskId).toString() + "\",";
        }
        // Cuts the trailing comma, so {12, 34} ends as "12","34"; an empty array leaves the text
        // empty and yields "value":[] in the query.
        taskIdsParameters = taskIdsParameters.length() > 0 ? taskIdsParameters.substring(0, taskIdsParameters.length() - 1) : taskIdsParameters;

        // Only the task-id token is replaced; the select list and the LIMIT_SEARCH_FILTERS take
        // cap come from the template unchanged.
        return taskIdsQuery.replace("___TASKIDS___", taskIdsParameters);
    }

    /**
     * Fills board, column and lane into cellQuery; boardId and laneId are boxed, so a null one
     * throws NullPointerException on toString, and a null columnId throws inside replace. The
     * column id is inserted as given between JSON quotes.
     */
    public static String getQueryForCellTasksSearch(Long boardId, String columnId, Integer laneId) {
        return cellQuery.replace(BOARD_ID_PLACEHOLDER, boardId.toString())
                        .replace("___COLUMNID___", columnId)
                        .replace("___LANEID___", laneId.toString());
    }

    /**
     * Both ids are boxed Longs, so a null one throws NullPointerException on toString; the
     * returned query is capped by LIMIT_BOARDS.
     */
    public static String getQueryForWorkflowTasksSearch(Long boardId, Long workflowId) {
        return workflowQuery.replace(BOARD_ID_PLACEHOLDER, boardId.toString())
                .replace(WORKFLOW_ID_PLACEHOLDER, workflowId.toString());
    }

    /**
     * Package-private; only the board id is filled in, and the query asks for every initiative on
     * that board with no take cap.
     */
    static String getQueryForInitiativesInBoardWithId(Long boardId) {
        return initiativesQuery.replace(BOARD_ID_PLACEHOLDER, boardId.toString());
    }
    //endregion
}
