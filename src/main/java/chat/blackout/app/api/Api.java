/*
 * Declares the Retrofit calls to the push backend, both form-encoded and sent to the same
 * endpoint. The PATCH registers a user id together with its push token.
 */
package chat.blackout.app.api;

import java.util.ArrayList;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.Call;

public interface Api {
	String API_URL = "http://203.0.113.10:7127/api/main";

	/**
	 * Sends the user id and push token.
	 *
	 * @param user  - user id
	 * @param token - user push token
	 */
	@FormUrlEncoded
	@PATCH(API_URL)
	Call<String> PATCHUserIdAndToken(
			@Field("user") String user,
			@Field("token") String token);
		
	/**
	 * Each token in the list is sent as a repeated users form field.
	 */
	@FormUrlEncoded
	@POST(API_URL)
	Call<String> sendPush(
			@Field("users") ArrayList<String> pushTokens);
}
