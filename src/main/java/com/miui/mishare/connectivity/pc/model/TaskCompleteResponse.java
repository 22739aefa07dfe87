package com.miui.mishare.connectivity.pc.model;

import com.google.gson.annotations.SerializedName;

public class TaskCompleteResponse extends BaseResponse {

    public TaskCompleteResponse() {
    }

    /**
     * Fields of the task-complete data object. The raw base class leaves data typed as Object.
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
