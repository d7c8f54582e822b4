/*
 * Defines the study track a user picks, postgraduate exam or teacher certificate, with unknown as
 * fallback. Gson maps each constant to its string code through @SerializedName.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.common;

import com.google.gson.annotations.SerializedName;

public class StudyDef {

    /**
     * Codes "-1", "0" and "1" match the DataCategory constants for unknown and the two level-1
     * categories.
     */
    public enum StudyType {
        @SerializedName("-1")
        STUDY_TYPE_UNKNOWN("未知", "-1"),
        @SerializedName("0")
        STUDY_TYPE_POSTGRADUATE("考研", "0"),
        @SerializedName("1")
        STUDY_TYPE_TEACHER("教师资格证", "1");

        private String studyTypeName = "";
        private String studyTypeValue = "";

        StudyType(String studyTypeName, String studyTypeValue) {
            this.studyTypeName = studyTypeName;
            this.studyTypeValue = studyTypeValue;
        }

        public String studyTypeName() {
            return studyTypeName;
        }

        public String studyTypeValue() {
            return studyTypeValue;
        }
    }
}
