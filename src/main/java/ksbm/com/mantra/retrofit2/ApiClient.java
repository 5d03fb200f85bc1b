/*
 * Builds one Retrofit on the first getClient call and returns that same one afterwards, with
 * RxJava2 call adapters and Gson conversion.
 */
package ksbm.com.mantra.retrofit2;

import ksbm.com.mantra.MantraApp;
import ksbm.com.mantra.R;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit for the mantra server, whose address is the base_url setting in strings.xml.
 */
public class ApiClient {
    private static Retrofit retrofit = null;

    public static Retrofit getClient() {
        if (retrofit == null) {
            // The base URL is read from the app instance here, so the first call needs that
            // instance in place.
            retrofit = new Retrofit.Builder()
                    .baseUrl(MantraApp.Companion.getAppInstance().getString(R.string.base_url))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
