package com.miui.mishare.connectivity.pc.model;

import com.google.gson.annotations.SerializedName;

public class TaskCompleteResponse extends BaseResponse<TaskCompleteResponse.TaskCompleteData> {

    public TaskCompleteResponse() {
    }

    /**
     * Fields of the task-complete data object.
     */
    public static class TaskCompleteData {
        @SerializedName("action")
        public int action;

        @SerializedName("nexttaskid")
        public String nextTaskId;

        @SerializedName("nexttaskfilecnt")
        public int nextTaskFileCount;
    }
}
