/*
 * Builds a new Retrofit client on every call, using the scalars converter so replies stay plain
 * strings for the callers to parse as JSON.
 */
package app.fourG.requestHandler;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiUtils {

    /**
     * Relative paths such as "login" resolve against this base URL, which Retrofit requires to end
     * with a slash.
     */
    public static final String BASE_URL = "http://127.0.0.1:8080/";

    public static APIService getAPIService() {
        return new Retrofit.Builder().baseUrl(BASE_URL)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(APIService.class);
    }
}
