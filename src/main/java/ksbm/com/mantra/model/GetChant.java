package ksbm.com.mantra.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The get_chants answer: the same envelope and entries as GetMantra.
 */
public class GetChant {
    @SerializedName("response")
    private List<GetMantra.Mantra> response;

    public List<GetMantra.Mantra> getResponse() {
        return response;
    }
}
