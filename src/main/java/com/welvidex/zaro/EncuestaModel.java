/*
 * Gson mapping of a JSON object that holds a numeric tripId and a list of per-item answers. Each
 * list element maps to the nested Responses class, and a key missing from the JSON leaves its
 * field null, since every field is a boxed type or a reference.
 */
package com.welvidex.zaro;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EncuestaModel {

    @SerializedName("tripId")
    @Expose
    private Integer tripId;
    /**
     * Null, not an empty list, when the JSON has no responses key.
     */
    @SerializedName("responses")
    @Expose
    private List<Responses> responses;

    public Integer getTripId() {
        return tripId;
    }

    public void setTripId(Integer tripId) {
        this.tripId = tripId;
    }

    public List<Responses> getResponses() {
        return responses;
    }

    public void setResponses(List<Responses> responses) {
        this.responses = responses;
    }

    /**
     * One element of responses: an id and a numeric type beside the text description, with the
     * answer held as an integer in rankingResponse or as text in commentResponse; nothing here
     * checks which of the two is set.
     */
    public static class Responses {

        @SerializedName("id")
        @Expose
        private Integer id;
        @SerializedName("type")
        @Expose
        private Integer type;
        @SerializedName("description")
        @Expose
        private String description;
        @SerializedName("rankingResponse")
        @Expose
        private Integer rankingResponse;
        @SerializedName("commentResponse")
        @Expose
        private String commentResponse;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public Integer getType() {
            return type;
        }

        public void setType(Integer type) {
            this.type = type;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public Integer getRankingResponse() {
            return rankingResponse;
        }

        public void setRankingResponse(Integer rankingResponse) {
            this.rankingResponse = rankingResponse;
        }

        public String getCommentResponse() {
            return commentResponse;
        }

        public void setCommentResponse(String commentResponse) {
            this.commentResponse = commentResponse;
        }
    }
}
