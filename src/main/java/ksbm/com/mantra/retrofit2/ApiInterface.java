/*
 * Declares a Retrofit service whose two GET calls, resolved against the client's base URL, each
 * return an RxJava Single that emits one parsed response body or an error.
 */
package ksbm.com.mantra.retrofit2;

import io.reactivex.Single;

import ksbm.com.mantra.model.GetChant;
import ksbm.com.mantra.model.GetMantra;

import retrofit2.http.GET;
import retrofit2.http.Header;

public interface ApiInterface {
    @GET("get_chants")
    Single<GetChant> get_chant(@Header("Postman-Token") String Postman_Token,
                               @Header("cache-control") String Cache_Control);

    /**
     * Takes the same two headers as get_chant; Retrofit leaves out any header whose argument is
     * null.
     */
    @GET("get_mantra")
    Single<GetMantra> get_mantra(@Header("Postman-Token") String Postman_Token,
                                 @Header("cache-control") String Cache_Control);

}
