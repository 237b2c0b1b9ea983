/*
 * Holds the editable fields of one task in memory, with no logic beyond getters and setters. The
 * defaults matter: ids start at 0, customFields at an empty list, and workItem at "Card", the name
 * of General.WorkflowType.Card. Blocking state can only be written here, through setIsBlocked and
 * setBlockedReason, which have no getters.
 */
package com.lornebex.android.Model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A task as the task screen edits it. Strings are the values the board server sends and takes.
 */
public class Task {

	private long taskId;
	private long boardId;
	private long workflowId;
	private Column column;
	private Lane lane;
	private String title;
	private String description;
	private String priority;
	private String assignee;
	private String colorValue;
	private String size;
	private String extLink;
	private String tags;
	private String type;
	/**
	 * deadline and deadlineDate are separate fields; setting one does not update the other, so
	 * callers must keep them in step.
	 */
	private String deadline;
	private Date deadlineDate;
	/**
	 * getCustomFields returns the live list, so changes to it change the task; setCustomFields
	 * replaces the list reference.
	 */
	private List<CustomField> customFields = new ArrayList<>();
	/**
	 * A new task counts as a card until setWorkItem says otherwise.
	 */
	private String workItem = "Card";
	private boolean isBlocked;
	private String blockedReason;

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public long getBoardId() {
		return boardId;
	}

	public void setBoardId(long boardId) {
		this.boardId = boardId;
	}

	public long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(long workflowId) {
		this.workflowId = workflowId;
	}

	public Column getColumn() {
		return column;
	}

	public void setColumn(Column column) {
		this.column = column;
	}

	public Lane getLane() {
		return lane;
	}

	public void setLane(Lane lane) {
		this.lane = lane;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	public String getColorValue() {
		return colorValue;
	}

	public void setColorValue(String colorValue) {
		this.colorValue = colorValue;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getExtLink() {
		return extLink;
	}

	public void setExtLink(String extLink) {
		this.extLink = extLink;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDeadline() {
		return deadline;
	}

	public void setDeadline(String deadline) {
		this.deadline = deadline;
	}

	public Date getDeadlineDate() {
		return deadlineDate;
	}

	public void setDeadlineDate(Date deadlineDate) {
		this.deadlineDate = deadlineDate;
	}

	public List<CustomField> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(List<CustomField> customFields) {
		this.customFields = customFields;
	}

	public String getWorkItem() {
		return workItem;
	}

	public void setWorkItem(String workItem) {
		this.workItem = workItem;
	}

	public void setIsBlocked(boolean isBlocked) {
		this.isBlocked = isBlocked;
	}

	public void setBlockedReason(String blockedReason) {
		this.blockedReason = blockedReason;
	}
}
