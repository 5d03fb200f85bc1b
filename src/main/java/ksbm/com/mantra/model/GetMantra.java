/*
 * Gson model of the get_mantra reply: a top-level response array whose objects map onto Mantra
 * fields through the JSON keys in SerializedName. Every field, play time and position included, is
 * kept as a String, so any numeric use needs a conversion.
 */
package ksbm.com.mantra.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The get_mantra answer as Gson reads it: a list of mantras whose fields all arrive as strings.
 */
public class GetMantra {
    @SerializedName("response")
    private List<Mantra> response;

    /**
     * Null when the reply has no response key, since Gson leaves absent fields unset.
     */
    public List<Mantra> getResponse() {
        return response;
    }

    public static class Mantra {
        @SerializedName("mantra_id")
        private String mantraId;
        @SerializedName("title")
        private String title;
        @SerializedName("mantra_file")
        private String mantraFile;
        @SerializedName("mantra_play_time")
        private String mantraPlayTime;
        @SerializedName("position")
        private String position;
        @SerializedName("status")
        private String status;

        public String getMantraId() {
            return mantraId;
        }

        public String getTitle() {
            return title;
        }

        public String getMantraFile() {
            return mantraFile;
        }

        public String getMantraPlayTime() {
            return mantraPlayTime;
        }

        public String getPosition() {
            return position;
        }

        public String getStatus() {
            return status;
        }
    }
}
